/*
 * Rebuilds an environment's workflow configuration from the edited event mappings and approval
 * rules passed in. execute walks each event mapping and, by the event's selected workflow type,
 * either keeps a static event-to-process mapping or drives the event by approval policies, editing
 * the cached linked-data dictionary to match. Policies are saved or deleted through their own
 * objects, and their dictionary keys are the event's approval policy prefix followed by the policy
 * tag. The new static mappings and the dictionary are written back to the environment only after
 * every mapping and removed rule has been handled.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.IMEventName;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.tabhandlers.WorkflowApprovalRule;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.ims.util.WorkflowApprovalPolicyHelper;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.metadata.WorkflowDefinition;
import com.talbevel.llsdk6.imsapi.policy.ApprovalPolicy;
import com.talbevel.portal.service.workflow.core.EventMapping;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class GlobalPolicyBasedWorkflowEvent extends IMSEvent {
	private static final long serialVersionUID = -1836460542434735447L;
    
    /** Log4J category */
    protected static Logger logger = Logger.getLogger("ims.tmt.persistence.cleanup");
    
    private List<EventMapping> eventMappingList;
    /**
     * Approval rules to save, keyed by event name; processRemovedWorkflowPolicyLinkedData also
     * takes removed rules out of these lists.
     */
    private TreeMap<String, List<WorkflowApprovalRule>> approvalPolicyMap;
    /**
     * Rules to delete, keyed by event name; removeApprovalPolicies drops an event from it once all
     * of that event's policies are deleted.
     */
    private TreeMap<String, List<WorkflowApprovalRule>> removedWorkflowRulesMap;
    /**
     * Linked-data dictionary edited in place throughout execute and stored on the environment at
     * its end.
     */
    private PropertyDict envPropertyDict;
    
	public GlobalPolicyBasedWorkflowEvent(TaskSession ts, PropertyDict cashedEnvPropertyDict, List<EventMapping> eventMappingList, TreeMap<String, List<WorkflowApprovalRule>> approvalPolicyMap, 
			TreeMap<String, List<WorkflowApprovalRule>> removedWorkflowRulesMap) throws Exception 
	{
		super(ts, IMEventName.getName(GlobalPolicyBasedWorkflowEvent.class));
		this.eventMappingList = eventMappingList;
		this.approvalPolicyMap = approvalPolicyMap;
		this.removedWorkflowRulesMap = removedWorkflowRulesMap;
		this.envPropertyDict = cashedEnvPropertyDict;
		
		setLocalizedDescription("event.description.globalPolicyBasedWorkflow");
	}


/**
     * Executes this event.
     * @throws
     * <code>EventExecuteStateException</code> with the message set to the
     * message of the underlying exception.
     */

    public int execute() throws
            EventExecuteStateException
    {
        // Stays 1 on success; every failure leaves through the EventExecuteStateException below.
        int retVal = 1;
        try
        {
        	logger.info("Executing event: "+getEventName());
        	
            ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(_environmentID);
            
            WorkflowDefinition wfDefinition = env.getEnvironmentSettingsProvider().getWorkflowDefinition();
            Map<String, String> oldMappings = wfDefinition.getMappings();
            // Starts empty, so any old static mapping that is not copied in below is dropped when
            // the mappings are replaced.
            Map<String, String> newStaticMappings = new HashMap<>();
            
            if(eventMappingList != null )
            {
            	for(EventMapping eventMapping : eventMappingList)
            	{
            		//Check if previous mapping is global static mapping or global policy based mapping
            		String selectedWorkflowTypePrefix = eventMapping.getEventName() + "." + "selectedWorkFlowType";        		
            		// No selected type means the event keeps its old static mapping, unless rules
            		// for it are being removed.
            		if(!envPropertyDict.containsKey(selectedWorkflowTypePrefix))
            		{
            			// keep the existing static mapping unless rules of this event were removed
            			if(oldMappings.containsKey(eventMapping.getEventName()) && !removedWorkflowRulesMap.containsKey(eventMapping.getEventName()))
            			{
            				newStaticMappings.put(eventMapping.getEventName(), oldMappings.get(eventMapping.getEventName()));
            			}
            			continue;
            		}
            		
            		String selectedWorkflowType = envPropertyDict.getString(selectedWorkflowTypePrefix);
            		
            		if("eventLevelWorkflowType".equals(selectedWorkflowType))
            		{
            			// add the static mapping if a process is set, then update or remove the event's linked data
            			if(!StringUtil.isEmpty(eventMapping.getWorkflowProcess()))
                		{
                			newStaticMappings.put(eventMapping.getEventName(), eventMapping.getWorkflowProcess());
                		}
                		// With no participant policies, the event's own key and every key under
                		// "eventName." are cleared.
                		if(eventMapping.participantPolicies.isEmpty())
                		{
                    		envPropertyDict.remove(eventMapping.getEventName());
                    		removeLinkedData(eventMapping.getEventName() + ".");
                		}
                		else
                		{
                			processEventMappingUpdate(eventMapping);
                		}
            			
            		}
            		else if("ruleBasedWorkflowType".equals(selectedWorkflowType))
            		{
            			//update approval policies according the list, and then update event mapping according the new policy list
                		if((approvalPolicyMap != null && approvalPolicyMap.get(eventMapping.getEventName()) != null))
                		{
                    		List<WorkflowApprovalRule> policies = approvalPolicyMap.get(eventMapping.getEventName());
                    		// The mapping and its rules are persisted first, then the event's
                    		// ".pp" keys and its own key are removed; an empty list instead clears
                    		// all of the event's linked data.
                    		if(policies != null && !policies.isEmpty())
                    		{
                    			processEventMappingUpdate(eventMapping);
                    			String prifix = eventMapping.getEventName()+"." + "pp";
                        		removeLinkedData(prifix);
                        		envPropertyDict.remove(eventMapping.getEventName());
                    		}
                    		else
                    		{
                    			envPropertyDict.remove(eventMapping.getEventName());
                    			removeLinkedData(eventMapping.getEventName() + ".");
                    		}
                		}            			            			
            		}
            	}
            	// Events that end with a static mapping lose all their approval policies, so they
            	// are not also policy-driven.
            	for(String eventName : newStaticMappings.keySet() )
            	{
            		removeApprovalPolicies(eventName);            		
            	}
            }
            
            // Runs after removeApprovalPolicies, which has already taken static-mapped events out
            // of the removed-rules map.
            processRemovedWorkflowPolicyLinkedData();
            
            // The workflow definition is saved before the dictionary, and the environment is
            // written only after both are updated.
            wfDefinition.setMappings(newStaticMappings);
            wfDefinition.modifyObject();        	
        	
        	env.setLinkedDataDict(envPropertyDict);
        	env.modifyObject();
        	
            return retVal;
        }
        catch(Exception ex)
        {
        	logger.error("Error execduring GlobalRuleBasedWorkflowEvent: ", ex);
            throw new EventExecuteStateException(this, (ex == null ? null : ex.getMessage()));
        }
    }


	private void processEventMappingUpdate(EventMapping eventMapping) throws Exception
	{
		// The mapping is written before its rules, each rule adding its own keys under its policy
		// key.
		eventMapping.persist(envPropertyDict);
		String eventName = eventMapping.getEventName();
		if(approvalPolicyMap != null && approvalPolicyMap.containsKey(eventName))
		{
			for(WorkflowApprovalRule rule : approvalPolicyMap.get(eventName))
			{
				persistWorkflowPolicyAndLinkedData(eventMapping, rule);
			}
		}
	}


	private void processRemovedWorkflowPolicyLinkedData() throws Exception 
	{
		if(!removedWorkflowRulesMap.isEmpty())
    	{
        	ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(_environmentID);

        	for(String eventName : removedWorkflowRulesMap.keySet())
    		{
        		// Checked once per event, so the removed rules below can also be taken out of the
        		// rules still to be saved.
        		boolean exists = approvalPolicyMap != null && approvalPolicyMap.containsKey(eventName);
        		
        		List<WorkflowApprovalRule> approvalRules = removedWorkflowRulesMap.get(eventName);
        		
        		if(approvalRules != null)
        		{
	        		for(WorkflowApprovalRule rule : approvalRules)
	        		{
	        			removeWorkflowPolicyLinkedData(eventName, rule);
	        			
	        			if(exists)
	        			{
	        				approvalPolicyMap.get(eventName).remove(rule);
	        			}        			
	        		}
        		}
        		
        		// Rules still stored for the event after the deletions above.
        		List<WorkflowApprovalRule> rule = WorkflowApprovalPolicyHelper.getGlobalApprovalRules(env, eventName);
        		
        		List<WorkflowApprovalRule> addedRules = approvalPolicyMap != null && approvalPolicyMap.containsKey(eventName) ? approvalPolicyMap.get(eventName) : null;
        		// The event's linked data is cleared only when neither stored nor newly added
        		// rules remain for it.
        		if((rule == null || rule.isEmpty()) && (addedRules == null || addedRules.isEmpty()))//if the policy is not exists, then remove additional linked data
        		{
        			envPropertyDict.remove(eventName);
        			removeLinkedData(eventName + ".");
        		}
    		}
    	}
		
	}


	private void removeWorkflowPolicyLinkedData(String eventName, WorkflowApprovalRule workflowApprovalRule) throws Exception 
	{
		ApprovalPolicy policy = workflowApprovalRule.getPolicy();
		// Same key that persistWorkflowPolicyAndLinkedData writes for this policy; it and its
		// sub-keys are removed before the policy object is deleted.
		String attrName = WorkflowApprovalPolicyHelper.getApprovalPolicyPrefix(eventName) + policy.getPolicyTag();
		    		    		
		envPropertyDict.remove(attrName);
		removeLinkedData(attrName + ".");
		policy.delete();
		
	}


	
	/**
	 * Prefix match: an event's own keys are removed by its name followed by ".", so another event
	 * whose name starts with the same text keeps its keys.
	 */
	private void removeLinkedData(String prefix) throws Exception 
	{
		Enumeration keys = envPropertyDict.keys();
		while(keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			if(key.startsWith(prefix))
			{
				envPropertyDict.remove(key);
			}
		}       
		
	}
	
	
	
	private void persistWorkflowPolicyAndLinkedData(EventMapping eventMapping, WorkflowApprovalRule workflowApprovalRule) 
			throws SmApiException, Exception 
	{
		ApprovalPolicy policy = workflowApprovalRule.getPolicy();
		// The tag is read from the object modifyObject returns, not from the rule's own policy.
		ApprovalPolicy newPolicy = (ApprovalPolicy) policy.modifyObject();			
		String attrName = WorkflowApprovalPolicyHelper.getApprovalPolicyPrefix(eventMapping.getEventName()) + newPolicy.getPolicyTag();
		// Value joins priority and process with "|"; priority 2 and process "P" give "2|P".
		String attrVal = workflowApprovalRule.getPriority() + "|" + workflowApprovalRule.getWorkflowProcess();            
		envPropertyDict.put(attrName, attrVal);
		
		EventMapping ruleEventMapping = workflowApprovalRule.getMapping();
		// The rule's own mapping is stored under the policy key, so its entries sit under that
		// key's prefix.
		ruleEventMapping.persist(envPropertyDict,attrName);
		
	}

	
	
	private void removeApprovalPolicies(String eventName) throws Exception 
	{
		ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(_environmentID);
		// Deletes every approval policy the environment holds for the event, whether or not it was
		// in the removed-rules map.
		List<ApprovalPolicy> policies = env.getEventWorkflowApprovalPolicies(eventName);
		
		if(policies != null)
		{
			for(Iterator<ApprovalPolicy> itPolicy = policies.iterator(); itPolicy.hasNext();)
			{
				itPolicy.next().delete();    					
			}
		}
        	            			            	
        			String attrName = WorkflowApprovalPolicyHelper.getApprovalPolicyPrefix(eventName);
        			removeLinkedData(attrName);
            		// Dropping the event here stops processRemovedWorkflowPolicyLinkedData from
            		// deleting the same policies a second time.
            		removedWorkflowRulesMap.remove(eventName);
	}
}
