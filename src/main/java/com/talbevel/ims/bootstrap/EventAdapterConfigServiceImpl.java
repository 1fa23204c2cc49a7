/*
 * Builds event listener adapters per environment from properties keys that start with "listeners".
 * The text after the first dot names an event, or is "*" for adapters that take any event, and the
 * value lists adapter classes to instantiate by reflection. loadAdapters fills two tables keyed by
 * environment id: one holds a Vector of any-event adapters, the other maps lower-cased event names
 * to Vectors. The getters read those tables.
 */
package com.talbevel.ims.bootstrap;

import com.talbevel.imapi.EventListenerAdapter;
import com.talbevel.ims.TheContainer;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class EventAdapterConfigServiceImpl extends EventAdapterConfigService
{
    protected final static String LISTENERS = "listeners";

    protected final static String DOT = ".";

    protected final static String EVENT = "event";

    protected final static String ANY_LISTENERS = "*";

    protected final static String ANY_EVENT = "AnyEvent";

    protected Hashtable allSpecAdapters; // key is envOid;
    // value is a Hashtable of lower-cased event name to Vector of adapters

    protected Hashtable allAnyEventAdapters; // key is envOid;

    // vector is of the type EventListenerAdapter

    public EventAdapterConfigServiceImpl() throws Exception {
        allSpecAdapters = new Hashtable();
        allAnyEventAdapters = new Hashtable();
    }

    public void startUp() {
        TheContainer.logInfoMessage("EventAdapterConfigService Starts Up");
    }

    public void shutdown() throws Exception {
        TheContainer.logInfoMessage("EventAdapterConfigService Shuts Down");

    }

    public void loadAdapters(Hashtable imsEnv) throws Exception {
        Enumeration envs = imsEnv.keys();
        while (envs.hasMoreElements()) {
            String envId = (String) envs.nextElement();
            // The cast sits outside the try below, so a value that is not a Properties throws
            // ClassCastException out of loadAdapters; a null value instead fails inside the try.
            Properties properties = (Properties) imsEnv.get(envId);

            Vector anyEventAdapters = new Vector();
            Hashtable specificEventAdapters = new Hashtable();

            try {
                Enumeration keys = properties.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    if (key.startsWith(LISTENERS)) {
                        TheContainer.logDebugMessage("Event Adapters for: " + envId + " " + key);

                        int indexOfDot = key.indexOf(DOT);
                        // Skips keys with no dot or a trailing dot. "listeners.OrderCreated" has
                        // its dot at index 9 and gives type "OrderCreated", while "listeners.a.b"
                        // gives "a.b" because only the first dot splits.
                        if ((indexOfDot != -1) && (indexOfDot != key.length() - 1)) {
                            String listenerType = key.substring(indexOfDot + 1).trim();

                            if (listenerType.length() == 0) {
                                continue;
                            }

                            String value = (String) properties.get(key);
                            if ((value == null) || (value.trim().length() == 0)) {
                                continue;
                            }

                            TheContainer.logInfoMessage("Loading Listener Adapters for: " + listenerType);

                            if (listenerType.equals(ANY_LISTENERS)) {
                                // The any-event Vector is replaced, not extended, if a second key
                                // such as "listenersX.*" also has type "*".
                                anyEventAdapters = instantiateListeners(value);
                                continue;
                            }

                            // Event names are stored lower-cased, so "listeners.OrderCreated" is
                            // found under "ordercreated".
                            specificEventAdapters.put(listenerType.toLowerCase(), instantiateListeners(value));
                        }
                    }
                }

                // Both tables are written only after every key of the environment is processed, so
                // an exception leaves any earlier entries for this environment in place.
                allAnyEventAdapters.put(envId, anyEventAdapters);
                allSpecAdapters.put(envId, specificEventAdapters);
            } catch (Exception e) {
                TheContainer.logDebugThrowable(e);
                TheContainer.logWarningMessage("Error occurred while loading Event Adapters: " + e.getMessage());
            }

            TheContainer.logInfoMessage("Event Listener Adapters are loaded!");
        }
    }

    public Vector getSpecificEventAdapters(String envOid, String name) {
        Hashtable specAdapters = (Hashtable) allSpecAdapters.get(envOid);
        if (specAdapters == null) {
            return new Vector();
        }

        // The lookup uses name as given, so callers must pass the lower-cased event name. A known
        // environment without that event returns null, while an unknown environment returns an
        // empty Vector.
        return (Vector) specAdapters.get(name);
    }

    public Vector getAnyEventAdapters(String envOid) {
        Vector anyAdapters = (Vector) allAnyEventAdapters.get(envOid);
        return anyAdapters != null ? anyAdapters : new Vector();
    }

    public Hashtable getAllSpecificEventAdapters(String envOid) {
        // Returns null for an unknown environment.
        return (Hashtable) allSpecAdapters.get(envOid);
    }

    public Hashtable getAllSpecificEventAdapters() {
        return allSpecAdapters;
    }

    public Hashtable getAllAnyEventAdapters() {
        return allAnyEventAdapters;
    }

    /**
     * Each class that fails to load or construct is logged and skipped, so the result may be
     * shorter than the list or empty.
     */
    protected Vector instantiateListeners(String listenersList) throws Exception {
        Vector listeners = new Vector();
        StringTokenizer parser = new StringTokenizer(listenersList, ",");
        while (parser.hasMoreTokens()) {
            String listenerClassName = parser.nextToken().trim();
            try {
                listeners.add(instantiateListener(listenerClassName));
            } catch (Exception e) {
                TheContainer.logDebugThrowable(e);
                TheContainer.logWarningMessage("Error occurred while loading Event Adapter " + listenerClassName + ": " + e.getMessage());
            }
        }
        return listeners;
    }

    protected EventListenerAdapter instantiateListener(String listenerClassName) throws Exception {
        TheContainer.logDebugMessage("Instantiate " + listenerClassName);

        Class clazz = Class.forName(listenerClassName);

        // Requires a public no-argument constructor, else NoSuchMethodException; a class that is
        // not an EventListenerAdapter fails the cast with ClassCastException.
        Constructor constructor = clazz.getConstructor();

        return (EventListenerAdapter) constructor.newInstance();
    }
}
