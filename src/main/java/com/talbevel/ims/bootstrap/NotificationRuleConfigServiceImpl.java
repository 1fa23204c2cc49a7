package com.talbevel.ims.bootstrap;

import com.talbevel.imapi.NotificationRuleAdapter;
import com.talbevel.ims.TheContainer;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The notification rules of every environment are read from the
 * environment's properties. Keys of the format <BR>
 * &nbsp;&nbsp;&nbsp;<B>notification_rule_adapters.'RuleName'.class</B><br/>
 * name the rule, and the value is the fully qualified name of the class
 * to instantiate. The instances are stored as a Hashtable per environment,
 * where the keys are the names of the rules.
 */
public class NotificationRuleConfigServiceImpl extends NotificationRuleConfigService {


    private Hashtable notificationRulesForAllEnv = new Hashtable();

    protected static final String NOTIFICATION_RULES = "notification_rule_adapters";

    protected static final String DOT = ".";
    protected static final String CLASS = "class";


    public NotificationRuleConfigServiceImpl() throws Exception {


    }

    public void startUp() {

    }


    /**
     * Every key of imsEnv must be a String environment OID, and every value must be a Properties.
     * Each call replaces any table stored earlier for the same OID.
     */
    public void loadNotificationRules(Hashtable imsEnv) throws Exception {
        Enumeration env = imsEnv.keys();
        while (env.hasMoreElements()) {
            Hashtable envNotifiRules = new Hashtable();
            String envOid = (String) env.nextElement();
            TheContainer.
                    logDebugMessage("Loading NotificationRules for Environment: " +
                                    envOid);
            Properties imsProp = (Properties) imsEnv.get(envOid);
            Enumeration proKeys = imsProp.keys();
            while (proKeys.hasMoreElements()) {
                String propKey = (String) proKeys.nextElement();
                if (propKey.startsWith(NOTIFICATION_RULES)) {
                    // Example: for "notification_rule_adapters.Email.class" the first dot is at 26
                    // and "class" starts at 33. substring(27, 32) therefore gives "Email". The
                    // name ends one character before the last "class" in the key.
                    int indexOfDot = propKey.indexOf(DOT);
                    int indexOfClass = propKey.lastIndexOf(CLASS);
                    if (indexOfDot != -1 && indexOfDot != propKey.length() - 1 &&
                        indexOfClass != -1) {
                        String ruleName = propKey.substring(indexOfDot + 1,
                                                            indexOfClass - 1).
                                          trim();
                        // Keys with a blank rule name are skipped.
                        if (ruleName.length() == 0)
                            continue;
                        String value = (String) imsProp.get(propKey);
                        // A missing or blank class name skips the key instead of failing.
                        if (value == null || value.trim().length() == 0) {
                            continue;
                        }
                        // An instantiation failure propagates and stops loading for all remaining
                        // environments. If two keys trim to the same name, the one enumerated last
                        // wins.
                        envNotifiRules.put(ruleName, this.instantiateAdapter(value));
                    }
                }
            }
            // An environment with no rules is still stored, as an empty table.
            notificationRulesForAllEnv.put(envOid, envNotifiRules);
        }


    }

    /**
     * The class needs a public no-arg constructor. The first instance only decides the log
     * message, so the constructor runs twice for every rule.
     */
    protected Object instantiateAdapter(String ruleClassName) throws Exception {
        Class ruleClass = Class.forName(ruleClassName);
        Object o = ruleClass.newInstance();
        if (o instanceof com.talbevel.imapi.NotificationRuleAdapter) {
            TheContainer.
                    logDebugMessage("Loading NotificationRuleAdapter: " + ruleClass);
            Constructor constructor = ruleClass.getConstructor(new Class[] { });
            return constructor.newInstance(new Object[] { });
        } else {
            TheContainer.
                    logDebugMessage("Loading NotificationRule: " + ruleClass);
            return ruleClass.newInstance();
        }

    }


    /**
     * @see NotificationRuleConfigService#shutdown()
     */
    public void shutdown() throws Exception {

    }


    /**
     * Returns the live table, not a copy. Keys are environment OIDs and values map rule names to
     * instances.
     */
    public Hashtable getNotificationRules() {
        return this.notificationRulesForAllEnv;
    }

}
