package com.talbevel.llsdk6.imsimpl.metadata;

import com.talbevel.llsdk6.imsapi.metadata.TabDefinition;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Collection;
import java.util.Vector;

/**
 * A tab definition read from a framework descriptor: the tab's classes, and the action and object
 * types of the tasks it may be used in. Listed by the plug-in manager under KEY.
 */
public class TabDefinitionPlugin extends DefinitionPlugin implements TabDefinition {

    public static final String KEY = "TabDefinition";

    private String tabClassname;
    private String tabPageClassname;
    private String configPageClassname;
    private final Vector<ObjectType> excludedObjectTypes = new Vector<ObjectType>();

    public TabDefinitionPlugin() {
        super(KEY);
    }

    /** The tag identifies the definition. */
    public String getUniqueName() {
        return getTag();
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
}
