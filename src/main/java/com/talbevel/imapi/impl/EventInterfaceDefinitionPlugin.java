package com.talbevel.imapi.impl;

import com.talbevel.imapi.ext.EventInterfaceDefinition;
import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;

import java.util.List;
import java.util.Vector;

/**
 * Plugin describing an event interface class.
 */
public class EventInterfaceDefinitionPlugin  implements EventInterfaceDefinition, ImsPlugin {

	//==========================================================================
	// INSTANCE VARIABLES
	//==========================================================================
	private Class eventInterfaceClass;
	private boolean started;	
	//==========================================================================
	// CONSTRUCTORS
	//==========================================================================
	/**
	 * @param eventInterfaceClass the event interface class described by this plugin
	 */
	public EventInterfaceDefinitionPlugin( Class eventInterfaceClass ) {
		// Must be non-null, since getName and getDescription read its name.
		this.eventInterfaceClass = eventInterfaceClass;
	}



	//==========================================================================
	// PUBLIC METHODS
	//==========================================================================
	/**
	 * Return the event interface class associated with this definition
	 * 
	 * @return the event interface class
	 */
	public Class getEventInterfaceClass() {
		return this.eventInterfaceClass;
	}
	
	/**
	 * Return the name used for this event interface: the class name less the package info
	 * and less a trailing "Event".
	 * 
	 * @return the event interface name
	 */
	public String getEventInterfaceName() {
		String className = eventInterfaceClass.getName();
		// With no package, lastIndexOf gives -1 and start becomes 0, so the whole name is kept.
		int start = className.lastIndexOf(".") + 1;
		int end = className.length();
		// The suffix test runs on the full name. "com.x.UserModifiedEvent" gives "UserModified", a
		// class named just "Event" gives an empty string, and a nested class keeps its "Outer$"
		// prefix.
		if(className.endsWith("Event")){
			end = end - 5;
		}
		return className.substring(start, end);
	}
	/**
	 * Implemention of Plugin interface method
	 * 
	 * @return String
	 */
	public String getDescription() {
		return "EventInterfaceDefinition for " + getEventInterfaceName();
	}

	/**
	 * Implemention of Plugin interface method
	 * 
	 * @return String
	 */
	public String getName() {
		return "EventInterfaceDefinition " + getEventInterfaceName();
	}

	/**
	 * Implemention of Plugin interface method
	 * 
	 * @return List
	 */
	public List getPluginTypeKeys() {
		Vector keys = new Vector();
		// A new list on each call, holding the single type key.
		keys.add("EventInterfaceDefinition");
		return keys;

	}

	/**
	 * Implemention of Plugin interface method
	 * 
	 * @return VersionInfo
	 */
	public VersionInfo getVersion() {
		return new VersionInfo(1, 0, 0, 0, 0);
	}

	/**
	 * Init invoked for session scoped plugins after the session is fully
	 * constructed
	 */
	public void init() {
	}

	/**
	 * Cleanup invoked before plugin removal
	 */
	public void cleanup() {
	}

	/**
	 * Implemention of ImsPlugin interface method
	 * 
	 * @return boolean
	 */
	public boolean isStarted() {
		return started;
	}

	/**
	 * Implemention of ImsPlugin interface method
	 */
	public void start() {
		// Nothing clears this flag, and cleanup leaves it set.
		started = true;
	}
}
