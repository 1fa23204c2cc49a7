package com.talbevel.portal.service.workflow.core;

import java.util.Comparator;
import java.util.List;

/**
 * @class IWFObjectList
 *
 * 	Provides a filtered list of WFObjects of the requested type
 *
 */
public interface IWFObjectList {

	/**
	 * Each query takes a filter, usually built from IFilterFactory, and a comparator that sets the
	 * order of the returned list.
	 */
	public List<IWorkItem> getWorkItems(IFilter filter, Comparator<IWorkItem> sorter) throws WorkflowException;

	public List<IProcessInstance> getProcessInstances(IFilter filter, Comparator<IProcessInstance> sorter) throws WorkflowException;

	public List<IProcessDefinition> getProcessDefinitions(IFilter filter, Comparator<IProcessDefinition> sorter) throws WorkflowException;

}
