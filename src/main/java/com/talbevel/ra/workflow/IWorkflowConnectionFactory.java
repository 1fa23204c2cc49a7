package com.talbevel.ra.workflow;

import com.talbevel.portal.service.workflow.core.IWorkflowService;

import javax.resource.cci.ConnectionFactory;

/**
 *
 * A workflow service that is also a JCA connection factory
 * handing out workflow connections.
 *
 */
public interface IWorkflowConnectionFactory extends IWorkflowService, ConnectionFactory {
}
