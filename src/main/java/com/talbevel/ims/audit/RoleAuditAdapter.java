/*
 * Presents a role, together with the event that touched it, as a read-only attribute collection
 * for audit, giving each attribute as a string in a current form and an original form. The
 * constructor uses the event's type to decide which static name list to fill. attributeNameList
 * later makes the same choice when answering containsAttribute and enumerateAttributes.
 * getAttribute goes through getRoleAttributeNew, getOriginalAttribute goes through
 * getRoleAttributeOld, and hasAttributeChanged compares the two strings. Policy attributes become
 * concatenated marshalled rules, and task lists become comma-joined friendly names. Most of the
 * write and map-style members do nothing or return fixed values.
 */
package com.talbevel.ims.audit;

import com.ca.iam.model.IAMException;
import com.ca.iam.model.IAMHandle;
import com.ca.iam.model.IAMRole;
import com.ca.iam.model.IAMSession;
import com.talbevel.imapi.ProvisioningRoleEvent;
import com.talbevel.imapi.ProvisioningRolesEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.events.ProvisioningRoleEventData;
import com.talbevel.ims.events.RoleEventData;
import com.talbevel.llsdk6.imsapi.abstractinterface.AttributeCollection;
import com.talbevel.llsdk6.imsapi.abstractinterface.ExtendedAttribute;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.exception.JIAMOperationException;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.policy.AdminPolicy;
import com.talbevel.llsdk6.imsapi.policy.MembershipPolicy;
import com.talbevel.llsdk6.imsapi.policy.OwnerPolicy;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsimpl.JIAMSessionHelper;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class RoleAuditAdapter implements AttributeCollection  {

    /**
     * Attribute names understood by getRoleAttributeNew and getRoleAttributeOld; any other name
     * yields null from both.
     */
    public static final String MO_ATTR_NAME = "name";
    public static final String MO_ATTR_DESCRIPTION = "description";
    public static final String MO_ATTR_ENABLED = "enabled";
    public static final String MO_ATTR_ASSIGNABLE = "assignable";
    public static final String MO_ATTR_MEMBERS = "members";
    public static final String MO_ATTR_ADMINS = "administrators";
    public static final String MO_ATTR_OWNERS = "owners";
    public static final String MO_ATTR_TASKS = "tasks";
    
    /**
     * Answered only when the role is a ProvisioningRole; for any other role these names match no
     * branch and their value is null.
     */
    public static final String MO_ATTR_COMMENTS = "comments";
    public static final String MO_ATTR_DEPARTMENT = "department";
    public static final String MO_ATTR_POLICIES = "policies";
    
    /**
     * May be null; a null event selects attributeNamesNoEvent and leaves the task and policy
     * attributes with nothing to read from.
     */
    private IMSEvent event = null;
    
    private Role role;
    
    /**
     * Shared by every non-provisioning instance and filled lazily only while still null, so the
     * first such constructor call decides its contents.
     */
    private static Vector attributeNames = null;
    
    /**
     * Used when the event is null, and lists only the four scalar attributes, because the task and
     * policy values need event data.
     */
    private static Vector attributeNamesNoEvent = null;
    
    /**
     * Filled by initProvisioningRoleAttributes and returned by attributeNameList for the two
     * provisioning event types.
     */
    private static Vector provAttributeNames = null;
    
    public RoleAuditAdapter(IMSEvent event, Role role) {
        this.event = event;
        this.role = role;
        
        // Provisioning role events fill their own lists, with comments, department and policies
        // instead of tasks.
        if(event instanceof ProvisioningRoleEvent || event instanceof ProvisioningRolesEvent) {
            // This branch leaves attributeNames and attributeNamesNoEvent untouched, and the else
            // branch leaves provAttributeNames untouched. attributeNameList applies the same event
            // test, so it only returns a list that this constructor has filled.
            initProvisioningRoleAttributes();
        }
        else {
            if(attributeNames == null) {
                attributeNames = new Vector();
                attributeNames.add(MO_ATTR_NAME);
                attributeNames.add(MO_ATTR_DESCRIPTION);
                attributeNames.add(MO_ATTR_ENABLED);
                attributeNames.add(MO_ATTR_ASSIGNABLE);
                attributeNames.add(MO_ATTR_MEMBERS);
                attributeNames.add(MO_ATTR_ADMINS);
                attributeNames.add(MO_ATTR_OWNERS);
                attributeNames.add(MO_ATTR_TASKS);
            }
            
            if(attributeNamesNoEvent == null) {
                attributeNamesNoEvent = new Vector();
                attributeNamesNoEvent.add(MO_ATTR_NAME);
                attributeNamesNoEvent.add(MO_ATTR_DESCRIPTION);
                attributeNamesNoEvent.add(MO_ATTR_ENABLED);
                attributeNamesNoEvent.add(MO_ATTR_ASSIGNABLE);
            }
        }
    }
   
    /** NOT IMPLEMENTED ! */
    public void addAttributes(AttributeRightsCollection attrRequests) throws SmApiException {
    }
    
    /** NOT IMPLEMENTED ! */
    public void addValueToAttribute(String attributeName, Object attributeValue) throws SmApiException {
    }
    
    public boolean containsAttribute(String name) {
        boolean bln = false;
         // The name list depends on whether an event is present and on its type.
         bln = attributeNameList().contains(name);
        return bln;
    }
    
    /** NOT IMPLEMENTED ! */
    public boolean doesAttributeHaveMultipleValues(String attributeName) throws SmApiException {
        return false;
    }
    
    public Vector enumerateAttributes() {
        // Returns the shared static Vector itself, not a copy, so changes made by a caller affect
        // every adapter using the same list.
        return attributeNameList();
    }
    
    /**
     * Example: a null event gives the four-name list, a non-provisioning event gives the
     * eight-name list with tasks, and a provisioning event gives the ten-name list with policies.
     */
    private Vector attributeNameList() {
        if(event instanceof ProvisioningRoleEvent || event instanceof ProvisioningRolesEvent) {
            return provAttributeNames;
        }
        return (event != null)? attributeNames: attributeNamesNoEvent;
    }
    
    /**
     * Yields null for a name with no matching branch or when reading the value throws.
     */
    public String getAttribute(String attributeName) throws SmApiException {
        String ret = null;
        ret = getRoleAttributeNew(attributeName);
                
        return ret;
    }
    
    /** NOT IMPLEMENTED ! */    
    public Vector getAttributeMultiValue(String attributeName) throws SmApiException {
        return null;
    }
    
    /** NOT IMPLEMENTED ! */    
    public PermissionType getAttributePermission(String attributeName) throws SmApiException {
        return PermissionType.READWRITE;
    }
    
    /**
     * Returns null rather than a table, so values are only available one name at a time through
     * getAttribute.
     */
    public Hashtable getAttributes() {
        return null;
    }
    
    /**
     * The adapter keeps no uncommitted state, so the last committed value is the same as the
     * current value.
     */
    public String getLastCommittedAttribute(String attributeName) throws SmApiException {
        return getAttribute(attributeName);
    }
    
    /** NOT IMPLEMENTED ! */
    public Vector getLastCommittedAttributeMultiValue(String attributeName) throws SmApiException {
        return getAttributeMultiValue(attributeName);
    }
    
    /**
     * Returns the value before the change, as built by getRoleAttributeOld.
     */
    public String getOriginalAttribute(String attributeName) throws SmApiException {
        String ret = null;
        ret = getRoleAttributeOld(attributeName);

        return ret;
    }
    
    /** NOT IMPLEMENTED ! */
    public Vector getOriginalAttributeMultiValue(String attributeName) throws SmApiException {
        return null;
    }
    
    /**
     * Example: an original of "false" and a current value of "true" returns true, and equal
     * strings return false. When both values are null, for example for an unknown name, the method
     * throws instead of returning false.
     */
    public boolean hasAttributeChanged(String attributeName) throws SmApiException {
        String oldValue = getOriginalAttribute(attributeName);
        String newValue = getAttribute(attributeName);
        if (oldValue == null && newValue == null) {
            throw new AttributeNotPresentException(attributeName);
        }
        // When exactly one side is null, the first two clauses decide the result. By the time
        // equals runs, oldValue is therefore known to be non-null.
        if ((oldValue == null && newValue != null) ||
                (oldValue != null && newValue == null) ||
                !oldValue.equals(newValue)) {
            return true;
        }
        return false;
    }
    
    /** NOT IMPLEMENTED ! */
    public boolean isAttributeUncommitted(String attributeName) throws SmApiException {
        return false;
    }
    
    /** NOT IMPLEMENTED ! */
    public boolean isUncommitted() {
        return false;
    }
    
    /** NOT IMPLEMENTED ! */
    public Object modifyObject() throws SmApiException {
        return null;
    }
    
    /** NOT IMPLEMENTED ! */
    public Object modifyObject(Hashtable extraProps) throws SmApiException {
        return modifyObject();
    }
    
    /** NOT IMPLEMENTED ! */
    public void removeAttributes(Vector attrNames) {
    }
    
    /** NOT IMPLEMENTED ! */
    public void setAttribute(String attributeName, Object attributeValue) throws SmApiException {
    }
    
    /** NOT IMPLEMENTED ! */
    public void setAttributeMultiValue(String attributeName, Vector values) throws SmApiException {
    }
    
    /** NOT IMPLEMENTED ! */
    public void setAttributes(Hashtable attributes) {
    }
    
    /** NOT IMPLEMENTED ! */
    public void updateAttributeSet(AttributeRightsCollection attrRequests) throws SmApiException {
    }
    
    /**
     * Builds the current value by trying the branches in order and taking the first whose name and
     * guard match. Each branch assigns retVal only as its last step. So an exception from any
     * role, event or policy call is caught below and the method returns null.
     */
    private String getRoleAttributeNew(String attrName) {
        String retVal = null;

        // Each variable is null unless the event has that type; together they decide where the
        // member, admin and owner policies come from.
        RoleEventData revent = (event instanceof RoleEventData)? (RoleEventData)event: null;
        ProvisioningRoleEventData pevent = (event instanceof ProvisioningRoleEventData)? (ProvisioningRoleEventData)event: null;

        try {
            if(attrName.equals(RoleAuditAdapter.MO_ATTR_NAME)) {
                retVal = role.getFriendlyName();
            }
            else if(attrName.equals(RoleAuditAdapter.MO_ATTR_ENABLED)) {
                // Rendered as the text "true" or "false".
                Boolean boolObj = new Boolean(role.isRoleEnabled());
                retVal = boolObj.toString();
            }
            else if(attrName.equals(RoleAuditAdapter.MO_ATTR_ASSIGNABLE)) {
                Boolean boolObj = new Boolean(role.isRoleAssignable());
                retVal = boolObj.toString();
            }
            else if(attrName.equals(RoleAuditAdapter.MO_ATTR_DESCRIPTION)) {
                // A ProvisioningRole has its own getter for the description; other roles read it
                // as the generic "description" attribute.
                if(role instanceof ProvisioningRole) {
                    retVal = ((ProvisioningRole)role).getRoleDescription();
                }
                else {
                    retVal = role.getAttribute("description");
                }
            }
            else if(attrName.equals(RoleAuditAdapter.MO_ATTR_COMMENTS) && (role instanceof ProvisioningRole)) {
                retVal = ((ProvisioningRole)role).getRoleComments();
            }
            else if(attrName.equals(RoleAuditAdapter.MO_ATTR_DEPARTMENT) && (role instanceof ProvisioningRole)) {
                retVal = ((ProvisioningRole)role).getRoleDepartment();
            }
            else if(attrName.equals(RoleAuditAdapter.MO_ATTR_POLICIES) && (role instanceof ProvisioningRole)) {
                // Reads the policy handles through an IAM session opened and closed inside
                // getProvisioningRoleHandles.
                retVal = getProvisioningRolePolicies();
            }
            else if(attrName.equals(RoleAuditAdapter.MO_ATTR_TASKS) && revent != null) {
                // The value is the task list as it stands after the event. Example: current tasks
                // [A, B], removed [B] and added [C] give the list [C, A] and the string "C,A",
                // using friendly names.
                StringBuffer retBuf = new StringBuffer();
                Vector taskList = null;

                taskList = getListOfNewTasks(
                        revent.getCurrentTasks(),
                        revent.getRemovedTasks(),
                        revent.getAddedTasks()
                        );

                // getListOfNewTasks returns a new Vector in every case, so with no tasks the value
                // is "" rather than null.
                if (taskList != null) {
                   
                    Enumeration taskIterator = taskList.elements();
                    
                    Task taskItem = null;
                    int i = 0;
                    while (taskIterator.hasMoreElements()) {
                        taskItem = (Task)taskIterator.nextElement();
                        // A null entry ends the loop, so any tasks after it are left out of the
                        // string.
                        if (taskItem == null) {
                            break;
                        }
                        if (i > 0) {
                            retBuf.append(",");
                        }
                        
                        retBuf.append(taskItem.getFriendlyName());
                        i++;
                    }
                   
                    retVal = retBuf.toString();
                }
            }
            else if(attrName.equals(RoleAuditAdapter.MO_ATTR_MEMBERS)) {
                // Each policy adds its trigger rule and then its user, group, org and access-task
                // scope rules, in that order, with no separator. With neither event type, policies
                // stays null and the value is "".
                StringBuffer stb = new StringBuffer();
                Vector policies = null;
                if(revent != null) {
                    policies = revent.getMembershipPolicies();
                    // When the event carries a null or empty list, the role's own membership
                    // policies are used instead.
                    if (policies==null || policies.size()==0)
                        policies = role.getMembershipPolicies();
                }
                else if(pevent != null) {
                    policies = pevent.getMembershipPolicies();
                    if (policies==null || policies.size()==0)
                        policies = role.getMembershipPolicies();
                }
                for (int indx=0; policies != null && indx<policies.size(); indx++) {
                    MembershipPolicy onePolicy = (MembershipPolicy)policies.elementAt(indx);
                    if (onePolicy.getTriggerRule()!=null) {
                        stb.append(onePolicy.getTriggerRule().marshall());
                    }
                    if (onePolicy.getScopeRule(ObjectType.USER)!=null) {
                        stb.append(onePolicy.getScopeRule(ObjectType.USER).marshall());
                    }
                    if (onePolicy.getScopeRule(ObjectType.GROUP)!=null) {
                        stb.append(onePolicy.getScopeRule(ObjectType.GROUP).marshall());
                    }
                    if (onePolicy.getScopeRule(ObjectType.ORG)!=null) {
                        stb.append(onePolicy.getScopeRule(ObjectType.ORG).marshall());
                    }
                    if (onePolicy.getScopeRule(ObjectType.ACCESS_TASK)!=null) {
                        stb.append(onePolicy.getScopeRule(ObjectType.ACCESS_TASK).marshall());
                    }
                }
                retVal = stb.toString();
            }
            else if(attrName.equals(RoleAuditAdapter.MO_ATTR_ADMINS)) {
                // Each admin policy adds only its trigger rule and user scope rule. The same
                // event-then-role fallback applies as for members.
                StringBuffer stb = new StringBuffer();
                Vector policies = null;
                if(revent != null) {
                    policies = revent.getAdminPolicies();
                    if (policies==null || policies.size()==0)
                        policies = role.getAdminPolicies();        
                }
                else if(pevent != null) {
                    policies = pevent.getAdminPolicies();
                    if (policies==null || policies.size()==0)
                        policies = role.getAdminPolicies();        
                }
                for (int indx=0; policies != null && indx<policies.size(); indx++) {
                    AdminPolicy onePolicy = (AdminPolicy)policies.elementAt(indx);
                    if (onePolicy.getTriggerRule()!=null) {
                        stb.append(onePolicy.getTriggerRule().marshall());
                    }
                    if (onePolicy.getUserScopeRule()!=null) {
                        stb.append(onePolicy.getUserScopeRule().marshall());
                    }
                }
                retVal = stb.toString();
            }
            else if(attrName.equals(RoleAuditAdapter.MO_ATTR_OWNERS)) {
                // Each owner policy adds only its trigger rule.
                StringBuffer stb = new StringBuffer();
                Vector policies = null;
                if(revent != null) {
                    policies = revent.getOwnerPolicies();
                    if (policies==null || policies.size()==0)
                        policies = role.getOwnerPolicies();                    
                }
                else if(pevent != null) {
                    policies = pevent.getOwnerPolicies();
                    if (policies==null || policies.size()==0)
                        policies = role.getOwnerPolicies();                    
                }
                for (int indx=0; policies != null && indx<policies.size(); indx++) {
                    OwnerPolicy onePolicy = (OwnerPolicy)policies.elementAt(indx);
                    if (onePolicy.getTriggerRule()!=null) {
                        stb.append(onePolicy.getTriggerRule().marshall());
                    }
                }
                retVal = stb.toString();
            }


        }
        catch(Exception e) {

        }

        return retVal;
    }
    
     /**
      * Builds the original value of one attribute. Scalar attributes come from the role's original
      * attributes, and the name is read as "friendlyName". Task and policy lists come only from
      * the event's current data, with no fallback to the role, so without an event they are "".
      * The provisioning server's policies are read only as they are now, so they have no original
      * value here (null).
      */
     private String getRoleAttributeOld(String attrName) {
        String retVal = null;

        RoleEventData revent = (event instanceof RoleEventData)? (RoleEventData)event: null;
        ProvisioningRoleEventData pevent = (event instanceof ProvisioningRoleEventData)? (ProvisioningRoleEventData)event: null;
        
        try {
            if(attrName.equals(RoleAuditAdapter.MO_ATTR_NAME)) {
                // In the role's original attributes the name is stored under "friendlyName", while
                // the current value comes from getFriendlyName.
                retVal = role.getOriginalAttribute("friendlyName");
            }
            else if(attrName.equals(RoleAuditAdapter.MO_ATTR_DESCRIPTION)) {
                retVal = role.getOriginalAttribute("description");
            }
            else if(attrName.equals(RoleAuditAdapter.MO_ATTR_ENABLED)) {
                // hasAttributeChanged compares this stored text with the Boolean.toString form
                // from getRoleAttributeNew as exact strings.
                retVal = role.getOriginalAttribute("enabled");
            }
            else if(attrName.equals(RoleAuditAdapter.MO_ATTR_ASSIGNABLE)) {
                retVal = role.getOriginalAttribute("assignable");
            }
            else if(attrName.equals(RoleAuditAdapter.MO_ATTR_COMMENTS) && (role instanceof ProvisioningRole)) {
                retVal = role.getOriginalAttribute("comments");
            }
            else if(attrName.equals(RoleAuditAdapter.MO_ATTR_DEPARTMENT) && (role instanceof ProvisioningRole)) {
                retVal = role.getOriginalAttribute("department");
            }
            else if(attrName.equals(RoleAuditAdapter.MO_ATTR_TASKS) && revent != null) {
                StringBuffer retBuf = new StringBuffer();

                Vector taskList = null;
                // These are the tasks before the event's additions and removals were applied.
                // getRoleAttributeNew applies them, so the two strings differ whenever the task
                // set changed.
                taskList = revent.getCurrentTasks();               
                if (taskList != null) {
                    Enumeration taskIterator = taskList.elements();
                    Task taskItem = null;

                    int i = 0;
                    while (taskIterator.hasMoreElements()) {
                        taskItem = (Task)taskIterator.nextElement();
                        if (taskItem == null) {
                            break;
                        }
                        if (i > 0) {
                            retBuf.append(",");
                        }
                        retBuf.append(taskItem.getFriendlyName());
                        i++;
                    }
                   
                    retVal = retBuf.toString();
                }
            }
            else if(attrName.equals(RoleAuditAdapter.MO_ATTR_MEMBERS)) {
                StringBuffer stb = new StringBuffer();
                Vector policies = null;
                if(revent != null) {
                    // This is the current list that getRoleAttributeNew's event list is compared
                    // against.
                    policies = revent.getCurrentMembershipPolicies();
                }
                else if(pevent != null) {
                    policies = pevent.getCurrentMembershipPolicies();
                }

                for (int indx=0; policies != null && indx<policies.size(); indx++) {
                    MembershipPolicy onePolicy = (MembershipPolicy)policies.elementAt(indx);
                    if (onePolicy.getTriggerRule()!=null) {
                        stb.append(onePolicy.getTriggerRule().marshall());
                    }
                    if (onePolicy.getScopeRule(ObjectType.USER)!=null) {
                        stb.append(onePolicy.getScopeRule(ObjectType.USER).marshall());
                    }
                    if (onePolicy.getScopeRule(ObjectType.GROUP)!=null) {
                        stb.append(onePolicy.getScopeRule(ObjectType.GROUP).marshall());
                    }
                    if (onePolicy.getScopeRule(ObjectType.ORG)!=null) {
                        stb.append(onePolicy.getScopeRule(ObjectType.ORG).marshall());
                    }
                    if (onePolicy.getScopeRule(ObjectType.ACCESS_TASK)!=null) {
                        stb.append(onePolicy.getScopeRule(ObjectType.ACCESS_TASK).marshall());
                    }
                }
                retVal = stb.toString();
            }
            else if(attrName.equals(RoleAuditAdapter.MO_ATTR_ADMINS)) {
                StringBuffer stb = new StringBuffer();
                Vector policies = null;
                if(revent != null) {
                    policies = revent.getCurrentAdminPolicies();
                }
                else if(pevent != null) {
                    policies = pevent.getCurrentAdminPolicies();
                }

                for (int indx=0; policies != null && indx<policies.size(); indx++) {
                    AdminPolicy onePolicy = (AdminPolicy)policies.elementAt(indx);
                    if (onePolicy.getTriggerRule()!=null) {
                        stb.append(onePolicy.getTriggerRule().marshall());
                    }
                    if (onePolicy.getUserScopeRule()!=null) {
                        stb.append(onePolicy.getUserScopeRule().marshall());
                    }
                }
                retVal = stb.toString();
            }
            else if(attrName.equals(RoleAuditAdapter.MO_ATTR_OWNERS)) {
                StringBuffer stb = new StringBuffer();
                Vector policies = null;
                if(revent != null) {
                    policies = revent.getCurrentOwnerPolicies();
                }
                // This is a separate if rather than else-if, so if the event is both kinds, the
                // provisioning data's owner policies replace the role event's.
                if(pevent != null) {
                    policies = pevent.getCurrentOwnerPolicies();
                }

                for (int indx=0; policies != null && indx<policies.size(); indx++) {
                    OwnerPolicy onePolicy = (OwnerPolicy)policies.elementAt(indx);
                    if (onePolicy.getTriggerRule()!=null) {
                        stb.append(onePolicy.getTriggerRule().marshall());
                    }
                }
                retVal = stb.toString();
            }
        }
        catch(Exception e) {

        }

        return retVal;
    }

      /**
       * Puts the added tasks first, then the current tasks that removedTasks does not contain,
       * compared with equals. A task that is both added and current, and not removed, appears
       * twice. Null inputs count as empty, and the result is never null.
       */
      private static Vector getListOfNewTasks(
            Vector currentTasks,
            Vector removedTasks,
            Vector addedTasks
            ) {

        // Resulting task list: the added tasks plus the current tasks that were not removed
        Vector newList = new Vector();

        if (addedTasks != null) {
           
            newList.addAll( addedTasks );

        }

        if (currentTasks != null) {
            
            for (int ii=0; ii<currentTasks.size(); ii++) {
                // A null removedTasks means nothing was removed, so every current task is kept.
                if (removedTasks == null || !removedTasks.contains(currentTasks.elementAt(ii))) {
                    newList.add(currentTasks.elementAt(ii));
                }
            }

        }

        return newList;

    }
       
      /**
       * Fills the provisioning list only while it is still null, so a list already set by an
       * earlier call is kept.
       */
      private static void initProvisioningRoleAttributes() {
          
            if(provAttributeNames == null) {
                // enumerateAttributes returns the names in this order for provisioning events.
                provAttributeNames = new Vector();
                provAttributeNames.add(MO_ATTR_NAME);
                provAttributeNames.add(MO_ATTR_DESCRIPTION);
                provAttributeNames.add(MO_ATTR_COMMENTS);
                provAttributeNames.add(MO_ATTR_DEPARTMENT);
                provAttributeNames.add(MO_ATTR_ENABLED);
                provAttributeNames.add(MO_ATTR_ASSIGNABLE);
                provAttributeNames.add(MO_ATTR_MEMBERS);
                provAttributeNames.add(MO_ATTR_ADMINS);
                provAttributeNames.add(MO_ATTR_OWNERS);
                provAttributeNames.add(MO_ATTR_POLICIES);
            }
        
    }
    
    /**
     * Writes one "(name = X, namespace = Y)" group per handle, with no separator between groups. A
     * null handle collection gives "".
     */
    private String getProvisioningRolePolicies() throws SmApiException {
        StringBuffer ret = new StringBuffer();
 
        Collection<IAMHandle> ppolicies = getProvisioningRoleHandles();

        IAMHandle ppolicy = null;
        Iterator<IAMHandle> iter = null;
       
        if(ppolicies != null) {

            iter = ppolicies.iterator();
            while(iter.hasNext()) {
                ppolicy = iter.next();
                ret.append("(name = " + ppolicy.getBaseName() + ", ");
                ret.append("namespace = " + ppolicy.getNamespace() + ")");
            }
        }

        return ret.toString();
    }
    
    /**
     * Returns null without opening a session when the role's friendly name is null or empty.
     * Otherwise it opens a session for the role's environment, reads the "policyHandles" property
     * of the role's IAM counterpart, and closes the session. The cast to ProvisioningRole relies
     * on the only caller's instanceof guard.
     */
    private Collection<IAMHandle> getProvisioningRoleHandles() throws JIAMOperationException {
        
        String name = role.getFriendlyName();
        IAMSession iamsession = null;
        Collection<IAMHandle> policyhandles = null;

        if(name == null || name.equals("")) return policyhandles;

        try {
            iamsession = JIAMSessionHelper.getJIAMSession(role.getImsEnvironment());
            
            IAMRole iamrole = null;
                
            iamrole = ((ProvisioningRole)role).getIAMRole(iamsession);
                
            policyhandles = (Collection<IAMHandle>)iamrole.property("policyHandles");

            
        } catch (IAMException iam) {
            // Either failure is rethrown as JIAMOperationException carrying only the message.
            throw new JIAMOperationException(iam.getMessage());
            
        } catch (SmApiException smapi) {
            throw new JIAMOperationException(smapi.getMessage());
        }
        finally {
            // The null check covers a failure in getJIAMSession before any session was assigned;
            // the finally block closes the session on success and on failure alike.
            if(iamsession != null) iamsession.close();
        }

        return policyhandles;
        
    }        
    /** NOT IMPLEMENTED ! */
    public int size() {
        // The map-style members from here down store nothing and report an empty map. Attribute
        // data is reachable only through the name-based getters.
        return 0;
    }

    /** NOT IMPLEMENTED ! */
    public void clear() {
    }

    /** NOT IMPLEMENTED ! */
    public boolean isEmpty() {
        return true;
    }

    
    /** NOT IMPLEMENTED ! */
    public boolean containsKey(Object key) {
        return false;
    }

    /** NOT IMPLEMENTED ! */
    public boolean containsValue(Object value) {
        return false;
    }

    /** NOT IMPLEMENTED ! */
    public Collection values() {
        return null;
    }

    /** NOT IMPLEMENTED ! */
    public void putAll(Map t) {
    }

    /** NOT IMPLEMENTED ! */
    public Set entrySet() {
        return null;
    }

    /** NOT IMPLEMENTED ! */
    public Set keySet() {
        return null;
    }

    /** NOT IMPLEMENTED ! */
    public Object get(Object key) {
        return null;
    }

    /** NOT IMPLEMENTED ! */
    public Object remove(Object key) {
        return null;
    }

    /** NOT IMPLEMENTED ! */
    public Object put(Object key, Object value) {
        return null;
    }

 
    /** NOT IMPLEMENTED ! */
    public void makeCurrentValueOriginal(String attributeName) throws SmApiException {
    }

    /**
     * Delegates to the string getter, so the value is a String or null.
     */
    public Object getValue(String attributeName) throws SmApiException {
        return getAttribute(attributeName);
    }

    public Object getLastCommittedValue(String attributeName) throws SmApiException {
        return getLastCommittedAttribute(attributeName);
    }

    public Object getOriginalValue(String attributeName) throws SmApiException {
        return getOriginalAttribute(attributeName);
    }

    /** NOT IMPLEMENTED ! */
    public void setValue(String attributeName, Object value) throws SmApiException {
    }

    /**
     * This method is not supported for this adapter !
     * @param attributeName
     * @return this method does not return !
     * @throws SmApiException always !
     */
    public ExtendedAttribute getExtendedAttribute(String attributeName) throws SmApiException {
        throw new AttributeNotPresentException(attributeName);
    }
    
}
