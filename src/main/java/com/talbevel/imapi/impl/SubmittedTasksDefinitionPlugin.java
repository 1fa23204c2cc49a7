package com.talbevel.imapi.impl;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;

import java.util.List;
import java.util.Vector;

/**
 *  Plugin version of the <code>SubmittedTasksDefinition</code>
 */

public class SubmittedTasksDefinitionPlugin implements ImsPlugin
{
    /** This indicates that a particular SubmittedTaskPlugin should be handled as an event */
    public final static int EVENT_PLUGIN = 0;
    /** This indicates that a particular SubmittedTaskPlugin should be handled as a task*/
    public final static int TASK_PLUGIN = 1;

    //used in plugins.properties
    public static final String PLUGIN_KEY="SubmittedTasksDefinition";
    
    // PRIVATE DATA -----------------------------------------------------------
    private ImsEnvironment _env = null;
    /**
     * Unlike the other definition plugins, this flag is cleared again by cleanup.
     */
    private boolean _started = false;
    private String _classname;
    private String _name;
    private String _tag;
    private String _handlerClassname;
    private boolean _showDefault;
    private int _type;

    /**
     * Constructor
     */
    public SubmittedTasksDefinitionPlugin(
            ImsEnvironment env,
            String classname,
            String name,
            String tag,
            String pluginType,
            String handlerClassName,            
            boolean showDefault)
    {
        _env = env;
        _classname = classname;
        _name = name;
        _tag = tag;
        // Case-sensitive. Only "TASK" gives TASK_PLUGIN, and "task" becomes EVENT_PLUGIN. A null
        // pluginType throws NullPointerException.
        _type = pluginType.equals("TASK") ? TASK_PLUGIN : EVENT_PLUGIN;
        _handlerClassname = handlerClassName;
        _showDefault = showDefault;
    }

    /**
     * Constructor that does not require ImsEnvironment.
     */
    public SubmittedTasksDefinitionPlugin(String classname,
    									 String name,
    							         String tag,
                                         String pluginType,
                                         String handlerClassName,                                         
                                         boolean showDefault)
    {
    	// _env stays null with this constructor.
    	_classname = classname;
    	_name = name;
    	_tag = tag;
    	// Case-insensitive, unlike the other constructor, so "task" gives TASK_PLUGIN here. A null
    	// pluginType throws NullPointerException.
    	_type = pluginType.equalsIgnoreCase("TASK") ? TASK_PLUGIN : EVENT_PLUGIN;
    	_handlerClassname = handlerClassName;
    	_showDefault = showDefault;
    }

    /**
     * Initializes the plugin.
     */
    public void init()
    {
    }

    /**
     * Marks the plugin as started.
     */
    @Override
    public void start()
    {
        _started = true;
    }

    /**
     * Marks the plugin as stopped.
     */
    @Override
    public void cleanup()
    {
        // Clears the started flag, so isStarted returns false until start is called again.
        _started = false;
    }

    /**
     * @return true if this plugin has been started, false if it is stopped
     */
    @Override
    public boolean isStarted()
    {
        return _started;
    }

    /**
     * Returns the name of the plugin
     */
    public String getName()
    {
        return _name;
    }
    
    public String getTag()
    {
        return _tag;
    }

    /**
     * Returns a human-readable description of the plugin
     */
    public String getDescription()
    {
        // The same fixed text for every instance, regardless of name or tag.
        return "An AdapterDefinition plugin";
    }

    /**
     * Returns the version number.
     */
    public VersionInfo getVersion()
    {
    	return new VersionInfo(1,0,0,0,0);
    }
    
    public String getClassName()
    {
    	return _classname;
    }
    
    public int getPluginType()
    {
    	return _type;    	
    }
    
    public String getHandlerClassName()
    {
    	return _handlerClassname;
    }
    
    public boolean showDefault()
    {
    	return _showDefault;
    }
    
    /* (non-Javadoc)
     * @see com.talbevel.llsdk6.imsapi.plugin.ImsPlugin#getPluginTypeKeys()
     */
    public List getPluginTypeKeys()
    {
        // A new list is built on each call, holding only PLUGIN_KEY.
        Vector keys = new Vector();
        keys.add(PLUGIN_KEY);
        return keys;
    }
}
