/*
 * Marker subtype of IMSEventListener that declares no members of its own.
 */
package com.talbevel.ims.businessprocess;

public interface IMSAfterStateListener
extends IMSEventListener
{
}
