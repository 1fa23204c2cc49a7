package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;

/**
    This interface is used when the "current object" of the event
    is an Admin task.

*/
public interface AdminTaskEvent extends IMEvent
{
    /**
        This method is valid only for onPre, onPost , onReject , onFailed events.

        @return the admin task object related to the event
    */
    public AdminTask getAdminTask() throws Exception;
}
