/*
 * Callback interface with a single method that receives an IMS event to audit.
 */
package com.talbevel.ims.businessprocess;

import com.talbevel.ims.IMSEvent;

public interface IMSEventAuditListener {
    public void audit(IMSEvent evt)
    throws Exception;
}
