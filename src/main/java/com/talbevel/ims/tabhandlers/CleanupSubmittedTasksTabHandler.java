/*
 * Backs a task page where a user sets a minimum age and its units, plus archive, cancel,
 * workflow-cancel, fast-cleanup and several numeric limits, and turns those settings into a
 * cleanup event. Each setting is stored as a bar-wrapped attribute on the task session's subject,
 * which the accessors read and write and which validation, the attribute rights and event
 * generation all read. The static cutoff floor and the localizer are set in initialize, so that
 * call must come before validation or the units list are used. dataValidate adds one error object
 * per failed check, and generateEvents turns the age and units into a cutoff timestamp carried by
 * the event it enqueues.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.IMEventName;
import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.events.CleanupSubmittedTasksEvent;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.tews6.SchemaAttribute;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.ims.util.Localizer;
import com.talbevel.ims.util.ManagedObjectUtil;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.type.PermissionType;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * The CleanupSubmittedTasksTabHandler provides the dynapage which accepts
 * entry of the information needed to clean up submitted tasks.
 */

public class CleanupSubmittedTasksTabHandler extends TabHandlerBase
{
    private static final long serialVersionUID = -6256066188670217293L;

    public static final String MINIMUM_AGE                          = "MinimumAge";
    public static final String MINIMUM_AGE_UNITS                    = "MinimumAgeUnits";
    public static final String AUDIT_TIMEOUT_DAYS                   = "AuditTimeoutDays";
    public static final String TIME_LIMIT_MINUTES                   = "TimeLimitMinutes";
    public static final String TASK_LIMIT                           = "TaskLimit";
    public static final String DEFAULT_AUDIT_TIMEOUT_DAYS           = "1";    // 24 hours default
    
    public static final String DELETE_TASKS_PER_TRANSACTION         = "DeleteTasksPerTranLimit"; // max num of tasks to delete per database transaction
    public static final String DEFAULT_DELETE_TASKS_PER_TRANSACTION = "500";     // delete 500 tasks per db transaction by default
    
    /**
     * Wrapping with bars, for example "MinimumAge" becoming "|MinimumAge|", gives the attribute
     * names used on the subject, while the schema below uses the plain names.
     */
    public static final String ATTR_MINIMUM_AGE       			= toScreenLogical(MINIMUM_AGE);
    public static final String ATTR_MINIMUM_AGE_UNITS 			= toScreenLogical(MINIMUM_AGE_UNITS);
    public static final String ATTR_ARCHIVE           			= toScreenLogical("Archive");
    public static final String ATTR_CANCEL            			= toScreenLogical("Cancel");
    public static final String ATTR_CANCEL_WF         			= toScreenLogical("CancelWF"); 
    public static final String ATTR_FAST_CLEANUP      			= toScreenLogical("FastCleanup");
    public static final String ATTR_AUDIT_TIMEOUT_DAYS  		= toScreenLogical(AUDIT_TIMEOUT_DAYS);
    public static final String ATTR_TIME_LIMIT_MINUTES     		= toScreenLogical(TIME_LIMIT_MINUTES);
    public static final String ATTR_TASK_LIMIT                  = toScreenLogical(TASK_LIMIT);
    public static final String ATTR_DELETE_TASKS_PER_TRANSACTION_LIMIT = toScreenLogical(DELETE_TASKS_PER_TRANSACTION);
    
    /**
     * These values are compared case-sensitively with equals in both validateUnits and
     * getCutoffTimestamp, so "days" is rejected and only these exact spellings are accepted.
     */
    public static final String UNITS_MINUTES = "Minutes";
    public static final String UNITS_HOURS   = "Hours";
    public static final String UNITS_DAYS    = "Days";
    public static final String UNITS_WEEKS   = "Weeks";
    public static final String UNITS_MONTHS  = "Months";
    
    /**
     * Shared by every instance and replaced on each initialize; volatile makes the newly assigned
     * Calendar reference visible to other threads that run dataValidate.
     */
    private static volatile Calendar MINIMUM_CUTOFF_TIME;
    
    
    /*--------------------------------------------------------------------*/  
    /*                  Initialization & TabHandlerBase methods           */
    /*--------------------------------------------------------------------*/
    
    private List unitsList   = null;
    /**
     * Set in initialize and used by every display-name lookup, so getUnitsList and getDisplayName
     * depend on initialize having run first.
     */
    private Localizer localizer = null;
    
    public void initialize(TabHandlerContext context) throws Exception 
    {
        super.initialize(context);
        localizer = Localizer.getInstance();
        
        // Calendar.set with year, month and day keeps the current time of day, so the floor is the
        // fixed calendar date at the hour and minute when initialize ran.
        Calendar minimumCutoff = Calendar.getInstance();
        minimumCutoff.set(2000, Calendar.JANUARY, 1);
        // set() only stores the fields, and getTimeInMillis forces the Calendar to compute its
        // time before the object is published to the shared field.
        minimumCutoff.getTimeInMillis();
        MINIMUM_CUTOFF_TIME = minimumCutoff;
    }
    
    public List getUnitsList()
    {
        // The list is built lazily once per instance and then reused, so localized texts reflect
        // the locale in effect on the first call.
        if ( unitsList == null )
        {
            Vector options = new Vector();
            
            // Entries in the list can contain a tab character (\t) to separate
            // the option value from the option display text.
            options.add(UNITS_MONTHS + '\t' + getUnitsDisplayName(UNITS_MONTHS));
            // The order runs from largest unit to smallest, and this is the order in which the
            // options are offered.
            options.add(UNITS_WEEKS  + '\t' + getUnitsDisplayName(UNITS_WEEKS) );
            options.add(UNITS_DAYS   + '\t' + getUnitsDisplayName(UNITS_DAYS)  );
            options.add(UNITS_HOURS  + '\t' + getUnitsDisplayName(UNITS_HOURS) );
            options.add(UNITS_MINUTES+ '\t' + getUnitsDisplayName(UNITS_MINUTES));

            unitsList = options;
        }
        return unitsList;
    }
	
	
    /*--------------------------------------------------------------------*/  
    /*                  Accessors & Mutators - Task Attributes            */
    /*--------------------------------------------------------------------*/
    	 									
    public String getMinimumAge() throws Exception
    {
        ManagedObject subject = _taskSession.getSubject();
       	return subject.getAttribute(ATTR_MINIMUM_AGE);
    }
	
    public void setMinimumAge(String minimumAge) throws Exception
    {
        ManagedObject subject = _taskSession.getSubject();
        subject.setAttribute(ATTR_MINIMUM_AGE, minimumAge);
    }
	
    public String getMinimumAgeUnits() throws Exception
    {
        ManagedObject subject = _taskSession.getSubject();
        return subject.getAttribute(ATTR_MINIMUM_AGE_UNITS);
    }
	
    public void setMinimumAgeUnits(String minimumAgeUnits) throws Exception
    {
        ManagedObject subject = _taskSession.getSubject();
        subject.setAttribute(ATTR_MINIMUM_AGE_UNITS, minimumAgeUnits);
    }

    public String getArchive() throws Exception
    {
        ManagedObject subject = _taskSession.getSubject();
        return subject.getAttribute(ATTR_ARCHIVE);
    }
	
    public void setArchive(String archive) throws Exception
    {
        ManagedObject subject = _taskSession.getSubject();
        subject.setAttribute(ATTR_ARCHIVE, archive);
    }

    public String getCancel() throws Exception
    {
        ManagedObject subject = _taskSession.getSubject();
        return subject.getAttribute(ATTR_CANCEL);
    }

    public void setCancel(String cancel) throws Exception
    {
        ManagedObject subject = _taskSession.getSubject();
        subject.setAttribute(ATTR_CANCEL, cancel);
    }

    public String getCancelWF() throws Exception
    {
        ManagedObject subject = _taskSession.getSubject();
        return subject.getAttribute(ATTR_CANCEL_WF); 
    }

    public void setCancelWF(String cancelWF) throws Exception
    {
        ManagedObject subject = _taskSession.getSubject();
        subject.setAttribute(ATTR_CANCEL_WF, cancelWF); 
    }

    public String getFastCleanup() throws Exception
    {
        ManagedObject subject = _taskSession.getSubject();
        return subject.getAttribute(ATTR_FAST_CLEANUP);
    }

    public void setFastCleanup(String fastCleanup) throws Exception
    {
        ManagedObject subject = _taskSession.getSubject();
        subject.setAttribute(ATTR_FAST_CLEANUP, fastCleanup);
    }
    
    public String getAuditTimeoutDays() throws Exception 
    {
        ManagedObject subject = _taskSession.getSubject();
        String auditTimeoutDays = subject.getAttribute(ATTR_AUDIT_TIMEOUT_DAYS);
        
        // A blank stored value is reported as "1" here, but validateInteger reads the raw
        // attribute and accepts a blank, so the default applies only to callers of this getter.
        if ( StringUtil.isEmpty(auditTimeoutDays) )
            {auditTimeoutDays = DEFAULT_AUDIT_TIMEOUT_DAYS;}
        
        return auditTimeoutDays;
    }
    
    public String getDeleteTasksPerTranLimit() throws Exception 
    {
        ManagedObject subject = _taskSession.getSubject();
        String tasksToDeletePerTransaction = subject.getAttribute(ATTR_DELETE_TASKS_PER_TRANSACTION_LIMIT);
        
        // Same fallback pattern as the audit timeout: an empty attribute yields "500", and a
        // non-empty value is returned unparsed.
        if ( StringUtil.isEmpty(tasksToDeletePerTransaction) )
            {tasksToDeletePerTransaction = DEFAULT_DELETE_TASKS_PER_TRANSACTION;}
        
        return tasksToDeletePerTransaction;
    }
    
    public void setDeleteTasksPerTranLimit(String tasksToDeletePerTransaction) throws Exception 
    {
        ManagedObject subject = _taskSession.getSubject();
        subject.setAttribute(ATTR_DELETE_TASKS_PER_TRANSACTION_LIMIT, tasksToDeletePerTransaction);
    }

    public void setAuditTimeoutDays(String auditTimeoutDays) throws Exception 
    {
        ManagedObject subject = _taskSession.getSubject();
        subject.setAttribute(ATTR_AUDIT_TIMEOUT_DAYS, auditTimeoutDays);
    }

    public String getTimeLimitMinutes() throws Exception 
    {
        ManagedObject subject = _taskSession.getSubject();
        return subject.getAttribute(ATTR_TIME_LIMIT_MINUTES);
    }

    public void setTimeLimitMinutes(String timeLimitMinutes) throws Exception 
    {
        ManagedObject subject = _taskSession.getSubject();
        subject.setAttribute(ATTR_TIME_LIMIT_MINUTES, timeLimitMinutes);
    }
    
    public String getTaskLimit() throws Exception 
    {
        ManagedObject subject = _taskSession.getSubject();
        return subject.getAttribute(ATTR_TASK_LIMIT);
    }

    public void setTaskLimit(String taskLimit) throws Exception 
    {
        ManagedObject subject = _taskSession.getSubject();
        subject.setAttribute(ATTR_TASK_LIMIT, taskLimit);
    }
    
    /*--------------------------------------------------------------------*/  
    /*                          TabHandlerBase methods                    */
    /*--------------------------------------------------------------------*/
    
    public void dataValidate() throws Exception
    {
        // The checks run in this order and each one adds its own error without stopping the rest,
        // so a single submission can collect several errors. For example, a blank units value gets
        // both 4073 and 4250.
        validateRequiredFields();                                           // field required
        validateInteger(ATTR_MINIMUM_AGE);                                  // integer
        validateUnits(ATTR_MINIMUM_AGE_UNITS);                              // valid units
        validateInteger(ATTR_AUDIT_TIMEOUT_DAYS);
        validateInteger(ATTR_TIME_LIMIT_MINUTES);
        validateInteger(ATTR_TASK_LIMIT);
        validateInteger(ATTR_DELETE_TASKS_PER_TRANSACTION_LIMIT);

        try {
            // getCutoffTimestamp throws when the age is not an integer or the units are unknown,
            // and the catch below swallows that exception, so the floor check only runs for values
            // that parse.
            Timestamp cutoffTimestamp = getCutoffTimestamp();
            // Example: a minimum age of 1200 Months puts the cutoff a hundred years back, which is
            // before the fixed floor, so error 4251 is added with the age field's display name and
            // the floor formatted in the localizer's locale.
            if ( cutoffTimestamp.before(MINIMUM_CUTOFF_TIME.getTime()) )
            {
                String displayName = getDisplayName(ATTR_MINIMUM_AGE);
                DateFormat df = ManagedObjectUtil.getDisplayDateFormat(localizer.getLocale());
                String displayMinimumCutoff = df.format(MINIMUM_CUTOFF_TIME.getTime());
                Object param[] = {displayName, displayMinimumCutoff};
                
                TaskErrorObject taskError = new TaskErrorObject(
                    "4251", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
                _taskSession.addErrorObject(taskError);
            }
        } catch(Exception e) {
            // A missing or invalid minimum age or unit has already been
            // reported by the checks above, so any exception is ignored here.
        }

    }
    
    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) 
        throws Exception
    {
        // Exactly one event name is declared, matching the single event that generateEvents
        // enqueues.
        Vector events = new Vector();
        events.add(IMEventName.getName(CleanupSubmittedTasksEvent.class));
        return events;
    }

    public Vector getFields(TabHandlerMetaDataContext mdcontext) throws Exception
    {
        return super.getFields(mdcontext);
    }
    
	public AttributeRightsCollection getAttributeRightsCollection(
        TabHandlerMetaDataContext mdcontext) throws Exception 
    {
        // All ten entries are READWRITE, and they cover the same ten attributes as the schema
        // array, but in their bar-wrapped form.
        AttributeRightsCollection arc = new AttributeRightsCollection();
        arc.addEntry(new AttributeRight(ATTR_MINIMUM_AGE         , PermissionType.READWRITE));
        arc.addEntry(new AttributeRight(ATTR_ARCHIVE             , PermissionType.READWRITE));
        arc.addEntry(new AttributeRight(ATTR_CANCEL              , PermissionType.READWRITE));
        arc.addEntry(new AttributeRight(ATTR_CANCEL_WF           , PermissionType.READWRITE));
        arc.addEntry(new AttributeRight(ATTR_FAST_CLEANUP        , PermissionType.READWRITE));
        arc.addEntry(new AttributeRight(ATTR_MINIMUM_AGE_UNITS   , PermissionType.READWRITE));
        arc.addEntry(new AttributeRight(ATTR_AUDIT_TIMEOUT_DAYS  , PermissionType.READWRITE));
        arc.addEntry(new AttributeRight(ATTR_TIME_LIMIT_MINUTES  , PermissionType.READWRITE));
        arc.addEntry(new AttributeRight(ATTR_TASK_LIMIT          , PermissionType.READWRITE));
        arc.addEntry(new AttributeRight(ATTR_DELETE_TASKS_PER_TRANSACTION_LIMIT    , PermissionType.READWRITE));    
        return arc;
    }
    
    public SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext) 
        throws Exception 
    {
        // Every attribute of the subject that the cleanup event reads.
        return CLEANUP_SUBMITTED_TASKS_SCHEMA;
    }

    /*--------------------------------------------------------------------*/  
    /*                     Event generation                               */
    /*--------------------------------------------------------------------*/

    public void generateEvents() throws Exception 
    {
        //If the cron is running then we do not need to generate an event.
        String cronTask = (String)_taskSession.getTransientAttribute("CronTask");
        // A transient "CronTask" value of exactly "1" skips the event entirely, and any other
        // value, including null, falls through to build one.
        if("1".equals(cronTask))
            return;
        
        // The cutoff is computed from the current clock at this moment. A non-numeric age or
        // unknown units throws out of generateEvents here, because nothing catches the exception.
        CleanupSubmittedTasksEvent cleanupEvent = 
            new CleanupSubmittedTasksEvent(_taskSession, getCutoffTimestamp());
        _taskSession.enqueuePrimaryEvent(cleanupEvent);
    }
    
    /*--------------------------------------------------------------------*/  
    /*                               Private                              */
    /*--------------------------------------------------------------------*/

    private static final SchemaElement[] CLEANUP_SUBMITTED_TASKS_SCHEMA =
    {
        new SchemaAttribute(MINIMUM_AGE),
        new SchemaAttribute(MINIMUM_AGE_UNITS),
        new SchemaAttribute(AUDIT_TIMEOUT_DAYS),
        new SchemaAttribute(TIME_LIMIT_MINUTES),
        new SchemaAttribute(TASK_LIMIT),
        new SchemaAttribute("Archive"),
        new SchemaAttribute("Cancel"),
        new SchemaAttribute("CancelWF"),
        new SchemaAttribute("FastCleanup"),
        new SchemaAttribute(DELETE_TASKS_PER_TRANSACTION)
    };

	/**
	 * Subtracts the minimum age from the current time in the chosen unit. For example, 2 Hours
	 * gives now minus two hours, and 3 Weeks gives now minus 21 days, since adding to
	 * WEEK_OF_MONTH shifts the date by whole weeks. The method does not check the sign of the age,
	 * so a negative age moves the cutoff into the future.
	 */
	private Timestamp getCutoffTimestamp()  throws Exception
	{
		ManagedObject subject = _taskSession.getSubject();
		Calendar cutoff = Calendar.getInstance();
		
		// --- Handle MinimumAge ---
		String minimumAgeStr = subject.getAttribute(ATTR_MINIMUM_AGE);		
		// Integer.parseInt throws NumberFormatException for null, empty, non-numeric or
		// out-of-int-range text, and that exception propagates to the caller.
		int minimumAge = Integer.parseInt(minimumAgeStr); // Could throw exception

		// --- Handle MinimumAgeUnits ---
		String minimumAgeUnits = subject.getAttribute(ATTR_MINIMUM_AGE_UNITS);
		if ( UNITS_MINUTES .equals(minimumAgeUnits) )
		{
            cutoff.add(Calendar.MINUTE, -minimumAge);
		}
		else if ( UNITS_HOURS.equals(minimumAgeUnits) )
		{
            // Calendar.add treats HOUR and HOUR_OF_DAY alike, so this subtracts whole hours across
            // midnight and across date boundaries.
            cutoff.add(Calendar.HOUR, -minimumAge);
		}
		else if ( UNITS_DAYS.equals(minimumAgeUnits) )
		{
			cutoff.add(Calendar.DAY_OF_MONTH, -minimumAge);
		}
		else if ( UNITS_WEEKS.equals(minimumAgeUnits) )
		{
            cutoff.add(Calendar.WEEK_OF_MONTH, -minimumAge);
        }
		else if ( UNITS_MONTHS.equals(minimumAgeUnits) )
		{
            // Month arithmetic clamps the day, so subtracting one month from a 31st lands on the
            // last day of a shorter month.
            cutoff.add(Calendar.MONTH, -minimumAge);
		}
		else
		{
            // Constraint failure
			throw new Exception(
                "Units not specified for minimumAge in " + _taskSession.getTask().getFriendlyName()
            );
		}

		return new Timestamp(cutoff.getTimeInMillis());
	}

    
    /**
     * Adds error 4073 for the minimum age or the minimum age units
     * when either is missing.
     */   
    private void validateRequiredFields() throws Exception 
    {
        // The two checks are independent, so both errors are added when both fields are empty.
        ManagedObject subject = _taskSession.getSubject();
        
        // required field: minimum Age
        String minimumAge = subject.getAttribute(ATTR_MINIMUM_AGE);
        if ( StringUtil.isEmpty(minimumAge) )
        {
            // The plain name is passed here, while other callers pass the bar-wrapped form;
            // getDisplayName strips bars, so both produce the same resource key.
            Object param[] = { getDisplayName(MINIMUM_AGE) };
            TaskErrorObject taskError = new TaskErrorObject(
                "4073", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
            _taskSession.addErrorObject(taskError);
        }
        
        // required field: minimum age units
        String minimumAgeUnits = subject.getAttribute(ATTR_MINIMUM_AGE_UNITS);
        if ( StringUtil.isEmpty(minimumAgeUnits) )
        {
            Object param[] = { getDisplayName(MINIMUM_AGE_UNITS) };
            TaskErrorObject taskError = new TaskErrorObject(
                "4073", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
            _taskSession.addErrorObject(taskError);
        }
    }

    /**
     * Adds error 4203 when the specified attribute is set but is not
     * a positive integer. A blank value is accepted.
     */ 
    private void validateInteger(String attributeName) 
        throws Exception
	{
        // The value starts out valid so that an unset or empty attribute passes. Only a non-empty
        // value that fails parsing or is zero or negative leads to error 4203.
        boolean valid = true;
        ManagedObject subject = _taskSession.getSubject();

        try
        {
            String valueStr = subject.getAttribute(attributeName);
            if(valueStr != null && valueStr.length() > 0)
            {
                // A value beyond int range, such as "3000000000", throws NumberFormatException and
                // is therefore treated as invalid. Only that exception is caught, so a failure
                // from getAttribute propagates.
                int value = Integer.parseInt(valueStr);
                if(value <= 0)
                    valid = false;
            }
        }
        catch(NumberFormatException e)
        {
            valid = false;
        }
        
        if ( !valid )
        {
            String displayName = getDisplayName(attributeName);
            Object param[] = { displayName };
            TaskErrorObject taskError = new TaskErrorObject(
                "4203", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
            _taskSession.addErrorObject(taskError);
        }
    }
    
    /**
     * Adds error 4250 when the units attribute is not one of Minutes,
     * Hours, Days, Weeks or Months; the second parameter lists the valid units.
     */ 
    private void validateUnits(String attributeName) 
        throws Exception
    {
        ManagedObject subject = _taskSession.getSubject();

        // A null value matches none of the equals checks below, so missing units fall through to
        // error 4250.
        String valueStr = subject.getAttribute(attributeName);
        
        if ( UNITS_MINUTES .equals(valueStr) ) return;
        if ( UNITS_HOURS   .equals(valueStr) ) return;
        if ( UNITS_DAYS    .equals(valueStr) ) return;
        if ( UNITS_WEEKS   .equals(valueStr) ) return;
        if ( UNITS_MONTHS  .equals(valueStr) ) return;
        
        String displayName = getDisplayName(attributeName);
        // The second error parameter is built from the same constants the checks use, so the
        // message lists exactly the accepted values in the form "Minutes, Hours, Days, Weeks,
        // Months".
        String validUnits =   
            UNITS_MINUTES  + ", " +
            UNITS_HOURS    + ", " +
            UNITS_DAYS     + ", " +
            UNITS_WEEKS    + ", " +
            UNITS_MONTHS
        ;
        
        Object param[] = { displayName, validUnits };
        TaskErrorObject taskError = new TaskErrorObject(
            "4250", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
        _taskSession.addErrorObject(taskError);
    }

    private String getDisplayName(String attributeName) 
    {
        // The regex escapes the bar so that every literal bar is removed. For example,
        // "|MinimumAge|" becomes the key "page.cleanupSubmittedTasks.attribute.MinimumAge".
        String attrKey = "page.cleanupSubmittedTasks.attribute." + attributeName.replaceAll("\\|","");
        return localizer.getLocalizedString(attrKey);
    }
    
    /**
     * Very simple method to delimit an attribute name with bars
     * @param attrName
     * @return delimited string
     */
    private static String toScreenLogical(String attrName)
    {
        // Example: "Archive" yields "|Archive|". The method is static because the constant
        // initializers above call it during class loading.
        return "|" + attrName + "|";
    }

    private String getUnitsDisplayName(String units) {
        return localizer.getLocalizedString(getUnitsResourceKey(units));
    }

    private String getUnitsResourceKey(String units) 
    {
        // Lowercasing the unit makes "Weeks" map to "page.cleanupSubmittedTasks.units.weeks".
        // toLowerCase uses the default locale.
        return "page.cleanupSubmittedTasks.units." + units.toLowerCase();
    }
}
