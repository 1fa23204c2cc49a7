package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeHandlerDefinition;

/**
 * Marker interface for events operating on Logical Attribute Handler definitions.
 *
 */
public interface LogicalAttributeHandlerDefinitionEvent
{
    /**
     * The enclosing interface does not extend IMEvent, unlike GroupEvent.
     */
    public LogicalAttributeHandlerDefinition getLogicalAttributeHandlerDef() throws Exception;
}
