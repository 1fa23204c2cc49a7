package com.talbevel.ra.policyserver.impl;

import com.talbevel.ra.policyserver.IPolicyServerConnection;
import com.talbevel.ra.policyserver.IPolicyServerConnectionFactory;

import javax.naming.Reference;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * The ConnectionFactory implementation for the SiteMinder agent.
 * <br/><br/>
 * The <b>ConnectionFactory</b> is called to construct the appropriate connections
 * for the agent.  The <b>ManagedConnectionFactory</b> is responsible for constructing
 * the <b>ManagedConnections</b> - usually wrappers around a physical connection.  The
 * <b>ConnectionFactory</b> calls the <b>ConnectionManager</b> to allocate these
 * <b>ManagedConnections</b> and encapsulate them within the <b>Connection</b> which
 * is passed to the program.
 *
 *@see PSManagedConnectionFactory
 *@see PSManagedConnection
 *
 */

public class PSConnectionFactory implements IPolicyServerConnectionFactory {

    private ManagedConnectionFactory m_managedConnectionFactory;
    private ConnectionManager m_connectionManager;
    private Reference m_reference;

    public PSConnectionFactory() {
    }
    
    public PSConnectionFactory(ManagedConnectionFactory mcf,
                               ConnectionManager cm) {
        m_managedConnectionFactory = mcf;
        // A null connection manager falls back to PSConnectionManager, which builds a new managed
        // connection on every request.
        if (cm == null)
           m_connectionManager = new PSConnectionManager();
        else 
           m_connectionManager = cm;
    }

    public PSConnectionFactory(ManagedConnectionFactory mcf) {
        m_managedConnectionFactory = mcf;
        m_connectionManager = new PSConnectionManager();
    }

	// gets a SiteMinderConnection - specific to this agent
	public IPolicyServerConnection getPSConnection() throws ResourceException {
		// The cast holds only if the connection manager hands back an IPolicyServerConnection, as
		// PSManagedConnection.getConnection does.
		return (IPolicyServerConnection) getConnection();
	}

    public Connection getConnection() throws ResourceException {
        Connection con = null;
        // Null request info means no user or password is passed on to the managed connection
        // factory.
        con = (Connection)m_connectionManager.allocateConnection(
                                      m_managedConnectionFactory, null);
       return con;
	}
	
    public Connection getConnection(ConnectionSpec properties) throws ResourceException {
        Connection con = null;
        // Only a PSConnectionSpec is accepted. Any other ConnectionSpec fails with
        // ClassCastException, and a null spec fails with NullPointerException.
        ConnectionRequestInfo info = new PSConnectionRequestInfo(((PSConnectionSpec)properties).getUser(),((PSConnectionSpec)properties).getPassword());
        con = (Connection)m_connectionManager.allocateConnection(
                                      m_managedConnectionFactory, info);
       return con;

    }
    
    public ResourceAdapterMetaData getMetaData() throws ResourceException {
        return new PSResourceAdapterMetaData();
    }

    public RecordFactory getRecordFactory() throws ResourceException {
    	return null;
    }

    public void setReference(Reference reference) {
        m_reference = reference;
    }

    public Reference getReference() {
        return m_reference;
    }


	/**
	 * @return true if the agent is enabled and SM headers are to be validated with the Policy Server
	 */
	public boolean getValidateSMHeadersWithPS() {
	    
		// This assumes the factory given to the constructor is a PSManagedConnectionFactory. Any
		// other type fails with ClassCastException.
		PSManagedConnectionFactory psManagedConnectionFactory = 
			(PSManagedConnectionFactory)m_managedConnectionFactory;

		// parseBoolean treats anything but a case-insensitive "true" as false, including null.
		// When the agent is disabled, the header setting is never read.
		return Boolean.parseBoolean(psManagedConnectionFactory.getEnabled()) &&
			    psManagedConnectionFactory.getValidateSMHeadersWithPS();
	}
        
    /**
     * Determines if the agent is enabled or not
     * 
     * @return true if the agent is enabled
     */
    public boolean isSMEnabled() {
                
                PSManagedConnectionFactory psManagedConnectionFactory = 
                        (PSManagedConnectionFactory)m_managedConnectionFactory;
                
                return Boolean.parseBoolean(psManagedConnectionFactory.getEnabled());
    }
}
