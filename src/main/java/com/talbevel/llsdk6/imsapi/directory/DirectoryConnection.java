package com.talbevel.llsdk6.imsapi.directory;

/**
 * The connection settings of a user directory.
 */
public interface DirectoryConnection {

    /** The account that the server binds to the directory with. */
    String getUserID();
}
