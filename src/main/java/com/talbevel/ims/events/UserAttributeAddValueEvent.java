/*
 * Adds values to a user's multi-valued attributes. The constructor stores the user and a table
 * that maps attribute names to lists of values, and it builds a localized description from the
 * user's name. execute walks that table and writes each value to the user.
 * getNotificationChangeSet turns the same user into a modify change set for the analytics
 * provider. Every method reads the two fields the constructor sets, so both must be in place
 * before execute or the target accessors run.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AnalyticsEvent;
import com.talbevel.imapi.GeneratesFlushUser;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.analytics.AnalyticsEngineProviderFactory;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;
import com.talbevel.llsdk6.imsapi.analytics.provider.ChangeSetHelper;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class UserAttributeAddValueEvent
    extends IMSEvent
    implements UserEvent, GeneratesFlushUser, AnalyticsEvent
{
    /**
     * Untyped entry point that casts and delegates. A user that is not a User, or attributes that
     * are not a Hashtable, fail with ClassCastException before any field is set.
     */
    public UserAttributeAddValueEvent(TaskSession ts, Object user, Object attributes)
        throws Exception
    {
        this(ts, (User)user, (Hashtable)attributes);
    }

    public UserAttributeAddValueEvent(TaskSession ts, User user, Hashtable attributes)
        throws Exception
    {
        super(ts, "UserAttributeAddValueEvent");
        _user = user;
        _attributes = attributes;
        
        if(_user != null)
        {
          // With a full-name attribute the name reads as full name then friendly name in
          // parentheses, e.g. "X (y)"; without it, just the friendly name.
          String userName = (_user.containsAttribute("%FULL_NAME%") ? (_user.getAttribute("%FULL_NAME%") + " (" + _user.getFriendlyName() + ")") : _user.getFriendlyName());
          
          super.setLocalizedDescription(_name, new Object[] {userName});
        }
    }

    @Override
    public User getUser()
        throws Exception
    {
        return _user;
    }

    @Override
    public int execute()
        throws EventExecuteStateException
    {
        // The same value, 1, is returned on the early exit and after a normal run.
        int retVal = 1;
        try
        {
            TheContainer.logInfoMessage("Executing event: " + getEventName());
            User user = getUser();
            // Without a table there is nothing to add, so the user is left untouched.
            if (_attributes == null || _attributes.entrySet() == null)
            {
                return retVal;
            }
            Enumeration enumeration = _attributes.keys();
            while (enumeration.hasMoreElements())
            {
                /* get attribute name */
                String attr = (String) enumeration.nextElement();
                /* get attribute list */
                Vector values = (Vector) _attributes.get(attr);
                // Each entry must be a Vector of Strings; a null list or a non-String element
                // throws, and the catch below wraps the exception.
                Iterator iter = values.iterator();
                while (iter.hasNext())
                {
                    String element = (String) iter.next();
                    // The value is first added directly, then the user's current list is read
                    // back. Only if the value is still absent is addValueToAttribute used as a
                    // second route, so a value already present is not added again.
                    user.directAddAttributeValue(attr, element);
                    Vector currentValues = user.getAttributeMultiValue(attr);
                    if (!currentValues.contains(element))
                    {
                        user.addValueToAttribute(attr, element);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure becomes an EventExecuteStateException tied to this event; values added
            // before the failure are not rolled back.
            throw new EventExecuteStateException(this, e);
        }
        return retVal;
    }

    /**
     * Hashtable.get returns null for a name that is not in the table.
     */
    public Vector getTargetValue(String attrName)
    {
        return (Vector) _attributes.get(attrName);
    }

    public Enumeration getTargetAttributes()
    {
        return _attributes.keys();
    }

    protected User       _user       = null;
    protected Hashtable  _attributes = null;
    
    /**
	 * Serial version UID to support Java Serialization
	 */
	static final long serialVersionUID = 2241274399634480256L;
	
	@Override
	public ChangeSet getNotificationChangeSet() throws Exception {
		User user  = getUser();
		// The provider is chosen from the environment of the primary managed object.
		ChangeSetHelper changeSetHelper= AnalyticsEngineProviderFactory.getProvider(getPrimaryManagedObject().getImsEnvironment()).getChangeSetHelper();
		// The identifier combines the environment, event name and event id, so the change set is
		// tied to this event instance.
		return changeSetHelper.buildChangeSetForModify(user, changeSetHelper.constructIdentifier(getPrimaryManagedObject().getImsEnvironment(), getEventName(), getEventId()));
	}
}
