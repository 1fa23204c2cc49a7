package com.talbevel.ims.bootstrap;

import java.util.Hashtable;

/**
 * Base class for the service that builds notification rule instances for each environment.
 * Subclasses load the rules and expose them as a table keyed by environment.
 */
public abstract class NotificationRuleConfigService extends Service {
	
	public NotificationRuleConfigService() throws Exception {
		super("NotificationRuleConfigService");
	}

	/**
	 * Loads the NotificationRuleAdpaters or Notification Rules for all the environments.
	 * @param imsEnvironments
	 * @throws Exception
	 */
	public abstract void loadNotificationRules(Hashtable imsEnvironments) throws Exception;

	/**
	 * returns a Hashtable which has a Notification Rule for every
	 * notification rule configuration key  which has the value 
	 * as a clss which just extends the NotificationRule abstract class.
	 * a Hashtable for number of Env, 
	 *           the value for each env is a Hashtable for total Number of Notifications
	 */

	public abstract Hashtable getNotificationRules();

}
