/*
 * Runs the workflow service's list queries against Workpoint through the session's client context
 * and turns each result into a wrapper. Jobs become process instances, process definitions become
 * WorkpointProcessDefinition objects, and work list entries become WorkpointWorkItem objects. Each
 * method passes the filter's toString as the query text, or null when there is no filter. The
 * result is sorted only when a comparator is given; otherwise it keeps the query's order. Query
 * failures are wrapped in WorkflowException.
 */
package com.talbevel.portal.service.workflow.core.impl.workpoint;

import com.talbevel.portal.service.workflow.IWorkflowConstants;
import com.talbevel.portal.service.workflow.core.IFilter;
import com.talbevel.portal.service.workflow.core.IProcessDefinition;
import com.talbevel.portal.service.workflow.core.IProcessInstance;
import com.talbevel.portal.service.workflow.core.IWFObjectList;
import com.talbevel.portal.service.workflow.core.IWorkItem;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.workpoint.client.Job;
import com.workpoint.client.ProcessDefinition;
import com.workpoint.client.WorkItemEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WorkpointObjectList implements IWFObjectList
{

    WorkpointSession m_session = null;

    /**
     * State code passed to the work list query in getWorkItems.
     */
    private static final short WORKSTATE_AVAILABLE_OR_OPEN = 0;
    private static final short WORKSTATE_PLANNED = 1;
    @SuppressWarnings("unused")
    private static final short WORKSTATE_AVAILABLE = 3;
    @SuppressWarnings("unused")
    private static final short WORKSTATE_OPEN = 4;
    @SuppressWarnings("unused")
    private static final short WORKSTATE_COMPLETE = 5;

    public WorkpointObjectList(WorkpointSession session) {
        m_session = session;
    }

    @Override
    public List<IProcessInstance> getProcessInstances(
            IFilter filter,
            Comparator<IProcessInstance> comparator) throws WorkflowException {
        List<Job> instList = null;
        try {
            // A null filter sends null as the query text, leaving the list unfiltered by this
            // code.
            instList = Job.getList(m_session.m_clientContext, 
                                   filter!=null ? filter.toString() : null, null);
        }
        catch (Exception e) {
            throw new WorkflowException(e);
        }
        
        // convert all job objects in instList to IProcessInstance objects.
        ArrayList<IProcessInstance> result = new ArrayList<IProcessInstance>(instList.size());
        for (Job processInst : instList)
        {
            // Each job becomes a process instance through the session's getProcessInstance, given
            // only its job id. The Job object from the list is not reused.
            result.add(m_session.getProcessInstance(
                       new WorkpointObjectId(processInst.getJobID(), IWorkflowConstants.WF_OBJECT_TYPE_PROCESS_INST)));
        }

        if (comparator != null) {
            // The sort works in place on the newly built list.
            Collections.sort(result, comparator);
        }
        
        return result;
    }

    @Override
    public List<IProcessDefinition> getProcessDefinitions(
            IFilter filter, Comparator<IProcessDefinition> comparator) throws WorkflowException
    {
    	ArrayList<IProcessDefinition> result = null;
        // Unlike in getProcessInstances, the conversion loop is inside the try. A failure while
        // fetching any single definition therefore also becomes WorkflowException, and no partial
        // list is returned.
        try {
            List<ProcessDefinition> processList = ProcessDefinition.getList(m_session.m_clientContext, 
            		                               filter!=null ? filter.toString() : null, null);
            result = new ArrayList<IProcessDefinition>(processList.size());
            for(ProcessDefinition processDef : processList)
            {
                //Get the complete process definition
                ProcessDefinition completeProcessDef =ProcessDefinition.queryByID(m_session.m_clientContext, processDef.getProcessID(), true);
                WorkpointProcessDefinition pd = new WorkpointProcessDefinition(m_session, completeProcessDef);
                result.add(pd);
            }
        }
        catch (Exception e) {
            throw new WorkflowException(e);
        }

        if (comparator != null) {
            Collections.sort(result, comparator);
        }
        
        return result;
    }

    @Override
    public List<IWorkItem> getWorkItems(IFilter filter, Comparator<IWorkItem> comparator)
            throws WorkflowException {
        
        List<WorkItemEntry> worklist = null;;
        try {
            // This asks for items in state 0 for the resource ID of the session's own client
            // context.
            worklist = WorkItemEntry.getWorkList(m_session.m_clientContext,
                                                 WORKSTATE_AVAILABLE_OR_OPEN, 
                                                 m_session.m_clientContext.getResourceID(), 
                                                 filter!=null ? filter.toString() : null, null);
        }
        catch (Exception e) {
            throw new WorkflowException(e);
        }
        
        // convert all WorkItemEntry objects to WorkpointWorkItem objects
        ArrayList<IWorkItem> result = new ArrayList<IWorkItem>(worklist.size());
        for (WorkItemEntry entry : worklist){
            // Each entry is wrapped directly, with no further query per item.
            WorkpointWorkItem wpItem = new WorkpointWorkItem(m_session, entry);
            result.add(wpItem);
        }

        if (comparator != null) {
            Collections.sort(result, comparator);
        }
        
        return result;
    }
}
