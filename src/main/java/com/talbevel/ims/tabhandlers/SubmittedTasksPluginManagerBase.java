/*
 * The constructor asks the plug-in manager for every SubmittedTasksDefinition plug-in and loads
 * each handler class with the thread's context class loader. It creates the handler with its
 * no-argument constructor and initialises it with the definition's name, tag and show-default
 * flag. The handler is then filed under its tag in the task or event map, according to the plug-in
 * type. A definition that fails at any step is logged and skipped, so the maps hold only handlers
 * that loaded.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.impl.SubmittedTasksDefinitionPlugin;
import com.talbevel.llsdk6.imsimpl.ImsApiFactory;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Builds the task and event detail plug-ins of the submitted-tasks page from the
 * SubmittedTasksDefinition plug-ins: one handler instance per definition, keyed by its tag.
 */
public class SubmittedTasksPluginManagerBase
{
    private static final Logger logger = Logger.getLogger("ims.SubmittedTasks");

    protected SubmittedTasksTabHandler tabHandler;
    private HashMap taskPlugins = new HashMap();
    private HashMap eventPlugins = new HashMap();

    public SubmittedTasksPluginManagerBase(SubmittedTasksTabHandler tabHandler)
    {
        this.tabHandler = tabHandler;
        Iterator it = ImsApiFactory.getPluginManager().getPlugins(SubmittedTasksDefinitionPlugin.PLUGIN_KEY).iterator();
        while (it.hasNext())
        {
            SubmittedTasksDefinitionPlugin def = (SubmittedTasksDefinitionPlugin) it.next();
            try
            {
                Object handler = Thread.currentThread().getContextClassLoader()
                    .loadClass(def.getHandlerClassName()).newInstance();
                // Any type other than TASK_PLUGIN is treated as an event plug-in. A handler of the
                // wrong base class fails the cast and is skipped by the catch below.
                if (def.getPluginType() == SubmittedTasksDefinitionPlugin.TASK_PLUGIN)
                {
                    ((SubmittedTasksTaskHandlerPluginBase) handler).init(def.getName(), def.getTag(), def.showDefault());
                    // Two definitions with the same tag leave only the one processed last.
                    taskPlugins.put(def.getTag(), handler);
                }
                else
                {
                    ((SubmittedTasksEventHandlerPluginBase) handler).init(def.getName(), def.getTag(), def.showDefault());
                    eventPlugins.put(def.getTag(), handler);
                }
            }
            catch (Exception e)
            {
                logger.error("Cannot load submitted tasks plugin " + def.getName() + ": " + e.getMessage());
            }
        }
    }

    /** Task detail plug-ins (SubmittedTasksTaskHandlerPluginBase) keyed by tag. */
    public HashMap getTaskPlugins()
    {
        // The manager's own map is returned, so a caller's changes alter it.
        return taskPlugins;
    }

    /** Event detail plug-ins (SubmittedTasksEventHandlerPluginBase) keyed by tag. */
    public HashMap getEventPlugins()
    {
        return eventPlugins;
    }
}
