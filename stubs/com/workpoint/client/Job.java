// Stand-in for the workflow engine's client library (com.workpoint.client.Job): a job (process
// instance) of the in-process engine. A job runs its definition's activities one after another:
// evaluating it starts the first activity whose work item is not yet done, and completes the job
// when none is left.
package com.workpoint.client;

import com.workpoint.common.data.ActivityData;
import com.workpoint.common.data.ActivityInstData;
import com.workpoint.common.data.JobData;
import com.workpoint.common.data.JobNodeData;
import com.workpoint.common.data.JobTranData;
import com.workpoint.common.data.ProcessNodeData;
import com.workpoint.common.data.WorkItemData;
import com.workpoint.common.data.table.JobUserDataTable;
import com.workpoint.common.data.table.ProcessUserDataTable;
import com.workpoint.common.script.SymbolTable;
import com.workpoint.common.util.TableID;
import com.workpoint.server.ejb.WorkPointEJBException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Job extends JobData
{
    /** The context that read this job last; its resource is recorded as the one updating it. */
    private ClientContext m_context;
    /** True while evaluate runs, so that the scripts it runs do not evaluate the job again. */
    private boolean m_evaluating;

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
     * activity that its rule lets start or, when every activity is done or passed by, completes
     * the job. A script that changes a work item evaluates the job again: that is left to the
     * evaluation that runs it.
     */
    public void evaluate()
    {
        if (m_evaluating)
            return;
        m_evaluating = true;
        try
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
                    {
                        if (!starts(node))
                            continue;
                        item = start(activity);
                    }
                    if (item.isPending())
                    {
                        waiting = true;
                        break;
                    }
                }
                if (!waiting)
                    m_stateID = 5;
            }
        }
        finally
        {
            m_evaluating = false;
        }
        touch();
    }

    private ActivityData definition(ActivityInstData activity)
    {
        return WorkPointServer.getProcessByReference(m_processReference).getActivityByID(activity.getActivityID());
    }

    /** An activity with a rule starts only when the rule answers TRUE for its transition. */
    private boolean starts(JobNodeData node)
    {
        ActivityData activity = definition(node.getActivity());
        if (activity.getSetting("rule") == null)
            return true;
        JobNodeData source = null;
        for (JobNodeData candidate : m_nodes)
            if (String.valueOf(candidate.getActivity().getActivityID().getID()).equals(activity.getSetting("after")))
                source = candidate;
        if (source == null || source.getActivity().getWorkItem((short)1) == null)
            return false;
        SymbolTable symbols = symbols(node.getActivity());
        run(activity.getSetting("rule"), symbols, new JobTranData(source.getJobNodeID(), node.getJobNodeID()));
        return "TRUE".equals(symbols.getSymbol("Result1").getPrimaryValue());
    }

    /**
     * Starts the activity's next work item, adds the resources its participant script names (its
     * Result1 values), then runs its script.
     */
    private WorkItemData start(ActivityInstData activity)
    {
        ActivityData definition = definition(activity);
        WorkItemData item = activity.startWorkItem();
        if (definition.getSetting("participants.script") != null)
        {
            SymbolTable symbols = symbols(activity);
            run(definition.getSetting("participants.script"), symbols, activity);
            if (symbols.getSymbol("Result1") != null)
                for (Object resource : symbols.getSymbol("Result1").getValues())
                    item.createResource(resource.toString());
        }
        if (definition.getSetting("script") != null)
            run(definition.getSetting("script"), symbols(activity), activity, item);
        return item;
    }

    /** The symbols a script of this job's activity runs with. */
    private SymbolTable symbols(ActivityInstData activity)
    {
        SymbolTable symbols = new SymbolTable();
        symbols.add("ProcInstID", String.valueOf(m_jobID.getID()));
        symbols.add("ProcInstDB", m_jobID.getDatabase());
        symbols.add("ActInstID", String.valueOf(activity.getActivityInstID().getID()));
        symbols.add("ActInstDB", activity.getActivityInstID().getDatabase());
        symbols.add("ActInstName", activity.getName());
        symbols.add("WorkItemIteration", String.valueOf(activity.getWorkItemIteration()));
        return symbols;
    }

    /**
     * Runs the script "class.method": the public method of that name, on a new instance of the
     * class, given the context, the symbols, this job and the engine objects as its parameters take.
     */
    private void run(String script, SymbolTable symbols, Object... data)
    {
        List<Object> offered = new ArrayList<Object>(Arrays.asList(m_context, symbols, this));
        offered.addAll(Arrays.asList(data));
        try
        {
            Class<?> type = Class.forName(script.substring(0, script.lastIndexOf('.')), true, Thread.currentThread().getContextClassLoader());
            Method[] methods = type.getMethods();
            // of methods of one name, the one that takes the most
            Arrays.sort(methods, new Comparator<Method>()
            {
                public int compare(Method a, Method b)
                {
                    return b.getParameterCount() - a.getParameterCount();
                }
            });
            for (Method method : methods)
            {
                if (!method.getName().equals(script.substring(script.lastIndexOf('.') + 1)))
                    continue;
                List<Object> args = new ArrayList<Object>();
                for (Class<?> parameter : method.getParameterTypes())
                    for (Object candidate : offered)
                        if (candidate != null && parameter.isInstance(candidate) && !args.contains(candidate))
                        {
                            args.add(candidate);
                            break;
                        }
                if (args.size() == method.getParameterCount())
                {
                    method.invoke(type.getDeclaredConstructor().newInstance(), args.toArray());
                    return;
                }
            }
            throw new IllegalStateException("No script " + script);
        }
        catch (InvocationTargetException e)
        {
            throw new IllegalStateException("Script " + script + " failed", e.getCause());
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("No script " + script, e);
        }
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
