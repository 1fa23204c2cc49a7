/*
 * Opens the Policy Server connection at startup and fills the session, connection, API and
 * agent-name fields inherited from PolicyServerServiceBase. startUp finds the connection factory
 * under a JNDI name read from vendor properties and copies the handles from the connection it
 * returns. Only then does it call super.startUp, which builds the ImsApi from the session just
 * set. shutdown logs out that session.
 */
package com.talbevel.ims.bootstrap;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.j2ee.J2EEVendor;
import com.talbevel.ims.j2ee.ServiceLocator;
import com.talbevel.ra.policyserver.IPolicyServerConnection;
import com.talbevel.ra.policyserver.IPolicyServerConnectionFactory;

import javax.crypto.Cipher;

/**
 * Concrete implementation of a PolicyServerService
 * that obtains its connection from the
 * IPolicyServerConnectionFactory looked up through JNDI.
 */
public class PSServiceNISConnectionImpl extends PolicyServerServiceBase {

	public PSServiceNISConnectionImpl() throws Exception {
		super();
	}

	public void startUp() throws Exception {
		String jndiName = null;
		try {
			// getMaxAllowedKeyLength returns Integer.MAX_VALUE only when the JCE policy is
			// unrestricted, so any other value is logged as FALSE.
			if (javax.crypto.Cipher.getMaxAllowedKeyLength("DES") != Integer
					.MAX_VALUE)
				TheContainer
						.logInfoMessage("Unlimited Strength Java Crypto Extensions enabled: FALSE");
			else
				TheContainer
						.logInfoMessage("Unlimited Strength Java Crypto Extensions enabled: TRUE");

			jndiName = J2EEVendor.getInstance().getProperty(
					"policyservice.jndi.name");

			IPolicyServerConnectionFactory connFactory = (IPolicyServerConnectionFactory) com.talbevel.ims.j2ee.ServiceLocator
					.getInstance().lookup(jndiName);

			IPolicyServerConnection connection = connFactory.getPSConnection();
			apiSession = connection.getApiSession();

			// A null session leaves apiConnection null, and super.startUp still runs with that
			// null session.
			if (apiSession != null)
				apiConnection = apiSession.getApiConnection();

			agentApi = connection.getAgentAPI();
			policyApi = connection.getPolicyAPI();
			agentName = connection.getAgentName();
			TheContainer
					.logInfoMessage("Policy Server connection enabled: "
							+ connection.enabled());
			// Must come after apiSession is assigned, since the base startUp reads it to build the
			// ImsApi.
			super.startUp();
		} catch (Exception se) { //catches all exceptions
			TheContainer
					.logErrorMessage("Connection to Policy Server failed.");
			if (javax.crypto.Cipher.getMaxAllowedKeyLength("DES") != Integer
					.MAX_VALUE) {
				TheContainer
						.logWarningMessage("Unlimited Strength Java Crypto Extensions enabled: FALSE");
				TheContainer
						.logWarningMessage("Policy Server Service connection requires Unlimited Strength Java Crypto Extensions to be installed. Please install it for your JVM.");
				TheContainer
						.logWarningMessage("See java.sun.com for more information.");
			}

			// The original exception is rethrown after logging, so the caller still sees the
			// startup failure.
			throw se;
		}
	}

	public void shutdown() throws Exception {

		TheContainer
				.logDebugMessage("Attempting to stop the Policy Server Service.");
		// If startUp failed before a session was obtained, apiSession is null and no logout is
		// tried.
		if (apiSession != null) {
			apiSession.logout();
		}
		TheContainer.logInfoMessage("Policy Server Service successfully shutdown.");
	}
}
