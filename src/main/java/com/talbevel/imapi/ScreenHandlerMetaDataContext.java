package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.metadata.Screen;

/**
 * ScreenHandlerMetaDataContext interface.<br>
 * 
 * At design time, context objects implementing this interface are passed to the
 * ScreenHandlerMetaDataProvider class.
 * 
 */
public interface ScreenHandlerMetaDataContext
{
    /**
     * Design-time counterpart of ScreenHandlerContext. It exposes the AdminTask being configured
     * but no TaskSession, so code using it must not rely on a running session.
     */
    public ImsEnvironment getImsEnvironment();
    
    /**
     * Returns the current AdminTask object that this Screen Handler may get attached to.
     * 
     * @return AdminTask object
     */
    public AdminTask getTask();
    
    public Screen getScreen();
    
    /**
     * Returns the screen specific configuration dictionary.
     * 
     * @return PropertyDict object
     */
    public PropertyDict getConfig();
}
