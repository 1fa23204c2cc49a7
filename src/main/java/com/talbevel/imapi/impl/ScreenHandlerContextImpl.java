package com.talbevel.imapi.impl;

import com.talbevel.imapi.ScreenHandlerContext;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.metadata.Screen;

/**
 * This class implements the ScreenHandlerContext This context should be created
 * when the handler is requested -- it should not last longer than that
 * (the handler get the data -- it should be immediately converted to an FXT or HTML)
 */
public class ScreenHandlerContextImpl
  extends IMContextImpl
  implements ScreenHandlerContext
{
  /**
   * Transient, so it is not serialized. getImsEnvironment looks it up again when it is null.
   */
  private transient ImsEnvironment env;
  private Screen screen;
  private PropertyDict config;

  /**
   * Constructor
   *
   * @param taskSession
   * @param screen
   * @throws Exception
   */
  public ScreenHandlerContextImpl(TaskSession taskSession, Screen screen)
    throws Exception
  {
    super(taskSession);
    this.screen = screen;
    // The Config dict is read once here. getConfig returns this same dict afterwards.
    this.config = screen.getLinkedDataDict("Config");
  }

  /**
   * {@inheritDoc}
   *
   * @see com.talbevel.imapi.ScreenHandlerContext#getImsEnvironment()
   */
  @Override
  public ImsEnvironment getImsEnvironment()
  {
    // Lookup failures are swallowed. The method then returns null, and the lookup is tried again
    // on the next call.
    if (env == null)
      try
      {
        env = InternalServiceAccessor.getImsEnvironment(ts.getIMSEnvironment());
      } catch (Exception ex)
      {
      }
    return env;
  }

  /**
   * {@inheritDoc}
   *
   * @see com.talbevel.imapi.ScreenHandlerContext#getScreen()
   */
  @Override
  public Screen getScreen()
  {
    return screen;
  }

  /**
   * {@inheritDoc}
   *
   * @see com.talbevel.imapi.ScreenHandlerContext#getConfig()
   */
  @Override
  public PropertyDict getConfig()
  {
    return config;
  }

  /**
   * {@inheritDoc}
   *
   * @see com.talbevel.imapi.ScreenHandlerContext#getTaskSession()
   */
  @Override
  public TaskSession getTaskSession()
  {
    return ts;
  }
}
