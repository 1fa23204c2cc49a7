/*
 * Picks the notification recipients for a rule. It looks up the administrator named in the rule
 * context and returns a vector holding that user's email address, or an empty vector when no
 * address can be found.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.NotificationRuleAdapter;
import com.talbevel.imapi.NotificationRuleContext;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

public class AdminNotificationRuleAdapter extends NotificationRuleAdapter
{
  private static final Logger logger = Logger.getLogger("ims.tmt.NotificationRuleAdapter");

  public Vector evaluate(NotificationRuleContext ctx, Hashtable addlParams)
  {
    Vector participants = new Vector();

    try
    {
      String adminDn = ctx.getAdminUniqueName();
      if ( adminDn == null )
      {
        logWarningMessage("The Admin Dn was null", true);
        return participants;
      }

      logDebugMessage("admin uid:" + adminDn, true);
      // Only the email attribute is requested from the user provider.
      Vector props = new Vector();
      props.add("%EMAIL%");
      User admin = null;
      try
      {
        admin = ctx.getUserProvider().findUser(adminDn, props.elements());
      }
      catch (NoSuchObjectException noe)
      {
        logger.error("Could not find user " + adminDn);
        return participants;
      }
      String email = admin.getAttribute("%EMAIL%");
      participants.addElement(email);
    }
    catch (Exception e)
    {
      // Any other exception is logged only at debug level, and the empty vector is returned.
      logger.debug(e);
    }
    return participants;
  }
}
