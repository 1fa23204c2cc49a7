/*
 * Lets a task set how old audit data must be before it is cleaned up, checks that setting, and
 * queues the cleanup event. The age and its units are stored on the task session's subject under
 * pipe-wrapped screen-logical names. dataValidate checks that both values are present, that the
 * age is a positive integer and that the units are Weeks or Months, then rejects a cutoff earlier
 * than 2000. generateEvents works out the cutoff from the same two attributes and queues a
 * CleanupAuditDataEvent. initialize must run first, because it sets the localizer and the shared
 * earliest cutoff.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.IMEventName;
import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.events.CleanupAuditDataEvent;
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

public class CleanupAuditDataTabHandler
	extends TabHandlerBase
{

	private static final long serialVersionUID = 6102085802794086300L;
	
	public static final String MINIMUM_AGE = "MinimumAge";
	public static final String MINIMUM_AGE_UNITS = "MinimumAgeUnits";
	/**
	 * The subject stores the value under this key, e.g. "|MinimumAge|"; getDisplayName strips the
	 * pipes off again to build resource keys.
	 */
	public static final String ATTR_MINIMUM_AGE = toScreenLogical(MINIMUM_AGE);
	public static final String ATTR_MINIMUM_AGE_UNITS = toScreenLogical(MINIMUM_AGE_UNITS);

	public static final String UNITS_WEEKS = "Weeks";
	public static final String UNITS_MONTHS = "Months";

	/**
	 * Shared by all instances and null until initialize runs. If it is still null, the cutoff
	 * check in dataValidate throws inside its try block and is skipped.
	 */
	private static volatile Calendar MINIMUM_CUTOFF_TIME = null;; // 2000-01-01 (Really old cutoff time)
	

	protected List unitsList = null;

	private com.talbevel.ims.util.Localizer localizer = null;

	public void initialize(TabHandlerContext context)
		throws Exception
	{
		super.initialize(context);

		localizer = Localizer.getInstance();
		Calendar cutoffTime = Calendar.getInstance();
		// set changes only the year, month and day, so the time of day stays at the current clock
		// time.
		cutoffTime.set(2000, Calendar.JANUARY, 1);
		// Forces Calendar to recompute its deferred fields before the object is published through
		// the volatile field.
		cutoffTime.getTimeInMillis();
		MINIMUM_CUTOFF_TIME = cutoffTime;
	}

	/**
	 * Built lazily once per instance. Each entry is "key\tlocalized name", with Months listed
	 * before Weeks.
	 */
	public List getUnitsList()
	{
		if (unitsList == null) {
			Vector options = new Vector();
			options.add(UNITS_MONTHS + "\t" + getUnitsDisplayName(UNITS_MONTHS));
			options.add(UNITS_WEEKS + "\t" + getUnitsDisplayName(UNITS_WEEKS));
			unitsList = options;
		}
		return unitsList;
	}

	public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext)
		throws Exception
	{
		Vector events = new Vector();
		// CleanupAuditDataEvent is the only event this tab declares; it matches what
		// generateEvents queues.
		events.add(IMEventName.getName(CleanupAuditDataEvent.class));
		return events;
	}

	/**
	 * Queue an event that does the actual audit cleanup.
	 */
	public void generateEvents()
		throws Exception
	{
		String cronTask = (String) _taskSession.getTransientAttribute("CronTask");
		// Only the exact string "1" suppresses the event; null or any other value goes on to queue
		// it.
		if ("1".equals(cronTask)) {
			// no event is queued when running as a cron task
			return;
		}

		// The cutoff is computed when the event is queued, counted back from the current time.
		CleanupAuditDataEvent cleanupEvent = new CleanupAuditDataEvent(_taskSession, getCutoffTimestamp());

		_taskSession.enqueuePrimaryEvent(cleanupEvent);

	}

	public String getMinimumAge()
		throws Exception
	{
		ManagedObject subject = _taskSession.getSubject();
		return subject.getAttribute(ATTR_MINIMUM_AGE);
	}

	public void setMinimumAge(String minimumAge)
		throws Exception
	{
		ManagedObject subject = _taskSession.getSubject();
		subject.setAttribute(ATTR_MINIMUM_AGE, minimumAge);
	}

	public String getMinimumAgeUnits()
		throws Exception
	{
		ManagedObject subject = _taskSession.getSubject();
		return subject.getAttribute(ATTR_MINIMUM_AGE_UNITS);
	}

	public void setMinimumAgeUnits(String minimumAgeUnits)
		throws Exception
	{
		ManagedObject subject = _taskSession.getSubject();
		subject.setAttribute(ATTR_MINIMUM_AGE_UNITS, minimumAgeUnits);
	}

	public void dataValidate()
		throws Exception
	{
		// Each check adds error objects instead of throwing, so one submission can report several
		// problems.
		validateRequiredFields();
		validateInteger(ATTR_MINIMUM_AGE);
		validateUnits(ATTR_MINIMUM_AGE_UNITS);
		

		// getCutoffTimestamp throws on a missing or non-numeric age or on unknown units. Those
		// cases are already reported above, so the catch just skips this check.
		try {
			Timestamp cutoffTimestamp = getCutoffTimestamp();

			// Example: an age of 400 Months counted back from 2024 lands near 1990, which is
			// before 2000, so error 4251 is added with the earliest allowed date formatted for the
			// current locale.
			if (cutoffTimestamp.before(MINIMUM_CUTOFF_TIME.getTime())) {
				String displayName = getDisplayName(ATTR_MINIMUM_AGE);
				DateFormat df = ManagedObjectUtil.getDisplayDateFormat(localizer.getLocale());
				String displayMinimumCutoff = df.format(MINIMUM_CUTOFF_TIME.getTime());
				Object[] param = { displayName, displayMinimumCutoff };
	
				TaskErrorObject taskError =
					new TaskErrorObject(
						"4251",
						param,
						"",
						ProcessStep.DATAVALIDATE,
						ErrorLevel.ERROR,
						_tagName);
				_taskSession.addErrorObject(taskError);
			}
		} catch (Exception e) {
			// no cutoff validation if basic validation fails
		}
	}

	public Vector getFields(TabHandlerMetaDataContext mdcontext)
		throws Exception
	{
		return super.getFields(mdcontext);
	}

	public AttributeRightsCollection getAttributeRightsCollection(TabHandlerMetaDataContext mdcontext)
		throws Exception
	{
		AttributeRightsCollection arc = new AttributeRightsCollection();
		// Both settings are exposed as read-write attributes.
		arc.addEntry(new AttributeRight(ATTR_MINIMUM_AGE, PermissionType.READWRITE));
		arc.addEntry(new AttributeRight(ATTR_MINIMUM_AGE_UNITS, PermissionType.READWRITE));
		return arc;
	}
	
	public SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext)
		throws Exception
	{
		return cleanupSubmittedTasksSchema;
	}

	/**
	 * The schema uses the plain names without pipes.
	 */
	private static final SchemaElement[] cleanupSubmittedTasksSchema =
		new SchemaElement[] { new SchemaAttribute(MINIMUM_AGE), new SchemaAttribute(MINIMUM_AGE_UNITS) };

	/**
	 * @return cutoff time computed from the minimum age and its units
	 */
	private Timestamp getCutoffTimestamp()
		throws Exception
	{
		ManagedObject subject = _taskSession.getSubject();

		Calendar cutoff = Calendar.getInstance();

		String minimumAgeStr = subject.getAttribute(ATTR_MINIMUM_AGE);
		// parseInt throws NumberFormatException on null, empty or non-numeric text; dataValidate
		// relies on this to skip its cutoff check.
		int minimumAge = Integer.parseInt(minimumAgeStr);
		String minimumAgeUnits = subject.getAttribute(ATTR_MINIMUM_AGE_UNITS);
		if (UNITS_WEEKS.equals(minimumAgeUnits)) {
			// Example: 3 Weeks moves now back 21 days. MONTH arithmetic clamps the day, so 1 Month
			// before March 31 gives the last day of February.
			cutoff.add(Calendar.WEEK_OF_YEAR, -minimumAge);
		} else if (UNITS_MONTHS.equals(minimumAgeUnits)) {
			cutoff.add(Calendar.MONTH, -minimumAge);
		} else {
			throw new Exception(
				"Units not specified for minimumAge in " + _taskSession.getTask().getFriendlyName());
		}

		return new Timestamp(cutoff.getTimeInMillis());
	}

	private void validateRequiredFields()
		throws Exception
	{
		ManagedObject subject = _taskSession.getSubject();
		
		String minimumAge = subject.getAttribute(ATTR_MINIMUM_AGE);
		// A missing value and a missing unit each add their own error 4073.
		if (StringUtil.isEmpty(minimumAge)){
			Object param[] = { getDisplayName(MINIMUM_AGE) };
			TaskErrorObject taskError = new TaskErrorObject("4073",
									param,
					                "",
					                ProcessStep.DATAVALIDATE,
					                ErrorLevel.ERROR,
					                _tagName);
			_taskSession.addErrorObject(taskError);
		}

		String minimumAgeUnits = subject.getAttribute(ATTR_MINIMUM_AGE_UNITS);
		if (StringUtil.isEmpty(minimumAgeUnits)){
			Object param[] = { getDisplayName(MINIMUM_AGE_UNITS) };
			TaskErrorObject taskError = new TaskErrorObject("4073",
									param,
									"",
					                ProcessStep.DATAVALIDATE,
					                ErrorLevel.ERROR,
					                _tagName);
			_taskSession.addErrorObject(taskError);
		}
	}

	private void validateInteger(String attributeName)
		throws Exception
	{
		boolean valid = true;
		ManagedObject subject = _taskSession.getSubject();
		try {
			String valueStr = subject.getAttribute(attributeName);
			// Missing or empty values are left to validateRequiredFields so they are not reported
			// twice. Zero, negatives and text such as "2.5" all lead to error 4203.
			if (valueStr != null && valueStr.length() > 0) {
				int value = Integer.parseInt(valueStr);
				if (value <= 0) {
					valid = false;
				}
			}
		} catch (NumberFormatException e) {
			valid = false;
		}

		if (!valid) {
			String displayName = getDisplayName(attributeName);
			Object[] param = { displayName };
			TaskErrorObject taskError =
				new TaskErrorObject(
					"4203",
					param,
					"",
					ProcessStep.DATAVALIDATE,
					ErrorLevel.ERROR,
					_tagName);
			_taskSession.addErrorObject(taskError);
		}
	}

	private void validateUnits(String attributeName)
		throws Exception
	{
		ManagedObject subject = _taskSession.getSubject();
		String valueStr = subject.getAttribute(attributeName);
		// Matching is case-sensitive, so "weeks" fails with error 4250, whose message lists
		// "Weeks, Months".
		if (UNITS_WEEKS.equals(valueStr)) {
			return;
		}
		if (UNITS_MONTHS.equals(valueStr)) {
			return;
		}

		String displayName = getDisplayName(attributeName);
		String validUnits = UNITS_WEEKS + ", " + UNITS_MONTHS;
		Object[] param = { displayName, validUnits };
		TaskErrorObject taskError =
			new TaskErrorObject(
				"4250",
				param,
				"",
				ProcessStep.DATAVALIDATE,
				ErrorLevel.ERROR,
				_tagName);
		_taskSession.addErrorObject(taskError);
	}
	private String getDisplayName(String attributeName)
	{
		// Every pipe is removed, so "MinimumAge" and "|MinimumAge|" both map to
		// "page.cleanupSubmittedTasks.attribute.MinimumAge".
		String attrKey =
			"page.cleanupSubmittedTasks.attribute." + attributeName.replaceAll("\\|", "");
		return localizer.getLocalizedString(attrKey);
	}

	private static String toScreenLogical(String attrName)
	{
		return "|" + attrName + "|";
	}
	
	protected String getUnitsDisplayName(String units)
	{
		return localizer.getLocalizedString(getUnitsResourceKey(units));
	}
	
	private String getUnitsResourceKey(String units)
	{
		// Example: "Weeks" becomes "page.cleanupSubmittedTasks.units.weeks".
		return "page.cleanupSubmittedTasks.units." + units.toLowerCase();
	}


}
