/*
 * Hands out a policy server session's core API and the server's plug-ins, indexed by type key. A
 * single global GlobalPluginManager is built lazily from three plug-in factories and is kept until
 * shutdown() drops it. Each call for an environment builds a fresh manager whose parent is that
 * global one, so lookups list the global plug-ins first and the environment's own after them.
 * Plug-ins are made here, but they are started only when a manager's initPlugins() runs.
 */
package com.talbevel.llsdk6.imsimpl;

import com.talbevel.ims.adapters.OOTBAdapterDefinitionFactory;
import com.talbevel.ims.plugin.FrameworkDescriptorPluginFactory;
import com.talbevel.ims.plugin.WorkflowEmailPluginFactory;
import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.plugin.ImsGlobalPluginFactory;
import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;
import com.talbevel.llsdk6.imsapi.plugin.PluginManager;
import com.talbevel.sdk.apiutil.SmApiSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Hands out the core API of a policy server session and the plug-ins of the server (those the
 * global plug-in factories make: the framework descriptors, the workflow e-mail plug-in and the
 * adapter definitions), by type key.
 */
public class ImsApiFactory {

    private static final Logger logger = Logger.getLogger(ImsApiFactory.class);

    /**
     * Null until the first getPluginManager() call, and null again after shutdown(); every read
     * and write is under the class lock.
     */
    private static GlobalPluginManager pluginManager;

    private ImsApiFactory() {
    }

    public static ImsApi getImsApi(SmApiSession session) {
        return new ImsApiImpl(session);
    }

    /** The server's plug-ins, loaded on first use. */
    public static synchronized PluginManager getPluginManager() {
        // Once shutdown() has cleared the field, the next call builds and loads a new set of
        // plug-in instances.
        if (pluginManager == null) {
            GlobalPluginManager pm = new GlobalPluginManager();
            // Load order is kept, so for a shared type key getPlugins lists the descriptor
            // plug-ins before the e-mail and adapter ones.
            pm.load(new FrameworkDescriptorPluginFactory());
            pm.load(new WorkflowEmailPluginFactory());
            pm.load(new OOTBAdapterDefinitionFactory());
            pluginManager = pm;
        }
        return pluginManager;
    }

    /**
     * The server's plug-ins and those the framework descriptors make for the environment
     * (EnvironmentInitializer, HomePageDefinition), which only this manager initializes.
     */
    public static PluginManager getPluginManager(ImsEnvironment env) {
        GlobalPluginManager pm = new GlobalPluginManager();
        // The cast holds because the no-argument method only ever stores a GlobalPluginManager.
        pm.parent = (GlobalPluginManager) getPluginManager();
        // The result is not cached: each call makes new environment plug-in instances, and the
        // caller owns their start and cleanup.
        pm.load(new FrameworkDescriptorPluginFactory().createPluginInstances(env));
        return pm;
    }

    /** Cleans the plug-ins up and closes the provisioning server handles. */
    public static synchronized void shutdown() {
        if (pluginManager != null) {
            // Calls cleanup on the global plug-ins only, not on any environment manager handed out
            // earlier.
            pluginManager.shutdownPlugins();
            pluginManager = null;
        }
        JIAMSessionHelper.shutdown();
    }

    private static class GlobalPluginManager implements PluginManager {

        /**
         * Type key to plug-ins in load order; a LinkedHashMap keeps the keys in first-seen order.
         */
        private final Map<String, List<ImsPlugin>> byKey = new LinkedHashMap<String, List<ImsPlugin>>();
        /**
         * Every plug-in loaded into this manager, with or without keys; init and cleanup go
         * through this list, never through the parent's.
         */
        private final List<ImsPlugin> all = new ArrayList<ImsPlugin>();
        /** The server's manager, whose plug-ins an environment's manager hands out first. */
        private GlobalPluginManager parent;

        void load(ImsGlobalPluginFactory factory) {
            try {
                // A factory that throws a RuntimeException is logged and skipped, so the other
                // factories still load.
                load(factory.createPluginInstances());
            } catch (RuntimeException e) {
                logger.error("Plug-in factory " + factory.getClass().getName() + " failed", e);
            }
        }

        void load(List plugins) {
            for (Object o : plugins) {
                // Entries that are not ImsPlugin are skipped silently.
                if (!(o instanceof ImsPlugin))
                    continue;
                ImsPlugin plugin = (ImsPlugin) o;
                all.add(plugin);
                // A plug-in is filed under each of its keys, so one with keys "a" and "b" turns up
                // under both. With a null key list it goes only into all.
                List keys = plugin.getPluginTypeKeys();
                if (keys != null)
                    for (Object key : keys) {
                        // Keys are stored by String.valueOf, so a null key is filed as "null".
                        List<ImsPlugin> list = byKey.get(String.valueOf(key));
                        if (list == null)
                            byKey.put(String.valueOf(key), list = new ArrayList<ImsPlugin>());
                        list.add(plugin);
                    }
            }
        }

        public synchronized List<? extends ImsPlugin> getPlugins(String typeKey) {
            // The parent's plug-ins come first. An unknown key gives an empty list, and the caller
            // gets a copy it cannot change.
            List<ImsPlugin> list = new ArrayList<ImsPlugin>(parent == null ? Collections.<ImsPlugin> emptyList() : parent.getPlugins(typeKey));
            if (byKey.containsKey(typeKey))
                list.addAll(byKey.get(typeKey));
            return Collections.unmodifiableList(list);
        }

        /** Initializes and starts the plug-ins not started yet. */
        public synchronized void initPlugins() {
            for (ImsPlugin p : all) {
                if (p.isStarted())
                    continue;
                try {
                    // If init throws, start is skipped for that plug-in, and the loop goes on to
                    // the next one.
                    p.init();
                    p.start();
                } catch (RuntimeException e) {
                    logger.error("Plug-in " + p.getName() + " failed to start", e);
                }
            }
        }

        public synchronized void shutdownPlugins() {
            for (ImsPlugin p : all) {
                try {
                    // Cleanup runs on every loaded plug-in, started or not. A failure is logged
                    // and the loop continues.
                    p.cleanup();
                } catch (RuntimeException e) {
                    logger.error("Plug-in " + p.getName() + " failed to clean up", e);
                }
            }
        }
    }
}
