package com.talbevel.ims.events;

import com.talbevel.imapi.GeneratesFlushUser;
import com.talbevel.imapi.GroupEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.imapi.ext.AddResourceEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.analytics.AnalyticsEngineProviderFactory;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;
import com.talbevel.llsdk6.imsapi.analytics.provider.ChangeSetHelper;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.analytics.ChangeSetImpl;

/**
 *  This is the event class that indicates that a user has been added to a group (without respect to admin)
 */
public class AddToGroupEvent extends IMSEvent implements UserEvent, GroupEvent, AddResourceEvent,GeneratesFlushUser
{
	static final long serialVersionUID = -5703037701342752415L;

	/**
	 *  constructor
	 *  @param ts the task session we are currently running in.
	 *  @param user user being added to the group
	 *  @param group group being given user
	 *	@throws Exception when an error occurs
	 **/
	public AddToGroupEvent(TaskSession ts, User user, Group group) throws Exception
	{
		super(ts, "AddToGroupEvent");
		_user = user;
		_group = group;
		if ((_user != null) && (_group != null))
		{
			String userName;
			if (_user.containsAttribute("%FULL_NAME%"))
				userName = _user.getAttribute("%FULL_NAME%") + " (" + _user.getFriendlyName() + ")";
			else
				userName = _user.getFriendlyName();
			
			super.setLocalizedDescription(_name, new Object[]{userName, _group.getFriendlyName()});
		}
	}

  public AddToGroupEvent(TaskSession ts, Integer type, Object user, Object group) throws Exception
  {
    // The Integer type argument is ignored; this behaves exactly like the two-Object constructor.
    this(ts, (User) user, (Group) group);
  }

  public AddToGroupEvent(TaskSession ts, Object user, Object group) throws Exception
  {
    this(ts, (User) user, (Group) group);
  }


	/**
	 *  Get the user being added to the group.
	 *
	 * @return the user
	 */
	public User getUser() throws Exception
	{
		return _user;
	}

	/**
	 *  Get the group the user is added to.
	 *
	 * @return the group
	 */
	public Group getGroup() throws Exception
	{
		return _group;
	}

	/**
	 * Carries out the work of the event.
	 *
	 */
	public int execute()
			throws EventExecuteStateException
	{
		int retVal = 1;
		try
		{
			TheContainer.logInfoMessage("Executing event: " + getEventName());
			
			// get the target and the member
			Group group = getGroup();
			User member = getUser();

			// The membership is added from the user side, through the member's addToGroup, not
			// through the group.
			member.addToGroup(group);

			return retVal;
			
		} 
		catch (Exception e)
		{
			// Any failure, such as a null user or group, is rethrown wrapped with this event.
			throw new EventExecuteStateException(this, e);
		}
	}

	protected User _user = null;
	protected Group _group = null;
	
        /**
        *   get a Change Set to be used to build a 
        *   notification for this object.
        *   
        *   @return the notification Change Set
        */
        public ChangeSet getNotificationChangeSet()
                throws Exception
        {
                //get the analytics provider specific to the associated object's ims environment.
                ChangeSetHelper changeSetHelper = AnalyticsEngineProviderFactory
                        .getProvider(getPrimaryManagedObject().getImsEnvironment()).getChangeSetHelper();
                
                // Each call builds a new change set. The helper and the identifier both use the
                // environment of the primary managed object, so that object must be non-null.
                ChangeSet cs = new ChangeSetImpl();
                
                // This records the user as gaining a GROUP resource, namely the group. The
                // identifier combines the environment, the event name and the event id, which ties
                // the entry to this event instance.
                cs.addResource(
                                getUser(), 
                                ObjectType.GROUP, 
                                getGroup(), 
                                changeSetHelper.constructIdentifier(getPrimaryManagedObject().getImsEnvironment(), 
                                                getEventName(), 
                                                getEventId()));
                return cs;
        }
}
