/*
 * Holds the environment, admin task and screen given to the constructor, together with the
 * screen's Config dictionary, and hands each back unchanged through its getter. Unlike the handler
 * context it needs no task session.
 */
package com.talbevel.imapi.impl;

import com.talbevel.imapi.ScreenHandlerMetaDataContext;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.metadata.Screen;

/**
 * ScreenHandlerMetadata class contains information about the screen handler See ScreenHandler.getMetaData
 */
public class ScreenHandlerMetaDataContextImpl
  implements ScreenHandlerMetaDataContext
{
  private ImsEnvironment env;
  private AdminTask task;
  private PropertyDict config;
  private Screen screen;

  public ScreenHandlerMetaDataContextImpl(ImsEnvironment env, AdminTask task, Screen screen)
    throws Exception
  {
    this.env = env;
    this.task = task;
    this.screen = screen;
    // Read once at construction, so a failure here makes the constructor throw; getConfig returns
    // this same dictionary.
    this.config = screen.getLinkedDataDict("Config");
  }

  /**
   * {@inheritDoc}
   *
   * @see com.talbevel.imapi.ScreenHandlerMetaDataContext#getImsEnvironment()
   */
  @Override
  public ImsEnvironment getImsEnvironment()
  {
    return env;
  }

  /**
   * {@inheritDoc}
   *
   * @see com.talbevel.imapi.ScreenHandlerMetaDataContext#getTask()
   */
  @Override
  public AdminTask getTask()
  {
    return task;
  }

  /**
   * {@inheritDoc}
   *
   * @see com.talbevel.imapi.ScreenHandlerMetaDataContext#getConfig()
   */
  @Override
  public PropertyDict getConfig()
  {
    return config;
  }

  /* (non-Javadoc)
   * @see com.talbevel.imapi.ScreenHandlerMetaDataContext#getScreen()
   */
  @Override
  public Screen getScreen()
  {
    return screen;
  }
}
