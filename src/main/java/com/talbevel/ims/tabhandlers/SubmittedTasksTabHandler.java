package com.talbevel.ims.tabhandlers;

import com.talbevel.idmutils.Localizer;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.exception.SubjectNotSetException;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.persistence.TaskSearchResultRow;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.tews6.SchemaAttribute;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.ims.tews6.SchemaModKeyObject;
import com.talbevel.ims.tews6.SchemaObject;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.ims.util.JavaScriptUtil;
import com.talbevel.ims.util.ManagedObjectUtil;
import com.talbevel.ims.util.TaskSessionSequence;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.search.SearchExpression;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Tab handler for the submitted-tasks page. Setters driven by request parameters set request-type
 * bits, and the getters return a view only when its bit is set.
 */
public class SubmittedTasksTabHandler extends TabHandlerBase
{

	//
	//	  Global constant for serializable implementation
	//

	private static final long serialVersionUID = 8183206956429891295L;

	 //
	 // Schema modifier key value used for the task list schema object.
	 //
	private static final int PLUGIN_SCHEMA_MODKEY = 0x0f;

	//
	//	  Request types -- we set some bits depending on the Request parameters.
	//	  We use this to determine which views we should return.
	//
	private static final int TASK_DETAILS_REQUEST = 0x01;
	private static final int EVENT_DETAILS_REQUEST = 0x02;
	private static final int TASK_LIST_REQUEST = 0x04;

	//
	//	  Set when a validation error or an exception has been reported
	//	  during the current search; suppresses the search itself.
	//
	private boolean errors = false;

	//
	//	  Local strings for: eventid
	//
	private String eventDetails_eventid = "";

	//
	//	  Local string for: taskid
	//
	private String taskDetails_taskid = "";

	//
	//	  Local counter: request flags
	//
	private int requestType = 0x00;

	//
	//	  Local variable for: Plugin Manager object
	//
    private SubmittedTasksPluginManagerBase pluginManager;

	//
	//	  Local list of task history filters
	//
	private String userId;
	private String taskName;
	private String taskNameOp;
	private String status;
	private String priority;
	private String submittedAfter;
	private String submittedBefore;
	/**
	 * The raw text is parsed only when the search runs, in getTaskList.
	 */
	private String MaxmiumReturnRows;
	private boolean showUnsubmittedTasks = false;
	private boolean showApprovalTasks = false;
	private boolean showArchiveDB = false;
	private String approver;
	private String objectType;
	private String objectName;

	// The following attributes are handler config attributes
	public static String PREFIX = "page.submittedtasks";

	//
	//	  Flag to indicate if performed by is turned on
	//

	public static String PERF_BY = "performedBy";
	public static String PERF_ON = "performedOn";
	public static String APPROVED_BY = "approvedBy";

	//
	//    Flag to indicate if show archive db is turned on
	//
	public static String SHOW_ARCHIVE_DB = "showArchiveDB";


	//
	//	  Flag to indicate if task list should be shown on load
	//
	public static String DISPLAY_LIST_ON_LOAD = "displayListOnLoad";

	//
	//	  Flag to indicate if Audit Events should be shown on this page
	//
	public static String SHOW_AUDIT_EVENTS = "showAuditEvents";

	//
	//	  Flag to indicate if search on task-id is allowed
	//
	public static String ALLOW_TASKID_SEARCH = "allowTaskIdSearch";

	//
	// Flag to indicate if the custom column is allowed
	//
	public static String ALLOW_CUSTOM_COLUMN = "allowCustomColumn";


	//
	// Heading for the custom column
	//
	public static String CUSTOM_COLUMN_HEADING = "customColumnHeading";

	//
	// Attribute value for the custom column
	//
	public static String CUSTOM_COLUMN_ATTRIBUTE = "customColumnAttribute";

	//
	// Delimiter used for passing PerformedOnUser/Group value
	//
	public static String PERFORMED_ON_DEMILITER = "::";

	//
	// Flag to indicate if search on task sequencing is allowed (applicable only when IMS task sequencing enabled)
	//
	public static String ALLOW_SEQUENCE_SEARCH = "allowSequenceSearch";

	public static Logger _log = null;

	// scope for cancel task
	public static final String NOTALLOWED = "NotAllowed";
	public static final String YOURS = "Yours";
	public static final String USERSCOPE = "UserScope";
	public static final String ANYONE = "Anyone";
	public static final String CANCEL_SCOPE = "cancelScope";
	public static final String RESUBMIT_SCOPE = "resubmitScope";

	static
	{
		_log = Logger.getLogger("ims.SubmittedTasks");
	}

	//
	//	  Initialize method.
	//		Here we create the plugin manager.
	//
	private void tewsInitialize()
	{
		pluginManager = new SubmittedTasksPluginManagerBase(this);
	}

	// convenience constants for XML Schema generation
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
	 *	Should the work item details link be disabled
	 *	Return false for work items that are claimed by another user
	 */
	public boolean isWorkItemAvailable() {
		// Only approval tasks are checked, so any other task always counts as available.
		if (_taskSession.getTask().getActionType().isApproval()) {
			int availability = UtilMethods.getWorkItemAvailability(_taskSession);
			// 0: available, 1: claimed by the current user
			return ((availability == 0) || (availability == 1));
		}
		return true;
	}

	public User getUser() throws SubjectNotSetException, Exception
	{
		return (User)_taskSession.getSubject();
	}

	/*
	 * Returns the uniqueName of the subject for this task
	 */
	public String getSubjectUniqueName() throws SubjectNotSetException, Exception
	{
		return _taskSession.getSubject().getUniqueName();
	}

	// private convenience constants
	private static final String DATE_FORMAT_STRING = "MM/dd/yyyy H:mm";

	// in/out variable for: cancelTask
	private boolean cancelTask = false;

	// in/out variable for: resubmitTask
	private boolean resubmitTask = false;

	// in/out variable for: cancelEvent
	private boolean cancelEvent = false;

	// in/out variable for: resubmitEvent
	private boolean resubmitEvent = false;

	/**
	 * Determines whether this tab shows the history of a subject, i.e. the task
	 * has a subject and is neither a self-subject nor an approval task
	 *
	 * @return boolean value
	 */
	public boolean isUserHistoryTab()
	{
		// True only when the subject has an object type other than NONE and the task is neither
		// self-subject nor an approval task.
		ManagedObject mo = _taskSession.getSubject();
		ObjectType ot = mo.getObjectType();
		ActionType action = _taskSession.getTask().getActionType();
	    if(!ot.equals(ObjectType.NONE) && !action.isSelfSubject() && !action.isApproval())
	    	return true;
	    else return false;
	}



	// scope for cancel task
	private String cancel_scope=null;
	// scope for resubmit task
	private String resubmit_scope=null;
	/**
	 * This method returns the value of the "Performed By" flag from the handler config
	 *
	 * @return
	 */
	public boolean performedBy ()
	{
		// Only the exact value "1" enables the flag, and a missing key means false. The flag
		// methods below follow the same rule.
		if(getTHContext().getConfig().containsKey(PERF_BY) &&
		   getTHContext().getConfig().getString(PERF_BY).equals("1")) {
			return true;
		} else  return false;
	}

	/**
	 * This method returns the value of the "Performed On" flag from the handler config
	 *
	 * @return
	 */
	public boolean performedOn ()
	{
		if(getTHContext().getConfig().containsKey(PERF_ON) && getTHContext().getConfig().getString(PERF_ON).equals("1"))
			return true;
		else return false;
	}

	/**
	 * This method returns the value of the "Approvals Tasks By" flag from the handler config
	 *
	 * @return
	 */
	public boolean approvalTasksBy()
	{
		if(getTHContext().getConfig().containsKey(APPROVED_BY) && getTHContext().getConfig().getString(APPROVED_BY).equals("1"))
			return true;
		else return false;
	}

	/**
	 * This method returns the value of the "showArchiveDB" flag from the handler config
	 *
	 * @return
	 */
	public boolean showArchiveDB()
	{
		if(getTHContext().getConfig().containsKey(SHOW_ARCHIVE_DB) && getTHContext().getConfig().getString(SHOW_ARCHIVE_DB).equals("1"))
			return true;
		else return false;
	}

	/**
	 * This method returns the value of the "Show task list on load" flag from the handler config
	 *
	 * @return
	 */
	public boolean isShowTaskListOnLoad()
	{
		if(getTHContext().getConfig().containsKey(DISPLAY_LIST_ON_LOAD) && getTHContext().getConfig().getString(DISPLAY_LIST_ON_LOAD).equals("1"))
			return true;
		else return false;
	}

	/**
	 * This method returns the value of the "Allow task-id search" flag from the handler config
	 *
	 * @return
	 */
	public boolean isShowTaskIdAllowed()
	{
		if(getTHContext().getConfig().containsKey(ALLOW_TASKID_SEARCH) && getTHContext().getConfig().getString(ALLOW_TASKID_SEARCH).equals("1"))
			return true;
		else return false;
	}

	/**
	 * This method returns whether task sequence search is allowed
	 *
	 * @return
	 */
	public boolean isShowSequenceAllowed()
	{
		// sequencing disabled: no further processing required
		if(!UtilMethods.isSequenceEnabled())
			return false;

		// otherwise it depends on whether task sequencing is enabled for the environment
		try{
			return TaskSessionSequence.isTaskSequenceEnabled(_taskSession.getIMSEnvironment());
		}catch(Exception e){
			_log.error("Failed to check if task sequence enabled", e);
			return true;
		}
	}
	/**
	 * Get the Cancel Task Scope
	 */
	public String getCancelScope(){
		// The configured scope is read once and cached for this handler. It defaults to "Yours"
		// when the key is absent.
		if (cancel_scope==null){
			if (getTHContext().getConfig().containsKey(CANCEL_SCOPE))
				cancel_scope = getTHContext().getConfig().getString(CANCEL_SCOPE);
			else
				cancel_scope = YOURS;
		}
		return cancel_scope;
	}

	/**
	 * Get the Resubmit Task Scope
	 */
	public String getResubmitScope(){
		if (resubmit_scope==null){
			if (getTHContext().getConfig().containsKey(RESUBMIT_SCOPE))
				resubmit_scope = getTHContext().getConfig().getString(RESUBMIT_SCOPE);
			else
				resubmit_scope = YOURS;
		}
		return resubmit_scope;
	}

	/**
	 * Check if the task is within resubmit/cancel Task scope
	 */
	public boolean inScope(String scope, TaskSession taskSession){
		// "NotAllowed" always denies and "Anyone" always allows. Any other value, including
		// unknown strings, falls through to the checks below.
		if (NOTALLOWED.equals(scope))
			return false;
		// anyone can resubmit or cancel.
		else if (ANYONE.equals(scope))
			return true;
		// Any exception during the check, such as a missing administrator, counts as out of scope.
		try{
			// yours can only resubmit/cancel if the administrator of the specified task is the same as current task's.
			if (YOURS.equals(scope))
				return _taskSession.getAdministrator().getUniqueName().equalsIgnoreCase(taskSession.getAdministrator().getUniqueName());
			// user scope can only resubmit/cancel if this taskSession's administrator has a capability over that task.
			else{
				// Every scope other than "Yours" asks the security provider whether the current
				// session's administrator can execute the task on the other task's administrator.
				Vector objs = new Vector();
				objs.add(taskSession.getAdministrator());
				return getTHContext().getSecurityProvider().canAdminExecuteTaskOnObjects(_taskSession.getTSContext(),objs);
			}
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * Make the task search using input parameters and return a Vector of task results
	 */
	public Vector executeTaskSearch(boolean applyUserFilter, String curUserFilter, boolean applyApproverFilter,
			 String curApproverFilter, boolean applyTaskNameFilter, String curTaskNameOp,
			 String curTaskNameFilter, boolean applyTaskStatusFilter, String curTaskStatusFilter,
			 boolean applyTaskPriorityFilter, String curTaskPriorityFilter,
			 boolean applyPerformedOnFilter, String curPerformedOnFilter,
			 boolean applyShowApprovalTasksFilter,
			 boolean showUnsubmittedTasks,
			 boolean applyDateRangeFilter, String curStartDateFilter,
			 String curEndDateFilter, Locale locale, int maxRows)
		throws Exception
	{
	    // This overload always searches the runtime database, because it passes false for
	    // showArchiveDB.
	    return executeTaskSearch(applyUserFilter, curUserFilter, applyApproverFilter, curApproverFilter,
	    					applyTaskNameFilter, curTaskNameOp, curTaskNameFilter, applyTaskStatusFilter, curTaskStatusFilter,
	    					applyTaskPriorityFilter, curTaskPriorityFilter, applyPerformedOnFilter, curPerformedOnFilter,
	    					applyShowApprovalTasksFilter, false, showUnsubmittedTasks , applyDateRangeFilter, curStartDateFilter,
	    					curEndDateFilter, locale, maxRows);
	}

	public Vector executeTaskSearch(boolean applyUserFilter, String curUserFilter, boolean applyApproverFilter,
			 String curApproverFilter, boolean applyTaskNameFilter, String curTaskNameOp,
			 String curTaskNameFilter, boolean applyTaskStatusFilter, String curTaskStatusFilter,
			 boolean applyTaskPriorityFilter, String curTaskPriorityFilter,
			 boolean applyPerformedOnFilter, String curPerformedOnFilter,
			 boolean applyShowApprovalTasksFilter, boolean showArchiveDB,
			 boolean showUnsubmittedTasks,
			 boolean applyDateRangeFilter, String curStartDateFilter,
			 String curEndDateFilter, Locale locale, int maxRows)
		throws Exception
	{
		// The task-id, sequence and description filters are always off in this overload.
		return executeTaskSearch(applyUserFilter, curUserFilter, applyApproverFilter, curApproverFilter, false, "",
			 applyTaskNameFilter, curTaskNameOp, curTaskNameFilter, applyTaskStatusFilter, curTaskStatusFilter,
			 applyTaskPriorityFilter, curTaskPriorityFilter, applyPerformedOnFilter, curPerformedOnFilter,
			 applyShowApprovalTasksFilter,showArchiveDB, showUnsubmittedTasks,
			 applyDateRangeFilter, curStartDateFilter, curEndDateFilter, locale, maxRows,
			 false, "", "", false, "" ,"");
	}

	public Vector executeTaskSearch(boolean applyUserFilter, String curUserFilter, boolean applyApproverFilter,
			 String curApproverFilter, boolean applyTaskIdFilter, String curTaskIdFilter, boolean applyTaskNameFilter, String curTaskNameOp,
			 String curTaskNameFilter, boolean applyTaskStatusFilter, String curTaskStatusFilter,
			 boolean applyTaskPriorityFilter, String curTaskPriorityFilter,
			 boolean applyPerformedOnFilter, String curPerformedOnFilter,
			 boolean applyShowApprovalTasksFilter, boolean showArchiveDB,
			 boolean showUnsubmittedTasks,
			 boolean applyDateRangeFilter, String curStartDateFilter,
			 String curEndDateFilter, Locale locale, int maxRows,
			 boolean applySequenceFilter, String curSequenceFilter, String curTaskSeqOp,
			 boolean applyTaskDescFilter, String curTaskDescOp, String curTaskDescFilter)
		throws Exception
	{
		// The errors flag is shared by every addError call. It is reset here so that only
		// validation failures from this call can suppress the search below.
		errors = false; // initialize -- Ignore any previous errors
		// initialize search results
		Vector results = null;

		try
		{
			// The archive mode must be updated before getPersistenceProvider is called below,
			// because that call picks the runtime or archive provider from it. The mode also stays
			// set after this search, so later getTaskSession and getEvent calls read from the same
			// database.
			String envOid = _taskSession.getIMSEnvironment();

			// Update archive mode depending on whether this is checked (coming from UI)
			if (showArchiveDB)
				setArchiveMode("1");
			else
				setArchiveMode("0");

			// runtime or archive persistence provider, depending on the archive mode
			PersistenceProvider pp = getPersistenceProvider();

			// Now lets build up the list of filters and order clauses
			Vector filters = new Vector();
			Vector indexOrder = new Vector();
			// On a subject history tab, the user and approver filter values are always replaced by
			// the subject's unique name, whatever the caller passed.
			if(this.isUserHistoryTab())
			{
				// if tags are true then pick up the values indside
				if(applyUserFilter)
					curUserFilter = getSubjectUniqueName();
				if(applyApproverFilter)
					curApproverFilter = getSubjectUniqueName();
			}
			//check if there are any filters defined
			if(isUserHistoryTab() && !applyUserFilter && !applyApproverFilter && !applyPerformedOnFilter &&!applyTaskIdFilter){
				_log.warn("No filters defined for the tab.");
			    results = new Vector();
			   return results;
			}
			// for self-subject tasks only show tasks initiated by the current user and ignore the user filter
			ActionType action = _taskSession.getTask().getActionType();
			// Self-subject tasks are always restricted to the current user, and clearing
			// applyUserFilter makes any user filter value passed in irrelevant.
			if (action.isSelfSubject()){
				addFilter(filters, "user_dn", OperatorType.EQUALS.getDisplayName(), getUser().getUniqueName());
				// ignore other filters
				applyUserFilter = false;
			}

			_log.debug(" retrieving search filters... ");
			if(applyUserFilter)
			{
			        // getUniqueNameForUser returns "" when no user matches, and that empty name is
			        // still added as the user_dn filter value rather than reported as an error.
			        if((curUserFilter != null) && (curUserFilter.length() > 0))
			        {
					   // resolve to Unique name (could move above filter but cheaper here)
					   String uniqueName = "";
					   uniqueName = getUniqueNameForUser(curUserFilter);
					   _log.debug(" got user filter: "+uniqueName);
					   addFilter(filters, "user_dn", OperatorType.EQUALS.getDisplayName(), uniqueName);
				}
			    else
					addError("3068");
			}
			if(applyApproverFilter)
			{
				if((curApproverFilter != null) && (curApproverFilter.length() > 0))
					{
						_log.debug(" got approver filter: "+ curApproverFilter);
						addFilter(filters, "approved_by", OperatorType.EQUALS.getDisplayName(), getUniqueNameForUser(curApproverFilter));
					}
				else
						addError( "3093");
			}
			if(applySequenceFilter)
			{
				if((curSequenceFilter != null) && (curSequenceFilter.length() > 0))
				{
					_log.debug(" got Sequence filter: "+ curSequenceFilter);
					addFilter(filters, "numericSequence", curTaskSeqOp, curSequenceFilter);
				}
				else
					addError( "11000");
			}
			if(applyPerformedOnFilter)
			{
				if((curPerformedOnFilter != null) && (curPerformedOnFilter.length() > 0))
				{
					_log.debug(" got performed on filter: "+ curPerformedOnFilter);
					addFilter(filters, "performed_on", OperatorType.EQUALS.getDisplayName(), curPerformedOnFilter);
				}
				else
					addError(  "3094");
			}
			if(applyTaskNameFilter)
			{
				if((curTaskNameFilter != null) && (curTaskNameFilter.length() > 0))
				{
					// When the operator is null, the name filter is skipped without raising an
					// error, even though a name was supplied. The same holds for the description
					// filter below.
					if(curTaskNameOp != null)
					    addFilter(filters, "name", curTaskNameOp, curTaskNameFilter.toLowerCase());
				}
				else
					addError( "3069");
			}
			if(applyTaskDescFilter)
			{
				if((curTaskDescFilter != null) && (curTaskDescFilter.length() > 0))
				{
					if(curTaskDescOp != null)
					    addFilter(filters, "description", curTaskDescOp, curTaskDescFilter.toLowerCase());
				}
				else
					addError( "3504");
			}
			if(applyTaskIdFilter){
				// The id is stripped of every '*', trimmed and lowercased before the length check,
				// and at least 8 characters must remain. For example, "*ABCD1234*" becomes
				// "abcd1234" (8 characters) and is used as a STARTSWITH filter, while "abc*"
				// becomes "abc" and raises error 3086.
				if(curTaskIdFilter!=null && (curTaskIdFilter = curTaskIdFilter.replace("*","").trim().toLowerCase()).length()>7){ // at least 8 characters are needed for searching taskid.
					_log.debug(" Task ID entered is " + curTaskIdFilter);
					addFilter(filters, "tasksessionid", OperatorType.STARTSWITH.getDisplayName(), curTaskIdFilter);
				}else 	addError("3086");
			}
			if(applyTaskStatusFilter)
			{
				if((curTaskStatusFilter != null) && (curTaskStatusFilter.length() > 0))
				{
					// Status names are matched case-insensitively. Some statuses expand to several
					// "state" EQUALS filters, and the in-progress names add ten of them.
					_log.debug(" Task State is " + curTaskStatusFilter);

				    // if it is pending state, we add all the possible states that corresponds to pending
					if(curTaskStatusFilter.equalsIgnoreCase("Workflow in progress") ||
						curTaskStatusFilter.equalsIgnoreCase("In Progress") )
					{
						_log.debug("In CASE MATCHING PENDING");
						addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), Integer.toString(IMSState.INITIAL_STATE));
						addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), Integer.toString(IMSState.BEGIN_STATE));
						addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), Integer.toString(IMSState.PRE_STATE));
						addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), Integer.toString(IMSState.PENDING_STATE));
						addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), Integer.toString(IMSState.EXECUTING_STATE));
						addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), Integer.toString(IMSState.APPROVED_STATE));
						addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), Integer.toString(IMSState.POST_STATE));
						addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), Integer.toString(IMSState.PRIMARY_PENDING_STATE));
						addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), Integer.toString(IMSState.PRIMARY_COMPLETE_STATE));
						addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), Integer.toString(IMSState.SECONDARY_PENDING_STATE));
					}
					else if (curTaskStatusFilter.equalsIgnoreCase("Error")
							||(curTaskStatusFilter.equalsIgnoreCase("Failed")))
					{
						_log.debug("In CASE MATCHING FAILED");
								addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), Integer.toString(IMSState.INVALID_STATE));
					}
					else if (curTaskStatusFilter.equalsIgnoreCase("Completed"))
					{
						// work item completed or task completed now viewable from submitted task page
						_log.debug("In CASE MATCHING COMPLETED");
								addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), Integer.toString(IMSState.COMPLETED_STATE));
								addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), Integer.toString(IMSState.MARK_FOR_DELETION_STATE));
					}
					else if (curTaskStatusFilter.equalsIgnoreCase("Rejected by Workflow") ||
							curTaskStatusFilter.equalsIgnoreCase("Rejected"))
					{
						_log.debug("In CASE MATCHING REJECTED");
								addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), Integer.toString(IMSState.REJECTED_STATE));
					}
					else if (curTaskStatusFilter.equalsIgnoreCase("Cancelled"))
					{
						_log.debug("In CASE MATCHING CANCELLED");
								addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), Integer.toString(IMSState.CANCELLED_STATE));
					}
					else if (curTaskStatusFilter.equalsIgnoreCase("Partially Completed"))
					{
						_log.debug("In CASE MATCHING ABORTED");
								addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), Integer.toString(IMSState.TASK_ABORTED_STATE));
					}
					else if (curTaskStatusFilter.equalsIgnoreCase("Audited"))
					{
						_log.debug("In CASE MATCHING AUDITED");
						addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), Integer.toString(IMSState.AUDIT_STATE));
					}
					else if (curTaskStatusFilter.equalsIgnoreCase("Scheduled"))
					{
						_log.debug("In CASE MATCHING SCHEDULED");
						addFilter(filters, "state", OperatorType.EQUALS.getDisplayName(), Integer.toString(IMSState.SCHEDULED_STATE));
					}
					else
					{
						// An unrecognised status name is reported with the name as the message
						// argument, and this stops the search.
						_log.debug("In CASE INVALID Status name: "+ curTaskStatusFilter);
						addError("3404", curTaskStatusFilter);
					}
				}else
				{
					addError( "3070");
				}
			}
			else if(!showUnsubmittedTasks){
			    // With no status filter and unsubmitted tasks hidden, the state value selected by
			    // the "Audited" branch is excluded.
			    addFilter(filters, "state", OperatorType.NOT_EQUAL_TO.getDisplayName(), Integer.toString(IMSState.AUDIT_STATE));
			}
			if(applyTaskPriorityFilter)
			{
				if((curTaskPriorityFilter != null) && (curTaskPriorityFilter.length() > 0))
				{
					addFilter(filters, "priority", OperatorType.EQUALS.getDisplayName(), curTaskPriorityFilter);
				}
				else
					addError( "3095");
			}
			if(applyDateRangeFilter)
			{
				// An unparsable start or end time records its own error, but the other bound is
				// still checked, so both errors can be reported at once.
				Timestamp startDate = convertDateTime(curStartDateFilter, locale);
			    if (startDate!=null){
				_log.debug("STARTDATE is "+ startDate);
				addFilter(filters, "created_time", OperatorType.GREATER_THAN_OR_EQUAL.getDisplayName(),startDate.toString());
			    }else if (curStartDateFilter != null) addError("3072");
				Timestamp endDate = convertDateTime(curEndDateFilter, locale);
			    if (endDate!=null){
				_log.debug("End Date specified - " + endDate);

				// check for validity of end date vs start date
				if(startDate!=null && endDate!=null && startDate.compareTo(endDate)>0)
					addError("3066");
				// the end time is exclusive (<), so one minute is added to it
				// to include tasks created within the last minute of the range.
				Calendar cal = Calendar.getInstance();
				// Example: an end of 17:30 becomes "created_time < 17:31", so a task created at
				// 17:30:45 is still included. The start-after-end check above runs on the
				// unshifted end time.
				cal.setTime(endDate);
				cal.add(Calendar.MINUTE, 1);
				endDate = new Timestamp(cal.getTime().getTime());
				addFilter(filters, "created_time", OperatorType.LESS_THAN.getDisplayName(),endDate.toString());
			    }
			    else if (curEndDateFilter != null)
				    addError("3073");
			}

			// only search if no errors generated -- errors are logged and a flag set
			if (errors == false)
			{
				_log.debug(" calling searchTasks.. ");
				// The row limit is applied by the provider before approval rows are removed below,
				// so fewer than maxRows rows can come back even when more tasks match.
				results = pp.searchTasks(envOid, filters, indexOrder, maxRows);
				if(results != null){
					if(!applyShowApprovalTasksFilter){
					    Iterator i = results.iterator();
						while (i.hasNext()) {
						    TaskSearchResultRow tsr = (TaskSearchResultRow)i.next();
						    // Approval rows are dropped here after the query rather than through a
						    // filter, based on each row's unmarshalled action type.
						    if (ActionType.unmarshall(tsr.getActionType()).isApproval()) {
							i.remove();
						    }
						}
					}

					String count = Integer.toString(results.size());
					_log.debug(" searchTasks returned  "+ count +" rows");
				}else
					_log.debug(" searchTasks returned null result set");
			}
		}
		catch(com.talbevel.ims.exception.IMSException e)
		{
			// see if it is our exception
			addIMSException(e);
			// An IMSException is reported through its localized message, and any other exception
			// as error 3071 with its message. Either way the errors flag is set, and results is
			// returned as whatever was assigned before the failure, usually null.
			_log.debug(e);
		}
		catch(Exception e)
		{
			// get message from exception
			addError("3071",e.getMessage());
			_log.debug(e);
		}
		// returns the vector
		return results;
	}

	/**
	 * This method retrieves the task session based on the task id.
	 *
	 * @param taskId    task identifier
	 * @return          task session
	 * @throws Exception
	 */
	public TaskSession getTaskSession(String taskId)
		throws Exception
	{
		try
		{
			// The provider depends on the archive mode left by the last executeTaskSearch call. On
			// failure, error 3071 is recorded and null is returned instead of throwing.
			_taskSession.getIMSEnvironment();

			// runtime or archive persistence provider, depending on the archive mode
			PersistenceProvider pp = getPersistenceProvider();

			// Fetch the task
			return pp.queryTaskSession(taskId);

		}
		catch(Exception  e)
		{
			// get message from exception
			addError( "3071", e.getMessage());
			_log.debug(e);
		}
		return null;
	}
	/**
	 * This method retrieves the event based on the event id.
	 *
	 * @param eventId    event identifier
	 * @return          IMS event
	 * @throws Exception
	 */
	public IMSEvent getEvent(String eventId)
		throws Exception
	{
		try
		{
			_taskSession.getIMSEnvironment();

			// runtime or archive persistence provider, depending on the archive mode
			PersistenceProvider pp = getPersistenceProvider();

			// Fetch the event
			return pp.queryEvent(eventId);

		}
		catch(Exception  e)
		{
			// get message from exception
			addError( "3071", e.getMessage());
			_log.debug(e);
		}
		return null;
	}

	private Date convertDate(String dateString, Locale locale)
	{
		try
		{
			java.util.Date d = DateFormat.getDateInstance(DateFormat.SHORT, locale).parse(dateString);
			return new Date(d.getTime());
		}
		catch(ParseException e)
		{
			return null;
		}
	}

	/**
	 * Parses with the locale's display date-time pattern and returns null when the text does not
	 * match that pattern.
	 */
	private Timestamp convertDateTime(String dateString, Locale locale)
	{
		try
		{
			if (dateString == null)
				return null;
			SimpleDateFormat df = new SimpleDateFormat(
					getDateTimeDisplayPattern(locale));
			java.util.Date d = df.parse(dateString);
			return new Timestamp(d.getTime());
		}
		catch(ParseException e)
		{
			return null;
		}
	}

	/**
	 * The operator is a string that OperatorType.fromString turns back into a type, so callers
	 * must pass a form it accepts.
	 */
	public void addFilter(Vector searchFilters, String attribute,
	       String operator, String filter)
	{
		// add the filter
		OperatorType opType = OperatorType.fromString(operator);
		_log.debug(" addFilter attribute operator filter" + attribute + operator+filter);
		SearchExpression exp = new SearchExpression(attribute, opType, filter);
		searchFilters.add(exp);
	}

	/**
	 * Returns the user's unique name. Returns "" when the lookup finds no user, and null when the
	 * input is null or empty or when any lookup step throws. Failures are logged, not thrown.
	 */
	private String getUniqueNameForUser(String user)
	{
	  String uniqueName = null;
	  try
	  {
	    User userObj = null;
	    // is it valid
	    if((user != null) && (user.length() > 0))
	    {
	      UserProvider up = InternalServiceAccessor.getUserProvider(_taskSession.getIMSEnvironment());
	      try
	      {
	        // do the lookup
	        userObj = up.findUser(user, null);
                // is it valid, else wont do anthing
                if(userObj != null)
	           uniqueName = userObj.getUniqueName();
	        else
		   uniqueName = "";
	      }
	         catch(NoSuchObjectException e)
	         {
	            uniqueName = "";
	         }
	         catch(Exception e)
	         {
	            _log.error(" exception occurred obtaining unique name for user: '"+user+"' exception is"+ e.getMessage());
	         }
	            }
	  }
	  catch(Exception  e)
	  {
	        _log.error(" exception occurred loading required objects for user lookup, exception is"+ e.getMessage());
	  }
	  return uniqueName;
	}

	/**
	 * Records a data-validation error on the task session and sets the errors flag, which prevents
	 * executeTaskSearch from running the query.
	 */
	private void addError(String key)
	       throws Exception
	{
	   Object [] param = new Object[0];
	   TaskErrorObject taskError = new TaskErrorObject(key, param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
	   _taskSession.addErrorObject(taskError);
	   errors = true;
	}

	private void addError(String key, String arg)
	       throws Exception
	{
	   Object [] param = new Object[1];
	   param[0] = arg;
	   TaskErrorObject taskError = new TaskErrorObject(key, param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
	   _taskSession.addErrorObject(taskError);
	   errors = true;
	}

	private void addIMSException(com.talbevel.ims.exception.IMSException e)
	       throws Exception
	{
		_taskSession.addErrorObject( new TaskErrorObject(e.getLocalizedMessage(), "",
		    ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
		errors = true;
	}
	/**
	* Returns Task Details schema
	*
	* @param taskPluginsSchema         schema for task plugins
	* @return                          TaskDetails schema
	*/
	private static SchemaElement[] getTaskDetailsSchema(SchemaElement[] taskPluginsSchema)
	{
		// The plugins child object appears only when a plugin schema array is given. An empty
		// array still produces it.
		if(taskPluginsSchema != null)
			return new SchemaElement[]{
				new SchemaAttribute("TaskId", "xs:string"),
				new SchemaAttribute("ResubmitTask", "xs:boolean"),
				new SchemaAttribute("CancelTask", "xs:boolean"),
				new SchemaAttribute("TaskTemplateContents"),
				new SchemaObject("TaskDetailsPlugins", taskPluginsSchema)
			};
		else
			return new SchemaElement[]{
				new SchemaAttribute("TaskId", "xs:string"),
				new SchemaAttribute("ResubmitTask", "xs:boolean"),
				new SchemaAttribute("CancelTask", "xs:boolean"),
				new SchemaAttribute("TaskTemplateContents")
			};
	}
	/**
	* Returns Event Details schema
	*
	* @param eventPluginsSchema         schema for event plugins
	* @return                           EventDetails schema
	*/
	private static SchemaElement[] getEventDetailsSchema(SchemaElement[] eventPluginsSchema)
	{
		if(eventPluginsSchema != null)
			return new SchemaElement[]{
				new SchemaAttribute("EventId", "xs:string"),
				new SchemaAttribute("ResubmitEvent", "xs:boolean"),
				new SchemaAttribute("CancelEvent", "xs:boolean"),
				new SchemaAttribute("EventTemplateContents"),
				new SchemaObject("EventDetailsPlugins", eventPluginsSchema)
			};
		else
			return new SchemaElement[]{
				new SchemaAttribute("EventId", "xs:string"),
				new SchemaAttribute("ResubmitEvent", "xs:boolean"),
				new SchemaAttribute("CancelEvent", "xs:boolean"),
				new SchemaAttribute("EventTemplateContents")
			};
	}

	//
	//	  Defines schema - task details, event details (each including the
	//	  plugin schemas), search criteria and the task list.
	//
	@Override
	public SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext)
		 throws Exception
	{
		// initialization
		 if(pluginManager == null)
			tewsInitialize();

	 	// getPluginSchema returns null when there are no plugins, and the details schemas then
	 	// leave out their plugins object.
	 	SchemaElement[] ts = getPluginSchema(pluginManager.getTaskPlugins(), true);

		SchemaElement[] es = getPluginSchema(pluginManager.getEventPlugins(), false);

		return new SchemaElement[]{
			new SchemaObject("TaskDetails", getTaskDetailsSchema(ts)),
			new SchemaObject("EventDetails", getEventDetailsSchema(es)),
			new SchemaObject("SearchCriteria", searchCriteriaSchema),
			submittedTasksSchema
		};
	}
	/**
	 * Plugins whose schema is null, or that fail to load or cast, are left out. An empty array,
	 * rather than null, comes back when every plugin is skipped.
	 */
	private SchemaElement[] getPluginSchema(Map plugins, boolean isTaskPlugin)
	{
		if(plugins == null || plugins.isEmpty())
			return null;
		Vector<SchemaObject> schema = new Vector<SchemaObject>();
		Iterator it = plugins.keySet().iterator();
		String pluginTag;
		while(it.hasNext())
		{
			pluginTag = (String) it.next();
			try
			{
				 if(isTaskPlugin)
				 {
					SubmittedTasksTaskHandlerPluginBase handler =
						(SubmittedTasksTaskHandlerPluginBase) plugins.get(pluginTag);
					if (handler.getSchema() != null)
						schema.add(new SchemaObject(pluginTag, handler.getSchema()));
				 }
				 else
				 {
					 SubmittedTasksEventHandlerPluginBase handler =
						(SubmittedTasksEventHandlerPluginBase) plugins.get(pluginTag);
					if (handler.getSchema() != null)
						schema.add(new SchemaObject(pluginTag, handler.getSchema()));
				 }
			}
			catch(Exception e)
			{
				  _log.error(" exception occurred in loading task/event plugin schemas, exception is"+ e.getMessage());
			}
		}
		return schema.toArray(new SchemaObject[schema.size()]);
	}

	/**
	 * Looks for "<taskTemplates|eventTemplates>/<tag or event name>.tmpl" on the context class
	 * loader and falls back to the folder's default.tmpl. Returns null when neither exists, when
	 * templateObject is null, or when rendering throws.
	 */
	public String getTemplateContents(Writer writer, SubmittedTasksPluginManagerBase pluginManager, Object templateObject, boolean isTaskTemplate){
		//in case true templateObject = taskSession
		//	   false templateObject = Event
		String fileName = null;
        try{
        	TaskSession taskSession = null;
    		IMSEvent event = null;
    		if(isTaskTemplate)
    		{
    			taskSession = (TaskSession)templateObject;
    			if(taskSession == null)
    				return null;
    			else
    				fileName = "taskTemplates/" + taskSession.getTask().getTaskTag()+ ".tmpl";
    		}
    		else
    		{
    			event = (IMSEvent)templateObject;
    			if(event == null)
    				return null;
    			else{
    				taskSession = event.getTaskSession();
    				if(taskSession == null){
    					// An event without an attached session gets its parent session from the
    					// runtime provider for the event's environment, whatever the archive mode
    					// is.
    					PersistenceProvider persistenceProvider = PersistenceProviderFactory.getPersistenceProvider(event.getEnvironmentId());
    					taskSession =  persistenceProvider.queryTaskSession(event.getParentSessionId());
    				}
    				fileName = "eventTemplates/" + event.getEventName() + ".tmpl";
    			}
    		}
    		ClassLoader cl = Thread.currentThread().getContextClassLoader();
    	    InputStream ins = cl.getResourceAsStream(fileName);
    	    if(ins == null)
    	    {
	    	    if(isTaskTemplate )
					fileName =  "taskTemplates/default.tmpl";
				else
					fileName = "eventTemplates/default.tmpl";
				ins = cl.getResourceAsStream(fileName);
				if (ins == null) {
            		  return null;
            	}
    	    }
    	    // Templates are always read as UTF-8.
    	    Reader in = new InputStreamReader(ins, "UTF-8");
    		// These keys are the names the template script sees. "event" and "status" exist only
    		// for event templates.
    		HashMap objects = new HashMap();
    		objects.put("taskSession", taskSession);
        	objects.put("pluginManager", pluginManager);
        	objects.put("objectTypeUser", com.talbevel.llsdk6.imsapi.type.ObjectType.USER);
        	objects.put("localizer", Localizer.getInstance());
        	if(!isTaskTemplate){
        		objects.put("event", event);
        		objects.put("status", EventHelper.mapState(event.getState().toInt()));
        	}
        	HashMap vars = new HashMap();

            try {
                JavaScriptUtil.processTemplate(writer, in, fileName, objects, vars);
            } finally {
                in.close();
            }
            writer.flush();
            // The whole content of the writer is returned, including anything written to it before
            // this call.
            return writer.toString();

    	}catch(Exception e){
    		_log.error(" exception occurred in loading template file :"+ fileName, e);
    	}
    	return null;
	}
	/**
	* Returns the list of submitted tasks for the current search criteria.
	*
	* @return                         list of tasks
	*/
	public Vector getTaskList()
	{
	 try
		 {
			 // Nothing is listed unless list-on-load is configured or a search setter has flagged
			 // a task-list request.
			 if(!isShowTaskListOnLoad() && (requestType & TASK_LIST_REQUEST) == 0)
				 return null;
			// On a subject history tab, the configured flags call the setters with the subject's
			// unique name, and those setters also set the task-list request bit.
			if(isUserHistoryTab()) {
				// get a list of submitted tasks
				String subjectUniqueName = getSubjectUniqueName();
				// if tag set to true then search on available properties using task session data
				if(performedBy()) setInitiatedBy(subjectUniqueName);
				if(performedOn()) {
					setPerformedOnObjectFriendlyName(subjectUniqueName);
					setPerformedOnObjectType(_taskSession.getSubject().getObjectType().getFriendlyName());
				}
				if(approvalTasksBy()) {
					setApprovedByUserID(subjectUniqueName);
					showApprovalTasks = true;
				}
				if(showArchiveDB())
					showArchiveDB = true;
				// set default values for submittedAfter and submittedBefore
				if(isShowTaskListOnLoad()){
                    // Both bounds default to the whole current day in the locale's date-time display format.
                    DateFormat dateFormat= new SimpleDateFormat(getDateTimeDisplayPattern(_taskSession.getLocale()));
                    dateFormat.setLenient(false);
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    submittedAfter = dateFormat.format(cal.getTime());
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    submittedBefore =dateFormat.format(cal.getTime());
                }
			} 
			// This check is made again because the setters above may only now have set the
			// task-list bit.
			if ((requestType & TASK_LIST_REQUEST) == 0)
				return null;
			// A performed-on filter needs both a name and a type. An unknown type or an object
			// that cannot be found returns null without searching.
			boolean applyPerformedOnFilter = (objectName != null && objectType != null);
			String curPerformedOnFilter = null;
            if (applyPerformedOnFilter)
            {
                ObjectType objType = ObjectType.fromString(objectType);
                if (objType == null)
                {
                    return null;
                }
                ManagedObjectProvider provider =
                    InternalServiceAccessor.getManagedObjectProvider(
                        _taskSession.getIMSEnvironment(),
                        objType
                    );
                ManagedObject obj = provider.findManagedObject(objectName,null);
                if (obj == null)
                {
                    return null;
                }
                // The value has the form "<type friendly name>::<object unique name>".
                curPerformedOnFilter = objType.getFriendlyName() + PERFORMED_ON_DEMILITER + obj.getUniqueName();
            }

            // The default is 1000 rows. It is kept when the value is unset or not an integer,
            // because the NumberFormatException is swallowed.
            int maxRows = 1000;
            try{
            	maxRows = Integer.parseInt(MaxmiumReturnRows);
            }catch(Exception e){}

            // The date range filter applies when either bound is set, and in that case both bounds
            // are parsed.
            return executeTaskSearch(userId != null, userId,
					  approver != null, approver,
					  taskName != null, taskNameOp, taskName,
					  status != null, status,
					  priority != null, priority,
					  applyPerformedOnFilter, curPerformedOnFilter,
					  showApprovalTasks,
					  showArchiveDB,
					  showUnsubmittedTasks,
					  ((submittedAfter != null) || (submittedBefore != null)),
					  submittedAfter, submittedBefore,
					  _taskSession.getLocale(), maxRows);
		 }
		 catch(Exception e)
		 {
			  _log.error("SubmittedTasks: exception occurred in retrieving task list, exception is"+ e.getMessage());
		 }
		 return null;
	}

	/**
	* Returns Event Details plugins
	*
	* @return                         mapping of plugin tags to their corresponding handlers
	*/
	 public Map getEventDetailsPlugins()
	 {
				// Returns null unless an event id was set. Only visible plugins are kept, each
				// initialised with the current event id, and a plugin that throws is left out.
				if((requestType & EVENT_DETAILS_REQUEST) != 0)
				{
				// Obtain event plugin mappings from plugin manager
						HashMap eventPlugins = pluginManager.getEventPlugins();
						HashMap plugins = new HashMap();
						SubmittedTasksEventHandlerPluginBase eh;
						String key;
						Iterator<String> it = eventPlugins.keySet().iterator();
						while(it.hasNext())
						{
							key = it.next();
							try
							{
								eh = (SubmittedTasksEventHandlerPluginBase)eventPlugins.get(key);
								if(eh.isVisible()){
									eh.init(this, eventDetails_eventid);
									plugins.put(key, eh);
								}
							}
							catch(Exception e)
							{
								_log.error(" exception occurred in retrieving event plugins",e);
							}
						}
						return plugins;
				}
				return null;
		}
	/**
	* Returns Task Details plugins
	*
	* @return                         mapping of plugin tags to their corresponding handlers
	*/
	 public Map getTaskDetailsPlugins()
	 {
			// Same as the event plugins, keyed on the task id.
			if((requestType & TASK_DETAILS_REQUEST) != 0)
			{
			// Obtain task plugin mappings from plugin manager
					HashMap taskPlugins = pluginManager.getTaskPlugins();
					HashMap plugins = new HashMap();
				  	SubmittedTasksTaskHandlerPluginBase th;
				  	String key;
				  	Iterator<String> it = taskPlugins.keySet().iterator();
				  	while(it.hasNext())
					{
				 		key = it.next();
				 		try
				 		{
				 			th = (SubmittedTasksTaskHandlerPluginBase)taskPlugins.get(key);
				 			if(th.isVisible()){
								th.init(this, taskDetails_taskid);
				 			   	plugins.put(key, th);
				 			}
				 		}
				 		catch(Exception e)
				 		{
				 			_log.error(" exception occurred in retrieving task plugins, exception is"+ e.getMessage());
				 		}
				 }
				 return plugins;
			}
			return null;
		}
	/**
	* Returns the template contents for task details, after performing a
	* requested cancel or resubmit
	*/
	public String getTaskTemplateContents()
	{
		// taskid must be set in order to get details
	   	if ((requestType & TASK_DETAILS_REQUEST) == 0)
	   	{
			return null;
	   	}

		try
		{
			// Any cancel or resubmit runs before the template is rendered, so the details show the
			// state after the action.
			TaskSession taskSession = getTaskSession(taskDetails_taskid);

			if(cancelTask || resubmitTask)
			{
				// Cancel takes precedence when both flags are set. A cancel is skipped when the
				// session's task event already has cancellation_requested set to "true".
				if(cancelTask && inScope(getCancelScope(), taskSession) && taskSession.canCancel()
						&& !"true".equalsIgnoreCase(taskSession.getTaskEvent().getAttribute("cancellation_requested")))
						taskSession.cancel();
				else if (resubmitTask && inScope(getResubmitScope(), taskSession) && taskSession.canRetry())
						taskSession.retry();
			}
			 String templateContents = null;
			 StringWriter writer = new StringWriter();

			templateContents = getTemplateContents(writer , pluginManager, taskSession, true);
			writer.close();
			if(templateContents == null || templateContents.equals(""))
				return null;

			// Wrapping in CDATA lets the rendered markup pass through the XML response. An empty
			// or missing rendering returns null instead.
			return "<![CDATA[" + templateContents + "]]>";
		} catch(Exception e){
			_log.error("exception occurred in retrieving tasksession: " + e.getMessage());
			return null;
		}
	 }

   /**
	* Returns the template contents for event details, after performing a
	* requested cancel or resubmit
	*/
	public String getEventTemplateContents()
	{
		// eventid must be set in order to get details
	   	if ((requestType & EVENT_DETAILS_REQUEST) == 0)
	   	{
			return null;
	   	}

		try
		{
			// This follows the same order as the task details: act first, then render. The scope
			// is checked against the event's own task session.
			IMSEvent event = getEvent(eventDetails_eventid);
			if(cancelEvent || resubmitEvent)
			{
				TaskSession taskSession = event.getTaskSession();
			 	if(cancelEvent && inScope(getCancelScope(), taskSession) && event.canCancel()
			 			&& !"true".equalsIgnoreCase(event.getAttribute("cancellation_requested")))
						event.cancel();
			 	else if (resubmitEvent && inScope(getResubmitScope(), taskSession) && event.canRetry())
			 		event.retry();
			}
			String templateContents = null;
			StringWriter writer = new StringWriter();

			templateContents = getTemplateContents(writer , pluginManager, event, false);
			writer.close();
			if(templateContents == null || templateContents.equals(""))
				return null;

			return "<![CDATA[" + templateContents + "]]>";
		} catch(Exception e){
			_log.error("exception occurred in retrieving event: " + e.getMessage());
			return null;
		}

	}

	 //	search criteria methods
	  public SubmittedTasksTabHandler getSearchCriteria()
	  {
	     // The schema objects SearchCriteria, TaskDetails and EventDetails all bind to this
	     // handler, so their attributes resolve to this handler's getters and setters.
	     return this;
	  }
	// task details methods
	public SubmittedTasksTabHandler getTaskDetails()
	{
		 return this;
  	 }
	// event details methods
	public SubmittedTasksTabHandler getEventDetails()
	{
		 return this;
	 }

	/**
	 * Returns this handler so that the Equals, Contains, StartsWith and EndsWith attributes of
	 * TaskNameOp reach the setters below.
	 */
	public SubmittedTasksTabHandler getTaskNameOp()
	{
		return this;
	}

	/**
	* Sets the TaskID to fetch details about.
	*
	* @param value      task id
	*/
	public void setTaskId(String value)
	{
		// A null or blank id is ignored and does not request task details.
		if(value != null && !value.trim().equals(""))
		{
			requestType = requestType | TASK_DETAILS_REQUEST;
			taskDetails_taskid = value;
		}
	}
	/**
	* Sets the flag resubmit task
	*
	* @param value      resubmit task flag
	*/
	public void setResubmitTask(String value)
	{
		// These flags can only be turned on, never reset, by their setters.
		if ("true".equalsIgnoreCase(value))
			resubmitTask = true;
	}
	/**
	* Sets the flag cancel task
	*
	* @param value      cancel task flag
	*/
	public void setCancelTask(String value)
	{
		if ("true".equalsIgnoreCase(value)){
			cancelTask = true;
		}
	}

	/**
	* Sets the EventId to fetch details about.
	*
	* @param value      event id
	*/
	public void setEventId(String value)
	{
		if(value != null && !value.trim().equals(""))
		{
			requestType = requestType | EVENT_DETAILS_REQUEST;
			eventDetails_eventid = value;
		}
	}

	/**
	* Sets the flag resubmit event
	*
	* @param value      resubmit event flag
	*/
	public void setResubmitEvent(String value)
	{
		if ("true".equalsIgnoreCase(value))
			resubmitEvent = true;
	}

	/**
	* Sets the flag cancel event
	*
	* @param value      cancel event flag
	*/
	public void setCancelEvent(String value)
	{
		if ("true".equalsIgnoreCase(value)){
			requestType = requestType | EVENT_DETAILS_REQUEST;
			cancelEvent = true;
		}
	}

	/**
	* Sets the UserId that performed the tasks
	*
	 * @param value user id
	 */
	public void setInitiatedBy(String value)
	{
		// The name is resolved at once, so an unknown user leaves userId as "" and a failed lookup
		// leaves it null, which disables the user filter.
		userId = getUniqueNameForUser(value);
		requestType = requestType | TASK_LIST_REQUEST;

	}

	/**
	* Set a flag to return Approval Type Tasks
	*
	 * @param value
	 */
	public void setShowApprovalTasks(String value) {
		showApprovalTasks = "true".equalsIgnoreCase(value);
	}

	public void setShowArchiveDB(String value) {
		showArchiveDB = "true".equalsIgnoreCase(value);
	}

	/**
	* Set a flag for including unsubmitted tasks
	*
	 * @param value
	 */
	public void setShowUnsubmittedTasks(String value) {
		showUnsubmittedTasks = "true".equalsIgnoreCase(value);
	}


	/**
	* Sets the UserId that approved the tasks
	*
	 * @param value
	 */
	public void setApprovedByUserID(String value)
	{
		approver = getUniqueNameForUser(value);
		requestType = requestType | TASK_LIST_REQUEST;

	}

	/**
	* Sets the type of the object the tasks were performed on
	 *
	 * @param value
	 */
	public void setPerformedOnObjectType(String value)
	{
		objectType = value;
		requestType = requestType | TASK_LIST_REQUEST;
	}

	/**
	* Sets the name of the object the tasks were performed on
	 *
	 * @param value
	 */
	public void setPerformedOnObjectFriendlyName(String value)
	{
		objectName = value;
		requestType = requestType | TASK_LIST_REQUEST;
	}

	/**
	* Sets the task name filter
	*
	 * @param value
	 */
	public void setTaskName(String value)
	{
		taskName = value;
		requestType = requestType | TASK_LIST_REQUEST;
	}

	/**
	* Sets the status name filter
	*
	 * @param value
	 */
	public void setStatus(String value)
	{
		status = value;
		requestType = requestType | TASK_LIST_REQUEST;
	}

	/**
	* Sets the priority filter from its name (Low, Medium, High)
	*
	 * @param value
	 */
	public void setPriority(String value)
	{
	    // Low, Medium and High map to "2", "4" and "6". Any other value leaves priority unchanged
	    // but still requests the task list.
	    if (value != null){
		if("Low".equalsIgnoreCase(value))
		    priority = "2";
		else if("Medium".equalsIgnoreCase(value))
		    priority = "4";
		else if("High".equalsIgnoreCase(value))
		    priority = "6";
	    }
		requestType = requestType | TASK_LIST_REQUEST;
	}

	/**
	* Sets the tasks submitted after
	*
	 * @param value
	 */
	public void setSubmittedAfter(String value)
	{
		submittedAfter = value;
		requestType = requestType | TASK_LIST_REQUEST;
	}

	/**
	* Sets the tasks submitted before
	*
	 * @param value
	 */
	public void setSubmittedBefore(String value)
	{
		submittedBefore = value;
		requestType = requestType | TASK_LIST_REQUEST;
	}

    /**
     *  Set the maxmium number of rows to return (even though the search might match more than this)
     * @param value
     */
	public void setMaxmiumReturnRows(String value)
	{
		MaxmiumReturnRows = value;
	}

	/**
		* Set a flag to perform an equals
		*
	 * @param value
	 */
	public void setEquals(String value)
	{
	    // Each of these operator setters overwrites taskNameOp, so the last one given "true" wins.
	    if("true".equalsIgnoreCase(value))
		 taskNameOp = OperatorType.EQUALS.getFriendlyName();
	}

	/**
		* Set a flag to perform a contains
		*
	 * @param value
	 */
	public void setContains(String value)
	{
	    if("true".equalsIgnoreCase(value))
		taskNameOp = OperatorType.CONTAINS.getFriendlyName();
	}

	/**
		* Set a flag to perform a starts with
		*
	 * @param value
	 */
	public void setStartsWith(String value)
	{
	    if("true".equalsIgnoreCase(value))
			taskNameOp = OperatorType.STARTSWITH.getFriendlyName();
	}

	/**
		* Set a flag to perform an ends with
		*
	 * @param value
	 */
	public void setEndsWith(String value)
	{
	    if("true".equalsIgnoreCase(value))
		 taskNameOp = OperatorType.ENDSWITH.getFriendlyName();
	}
	/*
	*	Returns the friendly name of the subject's object type
	*/
	public String getSubjectsObjectTypeFriendlyName(){
		ManagedObject mo = _taskSession.getSubject();
		ObjectType ot = mo.getObjectType();
		return ot.getFriendlyName();
	}
	/*
	*		Maintain a nesting stack. This stack contains taskIds
	*
	*		Properties: Stack must be capable of growing to ANY level to fetch
	*								nested details from.
	*/
	private Stack nestingStack = new Stack();
	/**
	 * A null id is rejected on push. Peek and pop return null on an empty stack instead of
	 * throwing.
	 */
	public void pushNestingStack(String taskId){
		if(taskId == null)
			throw new IllegalArgumentException();
		nestingStack.push(taskId);
	}
	public String peekNestingStack(){
		try{
			return (String)nestingStack.peek();
		}catch(EmptyStackException e){
			return null;
		}
	}
	public String popNestingStack(){
	     try{
		return (String)nestingStack.pop();
	     }catch(EmptyStackException e){
		      return null;
	     }
	}

	private boolean runtimeMode = true;

	public void setArchiveMode(String v) {
		// Only "1" selects the archive database. Any other value, including null, selects the
		// runtime one.
		if ("1".equals(v))
			runtimeMode = false;
		else
			runtimeMode = true;
	}

	public String getArchiveMode() {
		if (runtimeMode)
			return "0";
		return "1";
	}

	public boolean isRuntimeMode() {
		return runtimeMode;
	}

	public boolean isRuntimeDatabase() {
		return isRuntimeMode();
	}

	public boolean isArchiveDatabase() {
		return !isRuntimeMode();
	}

	public PersistenceProvider getPersistenceProvider() throws Exception {
		if (isRuntimeDatabase()) {
			return PersistenceProviderFactory.getPersistenceProvider(_taskSession.getIMSEnvironment());
		} else {
			return PersistenceProviderFactory.getArchivePersistenceProvider(_taskSession.getIMSEnvironment());
		}
	}

	public String getDateTimeDisplayPattern(Locale locale)
	{
	    String pattern = DATE_FORMAT_STRING;
		DateFormat df =
	        ManagedObjectUtil.getDisplayDateTimeFormat(locale, false, true);
	    // The locale's pattern is used only when the format is a SimpleDateFormat. Otherwise
	    // "MM/dd/yyyy H:mm" applies.
	    if(df instanceof SimpleDateFormat) {
	        pattern = ((SimpleDateFormat)df).toPattern();
	    }
	    return pattern;
	}

	//
	//	  Task status display values.
	//
	public static final String TASK_FAILED_STATUS_STRING = "Failed";
	public static final String TASK_IN_PROGRESS_STATUS_STRING = "In Progress";
	public static final String TASK_REJECTED_STATUS_STRING = "Rejected";

	//
	//	  Define the return schema for all views. We match field names to
	//	  schema attributes and objects. Using this as a base we modify the
	//	  field if required
	//
	private static SchemaModKeyObject submittedTasksSchema =
	     new SchemaModKeyObject(TASK_LIST, "ObjectFactory", PLUGIN_SCHEMA_MODKEY, new SchemaElement [] {

		new SchemaAttribute(ID),
		new SchemaAttribute(TASK_NAME),
		new SchemaAttribute(DESCRIPTION, "PrimaryObjValue", "xs:string"),
		new SchemaAttribute(STATUS, "State", "xs:string"),
		new SchemaAttribute(PRIORITY),
		new SchemaAttribute(SUBMITTED_BY),
		new SchemaAttribute(SUBMITTED_TIME, "SubmittedTime", "xs:string"),
		new SchemaAttribute(LAST_UPDATED, "CompletedTime", "xs:string")
		});

	private static SchemaElement[] taskNameOpSchema = {
		new SchemaAttribute("Equals", "xs:boolean"),
		new SchemaAttribute("Contains", "xs:boolean"),
		new SchemaAttribute("StartsWith", "xs:boolean"),
		new SchemaAttribute("EndsWith", "xs:boolean")
		};

	private static SchemaElement[] searchCriteriaSchema = new SchemaElement[] {
		new SchemaAttribute("InitiatedBy"),
		new SchemaAttribute("ApprovedBy", "ApprovedByUserID", "xs:string"),
		new SchemaAttribute("PerformedOnObjectType"),
		new SchemaAttribute("PerformedOnObjectFriendlyName"),
		new SchemaObject("TaskNameOp", taskNameOpSchema),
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
}
