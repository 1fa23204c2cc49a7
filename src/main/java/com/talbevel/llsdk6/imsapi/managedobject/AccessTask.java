package com.talbevel.llsdk6.imsapi.managedobject;

/**
 * A task of an application that access roles grant.
 */
public interface AccessTask extends Task {
}
