package com.talbevel.ims.util;

import java.util.List;
import java.util.Vector;

/**
	* This class extends the Page interface to
	* provide a wrapper to the array of User objects
	* retrieved from an IMS paged search and the controls
	* to fetch the next and previous pages.
	*
	*/
public class IMPage implements Page
{
	private Vector pageData = null;
	private boolean hasNext = false;
	private boolean hasPrev = false;
	private Vector valueDescriptions = null;

	/**
	 * Package-private. The list's elements are copied into a new Vector, so later changes to the
	 * list do not show here. The descriptions are kept as given.
	 */
	IMPage(List page, Vector descriptions)
	{
		pageData = new Vector(page);
		valueDescriptions = descriptions;
	}

/**
	* Get the page's data
	* @return Vector the results
	*/
	public Vector getData( )
	{
		// Returns the internal Vector, so changes made by the caller alter this page.
		return pageData;
	}

	/**
	* Check for the existence of a next page
	* @return boolean true if there is a next page, otherwise false
	*/
	public boolean hasNextPage( )
	{
		return hasNext;
	}

	/**
	* Check for the existence of a previous page
	* @return boolean true if there is a previous page, otherwise false
	*/
	public boolean hasPreviousPage( )
	{
		return hasPrev;
	}

	/**
	 * Both flags stay false until set.
	 */
	protected void setHasNextPage(boolean flag)
	{
		hasNext = flag; 
	}

	protected void setHasPreviousPage(boolean flag)
	{
		hasPrev = flag;
	}

	/**
	* Get the names of the data fields to be used for display purposes
	* @return Vector the names of the fields
	*/
	public Vector getPageDisplayHelper( )
	{
		return valueDescriptions;
	}

}
