package com.talbevel.imapi;

/**
 * This is a marker interface that identifies an event as transporting multiple events with it.  
 * This allows clients and other calling code to identity an event as containing other events
 * in a generic way.
 */
public interface MultiActionEvent
{
}
