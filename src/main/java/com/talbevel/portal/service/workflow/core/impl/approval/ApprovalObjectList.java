/*
 * Serves lists of approval process definitions and work items for one session, optionally sorted
 * by a caller's comparator. Filtering is never supported: a non-null filter throws
 * UnsupportedOperationException, and process instance lists always do.
 */
package com.talbevel.portal.service.workflow.core.impl.approval;

import com.talbevel.portal.service.workflow.core.IFilter;
import com.talbevel.portal.service.workflow.core.IProcessDefinition;
import com.talbevel.portal.service.workflow.core.IProcessInstance;
import com.talbevel.portal.service.workflow.core.IWFObjectList;
import com.talbevel.portal.service.workflow.core.IWorkItem;
import com.talbevel.portal.service.workflow.core.WorkflowException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApprovalObjectList implements IWFObjectList
{
    private ApprovalSession session = null;

    public ApprovalObjectList(ApprovalSession session)
    {
        this.session = session;
    }

    public List<IProcessInstance> getProcessInstances(IFilter filter, Comparator<IProcessInstance> comparator) throws WorkflowException {
        throw new UnsupportedOperationException();
    }

    public List<IProcessDefinition> getProcessDefinitions(IFilter filter, Comparator<IProcessDefinition> comparator) throws WorkflowException {
        if (filter != null) {
            throw new UnsupportedOperationException("Filtering not supported");
        }
        // Copied because getProcessDefinitions returns its per-session cached list, so sorting the
        // copy leaves the cached order untouched.
        List<IProcessDefinition> pdList = new ArrayList<IProcessDefinition>(ApprovalProcessDefinition.getProcessDefinitions(session));
        if (comparator != null) {
            // Without a comparator the order is the cached list's search order.
            Collections.sort(pdList, comparator);
        }
        return pdList;
    }

    public List<IWorkItem> getWorkItems(IFilter filter, Comparator<IWorkItem> comparator) throws WorkflowException {
        if (filter != null) {
            throw new UnsupportedOperationException("Filtering not supported");
        }
        // Sorted in place as returned, without a copy.
        List<IWorkItem> wiList = ApprovalWorkItem.getWorkItems(session);
        if (comparator != null) {
            Collections.sort(wiList, comparator);
        }
        return wiList;
    }

}
