package com.talbevel.llsdk6.imsapi.securityengine;

import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;

/**
 * A plug-in, declared by a TaskFilterDefinition in framework.xml, that the security engine
 * consults when it lists the tasks an administrator may run.
 */
public interface TaskFilterPlugin extends ImsPlugin {
}
