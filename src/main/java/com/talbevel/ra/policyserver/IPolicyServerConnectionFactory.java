package com.talbevel.ra.policyserver;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionFactory;

/**
 * PolicyServer Factory interface definition
 */
public interface IPolicyServerConnectionFactory extends ConnectionFactory {

	// gets a new PolicyServerConnection
	public IPolicyServerConnection getPSConnection() throws ResourceException;
}
