/*
 * Adds nothing to RoleMembersTabHandler; all behaviour is inherited.
 */
package com.talbevel.ims.tabhandlers;

public class AdminRoleMembersTabHandler extends RoleMembersTabHandler
{

	private static final long serialVersionUID = -7641570346298536135L;

	public AdminRoleMembersTabHandler()
	{
		super();
	}
}
