package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.metadata.Tab;
import com.talbevel.llsdk6.imsapi.metadata.TabDefinition;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Vector;

/**
 * Tabs are addressed by index in getTab and getTabDefinition, within [0, getTabCount()), but by
 * tag in disableTab and enableTab. Only getTabDefinition declares SmApiException.
 */
public interface TabControllerContext extends BLTHContext {

    /**
     * Returns the Tab object associated with the given index.
     *
     * @param index index of tab
     */
    public Tab getTab(int index);

    /**
     * Returns the TabDefinition object associated with the given index.
     * TabDefinition is used in conjunction with the Tab's table order.
     *
     * @param index index of the tab
     */
    public TabDefinition getTabDefinition(int index) throws SmApiException;

    /**
     * Returns number of tabs for the current task.
     *
     * @return integer
     */
    public int getTabCount();

    /**
     * Determines whether a user or role is being created.
     *
     * True = creation.
     * False = otherwise.
     *
     * @return boolean
     */
    public boolean isObjectBeingCreated() throws Exception;


    /**
     * Returns the String value of a field.
     *
     * @param fieldName name of field
     *
     * @return String
     */
    public String getFieldValue(String fieldName) throws Exception;

    /**
     * Returns a Vector of String objects for a secondary-selection
     * list field.
     *
     * @param fieldName  name of field
     *
     * @return Vector
     */
    public Vector getFieldMultiValue(String fieldName) throws Exception;

    /**
     * Sets the state of the Tab for the given tag to disabled.
     *
     * @param tabTag tab tag name of tab
     */
    public void disableTab(String tabTag);

    /**
     * Sets the state of the Tab for the given tag to enabled.
     *
     * @param tabTag tab tag name of tab
     */
    public void enableTab(String tabTag);

}
