package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;

/**
    This interface is used when the "current object" of the event
    is an access role.

*/
public interface AccessRoleEvent extends IMEvent
{

    /**
        This method is valid only for onPre, onPost , onReject , onFailed events.

        @return the access role object related to the event
    */
    public AccessRole getAccessRole() throws Exception;
}
