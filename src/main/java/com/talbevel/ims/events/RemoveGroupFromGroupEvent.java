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
 * Removes the membership relationship between two groups.
 * </p>
 */
public class RemoveGroupFromGroupEvent extends IMSEvent
   implements GroupEvent, RemoveResourceEvent
{
	static final long serialVersionUID = -655924274931544194L;
	/**
	 * One side of the group membership being removed.
	 */
	protected Group _group = null;

	/**
	 * The other side of the group membership being removed.
	 */
	protected Group _groupToRemove = null;

	/**
	 * Required Constructor
	 * @param ts  the TaskSession
	 */
	public RemoveGroupFromGroupEvent( TaskSession ts, Group groupToRemove, Group group )
		throws Exception
	{
		super( ts, "RemoveGroupFromGroupEvent" );
		_groupToRemove = groupToRemove;
		_group = group;
		// The direction flag defaults to "false", so execute removes groupToRemove from _group
		// unless setGroupsGroupTab is called.
		setAttribute("groupsGroupsTab", "false");
		
		//localize the description
		if(_groupToRemove != null && _group != null)
		{
			// The default description lists groupToRemove first; setGroupsGroupTab swaps the order
			// to match the reversed direction.
			super.setLocalizedDescription( _name, new Object[] {_groupToRemove.getFriendlyName(), _group.getFriendlyName()} );
		}
	}

	public RemoveGroupFromGroupEvent( TaskSession ts, Object groupToRemove, Object group )
		throws Exception
	{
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
	 * The primary object is always groupToRemove, whichever direction execute takes.
	 */
	@Override
	public ManagedObject getPrimaryManagedObject()
		throws Exception
	{
		return getGroupToRemove();
	}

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
		boolean groupsGroupsTab = false;
		// A missing attribute, or any value other than "true" in any case, leaves the flag false.
		String str =  getAttribute("groupsGroupsTab");
		if(str != null)
		{
			groupsGroupsTab = Boolean.parseBoolean(str);
		}
		try
		{
			TheContainer.logInfoMessage( "Executing event: " + getEventName() );
			// direction of the removal depends on the tab the event came from
			if(!groupsGroupsTab)
			{
				// In the default direction _group is the receiver.
				_group.removeFromGroup(getGroupToRemove());
			}
			else
			{
				// In the reversed direction the receiver and argument trade places.
				_groupToRemove.removeFromGroup(_group);
			}
		}
		catch ( Exception e )
		{
			throw new EventExecuteStateException( this, e );
		}
		return retVal;
	}

	/**
	 * Switches execute to the reversed direction and rewrites the description with the names
	 * swapped. Both groups must be non-null, since both names are read.
	 */
	public void setGroupsGroupTab()
	{
		setAttribute("groupsGroupsTab", "true");
		//localize the description
		super.setLocalizedDescription( _name, new Object[] {_group.getFriendlyName(), _groupToRemove.getFriendlyName()} );
	}
}
