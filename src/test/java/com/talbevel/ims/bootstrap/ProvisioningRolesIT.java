/*
 * Checks that the provisioning roles on a user drive the user's endpoint accounts in the sample
 * configuration. setRoles and view wrap the modify and view tasks for one user through
 * SystemManager.send and subject. createUser creates a user and waits until the roles view answers
 * for it. The first test follows one user through two roles, then one role, suspension, deletion
 * and re-creation, checking the account list each time. The second gives an unknown role and
 * checks that the task fails without changing the user.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.await;
import static com.talbevel.ims.bootstrap.SystemManager.RUN;
import static com.talbevel.ims.bootstrap.SystemManager.send;
import static com.talbevel.ims.bootstrap.SystemManager.status;
import static com.talbevel.ims.bootstrap.SystemManager.subject;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * A user given provisioning roles gets their accounts on the endpoints of the sample directory's
 * provisioning server (its configuration: role Sales on CRM and Mail, Staff on HR and Mail); the
 * accounts follow the roles, are suspended with the user and removed with it.
 */
public class ProvisioningRolesIT {

    /**
     * roles is a comma-separated list written as one Roles element, such as "Sales,Staff". The
     * answer is returned so callers can check it or poll its status.
     */
    static String setRoles(String user, String roles) throws Exception {
        return send("<w:ModifyUserProvRoles>" + subject("ModifyUserProvRoles", user) + "<w:ModifyUserProvRolesUserProvRolesTab><w:Roles>"
            + roles + "</w:Roles></w:ModifyUserProvRolesUserProvRolesTab></w:ModifyUserProvRoles>");
    }

    static Callable<String> view(String user) {
        return new Callable<String>() {
            public String call() throws Exception {
                return send("<w:ViewUserProvRolesQuery>" + subject("ViewUserProvRoles", user) + "</w:ViewUserProvRolesQuery>");
            }
        };
    }

    /**
     * Waits until the view holds a Roles element, which shows the user exists, so the role changes
     * that follow find the user.
     */
    static void createUser(String user) throws Exception {
        send("<w:CreateUser><w:CreateUserUserProfileTab><w:_pct_USER_ID_pct_>" + user + "</w:_pct_USER_ID_pct_><w:_pct_FULL_NAME_pct_>"
            + user + "</w:_pct_FULL_NAME_pct_><w:_pct_PASSWORD_pct_>Secret123</w:_pct_PASSWORD_pct_></w:CreateUserUserProfileTab></w:CreateUser>");
        await("<Roles", view(user));
    }

    @Test
    public void accountsFollowTheRolesAndTheUser() throws Exception {
        String user = "provuser1" + RUN;
        createUser(user);
        assertFalse(setRoles(user, "Sales,Staff").contains("Fault"));
        // Staff adds the HR account, so waiting for it shows the change has run; the CRM and Mail
        // accounts from Sales must then be there too.
        String viewed = await("HR/" + user, view(user));
        assertTrue(viewed, viewed.contains("<Roles>Sales,Staff</Roles>"));
        assertTrue(viewed, viewed.contains("CRM/" + user) && viewed.contains("Mail/" + user));

        setRoles(user, "Sales");
        // Dropping Staff removes HR but keeps Mail, because Sales also gives Mail. The account
        // list must read exactly CRM then Mail.
        viewed = await("<Roles>Sales</Roles>", view(user));
        assertTrue(viewed, viewed.contains("<Accounts>CRM/" + user + ",Mail/" + user + "</Accounts>"));

        // Run on an active user, this suspends it, and the accounts are then shown marked
        // "(suspended)".
        send("<w:EnableDisableUser>" + subject("EnableDisableUser", user) + "</w:EnableDisableUser>");
        viewed = await("(suspended)", view(user));
        assertTrue(viewed, viewed.contains("CRM/" + user + " (suspended)"));

        send("<w:DeleteUser>" + subject("DeleteUser", user) + "</w:DeleteUser>");
        await("No object was found", view(user));
        // Re-creating a user with the same id after deletion must start with no roles and no
        // accounts, which shows the old accounts went with the user.
        createUser(user);
        viewed = await("<Roles/>", view(user));
        assertTrue(viewed, viewed.contains("<Roles/><Accounts/>"));
    }

    @Test
    public void anUnknownRoleFailsTheTask() throws Exception {
        String user = "provuser2" + RUN;
        createUser(user);
        // The failure shows in the task status, not in the answer, so the status is polled for the
        // error naming the unknown role. The view must then still show no roles and no accounts.
        String answer = setRoles(user, "Support,Nobody");
        String status = await("no such role Nobody", status(answer));
        assertTrue(status, status.contains("no such role Nobody"));
        assertTrue(await("<Roles/>", view(user)).contains("<Accounts/>"));
    }
}
