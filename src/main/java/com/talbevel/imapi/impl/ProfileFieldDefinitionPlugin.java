package com.talbevel.imapi.impl;

import com.talbevel.llsdk6.imsapi.utility.VersionInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * This class is intended to correspond to the <code>ProfileFieldDefinition</code> entity in the
 * plugin XML file.
 */
public class ProfileFieldDefinitionPlugin extends AbstractDefinitionPlugin {

    /**
     * Key of this plugin.
     */
    public static final String PLUGIN_KEY = "ProfileFieldDefinition";

    /**
     * Null until setRequiredManagedObjectRule is called.
     */
    private String requiredManagedObjectRule;
    /**
     * Starts empty. Adding the same type twice keeps one entry, and insertion order is not kept.
     */
    private Set<String> valueTypes = new HashSet<String>();


    /**
     * Initialize the plugin.
     * @param	tagName -  name of this tag
     */
    public ProfileFieldDefinitionPlugin(String tagName) {
        super(tagName);
    }


    /**
     * Get the version of this plugin.
     * @return the <code>VersionInfo</code> for this plugin.
     */
    public VersionInfo getVersion() {
        return new VersionInfo(1, 0, 0, 0, 0);
    }


    /**
     * Equivalent of the tag attribute "className".
     * @return the tag attribute "className".
     */
    public String getFieldClassName() {
        return getClassName();
    }

    /**
     * Set the equivalent of the tag attribute "className".
     * @param	aFieldClassName - tag attribute "className".
     */
    public void setFieldClassName(String aFieldClassName) {
        setClassName(aFieldClassName);
    }

    /**
     * Equivalent of the tag attribute "displayName".
     * @return the tag attribute "displayName".
     */
    public String getFieldDisplayName() {
        // Unlike the list field plugin, the display name is returned without localization.
        return getDisplayName();
    }

    /**
     * Set the equivalent of the tag attribute "displayName".
     * @param	aFieldDisplayName - tag attribute "displayName".
     */
    public void setFieldDisplayName(String aFieldDisplayName) {
        setDisplayName(aFieldDisplayName);
    }


    /**
     * @return the requiredManagedObjectRule for this field
     */
    public String getRequiredManagedObjectRule() {
        return requiredManagedObjectRule;
    }

    /**
     * Set the requiredManagedObjectRule for this field.
     *
     * @param requiredManagedObjectRule rule expression
     */
    public void setRequiredManagedObjectRule(String requiredManagedObjectRule) {
        this.requiredManagedObjectRule = requiredManagedObjectRule;
    }


    /**
     * @return The set of accepted value types.
     */
    public Set<String> getValueTypes() {
        // Returns the live set, so changes made through it alter this plugin's accepted types.
        return valueTypes;
    }


    /**
     * Add a type to the set of accepted value types.
     *
     * @param valueType to add
     */
    public void addValueType(String valueType) {
        valueTypes.add(valueType);
    }

    /**
     * Return the key of this plugin.
     * @return  key of this plugin
     */
    protected String getPluginKey() {
        return PLUGIN_KEY;
    }

    /**
     * The tag match ignores case, so "PICTURE" and "binary" both count. getTag() must be non-null.
     */
    public boolean isBinaryOrPicture() {
        // check for both the "Binary" and "Picture" tags.
        return (getTag().equalsIgnoreCase("Picture") || getTag().equalsIgnoreCase("Binary"));
    }
}
