/*
 * Shows the identity policies that apply to a user and, on submission, queues a user
 * synchronization event. getRawData picks either the policies the user currently matches or those
 * already applied, depending on the tab's tag name, and flattens each policy into indexed keys.
 * updateRawData copies name, description and category from submitted data onto the subject when
 * that subject is a policy set. generateEvents replaces the inherited create or modify logic, so
 * this tab queues only the synchronization event, and only from the primary tab.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.SynchronizeUserEvent;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.InvalidActionException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.BusinessPolicySet;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.BusinessPolicy;
import com.talbevel.llsdk6.imsapi.policy.rule.TriggerRule;
import com.talbevel.llsdk6.imsapi.provider.BusinessPolicySetProvider;
import com.talbevel.llsdk6.imsapi.provider.SynchronizationProvider;
import com.talbevel.llsdk6.imsapi.type.PolicyApplicationType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class IdentityPolicyListTabHandler extends
com.talbevel.ims.tabhandlers.IdentityPolicyGenerateEvents {

	
	private static final long serialVersionUID = -7821809050104642830L;

	/**
	 * POLICIES is the key prefix and MEMBER, POLICY_NAME, ADDCHANGE, REMOVECHANGE and
	 * POLICY_APPLY_ONCE are the key suffixes written by getRawDataForModKey.
	 */
	public static final String MEMBER = "Member";
	public static final String POLICY = "Policy";
	public static final String POLICIES = "Policies";
	public static final String POLICY_SET_NAME = "POLICY_SET_NAME";
	public static final String POLICY_SET_CATEGORY = "POLICY_SET_CATEGORY";
	public static final String POLICY_SET_DESCRIPTION = "POLICY_SET_DESCRIPTION";
	public static final String POLICY_NAME = "POLICY_NAME";
	public static final String POLICY_CATEGORY = "POLICY_CATEGORY";
	public static final String POLICY_APPLY_ONCE = "POLICY_APPLY_ONCE";	
	public static final String POLICY_SOURCE_APPLIED = "Applied";
	public static final String POLICY_SOURCE_CURRENT = "Current";	
	public static final String ADDCHANGE = "AddChange";
	public static final String REMOVECHANGE = "RemoveChange";
	public static final String ALREADY_APPLIED_POLICIES = "AlreadyAppliedPolicies";
	public static final String CURRENTLY_MATCHED_POLICIES = "CurrentlyMatchedPolicies";

	
	/**
	 * POLICY_SOURCE_CURRENT selects the policies the user matches now, and any other source,
	 * including POLICY_SOURCE_APPLIED, selects getCurrentPolicies. Any exception, including one
	 * from a null source, prints a stack trace and returns the empty Vector.
	 */
	public Vector getPolicyList(String source, User user){
		
		Vector result = new Vector();
		BusinessPolicySetProvider policyProvider = null;
		SynchronizationProvider  synchProvider =null;
		
		try{			
			policyProvider = InternalServiceAccessor.getBusinessPolicySetProvider(_taskSession.getIMSEnvironment());	
			synchProvider = InternalServiceAccessor.getSynchronizationProvider(_taskSession.getIMSEnvironment());
		
		    if(source.equals(POLICY_SOURCE_CURRENT))
		      result = synchProvider.getMatchingIdentityPolicies(user);
		    else
		    	result = synchProvider.getCurrentPolicies(user);
						
		}catch(Exception e){ e.printStackTrace(); }
		return result;
	}
	
	
	
	@Override
	public void dataValidate() throws Exception
	{
	}
	
	@Override
	public void securityValidate() throws Exception
	{
	}
	
	@Override
	public void updateRawData(HashMap filterData) throws TabNotFoundException, TabDataNotFoundException, DataNotFoundException, InvalidActionException, Exception
	{
		// An empty submission leaves the subject untouched.
		if(filterData.isEmpty())
		{
			return;
		}

		RawDataCollection collection = 
		TabHandlerHelper.buildRawDataCollection(filterData);			
		
    	Object subject = _taskSession.getSubject();
    	// For any other subject type the field loop below is skipped.
    	BusinessPolicySet policySet = (subject instanceof BusinessPolicySet) ? (BusinessPolicySet) subject : null;
    	
    	//set the basic fields of the business policy set
    	Set keySet = filterData.keySet();
    	Iterator iter = keySet.iterator();
		while(policySet != null && iter.hasNext())
		{
			String key = (String) iter.next();
			String value = (String) filterData.get(key);
			// Keys match case-insensitively, unrecognized keys are ignored, and every value is
			// cast to String.
			if(key.equalsIgnoreCase(POLICY_SET_NAME))
				policySet.setFriendlyName(value);
			else if(key.equalsIgnoreCase(POLICY_SET_DESCRIPTION))
				policySet.setDescription(value);
			else if(key.equalsIgnoreCase(POLICY_SET_CATEGORY))
				policySet.setCategory(value);
		
		}

		
		
		Vector addPolicies = collection.getDataByModKey("add");
		
		int numAdds =collection.getMaxIndexForModKey("add");
		
		if(!addPolicies.isEmpty())
		{
			  if(numAdds > addPolicies.size())
			   numAdds = addPolicies.size();	
			  String[] userDatas = new String[addPolicies.size()];
			  String[] groupDatas = new String[addPolicies.size()];
			  String[] orgDatas = new String[addPolicies.size()];
			  String[] memberDatas = new String[addPolicies.size()];  			  
			  int maxIdx = 0;
			  for(int index = 0; index < addPolicies.size(); index++)
			  {
				RawData policyData = (RawData)addPolicies.elementAt(index);
			 						
				policyData.getAction();
				policyData.getValue();
			    int idx = policyData.getIndex();
			    if(idx>maxIdx)
			   	 maxIdx = idx;
			  }
		}	 
		 
	
		return;
}

	
	@Override
	public HashMap getRawData() throws Exception
	{	
		BusinessPolicySetProvider policyProvider = null;
		SynchronizationProvider  synchProvider =null;
		User user = null;
		
		HashMap data = new HashMap();			
		// These provider lookups sit outside the try, so their failures reach the caller; only the
		// tag-specific policy fetch below is caught.
		policyProvider = InternalServiceAccessor.getBusinessPolicySetProvider(_taskSession.getIMSEnvironment());	
		synchProvider = InternalServiceAccessor.getSynchronizationProvider(_taskSession.getIMSEnvironment());				
		user = (User)_taskSession.getTSContext().getSubject();	
		try {
			
			// Tag CurrentState shows matching policies and AppliedPolicies shows applied ones,
			// both under the modKey currentvalue. Any other tag returns an empty map.
			if(this.getTagName().equals("CurrentState"))
			{
    	  	    Vector matchedPolicies = synchProvider.getMatchingIdentityPolicies(user);
				this.getRawDataForModKey(matchedPolicies, data, "currentvalue");
			}			    
			else if(this.getTagName().equals("AppliedPolicies"))
			{				
				Vector appliedPolicies = synchProvider.getCurrentPolicies(user);
				this.getRawDataForModKey(appliedPolicies, data, "currentvalue");				
			}			    
		
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return data;			
	}
	/**
	 * Writes one group of keys per policy, named by list position: the second policy's name goes
	 * under Policies.currentvalue1.POLICY_NAME. Null parts are skipped, so a policy may have fewer
	 * keys. Marshalled rule and action data is wrapped in CDATA, but the friendly name is not. A
	 * null list adds nothing.
	 */
	private void getRawDataForModKey(Vector policies, HashMap data, String modKey) throws Exception {
		if(policies == null)
			return;
		for(int i = 0; i < policies.size(); i++)
		{
			BusinessPolicy policy = (BusinessPolicy) policies.elementAt(i);
			
			String policyFriendlyName = policy.getFriendlyName();
			if(policyFriendlyName != null)
				data.put(POLICIES + "." + modKey +  i + "." + POLICY_NAME , policyFriendlyName );
			TriggerRule rule = policy.getTriggerRule();
			if(rule != null)
			{
				data.put(POLICIES + "." + modKey +  i + "." + MEMBER , "<![CDATA[" + rule.marshall() + "]]>"); 
			}
			ChangeActionCollection allocations = policy.getAllocationActions();
			if(allocations != null)
				data.put(POLICIES + "." + modKey +  i + "." + ADDCHANGE , "<![CDATA[" + allocations.marshall() + "]]>" );
			ChangeActionCollection deallocations = policy.getDeallocationActions();
			if(deallocations != null)
				data.put(POLICIES + "." + modKey +  i + "." + REMOVECHANGE , "<![CDATA[" + deallocations.marshall() + "]]>"); 
			PolicyApplicationType policyApplicationType = policy.getPolicyApplicationType();
			if(policyApplicationType != null)
				data.put(POLICIES + "." + modKey +  i + "." + POLICY_APPLY_ONCE , "<![CDATA[" + policyApplicationType.marshall() + "]]>");
		}
		
	}

	@Override
	public void generateEvents() throws Exception
	{
		// This overrides the parent entirely, so no create or modify policy set event is produced
		// from this tab.
		if(!_primaryTab)
		  return;

		generateSynchEvent();
		
	}

	private void generateSynchEvent() throws Exception {
		
		TheContainer.logDebugMessage("Generating a synch event");
		Object subj = _taskSession.getSubject();
		// The subject must be a User. The event carries the user and the organization returned by
		// getOrg(null).
		User user = (User)subj;
		
		SynchronizeUserEvent event = new SynchronizeUserEvent(_taskSession,user, user.getOrg(null));		
    	_taskSession.getTabHandlers();
		// Workflow settings are attached before the event is queued.
		TabHandlerHelper.setTaskWorkflow(event, _configProperties);
		_taskSession.enqueuePrimaryEvent(event);	
		
	}
	
	
}
