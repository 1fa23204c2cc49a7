/*
 * Stages owner-policy additions and removals for the role that is the task session's subject, and
 * turns them into raw tab data. updateRawData builds new owner policies from submitted "add"
 * entries and stages them through addPolicy. It matches submitted "remove" entries against the
 * role's existing owner policies by their marshalled trigger rules, then stages the matches
 * through removePolicy. The two staging vectors are shared state read by isNewPolicies,
 * getNewCurrentPolicies, dataValidate and getRawData, while initialize keeps a snapshot of the
 * role's owner policies for getOriginalPolicies.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.exception.InvalidActionException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.policy.OwnerPolicy;
import com.talbevel.llsdk6.imsapi.policy.Policy;
import com.talbevel.llsdk6.imsapi.policy.rule.TriggerRule;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsimpl.securityengine.ParsedRuleCache;

import java.util.HashMap;
import java.util.Vector;

/**
 * Reports itself through RolePolicyMarker as the owner kind of role policy handler.
 */
public class RoleOwnersTabHandler extends RoleGenerateEvents
	implements RolePolicyMarker
{
	private static final long serialVersionUID = 7332326582224725241L;

	/**
	 * Parts of the raw data keys, such as Policy.add2.Owner or
	 * RoleOwners.currentvalue0.UniqueName.
	 */
	public static final String POLICY = "Policy";
	public static final String OWNER = "Owner";
	public static final String ROLEOWNERS = "RoleOwners";
	public static final String NAME = "UniqueName";

	/**
	 * Policies staged here stay apart from the role's own list; addPolicy and removePolicy keep
	 * each vector free of duplicates.
	 */
	private Vector _addedPolicies = new Vector();
	private Vector _removedPolicies = new Vector();
	/**
	 * Snapshot taken in initialize; stays null when the subject is not a Role.
	 */
	private Vector _currentPolicies = null;
	/**
	 * Config property naming the screen whose attribute rights are passed to the owner lookup in
	 * getRoleOwners.
	 */
	public static final String LISTSCREEN = "OwnersListScreen";

	public Vector getAddedPolicies() {
		return _addedPolicies;
	}

	public Vector getRemovedPolicies() {
		return _removedPolicies;
	}

	/**
	 * Stages a policy for addition unless it is already staged or already on the role, both tested
	 * with Vector.contains and so by equals. A policy that is not an OwnerPolicy fails the cast
	 * with ClassCastException.
	 */
	public void addPolicy(Policy genericPolicy) throws Exception
	{
		OwnerPolicy policy = (OwnerPolicy)genericPolicy;

		if (_addedPolicies.contains(policy)) {
			TheContainer.logDebugMessage("RoleMembersTabHandler:addPolicy - policy has already been added");
			return;
		}
		if (((Role)_taskSession.getSubject()).getOwnerPolicies().contains(policy)) {
			TheContainer.logDebugMessage("RoleMembersTabHandler:addPolicy - policy is already in role");
			return;
		}

		_addedPolicies.add(policy);
	}

	/**
	 * Stages a policy for removal only when the role currently holds it; repeats and policies the
	 * role lacks are logged and ignored.
	 */
	public void removePolicy(Policy genericPolicy) throws Exception
	{
		OwnerPolicy policy = (OwnerPolicy)genericPolicy;

		if (_removedPolicies.contains(policy)) {
			TheContainer.logDebugMessage
				("RoleMembersTabHandler:removedPolicy - policy has already been removed");
			return;
		}
		if (((Role)_taskSession.getSubject()).getOwnerPolicies().contains(policy)) {
			_removedPolicies.add(policy);
		} else {
			TheContainer.logDebugMessage
				("RoleMembersTabHandler:removePolicy - policy is NOT in role - can not remove");
		}
	}

	/**
	 * Starts from the role's owner policies, takes staged removals out first (Vector.remove drops
	 * the first equal element), then appends staged additions. Example: role holds A and B, B is
	 * removed and C added, giving A, C.
	 */
	public Vector getNewCurrentPolicies() throws Exception
	{
		Vector currentValues = ((Role)_taskSession.getSubject()).getOwnerPolicies();

		for (int i=0; i<_removedPolicies.size(); i++) {
			OwnerPolicy policy = (OwnerPolicy)_removedPolicies.elementAt(i);
			currentValues.remove(policy);
		}
		for (int i=0; i<_addedPolicies.size(); i++) {
			OwnerPolicy policy = (OwnerPolicy)_addedPolicies.elementAt(i);
			currentValues.add(policy);
		}

		return currentValues;
	}

	public boolean isAdminPolicy()
	{
		return false;
	}

	public boolean isMemberPolicy()
	{
		return false;
	}

	public boolean isOwnerPolicy()
	{
		return true;
	}

	/**
	 * True once anything is staged in either direction, even if an addition and a removal would
	 * cancel out.
	 */
	public boolean isNewPolicies()
	{
		if (_addedPolicies.size() <=0 && _removedPolicies.size() <=0) {
			return false;
		}
		return true;
	}

	public void initialize(TabHandlerContext context) throws Exception
	{
		// Parent setup runs before the subject is read from the context.
		super.initialize(context);

		ManagedObject mObj = context.getSubject();

		if (mObj != null && mObj instanceof Role) {
			_currentPolicies = ((Role)mObj).getOwnerPolicies();
		}
	}

	/**
	 * Looks up the role's owners using the attribute rights of the LISTSCREEN screen. A missing
	 * property, a screen handler that cannot be built, or a failed lookup each logs an error and
	 * yields an empty vector instead of throwing.
	 */
	public Vector getRoleOwners() throws Exception
	{
		Role role = (Role)_taskSession.getSubject();
		ScreenHandler screenHandler = null;
		Vector v=new Vector();

		try
		{
			String searchScreenName = _configProperties.getString(LISTSCREEN);
			try
			{
				screenHandler = TabHandlerHelper.createScreenHandler(searchScreenName, _taskSession);
			} catch (Exception ex){
				TheContainer.logErrorMessage
						("Unable to create search handler for RoleOwnersTab");
				return v;
			}
		}catch (AttributeNotPresentException ex)
		{
			// this is not REALLY an exception condition, a search page does not need to
			// be specified
			TheContainer.logErrorMessage("No search screen was present " );
			return v;
		}
		try
		{			
			v = role.getOwners(screenHandler.getAttributeRightsCollection());
		}
		catch (Exception ex)
		{
			TheContainer.logErrorMessage("Unable to retrieve role owners for RoleOwnersTab");
			return v;
		}
		return v;
	}



	/**
	* The method which carries out the data validation
	*
	* @exception Exception
	*/
    public void dataValidate() throws Exception
    {
		// Error 4045 when the role would keep no owner policy. This happens when its policies,
		// less staged removals, plus staged additions come to none. View tasks are exempt.
		Vector ownerPolicies = ((Role)_taskSession.getSubject()).getOwnerPolicies();
		// Count-based check: a role with 2 owner policies, 2 staged removals and 1 staged addition
		// gives 2 - 2 + 1 = 1 and passes; without the addition it gives 0 and fails.
		if ((ownerPolicies.size() - _removedPolicies.size() + _addedPolicies.size()) <= 0) {
			if( (_taskSession.getTask()).getActionType() != ActionType.VIEW){
				Object[] param = new Object[0];
				TaskErrorObject taskError = new TaskErrorObject("4045", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
				_taskSession.addErrorObject(taskError);
			}
		}
	}

    public void securityValidate() throws Exception
    {

    }

	/**
	Creates owner policies from the submitted "add" data and removes the role's owner policies
	whose rules match the submitted "remove" data.
	*/
	public void updateRawData(HashMap filterData)
		throws TabNotFoundException, TabDataNotFoundException, DataNotFoundException, InvalidActionException, Exception
	{
		// An empty map leaves both staging vectors untouched.
		if (filterData.isEmpty()) return;

		RawDataCollection collection = TabHandlerHelper.buildRawDataCollection(filterData);
		Role role = (Role)_taskSession.getSubject();

		Vector addPolicies = collection.getDataByModKey("add");
		int numAdds = collection.getMaxIndexForModKey("add");
		// If the action type is ADD, then each element in the vector will have
		// the same index, and that will represent a new policy
		if (!addPolicies.isEmpty()) {
			if ( numAdds > addPolicies.size() ) { numAdds = addPolicies.size(); }

			// Slots are filled by each entry's own index, so every index must be below the number
			// of add entries; entries whose action is not Owner leave their slot null.
			String [] ownerDatas = new String [addPolicies.size()];
			int maxIdx = 0;

			for (int index=0; index<addPolicies.size(); index++) {
				RawData policyData = (RawData)addPolicies.elementAt(index);
				String action = policyData.getAction();
				String value = policyData.getValue();
				int idx = policyData.getIndex();
				if (action.equals(OWNER)) 	ownerDatas[idx] = value;
				if (idx > maxIdx) maxIdx = idx;
			}

			// One policy per index from 0 through the highest index seen, so entries at indices 0
			// and 1 create two policies. A failure at one index is logged and recorded as error
			// 4043 with the role name and owner text, and the loop goes on to the next index.
			for (int j = 0; j <=maxIdx; j++) {
				try
				{
					OwnerPolicy policy = role.createOwnerPolicy(ownerDatas[j], true);
					addPolicy(policy);
					TheContainer.logInfoMessage
							("Successfully created owner policy for " + ownerDatas[j]+" on role "+role.getFriendlyName());
				}
				catch (Exception ex)
				{
					TheContainer.logErrorMessage
							("Unable to create role ownership policy on role "+role.getFriendlyName()+" for owner "+ownerDatas[j]+" XML parse error");
					Object [] params = {role.getFriendlyName(), ownerDatas[j]};
					_taskSession.addErrorObject(new TaskErrorObject("4043", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
	    		}
			}

		}

		Vector removePolicies = collection.getDataByModKey("remove");
		int numRemoves = collection.getMaxIndexForModKey("remove");
		// Each index in the vector represents an owner rule to be removed
		if (!removePolicies.isEmpty()) {
			if ( numRemoves > removePolicies.size() ) { numRemoves = removePolicies.size(); }

			// Filled the same way as the add slots.
			String [] ownerDatas = new String [removePolicies.size()];
			int maxIdx = 0;

			for (int index=0; index<removePolicies.size(); index++) {
				RawData policyData = (RawData)removePolicies.elementAt(index);
				String action = policyData.getAction();
				String value = policyData.getValue();
				int idx = policyData.getIndex();
				if (action.equals(OWNER)) 	ownerDatas[idx] = value;
				if (idx > maxIdx) maxIdx = idx;
			}

			// For each submitted rule, every current owner policy whose marshalled trigger rule
			// equals the marshalled rule parsed from the submitted text is staged for removal. A
			// null slot throws at length() and is reported as error 4038; an empty one matches
			// nothing yet still logs success.
			for (int j = 0; j <= maxIdx; j++) {
				try
				{
					//Remove the policies that are the same as the policies that were deleted.
					Vector policies = role.getOwnerPolicies();
					for (int i=0; i<policies.size(); i++) {
						OwnerPolicy policy = (OwnerPolicy)policies.get(i);
						if (ownerDatas[j].length() > 0 ) {
							TriggerRule ownerRule = policy.getTriggerRule();
							String ownerXml = (ownerRule != null) ? ownerRule.marshall() : "";
							TriggerRule ownerRule2 = ParsedRuleCache.getMemberRule(ownerDatas[j]);
							String ownerXml2 = (ownerRule2 != null) ? ownerRule2.marshall() : "";
							// A side lacking a trigger rule falls back to "", which is excluded
							// here so two rule-less policies never match.
							if (ownerXml.equals(ownerXml2) && (ownerXml != "") && (ownerXml2 != "")) {
								removePolicy(policy);
							}
						}
					}
					TheContainer.logInfoMessage
							("Successfully removed owner policy for " + ownerDatas[j]+" on role "+role.getFriendlyName());
				}
				catch (Exception ex)
				{
					TheContainer.logErrorMessage
							("Unable to remove OwnerPolicy - the xml did not validate");
					IMSException ime = new IMSException();
					Object [] params = {role.getFriendlyName()};
					_taskSession.addErrorObject(new TaskErrorObject("4038", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
	    		}
			}

		}

	}


	/**
	 * Writes keys for the role's resulting policies under currentvalue, staged additions under
	 * add, staged removals under remove, and the owners' unique names.
	 */
	public HashMap getRawData() throws Exception
	{
		HashMap data = new HashMap();

		Role role = (Role)_taskSession.getTSContext().getSubject();

		Vector policies = getNewCurrentPolicies();
		// One running index across the three policy sections keeps their keys distinct. Example: a
		// role with one policy plus one staged addition yields currentvalue0 and currentvalue1
		// (getNewCurrentPolicies already includes the addition), then add2.
		int dataIndex = 0;
		for (int i=0; i<policies.size(); i++, dataIndex++) {
			OwnerPolicy policy = (OwnerPolicy)policies.elementAt(i);
			// Each rule's XML is wrapped in CDATA; a policy without a trigger rule makes this
			// throw.
			data.put(POLICY+".currentvalue"+dataIndex+"."+OWNER, "<![CDATA["+policy.getTriggerRule().marshall()+"]]>");
		}

		policies = getAddedPolicies();
		for (int i=0; i<policies.size(); i++, dataIndex++) {
			OwnerPolicy policy = (OwnerPolicy)policies.elementAt(i);
			data.put(POLICY+".add"+dataIndex+"."+OWNER, "<![CDATA["+policy.getTriggerRule().marshall()+"]]>");
		}

		policies = getRemovedPolicies();
		for (int i=0; i<policies.size(); i++, dataIndex++) {
			OwnerPolicy policy = (OwnerPolicy)policies.elementAt(i);
			data.put(POLICY+".remove"+dataIndex+"."+OWNER, "<![CDATA["+policy.getTriggerRule().marshall()+"]]>");
		}
		ManagedObject mObj;
		// Owner keys are numbered by i from 0, independent of the policy index.
		Vector OwnerMembers = getRoleOwners();
		for (int i=0; i<OwnerMembers.size(); i++, dataIndex++) {
			mObj = (ManagedObject)OwnerMembers.elementAt(i);
			data.put(ROLEOWNERS+".currentvalue"+i+"."+NAME, mObj.getUniqueName());
		}
		return data;
	}

	/**
	 * Null when initialize has not run or the subject was not a Role.
	 */
	public Vector getOriginalPolicies()	{
		return _currentPolicies;
	}
	

}
