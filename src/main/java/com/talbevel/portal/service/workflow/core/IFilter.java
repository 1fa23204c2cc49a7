/*
 * Composable filter whose and, or and not return combined filters.
 */
package com.talbevel.portal.service.workflow.core;

public interface IFilter {

	public IFilter and(IFilter other) throws WorkflowException;

	public IFilter or(IFilter other) throws WorkflowException;

	public IFilter not() throws WorkflowException;
}
