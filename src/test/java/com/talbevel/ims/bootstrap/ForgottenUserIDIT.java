/*
 * Checks the public Forgotten User ID flow: a self-registered user with an e-mail address is
 * identified by that address and mailed its user ID. MailIT.listen collects the SMTP traffic on
 * it.smtp.port into a list, which the test polls after the send step.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.await;
import static com.talbevel.ims.bootstrap.ServerStartIT.call;
import static com.talbevel.ims.bootstrap.ServerStartIT.viewUser;
import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The public Forgotten User ID task: a user who gives their e-mail address is mailed their user ID. */
public class ForgottenUserIDIT {

    /**
     * The TaskContext transaction ID ties the identify and send steps into one transaction; new
     * starts one.
     */
    private static String pub(String transaction, String body) throws Exception {
        return call("/TEWS6/samplepub", "<w:TaskContext><w:transaction_id>" + transaction + "</w:transaction_id></w:TaskContext>" + body);
    }

    private static String identify(String email) throws Exception {
        return pub("new", "<w:ForgottenUserIDSearch><w:Filter index=\"0\"><w:Field>%EMAIL%</w:Field><w:Op>EQUALS</w:Op><w:Value>" + email
            + "</w:Value></w:Filter></w:ForgottenUserIDSearch>");
    }

    @Test
    public void aUserIsMailedTheirUserId() throws Exception {
        // Listening starts before registration, so mail sent at any later step is captured.
        List<String> mails = MailIT.listen(Integer.parseInt(System.getProperty("it.smtp.port", "18025")));
        call("/TEWS6/samplepub", "<w:SelfRegistration><w:SelfRegistrationUserProfileTab><w:_pct_USER_ID_pct_>fuid1</w:_pct_USER_ID_pct_>"
            + "<w:_pct_EMAIL_pct_>fuid1@example.com</w:_pct_EMAIL_pct_><w:_pct_PASSWORD_pct_>Secret123</w:_pct_PASSWORD_pct_>"
            + "</w:SelfRegistrationUserProfileTab></w:SelfRegistration>");
        await("fuid1@example.com</", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("imadmin", "Password01", "fuid1");
            }
        });

        assertTrue(identify("nobody@example.com").contains("Fault"));
        String identified = identify("fuid1@example.com");
        assertFalse(identified, identified.contains("Fault"));
        // The DOTALL regex replaces the whole answer with the transactionId value; when there is
        // no such element, the answer is kept unchanged.
        String transaction = identified.replaceAll("(?s).*<transactionId>([^<]+)<.*", "$1");
        String sent = pub(transaction, "<w:ForgottenUserID><w:ForgottenUserIDSearch><w:Subject index=\"0\"><w:OID>uid=fuid1,o=root</w:OID>"
            + "</w:Subject></w:ForgottenUserIDSearch></w:ForgottenUserID>");
        assertFalse(sent, sent.contains("Fault"));
        String mail = "";
        // Polls every 500 ms up to 60 times, about 30 seconds, joining all captured sessions with
        // a separator each time.
        for (int i = 0; i < 60 && !mail.contains("User ID: fuid1"); i++) {
            Thread.sleep(500);
            mail = String.join("\n----\n", mails);
        }
        // Checks both the SMTP recipient command for the user's address and the mailed user ID.
        assertTrue(mail, mail.contains("RCPT TO:<fuid1@example.com>") && mail.contains("User ID: fuid1"));
    }
}
