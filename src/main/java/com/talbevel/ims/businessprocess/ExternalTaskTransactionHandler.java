/*
 * Handles an external task by auditing one event whose type follows the task session's subject. A
 * User, Group or Organization subject gets its matching event, and a missing subject gets the
 * empty event. Any other subject type produces no audit. The handler returns 0 in every case.
 */
package com.talbevel.ims.businessprocess;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.events.ExternalTaskEmptyEvent;
import com.talbevel.ims.events.ExternalTaskGroupEvent;
import com.talbevel.ims.events.ExternalTaskOrgEvent;
import com.talbevel.ims.events.ExternalTaskUserEvent;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;

/**
 * <p>An external task transaction handler.</p>
 */
public class ExternalTaskTransactionHandler
    extends TaskHandler
    implements AttributeNames
{
    protected static final String CURRENT_ORG = "ORG";
    protected static final String ADMIN_DN = "AdminDN";
    protected static final String TASK_NAME = "TaskName";
    protected static final String TRANSACTION_TASK_HANDLER = "transactionTaskHandler";

    public ExternalTaskTransactionHandler() throws Exception {
    }

    /**
     * Audits an event matching the type of the task's subject.
     */
    public int handleTask(TaskSession ts)
        throws Exception
    {
        AuditEvent event = null;
        ManagedObject mo = ts.getSubject();

        // A null subject still yields an audit record, built from the session alone with no
        // managed object attached.
        if (mo == null) {
            event = new ExternalTaskEmptyEvent(ts);
        }
        else {
            // The checks run in order User, Group, Organization, and a subject matching none
            // leaves event null.
            if (mo instanceof User) {
                event = new ExternalTaskUserEvent(ts, (User)mo);
            }
            else if (mo instanceof Group) {
                event = new ExternalTaskGroupEvent(ts, (Group)mo);
            }
            else if (mo instanceof Organization) {
                event = new ExternalTaskOrgEvent(ts, (Organization)mo);
            }
        }

        // Skips auditing only when the subject was non-null but of an unlisted type.
        if (event != null) {
            ts.auditEvent(event);
        }

        // The result is 0 whether or not an event was audited, so callers cannot tell the cases
        // apart from the return value.
        return 0;
    }
}
