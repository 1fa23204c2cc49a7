/*
 * Supplies do-nothing defaults for the write and row-end callbacks of IAdapter, plus a null
 * attribute-details lookup, so a subclass overrides only the calls it needs.
 */
package com.talbevel.ims.objectadapter;

import com.talbevel.llsdk6.imsapi.metadata.AttributeDetails;

import java.util.Vector;

public abstract class AbstractAdapter implements IAdapter {

	public void setAttribute(Object object, String attrName, String attrValue) {}

	public void setAttributeMultiValue(Object object, String attrName, Vector attrValue) {}

	public void updateEndRow() {}

	public void writeEndRow() {}
	
	/**
	 * Returns the details of the given attribute; none by default.
	 */
	public AttributeDetails getAttributeDetails (String attributeName) { return null; }
}
