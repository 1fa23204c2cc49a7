package com.talbevel.ims.tabhandlers;

import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;

/*
 * Interface that extensions of the Search Handler can implement to supply an additional filter.
 */

public interface SpecificSearchFilter 
{

	/*
	 * Gets GenericAttributeFilter
	 */
	GenericAttributeFilter getSearchSpecificFilter() throws Exception;

}
