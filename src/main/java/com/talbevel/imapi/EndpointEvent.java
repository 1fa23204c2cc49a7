package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

/**
    This interface is used when the "current object" of the event
    is an endpoint.

*/
public interface EndpointEvent extends IMEvent
{
    /**
        This method is valid for all endpoint pre, post, onfailed, and onrejected
        events.

        @return the endpoint object related to the event
    */
    public ManagedObject getEndpoint() throws Exception;

}
