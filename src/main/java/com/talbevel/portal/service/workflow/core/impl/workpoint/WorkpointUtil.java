/*
 * Static helpers that bridge the portal's abstract workflow interfaces to the Workpoint client.
 * They pull the native client context, table ID and iteration out of session and ID objects by
 * casting them to the Workpoint implementations. They translate process and work-item state codes
 * in both directions between portal constants and Workpoint numeric codes. They also extract a
 * user name from a workflow user ID, and decide from a native process state whether cancelling is
 * allowed.
 */
package com.talbevel.portal.service.workflow.core.impl.workpoint;

import com.talbevel.ims.util.Base64;
import com.talbevel.portal.service.workflow.core.IProcessInstance;
import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.talbevel.portal.service.workflow.core.IWFSession;
import com.talbevel.portal.service.workflow.core.IWorkItem;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.workpoint.client.ClientContext;
import com.workpoint.common.util.TableID;

public class WorkpointUtil
{
	/**
	 * The session must be a WorkpointSession, or the cast throws ClassCastException; the same
	 * holds for the ID casts below.
	 */
	public static ClientContext getClientContext(IWFSession session)
	{
		return((WorkpointSession)session).m_clientContext;
	}

	public static TableID getTableID(IWFObjectId id)
	{
		return((WorkpointObjectId)id).m_workpointId;
	}

	public static short getIteration(IWFObjectId id)
	{
		return((WorkpointObjectId)id).m_iteration;
	}

	/**
	 * Abstract process state to Workpoint code in the range 1 to 7, each code used once; for
	 * example PROC_STATE_SUSPENDED gives 6. Any other value throws rather than returning the -1
	 * placeholder.
	 */
	public static short mapProcessStateToImpl(int abstractState) throws WorkflowException
	{
		short implState = -1;

		switch (abstractState)
		{
			case IProcessInstance.PROC_STATE_ACTIVE :
			{
				implState = 2;
				break;
			}
			case IProcessInstance.PROC_STATE_CANCELED :
			{
				implState = 4;
				break;
			}
			case IProcessInstance.PROC_STATE_COMPLETE :
			{
				implState = 5;
				break;
			}
			case IProcessInstance.PROC_STATE_ERROR :
			{
				implState = 3;
				break;
			}
			case IProcessInstance.PROC_STATE_CREATED :
			{
				implState = 7;
				break;
			}
			case IProcessInstance.PROC_STATE_PLANNED :
			{
				implState = 1;
				break;
			}
			case IProcessInstance.PROC_STATE_SUSPENDED :
			{
				implState = 6;
				break;
			}
			default:
			{
				throw new WorkflowException("Invalid state passed in.");
			}
		}

		return implState;
	}

	/**
	 * Inverse of mapProcessStateToImpl for codes 1 to 7; any other code falls through and returns
	 * 0 instead of throwing.
	 */
	public static short mapImplToProcessState(int implState)
	{
		short absState = 0;

		switch (implState)
		{
			case 1 :
			{
				absState = IProcessInstance.PROC_STATE_PLANNED;
				break;
			}
			case 2 :
			{
				absState = IProcessInstance.PROC_STATE_ACTIVE;
				break;
			}
			case 3 :
			{
				absState = IProcessInstance.PROC_STATE_ERROR;
				break;
			}
			case 4 :
			{
				absState = IProcessInstance.PROC_STATE_CANCELED;
				break;
			}
			case 5 :
			{
				absState = IProcessInstance.PROC_STATE_COMPLETE;
				break;
			}
			case 6 :
			{
				absState = IProcessInstance.PROC_STATE_SUSPENDED;
				break;
			}
			case 7 :
			{
				absState = IProcessInstance.PROC_STATE_CREATED;
				break;
			}
		}

		return absState;
	}

	/**
	 * Work items use codes 1 to 6, numbered differently from process states; for example canceled
	 * is 6 here but 4 for a process.
	 */
	public static short mapWorkItemStateToImpl(int abstractState) throws WorkflowException
	{
		short implState = -1;

		switch(abstractState)
		{
			case IWorkItem.WORK_STATE_AVAILABLE:
			{
				implState = 3;
				break;
			}
			case IWorkItem.WORK_STATE_CANCELED:
			{
				implState = 6;
				break;
			}
			case IWorkItem.WORK_STATE_COMPLETE:
			{
				implState = 5;
				break;
			}
			case IWorkItem.WORK_STATE_OPEN:
			{
				implState = 4;
				break;
			}
			case IWorkItem.WORK_STATE_PENDING:
			{
				implState = 2;
				break;
			}
			case IWorkItem.WORK_STATE_PLANNED:
			{
				implState = 1;
				break;
			}
			default:
			{
				throw new WorkflowException("Invalid state passed in.");
			}
		}

		return implState;
	}

	/**
	 * Unlike the process-state inverse, an unknown code throws here.
	 */
	public static short mapImplToWorkItemState(int implState) throws WorkflowException
	{
		short absState = -1;

		switch(implState)
		{
			case 1:
			{
				absState = IWorkItem.WORK_STATE_PLANNED;
				break;
			}
			case 2:
			{
				absState = IWorkItem.WORK_STATE_PENDING;
				break;
			}
			case 3:
			{
				absState = IWorkItem.WORK_STATE_AVAILABLE;
				break;
			}
			case 4:
			{
				absState = IWorkItem.WORK_STATE_OPEN;
				break;
			}
			case 5:
			{
				absState = IWorkItem.WORK_STATE_COMPLETE;
				break;
			}
			case 6:
			{
				absState = IWorkItem.WORK_STATE_CANCELED;
				break;
			}
			default:
			{
				throw new WorkflowException("Invalid state passed in.");
			}
		}

		return absState;
	}

	public static String getIMUserID(String wfUserID) throws WorkflowException
	{
		try
		{
			// Keeps the text after the first bar, or the whole string if there is none. With the
			// "|V1" marker, the last three characters are also dropped and the rest is
			// Base64-decoded as UTF-8; for "env|abc|V1" that is substring(4, 7), "abc". Null or
			// bad Base64 surfaces as WorkflowException.
			int barIdx = wfUserID.indexOf("|");
			String username = "";

			if (wfUserID.indexOf("|V1") > -1)
			{
				username = wfUserID.substring(barIdx + 1, (wfUserID.length() - "|V1".length()));
				username = new String(Base64.decode(username),"UTF8");
			}
			else
			{
				username = wfUserID.substring(barIdx + 1, wfUserID.length());
			}

			return username;
		}
		catch (Exception e)
		{
			throw new WorkflowException(e);
		}
	}

	/**
	 * Takes a native process code: 4 and 5, which map to canceled and complete, cannot be
	 * cancelled; every other code returns true.
	 */
	public static boolean canCancel(int implState)
	{
		boolean canCancel = true;
		switch (implState)
		{
			case 4:
			case 5:
			{
				canCancel = false;
				break;
			}
		}

		return canCancel;
	}
}
