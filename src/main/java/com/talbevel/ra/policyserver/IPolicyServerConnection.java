package com.talbevel.ra.policyserver;

import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.sdk.apiutil.SmApiSession;
import com.talbevel.sdk.policyapi.SmPolicyApi;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;

import talbevel.siteminder.javaagent.AgentAPI;

/**
 * SiteMinder Connection interface definition
 */
public interface IPolicyServerConnection extends Connection {
	/**
	 * @return API Connection instance
	 */
	public SmApiSession getApiSession() throws ResourceException;

	/**
	 * @return AgentAPI Connection instance
	 */
	public AgentAPI getAgentAPI()throws ResourceException;

	/**
	 * @return Policy API instance
	 */
	public SmPolicyApi getPolicyAPI()throws ResourceException;
    
    /**
     * @return IMS API instance
     */
    public ImsApi getImsAPI() throws ResourceException;

    /**
     * @return Agent name instance
     */
    public String getAgentName() throws ResourceException;

    /**
     * @return whether the underlying managed connection is enabled.
     */
	public boolean enabled() throws ResourceException;
}
