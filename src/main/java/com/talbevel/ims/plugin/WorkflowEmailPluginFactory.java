/*
 * Creates the workflow email plugin as a global plugin and supplies no plugins per environment.
 * The global method loads a properties resource through the context class loader, then reads the
 * ClassName entry. It instantiates that class through its no-argument constructor. The result
 * holds zero or one plugin, and every failure is logged instead of thrown.
 */
package com.talbevel.ims.plugin;

import com.talbevel.ims.TheContainer;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.plugin.ImsEnvironmentPluginFactory;
import com.talbevel.llsdk6.imsapi.plugin.ImsGlobalPluginFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class WorkflowEmailPluginFactory 
	implements ImsGlobalPluginFactory, ImsEnvironmentPluginFactory  
{
    private static final String CLASS_PROPERTIES = "com/talbevel/ims/plugin/WorkflowEmailPlugin.properties";
    private static final String CLASSNAME = "ClassName";

	public List createPluginInstances() {
		Properties classProperties = new Properties();
		URL url = Thread.currentThread().getContextClassLoader().getResource(CLASS_PROPERTIES);
		// When the resource cannot be found, the failure is logged and an empty list is returned.
		if (url == null) {
			TheContainer.logErrorMessage("com.talbevel.ims.WorkflowEmailPluginFactory: " + CLASS_PROPERTIES + " not found");
			return new Vector();
		}
                String fileName = url.getPath();
		if (fileName.lastIndexOf('!') != -1)
			fileName = fileName.substring(fileName.lastIndexOf('/', fileName.lastIndexOf('!')) + 1);
		InputStream in = null;
		// A read failure is logged but processing continues with empty properties, which yields no
		// plugin.
		try {
			in = url.openStream();
			if (in != null)
				classProperties.load(in);
		}
		catch (IOException e) {
			TheContainer.logErrorMessage("com.talbevel.ims.WorkflowEmailPluginFactory: " + e.getMessage());
		}
		finally {
			// Errors while closing the stream are ignored so they cannot hide the result of
			// loading.
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
				}
			}
		}
		Vector ret = new Vector();
		try {
			String className = classProperties.getProperty(CLASSNAME);
			if (className != null && className.length() > 0) {
				// Passing true runs the class's static initializers. A missing class or a failed
				// instantiation is caught below, logged, and leaves the list empty.
				Class pluginClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
                        	Object plugin = pluginClass.newInstance();	
				ret.add(plugin);
			}
		}
		catch (Exception cfe) {
			TheContainer.logErrorMessage("com.talbevel.ims.WorkflowEmailPluginFactory: " + cfe.getMessage());
		}
		return ret;
	}

	public List createPluginInstances(ImsEnvironment env) {
		return new Vector();
	}
}
