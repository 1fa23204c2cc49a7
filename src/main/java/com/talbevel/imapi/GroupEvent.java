package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.managedobject.Group;

/**
 * Marker interface for events operating on Groups.
 */
public interface GroupEvent extends IMEvent
{
    /**
     * Returns the Group this event operates on. Retrieval may throw.
     */
    public Group getGroup() throws Exception;
}
