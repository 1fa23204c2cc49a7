/*
 * Opens a Workpoint client context and uses it to look up, create and delete process definitions,
 * process instances, activities and work items. The context is built in the constructor from the
 * service's properties and limits. logIn opens it and logOut closes it, with m_closed tracking
 * which happened last so finalize can close a context that is still open. Lookups convert each
 * IWFObjectId to a TableID, query Workpoint and wrap the result with this session. Workpoint
 * failures become WorkflowException.
 */
package com.talbevel.portal.service.workflow.core.impl.workpoint;

import com.talbevel.ims.IMSEvent;
import com.talbevel.portal.service.workflow.core.IActivityInstance;
import com.talbevel.portal.service.workflow.core.IFilterFactory;
import com.talbevel.portal.service.workflow.core.IProcessDefinition;
import com.talbevel.portal.service.workflow.core.IProcessInstance;
import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.talbevel.portal.service.workflow.core.IWFObjectList;
import com.talbevel.portal.service.workflow.core.IWFSession;
import com.talbevel.portal.service.workflow.core.IWorkItem;
import com.talbevel.portal.service.workflow.core.IWorkflowService;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.talbevel.portal.service.workflow.core.impl.workpoint.filter.WorkpointFilterFactory;
import com.talbevel.rtl.util.Debug;
import com.workpoint.client.ClientContext;
import com.workpoint.client.Job;
import com.workpoint.client.ProcessDefinition;
import com.workpoint.client.WorkItemEntry;
import com.workpoint.client.connect.ClientContextEJB;
import com.workpoint.common.data.ActivityInstData;
import com.workpoint.common.util.TableID;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class WorkpointSession implements IWFSession
{
	/**
	 * Created once in the constructor and shared with every wrapper this session builds.
	 */
	ClientContext m_clientContext = null;
	WorkpointService m_service = null;
	/**
	 * Stays true until logIn succeeds, so finalize does not close a context that was never opened.
	 */
	boolean m_closed = true;

	/**
	 * Create workpoint.session.
	 *
	 * @param service
	 */
	public WorkpointSession(WorkpointService service) throws WorkflowException
	{
		m_service = service;
		Debug.info("Creating EJB context", getLogCategory());
		// Without properties, a default context is created. With properties, the context also gets
		// caching, the query limit and the deadlock retry count.
		if (service.getProperties() == null)
		{
			Debug.info("No Properties Found", getLogCategory());
			m_clientContext = ClientContext.createEJBContext(true);
		}
		else
		{
			Hashtable<String,String> props = service.getProperties();
			Debug.debug("Workpoint properties:", getLogCategory());
			for (String key : props.keySet()) {
				// Values of keys starting with java.naming.security are masked in the log.
				Debug.debug(key+":"+(key.startsWith("java.naming.security")? "******" : props.get(key)), getLogCategory());
			}
			m_clientContext = ClientContext.createEJBContext(service.getProperties(), true);
			((ClientContextEJB)m_clientContext).setCacheEnabled(true);
			// The int limits are cast to short, so values above 32767 wrap; for example, 40000
			// becomes -25536.
			m_clientContext.setQueryLimit((short)m_service.getSQLQueryLimit());
			m_clientContext.setMaxDeadlockRetries((short)m_service.getMaxDeadLockRetries());
		}

		// Failing here means the other methods never see a null context.
		if (m_clientContext == null)
		{
			throw new WorkflowException("Error: client context is null.");
		}
	}

	@Override
	public IWorkflowService getWorkflowService() throws WorkflowException
	{
		return m_service;
	}

	@Override
	public List<String> getServerList() throws WorkflowException
	{
		try
		{
			// Arrays.asList returns a fixed-size list.
			return Arrays.asList(m_clientContext.getWorkPointDatabases());
		}
		catch (Exception e)
		{
			throw new WorkflowException(e);
		}
	}

	@Override
	public String getUserName() throws WorkflowException
	{
		return m_clientContext.getResourceID();
	}

	@Override
	public void logIn(String servername, String username, String password) throws WorkflowException
	{
		try
		{
			m_clientContext.open(servername, username, password);
			// Cleared only after open returns normally.
			m_closed = false;
		}
		catch (RemoteException e)
		{
			throw new WorkflowException(e);
		}
	}

	@Override
	public void logOut()
	{
		try
		{
			m_clientContext.close();
		}
		catch (Exception e)
		{
			// Close failures are only logged; m_closed is set either way.
			Debug.warn(e, getLogCategory());
		}
		finally
		{
			m_closed = true;
		}
	}

	@Override
	public IProcessDefinition getProcessDefinition(IWFObjectId definitionId) throws WorkflowException
	{
		// A null id returns null without a query.
		if (definitionId == null)
			return null;

		TableID tableID = WorkpointUtil.getTableID(definitionId);
		ProcessDefinition pd = null;
		try
		{
			pd = ProcessDefinition.queryByID(m_clientContext, tableID, true);
		}
		catch (Exception e)
		{
			throw new WorkflowException(e);
		}
		return new WorkpointProcessDefinition(this, pd);
	}

	@Override
	public IProcessDefinition getProcessDefinition(String definitionId) throws WorkflowException
	{
		return getProcessDefinition(m_service.stringToId(definitionId));
	}

	@Override
	public boolean hasActiveProcessInstances(String environmentOID) throws WorkflowException
	{
		try
		{
			// Matches jobs whose ime-id variable equals the environment id and whose state id is
			// not 4 or 5. The environment id is bound as a parameter.
			String queryString = "PROCI_ID in (select b.PROCI_ID from WP_PROCI B where exists (select 1 from WP_PROCI_DATA A WHERE B.PROCI_ID=A.PROCI_ID AND A.VAR_NAME='ime-id' AND A.VAR_VALUE=?) AND PROC_STATE_ID not in (4,5))";
			List<Job> jobs = Job.getList(m_clientContext, queryString, "", new String[]{environmentOID});
			return (jobs != null && !jobs.isEmpty());
		}
		catch (Exception e)
		{
			throw new WorkflowException(e);
		}
	}

	@Override
	public IProcessInstance getActiveProcessInstance(String environmentOID, String eventID) throws WorkflowException
	{
		try
		{
			// Both variables must match on the same job. The first job in the returned order that
			// canCancel accepts is returned, or null if none.
			List<Job> jobs = Job.getList(m_clientContext, "PROCI_ID in (select A.PROCI_ID from WP_PROCI_DATA A INNER JOIN WP_PROCI_DATA B on A.PROCI_ID = b.PROCI_ID AND A.VAR_NAME='ime-id' AND A.VAR_VALUE=? AND B.VAR_NAME='ims-id' AND B.VAR_VALUE=?)", "", new String[]{environmentOID, eventID});
			if(jobs!=null && !jobs.isEmpty())
			{
				for (Job job : jobs)
				{
					// looking for not completed or cancelled jobs
					if(WorkpointUtil.canCancel(job.getStateID()))
					{
						return new WorkpointProcessInstance(this, job);
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new WorkflowException(e);
		}

		return null;
	}

	@Override
	public IProcessInstance getActiveProcessInstance(IMSEvent event) throws WorkflowException
	{
		return this.getActiveProcessInstance(event.getEnvironmentId(),event.getEventId());
	}

	@Override
	public IProcessInstance createProcessInstance(String envOID, IProcessDefinition definition, Date startDate,  String name) throws WorkflowException
	{
		IWFObjectId definitionId = definition.getId();
		TableID wpid = WorkpointUtil.getTableID(definitionId);
		Job job = null;

		try
		{
			// the job is created from the process reference of the definition
			ProcessDefinition pd = ProcessDefinition.queryByID(m_clientContext, wpid, false);
			String processRef = pd.getProcessReference();
			// The job reference is the process reference plus the current time in milliseconds,
			// for example "ORDER_12345".
			String jobRef = processRef+"_"+System.currentTimeMillis();
			job = Job.createJobFromProcess(m_clientContext, null, processRef, jobRef, startDate, false);
			// The job is saved a second time only when a name is given.
			if(name!=null)
			{
				job.setName(name);
				job.save();
			}
		}
		catch (Exception e)
		{
			throw new WorkflowException(e);
		}
		return new WorkpointProcessInstance(this, job);
	}

	@Override
	public IProcessInstance getProcessInstance(IWFObjectId processId) throws WorkflowException
	{
		if (processId == null)
			return null;

		TableID tableID = WorkpointUtil.getTableID(processId);
		Job job = null;
		try
		{
			job = Job.queryByID(m_clientContext, tableID, true);
			// A job that is not found returns null rather than an error.
			if (job == null)
				return null;
		}
		catch (Exception e)
		{
			throw new WorkflowException(e);
		}
		return new WorkpointProcessInstance(this, job);
	}

	@Override
	public IProcessInstance getProcessInstance(String processId) throws WorkflowException
	{
		return getProcessInstance(m_service.stringToId(processId));
	}

@Override
public IActivityInstance getActivityInstance(String processInstanceId,
                                                String activityInstanceId)
                                                       throws WorkflowException
 {
	// Both strings are parsed by the service before the id-based overload runs.
	return getActivityInstance(m_service.stringToId(processInstanceId),
		m_service.stringToId(activityInstanceId));
 }

	/*****
	 * Looks up the job and returns its activity instance with the given id.
	 */
	@Override
	public IActivityInstance getActivityInstance(IWFObjectId processInstanceId, IWFObjectId activityInstanceId) throws WorkflowException
	{
		 try
	     {
			 TableID jobId = WorkpointUtil.getTableID(processInstanceId);
             // The job is queried fresh on each call, and the activity wrapper receives that job.
             Job job = Job.queryByID(m_clientContext, jobId, true);
             TableID instId = WorkpointUtil.getTableID(activityInstanceId);
             ActivityInstData activityInst = job.getActivityByID(instId);
             return new WorkpointActivityInstance(this, activityInst, job);
		 } catch (Exception e)
		 {
		    throw new WorkflowException(e);
		 }
	}

	@Override
	public IWorkItem getWorkItem(IWFObjectId workitemID) throws WorkflowException
	{
		if (workitemID == null)
			return null;

		TableID tableID = WorkpointUtil.getTableID(workitemID);
		// A work item is identified by its table id together with its iteration.
		short iteration = WorkpointUtil.getIteration(workitemID);
		WorkItemEntry entry = null;
		try
		{
			entry = WorkItemEntry.queryByID(m_clientContext, tableID, iteration);
		}
		catch (Exception e)
		{
			throw new WorkflowException(e);
		}
		if (entry == null)
			return null;
		return new WorkpointWorkItem(this, entry);
	}

	@Override
	public IWorkItem getWorkItem(String itemID) throws WorkflowException
	{
		return getWorkItem(m_service.stringToId(itemID));
	}

	@Override
	public IWFObjectList getWFObjectList() throws WorkflowException
	{
		return new WorkpointObjectList(this);
	}

	@Override
	public void deleteProcessDefinition(IWFObjectId objectId) throws WorkflowException
	{
		getProcessDefinition(objectId).delete();
	}

	@Override
	public void deleteProcessInstance(IWFObjectId objectId) throws WorkflowException
	{
		IProcessInstance instance = getProcessInstance(objectId);
		// A missing instance becomes an explicit WorkflowException rather than a null return.
		if (instance == null)
		{
			throw new WorkflowException("Error: process instance not found.");
		}
		instance.delete();
	}

	@Override
	public IFilterFactory getFilterFactory()
	{
		// A new factory bound to this session is returned on each call.
		return new WorkpointFilterFactory(this);
	}

	public String getLogCategory()
	{
		return m_service.getLogCategory();
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Closes the context only if a login succeeded and no logout followed.
		if (!m_closed)
		{
			this.logOut();
		}
		super.finalize();
	}

	public ClientContext getClientContext()
	{
		// Used by process instance wrappers for split node writes and job images.
		return m_clientContext;
	}
}
