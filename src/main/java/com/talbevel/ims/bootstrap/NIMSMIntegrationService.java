/*
 * Registers itself for two configuration-update server commands and, on either one, looks up a
 * managed object through the Policy Server's IMS API. The constructor sets enabled from whether
 * ca_nim.properties can be found on the thread's context class loader. startUp then hooks both
 * commands into the server command service and marks the service started. processCommand runs
 * later on each dispatched command and reads the ImsApi held by the policy server service, so that
 * service must already be started.
 */
package com.talbevel.ims.bootstrap;

import com.talbevel.ejb.message.ServerCommandMessage;
import com.talbevel.ims.adapters.ServerCommandHandler;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class NIMSMIntegrationService extends Service implements ServerCommandHandler{
	public static final String UPDATE_NIMSMINTEGRATION_CONFIGURATION = "UPDATE_NIMSMINTEGRATION_CONFIGURATION";
	public static final String UPDATE_NIMSMINTEGRATION_MAPPINGS = "UPDATE_NIMSMINTEGRATION_MAPPINGS";
	private static final String CA_NIM_PROPERTIES_PATH = "ca_nim.properties";
	private static final Logger _log = Logger.getLogger( NIMSMIntegrationService.class );
	private boolean enabled = false;
	private boolean started = false;
	
	public NIMSMIntegrationService() throws Exception {
		super("NIMSMIntegrationService");
	
		InputStream in = null;
		in = Thread.currentThread().getContextClassLoader().getResourceAsStream(CA_NIM_PROPERTIES_PATH);
		// Only the resource's presence matters: the stream is closed at once without being read,
		// and a missing file leaves enabled false.
		enabled = (in != null);
		if (in != null) {
			in.close();
		}
	}
	public void startUp() throws Exception {
		ServerCommandService s = InternalServiceAccessor.getServerCommandService();
		// With no ServerCommandService available no handler is registered, yet started still
		// becomes true; the literals equal the two constants that processCommand compares against.
		if (s != null) {
			s.addCommandHandler("UPDATE_NIMSMINTEGRATION_CONFIGURATION", this);
			s.addCommandHandler("UPDATE_NIMSMINTEGRATION_MAPPINGS", this);
		}
		started = true;
	}

	public void shutdown() throws Exception {
		
	}
	public void processCommand(com.talbevel.ejb.message.ServerCommandMessage message) {
		try {
			String command = message.getCommand();
		
			if(UPDATE_NIMSMINTEGRATION_CONFIGURATION.equals(command) || UPDATE_NIMSMINTEGRATION_MAPPINGS.equals(command)) {
				ImsApi imsApi = InternalServiceAccessor.getPolicyServerService().getImsApi();
				
				Vector envs = imsApi.getImsEnvironments();
				Iterator i = envs.iterator();
				
				// Only the first environment returned is used; an empty vector skips the lookup
				// entirely.
				if(i.hasNext()) {
					Object obj = i.next();
					ImsEnvironment env = (ImsEnvironment) obj;
					ManagedObjectProvider mop = env.getManagedObjectProvider(ObjectType.fromString("CA SERVICE CONNECTION"));
					mop.findManagedObject("CA Service Desk", null);
				}
				
				
			}
		} catch(Exception ex) {
			// Any failure, including a null ImsApi or provider, is logged and not passed back to
			// the caller.
			_log.error(ex);
		}
	}
	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean isStarted() {
		return started;
	}
}
