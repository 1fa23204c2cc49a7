package com.talbevel.imapi;

import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.metadata.Screen;

import java.io.Serializable;

/**
 * ScreenHandlerContext interface.<br>
 *
 * At runtime, context objects implementing this interface
 * are passed to the ScreenHandler class.
 *
 *
 */

public interface ScreenHandlerContext extends IMContext, Serializable {

    /**
     * Returns the current IMSEnvironment object.
     *
     *
     * @return ImsEnvironment object
     */
    public ImsEnvironment getImsEnvironment();

    /**
     * Returns the current Screen object.
     *
     *
     * @return Screen object
     */
    public Screen getScreen();

    /**
     * Returns the screen specific configuration dictionary.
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
