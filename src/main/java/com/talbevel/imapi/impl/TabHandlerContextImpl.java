package com.talbevel.imapi.impl;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.metadata.Tab;

/**
 * Contains information concerning the environment and state within which an
 * invocation takes place. Passed into the TabEventProvider's methods to allow for access
 * to the SmTask and SmTabDefinition associated with that provider, the underlying Ims APIs,
 * form processing logic, and the configuration data.
 */
public class TabHandlerContextImpl extends IMContextImpl implements TabHandlerContext {
	
	/**
	 * Constructs the TabHandlerContextImpl object.
	 *
	 * @param taskSession The current TaskSession.
	 * @param tabDef      SmTab for which this provider is called.
	 * @throws Exception if something goes wrong
	 */
    public TabHandlerContextImpl(TaskSession taskSession, Tab tabDef) throws Exception {
        // The session goes to the superclass first, so ts is set before any getter here can use
        // it.
        super(taskSession);
        tab = tabDef;
        // Config is read once, here; a failure propagates out of the constructor rather than
        // yielding an empty dictionary.
        config = tab.getLinkedDataDict("Config");
    }
	
	/**
	 * Gets the IMS environment.
	 *
	 * @return The IMS environment.
	 */
    public ImsEnvironment getImsEnvironment()  {
        // The environment is looked up lazily and cached. If the lookup throws, env stays null,
        // this call returns null, and the next call tries again.
        if (env == null) {
            try {
                env = InternalServiceAccessor.getImsEnvironment(ts.getIMSEnvironment());
            } catch (Exception ignore) {}
        }
        return env;
    }

    public Tab getTab() {
        return tab;
    }
	
	/**
	 * Gets the tag of the SmTab associated with this context.
	 *
	 * @return Tag of the SmTab associated with context.
	 */
    public String getTabTag() {
        return tab.getTag();
    }
	
	/**
	 * Gets the configuration property dictionary set with the 
	 * configuration of SmAdminTabDefinition.
	 *
	 * @return The property dictionary (name = "Config").
	 */
    public PropertyDict getConfig() {
        return config;
    }
	
	/**
	 * Gets the SmTaskSession associated with the runtime 
	 * SmAdminTask object being  processed by the current provider.
	 *
	 * @return Task session
	 * @see com.talbevel.ims.task.TaskSession
	 */
    public TaskSession getTaskSession() {
        return ts;
    }

    /**
     * Transient, so after deserialization env is null and is looked up again on first use.
     */
    private transient ImsEnvironment env;
    private Tab tab;
    private PropertyDict config;

    private static final long serialVersionUID = -3127295493247189698L;

}
