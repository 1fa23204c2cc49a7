package com.talbevel.ims.bootstrap;

import com.talbevel.imapi.ParticipantResolverAdapter;
import com.talbevel.ims.TheContainer;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The participant resolvers of every environment are read from the
 * environment's properties. Keys of the format <BR>
 * &nbsp;&nbsp;&nbsp;<B>workflow_Participant_resolver.'ResolverName'.class</B><br/>
 * name the resolver, and the value is the fully qualified name of the class
 * to instantiate. Only ParticipantResolverAdapter classes are kept; the
 * instances are stored as a Hashtable per environment, where the keys are
 * the names of the resolvers.
 */
public class ParticipantResolverConfigServiceImpl extends ParticipantResolverConfigService {


    private Hashtable participantResolversForAllEnv = new Hashtable();

    protected static final String PARTICIPANT_RESOLVERS = "workflow_Participant_resolver";

    protected static final String DOT = ".";
    protected static final String CLASS = "class";


    public ParticipantResolverConfigServiceImpl() throws Exception {


    }

    public void startUp() {

    }


    /**
     * Every key of imsEnv must be a String environment OID, and every value must be a Properties.
     * Each call replaces any earlier table stored for that OID.
     */
    public void loadParticipantResolvers(Hashtable imsEnv) throws Exception {
        Enumeration env = imsEnv.keys();
        while (env.hasMoreElements()) {
            Hashtable envParticipantResolvers = new Hashtable();
            String envOid = (String) env.nextElement();
            TheContainer.
                    logDebugMessage("Loading ParticipantResolverAdapters for Environment: " +
                                    envOid);
            Properties imsProp = (Properties) imsEnv.get(envOid);
            Enumeration proKeys = imsProp.keys();
            while (proKeys.hasMoreElements()) {
                String propKey = (String) proKeys.nextElement();
                if (propKey.startsWith(PARTICIPANT_RESOLVERS)) {
                    // Example: for "workflow_Participant_resolver.Manager.class" the dot is at 29
                    // and "class" starts at 38. substring(30, 37) gives "Manager". The name ends
                    // before the last "class".
                    int indexOfDot = propKey.indexOf(DOT);
                    int indexOfClass = propKey.lastIndexOf(CLASS);
                    if (indexOfDot != -1 && indexOfDot != propKey.length() - 1 &&
                        indexOfClass != -1) {
                        String ruleName = propKey.substring(indexOfDot + 1,
                                                            indexOfClass - 1).
                                          trim();
                        // Keys with a blank resolver name are skipped.
                        if (ruleName.length() == 0)
                            continue;
                        String value = (String) imsProp.get(propKey);
                        // A missing or blank class name skips the key.
                        if (value == null || value.trim().length() == 0) {
                            continue;
                        }
                        // An instantiation failure propagates and stops loading for the remaining
                        // environments.
                        Object adapter = this.instantiateAdapter(value);
                        if (adapter != null)
                            envParticipantResolvers.put(ruleName, adapter);
                    }
                }
            }
            // Environments without resolvers are stored as empty tables.
            participantResolversForAllEnv.put(envOid, envParticipantResolvers);
        }


    }

    /**
     * Needs a public no-arg constructor. A probe instance decides the type. Only
     * ParticipantResolverAdapter classes give a new instance; others give null.
     */
    protected Object instantiateAdapter(String resolverClassName) throws Exception {
        Class ruleClass = Class.forName(resolverClassName);
        Object o = ruleClass.newInstance();
        if (o instanceof com.talbevel.imapi.ParticipantResolverAdapter) {
            TheContainer.logDebugMessage("Loading ParticipantResolverAdapter: " + resolverClassName);
            Constructor constructor = ruleClass.
                                      getConstructor(new Class[] { });
            return (ParticipantResolverAdapter) constructor.newInstance(new Object[] { });
        } else {
            return (null);
        }
		
	}

    /**
     * @see ParticipantResolverConfigService#shutdown()
     */
    public void shutdown() throws Exception {

    }


    /**
     * Returns the live table keyed by environment OID. Each value maps resolver names to adapters.
     */
    public Hashtable getParticipantResolvers() {
        return this.participantResolversForAllEnv;
    }

}
