/*
 * Gathers the properties that configure one WorkpointService and hands out WFConnection objects
 * over it. The constructor loads a properties file from a URL bound in JNDI, falls back to a
 * classpath resource bundle when nothing was loaded, overlays the managed connection factory's
 * limits, credentials and default database, and then initializes the service. Every service
 * accessor goes through a synchronized getter that rebuilds the service from the saved properties
 * when the transient field is null, as it is after deserialization. acquireSession pairs a new
 * logged-in connection with releaseSession, which logs it out.
 */
package com.talbevel.ra.workflow.impl;

import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.talbevel.portal.service.workflow.core.IWFSession;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.talbevel.portal.service.workflow.core.impl.workpoint.WorkpointService;
import com.talbevel.ra.workflow.IWorkflowConnection;
import com.talbevel.ra.workflow.IWorkflowConnectionFactory;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;

import org.apache.log4j.Logger;

/**
 * This class holds all of the properties necessary to create
 * WFConnections.  The properties are taken from the
 * workpoint-client properties and the WFManagedConnectionFactory,
 * and are used to initialize the underlying WorkpointService.
 */


public class WFConnectionFactory implements IWorkflowConnectionFactory  {
    public static final String    SQLQUERYLIMIT = "SQLQueryLimit";
    public static final String    MAXDEADLOCKRETRIES = "MaxDeadlockRetries";
    /**
     * Keys for the managed factory's user name and password; they equal the standard JNDI security
     * principal and credentials property names.
     */
    public static final String    USERNAME = "java.naming.security.principal";
    public static final String    PASSWORD = "java.naming.security.credentials";
    /**
     * Base name for the classpath resource bundle fallback, also used in log messages.
     */
    public static final String    WORKPOINT_CLIENT = "workpoint-client";
    /**
     * JNDI name expected to be bound to a URL of the client properties file.
     */
    public static final String    WORKPOINT_CLIENT_JNDI = "properties/wpclient";
    private static final String   CATEGORY = "ims";
    
    protected Reference         ref;
    
    /**
     * Transient, so it is null after deserialization and getValidWorkpointService rebuilds it from
     * properties.
     */
    private transient
    WorkpointService     workpointService = new WorkpointService();
    private WFManagedConnectionFactory managedConnectionFactory;
    public WFManagedConnectionFactory getManagedConnectionFactory()
    {
        return managedConnectionFactory;
    }

    /**
     * Filled by the constructor and kept, so a rebuilt service gets the same configuration as the
     * first one.
     */
    private Properties          properties = new Properties();

    /** Not meant to be used: the factory is left
     * without a managed connection factory.
     */

   
    public WFConnectionFactory() {
      // Leaves managedConnectionFactory null, while getConnection and acquireSession read it, so a
      // working factory must come from a constructor taking a managed connection factory.
      Logger.getLogger(CATEGORY).debug("This constructor should not be used.");
    }
    
    /** The connection manager is not used.
     */
    public WFConnectionFactory(
            WFManagedConnectionFactory mcf,
            ConnectionManager cm)
            throws Exception {
      // The connection manager is not stored; construction is the same as with the managed
      // connection factory alone.
      this(mcf);
   }
    
    public WFConnectionFactory(WFManagedConnectionFactory mcf)
    throws Exception
    {
        managedConnectionFactory = mcf;
        
        // The context is closed in the finally block whether or not the lookup succeeds.
        InitialContext context = new InitialContext();
        String fileName = WORKPOINT_CLIENT;
            
        URL url = null;
            
        // try to lookup URL through JNDI
        try
        {
            // Any lookup failure, including a binding that is not a URL and fails the cast, lands
            // in the catch and leaves url null, so the bundle fallback below is used.
            url = (URL)context.lookup(WORKPOINT_CLIENT_JNDI);
        }
        catch (Exception e)
        {
          Logger.getLogger(CATEGORY).debug("JNDI lookup did not find JNDI value for " +
                   WORKPOINT_CLIENT_JNDI + " file location");
          Logger.getLogger(CATEGORY).debug("Error message is: " + e.getMessage());
          url = null;
        }
        finally
        {
          try
          {
            context.close();
          }
          catch (NamingException ne)
          {
            Logger.getLogger(CATEGORY).debug("Unable to close naming context: " + ne.getMessage());
          }
        }
        if (null != url)
        {           
            InputStream in = null;
            try
            {
              Logger.getLogger(CATEGORY).debug("Attempt to load " + 
                   fileName + ".properties file from: " + url.toExternalForm());
              URLConnection conn = url.openConnection();
              in = conn.getInputStream();
              properties.load(in);                
            }
            catch (Exception e) 
            {
              Logger.getLogger(CATEGORY).debug("Unable to load properties file:  " + 
                   url.toString() + "; opening via resource bundle");
              Logger.getLogger(CATEGORY).debug("Error message is: " + e.getMessage());
            }
            finally
            {
              // An IOException from closing the stream propagates out of the constructor.
              if (in != null) in.close();
            }
        }
            
        // The bundle is read only when nothing came from the URL: no binding, a failed load, or an
        // empty file. A missing bundle is logged and rethrown, so the factory is not built.
        if (properties.size() == 0)
        {
            try
            {
                updatePropertiesFrom(ResourceBundle.getBundle(fileName));
            }
            catch (Exception e)
            {
              Logger.getLogger(CATEGORY).error("Unable to load resource bundle properties file:  " +
                 fileName);
              Logger.getLogger(CATEGORY).error("Error message is: " + e.getMessage(), e);
              throw e;
            }
        }
        try
        {
           
           // Managed factory values are applied after file values and replace equal keys; a file
           // with SQLQueryLimit=500 and a factory limit of 100 leaves "100".
           updatePropertiesFrom(mcf);
           
           properties.put("workflow.service.defaultDB", mcf.getDatabase());
      
           // A failure here is logged with its class and rethrown, so no factory exists with an
           // uninitialized service.
           workpointService.initialize(properties);
        }
        catch(Exception e)
        {
          Logger.getLogger(CATEGORY).error("Exception Creating WFConnectionFactory..." + e.getClass(), e);
          throw e;
        }
        
        return;
    }
    
    /**
     * Synchronized so concurrent callers after deserialization build only one service; it is
     * initialized in a local before assignment, so the field never holds an uninitialized service.
     */
    private synchronized WorkpointService getValidWorkpointService() {
        // make sure that workpointService is valid
        if (workpointService == null) {
            WorkpointService service = new WorkpointService();
            service.initialize(this.properties);
            workpointService = service;
        }
        
        return workpointService;
    }
    
    /**
     * @see com.talbevel.portal.service.workflow.core.IWorkflowService
     */
    public IWFSession getWFSession() throws WorkflowException {
        // make sure that workpointService is valid
        return getValidWorkpointService().getWFSession();
    }
    
    /**
     * @see com.talbevel.portal.service.workflow.core.IWorkflowService
     */
    public IWFSession acquireSession(String userName, String password) throws WorkflowException {
      // Each call builds a new connection and logs it in to the managed factory database; the
      // connection itself is returned as the session, and any failure becomes a WorkflowException
      // with only the message.
      try {
        // Each acquire makes a new connection logged in to the managed factory database, and
        // releaseSession logs it out.
        IWorkflowConnection conn = (IWorkflowConnection)getConnection();
        conn.logIn(managedConnectionFactory.getDatabase(), userName, password);
        return conn;
      } catch(Exception e) {
          throw new WorkflowException(e.getMessage());
      }
    }
    
    public void releaseSession(IWFSession session) {
      // A null session is ignored; otherwise the session is logged out.
      if (session != null)
        session.logOut();
    }
    
    public IWFObjectId stringToId(String value) throws WorkflowException {
        // make sure that workpointService is valid
        return getValidWorkpointService().stringToId(value);
    }
    
    public boolean isAvailable() {
        // make sure that workpointService is valid
        return getValidWorkpointService().isAvailable();
    }
    
    public boolean supportsCustomActions() {
        // make sure that workpointService is valid
        return getValidWorkpointService().supportsCustomActions();
    }
    
    public void initialize(Properties config) {
      // Always throws; configuration comes only from the constructors.
      throw new RuntimeException("This method is no longer supported");
    }
    
    public Hashtable getProperties() {
      // Returns the live Properties object, so changes made through it affect any later rebuild of
      // the service.
      return properties;
    }
    
    public WorkpointService getWorkpointService() {
        return getValidWorkpointService();
    }
    
    /**
     * Updates connections properties with
     * values from the managed connection factory...
     */
    protected void updatePropertiesFrom(WFManagedConnectionFactory mcf)
    {
      // All four values must be non-null: toString on a null limit throws, and Properties, being a
      // Hashtable, rejects null values.
      properties.put(SQLQUERYLIMIT,
                     mcf.getSQLQueryLimit().toString());
      properties.put(MAXDEADLOCKRETRIES,
                     mcf.getMaxDeadLockRetries().toString());
      properties.put(USERNAME,
                     mcf.getUserName());
      properties.put(PASSWORD,
                     mcf.getPassword());   
    }
    
    protected void updatePropertiesFrom(ResourceBundle bundle)
                   throws Exception
    {
      Enumeration keys = null;
      // Every key the bundle reports is copied, replacing any entry with the same key.
      keys = bundle.getKeys();
      String key = null;
      String value = null;
      while (keys.hasMoreElements())
      {
        key = (String)keys.nextElement();
        value = bundle.getString(key);
        properties.put(key, value);
      }
    }

    /*  Methods required are from the ConnectionFactory */
  public Connection getConnection() throws ResourceException {
    // Each call builds a new WFConnection with no pooling; both overloads behave the same, and the
    // spec is only logged.
    try{
      return new WFConnection(this);
    }catch(Exception e){
      throw new ResourceException(e.getMessage());
    }
  }

  public Connection getConnection(ConnectionSpec connectionSpec) throws ResourceException{
    Logger.getLogger(CATEGORY).debug("Returning a connection..." + connectionSpec);
    try{
      return new WFConnection(this);
    }catch(Exception e){
      throw new ResourceException(e.getMessage());
    }
  }

  public RecordFactory getRecordFactory() throws ResourceException{
    // Always throws; records are not part of this adapter.
    throw new ResourceException("Method not supported");
  }

  public ResourceAdapterMetaData getMetaData() throws ResourceException{
    Logger.getLogger(CATEGORY).debug("Getting Meta Data...");
    // Each call returns new adapter metadata with fixed values.
    return new WFAdapterMetaData();
  }

  public void setReference(Reference reference){
    Logger.getLogger(CATEGORY).debug("Setting Refernce");
    // Stores the reference the container supplies, returned unchanged by getReference.
    ref = reference;
  }

  public Reference getReference() throws NamingException{
    Logger.getLogger(CATEGORY).debug("Getting Reference...");
    return ref;
  }
}
