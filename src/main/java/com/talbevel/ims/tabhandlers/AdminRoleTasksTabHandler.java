/*
 * Applies task membership edits for an admin role from submitted form data. Keys that begin with
 * Tasks.remove or Tasks.add name a task by tag, name or OID, and each one is looked up through the
 * admin task provider. The tasks found are gathered into a remove list and an add list. Once every
 * key has been read, both lists are handed in bulk to the inherited removeTasks and addTasks, with
 * removals first.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class AdminRoleTasksTabHandler extends RoleTasksTabHandler {

    private static final long serialVersionUID = 6852130099945207724L;
    
   public void updateRawData(HashMap   filterData)
                       throws TabNotFoundException,
                              TabDataNotFoundException,
                              DataNotFoundException,
                              Exception {
        // The subject must be an AdminRole; any other subject makes this cast throw a
        // ClassCastException before any key is read.
        Role               role = (AdminRole) _taskSession.getSubject();
        Set                keySet = filterData.keySet();
        Iterator           iter = keySet.iterator();
        String             key;
        String             value;
        Vector             removeTasks = new Vector();
        Vector             addTasks = new Vector();
        AdminTask            task = null;
        AdminTaskProvider ap = InternalServiceAccessor.getAdminTaskProvider(_taskSession.getIMSEnvironment());

        while (iter.hasNext()) {
            key = (String) iter.next();
            value = (String) filterData.get(key);

            // Reset on each pass so that a task found for an earlier key is not added again when
            // this key's lookup fails or its suffix is unknown.
            task = null;

//get tasks to remove
            if (key.startsWith("Tasks.remove")) {
                try {

                    // The key's suffix picks the lookup: for a key such as Tasks.removeTag the
                    // value is a task tag, for one ending in Name it is a task name, and for one
                    // ending in OID it is an object id.
                    if (key.endsWith("Tag"))
                        task = ap.findByTag(value);
                    else if (key.endsWith("Name"))
                        task = ap.findAdminTask(value);
                    // handle the case when the key uses an oid
                    else if (key.endsWith("OID"))
                      task = ap.getAdminTask(value);
                    else {
                            Object[] param = {key};
                            // A remove key with none of the three suffixes is reported as error
                            // 5103 with the key as its parameter, and the loop goes on with the
                            // next key.
                            _taskSession.addErrorObject(new com.talbevel.ims.task.TaskErrorObject("5103",
                                                                                     param,
                                                                                     "",
                                                                                     ProcessStep.DATAVALIDATE,
                                                                                     ErrorLevel.ERROR,
                                                                                     _tagName));
                        }

                } //try
                catch (com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException e) {} // do nothing

                // A lookup that throws NoSuchObjectException leaves task null, so an unknown tag,
                // name or OID is dropped without any error.
                if (task != null)
                    removeTasks.add(task);
            } else
    //get tasks to add
            if (key.startsWith("Tasks.add")) {
                // Uses the same suffix rules and error 5103 as the remove branch; keys starting
                // with neither prefix fall through both branches and are ignored.
                try {
                    
                    if (key.endsWith("Tag"))
                         task = ap.findByTag(value);
                    else if (key.endsWith("Name"))
                        task = ap.findAdminTask(value);
                    // handle the case when the key uses an oid
                    else if (key.endsWith("OID"))
                      task = ap.getAdminTask(value);
                    else {
                            Object[] param = {key};
                            _taskSession.addErrorObject(new com.talbevel.ims.task.TaskErrorObject("5103",
                                                                                     param,
                                                                                     "",
                                                                                     ProcessStep.DATAVALIDATE,
                                                                                     ErrorLevel.ERROR,
                                                                                     _tagName));
                        }

                } //try
                catch (com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException e) {} // do nothing

                // Lookups that find nothing are skipped here too, so addTasks only receives tasks
                // the provider returned.
                if (task != null)
                    addTasks.add(task);
            } //if
        } //while

        // Adds to what earlier calls collected, through removeTasks and addTasks, so a task is
        // listed once and only a task the role has is removed.
        if (removeTasks.size() > 0)
            removeTasks(removeTasks);

        // Runs after removeTasks, so when one key removes a task and another adds the same task,
        // the add is applied last.
        if (addTasks.size() > 0)
            addTasks(addTasks);
    }    
}
