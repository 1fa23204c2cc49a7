/*
 * Describes one adapter type as a plugin. It holds a type key, an adapter class name, a
 * configuration class name and a display name, and returns them through the plugin and
 * adapter-definition getters. The started flag changes only through start and cleanup, and init
 * does nothing.
 */
package com.talbevel.ims.adapters;

import com.talbevel.ims.util.Localizer;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.metadata.AdapterDefinition;
import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;

import java.util.List;
import java.util.Vector;

public class AdapterDefinitionImpl implements ImsPlugin, AdapterDefinition
{
    
    /**
     * Optional. The four-argument constructor leaves it null, which makes getName return the bare
     * localized name.
     */
    private ImsEnvironment _env=null;    
    private boolean _started=false;
    private String _classname;
    private String _config;
    private String _key;

    private String _name;

    public AdapterDefinitionImpl(ImsEnvironment env, String key,String classname, String config,  String name)
    {
        this._env=env;
        _key=key;
        _classname=classname;
        _config=config;
        _name=name;
    }
    public AdapterDefinitionImpl(String key,String classname, String config,  String name)
    {
        _key=key;
        _classname=classname;
        _config=config;
        _name=name;
    }
    public void init() { }
    
    public void start()
    {
        _started=true;
    }
    
    public void cleanup()
    {
        _started=false;
    }
    
    public boolean isStarted()
    {
        return _started;
    }
    
    /**
     * Returns a one-element list holding the same key that getTypeName returns.
     */
    public List getPluginTypeKeys()
    {
        Vector keys=new Vector();
        keys.add(_key);
        return keys;
    }
    
    /**
     * Localizes the stored name when the localizer chooses to, then appends the environment's
     * friendly name in parentheses if an environment was given. For example, name Sales with
     * friendly name Prod gives Sales(Prod).
     */
    public String getName()
    {
        String displayName = Localizer.getInstance().
            getConditionallyLocalizedString(_name);
        if (_env==null)
            return  displayName;
        return  displayName +  "(" + _env.getFriendlyName() + ")";
    }
    
    public String getDescription()
    {
        return "An AdapterDefinition plugin";
    }   

    public VersionInfo getVersion()
    {
        return new VersionInfo(1,0,0,0,0);
    }    
    
    public String getClassName()
    {
        return _classname;
    }
    
    public String getConfigClassName()
    {
        return _config;
    }    
    
    public String getTypeName()
    {
        return _key;
    }

}
