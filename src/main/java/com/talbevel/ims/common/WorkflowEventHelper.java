package com.talbevel.ims.common;

import com.talbevel.imapi.IMEvent;
import com.talbevel.ims.IMSEvent;

public class WorkflowEventHelper {

    // returns the event as an IMSEvent, or fails for any other event class
    public static IMSEvent getRealEvent(IMEvent event)
            throws Exception {
        if (event instanceof IMSEvent)
            return (IMSEvent) event;
        // A null event ends in a NullPointerException from getClass, not in this message.
        throw new Exception("Unknown event class " + event.getClass().getName());
    }
}
