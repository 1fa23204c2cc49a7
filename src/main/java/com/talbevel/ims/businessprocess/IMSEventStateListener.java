package com.talbevel.ims.businessprocess;

/**
 * <p>Title: IMSEventStateListener</p>
 * <p>Description: Listener for event state changes</p>
 */
public interface IMSEventStateListener extends IMSEventListener
{

}
