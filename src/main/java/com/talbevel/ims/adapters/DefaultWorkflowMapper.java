/*
 * Routes events into workflow processes at the before stage of each event, and passes the other
 * stages through. init reads the enable flag and the event-to-process map from the adapter
 * parameters. before then picks a process name: for task events a task-level static or rule-based
 * mapping, and for other events an event-level mapping that falls back to a global rule-based
 * policy or the environment's global static map. Most choices are recorded as runtime status
 * details on the event context. When a process is chosen, before opens a system workflow session,
 * checks the definition, builds and evaluates a process instance, records the job ID on the event
 * and sets the event's next_state.
 */
package com.talbevel.ims.adapters;

import com.talbevel.idmutils.Localizer;
import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.EventContext;
import com.talbevel.imapi.EventListenerAdapter;
import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.IWorkflowMapper;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.WorkflowManager;
import com.talbevel.ims.events.IMTaskEvent;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.statusDetail.RuntimeStatusDetail;
import com.talbevel.ims.statusDetail.RuntimeStatusDetailImpl;
import com.talbevel.ims.tabhandlers.ErrorLevel;
import com.talbevel.ims.tabhandlers.ProcessStep;
import com.talbevel.ims.tabhandlers.TabHandlerHelper;
import com.talbevel.ims.task.TaskErrorCollection;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.ims.util.WorkflowApprovalPolicyHelper;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.portal.service.workflow.core.IProcessDefinition;
import com.talbevel.portal.service.workflow.core.IProcessInstance;
import com.talbevel.portal.service.workflow.core.IWFSession;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * This class acts as an eventlistener. It maps tasks and events to workflow processes.
 * At the before stage of an event, if workflow is enabled and the task is flagged for workflow,
 * it looks up the workflow process (task level, event level, rule based or global default),
 * creates an IProcessInstance job from the event details and evaluates it.
 *   <p>The event to process map is read from the workflow.map. parameter. 
 *   Following are the salient points to be borne in mind when mapping an
 *   event to a process
 *   <ul>
 *      <li>The class name and parameter to be used should be the same as those shown below</li>
 *      <li>Each key is an event ID</li>
 *      <li>Each value is the name of the process definition to start for the event ID</li>
 *   </ul>
 *   <pre>
 *   &lt;adapter class="com.talbevel.ims.adapters.DefaultWorkflowMapper"&gt;
 *       &lt;parameters&gt;
 *            &lt;param name="workflow.enabled"&gt;true&lt;/param&gt;
 *            &lt;param name="workflow.map."&gt;
 *            &lt;/param&gt;
 *      &lt;/parameters&gt;
 *    &lt;/adapter&gt;
 *   </pre>
 *   Use the <em>workflow.enabled</em> to enable/disable this adapter.
 */
public class DefaultWorkflowMapper extends EventListenerAdapter implements AttributeNames, IWorkflowMapper {
    public static final String WORKFLOW_ID = "WORKFLOW-ID";
    /**
     * Name of the job data field that carries the event's "oid" attribute when a rule-based
     * process was chosen.
     */
    public static final String RULE_BASED_WORKFLOW_RULE_ID = "RULE_BASED_WORKFLOW_RULE_ID";
    public static final String PREVIOUS_APPROVERS_LIST = "PreviousApproversList";

    /**
     * Set only by init; while false, before returns CONTINUE for every event without looking at
     * workflow settings.
     */
    protected boolean _isWorkflowEnabled = false;
    /**
     * Maps an event name to a process definition name. It is filled from the "workflow.map."
     * parameter in init, and is replaced by the environment's mappings whenever before reaches the
     * global static fallback, so its contents depend on the last event that took that path.
     */
    protected Map<String, String> workflowMap = new HashMap<>(); //<String, String>

    //Constructors
    public DefaultWorkflowMapper()  throws Exception {
    	super();
    //No-op
    }
    
    public void startUp() throws Exception
    {
    	super.startup();

    }

    /**
     * Returns props used in this class that actually impact ims operations
     * @return formated string for logging
     */
	@Override
	public String toString() {
		// Reports only the enable flag, since that is the only setting here that changes how
		// events are handled.
		if (_isWorkflowEnabled) {
			return this.getClass().getName() + ": WF is ENABLED!";
		}
		else {
			return this.getClass().getName() + ": WF is disabled";
		}		
	}    
    
    /** 
     * initializer, reads the workflow settings and logs the event to process map
     *
     * @param properties adapter parameters
     * @throws Exception if it fails
     */
    @Override
    public void init(Hashtable properties) throws Exception {
        super.init(properties);
        TheContainer.logInfoMessage("***** Starting Workflow Mapping *****");
        // The parameter must be held as a Boolean object; a String value such as "true" would fail
        // this cast with a ClassCastException. A missing or false value disables workflow.
        Boolean enabled = (Boolean)properties.get("workflow.enabled");
        if (enabled != null && enabled) {
        	TheContainer.logInfoMessage("Workflow setting: ENABLED.");
            _isWorkflowEnabled = true;
            // The value must be a Map; each entry is logged at debug level as key ==> value.
            workflowMap = (Map)properties.get("workflow.map.");
            if (_isWorkflowEnabled) {
            	TheContainer.logDebugMessage("Following is the event to workflow process map.");
            	TheContainer.logDebugMessage( "_______________________________________________");
                for (Map.Entry<String, String> entry : workflowMap.entrySet()) {
                	TheContainer.logDebugMessage(entry.getKey() + "  ==>  " + entry.getValue());
                }
                TheContainer.logDebugMessage( "_______________________________________________");
            }
        } else {
            _isWorkflowEnabled = false;
            TheContainer.logInfoMessage("Workflow setting: DISABLED.");
        }
    }
    /**
     * This method is called at the start of the event operation
     * @param evtCtx
     * @return  CONTINUE, or 1 when a workflow process was started or could not be started.
     * @throws Exception
     */
    @Override
    public int before(EventContext evtCtx) throws Exception {
    	// Every event handled here must be an IMSEvent, or the cast throws before any workflow
    	// check.
    	IMSEvent event = (IMSEvent)evtCtx.getEvent();
		boolean ruleBasedWorkflow = false;

		// Audit events are passed through before the enabled flag is even checked.
		if (event instanceof AuditEvent) {
			return CONTINUE;
		}

        if (!_isWorkflowEnabled ) {
            return CONTINUE;
        } 

        String eventName = event.getEventName();
        String taskName = evtCtx.getTaskFriendlyName();
        event.getTaskSession();
		String taskSessionId = event.getTaskSession().getTaskSessionId();
		boolean taskLevel = event instanceof IMTaskEvent;
		IWFSession session = null;


        // Only tasks flagged for workflow go on; all others continue without a status detail.
        if (!evtCtx.isWorkflowTask() ) {
            TheContainer.logDebugMessage("The task: " + taskName + " is not flagged for workflow.");
            return CONTINUE;
        }

        TheContainer.logDebugMessage(taskName + " is flagged for workflow, trying to " +
                "find a workflow mapping for it.");

        String workflowProcess = null;
        String ruleBasedWorkflowProcess = null;
		boolean isGlobalStatic = false;	
		if (taskLevel) {
        	TheContainer.logDebugMessage("Trying to find workflow mapping for " +
					taskName + " task, with session ID " + taskSessionId);
        	// Task-level settings sit under the fixed prefix WORKFLOW_PROCESS, so the attribute
        	// read is "WORKFLOW_PROCESS.selectedWorkFlowType".
        	String workflowTypeKey = "WORKFLOW_PROCESS" + "."
					+ "selectedWorkFlowType";
			String workflowType = event.getAttribute(workflowTypeKey);
			// Rule-based mode is chosen only when the attribute equals "ruleBasedWorkflowType"
			// exactly; any other value, or none, means a static task-level mapping.
			ruleBasedWorkflow = (!UtilMethods.empty(workflowType) && "ruleBasedWorkflowType".equals( workflowType));
			if (ruleBasedWorkflow) {
				// The selection is recorded before the rules run, so the status detail appears
				// even when no rule yields a process.
				RuntimeStatusDetail rsd = createRuntimeStatusDetail(evtCtx);
					rsd.setDescription("statusDetail.workflow.ruleBasedWorkflowSelected",
							new String[]{eventName});
					evtCtx.addStatusDetail(rsd);
					TheContainer.logDebugMessage(rsd.getDescription());

				// The helper returns a process definition name; it is kept in
				// ruleBasedWorkflowProcess too, which later decides whether the rule ID is copied
				// to the job.
				ruleBasedWorkflowProcess = WorkflowApprovalPolicyHelper.getNextWorkflowProcessDefinition(event, evtCtx);
				workflowProcess = ruleBasedWorkflowProcess;
			} else {
				workflowProcess = event.getTaskEventWorkflowProcess();
			}
            // Read as (no static mapping and not rule-based) or empty name. For example,
            // rule-based with name P gives false or false, so workflow goes ahead; static with no
            // mapping gives true, so it does not. A rule-based run that yields no name always
            // stops here.
            if (!event.hasTaskEventWorkflow() && !ruleBasedWorkflow || UtilMethods.empty(workflowProcess)) {

                TheContainer.logDebugMessage("The " + taskName + " task has no workflow process mapped, so task session " +
                        taskSessionId + " will not undergo workflow.");
				
				// The status key tells which path found nothing: noRule for the rule-based path,
				// noTaskLevelStatic for the static path.
				if (ruleBasedWorkflow) {
						RuntimeStatusDetail rsd = createRuntimeStatusDetail(evtCtx);
						rsd.setDescription("statusDetail.workflow.noRule", new String[]{});
						evtCtx.addStatusDetail(rsd);
				} else {
					RuntimeStatusDetail rsd = createRuntimeStatusDetail(evtCtx);
					rsd.setDescription("statusDetail.workflow.noTaskLevelStatic", new String[]{});
					evtCtx.addStatusDetail(rsd);
				}

                return CONTINUE;
            } else {
				if (!ruleBasedWorkflow){
					TheContainer.logDebugMessage("The " + event.getTaskId() + " is mapped to workflow process " +
							workflowProcess + ", so task session " + event.getTaskSession().getTaskSessionId() +
							" will undergo workflow.");

					RuntimeStatusDetail rsd = createRuntimeStatusDetail(evtCtx);
						rsd.setDescription("statusDetail.workflow.staticWorkflowSelected", new String[]{eventName, workflowProcess});
						evtCtx.addStatusDetail(rsd);
				} else {
					// APPROVAL_TYPE is stored on the event so that it can be copied onto the job
					// once the job exists.
					event.setAttribute("APPROVAL_TYPE", "RULE_BASED_WORKFLOW_APPROVAL");
				}
            }

        }else  {

            // The environment's "Workflow.Properties" dictionary is applied to the event before
            // the event-level selectedWorkFlowType attributes are read below.
            PropertyDict envWFLinkedDataDict = (PropertyDict) InternalServiceAccessor.getImsEnvironment(
                    event.getEnvironmentId()).getLinkedDataDict("Workflow.Properties").clone();
            TabHandlerHelper.setGlobalEventLevelWorkflow(event, envWFLinkedDataDict);

            TheContainer.logDebugMessage("Trying to find workflow mapping for " +
                    eventName + " in task session " + taskSessionId);
            // Event-level settings are keyed by the event name, so an event named E reads
            // "E.selectedWorkFlowType".
            String workflowTypeKey = eventName + "." + "selectedWorkFlowType";
            String workflowType = event.getAttribute(workflowTypeKey);
            ruleBasedWorkflow = (!UtilMethods.empty(workflowType) &&
					"ruleBasedWorkflowType".equals(workflowType));
            if (ruleBasedWorkflow) {
				RuntimeStatusDetail rsd = createRuntimeStatusDetail(evtCtx);
					rsd.setDescription("statusDetail.workflow.ruleBasedWorkflowSelected",
							new String[]{eventName});
					evtCtx.addStatusDetail(rsd);
					TheContainer.logDebugMessage(rsd.getDescription());

				ruleBasedWorkflowProcess = WorkflowApprovalPolicyHelper.getNextWorkflowProcessDefinition(event, evtCtx);
                workflowProcess = ruleBasedWorkflowProcess;
			}  else {
				workflowProcess = event.getTaskEventWorkflowProcess();
			}

            // Same test as the task-level branch, but here a failed static lookup falls back to
            // the global defaults instead of stopping.
            if (!event.hasTaskEventWorkflow() && !ruleBasedWorkflow || UtilMethods.empty(workflowProcess)) {
                if (!ruleBasedWorkflow) {
                    RuntimeStatusDetail rsd = createRuntimeStatusDetail(evtCtx);
                    rsd.setDescription("statusDetail.workflow.noStatic",
                            new String[]{});
                    evtCtx.addStatusDetail(rsd);
                    TheContainer.logDebugMessage("The event " + event.getEventName() + " in task session " +
                            taskSessionId + " does not have a process mapping configured");
				
                    TheContainer.logDebugMessage("Fetching the default process mapped to this event.....");

					
					// The global policy uses the key "GlobalPolicy_E.selectedWorkFlowType" for an
					// event named E.
					String workflowGlobalTypeKey = "GlobalPolicy_" + eventName + "." + "selectedWorkFlowType";
					String workflowGlobalType = event.getAttribute(workflowGlobalTypeKey);
					  if( !UtilMethods.empty( workflowGlobalType ) && "ruleBasedWorkflowType".equals( workflowGlobalType ) ) {
						// APPROVAL_TYPE is set before the rules run, so it is present even if they
						// yield no process.
						event.setAttribute("APPROVAL_TYPE", "GLOBAL_RULE_BASED_WORKFLOW_APPROVAL");
						ruleBasedWorkflowProcess = WorkflowApprovalPolicyHelper.getNextWorkflowProcessDefinition(event, evtCtx);
						workflowProcess = ruleBasedWorkflowProcess;
						if( !UtilMethods.empty( workflowProcess ) ) {
							// ruleBasedWorkflow becomes true only when a global rule yields a
							// name. Otherwise the empty name leads to the noDefault exit below.
							ruleBasedWorkflow = true;
							RuntimeStatusDetail defaultrulebasedrsd = createRuntimeStatusDetail(evtCtx);
							defaultrulebasedrsd.setDescription("statusDetail.workflow.defaultRuleBasedWorkflowSelected", new String[]{eventName});
							evtCtx.addStatusDetail(defaultrulebasedrsd);
							TheContainer.logDebugMessage(defaultrulebasedrsd.getDescription());
						}
					}
					else {
						// This replaces the workflowMap field with the environment's global static
						// mappings and then looks up the event name in them.
						workflowMap = InternalServiceAccessor.getImsEnvironment(event.getEnvironmentId()).getEnvironmentSettingsProvider().getWorkflowDefinition().getMappings();
						workflowProcess = workflowMap.get(eventName);
						// isGlobalStatic stays set only when a process is found, because an empty
						// lookup returns below; it later marks the job as a global approval.
						isGlobalStatic = true;
						if(!UtilMethods.empty(workflowProcess)) {
							RuntimeStatusDetail defaultstaticrsd = createRuntimeStatusDetail(evtCtx);
							defaultstaticrsd.setDescription("statusDetail.workflow.Default", new String[]{eventName, workflowProcess});
							evtCtx.addStatusDetail(defaultstaticrsd);
						}
					}

                    // Covers both global fallbacks: an empty or whitespace-only name after either
                    // one means the event proceeds without workflow.
                    if (workflowProcess == null || workflowProcess.trim().length() == 0) {
                        TheContainer.logDebugMessage("The " + eventName + " event in task session " +
                                taskSessionId + "  was not mapped to a workflow process, it will proceed without workflow.");

						RuntimeStatusDetail rsdnowf = createRuntimeStatusDetail(evtCtx);
                        rsdnowf.setDescription("statusDetail.workflow.noDefault", new String[]{eventName, workflowProcess});
                        evtCtx.addStatusDetail(rsdnowf);
                        return CONTINUE;
                    }

                } else {
                    //No rule found for workflow, proceeding without workflow
                    RuntimeStatusDetail rsd = createRuntimeStatusDetail(evtCtx);
                    rsd.setDescription("statusDetail.workflow.noRule",
                            new String[]{});
                    evtCtx.addStatusDetail(rsd);
                    // A rule-based event whose rules yield no process never falls back to the
                    // global defaults.
                    return CONTINUE;
                }
            } else {
				if (!ruleBasedWorkflow) {
					TheContainer.logDebugMessage("The " + eventName + " event in task session " +
							taskSessionId + "  was mapped to the " + workflowProcess
							+ " workflow process, and as such will undergo workflow.");

					RuntimeStatusDetail rsd = createRuntimeStatusDetail(evtCtx);
					rsd.setDescription("statusDetail.workflow.staticWorkflowSelected",
							new String[]{eventName, workflowProcess});
					evtCtx.addStatusDetail(rsd);
				} else {
					event.setAttribute("APPROVAL_TYPE", "RULE_BASED_WORKFLOW_APPROVAL");
				}
            }

        }

		// A failure to get the system session parks the event: next_state becomes PRE and 1 is
		// returned instead of CONTINUE.
		try {
			session = WorkflowManager.getSystemWFSession(evtCtx.getEnvironmentUniqueName());
		} catch (Exception e) {
			TheContainer.logErrorMessage("Error connecting to Workflow Connector: " + e.getMessage());
			event.setAttribute("next_state",IMSState.PRE.toString());
			return 1;
		}

        // With no session the event continues as if no workflow were mapped.
        if (session == null) {
            return CONTINUE;
        }

        IProcessDefinition processDefinition = InternalServiceAccessor.getWorkflowService()
                .getWorkflowProcess(event.getEnvironmentId(), workflowProcess);

        // An unknown process name closes the session and records both a status detail and a task
        // error. The event is marked INVALID.
        if (processDefinition == null) {
            session.logOut();
            runtimeStatusDetail(event, evtCtx, "statusDetail.workflow.noProcessFound",
                    new String[]{workflowProcess});
            event.setAttribute("next_state",IMSState.INVALID.toString());
            return 1;
        }

        // If task level mapping validate this process definition
        if( taskLevel && !processDefinition.isTaskLevel() ) {
			// A task-level mapping must name a process definition flagged as task-level; otherwise
			// the event is marked INVALID the same way.
			session.logOut();
			runtimeStatusDetail(event, evtCtx, "statusDetail.workflow.notTaskLevel", new String[]{workflowProcess});
            event.setAttribute("next_state",IMSState.INVALID.toString());
			return 1;
		}
		
        IProcessInstance job = session.createProcessInstance(evtCtx.getEnvironmentUniqueName(),
                processDefinition, null, evtCtx.getSessionId());

        // The value is the event ID; here and in the fields below, a null or empty value is stored
        // as a single space.
        String sessionId = event.getEventId();
        job.setDataField("ims-id",sessionId == null
                || sessionId.length() == 0 ? " " : sessionId);
        job.setDataField("nete.NISWorkflowType","workflow_ims");
        String descr = evtCtx.getEventDescription();
        job.setDataField("nete.NISProcessTitle",descr == null
                || descr.length() == 0 ? " " : descr);
       copyExecutionContextToJob(evtCtx,job);

        String envOID = evtCtx.getEnvironmentUniqueName();
        job.setDataField("ime-id",envOID == null
                || envOID.length() == 0 ? " " : envOID);
		// mapping-level tells the process whether the mapping came from the task or from the
		// event.
		if( taskLevel ) {
            job.setDataField("mapping-level","task");
        } else {
            job.setDataField("mapping-level","event");
        }

        // Set the initiator name field
        String initiator = null;
        String initiatorID = null;
        try {
            ManagedObject initiatorMO = null;

            // For public tasks the initiator is the subject of the task session
            if (evtCtx.getTSContext().getTask().isPublic()) {
                // For a public task the task session's subject is the initiator; otherwise it is
                // the administrator.
                initiatorMO = evtCtx.getTSContext().getSubject();
            } else {
                // normal case
                initiatorMO = evtCtx.getAdministrator();
            }

            initiator = initiatorMO.getFriendlyName();
            // initiatorID keeps the plain friendly name even when initiator is expanded below.
            initiatorID = initiator;
            // Include the full name of a user when available
            if (initiatorMO instanceof User && initiatorMO.containsAttribute("%FULL_NAME%")) {
                // For a User with full name F and friendly name f, initiator becomes "F (f)".
                initiator = initiatorMO.getAttribute("%FULL_NAME%") + " (" + initiator + ")";
            }
        } catch (Exception initex) {
        	 // The failure is only logged; whatever was reached, possibly null, is still written
        	 // to the job below.
        	 TheContainer.logDebugMessage("Failed to get Initiator name for " + event.getEventName());
        }
        job.setDataField("initiator", initiator);
        job.setDataField("initiatorID", initiatorID);


		if (ruleBasedWorkflow) {
			if (!UtilMethods.empty(event.getAttribute("APPROVAL_TYPE"))) {
				// Copies the approval type that was set on the event by whichever rule-based path
				// was taken.
				job.setDataField("APPROVAL_TYPE", event.getAttribute("APPROVAL_TYPE"));
			}
			// The rule ID field is taken from the event's "oid" attribute, and only when a
			// rule-based process name was found.
			if (!UtilMethods.empty(ruleBasedWorkflowProcess))
				job.setDataField(RULE_BASED_WORKFLOW_RULE_ID, event.getAttribute("oid"));
		}
		if (isGlobalStatic) {
			job.setDataField("GLOBAL_WORKFLOW_APPROVAL", "GLOBAL_WORKFLOW_APPROVAL");
		}

		// This status detail is made directly on the context, so it lacks the WORKFLOW source
		// identifier that createRuntimeStatusDetail adds.
		RuntimeStatusDetail rsd = evtCtx.createRuntimeStatusDetail();

            rsd.setDescription("statusDetail.workflow.processDefinitionCreated",
                    new String[]{workflowProcess,job.getId().toString()});
            evtCtx.addStatusDetail(rsd);

        job.evaluate();
        // EventJobIDs gathers the IDs of jobs started for this event; the vector is created on
        // first use and stored back with the new ID added.
        Vector allJobs = (Vector)event.getGenericAttributeValue("EventJobIDs");
        if (allJobs == null) {
            allJobs = new  Vector();
        }
        allJobs.add(job.getId());
        event.setAttribute("EventJobIDs",allJobs);
        // The session is closed only after the job has been evaluated and its ID recorded on the
        // event.
        session.logOut();

        TheContainer.logWarningMessage( "*** Starting workflow process " + workflowProcess +
				" for session-id=" + evtCtx.getSessionId() +
				" Initiator ID: " + evtCtx.getAdminUniqueName());

		// PENDING together with the return value 1 holds the event until the workflow job
		// completes. A job that already ended inside evaluate() (the internal engine, with no
		// participants) has set the event's state through the engine's callback: that state stays.
		int jobState = job.getState();
		if (jobState == IProcessInstance.PROC_STATE_COMPLETE || jobState == IProcessInstance.PROC_STATE_CANCELED) {
			// The in-memory event takes next_state from the persisted copy of the event, so the
			// state written by the engine's callback is not overwritten with PENDING.
			event.setAttribute("next_state", PersistenceProviderFactory.getPersistenceProvider(event.getEnvironmentId())
					.getEvent(event.getEventId()).getAttribute("next_state"));
			return 1;
		}
		event.setAttribute("next_state",IMSState.PENDING.toString());
		return 1;
    }

    /**
     * Fills the execution-context fields on the job. sessionSpec is always a single space, and
     * since transactionId is null here, its field is a single space as well.
     */
    private void copyExecutionContextToJob(EventContext evtCtx,
            IProcessInstance job)
            throws Exception {
        job.setDataField("im.eCtx.sessionSpec", " ");
        String envOID = evtCtx.getEnvironmentUniqueName();
        job.setDataField("im.eCtx.imeId",
                envOID == null || envOID.length() == 0 ? " " : envOID);
        String transactionId = null;
        job.setDataField("im.eCtx.transactionId",
                transactionId == null || transactionId.length() == 0 ? " "
                : transactionId);

    }

      /**
     * This method is called at the approved stage of the event operation
     * @param evt
     * @return  CONTINUE.
     */
    @Override
    public int approved(EventContext evt){
        // All workflow routing happens in before; the approved, rejected and after stages let the
        // event continue unchanged.
        return CONTINUE;
    }
     /**
     * This method is called at the rejected stage of the event operation
     * @param evt
     * @return  CONTINUE.
     */
    @Override
    public int rejected(EventContext evt) {
        return CONTINUE;
    }
    /**
     * This method is called at the end of the event operation
     * @param evt
     * @return  CONTINUE.
     */
    @Override
    public int after(EventContext evt) {
        return CONTINUE;
    }

	/**
	 * The context's status detail is cast to RuntimeStatusDetailImpl so its source can be set to
	 * WORKFLOW; a context that returns another implementation would make this cast fail.
	 */
	public RuntimeStatusDetail createRuntimeStatusDetail(EventContext evtCtx) {
		RuntimeStatusDetailImpl rsd = (RuntimeStatusDetailImpl)evtCtx.createRuntimeStatusDetail();
		rsd.setSourceIdentifier("WORKFLOW");
		return rsd;
	}

	/**
	 * Reports a workflow error two ways with the same resource key and parameters: a status
	 * detail, which is logged as a warning, and a TaskErrorObject of level ERROR added to the
	 * event's error collection.
	 */
	private void runtimeStatusDetail(IMSEvent event, EventContext evtCtx,
								   String key, Object[] parameters) throws Exception  {
		RuntimeStatusDetail rsd = evtCtx.createRuntimeStatusDetail();
		rsd.setDescription(key, parameters);
		TheContainer.logWarningMessage(rsd.getDescription());
		evtCtx.addStatusDetail(rsd);

		TaskErrorObject teo = new TaskErrorObject(Localizer.getInstance().getLocale(),
								"resourceBundles.IMSResources", key, parameters, null,
								ProcessStep.UNKNOWN, ErrorLevel.ERROR, null);
		TaskErrorCollection tec = event.getErrorCollection(true);
		tec.addErrorObject(teo);

	}
}
