package com.talbevel.ims.events;

import com.talbevel.ims.adapters.EnvironmentSettingsLAH;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Event that applies the environment settings update.
 */
public class GlobalProxyEvent extends IMESettingsEvent
{
    public static final String EVENT_NAME = "GlobalProxyEvent";

    /**
     * Construct this event
     * @param ts The caller's TaskSession; its subject is the object to be updated
     */
    public GlobalProxyEvent(TaskSession ts)
            throws Exception
    {
        // The session subject is the object written into the environment settings.
        super(ts, EVENT_NAME, ts.getSubject());
    }

    /**
     * Executes this event.
     * @throws
     * <code>EventExecuteStateException</code> with the message set to the
     * message of the underlying exception.
     */
    public int execute() throws
            EventExecuteStateException
    {
        int retVal = 1;
        try
        {
            ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(_environmentID);

            EnvironmentSettingsLAH.updateEnvironmentSettings(_obj, env);

            // Set an event description
            super.setLocalizedDescription("global.proxy.event.description", new Object[0]);
        }
        catch(SmApiException sme)
        {
            throw new EventExecuteStateException(this, (sme == null ? null : sme.getMessage()));
        }
        catch(Exception ex)
        {
            throw new EventExecuteStateException(this, (ex == null ? null : ex.getMessage()));
        }
        return retVal;
    }
}
