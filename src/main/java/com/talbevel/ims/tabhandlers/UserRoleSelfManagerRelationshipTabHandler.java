package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.AssignAdminRoleEvent;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.InvalidActionException;
import com.talbevel.ims.exception.SubjectNotSetException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TSContextImpl;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.AdminRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.search.RoleObjectQuery;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * A relationship tab handler that assigns admin roles to the subject user, using a
 * configured proxy administrator for the security checks.
 */
public class UserRoleSelfManagerRelationshipTabHandler extends RelationshipTabHandlerBase {
	private static final long serialVersionUID = 5181642659203373562L;
	public static final String DEFAULT_PROXY_ADMIN = "DefaultProxyAdmin";
	private AssignmentCollection _newRoleAssignments;
	private TSContext proxyTSContext = null;//TSContext for configured LoginId
	private User adminProxyUser = null;
	/**
	 * Constructor.
	 */
	public UserRoleSelfManagerRelationshipTabHandler() {
		// The two names handed to the base class are used as given; this handler adds only the
		// membership side of the assignments.
		super ( "UserMemberAdminRoles", "UserAdminAdminRoles" );
		_newRoleAssignments = null;
	}
	
    public void initialize(TabHandlerContext thContext) throws Exception
    {
    	super.initialize(thContext);
    	
    	// The proxy user is loaded with just these two attributes, which is all the lookups below
    	// need from it.
    	Vector<String> userAttributes = new Vector<String>();
    	userAttributes.add("%USER_DN%");
    	userAttributes.add("%USER_ID%");
    	
    	// The proxy's login id comes from the DefaultProxyAdmin config property; initialize must
    	// run before securityValidate and getCurrentValues, which both use the proxy user and
    	// context built here.
    	String configProxyUserName = _configProperties.get(DEFAULT_PROXY_ADMIN);
		adminProxyUser = _taskSession.getTask().getImsDirectory().getUserProvider().findUser(configProxyUserName, userAttributes.elements());
		//The proxy TSContext will hold the configured Login Id (User) as the Task Administrator and Task Owner
		proxyTSContext = new TSContextImpl(_taskSession.getTask(), adminProxyUser, adminProxyUser, _taskSession.getIMSEnvironment());
    }
    
	/**
	 * Set the user role membership assignments that are new to the subject. An assignment
	 * collection is constructed from the given assignment properties and held until
	 * security validation and event generation.
	 * @param newRoleAssignment A collection of new role assignments that are
	 *        to be applied to the subject upon task execution.
	 */
	public void setNewRoles ( Collection newRoleAssignment ) {
		// reconstruct the assignment collection to include only members
		_newRoleAssignments = new AssignmentCollection ();
		
		// Every element must be an AssignmentProperties, or the cast throws ClassCastException.
		// Only its object is kept, and it is recorded as a new membership.
		for ( Iterator it = newRoleAssignment.iterator(); it.hasNext(); ) {
			AssignmentProperties prop = (AssignmentProperties) it.next();
			_newRoleAssignments.addMembership ( prop.getObject() );
		}
	}

	/**
	 * Verify that the proxy administrator has the requisite rights to add
	 * the given set of roles.  If the condition
	 * is not met, an appropriate error object is added to the task session error object
	 * list.
	 * @exception Exception Thrown if system error occurs when checking for 
	 *            relationship errors, this exception is not the result of a failed
	 *            validation.
	 */
	public void securityValidate () throws Exception {
		// the membership check is made with the proxy administrator's context

		TheContainer.logDebugMessage("UserRoleSelfManagerRelationshipTabHandler:securityValidate", "tasktrack.tmt");
		SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
		// setNewRoles must have been called first, since the assignment collection is used here
		// without a null check.
		Vector membership = _newRoleAssignments.getNewMembershipAssignments();

		// verify member assignements from target subjects to member Roles
		if( membership.size() == 0 ){
			// With no new memberships the security provider is never called and no error is added,
			// so validation passes.
			TheContainer.logDebugMessage("UseradminRolesRelationshipTabHandler:securityValidate - no users are being added or removed from role - no membership security check being performed", "tasktrack.tmt");
		}
		else if( sp.canAdminMakePrimaryObjectMemberOfRoles(proxyTSContext, membership) ){
			TheContainer.logDebugMessage("UserRoleSelfManagerRelationshipTabHandler:securityValidate SecurityCheck PASSED for UserAdminRoleMembership membership", "tasktrack.tmt");
		}else{
			
			TheContainer.logErrorMessage("UserRoleSelfManagerRelationshipTabHandler:securityValidate - The security check FAILED for Assigning Role Membership");
			// A failed check adds error 4067 with no parameters instead of throwing, so this
			// method still returns normally.
			Object[] param = new Object[0];
			TaskErrorObject taskError = new TaskErrorObject ( "4067", param, "", ProcessStep.SECURITYVALIDATE, ErrorLevel.ERROR, _tagName );
			_taskSession.addErrorObject ( taskError );
			
		}

	}

	/**
	 * The tab is visible unless the Hide config property is set.
	 */
	public boolean isVisible() {

		TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:isVisible", "tasktrack.tmt");
		
		/*
		 * If Hide was specified on the config properties then the tab is to be hidden. If not
		 * then it may be displayed.
		 */
		if ( checkConfig ( "Hide" ) ) {
			TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:isVisible- Tab is marked as hidden - returning false");
			return ( false );
		}			

		TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:isVisible  - at the end - returning true.... ");
		return ( true );		
	}
	
	/**
	 * Check for pending membership changes.
	 * @return True if there are pending membership changes, otherwise false.
	 */
	public boolean hasPendingChanges () {
		// Before setNewRoles runs the collection is null, which counts as no pending changes.
		if ( _newRoleAssignments != null &&
			 !_newRoleAssignments.getNewMembershipAssignments().isEmpty() ) {
				return ( true );
		}
		return ( false );
	}

	/**
	 * Get the admin roles, found through the configured filters, that the subject
	 * is not yet a member of and that the proxy administrator administers.
	 * @return assignment collection representing the roles that can be assigned.
	 * @exception Exception Thrown if an error occurs while querying for roles.
	 */
	public Object getCurrentValues () throws Exception {
		RoleObjectQuery roleQuery = new RoleObjectQuery ();

		PropertyDict pd = getTHContext().getConfig();

		Enumeration keys = pd.keys();
		Vector filters = new Vector();

		while( keys.hasMoreElements() ){
			String key = (String)keys.nextElement();
			// Keys must have the form Filter.<number>.<action>. A key without two dots or with a
			// non-numeric middle makes substring or parseInt throw.
			if( key.startsWith("Filter") ){
				StringBuffer sb = new StringBuffer();
				sb.append(key);
				// pull name=value out of key
				int firstDot = key.indexOf(".", 0) + 1;
				int secondDot = key.lastIndexOf(".");
				String oPerandNum = sb.substring(firstDot, secondDot);

				RawData rd = new RawData();
				rd.setIndex(Integer.parseInt(oPerandNum));
				rd.setParamName("Filter");
				String action = sb.substring(secondDot+1, key.length());
				rd.setAction(action);
				rd.setValue(pd.getString(key));

				// Only FIELD entries, matched in any case, are kept; the Value entries are fetched
				// by index in getConfigFilterValue.
				if(action.equalsIgnoreCase("FIELD")){  //then add to filters
					filters.add(rd);
				}


			}
		}
		// Each Field entry names the attribute, and the Value with the same index is the value.
		// The query is refined once per filter, in key enumeration order.
		for(int i=0; i < filters.size(); i++){
			RawData filter = (RawData)filters.elementAt(i);
			String attributeName = filter.getValue();
			String value = getConfigFilterValue(pd, filter);
			roleQuery = AdminRoleSearchHandler.updateRoleObjectQuery(roleQuery, attributeName, value);
		}
		
		User user = (User)_taskSession.getSubject();

		AdminRoleProvider ap = InternalServiceAccessor.getAdminRoleProvider(_taskSession.getIMSEnvironment());
	
		// A null or empty result leaves the returned collection empty.
		Vector rolesFoundFromConfigFilter = ap.searchAdminRoles(roleQuery);
	
		AssignmentCollection searchResultsCollection = new AssignmentCollection();
		
		if( rolesFoundFromConfigFilter != null && rolesFoundFromConfigFilter.size() > 0 ){  

			for(int k=0; k < rolesFoundFromConfigFilter.size(); k++){
				
				Role role = (Role)rolesFoundFromConfigFilter.get(k);
		
				//If the user is already a member of this role, dont add to list
				boolean alreadyHasRole = user.isRoleMember(role);
				
				// Roles the subject already holds are skipped, as are roles the proxy user does
				// not administer, so only roles the proxy could assign are offered.
				if( alreadyHasRole == false ){
					//Is the configured loginId an Administrator of the role?
					boolean adminCanAssignRole = adminProxyUser.isRoleAdministrator(role);
					
					if( adminCanAssignRole )
					{
						TheContainer.logDebugMessage("AdminRoleSearchHandler:processUserAdminRoleSearch - getAdminRolesAdminCanAssign " + role.getFriendlyName() + " updateing AddToSearchMember");
						searchResultsCollection.updateAddToSearchMember(role);
					}		
				}
			}//end for rolesFound.size	
		}//end if generic filters returned rolesFound
		
		//Make sure role is a logical role
		convertPhysicalToLogical ( searchResultsCollection, _taskSession );
		return ( searchResultsCollection);
	}//end getCurrentValues


	/**
	 * 
	 * @param pd
	 * @param filter
	 * @return the value of the config property Filter.&lt;index&gt;.Value
	 */
	private String getConfigFilterValue(PropertyDict pd, RawData filter){
			StringBuffer sb = new StringBuffer();
			// The index is appended as an int, so "Filter.03.Field" looks up "Filter.3.Value". For
			// index 3 the key is "Filter.3.Value".
			sb.append(filter.getParamName()).append(".").append(filter.getIndex()).append(".").append("Value");
			return pd.getString(sb.toString());
	}

	/**
	 * Generate events around the subject's admin role membership assignments.
	 * Each new membership assignment is used to produce an AssignAdminRoleEvent.
	 * If the subject has not been set previously a SubjectNotSetException is thrown.
	 * @exception Exception Thrown if an unexpected error occurs in generating 
	 *            assignment events, though should not be thrown
	 *            if there are no assignments.
	 */
	public void generateEvents () throws Exception {
		TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:generateEvents", "tasktrack.tmt");

		/*
		 * We'll be using user as the primary object to which we'll associate these
		 * events.  If there is no user then we don't have one and we'll throw an
		 * exception.   
		 */
		User user = (User) _taskSession.getSubject();
		// The missing subject is reported before the assignment collection is read.
		if ( user == null ) {
			TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:generateEvents, user has not been set - throwing subject not set exception", "tasktrack.tmt");
			throw new SubjectNotSetException ( _taskSession.getTSContext().getTask().getFriendlyName() );
		}

		// setNewRoles must have been called first, since the collection is used here without a
		// null check.
		Vector assignedResources = _newRoleAssignments.getNewMembershipAssignments();
		if ( assignedResources.size() == 0 ) {
			TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:generateEvents - there are no role membership assignments", "tasktrack.tmt");
		} 

		for ( int i = 0; i < assignedResources.size (); i++ ) { 
			// The elements come from setNewRoles, so each assigned object must be an AdminRole or
			// this cast fails.
			AdminRole role = (AdminRole)assignedResources.elementAt(i);
			TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:generateEvents - assigning role " + role.getFriendlyName() + " to user " + user.getUniqueName(), "tasktrack.tmt");
			AssignAdminRoleEvent assignAdmin = new AssignAdminRoleEvent ( _taskSession, user, role );
			// The configured workflow settings are applied to each event before it is queued.
			TabHandlerHelper.setTaskWorkflow ( assignAdmin, _configProperties );
			// One secondary event is queued per role; an empty list queues nothing.
			_taskSession.enqueueSecondaryEvent ( assignAdmin );
		}

	}

	/*
	 * No meta data is provided by this handler.
	 */
	public SchemaElement[] getSchema ( TabHandlerMetaDataContext mdcontext ) throws Exception {
		return (null);
	}
    public void updateRawData(HashMap filterData) throws TabNotFoundException, TabDataNotFoundException,
                                                   DataNotFoundException, InvalidActionException, Exception{
        // Raw data is always updated against the admin role object type.
        updateRawData(filterData, ObjectType.ADMIN_ROLE);
    }
}
