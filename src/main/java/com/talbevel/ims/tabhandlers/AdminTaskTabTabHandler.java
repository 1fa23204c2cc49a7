/*
 * Edits the tab list of an admin task and validates the result before the task's events are
 * generated. updateRawData groups flat filter data and applies removals, additions and order
 * changes in that order, recording removed tabs in _tabsToRemove and created tabs in _tabsToAdd.
 * getRawData flattens the task's current tabs and their Config entries into keyed strings.
 * dataValidate checks the tabs left after removal for duplicate execution order and for object
 * type and action type fit, reporting problems as error objects on the task session. Workflow
 * event mappings are cached per event name and written into the task's Config data when
 * generateEvents runs.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.idmutils.Localizer;
import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.impl.TabControllerDefinitionPlugin;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.metadata.Tab;
import com.talbevel.llsdk6.imsapi.metadata.TabDefinition;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.collections.PropertyDictImpl;
import com.talbevel.llsdk6.imsimpl.managedobject.TaskImpl;
import com.talbevel.portal.service.workflow.core.EventMapping;
import com.talbevel.portal.service.workflow.core.ParticipantPolicy;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class AdminTaskTabTabHandler extends AdminTaskGenerateEvent {

	private static final long serialVersionUID = 3252789203866418425L;

	public static final String	TABS	= "Tabs";
	public static final String	TAG		= "Tag";
	public static final String	NAME	= "Name";
	public static final String	TABDEFINITION	= "TabDefinition";
	public static final String	ORDER	= "Order";
	public static final String	CONFIG	= "Config";
	
	public static final String	ADD		= TABS + ".add";
	public static final String	REMOVE	= TABS + ".remove";
	public static final String	IDENTIFY	= TABS + ".identify";
	public static final String	MODIFY		= TABS + ".modify";

	public static final String	SEP		= ".";
	
	
	/**
	 * Tabs taken off the task by processRemovals or removeTab; getNewCurrentTabs subtracts them
	 * from the task's tab list during validation.
	 */
	protected Vector		_tabsToRemove	= new Vector();
	/** The tabs made by processAdditions, stored by the task's create or modify event. */
	protected Vector		_tabsToAdd	= new Vector();
	/**
	 * Event mappings keyed by event name; filled by getInternalMapping and setInternalMapping,
	 * emptied per name by removeInternalMapping, and written to the Config data by generateEvents.
	 */
	Hashtable<String, EventMapping> allInternalMappings = new Hashtable<String, EventMapping>();
	
	
	public void initialize(TabHandlerContext context) throws Exception {
		super.initialize(context);
	}

	
	/**
	 * Persists all internal event mappings into the task's config data, then generates the events.
	 * @throws Exception
	 */
	public void generateEvents() throws Exception {
		// Every cached mapping is persisted into the task's Config dictionary first; the parent's
		// event generation runs only after all of them are written.
		Enumeration<EventMapping> allElements = allInternalMappings.elements();
		EventMapping mapping = null;
		while ( allElements.hasMoreElements() ) {
			mapping = allElements.nextElement();
			mapping.persist( ((AdminTask) this._taskSession.getSubject()).getLinkedDataDict(CONFIG));
		}
		super.generateEvents();
	}

	public void dataValidate() throws Exception {
		AdminTask task = (AdminTask)_taskSession.getSubject();
		// order can't be duplicate
		Vector tabs = getNewCurrentTabs();
		Vector orderTabs = new Vector();
		Localizer localizer =  Localizer.getInstance();
		for (int i = 0; i < tabs.size(); i++){
			Tab tab = (Tab) tabs.elementAt(i);
			// Orders seen so far are kept in orderTabs; with orders 1, 2, 1 the third tab adds
			// error 4031 and the first two pass.
			Integer order = new Integer(tab.getExecutionOrder());
			//check if order value is a duplicate
			if (orderTabs.contains(order)){
				Object[] param = {task.getFriendlyName() };
				_taskSession.addErrorObject(new TaskErrorObject("4031", param, "", ProcessStep.DATAVALIDATE,  ErrorLevel.ERROR, _tagName));
			}
			else
				orderTabs.add(order);
			//ok check if the tabdef is a valid tab for this task
			TabDefinition tabDef = tab.getTabDefinition();
			// A tab definition fits when its object types include the task's primary object type
			// or ObjectType.ALL; otherwise error 4026 names the object type, task and localized
			// tab name. No check stops the loop, so one tab can add several errors.
			if (!tabDef.getObjectTypes().contains(task.getPrimaryObjectType()) && !tabDef.getObjectTypes().contains(ObjectType.ALL)){
				Object[] param = {task.getPrimaryObjectType().getDisplayName(), task.getFriendlyName(), 
						localizer.getLocalizedString(tab.getTabDefinition().getFriendlyName())};
				_taskSession.addErrorObject(new TaskErrorObject("4026", param, "", ProcessStep.DATAVALIDATE,  ErrorLevel.ERROR, _tagName));
			}
			
			//check if the action type is right
			if (!tabDef.getActionTypes().contains(task.getActionType())){
				Object[] param = {task.getActionType().getDisplayName(), task.getFriendlyName(), 
						localizer.getLocalizedString(tab.getTabDefinition().getFriendlyName())};
				_taskSession.addErrorObject(new TaskErrorObject("4027", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
			}
			
		}
		
		
	}

	
	public void securityValidate() throws Exception {
		SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
		// When the security provider refuses the session's administrator for the session's task,
		// the refusal is logged and error 4015 carries the administrator and task names; nothing
		// is thrown.
		if (!sp.canAdminExecuteTask(_taskSession.getTSContext().getAdministrator(), _taskSession.getTSContext().getTask())) {
			TheContainer.logErrorMessage("Admin: " + _taskSession.getTSContext() + " does not have permission to execute task " + _taskSession.getTSContext().getTask().getFriendlyName());
			Object[] params = new Object[2];
			params[0] = _taskSession.getTSContext().getAdministrator().getFriendlyName();
			params[1] = _taskSession.getTSContext().getTask().getFriendlyName();
			_taskSession.addErrorObject(new TaskErrorObject("4015", params, "", ProcessStep.SECURITYVALIDATE , ErrorLevel.ERROR, _tagName));
		}
	}

	
	public void updateRawData(HashMap filterData) throws TabNotFoundException, TabDataNotFoundException, DataNotFoundException, Exception {
		AdminTask task = (AdminTask) _taskSession.getSubject();
		// Filter data is grouped into a collection whose entries are picked out by modification
		// key and by index.
		RawDataCollection data = TabHandlerHelper.buildRawDataCollection(
				filterData);
		
		
		//remove any tabs
		Vector tabsToRemove = data.getDataByModKey("remove");
		// Removals, additions and modifications run in this fixed order on the same collection.
		processRemovals(tabsToRemove, task);
		
		//add Tabs here
		Vector tabsToAdd = data.getDataByModKey("add");
		processAdditions(tabsToAdd, task, data);

		//process modifications
		Vector tabsToModify = data.getDataByModKey("modify");
		processModifications(tabsToModify, task, data);
	}

	
	public HashMap getRawData() throws Exception {
		AdminTask task = (AdminTask)_taskSession.getSubject();
		Vector tabs = task.getTabs();
		HashMap data = new HashMap();
		// Keys follow Tabs.currentvalue<i>.<field>; for the first tab with order 3 this yields
		// Tabs.currentvalue0.Order = "3", and each Config entry becomes
		// Tabs.currentvalue0.Config.<key>.
		for(int i = 0; i < tabs.size(); i++){
			Tab tab = (Tab) tabs.elementAt(i);
			data.put("Tabs.currentvalue" + i + SEP + TAG, tab.getTag());
			data.put("Tabs.currentvalue" + i + SEP + TABDEFINITION, tab.getTabDefinition().getTag());
			Integer order = new Integer(tab.getExecutionOrder());
			data.put("Tabs.currentvalue" + i + SEP + ORDER, order.toString());
			//now get all the tab config data
			PropertyDict propertyDict = tab.getLinkedDataDict(CONFIG);
			Enumeration e = propertyDict.keys();
			while (e.hasMoreElements()){
				String key = (String) e.nextElement();
				String value = propertyDict.getString(key);
				// Config entries tied to participant policy, keys ending in selectedWorkFlowType
				// and keys containing Workflow Approval Policy are left out of the raw data.
				if ( !ParticipantPolicy.isParticipantPolicyRelated(key) && !(key.endsWith("selectedWorkFlowType") ||  key.indexOf("Workflow Approval Policy") >= 0 )) {
					data.put("Tabs.currentvalue" + i + SEP + CONFIG + SEP + key, value);
				}
			}
		}
		return data;
	}
	
	/**
	 * 
	 * @param tabsToAdd
	 * @throws Exception
	 */
	private void processAdditions(Vector tabsToAdd, AdminTask task, RawDataCollection collection ) throws Exception {
		
		// Several raw entries can share one index (tag, definition, order, config values), so each
		// index is built into a tab only once.
		Vector alreadyProcessed = new Vector();
		for (int i = 0; i < tabsToAdd.size(); i ++) {
			
			RawData rawData = (RawData) tabsToAdd.elementAt( i );
			int index = rawData.getIndex();
			Integer indexToProcess = new Integer(index);
			//is this tab already processed
			if (!alreadyProcessed.contains(indexToProcess)){
				alreadyProcessed.add(indexToProcess);
				//get all the data for this need to add
				RawData tag = collection.getIndexActionData(index, TAG);
				collection.getIndexActionData(index, NAME);
				RawData tabDef = collection.getIndexActionData(index, TABDEFINITION);
				RawData order = collection.getIndexActionData(index, ORDER);

				// Tag, tab definition and order are all required; without any of them the index is
				// only logged and no tab is created.
				if (tag != null && tabDef != null && order != null){
					TheContainer.logInfoMessage("Creating tab for task: " + task.getFriendlyName() + 
						"Tag: " + tag.getValue() + " Order "  + order);
					
					//now that all the pieces are parsed out create the tab
					Integer intOrder = new Integer(order.getValue());
					Tab tab = task.createTab(tag.getValue(), tabDef.getValue(), intOrder);
					//now get all other items and create a property dictionary with it
					PropertyDictImpl config = new PropertyDictImpl(CONFIG, new Hashtable());
					Iterator iter = collection.getSpecificIndex(index).iterator();
					while(iter.hasNext()){
						RawData data = (RawData) iter.next();
						// Every entry at this index other than Tag, TabDefinition and Order goes
						// into the new tab's Config dictionary, keyed by its action name.
						if (!(TAG.equals( data.getAction() )) && !(TABDEFINITION.equals(data.getAction())) && !(ORDER.equals(data.getAction()))) {
							config.setString(data.getAction(), data.getValue());
						}
					}
					tab.setLinkedDataDict(config);
					_tabsToAdd.add(tab);
				}
				else {
					TheContainer.logErrorMessage("To add a tab: the tag, the tabdef name and order must be specified");
				}
			}
		}
	}

	/**
	 * Remove processing ignores the Name parameter
	 * @param tabsToRemove
	 * @throws Exception
	 */
	private void processRemovals(Vector tabsToRemove, AdminTask task) throws Exception {
		
		for (int i = 0; i < tabsToRemove.size(); i ++){
			
			RawData rawData = (RawData) tabsToRemove.elementAt(i);
			String action = rawData.getAction();
			// Only Tag entries act: a tag matching no tab adds error 4029 with the tag value,
			// while a found tab is dropped from the task's tab list and recorded for removal.
			if (action.equals(NAME)){
				//don't do anything
			}
			if (action.equals(TAG)){
				Tab tab = task.getTab(rawData.getValue());
				if (tab == null){
					//remove failed tab not found
					Object[] param = {rawData.getValue()};
					_taskSession.addErrorObject(new TaskErrorObject("4029", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
				}
				else {
					task.getTabs().remove(tab);
					_tabsToRemove.add(tab);
				}
			}
		}
	}
	
	public void removeTab(Tab tab) throws Exception {
		AdminTask task = (AdminTask) _taskSession.getSubject();
		// Unlike processRemovals, a tab not on the task is only logged, with no error object.
		if (task.getTabs().contains(tab)){
			task.getTabs().remove(tab);
			_tabsToRemove.add(tab);
		}
		else
			TheContainer.logErrorMessage("Unable to remove Tab " + tab.getTag() + " tab was not in task");
	}
	
	public Vector getTabsToRemove(){
		return _tabsToRemove;
	}

	public Vector getTabsToAdd(){
		return _tabsToAdd;
	}
	
	/**
	 * Returns the task's tabs without the tabs that have been removed
	 * @return
	 */
	public Vector getNewCurrentTabs() throws Exception {
		// The tab list is read from the subject and the recorded removals are taken out of it
		// before it is returned.
		Vector currentValues = ((Task)_taskSession.getSubject()).getTabs();
		for (int i = 0; i < _tabsToRemove.size(); i++){
			Tab tab = (Tab) _tabsToRemove.elementAt(i);
			currentValues.remove(tab);
		}
		return currentValues;
	}

	
	private void processModifications(Vector tabsToModify, AdminTask task, RawDataCollection collection) throws Exception{
		// As in processAdditions, each index is handled once; only its Tag and Order entries are
		// read, and a Tag that matches no tab is logged and skipped.
		Vector alreadyProcessed = new Vector();
		
		for (int i = 0; i < tabsToModify.size(); i ++){
			RawData rawData = (RawData) tabsToModify.elementAt(i);
			int index = rawData.getIndex();
			Integer indexToProcess = new Integer(index);
			if (alreadyProcessed.contains(indexToProcess) == false) {
				
				alreadyProcessed.add(indexToProcess); 
				
				RawData tag = collection.getIndexActionData(index, TAG);				
				Tab tab = task.getTab(tag.getValue());
				if (tab == null){
					TheContainer.logErrorMessage("Unable to modify admin task tab - " + tag.getValue() + " for task: " + task.getFriendlyName() + " tab is not found");
				}
				else {				
					RawData order = collection.getIndexActionData(index, ORDER);
					// Without an Order entry the tab is left unchanged; with one, its text is
					// parsed as an integer and becomes the tab's execution order.
					if (order != null) {
						Integer val = new Integer(order.getValue());
						tab.setExecutionOrder(val);
					}
				}
			}
		}
	}
	
	/**
	 * Sets the tab controller tag associated with this task.
	 * @param tabControllerTag
	 */
	public void setCurrentTabControllerTag(String tabControllerTag) throws Exception{
		Task task = (Task)_taskSession.getSubject();
		task.setTabControllerTag(tabControllerTag);
		
	}
	
	public String getCurrentTabControllerTag() throws Exception{
		String cTabController = ((Task)_taskSession.getSubject()).getTabControllerTag();
		// A task without its own controller tag falls back to the default tag from
		// TabControllerDefinitionPlugin.
		if (cTabController == null ) {
			//use the Default Controller tag..
			cTabController = TabControllerDefinitionPlugin.getDefaultControllerTag();
		}
		return cTabController;
	}
	
	
	/**
	 * Returns the internal workflow mapping for the given event name, creating it if it isn't there.
	 * Returns null for an empty process name or if the task's config data can't be read.
	 * @param mappingName
	 * @return
	 */
	public EventMapping getInternalMapping(String mappingName, String wfProcessName ){
		
		EventMapping mapping = null;
		
		/** *****************************************
		 * empty process does not get a mapping 
		 * *******************************************/
		if ( StringUtil.isEmpty( wfProcessName ) )
			return mapping;
		
		/** *****************************************
		 * If no mapping exists yet, create it and fill it from the task's config data
		 * *******************************************/
		mapping = allInternalMappings.get(mappingName);
		if (mapping == null ) {
			mapping = new EventMapping("", mappingName, wfProcessName, true );
			
			TaskImpl taskImpl = (TaskImpl)_taskSession.getSubject();
			PropertyDict linkedData = null;
			try {
				linkedData = taskImpl.getLinkedDataDict(CONFIG);
			} catch (SmApiException e) {
				// A failed Config read returns null without caching, so the next call tries again.
				return null;
			}
			
			// Stored data is read only when the Config dictionary holds a key equal to the event
			// name; then every key in the dictionary, split on dots, goes to processLDEntry, so
			// A.b.c arrives as [A, b, c].
			if ( linkedData != null && linkedData.containsKey(mappingName) ) {
				/**************************************************************************
				 *  LinkedDataDictionary has mapping stored for the approval event. 
				 ************************************************************************/
				Enumeration keys = linkedData.keys();
				String ldKey;
				while ( keys.hasMoreElements() ) {
					ldKey = (String) keys.nextElement();
					final String ldValue = linkedData.getString(ldKey);
					final String [] parsedKey = ldKey.split("\\.");
					mapping.processLDEntry ( parsedKey, ldValue );
				}
			}
			
			// The mapping is cached even when no stored data was found, so later calls return the
			// same object.
			allInternalMappings.put(mappingName,  mapping); 
		}
		return mapping;
	}
	
	public void setInternalMapping(EventMapping mapping ) {
		// Mappings without an event name are ignored by both setInternalMapping and
		// removeInternalMapping; a new mapping replaces any cached one under the same name.
		if ( mapping != null && mapping.getEventName() != null )
			allInternalMappings.put(mapping.getEventName(),  mapping); 
	}

	public void removeInternalMapping(EventMapping mapping ) {
		if ( mapping != null && mapping.getEventName() != null )
			allInternalMappings.remove(mapping.getEventName()); 
	}
}
