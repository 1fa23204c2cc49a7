package com.talbevel.imapi.impl;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.metadata.Tab;
import com.talbevel.llsdk6.imsimpl.collections.PropertyDictImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;

/**
 * Contains information concerning the environment and state within which an
 * invocation takes place. Passed into the TabEventProvider's methods to allow for access
 * to the SmTask and SmTabDefinition associated with that provider, and the underlying
 * IMS APIs.
 */
public class TabHandlerMetaDataContextImpl implements TabHandlerMetaDataContext {

	/**
	 * Constructs the TabHandlerMetaDataContextImpl object.
	 *
	 * @param env   IMS environment the application is being run against.
	 * @param task  SmTask this plugin operates on.
	 * @param tabDef SmTab that this plugin is called for.
	 */
    public TabHandlerMetaDataContextImpl(ImsEnvironment env, AdminTask task, Tab tabDef) {
        this.env = env;
        this.task = task;
        this.tab = tabDef;
    }

	/**
	 * Constructs the TabHandlerMetaDataContextImpl from a TabHandlerContext.
	 *
	 * @param thc the TabHandlerContext
	 */
    public TabHandlerMetaDataContextImpl(TabHandlerContext thc) {
        // References are taken once, here, so this object keeps whatever thc returned at
        // construction time.
        this.env = thc.getImsEnvironment();
        // If getAdminTask throws, construction fails with an unchecked exception wrapping the cause.
        try {
            this.task = thc.getAdminTask();
        } catch (Exception e) {
            // Unexpected
            throw new IllegalStateException("Unable to obtain the admin task from the handler context", e);
        }
        this.tab = thc.getTab();
    }

	/**
	 * Gets the IMS environment used by the provider.
	 *
	 * @return the environment in which this task is being processed
	 */
    public ImsEnvironment getImsEnvironment() {
        return env;
    }
	
	/**
	 * Gets the SmTask associated with the SmAdminTask type 
	 * this plugin is intialized for.
	 *
	 * @return The SmAdminTask being processed.
	 */
    public AdminTask getTask() {
        return task;
    }
	/**
	 * Gets the SmTab that this provider is called for.
	 *
	 * @return The SmTab this provider is called for.
	 */
    public Tab getTab() {
        return tab;
    }
	
	/**
	 * Gets the SmTabDefinitionTag by which this provider
	 * has been called.
	 *
	 * @return The SmTabDefinitionTag of the tab being processed by this provider.
	 */
    public String getTabTag() {
        // Requires a non-null tab; neither constructor checks it.
        return tab.getTag();
    }
	
	/**
	 * Gets access to the configuration property dictionary set with the 
	 * configuration of SmAdminTabDefinition.
	 *
	 * @return The property dictionary (name="Config").
	 */
    public PropertyDict getConfig() {

        // Config is fetched on every call, not cached. An SmApiException gives a new empty
        // dictionary named "Config" instead of an exception.
        PropertyDict retVal;
        try {
            retVal = tab.getLinkedDataDict("Config");
        } catch (SmApiException e) {
            retVal = new PropertyDictImpl("Config", new Hashtable(0));
        }
        return retVal;
    }

    private ImsEnvironment env;
    private AdminTask task;
    private Tab tab;
}
