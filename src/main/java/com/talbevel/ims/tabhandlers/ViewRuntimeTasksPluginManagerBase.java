/*
 * For every ViewRuntimeTasksDefinition plug-in the plug-in manager reports, the constructor loads
 * the handler class with the thread's context class loader and creates it with its no-argument
 * constructor. It initialises the handler with the definition's name, tag and show-default flag.
 * Depending on the plug-in type, the handler goes into the task map or the event map under its
 * tag. Any exception for one definition is logged with its name and that definition is skipped,
 * leaving the others in place.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.impl.ViewRuntimeTasksDefinitionPlugin;
import com.talbevel.llsdk6.imsimpl.ImsApiFactory;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Builds the task and event detail plug-ins of the view-runtime-tasks page from the
 * ViewRuntimeTasksDefinition plug-ins: one handler instance per definition, keyed by its tag.
 */
public class ViewRuntimeTasksPluginManagerBase
{
    private static final Logger logger = Logger.getLogger("ims.ViewRuntimeTasks");

    protected ViewRuntimeTasksTabHandler tabHandler;
    private HashMap taskPlugins = new HashMap();
    private HashMap eventPlugins = new HashMap();

    public ViewRuntimeTasksPluginManagerBase(ViewRuntimeTasksTabHandler tabHandler)
    {
        this.tabHandler = tabHandler;
        Iterator it = ImsApiFactory.getPluginManager().getPlugins(ViewRuntimeTasksDefinitionPlugin.PLUGIN_KEY).iterator();
        while (it.hasNext())
        {
            ViewRuntimeTasksDefinitionPlugin def = (ViewRuntimeTasksDefinitionPlugin) it.next();
            try
            {
                Object handler = Thread.currentThread().getContextClassLoader()
                    .loadClass(def.getHandlerClassName()).newInstance();
                // Every type other than TASK_PLUGIN counts as an event plug-in. A handler that
                // does not extend the expected base class fails its cast and ends in the catch.
                if (def.getPluginType() == ViewRuntimeTasksDefinitionPlugin.TASK_PLUGIN)
                {
                    ((ViewRuntimeTasksTaskHandlerPluginBase) handler).init(def.getName(), def.getTag(), def.showDefault());
                    // A repeated tag replaces the handler stored earlier under it.
                    taskPlugins.put(def.getTag(), handler);
                }
                else
                {
                    ((ViewRuntimeTasksEventHandlerPluginBase) handler).init(def.getName(), def.getTag(), def.showDefault());
                    eventPlugins.put(def.getTag(), handler);
                }
            }
            catch (Exception e)
            {
                logger.error("Cannot load view runtime tasks plugin " + def.getName() + ": " + e.getMessage());
            }
        }
    }

    /** Task detail plug-ins (ViewRuntimeTasksTaskHandlerPluginBase) keyed by tag. */
    public HashMap getTaskPlugins()
    {
        // The map itself is returned, not a copy, so callers share the manager's contents.
        return taskPlugins;
    }

    /** Event detail plug-ins (ViewRuntimeTasksEventHandlerPluginBase) keyed by tag. */
    public HashMap getEventPlugins()
    {
        return eventPlugins;
    }
}
