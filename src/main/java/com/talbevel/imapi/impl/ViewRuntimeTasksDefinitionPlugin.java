package com.talbevel.imapi.impl;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;

import java.util.List;
import java.util.Vector;

/**
 * Adapter definition plugin implementation.
 */
public class ViewRuntimeTasksDefinitionPlugin implements ImsPlugin {

	public static final int EVENT_PLUGIN = 0;
	public static final int TASK_PLUGIN = 1;

	public final static String PLUGIN_KEY = "ViewRuntimeTasksDefinition";

	/**
	 * Constructor
	 * @param env IMS environment
	 * @param classname classname
	 * @param name name
	 * @param tag tag
	 * @param pluginType plugin type
	 * @param handlerClassName handler classname
	 * @param showDefault TRUE if the default GUI should be displayed
	 */
	public ViewRuntimeTasksDefinitionPlugin(ImsEnvironment env, String classname, String name, String tag,
		String pluginType, String handlerClassName, boolean showDefault) {

		_env = env;
		_classname = classname;
		_name = name;
		_tag = tag;
		// pluginType must be non-null. The match ignores case here, as in the other constructor.
		// Any value other than "TASK" means an event
		// plugin.
		_type = pluginType.equalsIgnoreCase("TASK")?TASK_PLUGIN:EVENT_PLUGIN;
		_handlerClassname = handlerClassName;
		_showDefault = showDefault;
	}

	/**
	 * Constructor used when environment is not available
	 * @param classname classname
	 * @param name name
	 * @param tag tag
	 * @param pluginType plugin type
	 * @param handlerClassName handler classname
	 * @param showDefault TRUE if the default GUI should be displayed
	 */
	public ViewRuntimeTasksDefinitionPlugin(String classname, String name, String tag,
		String pluginType, String handlerClassName, boolean showDefault) {

		// _env is left null by this constructor.
		_classname = classname;
		_name = name;
		_tag = tag;
		_type = pluginType.equalsIgnoreCase("TASK")?TASK_PLUGIN:EVENT_PLUGIN;
		_handlerClassname = handlerClassName;
		_showDefault = showDefault;
	}

    public void init() {
		// don't care
	}
    
    /**
     * start and cleanup only toggle the flag that isStarted reports; nothing is acquired or
     * released.
     */
    public void start() {
		_started = true;
	}

	public void cleanup() {
		_started = false;
	}

	public boolean isStarted() {
		return _started;
	}

	public String getName() {
		return _name;
	}

	public String getTag() {
		return _tag;
	}

	public String getDescription() {
		return "An AdapterDefinition plugin";
	}

	public VersionInfo getVersion() {
		return new VersionInfo(1, 0, 0, 0, 0);
	}

	public String getClassName() {
		return _classname;
	}

	public int getPluginType() {
		return _type;
	}

	public String getHandlerClassName() {
		return _handlerClassname;
	}

	public boolean showDefault() {
		return _showDefault;
	}

	/**
	 * A new list is built on each call holding only PLUGIN_KEY, so a caller changing it does not
	 * affect later calls.
	 */
	public List getPluginTypeKeys() {
		Vector v = new Vector();
		v.add(PLUGIN_KEY);
		return v;
	}

	private ImsEnvironment _env = null;
	private boolean _started = false;
	private String _classname;
	private String _name;
	private String _tag;
	private String _handlerClassname;
	private boolean _showDefault;
	private int _type;

}
