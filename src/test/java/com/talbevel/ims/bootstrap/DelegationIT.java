/*
 * Runs delegation of imadmin's work items to wfdelegate end to end. A user creation needing
 * approval yields a work item, which wfdelegate does not see before delegation and afterwards
 * sees, reserves, releases and approves. The finally block removes the delegation even when an
 * assertion in the try fails. A second item created after removal must not reach wfdelegate and is
 * rejected at the end.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ApprovalWorkListIT.*;
import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The system manager delegates its work items to the sample's wfdelegate (a Work List User),
 * who then sees them in its work list and approves them, until the delegation is removed.
 */
public class DelegationIT {

    private static final String ADMIN = context("imadmin", "Password01");
    private static final String DELEGATE = context("wfdelegate", "Secret123");

    /**
     * change is the element name inside DelegateList, add or remove, and wraps the user ID to
     * start or stop delegating to.
     */
    static String delegate(String change, String userId) throws Exception {
        return call("/TEWS6/sample", ADMIN + "<w:DelegateWorkItems><w:DelegateWorkItemsDelegationTab><w:DelegateList><w:" + change + ">"
            + userId + "</w:" + change + "></w:DelegateList></w:DelegateWorkItemsDelegationTab></w:DelegateWorkItems>");
    }

    /**
     * Reads imadmin's delegation tab, whose answer lists delegates by distinguished name.
     */
    static String delegates() throws Exception {
        return call("/TEWS6/sample", ADMIN + "<w:DelegateWorkItemsQuery><w:DelegateWorkItemsDelegationTab/></w:DelegateWorkItemsQuery>");
    }

    /** Gives wfdelegate the password of its context. */
    static String delegateContext() throws Exception {
        // Sets wfdelegate's password to the one DELEGATE signs in with, so that context works
        // whatever the password was before.
        call("/TEWS6/sample", ADMIN + "<w:ModifyUser><w:ModifyUserSearch><w:Subject><w:UniqueName>wfdelegate</w:UniqueName></w:Subject>"
            + "</w:ModifyUserSearch><w:ModifyUserUserProfileTab><w:_pct_PASSWORD_pct_>Secret123</w:_pct_PASSWORD_pct_></w:ModifyUserUserProfileTab></w:ModifyUser>");
        return DELEGATE;
    }

    @Test
    public void delegateSeesAndApprovesTheWorkItemsUntilTheDelegationIsRemoved() throws Exception {
        delegateContext();
        String userId = unique("wfd");
        createUserWithApproval(userId);
        String item = workItemOf(userId);
        // Waits only for some work list answer, then checks the item is not yet in wfdelegate's
        // list.
        String notYet = await("<WorkListQueryResult>", new Callable<String>() {
            public String call() throws Exception {
                return workList(DELEGATE);
            }
        });
        assertFalse(notYet, ids(notYet).contains(item));

        try {
            assertFalse(delegate("add", "wfdelegate").contains("Fault"));
            // delegating to oneself is refused
            delegate("add", "imadmin");
            // An unknown delegate is refused with its name in the message.
            assertTrue(delegate("add", "nobody" + userId).contains("No user nobody" + userId));
            String list = await("uid=wfdelegate,o=root", new Callable<String>() {
                public String call() throws Exception {
                    return delegates();
                }
            });
            // Only wfdelegate is listed; the attempt to delegate to imadmin itself left no entry.
            assertTrue(list, list.contains("<UniqueName>uid=wfdelegate,o=root</UniqueName>"));
            assertFalse(list, list.contains("uid=imadmin"));

            String delegated = await(item, new Callable<String>() {
                public String call() throws Exception {
                    return workList(DELEGATE);
                }
            });
            // A delegated item names the list it came from.
            assertTrue(delegated, row(delegated, item).contains("<DelegatedFrom>imadmin</DelegatedFrom>"));
            // while the delegate holds the item, the system manager's own list still answers
            bulk(DELEGATE, "reserve", item);
            // The delegate's reservation shows in imadmin's own list as well.
            String held = await("Reserved by wfdelegate", new Callable<String>() {
                public String call() throws Exception {
                    return workList(ADMIN);
                }
            });
            assertTrue(held, row(held, item).contains("<StateName>Reserved by wfdelegate</StateName>"));
            // Adds the work item ID and a release action to the delegate's TaskContext just before
            // its closing tag and sends it with an empty approve tab, so the item is unreserved
            // before the bulk approval.
            call("/TEWS6/sample", DELEGATE.replace("</w:TaskContext>", "<w:workitem_id>" + item + "</w:workitem_id><w:action>release</w:action>"
                + "</w:TaskContext>") + "<w:ApproveCreateUser><w:ApproveCreateUserUserProfileTab/></w:ApproveCreateUser>");
            assertFalse(bulk(DELEGATE, "approve", item).contains("Fault"));
            // Approval is confirmed by the created user becoming viewable.
            String viewed = await(userId + "</", new Callable<String>() {
                public String call() throws Exception {
                    return viewUser("imadmin", "Password01", userId);
                }
            });
            assertTrue(viewed, viewed.contains("<_pct_USER_ID_pct_>" + userId + "</"));
        } finally {
            delegate("remove", "wfdelegate");
        }
        String other = unique("wfd");
        createUserWithApproval(other);
        String otherItem = workItemOf(other);
        // The callable turns the presence of wfdelegate into an empty answer, so the marker
        // "removed" appears only once the removal has taken effect.
        assertEquals("removed", await("removed", new Callable<String>() {
            public String call() throws Exception {
                return delegates().contains("uid=wfdelegate") ? "" : "removed";
            }
        }));
        String taken = await("<WorkListQueryResult>", new Callable<String>() {
            public String call() throws Exception {
                return workList(DELEGATE);
            }
        });
        assertFalse(taken, ids(taken).contains(otherItem));
        // Rejects the leftover item so it does not stay open in imadmin's list.
        approval(otherItem, "reject");
    }
}
