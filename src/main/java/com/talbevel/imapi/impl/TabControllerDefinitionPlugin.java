package com.talbevel.imapi.impl;

import com.talbevel.idmutils.Localizer;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;

/**
 * Plugin version of the <code>TabControllerDefinition</code>. 
 *
 */
public class TabControllerDefinitionPlugin extends AbstractDefinitionPlugin
{
  /**
   *  constant used for the setting the plugin_key property in the plugins.properties parameter.
   */
  public static final String PLUGIN_KEY = "TabControllerDefinition";
  /**
   * The class name of the TabControllerConfig class for this plugin.
   */
  private String configclassName = null;

  /**
   * The tag is passed to the superclass, which uses it to identify this plugin.
   */
  public TabControllerDefinitionPlugin(String tag
    )
  {
    super(tag);
  }
   

  /**
   * Returns the plugin version number.
   * @return com.talbevel.llsdk6.imsapi.utility.VersionInfo
   */
  public VersionInfo getVersion()
  {
    return new VersionInfo(1, 0, 0, 0, 0);
  }

  /**
   * Plugin type key used in plugins.properties.
   * @return java.lang.String
   */
  @Override
  protected String getPluginKey()
  {
    // Must match the key used in plugins.properties for tab controller definitions.
    return PLUGIN_KEY;
  }

  /**
   * @return Returns the configclass name.
   */
  public String getConfigclassName()
  {
    return configclassName;
  }
  
  /**
   * @param configclassName The class name for the config class.
   */
  public void setConfigclassName(String configclassName)
  {
    // Null until set. Nothing in this class fills it in.
    this.configclassName = configclassName;
  }  
    
  /**
   * Returns the tag for the default controller implementation.
   */
  public static String getDefaultControllerTag()
  {
    // Fixed tag of the default controller implementation, shared by all instances.
    return "StandardTabController";
  }

  /**
   * Returns the user friendly name of this plugin suitable for display to
   * users.
   */
  @Override
  public String getDisplayName()
  {
    // The superclass display name may be a resource key. It is localized only when the Localizer
    // finds a match.
    Localizer l10n = Localizer.getInstance();
    return l10n.getConditionallyLocalizedString(super.getDisplayName());
  }

}
