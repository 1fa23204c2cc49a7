/*
 * Builds task sessions and drives their whole life: creation, submission, workflow work-item
 * actions, and cancel, reject and retry. A new session gets its acting administrator from a
 * directory lookup by DN; when none is found, a public task runs as the environment's public user
 * instead. Submission moves through fixed phases: validation, then either the approval handler or
 * event generation and BLTH execution, then an external handler or a persisted start that can wait
 * for completion. Work-item actions record each status detail twice, once for the workflow event
 * and once for the task. Cancel, reject and retry run inside persistence transactions and walk
 * pre-nested sessions, primary events, secondary events and post-nested sessions in that order.
 */
package com.talbevel.ims.businessprocess;

import com.talbevel.idmutils.GUIDGenerator;
import com.talbevel.idmutils.Localizer;
import com.talbevel.imapi.EventContext;
import com.talbevel.imapi.IMContext;
import com.talbevel.imapi.ManualActivityEvent;
import com.talbevel.imapi.WorkflowCallbackHelper;
import com.talbevel.imapi.WorkflowContext;
import com.talbevel.imapi.impl.EventContextImpl;
import com.talbevel.imapi.impl.IMPersistentContextImpl;
import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.bootstrap.Service;
import com.talbevel.ims.events.IMTaskEvent;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.exception.NotAuthorizedException;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.statusDetail.RuntimeStatusDetail;
import com.talbevel.ims.statusDetail.RuntimeStatusDetailService;
import com.talbevel.ims.tabhandlers.AssigneesTabHandler;
import com.talbevel.ims.tabhandlers.ErrorLevel;
import com.talbevel.ims.tabhandlers.ProcessStep;
import com.talbevel.ims.task.TabHandlerCollection;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.task.TaskSessionImpl;
import com.talbevel.ims.util.LogLevel;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.ims.util.WorkflowApprovalPolicyHelper;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.utility.SubmitWFActionButton;
import com.talbevel.llsdk6.imsimpl.utility.log.Log;
import com.talbevel.llsdk6.imsimpl.utility.log.LogFactory;
import com.talbevel.portal.service.workflow.core.IWorkItem;
import com.talbevel.portal.service.workflow.core.WorkflowException;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class TaskServiceImpl extends Service implements TaskService, AttributeNames {
    protected static final Logger logger = Logger.getLogger("ims.tmt.TaskServiceImpl");
    protected static final String TASK_HANDLERS = "taskHandlers";
    /**
     * Each submission phase has its own named log, so the timing lines written by
     * printTimeDifference can be switched on per phase. submit writes to the main log,
     * validateSubmit to the validation logs, and blthSubmit to the BLTH execution log.
     */
    protected static final Log _submitlog = LogFactory.createLog("ims.tmt.submit.main");
    protected static final Log _submitvalidatelog = LogFactory.createLog("ims.tmt.submit.validation.main");
    protected static final Log _submitvalidatedatalog = LogFactory.createLog("ims.tmt.submit.validation.data");
    protected static final Log _submitvalidatelalog = LogFactory.createLog("ims.tmt.submit.validation.logicalattr");
    protected static final Log _submitvalidateblthlog = LogFactory.createLog("ims.tmt.submit.validation.blth");
    protected static final Log _submitvalidatesecuritylog = LogFactory.createLog("ims.tmt.submit.validation.security");
    protected static final Log _submitexecutelog = LogFactory.createLog("ims.tmt.submit.execute.main");
    protected static final Log _submitexecuteblthlog = LogFactory.createLog("ims.tmt.submit.execute.blth");
    protected static final Log _submitexecute_externaltask_log = LogFactory.createLog("ims.tmt.submit.execute.external");
    public static int FAILURE = -1;
    public static int SUCCESS = 0;
    protected Hashtable taskHandlers = new Hashtable();


    public TaskServiceImpl() throws Exception {
        super("TaskService");
    }

    /**
     * Startup and shutdown only write log messages; nothing is opened or released here.
     */
    public void startUp() throws Exception {
        TheContainer.logInfoMessage("Starting TaskService with name: " + getName());
        TheContainer.logInfoMessage("Service " + getName() + " has started");
    }



    public void shutdown() throws Exception {
        TheContainer.logInfoMessage("Shutting down service: " + getName());
    }

    /**
     * A null or empty transaction ID is replaced with a new GUID, so every session has one. The
     * administrator is resolved through getAdministrator. A DN that the directory does not hold
     * raises IMSException 1101 there. A null DN, or a lookup that returns null, is allowed only
     * for public tasks, and those then run as the environment's public user. A non-public task
     * with no administrator raises 1102.
     */
    public TaskSession createTaskSession(String envOID, AdminTask task, String adminDn, String externalTransactionID) throws NotAuthorizedException, Exception {
        if (null == externalTransactionID || externalTransactionID.length() == 0) {
            externalTransactionID = GUIDGenerator.getGUID();
        }

        User admin = getAdministrator(adminDn,envOID);
        if (admin == null) {
            if (!task.isPublic()) {
                throw new IMSException("1102", null);
            }
            // Only public tasks get this far, so looking up the environment here is needed only
            // for the public user.
            ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(envOID);
            admin = env.getPublicUser();
        }

        return new TaskSessionImpl(envOID, task, admin,externalTransactionID);
    }
    
    /**
     * Resolves the administrator the same way as the envOID overload, but through the given
     * environment's directory directly. It also passes the TEWSContext and needToWriteImmediately
     * flags on to the session. The session is keyed by env.getUniqueName().
     */
    public TaskSession createTaskSession(ImsEnvironment env, AdminTask task, String adminDn, String externalTransactionID,boolean TEWSContext, boolean needToWriteImmediately) 
    throws NotAuthorizedException, Exception {
    if (null == externalTransactionID || externalTransactionID.length() == 0) {
        externalTransactionID = GUIDGenerator.getGUID();
    }

    User admin = null;
    if (adminDn!=null) {
    	//Get the user provider
    	Vector userAttributes = new Vector(Arrays.asList(new String[]{"%USER_DN%","%USER_ID%","%FULL_NAME%","%FULL_NAME%","%EMAIL%"}));
	    try {
			ImsDirectory imsDir = env.getImsDirectory();	    	  
			if(imsDir.doesSupportOrganizations()){
			    userAttributes.addAll(Arrays.asList(new String[]{"%ORG_MEMBERSHIP%","%ORG_MEMBERSHIP_NAME%"}));
			}
		    UserProvider up = imsDir.getUserProvider();
		    admin = up.findUser(adminDn, userAttributes.elements());
		} catch (NoSuchObjectException ex) {
			//Couldn't find administrator
			TheContainer.logErrorMessage("CreateTaskSession Failed, Unable to locate administrator: " +
			        adminDn + " in directory");
			             // NoSuchObjectException becomes IMSException 1101; other failures from
			             // the directory propagate unchanged.
			             throw new IMSException("1101", null);
		}
    }
    // Reached both when no DN was given and when findUser returned null.
    if (admin == null) {
        if (!task.isPublic()) {
            throw new IMSException("1102", null);
        }
        admin = env.getPublicUser();
    }

    return new TaskSessionImpl(env.getUniqueName(), task, admin,externalTransactionID,TEWSContext,needToWriteImmediately);
}
    
    

    
    /**
     * Builds a child session on the parent's environment, using the transaction ID and event the
     * caller supplies, links it to the parent and clears its notify tag. Unlike the notifyTag
     * overloads, it does not save the task event and does not call addInitiatedNestedTaskSession
     * on the parent.
     */
    public TaskSession createNestedTaskSession(TaskSession parentTaskSession, AdminTask nestedTask,int nestingType,User admin,IMSEvent event,String transactionId) throws Exception {
        String envOID = parentTaskSession.getIMSEnvironment();
        TaskSession nestedTaskSession = new TaskSessionImpl(envOID, nestedTask, admin,transactionId,event);
        nestedTaskSession.setInitiatorTaskSession(parentTaskSession);
        nestedTaskSession.setNestingType(nestingType);
        nestedTaskSession.setNotifyTag(null);
        return nestedTaskSession;
    }
    
    /**
     * Takes a User that has already been resolved. When it is null, a public task falls back to
     * the public user of the task's own environment, not one looked up by envOID.
     */
    public TaskSession createTaskSession(String envOID, AdminTask task, User admin, String externalTransactionID) throws NotAuthorizedException, Exception {
        if (null == externalTransactionID || externalTransactionID.length() == 0) {
            externalTransactionID = GUIDGenerator.getGUID();
        }

        if (admin == null) {
            if (!task.isPublic()) {
                throw new IMSException("1102", null);
            }
            ImsEnvironment env = task.getImsEnvironment();
            admin = env.getPublicUser();
        }

        return new TaskSessionImpl(envOID, task, admin,externalTransactionID);
    }

    /**
     * The core nested builder that the other notifyTag overloads delegate to. Each nested session
     * gets a fresh GUID as its transaction ID, so it never shares the parent's. The nested task
     * event is saved in its current state, keyed by its event ID, and only then is the child added
     * to the parent's list of initiated nested sessions.
     */
    public TaskSession createNestedTaskSession(TaskSession parentTaskSession, AdminTask nestedTask, User admin, int nestingType,
                                String notifyTag) throws NotAuthorizedException, Exception {
        String envOID = parentTaskSession.getIMSEnvironment();
        String transactionID = GUIDGenerator.getGUID();
        TaskSession nestedTaskSession = createTaskSession(envOID, nestedTask, admin,transactionID);
        nestedTaskSession.setInitiatorTaskSession(parentTaskSession);
        nestedTaskSession.setNestingType(nestingType);
        nestedTaskSession.setNotifyTag(notifyTag);
        IMSEvent nestedTaskEvent = nestedTaskSession.getTaskEvent();
        PersistenceProviderFactory.getPersistenceProvider(envOID).saveObject(nestedTaskEvent, nestedTaskEvent.getState(),
	nestedTaskEvent.getEventId());
        parentTaskSession.addInitiatedNestedTaskSession(nestedTaskSession);
        return nestedTaskSession;
    }

    public TaskSession createNestedTaskSession(TaskSession parentTaskSession, AdminTask nestedTask, User admin, int nestingType,
                                String notifyTag, ManagedObject subject) throws NotAuthorizedException, Exception {
        // The subject is set after the core overload has already saved the nested task event.
        TaskSession nestedTaskSession = createNestedTaskSession(parentTaskSession, nestedTask, admin, nestingType, notifyTag);
        if (subject != null) {
            nestedTaskSession.setSubject(subject);
        }
        return nestedTaskSession;
    }

    public TaskSession createNestedTaskSession(TaskSession parentTaskSession, AdminTask nestedTask, User admin, int nestingType,
                                String notifyTag, Vector subjects) throws NotAuthorizedException, Exception {
        // As with the single-subject overload, the subjects are applied after the task event is
        // saved; a null vector leaves the session's subjects untouched.
        TaskSession nestedTaskSession = createNestedTaskSession(parentTaskSession, nestedTask, admin, nestingType, notifyTag);
        if (subjects != null) {
            nestedTaskSession.setSubjects(subjects);
        }
        return nestedTaskSession;
    }

    /**
     * The nested task runs as the parent session's administrator.
     */
    public TaskSession createNestedTaskSession(TaskSession parentTaskSession, AdminTask nestedTask, int nestingType, String notifyTag)
            throws NotAuthorizedException, Exception {
        User admin = parentTaskSession.getAdministrator();
        return createNestedTaskSession(parentTaskSession, nestedTask, admin, nestingType, notifyTag);
    }

    public TaskSession createNestedTaskSession(TaskSession parentTaskSession, AdminTask nestedTask, int nestingType, String notifyTag,
                                boolean auditTaskAtCreation) throws NotAuthorizedException, Exception {
        TaskSession nestedTaskSession = createNestedTaskSession(parentTaskSession, nestedTask, nestingType, notifyTag);
        // On top of the save in the core overload, this saves the task event a second time in
        // AUDIT state, keyed by the session ID rather than the event ID.
        if (auditTaskAtCreation == true) {
            nestedTaskSession.setAuditTask(true);
            PersistenceProviderFactory.getPersistenceProvider(nestedTaskSession.getIMSEnvironment()).saveObject(nestedTaskSession.getTaskEvent(), IMSState.AUDIT,
                    nestedTaskSession.getTaskSessionId());
        }
        return nestedTaskSession;
    }

    public TaskSession createNestedTaskSession(TaskSession parentTaskSession, AdminTask nestedTask, int nestingType, String notifyTag, ManagedObject subject) throws NotAuthorizedException, Exception {
        TaskSession nestedTaskSession = createNestedTaskSession(parentTaskSession, nestedTask, nestingType, notifyTag);
        if (subject != null ) {
            nestedTaskSession.setSubject(subject);
        }
        return nestedTaskSession;
    }

    public TaskSession createNestedTaskSession(TaskSession parentTaskSession, AdminTask nestedTask, int nestingType, String notifyTag, Vector subjects) throws NotAuthorizedException, Exception {
        TaskSession nestedTaskSession = createNestedTaskSession(parentTaskSession, nestedTask, nestingType, notifyTag);
        if (subjects != null) {
            nestedTaskSession.setSubjects(subjects);
        }
        return nestedTaskSession;
    }

    /**
     * Returns null without calling the directory when adminDn is null, and callers treat that as
     * no administrator. The organization check and the user provider both come from the
     * environment looked up by envOID. Only NoSuchObjectException is turned into IMSException
     * 1101; any other exception propagates as it is.
     */
    public User getAdministrator(String adminDn, String envOID) throws Exception {
        User admin = null;
        try {
            if (adminDn != null) {
                //Get the user provider
                boolean orgs = InternalServiceAccessor.getImsEnvironment(envOID).getImsDirectory().doesSupportOrganizations();
                Vector userAttributes = new Vector();
    	        userAttributes.add("%USER_DN%");
    	        userAttributes.add("%USER_ID%");
    	        userAttributes.add("%FULL_NAME%");
    	        userAttributes.add("%EMAIL%");
    	        if(orgs){
    	            userAttributes.add("%ORG_MEMBERSHIP%");	    	    
    	            userAttributes.add("%ORG_MEMBERSHIP_NAME%");
    	        }
                UserProvider up = InternalServiceAccessor.getUserProvider(envOID);
                admin = up.findUser(adminDn, userAttributes.elements());
            }
            return admin;
        } catch (NoSuchObjectException ex) {
            //Couldn't find administrator
            TheContainer.logErrorMessage("CreateTaskSession Failed, Unable to locate administrator: " +
                    adminDn + " in directory");
            throw new IMSException("1101", null);
        }
    }

    /**
     * The same lookup and attribute set as the envOID overload, run through an environment the
     * caller has already resolved.
     */
    public User getAdministrator(String adminDn, ImsEnvironment env) throws Exception {

        User admin = null;
        try {
            if (adminDn != null) {
                //Get the user provider
                ImsDirectory imsDir = env.getImsDirectory();
                boolean orgs = imsDir.doesSupportOrganizations();
                Vector userAttributes = new Vector();
    	        userAttributes.add("%USER_DN%");
    	        userAttributes.add("%USER_ID%");
    	        userAttributes.add("%FULL_NAME%");
    	        userAttributes.add("%EMAIL%");
    	        if(orgs){
    	            userAttributes.add("%ORG_MEMBERSHIP%");
    	            userAttributes.add("%ORG_MEMBERSHIP_NAME%");
    	        }
                UserProvider up = imsDir.getUserProvider();
                admin = up.findUser(adminDn, userAttributes.elements());
            }
            return admin;
        } catch (NoSuchObjectException ex) {
            //Couldn't find administrator
            TheContainer.logErrorMessage("CreateTaskSession Failed, Unable to locate administrator: " +
                    adminDn + " in directory");
            throw new IMSException("1101", null);
        }
    }

    /**
     * A timeout of 0 means startTask neither sets Notification nor waits, and getSubmitState
     * reports PENDING.
     */
    public Integer submitNoWait(TaskSession taskSession) throws Exception {
        return submit(taskSession, 0);
    }

    /**
     * Uses the environment's configured job timeout. getSubmitState treats it as seconds and
     * multiplies it by 1000 for the wait.
     */
    public Integer submit(TaskSession taskSession) throws Exception {
        int jobTimeout =
                InternalServiceAccessor.getImsEnvironment(taskSession.getIMSEnvironment()).getJobTimeout();
        return submit(taskSession, jobTimeout);

    }
    
    /**
     * Returns one of three strings. It returns "false" only when the Config entry is exactly
     * "false", and "true" for any other value: "False" gives "true" because equals is
     * case-sensitive. It returns the "Not Set" message when the task is not a workflow task, has
     * no Config dictionary, or lacks the key. submit routes on the substrings "true", "Not Set"
     * and "false", so changing these texts changes the routing.
     */
    public String isWFApprovalBased(TaskSession taskSession) throws Exception {
    	String value = "";
    	AdminTask adminTask = taskSession.getTask();
    	if( adminTask.isWorkflowTask() ) {
	    	Map<String,String> config = null;
	    	config = adminTask.getLinkedDataDict("Config");

	    	if (null != config && config.containsKey("UseWorkflowApprovalHandler")) {
	    		value = config.get("UseWorkflowApprovalHandler");
	    		if (value.equals("false"))
	    			return "false";
	    		else
	    			return "true";
	    	}
	    	else 
	    		return "Property UseWorkflowApprovalHandler Not Set";
    	}
    	
    	return "Property UseWorkflowApprovalHandler Not Set";
    }

    /**
     * Runs a submission in fixed phases. Validation failures and BLTH failures are reported as
     * error objects on the session, and the method returns 5, which printStatus labels Failed.
     * Otherwise the result comes from the approval handler, the external handler, startTask or the
     * pending fallback. The job timeout controls how long startTask waits for the task to finish.
     */
    public Integer submit(TaskSession taskSession, int jobTimeout) throws Exception {

        long lStart = System.currentTimeMillis();
        int rc = -1;
        String sessionId = taskSession.getTaskSessionId();
        _submitlog.logDebug("Task " + sessionId + " has been submitted");
        // The same handler instance is passed to both validateSubmit and blthSubmit.
        BLTHTaskHandler blthHandler = new BLTHTaskHandler();
        try {
            validateSubmit(taskSession, blthHandler);
        } catch (SubmitException sex) {
            printTimeDifference(_submitlog, sessionId, "Submit finished", lStart);
            return new Integer(5);
        }
        String value = isWFApprovalBased(taskSession);
        // An approval task goes to the approval handler unless UseWorkflowApprovalHandler is
        // explicitly "false"; a missing property counts as enabled. Example: a workflow approval
        // task whose Config lacks the key returns the "Not Set" message, which contains "Not Set".
        // The approval handler runs and submit returns its code without generating events.
        if (null != value && (value.contains("true") || value.contains("Not Set")) && 
        		taskSession.getTask().getActionType().isApproval() ) {
        	_submitlog.logDebug("Since UseWorkflowApprovalHandler is not set to false on this task, "
        			+ "will execute ApprovalTaskTransactionHandler code - this can cause approval "
        			+ "delays. Please set ApprovalTaskTransactionHandler to false for better UI "
        			+ "performance when using Task-level Workflow.");
	        ApprovalTaskTransactionHandler approveHandler = new ApprovalTaskTransactionHandler();
	               
	        rc = approveHandler.handleTask(taskSession);
	        // Status details gathered so far are flushed even on this early return.
	        saveSubmitRSDs(taskSession);
	        printTimeDifference(_submitlog, sessionId, "Submit finished - pending approval", lStart);
	        return new Integer(rc);
        }
        
        long lStartEvents = System.currentTimeMillis();
        // Events are generated before the BLTH execute phase and before the emptiness check below,
        // which reads the session's in-memory event collection.
        taskSession.generateEvents();
        printTimeDifference(_submitlog, sessionId, "Generated events", lStartEvents);
        // Generate the WF event only for approval tasks that don't use the workflow approval handler
        if (null != value && value.contains("false") &&  taskSession.getTask().getActionType().isApproval()) {
        	taskSession.generateWFEvent();
        }

        try {
            blthSubmit(taskSession, blthHandler, lStart);
        } catch (SubmitException sex2) {
            printTimeDifference(_submitlog, sessionId, "Submit finished - BLTH halted execution", lStart);
            return new Integer(5);
         }
        // An ExternalTask attribute sends the session to the external handler instead of to
        // persistence. A handler result of 0 returns 7 at once and skips printStatus and
        // saveSubmitRSDs. Any other result falls through to the shared logging and status-detail
        // flush, carrying the handler's code.
        if (taskSession.getAttribute("ExternalTask") != null) {
            ExternalTaskTransactionHandler externalHandler = new ExternalTaskTransactionHandler();
            long lStartExternal = System.currentTimeMillis();
            rc = externalHandler.handleTask(taskSession);
            printTimeDifference(_submitexecute_externaltask_log, sessionId, "External task executed", lStartExternal);
            if (rc == 0) {
                printTimeDifference(_submitlog, sessionId, "Submit finished", lStart);
                return new Integer(7);
            }
        } else {
        	// With no primary or secondary events and no pre- or post-nested sessions there is
        	// nothing to run. The method returns 3, the code printStatus calls Cancelled, without
        	// starting the task or flushing status details.
        	if( taskSession.getInMemoryEventCollection().getPrimaryEvents().size() == 0 && 
        			taskSession.getInMemoryEventCollection().getSecondaryEvents().size() == 0 &&
        			taskSession.getPreNestedTaskSessions().isEmpty() && taskSession.getPostNestedTaskSessions().isEmpty() ) {
                printTimeDifference(_submitlog, sessionId, "Submit finished - There are no primary or secondary events", lStart);
                return new Integer(3);        		
        	} 
        	
            // A public task may run as the public user, so its log line leaves out the
            // administrator's name.
            if (!taskSession.getTask().isPublic()) {
                _submitlog.logDebug("Beginning Execution of transaction " + taskSession.getTaskSessionId() + " user= "
                        + taskSession.getTSContext() .getAdministrator().getUniqueName() +" task= "+taskSession.getTask().getFriendlyName());
            } else {
                _submitlog.logDebug("Beginning Execution of transaction " + taskSession.getTaskSessionId() +
                        " for publics task= "+taskSession.getTask().getFriendlyName());
            }
            // Notification is requested for any non-zero timeout; startTask sets the same
            // attribute again.
            if (jobTimeout != 0) {
                taskSession.setAttribute("Notification", "true");
            }
            // When taskSession.submit() returns false, the result is DONE_PENDING and startTask is
            // not called. The SUBMIT_RESULT transient attribute is set only when startTask ran.
            if (taskSession.submit()) {
            	rc = startTask(taskSession, jobTimeout);
            	taskSession.setTransientAttribute("SUBMIT_RESULT", rc);
            } else {
            	rc = TaskHandler.DONE_PENDING;
            }
        }
        printStatus(rc, sessionId, lStart);
        saveSubmitRSDs(taskSession);
        printTimeDifference(_submitlog, sessionId, "Transaction performed", lStart, LogLevel.LOG_LEVEL_INFO);
        return new Integer(rc);
    }

    /**
     * Hands each collected runtime status detail to the status service and removes it from the
     * session through the iterator, so a later call cannot add the same detail twice. If
     * addStatusDetail throws, the loop stops and the remaining details stay on the session.
     */
    private void saveSubmitRSDs(TaskSession taskSession) throws Exception {
        RuntimeStatusDetailService rsdService = InternalServiceAccessor.getRuntimeStatusDetailService();
        Iterator i = taskSession.iterateRSDs();
        while(i.hasNext()) {
            RuntimeStatusDetail rsd = (RuntimeStatusDetail)i.next();
            rsdService.addStatusDetail(rsd);
            i.remove();
        }
    }
    
    /**
     * Asks persistence to start the task. If it declines, the state becomes REJECTED, which
     * getTaskReturnCode maps to DONE_PENDING through its fallback branch. If it starts,
     * getSubmitState may block for up to jobTimeout seconds. Afterwards the task event is read
     * again and the event cache is cleared. The cast requires the session to be a TaskSessionImpl.
     */
    public int startTask(TaskSession taskSession, int jobTimeout) throws Exception {
        if (jobTimeout != 0) {
            taskSession.setAttribute("Notification", "true");
        }

        PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(taskSession.getIMSEnvironment());
        boolean taskStarted = pp.startTask(taskSession);
        IMSState state = (taskStarted)? getSubmitState(taskSession, jobTimeout): IMSState.REJECTED;
        ((TaskSessionImpl)taskSession).forceReadTaskEvent();
        taskSession.clearDbEventCache();
        return getTaskReturnCode(state);
    }

    public ImsEnvironment getImsEnvironmentObject(String envOID) throws Exception {
        return InternalServiceAccessor.getEnvironmentService().getIMSEnvironmentObject(envOID);
    }

    public Integer notifyWorkflow(TaskSession taskSession, WorkflowUser user, IWorkItem workItem, SubmitWFActionButton approvalAction) throws Exception {
        return notifyWorkflow(taskSession, user, workItem, approvalAction, true);
    }

    public Integer notifyWorkflow(TaskSession taskSession, WorkflowUser user, IWorkItem workItem, SubmitWFActionButton approvalAction, boolean shouldSubmit) throws Exception {
        return notifyWorkflow(taskSession, user, workItem, approvalAction, shouldSubmit, true);
    }

    /**
     * Checks work-item availability for the user and ATS security before changing anything. An
     * item still in AVAILABLE state is first reserved for that user. That reservation records no
     * status detail, repeats no security check and assumes the item is available, since both
     * checks just ran. The approval action then goes to the workflow service. The status detail
     * and the resubmission follow only when their flags are set; with shouldSubmit false the
     * method returns null.
     */
    public Integer notifyWorkflow(TaskSession taskSession, WorkflowUser user, IWorkItem workItem, SubmitWFActionButton approvalAction, boolean shouldSubmit, boolean statusDetails) throws Exception {
        // now take care of performing the approval action
        WorkflowService ws = InternalServiceAccessor.getWorkflowService();
        ws.isItemAvailable(user, workItem.getId().toString(), true, true);
        ws.validateATSSecurity(taskSession);

        if (workItem.getState() == IWorkItem.WORK_STATE_AVAILABLE) {
            reserve(taskSession, user, user, workItem, false, false, true);
        }

        TheContainer.logDebugMessage("Performing ID:" + workItem.getId().toString() +
                " Action: " + approvalAction);
        ws.notifyWorkflow(taskSession, approvalAction.getAction());
        UserProvider up = InternalServiceAccessor.getUserProvider(taskSession.getIMSEnvironment());
        // The acting user is looked up with only DN and ID, and this happens even when
        // statusDetails is false.
        User adminUser = up.findUser(user.getUserUniqueName(), userAttrs());
        if (statusDetails) {
            submitApprovalStatusDetail(taskSession, workItem, adminUser, approvalAction);
        }
        if(shouldSubmit) {
            return submit(taskSession);
        }
        return null;
    }

    /**
     * Builds a new enumeration on each call because an Enumeration can be walked only once.
     */
    private static Enumeration userAttrs() {
        Vector attrs = new Vector();
        attrs.add("%USER_DN%");
        attrs.add("%USER_ID%");
        return attrs.elements();
    }

    /**
     * When the localized description is empty, the display name is used instead. A delegated item
     * uses the message key ending in ".delegate" and adds the delegator as a fifth parameter.
     * Every exception is logged and swallowed, so a failed status detail never aborts the
     * approval.
     */
    private void submitApprovalStatusDetail(TaskSession taskSession, IWorkItem workItem, User admin, SubmitWFActionButton approvalAction) {
        try {
            Localizer localizer = Localizer.getInstance(taskSession.getLocale());
            String approvalActionDescription = localizer.getConditionallyLocalizedString(approvalAction.getDescription());
            if ( UtilMethods.empty(approvalActionDescription) ) {
                approvalActionDescription = localizer.getConditionallyLocalizedString(approvalAction.getDisplayName());
            }

            String formattedMessage;
            Object[] params;
            User delegator = getDelegator(taskSession);
            if ( delegator != null ) {
                params = new Object[] { workItem.getName().toString(), workItem.getId().toString(),
                        UtilMethods.formatUser(admin), approvalActionDescription, UtilMethods.formatUser(delegator) };
                formattedMessage = "statusDetail.workflow.workitem.performAction.delegate";
            } else {
                params = new Object[] { workItem.getName().toString(), workItem.getId().toString(),
                            UtilMethods.formatUser(admin), approvalActionDescription };
                formattedMessage = "statusDetail.workflow.workitem.performAction";
            }

            submitWorkflowStatusDetail(taskSession, admin, formattedMessage, params);

        } catch(Exception e) {
            TheContainer.logErrorThrowable("Couldn't create a workflow status detail.", e);
        }
    }

    /**
     * Delegation is signalled by the mere presence of workflow.isDelegated, whatever its value.
     * The delegator is then looked up by workflow.delegatedFrom.dn. If that attribute is missing,
     * getAdministrator receives null and the result is null.
     */
    private User getDelegator(TaskSession taskSession) throws Exception {
        boolean isDelegated = taskSession.getAttribute("workflow.isDelegated") != null;
        if (isDelegated) {
            return getAdministrator(taskSession.getAttribute("workflow.delegatedFrom.dn"),taskSession.getIMSEnvironment());
        }
        return null;
    }

    /**
     * Picks one of eight message keys from three flags. The first is whether someone other than
     * the assignee acted, decided by WorkflowUser.equals. The others are reserve versus release,
     * and delegation. The parameters are item name, item ID, assignee, performer (an empty string
     * when the assignees acted for themselves) and, when delegated, the delegator. Example: an
     * admin releasing a delegated item gives released.admin.delegated with five parameters.
     */
    private void submitReserveStatusDetail(TaskSession taskSession, WorkflowUser reservedBy, WorkflowUser reservedTo, IWorkItem workItem, boolean reserve) throws Exception {
        boolean adminTaskSession = !reservedTo.equals(reservedBy);
        User reservedToUser = getAdministrator(reservedTo.getUserUniqueName(), taskSession.getIMSEnvironment());
        User delegator = getDelegator(taskSession);
        boolean delegatedWorkItem = (delegator != null);
        Vector params = new Vector();
        params.add(workItem.getName().toString());
        params.add(workItem.getId().toString());
        params.add(UtilMethods.formatUser(reservedToUser));
        User reservedByUser;
        if (adminTaskSession) {
            reservedByUser = getAdministrator(reservedBy.getUserUniqueName(), taskSession.getIMSEnvironment());
            params.add(UtilMethods.formatUser(reservedByUser));
        } else {
            reservedByUser = reservedToUser;
            // The empty placeholder keeps the delegator at the same parameter position in the
            // delegated message keys.
            params.add("");
        }
        if (delegatedWorkItem) {
            params.add(UtilMethods.formatUser(delegator));
        }
        String messageFormat;
        if (adminTaskSession) {
            if (reserve) {
                if (delegatedWorkItem) {
                    messageFormat = "statusDetail.workflow.workitem.reserved.admin.delegated";
                } else {
                    messageFormat = "statusDetail.workflow.workitem.reserved.admin";
                }
            } else {
                if (delegatedWorkItem) {
                    messageFormat = "statusDetail.workflow.workitem.released.admin.delegated";
                } else {
                    messageFormat = "statusDetail.workflow.workitem.released.admin";
                }
            }
        } else {
            if (reserve) {
                if (delegatedWorkItem) {
                    messageFormat = "statusDetail.workflow.workitem.reserved.delegated";
                } else {
                    messageFormat = "statusDetail.workflow.workitem.reserved";
                }
            } else {
                if (delegatedWorkItem) {
                    messageFormat = "statusDetail.workflow.workitem.released.delegated";
                } else {
                    messageFormat = "statusDetail.workflow.workitem.released";
                }
            }
        }
        submitWorkflowStatusDetail(taskSession, reservedByUser, messageFormat, params.toArray());
    }

    /**
     * Writes the same message twice. It goes once into the workflow context built from the
     * session's workflow event and once into a persistent IM context for the task session. The
     * session must have a workflow event, because getWFEvent is cast to IMSEvent and its ID is
     * read. Failures in the second write are rethrown wrapped in RuntimeException.
     */
    private void submitWorkflowStatusDetail(TaskSession taskSession, User adminUser, String messageFormat, Object[] messageParams) throws Exception {
        IMSEvent evt = (IMSEvent)taskSession.getWFEvent();
        String eventID = evt.getEventId();
        String environmentOid = taskSession.getIMSEnvironment();
        WorkflowCallbackHelper helper = new WorkflowCallbackHelper();
        WorkflowContext workflowContext = helper.generateWorkflowContext(eventID, environmentOid);
        RuntimeStatusDetail detail = workflowContext.createRuntimeStatusDetail();
        detail.setDescription(messageFormat, messageParams);
        workflowContext.addStatusDetail(detail);
        try {
            IMContext context = new IMPersistentContextImpl(taskSession);
            RuntimeStatusDetail rsd = context.createRuntimeStatusDetail();
            rsd.setDescription(messageFormat, messageParams);
            context.addStatusDetail(rsd);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The flags let callers skip checks they have already made, as notifyWorkflow does. The work
     * item is reserved with null when there is no delegator, and otherwise with the delegator
     * wrapped as a WorkflowUser. With statusDetail set, a reserve message is written and the
     * process instance's reserved-by field is updated.
     */
    public void reserve(TaskSession taskSession, WorkflowUser reservedBy, WorkflowUser reservedTo, IWorkItem workItem, boolean statusDetail, boolean checkSecurity, boolean assumeAvailable) throws Exception {
        WorkflowService ws = InternalServiceAccessor.getWorkflowService();
        String workItemID = workItem.getId().toString();
        if ( !assumeAvailable )
            ws.isItemAvailable(reservedTo, workItemID, true, true);
        if ( checkSecurity )
            ws.validateATSSecurity(taskSession);
        User delegator = getDelegator(taskSession);

        if (delegator == null) {
            workItem.reserve(null);
        } else {
            workItem.reserve(new WorkflowUser(delegator));
        }
        if (statusDetail) {
            submitReserveStatusDetail(taskSession, reservedBy, reservedTo, workItem, true);
            saveAdministratorName(taskSession, reservedBy, reservedTo, workItem);
        }
        TheContainer.logDebugMessage("Reserved work item " + workItem.getId().toString());
    }

    /**
     * reserved-by is set to an empty string when the assignees reserved for themselves, and to the
     * formatted performer otherwise. Either way a value left by an earlier admin reservation is
     * overwritten.
     */
    private void saveAdministratorName(TaskSession taskSession, WorkflowUser reservedBy, WorkflowUser reservedTo,  IWorkItem workItem) throws Exception {
        if (reservedTo.equals(reservedBy)) {
            workItem.getProcessInstance().setDataField("reserved-by", "");
        } else {
            User reservedByUser = getAdministrator(reservedBy.getUserUniqueName(), taskSession.getIMSEnvironment());
            workItem.getProcessInstance().setDataField("reserved-by", UtilMethods.formatUser(reservedByUser));
        }
    }

    /**
     * Always checks availability for the releasedFrom user and ATS security, then puts the item
     * back to AVAILABLE. Unlike reserve, it does not touch the reserved-by field.
     */
    public void release(TaskSession taskSession, WorkflowUser releasedBy, WorkflowUser releasedFrom, IWorkItem workItem, boolean statusDetail) throws Exception {
        WorkflowService ws = InternalServiceAccessor.getWorkflowService();
        String workItemID = workItem.getId().toString();
        ws.isItemAvailable(releasedFrom, workItemID, true, true);
        ws.validateATSSecurity(taskSession);
        TheContainer.logDebugMessage("Release work item " + workItem.getId().toString());
        workItem.changeState(IWorkItem.WORK_STATE_AVAILABLE);
        if (statusDetail) {
            submitReserveStatusDetail(taskSession, releasedBy, releasedFrom, workItem, false);
        }
    }

    /**
     * Applies the assignee changes collected by the first assignees tab handler, and returns 8
     * when the session has none. Additions and removals are applied independently. A status detail
     * is written only if at least one of them was non-empty. Pending changes are reset before the
     * method returns 1, so they cannot be applied twice.
     */
    public Integer reassign(TaskSession taskSession, WorkflowUser currentAssignee, WorkflowUser workflowAdmin) throws WorkflowException, Exception {
        WorkflowService ws = InternalServiceAccessor.getWorkflowService();
        IWorkItem workItem = UtilMethods.getWorkItem(taskSession);
        String workItemID = workItem.getId().toString();
        ws.isItemAvailable(currentAssignee, workItemID, true, true);
        ws.validateATSSecurity(taskSession);
        TheContainer.logDebugMessage("Reassigning workitem ID:" + workItem.getId().toString());

        TabHandlerCollection thc = taskSession.getTabHandlerCollection();
        Vector athv = thc.getAllAssigneesTabHandlers();
        if (athv == null || athv.size() == 0) {
        	return new Integer(8);
        }
        AssigneesTabHandler ath = (AssigneesTabHandler)athv.get(0);
        List added = ath.getAddedAssignees();
        HashSet newAssignees = new HashSet();
        boolean degenerate = true;
        for (Iterator i = added.iterator(); i.hasNext(); ) {
            User newAssignee = (User)i.next();
            WorkflowUser wfu = new WorkflowUser(newAssignee);
            // HashSet membership follows WorkflowUser's equals and hashCode, so users equal under
            // them are added once.
            newAssignees.add(wfu);
        }
        if (newAssignees.size() > 0 ) {
            workItem.addAssignees(newAssignees);
            degenerate = false;
        }

        List removed = ath.getRemovedAssignees();
        if (removed.size() > 0) {
            workItem.removeAssignees(removed);
            degenerate = false;
        }

        if (!degenerate) {
            User delegator = getDelegator(taskSession);
            boolean delegatedWorkItem = (delegator != null);
            // As in submitReserveStatusDetail, the session is an admin session when the current
            // assignee and the acting workflow user differ.
            boolean adminTaskSession = !currentAssignee.equals(workflowAdmin);
            User workflowAdminUser =getAdministrator(workflowAdmin.getUserUniqueName(), taskSession.getIMSEnvironment());
            User currentAssigneeUser;
            if (adminTaskSession) {
                currentAssigneeUser = getAdministrator(currentAssignee.getUserUniqueName(), taskSession.getIMSEnvironment());
            } else {
                currentAssigneeUser = workflowAdminUser;
            }

            Vector params = new Vector();
            params.add(workItem.getName().toString());
            params.add(workItem.getId().toString());
            params.add(UtilMethods.formatUser(currentAssigneeUser));
            params.add(UtilMethods.formatUser(workflowAdminUser));
            // The fifth parameter lists the current assignees as the tab handler reports them. The
            // delegator follows it when the item is delegated.
            params.add(UtilMethods.formatUserList(ath.getCurrentAssignees()));

            if (delegatedWorkItem) {
                params.add(UtilMethods.formatUser(delegator));
            }
            String formatString;
            if (adminTaskSession) {
                if (delegatedWorkItem) {
                    formatString = "statusDetail.workflow.workitem.reassign.admin.delegated";
                } else {
                    formatString = "statusDetail.workflow.workitem.reassign.admin";
                }
            } else {
                if (delegatedWorkItem) {
                    formatString = "statusDetail.workflow.workitem.reassign.delegated";
                } else {
                    formatString = "statusDetail.workflow.workitem.reassign";
                }
            }
            submitWorkflowStatusDetail(taskSession, workflowAdminUser, formatString, params.toArray());
        }
        ath.resetAssignees();
        return new Integer(1);
    }

    /**
     * The check and the marking run in one persistence transaction. The task event is locked,
     * attached to the session, flagged cancellation_requested, given a status detail and saved,
     * and its workflow process is cancelled. Only after endTransaction does cancelTask cascade.
     * Returns true only when the cascade ran and the session can start afterwards. Errors are
     * recorded as error object 4133 and rethrown.
     */
    public boolean cancel(TaskSession taskSession) throws Exception {
        PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(taskSession.getIMSEnvironment());
        boolean hasError = false, cancel = true;
        try {
            try {
                pp.startTransaction();

                if (!taskSession.canCancel()) {
                    logger.debug("The task: " + taskSession.getTaskSessionId() + " can not be cancelled.");
                    cancel = false;
                } else {
                    IMSEvent taskEvent = pp.getLockedEvent(taskSession.getTaskSessionId());
                    taskSession.setTaskEvent((IMTaskEvent)taskEvent);

                    taskEvent.setAttribute("cancellation_requested", "true");

                    EventContext evtCtx = new EventContextImpl(taskEvent,taskSession);
                    RuntimeStatusDetail rsd = evtCtx.createRuntimeStatusDetail();
                    rsd.setDescription("statusDetail.task.cancellation", new String[0]);
                    evtCtx.addStatusDetail(rsd);

                    pp.saveObject(taskEvent, taskEvent.getState(), taskEvent.getEventId());
                    WorkflowService ws = InternalServiceAccessor.getWorkflowService();
                    ws.cancelEventWorkflowProcess(taskEvent);
                }
            } catch (Exception e) {
                hasError = true;
                logger.error("exception during cancel", e);
                Object[] param = { e.getMessage() };
                TaskErrorObject taskError = new TaskErrorObject("4133", param, "", ProcessStep.UNKNOWN, ErrorLevel.ERROR, "");
                taskSession.addErrorObject(taskError);
                throw e;
            }
        } finally {
            try {
                pp.endTransaction(hasError);
                // The cascade runs after this transaction has ended, because each nested cancel
                // opens its own transaction.
                if (!hasError && cancel){
                    cancelTask(pp, taskSession);
                    if (taskSession.canStart()) {
                        logger.debug("Cancelled task: " + taskSession.getTaskSessionId());
                        return true;
                    }
                }
            } catch (Exception e) {
                // Exceptions from endTransaction or the cascade are caught here and logged only
                // when no earlier error occurred. In that case the method returns false. When an
                // earlier error did occur, that exception propagates.
                if (!hasError) {
                    logger.warn("Unable to end transaction in cancel task " + taskSession, e);
                }
            }

        }
        return false;
    }
    /**
     * @see com.talbevel.ims.businessprocess.TaskService#reject(com.talbevel.ims.task.TaskSession)
     */
    public boolean reject(TaskSession taskSession) throws Exception{
        // Follows the same transaction pattern as cancel, but the whole cascade runs inside this
        // transaction through rejectTask. A task that is already REJECTED, or one that canCancel
        // refuses, is left unchanged and the method returns false. canCancel also serves as the
        // test for whether a task can be rejected.
        PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(taskSession.getIMSEnvironment());
        boolean hasError = false, reject = true;
        try {
            try {
                pp.startTransaction();
                if (taskSession.getState() == IMSState.REJECTED) {
                	logger.debug("The task: " + taskSession.getTaskSessionId() + " already rejected.");
                	reject = false;
                } else if (!taskSession.canCancel()) {
                    logger.debug("The task: " + taskSession.getTaskSessionId() + " can not be rejected.");
                    reject = false;
                } else {
                    reject = rejectTask(pp, taskSession);
                }
            } catch (Exception e) {
                hasError = true;
                logger.error("exception during reject", e);
                Object[] param = { e.getMessage() };
                TaskErrorObject taskError = new TaskErrorObject("4133", param, "", ProcessStep.UNKNOWN, ErrorLevel.ERROR, "");
                taskSession.addErrorObject(taskError);
                throw e;
            }
        } finally {
            try {
                pp.endTransaction(hasError);
                if (!hasError && reject){
                    logger.debug("Rejected task: " + taskSession.getTaskSessionId());
                    return true;
                }
            } catch (Exception e) {
                if (!hasError) {
                    logger.warn("Unable to end transaction in reject task " + taskSession, e);
                }
            }

        }
        return false;
    }

    /**
     * Works in this order: mark and save the task event, reject pre-nested sessions still
     * submitted and not final, reject primary events, reject secondary events when the primary
     * flag is false, then handle post-nested sessions. Nested sessions are rejected recursively
     * within the caller's transaction. The method returns true whenever it completes.
     */
    private boolean rejectTask(PersistenceProvider pp, TaskSession taskSession) throws Exception
    {
    	logger.debug("rejectTask task: " + taskSession.getTaskSessionId());
        IMSEvent taskEvent = pp.getLockedEvent(taskSession.getTaskSessionId());
        taskEvent.setAttribute("cancellation_requested", "true");

        EventContext evtCtx = new EventContextImpl(taskEvent,taskSession);
        RuntimeStatusDetail rsd = evtCtx.createRuntimeStatusDetail();
        rsd.setDescription("statusDetail.task.rejection", new String[0]);
        evtCtx.addStatusDetail(rsd);

        pp.saveObject(taskEvent, taskEvent.getState(), taskEvent.getEventId());
        String envOid = taskSession.getIMSEnvironment();
        List preTasks = taskSession.getPreNestedTaskSessionIDs();
        Iterator it = preTasks.iterator();
        while (it.hasNext()) {
            logger.debug("rejecting PreNestedTask.. ");
        	String tsId = (String)it.next();
            if (canCancelTask(tsId, envOid)) {
                rejectTask(pp, pp.getTaskSession(tsId));
            }
        }
        boolean primaryEventRejected = false;
        Vector events = pp.getPrimaryEvents(taskSession);
        if (events != null) {
            it = events.iterator();
            while (it.hasNext()) {
                IMSEvent event = (IMSEvent)it.next();
                // Each loaded event is attached to this session before reject is called on it.
                event.setTaskSession(taskSession);
                primaryEventRejected = event.reject();
            }
        }
        // The flag holds the value returned by the last primary event processed. With no primary
        // events it stays false, so the secondary events are rejected.
        if (primaryEventRejected == false) {
        	events=pp.getSecondaryEventIDs(taskSession.getTaskSessionId());
            if (events != null) {
                it = events.iterator();
                while (it.hasNext()) {
                    String eventID = (String)it.next();
                    InternalServiceAccessor.getEventService().rejectEvent(taskSession, eventID);
                }
            }
    
        }
        List postTasks = taskSession.getPostNestedTaskSessionIDs();
        it = postTasks.iterator();
        while (it.hasNext()) {
            String tsId = (String)it.next();
            if (canCancelTask(tsId, envOid)) {
                rejectTask(pp, pp.getTaskSession(tsId));
            }
        }
        return true;
    }
    
    /**
     * Has the same cascade shape and primary-flag rule as rejectTask. Nested sessions go through
     * the public cancel, so each one locks and marks its own task event in its own transaction.
     * The top-level task event is not touched here because cancel has already marked it.
     */
    private boolean cancelTask(PersistenceProvider pp, TaskSession taskSession) throws Exception
    {
        String envOid = taskSession.getIMSEnvironment();
        List preTasks = taskSession.getPreNestedTaskSessionIDs();
        Iterator it = preTasks.iterator();
        while (it.hasNext()) {
            String tsId = (String)it.next();
            if (canCancelTask(tsId, envOid)) {
                cancel(pp.getTaskSession(tsId));
            }
        }
        boolean primaryEventCancelled = false;
        Vector events = pp.getPrimaryEvents(taskSession);
        if (events != null) {
            it = events.iterator();
            while (it.hasNext()) {
                IMSEvent event = (IMSEvent)it.next();
                primaryEventCancelled = event.cancel();
            }
        }
        if (primaryEventCancelled == false) {
        	events=pp.getSecondaryEventIDs(taskSession.getTaskSessionId());
            if (events != null) {
                it = events.iterator();
                while (it.hasNext()) {
                    String eventID = (String)it.next();
                    InternalServiceAccessor.getEventService().cancelEvent(taskSession, eventID);
                }
            }
    
        }
        List postTasks = taskSession.getPostNestedTaskSessionIDs();
        it = postTasks.iterator();
        while (it.hasNext()) {
            String tsId = (String)it.next();
            if (canCancelTask(tsId, envOid)) {
                cancel(pp.getTaskSession(tsId));
            }
        }
        return true;
    }

    
    /**
     * When canRetry allows it, resetTask returns the task tree to INITIAL within the transaction.
     * After the transaction ends, and only if the session can start, the task event moves to BEGIN
     * and the method returns true. Failures are recorded as error object 4129 and rethrown.
     */
    public boolean retry(TaskSession taskSession) throws Exception {
        PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(taskSession.getIMSEnvironment());
        boolean hasError = false, retry = true;
        try {
            try {
                pp.startTransaction();
                if (!taskSession.canRetry()) {
                    logger.debug("The task: " + taskSession.getTaskSessionId() + " can not be retried.");
                    retry = false;
                } else {
                    retry = resetTask(pp, taskSession);
                }
            } catch (Exception e) {
                hasError = true;
                logger.error("exception during retrying", e);
                Object[] param = { e.getMessage() };
                TaskErrorObject taskError = new TaskErrorObject("4129", param, "", ProcessStep.UNKNOWN, ErrorLevel.ERROR, "");
                taskSession.addErrorObject(taskError);
                throw e;
            }
        } finally {
            try {
                pp.endTransaction(hasError);
                if (!hasError && retry && taskSession.canStart()) {
                    pp.updateEvent(taskSession.getTaskSessionId(), IMSState.BEGIN);
                    logger.debug("Retried task: " + taskSession.getTaskSessionId());
                    return true;
                }
            } catch (Exception e) {
                if (!hasError) {
                    logger.warn("Unable to end transaction in retrying task " + taskSession, e);
                }
            }

        }    	
        return false;
    }
    
    

    
    
    /**
     * Works like retry but skips the canRetry check, so the task is reset whatever canRetry would
     * report.
     */
    public boolean retryInprogressTasks(TaskSession taskSession) throws Exception {
        PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(taskSession.getIMSEnvironment());
        boolean hasError = false, retry = true;
        try {
            try {
                pp.startTransaction();
                retry = resetTask(pp, taskSession);
            } catch (Exception e) {
                hasError = true;
                logger.error("exception during retrying", e);
                Object[] param = { e.getMessage() };
                TaskErrorObject taskError = new TaskErrorObject("4129", param, "", ProcessStep.UNKNOWN, ErrorLevel.ERROR, "");
                taskSession.addErrorObject(taskError);
                throw e;
            }
        } finally {
            try {
                pp.endTransaction(hasError);
                if (!hasError && retry && taskSession.canStart()) {
                    pp.updateEvent(taskSession.getTaskSessionId(), IMSState.BEGIN);
                    logger.debug("Retried task: " + taskSession.getTaskSessionId());
                    return true;
                }
            } catch (Exception e) {
                if (!hasError) {
                    logger.warn("Unable to end transaction in retrying task " + taskSession, e);
                }
            }

        }    	
        return false;
    }
 
    
    /**
     * Resets one event within a transaction. If the event was reset and the owning session can
     * start, that event, not the task, moves to BEGIN. Errors are recorded as 4129 and rethrown.
     */
    public boolean retryEvent(TaskSession taskSession, IMSEvent event) throws Exception {
        PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(taskSession.getIMSEnvironment());
        boolean hasError = false, retry = true;
        try {
            pp.startTransaction();
            retry = resetEvent(pp, event);
        } catch (Exception e) {
            hasError = true;
            logger.error("exception during retrying", e);
            Object[] param = { e.getMessage() };
            TaskErrorObject taskError = new TaskErrorObject("4129", param, "", ProcessStep.UNKNOWN, ErrorLevel.ERROR, "");
            taskSession.addErrorObject(taskError);
            throw e;
        } finally {
            try {
                pp.endTransaction(hasError);
                if (!hasError && retry && taskSession.canStart()) {
                    pp.updateEvent(event.getEventId(), IMSState.BEGIN);
                    logger.debug("Retried event: " + event.getEventId());
                }
            } catch (Exception e) {
                if (!hasError) {
                    logger.warn("Unable to end transaction in retrying event " + taskSession, e);
                }
            }

        }    	
        return false;
    }   
    
    
    /**
     * Runs the two-argument overload inside a transaction. Failures are recorded as 4129 and
     * rethrown; a failure to end the transaction is only logged.
     */
    public boolean updateStausToResubmit(TaskSession taskSession) throws Exception {
        PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(taskSession.getIMSEnvironment());
        boolean hasError = false;
        try {
            pp.startTransaction();
            updateStausToResubmit(pp, taskSession);
        } catch (Exception e) {
            hasError = true;
            Object[] param = { e.getMessage() };
            TaskErrorObject taskError = new TaskErrorObject("4129", param, "", ProcessStep.UNKNOWN, ErrorLevel.ERROR, "");
            taskSession.addErrorObject(taskError);
            throw e;
        } finally {
            try {
                pp.endTransaction(hasError);

            } catch (Exception e) {
                if (!hasError) {
                    logger.warn("Unable to update the status to resubmit " + taskSession, e);
                }
            }

        }  
        	return false;
    }
    
    
    
    	/**
    	 * Locks the task event, attaches it to the session, extracts the description again and
    	 * adds a retry status detail. It does not call saveObject and does not change the event's
    	 * state.
    	 */
    	public void updateStausToResubmit(PersistenceProvider pp, TaskSession taskSession) throws Exception{
       
        IMSEvent taskEvent = pp.getLockedEvent(taskSession.getTaskSessionId());
        taskSession.setTaskEvent((IMTaskEvent)taskEvent);
        taskSession.extractDescription();
        EventContext evtCtx = new EventContextImpl(taskEvent,taskSession);
        RuntimeStatusDetail rsd = evtCtx.createRuntimeStatusDetail();
        rsd.setDescription("statusDetail.task.retry", new String[0]);
        evtCtx.addStatusDetail(rsd);



    }
    
   /**
    * Clears the stored primary and secondary event lists and the cancellation flag on the locked
    * task event. For rule-based approval, the session is attached to the event before its rule
    * state is reset. The method then resets, recursively, pre-nested sessions, all primary events,
    * eligible secondary events and post-nested sessions. Last, it saves the task event as INITIAL.
    * It always returns true once it completes.
    */
   private boolean resetTask(PersistenceProvider pp, TaskSession taskSession) throws Exception {
       IMSEvent taskEvent = pp.getLockedEvent(taskSession.getTaskSessionId());
       taskSession.setTaskEvent((IMTaskEvent)taskEvent);
       taskEvent.removeAttribute("primary_events");
       taskEvent.removeAttribute("secondary_events");
       taskEvent.removeAttribute("cancellation_requested");
       if (WorkflowApprovalPolicyHelper.isRuleBased(taskEvent)) {
           taskEvent.setTaskSession(taskSession);
           WorkflowApprovalPolicyHelper.resetEvent(taskEvent);
       }

       String envOid = taskSession.getIMSEnvironment();
       List preTasks = taskSession.getPreNestedTaskSessionIDs();
       Iterator it = preTasks.iterator();
       while (it.hasNext()) {
           String tsId = (String)it.next();
           // Only nested sessions in a final state other than COMPLETED are reset; see
           // canRetrylTask.
           if (canRetrylTask(tsId, envOid)) {
               resetTask(pp, pp.getTaskSession(tsId));
           }
       }
       // The primary events come back as the entry's key and the secondary events as its value.
       // Primary events are passed to resetEvent without a filter, and resetEvent itself skips any
       // event that cannot be retried.
       Map.Entry<List<IMSEvent>, List<IMSEvent>> events = pp.getTaskSessionEvents(taskSession.getTaskSessionId());
       List<IMSEvent> primary = events.getKey();
       for (IMSEvent evt : primary) {
           resetEvent(pp, evt);
       }
       List<IMSEvent> secondary = events.getValue();
       // Whether a secondary event qualifies depends on the session's task state together with the
       // event's stored state; see canRetrylEvent.
       IMSState taskState = taskSession.getState();
       for (IMSEvent evt : secondary) {
           String evtId = evt.getEventId();
           if (canRetrylEvent(taskState , evtId,envOid)) {
               resetEvent(pp, evt);
           }
       }

       List postTasks = taskSession.getPostNestedTaskSessionIDs();
       it = postTasks.iterator();
       while (it.hasNext()) {
           String tsId = (String)it.next();
           if (canRetrylTask(tsId, envOid)) {
               resetTask(pp, pp.getTaskSession(tsId));
           }
       }
       taskSession.extractDescription();
       EventContext evtCtx = new EventContextImpl(taskEvent,taskSession);
       RuntimeStatusDetail rsd = evtCtx.createRuntimeStatusDetail();
       rsd.setDescription("statusDetail.task.retry", new String[0]);
       evtCtx.addStatusDetail(rsd);


       //Set the task state to INITIAL
       pp.saveObject(taskSession.getTaskEvent(), IMSState.INITIAL, taskSession.getTaskEvent().getEventId());

       return true;
   }

   /**
    * Returns false and changes nothing when the event cannot be retried. Otherwise it clears the
    * cancellation flag, resets rule-based approval state and cuts the description at its first
    * colon, unless that colon is the first character. Example: "Create user: failed" becomes
    * "Create user", while ":x" stays as it is because indexOf returns 0. Manual activity events
    * get a retry title naming the failed operation. The event is then saved as INITIAL.
    */
   private boolean resetEvent(PersistenceProvider pp, IMSEvent event) throws Exception {
       if (!event.canRetry()) {
           logger.debug("The event: " + event.getEventId() + " can not be retried.");
           return false;
       } else {
           event.removeAttribute("cancellation_requested");
           if (WorkflowApprovalPolicyHelper.isRuleBased(event)) {
               WorkflowApprovalPolicyHelper.resetEvent(event);
           }
           String desc = event.getDescription();
           if (desc.indexOf(':') > 0) {
               event.setDescription(desc.substring(0, desc.indexOf(':')));
           }
           if (event instanceof ManualActivityEvent) {
               event.setLocalizedDescription("RetryManualProvisioningActivityEvent", new Object[] { ((ManualActivityEvent) event).getFailedOperation()});
               ((ManualActivityEvent) event).setTitleType("RetryManualProvisioningActivityEvent");
           }

           // The context is built from the event's own task session, which for tasks is the one
           // resetTask or rejectTask attached.
           EventContext evtCtx = new EventContextImpl(event,event.getTaskSession());
           RuntimeStatusDetail rsd = evtCtx.createRuntimeStatusDetail();
           rsd.setDescription("statusDetail.event.retry", new String[0]);
           evtCtx.addStatusDetail(rsd);

           pp.saveObject(event, IMSState.INITIAL, event.getEventId());
           return true;
       }

   }    
    /**
     * Writes "sessionId: msg (N milliseconds)", where N is the time elapsed since lStart. Example:
     * session abc, message "Generated events", started 120 ms earlier, gives "abc: Generated
     * events (120 milliseconds)". Any level other than the four checked produces no output.
     */
    private void printTimeDifference(Log log,String sessionId,String msg,long lStart) {
        printTimeDifference(log,sessionId,msg,lStart,LogLevel.LOG_LEVEL_DEBUG);
    }

    private void printTimeDifference(Log log,String sessionId,String msg,long lStart, LogLevel lLevel) {
        StringBuffer buf = new StringBuffer(sessionId);
        buf.append(": ");
        buf.append(msg);
        buf.append(" (");
        buf.append(System.currentTimeMillis() - lStart);
        buf.append(" milliseconds)");
        if (lLevel == LogLevel.LOG_LEVEL_DEBUG) {
            log.logDebug(buf.toString());
        } else if (lLevel == LogLevel.LOG_LEVEL_ERROR) {
            log.logError(buf.toString());
        } else if (lLevel == LogLevel.LOG_LEVEL_WARNING) {
            log.logWarn(buf.toString());
        } else if (lLevel == LogLevel.LOG_LEVEL_INFO) {
            log.logInfo(buf.toString());
        }
    }

    /**
     * Applies three checks in order: data validation, the BLTH validation pass and the security
     * check. After each one, any error object on the session stops submission with
     * SubmitException. An IMSException becomes error objects at the DATAVALIDATE step, and any
     * other exception becomes error 4090. Both end as SubmitException, so submit returns 5.
     */
    private void validateSubmit(TaskSession taskSession,BLTHTaskHandler blthHandler) throws Exception, SubmitException {
        long lStartValidate = System.currentTimeMillis();
        String sessionId = taskSession.getTaskSessionId();
        try {
            taskSession.setCheckLocal();
            _submitlog.logDebug("Task: " + taskSession.getTaskSessionId() +" Subject has been set " +
                             taskSession.getTSContext().getSubject());
            // Errors left by an earlier attempt are cleared, so the counts below reflect only this
            // run.
            taskSession.clearErrorObject();

            long lStartDataValidate = System.currentTimeMillis();
            taskSession.dataValidate();
            printTimeDifference(_submitvalidatedatalog,sessionId,"Completed data validate with " + taskSession.getErrorObjects().getErrors().size() + " errors",lStartDataValidate);
            if (taskSession.getErrorObjects().getErrors().size() != 0) {
                throw new SubmitException();
            }

            // Warnings from data validation are dropped before the BLTH pass, while errors have
            // already stopped the run.
            taskSession.getErrorObjects().clearWarnings();

            //now call the other handlers for selecting targets and figuring out what condition we are going to be in
            //pre event validation
            long lStartBLTHValidate = System.currentTimeMillis();
            blthHandler.handleTask(taskSession);
            printTimeDifference(_submitvalidatelalog,sessionId,"Completed BLTHs with " + taskSession.getErrorObjects().getErrors().size() + " errors",lStartBLTHValidate);
            if (taskSession.getErrorObjects().getErrors().size() != 0) {
                throw new SubmitException();
            }

            long lStartSecurity = System.currentTimeMillis();
            taskSession.securityCheck();
            printTimeDifference(_submitvalidatelalog,sessionId,"Completed security checks with " + taskSession.getErrorObjects().getErrors().size() + " errors",lStartSecurity);
            if (taskSession.getErrorObjects().getErrors().size() != 0) {
                throw new SubmitException();
            }

            printTimeDifference(_submitvalidatelog,sessionId,"Validation completed",lStartValidate); 
        } catch (SubmitException se) {
            // Rethrown as it is. SubmitException extends Exception, so without this clause the
            // general handler below would turn each failed check into an extra 4090 error.
            throw se;
        } catch (IMSException ex) {
            printTimeDifference(_submitvalidatelog,sessionId,"Exception during validation: " + ex.getMessage(),lStartValidate);
            Vector errorObjects = TaskErrorObject.createTaskErrorObjects(ex, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, "");
            for (int i = 0; i < errorObjects.size(); i++) {
                TaskErrorObject error = (TaskErrorObject) errorObjects.elementAt(i);
                taskSession.addErrorObject(error);
            }
            throw new SubmitException();
        } catch (Exception ex2) {
            logger.error("exception during validation", ex2);
            printTimeDifference(_submitvalidatelog,sessionId,"General exception during validation: " + ex2.getMessage(),lStartValidate);
            Object [] param = {ex2.getMessage()};
            TaskErrorObject taskError = new TaskErrorObject("4090", param,"",ProcessStep.DATAVALIDATE, ErrorLevel.ERROR,"");
            taskSession.addErrorObject(taskError);
            throw new SubmitException();
        }
    }

    /**
     * Runs the BLTH execute pass with the same handler instance used in validation. Exceptions
     * become error objects just as in validateSubmit. Their timing messages count from the overall
     * submit start rather than the BLTH start. Even without an exception, any error object left on
     * the session stops submission.
     */
    private void blthSubmit(TaskSession taskSession,BLTHTaskHandler blthHandler,long lStart) throws Exception, SubmitException {
        try {
            long lStartBLTH = System.currentTimeMillis();
            blthHandler.handleTask(taskSession, 8);
            printTimeDifference(_submitexecuteblthlog,taskSession.getTaskSessionId(),"Completed execution of BLTHs",lStartBLTH);
        } catch (IMSException ex) {
            printTimeDifference(_submitexecuteblthlog,taskSession.getTaskSessionId(),"Exception during BLTH execution: " + ex.getMessage(),lStart);
            Vector errorObjects = TaskErrorObject.createTaskErrorObjects(ex, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, "");
            for (int i = 0; i < errorObjects.size(); i++) {
                TaskErrorObject error = (TaskErrorObject) errorObjects.elementAt(i);
                taskSession.addErrorObject(error);
            }
            throw new SubmitException();
        } catch (Exception ex2) {
            logger.error("exception during submit", ex2);
            printTimeDifference(_submitexecuteblthlog,taskSession.getTaskSessionId(),"General exception during BLTH execution: " + ex2.getMessage(),lStart);
            Object [] param = {ex2.getMessage()};
            TaskErrorObject taskError = new TaskErrorObject("4090", param,"",ProcessStep.DATAVALIDATE, ErrorLevel.ERROR,"");
            taskSession.addErrorObject(taskError);
            throw new SubmitException();
        }
        if (!taskSession.getErrorObjects().getErrors().isEmpty()) {
            throw new SubmitException();
        }
    }

    /**
     * Only codes 2 to 6 have labels. Any other code, such as a non-zero external-handler result,
     * is logged as Unknown.
     */
    private void printStatus(int rc,String sessionId,long lStart) {
        switch(rc) {
            case 2:  printTimeDifference(_submitlog,sessionId,"Transaction Completed",lStart);
                     break;
            case 3:  printTimeDifference(_submitlog,sessionId,"Transaction Cancelled",lStart);
                     break;
            case 4:  printTimeDifference(_submitlog,sessionId,"Transaction Pending",lStart);
                     break;
            case 5:  printTimeDifference(_submitlog,sessionId,"Transaction Failed",lStart);
                     break;
            case 6:  printTimeDifference(_submitlog,sessionId,"Transaction Timed Out",lStart);
                     break;
            default: printTimeDifference(_submitlog,sessionId,"Unknown Transaction Status",lStart);
                     break;
        }
    }

    /**
     * INVALID maps to failed, and COMPLETED or MARK_FOR_DELETION to completed. CANCELLED maps to
     * cancelled. PENDING and every other state, including the REJECTED that startTask uses when
     * persistence declines to start, map to pending.
     */
    private int getTaskReturnCode(IMSState state) {
        int rc;

        if (state == IMSState.INVALID) {
            rc = TaskHandler.DONE_FAILED;
        } else if (state == IMSState.COMPLETED
                || state == IMSState.MARK_FOR_DELETION) {
            rc = TaskHandler.DONE_COMPLETED;
        } else if (state == IMSState.CANCELLED) {
                rc = TaskHandler.DONE_CANCELLED;
        } else if (state == IMSState.PENDING) {
                rc = TaskHandler.DONE_PENDING;
        } else {
                rc = TaskHandler.DONE_PENDING;
        }

        return rc;
    }

    /**
     * A positive timeout waits for up to jobTimeout*1000 ms; for example, 30 gives 30000 ms. A
     * null result from the wait becomes PENDING, and so does a timeout of zero or less, without
     * any wait.
     */
    private IMSState getSubmitState(TaskSession taskSession,int jobTimeout) throws Exception {
        IMSState state;

        if (jobTimeout > 0) {
            state = InternalServiceAccessor.getTaskStatusNotifyService().waitForTaskCompletion(taskSession.getTaskSessionId(), jobTimeout*1000);
            if (state == null) {
                state = IMSState.PENDING;
            }
        } else {
            state = IMSState.PENDING;
        }

        return state;
    }

    /**
     * A nested session qualifies when its stored state is submitted and not final. Lookup failures
     * are logged and count as not cancellable, so one failed check does not abort the cascade.
     */
    private boolean canCancelTask(String tasksessionid,String envOid) {
        try{
            ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(envOid);
            IMSState state = PersistenceProviderFactory.getPersistenceProvider(env).getTaskEventState(tasksessionid);
            return !state.isFinalState() && state.isSubmitted();
        } catch (Exception e) {
            logger.error("Failed checking if the task: " + tasksessionid + " can be cancelled", e);
        }
        return false;
    }

    /**
     * Only sessions in a final state other than COMPLETED can be retried; a failed lookup counts
     * as not retryable.
     */
    private boolean canRetrylTask(String tasksessionid,String envOid) {
        try{
            ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(envOid);
            IMSState state = PersistenceProviderFactory.getPersistenceProvider(env).getTaskEventState(tasksessionid);
            if (state==IMSState.COMPLETED)
                return false;
            else
            	return state.isFinalState();
        } catch (Exception e) {
            logger.error("Failed checking if the task: " + tasksessionid + " can be retried", e);
        }
        return false;
    }

    private boolean canRetrylEvent(IMSState taskState,String evtId,String envOid) {
        try{
            ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(envOid);

            IMSState eventState = PersistenceProviderFactory.getPersistenceProvider(env).getRegularEventState(evtId);
            // The task-state checks run first, so a COMPLETED or AUDIT task refuses every event.
            // Example: an AUDIT task with a PROV_PENDING event returns false. Events that are
            // COMPLETED, NOT_COMPLETE or PARTIAL_COMPLETE are refused. PROV_PENDING is accepted
            // before the final-state test, and other final states qualify.
            if (taskState==IMSState.COMPLETED || taskState ==IMSState.AUDIT ||eventState==IMSState.COMPLETED||eventState==IMSState.NOT_COMPLETE||eventState==IMSState.PARTIAL_COMPLETE) return false;
            if (eventState==IMSState.PROV_PENDING) return true;
            return eventState.isFinalState();
        } catch (Exception e) {
            logger.error("Failed checking if the event: " + evtId + " can be retried", e);
        }
        return false;
    }

   
   /**
    * A checked exception that submit and its helpers use to halt a submission; the details travel
    * as error objects on the session, not in the exception.
    */
   class SubmitException extends Exception {
		private static final long serialVersionUID = -203203717842085009L;

	public SubmitException() {
           super();
       }
   }
}
