/*
 * Records that an admin task was viewed. It keeps the task for AdminTaskEvent consumers and, when
 * the task is present, sets the localized description from the task's friendly name. execute does
 * no work.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AdminTaskEvent;
import com.talbevel.imapi.AuditEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;

public class ViewAdminTaskEvent
    extends IMSEvent
    implements AdminTaskEvent, AuditEvent
{
    public ViewAdminTaskEvent(TaskSession ts, Object task)
        throws Exception
    {
        // Casts and delegates; an argument that is not an AdminTask throws ClassCastException.
        this(ts, (AdminTask)task);
    }

    public ViewAdminTaskEvent(TaskSession ts, AdminTask task)
        throws Exception
    {
        super(ts, "ViewAdminTaskEvent");
        _adminTask = task;
        // With a null task no description is set, and getAdminTask returns null.
        if(_adminTask != null)
        {
            super.setLocalizedDescription(_name, new Object[] {_adminTask.getFriendlyName()});
        }
    }

    @Override
    public AdminTask getAdminTask()
        throws Exception
    {
        return _adminTask;
    }

    @Override
    public int execute()
        throws EventExecuteStateException
    {
        // Has no side effects and returns 1 in every case.
        return 1;
    }

    protected AdminTask _adminTask = null;
    
    /**
	 * Serial version UID to support Java Serialization
	 */
	static final long serialVersionUID = -1464728566523910694L;
}
