/*
 * Workpoint rule callbacks that tie Workpoint jobs to IM workflow contexts: they resolve
 * approvers, complete work items, report approve or reject outcomes, decide which transitions
 * fire, and schedule escalation timeouts and reminder emails. Most public methods read the
 * ProcInstID, ProcInstDB, ActInstID and ActInstDB symbols, build TableIDs from them, load the Job
 * and its activity, and many answer through the Result1 to Result3 symbols. Rules pass state to
 * each other through activity user data: ACTION_PERFORMED, written by imEscalate,
 * nobodyAutoComplete and evaluateProvisioningRoleActions, is what the transition rules read
 * through getApproved, while PARTICIPANT_TIMEOUT_TIME and SEND_EMAIL_TIME hold absolute
 * epoch-millisecond times that later calls reuse. Changes to an activity taken from a loaded Job
 * are persisted by markForUpdate followed by job.save().
 */
package com.talbevel.ims.workflowCallbacks;

import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.MultiActionEvent;
import com.talbevel.imapi.WorkflowCallbackHelper;
import com.talbevel.imapi.WorkflowContext;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.common.Participant;
import com.talbevel.ims.events.AccumulatedProvisioningRolesEvent;
import com.talbevel.ims.events.ProvisioningRoleAction;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.ims.util.WorkflowApprovalPolicyHelper;
import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.talbevel.portal.service.workflow.core.ParticipantPolicy;
import com.talbevel.portal.service.workflow.core.impl.workpoint.WorkpointObjectId;
import com.workpoint.client.ClientContext;
import com.workpoint.client.Job;
import com.workpoint.client.ProcessDefinition;
import com.workpoint.client.WorkItemEntry;
import com.workpoint.common.data.ActivityInstData;
import com.workpoint.common.data.JobData;
import com.workpoint.common.data.JobNodeData;
import com.workpoint.common.data.JobTranData;
import com.workpoint.common.data.TableDataList;
import com.workpoint.common.data.WorkItemData;
import com.workpoint.common.data.table.ActivityInstUserDataTable;
import com.workpoint.common.data.table.JobUserDataTable;
import com.workpoint.common.data.table.UserDataTable;
import com.workpoint.common.data.table.WorkItemParticipantTable;
import com.workpoint.common.script.SymbolData;
import com.workpoint.common.script.SymbolTable;
import com.workpoint.common.util.TableID;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/*
 * Workpoint rule callbacks used by the Workpoint adapter: approver resolution,
 * auto completion of activities assigned to NOBODY, approve/reject notifications,
 * transition rules, escalation timeouts and email reminders.
 */
public class WorkpointRules
{
	/**
	 * Marker that nobodyAutoComplete writes to ACTION_PERFORMED for events that are not
	 * multi-action; isEmpty treats it like a blank value, so getApproved then falls back to
	 * wf_approved instead of returning it.
	 */
	private static final String EMPTY_STRING = "EMPTY";
	/**
	 * Activity user data flag read by imApprovers when no participants are returned; only the
	 * exact, case-sensitive value YES keeps the result lists empty, so yes or Yes still produce
	 * NOBODY.
	 */
	private static final String ASSIGNEES_REQUIRED = "ASSIGNEES_REQUIRED";
	/**
	 * Older name of the same flag, read only when ASSIGNEES_REQUIRED is empty or missing.
	 */
	private static final String ASSIGNEES_REQUIRED_OLD = "APPROVERS_REQUIRED";
	/**
	 * Written by imApprovers with the number of participants returned, as decimal text, and 0 when
	 * none come back.
	 */
	private static final String INITIAL_ASSIGNEE_COUNT = "INITIAL_ASSIGNEE_COUNT";
	/**
	 * Category passed with the TheContainer log calls in this class.
	 */
	private static final String WP_RULES = "workpoint";
	/**
	 * Action stored by imEscalate in ACTION_PERFORMED; getApproved(activity, action) ranks it just
	 * below rejected when WI_ACTION_ entries disagree.
	 */
	private static final String ESCALATED = "escalated";
	
	/**
	 * log4j logger used by selectAnyActivity and selectAnyActivityMultiStep; the other rules log
	 * through TheContainer.
	 */
	private static Logger logger = Logger.getLogger(WorkpointRules.class);	
	

	/**
	 * The class holds no instance state, so any instance serves every rule call; construction only
	 * logs.
	 */
	public WorkpointRules() 
	{
		TheContainer.logDebugMessage("in WorkpointRules:Constructor", WP_RULES);
	}      


	/**
	 * Computes the participant timeout of the current activity, stores it in the activity
	 * user data and returns it in Result1.
	 *
	 * @param clientContext The WorkPoint client context.
	 * @param symbolTable  Workpoint Symbol Table
	 */
	public void imTimeout(ClientContext clientContext,SymbolTable symbolTable) throws Exception
	{
		// The job and the activity are each identified by an instance id plus a database name, and
		// both parts are needed to build the TableIDs below.
		SymbolData jobReference   = symbolTable.getSymbol("ProcInstID");
		SymbolData jobDBReference = symbolTable.getSymbol("ProcInstDB");
		SymbolData activityReference   = symbolTable.getSymbol("ActInstID");
		SymbolData activityDBReference = symbolTable.getSymbol("ActInstDB");

		// jobId stays 0 when the symbol text is not an integer, and the job lookup then uses id 0
		// in jobDB.
		int jobId  = 0;
		try
		{
			//A non-numeric job id leaves jobId at 0.
			Integer IjobId = new Integer(jobReference.getPrimaryValue().toString());
			jobId = IjobId.intValue();
		}
		catch(java.lang.NumberFormatException ne)
		{}
		String jobDB = jobDBReference.getPrimaryValue().toString();
		TableID jobTableId = new TableID(jobId, jobDB);
		// The activity is taken from this Job object so that the user data set on it is written
		// out by job.save() below.
		Job job = Job.queryByID(clientContext, jobTableId, true);

		int activityId = 0;
		try
		{
			//A non-numeric activity id leaves activityId at 0.
			Integer IactivityId = new Integer(activityReference.getPrimaryValue().toString());
			activityId = IactivityId.intValue();
		}
		catch(java.lang.NumberFormatException ne)
		{}
		String activityDB = activityDBReference.getPrimaryValue().toString();
		TableID activityTableId = new TableID(activityId, activityDB);
		ActivityInstData activity = job.getActivityByID(activityTableId);

		// calculateTimeout reuses an existing PARTICIPANT_TIMEOUT_TIME, so calling imTimeout again
		// keeps the same deadline; a stored 5000 comes back as 5000 rather than being pushed
		// further out.
		Calendar alert = calculateTimeout(activity);
		// Stored as epoch milliseconds in decimal text, the form that isExpired and
		// calculateTimeout parse back with Long.parseLong.
		activity.setUserData("PARTICIPANT_TIMEOUT_TIME", String.valueOf(alert.getTime().getTime()));
		// Flags the activity as changed so that the following job.save() writes its user data.
		activity.markForUpdate();
		job.save();
		// Result1 receives the computed moment as a java.util.Date, not as text.
		symbolTable.add("Result1", alert.getTime());
		TheContainer.logDebugMessage("WorkpointRules:imTimeout set to " + alert, WP_RULES);
	}

	//Uses the stored timeout time if there is one, otherwise now plus PARTICIPANT_TIMEOUT minutes (default 60).
	private Calendar calculateTimeout(ActivityInstData ThisActivityInstData) throws Exception
	{
		// Default of 60 minutes, kept when PARTICIPANT_TIMEOUT is blank or not an integer.
		int delay = 60;
		// Starts at the current time; with neither user data key present the method returns this
		// unchanged, giving a timeout of now.
		Calendar alert = Calendar.getInstance();

		// A stored absolute time takes precedence over the relative PARTICIPANT_TIMEOUT, which
		// keeps repeated calls from extending the deadline.
		if (ThisActivityInstData.doesUserDataExist("PARTICIPANT_TIMEOUT_TIME"))
		{
			String timeoutDate = ThisActivityInstData.getUserDataString("PARTICIPANT_TIMEOUT_TIME");
			// Preset to now so that unparsable stored text yields an immediate timeout instead of
			// an exception.
			long timeoutTime = System.currentTimeMillis();
			try
			{
				timeoutTime = Long.parseLong(timeoutDate);
			}
			catch (NumberFormatException nfe)
			{
				TheContainer.logErrorMessage("Exception occured in imEscalate.",WP_RULES);
				TheContainer.logDebugThrowable(nfe, WP_RULES);
			}
			alert.setTimeInMillis(timeoutTime);
		}
		else if (ThisActivityInstData.doesUserDataExist("PARTICIPANT_TIMEOUT"))
		{
			String delayStr = ThisActivityInstData.getUserDataString("PARTICIPANT_TIMEOUT");
			if(!UtilMethods.empty(delayStr))
			{
				try
				{
					// PARTICIPANT_TIMEOUT is in minutes: 30 gives now plus 30 minutes, while -1,
					// which imApprovers writes when no policy timeout is found, gives one minute
					// in the past.
					delay = Integer.parseInt(delayStr) ;
				}
				catch(NumberFormatException e)
				{
				}
			}
			// Calendar.add carries into larger fields, so 1500 minutes moves the alert forward one
			// day and one hour.
			alert.add(Calendar.MINUTE,delay);
		}
		return alert;
	}

	/**
	 * True only when PARTICIPANT_TIMEOUT_TIME exists, parses as a long and is not later than now;
	 * an absent or unparsable value reads as not expired, which defers escalation.
	 */
	private boolean isExpired(ActivityInstData ThisActivityInstData)throws Exception
	{
		if (ThisActivityInstData.doesUserDataExist("PARTICIPANT_TIMEOUT_TIME"))
		{
			String timeoutDate = ThisActivityInstData.getUserDataString("PARTICIPANT_TIMEOUT_TIME");

			try
			{
				long timeoutTime = Long.parseLong(timeoutDate);
				// A stored time equal to the current millisecond counts as expired.
				if(timeoutTime > (new Date()).getTime())
				{
					return false;
				}
				else
				{
					return true;
				}
			}
			catch (NumberFormatException nfe)
			{
				TheContainer.logErrorMessage("Exception occured in imEscalate.",WP_RULES);
				TheContainer.logDebugThrowable(nfe, WP_RULES);
				return false;
			}
		}
		return false;
	}

	/**
	 * Escalates the current activity once its participant timeout has passed,
	 * otherwise schedules the next check. Result1 is "true" while not escalated.
	 *
	 * @param clientContext The WorkPoint client context.
	 * @param symbolTable  Workpoint Symbol Table
	 */
	public void imEscalate(ClientContext clientContext,SymbolTable symbolTable) throws Exception
	{
		TheContainer.logDebugMessage("Starting:imEscalate", WP_RULES);
		// Becomes true only when the timeout has passed; Result1 carries its negation.
		boolean expired = false;
		SymbolData jobReference   = symbolTable.getSymbol("ProcInstID");
		SymbolData jobDBReference = symbolTable.getSymbol("ProcInstDB");
		SymbolData activityReference   = symbolTable.getSymbol("ActInstID");
		SymbolData activityDBReference = symbolTable.getSymbol("ActInstDB");

		int jobId  = 0;
		try
		{
			//A non-numeric job id leaves jobId at 0.
			Integer IjobId = new Integer(jobReference.getPrimaryValue().toString());
			jobId = IjobId.intValue();
		}
		catch(java.lang.NumberFormatException ne)
		{}
		String jobDB = jobDBReference.getPrimaryValue().toString();
		TableID jobTableId = new TableID(jobId, jobDB);
		Job job = Job.queryByID(clientContext, jobTableId, true);

		int activityId = 0;
		try
		{
			//A non-numeric activity id leaves activityId at 0.
			Integer IactivityId = new Integer(activityReference.getPrimaryValue().toString());
			activityId = IactivityId.intValue();
		}
		catch(java.lang.NumberFormatException ne)
		{}
		String activityDB = activityDBReference.getPrimaryValue().toString();
		TableID activityTableId = new TableID(activityId, activityDB);
		ActivityInstData activity = job.getActivityByID(activityTableId);

		try
		{
			// The expiry check reads the time written by imTimeout or by an earlier non-expired
			// pass of this rule.
			if(isExpired(activity))
			{
				TheContainer.logDebugMessage("Escalating:imEscalate", WP_RULES);
				expired = true;
				// Stored so that getApproved later returns escalated from ACTION_PERFORMED,
				// letting a transition rule whose action is escalated evaluate TRUE.
				activity.setUserData("ACTION_PERFORMED", ESCALATED);
				activity.markForUpdate();
				// Saved before the work item is completed, so the escalated action is already
				// stored when the item leaves its current state.
				job.save();

				//Complete the work item.
				WorkItemEntry workItemEntry = WorkItemEntry.queryByID(clientContext, activity.getActivityInstID(), Short.parseShort((String)symbolTable.getSymbol("WorkItemIteration").getPrimaryValue()));
				short currentState = workItemEntry.getWorkStateID();
				// From state 3 the item is opened and completed in one call, from state 4 it is
				// only completed, and in any other state it is left as it is while Result1 still
				// reports false.
				if(currentState == 3)
					workItemEntry.openAndComplete(0);
				else if(currentState == 4)
					workItemEntry.complete(0);
			}
			else
			{
				// Not yet expired: calculateTimeout returns the stored time when there is one, so
				// the same deadline is written back rather than extended.
				Calendar alert = calculateTimeout(activity);
				TheContainer.logDebugMessage("Will escalating:imEscalate @" + alert.getTime(), WP_RULES);
				activity.setUserData("PARTICIPANT_TIMEOUT_TIME",String.valueOf(alert.getTime().getTime()));
				activity.markForUpdate();
				job.save();
			}
			// Result1 is the text true while no escalation happened on this pass and false once it
			// did.
			symbolTable.add("Result1", Boolean.toString(!expired));
		}
		catch(Exception e)
		{
			// Failures from the expiry check, the save or the work item calls are logged and
			// rethrown so that Workpoint sees them too.
			TheContainer.logErrorMessage("Exception occured in imEscalate.",WP_RULES);
			TheContainer.logDebugThrowable(e, WP_RULES);
			throw e;
		}
	}
	

	/**
	 * This method allows the users post processing activity to run.
	 * If no one is assigned to the activity, this will handle what's to be done.
	 *
	 * @param clientContext The WorkPoint client context.
	 * @param symbolTable  Workpoint Symbol Table
	 * @param ThisActivityInstData  The current activity instance.
	 * @param ThisWorkItemData  The current work item.
	 *
	 */
    public void nobodyAutoComplete(ClientContext clientContext,SymbolTable symbolTable, ActivityInstData ThisActivityInstData, WorkItemData ThisWorkItemData) throws Exception
    {
        // imsId defaults to empty and imeId to null when the job lacks the matching user data;
        // both are passed to generateWorkflowContext.
        String imsId = "";
        String imeId = null;
        int jobId  = 0;
        int activityId = 0;

    	//Get all the job & activity information.
        SymbolData jobReference   = symbolTable.getSymbol("ProcInstID");
        SymbolData jobDBReference = symbolTable.getSymbol("ProcInstDB");
        SymbolData activityReference   = symbolTable.getSymbol("ActInstID");
        SymbolData activityDBReference = symbolTable.getSymbol("ActInstDB");
        SymbolData activityNameReference = symbolTable.getSymbol("ActInstName");

        TheContainer.logDebugMessage("Starting:Nobody Auto Complete", WP_RULES);

        try
        {
	    	//Get the resource list for that activity.
			TableDataList participants = ThisWorkItemData.getResourceList();
			TheContainer.logDebugMessage("Got participants ", WP_RULES);
			// done stops the scan after the first NOBODY resource, so the work item is handled at
			// most once per call; resources other than NOBODY are skipped, so NOBODY may sit at
			// any position in the list.
			boolean done = false;
			Iterator it = participants.iterator();

			while(it.hasNext() && !done)
			{
				WorkItemParticipantTable workItemParticipant = (WorkItemParticipantTable) it.next();
				String resourceId = workItemParticipant.getResourceID();
				TheContainer.logDebugMessage("Retrieved Resource Id = " + resourceId, WP_RULES);
				// getResourceID must not return null here, since equals is called on it.
				if (resourceId.equals("NOBODY"))
				{
					TheContainer.logDebugMessage("Activity had evaluated for Auto Complete", WP_RULES);

					//The participant is NOBODY...The task must be auto completed.
					WorkItemEntry workItemEntry = WorkItemEntry.queryByID(clientContext, ThisActivityInstData.getActivityInstID(), Short.parseShort((String)symbolTable.getSymbol("WorkItemIteration").getPrimaryValue()));
			        // The state is read before any change, and only state 3 is moved to 4 before
			        // the final change to 5.
			        short currentState = workItemEntry.getWorkStateID();

					//Update the work item state to open if needed.
					if (currentState == 3)
						workItemEntry.changeState((short) 4);

			        try
			        {
				        //A non-numeric job id leaves jobId at 0.
				        Integer IjobId = new Integer(jobReference.getPrimaryValue().toString());
						jobId = IjobId.intValue();
			        }
			        catch(java.lang.NumberFormatException ne)
			        {}

			        String jobDB = jobDBReference.getPrimaryValue().toString();

			        try
			        {
				        //A non-numeric activity id leaves activityId at 0.
				        Integer IactivityId = new Integer(activityReference.getPrimaryValue().toString());
						activityId = IactivityId.intValue();
			        }
			        catch(java.lang.NumberFormatException ne)
			        {}

			        String activityDB = activityDBReference.getPrimaryValue().toString();

			        //Put together table ids.
			        TableID jobTableId = new TableID(jobId, jobDB);
			        String activityName = activityNameReference.getPrimaryValue().toString();
			        TableID activityTableId = new TableID(activityId, activityDB);
			        Job job = null;

					//Get the job object.
			        try
			        {
				        // By this point the work item may already have been moved from state 3 to
				        // 4; a failed lookup returns with Result1 to Result3 set to NOBODY and the
				        // item left in that state.
				        job = Job.queryByID(clientContext, jobTableId, true);
			        }
			        catch (Exception e)
			        {
			        	TheContainer.logDebugMessage("Job.queryByID failed with exception: " + e, WP_RULES);

			            //No job found: report NOBODY and skip processing.
			            SymbolData r1 = symbolTable.add("Result1");
			            SymbolData r2 = symbolTable.add("Result2");
			            SymbolData r3 = symbolTable.add("Result3");

			            r1.addValue("NOBODY");
						r2.addValue("NOBODY");
						r3.addValue("NOBODY");

			        	return;
			        }
			        // The ims-id and ime-id job user data are the two keys handed to
			        // generateWorkflowContext; either may be absent.
			        JobUserDataTable imsIdUD = job.getUserData("ims-id");
			        if(imsIdUD != null)
			        {
			            imsId = imsIdUD.getVariableValue();
			        }

			        JobUserDataTable imeIdUD = job.getUserData("ime-id");
			        if(imeIdUD != null)
			        {
			                imeId = imeIdUD.getVariableValue();
			        }

			    	WorkflowCallbackHelper workflowCallbackHelper = new WorkflowCallbackHelper();
					// A null context ends the rule, leaving the work item uncompleted and
					// ACTION_PERFORMED unset.
					WorkflowContext workflowContext = workflowCallbackHelper.generateWorkflowContext(imsId, imeId);

					if (workflowContext == null) 
					{
			        	//Not an IM related job, so skip this processing.
			        	return;
					}

					IMEvent imEvent = workflowContext.getEvent();
					if (imEvent instanceof MultiActionEvent) 
					{
							//the activity is ignored. Set the userdata and complete and get out.
							ActivityInstData activity = job.getActivityByID(activityTableId);
							// For any MultiActionEvent the activity taken from the loaded Job
							// receives this marker, which job.save() below persists.
							activity.setUserData("ACTION_PERFORMED", "multiactionapprovereject");
							
							// Accumulated provisioning role events additionally get every role
							// action set to the approved state before the work item completes.
							if (imEvent instanceof AccumulatedProvisioningRolesEvent) 
							{
								AccumulatedProvisioningRolesEvent aprEvent = (AccumulatedProvisioningRolesEvent) imEvent;
								Vector roleactions = aprEvent.getProvisioningRoleActions();
								ProvisioningRoleAction curAction;
								if(roleactions!=null) 
								{
									for(int i=0;i<roleactions.size();i++) 
									{
										curAction = (ProvisioningRoleAction)roleactions.elementAt(i);
										//Mark every role action as approved.
										curAction.setState(IMSState.APPROVED_STATE);
										// Mirrors each new state into an event attribute named
										// State_ followed by the role's friendly name; a role
										// called Sales yields State_Sales holding the approved
										// state as an Integer.
										aprEvent.setAttribute("State_" + curAction.getProvisioningRole().getFriendlyName(),Integer.valueOf(curAction.getState()) );
									}
								}
								
			                    // The updated event is persisted through the provider for its
			                    // environment id, under IMSState.APPROVED and its event id, before
			                    // the job is saved.
			                    PersistenceProviderFactory.getPersistenceProvider(aprEvent.getEnvironmentId()).saveObject(
			                        aprEvent,
			                        IMSState.APPROVED,
			                        aprEvent.getEventId());
							}            
							// Runs for every multi-action event, accumulated or not, so the marker
							// written above is always saved in that branch.
							job.save();
					}
					else 
					{
						// Non multi-action events get the EMPTY marker on the passed activity,
						// which getApproved treats as blank and replaces with wf_approved.
						ThisActivityInstData.setUserData("ACTION_PERFORMED", EMPTY_STRING);
					}

					//Complete the work item.
					workItemEntry.changeState((short) 5);
					// Stops the loop once this NOBODY entry has been handled.
					done = true;
				}
			}	//while(it.hasNext() && !done)
		}	//try
		catch (Exception e)
		{
			TheContainer.logErrorMessage("Exception occured in nobodyAutoComplete.",WP_RULES);
			TheContainer.logDebugThrowable(e, WP_RULES);
			throw e;
		}
    }	//public void nobodyAutoComplete


	/**
	 * Workpoint trigger that resolves the approvers of an activity through IM.
	 *
	 * @param clientContext The WorkPoint client context.
	 * @param symbolTable Workpoint Symbol Table
	 * @param ThisActivityInstData  The current activity instance.
	 *
	 */
    public void imApprovers(ClientContext clientContext,SymbolTable symbolTable, ActivityInstData ThisActivityInstData) throws Exception
    {
    	// With null job data, PreviousApproversList is neither read into the metadata nor written
    	// back.
    	imApprovers(clientContext,symbolTable, ThisActivityInstData, null);
    }

		/**
		 * Workpoint trigger that resolves the approvers of an activity through IM.
		 * The approvers are returned in Result1 (unique ids), Result2 (names) and Result3 (emails).
		 *
		 * @param clientContext The WorkPoint client context.
		 * @param symbolTable Workpoint Symbol Table
		 * @param ThisActivityInstData  The current activity instance.
		 * @param ThisJobData  The current job, or null.
		 *
		 */

	public void imApprovers(ClientContext clientContext,SymbolTable symbolTable, ActivityInstData ThisActivityInstData, JobData ThisJobData) throws Exception
    {
    	TheContainer.logDebugMessage("WorkpointRules:imApprovers", WP_RULES);
        int jobId  = 0;
        int activityId = 0;

	    try
	    {
	    	//Get all the job & activity information.
	        SymbolData jobReference = symbolTable.getSymbol("ProcInstID");
	        SymbolData jobDBReference = symbolTable.getSymbol("ProcInstDB");
	        SymbolData activityReference = symbolTable.getSymbol("ActInstID");
	        SymbolData activityDBReference = symbolTable.getSymbol("ActInstDB");
	        SymbolData activityNameReference = symbolTable.getSymbol("ActInstName");

	        String imsId = "";
	        String imeId = null;

	        try
	        {
		        //A non-numeric job id leaves jobId at 0.
		        Integer IjobId = new Integer(jobReference.getPrimaryValue().toString());
				jobId = IjobId.intValue();
	        }
	        catch(java.lang.NumberFormatException ne)
	        {}

	        String jobDB = jobDBReference.getPrimaryValue().toString();

	        try
	        {
		        //A non-numeric activity id leaves activityId at 0.
		        Integer IactivityId = new Integer(activityReference.getPrimaryValue().toString());
				activityId = IactivityId.intValue();
	        }
	        catch(java.lang.NumberFormatException ne)
	        {}

	        String activityDB = activityDBReference.getPrimaryValue().toString();

	        //Put together table ids.
	        TableID jobTableId = new TableID(jobId, jobDB);
	        String activityName = activityNameReference.getPrimaryValue().toString();
	        TableID activityTableId = new TableID(activityId, activityDB);
	        Job job = null;

			//Get the job object.
	        try
	        {
		        job = Job.queryByID(clientContext, jobTableId, true);
	        }
	        catch (Exception e)
	        {
	        	TheContainer.logDebugMessage("Job.queryByID failed with exception: " + e, WP_RULES);

	            //No job found: report NOBODY and skip processing.
	            SymbolData r1 = symbolTable.add("Result1");
	            SymbolData r2 = symbolTable.add("Result2");
	            SymbolData r3 = symbolTable.add("Result3");

	            r1.addValue("NOBODY");
				r2.addValue("NOBODY");
				r3.addValue("NOBODY");

	        	return;
	        }

	        job.getActivityByID(activityTableId);

	        // Every non-null activity user data entry becomes a metaData entry; Hashtable rejects
	        // null names and values, so such an entry throws, and the outer catch logs and
	        // rethrows.
	        TableDataList activityUD = ThisActivityInstData.getUserDataList();
			Object[] userDataArray = activityUD.toArray();
			Hashtable metaData = new Hashtable();
			for (int i = 0; i < userDataArray.length; i++) 
			{
					if (userDataArray[i] == null) 
					{
						continue;
					}
					ActivityInstUserDataTable userData = (ActivityInstUserDataTable) userDataArray[i];
					String name = userData.getVariableName();
					String value = userData.getVariableValue();
					metaData.put(name, value);
			}

			// Job-level settings are put after the activity entries, so they replace an activity
			// user data entry of the same name.
			String approvalType = job.getUserDataString("APPROVAL_TYPE");
			if (approvalType != null) 
			{
					metaData.put("APPROVAL_TYPE", approvalType);
			}
			
			// Added only when non-empty, whereas APPROVAL_TYPE above is added whenever it is
			// non-null.
			String workflowRuleOid = job.getUserDataString("RULE_BASED_WORKFLOW_RULE_ID");
			if (!UtilMethods.empty(workflowRuleOid))
			{
					metaData.put("RULE_BASED_WORKFLOW_RULE_ID", workflowRuleOid);
			}
			if(ThisJobData!= null)
			{
					// The bulk user data is read first and the ordinary user data only when the
					// bulk value is null; an empty list is not put into the metadata.
					String approversList = ThisJobData.getBulkUserDataString("PreviousApproversList"); 
					if(approversList == null)
					{
						approversList = ThisJobData.getUserDataString("PreviousApproversList");
					}

					if (!UtilMethods.empty(approversList))
					{
							metaData.put("PreviousApproversList",approversList);
					}
			}

			JobUserDataTable imsIdUD = job.getUserData("ims-id");
			if(imsIdUD != null)
			{
			    imsId = imsIdUD.getVariableValue();
			}
			JobUserDataTable imeIdUD = job.getUserData("ime-id");
			if(imeIdUD != null)
			{
			        imeId = imeIdUD.getVariableValue();
			}

			// Only whether a non-empty value exists matters; the key is passed on with its own
			// name as value.
			if (!UtilMethods.empty( job.getUserDataString("GLOBAL_WORKFLOW_APPROVAL")))
			{
					metaData.put("GLOBAL_WORKFLOW_APPROVAL",  "GLOBAL_WORKFLOW_APPROVAL");
			}
			

	    	WorkflowCallbackHelper workflowCallbackHelper = new WorkflowCallbackHelper();
			WorkflowContext workflowContext = workflowCallbackHelper.generateWorkflowContext(imsId, imeId);


			if (workflowContext == null) 
			{
	        	//Not an IM related job, so skip this processing.
	        	return;
			}
			else
			{
		        // Created only for IM jobs, then filled in parallel below, one value per
		        // participant in each.
		        SymbolData r1 = symbolTable.add("Result1");
		        SymbolData r2 = symbolTable.add("Result2");
		        SymbolData r3 = symbolTable.add("Result3");

			

				Object[] participants = null;
				// Stays -1 when the metadata has no PARTICIPANT_ID or no valid participant policy
				// is found.
				int timeout = -1;
				if (workflowContext != null) 
				{
					// The work item id combines the activity instance id, the work item iteration
					// and the constant 4; its native form is added to the metadata as WORKITEM_ID.
					IWFObjectId workItemId = new WorkpointObjectId(ThisActivityInstData.getActivityInstID(),ThisActivityInstData.getWorkItemIteration(),4);
					ProcessDefinition processDefinition = ProcessDefinition.queryByReference(clientContext, job.getProcessReference());
					String processName = processDefinition.getName();
					if (processName != null) 
					{
							metaData.put("PROCESS_DEFINITION_NAME", processName);
					}
					if (workItemId != null) 
					{
							metaData.put("WORKITEM_ID", workItemId.getNativeID());
					}
					// The participants come back as an array of Participant, and their order
					// decides the order of the Result1 to Result3 values.
					participants = (Object[]) workflowContext.getParticipants(metaData, activityName, workItemId);
					IMEvent event = workflowContext.getEvent();
					// The event must be an IMSEvent; any other type fails the cast and the rule
					// rethrows after logging.
					IMSEvent imsEvent = (IMSEvent)event;
					timeout = getTimeout(metaData, imsEvent);
					TheContainer.logDebugMessage("IMApprovers: Got timeout: " + timeout, WP_RULES);
				}

				// Collects user ids for PreviousApproversList, each followed by a two-character
				// separator, so users a and b give a, separator, b, separator.
				StringBuffer uids = new StringBuffer(); 
				for (int i = 0; participants != null && i < participants.length; i++) 
				{
					Participant participant = (Participant) participants[i];
					TheContainer.logDebugMessage("IMApprovers: Got approver: " + participant.getName(), WP_RULES);
					// The three result lists stay index-aligned: the same position in each belongs
					// to one participant.
					r1.addValue(participant.getUniqueId());
					r2.addValue(participant.getName());
					r3.addValue(participant.getEmail());
					uids.append(participant.getUserId())
							.append("\u001f\u001f");
				}

				// The timeout is written back only when the activity already has
				// PARTICIPANT_TIMEOUT; calculateTimeout later reads it as minutes, including the
				// -1 default.
				if (ThisActivityInstData.doesUserDataExist("PARTICIPANT_TIMEOUT")) 
				{
						ThisActivityInstData.setUserData("PARTICIPANT_TIMEOUT",String.valueOf(timeout));
						ThisActivityInstData.markForUpdate();
				}
				
				if(ThisJobData != null)
				{
					String value = uids.toString(); 
					// An empty collection is stored as a single space rather than as an empty
					// string.
					if(value.equals(""))
					{
						value = " ";
					}
					ThisJobData.setBulkUserData("PreviousApproversList", value);
					ThisJobData.markForUpdate();
				}

				// Three participants store 3; a null or empty array stores 0.
				String approverCount = participants != null ? Integer.toString(participants.length) : "0";
				ThisActivityInstData.setUserData(INITIAL_ASSIGNEE_COUNT,approverCount);

				if(participants == null || participants.length == 0)
				{
					TheContainer.logDebugMessage("ImApprove: No Approvers returned from IM", WP_RULES);

					// With no participants, Result1 to Result3 get NOBODY unless
					// ASSIGNEES_REQUIRED, or APPROVERS_REQUIRED when that is empty, equals YES, in
					// which case they stay empty.
					String assignees_required = ThisActivityInstData.getUserDataString(ASSIGNEES_REQUIRED);
					if(UtilMethods.empty(assignees_required))
					{
						assignees_required = ThisActivityInstData.getUserDataString(ASSIGNEES_REQUIRED_OLD);
					}

					//When approvers are required the result lists stay empty.
					if(assignees_required == null || !assignees_required.equals("YES"))
					{
						TheContainer.logDebugMessage("ImApprove: No Approvers returned and Approvers are not Required.", WP_RULES);

						r1.addValue("NOBODY");
			            r2.addValue("NOBODY");
			            r3.addValue("NOBODY");
					}
				}
	       }
        }
        catch (Exception e)
        {
			// Any failure, including one from getParticipants or the participant policy lookup, is
			// logged and rethrown.
			TheContainer.logErrorMessage("Exception occured in IMResources. Activity approvers  not set.",WP_RULES);
			TheContainer.logDebugThrowable(e, WP_RULES);
        	throw e;
     	}
    }


		/**
		 * This is used to perform callback operation when a Workflow is approved.
		 *
		 * @param clientContext The WorkPoint client context.
		 * @param symbolTable Workpoint Symbol Table
		 * @param ThisActivityInstData  The current activity instance.
		 * @param ThisJobData  The current job.
		 *
		 */
	
    public void notifyIMApprove(ClientContext clientContext,SymbolTable symbolTable, ActivityInstData ThisActivityInstData, JobData ThisJobData) throws Exception
    {
    	try
    	{
	    	//Get all the job & activity information.
	        SymbolData jobReference = symbolTable.getSymbol("ProcInstID");
	        SymbolData jobDBReference = symbolTable.getSymbol("ProcInstDB");
	        SymbolData activityReference = symbolTable.getSymbol("ActInstID");
	        SymbolData activityDBReference = symbolTable.getSymbol("ActInstDB");

	        int jobId  = 0;
	        int activityId = 0;

			try
	    	{
		        //A non-numeric job id leaves jobId at 0.
		        Integer IjobId = new Integer(jobReference.getPrimaryValue().toString());
				jobId = IjobId.intValue();
			}
			catch(java.lang.NumberFormatException ne)
	    	{}

	        String jobDB = jobDBReference.getPrimaryValue().toString();

			try
	    	{
		        //A non-numeric activity id leaves activityId at 0.
		        Integer IactivityId = new Integer(activityReference.getPrimaryValue().toString());
				activityId = IactivityId.intValue();
			}
			catch(java.lang.NumberFormatException ne)
	    	{}

	        String activityDB = activityDBReference.getPrimaryValue().toString();

	        //Put together table ids.
	        TableID jobTableId = new TableID(jobId, jobDB);
	        TableID activityTableId = new TableID(activityId, activityDB);
			Job job = null;

			//Get the job object.
			try
			{
				job = Job.queryByID(clientContext, jobTableId, true);
			}
			catch (Exception e)
			{
				TheContainer.logDebugMessage("Job.queryByID failed with exception: " + e, WP_RULES);

				//No job found: report NOBODY and skip processing.
				SymbolData r1 = symbolTable.add("Result1");
				SymbolData r2 = symbolTable.add("Result2");
				SymbolData r3 = symbolTable.add("Result3");

				r1.addValue("NOBODY");
				r2.addValue("NOBODY");
				r3.addValue("NOBODY");

				return;
			}

			job.getActivityByID(activityTableId);

	        TableDataList activityUD = ThisActivityInstData.getUserDataList();

			activityUD = ThisActivityInstData.getUserDataList();
			Object[] userDataArray = activityUD.toArray();
			Hashtable metaData = new Hashtable();
			for (int i = 0; i < userDataArray.length; i++) 
			{
					if (userDataArray[i] == null) 
					{
							continue;
					}
					ActivityInstUserDataTable userData = (ActivityInstUserDataTable) userDataArray[i];
					String name = userData.getVariableName();
					String value = userData.getVariableValue();
					metaData.put(name, value);
			}


			// Unlike imApprovers, the ids and approval settings here come from ThisJobData, so it
			// must be non-null; imsId may be null when ims-id is missing.
			String imsId = ThisJobData.getUserDataString("ims-id");
			String imeId = null;
			JobUserDataTable imeIdUD = ThisJobData.getUserData("ime-id");
			if(imeIdUD != null)
			{
			        imeId = imeIdUD.getVariableValue();
			}


			String approvalType = ThisJobData.getUserDataString("APPROVAL_TYPE");
			if (approvalType != null) 
			{
					metaData.put("APPROVAL_TYPE", approvalType);
			}
			// Added whenever non-null, even when empty, unlike imApprovers, which skips empty
			// values.
			String approvalPolicyOid = ThisJobData.getUserDataString("RULE_BASED_WORKFLOW_RULE_ID");
			if (approvalPolicyOid != null) 
			{
					metaData.put("RULE_BASED_WORKFLOW_RULE_ID", approvalPolicyOid);
			}


			WorkflowCallbackHelper workflowCallbackHelper = new WorkflowCallbackHelper();
			WorkflowContext workflowContext = workflowCallbackHelper.generateWorkflowContext(imsId, imeId);


			if (workflowContext == null) 
			{
					//Not an IM related job, so skip this processing.
					return;
			}
			// The IM workflow is told of the approval before the Workpoint item is completed; if
			// approve throws, the item stays in its current state and the exception is rethrown.
			workflowContext.approve(metaData);

			// The WorkItemIteration symbol must be String text holding a short; anything else
			// throws into the catch below.
			WorkItemEntry workItemEntry = WorkItemEntry.queryByID(clientContext, ThisActivityInstData.getActivityInstID(), Short.parseShort((String)symbolTable.getSymbol("WorkItemIteration").getPrimaryValue()));

			short currentState = workItemEntry.getWorkStateID();

			//Update the work item state to open if needed.
			if (currentState == 3)
					workItemEntry.changeState((short) 4);
			// From state 3 the item goes to 4 and then 5; from any other state it goes straight to
			// 5.
			workItemEntry.changeState((short) 5);
      }
      catch (Exception e)
      {
			TheContainer.logErrorMessage("Exception occured in notifyIMApprove. IDM not notified of Approval of the process.",WP_RULES);
			TheContainer.logDebugThrowable(e, WP_RULES);
			throw e;
      }
   }


	/**
	 * This is used to perform callback operation when a Workflow is reject.
	 *
	 * @param clientContext The WorkPoint client context.
	 * @param symbolTable Workpoint Symbol Table
	 * @param ThisActivityInstData  The current activity instance.
	 * @param ThisJobData  The current job.
	 *
	 */
    public void notifyIMReject(ClientContext clientContext,SymbolTable symbolTable, ActivityInstData ThisActivityInstData, JobData ThisJobData) throws Exception
    {
    	try
    	{
	    	//Get all the job & activity information.
	        SymbolData jobReference = symbolTable.getSymbol("ProcInstID");
	        SymbolData jobDBReference = symbolTable.getSymbol("ProcInstDB");
	        SymbolData activityReference = symbolTable.getSymbol("ActInstID");
	        SymbolData activityDBReference = symbolTable.getSymbol("ActInstDB");

	        int jobId  = 0;
	        int activityId = 0;

			try
	    	{
		        //A non-numeric job id leaves jobId at 0.
		        Integer IjobId = new Integer(jobReference.getPrimaryValue().toString());
				jobId = IjobId.intValue();
			}
			catch(java.lang.NumberFormatException ne)
	    	{}

	        String jobDB = jobDBReference.getPrimaryValue().toString();

			try
	    	{
		        //A non-numeric activity id leaves activityId at 0.
		        Integer IactivityId = new Integer(activityReference.getPrimaryValue().toString());
				activityId = IactivityId.intValue();
			}
			catch(java.lang.NumberFormatException ne)
	    	{}

	        String activityDB = activityDBReference.getPrimaryValue().toString();

	        //Put together table ids.
	        TableID jobTableId = new TableID(jobId, jobDB);
	        TableID activityTableId = new TableID(activityId, activityDB);
			Job job = null;

			//Get the job object.
			try
			{
				job = Job.queryByID(clientContext, jobTableId, true);
			}
			catch (Exception e)
			{
				TheContainer.logDebugMessage("Job.queryByID failed with exception: " + e, WP_RULES);

				//No job found: report NOBODY and skip processing.
				SymbolData r1 = symbolTable.add("Result1");
				SymbolData r2 = symbolTable.add("Result2");
				SymbolData r3 = symbolTable.add("Result3");

				r1.addValue("NOBODY");
				r2.addValue("NOBODY");
				r3.addValue("NOBODY");

				return;
			}

			job.getActivityByID(activityTableId);

	        TableDataList activityUD = ThisActivityInstData.getUserDataList();
			Object[] userDataArray = activityUD.toArray();
			Hashtable metaData = new Hashtable();
			for (int i = 0; i < userDataArray.length; i++) 
			{
					if (userDataArray[i] == null) 
					{
							continue;
					}
					ActivityInstUserDataTable userData = (ActivityInstUserDataTable) userDataArray[i];
					String name = userData.getVariableName();
					String value = userData.getVariableValue();
					metaData.put(name, value);
			}

			String imsId = ThisJobData.getUserDataString("ims-id");
			String imeId = null;
			JobUserDataTable imeIdUD = ThisJobData.getUserData("ime-id");
			if(imeIdUD != null)
			{
			        imeId = imeIdUD.getVariableValue();
			}


			String approvalType = ThisJobData.getUserDataString("APPROVAL_TYPE");
			if (approvalType != null) 
			{
					metaData.put("APPROVAL_TYPE", approvalType);
			}
			String approvalPolicyOid = ThisJobData.getUserDataString("RULE_BASED_WORKFLOW_RULE_ID");
			if (approvalPolicyOid != null) 
			{
					metaData.put("RULE_BASED_WORKFLOW_RULE_ID", approvalPolicyOid);
			}


			WorkflowCallbackHelper workflowCallbackHelper = new WorkflowCallbackHelper();
			WorkflowContext workflowContext = workflowCallbackHelper.generateWorkflowContext(imsId, imeId);


			if (workflowContext == null) 
			{
					//Not an IM related job, so skip this processing.
					return;
			}
			// Same steps as notifyIMApprove except that reject is called; the IM side is told
			// before the work item is completed.
			workflowContext.reject(metaData);

			WorkItemEntry workItemEntry = WorkItemEntry.queryByID(clientContext, ThisActivityInstData.getActivityInstID(), Short.parseShort((String)symbolTable.getSymbol("WorkItemIteration").getPrimaryValue()));

			short currentState = workItemEntry.getWorkStateID();

			//Update the work item state to open if needed.
			if (currentState == 3)
					workItemEntry.changeState((short) 4);
			// As in notifyIMApprove, state 3 passes through 4 before this change, and any other
			// state moves directly to 5.
			workItemEntry.changeState((short) 5);

      }
      catch (Exception e)
      {
			TheContainer.logErrorMessage("Exception occured in notifyIMReject. IDM not notified of Rejection of the process.",WP_RULES);
			TheContainer.logDebugThrowable(e, WP_RULES);
			throw e;
      }
   }



   ///This is the default rule handling resources allocation
   public void defaultResourceDescription(SymbolTable symbolTable) throws Exception
   {
		// Writes NOBODY at position 0 of the id, name and description results, the same output as
		// defaultResourceEnumeration.
		SymbolData r1 = symbolTable.add("Result1");
		SymbolData r2 = symbolTable.add("Result2");
		SymbolData r3 = symbolTable.add("Result3");

		//Output result ID.
		r1.setValue(0, "NOBODY");
		//Output Result Name
		r2.setValue(0, "NOBODY");
		//Output Result Description
		r3.setValue(0, "NOBODY");
   }
   
   ///This is the default rule for the resources that will return NOBODY as their default resource
   public void defaultResourceEnumeration(SymbolTable symbolTable) throws Exception
   {
	   
	    // Identical output to defaultResourceDescription: NOBODY at position 0 of each of the
	    // three results.
	    SymbolData r1 = symbolTable.add("Result1");
	    SymbolData r2 = symbolTable.add("Result2");
		SymbolData r3 = symbolTable.add("Result3");

		//Output result ID.
		r1.setValue(0, "NOBODY");
		//Output Result Name
		r2.setValue(0,"NOBODY");
		//Output Result Description
		r3.setValue(0, "NOBODY");
	}


    //Result1 is TRUE when the source activity's action matches transitionAction,
    //or when it has no action and its first resource is NOBODY (auto approve).
	public void workitemTransitionWithAutoExecute(ClientContext clientContext, SymbolTable symbolTable, JobTranData jobTransitionData, JobData jobData, String transitionAction)throws Exception
	{
	    // Every path adds exactly one TRUE or FALSE, except an empty resource list when no action
	    // is recorded, which adds nothing.
	    SymbolData r1 = symbolTable.add("Result1");
	    TableID jobNodeId = jobTransitionData.getSourceJobNodeID();

		TableID jobTableId = jobData.getJobID();
		Job job = Job.queryByID(clientContext, jobTableId, true);

		//Defaults to False
	    if(jobNodeId == null)
	    {
			TheContainer.logDebugMessage("ATI is NULL!", WP_RULES);
	    	r1.addValue("FALSE");
	    }
	    else
	    {
			JobNodeData jobNodeData = job.getNodeByID(jobNodeId);
			ActivityInstData activity = jobNodeData.getActivity();

			//Defaults to False
			if(activity == null)
			{
			    	TheContainer.logDebugMessage("Activity is NULL!", WP_RULES);
			    	r1.addValue("FALSE");
			}
			else
			{
			    // Reads ACTION_PERFORMED, falling back to wf_approved when that is blank or the
			    // EMPTY marker.
			    String approved = getApproved(activity);
	
				if(UtilMethods.empty(approved))
				{
					TheContainer.logDebugMessage("Checking for NOBODY", WP_RULES);
	
					// Only iteration 1 of the source activity's work item is inspected.
					WorkItemData workItemEntry = activity.getWorkItem(Short.parseShort("1"));
					TableDataList participants = workItemEntry.getResourceList();
					boolean done = false;
					Iterator it = participants.iterator();

					// Both branches set done, so only the first resource decides: NOBODY gives
					// TRUE and anything else gives FALSE.
					while(it.hasNext() && !done)
					{
			        		WorkItemParticipantTable workItemParticipant = (WorkItemParticipantTable) it.next();
					    	String resourceId = workItemParticipant.getResourceID();
					    	if(resourceId.equals("NOBODY"))
					    	{
							done = true;
	
					    		TheContainer.logDebugMessage("No Approvers Required...Auto Approve", WP_RULES);
	
					    		r1.addValue("TRUE");
					    	}
					    	else
					    	{
			        	    		TheContainer.logDebugMessage("Found " + resourceId + " so no auto approve.", WP_RULES);
							done = true;
					    		r1.addValue("FALSE");
					    	}
					}
			    		// done can still be false here only when the resource list was empty,
			    		// leaving Result1 without a value.
			    		if(!done)
			    		{
			    			TheContainer.logDebugMessage("Error " + r1.getPrimaryValue(), WP_RULES);
			    		}
			    }
				else
				{
					// The recorded action must equal transitionAction exactly: approved matches
					// the approved transition, while escalated or Approved do not.
					if(approved.equals(transitionAction))
					{
						r1.addValue("TRUE");
					}
					else
					{
						r1.addValue("FALSE");
					}
				}
			}	
		}
	}
	

	/**
	 * Returns ACTION_PERFORMED, or wf_approved when that is null, empty or the EMPTY marker; the
	 * result may itself be null or EMPTY.
	 */
	public String getApproved(ActivityInstData activity)
	{
		String approved = activity.getUserDataString("ACTION_PERFORMED");
				
		if(isEmpty(approved))
		{
			approved = activity.getUserDataString("wf_approved");
		}
		
		return approved;
	}
	

	/**
	 * Decides the outcome of a multi-approver activity from its WI_ACTION_ entries: rejected wins,
	 * then escalated, then agreement of every entry with transistionAction; other assign types use
	 * ACTION_PERFORMED.
	 */
	public String getApproved(ActivityInstData activity, String transistionAction)
	{
		String approved = null;
		boolean allIdentical = true;
		// Collects the values of every WI_ACTION_ entry; the other activity user data is ignored.
		ArrayList<String> workitemStatus = new ArrayList<String>();
		
		//Assign types 5, 8 and 9 keep one WI_ACTION_ entry per work item.
		if(activity.getAssignTypeID() == 5 || activity.getAssignTypeID() == 8 || activity.getAssignTypeID() == 9) 
		{
			List<ActivityInstUserDataTable> userDataList = activity.getUserDataList();
			for(ActivityInstUserDataTable curEntry : userDataList){
				if(curEntry.getVariableName().startsWith("WI_ACTION_")){
					workitemStatus.add(curEntry.getVariableValue());
					// One entry that differs from transistionAction breaks agreement: approved,
					// approved, pending with action approved leaves approved null, so wf_approved
					// is read below.
					if(!curEntry.getVariableValue().equals(transistionAction)) allIdentical = false;
				}
			}
			// With no WI_ACTION_ entries agreement cannot hold, so the result falls through to
			// wf_approved.
			if(workitemStatus.size()==0) allIdentical = false;
			// Precedence is fixed: a single rejected entry decides the outcome, so approved,
			// rejected gives rejected whatever transistionAction is.
			if(workitemStatus.contains("rejected"))
			{
				approved = "rejected";
			}
			else if(workitemStatus.contains(ESCALATED))
			{
				approved = ESCALATED;
			}
			else if(allIdentical)
			{
				approved = transistionAction;
			}
		}
		else
		{
			// Single-approver assign types keep one ACTION_PERFORMED value for the whole activity.
			approved = activity.getUserDataString("ACTION_PERFORMED");
		}
		
		// Applies to both branches: a null or EMPTY result, including no decision among the work
		// items, falls back to wf_approved.
		if(isEmpty(approved))
		{
			approved = activity.getUserDataString("wf_approved");
		}
		
		return approved;
	}

	/**
	 * @param clientContext The WorkPoint client context.
	 * @param symbolTable Workpoint Symbol table.
	 * @param jobTransitionData  The transition being evaluated.
	 * @param jobData  The current job.
	 * @param transitionAction  The action that selects this transition.
	 *
	 */
	
	public void workitemTransition(ClientContext clientContext, SymbolTable symbolTable, JobTranData jobTransitionData, JobData jobData, String transitionAction)throws Exception
	{
	    // Unlike workitemTransitionWithAutoExecute, a missing recorded action gives FALSE here,
	    // with no check for a NOBODY resource.
	    SymbolData r1 = symbolTable.add("Result1");

	    TableID jobNodeId = jobTransitionData.getSourceJobNodeID();

		TableID jobTableId = jobData.getJobID();
		Job job = Job.queryByID(clientContext, jobTableId, true);

		//Defaults to False
	    if(jobNodeId == null)
	    {
			TheContainer.logDebugMessage("ATI is NULL!", WP_RULES);
	    	r1.addValue("FALSE");
	    }
	    else
	    {
			JobNodeData jobNodeData = job.getNodeByID(jobNodeId);
			ActivityInstData activity = jobNodeData.getActivity();

			//Defaults to False
			if(activity == null)
			{
			    	TheContainer.logDebugMessage("Activity is NULL!", WP_RULES);
			    	r1.addValue("FALSE");
			}
			else
			{
			    String approved = getApproved(activity);

				// A recorded rejected against transitionAction rejected gives TRUE; a blank action
				// or any other value gives FALSE.
				if(!UtilMethods.empty(approved) && approved.equals(transitionAction))
				{
					r1.addValue("TRUE");
				}
				else
				{
					r1.addValue("FALSE");
				}
		    }
	    }
	}
	
	/**
	 * Treats null, whatever UtilMethods.empty accepts, and the EMPTY marker as the same blank
	 * value.
	 */
	private boolean isEmpty(String approved)
	{
		return UtilMethods.empty(approved) || EMPTY_STRING.equals(approved); 
	}


    ///This is the Approved Transition
	/**
	 * @param clientContext The WorkPoint client context.
	 * @param symbolTable Workpoint Symbol table.
	 * @param ThisJobTransitionData  The transition being evaluated.
	 * @param ThisJobData  The current job.
	 *
	 */
	
   public void workitemApprovedTransition(ClientContext clientContext, SymbolTable symbolTable, JobTranData ThisJobTransitionData, JobData ThisJobData)throws Exception
   {
   		// Approval uses the auto-execute variant, so a source activity with no recorded action
   		// whose first resource is NOBODY also takes the approved path.
   		workitemTransitionWithAutoExecute(clientContext,symbolTable, ThisJobTransitionData, ThisJobData, "approved");
   }
   
	/**
	 * evaluateProvisioningRoleActions
	 * @param clientContext The WorkPoint client context.
	 * @param symbolTable  Workpoint Symbol Table
	 * @param ThisActivityInstData  The current activity instance.
	 *
	 */
    public void evaluateProvisioningRoleActions(ClientContext clientContext,SymbolTable symbolTable, ActivityInstData ThisActivityInstData) throws Exception
    {
    	TheContainer.logDebugMessage("WorkpointRules:evaluateProvisioningRoleActions", WP_RULES);
        int jobId  = 0;
        int activityId = 0;


        try
        {
	    	//Get all the job & activity information.
	        SymbolData jobReference = symbolTable.getSymbol("ProcInstID");
	        SymbolData jobDBReference = symbolTable.getSymbol("ProcInstDB");
	        SymbolData activityReference = symbolTable.getSymbol("ActInstID");
	        SymbolData activityDBReference = symbolTable.getSymbol("ActInstDB");
	        SymbolData activityNameReference = symbolTable.getSymbol("ActInstName");

	        String imsId = "";
	        String imeId = null;

	        try
	        {
		        //A non-numeric job id leaves jobId at 0.
		        Integer IjobId = new Integer(jobReference.getPrimaryValue().toString());
				jobId = IjobId.intValue();
	        }
	        catch(java.lang.NumberFormatException ne)
	        {}

	        String jobDB = jobDBReference.getPrimaryValue().toString();

	        try
	        {
		        //A non-numeric activity id leaves activityId at 0.
		        Integer IactivityId = new Integer(activityReference.getPrimaryValue().toString());
				activityId = IactivityId.intValue();
	        }
	        catch(java.lang.NumberFormatException ne)
	        {}

	        String activityDB = activityDBReference.getPrimaryValue().toString();

	        //Put together table ids.
	        TableID jobTableId = new TableID(jobId, jobDB);
	        String activityName = activityNameReference.getPrimaryValue().toString();
	        TableID activityTableId = new TableID(activityId, activityDB);
	        Job job = null;

			//Get the job object.
	        try
	        {
		        job = Job.queryByID(clientContext, jobTableId, true);
	        }
	        catch(Exception e)
	        {
	        	TheContainer.logDebugMessage("Job.queryByID failed with exception: " + e, WP_RULES);

	            //No job found: report NOBODY and skip processing.
	            SymbolData r1 = symbolTable.add("Result1");
	            SymbolData r2 = symbolTable.add("Result2");
	            SymbolData r3 = symbolTable.add("Result3");

	            r1.addValue("NOBODY");
				r2.addValue("NOBODY");
				r3.addValue("NOBODY");

	        	return;
	        }

	        JobUserDataTable imsIdUD = job.getUserData("ims-id");
	        if(imsIdUD != null)
	        {
	            imsId = imsIdUD.getVariableValue();
	        }

	        JobUserDataTable imeIdUD = job.getUserData("ime-id");
	        if(imeIdUD != null)
	        {
	                imeId = imeIdUD.getVariableValue();
	        }

	        // Taken from the loaded job so that job.save() below persists ACTION_PERFORMED; the
	        // work item is still looked up through ThisActivityInstData's instance id.
	        ActivityInstData activity = job.getActivityByID(activityTableId);
	        
	    	WorkflowCallbackHelper workflowCallbackHelper = new WorkflowCallbackHelper();
			WorkflowContext workflowContext = workflowCallbackHelper.generateWorkflowContext(imsId, imeId);

			if (workflowContext == null)
			{
	        	//Not an IM related job, so skip this processing.
	        	return;
			}
		
			// The event must be an AccumulatedProvisioningRolesEvent; any other type fails the
			// cast, and the outer catch logs and rethrows.
			AccumulatedProvisioningRolesEvent event = (AccumulatedProvisioningRolesEvent) workflowContext.getEvent();

			Vector roleactions = event.getProvisioningRoleActions();
			boolean approveEvent = false;
			
			//The event is approved when any role action is in the approved state (16).
			if(roleactions!=null)
			{
				// One approved role action is enough: states rejected then approved give approved,
				// while a null or empty list gives rejected.
				for(int i=0;i<roleactions.size();i++)
				{
					ProvisioningRoleAction curAction = (ProvisioningRoleAction) roleactions.elementAt(i);
					if(curAction.getState()==IMSState.APPROVED_STATE)
					{
						approveEvent = true;
						break;
					}
				}
			}


			if(approveEvent)
			{
				activity.setUserData("ACTION_PERFORMED", "approved");
			}
			else
			{
				activity.setUserData("ACTION_PERFORMED", "rejected");
			}
			// Saved before the work item changes state, so the stored action is in place when the
			// item completes.
			job.save();

			WorkItemEntry workItemEntry = WorkItemEntry.queryByID(clientContext, ThisActivityInstData.getActivityInstID(), Short.parseShort((String)symbolTable.getSymbol("WorkItemIteration").getPrimaryValue()));

			// As in the notify rules, state 3 moves to 4 first, and every state then moves to 5.
			short currentState = workItemEntry.getWorkStateID();

			//Update the work item state to open if needed.
			if (currentState == 3)
					workItemEntry.changeState((short) 4);
			workItemEntry.changeState((short) 5);
		}
        catch (Exception e)
        {
			TheContainer.logErrorMessage("Exception occured in IMResources. Activity approvers  not set.",WP_RULES);
			TheContainer.logDebugThrowable(e, WP_RULES);
        	throw e;
     	}
    }

    ///This is the Reject Transition
	/**
	 * @param clientContext The WorkPoint client context.
	 * @param symbolTable Workpoint Symbol  table.
	 * @param ThisJobTransitionData The transition being evaluated.
	 * @param ThisJobData  The current job.
	 *
	 */
	
   public void workitemRejectedTransition(ClientContext clientContext, SymbolTable symbolTable, JobTranData ThisJobTransitionData, JobData ThisJobData)throws Exception
   {
   		// Rejection uses the plain variant, so only an explicitly recorded rejected action selects
   		// this path.
   		workitemTransition(clientContext,symbolTable, ThisJobTransitionData, ThisJobData, "rejected");
    }




   /**
    * Returns the timeout of the participant policy named by PARTICIPANT_ID in the activity
    * metadata, or -1 when that id is blank, no policy is read, or the policy is not valid.
    */
   private int getTimeout(Hashtable userData, IMSEvent event) throws Exception 
   {
			int timeout = -1;

			event.getTaskSession();
			String partReqId = (String) userData.get("PARTICIPANT_ID");
			if (!UtilMethods.empty(partReqId)) 
			{
					Hashtable eventAttributes = event.getAttributes();
					ParticipantPolicy policy = null;

					// The prefix from WorkflowApprovalPolicyHelper and the participant id together
					// locate the policy among the event attributes.
					String prefix = WorkflowApprovalPolicyHelper.getEventPrefix(event, userData);
					policy = ParticipantPolicy.readEventParticipantPolicy(prefix, partReqId, eventAttributes);
					if (policy != null && policy.valid()) 
					{
							timeout = policy.getTimeout();
					}
			}
			return timeout;
   }


   ///This is the Allcation method
   /**
	 * @param clientContext The WorkPoint client context.
	 * @param symbolTable Workpoint Symbol table.
	 * @param jobTransitionData  The transition being evaluated.
	 * @param jobData  The current job.
	 * @param isEscalate  Whether the transition is an escalation.
	 *
	 */
   
   public void selectAllActivity(ClientContext clientContext, 
           SymbolTable symbolTable,
           JobTranData jobTransitionData, 
           JobData jobData, boolean isEscalate)
           throws Exception 
	{
	    // Unlike the transition rules above, this one looks at the transition's destination node.
	    SymbolData r1 = symbolTable.add("Result1");
	    TableID jobNodeId = jobTransitionData.getDestinationJobNodeID();
		
	    TableID jobTableId = jobData.getJobID();
		Job job = Job.queryByID(clientContext, jobTableId, true);
		
	    if (jobNodeId == null)
	    {
	        r1.addValue("FALSE");
	    }
	    else
	    {
			// The node is read from jobData; a null node or any type other than 8 adds nothing to
			// Result1, because the if below has no else.
			JobNodeData jobNodeData = jobData.getNodeByID(jobNodeId);
			//Only route (split) nodes, node type 8, are evaluated.
			if (jobNodeData != null &&  
			    jobNodeData.getNodeTypeID() == 8) 
			{

                short approvalMode = 8;

                // APPROVAL_MODE must hold a short integer; a missing or non-numeric value throws
                // NumberFormatException out of the rule.
                approvalMode = Short.parseShort(
                    jobNodeData.getBulkUserDataString("APPROVAL_MODE"));

				// new Boolean(String) is true only for the text true in any letter case; null or
				// any other text gives false.
				boolean supportsConsultation = 
					(new Boolean(
						jobNodeData.getBulkUserDataString("SUPPORTS_CONSULTATION"))).booleanValue();
				// TRUE needs mode 5, 8 or 9 together with consultation support or an escalation:
				// mode 8 with no consultation and no escalation gives FALSE, while mode 8 when
				// escalating gives TRUE.
				if ((approvalMode == 5 || 
                     approvalMode == 8 ||
                     approvalMode == 9) &&
				    (supportsConsultation || isEscalate)) 
                {
                    r1.addValue("TRUE");
				} 
                else 
                {
                    r1.addValue("FALSE");
				}
			} 
		}
	}

    ///This is the Allcation method
	/**
	 * @param clientContext The WorkPoint client context.
	 * @param symbolTable Workpoint Symbol Table
	 * @param jobTransitionData  The transition being evaluated.
	 * @param jobData  The current job.
	 * @param isEscalate  Whether the transition is an escalation.
	 *
	 */
    public void selectAnyActivity(ClientContext clientContext, SymbolTable symbolTable,JobTranData jobTransitionData, JobData jobData, boolean isEscalate) throws Exception 
    {
	    SymbolData r1 = symbolTable.add("Result1");
	    // Decides from the destination activity's assign type alone; the source node's outcome is
	    // not consulted.
	    TableID jobNodeId = jobTransitionData.getDestinationJobNodeID();
	    TableID jobTableId = jobData.getJobID();
		Job job = Job.queryByID(clientContext, jobTableId, true);
		

		
		logger.debug("selectAnyActivity:Starting to process transition for node with approval mode of ANY or ALL(no consultation)");
	    if (jobNodeId == null) 
	    {
	    	logger.debug("selectAnyActivity:Node id was null.Returning..");
	        r1.addValue("FALSE");
		} 
		else 
		{        
			JobNodeData jobNodeData = job.getNodeByID(jobNodeId);
			ActivityInstData activity = jobNodeData.getActivity();
			// A destination without an activity gives FALSE; assign type 1 gives TRUE whatever the
			// consultation flag or escalation.
			if (activity == null) 
			{
				logger.debug("selectAnyActivity:Activity was null. Returning");
				r1.addValue("FALSE");
			}
			else if (activity.getAssignTypeID() == 1) 
			{
				logger.debug("selectAnyActivity:Activity approval mode is ANY . Returning true");
				r1.addValue("TRUE");
            }
			else if(activity.getAssignTypeID() == 5 || activity.getAssignTypeID() == 8 || activity.getAssignTypeID() == 9) 
			{
				// For assign types 5, 8 and 9 this is the opposite of selectAllActivity's rule:
				// TRUE only with no consultation support and no escalation.
				boolean supportsConsultation = (new Boolean(activity.getUserDataString("SUPPORTS_CONSULTATION"))).booleanValue();
				if ((!supportsConsultation) && (!isEscalate))
				{
					logger.debug("selectAnyActivity:Activity approval mode is ALL with no consultation . Returning true");
					r1.addValue("TRUE");

				}
				else 
				{
					logger.debug("selectAnyActivity:Activity approval mode is ALL with consultation . Returning false");
					r1.addValue("FALSE");
				}
            }
			else
			{
				// Any other assign type gives FALSE.
				r1.addValue("FALSE");
			}
		}
		logger.debug("selectAnyActivity:Done processing transition for node with approval mode of ANY or ALL(no consultation)");
	}


    ///This is the Allcation method
   public void selectAnyActivityMultiStep(ClientContext clientContext, SymbolTable symbolTable, JobTranData jobTransitionData, JobData jobData, String transistionAction)throws Exception
    {
	    // Combines the outcome recorded at the source node with the destination activity's assign
	    // type; each path adds exactly one value to Result1.
	    SymbolData r1 = symbolTable.add("Result1");
	    TableID jobDestNodeId = jobTransitionData.getDestinationJobNodeID();
		TableID jobSourceNodeId = jobTransitionData.getSourceJobNodeID();

	    TableID jobTableId = jobData.getJobID();
		Job job = Job.queryByID(clientContext, jobTableId, true);

		logger.debug("selectAnyActivityMultiStep:Starting to process transition for node with approval mode of ANY or ALL(no consultation)");
	    if ((jobDestNodeId == null) ||(jobSourceNodeId == null) )
	    {
	    	logger.error("selectAnyActivityMultiStep:Either source or destination node  is NULL! for Job "+jobData.getJobID());
			r1.addValue("FALSE");
	    }
	    else
	    {
			JobNodeData jobDestNodeData = job.getNodeByID(jobDestNodeId);
			JobNodeData jobSourceNodeData = job.getNodeByID(jobSourceNodeId);

			ActivityInstData activity = jobDestNodeData.getActivity();
			ActivityInstData sourceActivity = jobSourceNodeData.getActivity();	
			// Set only when the source outcome equals transistionAction; the destination checks
			// below all require it except the null-activity case, which is FALSE anyway.
			boolean isApproved = false;
			//Node type 2 is an activity node, 8 a route (split) node.
			if ((jobSourceNodeData.getNodeTypeID() == 2) && (sourceActivity == null))
			{
				logger.error("selectAnyActivityMultiStep:Activity  is NULL!. Returning false");
					r1.addValue("FALSE");
					return;
			}
			else
			{
				// Source nodes of any other type keep the placeholder none, so isApproved stays
				// false unless transistionAction is none.
				String actionPerformed = "none";
				if(jobSourceNodeData.getNodeTypeID() == 2)
				{
					// The two-argument getApproved applies the WI_ACTION_ precedence for
					// multi-approver activities and falls back to wf_approved.
					actionPerformed = getApproved(sourceActivity,transistionAction);
					logger.debug("selectAnyActivityMultiStep:Source activity action performed was "+actionPerformed);
				}
				else if(jobSourceNodeData.getNodeTypeID() == 8)
				{
					// Split nodes record per work item actions in their bulk user data, read by
					// getApprovedForSplit.
					actionPerformed = getApprovedForSplit(clientContext, jobSourceNodeData,transistionAction);
					logger.debug("selectAnyActivityMultiStep:Source split node action performed was "+actionPerformed);
				}
				if(!UtilMethods.empty(actionPerformed) && actionPerformed.equals(transistionAction))
				{
					isApproved = true;
				}
			}
		    
		    // The destination may be a node without an activity, which gives FALSE.
		    if(activity == null)
			{
				r1.addValue("FALSE");
			}
			else if ((activity.getAssignTypeID() == 1 ) && isApproved)
			{
				logger.debug("selectAnyActivityMultiStep:Activity approval mode is ANY . Returning true");
				r1.addValue("TRUE");
			}
			else if((activity.getAssignTypeID() == 5 || activity.getAssignTypeID() == 8  || activity.getAssignTypeID() == 9) && isApproved)
			{
				// For assign types 5, 8 and 9 with an approved source, TRUE also needs
				// SUPPORTS_CONSULTATION to be anything other than true; an approved source, type 8
				// and no flag give TRUE.
				boolean supportsConsultation = (new Boolean(activity.getUserDataString("SUPPORTS_CONSULTATION"))).booleanValue();
				if (!supportsConsultation)
				{
					logger.debug("selectAnyActivityMultiStep:Activity approval mode is ALL with no consultation . Returning true");
					r1.addValue("TRUE");
				}
				else
				{
					logger.debug("selectAnyActivityMultiStep:Activity approval mode is ALL with  consultation . Returning false");
					r1.addValue("FALSE");
				}
			}
			else
				{
					r1.addValue("FALSE");
				}
		}
		logger.debug("selectAnyActivityMultiStep:Done  processing transition for node with approval mode of ANY or ALL(no consultation)");
	}

    //Schedules the next reminder email time of the activity and returns it in Result1.
   public void imSendEmail(ClientContext clientContext,SymbolTable symbolTable) throws Exception
   {
        int jobId  = 0;
        int activityId = 0;



    	TheContainer.logDebugMessage("Starting:imSendEmail", WP_RULES);
	    SymbolData jobReference   = symbolTable.getSymbol("ProcInstID");
        SymbolData jobDBReference = symbolTable.getSymbol("ProcInstDB");
        SymbolData activityReference   = symbolTable.getSymbol("ActInstID");
        SymbolData activityDBReference = symbolTable.getSymbol("ActInstDB");

	    try
        {
	        //A non-numeric job id leaves jobId at 0.
	        Integer IjobId = new Integer(jobReference.getPrimaryValue().toString());
			jobId = IjobId.intValue();
        }
        catch(java.lang.NumberFormatException ne)
        {}

        String jobDB = jobDBReference.getPrimaryValue().toString();

        try
        {
	        //A non-numeric activity id leaves activityId at 0.
	        Integer IactivityId = new Integer(activityReference.getPrimaryValue().toString());
			activityId = IactivityId.intValue();
        }
        catch(java.lang.NumberFormatException ne)
        {}

        String activityDB = activityDBReference.getPrimaryValue().toString();

        //Put together table ids.
        TableID jobTableId = new TableID(jobId, jobDB);
        TableID activityTableId = new TableID(activityId, activityDB);
        Job job = null;
        job = Job.queryByID(clientContext, jobTableId, true);
        ActivityInstData activity = job.getActivityByID(activityTableId);


        Calendar whenToSend;

        // Holds the raw EMAIL_REMINDER_RECURRENCE text; a value of exactly 1 skips scheduling, and
        // a missing key leaves it empty.
        String exit ="";
        if(activity.doesUserDataExist("EMAIL_REMINDER_RECURRENCE"))
        {
	        exit = activity.getUserDataString("EMAIL_REMINDER_RECURRENCE");
	        // parseInt throws on non-numeric text, so such a value ends the rule before any
	        // scheduling.
	        if(Integer.parseInt(exit)==1)
	        {
	        	TheContainer.logDebugMessage("imSendEmail: EMAIL_REMINDER_RECURRENCE is Zero, returning no-op for activity" + activityId + " !", WP_RULES);
	        }
	    }
        // Any other recurrence text, or no recurrence key at all, schedules the reminder.
        if(!exit.equals("1"))
        {
	        // whenToSendEmail reuses an existing SEND_EMAIL_TIME, so repeated calls keep the same
	        // moment until imSendEmailRecurrence moves it.
	        whenToSend = whenToSendEmail(activity);

	        // Stored as epoch milliseconds in text, the form read back by isEmailExpired and
	        // whenToSendEmail.
	        activity.setUserData("SEND_EMAIL_TIME",String.valueOf(whenToSend.getTime().getTime()));
			activity.markForUpdate();
			job.save();
	        // Result1 gets a Date; when the recurrence is 1 it is left unset.
	        symbolTable.add("Result1", whenToSend.getTime());
        }

    }

    //Uses the stored send time if there is one, otherwise now plus EMAIL_REMINDER_INTERVAL minutes (default 60).
    private Calendar whenToSendEmail(ActivityInstData ThisActivityInstData) throws Exception
	{
		int delay = 60;
		// With neither key present the current time is returned unchanged.
		Calendar alert = Calendar.getInstance();

		if (ThisActivityInstData.doesUserDataExist("SEND_EMAIL_TIME"))
		{               
			String timeoutDate = ThisActivityInstData.getUserDataString("SEND_EMAIL_TIME");
			// Preset to now so that unparsable stored text makes the reminder due immediately.
			long timeoutTime = System.currentTimeMillis();
			try
			{
				timeoutTime = Long.parseLong(timeoutDate);
			}
			catch (NumberFormatException nfe)
			{
				TheContainer.logErrorMessage("Exception occured in imSendEmail.",WP_RULES);
				TheContainer.logDebugThrowable(nfe, WP_RULES);
			}
			alert.setTimeInMillis(timeoutTime);
		}
		else if (ThisActivityInstData.doesUserDataExist("EMAIL_REMINDER_INTERVAL"))
		{
			String delayStr = ThisActivityInstData.getUserDataString("EMAIL_REMINDER_INTERVAL");
			if(!UtilMethods.empty(delayStr))
			{
				try
				{
					// The interval is in minutes: 15 gives now plus 15, while blank or non-numeric
					// text keeps the 60-minute default.
					delay = Integer.parseInt(delayStr) ;
				}
				catch(NumberFormatException e)
				{

				}
			}
			alert.add(Calendar.MINUTE,delay);
        }
        return alert;
	}


    /**
     * Same rule as isExpired applied to SEND_EMAIL_TIME: expired only when the stored time parses
     * and is not after now.
     */
    private boolean isEmailExpired(ActivityInstData ThisActivityInstData)throws Exception
	{
		if (ThisActivityInstData.doesUserDataExist("SEND_EMAIL_TIME"))
		{               
			String timeoutDate = ThisActivityInstData.getUserDataString("SEND_EMAIL_TIME");

			try
			{
				long timeoutTime = Long.parseLong(timeoutDate);
				// Equality with the current millisecond counts as expired.
				if(timeoutTime > (new Date()).getTime())
				{
					return false;
				}
				else
				{
					return true;
				}
			}
			catch (NumberFormatException nfe)
			{
				TheContainer.logErrorMessage("Exception occured in isEmailExpired.",WP_RULES);
				TheContainer.logDebugThrowable(nfe, WP_RULES);
				return false;
			}
		}
		return false;
	}


    /**
     * Sends a reminder once SEND_EMAIL_TIME has passed, counts EMAIL_REMINDER_RECURRENCE down by
     * one and schedules the next send; Result1 is set to FALSE only when the count reads 1.
     */
    public void imSendEmailRecurrence(ClientContext clientContext,SymbolTable symbolTable) throws Exception
   {
		TheContainer.logDebugMessage("Starting:imSendEmailRecurrence", WP_RULES);
	    SymbolData jobReference   = symbolTable.getSymbol("ProcInstID");
        SymbolData jobDBReference = symbolTable.getSymbol("ProcInstDB");
        SymbolData activityReference   = symbolTable.getSymbol("ActInstID");
        SymbolData activityDBReference = symbolTable.getSymbol("ActInstDB");

		int jobId  = 0;
		int activityId = 0;
		try
		{
			 //A non-numeric job id leaves jobId at 0.
			 Integer IjobId = new Integer(jobReference.getPrimaryValue().toString());
			 jobId = IjobId.intValue();
		}
		catch(java.lang.NumberFormatException ne)
		{}
		String jobDB = jobDBReference.getPrimaryValue().toString();

		try
		{
			 //A non-numeric activity id leaves activityId at 0.
			 Integer IactivityId = new Integer(activityReference.getPrimaryValue().toString());
			 activityId = IactivityId.intValue();
		}
		catch(java.lang.NumberFormatException ne)
		{}

		String activityDB = activityDBReference.getPrimaryValue().toString();

		//Put together table ids.
		TableID jobTableId = new TableID(jobId, jobDB);
		TableID activityTableId = new TableID(activityId, activityDB);
		Job job = null;
		job = Job.queryByID(clientContext, jobTableId, true);
		ActivityInstData activity = job.getActivityByID(activityTableId);
        String exit ="";
        if(activity.doesUserDataExist("EMAIL_REMINDER_RECURRENCE"))
        {
	        exit = activity.getUserDataString("EMAIL_REMINDER_RECURRENCE");
	        // A count of 1 ends the cycle here with Result1 FALSE; non-numeric text throws before
	        // any check.
	        if(Integer.parseInt(exit)==1)
	        {
	        	symbolTable.add("Result1", "FALSE");
	        	TheContainer.logDebugMessage("imSendEmailRecurrence: EMAIL_REMINDER_RECURRENCE is Zero, returning false for activity " + activityId + " !", WP_RULES);
	        }
	    }
        // Starting from 3, two expired passes send, leaving 2 and then 1, after which this branch
        // is skipped.
        if(!exit.equals("1"))
        {
	        try
	        {
				// Before the stored time is reached nothing is sent, saved or added to Result1.
				if(isEmailExpired(activity))	// We have timed out
				{
						TheContainer.logDebugMessage("imSendEmailRecurrence has expired ", WP_RULES);
						int no;
						// Without a recurrence key nothing is sent, even after expiry.
						if (activity.doesUserDataExist("EMAIL_REMINDER_RECURRENCE"))
						{
								String times = activity.getUserDataString("EMAIL_REMINDER_RECURRENCE");
								no = Integer.parseInt(times);
								// A count of 0 sends nothing and leaves the stored time as it is.
								if (no != 0)
								{
										// sendEmail runs before the count is lowered and saved, so
										// if it throws, the count and the next send time stay
										// unchanged.
										sendEmail(clientContext,symbolTable,activity);
										no--;
										activity.setUserData("EMAIL_REMINDER_RECURRENCE",String.valueOf(no));
										// The next send is measured from now, not from the
										// previous send time: with interval 30, a send at 10:05
										// schedules 10:35.
										Calendar alert = Calendar.getInstance();
										long timeoutTime = System.currentTimeMillis();
										alert.setTimeInMillis(timeoutTime);
										int delay = 60;
										if(activity.doesUserDataExist("EMAIL_REMINDER_INTERVAL"))
										{
												String delayStr = activity.getUserDataString("EMAIL_REMINDER_INTERVAL");
												if(!UtilMethods.empty(delayStr))
												{
														try
														{
																delay = Integer.parseInt(delayStr) ;
														}
														catch(NumberFormatException e)
														{
																/* ignore */
														}
												}
										}
										// Uses the same 60-minute default and minute unit as
										// whenToSendEmail.
										alert.add(Calendar.MINUTE, delay);
										activity.setUserData("SEND_EMAIL_TIME",String.valueOf(alert.getTime().getTime()));
										activity.markForUpdate();
										// One save persists both the lowered count and the new
										// send time.
										job.save();
								}
						}
				}
	        }
	        catch(Exception e)
	        {
				TheContainer.logErrorMessage("Exception occured in imSendEmailRecurrence.",WP_RULES);
				TheContainer.logDebugThrowable(e, WP_RULES);
				throw e;
	        }
        }
   }


    /**
     * Adds Result1 as Boolean.TRUE only when EMAIL_REMINDER_RECURRENCE is 0; otherwise, or with no
     * key, Result1 is not added.
     */
    public void imSendEmailResolution(ClientContext clientContext,SymbolTable symbolTable) throws Exception
   {
		TheContainer.logDebugMessage("Starting:imSendEmailRecurrence", WP_RULES);
	    SymbolData jobReference   = symbolTable.getSymbol("ProcInstID");
        SymbolData jobDBReference = symbolTable.getSymbol("ProcInstDB");

        SymbolData activityReference   = symbolTable.getSymbol("ActInstID");
        SymbolData activityDBReference = symbolTable.getSymbol("ActInstDB");

		int jobId  = 0;
		int activityId = 0;
		try
		{
			 //A non-numeric job id leaves jobId at 0.
			 Integer IjobId = new Integer(jobReference.getPrimaryValue().toString());
			 jobId = IjobId.intValue();
		}
		catch(java.lang.NumberFormatException ne)
		{}
		String jobDB = jobDBReference.getPrimaryValue().toString();


		try
		{
			 //A non-numeric activity id leaves activityId at 0.
			 Integer IactivityId = new Integer(activityReference.getPrimaryValue().toString());
			 activityId = IactivityId.intValue();
		}
		catch(java.lang.NumberFormatException ne)
		{}
		String activityDB = activityDBReference.getPrimaryValue().toString();

		//Put together table ids.
		TableID jobTableId = new TableID(jobId, jobDB);
		TableID activityTableId = new TableID(activityId, activityDB);



		Job job = null;
		job = Job.queryByID(clientContext, jobTableId, true);
		ActivityInstData activity = job.getActivityByID(activityTableId);
        String exit ="";
        if(activity.doesUserDataExist("EMAIL_REMINDER_RECURRENCE"))
        {
	        exit = activity.getUserDataString("EMAIL_REMINDER_RECURRENCE");
	        // Non-numeric text throws out of the rule, since no catch surrounds this parse.
	        if(Integer.parseInt(exit)==0)
	        {
	        	// Result1 is a Boolean object here, whereas imSendEmailRecurrence writes the text
	        	// FALSE.
	        	symbolTable.add("Result1", Boolean.TRUE);
	        	TheContainer.logDebugMessage("imSendEmailRecurrence: EMAIL_REMINDER_RECURRENCE is Zero, returning false!", WP_RULES);
	        }
	    }
    }




    //Resolves the participants of the activity for a reminder email.
   public void sendEmail(ClientContext clientContext,SymbolTable symbolTable, ActivityInstData ThisActivityInstData) throws Exception
   {
		//Some common information we will need later
		String imsId = "";		String imeId = null;
		// imsId stays empty and imeId null when the job lacks ims-id or ime-id; both go to
		// generateWorkflowContext.
		int jobId  = 0;		int activityId = 0;
		Job job = null;

    	TheContainer.logDebugMessage("WorkpointRules:imApprovers", WP_RULES);
	    // Builds the participant metadata much as imApprovers does, without PreviousApproversList
	    // or the timeout, then asks the workflow context for the activity's participants.
	    try
	    {
	        SymbolData jobReference = symbolTable.getSymbol("ProcInstID");
	        SymbolData jobDBReference = symbolTable.getSymbol("ProcInstDB");
	        SymbolData activityReference = symbolTable.getSymbol("ActInstID");
	        SymbolData activityDBReference = symbolTable.getSymbol("ActInstDB");
	        SymbolData activityNameReference = symbolTable.getSymbol("ActInstName");


	        try
	        {
				 //A non-numeric job id leaves jobId at 0.
				 Integer IjobId = new Integer(jobReference.getPrimaryValue().toString());
				 jobId = IjobId.intValue();
	        }
	        catch(java.lang.NumberFormatException ne)
	        {}

	        String jobDB = jobDBReference.getPrimaryValue().toString();

	        try
	        {
				 //A non-numeric activity id leaves activityId at 0.
				 Integer IactivityId = new Integer(activityReference.getPrimaryValue().toString());
				 activityId = IactivityId.intValue();
	        }
	        catch(java.lang.NumberFormatException ne)
	        {}

	        String activityDB = activityDBReference.getPrimaryValue().toString();

			//Put together table ids.
			TableID jobTableId = new TableID(jobId, jobDB);
			String activityName = activityNameReference.getPrimaryValue().toString();
        	TableID activityTableId = new TableID(activityId, activityDB);
 			//Get the job object.
			try
			{
    	        job = Job.queryByID(clientContext, jobTableId, true);
	        }
	        catch(Exception e)
	        {
	        	TheContainer.logDebugMessage("Job.queryByID failed with exception: " + e, WP_RULES);
	        	//No job found: report NOBODY and skip processing.
		        SymbolData r1 = symbolTable.add("Result1");
	        	SymbolData r2 = symbolTable.add("Result2");
		        SymbolData r3 = symbolTable.add("Result3");

		        r1.addValue("NOBODY");
		        r2.addValue("NOBODY");
	    	    r3.addValue("NOBODY");

	        	return;
	        }
	        job.getActivityByID(activityTableId);
	        TableDataList activityUD = ThisActivityInstData.getUserDataList();
			Object[] userDataArray = activityUD.toArray();
			Hashtable metaData = new Hashtable();

			for (int i = 0; i < userDataArray.length; i++)
			{
	            // Null entries in the user data list are skipped, as in imApprovers.
	            if(userDataArray[i] != null)
            	{

		            ActivityInstUserDataTable userData = (ActivityInstUserDataTable) userDataArray[i];

        	    	String name = userData.getVariableName();
		            String value = userData.getVariableValue();

        		    metaData.put(name, value);
            	}
	        }
	        // Job-level settings are put after the activity entries, so they replace activity user
	        // data of the same name.
	        String approvalType = job.getUserDataString("APPROVAL_TYPE");
			if(approvalType != null)
			{
				metaData.put("APPROVAL_TYPE", approvalType );
			}
			String workflowRuleOid = job.getUserDataString("RULE_BASED_WORKFLOW_RULE_ID");
			if (!UtilMethods.empty(workflowRuleOid))
			{
				metaData.put("RULE_BASED_WORKFLOW_RULE_ID", workflowRuleOid );
			}

			JobUserDataTable imsIdUD = job.getUserData("ims-id");
			if(imsIdUD != null)
			{
				imsId = imsIdUD.getVariableValue();
			}

			JobUserDataTable imeIdUD = job.getUserData("ime-id");
			if(imeIdUD != null)
			{
				imeId = imeIdUD.getVariableValue();
			}

			if (!UtilMethods.empty( job.getUserDataString("GLOBAL_WORKFLOW_APPROVAL")))
			{
				metaData.put("GLOBAL_WORKFLOW_APPROVAL",  "GLOBAL_WORKFLOW_APPROVAL");
			}

    		WorkflowCallbackHelper workflowCallbackHelper = new WorkflowCallbackHelper();
			WorkflowContext workflowContext = workflowCallbackHelper.generateWorkflowContext(imsId, imeId);

			if (workflowContext == null)
			{
        		//Not an IM related job, so skip this processing.
 	        	return;
			}
			else
			{
		        SymbolData r1 = symbolTable.add("Result1");
        		SymbolData r2 = symbolTable.add("Result2");
	        	SymbolData r3 = symbolTable.add("Result3");



				Object[] participants = null;
				if (workflowContext != null)
				{
					// Built from the activity instance id, the work item iteration and the
					// constant 4, as in imApprovers.
					IWFObjectId workItemId = new WorkpointObjectId(ThisActivityInstData.getActivityInstID(), ThisActivityInstData.getWorkItemIteration(), 4);
					ProcessDefinition processDefinition = ProcessDefinition.queryByReference(clientContext, job.getProcessReference());

					String processName = processDefinition.getName();
					if(processName!=null)
					{
				    	metaData.put("PROCESS_DEFINITION_NAME", processName);
					}
					if(workItemId!=null) metaData.put("WORKITEM_ID", workItemId.getNativeID());

					// Called with the same kinds of arguments as in imApprovers: the metadata, the
					// activity name and the work item id.
					participants = (Object[]) workflowContext.getParticipants(metaData, activityName, workItemId);
				}
	       }

        }
		catch(Exception e)
		{
			TheContainer.logErrorMessage("Exception occured in IMResources. Activity approvers  not set.",WP_RULES);
			TheContainer.logDebugThrowable(e, WP_RULES);
			throw e;
		}
   }
  
   /**
    * Split node version of getApproved(activity, action): reads WI_ACTION_ entries from the node's
    * bulk user data; rejected wins, then agreement of every entry, with no escalated step and no
    * wf_approved fallback, so it can return null.
    */
   public String getApprovedForSplit(ClientContext clientContext, JobNodeData splitNode,String transistionAction) throws Exception
   {
		String approved = null;
		boolean allIdentical = true;
		ArrayList<String> workitemStatus = new ArrayList<String>();
		UserDataTable curEntry = null;
		// Every bulk entry is scanned, but only names starting with WI_ACTION_ count.
		List<UserDataTable> userDataList = splitNode.getBulkUserDataList();
		for(Iterator i = userDataList.iterator(); i.hasNext();) 
		{
			curEntry = (UserDataTable)i.next();
			if(curEntry.getVariableName().startsWith("WI_ACTION_")){
				workitemStatus.add(curEntry.getVariableValue());
				// Entries approved, approved, pending with action approved break agreement, so the
				// result is null.
				if(!curEntry.getVariableValue().equals(transistionAction))
				{
					allIdentical=false;
				}
			}
		}
		
		// No WI_ACTION_ entries at all cannot count as agreement.
		if(workitemStatus.size()==0)
		{
			allIdentical = false;
		}
		// A single rejected entry decides the result regardless of the others or of
		// transistionAction.
		if(workitemStatus.contains("rejected"))
		{
			approved = "rejected";
		}
		else if(allIdentical)
		{
			// Reached only when every WI_ACTION_ entry equals transistionAction and none is
			// rejected.
			approved = transistionAction;
		}
		return approved;
   }
   
   
   
}
