/*
 * Serializable value holder for one attribute change: its name, old and new values, a type string
 * and extra information, all set once in the constructor and then only read through getters.
 */
package com.talbevel.ims.statusDetail;

import java.io.Serializable;

public class StatusAttribute implements Serializable
{
	public static final String STATUS_NEW = "NEW";
	public static final String STATUS_OLD = "OLD";
	
	private String attrname;
	private Object oldValue;
	private Object newValue;
	private String type;
	private String additionalInfo;
	
	/**
	 * Arguments are stored as given, with no checks, so any of them may be null.
	 */
	public StatusAttribute(String attrName, Object oldValue, Object newValue, String type, String additionalInfo)
	{
		this.attrname = attrName;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.type = type;
		this.additionalInfo = additionalInfo;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public String getAttrname() {
		return attrname;
	}

	public Object getNewValue() {
		return newValue;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public String getType() {
		return type;
	}
	
	
}
