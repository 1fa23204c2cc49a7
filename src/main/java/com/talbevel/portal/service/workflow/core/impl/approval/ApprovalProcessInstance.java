/*
 * Keeps one run of an approval process as a stored managed object of type "WF PROCESS INSTANCE",
 * with fields that mirror its columns. The public constructor writes the record and creates one
 * activity instance for each activity of the definition. evaluate, through changeState, then
 * enters the definition's initial activity with nextActivityState(String), which asks the workflow
 * context for assignees and either creates a work item or, when there are none, records "notFound"
 * and moves on at once. When an activity ends by a user action, a timeout or a cancel,
 * nextActivityState(ApprovalActivityInstance) maps its action to the next activity. On reaching
 * "IM Approve" or "IM Reject", or an activity without actions, it stores a final state, deletes
 * the activity instances and work items, and sends approve or reject through the workflow context.
 */
package com.talbevel.portal.service.workflow.core.impl.approval;

import com.talbevel.idmutils.Localizer;
import com.talbevel.imapi.WorkflowCallbackHelper;
import com.talbevel.imapi.WorkflowContext;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.common.Participant;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCManagedObject;
import com.talbevel.llsdk6.imsimpl.paging.SearchContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.portal.service.workflow.IWorkflowConstants;
import com.talbevel.portal.service.workflow.core.IActivityInstance;
import com.talbevel.portal.service.workflow.core.IProcessDefinition;
import com.talbevel.portal.service.workflow.core.IProcessInstance;
import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ApprovalProcessInstance extends BaseApprovalObject implements IProcessInstance {

    private static final long serialVersionUID = -12177438711722777L;
    /**
     * Every lookup and search in this class runs against managed objects of this one type.
     */
    private static ObjectType objectType = ObjectType.fromString("WF PROCESS INSTANCE");

    // attributes
    private static final String ATTR_EVENT = "event";
    private static final String ATTR_DEFINITION_UN = "definitionUN";
    private static final String ATTR_WORKFLOW_STATE = "workflowState";
    private static final String ATTR_ACTIVITY_STATE = "activityState";
    private static final String ATTR_INITIATOR = "initiator";
    private static final String ATTR_INITIATOR_ID = "initiatorID";
    private static final String ATTR_INITIATION_DATE = "initiationDate";
    private static final String ATTR_LAST_UPDATER = "lastUpdater";
    private static final String ATTR_LAST_UPDATE_DATE = "lastUpdateDate";

    // action taken codes
    private static final String ACTION_APPROVED = "approved";
    private static final String ACTION_REJECTED = "rejected";
    /**
     * Set as the activity's action by timeout(), so escalation goes through the same transition
     * table as a user action.
     */
    public static final String ACTION_ESCALATED = "escalated"; // by timeout
    /**
     * Set when the workflow context returns no participants for an activity, so that activity
     * resolves at once without a work item.
     */
    private static final String ACTION_NOT_FOUND = "notFound"; // no assignees found
    /**
     * Set by cancel(); nextActivityState turns it into "IM Reject" and the CANCELED state rather
     * than looking it up in the activity's transitions.
     */
    private static final String ACTION_CANCELED = "canceled"; // by cancel

    /**
     * Next-activity names that end the process: reaching either one finishes it and picks
     * wc.approve or wc.reject.
     */
    public static final String ACTIVITY_IM_APPROVE = "IM Approve";
    public static final String ACTIVITY_IM_REJECT = "IM Reject";

    // state mirrored in the database
    private String eventID = "temp";
    private ApprovalProcessDefinition definition;
    private int workflowState = IProcessInstance.PROC_STATE_CREATED;
    private String activityState;
    private String initiator;
    private String initiatorID;
    /**
     * Set to the creation time for new instances; the loading constructor overwrites it with the
     * stored value.
     */
    private long initiationDate = System.currentTimeMillis();
    private String lastUpdater;
    private long lastUpdateDate;
    /**
     * Set only by delete(), once the instance is in a final state.
     */
    private boolean deleted = false;

    /**
     * Creates and persists a new process instance, with an activity instance for each activity of the definition.
     */
    public ApprovalProcessInstance(String envOID, ApprovalSession session, ApprovalProcessDefinition definition)
            throws SmApiException {
        // The new object takes the name and description of its definition.
        super(envOID, session, IWorkflowConstants.WF_OBJECT_TYPE_PROCESS_INST, objectType, definition.getName(), definition.getDescription());

        this.definition = definition;
        this.activityState = definition.getInitialState();
        this.initiator = session.getUserName();
        // A session without a user name leaves "temp" as initiator and, below, as last updater.
        if (this.initiator == null)
            this.initiator = "temp";
        this.lastUpdater = this.initiator;
        this.lastUpdateDate = initiationDate;

        // Initial column values: initiatorID is still null at this point, and both dates go
        // through toJDBCDateTime.
        Map<String, String> map = new HashMap<String, String>();
        map.put(ATTR_EVENT, eventID);
        map.put(ATTR_DEFINITION_UN, ((ApprovalObjectId) definition.getId()).id);
        map.put(ATTR_WORKFLOW_STATE, Integer.toString(workflowState));

        map.put(ATTR_ACTIVITY_STATE, activityState);
        map.put(ATTR_INITIATOR, initiator);
        map.put(ATTR_INITIATOR_ID, initiatorID);
        map.put(ATTR_INITIATION_DATE, toJDBCDateTime(initiationDate));
        map.put(ATTR_LAST_UPDATER, lastUpdater);
        map.put(ATTR_LAST_UPDATE_DATE, toJDBCDateTime(lastUpdateDate));
        // The record is written before the loop, which creates child activity instances with this
        // instance as their parent.
        createMO(map, null, null);

        // create children for each activity by default
        for (ApprovalProcessActivity activity : definition.getActivities()) {
            new ApprovalActivityInstance(envOID, session, this, activity);
        }
    }

    /**
     * Rebuilds an instance from a stored managed object; fails with WorkflowException when the
     * definition named in definitionUN can no longer be resolved.
     */
    private ApprovalProcessInstance(ApprovalSession session, JDBCManagedObject mo) throws SmApiException,
            WorkflowException {
        super(session, IWorkflowConstants.WF_OBJECT_TYPE_PROCESS_INST, mo);
        eventID = mo.getAttribute(ATTR_EVENT);
        workflowState = Integer.parseInt(mo.getAttribute(ATTR_WORKFLOW_STATE));
        activityState = mo.getAttribute(ATTR_ACTIVITY_STATE);
        initiator = mo.getAttribute(ATTR_INITIATOR);
        initiatorID = mo.getAttribute(ATTR_INITIATOR_ID);
        initiationDate = fromJDBCDateTime(mo.getAttribute(ATTR_INITIATION_DATE));
        lastUpdater = mo.getAttribute(ATTR_LAST_UPDATER);
        lastUpdateDate = fromJDBCDateTime(mo.getAttribute(ATTR_LAST_UPDATE_DATE));
        definition = ApprovalProcessDefinition.getProcesssDefinition(session, mo.getAttribute(ATTR_DEFINITION_UN));
        if (definition == null)
            throw new WorkflowException("Corresponding process definition not found");
    }

    /**
     * Loads by native id and returns null when no managed object exists; SmApiException is
     * rethrown wrapped in WorkflowException.
     */
    static ApprovalProcessInstance getProcessInstance(ImsEnvironment env, ApprovalSession session, IWFObjectId id)
            throws WorkflowException {
        try {
            ManagedObject mo = getMOProvider(env, objectType).getManagedObject(id.getNativeID().toString(), null,
                    env == null);
            if (mo == null)
                return null;
            return new ApprovalProcessInstance(session, (JDBCManagedObject) mo);
        } catch (SmApiException e) {
            throw new WorkflowException(e);
        }
    }

    /**
     * The three NOT_EQUAL_TO conditions are combined with AND, so this is true when at least one
     * stored instance is in any state other than canceled, complete or error, for example created
     * or active.
     */
    static boolean hasActiveProcessInstances(ApprovalSession session, String envOID) throws WorkflowException {
        try {
            SearchContext sc = searchContextAND(objectType, new AttributeExpression(ATTR_WORKFLOW_STATE,
                    OperatorType.NOT_EQUAL_TO, Integer.toString(IProcessInstance.PROC_STATE_CANCELED)),
                    new AttributeExpression(ATTR_WORKFLOW_STATE, OperatorType.NOT_EQUAL_TO, Integer
                            .toString(IProcessInstance.PROC_STATE_COMPLETE)), new AttributeExpression(ATTR_WORKFLOW_STATE,
                            OperatorType.NOT_EQUAL_TO, Integer.toString(IProcessInstance.PROC_STATE_ERROR)));
            SearchResults<ManagedObject> sr = getMOProvider(InternalServiceAccessor.getImsEnvironment(envOID),
                    objectType).findManagedObjects(sc);
            return sr.hasNext();
        } catch (Exception e) {
            throw new WorkflowException(e);
        }
    }

    /**
     * Returns the first instance whose event column matches, or null. When several match, for
     * example instances whose event is still "temp", only the first result is used.
     */
    static ApprovalProcessInstance getProcessInstance(ApprovalSession session, String envOID, String eventID)
            throws WorkflowException {
        try {
            SearchContext sc = searchContext(objectType, ATTR_EVENT, OperatorType.EQUALS, eventID);
            SearchResults<ManagedObject> sr = getMOProvider(InternalServiceAccessor.getImsEnvironment(envOID),
                    objectType).findManagedObjects(sc);
            return sr.hasNext() ? new ApprovalProcessInstance(session, (JDBCManagedObject) sr.next()) : null;
        } catch (Exception e) {
            throw new WorkflowException(e);
        }
    }

    public IWFObjectId getParentProcessId() {
        return null; // sub-processes not supported
    }

    public IProcessInstance getParentProcess() {
        return null; // sub-processes not supported
    }

    /**
     * Only the move to ACTIVE is supported, and only from CREATED; it enters the definition's
     * initial activity. Any other target throws UnsupportedOperationException.
     */
    @Override
    public void changeState(int state) throws WorkflowException {
        switch (state) {
        case IProcessInstance.PROC_STATE_ACTIVE:
            if (workflowState != IProcessInstance.PROC_STATE_CREATED)
                throw new IllegalStateException();
            nextActivityState(definition.getInitialState());
            break;
        default:
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Resolves a finished activity from its ACTION_PERFORMED data field. Example: "approved"
     * mapped by the activity to "IM Approve" sets COMPLETE, cleans up and calls wc.approve.
     * "canceled" becomes "IM Reject" with state CANCELED and wc.reject. An action with no mapping
     * throws. Any other next activity is entered through nextActivityState(String).
     */
    void nextActivityState(ApprovalActivityInstance activityInstance) throws WorkflowException {
        ApprovalProcessActivity processActivity = activityInstance.getProcessActivity();
        // An activity with no actions never picks a next activity, so finishing it ends the
        // process.
        boolean actionsRequired = !processActivity.getActions().isEmpty();
        String action = activityInstance.getDataField("ACTION_PERFORMED");
        String nextActivity = null;
        // only activities with actions determine a next activity
        if (actionsRequired) {
            // convert canceled action to rejected event to the manager (so activity action does not have to handle it)
            if (action.equals(ACTION_CANCELED))
                nextActivity = ACTIVITY_IM_REJECT;
            else {
                nextActivity = processActivity.getNextActivity(action);
                if (nextActivity == null)
                    throw new WorkflowException("Workflow action \"" + action + "\" invalid for "
                            + processActivity.getName() + ":" + processActivity.getActivityName());
            }
        }

        // The terminal branch runs for an activity without actions or when the next activity is
        // one of the two IM names.
        if (!actionsRequired || nextActivity.equals(ACTIVITY_IM_APPROVE) || nextActivity.equals(ACTIVITY_IM_REJECT)) {
            try {
                // CANCELED only comes from the cancel path. Escalated or notFound actions that map
                // to an IM activity end as COMPLETE.
                int newState = actionsRequired && action.equals(ACTION_CANCELED) ? IProcessInstance.PROC_STATE_CANCELED
                        : IProcessInstance.PROC_STATE_COMPLETE;
                // The database is written before the fields change, so a failed modifyObject
                // leaves the in-memory state as it was. The activity column is stored as an empty
                // string but held here as null.
                ManagedObject mo = loadMO();
                mo.setAttribute(ATTR_WORKFLOW_STATE, newState);
                mo.setAttribute(ATTR_ACTIVITY_STATE, "");
                mo.modifyObject();
                workflowState = newState;
                activityState = null;
            } catch (SmApiException e) {
                throw new WorkflowException(e);
            }

            // clean up the remaining activity instances and work items
            ApprovalActivityInstance.deleteAll(this);
            ApprovalWorkItem.deleteAll(this);

            // A process ending on an activity without actions sends no approve or reject callback.
            if (actionsRequired) {
                // Copies the finished activity's data fields, then overlays the process-level
                // approval type and rule id when they are set.
                Hashtable<String, String> metaData = new Hashtable<String, String>(activityInstance.getDataFields());

                // carry forward approval type and policy OID into final state for context interface reference
                String approvalType = getDataField("APPROVAL_TYPE");
                if (approvalType != null)
                    metaData.put("APPROVAL_TYPE", approvalType);
                String approvalPolicyOid = getDataField("RULE_BASED_WORKFLOW_RULE_ID");
                if (approvalPolicyOid != null)
                    metaData.put("RULE_BASED_WORKFLOW_RULE_ID", approvalPolicyOid);

                // send off the final workflow event
                try {
                    WorkflowContext wc = (new WorkflowCallbackHelper()).generateWorkflowContext(eventID,
                            getEnvironmentOID());
                    // A null context skips the callback without error; the final state has already
                    // been saved.
                    if (wc != null) {
                        if (nextActivity.equals(ACTIVITY_IM_APPROVE))
                            wc.approve(metaData);
                        else
                            wc.reject(metaData);
                    }
                } catch (Exception e) {
                    throw new WorkflowException(e);
                }
            }
        } else
            nextActivityState(nextActivity);
    }

    /**
     * Enters the named activity: it stores ACTIVE with the activity name, then resolves assignees
     * and creates a work item.
     */
    void nextActivityState(String nextActivity) throws WorkflowException {

        // the next activity can only be set from the created or active state
        if (!(workflowState == IProcessInstance.PROC_STATE_CREATED || workflowState == IProcessInstance.PROC_STATE_ACTIVE))
            throw new IllegalStateException();

        try {
            // The new activity name is saved before the assignees are fetched, because
            // getAssignees and getTimeout read activityState.
            ManagedObject mo = loadMO();
            mo.setAttribute(ATTR_WORKFLOW_STATE, IProcessInstance.PROC_STATE_ACTIVE);
            mo.setAttribute(ATTR_ACTIVITY_STATE, nextActivity);
            mo.modifyObject();
            workflowState = IProcessInstance.PROC_STATE_ACTIVE;
            activityState = nextActivity;

            // get participants and create work item for them
            ApprovalProcessActivity activity = (ApprovalProcessActivity) definition.getActivity(activityState);
            ApprovalActivityInstance activityInstance = ApprovalActivityInstance.getActivityInstance(this, activity);
            List<String> assignees = getAssignees(activityInstance);
            // With no assignees the activity resolves immediately, which may chain through several
            // empty activities in nested calls or end the process.
            if (assignees.isEmpty()) {
                activityInstance.setDataField("ACTION_PERFORMED", ACTION_NOT_FOUND);
                nextActivityState(activityInstance);
            } else {
            	//carry forward the current assignees as the PreviousApproversList field
            	this.setDataField("PreviousApproversList",makePreviousAssignees(assignees));
                // The work item gets the context's timeout for this activity; timeout() is the
                // path taken when it expires.
                new ApprovalWorkItem(getEnvironment().getUniqueName(), activityInstance, activity.getActivityName(),
                        activity.getDescription(), assignees, getTimeout(activityInstance));
            }
        } catch (SmApiException e) {
            throw new WorkflowException(e);
        }
    }

    /**
     * Treats the current activity as escalated and advances it like a user action. It depends on
     * activityState naming the current activity, which is null once the process is final.
     */
    void timeout() throws WorkflowException {
        ApprovalProcessActivity activity = (ApprovalProcessActivity) definition.getActivity(activityState);
        ApprovalActivityInstance activityInstance = ApprovalActivityInstance.getActivityInstance(this, activity);
        activityInstance.setDataField("ACTION_PERFORMED", ACTION_ESCALATED);
        nextActivityState(activityInstance); // go to next activity on escalation
    }

    /**
     * Asks the workflow context for the participants of the current activityState. Each element is
     * cast to Participant, and the unique ids are returned in the same order. Any failure is
     * wrapped in WorkflowException.
     */
    private List<String> getAssignees(ApprovalActivityInstance activityInstance) throws WorkflowException {
        Hashtable<String, String> metaData = makeContextMetadata(activityInstance);
        try {
            WorkflowContext wc = (new WorkflowCallbackHelper()).generateWorkflowContext(eventID, getEnvironmentOID());
            Object[] participants = (Object[]) wc.getParticipants(metaData, activityState, getId());
            List<String> assignees = new ArrayList<String>(participants.length);
            for (Object obj : participants)
                assignees.add(((Participant) obj).getUniqueId());
            return assignees;
        } catch (Exception e) {
            throw new WorkflowException(e);
        }
    }
     
    /**
     * Joins the converted user names, each followed by two U+001F characters. Example: converted
     * names u1 and u2 give u1, two U+001F, u2, two U+001F, trailing separators included.
     */
    private static String makePreviousAssignees(List<String> assignees){
        StringBuilder sb=new StringBuilder();
        for(String assignee:assignees){
        	assignee=getUserFromWorkflowName(assignee);
            sb.append(assignee).append("\u001f\u001f");
        }
        return sb.toString();
    }

    /**
     * Uses the same metadata as getAssignees, so the context sees identical inputs when choosing
     * the timeout for this activity.
     */
    private int getTimeout(ApprovalActivityInstance activityInstance) throws WorkflowException {
        Hashtable<String, String> metaData = makeContextMetadata(activityInstance);
        try {
            WorkflowContext wc = (new WorkflowCallbackHelper()).generateWorkflowContext(eventID, getEnvironmentOID());
            return wc.getTimeout(metaData, activityState, getId());
        } catch (Exception e) {
            throw new WorkflowException(e);
        }
    }

    /**
     * Starts from the activity's data fields and overlays the process-level fields that are set.
     * GLOBAL_WORKFLOW_APPROVAL is passed with its own name as the value, not the stored value.
     * PROCESS_DEFINITION_NAME is always put, replacing any activity field of that name.
     */
    private Hashtable<String, String> makeContextMetadata(ApprovalActivityInstance activityInstance) {
        Hashtable<String, String> metaData = new Hashtable<String, String>(activityInstance.getDataFields());
        
        //contextual approval type
        String approvalType = getDataField("APPROVAL_TYPE");
        if (approvalType != null)
            metaData.put("APPROVAL_TYPE", approvalType);
        
        //contextual approval rule oid
        String approvalPolicyOid = getDataField("RULE_BASED_WORKFLOW_RULE_ID");
        if (approvalPolicyOid != null)
            metaData.put("RULE_BASED_WORKFLOW_RULE_ID", approvalPolicyOid);
        
        //contextual PreviousApproversList, filled in by this class
        String approversList = getDataField("PreviousApproversList");	
        if(!UtilMethods.empty(approversList))
        	metaData.put("PreviousApproversList", approversList);
       
        //contextual global approval flag
        String globalApproval=getDataField("GLOBAL_WORKFLOW_APPROVAL");	
        if (!UtilMethods.empty(globalApproval)) {
        	metaData.put("GLOBAL_WORKFLOW_APPROVAL", "GLOBAL_WORKFLOW_APPROVAL");
           }
        
        //name of the process definition
        metaData.put("PROCESS_DEFINITION_NAME", definition.getName());
        return metaData;
    }

    // interface methods

    public int getState() throws WorkflowException {
        return workflowState;
    }

    /**
     * Maps each known state constant to a localized key; a state outside these cases yields an
     * empty string.
     */
    public String getStateName() throws WorkflowException {
        Localizer localizer = Localizer.getInstance();

        switch (getState()) {

        case PROC_STATE_ACTIVE:
            return localizer.getLocalizedString("pi_state_active");
        case PROC_STATE_CANCELED:
            return localizer.getLocalizedString("pi_state_cancelled");
        case PROC_STATE_COMPLETE:
            return localizer.getLocalizedString("pi_state_complete");
        case PROC_STATE_ERROR:
            return localizer.getLocalizedString("pi_state_error");
        case PROC_STATE_CREATED:
            return localizer.getLocalizedString("pi_state_created");
        case PROC_STATE_PLANNED:
            return localizer.getLocalizedString("pi_state_planned");
        case PROC_STATE_SUSPENDED:
            return localizer.getLocalizedString("pi_state_suspended");
        }
        return "";
    }

    public Date getInitiationDate() throws WorkflowException {
        return new Date(initiationDate);
    }

    public String getInitiator() {
        return initiator;
    }

    public String getInitiatorID() {
        return initiatorID;
    }

    public Date getLastUpdateDate() throws WorkflowException {
        return new Date(lastUpdateDate);
    }

    public String getLastUpdateId() throws WorkflowException {
        return lastUpdater;
    }

    public int getPriority() throws WorkflowException {
        throw new UnsupportedOperationException();
    }

    public IProcessDefinition getProcessDefinition() throws WorkflowException {
        return definition;
    }

    /**
     * Fails with WorkflowException unless the state is CREATED, then starts the process through
     * changeState.
     */
    public void evaluate() throws WorkflowException {
        if (workflowState != IProcessInstance.PROC_STATE_CREATED)
            throw new WorkflowException("Operation is invalid in state " + workflowState);
        changeState(IProcessInstance.PROC_STATE_ACTIVE);
    }

    /**
     * Allowed only in a final state (canceled, complete or error), where canCancel is false; it
     * sets the flag only.
     */
    public void delete() throws WorkflowException {
        if (canCancel())
            throw new WorkflowException("Operation is invalid in state " + workflowState);

        deleted = true;
    }

    /**
     * False for the three final states and true for any other, including CREATED.
     */
    public boolean canCancel() throws WorkflowException {
        switch (workflowState) {

        case IProcessInstance.PROC_STATE_CANCELED:
        case IProcessInstance.PROC_STATE_COMPLETE:
        case IProcessInstance.PROC_STATE_ERROR:
            return false;
        }
        return true;
    }

    /**
     * Does nothing when already canceled. Otherwise it marks the current activity "canceled" and
     * lets nextActivityState end the process. If the current activity has no actions, the process
     * ends COMPLETE rather than CANCELED.
     */
    public void cancel() throws WorkflowException {
        if (workflowState == IProcessInstance.PROC_STATE_CANCELED)
            return;

        ApprovalProcessActivity activity = (ApprovalProcessActivity) definition.getActivity(activityState);
        ApprovalActivityInstance activityInstance = ApprovalActivityInstance.getActivityInstance(this, activity);
        activityInstance.setDataField("ACTION_PERFORMED", ACTION_CANCELED);
        nextActivityState(activityInstance); // go to next activity on cancel
    }

    public IActivityInstance getActivityInstance(IWFObjectId activityInstId) throws WorkflowException {
        return ApprovalActivityInstance.getActivityInstance(this, activityInstId);
    }

    public IActivityInstance getActivityInstance(String activityInstId) {
        throw new UnsupportedOperationException();
    }

    public List<IWFObjectId> getNodeList() {
        throw new UnsupportedOperationException();
    }

    /**
     * Uses the "mapping-level" data field when it is one of MAPPING_LEVELS; an unset or unknown
     * value falls back to "event".
     */
    public String getMappingLevel() {
        String level = getDataField("mapping-level");
        if (!IWorkflowConstants.MAPPING_LEVELS.contains(level))
            level = "event";
        return level;
    }

    public ByteArrayOutputStream getJobView(String imageType, int width, int height) throws WorkflowException {
        return null;
    }

    public String getEnvironmentOID() {
        return getEnvironment().getUniqueName();
    }

    /**
     * Every name is stored by the base class. Only "ims-id", "initiator" and "initiatorID" also
     * update a mirrored field and rewrite all four columns. Example: setDataField("ims-id", "E1")
     * sets eventID and the event column to E1, so the lookup by event can find this instance.
     */
    public void setDataField(String name, String value) throws WorkflowException {
        super.setDataField(name, value);

        // some fields need to be reflected in the database as well
        if (name.equals("ims-id"))
            eventID = value;
        else if (name.equals("initiator"))
            initiator = lastUpdater = value;
        else if (name.equals("initiatorID"))
            initiatorID = value;
        else
            return; // done as far as the database is concerned

        try {
            ManagedObject mo = loadMO();
            mo.setAttribute(ATTR_EVENT, eventID);
            mo.setAttribute(ATTR_INITIATOR, initiator);
            mo.setAttribute(ATTR_INITIATOR_ID, initiatorID);
            mo.setAttribute(ATTR_LAST_UPDATER, lastUpdater);
            mo.modifyObject();
        } catch (SmApiException e) {
            throw new WorkflowException(e);
        }
    }

    @Override
    public IActivityInstance getActivityInstanceByName(String activityName) throws WorkflowException {
        throw new UnsupportedOperationException();
    }
}
