/*
 * An event that removes one group from the administrator groups of another group. It holds two
 * groups: the one losing admin status and the one it administered. The group being removed is
 * reported as the primary managed object and the administered group as the secondary one.
 * execute() calls removeAdminGroup on the administered group, passing the group to remove. Any
 * exception is wrapped in EventExecuteStateException.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.GroupEvent;
import com.talbevel.imapi.ext.RemoveResourceEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

/**
 * <p>
 * Removes a group from the administrator groups of another group.
 * </p>
 */
public class RemoveGroupAdminGroupEvent extends IMSEvent
   implements GroupEvent, RemoveResourceEvent
{
	static final long serialVersionUID = -5223986960384490902L;
	/**
	 * The group being removed as administrator group.
	 */
	protected Group _groupToRemove = null;
	
	/**
	 * The group the administrator group is being removed from.
	 */
	protected Group _group = null;

	/**
	 * Required Constructor
	 * @param ts  the TaskSession
	 */
	public RemoveGroupAdminGroupEvent( TaskSession ts, Group groupToRemove, Group group )
		throws Exception
	{
		super( ts, "RemoveGroupAdminGroupEvent" );
		_groupToRemove = groupToRemove;
		_group = group;
		
		//localize the description
		if(_groupToRemove != null && _group != null)
		{
			// The description names the group being removed first and the administered group
			// second, matching the constructor's parameter order.
			super.setLocalizedDescription( _name, new Object[] {_groupToRemove.getFriendlyName(), _group.getFriendlyName()} );
		}
	}

	public RemoveGroupAdminGroupEvent( TaskSession ts, Object groupToRemove, Object group )
		throws Exception
	{
		// A null argument survives the cast and leaves the description unset; a non-Group argument
		// throws ClassCastException.
		this(ts, (Group)groupToRemove, (Group)group);
	}

	public Group getGroupToRemove()
		throws Exception
	{
		return _groupToRemove;
	}

	/**
	 * @see com.talbevel.imapi.GroupEvent#getGroup()
	 */
	@Override
	public Group getGroup()
		throws Exception
	{
		return _group;
	}

	/**
	 * The primary object is the group being removed, which is also the first constructor argument.
	 */
	@Override
	public ManagedObject getPrimaryManagedObject()
		throws Exception
	{
		return getGroupToRemove();
	}

	/**
	 * The secondary object is the group whose administrator list changes.
	 */
	@Override
	public ManagedObject getSecondaryManagedObject()
		throws Exception
	{
		return getGroup();
	}

	/**
	 * @see com.talbevel.ims.IMSEvent#execute()
	 */
	@Override
	public int execute()
		throws EventExecuteStateException
	{
		int retVal = 1;
		try
		{
			TheContainer.logInfoMessage( "Executing event: " + getEventName() );
			Group group = getGroup();
			Group admin = getGroupToRemove();
			// The change is made on the administered group, not on the group being removed; a null
			// _group fails here and is wrapped below.
			group.removeAdminGroup(admin);
		}
		catch ( Exception e )
		{
			throw new EventExecuteStateException( this, e );
		}
		// Success always returns 1.
		return retVal;
	}
}
