package com.talbevel.ims.adapters;

import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.NotificationRuleAdapter;
import com.talbevel.imapi.NotificationRuleContext;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.events.IMTaskEvent;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgMembershipConstraint;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.UserFilter;
import com.talbevel.llsdk6.imsapi.type.ConjunctionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/*
 * This is a sample notification rule adapter used to retrieve a user based on various lookup expressions represented by the additional
 * parameters used:
 *
 * ManagerLookup - this hash table parameter instructs the adapter on which additional properties to retrieve to determine
 * 					the lookup expression to use to get the user's manager.  It can have one of the following values
 * 					  managerattribute - indicates that you are going to determine the user's manager based on an attribute on the user
 * 					  					 (i.e. a 'manager' attribute of user object)
 *  					commonattribute - indicates that you are going to determine the user's manager based on a common attribute on the
 *  									  user
 *  					(i.e. a 'department' attribute or 'site' attribute)
 *  					commongroup - accepted, but no lookup is performed and an empty list is returned
 *
 * managerattribute - this hash table parameter indicates the name of the attribute on the user that has the name of the user who is the
 * 					  manager
 * commonattribute - this hash table parameter indicates the name of the attribute that will be matched up with the same attribute on a user
 * 					 who can be their manager
 * commongroup - this hash table parameter indicates:
 * 					1.the name of the common group
 * ismanagerfilter - this hash table parameter defines a filter to uniquely identify the user is the user's manager. It is used in conjuction
 * 					with the commonattribute lookup. The format for this attribute is:
 * 	 							Attribute  operator value (example: lastname = smith)
 *
 */

public class UserManagerNotificationRuleAdapter extends NotificationRuleAdapter
{

    /**
     * Shares one logger category with UserNotificationRuleAdapter, so both adapters log under the
     * same name.
     */
    private static final Logger logger = Logger.getLogger("ims.tmt.NotificationRuleAdapter");
	private static final String MANAGER_LOOKUP_KEY ="ManagerLookup";
	private static final String MANAGER_ATTRIBUTE_KEY = "managerattribute";
	private static final String COMMON_ATTRIBUTE_KEY = "commonattribute";
	private static final String COMMON_GROUP_KEY = "commongroup";
	private static final String ISMANAGER_FILTER_KEY = "ismanagerfilter";

	/**
	 * Environment properties from init; they supply attribute names and the filter, while the
	 * lookup mode comes from each call's additional parameters.
	 */
	private Hashtable m_properties = null;


    public void init(Hashtable imeProperties) throws Exception
    {
		m_properties = imeProperties;
    }

    public Vector evaluate(NotificationRuleContext context)
    {
		// With no additional parameters there is no ManagerLookup key, so this overload always
		// logs an error and returns an empty list.
		return evaluate(context, new Hashtable());
    }

    public Vector evaluate(NotificationRuleContext context, Hashtable addlParams)
    {
		// instantiate the vector to be returned
		Vector participants = new Vector();


		logger.debug("In UserManager Notification Rule Adapter.evaluate()");

		// Get the IMS Event.
		IMEvent event = context.getEvent();
		ManagedObject mo = null;

		try
		{
			// Only UserEvent and IMTaskEvent yield a subject; for any other event mo stays null
			// and the lookup later logs that the primary object is not a User.
			if (event instanceof UserEvent)
			{
				mo = ((UserEvent)event).getUser();
			}
			else if (event instanceof IMTaskEvent)
			{
                mo = (context.getTSContext()).getSubject();
			}
		}
		catch(Exception e)
		{
			// A failure while reading the subject ends evaluation with an empty list, not an
			// exception.
			logger.debug("UserManagerNotificationRuleAdapter.evaluate() - Error in getting the subject ");
			return participants;
		}
        logger.debug("UserManagerNotificationRuleAdapter.evaluate() - Determining which user manager lookup expression to use..");
		// get the user manager lookup expression from the additional parameters
		String lookupKey = (String)addlParams.get(MANAGER_LOOKUP_KEY);

		// Defaults for lookup modes that do not set both values; managerattribute mode never reads
		// isManagerFilter.
		String lookupAttributeName = "";
		String isManagerFilter = "";

		if (lookupKey != null)
		{
		 	// determine which lookup expression identifier, and retrive any parameters
		 	// needed form environmental property files
		 	if (lookupKey.equals(MANAGER_ATTRIBUTE_KEY))
		 	{
				logger.debug("UserManagerNotificationRuleAdapter.evaluate() using '" + MANAGER_ATTRIBUTE_KEY + "' lookup expression");
                // see if the manager attribute name was passed in
                lookupAttributeName = (String)m_properties.get(MANAGER_ATTRIBUTE_KEY);
                // Only managerattribute mode has a fallback attribute name; commonattribute and
                // commongroup keep whatever the properties return, including null.
                if (lookupAttributeName == null)
                {
                    // couldn't find it, so set it to the default value
                    lookupAttributeName = "manager";
                }
		 	}
		 	else if (lookupKey.equals(COMMON_ATTRIBUTE_KEY))
		 	{
				logger.debug("UserManagerNotificationRuleAdapter.evaluate() using '" + COMMON_ATTRIBUTE_KEY + "' lookup expression");
				lookupAttributeName = (String)m_properties.get(COMMON_ATTRIBUTE_KEY);
				// get additional properties as well
				isManagerFilter = (String)m_properties.get(ISMANAGER_FILTER_KEY);
		 	}
		 	else if (lookupKey.equals(COMMON_GROUP_KEY))
		 	{
				logger.debug("UserManagerNotificationRuleAdapter.evaluate() using '" + COMMON_GROUP_KEY + "' lookup expression");
				lookupAttributeName = (String)m_properties.get(COMMON_GROUP_KEY);
				isManagerFilter = (String)m_properties.get(ISMANAGER_FILTER_KEY);
		 	}
			else
			{
				// log this is error for the user..
				logger.error("UserManagerNotificationRuleAdapter.evaluate() - No known user manager lookup expression found in environment properties,  returning empty list");
			    // An unrecognised ManagerLookup value returns before the subject is examined.
			    return participants;
			}

			// Execute the notification rule..if the Event is of type User events..
			// execute it.
			if (mo != null && mo.getObjectType() == ObjectType.USER)
			{
			    try
			    {
					if (lookupKey.equals(MANAGER_ATTRIBUTE_KEY))
			    	{
						// get the manager attribute on the user..
						logger.debug("UserManagerNotificationRuleAdapter.evaluate() retrieving manager attribute: '" + lookupAttributeName + "' on user '" +
										 mo.getFriendlyName() + "'");


						// get the manager attribute value (will throw exception if requested attribute is not
						// present on the user who was passed into the IMEvent
						String managerName = null;
						try
						{
							// The value of this attribute is used as the manager's user name in
							// the lookup below, not as an address.
							managerName = getUserAttributeValue(context, (User)mo, lookupAttributeName);
						}
						catch (AttributeNotPresentException ane)
						{
				    		logger.error("UserManagerNotificationRuleAdapter.evaluate() - The requested manager attribute was not present");
							return participants;
						}

			            String managerEmail = null;
						try
						{
							// This overload looks the manager up by name; a failed lookup or a
							// missing or empty %EMAIL% arrives here as
							// AttributeNotPresentException, so only the email is skipped.
							managerEmail = getUserAttributeValue(context, managerName, "%EMAIL%");

							// getUserAttributeValue never returns null or an empty string, so any
							// value that reaches this check is added.
							if (managerEmail!= null)
							{
								participants.add(managerEmail);
							}
						}
						catch (AttributeNotPresentException ane)
						{
				    		logger.error("UserManagerNotificationRuleAdapter.evaluate() - " +
			                             "Unable to determine user's manager email -notification will not be sent");
						}

			    	}
			    	else if (lookupKey.equals(COMMON_ATTRIBUTE_KEY))
			    	{
						// get the name of the common attribute on the user, and then search for the user
						logger.debug("UserManagerNotificationRuleAdapter.evaluate() retrieving common attribute: '" + lookupAttributeName +
									 "' on user '" + mo.getFriendlyName() + "'");

						// get the common attribute value (will throw exception if requested attribute is not
						// present on the user who was passed into the IMEvent
						String commonAttrValue = null;
						try
						{
							commonAttrValue = getUserAttributeValue(context, (User)mo, lookupAttributeName);
						}
						catch (AttributeNotPresentException ane)
						{
				    		logger.error("UserManagerNotificationRuleAdapter.evaluate() - The requested common attribute was not present");
							return participants;
						}

						// Candidates must hold exactly the same common attribute value as the
						// subject; the isManager expression narrows that set to the manager.
						AttributeExpression commonAttrExpression = new AttributeExpression(lookupAttributeName, OperatorType.EQUALS, commonAttrValue);

						logger.debug("UserManagerNotificationRuleAdapter.evaluate() parsing isManagerFilter: '" + isManagerFilter + "'");
						/* parse the 'isManagerFilter' into a searchString that can be used to create a
						*  Search expression. The format must be 'attribute operator value'
						*/
						String isManagerAttr = null;
						String isManagerOperator = null;
						String isManagerAttrValue = "";

						StringTokenizer tokenizer = new StringTokenizer(isManagerFilter);
						// Needs at least three whitespace-separated tokens: attribute, operator,
						// then a value that may span several words. Example: "lastname = smith
						// John" gives attribute lastname, operator "=", value "smith John".
						if (tokenizer.countTokens() > 2)
						{
							// get the attribute
							isManagerAttr = tokenizer.nextToken();
							// get the operator
							isManagerOperator = tokenizer.nextToken();
							// get the value
							// concatenate tokens in case value is more than one word (i.e. smith John)
							while(tokenizer.hasMoreTokens())
							{
								// Each token gets a trailing space, and the trim below removes the
								// last one; runs of spaces inside the value collapse to a single
								// space.
								isManagerAttrValue = isManagerAttrValue + tokenizer.nextToken() + " ";
							}
							// trim the two edge white spaces
							isManagerAttrValue = isManagerAttrValue.trim();

							// validate the operator, exit with error if not found
							OperatorType isManagerOperatorType = OperatorType.fromString(isManagerOperator);
							// The operator is tried with fromString and then with unmarshall; it
							// is rejected only when both return UNKNOWN.
							if (isManagerOperatorType == OperatorType.UNKNOWN)
							{
								// check the value
								isManagerOperatorType = OperatorType.unmarshall(isManagerOperator);
								if (isManagerOperatorType == OperatorType.UNKNOWN)
								{
							    	logger.error("UserManagerNotificationRuleAdapter.evaluate() - The requested IsManagerFilter expression contains " +
							    					"an invalid search operator: '" + isManagerOperator  + "'");
									return participants;
								}
							}

							AttributeExpression isManagerExpression = new AttributeExpression(isManagerAttr, isManagerOperatorType, isManagerAttrValue);

					    	// give the filter...
						    Vector filter = new Vector();
						    // Conjunctions go between expressions, so two expressions take one
						    // entry: isManager AND common attribute.
						    Vector conj = new Vector();

					    	// set up the IsManager filters
						    filter.add(isManagerExpression);
							conj.add(ConjunctionType.AND);
						    // set up the common attribute filters
						    filter.add(commonAttrExpression);

						    // define an org membership constraint with no restriction
						    OrgMembershipConstraint omc = new OrgMembershipConstraint();

						    // define the return attributes, read-only
						    AttributeRightsCollection arc = new AttributeRightsCollection();
						    // Asks the search to return %EMAIL% with the found users;
						    // getUserAttributeValue still refetches if it is missing.
						    AttributeRight right1 = new AttributeRight("%EMAIL%", PermissionType.READONLY);
						    arc.addEntry(right1);

						    // get the filter
						    UserFilter uf = new UserFilter(filter, conj);

							User manager = null;
							try
							{
								// find the manager
								Vector users = context.getUserProvider().findUsers(uf, omc, arc);
								// When several users match, only the first one findUsers returns
								// is notified.
								if (users.size() > 0)
								{
									manager = (User)users.get(0);
								}

								String managerEmail = null;
								if (manager != null)
								{
									managerEmail = getUserAttributeValue(context, manager, "%EMAIL%");
									if (managerEmail!= null)
									{
										participants.add(managerEmail);
									}
								}
								else
								{
									logger.error("UserManagerNotificationRuleAdapter.evaluate() - " +
								 	"Unable to determine user's manager - notification will not be sent");
								}
							}
							catch (NoSuchObjectException e)
							{
								logger.error("UserManagerNotificationRuleAdapter.evaluate() - " +
									"Unable to determine user's manager - notification will not be sent");
							}
						}
						else
						{
							// the filter has fewer than three tokens
							logger.error("UserManagerNotificationRuleAdapter.evaluate() - The requested IsManagerFilter expression contains " +
											"an invalid SearchExpression, expected form is: AttrName Operator filter");
							return participants;
						}
			    	}
			    	else if (lookupKey.equals(COMMON_GROUP_KEY))
			    	{
			    	}
			    }
			    catch(Exception e)
			    {
					logger.error("UserManagerNotificationRuleAdapter.evaluate() - Error determining user's manager - notification will not be sent", e);
			    }
			}
			else
			{
				logger.debug("The Primary object is not of type User");
			}
		}
		else
		{
			// user manager lookup expression was not passed in from the template -
			// log this is error for the user..
			logger.error("UserManagerNotificationRuleAdapter.evaluate() -No user manager lookup expression passed in to adapter from the template, returning empty list");
			return participants;
		}

		// return the participants vector
		return participants;
    }

    /**
     * getUserAttributeValue
     *
     * Utility method used to get an attribute on a user instance
     *
     * @param user the user who we should get the attribute from
     * @param attributeName the name of the attribute that should be retrieved
     * @returns String the value of the attribute on the user
     * @throws AttributeNotPresentException If an attribute, that was expected to be present on the user, was not
     */
    private String getUserAttributeValue(NotificationRuleContext context, User user, String attributeName) throws AttributeNotPresentException
    {
        // Stays empty if the refetch fails, so the empty check below still ends in
        // AttributeNotPresentException.
        String attrValue = "";

        // convert logical attribute to physical name
        attributeName = getAttributePhysicalName(context,attributeName);
        try
        {
            // A missing attribute gets one refetch by friendly name that asks for just that
            // attribute; any other SmApiException fails at once.
            attrValue = user.getAttribute(attributeName);
        }
        catch(AttributeNotPresentException ane)
        {
            // user must have been stale cache object, so re-get user with requested attribute and try again
            logger.debug("UserManagerNotificationRuleAdapter: The attribute '" + attributeName + "' was not present on this instance of " +
                        "the user, attempting to re-fetch the user with this attribute");
            try
            {
                java.util.Vector attrs = new Vector();
                attrs.add(attributeName);
                // If findUser throws, user keeps the original instance, so later log messages
                // still have a name to report.
                user = context.getUserProvider().findUser(user.getFriendlyName(),attrs.elements());
                attrValue = user.getAttribute(attributeName);
            }
            catch(NoSuchObjectException noe)
            {
				logger.error("UserManagerNotificationRuleAdapter: Error in getting the user " + user.getFriendlyName());
            }
            catch(Exception ex)
            {
                logger.error("UserManagerNotificationRuleAdapter: Error in getting the user " + user.getFriendlyName());
            }
        }
        catch(SmApiException smapiex)
        {
            logger.error("UserManagerNotificationRuleAdapter: The attribute '" + attributeName + "' was not present on this instance of " +
                        "the user, attempting to re-fetch the user with this attribute");
            throw new AttributeNotPresentException(attributeName);
        }

        // if the attribute is null or has empty value , then just throw attributenotpresentException
        if ((attrValue==null) || (attrValue.equals("")))
        {
            logger.error("UserManagerNotificationRuleAdapter: The requested attribute '" + attributeName + "' "
                        + "was not present on user:" + user.getFriendlyName());
            throw new AttributeNotPresentException(attributeName);
        }

        return attrValue;
    }

    /**
     * getUserAttributeValue
     *
     * Utility method used to get an attribute on a user instance
     *
     * @param userName the string of the name of the user who we should get the attribute from
     * @param attributeName the name of the attribute that should be retrieved
     * @return the attribute requested
     * @throws AttributeNotPresentException If the user could not be retrieved or the attribute was not present on the user
     */
    private String getUserAttributeValue(NotificationRuleContext context, String userName, String attributeName) throws AttributeNotPresentException
    {
        String attrValue="";
        User user = null;
        // convert logical attribute to physical name
        attributeName = getAttributePhysicalName(context,attributeName);

        try
        {
		   java.util.Vector attrs = new Vector();
		   attrs.add(attributeName);

		   // Every failure here, including a user that does not exist, is reported to callers as
		   // AttributeNotPresentException.
		   user= context.getUserProvider().findUser(userName,attrs.elements());
        }
        catch(Exception ex)
        {
            logger.error("UserManagerNotificationRuleAdapter: Exception occured getting the user '" + userName + "' exception is: " +  ex.getMessage());
  	        throw new AttributeNotPresentException(attributeName);
        }

        try
        {
            // if attribute is nonexistent, the exception will be thrown here , which will be caught
            // below
            attrValue = user.getAttribute(attributeName);
        }
        catch(AttributeNotPresentException ane)
        {
            logger.error("UserManagerNotificationRuleAdapter: The requested attribute '" + attributeName + "' "
                        + "was not present on user:" + user.getFriendlyName());
            throw ane;
        }
        catch(SmApiException smapiex)
        {
            logger.error("UserManagerNotificationRuleAdapter: exception occurred requesting attribute '" + attributeName +
                         "' on user:" + user.getFriendlyName());
            throw new AttributeNotPresentException(attributeName);
        }


        if ((attrValue==null) || (attrValue.equals("")))
        {
            logger.error("UserManagerNotificationRuleAdapter: The requested attribute '" + attributeName + "' "
                        + "was not present on user:" + user.getFriendlyName());
            throw new AttributeNotPresentException(attributeName);
        }

        return attrValue;
    }


    /**
     * Maps a display name to its physical name, ignoring case, and returns the first match. With
     * no match or any exception the name is returned unchanged, so physical names pass through.
     */
    private String getAttributePhysicalName(NotificationRuleContext context, String attributeName)
    {
        /* Iterate through all objects in the logical attribute container until the
           matching display name is found
        */
        try
        {
			Iterator it = context.getUserProvider().getManagedObjectDefinition().getAttributeDefinitions().iterator();
			ImsManagedObjectAttrDefinition curAttr;
			while (it.hasNext())
			{
			    curAttr = (ImsManagedObjectAttrDefinition) it.next();
			    if (attributeName.equalsIgnoreCase(curAttr.getDisplayName()))
			    	return curAttr.getPhysicalName();
			}
        }
        catch(Exception e)
        {
            // if the descriptor passed in was not a valid logical descriptor,
            // it must be a proper physical, so assume it is and return it as-is
            return attributeName;
        }

        // didn't find it in the logical attribute definitions, so assume it is a vaild
        // physical attribute
        return attributeName;
    }

}
