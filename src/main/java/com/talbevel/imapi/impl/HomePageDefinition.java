package com.talbevel.imapi.impl;

import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;

import java.util.List;
import java.util.Vector;

/**
 * Plugin naming a custom home page class.
 */

public class HomePageDefinition implements ImsPlugin {
    //==========================================================================
    // CONSTANTS
    //==========================================================================
    public static final String PLUGIN_KEY = "HomePageDefinition";
    //==========================================================================
    // INSTANCE VARIABLES
    //==========================================================================
    private Class homePageClass;
    /**
     * Stays false until start, and cleanup does not reset it.
     */
    private boolean started;    
    //==========================================================================
    // CONSTRUCTORS
    //==========================================================================
    /**
     * @param homePageClass the home page class described by this plugin
     */
    public HomePageDefinition( Class homePageClass ) {
        // Must be non-null, since getName and getDescription call getName on it.
        this.homePageClass = homePageClass;
    }
    //==========================================================================
    // PUBLIC METHODS
    //==========================================================================
    /**
     * Return the home page class associated with this definition
     *
     * @return the home page class
     */
    public Class getHomePageClass() {
        return( homePageClass );
    }
    /**
     * Implemention of Plugin interface method
     *
     * @return String
     */
    public String getDescription() {
        // Uses the fully qualified class name, e.g. "HomePageDefinition for com.x.Home".
        return "HomePageDefinition for " + homePageClass.getName();
    }
    /**
     * Implemention of Plugin interface method
     *
     * @return String
     */
    public String getName() {
        return "HomePageDefinition " + homePageClass.getName();
    }
    /**
     * Implemention of Plugin interface method
     *
     * @return List
     */
    public List getPluginTypeKeys() {
        // A new list on each call, holding only PLUGIN_KEY, so callers may change it.
        Vector keys = new Vector();
        keys.add( PLUGIN_KEY );
        return( keys );
    }
    /**
     * Implemention of Plugin interface method
     *
     * @return VersionInfo
     */
    public VersionInfo getVersion() {
        return( new VersionInfo( 1, 0, 0, 0, 0 ) );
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
    public void cleanup(  ) {
    }
    /**
     * Implemention of ImsPlugin interface method
     *
     * @return boolean
     */
    public boolean isStarted() {
        return( started );
    }
    /**
     * Implemention of ImsPlugin interface method
     */
    public void start() {
        started = true;
    }
}
