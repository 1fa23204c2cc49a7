/*
 * Holds one request parameter broken into its parts: name, action, attribute, value, and up to two
 * index/mod-key pairs. Strings default to empty and both indexes to -1 until set. Both mod-key
 * setters store the bare prefix when the key starts with a known one, so callers can compare
 * against the fixed values "add", "remove" and so on.
 */
package com.talbevel.ims.tabhandlers;

/**
 * RawData contains the parameter name, the action, index, modKey, and value for a parameter. RawData is used within RawDataCollection.
 * Known mod key prefixes (add, remove, modify, currentvalue, roleactions, approveactions, rejectactions) are normalized.
 * If the parameter does not have an index, -1 is used.
 *
 */
public class RawData {

    private String _paramName = "";
    private String _action = "";
    /**
     * -1 means the parameter had no index. RawDataCollection.sortRawData therefore groups all
     * unindexed entries under that one key.
     */
    private int _index = -1;
    private int _secondIndex = -1;
    private String _modKey = "";
	private String _secondModKey = "";	
    private String _value = "";
    private String _attribute = "";

	public RawData () {
	
	}

	public void setAction(String action) {
		_action = action;
	}

	public void setParamName(String name) {
		_paramName = name;
	}

	public void setIndex(int index) {
		_index = index;
	}
	
	public void setSecondIndex(int index) {
		_secondIndex = index;
	}	

	/**
	 * The prefixes are tested in the order shown and the first match wins. For example, "modify3"
	 * is stored as "modify" and "roleactions_x" as "roleactions", while a key with no known prefix
	 * is kept as given. A null key throws NullPointerException from startsWith.
	 */
	public void setModKey(String key) {
	
		if (key.startsWith("add"))
			_modKey = "add";
		else if (key.startsWith("remove"))
			_modKey = "remove";
		else if (key.startsWith("modify"))
			_modKey = "modify";
		else if (key.startsWith("currentvalue"))
			_modKey = "currentvalue";
		else if (key.startsWith("roleactions"))
			_modKey = "roleactions";
		else if (key.startsWith("approveactions"))
			_modKey = "approveactions";
		else if (key.startsWith("rejectactions"))
			_modKey = "rejectactions";
		else
		_modKey = key;

	}

	public String getSecondModKey() {
		return _secondModKey;
	}
	
	public int getSecondIndex() {
		return _secondIndex;
	}
		

	/**
	 * Uses the same prefix mapping as setModKey, but writes to the separate second mod key, so the
	 * two keys never affect each other.
	 */
	public void setSecondModKey(String key) {
	if (key.startsWith("add"))
		_secondModKey = "add";
	else if (key.startsWith("remove"))
		_secondModKey = "remove";
	else if (key.startsWith("modify"))
		_secondModKey = "modify";
	else if (key.startsWith("currentvalue"))
		_secondModKey = "currentvalue";
	else if (key.startsWith("roleactions"))
		_secondModKey = "roleactions";
	else if (key.startsWith("approveactions"))
		_secondModKey = "approveactions";
	else if (key.startsWith("rejectactions"))
		_secondModKey = "rejectactions";
	else
		_secondModKey = key;
	}

	public String getAction() {
		return _action;
	}

	public String getParamName() {
		return _paramName;
	}

	public int getIndex() {
		return _index;
	}

	public String getModKey() {
		return _modKey;
	}

	public void setValue(String value) {
		_value = value;
	}

	public String getValue() {
		return _value;
	}
	
	public void setAttribute(String value) {
		_attribute = value;
	}

	public String getAttribute() {
		return _attribute;
	}


	public String toString() {
		return "Specific Param: " + _paramName + " MODKEY " + _modKey +  "index " +_index + " Action " + _action + " attribute " + _attribute + " SecondModKey " + _secondModKey+ " Second Index " + _secondIndex;
	}

}
