/*
 * Runs the public Forgotten Password flow over the samplepub endpoint, where the steps of one
 * attempt are tied together by the transactionId that the first answer returns. A self-registered
 * user with two stored questions is identified by user ID and answers the question it is asked.
 * With a right answer it receives a temporary password that then signs in. A wrong answer ends
 * that attempt, so each try starts a new transaction.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.await;
import static com.talbevel.ims.bootstrap.ServerStartIT.call;
import static com.talbevel.ims.bootstrap.ServerStartIT.viewUser;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The public Forgotten Password task, in one TEWS transaction: the user is identified by user ID,
 * answers one of the questions stored at self-registration and is given a temporary password.
 */
public class ForgottenPasswordIT {

    /**
     * Returns group 1 of the first match of regex in text, or null when nothing matches; callers
     * assert non-null to prove the value was present.
     */
    static String first(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Sends body after a TaskContext carrying the transaction ID: the value new opens a
     * transaction, and a returned ID continues it.
     */
    static String pub(String transaction, String body) throws Exception {
        return call("/TEWS6/samplepub", "<w:TaskContext><w:transaction_id>" + transaction + "</w:transaction_id></w:TaskContext>" + body);
    }

    /** Identifies the user and answers the question asked; the answer of the verify step. */
    private static String[] identifyAndAnswer(String userId, boolean rightAnswer) throws Exception {
        // Identification answers with the transaction ID and one stored question, which may be
        // either of the two.
        String identified = pub("new", "<w:ForgottenPasswordSearch><w:Filter index=\"0\"><w:Field>%USER_ID%</w:Field><w:Op>EQUALS</w:Op>"
            + "<w:Value>" + userId + "</w:Value></w:Filter></w:ForgottenPasswordSearch>");
        String transaction = first("<transactionId>([^<]+)<", identified);
        String question = first("<ATTR_VALUE>([^<]+)<", identified);
        assertNotNull(identified, question);
        assertFalse("the stored answer is not shown", identified.contains("Rex") || identified.contains("Paris"));
        // Picks the answer from the question text: with rightAnswer true, a pet question gets Rex
        // and a city question gets Paris; with false the two are swapped.
        String answer = question.contains("pet") == rightAnswer ? "Rex" : "Paris";
        // Returns the transaction ID together with the verify answer, because the caller needs the
        // transaction to finish the reset.
        return new String[] { transaction, pub(transaction, "<w:ForgottenPasswordSearch><w:Subject index=\"0\"><w:_bar_VerifyAnswer_bar_>"
            + answer + "</w:_bar_VerifyAnswer_bar_></w:Subject></w:ForgottenPasswordSearch>") };
    }

    @Test
    public void aUserWhoAnswersRightGetsATemporaryPassword() throws Exception {
        String registered = call("/TEWS6/samplepub", "<w:SelfRegistration><w:SelfRegistrationUserProfileTab>"
            + "<w:_pct_USER_ID_pct_>fpit1</w:_pct_USER_ID_pct_><w:_pct_PASSWORD_pct_>Secret123</w:_pct_PASSWORD_pct_>"
            + "<w:_bar_Question1_bar_>pet</w:_bar_Question1_bar_><w:_bar_Answer1_bar_>Rex</w:_bar_Answer1_bar_>"
            + "<w:_bar_Question2_bar_>city</w:_bar_Question2_bar_><w:_bar_Answer2_bar_>Paris</w:_bar_Answer2_bar_>"
            + "</w:SelfRegistrationUserProfileTab></w:SelfRegistration>");
        assertFalse(registered, registered.contains("Fault"));
        await("fpit1</", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("imadmin", "Password01", "fpit1");
            }
        });

        // An unknown user ID faults at identification.
        assertTrue(pub("new", "<w:ForgottenPasswordSearch><w:Filter index=\"0\"><w:Field>%USER_ID%</w:Field><w:Op>EQUALS</w:Op>"
            + "<w:Value>nobody-here</w:Value></w:Filter></w:ForgottenPasswordSearch>").contains("Fault"));
        // A single wrong answer already counts as too many.
        String wrong = identifyAndAnswer("fpit1", false)[1];
        assertTrue(wrong, wrong.contains("Too many incorrect answers were given"));

        String[] verified = identifyAndAnswer("fpit1", true);
        assertTrue(verified[1], verified[1].contains("<OID>uid=fpit1,o=root</OID>"));
        // The reset names the verified subject by OID within the same transaction.
        String reset = pub(verified[0], "<w:ForgottenPassword><w:ForgottenPasswordSearch><w:Subject index=\"0\"><w:OID>uid=fpit1,o=root"
            + "</w:OID></w:Subject></w:ForgottenPasswordSearch></w:ForgottenPassword>");
        String password = first("The temporary password is ([A-Za-z0-9]+)", reset);
        assertNotNull(reset, password);
        // the temporary password signs in (the user holds no admin role)
        String signedIn = await("not authorized", new Callable<String>() {
            public String call() throws Exception {
                // fpit1 signs in with the temporary password but holds no admin role, so "not
                // authorized" rather than an authentication failure proves the password works.
                return viewUser("fpit1", password, "imadmin");
            }
        });
        assertTrue(signedIn, signedIn.contains("not authorized"));
    }
}
