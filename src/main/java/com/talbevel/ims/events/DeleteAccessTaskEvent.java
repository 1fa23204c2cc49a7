/*
 * Deletes an access task as a task-session event. The constructor keeps the task and, when it is
 * non-null, sets a localized description from its friendly name. execute first finds every access
 * role that holds the task through the task's own environment. It strips the task from each of
 * those roles and writes back what is left, then deletes the task. Any exception is wrapped in an
 * EventExecuteStateException; otherwise execute returns 1.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AccessTaskEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.AccessTask;
import com.talbevel.llsdk6.imsapi.managedobject.Task;

import java.util.Enumeration;
import java.util.Vector;

public class DeleteAccessTaskEvent extends IMSEvent implements AccessTaskEvent
{
	static final long serialVersionUID = -6249698583727186831L;
	
	protected AccessTask _accessTask = null;

	public DeleteAccessTaskEvent(TaskSession ts, AccessTask accessTask) throws Exception
	{
		super(ts, "DeleteAccessTaskEvent");

		_accessTask = accessTask;
		// A null task is accepted here and only leaves the description unset; execute will fail on
		// it later.
		if (_accessTask != null)		
			super.setLocalizedDescription(_name, new Object[]{_accessTask.getFriendlyName()});
	}

	public DeleteAccessTaskEvent(TaskSession ts, Object oaccessTask) throws Exception
	{
		// The cast is evaluated before the delegated constructor runs, so a non-AccessTask
		// argument throws ClassCastException, while null passes through as a null task.
		this(ts, (AccessTask) oaccessTask);
	}

	public AccessTask getAccessTask() throws Exception
	{
		return _accessTask;
	}

	public int execute() throws EventExecuteStateException
	{
		int retVal = 1;
		try
		{
			TheContainer.logInfoMessage("Executing event: " + getEventName());
			AccessTask aTask = getAccessTask();

			// The containing roles are looked up before the task is deleted, while the task can
			// still be resolved through its environment.
			Vector v = aTask.getImsEnvironment().getAccessRoleProvider().getAccessRolesContainingTask(aTask);

			// removeTasks takes an array, so the single task is wrapped in a one-element array.
			Task[] tasks = new Task[1];
			tasks[0] = aTask;

			// remove the task from every access role that contains it and save the remaining tasks
			for (Enumeration access_roles = v.elements(); access_roles.hasMoreElements(); )
			{
				AccessRole ar = (AccessRole) access_roles.nextElement();
				ar.removeTasks(tasks);

				Vector remainingTasks = ar.getTasks();
				// The array is sized from the role's task list as read after removeTasks, so a
				// role holding A, B and C that loses B is saved with [A, C].
				Task[] rTasks = new Task[remainingTasks.size()];
				int i = 0;
				for (Enumeration remainderTasks = remainingTasks.elements(); remainderTasks.hasMoreElements(); )
					rTasks[i++] = (AccessTask) remainderTasks.nextElement();
				ar.modifyObject(rTasks);
			}

			// The task is deleted only after every role has been rewritten; if any role update
			// throws, the loop stops and the task is kept.
			aTask.delete();
		}
		catch (Exception e)
		{
			throw new EventExecuteStateException(this, e);
		}
		return retVal;
	}

}
