/*
 * A handle given to callers, bound to one PSManagedConnection, which forwards each API getter to
 * that managed connection once checkIfValid confirms the binding still exists. The binding is cut
 * in two ways: close unregisters the handle and fires CONNECTION_CLOSED back through the managed
 * connection, while invalidate, called by the managed connection's destroy and cleanup, just drops
 * the reference. After either, the getters that call checkIfValid throw. associateConnection moves
 * a live handle from one managed connection's handle set to another's.
 */
package com.talbevel.ra.policyserver.impl;

import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.ra.policyserver.IPolicyServerConnection;
import com.talbevel.sdk.apiutil.SmApiConnection;
import com.talbevel.sdk.apiutil.SmApiException;
import com.talbevel.sdk.apiutil.SmApiSession;
import com.talbevel.sdk.policyapi.SmPolicyApi;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;
import javax.resource.spi.ConnectionEvent;

import talbevel.siteminder.javaagent.AgentAPI;

/**
 * SiteMinderConnection is a container class that holds connection pieces.
 */
public class PSConnection implements IPolicyServerConnection {

	/**
	 * Null means closed or invalidated; checkIfValid and the early return in close both rely on
	 * this.
	 */
	private PSManagedConnection m_managedConnection = null;

	/**
	 * The constructor does not register the handle; PSManagedConnection.getConnection calls
	 * addPSConnection right after creating it.
	 */
	PSConnection(PSManagedConnection mc) {
		log("create");
		m_managedConnection = mc;
	}

	PSManagedConnection getManagedConnection() {
		return m_managedConnection;
	}

	// close the connection
	public void close() throws ResourceException {
		log("close");
		// A second close finds the reference null and returns, so no second CONNECTION_CLOSED
		// event is sent.
		if (m_managedConnection == null) {
			return;
		}

		// Unregistering first means the handle is no longer in the managed connection's set when
		// listeners run, even if a listener destroys that managed connection.
		m_managedConnection.removePSConnection(this);

		// send the connection closed event to the PSManagedConnection
		m_managedConnection.sendEvent(ConnectionEvent.CONNECTION_CLOSED, null, this);

		m_managedConnection = null;
	}

	//	associates a new ManagedConnection with this connection
	void associateConnection(PSManagedConnection newMc) throws ResourceException {
		log("associateConnection managedConnection = " + newMc);

		// Leaving the old set matters because the old managed connection's destroy or cleanup
		// would otherwise still invalidate this handle after it has moved.
		if (m_managedConnection != null) {
			m_managedConnection.removePSConnection(this);
		}

		newMc.addPSConnection(this);
		m_managedConnection = newMc;
	}

	// the following are required by the CCI interface
	public Interaction createInteraction() throws ResourceException {
		// Interactions, local transactions and result sets are not offered; callers use the typed
		// getters below instead.
		throw new NotSupportedException("Interaction is not supported.");
	}

	public LocalTransaction getLocalTransaction() throws ResourceException {
		throw new ResourceException("Local Transaction not supported!!");
	}

	public ResultSetInfo getResultSetInfo() throws ResourceException {
		throw new NotSupportedException("ResultSet is not supported.");
	}

	public ConnectionMetaData getMetaData() throws ResourceException {
		// The metadata wraps whatever managed connection is bound right now, with no validity
		// check.
		return new PSConnectionMetaData(m_managedConnection);
	}

	void checkIfValid() throws ResourceException {

		//throw an exception if the SMConnection is not valid
		if (m_managedConnection == null) {
			throw new ResourceException("Connection is invalid");
		}
	}

	// Returns various PolicyServer entities which we are managing...
	// the following methods are specific to this agent
	public SmApiSession getApiSession() throws ResourceException {
		checkIfValid();
		return m_managedConnection.getApiSession();
	}

	public AgentAPI getAgentAPI() throws ResourceException {
		checkIfValid();
		try {
			// The disconnected managed connection holds no SmApiConnection, so this returns null
			// rather than throwing.
			SmApiConnection con = m_managedConnection.getSmApiConnection();
			if (con == null) {
				return null;
			}
			return con.getAgentApiConnection();
		} catch (SmApiException e)
		{
			// Only the message of the SmApiException is carried over into the ResourceException.
			throw new ResourceException(e.getMessage());
		}
	}

	public SmPolicyApi getPolicyAPI() throws ResourceException {
		checkIfValid();
		return m_managedConnection.getPolicyAPI();
	}
        
    public ImsApi getImsAPI() throws ResourceException {
        checkIfValid();
        return m_managedConnection.getImsAPI();
    }

	// invalidates the connection
	void invalidate() {
		log("invalidate");
		// Unlike close, this neither removes the handle from any set nor sends an event; the
		// managed connection clears its own set.
		m_managedConnection = null;
	}

	public boolean enabled() throws ResourceException {
		// Reports the managed connection's enabled flag, which is false for the disconnected
		// managed connection.
		return m_managedConnection.enabled();
	}

	// logging hook; currently does nothing
	private void log(String msg) {
	}

	public String getAgentName() throws ResourceException {
		checkIfValid();
		// The agent name is null for the disconnected managed connection.
		return m_managedConnection.getAgentName();
	}

}
