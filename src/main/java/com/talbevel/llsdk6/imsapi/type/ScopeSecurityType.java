package com.talbevel.llsdk6.imsapi.type;

/**
 * Which objects a search task offers: all objects, all objects in the administrator's scope, or
 * only those that the administrator administers, owns or manages the members or administrators of.
 */
public enum ScopeSecurityType {

    ALL_OBJECTS, ALL_OBJECTS_INSCOPE, ADMIN_OF, OWNER_OF, ADMIN_ADMIN, MEMBER_ADMIN, GROUPS_ADMIN_OF,
    ROLES_ADMIN_OF, ROLES_OWNER_OF, ROLES_ADMIN_ADMIN, ROLES_MEMBER_ADMIN
}
