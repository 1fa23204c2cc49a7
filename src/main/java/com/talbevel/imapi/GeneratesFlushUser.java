package com.talbevel.imapi;

/**
 * Marker interface that an IM plug-in can implement.
 */
public interface GeneratesFlushUser
{

}
