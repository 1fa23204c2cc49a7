/*
 * Drives the tab of a group task that shows and changes which groups the subject group belongs to.
 * The shared state is _groupAssignments: getCurrentValues builds it once and caches it, and
 * updateRawData applies add and remove requests to an assignment collection. securityValidate
 * checks the pending changes against the administrator's rights, dataValidate copies them into the
 * TSContextImpl, and generateEvents turns them into one secondary event per group. Each of those
 * three steps returns early when the collection is null or has no properties. The collection must
 * therefore be filled before validation or event generation can have any effect.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.AddGroupToGroupEvent;
import com.talbevel.ims.events.RemoveGroupFromGroupEvent;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.InvalidActionException;
import com.talbevel.ims.exception.SubjectNotSetException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TSContextImpl;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.provider.GroupProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.GroupReturnType;
import com.talbevel.llsdk6.imsapi.type.GroupType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.SearchDepthType;

import java.util.HashMap;
import java.util.Vector;

public class GroupGroupsTabHandler extends RelationshipTabHandlerBase {

    private static final long serialVersionUID = 7005045161895524314L;
    /**
     * Set by getCurrentValues to the subject's groups, requested with GroupReturnType.ALL_GROUPS,
     * and then fed into the assignment collection.
     */
    private Vector _groupsAdminHas;
    private Vector _groupsAdminCanAssign;
    /**
     * Stays null until getCurrentValues runs. Every validation, change and event method treats
     * null or empty properties as "nothing to do".
     */
    private AssignmentCollection _groupAssignments = null;
    private String _selfRegOrg = "";
    public static final String SHOWSELFSUBSCRIBING = "ShowSelfSubscribing";
    public static final String SHOWNONSELFSUBSCRIBING = "ShowNonSelfSubscribing";


    public GroupGroupsTabHandler() {
        super("GroupGroups", "");
    }

    /**
     * Only the handler for the "SearchScreen" config name gets the GROUPSADMINCANMANAGE policy.
     * Every other name, or a handler that is not a SearchHandler, is returned exactly as the base
     * class built it.
     */
    public ScreenHandler getScreenHandler(String configPropName) throws Exception {
        ScreenHandler screenHandler = super.getScreenHandler(configPropName);
        if (screenHandler instanceof SearchHandler && "SearchScreen".equals(configPropName)) {
            ((SearchHandler) screenHandler).setSecurity(GroupSearchHandler.GROUPSADMINCANMANAGE);
        }
        return screenHandler;
    }

    /**
     * paramName is ignored, so every caller gets a search handler restricted to groups the admin
     * can manage.
     */
    public SearchHandler getSearchHandler(String paramName) throws Exception {
        TheContainer.logDebugMessage("GroupGroupsTabHandler:getSearchHandler - setting security policy to GROUPSADMINCANMANAGE", "tasktrack.tmt");
        return getSearchHandler(GroupSearchHandler.GROUPSADMINCANMANAGE, this);
    }

    // Security Functions
    public void securityValidate() throws Exception {
        // Checks additions first and then removals. A failed check adds a TaskErrorObject with
        // code 4069 instead of throwing, so a task with both a bad addition and a bad removal ends
        // up with two errors.
        TheContainer.logDebugMessage("GroupGroups:securityValidate", "tasktrack.tmt");
        if (_groupAssignments == null || _groupAssignments.getProperties().isEmpty()) {
            TheContainer.logDebugMessage("GroupGroups:securityValidate - Assignments empty, nothing to validate.");
            return;
        }
        // An addition passes only if sp.canUserAdministerGroups and then
        // sp.canAdminExecuteTaskOnObjects both accept the whole vector. Failing either one
        // produces the same 4069 error.
        Vector membership = _groupAssignments.getNewMembershipAssignments();
        SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
        if (!membership.isEmpty()) {
            if (sp.canUserAdministerGroups(_taskSession.getTSContext().getAdministrator(), membership)) {
                if (!sp.canAdminExecuteTaskOnObjects(_taskSession.getTSContext(), membership)) {
                    TheContainer.logErrorMessage("GroupGroups:securityValidate  - The security check FAILED for Assigning Group Membership/Admin", "tasktrack.tmt");
                    Object[] param = new Object[0];
                    TaskErrorObject taskError = new TaskErrorObject("4069", param, "",
                            ProcessStep.SECURITYVALIDATE, ErrorLevel.ERROR, _tagName);
                    _taskSession.addErrorObject(taskError);
                } else {
                    TheContainer.logDebugMessage("GroupGroups:securityValidate - Security check PASSED for Assigning Group Membership/Admin ", "tasktrack.tmt");
                }
            } else {
                TheContainer.logErrorMessage("GroupGroups:securityValidate  - The security check FAILED for Assigning Group Membership/Admin", "tasktrack.tmt");
                Object[] param = new Object[0];
                TaskErrorObject taskError = new TaskErrorObject("4069", param, "",
                        ProcessStep.SECURITYVALIDATE, ErrorLevel.ERROR, _tagName);
                _taskSession.addErrorObject(taskError);
            }
        }

        // VALIDATE the removals: the subject must directly be a member of each group being removed
        membership = _groupAssignments.getNewMemberRevocations();
        // An empty revocation vector skips this block, so a task with no removals adds no error
        // here.
        if (!membership.isEmpty()) {
            if (sp.canUserAdministerGroups(_taskSession.getTSContext().getAdministrator(), membership)) {
                Vector directGroups = ((Group) _taskSession.getSubject()).getGroups(new Vector().elements(),
                        GroupReturnType.MEMBER_GROUPS);
                // containsAll relies on Group equality. If the subject is directly in A and B and
                // the task revokes A and C, the check fails because C is not a direct group, even
                // when it is inherited.
                if (directGroups.containsAll(membership)) {
                    TheContainer.logErrorMessage("GroupGroups:securityValidate  - The security check passed for Removing group from group",
                            "tasktrack.tmt");
                } else {
                    TheContainer.logErrorMessage("GroupGroups:securityValidate  - The security check FAILED for Removing group from group",
                            "tasktrack.tmt");
                    Object[] param = new Object[0];
                    TaskErrorObject taskError = new TaskErrorObject("4069", param, "",
                            ProcessStep.SECURITYVALIDATE, ErrorLevel.ERROR, _tagName);
                    _taskSession.addErrorObject(taskError);
                }
            } else {
                TheContainer.logErrorMessage("GroupGroups:securityValidate  - The security check FAILED for Removing group from group",
                        "tasktrack.tmt");
                Object[] param = new Object[0];
                TaskErrorObject taskError = new TaskErrorObject("4069", param, "",
                        ProcessStep.SECURITYVALIDATE, ErrorLevel.ERROR, _tagName);
                _taskSession.addErrorObject(taskError);
            }
        }
    } //security validate

    // Passes the pending group additions and removals on to the TSContext.
    public void dataValidate() throws Exception {
        if (_groupAssignments == null || _groupAssignments.getProperties().isEmpty()) {
            TheContainer.logDebugMessage("GroupGroupsTabHandler:dataValidate - Assignments empty, no data to validate.");
            return;
        }
        // The cast assumes the session's context is the TSContextImpl implementation.
        TSContextImpl ctx = (TSContextImpl) _taskSession.getTSContext();
        // The context is cleared first, so it holds only this tab's current add and remove lists
        // and nothing from an earlier validation pass.
        ctx.clearGroup();
        ctx.setGroupsToAddSubjectTo(_groupAssignments.getNewMembershipAssignments());
        ctx.setGroupsToRemoveSubjectFrom(_groupAssignments.getNewMemberRevocations());
        return;
    }

    /**
     * Returns true only when at least one addition or revocation exists. A collection with
     * properties but no new changes gives false.
     */
    public boolean hasPendingChanges() {
        if (_groupAssignments != null && !_groupAssignments.getProperties().isEmpty()) {
            if (!_groupAssignments.getNewMembershipAssignments().isEmpty())
                return true;
            if (!_groupAssignments.getNewMemberRevocations().isEmpty())
                return true;
        }
        return false;
    }


    /**
     * Enqueues one AddGroupToGroupEvent per new membership and then one RemoveGroupFromGroupEvent
     * per revocation, in vector order. The subject group is the first group argument and the
     * listed group is the second. An empty vector only logs a message.
     */
    public void generateEvents() throws Exception {
        TheContainer.logDebugMessage("GroupGroupsTabHandler:generateEvents", "tasktrack.tmt");
        if (_groupAssignments == null || _groupAssignments.getProperties().isEmpty()) {
            TheContainer.logDebugMessage("GroupGroupsTabHandler:generateEvents - Assignments empty. No events generated.", "tasktrack.tmt");
            return;
        }
        Group group = (Group) _taskSession.getSubject();

        ManagedObject mObj;
        Vector assignedResources = _groupAssignments.getNewMembershipAssignments();
        if (assignedResources.size() == 0) {
            TheContainer.logDebugMessage("GroupGroupsTabHandler:generateEvents - no group assignments being made", "tasktrack.tmt");
        }
        for (int i = 0; i < assignedResources.size(); i++) {
            // A non-Group element in the assignment vector would fail the cast with
            // ClassCastException.
            mObj = (ManagedObject) assignedResources.elementAt(i);

            AddGroupToGroupEvent add = new AddGroupToGroupEvent(_taskSession,
                    group, (Group) mObj);
            // The workflow settings are copied from the tab config before the event is queued.
            // Each event is marked as coming from this tab after it is queued.
            TabHandlerHelper.setTaskWorkflow(add,_configProperties);
            _taskSession.enqueueSecondaryEvent(add);
            add.setGroupsGroupTab();
        }
        Vector revokedResources = _groupAssignments.getNewMemberRevocations();
        if (revokedResources.size() == 0) {
            TheContainer.logDebugMessage("GroupGroupsTabHandler:generateEvents - no group revocations being made", "tasktrack.tmt");
        }
        for (int i = 0; i < revokedResources.size(); i++) {
            mObj = (ManagedObject) revokedResources.elementAt(i);
            RemoveGroupFromGroupEvent remove = new RemoveGroupFromGroupEvent(_taskSession,
                    group, (Group) mObj);
            TabHandlerHelper.setTaskWorkflow(remove,_configProperties);
            _taskSession.enqueueSecondaryEvent(remove);
            remove.setGroupsGroupTab();
        }
    }

    public Object getCurrentValues() throws Exception { // Builds the subject's current values for the tab.
        TheContainer.logDebugMessage("GroupGroupsTabHandler:getCurrentValues", "tasktrack.tmt");
        // On a create task the subject is new, so no directory lookup is made. An empty collection
        // is created once and reused.
        if (_taskSession.getTSContext().getTask().getActionType() == ActionType.CREATE) {
            if (_groupAssignments == null)
                _groupAssignments = new AssignmentCollection();
            return _groupAssignments;
        }
        // Later calls return the same cached object, so changes made through it are kept across
        // calls.
        if (_groupAssignments != null) {
            return _groupAssignments;
        }
        _groupAssignments = new AssignmentCollection();
        ImsDirectory dir = (InternalServiceAccessor.getTaskService()).getImsEnvironmentObject(_taskSession.getIMSEnvironment()).getImsDirectory();
        // Existing memberships are loaded only when the directory group type is NESTED or ALL. For
        // any other type the collection stays empty apart from the logical conversion below.
        if ((dir.getGroupType()).equals(GroupType.NESTED) || (dir.getGroupType()).equals(GroupType.ALL)) {
            TheContainer.logDebugMessage("GroupGroupsTabHandler:getCurrentValues", "tasktrack.tmt");
            _groupsAdminHas = ((Group) _taskSession.getSubject()).getGroups(getScreenHandler().getAttributes(), GroupReturnType.ALL_GROUPS);
            TabHandlerHelper.processMembershipAndUpdateCurrentValues(_groupsAdminHas, _groupAssignments, false);
            updatePotentialValues();
        }
        // Runs on every first build, including when the directory lookup was skipped.
        convertPhysicalToLogical(_groupAssignments, _taskSession);
        return _groupAssignments;
    }

    /**
     * Marks as "can be member" only groups that are both assignable by the admin (searched from
     * the root organization at depth N) and direct groups of the subject. For example, if the
     * admin can assign A, B and C and the subject is directly in B and D, only B is updated.
     */
    private void updatePotentialValues() throws Exception {
        GroupProvider gp = InternalServiceAccessor.getGroupProvider(_taskSession.getIMSEnvironment());

        Vector adminGroups = gp.getGroupsAdminCanAssign(_taskSession.getTSContext(), InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment()).getRootOrganization(),
                SearchDepthType.N,
                getScreenHandler().getAttributeRightsCollection());
        // groups the subject is a direct member of
        Vector getDirectGroups = (((Group) _taskSession.getSubject())).getGroups(getScreenHandler().getAttributes(), GroupReturnType.MEMBER_GROUPS);

        for (int i = 0; i < adminGroups.size(); i++) {
            Group group = (Group) adminGroups.elementAt(i);
            if (getDirectGroups.contains(group)) {
                _groupAssignments.updateCanBeMember(group);
            }
        }
    }

    /**
     * Hide=1 hides the tab outright. If neither HideIfNotAdmin nor HideIfNotAdminOrNoRoles is set,
     * the tab is shown. HideIfNotAdmin hides it when the admin can assign no groups.
     * HideIfNotAdminOrNoRoles hides it on create tasks for a non-admin, and on other tasks when
     * the admin cannot assign and the subject has no groups. AttributeNotPresentException makes
     * the method return true.
     */
    public boolean isVisible() throws Exception {
        TheContainer.logDebugMessage("GroupGroupsTabHandler:isVisible", "tasktrack.tmt");
        try {
            if (_configProperties.containsKey("Hide")) {
                if (_configProperties.getString("Hide").equals("1")) {
                    TheContainer.logDebugMessage("UserGroupsTabHandler:isVisible - Tab is marked as hidden - returning false");
                    return false;
                }
            }
            boolean hideIfNotAdmin = checkConfig("HideIfNotAdmin");
            boolean hideIfNotAdminAndNoRoles = checkConfig("HideIfNotAdminOrNoRoles");
            // Starts as true so that the checks below hide the tab only after admin() has actually
            // been called and returned false.
            boolean admin = true;
            if (!hideIfNotAdmin && !hideIfNotAdminAndNoRoles) { // neither is set
                return true;
            }
            if (hideIfNotAdmin) {
                admin = admin();
                if (!admin) {
                    return false;
                }
            }
            // When both flags are set, admin was already computed above and is true here, so it is
            // not queried again.
            if (hideIfNotAdminAndNoRoles && !hideIfNotAdmin) {
                admin = admin();
            }
            // admin stays true unless one of the checks above changed it.
            // On a create task the subject is new, so having no groups is expected.

            boolean isCreateTask = (_taskSession.getTSContext().getTask().getActionType() == ActionType.CREATE);
            if (isCreateTask && !admin && hideIfNotAdminAndNoRoles) {
                TheContainer.logDebugMessage("This is a create task ... user has no roles and admin cannot assign any roles - hide tab");
                return false;
            }
            // Not a create task: check the subject's existing groups.
            Group subject = (Group) _taskSession.getSubject();
            // A missing subject is an error here rather than a hidden tab, because the group check
            // below needs an existing group.
            if (subject == null) {
                TheContainer.logDebugMessage("GroupGroupsTabHandler:isVisible - Subject is not set - unable to check users roles....", "tasktrack.tmt");
                throw new SubjectNotSetException(_taskSession.getTSContext().getTask().getFriendlyName());
            }
            if (!admin && (subject.getGroups(getScreenHandler().getAttributes())).size() == 0 && hideIfNotAdminAndNoRoles) {
                TheContainer.logDebugMessage("UserGroupsTabHandler:isVisible - HIDEIFNOTADMINORNOROLES is set... manage members amd manage admins.  Admin can not assign/admin roles and user has no roles and can assign no roles- returning false - tab will not be shown", "tasktrack.tmt");
                return false;
            }
        } catch (AttributeNotPresentException ex) {
            TheContainer.logInfoMessage("UserGroupsTabHandler: Attribute to determine isVisible is not present - returning false");
            return true;
        }
        TheContainer.logDebugMessage("UserGroupsTabHandler:isVisible  - at the end - returning true.... ");
        return true;
    }

    /**
     * Returns true when the admin can assign at least one group found from the root organization
     * at depth N. This is the same query that updatePotentialValues and
     * buildValidAssignmentCollection use.
     */
    private boolean admin() throws Exception {
        GroupProvider gp = InternalServiceAccessor.getGroupProvider(_taskSession.getIMSEnvironment());

        if ((gp.getGroupsAdminCanAssign(_taskSession.getTSContext(), InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment()).getRootOrganization(),
                SearchDepthType.N,
                getScreenHandler().getAttributeRightsCollection())).size() == 0) {
            TheContainer.logDebugMessage("UserGroupsTabHandler:isVisible admin can not assign roles - checking if MANAGEADMINS is set .... ");
            return false;
        }
        return true;
    }

    /**
     * Both the flagged branch and the fall-through return the admin argument unchanged. Only an
     * AttributeNotPresentException from reading the config forces false.
     */
    private boolean checkHideIfNotAdmin(boolean admin) throws Exception {
        try {
            if (_configProperties.containsKey("HideIfNotAdmin")) {
                if (_configProperties.getString("HideIfNotAdmin").equals("1")) {
                    TheContainer.logDebugMessage("GroupGroupsTabHandler:isVisible - HIDEIFNOTADMIN is set - so is MANAGEMEMBERS checking if admin can assign or grant roles ");
                    if (!admin) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        } catch (AttributeNotPresentException ex) {
            //if hideifnotadmin attribute isnt set - just return false
            TheContainer.logDebugMessage("UserGroupsTabHandler:isVisible - HIDEIFNOTADMIN is not presents - returning false ...  ");
            return false;
        }
        return admin;
    }

    /**
     * This tab contributes no schema elements.
     */
    public SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext) throws Exception {
        return null;
    }

    /**
     * Builds a RawDataCollection from filterData and takes the rows for _resourceName. Each row's
     * value is resolved to a group. A modKey of "add" adds membership, "remove" removes it, and
     * any other key leaves the collection unchanged. A value with no matching group is logged and
     * skipped, and the remaining rows are still processed.
     */
    public void updateRawData(HashMap filterData) throws TabNotFoundException,
            TabDataNotFoundException,
            DataNotFoundException,
            InvalidActionException, Exception {
        // Uses the base class's ObjectType overload of getCurrentValues rather than the
        // no-argument method above.
        AssignmentCollection assignments = (AssignmentCollection) getCurrentValues(ObjectType.GROUP);

        RawDataCollection collection = TabHandlerHelper.buildRawDataCollection(filterData);
        Vector rawDataSet = collection.getDataByParamName(_resourceName);

        GroupProvider gp = InternalServiceAccessor.getGroupProvider(_taskSession.getIMSEnvironment());

        for (int i = 0; i < rawDataSet.size(); i++) {
            RawData rawData = (RawData) rawDataSet.elementAt(i);
            try {
                Group group = null;

                // The group is fetched with the screen's attributes only when a screen handler
                // exists; otherwise null is passed to findGroup for attributes.
                if (getScreenHandler() != null) {
                    TheContainer.logDebugMessage("updateRawDataGroup: List SCreen is present - returning group attributes");
                    group = gp.findGroup(rawData.getValue(), getScreenHandler().getAttributes());
                } else {
                    TheContainer.logDebugMessage("updateRawDataGroup:No List SCreen is present - NOT returning group attributes");
                    group = gp.findGroup(rawData.getValue(), null);
                }

                if (rawData.getModKey().equals("add")) {
                    TheContainer.logInfoMessage("UpdateRawData - adding group " + rawData.getValue());
                    assignments.addMembership(group);
                }

                if (rawData.getModKey().equals("remove")) {
                    TheContainer.logInfoMessage("UpdateRawData - removing group " + rawData.getValue());
                    assignments.removeMembership(group);
                }
            } catch (NoSuchObjectException ex) {
                TheContainer.logErrorMessage("Unable to find group in updateRawData " + rawData.getValue());
            }
        }
    }

    /**
     * setManageMembersAdmins is applied from the config before the action check. VIEW tasks report
     * no events; every other action type reports both the add and the remove event.
     */
    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception {
        Vector results = new Vector();
        setManageMembersAdmins(mdcontext.getConfig());
        if (mdcontext.getTask().getActionType() != ActionType.VIEW) {
            results.add("AddGroupToGroupEvent");
            results.add("RemoveGroupFromGroupEvent");
        }
        return results;
    }

    /**
     * Marks every group the admin can assign as both member-capable and admin-capable in the given
     * collection. Unlike updatePotentialValues, it does not require the subject to be a direct
     * member of the group.
     */
    public void buildValidAssignmentCollection(AssignmentCollection copiedObjects) throws Exception {
        GroupProvider gp = InternalServiceAccessor.getGroupProvider(_taskSession.getIMSEnvironment());
        Vector groupsAdminCanAssignUser = gp.getGroupsAdminCanAssign(_taskSession.getTSContext(), InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment()).getRootOrganization(),
                SearchDepthType.N,
                getScreenHandler().getAttributeRightsCollection());

        for (int i = 0; i < groupsAdminCanAssignUser.size(); i++) {
            Group group = (Group) groupsAdminCanAssignUser.elementAt(i);
            copiedObjects.updateCanBeMember(group);
            copiedObjects.updateCanBeAdmin(group);
        }
    }

}
