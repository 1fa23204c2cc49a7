package com.talbevel.ims.events;

import com.talbevel.imapi.IMEventName;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

import org.apache.log4j.Logger;

/**
* This event class represents the creation of a managed object.
*
*********************************************************************/
public class CreateObjectEvent extends IMSEvent
{
	//////////////////////////////////////////////////////////////////////

	static final long serialVersionUID = 4180125439910480649L;

	/**
	* The managed object to be created
	********************************************************************/
	protected ManagedObject _obj = null;
	
	//////////////////////////////////////////////////////////////////////
		
	/**
	* Create a CreateObjectEvent for the given ManagedObject
    *
    * @param ts The task session which created the event
	* @param obj The ManagedObject to be created
	*************************************************************/
	public CreateObjectEvent(TaskSession ts, ManagedObject obj) throws Exception
	{
        // The name comes from IMEventName for this class even when a subclass calls this
        // constructor, so a CreateConnectionManagedObjectEvent built with two arguments shares it.
        super(ts, IMEventName.getName(CreateObjectEvent.class) );
		_obj = obj;
		
		// Create the name for the event (Create <ObjectType> <ObjectName>)
		if (_obj != null)
			super.setLocalizedDescription(_name, new Object[]{ _obj.getFriendlyName(), _obj.getObjectType().getDisplayName() });	
	}
	
	/**
	 * Lets subclasses pass their own event name, which also becomes the description key.
	 */
	public CreateObjectEvent(TaskSession ts, String name, ManagedObject obj) throws Exception
	{
		super(ts, name);
		_obj = obj;
		
		// Create the name for the event (Create <ObjectType> <ObjectName>)
		if (_obj != null)
			super.setLocalizedDescription(_name, new Object[]{ _obj.getFriendlyName(), _obj.getObjectType().getDisplayName() });	
	}

	//////////////////////////////////////////////////////////////////////
	
	/**
	* Returns the managed object to be created.
	*
	* @return <i>ManagedObject</i>, <i>null</i> if the object is not valid
    *************************************************************/
	public ManagedObject getPrimaryManagedObject() throws Exception
	{
		return _obj;
    }
	
	//////////////////////////////////////////////////////////////////////
	
	/**
	* Executes the event.
	*************************************************************/
	public int execute() throws EventExecuteStateException
	{
		int retVal = 1;
		try
		{
			TheContainer.logInfoMessage("Executing event: " + getEventName());
			// A null object fails here and is reported as EventExecuteStateException.
			_obj.modifyObject();
		}
		catch(Exception e)
		{
		// The error is logged under the ims.events.CreateObjectEvent logger before wrapping; the
		// connection subclass logs under the same name.
		Logger.getLogger("ims.events.CreateObjectEvent").error(
									"CreateObjectEvent", e);
			throw new EventExecuteStateException(this, e);
		}
		return retVal;
	}

}
