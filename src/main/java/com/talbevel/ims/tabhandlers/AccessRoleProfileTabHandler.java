/*
 * Extends RoleProfileTabHandler only with property-name constants (Name, Enabled, Description) and
 * its own serialVersionUID.
 */
package com.talbevel.ims.tabhandlers;

public class AccessRoleProfileTabHandler  extends RoleProfileTabHandler
{

    private static final long serialVersionUID = 7366343140791607047L;
    
    public static final String NAME			= "Name";
	public static final String ENABLED		= "Enabled";
    public static final String DESCRIPTION	= "Description";
}
