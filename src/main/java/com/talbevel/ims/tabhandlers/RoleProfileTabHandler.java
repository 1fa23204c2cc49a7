/*
 * Copies a role's profile fields between the task session's subject role and raw tab data, and
 * validates them. The profile covers the friendly name, description, enabled flag, ten custom
 * fields and a flag allowing duplicate custom values. updateRawData writes submitted keys onto the
 * role and records error 40 for any key it does not know. getRawData reads the same fields back,
 * with booleans as "1" or "0". dataValidate then checks the updated role and reports each problem
 * as a task error object on the session instead of throwing.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.provider.AccessRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.AdminRoleProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class RoleProfileTabHandler extends RoleGenerateEvents
{
	private static final long serialVersionUID = -7143060526369348465L;

	/**
	 * Raw data keys; updateRawData matches them ignoring case, while getRawData writes them
	 * exactly as spelled.
	 */
	public static final String NAME = "Name";
	public static final String FRIENDLY_NAME = "friendlyName";
	public static final String ENABLED = "Enabled";
	public static final String DESCRIPTION = "Description";

	public static final String ALLOW_DUPLICATE_CUSTOM = "allowduplicatecustom";

	/**
	 * Order of the custom fields walked by both custom-field validators.
	 */
	public static final Role.CustomFieldId [] CUSTOM_FIELDS = {
		Role.CustomFieldId.CUSTOM01,
		Role.CustomFieldId.CUSTOM02,
		Role.CustomFieldId.CUSTOM03,
		Role.CustomFieldId.CUSTOM04,
		Role.CustomFieldId.CUSTOM05,
		Role.CustomFieldId.CUSTOM06,
		Role.CustomFieldId.CUSTOM07,
		Role.CustomFieldId.CUSTOM08,
		Role.CustomFieldId.CUSTOM09,
		Role.CustomFieldId.CUSTOM10
	};

	public RoleProfileTabHandler() 	{	}

	/**
	 * Entries are applied in HashMap iteration order, and each value is cast to String, so a
	 * non-String value throws ClassCastException. Name, description and enabled are set even when
	 * the value is null, while custom fields and the duplicate flag keep their current value on
	 * null.
	 */
	public void updateRawData(HashMap filterData) throws TabNotFoundException, TabDataNotFoundException, DataNotFoundException, Exception
	{
		Role role = (Role)_taskSession.getSubject();
		Set keySet = filterData.keySet();
		Iterator iter = keySet.iterator();
		while (iter.hasNext()) {
			String key = (String)iter.next();
			String value = (String)filterData.get(key);
			if (key.equalsIgnoreCase(NAME)) {
				role.setFriendlyName(value);
			}
			else if (key.equalsIgnoreCase(DESCRIPTION)) {
				role.setRoleDescription(value);
			}
			else if (key.equalsIgnoreCase(ENABLED)) {
				role.enableRole(TabHandlerHelper.toBoolean(value));
			}
			else if (key.equalsIgnoreCase("custom01")) {
				if ( value != null ) {
					role.setCustomField(Role.CustomFieldId.CUSTOM01, value);
				}
			}
			else if (key.equalsIgnoreCase("custom02")) {
				if ( value != null ) {
					role.setCustomField(Role.CustomFieldId.CUSTOM02, value);
				}
			}
			else if (key.equalsIgnoreCase("custom03")) {
				if ( value != null ) {
					role.setCustomField(Role.CustomFieldId.CUSTOM03, value);
				}
			}
			else if (key.equalsIgnoreCase("custom04")) {
				if ( value != null ) {
					role.setCustomField(Role.CustomFieldId.CUSTOM04, value);
				}
			}
			else if (key.equalsIgnoreCase("custom05")) {
				if ( value != null ) {
					role.setCustomField(Role.CustomFieldId.CUSTOM05, value);
				}
			}
			else if (key.equalsIgnoreCase("custom06")) {
				if ( value != null ) {
					role.setCustomField(Role.CustomFieldId.CUSTOM06, value);
				}
			}
			else if (key.equalsIgnoreCase("custom07")) {
				if ( value != null ) {
					role.setCustomField(Role.CustomFieldId.CUSTOM07, value);
				}
			}
			else if (key.equalsIgnoreCase("custom08")) {
				if ( value != null ) {
					role.setCustomField(Role.CustomFieldId.CUSTOM08, value);
				}
			}
			else if (key.equalsIgnoreCase("custom09")) {
				if ( value != null ) {
					role.setCustomField(Role.CustomFieldId.CUSTOM09, value);
				}
			}
			else if (key.equalsIgnoreCase("custom10")) {
				if ( value != null ) {
					role.setCustomField(Role.CustomFieldId.CUSTOM10, value);
				}
			}
			else if (key.equalsIgnoreCase(ALLOW_DUPLICATE_CUSTOM)) {
				if ( value != null ) {
					role.setAllowDuplicateCustom(TabHandlerHelper.toBoolean(value));
				}
			}
			else {
				// Unknown keys record error 40 with the key as parameter, and processing moves on
				// to the next key.
				Object [] param = {key};
				_taskSession.addErrorObject(new TaskErrorObject("40", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
				continue;
			}
		}
	}

	public HashMap getRawData() throws Exception
	{
		HashMap data = new HashMap();

		Role role = (Role)_taskSession.getTSContext().getSubject();

		data.put(NAME, role.getFriendlyName());
		data.put(DESCRIPTION, role.getRoleDescription());

		// Unset custom fields go in as null values, which HashMap accepts.
		data.put("custom01", role.getCustomField(Role.CustomFieldId.CUSTOM01));
		data.put("custom02", role.getCustomField(Role.CustomFieldId.CUSTOM02));
		data.put("custom03", role.getCustomField(Role.CustomFieldId.CUSTOM03));
		data.put("custom04", role.getCustomField(Role.CustomFieldId.CUSTOM04));
		data.put("custom05", role.getCustomField(Role.CustomFieldId.CUSTOM05));
		data.put("custom06", role.getCustomField(Role.CustomFieldId.CUSTOM06));
		data.put("custom07", role.getCustomField(Role.CustomFieldId.CUSTOM07));
		data.put("custom08", role.getCustomField(Role.CustomFieldId.CUSTOM08));
		data.put("custom09", role.getCustomField(Role.CustomFieldId.CUSTOM09));
		data.put("custom10", role.getCustomField(Role.CustomFieldId.CUSTOM10));

		if (role.isRoleEnabled()) {
			data.put(ENABLED, "1");
		} else {
			data.put(ENABLED, "0");
		}

		if (role.getAllowDuplicateCustom()) {
			data.put(ALLOW_DUPLICATE_CUSTOM, "1");
		} else {
			data.put(ALLOW_DUPLICATE_CUSTOM, "0");
		}

		return data;
	}

    /**
     * Runs every check in this order and lets each add its own errors, so one call can report
     * several problems.
     */
    public void dataValidate() throws Exception {
		validateSubjectSet();
		validateNameSet();
		validateUniqueNames();
		validateCustomFieldLength();
		validateCustomFieldValueIsUnique();
	}

	private void validateNameSet() throws Exception {
		String friendlyName = _taskSession.getSubject().getFriendlyName();

		// Only a missing or empty name is rejected. A whitespace-only name passes.
		if (friendlyName == null || friendlyName.length() == 0)  {
			TheContainer.logErrorMessage("A role name is required to create a role");
			Object [] param = new Object[0];
			// Error 4044 takes no parameters.
			TaskErrorObject taskError = new TaskErrorObject("4044", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
			_taskSession.addErrorObject(taskError);
		}
	}

	/**
	 * Any exception from reading or casting the subject becomes error 4019 carrying the task's
	 * friendly name; the subject itself is not used further.
	 */
	private void validateSubjectSet() throws Exception {

		Role subject = null;
		try {
			subject = (Role)_taskSession.getSubject();
		} catch (Exception ex) {
			Object [] param = {_taskSession.getTSContext().getTask().getFriendlyName()};
			TaskErrorObject taskError = new TaskErrorObject("4019", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
			_taskSession.addErrorObject(taskError);
		}
	}

	/**
	 * Only on CREATE is the role's friendly name looked up among existing roles of the same kind:
	 * AdminRole subjects in the admin role provider, every other role in the access role provider.
	 */
	private void validateUniqueNames() throws Exception {
		Role subject = (Role)_taskSession.getTSContext().getSubject();

		if ( _taskSession.getTSContext().getTask().getActionType() == ActionType.CREATE ) {
			if (subject instanceof AdminRole) {
				AdminRole adminRoleByFriendlyName = null;
				AdminRoleProvider ap = InternalServiceAccessor.getAdminRoleProvider(_taskSession.getIMSEnvironment());
				try  {
					adminRoleByFriendlyName = ap.findAdminRole(subject.getFriendlyName());
				} catch (NoSuchObjectException e) {
					// be silent
				}

				// A found role means the name is taken, giving error 5104 with the name and the
				// type's display name; NoSuchObjectException above leaves the variable null, so
				// the name counts as free.
				if ( adminRoleByFriendlyName != null ) {
					Object [] param = {subject.getFriendlyName(), subject.getObjectType().getDisplayName()};
					TaskErrorObject taskError = new TaskErrorObject("5104", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
					_taskSession.addErrorObject(taskError);
				}

			} else {
				AccessRole accessRoleByFriendlyName = null;
				AccessRoleProvider ap = InternalServiceAccessor.getAccessRoleProvider(_taskSession.getIMSEnvironment());
				try  {
					accessRoleByFriendlyName = ap.findAccessRole(subject.getFriendlyName());
				} catch (NoSuchObjectException e) {
					// be silent
				}

				if ( accessRoleByFriendlyName != null ) {
					Object [] param = {subject.getFriendlyName(), subject.getObjectType().getDisplayName()};
					TaskErrorObject taskError = new TaskErrorObject("5104", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
					_taskSession.addErrorObject(taskError);
				}
			}
		}
	}

    public void securityValidate() throws Exception
    {

    }



	/**
	 * Skipped entirely when the role allows duplicate custom values. Values are trimmed and
	 * compared case-sensitively; null fields are left out and empty ones never count as
	 * duplicates.
	 */
	public void validateCustomFieldValueIsUnique() throws Exception
	{
		Role role = (Role)_taskSession.getSubject();

		if ( role.getAllowDuplicateCustom() ) {
			return;
		}

		HashMap values = new HashMap();
		ArrayList keys = new ArrayList();

		for (int i=0; i<CUSTOM_FIELDS.length; i++) {
			String fieldVal = role.getCustomField(CUSTOM_FIELDS[i]);
			if (fieldVal != null) {
				values.put(CUSTOM_FIELDS[i].toString(), fieldVal.trim());
				keys.add(CUSTOM_FIELDS[i].toString());
			}
		}

		ArrayList duplicateFields = new ArrayList();

		// Each value is compared with every kept value including itself, so a count above 1 means
		// another field holds it. Example: custom01 "A " and custom03 "A" both trim to "A" and
		// each counts 2, so "A" is listed twice and error 5108 is raised twice.
		for (int i=0; i<keys.size(); i++) {
			String testKey = (String)keys.get(i);
			String testValue = (String)values.get(testKey);
			int foundCount = 0;

			for (int j=0; j<keys.size(); j++) {
				if ( testValue.length()>0 && testValue.equals(values.get(keys.get(j)))) {
					foundCount++;
				}
			}

			if ( foundCount > 1 ) {
				duplicateFields.add(testValue);
			}
		}

		for (int k=0; k<duplicateFields.size(); k++) {
			Object [] param = {(String)duplicateFields.get(k)};
			TaskErrorObject taskError = new TaskErrorObject("5108", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
			_taskSession.addErrorObject(taskError);
		}
	}

	/**
	 * Raises error 5109, carrying the whole value, for each custom field longer than 255
	 * characters before trimming.
	 */
	public void validateCustomFieldLength() throws Exception
	{
		Role role = (Role)_taskSession.getSubject();

		for (int i=0; i<CUSTOM_FIELDS.length; i++) {
			String fieldVal = role.getCustomField(CUSTOM_FIELDS[i]);
			if (fieldVal != null) {
				if ( fieldVal.length() > 255 ) {
					Object [] param = {fieldVal};
					TaskErrorObject taskError = new TaskErrorObject("5109", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
					_taskSession.addErrorObject(taskError);
				}
			}
		}

	}
}
