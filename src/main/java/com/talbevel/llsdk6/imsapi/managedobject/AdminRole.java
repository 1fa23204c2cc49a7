package com.talbevel.llsdk6.imsapi.managedobject;

/**
 * A role that grants admin tasks.
 */
public interface AdminRole extends Role {
}
