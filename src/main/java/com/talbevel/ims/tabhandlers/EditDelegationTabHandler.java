/*
 * Tab handler that adds nothing to TabHandlerBase but a serial version number.
 */
package com.talbevel.ims.tabhandlers;

public class EditDelegationTabHandler extends TabHandlerBase
{
	private static final long serialVersionUID = -7176606883662427185L;
	
	public EditDelegationTabHandler()
	{
		super();
	}
	
} /* End of EditDelegationTabHandler */
