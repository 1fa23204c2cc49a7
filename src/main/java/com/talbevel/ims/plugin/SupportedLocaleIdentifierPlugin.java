/*
 * Registers, under its own type key, the class that identifies supported locales, so the class can
 * be looked up through the plugin mechanism. The class is fixed at construction, the version is
 * constant, and the started flag is set by start().
 */
package com.talbevel.ims.plugin;

import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;

import java.util.List;
import java.util.Vector;

/**
 * <code>SupportedLocaleIdentifierPlugin</code> holds the class that
 * identifies supported locales.
 */

public class SupportedLocaleIdentifierPlugin implements ImsPlugin {

	public static final String KEY="SupportedLocaleIdentifier";
	
	/**
	 * Given once by the constructor. Its name appears in getName and getDescription, so a null
	 * value makes both throw.
	 */
	private Class supportedLocaleIdentifierClass=null;
	
	public SupportedLocaleIdentifierPlugin(Class supportedLocaleIdentifierClass)
	{
		this.supportedLocaleIdentifierClass = supportedLocaleIdentifierClass;
	}
	
	public Class getSupportedLocaleIdentifierClass()
	{
		return supportedLocaleIdentifierClass;
	}
	
	public  List getPluginTypeKeys() {
		Vector v = new Vector();
		v.add(KEY);
		return v;
	}

	public String getDescription() {
		return "SupportedLocaleIdentifierPlugin for "+supportedLocaleIdentifierClass.getName();
	}

	public String getName() {
		return "SupportedLocaleIdentifierPlugin "+supportedLocaleIdentifierClass.getName();
	}

	public com.talbevel.llsdk6.imsapi.utility.VersionInfo getVersion() {
		return new VersionInfo(1,0,0,0,0);
	}

	protected boolean started = false;

	/**
	 * Lifecycle hooks do nothing, and start() only records that the plugin has started.
	 */
	public void init() {
	}

	public void cleanup() {
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
	}
}
