/*
 * IMSException subtype built with no messages, or with one message formatted from a bundle key and
 * parameters.
 */
package com.talbevel.ims.exception;

public class WorkflowOperationException extends IMSException {

	private static final long serialVersionUID = -230868472803995717L;

	public WorkflowOperationException() {}

	public WorkflowOperationException(String key, Object[] param) {
		super(key, param);
	}
}
