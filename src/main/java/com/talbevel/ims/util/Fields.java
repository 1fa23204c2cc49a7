/*
 * Keeps two-way lookups between physical attribute names and display names, plus legacy aliases,
 * for pages that show user-configured fields. Entries arrive through addField, optionally screened
 * by a Filter on the multi-valued flag. Display names are kept both in insertion order and sorted,
 * and a legacy alias must be added after its physical field.
 */
package com.talbevel.ims.util;

import com.talbevel.llsdk6.imsapi.metadata.AttributeDetails;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This class implements a convenient container class to provide user configured
 * fields for use by the Page Manager, PageElement, and possibly someday, the Directory
 * class.
 */
public class Fields {
	
	public static class Filter {
		public boolean include(AttributeDetails attr) {
			return true;
		}
	}
	
	public static class SingleValueFilter extends Filter {
		public boolean include(AttributeDetails attr) {
			return (! attr.isMultiValued());
		}
	}
	
	public static class MultiValueFilter extends Filter {
		public boolean include(AttributeDetails attr) {
			return attr.isMultiValued();
		}
	}
	
	/**
	 * Kept in insertion order and may hold the same display name more than once, unlike the sorted
	 * displayToPhysical keys.
	 */
	private Vector		displayNames		= new Vector();
	private Map			physicalToDisplay	= new HashMap();
	private Map			displayToPhysical	= new TreeMap();
	private Map			legacyToPhysical	= new HashMap(); //to dealwith legacy filters.
	private boolean containsLegacyFields	= false; //to find out legacy filters are present.
		
	public boolean isLegacyFieldsPresent(){
		return containsLegacyFields;
	}

	public void addField(AttributeDetails attr, Filter filter, boolean useWellKnowns) {
		// A null filter includes the attribute. When both the physical and the well-known name are
		// added, they share one display name, so displayToPhysical ends up pointing at the
		// well-known name and displayNames holds that name twice.
		if(filter == null || filter.include(attr)) {
			if (!StringUtil.isEmpty(attr.getPhysicalName()))
				addField(attr.getPhysicalName(), attr.getDisplayName());

			if (useWellKnowns && !StringUtil.isEmpty(attr.getWellKnownAttr()))
				addField(attr.getWellKnownAttr(), attr.getDisplayName());
		}
	}

	public void addField(String physical) {
		addField(physical, physical);
	}

	public void addField(String physical, String displayName) {
		this.displayNames.add(displayName);
		physicalToDisplay.put(physical, displayName);
		displayToPhysical.put(displayName, physical);
	}
	public void addLegacyField(String legacy, String physical) {
		containsLegacyFields = true;
		// If the physical name was never added, the legacy name maps to a null display name.
		// Legacy names never enter displayToPhysical, so they stay out of the field list and
		// count.
		String displayName = (String)physicalToDisplay.get(physical);
		physicalToDisplay.put(legacy, displayName);
		legacyToPhysical.put(legacy, physical);
	}

	public void removeField(String physical, String displayName) {
		// Vector.remove drops only the first matching display name, and legacy aliases that point
		// at this field are left in place.
		this.displayNames.remove(displayName);
		physicalToDisplay.remove(physical);
		displayToPhysical.remove(displayName);
	}

	public String convertDisplayToPhysical(String displayName) {
		String physical = (String)this.displayToPhysical.get(displayName);
		return(physical);
	}

	public String convertPhysicalToDisplay(String physical) {
		return((String)this.physicalToDisplay.get(physical));
	}

	public Collection getFieldList() {
		// Returns the live sorted key view, not a copy. getFieldMap returns a copy instead.
		return(this.displayToPhysical.keySet());
	}
	
	public Collection getFieldListUnsorted() {
		return(this.displayNames);
	}

	public Map getFieldMap() {
		return new TreeMap(this.displayToPhysical);
	}

	public int getFieldCount() {
		return(this.displayToPhysical.keySet().size());
	}
	
	/**
	 * Resolves a legacy search field name to its physical name, or returns
	 * the given name if it is not a known legacy field.
	 */
	public String resolveLegacySearchField(String legacyName) {
		String val = (String)legacyToPhysical.get(legacyName);
		if(StringUtil.isEmpty(val))
			return legacyName;
		return val;
	}
	
	public void clear() {
		containsLegacyFields = false;
		displayNames.clear();
		displayToPhysical.clear();
		physicalToDisplay.clear();
		legacyToPhysical.clear();
	}
	
}
