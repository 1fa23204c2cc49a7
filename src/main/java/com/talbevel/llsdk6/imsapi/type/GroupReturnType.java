package com.talbevel.llsdk6.imsapi.type;

/**
 * Which groups of a user to return: direct memberships or all of them.
 */
public enum GroupReturnType {

    MEMBER_GROUPS, ALL_GROUPS
}
