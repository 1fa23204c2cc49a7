/*
 * Resolves workflow task participants from a rule held in the resolver configuration map. resolve
 * calls getTargetValues, which asks getSourceObjects for the source managed objects: the task
 * subject, the task administrator, the previous approvers, or a primary or secondary object on the
 * event. getTargetValues then looks up the configured attribute definition and collects
 * participant names either from group admins or members or from that attribute's values. resolve
 * hands those names to DefaultParticipantResolverAdapter's user or group resolver, chosen by the
 * configured target type. validate checks the same configuration keys when a policy is mapped and
 * records error objects on the context instead of throwing.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.IMContext;
import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.ParticipantResolverAdapter;
import com.talbevel.imapi.ParticipantResolverContext;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsapi.utility.MultiValueCodec;
import com.talbevel.llsdk6.imsimpl.managedobject.GroupImpl;
import com.talbevel.portal.service.workflow.core.ParticipantPolicy;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Resolution is split into protected steps so each can be overridden on its own; getResolverName
 * only feeds the log messages.
 */
public class RuleBasedParticipantResolver extends ParticipantResolverAdapter {

    /**
     * Returned by getResolverName, so it is the label shown in every warning below.
     */
    private static final String RULE_BASED = "Rule based";

    /**
     * Keys read from the resolver configuration map; the value under SOURCE_OBJECT is expected to
     * be one of the four SOURCE_OBJECT_TASK_* / SOURCE_OBJECT_EVENT_OBJECT constants, and any
     * other value yields no assignees.
     */
    public static final String TARGET_OBJECT_TYPE = "TargetType";
    public static final String SOURCE_OBJECT = "SourceObject";
    public static final String SOURCE_OBJECT_TASK_SUBJECT = "TaskSubject";
    public static final String SOURCE_OBJECT_TASK_ADMIN = "TaskAdmin";
    public static final String SOURCE_OBJECT_TASK_APPROVER = "TaskApprover";
    public static final String SOURCE_OBJECT_EVENT_OBJECT = "EventObject";
    public static final String SOURCE_OBJECT_TYPE = "SourceObjectType";
    public static final String SOURCE_OBJECT_ATTRIBUTE = "SourceObjectAttribute";
    /**
     * Only the exact string "true" under this key turns on the account-user lookup in
     * getSourceObjects.
     */
    public static final String SOURCE_OBJECT_ACCOUNT_USER = "SourceObjectAccountUser";
    /**
     * Public, mutable static Vectors filled once by the static initializer below; nothing in this
     * class reads them.
     */
    public static Vector POLICY_ATTRIBUTES = new Vector();
    public static Vector NEWUSER_ATTRIBUTES = new Vector();

    static {
        NEWUSER_ATTRIBUTES.add("%USER_ID%");
        NEWUSER_ATTRIBUTES.add("%USER_DN%");
        NEWUSER_ATTRIBUTES.add("%EMAIL%");

        POLICY_ATTRIBUTES.add(TARGET_OBJECT_TYPE);
        POLICY_ATTRIBUTES.add(SOURCE_OBJECT);
        POLICY_ATTRIBUTES.add(SOURCE_OBJECT_TYPE);
        POLICY_ATTRIBUTES.add(SOURCE_OBJECT_ATTRIBUTE);
        POLICY_ATTRIBUTES.add(SOURCE_OBJECT_ACCOUNT_USER);
    }

    /**
     * Shared by all instances; most outcomes that produce no assignees are reported at warn level
     * here rather than thrown.
     */
    private static final Logger logger = Logger.getLogger("ims.workflow.participantResolver");

    /**
     * Returns a one-element list for TaskSubject, TaskAdmin and EventObject, and every approver
     * that could be found for TaskApprover. It returns null when the locator is missing or unknown
     * or a required object is absent, and an empty Vector when the event object type is invalid.
     * In the EventObject case the list can hold a single null element when nothing on the event
     * matches; getTargetValues checks for that.
     */
    protected Collection<ManagedObject> getSourceObjects(ParticipantResolverContext partResolverApiContext,
                                                         Map userData) throws Exception {

        // Determine the type of processing
        String sourceObjectLocation = (String) userData.get(SOURCE_OBJECT);
        // A null locator is only logged here; it matches none of the branches below and ends in
        // the final else, which returns null.
        if (sourceObjectLocation != null) {
            logger.debug("We are trying to look for: " + SOURCE_OBJECT + " = " + sourceObjectLocation);
        } else {
            logger.warn(SOURCE_OBJECT + " has no value");
        }

        Collection<ManagedObject> sourceObjects = null;


        ManagedObject sourceObject = null;
        if (SOURCE_OBJECT_TASK_SUBJECT.equals(sourceObjectLocation)) {
            sourceObject = partResolverApiContext.getTSContext().getSubject();
            if (sourceObject == null) {
                logger.warn("**** " + getResolverName() + " resolver needed to find a task subject, but the task didn't have one.  Returning no assignees.");
                return null;
            }

            sourceObjects = new ArrayList<ManagedObject>(1);
            sourceObjects.add(sourceObject);
        } else if (SOURCE_OBJECT_TASK_ADMIN.equals(sourceObjectLocation)) {
            sourceObject = partResolverApiContext.getTSContext().getAdministrator();
            if (sourceObject == null) {
                logger.warn("**** " + getResolverName() + " resolver needed to find a task administrator, but the task didn't have one.  Returning no assignees.");
                return null;
            }

            sourceObjects = new ArrayList<ManagedObject>(1);
            sourceObjects.add(sourceObject);
        } else if (SOURCE_OBJECT_TASK_APPROVER.equals(sourceObjectLocation)) {
            sourceObjects = getPreviousAsignees(userData,partResolverApiContext);
            if ((sourceObjects == null) || (sourceObjects.size() <= 0)) {
                logger.warn("**** " + getResolverName() + " resolver needed to find a previous approvers, but the task didn't have one.  Returning no assignees.");
                return null;
            }
            // Only the first approver is stored in sourceObject; the caller receives the whole
            // list.
            sourceObject = sourceObjects.iterator().next();
        } else if (SOURCE_OBJECT_EVENT_OBJECT.equals(sourceObjectLocation)) {
            String objectTypeString = (String) userData.get(SOURCE_OBJECT_TYPE);
            String accountUserString = (String) userData.get(SOURCE_OBJECT_ACCOUNT_USER);
            ObjectType objectType = null;

            logger.debug("Looking for a Object on the event with Object type: " + objectTypeString);
            // An empty type string leaves objectType null, so the next check returns an empty
            // Vector.
            if (!UtilMethods.empty(objectTypeString)) {
                objectType = ObjectType.fromString(objectTypeString);
            }
            if (objectType == null || objectType == ObjectType.UNKNOWN) {
                logger.warn(getResolverName() + " participant resolver could not find a valid source object type, returning no assignees.");
                // An empty Vector rather than null; getTargetValues treats both as "no assignees".
                return new Vector();
            }

            IMEvent tempEvent = partResolverApiContext.getEvent();

            // The instanceof test alone would also reject null; either way only an IMSEvent
            // carries the primary and secondary objects used below.
            if ((tempEvent == null) || (!(tempEvent instanceof IMSEvent))) {
                logger.warn(getResolverName() + " participant resolver was asked to find event level objects, but no valid event could be found.  Returning no assignees.");
                return null;
            }
            IMSEvent event = (IMSEvent) tempEvent;

            logger.debug("Looking on Event: " + event.getFriendlyName());

            ManagedObject candidateSourceObject = event.getPrimaryManagedObject();
            // The account-user case needs four things: a primary object of the configured type,
            // the account name, user friendly name and exception account attributes, and
            // SourceObjectAccountUser equal to "true". The user is then looked up by friendly name
            // with four read-write attributes requested. If that name is empty, sourceObject stays
            // null and the other branches are not tried.
            if ((candidateSourceObject != null) && (candidateSourceObject.getObjectType().equals(objectType))
                    && (candidateSourceObject.containsAttribute("%ACCOUNT_NAME%")) && candidateSourceObject.containsAttribute("%USER_FRIENDLY_NAME%")
                    && candidateSourceObject.containsAttribute("%EXCEPTION_ACCOUNT%") && (accountUserString != null) && accountUserString.equals("true")) {
                String userName = candidateSourceObject.getAttribute("%USER_FRIENDLY_NAME%");
                if ((userName != null) && (userName.length() > 0)) {
                    AttributeRightsCollection requestARC = new AttributeRightsCollection();
                    requestARC.addEntry(new AttributeRight("%USER_ID%", PermissionType.READWRITE));
                    requestARC.addEntry(new AttributeRight("%FIRST_NAME%", PermissionType.READWRITE));
                    requestARC.addEntry(new AttributeRight("%LAST_NAME%", PermissionType.READWRITE));
                    requestARC.addEntry(new AttributeRight("%FULL_NAME%", PermissionType.READWRITE));
                    sourceObject = candidateSourceObject.getImsDirectory().getUserProvider().findManagedObject(userName, requestARC);
                    logger.debug("The Primary MO's User is the object to operate on");

                }

            } else if ((candidateSourceObject != null) && (candidateSourceObject.getObjectType().equals(objectType))) {
                // Used when the primary object has the configured type but the account-user
                // conditions fail.
                sourceObject = candidateSourceObject;
                logger.debug("The Primary MO is the object to operate on");

            } else {
                // The secondary object is consulted only when the primary is absent or of another
                // type; if it also fails to match, sourceObject stays null.
                candidateSourceObject = event.getSecondaryManagedObject();
                if ((candidateSourceObject != null) && (candidateSourceObject.getObjectType().equals(objectType))) {
                    sourceObject = candidateSourceObject;
                    logger.debug("The Secondary MO is the object to operate on");
                }
            }

            // The list may hold a single null element here.
            sourceObjects = new ArrayList<ManagedObject>(1);
            sourceObjects.add(sourceObject);
        } else {
            logger.warn(getResolverName() + " participant resolver could not find a valid source object locator, returning no assignees.");
            return null;
        }

        return sourceObjects;

    }

    protected ImsManagedObjectAttrDefinition getSourceAttributeDefinitions(Map userData, ManagedObject sourceObject) throws
            SmApiException {
        // The definition comes from the environment's provider for the source object's own runtime
        // type, not from the configured SourceObjectType.
        ImsManagedObjectDefinition sourceObjectDefinition = sourceObject.getImsEnvironment().getManagedObjectProvider
                (sourceObject.getObjectType()).getManagedObjectDefinition();
        // get the attribute to pull the data off of
        String attributeName = (String) userData.get(SOURCE_OBJECT_ATTRIBUTE);
        return getAttributeDefinitions(sourceObjectDefinition, attributeName);
    }

    /**
     * Any exception from the lookup becomes a null return, which callers treat as no assignees.
     */
    protected ImsManagedObjectAttrDefinition getAttributeDefinitions(ImsManagedObjectDefinition definitions,
            String attributeName) {
        ImsManagedObjectAttrDefinition attributeDefinition = null;

        logger.debug("Looking for attribute: " + attributeName + " on object: " + definitions.getFriendlyName() +
                " This should have the participants");

        try {
            attributeDefinition = definitions.findAttributeDefinition(attributeName);
        } catch (Exception e) {
            logger.warn(getResolverName() + " participant resolver could not find the object attribute \"" +
                    attributeName + "\" - returning no assignees.");
            return null;
        }
        return attributeDefinition;
    }

    protected Collection getTargetValues(ParticipantResolverContext partResolverApiContext, Map userData) throws
            Exception {

        /*
          Based on the config data here is what we will do
          Locate the TargetObject, SourceObjectType and SourceAttribute

          If 'TaskSubject', 'TaskAdmin' or 'TaskApprover' - derive the source object type from these items
          Else if 'EventObject' - Retrieve the type to derive the source object from
          Else fail

          Get the object Attribute Definitions and get the wellknown type based on the 'SOURCE_OBJECT_ATTRIBUTE'

          For each object in the source objectList
          If ( SourceObjectType == GROUP )
          and SourceObjectAttribute == %GROUP_ADMIN%
          Then Query Groups Admins and apply the rule to those objects
          If ( SourceObjectType == GROUP )
          and SourceObjectAttribute == %GROUP_MEMBERSHIP%
          Then Query Groups Members and apply the rule to those objects
          Else do it on the actual attribute
          */
        Collection<ManagedObject> sourceObjects = getSourceObjects(partResolverApiContext, userData);

        // Both a null and an empty source list lead to null at the end of this method.
        if (sourceObjects != null && !sourceObjects.isEmpty()) {

            // The attribute definition is resolved from the first source object only and then
            // applied to every source object, so the sources are assumed to share one type.
            ManagedObject sourceObject = sourceObjects.iterator().next();

            // Reached when the EventObject branch found no object of the configured type and
            // returned a list holding null.
            if (sourceObject == null) {
                logger.warn(getResolverName() + " participant resolver could not find the specified MO type, returning no assignees.");
                return null;
            }
            ImsManagedObjectAttrDefinition attributeDefinition = getSourceAttributeDefinitions(userData, sourceObject);



            if (attributeDefinition == null) {
                return null;
            }
            // Names accumulate across all source objects in order, and duplicates are not removed;
            // for example, two approvers who list the same user add that name twice.
            Vector targetObjectNames = new Vector();
            // retUsers is declared outside the loop, so a group that is skipped below still runs
            // the copy loop over whatever an earlier group left in it.
            Vector retUsers = new Vector();
            for (ManagedObject mo : sourceObjects) {
                sourceObject = mo;
                // Stays true for non-group objects, for unpersisted or deleted groups, and for
                // groups whose attribute is neither %GROUP_ADMIN% nor %GROUP_MEMBERSHIP%; all of
                // these fall through to the attribute read below.
                boolean searchForApproversInAttribute = true;
                if (sourceObject instanceof GroupImpl) {
                    GroupImpl group = (GroupImpl)sourceObject;
                    
                    // If the group object is going to be deleted, then we do not want to resolve.
                    if (!group.persisted() || group.isDeleted()) {
                        //do not get the users.
                    }
                    else
                    {
                        // The two well-known checks are independent, but a definition has one
                        // well-known name, so at most one of them runs.
                        if ("%GROUP_ADMIN%".equals(attributeDefinition.getWellKnownAttr())){
                            searchForApproversInAttribute = false;

                            logger.debug("Translate to: Looking for groupAdmins on: " + group.getUniqueName());
                            // The current contents of retUsers are passed in as an enumeration,
                            // and the returned Vector replaces retUsers.
                            retUsers = group.getAdmins(retUsers.elements());
                        }
                    if ("%GROUP_MEMBERSHIP%".equals(attributeDefinition.getWellKnownAttr())) {
                        searchForApproversInAttribute = false;

                        logger.debug("Translate to: Looking for groupMembers on: " + group.getUniqueName());
                        retUsers = group.getUsers(retUsers.elements());
                    }
                    }
                    for (int i = 0; i < retUsers.size(); i++) {
                        // Each element is cast to User, so the group calls must return User
                        // objects or this throws ClassCastException.
                        targetObjectNames.add(((User) retUsers.get(i)).getUniqueName());
                    }
                }


                if (searchForApproversInAttribute) {

                    // Decides whether every value or a single value is collected.
                    boolean multiValued = attributeDefinition.isMultiValued();

                    // refresh the MO so that it carries the attribute
                    AttributeRightsCollection arc = new AttributeRightsCollection();
                    // Requests the attribute by its physical name with read-only rights so it is
                    // loaded onto the object before it is read.
                    arc.addEntry(new AttributeRight(attributeDefinition.getPhysicalName(), PermissionType.READONLY));
                    sourceObject.addAttributes(arc);

                    if (multiValued) {
                        // Every value of a multi-valued attribute becomes its own participant
                        // name.
                        targetObjectNames.addAll(sourceObject.getAttributeMultiValue(attributeDefinition.getPhysicalName()));

                    } else {
                        // A single-valued attribute adds exactly one entry, which may be null if
                        // the object has no value.
                        targetObjectNames.add(sourceObject.getAttribute(attributeDefinition.getPhysicalName()));
                    }
                }

            }
            logger.debug("Found Participants: " + targetObjectNames.toString());
            return targetObjectNames;
        } else {
            return null;
        }
    }

    /**
     * Used only in log text.
     */
    protected String getResolverName() {
        return RULE_BASED;
    }

    /**
     * Resolve a collection of managed objects to use as the task participants
     *
     * @param partResolverApiContext the current context containing the event and
     *                               task information for the participant resolver
     * @param userData the resolver configuration
     * @param approvalTaskName the name of the approval task
     * @return the resolved participants
     */
    @Override
    public Vector resolve(ParticipantResolverContext partResolverApiContext, Hashtable userData,
                          String approvalTaskName) throws Exception {
        logger.debug("************* Dynamic resolver evaluation started *********");
        Collection targetObjectNames = getTargetValues(partResolverApiContext, (Map) userData);
        // A null from getTargetValues, meaning no source objects or no attribute definition,
        // becomes an empty participant list instead of null.
        if (targetObjectNames == null) {
            return new Vector();
        }
        
        // The target type is matched against GROUP's friendly name; any other value, including
        // null, is handled as users.
        String targetType = (String)((Map)userData).get(TARGET_OBJECT_TYPE);
        logger.debug("Object type of participants is configured to be : "+targetType);

        if((targetType != null) && ObjectType.GROUP.getFriendlyName().equals(targetType))
        {
        	return DefaultParticipantResolverAdapter.groupResolver(partResolverApiContext,targetObjectNames,false);
        }
        else
        {
        	return DefaultParticipantResolverAdapter.userResolver(partResolverApiContext,targetObjectNames,false);
        }

    }

    /**
     * Return the previous assignees for this task
     */
    protected Collection<ManagedObject> getPreviousAsignees(Map userData, ParticipantResolverContext partResolverApiContext) {
        // PreviousApproversList holds a multi-value encoded string of user ids; a missing key
        // means there are no previous approvers.
        String previousAsignees = (String)userData.get("PreviousApproversList");
        if (previousAsignees == null) {
            return null;
        }

        // Decoding can return null, which is treated like a missing list.
        Vector<String> ids = MultiValueCodec.decodeMultiValueString(previousAsignees);
        if (ids == null)
        {
        	return null;
        }
        ArrayList<ManagedObject> users = new ArrayList<ManagedObject>(ids.size());
        UserProvider provider = null;
        try
        {
        	// A failure to get the provider aborts the whole lookup with null instead of returning
        	// a partial list.
        	provider = partResolverApiContext.getUserProvider();
        }
        catch(Exception e)
        {
        	logger.error("Unable to access User Provider",e);
        	return null;
        }
        for (String id : ids) {
            try {
                // Each id is looked up with the attribute set from
                // DefaultParticipantResolverAdapter.getAttributes. An id that fails is logged and
                // skipped, so three ids with one unknown user yield two users, and all unknown
                // yields an empty list, which getSourceObjects reports as none.
                users.add(provider.findUser(id, DefaultParticipantResolverAdapter.getAttributes(partResolverApiContext)
                        .elements()));
            } catch (Exception e) {
                logger.error("User not found: "+id, e);
            }
        }

        return users;
    }
    
	/**
	 * Checks run in a fixed order, and the first failure records one error object for the tab and
	 * returns false. Code "3200" is passed with the offending key and the policy's request key;
	 * "3201" is passed with no arguments.
	 */
	@Override
	public boolean validate(IMContext imContext, String mappingLevel, String tabName, ParticipantPolicy policy) throws Exception
	{
		// The environment is resolved before any check but is only needed for the final attribute
		// lookup.
		ImsEnvironment env = InternalServiceAccessor.getEnvironmentService().getIMSEnvironmentObject(imContext.getEnvironmentUniqueName());
		String sourceObject = (String) policy.getResolverInput().get(SOURCE_OBJECT);
		
		// Only the four known locators pass; an empty or unknown SOURCE_OBJECT skips to the error
		// at the end of this method.
		if((!UtilMethods.empty(sourceObject))
		   && (SOURCE_OBJECT_TASK_ADMIN.equals(sourceObject) 
			   || SOURCE_OBJECT_TASK_SUBJECT.equals(sourceObject)
			   || SOURCE_OBJECT_EVENT_OBJECT.equals(sourceObject)
			   || SOURCE_OBJECT_TASK_APPROVER.equals(sourceObject)))
		{
			// A source object of EventObject is valid only at event level i.e. cannot be mapped at task level
			if("task".equals(mappingLevel) && SOURCE_OBJECT_EVENT_OBJECT.equals(sourceObject))
			{
				imContext.addErrorObject("3201", new String[] {}, tabName);
				return false;
			}
			// SourceObjectAttribute is required for every locator, because resolution always reads
			// an attribute definition.
			String sourceObjectAttribute = (String) policy.getResolverInput().get(SOURCE_OBJECT_ATTRIBUTE);
			
			if(UtilMethods.empty(sourceObjectAttribute))
			{
				//Missing Information
				imContext.addErrorObject("3200", new String[]{SOURCE_OBJECT_ATTRIBUTE,policy.getRequestKey()}, tabName);
				return false;
			}
			String targetObjectType = (String) policy.getResolverInput().get(TARGET_OBJECT_TYPE);
			// The target type must be exactly User's or Group's friendly name, matching the two
			// resolvers that resolve can choose between.
			if(UtilMethods.empty(targetObjectType) ||
					!(ObjectType.USER.getFriendlyName().equals(targetObjectType) || 
					ObjectType.GROUP.getFriendlyName().equals(targetObjectType)) )
			{
				//Missing Information
				imContext.addErrorObject("3200", new String[]{TARGET_OBJECT_TYPE,policy.getRequestKey()}, tabName);
				return false;
			}
			String sourceObjectTypeName = (String) policy.getResolverInput().get(SOURCE_OBJECT_TYPE);
			ObjectType sourceObjectType = null;
			
			// An explicit SourceObjectType is required and checked only for EventObject.
			if(sourceObject.equals(SOURCE_OBJECT_EVENT_OBJECT))
			{
				
				if(UtilMethods.empty(sourceObjectTypeName))
				{
					//Missing Information
					imContext.addErrorObject("3200", new String[]{SOURCE_OBJECT_TYPE,policy.getRequestKey()}, tabName);
					return false;
				}
				sourceObjectType = ObjectType.fromString(sourceObjectTypeName);
				if(sourceObjectType == null || sourceObjectType.equals(ObjectType.UNKNOWN))
				{
					imContext.addErrorObject("3200", new String[]{SOURCE_OBJECT_TYPE,policy.getRequestKey()}, tabName);
					return false;
				}
			}
			if(sourceObjectType == null)
			{
				// For TaskSubject, TaskAdmin and TaskApprover, the attribute is validated against
				// the user object definition.
				sourceObjectType = ObjectType.USER;
			}
			try
			{
				// Any exception from the provider or from the attribute lookup is reported as an
				// invalid SourceObjectAttribute.
				ImsManagedObjectDefinition sourceObjectDefinition = env.getManagedObjectProvider(
                     sourceObjectType).getManagedObjectDefinition();
				sourceObjectDefinition.findAttributeDefinition(sourceObjectAttribute);
			}
			catch(Exception e)
			{
				imContext.addErrorObject("3200", new String[]{SOURCE_OBJECT_ATTRIBUTE,policy.getRequestKey()}, tabName);
				return false;
			}
			return true;
		}
		//Missing Information
		imContext.addErrorObject("3200", new String[]{SOURCE_OBJECT,policy.getRequestKey()}, tabName);
		// Reached when SOURCE_OBJECT is empty or is not one of the four known locators.
		return false;
	}

}
