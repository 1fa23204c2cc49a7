package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.managedobject.AccessTask;

/**
    This interface is used when the "current object" of the event
    is an access task.

*/
public interface AccessTaskEvent extends IMEvent
{
    /**
        This method is valid only for onPre, onPost , onReject , onFailed events.

        @return the access task object related to the event
    */
    public AccessTask getAccessTask() throws Exception;
}
