/*
 * Manages the membership tab of a task whose subject is a group, covering both user members and
 * nested member groups. Current members are read lazily into two assignment collections, and later
 * add, revoke and raw-data calls change those same collections. From them the handler then checks
 * security, queues add and remove secondary events, and records changes in the proposed-changes
 * collection and the change set. Nested groups count only when initialize finds a suitable
 * directory group type and a GroupListScreen handler. genRawDataSchema writes the XSD for the raw
 * data that getRawData and updateRawData exchange.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.idmutils.xmlwriter.XSDWriter;
import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.AddGroupToGroupEvent;
import com.talbevel.ims.events.AddToGroupEvent;
import com.talbevel.ims.events.RemoveFromGroupEvent;
import com.talbevel.ims.events.RemoveGroupFromGroupEvent;
import com.talbevel.ims.exception.SubjectNotSetException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.ScreenField;
import com.talbevel.llsdk6.imsapi.provider.GroupProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.GroupMembershipType;
import com.talbevel.llsdk6.imsapi.type.GroupType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsapi.type.ScopeSecurityType;
import com.talbevel.llsdk6.imsapi.utility.ProposedChangesCollection;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * This class implements the common behavior of the group membership tab.
 * By default the group membership has only one screen handler for
 * user list.  This can be overridden to add group support.  If group
 * membership is to be supported the user screen handler must be
 * named "ListScreen" and the group screen handler must be named
 * "GroupListScreen".
 */

public class GroupMembershipTabHandler
    extends RelationshipTabHandlerBase
{
    private static final long serialVersionUID = 7516567891634950008L;

    /**
     * Config name of the screen that lists member groups. If no handler exists under it,
     * initialize turns nested-group support off, and getCurrentValueGroup returns an empty
     * collection without reading the directory.
     */
    public static final String GROUP_LIST_SCREEN  = "GroupListScreen";
    /**
     * Config name of the user list screen. getCurrentValueUser asks this handler which attributes
     * to fetch for each membership query.
     */
    public static final String USER_LIST_SCREEN   = "ListScreen";
    /**
     * Config name of the group search screen. getScreenHandler gives it the group-members security
     * mode and a link back to this tab, and updateRawData uses it to resolve group filters.
     */
    public static final String GROUPSEARCHSCREEN  = "GroupSearchScreen";

    /**
     * User membership state. It stays null until getCurrentValueUser first runs, and after that
     * the same object is returned and changed by every call that routes through getCurrentValues.
     */
    protected AssignmentCollection _groupUserAssignments  = null;
    /**
     * Nested-group membership state with the same lazy rule, filled by getCurrentValueGroup. It
     * can stay null for the whole task when nested groups are unsupported, because
     * getCurrentValues then never reaches getCurrentValueGroup.
     */
    protected AssignmentCollection _groupGroupAssignments = null;

    /**
     * Component constructor.
     */
    public GroupMembershipTabHandler()
    {
        super( "GroupMembers", "" );
        // Both collections start null, so the first read of current values loads the baseline from
        // the directory instead of reusing stale state.
        _groupUserAssignments  = null;
        _groupGroupAssignments = null;
    }

    /**
     * Generates the XML schema for a tab fragment.
     * This will generate the schema for Group, GroupMemberGroup and GroupMember
     * If implementer wants to remove GroupMemberGroup from the output then
     * they need to derive from this class.
     *
     * @param mdcontext        custom context object encapsulating the meta data
     * @param writer           an XSDWriter for SearchHandlers
     * @throws Exception if a generation error occurs
     */
    public boolean genRawDataSchema(TabHandlerMetaDataContext mdcontext,
                                       XSDWriter writer, String namespace, String elementName, String schemaLocation)
            throws Exception
    {
        // The base class writes the schema first. The block below runs only when the base returns
        // false, and the method returns true on both paths.
        boolean ret = super.genRawDataSchema(mdcontext, writer, namespace, elementName, schemaLocation);
        if(!ret){
            // The element content is a sequence of two optional blocks, GroupMembersGroups for
            // nested groups and then GroupMembers for users. Each block holds repeatable add,
            // remove and currentvalue entries.
            writer.startElement(elementName, null, null);
            writer.startComplexType(null, false);
            writer.startSequence(null);

            // GroupMembersGroups Assignments
            writer.startElement("GroupMembersGroups", null, new XSDWriter.Occurs("0","1", null, null));
            writer.startComplexType(null, false);
            writer.startSequence(null);

            // Each add entry is a choice: a UniqueName, a UID, a Name, or one or more Filter
            // clauses. A Filter holds Field, Op, Value and Conj plus a required integer index, and
            // the add itself also requires an int index.
            writer.startElement("add", null, new XSDWriter.Occurs("0","unbounded", null, null));
            writer.startComplexType(null, false);
            writer.startChoice(null);
            writer.startElement("UniqueName", "xs:string", null);
            writer.endTag();
            writer.startElement("UID", "xs:string", null);
            writer.endTag();
            writer.startElement("Name", "xs:string", null);
            writer.endTag();
            writer.startElement("Filter", null, new XSDWriter.Occurs("1","unbounded", null, null));
            writer.startComplexType(null, false);
            writer.startSequence(null);
            writer.startElement("Field", "xs:string", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("Op", "tns:OperatorType", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("Value", "xs:string", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("Conj", "tns:ConjunctionType", new XSDWriter.Occurs("1","1", null, null), new Boolean(true));
            writer.endTag();
            // Every start call needs a matching endTag in reverse order. This one closes the
            // Filter sequence, so the index attribute that follows attaches to the Filter complex
            // type and not to Conj.
            writer.endTag();
            writer.startAttribute("index","xs:integer", new XSDWriter.Use("required",null, null));
            writer.endTag();
            writer.endTag();
            writer.endTag();
            // This closes the choice. The add entry's own required index attribute is then
            // declared on its complex type before the element is closed.
            writer.endTag();
            writer.startAttribute("index","xs:int", new XSDWriter.Use("required",null, null));
            writer.endTag();
            writer.endTag();
            writer.endTag();

            // remove uses the same structure as add, except that UniqueName, UID and Name here
            // declare an explicit exactly-once occurrence.
            writer.startElement("remove", null, new XSDWriter.Occurs("0","unbounded", null, null));
            writer.startComplexType(null, false);
            writer.startChoice(null);
            writer.startElement("UniqueName", "xs:string", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("UID", "xs:string", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("Name", "xs:string", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("Filter", null, new XSDWriter.Occurs("1","unbounded", null, null));
            writer.startComplexType(null, false);
            writer.startSequence(null);
            writer.startElement("Field", "xs:string", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("Op", "tns:OperatorType", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("Value", "xs:string", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("Conj", "tns:ConjunctionType", new XSDWriter.Occurs("1","1", null, null), new Boolean(true));
            writer.endTag();
            writer.endTag();
            writer.startAttribute("index","xs:integer", new XSDWriter.Use("required",null, null));
            writer.endTag();
            writer.endTag();
            writer.endTag();
            writer.endTag();
            writer.startAttribute("index","xs:int", new XSDWriter.Use("required",null, null));
            writer.endTag();
            writer.endTag();
            writer.endTag();


            // A currentvalue entry is a choice of UniqueName or UID followed by an optional Name.
            // getRawData emits the UniqueName and Name forms of these keys.
            writer.startElement("currentvalue", null, new XSDWriter.Occurs("0","unbounded", null, null));
            writer.startComplexType(null, false);
            writer.startSequence(null);
            writer.startChoice(null);
            writer.startElement("UniqueName", "xs:string", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("UID", "xs:string", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            // This closes the UniqueName/UID choice before the optional Name element is written as
            // the next item of the sequence.
            writer.endTag();
            writer.startElement("Name", "xs:string", new XSDWriter.Occurs("0","1", null, null));
            writer.endTag();
            writer.endTag();
            writer.startAttribute("index","xs:int", new XSDWriter.Use("required",null, null));
            writer.endTag();
            writer.endTag();
            writer.endTag();

            // These close the nested-group block's sequence, its complex type and the
            // GroupMembersGroups element, in that order.
            writer.endTag();
            writer.endTag();
            writer.endTag();

            // GroupMembers Assignments
            writer.startElement("GroupMembers", null, new XSDWriter.Occurs("0","1", null, null));
            writer.startComplexType(null, false);
            writer.startSequence(null);
            // Unlike the nested-group add, the choice items here declare an explicit exactly-once
            // occurrence.
            writer.startElement("add", null, new XSDWriter.Occurs("0","unbounded", null, null));
            writer.startComplexType(null, false);
            writer.startChoice(null);
            writer.startElement("UniqueName", "xs:string", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("UID", "xs:string", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("Name", "xs:string", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("Filter", null, new XSDWriter.Occurs("1","unbounded", null, null));
            writer.startComplexType(null, false);
            writer.startSequence(null);
            writer.startElement("Field", "xs:string", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("Op", "tns:OperatorType", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("Value", "xs:string", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("Conj", "tns:ConjunctionType", new XSDWriter.Occurs("1","1", null, null), new Boolean(true));
            writer.endTag();
            writer.endTag();
            writer.startAttribute("index","xs:integer", new XSDWriter.Use("required",null, null));
            writer.endTag();
            writer.endTag();
            writer.endTag();
            writer.endTag();
            writer.startAttribute("index","xs:int", new XSDWriter.Use("required",null, null));
            writer.endTag();
            writer.endTag();
            writer.endTag();

            writer.startElement("remove", null, new XSDWriter.Occurs("0","unbounded", null, null));
            writer.startComplexType(null, false);
            writer.startChoice(null);
            writer.startElement("UniqueName", "xs:string", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("UID", "xs:string", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("Name", "xs:string", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("Filter", null, new XSDWriter.Occurs("1","unbounded", null, null));
            writer.startComplexType(null, false);
            writer.startSequence(null);
            writer.startElement("Field", "xs:string", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("Op", "tns:OperatorType", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("Value", "xs:string", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("Conj", "tns:ConjunctionType", new XSDWriter.Occurs("1","1", null, null), new Boolean(true));
            writer.endTag();
            writer.endTag();
            writer.startAttribute("index","xs:integer", new XSDWriter.Use("required",null, null));
            writer.endTag();
            writer.endTag();
            writer.endTag();
            writer.endTag();
            writer.startAttribute("index","xs:int", new XSDWriter.Use("required",null, null));
            writer.endTag();
            writer.endTag();
            writer.endTag();

            // The choice is closed before the fields are added, so the attribute elements become
            // further items of the sequence and not alternatives to UniqueName or UID.
            writer.startElement("currentvalue", null, new XSDWriter.Occurs("0","unbounded", null, null));
            writer.startComplexType(null, false);
            writer.startSequence(null);
            writer.startChoice(null);
            writer.startElement("UniqueName", "xs:string", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.startElement("UID", "xs:string", new XSDWriter.Occurs("1","1", null, null));
            writer.endTag();
            writer.endTag();
            writer.startElement("Name", "xs:string", new XSDWriter.Occurs("0","1", null, null));
            writer.endTag();

            // Each screen field that has an associated attribute adds one string element. The
            // element is required when the field permission is READWRITEMANDATORY or
            // WRITEMANDATORY, and optional otherwise. Example: a field bound to an attribute with
            // READWRITEMANDATORY is written with OCCURS_REQUIRED.
            Vector fields = getFields(mdcontext);
            if (!fields.isEmpty()) {
                ret = true;
                for (int j = 0; j< fields.size(); j++) {
                    ScreenField sf = (ScreenField)fields.get(j);
                    String associatedAttrName = sf.getAssociatedAttributeName();
                    // Fields with an empty associated attribute name are skipped. The names that
                    // remain go through TabHandlerHelper.replaceSpecialChars before they are used
                    // as element names.
                    if (associatedAttrName.length() >0){
                        PermissionType p = sf.getPermission();
                        XSDWriter.Occurs occurs = XSDWriter.OCCURS_OPTIONAL;
                        if (p == PermissionType.READWRITEMANDATORY || p == PermissionType.WRITEMANDATORY) {
                            occurs = XSDWriter.OCCURS_REQUIRED;
                        }
                        writer.startElement(TabHandlerHelper.replaceSpecialChars(associatedAttrName), "xs:string", occurs, Boolean.TRUE);
                        writer.endTag();
                    }
                }
            }
            // This closes the user currentvalue sequence. The required index attribute is then
            // declared on its complex type.
            writer.endTag();
            writer.startAttribute("index","xs:int", new XSDWriter.Use("required",null, null));
            writer.endTag();
            writer.endTag();
            writer.endTag();

            // These close the GroupMembers sequence, complex type and element.
            writer.endTag();
            writer.endTag();
            writer.endTag();

            // These close the outer sequence, complex type and the element named by elementName,
            // and with them every start call in this block.
            writer.endTag();
            writer.endTag();
            writer.endTag();
        }
        return true;
    }

    /**
     * Screens named GroupSearchScreen or SearchScreen that are SearchHandler instances get a
     * security mode specific to this tab and a link back to it. Any other handler is returned as
     * the base supplied it, including a non-search handler that uses one of those names.
     */
    public ScreenHandler getScreenHandler(String configPropName) throws Exception {
        ScreenHandler screenHandler = super.getScreenHandler(configPropName);
        if (screenHandler instanceof SearchHandler && GROUPSEARCHSCREEN.equals(configPropName)) {
            ((SearchHandler)screenHandler).setSecurity(GroupSearchHandler.GROUPMEMBERS);
            ((SearchHandler)screenHandler).setTabHandler(this);
        } else if (screenHandler instanceof SearchHandler && "SearchScreen".equals(configPropName)) {
            ((SearchHandler)screenHandler).setSecurity(UserSearchHandler.GROUPMEMBERS_TABHANDLER);
            ((SearchHandler)screenHandler).setTabHandler(this);
        }
        return screenHandler;
    }

    /**
     * Called to provide security validation on the tab.
     *
     * @exception Exception if any general error occurs
     */
    public void securityValidate()
            throws Exception
    {
        TheContainer.logDebugMessage( "GroupMembershipTabHandler:securityValidate ", "tasktrack.tmt" );
        // Both collections are null only when no current-value read has run. No assignment can
        // have been made then, since assignments go through getCurrentValues.
        if ((_groupUserAssignments  == null) &&
                (_groupGroupAssignments == null)) {
            TheContainer.logDebugMessage( "GroupMembershipTabHandler:securityValidate - Assignments empty, nothing to validate." );
            return;
        }

        /*
         * Grab the new assignments.  If null, they are turned into
         * empty vectors.
         */
        Vector userObjects;
        Vector groupObjects;

        // Only new membership assignments of the matching object type are checked. Revocations are
        // never passed to the security provider in this method.
        userObjects  = (_groupUserAssignments  == null)
                ? (new Vector())
                : (_groupUserAssignments.getNewMembershipAssignmentsByObjectType( ObjectType.USER ));

        groupObjects = (_groupGroupAssignments == null)
                ? (new Vector())
                : (_groupGroupAssignments.getNewMembershipAssignmentsByObjectType( ObjectType.GROUP ));

        /*
         * If there are no new users and groups, exit.
         */
        if ((userObjects.size() <= 0) &&
                (groupObjects.size() <= 0)) {
            TheContainer.logDebugMessage( "GroupMembershipTabHandler:securityValidate - New group user and group assignments empty, nothing to validate." );
            return;
        }

        // if the task is not set to All objects in scope security
        // and is not a create task then do additional security check
        Vector attrs = new Vector();
        // All three conditions must hold before the extra error is added. The task is not scoped
        // to all objects, it is not a create task, and the acting administrator is missing from
        // the group's admin list, which is fetched with an empty attribute enumeration.
        if (_taskSession.getTask().getScopeSecurityType() != ScopeSecurityType.ALL_OBJECTS_INSCOPE &&
                _taskSession.getTask().getActionType() != ActionType.CREATE &&
                !((Group)_taskSession.getSubject()).getAdmins( attrs.elements() ).contains( _taskSession.getTSContext().getAdministrator()) ) {
            TheContainer.logErrorMessage("GroupMembershipTabHandler:securityValidate Admin is not an administrator of the group and therefore not authorized to add members to group.");
            Object[] param = new Object[0];
            TaskErrorObject taskError = new TaskErrorObject("4092",param,"",ProcessStep.SECURITYVALIDATE,ErrorLevel.ERROR,_tagName);
            // Errors are recorded on the task session and not thrown. Validation therefore
            // continues, and the per-type checks below can add further errors to the same session.
            _taskSession.addErrorObject(taskError);
        }

        SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());

        /*
      * If the group users are being modified...
      */
        if (userObjects.size() > 0) {
            // The provider is asked once for the whole vector of new users. A false answer records
            // a single 4092 error for the batch, not one error per user.
            if (sp.canAdminExecuteTaskOnObjects( _taskSession.getTSContext(), userObjects)) {
                TheContainer.logDebugMessage( "GroupMembershipTabHandler:securityValidate - group user assignments security validate check PASSED" );
            } else {
                TheContainer.logDebugMessage( "GroupMembershipTabHandler:securityValidate - group user assignments security validate check FAILED" );
                Object [] param = {};
                TaskErrorObject taskError = new TaskErrorObject("4092",param,"",ProcessStep.SECURITYVALIDATE,ErrorLevel.ERROR,_tagName);
                _taskSession.addErrorObject(taskError);
            }
        } else {
            TheContainer.logDebugMessage( "GroupMembershipTabHandler:securityValidate - New group user assignments empty, nothing to validate." );
        }

        /*
      * If the nested groups are being modified...
      */
        if (groupObjects.size() > 0) {
            // New nested groups are checked the same way, but a failure is reported under its own
            // code, 4093.
            if (sp.canAdminExecuteTaskOnObjects( _taskSession.getTSContext(), groupObjects)) {
                TheContainer.logDebugMessage( "GroupMembershipTabHandler:securityValidate - group group assignments security validate check PASSED" );
            } else {
                TheContainer.logDebugMessage( "GroupMembershipTabHandler:securityValidate - group group assignments security validate check FAILED" );
                Object [] param = {};
                TaskErrorObject taskError = new TaskErrorObject("4093",param,"",ProcessStep.SECURITYVALIDATE,ErrorLevel.ERROR,_tagName);
                _taskSession.addErrorObject(taskError);
            }
        } else {
            TheContainer.logDebugMessage( "GroupMembershipTabHandler:securityValidate - New group group assignments empty, nothing to validate." );
        }
    }

    /**
     * Called to see if there are actually any modifications to be carried out.
     *
     * @return <True> if there are, else <False>
     */
    public boolean hasPendingChanges()
    {
        // A collection counts only when it exists and has properties. Any new assignment or
        // revocation in it then makes the answer true. Example: a null user collection and a group
        // collection holding one revocation return true from the second block.
        if ((_groupUserAssignments == null) ||
                _groupUserAssignments.getProperties().isEmpty()) {
            // no user assignments
        } else {
            if (!_groupUserAssignments.getNewMembershipAssignments().isEmpty()) {
                return true;
            }
            if (!_groupUserAssignments.getNewMemberRevocations().isEmpty()) {
                return true;
            }
        }

        if ((_groupGroupAssignments == null) ||
                _groupGroupAssignments.getProperties().isEmpty()) {
            // no group assignments
        } else {
            if (!_groupGroupAssignments.getNewMembershipAssignments().isEmpty()) {
                return true;
            }
            if (!_groupGroupAssignments.getNewMemberRevocations().isEmpty()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Used to generate secondary events from a tab.
     *
     * @exception Exception if event cannot be initialized
     */
    public void generateEvents()
            throws Exception
    {
        AddGroupToGroupEvent        addGroupToGroup;
        AddToGroupEvent             add;
        ProposedChangesCollection   proposedChangesCollection;
        RemoveFromGroupEvent        remove;
        RemoveGroupFromGroupEvent   removeGroupFromGroup;
        Vector                      assignedResources;
        Vector                      revokedResources;

        // The proposed-changes collection is fetched before the empty check. The user add and
        // revoke loops below write into it.
        proposedChangesCollection = _taskSession.getTSContext().getProposedChangesCollection();
        TheContainer.logDebugMessage( "GroupMembershipTabHandler:generateEvents" );

        // No events are generated when neither collection exists or has properties. If only one
        // collection exists, the lookups below may still load the other from the directory through
        // getCurrentValues.
        if (((_groupUserAssignments  == null) ||
                _groupUserAssignments.getProperties().isEmpty()) &&
                ((_groupGroupAssignments == null) ||
                        _groupGroupAssignments.getProperties().isEmpty())) {
            TheContainer.logDebugMessage( "GroupMembershipTabHandler:generateEvents - Assignments empty. No events generated." );
            return;
        }

        Group group;
        // The task subject must be a Group. Every event below uses it as the target group.
        group = (Group)_taskSession.getSubject();

        //
        // Add users to grp
        //
        assignedResources = getAssignedResources( ObjectType.USER );
        if (assignedResources.size() > 0) {
            for (int i=0; i < assignedResources.size(); i++) {
                ManagedObject mObj = (ManagedObject)assignedResources.elementAt(i);
                add = new AddToGroupEvent(_taskSession, (User)mObj, group);
                TabHandlerHelper.setTaskWorkflow( add, _configProperties );
                _taskSession.enqueueSecondaryEvent(add);

                // also add to the Proposed Changes Container
                proposedChangesCollection.assignGroupMember((User)mObj, group);
            }
        } else {
            TheContainer.logDebugMessage( "GroupMembershipTabHandler:generateEvents - no new user assignments being made.", "tasktrack.tmt" );
        }

        //
        // Add groups to grp
        //
        assignedResources = getAssignedResources( ObjectType.GROUP );
        if (assignedResources.size() > 0) {
            for (int i=0; i < assignedResources.size(); i++) {
                ManagedObject mObj = (ManagedObject)assignedResources.elementAt(i);
                // The subject group comes before the member group here. For users, AddToGroupEvent
                // takes the member first and the group second.
                addGroupToGroup = new AddGroupToGroupEvent(_taskSession, group, (Group)mObj);
                TabHandlerHelper.setTaskWorkflow( addGroupToGroup, _configProperties );
                _taskSession.enqueueSecondaryEvent(addGroupToGroup);
            }
        } else {
            TheContainer.logDebugMessage( "GroupMembershipTabHandler:generateEvents - no new group assignments being made.", "tasktrack.tmt" );
        }

        //
        // Revoke user assignments
        //
        revokedResources = getRevokedResources( ObjectType.USER );
        if (revokedResources.size() > 0) {
            for (int i=0; i < revokedResources.size(); i++) {
                ManagedObject mObj = (ManagedObject)revokedResources.elementAt(i);
                remove = new RemoveFromGroupEvent(_taskSession, (User)mObj, group);
                TabHandlerHelper.setTaskWorkflow( remove, _configProperties );
                _taskSession.enqueueSecondaryEvent(remove);

                // also record the revocation in the Proposed Changes Container
                proposedChangesCollection.revokeGroupMember((User)mObj, group);
            }
        } else {
            TheContainer.logDebugMessage( "GroupMembershipTabHandler:generateEvents - no user revocations being made.", "tasktrack.tmt" );
        }

        //
        // Revoke group assignments
        //
        revokedResources = getRevokedResources( ObjectType.GROUP );
        if (revokedResources.size() > 0) {
            for (int i=0; i < revokedResources.size(); i++) {
                ManagedObject mObj = (ManagedObject)revokedResources.elementAt(i);
                removeGroupFromGroup = new RemoveGroupFromGroupEvent(_taskSession, group, (Group)mObj);
                TabHandlerHelper.setTaskWorkflow( removeGroupFromGroup, _configProperties );
                _taskSession.enqueueSecondaryEvent(removeGroupFromGroup);
            }
        } else {
            TheContainer.logDebugMessage( "GroupMembershipTabHandler:generateEvents - no group revocations being made.", "tasktrack.tmt" );
        }
    }

    /**
     * Reports only user additions and removals to the change set. Each is tagged with
     * ObjectType.GROUP, the subject group and this tab's tag name, and nested-group changes are
     * left out. The result is true once at least one user was added or removed.
     */
    public boolean populateChangeSet( ChangeSet container ) throws Exception
    {
        Vector                      assignedResources;
        boolean                     ret = false;
        Vector                      revokedResources;

        TheContainer.logDebugMessage( "GroupMembershipTabHandler:populateChangeSet" );

        // This is the same emptiness guard that generateEvents uses. Here it returns false without
        // touching the change set.
        if (((_groupUserAssignments  == null) ||
                _groupUserAssignments.getProperties().isEmpty()) &&
                ((_groupGroupAssignments == null) ||
                        _groupGroupAssignments.getProperties().isEmpty())) {
            TheContainer.logDebugMessage( "GroupMembershipTabHandler:populateChangeSet - Assignments empty. No events generated." );
            return ret;
        }

        Group group;
        group = (Group)_taskSession.getSubject();

        //
        // Add users to grp
        //
        assignedResources = getAssignedResources( ObjectType.USER );
        if (assignedResources.size() > 0) {
            for (int i=0; i < assignedResources.size(); i++) {
                ManagedObject mObj = (ManagedObject)assignedResources.elementAt(i);
                container.addResource((User)mObj,ObjectType.GROUP, group, getTagName());
                ret = true;
            }
        } else {
            TheContainer.logDebugMessage( "GroupMembershipTabHandler:populateChangeSet - no new user assignments being made.", "tasktrack.tmt" );
        }

        //
        // Revoke user assignments
        //
        revokedResources = getRevokedResources( ObjectType.USER );
        if (revokedResources.size() > 0) {
            for (int i=0; i < revokedResources.size(); i++) {
                ManagedObject mObj = (ManagedObject)revokedResources.elementAt(i);
                container.removeResource((User)mObj,ObjectType.GROUP, group, getTagName());
                ret = true;
            }
        } else {
            TheContainer.logDebugMessage( "GroupMembershipTabHandler:populateChangeSet - no user revocations being made.", "tasktrack.tmt" );
        }

        return ret;
    }

    /**
     * Obtains the value for the current tab for a particular object type.
     *
     * @return the current value.  It is up to the implementer
     *   to decide how to represent the current value
     * @exception Exception if data cannot be retrieved
     */
    public Object getCurrentValues(
            ObjectType objType )
            throws Exception
    {
        // USER goes to the cached user collection. Any other type goes to the cached group
        // collection when nested groups are supported, and otherwise to a newly created collection
        // that is not stored in any field.
        if( objType == ObjectType.USER )
            return getCurrentValueUser();
        else if( isNestedGroupsSupported() )
            return getCurrentValueGroup();
        else
            return new AssignmentCollection();
    }

    /**
     * Obtains the value for the current tab.
     *
     * @return the current value.  It is up to the implementer
     *   to decide how to represent the current value
     * @exception Exception if data cannot be retrieved
     */

    public Object getCurrentValues()
            throws Exception
    {
        TheContainer.logDebugMessage( "GroupAdministratorsTabHandler:getCurrentValues - should call with an object type -calling getCurrentValues(USER)", "tasktrack.tmt" );
        // A call without an object type is treated as a request for the user collection.
        return getCurrentValues(ObjectType.USER);
    }

    public Object getCurrentValueUser()
            throws Exception
    {
        // Lazy load. The field is assigned before any directory read, so a later call returns this
        // same object, even after the SubjectNotSetException below has been thrown.
        if (_groupUserAssignments != null) {
            return _groupUserAssignments;
        }
        _groupUserAssignments = new AssignmentCollection();

        // When the tab is hidden, the collection stays empty, but it still goes through
        // convertPhysicalToLogical below.
        if (this.isVisible()) {
            Group aGroup = (Group)_taskSession.getSubject();

            if (aGroup == null) {
                throw new SubjectNotSetException(_taskSession.getTask().getFriendlyName());
            }
            // On a create task the group has no members to read yet, so the empty collection is
            // returned at once and skips convertPhysicalToLogical.
            if (_taskSession.getTSContext().getTask().getActionType() == ActionType.CREATE ) {
                return _groupUserAssignments;
            }

            Vector currentMembers = null;
            Vector memberUsers = null;

            //
            // general members
            //
            ArrayList currentMembersSet = new ArrayList();
            try {
                currentMembersSet.addAll(aGroup.getMembers( ObjectType.USER, getScreenHandler(USER_LIST_SCREEN).getAttributes(), GroupMembershipType.MEMBER_USERS ));
                memberUsers = new Vector(currentMembersSet);
                currentMembersSet.addAll(aGroup.getMembers( ObjectType.USER, getScreenHandler(USER_LIST_SCREEN).getAttributes(), GroupMembershipType.NESTED_USERS ));
                currentMembersSet.addAll(aGroup.getMembers( ObjectType.USER, getScreenHandler(USER_LIST_SCREEN).getAttributes(), GroupMembershipType.DYNAMIC_USERS ));
                currentMembers = new Vector(currentMembersSet);
            }
            catch( SmApiException e ) {
                TheContainer.logDebugThrowable(e);
                currentMembers = new Vector();
                memberUsers    = new Vector();
            }
            // The full list, including nested and dynamic users, goes to both helpers.
            TabHandlerHelper.processMembership( currentMembers, _groupUserAssignments );
            TabHandlerHelper.updateCurrentMembers( currentMembers, _groupUserAssignments );

            // Only direct members go to updateCanBeMember, and only when this tab manages members
            // and showAddButton agrees.
            if (_manageMembers && showAddButton()) {
                TabHandlerHelper.updateCanBeMember( memberUsers, _groupUserAssignments );
            }
        } else {
            TheContainer.logInfoMessage("The tab AccessRoleAdministrators is not visible, not setting any current values");
        }

        // Convert physical unique names to logical unique names.
        convertPhysicalToLogical(_groupUserAssignments, this.getTHContext().getTaskSession());

        return _groupUserAssignments;
    }

    public Object getCurrentValueGroup()
            throws Exception
    {
        // This uses the same lazy pattern as getCurrentValueUser. The field is set first, so early
        // returns and exceptions leave a stored, empty collection.
        if (_groupGroupAssignments != null) {
            return _groupGroupAssignments;
        }
        _groupGroupAssignments = new AssignmentCollection();

        if (this.isVisible()) {
            Group aGroup = (Group)_taskSession.getSubject();

            if (aGroup == null) {
                throw new SubjectNotSetException(_taskSession.getTask().getFriendlyName());
            }
            if (_taskSession.getTSContext().getTask().getActionType() == ActionType.CREATE ) {
                return _groupGroupAssignments;
            }

            // Without a group list screen there are no attributes to request, so the empty
            // collection is returned and convertPhysicalToLogical is skipped.
            ScreenHandler groupListHandler = getScreenHandler(GROUP_LIST_SCREEN);
            if (null == groupListHandler) {
                return _groupGroupAssignments;
            }
            Vector currentMembers = new Vector();
            try {
                // ALL_GROUPS is read in one query; no per-type list is kept for the helper.
                currentMembers = aGroup.getMembers( ObjectType.GROUP, groupListHandler.getAttributes(), GroupMembershipType.ALL_GROUPS );
            }
            catch( SmApiException e ) {
                TheContainer.logDebugThrowable(e);
                currentMembers = new Vector();
            }

            TabHandlerHelper.processMembershipAndUpdateCurrentValues( currentMembers, _groupGroupAssignments,false);

            //
            // group membership
            //
            if (_manageMembers && showAddButton()) {
                // This query is outside the try block, so an SmApiException here reaches the
                // caller. retainAll then narrows currentMembers in place to the groups also found
                // as direct members, after the helper above has used the full list. Example: all
                // groups [g1,g2] and direct groups [g1] leave [g1].
                Vector directGroups = aGroup.getMembers( ObjectType.GROUP, groupListHandler.getAttributes(), GroupMembershipType.MEMBER_GROUPS );
                currentMembers.retainAll(directGroups);
                TabHandlerHelper.updateCanBeMember( currentMembers, _groupGroupAssignments );
            }
        } else {
            TheContainer.logInfoMessage("The tab AccessRoleAdministrators is not visible, not setting any current values");
        }

        // Convert physical unique names to logical unique names.
        convertPhysicalToLogical(_groupGroupAssignments, this.getTHContext().getTaskSession());

        return _groupGroupAssignments;
    }


    /**
     *  Determines if this tab is visible. A tab is not visible
     *  if the tag has the attribute Hide="1".
     *
     * @return  true if the tab is visible
     */
    public boolean isVisible()
    {
        TheContainer.logDebugMessage( "GroupMembershipTabHandler:isVisible ", "tasktrack.tmt" );

        // The tab is hidden only when the Hide property exists and equals exactly "1". A missing
        // key, any other value, or an AttributeNotPresentException from getString all give true.
        try {
            if (!_configProperties.containsKey("Hide")) {
                TheContainer.logDebugMessage( "GroupMembershipTabHandler:isVisible:Config properties does not contain key HIDE" );
                return true;
            } else {
                TheContainer.logDebugMessage( "GroupMembershipTabHandler:isVisible:Config properties contains key HIDE" );
                if (_configProperties.getString("Hide").equals("1")) {
                    TheContainer.logDebugMessage( "GroupMembershipTabHandler:isVisible: The AdminRoleMembershipTabHandler is marked as STRING HIDDEN - returning false", "tasktrack.tmt" );
                    return false;
                }
            }
        } catch( AttributeNotPresentException ex ) {
            TheContainer.logErrorMessage("GroupMembershipTabHandler:isVisible: Config properties does not include hide configuration - assuming tab is hidden", "tasktrack.tmt");
            return true;
        }

        TheContainer.logDebugMessage( "GroupMembershipTabHandler:isVisible: tab is visible - tab marked as Do NOT HIDE", "tasktrack.tmt" );
        return true;
    }

    /**
     * Gets the list of events to be added to the task based
     * on actions taken on this tab.
     * Meta data context that containst the current task for
     * HandlerMetatData can be used to customize to list
     * of events being returned
     *
     * @return Collection of event names
     */
    public Vector getEventsGeneratedFromTab( TabHandlerMetaDataContext mdcontext )
            throws Exception
    {
        Vector results = new Vector();
        // View tasks declare no events. Every other action type declares all four, including the
        // two nested-group events, whether or not nested groups are supported.
        if(mdcontext.getTask().getActionType()!=ActionType.VIEW){
            results.add( "AddToGroupEvent"           );
            results.add( "AddGroupToGroupEvent"      );
            results.add( "RemoveFromGroupEvent"      );
            results.add( "RemoveGroupFromGroupEvent" );
        }
        return results;

    }

    /**
     * Retrieves the assigned resource based on object type.
     *
     * @param objType type of object to return
     * @return Vector of MOs
     * @exception Exception if an error occurs
     */
    public Vector getAssignedResources( ObjectType objType )
            throws Exception
    {
        AssignmentCollection collection;
        // Going through getCurrentValues means the first call may load the baseline from the
        // directory. The cast assumes every path returns an AssignmentCollection, which each
        // branch of getCurrentValues does.
        collection = (AssignmentCollection)getCurrentValues( objType );
        return collection.getNewMembershipAssignments();
    }


    /**
     * Retrieves the resource being revoked based on object type.
     *
     * @param objType type of object to return
     * @return Vector of MOs
     * @exception Exception if an error occurs
     */
    public Vector getRevokedResources( ObjectType objType )
            throws Exception
    {
        AssignmentCollection collection;
        // This resolves the collection the same way as getAssignedResources, but reads its
        // revocations.
        collection = (AssignmentCollection)getCurrentValues( objType );
        return collection.getNewMemberRevocations();
    }


    /**
     * Assigns all of the resources to a tab.
     *
     * @param resourcesToBeAssigned all of the resources to be added
     *   based on object type.
     * @exception Exception if an error occurs
     */
    public void assignResources( Vector resourcesToBeAssigned )
            throws Exception
    {
        AssignmentCollection collection;
        // Each element is routed by its own object type, so one vector can mix users and groups.
        // AssignmentProperties entries are added whole through addObject, plain ManagedObjects
        // through addMembership, and any other class is logged and skipped.
        for (int i=0; i < resourcesToBeAssigned.size(); i++) {
            ManagedObject obj = null;

            Object assignObject = resourcesToBeAssigned.elementAt(i);
            if (assignObject instanceof AssignmentProperties) {
                AssignmentProperties currentAssignmentProperties = (AssignmentProperties)assignObject;
                obj = currentAssignmentProperties.getObject();
                collection = (AssignmentCollection)getCurrentValues( obj.getObjectType() );
                collection.addObject(currentAssignmentProperties);
            } else if (assignObject instanceof ManagedObject) {
                obj = (ManagedObject)assignObject;
                collection = (AssignmentCollection)getCurrentValues( obj.getObjectType() );
                collection.addMembership( obj );
            } else {
                logger.warn( "Expecting a AssignmentProperties or ManagedObject class.  Found "+assignObject.getClass().getName() );
            }
        }
    }

    /**
     * Revokes all of the resources to a tab.
     *
     * @param resourcesToBeRevoked all of the resources to be revoked
     *   based on object type.
     * @exception Exception if an error occurs
     */
    public void revokeResources( Vector resourcesToBeRevoked )
            throws Exception
    {
        for (int i=0; i < resourcesToBeRevoked.size(); i++) {
            // Every element is cast to ManagedObject. USER goes to the user collection, and every
            // other type goes through the group path of getCurrentValues.
            ManagedObject obj = (ManagedObject)resourcesToBeRevoked.elementAt(i);

            if (obj.getObjectType() == ObjectType.USER) {
                AssignmentCollection collection;
                collection = (AssignmentCollection)getCurrentValues( ObjectType.USER );
                collection.removeMembership( obj );

            } else {
                AssignmentCollection collection;
                collection = (AssignmentCollection)getCurrentValues( ObjectType.GROUP );
                collection.removeMembership( obj );
            }
        }
    }

    /**
     * Retrieves the current assignments based on object type.
     *
     * @param objType type of object to return
     * @return Vector of MOs
     * @exception Exception if an error occurs
     */
    public Vector getCurrentAssignments( ObjectType objType )
            throws Exception
    {
        // The cached or freshly loaded collection for the type provides the current assignments;
        // nothing is changed.
        return ((AssignmentCollection)getCurrentValues( objType )).getCurrentAssignments();
    }

    public void buildValidAssignmentCollection(AssignmentCollection copiedObjects)
            throws Exception
    {
        // Create tasks skip this entirely. Otherwise in-scope users and in-scope groups are
        // fetched with the default screen handler's attribute rights, and each is marked on the
        // given collection through updateCanBeMember.
        if (_taskSession.getTSContext().getTask().getActionType() != ActionType.CREATE) {
        	SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
            Vector members = sp.findGroupMembersInScope(_taskSession.getTSContext(), ObjectType.USER, (getScreenHandler()).getAttributeRightsCollection());
            Vector additionalmembers = sp.findGroupMembersInScope(_taskSession.getTSContext(), ObjectType.GROUP, (getScreenHandler()).getAttributeRightsCollection());
            // The group results are appended to the vector the provider returned for users, so a
            // single loop covers both types.
            members.addAll(additionalmembers);
            for(int i=0; i < members.size(); i++) {
                ManagedObject mo = (ManagedObject)members.elementAt(i);
                copiedObjects.updateCanBeMember( mo );
            }
        }
    }

    public boolean showAddButton ()
            throws Exception
    {
        // Without member management the answer is always false. With it, an all-objects scope or a
        // create task returns true before any directory read. Otherwise the result is true only
        // when the acting administrator is in the group's admin list.
        if (_manageMembers) {
            // if the task is set as ALL_OBJECTS_INSCOPE the admin does not need to administer the group
            if (_taskSession.getTask().getScopeSecurityType()==ScopeSecurityType.ALL_OBJECTS_INSCOPE) {
                TheContainer.logDebugMessage("GroupMembership - task is configured to ALL_OBJETS_IN_SCOPE - admin not required.");
                return true;
            }
            // if the current action is CREATE the admin does not need to administer the group
            if (_taskSession.getTask().getActionType()==ActionType.CREATE) {
                TheContainer.logDebugMessage("GroupMembership - task type is  CREATE - admin not required.");
                return true;
            }
            // check to see if the current admin has the right to manage group
            Group group = (Group)_taskSession.getSubject();
            Vector attrs = new Vector();
            Vector admins = null;
            // A NoSuchObjectException from getAdmins is treated as an empty admin list, which
            // leads to false.
            try {
                admins = group.getAdmins( attrs.elements() );
            } catch (NoSuchObjectException e) {
                admins = new Vector();
            }
            if (admins.contains(_taskSession.getTSContext().getAdministrator())) {
                TheContainer.logDebugMessage("Admin has the right to manage group");
                return true;
            } else {
                TheContainer.logDebugMessage("Admin does not have the right to manage group");
            }
        }
        return false;
    }


    /**
     * Returns the schema supported by the tabhandler.
     * This tab handler provides none.
     *
     * @param mdcontext      the current meta data context being used
     *
     * @return an array of schema element objects or null
     */

    public SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext)
            throws Exception
    {
        // Callers receive null, not an empty array.
        return null;
    }

    /**
     * Returns a hashMap with the data for this tabhandler.
     *
     * @return a hashmap of values with attribute names being the keys
     */

    public HashMap getRawData()
            throws Exception
    {
        TheContainer.logDebugMessage("In GroupMembershipTabHandlerBase: getRawData");
        AssignmentCollection collection;
        // This calls getCurrentValueUser directly, so the user baseline is loaded on first use
        // whatever the requested type.
        collection = (AssignmentCollection)getCurrentValueUser();
        HashMap data = new HashMap();
        ManagedObject mObj;
        // get the data information from assignment collection

        Vector currentMemberAssignments = collection.getCurrentMemberAssignments();

        for(int i=0; i < currentMemberAssignments.size(); i++) {
            mObj = (ManagedObject)currentMemberAssignments.elementAt(i);

            TheContainer.logDebugMessage("GroupMembershipTabHandler.GetRawData.currentAssignement " + _resourceName + "." + "add" + i +"."+"UniqueName", mObj.getUniqueName());

            // Keys take the form resource name, currentvalue, index, then UniqueName or Name. User
            // indices start at 0, and updateRawData reads entries under the same resource name.
            data.put(_resourceName+"."+"currentvalue"+i+"."+"UniqueName", mObj.getUniqueName());
            data.put(_resourceName+"."+"currentvalue"+i+"."+"Name", mObj.getFriendlyName());
        }

        // Group indices continue after the user count instead of restarting at 0. Example: with
        // _resourceName R, two users and one group give R.currentvalue0, R.currentvalue1 and
        // RGroups.currentvalue2.
        int iPrevCount = currentMemberAssignments.size();

        // Unlike getCurrentValues, this call does not check isNestedGroupsSupported. The group
        // collection is therefore loaded whenever a group list screen exists.
        collection = (AssignmentCollection)getCurrentValueGroup();

        currentMemberAssignments = collection.getCurrentMemberAssignments();


        for(int i=0; i < currentMemberAssignments.size(); i++) {
            mObj = (ManagedObject)currentMemberAssignments.elementAt(i);

            TheContainer.logDebugMessage("GroupMembershipTabHandler.GetRawData.currentAssignement " + _resourceName + "." + "add" + (i + iPrevCount) +"."+"UniqueName", mObj.getUniqueName());

            data.put(_resourceName+"Groups"+"."+"currentvalue"+(i+iPrevCount)+"."+"UniqueName", mObj.getUniqueName());
            data.put(_resourceName+"Groups"+"."+"currentvalue"+(i+iPrevCount)+"."+"Name", mObj.getFriendlyName());

        }
        return data;
    }

    /**
     * Updates the tabhandler data with the provided values
     * This is called upon the given tab handler instance with the current filter information
     * that needs to be evaluated to find a set of users and groups.
     *
     * @param filterData      the filter data and name value pairs to be evaluated
     *
     */

    public void updateRawData(HashMap filterData)
            throws Exception
    {
        // Both collections are resolved before any lookup, so the directory baseline is loaded
        // first and every change below lands in these two objects.
        AssignmentCollection assignmentsUser = (AssignmentCollection)getCurrentValues(ObjectType.USER);
        AssignmentCollection assignmentsGroup = (AssignmentCollection)getCurrentValues(ObjectType.GROUP);

        RawDataCollection collection = TabHandlerHelper.buildRawDataCollectionFilter(filterData);

        SearchHandler us = getSearchHandler();
        SearchHandler gs = (SearchHandler)getScreenHandler(GROUPSEARCHSCREEN);

        // User entries are keyed by the resource name and group entries by the resource name plus
        // Groups, the same prefixes getRawData writes.
        Vector rawDataSet = collection.getDataByParamName(_resourceName);
        Vector rawDataSetGroup = collection.getDataByParamName(_resourceName+"Groups");

        UserProvider up = InternalServiceAccessor.getUserProvider(_taskSession.getIMSEnvironment());
        GroupProvider gp = InternalServiceAccessor.getGroupProvider(_taskSession.getIMSEnvironment());

        for (int i=0; i<rawDataSet.size(); i++) {
            RawData rawData = (RawData)rawDataSet.elementAt(i);

            try {

                // An action starting with Filter marks the entry as an ExtRawData holding filter
                // clauses. The search is limited to in-scope objects and the primary search, and
                // every match receives the add or remove.
                if (rawData.getAction().startsWith("Filter")) {
                    // restrict the search to objects in scope
                    ExtRawData extRawData = (ExtRawData)rawData;
                    us.setSecurity(SecurityObject.INSCOPE);
                    // use the primary search
                    us.setPrimarySearch();

                    SearchResults <User> usr = (SearchResults)us.search(extRawData.getFilterData());
                    Vector users = usr.toVector();
                    for (int j=0; j < users.size(); j++) {

                        // add and remove are tested separately. Any other mod key leaves the
                        // matches unchanged.
                        if (rawData.getModKey().equals("add")) {
                            TheContainer.logInfoMessage( "UpdateRawData - adding user " + extRawData.getExtValue());
                            assignmentsUser.addMembership((ManagedObject)users.elementAt(j));
                        }

                        if (rawData.getModKey().equals("remove")) {
                            TheContainer.logInfoMessage( "UpdateRawData - removing user " + extRawData.getExtValue());
                            assignmentsUser.removeMembership((ManagedObject)users.elementAt(j));
                        }
                    }
                }
                else {

                    // A non-filter entry is a single value looked up as a user, with the default
                    // screen handler's attributes.
                    User user = up.findUser(rawData.getValue(), getScreenHandler().getAttributes());
                    // get the action out of the rawdata
                    if (rawData.getModKey().equals("add")) {
                        TheContainer.logInfoMessage( "UpdateRawData - adding user " + rawData.getValue());
                        assignmentsUser.addMembership(user);

                    }

                    if (rawData.getModKey().equals("remove")) {
                        TheContainer.logInfoMessage( "UpdateRawData - removing user " + rawData.getValue());
                        assignmentsUser.removeMembership(user);
                    }
                }
            } catch ( NoSuchObjectException ex) {
                TheContainer.logInfoMessage("Unable to find User in updateRawData " + rawData.getValue());
            }
        }

        for(int i=0; i<rawDataSetGroup.size();i++){
            RawData rawDataGroup = (RawData)rawDataSetGroup.elementAt(i);

            try{

                // The group list screen must exist here. Its attribute rights are used for each
                // direct group lookup.
                ScreenHandler handler = getScreenHandler(GROUP_LIST_SCREEN);
                AttributeRightsCollection arc = handler.getAttributeRightsCollection();

                Group grp;

                if (rawDataGroup.getAction().startsWith("Filter")) {

                    ExtRawData extRawDataGroup = (ExtRawData)rawDataGroup;
                    gs.setSecurity(SecurityObject.INSCOPE);
                    // use the primary search
                    gs.setPrimarySearch();


                    // The group search result is cast straight to a Vector, whereas the user
                    // branch converts its SearchResults with toVector.
                    Vector groups = (Vector) gs.search(extRawDataGroup.getFilterData());

                    for(int j=0; j < groups.size(); j++){

                        if (rawDataGroup.getModKey().equals("add")) {
                            TheContainer.logInfoMessage( "UpdateRawData - adding user " + extRawDataGroup.getExtValue());
                            assignmentsGroup.addMembership((ManagedObject)groups.elementAt(j));
                        }

                        if (rawDataGroup.getModKey().equals("remove")) {
                            TheContainer.logInfoMessage( "UpdateRawData - removing user " + extRawDataGroup.getExtValue());
                            assignmentsGroup.removeMembership((ManagedObject)groups.elementAt(j));
                        }

                    }
                }
                else {

                    // A single group is resolved through the group provider with the session
                    // context, unlike the user lookup, which takes only the value and attributes.
                    grp = gp.findGroup(_taskSession.getTSContext(), rawDataGroup.getValue(), arc);

                    // get the action out of the rawdata
                    if (rawDataGroup.getModKey().equals("add")) {
                        TheContainer.logInfoMessage( "UpdateRawData - adding group " + rawDataGroup.getValue());
                        assignmentsGroup.addMembership(grp);
                    }

                    if (rawDataGroup.getModKey().equals("remove")) {
                        TheContainer.logInfoMessage( "UpdateRawData - removing group " + rawDataGroup.getValue());
                        assignmentsGroup.removeMembership(grp);
                    }
                }
            } catch (NoSuchObjectException ex){
                TheContainer.logErrorMessage("Unable to find Group in updateRawData " + rawDataGroup.getValue());
                throw ex;
            }
        }
    }

    /**
     * Set only by initialize and read through isNestedGroupsSupported. Until initialize runs it
     * holds false.
     */
    protected boolean nestedGroupsSupported;

    public void initialize(TabHandlerContext context) throws Exception {
        super.initialize(context);

        ImsDirectory imsDir = getTHContext().getImsEnvironment().getImsDirectory();
        // The directory's group type must be ALL or NESTED for nested groups to count.
        nestedGroupsSupported = (imsDir.getGroupType().equals(GroupType.ALL)
                || (imsDir.getGroupType().equals(GroupType.NESTED)));

        // The screen check can only turn support off, never on. It therefore needs the directory
        // answer computed first.
        if (getScreenHandler(GROUP_LIST_SCREEN) == null){
            nestedGroupsSupported = false;
        }

    }

    public boolean isNestedGroupsSupported() {
        return nestedGroupsSupported;
    }
}
