/*
 * Saves an admin task together with staged changes to its parts. The setters stage unique names of
 * tabs and task handler definitions to delete, approval policies to modify or delete, and new tabs
 * to save. execute applies them in a fixed order. First it deletes matching tabs and then matching
 * handler definitions. Next it hands the approval policy lists to the task implementation and
 * saves the task. Last, it saves each new tab. Any exception stops the sequence and is wrapped in
 * EventExecuteStateException.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AdminTaskEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.metadata.TaskHandlerDefinition;
import com.talbevel.llsdk6.imsimpl.managedobject.AdminTaskImpl;
import com.talbevel.llsdk6.imsimpl.metadata.TabImpl;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class ModifyAdminTaskEvent extends IMSEvent implements AdminTaskEvent {
    static final long serialVersionUID = 2786123965229749144L;

    protected AdminTask _adminTask = null;

    /**
     * Unique names of tabs to delete, built by setTabsToDelete. execute matches these names
     * against the task's current tabs.
     */
    private Set _tabsToDelete = null;

    /**
     * Unique names of task handler definitions to delete, matched by name in execute just like the
     * tab names.
     */
    private Set _blthsToDelete = null;

    /**
     * Tab objects that execute saves one by one after the task itself is saved.
     */
    private Vector _tabsToCreate = null;

    /**
     * Approval policies collected across setter calls. This stays null until the first call, and
     * null means no change is passed to the task.
     */
    private Vector _approvalPoliciesToModify = null;

    private Vector _approvalPoliciesToDelete = null;

    public ModifyAdminTaskEvent(TaskSession ts, AdminTask task)
            throws Exception {
        super(ts, "ModifyAdminTaskEvent");
        _adminTask = task;
        if (_adminTask != null)
            super.setLocalizedDescription(_name, new Object[] { _adminTask
                    .getFriendlyName() });
    }

    public ModifyAdminTaskEvent(TaskSession ts, Object task) throws Exception {
        this(ts, (AdminTask) task);
    }

    @Override
    public AdminTask getAdminTask() throws Exception {
        return _adminTask;
    }

    @Override
    public int execute() throws EventExecuteStateException {
        int retVal = 1;
        try {
            TheContainer.logInfoMessage("Executing event: " + getEventName());
            AdminTask aTask = getAdminTask();
            // delete the tabs marked for removal
            if (_tabsToDelete != null && !_tabsToDelete.isEmpty()) {
                // Only tabs that the task still lists and whose names match are deleted. Staged
                // names with no matching tab are ignored.
                Iterator allTabs = aTask.getTabs().iterator();
                while (allTabs.hasNext()) {
                    TabImpl tab = (TabImpl) allTabs.next();
                    if (_tabsToDelete.contains(tab.getUniqueName())) {
                        tab.delete();
                    }
                }
            }

            if (_blthsToDelete != null && !_blthsToDelete.isEmpty()) {
                // Handler definitions are matched by unique name in the same way as tabs. They are
                // deleted after the tabs and before the task is saved.
                Iterator allBlths = aTask.getTaskHandlerDefinitions().iterator();
                while (allBlths.hasNext()) {
                    TaskHandlerDefinition blth = (TaskHandlerDefinition) allBlths
                            .next();
                    if (_blthsToDelete.contains(blth.getUniqueName())) {
                        blth.delete();
                    }
                }
            }
            // These casts require the task to be an AdminTaskImpl. Any other AdminTask
            // implementation throws ClassCastException, which is wrapped below.
            if (_approvalPoliciesToModify != null) {
                ((AdminTaskImpl) aTask)
                        .setApprovalPolicies(_approvalPoliciesToModify);
            }

            if (_approvalPoliciesToDelete != null) {
                ((AdminTaskImpl) aTask)
                        .setApprovalPoliciesToDelete(_approvalPoliciesToDelete);
            }

            // The deletions and approval policy lists above are all in place before the task is
            // saved.
            aTask.modifyObject();
            // Tabs added to the task are saved after it.
            if (_tabsToCreate != null)
                for (Object tab : _tabsToCreate)
                    ((TabImpl) tab).modifyObject();
        } catch (Exception e) {
            throw new EventExecuteStateException(this, e);
        }
        return retVal;
    }

    public void setCreatedTabs(Vector tabs) {
        _tabsToCreate = tabs;
        // Unlike the other setters, this one stores the tab list itself in the attribute rather
        // than a timestamp.
        setAttribute("tabsToCreate", _tabsToCreate);
    }

    public void setTabsToDelete(Vector tabs) {
        // A null or empty list leaves any earlier set and attribute untouched. A non-empty list
        // replaces the earlier set instead of adding to it.
        if (tabs != null && !tabs.isEmpty()) {
            _tabsToDelete = new HashSet();
            Iterator tabIter = tabs.iterator();
            while (tabIter.hasNext()) {
                TabImpl tab = (TabImpl) (tabIter.next());
                // Only unique names are kept, so duplicate tabs collapse into one entry.
                _tabsToDelete.add(tab.getUniqueName());
            }
            setAttribute("tabsToDelete", Long.valueOf(Calendar.getInstance().getTimeInMillis()));
        }
    }

    public void setBlthsToDelete(Vector blths) {
        // Works the same way as setTabsToDelete: a null or empty list is ignored, and a non-empty
        // one replaces the earlier set.
        if (blths != null && !blths.isEmpty()) {
            _blthsToDelete = new HashSet();
            Iterator blthIter = blths.iterator();
            while (blthIter.hasNext()) {
                TaskHandlerDefinition blth = (TaskHandlerDefinition) (blthIter
                        .next());
                _blthsToDelete.add(blth.getUniqueName());
            }
            setAttribute("blthsToDelete", Long.valueOf(Calendar.getInstance().getTimeInMillis()));
        }
    }

    public void setApprovalPoliciesToModify(Vector policies) {
        // Policies accumulate across calls instead of being replaced. For example, calls with [P1]
        // and then [P2] leave [P1,P2].
        if (_approvalPoliciesToModify == null)
            _approvalPoliciesToModify = new Vector();
        _approvalPoliciesToModify.addAll(policies);
        setAttribute("approvalPoliciesToModify", Long.valueOf(Calendar.getInstance().getTimeInMillis()));
    }

    public void setApprovalPoliciesToDelete(Vector policies) {
        // Works the same way as the modify list: entries from repeated calls are appended, and
        // each call refreshes the timestamp attribute.
        if (_approvalPoliciesToDelete == null)
            _approvalPoliciesToDelete = new Vector();
        _approvalPoliciesToDelete.addAll(policies);
        setAttribute("approvalPoliciesToDelete", Long.valueOf(Calendar.getInstance().getTimeInMillis()));
    }
}
