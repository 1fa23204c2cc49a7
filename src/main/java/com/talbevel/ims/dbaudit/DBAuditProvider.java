/*
 * Keeps one audit-database connection manager per running environment and writes each audit event
 * through it. init registers the provider as an environment listener. startEnvironment reads the
 * environment's audit data source and stores a connection manager under the environment's friendly
 * name only if it initializes without error, and stopEnvironment drops it. write looks up the
 * manager by the event's environment name and runs an AuditDBWriter in one transaction: event row,
 * then profiles, then commit, or rollback and rethrow on an exception.
 */
package com.talbevel.ims.dbaudit;

import com.talbevel.imapi.EnhancedAuditData;
import com.talbevel.ims.businesschange.EnhancedAuditProvider;
import com.talbevel.ims.businessprocess.EnvironmentListener;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.db.IDataSrcConnectionManager;
import com.talbevel.ims.db.JNDIConnectionManager;
import com.talbevel.ims.util.I18N;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.metadata.AuditDefinition;
import com.talbevel.llsdk6.imsapi.provider.EnvironmentSettingsProvider;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class DBAuditProvider extends EnhancedAuditProvider implements EnvironmentListener
{
    /**
     * Keyed by environment friendly name. startEnvironment fills it even when no data source is
     * found, and PrintAuditDBSettings reads it.
     */
    private Hashtable imeDBConfigTable          = null; 
    /**
     * Holds a manager only for environments whose data source initialized without error, so write
     * drops events from any other environment.
     */
    private Hashtable imeDBConnMgrTable         = null; //Hashtable object to store IME/IDataSrcConnectionManager objects
    
    // Define a static logger variable so that it references the
    // Logger instance named "ims.audit".
    private static Logger logger = Logger.getLogger ("ims.audit");

    // Default constructor
    public DBAuditProvider() throws Exception
    {
    	imeDBConfigTable = new Hashtable();
    	imeDBConnMgrTable = new Hashtable();
        logger.debug(I18N.lookup("ImsAudit.DBProvider.objectConstruction"));            
    }
    
    @Override
    public void init()
    {
    	// Registration is what makes startEnvironment and stopEnvironment run; before it no
    	// managers exist and write does nothing.
    	InternalServiceAccessor.getEnvironmentService().addListener(this);
    }
    
    @Override
    public void startEnvironment(ImsEnvironment env)
    {		
 		String imeName = env.getFriendlyName();        
 		logger.info (I18N.lookup("ImsAudit.DBProvider.IMEAuditSettingsInfo", imeName));
 		
 		AuditDBConfig dbSettings = new AuditDBConfig();
 		
		imeDBConfigTable.put (imeName, dbSettings);
 		
 		//Retrieve data source property from the Environemnts AuditDefinition object 
 		//Retrieve DATASOURCE_PARAMETER attribute value from Audit Definition
 		
 		EnvironmentSettingsProvider envProvider = env.getEnvironmentSettingsProvider();
 		AuditDefinition auditObj= null;
 		String propertyValue = null;
 		try
 		{
 			// A failure to read the audit definition is logged at info level and leaves the data
 			// source unset, which leads to the null branch below.
 			auditObj = envProvider.getAuditDefinition();
 		}
 		catch (SmApiException smexpn)
 		{
 			logger.info (I18N.lookup("ImsAudit.IMEAuditSettingsInfo.AuditDefinition.SMAPIExceptionError", imeName, smexpn.getMessage()));
 		}
 		if (auditObj != null)
 		{

 		    //Retrieve the Data Source attribute
 			propertyValue = auditObj.getDataSource();
 			
 			//Save the Data Source attribute
 			dbSettings.setDbDataSource (propertyValue);
 			
 			logger.info (I18N.lookup("ImsAudit.DBProvider.IMEAuditSettingsInfo.DBParameter", AuditDBConfig.DATASOURCE_PARAMETER, propertyValue));
        }
 		
 		//Create a connection manager and set up all datasource connections.
		logger.info (I18N.lookup("ImsAudit.DBProvider.IMEConfig.DBSetup", imeName));

        IDataSrcConnectionManager dbConnMgr = new JNDIConnectionManager();
        
	    // Set up the data source connection.
        String dbDataSource = dbSettings.getDbDataSource();
        // A blank data source name only logs at info level and a null one logs an error; neither
        // stores a manager.
        if (null!=dbDataSource){
        	if( dbDataSource.trim().length()>0 ) {
		        boolean dbError		= true;
				String lastError 	= null;
				// The name is tried as given first; if that fails and it lacks the java: prefix,
				// it is tried again with java: added, so jdbc/audit is tried as is and then as
				// java:jdbc/audit.
				dbConnMgr.init (dbDataSource);
				lastError = dbConnMgr.getLastError();
					  	
				if (!dbConnMgr.isNoError())
				{      	
				  	//data source might not have java: prefix
				  	if (!dbDataSource.startsWith("java:")) 
				  		dbConnMgr.init ("java:" + dbDataSource);
				  	lastError = dbConnMgr.getLastError();
				}
				// The manager is stored only when the last init reported no error; lastError then
				// comes from the last attempt.
				if (dbConnMgr.isNoError() == true)
				{
					imeDBConnMgrTable.put(imeName, dbConnMgr);
					dbError	= false;
					logger.info(I18N.lookup("ImsAudit.DBProvider.IMEConfig.DBConnectionsEstablishedInfo", dbDataSource));
				}	
				if (dbError)
				{
				  	logger.error(I18N.lookup("ImsAudit.DBProvider.IMEConfig.ErrorDBConnectionSetup", imeName, lastError));
				}
        	} else {
        		logger.info("Datasource for IME: " + imeName + " is empty. Audit events will not be sent to the Audit Database.");
        	}
        } else {
        	logger.error(I18N.lookup("ImsAudit.DBProvider.IMEConfig.InvalidDataSource", imeName,"null"));
        }    
        
    }
    
    @Override
    public void stopEnvironment(ImsEnvironment env)
    {
    	imeDBConfigTable.remove(env.getFriendlyName());
    	// Once the manager is removed, later events for this environment return early in write.
    	imeDBConnMgrTable.remove(env.getFriendlyName());
    }
    
      
    /** 
     * Dumps the summary for all IME's audit settings 
     *
     */
    public void PrintAuditDBSettings()
    {
    	String imeName;
    	AuditDBConfig ds;
    	// Logs only a header and a separator line for each environment; the settings themselves
    	// are not printed.
    	for (Enumeration en = imeDBConfigTable.keys(); en.hasMoreElements();)
    	{
    		imeName = (String)en.nextElement();
    		
            ds = (AuditDBConfig) imeDBConfigTable.get (imeName);
            logger.debug (I18N.lookup("ImsAudit.DBProvider.DBSettings.SummaryBegin", imeName));

            if (ds != null)
            {
                logger.debug ("-----------------------------------------------------");
            }
        }
    }
    
    /**
     * The master method to log the audit events per ime per connection 
     * @param enhancedAuditData object
     */
    @Override
    public void write(EnhancedAuditData data) throws Exception
    {
        if (data != null)
        {
        	String imeKey = data.getEventProfile().getIMSEnvName();
        	// Events are matched to managers by environment name, the same key startEnvironment
        	// used; with no manager the event is dropped without a log entry.
        	IDataSrcConnectionManager dbConnMgr = (JNDIConnectionManager) imeDBConnMgrTable.get(imeKey);
            if (dbConnMgr == null) return;
        	AuditDBWriter dbWriter = new AuditDBWriter (data, dbConnMgr);
        	
        	dbWriter.acquireConnection();
   		    // The writer must hold a connection before the transaction starts and before any
   		    // insert runs.
   		    dbWriter.startTransaction();
   		    boolean auditDone = false;
            try
            {
                int currentEventID=-1;
                
                // Write the information to the database for the event occurred.
                currentEventID = dbWriter.logEvent();
                // -1 means the event row was not written, so no profiles are logged, but the
                // transaction is still committed below.
                if (currentEventID!=-1) {
	                logger.info(I18N.lookup("ImsAudit.LogData.EventDataAudited"));
	                // Write the master profiles involved for that event.
	                auditDone = dbWriter.logAuditProfiles(currentEventID);
                }
         
            }
            catch (Exception e)
            {
            	logger.error(I18N.lookup("ImsAudit.LogData.ErrorAuditing",e.getMessage()));
            	logger.debug("Error:",e);
            	// Roll back the transaction on exception
            	dbWriter.rollbackTransaction();
            	logger.error(I18N.lookup("ImsAudit.LogData.RollbackAuditingRecords"));
            	dbWriter.releaseConnection();
            	throw e;
            }
        
            dbWriter.commitTransaction();
            logger.debug(I18N.lookup("ImsAudit.LogData.CommitAuditingRecords"));
            dbWriter.releaseConnection();
        }
    }  
}
