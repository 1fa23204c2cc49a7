/*
 * A CCI Connection that also carries the workflow session API. Each workflow call delegates to an
 * IWFSession taken from the creating WFConnectionFactory at construction, while the system user
 * name, password and database copied from the factory's managed connection factory back
 * getSystemSession. getSystemSession and getUserSession log the wrapped session in and return this
 * connection itself, so callers keep working through the same object. General monitor start and
 * stop are forwarded to the admin obtained from InternalServiceAccessor, restart and initialize
 * always throw, and CCI interactions and local transactions are refused.
 */
package com.talbevel.ra.workflow.impl;

import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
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
import com.talbevel.portal.service.workflow.core.impl.workpoint.WorkpointSession;
import com.talbevel.ra.workflow.IGeneralMonitorAdmin;
import com.talbevel.ra.workflow.IWorkflowConnection;
import com.workpoint.client.ClientContext;

import java.util.Date;
import java.util.List;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

/**
 *
 * A WFConnection is a representation of a customized implementation of
 * the <code>IWorkflowConnection</code>, which is a Connection as implemented
 * by J2EE Connector Architecture.
 *
 * <P>This class is created by {@link WFConnectionFactory} and represents an
 * adapter over the simple <code>IWFSession</code>, delegating the workflow
 * calls to it.
 *
 * @see WFManagedConnectionFactory
 */

public class WFConnection implements IWorkflowConnection, IGeneralMonitorAdmin {
    /**
     * Session all workflow calls are forwarded to; fixed for the life of this connection.
     */
    private IWFSession session;
    /**
     * Credentials and database copied once at construction; later changes on the managed
     * connection factory are not seen by this connection.
     */
    private String     systemDB;
    private String     systemPassword;
    private String     systemUserName;

    public WFConnection(WFConnectionFactory factory) throws Exception {
        // getWFSession on the factory rebuilds its service first if needed, so the session is
        // taken from a valid service.
        this.session = factory.getWFSession();
        this.systemUserName = factory.getManagedConnectionFactory().getUserName();
        this.systemPassword = factory.getManagedConnectionFactory().getPassword();
        this.systemDB = factory.getManagedConnectionFactory().getDatabase();
    }

    /**
     * @see com.talbevel.portal.service.workflow.core.IWFSession
     */
    public IWorkflowService getWorkflowService() throws WorkflowException {
        return this.session.getWorkflowService();
    }

    /**
     * @see IWorkflowConnection
     */
    public IWFSession getSystemSession() throws Exception {
        // Logs the wrapped session in as the system user and returns this object rather than a
        // separate session, so a logOut through the result logs out this connection.
        logIn(systemDB, systemUserName, systemPassword);
        return this;
    }

    /**
     * @see IWorkflowConnection
     */
    public IWFSession getUserSession(String userName, String password) throws Exception {
        // Only the user name and password vary; the database is always the one captured from the
        // managed connection factory.
        logIn(systemDB, userName, password);
        return this;
    }

    /**
     * @see com.talbevel.portal.service.workflow.core.IWFSession
     */
    public List<String> getServerList() throws WorkflowException {
        return this.session.getServerList();
    }

    public String getUserName() throws WorkflowException {
        return this.session.getUserName();
    }

    /**
     * The server name is passed straight through; both session getters above pass the captured
     * database name here.
     */
    public void logIn(String servername, String username, String password) throws WorkflowException {
        this.session.logIn(servername, username, password);
    }

    /**
     * close below does not call this method, so a logged-in connection is only logged out through
     * this method or the factory's releaseSession.
     */
    public void logOut() {
        this.session.logOut();
    }

    public void deleteProcessDefinition(IWFObjectId objectId) throws WorkflowException {
        this.session.deleteProcessDefinition(objectId);
    }

    public void deleteProcessInstance(IWFObjectId objectId) throws WorkflowException {
        this.session.deleteProcessInstance(objectId);
    }

    /**
     * All four arguments are forwarded unchanged to the wrapped session.
     */
    public IProcessInstance createProcessInstance(
                String environmentOID,
                IProcessDefinition processDefinition,
                 Date startTime,
                 String name)
    throws WorkflowException {
        return this.session.createProcessInstance(environmentOID, processDefinition, startTime, name);
    }

    /**
     * Both overloads pass the id through as given, either as an IWFObjectId or in its String form.
     */
    public IProcessDefinition getProcessDefinition(IWFObjectId definitionId) throws WorkflowException {
        return this.session.getProcessDefinition(definitionId);
    }

    public IProcessDefinition getProcessDefinition(String definitionId) throws WorkflowException {
        return this.session.getProcessDefinition(definitionId);
    }

    public IProcessInstance getProcessInstance(IWFObjectId processId) throws WorkflowException {
        return this.session.getProcessInstance(processId);
    }

    public IProcessInstance getProcessInstance(String processId) throws WorkflowException {
        return this.session.getProcessInstance(processId);
    }

    /**
     * Looks up the active instance either from an event object or from an environment OID and
     * event id pair.
     */
    public IProcessInstance getActiveProcessInstance(IMSEvent event) throws WorkflowException {
        return this.session.getActiveProcessInstance(event);
    }

    public IProcessInstance getActiveProcessInstance(String environmentOID, String eventID)
    throws WorkflowException {
        return this.session.getActiveProcessInstance(environmentOID, eventID);
    }

    public IWorkItem getWorkItem(IWFObjectId itemID) throws WorkflowException {
        return this.session.getWorkItem(itemID);
    }

    public IWorkItem getWorkItem(String itemID) throws WorkflowException {
        return this.session.getWorkItem(itemID);
    }

    public IWFObjectList getWFObjectList() throws WorkflowException {
        return this.session.getWFObjectList();
    }

    public IFilterFactory getFilterFactory() {
        return this.session.getFilterFactory();
    }

    /**
     * Implementation of the JCA Connection interface.  For the most
     * part, these methods do not partake in the WF engine.
     */
    public Interaction createInteraction() throws ResourceException {
        // Always throws, so the CCI Interaction path is closed and workflow work must go through
        // the session methods.
        throw new ResourceException("Method not supported");
    }

    public LocalTransaction getLocalTransaction() throws ResourceException {
        throw new ResourceException("Method not supported");
    }

    /**
     * A failure reading the user name surfaces as a ResourceException carrying only the original
     * message.
     */
    public ConnectionMetaData getMetaData() throws ResourceException {
        try {
            return new WFConnectionMetaData(this.getUserName());
        } catch (Exception e) {
            throw new ResourceException(e.getMessage());
        }
    }

    public ResultSetInfo getResultSetInfo() throws ResourceException {
        // not supported
        return null;
    }
    /**
     * Both overloads forward the process and activity instance ids unchanged.
     */
    public IActivityInstance getActivityInstance(IWFObjectId processInstanceId, IWFObjectId activityInstanceId)
            throws WorkflowException {
        return this.session.getActivityInstance(processInstanceId, activityInstanceId);
    }

    public IActivityInstance getActivityInstance(String processInstanceId, String activityInstanceId)
            throws WorkflowException {
        return this.session.getActivityInstance(processInstanceId, activityInstanceId);
    }

    // Implementation of JCA Connection interface
    public void close() throws ResourceException {
        /* Nothing to do */
    }

    /**
     * Forwarded to the admin from InternalServiceAccessor rather than to this connection's
     * session; the connection holds no monitor state itself.
     */
    public void stopGeneralMonitor() throws Exception{
        InternalServiceAccessor.getGeneralMonitorAdmin().stopGeneralMonitor();
    }

    public void startGeneralMonitor() throws Exception{
        InternalServiceAccessor.getGeneralMonitorAdmin().startGeneralMonitor();
    }

    /**
     * Always throws, so restart and initialize are not reachable through a connection.
     */
    public void restartGeneralMonitor() throws Exception{
        throw new Exception("IGeneralMonitorAdmin.restartGeneralMonitor not available via WFConnectionFactory");
    }

    public void initialize() throws Exception{
        throw new Exception("IGeneralMonitorAdmin.initialize not available via WFConnectionFactory");
    }

    public boolean hasActiveProcessInstances(String environmentOID) throws WorkflowException {
        return this.session.hasActiveProcessInstances(environmentOID);
    } 

    /**
     * Only a WorkpointSession exposes a client context; any other session type yields null, so
     * callers must check the result.
     */
    public ClientContext getClientContext() {
        if (this.session instanceof WorkpointSession) {
            return ((WorkpointSession)this.session).getClientContext();
        } else {
            return null;
        }
    }


}
