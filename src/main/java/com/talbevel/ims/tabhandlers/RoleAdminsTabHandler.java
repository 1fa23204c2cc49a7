package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.InvalidActionException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.policy.AdminPolicy;
import com.talbevel.llsdk6.imsapi.type.ChangeRuleType;

import java.util.HashMap;
import java.util.Vector;

//Role Admins Map
// Filter Name: AdminsManageAdmins = BooleanValue
// Filter Name: RemoveChange = ChangeRule
// Filter Name: AddChange = ChangeRule

public class RoleAdminsTabHandler extends RoleGenerateEvents implements RolePolicyMarker {
	private static final long serialVersionUID = 395565132513178276L;
	public static final String ADMINMANAGEADMINS = "AdminsManageAdmins";
	public static final String ADDCHANGE = "AddChange";
	public static final String REMOVECHANGE = "RemoveChange";
	public static final String ADMIN = "Admin";
	public static final String USER = "User";
	public static final String MANAGEMEMBERS = "ManageMembers";
	public static final String MANAGEADMINS = "ManageAdmins";
	public static final String POLICY = "Policy";

	// These keep track of the added policies thru the handler.
	private Vector _addedPolicies = new Vector();
	// keep track of the removed policies thru the handler.
	private Vector _removedPolicies = new Vector();
	// keep track of the policies the role had when the handler was
	// initialized.
	private Vector _currentPolicies = null;

	public RoleAdminsTabHandler() {
	}

	////////////////////////////
	// RolePolicyMarker implementation
	public Vector getAddedPolicies() {
		return _addedPolicies;
	}

	public Vector getRemovedPolicies() {
		return _removedPolicies;
	}

	/**
	 * Records a policy only if it is neither already queued nor already on the role, so
	 * _addedPolicies holds only policies new to the role. Both checks use Vector.contains, so they
	 * rely on AdminPolicy equality.
	 */
	public void addPolicy(com.talbevel.llsdk6.imsapi.policy.Policy genericPolicy) throws Exception {
		AdminPolicy policy = (AdminPolicy)genericPolicy; // make sure it is
															// right
		if (_addedPolicies.contains(policy))
		{
			TheContainer.logDebugMessage("RoleAdminsTabHandler:addPolicy - policy has already been added");
			return; // already contains it
		}

		// check circle 1 - already in the role
		if (((Role)_taskSession.getSubject()).getAdminPolicies().contains(policy))
		{
			TheContainer.logDebugMessage("RoleAdminsTabHandler:addPolicy - policy is already in role");
			return; // it already has this policy in it
		}

		_addedPolicies.add(policy);

	}

	/**
	 * Records a policy only if the role already holds it. A policy queued by addPolicy but not yet
	 * on the role is not recorded here and stays in _addedPolicies.
	 */
	public void removePolicy(com.talbevel.llsdk6.imsapi.policy.Policy genericPolicy) throws Exception {
		AdminPolicy policy = (AdminPolicy)genericPolicy; // make sure it is
															// right
		if (_removedPolicies.contains(policy))
		{
			TheContainer.logDebugMessage("RoleAdminsTabHandler:removedPolicy - policy has already been removed");
			return; // already been removed.
		}

		// check circle 1 - already in the role
		if (((Role)_taskSession.getSubject()).getAdminPolicies().contains(policy))
		{
			_removedPolicies.add(policy);
		}
		else
		{
			TheContainer.logDebugMessage("RoleAdminsTabHandler:removePolicy - policy is NOT in role - can not remove");
			return; // it doesn't have the policy in it
		}

	}

	// Get a list of current policies.
	public Vector getNewCurrentPolicies() throws Exception
	{
		// Removals are applied before additions. Example: the role holds A and B, B was removed
		// and C was added, so the result is A and C.
		Vector currentValues = ((Role)_taskSession.getSubject()).getAdminPolicies();
		// remove any that have been removed
		for (int i = 0; i < _removedPolicies.size(); i++)
		{
			AdminPolicy policy = (AdminPolicy)_removedPolicies.elementAt(i);
			currentValues.remove(policy);
		}

		// add any that have been added
		for (int i = 0; i < _addedPolicies.size(); i++)
		{
			AdminPolicy policy = (AdminPolicy)_addedPolicies.elementAt(i);

			currentValues.add(policy);
		}

		return currentValues;
	}

	// Method to know if the policy set is a Administration one
	public boolean isAdminPolicy()
	{
		return true;
	}

	// Method to know if the policy set is a membership rule
	public boolean isMemberPolicy()
	{
		return false;
	}

	// Method to know if the policy set is an owner one
	public boolean isOwnerPolicy()
	{
		return false;
	}

	// Check if there are any added or removed policies
	public boolean isNewPolicies()
	{
		// True once either queue holds an entry, even if only one of them changed.
		if ((_addedPolicies.size() > 0) || (_removedPolicies.size() > 0))
		{
			return true;
		}

		return false;
	}

	/////////////////////////////
	public void initialize(TabHandlerContext context) throws Exception
	{
		super.initialize(context);
		ManagedObject mObj = context.getSubject();
		// _currentPolicies is set only when the session has a subject and the context subject is a
		// Role. Otherwise getOriginalPolicies returns null.
		if (_taskSession.getSubject() != null)
		{
			if (mObj instanceof Role)
			{
				_currentPolicies = ((Role)mObj).getAdminPolicies(); // set the
																	// policies
																	// from the
																	// role
			}
		}

	}

	public void dataValidate() throws Exception {
		Role role = (Role)this._taskSession.getSubject();

		// a role that is not assignable keeps no admin settings
		if (role.isRoleAssignable() == false)
		{
			// A role that is not assignable loses its admin policies and the admins-manage-admins
			// flag.
			role.clearAdminPolicies();

			// want to get the arrays as well
			role.setRoleAdminAssignable(false);
			role.getChangeActions(ChangeRuleType.MEMBER_ADD);
			role.getChangeActions(ChangeRuleType.MEMBER_REMOVE);
			role.getChangeActions(ChangeRuleType.ADMIN_ADD);
			role.getChangeActions(ChangeRuleType.ADMIN_REMOVE);
		}

		if (role.isRoleAdminAssignable() == false)
		{
			// don't do anything yet.
		}

	}

	public void securityValidate() throws Exception {
	}

	public void generateEvents() throws Exception {
	}

	public void updateRawData(HashMap filterData) throws TabNotFoundException, TabDataNotFoundException,
			DataNotFoundException, InvalidActionException, Exception {

		// An empty map returns before any setting on the role is touched.
		if (filterData.isEmpty())
			return;

		RawDataCollection collection = TabHandlerHelper.buildRawDataCollection(filterData);

		Role role = (Role)_taskSession.getSubject();

		// validate if AdminsManageAdmins
		RawData data = collection.getSpecificParameter(ADMINMANAGEADMINS);
		if (data != null)
		{
			// set to true only if the value is 1 or True
			if ((data.getValue().equalsIgnoreCase("1") == true) || (data.getValue().equalsIgnoreCase("True") == true))
			{
				role.setRoleAdminAssignable(true);

			}
			else
			{
				role.setRoleAdminAssignable(false);
			}
		}

		// grab the remove change rule
		data = collection.getSpecificParameter(REMOVECHANGE);
		if (data != null)
		{
			// A change rule is replaced only when its key is present in the filter data.
			role.setChangeActions(ChangeRuleType.ADMIN_REMOVE, data.getValue(), true);
		}

		// grab the add change rule
		data = collection.getSpecificParameter(ADDCHANGE);
		if (data != null)
		{
			role.setChangeActions(ChangeRuleType.ADMIN_ADD, data.getValue(), true);
		}

		// go through the array of newly added data
		// and add the policies, then remove the removed policies.
		Vector addPolicies = collection.getDataByModKey("add");
		int numAdds = collection.getMaxIndexForModKey("add");

		// if add is empty then the other data is empty
		if (!addPolicies.isEmpty())
		{
			if (numAdds > addPolicies.size())
			{
				numAdds = addPolicies.size();
			}
			// Each policy row can span up to four entries (Admin, User, ManageMembers,
			// ManageAdmins) that share one index. The arrays are sized by the entry count, so a
			// row index must be below that count. Example: two full rows give 8 entries with
			// indexes 0 and 1.
			String userDatas[] = new String[addPolicies.size()];
			String adminDatas[] = new String[addPolicies.size()];
			boolean manageMembersDatas[] = new boolean[addPolicies.size()];
			boolean manageAdminsDatas[] = new boolean[addPolicies.size()];
			int maxIdx = 0;
			// get the lists.

			for (int index = 0; index < addPolicies.size(); index++)
			{
				RawData policyData = (RawData)addPolicies.elementAt(index);
				String action = policyData.getAction();
				String value = policyData.getValue();
				int idx = policyData.getIndex();
				// An unknown action name is ignored, but its index still counts toward maxIdx.
				if (action.equals(USER) == true)
				{
					if (value == null || value.length() == 0)
					{
						// null so we don't want to do anything
						TheContainer
								.logErrorMessage("Unable to create admin policy, as there is no user scope specified ");
						Object[] params = { role.getFriendlyName() };
						this._taskSession.addErrorObject(new TaskErrorObject("4039", params, "",
								ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, this._tagName));
						// move onto the next one; the row keeps an empty scope, so it is not also
						// reported as invalid xml.
						userDatas[idx] = "";
					}
					else
					{
						userDatas[idx] = value;
					}
				}
				else if (action.equals(ADMIN) == true)
				{
					adminDatas[idx] = value;
				}
				else if (action.equals(MANAGEMEMBERS) == true)
				{
					manageMembersDatas[idx] = TabHandlerHelper.toBoolean(value);
				}
				else if (action.equals(MANAGEADMINS) == true)
				{
					manageAdminsDatas[idx] = TabHandlerHelper.toBoolean(value);
				}

				if (idx > maxIdx)
				{
					maxIdx = idx;
				}
			}

			// ok now build the policies
			for (int j = 0; j <= maxIdx; j++)
			{
				// Each row has its own try, so one failed row records error 4038 and the remaining
				// rows are still processed.
				try
				{
					AdminPolicy policy = role.createAdminPolicy(adminDatas[j], userDatas[j], manageMembersDatas[j],
							manageAdminsDatas[j], true);
					this.addPolicy(policy);
					TheContainer.logInfoMessage("Successfully created admin policy for " + adminDatas[j] + " on role "
							+ role.getFriendlyName());
				}
				catch (Exception ex)
				{
					TheContainer.logErrorMessage("Unable to createAdminPolicy - the xml did not validate");
					Object[] params = { role.getFriendlyName() };
					this._taskSession.addErrorObject(new TaskErrorObject("4038", params, "", ProcessStep.DATAVALIDATE,
							ErrorLevel.ERROR, this._tagName));
				}
			}

		}

		Vector removePolicies = collection.getDataByModKey("remove");
		// ok if remove is empty, then the rest is empty too
		int numRemoves = collection.getMaxIndexForModKey("remove");
		if (!removePolicies.isEmpty()) // don't do anything
		{
			if (numRemoves > removePolicies.size())
			{
				numRemoves = removePolicies.size();
			}
			String userDatas[] = new String[removePolicies.size()];
			String adminDatas[] = new String[removePolicies.size()];
			boolean manageMembersDatas[] = new boolean[removePolicies.size()];
			boolean manageAdminsDatas[] = new boolean[removePolicies.size()];
			int maxIdx = 0;
			// get the lists.
			for (int index = 0; index < removePolicies.size(); index++)
			{
				RawData policyData = (RawData)removePolicies.elementAt(index);
				String action = policyData.getAction();
				String value = policyData.getValue();
				int idx = policyData.getIndex();
				if (action.equals(USER) == true)
				{
					if (value == null)
					{
						// null so we don't want to do anything
						TheContainer
								.logErrorMessage("Unable to remove admin policy, as there is no user scope specified ");
						Object[] params = { role.getFriendlyName() };
						this._taskSession.addErrorObject(new TaskErrorObject("4039", params, "",
								ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, this._tagName));
						// move onto the next one.
					}
					else
					{
						userDatas[idx] = value;
					}
				}
				else if (action.equals(ADMIN) == true)
				{
					adminDatas[idx] = value;
				}
				else if (action.equals(MANAGEMEMBERS) == true)
				{
					manageMembersDatas[idx] = TabHandlerHelper.toBoolean(value);
				}
				else if (action.equals(MANAGEADMINS) == true)
				{
					manageAdminsDatas[idx] = TabHandlerHelper.toBoolean(value);
				}

				if (idx > maxIdx)
				{
					maxIdx = idx;
				}
			}

			// ok now remove the policies
			for (int j = 0; j <= maxIdx; j++)
			{
				try
				{
					Vector policies = role.getAdminPolicies();
					// find the matching policy in this list and remove it
					for (int i = 0; i < policies.size(); i++)
					{
						AdminPolicy policy = (AdminPolicy)policies.get(i);

						boolean adminManage = policy.getAdminManagementFlag();
						boolean userManage = policy.getMemberManagementFlag();
						// A policy matches only when both flags match; after that the user scope
						// and admin rules are compared as marshalled XML.
						if ((adminManage == manageAdminsDatas[j]) && (userManage == manageMembersDatas[j]))
						{
							// then check the userscope
							String userScopeXml = "";
							String userScopeXml2 = "";

							// An empty user value leaves both strings as "", so the scope check
							// passes for any policy. The admin rule check below works the same
							// way.
							if (userDatas[j].length() > 0)
							{

								com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule scopeRule = policy.getUserScopeRule();
								userScopeXml = (scopeRule != null) ? scopeRule.marshall() : "";

								com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule userScope2 = com.talbevel.llsdk6.imsimpl.securityengine.ParsedRuleCache
										.getScopeRule(userDatas[j]);
								userScopeXml2 = (userScope2 != null) ? userScope2.marshall() : "";
							}
							if (userScopeXml.equals(userScopeXml2) == true)
							{
								// now check the admin rule
								String memberXml = "";
								String memberXml2 = "";
								if (adminDatas[j].length() > 0)
								{
									com.talbevel.llsdk6.imsapi.policy.rule.TriggerRule memberRule = policy
											.getTriggerRule();
									memberXml = (memberRule != null) ? memberRule.marshall() : "";

									com.talbevel.llsdk6.imsapi.policy.rule.TriggerRule memberRule2 = com.talbevel.llsdk6.imsimpl.securityengine.ParsedRuleCache
											.getMemberRule(adminDatas[j]);
									memberXml2 = (memberRule2 != null) ? memberRule2.marshall() : "";
								}
								if (memberXml.equals(memberXml2) == true)
								{
									// they are the same so it should be
									// removed
									this.removePolicy(policy);
									// Only the first matching policy is removed for each row.
									break;
								}
							}
						}
					}
					// This is logged even when no policy matched the row.
					TheContainer.logInfoMessage("Successfully removed admin policy for " + adminDatas[j] + " on role "
							+ role.getFriendlyName());
				}
				catch (Exception ex)
				{
					TheContainer.logErrorMessage("Unable to remove AdminPolicy - the xml did not validate");
					Object[] params = { role.getFriendlyName() };
					this._taskSession.addErrorObject(new TaskErrorObject("4038", params, "", ProcessStep.DATAVALIDATE,
							ErrorLevel.ERROR, this._tagName));
				}
			}
		}

	}

	// Fetch the data from the object and map it correctly.
	public HashMap getRawData() throws Exception {

		HashMap data = new HashMap();

		Role role = (Role)this._taskSession.getTSContext().getSubject();

		// validate if AdminsManageAdmins
		if (role.isRoleAdminAssignable())
		{
			// Flags are written as "1" or "0", and updateRawData accepts both.
			data.put(ADMINMANAGEADMINS, "1");
		}
		else
		{
			data.put(ADMINMANAGEADMINS, "0");
		}

		ChangeActionCollection action = role.getChangeActions(ChangeRuleType.ADMIN_ADD);
		if (action != null)
		{
			// The marshalled XML is wrapped in CDATA so it is carried without escaping.
			data.put(ADDCHANGE, "<![CDATA[" + action.marshall() + "]]>");
		}
		action = role.getChangeActions(ChangeRuleType.ADMIN_REMOVE);
		if (action != null)
		{
			data.put(REMOVECHANGE, "<![CDATA[" + action.marshall() + "]]>");
		}

		Vector policies = role.getAdminPolicies();
		// The current, added and removed sets are written under separate mod keys, each numbered
		// from 0.
		getRawDataForModKey(policies, data, "currentvalue");

		policies = this.getAddedPolicies();
		getRawDataForModKey(policies, data, "add");

		policies = this.getRemovedPolicies();
		getRawDataForModKey(policies, data, "remove");

		return data;
	}

	// Creates the raw data from the policy collections and puts them into the
	// data hash table
	private void getRawDataForModKey(Vector policies, HashMap data, String modKey) throws Exception
	{
		for (int i = 0; i < policies.size(); i++)
		{
			AdminPolicy policy = (AdminPolicy)policies.elementAt(i);
			// Keys take the form Policy.<modKey><i>.<field>, for example Policy.add0.Admin.
			data.put(POLICY + "." + modKey + i + "." + ADMIN, "<![CDATA[" + policy.getTriggerRule().marshall() + "]]>");
			if (policy.getMemberManagementFlag() == true)
			{
				data.put(POLICY + "." + modKey + i + "." + MANAGEMEMBERS, "1");
			}
			else
			{
				data.put(POLICY + "." + modKey + i + "." + MANAGEMEMBERS, "0");
			}
			if (policy.getAdminManagementFlag() == true)
			{
				data.put(POLICY + "." + modKey + i + "." + MANAGEADMINS, "1");
			}
			else
			{
				data.put(POLICY + "." + modKey + i + "." + MANAGEADMINS, "0");
			}
			// The User key is written only when the policy has a user scope rule.
			if (policy.getUserScopeRule() != null)
			{
				data.put(POLICY + "." + modKey + i + "." + USER, "<![CDATA[" + policy.getUserScopeRule().marshall()
						+ "]]>");
			}
		}

	}

	////////////////////////
	// RolePolicyMarker: the policies the role had at initialization
	////////////////////////
	public Vector getOriginalPolicies()
	{
		// This is the admin policy list read during initialize, or null if initialize did not set
		// it.
		return _currentPolicies;
	}
}
