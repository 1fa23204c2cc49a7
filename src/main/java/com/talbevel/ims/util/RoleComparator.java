package com.talbevel.ims.util;

import com.talbevel.llsdk6.imsapi.managedobject.Role;

import java.util.Comparator;

public class RoleComparator implements Comparator {

	protected static RoleComparator rc = null;

	private RoleComparator() {
	}

	/**
	 * Returns an instance of RoleComparator.
	 * 
	 * @return A RoleComparator object.
	 */
	public static synchronized RoleComparator getInstance() {
		if (rc == null)
			rc = new RoleComparator();
		return rc;
	}

	/**
	 * Compares the friendly names of two roles.
	 * 
	 * @param o1 A role object.
	 * @param o2 A role object.
	 * @return A positive integer if o1 is greater than o2, zero if equal, or negative if less.
	 * @exception ClassCastException
	 */
	public int compare(Object o1, Object o2) throws ClassCastException {
		// Orders roles by friendly name, ignoring case. Non-Role arguments throw
		// ClassCastException from these casts. Any other failure, such as a null name, is
		// swallowed and the two roles compare as equal.
		Role r1 = (Role) o1;
		Role r2 = (Role) o2;
		int diff = 0;

		try {
			diff = r1.getFriendlyName().compareToIgnoreCase(r2.getFriendlyName());
		} catch (Exception e) {
			if (e instanceof ClassCastException)
				throw (ClassCastException) e;
		}

		return diff;
	}

}
