package com.talbevel.rtl.util.obj;

import java.util.List;

/**
 * Interface used to do "sliced" list responses.
 */
public interface ListSlice extends List
{
	/**
	 * Gets the total size of the list before slicing
	 * @return int
	 */
	int getTotal();

	/**
	 * Sets the total list size.
	 * @param total 
	 */
	void setTotal(int total);

	/**
	 * Gets the user cookie
	 * @return Object
	 */
	Object getCookie();

	/**
	 * Sets the user cookie
	 * @param cookie Object to be passed back to the application
	 */
	void setCookie(Object cookie);
	
}
