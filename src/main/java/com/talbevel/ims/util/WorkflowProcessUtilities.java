package com.talbevel.ims.util;

import com.talbevel.imapi.EventContext;
import com.talbevel.imapi.impl.WorkflowContextImpl;
import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.IMTaskEvent;
import com.talbevel.ims.statusDetail.RuntimeStatusDetailImpl;
import com.talbevel.ims.tabhandlers.ErrorLevel;
import com.talbevel.ims.tabhandlers.ProcessStep;
import com.talbevel.ims.task.TaskErrorCollection;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.portal.service.workflow.core.IProcessDefinition;
import com.talbevel.portal.service.workflow.core.IProcessInstance;
import com.talbevel.portal.service.workflow.core.IWFSession;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 *  The WorkflowProcessUtilities is a set of utility methods that might
 *  be useful in many of the WFP processes.
 *
 */

public class WorkflowProcessUtilities implements AttributeNames 
{
	// Status details ims internal path
	//
	public static final String StatusDetail_Workflow_RuleBasedWorkflowSelected = "statusDetail.workflow.ruleBasedWorkflowSelected";
	public static final String StatusDetail_Workflow_StaticWorkflowSelected = "statusDetail.workflow.staticWorkflowSelected";
	public static final String StatusDetail_Workflow_DefaultRuleBasedWorkflowSelected = "statusDetail.workflow.defaultRuleBasedWorkflowSelected";
	public static final String StatusDetail_Workflow_Default = "statusDetail.workflow.Default";
	public static final String StatusDetail_Workflow_NoDefault = "statusDetail.workflow.noDefault";
	public static final String StatusDetail_Workflow_NoRule = "statusDetail.workflow.noRule";
	public static final String StatusDetail_Workflow_NoStatic = "statusDetail.workflow.noStatic";
	public static final String StatusDetail_Workflow_NoProcessFound = "statusDetail.workflow.noProcessFound";
	public static final String StatusDetail_Workflow_NotTaskLevel = "statusDetail.workflow.notTaskLevel";
	public static final String StatusDetail_Workflow_NoTaskLevelStatic = "statusDetail.workflow.noTaskLevelStatic";
	public static final String StatusDetail_Workflow_ProcessDefinitionCreated = "statusDetail.workflow.processDefinitionCreated";
	public static final String StatusDetail_Workflow_AlreadyStarted = "statusDetail.workflow.alreadyStarted";
	public static final String StatusDetail_Workflow_AlreadyApproved = "statusDetail.workflow.alreadyApproved";
	
	// Event attribes names
	//
	public static final String EVENT_ATTR_WFP_EVENT = "WFP_EVENT";
	public static final String EVENT_ATTR_WFP_INITIATOR_EVENTS = "WFP_INITIATOR_EVENTS";
	public static final String EVENT_ATTR_WFP_ALL_APPROVED = "WFP_ALL_APPROVED";

	// Business Process UserData Items
	// 
	public final static String PROCI_USERDATA_IME_ID = "ime-id";
	public final static String PROCI_USERDATA_IMS_ID = "ims-id";
	public final static String PROCI_USERDATA_ONBEHALF_EVENTNAME ="ims-onBehalfEventName";
	public final static String PROCI_USERDATA_ONBEHALF_EVENTID ="ims-onBehalfEventId";
	public final static String PROCI_USERDATA_ALTERNATIVE_ID ="ims-altId";
	public final static String BI_NATIVE_KEY= "BI_NATIVE_KEY";
	public final static String WF_BI_NATIVE_KEY= "WF_BI_NATIVE_KEY";

	// Convenience members
	
	private static final Logger logger_ = Logger.getLogger(WorkflowProcessUtilities.class.getCanonicalName());	

	/**
	 * 
	 * runtimeStatusDetail: add runtime status detail and add Task Errors if error
	 * 
	 * @param evtCtx		: EventContext of the event.
	 * @param parentEventId : StatusDetail Parent ID.
	 * @param withError		: Add taskError.
	 * @param key			: Localized Key.
	 * @param parameters	: Parametrs list
	 * @throws Exception
	 */
	public static void runtimeStatusDetail(EventContext evtCtx, String parentEventId, boolean withError, String key, Object[] parameters) throws Exception
	{
		// Every call adds a status detail sourced "WORKFLOW". With withError it also adds a task
		// error built from the same key and parameters, so both carry the same message.
		RuntimeStatusDetailImpl rsd = (RuntimeStatusDetailImpl) evtCtx.createRuntimeStatusDetail();
		// With a null parent id, the detail gets no parent event id.
		if (parentEventId != null) rsd.setParentIMEventID(parentEventId);
		rsd.setSourceIdentifier("WORKFLOW");
		rsd.setDescription(key, parameters);
		if (logger_.isTraceEnabled()) logger_.trace("runtimeStatusDetail():" + (withError ? "(with error) " : " ") + rsd.getDescription());
		evtCtx.addStatusDetail(rsd);
		if (withError)
		{
			// The error text is resolved from the IMSResources bundle in the Localizer's current
			// locale.
			TaskErrorObject teo = new TaskErrorObject(com.talbevel.idmutils.Localizer.getInstance().getLocale(), "resourceBundles.IMSResources", key, parameters, null, ProcessStep.UNKNOWN, ErrorLevel.ERROR, null);
			TaskErrorCollection tec = ((IMSEvent)evtCtx.getEvent()).getErrorCollection(true);
			tec.addErrorObject(teo);
		}
	}

	/**
	 * 
	 * verifyProcessDefinition: Verify if process exist and set event next state to invalid if not.
	 * 
	 * @param evtCtx
	 * @param workflowProcess
	 * @param processDefinition
	 * @return true if the process definition is usable for the event
	 * @throws Exception
	 */
	protected static boolean verifyProcessDefinition(EventContext evtCtx, String workflowProcess, IProcessDefinition processDefinition) throws Exception
	{
		// Returns true only when a definition exists and, for a task event, is task-level. Each
		// failure adds an error status detail and sets next_state to INVALID.
		boolean ret = true; // OK

		if (processDefinition == null)
		{
			runtimeStatusDetail(evtCtx, null, true, StatusDetail_Workflow_NoProcessFound, new String[] { workflowProcess });
			((IMSEvent)evtCtx.getEvent()).setAttribute("next_state", IMSState.INVALID.toString());
			ret = false;
		}

		
		// When present, the WPDATA.IsTaskEvent attribute decides and the event's class is ignored.
		// Any value other than "true" (case-insensitive) counts as false.
		boolean isTaskEvent = ((IMSEvent)evtCtx.getEvent()).getAttribute("WPDATA.IsTaskEvent")==null? (evtCtx.getEvent() instanceof IMTaskEvent) : Boolean.parseBoolean( ((IMSEvent)evtCtx.getEvent()).getAttribute("WPDATA.IsTaskEvent"));

		// Checking ret first keeps isTaskLevel() from being called on a null definition.
		if (ret && isTaskEvent)
		{
			if (!processDefinition.isTaskLevel())
			{
				runtimeStatusDetail(evtCtx, null, true, StatusDetail_Workflow_NotTaskLevel, new String[] { workflowProcess });
				((IMSEvent)evtCtx.getEvent()).setAttribute("next_state", IMSState.INVALID.toString());
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * 
	 * start new workflow process for event
	 * 
	 * @param wpData: wfprocess configuration data
	 * @param session: wfp session
	 * @param event: event
	 * 
	 * @return IProcessInstance: IProcessInstance if workflow started. null if not.
	 * @throws Exception
	 */
	public static IProcessInstance createWorkflowProcessInstance(WorkflowProcessData wpData, IWFSession session, IMSEvent event) throws Exception
	{
		// Initialize
		//
		//
		EventContext eventCtx = wpData.getEvtCtx() == null ? new WorkflowContextImpl(event, event.getTaskSession()) : wpData.getEvtCtx();
		// The definition is looked up before the session check, but only verified when a session
		// exists.
		String workflowProcess = wpData.getWorkflowProcess();
		String envOID = event.getEnvironmentId();
		IProcessDefinition processDefinition = InternalServiceAccessor.getWorkflowService().getWorkflowProcess(envOID, workflowProcess);
		// Verify process definition
		//
		if (session == null || !verifyProcessDefinition(eventCtx, workflowProcess, processDefinition))
		{
			// A null session returns here without a status detail or a next_state change, because
			// the verify call is short-circuited.
			return null;
		}
		else
		{
			// Create Process Instance
			//
			IProcessInstance job = session.createProcessInstance(envOID, processDefinition, null, event.getTaskSession().getTaskSessionId());

			// fill out user data of event in the business process instance
			//
			String eventId = event.getEventId();
			// A null or empty event id is stored as a single space, so the field is always set.
			job.setDataField(PROCI_USERDATA_IMS_ID, ((eventId != null) && (eventId.length() != 0)) ? eventId : " ");
			
			String onBehalfEventName=wpData.getEventName();
			// The on-behalf name is stored only when it differs from the event's own name. This
			// assumes the event name is non-null.
			if (onBehalfEventName!=null && event.getEventName().compareTo(onBehalfEventName)!=0)
			{
				job.setDataField(PROCI_USERDATA_ONBEHALF_EVENTNAME, onBehalfEventName);
			}
			
			String onBehalfEventId=wpData.getEventId();
			// Unlike ims-id above, this assumes event.getEventId() is non-null whenever wpData
			// carries an event id.
			if (onBehalfEventId!=null && event.getEventId().compareTo(onBehalfEventId)!=0)
			{
				job.setDataField(PROCI_USERDATA_ONBEHALF_EVENTID, onBehalfEventId);
			}
			
			String altId=wpData.getAlternativeId();
			if (altId!=null)
			{
				job.setDataField(PROCI_USERDATA_ALTERNATIVE_ID, altId);
			}
			
			// Add To DashBoard
			//
			job.setDataField("nete.NISWorkflowType", "workflow_ims");
			String descr = wpData.getProcessTitle();
			// The title gets the same single-space substitution as ims-id.
			job.setBulkDataField("nete.NISProcessTitle", ((descr != null) && (descr.length() != 0)) ? descr : " ");
			// user data of environment id for sending notifications properly
			//
			job.setDataField(PROCI_USERDATA_IME_ID, ((envOID != null) && (envOID.length() != 0)) ? envOID : " ");
			// mapping level
			//
			job.setDataField("mapping-level", wpData.getMappingLevel());
			// Set initiator
			//
			String initiator = null;
			String initiatorID = null;
			try
			{
				// Without a context in wpData the administrator is the initiator. Otherwise a
				// public task uses the task's subject and any other task uses the administrator.
				ManagedObject initiatorMO = (wpData.getEvtCtx() == null ? eventCtx.getAdministrator() : (eventCtx.getTSContext().getTask().isPublic()?eventCtx.getTSContext().getSubject():eventCtx.getAdministrator()));
				initiator = initiatorMO.getFriendlyName();
				// initiatorID keeps the plain friendly name; only initiator gets the decorated
				// form below.
				initiatorID = initiator;
				// A user whose %FULL_NAME% differs from the friendly name is shown as "full
				// (friendly)", e.g. full name "A B" with friendly name "ab" gives "A B (ab)".
				if (initiatorMO instanceof User && initiatorMO.containsAttribute("%FULL_NAME%") && !initiatorMO.getAttribute("%FULL_NAME%").equals(initiator))
				{
					initiator = initiatorMO.getAttribute("%FULL_NAME%") + " (" + initiator + ")";
				}
			}
			catch (Exception initex)
			{
				// A failure is only logged at debug level. The fields below are still written, and
				// are null if the failure came before getFriendlyName().
				if (logger_.isDebugEnabled()) logger_.debug("createWorkflowProcessInstance():" + "envid[" + envOID + "] Failed to get Initiator for " + workflowProcess + " id=" + job.getId().toString());
			}
			job.setDataField("initiator", initiator);
			job.setDataField("initiatorID", initiatorID);
			// Add properties of rule based workflow
			//
			if (wpData.isRuleBasedWorkflow())
			{
				// Add approval type to dash board
				//
				String prop = wpData.getApprovalType();
				// Rule-based properties are written only when non-null.
				if (prop != null) job.setDataField("APPROVAL_TYPE", prop);
				// Add rule ID to dash board
				//
				prop = wpData.getRuleBasedRuleId();
				if (prop != null) job.setDataField("RULE_BASED_WORKFLOW_RULE_ID", prop);
			}
			// Add Global full Approval
			//
			if (wpData.isGlobalStatic())
			{
				job.setDataField("GLOBAL_WORKFLOW_APPROVAL", "GLOBAL_WORKFLOW_APPROVAL");
			}
			// The detail is written after all data fields are set and names the new job's id.
			runtimeStatusDetail(eventCtx, null, false, StatusDetail_Workflow_ProcessDefinitionCreated, new String[] { workflowProcess, job.getId().toString() });
			// write approver mode summary
			//
			WorkflowApprovalModeHelper.writeApproverModeSummary(eventCtx);
			// Write job configuration to data storage
			//
			WorkflowApprovalModeHelper.setJobConfiguration(job, event);
			// Write manual activity configuration to data storage
			//
			WorkflowApprovalModeHelper.setManualActivityConfiguration(job, event);
			if (logger_.isTraceEnabled()) logger_.trace("createWorkflowProcessInstance():" + "envid[" + envOID + "] Starting workflow process " + workflowProcess + " for SessionId:" + eventCtx.getSessionId() + " AdminUniqueName:" + eventCtx.getAdminUniqueName() + " job[" + job.getId().toString() + "]");
			return job;
		}
	}

	/**
	 * 
	 * Set GlobalPolicy to event attributes
	 * 
	 * @param event: event
	 * @param envLinkedData: environment linked data dictionary
	 * @param eventName: event name
	 */
	public static void setGlobalEventLevelWorkflow(IMSEvent event, PropertyDict envLinkedData, String eventName)
	{
		if (envLinkedData != null && eventName != null && !eventName.isEmpty())
		{
			// The trailing dot keeps keys of another event that merely share this prefix from
			// matching, e.g. "EvtX.a" is skipped for event "Evt".
			final String prefix = eventName + ".";
			@SuppressWarnings(value = { "rawtypes" })
			Enumeration keys = envLinkedData.keys();
			while (keys.hasMoreElements())
			{
				final String key = (String)keys.nextElement();
				if (key.startsWith(prefix))
				{
					// Copied under "GlobalPolicy_" plus the full key, e.g. "Evt.a" becomes
					// "GlobalPolicy_Evt.a".
					event.setAttribute("GlobalPolicy_" + key, (Object) envLinkedData.get(key));
				}
			}
		}
	}

	/**
	 * 
	 * is workflow is started {initiated and not approved}
	 * 
	 * @param event
	 * @return true if started.
	 * @throws Exception
	 */
	public static boolean isWorkflowStarted(IMSEvent event) throws Exception
	{
		Hashtable attrs = event.getAttributes();
		// This branch counts as started only if WFP_ALL_APPROVED is absent from both the event and
		// the task session's task event.
		if (attrs.containsKey(EVENT_ATTR_WFP_EVENT))
		{
			// Set Approve according to event attributes
			//
			if (!attrs.containsKey(EVENT_ATTR_WFP_ALL_APPROVED) && !event.getTaskSession().getTaskEvent().getAttributes().containsKey(EVENT_ATTR_WFP_ALL_APPROVED))
			{
				event.setAttribute("next_state", IMSState.PENDING.toString());
				return (true);
			}
		}
		// Check if encapsulated workflow started
		//
		if (attrs.containsKey(EVENT_ATTR_WFP_INITIATOR_EVENTS))
		{
			// Initiator events mark the workflow started even when it is approved.
			event.setAttribute("next_state", IMSState.PENDING.toString());
			return (true);
		}
		// A false return leaves next_state unchanged.
		return (false);
	}

	/**
	 * 
	 * is workflow already approved
	 * 
	 * @param event
	 * @return true if approved
	 * @throws Exception
	 */
	public static boolean isWorkflowApproved(IMSEvent event) throws Exception
	{
		// The approved flag counts on either the event or its task session's task event.
		if(!event.getAttributes().containsKey(EVENT_ATTR_WFP_ALL_APPROVED) && !event.getTaskSession().getTaskEvent().getAttributes().containsKey(EVENT_ATTR_WFP_ALL_APPROVED))
			return false;
		
		event.setAttribute("next_state", IMSState.APPROVED.toString());
		return true;			
	}
	
	/**
	 * 
	 * is workflow should be started
	 * 
	 * @param evtCtx
	 * @return true if workflow should start. false and set next state if not.
	 * @throws Exception
	 */
	public static boolean isInitializeWorkflow(EventContext evtCtx) throws Exception
	{
		// Only the event's own attributes are checked here, not the task event's.
		IMSEvent event = (IMSEvent) evtCtx.getEvent();
		
		// Check if workflow already approved
		if(event.getAttributes().containsKey(EVENT_ATTR_WFP_ALL_APPROVED))
		{
			// Nothing to do. workflow already approved.
			runtimeStatusDetail(evtCtx, null, false, StatusDetail_Workflow_AlreadyApproved, new String[]{});
			// Approval is checked first, so an event carrying both flags becomes APPROVED, not
			// PENDING.
			event.overrideNextState(IMSState.APPROVED);
			return false;
		}
		
		// Check if workflow already started
		if (event.getAttributes().containsKey(EVENT_ATTR_WFP_INITIATOR_EVENTS))
		{
			//
			// nothing to do. workflow already started
			//
			runtimeStatusDetail(evtCtx, null, false, StatusDetail_Workflow_AlreadyStarted, new String[] {});
			// PENDING is set both as the next_state attribute and through overrideNextState. The
			// approved branch uses only the override.
			event.setAttribute("next_state", IMSState.PENDING.toString());
			event.overrideNextState(IMSState.PENDING);				
			return false;
		}
		return true;

	}

}
