/*
 * Backs a tab that searches submitted tasks and offline endpoint tasks, and shows the details of
 * one task or event. The page framework calls the setters below with form values. Each search
 * setter stores a criterion and ORs a bit into requestType, and getTaskList, the template getters
 * and the plugin map getters do work only when their bit is set. Searches turn the criteria into
 * SearchExpression filters or SQL clauses and record failed checks as TaskErrorObjects on the task
 * session, returning null when any were recorded. getSchema creates the plugin manager that the
 * detail getters use, runtimeMode picks the runtime or archive persistence provider, and details
 * are rendered from classpath templates after an optional cancel or retry.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.idmutils.Localizer;
import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.SubjectNotSetException;
import com.talbevel.ims.persistence.EndpointTaskSearchResultRow;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.tews6.SchemaAttribute;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.ims.tews6.SchemaModKeyObject;
import com.talbevel.ims.tews6.SchemaObject;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.ims.util.JavaScriptUtil;
import com.talbevel.ims.util.ManagedObjectUtil;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.OfflineEndpointTask;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.search.SearchExpression;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.SQLStatement;
import com.talbevel.llsdk6.imsimpl.provider.OfflineEndpointTaskProviderImpl;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This is an implementation of the View Tasks tab handler. This handler is used to provide a search form to
 * search through the submitted task list.
 */
public class ViewRuntimeTasksTabHandler extends TabHandlerBase {
  private static final long serialVersionUID = 8183206956429891295L;
  // transient task session attribute marking a scheduled (cron) task
  public static final String CRON_TASK = "CronTask";
  // configuration key selecting the type of tasks this tab works on
  public static final String TASK_TYPE = "TaskType";

  // mod key of the task list schema
  private static final int PLUGIN_SCHEMA_MODKEY = 15;
  // request type bits, combined in requestType by the setters
  private static final int TASK_DETAILS_REQUEST = 1;
  private static final int EVENT_DETAILS_REQUEST = 2;
  private static final int TASK_LIST_REQUEST = 4;


  /**
   * Fallback pattern for parsing and showing dates, used when the locale's display format is not a
   * SimpleDateFormat.
   */
  private static final String DATE_FORMAT_STRING = "MM/dd/yyyy H:mm";
  /**
   * Upper bound that validateInput passes to validate; the lower bounds there are 30 for seconds
   * and 1 otherwise.
   */
  public static final int MINUTE_DEFAULT_ACCPTABLE_VALUE = 59;
  
  /**
   * Set by addError and cleared at the start of each search; a search returns null when it is true
   * after the filters are checked.
   */
  private boolean errors = false;
  /**
   * Id of the event to show; it stays empty unless setEventId got a non-blank value.
   */
  private String eventDetails_eventid = "";
  /**
   * Id of the task to show; it stays empty unless setTaskId got a non-blank value.
   */
  private String taskDetails_taskid = "";
  /**
   * Bit set of TASK_DETAILS_REQUEST, EVENT_DETAILS_REQUEST and TASK_LIST_REQUEST. Bits are only
   * ever added within an instance. For example, setTaskId plus setTaskName gives 1 | 4 = 5, which
   * enables both getTaskTemplateContents and getTaskList.
   */
  private int requestType = 0;

  /**
   * Created by getSchema through tewsInitialize while it is null; the plugin map getters
   * dereference it, so getSchema must have run on this instance first.
   */
  private ViewRuntimeTasksPluginManagerBase pluginManager;

  /**
   * Search criteria filled in by the setters below; getTaskList applies a filter only when the
   * matching field is non-null.
   */
  private String userId;
  private String taskName;
  private String taskNameOp;
  private String status;
  private String submittedAfter;
  private String submittedBefore;
  /**
   * Raw row limit text; getTaskList parses it and falls back to 1000 when it is null or not a
   * whole number.
   */
  private String MaxmiumReturnRows;
  private boolean showUnsubmittedTasks= false;
  private boolean showApprovalTasks= false;
  /**
   * Set by setShowArchiveDB; executeTaskSearch turns it into the archive mode before it asks for a
   * persistence provider.
   */
  private boolean showArchiveDB= false;
  private String approver;
  /**
   * Together with objectName, names the object a task was performed on; getTaskList applies that
   * filter only when both are non-null.
   */
  private String objectType;
  private String objectName;

  // tab handler configuration keys
  public static String PREFIX= "page.submittedtasks";
  public static String PERF_BY        = "performedBy";
  public static String PERF_ON        = "performedOn";
  public static String APPROVED_BY    = "approvedBy";
  public static String SHOW_ARCHIVE_DB  = "showArchiveDB";
  public static String DISPLAY_LIST_ON_LOAD = "displayListOnLoad";
  public static String SHOW_AUDIT_EVENTS    = "showAuditEvents";
  public static String ALLOW_TASKID_SEARCH  = "allowTaskIdSearch";
  public static String ALLOW_CUSTOM_COLUMN  = "allowCustomColumn";
  public static String CUSTOM_COLUMN_HEADING= "customColumnHeading";
  public static String CUSTOM_COLUMN_ATTRIBUTE= "customColumnAttribute";
  public static String PERFORMED_ON_DEMILITER= "::";  // separates, in the Performed On value, the object type
                                                      //     friendly name on the left from the object
                                                      //     unique name on the right.
  
  public static String ALLOW_SEQUENCE_SEARCH= "allowSequenceSearch";

  public static Logger _log = null;

  /**
   * Scope values read from the cancelScope and resubmitScope config keys and tested by inScope;
   * any other value, USERSCOPE included, goes to the security provider check.
   */
  public static final String NOTALLOWED = "NotAllowed";
  public static final String YOURS = "Yours";
  public static final String USERSCOPE = "UserScope";
  public static final String ANYONE = "Anyone";
  public static final String CANCEL_SCOPE = "cancelScope";
  public static final String RESUBMIT_SCOPE = "resubmitScope";

  /**
   * Names of the TaskList schema object and its attributes, used by submittedTasksSchema.
   */
  static final String TASK_LIST = "TaskList";
  static final String ID = "Id";
  static final String TASK_NAME = "TaskName";
  static final String DESCRIPTION = "Description";
  static final String STATUS = "Status";
  static final String PRIORITY = "Priority";
  static final String SUBMITTED_BY = "SubmittedBy";
  static final String SUBMITTED_TIME = "Submitted";
  static final String LAST_UPDATED = "LastUpdated";

  /**
   * Numeric priority text set by setPriority: Low, Medium and High map to 2, 4 and 6.
   */
  private String priority;
  /**
   * Action flags from setCancelTask, setResubmitTask, setCancelEvent and setResubmitEvent; once
   * true they stay true for the life of the handler.
   */
  private boolean cancelTask = false;
  private boolean resubmitTask = false;
  private boolean cancelEvent = false;
  private boolean resubmitEvent = false;
  /**
   * Caches for getCancelScope and getResubmitScope; null means the config has not been read yet.
   */
  private String cancel_scope = null;
  private String resubmit_scope = null;
  /**
   * Raw Stack of task id strings, managed by pushNestingStack, peekNestingStack and
   * popNestingStack.
   */
  private Stack nestingStack = new Stack();

  // if true, read data from runtime db/read/write else read only from archive db
  private boolean runtimeMode = true;

  public Vector getSelTasksList() {
    return selTasksList;
  }

  public void setSelTasksList(Vector vector) {
    selTasksList = vector;
  }

  /**
   * Holder for a Vector of selected tasks; only its getter and setter touch it in this class.
   */
  private Vector selTasksList = new Vector();

  public static final String TASK_FAILED_STATUS_STRING = "Failed";
  public static final String TASK_IN_PROGRESS_STATUS_STRING = "In Progress";
  public static final String TASK_REJECTED_STATUS_STRING = "Rejected";

  /**
   * Values for scheduleOption; dataValidate compares only against SCHEDULE_OPTION_NONE.
   */
  public static final String SCHEDULE_OPTION_NONE = "none";
  public static final String SCHEDULE_OPTION_CREATE = "create";
  public static final String SCHEDULE_OPTION_MODIFY = "modify";

  private String taskTag = null;
  /**
   * Stored and returned as is by its getter and setter.
   */
  private TimeZone scheduleTimeZone = null;
  /**
   * Defaults to none, which makes dataValidate mark the task as not a cron task.
   */
  private String scheduleOption = SCHEDULE_OPTION_NONE;
  private Localizer localizer = null;

  static {
    _log = Logger.getLogger("ims.ViewRuntimeTasks");
  }

  /**
   * Runs the base initialization first, then keeps the Localizer instance and the tag of the
   * session's task.
   */
  @Override
  public void initialize(TabHandlerContext context) throws Exception {
  	super.initialize(context);
    localizer = Localizer.getInstance();
    taskTag = _taskSession.getTask().getTaskTag();
  }

  public String getScheduleOption() {
  	return scheduleOption;
  }

  public void setScheduleOption(String scheduleOption) {
  	this.scheduleOption = scheduleOption;
  }

  /**
   * Initializes internals for TEWS6
   */
  private void tewsInitialize(){
      // Builds a plugin manager bound to this handler; getSchema calls this only while
      // pluginManager is null, so one manager serves the instance.
      pluginManager = new ViewRuntimeTasksPluginManagerBase(this);
  }


  /**
   * For approval tasks the result is true only when UtilMethods.getWorkItemAvailability returns 0
   * or 1; every other task type counts as available.
   */
  public boolean isWorkItemAvailable() {
        if (_taskSession.getTask().getActionType().isApproval()) {
            int availability = UtilMethods.getWorkItemAvailability(_taskSession);
            return (availability == 0 ||
            availability == 1);
        } else {
            return true;
        }
  }

  /**
   * Casts the session subject, so a subject that is not a User ends in a ClassCastException.
   */
  public User getUser() throws SubjectNotSetException, Exception {
    return (User)_taskSession.getSubject();
  }
  public String getSubjectUniqueName() throws SubjectNotSetException, Exception
  {
    return _taskSession.getSubject().getUniqueName();
  }
  
  // returns true if the tab is configured for offline endpoint tasks
  public boolean isEndpointsTab()
  {
      ManagedObject mo = _taskSession.getSubject();
      ObjectType    ot = mo.getObjectType();
      // Only the TASK_TYPE config value decides the answer: it must match OfflineEndpointTask,
      // ignoring case, and a missing key gives false.
      String taskType = getTHContext().getConfig().getString(TASK_TYPE);
      if ((taskType != null) && 
          taskType.equalsIgnoreCase("OfflineEndpointTask")){
         return true;
      } 
      else return false;
  
  }

  /**
   * True only when the key is present and its value is exactly the string 1; the five flag readers
   * below apply the same rule to their own keys.
   */
  public boolean performedBy()
  {
    if ( getTHContext().getConfig().containsKey(PERF_BY)
      && getTHContext().getConfig().getString(PERF_BY).equals("1")) return true;
    return false;
  }
  
  public boolean performedOn()
  {
    if ( getTHContext().getConfig().containsKey(PERF_ON)
      && getTHContext().getConfig().getString(PERF_ON).equals("1")) return true;
    return false;
  }
  
  public boolean approvalTasksBy()
  {
    if ( getTHContext().getConfig().containsKey(APPROVED_BY)
      && getTHContext().getConfig().getString(APPROVED_BY).equals("1")) return true;
    return false;
  }

  /**
   * Reads the config key; executeTaskSearch uses the showArchiveDB field set by setShowArchiveDB,
   * not this method.
   */
  public boolean showArchiveDB()
  {
    if ( getTHContext().getConfig().containsKey(SHOW_ARCHIVE_DB)
      && getTHContext().getConfig().getString(SHOW_ARCHIVE_DB).equals("1")) return true;
    return false;
  }

  /**
   * getTaskList tests this together with the TASK_LIST_REQUEST bit, and a list is built only when
   * that bit is set.
   */
  public boolean isShowTaskListOnLoad()
  {
    if ( getTHContext().getConfig().containsKey(DISPLAY_LIST_ON_LOAD)
      && getTHContext().getConfig().getString(DISPLAY_LIST_ON_LOAD).equals("1")) return true;
    return false;
  }
  
  public boolean isShowTaskIdAllowed()
  {
    if ( getTHContext().getConfig().containsKey(ALLOW_TASKID_SEARCH)
      && getTHContext().getConfig().getString(ALLOW_TASKID_SEARCH).equals("1")) return true;
    return false;
  }
  
  /**
   * Depends only on UtilMethods.isSequenceEnabled, not on any tab config key.
   */
  public boolean isShowSequenceAllowed()
  {
    if(UtilMethods.isSequenceEnabled()) return true;
        return false;
  }

  /**
   * Returns the scope in which tasks may be cancelled, read from the tab configuration.
   * One of the values can be returned: USERSCOPE, YOURS (default), ANYONE, NOTALLOWED
   **/
   public String getCancelScope() {
      // Reads the config once and caches the value, so config changes after the first call are not
      // seen by this instance; an absent key gives YOURS.
      if (cancel_scope == null) {
          if (getTHContext().getConfig().containsKey(CANCEL_SCOPE)) {
              cancel_scope = getTHContext().getConfig().getString(CANCEL_SCOPE);
          }
          else
            cancel_scope = YOURS;
      }
      return cancel_scope;
   }

   /**
   * Returns the scope in which tasks may be resubmitted, read from the tab configuration.
   * One of the values can be returned: USERSCOPE, YOURS (default), ANYONE, NOTALLOWED
   **/
   public String getResubmitScope() {
      // Same caching as getCancelScope, for the resubmitScope key.
      if (resubmit_scope == null) {
          if (getTHContext().getConfig().containsKey(RESUBMIT_SCOPE))
              resubmit_scope = getTHContext().getConfig().getString(RESUBMIT_SCOPE);
          else
          resubmit_scope = YOURS;
      }
      return resubmit_scope;
   }

  /**
   * Decides whether the current administrator may act on a task, judged against the administrator
   * of the given task session.
   */
  public boolean inScope(String scope, TaskSession taskSession) {
      if (NOTALLOWED.equals(scope))
          return false;
      else if (ANYONE.equals(scope))
          return true;
      else {
          try {
              // YOURS matches when both administrators have the same unique name, ignoring case.
              // Other scopes ask the security provider whether the current administrator can
              // execute on the task's administrator object. Any exception, for example from a null
              // task session, yields false.
              if (YOURS.equals(scope))
                  return _taskSession.getAdministrator().getUniqueName().equalsIgnoreCase(taskSession.getAdministrator().getUniqueName());
              else {
                  Vector objs = new Vector();
                  objs.add(taskSession.getAdministrator());
                  return getTHContext().getSecurityProvider().canAdminExecuteTaskOnObjects(_taskSession.getTSContext(),  objs);
              }
          }
          catch (Exception e) {
              return false;
          }
      }
  }

  /**
   * Searches the offline endpoint tasks. Each boolean flag decides whether the filter
   * value following it is applied.
   */
  public Vector executeOfflineEndpointTaskSearch(boolean applyUserFilter,
                                          String curUserFilter,
                                          boolean applyEndpointNameFilter,
                                          String curEndpointNameFilter,
                                          boolean applyEndpointTypeFilter,
                                          String curEndpointTypeFilter,
                                          boolean applyEndpointStatusFilter,
                                          String curEndpointStatusFilter,
                                          boolean applyTaskNameFilter,
                                          String curTaskNameOp,
                                          String curTaskNameFilter,
                                          boolean applyTaskStatusFilter,
                                          String curTaskStatusFilter,
                                          boolean applyTaskPriorityFilter,
                                          String curTaskPriorityFilter,
                                          boolean applyDateRangeFilter,
                                          String curStartDateFilter,
                                          String curEndDateFilter,
                                          java.util.Locale locale,
                                          int maxRows)
                                          throws Exception
                                          {

    // Cleared first so that only errors from this call make it return null.
    this.errors = false;
    Vector endpointTaskResults = null;
    Vector results = null;
    try {
        String envOid = _taskSession.getIMSEnvironment();

        PersistenceProvider pp = getPersistenceProvider();

        
        // Casts the environment's managed object provider to the JDBC implementation so it can
        // build and run a SQLStatement; the where and like calls below are applied to it.
        OfflineEndpointTaskProviderImpl  offlineEndpointTaskProviderImpl
                  = (OfflineEndpointTaskProviderImpl)InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment()).getManagedObjectProvider(OfflineEndpointTask.OFFLINE_ENDPOINT_TASK);
        SQLStatement sql = offlineEndpointTaskProviderImpl.createSQLStatement();
        _log.debug(" retrieving search filters... ");
        

        //////////////////////   check the filters    ///////////////////////////////////////////////////////////////////////////////////////////
        if (applyUserFilter)   {
            // An applied filter with a null or empty value records 3068 rather than being skipped.
            // The value is first resolved to a user unique name, which is empty when no user
            // matches.
            if (curUserFilter != null && curUserFilter.length() > 0) {

              String uniqueName = "";
              uniqueName = getUniqueNameForUser(curUserFilter);
              _log.debug(" got user filter: " + uniqueName);
              sql.where( "user_dn", uniqueName); 
            }
            else { addError("3068");}
        }

        if (applyEndpointNameFilter)   {
            if (curEndpointNameFilter != null && curEndpointNameFilter.length() > 0) {
             _log.debug(" got approver filter: " + curEndpointNameFilter);
              sql.where( "endpoint_name", curEndpointNameFilter);
            }
            else { addError("3501");} // endpoint name must be specified
        }

        if (applyEndpointTypeFilter)   {
            if (curEndpointTypeFilter != null && curEndpointTypeFilter.length() > 0) {
              _log.debug(" got Sequence filter: " + curEndpointTypeFilter);
              sql.where( "endpoint_type", curEndpointTypeFilter);

            } else { addError("3502"); } // Endpoint Type must be specified
        }

        if (applyEndpointStatusFilter)   {
            // the endpoint status is stored as the is_endpoint_offline flag
            if (curEndpointStatusFilter != null && curEndpointStatusFilter.length() > 0) {
              _log.debug(" got performed on filter: " + curEndpointStatusFilter);
              // Values other than OFFLINE and ONLINE, ignoring case, add no clause and no error.
              if (curEndpointStatusFilter.equalsIgnoreCase("OFFLINE") ) { // offline
                _log.debug("In CASE MATCHING OFFLINE");
                sql.where("is_endpoint_offline", "true");
              } else if (curEndpointStatusFilter.equalsIgnoreCase("ONLINE") ) { // ONLINE
                _log.debug("In CASE MATCHING ONLINE");
                sql.where ("is_endpoint_offline", "false");
              }
            } else { addError("3503");} // Endpoint status must be specified
        }


        if (applyTaskNameFilter)   {
            if (curTaskNameFilter != null && curTaskNameFilter.length() > 0) {
              _log.debug(" got performed on filter: " + curTaskNameFilter);
              // A null operator, or one that matches none of the four display names, adds no name
              // clause and no error. The value is lowercased and given * wildcards; for example,
              // CONTAINS with Reset gives like name *reset*.
              if (curTaskNameOp != null){
                // OPERATOR: 'equals', 'contains', 'starts', 'ends'
                if (curTaskNameOp.equalsIgnoreCase(OperatorType.EQUALS.getDisplayName()) ) {  // equals
                  _log.debug("In CASE EQUALS");
                  sql.where("name", curTaskNameFilter.toLowerCase());
                  
                } else if (curTaskNameOp.equalsIgnoreCase(OperatorType.CONTAINS.getDisplayName())) {		// contains
                  _log.debug("In CASE CONTAINS");
                  sql.like("name", "*"+curTaskNameFilter.toLowerCase()+"*");
                  
                } else if (curTaskNameOp.equalsIgnoreCase(OperatorType.STARTSWITH.getDisplayName())) {		// starts
                  _log.debug("In CASE STARTSWITH");
                  sql.like("name",curTaskNameFilter.toLowerCase() + "*");
                  
                } else if (curTaskNameOp.equalsIgnoreCase(OperatorType.ENDSWITH.getDisplayName())) {		// ends
                  _log.debug("In CASE ENDSWITH");
                  sql.like("name","*" +  curTaskNameFilter.toLowerCase());
                }
              }
            }  else { addError("3069");} //   task name
        }

        if (applyTaskPriorityFilter)   {
            if (curTaskPriorityFilter != null && curTaskPriorityFilter.length() > 0) {
              sql.where("priority", curTaskPriorityFilter);
            }  else { addError("3095");} //   priority
        }

        // NOW DO THE DATES
         // the dates come in as strings in the user's locale and are converted to java.sql.Timestamp
         if (applyDateRangeFilter){

            // convertDate returns null both for a missing value and for an unparsable one; only a
            // value that was given but failed to parse records 3072.
            Timestamp startDate = convertDate(curStartDateFilter, locale);
            if(startDate != null){
              _log.debug("STARTDATE is " + startDate);
              // The bound goes into the clause as Timestamp text in JDBC escape form, yyyy-mm-dd
              // hh:mm:ss.fffffffff.
              sql.where("created_time >= '" + startDate.toString() +"'");
            }else if (curStartDateFilter != null) {addError("3072"); }

            Timestamp endDate = convertDate(curEndDateFilter, locale);
            if (endDate != null) {
              _log.debug("End Date specified - " + endDate);
                // Now, lets check if the input start date > end date.
              if (startDate != null && endDate != null &&  (startDate.compareTo(endDate) > 0)){
               //ERROR
                 addError("3066");
              }

              // move the upper bound one minute later so the end date's minute is included
              Calendar cal = Calendar.getInstance();
              cal.setTime(endDate);
              // With a minute-level pattern, an end of 10:30 becomes an exclusive bound of 10:31,
              // so a task created at 10:30:45 still matches.
              cal.add(Calendar.MINUTE, 1);
              endDate=   new Timestamp(cal.getTime().getTime());
              sql.where("created_time < '" + endDate.toString() + "'");

             }else if (curEndDateFilter != null) {addError("3073"); }
         }
         // Any recorded error, including start after end (3066), stops here with null before the
         // query runs; the details are in the task session's error objects.
         if ( errors ) return null;
         _log.debug(" calling searchTasks.. " );
         // find is called with a null second argument; the rows come back as OfflineEndpointTask
         // objects.
         endpointTaskResults = offlineEndpointTaskProviderImpl.find(sql, null);
         // the results are OfflineEndpointTask objects; wrap them into EndpointTaskSearchResultRow
         //   and stop at maxRows
        if (endpointTaskResults != null) {
          int rowCount = 0;
          results = new Vector();
          // One table is shared by all rows of this call and handed to every
          // EndpointTaskSearchResultRow.
          Hashtable dnMapping = new Hashtable();
          for (java.util.Iterator rs = endpointTaskResults.iterator();rs.hasNext();) {
            EndpointTaskSearchResultRow tsr = new EndpointTaskSearchResultRow (envOid,
                (OfflineEndpointTask)rs.next(),dnMapping);
            results.add(tsr);
            // The count is checked after each add, so the loop keeps at most maxRows rows, and
            // with a limit of zero or less it still keeps the first row.
            if (++rowCount >= maxRows) break;
          }
          _log.debug("searchOfflineEndpointTasks: query returned " + rowCount + " rows");
          // Sorting happens after truncation, so the kept rows are the first maxRows in find's
          // order, then sorted by the row type's natural order.
          Collections.sort(results);
          String count = Integer.toString(results.size());
          _log.debug(" searchOfflineEndpointTasks returned  " + count + " rows");
        } else {
          _log.debug(" searchOfflineEndpointTasks returned null result set");
        }

    } catch (Exception e) {
        // A failure anywhere above is recorded as 3071 with the exception message; results stays
        // null unless the exception came while rows were being wrapped.
        addError("3071", e.getMessage());
        _log.debug(e);
    }
    return results;
  }

  /**
   * Executes the search on the task list and returns the search results.
   */
   public Vector executeTaskSearch(boolean applyUserFilter,
                                          String curUserFilter,
                                          boolean applyTaskNameFilter,
                                          String curTaskNameOp,
                                          String curTaskNameFilter,
                                          boolean applyTaskStatusFilter,
                                          String curTaskStatusFilter,
                                          boolean applyTaskPriorityFilter,
                                          String curTaskPriorityFilter,
                                          boolean applyPerformedOnFilter,
                                          String curPerformedOnFilter,
                                          boolean applyDateRangeFilter,
                                          String curStartDateFilter,
                                          String curEndDateFilter,
                                          java.util.Locale locale,
                                          int maxRows)
                                          throws Exception
                                          {

    this.errors = false;
    Vector results = null;
    try {
        String envOid = _taskSession.getIMSEnvironment();
        // The archive flag from setShowArchiveDB switches runtimeMode before
        // getPersistenceProvider runs, and the switch stays in effect for later getTaskSession and
        // getEvent calls on this handler.
        if (showArchiveDB) {
          setArchiveMode("1");
        } else {
          setArchiveMode("0");
        }
        PersistenceProvider pp = getPersistenceProvider();

        Vector filters = new Vector();
        Vector indexOrder = new Vector();

        // Without a task name filter or a status filter no query runs and an empty Vector is
        // returned, whatever other filters were asked for; this is not treated as an error.
        if (!applyTaskNameFilter && !applyTaskStatusFilter) {
          _log.warn("No filters defined for the tab.");
          results = new Vector();
          return results;
        }
        
        _log.debug(" retrieving search filters... ");

        //////////////////////   check the filters    ///////////////////////////////////////////////////////////////////////////////////////////
        // A filter that is applied must be populated, otherwise an error is added.
        if (applyUserFilter)   {
            if (curUserFilter != null && curUserFilter.length() > 0) {
              String uniqueName = "";
              uniqueName = getUniqueNameForUser(curUserFilter);
              _log.debug(" got user filter: " + uniqueName);
              // Filters are SearchExpression objects built by addFilter from an operator name;
              // searchTasks receives them together with the empty index order.
              addFilter( filters,"user_dn",OperatorType.EQUALS.getDisplayName(), uniqueName);
            }else { addError("3068");}
        }

        if (applyPerformedOnFilter)   {
            if (curPerformedOnFilter != null && curPerformedOnFilter.length() > 0) {
              _log.debug(" got performed on filter: " + curPerformedOnFilter);
              addFilter(filters,"performed_on",OperatorType.EQUALS.getDisplayName(), curPerformedOnFilter);
            }  else { addError("3094");} //  performed on
        }

        if (applyTaskNameFilter)   {
            if (curTaskNameFilter != null && curTaskNameFilter.length() > 0) {
              // The operator text comes from the radio setters, which store friendly names, and
              // addFilter converts it with OperatorType.fromString; a null operator adds no filter
              // and no error.
              if (curTaskNameOp != null){
                // OPERATOR: 'equals', 'starts', 'ends', 'contains'
                addFilter(filters,"name",curTaskNameOp , curTaskNameFilter.toLowerCase());
              }
            }  else { addError("3069");} //  task name
        }

        if (applyTaskStatusFilter)   {
            if (curTaskStatusFilter != null && curTaskStatusFilter.length() > 0) {
              _log.debug(" Task State is " + curTaskStatusFilter);
              // "In Progress" covers all states of a task that has not finished yet
              
              curTaskStatusFilter = curTaskStatusFilter.trim();
              // Only In Progress is accepted, and it expands to eight equality filters on state,
              // one per listed IMSState value; how they combine is up to searchTasks. Any other
              // text, Failed included, records 3404 with the given value.
              if (curTaskStatusFilter.equalsIgnoreCase("In Progress") ) { // pending
                _log.debug("In CASE MATCHING PENDING");
                addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), new Integer(IMSState.INITIAL_STATE).toString());
                addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), new Integer(IMSState.BEGIN_STATE).toString());
                addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), new Integer(IMSState.PRE_STATE).toString());
                addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), new Integer(IMSState.PENDING_STATE).toString());
                addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), new Integer(IMSState.EXECUTING_STATE).toString());
                addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), new Integer(IMSState.APPROVED_STATE).toString());
                addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), new Integer(IMSState.POST_STATE).toString());
                addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), new Integer(IMSState.PRIMARY_COMPLETE_STATE).toString());

              }
              else {// invalid state
                _log.debug("In CASE INVALID Status name: " + curTaskStatusFilter);
                addError("3404", curTaskStatusFilter);
              }
            } else {
              addError("3070");
            }
        }

        if (applyTaskPriorityFilter)   {
            if (curTaskPriorityFilter != null && curTaskPriorityFilter.length() > 0) {
              addFilter(filters,"priority",OperatorType.EQUALS.getDisplayName(),curTaskPriorityFilter);
            }  else { addError("3095");} //   priority
        }

        // NOW DO THE DATES
         // the dates come in as strings in the user's locale and are converted to java.sql.Timestamp
         if (applyDateRangeFilter){

            Timestamp startDate = convertDate(curStartDateFilter, locale);
            if(startDate != null){
              _log.debug("STARTDATE is " + startDate);
              // The start and end bounds become GREATER_THAN_OR_EQUAL and LESS_THAN filters on
              // created_time, carrying Timestamp text.
              addFilter(filters,"created_time", OperatorType.GREATER_THAN_OR_EQUAL.getDisplayName(), startDate.toString());
            }else if (curStartDateFilter != null) {addError("3072"); }

            Timestamp endDate = convertDate(curEndDateFilter, locale);
            if (endDate != null) {
              _log.debug("End Date specified - " + endDate);
                // Now, lets check if the input start date > end date.
              if (startDate != null && endDate != null &&  (startDate.compareTo(endDate) > 0)){
               //ERROR
                 addError("3066");
              }

              // move the upper bound one minute later so the end date's minute is included
              Calendar cal = Calendar.getInstance();
              cal.setTime(endDate);
              cal.add(Calendar.MINUTE, 1);
              endDate=   new Timestamp(cal.getTime().getTime());
              addFilter(filters,"created_time", OperatorType.LESS_THAN.getDisplayName(), endDate.toString());

             }else if (curEndDateFilter != null) {addError("3073"); }
         }

        if ( !errors ) {
            _log.debug(" calling searchTasks.. " );
            // searchTasks gets the environment id, the filter list, the empty index order and
            // maxRows as the row limit.
            results = pp.searchTasks(envOid, filters, indexOrder, maxRows);
            if (results != null) {
              String count = Integer.toString(results.size());
              _log.debug(" searchTasks returned  " + count + " rows");
            } else {
              _log.debug(" searchTasks returned null result set");
            }
        } else {
           // Validation errors give null, which is distinct from the empty Vector returned when no
           // name or status filter is applied.
           return null;
        }

    } catch (Exception e) {
        // Exceptions from user lookup, the provider or the search are recorded as 3071 and leave
        // results null.
        addError("3071", e.getMessage());
        _log.debug(e);
    }
    return results;
  }

   /**
   * Gets the task session corresponding to the task id passed in.
   **/
   public TaskSession getTaskSession(String taskId) throws Exception  {
    // Looks the id up in the provider chosen by the current archive mode; a failure is recorded as
    // 3071 and gives null instead of an exception.
    try {
        String envOid = _taskSession.getIMSEnvironment();
        PersistenceProvider pp = getPersistenceProvider();
        return  pp.getTaskSession(taskId);
    } catch (Exception e) {
        addError("3071", e.getMessage());
        _log.debug(e);
    }
    return null;
  }

   /**
   * Gets the event  corresponding to the event id passed in.
   **/
   public IMSEvent getEvent(String eventId) throws Exception  {
    // Same lookup and error handling as getTaskSession, for events.
    try {
        String envOid = _taskSession.getIMSEnvironment();
        PersistenceProvider pp = getPersistenceProvider();
        return  pp.getEvent(eventId);
    } catch (Exception e) {
        addError("3071", e.getMessage());
        _log.debug(e);
    }
    return null;
  }


  /**
   * Uses the locale's display date-time pattern when that format is a SimpleDateFormat, so user
   * input must match it; otherwise it falls back to DATE_FORMAT_STRING.
   */
  public String getDateTimeDisplayPattern(Locale locale) {
    String pattern = DATE_FORMAT_STRING;
    DateFormat df = ManagedObjectUtil.getDisplayDateTimeFormat(locale, false, true);
    if( df instanceof SimpleDateFormat){
      pattern = ((SimpleDateFormat)df).toPattern();
    }
    return pattern;
  }


  // convert date string into java.sql.timestamp based upon the users' locale
  private Timestamp convertDate( String dateString, java.util.Locale locale) {
    try {
         if (dateString == null)
            return null;
         // A new format is built for each call. parse reads from the start of the string and
         // ignores text after a match, and an empty string throws ParseException, which gives
         // null.
         SimpleDateFormat df = new SimpleDateFormat(getDateTimeDisplayPattern(locale));
         Date d = df.parse(dateString);
         return new java.sql.Timestamp(d.getTime());
    } catch (ParseException e) {
         // A missing date or a ParseException maps to null; callers report a given date that does
         // not parse. Other exceptions propagate to the caller.
         return null;
    }
  }

    // ADD A FILTER CLAUSE FOR THE JDBC SEARCH
  public void addFilter (Vector searchFilters,
                         String attribute,
                         String operator,
                         String filter)  {
    // Each call appends one SearchExpression, so an attribute given several times yields several
    // expressions, kept in insertion order.
    OperatorType opType = OperatorType.fromString(operator);
    _log.debug(" addFilter attribute operator filter"  + attribute + operator + filter);
    // the operator name (=, >=, etc...) selects the operator type
    SearchExpression exp = null;
    exp = new SearchExpression(attribute,
                                opType,
                                filter  );
    searchFilters.add(exp);
  }

  /**
   * Returns null for a null or empty input and when the lookup fails with an unexpected exception.
   * It returns an empty string when no user is found, either through a null result or a
   * NoSuchObjectException, and otherwise the found user's unique name.
   */
  private String getUniqueNameForUser( String user) {
    String uniqueName = null;
    try {
      User userObj = null;

      if(user != null && user.length() > 0){

          UserProvider up =
                 InternalServiceAccessor.getUserProvider (_taskSession.getIMSEnvironment());

          try {
            // findUser gets the raw input and a null second argument.
            userObj = up.findUser(  user, null);
            if (userObj != null ) {
              uniqueName = userObj.getUniqueName();
            }else {
              uniqueName = "";
            }
          } catch (NoSuchObjectException e) {
            uniqueName = "";
          } catch (Exception e) {
            _log.error(" exception occurred obtaining unique name for user: '" + user + "' exception is" + e.getMessage());
          }

      }
    } catch (Exception e) {
      _log.error(" exception occurred loading required objects for user lookup, exception is" + e.getMessage());
    }
    return uniqueName;
  }

  /**
   * Records a parameterless DATAVALIDATE error under the given message key on the task session and
   * marks the current search as failed.
   */
  private void addError(String key) throws Exception {

    Object []param = new Object[0];

    //Default task error
    TaskErrorObject taskError = new TaskErrorObject(key, param,
        "",ProcessStep.DATAVALIDATE,ErrorLevel.ERROR, _tagName);
	_taskSession.addErrorObject(taskError);
    errors = true;
  }

  /**
   * Same as addError(key), with arg as the single message parameter.
   */
  private void addError(String key, String arg) throws Exception {
    	Object []param = new Object[1];
        param[0] = arg;
        TaskErrorObject taskError = new TaskErrorObject(key, param,
        "",ProcessStep.DATAVALIDATE,ErrorLevel.ERROR, _tagName);
        _taskSession.addErrorObject(taskError);
		errors = true;
  }

  /**
   * Builds the task details schema, including the task plugin schemas when there are any.
   */
  private static SchemaElement[] getTaskDetailsSchema(SchemaElement[] taskPluginsSchema) {
    // With plugin schemas, a TaskDetailsPlugins object follows the four fixed attributes; null
    // leaves it out. An empty array from getPluginSchema still adds the object.
    if(taskPluginsSchema!=null)
    return (new SchemaElement[] {
        new SchemaAttribute("TaskId", "xs:string"),
        new SchemaAttribute("ResubmitTask", "xs:boolean"),
        new SchemaAttribute("CancelTask", "xs:boolean"),
        new SchemaAttribute("TaskTemplateContents"),
        new SchemaObject("TaskDetailsPlugins", taskPluginsSchema)
    });
    else
    return (new SchemaElement[] {
        new SchemaAttribute("TaskId", "xs:string"),
        new SchemaAttribute("ResubmitTask", "xs:boolean"),
        new SchemaAttribute("CancelTask", "xs:boolean"),
        new SchemaAttribute("TaskTemplateContents")
    });
  }
  /**
   * Mirror of getTaskDetailsSchema for events, with EventDetailsPlugins as the plugin object.
   */
  private static SchemaElement[] getEventDetailsSchema(SchemaElement[] eventPluginsSchema) {
      if(eventPluginsSchema!=null)
    return (new SchemaElement[] {
        new SchemaAttribute("EventId", "xs:string"),
        new SchemaAttribute("ResubmitEvent", "xs:boolean"),
        new SchemaAttribute("CancelEvent", "xs:boolean"),
        new SchemaAttribute("EventTemplateContents"),
        new SchemaObject("EventDetailsPlugins", eventPluginsSchema)
    });
      else return (new SchemaElement[] {
          new SchemaAttribute("EventId", "xs:string"),
          new SchemaAttribute("ResubmitEvent", "xs:boolean"),
          new SchemaAttribute("CancelEvent", "xs:boolean"),
          new SchemaAttribute("EventTemplateContents")
      });
}


 /**
   * The static class declaration for the schema
   */
   private static SchemaModKeyObject submittedTasksSchema =
     new SchemaModKeyObject(
            TASK_LIST,
            "ObjectFactory",
            PLUGIN_SCHEMA_MODKEY,
            new SchemaElement [] {
              new SchemaAttribute(ID),
              new SchemaAttribute(TASK_NAME),
              new SchemaAttribute(DESCRIPTION,"PrimaryObjValue", "xs:string"),
              new SchemaAttribute(STATUS,"State", "xs:string"),
              new SchemaAttribute(PRIORITY),
              new SchemaAttribute(SUBMITTED_BY),
              new SchemaAttribute(SUBMITTED_TIME,"SubmittedTime", "xs:string"),
              new SchemaAttribute(LAST_UPDATED, "CompletedTime", "xs:string")
            }
     );

   /**
    * Four boolean attributes whose names match setEquals, setContains, setStartsWith and
    * setEndsWith; whichever of these setters runs last with true picks the operator.
    */
   private static  SchemaElement[] taskNameOpSchema =
      new SchemaElement[]
      {
         new SchemaAttribute("Equals","xs:boolean"),
         new SchemaAttribute("Contains", "xs:boolean"),
         new SchemaAttribute("StartsWith","xs:boolean"),
         new SchemaAttribute("EndsWith", "xs:boolean")
      };

    /**
     * Search form attributes; their names line up with the setters below, and ApprovedBy has
     * ApprovedByUserID as its second argument, matching setApprovedByUserID.
     */
    private static  SchemaElement[] searchCriteriaSchema =
      new SchemaElement[]
      {
         new SchemaAttribute("InitiatedBy"),
         new SchemaAttribute("ApprovedBy","ApprovedByUserID", "xs:string"),
         new SchemaAttribute("PerformedOnObjectType"),
         new SchemaAttribute("PerformedOnObjectFriendlyName"),
         new SchemaObject("TaskNameOp",  taskNameOpSchema),
         new SchemaAttribute("TaskName"),
         new SchemaAttribute("Status"),
         new SchemaAttribute("Priority"),
         new SchemaAttribute("SubmittedAfter"),
         new SchemaAttribute("SubmittedBefore"),
         new SchemaAttribute("ShowUnsubmittedTasks"),
         new SchemaAttribute("ShowApprovalTasks"),
         new SchemaAttribute("ShowArchiveDB"),
         new SchemaAttribute("MaxmiumReturnRows")
      };

  /**
   * Returns the top level schema for the tab handler: task details, event details,
   * search criteria and the task list.
   */
  @Override
  public SchemaElement[] getSchema (TabHandlerMetaDataContext mdcontext) throws Exception
  {
    // the plugin manager supplies the configured task and event plugins
    if(pluginManager==null){
        tewsInitialize();
    }
      // let's retrieve the tasks plugin Schemas first
      SchemaElement[] ts = getPluginSchema(pluginManager.getTaskPlugins(), true);
      // getPluginSchema returns null when a plugin map is null or empty, which selects the details
      // schema without a plugins object.
      SchemaElement[] es = getPluginSchema(pluginManager.getEventPlugins(), false);
      // The order is TaskDetails, EventDetails, SearchCriteria, then the TaskList object, which is
      // shared by every call.
      return new SchemaElement[]
      {
          new SchemaObject("TaskDetails", getTaskDetailsSchema(ts)),
          new SchemaObject("EventDetails", getEventDetailsSchema(es)),
          new SchemaObject("SearchCriteria", searchCriteriaSchema),
          submittedTasksSchema                                              //non-decomposed
      };
  }

  // loads the plugin schemas
  private SchemaElement[ ] getPluginSchema(Map plugins, boolean isTaskPlugin)  {
   // Returns null when there are no plugins. Otherwise it gives one SchemaObject per plugin tag
   // whose getSchema is non-null, in the map's key order. A plugin that throws is logged and left
   // out.
   if (plugins == null || plugins.isEmpty()) return null;
   Vector schema = new Vector();
    Iterator it = plugins.keySet().iterator();
    while (it.hasNext()) {
      String pluginTag = (String) it.next();
      try {
        if (isTaskPlugin) {
          ViewRuntimeTasksTaskHandlerPluginBase handler =
                                (ViewRuntimeTasksTaskHandlerPluginBase)plugins.get(pluginTag);
          SchemaElement []se = handler.getSchema();
          if(se != null){
            schema.add(new SchemaObject(pluginTag, handler.getSchema()));
          }
        } else {
          ViewRuntimeTasksEventHandlerPluginBase handler =
                                (ViewRuntimeTasksEventHandlerPluginBase)plugins.get(pluginTag);
          SchemaElement []se = handler.getSchema();
          if(se != null){
            schema.add(new SchemaObject(pluginTag, handler.getSchema()));
          }
        }
      }
      catch (Exception e) {
          _log.error(" exception occurred in loading task/event plugin schemas, exception is" + e.getMessage());
      }
    }

    return (SchemaElement[]) schema.toArray(new SchemaObject[schema.size()]);

  }

  /*
   * Renders the template of the given task session or event and returns the rendered text.
   */
  public String getTemplateContents( Writer writer,
                                      ViewRuntimeTasksPluginManagerBase pluginManager,
                                      Object templateObject,
                                      boolean isTaskTemplate  ) {
    String fileName = null;
    try {

      TaskSession taskSession = null;
      IMSEvent event = null;
      // Task templates are looked up by task tag and event templates by event name, under
      // taskTemplates and eventTemplates; an event template still gets the event's task session.
      if (isTaskTemplate ) {
        taskSession = (TaskSession) templateObject;
        if (taskSession == null) return null;
        fileName = "taskTemplates/" + taskSession.getTask().getTaskTag() +  ".tmpl";
      } else {
        event = (IMSEvent) templateObject;
        if (event == null) return null;
        taskSession = event.getTaskSession();
        fileName = "eventTemplates/" + event.getEventName() +  ".tmpl";
      }

      // Resources come from the thread's context class loader. A missing named template falls back
      // to default.tmpl in the same folder, and a missing default gives null.
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      InputStream ins = cl.getResourceAsStream(fileName);

      if (ins == null) {
        // no specific template found, fall back to the default template
        if (isTaskTemplate ) {
          fileName = "taskTemplates/default.tmpl" ;
        } else {
          fileName = "eventTemplates/default.tmpl" ;
        }
        ins = cl.getResourceAsStream(fileName);
        if (ins == null) return null;
      }

      // Templates are read as UTF-8, and the reader is closed in the finally block even when
      // processing fails.
      Reader in = new InputStreamReader(ins, "UTF-8");
      try {
        // Names visible to the template: taskSession, pluginManager, objectTypeUser and localizer.
        // Event templates also get event and status, which is EventHelper.mapState of the event's
        // state number.
        HashMap objects = new HashMap();
        objects.put("taskSession", taskSession);
        objects.put("pluginManager",pluginManager );
        objects.put("objectTypeUser",ObjectType.USER );
        objects.put("localizer",Localizer.getInstance() );
        if ( !isTaskTemplate) {
          objects.put("event", event);
          objects.put("status", EventHelper.mapState(event.getState().toInt()));
        }

        HashMap vars = new HashMap();
        JavaScriptUtil.processTemplate(writer, in, fileName, objects, vars);
      } finally {
        in.close();
      }
      // The text is taken from writer.toString, and the callers in this class pass a StringWriter,
      // whose toString is the written text. Any exception is logged with the file name and gives
      // null.
      writer.flush();
      return writer.toString();
    } catch (Exception e) {
        _log.error(" exception occurred in loading template file :" + fileName, e);
    }
    return null;
  }

  // The following method calls executeTaskSearch(...) to populate the
  // task list details section with the appropriate values.
  //  It is thus called implicitly by the TaskHandler.
  public Vector getTaskList( ) {
    try{
        if (!isShowTaskListOnLoad()
        && (requestType & TASK_LIST_REQUEST) == 0
        )
        return null;
      // Only the TASK_LIST_REQUEST bit, which any search criteria setter sets, lets a list be
      // built; without it the result is null even when the list is configured to show on load.
      if ((requestType & TASK_LIST_REQUEST) == 0) return null;
      // The performed-on filter needs both type and name. An unknown type, or an object that is
      // not found, returns null without searching.
      boolean applyPerformedOnFilter =  objectName != null && objectType != null;
      String curPerformedOnFilter = null;
      if (applyPerformedOnFilter) {
        ObjectType objType = ObjectType.fromString(objectType);
        if (objType == null ) return null;
        ManagedObjectProvider provider = InternalServiceAccessor.getManagedObjectProvider(_taskSession.getIMSEnvironment(),  objType);
        ManagedObject obj = provider.findManagedObject(objectName, null );
        if (obj == null ) return null;

        // The filter text is the type's friendly name, then PERFORMED_ON_DEMILITER, then the
        // object's unique name.
        curPerformedOnFilter = objType.getFriendlyName() + PERFORMED_ON_DEMILITER + obj.getUniqueName();
      }

      // Default cap of 1000 rows, kept when MaxmiumReturnRows is null or not an integer.
      int maxRows = 1000;
      try {
          maxRows = Integer.parseInt(MaxmiumReturnRows);
      } catch (Exception e) {}
      // A filter is applied exactly when its field is non-null. The date filter applies when
      // either bound is set, and the session locale drives date parsing.
      return executeTaskSearch (userId != null, userId, taskName != null, taskNameOp, taskName, status != null, status,
                             priority != null, priority,
                             applyPerformedOnFilter, curPerformedOnFilter,
                             submittedAfter != null || submittedBefore != null,  submittedAfter, submittedBefore, _taskSession.getLocale(), maxRows );
    }catch(Exception e){
        _log.error( "ViewRuntimeTasks: exception occurred in retrieving task list, exception is" + e.getMessage());
    }
    return null;
  }

  public Map getEventDetailsPlugins( ) {
      // Returns null unless an event id or a cancel flag set EVENT_DETAILS_REQUEST. Otherwise it
      // returns only the visible plugins, each initialized with the event id and keyed by plugin
      // tag; a plugin that throws is logged and left out.
      if((requestType & EVENT_DETAILS_REQUEST) != 0){
    HashMap eventPlugins = pluginManager.getEventPlugins();
    HashMap plugins = new HashMap();
    Iterator it = eventPlugins.keySet().iterator();
    while (it.hasNext()) {
      String key = (String) it.next();
      try {
        ViewRuntimeTasksEventHandlerPluginBase  eh =
                     (ViewRuntimeTasksEventHandlerPluginBase )eventPlugins.get(key);
        if (eh.isVisible()) {
          eh.init(this, eventDetails_eventid);
          plugins.put(key, eh);
        }
      }catch(Exception e){
          _log.error(" exception occurred in retrieving event plugins", e);
      }
    }
    return plugins;
      }
    return null;
  }

  public Map getTaskDetailsPlugins( ) {
      // Same as getEventDetailsPlugins, for task plugins initialized with the task id.
      if((requestType & TASK_DETAILS_REQUEST) != 0){
          HashMap taskPlugins = pluginManager.getTaskPlugins();
          HashMap plugins = new HashMap();
            Iterator it = taskPlugins.keySet().iterator();
            while (it.hasNext()) {
                String key =  (String) it.next();
                try {
                    ViewRuntimeTasksTaskHandlerPluginBase  th =
                                    (ViewRuntimeTasksTaskHandlerPluginBase )taskPlugins.get(key);
                    if (th.isVisible()) {
                        th.init(this, taskDetails_taskid );
                        plugins.put(key, th);
                    }
                }catch(Exception e){
                    _log.error(" exception occurred in retrieving task plugins, exception is" + e.getMessage());
                }
            }
            return plugins;
      }
    return null;
  }

  public String getTaskTemplateContents( ) {
      // Returns null unless a non-blank task id set TASK_DETAILS_REQUEST.
      if((requestType & TASK_DETAILS_REQUEST) == 0) {
          return null;
      }

      try {
          TaskSession taskSession = getTaskSession(taskDetails_taskid);
          // Cancel is tried before resubmit. It needs the cancel scope, canCancel, and a task
          // event whose cancellation_requested attribute is not true. Resubmit runs only when
          // cancel was not asked for or not allowed, and it needs the resubmit scope and canRetry.
          if (cancelTask || resubmitTask) {
              if (cancelTask &&  inScope(getCancelScope(), taskSession) && taskSession.canCancel()
                &&
                !("true".equalsIgnoreCase(taskSession.getTaskEvent().getAttribute(
                    "cancellation_requested")))
                ) {
                  taskSession.cancel();
              }
              else if (resubmitTask  && inScope(getResubmitScope(), taskSession ) && taskSession.canRetry()) {
                  taskSession.retry();
              }
          }
          // The rendered output is wrapped in CDATA, and null or empty output gives null.
          StringWriter writer = new StringWriter();
          String templateContents= getTemplateContents(writer, pluginManager, taskSession, true);
          writer.close();
          if (templateContents == null || templateContents.equals("")) {
              return null;
          }
          return "<![CDATA[" + templateContents + "]]>";
      } catch (Exception e) {
          // Exceptions are logged and give null, so the page shows no details.
          _log.error("exception occurred in retrieving tasksession: " + e.getMessage());
      }
      return null;
  }
  public  String getEventTemplateContents( ) {
      // Returns null unless EVENT_DETAILS_REQUEST is set.
      if((requestType & EVENT_DETAILS_REQUEST) == 0) {
          return null;
      }
      try {
          IMSEvent event = getEvent(eventDetails_eventid);

          // Scope is checked against the event's task session, while canCancel, canRetry and
          // cancellation_requested are read from the event itself; cancel takes precedence over
          // retry, as in getTaskTemplateContents.
          if (cancelEvent || resubmitEvent) {
              TaskSession taskSession = event.getTaskSession();
              if (cancelEvent && inScope(getCancelScope(), taskSession) && event.canCancel()
                && !("true".equalsIgnoreCase(event.getAttribute("cancellation_requested")))
                ) {
                  event.cancel();
              } else if (resubmitEvent && inScope(getResubmitScope(), taskSession) && event.canRetry()) {
                  event.retry();
              }

          }
          StringWriter writer = new StringWriter();
          String templateContents= getTemplateContents(writer, pluginManager, event,  false);
          writer.close();
          if (templateContents == null || templateContents.equals("")) {
              return null;
          }
          return "<![CDATA[" + templateContents + "]]>";
      } catch (Exception e) {
          _log.error("exception occurred in retrieving event: " + e.getMessage());
      }
      return null;
  }

  //The next 4 methods expose the schema objects of this tab handler.
  //  Their attributes are read through the getters and set through the setters below,
  //  named after the schema attributes defined in getSchema()
  public ViewRuntimeTasksTabHandler getSearchCriteria(){  return this;}
  public ViewRuntimeTasksTabHandler getTaskDetails(){     return this;}
  public ViewRuntimeTasksTabHandler getEventDetails() {     return this;}

  public ViewRuntimeTasksTabHandler getTaskNameOp(){
    return this;
  }

  public void setTaskId(String value){
    // Blank ids are ignored and leave the TASK_DETAILS_REQUEST bit unset.
    if (value != null && !value.trim().equals("")) {
      requestType |= TASK_DETAILS_REQUEST;
      taskDetails_taskid = value;
    }
  }
    public void setResubmitTask(String value){
        // Any value other than true, ignoring case, leaves the flag as it was; the flag never
        // switches back to false.
        if ("true".equalsIgnoreCase(value))
            resubmitTask = true;
    }

    public void setCancelTask(String value) {
        if ("true".equalsIgnoreCase(value))
            cancelTask = true;
    }



  public void setEventId(String value){
    if (value != null && !value.trim().equals("")) {
      requestType |= EVENT_DETAILS_REQUEST;
      eventDetails_eventid = value;
    }
  }
    public void setResubmitEvent(String value){
        if ("true".equalsIgnoreCase(value))
            resubmitEvent = true;
    }

    public void setCancelEvent(String value) {
        // Unlike setCancelTask, this also sets EVENT_DETAILS_REQUEST, so a cancel request turns on
        // event details even without an event id.
        if ("true".equalsIgnoreCase(value)) {
        requestType |= EVENT_DETAILS_REQUEST;
            cancelEvent = true;
        }
    }



  // Some setters to decouple the methods
  public void setInitiatedBy(String value){
  	// Stores the resolved unique name, which is null for empty input and empty when no user
  	// matches; an empty value later makes the search record 3068.
  	userId = getUniqueNameForUser(value);
    requestType |= TASK_LIST_REQUEST;
  }

  public void setShowApprovalTasks(String value){
  	 showApprovalTasks = "true".equalsIgnoreCase(value);
  }

  /**
   * Only stores the flag; executeTaskSearch turns it into the archive mode.
   */
  public void setShowArchiveDB(String value){
  	  showArchiveDB = "true".equalsIgnoreCase(value);
  }

   public void setShowUnsubmittedTasks(String value){
  	  showUnsubmittedTasks = "true".equalsIgnoreCase(value);
  }


  public void setApprovedByUserID(String value){
  	// Resolves the approver the same way as setInitiatedBy and requests a task list.
  	approver = getUniqueNameForUser(value);
    requestType |= TASK_LIST_REQUEST;
  }
  /**
   * Each of these setters records its value and requests a task list, even when the value is null.
   */
  public void     setPerformedOnObjectType(String value) { objectType = value; requestType |= TASK_LIST_REQUEST;}
  public void     setPerformedOnObjectFriendlyName(String value){ objectName = value; requestType |= TASK_LIST_REQUEST;}

  public void setTaskName(String value){
    taskName = value;
    requestType |= TASK_LIST_REQUEST;
  }
  public void setStatus(String value){
  	status = value;
    requestType |= TASK_LIST_REQUEST;
  }

  public void setPriority(String value){
     // Values other than Low, Medium or High leave priority unchanged, or null if it was never
     // set, yet they still request a list; for example, High stores 6.
     if (value != null) {
       if ("Low".equalsIgnoreCase(value)){
        priority =  "2";
       } else if ("Medium".equalsIgnoreCase(value)) {
        priority =  "4";
       } else if ("High".equalsIgnoreCase(value)){
       	priority =  "6";
       }
     }
     requestType |= TASK_LIST_REQUEST;
  }

  public void setSubmittedAfter(String value){
  	submittedAfter = value;
    requestType |= TASK_LIST_REQUEST;
  }
  public void setSubmittedBefore(String value){
  	submittedBefore = value;
    requestType |= TASK_LIST_REQUEST;
  }

  public void setMaxmiumReturnRows(String value) {
    // Does not request a task list by itself.
    MaxmiumReturnRows = value;
  }

  // AND THESE ARE FOR THE TASKNAME radio buttons
  public void setEquals(String value){
    // Stores the operator's friendly name, which addFilter later parses with
    // OperatorType.fromString.
    if ("true".equalsIgnoreCase(value)) {
      taskNameOp = OperatorType.EQUALS.getFriendlyName();
    }
  }

  public void setContains(String value){
    if ("true".equalsIgnoreCase(value)) {
      taskNameOp = OperatorType.CONTAINS.getFriendlyName();
    }
  }

  public void setStartsWith(String value){
    if ("true".equalsIgnoreCase(value)) {
      taskNameOp = OperatorType.STARTSWITH.getFriendlyName();
    }
  }

  public void setEndsWith(String value){
    if ("true".equalsIgnoreCase(value)) {
      taskNameOp = OperatorType.ENDSWITH.getFriendlyName();
    }
  }

   public String getSubjectsObjectTypeFriendlyName() {
    // Reads the friendly name of the session subject's object type; the session must have a
    // subject.
    ManagedObject mo = _taskSession.getSubject();
    ObjectType    ot = mo.getObjectType();
    return ot.getFriendlyName();
  }

    public void pushNestingStack(String taskId){
        // Null ids are rejected so that the stack holds only strings; peek and pop below return
        // null on an empty stack instead of throwing.
        if (taskId == null) {
            throw new IllegalArgumentException();
        }
        nestingStack.push(taskId);
    }

    public String peekNestingStack (){
        try {
           return (String)nestingStack.peek();
        }
        catch (EmptyStackException e) {
            return null;
        }
    }

    public String popNestingStack(){
        try {
           return (String)nestingStack.pop();
        }
        catch (EmptyStackException e) {
            return null;
        }
    }
    
    public void setArchiveMode(String v) {
      // Only the string 1 selects the archive database; any other value, null included, selects
      // runtime.
      if ("1".equals(v)) { runtimeMode = false;}
      else { runtimeMode = true; }
    }
    
    public String getArchiveMode() {
      // Reports the mode in the same 0 or 1 form that setArchiveMode takes.
      if (runtimeMode) return "0"; else return "1";
    }
    
    public boolean isRuntimeMode() {
      return runtimeMode;
    }
    
    /**
     * isRuntimeDatabase and isArchiveDatabase are both read from runtimeMode.
     */
    public boolean isRuntimeDatabase() {
      return isRuntimeMode();
    }
    
    public boolean isArchiveDatabase() {
      return ! isRuntimeMode();
    }
    
    public com.talbevel.ims.persistence.PersistenceProvider getPersistenceProvider() throws Exception {
        // The provider is chosen on each call from runtimeMode, so a mode change affects every
        // later lookup on this handler.
        if (isRuntimeDatabase()) {
            return PersistenceProviderFactory.getPersistenceProvider(_taskSession.getIMSEnvironment());
        } else {
            return PersistenceProviderFactory.getArchivePersistenceProvider(_taskSession.getIMSEnvironment());
        }
    }

    // validates the mandatory fields
    @Override
    public void dataValidate() throws Exception {

        // set TaskSession CronTask attibute
        if (SCHEDULE_OPTION_NONE.equals(getScheduleOption())) {
            // Option none stores 0; create, modify or any other value, null included, stores 1.
            // The attribute is set before the base validation runs.
            _taskSession.setTransientAttribute(CRON_TASK, "0");
        } else {
            _taskSession.setTransientAttribute(CRON_TASK, "1");
        }
        super.dataValidate();

    }

    public TimeZone getScheduleTimeZone() {
        return scheduleTimeZone;
    }

    public void setScheduleTimeZone(TimeZone scheduleTimeZone) {
        this.scheduleTimeZone = scheduleTimeZone;
    }

    @Override
    public void generateEvents()
    throws Exception
    {
        // Only logs; this handler generates no events of its own.
        logger.debug("TaskRecurrenceTabHandler: generateEvents");
    }

    public void validateInput(String min, String unit) throws Exception {
        // Always checks against key 11014 with an upper bound of 59; the unit decides the lower
        // bound in validate.
        this.validate("11014", min, unit, MINUTE_DEFAULT_ACCPTABLE_VALUE);
    }


    private void validate(String key, String data, String unit, int acceptableVal) {
        // Null data is not checked. For key 11014 with unit seconds the range is 30 to
        // acceptableVal, and a value outside it reports 11014; otherwise the range is 1 to
        // acceptableVal and reports 11013. For example, 20 seconds reports 11014 and 0 minutes
        // reports 11013.
        try {
            if (data != null) {
                int val = Integer.parseInt(data);
                if( key.equals("11014") && (unit.equals("seconds"))) {
                    if (val < 30 || val > acceptableVal) {
                        // add error message to the taskssesion
                        Object[] param = new Object[0];
                        TaskErrorObject taskError = new TaskErrorObject(key, param,
                        "",ProcessStep.DATAVALIDATE,ErrorLevel.ERROR, _tagName);
                        _taskSession.addErrorObject(taskError);
                    }
                } else {
                    if (val < 1 || val > acceptableVal) {
                        // add error message to the taskssesion
                        Object[] param = new Object[0];
                        TaskErrorObject taskError = new TaskErrorObject("11013", param,
                        "",ProcessStep.DATAVALIDATE,ErrorLevel.ERROR, _tagName);
                        _taskSession.addErrorObject(taskError);
                    }
                }
            }
        } catch(Exception e) {
            // Non-numeric data, or a null unit with key 11014, throws and is reported as 11013; a
            // failure to add that error is ignored.
            try {
                // add the invalid error message for : seconds/minutes
                Object[] param = new Object[0];
                TaskErrorObject taskError = new TaskErrorObject("11013", param,
                                                                "",ProcessStep.DATAVALIDATE,ErrorLevel.ERROR, _tagName);
                _taskSession.addErrorObject(taskError);
            } catch (Exception e1) {}
        }
    }


}
