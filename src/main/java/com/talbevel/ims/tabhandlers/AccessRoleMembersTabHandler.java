/*
 * Adds nothing to RoleMembersTabHandler except its own serialVersionUID.
 */
package com.talbevel.ims.tabhandlers;

public class AccessRoleMembersTabHandler extends RoleMembersTabHandler 
{
	private static final long serialVersionUID = -3296103079516005145L;
}
