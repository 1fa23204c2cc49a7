/*
 * Holds the HTTP and SOAP helpers that the other integration tests import statically, along with
 * smoke tests of the sample environment. call posts a SOAP envelope, with the w prefix bound to
 * the TEWS namespace, to a path under /ims on localhost and returns the body as text. context,
 * viewUser and userIdFilter build request fragments, and await polls a request until its answer
 * contains a given text. The tests fetch the WSDL, create and view a user, search with a filter,
 * refuse a wrong password, modify and disable a user, and create, view and delete a group.
 */
package com.talbevel.ims.bootstrap;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Runs against the server that the build starts in Jetty before the integration tests (the
 * listener starts Main, which deploys the sample environment) and stops after them.
 */
public class ServerStartIT {

    /**
     * The port comes from the it.http.port system property and defaults to 8080. A null body sends
     * no output, which gives a plain GET such as the WSDL fetch.
     */
    static String call(String path, String soapBody) throws Exception {
        URL url = new URL("http://localhost:" + System.getProperty("it.http.port", "8080") + "/ims" + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        if (soapBody != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml");
            try (OutputStream out = c.getOutputStream()) {
                out.write(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " xmlns:w=\"http://tews6/wsdl\"><soapenv:Body>" + soapBody
                    + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8));
            }
        }
        // A status of 400 or more is read from the error stream, so faults come back as text for
        // callers to search instead of as an exception.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Placed first in the SOAP body, before the task element, as the tasks' sender.
     */
    static String context(String admin, String password) {
        return "<w:TaskContext><w:admin_id>" + admin + "</w:admin_id><w:admin_password>" + password
            + "</w:admin_password></w:TaskContext>";
    }

    /**
     * The subject is given by UniqueName, which here is a plain user id. The tests expect the
     * answer to say "No object was found" when the user is missing.
     */
    static String viewUser(String admin, String password, String userId) throws Exception {
        return call("/TEWS6/sample", context(admin, password) + "<w:ViewUserQuery><w:ViewUserSearch><w:Subject><w:UniqueName>"
            + userId + "</w:UniqueName></w:Subject></w:ViewUserSearch></w:ViewUserQuery>");
    }

    /**
     * index orders the rows. conj is either empty or a Conj element that joins this row to the
     * next one.
     */
    static String userIdFilter(int index, String userId, String conj) {
        return "<w:Filter index=\"" + index + "\"><w:Field>%USER_ID%</w:Field><w:Op>EQUALS</w:Op><w:Value>" + userId + "</w:Value>"
            + conj + "</w:Filter>";
    }

    /** Repeats the request until its answer holds the text (task events run after the answer). */
    static String await(String expected, Callable<String> request) throws Exception {
        // The first call is made without a pause, then up to 40 more with 500 ms between them,
        // about 20 s in all. The last answer is returned even when it lacks the text, so callers
        // still assert on it.
        String answer = request.call();
        for (int i = 0; i < 40 && !answer.contains(expected); i++) {
            Thread.sleep(500);
            answer = request.call();
        }
        return answer;
    }

    @Test
    public void sampleEnvironmentOffersItsWebServiceTasks() throws Exception {
        // A null body with the ?wsdl query fetches the service description.
        String wsdl = call("/TEWS6/sample?wsdl", null);
        assertTrue(wsdl.contains("<definitions name=\"Sample Environment\""));
        assertTrue(wsdl.contains("<operation name=\"CreateUser\">"));
        // The endpoint address in the WSDL must point back to this same path.
        assertTrue(wsdl.contains("/ims/TEWS6/sample\"/>"));
    }

    @Test
    public void systemManagerCreatesAUserThatCanThenBeViewed() throws Exception {
        String created = call("/TEWS6/sample", context("imadmin", "Password01") + "<w:CreateUser><w:CreateUserUserProfileTab>"
            + "<w:_pct_USER_ID_pct_>jdoe</w:_pct_USER_ID_pct_><w:_pct_FULL_NAME_pct_>John Doe</w:_pct_FULL_NAME_pct_>"
            + "<w:_pct_FIRST_NAME_pct_>John</w:_pct_FIRST_NAME_pct_><w:_pct_LAST_NAME_pct_>Doe</w:_pct_LAST_NAME_pct_>"
            + "<w:_pct_EMAIL_pct_>jdoe@example.com</w:_pct_EMAIL_pct_><w:_pct_PASSWORD_pct_>Secret123</w:_pct_PASSWORD_pct_>"
            + "</w:CreateUserUserProfileTab></w:CreateUser>");
        assertFalse(created, created.contains("Fault"));
        // the task's events run after the answer, from the server's queue
        String viewed = await("jdoe@example.com</", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("imadmin", "Password01", "jdoe");
            }
        });
        assertTrue(viewed, viewed.contains("jdoe@example.com</"));
        // filter rows are joined in order, a row without a Conj to the next by AND: (jdoe AND jdoe) OR imadmin
        String found = call("/TEWS6/sample", context("imadmin", "Password01") + "<w:ViewUserSearch>" + userIdFilter(0, "jdoe", "")
            + userIdFilter(1, "jdoe", "<w:Conj>OR</w:Conj>") + userIdFilter(2, "imadmin", "") + "</w:ViewUserSearch>");
        // Both users must be found, which holds only if the OR joins the first AND pair with the
        // third row.
        assertTrue(found, found.contains("<ATTR_VALUE>jdoe</") && found.contains("<ATTR_VALUE>imadmin</"));
        // the new user signs in but holds no admin role
        String refused = await("NotAuthorizedException", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("jdoe", "Secret123", "imadmin");
            }
        });
        assertTrue(refused, refused.contains("NotAuthorizedException"));
    }

    @Test
    public void wrongAdministratorPasswordIsRefused() throws Exception {
        // Not polled, because a wrong password is refused at once. The answer must also carry no
        // user attributes.
        String refused = viewUser("imadmin", "wrong", "imadmin");
        assertTrue(refused, refused.contains("Fault"));
        assertFalse(refused.contains("_pct_USER_ID_pct_"));
    }

    @Test
    public void systemManagerModifiesAUserThenDisablesIt() throws Exception {
        String admin = context("imadmin", "Password01");
        // The same subject serves both the modify and the disable below.
        String subject = "<w:Subject><w:UniqueName>asmith</w:UniqueName></w:Subject>";
        call("/TEWS6/sample", admin + "<w:CreateUser><w:CreateUserUserProfileTab><w:_pct_USER_ID_pct_>asmith</w:_pct_USER_ID_pct_>"
            + "<w:_pct_PASSWORD_pct_>Secret123</w:_pct_PASSWORD_pct_></w:CreateUserUserProfileTab></w:CreateUser>");
        // Waits for the user so that the modify that follows finds it.
        await("asmith</", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("imadmin", "Password01", "asmith");
            }
        });
        String modified = call("/TEWS6/sample", admin + "<w:ModifyUser><w:ModifyUserSearch>" + subject + "</w:ModifyUserSearch>"
            + "<w:ModifyUserUserProfileTab><w:_pct_EMAIL_pct_>anne@example.org</w:_pct_EMAIL_pct_></w:ModifyUserUserProfileTab></w:ModifyUser>");
        assertFalse(modified, modified.contains("Fault"));
        String viewed = await("anne@example.org</", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("imadmin", "Password01", "asmith");
            }
        });
        assertTrue(viewed, viewed.contains("anne@example.org</"));
        call("/TEWS6/sample", admin + "<w:EnableDisableUser><w:EnableDisableUserSearch>" + subject
            + "</w:EnableDisableUserSearch></w:EnableDisableUser>");
        // Polled until the disable has run, after which the user's own sign-in reports the account
        // locked.
        String refused = await("locked", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("asmith", "Secret123", "imadmin");
            }
        });
        assertTrue(refused, refused.contains("account is locked"));
    }

    @Test
    public void groupCreatedWithAMemberIsViewedThenDeleted() throws Exception {
        String admin = context("imadmin", "Password01");
        String subject = "<w:Subject><w:UniqueName>Staff</w:UniqueName></w:Subject>";
        call("/TEWS6/sample", admin + "<w:CreateGroup><w:CreateGroupGroupProfileTab><w:_pct_GROUP_NAME_pct_>Staff</w:_pct_GROUP_NAME_pct_>"
            + "</w:CreateGroupGroupProfileTab><w:CreateGroupGroupMembersTab><w:GroupMembers><w:add index=\"0\">"
            + "<w:UniqueName>imadmin</w:UniqueName></w:add></w:GroupMembers></w:CreateGroupGroupMembersTab></w:CreateGroup>");
        // One Callable serves both the wait for the member and the wait for the group's removal.
        Callable<String> view = new Callable<String>() {
            public String call() throws Exception {
                return ServerStartIT.call("/TEWS6/sample", admin + "<w:ViewGroupQuery><w:ViewGroupSearch>" + subject
                    + "</w:ViewGroupSearch><w:ViewGroupGroupMembersTab/></w:ViewGroupQuery>");
            }
        };
        // The member, given by plain id on create, is listed by its full DN.
        String viewed = await("<UniqueName>uid=imadmin,o=root</UniqueName>", view);
        assertTrue(viewed, viewed.contains("<UniqueName>uid=imadmin,o=root</UniqueName>"));
        call("/TEWS6/sample", admin + "<w:DeleteGroup><w:DeleteGroupSearch>" + subject + "</w:DeleteGroupSearch></w:DeleteGroup>");
        String gone = await("No object was found", view);
        assertTrue(gone, gone.contains("No object was found"));
    }
}
