// Stand-in for the workflow engine's client library (com.workpoint.client.Job): a job (process
// instance) of the in-process engine. A job runs its definition's activities one after another:
// evaluating it starts the first activity whose work item is not yet done, and completes the job
// when none is left.
package com.workpoint.client;

import com.workpoint.common.data.ActivityInstData;
import com.workpoint.common.data.JobData;
import com.workpoint.common.data.JobNodeData;
import com.workpoint.common.data.ProcessNodeData;
import com.workpoint.common.data.WorkItemData;
import com.workpoint.common.data.table.JobUserDataTable;
import com.workpoint.common.data.table.ProcessUserDataTable;
import com.workpoint.common.util.TableID;
import com.workpoint.server.ejb.WorkPointEJBException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Job extends JobData
{
    /** The context that read this job last; its resource is recorded as the one updating it. */
    private ClientContext m_context;

    private Job(ClientContext context, TableID jobID, TableID parentJobID, ProcessDefinition process, String name, Date startDate)
    {
        super(jobID, parentJobID, process.getProcessReference(), name, process.getDescription(), context.getResourceID(), startDate);
        m_context = context;
    }

    /**
     * Creates a job of the process with this reference, with the process's data fields and a node
     * for each of its activities; it starts at once when start is true, else on evaluate.
     */
    public static Job createJobFromProcess(ClientContext context, TableID parentJobID, String processReference, String jobReference, Date startDate, boolean start) throws WorkPointEJBException
    {
        ProcessDefinition process = WorkPointServer.getProcessByReference(processReference);
        if (process == null)
            throw new WorkPointEJBException("No process with reference " + processReference);
        String db = process.getProcessID().getDatabase();
        Job job = new Job(context, WorkPointServer.newID(db), parentJobID, process, jobReference, startDate);
        for (ProcessUserDataTable row : process.getUserDataList())
            job.m_userData.add(new JobUserDataTable(row.getVariableName(), row.getVariableValue()));
        for (ProcessNodeData node : process.getNodeList())
            job.m_nodes.add(new JobNodeData(WorkPointServer.newID(db), new ActivityInstData(WorkPointServer.newID(db), job.m_jobID, node.getActivity())));
        WorkPointServer.putJob(job);
        if (start)
            job.evaluate();
        return job;
    }

    /** The job with this id, or null when there is none. */
    public static Job queryByID(ClientContext context, TableID jobID, boolean detail)
    {
        return withContext(context, WorkPointServer.getJob(jobID));
    }

    public static List<Job> getList(ClientContext context, String filter, String sort) throws WorkPointEJBException
    {
        return getList(context, filter, sort, null);
    }

    /** The jobs whose WP_PROCI row matches the SQL filter, with ? bound to params in order. */
    public static List<Job> getList(ClientContext context, String filter, String sort, String[] params) throws WorkPointEJBException
    {
        List<Job> jobs = new ArrayList<Job>();
        try
        {
            for (int[] row : WorkPointServer.select("PROCI_ID", "WP_PROCI", filter, sort, params, context.getQueryLimit()))
            {
                Job job = withContext(context, WorkPointServer.getJob(row[0]));
                if (job != null)
                    jobs.add(job);
            }
        }
        catch (SQLException e)
        {
            throw new WorkPointEJBException("Job query failed: " + filter, e);
        }
        return jobs;
    }

    public static JobUserDataTable[] readJobUserDataList(ClientContext context, TableID jobID) throws WorkPointEJBException
    {
        Job job = WorkPointServer.getJob(jobID);
        if (job == null)
            throw new WorkPointEJBException("No job " + jobID);
        return job.getUserDataList().toArray(new JobUserDataTable[0]);
    }

    private static Job withContext(ClientContext context, Job job)
    {
        if (job != null)
            job.m_context = context;
        return job;
    }

    /** The job is the engine's live object, so it always holds what is stored. */
    public void readDetail(boolean detail)
    {
    }

    /** Stores the changes: participants marked for delete go, new ones stay. */
    public void save()
    {
        for (JobNodeData node : m_nodes)
            for (WorkItemData item : node.getActivity().getWorkList())
                item.save();
        touch();
    }

    public void delete()
    {
        WorkPointServer.removeJob(m_jobID);
    }

    /**
     * Starts a created or planned job once its start date is reached, then starts the next
     * activity or, when every activity is done, completes the job.
     */
    public void evaluate()
    {
        if (m_stateID == 7 || m_stateID == 1)
            m_stateID = (short)(m_startDate != null && m_startDate.after(new Date()) ? 1 : 2);
        if (m_stateID == 2)
        {
            boolean waiting = false;
            for (JobNodeData node : m_nodes)
            {
                ActivityInstData activity = node.getActivity();
                WorkItemData item = activity.getWorkItem(activity.getWorkItemIteration());
                if (item == null)
                    item = activity.startWorkItem();
                if (item.isPending())
                {
                    waiting = true;
                    break;
                }
            }
            if (!waiting)
                m_stateID = 5;
        }
        touch();
    }

    /** Sets the state; cancelling or completing the job cancels its pending work items. */
    public void changeState(short stateID)
    {
        m_stateID = stateID;
        if (stateID == 4 || stateID == 5)
        {
            for (JobNodeData node : m_nodes)
                for (WorkItemData item : node.getActivity().getWorkList())
                    if (item.isPending())
                        item.changeState(WorkItemData.CANCELLED, resourceID());
        }
        else if (stateID == 2)
        {
            evaluate();
        }
        touch();
    }

    private String resourceID()
    {
        return m_context == null ? null : m_context.getResourceID();
    }

    private void touch()
    {
        m_lastUpdateDate = new Date();
        m_lastUpdateID = resourceID();
    }
}
