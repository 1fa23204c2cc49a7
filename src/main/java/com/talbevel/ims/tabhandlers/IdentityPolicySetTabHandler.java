package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.InvalidActionException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.BusinessPolicySet;
import com.talbevel.llsdk6.imsapi.policy.BusinessPolicy;
import com.talbevel.llsdk6.imsapi.policy.Policy;
import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;
import com.talbevel.llsdk6.imsapi.policy.rule.TriggerRule;
import com.talbevel.llsdk6.imsapi.type.IdentityPolicySubtype;
import com.talbevel.llsdk6.imsapi.type.PolicyApplicationType;
import com.talbevel.llsdk6.imsimpl.securityengine.ParsedRuleCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Tab handler that keeps pending policy additions and removals for the task's identity policy set.
 * Changes are only recorded here and exposed through getAddedPolicies and getRemovedPolicies.
 */
public class IdentityPolicySetTabHandler extends IdentityPolicyGenerateEvents {
	private static final long serialVersionUID = 4888970607608992845L;
	public static final String MEMBER = "Member";
	public static final String POLICY = "Policy";
	public static final String POLICIES = "Policies";
	public static final String POLICY_SET_NAME = "POLICY_SET_NAME";
	public static final String POLICY_SET_CATEGORY = "POLICY_SET_CATEGORY";
	public static final String POLICY_SET_DESCRIPTION = "POLICY_SET_DESCRIPTION";
	public static final String POLICY_NAME = "POLICY_NAME";
	public static final String POLICY_APPLY_ONCE = "POLICY_APPLY_ONCE";
	public static final String POLICY_COMPLIANCE = "POLICY_COMPLIANCE";
	public static final String ADDCHANGE = "AddChange";
	public static final String REMOVECHANGE = "RemoveChange";
	public static final String POLICY_SET_MEMBER_RULE = "PolicySetMemberRule";
	/**
	 * <p>
	 * This vector holds all the policies added to the businessPolicySet
	 */
	private Vector _addedPolicies = new Vector();
	/**
	 * <p>
	 * This vector holds the policies that are to be removed from the businessPolicySet
	 */
	private Vector _removedPolicies = new Vector();
	/**
	 * Stays null until setSubject is called.
	 */
	private Vector _currentPolicies = null;

	@Override
	public void dataValidate() throws Exception {
		// Both checks record task errors rather than throwing.
		validateSubjectSet();
		validatePoliciesName();
	}

	private void validateSubjectSet() throws Exception {
		BusinessPolicySet subject = null;
		try {
			// A missing subject, or one of another type, is recorded as error 4019 instead of
			// propagating.
			subject = (BusinessPolicySet) _taskSession.getSubject();
		}
		catch (Exception ex) {
			Object param[] = { _taskSession.getTSContext().getTask().getFriendlyName() };
			TaskErrorObject taskError = new TaskErrorObject("4019", param, "", ProcessStep.DATAVALIDATE,
					ErrorLevel.ERROR, _tagName);
			_taskSession.addErrorObject(taskError);
		}
	}

	/**
	 * Checks that each policy has a non-empty, unique name without a dot.
	 * @throws Exception
	 */
	private void validatePoliciesName() throws Exception {
		// Checks the set as it will look after pending removals and additions. Only the first
		// problem found is reported, because each check breaks out of the loop.
		Vector policies = this.getNewCurrentPolicies();
		Iterator iter = policies.iterator();
		while (iter.hasNext()) {
			BusinessPolicy element = (BusinessPolicy) iter.next();
			String friendlyName = element.getFriendlyName();
			if (friendlyName == null || friendlyName.length() == 0) {
				Object param[] = {};
				TaskErrorObject taskError = new TaskErrorObject("4118", param, "",
						ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
				_taskSession.addErrorObject(taskError);
				break;
			}
			// Reached only with a non-empty name, so containsPolicyName never sees a null name
			// from here.
			if (containsPolicyName(policies, element)) {
				Object param[] = { friendlyName };
				TaskErrorObject taskError = new TaskErrorObject("4123", param, "",
						ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
				_taskSession.addErrorObject(taskError);
				break;
			}
			if (friendlyName.indexOf(".") >= 0) {
				Object param[] = { friendlyName };
				TaskErrorObject taskError = new TaskErrorObject("4124", param, "",
						ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
				_taskSession.addErrorObject(taskError);
				break;
			}
		}

	}

	/**
	 * No security checks are made for this tab.
	 */
	@Override
	public void securityValidate() throws Exception {
	} // Do nothing

	/**
	 * <p>
	 * Returns the collection of policies that have been marked to be added. When the identity policy set is saved, these policies
	 * will be added.
	 * <p>
	 * 
	 * @return Vector A collection of policies to be added
	 */
	public Vector getAddedPolicies() {
		return _addedPolicies;
	}

	/**
	 * <p>
	 * Returns the collection of policies that have been marked to be removed. When the policy set is saved, these policies will be
	 * removed.
	 * <p>
	 * 
	 * @return Vector A collection of policies to be removed
	 */
	public Vector getRemovedPolicies() {
		return _removedPolicies;
	}

	public void removePolicy(BusinessPolicy policy) throws Exception {
		// Only policies already in the subject can be flagged, and each one only once.
		if (_removedPolicies.contains(policy)) {
			TheContainer.logDebugMessage("IdentityPolicySetTabHandler:removedPolicy - policy has already been removed");
		}
		else if (((BusinessPolicySet) _taskSession.getSubject()).getBusinessPolicies().contains(policy))
			_removedPolicies.add(policy);
		else
			TheContainer.logDebugMessage("IdentityPolicySetTabHandler:removePolicy - policy is NOT in policy set - can not remove");
	}

	/**
	 * Gather all data from the clipboard. Build a HashMap of the clipboard data to store in the tabstatevo
	 */
	@Override
	public HashMap getRawData() throws Exception {
		// Keys take the form Policy.<modKey><index>.<attribute>. For example, the name of the
		// third added policy is stored under Policy.add2.POLICY_NAME. Indexes restart at 0 for
		// each of currentvalue, add and remove.
		HashMap data = new HashMap();
		BusinessPolicySet policySet = (BusinessPolicySet) _taskSession.getTSContext().getSubject();
		Vector policies = policySet.getBusinessPolicies(); // Returns current businessPolicies
		getRawDataForModKey(policies, data, "currentvalue");
		// Add added policies
		policies = _addedPolicies;
		getRawDataForModKey(policies, data, "add");
		// Add removed policies
		policies = _removedPolicies;
		getRawDataForModKey(policies, data, "remove");
		// The set's member rule is stored unwrapped, unlike the per-policy values.
		data.put(IdentityPolicySetTabHandler.POLICY_SET_MEMBER_RULE, policySet.getMemberRule().marshall());
		return data;
	}

	private void getRawDataForModKey(Vector policies, HashMap data, String modKey) throws Exception {
		// A null list adds nothing. Within a policy, each attribute is written only when it is
		// non-null.
		if (policies == null) {
			return;
		}
		for (int i = 0; i < policies.size(); i++) {
			BusinessPolicy policy = (BusinessPolicy) policies.elementAt(i);
			String policyFriendlyName = policy.getFriendlyName();
			if (policyFriendlyName != null)
				data.put(IdentityPolicySetTabHandler.POLICY + "." + modKey + i + "."
						+ IdentityPolicySetTabHandler.POLICY_NAME, policyFriendlyName);
			// get policy trigger rule
			TriggerRule rule = policy.getTriggerRule();
			// Marshalled values are wrapped in CDATA so their markup is carried as character data.
			if (rule != null)
				data.put(IdentityPolicySetTabHandler.POLICY + "." + modKey + i + "."
						+ MEMBER, "<![CDATA[" + rule.marshall() + "]]>");
			// get policy addActions
			ChangeActionCollection allocations = policy.getAllocationActions();
			if (allocations != null)
				data.put(IdentityPolicySetTabHandler.POLICY + "." + modKey + i + "."
						+ ADDCHANGE, "<![CDATA[" + allocations.marshall() + "]]>");
			// get policy deleteActions
			ChangeActionCollection deallocations = policy.getDeallocationActions();
			if (deallocations != null)
				data.put(IdentityPolicySetTabHandler.POLICY + "." + modKey + i + "."
						+ REMOVECHANGE, "<![CDATA[" + deallocations.marshall() + "]]>");
			// get policy getPolicyApplicationType
			com.talbevel.llsdk6.imsapi.type.PolicyApplicationType policyApplicationType = policy.getPolicyApplicationType();
			if (policyApplicationType != null)
				data.put(IdentityPolicySetTabHandler.POLICY + "." + modKey + i + "."
						+ POLICY_APPLY_ONCE, "<![CDATA[" + policyApplicationType.marshall() + "]]>");
			IdentityPolicySubtype compliance = policy.getSubType();
			if (compliance != null)
				data.put(IdentityPolicySetTabHandler.POLICY + "." + modKey + i + "."
						+ POLICY_COMPLIANCE, "<![CDATA[" + compliance.marshall() + "]]>");
		}

	}

	public Vector getCurrentPolicies() {
		return _currentPolicies;
	}

	/**
	 * @param subj
	 * @throws Exception
	 */
	public void setSubject(BusinessPolicySet subj) throws Exception {
		// Caches the subject's policies as they are now, without pending additions or removals
		// applied.
		_currentPolicies = subj.getBusinessPolicies();
	}

	public void addPolicy(Policy genericPolicy) throws Exception {
		BusinessPolicy policy = (BusinessPolicy) genericPolicy;
		// A policy that is already pending or already in the set is not added again.
		if (_addedPolicies.contains(policy)) {
			TheContainer.logDebugMessage("IdentityPolicySetTabHandler:addPolicy - policy has already been added");
		}
		else if (((BusinessPolicySet) _taskSession.getSubject()).getBusinessPolicies().contains(policy)) {
			TheContainer.logDebugMessage("IdentityPolicySetTabHandler:addPolicy - policy is already in set");
		}
		else {
			_addedPolicies.add(policy);
		}
	}

	public void removePolicy(Policy genericPolicy) throws Exception {
		BusinessPolicy policy = (BusinessPolicy) genericPolicy;
		if (_removedPolicies.contains(policy)) {
			TheContainer.logDebugMessage("IdentityPolicySetabHandler:removedPolicy - policy has already been removed");
		}
		else if (((BusinessPolicySet) _taskSession.getSubject()).getBusinessPolicies().contains(policy))
			_removedPolicies.add(policy);
		else
			TheContainer.logDebugMessage("IdentityPolicySetOwenrsTabHandler:removePolicy - policy is NOT in role - can not remove");
	}

	/**
	 * Returns the policies of the policy set with the pending removals and additions applied.
	 * 
	 * @return Vector the resulting policies
	 * @throws Exception
	 */
	public Vector getNewCurrentPolicies() throws Exception {
		// Pending removals are applied first, then pending additions.
		Vector currentValues = ((BusinessPolicySet) _taskSession.getSubject()).getBusinessPolicies();
		for (int i = 0; i < _removedPolicies.size(); i++) {
			BusinessPolicy policy = (BusinessPolicy) _removedPolicies.elementAt(i);
			currentValues.remove(policy);
		}
		for (int i = 0; i < _addedPolicies.size(); i++) {
			BusinessPolicy policy = (BusinessPolicy) _addedPolicies.elementAt(i);
			currentValues.add(policy);
		}
		return currentValues;
	}

	/**
	 * Returns indication if any businessPolicies have been changed. This convenience method returns true if any businessPolicies
	 * have been added or removed. Classes that extend TabHandlerBase can use this as a flag to determine if there are changes that should be
	 * persisted to the directory on taskSave().
	 * 
	 * @return boolean true if businessPolicies have changed, false otherwise.
	 */

	public boolean isNewPolicies() {
		if (_addedPolicies.size() > 0 || _removedPolicies.size() > 0)
			return true;
		return false;
	}

	@Override
	public void updateRawData(HashMap filterData) throws TabNotFoundException, TabDataNotFoundException, DataNotFoundException,
			InvalidActionException, Exception {
		// The filterData is empty return from method without making any updates.
		if (filterData.isEmpty())
			return;
		RawData policyData;
		// Build the raw data collection
		RawDataCollection collection = TabHandlerHelper.buildRawDataCollection(filterData);
		// Get the business policy set object that the task is operating on.
		BusinessPolicySet policySet = (BusinessPolicySet) _taskSession.getSubject();
		// Lets see how many policies we might be adding
		Vector addPolicies = collection.getDataByModKey("add");
		int numAdds = collection.getMaxIndexForModKey("add");
		if (!addPolicies.isEmpty()) {
			if (numAdds > addPolicies.size())
				numAdds = (addPolicies.size());
			String[] memberDatas = new String[addPolicies.size()];
			String[] allocDatas = new String[addPolicies.size()];
			String[] deAllocDatas = new String[addPolicies.size()];
			String[] nameDatas = new String[addPolicies.size()];
			String[] complianceDatas = new String[addPolicies.size()];
			String[] applyOnceDatas = new String[addPolicies.size()];
			int maxIdx = 0;
			// Each entry carries its attribute in the action and its policy in the index. This
			// loop sorts the values into one array per attribute, keyed by index.
			for (int index = 0; index < addPolicies.size(); index++) {
				policyData = (RawData) addPolicies.elementAt(index);
				String action = policyData.getAction();
				String value = policyData.getValue();
				int idx = policyData.getIndex();
				if (action.equals(ADDCHANGE)) {
					allocDatas[idx] = value;
				}
				else if (action.equals(REMOVECHANGE)) {
					deAllocDatas[idx] = value;
				}
				else if (action.equals(MEMBER)) {
					memberDatas[idx] = value;
				}
				else if (action.equals(IdentityPolicySetTabHandler.POLICY_NAME)) {
					nameDatas[idx] = value;
				}
				else if (action.equals(POLICY_APPLY_ONCE)) {
					applyOnceDatas[idx] = value;
				}
				else if (action.equals(POLICY_COMPLIANCE)) {
					complianceDatas[idx] = value;
				}
				if (idx > maxIdx)
					maxIdx = idx;
			}
			// Every index up to the highest one seen is processed. An index with no member rule
			// yields error 4040 and no policy; for example, entries only at indexes 0 and 2 give a
			// 4040 error for index 1.
			for (int j = 0; j <= maxIdx; j++) {
				// If an exception occurs while adding a policy, capture it, and attempt to add the remaining policies.
				// The IMS client that saves the data must inform the user that some of the changes were not made.
				try {
					// Any casing of "True" turns apply-once or compliance on; any other value, or
					// none, gives the default.
					PolicyApplicationType appType;
					// ALWAYS is the default
					if (applyOnceDatas[j] != null && applyOnceDatas[j].equalsIgnoreCase("True"))
						appType = PolicyApplicationType.APPLY_ONCE;
					else
						appType = PolicyApplicationType.APPLY_ALWAYS;
					String policyName = nameDatas[j];
					IdentityPolicySubtype subType;
					// STANDARD is the default
					if (complianceDatas[j] != null && complianceDatas[j].equalsIgnoreCase("True"))
						subType = IdentityPolicySubtype.COMPLIANCE;
					else
						subType = IdentityPolicySubtype.STANDARD;
					// The trigger rule must exist for a policy to be created
					String memberData = memberDatas[j];
					if (memberData == null) {
						TheContainer.logErrorMessage("Unable to create identity policy, no member data was specified");
						Object[] params = { policyName };
						_taskSession.addErrorObject(new TaskErrorObject("4040", params, "",
								ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
					}
					else {
						// The parsed rule itself is unused. A parse failure is recorded below as
						// error 4042, and the loop moves on to the next index.
						ParsedRuleCache.getMemberRule(memberData); // This method throws an exception if the rule is
																	// invalid
						// Now build your triggers collections
						ChangeActionCollection allocActions;
						String allocData = allocDatas[j];
						// A missing action list becomes an empty collection rather than null.
						if (allocData == null)
							allocActions = new ChangeActionCollection();
						else
							allocActions = ParsedRuleCache.getChangeActions(allocData);
						ChangeActionCollection deallocActions;
						String deallocData = deAllocDatas[j];
						if (deallocData == null)
							deallocActions = new ChangeActionCollection();
						else
							deallocActions = ParsedRuleCache.getChangeActions(deallocData);
						// Add policy now
						BusinessPolicy policy = policySet.createBusinessPolicy(policyName, memberData, appType, allocActions,
								deallocActions, subType, false);
						// Created policies are only queued here; addPolicy skips one that is
						// already queued or already in the set.
						this.addPolicy(policy);
						TheContainer.logInfoMessage("Successfully created identity policy " + memberDatas[j] + " on policy set " + policySet.getFriendlyName());
					}
				}
				catch (Exception ex) {
					// Stash the add reason away for use later on by the caller of process task to get messages after processing.
					TheContainer.logErrorMessage("Unable to create identity policy, xml did not validate");
					Object[] params = { policySet.getFriendlyName(), memberDatas[j] };
					_taskSession.addErrorObject(new TaskErrorObject("4042", params, "", ProcessStep.DATAVALIDATE,
							ErrorLevel.ERROR, _tagName));
				}
			}// End of for loop
		}// addPolicies vector is empty

		// Lets send some policies to be removed
		Vector removePolicies = collection.getDataByModKey("remove");
		int numRemove = collection.getMaxIndexForModKey("remove");
		if (!removePolicies.isEmpty()) {
			if (numRemove > removePolicies.size())
				numRemove = (removePolicies.size());
			String[] nameDatas = new String[removePolicies.size()];
			int maxIdx = 0;
			for (int index = 0; index < removePolicies.size(); index++) {
				policyData = (RawData) removePolicies.elementAt(index);
				String action = policyData.getAction();
				String value = policyData.getValue();
				int idx = policyData.getIndex();
				if (action.equals(IdentityPolicySetTabHandler.POLICY_NAME))
					nameDatas[idx] = value;
				if (idx > maxIdx)
					maxIdx = idx;
			}
			// Names are matched case-insensitively against the subject's current policies, and
			// every matching policy is flagged. An index without a name flags nothing.
			for (int j = 0; j <= maxIdx; j++) {
				// If an exception occurs while removing a policy, capture it, and attempt to remove the remaining policies.
				// The IMS client that saves the data must inform the user that some of the changes were not made.
				try {
					Vector policies = policySet.getBusinessPolicies();
					BusinessPolicy policy;
					String friendlyName;
					// Get the policy to be removed,
					// if one is found flag it for removal
					for (int i = 0; i < policies.size(); i++) {
						policy = (BusinessPolicy) policies.get(i);
						friendlyName = policy.getFriendlyName();
						if (friendlyName.equalsIgnoreCase(nameDatas[j]))
							removePolicy(policy);
					}
				}
				catch (Exception ex) {
					TheContainer.logErrorMessage("Unable to remove membership policy, xml did not validate");
					Object[] params = { policySet.getFriendlyName(), nameDatas[j] };
					_taskSession.addErrorObject(new TaskErrorObject("4042", params, "", ProcessStep.DATAVALIDATE,
							ErrorLevel.ERROR, _tagName));
				}
			}
		}// removePolicies vector is empty
		// Now if the filter data contains an IdentityPolicySet membership rule then pass that in as well
		if (filterData.containsKey(IdentityPolicySetTabHandler.POLICY_SET_MEMBER_RULE)) {
			// This is parsed outside any try, so an invalid set member rule propagates from this
			// method after the policy additions and removals above have been queued.
			String memberRuleString = (String) filterData.get(IdentityPolicySetTabHandler.POLICY_SET_MEMBER_RULE);
			MemberRule memberRule = ParsedRuleCache.getMemberRule(memberRuleString);
			policySet.setMemberRule(memberRule);
		}

	}

	/**
	 * Names are compared case-sensitively, and the given policy is skipped by identity, so only a
	 * different element with the same name counts as a duplicate.
	 */
	private boolean containsPolicyName(Vector policies, BusinessPolicy policy) {
		boolean result = false;
		String policyName = policy.getFriendlyName();
		Iterator iter = policies.iterator();
		while (iter.hasNext()) {
			BusinessPolicy element = (BusinessPolicy) iter.next();
			String friendlyName = element.getFriendlyName();
			if (element != policy && policyName.equals(friendlyName)) {
				result = true;
				break;
			}
		}
		return result;
	}

}
