/*
 * Builds logical-attribute-handler definitions from a properties resource stored beside this
 * class. createPluginInstances reads the resource, then pairs each Name.<suffix> value with the
 * ClassName.<suffix> and ConfigClassName.<suffix> values in a definition tagged LAH. The
 * environment-level variant returns an empty list.
 */
package com.talbevel.ims.adapters;

import com.talbevel.ims.TheContainer;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.plugin.ImsEnvironmentPluginFactory;
import com.talbevel.llsdk6.imsapi.plugin.ImsGlobalPluginFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class OOTBAdapterDefinitionFactory implements ImsGlobalPluginFactory, ImsEnvironmentPluginFactory {
 	public static final String LAH_PLUGINS = "LAH";

    private static final String LAH_PROPERTIES = "LAHAdapterDefinitions.properties";

    private static final String PREFIX_NAME = "Name.";
    private static final String PREFIX_CLASSNAME = "ClassName.";
    private static final String PREFIX_CONFIG_CLASSNAME = "ConfigClassName.";

    private void initData() {
    }

    public OOTBAdapterDefinitionFactory() {
        initData();
    }


    public List createPluginInstances() {

        Properties lahProperties = new Properties();
        // The name has no leading slash, so it resolves inside this class's package; a missing
        // resource gives null and, in turn, an empty list.
        InputStream in = this.getClass().getResourceAsStream(LAH_PROPERTIES);
        if (in != null) {
            try {
                // A read failure is logged, and the loop below still runs over whatever was loaded
                // before the failure.
                lahProperties.load(in);
            } catch (IOException e) {
                TheContainer.logDebugThrowable(e);
                TheContainer.logErrorMessage("com.talbevel.ims.adapters.OOTBAdapterDefinitionFactory: " + e.getMessage());
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    TheContainer.logDebugThrowable(e);
                }
            }
        }

        Vector ret = new Vector();
        Enumeration keys = lahProperties.keys();
        // Keys arrive in hash order, not file order. For Name.7=Full Name the suffix is 7, so
        // ClassName.7 and ConfigClassName.7 are read; an absent key passes null to the definition.
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.startsWith(PREFIX_NAME)) {
                String suffix = key.substring(PREFIX_NAME.length());
                String lahName = lahProperties.getProperty(key);
                String lahClassName = lahProperties.getProperty(PREFIX_CLASSNAME + suffix);
                String lahConfigClassName = lahProperties.getProperty(PREFIX_CONFIG_CLASSNAME + suffix);
                ret.add(new AdapterDefinitionImpl(LAH_PLUGINS, lahClassName, lahConfigClassName, lahName));
            }
        }

        return ret;
    }

    public List createPluginInstances(ImsEnvironment env) {
        // Call custom methods to create custom adapters if required


        return new Vector();
    }

}
