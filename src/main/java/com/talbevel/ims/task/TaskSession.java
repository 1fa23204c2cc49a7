package com.talbevel.ims.task;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.IMEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.events.IMTaskEvent;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.exception.NoSubjectException;
import com.talbevel.ims.exception.NotAuthorizedSubjectException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.exception.WrongSubjectException;
import com.talbevel.ims.persistence.Lock;
import com.talbevel.ims.statusDetail.RuntimeStatusDetail;
import com.talbevel.ims.tabhandlers.ErrorLevel;
import com.talbevel.ims.tabhandlers.ProcessStep;
import com.talbevel.ims.tabhandlers.SearchHandler;
import com.talbevel.ims.tabhandlers.TabHandler;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.Tab;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.llsdk6.imsimpl.connectionmgr.ConnectionManagedObject;
import com.talbevel.llsdk6.imsimpl.managedobject.UniqueNameChangeHelper;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * TaskSession is the main interface to IMS Task operations. It gives access to the task, its subjects,
 * tabs, events, error and message objects, and nested task sessions, and allows the task to be
 * validated, submitted, cancelled or retried.
 */

public interface TaskSession extends Serializable {

  /**
   * Fields declared in an interface are implicitly public, static and final, so this key is as
   * visible as the others even without the modifiers.
   */
  static final String OVERRIDE_COMMENT = "WarningOverrideComment";

  /**
   * Implementations share this constant as an attribute key, so changing its value changes the key
   * under which any stored data is found.
   */
  public static final String ATTRIBUTE_SUBMIT_RESULT = "SUBMIT_RESULT";

  /**
   *  TaskSession Attributes
   *
   */

  public static final String SMTRANSACTIONID = "SMTRANSACTIONID";

  /**
   * This is a shared key like ATTRIBUTE_SUBMIT_RESULT, so its value must stay the same for every
   * place that reads or writes it.
   */
  public static final String NORESETPASSWORDEVENT = "NoResetPasswordEvent";

  /*
  * TS_ATTRIBUTES is a set of taskssession#attributes
  * that can be passed to the event.
  */

  public static final Set<String> TS_ATTRIBUTES = new HashSet(10);

  /**
   * Both attribute sets start empty, and 5 and 10 are only initial capacities, not limits. final
   * fixes the reference only, so the sets stay mutable. Because they are plain HashSets shared
   * through the interface, additions and reads are not synchronized.
   */
  public static final Set<String> TASKEVENT_ATTRIBUTES = new HashSet(5);




 /**
   * getTaskSessionId
   *
   * this method returns the unique id of the TaskSession session.
   *
   * @return String
   */

  public String getTaskSessionId() throws Exception;



 /**
  * setTaskSessionId
  *
  * this method sets the id of the current TaskSession object based on the input parameter.
  *
  * @param taskSessionId
  */

  public void setTaskSessionId(String taskSessionId) throws Exception;



 /**
  * getCreationTime
  *
  * this method returns the creation time of the current TaskSession.
  *
  * @return Date
  */

  public Date getCreationTime() throws Exception;



 /**
  * getCreationTimeDisplay
  *
  * this method returns the creation time of the current TaskSession as a String.
  *
  * @return String
  */

  public String getCreationTimeDisplay() throws Exception;



 /**
  * getAdministrator
  *
  * Gets the Administrator for the TaskSession as a User object.
  *
  * @return User
  */

  public User getAdministrator() throws Exception;



 /**
  * getTask
  *
  * Gets the task that generated the taskSession.
  *
  * @return AdminTask
  */

  public AdminTask getTask();



 /**
  * getTabHandlers
  *
  * Gets all the tab handlers defined for the task.
  *
  * @return Vector
  */



  public Vector getTabHandlers() throws Exception;



 /**
  * getTabHandler
  *
  * Gets a tab handler by it's name.
  *
  * @param tabName
  */



  public TabHandler getTabHandler( String tabName ) throws Exception;



 /**
  * getTabHandlerCollection
  *
  * this method returns the collection of tab handlers for the task session.
  *
  * @return TabHandlerCollection
  */



  public TabHandlerCollection getTabHandlerCollection() throws Exception;


 /**
  * getAttribute
  *
  * Gets the stringValue of an attribute.
  *
  * @param name
  *            the name of the attribute
  * @return String
  */

    public String getAttribute(String name);



 /**
  * getAttributes
  *
  * Gets the attributes of the TaskSession
  *
  * @return java.util.Hashtable
  */

  public Hashtable getAttributes() throws Exception;



 /**
  * getAttributeValue
  *
  * Gets the value of an attribute.
  *
  * @param name
  *            the name of the attribute
  *@return Object
  */

  public Object getAttributeValue(String name) throws AttributeNotPresentException, Exception;


/**
 * getTransientAttribute
 *
 * Gets the stringValue of an transient attribute.
 *
 * @param name
 *            the name of the attribute
 *
 */


 public Object getTransientAttribute(String name);



/**
  * setAttribute
  *
  * Sets the value of an attribute based on the name.
  *
  * @param name
  * @param value
  */


  public void setAttribute( String name, Object value );


/**
 * setTransientAttribute
 *
 * Sets the value of a transient attribute.
 *
 * @param name
 * @param value
 */


 public void setTransientAttribute( String name, Object value );


/**
 * removeTransientAttribute
 *
 * Removes the Attribute with given name
 * @param name
 */

 public void removeTransientAttribute(String name);

 /**
  * updateRawData
  *
  * Updates the raw data of a particular tab for the managed object between
  * different handlers
  *
  * @param tabName
  *			Name of the tab whose data needs to be updated
  * @param rawData
  *			Raw data which needs to be stored
  */



  public void updateRawData(String tabName, HashMap rawData) throws TabNotFoundException, TabDataNotFoundException, Exception;


 /**
  * getTSContext
  *
  * this method returns the TS environment context
  *
  * @return TSContext
  */

  public TSContext getTSContext() throws Exception;



 /**
  * getSubject
  *
  * Gets the subject currently in context.
  *
  * @return ManagedObject
  */

  public ManagedObject getSubject();



 /**
  * getSubjects
  *
  * Gets the subjects currently in context.
  *
  * @return Vector
  */

  public Vector getSubjects();



 /**
  * enqueuePrimaryEvent
  *
  * this method should be used to add primary events to the event queue.
  *
  * @param evt
  */

  public void enqueuePrimaryEvent(IMEvent evt) throws Exception;



 /**
  * enqueueSecondaryEvent
  *
  * this method should be used to add secondary events to the event queue.
  *
  * @param evt
  */

  public void enqueueSecondaryEvent(IMEvent evt) throws Exception;



 /**
  * getInMemoryEventCollection
  *
  * this method returns the in memory collection of events.
  *
  * @return EventQueueCollection
  */

  public EventQueueCollection getInMemoryEventCollection();



 /**
  * clearDbEventCache
  *
  * Clears the db event cache.
  */

  public void clearDbEventCache();


 /**
  * getEventCollection
  *
  * Gets the events queued for the task session.
  *
  * @return EventQueueCollection
  */

  public EventQueueCollection getEventCollection() throws Exception;



 /**
  * getTaskEvent
  *
  * this method returns the task event.
  *
  * @return IMTaskEvent
  */

  public IMTaskEvent getTaskEvent() throws Exception;



 /**
  * queryTaskEvent
  *
  * this method queries the task event.
  *
  * @return IMTaskEvent
  */

  public IMTaskEvent queryTaskEvent() throws Exception;



 /**
  * setTaskEvent
  *
  * sets the Taskevent.
  *
  * @param value
  */

  public void setTaskEvent(IMTaskEvent value );



 /**
  * dataValidate
  *
  * this method does data and reference validation on the TaskSession based on the data
  * specified in tabs.
  *
  */

  public void dataValidate() throws Exception;



 /**
  * securityCheck
  *
  * This method is where a security check is performed according to the operation being specified in the
  * TaskSession.
  *
  */

  public void securityCheck() throws Exception;



 /**
 * generateEvents
 *
 * generates the primary and secondary events of the task session.
 */

  public void generateEvents() throws Exception;



 /**
 * generateWFEvent
 *
 * generates the workflow event.
 *
 */

  public void generateWFEvent() throws Exception;



 /**
 * getCombinedErrorCollection
 *
 * this method returns the combined error collection.
 *
 * @return TaskErrorCollection
 */

  public TaskErrorCollection getCombinedErrorCollection();



 /**
 * clearCombinedErrorCollection
 * 
 *  This method clears the combined error collection
 * 
 */

  public void clearCombinedErrorCollection();


 /**
  * addErrorObject
  *
  * adds an error to the error objects.
  *
  * @param errorObj
  */

  public void addErrorObject( TaskErrorObject errorObj ) throws Exception;



 /**
  * addErrorObjects
  *
  * add errors to the error objects.
  *
  * @param errorObj
  */

  public void addErrorObjects( Vector errorObj ) throws Exception;



 /**
  * setIMSEnvironment
  *
  * specifies the IMS environment this taskSession is to be connected to.
  * @param environment
  */
 public void setIMSEnvironment(String environment) throws Exception;


 /**
  * getIMSEnvironment 
  *
  * returns the name of the IMS environment.
  */
 public String getIMSEnvironment() throws Exception;

 /**
  * getIMSEnvironmentFriendlyName 
  *
  * returns the friendly name of the IMS environment.
  */
 public String getIMSEnvironmentFriendlyName() throws Exception;


 /**
  * this method returns the collection of TaskErrorObjects.
  *
  * @return TaskErrorCollection
  */

  public TaskErrorCollection getErrorObjects();



 /**
  * clearErrorObject
  *
  * removes all the errorobjects from the collection.
  */

  public void clearErrorObject() throws Exception;


    /**
 * sets the siteminder attribute values
 * @param smKey
 * @param smValue
 */
  public void setSiteMinderData(String smKey, String smValue);

    /**
 * gets the siteminder attribute value
 * @param smKey
 */
    public String getSiteMinderData(String smKey) throws Exception;

    /**
 * gets all the siteminder attribute values
 */
    public Hashtable getAllSiteMinderData();


 /**
  * setLocale
  *
  * sets the locale property.
  *
  * @param value
  */

  public void setLocale( Locale value );



 /**
  * getLocale
  *
  * gets the locale property.
  *
  * @return Locale
  */

  public java.util.Locale getLocale();



 /**
  * setSubject
  *
  * this method explicitly sets the Subject.
  *
  * @param subject
  */

  public void setSubject( ManagedObject subject ) throws NoSubjectException, WrongSubjectException, NotAuthorizedSubjectException, Exception;



  /**
   * This overload takes no subject argument but declares the same checked exceptions as
   * setSubject(ManagedObject) and setSubjects, so callers handle all three alike.
   */
  public void setSubject() throws NoSubjectException, WrongSubjectException, NotAuthorizedSubjectException, Exception;

  /**
    * copyValuesFrom
    *
    * this method copies values from the task session passed as argument
    * @param ts
    * @param tabName
    */
     public void copyValuesFrom( TaskSession ts, String tabName );



   /**
     * copyValuesFrom
     *
     * this method copies values from the task session passed as argument
     *
     * @param ts
     */
  public void copyValuesFrom( TaskSession ts );




 /**
  * search
  *
  * this method  search for a managed object
  *
  * @param criteria
  */


   public Vector search(HashMap criteria) throws  Exception ;


 /**
  * getSearchHandler
  *
  * returns the searchhandler
  *
  */
  public SearchHandler getSearchHandler() ;

 /**
  * isSubjectSet
  *
  * returns whether the subject is set in this session
  *
  */

  public boolean isSubjectSet();


 /**
  * getSubjectTab
  *
  * Gets the tab currently in context by name
  *
  */

  public Tab getSubjectTab( String tabName ) throws Exception;



 /**
  * getSubjectTabs
  *
  * Gets the tabs currently in context as a vector of Tab objects.
  *
  */

   public Vector getSubjectTabs() throws Exception;



 /**
  * removeSubjectTab
  *
  * this method removes a tab from the task session.
  *
  */

   public void removeSubjectTab( Tab tab ) throws Exception;



 /**
  * getSubjectTabsToRemove
  *
  * this method gets the tasksession tabs that are yet to be removed.
  *
  */

  public Vector getSubjectTabsToRemove() throws Exception;



 /**
  * setSubjects
  *
  * Sets the subjects to be the one in context.
  *
  * @param subjects
  */

  public void setSubjects(Vector subjects) throws NoSubjectException, WrongSubjectException, NotAuthorizedSubjectException, Exception;



 /**
  * getResponseMessages
  *
  * gets the response messages.
  *
  * @return Hashtable
  */

  public Hashtable getResponseMessages();



 /**
  * addMessageObject
  *
  * Info/warning/error messages may be added with associated component
  * name, process step, and failure level.
  */

  public void addMessageObject( String message, String componentName, ProcessStep processStep, ErrorLevel failureLevel) throws Exception;



 /**
  * addMessageObject
  *
  * Error messages may be added with associated component
  * name, process step, and failure level.
  */

  public void addMessageObject( IMSException ex, String componentName, ProcessStep processStep, ErrorLevel failureLevel) throws Exception;



   public void setCheckLocal() throws Exception;

   public boolean isApprovalSession();

   public IMEvent getWFEvent();

   public void auditEvent(AuditEvent evt) throws Exception;

   public void auditEvents(Vector events) throws Exception;

   public void updateSubject(ManagedObject obj);

    /**
   * setFlushNeeded
   *
   * marks the managed object as needing a flush.
   *
   * @param mObj
   */

  public void setFlushNeeded(ManagedObject mObj) throws Exception;



    /**
     * This is the counterpart of setFlushNeeded. Unlike that method it declares no checked
     * exception and reports its outcome as a boolean.
     */
    public boolean removeFlushNeeded(ManagedObject obj);

  /**
   * getTaskBlthMap
   *
   * @return Map
   */

  public Map getTaskBlthMap();

  /**
   * Pass the Lock returned here back to unlockTask.
   */
  public Lock lockTask(String taskname) throws Exception;

  /**
   * unlockTask declares no checked exception, so it can be called from a finally block after
   * lockTask without extra handling.
   */
  public void unlockTask(Lock tsLock);

  /*This method registers a cooperating tab handler for the given tab name.
  */
  public void addCooperatingTab(String tabName,TabHandler coopTabHandler);


  /**
   * Returns the handlers registered for tabName through addCooperatingTab.
   */
  public Vector getCooperatingTabs(String tabName);

 /**
   * enablePrimaryEventGeneration
   *
   * this method enables the generation of primary events.
   *
   */

  public void enablePrimaryEventGeneration();



 /**
 * enableEventGeneration
 *
 * This method enables the generation of events.
 *
 *
 */

  public void enableEventGeneration();

 /**
 * getInitiatorTaskSession
 *
 * gets the initiator Task session.
 *
 */

  public TaskSession getInitiatorTaskSession();



 /**
 * setInitiatorTaskSession
 *
 * sets the initiator Task Session.
 *
 */

  public void setInitiatorTaskSession(TaskSession initiatorTSess);



 /**
 * getInitiatorTaskSessionID
 *
 * gets the initiator Task session ID.
 *
 */

  public String getInitiatorTaskSessionID();



 /**
 * setInitiatorTaskSessionID
 *
 * sets the initiator Task Session ID.
 *
 */

  public void setInitiatorTaskSessionID(String initiatorTaskSessID);



 /**
 * getNestingType
 *
 * gets the invocation type of the Task session.
 *
 */

  public int getNestingType();



 /**
 * setNestingType
 *
 * sets the invocation type of the Task session.
 *
 */

  public void setNestingType(int invocationType);



 /**
 * getNotifyTag
 *
 * gets the Notify tag set for the nested/invoked Task session.
 *
 */

  public String getNotifyTag();



 /**
 * setNotifyTag
 *
 * sets the Notify tag for the nested/invoked Task session.
 *
 */

  public void setNotifyTag(String notifyTag);



 /**
 * getPreNestedTaskSessions
 *
 * gets the List of object of pre-nested TaskSessions of the current TaskSession.
 *
 */

  public List getPreNestedTaskSessions();



 /**
 * getPreNestedTaskSessionIDs
 *
 * gets the List of IDs of pre-nested TaskSessions of the current TaskSession.
 *
 */

  public List getPreNestedTaskSessionIDs();

 /**
 * getPostNestedTaskSessions
 *
 * gets the List of object of post-nested TaskSessions of the current TaskSession.
 *
 */

  public List getPostNestedTaskSessions();



 /**
 * getPostNestedTaskSessionIDs
 *
 * gets the List of IDs of post-nested TaskSessions of the current TaskSession.
 *
 */

  public List getPostNestedTaskSessionIDs();








 /**
 * getImmediateNestedTaskSessions
 *
 * gets the list of objects of the nested TaskSessions with the current TaskSession as the Initiator.
 *
 */

  public List getImmediateNestedTaskSessions();




 /**
 * getImmediateNestedTaskSessionIDs
 *
 * Gets the list of IDs of the nested TaskSessions with the current TaskSession as the Initiator.
 *
 */

  public List getImmediateNestedTaskSessionIDs();




  /**
 * addInitiatedNestedTaskSession
 *
 * Adds the nested TaskSession spawned by the current TaskSession.
 *
 */

  public void addInitiatedNestedTaskSession(TaskSession nestedTS);

 /**
   * arePreNestedTasksCompleted
   * This method checks if all the pre-nested Task sessions are finished or not.
   *
   * @return boolean
   */

  public boolean arePreNestedTasksCompleted() throws Exception;



 /**
   * arePostNestedTasksCompleted
   * This method checks if all the post-nested Task sessions are finished or not.
   *
   * @return boolean
   */

  public boolean arePostNestedTasksCompleted() throws Exception;





 /**
  * canStart
  *
  * This method checks if the Task session can be started.
  */


  public boolean canStart() throws Exception;

  /**
  * isDirty
  *
  * This method checks if the dirty
  * flag has been set to true.
  */


  public boolean isDirty();

  /**
   * This is a separate check from isDirty, which reports the session-level dirty flag.
   */
  public boolean isObjectDirty();

  /**
   * Sets the flag that isDirty reports.
   */
  public void setDirty(boolean dirty);




/**
 * canCancel
 *
 * This method checks the current session is in the appropriate state to cancel.
 *
 */

  public boolean canCancel();





/**
 * cancel
 *
 * This method cancels the job.
 *
 */

  public boolean cancel() throws Exception;






/**
 * reject - This method rejects the job.
 *
 */

  public boolean reject() throws Exception;





/**
 * canRetry
 *
 * This method checks the current session is in the appropriate state to retry.
 *
 */

  public boolean canRetry();






/**
 * retry
 *
 * This method retries the job.
 *
 */

  public boolean retry() throws Exception;



  public void extractDescription() throws Exception;
  public String getTitle();



  /**
   * The status is given as a String here; getState gives it as an IMSState.
   */
  public String getTaskStatus() throws Exception;

  public IMSState getState() throws Exception;

  public com.talbevel.llsdk6.imsimpl.managedobject.UniqueNameChangeHelper getUniqueNameChangeHelper();


/**
 * trackPersistedObjects
 * This method tracks the objects that are being affected by the event passed in as parameter
 *
 * @param event
 */

  public void trackPersistedObjects(IMSEvent event) throws Exception;


/**
 * nestedTaskSubmitted
 * This method is invoked when a nested task has been submitted.
 *
 * @param nestedTaskSession
 */

  public void nestedTaskSubmitted(TaskSession nestedTaskSession) throws Exception;


/**
 * submit
 * This method is invoked to trigger submit of the task.
 */

  public boolean submit()throws Exception;

   /**
 * duplicate this task session.
 *
 * @return the duplicate task session
 */
  public TaskSession duplicate();


  /**
   * setPriority declares no checked exception, but getPriority does, so reading the value back
   * must handle Exception.
   */
  public void setPriority(int priority);

  public int getPriority() throws Exception;

  public String getSubjectsDescription();

  /**
   * Entries are keyed by the object string. getSubmitRSD must be given the same string to find the
   * entry.
   */
  public void addSubmitRSD(String object, RuntimeStatusDetail rsd);

  public RuntimeStatusDetail getSubmitRSD(String object);

  /**
   * This is a raw Iterator, so each element must be cast by the caller.
   */
  public Iterator iterateRSDs();

  public ConnectionManagedObject getActivePrimaryConnection() throws Exception;

  public boolean hasPendingChanges();

  public Vector getEventsDetailsResult() throws Exception;



  /**
   * The getter and setter form one boolean property and must be kept in step when either is
   * renamed.
   */
  public boolean isKeepExistingEvents();
  public void setKeepExistingEvents(boolean isKeepExistingEvents);

  public void setAuditTask(boolean arg);

  /**
   * The getter and the setter both declare Exception.
   */
  public String getSeqId() throws Exception;

  public void setSeqId(String seqId) throws Exception ;

  /**
   * The getter and the setter of this flag both declare Exception.
   */
  public boolean isTrackTaskStatusNotifications() throws Exception;

  public void setTrackTaskStatusNotifications(boolean trackStatus) throws Exception;
  
  /**
   * The setter and isImpersonatedTask both declare Exception.
   */
  public void setImpersonated(boolean isImpersonatedTask) throws Exception;
  
  public boolean isImpersonatedTask() throws Exception;
  
  
  /*Set the impersonated Task data on the Task Session*/
  public void setImpersonatedTaskData(ImpersonatedTaskData data) throws Exception;
  
  /*Return the impersonated Task data from the Task Session*/
  public ImpersonatedTaskData getImpersonatedTaskData() throws Exception;
  /**
   * Forcefully resubmit the Task Session
   * @throws Exception
   */
  
  
  public boolean retryInprogressTasks()  throws Exception ;
  
  /**
   * Retry the events in Error
   * @param imsEvent
   * @throws Exception
   */
  public boolean retryEvent(IMSEvent imsEvent) throws Exception;
  
  /**
   * Returns a boolean like the other retry operations above, and is declared with the name as
   * spelled, so implementations must match it exactly.
   */
  public boolean updateStausToResubmit() throws Exception;
  /**
   * setTsAttributes
   * 
   * Set the subset of taskssesssion#attribute values to the event attributes
   * 
   * 
   */
  public void setTsAttributes(IMSEvent event);

}
