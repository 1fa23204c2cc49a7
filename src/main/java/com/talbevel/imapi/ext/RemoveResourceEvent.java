/*
 * Marker subtype of ResourceEvent that declares nothing beyond the two inherited getters.
 */
package com.talbevel.imapi.ext;

public interface RemoveResourceEvent extends ResourceEvent{}
