/*
 * Declares string property keys for a work item: state name, name, last update, initiator, mapping
 * level and id.
 */
package com.talbevel.ims.managedobject;

public interface WorkItem {
	
	public static final String STATE_NAME = "statename";
	public static final String NAME = "name";
	public static final String LAST_UPDATE = "lastupdate";
	public static final String INITIATED_BY = "initiator";
	public static final String MAPPING_LEVEL = "mappinglevel";
	public static final String ID = "id";
	
	
}
