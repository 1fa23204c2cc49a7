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
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.utility.SubmitWFActionButton;
import com.talbevel.llsdk6.imsimpl.utility.SubmitWFActionButtonImpl;
import com.talbevel.portal.service.workflow.core.IActivityInstance;
import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.talbevel.portal.service.workflow.core.IWFSession;
import com.talbevel.portal.service.workflow.core.IWorkItem;
import com.talbevel.portal.service.workflow.core.IWorkflowService;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Long running event that applies an approve or reject action to the work item
 * identified by the task session id.
 */
public class GenericWorkItemEvent extends AbstractLongRunningEvent {
    protected static Logger logger = Logger.getLogger("ims.workflow");

    protected static final String EXCEPTION_BUNDLE_NAME = "resourceBundles.IMSExceptions";
    private static final long serialVersionUID = 5035130059801567003L;

    private WorkflowUser workItemsOwner;
    private String eventType;


    
    /**
     * Construct this event
     * @param taskSession context taskSession
     * @param eventName the action to apply to the work item, e.g. "approved"
     * @param workItemsOwner the owner of the work item - used to find the IWFSession
     */

    public GenericWorkItemEvent(TaskSession taskSession, String eventName,
            WorkflowUser workItemsOwner)
    {
        super(taskSession, "GenericWorkItemEvent");
        eventType = eventName;
        this.workItemsOwner = workItemsOwner;
           
    }

  
    protected int longRunningEventExecute() throws
            EventExecuteStateException
    {
        try
        {
            if (isCancelRequested())
            {
                return 0;
            }
            logger.info("Executing event: "+getEventName());                      

            return AsynchWFOperation();
        }
        catch(Exception ex)
        {
        
        	logger.error("Error during GenericWorkItemEvent.longRunningEventExecute: ", ex);
        	
            throw new EventExecuteStateException(this, (ex == null ? null : ex.getMessage()));
        }
        
    }

    /**
     * Fetches the owner's workflow session, applies the action to the work item named in the task
     * session id, and saves the task session. Returns 0 when cancelled and 1 otherwise. Every
     * failure is rethrown as EventExecuteStateException carrying only the message.
     */
    private int AsynchWFOperation() throws EventExecuteStateException
    {
        IWFSession wfSession = null;
        try
        {
        	 int num_failures = 0;
             
             // Cancellation is checked before any workflow session is obtained. The outer finally
             // still runs on this return, so the task session is saved here too.
             if (isCancelRequested())
             {
                 // Set status details.
                 addTaskStatusDetails(_taskSession,getMessageFormat("6010", null));
                 return 0;
             }
                        
            IWorkItem workItem = null;
            IWFObjectId workItemId = null;
            
            String delegatedFromDN = null;
            WorkflowUser workflowAdmin = new WorkflowUser(this._taskSession.getAdministrator());

            wfSession = WorkflowManager.getUserWFSession(workItemsOwner);
            WorkflowService ws = InternalServiceAccessor.getWorkflowService();            
            IWorkflowService wsi = wfSession.getWorkflowService();
            
        
            int status = 0;   
            
            // Compares unique names case-sensitively. True when the acting administrator is not
            // the work item owner, which marks the workflow task session as started by an
            // administrator.
            boolean hasAdmin = !workflowAdmin.getUserUniqueName().equals(workItemsOwner.getUserUniqueName());
            boolean actionApplied = false;
            try
            {
                // Second cancellation check, after the session is acquired. The outer finally
                // still saves the task session and releases the workflow session.
                if (isCancelRequested())
                {
                    
                    Object[] params = new Object[]{ this.getOperationFriendlyName() };
                    String msg = getMessageFormat("6012", params);
                    logger.info(msg);
                    // Set status details.
                    addTaskStatusDetails(_taskSession,msg);
                    return 0;
                }
                
                // The work item id follows the first '|' of the task session id
                int indexOfBar = this._taskSession.getTaskSessionId().indexOf("|");
                
                // A task session id without '|' carries no work item id, and the resulting
                // exception is reported as an EventExecuteStateException.
                if (indexOfBar == -1)
                {
                    throw new Exception("Invalid Workflow Event ID: " + this._taskSession.getTaskSessionId()); 
                }
                
                // Everything after the first bar is kept, later bars included: "t|a|b" gives
                // "a|b".
                String workItemIdString = this._taskSession.getTaskSessionId().substring(indexOfBar+1); 
                
                workItemId = wsi.stringToId(workItemIdString);                                 
                
                workItem = wfSession.getWorkItem(workItemId);        

                // delegatedFromDN is always null at this point, so the workflow session is always
                // marked as not delegated.
                TaskSession wfTasksession = getWorkflowTaskSession(ws,this._taskSession.getAdministrator(), workItemsOwner.getUserUniqueName(),workItem, hasAdmin, delegatedFromDN);
                                     
                status = AsynchWFItemOperation(wfTasksession, workItem,workItemsOwner,workflowAdmin);                   
                
                if (status == 2){                                                                                                   
                    num_failures++;
                }
                
                // Set only after the action returns, so the inner finally saves only when the
                // workflow was actually notified. On success the task session is then saved a
                // second time by the outer finally.
                actionApplied = true;             
                
            }
            finally
            {   
                 if (actionApplied)
                 {               
                      saveTaskSession();                                                                              
                 }
            }
          
        } 
        catch (Exception ex) 
        {
        	logger.error("GenericWorkItemEvent: Exception during AsynchWFOperation()",ex);
            throw new EventExecuteStateException(this,
                    (ex == null ? null : ex.getMessage()));
        }
        finally
        {
            // Runs on every exit path, including the cancel returns. An exception thrown here
            // replaces one from the try block; releaseSession below still runs.
            try
            {
                saveTaskSession();
            }
            catch (Exception ex)
            {
            	logger.error("GenericWorkItemEvent: Exception during AsynchWFOperation()",ex);
                throw new EventExecuteStateException(this,
                        (ex == null ? null : ex.getMessage()));
            }
            finally
            {
                WorkflowManager.releaseSession(wfSession);
            }
        }
        return 1;
    }

    /**
     * Persists the event and state under the task session id, using the provider of this task
     * session's environment.
     */
    private void saveTaskSession() throws Exception
    {
        PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment()));
        
        pp.saveObject(_taskSession.getTaskEvent(), _taskSession.getState(), _taskSession.getTaskSessionId());
        
    }
  
    /**
     * Method to report information to event (and thus task) output path
     * @param recordCount count of number of processed failures
     * @param errorMessage a representation of the last actual error that occurred
     * @exception Exception exception
     */
    protected void reportFailure(int recordCount, String errorMessage) throws Exception
    {
        // Argument order must follow the placeholders of message 6015: count, message, then
        // operation name.
        String[] eparms = new String[3];
        eparms[0] = String.valueOf(recordCount);
        eparms[1] = errorMessage;
        eparms[2] = getOperationFriendlyName();
        addError("6015",
                 eparms,
                 ProcessStep.UNKNOWN, ErrorLevel.WARNING,
                 _taskSession,
                 null);
        // addError swallows its own failures, so this warning is still logged when recording the
        // error fails.
        String errorMsg = getMessageFormat("6015", eparms);
        logger.warn(errorMsg);
    }


    /**
     * Used as the operation name in messages 6012 and 6015 and in every TaskErrorObject this class
     * builds.
     */
    protected String getOperationFriendlyName()
    {
        return "WorkItemEvent";
    }
 
   
    /**
     * Notifies the workflow of the action for the given work item.
     * @return Returns 1 once the operation has been carried out.
     */
    protected int AsynchWFItemOperation(TaskSession taskSession,
            IWorkItem workItem,WorkflowUser workItemsOwner,WorkflowUser actingAdmin) throws Exception
    {
        // actingAdmin is not used here. This implementation always reports 1.
        notifyWorkflow(taskSession, workItemsOwner, workItem, eventType);
        return 1;
    }
    
    /**
     * @param code code
     * @param params params
     * @return message
     */

   protected  String getMessageFormat(String code, Object [] params)
    {
        Localizer eloc = Localizer.getInstance(EXCEPTION_BUNDLE_NAME);
        String ret = eloc.getFormattedString(code,params);
        // Callers log and store the result, so a missing bundle entry becomes an empty string
        // rather than null.
        if (ret == null)
        {
            ret = "";
        }
        return ret;
    }

    protected void addTaskStatusDetails(TaskSession ts, String statusMessage)
            throws
            Exception
    {

        // Add the status message to TaskStatusDetails
        IMContext context = new IMPersistentContextImpl(ts);
        // The detail is stamped with the current time when it is added, not when the event was
        // created.
        RuntimeStatusDetail rsd = context.createRuntimeStatusDetail();
        rsd.setDescription(statusMessage);

        rsd.setOriginationTime(new Date());

        context.addStatusDetail(rsd);
    }

    /**
     * Adds an error to the task session
     *
     * @param errorCode code
     * @param params params
     * @param stepName step
     * @param errLevel level
     * @param taskSession the task session receiving the error
     * @param tagName tag name
     * @throws Exception exception
     */

    protected  void addError(String errorCode,
                                                      Object [] params,
                                                      ProcessStep stepName,
                                                      ErrorLevel errLevel,
                                                      TaskSession taskSession,
                                                      String tagName)
            throws Exception
    {
        // Any failure is logged as a warning and dropped, so callers never see an exception from
        // this method.
        try
        {
            Localizer eloc = Localizer.getInstance(EXCEPTION_BUNDLE_NAME);         

            if (params == null)
            {
                // TaskErrorObject always receives a non-null parameter array.
                params = new Object[0];
            }

            TaskErrorObject errorObject = new TaskErrorObject(eloc.getLocale(),
                    EXCEPTION_BUNDLE_NAME,
                    errorCode, params,
                    getOperationFriendlyName(),
                    stepName,
                    errLevel,
                    tagName);

            // Add this message to the task status details.
            taskSession.addErrorObject(errorObject);

        }
        catch (Exception ex)
        {
            // Log the exception, but eat it.

            logger.warn("Problems during addError()",ex);
        }

    }
    
    
    protected void notifyWorkflow(
            TaskSession taskSession,
            WorkflowUser user,
            IWorkItem workItem,
            String status) throws Exception
    {

        TaskService ts = InternalServiceAccessor.getTaskService();
        SubmitWFActionButton action;
        // Only "approved", in any letter case, approves. Every other value, including null,
        // submits the default reject button.
        if ("approved".equalsIgnoreCase(status))
            action = SubmitWFActionButtonImpl.getDefaultApproveButton();
        else
            action = SubmitWFActionButtonImpl.getDefaultRejectButton();
        ts.notifyWorkflow(
            taskSession,
            user,
            workItem,
            action,
            false,
            false);

        IActivityInstance activity = workItem.getActivityInstance();
        // The raw status string is recorded, not the normalised approve or reject choice.
        activity.setDataField("ACTION_PERFORMED", status);
        workItem.changeState(3);
    }
    
    
    /**
     * Builds the task session the workflow action runs in. IMSException passes through unchanged;
     * any other failure is logged and replaced by IMSException 4120 with no parameters.
     */
    private TaskSession getWorkflowTaskSession(WorkflowService ws,User admin,String ownerUniqueName, IWorkItem workItem,boolean hasAdmin, String delegatedFrom) throws IMSException
    {
        TaskSession wfTaskSession = null;
        
        try
        {
            // Establish a TaskSession with which the associated TaskEvents will be
            //   executed.
          
            wfTaskSession = ws.getWorkflowTaskSession(
                    admin,
                    _environmentID,
                    workItem,
                    _taskSession);
            
            if (hasAdmin)
            {
                // Set the attribute that indicates that the session was started by a workflow
                // administrator on behalf of a user.
                wfTaskSession.setAttribute("workflow.adminTaskSession", Boolean.TRUE.toString());
            }
            // Set the attribute that overrides the identity of the administrator
            // for the duration of the task that processes this work item.
            wfTaskSession.setAttribute("workflow.effectiveAdmin.dn", ownerUniqueName);             
           
            // Record the tag of the parent task.
            String parentTag = this._taskSession.getTask().getTaskTag();
            wfTaskSession.setAttribute("workflow.worklist.task.tag", parentTag);

            // A null or empty delegator leaves only the isDelegated=false attribute, with no
            // delegator or delegate DNs.
            if (!UtilMethods.empty(delegatedFrom)){
                wfTaskSession.setAttribute("workflow.isDelegated", Boolean.TRUE.toString());
                wfTaskSession.setAttribute("workflow.delegatedFrom.dn", delegatedFrom );
                wfTaskSession.setAttribute("workflow.delegatedTo.dn", ownerUniqueName);
            }
            else {
                wfTaskSession.setAttribute("workflow.isDelegated", Boolean.FALSE.toString());
            }
            UtilMethods.setWorkItem(wfTaskSession, workItem);
            UtilMethods.setWorkItemID(wfTaskSession, workItem.getId().toString());
            
            // Checks availability for the workItemsOwner field. This matches ownerUniqueName
            // because the only caller passes that owner's unique name.
            int avail = ws.getItemAvailability(workItemsOwner,workItem.getId().toString(),true);
            UtilMethods.setWorkItemAvailability(wfTaskSession, avail);
            
        }
        
        catch(IMSException ex)
        {
            throw ex;
        }
        
        catch(Exception ex)
        {
            logger.error(ex.getClass().getName(),ex);        
            throw new IMSException("4120",new Object[0]);
        }


        return wfTaskSession;
    }
    
    /**
     * Checks whether the task of the given task session has a submit action button
     * whose action equals this event's action.
     * @throws Exception 
     */
    protected boolean isMatchedAction(TaskSession tasksession,IWorkItem workItem) throws Exception
    {
       
        // Compares with case-sensitive equals, unlike notifyWorkflow. A task without submit
        // buttons, or a null action, never matches.
        AdminTask task = tasksession.getTask();

        List actionButtons = task.getSubmitWFActionButtons();

        if(actionButtons != null)
        {
            for(int i = 0 ; i < actionButtons.size() ; i++)
            {
                SubmitWFActionButton actionButton = (SubmitWFActionButton)actionButtons.get(i);

                if(actionButton.getAction().equals(getAction()))
                {
                    return true; 
                }
            }
        }
        
        return false;

    }

    protected String getAction()
    {
        return this.eventType;
    }
}
