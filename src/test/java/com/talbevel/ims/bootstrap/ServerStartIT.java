package com.talbevel.ims.bootstrap;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Runs against the server that the build starts in Jetty before the integration tests (the
 * listener starts Main, which deploys the sample environment) and stops after them.
 */
public class ServerStartIT {

    static String get(String path) throws Exception {
        URL url = new URL("http://localhost:" + System.getProperty("it.http.port", "8080") + "/ims" + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void sampleEnvironmentOffersItsWebServiceTasks() throws Exception {
        String wsdl = get("/TEWS6/sample?wsdl");
        assertTrue(wsdl.contains("<definitions name=\"Sample Environment\""));
        assertTrue(wsdl.contains("<operation name=\"ViewUserQuery\">"));
        assertTrue(wsdl.contains("/ims/TEWS6/sample\"/>"));
    }
}
