/*
 * An object profile tab for accounts that differs from ObjectProfileTabHandler only by always
 * answering true to requiresNestedTEWS.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;

public class AccountObjectProfileTabHandler
	extends ObjectProfileTabHandler
{

	private static final long serialVersionUID = -1470221869373877214L;

	public AccountObjectProfileTabHandler()
	{
		super();
	}
	
	public boolean requiresNestedTEWS(TabHandlerMetaDataContext mdcontext)
	{
		return true;
	}
}
