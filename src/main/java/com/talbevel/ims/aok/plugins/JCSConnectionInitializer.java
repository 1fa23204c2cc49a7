/*
 * Environment plugin that, when the environment's console auth type is "A-OK", builds a JIAM
 * server connection to JCS and makes sure an AOK endpoint exists for the environment. The server
 * is kept in iamServer, which the synchronized getJIAMServer creates on first use and then reuses.
 * getJIAMSession opens sessions on that server. start() triggers the first server creation and the
 * endpoint check, and cleanup shuts the server down and clears the field so a later call builds a
 * new one.
 */
package com.talbevel.ims.aok.plugins;

import com.ca.iam.model.IAMCommitStatus;
import com.ca.iam.model.IAMEndPoint;
import com.ca.iam.model.IAMException;
import com.ca.iam.model.IAMHandle;
import com.ca.iam.model.IAMServer;
import com.ca.iam.model.IAMSession;
import com.ca.iam.model.ext.eta.SAConnectionInfo;
import com.ca.iam.model.impl.JCSServer;
import com.talbevel.ims.aok.util.AOKUtil;
import com.talbevel.ims.plugin.EnvironmentInitializerPlugin;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.metadata.UserConsoleDefinition;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;
import com.talbevel.llsdk6.imsimpl.JIAMSessionHelper;
import com.talbevel.rtl.jce.JSafeTools;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class JCSConnectionInitializer extends EnvironmentInitializerPlugin {

	private static final Logger logger = Logger.getLogger("ims.aok.plugins.JCSConnectionInitializer");
	private ImsEnvironment ime = null;
	private IAMServer iamServer;
	
	/**
	 * Fixed identity under which every JCS session is opened; the password comes from the console
	 * definition.
	 */
	private static final String JCS_ADMIN = "cn=root,dc=etasa";
	
	/**
	 * Property names written onto a newly created AOK endpoint by populateAOKEndpoint.
	 */
	public static final String ATTR_AOK_ENDPOINT_SERVERURL = "serverUrl";
	public static final String ATTR_AOK_ENDPOINT_ENABLEHTTPPROXY = "enableHttpProxy";
	public static final String ATTR_AOK_ENDPOINT_GROUP = "group";
	public static final String ATTR_AOK_ENDPOINT_ADMINISTRATOR = "administrator";
	public static final String ATTR_AOK_ENDPOINT_PASSWORD = "password";
	public static final String ATTR_AOK_ENDPOINT_CALLERID = "callerID";
	
	public JCSConnectionInitializer(final ImsEnvironment env){
		ime = env;
	}
	public String getDescription() {
		return "Initialize connection to JCS Server for AOK Authentication.";
	}

	public String getName() {
		return "JCSConnectionInitializer";
	}

	public VersionInfo getVersion() {
		return new VersionInfo(1, 0, 0, 0, 0);
		
	}

	/*
	 * Nothing to do
	 */
	public void init() {

	}

	public ImsEnvironment getIme() {
		return ime;
	}

	/*
	 * Start jcs session
	 */
	@Override
	public void start() {
		// Stays false when reading the console definition throws, including a null auth type
		// failing in equals, and start then does nothing but log.
		boolean isAOKAuthentication = false;
		UserConsoleDefinition userConsoleDefinition = null;
		try {
			userConsoleDefinition = AOKUtil.getUserConsoleDefinition(ime);
			if(userConsoleDefinition.getAuthType().equals("A-OK")){
				isAOKAuthentication = true;
			}
		} catch (Exception e) {
			logger.error("Exception occurred when determining auth type for env "+e.getMessage());
		} 
		
			
		
		if(isAOKAuthentication){
			logger.warn("Authentication Type for env "+ime.getFriendlyName()+" is strong authentication. " +
					"Initializing JCS Session");
			try{
				// The server is built before the endpoint check; createAOKEndpointIfNotPresent
				// opens its session through getJIAMSession, which uses that server.
				getJIAMServer(userConsoleDefinition);
				createAOKEndpointIfNotPresent(userConsoleDefinition);
			}catch(IAMException iam){
				logger.error("An Error occurred creating IAMServer instance for JCS, exception is: "+iam.getMessage());
			}catch(SmApiException iam){
				logger.error("An Error occurred creating IAMServer instance for JCS, exception is: "+iam.getMessage());
			}
			
		}
	}
	
	@Override
	public void cleanup() {
		logger.debug("JCSConnectionInitializer.cleanup: cleanup iamserver instance");
		// Clearing the field lets getJIAMServer build a fresh server if a session is requested
		// after cleanup.
		if (iamServer != null) {
			iamServer.shutdown();
			iamServer = null;
		}
	}
	
	/**
	 * 
	 * @return IAMSession to JCS Server for a particular Environment.
	 * @throws IAMException
	 * @throws SmApiException 
	 */
	public IAMSession getJIAMSession() throws IAMException, SmApiException  {
		logger.debug("JCSConnectionInitializer.getJIAMServer: Allocate a JIAM session for JCS");
		// The console definition is read on each call, but once the server exists only its
		// password is used.
		UserConsoleDefinition userConsoleDefinition = ime.getEnvironmentSettingsProvider().getUserConsoleDefinition();
		IAMServer iamserver = getJIAMServer(userConsoleDefinition);
		try {
			// The stored JCS password is passed through decryptTextUsingRC2 before the session
			// opens; the caller owns the returned session and must close it.
			IAMSession session = iamserver.openSession(JCS_ADMIN, JSafeTools.decryptTextUsingRC2(userConsoleDefinition.getJcsPassword()));
			logger.debug("JCSConnectionInitializer.getJIAMSession: Successfully fetched JIAM session for JCS "+session);
			return session;
		} catch (IAMException e) {
			logger.error("JCSConnectionInitializer.getJIAMSession: Failed allocating JIAM session for JCS: "+e.getMessage(),e);
			throw e;
		}
	}

	/**
	 * @return IAMServer instance for JCS Server for a particular Environment.
	 * @throws IAMException
	 * @throws SmApiException
	 */
	private synchronized IAMServer getJIAMServer(
			UserConsoleDefinition userConsoleDefinition) throws IAMException, SmApiException {
		logger.debug("JCSConnectionInitializer.getJIAMServer: Allocate a JIAM server for JCS");
		// Once built, the server is returned unchanged, so a new JCS host or port in the console
		// definition takes effect only after cleanup.
		if (iamServer != null) {
			return iamServer;
		}
		// Opens a session to the environment's own JIAM server, separate from the JCS server built
		// below, and walks each SAInfo object. Each object must expose port or else tlsPort, and
		// this is checked only when Java assertions are enabled.
		IAMSession jiamSession = JIAMSessionHelper.getJIAMSession(ime);
		try {
		
		List<IAMHandle> saConHandles = jiamSession
				.getRootDomain().listObjectHandles("SAInfo", null, 0L).asList();
		for (IAMHandle h : saConHandles) {
			SAConnectionInfo saObj = (SAConnectionInfo) jiamSession.getObject(h);
			Integer port = (Integer) saObj.property("port");
			if(port == null) {
				port = (Integer) saObj.property("tlsPort");
			}
			assert(port != null);
		}
		} finally {
			// reset and close run even when the listing throws, so this session is released before
			// the exception propagates.
			jiamSession.reset();
			jiamSession.close();
		}
		// Server name is host:port from the console definition; for example, host jcs01 and port
		// 20080 give jcs01:20080. TLS and caching are off, the pool keeps at most 32 idle
		// connections, and retries are set to 3.
		Properties serverProps = new Properties();
		serverProps.setProperty("com.ca.iam.usetls", Boolean.toString(false));
		serverProps.setProperty("com.ca.iam.server.name",  userConsoleDefinition.getJcsServer()+":"+userConsoleDefinition.getJcsPort());
		serverProps.setProperty("com.ca.iam.usecache",  Boolean.FALSE.toString());
		serverProps.setProperty("com.ca.iam.server.class",
				JCSServer.class.getName());
		serverProps
				.setProperty("com.ca.iam.server.superagent", Boolean.TRUE.toString());
		serverProps.setProperty("com.ca.iam.pool.maxidle", new Integer(32)
				.toString());
		serverProps.setProperty("com.ca.iam.resilient.retries", new Integer(3)
				.toString());
		
		try {
			// Assigned only on success; on failure iamServer stays null and the next call tries
			// again.
			iamServer = IAMServer.newInstance(serverProps);
			logger.warn("JCS Session initialized successfully for env "+ime.getFriendlyName());
		} catch (IAMException e) {
			logger.error(
					"Failed connecting to JIAM server for JCS: "+e.getMessage(),e);
			throw e;
		}
		
		return iamServer;
	}

	/**
	 * Creates a AOK Endpoint to perform all AOK User Account operations.
	 * @param userConsoleDefinition 
	 * @throws IAMException 
	 * @throws SmApiException 
	 * 
	 */
	private void createAOKEndpointIfNotPresent(UserConsoleDefinition userConsoleDefinition) throws IAMException, SmApiException {
		
		IAMSession session = null;
		try {
			session = getJIAMSession();
			// An existing endpoint is left as it is, so changed console settings are not pushed to
			// it.
			IAMEndPoint endpoint = AOKUtil.getEndpoint(ime, session);
			if (endpoint == null) {
				String endpointName = AOKUtil.getEndpointName(ime);
				// Created in the Aok2 namespace under the name from AOKUtil.getEndpointName, then
				// filled in and committed in one unit.
				endpoint = session.getRootDomain().getNamespace("Aok2")
						.createEndPoint(endpointName);
				populateAOKEndpoint(endpoint, userConsoleDefinition);
				session.commit();
				IAMCommitStatus status = session.getLastCommitStatus();
				// The commit outcome is only logged, never thrown, so a cancelled or failed
				// creation does not stop start().
				logger.warn(processStatus(status));
			}
		} catch (IAMException iam) {
			throw iam;
		} catch (SmApiException e) {
			throw e;
		} 
		finally{
			// session stays null if getJIAMSession fails, and reset and close are then skipped.
			if (session != null) {
				session.reset();
				session.close();
			}
		}

	}

	/**
	 * @param endpoint
	 * @throws SmApiException 
	 */
	private void populateAOKEndpoint(IAMEndPoint endpoint, UserConsoleDefinition userConsoleDefinition) throws SmApiException {
		// name and callerID get the same value; for example, alias hr gives "hr-AOK Endpoint".
		endpoint.setPropertyAsString("name", ime.getAlias()+"-AOK Endpoint");
		endpoint.setPropertyAsString("description", "AOK 2.13 Endpoint used by IM Environment "+ime.getFriendlyName());
		// The service URL is always https on the console's auth host with the fixed /arcotaokws
		// path.
		endpoint.setPropertyAsString(ATTR_AOK_ENDPOINT_SERVERURL, "https://"+userConsoleDefinition.getAuthHost()+"/arcotaokws");
		endpoint.setPropertyAsString(ATTR_AOK_ENDPOINT_ENABLEHTTPPROXY, Boolean.toString(userConsoleDefinition.getAokConnectorProxy()));
		endpoint.setPropertyAsString(ATTR_AOK_ENDPOINT_GROUP, userConsoleDefinition.getAokGroup());
		endpoint.setPropertyAsString(ATTR_AOK_ENDPOINT_ADMINISTRATOR, userConsoleDefinition.getAokAdmin());
		// The admin password is stored on the endpoint after passing through decryptTextUsingRC2.
		endpoint.setPropertyAsString(ATTR_AOK_ENDPOINT_PASSWORD, JSafeTools.decryptTextUsingRC2(userConsoleDefinition.getAokAdminPassword()));
		endpoint.setPropertyAsString(ATTR_AOK_ENDPOINT_CALLERID, ime.getAlias()+"-AOK Endpoint");
	}

	private String processStatus(IAMCommitStatus status) {
		// A null status yields an empty string, so the caller logs a blank warning.
		String retMessage = "";
		if(status != null){
			// Maps the commit code to a message; any code other than the three listed counts as
			// failed.
			int statusInt = status.getStatus();
			int operationCount = status != null?status.getNumberOfOperations():0;
			// 667: committed, 666: committing, 671: cancelled
			if (statusInt == 667) {
				retMessage=" AOK endpoint created successfully for env "+ime.getFriendlyName();
			} else if (statusInt == 666) {
				retMessage=" AOK endpoint creation in progress for env "+ime.getFriendlyName();
			} else if (statusInt == 671) {
				retMessage=" AOK endpoint creation cancelled for env "+ime.getFriendlyName();
			} else {
				retMessage=" AOK endpoint creation failed for env "+ime.getFriendlyName();
			}
		}
		return retMessage;
	}

}
