/*
 * Answers workflow callbacks for one environment and event: resolving approvers, approving or
 * rejecting the event, and reading attributes, roles, groups, accounts and task tags. Most methods
 * first turn the environment ID and event ID into a WorkflowContext through the shared helper and
 * throw "Invalid WorkflowContext!" when none comes back. They then flatten the objects read from
 * that context into Vectors of plain strings, either "name=value" pairs or friendly names. The
 * subject and decision-maker readers go through getEvent, which swallows failures and returns
 * null. getUserTaskTags alone skips the event and looks the user up directly in a named
 * environment's directory.
 */
package com.talbevel.ims.workflowCallbacks;

import com.talbevel.imapi.WorkflowCallbackHelper;
import com.talbevel.imapi.WorkflowContext;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.Account;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.AccountType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CAWFRules {
    /**
     * Category name passed to most TheContainer log calls so these messages can be filtered
     * together; some warning and info calls omit it.
     */
    private static final String CAWF_RULES = "cawf";
    /**
     * Created once per instance by the constructor, and every context lookup in this class goes
     * through it; being protected, a subclass can read or reassign it.
     */
    protected WorkflowCallbackHelper helper = null;

    public CAWFRules() {
        TheContainer.logDebugMessage("in CAWFRules.Constructor", CAWF_RULES);
        helper = new WorkflowCallbackHelper();
    }

    /**
     * Collects the approver request parameters into a userData Hashtable; any exception raised
     * while generating the context is logged together with that map and an empty Vector is
     * returned.
     */
    public Vector getApprovers(String imsEnvironmentID, String eventID,
                               String activityName, String resolverName, boolean approversRequired, String additionalUserData) {
        Vector result = new Vector();
        Hashtable userData = new Hashtable();
        // The boolean flag is carried as the string "YES" or "NO", not as a Boolean.
        userData.put("APPROVERS_REQUIRED", (approversRequired) ? "YES" : "NO");
        // All spaces are removed from the activity name, so "Create User" becomes the tag
        // "CreateUser"; a null activityName throws NullPointerException here, before any logging.
        userData.put("TASK_TAG", activityName.replaceAll(" ", ""));

        // The resolver key is only added when a name is given, because Hashtable rejects null
        // values.
        if (resolverName != null)
            userData.put("APPROVER_CUSTOMRESOLVER_NAME", resolverName);

        // Parses semicolon-separated key=value pairs, e.g. " a = 1;b=x=y;junk" gives a→"1" and
        // b→"x=y", since only the first '=' splits, while "junk" has no '=' and is skipped. Keys
        // and values are trimmed, "=v" yields an empty key, and a later duplicate key overwrites
        // an earlier one, including APPROVERS_REQUIRED and TASK_TAG set above.
        if (additionalUserData != null && additionalUserData.length() > 0) {
            String userDataArr[] = additionalUserData.split(";");
            for (int i = 0; i < userDataArr.length; i++) {
                String data = userDataArr[i];
                int index = data.indexOf("=");
                if (index != -1) {
                    String key = data.substring(0, index).trim();
                    String value = data.substring(index + 1, data.length()).trim();
                    userData.put(key, value);

                }
            }
        }
        WorkflowContext wfdc = null;
        Object[] participants = null;

        try {
            wfdc = helper.generateWorkflowContext(eventID, imsEnvironmentID);
            if (true)
                throw new RuntimeException();
        } catch (Exception e) {
            TheContainer.logErrorMessage("CAWFRules.getApprovers: Failed to fetch workflow participants for activity "
                    + activityName + " Userdata= " + userData +
                    ". Reason may be: " + e.getMessage(), CAWF_RULES);
            return result;
        }
        return result;
    }

    /**
     * Approves the event through its workflow context; a missing context is logged and turned into
     * a checked Exception, so the caller learns the approval did not happen.
     */
    public void notifyIMApprove(String imsEnvironmentID, String eventID) throws Exception {
        TheContainer.logInfoMessage("CAWFRules.notifyIMApprove: eventID=" + eventID, CAWF_RULES);

        WorkflowContext wfdc = helper.generateWorkflowContext(eventID, imsEnvironmentID);
        if (wfdc == null) {
            TheContainer.logInfoMessage("CAWFRules.notifyIMApprove: Unable to notify IDM of the approval of event " + eventID, CAWF_RULES);
            throw new Exception("Invalid WorkflowContext!");
        }
        wfdc.approve(null);
        TheContainer.logDebugMessage("CAWFRules.notifyIMApprove: Successfully approved eventID=" + eventID, CAWF_RULES);
    }

    public void notifyIMFailed(String imsEnvironmentID, String eventID) throws Exception {
        throw new RuntimeException("CAWFRules.notifyIMFailed(imsEnvironmentID,eventID) not implemented");
    }

    /**
     * Mirrors notifyIMApprove but calls reject; the same null check stops a missing context from
     * surfacing as a NullPointerException.
     */
    public void notifyIMReject(String imsEnvironmentID, String eventID) throws Exception {
        TheContainer.logInfoMessage("CAWFRules.notifyIMReject: eventID=" + eventID, CAWF_RULES);
        WorkflowContext wfdc = helper.generateWorkflowContext(eventID, imsEnvironmentID);
        if (wfdc == null) {
            TheContainer.logInfoMessage("CAWFRules.notifyIMReject: Unable to notify IDM of the rejection of event " + eventID, CAWF_RULES);
            throw new Exception("Invalid WorkflowContext!");
        }
        wfdc.reject(null);
        TheContainer.logDebugMessage("CAWFRules.notifyIMReject: Successfully rejected eventID=" + eventID, CAWF_RULES);
    }

    /**
     * Loads the user with exactly the requested attribute names, then returns one "name=value"
     * string per readable attribute, in request order.
     */
    public Vector getUserAttributes(String imsEnvironmentID, String eventID, String userName,
                                    Vector attributeNames) throws Exception {
        Vector result = new Vector();
        WorkflowContext wfdc = getWorkflowContext(imsEnvironmentID, eventID);

        com.talbevel.llsdk6.imsapi.managedobject.User user = wfdc.getUser(userName, attributeNames);

        for (int i = 0; i < attributeNames.size(); i++) {
            String attrName = (String) attributeNames.elementAt(i);
            try {
                // An attribute whose read throws SmApiException is logged and left out, so the
                // result can be shorter than attributeNames and positions need not line up; e.g.
                // ["mail","phone"] with phone failing gives only ["mail=x"]. A null value is
                // concatenated as the text "null".
                String attrValue = user.getAttribute(attrName);
                String element = attrName + "=" + attrValue;
                result.addElement(element);
            } catch (SmApiException ex) {
                TheContainer.logWarningMessage("CAWFRules.getUserAttributes: Exception during getting user attributes: " + ex.getMessage());
            }
        }
        return result;
    }

    /**
     * Single-attribute form of getUserAttributes: it wraps the name in a one-element Vector so the
     * same getUser call can be used.
     */
    public String getUserAttribute(String imsEnvironmentID, String eventID, String userName,
                                   String attributeName) throws Exception {
        // Stays "" when the read throws SmApiException; if getAttribute itself returns null, null
        // is returned.
        String result = "";

        WorkflowContext wfdc = getWorkflowContext(imsEnvironmentID, eventID);

        Vector attrs = new Vector();
        attrs.add(attributeName);

        com.talbevel.llsdk6.imsapi.managedobject.User user = wfdc.getUser(userName, attrs);

        try {
            result = user.getAttribute(attributeName);
        } catch (SmApiException ex) {
            TheContainer.logWarningMessage("CAWFRules.getUserAttribute: Exception during getting user attribute: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Same flow as getUserAttributes, applied to an organization: unreadable attributes are logged
     * and omitted from the "name=value" list.
     */
    public Vector getOrgAttributes(String imsEnvironmentID, String eventID, String orgName,
                                   Vector attributeNames) throws Exception {
        Vector result = new Vector();

        WorkflowContext wfdc = getWorkflowContext(imsEnvironmentID, eventID);

        com.talbevel.llsdk6.imsapi.managedobject.Organization org =
                wfdc.getOrganization(orgName, attributeNames);

        for (int i = 0; i < attributeNames.size(); i++) {
            String attrName = (String) attributeNames.elementAt(i);
            try {
                String attrValue = org.getAttribute(attrName);
                String element = attrName + "=" + attrValue;
                result.addElement(element);
            } catch (SmApiException ex) {
                TheContainer.logWarningMessage("CAWFRules.getOrgAttributes: Exception during getting organisation attributes: " + ex.getMessage());
            }
        }
        return result;
    }

    /**
     * Same flow for a group: each requested attribute becomes "name=value", and failed reads are
     * skipped after a warning.
     */
    public Vector getGroupAttributes(String imsEnvironmentID, String eventID, String groupName,
                                     Vector attributeNames) throws Exception {
        Vector result = new Vector();

        WorkflowContext wfdc = getWorkflowContext(imsEnvironmentID, eventID);

        com.talbevel.llsdk6.imsapi.managedobject.Group group = wfdc.getGroup(groupName, attributeNames);

        for (int i = 0; i < attributeNames.size(); i++) {
            String attrName = (String) attributeNames.elementAt(i);
            try {
                String attrValue = group.getAttribute(attrName);
                String element = attrName + "=" + attrValue;
                result.addElement(element);
            } catch (SmApiException ex) {
                TheContainer.logWarningMessage("CAWFRules.getGroupAttributes: Exception during getting group attributes: " + ex.getMessage());
            }
        }
        return result;
    }

    /**
     * Same flow for an admin role, returning "name=value" strings for the attributes that could be
     * read.
     */
    public Vector getAdminRoleAttributes(String imsEnvironmentID, String eventID, String roleName,
                                         Vector attributeNames) throws Exception {
        Vector result = new Vector();

        WorkflowContext wfdc = getWorkflowContext(imsEnvironmentID, eventID);

        com.talbevel.llsdk6.imsapi.managedobject.AdminRole role = wfdc.getAdminRole(roleName, attributeNames);

        for (int i = 0; i < attributeNames.size(); i++) {
            String attrName = (String) attributeNames.elementAt(i);
            try {
                String attrValue = role.getAttribute(attrName);
                String element = attrName + "=" + attrValue;
                result.addElement(element);
            } catch (SmApiException ex) {
                TheContainer.logWarningMessage("CAWFRules.getAdminRoleAttributes: Exception during getting admin role attributes: " + ex.getMessage());
            }
        }
        return result;
    }

    /**
     * Never returns null: an unavailable event or a missing decision maker both give "". Because
     * getEvent swallows context failures, those also end as "" instead of an exception.
     */
    public String getDecisionMakerName(String imsEnvironmentID, String eventID) throws Exception {
        IMSEvent event = getEvent(imsEnvironmentID, eventID);
        if (event == null)
            return "";
        String approverId = event.getDecisionMaker();
        if (approverId == null)
            approverId = "";
        return approverId;
    }

    /**
     * A null event from getEvent, or a null session or subject, raises an exception inside this
     * try; it is logged as a warning and "" is returned.
     */
    public String getSubjectName(String imsEnvironmentID, String eventID) throws Exception {
        try {
            IMSEvent event = getEvent(imsEnvironmentID, eventID);
            return event.getTaskSession().getSubject().getUniqueName();
        } catch (Exception ex) {
            TheContainer.logWarningMessage("CAWFRules.getSubjectName: Exception during getting subject name: " + ex.getMessage());
            return "";
        }
    }


    /**
     * Lists every attribute of the event's subject as "name=value"; an unavailable event gives an
     * empty Vector.
     */
    public Vector getSubjectProfile(String imsEnvironmentID, String eventID) throws Exception {
        Vector result = new Vector();
        IMSEvent event = getEvent(imsEnvironmentID, eventID);
        if (event == null)
            return result;

        Hashtable attributes = event.getTaskSession().getSubject().getAttributes();
        attributes.keys();
        // Hashtable enumeration order is unspecified, so callers must not rely on the order of the
        // returned pairs.
        Enumeration attrNames = attributes.keys();

        while (attrNames.hasMoreElements()) {
            String attrName = (String) attrNames.nextElement();
            String attrValue = (String) attributes.get(attrName);
            result.addElement(attrName + "=" + attrValue);
        }

        return result;
    }

    /**
     * Works without an event: the environment is found by name, the user by DN, and the task tags
     * of every role the user holds are gathered. A missing environment or user is only logged, so
     * the result is then empty, not an exception.
     */
    public Vector getUserTaskTags(String imsEnvironmentName, String userDn) throws Exception {
        TheContainer.logInfoMessage("CAWFRules.getUserTasks: username=" + imsEnvironmentName + '/' + userDn);
        Vector taskNames = new Vector();
        Vector roles = new Vector();
        ImsEnvironment env = InternalServiceAccessor.getEnvironmentService().getEnvironmentByName(imsEnvironmentName);
        if (env == null) {
            TheContainer.logWarningMessage("CAWFRules.getUserTasks: Environment " + imsEnvironmentName + " could not be found");
        } else {
            UserProvider up = env.getImsDirectory().getUserProvider();
            com.talbevel.llsdk6.imsapi.managedobject.User user = null;
            try {
                // An empty enumeration is passed as the attribute list, so no extra user
                // attributes are requested.
                user = up.findUser(userDn, new Vector().elements());
            } catch (NoSuchObjectException e) {
                // an unknown user is logged as not found below
            }
            if (user == null) {
                TheContainer.logWarningMessage("CAWFRules.getUserTasks: User " + imsEnvironmentName + '/' + userDn + " could not be found");
            } else {
                // Admin roles are added before access roles, and tags are appended in that order;
                // a task reachable through two roles appears twice, since nothing removes
                // duplicates.
                Vector adminRoles = user.getAdminRolesMember();
                if (adminRoles != null)
                    roles.addAll(adminRoles);
                Vector accessRoles = user.getAccessRolesMember();
                if (accessRoles != null)
                    roles.addAll(accessRoles);

                for (int i = 0; i < roles.size(); i++) {
                    com.talbevel.llsdk6.imsapi.managedobject.Role role = (com.talbevel.llsdk6.imsapi.managedobject.Role) roles.get(i);
                    Vector tasks = role.getTasks();
                    if (tasks != null) {
                        for (int j = 0; j < tasks.size(); j++) {
                            com.talbevel.llsdk6.imsapi.managedobject.Task task = (com.talbevel.llsdk6.imsapi.managedobject.Task) tasks.get(j);
                            taskNames.add(task.getTaskTag());
                        }
                    }
                }
            }
        }
        return taskNames;
    }

    /**
     * Returns the names of all admin roles this user is member of.
     *
     * @param imsEnvironmentID
     * @param eventID
     * @param username
     */
    public Vector getUserAdminRolesMembership(String imsEnvironmentID,
                                              String eventID, String username) throws Exception {
        TheContainer.logInfoMessage("CAWFRules.getUserAdminRolesMembership: username=" + username);
        Vector roleNames = new Vector();
        WorkflowContext wfdc = null;
        wfdc = helper.generateWorkflowContext(eventID, imsEnvironmentID);
        if (wfdc == null) {
            TheContainer.logInfoMessage("CAWFRules.getUserAdminRolesMembership: Unable to get Admin Roles for username=" + username + " of event " + eventID, CAWF_RULES);
            throw new Exception("Invalid WorkflowContext!");
        }
        // The context result is cast to Vector; a null result is logged and gives an empty list,
        // otherwise each element is cast to AdminRole and its friendly name is kept.
        Vector adminRoles = (Vector) wfdc.getUserAdminRolesMembership(username);
        if (adminRoles == null) {
            TheContainer.logInfoMessage("CAWFRules: getUserAdminRolesMembership: No admin roles returned for user " + username);
        } else { // copy the admin role membership
            TheContainer.logInfoMessage("CAWFRules: getUserAdminRolesMembership: Got admin roles for user " + username);
            AdminRole adminRole = null;
            for (int i = 0; i < adminRoles.size(); i++) {
                adminRole = (AdminRole) adminRoles.get(i);
                String name = adminRole.getFriendlyName();
                roleNames.add(name);

            }
        }
        return roleNames;
    }

    /**
     * Returns the names of all admin role administrators for this user.
     *
     * @param imsEnvironmentID
     * @param eventID
     * @param username
     */
    public Vector getUserAdminRolesAdministrators(String imsEnvironmentID,
                                                  String eventID, String username) throws Exception {
        TheContainer.logInfoMessage("CAWFRules.getUserAdminRolesAdministrators: username=" + username);
        Vector roleNames = new Vector();
        WorkflowContext wfdc = null;
        wfdc = helper.generateWorkflowContext(eventID, imsEnvironmentID);
        if (wfdc == null) {
            TheContainer.logInfoMessage("CAWFRules.getUserAdminRolesAdministrators: Unable to get Admin Roles for username=" + username + " of event " + eventID, CAWF_RULES);
            throw new Exception("Invalid WorkflowContext!");
        }
        // Same shape as the membership lookup, but asks the context for the admin roles that
        // administer this user; a null result gives an empty list.
        Vector adminRoles = (Vector) wfdc.getUserAdminRolesAdministrators(username);
        if (adminRoles == null) {
            TheContainer.logInfoMessage("CAWFRules: getUserAdminRolesAdministrators: No admin roles returned for user " + username);
        } else { // copy the admin role names
            TheContainer.logInfoMessage("CAWFRules: getUserAdminRolesAdministrators: Got admin roles for user " + username);
            AdminRole adminRole = null;
            for (int i = 0; i < adminRoles.size(); i++) {
                adminRole = (AdminRole) adminRoles.get(i);
                String name = adminRole.getFriendlyName();
                roleNames.add(name);

            }
        }
        return roleNames;
    }

    /**
     * Returns the names of all provisioning roles this user is member of.
     *
     * @param imsEnvironmentID
     * @param eventID
     * @param username
     */
    public Vector getUserProvisioningRolesMembership(String imsEnvironmentID,
                                                     String eventID, String username) throws Exception {
        TheContainer.logInfoMessage("CAWFRules.getUserProvisioningRolesMembership: username=" + username);
        Vector roleNames = new Vector();
        WorkflowContext wfdc = null;
        wfdc = helper.generateWorkflowContext(eventID, imsEnvironmentID);
        if (wfdc == null) {
            TheContainer.logInfoMessage("CAWFRules.getUserProvisioningRolesMembership: Unable to get Provisioning Roles for username=" + username + " of event " + eventID, CAWF_RULES);
            throw new Exception("Invalid WorkflowContext!");
        }
        // Elements are cast to ProvisioningRole, so a list holding any other type fails with
        // ClassCastException; a null result gives an empty list.
        Vector provisionRoles = (Vector) wfdc.getUserProvisioningRolesMembership(username);
        if (provisionRoles == null) {
            TheContainer.logInfoMessage("CAWFRules.getUserProvisioningRolesMembership: No provisioning roles returned for user " + username);
        } else { // copy the provisioning role membership
            TheContainer.logInfoMessage("CAWFRules.getUserProvisioningRolesMembership: Got provisioning roles for user " + username);
            ProvisioningRole provisionRole = null;
            for (int i = 0; i < provisionRoles.size(); i++) {
                provisionRole = (ProvisioningRole) provisionRoles.get(i);
                String name = provisionRole.getFriendlyName();
                roleNames.add(name);
            }
        }

        return roleNames;
    }

    /**
     * Returns the names of all provisioning role administrators for this user.
     *
     * @param imsEnvironmentID
     * @param eventID
     * @param username
     */
    public Vector getUserProvisioningRolesAdministrators(String imsEnvironmentID,
                                                         String eventID, String username) throws Exception {
        TheContainer.logInfoMessage("CAWFRules.getUserProvisioningRolesAdministrators: username=" + username);
        Vector roleNames = new Vector();
        WorkflowContext wfdc = null;
        wfdc = helper.generateWorkflowContext(eventID, imsEnvironmentID);
        if (wfdc == null) {
            TheContainer.logInfoMessage("CAWFRules.getUserProvisioningRolesAdministrators: Unable to get Provisioning Roles" +
                    " for username=" + username + " of event " + eventID, CAWF_RULES);
            throw new Exception("Invalid WorkflowContext!");
        }
        // Provisioning-role counterpart of getUserAdminRolesAdministrators: a null result is
        // logged, otherwise the friendly name of each role is collected in list order.
        Vector provisionRoles = (Vector) wfdc.getUserProvisioningRolesAdministrators(username);
        if (provisionRoles == null) {
            TheContainer.logInfoMessage("CAWFRules.getUserProvisioningRolesAdministrators: No provisioning roles returned for user " + username);
        } else { // copy the provisioning role names
            TheContainer.logInfoMessage("CAWFRules.getUserProvisioningRolesAdministrators: Got provisioning roles for user " + username);
            ProvisioningRole provisionRole = null;
            for (int i = 0; i < provisionRoles.size(); i++) {
                provisionRole = (ProvisioningRole) provisionRoles.get(i);
                String name = provisionRole.getFriendlyName();
                roleNames.add(name);

            }
        }
        return roleNames;
    }


    /**
     * Returns the names of all groups this user belongs to.
     *
     * @param imsEnvironmentID
     * @param eventID
     * @param username
     */
    public Vector getUserGroups(String imsEnvironmentID,
                                String eventID, String username) throws Exception {
        TheContainer.logInfoMessage("CAWFRules.getUserGroups: username=" + username);
        Vector groupNames = new Vector();
        WorkflowContext wfdc = null;
        wfdc = helper.generateWorkflowContext(eventID, imsEnvironmentID);
        if (wfdc == null) {
            TheContainer.logInfoMessage("CAWFRules.getUserGroups: Unable to get groups for username=" + username + " of event " + eventID, CAWF_RULES);
            throw new Exception("Invalid WorkflowContext!");
        }
        // Each returned element is cast to Group and reduced to its friendly name; a null list is
        // logged and an empty Vector is returned.
        Vector groups = (Vector) wfdc.getUserGroups(username);
        if (groups == null) {
            TheContainer.logInfoMessage("CAWFRules.getUserGroups: No groups returned for user " + username);
        } else { // copy the GROUP MEMBER info
            TheContainer.logInfoMessage("CAWFRules.getUserGroups: Got groups for user " + username);

            Group group = null;
            for (int i = 0; i < groups.size(); i++) {
                group = (Group) groups.get(i);
                String name = group.getFriendlyName();
                groupNames.add(name);

            }
        }
        return groupNames;
    }

    /**
     * Returns the list of all endpoint accounts that this user has.
     * <br/> each entry is formatted: &lt;account type&gt;(&lt;endpoint&gt;)
     *
     * @param imsEnvironmentID
     * @param eventID
     * @param username
     */
    public Vector getUserEndPoints(String imsEnvironmentID,
                                   String eventID, String username) throws Exception {
        TheContainer.logInfoMessage("CAWFRules.getUserEndPoints: username=" + username);

        Vector endPointsNames = new Vector();
        WorkflowContext wfdc = null;
        wfdc = helper.generateWorkflowContext(eventID, imsEnvironmentID);
        if (wfdc == null) {
            TheContainer.logInfoMessage("CAWFRules.getUserEndPoints: Unable to get endpoint list for username=" + username + " of event " + eventID, CAWF_RULES);
            throw new Exception("Invalid WorkflowContext!");
        }
        Vector accounts = (Vector) wfdc.getUserAccounts(username);
        if (accounts == null) {
            TheContainer.logInfoMessage("CAWFRules.getUserEndPoints: No endpoints returned for user " + username);
            // result stays empty
        } else { // copy the account info
            TheContainer.logInfoMessage("CAWFRules.getUserEndPoints: Got endpoints for user " + username);
            Account account = null;
            String name = "";
            for (int i = 0; i < accounts.size(); i++) {
                account = (Account) accounts.get(i);
                AccountType at = account.getType();
                // Builds one entry per account from its type's friendly name and its endpoint
                // name, e.g. type "Unix" on endpoint "host1" gives "Unix(host1)".
                name = at.getFriendlyName() + "(";
                name += account.getEndPointName() + ")";
                endPointsNames.add(name);

            }
        }
        return endPointsNames;
    }


    public void sendEmail(String imsEnvironmentID, Vector userNames, String templateName) {
        throw new RuntimeException("CAWFRules.sendEmail(imsEnvironmentID,userNames,templateName) not implemented");
    }

    public Vector getEmails(String imsEnvironmentID, Vector userNames) {
        throw new RuntimeException("CAWFRules.getEmails(imsEnvironmentID,userNames) not implemented");
    }

    /**
     * Shared by the attribute readers and getEvent: it turns a null context from the helper into a
     * checked Exception, so callers never see a null context.
     */
    private WorkflowContext getWorkflowContext(String imsEnvironmentID, String eventID) throws Exception {
        WorkflowContext wfdc = helper.generateWorkflowContext(eventID, imsEnvironmentID);

        if (wfdc == null) {
            TheContainer.logInfoMessage("CAWFRules.getUserAttribute: Unable to get user attributes for " + eventID, CAWF_RULES);
            throw new Exception("Invalid WorkflowContext!");
        }
        return wfdc;
    }

    /**
     * Returns null instead of throwing when the context cannot be made or its event is not an
     * IMSEvent, because the catch covers the ClassCastException too; every caller must handle
     * null.
     */
    private IMSEvent getEvent(String imsEnvironmentID, String eventID) throws Exception {
        IMSEvent event = null;
        try {
            WorkflowContext wfdc = getWorkflowContext(imsEnvironmentID, eventID);
            event = (IMSEvent) wfdc.getEvent();
        } catch (Exception e) {
            TheContainer.logInfoMessage("CAWFRules.getEvent: Unable to get event for event id:" + eventID, CAWF_RULES);
        }
        return event;
    }
}
