/*
 * Holds what a submitted-tasks event plugin needs: an event id, an environment id and a tab
 * handler context, plus display settings. Context is set by one of two init overloads, either from
 * a SubmittedTasksTabHandler or from explicit values. A third overload sets the plugin's name, tag
 * and default flag. getEvent loads the event by id through getPersistenceProvider, so one of the
 * context overloads must run first. Subclasses supply the schema.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.ims.tews6.SchemaModKey;

public abstract class SubmittedTasksEventHandlerPluginBase
{
    protected String eventId;

    protected String environmentId;

    protected SubmittedTasksTabHandler submittedTasksTabHandler;

    protected TabHandlerContext thContext;

    private String pluginName;

    private String pluginTag;

    private boolean visible;

    private boolean defaultPlugin;

    /**
     * The environment id is read from the tab handler's own context, so it always matches
     * thContext.
     */
    public void init(SubmittedTasksTabHandler submittedTasksTabHandler, String eventId)
    {
        this.submittedTasksTabHandler = submittedTasksTabHandler;
        thContext = submittedTasksTabHandler.getTHContext();
        this.environmentId = submittedTasksTabHandler.getTHContext().getEnvironmentUniqueName();
        this.eventId = eventId;
    }
    
    /**
     * This overload leaves submittedTasksTabHandler unset, so getPersistenceProvider answers the
     * environment's runtime persistence provider.
     */
    public void init (TabHandlerContext thContext, String enviromentId, String eventId)
    {
        this.eventId = eventId;
        this.environmentId = enviromentId;
        this.thContext = thContext;
    }

    /**
     * visible starts equal to defaultPlugin; setVisible may change it later, while showDefault
     * keeps reporting the original flag.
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
     * Queries the persistence provider on every call without caching; eventId is null until a
     * context overload of init has run.
     */
    protected IMSEvent getEvent() throws Exception
    {
        return getPersistenceProvider().queryEvent(eventId);
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public String getPluginName()
    {
        return pluginName;
    }

    public String getPluginTag()
    {
        return pluginTag;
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
