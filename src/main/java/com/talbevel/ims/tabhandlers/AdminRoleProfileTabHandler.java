/*
 * Adds nothing to RoleProfileTabHandler; all behaviour is inherited.
 */
package com.talbevel.ims.tabhandlers;

public class AdminRoleProfileTabHandler extends RoleProfileTabHandler
{


	private static final long serialVersionUID = -2628464896023201553L;

	public AdminRoleProfileTabHandler()
	{
		super();
	}

}
