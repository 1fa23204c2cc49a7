package com.talbevel.ims.util;

import java.util.Vector;

/**
 * This Page interface is used to get the data for a page. This data
 * consists of a Vector of values that it requires to make this effective. Each Page
 * should be the size that was originally specified when creating the Pages.
 *
 */
public interface Page
{

    /**
     * The element type is left to the implementation.
     */
    public Vector getData();

	public boolean hasNextPage();

	public boolean hasPreviousPage();

    public Vector getPageDisplayHelper();

}
