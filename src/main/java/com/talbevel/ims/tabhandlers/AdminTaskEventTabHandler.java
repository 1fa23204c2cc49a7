/*
 * Builds, edits and saves the links between the events that a task's tabs generate and either a
 * single workflow process or a set of rule-based approval policies. getPossibleEvents asks each
 * tab's handler which events it emits, getEventMappingMap turns these into EventMapping objects
 * keyed "tabTag.eventName" and fills them from each tab's "Config" linked data, and
 * sortAndValidateEvents builds the ordered list and merges events shared by tabs that generate
 * from the primary tab. getRawData flattens the mappings for the UI and updateRawData applies
 * "modify", "add" and "remove" entries coming back. Rule edits are staged in approvalPolicyMap,
 * the added and removed rule maps and policiesToDelete until generateEvents writes every mapping
 * to linked data. initialize must run first, because wmContext and the task session are used
 * throughout.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.idmutils.MapUtil;
import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.WorkflowMappingContext;
import com.talbevel.imapi.impl.TabHandlerMetaDataContextImpl;
import com.talbevel.imapi.impl.WorkflowMappingContextImpl;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.ims.util.WorkflowApprovalPolicyHelper;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.metadata.Tab;
import com.talbevel.llsdk6.imsapi.policy.ApprovalPolicy;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.ApprovalPolicyProvider;
import com.talbevel.llsdk6.imsapi.provider.EnvironmentSettingsProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ApprovalScopeRuleType;
import com.talbevel.llsdk6.imsimpl.securityengine.ParsedRuleCache;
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
import java.util.TreeMap;
import java.util.Vector;

/**
 * This tab handler is the parent of tabs which generate ims events.
 * For each tab step/event registered in these tab handlers the provided
 * functionality includes: 1) displaying a list of events supported by that tab,
 * 2) mapping a wf to an event, 3) selecting a participant resolution policy
 * to an event. The event mapping support is entirely dependent on information
 * provided by the tabs via getEventsGeneratedFromTab().
 */

public class AdminTaskEventTabHandler extends AdminTaskGenerateEvent
{
    /**
     * Key names shared with the UI's raw data: EVENT is the top-level group that updateRawData
     * reads, and the others name entries inside each event entry or approval-condition entry.
     */
    public static final String EVENT = "Event";
    public static final String WORKFLOW_PROCESS = "WorkflowProcess";
    public static final String TAB_TAG = "TabTag";
    public static final String EVENT_NAME = "EventName";
    public static final String PRIORITY = "Priority";
    public static final String APPROVAL_POLICY = "ApprovalPolicy";
    public static final String RULE_BASED_WORKFLOW_PROCESSING_MAPPING = "RuleBasedWorkflowProcessMapping";
    
    private static final long  serialVersionUID = 2227648001381577497L;

    protected AdminTask _task=null;
    /**
     * Cache for getPossibleEvents, keyed by tab tag. It is filled on the first call and then
     * returned as is, so tabs added to the task later are not seen while it is set.
     */
    protected Hashtable _eventsForTabs = null;
	/**
	 * Created in initialize with the "event" kind. It reports validation errors, validates each
	 * mapping and supplies the environment for getApprovalRulesForEvent, so those calls need
	 * initialize to have run.
	 */
	protected WorkflowMappingContext wmContext = null;
	
	/**
	 * Ordered view of eventMappingMap, rebuilt by sortAndValidateEvents after every update. Events
	 * dropped as duplicates by removeDuplicateEventAndTabs are missing from it, so only the
	 * mappings listed here are persisted.
	 */
	protected Vector eventMappingList;
	/**
	 * Built lazily by getEventMappingMap. It maps "tabTag.eventName", for example "T1.Create", to
	 * that event's EventMapping.
	 */
	protected Map eventMappingMap;
	/**
	 * Rebuilt by removeDuplicateEventAndTabs. For a kept mapping's tab tag it holds either the tag
	 * itself as a String or a List of every tab tag sharing that event, and the persist methods
	 * branch on which type they find.
	 */
	private Map<String, Object> tabTagMap;
    /**
     * Working set of approval rules: event name to a Vector of WorkflowApprovalRule. It is keyed
     * by event name only, so events with the same name on different tabs share one entry.
     */
    protected Map approvalPolicyMap;
    /**
     * Rules added or removed in this session, keyed by event name. getNewCurrentWorkflowRules
     * applies the removals to the working set, and persistWorkflowApprovalRules clears a removal
     * entry once its linked data is gone.
     */
    protected Map _addedWorkflowRulesMap = new TreeMap();
    protected Map _removedWorkflowRulesMap = new TreeMap();
    /**
     * Filled by removeWorkflowPolicyLinkedData. While it is non-empty, getApprovalPoliciesToDelete
     * returns it instead of the policies of the removed rules.
     */
    protected Vector policiesToDelete = new Vector();
    
    /**
     * Sets up the base handler, then the mapping context. On a CREATE action, for every event
     * already marked rule based, it copies the approval rules so the new task gets policies of its
     * own.
     */
    public void initialize(TabHandlerContext context) throws Exception
    {
        super.initialize(context);

        wmContext = new WorkflowMappingContextImpl(context.getTaskSession(), context.getTab(), "event");
    
        // Because && is evaluated left to right, getEventMappingList, which builds the whole
        // mapping map and tabTagMap, runs only for CREATE actions in handlers other than the
        // profile handler.
        if (_taskSession.getTask().getActionType() == ActionType.CREATE && !(this instanceof AdminTaskProfileTabHandler) && (getEventMappingList() != null)) {
            Iterator iter = eventMappingList.iterator();
            while (iter.hasNext()) {
                EventMapping eventMapping = (EventMapping) iter.next();

                String selectedWorkflowType = getSelectedWorkflowType(eventMapping);
                if (selectedWorkflowType != null) {
                    if (selectedWorkflowType.equals("ruleBasedWorkflowType")) {
                        copyWorkflowRulesFromOriginal(eventMapping);
                    }
                }
            }         
        }
    }
    
    /**
     * Uses the subject task's tag as the source, so the rules are looked up through the task
     * provider by that tag.
     */
    protected void copyWorkflowRulesFromOriginal(EventMapping eventMapping) throws Exception 
    {
        // Copy Rules from Original Task      
        copyWorkflowRules(((AdminTask) _taskSession.getSubject()).getTaskTag(), eventMapping);
    }
    
    /**
     * For each rule the helper finds on the source task for this event, it creates a new approval
     * policy on the subject task and copies the evaluation type, scope rule, scope rule type and
     * description. It removes the old policy's linked data, which also queues the old policy in
     * policiesToDelete, puts the new policy into the rule and stages the rule.
     */
    protected void copyWorkflowRules(String sourceTaskTag, EventMapping eventMapping) throws Exception {
        AdminTaskProvider ap = InternalServiceAccessor.getAdminTaskProvider(_taskSession.getIMSEnvironment());
        List workflowApprovalules = WorkflowApprovalPolicyHelper.getWorkflowApprovalRulesForEvent(getTHContext().getImsEnvironment(), ap.findByTag(sourceTaskTag), eventMapping);
        ApprovalPolicyProvider provider = getTHContext().getImsEnvironment().getApprovalPolicyProvider();  
        
        Iterator it = workflowApprovalules.iterator();
        while( it.hasNext() )
        {
            WorkflowApprovalRule wfRule = (WorkflowApprovalRule)it.next();
            
            ApprovalPolicy origPolicy = wfRule.getPolicy();
            // A separate policy is created for every copied rule, so the copy never shares a
            // policy object with the source task.
            ApprovalPolicy newPolicy =  provider.createApprovalpolicy((AdminTask)_taskSession.getSubject(), eventMapping.getEventName());
            newPolicy.setApprovalEvaluationType(origPolicy.getApprovalEvaluationType().getCode());
            newPolicy.setApprovalScopeRule(origPolicy.getApprovalScopeRule());
            newPolicy.setApprovalScopeRuleType(origPolicy.getApprovalScopeRuleType().getCode());
            newPolicy.setDescription(origPolicy.getDescription());
            //remove the linked data of original policy
            removeWorkflowPolicyLinkedData(eventMapping, wfRule);
            // set the new  policy
            wfRule.setPolicy(newPolicy);            
            // Stages the rule in approvalPolicyMap and the added map, so
            // persistWorkflowApprovalRules writes its linked data under the new policy's tag when
            // events are generated.
            setApprovalPolicies(eventMapping.getEventName(), wfRule);
            
        }     
              
    }
    
    
    /**
     * This method calls  getEventsGeneratedFromTab() on each tab's handler and builds a hashtable
     * containing each tab's tag as the key and a vector of events associated with it.
     * @return a hashtable of keys: tab tag, values: vectors of generated events
     */
    public Hashtable getPossibleEvents() throws Exception
    {
        if (_eventsForTabs != null) {
            return _eventsForTabs;
        }

        AdminTask task = (AdminTask)_taskSession.getSubject();
        Vector tabs = task.getTabs();

        _eventsForTabs = new Hashtable();
        for (int i=0; i<tabs.size(); i++) {
            Tab tab = (Tab)tabs.elementAt(i);
            // A fresh handler is created for every tab only to ask which events the tab emits.
            // Tabs whose result is null or empty are skipped later by the callers.
            TabHandler tabHandler = TabHandlerHelper.createTabHandler(tab);

            Vector genEvents = tabHandler.getEventsGeneratedFromTab(new TabHandlerMetaDataContextImpl(getTHContext().getImsEnvironment(), task, tab));
            // Hashtable rejects null values, so a tab handler that returns null instead of an
            // empty Vector makes this put throw.
            _eventsForTabs.put(tab.getTag(),genEvents);
        }

        return _eventsForTabs;
    }
    
    /**
     * Builds the raw data for each event mapping: the event name, the tab tag,
     * the selected workflow process and either the rule based approval conditions
     * or the participant policies of the event.
     */
    public HashMap getRawData() throws Exception
    {
        HashMap rawData = new HashMap();
        int eventIndex = 0;

        Iterator i = getEventMappingList().iterator();
        while (i.hasNext()) {
            EventMapping eventMapping = (EventMapping)i.next();
            // The prefix carries the mapping's position in the ordered list. For example, the
            // first mapping, tab "T1" and event "Create", gives "Event.currentvalue0.EventName" =
            // "Create" and "Event.currentvalue0.TabTag" = "T1".
            String rawDataPrefix = "Event.currentvalue"+eventIndex+".";
            rawData.put(rawDataPrefix+EVENT_NAME,eventMapping.getEventName());
            // The tab tag entry is left out when the tag is empty, so readers must not expect it
            // for every event.
            if (!StringUtil.isEmpty(eventMapping.getTabTag()))
                rawData.put(rawDataPrefix+TAB_TAG,eventMapping.getTabTag());
            
            String workflowProcess = getSelectedWorkflowType(eventMapping);                                  
            // At first this entry holds the selected workflow type. For events that are not rule
            // based it is overwritten just below with the actual workflow process, so it holds the
            // type only when that type is "ruleBasedWorkflowType".
            rawData.put(rawDataPrefix+WORKFLOW_PROCESS,workflowProcess);
            if ("ruleBasedWorkflowType".equals(workflowProcess)) {
                String approvalRawDataPrefix = rawDataPrefix + RULE_BASED_WORKFLOW_PROCESSING_MAPPING +".";
                // Rule-based events get their conditions nested under
                // "...RuleBasedWorkflowProcessMapping.ApprovalConditionsN.", with N following the
                // order of the rule list.
                getApprovalConditions(approvalRawDataPrefix, rawData, eventMapping);
            } else {
                rawData.put(rawDataPrefix+WORKFLOW_PROCESS,eventMapping.getWorkflowProcess());

                // entries for each participant policy
                int policyIndex = 0;
                // Participant policies are numbered in the iteration order of the map values, for
                // example "Event.currentvalue0.ParticipantPolicy0." for the first one.
                for (Iterator j=eventMapping.participantPolicies.values().iterator(); j.hasNext(); ) {
                    ParticipantPolicy policy = (ParticipantPolicy)j.next();
                    String policyRawDataPrefix = rawDataPrefix + "ParticipantPolicy"+policyIndex+".";
                    policy.getRawData(policyRawDataPrefix,rawData);
                    policyIndex++;
                }
            }
            eventIndex++;
        }
        return rawData;
    }
    
    public void getApprovalConditions(String rawDataPrefix,HashMap rawData,EventMapping eventMapping) throws Exception
    {
        // The rules come from getApprovalRulesForEvent rather than from the staged
        // approvalPolicyMap, so rules added in this session but not yet persisted do not appear in
        // the raw data.
        List approvalRules = getApprovalRulesForEvent(eventMapping); 
        for( int approvalRuleIdx = 0; approvalRuleIdx < approvalRules.size(); approvalRuleIdx++ )
        {
            String approvalConditionPrefix = rawDataPrefix+"ApprovalConditions"+(approvalRuleIdx)+".";
            WorkflowApprovalRule wkflowapprovalRule = (WorkflowApprovalRule)approvalRules.get(approvalRuleIdx);
            wkflowapprovalRule.getRawData(approvalConditionPrefix,rawData);
        }        
    }

    public void updateRawData(HashMap rawData) throws Exception
    {
       // The flat dotted keys are read back as nested maps: first the EVENT group, then one map
       // per entry key such as "modify0", then that entry's fields.
       Map rawDataMap = MapUtil.toMapOfMaps(rawData);

       Map modifications = (Map)rawDataMap.get(EVENT);
       if (modifications == null)
          return;

       // Each entry key is tested independently against the "modify", "add" and "remove" prefixes.
       // Keys matching none of them are ignored.
       for (Iterator i=modifications.keySet().iterator(); i.hasNext(); )  {
          String modifyKey = (String)i.next();
          
          
          if (modifyKey.startsWith("modify")) {
             Map modification = (Map)modifications.get(modifyKey);
             // An entry whose "TabTag.EventName" is unknown records validation error "4404" and
             // ends the whole update, so the entries after it are not applied.
             EventMapping eventMapping = (EventMapping)getEventMappingMap().get(getKey(modification));
             if (eventMapping == null) {
                setError(modification);
                return;
             }
             // "WorkflowProcessMappingType" chooses the path. Only "ruleBasedWorkflowType" leads
             // to rule handling, and any other or missing value takes the single-process path.
             String wkflowType = (String)modification.get("WorkflowProcessMappingType");
             String oldWorkflowType = getSelectedWorkflowType(eventMapping);
             //restore the base workflow process. Handle scenario where user switches
             //between simple and rules based
             if(!UtilMethods.empty(wkflowType) && "ruleBasedWorkflowType".equals(wkflowType))
             {
                 // The stored type changes to rule based only when it was
                 // "eventLevelWorkflowType". Any other stored value, or none, is left as it is
                 // before the rules are modified.
                 if("eventLevelWorkflowType".equals(oldWorkflowType))
                     setSelectedWorkflowType(eventMapping , wkflowType);
                 modifyRuleBasedWorkflowRawData(modification, eventMapping);
             } else {
                 // Leaving the rule-based mode resets the stored type to event level. The process
                 // is then replaced and the participant policies are rebuilt from the
                 // ParticipantPolicyN entries, keyed by request key so that a duplicate key keeps
                 // the last policy.
                 if ("ruleBasedWorkflowType".equals(oldWorkflowType)) {
                     setSelectedWorkflowType(eventMapping , "eventLevelWorkflowType");
                 }
                 eventMapping.setWorkflowProcess((String)modification.get("WorkflowProcess"));
                 eventMapping.participantPolicies.clear();
                 for (Iterator j=modification.keySet().iterator(); j.hasNext();) {
                     String modificationKey = (String)j.next();

                     if (modificationKey.startsWith("ParticipantPolicy")) {
                         Map policyMap = (Map)modification.get(modificationKey);
                         ParticipantPolicy policy = ParticipantPolicy.createFromRawData(policyMap);
                         eventMapping.participantPolicies.put(policy.getRequestKey(),policy);
                     }
                 }
             }
             // Puts the mapping back into the map and rebuilds the ordered list and tabTagMap, so
             // later lookups see the change.
             processEventMappingUpdate(eventMapping);
          }
          
          if (modifyKey.startsWith("add")) {
             Map modification = (Map)modifications.get(modifyKey);
             // Unlike "modify", an unknown event is skipped silently here. The lookup goes through
             // an overridable hook.
             EventMapping eventMapping = getEventMappingFromRawData(getKey(modification));
             if (eventMapping != null) {

                 String wkflowType = (String)modification.get("WorkflowProcessMappingType");
                 String workflowProcess = (String)modification.get("WorkflowProcess");
                 if(!UtilMethods.empty(wkflowType) && "ruleBasedWorkflowType".equals(wkflowType))
                 {
                     // make sure we have the most current list of rules in the approvalPolicyMap
                     getNewCurrentWorkflowRules(eventMapping);
                     addRuleBasedRawData(rawData,modification,eventMapping);
                 } else {
                     eventMapping.setWorkflowProcess(workflowProcess);
                     // The single-process path always marks the event as event level, whatever
                     // type it had before.
                     setSelectedWorkflowType(eventMapping , "eventLevelWorkflowType");
                     eventMapping.participantPolicies.clear();
                     for (Iterator j=modification.keySet().iterator(); j.hasNext();) {
                         String modificationKey = (String)j.next();

                         if (modificationKey.startsWith("ParticipantPolicy")) {
                             Map policyMap = (Map)modification.get(modificationKey);
                             ParticipantPolicy policy = ParticipantPolicy.createFromRawData(policyMap);
                             eventMapping.participantPolicies.put(policy.getRequestKey(),policy);
                         }
                     }
                     processEventMappingUpdate(eventMapping);
                 }
             } 
          }               
          
          if (modifyKey.startsWith("remove")) {
              // Removal is handled in one place so subclasses can override it.
              removeWorkflowFromRawData(modifications, modifyKey);
          }
                    
       }       
    }
    /**
     * In rule-based mode, each listed condition is matched by policy OID and queued for removal,
     * and the event's stored type is cleared. Otherwise the workflow process is blanked. In both
     * cases the map and list are then rebuilt.
     */
    protected void removeWorkflowFromRawData(Map modifications, String modifyKey) throws Exception
    {
        Map modification = (Map)modifications.get(modifyKey);
        EventMapping eventMapping = (EventMapping)getEventMappingMap().get(getKey(modification));
        if (eventMapping != null) {
            String wkflowType = (String)modification.get("WorkflowProcessMappingType");
            String workflowProcess = (String)modification.get("WorkflowProcess");
            if(!UtilMethods.empty(wkflowType) && "ruleBasedWorkflowType".equals(wkflowType))
            {
                removeRuleBasedWorkflowRawData(modification, eventMapping);                
            }else if (eventMapping != null) {
                eventMapping.setWorkflowProcess("");
            }
            processEventMappingUpdate(eventMapping);
        }
    }
    
    /**
     * Same lookup as the modify path by default, kept separate so subclasses can resolve "add"
     * keys differently.
     */
    protected EventMapping getEventMappingFromRawData(String modifyKey) throws Exception
    {
        return (EventMapping)getEventMappingMap().get(modifyKey);
    }
    
    protected String getKey(Map modification) 
    {
        // Builds the same "tabTag.eventName" key as getEventMappingMap, for example {TabTag "T1",
        // EventName "Create"} gives "T1.Create". A missing field is concatenated as the text
        // "null".
        return modification.get(TAB_TAG)+"."+modification.get(EVENT_NAME);
    }

    protected void setError(Map modification) 
    {
        // Passes the event name and tab tag as the message arguments of error "4404".
        wmContext.validationError("4404",new String[] {(String)modification.get(EVENT_NAME),(String)modification.get(TAB_TAG)});
    }

    /**
     * Creates a new approval policy for the event on the subject task and hands it to the overload
     * that fills it in.
     */
    protected WorkflowApprovalRule constructWorkflowRule(Map modification,String eventName,EventMapping mapping) throws SmApiException, Exception
    {
        AdminTask currentTask = (AdminTask)_taskSession.getSubject();
        ImsEnvironment env = InternalServiceAccessor.getEnvironmentService().getIMSEnvironmentObject(_taskSession.getIMSEnvironment());
        ApprovalPolicyProvider provider = env.getApprovalPolicyProvider();        
        return constructWorkflowRule(modification,eventName,mapping,provider.createApprovalpolicy(currentTask,eventName));
    }
           
    /**
     * Needs an ApprovalPolicy sub-map with "approvalScopeRule" and "approvalScopeRuleType", plus
     * Priority and WorkflowProcess entries. Integer.valueOf throws NumberFormatException when the
     * type or priority is missing or not numeric. For example, type "2" sets scope rule type 2 and
     * EVENT_SECONDARYOBJECT.
     */
    protected WorkflowApprovalRule constructWorkflowRule(Map modification,String eventName,EventMapping mapping,ApprovalPolicy policy) throws SmApiException, Exception
    {
        WorkflowApprovalRule workflowApprovalRule = null;
        EventMapping newMapping = null;
        Map approvalPolicyMap = (Map)modification.get(APPROVAL_POLICY);                
        String scopeRuleStr = (String)approvalPolicyMap.get("approvalScopeRule");
        String approvalScopeRuleType = (String)approvalPolicyMap.get("approvalScopeRuleType");
        ScopeRule scopeRule = ParsedRuleCache.getScopeRule(scopeRuleStr);
        String priority = (String)modification.get(PRIORITY);
        String ruleWorkflowProcess = (String)modification.get(WORKFLOW_PROCESS);
        policy.setApprovalScopeRule(scopeRule);               
        policy.setApprovalScopeRuleType(Integer.valueOf(approvalScopeRuleType));
        workflowApprovalRule = new WorkflowApprovalRule(policy,Integer.valueOf(priority),ruleWorkflowProcess,getApprovalScopeRuleTypeForRawData(Integer.valueOf(approvalScopeRuleType)));
        
        // The rule gets its own EventMapping for the same tab and event. Marking it rule based
        // writes "<event>.selectedWorkFlowType" into that tab's Config, so the event itself
        // becomes rule based.
        newMapping = new EventMapping(mapping.getTabTag(),eventName,"");
        newMapping.setWorkflowProcess(ruleWorkflowProcess);
        setSelectedWorkflowType(newMapping, "ruleBasedWorkflowType");
        // The rule is staged before its participant policies are filled in. This works because the
        // same mapping object is filled afterwards and the staged rule refers to it.
        setApprovalPolicies(newMapping.getEventName(), workflowApprovalRule);
        //initialize the participantPolicies
        //get participant policies if any
        newMapping.participantPolicies.clear();
        for (Iterator j=modification.keySet().iterator(); j.hasNext();) {
            String modificationKey = (String)j.next();
            if (modificationKey.startsWith("ParticipantPolicy")) {
                Map policyMap = (Map)modification.get(modificationKey);
                ParticipantPolicy ppolicy = ParticipantPolicy.createFromRawData(policyMap);
                newMapping.participantPolicies.put(ppolicy.getRequestKey(),ppolicy);
            }
        }
        workflowApprovalRule.setMapping(newMapping);        
        return workflowApprovalRule;
    }
    
    /**
     * Maps the numeric scope rule type from raw data: 1, 2 and 3 map to their constants, and any
     * other value, such as 0 or 4, maps to UNKNOWN.
     */
    protected ApprovalScopeRuleType getApprovalScopeRuleTypeForRawData(int approvalScopeRuleType) 
    {
        switch (approvalScopeRuleType) {
            case 1: {
                return ApprovalScopeRuleType.EVENT_PRIMARYOBJECT;
            }
            case 2: {
                return ApprovalScopeRuleType.EVENT_SECONDARYOBJECT;
            }
            case 3: {
                return ApprovalScopeRuleType.INITIATOROFTASK;
            }
        }
        return ApprovalScopeRuleType.UNKNOWN;
    }
    
    /**
     * Each ApprovalConditionsN entry under a RuleBasedWorkflowProcessMapping key becomes a new
     * rule. The rule is kept only through setApprovalPolicies inside constructWorkflowRule, and
     * the list is rebuilt once per rule-based block.
     */
    protected void addRuleBasedRawData(Map rawData,Map modification,EventMapping mapping) throws SmApiException, Exception
    {
        for( Iterator ruleIter = modification.keySet().iterator(); ruleIter.hasNext();) {
            String rulekey = (String)ruleIter.next();
            if (rulekey.startsWith(RULE_BASED_WORKFLOW_PROCESSING_MAPPING)) {
                Map rulesbasedEntry = (Map)modification.get(rulekey);
                for( Iterator conditionIter = rulesbasedEntry.keySet().iterator(); conditionIter.hasNext();) {
                    String condKey = (String)conditionIter.next();
                    if (condKey.startsWith("ApprovalConditions")) {
                        Map rules = (Map)rulesbasedEntry.get(condKey);
                        constructWorkflowRule(rules,mapping.getEventName(),mapping);                        
                    }
                }
                processEventMappingUpdate(mapping);
             }
          }        
    }
    
    /**
     * Matches each listed condition to a current rule by policy OID and queues it in the removed
     * map. Conditions that match nothing are skipped, and the event's stored workflow type is
     * cleared after each rule-based block.
     */
    protected void removeRuleBasedWorkflowRawData(Map modification,EventMapping mapping) throws SmApiException, Exception
    {
      for( Iterator ruleIter = modification.keySet().iterator(); ruleIter.hasNext();) {
          String rulekey = (String)ruleIter.next();
          if (rulekey.startsWith(RULE_BASED_WORKFLOW_PROCESSING_MAPPING)) {
              Map rulesbasedEntry = (Map)modification.get(rulekey);
              for( Iterator conditionIter = rulesbasedEntry.keySet().iterator(); conditionIter.hasNext();) {
                  String condKey = (String)conditionIter.next();
                  if (condKey.startsWith("ApprovalConditions")) {
                      Map rules = (Map)rulesbasedEntry.get(condKey);
                      WorkflowApprovalRule workflowRule = getApprovalRuleFromRawData(rules,mapping);
                      if (workflowRule != null)
                          removeWorkflowPolicyLD(mapping.getEventName(), workflowRule);
                 }
              }              
              // clear out the selected wftype of the event
              removeSelectedWorkflowType(mapping);              
           }
        }
    }
    
    /**
     * Updates only the fields that arrive non-empty: scope rule, scope rule type, description,
     * priority and workflow process. Conditions whose policy OID matches no current rule are
     * skipped.
     */
    private void modifyRuleBasedWorkflowRawData(Map modification,EventMapping mapping) throws SmApiException, Exception
    {
      for( Iterator ruleIter = modification.keySet().iterator(); ruleIter.hasNext();) {
          String rulekey = (String)ruleIter.next();
          if (rulekey.startsWith(RULE_BASED_WORKFLOW_PROCESSING_MAPPING)) {
              Map rulesbasedEntry = (Map)modification.get(rulekey);
              for( Iterator conditionIter = rulesbasedEntry.keySet().iterator(); conditionIter.hasNext();) {
                  String condKey = (String)conditionIter.next();
                  if (condKey.startsWith("ApprovalConditions")) {
                      Map rules = (Map)rulesbasedEntry.get(condKey);
                      WorkflowApprovalRule workflowRule = getApprovalRuleFromRawData(rules,mapping);
                      if (workflowRule != null) {                           
                          Map approvalPolicyMap = (Map)rules.get(APPROVAL_POLICY);                
                          String scopeRuleStr = (String)approvalPolicyMap.get("approvalScopeRule");
                          String approvalScopeRuleType = (String)approvalPolicyMap.get("approvalScopeRuleType");
                          String description = (String)approvalPolicyMap.get("description");
                          ScopeRule scopeRule = null;
                          if (!UtilMethods.empty(scopeRuleStr)) 
                              scopeRule = ParsedRuleCache.getScopeRule(scopeRuleStr);
                          String priority = (String)rules.get(PRIORITY);
                          String ruleWorkflowProcess = (String)rules.get(WORKFLOW_PROCESS);
                          ApprovalPolicy policy = workflowRule.getPolicy();
                          if (scopeRule != null)
                              policy.setApprovalScopeRule(scopeRule);
                          if (!UtilMethods.empty(approvalScopeRuleType))
                              policy.setApprovalScopeRuleType(Integer.valueOf(approvalScopeRuleType));
                          if (!UtilMethods.empty(description))
                            policy.setDescription(description);
                          if (!UtilMethods.empty(priority))
                            workflowRule.setPriority(Integer.valueOf(priority));
                          if (!UtilMethods.empty(ruleWorkflowProcess))
                            workflowRule.setWorkflowProcess(ruleWorkflowProcess);
                          // The clone is taken before the participant policies are cleared. If the
                          // entry carries no ParticipantPolicy keys, the rule gets the clone back
                          // and keeps its previous policies instead of an emptied set.
                          EventMapping clonedMapping = (EventMapping)workflowRule.getMapping().clone();
                          EventMapping origMapping = workflowRule.getMapping();
                          boolean participantPolicyChanged = false;
                          //get participant policies if any
                          origMapping.participantPolicies.clear();
                          for (Iterator j=modification.keySet().iterator(); j.hasNext();) {
                              String modificationKey = (String)j.next();
                              // Participant policies are read from the outer event entry, not from
                              // the condition entry, so every modified rule of the event receives
                              // the same set.
                              if (modificationKey.startsWith("ParticipantPolicy")) {
                                  Map policyMap = (Map)modification.get(modificationKey);
                                  ParticipantPolicy ppolicy = ParticipantPolicy.createFromRawData(policyMap);
                                  origMapping.participantPolicies.put(ppolicy.getRequestKey(),ppolicy);
                                  if (!participantPolicyChanged)
                                      participantPolicyChanged = true;
                              }
                          }
                          if (participantPolicyChanged)
                              workflowRule.setMapping(origMapping);
                          else
                              workflowRule.setMapping(clonedMapping);
                          // Restages the rule, which moves it to the end of the event's Vector and
                          // of the added list.
                          setApprovalPolicies(mapping.getEventName(), workflowRule);
                      }
                 }
              }              
           }
        }       
    }

    protected WorkflowApprovalRule getApprovalRuleFromRawData(Map modification,EventMapping mapping) throws SmApiException, Exception
    {
         InternalServiceAccessor.getEnvironmentService().getIMSEnvironmentObject(_taskSession.getIMSEnvironment());
         // Rules are found by comparing "policyOID" with each policy's unique name. A missing or
         // empty OID, or no match, returns null.
         String policyOid = (String)modification.get("policyOID");        
         if( !UtilMethods.empty(policyOid) )
         {
             // using the current value map for the modify operations             
             Vector approvalRules = getNewCurrentWorkflowRules(mapping);
             for( int i = 0; i < approvalRules.size(); i++ )
             {
                 WorkflowApprovalRule workflowRule = (WorkflowApprovalRule)approvalRules.get(i);
                 ApprovalPolicy policy = workflowRule.getPolicy();
                 if( policyOid.equals(policy.getUniqueName()))
                 {
                     return workflowRule; 
                 }
             }
         }            
        return null;
    }

    /**
     * Mappings are validated only while the environment's workflow definition is enabled.
     * Otherwise nothing is checked.
     */
    public void dataValidate() throws Exception
    {
        EnvironmentSettingsProvider envProvider = InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment()).getEnvironmentSettingsProvider();
        boolean isWfEnabled = envProvider.getWorkflowDefinition().isEnabled();
        if (isWfEnabled){
            Iterator i = getEventMappingList().iterator();
            
            while (i.hasNext()) {
                Mapping event = (Mapping)i.next();
                wmContext.validateMapping(event);
            }
        }
    }

    public void clearErrors() {
        // Clears only the error objects filed under this handler's tag.
        _taskSession.getErrorObjects().clearErrorObjectsByTag(getTagName());
    }

    /**
     * Built in two passes over the subject's tabs, after which sortAndValidateEvents sets the list
     * and tabTagMap. The first pass creates a blank mapping for every event each tab offers, and
     * the second fills them from each tab's "Config" linked data.
     */
    public Map getEventMappingMap()  throws Exception
    {
        if (eventMappingMap != null) return eventMappingMap;
        
        eventMappingMap = new Hashtable();

        // prepopulate the hash with all the possible eventNames
        Hashtable possibleEvents = getPossibleEvents();
        Iterator tabs = getSubjectTabs().iterator();
        while (tabs.hasNext()) {
            String tabTag = ((Tab)tabs.next()).getTag();
            Vector tabEvents = (Vector)possibleEvents.get(tabTag);
            // Tabs whose handler reports no events contribute no keys, so their linked data is
            // ignored in the second pass as well.
            if (tabEvents == null || tabEvents.isEmpty()) continue;

            Iterator iter = tabEvents.iterator();
            while (iter.hasNext()) {
                String eventName = (String)iter.next();
                eventMappingMap.put(tabTag+"."+eventName,new EventMapping(tabTag,eventName,""));
            }
        }

        // populate the hash entry with existing mapping information
        tabs = getSubjectTabs().iterator();
        while (tabs.hasNext()) {
            Tab tab = (Tab)tabs.next();
            String tabTag = tab.getTag();
            PropertyDict linkedData = tab.getLinkedDataDict("Config");
             
            // check for each event name and see if there is a simple wf template associated with it.
            for(Object obj: eventMappingMap.keySet()){
            	String key = (String) obj;
            	if(key.startsWith(tabTag+".")){
            	// The event name is the text after the last dot of the key, for example
            	// "T1.Create" gives "Create". A template is set only when the event's stored type
            	// is "workflowTemplateType", and it is read from the linked data entry named after
            	// the event.
            	String evtName = key.substring(key.lastIndexOf(".")+1);
            	String selectedType = evtName + "." + "selectedWorkFlowType";
            	if("workflowTemplateType".equals(linkedData.get(selectedType))){
            			EventMapping mapping = (EventMapping)eventMappingMap.get(obj);
            			mapping.setWorkflowTemplate(linkedData.get(evtName));
            	}
            	}
            }

         	
            for (Enumeration keys=linkedData.keys(); keys.hasMoreElements(); ) 
            {
                String ldKey = (String)keys.nextElement();
                String ldValue = linkedData.getString(ldKey);

                // split the key into an array of component parts
                String[] parsedKey = ldKey.split("\\.");

                // if this is not a key for this tab or the event is no longer available
                EventMapping eventMapping = (EventMapping)eventMappingMap.get(tabTag+"."+parsedKey[0]);
                // Entries for events the tab no longer offers are skipped, so stale linked data is
                // kept in the dictionary but not loaded.
                if (eventMapping == null) continue;

                eventMapping.processLDEntry(parsedKey,ldValue);
            }
        }

        sortAndValidateEvents();
        return eventMappingMap;
    }

    public Vector getEventMappingList() throws Exception
    {
    	// The list exists only after getEventMappingMap has run sortAndValidateEvents, so the
    	// first call builds both.
    	if(eventMappingList == null)
    		getEventMappingMap();
        return eventMappingList;
    }

    /**
     * The Hashtable has no useful order, so the list follows the subject's tab order and then each
     * handler's event order. Each kept mapping's participant policies are checked, and shared
     * events are then merged.
     */
    protected void sortAndValidateEvents() throws Exception
    {
        eventMappingList = new Vector();
        // order the hash table by tabName, eventName
        Hashtable possibleEvents = getPossibleEvents();
       
        Iterator tabs = getSubjectTabs().iterator();
        while (tabs.hasNext()) {
            String tabTag = ((Tab)tabs.next()).getTag();

            Vector tabEvents = (Vector)possibleEvents.get(tabTag);
            if (tabEvents == null || tabEvents.isEmpty()) continue;

            Iterator iter = tabEvents.iterator();
            while (iter.hasNext()) {
                String eventName = (String)iter.next();

                EventMapping eventMapping = (EventMapping)eventMappingMap.get(tabTag+"."+eventName);
                if (eventMapping == null) continue;

                // Only mappings that have an entry in the map for an offered event reach the list.
                eventMapping.checkParticipantPolicies();
                eventMappingList.add(eventMapping);
            }
        }
        
        //for tabs that we want to avoid generating a new event from and use an existing event, 
        //this method will get rid of any events that are not going to be used in a given task
        removeDuplicateEventAndTabs();
        
    }

    public AdminTask getSubjectTask() {
        return     (AdminTask)_taskSession.getSubject();
    }
    public Vector getSubjectTabs() throws SmApiException {
        return getSubjectTask().getTabs();
    }

    
    /**
     * Mark an eventMapping as an update
     * @param eventMapping
     * @throws Exception
     */
    public void processEventMappingUpdate(EventMapping eventMapping) throws Exception
    {
        // Overwrites any mapping under the same "tabTag.eventName" key, then rebuilds the list and
        // tabTagMap. This also creates a tab handler again for each listed tab.
        getEventMappingMap().put(eventMapping.getTabTag()+"."+eventMapping.getEventName(),eventMapping);
        sortAndValidateEvents();
    }

    /**
     * Persist event mappingDataDictionary
     * @param eventMapping
     */
    public void persistEventMapping(EventMapping eventMapping) throws Exception
    {
    	
    	//if it is a generic task event
        if (eventMapping.isTaskEvent()) {
            eventMapping.persist(((AdminTask)_taskSession.getSubject()).getLinkedDataDict("Config"));
        } 
        else { 
        	Object tabTags = tabTagMap.get(eventMapping.getTabTag());
        	if(tabTags instanceof String){
        		eventMapping.persist(getSubjectTask().getTab(eventMapping.getTabTag()));
        	} else {
        		List tabTagsList = (List) tabTags;
        		for(int i = 0; i < tabTagsList.size(); i++){
        			eventMapping.persist(getSubjectTask().getTab((String) tabTagsList.get(i)));
        		}
        	}
        }
        // For event-level and template types the event's staged rules have their linked data
        // removed. Any other stored type, including none, writes the rules.
        boolean isClean = ("eventLevelWorkflowType".equals(getSelectedWorkflowType(eventMapping))) ||
        ("workflowTemplateType".equals(getSelectedWorkflowType(eventMapping)));        
        persistWorkflowApprovalRules(eventMapping,isClean);
    }    

    public WorkflowMappingContext getWorkflowMappingContext() 
    {
        return wmContext;
    }
    public void setApprovalPolicies(String eventName,WorkflowApprovalRule workflowApprovalRule) 
    {
        // Vector.contains and remove use equals, so an equal rule staged again is moved to the end
        // instead of duplicated, and it is recorded in the added map too.
        if( approvalPolicyMap == null )
            approvalPolicyMap = new TreeMap();        
        Vector policies = (Vector)approvalPolicyMap.get(eventName);
        if(policies == null)
            policies = new Vector();
        if( policies.contains(workflowApprovalRule)){
            policies.remove(workflowApprovalRule);
        }
        policies.add(workflowApprovalRule);
        approvalPolicyMap.put(eventName, policies);            
        addWorkflowRules(eventName,workflowApprovalRule);
    }    
    
    /**
     * Flattens the policies of every staged rule of every event into one Vector. It is empty when
     * nothing has been staged.
     */
    public Vector getApprovalPoliciesToPersist() 
    {
        Vector allPolicies = new Vector();
        if( approvalPolicyMap == null )
            return allPolicies;
        for( Iterator it = approvalPolicyMap.values().iterator(); it.hasNext(); )
        {
            Vector policies = (Vector)it.next();
            for( int j = 0; j < policies.size(); j++ )
            {                
                WorkflowApprovalRule rule = (WorkflowApprovalRule)policies.elementAt(j);              
                allPolicies.add(rule.getPolicy());                            
            }                
        }
        return allPolicies;
    }
    public Vector getApprovalPoliciesToDelete() 
    {
        // Policies queued by removeWorkflowPolicyLinkedData take precedence. Only when none are
        // queued are the policies of rules in the removed map returned.
        if (policiesToDelete.size() > 0)
            return policiesToDelete;
        
        Vector allPolicies = new Vector();
        if( _removedWorkflowRulesMap == null )
            return allPolicies;
        for( Iterator it = _removedWorkflowRulesMap.values().iterator(); it.hasNext(); )
        {
            Vector policies = (Vector)it.next();
            for( int j = 0; j < policies.size(); j++ )
            {                
                WorkflowApprovalRule rule = (WorkflowApprovalRule)policies.elementAt(j);              
                allPolicies.add(rule.getPolicy());                            
            }                
        }
        return allPolicies;
    }     
    public PropertyDict getApprovalPolicyLinkedData(String eventName) throws Exception
    {
        return getSubjectTask().getLinkedDataDict(eventName);
    }  
    /**
     * Handles staged rules first, then rules queued for removal. The removal entry for the event
     * is dropped afterwards, so a second call does not remove the same linked data again.
     */
    private void persistWorkflowApprovalRules(EventMapping eventMapping,boolean isClean) throws Exception
    {
        String eventName = eventMapping.getEventName();
        if( approvalPolicyMap != null && approvalPolicyMap.containsKey(eventName) )
        {            
              List policies = (List)approvalPolicyMap.get(eventName);
              for( int i = 0; i < policies.size(); i++)
              {
                  WorkflowApprovalRule workflowApprovalRule = (WorkflowApprovalRule)policies.get(i);
                  if (isClean)
                      removeWorkflowPolicyLinkedData(eventMapping,workflowApprovalRule); 
                  else
                      persistWorkflowPolicyAndLinkedData(eventMapping,workflowApprovalRule);
              }              
        }  
        
        if (!_removedWorkflowRulesMap.isEmpty()) {
            List approvalRules = (List)_removedWorkflowRulesMap.get(eventName);
            if (approvalRules != null) {
                for( int i = 0; i < approvalRules.size(); i++)
                {
                    WorkflowApprovalRule workflowApprovalRule = (WorkflowApprovalRule)approvalRules.get(i);                   
                    removeWorkflowPolicyLinkedData(eventMapping,workflowApprovalRule);                 
                }    
                _removedWorkflowRulesMap.remove(eventName);
            }
        }
    }  	

    public List getApprovalRulesForEvent(EventMapping eventMapping) throws SmApiException
    {
        // Reads the rules through the helper for the subject task, independent of what is staged
        // in this handler.
        ImsEnvironment env = wmContext.getImsEnvironment();
        return WorkflowApprovalPolicyHelper.getWorkflowApprovalRulesForEvent(env,getSubjectTask(),eventMapping);
    }    
    
    public void setSelectedWorkflowType(EventMapping eventMapping, String workflowType) throws SmApiException
    {
        // The stored type lives in the tab's "Config" dictionary under
        // "<event>.selectedWorkFlowType", for example "Create.selectedWorkFlowType". Values used
        // here are "eventLevelWorkflowType", "ruleBasedWorkflowType" and "workflowTemplateType".
        String selectedType = eventMapping.getEventName() + "." + "selectedWorkFlowType";
        PropertyDict oldDict = getSubjectTask().getTab(eventMapping.getTabTag()).getLinkedDataDict("Config");
        oldDict.put(selectedType,workflowType);
    }
    
    public String getSelectedWorkflowType(EventMapping eventMapping) throws SmApiException
    {
        String selectedType = eventMapping.getEventName() + "." + "selectedWorkFlowType";
        PropertyDict dict = getSubjectTask().getTab(eventMapping.getTabTag()).getLinkedDataDict("Config");
        
        return dict.get(selectedType);
    }

    public void removeSelectedWorkflowType(EventMapping eventMapping) throws SmApiException
    {
        String selectedType = eventMapping.getEventName() + "." + "selectedWorkFlowType";
        
        // Task-level events keep their entry in the task's "Config" dictionary and tab events in
        // the tab's dictionary, so the removal looks in the matching place.
        if( eventMapping.isTaskEvent() )
        {
            PropertyDict dict = getSubjectTask().getLinkedDataDict("Config");
            dict.remove(selectedType);
        }
        else
        {
            PropertyDict dict = getSubjectTask().getTab(eventMapping.getTabTag()).getLinkedDataDict("Config");
            dict.remove(selectedType);
        }
            
    }

    /**
     * Seeds the event's rules from getApprovalRulesForEvent when none are staged, then takes out
     * rules queued for removal and drops them from the added list. The Vector is stored back, so
     * later calls and the persist step see the same object.
     */
    public Vector getNewCurrentWorkflowRules(EventMapping mapping) throws Exception
    {
        if( approvalPolicyMap == null )
            approvalPolicyMap = new TreeMap();                          
        Vector currentValues = (Vector)approvalPolicyMap.get(mapping.getEventName());
        if (currentValues == null) {
            currentValues = new Vector();
            List approvalRules = getApprovalRulesForEvent(mapping);            
            for (int i = 0; i < approvalRules.size(); i++)
                currentValues.add(approvalRules.get(i));
        }
        Vector removedWorkflowRules = (Vector)_removedWorkflowRulesMap.get(mapping.getEventName());
        Vector addedWorkflowRules = (Vector)_addedWorkflowRulesMap.get(mapping.getEventName());
        
        if( removedWorkflowRules != null)
        {
            // remove the removed members and remove any remove add entries in the addedWorkflowRules                      
            for(int i=0; i< removedWorkflowRules.size(); i++) 
            {
                WorkflowApprovalRule rule = (WorkflowApprovalRule)removedWorkflowRules.elementAt(i);
                // Vector.remove uses equals and removes only the first equal element.
                currentValues.remove(rule);
            }
            for(int i=0; i< removedWorkflowRules.size(); i++) 
            {
                WorkflowApprovalRule rule = (WorkflowApprovalRule)removedWorkflowRules.elementAt(i);
                if( addedWorkflowRules != null && addedWorkflowRules.contains(rule))
                {
                    addedWorkflowRules.remove(rule);
                }
            }
        }
        if( addedWorkflowRules != null )
        {                   
            for(int i=0; i< addedWorkflowRules.size(); i++) 
            {
                WorkflowApprovalRule rule = (WorkflowApprovalRule)addedWorkflowRules.elementAt(i);
                if( !addedWorkflowRules.contains(rule))
                    currentValues.add(rule); 
            }
        }
        approvalPolicyMap.put(mapping.getEventName(), currentValues);        
        return currentValues;        
    }
    
    public void addWorkflowRules(String eventName,WorkflowApprovalRule rule)
    {
        // Keeps one Vector per event name, and an equal rule added again is moved to the end
        // instead of duplicated.
        Vector addedWorkflowRules = (Vector)_addedWorkflowRulesMap.get(eventName);
        if(addedWorkflowRules == null)
            addedWorkflowRules = new Vector();
        if( addedWorkflowRules.contains(rule) )
            addedWorkflowRules.remove(rule);
        addedWorkflowRules.add(rule);
        _addedWorkflowRulesMap.put(eventName, addedWorkflowRules);           
    }
    
    /**
     * Only queues the rule. Its linked data is removed later in persistWorkflowApprovalRules, and
     * a rule already queued is logged and ignored.
     */
    public void removeWorkflowPolicyLD(String eventName,WorkflowApprovalRule rule)
    {
        Vector removedWorkflowRules = (Vector)_removedWorkflowRulesMap.get(eventName);
        if(removedWorkflowRules == null)
            removedWorkflowRules = new Vector();
        if( removedWorkflowRules.contains(rule) ) 
        {
            TheContainer.logDebugMessage(("RoleMembersTabHandler:addPolicy - policy has already been marked for removal"));
            return;
        }
        removedWorkflowRules.add(rule);
        _removedWorkflowRulesMap.put(eventName, removedWorkflowRules);
    }

    public void persistWorkflowPolicyAndLinkedData(EventMapping eventMapping,WorkflowApprovalRule workflowApprovalRule) throws SmApiException, Exception 
    {
        ApprovalPolicy policy = workflowApprovalRule.getPolicy();         
        // The linked data name is the helper's prefix for the event plus the policy tag. The value
        // is "priority|process", for example priority 1 and process "Approve" give "1|Approve".
        String attrName = WorkflowApprovalPolicyHelper.getApprovalPolicyPrefix(eventMapping.getEventName()) + policy.getPolicyTag();
         
        String attrVal = workflowApprovalRule.getPriority()+"|"+workflowApprovalRule.getWorkflowProcess();        
        PropertyDict oldDict = null;  
        // Task-level events write to the task's "Config" dictionary, and other events to the
        // dictionary of their tab.
        if (eventMapping.isTaskEvent()) {             
            oldDict = ((AdminTask)_taskSession.getSubject()).getLinkedDataDict("Config");
        } else {
            oldDict = getSubjectTask().getTab(eventMapping.getTabTag()).getLinkedDataDict("Config");
        } 
        oldDict.put(attrName,attrVal);    
        EventMapping ruleEventMapping = workflowApprovalRule.getMapping();
        if( ruleEventMapping != null)
        {
            if (ruleEventMapping.isTaskEvent()) {             
                ruleEventMapping.persist(oldDict,attrName); 
            } else {
            	// The rule's own mapping is written under the same name. For tab events it goes to
            	// the tabs tabTagMap records for the outer event's tab tag, either that one tab or
            	// every tab sharing the event.
            	Object tabTags = tabTagMap.get(eventMapping.getTabTag());
                if(tabTags instanceof String){
                	ruleEventMapping.persist(getSubjectTask().getTab(ruleEventMapping.getTabTag()),attrName);
                } else {
                	List tabTagsList = (List) tabTags;
                	for(int i = 0; i < tabTagsList.size(); i++){
                		ruleEventMapping.persist(getSubjectTask().getTab((String) tabTagsList.get(i)),attrName);
                	}
                }
            }                  
        }
    }
    
    
    /**
     * Uses the same dictionary choice and name as persistWorkflowPolicyAndLinkedData, so it
     * removes exactly what that method wrote for this policy.
     */
    public void removeWorkflowPolicyLinkedData(EventMapping eventMapping,WorkflowApprovalRule workflowApprovalRule) throws SmApiException
    {		
        PropertyDict oldDict = null;
        if (eventMapping.isTaskEvent()) {             
            oldDict = getSubjectTask().getLinkedDataDict("Config");
        } 
        else {
            oldDict = getSubjectTask().getTab(eventMapping.getTabTag()).getLinkedDataDict("Config");
        }         
        ApprovalPolicy policy = workflowApprovalRule.getPolicy();
        
        String attrName = WorkflowApprovalPolicyHelper.getApprovalPolicyPrefix(eventMapping.getEventName())+policy.getPolicyTag();       
        Enumeration keys = oldDict.keys();        
        while( keys.hasMoreElements())
        {        	
            String key = (String)keys.nextElement();            
            // Removes the policy's own key and every key under it, including the rule mapping
            // entries written under that name by persistWorkflowPolicyAndLinkedData. The policy is
            // then queued for deletion.
            if (key.equals(attrName) || key.startsWith(attrName + ".")) {
                oldDict.remove(key);
            }               
        }   
        policiesToDelete.add(policy);
    }


    /**
     * This method checks the tab info provided by the getPossibleEvents() and compares the TabTags with the eventName.
     * If the same eventName is repeated in tabs which generate events from the primary tab, only the first mapping is kept
     * and a Map is built that holds, for the first TabTag of that eventName, the list of all TabTags using it.
     * The persistEventMapping() method uses the map to keep track of which tabs are using this event 
     * @throws Exception
     */
	private Map removeDuplicateEventAndTabs() throws Exception {
		Map<String, Object> eventTabTags = new Hashtable<String, Object>();  
		Map<String, String> eventFirstElementMap = new Hashtable<String, String>();  
		// The map is cleared rather than replaced, so callers holding it see the new content.
		if ( tabTagMap != null )
			tabTagMap.clear();
		else
			tabTagMap = new Hashtable<String, Object>();  
		
		Map subjectTabsMap = getSubjectTabsMap();
		Tab tab = null;
		String tabTag = null;
		String eventName = null;
		Iterator iter = eventMappingList.iterator();
		while (iter.hasNext()) {
			EventMapping mapping = (EventMapping) iter.next();
			tabTag = mapping.getTabTag();
			eventName = mapping.getEventName();
			
			// A mapping whose tab tag is not in the subject's tabs gives a null tab here.
			tab = (Tab)subjectTabsMap.get(tabTag);
			
			//if the tab does not generate events from the primary tab then it does not need to check and get rid of duplicates
			if (!eventsFromPrimaryTab(tab)) {
				tabTagMap.put(tabTag, tabTag);
				continue;
			}
			
			//check if eventName exists in our Map as a key.
			List<String> tabTags = null;
			if (eventTabTags.containsKey(eventName)) {
				tabTags = (List<String>)eventTabTags.get(eventName);
				tabTags.add(tabTag);
				eventTabTags.put(eventName, tabTags);
				
				// Removing through the iterator is what drops the later duplicate from
				// eventMappingList without disturbing the loop.
				iter.remove();
			} else {
				tabTags = new ArrayList<String>();
				tabTags.add(tabTag);
				
				eventTabTags.put(eventName, tabTags);
			}
			
			//keep only the first tabTag seen for each eventName
			if (!eventFirstElementMap.containsKey(eventName)) {
				eventFirstElementMap.put(eventName, tabTag);
			}
		}
		
		// Both maps gain a key the first time an event name is seen, so their sizes agree and the
		// else branch writes each first tab tag with its full list.
		if (eventTabTags.size() != eventFirstElementMap.size()) {
			TheContainer.logDebugMessage("AdminTaskEventTabHandler:removeDuplicatedEvents() - Somehow the maps do not match each other.");
		} else {
			List<String> tabTagList = null;
			Iterator<String> iter1 = eventTabTags.keySet().iterator();
			while(iter1.hasNext()) {
				String key = iter1.next();
				tabTag = eventFirstElementMap.get(key);
				
				if (UtilMethods.empty(tabTag)) 
					TheContainer.logDebugMessage("AdminTaskEventTabHandler:removeDuplicatedEvents() - Somehow the tabtag is empty.  Please check.");
				
				tabTagList = (List<String>)eventTabTags.get(key);
				
				tabTagMap.put(tabTag, tabTagList);
			}
		}
		
		return tabTagMap;
	}
	
	/**
	 * Returns the tab's own tag as a String, a List of tags sharing an event, or null for tags
	 * that are not recorded.
	 */
	public Object getTabTag(String tabTag) {
		return tabTagMap.get(tabTag);
	}
	
	/**
	 * creates a Map collection which stores the tab tag and Tab pair
	 * @return a map of tab tag to Tab
	 * @throws SmApiException
	 */
	private Map getSubjectTabsMap() throws SmApiException {
		// Keyed by tab tag. If two tabs shared a tag, the later one would replace the earlier.
		Map tabMap = new TreeMap();
		Iterator tabs = getSubjectTabs().iterator();
        while (tabs.hasNext()) {
        	Tab tab = (Tab)tabs.next();
            String tabTag = tab.getTag();
            tabMap.put(tabTag, tab);
        }
		
        return tabMap;
	}
	
	private boolean eventsFromPrimaryTab(Tab tab) throws Exception {
		// A new handler is created on every call, which happens for each listed mapping every time
		// the list is rebuilt.
		TabHandler tabHandler = TabHandlerHelper.createTabHandler(tab);
		return tabHandler.generatesEventsFromPrimaryTab();
	}
	
	/**
	 * On MODIFY or CREATE actions, outside the profile handler, every listed mapping and its
	 * approval rules are written to linked data before the base class generates events. The base
	 * class runs for every action.
	 */
	public void generateEvents() throws Exception {
	    if(getEventMappingList() != null && !(this instanceof AdminTaskProfileTabHandler))
	    {
	    	ActionType actionType =_taskSession.getTask().getActionType();
	    	if (actionType.equals(ActionType.MODIFY) || actionType.equals(ActionType.CREATE) )
	    	{
    			Iterator iter = eventMappingList.iterator();
    			while (iter.hasNext()) {
    				EventMapping eventMapping = (EventMapping) iter.next();
    				persistEventMapping(eventMapping);
    			}              
	    	}
	    }
			super.generateEvents();
	}
	
	//restores the rules of the event and drops the given added and removed rules from the pending changes
	public void clearAbortedData(EventMapping eventMapping,List<WorkflowApprovalRule> removedRules, List<WorkflowApprovalRule> addedRules, List<WorkflowApprovalRule> currentRuleCopies){
		// approvalPolicyMap must already exist. The event's working set is replaced by the
		// supplied copies, and only the given rules are taken back out of the pending added and
		// removed lists.
		approvalPolicyMap.put(eventMapping.getEventName(),currentRuleCopies);
		
		if(!_addedWorkflowRulesMap.isEmpty())
        {
            Vector addedPolicies = (Vector)_addedWorkflowRulesMap.get(eventMapping.getEventName());
            if (addedRules != null) {
                // Runs only when an added list exists for some event and addedRules is given. The
                // event's added list is then expected to be present.
                for (int i = 0;i<addedRules.size();i++) {
                	WorkflowApprovalRule workflowApprovalRule = addedRules.get(i);
	                if (addedPolicies.contains(workflowApprovalRule))
	                	addedPolicies.remove(workflowApprovalRule);                   
                }
                _addedWorkflowRulesMap.put(eventMapping.getEventName(),addedPolicies);
            }
        }
		eventMapping.getEventName();
        if(!_removedWorkflowRulesMap.isEmpty())
        {
            List removedPolicies = (List)_removedWorkflowRulesMap.get(eventMapping.getEventName());
            if (removedPolicies != null) {
                // Runs only when the event has a pending removal list. removedRules must then be
                // non-null.
                for (int i = 0;i<removedRules.size();i++) {
                	WorkflowApprovalRule workflowApprovalRule = removedRules.get(i);
	                if (removedPolicies.contains(workflowApprovalRule))
	                	removedPolicies.remove(workflowApprovalRule);                   
                }
                _removedWorkflowRulesMap.put(eventMapping.getEventName(),removedPolicies);
            }
                       
        }		
	}
}
