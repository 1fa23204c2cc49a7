/*
 * Looks up notification rules for an environment by asking the adapters config service, which
 * startUp fetches from InternalServiceAccessor and keeps in a field. startUp must run before
 * either lookup, since the field is null until then.
 */
package com.talbevel.ims.businessprocess;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.bootstrap.AdaptersConfigService;

import java.util.Hashtable;

public class NotificationRuleServiceImpl extends NotificationRuleService
{
    private AdaptersConfigService adaptersConfig;

    public NotificationRuleServiceImpl() throws Exception
    {
        super();
    }

    public void startUp() throws Exception
    {
        TheContainer.logInfoMessage("Internal service " + getName() + " Attempt to Start ...");
        adaptersConfig = InternalServiceAccessor.getAdaptersConfigService();
        TheContainer.logInfoMessage("Service " + getName() + " has started");
    }

    public void shutdown() throws Exception
    {
        TheContainer.logInfoMessage("Internal service " + getName() + " shuts down");
    }

    public Hashtable getNotificationRulesByEnvironment( String envOid )
    {
        Hashtable notifyRules = adaptersConfig.getNotificationRules(envOid);

        // An environment with no rules gives an empty table rather than null, so callers can
        // iterate over it without a check.
        if (notifyRules == null)
          notifyRules = new Hashtable();

        return notifyRules;
    }

    /**
     * <p>getNotificationRuleByName</p>
     * @return Object
     * @param envOid String
     * @param name String
     */
    public Object getNotificationRuleByName(String envOid, String name)
    {
        Hashtable oneEnvironment = adaptersConfig.getNotificationRules(envOid);
        // Returns null both when the environment has no rules and when the name is absent.
        if ( (oneEnvironment != null) && (oneEnvironment.containsKey(name)) ) {
            return oneEnvironment.get(name);
        } else {
            return null;
        }
    }
}
