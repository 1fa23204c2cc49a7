/*
 * Builds task handler adapters per environment by reflection. loadBLTHs reads each environment's
 * comma-separated class list under "BLTHHandlers" and instantiates every class through its public
 * no-argument constructor. It stores the resulting Vector under the environment key, and
 * getBLTHDefs exposes that table.
 */
package com.talbevel.ims.bootstrap;

import com.talbevel.imapi.BLTHAdapter;
import com.talbevel.ims.TheContainer;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class BLTHConfigServiceImpl extends BLTHConfigService {

    private Hashtable blthDefsForAllEnv; // key is the environment id, value is a Vector of
    // BLTHAdapter instances

    protected final static String BLTH_HANDLERS = "BLTHHandlers";

    public BLTHConfigServiceImpl() throws Exception {
        blthDefsForAllEnv = new Hashtable();
    }

    public void startUp() {
    }

    public void loadBLTHs(Hashtable imsEnv) throws Exception {
        Enumeration env = imsEnv.keys();

        while (env.hasMoreElements()) {
            String key = (String) env.nextElement();

            TheContainer.logDebugMessage("Loading BLTHs for Environment: " + key);

            Hashtable imsProp = (Hashtable) imsEnv.get(key);

            String taskHandlers = (String) imsProp.get(BLTH_HANDLERS);

            // A missing "BLTHHandlers" entry gives null here, and StringTokenizer then throws
            // NullPointerException, stopping the load; empty tokens are skipped, so "a,,b" yields
            // two handlers.
            StringTokenizer parser = new StringTokenizer(taskHandlers, ",");
            Vector blth = new Vector();

            while (parser.hasMoreTokens()) {
                String BLTHClass = parser.nextToken();
                // Any failure to load or construct a class propagates at once; environments
                // already stored stay in the table.
                blth.addElement(loadTaskHandler(BLTHClass.trim()));

                TheContainer.logDebugMessage("Loaded: " + BLTHClass);
            }

            // Loading the same environment again replaces its Vector.
            blthDefsForAllEnv.put(key, blth);
        }
    }

    protected BLTHAdapter loadTaskHandler(String BLTHClass) throws Exception {
        Class clazz = Class.forName(BLTHClass);

        Constructor constructor = clazz.getConstructor();
        return (BLTHAdapter) constructor.newInstance();
    }

    public void shutdown() throws Exception {
    }

    public Hashtable getBLTHDefs() {
        return blthDefsForAllEnv;
    }
}
