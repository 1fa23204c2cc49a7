/*
 * Wraps one SmApiSession, or none, together with the policy and IMS API objects built over it, and
 * hands out PSConnection handles, keeping the open ones in m_connectionSet. destroy invalidates
 * every tracked handle, logs the session out and drops the API objects; after it, the methods that
 * call checkIfDestroyed throw. cleanup invalidates the handles but keeps the session. A closed
 * handle calls sendEvent, which passes CONNECTION_CLOSED to the registered listeners, such as the
 * one PSConnectionManager adds to destroy this connection.
 */
package com.talbevel.ra.policyserver.impl;

import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsimpl.ImsApiImpl;
import com.talbevel.sdk.apiutil.SmApiConnection;
import com.talbevel.sdk.apiutil.SmApiException;
import com.talbevel.sdk.apiutil.SmApiSession;
import com.talbevel.sdk.policyapi.SmPolicyApi;
import com.talbevel.sdk.policyapi.SmPolicyApiImpl;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

public class PSManagedConnection implements ManagedConnection {

	/**
	 * Null for the disconnected instance made by the no-argument constructor.
	 */
	private SmApiConnection m_smApiConnection;
	private SmApiSession m_smApiSession;
	private SmPolicyApi m_smPolicyApi = null;
	private ImsApi m_imsApi = null;
        private String m_agentName = null;
	private PasswordCredential m_passCred;
	private ManagedConnectionFactory m_mcf;
	private PrintWriter m_logWriter;
	/**
	 * Set once by destroy and never cleared.
	 */
	private boolean m_destroyed;
	private boolean m_enabled;
	/**
	 * The open PSConnection handles: added by getConnection and associateConnection, removed by
	 * close, cleared by destroy and cleanup.
	 */
	private Set m_connectionSet;
	/** Told of closed handles: the connection manager that allocated this connection, if any. */
	private Set m_listeners = new HashSet();

	public SmApiConnection getSmApiConnection() {
		return m_smApiConnection;
	}

	public SmApiSession getSmApiSession() {
		return m_smApiSession;
	}

	public ManagedConnectionFactory getManagedConnectionFactory() {
		return m_mcf;
	}

	/**
	 * The policy and IMS API objects are built at once over the given session, and the connection
	 * starts enabled.
	 */
	PSManagedConnection(
		ManagedConnectionFactory mcf,
		PasswordCredential passCred,
		SmApiConnection smApiConnection,
                SmApiSession smApiSession,
                String agentName) 
	{
		log("create");

		m_mcf = mcf;
		m_passCred = passCred;
		m_connectionSet = new HashSet();

		// we have a connection if we reach here
		m_smApiConnection = smApiConnection;
		m_smApiSession = smApiSession;

		// lets make the api instances we need
		m_smPolicyApi = new SmPolicyApiImpl(m_smApiSession);
                m_imsApi = new ImsApiImpl(m_smApiSession);
		m_agentName = agentName;
		m_enabled = true;
	}
	
	/**
	 * Disconnected form: no session or credential, enabled false, policy API null, but an IMS API
	 * object is still built over a null session.
	 */
	PSManagedConnection() 
	{
		log("create disconnected");

		m_mcf = null;
		m_passCred = null;
		m_connectionSet = new HashSet();

		m_smApiConnection = null;
		m_smApiSession = null;
		m_smPolicyApi = null;
                m_imsApi = new ImsApiImpl(null);
		m_agentName = null;
		m_enabled = false;
	}
        
        
	private void throwResourceException(SmApiException ex) throws ResourceException
	{
		ResourceException re = new ResourceException("SmApiException: " + ex.getMessage());
		// The original SmApiException is linked so callers can reach it.
		re.setLinkedException(ex);
		throw re;
	}

  // Managed Connection

	public Object getConnection(Subject subject,
                              ConnectionRequestInfo connectionRequestInfo)
	  throws ResourceException {
		log("getConnection");
		// A destroyed connection hands out no new handles.
		checkIfDestroyed();
		PSConnection psCon = new PSConnection(this);
		addPSConnection(psCon);
		return psCon;
	}

	public void destroy() throws ResourceException {
		log("destroy");
		try
		{
			// destroy can be called more than once; only the first call does any work.
			if(m_destroyed)
			  return;
			// The flag is set before logout, so the connection counts as destroyed even if logout
			// throws.
			m_destroyed = true;

			Iterator it = m_connectionSet.iterator();
			while(it.hasNext())
			{
				PSConnection psCon = (PSConnection)it.next();
				// invalidate only nulls the handle's reference and does not touch this set, so
				// iterating while invalidating is fine.
				psCon.invalidate();
			}

			m_connectionSet.clear();

			if(m_smApiSession != null)
			{
				// The handles are already cut off before logout, so callers lose access whether or
				// not logout succeeds.
				m_smApiSession.logout();
			}
			
			m_imsApi = null;
			m_smPolicyApi = null;
                        m_agentName = null;
		}
		catch(SmApiException ex)
		{
			throwResourceException(ex);
		}
	}

	public void cleanup() throws ResourceException {
		log("cleanup");
		// Unlike destroy, this keeps the session and API objects, so getConnection can still hand
		// out new handles afterwards.
		checkIfDestroyed();
		for (Iterator it = m_connectionSet.iterator(); it.hasNext();) {
			PSConnection cciCon = (PSConnection)it.next();
			cciCon.invalidate();
		}
		m_connectionSet.clear();
	}

	// logging hook; currently does nothing
	private void log(String msg) {
	}

  // ClassicManaged Connection

	public void associateConnection(Object connection)
		throws ResourceException {
		checkIfDestroyed();
		// Only PSConnection handles can be moved here; any other object raises
		// IllegalStateException.
		if (connection instanceof PSConnection) {
			PSConnection psCon = (PSConnection)connection;
			psCon.associateConnection(this);
		}
		else {
			throw new javax.resource.spi.IllegalStateException("Invalid connection object: " + connection);
		}
	}
    /**
     * Listeners are told of each closed handle through sendEvent; no other event reaches them.
     */
    public void addConnectionEventListener(
                                ConnectionEventListener connectionEventListener) {
		// Listeners live in a Set, so adding the same listener twice registers it once.
		m_listeners.add(connectionEventListener);
	}
	
    public void removeConnectionEventListener(
                                ConnectionEventListener connectionEventListener) {
		m_listeners.remove(connectionEventListener);
	}
  
  	public XAResource getXAResource() throws ResourceException {
		// Neither XA nor local transactions are offered.
		throw new NotSupportedException("XA transaction not supported");
	}
	
	public LocalTransaction getLocalTransaction() throws ResourceException {
		throw new NotSupportedException("Local transaction not supported");
	}

	public ManagedConnectionMetaData getMetaData() throws ResourceException {
		checkIfDestroyed();
		return new PSConnectionMetaData(this);
	}

	public void setLogWriter(PrintWriter out) throws ResourceException {
		m_logWriter = out;
	}

	public PrintWriter getLogWriter() throws ResourceException {
		return m_logWriter;
	}

	public SmApiSession getApiSession() throws ResourceException
	{
		// The session is null for the disconnected instance.
		checkIfDestroyed();
		return m_smApiSession;
	}

	public SmPolicyApi getPolicyAPI() throws ResourceException
	{
		// The policy API is null for the disconnected instance.
		checkIfDestroyed();
		return m_smPolicyApi;
	}

    public ImsApi getImsAPI() throws ResourceException {
        checkIfDestroyed();
        return m_imsApi;
    }

	boolean isDestroyed() {
		return m_destroyed;
	}

	PasswordCredential getPasswordCredential() {
		return m_passCred;
	}

	/**
	 * This overload delivers no event.
	 */
	public void sendEvent(int eventType, Exception ex) {}

	public void sendEvent(int eventType, Exception ex, Object connectionHandle) {
		// Only CONNECTION_CLOSED reaches listeners; every other event type is dropped.
		if (eventType != ConnectionEvent.CONNECTION_CLOSED)
			return;
		ConnectionEvent event = new ConnectionEvent(this, eventType);
		// The handle is attached so listeners can tell which handle closed.
		event.setConnectionHandle(connectionHandle);
		// A copy, since a listener may remove itself or destroy this connection.
		for (Iterator it = new ArrayList(m_listeners).iterator(); it.hasNext();)
			((ConnectionEventListener)it.next()).connectionClosed(event);
	}

	public void removePSConnection(PSConnection psConnection) {
		m_connectionSet.remove(psConnection);
	}

	public void addPSConnection(PSConnection psConnection) {
		m_connectionSet.add(psConnection);
	}

	private void checkIfDestroyed() throws ResourceException {
		if (m_destroyed) {
			throw new javax.resource.spi.IllegalStateException("Managed connection is closed");
		}
	}
  
        
        /**
         * No destroyed check here; after destroy this returns null.
         */
        public String getAgentName()
        {
            return m_agentName;
        }
   
	public boolean enabled()
	{
	    // destroy does not change this flag.
	    return m_enabled;
	}
}
