/*
 * Named string data fields on a workflow object: read one, or all as a map; set one, or set one
 * through the bulk variant.
 */
package com.talbevel.portal.service.workflow.core;

import java.util.Map;

public interface IDataAccessor {

	public String getDataField(String fieldName) throws WorkflowException;

	public void setDataField(String fieldName, String fieldValue) throws WorkflowException;

	public Map<String,String> getDataFields() throws WorkflowException;

	public void setBulkDataField(String fieldName, String fieldValue) throws WorkflowException;

}
