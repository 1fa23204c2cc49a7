/*
 * Registers users through the public samplepub path, which is called without a task context. A
 * password rule is set first so a forbidden password can be shown refused. An empty user id is
 * refused next, then a valid registration goes through, after which the administrator views the
 * new user and the user signs in. Signing in is shown by the user's view of the administrator
 * being refused as not authorized. Last, an administrator task sent to the public path must be
 * refused.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.await;
import static com.talbevel.ims.bootstrap.ServerStartIT.call;
import static com.talbevel.ims.bootstrap.ServerStartIT.viewUser;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Anyone registers a user through the public Self Registration task (SELF CREATE) and then signs in. */
public class SelfRegistrationIT {

    /**
     * No TaskContext element is sent, so the public path is called anonymously. The email address
     * is built from the user id, and the test later waits for it.
     */
    private static String register(String userId, String password) throws Exception {
        return call("/TEWS6/samplepub", "<w:SelfRegistration><w:SelfRegistrationUserProfileTab><w:_pct_USER_ID_pct_>" + userId
            + "</w:_pct_USER_ID_pct_><w:_pct_EMAIL_pct_>" + userId + "@example.com</w:_pct_EMAIL_pct_><w:_pct_PASSWORD_pct_>"
            + password + "</w:_pct_PASSWORD_pct_></w:SelfRegistrationUserProfileTab></w:SelfRegistration>");
    }

    @Test
    public void aNewUserRegistersAndSignsIn() throws Exception {
        // The first registration below expects its password to be refused under this rule.
        UserPasswordCheckIT.forbidPasswordsHolding("sr-policy", "Forbidden");
        assertTrue(register("sr1", "Forbidden1").contains("The password matches a pattern that is not allowed"));
        assertTrue(register("", "Secret123").contains("User ID is required"));
        String registered = register("sr1", "Secret123");
        assertFalse(registered, registered.contains("Fault"));
        // The user exists only after the registration task's events run, so the view is polled
        // until the email shows.
        String viewed = await("sr1@example.com</", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("imadmin", "Password01", "sr1");
            }
        });
        assertTrue(viewed, viewed.contains("_pct_USER_ID_pct_>sr1<"));
        // Polled for the same reason: the account can sign in only once the registration has been
        // applied.
        String signedIn = await("not authorized", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("sr1", "Secret123", "imadmin");
            }
        });
        assertTrue(signedIn, signedIn.contains("not authorized"));
        // an administrator's task is not offered on the public port
        assertTrue(call("/TEWS6/samplepub", "<w:CreateUser><w:CreateUserUserProfileTab><w:_pct_USER_ID_pct_>sr2</w:_pct_USER_ID_pct_>"
            + "</w:CreateUserUserProfileTab></w:CreateUser>").contains("not available through the web service"));
    }
}
