/*
 * Adds to PolicyMarker a report of which kind of role policy a handler manages: admin, member or
 * owner.
 */
package com.talbevel.ims.tabhandlers;

public interface RolePolicyMarker extends PolicyMarker
{
	public boolean isAdminPolicy();

	public boolean isMemberPolicy();

	public boolean isOwnerPolicy();

}
