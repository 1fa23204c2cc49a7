package com.talbevel.imapi.impl;

import com.talbevel.idmutils.Localizer;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;

/**
 * This class corresponds to the <code>ListFieldDefinition</code> entity in the
 * plugin XML file.
 */
public class ListFieldDefinitionPlugin extends AbstractDefinitionPlugin {

    /**
     * Key of this plugin.
     */
    public static final String PLUGIN_KEY = "ListFieldDefinition";

    /**
     * A field is read-only until setReadOnly(false) is called.
     */
    private boolean readonly = true;


    /**
     * Initialize the plugin.
     * @param	tagName -  name of this tag
     */
    public ListFieldDefinitionPlugin(String tagName) {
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
        // The field class name and the base className attribute are one stored value, so setting
        // either changes both.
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
     *
     * @return the tag attribute "displayName".
     */
    public String getFieldDisplayName() {
        // Each read goes through the Localizer, so the returned name can differ from the string
        // given to setFieldDisplayName.
        return Localizer.getInstance().getConditionallyLocalizedString(getDisplayName());
    }

    /**
     * Set the equivalent of the tag attribute "displayName".
     * @param	aFieldDisplayName - tag attribute "displayName".
     */
    public void setFieldDisplayName(String aFieldDisplayName) {
        setDisplayName(aFieldDisplayName);
    }

    /**
     * Determine whether this field is available for user selection.
     * A field without a display name is not available.
     *
     * @return - Whether the field is available for selection.
     */
    public boolean isAvailableForUserSelection() {
        // The test uses the name after localization, not the raw attribute. A field is hidden when
        // that result is empty.
        return !StringUtil.isEmpty(getFieldDisplayName());
    }


    /**
     * Return whether the field is read-only.
     * @return readonly flag
     */
    public boolean isReadOnly() {
        return readonly;
    }

    /**
     * Set whether the field is read-only.
     * @param readonly readonly field flag
     */
    public void setReadOnly(boolean readonly) {
        this.readonly = readonly;
    }


    /**
     * Return the key of this plugin.
     * @return  key of this plugin
     */
    protected String getPluginKey() {
        return PLUGIN_KEY;
    }


}
