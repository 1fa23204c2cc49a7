package com.talbevel.llsdk6.imsapi.type;

/**
 * Which administrators of a group to return.
 */
public enum GroupAdministratorType {

    ADMIN_USERS, ADMIN_GROUPS, ALL_ADMINGROUPS, ALL_ADMINS
}
