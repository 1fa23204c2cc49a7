package com.talbevel.ejb.workflow.callbacks;

import com.talbevel.idmutils.Localizer;
import com.talbevel.imapi.EventContext;
import com.talbevel.imapi.ParticipantResolverAdapter;
import com.talbevel.imapi.ParticipantResolverContext;
import com.talbevel.imapi.ProvisioningTransactionProtectionHelper;
import com.talbevel.imapi.impl.ParticipantResolverContextImpl;
import com.talbevel.imapi.impl.WorkflowContextImpl;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.adapters.DefaultParticipantResolverAdapter;
import com.talbevel.ims.businessprocess.EmailProviderService;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.ParticipantResolverService;
import com.talbevel.ims.businessprocess.WorkflowManager;
import com.talbevel.ims.events.IMTaskEvent;
import com.talbevel.ims.mail.MailTemplate;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.statusDetail.RuntimeStatusDetail;
import com.talbevel.ims.tabhandlers.ErrorLevel;
import com.talbevel.ims.tabhandlers.ProcessStep;
import com.talbevel.ims.tabhandlers.TabHandlerHelper;
import com.talbevel.ims.task.TaskErrorCollection;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.ims.util.WorkflowApprovalPolicyHelper;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.policy.ApprovalPolicy;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgMembershipConstraint;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.UserFilter;
import com.talbevel.llsdk6.imsapi.provider.AdminRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.GroupProvider;
import com.talbevel.llsdk6.imsapi.provider.OrganizationProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ApprovalEvaluationType;
import com.talbevel.llsdk6.imsapi.type.ApprovalScopeRuleType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsapi.utility.ProposedChangesCollection;
import com.talbevel.llsdk6.imsimpl.utility.IdentityPolicyViolation;
import com.talbevel.portal.service.workflow.core.IProcessDefinition;
import com.talbevel.portal.service.workflow.core.IProcessInstance;
import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.talbevel.portal.service.workflow.core.IWFSession;
import com.talbevel.portal.service.workflow.core.ParticipantPolicy;
import com.talbevel.portal.service.workflow.core.WorkflowException;

import java.lang.reflect.Constructor;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session bean whose public methods are called back from workflow processes. It keeps no fields,
 * so every call reloads the event from persistence using the ids it is given.
 */
public class WorkFlowCallBackBean implements SessionBean
{

    private static final long serialVersionUID = -1259068619370148792L;
    /**
     * userData key naming a mail template that replaces the default approved or rejected
     * notification.
     */
    private static final String CUSTOM_EMAIL_TEMPLATE = "CUSTOM_EMAIL_TEMPLATE";
    /**
     * userData key whose string value is what gets looked up; it differs from the constant's name.
     */
    private static final String APPROVERS_CUSTOMRESOLVER_NAME = "APPROVER_CUSTOMRESOLVER_NAME";

    public void ejbCreate() throws RemoteException, javax.ejb.CreateException
    {
    }

    public void setSessionContext(SessionContext sessionContext) throws RemoteException, EJBException
    {
    }

    public void ejbRemove() throws RemoteException, EJBException
    {
    }

    public void ejbActivate() throws RemoteException, EJBException
    {
    }

    public void ejbPassivate() throws RemoteException, EJBException
    {
    }

    /**
     * Exposes the default participant resolver for use in workflow definitions. Returns a set of approvers for a
     * particular task.
     *
     * @param evtId           - event id
     * @param userData        - data passed in the WF defnninition as callback <Property name="...">value</property>
     * @param wfApprovalTaskName the workflow approval task's name
     * @param envOID
     * @return A set of approvers for a particular task.
     */
    public Vector getParticipants(String evtId, Hashtable userData, String wfApprovalTaskName, String envOID)
        throws RemoteException, Exception
    {
        // Every callback works on a freshly loaded event, so changes made here must be saved again
        // before returning.
        IMSEvent event = getIMSEvent(evtId, envOID);
        TaskSession ts = event.getTaskSession();
        ParticipantResolverAdapter resolver = null;
        Hashtable resolverInput = null;
        String partReqId = (String) userData.get("PARTICIPANT_ID");
        if (!UtilMethods.empty(partReqId)) {
            Hashtable eventAttributes = event.getAttributes();
            ParticipantPolicy policy = null;
            String prefix =   WorkflowApprovalPolicyHelper.getEventPrefix(event, userData);
            policy = ParticipantPolicy.readEventParticipantPolicy(prefix, partReqId, eventAttributes);
            // When no policy is found under a global-policy prefix, the environment's global
            // workflow settings are applied to the event first and the lookup is tried once more.
            // The dictionary is cloned so the helper gets a copy rather than the environment's own
            // dictionary.
            if (policy == null && prefix.indexOf("GlobalPolicy_") != -1) {
                PropertyDict envWFLinkedDataDict = (PropertyDict) InternalServiceAccessor.getImsEnvironment(event.getEnvironmentId()).getLinkedDataDict("Workflow.Properties").clone();
                TabHandlerHelper.setGlobalEventLevelWorkflow(event, envWFLinkedDataDict);
                policy = ParticipantPolicy.readEventParticipantPolicy(prefix, partReqId, eventAttributes);
            }
            //we have retrieved a valid policy, now we need to do a lookup to get the custom resolver
            if (policy != null && policy.valid()) {
                // A null resolver name yields a null resolver, which lets the custom-name and
                // default fallbacks below take over.
                resolver = getParticipantResolver(policy.getParticipantResolver(), envOID);
                // Copies the policy's input so that adding TASK_TAG and PreviousApproversList does
                // not alter the policy's own table.
                resolverInput = new Hashtable(policy.getResolverInput());
                resolverInput.put("TASK_TAG", policy.getApprovalTaskName());
                // The previous approvers list is forwarded only when it is non-empty.
                if (!UtilMethods.empty((String) userData.get("PreviousApproversList"))) {
                    resolverInput.put("PreviousApproversList", userData.get("PreviousApproversList"));
                }
            }
        }

        //If no resolver was found from a participant policy, use the approver custom resolver name
        //and fall back on to the default adapter
        String customResolverName = (String) userData.get(APPROVERS_CUSTOMRESOLVER_NAME);
        // Used only when no policy resolver was found. The raw userData is passed as input, so
        // TASK_TAG is not added on this path.
        if (resolver == null && !UtilMethods.empty(customResolverName)){
            resolver = getParticipantResolver(customResolverName, envOID);
            resolverInput = userData;
        }

        //if there was no custom resolver we fall back on to the default adapter

        if (resolver == null) {
            // The final fallback, so resolve() always has a resolver.
            resolver = new DefaultParticipantResolverAdapter();
            resolverInput = userData;
        }
        ParticipantResolverContext context = new ParticipantResolverContextImpl(event, ts);
        Vector partcipantResolvers = new Vector();
        // The Vector created above is discarded and replaced by the resolver's result.
        partcipantResolvers = resolver.resolve(context, resolverInput, wfApprovalTaskName);

        //Persist the event
        PersistenceProviderFactory.getPersistenceProvider(event.getEnvironmentId()).saveObject(event, event.getState(), event.getEventId());

        return partcipantResolvers;
    }

    /**
     * Returns the participant resolver of the givn name if that resolver exists
     * else null
     *
     * @param name
     * @param envOID
     * @return ParticipantResolverAdapter
     */
    private ParticipantResolverAdapter getParticipantResolver(String name, String envOID)
    {
        // Only null is rejected here. Callers check for empty names before calling.
        if (name != null) {
            ParticipantResolverService partResolverService =
                InternalServiceAccessor.getParticipantResolverService();
            return partResolverService.getParticipantResolverByName(envOID, name);
        } else {
            return null;
        }
    }

    /**
     * Update event with approval info
     *
     * @param userData
     * @param event
     * @param ts
     * @throws Exception
     */
    private void updateEventApprovalInfo(Hashtable userData, IMSEvent event, TaskSession ts)
        throws Exception
    {
        //Send a message notifying that the event has been approved
        try {
            // Mail is sent before any state change. Any mail failure is logged and ignored, so the
            // event is still approved.
            EmailProviderService emailProviderService = InternalServiceAccessor
                .getEmailProviderService();
            MailTemplate mt = new MailTemplate(emailProviderService, ts);
            String customTemplateName = (String) userData.get(CUSTOM_EMAIL_TEMPLATE);
            mt.processTemplate(event, IMSState.APPROVED, customTemplateName);
        } catch (Exception e) {
            //don't want failure of the mail to cause the event to fail
            TheContainer.logWarningMessage(e.getMessage());
            TheContainer.logDebugThrowable(e);
        }

        // The approved status detail is added even if the state update below later fails.
        EventContext evtCtx = new WorkflowContextImpl(event, ts);
        RuntimeStatusDetail rsd = evtCtx.createRuntimeStatusDetail();
        // Success.
        rsd.setDescription("statusDetail.workflow.eventApproved", new Object[0]);
        evtCtx.addStatusDetail(rsd);
        // Any failure while changing state is logged and swallowed, so approve() returns normally
        // and the event keeps its stored state.
        try {
            IMSState newState = IMSState.UNKNOWN;

            // If the IMSEvent object is null, we cant set it as approved.
            // Leave its state then as unknown
            if (event != null) {

                // For approval tasks the administrator always overwrites the decision maker. For
                // other tasks it is filled in only when null, blank or "NONE".
                if (ts.getTask().getActionType().isApproval()) {
                    // Set the decisionMaker to be the administrator, in case it is not the participant
                    // resolved
                    event.setDecisionMaker(ts.getTSContext().getAdministrator().getUniqueName());
                } else {
                    // If this is a ViewApprovableTask that was submitted, make sure we have
                    // a decisionMaker if one was not already set.
                    if (event.getDecisionMaker() == null
                        || event.getDecisionMaker().trim().length() == 0
                        || event.getDecisionMaker().equals("NONE")) {
                        // Public tasks record the literal "PUBLIC TASK" instead of an
                        // administrator name.
                        if (ts.getTask().isPublic()) {
                            event.setDecisionMaker("PUBLIC TASK");
                        } else {
                            event.setDecisionMaker(ts.getTSContext().getAdministrator().getUniqueName());
                        }
                    }
                }

                event.setApprovalTime(new java.util.Date());
                // The approval status text stays "In Progress" even though the state becomes
                // APPROVED.
                event.setApprovalStatus("In Progress");

                newState = IMSState.APPROVED;
                // The next_state attribute and the persisted state are both set to APPROVED, and
                // the two are kept in step.
                event.setAttribute("next_state", IMSState.APPROVED.toString());
                // Lets persist the object as well
                PersistenceProviderFactory.getPersistenceProvider(event.getEnvironmentId()).saveObject(event, newState,
                        event.getEventId());

            // Post the event to the event service.
            InternalServiceAccessor.getEventService().postEvent(ts.getTaskSessionId(), event.getEventId(),
                    event.getEnvironmentId(), ts.getPriority());
            }

        } catch (Exception ex) {
            TheContainer.logErrorMessage("Exception in updateEventApprovalInfo " + ex.getMessage());
            TheContainer.logDebugThrowable(ex);
        }
    }

    /**
     * @param userData  call back data
     * @param event     Current event
     * @param ts        Current TaskSession
     * @throws Exception
     */
    private void updateEventRejectInfo(Hashtable userData, IMSEvent event, TaskSession ts) throws Exception
    {
        //Send a message notifying that the event has been rejected
        try {
            EmailProviderService emailProviderService = InternalServiceAccessor
                .getEmailProviderService();
            MailTemplate mt = new MailTemplate(emailProviderService, ts);
            String customTemplateName = (String) userData.get(CUSTOM_EMAIL_TEMPLATE);
            // As with approval, a mail failure never stops the rejection.
            mt.processTemplate(event, IMSState.REJECTED, customTemplateName);
        } catch (Exception e) {
            //don't want failure of the mail to cause the event to fail
            TheContainer.logWarningMessage(e.getMessage());
            TheContainer.logDebugThrowable(e);
        }
        EventContext evtCtx = new WorkflowContextImpl(event, ts);
        RuntimeStatusDetail rsd = evtCtx.createRuntimeStatusDetail();
        // Rejected.
        rsd.setDescription("statusDetail.workflow.eventRejected", new Object[0]);
        evtCtx.addStatusDetail(rsd);

        try {
            IMSState newState = IMSState.UNKNOWN;

            // If the IMSEvent object is null, we cant set it as rejected.
            // Leave its state then as unknown
            if (event != null) {
               // For task events the whole task session is rejected. No decision maker is set,
               // nothing is saved, and nothing is posted here.
               if(event instanceof IMTaskEvent){

            	   //For a task event we reject the task session
            	   ts.reject();

               }

                else {
                if (ts.getTask().getActionType().isApproval()) {
                    // Set the decisionMaker to be the administrator, in case it is not the participant
                    // resolved
                    event.setDecisionMaker(ts.getTSContext().getAdministrator().getUniqueName());
                } else {
                    // If this is a ViewApprovableTask that was submitted, make sure we have
                    // a decisionMaker if one was not already set.
                    if (event.getDecisionMaker() == null
                        || event.getDecisionMaker().trim().length() == 0
                        || event.getDecisionMaker().equals("NONE")) {
                        if (ts.getTask().isPublic()) {
                            event.setDecisionMaker("PUBLIC TASK");
                        } else {
                            event.setDecisionMaker(ts.getTSContext().getAdministrator().getUniqueName());
                        }
                    }
                }

                event.setApprovalTime(new java.util.Date());
                // Same decision-maker rules as approval, but with rejection status text and the
                // REJECTED state.
                event.setApprovalStatus("Rejected by Workflow");

                newState = IMSState.REJECTED;
                event.setAttribute("next_state", IMSState.REJECTED.toString());
                // Lets persist the object as well
                PersistenceProviderFactory.getPersistenceProvider(event.getEnvironmentId()).saveObject(event, newState,
                        event.getEventId());

            // Post the event to the event service.
            InternalServiceAccessor.getEventService().postEvent(ts.getTaskSessionId(), event.getEventId(),
                    event.getEnvironmentId(), ts.getPriority());
                }
            }
        } catch (Exception ex) {
            TheContainer.logErrorMessage("Exception in updateEventRejectInfo " + ex.getMessage());
            TheContainer.logDebugThrowable(ex);
        }
    }

    /**
     * @param userData Call back data
     * @param event     Current event
     * @param curState  the current state of the event
     * @param policy The current approval policy
     * @return an IMSState object corresponding to the outcome of this approval operation
     *         the state returned may be IMSState.APPROVED or IMSState.REJECTED
     */
    private IMSState getFinalEventState(Hashtable userData, IMSEvent event, IMSState curState,
        ApprovalPolicy policy) throws Exception
    {
        // Only native approvals (APPROVAL_TYPE present) on primary, non-task events are
        // re-checked. Every other case returns curState unchanged.
        String approvalType = (String) userData.get("APPROVAL_TYPE");
        if (approvalType != null && event.isPrimaryEvent() && (!event.isTaskEvent())) {
            // If this event is approved and its a primary event, we need to check
            // to see if there were any dirty user attributes. Events with clean attributes
            // were not really approved
            // We need to take care of this condition only for native approval workflows
            ManagedObject mo = event.getPrimaryManagedObject();
            Vector allAttributes = mo.enumerateAttributes();
            for (int k = 0; k < allAttributes.size(); k++) {
                String curAttr = (String) allAttributes.elementAt(k);
                // The first uncommitted attribute that is not logical is enough to approve.
                // Uncommitted logical attributes are ignored, so an event with only logical
                // changes is rejected.
                if (mo.isAttributeUncommitted(curAttr)) {
                    //      Ignore a logical attribute if it is marked dirty
                    if (!InternalServiceAccessor.getLogicalAttributeService().isLogical(curAttr)) {
                        TheContainer
                            .logDebugMessage("Found a Dirty attribute so approving the event. The attr was "
                                + curAttr);
                        return IMSState.APPROVED;
                    }
                }
            }
            // If we are here then it implies that mo does not have any dirty attributes
            //Hence no changes were found and so we reject the event
            EventContext evtCtx = new WorkflowContextImpl(event, event.getTaskSession());
            RuntimeStatusDetail rsdClean = evtCtx.createRuntimeStatusDetail();
            // Send back a status detail message indicating that we did not find any changes
            rsdClean.setDescription("statusDetail.workflow.nochanges", new Object[0]);
            evtCtx.addStatusDetail(rsdClean);

            TheContainer
                .logDebugMessage("Did not find any dirty attributes so rejecting the event");
            return IMSState.REJECTED;
        }
        return curState;
    }

    /**
     * Build a collection of physical attribute names from the name Vector
     * @param mo
     * @param attributeNames
     * @return list of physical attribute names
     */
    private List<String> convertToPhysicalAttributeName(ManagedObject mo, Vector attributeNames)
    {
        // Names without an attribute definition pass through unchanged. Order and duplicates are
        // kept.
        List<String> allPhysicalNames = new ArrayList<String>();
        for (int i = 0; i < attributeNames.size(); i++) {
            String curAttr = (String) attributeNames.elementAt(i);
            ImsManagedObjectAttrDefinition attrdef = mo.getAttributeDefinition(curAttr);
            if (attrdef != null) {
                allPhysicalNames.add(attrdef.getPhysicalName());
            } else {
                allPhysicalNames.add(curAttr);
            }
        }
        return allPhysicalNames;
    }

    /**
     * Revert the rejected attribute values
     * @param userData Call back data
     * @param event     Current event
     * @param policy The current approval policy
     */
    private void revertRejectedAttrs(Hashtable userData, IMSEvent event, ApprovalPolicy policy)
        throws Exception
    {
        // Only ON_DIRTY policies revert anything; with other evaluation types the managed object
        // is left as it is.
        if (policy.getApprovalEvaluationType().equals(ApprovalEvaluationType.ON_DIRTY)) {
            //this means that we need to reject only the modified attributes in the mo all others needto be approved
            Vector scopedAttributes = new Vector();
            ScopeRule rule = policy.getApprovalScopeRule();
            scopedAttributes = WorkflowApprovalPolicyHelper.getRuleAttrs(rule);
            ManagedObject mo = event.getPrimaryManagedObject();
            // Scope-rule names are converted to physical names because they are compared with the
            // names returned by enumerateAttributes().
            List<String> allPhysicalNames = convertToPhysicalAttributeName(mo, scopedAttributes);
            Enumeration enumeration = mo.enumerateAttributes().elements();
            while (enumeration.hasMoreElements()) {
                String curAttr = (String) enumeration.nextElement();
                if (mo.isAttributeUncommitted(curAttr)) {
                    if (allPhysicalNames.contains(curAttr)) {
                        // Only uncommitted attributes inside the rule's scope are reset to their
                        // original values. Uncommitted attributes outside the scope keep their new
                        // values.
                        mo.setAttribute(curAttr, mo.getOriginalValue(curAttr));
                    }
                }
            }
        }
    }

    /**
     * Update the status of the WorkflowStatus variable in the session
     * @param userData Call back data
     * @param event     Current event
     * @param policy the current approval policy
     * @param curState The current state of the event
     */

    private void updateIdentityViolationPolicyStatus(Hashtable userData, IMSEvent event,
        ApprovalPolicy policy, IMSState curState) throws Exception
    {
        // Only segregation-of-duties policies touch the violation list. For other policies this
        // method does nothing.
        if (policy.getApprovalScopeRuleType().equals(ApprovalScopeRuleType.SODVIOLATION)) {
            TaskSession ts = event.getTaskSession();
            List<IdentityPolicyViolation> warningViolations = null;
            try {
                warningViolations = (List<IdentityPolicyViolation>) ts
                    .getAttributeValue(ProposedChangesCollection.WARNING_POLICY);
            } catch (AttributeNotPresentException e) {
                //do nothing.
            }
            // A missing attribute and a null value both end here as an exception.
            if (warningViolations == null) {
                throw new Exception(
                    "updateIdentityViolationPolicyStatus:IdentityViolationPolicy vector was null");
            }
            // AWAITINGAPPROVAL becomes APPROVED when curState is APPROVED, otherwise REJECTED.
            // PENDINGEVALUATION becomes NOWORKFLOW for UNKNOWN and REJECTED for REJECTED. Any
            // other status is left alone.
            for (IdentityPolicyViolation currentViolation : warningViolations) {

                // work on only those violations for which a workflow has been correctly started
                if (currentViolation.getWorkflowStatusType().equals(
                    IdentityPolicyViolation.WorkflowStatusType.AWAITINGAPPROVAL)) {
                    if (curState.equals(IMSState.APPROVED)) {
                        currentViolation
                            .setWorkflowStatusType(IdentityPolicyViolation.WorkflowStatusType.APPROVED);
                    } else {
                        currentViolation
                            .setWorkflowStatusType(IdentityPolicyViolation.WorkflowStatusType.REJECTED);
                    }
                } else if (currentViolation.getWorkflowStatusType().equals(
                    IdentityPolicyViolation.WorkflowStatusType.PENDINGEVALUATION)) {
                    if (curState.equals(IMSState.UNKNOWN)) {
                        currentViolation
                            .setWorkflowStatusType(IdentityPolicyViolation.WorkflowStatusType.NOWORKFLOW);
                    } else if (curState.equals(IMSState.REJECTED)) {
                        currentViolation
                            .setWorkflowStatusType(IdentityPolicyViolation.WorkflowStatusType.REJECTED);
                    }
                }
            }
            // Marks the session dirty so the changed violation entries are saved with it.
            ts.setDirty(true);
        }
    }

    /**
     *
     * @param event - Event
     * @param eventContext
     * @param ts    - Task Session
     * @return true if there are no more rules to be evaluated, false if a new workflow process was started
     * @throws Exception
     */
    private boolean moveEventToNextState(IMSEvent event, EventContext eventContext, TaskSession ts,
        String envOID) throws Exception
    {
        // Returns true when no rules remain and the caller should finish the event. Returns false
        // when another workflow process was started and this callback must stop.
        TheContainer.logDebugMessage("Checking to see if there are more rules which need to be evaluated ");
        boolean changeState = false;
        // If no more workflows are applicable then true is returned, otherwise false is returned.

        RuntimeStatusDetail rsdCheckRules = eventContext.createRuntimeStatusDetail();
        rsdCheckRules.setDescription("statusDetail.workflow.checkForMoreRules", new Object[0]);
        eventContext.addStatusDetail(rsdCheckRules);
        // Get the next rule to be evaluated
        String workflowProcessDef = WorkflowApprovalPolicyHelper.getNextWorkflowProcessDefinition(event,
                eventContext);
        // The event is saved as PENDING whether or not another rule matched.
        PersistenceProviderFactory.getPersistenceProvider(event.getEnvironmentId()).saveObject(event, IMSState.PENDING,
                event.getEventId());
        if (workflowProcessDef == null) {
            changeState = true;
            TheContainer.logDebugMessage("No more rules remaining to be evaluated for " + event.getEventName() +
                    " id=" + ts.getTaskSessionId());
            RuntimeStatusDetail rsdNoWorkflows = eventContext.createRuntimeStatusDetail();
            rsdNoWorkflows.setDescription("statusDetail.workflow.noMoreRules", new Object[0]);
            eventContext.addStatusDetail(rsdNoWorkflows);
        } else {
            TheContainer.logDebugMessage("Rule with next highest priority was a match. Starting workflow process " +
                                    workflowProcessDef + " for " + event.getEventName() + " id=" +
                                    ts.getTaskSessionId());
            IWFSession session = null;

            try {
                session = WorkflowManager.getSystemWFSession(envOID);
            } catch (Exception ex) {
                TheContainer.logErrorMessage("Error connecting to Workflow Connector: " + ex.getMessage());
                // Failures here only record INVALID in next_state; no exception is raised at this
                // point.
                event.setAttribute("next_state", IMSState.INVALID.toString());
            }

            if (session == null) {
                TheContainer.logErrorMessage("Workflow session was null ");
                event.setAttribute("next_state", IMSState.INVALID.toString());
                return changeState;
            }
            IProcessDefinition po = InternalServiceAccessor.getWorkflowService().getWorkflowProcess(envOID,
                    workflowProcessDef);

            if (po == null) {
                session.logOut();
                runtimeStatusDetail(event, eventContext, "statusDetail.workflow.noProcessFound",
                                    new String[]{workflowProcessDef});
                event.setAttribute("next_state", IMSState.INVALID.toString());
                return changeState;
            }
            IProcessInstance job = session.createProcessInstance(envOID, po, null, eventContext.getSessionId());
            // Add some data fields to the job
            String sessionId = event.getEventId();
            // Null or empty values are sent as a single space rather than as an empty field.
            // Example: a null event id becomes " ".
            job.setDataField("ims-id", (sessionId != null && sessionId.length() != 0) ? sessionId : " ");
            job.setDataField("nete.NISWorkflowType", "workflow_ims");
            String descr = eventContext.getEventDescription();
            job.setDataField("nete.NISProcessTitle", (descr != null && descr.length() != 0) ? descr : " ");
            String environmentId = envOID;
            job.setDataField("ime-id", (environmentId != null && environmentId.length() != 0) ? environmentId
                                    : " ");
            // Tells the process whether the approval is mapped at task level or event level.
            if (event.isTaskEvent()) {
                job.setDataField("mapping-level", "task");
            } else {
                job.setDataField("mapping-level", "event");
            }
            // Set the APPROVAL_TYPE data field in the job so that it can be referred to from the User Selector Task.
            job.setDataField("APPROVAL_TYPE", event.getAttribute("APPROVAL_TYPE"));
            job.setDataField("RULE_BASED_WORKFLOW_RULE_ID", event.getAttribute("oid") );
            // Set the initiator
            String initiator = null;
            // If the initiator name cannot be read, it stays null and is still stored on the job.
            try {
                if (ts.getTSContext().getTask().isPublic()) {
                    initiator = ts.getTSContext().getSubject().getFriendlyName();
                } else {
                    // Initiator is the Admin
                    initiator = eventContext.getAdminFriendlyName();
                }
            } catch (Exception e) {
                // We need to handle this gracefully
                TheContainer.logDebugMessage("Failed to get Initiator name for " + event.getEventName());
            }
            job.setDataField("initiator", initiator);
            //Create a status detail message just before starting the job

            RuntimeStatusDetail rsdJobCreated = eventContext.createRuntimeStatusDetail();

            // The status detail names the new job before evaluate() starts it.
            rsdJobCreated.setDescription("statusDetail.workflow.processDefinitionCreated",
                                         new String[]{workflowProcessDef, job.getId().toString()});
            eventContext.addStatusDetail(rsdJobCreated);
            // Evaluate process.
            job.evaluate();

            // Add this job Id to the EventJobIDs attribute
            addJobToEvent(event, job);

            session.logOut();

            TheContainer.logWarningMessage("*** Starting workflow process " + workflowProcessDef
                + " for session-id=" + eventContext.getSessionId() + " Initiator ID: "
                + eventContext.getAdminUniqueName());

            // Persist the event as pending while waiting for the workflow to finish.
            PersistenceProviderFactory.getPersistenceProvider(event.getEnvironmentId()).saveObject(event, IMSState.PENDING,
                event.getEventId());
        }
        return changeState;
    }

    /**
     * Adds the newly created workflow process instance to the list of workflows that are being
     * evaluated for this event
     * @param event
     * @param job
     */
    private void addJobToEvent(IMSEvent event, IProcessInstance job) throws WorkflowException
    {
        // EventJobIDs accumulates one id per started process across all rules of the event. It is
        // created on first use.
        Vector<IWFObjectId> allJobs = (Vector<IWFObjectId>) event.getGenericAttributeValue("EventJobIDs");
        if (allJobs == null) {
            allJobs = new Vector<IWFObjectId>();
        }
        allJobs.add(job.getId());
        event.setAttribute("EventJobIDs", allJobs);
    }

    /**
     * Event was approved.
     */
    public void approve(Hashtable userData, String evtId, String envOID) throws RemoteException, Exception
    {

        IMSEvent event = getIMSEvent(evtId, envOID);
        TaskSession ts = event.getTaskSession();
        EventContext evtCtx = new WorkflowContextImpl(event, ts);
        // Lets see if this approve callback was associated with an approval policy - native approval.
        String approvalType = (String) userData.get("APPROVAL_TYPE");
        // A present APPROVAL_TYPE marks a native policy approval. Without it this is a pull-based
        // workflow and is approved directly.
        if (approvalType != null) {
            String approvalPolicyOid = (String) userData.get("RULE_BASED_WORKFLOW_RULE_ID");
            //retrieve the approval policy using the policy id
            ImsEnvironment env = InternalServiceAccessor.getEnvironmentService()
                    .getIMSEnvironmentObject(envOID);
            ApprovalPolicy policy = WorkflowApprovalPolicyHelper.getApprovalPolicy(env, approvalPolicyOid);
            // Violations whose workflow just finished are marked approved before the next rule is
            // tried.
            updateIdentityViolationPolicyStatus(userData, event, policy, IMSState.APPROVED);
            // False means a further workflow was started. Its own callback will continue the
            // chain, so nothing more happens here.
            if (!moveEventToNextState(event, evtCtx, ts, envOID)) {
                return;
            }
            // All rules are done, so violations still pending evaluation never got a workflow and
            // become NOWORKFLOW.
            updateIdentityViolationPolicyStatus(userData, event, policy, IMSState.UNKNOWN);
            //we are here when we are done with all native approvals
            IMSState curState = getFinalEventState(userData, event, IMSState.APPROVED, policy);
            updateIdentityViolationPolicyStatus(userData, event, policy, null);
            if (curState.equals(IMSState.APPROVED)) {
                this.updateEventApprovalInfo(userData, event, ts);
            } else {
                this.updateEventRejectInfo(userData, event, ts);
            }
        } else {
            //this is a pull based approval workflow
            this.updateEventApprovalInfo(userData, event, ts);
        }
    }

    /**
     * Event was rejected.
     */
    public void reject(Hashtable userData, String evtId, String envOID)
        throws RemoteException, Exception
    {
        IMSEvent event = getIMSEvent(evtId, envOID);
        TaskSession ts = event.getTaskSession();
        EventContext evtCtx = new WorkflowContextImpl(event, ts);
        // Lets see if this reject callback was associated with an approval policy - native approval.
        String approvalType = (String) userData.get("APPROVAL_TYPE");
        if (approvalType != null) {
            String approvalPolicyOid = (String) userData.get("RULE_BASED_WORKFLOW_RULE_ID");
            //retrieve the approval policy using the policy id
            ImsEnvironment env = InternalServiceAccessor.getEnvironmentService()
                    .getIMSEnvironmentObject(envOID);
            ApprovalPolicy policy = WorkflowApprovalPolicyHelper.getApprovalPolicy(env, approvalPolicyOid);
            // Rejection is recorded on the violations and the event is saved before deciding how
            // far the rejection reaches.
            updateIdentityViolationPolicyStatus(userData, event, policy, IMSState.REJECTED);
            PersistenceProviderFactory.getPersistenceProvider(event.getEnvironmentId()).saveObject(event, event.getState(), event.getEventId());
            // Unless the policy is ON_DIRTY and the event is not a task event, one rejection
            // rejects the whole event.
            if (!(policy.getApprovalEvaluationType().equals(ApprovalEvaluationType.ON_DIRTY) && !event
                        .isTaskEvent())) {
                this.updateEventRejectInfo(userData, event, ts);
                return;
            }
            // Under ON_DIRTY only the attributes in the rule's scope are undone, and the remaining
            // rules are still evaluated.
            revertRejectedAttrs(userData, event, policy);
            if (!moveEventToNextState(event, evtCtx, ts, envOID)) {
                return;
            }
            //we are here when we are done with all native approvals
            IMSState curState = getFinalEventState(userData, event, IMSState.REJECTED, policy);
            if (curState.equals(IMSState.APPROVED)) {
                this.updateEventApprovalInfo(userData, event, ts);
            } else {
                this.updateEventRejectInfo(userData, event, ts);
            }
        } else {
            //this is a pull based rejection wherein the workflow task is rejected
            this.updateEventRejectInfo(userData, event, ts);
        }
    }

    /**
     * Sends a mail to the user using the MailTemplate and the MailProviderService.
     *
     * @param state  - Event state to trigger the mail. Must be a valid IMS state. State Variables in
     *               com.talbevel.ims.IMSState
     * @param envOID - the environment to operate on
     * @return void
     */
    public void sendMail(IMSState state, String to, String cc, String bcc, String customTemplateName, String evtId, String envOID)
        throws RemoteException, Exception
    {
        // Unlike the approve and reject paths, mail failures here are passed to the caller.
        IMSEvent event = getIMSEvent(evtId, envOID);
        TaskSession ts = event.getTaskSession();
        EmailProviderService emailProviderService = InternalServiceAccessor
            .getEmailProviderService();
        MailTemplate mt = new MailTemplate(emailProviderService, ts);
        mt.processTemplate(event, state, to, cc, bcc, customTemplateName);
    }

    /**
     * @param userName    user name
     * @param envOid      - the environment to operate on
     * @param attributes  - attributes of the user to return
     * @return User
     */
    public User getUser(String userName, Vector attributes, String envOid) throws RemoteException, Exception
    {
        UserProvider userProvider = InternalServiceAccessor.getUserProvider(envOid);
        // Return all the  user attributes
        if (attributes == null) {
            // A null attribute list asks the provider for all user attributes.
            return userProvider.findUser(userName, null);
        }
        return userProvider.findUser(userName, attributes.elements());
    }

    public Vector getDelegatedUsers(String userUniqueName, String envOid) throws RemoteException, Exception{
        // Matches users whose delegators value starts with the given unique name followed by the
        // fixed suffix appended here.
        AttributeExpression attrExpression = new AttributeExpression("%DELEGATORS%", OperatorType.STARTSWITH, userUniqueName+"#%$");
        UserFilter userFilter = new UserFilter(attrExpression);
        OrgMembershipConstraint orgMembConstraint = new OrgMembershipConstraint();
        // Only these four attributes are requested for each returned user.
        AttributeRightsCollection selectAttrs = new AttributeRightsCollection();
        AttributeRight rightEntry = new AttributeRight("%USER_ID%", PermissionType.READONLY);
        selectAttrs.addEntry(rightEntry);
        rightEntry = new AttributeRight("%FULL_NAME%", PermissionType.READONLY);
        selectAttrs.addEntry(rightEntry);
        rightEntry = new AttributeRight("%EMAIL%", PermissionType.READONLY);
        selectAttrs.addEntry(rightEntry);
        rightEntry = new AttributeRight("%DELEGATORS%", PermissionType.READONLY);
        selectAttrs.addEntry(rightEntry);
        UserProvider userProvider = InternalServiceAccessor.getUserProvider(envOid);
        return userProvider.findUsers(userFilter, orgMembConstraint, selectAttrs);
    }

    /**
     * @param groupName    group name
     * @param envOid      - the environment to operate on
     * @param attributes  - attributes of the group to return
     * @return Group
     */
    public Group getGroup(String groupName, Vector attributes, String envOid) throws RemoteException, Exception
    {
        GroupProvider provider = InternalServiceAccessor.getGroupProvider(envOid);
        // Unlike getUser, attributes must be non-null here because elements() is called on it
        // directly.
        return provider.findGroup(groupName, attributes.elements());
    }

    /**
     * @param orgName    - org name
     * @param envOid  - the environment to operate on
     * @param attributes  - attributes of the org to return
     * @return Organization
     */
    public Organization getOrganization(String orgName, Vector attributes, String envOid)
        throws RemoteException, Exception
    {
        OrganizationProvider provider = InternalServiceAccessor.getOrgProvider(envOid);
        // attributes must be non-null, as in getGroup.
        return provider.findOrg(orgName, attributes.elements());
    }

    /**
     * @param roleName    role name
     * @param envOid  - the environment to operate on
     * @return AdminRole
     */
    public AdminRole getAdminRole(String roleName, String envOid) throws RemoteException, Exception
    {
        AdminRoleProvider provider = InternalServiceAccessor.getAdminRoleProvider(envOid);
        return provider.findAdminRole(roleName);
    }

    /*
    * Provides the user's admin roles membership(used by the approverResolver).
    *
    * @param username user's name
    * @param envOid the environment to operate on
    * @return a collection of all admin roles ids(ID_META_ATTR) that the user
    * was assigned to as a member
    */
    public Vector getUserAdminRolesMembership(String username,String envOid)throws RemoteException, Exception
    {
        UserProvider provider=InternalServiceAccessor.getUserProvider(envOid);
        User user=provider.findUser(username,null);
        return user.getAdminRolesMember();
    }

    /*
    * Provides the user's admin roles administration (used by the approverResolver).
    *
    * @param username user's name
    * @param envOid the environment to operate on
    * @return a collection of all admin roles ids(ID_META_ATTR) that the user
    * was assigned to as an Administrator
    */
    public Vector getUserAdminRolesAdministrators(String username,String envOid)throws RemoteException, Exception
    {
        UserProvider provider=InternalServiceAccessor.getUserProvider(envOid);
        User user=provider.findUser(username,null);
        return user.getAdminRolesAdministrator();
    }

    /*
    * Provides the user's Prov roles membership(used by the approverResolver).
    *
    * @param username user's name
    * @param envOid the environment to operate on
    * @return a collection of all Prov roles ids(ID_META_ATTR) that the user
    * was assigned to as a member
    */
    public Vector getUserProvisioningRolesMembership(String username,String envOid)throws RemoteException, Exception
    {
         UserProvider provider=InternalServiceAccessor.getUserProvider(envOid);
        User user=provider.findUser(username,null);
        return user.getProvisioningRolesMember();
    }

    /*
    * Provides the user's Prov roles administrators(used by the approverResolver).
    *
    * @param username user's name
    * @param envOid the environment to operate on
    * @return a collection of all Prov roles ids(ID_META_ATTR) that the user
    * was assigned to as an Administrator
    */
    public Vector getUserProvisioningRolesAdministrators(String username,String envOid)throws RemoteException, Exception
    {
        UserProvider provider=InternalServiceAccessor.getUserProvider(envOid);
        User user=provider.findUser(username,null);
        return user.getProvisioningRolesAdministrator();
    }

    /*
    * Provides the user's groups the user was assigned to(used by the approverResolver).
    *
    * @param username user's name
    * @param envOid the environment to operate on
    * @return a collection of all group ids(ID_META_ATTR) that the user
    * was assigned to
    */
    public Vector getUserGroups(String username,String envOid)throws RemoteException, Exception
    {
         UserProvider provider=InternalServiceAccessor.getUserProvider(envOid);
        User user=provider.findUser(username,null);
        Vector attrs=new Vector();
         // Only the group name attribute is requested for each group.
         attrs.add("%GROUP_NAME%");
        return user.getGroups(attrs.elements());
    }

    /*
    * Provides the user's accounts(used by the approverResolver).
    *
    * @param username user's name
    * @param envOid the environment to operate on
    * @return a collection of all accounts ids(ID_META_ATTR) that the user
    * has an account on
    */
    public Vector getUserAccounts(String username,String envOid)throws RemoteException, Exception
    {
        UserProvider provider=InternalServiceAccessor.getUserProvider(envOid);
        User user=provider.findUser(username,null);
        return user.getAccounts();
    }

    // Helper methods -------------------------------------------------------------------------------------------------

    /**
     * @param evtId - Event id
     * @param envOID - the environment to operate on
     * @return IMSEvent object from the OID passed in
     */
    private IMSEvent getIMSEvent(String evtId, String envOID) throws Exception {
        // load the event from the persistence provider
        return PersistenceProviderFactory.getPersistenceProvider(envOID)
                .getEvent(evtId);
    }

   /**
    * Returns a comma delimited representation of a String Vector.
    *
    * @param userList an array of user names
    * @return a comma delimited representation of a String Vector
    *
    */
   public String getFormatUserList(Vector userList) throws java.rmi.RemoteException, java.lang.Exception
   {
      return UtilMethods.formatUserList(userList);
   }

    /**
     * Create a runtime status detail.
     * @param event - event that had some statys
     * @param evtCtx - event context to add status to.
     * @param keyBase - key to lookup and base of parameter key
     * @param parms - possible parameters for key formatting.
     * @throws Exception
     */
    private void runtimeStatusDetail(IMSEvent event, EventContext evtCtx, String keyBase, Object[] parms) throws Exception
    {

        // The message is written to the status details, the warning log and the event's error
        // collection. The same key is looked up in the IMSResources bundle.
        RuntimeStatusDetail rsd = evtCtx.createRuntimeStatusDetail();
        rsd.setDescription(keyBase, parms);
        TheContainer.logWarningMessage(rsd.getDescription());
        evtCtx.addStatusDetail(rsd);

        TaskErrorObject teo = new TaskErrorObject(Localizer.getInstance().getLocale(), "resourceBundles.IMSResources", keyBase, /* Key */
                parms, /* params */
                null, /* extra */
                ProcessStep.UNKNOWN, ErrorLevel.ERROR, null /* exception */
                );
        // The error collection is created if the event does not have one yet.
        TaskErrorCollection tec = event.getErrorCollection(true /* Always create */);
        tec.addErrorObject(teo);
    }

    /**
     * Gets the current timeout value.
     * A negative timeout value implies that the timeout is not configured
     */
    public int getTimeout(String evtId, Hashtable userData, String wfApprovalTaskName, String envOID) throws Exception {
        // Stays -1 (not configured) when there is no PARTICIPANT_ID or no valid policy. Unlike
        // getParticipants, there is no global-policy retry here.
        int timeout = -1;
        IMSEvent event = getIMSEvent(evtId, envOID);
        event.getTaskSession();
        String partReqId = (String) userData.get("PARTICIPANT_ID");
        if (!UtilMethods.empty(partReqId)) {
            Hashtable eventAttributes = event.getAttributes();
            ParticipantPolicy policy = null;
            String prefix =   WorkflowApprovalPolicyHelper.getEventPrefix(event, userData);
            policy = ParticipantPolicy.readEventParticipantPolicy(prefix, partReqId, eventAttributes);
            if (policy != null && policy.valid()) {
                timeout = policy.getTimeout();
            }
        }
        return timeout;
    }

    /**
     * Re-submits a failed provisioning event, optionally with a new failure reason.
     *
     * @param evtId            - id of the current event
     * @param failedEventId    - id of the failed event
     * @param envOID           - the environment to operate on
     * @param newFailureReason - failure reason to set on the failed event, if not null
     */
    public void processManualActivityEvent(String evtId, String failedEventId, String envOID, String newFailureReason) throws RemoteException, Exception {

        IMSEvent event = getIMSEvent(evtId, envOID);

        ProvisioningTransactionProtectionHelper provTransxnHelper = null;
        try {
            String provHelperClassName = "com.ca.identitymanager.plugins.ProvisioningTransactionProtectionHelperImpl";
            // The helper is loaded by name through the console class loader. Any loading or
            // construction failure becomes one generic exception.
            Class providerClass = InternalServiceAccessor.getConsoleClassLoader().loadClass(provHelperClassName);
            Constructor constructor = providerClass.getConstructor();
            provTransxnHelper = (ProvisioningTransactionProtectionHelper) constructor.newInstance();
        } catch (Exception ex) {
            throw new Exception("provisioningRetryOperationAlertCondition:Could not load class:ProvisioningTransactionProtectionHelperImpl");
        }

        //retrieve the failed event

        IMSEvent failedEvent = (IMSEvent) provTransxnHelper.getFailedEvent(event, failedEventId);
        if (newFailureReason != null)
            provTransxnHelper.setFailureReasonOnEvent(failedEvent, newFailureReason);
        // The resubmitted event keeps the failed event's id rather than taking a new one.
        failedEvent.setEventId(failedEventId);
        // Stores "false" in the event's execute attribute before it is resubmitted.
        failedEvent.setAttribute("execute", "false");
        failedEvent.setLocalizedDescription(provTransxnHelper.getTitleType(failedEvent), new Object[]{provTransxnHelper.getFailedOperationOnEvent(failedEvent)});
        // A primary current event restarts the failed event as a primary event. Otherwise it is
        // queued as a secondary event on the current task session.
        if (event.isPrimaryEvent()) {
            failedEvent.setPrimaryEvent(true);
            PersistenceProviderFactory.getPersistenceProvider(event.getEnvironmentId()).startEvent(failedEvent);
        } else {
            TaskSession ts = event.getTaskSession();
            ts.enqueueSecondaryEvent(failedEvent);
        }
        return;
    }
}
