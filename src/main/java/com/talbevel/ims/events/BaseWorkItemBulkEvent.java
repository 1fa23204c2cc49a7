package com.talbevel.ims.events;

import com.talbevel.imapi.IMContext;
import com.talbevel.imapi.impl.IMPersistentContextImpl;
import com.talbevel.ims.AbstractLongRunningEvent;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.TaskService;
import com.talbevel.ims.businessprocess.WorkflowManager;
import com.talbevel.ims.businessprocess.WorkflowService;
import com.talbevel.ims.businessprocess.WorkflowUser;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.statusDetail.RuntimeStatusDetail;
import com.talbevel.ims.tabhandlers.ErrorLevel;
import com.talbevel.ims.tabhandlers.ProcessStep;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.Localizer;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.utility.SubmitWFActionButton;
import com.talbevel.llsdk6.imsimpl.utility.SubmitWFActionButtonImpl;
import com.talbevel.portal.service.workflow.core.IActivityInstance;
import com.talbevel.portal.service.workflow.core.IWFSession;
import com.talbevel.portal.service.workflow.core.IWorkItem;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class is the base class for any event that is used to perform an action on a collection of work items
 *
 *
 */
public abstract class BaseWorkItemBulkEvent extends AbstractLongRunningEvent {
    
    /**
     *  The logger
     */
    protected static Logger logger = Logger.getLogger("ims.workflow.bulk");
    
    /**
     * Number of the records that will be processes and it`s used in case of task session re-submission
     */
    protected static final String NUM_OF_SUBMITTED_RECORDS = "NUM_OF_SUBMITTED_RECORDS";
    
    /**
     * The name of the bundle that contain the errors messages
     */
    protected static final String EXCEPTION_BUNDLE_NAME = "resourceBundles.IMSExceptions";

    private static final long serialVersionUID = 5035130059801567002L;

    /**
     *  The workItems that be performed an action on
     */
    private Collection<String> workItems = null;
    
    /**
     * The owner of the workItems which the workflow action will be performed on
     */
    private WorkflowUser workItemsOwner = null;
    
    /**
     * Base constructor 
     * 
     * @param eventName
     * @param workItems
     * @param workItemsOwner
     */
    public BaseWorkItemBulkEvent(final String eventName, final Collection<String> workItems, final WorkflowUser workItemsOwner) {
        super(eventName);
        this.workItems = workItems;
        this.workItemsOwner = workItemsOwner;
    }
    
    /**
     * Base constructor 
     * 
     * @param eventName
     * @param eventLocalizer
     * @param workItems
     * @param workItemsOwner
     */
    public BaseWorkItemBulkEvent(final String eventName, final Localizer eventLocalizer, final Collection<String> workItems,
                                 final WorkflowUser workItemsOwner) {
        super(eventName,eventLocalizer);
        this.workItems = workItems;
        this.workItemsOwner = workItemsOwner;
    }
    
    /**
     * Base constructor 
     * 
     * @param taskSession
     * @param eventName
     * @param workItems
     * @param workItemsOwner
     */
    public BaseWorkItemBulkEvent(final TaskSession taskSession, final String eventName, final Collection<String> workItems,
                                 final WorkflowUser workItemsOwner) {
        super(taskSession,eventName);
        this.workItems = workItems;
        this.workItemsOwner = workItemsOwner;
    }
    
    /**
     * All the functionality will be implemented by the derived class
     */
    protected abstract int itemOpertation(TaskSession taskSession, int recordCount, IWorkItem item, WorkflowUser workflowUser, WorkflowUser admin) throws Exception; 
    
    /**
     * Execute bulkOpertation over workItems 
     */
    @Override
    protected int longRunningEventExecute() throws EventExecuteStateException {
        try {
            if (isCancelRequested()) {
                // cancelled before event started
                return 0;
            }
            logger.info("Executing event: " + this.getEventName());
            return bulkOpertation();
        } catch (Exception e) {
            logger.error("Error during BaseWorkItemBulkEvent.longRunningEventExecute: ", e);
            throw new EventExecuteStateException(this, e == null ? null : e.getMessage());
        }
    }
    
    /**
     * bulk operation over all WorkItems 
     * 
     * @return int the state of execution process
     * @throws EventExecuteStateException 
     */
    private int bulkOpertation() throws EventExecuteStateException {
        IWFSession wfSession = null;
        try {
            int recordCount = 0;
            int failedRecordCount = 0;
            int totalRecords = workItems.size();
            int progressInterval = 20;
            // Progress is reported about every 20 percent of the items. For example, 50 items give
            // an interval of 10, and fewer than 5 items give 0, which becomes 1.
            int procIneterval = calcProgressInterval(totalRecords,progressInterval);
            
            Iterator<String> itemIter = workItems.iterator();
            // On a resubmitted session the iterator is moved past items that were already handled,
            // and counting continues from there. For example, with 30 of 100 saved, the next item
            // is record 31.
            recordCount = handleRecordsIfReSubmission(itemIter);
            
            // The start message and the early cancel check happen only on a fresh run. A resumed
            // run only gets the "skipped" message.
            if (recordCount == 0){//Task session was not resubmitted.
                String statusMsg = getMessageFormat("6009", new String[]{getBulkOperationFriendlyName()});
                addTaskStatusDetails(_taskSession,statusMsg);
                logger.info(statusMsg);
                if (isCancelRequested()){
                    addTaskStatusDetails(_taskSession,getMessageFormat("6010", null));
                    return 0;
                }
            }
            
            IWorkItem workItem = null;
            String workItemId = null;
            String workItemInfo = null;
            String delegatedFromDN = null;
            
            
            WorkflowUser workflowAdmin = new WorkflowUser(this._taskSession.getAdministrator());
            wfSession = WorkflowManager.getUserWFSession(workItemsOwner);
            WorkflowService ws = InternalServiceAccessor.getWorkflowService();
            int status = 0;
            // This is true when the administrator running the task is not the owner of the work
            // items. Each workflow task session is then flagged as an admin session.
            boolean hasAdmin = !(workflowAdmin.getUserUniqueName().equals(workItemsOwner.getUserUniqueName()));

            while(itemIter.hasNext()) {
                boolean actionApplied = false;
                try {
                    // check if the user wants to cancel the task
                    if (isCancelRequested()) {
                        Object[] params = {String.valueOf(recordCount),String.valueOf(totalRecords),getBulkOperationFriendlyName()};
                        String statusMessage = getMessageFormat("6012", params);
                        if(failedRecordCount > 0){
                            Object[] param = {String.valueOf(recordCount)
                                    ,String.valueOf(failedRecordCount)
                                    ,String.valueOf(totalRecords)
                                    ,this.getBulkOperationFriendlyName()};
                            statusMessage = getMessageFormat("6013", param);
                        }
                        logger.info(statusMessage);
                        addTaskStatusDetails(_taskSession,statusMessage);
                        return 0;
                    }
            
                    ++recordCount;
                    workItemInfo = itemIter.next();
                    // work item info is "<workItemId>#%$<delegatedFromDN>"
                    workItemId = workItemInfo.substring(0,workItemInfo.indexOf("#%$"));
                    workItem = wfSession.getWorkItem(workItemId);
                    delegatedFromDN = workItemInfo.substring(workItemInfo.indexOf("#%$")+"#%$".length());
                    TaskSession wfTasksession = getWorkflowTaskSession(ws, _taskSession.getAdministrator(), this.workItemsOwner.getUserUniqueName(), 
                                                                       workItem,hasAdmin,delegatedFromDN);
                    // Items whose task does not offer this event's action still advance
                    // recordCount. They are neither counted as failed nor saved as progress.
                    if (isMatchedAction(wfTasksession,workItem)) {
                            status = itemOpertation(wfTasksession,recordCount,workItem,this.workItemsOwner,workflowAdmin);
                            // A status of 2 from itemOpertation counts as a failure, but the item
                            // still counts as applied and advances the saved counter.
                            if (status == 2){
                                ++failedRecordCount;
                            }
                            
                            // Only applied items update the resume counter. The value is stored as
                            // an Integer because handleRecordsIfReSubmission casts it back to
                            // Integer.
                            this._taskSession.setAttribute(BaseWorkItemBulkEvent.NUM_OF_SUBMITTED_RECORDS, new Integer(recordCount));
                            actionApplied = true;
                    } //else will loop to next item
                } // try
                catch(Exception e) {
                   // A failure on one item becomes a warning and the loop continues. If reporting
                   // itself throws, the whole operation ends through the outer catch.
                   reportFailure(recordCount,e.getLocalizedMessage());
                   ++failedRecordCount;
                }
                finally {
                    if (actionApplied) {
                        // The progress message is skipped on the last record because the finish
                        // message covers it. For example, 100 items with interval 20 report at 20,
                        // 40, 60 and 80 (20% to 80%, rounded down).
                        if ((recordCount%procIneterval == 0) && (recordCount != totalRecords)){
                            int percentage = (int) Math.floor(((double)recordCount/(double)totalRecords)*100);
                            Object[] params = {String.valueOf(recordCount),String.valueOf(totalRecords),String.valueOf(percentage)};
                            addTaskStatusDetails(_taskSession,getMessageFormat("6014", params));
                        }
                        // The session is persisted after every applied item, so the counter
                        // survives a restart.
                        saveTaskSession();
                    }
                } // finally
            } // while
            
            //The bulk operation was finished 
            
            Object[] params = {String.valueOf(recordCount),this.getBulkOperationFriendlyName()};
            String statusMessage = getMessageFormat("6016", params);
            if (failedRecordCount > 0){
                Object[] param = {String.valueOf(recordCount)
                        ,String.valueOf(failedRecordCount)}; 
                statusMessage = getMessageFormat("6017", param);
            }
            logger.info(statusMessage);
            addTaskStatusDetails(_taskSession, statusMessage);
            // This returns 1 even when some items failed. Failures show only in the status
            // messages and the warnings.
            return 1;
        } // try
        catch(Exception e) {
           logger.error("BaseWorkItemBulkEvent: Exception during bulkOpertation()",e);
           throw new EventExecuteStateException(this, e == null ? null : e.getMessage());
        } // catch
        finally {
            // The session is saved on every exit, including cancel and error. An exception thrown
            // here replaces any exception already propagating.
            try {
                saveTaskSession();
            } catch (Exception e) {
                logger.error("BaseWorkItemBulkEvent: Exception during bulkOpertation()",e);
                throw new EventExecuteStateException(this, e == null ? null : e.getMessage());
            } finally {
                // This releases the workflow session taken for the items' owner before the loop.
                WorkflowManager.releaseSession(wfSession);
            }
       } // finally
    }
    
    /**
     * Persist the task session in the DB
     * 
     * @throws Exception
     */
    private void saveTaskSession() throws Exception{
        PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment()));
        pp.saveObject(_taskSession.getTaskEvent(), _taskSession.getState(), _taskSession.getTaskSessionId());
    }
    
    /**
     * Reports a failed record as a warning on the task session.
     * 
     * @param recordCount
     * @param errorMessage
     * @throws Exception
     */
    protected void reportFailure(int recordCount, String errorMessage) throws Exception{
        String[] params = {String.valueOf(recordCount),errorMessage,this.getBulkOperationFriendlyName()};
        this.addError("6015", params, ProcessStep.UNKNOWN, ErrorLevel.WARNING, this._taskSession, null);
        String errorMsg = getMessageFormat("6015", params);
        logger.warn(errorMsg);
    }
    
    /**
     * get the bulk operation friendly name
     * 
     * @return the friendly name
     */
    protected abstract String getBulkOperationFriendlyName();
   
    /**
     * calc the progress interval 
     * 
     * @param size
     * @param progressInterval
     * @return the number of records between progress reports, at least 1
     */
    protected int calcProgressInterval(int size, int progressInterval){
        // The interval is computed with integer division. For example, 3 items with 20 percent
        // give 60/100 = 0, which is raised to 1 so the modulo in the loop never divides by zero.
        int interval = (size*progressInterval)/100;
        if (interval == 0) {
            interval = 1;
        }
        return interval;
    }
    /**
     * Get the error message from the resources files
     * 
     * @param code
     * @param params
     * @return the formatted message, or an empty string
     */
    protected String getMessageFormat(String code, Object[] params){
        Localizer eloc = Localizer.getInstance(EXCEPTION_BUNDLE_NAME);
        String ret = eloc.getFormattedString(code, params);
        // A missing message gives an empty string, so status details and logs never receive null.
        if (ret==null) ret = "";
        return ret;
    }
    
    /**
     * Add task status details
     * 
     * @param statusMessage
     * 
     * @throws Exception
     */
    protected void addTaskStatusDetails(TaskSession ts, String statusMessage) throws Exception{
        IMContext context = new IMPersistentContextImpl(ts);
        RuntimeStatusDetail rsd = context.createRuntimeStatusDetail();
        rsd.setDescription(statusMessage);
        rsd.setOriginationTime(new Date());
        context.addStatusDetail(rsd);
    }
    
    /**
     * 
     * Handle the The number of the records that will be processed 
     * 
     * @param itemIter
     * @return the number of records skipped
     */
    protected int handleRecordsIfReSubmission(Iterator<String> itemIter){
       
        int retRecordCount = 0;
        int resubmissionRecordCount = 0;
        Integer resubmissionRecordCountInt = null;
        
        try {
            resubmissionRecordCountInt = (Integer) _taskSession.getAttributeValue(BaseWorkItemBulkEvent.NUM_OF_SUBMITTED_RECORDS);
            if ( resubmissionRecordCountInt != null ){
                resubmissionRecordCount = resubmissionRecordCountInt.intValue();
                logger.debug("Base work itembulk operation handleRecordsIfReSubmission: _taskSession: "+_taskSession.getTaskSessionId()+" , resubmissionRecordCount="+resubmissionRecordCount);
            }
            // skip items that have been processed in previous submission of this task
            if (resubmissionRecordCount > 0){
                // Skipping stops early if the list now holds fewer items than the saved count. The
                // return value is then the number actually skipped.
                while((retRecordCount < resubmissionRecordCount) && itemIter.hasNext()) {
                    itemIter.next();
                    ++retRecordCount;
                }

                Object[] params = {String.valueOf(resubmissionRecordCount)};
                String msg = getMessageFormat("6011", params);
                logger.debug(msg);
                addTaskStatusDetails(_taskSession,msg);
            }
        }
        catch (AttributeNotPresentException e) {
        }
        catch (Exception e) { 
           // Ignore!! this will occur when there was no previous submission
           // just swallow here, so we can keep processing the request.
        }
        return retRecordCount;
    } 

    /**
     * This method is used to add errors to display in the UI.
     *
     * @param errorCode the error code
     * @param params parameters for the error code.
     * @param processStep the ui processStep
     * @param errLevel the ERROR level
     * @param taskSession the task session
     * @param tagName the tab name
     * @throws Exception
     */
    protected void addError(final String errorCode, Object[] params, ProcessStep processStep, final ErrorLevel errLevel, 
                         final TaskSession taskSession, final String tagName) throws Exception {
        try {
            Localizer eloc = Localizer.getInstance(BaseWorkItemBulkEvent.EXCEPTION_BUNDLE_NAME);
            // Null params are replaced by an empty array before building the TaskErrorObject.
            if (params == null)
                params = new Object[0];
            
            TaskErrorObject errorObject = new TaskErrorObject(eloc.getLocale(),
                                               BaseWorkItemBulkEvent.EXCEPTION_BUNDLE_NAME, //The resource bundle where error messages are defined.
                                               errorCode,   //Error code
                                               params,  
                                               this.getBulkOperationFriendlyName(),
                                               processStep, //This represents the ProcessStep and is displayed only in the summary task level (at the top of ui).
                                               errLevel, 
                                               tagName); //The tab name -- only used if processStep = ProcessStep.SAVE_TO_TAB.
            taskSession.addErrorObject(errorObject);
           
        } catch (Exception ex) {
            // A failure to record the error is only logged, so it never stops the item loop.
            logger.warn("Problems during addError()", ex);
        }
    }
    
    /**
     * Notify the workflow service with action performed by the user(approve/reject).
     * 
     * @param taskSession
     * @param wfUser
     * @param workItem
     * @param status
     * @throws Exception
     */
    protected void notifyWorkflow(TaskSession taskSession,WorkflowUser wfUser,IWorkItem workItem, String status) throws Exception{
        TaskService ts = InternalServiceAccessor.getTaskService();
        SubmitWFActionButton action;
        // Any status other than "approved" (case-insensitive) is submitted with the default reject
        // button.
        if ("approved".equalsIgnoreCase(status)){
            action = SubmitWFActionButtonImpl.getDefaultApproveButton();
        }
        else{
            action = SubmitWFActionButtonImpl.getDefaultRejectButton();
        }
        
        // The workflow is notified first, then ACTION_PERFORMED is recorded on the activity, and
        // only then does the work item change state.
        ts.notifyWorkflow(taskSession, wfUser, workItem, action,false, true);
        IActivityInstance activity = workItem.getActivityInstance();
        activity.setDataField("ACTION_PERFORMED", status);
        workItem.changeState(3);
        
    }
    /**
     * Get the Workflow TaskSession
     * 
     * @param ws
     * @param admin
     * @param ownerUniqueName
     * @param workItem
     * @param hasAdmin
     * @param delegatedFrom
     * @return The TaskSession of the current workItem
     * @throws IMSException
     */
    private TaskSession getWorkflowTaskSession(WorkflowService ws, final User admin,
            final String ownerUniqueName, final IWorkItem workItem, boolean hasAdmin, String delegatedFrom)
            throws IMSException {
        TaskSession wfTaskSession = null;
        try {
            wfTaskSession = ws.getWorkflowTaskSession(admin, _environmentID,
                    workItem, _taskSession);
            if (hasAdmin) {
                wfTaskSession.setAttribute(
                        "workflow.adminTaskSession",
                        Boolean.TRUE.toString());
            }
            wfTaskSession.setAttribute("workflow.effectiveAdmin.dn",
            ownerUniqueName);
            String parentTag = _taskSession.getTask().getTaskTag();
            wfTaskSession.setAttribute(
            "workflow.worklist.task.tag", parentTag);
            
            // An empty delegatedFrom part of the item string marks the session as not delegated.
            // Otherwise the delegator and the owner are recorded as from and to.
            if (!UtilMethods.empty(delegatedFrom)) {
                // Set the isDelegated flag to true.
                wfTaskSession.setAttribute("workflow.isDelegated", Boolean.TRUE.toString());
                wfTaskSession.setAttribute("workflow.delegatedFrom.dn", delegatedFrom);
                wfTaskSession.setAttribute("workflow.delegatedTo.dn", ownerUniqueName);
            }
            else {
                wfTaskSession.setAttribute("workflow.isDelegated", Boolean.FALSE.toString());
             } //if-else
            
            // add the current workitem into the tasksession to be used in the event
            UtilMethods.setWorkItem(wfTaskSession, workItem);
            UtilMethods.setWorkItemID(wfTaskSession,workItem.getId().toString());
            UtilMethods.setWorkItemAvailability(wfTaskSession,ws.getItemAvailability(workItemsOwner, workItem.getId().toString(), true));
            return wfTaskSession;
        } catch (IMSException e) {
            // IMSException passes through unchanged. Any other exception is logged and replaced by
            // code 4120 without its cause.
            throw e;
        } catch (Exception e) {
            logger.error(e.getClass().getName(), e);
            throw new IMSException(
                    "4120",
                    new Object[0]);
        }
    }
    
    /**
     * Check if the action is match to the the task
     * 
     * @param tasksession
     * @param workItem
     * @return true if  Action is matched.
     * @throws Exception
     */
    protected boolean isMatchedAction(TaskSession tasksession, IWorkItem workItem)
            throws Exception {
        AdminTask task = tasksession.getTask();
        List actionButtons = task.getSubmitWFActionButtons();
        // If the task offers no action buttons, the item never matches and is skipped.
        if (actionButtons != null) {
            for (int i=0;i<actionButtons.size();++i){
                SubmitWFActionButton actionButton =  (SubmitWFActionButton)actionButtons.get(i);
                if (actionButton.getAction().equals(this.getAction())){
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * The sub classes must implements the getAction method
     * 
     * @return the workflow action handled by this event
     */
    protected abstract String getAction();
}
