package com.talbevel.llsdk6.imsapi.type;

/**
 * Which members of a group to return: direct, nested or dynamic.
 */
public enum GroupMembershipType {

    MEMBER_USERS, NESTED_USERS, DYNAMIC_USERS, ALL_USERS, MEMBER_GROUPS, ALL_GROUPS
}
