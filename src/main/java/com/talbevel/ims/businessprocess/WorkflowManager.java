package com.talbevel.ims.businessprocess;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.j2ee.ServiceLocator;
import com.talbevel.ims.util.I18N;
import com.talbevel.portal.service.workflow.core.IWFSession;
import com.talbevel.portal.service.workflow.core.IWorkflowService;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.talbevel.portal.service.workflow.core.WorkflowFactory;
import com.talbevel.portal.service.workflow.core.impl.approval.ApprovalService;
import com.talbevel.ra.workflow.IWorkflowConnection;
import com.talbevel.ra.workflow.IWorkflowConnectionFactory;
import com.talbevel.ra.workflow.impl.WFConnectionFactory;

/**
 * This class is a helper class to manage the workflow sessions.
 */
public class WorkflowManager
	{

	/** 
	 * Gets an administrative workflow session for a given environment.
	 * 
	 * @param environmentOid The environment in which to acquire the session
	 * @return a reference to the IWFSession object
	 * @exception WorkflowException
	 */
	public static IWFSession getSystemWFSession(String environmentOid) throws WorkflowException
		{

		// The concrete service type decides how the system session is obtained.
		IWorkflowService wfService = getWorkflowService(environmentOid);

        if (wfService instanceof ApprovalService) {
            // The approval service hands out its session directly.
            return ((ApprovalService)wfService).getWFSession();
        } else if (wfService instanceof WFConnectionFactory) {

            try {
                // Any failure here is logged and rethrown as WorkflowException. That includes the
                // lookup of "alias_wf_rar" and both casts.
                IWorkflowConnection conn = 
                    (IWorkflowConnection) ((IWorkflowConnectionFactory) ServiceLocator.getInstance().lookup("alias_wf_rar")).getConnection();

                return conn.getSystemSession();
                
            } catch (Exception e) {
                TheContainer.logErrorMessage("Failed to acquire WorkPoint workflow session");
                TheContainer.logDebugThrowable(e, "tasktrack.tmt");
                throw new WorkflowException(e);
            }
        }

        // Returned when no workflow service exists or it is of neither known type, so callers must
        // handle null.
        return null;
		}

	/**
	 * Returns a user workflow session for workflow user.
	 * 
	 * @param wfUser  The user for which to get a session
	 * @return a reference to the IWFSession object
	 * @exception WorkflowException
	 */
	public static IWFSession getUserWFSession(WorkflowUser wfUser) throws WorkflowException
		{

		IWFSession userSession = null;

		try
			{
			IWorkflowService wfService = getWorkflowService(wfUser.getEnvironmentOid());
			// An environment without workflow yields a null session rather than an exception.
			if (wfService != null)
				{
				// Acquired with an empty password string. Every session obtained here must later
				// be passed to releaseSession.
				userSession = wfService.acquireSession(wfUser.getUserWFName(), "");
				}
			}
		catch (WorkflowException e)
			{
			TheContainer.logErrorMessage(
				"Failed to acquire workflow session for user "
					+ wfUser.getUserFriendlyName()
					+ " in environment "
					+ wfUser.getEnvironmentOid());
			TheContainer.logDebugThrowable(e, "tasktrack.tmt");
			throw e;
			}

		return userSession;

		}

	/**
	 * Returns a user workflow session for a workflow's user.
	 * 
	 * @param envId  The environment OID
	 * @param username  The name of the user
	 * @return a reference to the IWFSession object
	 * @exception WorkFlowException
	 */
	public static IWFSession getUserWFSession(String envId, String username) throws WorkflowException
		{

		IWFSession userSession = null;

		try
			{
			IWorkflowService wfService = getWorkflowService(envId);
			if (wfService != null)
				{
				// The workflow user ID is derived from the name and environment the same way the
				// WorkflowUser constructors derive it.
				userSession = wfService.acquireSession(I18N.getWFUserID(username, envId), "");
				}
			}
		catch (WorkflowException e)
			{
			TheContainer.logErrorMessage("Failed to acquire workflow session for user " + username + " in environment " + envId);
			TheContainer.logDebugThrowable(e, "tasktrack.tmt");
			throw e;
			}

		return userSession;

		}

	/**
	 * An internel helper method to get a particular workflow service for an environment. 
	 * 
	 * @param environmentOid  the OID fo the environment in which to acquire the wf service
	 * @return a reference to the workflow service or null if there is none.
	 */
	private static IWorkflowService getWorkflowService(String environmentOid)
		{
		IWorkflowService wfService = WorkflowFactory.getWorkflowService(environmentOid);

		// A missing service is only logged at debug level and reported to callers as null.
		if (wfService == null)
			{
			TheContainer.logDebugMessage(
				"Workflow session was requested but no workflow is enabled for " + environmentOid,
				"tasktrack.tmt");
			}
		else
			{		
			return wfService;
			}

		return null;
		}

	/**
	 * Responsible for releasing any workflow session that was previously acquired.
	 * Any acquired session must be released.
	 * Even if null is passed in, the method will return gracefully.
	 * 
	 * @param wfSession The session to release
	 */
	public static void releaseSession(IWFSession wfSession)
		{

		try
			{
			if (wfSession != null)
				{
				// Released through the service that issued the session.
				wfSession.getWorkflowService().releaseSession(wfSession);
				}
			}
		catch (WorkflowException e)
			{
			// We don't propagate this exception to the caller because there
			// isn't much he can do about it. Just log and move on.
			TheContainer.logDebugMessage("Unable to release session");
			TheContainer.logDebugThrowable(e, "tasktrack.tmt");
			}

		}

	}
