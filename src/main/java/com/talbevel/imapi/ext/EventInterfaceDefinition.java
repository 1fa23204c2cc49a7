package com.talbevel.imapi.ext;

/**
 * Interface used to register an event interface
 **/
public interface EventInterfaceDefinition
{
    /**
     * Identifies registrations of event interface definitions, separate from event definitions.
     */
    public static final String PLUGIN_KEY = "EventInterfaceDefinition";

    // get the class that defines the event interface
    public Class getEventInterfaceClass ();

    // get the event interface name
    public String getEventInterfaceName ();
}
