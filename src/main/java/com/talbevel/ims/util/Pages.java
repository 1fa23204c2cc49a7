package com.talbevel.ims.util;

import com.talbevel.ims.ResultSet;
import com.talbevel.ims.task.MOContainer;

/**
 * This interface is used to provide IMS the required functionality to have a
 * paged result. During the course of an activity and this paged result,
 * additions and deletions will happen to the underlying groups of managed objects that
 * participate in the result. Thuse part of this interface will provide the means to
 * re-sort part of the result.
 *
 */
public interface Pages
{

	/**
	 * Every navigation and count method may throw, so callers must handle failures of the
	 * underlying source.
	 */
	public Page getNextPage()
    throws Exception;

	public Page getPreviousPage()
    throws Exception;

    public Page getPage(int index)
    throws Exception;

    public int getLastPageNumber()
    throws Exception;

    public int getNumberOfResults()
    throws Exception;

    public void reSortWithAddition()
    throws Exception;

	/**
	 * Sets the number of entries each Page is expected to hold.
	 */
	public void setPageSize(int pageSize);

	public int getPageSize();

    public void addMOContainer(MOContainer mogcontainer, int paramNum)
    throws Exception;

    public void addResultSet(ResultSet rs, int paramNum)
    throws Exception;
}
