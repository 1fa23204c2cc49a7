package com.talbevel.ims.util;

import com.talbevel.ims.ResultSet;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.task.MOContainer;

import java.util.Vector;

/**
 * This is a implementation of the pages concept, which uses data from the
 * results of the MO Container. One should use one of the constructors to instantiate
 * the new object, then use the methods declared in the Pages to traverse the pages.
 * @see com.talbevel.ims.util.Pages
 * @see com.talbevel.ims.util.Page
 * @see com.talbevel.ims.util.PageDisplayHelper
 */
public class IMPages implements Pages
{
    public static int DEFAULT_PAGE_SIZE = 20;
    //list of MO relations, in object form
    protected Vector searchResult = null;
    //true if a result set was too big; an error is thrown when results are requested
    protected boolean hasError = false;
    //size of a page
    protected int pageSize = DEFAULT_PAGE_SIZE;
    //parameters for sorting
    protected String sortParameter = null;
    //members to serve as a memory
    protected MOContainer originalContainer1 = null;
    protected MOContainer originalContainer2 = null;
    protected ResultSet originalResSet1 = null;
    protected ResultSet originalResSet2 = null;
    //page information
    private int currentPageNumber = 0;
    private int lastPageNumber = 0;

    /**
    * @param moc1 - the MO Container containing the results.
    * @param pageSize - the size of a page. Default is 20.
    * @throws Exception
    */
    public IMPages(MOContainer moc1, int pageSize) throws Exception
    {
       this(moc1, null, null, null, pageSize, false);
    }

    /**
    * @param resSet1 - a ResultSet containing the results.
    * @param pageSize - the size of a page. Default is 20.
    * @throws Exception
    */
    public IMPages(ResultSet resSet1, int pageSize) throws Exception
    {
       this(null, null, resSet1, null, pageSize, false);
    }

    /**
    * @param moc1 - the MO Container containing the results.
    * @throws Exception
    */
    public IMPages(MOContainer moc1) throws Exception
    {
       this(moc1, null, null, null, DEFAULT_PAGE_SIZE, false);
    }

    /**
    * @param resSet1 - a ResultSet containing the results.
    * @throws Exception
    */
    public IMPages(ResultSet resSet1) throws Exception
    {
       this(null, null, resSet1, null, DEFAULT_PAGE_SIZE, false);
    }

    /**
    * With multiple parameters, the results of scoping should all be collected into a page
    * @param moc1 - the first MO Container containing the results.
    * @param moc2 - the second MO Container containing the results.
    * @param resSet1 - the first ResultSet containing the results.
    * @param resSet2 - the second ResultSet containing the results.
    * @param pageSize - the size of a page. Default is 20.
    */
   public IMPages(
      MOContainer moc1,
      MOContainer moc2,
      ResultSet resSet1,
      ResultSet resSet2,
      int pageSize)
   {
       this(moc1, moc2, resSet1, resSet2, pageSize, true);
   }

   /**
    * @param moc1 - the MO Container containing the results.
    * @param resSet1 - the ResultSet containing the results.
    * @param pageSize - the size of a page. Default is 20.
    */
   public IMPages(
      MOContainer moc1,
      ResultSet resSet1,
      int pageSize)
   {
       this(moc1, null, resSet1, null, pageSize, false);
   }
	/*
    * With multiple parameters, the results of scoping should all be collected into a page
	* @param moc1 - the first MO Container containing the results.
	* @param moc2 - the second MO Container containing the results.
	* @param resSet1 - the first ResultSet containing the results.
	* @param resSet2 - the second ResultSet containing the results.
	* @param pageSize - the size of a page. Default is 20.
	* @param combineScoping - true to add the result sets even when a container was given.
	*/
	protected IMPages(
	  MOContainer moc1,
	  MOContainer moc2,
	  ResultSet resSet1,
	  ResultSet resSet2,
	  int pageSize,
	  boolean combineScoping)
	{
		TheContainer.logDebugMessage("Creating pages");
		this.pageSize = pageSize;
		this.searchResult = new Vector();

		boolean setRelationAlready = false;

		if(moc1 != null)
		{
			this.originalContainer1 = moc1;
			this.searchResult.addAll(moc1.getCurrentValues());
			setRelationAlready = true;
		}

		if(moc2 != null)
		{
			this.originalContainer2 = moc2;
			if(searchResult.size() == 0)
				searchResult.addAll(moc2.getCurrentValues());
			else
				addToResults(moc2.getCurrentValues());

			setRelationAlready = true;
		}

		//combine the scoping results with results from relation
		if ((resSet1 != null) && (combineScoping || !setRelationAlready))
		{
			this.originalResSet1 = resSet1;
			if(resSet1.isTooBig())
				hasError = true;
			else
			{
				if(searchResult.size() == 0)
					searchResult.addAll(resSet1.getRows());
				else
					addToResults(resSet1.getRows());
			}
		}

		//combine the scoping results with results from relation
		if ((resSet2 != null) && (combineScoping || !setRelationAlready))
		{
			this.originalResSet2 = resSet2;
			if(resSet2.isTooBig())
				hasError = true;
			else
			{
				if(searchResult.size() == 0)
					searchResult.addAll(resSet2.getRows());
				else
					addToResults(resSet2.getRows());
			}
		}

		//sort.
		sortResult();

		//number of pages, page numbers
		updateSizes();
	}
	/**
	* Use it to set the page size
	* @param pageSize - new size of the page. Default is 20.
	*/
	public void setPageSize(int pageSize)
	{
		this.pageSize = pageSize;
		this.updateSizes();
	}
	/**
	* Use it to retrieve the current size restriction for a page.
	* @return - the maximum number of results per page.
	*/
	public int getPageSize()
	{
		return this.pageSize;
	}
	/**
	* Use it to set the sort parameter
	* @param sortParameter - the column name of the data, by which the data should be sorted.
	*/
	public void setSortParameter(String sortParameter)
	{
	    this.sortParameter = sortParameter;
	    this.sortResult();
	}
	/**
	* Use it to retrieve the current sort parameter.
	* @return - the current sort parameter.
	*/
	public String getSortParameter()
	{
		return sortParameter;
	}
	/**
	* Use it to retrieve the next page, if any.
	* In case the page is not available, like after the last page, an exception will be thrown.
	* @return - the next page, according to the current default size of the page.
	*/
	public Page getNextPage() throws Exception
	{
		TheContainer.logDebugMessage("Pages.getNextPage. Current Page: " + currentPageNumber);
		return this.getPage(currentPageNumber + 1);
	}
	/**
	* Use it to retrieve the previous page, if any.
	* Before the first page, the first page is returned.
	* @return - the previous page, according to the current default size of the page.
	*/
	public Page getPreviousPage() throws Exception
	{
		TheContainer.logDebugMessage("Pages.getPreviousPage. Current Page: " + currentPageNumber);
		return this.getPage(currentPageNumber - 1);
	}
	/** Use it to retrieve the page number you need, if any.
	* In case the page is not available, like a number higher than the last page, an exception will be thrown.
	* Numbers below 1 return the first page.
	* @param number - the number of the page that you want to retrieve.
	* @return - the requested page, according to the current default size of the page.
	  */
	public Page getPage(int number) throws Exception
	{
		this.checkError();
		TheContainer.logDebugMessage("Pages.getPage " + number+ " & Current Page: " + currentPageNumber);
		IMPage page = null;
		Vector pageHelper = new Vector();

		int totalRelations = searchResult.size();

		if(number <= 1)
		{
			this.currentPageNumber = 1;
			//one page only
			if(totalRelations <= this.getPageSize())
			{
				TheContainer.logDebugMessage("Pages.getPage - only one page available");
				buildPageHelper(pageHelper, 0, this.searchResult.size());
				page = new IMPage(this.searchResult, pageHelper);
			}
			else
			{
				TheContainer.logDebugMessage("Pages.getPage - return first page");
				buildPageHelper(pageHelper, 0, this.getPageSize());
				page = new IMPage(this.searchResult.subList(0, this.getPageSize()), pageHelper);
				page.setHasNextPage(true);
			}
		}
		else if(number > this.lastPageNumber)
		{
			TheContainer.logDebugMessage("Page " + number + " exceeds the max of " + this.lastPageNumber +" pages");
			//the requested page is out of range, an exception will be thrown.
			IMSException imsx = new IMSException();
			Object[] params = { new Integer(number), new Integer(this.lastPageNumber)};
			imsx.addUserMessage("2031", params);
			throw imsx;
		}
		else if(number < this.lastPageNumber)
		{
			this.currentPageNumber = number;
			TheContainer.logDebugMessage("Pages.getPage - return page from the middle");
			int startIndex = (this.getPageSize() * (number - 1));
			int endIndex = startIndex + this.getPageSize();
			buildPageHelper(pageHelper, startIndex, endIndex);
			page = new IMPage(this.searchResult.subList(startIndex, endIndex), pageHelper);
			page.setHasNextPage(true);
			page.setHasPreviousPage(true);
		}
		else
		{
			this.currentPageNumber = number;
			TheContainer.logDebugMessage("Pages.getPage - return the last page");
			int startIndex = (this.getPageSize() * (number - 1));
			int endIndex = totalRelations;
			buildPageHelper(pageHelper, startIndex, endIndex);
			page = new IMPage(this.searchResult.subList(startIndex, endIndex), pageHelper);
			page.setHasPreviousPage(true);
		}

		return page;
	}

	protected void buildPageHelper(Vector pageHelper, int startIndex, int endIndex)
	{
		PageDisplayHelper pdh = null;
		Object obj = null;
		for(int indx = startIndex; indx < endIndex; indx ++)
		{
			pdh = new PageDisplayHelper();
			obj = this.searchResult.elementAt(indx);
			if(this.originalContainer1 != null)
			{
				if(originalContainer1.getCurrentValues().contains(obj))
					pdh.setCurrent(0, true);

				if(originalContainer1.getAdditions().contains(obj))
					pdh.setAddition(0, true);

				if(originalContainer1.getDeletions().contains(obj))
					pdh.setDeletion(0, true);

				if(originalContainer1.getNewCurrentValues().contains(obj))
					pdh.setUpdate(0, true);
			}

			if(this.originalResSet1 != null)
			{
				if(originalResSet1.getRows().contains(obj))
					pdh.setScoping(0, true);
			}

			if(this.originalContainer2 != null)
			{
				if(originalContainer2.getCurrentValues().contains(obj))
					pdh.setCurrent(1, true);

				if(originalContainer2.getAdditions().contains(obj))
					pdh.setAddition(1, true);

				if(originalContainer2.getDeletions().contains(obj))
					pdh.setDeletion(1, true);

				if(originalContainer2.getNewCurrentValues().contains(obj))
					pdh.setUpdate(1, true);
			}

			if(this.originalResSet2 != null)
			{
				if(originalResSet2.getRows().contains(obj))
					pdh.setScoping(1, true);
			}

			pageHelper.add(pdh);
		}
	}
	/** Use it to retrieve the last page number.
	 * @return - the last page number.
	 */
	public int getLastPageNumber() throws Exception
	{
		return this.lastPageNumber;
	}
	/** Use it to retrieve the number of results that it works with currently.
	 * @return - the number of results on all pages.
	 */
	public int getNumberOfResults() throws Exception
	{
		this.checkError();
		return this.searchResult.size();
	}

	/**
	* This will be used WITHIN the session, where the pages manipulates an MO Container.
	* The additions of the MO Containers are put into the existing results,
	* which are then sorted again and the page numbers updated.
	*/
	public void reSortWithAddition() throws Exception
	{
		this.checkError();

		if(this.originalContainer1 != null)
			this.addToResults(originalContainer1.getAdditions());

		if(this.originalContainer2 != null)
			this.addToResults(originalContainer2.getAdditions());

		this.sortResult();
		this.updateSizes();
	}

	//sort the result
	private void sortResult()
	{
		try
		{
			this.searchResult = SortMethods.sortVector(this.searchResult, this.sortParameter);
		}
		catch(Exception e)
		{
			TheContainer.logDebugMessage("Failed to sort pages");
			TheContainer.logDebugThrowable(e);
		}
	}

	//add a vector of Data Objects to the existing results.
	protected void addToResults(Vector toAdd)
	{
		for(int ii=0; ii < toAdd.size(); ii ++)
		{
			Object obj = toAdd.elementAt(ii);
			if(!this.searchResult.contains(obj))
				this.searchResult.add(obj);
		}
	}
	// check flags and if something is not OK, throw appropriate exception
	private void checkError() throws IMSException
	{
		if(hasError)
		{
			TheContainer.logDebugMessage("Paging error");
			IMSException imsx = new IMSException();
			Object [] params = new Object[0];
			imsx.addUserMessage("2030", params);
			throw imsx;
		}
	}

	//update the sizes and numbers parameters
	protected final void updateSizes()
	{
		int searchResSize = this.searchResult.size();
		if(searchResSize == 0)
		{
			this.currentPageNumber = 0;
			this.lastPageNumber = 0;
		}
		else
		{
			if(this.getPageSize()>0 && (this.getPageSize() < searchResSize))
			{
				int numOfCompletePages = searchResSize/this.getPageSize();
				if(numOfCompletePages * this.getPageSize() >= searchResSize)
				{
					this.lastPageNumber = numOfCompletePages;
				}
				else
					this.lastPageNumber = numOfCompletePages + 1;
			}
			else
				this.lastPageNumber = 1;

			//check what is the current page
			if(this.currentPageNumber > this.lastPageNumber)
				this.currentPageNumber = 0;
		}

		TheContainer.logDebugMessage("# of pages: " + this.lastPageNumber + "  # of results: " + searchResSize);
	}

	/**
	* Use it when you combine different source information that should be
	* stored and combined into one list.
	* @param moc - the MO Container containing information.
	* @param moOrder - the identifier for that piece of information out of all of them
	* (0 or 1 maximum). Should be 0 if it's the only one of a kind.
	* @throws Exception
	*/
	public void addMOContainer(MOContainer moc, int moOrder) throws Exception
	{
		if(moOrder == 0)
		{
			if(originalContainer1 == null)
			{
				originalContainer1 = moc;
			}
			else
				throw new Exception("The container " + moOrder + " is already set");
		}
		else if(moOrder == 1)
		{
			if(originalContainer2 == null)
			{
				originalContainer2 = moc;
			}
			else
				throw new Exception("The container " + moOrder + " is already set");
		}
		else
			throw new Exception(moOrder + " is invalid value. Must be 0 or 1.");
	}

	/**
	* @param resSet - the ResultSet containing the results.
	* @param order - the slot for the result set (0 or 1).
	* @throws Exception
	*/
	public void addResultSet(ResultSet resSet, int order) throws Exception
	{
		if(order == 0)
		{
			if(originalResSet1 == null)
			{
				originalResSet1 = resSet;
			}
			else
				throw new Exception("The result set " + order + " is already set");
		}
		else if(order == 1)
		{
			if(originalResSet2 == null)
			{
				originalResSet2 = resSet;
			}
			else
				throw new Exception("The result set " + order + " is already set");
		}
		else
			throw new Exception(order + " is invalid value. Must be 0 or 1.");
	}
}
