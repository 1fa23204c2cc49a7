package com.talbevel.imapi.ext;

import java.util.Enumeration;

/**
 * Describes a servlet to register under PLUGIN_KEY, with its scope and its initialization
 * parameters.
 */
public interface ServletDefinition {

  public static final String PLUGIN_KEY = "ServletDefinition";
  /**
   * Only these three values are documented as results of getServletScope.
   */
  public static final String SERVLET_SCOPE_GLOBAL = "GLOBAL";
  public static final String SERVLET_SCOPE_ENVIRONMENT = "ENVIRONMENT";
  public static final String SERVLET_SCOPE_SESSION = "SESSION";
  // name of the environment request parameter
  public static final String REQUEST_ENV = "env";


  // get the servlet class
  public Class getServletClass();

  // get the servlet name
  public String getServletName();

  /**
   * Returns the scope for this servlet
   *
   * @return either GLOBAL, ENVIRONMENT or SESSION Use the constants defined above
   *         for this interface.
   */
  public String getServletScope();

  /**
   * Returns the initialization parameter for this servlet
   *
   * @return the value of a particular initialization parameter
   */
  public String getInitParameter(String name);

  /**
   * Returns the names of the initialization parameters of this servlet
   *
   * @return the names of the parameters
   */
  public Enumeration getInitParameterNames();


}
