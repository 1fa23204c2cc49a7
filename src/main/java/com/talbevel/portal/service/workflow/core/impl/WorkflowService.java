/*
 * Hands session acquisition and release to a WorkflowSessionManager built with this service, which
 * calls back into it for availability, new sessions, the default database and the log category.
 */
package com.talbevel.portal.service.workflow.core.impl;

import com.talbevel.portal.service.workflow.core.IWFSession;
import com.talbevel.portal.service.workflow.core.IWorkflowService;
import com.talbevel.portal.service.workflow.core.WorkflowException;

public abstract class WorkflowService implements IWorkflowService
{
	protected WorkflowSessionManager	m_sessionManager = new WorkflowSessionManager(this);

	public IWFSession acquireSession(String userName, String password)
			throws WorkflowException
	{
		return m_sessionManager.acquireSession(userName, password);
	}

	public void releaseSession(IWFSession wfsession)
	{
		m_sessionManager.releaseSession(wfsession);
	}

	/**
	 * @return   The defaultDB value
	 */
	public String getDefaultDB()
	{
		// The session manager passes this null to logIn as the database.
		return null;
	}

	/**
	 * @return   The logCategory value
	 */
	public String getLogCategory()
	{
		return "ims.workflow";
	}
}
