/*
 * Metadata read from one PSManagedConnection, used for both the CCI and SPI metadata views. The
 * version and user name come from the live managed connection, so both throw once it is destroyed.
 */
package com.talbevel.ra.policyserver.impl;

import com.talbevel.sdk.apiutil.SmApiSession;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.spi.ManagedConnectionMetaData;

public class PSConnectionMetaData implements ConnectionMetaData,
                                             ManagedConnectionMetaData {

    private PSManagedConnection m_managedConnection;

    public PSConnectionMetaData(PSManagedConnection mc) {
        m_managedConnection = mc;
    }

    public String getEISProductName() throws ResourceException {
    	return "Talbevel Policy Store";
    }

    public String getEISProductVersion() throws ResourceException {
		// getApiSession throws after destroy; the disconnected managed connection returns a null
		// session, which gives "Standalone".
		SmApiSession con = m_managedConnection.getApiSession();
		String ret = "";
		if(con!= null)
			ret = con.getSessionSpec();
		else
			ret = "Standalone";
    	return ret;
    }

    public int getMaxConnections() throws ResourceException {
	return 50;
    }

    public String getUserName() throws ResourceException {
	// Without a password credential, for example on the disconnected managed connection, the user
	// name is null.
	if(m_managedConnection.isDestroyed())
	    throw new javax.resource.spi.IllegalStateException("ManagedConnection has been destroyed");
	else
	    return m_managedConnection.getPasswordCredential() == null ? null
			    : m_managedConnection.getPasswordCredential().getUserName();
    }
}
