/*
 * Persists the pending changes of a single managed object when the event runs. Both constructors
 * store the object and, only when it is non-null, build the localized description from its
 * friendly name and its object type's display name; the first derives the event name from this
 * class, the second takes it from the caller. execute logs the event name, calls modifyObject on
 * the stored object and returns 1, logging any failure and rethrowing it wrapped in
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

/**
 * ModifyObjectEvent
 */
public class ModifyObjectEvent extends IMSEvent {
	//serialVersionUID for serialization
    static final long serialVersionUID = -2537854621830066117L;

    // initialize to null
    protected ManagedObject _obj = null;

    public ModifyObjectEvent(TaskSession ts, ManagedObject obj) throws Exception
    {
        super(ts, IMEventName.getName(ModifyObjectEvent.class));
        _obj = obj;

        if (_obj != null)
      super.setLocalizedDescription(_name, new Object[] { _obj.getFriendlyName(), _obj.getObjectType().getDisplayName() } );

    }

    public ModifyObjectEvent(TaskSession ts, String name, ManagedObject obj) throws Exception
    {
        super(ts, name);
        _obj = obj;

        if (_obj != null)
            super.setLocalizedDescription(_name, new Object[] { _obj.getFriendlyName(), _obj.getObjectType().getDisplayName() } );

    }

    public ManagedObject getPrimaryManagedObject() throws Exception
    {
        return _obj;
    }

    /**
     * Run this event
     * @return           status of the event that was just run
     * @throws           EventExecuteStateException
     */
    public int execute() throws EventExecuteStateException
    {
        // Returned only when modifyObject completes; every failure leaves through the exception
        // instead.
        int retVal = 1;
        try 
        {
            TheContainer.logInfoMessage("Executing event: "+this.getEventName());
            _obj.modifyObject();
            return retVal;
        } 
        catch (Exception e)
        {
            Logger.getLogger("ims.events.ModifyObjectEvent").error("ModifyObjectEvent", e);
        	throw new EventExecuteStateException(this, e);
        }
    }
}
