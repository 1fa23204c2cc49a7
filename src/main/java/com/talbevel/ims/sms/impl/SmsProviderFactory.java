/*
 * Resolves the configured SMS gateway for a task session through a new SmsConfigHelper on each
 * call. Any lookup failure is wrapped in a new Exception, and a null result is reported as no
 * gateway configured.
 */
package com.talbevel.ims.sms.impl;

import com.talbevel.ims.sms.interfaces.BaseService;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.SmsConfigHelper;

public class SmsProviderFactory {
	
	public BaseService getSmsProviderInstance(TaskSession ts) throws Exception{
		
		BaseService smsPluginIns = null;
		
		SmsConfigHelper smsHelper = new SmsConfigHelper(ts);
		try {
            smsPluginIns = smsHelper.getSmsProviderInstance();
		}
		catch (Exception e) {
			 throw new Exception(e);
		}
		  
		if(smsPluginIns == null) {
             throw new Exception("No SMS gateway configured for delivery");
		} 
		
		return smsPluginIns;
	}

}
