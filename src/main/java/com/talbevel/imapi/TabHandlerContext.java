package com.talbevel.imapi;

import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.metadata.Tab;

/**
 * TabHandlerContext interface.<br>
 *
 * At runtime, context objects implementing this interface
 * are passed to the TabSequenceHandler class.
 *
 */
public interface TabHandlerContext extends IMContext {

    /**
     * Returns the current IMSEnvironment object.
     *
     *
     * @return ImsEnvironment object
     */
    public ImsEnvironment getImsEnvironment();

    /**
     * Returns the current Tab object.
     *
     *
     * @return Tab object
     */
    public Tab getTab();

    /**
     * Returns the current Tab tag.
     *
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

    /**
     * Returns the current TaskSession object associated with the
     * TaskBrowser session for which this handler is being invoked
     * to render.
     *
     * @return TaskSession object
     * @see com.talbevel.ims.task.TaskSession
     */
    public TaskSession getTaskSession();
}
