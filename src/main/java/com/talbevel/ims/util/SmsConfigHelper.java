/*
 * Finds the SMS configuration named "ConfiguredSMS" through the task session's environment when
 * the helper is built. It then creates an SMS service plugin from that configuration's gateway
 * name, plus properties parsed from its JSON config string. If the constructor's lookup fails, the
 * fields stay null. getSmsProviderInstance then reports "No SMS gateway instance", and
 * getSmsProperties throws a wrapped exception.
 */
package com.talbevel.ims.util;

import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.sms.impl.SmsUIPluginAdaptor;
import com.talbevel.ims.sms.interfaces.SmsService;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.SmsConfiguration;
import com.talbevel.llsdk6.imsimpl.provider.SmsConfigurationTaskProviderImpl;

import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class SmsConfigHelper {

	TaskSession _ts = null;
	ImsEnvironment env = null;
	SmsConfigurationTaskProviderImpl _smsConfigProviderImpl = null;
	SmsConfiguration smsConfig = null;
	SmsUIPluginAdaptor smsAdptor = null;

	public SmsConfigHelper(TaskSession ts) {
		_ts = ts;
		try {
			env = InternalServiceAccessor.getImsEnvironment(_ts.getIMSEnvironment());
			SmsConfigurationTaskProviderImpl smsConfigProviderImpl =
					(SmsConfigurationTaskProviderImpl) env.getManagedObjectProvider(SmsConfiguration.SMS_CONFIGURATION);
			this.smsConfig = smsConfigProviderImpl.findManagedObject("ConfiguredSMS");
			smsAdptor = SmsUIPluginAdaptor.getInstance();
		} catch (Exception e) {
			// configuration stays unset; later calls report the missing gateway
		}
	}

	public SmsService getSmsProviderInstance() throws Exception {
		SmsService smsPluginIns = null;
		try {
			String gatewayName = smsConfig.getSmsApiGateway();
			Properties props = getSmsProperties();
			smsPluginIns = smsAdptor.getPlugin(gatewayName, props, false, false);
		} catch (Exception nsoe) {
			// Any failure is replaced by this message and its cause is dropped. That includes a
			// null configuration or a property-parsing error.
			throw new Exception("No SMS gateway instance");
		}
		return smsPluginIns;
	}

	public Properties getSmsProperties() throws Exception {
		String key = null;
		String value = null;
		Properties configParams = new Properties();
		try {
			String param = smsConfig.getSmsConfig();
			JSONObject jObject = new JSONObject(param);
			Iterator iter = jObject.keys();
			while (iter.hasNext()) {
			    key = (String)iter.next();
			    // Each top-level key becomes one property whose value comes from getString; e.g.
			    // {"user":"a","mode":"b"} gives user=a and mode=b.
			    value = jObject.getString(key);
			    configParams.put(key,value);
			}
		} catch (Exception ex) {
			throw new Exception(ex);
		}
		return configParams;
	}

	public TaskSession getTaskSession() {
		return _ts;
	}
	
	
}
