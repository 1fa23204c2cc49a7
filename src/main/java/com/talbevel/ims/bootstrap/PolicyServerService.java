/*
 * Abstract Policy Server service that keeps the most recently constructed instance in a static
 * field and declares the license, session and API accessors.
 */
package com.talbevel.ims.bootstrap;

import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.sdk.apiutil.SmApiConnection;
import com.talbevel.sdk.apiutil.SmApiSession;
import com.talbevel.sdk.policyapi.SmPolicyApi;

import talbevel.siteminder.javaagent.AgentAPI;

/**
 * A Service that obtains references to the SmpolicyApi
 * objects.
 *
 */
public abstract class PolicyServerService extends com.talbevel.ims.bootstrap.Service {

	private static PolicyServerService instance = null;

	public PolicyServerService() throws Exception {
		super("PolicyServerService");
		// Every subclass constructor passes through here, so the last service constructed becomes
		// the one getInstance returns.
		instance = this;
	}

	public abstract void setIMSLicense() throws Exception;

	public abstract void setIMSLicenseInfo(SmApiSession apiSession) throws Exception;

	public abstract void setSMSession() throws Exception;

	public abstract void setSMSession(SmApiSession apiSession) throws Exception;

	public static PolicyServerService getInstance() {
		if (instance == null) {
			try {
				// The lazily created instance is not started, so its API getters return null until
				// startUp runs; if construction fails, the trace is printed and null may be
				// returned.
				instance = new PSServiceNISConnectionImpl();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	public abstract ImsApi getImsApi();

	public abstract AgentAPI getAgentApi();

	public abstract SmApiConnection getApiConnection();

	public abstract SmApiSession getApiSession();

	public abstract SmPolicyApi getPolicyApi();

	public abstract String getAgentName();

}
