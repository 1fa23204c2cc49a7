/*
 * Drives the sample environment's Create User With Manager Approval task over TEWS and checks
 * where its approval and its rejection go. createUserWithManager posts the task in the
 * administrator's context with a fixed password and a manager DN. One test then finds the item on
 * the manager's work list, approves it and waits for the user to appear. The other names a manager
 * that does not resolve, then waits for the rejected state and for the mail sent about it. Task
 * events run after each answer, so every check after a submission polls through await.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ApprovalWorkListIT.*;
import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The sample's participant resolver and notification rule at work: Create User With Manager
 * Approval sends the approval to the manager named on the new user (the RuleBased resolver), and a
 * rejected user creation is mailed to the addresses of the Administrators notification rule.
 */
public class ManagerApprovalIT {

    /**
     * Task context of the system administrator; it is put in front of every request body so each
     * task is submitted as that administrator.
     */
    private static final String ADMIN = context("imadmin", "Password01");

    /**
     * Returns the raw SOAP answer, and callers look for "Fault" in it themselves. userId and
     * manager are spliced into the XML unescaped, so they must hold no markup characters.
     */
    static String createUserWithManager(String userId, String manager) throws Exception {
        return call("/TEWS6/sample", ADMIN + "<w:CreateUserWithManagerApproval><w:CreateUserWithManagerApprovalUserProfileTab>"
            + "<w:_pct_USER_ID_pct_>" + userId + "</w:_pct_USER_ID_pct_><w:_pct_PASSWORD_pct_>Secret123</w:_pct_PASSWORD_pct_>"
            + "<w:_pct_MANAGER_pct_>" + manager + "</w:_pct_MANAGER_pct_></w:CreateUserWithManagerApprovalUserProfileTab></w:CreateUserWithManagerApproval>");
    }

    @Test
    public void theManagerOfTheNewUserApprovesIt() throws Exception {
        // The item is expected on the work list read with this context, so the context must belong
        // to the account named below as manager.
        String manager = DelegationIT.delegateContext(), userId = unique("mgr");
        assertFalse(createUserWithManager(userId, "uid=wfdelegate,o=root").contains("Fault"));
        // The approval item appears only after the task's events run, so the work list is polled
        // until it shows the user id in parentheses.
        String list = await("(" + userId + ")", new Callable<String>() {
            public String call() throws Exception {
                return workList(manager);
            }
        });
        // Keeps the id of the row that shows the user, and if several rows match, the last one. If
        // none matches it stays empty, and the next assertion reports the whole list.
        String item = "";
        for (String id : ids(list))
            if (row(list, id).contains("(" + userId + ")"))
                item = id;
        assertFalse(list, item.isEmpty());
        // The administrator who submitted the task must not get the item; only the resolved
        // manager does.
        assertFalse(ids(workList(ADMIN)).contains(item));
        assertFalse(bulk(manager, "approve", item).contains("Fault"));
        // The user exists only once the approved task has finished, so the view is polled until it
        // holds the user id followed by a closing tag.
        String viewed = await(userId + "</", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("imadmin", "Password01", userId);
            }
        });
        assertTrue(viewed, viewed.contains("<_pct_USER_ID_pct_>" + userId + "</"));
    }

    @Test
    public void aUserWhoseManagerIsNotFoundIsRejectedAndTheAdministratorsAreMailed() throws Exception {
        // Fetched before the task is submitted. The list is joined again on each poll below, so
        // the test expects it to gain the mail sent for the rejection.
        List<String> mails = MailIT.mailsOfTheAdministrator();
        String userId = unique("mgr");
        // No user has this DN, so the resolver finds no approver and the task is expected to end
        // rejected.
        String submitted = createUserWithManager(userId, "uid=nobody,o=root");
        String status = TaskStatusCalls.awaitStatus(ADMIN, submitted, "<State>rejected</State>");
        assertTrue(status, status.contains("<State>rejected</State>"));
        String mail = await("Object: USER " + userId + "\n", new Callable<String>() {
            public String call() throws Exception {
                return String.join("\n----\n", mails);
            }
        });
        assertTrue(mail, mail.contains("Object: USER " + userId + "\n"));
        // Cuts the joined text back to the last RCPT line before the mail about this user, so the
        // assertion reads that mail's own envelope. For example, with two mails joined, indexOf
        // finds the Object line in the second mail and lastIndexOf finds the RCPT line that starts
        // the second mail.
        mail = mail.substring(mail.lastIndexOf("RCPT", mail.indexOf("Object: USER " + userId + "\n")));
        assertTrue(mail, mail.startsWith("RCPT TO:<imadmin@example.org>") && mail.contains("Subject: Event CreateUserEvent rejected"));
    }
}
