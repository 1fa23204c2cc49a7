package com.talbevel.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Serves named configuration property sets and streams from the class path. The set "name" is
 * read from the resource "name.properties"; a stream is read from the resource of the given name.
 * Property sets are read once and kept.
 */
public class ConfigManager {

    private static final Logger logger = Logger.getLogger(ConfigManager.class);
    private static final ConfigManager instance = new ConfigManager();

    private final Hashtable<String, Properties> propertySets = new Hashtable<String, Properties>();

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return instance;
    }

    /**
     * Returns the property set of the given name, or null when the class path holds no such set.
     * Callers get a copy, so changing it leaves the cached set alone.
     */
    public Properties getConfigProperties(String name) {
        Properties props = propertySets.get(name);
        if (props == null) {
            InputStream in = getConfigStream(name + ".properties");
            if (in == null)
                return null;
            props = new Properties();
            try {
                props.load(in);
            } catch (IOException e) {
                logger.error("Unable to read configuration " + name + ": " + e.getMessage(), e);
                return null;
            } finally {
                try { in.close(); } catch (IOException e) { }
            }
            propertySets.put(name, props);
        }
        Properties copy = new Properties();
        copy.putAll(props);
        return copy;
    }

    /**
     * Opens the configuration resource of the given name, or returns null when it is absent.
     */
    public InputStream getConfigStream(String name) {
        String path = name.startsWith("/") ? name.substring(1) : name;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream in = cl != null ? cl.getResourceAsStream(path) : null;
        if (in == null)
            in = ConfigManager.class.getClassLoader().getResourceAsStream(path);
        return in;
    }
}
