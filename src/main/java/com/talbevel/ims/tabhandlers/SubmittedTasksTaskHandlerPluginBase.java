/*
 * Holds what a submitted-tasks plugin needs to work on one task session: the session id, an
 * environment id, a tab handler context and display settings. Context comes from one of two init
 * overloads, and a third sets name, tag and default flag. getPersistenceProvider uses the tab
 * handler's provider when one was given, and otherwise the factory's provider for environmentId.
 * The task session and IMS environment are fetched on first use and cached in fields, so later
 * calls reuse them. Subclasses supply the schema.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.ims.tews6.SchemaModKey;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;

import org.apache.log4j.Logger;

public abstract class SubmittedTasksTaskHandlerPluginBase
{
    /**
     * One static logger shared by every plugin instance, handed to subclasses through getLogger.
     */
    private static final Logger logger = Logger.getLogger("ims.SubmittedTasks");

    protected String tasksessionId;

    protected String environmentId;

    protected SubmittedTasksTabHandler submittedTasksTabHandler;

    protected TabHandlerContext thContext;

    protected TaskSession taskSession;

    protected ImsEnvironment environment;

    private String pluginName;

    private String pluginTag;

    private boolean visible;

    private boolean defaultPlugin;

    /**
     * The environment id is read from the tab handler's context, keeping it consistent with
     * thContext.
     */
    public void init(SubmittedTasksTabHandler submittedTasksTabHandler, String tasksessionId) throws Exception
    {
        this.submittedTasksTabHandler = submittedTasksTabHandler;
        this.thContext = submittedTasksTabHandler.getTHContext();
        this.environmentId = submittedTasksTabHandler.getTHContext().getEnvironmentUniqueName();
        this.tasksessionId = tasksessionId;
    }

    /**
     * This overload leaves submittedTasksTabHandler unset, so getPersistenceProvider answers the
     * environment's runtime persistence provider.
     */
    public void init(TabHandlerContext thContext, String environmentId, String tasksessionId)
    {
        this.thContext = thContext;
        this.tasksessionId = tasksessionId;
        this.environmentId = environmentId;
    }

    /**
     * visible starts equal to defaultPlugin, so default plugins are shown at first; setVisible can
     * change that without affecting showDefault.
     */
    public void init(String pluginName, String pluginTag, boolean defaultPlugin)
    {
        this.pluginName = pluginName;
        this.pluginTag = pluginTag;
        this.visible = defaultPlugin;
        this.defaultPlugin = defaultPlugin;
    }

    public SubmittedTasksTabHandler getSubmittedTasksTabHandler()
    {
        return submittedTasksTabHandler;
    }

    public PersistenceProvider getPersistenceProvider() throws Exception
    {
        if (submittedTasksTabHandler == null)
            return PersistenceProviderFactory.getPersistenceProvider(environmentId);
        return this.submittedTasksTabHandler.getPersistenceProvider();
    }

    /**
     * Loaded once through the persistence provider and then cached; if init later changes
     * tasksessionId, the cached session is still returned, and a null result is queried again on
     * the next call.
     */
    public TaskSession getTaskSession() throws Exception
    {
        if (taskSession == null)
            taskSession = getPersistenceProvider().queryTaskSession(tasksessionId);
        return taskSession;
    }

    /**
     * Cached after the first lookup in the same way, keyed by the environmentId current at that
     * time.
     */
    public ImsEnvironment getImsEnvironment() throws Exception
    {
        if (environment == null)
            environment = InternalServiceAccessor.getImsEnvironment(environmentId);
        return environment;
    }

    public Logger getLogger()
    {
        return logger;
    }

    public String getPluginName()
    {
        return pluginName;
    }

    public String getPluginTag()
    {
        return pluginTag;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean showDefault()
    {
        return defaultPlugin;
    }

    public SchemaModKey.Factory getObjectFactory()
    {
        return new SchemaModKey.Factory();
    }

    abstract public SchemaElement[] getSchema() throws Exception;
}
