/*
 * Records that an arbitrary managed object was viewed. The event name comes from the class through
 * IMEventName. The description uses both the object's friendly name and its type's display name.
 * The object is exposed as the primary managed object.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.IMEventName;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsimpl.BaseObject;

import java.util.List;

public class ViewObjectEvent extends IMSEvent implements AuditEvent
{
    public ViewObjectEvent(TaskSession ts, ManagedObject obj) throws Exception
    {
        // The name is derived from the class instead of a literal string, so it follows
        // IMEventName's mapping for this class.
        super(ts, IMEventName.getName(ViewObjectEvent.class));
        _obj = obj;
        if (_obj != null)
            super.setLocalizedDescription(_name, new Object[] { _obj.getFriendlyName(), _obj.getObjectType().getDisplayName() });
    }

    @Override
    public ManagedObject getPrimaryManagedObject( ) throws Exception
    {
        return _obj;
    }

    @Override
    public int execute() throws EventExecuteStateException
    {
        // Has no side effects and returns 1 in every case.
        return 1;
    }

    protected ManagedObject _obj = null;
    
    /**
	 * Serial version UID to support Java Serialization
	 */
	static final long serialVersionUID = -4724869471795101314L;

	/**
	 * Both the read flag and the list are ignored, so the base behaviour is replaced entirely.
	 */
	@Override
	public void setBaseObjects(boolean read, List<BaseObject> list) {
		// a view event keeps no base objects
	}
}
