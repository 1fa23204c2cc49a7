/*
 * Builds a blank managed object (a "subject") for an admin task in a given environment, choosing
 * how to build it from the task's action type and primary object type. createEmptySubject is the
 * single dispatcher. Each private helper gets the matching provider through
 * InternalServiceAccessor for the environment id and asks it for an object with no values. The
 * user, organization and group helpers pass a null first argument, an empty Hashtable and an empty
 * AttributeRightsCollection, while the role and task helpers pass empty strings and false flags.
 * No state is kept between calls.
 */
package com.talbevel.ims.util;

import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.provider.AccessRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.AccessTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.AdminRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.GroupProvider;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.provider.OrganizationProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;

public class SubjectCreator
{
	/**
	 * SELFCREATE is tested first, so such a task always gets an empty user whatever its primary
	 * object type. For CREATE, a type with no dedicated helper falls back to the generic provider
	 * for that type. For any other action type only NONE yields an object, and the rest return
	 * null, so callers must handle a null result.
	 */
	public static final ManagedObject createEmptySubject(AdminTask task, String environmentId) throws Exception
	{
		if (task.getActionType() == ActionType.SELFCREATE)
			return createSelfCreateEmptySubject(environmentId);

		ObjectType primaryObjectType = task.getPrimaryObjectType();

		if (task.getActionType() == ActionType.CREATE)
		{
			if (primaryObjectType == ObjectType.ACCESS_ROLE)
				return createAccessRoleEmptySubject(environmentId);
			if (primaryObjectType == ObjectType.ACCESS_TASK)
				return createAccessTaskEmptySubject(environmentId);
			if (primaryObjectType == ObjectType.ADMIN_ROLE)
				return createAdminRoleEmptySubject(environmentId);
			if (primaryObjectType == ObjectType.ADMIN_TASK)
				return createAdminTaskEmptySubject(environmentId);
			if (primaryObjectType == ObjectType.GROUP)
				return createGroupEmptySubject(environmentId);
			if (primaryObjectType == ObjectType.ORG)
				return createOrganiztionEmptySubject(environmentId);
			if (primaryObjectType == ObjectType.USER)
				return createUserEmptySubject(environmentId);
			else {
				return createGeneralEmptySubject(environmentId, primaryObjectType);
			}
		} else if (ObjectType.NONE == primaryObjectType)
			return createNoneEmptySubject(environmentId);

		// Reached for a task that is neither CREATE nor SELFCREATE and whose primary type is not
		// NONE; for example, a MODIFY task on USER returns null.
		return null;
	}

	/**
	 * Uses the generic provider registered for ObjectType.NONE, with no attribute values and no
	 * attribute rights.
	 */
	private static ManagedObject createNoneEmptySubject(String environmentId) throws Exception, SmApiException {
		ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(environmentId);
		AttributeRightsCollection attributeCollection = new AttributeRightsCollection();
		ManagedObjectProvider<?> mop =  env.getManagedObjectProvider(ObjectType.NONE);

		return  mop.createManagedObject(new Hashtable(), attributeCollection);
	}


	/**
	 * Used for CREATE tasks whose primary type has no dedicated helper above; the provider is
	 * looked up by that type.
	 */
	private static ManagedObject createGeneralEmptySubject(String environmentId, ObjectType primaryObjectType) throws Exception, SmApiException {
		ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(environmentId);
		AttributeRightsCollection attributeCollection = new AttributeRightsCollection();
		ManagedObjectProvider<?> mop =  env.getManagedObjectProvider(primaryObjectType);

		return  mop.createManagedObject(new  Hashtable(), attributeCollection);
	}

	private static ManagedObject createUserEmptySubject(String environmentId) throws Exception, SmApiException
	{
		AttributeRightsCollection attributeCollection = new AttributeRightsCollection();
		UserProvider up = InternalServiceAccessor.getUserProvider(environmentId);
		return up.createUser(null, new  Hashtable(), attributeCollection);
	}

	private static ManagedObject createOrganiztionEmptySubject(String environmentId) throws Exception, SmApiException {
		OrganizationProvider op = InternalServiceAccessor.getOrgProvider(environmentId);	
		AttributeRightsCollection attributeCollection = new AttributeRightsCollection();
		return op.createOrg(null, new  Hashtable(), attributeCollection);
	}

	private static ManagedObject createGroupEmptySubject(String environmentId) throws Exception, SmApiException
	{
		AttributeRightsCollection attributeCollection = new AttributeRightsCollection();
		GroupProvider gp = InternalServiceAccessor.getGroupProvider(environmentId);
		return gp.createGroup(null, new  Hashtable(), attributeCollection);
	}

	private static ManagedObject createAdminTaskEmptySubject(String environmentId) throws SmApiException {
		AdminTaskProvider ap = InternalServiceAccessor.getAdminTaskProvider(environmentId);
		// The empty strings and the fixed MODIFY action on NONE only fill the provider's required
		// arguments; nothing here sets real values.
		return ap.createAdminTask("", "", "", "", ActionType.MODIFY, ObjectType.NONE);
	}

	private static ManagedObject createAdminRoleEmptySubject(String environmentId) throws SmApiException {
		AdminRoleProvider ap= InternalServiceAccessor.getAdminRoleProvider(environmentId);
		return ap.createAdminRole("","", false, false, false);

	}

	private static ManagedObject createAccessTaskEmptySubject(String environmentId) throws SmApiException {
		AccessTaskProvider ap= InternalServiceAccessor.getAccessTaskProvider(environmentId);
		// Unlike the admin task helper, this access task placeholder uses UNKNOWN for both its
		// action type and its object type.
		return ap.createAccessTask("","", "", "", ActionType.UNKNOWN, ObjectType.UNKNOWN); 
	}

	private static ManagedObject createAccessRoleEmptySubject(String environmentId) throws SmApiException {
		AccessRoleProvider ap= InternalServiceAccessor.getAccessRoleProvider(environmentId);
		return ap.createAccessRole("","", false, false, false);
	}
	/**
	 * Public, so a blank user can be requested directly; it builds the same empty user as
	 * createUserEmptySubject.
	 */
	public static final ManagedObject createSelfCreateEmptySubject(String environmentId) throws Exception
	{
		UserProvider up = InternalServiceAccessor.getUserProvider(environmentId);
		return up.createUser(null, new Hashtable(), new AttributeRightsCollection());
	}

}
