/*
 * Raw tab data that also collects string key/value filter pairs in a map, returning the entry
 * under Filter.0.Value as its extended value.
 */
package com.talbevel.ims.tabhandlers;

import java.util.HashMap;

public class ExtRawData extends RawData {
	
	
	private HashMap filterData = null;
	
	public ExtRawData() {
		filterData = new HashMap();
	}

	public void add(String key, String value) {
		filterData.put(key, value);
	}
	
	public HashMap getFilterData() {
		return filterData;
	}

	public String getExtValue() {
		return (String)filterData.get("Filter.0.Value");
	}
}
