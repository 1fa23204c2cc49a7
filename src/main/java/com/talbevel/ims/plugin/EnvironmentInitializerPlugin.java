/*
 * Abstract base for plugins registered under the environment-initializer type key; it reports that
 * key and exposes a started flag that subclasses are expected to set.
 */
package com.talbevel.ims.plugin;

import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;

import java.util.List;
import java.util.Vector;

/**
 * EnvironmentInitializerPlugin is responsible for initializing the environment.
 */

public abstract class EnvironmentInitializerPlugin implements ImsPlugin {
    public static final String KEY = "EnvironmentInitializer";

    protected boolean started = false;

    /**
     * Builds a fresh one-element list on each call, so a caller that changes it does not affect
     * other callers.
     */
    public  List getPluginTypeKeys() {
        Vector v = new Vector();
        v.add(KEY);
        return v;
    }

    public boolean isStarted() {
        return started;
    }
}
