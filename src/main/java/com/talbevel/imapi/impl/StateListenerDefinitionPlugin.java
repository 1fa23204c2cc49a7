package com.talbevel.imapi.impl;

import com.talbevel.imapi.ext.StateListenerDefinition;
import com.talbevel.ims.businessprocess.IMSAfterStateListener;
import com.talbevel.ims.businessprocess.IMSBeforeStateListener;
import com.talbevel.ims.businessprocess.IMSEventStateListener;
import com.talbevel.ims.businessprocess.IMSTaskStateListener;
import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;

import java.util.List;
import java.util.Vector;

/**
 * Plugin version of the {@link StateListenerDefinition}.
 */
public class StateListenerDefinitionPlugin
    implements StateListenerDefinition, ImsPlugin
{
  /**
   * Each flag is set once, in the constructor. A class may implement several listener interfaces,
   * so more than one flag can be true, or none.
   */
  private Class stateListenerClass;
  private boolean beforeStateListener = false;
  private boolean afterStateListener = false;
  private boolean taskStateListener = false;
  private boolean eventStateListener = false;

  private boolean started;

  /**
   * Constructs a <code>StateListenerDefinitionPlugin</code> with the given properties.
   * @param stateListenerClass implementation class of the state listener
   */
  public StateListenerDefinitionPlugin(Class stateListenerClass)
  {
    this.stateListenerClass = stateListenerClass;
    // isAssignableFrom also matches subinterfaces and inherited implementations. A null class
    // throws NullPointerException here.
    if (IMSBeforeStateListener.class.isAssignableFrom(stateListenerClass))
    {
      beforeStateListener = true;
    }
    if (IMSAfterStateListener.class.isAssignableFrom(stateListenerClass))
    {
      afterStateListener = true;
    }
    if (IMSTaskStateListener.class.isAssignableFrom(stateListenerClass))
    {
      taskStateListener = true;
    }
    if (IMSEventStateListener.class.isAssignableFrom(stateListenerClass))
    {
      eventStateListener = true;
    }
  }

  /**
   * Returns implementation class of state listener
   */
  @Override
  public Class getStateListenerClass()
  {
    return stateListenerClass;
  }

  /**
   * Determines whether the state listener implements {@link IMSBeforeStateListener}
   */
  @Override
  public boolean isBeforeStateListener()
  {
    return beforeStateListener;
  }

  /**
   * Determines whether the state listener implements {@link IMSAfterStateListener}
   */
  @Override
  public boolean isAfterStateListener()
  {
    return afterStateListener;
  }

  /**
   * Determines whether the state listener implements {@link IMSTaskStateListener}
   */
  @Override
  public boolean isTaskStateListener()
  {
    return taskStateListener;
  }

  /**
   * Determines whether the state listener implements {@link IMSEventStateListener}
   */
  @Override
  public boolean isEventStateListener()
  {
    return eventStateListener;
  }

  /**
   * Get a human-friendly description of the plugin.
   */
  public String getDescription()
  {
    // Uses the class's fully qualified name. A null class would already have failed in the
    // constructor.
    return "StateListenerDefinition for " + stateListenerClass.getName();
  }

  /**
   * Get the friendly name of the plugin.
   */
  public String getName()
  {
    return "StateListenerDefinition " + stateListenerClass.getName();
  }

  /**
   * A new list is built on each call, holding the single key "StateListenerDefinition".
   */
  public List getPluginTypeKeys()
  {
    Vector keys = new Vector();
    keys.add("StateListenerDefinition");
    return keys;
  }

  public VersionInfo getVersion()
  {
    return new VersionInfo(1, 0, 0, 0, 0);
  }

  public void init()
  {
    // do nothing
  }

  /**
   * Does not clear the started flag. Once start is called, isStarted stays true.
   */
  @Override
  public void cleanup()
  {
    // do nothing
  }

  @Override
  public boolean isStarted()
  {
    return started;
  }

  @Override
  public void start()
  {
    started = true;
  }
}
