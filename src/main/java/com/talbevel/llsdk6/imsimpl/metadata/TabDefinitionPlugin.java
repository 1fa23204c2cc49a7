package com.talbevel.llsdk6.imsimpl.metadata;

import com.talbevel.llsdk6.imsapi.metadata.TabDefinition;
import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * A tab definition read from a framework descriptor: the tab's classes, and the action and object
 * types of the tasks it may be used in. Listed by the plug-in manager under KEY.
 */
public class TabDefinitionPlugin implements TabDefinition, ImsPlugin {

    public static final String KEY = "TabDefinition";

    private String friendlyName;
    private String tag;
    private String tabClassname;
    private String tabPageClassname;
    private String configPageClassname;
    private final Vector<ActionType> actionTypes = new Vector<ActionType>();
    private final Vector<ObjectType> objectTypes = new Vector<ObjectType>();
    private final Vector<ObjectType> excludedObjectTypes = new Vector<ObjectType>();
    private boolean started;

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /** The tag identifies the definition. */
    public String getUniqueName() {
        return tag;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTabClassname() {
        return tabClassname;
    }

    public void setTabClassname(String tabClassname) {
        this.tabClassname = tabClassname;
    }

    public String getTabPageClassname() {
        return tabPageClassname;
    }

    public void setTabPageClassname(String tabPageClassname) {
        this.tabPageClassname = tabPageClassname;
    }

    public String getConfigPageClassname() {
        return configPageClassname;
    }

    public void setConfigPageClassname(String configPageClassname) {
        this.configPageClassname = configPageClassname;
    }

    public void addActionType(ActionType action) {
        actionTypes.add(action);
    }

    public void addObjectType(ObjectType type) {
        objectTypes.add(type);
    }

    public void addExcludeObjectType(ObjectType type) {
        excludedObjectTypes.add(type);
    }

    /** The object types the tab is for, without the excluded ones. */
    public Collection<ObjectType> getObjectTypes() {
        Vector<ObjectType> ret = new Vector<ObjectType>(objectTypes);
        ret.removeAll(excludedObjectTypes);
        return ret;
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
        v.add(KEY);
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
