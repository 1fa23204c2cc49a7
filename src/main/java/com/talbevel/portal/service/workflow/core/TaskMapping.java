/*
 * Ties a task to a workflow process name through the task's "Config" linked data. One constructor
 * rebuilds the mapping from a linked-data dictionary by handing each dot-split key to the
 * inherited processLDEntry. The other constructor sets the task tag and process directly. clone
 * copies the participant policies, and persist writes back under the WORKFLOW_PROCESS tag.
 */
package com.talbevel.portal.service.workflow.core;

import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsimpl.managedobject.TaskImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.Iterator;

public class TaskMapping extends Mapping {
	private static final long serialVersionUID = -5713936180864549376L;
	public static final String LD_WFPROCESS_TAG = "WORKFLOW_PROCESS";
	private String taskTag;
	
	public TaskMapping(PropertyDict taskLinkedData)
	{
			super("");
			// Entries are read only when the dictionary holds the bare WORKFLOW_PROCESS key;
			// otherwise the mapping keeps the empty process name. A key such as
			// "WORKFLOW_PROCESS.pp.approvers.rd.group" is passed as five parts.
			if (taskLinkedData != null && taskLinkedData.containsKey(LD_WFPROCESS_TAG))
			{
				Iterator i = taskLinkedData.keySet().iterator();
				while (i.hasNext())
				{
					String key = (String)i.next();
					processLDEntry(key.split("\\."), taskLinkedData.getString(key), LD_WFPROCESS_TAG);
				}
			}
	}

	
	public String getMappingTag() {
		return LD_WFPROCESS_TAG;
	}
	
	public String getTaskTag()
	{
		return taskTag;
	}

	
	public void setTaskTag(String tagTag)
	{
		this.taskTag = tagTag;
	}
	
	
	public TaskMapping(String taskTag, String workflowProcess)
	{
		super(workflowProcess);
		this.taskTag = taskTag;
	}
	
	public String toString()
	{
		return ("Workflow mapping for task "+taskTag);
	}
	
	public Object clone()
	{
		// The new instance starts with no policies, so copyParticipantPolicies must run before it
		// is returned.
		Mapping newMapping = new TaskMapping(taskTag, workflowProcess);
		copyParticipantPolicies(newMapping);
		return newMapping;
	}
	
	public void persist(Task task) throws Exception
	{
		// The cast needs a TaskImpl; any other Task implementation throws ClassCastException.
		PropertyDict ldDict = ((TaskImpl)task).getLinkedDataDict("Config");
		persist(ldDict, LD_WFPROCESS_TAG);
	}
	public static String getWorkflowProcess(TaskImpl task) {
		String processName = null;
		// Returns null when the task has no "Config" data, when the key is absent, or when
		// SmApiException is thrown.
		try {
			Hashtable ht = task.getLinkedData("Config");
			if(ht!=null)
				processName = (String)(ht.get(LD_WFPROCESS_TAG));
		} catch (SmApiException e) {
		}
		return processName;
	}

	/**
	 * processes a linkeddata entry
	 * @param ldKey the linked data key, split by '.'
	 * @param ldValue the linked data value
	 */
	public void processLDEntry(String[] ldKey, String ldValue) {
		processLDEntry(ldKey, ldValue, LD_WFPROCESS_TAG);
	}
}
