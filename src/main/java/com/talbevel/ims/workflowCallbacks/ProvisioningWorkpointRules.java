/*
 * Retries failed provisioning events from workflow callbacks, passing state between calls as named
 * bulk user data entries. getProvisioningRetryOperationSplitJobCount reads the retry limit and
 * delay from the environment's user properties. It writes them with a zero retry count, stores
 * each failed event id as RetryEvent0, RetryEvent1 and so on, and returns the failed event count
 * in Result1. provisioningRetryDelay and provisioningRetryOperationAlertCondition reload the job's
 * bulk user data into a map and share a due time kept as epoch milliseconds under
 * PROVISIONING_RETRY_DELAY_TIME. The alert condition throws when the limit or count entries are
 * absent, so it depends on them having been written first.
 */
package com.talbevel.ims.workflowCallbacks;

import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.ManualActivityEvent;
import com.talbevel.imapi.ProvisioningTransactionProtectionHelper;
import com.talbevel.imapi.WorkflowCallbackHelper;
import com.talbevel.imapi.WorkflowContext;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.tabhandlers.ChangeServiceGlobalConfTabHandler;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.ims.util.Localizer;
import com.talbevel.ims.util.ProvRolesHelper;
import com.talbevel.ims.util.UtilMethods;
import com.workpoint.client.ClientContext;
import com.workpoint.client.Job;
import com.workpoint.client.WorkItemEntry;
import com.workpoint.common.data.ActivityInstData;
import com.workpoint.common.data.JobData;
import com.workpoint.common.data.JobNodeData;
import com.workpoint.common.data.table.UserDataTable;
import com.workpoint.common.script.SymbolData;
import com.workpoint.common.script.SymbolTable;
import com.workpoint.common.util.TableID;

import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class ProvisioningWorkpointRules extends WorkpointRules {
    private static final Logger logger = Logger.getLogger(ProvisioningWorkpointRules.class);
    /**
     * Resource bundle that supplies the rsd.retryevent.* messages added as status details on the
     * retry event.
     */
    private Localizer localizer = Localizer.getInstance("provisioning.resourceBundles.improvisioning");
	
    /**
	 * This method takes retry limit and delay values for provisioning retry operation
	 * and stores them for each instance of a provisioning retry operation request record
	 * in the retry split job that is spawned.
	 * @param clientContext 
	 * @param symbolTable
	 * @param ThisJobData
	 * @param ThisJobNodeData
	 * @throws Exception
	 */
	public void getProvisioningRetryOperationSplitJobCount(ClientContext clientContext, SymbolTable symbolTable,
			JobData ThisJobData, JobNodeData ThisJobNodeData) throws Exception {
		logger.debug("getProvisioningRetryOperationSplitJobCount:Processing count");
		final String imsId = ThisJobData.getUserDataString("ims-id");
		final String imeId = ThisJobData.getUserDataString("ime-id");
		
		// get retry delay and retry limit
		int retryLimit = 2;	// default value
		// The delay is kept in minutes because calculateProvisioningRetryDelay adds it to the
		// current time with Calendar.MINUTE.
		int retryDelay = 120; // default value	 
		
		// Properties come from the environment selected by the job's ime-id; an absent key leaves
		// the default in place.
		Map<String, String> properties = InternalServiceAccessor.getImsEnvironment(imeId).
				getEnvironmentSettingsProvider().getEnvironmentUserDefinedPropertiesDefinition().getUserProperties();
		try{
			// Assignment happens only after a successful parse, so a non-numeric value is caught
			// below and leaves retryLimit at 2.
			if(properties.containsKey(ChangeServiceGlobalConfTabHandler.MAX_ATTEMPTS_USERPPROPERTY)){
				retryLimit = Integer.parseInt(properties.get(ChangeServiceGlobalConfTabHandler.MAX_ATTEMPTS_USERPPROPERTY).
						toString());
				logger.debug("getProvisioningRetryOperationSplitJobCount:RetryLimit is " + retryLimit);
			}else{
				logger.debug("getProvisioningRetryOperationSplitJobCount:Retry limit not found. Defaulting to 2");
			}
		}catch(NumberFormatException e){
			logger.error("getProvisioningRetryOperationSplitJobCount:Error fetching provisioning retry limit. Defaulting to 2");
		}
		try{
			if(properties.containsKey(ChangeServiceGlobalConfTabHandler.RETRY_INTERVAL_USERPPROPERTY)){
				// The unit is a separate property: "hours" multiplies by 60, "days" by 1440, and
				// any other value, including null, is taken as minutes. For example, an interval
				// of 3 with unit "days" gives 3 * 1440 = 4320 minutes. A parse failure happens
				// before the multiplication, so the delay stays at 120.
				String intervalUnit = properties.get(ChangeServiceGlobalConfTabHandler.RETRY_INTERVAL_PARAM_USERPPROPERTY);
				retryDelay = Integer.parseInt(properties.get(ChangeServiceGlobalConfTabHandler.RETRY_INTERVAL_USERPPROPERTY).toString());
				if ("hours".equals(intervalUnit)) {
					retryDelay *= 60;
				}else if ("days".equals(intervalUnit)){
					retryDelay *= (24*60);
				}
			}else{
				logger.debug("getProvisioningRetryOperationSplitJobCount:Retry limit not found. Defaulting to 2 hours");
			}
			logger.debug("getProvisioningRetryOperationSplitJobCount:Delay is " + retryDelay);
		}catch(NumberFormatException e){
			logger.error("getProvisioningRetryOperationSplitJobCount:Error fetching provisioning retry delay. Defaulting to 120");
		}
		
		// Written as strings to the node's bulk user data; the count starts at 0, so the alert
		// condition allows up to retryLimit attempts.
		ThisJobNodeData.setBulkUserData("PROVISIONING_RETRY_LIMIT", Integer.toString(retryLimit));
		ThisJobNodeData.setBulkUserData("PROVISIONING_RETRY_DELAY", Integer.toString(retryDelay));
		ThisJobNodeData.setBulkUserData("PROVISIONING_RETRY_COUNT", Integer.toString(0));
		
		//get a ProvisioningTransactionProtectionHelper object
		ProvisioningTransactionProtectionHelper provTransxnHelper = null;
		// The helper implementation is loaded by name through the console class loader and built
		// with its no-argument constructor; any failure is rethrown as a plain Exception carrying
		// only this message.
		try{
			String provHelperClassName = "com.ca.identitymanager.plugins.ProvisioningTransactionProtectionHelperImpl";
			Class providerClass = InternalServiceAccessor.getConsoleClassLoader().loadClass(provHelperClassName);
			Constructor constructor = providerClass.getConstructor();
			provTransxnHelper = (ProvisioningTransactionProtectionHelper) constructor.newInstance();
		}catch (Exception e) {
			throw new Exception("getProvisioningRetryOperationSplitJobCount:Could not load class:ProvisioningTransactionProtectionHelperImpl");
		}
		//get IMEvent object
		final WorkflowContext workflowContext = new WorkflowCallbackHelper().generateWorkflowContext(imsId, imeId);
		// Without a workflow context the method returns after writing limit, delay and count but
		// before storing event ids, setting Result1 or marking the job for update.
		if(workflowContext == null) return ;
		IMEvent retryEvent = workflowContext.getEvent();
		
		//store the id of each failed event for the split jobs
		String retryEventId;
		// Ids are keyed by a zero-based index, so three failed events give RetryEvent0,
		// RetryEvent1 and RetryEvent2. The alert condition looks up "RetryEvent" plus its split
		// ID.
		Iterator failedEventIds = provTransxnHelper.getFailedEventIds(retryEvent).iterator(); 
		int i = 0;
		while(failedEventIds.hasNext()) {
			retryEventId = (String) failedEventIds.next();
			ThisJobNodeData.setBulkUserData("RetryEvent" + Integer.toString(i), retryEventId);
			i++;
		}
		logger.debug("getProvisioningRetryOperationSplitJobCount:There were " +i+" failed events." +
		"Will spawn respective split jobs");
		// Result1 is taken from a separate getFailedEventCount call, not from the loop counter i.
		SymbolData r1 = symbolTable.add("Result1");
        r1.addNumericValue(provTransxnHelper.getFailedEventCount(retryEvent));
        ThisJobData.markForUpdate();
		logger.debug("getProvisioningRetryOperationSplitJobCount:Done processing count");
	}
    /**
     * This method computes the provisioning retry delay time, stores it<br>
     * in the job's bulk user data and returns it as the result.
     * @param clientContext
     * @param symbolTable
     * @param ThisJobData
     * @throws Exception
     */
    public void provisioningRetryDelay(ClientContext clientContext, SymbolTable symbolTable,
            JobData ThisJobData) throws Exception{
		// Job id and database come from the ProcInstID and ProcInstDB symbols. A non-numeric id is
		// logged and leaves jobId at 0, and the query below still runs with it.
		SymbolData jobReference = symbolTable.getSymbol("ProcInstID");
        SymbolData jobDBReference = symbolTable.getSymbol("ProcInstDB");
        int jobId = 0;
        
		logger.debug("imTimeout:Starting to process timeout for activity alert");
        HashMap userData = new HashMap();
        
        try{
            Integer IjobId = new Integer( jobReference.getPrimaryValue().toString() );
            jobId = IjobId.intValue();
        }catch(NumberFormatException nfe){
            logger.error("Exception in provisioningRetryDelay: "+nfe);
        }
        
		String jobDB = jobDBReference.getPrimaryValue().toString();
		TableID jobTableId = new TableID(jobId, jobDB);
		// The job is queried fresh, so its bulk data reflects what was last saved.
		Job job = Job.queryByID(clientContext, jobTableId, true);
        //get the bulk user data

		Object[] bulkUserDataArray = job.getBulkUserDataList().toArray();
		// Flattens bulk user data into name-to-value pairs; null entries are skipped, and a
		// repeated name keeps the last value seen.
		for(int i = 0;i<bulkUserDataArray.length;i++){
			if(bulkUserDataArray[i]==null) continue;
			UserDataTable data = (UserDataTable)bulkUserDataArray[i];
			String name = data.getVariableName();
			String value = data.getVariableValue();
			
			userData.put(name,value);
		}

		// An existing PROVISIONING_RETRY_DELAY_TIME is reused as is, so calling this again does
		// not push the due time further out.
		Calendar alert = calculateProvisioningRetryDelay(userData);
		//set bulk user data with alert date
        job.setBulkUserData("PROVISIONING_RETRY_DELAY_TIME",String.valueOf(alert.getTime().getTime()));
        //set the result
		symbolTable.add("Result1",alert.getTime());
        
        job.save();
		
    }
    /**
     * An existing PROVISIONING_RETRY_DELAY_TIME takes priority. Otherwise the result is now plus
     * PROVISIONING_RETRY_DELAY minutes, for example delay "120" at 10:00 gives 12:00. When neither
     * key is present, the current time is returned unchanged and the 60-minute default is not
     * applied.
     */
    private Calendar calculateProvisioningRetryDelay(HashMap userData) throws Exception{
		int delay = 60;//set default timeout as 1 hour
		Calendar alert = Calendar.getInstance();
		logger.debug("calculateProvisioningRetryDelay:Starting to calculate delay");
		if(userData.containsKey("PROVISIONING_RETRY_DELAY_TIME")){
			String timeoutDate = (String)userData.get("PROVISIONING_RETRY_DELAY_TIME");
			// An unparseable stored time falls back to the current time, so the due time is
			// immediately reached.
			long timeoutTime = System.currentTimeMillis();
			try{
				//parse value to a long 
				timeoutTime = Long.parseLong(timeoutDate);
			}catch(NumberFormatException nfe){
				logger.error("calculateProvisioningRetryDelay:An error occured when calculating the delay:Error:"+nfe);
				logger.debug(nfe);
			}
			alert.setTimeInMillis(timeoutTime);
		}else if(userData.containsKey("PROVISIONING_RETRY_DELAY")){
			String delayStr = (String)userData.get("PROVISIONING_RETRY_DELAY");
			// An empty or non-numeric delay leaves the 60-minute default.
			if(!UtilMethods.empty(delayStr)){
				try{
					//make sure string is numerical value
					delay = Integer.parseInt(delayStr);
				}catch(NumberFormatException nfe){
					//not numerical so we do nothing
				}
			}
			alert.add(Calendar.MINUTE,delay);
		}
        logger.debug("calculateProvisioningRetryDelay:Calculated delay to be :"+alert.getTime());
        logger.debug("calculateProvisioningRetryDelay:Exiting calculate timeout");
        return alert;
	}
	/**
	 * Returns true only when the stored time parses and is at or before now. A missing key or bad
	 * number yields false, so the alert condition takes its not-expired path.
	 */
	private boolean isProvisioningRetryDelayExpired(HashMap userData) throws Exception{
		logger.debug("isProvisioningRetryDelayExpired:Starting to check if alert has expired");
		if(userData.containsKey("PROVISIONING_RETRY_DELAY_TIME")){
			String timeoutDate = (String)userData.get("PROVISIONING_RETRY_DELAY_TIME");
			try{   
				//parse value to a long 
				long timeoutTime = Long.parseLong(timeoutDate);
				//if delay time is earlier than current time then alert has expired
				if(timeoutTime <= new Date().getTime()){
					logger.debug("isProvisioningRetryDelayExpired:The alert has expired");	
	                return true;
				}
			}catch(NumberFormatException nfe){
				logger.error("Exception occured in isProvisioningRetryDelayExpired.");
				logger.debug(nfe);
			}
		}
		logger.debug("isProvisioningRetryDelayExpired:The alert has not expired");
		logger.debug("isProvisioningRetryDelayExpired:Done  checking if alert has expired");
		return false;
	}
	/**
	 * This method retries the failed provisioning operation specified in user data<Br>
	 * of the given job.
	 * @param clientContext
	 * @param symbolTable
	 * @param ThisJobData
	 * @throws Exception
	 */
	public void provisioningRetryOperationAlertCondition(ClientContext clientContext, SymbolTable symbolTable,
		    JobData ThisJobData) throws Exception{
		logger.debug("provisioningRetryOperationAlertCondition:Starting to process provisioning retry operation");
		
		
		//get job and job id
		boolean retry = false ;
		// The process and activity instance symbols identify the job and the activity node whose
		// work item this callback may complete.
		SymbolData jobReference = symbolTable.getSymbol("ProcInstID");
        SymbolData jobDBReference = symbolTable.getSymbol("ProcInstDB");
        SymbolData activityReference = symbolTable.getSymbol("ActInstID");
        SymbolData activityDBReference = symbolTable.getSymbol("ActInstDB");
        int jobId = 0;
        
        //New Failure reason to be set at PME for status detail.
        String newFailureReason = null;       
        
        // As in provisioningRetryDelay, a non-numeric id is logged and the value stays 0.
        try{
            Integer IjobId = new Integer( jobReference.getPrimaryValue().toString() );
            jobId = IjobId.intValue();
        }catch(NumberFormatException nfe){
            logger.error("Exception in provisioningRetryOperationAlertCondition: "+nfe);
        }
        
		String jobDB = jobDBReference.getPrimaryValue().toString();
		TableID jobTableId = new TableID(jobId, jobDB);
		Job job = Job.queryByID(clientContext, jobTableId, true);
		
				
	    //get activity and activity id
		int activityId = 0;
	    try{
            Integer IactivityId = new Integer( activityReference.getPrimaryValue().toString() );
            activityId = IactivityId.intValue();
        }catch(NumberFormatException nfe){
            logger.error("Exception in provisioningRetryOperationAlertCondition: "+nfe);
        }
        
		String activityDB = activityDBReference.getPrimaryValue().toString();
		jobTableId = new TableID(jobId, jobDB);
		TableID activityTableId = new TableID(activityId, activityDB);
		
		// The node's activity instance id is what the work item lookup uses when the work item is
		// closed.
		JobNodeData nodeData = job.getNodeByActivityID(activityTableId);
		ActivityInstData activity = nodeData.getActivity();
		

		
		//get im ids
		final String imsId = ThisJobData.getUserDataString("ims-id");
		final String imeId = ThisJobData.getUserDataString("ime-id");
		
		//get a ProvisioningTransactionProtectionHelper object
		ProvisioningTransactionProtectionHelper provTransxnHelper = null;
		try{
			String provHelperClassName = "com.ca.identitymanager.plugins.ProvisioningTransactionProtectionHelperImpl";
			Class providerClass = InternalServiceAccessor.getConsoleClassLoader().loadClass(provHelperClassName);
			Constructor constructor = providerClass.getConstructor();
			provTransxnHelper = (ProvisioningTransactionProtectionHelper) constructor.newInstance();
		}catch (Exception e) {
			throw new Exception("provisioningRetryOperationAlertCondition:Could not load class:ProvisioningTransactionProtectionHelperImpl");
		}
		//get IMEvent object
		final WorkflowContext workflowContext = new WorkflowCallbackHelper().generateWorkflowContext(imsId, imeId);
		// Returning here leaves Result1 unset.
		if(workflowContext == null) return ;
		IMEvent retryEvent = workflowContext.getEvent(); 
		// The split ID picks which stored failed event this split job handles, matching the index
		// written by getProvisioningRetryOperationSplitJobCount.
		String retryEventId = ThisJobData.getBulkUserDataString("RetryEvent" + ThisJobData.getSplitID()); 
		
		IMEvent event = provTransxnHelper.getFailedEvent(retryEvent, retryEventId);
		//set the stored event id on the retrieved failed event
		((IMSEvent)event).setEventId(retryEventId);
		
		//check if retry limit reached
		int retryLimit = 0;

	    // Both entries are required; a missing entry throws, and a non-numeric value throws
	    // NumberFormatException uncaught.
	    if(ThisJobData.getBulkUserDataString("PROVISIONING_RETRY_LIMIT")!=null){
	    	retryLimit = Integer.parseInt(ThisJobData.getBulkUserDataString("PROVISIONING_RETRY_LIMIT"));
	    }else{
	    	throw new Exception("provisioningRetryOperationAlertCondition:retryLimit was not set.");
	    }
	    int retryCount = 0;
	    if(ThisJobData.getBulkUserDataString("PROVISIONING_RETRY_COUNT")!=null){
	    	retryCount = Integer.parseInt(ThisJobData.getBulkUserDataString("PROVISIONING_RETRY_COUNT"));
	    }else{
	    	throw new Exception("provisioningRetryOperationAlertCondition:retryCount was not set.");
	    }
	    
	    //find if retry time has been reached. if not then set the delay again
	    HashMap userData = new HashMap();

		// The map is built from the freshly queried job, not from ThisJobData, so the due time
		// read here is the saved one.
		Object[] bulkUserDataArray = job.getBulkUserDataList().toArray();
		for(int i = 0;i<bulkUserDataArray.length;i++){
			if(bulkUserDataArray[i]==null) continue;
			UserDataTable data = (UserDataTable)bulkUserDataArray[i];
			String name = data.getVariableName();
			String value = data.getVariableValue();
			
			userData.put(name,value);
		}
		// When the due time is not reached, only Result1 is set, at the end of the method, and the
		// job is left untouched.
		boolean isExpired = isProvisioningRetryDelayExpired(userData);
		boolean completeWorkitem = false;
		if(isExpired){
			//retry
			logger.debug("provisioningRetryOperationAlertCondition:Retry interval has reached. Starting to retry provisioning operation");
			// If the count is already at the limit on entry, nothing is retried and retry stays
			// false. The work item is then completed.
			if(retryCount < retryLimit){
				//retry
				retryCount++;
				//set the retry count
				job.setBulkUserData("PROVISIONING_RETRY_COUNT", Integer.toString(retryCount));
				// One attempt per expired interval; on success a status detail is added and the
				// work item is completed.
				try {
					provTransxnHelper.retryFailedEvent(event);
					
					//add success status details in case re-try was successful
					String msg = localizer.getFormattedString("rsd.retryevent.successoperation",new String[]{provTransxnHelper.getFailedOperationOnEvent(event)});
					EventHelper.addStatusDetailForEvent((IMSEvent)retryEvent, msg);
					
					completeWorkitem = true;
				} catch (Exception e) {
					
					// A null message becomes empty so the substring checks below cannot throw.
					String errorMessage = e.getMessage() != null ? e.getMessage() : ""; 
					
					int unavailableError = errorMessage.indexOf("UNAVAILABLE") ;
					int accessDeniedError = errorMessage.indexOf("Access denied") ;
					int serviceUnavailableError = errorMessage.indexOf("Service Not Found") ;
					
					// Only messages containing "UNAVAILABLE", "Access denied", "Service Not Found"
					// or "Unreachable Endpoint" (case-sensitive) count as endpoint failures that
					// keep retrying; all others complete the work item.
					if(unavailableError >= 0 || accessDeniedError >=0 || serviceUnavailableError >=0 || errorMessage.contains("Unreachable Endpoint")){
						
						//add failure status details for endpoint failures
						String msg = localizer.getFormattedString("rsd.retryevent.failedoperation",new String[]{provTransxnHelper.getFailedOperationOnEvent(event),ProvRolesHelper.extractJIAMException(e)});
						EventHelper.addStatusDetailForEvent((IMSEvent)retryEvent, msg);
						
						// Remaining attempts are limit minus count; for example, limit 2 after the
						// first attempt reports 1.
						String retriesremaining = localizer.getFormattedString("rsd.retryevent.failedoperation.noofretries",new String[]{Integer.toString(retryLimit - retryCount),provTransxnHelper.getFailedOperationOnEvent(event)});
						EventHelper.addStatusDetailForEvent((IMSEvent)retryEvent, retriesremaining);
						
						//update error reason while the endpoint is failing
						newFailureReason = ProvRolesHelper.extractJIAMException(e);
						logger.debug("provisioningRetryOperationAlertCondition:Retry attempt no. "+retryCount+" failed .");
						retry = true;
						
					}else{
						//any other failure is not retried; the workitem is completed
						String msg = localizer.getFormattedString("rsd.retryevent.failedoperation",new String[]{provTransxnHelper.getFailedOperationOnEvent(event),ProvRolesHelper.extractJIAMException(e)});
						EventHelper.addStatusDetailForEvent((IMSEvent)retryEvent, msg);
						retry = false;
						completeWorkitem = true;
					}
				}
			}else{
				completeWorkitem = true;
			}
			// Reached only by an endpoint failure on the attempt that brings the count to the
			// limit. With limit 2, a first failure (count 1) reschedules and a second failure
			// (count 2) escalates here.
			if(retryCount >= retryLimit && retry){
				logger.debug("provisioningRetryOperationAlertCondition:Retry attempt reached . Generating Manual Activity Event for the provisioning operation");
				
				//add status details that the retry limit was reached
				String msg = localizer.getFormattedString("rsd.retryevent.retrylimitreached",new String[]{provTransxnHelper.getFailedOperationOnEvent(event)});
				EventHelper.addStatusDetailForEvent((IMSEvent)retryEvent, msg);
				
				// Raises a manual activity for the failed event, passing the retry event's id, the
				// failed event id, the environment and the last extracted failure reason.
				workflowContext.processManualActivityEvent(((IMSEvent)retryEvent).getEventId(), retryEventId, imeId, newFailureReason);
				//dispatch endpoint failure alert
				String endpointName = provTransxnHelper.getEndpointNameForEvent(event);
				String endpointType = provTransxnHelper.getEndpointTypeForEvent(event);
				TaskSession ts = ((IMSEvent)event).getTaskSession();
				
				//create the dummy MO using ProvisioningTransactionProtectionHelper.createManagedObject
				//its event id is that of the failed event; its original event id is the failed event's original event id.
				provTransxnHelper.createManagedObject(endpointName, endpointType, ts, "","",retryEventId,((ManualActivityEvent)event).getOriginalEventId());
				
				//mark end point as offline
				try {
					// A failure to mark the endpoint offline is only logged; the work item is
					// still completed.
					provTransxnHelper.markEndPointOffline(endpointName, endpointType, InternalServiceAccessor.getImsEnvironment(ts.getIMSEnvironment()), true, ts);
				} catch(Exception e) {
					logger.error("provisioningRetryOperationAlertCondition:Not able to send email " + e);
				}
				completeWorkitem = true;
			}
			
			if(completeWorkitem){
				//close workitem
				WorkItemEntry workItemEntry =WorkItemEntry.queryByID(clientContext,activity.getActivityInstID(),Short.parseShort((String)symbolTable.getSymbol("WorkItemIteration").getPrimaryValue()));
				short currentState = workItemEntry.getWorkStateID(); 
				if(currentState == 3){
					workItemEntry.openAndComplete(0);
				}else if(currentState == 4){
					workItemEntry.complete(0);
				} 
				// Result1 is the string "true" on every path that reaches the end of this method.
				symbolTable.add("Result1", Boolean.TRUE.toString());
				
			}else{
				// Removing the old due time makes calculateProvisioningRetryDelay compute now plus
				// PROVISIONING_RETRY_DELAY minutes; for example, 120 gives two hours from now.
				userData.remove("PROVISIONING_RETRY_DELAY_TIME");
				Calendar alert = calculateProvisioningRetryDelay(userData);
				logger.debug("imEscalate:The alert has not expired.Setting next delay @"+alert.getTime());
				job.setBulkUserData("PROVISIONING_RETRY_DELAY_TIME",String.valueOf(alert.getTime().getTime()));
		        // Saving here persists both the new due time and the incremented retry count set
		        // before the attempt.
		        job.save();
		        symbolTable.add("Result1", Boolean.TRUE.toString());
			}
		}else{
			symbolTable.add("Result1", Boolean.TRUE.toString());
		}
	}
}
