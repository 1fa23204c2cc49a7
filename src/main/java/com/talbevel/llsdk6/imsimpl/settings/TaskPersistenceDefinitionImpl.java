/*
 * Reads the task persistence settings as four thread flags, a timeout flag and a timeout value;
 * every flag is false when it is not stored.
 */
package com.talbevel.llsdk6.imsimpl.settings;

import com.talbevel.llsdk6.imsapi.metadata.TaskPersistenceDefinition;

import java.util.Properties;

/**
 * &lt;TaskPersistenceDefinition actionthreads alertthreads jobthreads mailthreads timeout
 * timeoutvalue/&gt;
 */
public class TaskPersistenceDefinitionImpl extends Definition implements TaskPersistenceDefinition {

    private static final long serialVersionUID = 1L;

    public TaskPersistenceDefinitionImpl(Properties props) {
        super(props);
    }

    public boolean isWorkpointActionThreads() { return bool("actionthreads", false); }

    public boolean isWorkpointAlertThreads() { return bool("alertthreads", false); }

    public boolean isWorkpointJobThreads() { return bool("jobthreads", false); }

    public boolean isWorkpointMailThreads() { return bool("mailthreads", false); }

    /**
     * True as soon as one of the four thread flags is on; false only when all four are off or
     * unset.
     */
    public boolean isAnyThreads() {
        return isWorkpointActionThreads() || isWorkpointAlertThreads() || isWorkpointJobThreads() || isWorkpointMailThreads();
    }

    public boolean isTimeoutInterval() { return bool("timeout", false); }

    /**
     * Returns the stored value as a long, or 0 when none is given. It is read independently of
     * isTimeoutInterval, so a value may be present while that flag is off.
     */
    public long getTimeoutIntervalValue() { return num("timeoutvalue", 0); }
}
