/*
 * Produces the Vector of access tasks that a task screen works on. search picks one of three
 * paths. In a CREATE task with CreateNew set, it returns one new blank access task. When the
 * filter data holds a subject key, it returns that subject's access task, or a new copy of it when
 * CreateCopy is set. Otherwise findAccessTasksInScope turns the selected fields, plus any config
 * keys starting with "Filter", into identifier expressions and asks the AccessTaskProvider for the
 * tasks in scope. Every path reads the inherited _taskSession for the action type, environment and
 * context.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.AccessTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AccessTaskFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.ApplicationIdentifier;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.ReservedFieldIdentifier;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.TaskNameIdentifier;
import com.talbevel.llsdk6.imsapi.provider.AccessTaskProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

public class AccessTaskSearchHandler extends SearchHandlerBase
{

	private static final long serialVersionUID = -4367316791250874684L;

	public AccessTaskSearchHandler()
	{
		super();
	}

	/**
	 * search
	 * 
	 * @return Object
	 */
	public Object search(HashMap filterData) throws Exception
	{
		// Every path returns a Vector. The CreateNew and subject paths put exactly one element in
		// it, and the scope path returns whatever findAccessTasksInScope produces.
		TheContainer.logDebugMessage("Entering search for AccesstaskSearchHandler");

		Vector tasks = new Vector();
		AccessTask task = null;

		// The provider is fetched before the branch, but only the CreateNew path below uses it;
		// findAccessTasksInScope obtains its own.
		AccessTaskProvider ap = InternalServiceAccessor.getAccessTaskProvider(_taskSession.getIMSEnvironment());

		// CreateNew is honoured only when the task's action is CREATE; in any other action the
		// flag is ignored and the subject or scope path runs.
		if (this._taskSession.getTask().getActionType() == ActionType.CREATE) {
			String create = (String) filterData.get("CreateNew");

			// Accepts "1", or "true" in any letter case. A missing key gives null, which matches
			// neither test, so creation is skipped.
			if ("1".equals(create) || "true".equalsIgnoreCase(create)) {
				//if its "1" or "true" create it
				{
					TheContainer.logDebugMessage("AccesstaskSearchHandler: CREATECOPY is not set - creating one. ");
		
					// The new task has empty strings for all four text arguments and UNKNOWN
					// action and object types.
					task = ap.createAccessTask("", "", "", "", ActionType.UNKNOWN, ObjectType.UNKNOWN);
					tasks.add(task);
					return tasks;
				}
			}
		}

		// Runs for every action type, CREATE included, once CreateNew has not produced a task.
		if (TabHandlerHelper.containsSubjectKey(filterData)) {
			TheContainer.logDebugMessage("AccessTaskSearchHandler: Action is not create, but subject is set returning task");

			task = getAccessTaskFromSubject(filterData);

			// CreateCopy uses the same "1"/"true" test as CreateNew, but it is checked whatever
			// the action type.
			String copy = (String) filterData.get("CreateCopy");
			if ("1".equals(copy) || "true".equalsIgnoreCase(copy)) {
				// A copy needs a real AccessTask. A subject of another type makes
				// getAccessTaskFromSubject return null, so this case fails with a bare
				// IMSException.
				if (task == null) {
					TheContainer.logErrorMessage("Subject is not an access task, cannot create a copy");
					throw new IMSException();
				}
				// Only the copy goes into the list; the subject itself is left out.
				AccessTask taskCopy = (AccessTask) task.createCopyAsNew();
				tasks.add(taskCopy);
			}
			else {
				// A CREATE task may start from a subject only by copying it. Otherwise the user
				// gets message key "5100", with the task's friendly name as its single parameter.
				if (this._taskSession.getTask().getActionType() == ActionType.CREATE)	{
					TheContainer.logErrorMessage("Subject is set on a create without a copy");
					IMSException imsEx = new IMSException();
					Object[] params = { this._taskSession.getTask().getFriendlyName() };
					imsEx.addUserMessage("5100", params);
					throw imsEx;
				}
				
				tasks.add(task);
			}
			return tasks;
		}
		else
		{
			return this.findAccessTasksInScope(filterData);
		}
	}

	/**
	 * Returns the managed object named by the subject key as an AccessTask, or null when that
	 * object is of another type.
	 */
	private AccessTask getAccessTaskFromSubject(HashMap filterData)
		throws Exception
	{
		AccessTask task = null;
		ManagedObject obj = getManagedObjectFromSubject(filterData);

		if (obj instanceof AccessTask)
		{
			task = (AccessTask) obj;
		}
		return task;
	}

	/**
	 * Builds identifier expressions from each FIELD entry the user selected plus those defined in
	 * config, then runs the provider's scope search with or without a filter.
	 */
	private Vector findAccessTasksInScope(HashMap filterData) throws Exception
	{
		TheContainer.logDebugMessage("AccessTaskSearchHandler: The subject is not set ....  will be searching");
		Vector expressions = new Vector();

		//we load up expressions based on current selections
		Set searchAttributes = getSearchAttributes();

		RawDataCollection rdc = TabHandlerHelper.buildRawDataCollection(filterData);
		Vector rdFields = rdc.getDataByAction("Field");

		//get the default filter (if one) and add it here
		//the default filter comes from the config file
		//make the default filter a rawData object
		//and add it to the rdc objects collection
		boolean isDefaultFilterPresent = false;
		PropertyDict config = getContext().getConfig();
		Enumeration keys = config.keys();
		// Config filters are indexed after the user's own field entries, so their indexes start
		// past the existing field count.
		int filtersNum = rdFields.size();
		while (keys.hasMoreElements())
		{
			String keyName = (String) keys.nextElement();
			if (keyName.startsWith("Filter"))
			{
				// Any one config filter sets this flag, and the flag then lifts the
				// searchAttributes check below for every field, the user-entered ones included.
				isDefaultFilterPresent = true;
				StringBuffer buff = new StringBuffer();
				buff.append(keyName);
				// The key is parsed by its dots. For "Filter.2.Field", the part between the first
				// and last dot is "2" and the part after the last dot is "Field"; with three user
				// fields, the index becomes 3 + 2 = 5. A key with fewer than two dots makes
				// substring throw, and a non-numeric middle part makes parseInt throw.
				int dotindex = keyName.indexOf(".", 0) + 1;
				int lastDotIndex = keyName.lastIndexOf(".");
				String val = buff.substring(dotindex, lastDotIndex);
				RawData rawData = new RawData();
				rawData.setIndex(filtersNum + Integer.parseInt(val));
				rawData.setParamName("Filter");
				String action = buff.substring(lastDotIndex+1,
						keyName.length());
				rawData.setAction(action);

				// The config value becomes the raw data value, so each filter key carries a fixed
				// value from configuration.
				String filterValue = config.getString(keyName);
				rawData.setValue(filterValue);
				rdc.add(rawData);
				// Only entries whose action is FIELD (in any letter case) are walked as fields
				// below; entries with other actions are added to rdc alone.
				if (action.equalsIgnoreCase("FIELD"))
					rdFields.add(rawData);

			}

		}

		//populate the raw data objects
		//loop through the fields and big filtered list
		//and add them to the expressions
		for (int i = 0; i < rdFields.size(); i++)
		{
			RawData field = (RawData) rdFields.elementAt(i);
			String fieldName = null;
			String fieldVal = null;

			// If any field yields null here, the whole search returns an empty Vector rather than
			// searching with fewer filters. Otherwise element 0 is the field name and element 1 is
			// its value.
			Vector processedRawData = processRawDataFilter(rdc, field);
			if (processedRawData == null)
			{
				//one of the filters wasnt set and thus we should just
				//return no data
				return new Vector();
			}
			else
			{
				fieldName = (String) processedRawData.elementAt(0);
				fieldVal = (String) processedRawData.elementAt(1);
			}

			// A field takes part only if it is one of the search attributes or a config filter
			// exists.
			if (searchAttributes.contains(fieldName) || isDefaultFilterPresent)
			{
				// Names compare case-insensitively. Name and friendlyName both map to a task-name
				// identifier, and Reserved1 to Reserved10 map to a reserved-field identifier
				// carrying that number.
				if (fieldName.equalsIgnoreCase("Name") ||
					fieldName.equalsIgnoreCase("friendlyName"))
				{
					TaskNameIdentifier fString = new TaskNameIdentifier(fieldVal);
					expressions.add(fString);
				}
				else if (fieldName.equalsIgnoreCase("Application"))
				{
					ApplicationIdentifier fString = new ApplicationIdentifier(fieldVal);
					expressions.add(fString);
				}
				else if (fieldName.equalsIgnoreCase("Reserved1"))
				{
					ReservedFieldIdentifier fString = new ReservedFieldIdentifier(1, fieldVal);
					expressions.add(fString);
				}
				else if (fieldName.equalsIgnoreCase("Reserved2"))
				{
					ReservedFieldIdentifier fString = new ReservedFieldIdentifier(2, fieldVal);
					expressions.add(fString);
				}
				else if (fieldName.equalsIgnoreCase("Reserved3"))
				{
					ReservedFieldIdentifier fString = new ReservedFieldIdentifier(3, fieldVal);
					expressions.add(fString);
				}
				else if (fieldName.equalsIgnoreCase("Reserved4"))
				{
					ReservedFieldIdentifier fString = new ReservedFieldIdentifier(4, fieldVal);
					expressions.add(fString);
				}
				else if (fieldName.equalsIgnoreCase("Reserved5"))
				{
					ReservedFieldIdentifier fString = new ReservedFieldIdentifier(5, fieldVal);
					expressions.add(fString);
				}
				else if (fieldName.equalsIgnoreCase("Reserved6"))
				{
					ReservedFieldIdentifier fString = new ReservedFieldIdentifier(6, fieldVal);
					expressions.add(fString);
				}
				else if (fieldName.equalsIgnoreCase("Reserved7"))
				{
					ReservedFieldIdentifier fString = new ReservedFieldIdentifier(7, fieldVal);
					expressions.add(fString);
				}
				else if (fieldName.equalsIgnoreCase("Reserved8"))
				{
					ReservedFieldIdentifier fString = new ReservedFieldIdentifier(8, fieldVal);
					expressions.add(fString);
				}
				else if (fieldName.equalsIgnoreCase("Reserved9"))
				{
					ReservedFieldIdentifier fString = new ReservedFieldIdentifier(9, fieldVal);
					expressions.add(fString);
				}
				else if (fieldName.equalsIgnoreCase("Reserved10"))
				{
					ReservedFieldIdentifier fString = new ReservedFieldIdentifier(10, fieldVal);
					expressions.add(fString);
				}
				else
				{
					// An unrecognised name is only logged and dropped, so it does not narrow the
					// search.
					TheContainer.logErrorMessage("Did not add attribute to access task filter: " + fieldName);
				}
			}
		}

		AccessTaskProvider ap = InternalServiceAccessor.getAccessTaskProvider(_taskSession.getIMSEnvironment());

		// With no expressions (no fields given, none passing the check, or none recognised), the
		// provider is asked for every access task in scope, unfiltered.
		if (expressions.isEmpty())
		{
			return ap.findAccessTasksInScope(this._taskSession.getTSContext());
		}
		else
		{
			// All collected expressions go into a single AccessTaskFilter, used with the same task
			// context.
			AccessTaskFilter tFilter = new AccessTaskFilter();
			tFilter.setExpressions(expressions);
			return ap.findAccessTasksInScope(_taskSession.getTSContext(), tFilter);
		}
	}


}
