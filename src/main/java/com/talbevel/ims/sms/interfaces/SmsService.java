package com.talbevel.ims.sms.interfaces;

import com.talbevel.crypto.IAMCrypto;
import com.talbevel.ims.sms.plugins.SmsUIPluginProvider;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Base of the SMS gateway plug-ins. configParams holds the definitions of the gateway's
 * parameters by index (see SmsUIPluginProvider); init receives their configured values.
 */
public abstract class SmsService implements BaseService
{
    protected Map<Integer, Properties> configParams;

    public SmsService(Map<Integer, Properties> configParams)
    {
        this.configParams = configParams;
    }

    /**
     * Reads the configured parameter values.
     *
     * @return false when a required parameter is missing or invalid
     */
    public abstract boolean init(Properties props) throws Exception;

    /**
     * True when the parameter is defined as optional for this gateway.
     */
    protected boolean isParamOptional(String paramName)
    {
        if (configParams == null)
            return false;
        for (Iterator<Properties> it = configParams.values().iterator(); it.hasNext();)
        {
            Properties def = it.next();
            if (paramName.equals(def.getProperty(SmsUIPluginProvider.PARAM_NAME)))
                return Boolean.parseBoolean(def.getProperty(SmsUIPluginProvider.PARAM_OPTIONAL));
        }
        return false;
    }

    /**
     * Secret parameters are stored encrypted; returns the plain value, or null for null.
     */
    protected String decryptProperty(String value) throws Exception
    {
        if (value == null)
            return null;
        return IAMCrypto.getInstance().decryptTaggedData(value);
    }

    /**
     * The number as the gateways take it: its digits only, without "+", spaces or separators.
     */
    protected String formatPhoneNumber(String phone)
    {
        return phone == null ? null : phone.replaceAll("[^0-9]", "");
    }

    protected boolean isNumeric(String value)
    {
        return value != null && value.matches("-?\\d+");
    }
}
