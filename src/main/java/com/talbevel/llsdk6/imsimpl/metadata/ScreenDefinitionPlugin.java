/*
 * Holds a screen definition's screen type and the class names of its screen, page and
 * configuration, on top of the name, tag, action types and life cycle shared through
 * DefinitionPlugin. The plug-in manager lists instances under KEY, and
 * ScreenImpl.getScreenDefinition picks one from that list by matching its tag to a stored screen's
 * definition tag.
 */
package com.talbevel.llsdk6.imsimpl.metadata;

import com.talbevel.llsdk6.imsapi.metadata.ScreenDefinition;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ScreenType;

import java.util.Collection;

/**
 * A screen definition read from a framework descriptor: the screen's type and classes, and the
 * action and object types it is for. Listed by the plug-in manager under KEY.
 */
public class ScreenDefinitionPlugin extends DefinitionPlugin implements ScreenDefinition {

    public static final String KEY = "ScreenDefinition";

    private ScreenType screenType;
    private String screenClassname;
    private String pageClassname;
    private String configClassname;

    public ScreenDefinitionPlugin() {
        // Passing KEY makes getPluginTypeKeys return a one-element list holding
        // "ScreenDefinition".
        super(KEY);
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

    /**
     * Adds to the objectTypes vector inherited from DefinitionPlugin; a type added twice is kept
     * twice.
     */
    public void addAssociatedObjectType(ObjectType type) {
        objectTypes.add(type);
    }

    /**
     * Returns that inherited vector itself, not a copy, so changes made through it change this
     * definition.
     */
    public Collection<ObjectType> getAssociatedObjectTypes() {
        return objectTypes;
    }
}
