package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.await;
import static com.talbevel.ims.bootstrap.ServerStartIT.call;
import static com.talbevel.ims.bootstrap.ServerStartIT.context;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * A user given provisioning roles gets their accounts on the endpoints of the sample directory's
 * provisioning server (its configuration: role Sales on CRM and Mail, Staff on HR and Mail); the
 * accounts follow the roles, are suspended with the user and removed with it.
 */
public class ProvisioningRolesIT {

    private static final String ADMIN = context("imadmin", "Password01");

    private static String send(String body) throws Exception {
        return call("/TEWS6/sample", ADMIN + body);
    }

    private static String subject(String task, String user) {
        return "<w:" + task + "Search><w:Subject><w:UniqueName>" + user + "</w:UniqueName></w:Subject></w:" + task + "Search>";
    }

    private static String setRoles(String user, String roles) throws Exception {
        return send("<w:ModifyUserProvRoles>" + subject("ModifyUserProvRoles", user) + "<w:ModifyUserProvRolesUserProvRolesTab><w:Roles>"
            + roles + "</w:Roles></w:ModifyUserProvRolesUserProvRolesTab></w:ModifyUserProvRoles>");
    }

    private static Callable<String> view(String user) {
        return () -> send("<w:ViewUserProvRolesQuery>" + subject("ViewUserProvRoles", user) + "</w:ViewUserProvRolesQuery>");
    }

    private static void createUser(String user) throws Exception {
        send("<w:CreateUser><w:CreateUserUserProfileTab><w:_pct_USER_ID_pct_>" + user + "</w:_pct_USER_ID_pct_><w:_pct_FULL_NAME_pct_>"
            + user + "</w:_pct_FULL_NAME_pct_><w:_pct_PASSWORD_pct_>Secret123</w:_pct_PASSWORD_pct_></w:CreateUserUserProfileTab></w:CreateUser>");
        await("<Roles", view(user));
    }

    @Test
    public void accountsFollowTheRolesAndTheUser() throws Exception {
        createUser("provuser1");
        assertFalse(setRoles("provuser1", "Sales,Staff").contains("Fault"));
        String viewed = await("HR/provuser1", view("provuser1"));
        assertTrue(viewed, viewed.contains("<Roles>Sales,Staff</Roles>"));
        assertTrue(viewed, viewed.contains("CRM/provuser1") && viewed.contains("Mail/provuser1"));

        setRoles("provuser1", "Sales");
        viewed = await("<Roles>Sales</Roles>", view("provuser1"));
        assertTrue(viewed, viewed.contains("<Accounts>CRM/provuser1,Mail/provuser1</Accounts>"));

        send("<w:EnableDisableUser>" + subject("EnableDisableUser", "provuser1") + "</w:EnableDisableUser>");
        viewed = await("(suspended)", view("provuser1"));
        assertTrue(viewed, viewed.contains("CRM/provuser1 (suspended)"));

        send("<w:DeleteUser>" + subject("DeleteUser", "provuser1") + "</w:DeleteUser>");
        await("No object was found", view("provuser1"));
        createUser("provuser1");
        viewed = await("<Roles/>", view("provuser1"));
        assertTrue(viewed, viewed.contains("<Roles/><Accounts/>"));
    }

    @Test
    public void anUnknownRoleFailsTheTask() throws Exception {
        createUser("provuser2");
        String answer = setRoles("provuser2", "Support,Nobody");
        String task = answer.replaceAll("(?s).*<transactionId>([^<]*)<.*", "$1");
        String status = await("no such role", () -> send("<w:TaskStatusQuery><w:TaskStatusSearch><w:TaskId>" + task
            + "</w:TaskId></w:TaskStatusSearch></w:TaskStatusQuery>"));
        assertTrue(status, status.contains("no such role"));
        assertTrue(await("<Roles/>", view("provuser2")).contains("<Accounts/>"));
    }
}
