/*
 * Holds a fixed catalogue of SMS gateways, built once by the lazily created singleton, and answers
 * the configuration UI's questions about each gateway's parameters by gateway name and parameter
 * index. Plug-ins are created by reflection from the gateway's class name, through a constructor
 * that takes the parameter map, and are then initialised with the configured values. They can be
 * cached per gateway name. Unknown gateway names raise IllegalArgumentException, as do unknown
 * indexes in the accessors that take an index.
 */
package com.talbevel.ims.sms.plugins;

import com.talbevel.ims.sms.interfaces.SmsService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The SMS gateways the server knows: for each, its plug-in class, description and parameter
 * definitions (one Properties per parameter index, keys PARAM_*), and the plug-in instances
 * that were created with saveInstance.
 */
public class SmsUIPluginProvider
{
    public static final String PARAM_NAME = "name";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_VALIDATION = "validation";
    public static final String PARAM_SELECT = "select";
    public static final String PARAM_SECRET = "secret";
    public static final String PARAM_OPTIONAL = "optional";

    private static final String NUMBER_VALIDATION = "^[0-9]+$";

    private static SmsUIPluginProvider s_instance = null;

    /**
     * Insertion order is kept, so getGatewayApiList returns ClickATell, Twilio, SmsViaEmail in
     * that order.
     */
    private final Map<String, Gateway> m_gateways = new LinkedHashMap<String, Gateway>();
    /**
     * Initialised plug-ins keyed by gateway name; filled only when saveInstance is set, and read
     * and written only inside the synchronized getPluginInstance.
     */
    private final Map<String, SmsService> m_instances = new HashMap<String, SmsService>();

    private static class Gateway
    {
        String className;
        String description;
        /**
         * Keys run from 0 with no gaps because param uses the current size as the next key, and
         * getParameterIndexByName relies on this when it walks 0 to size-1. The same map object is
         * handed to every plug-in created for the gateway.
         */
        Map<Integer, Properties> params = new HashMap<Integer, Properties>();

        Gateway(String className, String description)
        {
            this.className = className;
            this.description = description;
        }

        Gateway param(String name, SmsParameterType type, boolean secret, boolean optional)
        {
            Properties p = new Properties();
            p.setProperty(PARAM_NAME, name);
            p.setProperty(PARAM_TYPE, type.name());
            // NUMBER parameters get a digits-only pattern, so 42 passes while -1 or 4.2 do not.
            // TEXT parameters get an empty pattern.
            p.setProperty(PARAM_VALIDATION, type == SmsParameterType.NUMBER ? NUMBER_VALIDATION : "");
            p.setProperty(PARAM_SELECT, "false");
            p.setProperty(PARAM_SECRET, String.valueOf(secret));
            p.setProperty(PARAM_OPTIONAL, String.valueOf(optional));
            // Example: for Twilio, twilio.url.name gets index 0 and twilio.retry.count index 4.
            params.put(params.size(), p);
            return this;
        }
    }

    private SmsUIPluginProvider()
    {
        m_gateways.put("ClickATell", new Gateway("com.talbevel.ims.sms.impl.ClickATell", "Clickatell SMS gateway")
            .param("clickatell.url.name", SmsParameterType.TEXT, false, false)
            .param("clickatell.api.key", SmsParameterType.TEXT, true, false)
            .param("clickatell.retry.count", SmsParameterType.NUMBER, false, false)
            .param("clickatell.integration.twowayintegration", SmsParameterType.TEXT, false, true));
        m_gateways.put("Twilio", new Gateway("com.talbevel.ims.sms.impl.Twilio", "Twilio SMS gateway")
            .param("twilio.url.name", SmsParameterType.TEXT, false, false)
            .param("twilio.account.sid", SmsParameterType.TEXT, false, false)
            .param("twilio.account.authtoken", SmsParameterType.TEXT, true, false)
            .param("twilio.account.sendernumber", SmsParameterType.TEXT, false, true)
            .param("twilio.retry.count", SmsParameterType.NUMBER, false, false));
        // This gateway defines no parameters, so getNumOfParams returns 0 and every index look-up
        // for it fails.
        m_gateways.put("SmsViaEmail", new Gateway("com.talbevel.ims.sms.impl.SmsViaEmail", "SMS through the carrier's e-mail gateway"));
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized SmsUIPluginProvider getInstance()
    {
        if (s_instance == null)
            s_instance = new SmsUIPluginProvider();
        return s_instance;
    }

    public List<String> getGatewayApiList()
    {
        return new ArrayList<String>(m_gateways.keySet());
    }

    /**
     * Returns the plug-in for the gateway, initialised with props. A saved instance is returned
     * as it is unless reInit is set; saveInstance keeps the returned instance for later calls.
     *
     * @throws Exception for an unknown gateway or when init rejects the settings
     */
    public synchronized SmsService getPluginInstance(String name, Properties props,
            boolean saveInstance, boolean reInit) throws Exception
    {
        SmsService plugin = m_instances.get(name);
        // Without reInit a cached instance is returned and props is ignored.
        if (plugin != null && !reInit)
            return plugin;
        // With reInit on a cached plug-in, that same object is initialised again instead of being
        // replaced.
        if (plugin == null)
        {
            Gateway gw = getGateway(name);
            // The plug-in class needs a public constructor taking a Map. Any reflection failure
            // reaches the caller as an exception.
            plugin = (SmsService) Class.forName(gw.className).getConstructor(Map.class).newInstance(gw.params);
        }
        // The exception is thrown before the caching step, so a newly created plug-in that rejects
        // its settings is never saved.
        if (!plugin.init(props))
            throw new Exception("Invalid settings for SMS gateway " + name);
        if (saveInstance)
            m_instances.put(name, plugin);
        return plugin;
    }

    public String getDescription(String name)
    {
        return getGateway(name).description;
    }

    public int getNumOfParams(String name)
    {
        return getGateway(name).params.size();
    }

    public SmsParameterType getParameterType(String name, int index)
    {
        return SmsParameterType.valueOf(getParam(name, index).getProperty(PARAM_TYPE));
    }

    public String getParameterName(String name, int index)
    {
        return getParam(name, index).getProperty(PARAM_NAME);
    }

    public String getParameterValidation(String name, int index)
    {
        return getParam(name, index).getProperty(PARAM_VALIDATION);
    }

    public String getParameterSelectFlag(String name, int index)
    {
        return getParam(name, index).getProperty(PARAM_SELECT);
    }

    /**
     * @return the index of the gateway's parameter with that name, or -1
     */
    public int getParameterIndexByName(String gatewayName, String configName)
    {
        Map<Integer, Properties> params = getGateway(gatewayName).params;
        for (int i = 0; i < params.size(); i++)
        {
            // params.get(i) relies on every key from 0 to size-1 being present.
            if (configName.equals(params.get(i).getProperty(PARAM_NAME)))
                return i;
        }
        return -1;
    }

    /**
     * The options of a select parameter. None of the gateways has a select parameter, so the
     * list is empty for every existing parameter.
     */
    public Collection getOptionsFromResource(String name, int index, Locale loc)
    {
        // Called only to check the gateway and index, so an unknown one still raises
        // IllegalArgumentException.
        getParam(name, index);
        return new ArrayList<String>();
    }

    public boolean isParameterSecret(String name, int index)
    {
        return Boolean.parseBoolean(getParam(name, index).getProperty(PARAM_SECRET));
    }

    public boolean isParameterOptional(String name, int index)
    {
        return Boolean.parseBoolean(getParam(name, index).getProperty(PARAM_OPTIONAL));
    }

    private Gateway getGateway(String name)
    {
        Gateway gw = m_gateways.get(name);
        if (gw == null)
            throw new IllegalArgumentException("Unknown SMS gateway: " + name);
        return gw;
    }

    private Properties getParam(String name, int index)
    {
        // Negative or too-large indexes find no entry and are reported as
        // IllegalArgumentException.
        Properties p = getGateway(name).params.get(index);
        if (p == null)
            throw new IllegalArgumentException("SMS gateway " + name + " has no parameter " + index);
        return p;
    }
}
