/*
 * Resolves which workflow process, if any, an IMS event should run under, and carries that choice
 * from one event to another as attributes. The constructor captures the event's identity and calls
 * init only when workflow should start and the task is flagged as a workflow task. For task
 * events, init reads the task-level workflow type; for other events, it tries the event-level
 * mapping, then the global rule-based mapping, then the global static mapping. It reports each
 * outcome through runtime status details and leaves the data initialized only when a process name
 * was found. addWorkflowProcessDataToEvent writes the result onto an event as WPDATA.-prefixed
 * attributes, and getWorkflowProcessDataFromAttributes rebuilds an instance from such a map,
 * consuming the map as it goes.
 */
package com.talbevel.ims.util;

import com.talbevel.imapi.EventContext;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.IMTaskEvent;
import com.talbevel.ims.tabhandlers.TabHandlerHelper;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class WorkflowProcessData {
    /**
     * Marks attributes owned by this class. When rebuilding, any prefixed key that is not one of
     * the named constants becomes an event property with the prefix stripped.
     */
    public static final String WPDATA_ATTRIBUTE_PREFIX = "WPDATA.";

    public static final String WPDATA_ATTRIBUTE_EVENTNAME = WPDATA_ATTRIBUTE_PREFIX + "EventName";
    public static final String WPDATA_ATTRIBUTE_ISTASKEVENT = WPDATA_ATTRIBUTE_PREFIX + "IsTaskEvent";
    public static final String WPDATA_ATTRIBUTE_PARENTID = WPDATA_ATTRIBUTE_PREFIX + "ParentId";
    public static final String WPDATA_ATTRIBUTE_EVENTID = WPDATA_ATTRIBUTE_PREFIX + "EventId";
    public static final String WPDATA_ATTRIBUTE_PROCESSTITLE = WPDATA_ATTRIBUTE_PREFIX + "ProcessTitle";
    public static final String WPDATA_ATTRIBUTE_MAPPINGLEVEL = WPDATA_ATTRIBUTE_PREFIX + "ProcessMappingLevel";
    public static final String WPDATA_ATTRIBUTE_APPROVALTYPE = WPDATA_ATTRIBUTE_PREFIX + "ProcessApprovalType";
    public static final String WPDATA_ATTRIBUTE_RULEBASEDRULEID = WPDATA_ATTRIBUTE_PREFIX + "ProcessRuleBasedRuleId";

    public static final String WPDATA_ATTRIBUTE_ISRULEBASED = WPDATA_ATTRIBUTE_PREFIX + "IsRuleBased";
    public static final String WPDATA_ATTRIBUTE_ISGLOBALSTATIC = WPDATA_ATTRIBUTE_PREFIX + "IsGlobalStatic";
    public static final String WPDATA_ATTRIBUTE_WORKFLOWPROCESS = WPDATA_ATTRIBUTE_PREFIX + "WorkflowProcessName";
    public static final String WPDATA_ATTRIBUTE_RULEBASEDWORKFLOWPROCESS = WPDATA_ATTRIBUTE_PREFIX + "RuleBasedWorkflowProcessName";
    /**
     * Read in init for task events only, where the value "ruleBasedWorkflowType" selects
     * rule-based workflow; non-task events read "<eventName>.selectedWorkFlowType" instead.
     */
    public static final String TASK_WF_TYPE_KEY = "WORKFLOW_PROCESS.selectedWorkFlowType";
    /**
     * Has no WPDATA. prefix, so it is written and read under this exact name and is never treated
     * as an event property.
     */
    public static final String WF_PROCESSES_ALTERNATIVE_REQUEST_ID = "WF_PROCESSES_ALTERNATIVE_REQUEST_ID";

    private static final Logger logger_ = Logger.getLogger(WorkflowProcessData.class.getCanonicalName());
    /**
     * Set by init and then cleared on each path that finds no process, or set by a rebuild when
     * process, event id, name and title are all non-empty. addWorkflowProcessDataToEvent writes
     * nothing while it is false.
     */
    private boolean _initialized = false;
    /**
     * Cleared by addWorkflowProcessDataToEvent and never set on rebuilt instances, so getEvtCtx
     * can return null and toString then skips the environment and task session details.
     */
    private EventContext _evtCtx = null;
    protected String _workflowProcess = null;
    protected String _ruleBasedWorkflowProcess = null;
    /**
     * Can stay true while _initialized is false, when a rule-based type was selected but no
     * process was returned. It also becomes true after a global rule-based fallback that yields a
     * process.
     */
    protected boolean _isRuleBasedWorkflow = false;
    /**
     * Set whenever the global static mapping is consulted, even when that mapping has no entry for
     * the event.
     */
    protected boolean _isGlobalStatic = false;
    protected String _processTitle = null;
    /**
     * Holds "task" or "event" and is set only when init leaves the data initialized.
     */
    protected String _mappingLevel = null;
    protected String _approvalType = null;
    protected String _ruleBasedRuleId = null;
    protected String _eventId = null;
    protected String _eventName = null;
    protected boolean _isTaskEvent = false;
    /**
     * Comes from the event's parent session id, or from WPDATA.ParentId when rebuilding;
     * addWorkflowProcessDataToEvent does not write that key.
     */
    protected String _tsId = null;
    protected String _alternativeId = null;
    /**
     * Keys are stored without the WPDATA. prefix. The map is filled in init with attributes that
     * setGlobalEventLevelWorkflow added to the event, or during a rebuild from leftover prefixed
     * keys.
     */
    protected Map<String, String> _eventProperties = new HashMap<String, String>();

    /**
     * Passes a null parent event id, which then reaches init and every runtimeStatusDetail call.
     */
    public WorkflowProcessData(EventContext evtCtx) throws Exception {
        this(evtCtx, null);
    }

    /**
     * The event must be an IMSEvent or the cast throws ClassCastException. If workflow is not
     * initialized for this context, all event fields stay null and the instance stays
     * uninitialized. parentEventId is only passed through to status detail reporting.
     */
    public WorkflowProcessData(EventContext evtCtx, String parentEventId) throws Exception {
        _evtCtx = evtCtx;
        IMSEvent event = (IMSEvent) evtCtx.getEvent();
        if (WorkflowProcessUtilities.isInitializeWorkflow(evtCtx)) {
            _eventId = event.getEventId();
            _eventName = event.getEventName();
            _isTaskEvent = event instanceof IMTaskEvent;
            _processTitle = evtCtx.getEventDescription();
            _tsId = event.getParentSessionId();
            // Now find workflow for task.  Check if the task is flagged to use a workflow
            // process, if not then do nothing - just return.
            AdminTask task = event.getTaskSession().getTask();
            if (task.isWorkflowTask()) {
                if (logger_.isTraceEnabled()) {
                    logger_.trace("ctor() envid[" + event.getEnvironmentId() + "] event[" + event.getEventId() +
                            "]: The task[" + task.getTaskTag() + "] is flagged for workflow, trying to find a workflow mapping for it.");
                }
                init(event, parentEventId);
                // This runs after init because init may have just set APPROVAL_TYPE on the event
                // to RULE_BASED_WORKFLOW_APPROVAL or GLOBAL_RULE_BASED_WORKFLOW_APPROVAL. The
                // value is copied only when it is non-empty.
                if (_isRuleBasedWorkflow) {
                    if (!UtilMethods.empty(event.getAttribute("APPROVAL_TYPE")))
                        _approvalType = event.getAttribute("APPROVAL_TYPE");
                    // The rule id is taken from the event's "oid" attribute only when a rule-based
                    // process name was actually found.
                    if (!UtilMethods.empty(_ruleBasedWorkflowProcess))
                        _ruleBasedRuleId = event.getAttribute("oid");
                }
            } else {
                if (logger_.isTraceEnabled()) {
                    logger_.trace("ctor() envid[" + event.getEnvironmentId() + "] event[" + event.getEventId() +
                            "]: The task[" + task.getTaskTag() + "] is not flagged for workflow.");
                }
            }
        } else {
            if (logger_.isTraceEnabled()) {
                logger_.trace("ctor() envid[" + event.getEnvironmentId() + "] event[" + event.getEventId() +
                        "] tasksession[" + event.getTaskSession().getTaskSessionId() + "] will not initialize workflow.");
            }
        }
    }

    /**
     * Shares the same EventContext reference. The event properties go into this instance's own
     * HashMap, so later puts or removes on either map do not affect the other.
     */
    public WorkflowProcessData(WorkflowProcessData wfData) {
        this._initialized = wfData._initialized;
        this._evtCtx = wfData._evtCtx;
        this._workflowProcess = wfData._workflowProcess;
        this._ruleBasedWorkflowProcess = wfData._ruleBasedWorkflowProcess;
        this._isRuleBasedWorkflow = wfData._isRuleBasedWorkflow;
        this._isGlobalStatic = wfData._isGlobalStatic;
        this._processTitle = wfData._processTitle;
        this._mappingLevel = wfData._mappingLevel;
        this._approvalType = wfData._approvalType;
        this._ruleBasedRuleId = wfData._ruleBasedRuleId;
        this._eventId = wfData._eventId;
        this._eventName = wfData._eventName;
        this._isTaskEvent = wfData._isTaskEvent;
        this._tsId = wfData._tsId;
        this._alternativeId = wfData._alternativeId;
        this._eventProperties.putAll(wfData._eventProperties);
    }

    /**
     * Only getWorkflowProcessDataFromAttributes uses this constructor. Every field keeps its
     * default, so the instance is uninitialized until that method checks the required values.
     */
    protected WorkflowProcessData() {
    } // used when rebuilding from event attributes

    /**
     * Does nothing for uninitialized data. Process name, event id, name, title and mapping level
     * are written even when null, while the optional fields are written only when non-null.
     * Afterwards it drops the context from the passed instance, so later toString calls show only
     * the stored fields.
     */
    public static void addWorkflowProcessDataToEvent(IMSEvent event, WorkflowProcessData wpData) {
        if (wpData.isInitialized()) {
            event.setAttribute(WPDATA_ATTRIBUTE_ISRULEBASED, Boolean.toString(wpData._isRuleBasedWorkflow));
            event.setAttribute(WPDATA_ATTRIBUTE_ISGLOBALSTATIC, Boolean.toString(wpData._isGlobalStatic));
            event.setAttribute(WPDATA_ATTRIBUTE_WORKFLOWPROCESS, wpData._workflowProcess);
            if (wpData._ruleBasedWorkflowProcess != null)
                event.setAttribute(WPDATA_ATTRIBUTE_RULEBASEDWORKFLOWPROCESS, wpData._ruleBasedWorkflowProcess);
            event.setAttribute(WPDATA_ATTRIBUTE_EVENTID, wpData._eventId);
            event.setAttribute(WPDATA_ATTRIBUTE_EVENTNAME, wpData._eventName);
            event.setAttribute(WPDATA_ATTRIBUTE_PROCESSTITLE, wpData._processTitle);
            event.setAttribute(WPDATA_ATTRIBUTE_MAPPINGLEVEL, wpData._mappingLevel);
            if (wpData._approvalType != null)
                event.setAttribute(WPDATA_ATTRIBUTE_APPROVALTYPE, wpData._approvalType);
            if (wpData._ruleBasedRuleId != null)
                event.setAttribute(WPDATA_ATTRIBUTE_RULEBASEDRULEID, wpData._ruleBasedRuleId);

            event.setAttribute(WPDATA_ATTRIBUTE_ISTASKEVENT, Boolean.toString(wpData._isTaskEvent));
            if (wpData._alternativeId != null)
                event.setAttribute(WF_PROCESSES_ALTERNATIVE_REQUEST_ID, wpData._alternativeId);
            Set<String> keys = wpData._eventProperties.keySet();
            // Each property is written twice. The prefixed copy is what a rebuild turns back into
            // a property; for example, "A.b" is stored as "WPDATA.A.b". The plain copy lets the
            // event see the value directly.
            for (String key : keys) {
                event.setAttribute(WPDATA_ATTRIBUTE_PREFIX + key, wpData._eventProperties.get(key));
                event.setAttribute(key, wpData._eventProperties.get(key));
            }
            // drop the reference to the event context once its data is on the event
            wpData._evtCtx = null;
        }
    }

    /**
     * Every value is cast to String, so a non-String value throws ClassCastException. Each known
     * key is removed as it is read, then the whole map is cleared, so the caller's map is always
     * empty on return. Mapping level, approval type and rule id are not needed for the result to
     * count as initialized.
     */
    public static WorkflowProcessData getWorkflowProcessDataFromAttributes(Map attributes) throws Exception {
        WorkflowProcessData wpData = new WorkflowProcessData();
        // The known keys must be removed before the prefix loop below. Otherwise a key such as
        // WPDATA.EventName would also become an event property named "EventName".
        Object obj = attributes.remove(WPDATA_ATTRIBUTE_ISRULEBASED);
        if (obj != null)
            wpData._isRuleBasedWorkflow = Boolean.parseBoolean((String) obj);

        obj = attributes.remove(WPDATA_ATTRIBUTE_ISGLOBALSTATIC);
        if (obj != null)
            wpData._isGlobalStatic = Boolean.parseBoolean((String) obj);

        obj = attributes.remove(WPDATA_ATTRIBUTE_WORKFLOWPROCESS);
        if (obj != null)
            wpData._workflowProcess = (String) obj;

        obj = attributes.remove(WPDATA_ATTRIBUTE_RULEBASEDWORKFLOWPROCESS);
        if (obj != null)
            wpData._ruleBasedWorkflowProcess = (String) obj;

        obj = attributes.remove(WPDATA_ATTRIBUTE_PARENTID);
        if (obj != null)
            wpData._tsId = (String) obj;

        obj = attributes.remove(WPDATA_ATTRIBUTE_EVENTID);
        if (obj != null)
            wpData._eventId = (String) obj;

        obj = attributes.remove(WPDATA_ATTRIBUTE_EVENTNAME);
        if (obj != null)
            wpData._eventName = (String) obj;

        obj = attributes.remove(WPDATA_ATTRIBUTE_PROCESSTITLE);
        if (obj != null)
            wpData._processTitle = (String) obj;

        obj = attributes.remove(WPDATA_ATTRIBUTE_MAPPINGLEVEL);
        if (obj != null)
            wpData._mappingLevel = (String) obj;

        obj = attributes.remove(WPDATA_ATTRIBUTE_APPROVALTYPE);
        if (obj != null)
            wpData._approvalType = (String) obj;

        obj = attributes.remove(WPDATA_ATTRIBUTE_RULEBASEDRULEID);
        if (obj != null)
            wpData._ruleBasedRuleId = (String) obj;

        obj = attributes.remove(WPDATA_ATTRIBUTE_ISTASKEVENT);
        if (obj != null)
            wpData._isTaskEvent = Boolean.parseBoolean((String) obj);

        obj = attributes.remove(WF_PROCESSES_ALTERNATIVE_REQUEST_ID);
        if (obj != null)
            wpData.setAlternativeId((String) obj);

        // Only keys still left after the removals above are seen here. For example,
        // "WPDATA.X.selectedWorkFlowType" becomes property "X.selectedWorkFlowType". Keys without
        // the prefix are skipped, but they are still cleared next.
        Set<String> keys = attributes.keySet();
        for (String key : keys) {
            if (key.startsWith(WPDATA_ATTRIBUTE_PREFIX))
                wpData._eventProperties.put(key.substring(WPDATA_ATTRIBUTE_PREFIX.length()), (String) attributes.get(key));
        }

        // clear all remaining attributes once they have been read
        attributes.clear();

        // All four values must be non-null and non-empty. A rebuilt instance missing any one of
        // them stays uninitialized, and addWorkflowProcessDataToEvent would then ignore it.
        if ((wpData._workflowProcess != null && !wpData._workflowProcess.isEmpty()) &&
                (wpData._eventId != null && !wpData._eventId.isEmpty()) &&
                (wpData._eventName != null && !wpData._eventName.isEmpty()) &&
                (wpData._processTitle != null && !wpData._processTitle.isEmpty())) {
            wpData._initialized = true;
        }

        return wpData;
    }

    public boolean isInitialized() {
        return _initialized;
    }

    public boolean isRuleBasedWorkflow() {
        return _isRuleBasedWorkflow;
    }

    public boolean isGlobalStatic() {
        return _isGlobalStatic;
    }

    public String getWorkflowProcess() {
        return _workflowProcess;
    }

    public String getRuleBasedWorkflowProcess() {
        return _ruleBasedWorkflowProcess;
    }

    public String getProcessTitle() {
        return _processTitle;
    }

    public void setProcessTitle(String value) {
        _processTitle = value;
    }

    public String getMappingLevel() {
        return _mappingLevel;
    }

    public String getApprovalType() {
        return _approvalType;
    }

    public String getRuleBasedRuleId() {
        return _ruleBasedRuleId;
    }

    public String getTaskSessionId() {
        return _tsId;
    }

    public void setTaskSessionId(String value) {
        _tsId = value;
    }

    public String getAlternativeId() {
        return _alternativeId;
    }

    public void setAlternativeId(String value) {
        _alternativeId = value;
    }

    public String getEventId() {
        return _eventId;
    }

    public void setEventId(String eventId) {
        _eventId = eventId;
    }

    public String getEventName() {
        return _eventName;
    }

    public boolean isTaskEvent() {
        return _isTaskEvent;
    }

    public EventContext getEvtCtx() {
        return _evtCtx;
    }

    /**
     * Returns the live map rather than a copy, so a caller's changes alter what
     * addWorkflowProcessDataToEvent later writes.
     */
    public Map<String, String> getEventProperties() {
        return _eventProperties;
    }

    /**
     * The context details are added only while a context is held. A failure to reach the task
     * session is logged and skipped, so that lookup cannot make toString throw.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (_evtCtx != null) {
            sb.append(" Env=").append(_evtCtx.getEnvironmentUniqueName());
            sb.append(" Event[").append(((IMSEvent) _evtCtx.getEvent()).getEventId()).
                    append("] ").append(((IMSEvent) _evtCtx.getEvent()).getEventName());
            sb.append(" ").append(((IMSEvent) _evtCtx.getEvent()).getDescription());
            try {
                sb.append(" TaskSession[").append(((IMSEvent) _evtCtx.getEvent()).getTaskSession().getTaskSessionId()).
                        append("] ").append(((IMSEvent) _evtCtx.getEvent()).getTaskSession().getTask().getFriendlyName());
            } catch (Exception e) {
                logger_.error("toString() failed to get task session info. ", e);
            }
        }
        sb.append(" Event[").append(_eventId).append("] ").append(_eventName).
                append(_isTaskEvent ? " taskEvent" : "");
        sb.append(" isGlobalStatic=").append(_isGlobalStatic);
        sb.append(" isRuleBasedWorkflow=").append(_isRuleBasedWorkflow);
        sb.append(" workflowProcess=").append(_workflowProcess==null?"":_workflowProcess);
        sb.append(" ruleBasedWorkflowProcess=").append(_ruleBasedWorkflowProcess==null?"":_ruleBasedWorkflowProcess);
        sb.append(" eventProperties=").append(_eventProperties.toString());
        return sb.toString();
    }

    /**
     * Starts by marking the data initialized and clears the flag on each path that ends with no
     * process. Task events rely only on task-level settings. Other events compare attribute keys
     * before and after the global settings are applied, then fall back through event-level, global
     * rule-based and global static mappings.
     */
    protected void init(IMSEvent event, String parentEventId) throws Exception {
        String eventName = event.getEventName(), msgPrefix = "init() envid[" + event.getEnvironmentId() +
                "] task[" + event.getTaskSession().getTask().getTaskTag() +
                "] session[" + event.getTaskSession().getTaskSessionId() +
                "] event[" + eventName +
                "] id[" + event.getEventId() + "]: ";
        _initialized = true;
        if (event instanceof IMTaskEvent) {
            if (logger_.isTraceEnabled()) {
                logger_.trace(msgPrefix + "Trying to find workflow mapping for task");
            }
            String workflowType = event.getAttribute(TASK_WF_TYPE_KEY);
            // Only the exact value "ruleBasedWorkflowType" counts as rule-based; an empty or any
            // other value means static.
            _isRuleBasedWorkflow = (!UtilMethods.empty(workflowType) && "ruleBasedWorkflowType".equals(workflowType));
            if (_isRuleBasedWorkflow) {
                WorkflowProcessUtilities.runtimeStatusDetail(_evtCtx, parentEventId, false, "statusDetail.workflow.ruleBasedWorkflowSelected", new String[]{eventName});
                // Both process fields get the same name, so getWorkflowProcess works the same for
                // rule-based and static results.
                String procDef = WorkflowApprovalPolicyHelper.getNextWorkflowProcessDefinition(event, _evtCtx);
                _ruleBasedWorkflowProcess = procDef;
                _workflowProcess = procDef;
            } else {
                _workflowProcess = event.getTaskEventWorkflowProcess();
            }
            // map the workflow process for this task
            if (!event.hasTaskEventWorkflow() && !_isRuleBasedWorkflow || UtilMethods.empty(_workflowProcess)) {
                if (logger_.isTraceEnabled()) {
                    logger_.trace(msgPrefix + "The task has no workflow process mapped, so session will not undergo workflow.");
                }
                WorkflowProcessUtilities.runtimeStatusDetail(_evtCtx, parentEventId, false,
                        _isRuleBasedWorkflow ? "statusDetail.workflow.noRule" : "statusDetail.workflow.noTaskLevelStatic", new String[0]);
                _initialized = false; // session will not undergo workflow, so set false
            } else {
                if (!_isRuleBasedWorkflow) {
                    if (logger_.isTraceEnabled()) {
                        logger_.trace(msgPrefix + "Task is mapped to workflow process [" + _workflowProcess + "], so session will undergo workflow.");
                    }
                    WorkflowProcessUtilities.runtimeStatusDetail(_evtCtx, parentEventId, false, "statusDetail.workflow.staticWorkflowSelected", new String[]{eventName, _workflowProcess});
                } else {
                    // The constructor reads this attribute back into _approvalType after init
                    // returns.
                    event.setAttribute("APPROVAL_TYPE", "RULE_BASED_WORKFLOW_APPROVAL");
                }
            }
            if (_initialized) {
                _mappingLevel = "task";
            }
        } else {
            if (logger_.isTraceEnabled()) {
                logger_.trace(msgPrefix + "Trying to find workflow mapping for event in session");
            }
            // set global static workflow so we can compare against set of event attributes
            List<String> eventAttrsBefore = new ArrayList<String>(event.getAttributes().keySet());

            // add the environment level workflow properties so we can include them in our event attributes list if any are set
            PropertyDict envWFLinkedDataDict = (PropertyDict) InternalServiceAccessor.getImsEnvironment(event.getEnvironmentId()).getLinkedDataDict("Workflow.Properties").clone();
            TabHandlerHelper.setGlobalEventLevelWorkflow(event, envWFLinkedDataDict);

            // This is the event's current key set after the global settings were applied. Only
            // keys that are new are recorded; existing keys whose values were overwritten are not
            // added to _eventProperties.
            Set<String> eventAttrsAfter = event.getAttributes().keySet();
            // add any new attributes from setting global event workflow to our eventProperties list
            // so we can set back in the event when creating the new process
            for (String key : eventAttrsAfter) {
                if (!eventAttrsBefore.contains(key)) {
                    _eventProperties.put(key, event.getAttribute(key));
                }
            }

            // For an event named E, the key read is "E.selectedWorkFlowType".
            String workflowTypeKey = eventName + "." + "selectedWorkFlowType";
            String workflowType = event.getAttribute(workflowTypeKey);
            _isRuleBasedWorkflow = (!UtilMethods.empty(workflowType) && "ruleBasedWorkflowType".equals(workflowType));
            if (_isRuleBasedWorkflow) {
                WorkflowProcessUtilities.runtimeStatusDetail(_evtCtx, parentEventId, false, "statusDetail.workflow.ruleBasedWorkflowSelected", new String[]{eventName});
                String procDef = WorkflowApprovalPolicyHelper.getNextWorkflowProcessDefinition(event, _evtCtx);
                _ruleBasedWorkflowProcess = procDef;
                _workflowProcess = procDef;
            } else {
                _workflowProcess = event.getTaskEventWorkflowProcess();
            }
            // map the workflow process for this event
            if (!event.hasTaskEventWorkflow() && !_isRuleBasedWorkflow || UtilMethods.empty(_workflowProcess)) {
                // A rule-based event-level selection that returns no process stops here. It does
                // not fall back to the global mappings.
                if (_isRuleBasedWorkflow) {
                    WorkflowProcessUtilities.runtimeStatusDetail(_evtCtx, parentEventId, false, "statusDetail.workflow.noRule", new String[0]);
                    _initialized = false; // session will not undergo workflow, so set false
                } else {
                    WorkflowProcessUtilities.runtimeStatusDetail(_evtCtx, parentEventId, false, "statusDetail.workflow.noStatic", new String[0]);
                    if (logger_.isTraceEnabled()) {
                        logger_.trace(msgPrefix + "The event in session does not have a process mapping configured." +
                                " Fetching the default process mapped to this event...");
                    }
                    /** No event-level mapping was found, so fall back to the
                     * global-level rule-based workflow mapping if it is selected,
                     * otherwise to the global-level static workflow mapping.
                     */
                    String workflowGlobalTypeKey = "GlobalPolicy_" + eventName + "." + "selectedWorkFlowType";
                    String workflowGlobalType = event.getAttribute(workflowGlobalTypeKey); // GlobalPolicy_eventName.selectedWorkFlowType
                    if (!UtilMethods.empty(workflowGlobalType) && "ruleBasedWorkflowType".equals(workflowGlobalType)) {
                        // APPROVAL_TYPE is set before the helper runs and stays on the event even
                        // if no process is returned.
                        event.setAttribute("APPROVAL_TYPE", "GLOBAL_RULE_BASED_WORKFLOW_APPROVAL");
                        String procDef = WorkflowApprovalPolicyHelper.getNextWorkflowProcessDefinition(event, _evtCtx);
                        _ruleBasedWorkflowProcess = procDef;
                        _workflowProcess = procDef;
                        if (!UtilMethods.empty(_workflowProcess)) {
                            // Without this flag, the constructor would not copy the approval type
                            // or rule id for a global rule-based mapping.
                            _isRuleBasedWorkflow = true; // to indicate that it is rule-based even if it was global-level mapping
                            WorkflowProcessUtilities.runtimeStatusDetail(_evtCtx, parentEventId, false, "statusDetail.workflow.defaultRuleBasedWorkflowSelected", new String[]{eventName});
                        }
                    } else { // get global-level static mapping defined 
                        // The global static mappings are keyed by event name, and get returns null
                        // when an event has no entry.
                        Map<String, String> workflowMap = InternalServiceAccessor.getImsEnvironment(event.getEnvironmentId()).getEnvironmentSettingsProvider().getWorkflowDefinition().getMappings();
                        _workflowProcess = workflowMap.get(eventName); // mappings are keyed by event name
                        _isGlobalStatic = true;
                        if (!UtilMethods.empty(_workflowProcess)) {
                            WorkflowProcessUtilities.runtimeStatusDetail(_evtCtx, parentEventId, false, "statusDetail.workflow.Default", new String[]{eventName, _workflowProcess});
                        }
                    }// end else global level static mapping
                    // Covers both global fallbacks. A null, empty or whitespace-only name leaves
                    // the data uninitialized, and the status detail receives that name as it is,
                    // including null.
                    if (_workflowProcess == null || _workflowProcess.trim().length() == 0) {
                        if (logger_.isTraceEnabled()) {
                            logger_.trace(msgPrefix + "The event in session was not mapped to a workflow process, it will proceed without workflow.");
                        }
                        WorkflowProcessUtilities.runtimeStatusDetail(_evtCtx, parentEventId, false, "statusDetail.workflow.noDefault", new String[]{eventName, _workflowProcess});
                        _initialized = false; // session will not undergo workflow, so set false
                    }
                }//end else no rule base workflow
            } else {
                if (!_isRuleBasedWorkflow) {
                    if (logger_.isTraceEnabled()) {
                        logger_.trace(msgPrefix + "The event in session was mapped to the workflow process[" + _workflowProcess + "], and as such will undergo workflow.");
                    }
                    WorkflowProcessUtilities.runtimeStatusDetail(_evtCtx, parentEventId, false, "statusDetail.workflow.staticWorkflowSelected", new String[]{eventName, _workflowProcess});
                } else {
                    // Same as the task branch: the constructor later copies this value into
                    // _approvalType.
                    event.setAttribute("APPROVAL_TYPE", "RULE_BASED_WORKFLOW_APPROVAL");
                }
            }//end else has workflow or is rule-based workflow
            // Every event-branch success, including the global fallbacks, is recorded with mapping
            // level "event".
            if (_initialized) {
                _mappingLevel = "event";
            }
        }// end else it is NOT a task event
    }
}
