package com.talbevel.imapi;

import com.talbevel.ims.ResultSet;
import com.talbevel.llsdk6.imsapi.exception.PasswordPolicyException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.SearchDepthType;
import com.talbevel.llsdk6.imsapi.utility.PasswordCondition;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Service Provider interface defines a list of methods used by clients of the IMAPI to get the object data from the underlying service provider (e.g., CA Identity Manager).
 */

public interface ServiceProvider {

     /**
     * Get a list of all groups matching the Vector of query names passed in.
     *
     * @param queries - a Vector of 0 or more Strings or UniqueIDs
     * @return Vector of matching Groups
     * @throws Exception
     * @see com.talbevel.llsdk6.imsapi.utility.UniqueID
     *
     **/
    public Vector getGroups(Vector queries) throws Exception;

    /**
     * Get list of group member objects that match the query list.
     * For example, pass in a query list element of 'Coke' to get the members of
     * the 'Coke' group.
     *
     * @param query Name or ID of a group
     * @param objectType Type of members to get
     * @param attributeNames Attributes to obtain (per member)
     * @return vector of matching group members
     **/
    public Vector getGroupMembers(Group query, ObjectType objectType, Enumeration attributeNames)
    throws Exception;

    /**
     * Get list of group admin role objects that match the query list.
     * For example, pass in a query list element of 'Conscious Commitment' to get the list of
     * administrators of this group
     *
     * @param query Name or ID of a group
     * @param attributeNames Attributes to obtain (per admin role)
     * @return vector of matching objects
     **/
    public Vector getGroupAdmins(Group query, Enumeration attributeNames)
    throws Exception;

    /**
     * Get list of group member objects that match the query list.
     * For example, pass in a query list element of 'Coke' to get the members of
     * the 'Coke' group.
     * @param org Organization to search under
     * @param objectType Type of members to get
     * @param searchDepth Depth to search
     * @param attributeNames Attributes to obtain (per member)
     * @return vector of matching group members
     **/
    public Vector getOrgMembers(Organization org, ObjectType objectType, SearchDepthType searchDepth, Enumeration attributeNames)
    throws Exception;


    /**
     * Get list managed objects that match the query list.
     * @param type Type of objects to get
     * @param queryList List of criterion by which to filter
     * @param attributeNames Attributes to obtain (per member)
     * @return vector of matching group members
     **/
    public ResultSet getManagedObjects(Organization org, ObjectType type, Vector queryList, Enumeration attributeNames)
    throws Exception;

    /**
     * Get list managed objects that match the query list.
     * @param type Type of objects to get
     * @param queryList List of criterion by which to filter
     * @param attributeNames Attributes to obtain (per member)
     * @return vector of matching group members
     **/
    public ResultSet getManagedObjects(Organization org, ObjectType type, SearchDepthType searchDepth, Vector queryList, Enumeration attributeNames)
    throws Exception;

    /**
     * Get an managed object based in the type and name of the object.
     * @param id Name or ID of the object to administer
     * @param objectType Type of the object to search for
     * @param attributeNames Attributes to obtain
     * @return The ManagedObject found.
     **/
    public ManagedObject getManagedObject(String id, ObjectType objectType, Enumeration attributeNames)
    throws Exception;

    /**
     * Determine if a user can administer a group.
     * @param admin Admin user object to check
     * @param adminGroup The group to check
     * @return true if the admin can admin the group, false otherwise
     **/
     public boolean canUserAdministerGroup(User admin, Group adminGroup)
    throws Exception;

    /**
     * Return a vector of Groups ({@link com.talbevel.llsdk6.imsapi.managedobject.Group}) that an administrator
     * has access to from the given starting organization
     *
     * @param admin Administrator to get the groups for
     * @param startingOrg Organization to get the groups from
     * @param searchdepth Depth to search
     * @param requestedAttributes AttributeList of requested attributes to return in each Group object
     * @return vector of Groups
     **/
    public Vector getGroupsAdminCanAdminister(User admin, Organization startingOrg, SearchDepthType searchdepth, Enumeration requestedAttributes)
    	throws Exception;


     /**
     * Determines if given string is a valid password. The string to use as the password
     * must be the value of attribute ATTR_PASSWORD_IN_CLEAR.
     * @param  user ManagedObject to be used for this check.
     * @return True if the string is valid password, otherwise false
     */
    public boolean isPasswordValid(User user, PasswordCondition condition) throws Exception;


    /**
     * Determines if given string is a valid password. The string to use as the password
     * must be the value of attribute ATTR_PASSWORD_IN_CLEAR.
     * @param  admin User performing the action
     * @param  passString String to be used as password
     * @return True if the string is valid password, otherwise false
     */
    public boolean isPasswordValid(User admin, String passString, PasswordCondition condition) throws Exception;

    /**
     * Returns the validated password. The string to use as the password must be the value of attribute
     * ATTR_PASSWORD_IN_CLEAR and if the ATTR_PASSWORD_IN_CLEAR is not a valid password then in that case
     * system generated password which matches the password policy is returned.
     * @param  user ManagedObject to be used for this check.
     * @return The String depicting the validated password.
     */
    public String validatePassword(User user)throws Exception, PasswordPolicyException;


    /**
     * Returns the validated password. The string to use as the password
     * must be the value of attribute ATTR_PASSWORD_IN_CLEAR.
     * @param  admin User performing the action
     * @param  passString String depicting password to be used
     * @return The String depicting the validated password.
     */
    public String validatePassword(User admin, String passString)throws Exception, PasswordPolicyException;

    /**
     * Returns the system generated temporary password which matches the password policy.
     * @param  user ManagedObject to be used for this check.
     * @return The temporary password
     */
    public String getTempPassword(User user) throws Exception;

    /**
     * Given a list of organizations and a task, returns true
     * if the given object is the top-most organization to which
     * the task is bound
     *
     * This is used to prevent ambiguity in assigning task sponsorship
     * when this is desired and the task is bound to more than one org.
     * Since only one object of finite scope is specified for modification
     * the system must have a fixed way to chose the object when the
     * task is bound to more than one organization. The system will
     * assume that the highest organization (nearest to the root) is the
     * one to modify.
     *
     * @param org organization to check
     * @param task task to get binding info from
     * @return true if org is the topmost org in the list of orgs admin has
     *         access to that is bound to the task, false otherwise
     */
    public boolean isTopMostOrgWhichTaskIsBoundTo(Organization org, AdminTask task) throws Exception;


    /**
     * Returns a vector of AccessRoles {@link com.talbevel.llsdk6.imsapi.managedobject.AccessRole} that are provisioned to
     * the given user
     *
     * @param user user to get roles for
     * @return a vector of all user-attribute roles granted to the user.
     */
    public Vector getAllUsersAccessRoles(User user) throws Exception;


     /**
     * Returns a vector of Organizations ({@link com.talbevel.llsdk6.imsapi.managedobject.Organization}) that a given organization contains
     *
     * @param parentOrg Organization to get sub orgs for
     * @param attributeNames Attributes to return in each Org object
     * @return vector of orgs that have parentOrg as a parent
     */
    public Vector getSubOrgs(Organization parentOrg, Enumeration attributeNames) throws Exception;


    /**
     * Given an object this method will return the organization
     * to which the object belongs.
     *
     * @param object
     * @return Organization - organization of the passed in object
     */
    public Organization getOrg(ManagedObject object) throws Exception;


    /**
     * Returns a Task named by the given name.
     *
     * @param taskName Name of task to return
     * @return AdminTask named as given
     */
    public AdminTask findAdminTask(String taskName) throws Exception;


    /**
     * Encrypts a String with the default encryption key.
     *
     * @param stringToEncrypt String to encrypt
     * @return Encrypted String
     */
    public String encryptString(String stringToEncrypt) throws Exception;


    /**
     * Encrypts a String an optional encryption key.
     *
     * @param stringToEncrypt String to encrypt
     * @param encryptionKey Encrytion Key to use for encryption or null.  If null
     *                      the default key will be used.
     * @return Encrypted String
     */
    public String encryptString(String stringToEncrypt, String encryptionKey) throws Exception;

    /**
     * Returns a String decrypted with the default encryption key.
     *
     * @param stringToDecrypt String to decrypt
     * @return Decrypted String
     */
    public String decryptString(String stringToDecrypt) throws Exception;


    /**
     * Returns a String decrypted with an optional encyrption key.
     *
     * @param stringToDecrypt String to decrypt
     * @param encryptionKey Encryption Key to use for encryption or null
     *                      If null the default key will be used.
     * @return Decrypted String
     */
    public String decryptString(String stringToDecrypt, String encryptionKey) throws Exception;


    /**
     * Returns a temporary password created for a given user
     *
     * @param uniqueName Unique name of user to return password for
     * @return The temporary password
     */
    public String getTemporaryPassword(String uniqueName) throws Exception;


    /**
     * Returns the root org for this provider.
     *
     * @return Organization representing the root of this provider.
     */
    public Organization getRootOrg() throws Exception;


    /**
     * Returns whether the current service provider supports
     * organizations.
     *
     * @return boolean if organizations are supported
     */
    public boolean doesSupportOrganization() throws Exception;


    /**
     * Returns whether the current service provider supports
     * groups.
     *
     * @return boolean if groups are supported
     */
    public boolean doesSupportGroup() throws Exception;

    /**
    * Used to convert the physical representations of objects in a generic way
    * to the logical representations used by the IM API and now this IMAPI
    * Must be performed after retrieving objects from the service provider
    * to be used by clients of the IMAPI.
    * NOTE: THIS MUST IN-PLACE FOR THE LOGICAL REPRESENTATION TO BE SENT BACK TO THE SERVICE PROVIDER
    * @param objects - the Collection (Set, Vector, etc) of objects to convert
    */
    public void convertPhysicalToLogical(Vector objects) throws Exception;


    /**
    * Used to convert the logical representations of objects used by the IM API in a generic way
    * to the physical representations used by the provided service provider.
    * This method must be performed before updating and objects in the service provider.
    * NOTE: THIS MUST IN-PLACE FOR THE LOGICAL REPRESENTATION TO BE SENT BACK TO THE SERVICE PROVIDER
    * @param objects - the Collection (Set, Vector, etc) of objects to convert
    */
    public void convertLogicalToPhysical(Vector objects) throws Exception;
}
