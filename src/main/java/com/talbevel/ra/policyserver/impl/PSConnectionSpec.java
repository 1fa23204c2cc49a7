/*
 * Holds a user and password only. PSConnectionFactory.getConnection(ConnectionSpec) casts its
 * argument to this type and copies both values into a PSConnectionRequestInfo.
 */
package com.talbevel.ra.policyserver.impl;

import javax.resource.cci.ConnectionSpec;

public class PSConnectionSpec implements ConnectionSpec {


	protected String m_user = null;                   // for pwd auth, (or other credentials, e.g. an application certifier)
	protected String m_password = null;
	
    public PSConnectionSpec() {
    	super();
    }

    public PSConnectionSpec(String user, String password) {
    	super();
    	m_user = user;
    	m_password = password;
    }

    public String getUser() {
    	return m_user;
    }

    public String getPassword() {
    	return m_password;
    }

}
