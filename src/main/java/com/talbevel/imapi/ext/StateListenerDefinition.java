package com.talbevel.imapi.ext;

/**
 * Interface used to register a state listener
 */
public interface StateListenerDefinition
{
    public static final String PLUGIN_KEY = "StateListenerDefinition";

    public static final String MESSAGE_LISTENER_TYPE_BEFORE = "BEFORE";
    
    public static final String MESSAGE_LISTENER_TYPE_AFTER = "AFTER";

    // get the class that implements the state listener
    public Class getStateListenerClass ();
    
    /**
     * These flags are independent; nothing here stops a definition from answering true to several.
     */
    public boolean isBeforeStateListener();
    
    public boolean isAfterStateListener();
    
    public boolean isTaskStateListener();
    
    public boolean isEventStateListener();

}
