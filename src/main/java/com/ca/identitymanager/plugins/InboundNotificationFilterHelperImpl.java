package com.ca.identitymanager.plugins;

import com.talbevel.imapi.InboundNotificationFilterHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The inbound notification filter settings: a list of values per attribute name, shared by every
 * instance for the life of the server. The environments registered as provisioning translators
 * are kept under TRANSLATOR_ATTRIBUTE.
 */
public class InboundNotificationFilterHelperImpl implements InboundNotificationFilterHelper
{
    public static final String TRANSLATOR_ATTRIBUTE = "ProvisioningTranslator";

    private static final Logger logger = Logger.getLogger("ims.tmt.InboundNotificationFilterHelperImpl");

    private static final Map<String, List<String>> configuration = new ConcurrentHashMap<String, List<String>>();

    public void updateBLSConfiguration(String attributeName, List<String> values)
    {
        configuration.put(attributeName, new ArrayList<String>(values));
    }

    /** A copy of the values of the attribute, empty when none are set. */
    public List<String> getBLSConfiguration(String attributeName)
    {
        List<String> values = configuration.get(attributeName);
        return values == null ? new ArrayList<String>() : new ArrayList<String>(values);
    }

    /** Adds the environment to the provisioning translators, once. */
    public synchronized void setProvisioningTranslator(String translator)
    {
        synchronized (InboundNotificationFilterHelperImpl.class)
        {
            List<String> translators = getBLSConfiguration(TRANSLATOR_ATTRIBUTE);
            if (!translators.contains(translator))
            {
                translators.add(translator);
                updateBLSConfiguration(TRANSLATOR_ATTRIBUTE, translators);
                logger.debug("Provisioning translator registered: " + translator);
            }
        }
    }
}
