/*
 * Marker subtype of ResourceEvent that adds no methods of its own.
 */
package com.talbevel.imapi.ext;

public interface AddResourceEvent extends ResourceEvent{}
