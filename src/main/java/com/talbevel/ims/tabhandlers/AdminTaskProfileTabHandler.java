/*
 * Carries an admin task's profile settings between the flat key/value map exchanged with the tab
 * (raw data) and the AdminTask under edit, and keeps that task's workflow mapping and BLTH
 * definitions in step. initialize captures the subject task and, for a CREATE task stored as rule
 * based, copies workflow rules. updateRawData writes attributes first and then rebuilds the cached
 * workflow mapping, which generateEvents persists before the superclass generates its events.
 * updateBLTHSettings applies add, modify and remove entries, but only queues removals, so
 * getBLTHRawData leaves queued definitions out. getRawData and getBLTHRawData produce the maps the
 * update methods read back, and dataValidate runs the checks.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.idmutils.MapUtil;
import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.WorkflowMappingContext;
import com.talbevel.imapi.impl.WorkflowMappingContextImpl;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.util.TaskHelper;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.ims.util.WorkflowApprovalPolicyHelper;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.metadata.TaskHandlerDefinition;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.EnvironmentSettingsProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.AttributeValidationRuleType;
import com.talbevel.llsdk6.imsapi.type.AutoSynchType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.managedobject.TaskImpl;
import com.talbevel.portal.service.workflow.core.EventMapping;
import com.talbevel.portal.service.workflow.core.Mapping;
import com.talbevel.portal.service.workflow.core.ParticipantPolicy;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Holds three lazily filled pieces of per-session state: the subject task, the cached workflow
 * EventMapping and the workflow mapping context.
 */
public class AdminTaskProfileTabHandler extends AdminTaskEventTabHandler {
	private static final long serialVersionUID = -5977258019627851609L;
    /**
     * Set in initialize from the task session's subject and null until then; most update and
     * validation methods read it.
     */
    protected AdminTask _task = null;
    // these are the name of the rawdata we pass back and forth
    public static final String NAME = "Name";
    public static final String TAG = "Tag";
    public static final String OID = "OID";
    public static final String CATEGORY = "Category";
    public static final String PRIMARYOBJECTTYPE = "PrimaryObjectType";
    public static final String ACTIONTYPE = "ActionType";
    public static final String AUTOSYNCH = "AutoSynch";
    public static final String AUTOACCOUNTSYNCH = "AutoAccountSynch";
    public static final String HIDDEN = "Hidden";
    public static final String PUBLIC = "Public";
    public static final String AUDITABLE = "Auditable";
    public static final String WORKFLOWTASK = "WorkflowTask";
    public static final String WEBSERVICES = "WebServices";
    public static final String WORKFLOWPROCESS = "WorkflowProcess";
    public static final String DESCRIPTION = "Description";
    public static final String SCRIPT = "JavaScript";
    public static final String SCRIPT_TYPE = "Type";
    public static final String APPLICATION = "Application";

    public static final String URL = "Url";
    public static final String VALUE = "Value";
    public static final String CLASS = "JavaClass";
    public static final String ORDER = "Order";
    /**
     * Prefix for BLTH keys built in getBLTHRawData, such as BLTH + "." + 1 + "." + NAME.
     */
    public static final String BLTH = "BLTH";
    public static final String PROPERTIES = "Properties";
    public static final String WORKFLOW_APPLICATION="WORKFLOW";
    public static final String IMS_APPLICATION="IMS";
    public static final String SELF_MODIFY_APPLICATION = "SELF_MODIFY";
    public static final String ADMINTASKTABTABHANDLER = "com.talbevel.ims.tabhandlers.AdminTaskTabTabHandler";
    // The final static values for the rawData
    public static final String PRIORITY = "Priority";
    public static final String CATEGORY2 = "Category2";
    public static final String CATEGORY3 = "Category3";
    public static final String TASKORDER = "Taskorder";
    public static final String CATEGORYORDER = "Categoryorder";
    public static final String CATEGORY2ORDER = "Category2order";
    public static final String CATEGORY3ORDER = "Category3order";

    public static final String AUTOMATICEXECUTION = "automaticExecution";

   
    /**
     * Raw-data keys for the ten reserved fields, each paired with the Task.FieldId of the same
     * number in updateAttributes and getRawData.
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

    public static final String WORKFLOWCOPYFROM = "WorkflowCopyFrom";

    /**
     * The ten reserved field ids in order; validateCustomFieldLength and
     * validateCustomFieldValueIsUnique both loop over this array, so a field added here is checked
     * by both.
     */
    public static final Task.FieldId[] CUSTOM_FIELDS = {
        Task.FieldId.RESERVED1,
        Task.FieldId.RESERVED2,
        Task.FieldId.RESERVED3,
        Task.FieldId.RESERVED4,
        Task.FieldId.RESERVED5,
        Task.FieldId.RESERVED6,
        Task.FieldId.RESERVED7,
        Task.FieldId.RESERVED8,
        Task.FieldId.RESERVED9,
        Task.FieldId.RESERVED10,
    };

    /**
     * Definitions queued by "remove" entries in updateBLTHSettings; getBLTHRawData skips any
     * definition found here, and callers read the queue through getBlthsToRemove.
     */
    protected Vector _blthsToRemove = new Vector();
    /**
     * Cached workflow mapping: built on demand by getTaskMapping, replaced by updateTaskMapping
     * (null allowed), and persisted by generateEvents only when non-null.
     */
    protected EventMapping taskMapping = null;

    @Override
    public void initialize(TabHandlerContext context) throws Exception {
        // The superclass is initialized before _taskSession is read below.
        super.initialize(context);
        _task = (AdminTask)_taskSession.getSubject();
        
        // For a new task with a rule based workflow type,
        // copy the workflow rules from the original task
        if (_taskSession.getTask().getActionType() == ActionType.CREATE) {
    		EventMapping eventMapping = getTaskMapping();
    		String selectedType = getSelectedWorkflowType(eventMapping);
    		if (selectedType != null && selectedType.equals("ruleBasedWorkflowType")) {
    			copyWorkflowRulesFromOriginal(eventMapping);
    		}
        }
    }

    /**
     * Builds the mapping once and reuses it; a null set through updateTaskMapping makes the next
     * call rebuild it from the subject's Config linked data.
     */
    public EventMapping getTaskMapping() {
    	if (taskMapping == null) {
    		// Populate mapping from linked data, if present
    		TaskImpl taskImpl = (TaskImpl)_taskSession.getSubject();
            PropertyDict linkedData = null;
            try {
            	// A failure to read the linked data is swallowed, so the method falls back to the
            	// empty mapping created next.
            	linkedData = taskImpl.getLinkedDataDict("Config");
            } catch (SmApiException e) {}
            // Created before the linked data is examined, so the cache is non-null even when there
            // is no workflow data.
            taskMapping = new EventMapping("", "WORKFLOW_PROCESS", "", true); 
    		// Entries are replayed only if the dictionary has a "WORKFLOW_PROCESS" key, but then
    		// every key in it is passed on, not just the workflow ones.
    		if (linkedData != null && linkedData.containsKey("WORKFLOW_PROCESS")) {
    			Enumeration keys = linkedData.keys();
                while (keys.hasMoreElements()) {
                    String ldKey = (String)keys.nextElement();
                    String ldValue = linkedData.getString(ldKey);
                    // The dot is escaped because split takes a regex; a key "A.b.c" becomes the
                    // array {"A", "b", "c"}, which processLDEntry receives with the value.
                    String [] parsedKey = ldKey.split("\\.");
                    taskMapping.processLDEntry(parsedKey, ldValue);
                }
    		}
    	}
    	return taskMapping;
    }
    
    /**
     * Return workflow type
     */
    @Override
    public String getSelectedWorkflowType(EventMapping eventMapping) throws SmApiException {
        String selectedType = eventMapping.getEventName() + "." + "selectedWorkFlowType";
        return _task.getLinkedDataDict("Config").get(selectedType);
    }
    /**
     * Store workflow type
     */
    @Override
    public void setSelectedWorkflowType(EventMapping eventMapping, String workflowType) throws SmApiException {
        String selectedType = eventMapping.getEventName() + "." + "selectedWorkFlowType";
        PropertyDict oldDict = _task.getLinkedDataDict("Config");
        oldDict.put(selectedType, workflowType);
    }
    
    /**
     * Created on the first getWMContext call and then reused for the rest of this handler's life.
     */
    private WorkflowMappingContext wmContext = null; // represents the context we exist as mapping to

	/**
	 * @return Returns the WMContext.
	 */
    public WorkflowMappingContext getWMContext() throws Exception {
        if (wmContext == null)
            wmContext = new WorkflowMappingContextImpl(_taskSession, getTHContext().getTab(), "task");
        return wmContext;
    }
    
    /**
     * Also persist events 
     */
    @Override
    public void generateEvents() throws Exception {
    	if (taskMapping != null)
    		persistEventMapping(taskMapping);
    	super.generateEvents();
    }
    
    /**
     * Accepts null, which skips persistence in generateEvents and forces getTaskMapping to rebuild
     * from linked data.
     */
    public void updateTaskMapping(EventMapping newTaskMapping) throws Exception {
    	taskMapping = newTaskMapping;
    }
    
    /**
     * Each key present in the raw data sets one task field, and an absent key leaves its field
     * unchanged; text is stored as given, type names go through fromString and flags through
     * convertBoolean.
     */
    public void updateAttributes(HashMap filterData)
        	throws   TabNotFoundException, TabDataNotFoundException,
                	   DataNotFoundException, Exception {
    	
        RawDataCollection data = TabHandlerHelper.buildRawDataCollection(filterData);
        RawData rawData = null;
        rawData = data.getSpecificParameter(NAME);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting task name " + rawData.getValue());
            _task.setFriendlyName(rawData.getValue());
        }
        rawData = data.getSpecificParameter(TAG);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting tag name " + rawData.getValue());
            _task.setTaskTag(rawData.getValue());
        }
        rawData = data.getSpecificParameter(DESCRIPTION);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting description name " + rawData.getValue());
            _task.setTaskDescription(rawData.getValue());
        }
        rawData = data.getSpecificParameter(CATEGORY);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting category name " + rawData.getValue());
            _task.setTaskCategory(rawData.getValue());
        }
        rawData = data.getSpecificParameter(PRIMARYOBJECTTYPE);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting primaryobjecttype name " + rawData.getValue());
            _task.setPrimaryObjectType(ObjectType.fromString(rawData.getValue()));
        }
        rawData = data.getSpecificParameter(ACTIONTYPE);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting actionType name " + rawData.getValue());
            _task.setActionType(ActionType.fromString(rawData.getValue()));
        }
        rawData = data.getSpecificParameter(AUTOSYNCH);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting autoSyncType name " + rawData.getValue());
            _task.setAutoSynch(AutoSynchType.fromString(rawData.getValue()));
        }
        rawData = data.getSpecificParameter(AUTOACCOUNTSYNCH);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting autoAccountSyncType name " + rawData.getValue());
            _task.setAutoAccountSynch(AutoSynchType.fromString(rawData.getValue()));
        }
        rawData = data.getSpecificParameter(HIDDEN);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting HIDDEN name " + rawData.getValue());
            _task.setHidden(convertBoolean(rawData.getValue()));
        }
        rawData = data.getSpecificParameter(PUBLIC);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting PUBLIC name " + rawData.getValue());
            _task.setPublic(convertBoolean(rawData.getValue()));
        }
        rawData = data.getSpecificParameter(AUDITABLE);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting AUDITABLE name " + rawData.getValue());
            _task.setAuditable(convertBoolean(rawData.getValue()));
        }
        rawData = data.getSpecificParameter(WORKFLOWTASK);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting WORKFLOWTASK name " + rawData.getValue());
            _task.setWorkflowTaskFlag(convertBoolean(rawData.getValue()));
        }
        rawData = data.getSpecificParameter(APPLICATION);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting description name " + rawData.getValue());
            _task.setApplication(rawData.getValue());
        }
        rawData = data.getSpecificParameter(WEBSERVICES);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting description name " + rawData.getValue());
            _task.setWebserviceTask(convertBoolean(rawData.getValue()));
        }
        // Set task priority
        rawData = data.getSpecificParameter(PRIORITY);
        if (rawData != null) {
        	TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting description name " + rawData.getValue());
        	// Labels map case-insensitively: "low" gives 2, "Medium" 4, "HIGH" 6; any other text
        	// is treated as the number itself, so "9" gives 9.
        	String priorityString = "4";
        	if (rawData.getValue() != null){
        		// Map the priority label from the UI to its numeric value
	        	if ("Low".equalsIgnoreCase(rawData.getValue())){
	        		priorityString = "2";
	        	}else if("Medium".equalsIgnoreCase(rawData.getValue())){
	                priorityString = "4";
	            }else if("High".equalsIgnoreCase(rawData.getValue())){
	            	priorityString = "6";
	            }else{
	            	priorityString = rawData.getValue();
	            }
        	}
        	// Fallback for a null value or text that is not an integer: "abc" fails to parse and
        	// the task gets priority 4.
        	int priority = 4;
            try {
            	priority = Integer.parseInt(priorityString);
            } catch (Exception e) {}
        	_task.setPriority(priority);
        }
        rawData = data.getSpecificParameter(CATEGORY3);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting CATEGORY3 name " + rawData.getValue());
            _task.setTaskCategory3(rawData.getValue());
        }
        rawData = data.getSpecificParameter(CATEGORY2);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting CATEGORY2 name " + rawData.getValue());
            _task.setTaskCategory2(rawData.getValue());
        }
        rawData = data.getSpecificParameter(TASKORDER);
        if (rawData != null) {
        	// isValidNumberString accepts null and empty text; null is then skipped by the inner
        	// check, and empty text becomes 0 through parseIfEmpty, while "x" is ignored and "12"
        	// sets 12.
        	if(isValidNumberString(rawData.getValue())){
        		TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting TASKORDER" + rawData.getValue());
        		if (rawData.getValue() != null){
        			_task.setTaskOrder(Integer.parseInt(parseIfEmpty(rawData.getValue())));
        		}
        	}
        }
        rawData = data.getSpecificParameter(CATEGORYORDER);
        // Unlike the task order, these three have no null check, so both null and empty values
        // pass validation and parseIfEmpty stores them as 0.
        if (rawData != null && isValidNumberString(rawData.getValue())) {
        	TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting CATEGORYORDER " + rawData.getValue());
            _task.setCategoryOrder(Integer.parseInt(parseIfEmpty(rawData.getValue())));
        }
        rawData = data.getSpecificParameter(CATEGORY2ORDER);
        if (rawData != null && isValidNumberString(rawData.getValue())) {
        	TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting CATEGORY2ORDER  " + rawData.getValue());
                _task.setCategory2Order(Integer.parseInt(parseIfEmpty(rawData.getValue())));
        }
        rawData = data.getSpecificParameter(CATEGORY3ORDER);
        if (rawData != null && isValidNumberString(rawData.getValue())) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting CATEGORY3ORDER  " + rawData.getValue());
            _task.setCategory3Order(Integer.parseInt(parseIfEmpty(rawData.getValue())));
        }
    
        rawData = data.getSpecificParameter(AUTOMATICEXECUTION);
        if (rawData != null) {
        TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting AUTOMATICEXECUTION  " + rawData.getValue());
        _task.setAutomaticExecution(convertBoolean(rawData.getValue()));
        }
        // Reserved values are stored untrimmed and unchecked here; dataValidate later checks their
        // length and uniqueness.
        rawData = data.getSpecificParameter(RESERVED1);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting RESERVED1 " + rawData.getValue());
            _task.setReservedField(Task.FieldId.RESERVED1, rawData.getValue());
        }
        rawData = data.getSpecificParameter(RESERVED2);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting RESERVED2 " + rawData.getValue());
            _task.setReservedField(Task.FieldId.RESERVED2, rawData.getValue());
        }
        rawData = data.getSpecificParameter(RESERVED3);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting RESERVED3 " + rawData.getValue());
            _task.setReservedField(Task.FieldId.RESERVED3, rawData.getValue());
        }
        rawData = data.getSpecificParameter(RESERVED4);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting RESERVED4 " + rawData.getValue());
            _task.setReservedField(Task.FieldId.RESERVED4, rawData.getValue());
        }
        rawData = data.getSpecificParameter(RESERVED5);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting RESERVED5 " + rawData.getValue());
            _task.setReservedField(Task.FieldId.RESERVED5, rawData.getValue());
        }
        rawData = data.getSpecificParameter(RESERVED6);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting RESERVED6 " + rawData.getValue());
            _task.setReservedField(Task.FieldId.RESERVED6, rawData.getValue());
        }
        rawData = data.getSpecificParameter(RESERVED7);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting RESERVED7 " + rawData.getValue());
            _task.setReservedField(Task.FieldId.RESERVED7, rawData.getValue());
        }
        rawData = data.getSpecificParameter(RESERVED8);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting RESERVED8 " + rawData.getValue());
            _task.setReservedField(Task.FieldId.RESERVED8, rawData.getValue());
        }
        rawData = data.getSpecificParameter(RESERVED9);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting RESERVED9 " + rawData.getValue());
            _task.setReservedField(Task.FieldId.RESERVED9, rawData.getValue());
        }
        rawData = data.getSpecificParameter(RESERVED10);
        if (rawData != null) {
            TheContainer.logDebugMessage("AdminTaskProfileTabHandler setting RESERVED10 " + rawData.getValue());
            _task.setReservedField(Task.FieldId.RESERVED10, rawData.getValue());
        }
    }
    /**
     * Rebuilds the workflow mapping from the raw data: the result is null when the task is not a
     * workflow task or has no WorkflowProcess entry, an empty mapping when the process name is
     * empty, a copy of another task's setup when WorkflowCopyFrom names a tag, and otherwise one
     * built from the ParticipantPolicy entries.
     */
    public void updateParticipantPolicies(HashMap filterData)
        throws Exception {
        // The flag tested just below is read from the task, so when this runs after
        // updateAttributes it sees a WorkflowTask value sent in the same request.
        Map mapOfMaps = MapUtil.toMapOfMaps(filterData);
    	// If workflow, update participant policies 
    	EventMapping taskMapping = null;
        if (_task.isWorkflowTask()) {
        	if (mapOfMaps.get(WORKFLOWPROCESS) != null) {
        		if (!UtilMethods.empty((String)mapOfMaps.get(WORKFLOWPROCESS))) {
                    taskMapping = new EventMapping("", "WORKFLOW_PROCESS", (String)mapOfMaps.get(WORKFLOWPROCESS), true);
                    String wfProcess = (String)mapOfMaps.get(WORKFLOWPROCESS);
                    // The copy source is read from the original flat map rather than the nested
                    // one.
                    String sourceTaskTag = (String)filterData.get(WORKFLOWCOPYFROM);
                    if (!UtilMethods.empty(sourceTaskTag)) {
                    	// If a task tag was given, copy from that task to this task
                    	taskMapping = new EventMapping("", "WORKFLOW_PROCESS", "", true);
                    	// The process name "Policy Based Workflow" selects copying the source's
                    	// rules; any other name copies its linked-data workflow definition.
                    	boolean isRuleBased = "Policy Based Workflow".equals(wfProcess);
                    	copyWorkflowProcessFromAnotherTask(taskMapping, sourceTaskTag, isRuleBased);
                    } else {
	                    // Build participant policies from the raw data
	                    Iterator i = mapOfMaps.entrySet().iterator();
	                    while (i.hasNext()) {
	                        Map.Entry entry = (Map.Entry)i.next();
	                        // getRawData writes policies with prefixes "ParticipantPolicy0.",
	                        // "ParticipantPolicy1." and so on; the value of each matching entry is
	                        // cast to a Map.
	                        if (((String)entry.getKey()).startsWith("ParticipantPolicy")) {
	                        	Map policyMap = (Map)entry.getValue();
	                            ParticipantPolicy policy = ParticipantPolicy.createFromRawData(policyMap);
	                            if (policy.valid()) {
	                                // Keyed by request key, so two policies with the same request
	                                // key leave only the later one.
	                                taskMapping.participantPolicies.put(policy.getRequestKey(), policy);
	                            } else {
	                                TheContainer.logWarningMessage("Participant policy for participant request \"" + policy.getRequestKey() + "\" was invalid, ignored.");
	                            }
	                        }
	                    }
                    }
        		} else {
        			// Handle clear for originating task
                    taskMapping = new EventMapping("", "WORKFLOW_PROCESS", "", true);
        		}
        	}
        }
        // Reached on every path, so a non-workflow task clears the cached mapping to null.
        updateTaskMapping(taskMapping);
    }

    // For each BLTH in the raw data, add, remove or modify its
    // TaskHandlerDefinition on the task according to its modification key
    public void updateBLTHSettings(HashMap filterData)
        	throws SmApiException, Exception {

        RawDataCollection data = TabHandlerHelper.buildRawDataCollection(filterData);
        RawData blthData;
        Vector blthDefs = data.getDataByAction(NAME);
        String blthClass = "";
        String blthName = "";
        String blthDescription = "";
        String blthScript = "";
        int blthOrder = -1;
        AttributeValidationRuleType blthRuleType = AttributeValidationRuleType.UNKNOWN;

        for (int i = 0; i < blthDefs.size(); i++) {
            blthData = (RawData)blthDefs.elementAt(i);
            blthName = blthData.getValue();
            TaskHandlerDefinition def = null;
            RawData classData = data.getIndexActionData(blthData.getIndex(), CLASS);
            if (classData != null)
                blthClass = classData.getValue();
            RawData descriptionData = data.getIndexActionData(blthData.getIndex(), DESCRIPTION);
            if (descriptionData != null)
                blthDescription = descriptionData.getValue();
            RawData scriptTypeData = data.getIndexActionData(blthData.getIndex(), SCRIPT_TYPE);
            if (scriptTypeData != null)
                blthRuleType = AttributeValidationRuleType.fromString(scriptTypeData.getValue());
            RawData scriptData = data.getIndexActionData(blthData.getIndex(), SCRIPT);
            if (scriptData != null)
                blthScript = scriptData.getValue();
            RawData orederData = data.getIndexActionData(blthData.getIndex(), ORDER);
            if (orederData != null) {
            	String szOrder = orederData.getValue();

            	// A non-numeric Order value throws NumberFormatException and stops the remaining
            	// entries from being processed.
            	blthOrder = new Integer(szOrder).intValue();
            }

            // The loop position i is passed to the new definition; an Order value of zero or more
            // then overrides its execution order.
            if (blthData.getModKey().equals("add")) {
                Hashtable properties = getBLTHProperties(data, blthData.getIndex());
                TaskHandlerDefinition thd = _task.createTaskHandlerDefinition(blthName, blthDescription, blthClass, blthRuleType, blthScript, i, properties);
                if (blthOrder > -1) {
                	thd.setExecutionOrder(blthOrder);
                }
                TheContainer.logDebugMessage("Created BLTH " + thd.getFriendlyName() + " script " + thd.getScript());
            }
            // The lookup runs for every key, including after an add; a missing definition is
            // rethrown only for "modify", while for other keys def stays null.
            try{
                def = _task.getTaskHandlerDefinition(blthName);
            }
            catch(NoSuchObjectException e){
                if (blthData.getModKey().equals("modify"))
                    throw e;
	    		// no existing definition with this name
		    }
            // The definition is only queued here; getBLTHRawData leaves it out, and callers read
            // the queue through getBlthsToRemove.
            if ((blthData.getModKey().equals("remove"))) {
            	TheContainer.logInfoMessage("Remove BLTH: " + blthName + " from task: " + _taskSession.getTSContext().getTask().getFriendlyName());
            	_blthsToRemove.add(def);
            }

            // Only non-empty text, a known rule type or an order of zero or more overwrites a
            // value, but user properties are always replaced, so a modify with no property rows
            // leaves an empty set.
            if (blthData.getModKey().equals("modify")) {
                if (blthClass.length() > 0)
                    def.setClassname(blthClass);
                if (blthDescription.length() > 0)
                    def.setDescription(blthDescription);
                if (blthRuleType != AttributeValidationRuleType.UNKNOWN)
                    def.setScriptType(blthRuleType);
                if (blthScript.length() > 0)
                    def.setScript(blthScript);
                if (blthOrder > -1)
                    def.setExecutionOrder(blthOrder);
                Hashtable properties = getBLTHProperties(data, blthData.getIndex());
                def.setUserProperties(properties);
            }

        }
    }
    
    /**
     * Returns true for null, empty or parseable int text: "7" and "" pass, "7a" fails, and
     * "99999999999" fails because it overflows int.
     */
    private boolean isValidNumberString(String numberString){
    	boolean passed = true;
    	if(numberString!= null && !numberString.equals("")){
    		try{
    			Integer.parseInt(numberString);
    		}
    		catch(NumberFormatException e){
    			passed = false;
    		}
    	}
    	return passed;
    }
    
    /**
     * Pairs each Name row under the given index with the Value row that has the same second index;
     * a name without a matching value is left out, and a repeated name keeps the last value.
     */
    private Hashtable getBLTHProperties(RawDataCollection data, int index) {
        Hashtable properties = new Hashtable();
        RawData blthData;
        
        Vector propertyDefs = data.getSecondAttributes(index, NAME);
        for (int i = 0; i < propertyDefs.size(); i++) {
   	        blthData = (RawData)propertyDefs.elementAt(i);
   	        int secondIndex = blthData.getSecondIndex();
   	        // The value rows are fetched again for every name row, and the inner loop stops at the
   	        // first match.
   	        Vector valueDefs = data.getSecondAttributes(index, VALUE);
   	        for (int j = 0; j < valueDefs.size(); j++) {
   		        RawData valueData = (RawData)valueDefs.elementAt(j);
   		        if (secondIndex == valueData.getSecondIndex()) {
   			        properties.put(blthData.getValue(), valueData.getValue());
   			        break;
   		        } 
   	        }
        }
        return properties;
    }
    /**
     * Take new data from server and update self
     * @param filterData
     * @throws Exception
     */
    @Override
    public void updateRawData(HashMap filterData) throws Exception {
		updateAttributes(filterData);
		updateParticipantPolicies(filterData);
    }
    
    public Vector getBlthsToRemove(){
    	return _blthsToRemove;
    }
    
    @Override
    public HashMap getRawData() throws Exception {
        HashMap data = new HashMap();
        // get the task 
        AdminTask task = (AdminTask) _taskSession.getTSContext().getSubject();
        // create data
        // name tag id category description
        data.put(NAME, task.getFriendlyName());
        data.put(TAG,task.getTaskTag());
        data.put(OID, task.getUniqueName());
        data.put(CATEGORY, task.getTaskCategory());
        data.put(DESCRIPTION, task.getTaskDescription());
        // primary object type
        data.put(PRIMARYOBJECTTYPE, task.getPrimaryObjectType().getFriendlyName());
        // action type
        data.put(ACTIONTYPE, task.getActionType().getFriendlyName());
        // autosynch
        data.put(AUTOSYNCH,task.getAutoSynch().getFriendlyName());
        // auto account synch
        data.put(AUTOACCOUNTSYNCH, task.getAutoAccountSynch().getFriendlyName());
        data.put(APPLICATION, task.getApplication());
        // task priority
        data.put(PRIORITY, TaskHelper.mapPriority(task.getPriority()));
        data.put(CATEGORY2, task.getTaskCategory2());
        data.put(CATEGORY3, task.getTaskCategory3());
    	data.put(TASKORDER, Integer.toString(task.getTaskOrder()));
    	data.put(CATEGORYORDER, Integer.toString(task.getCategoryOrder()));
    	data.put(CATEGORY2ORDER, Integer.toString(task.getCategory2Order()));
    	data.put(CATEGORY3ORDER, Integer.toString(task.getCategory3Order()));
    	data.put(AUTOMATICEXECUTION, task.isAutomaticExecution() ? "1" : "0");
    	data.put(RESERVED1, task.getReservedField(Task.FieldId.RESERVED1));
    	data.put(RESERVED2, task.getReservedField(Task.FieldId.RESERVED2));
    	data.put(RESERVED3, task.getReservedField(Task.FieldId.RESERVED3));
    	data.put(RESERVED4, task.getReservedField(Task.FieldId.RESERVED4));
    	data.put(RESERVED5, task.getReservedField(Task.FieldId.RESERVED5));
    	data.put(RESERVED6, task.getReservedField(Task.FieldId.RESERVED6));
    	data.put(RESERVED7, task.getReservedField(Task.FieldId.RESERVED7));
    	data.put(RESERVED8, task.getReservedField(Task.FieldId.RESERVED8));
    	data.put(RESERVED9, task.getReservedField(Task.FieldId.RESERVED9));
    	data.put(RESERVED10, task.getReservedField(Task.FieldId.RESERVED10));
        // hidden
        if(task.isHidden()){
            data.put(HIDDEN, "1");
        } else {
            data.put(HIDDEN, "0");
        }
        // public
        if(task.isPublic()){
            data.put(PUBLIC, "1");
        }else {
            data.put(PUBLIC, "0");
        }
        // auditable
        if (task.isAuditable()){
            data.put(AUDITABLE, "1");
        } else {
            data.put(AUDITABLE, "0");
        }
        // Web services 
        if (task.isWebserviceTask()){
            data.put(WEBSERVICES, "1");
        } else {
            data.put(WEBSERVICES, "0");
        }
        data.put(WORKFLOWTASK, task.isWorkflowTask() ? "1" : "0");
    	// If workflow task and process name set, add workflow participant policies
    	if (task.isWorkflowTask()) {
    		if (!UtilMethods.empty((task.getWorkflowProcess()))) {
    			task.getWorkflowProcess();
    			data.put(WORKFLOWPROCESS,task.getWorkflowProcess());
    			// May build and cache the mapping from linked data as a side effect.
    			EventMapping taskMapping = getTaskMapping();
        		int index = 0;
        		for (Iterator i = taskMapping.participantPolicies.values().iterator(); i.hasNext(); index++) {
        			ParticipantPolicy policy = (ParticipantPolicy)i.next();
        			String prefix = "ParticipantPolicy" + index + ".";
        			policy.getRawData(prefix, data);
        		}
    		}
    	}    	
        return data;
    }

    /**
     * Numbers the kept definitions from 1 with no gaps: with three definitions and the second
     * queued for removal, the first becomes BLTH.1 and the third becomes BLTH.2.
     */
    public HashMap getBLTHRawData() throws Exception {
        HashMap data = new HashMap();
        AdminTask task = (AdminTask) _taskSession.getTSContext().getSubject();
        Vector blths = task.getTaskHandlerDefinitions();
        // create data
        int firstIndex = 1;
        for (int i = 0; i < blths.size(); i++) {
            TaskHandlerDefinition def = (TaskHandlerDefinition)blths.elementAt(i);
            // Skips definitions equal to any queued for removal, so queued ones vanish from the
            // tab's data before they are removed.
            if(!_blthsToRemove.contains(def)){
	            data.put(BLTH + "." + firstIndex + "." + NAME, def.getFriendlyName());
	            data.put(BLTH + "." + firstIndex + "." + CLASS, def.getClassname());
	            data.put(BLTH + "." + firstIndex + "." + DESCRIPTION, def.getDescription());
	            data.put(BLTH + "." + firstIndex + "." + SCRIPT_TYPE, def.getScriptType().getFriendlyName());
	            data.put(BLTH + "." + firstIndex	+	"." + SCRIPT, def.getScript());
	            data.put(BLTH + "." + firstIndex	+	"." + ORDER, Integer.toString(def.getExecutionOrder()));

	            Hashtable properties = def.getUserProperties();
	            // Property rows are numbered from 1 within each definition, in the Hashtable's
	            // enumeration order.
	            int secondIndex = 1;
	            if (properties != null) {
	             	Enumeration keys = properties.keys();
		            while (keys.hasMoreElements()) {
		                String key = (String)keys.nextElement();
		                data.put(BLTH + "." + firstIndex + "." + PROPERTIES + "." + secondIndex + "." + NAME, key);
		                data.put(BLTH + "." + firstIndex + "." + PROPERTIES + "." + secondIndex + "." + VALUE, properties.get(key));
		                secondIndex++;
		            }
	            }
	            firstIndex++;
            }
        }
        return data;
    }

    /**
     * Any failure while reading the task's action type is rethrown wrapped in a RuntimeException.
     */
    public ActionType getActionType()
    {
    	ActionType action = null;
        try
        {
            AdminTask task = (AdminTask) _taskSession.getTSContext().getSubject();
            action = task.getActionType();
        }
        catch(Exception e)
        {
        	throw new RuntimeException(e);
        }
        return action;
    }

    /**
     * True only for "1" or "true" in any case, so "yes" and "0" give false; the value must not be
     * null.
     */
    public static boolean convertBoolean(String value) {
        if(value.equals("1") || value.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }
    
    /**
     * Maps null or empty text to "0" so Integer.parseInt gets a number.
     */
    private String parseIfEmpty(String value) {
        if(value == null || value.length() == 0) {
           return "0";
        } else
        return value;
    }

    /**
     * Runs the checks in this order; the two custom-field checks add error objects to the session
     * instead of throwing, so they do not stop each other.
     */
    @Override
    public void dataValidate() throws Exception
    {
        validateSubjectSet();
        validateRequiredFieldsPresent();
        validateUniqueNames();
        validateApplicationSet();
        validateWorkflowMapping();
        validateCustomFieldLength();
        validateCustomFieldValueIsUnique();
       
    }
    
    /**
     * Validation runs only when workflow is enabled in the environment settings, and it checks the
     * cached mapping, building it first if needed.
     */
    public void validateWorkflowMapping() throws Exception {
    	EnvironmentSettingsProvider envProvider = InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment()).getEnvironmentSettingsProvider();
    	boolean isWfEnabled = envProvider.getWorkflowDefinition().isEnabled();
        if (isWfEnabled) {
            Mapping mapping = getTaskMapping();
            getWMContext().validateMapping(mapping);
        }
    }
    
    public void clearWorkflowErrors() {
    	// Removes only the session errors that carry this handler's tag and the
    	// "WorkflowMappingError" marker.
    	_taskSession.getErrorObjects().clearErrorObjectsByTagAndMarker(getTagName(), "WorkflowMappingError");
    }
    
    /**
     * Compares the trimmed reserved values pairwise; empty values never match. Each field in a
     * duplicate group adds one "5108" error, so RESERVED1 and RESERVED4 both holding " abc" give
     * two errors for "abc".
     */
    public void validateCustomFieldValueIsUnique() throws Exception {
    	
    	Task task = (Task) _taskSession.getSubject();
    	
    	HashMap values = new HashMap();
    	ArrayList keys = new ArrayList();
    	
    	for (int i=0; i < CUSTOM_FIELDS.length; ++i) {
    		String fieldVal = task.getReservedField(CUSTOM_FIELDS[i]);
    		if (fieldVal != null) {
    			values.put(CUSTOM_FIELDS[i].toString(), fieldVal.trim());
    			keys.add(CUSTOM_FIELDS[i].toString());
    		}
    	}
    	
    	ArrayList duplicateFields = new ArrayList();
    	
    	for (int i=0; i < keys.size(); ++i) {
    		String testKey = (String)keys.get(i);
    		String testValue = (String)values.get(testKey);
    		int foundCount = 0;
    		
    		for (int j=0; j < keys.size(); ++j) {
    			if (testValue.length() > 0 && testValue.equals(values.get(keys.get(j)))) {
    				++foundCount;
    			}
    		}
    		
    		if (foundCount > 1) {
    			duplicateFields.add(testValue);
    		}
    	}
    	
    	for (int k=0; k < duplicateFields.size(); ++k) {
    		
    		Object [] param = {(String)duplicateFields.get(k)};
    		
        	TaskErrorObject taskError = new TaskErrorObject("5108", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
            
        	_taskSession.addErrorObject(taskError);
        	
    	}
    	
    }
    
    /**
     * A reserved value over 255 characters adds a "5109" error carrying the whole value; length is
     * measured before trimming, unlike the uniqueness check.
     */
    public void validateCustomFieldLength() throws Exception {
    	
    	Task task = (Task) _taskSession.getSubject();
    	
    	for (int i=0; i < CUSTOM_FIELDS.length; ++i) {
    		
    		String fieldVal = task.getReservedField(CUSTOM_FIELDS[i]);
    		
    		if (fieldVal != null && fieldVal.length() > 255) {
    			
    			Object [] param = {fieldVal};
    			
    	    	TaskErrorObject taskError = new TaskErrorObject("5109", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
    	        
    	    	_taskSession.addErrorObject(taskError);
    			
    		}
    		
    	}
    	
    }
    
	/**
	 * A rule-based copy links the source task's workflow rules and marks the type
	 * "ruleBasedWorkflowType". Otherwise the source task is found by tag, its Config linked data
	 * is replayed into the mapping as getTaskMapping does, the type becomes
	 * "eventLevelWorkflowType", and the linked data for every approval rule returned for the event
	 * is removed.
	 */
	private void copyWorkflowProcessFromAnotherTask(EventMapping taskMapping, String taskTag, boolean isRuleBased) throws Exception {
		if (isRuleBased) {
			// Add a reference to all matching workflows, as approvalpolicy and mark as rule based workflowtype
			copyWorkflowRules(taskTag, taskMapping);
			setSelectedWorkflowType(taskMapping, "ruleBasedWorkflowType");
		} else {
			// Clone workflow process definition
	        AdminTaskProvider ap = InternalServiceAccessor.getAdminTaskProvider(_taskSession.getIMSEnvironment());
	        
	        AdminTask sourceTask = ap.findByTag(taskTag);
	        
	        PropertyDict linkedData = null;
	        try {
	        	// A failure to read the source's linked data is swallowed, leaving the mapping
	        	// empty while the type is still set.
	        	linkedData = sourceTask.getLinkedDataDict("Config");
	        } catch (SmApiException e) {}
	        
	        if (linkedData != null && linkedData.containsKey("WORKFLOW_PROCESS")) {
	            Enumeration keys = linkedData.keys();
	            while (keys.hasMoreElements()) {
	                String ldKey = (String)keys.nextElement();
	                String ldValue = linkedData.getString(ldKey);
	                String [] parsedKey = ldKey.split("\\.");
	                taskMapping.processLDEntry(parsedKey, ldValue);
	            }
	        }
	        
	        // Add as workflow definition and make sure WorkflowApprovalRules are removed
			setSelectedWorkflowType(taskMapping, "eventLevelWorkflowType");
			List workflowApprovalules = WorkflowApprovalPolicyHelper.getWorkflowApprovalRulesForEvent(getTHContext().getImsEnvironment(), getSubjectTask(), taskMapping);
			for (Iterator it=workflowApprovalules.iterator(); it.hasNext(); ) {
				WorkflowApprovalRule wfRule = (WorkflowApprovalRule)it.next();
				removeWorkflowPolicyLinkedData(taskMapping, wfRule);
			}
		}
	}
    
    

}
