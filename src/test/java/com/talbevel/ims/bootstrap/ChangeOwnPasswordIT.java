/*
 * Checks that only a member of the Self Manager role may run Change My Password on itself. Two
 * users are created and viewed until present, then cop1 alone is added to the role through a
 * member rule. Each change call signs in with the password it is given. The chain First123,
 * Second123, Third123 therefore shows both that the new password is accepted and that the replaced
 * one is refused.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.await;
import static com.talbevel.ims.bootstrap.ServerStartIT.call;
import static com.talbevel.ims.bootstrap.ServerStartIT.context;
import static com.talbevel.ims.bootstrap.ServerStartIT.viewUser;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/** A member of the Self Manager role changes their own password (Change My Password, SELF MODIFY). */
public class ChangeOwnPasswordIT {

    /**
     * Request context signing in as imadmin, placed in front of every administrative call.
     */
    private static final String ADMIN = context("imadmin", "Password01");

    /**
     * Signs in as userId with password and asks for newPassword on the caller's own profile; the
     * request names no subject.
     */
    private static String changeMyPassword(String userId, String password, String newPassword) throws Exception {
        return call("/TEWS6/sample", context(userId, password) + "<w:ChangeMyPassword><w:ChangeMyPasswordUserProfileTab>"
            + "<w:_pct_PASSWORD_pct_>" + newPassword + "</w:_pct_PASSWORD_pct_></w:ChangeMyPasswordUserProfileTab></w:ChangeMyPassword>");
    }

    @Test
    public void aSelfManagerChangesTheirOwnPassword() throws Exception {
        for (String userId : new String[] { "cop1", "cop2" }) {
            call("/TEWS6/sample", ADMIN + "<w:CreateUser><w:CreateUserUserProfileTab><w:_pct_USER_ID_pct_>" + userId
                + "</w:_pct_USER_ID_pct_><w:_pct_PASSWORD_pct_>First123</w:_pct_PASSWORD_pct_></w:CreateUserUserProfileTab></w:CreateUser>");
            // The trailing "</" makes the marker match the user ID as a closed element value in
            // the view answer.
            await(userId + "</", new Callable<String>() {
                public String call() throws Exception {
                    return viewUser("imadmin", "Password01", userId);
                }
            });
        }
        // Adds a policy entry whose member rule selects user ID cop1 and whose scope rule matches
        // all users; both rules are sent as entity-escaped text.
        call("/TEWS6/sample", ADMIN + "<w:ModifyAdminRole><w:ModifyAdminRoleSearch><w:Subject><w:FriendlyName>Self Manager"
            + "</w:FriendlyName></w:Subject></w:ModifyAdminRoleSearch><w:ModifyAdminRoleAdminRoleMembersTab><w:Policy><w:add index=\"0\">"
            + "<w:Member>&lt;MemberRule&gt;&lt;AttributeFilter objecttype=\"USER\"&gt;&lt;Expression attribute=\"%USER_ID%\""
            + " operator=\"EQUALS\" value=\"cop1\"/&gt;&lt;/AttributeFilter&gt;&lt;/MemberRule&gt;</w:Member>"
            + "<w:User>&lt;ScopeRule objecttype=\"USER\"&gt;&lt;MatchAll/&gt;&lt;/ScopeRule&gt;</w:User>"
            + "</w:add></w:Policy></w:ModifyAdminRoleAdminRoleMembersTab></w:ModifyAdminRole>");
        // The role's members tab answers with the escaped rule, so value="cop1" appears once the
        // change is in place.
        await("value=\"cop1\"", new Callable<String>() {
            public String call() throws Exception {
                return ServerStartIT.call("/TEWS6/sample", ADMIN + "<w:ViewAdminRoleQuery><w:ViewAdminRoleSearch><w:Subject>"
                    + "<w:FriendlyName>Self Manager</w:FriendlyName></w:Subject></w:ViewAdminRoleSearch><w:ViewAdminRoleAdminRoleMembersTab/>"
                    + "</w:ViewAdminRoleQuery>");
            }
        });
        // cop2 is not a member of the role
        assertTrue(changeMyPassword("cop2", "First123", "Second123").contains("not authorized to run task Change My Password"));
        // cop1, now a role member, may change its own password.
        String changed = changeMyPassword("cop1", "First123", "Second123");
        assertFalse(changed, changed.contains("Fault"));

        // the new password signs in, the old one no longer does; an empty one is refused
        String again = await("<ImsStatus", new Callable<String>() {
            public String call() throws Exception {
                // Signing in with Second123 proves the previous change took effect; retried until
                // an ImsStatus answer comes back.
                return changeMyPassword("cop1", "Second123", "Third123");
            }
        });
        assertFalse(again, again.contains("Fault"));
        await("not authorized", new Callable<String>() {
            public String call() throws Exception {
                // cop1 signs in with Third123 but lacks rights over imadmin, so "not authorized"
                // rather than an authentication failure shows the password works.
                return viewUser("cop1", "Third123", "imadmin");
            }
        });
        // The replaced password Second123 is rejected at sign-in.
        assertTrue(changeMyPassword("cop1", "Second123", "Fourth123").contains("could not be authenticated"));
        assertTrue(changeMyPassword("cop1", "Third123", "").contains("Password is required"));
    }
}
