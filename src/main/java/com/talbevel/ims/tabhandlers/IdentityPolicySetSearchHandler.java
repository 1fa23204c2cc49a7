package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.managedobject.BusinessPolicySet;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.BusinessPolicySetProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ScopeSecurityType;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

/**
 * Search handler for identity policy sets. It returns a Vector holding one set for create, copy or
 * edit tasks, or the provider's result when searching.
 */
public class IdentityPolicySetSearchHandler extends SearchHandlerBase {
	private static final long serialVersionUID = -2208135427598452578L;
	/**
	 * Security object used when the search is limited to the policy sets the administrator owns.
	 */
	public static final SecurityObject IDENTITYPOLICYSETOWNERS = new SecurityObject("IdentityPolicySetOwners", false);

	/**
	 * Search method.
	 * @note
	 * <p>
	 * All search (subject) handlers that extend SearchHandlerBase
	 * must implement this method.
	 * <p>
	 * This method searches (queries) the directory for certain
	 * objects and returns the results in a collection.
	 * <p>
	 * Please see the SearchHandlerBase class definition for a
	 * complete description of this concept.
	 * <p>
	 * @param filterData - A HashMap containing the filter data.
	 * @see SearchHandlerBase
	 * @throws Exception
	 * @return Object
	 */
	@Override
	public Object search(HashMap filterData) throws Exception {
		TheContainer.logDebugMessage("Entering search for AdminRoleSearchHandler");
		Vector policySets = new Vector();
		BusinessPolicySet policySet = null;
		BusinessPolicySetProvider businessPolicySetProvider = InternalServiceAccessor.getBusinessPolicySetProvider(_taskSession.getIMSEnvironment());
		// A create task asking for a new set gets one blank set at once, before the subject is
		// looked at, so CreateNew takes precedence over CreateCopy.
		if (_taskSession.getTask().getActionType() == ActionType.CREATE) {
			// we need to create new identity policy set
			String createNew = (String) filterData.get("CreateNew");
			// "1" or any casing of "true" turns the flag on; a missing flag is null and counts as
			// off.
			if ("1".equals(createNew) || "true".equalsIgnoreCase(createNew)) {
				TheContainer.logDebugMessage("IdentityPolicySetSearchHandler: CREATECOPY is not set - creating one. ");
				policySet = businessPolicySetProvider.createIdentityPolicySet("", "", "");
				policySets.add(policySet);
				return policySets;
			}
		}
		// With a subject present, the result always holds exactly one element: either a copy or
		// the subject itself.
		if (TabHandlerHelper.containsSubjectKey(filterData)) {
			// If the Subject key exists then the only thing that needs to be done is add the subject
			// object to the collection and return.
			TheContainer.logDebugMessage("IdentityPolicySetSearchHandler: Action is not create, but subject is set returning task");
			// Make sure the create copy button was not pressed though.
			policySet = getPolicySetFromSubject(filterData);
			String createCopy = (String) filterData.get("CreateCopy");
			if ("1".equals(createCopy) || "true".equalsIgnoreCase(createCopy)) {
				// Create copy parameter is set.
				BusinessPolicySet newPolicySet = (BusinessPolicySet) policySet.createCopyAsNew();
				policySets.add(newPolicySet);
			}
			else if (_taskSession.getTask().getActionType() == ActionType.CREATE) {
				TheContainer.logErrorMessage("Subject is set on a create without a copy");
				IMSException imsEx = new IMSException();
				Object[] params = { _taskSession.getTask().getFriendlyName() };
				imsEx.addUserMessage("5100", params);
				throw imsEx;
			}
			else
				policySets.add(policySet);
			return policySets;
		}
		TheContainer.logDebugMessage("IdentityPolicySetSearchHandler: The subject is not set ....  will be searching");
		// This is an identity comparison, so only the constant set through setScopeSecurityType
		// limits the result, and all filters are then ignored.
		if (_securityPolicy != null && _securityPolicy == IDENTITYPOLICYSETOWNERS) {
			User admin = _taskSession.getTSContext().getAdministrator();
			return admin.getIdentityPolicySetsOwner();
		}
		/*
		 * Get all of the attribute names that are on the search screen. If filter data matches one of the attributes then the option
		 * will be used to search the directory for policy sets that are returned. screenFields holds the collection of Strings of screen
		 * attributes.
		 */
		Set screenFields = getSearchAttributes();
		// Build the rawDataCollection object from the filterData.
		RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);
		Vector filters = rawFilterData.getDataByAction("Field");
		// The first filter on a screen attribute with a known name returns at once, so later
		// filters never narrow the result. For example, a category filter followed by a name
		// filter searches by category only.
		for (int i = 0; i < filters.size(); i++) {
			RawData filter = (RawData) filters.elementAt(i);
			String attributeName = filter.getValue();
			TheContainer.logDebugMessage("Processing filter data for policy set search ");
			RawData filterValue = rawFilterData.getIndexActionData(filter.getIndex(), "Value");
			String value = filterValue.getValue();
			TheContainer.logDebugMessage("Processsing filter " + attributeName + "= " + value);
			// Only filters on attributes shown on the search screen are used.
			if (screenFields.contains(attributeName)) {
				if (attributeName.equalsIgnoreCase(IdentityPolicySetTabHandler.POLICY_SET_NAME)
						|| attributeName.equalsIgnoreCase("friendlyName")) {
					return businessPolicySetProvider.searchBusinessPolicySets(value);
				}
				else if (attributeName.equalsIgnoreCase(IdentityPolicySetTabHandler.POLICY_SET_CATEGORY) || attributeName.equalsIgnoreCase("category")) {
					return businessPolicySetProvider.getBusinessPolicySetsByCategory(value);
				}
				else
					TheContainer.logErrorMessage("Did not add filter to task query attribute: " + attributeName);
			}
		}
		// Reached when no filter was usable, including empty filter data, and lists every policy
		// set.
		return businessPolicySetProvider.getBusinessPolicySets();

	}

	/**
	 * Returns null when the subject is not a BusinessPolicySet.
	 */
	private BusinessPolicySet getPolicySetFromSubject(HashMap filterData) throws Exception {
		BusinessPolicySet policySet = null;
		ManagedObject managedObject = getManagedObjectFromSubject(filterData);
		if (managedObject instanceof BusinessPolicySet)
			policySet = (BusinessPolicySet) managedObject;
		return policySet;
	}

	@Override
	public void setScopeSecurityType(ScopeSecurityType scopeSecurityType) {
		// Other scope types leave the current security object as it is.
		if (scopeSecurityType == ScopeSecurityType.ROLES_OWNER_OF) {
			this.setSecurity(IdentityPolicySetSearchHandler.IDENTITYPOLICYSETOWNERS);
		}
	}
}
