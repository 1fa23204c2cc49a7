package com.talbevel.llsdk6.imsimpl.metadata;

import com.talbevel.llsdk6.imsapi.metadata.ScreenDefinition;
import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ScreenType;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * A screen definition read from a framework descriptor: the screen's type and classes, and the
 * action and object types it is for. Listed by the plug-in manager under KEY.
 */
public class ScreenDefinitionPlugin implements ScreenDefinition, ImsPlugin {

    public static final String KEY = "ScreenDefinition";

    private String friendlyName;
    private String tag;
    private ScreenType screenType;
    private String screenClassname;
    private String pageClassname;
    private String configClassname;
    private final Vector<ActionType> actionTypes = new Vector<ActionType>();
    private final Vector<ObjectType> objectTypes = new Vector<ObjectType>();
    private boolean started;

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

    public ScreenType getScreenType() {
        return screenType;
    }

    public void setScreenType(ScreenType screenType) {
        this.screenType = screenType;
    }

    public String getScreenClassname() {
        return screenClassname;
    }

    public void setScreenClassname(String screenClassname) {
        this.screenClassname = screenClassname;
    }

    public String getPageClassname() {
        return pageClassname;
    }

    public void setPageClassname(String pageClassname) {
        this.pageClassname = pageClassname;
    }

    public String getConfigClassname() {
        return configClassname;
    }

    public void setConfigClassname(String configClassname) {
        this.configClassname = configClassname;
    }

    public void addActionType(ActionType action) {
        actionTypes.add(action);
    }

    public void addAssociatedObjectType(ObjectType type) {
        objectTypes.add(type);
    }

    public Collection<ActionType> getActionTypes() {
        return actionTypes;
    }

    public Collection<ObjectType> getAssociatedObjectTypes() {
        return objectTypes;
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
