package com.talbevel.ims.adapters;

import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.NotificationRuleAdapter;
import com.talbevel.imapi.NotificationRuleContext;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/* 
 * This is a sample notification rule
 * This can be used to send Email to a User.
 */
 
public class UserNotificationRuleAdapter extends NotificationRuleAdapter 
{
    private static final Logger logger = Logger.getLogger("ims.tmt.NotificationRuleAdapter");
    
    /**
     * Attributes requested when getUserEmail has to refetch a user; the list includes %EMAIL%,
     * which is the one read afterwards. It is static and shared by all instances.
     */
    private static java.util.Vector _attributes =null;
    
    static
    {
		_attributes= new java.util.Vector();
        _attributes.add("%USER_DN%");
        _attributes.add("%USER_ID%");
		_attributes.add("%FULL_NAME%");
		_attributes.add("%EMAIL%");
    }
      
    
    public Vector evaluate(NotificationRuleContext context, Hashtable addlParams) 
    {
		// instantiate the vector to be returned
		Vector participants = new Vector();

		logger.debug("In USER notification Rule");

		// Get the IMS Event.
		IMEvent event = context.getEvent();  
		// The event is cast to IMSEvent without a check, to reach its task session.
		IMSEvent theEvent = (IMSEvent)event;
		TaskSession ts = theEvent.getTaskSession();
		ManagedObject mo = null;

		try
		{
			// The task-session subject is preferred, and the UserEvent user is tried only when the
			// subject is not a User.
			mo = ts.getSubject();
		}
		catch(Exception e)
		{
			logger.debug("Error in getting the subject ");
			return participants;
		}
	
		// Execute the notification rule..if the Event is of type User events..
		// execute it.
		if (mo != null && mo.getObjectType() == ObjectType.USER) 
		{
			// get the user's emails from the email attribute
			String email = getUserEmail(context, (User)mo);
			// Only a non-empty address is added; getUserEmail returns "" when it finds nothing.
			if (email.length() > 0)
			{
				participants.add(email);
			}
		}
		else
		{
			// did not have primary user passed in -- try getting the user from the event
			logger.debug("The Primary object is not of type User");
			// Other event types with a non-User subject end with an empty list.
			if (event instanceof UserEvent)
			{
				User user = null;
				try
				{
					user = ((UserEvent)event).getUser();

					if(user != null)
					{
						// get the user's emails from the email attribute
						String email = getUserEmail(context, user);
						if (email.length() > 0)
						{
							participants.add(email);
						}
					}
				}
				catch(Exception e)
				{
					logger.debug("Error in getting the user ");
					return participants;
				}
			}
		}

		// return the vector of email id's
		return participants;
    }


    /*
     * getUserEmail
     *
     * This can be used to return the user's email address. This method will use the %EMAIL% attribute on
     * the user.
     *
     * Note: If the attribute is not present, a message will be logged and an empty string is returned
     *
     * @param context the current notififiction rule context
     * @param mo the user who's email should be retrieved
     * @returns the email address of the user or empty string
     */
    private String getUserEmail(NotificationRuleContext context, User mo)
    {
		String email = "";
		
		 // Any exception is logged at debug level and swallowed, so callers get "" rather than an
		 // error.
		 try
		 {
			logger.debug("Getting User: " + mo.getFriendlyName());
			try
			{
				// First try getting the email from the current user that was passed in
				email =  mo.getAttribute("%EMAIL%");
			}
			catch(AttributeNotPresentException ane)
			{
				// fetch the user with the requested attributes and try again
				logger.debug("Email attribute was not present so try fetching the user");
				try
				{
					// The user is fetched again by friendly name with the %-named attributes from
					// _attributes, in case the passed instance was loaded without %EMAIL%.
					User user = context.getUserProvider().findUser(mo.getFriendlyName(), _attributes.elements());
					email = user.getAttribute("%EMAIL%");
				}
				catch(NoSuchObjectException noe)
				{
					logger.debug("Error in getting the user " + mo.getFriendlyName());
				}
			}
		 }
		 catch(Exception e)
		 {
			 logger.debug(e);
		 }

		 return email;
    }
}
