package com.talbevel.imapi.impl;

import com.talbevel.imapi.ext.ServletDefinition;
import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Plugin version of the <code>ServletDefinition</code>
 */
public class ServletDefinitionPlugin implements ServletDefinition, ImsPlugin
{
  private Class servletClass;
  private String servletName;
  private String servletScope;
  private boolean started;
  /**
   * Stored as given, not copied. It must be non-null and hold String values, or the init parameter
   * getters throw.
   */
  private Map initParams;

  /**
   * Constructs a <code>ServletDefinitionPlugin</code> with the given properties
   * @param servletClass implementation class of the servlet
   * @param servletName name of the servlet
   * @param servletScope scope in which the servlet can be used
   * @param initParams initialization parameters of the servlet
   */
  public ServletDefinitionPlugin(
    Class servletClass,
    String servletName,
    String servletScope,
    Map initParams)
  {
    this.servletClass = servletClass;
    this.servletName = servletName;
    this.servletScope = servletScope;
    this.initParams = initParams;
  }

  /**
   * Returns the implementation class of the servlet
   */
  @Override
  public Class getServletClass()
  {
    return servletClass;
  }

  /**
   * Returns name of the servlet
   */
  @Override
  public String getServletName()
  {
    return servletName;
  }

  /**
   * Returns the scope in which the servlet can be used
   */
  @Override
  public String getServletScope()
  {
    return servletScope;
  }

  /**
   * Get a human-friendly description of the plugin.
   */
  public String getDescription()
  {
    // Built from servletName. A null name gives the text "ServletDefinition for null".
    return "ServletDefinition for " + getServletName();
  }

  /**
   * Get the friendly name of the plugin.
   */
  public String getName()
  {
    return "ServletDefinition " + getServletName();
  }

  /**
   * Get the value of the specified initialization parameter.
   *
   * @return returns the string value of the init parameter, or null if the
   *         parameter doesn't exist
   */
  @Override
  public String getInitParameter(String name)
  {
    // Returns null for an unknown name. A non-String value throws ClassCastException.
    return (String) initParams.get(name);
  }

  /**
   * Get an enumeration of the names of all initialization parameters defined on
   * this servlet.
   *
   * @return returns an <code>Enumeration</code> of <code>String</code>
   *         objects
   */
  @Override
  public Enumeration getInitParameterNames()
  {
    // Enumerates the live key set of the map passed to the constructor.
    return Collections.enumeration(initParams.keySet());
  }

  /**
   * A new list is built on each call, holding the single key "ServletDefinition".
   */
  public List getPluginTypeKeys()
  {
    Vector keys = new Vector();
    keys.add("ServletDefinition");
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
