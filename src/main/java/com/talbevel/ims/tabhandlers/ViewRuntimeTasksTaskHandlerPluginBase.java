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

/**
 * The class ViewRuntimeTasksTaskHandlerPluginBase is a base class for task handler plugins
 * of the ViewRuntimeTasksTabHandler.
 * @see ViewRuntimeTasksTabHandler
 * @see ViewRuntimeTasksEventHandlerPluginBase
 */
public abstract class ViewRuntimeTasksTaskHandlerPluginBase {
	
    /**
     * One logger, in the "ims.ViewRuntimeTasks" category, is shared by every plugin instance.
     */
    private static final Logger logger = Logger.getLogger("ims.ViewRuntimeTasks");

	protected String tasksessionId;
    protected String environmentId;
    protected ViewRuntimeTasksTabHandler viewRuntimeTasksTabHandler;
    protected TabHandlerContext thContext;
    protected TaskSession taskSession;
    protected ImsEnvironment environment;

    private String pluginName;
    private String pluginTag;
    private boolean visible;
    private boolean defaultPlugin;
	



	/**
	 * Initialization function for ViewRuntimeTasksTaskHandlerPluginBase.
	 * Sets the ViewRuntimeTasksTabHandler, the IMSEnvironment UniqueName and the TaskSession UniqueName
	 * @param viewRuntimeTasksTabHandler the ViewRuntimeTasksTabHandler instance 
	 * @param tasksessionId the persistent task session unique name
	 */
    public void init(ViewRuntimeTasksTabHandler viewRuntimeTasksTabHandler, String tasksessionId) 
    													throws Exception{
    	
    	this.viewRuntimeTasksTabHandler = viewRuntimeTasksTabHandler;
    	// The tab handler must be non-null; the context and environment id both come from it.
    	this.thContext = this.viewRuntimeTasksTabHandler.getTHContext();
    	this.environmentId = this.viewRuntimeTasksTabHandler.getTHContext().getEnvironmentUniqueName();
		this.tasksessionId = tasksessionId;
    }

    /**
     * Initialize directly from a tab handler context, environment id and task session id.
     */
    public void init(TabHandlerContext thContext, String environmentId, String tasksessionId){
    	
    	// This form sets no tab handler, so getPersistenceProvider answers the environment's
    	// runtime persistence provider.
    	this.thContext = thContext;
    	this.tasksessionId = tasksessionId;
    	this.environmentId = environmentId;
    }

	/**
	 * Initialize the plugin name for instences that are never placed into a ViewRuntimeTasksTabHandler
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
	 * @return the TaskSession
	 */    
	public TaskSession getTaskSession() throws Exception{
		
		if(taskSession == null) {
			// The session is loaded once and cached. Calling init again with another id does not
			// clear the cache, so the first session is still returned.
			taskSession = getPersistenceProvider().getTaskSession(tasksessionId);
		}
		return taskSession;
	}

	/**
	 * @return the IMS Environment
	 */    
	public ImsEnvironment getImsEnvironment() throws Exception {
		if(environment == null) {
			// The environment is cached the same way, using the environment id as it stood on the
			// first call.
			environment = InternalServiceAccessor.getImsEnvironment(environmentId);
		}
		return environment;
	}
	
	public Logger getLogger() {
		return logger;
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
	 * @return true is the plugin is set as a visible plugin on this panel as default
	 */    
	public boolean showDefault() {
		
		return this.defaultPlugin;
	}

	/**
	 * @return an IMS Factory object
	 */    
	public SchemaModKey.Factory getObjectFactory()
	{
		return new SchemaModKey.Factory();
	}
	
	/**
	 * Gets the schema for this plugin
	 * @return a set of SchemaElement object
	 */
	public abstract SchemaElement[] getSchema() throws Exception;

}
