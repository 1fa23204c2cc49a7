package com.talbevel.ims;

/**
 * Names of the attributes kept on task sessions and events.
 */
public interface AttributeNames
{
}
