package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;

/**
    Extends IMEvent, allowing access to information about the events
    registered by analytics for the audit system.

                         
*/

public interface AnalyticsEvent extends IMEvent
{

    /**
        @return the change set
    */
    public ChangeSet getNotificationChangeSet() throws Exception;


}
