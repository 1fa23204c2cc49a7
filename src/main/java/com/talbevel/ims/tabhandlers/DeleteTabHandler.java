/*
 * Contract for handlers that queue managed objects for deletion, singly or as a Vector, and report
 * what is queued.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

import java.util.Vector;

public interface DeleteTabHandler
{
	public void deleteResource(ManagedObject obj) throws Exception;

	public void deleteResource(Vector objects) throws Exception;

	public Vector getDeletedResources() throws Exception;

}	/* End of DeleteTabHandler */
