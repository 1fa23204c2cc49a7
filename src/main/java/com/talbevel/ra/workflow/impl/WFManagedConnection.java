package com.talbevel.ra.workflow.impl;

import com.talbevel.portal.service.workflow.core.impl.workpoint.WorkpointSession;

import java.io.PrintWriter;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

/**
 *
 * A WFManagedConnection is a representation of a customized implementation of
 * the <code>ManagedConnection</code> interface as described by J2EE's Connector
 * Architecture.  Clients generally do not directly interact with this class.
 *
 * <P>getConnection returns a WorkpointSession on the WorkpointService of the
 * connection factory; the remaining methods do little or nothing.
 *
 * @see WFConnectionFactory
 */

public class WFManagedConnection implements ManagedConnection 
{
   
  private WFConnectionFactory connectionFactory;
  private PrintWriter writer = null;
  
  /** Creates the connection factory from the managed connection factory.
   * @see WFManagedConnectionFactory
   */
  public WFManagedConnection(WFManagedConnectionFactory mcf) throws ResourceException 
  {
    // The cast requires mcf to produce a WFConnectionFactory; any other type throws
    // ClassCastException.
    connectionFactory = (WFConnectionFactory) mcf.createConnectionFactory();
  }
    
  public Object getConnection(
          Subject subject,
          ConnectionRequestInfo connectionRequestInfo) throws ResourceException 
   {
    try{
        // Subject and request info are ignored, and every call returns a new WorkpointSession on
        // the factory's service.
        return new WorkpointSession(connectionFactory.getWorkpointService());
      }catch(Exception e){
        throw new ResourceException(e.getMessage());
      }
  }

  /**
   * The lifecycle and listener methods are no-ops, so the container gets no connection events from
   * this class.
   */
  public void destroy() throws ResourceException{}

  public void cleanup() throws ResourceException{}

  public void associateConnection(Object o) throws ResourceException{}

  public void addConnectionEventListener(ConnectionEventListener connectionEventListener){}

  public void removeConnectionEventListener(ConnectionEventListener connectionEventListener){}

  public XAResource getXAResource() throws ResourceException{
    // Both transaction getters return null, so neither XA nor local transactions are offered.
    return null;
  }

  public LocalTransaction getLocalTransaction() throws ResourceException{
    return null;
  }

  public ManagedConnectionMetaData getMetaData() throws ResourceException{
    try{
      return new WFManagedConnectionMetaData("jcb");
    }catch(Exception e){
      e.printStackTrace();
      throw new ResourceException(e.getMessage());
    }
  }

  public void setLogWriter(PrintWriter printWriter) throws ResourceException{
    this.writer = printWriter;
  }

  public PrintWriter getLogWriter() throws ResourceException{
    return writer;
  }
}
