package com.talbevel.llsdk6.imsapi.plugin;

import java.util.List;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;

/**
 * Creates the plug-ins that exist once per environment.
 */
public interface ImsEnvironmentPluginFactory {

    List createPluginInstances(ImsEnvironment env);
}
