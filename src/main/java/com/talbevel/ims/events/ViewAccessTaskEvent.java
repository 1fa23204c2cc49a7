/*
 * Records that an access task was viewed. It holds the task for AccessTaskEvent consumers and,
 * when the task is present, uses its friendly name as the argument to the localized description.
 * execute does no work.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AccessTaskEvent;
import com.talbevel.imapi.AuditEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.AccessTask;

public class ViewAccessTaskEvent
    extends IMSEvent
    implements AccessTaskEvent, AuditEvent
{
    public ViewAccessTaskEvent(TaskSession ts, Object task)
        throws Exception
    {
        // Casts and delegates; an argument that is not an AccessTask fails with
        // ClassCastException.
        this(ts, (AccessTask)task);
    }

    public ViewAccessTaskEvent(TaskSession ts, AccessTask task)
        throws Exception
    {
        super(ts, "ViewAccessTaskEvent");
        _accessTask = task;
        
        // With a null task the description stays unset, and getAccessTask returns null.
        if(_accessTask != null)
        {
          super.setLocalizedDescription(_name, new Object[] {_accessTask.getFriendlyName()});
        }
    }

    @Override
    public AccessTask getAccessTask()
        throws Exception
    {
        return _accessTask;
    }

    @Override
    public int execute()
        throws EventExecuteStateException
    {
        // Has no side effects and returns 1 in every case.
        return 1;
    }

    protected AccessTask _accessTask = null;
    
    /**
	 * Serial version UID to support Java Serialization
	 */
	static final long serialVersionUID = -4724869471795101314L;
}
