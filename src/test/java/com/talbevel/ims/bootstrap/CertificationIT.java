/*
 * Drives one certification round by sending concatenated XML requests with send. Each later step
 * waits through await on a marker in a query answer before relying on an earlier change. Two admin
 * roles and three users are created and both roles are given to certuser1. Begin Certification and
 * the reminder task are first checked with invalid user lists, then run with valid ones. certuser1
 * then certifies one role and certuser2's certification is ended, after which the kept role list
 * and certuser2's lost sign-in are checked. Every name carries the RUN suffix.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.await;
import static com.talbevel.ims.bootstrap.SystemManager.RUN;
import static com.talbevel.ims.bootstrap.SystemManager.send;
import static com.talbevel.ims.bootstrap.SystemManager.subject;
import static com.talbevel.ims.bootstrap.ServerStartIT.viewUser;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Certification begins for several users; a user certifies one of its two admin roles and the
 * other is removed (the Certify Roles task removes what is not certified); ending the process
 * suspends a user that was not certified.
 */
public class CertificationIT {

    /**
     * Builds a task request whose subject is first and whose Users list holds the names in more,
     * each as a w:add element indexed from 0 in the order given. Element names join the task name,
     * tab and Tab, so task BeginCertification with tab BeginCertificationProcess gives
     * BeginCertificationBeginCertificationProcessTab. With more holding one empty string, the list
     * has a single add with an empty UniqueName.
     */
    private static String users(String task, String tab, String first, String... more) throws Exception {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < more.length; i++)
            list.append("<w:add index=\"").append(i).append("\"><w:UniqueName>").append(more[i]).append("</w:UniqueName></w:add>");
        return send("<w:" + task + ">" + subject(task, first) + "<w:" + task + tab + "Tab><w:Users>" + list + "</w:Users></w:" + task + tab
            + "Tab></w:" + task + ">");
    }

    /**
     * Returns a fresh callable for await to repeat: the Certify Roles query of the given user,
     * whose answer the test reads for the user's Roles list and certification state.
     */
    private static Callable<String> certification(String user) {
        return new Callable<String>() {
            public String call() throws Exception {
                return send("<w:CertifyRolesQuery>" + subject("CertifyRoles", user) + "</w:CertifyRolesQuery>");
            }
        };
    }

    /**
     * Every user gets the fixed password Secret123, which the final sign-in check as certuser2
     * relies on.
     */
    private static void createUser(String user) throws Exception {
        send("<w:CreateUser><w:CreateUserUserProfileTab><w:_pct_USER_ID_pct_>" + user + "</w:_pct_USER_ID_pct_><w:_pct_PASSWORD_pct_>"
            + "Secret123</w:_pct_PASSWORD_pct_></w:CreateUserUserProfileTab></w:CreateUser>");
    }

    /**
     * Creates an enabled admin role administered by imadmin, with an owner policy whose MemberRule
     * selects the user whose user ID equals imadmin. The rule travels as entity-escaped text
     * inside w:Owner, so its angle brackets must stay escaped.
     */
    private static void createRole(String name) throws Exception {
        send("<w:CreateAdminRole><w:CreateAdminRoleAdminRoleProfileTab><w:Name>" + name + "</w:Name><w:Enabled>true</w:Enabled>"
            + "</w:CreateAdminRoleAdminRoleProfileTab><w:CreateAdminRoleAdminRoleAdministratorsTab><w:AdminRoleAdmins><w:add index=\"0\">"
            + "<w:UniqueName>imadmin</w:UniqueName></w:add></w:AdminRoleAdmins></w:CreateAdminRoleAdminRoleAdministratorsTab>"
            + "<w:CreateAdminRoleAdminRoleOwnersTab><w:Policy><w:add index=\"0\"><w:Owner>&lt;MemberRule&gt;&lt;AttributeFilter objecttype="
            + "\"USER\"&gt;&lt;Expression attribute=\"%USER_ID%\" operator=\"EQUALS\" value=\"imadmin\"/&gt;&lt;/AttributeFilter&gt;"
            + "&lt;/MemberRule&gt;</w:Owner></w:add></w:Policy></w:CreateAdminRoleAdminRoleOwnersTab></w:CreateAdminRole>");
    }

    @Test
    public void usersAreCertifiedOrSuspended() throws Exception {
        createRole("CertKeep" + RUN);
        createRole("CertDrop" + RUN);
        createUser("certuser1" + RUN);
        createUser("certuser2" + RUN);
        createUser("certuser3" + RUN);
        // Waits on the last created user, certuser3, until its query answers with an empty Roles
        // element.
        await("<Roles/>", certification("certuser3" + RUN));
        // The ModifyUser below names CertDrop, so the test first waits until that role answers its
        // view query.
        await("<Name>CertDrop" + RUN + "</Name>", new Callable<String>() {
            public String call() throws Exception {
                return send("<w:ViewAdminRoleQuery>" + subject("ViewAdminRole", "CertDrop" + RUN) + "</w:ViewAdminRoleQuery>");
            }
        });
        // Gives certuser1 both roles as indexed add entries; the order in which the query lists
        // them afterwards is not fixed, hence the two-way check below.
        send("<w:ModifyUser>" + subject("ModifyUser", "certuser1" + RUN) + "<w:ModifyUserUserAdminRolesTab><w:UserMemberAdminRoles>"
            + "<w:add index=\"0\"><w:Name>CertKeep" + RUN + "</w:Name></w:add><w:add index=\"1\"><w:Name>CertDrop" + RUN + "</w:Name></w:add>"
            + "</w:UserMemberAdminRoles></w:ModifyUserUserAdminRolesTab></w:ModifyUser>");
        // The marker RUN plus ",Cert" appears only once both role names are listed: for a RUN of
        // 7, "CertKeep7,CertDrop7" contains "7,Cert".
        String roles = await(RUN + ",Cert", certification("certuser1" + RUN));
        assertTrue(roles, roles.contains("<Roles>CertKeep" + RUN + ",CertDrop" + RUN + "<") || roles.contains("<Roles>CertDrop" + RUN + ",CertKeep" + RUN + "<"));

        // A single empty extra name yields an empty UniqueName entry, which must be refused before
        // any certification begins.
        String refused = users("BeginCertification", "BeginCertificationProcess", "certuser1" + RUN, "");
        assertTrue(refused, refused.contains("No user name was given"));
        // A reminder naming an unknown user is refused with that user's name in the message.
        assertTrue(users("SendCertificationReminder", "SendCertificationReminder", "certuser1" + RUN, "nobody" + RUN)
            .contains("The user nobody" + RUN + " was not found"));
        // Starts certification for all three users; each must then show the REQUIRESCERTIFICATION
        // state.
        users("BeginCertification", "BeginCertificationProcess", "certuser1" + RUN, "certuser2" + RUN, "certuser3" + RUN);
        for (String user : new String[] { "certuser1" + RUN, "certuser2" + RUN, "certuser3" + RUN })
            assertTrue(user, await(">REQUIRESCERTIFICATION<", certification(user)).contains(">REQUIRESCERTIFICATION<"));
        // Reminders for users already under certification must not fault.
        assertFalse(users("SendCertificationReminder", "SendCertificationReminder", "certuser2" + RUN, "certuser3" + RUN).contains("Fault"));

        // Certifies only CertKeep; CertDrop is left uncertified and must be gone from certuser1's
        // roles afterwards.
        send("<w:CertifyRoles>" + subject("CertifyRoles", "certuser1" + RUN) + "<w:CertifyRolesUserCertifyRolesTab><w:Certified>CertKeep" + RUN
            + "</w:Certified></w:CertifyRolesUserCertifyRolesTab></w:CertifyRoles>");
        String certified = await(">CERTIFIED<", certification("certuser1" + RUN));
        assertTrue(certified, certified.contains("<Roles>CertKeep" + RUN + "</Roles>"));
        // An empty last-certified-date element would mean no date was recorded.
        assertFalse(certified, certified.contains("<_pct_LAST_CERTIFIED_DATE_pct_/>"));

        // certuser2 never certified, so ending its certification must mark it NOTCERTIFIED and
        // lock its account.
        send("<w:EndCertification>" + subject("EndCertification", "certuser2" + RUN) + "</w:EndCertification>");
        assertTrue(await(">NOTCERTIFIED<", certification("certuser2" + RUN)).contains(">NOTCERTIFIED<"));
        // Signing in as certuser2 with its creation password is retried until the answer reports
        // the account locked.
        assertTrue(await("locked", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("certuser2" + RUN, "Secret123", "imadmin");
            }
        }).contains("account is locked"));
    }
}
