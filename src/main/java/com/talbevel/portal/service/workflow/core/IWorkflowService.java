/*
 * Workflow backend entry point, configured with initialize. It hands out sessions, with
 * acquireSession paired with releaseSession, and parses string ids into IWFObjectId.
 */
package com.talbevel.portal.service.workflow.core;

import java.util.Properties;

public interface IWorkflowService {

	public IWFSession getWFSession() throws WorkflowException;

	public IWFSession acquireSession(String userName, String password) throws WorkflowException;

	public void releaseSession(IWFSession wfSession);

	public IWFObjectId stringToId(String id) throws WorkflowException;

	public boolean isAvailable();

	public boolean supportsCustomActions();

	public void initialize(Properties props);

}
