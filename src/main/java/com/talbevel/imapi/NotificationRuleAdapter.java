/*
 * Subclasses must implement evaluate, turning a notification rule context and a variables
 * Hashtable into a Vector.
 */
package com.talbevel.imapi;

import com.talbevel.imapi.impl.LifeCycleImpl;

import java.util.Hashtable;
import java.util.Vector;

public abstract class NotificationRuleAdapter extends LifeCycleImpl implements LifeCycle, Logger
{

    public abstract Vector evaluate(NotificationRuleContext context, Hashtable vars);
}
