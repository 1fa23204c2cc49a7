/*
 * Connects IMS task sessions to the workflow engine. It builds approval task sessions for work
 * items, checks that the acting administrator may still handle a work item, and works out whether
 * an item is available to a user, directly or through delegation. It also assembles worklists that
 * merge in delegators' items, lists process definitions and participant requests, and cancels an
 * event's active process. Workflow sessions come from WorkflowManager and are released in finally
 * blocks, and the delegation lookups share the static attribute list. getWorkflowTaskSession
 * expects the process instance to carry an "ims-id" data field that matches a persisted event, and
 * validateATSSecurity reads the work item and workflow.* attributes that were placed on the task
 * session beforehand.
 */
package com.talbevel.ims.businessprocess;

import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.bootstrap.Service;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.exception.WorkflowOperationException;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.tabhandlers.ApproveRelationshipTabHandler;
import com.talbevel.ims.tabhandlers.DelegationDateUtils;
import com.talbevel.ims.tabhandlers.ProfileTabHandlerBase;
import com.talbevel.ims.tabhandlers.TabHandler;
import com.talbevel.ims.tabhandlers.WorkListTabHandler;
import com.talbevel.ims.task.TSContextImpl;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.task.TaskSessionImpl;
import com.talbevel.ims.util.I18N;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.ims.util.WorkflowApprovalPolicyHelper;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.metadata.ScreenField;
import com.talbevel.llsdk6.imsapi.metadata.Tab;
import com.talbevel.llsdk6.imsapi.metadata.TabDefinition;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.provider.TabDefinitionProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.portal.service.workflow.core.IFilter;
import com.talbevel.portal.service.workflow.core.IProcessDefinition;
import com.talbevel.portal.service.workflow.core.IProcessInstance;
import com.talbevel.portal.service.workflow.core.IWFObjectList;
import com.talbevel.portal.service.workflow.core.IWFSession;
import com.talbevel.portal.service.workflow.core.IWorkItem;
import com.talbevel.portal.service.workflow.core.ParticipantPolicy;
import com.talbevel.portal.service.workflow.core.ParticipantRequest;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.talbevel.portal.service.workflow.core.impl.approval.ApprovalProcessDefinition;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * startUp and shutdown do nothing, so no engine state is kept between calls; each method that
 * opens a workflow session gets it from WorkflowManager and releases it in a finally block on
 * every return path.
 */
public class WorkflowServiceImpl extends Service implements WorkflowService, AttributeNames {

    /**
     * Maximum length of the transaction id built from the event id and the
     * work item id.
     */
    protected static final int EVENT_ID_LENGTH = 50;

    private Boolean wfAvailable = null;

    /**
     * User attributes needed to evaluate delegation.
     */
    private static final List<String> delegateUserAttributes = Collections.unmodifiableList(Arrays.asList(new String[] { "%USER_ID%",
            "%USER_RDN%", "%USER_DN%", "%ORG_MEMBERSHIP%", "%ORG_MEMBERSHIP_NAME%", "%DELEGATORS%" }));

    /**
     * Default constructor that calls the super with the name of this service.
     */
    public WorkflowServiceImpl() throws Exception {
        super("WorkflowService");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talbevel.ims.bootstrap.Service#startUp()
     */
    @Override
    public void startUp() throws Exception {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talbevel.ims.bootstrap.Service#shutdown()
     */
    @Override
    public void shutdown() throws Exception {
    }

    /**
     * Builds the approval task session for one work item in four steps. It resolves the IMS event
     * through the process instance's ims-id, chooses the approval admin task (a participant policy
     * can override the activity's TASK_TAG, and the activity name is the last resort), and checks
     * that the task's action type fits the event kind. It then creates a top-level or nested
     * session, attaches the work item, and checks the approval screen against rule-based scoped
     * attributes.
     */
    public TaskSession getWorkflowTaskSession(User user, String envOID, IWorkItem wi, TaskSession parentTaskSession) throws Exception {

        user.getUniqueName();
        String activityName = wi.getName();
        String workItemId = wi.getId().toString();
        TheContainer.logDebugMessage("In GetWorkflowTaskSession with user " + user.getUniqueName() + " activity name " + activityName
                + " work item " + workItemId);

        // The id keeps only the first 50 characters. For example, a 48-character ims-id, then "|",
        // then work item "1234" makes 53 characters; the last three are cut, leaving the ims-id,
        // "|" and "1". Short ids such as "abc" and "17" give "abc|17" unchanged.
        StringBuilder txnId = new StringBuilder();
        // The txn id is built from the event id and the work item id
        IProcessInstance job = wi.getProcessInstance();
        // This data field is the only link from the process instance back to the persisted IMS
        // event, and the same value is used as the key for getEvent below.
        String imsId = job.getDataField("ims-id");
        // If the data field has not been set on the process instance, then we
        // need to throw an error
        if (imsId == null) {
            throw new Exception("Unable to locate ims-id for " + wi.getId().toString());
        }
        TheContainer.logDebugMessage("Retrieving Event with ims-id= " + imsId);
        txnId.append(imsId);
        txnId.append("|");
        txnId.append(workItemId);

        // we need not have txn id greater then 50 characters
        if (txnId.length() > EVENT_ID_LENGTH) {
            txnId.delete(EVENT_ID_LENGTH, txnId.length());//removing chars more than 50
        }
        // The event is read from the persistence provider of the given environment. A missing
        // event stops the method before any task lookup, so no session is ever created without an
        // event.
        IMSEvent evt = PersistenceProviderFactory.getPersistenceProvider(envOID).getEvent(imsId);
        if (evt != null) {
            TheContainer.logDebugMessage("In GetWorkflowTaskSession Retrieved event: " + evt.getEventName());
        } else {
            throw new Exception("Unable to locate IMS Event with id=" + imsId);
        }
        TheContainer.logDebugMessage("Retrieved Event " + evt.getDescription());

        // The participant policy can override the approval task to be used
        String taskTag = wi.getActivityDataField("TASK_TAG");
        String participantId = wi.getActivityDataField("PARTICIPANT_ID");

        // The policy is read using a prefix derived from the event and the process data fields.
        // taskTag is replaced only when a policy is found and valid() returns true; otherwise the
        // activity's TASK_TAG stays in force.
        if (!UtilMethods.empty(participantId)) {
            ParticipantPolicy policy = null;
            String prefix = WorkflowApprovalPolicyHelper.getEventPrefix(evt, job.getDataFields());
            policy = ParticipantPolicy.readEventParticipantPolicy(prefix, participantId, evt.getAttributes());
            if (policy != null) {
                // Test if we have value
                if (policy.valid()) {
                    // If a value is specified for the approval task, use that
                    taskTag = policy.getApprovalTaskName();
                }
            }
        }

        // A non-empty tag takes precedence over the activity name. A null result raises message
        // key 4300 with the tag that was tried as its argument.
        AdminTask wat = getWorkflowApprovalTask(envOID, activityName, taskTag);
        if (wat == null) {
            TheContainer.logErrorMessage("Unable to find workflow task for activity " + activityName);
            throw new IMSException("4300", new Object[] { taskTag });
        }

        // If different action type from the incoming event
        if (evt.isTaskEvent()) {
            if (wat.getActionType() == ActionType.APPROVE_EVENT) {
                throw new IMSException("3400", new Object[] { wat.getTaskTag() });
            }
        } else {
            if (wat.getActionType() == ActionType.APPROVE_TASK) {
                throw new IMSException("3401", new Object[] { wat.getTaskTag() });
            }
        }

        TaskSessionImpl workflowTaskSessionImpl = null;
        try {
            // Without a parent the session stands alone. With a parent it is created as a nested
            // session through TaskService, and the result is cast to TaskSessionImpl. Both paths
            // receive the same transaction id and event. Any exception here, including from
            // setAttribute, is rethrown as message key 4121 with taskTag.
            if (parentTaskSession == null) {
                workflowTaskSessionImpl = new TaskSessionImpl(envOID, wat, user, txnId.toString(), evt);
            } else {
                TaskService tService = InternalServiceAccessor.getTaskService();
                workflowTaskSessionImpl = (TaskSessionImpl) tService.createNestedTaskSession(parentTaskSession, wat,
                        0, user, evt, txnId.toString());
            }
            // The id is stored as a plain attribute, and the work item object is attached just
            // below with UtilMethods.setWorkItem. validateATSSecurity later reads it back through
            // UtilMethods.getWorkItem.
            workflowTaskSessionImpl.setAttribute("workItemId", workItemId);

        } catch (Exception e) {
            throw new IMSException("4121", new Object[] { taskTag });
        }
        UtilMethods.setWorkItem(workflowTaskSessionImpl, wi);

        // This check runs last, on the fully built session. If it throws, the caller never
        // receives the session.
        checkApprovalTaskScreenForRuleBasedWF(workflowTaskSessionImpl);

        return workflowTaskSessionImpl;
    }

    /**
     * Applies only to approval sessions whose work item has scoped policy attributes. It gathers
     * the associated attribute names of every field on profile tab handlers. The check passes when
     * at least one scoped attribute is among them, and otherwise throws message key 4140. For
     * example, scoped [A, B] against fields [B, C] passes, while scoped [A] against fields [C]
     * throws.
     */
    private void checkApprovalTaskScreenForRuleBasedWF(TaskSession ts) throws Exception {
        if (ts.isApprovalSession()) {
            Vector scopedAttributes = WorkflowApprovalPolicyHelper.getScopedAttributesForWorkitem(ts);
            if (scopedAttributes.size() > 0) {
                boolean doesScreenContainScopedAttr = false;
                Vector allProfileFieldNames = new Vector();

                for (int i = 0; i < ts.getTabHandlers().size(); i++) {
                    TabHandler tabHandler = (TabHandler) ts.getTabHandlers().elementAt(i);
                    // we need to exclude relationship screens from the check
                    // since their value is not part of complete event
                    // definition object
                    if (tabHandler instanceof ProfileTabHandlerBase) {
                        Vector allFields = tabHandler.getFields();
                        for (int k = 0; k < allFields.size(); k++) {
                            ScreenField sf = (ScreenField) allFields.elementAt(k);
                            allProfileFieldNames.add(sf.getAssociatedAttributeName());
                        }
                    } else if (tabHandler instanceof ApproveRelationshipTabHandler) {// if any relationship screen exist we can't perform the check
                        // One relationship approval tab anywhere in the session cancels the whole
                        // check, even if profile fields were already collected. Tab handlers of
                        // other types are ignored.
                        return;
                    }
                }
                // Every scoped attribute is tested even after a match is found; a single match is
                // enough to pass.
                for (int j = 0; j < scopedAttributes.size(); j++) {
                    if (allProfileFieldNames.contains(scopedAttributes.elementAt(j))) {
                        doesScreenContainScopedAttr = true;
                    }
                }
                if (!doesScreenContainScopedAttr) {
                    TheContainer
                            .logErrorMessage("Attributes contained in the approval policy for this workflow rule is not present on the approval screen. Approver has nothing to approve/reject");
                    throw new IMSException("4140", new Object[0]);
                }
            }
        }
    }

    /**
     * Only records the approval action on the session under ACTION_PERFORMED and returns the same
     * session object; the workflow engine is not contacted here.
     */
    public TaskSession notifyWorkflow(TaskSession ts, String approvalAction) throws Exception {
        ts.setAttribute("ACTION_PERFORMED", approvalAction);

        return ts;
    }

    /**
     * The activity name is used only when the tag is empty. It is not a fallback when a non-empty
     * tag matches nothing. When both are empty, no lookup runs and null is returned.
     * NoSuchObjectException is swallowed and yields null, while other provider exceptions
     * propagate.
     */
    public AdminTask getWorkflowApprovalTask(String envOID, String workflowActivityName, String taskTag) throws Exception {
        AdminTask wat = null;

        AdminTaskProvider atp = InternalServiceAccessor.getAdminTaskProvider(envOID);
        if (!UtilMethods.empty(taskTag)) {
            TheContainer.logDebugMessage("Looking for Workflow Approval Task with tag, fetched from User Data in the workflow process: "
                    + taskTag);
            try {
                wat = atp.findByTag(taskTag);
            } catch (NoSuchObjectException ne) {
                TheContainer.logDebugMessage("Could not find Workflow Approval Task with this Tag Name.");
            }
            if (wat != null) {
                TheContainer.logDebugMessage("Found Workflow Approval Task with this Tag Name.");
            }
        } else if (!UtilMethods.empty(workflowActivityName)) {
            TheContainer.logDebugMessage("Looking for Workflow Approval Task using the workflow activity name: " + workflowActivityName);
            try {
                wat = atp.findAdminTask(workflowActivityName);
            } catch (NoSuchObjectException ne) {
                TheContainer.logDebugMessage("Could not find Workflow Approval Task with this Activity Name.");
            }
            if (wat != null) {
                TheContainer.logDebugMessage("Found Workflow Approval Task with this Activity Name.");
            }
        }

        if (wat == null) {
            TheContainer.logErrorMessage("Could not find Workflow Approval Task ");
        }
        return wat;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talbevel.ims.businessprocess.WorkflowService#validateATSSecurity
     * (com.talbevel.ims.task.TaskSession)
     */
    @SuppressWarnings("unchecked")
    public void validateATSSecurity(TaskSession taskSession) {
        // Verifies that the session's administrator may still act on its work item. Every failed
        // check goes through accessDenied, which throws, so the first failure ends the method.
        // There are two modes: the administrator acts on their own work items, or, when
        // workflow.adminTaskSession is set, on another user's worklist through an admin task
        // identified by workflow.worklist.task.tag.
        try {
            UserProvider up = InternalServiceAccessor.getUserProvider(taskSession.getIMSEnvironment());

            // Read-only rights on the id, RDN, DN and delegators are added to the administrator.
            // They are also used to load the owner and the delegator, so names and delegator lists
            // are present for the comparisons and for DelegationDateUtils.isDelegateFor.
            AttributeRightsCollection attrs = new AttributeRightsCollection();
            attrs.addEntry(new AttributeRight("%USER_ID%", PermissionType.READONLY));
            attrs.addEntry(new AttributeRight("%USER_RDN%", PermissionType.READONLY));
            attrs.addEntry(new AttributeRight("%USER_DN%", PermissionType.READONLY));
            attrs.addEntry(new AttributeRight("%DELEGATORS%", PermissionType.READONLY));

            String envOid = taskSession.getIMSEnvironment();
            AdminTaskProvider atp = InternalServiceAccessor.getAdminTaskProvider(envOid);
            SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(envOid);
            TabDefinitionProvider tdp = InternalServiceAccessor.getTabDefinitionProvider(envOid);
            // Only the presence of the attribute matters; its value is never read.
            boolean adminTaskSession = taskSession.getAttribute("workflow.adminTaskSession") != null;

            // admin task path produces a different admin and different task
            User admin = taskSession.getAdministrator();
            admin.addAttributes(attrs);

            User workItemOwner;
            AdminTask adminTask;
            // In admin-task mode the owner is loaded from workflow.effectiveAdmin.dn. Otherwise
            // the administrator is the owner, and adminTask is left null because only the
            // admin-task block below uses it.
            if (adminTaskSession) {
                workItemOwner = up.findUser(taskSession.getAttribute("workflow.effectiveAdmin.dn"), attrs.getAttributes());
                adminTask = atp.findByTag(taskSession.getAttribute("workflow.worklist.task.tag"));
            } else {
                workItemOwner = admin;
                adminTask = null; // not needed
            }

            // Delegation is signalled only by the presence of workflow.delegatedFrom.dn, and the
            // delegator is loaded from that DN with the same attributes.
            boolean delegated = taskSession.getAttribute("workflow.delegatedFrom.dn") != null;
            User delegator = null;
            if (delegated) {
                delegator = up.findUser(taskSession.getAttribute("workflow.delegatedFrom.dn"), attrs.getAttributes());
            }

            // check if work item is assigned to effective admin or delegate
            IWorkItem workItem = UtilMethods.getWorkItem(taskSession);
            String workItemID = workItem.getId().toString();
            // The checks run in order. An item in the OPEN state, which this class treats as
            // reserved, must be reserved by the owner, whatever the delegation state. A delegated
            // item needs the owner to be a current delegate of the delegator and the item to be
            // available to the delegator. Any other item must be assigned directly to the owner.
            if (workItem.getState() == IWorkItem.WORK_STATE_OPEN) {
                // reserved - can only reserve or unreserve to the admin
                String reservedBy = I18N.decodeWFUserID(workItem.getReservedBy()).friendlyName;
                if (!workItemOwner.getFriendlyName().equals(reservedBy)) {
                    accessDenied(workItemID, "Workitem " + workItemID + " was supposed to be reserved to "
                            + workItemOwner.getFriendlyName() + " but wasn't.");
                }
            } else if (delegated) {
                // if already delegated, then it must be assigned to the
                // appropriate delegate
                if (!DelegationDateUtils.isDelegateFor(workItemOwner, delegator.getUniqueName())) {
                    accessDenied(workItemID, "User " + workItemOwner.getFriendlyName() + " was supposed to be a delegate of "
                            + delegator.getFriendlyName() + " but wasn't.");
                }
                // isItemAvailable is called with throwException false, so an unavailable item
                // comes back as false and the refusal is made here through accessDenied.
                if (!isItemAvailable(new WorkflowUser(delegator), workItemID, true, false)) {
                    accessDenied(workItemID, "Workitem " + workItemID + " was supposed to be assigned to delegator "
                            + delegator.getFriendlyName() + " but wasn't.");
                }
            } else {
                if (!isItemAvailable(new WorkflowUser(workItemOwner), workItemID, false, false)) {
                    accessDenied(workItemID, "Workitem " + workItemID + " was supposed to be assigned to "
                            + workItemOwner.getFriendlyName() + " but wasn't.");
                }
            }

            // In admin-task mode the administrator must still hold the task and have scope over
            // the owner. The task must also carry a worklist tab whose configuration neither hides
            // the tab nor makes delegated items read-only.
            if (adminTaskSession) {
                // check that user still has associated admin task
                if (!sp.canAdminExecuteTask(admin, adminTask)) {
                    accessDenied(workItemID, "User " + admin.getFriendlyName() + " was supposed to have task " + adminTask.getTaskTag()
                            + " but didn't.");
                }

                // check that we have scope over work item == scope over owner
                TSContext tsContext = new TSContextImpl(adminTask, admin, envOid);
                Vector wio = new Vector(1);
                wio.add(workItemOwner);

                // Scope is tested on a one-element list holding the owner, because scope over the
                // work item is judged as scope over its owner.
                if (!sp.canAdminExecuteTaskOnObjects(tsContext, wio)) {
                    accessDenied(workItemID, "Admin " + admin.getFriendlyName() + " was supposed to have scope over user "
                            + workItemOwner.getFriendlyName() + " in task " + adminTask.getTaskTag() + " but didn't");
                }

                // get worklist tab
                TabDefinition worklistTabDefinition = null;
                // The worklist tab definition is the first one whose tab class, page class and
                // config page class all match the three names below; the search stops at that
                // match.
                java.util.Collection definitions = tdp.getTabDefinitions();
                Iterator d = definitions.iterator();
                while (d.hasNext()) {
                    TabDefinition def = (TabDefinition) d.next();
                    if (def.getTabClassname().equals(WorkListTabHandler.class.getName())
                            && def.getTabPageClassname().equals("com.talbevel.webapp.page.special.WorkListItems")
                            && def.getConfigPageClassname().equals("com.talbevel.webapp.page.special.WorklistTabConfig")) {
                        worklistTabDefinition = def;
                        break;
                    }
                }

                // the worklist tab must exist
                Vector worklistTabs = adminTask.getTabs(worklistTabDefinition);
                if (worklistTabs.size() == 0) {
                    accessDenied(workItemID, "Admin task " + adminTask.getTaskTag()
                            + " was supposed to have a worklist tab, but it didn't.");
                }

                // check worklist tab configuration
                Tab worklistTab = (Tab) worklistTabs.firstElement();
                PropertyDict tabConfig = worklistTab.getLinkedDataDict("Config");

                // delegated items always appear under the worklist tab
                boolean delegatedItemsAppear = true;
                // Missing keys default to false. For example, "1" or "TRUE" reads as true, and
                // "yes" reads as false.
                boolean delegatedItemsReadOnly = getPDValue(tabConfig, "DelegatedItemsReadOnly", false);
                boolean tabHidden = getPDValue(tabConfig, "Hide", false);

                // basically, we need to make sure the worklist tab is valid
                // for what we're doing
                // (for now, if it's hidden, then its invalid)
                // beyond that, if the work item is supposed to be delegated, it
                // must appear
                if (tabHidden) {
                    accessDenied(workItemID, "Worklist tab in task " + adminTask.getTaskTag()
                            + " was hidden, making this task not a valid admin task.");
                }
                if (delegated) {
                    if (!delegatedItemsAppear) {
                        accessDenied(workItemID, "Worklist tab in task " + adminTask.getTaskTag()
                                + " has its delegated items hidden, making it not a valid admin task");
                    }
                    if (delegatedItemsReadOnly) {
                        accessDenied(workItemID, "Worklist tab in task " + adminTask.getTaskTag()
                                + " has its delegated items read-only, making it not a valid admin task");
                    }
                }
            }
        } catch (Exception e) {
            // IMSExceptions, including those thrown by accessDenied, pass through unchanged. Any
            // other exception becomes an access denial with the work item id "unknown".
            if (e instanceof IMSException) {
                throw (IMSException) e;
            }

            accessDenied("unknown", "Exception during security evaluation: " + e.getLocalizedMessage());
            TheContainer.logDebugThrowable(e);
        }
    }

    /**
     * Always throws. The detailed reason goes only to the warning log, while the exception the
     * caller sees carries message key 4132 and no arguments.
     */
    private void accessDenied(String workItemID, String message) {
        TheContainer.logWarningMessage("Security violation in approval task session for workitem ID " + workItemID + ": " + message);
        throw new IMSException("4132", null);
    }

    /**
     * A present value counts as true only when it is exactly "1" or equals "true" in any letter
     * case. For example, "True" gives true, while "0", "yes" or an empty string give false.
     */
    private boolean getPDValue(PropertyDict pd, String key, boolean dflt) {
        if (pd.containsKey(key)) {
            String val = pd.getString(key);
            return val.equals("1") || val.equalsIgnoreCase("true");
        } else {
            return dflt;
        }
    }

    /**
     * Returns 0 if available, 1 if available through delegation, 2 if reserved
     * by someone else, 3 if not assigned, 4 if cancelled and 5 if closed.
     */
    public int getItemAvailability(WorkflowUser wfUser, String workItemId, boolean considerDelegation) throws Exception {
        // The order of the checks decides the result. Completion is tested first, then
        // cancellation (an inactive process or a canceled item), then reservation, then direct
        // assignment, and delegation last. For example, a completed item in a cancelled process
        // reports completed, and an item reserved by someone else reports reserved-by-other even
        // when delegation would have made it available.
        IWFSession wfSession = null;

        try {
            wfSession = WorkflowManager.getUserWFSession(wfUser);
            IWorkItem workItem = wfSession.getWorkItem(workItemId);

            int workitemState = workItem.getState();

            if (workitemState == IWorkItem.WORK_STATE_COMPLETE) {
                return WORKITEM_COMPLETED;
            }

            boolean isCancelled = false;
            IProcessInstance procInst = workItem.getProcessInstance();

            if (procInst.getState() != IProcessInstance.PROC_STATE_ACTIVE) {
                isCancelled = true;
            }

            if (workitemState == IWorkItem.WORK_STATE_CANCELED) {
                isCancelled = true;
            }

            if (isCancelled) {
                return WORKITEM_NONEXISTENT;
            }

            boolean reserved = workitemState == IWorkItem.WORK_STATE_OPEN;

            WorkflowDelegationConfig wfConfig = WorkflowDelegationConfig.getWorkflowDelegationConfig(wfUser.getEnvironmentOid());
            boolean workflowDelegationEnabled = wfConfig.isWorkflowDelegationEnabled();

            if (reserved) {
                // The reserver is compared to the user's workflow name by exact equality, unlike
                // validateATSSecurity, which compares decoded friendly names.
                if (workItem.getReservedBy().equals(wfUser.getUserWFName())) {
                    return WORKITEM_AVAILABLE;
                } else {
                    return WORKITEM_RESERVED_BY_OTHER;
                }
            }

            // Check whether the work item is assigned to the user directly;
            // otherwise it may be assigned to one of the user's delegators
            if (workItem.isAssignedTo(wfUser)) {
                return WORKITEM_AVAILABLE;
            }

            // Delegation counts only when it is enabled for the environment and the caller asks
            // for it. For example, if user U currently has delegator D1 and the item's assignees
            // are [D1, X], the result is available-by-delegation. With either flag off, the same
            // item reports not assigned.
            if (workflowDelegationEnabled && considerDelegation) {
                // We start by grabbing the delegators for this user.
                UserProvider provider = InternalServiceAccessor.getUserProvider(wfUser.getEnvironmentOid());
                User user = provider.findUser(wfUser.getUserUniqueName(), Collections.enumeration(delegateUserAttributes));
                List<String> delegatorDNs = DelegationDateUtils.getCurrentDelegators(user);

                // Walk through the list of possible assignees for this
                // work item and determine if any of them is a delegator
                List possibleAssignees = workItem.getAssignees(delegateUserAttributes);
                for (Iterator i = possibleAssignees.iterator(); i.hasNext();) {
                    User assignee = (User) i.next();
                    if (delegatorDNs.contains(assignee.getUniqueName())) {
                        return WORKITEM_AVAILABLE_BY_DELEGATION;
                    }
                }
            }

            // If we get here, then the work item is not available to this user
            return WORKITEM_NOT_ASSIGNED;
        } finally {
            // The session is released whether the method returns a code or throws.
            WorkflowManager.releaseSession(wfSession);
        }
    }

    /**
     * Runs the same delegator lookup as the delegation branch of getItemAvailability, but writes
     * the matching assignee's DN and friendly name onto the work item instead of returning a code.
     * If several assignees are current delegators, each match overwrites the previous one, so the
     * last in assignee order remains. WorkflowDelegationConfig is not consulted here.
     */
    public void setWorkItemDelegator(WorkflowUser wfUser, IWorkItem workItem) throws Exception {
        UserProvider provider = InternalServiceAccessor.getUserProvider(wfUser.getEnvironmentOid());
        User user = provider.findUser(wfUser.getUserUniqueName(), Collections.enumeration(delegateUserAttributes));
        List<String> delegatorDNs = DelegationDateUtils.getCurrentDelegators(user);

        // Walk through the list of possible assignees for this
        // work item and determine if there are any
        // items that can be set as the delegated from
        List possibleAssignees = workItem.getAssignees(delegateUserAttributes);
        for (Iterator i = possibleAssignees.iterator(); i.hasNext();) {
            User assignee = (User) i.next();
            if (delegatorDNs.contains(assignee.getUniqueName())) {
                workItem.setDelegatedFromDN(assignee.getUniqueName());
                workItem.setDelegatedFrom(assignee.getFriendlyName());
            }
        }
    }

    /**
     * Any failure while computing availability becomes a WorkflowOperationException with message
     * key 3205 and the cause's message. With throwException false, the result is true only for the
     * two available codes. With it true, every other code throws with the key from
     * getAvailabilityMessageKey.
     */
    public boolean isItemAvailable(WorkflowUser wfUser, String workItemId, boolean considerDelegation, boolean throwException)
            throws WorkflowOperationException {
        int availability;

        try {
            availability = getItemAvailability(wfUser, workItemId, considerDelegation);
        } catch (Exception e) {
            TheContainer.logWarningThrowable(e, "Error determining availability of work item " + workItemId);
            WorkflowOperationException f = new WorkflowOperationException();
            f.addUserMessage("3205", new Object[] { e.getLocalizedMessage() });
            throw f;
        }

        if (!throwException) {
            return availability == WORKITEM_AVAILABLE || availability == WORKITEM_AVAILABLE_BY_DELEGATION;
        }

        switch (availability) {
        case WORKITEM_AVAILABLE:
        case WORKITEM_AVAILABLE_BY_DELEGATION:
            return true;
        default:
            WorkflowOperationException f = new WorkflowOperationException();
            f.addUserMessage(getAvailabilityMessageKey(availability), new Object[0]);
            throw f;
        }
    }

    /**
     * Maps an availability code to the user message key for its refusal. Both available codes, and
     * any unknown code, map to null.
     */
    public String getAvailabilityMessageKey(int availability) {
        switch (availability) {
        case WORKITEM_AVAILABLE:
        case WORKITEM_AVAILABLE_BY_DELEGATION:
            return null;
        case WORKITEM_RESERVED_BY_OTHER:
            return "3202";
        case WORKITEM_NOT_ASSIGNED:
            return "3203";
        case WORKITEM_NONEXISTENT:
            return "3204";
        case WORKITEM_COMPLETED:
            return "3208";
        default:
            return null;
        }
    }


    /**
     * Same as the filtered overload, with no engine filter and no data-field filter.
     */
    public List<IWorkItem> getWorklist(WorkflowUser wfUser, String environmentID, boolean includeDelegated) {
        return getWorklist(null, wfUser, environmentID, includeDelegated);
    }


    /**
     * Delegates with no data-field filter, so only the engine filter applies.
     */
    public List<IWorkItem> getWorklist(IFilter filter, WorkflowUser wfUser, String environmentID, boolean includeDelegated) {
        return getWorklist(filter, wfUser, environmentID, includeDelegated, null);
    }


    /**
     * Returns the user's own work items, narrowed by an optional process data field, and
     * optionally followed by the items of the user's current delegators. It returns null, not an
     * empty list, when no session is available or any unexpected exception occurs, so callers must
     * handle null.
     */
    public List<IWorkItem> getWorklist(IFilter filter, WorkflowUser wfUser, String environmentID, boolean includeDelegated, HashMap<String,String> filterData) {
    	IWFSession wfSession = null;
        List<IWorkItem> workitemList = null;
    	String field=null;
        String value = null;
        //Check to see if filterData has anything. If it does then it needs to be cross referenced

    	/*
    	 * Supports filtering work items by a process data field.
    	 */
    	if (filterData!=null){
    		// The key is the actual workflow context variable name (attribute) and the value
    		// will be the search value.
    		Set fields = filterData.keySet();
    		// HashMap iteration order is not insertion order, so when several entries are given,
    		// which one survives the loop is not determined by the order they were put in.
    		Iterator it = fields.iterator();
    		// Only the last pair in the hashmap is used
    		while (it.hasNext()){
    			field = (String) it.next();
    			value = filterData.get(field);
    			value = value.toLowerCase();
    		}
    	}
      	
        // The data-field match is a case-insensitive substring test, and "*" turns the filter off.
        // For example, value "ab" keeps an item whose field is "XAbY" and removes one whose field
        // is "xyz". Items that lack the field entirely are kept.
        try {
            wfSession = WorkflowManager.getUserWFSession(wfUser);
            if (wfSession != null) {
                workitemList = wfSession.getWFObjectList().getWorkItems(filter, null);
                
                for (Iterator it = workitemList.iterator(); it.hasNext();) {
                    IWorkItem workItem = (IWorkItem) it.next();
                    
                    //lowercase for table filtering
                	if (filterData!= null && !filterData.isEmpty() && !"*".equals(value))
                	{
                		String dataField = workItem.getProcessInstance().getDataField(field);
                		dataField = dataField != null ? dataField.toLowerCase() : null;
                		if ((dataField !=null) && (!dataField.contains(value)))
                    	{
                    		// Removal goes through the iterator, so it changes the list returned
                    		// by getWorkItems in place, and that same list is what the method
                    		// returns.
                    		it.remove();
                    		continue;
                    	}

                	}

                    // A reserved own item that has a recorded delegator is marked with that
                    // delegator's DN and friendly name, so it displays as delegated.
                    if (workItem.getState() == IWorkItem.WORK_STATE_OPEN) {
                        WorkflowUser delegator = workItem.getRecordedDelegator();
                        if (delegator != null) {
                            workItem.setDelegatedFromDN(delegator.getUserUniqueName());
                            workItem.setDelegatedFrom(delegator.getUserFriendlyName());
                        }
                    }
                }
                   
                WorkflowDelegationConfig wfConfig = WorkflowDelegationConfig.getWorkflowDelegationConfig(environmentID);
                boolean workflowDelegationEnabled = wfConfig.isWorkflowDelegationEnabled();

                // Delegated items are appended after the data-field loop, so filterData does not
                // apply to them; only the engine filter does. An SmApiException while listing
                // delegators is logged and the user's own list is still returned, while other
                // exceptions fall to the outer catch and produce null.
                if (workflowDelegationEnabled && includeDelegated) {
                    try {
                        List<WorkflowUser> delegators = getDelegatators(wfUser);
                        addDelegatedWorkitems(workitemList, delegators,filter);
                    } catch (SmApiException e) {
                        TheContainer.logErrorMessage("SmApiException occurred while getting delegate list for user <"
                                + wfUser.getUserFriendlyName() + ">");
                    }
                }
            } else {
                workitemList = null;
            }
        } catch (Exception e) {
            TheContainer.logErrorThrowable("Unable to get the worklist for user <" + wfUser.getUserFriendlyName() + ">", e);
            workitemList = null;
        } finally {
            WorkflowManager.releaseSession(wfSession);
        }

        return workitemList;
    }

    /**
     * For each delegator, opens that delegator's session and fetches items with the same filter.
     * It drops reserved (OPEN) items and tags the rest with the delegator's DN and friendly name
     * before appending them. The walk runs backward so that a removal does not shift items not yet
     * visited. For example, [a(open), b, c(open)] becomes [b].
     */
    private static void addDelegatedWorkitems(List<IWorkItem> workitemList, List<WorkflowUser> delegators, IFilter filter)
            throws WorkflowException {
        for (WorkflowUser wfUser : delegators) {
            // The session is acquired before the try, so a failure to obtain one propagates
            // without reaching the release.
            IWFSession wfSession = WorkflowManager.getUserWFSession(wfUser);
            try {
            List<IWorkItem> delegatedWorkitems = wfSession.getWFObjectList().getWorkItems(filter, null);

            for (int workitemIndex = delegatedWorkitems.size() - 1; workitemIndex >= 0; workitemIndex--) {
                IWorkItem workitem = delegatedWorkitems.get(workitemIndex);
                if (workitem.getState() == IWorkItem.WORK_STATE_OPEN) {
                    delegatedWorkitems.remove(workitemIndex);
                } else {
                    workitem.setDelegatedFromDN(wfUser.getUserUniqueName());
                    workitem.setDelegatedFrom(wfUser.getUserFriendlyName());
                }
            }

            workitemList.addAll(delegatedWorkitems);
            } finally {
                WorkflowManager.releaseSession(wfSession);
            }
        }
    }

    /**
     * Resolves the user's current delegator DNs into WorkflowUsers loaded with the delegation
     * attributes. A DN that no longer matches a user is logged and skipped; any other lookup error
     * propagates to the caller.
     */
    private static List<WorkflowUser> getDelegatators(WorkflowUser wfUser) throws Exception {
        UserProvider provider = InternalServiceAccessor.getUserProvider(wfUser.getEnvironmentOid());
        User delegate = provider.findUser(wfUser.getUserUniqueName(), Collections.enumeration(delegateUserAttributes));
        List<String> delegateFromDNs = DelegationDateUtils.getCurrentDelegators(delegate);

        List<WorkflowUser> result = new ArrayList<WorkflowUser>(delegateFromDNs.size());
        for (String name : delegateFromDNs) {
            try {
                User delegateFrom = provider.findUser(name, Collections.enumeration(delegateUserAttributes));
                WorkflowUser delegator = new WorkflowUser(delegateFrom);
                result.add(delegator);
            } catch (NoSuchObjectException e) {
                TheContainer.logDebugMessage("Delegator " + name + " on user " + wfUser.getUserUniqueName()
                        + " could not be found, ignoring.");
            }
        }

        return result;
    }

	/**
	 * Lists every process definition name, internal ones included.
	 */
	public Vector<String> getWorkflowProcessList(WorkflowUser user) {
		return getWorkflowProcessList(user, false);
	}

    /**
     * Passes anyProcess true, so every process qualifies whether or not it is task level;
     * noInternals alone decides whether internal processes are dropped.
     */
    public Vector<String> getWorkflowProcessList(WorkflowUser user, boolean noInternals) {
        List<IProcessDefinition> processDefinitions = getWorkflowProcesses(user);
        return getProcessNames(processDefinitions, true, noInternals);
    }


	/**
	 * Returns a sorted, never-null vector of names. A null definition list gives an empty vector,
	 * and a definition that throws while being tested is logged and left out. For example, with
	 * anyProcess false and noInternals true, only task-level, non-internal definitions are kept.
	 */
	private Vector<String> getProcessNames(
			List<IProcessDefinition> processDefinitions, boolean anyProcess, boolean noInternals) {
		Vector<String> resultSet = new Vector<String>();
		if (processDefinitions != null) {
		    for (IProcessDefinition processDefinition : processDefinitions) {
		        try {
		        	// only task level processes unless any process is accepted,
		        	// and internal ones are skipped if requested
		            if ((anyProcess || processDefinition.isTaskLevel())
		            		&& !(noInternals && isWorkflowProcessesInternal(processDefinition))) {
		                resultSet.add(processDefinition.getName());
		            }
		        } catch (Exception e)  {
		        	TheContainer.logDebugThrowable(e,e.getClass().getName());
		        }
		    }
		    Collections.sort(resultSet);
		}
		return resultSet;
	}

    /**
     * Returns null both when no session is available and when the engine throws a
     * WorkflowException; getProcessNames turns either case into an empty list.
     */
    private List<IProcessDefinition> getWorkflowProcesses(WorkflowUser user) {
        IWFSession wfSession = null;
        try {
            wfSession = WorkflowManager.getUserWFSession(user);
            if (wfSession == null)
                return null;
            return wfSession.getWFObjectList().getProcessDefinitions(null, null);
        } catch (WorkflowException ignored) {
            return null;
        } finally {
            WorkflowManager.releaseSession(wfSession);
        }
    }

	/**
	 * Task-level process names only, internal ones included.
	 */
	public Vector<String> getWorkflowProcessListForTasks(WorkflowUser user) {
		return getWorkflowProcessListForTasks(user, false);
	}

	/**
	 * Passes anyProcess false, so only task-level definitions are listed.
	 */
	public Vector<String> getWorkflowProcessListForTasks(WorkflowUser user, boolean noInternals) {
		List<IProcessDefinition> processDefinitions = getWorkflowProcesses(user);
		return getProcessNames(processDefinitions, false, noInternals);
	}

	public void cancelEventWorkflowProcess(IMSEvent event)
			throws WorkflowException, Exception {
		// Uses the event's own administrator, environment and id.
		cancelEventWorkflowProcess(event.getAdminName(), event.getEnvironmentId(), event.getEventId());
	}

	public void cancelEventWorkflowProcess(String adminName, String environmentOID,
			String eventID) throws WorkflowException, Exception {

		// The session is opened as the given administrator. Without a session the method returns
		// silently, and when the event has no active process instance nothing is cancelled.
		IWFSession session = WorkflowManager.getUserWFSession(environmentOID, adminName);
		if (session == null) {
			return;
		}

		try{
			IProcessInstance processInstance = session.getActiveProcessInstance(environmentOID, eventID);
			if (processInstance != null) {
				processInstance.cancel();
			}
		} finally {
			WorkflowManager.releaseSession(session);
		}
	}

    /* (non-Javadoc)
     * @see com.talbevel.ims.businessprocess.WorkflowService#getWorkflowProcesses(java.lang.String)
     */
    public List<String> getWorkflowProcesses(String envOID) throws Exception {
        // Uses the system session rather than a user session. It returns an empty list when no
        // session exists, and skips null definitions, definitions without a name, and internal
        // ones. Unlike getProcessNames, the names are left in engine order rather than sorted.
        if (!isWorkflowProcessesAvailable())
            throw new Exception("Workflow Processes not available.");

        IWFSession wfSession = WorkflowManager.getSystemWFSession(envOID);
        if (wfSession == null) {
            return Collections.emptyList();
        } else {
            List<String> processNames = new ArrayList<String>();
            try {
                IWFObjectList list = wfSession.getWFObjectList();

                List<IProcessDefinition> processDefinitions = list.getProcessDefinitions(null, null);
                for (IProcessDefinition processDef : processDefinitions) {
                    if (processDef != null && processDef.getName() != null) {
                        // only non-internal processes should be displayed
                        if (!isWorkflowProcessesInternal(processDef))
                            processNames.add(processDef.getName());
                    }
                }

                return processNames;
            }
            finally {
                WorkflowManager.releaseSession(wfSession);
            }
        }
    }

    /**
     * A missing definition, including the case where no system session exists, is reported as an
     * exception rather than an empty collection. The requests are copied into a new list before
     * the order is possibly changed.
     */
    public Collection<ParticipantRequest> getWorkflowParticipantRequests(String envOID, String processName) throws Exception {
        if (!isWorkflowProcessesAvailable())
            throw new Exception("Workflow Participant Requests not available.");

        ArrayList<ParticipantRequest> requests = new ArrayList<ParticipantRequest>();
        IProcessDefinition definition = getWorkflowProcess(envOID, processName);
        boolean reverse = true;

        if (definition != null) {
            requests.addAll(definition.getParticipantRequests());
            if (requests.isEmpty())
                TheContainer.logDebugMessage("No participant requests were found in the process definition \"" + processName + "\"");
            else
            {
            	TheContainer.logDebugMessage(requests.size() + " participant requests were found in the process definition \"" + processName + "\"");
            	// The loop runs only for index 0, so only the first request decides the order. For
            	// example, [A, B, C] whose first key is "approver1" becomes [C, B, A], while a
            	// first key of "DEFAULTAPPROVER" leaves it unchanged. The loop is entered only for
            	// a non-empty list, so get(0) always exists.
            	for (int i=0; i < 1; i ++) {
                    String reqKey = requests.get(i).getRequestKey();
                    if (reqKey != null && (reqKey.equalsIgnoreCase("escalationapprover")
                    							|| reqKey.equalsIgnoreCase("DefaultApproval")
                    							|| reqKey.equalsIgnoreCase("DefaultApprover")))
                	reverse = false;
            		}
            	if (reverse) {
            		/*
            		 * Reverse only if the first request is not the escalation
            		 * approver or a default approval request.
            		 */
                    Collections.reverse(requests);
            	}
                    
            }
        }
        else {
            throw new Exception("No process definition named \"" + processName + "\" can be found!");
        }

        return requests;
    }

    /**
     * Returns the first definition whose name equals processName exactly, with letter case
     * significant, or null when there is no match or no system session.
     */
    public IProcessDefinition getWorkflowProcess(String envOID, String processName) throws Exception {
        IWFSession session = WorkflowManager.getSystemWFSession(envOID);
        if (session == null)
            return null;

        try {
            for (IProcessDefinition def : session.getWFObjectList().getProcessDefinitions(null,null)) {
                if (def.getName().equals(processName))
                    return def;
            }
            return null;
        } finally {
            WorkflowManager.releaseSession(session);
        }
    }

    /**
     * Determine whether the Workflow Processes are available.
     */
    public boolean isWorkflowProcessesAvailable() throws Exception {
        // Returns true unconditionally, so the guards in getWorkflowProcesses(String) and
        // getWorkflowParticipantRequests never throw.
        return true;
    }

    /**
     * An internal process is only available internally.
     */
    public boolean isWorkflowProcessesInternal(IProcessDefinition processDef) throws Exception {
        // Approval definitions report their own internal flag. Any other definition is internal
        // only when its PROCESSDEF_TYPE data field is exactly "internal". For example, "Internal",
        // an empty value or a missing field all give false.
        if (processDef instanceof ApprovalProcessDefinition) {
            return ((ApprovalProcessDefinition) processDef).isInternal();
        } else {
            String processType = processDef.getDataField("PROCESSDEF_TYPE");
            return !StringUtil.isEmpty(processType) && processType.equals("internal");
        }
    }

	/**
	 * Returns false when no system session is available; otherwise the session reports whether the
	 * environment has active process instances. The session is released in either case.
	 */
	public boolean hasActiveWorkflow(String envOID) throws Exception {
		IWFSession session = WorkflowManager.getSystemWFSession(envOID);
		try {
			return session == null ? false : session.hasActiveProcessInstances(envOID);
		} finally {
			WorkflowManager.releaseSession(session);
		}
	}


}
