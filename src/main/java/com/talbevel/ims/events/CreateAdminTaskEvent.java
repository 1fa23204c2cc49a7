/*
 * Builds an event that, when run, saves an admin task and applies queued tab and approval-policy
 * changes. Callers construct it with the task, then use the setters to queue tabs to create, tabs
 * to delete (kept as unique names) and approval policies. Each setter also records its value as a
 * named attribute on the event. execute() reads those fields: it runs the deletions first, then
 * sets the approval policies, then saves the task, and only after that saves the new tabs. Any
 * failure is wrapped in EventExecuteStateException.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AdminTaskEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.metadata.Tab;
import com.talbevel.llsdk6.imsimpl.managedobject.AdminTaskImpl;
import com.talbevel.llsdk6.imsimpl.metadata.TabImpl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * This event class represents the creation of admin task.
 **************************************************************************** */
public class CreateAdminTaskEvent extends IMSEvent implements AdminTaskEvent {
    static final long serialVersionUID = -5442080207766900984L;

    /**
     * The admin task to be created
     ********************************************************************************/
    protected AdminTask _adminTask = null;
    /**
     * Tabs saved one by one after the task. setCreatedTabs replaces this vector as a whole.
     */
    private Vector _tabsToCreate = null;
    /**
     * Holds unique names, not tab objects, so execute matches them against the task's own tab
     * instances by name.
     */
    private Set _tabsToDelete = null;
    /**
     * Accumulates across calls to setApprovalPoliciesToCreate. While it is null, execute leaves
     * the task's approval policies untouched.
     */
    private Vector _approvalPoliciesToCreate = null;

    /**
     * Create a CreateAdminTaskEvent for the admin task
     *
     * @param ts   The task session which created the event
     * @param task The Admin Task to be created
     */
    public CreateAdminTaskEvent(TaskSession ts, AdminTask task) throws Exception {
        this(ts, "CreateAdminTaskEvent", task);
    }

    public CreateAdminTaskEvent(TaskSession ts, Object task) throws Exception {
        this(ts, (AdminTask) task);
    }

    public CreateAdminTaskEvent(TaskSession ts, String name, AdminTask task) throws Exception {
        super(ts, name);
        _adminTask = task;

        // Create the name for the event (Create Admin Task <TaskName>
        if (_adminTask != null)
            super.setLocalizedDescription(_name, new Object[]{_adminTask.getFriendlyName()});
    }

    /**
     * Returns the admin task to be created.
     *
     * @return <i>AdminTask</i>, <i>null</i> if the admin task is not valid
     ************************************************************/
    public AdminTask getAdminTask() throws Exception {
        return _adminTask;
    }

    /**
     * Executes the event.
     *************************************************************/
    public int execute() throws EventExecuteStateException {
        // Success always returns 1; failures leave by exception.
        int retVal = 1;
        try {
            TheContainer.logInfoMessage("Executing event: " + getEventName());
            AdminTask aTask = getAdminTask();
            // A tab is deleted only if its unique name is in the set; for example, a set {A} with
            // task tabs A and B deletes only A.
            if (_tabsToDelete != null && !_tabsToDelete.isEmpty()) {
                Iterator allTabs = aTask.getTabs().iterator();
                TabImpl tab;
                while (allTabs.hasNext()) {
                    tab = (TabImpl) allTabs.next();
                    if (_tabsToDelete.contains(tab.getUniqueName()))
                        tab.delete();
                }
            }
            // This cast requires the task to be an AdminTaskImpl.
            if (_approvalPoliciesToCreate != null) {
                ((AdminTaskImpl) aTask).setApprovalPolicies(_approvalPoliciesToCreate);
            }

            aTask.modifyObject();

            // Tabs are saved after the admin task itself.
            int indx = 0;
            // New tabs are saved in vector order.
            if (_tabsToCreate != null) {
                for (indx = 0; indx < _tabsToCreate.size(); indx++)
                    ((Tab) _tabsToCreate.elementAt(indx)).modifyObject();
            }
        } catch (Exception e) {
            throw new EventExecuteStateException(this, e);
        }
        return retVal;
    }

    public void setCreatedTabs(Vector tabs) {        
        _tabsToCreate = tabs;
        setAttribute("tabsToCreate", _tabsToCreate);
    }

    /**
     * A null or empty vector changes nothing, so any earlier set and attribute stay in place.
     * Otherwise the set is rebuilt from the given tabs' unique names.
     */
    public void setTabsToDelete(Vector tabs) {
        if (tabs != null && !tabs.isEmpty()) {
            _tabsToDelete = new HashSet();
            Iterator tabIter = tabs.iterator();
            TabImpl tab;
            while(tabIter.hasNext()) {
                tab = (TabImpl) tabIter.next();
                _tabsToDelete.add(tab.getUniqueName());
            }
            setAttribute("tabsToDelete", _tabsToDelete);
        }        
    }

    /**
     * Appends rather than replaces: a call with 2 policies and then one with 3 leave 5 queued.
     */
    public void setApprovalPoliciesToCreate(Vector policies) {
        if (_approvalPoliciesToCreate == null)
            _approvalPoliciesToCreate = new Vector();
        _approvalPoliciesToCreate.addAll(policies);
        setAttribute("approvalPoliciesToCreate", _approvalPoliciesToCreate);
    }
}
