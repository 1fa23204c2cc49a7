package com.talbevel.ims.businessprocess;

import com.talbevel.ims.bootstrap.Service;

import java.util.Hashtable;

public abstract class NotificationRuleService extends Service
{

  /**
   * Constructor
   * @throws Exception
   */
  public NotificationRuleService() throws Exception 
  {
    super( "NotificationRuleService" );
  }

  public abstract void startUp() throws Exception;
  public abstract void shutdown() throws Exception;


  /**
   * <p>getNotificationRulesByEnvironment</p>
   * @return Hashtable
   * @param envOID String
   */
  public abstract Hashtable getNotificationRulesByEnvironment(String envOID);

  /**
   * <p>getNotificationRuleByName</p>
   * @return Object
   * @param envOID String
   * @param ruleName String
   */
  public abstract Object getNotificationRuleByName(String envOID, String ruleName);
}
