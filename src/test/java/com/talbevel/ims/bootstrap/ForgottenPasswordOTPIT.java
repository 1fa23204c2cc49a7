/*
 * Tests the public Forgotten Password by OTP flow against an HTTP server opened in the test on
 * it.sms.port (default 18026). That server receives the SMS gateway's posts, records each request
 * body in messages and answers 202 with an accepted message. The user is identified, picks
 * delivery method 1 and the OTP is read from the last recorded message. A wrong OTP ends the
 * attempt; a second round with a new OTP verifies the user and yields a temporary password. The
 * server is stopped in finally, so the port is freed even when an assertion fails.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ForgottenPasswordIT.first;
import static com.talbevel.ims.bootstrap.ForgottenPasswordIT.pub;
import static com.talbevel.ims.bootstrap.ServerStartIT.await;
import static com.talbevel.ims.bootstrap.ServerStartIT.call;
import static com.talbevel.ims.bootstrap.ServerStartIT.viewUser;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * The public Forgotten Password by OTP task: the identified user picks the SMS delivery of a
 * one-time password, the sample's SMS gateway posts it to this machine (it.sms.port, where the test
 * answers as the gateway does), and the user who enters it gets a temporary password.
 */
public class ForgottenPasswordOTPIT {

    /**
     * Continues transaction with a Subject holding one element; used both for choosing the
     * delivery method and for entering the OTP.
     */
    private static String subject(String transaction, String element, String value) throws Exception {
        return pub(transaction, "<w:ForgottenPasswordOTPSearch><w:Subject index=\"0\"><w:" + element + ">" + value + "</w:" + element
            + "></w:Subject></w:ForgottenPasswordOTPSearch>");
    }

    /** Identifies the user, picks the SMS delivery and checks the gateway was given the sent-th message; the transaction. */
    private static String sendOTP(List<String> messages, int sent) throws Exception {
        // Identification must offer SMS delivery to the mobile number given at registration.
        String identified = pub("new", "<w:ForgottenPasswordOTPSearch><w:Filter index=\"0\"><w:Field>%USER_ID%</w:Field>"
            + "<w:Op>EQUALS</w:Op><w:Value>otpit1</w:Value></w:Filter></w:ForgottenPasswordOTPSearch>");
        assertTrue(identified, identified.contains("<ATTR_VALUE>SMS</ATTR_VALUE>") && identified.contains("5550101"));
        String transaction = first("<transactionId>([^<]+)<", identified);
        // Choosing delivery method 1 sends the OTP and makes the answer ask for OTP_VALUE.
        String asked = subject(transaction, "_bar_OTP_DELIVERY_METHOD_ID_bar_", "1");
        assertTrue(asked, asked.contains("|OTP_VALUE|"));
        // sent counts the posts the gateway should have received so far: 1 after the first round,
        // 2 after the second. The sent-th post, at index sent - 1, must be addressed to the
        // registered mobile number.
        assertEquals(sent, messages.size());
        assertTrue(messages.get(sent - 1), messages.get(sent - 1).contains("\"to\": [\"5550101\"]"));
        return transaction;
    }

    /**
     * Reads the digits after "one-time password is" from the most recent post, which holds the
     * latest OTP.
     */
    private static String otp(List<String> messages) {
        String message = messages.get(messages.size() - 1);
        String otp = first("one-time password is ([0-9]+)", message);
        assertNotNull(message, otp);
        return otp;
    }

    @Test
    public void anOTPSentBySmsVerifiesTheUser() throws Exception {
        // A copy-on-write list, because the server's handler thread adds to it while the test
        // thread reads it.
        List<String> messages = new CopyOnWriteArrayList<>();
        // Binds to localhost on it.sms.port, default 18026; backlog 0 leaves the queue length to
        // the system default.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("localhost", Integer.getInteger("it.sms.port", 18026)), 0);
        gateway.createContext("/sms", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                messages.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                byte[] accepted = "{\"messages\":[{\"apiMessageId\":\"m1\",\"accepted\":true}]}".getBytes(StandardCharsets.UTF_8);
                // The exact body length is sent with the 202 before writing, and
                // try-with-resources closes the body stream, which ends the exchange.
                exchange.sendResponseHeaders(202, accepted.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(accepted);
                }
            }
        });
        gateway.start();
        try {
            String registered = call("/TEWS6/samplepub", "<w:SelfRegistration><w:SelfRegistrationUserProfileTab>"
                + "<w:_pct_USER_ID_pct_>otpit1</w:_pct_USER_ID_pct_><w:_pct_PASSWORD_pct_>Secret123</w:_pct_PASSWORD_pct_>"
                + "<w:mobile>5550101</w:mobile></w:SelfRegistrationUserProfileTab></w:SelfRegistration>");
            assertFalse(registered, registered.contains("Fault"));
            await("otpit1</", new Callable<String>() {
                public String call() throws Exception {
                    return viewUser("imadmin", "Password01", "otpit1");
                }
            });

            // a wrong one-time password ends the attempt (no incorrect answer allowed); a new one is sent and verifies
            String wrong = subject(sendOTP(messages, 1), "_bar_OTP_VALUE_bar_", "1" + otp(messages));
            assertTrue(wrong, wrong.contains("The one-time password is not correct"));
            // A new attempt sends a second message, so messages must now hold two.
            String transaction = sendOTP(messages, 2);
            String verified = subject(transaction, "_bar_OTP_VALUE_bar_", otp(messages));
            assertTrue(verified, verified.contains("<OID>uid=otpit1,o=root</OID>"));
            String reset = pub(transaction, "<w:ForgottenPasswordOTP><w:ForgottenPasswordOTPSearch><w:Subject index=\"0\"><w:OID>"
                + "uid=otpit1,o=root</w:OID></w:Subject></w:ForgottenPasswordOTPSearch></w:ForgottenPasswordOTP>");
            assertNotNull(reset, first("The temporary password is ([A-Za-z0-9]+)", reset));
        } finally {
            // Stops the server without waiting (delay 0).
            gateway.stop(0);
        }
    }
}
