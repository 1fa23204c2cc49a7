package com.talbevel.ims.monitor.provider;

import java.util.Set;

/**
 * 
 * ImsMonitor provider is an interface used by business process layer to provide ImsEnvironment
 * status info to the caller. 
 * Implementation of this interface should hide the actual work mechanism of how the status 
 * of ims environments is being monitored and modeled.
 *
 *
 */
public interface ImsMonitorProvider {

	/**
	 * Returns the ims environment directory names available in ImsMonitor
	 */
	public Set getImsEnvironmentsNames ();
	
	/**
	 * Returns the ims environment directory name
	 * 
	 * @param envOID ImsEnvironment OID
	 * @return String
	 */
	public String getImsDirectoryName (String envOID);
	
	/**
	 *  Returns the status of ims environment
	 * 
	 * @param envOID ImsEnvironment OID
	 * @return boolean
	 */
	public boolean getImsStatus (String envOID);
}
