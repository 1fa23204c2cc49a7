/*
 * Search handler that ignores its filter data and always returns a new, empty Vector.
 */
package com.talbevel.ims.tabhandlers;

import java.util.HashMap;
import java.util.Vector;

public class JSPSearchHandler extends SearchHandlerBase
{
	private static final long serialVersionUID = -7419663935105703877L;

	public Object search(HashMap filterData) throws Exception
   {
      return new Vector();
   }
}
