package com.talbevel.llsdk6.imsimpl;

/**
 * Names of the extra properties that pass between a managed object and its directory when it is
 * stored (handed in, and filled in, through modifyObject(Hashtable)).
 */
public final class TunnelObject {

    /** The messages (a Vector of strings) the directory returned for the operation. */
    public static final String DS_RETURN_MESSAGE_ATTR = "DS_RETURN_MESSAGE";

    private TunnelObject() {
    }
}
