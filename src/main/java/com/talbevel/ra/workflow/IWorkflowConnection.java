package com.talbevel.ra.workflow;

import com.talbevel.portal.service.workflow.core.IWFSession;

import javax.resource.cci.Connection;

/**
 *
 * WFConnection is the IWorkflowConnection that a client can use to
 * manipulate the workflow-service.
 *
 */
public interface IWorkflowConnection extends IWFSession, Connection {
    /**
     * The connection is itself an IWFSession, and these methods choose the identity it works
     * under.
     */
    public IWFSession getSystemSession() throws Exception;
    public IWFSession getUserSession(String userName, String password) throws Exception;
}
