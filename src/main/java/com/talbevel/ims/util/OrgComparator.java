package com.talbevel.ims.util;

import com.talbevel.llsdk6.imsapi.managedobject.Organization;

import java.util.Comparator;

/**
 * This class is used to compare two Organization objects to see which one is
 * lexicongraphically greater than the other useing the getFriendlyName() method.
 */
public class OrgComparator implements Comparator {
	protected static OrgComparator rc = null;

	private OrgComparator() {
	}

	public static synchronized OrgComparator getInstance() {
		if (rc == null) {
			rc = new OrgComparator();
		}
		return rc;
	}

	public int compare(Object first, Object second) throws ClassCastException {
		Organization firstOrg = (Organization) first;
		Organization secondOrg = (Organization) second;
		int diff = 0;
		try {
			// Case-insensitive. A null name sorts before any non-null name. Any other exception
			// here other than ClassCastException yields 0, so the two sort as equal.
			String firstName = firstOrg.getFriendlyName();
			String secondName = secondOrg.getFriendlyName();
			if (firstName == null || secondName == null) {
				diff = (firstName == null ? 0 : 1) - (secondName == null ? 0 : 1);
			} else {
				diff = firstName.compareToIgnoreCase(secondName);
			}
		} catch (Exception e) {
			if (e instanceof ClassCastException) {
				throw (ClassCastException) e;
			}
		}

		return diff;
	}
}
