/*
 * Builds SQL condition fragments for workflow queries. Each method returns a new BaseSqlFilter
 * subclass that compares one fixed column with an integer constant, tests a column for NULL, or
 * matches the initiator column against the session's user name. andFilter and orFilter join two
 * such filters into one parenthesized expression. The session is set once at construction, and
 * only userProcesses reads it, calling getUserName again on every call.
 */
package com.talbevel.portal.service.workflow.core.impl.workpoint.filter;

import com.talbevel.portal.service.workflow.core.IFilter;
import com.talbevel.portal.service.workflow.core.IFilterFactory;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.talbevel.portal.service.workflow.core.impl.workpoint.WorkpointSession;

/**
 *
 * Workpoint implementation of the IFilterFactory interface.
 *
 */
public class WorkpointFilterFactory implements IFilterFactory
{
    protected static final String FIELD_PROCESS_INITIATOR = "INITIATOR_ID";
    protected static final String FIELD_PROCESS_STATE = "PROC_STATE_ID";
    protected static final String FIELD_PROCESS_PARENT_ID = "PROCI_PARENT_ID";
    protected static final String FIELD_WORKITEM_STATE = "WORK_STATE_ID";
    protected static final String VALUE_NULL = "null";

    /**
     * Read only by userProcesses, so the factory needs a non-null session only when that method is
     * called.
     */
    WorkpointSession m_session = null;

    /**
     * Creates a filter factory for the given session
     */
    public WorkpointFilterFactory(WorkpointSession session)
    {
        m_session = session;
    }
    
    public IFilter userProcesses() throws WorkflowException
    {
        // Uses the String overload, so the name is quoted and each single quote is doubled; for
        // example, a'b becomes INITIATOR_ID = 'a''b'.
        return new  EqualConditionSqlFilter(FIELD_PROCESS_INITIATOR, m_session.getUserName());
    }

    public IFilter createdProcesses() throws WorkflowException
    {
        // The int overload writes the number unquoted, giving PROC_STATE_ID = 7; the other state
        // methods differ only in their constant.
        return new  EqualConditionSqlFilter(FIELD_PROCESS_STATE, 7);
    }
    
    public IFilter activeProcesses() throws WorkflowException
    {
        return new  EqualConditionSqlFilter(FIELD_PROCESS_STATE, 2);
    }

    public IFilter completedProcesses() throws WorkflowException
    {
        return new  EqualConditionSqlFilter(FIELD_PROCESS_STATE, 5);
    }

    public IFilter cancelledProcesses() throws WorkflowException
    {
        return new  EqualConditionSqlFilter(FIELD_PROCESS_STATE, 4);
    }

    public IFilter suspendedProcesses() throws WorkflowException
    {
        return new  EqualConditionSqlFilter(FIELD_PROCESS_STATE, 6);
    }

    public IFilter parentProcesses() throws WorkflowException
    {
        // Produces PROCI_PARENT_ID IS NULL, because equality with NULL would never match in SQL.
        return new NullConditionSqlFilter(FIELD_PROCESS_PARENT_ID);
    }
    
    public IFilter openWorkItems() throws WorkflowException
    {
        // Tests WORK_STATE_ID rather than the process state column, giving WORK_STATE_ID = 4.
        return new  EqualConditionSqlFilter(FIELD_WORKITEM_STATE, 4);
    }

    public IFilter availableWorkItems() throws WorkflowException
    {
        return new  EqualConditionSqlFilter(FIELD_WORKITEM_STATE, 3);
    }

    public IFilter completeWorkItems() throws WorkflowException
    {
        return new  EqualConditionSqlFilter(FIELD_WORKITEM_STATE, 5);
    }

    /**
     * Build and return an IFilter for an AND conditional expression involving two other filters
     */
    public IFilter andFilter(IFilter filter1, IFilter filter2) throws WorkflowException
    {
        // The casts come before BaseSqlFilter.and runs, so a filter of another type raises
        // ClassCastException instead of WorkflowException. A null filter2 casts without error and
        // filter1 comes back unchanged. For example, filter1 "A" and filter2 "B" give "(A) AND
        // (B)".
        return ((BaseSqlFilter)filter1).and((BaseSqlFilter)filter2);
    }

    /**
     * Build and return an IFilter for an OR conditional expression involving two other filters
     */
    public IFilter orFilter(IFilter filter1, IFilter filter2) throws WorkflowException
    {
        // Same rules as andFilter, joined with OR: "A" and "B" give "(A) OR (B)".
        return ((BaseSqlFilter)filter1).or((BaseSqlFilter)filter2);
    }
}
