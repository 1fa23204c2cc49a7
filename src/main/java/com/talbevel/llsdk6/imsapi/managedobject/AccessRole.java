package com.talbevel.llsdk6.imsapi.managedobject;

/**
 * A role that grants access tasks.
 */
public interface AccessRole extends Role {
}
