package com.talbevel.llsdk6.imsapi.plugin;

import java.util.List;

/**
 * Creates the plug-ins that exist once for the whole server.
 */
public interface ImsGlobalPluginFactory {

    List createPluginInstances();
}
