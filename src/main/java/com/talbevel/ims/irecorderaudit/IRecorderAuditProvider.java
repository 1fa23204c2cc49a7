package com.talbevel.ims.irecorderaudit;

import com.talbevel.imapi.EnhancedAuditData;
import com.talbevel.ims.businesschange.EnhancedAuditProvider;

import org.apache.log4j.Logger;

/**
 * Audit provider that forwards EnhancedAuditData to iRecorder through IRecorderWrapper. If init
 * fails, it stays disabled and write only logs.
 */
public class IRecorderAuditProvider extends EnhancedAuditProvider
{
        /**
         * logger object to be used by this class
         */
        private static Logger logger=null;

	static
         	{
        	 //Init the logging object to be used by this class
         	logger = Logger.getLogger("ims.audit");
         	}

	/**
         * iRecorder is available or not.
         */
        private boolean isIRecorderAvailable=false;
	
	 /**
         * iRecorder Wrapper
         */
        private IRecorderWrapper iRec=null;
	
        /**
         * Public constructor.
         */
        public IRecorderAuditProvider() throws Exception
        {
            logger.debug( "IRecorder Audit Provider constructed." );

        }

        /**
        * @return true if iRecorder was initialized successfully
        *	false otherwise
        */
	public boolean isReady()
	{
		return 	isIRecorderAvailable;
	}
    
    /**
     * init() will instantiate an iRecorderWrapper and call the init method to enable the iRecorder to initialize.
     */	
	public void init() throws Exception
    {
         try
	 { 
             // Constructing the wrapper runs its static loadLibrary. A missing library raises an
             // Error, not an Exception, which is why Throwable is caught.
             iRec = new IRecorderWrapper();
             logger.info("********* Calling iRecorder JNI init*************");
             iRec.init();
             // Set only after both loading and native init return, so isReady stays false if
             // either step fails.
             isIRecorderAvailable=true;
	 }
	catch(Throwable thr)
		{
        	String msg = thr.getMessage();
		logger.warn( "Could not load the iRecorder Library: " + (msg != null ? msg : "") );
		logger.info("Audit Events will not be sent to SCC as the iRecorder dll could not be loaded.");
	        isIRecorderAvailable=false;
		}
	}

	  	  
    /**
     * This method will take EnhancedAuditData as an input which will encapsulates the Audit data.
     * Based on the EnhancedAuditData IRecorderWriter will be instantiated and will then call IRecorderWrapper to write the data to the SCC Agent.
     */
	public void write( EnhancedAuditData data ) throws Exception
    {
        logger.info("Writing to the iRecorger Audit provider.");
	IRecorderWriter iWriter=null;
	
        // iRec is null when init was never called or failed before the wrapper was built.
        if(iRec!=null)
	{
        	if(this.isReady())
        	{
                	if(data!=null)
                	{
				iWriter = new IRecorderWriter(data,iRec);
				// Failures while writing are logged and not rethrown, so a failed audit does not
				// fail the caller. Only the writer's constructor can still throw out of write.
				try{
					iWriter.processAuditProfiles();
					}catch(Exception e){
						logger.error("Auditing failed with exception:" + e.getMessage());
						logger.debug(e);
					}

                	}
                	else
                	{
	                       logger.error( "IRecorderAuditProvider is not ready.");
        	        }
        	}
	}
	else
		logger.warn("iRecorder wrapper is not initialized. Probably not installed.");
    }

}
