/*
 * Base for plugins registered under the single KEY, and getPluginTypeKeys returns a new
 * one-element list holding it.
 */
package com.talbevel.imapi.impl;

import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;

import java.util.List;
import java.util.Vector;

/** Base class for plugins registered under the ApplicationContextInitializer key
 *
 */
public abstract class ApplicationContextInitializer implements ImsPlugin
{
    /**
     * Nothing in this class assigns the flag, so only subclasses can make isStarted return true.
     */
    protected boolean started;

    public static final String KEY = "ApplicationContextInitializer";

    public boolean isStarted()
    {
        return started;
    }

    public List getPluginTypeKeys()
    {
        Vector tempVector = new Vector();
        tempVector.add(KEY);
        return tempVector;
    }


}
