package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;

/**
    This interface is used when the "current object" of the event
    is an admin role.

*/
public interface AdminRoleEvent extends IMEvent
{
    /**
        This method is valid only for onPre, onPost , onReject , onFailed events.

        @return the admin role object related to the event
    */
    public AdminRole getAdminRole() throws Exception;
}
