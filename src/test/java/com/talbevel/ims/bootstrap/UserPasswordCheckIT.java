/*
 * Checks password rules on Create User and Modify User. First it makes an enabled policy that
 * forbids passwords holding a given text. Then an empty password, a password holding the text and
 * an allowed password are sent on create, and the last two again on modify. Finally it signs in as
 * the changed user with the new password. Each step waits, through await, for the effect that the
 * step after it depends on.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.await;
import static com.talbevel.ims.bootstrap.ServerStartIT.call;
import static com.talbevel.ims.bootstrap.ServerStartIT.context;
import static com.talbevel.ims.bootstrap.ServerStartIT.viewUser;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * A new user must be given a password. A new password is checked against the enabled password policies on Create User and Modify User.
 * The policy of this test refuses only passwords that hold "Forbidden", so the other tests' users are
 * not touched.
 */
public class UserPasswordCheckIT {

    private static final String ADMIN = context("imadmin", "Password01");

    /**
     * Sends a CreatePasswordPolicy with one regular expression marked MustNotMatch, for the entire
     * directory, and ignores the answer. It then repeats a ViewPasswordPolicyQuery by friendly
     * name until the policy shows as enabled, so that no password check runs before the policy is
     * visible.
     */
    static void forbidPasswordsHolding(String name, String text) throws Exception {
        call("/TEWS6/sample", ADMIN + "<w:CreatePasswordPolicy><w:CreatePasswordPolicyPasswordPolicyTab><w:Name>" + name
            + "</w:Name><w:Enabled>1</w:Enabled><w:EntireDirectory>1</w:EntireDirectory><w:RegularExpression><w:add index=\"0\">"
            + "<w:Tag>no-" + text + "</w:Tag><w:Expression>" + text + "</w:Expression><w:MustNotMatch>true</w:MustNotMatch>"
            + "</w:add></w:RegularExpression></w:CreatePasswordPolicyPasswordPolicyTab></w:CreatePasswordPolicy>");
        await("<Enabled>1</Enabled>", new Callable<String>() {
            public String call() throws Exception {
                return ServerStartIT.call("/TEWS6/sample", ADMIN + "<w:ViewPasswordPolicyQuery><w:ViewPasswordPolicySearch>"
                    + "<w:Subject><w:FriendlyName>" + name + "</w:FriendlyName></w:Subject></w:ViewPasswordPolicySearch></w:ViewPasswordPolicyQuery>");
            }
        });
    }

    /**
     * Returns the raw answer, so callers can look for a refusal message or for "Fault".
     */
    private static String createUser(String userId, String password) throws Exception {
        return call("/TEWS6/sample", ADMIN + "<w:CreateUser><w:CreateUserUserProfileTab><w:_pct_USER_ID_pct_>" + userId
            + "</w:_pct_USER_ID_pct_><w:_pct_PASSWORD_pct_>" + password + "</w:_pct_PASSWORD_pct_></w:CreateUserUserProfileTab></w:CreateUser>");
    }

    @Test
    public void aPasswordBreakingAnEnabledPolicyIsRefusedOnCreateAndModify() throws Exception {
        forbidPasswordsHolding("upc-policy", "Forbidden");
        // An empty password is refused with its own message, apart from any policy pattern.
        String empty = createUser("upc1", "");
        assertTrue(empty, empty.contains("Password is required"));
        // "Forbidden1" holds the forbidden text, so the MustNotMatch expression refuses it.
        String refused = createUser("upc1", "Forbidden1");
        assertTrue(refused, refused.contains("The password matches a pattern that is not allowed"));
        // "Allowed12" does not hold "Forbidden", so it passes. The user is created apart from the
        // request, so the view is awaited before the user is modified.
        assertFalse(createUser("upc1", "Allowed12").contains("Fault"));
        await("upc1</", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("imadmin", "Password01", "upc1");
            }
        });

        // The %s is filled by String.format with the new password, the only field this modify
        // request changes.
        String modify = "<w:ModifyUser><w:ModifyUserSearch><w:Subject><w:UniqueName>upc1</w:UniqueName></w:Subject></w:ModifyUserSearch>"
            + "<w:ModifyUserUserProfileTab><w:_pct_PASSWORD_pct_>%s</w:_pct_PASSWORD_pct_></w:ModifyUserUserProfileTab></w:ModifyUser>";
        // "MoreForbidden2" holds "Forbidden" inside it, so the pattern matches even when the text
        // is not at the start.
        refused = call("/TEWS6/sample", ADMIN + String.format(modify, "MoreForbidden2"));
        assertTrue(refused, refused.contains("The password matches a pattern that is not allowed"));
        assertFalse(call("/TEWS6/sample", ADMIN + String.format(modify, "Allowed34")).contains("Fault"));
        // the user signs in with the new password (and holds no admin role)
        String signedIn = await("not authorized", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("upc1", "Allowed34", "imadmin");
            }
        });
        // "not authorized" means that upc1's new password was accepted but the user lacks the
        // right to view imadmin. A wrong password would give some other answer, so the await also
        // covers the time before the modify takes effect.
        assertTrue(signedIn, signedIn.contains("not authorized"));
    }
}
