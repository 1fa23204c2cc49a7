package com.talbevel.ims.tabhandlers;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

/**
 * interface to get/set the current profile object on a tab handler
 */
public interface ProfileTabHandler extends TabHandler {

    public ManagedObject getProfileObject();

    /**
     * Implementations may do work beyond storing the object, so callers must handle the checked
     * exception.
     */
    public void setProfileObject(ManagedObject obj) throws Exception;

    //return the profile handler available for this pane
    public ProfileHandler getProfileHandler();

    public boolean  isSubjectProfile() throws Exception;

}
