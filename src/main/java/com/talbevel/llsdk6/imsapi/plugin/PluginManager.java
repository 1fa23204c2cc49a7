package com.talbevel.llsdk6.imsapi.plugin;

import java.util.List;

/**
 * Holds the plug-ins that the plug-in factories created, by type key.
 */
public interface PluginManager {

    /** The plug-ins registered under the type key, in registration order; empty if none. */
    List<? extends ImsPlugin> getPlugins(String typeKey);

    /** Creates the plug-ins of the registered factories and initializes them. */
    void initPlugins();

    /** Cleans up every plug-in. */
    void shutdownPlugins();
}
