/*
 * Lazily created single instance that forwards gateway and parameter queries to
 * SmsUIPluginProvider, for code that lists gateways and their configuration parameters. Apart from
 * getInstance and getPlugin, each method passes the gateway name and parameter index straight to
 * the provider and returns its answer unchanged.
 */
package com.talbevel.ims.sms.impl;

import com.talbevel.ims.sms.interfaces.SmsService;
import com.talbevel.ims.sms.plugins.SmsParameterType;
import com.talbevel.ims.sms.plugins.SmsUIPluginProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class SmsUIPluginAdaptor {

	/**
	 * Volatile so that the double-checked lazy creation in getInstance hands other threads a fully
	 * built object.
	 */
	private static volatile SmsUIPluginAdaptor _uiInstance = null;
	private SmsUIPluginProvider provider;

	private SmsUIPluginAdaptor(SmsUIPluginProvider provider) {
		this.provider = provider;
	}

	public static SmsUIPluginAdaptor getInstance() {
		// If SmsUIPluginProvider.getInstance throws, the exception is dropped and null is
		// returned. The field then stays null, so the next call tries again.
		try {
			if (_uiInstance == null) {
				synchronized (SmsUIPluginAdaptor.class) {
					if (_uiInstance == null)
						_uiInstance = new SmsUIPluginAdaptor(
								SmsUIPluginProvider.getInstance());
				}
			}
		} catch (Exception e) {

		}

		return _uiInstance;
	}

	public List<String> getSmsGatewayList() {

		List<String> apiList = new ArrayList<String>();
		// The result is whatever list object the provider returns.
		apiList = provider.getGatewayApiList();
		return apiList;
	}

	public SmsService getPlugin(String name, Properties initProps,
			boolean saveInstance, boolean reInit) {

		SmsService plugin = null;
		// Any provider exception yields null, so callers must treat null as a plugin that could
		// not be obtained or initialized.
		try {
			plugin = provider.getPluginInstance(name, initProps, saveInstance,
					reInit);
		} catch (Exception e) {
		}

		return plugin;

	}

	public String getDescription(String name) {
		return provider.getDescription(name);

	}

	public int getNumberOfParamsForPlugin(String name) {
		return (provider.getNumOfParams(name));
	}

	public SmsParameterType getParameterType(String name,int index) {
		return provider.getParameterType(name, index);
	}

	public String getParameterName(String name,int index) {
		return provider.getParameterName(name, index);
	}

	public String getParameterValidation(String name,int index) {
		return provider.getParameterValidation(name, index);
	}

	public String getParameterSelectFlag(String name,int index) {
		return provider.getParameterSelectFlag(name, index);
	}

	public int getParameterIndexByName(String gatewayName,String configName){
		return provider.getParameterIndexByName(gatewayName,configName);
	}

	public Collection getParamOptions(String name,int index, Locale loc) {
		return provider.getOptionsFromResource(name, index, loc);
	}

	public boolean isParameterSecret(String name, int index) {
		return provider.isParameterSecret(name, index);
	}

	public boolean isParameterOptional(String name, int index) {
		return provider.isParameterOptional(name, index);
	}


}
