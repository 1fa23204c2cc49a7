package com.talbevel.imapi;

import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.statusDetail.RuntimeStatusDetail;
import com.talbevel.ims.tabhandlers.ErrorLevel;
import com.talbevel.ims.tabhandlers.ProcessStep;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;

import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * Contains information about a task that is being executed.
 * <br>
 *
 * 
 */
public interface TaskInfo {

       /**
     * Get the session Creation Time.
     *
     * @return Date - the date indicating create time.
     */
    public Date getSessionCreateTime();

    /**
     * Get the task's friendly name.  Returns null if not set.
     *
     * @return String - The task's friendly name.
     */
    public String getTaskFriendlyName();

    /**
     * Get the Admin Task Tag, a handle that can be used to resolve the Admin
     * Task on which the currently executing Task Session is based, via the
     * LLSDK.
     *
     * @return The Admin Task Tag
     */
    public String getTaskTag();

    /**
     * Get the compound Task Number (Belonger ID:Task Sequence Number).
     *
     * @return Task Number
     */
    public String getTaskNumber();

    /**
     * Get the Admin Task's unique name, a unique identifier for this Admin
     * Task on the AdminTask's constructing Policy Store.
     *
     * @return The task's unique name
     */
    public String getAdminUniqueName();

    /**
     * Get the Admin Task's friendly name (the name the Admin Task is given in
     * the 'displayName' attribute).
     *
     * @return The task's friendly name
     */
    public String getAdminFriendlyName();

    /**
     * Display name only. Routing decisions should use getEnvironmentUniqueName instead.
     */
    public String getEnvironmentFriendlyName();

    /**
     * Get the instance's unique name, a unique identifier for this
     * Admin Task instance. This is the session id that 'jsessionid'
     * cookie contains.
     *
     * @return The session unique name
     */
    public String getTaskUniqueName();

    /**
     * Get the constructing (top-most) organization of the object that this
     * task is administering.  If not an Organizational object, or the
     * constructing org cannot be determined, returns the Root organization.
     *
     * @return Organization - the object's organization
     *
     */
    public Organization getObjectOrganization();

    /**
     * Get the friendly name (display name) of  the constructing (top-most)
     * organization of the object that this task is administering. If the
     * parent organization does not have a name this method returns the name
     * of the current user's root organization, as defined by the
     * StartingBranchScope, its parent, its parent's parent, etc.
     * Returns null of object is not an organizational object.
     *
     * @return Organization - the object's organization's display name
     *
     */
    public String getObjectOrganizationFriendlyName();

    /**
     * Get the unique name of the environment, to be used in routing
     *          decisions
     *
     * @return Environment's unique name
    *
     */
    public String getEnvironmentUniqueName();


    /**
     * Get the SiteMinder transaction ID from the header if the inbound call
     * from CA Identity Manager to the SiteMinder agent.
     *
     * @return SiteMinder trasaction id
     *
     */
    public String getSiteMinderTransactionId();

    /**
     * Get the SiteMinder session Id from the header if the inbound call
     * from CA Identity Manager to the SiteMinder agent.
     *
     * @return SiteMinder session id
     *
     */
    public String getSiteMinderSessionId();

    /**
     * Get the SiteMinder session spec from the header if the inbound call
     * from CA Identity Manager to the SiteMinder agent.
     *
     * @return SiteMinder session spec
     *
     */
    public String getSiteMinderSessionSpec();

    /**
     * Get the name of the Authentication Directory that this task session is
     * logged in to.
     *
     * If we are in clustered version of the product, this method may return the
     * friendly name of a remote Authentication Directory
     *
     * @return Authentication Directory
     *
     */
    public String getAuthDirUniqueName();

    /**
     * Get the friendly name of the Authentication Directory that this task
     * session is logged in to.
     *
     * If we are in clustered version of the product, this method may return the
     * friendly name of a remote Authentication Directory
     *
     * @return Authentication Directory
     *
     */
    public String getAuthDirFriendlyName();
    /**
     * Get the name of the application to which this session is bound.  This will
     * return one of the application:
     * ManagedObject.TASK_APPLICATION_TASKSESSION,
     * ManagedObject.TASK_APPLICATION_EVENTPROPOGATION,
     * ManagedObject.TASK_APPLICATION_PASSWORDCHANGE,
     * ManagedObject.TASK_APPLICATION_PASSWORDRESET,
     * ManagedObject.TASK_APPLICATION_LOGIN
     *
     * @return The application name
     *
     */
    public String getTaskApplication();

    /**
     * Get the category of this task session, one of:
     *  ACTION_CATEGORY_ENVIRONMENT   (for environment tasks)
     *  ACTION_CATEGORY_OBJECT        (for object tasks)
     *  ACTION_CATEGORY_TRANSACTION   (for transactional tasks)
     *  ACTION_CATEGORY_FUNCTIONAL    (for functional tasks, such as setting a password)
     *
     * @return String - category of this task session
     *
     */
    public String getTaskCategory();

    /**
     * Returns whether the task is read only or not
     */
    public boolean isTaskReadOnly();

    /**
     * Get the unique instance id for this task session.
     * @return String - Task Session Instance id
     */
    public String getSessionId();

    /**
     * Get the Locale the User has chosen.
     * @return - Locale the User has chosen
     */
    public Locale getUserLocale();

    /**
     * Returns true if this task uses workflow and false otherwise.
     * This flag is associated with the task along with the
     * default workflow process. A task is said to use workflow
     * if this flag is set and the associated default workflow
     * process is not null and is not empty string.
     */
    public boolean isWorkflowTask();

    /**
     * Returns true if this task is auditable, false otherwise.
     * The auditing flag needs to be on on the task persistence
     * to make the task auditable.
     */
    public boolean isAuditableTask();

    /**
     * Get the task session administrator
     * @return the caller
     * @exception Exception
     */
    public User getAdministrator() throws Exception ;

    /**
     *
     * @return the current AdminTask
     */
    public AdminTask getAdminTask();

    /**
     * Add a messageObject to the list for future reporting to UI or API caller.
     *
     * @param message the text message to be displayed to the UI
     * @param messageTag the tag for a task localized message
     * @param step the indication about processing step
     * @param level the indication about the error level
     */
    public void addMessageObject(String message, String messageTag, ProcessStep step, ErrorLevel level) throws Exception;

    /**
     * Add a messageObject to the list for future reporting to UI or API caller.
     *
     * @param imsException prepared IMSException ( to get message tag, parameters and Stack Trace ) in case of exception
     * @param messageTag the tag for a task localized message
     * @param step the indication about processing step
     * @param level the indication about the error level
     */
    public void addMessageObject(IMSException imsException, String messageTag, ProcessStep step, ErrorLevel level) throws Exception;

    /**
    * Return the SM Header from the request headers if the inbound call
    * from CIM to the CA SiteMinder agent.
    *   NOTE:--------------
    *   SM_USERNAME  for putting the USER NAME
    *   SM_SERVERSESSIONID for putting the Session Id
    *   SM_AUTHDIRNAME  Authentication Directory
    *   SM_AUTHDIROID Authentication Directory
    *   SM_AUTHDIROBJECTOID Authentication Directory
    *   SM_AUTHDIRSERVER Authentication Directory Server
    *   SM_AUTHREASON for setting the authentication reason ( challenge reason )
    *   If no such header exists then a null value will be returned.
    *
    * @param theHeaderName  Tag of the header desired
    * @return SMHeaderValue Return the SM Header value.
    *
    */
    public String getSMHeader(String theHeaderName);

    /**
     * Get the TSContext for the TaskSession. TSContext is the utility API that allows the BLTH writer to
     * perform the set of CA Identity Manager functions.
     *
     * @return The object implementing TSContext
     * @throws Exception
     */
    public TSContext getTSContext() throws Exception ;

    /**
     * This method accepts an AuditEvent object and
     * builds the auditing documents and initiates the
     * sending of the auditing ims events
     * @param auditEvent - an AuditEvent object
     * @throws Exception
     *
     */
    public void sendAuditEvent(AuditEvent auditEvent) throws Exception;

     /**
     * Creates a RuntimeStatusDetail object and return it to the
     * calling procedure
     *
     * @return RuntimeStatusDetail - Runtime Status Detail object.
     *
     */
    public RuntimeStatusDetail createRuntimeStatusDetail();

    /**
     * This method  accepts a runtimeStatusDetail object and
     * pushes it to the vector
     * @param auditEvent - a runtimeStatusDetail object
     * @throws Exception
     *
     */
    public void addStatusDetail(RuntimeStatusDetail auditEvent) throws Exception;

    /**
     * Method which can be used for validating that the error tag is a valid one.
     *
     * @param tag - error tag which can be used to find the error locale specific name.
     * @param params - array of error parameters, can be null
     * @param errorMessage - error message, can be null, if specified it will be used
     * as an error message and error logging will complete.
     */
    public void addErrorObject(String tag, Object[] params, String errorMessage) throws Exception;

    /**
     * Return the subject object of the task.
     *
     * @return subject
     */
    public ManagedObject getSubject();

    /**
     * Return the Vector of subject objects of the task.
     *
     * @return Vector
     */
    public Vector getSubjects();

    /**
     * Returns the ActionType.
     *
     * @return ActionType
     */
    public ActionType getActionType();


}
