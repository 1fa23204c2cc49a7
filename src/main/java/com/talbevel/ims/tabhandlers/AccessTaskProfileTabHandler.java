/*
 * Edits the profile of an access task (name, tag, description, application and ten reserved
 * fields) within a task session. initialize caches the session subject in _task, updateRawData
 * copies request values onto it, and getRawData reads the current values back into a map.
 * dataValidate and securityValidate report problems by adding TaskErrorObjects to the session
 * rather than by throwing. generateEvents queues a create or modify event that matches the task's
 * action type, and getEventsGeneratedFromTab lists the same event names for metadata.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.CreateAccessTaskEvent;
import com.talbevel.ims.events.ModifyAccessTaskEvent;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AccessTask;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.provider.AccessTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class AccessTaskProfileTabHandler extends TabHandlerBase {
    /**
     * Set in initialize and written through by updateRawData, so initialize must run before any
     * update or that call dereferences null.
     */
    protected AccessTask _task = null;
    private static final long serialVersionUID = 1768080150978886243L;

    //Predefined Constants for raw data fields
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String APPLICATION = "Application";
    /**
     * RESERVED1 to RESERVED10 are request keys that updateRawData and getRawData pair one to one
     * with Task.FieldId.RESERVED1 to RESERVED10.
     */
    public static final String RESERVED1 = "Reserved1";
    public static final String RESERVED2 = "Reserved2";
    public static final String RESERVED3 = "Reserved3";
    public static final String RESERVED4 = "Reserved4";
    public static final String RESERVED5 = "Reserved5";
    public static final String RESERVED6 = "Reserved6";
    public static final String RESERVED7 = "Reserved7";
    public static final String RESERVED8 = "Reserved8";
    public static final String RESERVED9 = "Reserved9";
    public static final String RESERVED10 = "Reserved10";
    /**
     * Tag is validated in validateRequiredFieldsPresent and must be unused on create, unlike the
     * name.
     */
    public static final String TAG = "Tag";

    /*
     * Reserved fields covered by the custom field validations.
     */
    public static final Task.FieldId[] CUSTOM_FIELDS =
        {
            Task.FieldId.RESERVED1,
            Task.FieldId.RESERVED2,
            Task.FieldId.RESERVED3,
            Task.FieldId.RESERVED4,
            Task.FieldId.RESERVED5,
            Task.FieldId.RESERVED6,
            Task.FieldId.RESERVED7,
            Task.FieldId.RESERVED8,
            Task.FieldId.RESERVED9,
            Task.FieldId.RESERVED10};
    /**
     * 
     * @param context
     * @throws Exception
     */
    public void initialize(TabHandlerContext context) throws Exception
    {
        super.initialize(context);
        // The cast requires the session subject to be an AccessTask; any other subject type throws
        // ClassCastException here and initialization fails.
        _task = (AccessTask)_taskSession.getSubject();
    }

    /**
     * @throws Exception
     */
    public void dataValidate() throws Exception
    {
        // Each check adds error objects instead of stopping, so a single validation pass can
        // report several problems together; only an exception thrown by a check ends the pass
        // early.
        validateSubjectSet();
        validateRequiredFieldsPresent();
        validateUniqueNames();

        // Checks:
        // 1. that custom fields with a value do not share it with another custom field
        validateCustomFieldValueIsUnique();

        // 2. stored value length <= 255
        validateCustomFieldLength();


    }

    /**
     * @throws Exception
     */
    public void securityValidate() throws Exception
    {
        SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
        Vector objects = new Vector();
        objects.add(_taskSession.getSubject());
        // A create is always permission-checked, while a modify is checked only when its task sets
        // checkScopeOnModify; a modify with that flag off skips this method's check entirely.
        if (_taskSession.getTSContext().getTask().checkScopeOnModify() ||
            (_taskSession.getTSContext().getTask().getActionType() == ActionType.CREATE))
        {
            // The subject goes in a one-element Vector because the provider checks permission over
            // a collection of objects.
            if (!sp.canAdminExecuteTaskOnObjects(_taskSession.getTSContext(), objects))
            {
                TheContainer.logErrorMessage("Admin: " + _taskSession.getTSContext() + " does not have permission to execute task " + _taskSession.getTSContext().getTask().getFriendlyName());
                // Error 4015 takes two parameters in order: the administrator's friendly name,
                // then the task's friendly name.
                Object[] params = new Object[2];
                params[0] = _taskSession.getTSContext().getAdministrator().getFriendlyName();
                params[1] = _taskSession.getTSContext().getTask().getFriendlyName();
                _taskSession.addErrorObject(new TaskErrorObject("4015", params, "", ProcessStep.SECURITYVALIDATE, ErrorLevel.ERROR, _tagName));
            }
        }
    }
    
    public void updateRawData(HashMap filterData)
        throws TabNotFoundException, TabDataNotFoundException, DataNotFoundException, Exception {
        RawData rawData;
        // Fields are looked up by the constant keys above in the collection built from the request
        // map.
        RawDataCollection data = TabHandlerHelper.buildRawDataCollection(filterData);
        rawData = data.getSpecificParameter(NAME);
        // A field changes only when its key is present, so a map holding just Tag updates the tag
        // and leaves every other field as it was; a present but empty value still overwrites.
        if (rawData != null)
        {
            TheContainer.logDebugMessage("AccessTaskProfileTabHandler setting task name " + rawData.getValue());
            _task.setFriendlyName(rawData.getValue());
        }
        rawData = data.getSpecificParameter(TAG);
        if (rawData != null)
        {
            TheContainer.logDebugMessage("AccessTaskProfileTabHandler setting tag name " + rawData.getValue());
            _task.setTaskTag(rawData.getValue());
        }
        rawData = data.getSpecificParameter(DESCRIPTION);
        if (rawData != null)
        {
            TheContainer.logDebugMessage("AccessTaskProfileTabHandler setting description name " + rawData.getValue());
            _task.setTaskDescription(rawData.getValue());
        }
        rawData = data.getSpecificParameter(APPLICATION);
        if (rawData != null)
        {
            TheContainer.logDebugMessage("AccessTaskProfileTabHandler setting description name " + rawData.getValue());
            _task.setApplication(rawData.getValue());
        }
        // Reserved values go through setReservedField with the FieldId that matches the key, so
        // RESERVED3 in the request sets Task.FieldId.RESERVED3.
        rawData = data.getSpecificParameter(RESERVED1);
        if (rawData != null)
        {
            TheContainer.logDebugMessage("AccessTaskProfileTabHandler setting reserved1 name " + rawData.getValue());
            _task.setReservedField(Task.FieldId.RESERVED1, rawData.getValue());
        }
        rawData = data.getSpecificParameter(RESERVED2);
        if (rawData != null)
        {
            TheContainer.logDebugMessage("AccessTaskProfileTabHandler setting reserved2 name " + rawData.getValue());
            _task.setReservedField(Task.FieldId.RESERVED2, rawData.getValue());
        }
        rawData = data.getSpecificParameter(RESERVED3);
        if (rawData != null)
        {
            TheContainer.logDebugMessage("AccessTaskProfileTabHandler setting RESERVED3 name " + rawData.getValue());
            _task.setReservedField(Task.FieldId.RESERVED3, rawData.getValue());
        }
        rawData = data.getSpecificParameter(RESERVED4);
        if (rawData != null)
        {
            TheContainer.logDebugMessage("AccessTaskProfileTabHandler setting reserved4 name " + rawData.getValue());
            _task.setReservedField(Task.FieldId.RESERVED4, rawData.getValue());
        }
        rawData = data.getSpecificParameter(RESERVED5);
        if (rawData != null)
        {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting RESERVED5 " + rawData.getValue());
            _task.setReservedField(Task.FieldId.RESERVED5, rawData.getValue());
        }
        rawData = data.getSpecificParameter(RESERVED6);
        if (rawData != null)
        {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting RESERVED6 " + rawData.getValue());
            _task.setReservedField(Task.FieldId.RESERVED6, rawData.getValue());
        }
        rawData = data.getSpecificParameter(RESERVED7);
        if (rawData != null)
        {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting RESERVED7 " + rawData.getValue());
            _task.setReservedField(Task.FieldId.RESERVED7, rawData.getValue());
        }
        rawData = data.getSpecificParameter(RESERVED8);
        if (rawData != null)
        {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting RESERVED8 " + rawData.getValue());
            _task.setReservedField(Task.FieldId.RESERVED8, rawData.getValue());
        }
        rawData = data.getSpecificParameter(RESERVED9);
        if (rawData != null)
        {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting RESERVED9 " + rawData.getValue());
            _task.setReservedField(Task.FieldId.RESERVED9, rawData.getValue());
        }
        rawData = data.getSpecificParameter(RESERVED10);
        if (rawData != null)
        {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting RESERVED10 " + rawData.getValue());
            _task.setReservedField(Task.FieldId.RESERVED10, rawData.getValue());
        }
    }
    /**
     * @return boolean
     */
    public boolean hasPendingChanges()
    {
        // Pending changes are exactly the subject's uncommitted state; the handler tracks no
        // changes of its own.
        if (_taskSession.getSubject().isUncommitted())
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    /**
     * @throws Exception
     */
    public void generateEvents() throws Exception
    {
        TheContainer.logDebugMessage("Generating Event for Admin");
        // Only MODIFY and CREATE queue an event, and the two tests cannot both hold, so any other
        // action type queues nothing.
        if (_taskSession.getTask().getActionType().equals(ActionType.MODIFY))
        {
            TheContainer.logDebugMessage("Generating a modifyAdminTask event");
            ModifyAccessTaskEvent modifyAccessTaskEvent = new ModifyAccessTaskEvent(_taskSession, (AccessTask) _taskSession.getSubject());
            // Workflow settings from _configProperties are attached to the event before it is
            // queued as the session's primary event.
            TabHandlerHelper.setTaskWorkflow(modifyAccessTaskEvent, _configProperties);
            _taskSession.enqueuePrimaryEvent(modifyAccessTaskEvent);
        }

        if (_taskSession.getTask().getActionType().equals(ActionType.CREATE))
        {
            TheContainer.logDebugMessage("Generating a CreateAdminTask event");
            CreateAccessTaskEvent createAccessTaskEvent = new CreateAccessTaskEvent(_taskSession, (AccessTask) _taskSession.getSubject());
            TabHandlerHelper.setTaskWorkflow(createAccessTaskEvent, _configProperties);
            _taskSession.enqueuePrimaryEvent(createAccessTaskEvent);
        }
    }

    /**
     * @return HashMap
     * @throws Exception
     */
    public HashMap getRawData() throws Exception
    {
        HashMap data = new HashMap();
        // Reads from the task session context's subject, not from the cached _task.
        AccessTask task = (AccessTask) _taskSession.getTSContext().getSubject();
        // Each getter's result is dereferenced, so these getters must return non-null; an empty
        // value is left out of the map rather than stored as an empty string.
        if (task.getFriendlyName().length() > 0)
            data.put(NAME, task.getFriendlyName());

        if (task.getTaskTag().length() > 0)
            data.put(TAG, task.getTaskTag());

        if (task.getTaskDescription().length() > 0)
            data.put(DESCRIPTION, task.getTaskDescription());

        if (task.getApplication().length() > 0)
            data.put(APPLICATION, task.getApplication());

        // Each reserved field is read twice, once for the emptiness test and once for the stored
        // value.
        if (task.getReservedField(Task.FieldId.RESERVED1).length() > 0)
            data.put(RESERVED1, task.getReservedField(Task.FieldId.RESERVED1));

        if (task.getReservedField(Task.FieldId.RESERVED2).length() > 0)
            data.put(RESERVED2, task.getReservedField(Task.FieldId.RESERVED2));

        if (task.getReservedField(Task.FieldId.RESERVED3).length() > 0)
            data.put(RESERVED3, task.getReservedField(Task.FieldId.RESERVED3));

        if (task.getReservedField(Task.FieldId.RESERVED4).length() > 0)
            data.put(RESERVED4, task.getReservedField(Task.FieldId.RESERVED4));

        if (task.getReservedField(Task.FieldId.RESERVED5).length() > 0)
            data.put(RESERVED5, task.getReservedField(Task.FieldId.RESERVED5));

        if (task.getReservedField(Task.FieldId.RESERVED6).length() > 0)
            data.put(RESERVED6, task.getReservedField(Task.FieldId.RESERVED6));

        if (task.getReservedField(Task.FieldId.RESERVED7).length() > 0)
            data.put(RESERVED7, task.getReservedField(Task.FieldId.RESERVED7));

        if (task.getReservedField(Task.FieldId.RESERVED8).length() > 0)
            data.put(RESERVED8, task.getReservedField(Task.FieldId.RESERVED8));

        if (task.getReservedField(Task.FieldId.RESERVED9).length() > 0)
            data.put(RESERVED9, task.getReservedField(Task.FieldId.RESERVED9));

        if (task.getReservedField(Task.FieldId.RESERVED10).length() > 0)
            data.put(RESERVED10, task.getReservedField(Task.FieldId.RESERVED10));

        return data;
    }

    // private methods supporting dataValidate
    private void validateSubjectSet() throws Exception
    {
        AccessTask subject = null;
        try
        {
            // Only the cast is guarded: if reading or casting the subject throws, error 4019 is
            // recorded with the task's friendly name, and success records nothing.
            subject = (AccessTask) _taskSession.getSubject();
        }
        catch (Exception ex)
        {
            Object[] param = new Object[1];
            param[0] = _taskSession.getTSContext().getTask().getFriendlyName();
            TaskErrorObject taskError = new TaskErrorObject("4019", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
            _taskSession.addErrorObject(taskError);
            return;
        }
    }

    private void validateRequiredFieldsPresent() throws Exception
    {
        Task task = (Task) _taskSession.getSubject();
        // An empty tag gives 4094; any other tag must start with a letter or underscore followed
        // only by letters, digits or underscores, so _abc1 passes while 1abc or a-b gives 4126,
        // and at most one tag error is raised.
        if (task.getTaskTag().equals(""))
        {
            Object[] param = new Object[0];
            TaskErrorObject taskError = new TaskErrorObject("4094", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
            _taskSession.addErrorObject(taskError);
        }
        else if (!task.getTaskTag().matches("[A-Za-z_][A-Za-z0-9_]*"))
        {
            Object[] param = new Object[0];
            TaskErrorObject taskError = new TaskErrorObject("4126", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
            _taskSession.addErrorObject(taskError);
        }

        // The name is checked independently of the tag, so an empty name and a bad tag produce two
        // errors.
        if (task.getFriendlyName().equals(""))
        {
            Object[] param = new Object[0];
            TaskErrorObject taskError = new TaskErrorObject("4095", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
            _taskSession.addErrorObject(taskError);
        }
    }

    /*
     * on create, the task tag must not already be in use
     */
    private void validateUniqueNames() throws Exception
    {
        AccessTask subject = (AccessTask) _taskSession.getTSContext().getSubject();
        // Uniqueness is checked only on create; a modify keeps its existing tag without a lookup.
        if (_taskSession.getTSContext().getTask().getActionType() == ActionType.CREATE)
        {
            AccessTask accessTaskByTag = null;

            AccessTaskProvider ap = InternalServiceAccessor.getAccessTaskProvider(_taskSession.getIMSEnvironment());
            try
            {
                // The provider signals a free tag with NoSuchObjectException, which is swallowed
                // so accessTaskByTag stays null and no error is added.
                accessTaskByTag = ap.findByTag(subject.getTaskTag());
            }
            catch (NoSuchObjectException ex)
            {
            }
            if (accessTaskByTag != null)
            {
                Object[] param = new Object[1];
                param[0] = subject.getTaskTag();
                // Error 4010 carries the duplicated tag as its only parameter.
                TaskErrorObject taskError = new TaskErrorObject("4010", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
                _taskSession.addErrorObject(taskError);
            }

            

        }
    }
    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext)
        throws Exception
    {
        Vector results = new Vector();
        // These names match the event classes that generateEvents queues for the same action
        // types.
        if (mdcontext.getTask().getActionType() == ActionType.CREATE)
        {
            results.add("CreateAccessTaskEvent");
        }
        if (mdcontext.getTask().getActionType() == ActionType.MODIFY)
        {
            results.add("ModifyAccessTaskEvent");
        }
        return results;
    }
    

    @SuppressWarnings("unchecked")
	public void validateCustomFieldValueIsUnique() throws Exception {

        Task task = (Task) _taskSession.getSubject();

        // Get all custom fields for profile corresponding to this task handler
        HashMap values = new HashMap();
        ArrayList keys = new ArrayList();
        String fieldVal;
        // Null reserved fields are skipped, and the rest are stored trimmed so values differing
        // only by surrounding spaces count as equal.
        for(int i=0; i<CUSTOM_FIELDS.length; i++) {
            fieldVal = task.getReservedField(CUSTOM_FIELDS[i]);
            if( fieldVal != null ) {
                values.put(CUSTOM_FIELDS[i].toString(), fieldVal.trim());
                keys.add(CUSTOM_FIELDS[i].toString());
            }
        }

        // Verify that the field values are unique
        String testKey, testValue;
        ArrayList duplicateFields = new ArrayList();
        // Every field is compared against all collected fields, including itself, so a value is a
        // duplicate only when its count exceeds one.
        for(int i = 0; i < keys.size(); i++) {
            testKey = (String) keys.get(i);
            testValue = (String) values.get(testKey);
            int foundCount = 0;
            for(int j = 0; j < keys.size(); j++) {
                // only match non-empty fields; the tested field matches itself too
                if(testValue.length() > 0 && testValue.equals(values.get(keys.get(j)))) {
                    foundCount++;
                }
            }
            if (foundCount > 1) // Found the value in another field besides the tested one
                duplicateFields.add(testValue);
        }

        // One 5108 error is added per entry, so a value shared by three fields yields three
        // errors, each naming that value.
        for(int k=0; k<duplicateFields.size(); k++) {
            Object [] param = new Object[1];
            param[0] =  (String)duplicateFields.get(k);

            TaskErrorObject taskError = new TaskErrorObject("5108", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
            _taskSession.addErrorObject(taskError);
        }
    }

    public void validateCustomFieldLength() throws Exception {

        Task task = (Task) _taskSession.getSubject();

        // Verify that each field if present does not exceed 255 char
        String fieldVal;
        for(int i=0; i<CUSTOM_FIELDS.length; i++) {
            fieldVal = task.getReservedField(CUSTOM_FIELDS[i]);
            // Length is measured on the raw, untrimmed value, so a 256-character value, spaces
            // included, gives error 5109 with the full value as its parameter.
            if( fieldVal != null && (fieldVal.length() > 255) ) {
                Object [] param = new Object[1];
                param[0] =  fieldVal;

                TaskErrorObject taskError = new TaskErrorObject("5109", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
                _taskSession.addErrorObject(taskError);
            }
        }
    }
}
