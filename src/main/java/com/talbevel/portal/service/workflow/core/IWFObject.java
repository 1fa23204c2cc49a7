/*
 * Shared identity for serializable workflow objects: owning session, id, name, description and
 * numeric type code.
 */
package com.talbevel.portal.service.workflow.core;

import java.io.Serializable;

public interface IWFObject extends Serializable {

	public IWFSession getSession() throws WorkflowException;

	public IWFObjectId getId() throws WorkflowException;

	public String getName() throws WorkflowException;

	public String getDescription() throws WorkflowException;

	public int getType() throws WorkflowException;

}
