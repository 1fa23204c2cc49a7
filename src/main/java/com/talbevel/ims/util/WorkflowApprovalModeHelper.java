/*
 * Applies participant approval policies to a workflow job and records approval results on events
 * and work items. setJobConfiguration reads each participant's policy from the event and writes an
 * assign option (5 for "all", 8 for "subset_percent", 9 for "subset_number", 1 otherwise) plus
 * alert and timeout fields onto the job. updateWorkItemStatus tests for those same codes 5, 8 and
 * 9 when choosing which data field receives an approver's action. writeApproverModeSummary and
 * writeApproverModeSummaryInternal scan event attributes ending in ".aprovalMode" and add one
 * localized status detail per approval setting. setManualActivityConfiguration copies the
 * manual-activity and retry flags onto the job and builds its "ime-type".
 */
package com.talbevel.ims.util;

import com.talbevel.idmutils.Localizer;
import com.talbevel.imapi.EventContext;
import com.talbevel.imapi.ManualActivityEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.events.IMTaskEvent;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.statusDetail.RuntimeStatusDetail;
import com.talbevel.ims.statusDetail.RuntimeStatusDetailImpl;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsimpl.utility.SubmitWFActionButtonImpl;
import com.talbevel.portal.service.workflow.core.IActivityInstance;
import com.talbevel.portal.service.workflow.core.IProcessInstance;
import com.talbevel.portal.service.workflow.core.IWorkItem;
import com.talbevel.portal.service.workflow.core.ParticipantPolicy;
import com.talbevel.portal.service.workflow.core.impl.workpoint.WorkpointActivityInstance;
import com.talbevel.portal.service.workflow.core.impl.workpoint.WorkpointProcessInstance;
import com.workpoint.common.data.JobNodeData;
import com.workpoint.common.data.TableDataList;
import com.workpoint.common.data.table.UserDataTable;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WorkflowApprovalModeHelper
{
	/**
	 * Set the Aproval result on the WFEvent
	 * @param ts
	 * @param workItem
	 * @param status the action performed on the work item
	 */
	public static void updateWorkItemStatus(TaskSession ts, IWorkItem workItem, String status) throws Exception
	{
        //Update the event
		try
		{
			// When there is no event, only the work item half below runs. The event is saved under
			// the state named by its own "status" attribute, read before any change is made.
			IMSEvent evt = (IMSEvent)ts.getWFEvent();

			if(evt!=null)
			{
				String current_state_name = evt.getAttribute("status");
				IMSState current_state = IMSState.fromString(current_state_name);
				// Approval tasks always record the current administrator as decision maker. Other
				// tasks do so only when no decision maker is set (null, blank or "NONE"), so an
				// earlier one is kept.
				if(ts.getTask().getActionType().isApproval()
					|| (evt.getDecisionMaker() == null || evt.getDecisionMaker().trim().length() == 0 || evt.getDecisionMaker().equals("NONE")))
				{
					String approver = ts.getTSContext().getAdministrator().getUniqueName();
					evt.setDecisionMaker(approver);

				}
				// The approval time is set on every call, even when the existing decision maker is
				// kept.
				evt.setApprovalTime(new Date());

                /* If the work item is a Manual Activity Item and supports retry set the status to Approved
                 * for the event and set the retry flag to true
                 * */
                if(workItem.isManualActivity())
                	if(workItem.supportsRetry())
                		if((status.equals(SubmitWFActionButtonImpl.getDefaultRetryButton().getAction())))
                		{
                			// If this throws, the catch below logs it and rethrows, so neither the
                			// event nor the work item is updated.
                			if(!(evt instanceof ManualActivityEvent))
                				throw new Exception("Event is not an instance of ManualActivityEvent. Cannot set the retry flag to true");
                			((ManualActivityEvent)evt).setRetry(true);
                			// A retry is stored as an approval plus the retry flag, so the action
                			// written to the activity below is the approve action, not the retry
                			// action.
                			status = SubmitWFActionButtonImpl.getDefaultApproveButton().getAction();
                		}

				// The event is saved with its own environment id and event id. The task event is
				// saved separately at the end of the method.
				PersistenceProviderFactory.getPersistenceProvider(evt.getEnvironmentId()).saveObject(evt, current_state, evt.getEventId());
			}
		}
		catch (Exception e)
		{
			// A failure to update the event is logged and rethrown, so the work item is not
			// updated or completed below.
			TheContainer.logErrorMessage("Exception in updateWorkItemStatus " + e.getMessage());
			TheContainer.logDebugThrowable(e);
			throw e;
		}

		try
		{
            //Update the work item state w/ the approval result

            // Get the appropriate activity instance in which to set the status.
			// For Workpoint, if this job has 3 participants, then Workpoint will
			// clone the data fields from the original activity into each node's
			// activities.  Because of this behavior, the logic for setting
			// data fields changes for splits.
			IActivityInstance activity = workItem.getActivityInstance();
			// Only a Workpoint process instance that reports a split job takes the split branch.
			boolean isSplit = false;		// assume non-split
			// Stays -1 for activities that are not Workpoint, which matches none of 5, 8 or 9, so
			// those write ACTION_PERFORMED.
			short approverMode = -1;

			IProcessInstance processInstance = workItem.getProcessInstance();
			if (processInstance instanceof WorkpointProcessInstance) {
				isSplit = ((WorkpointProcessInstance) processInstance).isSplitJob();
			}

			if (activity instanceof WorkpointActivityInstance) {
				approverMode = ((WorkpointActivityInstance) activity).getApproverMode();
			}

			// In a split, the action goes to the split node field keyed by the process id (id 42
			// gives "WI_ACTION_42") and to ACTION_PERFORMED. Modes 5, 8 and 9 give each approver a
			// field keyed by the work item id, so several approvers' results stay separate instead
			// of overwriting one shared field.
			if (isSplit)
			{
				((WorkpointProcessInstance) processInstance).setSpitNodeDataField("WI_ACTION_" + processInstance.getId(), status);
				activity.setDataField("ACTION_PERFORMED", status);
			}
			else if (approverMode != 5 &&
					 approverMode != 8 &&
					 approverMode != 9)	// Non-split or any signature
				activity.setDataField("ACTION_PERFORMED", status);
			else																// all signatures or (partial approval)
				activity.setDataField("WI_ACTION_" + workItem.getId(), status);

			// The work item is completed only after its action field is written. The task event is
			// then saved as COMPLETED under the task session's environment and id.
			workItem.changeState(IWorkItem.WORK_STATE_COMPLETE);

			PersistenceProviderFactory.getPersistenceProvider(ts.getIMSEnvironment()).saveObject(ts.getTaskEvent(), IMSState.COMPLETED,ts.getTaskSessionId());
		}
		catch(Exception e)
		{
			// Unlike the event block above, failures here are rethrown without being logged.
			throw e;
		}
	}

    /**
     * Write into Event Status Detail information that the approver mode has been set to ALL/ANY/DEFAULT/SUBSET
     * @param evtCtx
     * @param parentEventId
     * @throws Exception
     */
    public static void writeApproverModeSummaryInternal(EventContext evtCtx, String parentEventId) throws Exception
    {
        // Each attribute key ending in ".aprovalMode" produces one status detail, except
        // consultant keys, which are skipped.
        IMSEvent evt = (IMSEvent)evtCtx.getEvent();

        Hashtable<String, String> attrs = evt.getAttributes();
        RuntimeStatusDetail rsdnowf;
        Set<String> keySet = attrs.keySet();
        for(String key : keySet)
        {
            if(key.endsWith(".aprovalMode"))
            {
                String value = attrs.get(key);
                boolean subset = false;
               	// For subset modes, the displayed value comes from the sibling
               	// "...aprovalSubsetMode" attribute. For example,
               	// "X.primaryapprover.aprovalMode"="subset_percent" with
               	// "X.primaryapprover.aprovalSubsetMode"="60" displays "60%". If the sibling is
               	// absent, the value becomes "null%" or null.
               	if ("subset_percent".equals(value) || "subset_number".equals(value))
                {
                    int pos = key.lastIndexOf("aprovalMode");
                    if(pos > 0)
                    {
                        String subKey = key.substring(0, pos);
                        subKey += "aprovalSubsetMode";
                        String value1 = attrs.get(subKey);

                        if ( "subset_percent".equals(value) )
                        	value = value1 + "%";
                        else
                        	value = value1;

                        subset = true;
                    }
                }

                // The arguments for the statuses
                String[] params = new String[3];

                // Find the level where this setting took place.
                if ( evt instanceof IMTaskEvent )
                {
                	// Task events are task level. Otherwise a "GlobalPolicy_" key prefix marks
                	// global policy level, and anything else is event level.
                	params[0] = Localizer.getInstance().getLocalizedString("workflow.tasklevel");
                }
                else if ( key.startsWith("GlobalPolicy_") )
                {
                	params[0] = Localizer.getInstance().getLocalizedString("workflow.globalpolicylevel");
                }
				else
                {
                	params[0] = Localizer.getInstance().getLocalizedString("workflow.eventlevl");
                }

                // Translate the result to either ALL or ANY of the approvers (or the subset) must approve to advance.
                if ("all".equals(value))
                {
                	params[1] = Localizer.getInstance().getLocalizedString("workflow.approval.all");
                }
                else if ("any".equals(value))
                {
                	params[1] = Localizer.getInstance().getLocalizedString("workflow.approval.any");
                }
				else
				{
					// Values other than all or any pass through as text, which is the subset count
					// or percentage built above.
					params[1] = value;
				}

                // The approver role is matched by substring after index 0. A key matching none of
                // the roles leaves params[2] null and still produces a detail.
                if (key.indexOf(".Approval.") > 0 || key.indexOf(".primaryapprover.") > 0)
                	params[2] = Localizer.getInstance().getLocalizedString("workflow.approver.primary");
                else if(key.indexOf(".businessapprover.") > 0)
                	params[2] = Localizer.getInstance().getLocalizedString("workflow.approver.business");
                else if (key.indexOf(".DefaultApproval.") > 0)
                	params[2] = Localizer.getInstance().getLocalizedString("workflow.approver.default");
                else if (key.indexOf(".escalationapprover.") > 0)
                	params[2] = Localizer.getInstance().getLocalizedString("workflow.approver.escalation");
                else if (key.indexOf(".technicalapprover.") > 0)
                	params[2] = Localizer.getInstance().getLocalizedString("workflow.approver.technical");
                else if (key.indexOf(".consultant.") > 0 )
                    continue;

                // The detail is linked to a parent event only when an id is given.
                rsdnowf = createRuntimeStatusDetail(evtCtx);
                if (null != parentEventId)
                	((RuntimeStatusDetailImpl)rsdnowf).setParentIMEventID(parentEventId);
                // The subset flag picks the description key. The params supply level, mode and
                // approver role, in that order.
                rsdnowf.setDescription( (subset == false) ? "statusDetail.workflow.approver.setting" : "statusDetail.workflow.approver.subset.setting", params);
                evtCtx.addStatusDetail(rsdnowf);
            }
        }
	}
    
	/**
	 * Runs the same scan as writeApproverModeSummaryInternal, but sets no parent event id. The
	 * task-level test prefers the WPDATA.IsTaskEvent attribute over the event's type.
	 */
	public static void writeApproverModeSummary(EventContext evtCtx) throws Exception
	{
		IMSEvent evt = (IMSEvent)evtCtx.getEvent();
		
       	Hashtable<String, String> attrs = evt.getAttributes();
    	RuntimeStatusDetail rsdnowf;
		Set<String> keySet = attrs.keySet();
		for(String key : keySet){
			if(key.endsWith(".aprovalMode")){
				String value = attrs.get(key);
				boolean subset = false;
				// Non-subset values keep their raw attribute value.
				if( !(("subset_percent".equals(value)) || ("subset_number".equals(value)))){
					//Do nothing
				}else{
					int pos = key.lastIndexOf("aprovalMode");

					if(pos > 0){
						String subKey = key.substring(0, pos);
						subKey += "aprovalSubsetMode";

						String value1 = attrs.get(subKey);
						if ( "subset_percent".equals(value) )
							value = value1 + "%";
						else
							value = value1;
						subset = true;
					}
				}
			
				String[] params = new String[3];

				// the WPDATA.IsTaskEvent attribute, when present, decides whether this is a task level setting
				boolean isTaskEvent = evt.getAttribute("WPDATA.IsTaskEvent") == null ? (evt instanceof IMTaskEvent)
						: Boolean.parseBoolean(evt.getAttribute("WPDATA.IsTaskEvent"));
				
				// Boolean.parseBoolean yields false for any text other than "true" in any case, so
				// such events fall through to the global-policy and event-level checks.
				if(isTaskEvent){
					params[0] = Localizer.getInstance().getLocalizedString("workflow.tasklevel");

				}else if ( key.startsWith("GlobalPolicy_") ){
					params[0] = Localizer.getInstance().getLocalizedString("workflow.globalpolicylevel");

				}else{
						params[0] = Localizer.getInstance().getLocalizedString("workflow.eventlevl");
				}
			
				if ("all".equals(value)){
					params[1] = Localizer.getInstance().getLocalizedString("workflow.approval.all");

				}else if ("any".equals(value)){
					params[1] = Localizer.getInstance().getLocalizedString("workflow.approval.any");

				}else{
					params[1] = value;
				}

				if (key.indexOf(".Approval.") > 0 || key.indexOf(".primaryapprover.") > 0){
					params[2] = Localizer.getInstance().getLocalizedString("workflow.approver.primary");

				}else if(key.indexOf(".businessapprover.") > 0){
					params[2] = Localizer.getInstance().getLocalizedString("workflow.approver.business");

				}else if (key.indexOf(".DefaultApproval.") > 0){
					params[2] = Localizer.getInstance().getLocalizedString("workflow.approver.default");

				}else if (key.indexOf(".escalationapprover.") > 0){
					params[2] = Localizer.getInstance().getLocalizedString("workflow.approver.escalation");

				}else if (key.indexOf(".technicalapprover.") > 0){
					params[2] = Localizer.getInstance().getLocalizedString("workflow.approver.technical");

				}else if (key.indexOf(".consultant.") > 0 )
					continue;

				// Unlike the internal variant, no parent event id is attached.
				rsdnowf = createRuntimeStatusDetail(evtCtx);
				rsdnowf.setDescription( (subset == false) ? "statusDetail.workflow.approver.setting" : "statusDetail.workflow.approver.subset.setting", params);
				evtCtx.addStatusDetail(rsdnowf);
			}
		}
	}
	
    /**
     * Set the item participant's options onto the activity instance
     * @param job
     * @param event
     * @throws Exception
     */
    public static void setJobConfiguration(IProcessInstance job, IMSEvent event) throws Exception
    {
        // user participants
        if (job instanceof WorkpointProcessInstance)
        {
            // The on-behalf event name is copied into every node's user data so getEventPrefix can
            // see it. Jobs that are not Workpoint jobs are left unchanged.
            Map<String, String> jobDataFields = job.getDataFields();
            String imsOnBehalfName = jobDataFields.containsKey("ims-onBehalfEventName") ? 
                jobDataFields.get("ims-onBehalfEventName") : null;
            // Node type 2 is configured through its activity instance and type 8 through bulk user
            // data. Other node types are ignored.
            List<JobNodeData> nodes = ((WorkpointProcessInstance) job).getCompleteNodeList();

            for(JobNodeData curNode : nodes)
        	{
            	if (curNode.getNodeTypeID() == 2)
            	{
            		IActivityInstance activityInstance = job.getActivityInstance(curNode.getActivityInstID().toString());

            		// The activity's data fields are copied into a new map, so the keys added
            		// below do not go back onto the activity.
            		Map<String, String> userData = new HashMap<String, String>(activityInstance.getDataFields());
            		if (imsOnBehalfName != null)
            		    userData.put("ims-onBehalfEventName", imsOnBehalfName);

            		if (userData.containsKey("PARTICIPANT_ID") &&
            			activityInstance.getDataField("PARTICIPANT_ID") != null)
            		{
            			// convert approval policies to their corresponding WP approval options
            			String partReqId = activityInstance.getDataField("PARTICIPANT_ID");
            			
            			// Job data fields are merged last and override activity fields with the
            			// same name before the event prefix is computed.
            			userData.putAll(job.getDataFields());
			        	String prefix = WorkflowApprovalPolicyHelper.getEventPrefix(event, userData);
            			// A null policy leaves the node untouched.
            			ParticipantPolicy policy = ParticipantPolicy.readEventParticipantPolicy(prefix, partReqId, event.getAttributes());

            			if (policy != null)
            			{
                            // "any" leaves the assign option as it is. An activity that is not a
                            // Workpoint activity gets no assign option, but still gets
                            // consultation and alert settings.
                            if (!policy.getApprovalMode().equals("any") &&
                                (activityInstance instanceof WorkpointActivityInstance))
                            {
                                WorkpointActivityInstance workpointActivityInstance = (WorkpointActivityInstance) activityInstance;
                                if (policy.getApprovalMode().equals("all"))
                                    workpointActivityInstance.setAssignOption((short) 5);
                                else if (policy.getApprovalMode().equals("subset_percent"))
                                {
                                    workpointActivityInstance.setAssignOption((short) 8);
                                    // The subset value must parse as an int. Otherwise
                                    // NumberFormatException propagates out of this method.
                                    workpointActivityInstance.setThresholdToComplete(Integer.parseInt(policy.getApprovalSubsetMode()));
                                }
                                else if (policy.getApprovalMode().equals("subset_number"))
                                {
                                    workpointActivityInstance.setAssignOption((short) 9);
                                    workpointActivityInstance.setThresholdToComplete(Integer.parseInt(policy.getApprovalSubsetMode()));
                                }
                                else
                                {
                                    workpointActivityInstance.setAssignOption((short) 1);
                                }
                            }

                            if (policy.isRequiresConsultation())
                                activityInstance.setDataField("SUPPORTS_CONSULTATION", "true");

            	            // The alert fields are job-wide, so each node with a policy rewrites
            	            // them and the last such node's policy wins.
            	            setAlertFlagsOnJob(job, policy);
            			}
            		}
            	}
            	else if (curNode.getNodeTypeID() == 8)
                {
                    // If several rows share a variable name, the later row overwrites the earlier
                    // one.
                    TableDataList nodeUD = curNode.getBulkUserDataList();
                    HashMap<String, String> userData = new HashMap<String, String>();

                    if (nodeUD != null)
                    {
                        for (int i = 0; i < nodeUD.size(); i++)
                        {
                            UserDataTable userDataTable = (UserDataTable) nodeUD.get(i);
                            String name = userDataTable.getVariableName();
                            String value = userDataTable.getVariableValue();
                            userData.put(name, value);
                        }
                    }

                    if (imsOnBehalfName != null)
                        userData.put("ims-onBehalfEventName", imsOnBehalfName);

                    if (userData.containsKey("PARTICIPANT_ID") &&
                        (curNode.getBulkUserDataString("PARTICIPANT_ID") != null))
                    {
                        // convert approval policies to their corresponding WP approval options
                        String partReqId = curNode.getBulkUserDataString("PARTICIPANT_ID");

 	            		userData.putAll(job.getDataFields());
			        	String prefix = WorkflowApprovalPolicyHelper.getEventPrefix(event, userData);
                        ParticipantPolicy policy = ParticipantPolicy.readEventParticipantPolicy(prefix, partReqId, event.getAttributes());
				        if (policy != null)
				        {
                            // Unlike type 2 nodes, "any" reaches the else branch and is stored as
                            // mode 1. The threshold is stored as the raw string, without parsing.
                            if (policy.getApprovalMode().equals("all"))
                            {
                                curNode.setBulkUserData("APPROVAL_MODE", Integer.toString(5));
                            }
                            else if (policy.getApprovalMode().equals("subset_percent"))
                            {
                                curNode.setBulkUserData("APPROVAL_MODE", Integer.toString(8));
                                curNode.setBulkUserData("THRESHOLD_TO_COMPLETE", policy.getApprovalSubsetMode());
                            }
                            else if (policy.getApprovalMode().equals("subset_number"))
                            {
                                curNode.setBulkUserData("APPROVAL_MODE", Integer.toString(9));
                                curNode.setBulkUserData("THRESHOLD_TO_COMPLETE", policy.getApprovalSubsetMode());
                            }
                            else
                            {
                                curNode.setBulkUserData("APPROVAL_MODE", Integer.toString(1));
                            }

                            if (policy.isRequiresConsultation())
                                curNode.setBulkUserData("SUPPORTS_CONSULTATION", "true");

                            setAlertFlagsOnJob(job, policy);
                        }
                    }
                }
            }
        }
    }

    /**
     * Disable any alerts and save the timeout interval
     *
     * @param job Workpoint process instance
     * @param policy participant policy
     * @throws Exception errors
     */
    private static void setAlertFlagsOnJob(IProcessInstance job, ParticipantPolicy policy) throws Exception
    {
        // Nothing is written unless a timeout is required and is not -1.
        if (policy.requiresTimeout() && policy.getTimeout() != -1)
        {
            // "any" without consultation disables the job alert and enables the activity alert,
            // and saves no timeout. Every other case reverses the two flags and saves
            // PARTICIPANT_TIMEOUT.
            if (policy.getApprovalMode().equals("any") && !          policy.isRequiresConsultation())
            {
                job.setBulkDataField("DISABLE_JOB_ALERT", "true");
                job.setBulkDataField("DISABLE_ACTIVITY_ALERT", "false");
            }
            else
            {
                // don't enable workpoint exceeded alerts since they differ from participant alerts
                job.setBulkDataField("DISABLE_JOB_ALERT", "false");
                job.setBulkDataField("DISABLE_ACTIVITY_ALERT", "true");

                // save the timeout
                job.setBulkDataField("PARTICIPANT_TIMEOUT", Integer.toString(policy.getTimeout()));
            }
        }
    }

    private static RuntimeStatusDetail createRuntimeStatusDetail(EventContext evtCtx)
	{
        // Every workflow status detail carries source "WORKFLOW". The cast requires the context to
        // return a RuntimeStatusDetailImpl.
        RuntimeStatusDetailImpl rsd = (RuntimeStatusDetailImpl)evtCtx.createRuntimeStatusDetail();

		rsd.setSourceIdentifier("WORKFLOW");
		return rsd;
	}
    /**
     * Sets values like "manual_activity" and "retry_supported" on the job instance
     * @param job
     * @param event
     * @throws Exception
     */
    public static void setManualActivityConfiguration(IProcessInstance job, IMSEvent event) throws Exception
    {
    	// The ime-type is the environment id plus suffixes. For example, "env1" with
    	// MANUAL_ACTIVITY set and SUPPORTS_RETRY "true" gives
    	// "env1_MANUAL_ACTIVITY_SUPPORTS_RETRY".
    	StringBuilder imetype = new StringBuilder();
    	imetype.append(event.getEnvironmentId());
    	
    	//Manual Activity
    	String manualAct = event.getAttribute("MANUAL_ACTIVITY");
    	if(!UtilMethods.empty(manualAct))
    	{
    		job.setDataField("MANUAL_ACTIVITY", manualAct);
			// Manual activity jobs also get the work item hide flag.
			job.setDataField("im.workitem.hide", "true");
    		imetype.append("_MANUAL_ACTIVITY");
    	}
    	//Retry flag
    	String supportsRetry = event.getAttribute("SUPPORTS_RETRY");
    	if(!UtilMethods.empty(supportsRetry))
    	{
    		job.setDataField("SUPPORTS_RETRY", supportsRetry);
    		// A SUPPORTS_RETRY value of "false" is still copied to the job, but adds no suffix.
    		if(Boolean.parseBoolean(supportsRetry))
    			imetype.append("_SUPPORTS_RETRY");
    	}
    	//Set imetype
    	job.setDataField("ime-type", imetype.toString());
    }
}
