/*
 * Declares a group's membership and administration: reading its members, the groups it is in and
 * its administrators, joining or leaving other groups, and adding or removing users or groups as
 * administrators. getMembers and getAdmins each have an overload taking a TSContext and an
 * AttributeRightsCollection instead of an Enumeration of attribute names; all results are raw
 * Vectors.
 */
package com.talbevel.llsdk6.imsapi.managedobject;

import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.type.GroupAdministratorType;
import com.talbevel.llsdk6.imsapi.type.GroupMembershipType;
import com.talbevel.llsdk6.imsapi.type.GroupReturnType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A group of users and groups, with administrators that are users or groups.
 */
public interface Group extends ManagedObject {

    public Vector getMembers(ObjectType type, Enumeration attributeNames, AdminTask task, User admin) throws SmApiException;

    public Vector getGroups(Enumeration attributeNames) throws SmApiException;

    public Vector getGroups(Enumeration attributeNames, GroupReturnType returnType) throws SmApiException;

    public void addToGroup(Group group) throws SmApiException;

    public void removeFromGroup(Group group) throws SmApiException;

    public Vector getAdmins(Enumeration attributeNames) throws SmApiException;

    /**
     * AttributeRightsCollection.getAttributeRightsCollection builds such a collection from an
     * Enumeration, requesting each name read-only; a null Enumeration gives an empty collection.
     */
    public Vector getAdmins(TSContext context, AttributeRightsCollection requestedAttrs) throws SmApiException;

    /**
     * User administrators and group administrators are added and removed through separate methods,
     * addAdmin and removeAdmin for a User, addAdminGroup and removeAdminGroup for a Group.
     */
    public void addAdmin(User admin) throws SmApiException;

    public void removeAdmin(User admin) throws SmApiException;

    public void addAdminGroup(Group admin) throws SmApiException;

    public void removeAdminGroup(Group admin) throws SmApiException;

    public Vector getMembers(ObjectType type, Enumeration attributeNames, GroupMembershipType membershipType) throws SmApiException;

    public Vector getMembers(TSContext context, ObjectType type, AttributeRightsCollection requestedAttrs) throws SmApiException;

    public Vector getAdmins(ObjectType type, Enumeration attributeNames, GroupAdministratorType adminType) throws SmApiException;
}
