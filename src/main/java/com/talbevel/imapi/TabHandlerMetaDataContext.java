package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.metadata.Tab;

/**
 * TabHandlerMetaDataContext interface.<br>
 * 
 * At design time, context objects implementing this interface are passed to the
 * TabHandlerMetaDataProvider class.
 * 
 */
public interface TabHandlerMetaDataContext 
{
    /**
     * Design-time counterpart of TabHandlerContext with the same getters, except that getTask
     * replaces getTaskSession, so code here cannot rely on a running session.
     */
    public ImsEnvironment getImsEnvironment();
    
    /**
     * Returns the current AdminTask object that this Tab Handler may get attached to.
     * 
     * @return AdminTask object
     */
    public AdminTask getTask();
    
    /**
     * Returns the current Tab object.
     * 
     * @return Tab object
     */
    public Tab getTab();
    
    /**
     * Returns the current Tab tag.
     * 
     * @return String
     */
    public String getTabTag();
    
    /**
     * Returns the tab specific configuration dictionary.
     * 
     * @return PropertyDict object
     */
    public PropertyDict getConfig();
}
