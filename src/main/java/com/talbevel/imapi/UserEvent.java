package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.managedobject.User;

/**
 * Represents a user IM Event.
 */

public interface UserEvent extends IMEvent    {

    /**
     * Returns the user associated with this user event.
     * <p>
     * This method always returns a live-connected ManagedObject that represents the User in CSS.
     *
     * @return  the user.
     * @throws Exception
     */
    public User getUser() throws Exception;

}
