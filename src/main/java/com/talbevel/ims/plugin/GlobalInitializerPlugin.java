/*
 * Abstract base for plugins registered under the global-initializer type key; it reports that key
 * and exposes a started flag that subclasses are expected to set.
 */
package com.talbevel.ims.plugin;

import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;

import java.util.List;
import java.util.Vector;

/**
 * GlobalInitializerPlugin is responsible for initializing the global program.
 */

public abstract class GlobalInitializerPlugin implements ImsPlugin {
    public static final String KEY = "GlobalInitializer";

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
