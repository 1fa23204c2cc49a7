/*
 * Applies task add and remove requests from the filter data to an access role's task tab, then
 * checks the added tasks against the administrator's scope. updateRawData reads keys beginning
 * "Tasks.remove" or "Tasks.add" and resolves each value to an AccessTask by tag, name or OID,
 * chosen by the key suffix. It passes the collected lists to the inherited removeTasks and
 * addTasks. securityValidate then records error 5005 for each task in _addTasks that is outside
 * the administrator's scope.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AccessTask;
import com.talbevel.llsdk6.imsapi.provider.AccessTaskProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class AccessRoleTasksTabHandler extends RoleTasksTabHandler {

	private static final long serialVersionUID = -2709954525021433331L;

	@Override
	public void updateRawData(HashMap filterData) throws TabNotFoundException, TabDataNotFoundException, DataNotFoundException, Exception {
		// Keys come in HashMap order, so tasks are not collected in request order.
		Set keySet = filterData.keySet();
		Iterator iter = keySet.iterator();
		Vector removeTasks = new Vector();
		Vector addTasks = new Vector();
		AccessTask task = null;
		AccessTaskProvider ap = InternalServiceAccessor.getAccessTaskProvider(_taskSession.getIMSEnvironment());
		while (iter.hasNext()) {
			String key = (String) iter.next();
			// Every value is cast to String, so a non-String value throws ClassCastException.
			String value = (String)filterData.get(key);
			// reset
			task = null;
			// A remove or add key ending in neither Tag, Name nor OID records error 5103 with the
			// key. A value that names no existing task raises NoSuchObjectException and is dropped
			// with no error recorded.
			if(key.startsWith("Tasks.remove")){
				try {
					// check for Tag, Name or OID
					if(key.endsWith("Tag")){
						task = ap.findByTag(value);
					} else if (key.endsWith("Name")){
						task = ap.findAccessTask(value);
					} else if (key.endsWith("OID")){
						task = ap.getAccessTask(value);
					} else {
						// key not found add error
						Object [] param={key};
                   	   	_taskSession.addErrorObject(new TaskErrorObject("5103", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
					}
				} catch (NoSuchObjectException e) {
					// task doesn't exist, task stays null
				}
				// task stays null both after a failed lookup and after an unknown suffix, so
				// neither case reaches the list.
				if(task != null){
					removeTasks.add(task);
				}
			}else if(key.startsWith("Tasks.add")){
				try {
                        // check for Tag, Name or OID
					if(key.endsWith("Tag")){
						task = ap.findByTag(value);
					} else if (key.endsWith("Name")){
						task = ap.findAccessTask(value);
					} else if (key.endsWith("OID")){
						task = ap.getAccessTask(value);
					} else {
						//key not found add error
						Object [] param={key};
                   	   	_taskSession.addErrorObject(new TaskErrorObject("5103", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
					}
				} catch (NoSuchObjectException e) {
					// task doesn't exist, task stays null
				}
				if(task != null){
					addTasks.add(task);
				}
			}
		}  // end of while
		// The tasks go to the lists kept by the handler through removeTasks and addTasks, so
		// repeated calls accumulate them, each task once.
		if(removeTasks.size() > 0){
			// Removals are applied before additions, and an empty list skips its call altogether.
			removeTasks(removeTasks);
		}
		if(addTasks.size() > 0) {
			addTasks(addTasks);
		}
	}

	@Override
	public void securityValidate() throws Exception {
		TheContainer.logDebugMessage("AccessRoleTasksTabHandler:securityValidate ", "tasktrack.tmt");
		Vector tasks = new Vector();
		// Only tasks being added are checked; removals and tasks already on the role are not.
		tasks.addAll(_addTasks);

		// check scope
		if(tasks.size() > 0) {
			AccessTaskProvider ap = InternalServiceAccessor.getAccessTaskProvider(_taskSession.getIMSEnvironment()); 
			// The in-scope list is fetched once per validation, and membership is tested with
			// Vector.contains, which uses equals.
			Vector tasksAdminCanManage = ap.findAccessTasksInScope(_taskSession.getTSContext());
			for(int i=0; i < tasks.size();i++){
				AccessTask task = (AccessTask)tasks.elementAt(i);
				// The loop keeps going after a failure, so every out-of-scope task gets its own
				// 5005 error with its friendly name. Nothing is thrown here.
				if(!tasksAdminCanManage.contains(task)){
					TheContainer.logErrorMessage("Admin can not execute task on object " + _taskSession.getSubject().getUniqueName() +
							" object is out of scope after changes");
					Object [] param={task.getFriendlyName()};
					TaskErrorObject taskError = new TaskErrorObject("5005", param, "", ProcessStep.SECURITYVALIDATE, ErrorLevel.ERROR, _tagName);
					_taskSession.addErrorObject(taskError);
				}
			}
		} else {
			TheContainer.logDebugMessage("AccessRoleTasksTabHandler:securityValidate - No tasks are being added, nothing to validate.");
		}
		
	}

}
