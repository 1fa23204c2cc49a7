package com.talbevel.imapi.impl;

import com.talbevel.imapi.LifeCycle;
import com.talbevel.imapi.Logger;
import com.talbevel.imapi.ProviderAccessor;
import com.talbevel.ims.TheContainer;

import java.util.Hashtable;

/**
 * Base class implementation should not be used.
 *
 */
public class LifeCycleImpl implements LifeCycle, Logger {



    /**
     * Implementation of the startup but this method should not
     * be used.
     *
     * @throws Exception if an exception is thrown.
     */
    public void startup() throws Exception {
        // Logging with detail makes each lifecycle entry name the runtime subclass, e.g. "Service
        // com.x.MyService : Starts Up".
        logInfoMessage("Starts Up", true);
    }

    /**
     * Implementation of the shutdown but this method should not
     * be used.
     *
     * @throws Exception if an exception is thrown.
     */
    public void shutdown() throws Exception {
        logInfoMessage("Shuts Down", true);
    }

    /**
     * Implementation of the init but this method should not
     * be used.
     *
     * @param imeProperties Hashtable of configuration settings.
     * @throws Exception if an exception is thrown.
     */
    public void init(Hashtable imeProperties)  throws Exception {
        logInfoMessage("Init", true);
    }

    /**
     * Implementation of the init but this method should not
     * be used.
     *
     * @param imeProperties    Hashtable of configuration settings.
     * @param providerAccessor Accessor for IMS environments.
     * @throws Exception if an exception is thrown.
     */
    public void init(Hashtable imeProperties, ProviderAccessor providerAccessor)
            throws Exception {
        // The provider accessor is ignored and the call goes to init(Hashtable), so a subclass
        // that overrides only the one-argument init still runs on either entry point.
        init (imeProperties);
    }

    /**
     * Implementation of the uninit but this method should not
     * be used.
     *
     * @throws Exception if an exception is thrown.
     */
    public void uninit() throws Exception {
        logInfoMessage("UnInit", true);
    }

    /**
     * Log the specified debug message.
     *
     * @param msg	    message to log
     * @param addDetail should details added to this message.
     */
    public void logDebugMessage(String msg, boolean addDetail) {
        // All four log levels write to the "tasktrack.custom" category. Changing it in one method
        // alone would split this class's output across categories.
        TheContainer.logDebugMessage(buildMessage(msg, addDetail), "tasktrack.custom");
    }

    /**
     * Log the specified info message.
     *
     * @param msg	    message to log
     * @param addDetail should details added to this message.
     */
    public void logInfoMessage(String msg, boolean addDetail) {
        TheContainer.logInfoMessage(buildMessage(msg, addDetail), "tasktrack.custom");
    }

    /**
     * Log the specified warning message.
     *
     * @param msg	    message to log
     * @param addDetail should details added to this message.
     */
    public void logWarningMessage(String msg, boolean addDetail) {
        TheContainer.logWarningMessage(buildMessage(msg, addDetail), "tasktrack.custom");

    }

    /**
     * Log the specified error message.
     *
     * @param msg	    message to log
     * @param addDetail should details added to this message.
     */
    public void logErrorMessage(String msg, boolean addDetail) {
        TheContainer.logErrorMessage(buildMessage(msg, addDetail), "tasktrack.custom");
    }


    /**
     * With addDetail set, the message gets the prefix "Service <class> : ". The class is taken
     * from getClass(), so it is the concrete subclass, not LifeCycleImpl. For example, msg "Init"
     * from com.x.Foo gives "Service com.x.Foo : Init". Without addDetail, msg is returned
     * unchanged.
     */
    private String buildMessage(String msg, boolean addDetail) {
        if (addDetail) {
            StringBuffer fullMsg = new StringBuffer("Service ").append(this.getClass().getName());
            fullMsg.append(" : ").append(msg);
            return fullMsg.toString();
        } else {
            return msg;
        }
    }
}
