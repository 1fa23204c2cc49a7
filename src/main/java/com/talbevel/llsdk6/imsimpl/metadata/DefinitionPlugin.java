package com.talbevel.llsdk6.imsimpl.metadata;

import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * What the screen and tab definitions read from a framework descriptor share: friendly name, tag,
 * the action and object types they are for, and the plug-in life cycle. Listed by the plug-in
 * manager under the key the subclass gives.
 */
public abstract class DefinitionPlugin implements ImsPlugin {

    private final String key;
    private String friendlyName;
    private String tag;
    private final Vector<ActionType> actionTypes = new Vector<ActionType>();
    protected final Vector<ObjectType> objectTypes = new Vector<ObjectType>();
    private boolean started;

    protected DefinitionPlugin(String key) {
        this.key = key;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void addActionType(ActionType action) {
        actionTypes.add(action);
    }

    public Collection<ActionType> getActionTypes() {
        return actionTypes;
    }

    public String getName() {
        return friendlyName;
    }

    public String getDescription() {
        return friendlyName;
    }

    public VersionInfo getVersion() {
        return null;
    }

    public List getPluginTypeKeys() {
        Vector v = new Vector();
        v.add(key);
        return v;
    }

    public void init() {
    }

    public void start() {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    public void cleanup() {
        started = false;
    }
}
