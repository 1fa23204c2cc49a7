/*
 * Binds a workflow process to an event name and tab tag, optionally flagged as a task event. The
 * event name is the linked-data root key when the mapping is saved to a dictionary or to a tab's
 * "Config" linked data, and when entries are read back through processLDEntry. One persist
 * overload takes an explicit root instead, and that root is not the one processLDEntry reads
 * under.
 */
package com.talbevel.portal.service.workflow.core;

import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.metadata.Tab;

public class EventMapping extends Mapping {

	private static final long serialVersionUID = -6009796037574191900L;

	private String eventName;
	private String tabTag;
	private boolean isTaskEvent = false;

	public EventMapping(String tabTag, String event, String process) {
		super(process);
		this.tabTag = tabTag;
		this.eventName = event;
	}

	public EventMapping(String tabTag, String event, String process, boolean taskEvent) {
		this(tabTag, event, process);
		isTaskEvent = taskEvent;
	}

	public boolean isTaskEvent() {
		return isTaskEvent;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getTabTag() {
		return tabTag;
	}

	public void setTabTag(String tabTag) {
		this.tabTag = tabTag;
	}

	@Override
	public String toString() {
		return "Workflow mapping for event " + eventName;
	}

	public Object clone() {
		// The constructors leave the template null, so it is copied separately; participant
		// policies are added through copyParticipantPolicies, which passes each one through its
		// clone().
		Mapping rval = new EventMapping(tabTag, eventName, workflowProcess, isTaskEvent);
		rval.setWorkflowTemplate(this.getWorkflowTemplate());
		copyParticipantPolicies(rval);
		return rval;
	}

	public void persist(Tab taskTab) throws Exception {
		PropertyDict ldDict = taskTab.getLinkedDataDict("Config");
		persist(ldDict, getEventName());
	}

	public void persist(Tab taskTab, String mappingLDKeyPrefix) throws Exception {
		PropertyDict ldDict = taskTab.getLinkedDataDict("Config");
		persist(ldDict, mappingLDKeyPrefix);
	}

	public void processLDEntry(String[] ldKey, String ldValue) {
		processLDEntry(ldKey, ldValue, getEventName());
	}

	public void persist(PropertyDict ldDict) throws Exception {
		persist(ldDict, getEventName());
	}

}
