package com.talbevel.ims.objectadapter;

/**
 * Describes an adapter's dynamic attributes as two parallel, index-aligned arrays of names and
 * types.
 */
public interface ObjectAdapterMetaData {
	
	/**
	 * Returns the names of the dynamic attributes.
	 */
	public String[] getAttributeNames();
	
	/**
	 * Returns the data types of the dynamic attributes,
	 * in the same order as the attribute names.
	 */
	public String[] getAttributeTypes();
}
