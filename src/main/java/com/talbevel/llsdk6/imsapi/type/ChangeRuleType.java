package com.talbevel.llsdk6.imsapi.type;

/**
 * The change of a role or group that a set of change actions belongs to.
 */
public enum ChangeRuleType {

    MEMBER_ADD, MEMBER_REMOVE, ADMIN_ADD, ADMIN_REMOVE
}
