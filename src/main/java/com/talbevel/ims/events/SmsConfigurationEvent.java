package com.talbevel.ims.events;

import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * This event is used to apply/update configuration settings.
 * 
 */

public class SmsConfigurationEvent extends IMSEvent
{

    public final static String EVENT_NAME = "SmsConfigurationEvent";
    
    
    /** The managed instance of the sms config object */
    ManagedObject smsConfigObject = null;

    /**
     * The event constructor
     * 
     * @param taskSession
     *  the taskSession 
     * @param name
     *  the event name
     */
    public SmsConfigurationEvent(TaskSession taskSession, String name) {
        super(taskSession, name);
        
        // The subject is captured when the event is built. Later changes to the session subject
        // are not seen by execute.
        smsConfigObject = taskSession.getSubject();
    }

    /** Executes the event. 
     * 
     * @throws EventExecuteStateException 
     * 
     * @see com.talbevel.ims.IMSEvent#execute()
     */
    @Override
    public int execute() throws EventExecuteStateException
    {       
        try {
            // Returns 1 once the configuration object is saved. A null subject throws
            // NullPointerException, which is not caught here.
            smsConfigObject.modifyObject();
            return 1;
        } catch (SmApiException e) {
            // Only the message of the SmApiException is passed on, not the exception itself.
            throw new EventExecuteStateException(this, e == null ? null : e.getMessage());
        }
    }
}
