/*
 * Covers workflow configuration in the sample. One test takes a workflow template through create,
 * view, modify and delete. Another sends a Modify User With Task Approval: it finds the task-level
 * work item in the system manager's work list, checks that the change has not been applied yet,
 * approves it and waits for the new email. A third reassigns a create-user approval item to
 * another user and checks that it leaves the system manager's list. Results that depend on task
 * progress are awaited by polling.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ApprovalWorkListIT.*;
import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Workflow configuration of the sample: workflow templates, a task sent whole for approval
 * (Modify User With Task Approval, the TaskApproval process) and a work item reassigned.
 */
public class WorkflowConfigIT {

    private static final String ADMIN = context("imadmin", "Password01");

    /**
     * Builds a name-EQUALS search and a template tab for the operation, then assembles the
     * request. View sends a query holding both, Create sends only the tab, Delete only the search,
     * and Modify both. For example, template("Delete", "T1", "") gives <w:DeleteWorkflowTemplate>
     * wrapping only the DeleteWorkflowTemplateSearch that filters on name T1.
     */
    static String template(String operation, String name, String tab) throws Exception {
        String search = "<w:" + operation + "WorkflowTemplateSearch><w:Filter index=\"0\"><w:Field>name</w:Field><w:Op>EQUALS</w:Op><w:Value>"
            + name + "</w:Value></w:Filter></w:" + operation + "WorkflowTemplateSearch>";
        String tabs = "<w:" + operation + "WorkflowTemplateWorkflowTemplateTab>" + tab + "</w:" + operation + "WorkflowTemplateWorkflowTemplateTab>";
        if (operation.equals("View"))
            return call("/TEWS6/sample", ADMIN + "<w:ViewWorkflowTemplateQuery>" + search + tabs + "</w:ViewWorkflowTemplateQuery>");
        return call("/TEWS6/sample", ADMIN + "<w:" + operation + "WorkflowTemplate>" + (operation.equals("Create") ? "" : search)
            + (operation.equals("Delete") ? "" : tabs) + "</w:" + operation + "WorkflowTemplate>");
    }

    @Test
    public void workflowTemplateIsCreatedViewedChangedAndDeleted() throws Exception {
        String name = unique("Template");
        assertFalse(template("Create", name, "<w:name>" + name + "</w:name><w:description>first</w:description>"
            + "<w:wfprocessname>SingleStepApproval</w:wfprocessname>").contains("Fault"));
        // Kept in one variable because it is reused by each await below and by the deletion check.
        Callable<String> view = new Callable<String>() {
            public String call() throws Exception {
                return template("View", name, "");
            }
        };
        String viewed = await("<description>first</description>", view);
        assertTrue(viewed, viewed.contains("<wfprocessname>SingleStepApproval</wfprocessname>"));
        template("Modify", name, "<w:description>second</w:description>");
        assertTrue(await("<description>second</description>", view).contains("<description>second</description>"));
        assertFalse(template("Delete", name, "").contains("Fault"));
        // The wrapper turns an answer that still names a template into "", so await keeps polling
        // until the view no longer holds a <name> element.
        assertEquals("deleted", await("deleted", new Callable<String>() {
            public String call() throws Exception {
                return view.call().contains("<name>") ? "" : "deleted";
            }
        }));
    }

    @Test
    public void taskSentWholeForApprovalRunsOnceApproved() throws Exception {
        String userId = unique("wft");
        call("/TEWS6/sample", ADMIN + "<w:CreateUser><w:CreateUserUserProfileTab><w:_pct_USER_ID_pct_>" + userId
            + "</w:_pct_USER_ID_pct_><w:_pct_FULL_NAME_pct_>" + userId + "</w:_pct_FULL_NAME_pct_><w:_pct_PASSWORD_pct_>Secret123</w:_pct_PASSWORD_pct_>"
            + "</w:CreateUserUserProfileTab></w:CreateUser>");
        await(userId + "</", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("imadmin", "Password01", userId);
            }
        });
        // The answer is not checked; the work item that should appear in the work list is the
        // evidence that the task was sent for approval.
        call("/TEWS6/sample", ADMIN + "<w:ModifyUserWithTaskApproval><w:ModifyUserWithTaskApprovalSearch><w:Subject><w:UniqueName>" + userId
            + "</w:UniqueName></w:Subject></w:ModifyUserWithTaskApprovalSearch><w:ModifyUserWithTaskApprovalUserProfileTab>"
            + "<w:_pct_EMAIL_pct_>" + userId + "@example.org</w:_pct_EMAIL_pct_></w:ModifyUserWithTaskApprovalUserProfileTab></w:ModifyUserWithTaskApproval>");
        String title = "Modify User With Task Approval (User: " + userId + ")";
        String list = await(title, new Callable<String>() {
            public String call() throws Exception {
                return workList(ADMIN);
            }
        });
        String item = null;
        // Each piece up to </currentvalue> holds one work item. Only a row with the task's title
        // and MappingLevel task is the whole-task approval. If several rows match, the last one
        // wins; if none matches, item stays null and the assert below fails.
        for (String row : list.split("</currentvalue>"))
            if (row.contains(title) && row.contains("<MappingLevel>task</MappingLevel>"))
                item = row.replaceAll("(?s).*<Id>([^<]*)</Id>.*", "$1");
        assertNotNull(list, item);
        // Before approval the email must not be on the user yet, because the whole task waits for
        // the decision.
        assertFalse(viewUser("imadmin", "Password01", userId).contains(userId + "@example.org"));

        // The TaskContext carries the work item id and the action inline, together with the system
        // manager's credentials.
        String ctx = "<w:TaskContext><w:admin_id>imadmin</w:admin_id><w:admin_password>Password01</w:admin_password><w:workitem_id>"
            + item + "</w:workitem_id><w:action>approve</w:action></w:TaskContext>";
        assertFalse(call("/TEWS6/sample", ctx + "<w:ApproveSubmittedTask/>").contains("Fault"));
        String viewed = await(userId + "@example.org", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("imadmin", "Password01", userId);
            }
        });
        assertTrue(viewed, viewed.contains(userId + "@example.org"));
    }

    @Test
    public void workItemIsReassigned() throws Exception {
        String userId = unique("wfs");
        createUserWithApproval(userId);
        String item = workItemOf(userId);
        String ctx = "<w:TaskContext><w:admin_id>imadmin</w:admin_id><w:admin_password>Password01</w:admin_password><w:workitem_id>"
            + item + "</w:workitem_id><w:action>reassign</w:action></w:TaskContext>";
        // The reassign adds wfdelegate as an assignee and removes the system manager, so the item
        // should leave the system manager's list.
        assertFalse(call("/TEWS6/sample", ctx + "<w:ApproveCreateUser><w:ApproveCreateUserAssigneesTab><w:assignees>"
            + "<w:add index=\"0\"><w:UniqueName>wfdelegate</w:UniqueName></w:add><w:remove index=\"0\"><w:UniqueName>uid=imadmin,o=root</w:UniqueName></w:remove>"
            + "</w:assignees></w:ApproveCreateUserAssigneesTab></w:ApproveCreateUser>").contains("Fault"));
        // Polls the ids in the system manager's work list until the item is no longer among them.
        assertEquals("gone", await("gone", new Callable<String>() {
            public String call() throws Exception {
                return ids(workList(ADMIN)).contains(item) ? "" : "gone";
            }
        }));
        String query = approval(item, null);
        // The approval answer for the item must now name wfdelegate.
        assertTrue(query, query.contains("<_pct_USER_ID_pct_>wfdelegate</_pct_USER_ID_pct_>"));
    }
}
