package com.talbevel.ims.bootstrap;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Runs against the server that the build starts in Jetty before the integration tests (the
 * listener starts Main, which deploys the sample environment) and stops after them.
 */
public class ServerStartIT {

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
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String context(String admin, String password) {
        return "<w:TaskContext><w:admin_id>" + admin + "</w:admin_id><w:admin_password>" + password
            + "</w:admin_password></w:TaskContext>";
    }

    static String viewUser(String admin, String password, String userId) throws Exception {
        return call("/TEWS6/sample", context(admin, password) + "<w:ViewUserQuery><w:ViewUserSearch><w:Subject><w:UniqueName>"
            + userId + "</w:UniqueName></w:Subject></w:ViewUserSearch></w:ViewUserQuery>");
    }

    @Test
    public void sampleEnvironmentOffersItsWebServiceTasks() throws Exception {
        String wsdl = call("/TEWS6/sample?wsdl", null);
        assertTrue(wsdl.contains("<definitions name=\"Sample Environment\""));
        assertTrue(wsdl.contains("<operation name=\"CreateUser\">"));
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
        String viewed = viewUser("imadmin", "Password01", "jdoe");
        for (int i = 0; i < 40 && viewed.contains("Fault"); i++) {
            Thread.sleep(500);
            viewed = viewUser("imadmin", "Password01", "jdoe");
        }
        assertTrue(viewed, viewed.contains("jdoe@example.com</"));
        // the new user signs in but holds no admin role
        assertTrue(viewUser("jdoe", "Secret123", "imadmin").contains("NotAuthorizedException"));
    }

    @Test
    public void wrongAdministratorPasswordIsRefused() throws Exception {
        String refused = viewUser("imadmin", "wrong", "imadmin");
        assertTrue(refused, refused.contains("Fault"));
        assertFalse(refused.contains("_pct_USER_ID_pct_"));
    }
}
