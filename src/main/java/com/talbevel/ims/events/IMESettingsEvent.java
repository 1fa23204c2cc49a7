/*
 * Applies environment settings changes as a modify-object event. execute first runs the inherited
 * modify step. It then resolves the environment from the inherited _environmentID and passes the
 * managed object and that environment to EnvironmentSettingsLAH.updateEnvironmentSettings. Any
 * failure is logged and rethrown as EventExecuteStateException, so callers see one exception type.
 */
package com.talbevel.ims.events;

import com.talbevel.ims.adapters.EnvironmentSettingsLAH;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.sdk.apiutil.SmApiException;

import org.apache.log4j.Logger;

public class IMESettingsEvent extends ModifyObjectEvent {

    private static final long serialVersionUID = 5695198120111520429L;
    private static final Logger logger = Logger.getLogger(IMESettingsEvent.class.getName());
    public static final String EVENT_NAME = "IMESettingsEvent";
    
	/**
	 * The task session's subject becomes the object being modified.
	 */
	public IMESettingsEvent(TaskSession ts) throws Exception {
		super(ts, ts.getSubject());
    }	
	
    public IMESettingsEvent(TaskSession ts, ManagedObject mo) throws Exception{
        super(ts, mo);
    }

    public IMESettingsEvent(TaskSession ts, String eventName, ManagedObject mo) throws Exception{
        super(ts, eventName, mo);
    }

    @Override
    public int execute() throws EventExecuteStateException{
    	int retVal = 1;
        try{
        	logger.info("Executing event: " + getEventName());
                    	 
        	// The inherited step runs before the settings update, so if it throws, the environment
        	// update is never reached.
        	super.execute();

        	// The environment is looked up when the event executes, not when it is constructed.
        	ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(_environmentID);
        	EnvironmentSettingsLAH.updateEnvironmentSettings(_obj, env);
        	
        	                                    
        }catch(SmApiException e){    
            logger.error("Error executing IMESettingsEvent: ", e);
            // Only the message is passed on, not the exception itself, so the stack trace is kept
            // only in the log entry above.
            throw new EventExecuteStateException(this, (e == null) ? null : e.getMessage());
        }catch(Exception e){
            logger.error("Error executing IMESettingsEvent: ", e);
            throw new EventExecuteStateException(this, (e == null) ? null : e.getMessage());
        }

        return retVal;
    }


}
