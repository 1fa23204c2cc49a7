/*
 * Wraps a connection listener class as a plugin listed under the single type key PLUGIN_KEY, with
 * a name and description built from that class's name. Its only state besides the class is the
 * private started flag, which start sets and cleanup leaves set.
 */
package com.talbevel.imapi.impl;

import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;

import java.util.List;
import java.util.Vector;

/**
 * The plugin definition for ConnectionListener.
 */
public class ConnectionListenerDefinition implements ImsPlugin {
    public static final String PLUGIN_KEY = "ConnectionListenerDefinition";
    private Class connectionListenerClass;
    private boolean started;

    /**
     * The class must not be null, because getName and getDescription call getName on it.
     */
    public ConnectionListenerDefinition(Class connectionListenerClass) {
        this.connectionListenerClass = connectionListenerClass;
    }

    public Class getConnectionListenerClass() {
        return connectionListenerClass;
    }

    public String getDescription() {
        return "ConnectionListenerDefinition for " + connectionListenerClass.getName();
    }

    public String getName() {
        return "ConnectionListenerDefinition " + connectionListenerClass.getName();
    }

    /**
     * Builds a new one-element list on each call.
     */
    public List getPluginTypeKeys() {
        Vector keys = new Vector();
        keys.add(PLUGIN_KEY);
        return keys;
    }

    public VersionInfo getVersion() {
        return new VersionInfo(1, 0, 0, 0, 0);
    }

    public void init() {
    }

    public void cleanup() {
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
    }
}
