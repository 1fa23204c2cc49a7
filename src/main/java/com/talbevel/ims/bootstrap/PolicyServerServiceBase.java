/*
 * Holds the Policy Server handles that a subclass fills during its own startUp and exposes them
 * through the getters. startUp here only derives the ImsApi from apiSession, so a subclass assigns
 * the session first and calls this startUp last. The no-argument license and session setters
 * forward the stored apiSession to their one-argument forms.
 */
package com.talbevel.ims.bootstrap;

import com.talbevel.ims.IMSLicense;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.util.SerializationHelper;
import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsapi.SerializationSettings;
import com.talbevel.llsdk6.imsimpl.ImsApiFactory;
import com.talbevel.sdk.apiutil.SmApiConnection;
import com.talbevel.sdk.apiutil.SmApiSession;
import com.talbevel.sdk.policyapi.SmPolicyApi;

import talbevel.siteminder.javaagent.AgentAPI;

/**
 * Base class that provides the common implementation of startUp()
 * and of the Policy Server accessors.
 *
 */
public abstract class PolicyServerServiceBase extends PolicyServerService {

	/**
	 * Set by a subclass before startUp; read by startUp, setIMSLicense and setSMSession.
	 */
	protected SmApiSession apiSession = null;
	protected ImsApi imsApi = null;
	protected SmApiConnection apiConnection = null;
	protected SmPolicyApi policyApi = null;
	protected AgentAPI agentApi = null;
	protected String agentName = null;

	public PolicyServerServiceBase() throws Exception {
		super();
	}

	public void startUp() throws Exception {
		imsApi = ImsApiFactory.getImsApi(apiSession);
	}

	public void setIMSLicense() throws Exception {
		setIMSLicenseInfo(apiSession);
	}

	public void setIMSLicenseInfo(SmApiSession apiSession) throws Exception {
		IMSLicense licenseInfo = IMSLicense.getInstance();
		licenseInfo.setLicenseInfo(apiSession);
		// Exactly 99 days left logs the valid message; any other count, say 30, logs "Evaluation
		// license. Will expire in 30 days".
		if (licenseInfo.getNumberOfDaysLeft() == 99L) {
			TheContainer.logWarningMessage("License is valid.");
		} else {
			TheContainer
				.logWarningMessage("Evaluation license. Will expire in "
					+ licenseInfo.getNumberOfDaysLeft() + " days");
		}

	}

	public void setSMSession() throws Exception {
		setSMSession(apiSession);
	}

	/**
	 * Installs the session both as the active SerializationSettings session and on the
	 * SerializationHelper singleton, so serialization through either one uses it.
	 */
	public void setSMSession(SmApiSession smSAMLSession) throws Exception {

		SerializationSettings.setActiveSession(smSAMLSession);
		SerializationHelper helper = SerializationHelper.getInstance();
		helper.setApiSession(smSAMLSession);
	}

	public ImsApi getImsApi() {
		return imsApi;
	}

	public AgentAPI getAgentApi() {
		return agentApi;
	}

	public SmApiConnection getApiConnection() {
		return apiConnection;
	}

	public SmApiSession getApiSession() {
		return apiSession;
	}

	public SmPolicyApi getPolicyApi() {
		return policyApi;
	}

	public String getAgentName() {
		return agentName;
	}
}
