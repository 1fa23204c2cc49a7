package com.talbevel.ims.tabhandlers;

/**
 * Declares nothing of its own; all behaviour comes from DeleteTabHandlerBase.
 */
public class OfflineOnlineEndpointTabHandler extends DeleteTabHandlerBase {

}
