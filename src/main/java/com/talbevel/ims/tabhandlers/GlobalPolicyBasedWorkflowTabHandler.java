package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.IMEventName;
import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.imapi.ext.EventDefinition;
import com.talbevel.imapi.impl.WorkflowMappingContextImpl;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.GlobalPolicyBasedWorkflowEvent;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.ims.util.WorkflowApprovalPolicyHelper;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.ImsRuntimeException;
import com.talbevel.llsdk6.imsapi.metadata.WorkflowDefinition;
import com.talbevel.llsdk6.imsapi.provider.ApprovalPolicyProvider;
import com.talbevel.llsdk6.imsapi.provider.EnvironmentSettingsProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.portal.service.workflow.core.EventMapping;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Tab handler that shows and edits the global event mappings and approval policies
 * of the environment workflow settings.
 * <p/>
 * During the execution, the changes to the list and approval rules are enqueued
 * as a GlobalPolicyBasedWorkflowEvent.
 */
public class GlobalPolicyBasedWorkflowTabHandler extends AdminTaskEventTabHandler {

	private static final long serialVersionUID = -5236354213116220774L;
	/**
	 * Holds the names in allEvents that have no entry in eventMappingMap. It is rebuilt on every
	 * sortAndValidateEvents call.
	 */
	private Vector eventsNotMapped;

	/**
	 * Only events that are not VIEW and not workflow-disabled are listed. This list decides which
	 * events appear in eventMappingList.
	 */
	private Vector allEvents;

	/**
	 * Wrapper for the Environment Workflow Settings PropertyDict
	 */
	private PropertyDict envWorkflowPropertiesLinkedData = null;

	/**
	 * Set once eventMappingMap has been loaded, so an empty map is not loaded again.
	 */
	private boolean eventMappingMapLoaded = false;

	public void initialize(TabHandlerContext tabContext) throws Exception {
		EnvironmentSettingsProvider esp = tabContext.getEnvironmentSettingsProvider();
		WorkflowDefinition wdef = esp.getWorkflowDefinition();

        // The tab cannot open while workflow is disabled. The exception is thrown before any
        // handler state is set up.
        if (!wdef.isEnabled()) {
            throw new IMSException("4139", null);
        }

        super.initialize(tabContext);
			
		allEvents = new Vector();
		
        Hashtable evtDefs = InternalServiceAccessor.getAdminService().getEventDefinitions();
        
        for (Iterator it = InternalServiceAccessor.getAdminService().getEventNames().iterator(); it.hasNext(); ) {
            String evtName = (String)it.next();
            // Every name returned by getEventNames is expected to have a definition in this table.
            EventDefinition evtDef = (EventDefinition)evtDefs.get(evtName);
            if (evtDef.getActionType() != ActionType.VIEW && !evtDef.isWorkflowDisable())
           	   allEvents.add(evtName);
        }

		// The mapping context is created with the "event" kind. getEventMappingMap and the
		// environment lookups below go through it.
		wmContext = new WorkflowMappingContextImpl(tabContext.getTaskSession(), tabContext.getTab(), "event");

	}

	/**
	 * Retrieves Event Mapping Map, if null or empty creates it, then populates it by first
	 * looking at static workflow mappings in the environment definition and then finally retrieving event mappings
	 * from LinkedData.
	 * Finally store the EventMapping objects in the <key, eventMapping> map.
	 */
	public Map getEventMappingMap() throws Exception {
		// A loaded or non-empty map is cached and returned as is.
		if (eventMappingMap != null && (eventMappingMapLoaded || !eventMappingMap.isEmpty())) {
			// if the EventMap is not null and not empty return
			return eventMappingMap;
		} else if (eventMappingMap == null) {
			eventMappingMap = new Hashtable();
		}

		// Fetch the static mappings from the workflow definition and add to the event map
		EnvironmentSettingsProvider esp = wmContext.getEnvironmentSettingsProvider();
		WorkflowDefinition def = esp.getWorkflowDefinition();
		Map <String,String> staticMappings = def.getMappings();
		if (staticMappings != null) {
			for(Map.Entry<String,String> entry: staticMappings.entrySet()) {
				// Static mappings go in first. Linked-data entries below then update those same
				// EventMapping objects instead of replacing them.
				eventMappingMap.put(entry.getKey(), new EventMapping("", entry.getKey(), entry.getValue()));
			}
		}

		// retrieve the event names
		Vector allEvents = InternalServiceAccessor.getAdminService().getEventNames();

		// The local allEvents here is the unfiltered list of every event name, not the field.
		// Linked data is therefore loaded for VIEW and workflow-disabled events too.
		PropertyDict linkedData = getEnvironmentWorkflowPropertyDict();
		Enumeration keys = linkedData.keys();
		String ldKey;
		String ldValue;
		String[] parsedKey;
		EventMapping eventMapping;
		while (keys.hasMoreElements()) {
			ldKey = (String) keys.nextElement();
			ldValue = linkedData.getString(ldKey);
			// Keys are dotted, and the first segment is the event name. For example,
			// "X.selectedWorkFlowType" splits into ["X", "selectedWorkFlowType"], and the whole
			// array goes to processLDEntry.
			parsedKey = ldKey.split("\\.");
			// get the object that we'll operate on
			eventMapping = (EventMapping) eventMappingMap.get(parsedKey[0]);
			if (eventMapping == null) {
				// only interested in keys whose first part is a known event name
				if (!allEvents.contains(parsedKey[0])) {
					continue;
				}
				eventMapping = new EventMapping("", parsedKey[0], "");
			}

			// process the LinkedData entry to populate the EventMapping objects
			eventMapping.processLDEntry(parsedKey, ldValue);

			// put the eventMapping back in the map
			eventMappingMap.put(parsedKey[0], eventMapping);
			
		}
		
		// The list and eventsNotMapped are derived from the freshly loaded map.
		sortAndValidateEvents();		
		eventMappingMapLoaded = true;
		return eventMappingMap;
	}
	
	public Vector getEventMappingList() throws Exception {
		// The first call loads the map, which also builds the list. Later calls only re-sort.
		if (eventMappingList == null) {
			getEventMappingMap();
		} else {
			sortAndValidateEvents();
		}
		return eventMappingList;
	}
	
	protected void sortAndValidateEvents() throws Exception {
		// Rebuilt from scratch. Order follows allEvents, and each event appears at most once,
		// compared case-insensitively. Mappings for events outside allEvents are left out of the
		// list.
		eventMappingList = new Vector();
		eventsNotMapped = (Vector)allEvents.clone();

		if (allEvents != null && !allEvents.isEmpty()) {
			// loop through the list of IM Event Names to transfer the appropriate mappings from the eventMappingMap
			// into the eventMappingList Vector
			
			for (Iterator iter=allEvents.iterator();iter.hasNext();) {
				String eventName = (String)iter.next();
			
				EventMapping eventMapping = (EventMapping)eventMappingMap.get(eventName);
				if (eventMapping != null) {
				
					eventsNotMapped.remove(eventName);
					eventMapping.checkParticipantPolicies();
					boolean exists = false;
					
					Iterator it = eventMappingList.iterator();
					while (it.hasNext()) {
						EventMapping mapping = (EventMapping) it.next();
						if (mapping.getEventName().equalsIgnoreCase(eventMapping.getEventName())) {
							exists = true;
							break;
						}
					}
		
					if (!exists) eventMappingList.add(eventMapping);
				}
			}
		}
	}
	
	public List getApprovalRulesForEvent(EventMapping eventMapping) throws SmApiException {
		return WorkflowApprovalPolicyHelper.getGlobalApprovalRules(getImsEnvironment(), eventMapping.getEventName());
	}
	
	/**
	 * Retrieve the WorkFlow Type from the corresponding
	 * LinkedData value.
	 */
	public String getSelectedWorkflowType(EventMapping eventMapping) throws SmApiException {
		StringBuilder selectedType = new StringBuilder
			(eventMapping.getEventName()).append(".").append("selectedWorkFlowType");
		// The key is <event>.selectedWorkFlowType. The result is null when no type has been
		// stored.
		return getEnvironmentWorkflowPropertyDict().get(selectedType.toString());
	}
	
	public void processEventMappingUpdate(EventMapping eventMapping) throws Exception {
		// This replaces any mapping stored under the same event name, then re-derives the list.
		getEventMappingMap().put(eventMapping.getEventName(), eventMapping);
		
		sortAndValidateEvents();
	}
	
	private ImsEnvironment getImsEnvironment() {
		return wmContext.getImsEnvironment();
	}
	
	private PropertyDict getEnvironmentWorkflowPropertyDict() throws SmApiException {
		// Linked data is fetched once and cloned, so edits change only this copy until
		// generateEvents passes it on. If the lookup throws, the error is passed on and the next
		// call tries again.
		if (envWorkflowPropertiesLinkedData == null) {
			try {
				envWorkflowPropertiesLinkedData = (PropertyDict) getImsEnvironment().getLinkedDataDict(
						"Workflow.Properties").clone();
			} catch (Exception e) {
				throw new ImsRuntimeException(e);
			}
		}
		return envWorkflowPropertiesLinkedData;
	}
	
	/**
	 * Deletes an event mapping, and any approval rules associated with it.
	 */
	public void removeEventMapping(EventMapping mapping)  throws		Exception {
		eventMappingMap.remove(mapping.getEventName());
	
		java.util.List policies = new Vector();
		/* use the local approvalPolicyMap if it contains a mapping for this event */
		if (approvalPolicyMap != null && approvalPolicyMap.get(mapping.getEventName()) != null) {
			policies = this.getEventApprovalPolicies(mapping);
		} else {
			policies.addAll(this.getApprovalRulesForEvent(mapping));
		}
		
		if (policies != null) {
			// Removed rules accumulate per event across calls. Pending added rules for the event
			// are discarded.
			List removedPolicies = (List) _removedWorkflowRulesMap.get(mapping.getEventName());
			if (removedPolicies == null) removedPolicies = new Vector();
			removedPolicies.addAll(policies);
			_removedWorkflowRulesMap.put(mapping.getEventName(), removedPolicies);
		}
		_addedWorkflowRulesMap.remove(mapping.getEventName());	
	}

	/**
	 * Store the WorkFlow Type to the corresponding
	 * LinkedData value.
	 */
	public void setSelectedWorkflowType(EventMapping eventMapping, String workflowType) throws SmApiException {
		String eventName = eventMapping.getEventName();

		// An unset old type is not treated as a change, so the first selection for an event never
		// removes rules or resets the removal list.
		String oldWorkflowType = getSelectedWorkflowType(eventMapping);
		// if we are changing to event-based, get rid of the rules that are no longer useful
		// if we are changing to another type, reset the list of removed rules
		// so that new rules are not added to the previous list of rules
		
		if (!workflowType.equals(oldWorkflowType) && !StringUtil.isEmpty(oldWorkflowType)) { 
			if ("eventLevelWorkflowType".equals(workflowType)) {
				List rules;
				try {
					rules = getNewCurrentWorkflowRules(eventMapping);
					Iterator iter = rules.iterator();
					
					while (iter.hasNext()) {
						WorkflowApprovalRule oldRule = (WorkflowApprovalRule) iter.next();
						removeWorkflowPolicyLD(eventName, oldRule);	
					}
				} catch (Exception e) {
					// Checked exceptions are wrapped because this method only declares
					// SmApiException.
					throw new ImsRuntimeException(e);
				}
			} else {
				_removedWorkflowRulesMap.put(eventName, new Vector());			
			}
		}

		StringBuilder selectedType = new StringBuilder
				(eventName).append(".").append("selectedWorkFlowType");

		PropertyDict oldDict = getEnvironmentWorkflowPropertyDict();
		// This writes to the cached copy only. It reaches the environment through the event built
		// in generateEvents.
		oldDict.put(selectedType.toString(), workflowType);
	}

	/**
	 * Deletes the workflow type associated with an event.
	 */
	public void removeSelectedWorkflowType(EventMapping eventMapping) throws SmApiException {
		StringBuilder selectedType = new StringBuilder(eventMapping.getEventName()).append(".").append("selectedWorkFlowType");
		PropertyDict dict = getEnvironmentWorkflowPropertyDict();
		dict.remove(selectedType.toString());
	}

	public Vector getEventsNotMapped() {
		return eventsNotMapped;
	}

	public Vector getEventApprovalPolicies(EventMapping eventMapping) {
		String eventName = eventMapping.getEventName();

		if (approvalPolicyMap != null && approvalPolicyMap.containsKey(eventName)) {
			// Returns null rather than an empty Vector when the event has no entry.
			return (Vector) approvalPolicyMap.get(eventName);
		}
		return null;
	}
	
	public void generateEvents() throws Exception {
		// Both maps must be TreeMap instances or the casts fail. The list passed is the one from
		// the most recent sortAndValidateEvents call.
		GlobalPolicyBasedWorkflowEvent event = new GlobalPolicyBasedWorkflowEvent(
                _taskSession, getEnvironmentWorkflowPropertyDict(), eventMappingList, (TreeMap) approvalPolicyMap, (TreeMap) _removedWorkflowRulesMap);
        _taskSession.enqueuePrimaryEvent(event);
	}
	
	public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception {
        Vector events = new Vector();
        // This is the only event this tab declares as generated.
        events.add(IMEventName.getName(GlobalPolicyBasedWorkflowEvent.class));
        return events;
    }
	
	protected String getKey(Map modification) {
		return (String)modification.get("EventName");
	}
		
	protected String getAddMapKey(Map addMap) {
		return (String) addMap.get("EventName");
	}
		
	protected void setError(Map modification) {
    	wmContext.validationError("4416",new String[]{(String)modification.get("EventName")});	 
	}
		
	// overridden
    protected WorkflowApprovalRule constructWorkflowRule(final Map modification, final String eventName, final EventMapping mapping)
		throws SmApiException, Exception {
		final ImsEnvironment env = InternalServiceAccessor.getEnvironmentService().getIMSEnvironmentObject(_taskSession.getIMSEnvironment());
		final ApprovalPolicyProvider provider = env.getApprovalPolicyProvider();
		return constructWorkflowRule(modification, eventName, mapping, provider.createApprovalpolicy(env, eventName));
	}
	
	protected EventMapping getEventMappingFromRawData(String eventName) throws Exception {
		EventMapping eventMapping = (EventMapping)getEventMappingMap().get(eventName);
		if (eventMapping == null) {
			// An unknown event gets a new, empty mapping that is not stored in eventMappingMap.
			eventMapping = new EventMapping("", eventName, "");
		}
		return eventMapping;
	}
	
		// overridden
	protected void removeWorkflowFromRawData(final Map modifications, final String key) throws Exception {
			
		final Map modification = (Map) modifications.get(key);
			
		EventMapping eventMapping = (EventMapping)getEventMappingMap().get(getKey(modification));
		if(eventMapping != null) {
	    	String wkflowType = (String)modification.get("WorkflowProcessMappingType");
	    	String workflowProcess = (String)modification.get("WorkflowProcess");    			

	    	// In the rule-based case only the listed approval rules are removed and the mapping is
	    	// kept. Otherwise the whole mapping and its approval rules are removed, with its
	    	// workflow process cleared.
	    	if (!UtilMethods.empty(wkflowType) && "ruleBasedWorkflowType".equals(wkflowType)) {
	    			Iterator ruleIter = modification.keySet().iterator();

	    			while (ruleIter.hasNext()) {
	    				String ruleKey = (String)ruleIter.next();
				        	
	    				if (ruleKey.startsWith("RuleBasedWorkflowProcessMapping")) {
	    						Map rulesBasedEntry = (Map)modification.get(ruleKey);
				        		
	    						Iterator conditionIter = rulesBasedEntry.keySet().iterator();
	    						while(conditionIter.hasNext()) {
	    								String condKey = (String)conditionIter.next();
	    								// The nesting runs from modification to
	    								// RuleBasedWorkflowProcessMapping* entries, then to
	    								// ApprovalConditions* entries, then to the rule map.
	    								if(condKey.startsWith("ApprovalConditions")) {
	    										Map rules = (Map)rulesBasedEntry.get(condKey);
	    										WorkflowApprovalRule workflowRule = getApprovalRuleFromRawData(rules, eventMapping);
	    										if (workflowRule != null) {
	    												removeWorkflowPolicyLD(eventMapping.getEventName(), workflowRule);
	    											}
	    									}
	    							}
	    					}
	    			}
	    	} else if(eventMapping != null) {
	    			eventMapping.setWorkflowProcess("");
	    			removeEventMapping(eventMapping);
	    	}
			//clean up
			sortAndValidateEvents();
		}
	}
		
}
