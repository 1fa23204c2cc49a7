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
			// Case-insensitive. Any exception here other than ClassCastException, such as one from
			// a null name, yields 0, so the two sort as equal.
			diff = firstOrg.getFriendlyName().compareToIgnoreCase(
					secondOrg.getFriendlyName());
		} catch (Exception e) {
			if (e instanceof ClassCastException) {
				throw (ClassCastException) e;
			}
		}

		return diff;
	}
}
