package com.talbevel.llsdk6.imsapi.plugin;

import java.util.List;

import com.talbevel.llsdk6.imsapi.utility.VersionInfo;

/**
 * A plug-in registered with the plug-in manager under one or more type keys.
 */
public interface ImsPlugin {

    String getName();

    String getDescription();

    VersionInfo getVersion();

    /** The keys (strings) under which the plug-in manager lists this plug-in. */
    List getPluginTypeKeys();

    void init();

    void start();

    boolean isStarted();

    void cleanup();
}
