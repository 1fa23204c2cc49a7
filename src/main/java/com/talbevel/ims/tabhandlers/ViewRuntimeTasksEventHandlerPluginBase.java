package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.ims.tews6.SchemaModKey;

/**
 * The class ViewRuntimeTasksEventHandlerPluginBase is a base class for event handler plugins
 * of the ViewRuntimeTasksTabHandler.
 * @see ViewRuntimeTasksTabHandler
 * @see ViewRuntimeTasksTaskHandlerPluginBase
 */
public abstract class ViewRuntimeTasksEventHandlerPluginBase {

	protected String eventId;
    protected String environmentId;
    protected ViewRuntimeTasksTabHandler viewRuntimeTasksTabHandler;
    protected TabHandlerContext thContext;
    
    private String pluginName;
    private String pluginTag;
    private boolean visible;
    private boolean defaultPlugin;



	/**
	 * Sets the ViewRuntimeTasksTabHandler, the IMSEnvironment uniqueName and the eventId.
	 * @param viewRuntimeTasksTabHandler the ViewRuntimeTasksTabHandler instance
	 * @param eventId the persistent event id
	 */
    public void init(ViewRuntimeTasksTabHandler viewRuntimeTasksTabHandler, String eventId){
    	this.viewRuntimeTasksTabHandler = viewRuntimeTasksTabHandler;
    	// The tab handler must be non-null; the context and environment id both come from it.
    	this.thContext = this.viewRuntimeTasksTabHandler.getTHContext();
    	this.environmentId = this.viewRuntimeTasksTabHandler.getTHContext().getEnvironmentUniqueName();
    	this.eventId = eventId;
    }

    /**
     * Initialize directly from a tab handler context, environment id and event id.
     */
    public void init(TabHandlerContext thContext, String enviromentId, String eventId){
    	
    	// This form sets no tab handler, so getPersistenceProvider answers the environment's
    	// runtime persistence provider.
    	this.eventId = eventId;
    	this.environmentId = enviromentId;
    	this.thContext = thContext;
    	
    }

	/**
	 * Initialize the plugin name for instances that are never placed into a ViewRuntimeTasksTabHandler
	 * @param pluginName The name used for the plugin
	 * @param pluginTag The originating plugin file
	 * @param defaultPlugin enables the visablity of the plugin
	 */
    public void init(String pluginName, String pluginTag, boolean defaultPlugin){
    	
    	this.pluginName = pluginName;
    	this.pluginTag = pluginTag;
    	// Visibility starts from the default flag. setVisible changes only visible, so showDefault
    	// keeps reporting the flag passed here.
    	this.visible = defaultPlugin;
    	this.defaultPlugin = defaultPlugin;
    }
    
	/**
	 * @return the ViewRuntimeTasksTabHandler
	 */    
    public ViewRuntimeTasksTabHandler getViewRuntimeTasksTabHandler() {
    	return this.viewRuntimeTasksTabHandler;
		
	}

	/**
	 * @return the PersistanceProvider object
	 */    
    public PersistenceProvider getPersistenceProvider() throws Exception{
    	
    	if (this.viewRuntimeTasksTabHandler == null)
    		return PersistenceProviderFactory.getPersistenceProvider(this.environmentId);
    	return this.viewRuntimeTasksTabHandler.getPersistenceProvider();
		
	}

	/**
	 * @return the IMS Event object
	 */    
    protected IMSEvent getEvent() throws Exception{
    	
    	// Uses the event id set by one of the first two init forms; the event is fetched again on
    	// every call.
    	return this.getPersistenceProvider().getEvent(this.eventId);
		
	}
	/**
	 * Checks if this plugin is visible. Initially set from the default plugin flag.
	 */
    public boolean isVisible(){
		
		return this.visible;
    	
    }

	/**
	 * Sets the visibility of this plugin.
	 */
    public void setVisible(boolean visible){
		
		this.visible = visible;
    	
    }

	/**
	 * @return the plugin name
	 */    
    public String getPluginName() {
		
		return this.pluginName;
	}

	/**
	 * @return the plugin tag
	 */    
    public String getPluginTag() {
		
		return this.pluginTag;
	}

	/**
	 * @return true is the plugin is set as a visible plugin on this panel as default
	 */    
	public boolean showDefault() {
		
		return this.defaultPlugin;
	}
	
	/**
	 * @return an IMS Factory object
	 */    
	public SchemaModKey.Factory getObjectFactory(){
    	// Each call returns a new factory.
    	return new SchemaModKey.Factory();
    }

	/**
	 * Gets the schema for this plugin
	 * @return a set of SchemaElement object
	 */    
    public abstract SchemaElement[] getSchema() throws Exception;


}
