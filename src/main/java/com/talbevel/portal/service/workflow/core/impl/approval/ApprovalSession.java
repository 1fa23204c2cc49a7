package com.talbevel.portal.service.workflow.core.impl.approval;

import com.talbevel.ims.IMSEvent;
import com.talbevel.portal.service.workflow.IWorkflowConstants;
import com.talbevel.portal.service.workflow.core.IActivityInstance;
import com.talbevel.portal.service.workflow.core.IFilterFactory;
import com.talbevel.portal.service.workflow.core.IProcessDefinition;
import com.talbevel.portal.service.workflow.core.IProcessInstance;
import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.talbevel.portal.service.workflow.core.IWFObjectList;
import com.talbevel.portal.service.workflow.core.IWFSession;
import com.talbevel.portal.service.workflow.core.IWorkItem;
import com.talbevel.portal.service.workflow.core.IWorkflowService;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.talbevel.rtl.util.Debug;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Workpoint Approval Workflow Implementation - Workflow session implementation
 */
public class ApprovalSession implements IWFSession
{

    private ApprovalService service;

    private String user = null;

    /**
     * Logs the service properties once per session, masking any value whose key starts with
     * java.naming.security so JNDI credentials never reach the log.
     */
    public ApprovalSession(ApprovalService service)
    {
        this.service = service;
        Debug.debug("Creating EJB context", getLogCategory());
        // A missing property map is only logged; the session is still built and usable.
        if(service.getProperties() == null) {
            Debug.debug("No Properties Found", getLogCategory());
        }
        else {
            Map<String, String> props = service.getProperties();
            Debug.debug("Workpoint properties:", getLogCategory());
            for(String key : props.keySet()) {
                Debug.debug(key + ":" + (key.startsWith("java.naming.security") ? "******" : props.get(key)), getLogCategory());
            }
        }
    }

    /**
     * Gets the workflow service
     * 
     * @return Workflow service
     * @throws WorkflowException If error while processing
     */
    public IWorkflowService getWorkflowService() throws WorkflowException
    {
        return service;
    }

    /**
     * @see com.talbevel.portal.service.workflow.core.IWFSession#getServerList()
     */
    public List<String> getServerList() throws WorkflowException
    {
        // Always a single fixed entry, whatever server name is later passed to logIn.
        return Arrays.asList(new String[] {"localhost"});
    }

    /**
     * Returns the logged in username.
     *
     * @return Logged in username or null if not logged in.
     */
    public String getUserName()
    {
        return user;
    }

    /**
     * Log into the workflow server.
     *
     * @param servername Server to log into
     * @param username User's name credentials
     * @param password User's password
     * @throws WorkflowException If any workflow error occurs while logging in.
     */
    public void logIn(String servername,
                      String username,
                      String password) throws WorkflowException
    {
        // Only records the name; server name and password are not checked and this never fails, so
        // a non-null getUserName only means logIn was called.
        user = username;
    }

    /**
     * Logs out of the current workflow session.
     */
    public void logOut()
    {
        // Clearing the name is all logging out does; finalize relies on it to skip a second
        // logout.
        user = null;
    }

    /**
     * Gets a process definition with given id
     * 
     * @param definitionId Definition id
     * @return Process definition
     * @throws WorkflowException If error while processing
     */
    public IProcessDefinition getProcessDefinition(IWFObjectId definitionId) throws WorkflowException
    {
        // A null id, or one whose type is not 0, returns null without a lookup; an id that is not
        // an ApprovalObjectId throws ClassCastException here.
        if(definitionId == null || ((ApprovalObjectId)definitionId).type != IWorkflowConstants.WF_OBJECT_TYPE_PROCESS_DEF) {
            return null;
        }
        // Definitions are loaded through the service's own session, not this one, and scanned
        // linearly; the first one whose id equals the argument wins.
        for(IProcessDefinition def : ApprovalProcessDefinition.getProcessDefinitions((ApprovalSession)service.getWFSession())) {
            if(def.getId().equals(definitionId)) {
                return def;
            }
        }
        return null;
    }

    /**
     * Gets a process definition with given id
     * 
     * @param definitionId Definition id string representation
     * @return Process definition
     * @throws WorkflowException If error while processing
     */
    public IProcessDefinition getProcessDefinition(String definitionId) throws WorkflowException
    {
        // The string form goes through the service's parser, so the same type rule applies to the
        // parsed id.
        return getProcessDefinition(service.stringToId(definitionId));
    }

    /**
     * Determines if there are active process instances for given environment.
     * 
     * @param environmentOID Environment OID
     * @return True if there are active process instances
     * @throws WorkflowException If error while processing
     */
    public boolean hasActiveProcessInstances(String environmentOID) throws WorkflowException
    {
        return ApprovalProcessInstance.hasActiveProcessInstances(this, environmentOID);
    }

    /**
     * Gets active process instance for given environment OID and event id.
     * 
     * @param environmentOID Environemnt OID
     * @param eventID Event ID
     * @return Process instance
     * @throws WorkflowException If error while processing
     */
    public IProcessInstance getActiveProcessInstance(String environmentOID, String eventID) throws WorkflowException
    {
        return ApprovalProcessInstance.getProcessInstance(this, environmentOID, eventID);
    }

    /**
     * Gets an active process instance for given event.
     * 
     * @param event Event
     * @return Process instance
     * @throws WorkflowException If error while processing
     */
    public IProcessInstance getActiveProcessInstance(IMSEvent event) throws WorkflowException
    {
        // The event must not be null; only its environment id and event id are used.
        return getActiveProcessInstance(event.getEnvironmentId(), event.getEventId());
    }

    /**
     * Creates a process instance
     * 
     * @param envOID Environemnt OID
     * @param definition Process definition
     * @param startDate Start date
     * @param name Process instance name
     * @return Process instance
     * @throws WorkflowException If error while processing
     */
    public IProcessInstance createProcessInstance(String envOID,
                                                  IProcessDefinition definition,
                                                  Date startDate,
                                                  String name) throws WorkflowException
    {
        try {
            // Only the environment OID and definition reach the new instance; SmApiException is
            // wrapped so callers see only WorkflowException.
            return new ApprovalProcessInstance(envOID, this, (ApprovalProcessDefinition)definition);
        }
        catch(SmApiException e) {
            throw new WorkflowException(e);
        }
    }

    /**
     * Gets the process instance with given ID
     * 
     * @param processId Process instance ID
     * @return Process instance
     * @throws WorkflowException If error while processing
     */
    public IProcessInstance getProcessInstance(IWFObjectId processId) throws WorkflowException
    {
        return ApprovalProcessInstance.getProcessInstance(null, this, processId);
    }

    /**
     * Gets the process instance with given ID
     * 
     * @param processId Process instance ID
     * @return Process instance
     * @throws WorkflowException If error while processing
     */
    public IProcessInstance getProcessInstance(String processId) throws WorkflowException
    {
        return getProcessInstance(service.stringToId(processId));
    }

    /**
     * Gets activity instance
     * 
     * @param processInstanceId Process instance id
     * @param activityInstanceId Activity instance id
     * @return Activity instance
     * @throws WorkflowException If error while processing
     */
    public IActivityInstance getActivityInstance(String processInstanceId, String activityInstanceId) throws WorkflowException
    {
        return getActivityInstance(service.stringToId(processInstanceId), service.stringToId(activityInstanceId));
    }

    /**
     * Gets activity instance
     * 
     * @param processInstanceId Process instance id
     * @param activityInstanceId Activity instance id
     * @return Activity instance
     * @throws WorkflowException If error while processing
     */
    public IActivityInstance getActivityInstance(IWFObjectId processInstanceId,
                                                 IWFObjectId activityInstanceId) throws WorkflowException
    {
        // The process instance is resolved first and cast to the approval type before the activity
        // is looked up inside it.
        return ApprovalActivityInstance.getActivityInstance((ApprovalProcessInstance)getProcessInstance(processInstanceId), activityInstanceId);
    }

    /**
     * Gets work item with given id
     * 
     * @param workitemID Workitem ID
     * @return Work Item for given id
     * @throws WorkflowException If error while processing
     */
    public IWorkItem getWorkItem(IWFObjectId workitemID) throws WorkflowException
    {
        return ApprovalWorkItem.getWorkItem(this, workitemID);
    }

    /**
     * Gets work item with given id
     * 
     * @param itemID Workitem ID
     * @return Work Item for given id
     * @throws WorkflowException If error while processing
     */
    public IWorkItem getWorkItem(String itemID) throws WorkflowException
    {
        return getWorkItem(service.stringToId(itemID));
    }

    /**
     * Gets the WorkflowObject list
     * 
     * @return The WorkflowObjectList
     * @throws WorkflowException WorkflowException If error while processing
     */
    public IWFObjectList getWFObjectList() throws WorkflowException
    {
        return new ApprovalObjectList(this);
    }

    /**
     * Deletes the process definition.
     *
     * @param objectId Process Definition ID
     * @throws WorkflowException If any workflow error occurs while deleting the process definition.
     */
    public void deleteProcessDefinition(IWFObjectId objectId) throws WorkflowException
    {
        // An id that is unknown or not a definition yields null above, so this call then throws
        // NullPointerException.
        getProcessDefinition(objectId).delete();
    }

    /**
     * Deletes the process instance.
     *
     * @param objectId Process Instance ID
     * @throws WorkflowException If any workflow error occurs while deleting the process instance.
     */
    public void deleteProcessInstance(IWFObjectId objectId) throws WorkflowException
    {
        IProcessInstance instance = getProcessInstance(objectId);
        if (instance == null)
        {
            throw new WorkflowException("Error: process instance not found.");
        }
        instance.delete();
    }

    /**
     * Filter factories are not supported.
     * 
     * @return IFilterFactory
     */
    public IFilterFactory getFilterFactory()
    {
        // Always throws; callers must not rely on filtering through this session.
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the log category
     *
     * @return String
     */
    public final String getLogCategory()
    {
        // Delegating keeps session and service messages under one log category.
        return service.getLogCategory();
    }

    /**
     * Logs out if still logged in.
     *
     * @throws Throwable On any error
     */
    protected void finalize() throws Throwable
    {
        // Logs out only if logIn was called and not undone, so an already logged-out session skips
        // the second logout.
        if(user != null) {
            logOut();
        }

        super.finalize();
    }

}
