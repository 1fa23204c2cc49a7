package com.talbevel.ims.bootstrap;

import com.talbevel.imapi.impl.ApplicationContextInitializer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.plugin.GlobalInitializerPlugin;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Creates the default environment using the SampleEnvironment.properties file
 * when it is present under /META-INF.
 */
public class SampleEnvironmentInitializerPlugin extends GlobalInitializerPlugin {
    private static final Logger logger = Logger.getLogger("ims.tmt.SampleEnvironmentInitializerPlugin");

    public String getDescription() {
        return "Creates the default environment using SampleEnvironment.properties";
    }

    public String getName() {
        return "SampleEnvironmentInitializerPlugin";
    }

    public VersionInfo getVersion() {
        // This is a fixed plugin version and does not depend on the deployment.
        return new VersionInfo(1, 0, 0, 0, 0);
    }

    public void init() {

    }

    /**
     * Also listed as an ApplicationContextInitializer: Main skips it among the GlobalInitializers
     * and starts it after the environments, so the sample environment is deployed when missing.
     */
    public List getPluginTypeKeys() {
        List keys = super.getPluginTypeKeys();
        keys.add(ApplicationContextInitializer.KEY);
        return keys;
    }

    public void start() {
    	started = true;
    	URL url = null;
        try {
        	// The path is relative to the web application root. getResource returns null when the
        	// file is missing, and then nothing is done.
        	url = InternalServiceAccessor.getServletContext().getResource("/META-INF/SampleEnvironment.properties");
			if (url != null)
				InternalServiceAccessor.getEnvironmentService().checkDeployment("SampleEnvironment.properties");
		} catch (MalformedURLException e) {
			// Only a malformed resource path is caught here, and it is logged.
			logger.error("Looking for /META-INF/SampleEnvironment.properties", e);
		}
    }

    public void cleanup() {
    }
}
