/*
 * Resolves the participants of a workflow approval into a Vector of directory users, and checks
 * resolver configuration. resolve reads keys from userData in a fixed priority order and hands off
 * to one static helper. The helpers are userResolver, groupResolver, adminRoleResolver,
 * adminTaskResolver, filterResolver, managerResolver and ownerResolver, and each looks objects up
 * through providers obtained from the IMContext. Most helpers merge users into a TreeSet ordered
 * by UserComparator, which removes duplicates. When called with throwException set, they act as
 * validators: empty input, or names that are not found, become a ValidationException, which the
 * nested resolver classes pass to handleValidationException to post errors. getAttributes keeps
 * one cached list of user attribute names per environment, and member and user fetches use it.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.AccessRoleEvent;
import com.talbevel.imapi.AdminRoleEvent;
import com.talbevel.imapi.EndpointEvent;
import com.talbevel.imapi.GroupEvent;
import com.talbevel.imapi.IMContext;
import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.ParticipantResolverAdapter;
import com.talbevel.imapi.ParticipantResolverContext;
import com.talbevel.imapi.ProvisioningRoleEvent;
import com.talbevel.imapi.impl.WorkflowMappingContextImpl;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.WorkflowService;
import com.talbevel.ims.task.TSContextImpl;
import com.talbevel.ims.util.UserComparator;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GlobalOrg;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GroupFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgMembershipConstraint;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.ScopeMatchConstraint;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.UserFilter;
import com.talbevel.llsdk6.imsapi.provider.AdminRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.GroupProvider;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.provider.OrganizationProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ConjunctionType;
import com.talbevel.llsdk6.imsapi.type.GroupMembershipType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsapi.type.SearchDepthType;
import com.talbevel.llsdk6.imsimpl.paging.SearchContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.portal.service.workflow.core.EventMapping;
import com.talbevel.portal.service.workflow.core.ParticipantPolicy;
import com.talbevel.sdk.apiutil.SmApiException;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Logger;

public class DefaultParticipantResolverAdapter extends ParticipantResolverAdapter {

	/**
	 * The prefix and suffixes below join with a 1-based filter index to form the userData keys
	 * that filterResolver reads, e.g. the operator of filter 2 is stored under
	 * APPROVER_FILTER_2_OP and its value under APPROVER_FILTER_2_VALUE.
	 */
	public static final String VALUE_SUFFIX = "_VALUE";
	public static final String EQUALS_OP = "EQUALS";
	public static final String OP_SUFFIX = "_OP";
	public static final String ATTRIBUTE_SUFFIX = "_ATTRIBUTE";
	public static final String APPROVER_FILTER_PREFIX = "APPROVER_FILTER_";
	/**
	 * userData key whose value holds several user ids joined by a separator;
	 * dynamicConsultantResolver splits it.
	 */
	public static final String DYNAMIC_CONSULTANT_TYPE = "dynamicConsultants";
	/**
	 * resolve reads the string literals that match these key names, so the two must stay equal.
	 */
	protected static final String APPROVERS_GROUP_UNIQUENAME = "APPROVER_GROUP_UNIQUENAME";
	protected static final String APPROVERS_ROLE_NAME = "APPROVER_ROLE_NAME";
	protected static final String APPROVER_OBJECTTYPE = "APPROVER_OBJECTTYPE";
	protected static final String APPROVER_FILTER_NO = "APPROVER_FILTER_NO";
	protected static final String APPROVER_ORG_UNIQUENAME= "APPROVER_ORG_UNIQUENAME";
	/**
	 * A value of "0" limits the organization search to the named org itself; "1", or no value at
	 * all, also includes the orgs below it; any other value makes filterResolver return no
	 * participants.
	 */
	protected static final String APPROVER_ORG_ANDLOWER = "APPROVER_ORG_AND_LOWER";
	protected static final String TASK_TAG = "TASK_TAG";
	protected static final String SCOPING = "scoping";
	/**
	 * Only adminRoleResolver, getSourceObjects and the owner lookups log through this logger; the
	 * other helpers log through TheContainer.
	 */
	private static final Logger logger = Logger.getLogger("ims.workflow.participantResolver");

	/**
	 * Only the first configured strategy is used, checked in this order: role name, first filter
	 * attribute, group name, dynamic consultants, then the fallback to the approval task's roles.
	 * If both APPROVER_ROLE_NAME and APPROVER_GROUP_UNIQUENAME are set, the group is ignored.
	 */
	public Vector resolve(ParticipantResolverContext partResolverApiContext, Hashtable userData, String approvalTaskName) throws Exception
	{
		String approverRoleName = (String)userData.get("APPROVER_ROLE_NAME");
		String taskTag = (String)userData.get("TASK_TAG");
		String scopingString = (String)userData.get("scoping");
		// Only the exact lowercase string "true" turns scoping on; "TRUE" or "yes" leave it off.
		boolean scoping = false;
		if(scopingString!=null && scopingString.equals("true"))
			scoping = true;
		if(UtilMethods.empty(approverRoleName))
		{
			TheContainer.logDebugMessage("No Role type participantResolver found ");
			// Filter mode is chosen only by the presence of filter 1's attribute key, even when
			// APPROVER_FILTER_NO asks for more filters.
			String firstFilterAttr = (String)userData.get("APPROVER_FILTER_1_ATTRIBUTE");
			if(UtilMethods.empty(firstFilterAttr))
			{
				TheContainer.logDebugMessage("No Filter type participantResolver found ");
				String approverGroupName = (String)userData.get("APPROVER_GROUP_UNIQUENAME");
				if(UtilMethods.empty(approverGroupName)) //We have no approvers to resolve
				{
					TheContainer.logDebugMessage("No Group type participantResolver found ");
					// Dynamic consultants are checked only when no role, filter or group key is
					// set.
					String dynamicConsultants = (String)userData.get(DYNAMIC_CONSULTANT_TYPE);
					if(!UtilMethods.empty(dynamicConsultants))
					{
						return dynamicConsultantResolver(partResolverApiContext, userData);
					}
					TheContainer.logDebugMessage("Did not find any Resolver so using default Role Type resolver ");
					TheContainer.logWarningMessage("Finding all roles that contain admin task " + approvalTaskName);
					WorkflowService ws = InternalServiceAccessor.getWorkflowService();
					// The fallback finds the approval task by environment, task name and TASK_TAG.
					// No task gives an empty list. Otherwise the task's tag is passed to
					// adminTaskResolver, which tries it as an id, then as a tag, then as a name.
					AdminTask task = ws.getWorkflowApprovalTask(partResolverApiContext.getEnvironmentUniqueName(), approvalTaskName, (String)userData.get("TASK_TAG"));
					if(task==null) return new Vector();
					return adminTaskResolver(partResolverApiContext, task.getTaskTag());
				}
				else
				{
					return groupResolver(partResolverApiContext,approverGroupName);
				}
			}
			else
			{
				return filterResolver(partResolverApiContext, userData);
			}
		}
		else
		{
			return adminRoleResolver(partResolverApiContext,approverRoleName,taskTag,scoping);
		}
	}

	/**
	 * An empty name returns an empty list without any lookup; otherwise the name is wrapped in a
	 * one-element collection and resolved in the non-throwing mode.
	 */
	public static Vector userResolver(IMContext imContext, String userName)throws Exception {
		if(UtilMethods.empty(userName))
			return new Vector();
		Collection userNames = new Vector(1);
		userNames.add(userName);
		return userResolver(imContext,userNames,false);
	}

	/**
	 * In throwing mode, an empty collection raises NoInputsException at once. Every name whose
	 * lookup throws is recorded, and one ObjectsNotFoundException carrying all of them is thrown
	 * only after every name has been tried. In non-throwing mode failures are logged and skipped.
	 * The TreeSet drops users the comparator treats as equal.
	 */
	public static Vector userResolver(IMContext imContext, Collection userNames, boolean throwException)throws Exception{
		TreeSet approvers = new TreeSet(new UserComparator());
		UserProvider up = imContext.getUserProvider();
		ObjectsNotFoundException onfe = null;
		if(throwException)
		{
			if(userNames.size()==0)
				throw new NoInputsException();
			onfe = new ObjectsNotFoundException();
		}
		for (Iterator names = userNames.iterator(); names.hasNext();){
			String userName = (String)names.next();
			try
			{

				AttributeRightsCollection requestedAttrs = new AttributeRightsCollection();

				// When the cached attribute list has elements, the rights collection is built from
				// those names against the user definition; otherwise the empty collection created
				// above is kept.
				Enumeration attribs = getAttributes(imContext).elements();
				if(attribs == null || attribs.hasMoreElements()) {
					requestedAttrs = AttributeRightsCollection.getAttributeRightsCollection(up.getManagedObjectDefinition(), attribs);
				}

				// Default attributes are fetched as well as the requested ones.
				requestedAttrs.setFetchDefaultAttrs(true);


				// Any exception from this lookup, not only a missing user, counts the name as not
				// found.
				User approverObject = up.findUser(null,userName, requestedAttrs);
				approvers.add(approverObject);
			}catch(Exception e){
				if(throwException)
					onfe.addObjectName(userName);
				else
					TheContainer.logWarningMessage("User " + userName + " could not be found when performing participant resolution.  Ignoring.");
			}
		}
		if(throwException)
		{
			// empty() stays true until a name has been added, so the exception is thrown only when
			// at least one lookup failed.
			if(!onfe.empty())
				throw onfe;
		}
		return new Vector(approvers);
	}

	/**
	 * An empty group name gives an empty list; otherwise it resolves one group in the non-throwing
	 * mode.
	 */
	public static Vector groupResolver(IMContext imContext, String groupName) throws Exception
	{
		if(UtilMethods.empty(groupName))
			return new Vector();
		Collection groupNames = new Vector(1);
		groupNames.add(groupName);
		return groupResolver(imContext,groupNames,false);
	}
	/**
	 * Each group's user members are fetched with ALL_USERS membership and the cached attribute
	 * list. A user who belongs to two groups appears once in the result. A group that is returned
	 * as null or has no members adds nothing and is not reported; only an exception marks its name
	 * as not found.
	 */
	public static Vector groupResolver(IMContext imContext, Collection groupNames, boolean throwException) throws Exception
	{
		TheContainer.logDebugMessage("Group type participantResolver found ");
		GroupProvider gp = imContext.getGroupProvider();
		TreeSet approvers = new TreeSet(new UserComparator());
		ObjectsNotFoundException onfe = null;
		if(throwException)
		{
			if(groupNames.size()==0)
				throw new NoInputsException();
			onfe = new ObjectsNotFoundException();
		}
		Iterator i = groupNames.iterator();
		while(i.hasNext())
		{
			String approverGroupName = (String)i.next();
			try
			{
				Group group = gp.findGroup(approverGroupName,null);

				Vector groupMembers = null;

				if(group != null) {
					groupMembers = group.getMembers(ObjectType.USER,getAttributes(imContext).elements(), GroupMembershipType.ALL_USERS);
				}
				if(groupMembers == null || groupMembers.size() == 0)
					TheContainer.logDebugMessage("No participants found for Filter type Resolver");
				else
					approvers.addAll(groupMembers);
			} catch(Exception e) {
				if(throwException)
					onfe.addObjectName(approverGroupName);
				else
					TheContainer.logWarningMessage("Group " + approverGroupName + " could not be found when performing participant resolution.  Ignoring.");
			}
		}
		if(throwException)
		{
			if(!onfe.empty())
				throw onfe;
		}
		return new Vector(approvers);
	}


	/**
	 * An empty role name gives an empty list; otherwise it resolves one role in the non-throwing
	 * mode, passing taskTag and scoping through.
	 */
	public static Vector adminRoleResolver(IMContext imContext, String roleName,String taskTag,boolean scoping) throws Exception
	{
		if(UtilMethods.empty(roleName))
			return new Vector();
		Collection roleNames = new Vector(1);
		roleNames.add(roleName);
		return adminRoleResolver(imContext,roleNames,false,taskTag,scoping);
	}

	//Use this when utilizing the adapter to do a role resolve from within a Java service
	public static Vector adminRoleResolver(IMContext imContext, Collection<String> adminRoleNames, boolean throwException,String taskTag, boolean scoping) throws Exception
	{
		// Each role is looked up by getAdminRole and then by findAdminRole, and its members are
		// fetched. Without scoping every member is kept. With scoping, a member is kept only when
		// the security provider says that admin can run the task found by taskTag on the event's
		// primary and secondary objects.
		AdminRoleProvider ap = imContext.getAdminRoleProvider();
		AdminRole role = null;
		TreeSet approvers = new TreeSet(new UserComparator());
		ObjectsNotFoundException onfe = null;
		if(throwException)
		{
			if(adminRoleNames.size()==0)
				throw new NoInputsException();
			onfe = new ObjectsNotFoundException();
		}
		logger.debug("DefaultParticipantResolver JUST FINISHED VALIDATION");
		// In throwing mode the method returns an empty Vector straight after the input check, so
		// validation raises only NoInputsException and never looks up the role names.
		if(throwException){
			return new Vector(approvers);
		}
			Vector participantsVector;
			Vector<User> goodParticipantsVector = new Vector<User>();
			// The IMContext must also be a ParticipantResolverContext, or this cast throws
			// ClassCastException.
			ParticipantResolverContext partResolverApiContext = (ParticipantResolverContext)imContext;
			String envOid = imContext.getEnvironmentUniqueName();
			SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(envOid);
			AdminTaskProvider atp = InternalServiceAccessor.getAdminTaskProvider(envOid);
			// The task is looked up once by its tag, before the loop, and every role's scoping
			// checks share it.
			AdminTask adminTask = atp.findByTag(taskTag);
			Iterator<String> i = adminRoleNames.iterator();
			while(i.hasNext()){
				String approverRoleName = i.next();
				try{
					role = null;
					// Errors from the first lookup are swallowed so the second lookup still runs;
					// an exception from the second lookup reaches the outer catch and marks the
					// role as not found.
					try {
						role = ap.getAdminRole(approverRoleName);
					} catch(Exception e) {}
					if(role == null) {
						role = ap.findAdminRole(approverRoleName);
					}
					logger.debug("DefaultParticipantResolver  approver role is " + approverRoleName);
					participantsVector = role.getMembers(getAttributes(imContext).elements());
					// A role with no members is skipped, and the next role is still processed.
					if(participantsVector == null || participantsVector.size() == 0){
							TheContainer.logWarningMessage("No members found for " + role.getFriendlyName() + " when resolving Role type participant resolver.");
							continue;
					}
					IMEvent tempEvent = partResolverApiContext.getEvent();
					// This check comes before the scoping test, so even unscoped resolution needs
					// an IMSEvent. A missing event ends the whole loop and returns only the users
					// collected from earlier roles.
					if(tempEvent == null || !(tempEvent instanceof IMSEvent)){
							TheContainer.logWarningMessage("No event found for " + role.getFriendlyName() + " when resolving Role type participant resolver.");
							return new Vector(approvers);
					}
					if(!scoping){
						approvers.addAll(participantsVector);
						continue;
						}
					Vector<ManagedObject> sourceObjects = new Vector<ManagedObject>();
					// If the source objects cannot be read, the method returns a new empty Vector,
					// which drops the approvers gathered from earlier roles.
					try{
						sourceObjects = getSourceObjects(partResolverApiContext);
					}catch(Exception e){
						logger.warn("DefaultParticipantResolver default participant resolver cannot retrieve source objects");
						return new Vector();
					}
					Iterator<User> itr = participantsVector.iterator();
					while(itr.hasNext()){
						User admin = itr.next();
						// Each admin gets its own TSContextImpl, pairing the shared task with that
						// admin and the environment for the permission check.
						TSContextImpl ts = new TSContextImpl(adminTask,admin,envOid);
						logger.debug("DefaultParticipantResolver  admin is "+admin);
						boolean canExecute = sp.canAdminExecuteTaskOnObjects(ts, sourceObjects);
						if(!canExecute)
							{logger.debug("DefaultParticipantResolver  admin cannot execute task on primary object");
							continue;
							}
						logger.debug("DefaultParticipantResolver  admin can execute task on objects");
						goodParticipantsVector.add(admin);
						}
						// goodParticipantsVector is declared outside the role loop, so it keeps
						// growing across roles; re-adding earlier admins does nothing because the
						// TreeSet ignores duplicates.
						approvers.addAll(goodParticipantsVector);
				} catch(Exception e) {
						if(throwException)
							onfe.addObjectName(approverRoleName);
						else
							TheContainer.logWarningMessage("Admin Role " + approverRoleName + " could not be found when performing participant resolution.  Ignoring.");
				}
			}
		if(throwException)
			{
				if(!onfe.empty())
						throw onfe;
			}
		return new Vector(approvers);
	}
	
	/**
	 * The primary object is collected first and the secondary one second, skipping either when it
	 * is null. The method returns null rather than an empty Vector when the event is missing or is
	 * not an IMSEvent, or when both objects are null.
	 */
	private static Vector<ManagedObject> getSourceObjects(ParticipantResolverContext partResolverApiContext) throws Exception{
		Vector<ManagedObject> sourceObjects = new Vector<ManagedObject>();
		ManagedObject candidateSourceObject;
		IMEvent tempEvent = partResolverApiContext.getEvent();
		if(tempEvent == null || !(tempEvent instanceof IMSEvent)){
			logger.warn("default participant resolver was asked to find event level objects, but no valid event could be found.  Returning no assignees.");
			return null;
		} else {
			IMSEvent event = (IMSEvent) tempEvent;
			logger.debug("DefaultParticipantResolver:: adminRoleResolver:: Event: " + event.getFriendlyName());
			candidateSourceObject = event.getPrimaryManagedObject();
			if (candidateSourceObject != null)
				sourceObjects.add(candidateSourceObject);
			candidateSourceObject = event.getSecondaryManagedObject();
			if (candidateSourceObject != null)
				sourceObjects.add(candidateSourceObject);
			if (sourceObjects.isEmpty()){
				logger.warn("default participant resolver could not find a valid source object locator, returning no assignees.");
				return null;
			}
		}
		return sourceObjects;
	}

	/**
	 * An empty tag gives an empty list; otherwise it resolves one task in the non-throwing mode.
	 */
	public static Vector adminTaskResolver(IMContext imContext, String taskTag)throws Exception
	{
		if(UtilMethods.empty(taskTag))
			return new Vector();
		Collection taskTags = new Vector(1);
		taskTags.add(taskTag);
		return adminTaskResolver(imContext,taskTags,false);
	}

	//Use this when utilizing the adapter to do a task resolve from within a Java service
	public static Vector adminTaskResolver(IMContext imContext, Collection taskNames, boolean throwException) throws Exception
	{
		// Each input string is tried as a task id, then as a tag, then as a name. Errors from the
		// first two are swallowed; an error from the last marks the input as not found. Every role
		// that contains the task adds all its members, so a task held by two roles with
		// overlapping members yields their union, with each user once.
		AdminRoleProvider ap = imContext.getAdminRoleProvider();
		AdminTaskProvider tp = InternalServiceAccessor.getAdminTaskProvider(imContext.getEnvironmentUniqueName());
		TreeSet approvers = new TreeSet(new UserComparator());
		AdminTask task = null;
		ObjectsNotFoundException onfe = null;

		if(throwException)
		{
			if(taskNames.size()==0) {
				throw new NoInputsException();
			}
			onfe = new ObjectsNotFoundException();
		}

		Iterator i = taskNames.iterator();
		while(i.hasNext())
		{
			String taskName = (String) i.next();
			try
			{
				task = null;
				try {
					task = tp.getAdminTask(taskName);
				} catch(Exception e) {}
				if(task == null) {
					try {
						task = tp.findByTag(taskName);
					} catch(Exception e) {}
				}
				if(task == null) {
					task = tp.findAdminTask(taskName);
				}
				TheContainer.logDebugMessage("found admin task " + task.getFriendlyName());
				// The roles are found through the task itself, so the same role is not processed
				// twice for one task.
				Vector roles = ap.getAdminRolesContainingTask(task);
				for(int r=0;r<roles.size();r++)
				{
					AdminRole curRole = (AdminRole)roles.elementAt(r);
					TheContainer.logDebugMessage("Found role "  + curRole.getFriendlyName());
					Vector roleMembers = curRole.getMembers(getAttributes(imContext).elements());
					approvers.addAll(roleMembers);
				}
			} catch(Exception e) {
				// This warning is logged in both modes; in non-throwing mode a second warning
				// follows.
				TheContainer.logWarningMessage("Could not find admin task " + taskName);
				if(throwException)
					onfe.addObjectName(taskName);
				else
					TheContainer.logWarningMessage("Admin Task " + taskName + " could not be found when performing participant resolution.  Ignoring.");
			}
		}
		if(throwException)
		{
			if(!onfe.empty())
				throw onfe;
		}
		return new Vector(approvers);
	}
	//resolver for user and group filters - {1..n} ATTR, OP and VALUE
	public static Vector filterResolver(IMContext imContext, Hashtable userData) throws Exception {
		// Reads the object type, the filter count, the org scope and each filter's attribute,
		// operator, value and conjunction from userData. Any unknown or missing part returns an
		// empty Vector. It then searches users directly, or searches groups and expands them into
		// their user members, limited by an optional organization constraint.
		ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(imContext.getEnvironmentUniqueName());
		TheContainer.logDebugMessage("Filter type participantResolver found ");

		//get the objecttype
		String str_obj_type = (String)userData.get(APPROVER_OBJECTTYPE);
		ObjectType objectType = null;
		// No object type means USER. "user" and "group" are matched without regard to case;
		// anything else ends with no participants.
		if(str_obj_type == null)
		{
			objectType = ObjectType.USER;
		}
		else
		{
			if(str_obj_type.equalsIgnoreCase("USER"))
			{
				objectType = ObjectType.USER;
			}
			else if(str_obj_type.equalsIgnoreCase("GROUP"))
			{
				objectType = ObjectType.GROUP;
			}
			else {
				objectType = ObjectType.UNKNOWN;
				TheContainer.logWarningMessage("Unknown ObjectType retruning no participants when resolving Filter type participantResolver");
				return new Vector();
			}
		}

		//number of filters
		String str_no_of_filters = (String)userData.get(APPROVER_FILTER_NO);
		// No filter count means one filter; text that is not a number returns an empty list. A
		// count of 0 or less builds no filters.
		int no_of_filters=0;
		if(str_no_of_filters == null)
		{
			no_of_filters =1;
		}
		else
		{
			try{
				no_of_filters = Integer.parseInt(str_no_of_filters);
			}
			catch(Exception e)
			{
				TheContainer.logWarningMessage("Error on Fiter no " + e.getMessage());
				return new Vector();
			}
		}
		//scope
		String str_scope = (String)userData.get(APPROVER_ORG_ANDLOWER);
		// No value, or "1", gives depth N (org and below); "0" gives BASE.
		SearchDepthType scope = null;
		if(str_scope == null) {
			scope = SearchDepthType.N;
		} else if(str_scope.equals("0")) {
			scope = SearchDepthType.BASE;
		} else if(str_scope.equals("1")) {
			scope = SearchDepthType.N;
		} else {
			TheContainer.logWarningMessage("Unknown ScopeType retruning no participants ");
			return new Vector();
		}

		//start building the user filter
		//get the global org
		String orgName = (String)userData.get(APPROVER_ORG_UNIQUENAME);
		// An org constraint is built only when an org name is given and the directory supports
		// organizations; otherwise orgConstraint stays null and the search is not limited to an
		// org. A named org that cannot be found returns an empty list.
		Organization org = null;
		OrgMembershipConstraint orgConstraint = null;
		boolean isOrgEnv = env.getImsDirectory().doesSupportOrganizations();
		if (orgName == null) {
			TheContainer.logWarningMessage("No org specified so use default root with n level scope ");
		} else {
			//called when there is an orgless env, with org scope in the task
			if (!isOrgEnv) {
				TheContainer.logWarningMessage("Orgless env.so use default root with n level scope  ");
			} else {
				//add the global org
				OrganizationProvider op = imContext.getOrganizationProvider();
				try
				{
					org = op.findOrg(orgName,new Vector().elements());
				}
				catch(NoSuchObjectException ex)
				{
					TheContainer.logWarningMessage("Could not find organization " + orgName);
					return new Vector();
				}
				orgConstraint = new OrgMembershipConstraint();
				try {
					// Depth N adds the org with its flag set to true, so lower orgs are included;
					// BASE adds it with false.
					if (scope == SearchDepthType.N) {
						TheContainer.logDebugMessage("ADDING GlobalOrg " + org.getUniqueName() + " and LOWER");
						GlobalOrg globalOrg = new GlobalOrg(org.getUniqueName(), true);
						orgConstraint.addIdentifier(globalOrg);

					} else {
						TheContainer.logDebugMessage("ADDING GlobalOrg " + org.getUniqueName());
						GlobalOrg globalOrg = new GlobalOrg(org.getUniqueName(), false);
						orgConstraint.addIdentifier(globalOrg);
					}
				} catch (NoSuchObjectException ex) {
					TheContainer.logWarningMessage("Error when adding orgconsraint ");
					return new Vector();
				}
			}
		}
		AttributeExpression searchExp = null;
		Vector conjunctions = new Vector();
		Vector filters = new Vector();
		// Filters are read for indexes 1 to no_of_filters, e.g. keys APPROVER_FILTER_1_ATTRIBUTE,
		// _OP and _VALUE. A missing operator or value stops the whole resolution, but the
		// attribute is not checked for null.
		for(int k=0; k< no_of_filters;k++) {
			String attribute = (String)userData.get(APPROVER_FILTER_PREFIX + (k+1) + ATTRIBUTE_SUFFIX);
			String op = (String)userData.get(APPROVER_FILTER_PREFIX + (k+1) + OP_SUFFIX);
			if(op == null) {
				TheContainer.logWarningMessage("The OperatorType was null retruning no participants");
				return new Vector();
			}
			OperatorType opType = null;
			// Operator names are matched without regard to case; the accepted spellings differ in
			// form, e.g. STARTSWITH has no underscore while ENDS_WITH does.
			if(op.equalsIgnoreCase("EQUALS")) {
				opType = OperatorType.EQUALS;
			} else if(op.equalsIgnoreCase("STARTSWITH")) {
				opType = OperatorType.STARTSWITH;
			} else if(op.equalsIgnoreCase("NOT_EQUALS")) {
				opType = OperatorType.NOT_EQUAL_TO;
			} else if(op.equalsIgnoreCase("CONTAINS")) {
				opType = OperatorType.CONTAINS;
			} else if(op.equalsIgnoreCase("ENDS_WITH")) {
				opType = OperatorType.ENDSWITH;
			} else if(op.equalsIgnoreCase("GREATER_THAN")) {
				opType = OperatorType.GREATER_THAN;
			} else if(op.equalsIgnoreCase("LESS_THAN")) {
				opType = OperatorType.LESS_THAN;
			} else if(op.equalsIgnoreCase("GREATER_THAN_EQUALS")) {
				opType = OperatorType.GREATER_THAN_OR_EQUAL;
			} else if(op.equalsIgnoreCase("LESS_THAN_EQUALS")) {
				opType = OperatorType.LESS_THAN_OR_EQUAL;
			} else {
				TheContainer.logWarningMessage("Unknown OperatorType retruning no participants");
				return new Vector();
			}
			String value = (String)userData.get(APPROVER_FILTER_PREFIX + (k+1) + VALUE_SUFFIX);
			if(value==null) {
				TheContainer.logWarningMessage("The Value was null retruning no participants");
				return new Vector();
			}

			// A filter after the first with no _CONJ_TYPE defaults to AND; the first filter adds a
			// conjunction only when one is given explicitly. Example: three filters where only
			// filter 3 says "or" gives the conjunctions [AND, OR].
			ConjunctionType conType = ConjunctionType.UNKNOWN;

			String str_conjtype = (String)userData.get(APPROVER_FILTER_PREFIX + (k+1) + "_CONJ_TYPE");
			if(str_conjtype == null) {
				if(no_of_filters > 1 && k > 0) {
					conType = ConjunctionType.AND;
				}
			} else {
				if(str_conjtype.equalsIgnoreCase("and")) {
					conType = ConjunctionType.AND;
				} else if(str_conjtype.equalsIgnoreCase("or")) {
					conType = ConjunctionType.OR;
				} else {
					TheContainer.logWarningMessage("Unknown ConjunctionType retruning no participants");
					return new Vector();
				}
			}

			searchExp = new AttributeExpression(attribute, opType,value);
			filters.add(searchExp);
			// Only known conjunctions are stored, so in the default case the conjunction list has
			// one entry fewer than the filter list, which is the shape setExpressions receives
			// below.
			if(conType != ConjunctionType.UNKNOWN) {
				conjunctions.add(conType);
			}
		}

		Vector participantsVector  = null;
		//case of user then basically find and add to vector
		if(objectType == ObjectType.USER) {
			UserFilter doFilter = new UserFilter();

			if(filters.size() == 0) {
				doFilter = null;
				TheContainer.logWarningMessage("No search filters created retruning no participants");
				return new Vector();
			} else if(filters.size() == 1) {
				AttributeExpression expression = (AttributeExpression) filters.elementAt(0);
				doFilter.addExpression(null, expression);
			} else {
				doFilter.setExpressions(filters,conjunctions);
			}

			UserProvider up = imContext.getUserProvider();
			participantsVector = up.findUsers(doFilter, orgConstraint, null);
		} else if(objectType == ObjectType.GROUP)  {
			// Groups never hit the no-filter early return: with no filters a null group filter is
			// passed to findGroups.
			GroupFilter grFilter = new GroupFilter();
			if(filters.size() == 0) {
				grFilter = null;
			} else if(filters.size() == 1) {
				AttributeExpression expression = (AttributeExpression) filters.elementAt(0);
				grFilter.addExpression(null, expression);
			} else {
				grFilter.setExpressions(filters,conjunctions);
			}

			GroupProvider gp = imContext.getGroupProvider();
			Vector groups = gp.findGroups(grFilter, orgConstraint, null);

			//now get its members
			if(groups != null) {
				participantsVector = new Vector();
				// Members of every matching group are appended to a plain Vector, so a user who
				// belongs to two matching groups is listed twice. Null is passed as the attribute
				// list here, whereas groupResolver uses the cached list.
				for(int i=0;i<groups.size();i++) {
					Group curGroup = (Group)groups.elementAt(i);
					participantsVector.addAll(curGroup.getMembers(ObjectType.USER,null, GroupMembershipType.ALL_USERS));
				}
			}
		}

		// Null appears here when the group search returned null; the caller always receives a
		// non-null Vector.
		if (participantsVector == null) {
			participantsVector = new Vector();
			TheContainer.logWarningMessage("No participants found for Filter type Resolver");
		}

		return participantsVector;
	}

	//resolver for the manager of the user
	public static Vector<ManagedObject> managerResolver(ParticipantResolverContext partResolverApiContext) throws Exception, SmApiException {
		// The subject user is taken from the event: task events use the TS context subject, and
		// user events call getUser by reflection. The subject must be a User and must have an
		// attribute definition named %MANAGER%. The manager value is then looked up as a user, so
		// the result holds at most one manager, and every failure returns an empty list.
		Vector<ManagedObject> managers = new Vector<ManagedObject>();
		IMEvent event = partResolverApiContext.getEvent();

		// Both event classes are loaded by name through Class.forName, which throws if either
		// class cannot be loaded, even before the event is looked at.
		Class IMTaskEventClass = Class.forName("com.talbevel.ims.events.IMTaskEvent");
		Class UserEventClass = Class.forName("com.talbevel.imapi.UserEvent");
		ManagedObject primaryObject = null;
	
		if (IMTaskEventClass.isInstance(event)) {
				primaryObject = partResolverApiContext.getTSContext().getSubject();
		}
		else if(UserEventClass.isInstance(event)) {
				Class[] noparams = {};
				// getDeclaredMethod finds only methods declared on UserEventClass itself, not
				// inherited ones.
				Method getUserMethod = UserEventClass.getDeclaredMethod("getUser", noparams);
				primaryObject = (ManagedObject)getUserMethod.invoke(event);
		}
		//if cannot find the subject, return
		if(!(primaryObject instanceof User)){
			TheContainer.logErrorMessage("Manager resolver can be used only for the user objects.");
			return managers;
		}
		
		ImsManagedObjectAttrDefinition attrDef=primaryObject.getAttributeDefinition("%MANAGER%");
		
		if(attrDef==null){
			TheContainer.logErrorMessage("Manager attribute is not available or %MANAGER% friendly name is missing in manager attribute.");
			return managers;
		}	
		String manager = "";
		// If the subject was loaded without the manager attribute, a separate lookup fetches just
		// that attribute; otherwise the value already loaded is used.
		if (!primaryObject.containsAttribute("%MANAGER%")) {
			manager = getManagerAttributeValue(primaryObject.getUniqueName(), partResolverApiContext);
		} else {
			manager = primaryObject.getAttribute("%MANAGER%");
		}
		if (UtilMethods.empty(manager)) {
			TheContainer.logErrorMessage("Manager attribute is empty.");
			return managers;
		}
		UserProvider up = partResolverApiContext.getUserProvider();
		// A manager that cannot be found is logged and the empty list is returned, not an
		// exception.
		try{
			User user = up.findUser(manager, null);
			managers.add(user);
		}catch(Exception e){
			TheContainer.logErrorMessage("Manager user '"+manager+"' is not found");
		}
		return managers;
	}
	
	/**
	 * Requests only %MANAGER%, looks the user up by the name in the second findUser argument, and
	 * returns the raw attribute value, which may be null or empty.
	 */
	private static String getManagerAttributeValue(String userName, IMContext imContext) throws Exception {
		String manager ="";
		imContext.getEnvironmentUniqueName();
		UserProvider up = imContext.getUserProvider();

		Vector<String> attributes = new Vector<String>();
			attributes.add("%MANAGER%");

		AttributeRightsCollection requestedAttrs = AttributeRightsCollection.getAttributeRightsCollection(up.getManagedObjectDefinition(), attributes.elements());
		User user = up.findUser(null, userName, requestedAttrs);

		manager = user.getAttribute("%MANAGER%");
		return manager;
	}

	/**
	 * Maps an environment name to its Vector of requested user attribute names. Entries are never
	 * removed in this class, and every caller shares the same Vector, so callers must not modify
	 * the list they get back.
	 */
	private static Hashtable attributesMap = new Hashtable();

	// user attributes requested during resolution, cached per environment
	public static Vector getAttributes(IMContext imContext) throws Exception{
		// %USER_ID% is always requested. %FULL_NAME%, %EMAIL% and %USER_RDN% are each added only
		// when findAttributeDefinition does not throw for it. For example, a user definition
		// without %FULL_NAME% yields [%USER_ID%, %EMAIL%, %USER_RDN%]. The list is built once and
		// cached for the environment.
		String envName = imContext.getEnvironmentUniqueName();
		Vector attributes = (Vector)attributesMap.get(envName);
		if(attributes != null) {
			return attributes;
		}
		ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(envName);
		ImsDirectory dir = env.getImsDirectory();
		ImsManagedObjectDefinition mod = dir.findManagedObjectDefinition(ObjectType.USER);
		attributes = new Vector();
		attributes.add("%USER_ID%");
		try {
			mod.findAttributeDefinition("%FULL_NAME%");
			attributes.add("%FULL_NAME%");
		} catch(Exception e) {
			TheContainer.logWarningMessage("%FULL_NAME% attributed is not defined in the managed object "+ObjectType.USER + ". Attribute will not be requested.");
			TheContainer.logDebugThrowable(e);
		}
		try {
			mod.findAttributeDefinition("%EMAIL%");
			attributes.add("%EMAIL%");
		} catch(Exception e) {
			TheContainer.logWarningMessage("%EMAIL% attribute is not defined in the managed object "+ObjectType.USER + ". Attribute will not be requested.");
			TheContainer.logDebugThrowable(e);
		}
		try {
			mod.findAttributeDefinition("%USER_RDN%");
			attributes.add("%USER_RDN%");
		} catch(Exception e) {
			TheContainer.logWarningMessage("%USER_RDN% attribute is not defined in the managed object "+ObjectType.USER + ". Attribute will not be requested.");
			TheContainer.logDebugThrowable(e);
		}
		attributesMap.put(envName, attributes);
		return attributes;
	}

	/**
	 * Just takes the collection of userData items with the supplied prefix and
	 * creates a collection containing their values.
	 *
	 */
	public static Vector prefixNMatches(String prefix, Map userData) {
		// A key matches when it is the prefix followed by text that Integer.parseInt accepts. With
		// the prefix "user", the keys "user1", "user12" and "user-3" match, while "user" and
		// "userA" do not. The values are returned, not the keys, in the map's key iteration order
		// rather than numeric order.
		Vector results = new Vector();
		for(Iterator keys = userData.keySet().iterator(); keys.hasNext();) {
			String key = (String)keys.next();
			if(key.startsWith(prefix)) {
				try {
					Integer.parseInt(key.substring(prefix.length()));
					results.add(userData.get(key));
				} catch(NumberFormatException e) {}
			}
		}
		return results;
	}

	/**
	 * Turns an object type's friendly name into the entity label used in native keys, e.g. GROUP
	 * becomes "User Group"; any name X that is not listed becomes "MO_X".
	 */
	private static String getManagedObjectEntityTypeName(ObjectType ot) {
		String oName = ot.getFriendlyName();
		if (oName.equals("ACCESS ROLE")) return "Access Role";
		else if (oName.equals("ADMINISTRATIVE ROLE")) return "Admin Role";
		else if (oName.equals("PROVISIONING ROLE")) return "Provisioning Role";
		else if (oName.equals("GROUP")) return "User Group";
		else if (oName.equals("FWSERVICE")) return "Service";
		else return "MO_" + oName;
	}

	/**
	 * Builds a native key of the form "<entity label>-<unique name>" from the managed object
	 * carried by the event, e.g. "User Group-Sales", and returns the owners recorded for that key.
	 * Event classes are tested in the order written, and the first match wins. Classes loaded
	 * through the console class loader must all be loadable, because loadClass throws before any
	 * event is examined.
	 */
	public static Vector<ManagedObject> ownerResolver(
			ParticipantResolverContext partResolverApiContext,  Hashtable userData, boolean isAdminOwner)
			throws Exception, SmApiException {
		Vector owners = new Vector();
		IMEvent event = partResolverApiContext.getEvent();
		String nativekey = null;
		String parentNativekey = null;
		String MPAEClassName = "com.ca.identitymanager.provisioning.event.ManualProvisioningActivityEvent";
		Class MPAEClass = InternalServiceAccessor.getConsoleClassLoader().loadClass(MPAEClassName);
		Class ProvisioningRoleEventClass = Class.forName("com.talbevel.imapi.ProvisioningRoleEvent");
		Class AccessRoleEventClass = Class.forName("com.talbevel.imapi.AccessRoleEvent");
		Class AdminRoleEventClass = Class.forName("com.talbevel.imapi.AdminRoleEvent");
		Class GroupEventClass = Class.forName("com.talbevel.imapi.GroupEvent");
		Class EndpointEventClass = Class.forName("com.talbevel.imapi.EndpointEvent");
		Class IMTaskEventClass = Class.forName("com.talbevel.ims.events.IMTaskEvent");
		String ServiceEventClassName = "com.ca.iamframework.services.events.ServiceEvent";
		Class ServiceEventClass = InternalServiceAccessor.getConsoleClassLoader().loadClass(ServiceEventClassName);
		String AddPrivilegeEventClassName = "com.ca.identitymanager.provisioning.event.AddToAccountRelationshipEvent";
		Class AddPrivilegeEventClass = InternalServiceAccessor.getConsoleClassLoader().loadClass(AddPrivilegeEventClassName);
		String RemovePrivilegeEventClassName = "com.ca.identitymanager.provisioning.event.RemoveFromAccountRelationshipEvent";
		Class RemovePrivilegeEventClass = InternalServiceAccessor.getConsoleClassLoader().loadClass(RemovePrivilegeEventClassName);
	    
	    // For the first event class, the related object supplies the key when there is one, and
	    // the endpoint becomes a parent key to fall back on. With no related object, the
	    // endpoint's key is used as the main key.
	    if (MPAEClass.isInstance(event)) {
			Class[] noparams = {};
	    	Method getRelatedMOMethod = MPAEClass.getDeclaredMethod("getRelatedMO", noparams);
			ManagedObject relatedMO = (ManagedObject)getRelatedMOMethod.invoke(event);
			if (relatedMO != null) {
	    		nativekey = getManagedObjectEntityTypeName(relatedMO.getObjectType()) + "-" + relatedMO.getUniqueName();
			}
	    	Method getEndpointMethod = MPAEClass.getDeclaredMethod("getEndpoint", noparams);
			ManagedObject mo = (ManagedObject)getEndpointMethod.invoke(event);
			if (mo == null) {
				logger.warn("Failed to find endpoint managed object for " + event);
				return owners;
			}
			if (nativekey == null) {
				nativekey = getManagedObjectEntityTypeName(mo.getObjectType()) + "-" + mo.getUniqueName();				
			} else {
				parentNativekey = getManagedObjectEntityTypeName(mo.getObjectType()) + "-" + mo.getUniqueName();
			}
	    } else if (ProvisioningRoleEventClass.isInstance(event)) {
			ManagedObject mo = ((ProvisioningRoleEvent)event).getProvisioningRole();
			if (mo == null) {
				logger.warn("Failed to get provisioning role for " + event);
				return owners;
			}
			nativekey = getManagedObjectEntityTypeName(mo.getObjectType()) + "-" + mo.getUniqueName();
	    } else if (AccessRoleEventClass.isInstance(event)) {
			ManagedObject mo = ((AccessRoleEvent)event).getAccessRole();
			if (mo == null) {
				logger.warn("Failed to get access role for " + event);
				return owners;
			}
			nativekey = getManagedObjectEntityTypeName(mo.getObjectType()) + "-" + mo.getUniqueName();
	    } else if (AdminRoleEventClass.isInstance(event)) {
			ManagedObject mo = ((AdminRoleEvent)event).getAdminRole();
			if (mo == null) {
				logger.warn("Failed to get admin role for " + event);
				return owners;
			}
			nativekey = getManagedObjectEntityTypeName(mo.getObjectType()) + "-" + mo.getUniqueName();
	    } else if (GroupEventClass.isInstance(event)) {
			ManagedObject mo = ((GroupEvent)event).getGroup();
			if (mo == null) {
				logger.warn("Failed to get group for " + event);
				return owners;
			}
			nativekey = getManagedObjectEntityTypeName(mo.getObjectType()) + "-" + mo.getUniqueName();
	    }  else if (EndpointEventClass.isInstance(event)) {
		    ManagedObject mo = ((EndpointEvent)event).getEndpoint();
			if (mo == null) {
				logger.warn("Failed to get endpoint for " + event);
				return owners;
			}
			nativekey = getManagedObjectEntityTypeName(mo.getObjectType()) + "-" + mo.getUniqueName();
	    } else if (ServiceEventClass.isInstance(event)) {
			Class[] noparams = {};
	    	Method getServiceMethod = ServiceEventClass.getDeclaredMethod("getService", noparams);
			ManagedObject mo = (ManagedObject)getServiceMethod.invoke(event);
			if (mo == null) {
				logger.warn("Failed to find service managed object for " + event);
				return owners;
			}
			nativekey = getManagedObjectEntityTypeName(mo.getObjectType()) + "-" + mo.getUniqueName();
	    } else if (AddPrivilegeEventClass.isInstance(event)) {
			Class[] noparams = {};
	    	Method getPrivilegeMethod = AddPrivilegeEventClass.getDeclaredMethod("getRelatedManagedObject", noparams);
			ManagedObject mo = (ManagedObject)getPrivilegeMethod.invoke(event);
			if (mo == null) {
				logger.warn("Failed to find related managed object for " + event);
				return owners;
			}
			nativekey = getManagedObjectEntityTypeName(mo.getObjectType()) + "-" + mo.getUniqueName();
	    } else if (RemovePrivilegeEventClass.isInstance(event)) {
			Class[] noparams = {};
	    	Method getPrivilegeMethod = RemovePrivilegeEventClass.getDeclaredMethod("getRelatedManagedObject", noparams);
			ManagedObject mo = (ManagedObject)getPrivilegeMethod.invoke(event);
			if (mo == null) {
				logger.warn("Failed to find related managed object for " + event);
				return owners;
			}
			nativekey = getManagedObjectEntityTypeName(mo.getObjectType()) + "-" + mo.getUniqueName();
	    } else if (IMTaskEventClass.isInstance(event)) {
			ManagedObject mo = partResolverApiContext.getSubject();
			if (mo == null) {
				logger.warn("Failed to find primary managed object for " + event);
				return owners;
			}
			nativekey = getManagedObjectEntityTypeName(mo.getObjectType()) + "-" + mo.getUniqueName();
	    } else if (event instanceof IMSEvent &&
				((IMSEvent)event).getTaskSession().getAttributes().containsKey("BI_NATIVE_KEY")) {
			if (((IMSEvent)event).getTaskSession().getAttributes().containsKey("WF_BI_NATIVE_KEY")) {
				nativekey = ((IMSEvent)event).getTaskSession().getAttribute("WF_BI_NATIVE_KEY");
			} else {
				nativekey = ((IMSEvent)event).getTaskSession().getAttribute("BI_NATIVE_KEY");
			}
		} else {
			logger.warn("Owner resolver does not handle this type of event: " + event);
			return owners;
		}

		owners = findOwnersFromNativekey(partResolverApiContext, isAdminOwner, nativekey);

		// The parent key is tried only when the main key yields no owners, which happens only in
		// the first event branch.
		if (owners.isEmpty() && parentNativekey != null) {
			return findOwnersFromNativekey(partResolverApiContext, isAdminOwner, parentNativekey);
		}
		
		return owners;
	}

	private static Vector<ManagedObject> findOwnersFromNativekey(
			ParticipantResolverContext partResolverApiContext, boolean isAdminOwner, String nativekey)
			throws Exception, SmApiException {
		// isAdminOwner picks the AdminOwner attribute instead of BusinessOwner. The search looks
		// for EE ENTITLEMENT objects whose nativeKey equals the key, requesting only the owner
		// attribute. Exactly one match is required: zero or several matches are logged as an error
		// and return no owners.
		Vector owners = new Vector();
		String ownerAttribute = "BusinessOwner";
		if (isAdminOwner) ownerAttribute = "AdminOwner";
		AttributeExpression expr = new AttributeExpression("nativeKey", OperatorType.EQUALS, nativekey);
		ImsEnvironment env =  InternalServiceAccessor.getImsEnvironment(partResolverApiContext.getEnvironmentUniqueName());
		ManagedObjectProvider mop = env.getManagedObjectProvider(ObjectType.fromString("EE ENTITLEMENT"));
		SearchContext searchContext = new SearchContext();

		AttributeRightsCollection arc = new AttributeRightsCollection();
		arc.addEntry(new AttributeRight(ownerAttribute, PermissionType.READONLY));
		searchContext.setRequestedAttrs(arc);
		ScopeMatchConstraint match = new GenericAttributeFilter(ObjectType.fromString("EE ENTITLEMENT"), expr);
		ScopeRule scopeRule = new ScopeRule(match, ObjectType.fromString("EE ENTITLEMENT"));
		searchContext.setScopeRule(scopeRule);
		SearchResults<? extends ManagedObject> objects = mop.findManagedObjects(searchContext);
		//only a single match for the native key is accepted
		if (objects != null && objects.size() == 1) {
			ManagedObject mo = objects.next();
			Vector<String> ids = mo.getAttributeMultiValue(ownerAttribute);
			UserProvider up = partResolverApiContext.getUserProvider();
			// Owner ids that are deleted or disabled are skipped. A NoSuchObjectException is
			// logged and skipped, but any other exception from the lookup propagates.
			for (String id : ids) {
				User ownerObj = null;
				try {
					ownerObj = up.findUser(id,null);
					if (!ownerObj.isDeleted() && ownerObj.isEnabled()) {
						owners.add(ownerObj);
					}
				} catch (NoSuchObjectException e) {
					logger.warn("User " + id + " has been deleted");
				}
			}
		} else {
			logger.error("Failed to find a single item for native key " + nativekey);
		}
		return owners;
	}

	/**
	 * Resolves the values of the userData keys user1, user2 and so on as user names. validate runs
	 * the same lookup in throwing mode over the policy's resolver input and turns a
	 * ValidationException into posted errors plus a false result; other exceptions still
	 * propagate.
	 */
	public static class UserResolver extends ParticipantResolverAdapter {
		public static final String USERPREFIX = "user";
		public Vector resolve(ParticipantResolverContext partResolverApiContext, Hashtable userData, String approvalTaskName) throws Exception {
			return userResolver(partResolverApiContext, prefixNMatches(USERPREFIX, userData), false);
		}
		public boolean validate(IMContext imContext, String mappingLevel,
				String tabName, ParticipantPolicy policy) throws Exception {
			try {
				userResolver(imContext, prefixNMatches(USERPREFIX, policy.getResolverInput()), true);
				return true;
			} catch(ValidationException e) {
				handleValidationException(imContext, tabName, ObjectType.USER.getDisplayName(), policy.getRequestKey(), e, getEventMapping());
				return false;
			}
		}
	}

	/**
	 * Same pattern as UserResolver, using group1, group2 and so on as group unique names.
	 */
	public static class GroupResolver extends ParticipantResolverAdapter {
		public static final String GROUPPREFIX = "group";
		public Vector resolve(ParticipantResolverContext partResolverApiContext, Hashtable userData, String approvalTaskName) throws Exception {
			return groupResolver(partResolverApiContext, prefixNMatches(GROUPPREFIX, userData), false);
		}
		public boolean validate(IMContext imContext, String mappingLevel,
				String tabName, ParticipantPolicy policy) throws Exception {
			try{
				groupResolver(imContext, prefixNMatches(GROUPPREFIX, policy.getResolverInput()), true);
				return true;
			} catch(ValidationException e) {
				handleValidationException(imContext, tabName, ObjectType.GROUP.getDisplayName(), policy.getRequestKey(), e, getEventMapping());
				return false;
			}
		}
	}

	/**
	 * The scoping flag is read from "scoping" plus the approval task name with spaces removed,
	 * e.g. "Modify User" reads "scopingModifyUser", not the plain "scoping" key that the outer
	 * resolve uses. validate passes an empty tag, and because throwing mode returns right after
	 * the input check, it reports only an empty input.
	 */
	public static class AdminRoleResolver extends ParticipantResolverAdapter {
		public static final String ADMINROLEPREFIX = "adminrole";
		public Vector resolve(ParticipantResolverContext partResolverApiContext, Hashtable userData, String approvalTaskName) throws Exception {
			String taskTag = (String)userData.get("TASK_TAG");
			String scopingString = (String)userData.get("scoping"+approvalTaskName.replaceAll(" ",""));
			boolean scoping = false;
			if(scopingString!=null && scopingString.equals("true"))
				scoping = true;
			return adminRoleResolver(partResolverApiContext, prefixNMatches(ADMINROLEPREFIX, userData), false,taskTag,scoping);
		}
		public boolean validate(IMContext partResolverApiContext, String mappingLevel, String tabName, ParticipantPolicy policy) throws Exception {
			try {
				adminRoleResolver(partResolverApiContext, prefixNMatches(ADMINROLEPREFIX, policy.getResolverInput()), true,"",false);
				return true;
			}catch(ValidationException e) {
				handleValidationException(partResolverApiContext, tabName, ObjectType.ADMIN_ROLE.getDisplayName(), policy.getRequestKey(), e, getEventMapping());
				return false;
			}
		}
	}

	/**
	 * Resolves admintask1, admintask2 and so on through adminTaskResolver; each value may be a
	 * task id, a tag or a name.
	 */
	public static class AdminTaskResolver extends ParticipantResolverAdapter {
		public static final String ADMINTASKPREFIX = "admintask";
		public Vector resolve(ParticipantResolverContext partResolverApiContext, Hashtable userData, String approvalTaskName) throws Exception {
			return adminTaskResolver(partResolverApiContext, prefixNMatches(ADMINTASKPREFIX, userData), false);
		}
		public boolean validate(IMContext imContext, String mappingLevel, String tabName, ParticipantPolicy policy) throws Exception {
			try {
				adminTaskResolver(imContext, prefixNMatches(ADMINTASKPREFIX, policy.getResolverInput()), true);
				return true;
			} catch(ValidationException e) {
				handleValidationException(imContext, tabName, ObjectType.ADMIN_TASK.getDisplayName(), policy.getRequestKey(), e, getEventMapping());
				return false;
			}
		}
	}

	/**
	 * Does the same as the final fallback in the outer resolve, without checking any other
	 * userData keys first.
	 */
	public static class ApprovalTaskResolver extends ParticipantResolverAdapter {
		public Vector resolve(ParticipantResolverContext partResolverApiContext, Hashtable userData, String approvalTaskName) throws Exception {
			WorkflowService ws = InternalServiceAccessor.getWorkflowService();
			AdminTask task = ws.getWorkflowApprovalTask(partResolverApiContext.getEnvironmentUniqueName(), approvalTaskName, (String)userData.get("TASK_TAG"));
			if(task==null) return new Vector();
			return adminTaskResolver(partResolverApiContext, task.getTaskTag());
		}
	}

	public static class FilterResolver extends ParticipantResolverAdapter {
		public Vector resolve(ParticipantResolverContext partResolverApiContext, Hashtable userData, String approvalTaskName) throws Exception {
			return filterResolver(partResolverApiContext, userData);
		}
	}

	/**
	 * Always returns an empty Vector without any lookup.
	 */
	public static class NullResolver extends ParticipantResolverAdapter
	{
		public Vector resolve(ParticipantResolverContext partResolverApiContext,
							  Hashtable userData, String approvalTaskName) throws Exception
		{
			return new Vector();
		}
	}

	//this is Manager resolver
	public static class ManagerResolver extends ParticipantResolverAdapter {
		/**
		 * Ignores userData and the task name; the result comes from the event alone.
		 */
		public Vector resolve(ParticipantResolverContext partResolverApiContext, Hashtable userData, String approvalTaskName) throws Exception {
			return managerResolver(partResolverApiContext);
		}
	}

	//Definitions of exceptions
	protected abstract static class ValidationException extends Exception{}

	/**
	 * Names are kept in a HashSet, so a name that fails twice is reported once. The set is created
	 * on the first add, so empty() means no name was ever added, and getObjectNames throws
	 * IllegalStateException before any add.
	 */
	protected static class ObjectsNotFoundException extends ValidationException{
		private static final long serialVersionUID = -4699843064784149362L;
		private HashSet objectNames;
		public void addObjectName(String objectName)
		{
			if(objectNames==null)
				objectNames = new HashSet();
			objectNames.add(objectName);
		}
		public Iterator getObjectNames()
		{
			if(objectNames==null)
				throw new IllegalStateException();
			return objectNames.iterator();
		}
		public boolean empty()
		{
			return objectNames==null;
		}
	}

	/**
	 * Raised only in throwing mode, when the collection of names to resolve is empty.
	 */
	protected static class NoInputsException extends ValidationException{
		private static final long serialVersionUID = -1910304394985876983L;
	}

	/**
	 * Posts a name-specific error back to the task session whenever validation fails
	 * with the participant resolution.
	 *
	 * NOTE: After a call to this method, the participant validation code must return
	 * false. Otherwise execution will continue with invalid data.
	 *
	 */
	protected static void handleValidationException(IMContext imContext, String tabName, String type, String partRequestName, ValidationException validationException)
	{
		// Passes a null mapping, so errors from this overload are always posted through
		// addErrorObject.
		handleValidationException(imContext, tabName, type, partRequestName, validationException, null);
	}

	protected static void handleValidationException(IMContext imContext, String tabName, String type, String partRequestName,
			ValidationException validationException, EventMapping eventMapping) {

		// The event name is set only when the context is a WorkflowMappingContextImpl and a
		// mapping is given. In that case errors go through validationError with that event name;
		// otherwise they go through addErrorObject on the tab.
		String eventName = imContext instanceof WorkflowMappingContextImpl && eventMapping != null ? eventMapping.getEventName() : null;

		if(validationException instanceof ObjectsNotFoundException) {
			ObjectsNotFoundException onfe = (ObjectsNotFoundException)validationException;
			// One error with code "3098" is posted for each missing name, carrying the type, the
			// name and the request key. A failed post is logged and the loop goes on with the next
			// name.
			for(Iterator i = onfe.getObjectNames(); i.hasNext();)
			{
				String objectName = (String)i.next();
				try
				{
					if(eventName!=null)
						((WorkflowMappingContextImpl)imContext).validationError("3098", new String[]{type, objectName, partRequestName}, eventName, tabName);
					else
						imContext.addErrorObject("3098", new String[]{type, objectName, partRequestName}, tabName);
				}
				catch(Exception e)
				{
					imContext.logWarningMessage("Error posting a validation error (code 3098) to the task session", true);
				}

			}
		} else if(validationException instanceof NoInputsException) {
			try
			{
				// A single error with code "3099" is posted, carrying only the type and the
				// request key.
				if(eventName!=null)
					((WorkflowMappingContextImpl)imContext).validationError("3099", new String[]{type, partRequestName}, eventName, tabName);
				else
					imContext.addErrorObject("3099", new String[]{type, partRequestName}, tabName);
			}
			catch(Exception e)
			{
				imContext.logWarningMessage("Error posting a validation error (code 3099) to the task session", true);
			}
		}
	}
	/**
	 * resolve calls this only after checking that the value is not empty. Ids that cannot be found
	 * are skipped, because userResolver runs in non-throwing mode.
	 */
	private Vector dynamicConsultantResolver(ParticipantResolverContext partResolverApiContext, Hashtable userData) throws Exception
	{
		String useridStr = (String)userData.get(DYNAMIC_CONSULTANT_TYPE);
		Vector<String> userids = new Vector<String>();
		if(useridStr.length()>0)
		{
			// String.split removes trailing empty strings, so a value that ends with the separator
			// gives no empty last id; empty ids at the start or in the middle are kept and passed
			// on.
			String[] useridArray = useridStr.split("\u001f\u001f");
			userids.addAll(Arrays.asList(useridArray));
		}
		return userResolver(partResolverApiContext, userids, false);
	}
}
