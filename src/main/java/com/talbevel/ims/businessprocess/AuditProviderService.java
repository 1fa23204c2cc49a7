package com.talbevel.ims.businessprocess;

import com.talbevel.imapi.EnhancedAuditData;
import com.talbevel.ims.EventProfile;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.audit.AuditProfile;
import com.talbevel.ims.bootstrap.Service;

public abstract class AuditProviderService extends Service	{
	/**
	 * Constructor
	 */
	public AuditProviderService() throws Exception {
		// Every subclass registers under this single service name.
		super("AuditProviderService");
	}
	
	/**
	 * Start up of the service
	 * @see com.talbevel.ims.bootstrap.Service#startUp()
	 */
	public abstract void startUp() throws Exception;

	/**
	 * This is the entry point for each audit provider for business system change.
	 */
	public abstract void write(EnhancedAuditData ad) throws Exception;
	
	public abstract void write(IMSEvent event) throws Exception;
	
	
	/**
	 * In AuditProviderServiceImpl, this builds audit data from both profiles and writes it only
	 * when the environment's audit settings enable the event.
	 */
	public abstract void writeToAuditing(EventProfile eventProfile, AuditProfile auditProfile) throws Exception;
}
