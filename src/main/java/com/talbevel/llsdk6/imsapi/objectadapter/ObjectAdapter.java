package com.talbevel.llsdk6.imsapi.objectadapter;

import java.util.Vector;

import com.talbevel.llsdk6.imsapi.metadata.AttributeDetails;

/**
 * Reads and writes named attributes of the objects shown in a task's lists and forms, by row.
 */
public interface ObjectAdapter {

    String getAttribute(Object object, String attrName);

    Vector getAttributeMultiValue(Object object, String attrName);

    void setAttribute(Object object, String attrName, String value);

    void setAttributeMultiValue(Object object, String attrName, Vector values);

    /** Called after the attributes of one row were updated. */
    void updateEndRow();

    /** Called after the attributes of one row were written out. */
    void writeEndRow();

    AttributeDetails getAttributeDetails(String attributeName);
}
