package com.talbevel.imapi;

/**
    This interface is a marker interface when the "current object" of the event
    is an audit.

*/
public interface AuditEvent extends IMEvent
{
}
