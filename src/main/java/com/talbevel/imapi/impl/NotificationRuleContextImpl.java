package com.talbevel.imapi.impl;

import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.NotificationRuleContext;
import com.talbevel.ims.task.TaskSession;

import java.util.Hashtable;

public class NotificationRuleContextImpl extends EventContextImpl implements NotificationRuleContext {

  protected Hashtable userData = null;

  /**
   *	Creates a NotificationRuleContext from an IMEvent with the passed in
   *    TaskSession and sets up the Template Parameters found in the email template.
   *
   *    @param event              - event to use for building this context
   *    @param ts                 - Session to establish the context with
   *    @param templateParameters - Parameters from the email template
   *    @throws Exception
   *
   *    @see com.talbevel.imapi.IMEvent
   */
  public NotificationRuleContextImpl(IMEvent event,
                                     com.talbevel.ims.task.TaskSession ts,
                                     java.util.Hashtable templateParameters) throws Exception {

    super( event, ts );
    // The caller's table is kept by reference, so later changes by the caller show through this
    // context.
    userData = templateParameters;
  }


/**
 *  Get a list of all of the template parameter names and values.
 *
 *    @return Hashtable of String, String key and values of template parameter names and values.
 */
  public Hashtable          getTemplateParameters() {

    // Returns the same table given to the constructor, which may be null.
    return userData;
  }



  /**
   *  Get the value from the email template that corresponds to the passed in
   *  name.
   *
   *  @param  name  - Name of the template parameter to get the value for
   *  @return String value of the template parameter requested
   */
  public String                  getTemplateParameter(String name) {

    // Returns null when the name is absent. A null parameter table throws NullPointerException,
    // and a non-String value throws ClassCastException.
    if ( userData.containsKey(name) ) {

      return (String)userData.get(name);
    }

    return null;
  }

}
