/*
 * Checks that the managed connection factory, set up with a connection URL, agent credentials and
 * administrator credentials, hands out connection handles that log in to the policy server. It
 * also checks that a closed handle refuses to give out its session, that closing logs the session
 * out, and that wrong secrets or a URL without a host are refused. Every test gets a fresh factory
 * from setUp, so a test can change one setter before connecting without touching the other tests.
 */
package com.talbevel.ra.policyserver.impl;

import static org.junit.Assert.*;

import com.talbevel.ra.policyserver.IPolicyServerConnection;
import com.talbevel.sdk.apiutil.SmApiException;
import com.talbevel.sdk.apiutil.SmApiSession;

import javax.resource.ResourceException;
import javax.resource.spi.EISSystemException;

import org.junit.Before;
import org.junit.Test;

/** The policy server connector as jetty-env.xml configures it, against the in-process policy server. */
public class PSManagedConnectionFactoryTest {

    /**
     * Rebuilt before every test, so a setter changed in one test never carries over into the next.
     */
    private PSManagedConnectionFactory mcf;

    @Before
    public void setUp() {
        mcf = new PSManagedConnectionFactory();
        mcf.setConnectionURL("localhost,44441,44442,44443");
        mcf.setAgentName("imsagent");
        mcf.setAgentSecret("imsagentsecret");
        mcf.setUserName("imsadmin");
        mcf.setPassword("imsadminsecret");
    }

    /**
     * Goes through createConnectionFactory, so the cast holds only while that method returns a
     * PSConnectionFactory.
     */
    private IPolicyServerConnection connect() throws ResourceException {
        return ((PSConnectionFactory) mcf.createConnectionFactory()).getPSConnection();
    }

    @Test
    public void connectsAndLogsInAsTheConfiguredAdministrator() throws Exception {
        IPolicyServerConnection con = connect();
        // A non-null session spec shows that the administrator login went through.
        assertNotNull(con.getApiSession().getSessionSpec());
        assertEquals("imsagent", con.getAgentName());
        assertNotNull(con.getAgentAPI());

        con.close();
        try {
            con.getApiSession();
            fail("a closed connection handle must not hand out the session");
        } catch (ResourceException expected) {
        }
    }

    @Test
    public void closingTheHandleLogsItsSessionOut() throws Exception {
        IPolicyServerConnection con = connect();
        // The session is taken before close so its state can still be checked afterwards; a null
        // spec means it was logged out.
        SmApiSession session = con.getApiSession();
        con.close();
        assertNull("a closed handle's session must not stay logged in", session.getSessionSpec());
    }

    @Test
    public void blankPasswordFallsBackToTheAdminSecret() throws Exception {
        // A password made only of a space counts as blank, so the login has to use the admin
        // secret instead.
        mcf.setPassword(" ");
        mcf.setAdminSecret("imsadminsecret");
        assertNotNull(connect().getApiSession().getSessionSpec());
    }

    @Test
    public void wrongSecretsAreRefused() throws Exception {
        mcf.setPassword("wrong");
        try {
            connect();
            fail("a wrong administrator secret must be refused");
        } catch (EISSystemException e) {
            // A refused administrator login comes back as EISSystemException with the API's own
            // exception linked to it.
            assertTrue(e.getLinkedException() instanceof SmApiException);
        }

        // The password is put back so that only the agent secret is wrong in the second attempt.
        mcf.setPassword("imsadminsecret");
        mcf.setAgentSecret("wrong");
        try {
            connect();
            fail("a wrong agent secret must be refused");
        } catch (EISSystemException e) {
            assertTrue(e.getMessage().contains("Failed to init Agent API"));
        }
    }

    @Test
    public void connectionUrlWithoutHostIsRefused() throws Exception {
        mcf.setConnectionURL("");
        try {
            connect();
            fail("a connection URL without a host must not connect to this machine");
        } catch (EISSystemException e) {
            // An empty URL must fail while it is parsed, rather than fall back to a default host.
            assertTrue(e.getMessage().contains("could not be parsed"));
        }
    }
}
