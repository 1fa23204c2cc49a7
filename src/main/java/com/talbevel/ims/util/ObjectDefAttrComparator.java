package com.talbevel.ims.util;

import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;

import java.util.Comparator;

/**
 * This class is used to compare two ImsManagedObjectAttrDefinition to see which
 * one is lexicographically greater than the other using the getDisplayName()
 * method.
 */
public class ObjectDefAttrComparator implements Comparator {
	/**
	 * One shared instance; the comparator holds no state.
	 */
	protected static ObjectDefAttrComparator tc = null;

	private ObjectDefAttrComparator() {
	}

	/**
	 * instantiate the only instance of this compare.
	 */
	public static synchronized ObjectDefAttrComparator getInstance() {
		if (tc == null) {
			tc = new ObjectDefAttrComparator();
		}
		return tc;
	}

	/**
	 * compare method to compare the passed in ImsManagedObjectAttrDefinition
	 * using the getDisplayName() method.
	 * 
	 * @param first
	 *            first ImsManagedObjectAttrDefinition to be compared
	 * @param second
	 *            second ImsManagedObjectAttrDefinition to be compared
	 * @return a negative value if first is less than second, 0 if
	 *         first is same as second, a positive value if first is greater than second
	 */
	public int compare(Object first, Object second) throws ClassCastException {
		ImsManagedObjectAttrDefinition firstAttr = (ImsManagedObjectAttrDefinition) first;
		ImsManagedObjectAttrDefinition secondAttr = (ImsManagedObjectAttrDefinition) second;

		// Case-sensitive String order, so "Zip" sorts before "age". A null display name throws
		// NullPointerException, and a wrong type throws ClassCastException.
		return firstAttr.getDisplayName().compareTo(secondAttr.getDisplayName());
	}
}
