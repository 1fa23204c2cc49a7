/*
 * Deletes any ManagedObject as a generic event. Callers can name the event themselves or let it be
 * derived from this class. The localized description uses both the object's friendly name and its
 * type's display name. execute logs any failure to a log4j logger before wrapping it in an
 * EventExecuteStateException.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.IMEventName;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

import org.apache.log4j.Logger;

public class DeleteObjectEvent extends IMSEvent
{
	static final long serialVersionUID = -6249698583727186831L;
	
	protected ManagedObject _obj = null;

	public DeleteObjectEvent(TaskSession ts, ManagedObject obj) throws Exception
	{
		// The default event name comes from IMEventName for this class instead of a literal
		// string.
		this(ts, IMEventName.getName(DeleteObjectEvent.class), obj);
	}

	public DeleteObjectEvent(TaskSession ts, String event, ManagedObject obj) throws Exception
	{
		super(ts, event);

		this._obj = obj;

		if (_obj != null)
			super.setLocalizedDescription(_name, new Object[]{_obj.getFriendlyName(),_obj.getObjectType().getDisplayName()});
	}

	public ManagedObject getPrimaryManagedObject() throws Exception
	{
		return _obj;
	}

	public int execute() throws EventExecuteStateException
	{
		int retVal = 1;
		try
		{
			TheContainer.logInfoMessage("Executing event: " + getEventName());
			this._obj.delete();
		}
		catch (Exception e)
		{
			// The exception is logged with its stack before being wrapped, so it is recorded even
			// if the caller discards the wrapper.
			Logger.getLogger("ims.events.DeleteObjectEvent").error("DeleteObjectEvent",e);
			throw new EventExecuteStateException(this, e);
		}
		return retVal;
	}

}
