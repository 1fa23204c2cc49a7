/*
 * Groups provisioning-role additions and removals for one user into a single event and applies
 * them together. The actions must be set through the three-argument constructor or addAction
 * before fireAddActionsFinished or execute runs, because both iterate them. execute applies
 * approved actions in two provider batches, adds first and then removes. When a batch fails,
 * processFailures opens a JIAM session and marks the actions whose role policies match the failure
 * as invalid. The actions that survive become completed and fill _succeededRoleActions, which
 * getNotificationChangeSet reads, while extractAuditData records every action whatever its state.
 */
package com.talbevel.ims.events;

import com.ca.iam.model.IAMEndPoint;
import com.ca.iam.model.IAMException;
import com.ca.iam.model.IAMHandle;
import com.ca.iam.model.IAMOperationDetails;
import com.ca.iam.model.IAMSession;
import com.talbevel.imapi.AnalyticsEvent;
import com.talbevel.imapi.EnhancedAuditData;
import com.talbevel.imapi.GeneratesFlushUser;
import com.talbevel.imapi.MultiActionEvent;
import com.talbevel.imapi.ProvisioningRolesEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.imapi.ext.AddResourceEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.analytics.AnalyticsEngineProviderFactory;
import com.talbevel.ims.audit.HashtableAuditAdapter;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.ims.util.ProvRolesHelper;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;
import com.talbevel.llsdk6.imsapi.analytics.provider.ChangeSetHelper;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.AccumulatedProvisioningRoleException;
import com.talbevel.llsdk6.imsapi.exception.JIAMOperationException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.ProvisioningPolicy;
import com.talbevel.llsdk6.imsapi.provider.ProvisioningRoleProvider;
import com.talbevel.llsdk6.imsapi.type.AutoSynchType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ProvisioningRoleActionType;
import com.talbevel.llsdk6.imsimpl.JIAMSessionHelper;
import com.talbevel.llsdk6.imsimpl.analytics.ChangeSetImpl;
import com.talbevel.llsdk6.imsimpl.settings.ProvisioningDefinitionImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * User Manager specific event<br>
 * Assign/Remove multiple Provisioning Roles at once This event can be of use to
 * group together actions on the same provisioning role
 * 
 */
public class AccumulatedProvisioningRolesEvent extends IMSEvent implements
        UserEvent, ProvisioningRolesEvent, AddResourceEvent, GeneratesFlushUser,
        MultiActionEvent, AnalyticsEvent {

    static final long serialVersionUID = 7543735449789368410L;

    /**
     * Stays null with the two-argument constructor until addAction creates it;
     * fireAddActionsFinished, execute and extractAuditData all iterate it, so it must be filled
     * first.
     */
    protected Vector<ProvisioningRoleAction> _roleActions = null;
    /**
     * Filled only by execute with actions that ended in COMPLETED_STATE; getNotificationChangeSet
     * reads it, so before execute it yields an empty change set.
     */
    protected Vector<ProvisioningRoleAction> _succeededRoleActions = null;
    protected User _user = null;
    /**
     * Passed unchanged to both provider batches in execute.
     */
    protected boolean _addAccounts = false;
    /**
     * Kept apart from the superclass so execute and getIAMSession can resolve the task's
     * environment.
     */
    protected TaskSession _ts = null;

    /**
     * Constructor of event...Takes in user
     * 
     * @param ts
     *            TaskSession needed for IMEvent
     * @param user
     *            User
     * @throws Exception
     */
    public AccumulatedProvisioningRolesEvent(TaskSession ts, User user)
            throws Exception {
        super(ts, "AccumulatedProvisioningRolesEvent");
        _ts = ts;
        _user = user;
        // Created here rather than in execute so getNotificationChangeSet can iterate it even if
        // execute never ran.
        _succeededRoleActions = new Vector<ProvisioningRoleAction>();
        Task taskObj = ts.getTask();
        // True only when the task's auto account synch type is EVERY_EVENT.
        _addAccounts = taskObj.getAutoAccountSynch() == AutoSynchType.EVERY_EVENT;
    }

    /**
     * Constructor of event...Takes in user and vector of actions
     * 
     * @param ts
     *            TaskSession needed for IMEvent
     * @param user
     *            User
     * @param roleActions
     *            Vector of ProvisioningRoleActions
     * @throws Exception
     */
    public AccumulatedProvisioningRolesEvent(TaskSession ts,
            Object user, Object roleActions) throws Exception {
        // The vector cast is unchecked, so element types are not verified here; a wrong argument
        // type raises ClassCastException.
        this(ts, (User) user, (Vector<ProvisioningRoleAction>) roleActions);
    }

    public AccumulatedProvisioningRolesEvent(TaskSession ts, User user,
            Vector<ProvisioningRoleAction> roleActions) throws Exception {
        this(ts, user);
        // Only null is rejected; an empty vector is accepted and yields no localized description.
        if (roleActions == null) {
            throw new Exception("Provisioning Role actions were null");
        }
        _roleActions = roleActions;

        // The description is built once here, so actions added later through addAction are not
        // reflected unless this method is called again.
        fireAddActionsFinished();
    }

    /**
     * Adds an action to the role actions
     * 
     * @param action
     *            ProvisioningRoleAction
     */
    public void addAction(ProvisioningRoleAction action) {
        // Lazily created for events built with the two-argument constructor.
        if (_roleActions == null) {
            _roleActions = new Vector<ProvisioningRoleAction>();
        }
        _roleActions.add(action);
    }

    /**
     * Assigns Localized Description for event
     * 
     * @throws SmApiException
     */
    public void fireAddActionsFinished() throws SmApiException {

        // Example: ADD "A", ADD "B", REMOVE "C" gives addRoles "A B " and removeRoles "C "; codes
        // other than ADD or REMOVE add to neither string.
        String addRoles = "";
        String removeRoles = "";
        for (ProvisioningRoleAction curAction : _roleActions) {
            if (curAction.getAction() == ProvisioningRoleActionType.ADD
                    .getCode()) {
                addRoles += curAction.getProvisioningRole().getFriendlyName()
                        + " ";
            }
            if (curAction.getAction() == ProvisioningRoleActionType.REMOVE
                    .getCode()) {
                removeRoles += curAction.getProvisioningRole()
                        .getFriendlyName() + " ";
            }
        }

        // With a null user no description is set at all.
        if (_user != null) {
            // trim the trailing empty spaces from the groups roles
            addRoles = addRoles.trim();
            removeRoles = removeRoles.trim();
            String userName = "";

            // Example: full name "Jo Smith" and friendly name "jsmith" give "Jo Smith (jsmith)";
            // without the full-name attribute only "jsmith" is used.
            userName = _user.containsAttribute("%FULL_NAME%") ? _user
                    .getAttribute("%FULL_NAME%")
                    + " (" + _user.getFriendlyName() + ")" : _user
                    .getFriendlyName();

            // With both kinds present the event's own name is the message key with three
            // arguments, such as the user, "A B" and "C".
            if (!addRoles.isEmpty() && !removeRoles.isEmpty()) {
                super.setLocalizedDescription(_name, new Object[] { userName,
                        addRoles, removeRoles });
            } else if (!addRoles.isEmpty()) {
                super.setLocalizedDescription(
                        "AssignProvisioningRoleEvent", new Object[] { userName,
                                addRoles });
            } else if (!removeRoles.isEmpty()) {
                // Here the roles come before the user name in the argument array, the reverse of
                // the assign case.
                super.setLocalizedDescription(
                        "RevokeProvisioningRoleEvent", new Object[] {
                                removeRoles, userName });

            }
        }
    }

    public User getUser() throws Exception {
        return _user;
    }

    public Vector<ProvisioningRoleAction> getProvisioningRoleActions() {
        return _roleActions;
    }

    /**
     * Execute the event, adds an entry to the System log and either adds or
     * removes the roles based on the actions assigned.
     * 
     * @throws EventExecuteStateException
     *             Exception on problem.
     */
    public int execute() throws EventExecuteStateException {
        // Never changes: failures are reported through ProvRolesHelper.processJIAMException, not
        // through the return value.
        int retVal = 1;
        try {
            // Log basic event information
            TheContainer.logInfoMessage("Executing event: " + getEventName());
            // The two batches below append "-0" and "-1" to this id, so each provider call gets a
            // distinct operation id.
            String opId = ProvisioningDefinitionImpl.getIMOperationId(getEventId());
            User user = getUser();
            User member;
            // A stored user is re-read from the directory by unique name so the provider works on
            // the directory copy; an unsaved user is passed as is.
            if (user.persisted()) {
                member = InternalServiceAccessor.getImsEnvironment(getEnvironmentId())
                		.getImsDirectory().getUserProvider()
                        .findUser(user.getUniqueName(),
                                new AttributeRightsCollection().getAttributes());
            } else {
                member = user;
            }

            Vector<ProvisioningRole> addingRoles = new Vector<ProvisioningRole>();
            Vector<ProvisioningRole> removingRoles = new Vector<ProvisioningRole>();
            // Any action code other than ADD falls into the remove branch.
            for (ProvisioningRoleAction pRA : _roleActions) {

                // only actions in APPROVED_STATE are applied, all others are marked CANCELLED_STATE
                if (pRA.getAction() == ProvisioningRoleActionType.ADD.getCode()) {
                    if (pRA.getState() == IMSState.APPROVED_STATE) {
                        addingRoles.add(pRA.getProvisioningRole());
                    } else {
                        pRA.setState(IMSState.CANCELLED_STATE);
                    }
                } else {
                    if (pRA.getState() == IMSState.APPROVED_STATE) {
                        removingRoles.add(pRA.getProvisioningRole());
                    } else {
                        pRA.setState(IMSState.CANCELLED_STATE);
                    }
                }
            }
            // Overwritten by each batch; only used to pass that batch's messages to the status
            // details.
            Vector<?> allReturnMessages = new Vector<Object>();
            Vector<String> details = new Vector<String>();
            ProvisioningRoleProvider roleProvider
            								= InternalServiceAccessor
                    .getProvisioningRoleProvider(_ts.getIMSEnvironment());

            // Stays null unless a batch throws, so it doubles as the failure flag checked after
            // the completion loop.
            StringBuffer exceptionMessages = null;
            String OPID_SUFFIX_ADD_ROLE = "-0";
            String OPID_SUFFIX_REMOVE_ROLE = "-1";
            // Each batch has its own try, so a failed add batch still lets the remove batch run.
            try {
                allReturnMessages = roleProvider.addOrRemoveProvisioningRole(
                        addingRoles, ProvisioningRoleActionType.ADD, member,
                        _addAccounts, opId + OPID_SUFFIX_ADD_ROLE);
                EventHelper
                        .addStatusDetailForEvent(this, allReturnMessages);
            } catch (AccumulatedProvisioningRoleException e) {
                // Runs before the completion loop so the actions it marks INVALID_STATE are left
                // out of the succeeded list.
                processFailures(e.getDetails());
                if (exceptionMessages == null) {
                    exceptionMessages = new StringBuffer();
                }
                // Messages from both failed batches are appended into one buffer, add batch first.
                exceptionMessages.append(e.getMessage());
                Vector<String> addDetails = e.getOperationDetails();
                details.addAll(addDetails);
                EventHelper.addStatusDetailForEvent(this, e
                        .getOperationDetails());
            }
            try {
                allReturnMessages = roleProvider.addOrRemoveProvisioningRole(
                        removingRoles, ProvisioningRoleActionType.REMOVE,
                        member, _addAccounts, opId + OPID_SUFFIX_REMOVE_ROLE);
                EventHelper
                        .addStatusDetailForEvent(this, allReturnMessages);
            } catch (AccumulatedProvisioningRoleException e) {
                processFailures(e.getDetails());
                if (exceptionMessages == null) {
                    exceptionMessages = new StringBuffer();
                }
                exceptionMessages.append(e.getMessage());
                Vector<String> removeDetails = e.getOperationDetails();
                details.addAll(removeDetails);
                EventHelper.addStatusDetailForEvent(this, e
                        .getOperationDetails());
            }
            // Every action not in CANCELLED_STATE or INVALID_STATE is marked COMPLETED_STATE and
            // recorded as succeeded.
            // getNotificationChangeSet reports only these actions.
            for (ProvisioningRoleAction pRA : _roleActions) {
                // Only INVALID_STATE set by processFailures excludes an approved action, so an
                // approved action in a failed batch whose role policies matched no failure handle
                // is still completed here.
                if (pRA.getState() != IMSState.CANCELLED_STATE
                        && pRA.getState() != IMSState.INVALID_STATE) {
                    pRA.setState(IMSState.COMPLETED_STATE);
                    _succeededRoleActions.add(pRA);
                }
            }
            // Thrown only after the completion loop, so _succeededRoleActions is already filled
            // when the failure is reported.
            if (exceptionMessages != null) {
                throw new JIAMOperationException(exceptionMessages.toString(),
                        details);
            }
        } catch (Exception ex) {
            // Every exception in the body, including user lookup failures, ends here, so execute
            // does not throw on this path.
            ProvRolesHelper.processJIAMException(this, ex);
        }
        return retVal;
    }

    public void updateFromPrimary(IMSEvent primEvent) throws Exception {
        // A primary event that is not a UserEvent leaves the current user in place.
        if (primEvent instanceof UserEvent) {
            _user = ((UserEvent) primEvent).getUser();
        }
    }

    /**
     * Opens a JIAM session for the task's environment.
     * 
     * @return the session, or null if none could be retrieved
     * @throws IAMException
     * @throws SmApiException
     */
    private IAMSession getIAMSession() throws IAMException, SmApiException {
    	// Every exception is logged and turned into a null return, so callers must check for null.
    	try {
    		ImsEnvironment env = InternalServiceAccessor
    				.getImsEnvironment(_ts.getIMSEnvironment());
            return JIAMSessionHelper.getJIAMSession(env);
        } catch (NoSuchObjectException nsex) {
            TheContainer.logErrorMessage("No such Object!  Cannot retieve JIAM Session:"+ nsex.getMessage());
        } catch (Exception e) {
            TheContainer.logErrorMessage("Cannot retieve JIAM Session:"+ e.getMessage());
        }
    	return null;
    }
    
    /**
     * Marks the role actions whose policies failed with state 2.
     * 
     * @param details
     * @throws IAMException
     * @throws SmApiException
     */
    private void processFailures(Vector details) throws IAMException, SmApiException {
        // The session is closed in the finally block on every path, including exceptions.
        IAMSession iamsession = null;
        try { 
            iamsession = getIAMSession();
            // A missing session is only logged; failures that carry their own policy handles are
            // still matched, and only those needing an endpoint lookup are skipped below.
            if (iamsession == null) {
                TheContainer.logErrorMessage("There wasn't a JIAM Session avaiable to get details!");
            }
            // Each element is cast to IAMOperationDetails; successful entries are ignored.
            Iterator fails = details.iterator();
            while (fails.hasNext()) {
                IAMOperationDetails iOD = (IAMOperationDetails) fails.next();
                if (!iOD.isSuccesss()) {
                    Collection allHandles = iOD.getPolicyHandles();
                    // With no policy handles on the failed operation, the handles come from the
                    // endpoint that owns the failing object.
                    if (allHandles.size() == 0) {
                        if (iamsession == null)
                            continue;
                        IAMHandle endPoint = iOD.getObjectHandle();
                        // Climbs the parent chain until a handle of type "EndPoint", so that chain
                        // has to contain one.
                        while ( !endPoint.isType("EndPoint"))
                            endPoint = endPoint.getParent();
                        IAMEndPoint iEP = (IAMEndPoint)iamsession.getObject(endPoint);
                        allHandles = iEP.getPolicyHandles();
                    } 
                    Iterator handleIterator = allHandles.iterator();
                    while (handleIterator.hasNext()) {
                        IAMHandle handle = (IAMHandle) handleIterator.next();
                        try {
                            Iterator roleActions = _roleActions.iterator();
                            while (roleActions.hasNext()) {
                                ProvisioningRoleAction pRA = (ProvisioningRoleAction) roleActions.next();
                                // Already invalid actions are skipped so a second matching handle
                                // does not revisit them.
                                if (pRA.getState() == IMSState.INVALID_STATE)
                                    continue;
                                Vector policies = pRA.getProvisioningRole().getProvisioningPolicies();
                                Iterator policyIterator = policies.iterator();
                                while (policyIterator.hasNext()) {
                                    ProvisioningPolicy currentPolicy = (ProvisioningPolicy) policyIterator.next();
                                    // Matches the handle's base name against policy friendly names
                                    // across all actions of both batches; for example handle "P1"
                                    // invalidates every action whose role has a policy named "P1",
                                    // even one cancelled earlier.
                                    if (handle.getBaseName().equals(currentPolicy.getFriendlyName())) {
                                        pRA.setState(IMSState.INVALID_STATE);
                                    }
                                } // while (policyIterator.hasNext())
                            } // while (roleActions.hasNext())
                        } catch (JIAMOperationException e){
                            TheContainer.logErrorMessage("JIAM Failed on lookup of policies:"+e.getMessage());
                        }
                    }// while (handleIterator.hasNext())
                } // if (!iOD.isSuccesss())
            } // while (fails.hasNext())
        } finally {
            // Closed in every case where a session was obtained, including when matching throws.
            if (iamsession != null)
                iamsession.close();
        }
         
    }
    
    /**
     * extracts auditing data for the event.
     * @param data the audit data object representing the data that should be
     *      placed in the audit table for this event.
     */
    public void extractAuditData(EnhancedAuditData data) throws Exception {
        Vector actions = getProvisioningRoleActions();
        // The primary object is reported as the impacted item of each relationship row.
        ManagedObject item = getPrimaryManagedObject();
        
        // add an impacted item
        Hashtable ht = new Hashtable();
        // One table is reused for all actions; its container keys are overwritten on each pass.
        ht.put("%ITEM%",item.getUniqueName());
        ht.put("%ITEM_NAME%",item.getFriendlyName());
        ht.put("%ITEM_TYPE%",item.getObjectType().getFriendlyName());
        ht.put("%CONTAINER_TYPE%",ObjectType.PROVISIONING_ROLE.getFriendlyName());
        
        // now add the containers the item is joining
        for (int i=0;i<actions.size();i++) {
            ProvisioningRoleAction curAction = 
                    (ProvisioningRoleAction)actions.elementAt(i);
            int actionCode = curAction.getAction();
            
            ht.put("%CONTAINER%",curAction.getProvisioningRole()
                    .getUniqueName());
            ht.put("%CONTAINER_NAME%",curAction.getProvisioningRole()
                    .getFriendlyName());
            // Added for every action, whatever its code or final state.
            data.addManagedObject(curAction.getProvisioningRole());
            
            // ADD passes the table as the adapter's second argument and REMOVE as its first; any
            // other code adds the role but no relationship row.
            if (actionCode == ProvisioningRoleActionType.ADD.getCode()) {
                data.addObject(ObjectType.RELATIONSHIP.getFriendlyName(),
                        ObjectType.RELATIONSHIP,
                        new HashtableAuditAdapter(null,ht));
            } else if (actionCode == 
                    ProvisioningRoleActionType.REMOVE.getCode()) {
                data.addObject(ObjectType.RELATIONSHIP.getFriendlyName(),
                        ObjectType.RELATIONSHIP,
                        new HashtableAuditAdapter(ht,null));
            }
        }
        // The primary object is added once, after all roles.
        data.addManagedObject(item);
    }

    @Override
	public ChangeSet getNotificationChangeSet() throws Exception {
		// The helper comes from the provider for the primary object's environment and builds each
		// identifier from that environment, the event name and the event id.
		ChangeSetHelper changeSetHelper = AnalyticsEngineProviderFactory.getProvider(
				getPrimaryManagedObject().getImsEnvironment()).getChangeSetHelper();
		ChangeSet cs = new ChangeSetImpl();
		// Only actions completed by execute are reported; any action code other than ADD is
		// reported as a removal.
		for (Iterator<ProvisioningRoleAction> roleActions = _succeededRoleActions.iterator(); roleActions.hasNext();) {
			ProvisioningRoleAction pRA = roleActions.next();
		    if (pRA.getAction() == ProvisioningRoleActionType.ADD.getCode()) {
		        cs.addResource(getUser(), ObjectType.PROVISIONING_ROLE, pRA.getProvisioningRole(), changeSetHelper.constructIdentifier(getPrimaryManagedObject().getImsEnvironment(), getEventName(), getEventId()));  				
		    } else {
		        cs.removeResource(getUser(), ObjectType.PROVISIONING_ROLE, pRA.getProvisioningRole(), changeSetHelper.constructIdentifier(getPrimaryManagedObject().getImsEnvironment(), getEventName(), getEventId()));  								    	
		    }  				
		}
		return cs;
	}
	
}
