/*
 * Search handler that declares the key names Title, URL and AcceptButtonLabel; its search ignores
 * the filter data and always returns null.
 */
package com.talbevel.ims.tabhandlers;

import java.util.HashMap;

public class EULASearchHandler extends SearchHandlerBase
{

	private static final long serialVersionUID = 6085416141384159285L;
	
	public static final String TITLE = "Title";
	public static final String URL = "URL";
	public static final String ACCEPTBUTTONLABEL = "AcceptButtonLabel";

	public EULASearchHandler()
	{
		super();
	}

	
	public Object search(HashMap filterData) throws Exception
	{
		return null;
	}
	
	
}
