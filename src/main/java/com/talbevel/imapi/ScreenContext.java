package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.Screen;

import java.util.Map;
import java.util.Vector;

/**
 * Context for screen-level handlers. Field tags follow the prefix rules in the accessor docs
 * below: "u." plus the attribute name for users, such as "u.loginName"; "r." for user-group roles;
 * and the bare attribute name for generic attributes, such as "organizationDN". Single-value and
 * multi-value accessors are separate, so a list field is read through getFieldMultiValue, which
 * returns a Vector of Strings. The setOverriding variants take precedence over what the user
 * entered, and everything set through them comes back together from getOverridingValues.
 * hideField, showField, disableField and enableField accept either the true name or the friendly
 * name. Unlike the value accessors, they declare no checked exception.
 */
public interface ScreenContext extends BLTHContext
{

    /**
     * Returns the profile object itself, whereas the field methods below address values by tag.
     */
    public ManagedObject getProfileObject();

    /**
     * Returns the current Screen object.
     *
     *
     * @return Screen
     */
	public Screen getScreen();
	
    /**
    * Returns the screen specific configuration dictionary.
    *
    * @return PropertyDict
    */
    public PropertyDict getScreenConfig();

    /**
    * Returns the String value of an attribute field.
    *
    * @param fieldName  the name tag of the <code><b>Field</b></code> for which the value is being requested.
    * <br>For User Attributes, "u.l.", "u." plus attribute name, i.e., "u.loginName".
    * <br>For Group Attributes, "g." plus namespace, i.e., "g.g.description".
    * <br>For Role Attributes, "r." plus namespace, i.e., "g.r.description".
    * <br>NOTE: For a User-Group Role, the proper "namespace" to use is "r.".
    * <br>For Generic Attributes, the tag is the attribute name, i.e., "organizationDN".
    *
    * @return String
    * @throws Exception
    */
	public String getFieldValue(String fieldName) throws Exception;

    /**
    * Returns the Vector of String objects of a list field.
    *
    * @param fieldName  the name tag of the <code><b>Field</b></code> for which the value is being requested.
    * <br>For User Attributes, "u.l.", "u." plus attribute name, i.e., "u.loginName".
    * <br>For Group Attributes, "g." plus namespace, i.e., "g.g.description".
    * <br>For Role Attributes, "r." plus namespace, i.e., "g.r.description".
    * <br>NOTE: For a User-Group Role, the proper "namespace" to use is "r.".
    * <br>For Generic Attributes, the tag is the attribute name, i.e., "organizationDN".
    *
    * @return Vector
    * @throws Exception
    */
    public Vector getFieldMultiValue(String fieldName) throws Exception;

    /**
     * Sets the String value of an attribute field.
     *
     * @param fieldName  the name tag of the <code><b>Field</b></code> for which the value is being set.
     * <br>For User Attributes, "u.l.", "u." plus attribute name, i.e., "u.loginName".
     * <br>For Group Attributes, "g." plus namespace, i.e., "g.g.description".
     * <br>For Role Attributes, "r." plus namespace, i.e., "g.r.description".
     * <br>NOTE: For a User-Group Role, the proper "namespace" to use is "r.".
     * <br>For Generic Attributes, the tag is the attribute name, i.e., "organizationDN".
     *
     * @throws Exception
     */
    public void setFieldValue(String fieldName, String val) throws Exception;

    /**
     * Sets the Vector of String objects of a list field.
     *
     * @param fieldName  the name tag of the <code><b>Field</b></code> for which the value is being set.
     * <br>For User Attributes, "u.l.", "u." plus attribute name, i.e., "u.loginName".
     * <br>For Group Attributes, "g." plus namespace, i.e., "g.g.description".
     * <br>For Role Attributes, "r." plus namespace, i.e., "g.r.description".
     * <br>NOTE: For a User-Group Role, the proper "namespace" to use is "r.".
     * <br>For Generic Attributes, the tag is the attribute name, i.e., "organizationDN".
     *
     * @throws Exception
     */
    public void setFieldMultiValue(String fieldName, Vector vals) throws Exception;

    /**
     * Sets the String value of an attribute field, overriding the value that may
     * have been set by the user.
     *
     * @param fieldName  the name tag of the <code><b>Field</b></code> for which the value is being set.
     * <br>For User Attributes, "u.l.", "u." plus attribute name, i.e., "u.loginName".
     * <br>For Group Attributes, "g." plus namespace, i.e., "g.g.description".
     * <br>For Role Attributes, "r." plus namespace, i.e., "g.r.description".
     * <br>NOTE: For a User-Group Role, the proper "namespace" to use is "r.".
     * <br>For Generic Attributes, the tag is the attribute name, i.e., "organizationDN".
     *
     * @throws Exception
     */
    public void setOverridingFieldValue(String fieldName, String val) throws Exception;

    /**
     * Sets the Vector of String objects of a list field, overriding the value
     * that may have been set by the user.
     *
     * @param fieldName  the name tag of the <code><b>Field</b></code> for which the value is being set.
     * <br>For User Attributes, "u.l.", "u." plus attribute name, i.e., "u.loginName".
     * <br>For Group Attributes, "g." plus namespace, i.e., "g.g.description".
     * <br>For Role Attributes, "r." plus namespace, i.e., "g.r.description".
     * <br>NOTE: For a User-Group Role, the proper "namespace" to use is "r.".
     * <br>For Generic Attributes, the tag is the attribute name, i.e., "organizationDN".
     *
     * @throws Exception
     */
    public void setOverridingFieldMultiValue(String fieldName, Vector vals) throws Exception;

    /**
     * Returns the overriding values set through the
     * ScreenContext method(s) <code>setOverridingX</code>.
     *
     * @return Map
     */
    public Map getOverridingValues();

    /**
     * Sets the visibility of the field referenced by the <code>True Name</code>
     * or by the <code>Friendly Name</code> to hidden.
     *
     * @param fieldName  the name tag of the <code>Field</code> for which to set the visibility.
     */
    public void hideField(String fieldName);

    /**
     * Sets the visibility of the field referenced by the <code>True Name</code>
     * or by the <code>Friendly Name</code> to visible.
     *
     * @param fieldName  the name tag of the <code>Field</code> for which to set the visibility.
     */
    public void showField(String fieldName);

    /**
     * Sets the state of the field referenced with the <code>True Name</code>
     * or by the <code>Friendly Name</code> to disabled.
     *
     * @param fieldName  the name tag of the <code>Field</code> for which to set the state.
     */
    public void disableField(String fieldName);

    /**
     * Sets the state of the field referenced by the <code>True Name</code>
     * or by the <code>Friendly Name</code> to enabled.
     *
     * @param fieldName  the name tag of the <code>Field</code> for which to set the state.
     */
    public void enableField(String fieldName);
}
