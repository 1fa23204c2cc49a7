/*
 * Tests workflow approval through the sample service, acting as imadmin. User creations with
 * approval are submitted, and each work item is found by listing imadmin's work list and querying
 * every item until one shows the user id. The items are then approved, rejected, reserved and
 * released one by one, or approved in bulk from the work list. The group test only follows its
 * submission's task status until it reads rejected.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Workflow approval of events with the sample's internal engine: Create User With Approval is
 * mapped to a one-step approval whose work items go to the system manager, Create Group With
 * Approval to an approval that no role holds.
 */
public class ApprovalWorkListIT {

    private static final String ADMIN = context("imadmin", "Password01");

    static String unique(String prefix) {
        // Base 36 keeps the nanoTime suffix short, written in digits and lowercase letters.
        return prefix + Long.toString(System.nanoTime(), 36);
    }

    static String createUserWithApproval(String userId) throws Exception {
        return call("/TEWS6/sample", ADMIN + "<w:CreateUserWithApproval><w:CreateUserWithApprovalUserProfileTab><w:_pct_USER_ID_pct_>"
            + userId + "</w:_pct_USER_ID_pct_><w:_pct_PASSWORD_pct_>Secret123</w:_pct_PASSWORD_pct_>"
            + "</w:CreateUserWithApprovalUserProfileTab></w:CreateUserWithApproval>");
    }

    static String workList(String context) throws Exception {
        return call("/TEWS6/sample", context + "<w:WorkListQuery><w:WorkListWorkListTab/></w:WorkListQuery>");
    }

    static List<String> ids(String workList) {
        List<String> ids = new ArrayList<String>();
        // Collects every Id value in document order; a work list with none gives an empty list.
        for (Matcher m = Pattern.compile("<Id>([^<]*)</Id>").matcher(workList); m.find();)
            ids.add(m.group(1));
        return ids;
    }

    /** Runs the approval task on a work item: a query when action is null. */
    static String approval(String workItemId, String action) throws Exception {
        // A null or empty action leaves out the action element, but only null turns the call into
        // a query; an empty string submits the approval with no action, which the first test
        // expects to be refused.
        String ctx = "<w:TaskContext><w:admin_id>imadmin</w:admin_id><w:admin_password>Password01</w:admin_password><w:workitem_id>"
            + workItemId + "</w:workitem_id>" + (action == null || action.isEmpty() ? "" : "<w:action>" + action + "</w:action>")
            + "</w:TaskContext>";
        return call("/TEWS6/sample", ctx + (action == null ? "<w:ApproveCreateUserQuery><w:ApproveCreateUserUserProfileTab/></w:ApproveCreateUserQuery>"
            : "<w:ApproveCreateUser><w:ApproveCreateUserUserProfileTab/></w:ApproveCreateUser>"));
    }

    /** The work item of the system manager that approves the creation of the user. */
    static String workItemOf(String userId) throws Exception {
        // The callable answers "found " plus the item id, or an empty string while no item shows
        // the user, so only a match carries the awaited text; substring(6) strips the six
        // characters of "found ".
        String found = await("found", new Callable<String>() {
            public String call() throws Exception {
                for (String id : ids(workList(ADMIN)))
                    if (approval(id, null).contains("<_pct_USER_ID_pct_>" + userId + "</"))
                        return "found " + id;
                return "";
            }
        });
        assertTrue("no work item for " + userId, found.startsWith("found "));
        return found.substring(6);
    }

    /** The work list row of the work item. */
    static String row(String workList, String workItemId) {
        // Splitting on the closing currentvalue tag gives one piece per row; an id that is not
        // listed gives an empty string, which fails the callers' contains checks.
        for (String row : workList.split("</currentvalue>"))
            if (row.contains("<Id>" + workItemId + "</Id>"))
                return row;
        return "";
    }

    static String bulk(String context, String action, String... workItemIds) throws Exception {
        StringBuilder rows = new StringBuilder();
        // Rows are numbered from 0 in the order the ids are given, and each carries only its Id.
        for (int i = 0; i < workItemIds.length; i++)
            rows.append("<w:currentvalue index=\"").append(i).append("\"><w:Id>").append(workItemIds[i]).append("</w:Id></w:currentvalue>");
        return call("/TEWS6/sample", context + "<w:WorkList><w:WorkListWorkListTab><w:BulkAction>" + action
            + "</w:BulkAction><w:WorkList>" + rows + "</w:WorkList></w:WorkListWorkListTab></w:WorkList>");
    }

    @Test
    public void approvedUserIsCreatedAndRejectedUserIsNot() throws Exception {
        String approved = unique("wfa"), rejected = unique("wfr");
        assertFalse(createUserWithApproval(approved).contains("Fault"));
        createUserWithApproval(rejected);
        String approvedItem = workItemOf(approved), rejectedItem = workItemOf(rejected);
        // pending: not created before the approver decides
        assertTrue(viewUser("imadmin", "Password01", approved).contains("No object was found"));

        // A missing action and an unknown one are both refused, so the item stays open for the
        // approval that follows.
        assertTrue(approval(approvedItem, "").contains("give an action"));
        assertTrue(approval(approvedItem, "accept").contains("Invalid action 'accept' specified"));
        assertFalse(approval(approvedItem, "approve").contains("Fault"));
        assertFalse(approval(rejectedItem, "reject").contains("Fault"));
        String viewed = await(approved + "</", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("imadmin", "Password01", approved);
            }
        });
        assertTrue(viewed, viewed.contains("<_pct_USER_ID_pct_>" + approved + "</"));
        assertFalse(ids(workList(ADMIN)).contains(rejectedItem));
        assertTrue(viewUser("imadmin", "Password01", rejected).contains("No object was found"));
        // a decided work item is no longer available
        assertTrue(approval(rejectedItem, "approve").contains("no longer available"));
    }

    @Test
    public void workItemsAreReservedReleasedAndApprovedInBulk() throws Exception {
        String first = unique("wfb"), second = unique("wfb");
        createUserWithApproval(first);
        createUserWithApproval(second);
        String firstItem = workItemOf(first), secondItem = workItemOf(second);

        // Reserving shows imadmin in the item's row, and releasing makes it available again, so
        // the bulk approval below can still take it.
        approval(firstItem, "reserve");
        assertTrue(row(workList(ADMIN), firstItem).contains("<StateName>Reserved by imadmin</StateName>"));
        approval(firstItem, "release");
        assertTrue(row(workList(ADMIN), firstItem).contains("<StateName>Available</StateName>"));

        assertFalse(bulk(ADMIN, "approve", firstItem, secondItem).contains("Fault"));
        for (String userId : new String[] { first, second }) {
            String viewed = await(userId + "</", new Callable<String>() {
                public String call() throws Exception {
                    return viewUser("imadmin", "Password01", userId);
                }
            });
            assertTrue(viewed, viewed.contains("<_pct_USER_ID_pct_>" + userId + "</"));
        }
    }

    @Test
    public void eventThatNobodyMayApproveIsRejected() throws Exception {
        String group = unique("WfGroup");
        String submitted = call("/TEWS6/sample", ADMIN + "<w:CreateGroupWithApproval><w:CreateGroupWithApprovalGroupProfileTab>"
            + "<w:_pct_GROUP_NAME_pct_>" + group + "</w:_pct_GROUP_NAME_pct_></w:CreateGroupWithApprovalGroupProfileTab></w:CreateGroupWithApproval>");
        // The transaction id of the submission is the task id whose status is then queried.
        Matcher m = Pattern.compile("<transactionId>([^<]+)</transactionId>").matcher(submitted);
        assertTrue(submitted, m.find());
        String status = await("<State>rejected</State>", new Callable<String>() {
            public String call() throws Exception {
                return ServerStartIT.call("/TEWS6/sample", ADMIN + "<w:TaskStatusQuery><w:TaskStatusQuerySearch>"
                    + "<w:Subject><w:TaskId>" + m.group(1) + "</w:TaskId></w:Subject></w:TaskStatusQuerySearch></w:TaskStatusQuery>");
            }
        });
        assertTrue(status, status.contains("<Name>CreateGroupEvent</Name>") && status.contains("<State>rejected</State>"));
    }
}
