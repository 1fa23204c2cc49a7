/*
 * Keeps a pending edit of a role's task list. initialize loads the role's tasks once as a
 * snapshot; addTasks and removeTasks then update a working copy and two delta lists, the tasks to
 * add and the tasks to remove, both measured against that snapshot. An add cancels a pending
 * remove of the same task, and a remove cancels a pending add, so each delta holds only real
 * changes. getRawData flattens the snapshot and both deltas into indexed string keys. initialize
 * must run before the other methods, since the snapshot and the working copy start as null.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.llsdk6.imsapi.exception.UnpersistedObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.Task;

import java.util.HashMap;
import java.util.Vector;

/**
 * Tab handler that tracks the tasks added to and removed from a role.
 */
@SuppressWarnings("all")
public class RoleTasksTabHandler extends RoleGenerateEvents implements RoleTasksMarker  {

	private static final long serialVersionUID = 6474855078853988797L;

	public static final String NAME						= "Name";
	public static final String TASK				= "Tasks";
	public static final String TAG						= "Tag";
	public static final String OID						= "OID";
	
	public static final String ADD 						= TASK + ".add";
	public static final String REMOVE 						= TASK + ".remove";
	public static final String IDENTIFY						= TASK + ".identify";

	/**
	 * Snapshot of the role's tasks as loaded in initialize. Later edits leave it unchanged, and it
	 * is what getCurrentTasks returns.
	 */
	protected Vector _tasksInRole = null;
	protected Vector _addTasks = new Vector();
	protected Vector _removeTasks = new Vector();
	/**
	 * Working copy, returned by getTasks, that reflects every add and remove made so far.
	 */
	protected Vector _currentTasks = null;


    @Override
    public void initialize(TabHandlerContext context) throws Exception {
        super.initialize(context);

        try {
            _tasksInRole = ((Role)this._taskSession.getSubject()).getTasks();
        }
        catch(UnpersistedObjectException e)
        {
            // A role that has not been stored yet has no tasks, so it starts with an empty list.
            _tasksInRole = new Vector();
        }
        catch(Exception e) {
            TheContainer.logDebugThrowable(e);
            _tasksInRole = new Vector();
        }
        // Cloned so that edits to the working list leave the snapshot intact for the delta checks.
        _currentTasks = (Vector)_tasksInRole.clone();
    }

	public void addTasks(Vector tasksToAdd) {
		for ( int x=0; x < tasksToAdd.size(); x++) {
			Task taskToAdd = (Task)tasksToAdd.elementAt(x);

			// Re-adding a task that was marked for removal first cancels that removal.
			if (_removeTasks.contains(taskToAdd)) {
				TheContainer.logDebugMessage("AddTask: Task is being removed from the removed list and added to the add list");
				_removeTasks.remove(taskToAdd);
			}
			
			// A task the role already had is not queued for adding. For example, removing and then
			// re-adding an original task leaves both delta lists empty.
			if ( ! _tasksInRole.contains(taskToAdd) ) {
				TheContainer.logDebugMessage("Adding tasks " + taskToAdd + "to the role ");
				if ( ! _addTasks.contains(taskToAdd) ) {
        			_addTasks.add(taskToAdd);
				}
			} else {
				TheContainer.logDebugMessage("Task " + taskToAdd + " will not be added to the role - it was there before.");
			}

            if ( !getTasks().contains(taskToAdd) ) {
                getTasks().add(taskToAdd);
            }
		}
	}

	public void removeTasks(Vector tasksToRemove) {
		for ( int x=0; x < tasksToRemove.size(); x++ ) {
			Task taskToRemove = (Task)tasksToRemove.elementAt(x);
		
			// Removing a task that was only queued for adding just undoes that add. It is also
			// taken out of the caller's vector, so the second loop does not queue it for removal.
			if ( _addTasks.contains(taskToRemove) ) {
				TheContainer.logDebugMessage("Task to remove has just been added - removing it from added list");
				_addTasks.remove(taskToRemove);
				tasksToRemove.remove(x);
				// the next element has shifted into this index
				x--;
			} 

            if( getTasks().contains(taskToRemove) ) {
                getTasks().remove(taskToRemove);
            }
		}
		TheContainer.logDebugMessage("Adding tasks; " + tasksToRemove + " to the remove list");
		// Tasks still left in tasksToRemove that the role had are appended to the removal list once.
		for ( int x=0; x < tasksToRemove.size(); x++ ) {
			Object task = tasksToRemove.elementAt(x);
			// Only tasks from the original snapshot need removing, and a task already queued is
			// not queued twice.
			if ( _tasksInRole.contains(task) && ! _removeTasks.contains(task) ) {
				_removeTasks.add(task);
			}
		}
	}
	
	public Vector getTasks() {
		return _currentTasks;
	}
	
	public Vector getAddedTasks() {
		return _addTasks;
	}
	
	public Vector getRemovedTasks() {
		return _removeTasks;
	}

    public Vector getCurrentTasks() {
        return _tasksInRole;
    }

	public HashMap getRawData() throws Exception {
		HashMap data = new HashMap();

		for (int i = 0; i < _tasksInRole.size(); i++) {
			Task task = (Task)_tasksInRole.elementAt(i);
			// Keys take the form Tasks.currentvalue0.Name, Tasks.currentvalue0.Tag and
			// Tasks.currentvalue0.OID, with the index counting up per task. The add and remove
			// blocks below use Tasks.add0... and Tasks.remove0... in the same way.
			data.put(TASK + ".currentvalue" + i + "." + NAME, task.getFriendlyName());
			data.put(TASK + ".currentvalue" + i + "." + TAG, task.getTaskTag());
			data.put(TASK + ".currentvalue" + i + "." + OID, task.getUniqueName());
		}

        for (int i = 0; i < _addTasks.size(); i++) {
			Task task = (Task)_addTasks.elementAt(i);
			data.put(TASK + ".add"+ i + "." + NAME, task.getFriendlyName());
			data.put(TASK + ".add"+ i + "." + TAG, task.getTaskTag());
			data.put(TASK + ".add"+ i + "." + OID, task.getUniqueName());
		}

        for (int i = 0; i < _removeTasks.size(); i++) {
			Task task = (Task)_removeTasks.elementAt(i);
			data.put(TASK + ".remove"+ i + "." + NAME, task.getFriendlyName());
			data.put(TASK + ".remove"+ i + "." + TAG, task.getTaskTag());
			data.put(TASK + ".remove"+ i + "." + OID, task.getUniqueName());
		}

		return data;
	}
}
