// Stand-in for the workflow engine server that the client library talks to: one in-process store
// of the databases, process definitions and jobs, all in memory. Filters and queries that the
// client API takes as SQL text run over an in-memory Derby copy of the engine tables (WP_PROC,
// WP_PROCI, WP_PROCI_DATA, WP_WORK_ITEM), refreshed from the store before each query.
package com.workpoint.client;

import com.workpoint.common.data.JobNodeData;
import com.workpoint.common.data.WorkItemData;
import com.workpoint.common.data.table.JobUserDataTable;
import com.workpoint.common.util.TableID;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class WorkPointServer
{
    private static final String TEXT = " VARCHAR(32672)";
    private static final String[] TABLES = {
        "WP_PROC (PROC_ID INT, NAME" + TEXT + ", PROC_REF" + TEXT + ", DESCRIPTION" + TEXT + ")",
        "WP_PROCI (PROCI_ID INT, PROCI_PARENT_ID INT, NAME" + TEXT + ", PROC_REF" + TEXT + ", PROC_STATE_ID SMALLINT, INITIATOR_ID" + TEXT + ")",
        "WP_PROCI_DATA (PROCI_ID INT, VAR_NAME" + TEXT + ", VAR_VALUE" + TEXT + ")",
        "WP_WORK_ITEM (ACTI_ID INT, ITERATION SMALLINT, PROCI_ID INT, NAME" + TEXT + ", WORK_STATE_ID SMALLINT, ASSIGNED_RESOURCE_ID" + TEXT + ")" };

    private static final Set<String> s_databases = new TreeSet<String>();
    private static final Map<Integer, ProcessDefinition> s_processes = new LinkedHashMap<Integer, ProcessDefinition>();
    private static final Map<Integer, Job> s_jobs = new LinkedHashMap<Integer, Job>();
    private static int s_lastID = 0;
    private static Connection s_sql = null;

    private WorkPointServer()
    {
    }

    /** A database comes into being when a client first opens it. */
    static synchronized void openDatabase(String name)
    {
        s_databases.add(name);
    }

    static synchronized String[] getDatabases()
    {
        return s_databases.toArray(new String[s_databases.size()]);
    }

    public static synchronized TableID newID(String database)
    {
        return new TableID(++s_lastID, database);
    }

    /** Stores a definition, replacing the one with the same process reference. */
    public static synchronized void putProcess(ProcessDefinition process)
    {
        ProcessDefinition old = getProcessByReference(process.getProcessReference());
        if (old != null)
            s_processes.remove(old.getProcessID().getID());
        s_processes.put(process.getProcessID().getID(), process);
    }

    static synchronized ProcessDefinition getProcess(TableID id)
    {
        ProcessDefinition process = s_processes.get(id.getID());
        return process != null && process.getProcessID().equals(id) ? process : null;
    }

    static synchronized ProcessDefinition getProcessByReference(String reference)
    {
        for (ProcessDefinition process : s_processes.values())
            if (process.getProcessReference().equals(reference))
                return process;
        return null;
    }

    static synchronized void removeProcess(TableID id)
    {
        s_processes.remove(id.getID());
    }

    static synchronized void putJob(Job job)
    {
        s_jobs.put(job.getJobID().getID(), job);
    }

    static synchronized Job getJob(TableID id)
    {
        Job job = s_jobs.get(id.getID());
        return job != null && job.getJobID().equals(id) ? job : null;
    }

    static synchronized Job getJob(int id)
    {
        return s_jobs.get(id);
    }

    static synchronized ProcessDefinition getProcess(int id)
    {
        return s_processes.get(id);
    }

    static synchronized void removeJob(TableID id)
    {
        s_jobs.remove(id.getID());
    }

    static synchronized List<Job> getJobs()
    {
        return new ArrayList<Job>(s_jobs.values());
    }

    /**
     * Runs "SELECT columns FROM table [WHERE filter] [ORDER BY sort]" over the current state and
     * returns the selected integer columns of each row, at most limit rows when limit is above 0.
     */
    static synchronized List<int[]> select(String columns, String table, String filter, String sort, Object[] params, int limit) throws SQLException
    {
        refresh();
        String sql = "SELECT " + columns + " FROM " + table;
        if (filter != null && filter.trim().length() > 0)
            sql += " WHERE " + filter;
        if (sort != null && sort.trim().length() > 0)
            sql += " ORDER BY " + sort;
        List<int[]> rows = new ArrayList<int[]>();
        PreparedStatement ps = s_sql.prepareStatement(sql);
        try
        {
            for (int i = 0; params != null && i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            if (limit > 0)
                ps.setMaxRows(limit);
            ResultSet rs = ps.executeQuery();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next())
            {
                int[] row = new int[n];
                for (int i = 0; i < n; i++)
                    row[i] = rs.getInt(i + 1);
                rows.add(row);
            }
        }
        finally
        {
            ps.close();
        }
        return rows;
    }

    private static void refresh() throws SQLException
    {
        Statement st;
        if (s_sql == null)
        {
            s_sql = DriverManager.getConnection("jdbc:derby:memory:workpoint;create=true");
            st = s_sql.createStatement();
            for (String table : TABLES)
                st.executeUpdate("CREATE TABLE " + table);
        }
        else
        {
            st = s_sql.createStatement();
            for (String table : TABLES)
                st.executeUpdate("DELETE FROM " + table.substring(0, table.indexOf(' ')));
        }
        st.close();
        for (ProcessDefinition process : s_processes.values())
            insert("WP_PROC", process.getProcessID().getID(), process.getName(), process.getProcessReference(), process.getDescription());
        for (Job job : s_jobs.values())
        {
            int id = job.getJobID().getID();
            insert("WP_PROCI", id, job.getJobParentID() == null ? null : job.getJobParentID().getID(), job.getName(),
                   job.getProcessReference(), job.getStateID(), job.getInitiatorID());
            for (JobUserDataTable row : job.getUserDataList())
                insert("WP_PROCI_DATA", id, row.getVariableName(), row.getVariableValue());
            for (JobNodeData node : job.getNodeList())
                for (WorkItemData item : node.getActivity().getWorkList())
                    insert("WP_WORK_ITEM", node.getActivityInstID().getID(), item.getIteration(), id,
                           node.getActivity().getName(), item.getStateID(), item.getAssignedResourceID());
        }
    }

    private static void insert(String table, Object... values) throws SQLException
    {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (?");
        for (int i = 1; i < values.length; i++)
            sql.append(",?");
        PreparedStatement ps = s_sql.prepareStatement(sql.append(")").toString());
        try
        {
            for (int i = 0; i < values.length; i++)
            {
                if (values[i] == null)
                    ps.setNull(i + 1, ps.getParameterMetaData().getParameterType(i + 1));
                else
                    ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
        finally
        {
            ps.close();
        }
    }
}
