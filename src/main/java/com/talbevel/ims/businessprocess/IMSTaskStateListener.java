package com.talbevel.ims.businessprocess;

/**
 * IMSTaskStateListener event listener.
 */
public interface IMSTaskStateListener extends IMSEventListener {
    /* No method to implement */
}
