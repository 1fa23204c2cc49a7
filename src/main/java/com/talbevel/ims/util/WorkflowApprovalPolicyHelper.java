/*
 * Static helpers that choose and describe approval workflows for events. They combine approval
 * policies from the policy provider with linked-data entries whose keys look like
 * "<event>.Workflow Approval Policy.Values.<policy tag>" and whose values are "priority|workflow
 * process". The map builders turn those entries into lists ordered by ascending priority, and
 * getNextWorkflowProcessName walks such a list, testing each policy's scope rule against the
 * event's primary object, secondary object, initiator or SoD violations until one policy selects a
 * workflow process. Policies that already fired are recorded in Vectors stored on the event under
 * PROCESSED_OIDS and PROCESSED_ALWAYS_OIDS, so most paths skip them on a later evaluation of the
 * same event until resetEvent removes those attributes. Other helpers build rule lists and event
 * mappings, derive key prefixes, and map enum values to localized text.
 */
package com.talbevel.ims.util;

import com.talbevel.imapi.EventContext;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.IMTaskEvent;
import com.talbevel.ims.statusDetail.RuntimeStatusDetail;
import com.talbevel.ims.statusDetail.RuntimeStatusDetailImpl;
import com.talbevel.ims.tabhandlers.WorkflowApprovalRule;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.ApprovalPolicy;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.MatchAll;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.ScopeMatchConstraint;
import com.talbevel.llsdk6.imsapi.provider.ApprovalPolicyProvider;
import com.talbevel.llsdk6.imsapi.type.ApprovalEvaluationType;
import com.talbevel.llsdk6.imsapi.type.ApprovalScopeRuleType;
import com.talbevel.llsdk6.imsapi.utility.ProposedChangesCollection;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.llsdk6.imsimpl.provider.BusinessPolicyProviderImpl;
import com.talbevel.llsdk6.imsimpl.utility.IdentityPolicyViolation;
import com.talbevel.portal.service.workflow.core.EventMapping;
import com.talbevel.portal.service.workflow.core.IProcessInstance;
import com.talbevel.portal.service.workflow.core.IWorkItem;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;

public class WorkflowApprovalPolicyHelper {

    //Key Constants in the Workflow Approval Policy linked data
    public static final String WORKFLOW_APPROVAL_POLICY = "Workflow Approval Policy";
    /**
     * Key in each per-policy map built below. Its value is the policy tag, taken from the last
     * dot-separated segment of the linked-data key and later used to look the policy up.
     */
    public static final String WORKFLOW_APPROVAL_POLICY_OID = "oid";
    public static final String APPROVAL_POLICY_VALUES = "Values";
    public static final String WORKFLOW_PROCESS = "WorkflowProcess";
    public static final String OBJECT_TYPE = "ObjectType";

    //Internal Keys used while evaluating approval policies
    public static final String LAST_PROCESSED_INDEX = "LAST_PROCESSED_INDEX";
    public static final String LAST_PROCESSED_MO = "LAST_PROCESSED_MO";
    /**
     * Names of event attributes that hold Vectors of unique names of policies that already fired.
     * The first collects every canExecute match; the second collects only ALWAYS matches on the
     * primary object or the task subject.
     */
    public static final String PROCESSED_OIDS = "PROCESSED_OIDS";
    public static final String PROCESSED_ALWAYS_OIDS = "PROCESSED_ALWAYS_OIDS";
    public static final String APPROVAL_POLICIES_LIST = "APPROVAL_POLICIES_LIST";

    //Keys to be used in determining Approval Type
    public static final String RULE_BASED_WORKFLOW_TYPE = "ruleBasedWorkflowType";
    public static final String EVENT_LEVEL_WORKFLOW_TYPE = "eventLevelWorkflowType";
    public static final String TASK_LEVEL_WORKFLOW_TYPE = "taskLevelWorkflowType";
    public static final String WORKFLOW_TEMPLATE_TYPE = "workflowTemplateType";

    //Keys used in the form fields
    public static final String APPROVAL_CONDITIONS = "ApprovalConditions";
    public static final String EVENT_JOB_IDS = "EventJobIDs";
    /**
     * Suffix of the per-event field, read as "<event>.selectedWorkFlowType" or with the global
     * prefix in front, that holds the chosen workflow type.
     */
    public static final String SELECTED_WORKFLOW_TYPE = "selectedWorkFlowType";
    public static final String RULE_BASED_WORKFLOW_CONST = "Policy Based Workflow";
    public static final String WORKFLOW_TEMPLATE_CONST = "Workflow Template";

    //Prefix Used for Approval Policies of Global Events
    public static final String GLOBAL_POLICY_PRIFIX = "GlobalPolicy_";
    public static final String DYNAMIC_POLICY_PRIFIX = "DyanmicPolicy_";

    private static final Logger logger = Logger.getLogger("ims.util.WorkflowApprovalPolicyHelper");

    /**
     * Every member is static, so the constructor is private.
     */
    private WorkflowApprovalPolicyHelper() {
    }

    public static String getApprovalPolicyPrefix(String eventName) {
	// Example: event "CreateUser" gives "CreateUser.Workflow Approval Policy.Values.", and a
	// policy tag appended to this forms a full linked-data key.
	return eventName + "." + WORKFLOW_APPROVAL_POLICY + "." + APPROVAL_POLICY_VALUES + ".";
    }

    public static List getApprovalPolicyValueLDMap(String eventName, Hashtable attributes) {
	Map values = new TreeMap();
	String prefix = getApprovalPolicyPrefix(eventName);
	Enumeration keys = attributes.keys();
	while (keys.hasMoreElements()) {
	    String key = (String) keys.nextElement();
	    // Keys ending in WorkflowProcess are skipped, so only the priority|process entries are
	    // collected. Entries whose first field is not an integer, or that have no second field,
	    // are dropped.
	    if (key.startsWith(prefix) && !key.endsWith(WORKFLOW_PROCESS)) {
		String uniqueName = getPolicyUniqueName(key);
		String ldValue = (String) attributes.get(key);
		String[] ldArray = getApprovalPolicyLDArray(ldValue);
		// Example: key "CreateUser.Workflow Approval Policy.Values.P1" with value "2|ApproveProc"
		// becomes {oid=P1, WorkflowProcess=ApproveProc}, stored under priority 2. When two entries
		// share a priority, the one enumerated later replaces the earlier one.
		if (isValueNumeric(ldArray[0]) && ldArray.length > 1) {
		    Map newValues = new TreeMap();
		    newValues.put(WORKFLOW_APPROVAL_POLICY_OID, uniqueName);
		    newValues.put(WORKFLOW_PROCESS, ldArray[1]);
		    values.put(new Integer(ldArray[0]), newValues);
		}
	    }
	}

	// The TreeMap orders entries by Integer priority, so the list runs from the lowest priority
	// number up. This is the order in which getNextWorkflowProcessName evaluates policies.
	Collection coll = values.values();
	return new ArrayList(coll);
    }

    public static List getApprovalPolicyValueLDMap(String eventName, Hashtable attributes, String approvalPolicyTag) {
	Map values = new TreeMap();
	String prefix = getApprovalPolicyPrefix(eventName);
	Enumeration keys = attributes.keys();
	while (keys.hasMoreElements()) {
	    String key = (String) keys.nextElement();
	    if (key.startsWith(prefix) && !key.endsWith(WORKFLOW_PROCESS)) {
		String uniqueName = getPolicyUniqueName(key);
		String ldValue = (String) attributes.get(key);
		String[] ldArray = getApprovalPolicyLDArray(ldValue);
		// Same parsing as the two-argument form, but only entries whose tag equals
		// approvalPolicyTag are kept.
		if (approvalPolicyTag.equals(uniqueName) && isValueNumeric(ldArray[0]) && ldArray.length > 1) {
		    Map newValues = new TreeMap();
		    newValues.put(WORKFLOW_APPROVAL_POLICY_OID, uniqueName);
		    newValues.put(WORKFLOW_PROCESS, ldArray[1]);
		    values.put(new Integer(ldArray[0]), newValues);
		}
	    }
	}

	Collection coll = values.values();
	return new ArrayList(coll);
    }

    public static List getApprovalPolicyValueLDMap(String eventName, Hashtable attributes, Vector approvalPolicies) {
	ArrayList<String> approvalPolicyTags = new ArrayList<String>();
	// Restricts the result to the tags of the given policies. Every element of approvalPolicies
	// must be an ApprovalPolicy, or the cast fails.
	for (Object obj: approvalPolicies) {
	    approvalPolicyTags.add(((ApprovalPolicy) obj).getPolicyTag());
	}
	Map values = new TreeMap();
	String prefix = getApprovalPolicyPrefix(eventName);
	Enumeration keys = attributes.keys();
	while (keys.hasMoreElements()) {
	    String key = (String) keys.nextElement();
	    if (key.startsWith(prefix) && !key.endsWith(WORKFLOW_PROCESS)) {
		String uniqueName = getPolicyUniqueName(key);
		String ldValue = (String) attributes.get(key);
		String[] ldArray = getApprovalPolicyLDArray(ldValue);
		if (approvalPolicyTags.contains(uniqueName) && isValueNumeric(ldArray[0]) && ldArray.length > 1) {
		    Map newValues = new TreeMap();
		    newValues.put(WORKFLOW_APPROVAL_POLICY_OID, uniqueName);
		    newValues.put(WORKFLOW_PROCESS, ldArray[1]);
		    values.put(new Integer(ldArray[0]), newValues);
		}
	    }
	}

	Collection coll = values.values();
	return new ArrayList(coll);
    }

    private static List getGlobalApprovalPolicyValueLDMap(String eventName, Hashtable attributes) {
	Map values = new TreeMap();
	String prefix = getApprovalPolicyPrefix(eventName);
	int prefixLen = GLOBAL_POLICY_PRIFIX.length();
	Enumeration keys = attributes.keys();
	while (keys.hasMoreElements()) {
	    String globalKey = (String) keys.nextElement();
	    // Reads keys of the form "GlobalPolicy_<event>.Workflow Approval Policy.Values.<tag>". The
	    // global prefix is stripped for matching and tag extraction, but the value is still read
	    // with the full key.
	    if (globalKey.startsWith(GLOBAL_POLICY_PRIFIX)) {
		String key = globalKey.substring(prefixLen);
		if (key.startsWith(prefix) && !key.endsWith(WORKFLOW_PROCESS)) {
		    String uniqueName = getPolicyUniqueName(key);
		    String ldValue = (String) attributes.get(globalKey);
		    String[] ldArray = getApprovalPolicyLDArray(ldValue);
		    if (isValueNumeric(ldArray[0]) && ldArray.length > 1) {
			Map newValues = new TreeMap();
			newValues.put(WORKFLOW_APPROVAL_POLICY_OID, uniqueName);
			newValues.put(WORKFLOW_PROCESS, ldArray[1]);
			values.put(new Integer(ldArray[0]), newValues);
		    }
		}
	    }
	}

	Collection coll = values.values();
	return new ArrayList(coll);
    }

    public static String[] getApprovalPolicyLDArray(String value) {
	// split takes a regular expression, so the pipe is escaped. "3|ApproveProc" gives
	// ["3","ApproveProc"]; a value without a pipe gives a one-element array, which the map
	// builders reject by checking the length.
	return value.split("\\|");
    }

    /**
     * Looks the policy up by unique name through the environment's provider. The callers here pass
     * policy tags and job data fields as that name.
     */
    public static ApprovalPolicy getApprovalPolicy(ImsEnvironment env, String uniqueName) throws Exception {
	ApprovalPolicyProvider provider = env.getApprovalPolicyProvider();
	return provider.getApprovalPolicy(uniqueName);
    }

    /**
     * Rules come back in provider order, not sorted by priority. Policies without a
     * priority|process entry in the task or tab "Config" linked data are left out.
     */
    public static List<WorkflowApprovalRule> getApprovalRules(ImsEnvironment env, AdminTask task, EventMapping eventMapping) throws Exception {
	//Fetch all policies that fall under that particular event.
	String eventName = eventMapping.getEventName();
	ApprovalPolicyProvider provider = env.getApprovalPolicyProvider();
	List<ApprovalPolicy> policies = provider.getApprovalPolicies(task, eventName);

	// Task events keep their settings in the task's "Config" linked data; tab events keep them in
	// the Config linked data of the tab named by the mapping.
	PropertyDict dict = null;
	if (eventMapping.isTaskEvent()) {
	    dict = task.getLinkedDataDict("Config");
	} else {
	    dict = task.getTab(eventMapping.getTabTag()).getLinkedDataDict("Config");
	}

	// Values are collected keyed by everything after the prefix. Only remainders that equal a
	// policy tag exactly are looked up below, so deeper keys such as "<tag>.WorkflowProcess" are
	// gathered but not used here.
	String prefix = getApprovalPolicyPrefix(eventName);
	Map properties = new TreeMap();
	Enumeration keys = dict.keys();
	while (keys.hasMoreElements()) {
	    String key = (String) keys.nextElement();
	    if (key.startsWith(prefix)) {
		String oid = key.substring(prefix.length());
		properties.put(oid, dict.get(key));
	    }
	}

	//Now iterate through the policies , get the priority and workflow process assigned for each and 
	//create WorkflowApprovalRule objects
	List<WorkflowApprovalRule> approvalRules = new ArrayList<WorkflowApprovalRule>();
	for (int policyIdx = 0; policyIdx < policies.size(); policyIdx++) {
	    ApprovalPolicy policy = policies.get(policyIdx);
	    String oid = policy.getPolicyTag();
	    String priority = null;
	    String workflowProcess = null;

	    // The value must be "priority|process". The priority goes through Integer.parseInt, so a
	    // non-numeric priority throws NumberFormatException to the caller.
	    String attrVal = (String) properties.get(oid);
	    if (attrVal != null) {
		String[] values = attrVal.split("\\|");
		priority = values[0];
		workflowProcess = values[1];
		WorkflowApprovalRule approvalRule = new WorkflowApprovalRule(policy, Integer.parseInt(priority), workflowProcess, policy.getApprovalScopeRuleType());
		approvalRules.add(approvalRule);
	    }
	}

	return approvalRules;
    }

    public static List<WorkflowApprovalRule> getGlobalApprovalRules(ImsEnvironment env, String eventName) throws SmApiException {
	// Global rules come from the environment's event policies and the environment-wide
	// "Workflow.Properties" linked data, not from a task's Config.
	List<ApprovalPolicy> policies = env.getEventWorkflowApprovalPolicies(eventName);
	PropertyDict dict = env.getLinkedDataDict("Workflow.Properties");

	String prefix = getApprovalPolicyPrefix(eventName);
	Map properties = new TreeMap();
	Enumeration keys = dict.keys();
	while (keys.hasMoreElements()) {
	    String key = (String) keys.nextElement();
	    if (key.startsWith(prefix)) {
		String oid = key.substring(prefix.length());
		properties.put(oid, dict.get(key));
	    }
	}

	//Now iterate through the policies , get the priority and workflow process assigned for each and 
	//create WorkflowApprovalRule objects
	Map<Integer, WorkflowApprovalRule> sortedMap = new TreeMap<Integer, WorkflowApprovalRule>();
	for (int policyIdx = 0; policyIdx < policies.size(); policyIdx++) {
	    ApprovalPolicy policy = policies.get(policyIdx);
	    String oid = policy.getPolicyTag();
	    String priority = null;
	    String workflowProcess = null;

	    String attrVal = (String) properties.get(oid);
	    if (attrVal != null) {
		String[] values = attrVal.split("\\|");
		priority = values[0];
		workflowProcess = values[1];

		WorkflowApprovalRule approvalRule = new WorkflowApprovalRule(policy, Integer.parseInt(priority), workflowProcess, policy.getApprovalScopeRuleType());
		// Global mappings have no tab and are never task events, so an empty tab tag and false are
		// passed.
		EventMapping mapping = createMappingInstance(dict, oid, "", eventName, workflowProcess, false);
		approvalRule.setMapping(mapping);

		// Rules are keyed by priority, so the list comes back in ascending priority. Policies that
		// share a priority keep only the one processed last.
		sortedMap.put(new Integer(priority), approvalRule);
	    }
	}
	return new ArrayList<WorkflowApprovalRule>(sortedMap.values());
    }

    public static String getPolicyUniqueName(String key) {
	// Example: "CreateUser.Workflow Approval Policy.Values.P1" gives "P1". A key with no dot is
	// returned whole, because lastIndexOf yields -1.
	int pos = key.lastIndexOf(".");
	return key.substring(pos + 1);
    }

    /**
     * Returns false for every rule without examining it.
     */
    public static boolean isRuleValid(ScopeRule rule) {
	//TODO:Future Enhancement
	return false;
    }

    /**
     * Returns the attributes scoped by the ON_DIRTY approval policy that started the job of the current work item.
     * @param ts
     * @return the scoped attribute names, empty if there are none
     * @throws Exception
     */
    public static Vector getScopedAttributesForWorkitem(TaskSession ts) throws Exception {
	IMSEvent evt = ((IMSEvent) ts.getWFEvent());
	Vector scopedAttributes = new Vector();
	// Scoped attributes exist only for rule-based tab events whose job was started by a policy;
	// every other case returns the empty Vector.
	if (isRuleBased(evt)) {
	    //get rule associated with the job and now get the scoped attribs
	    if (evt.isTaskEvent()) {
		return scopedAttributes;
	    }

	    IWorkItem workItem = (IWorkItem) ts.getTransientAttribute("workflow.workitem");
	    // With no current work item there is nothing to look up.
	    if (workItem == null) {
		return scopedAttributes;
	    }
	    IProcessInstance job = (IProcessInstance) ts.getTransientAttribute("workflow.job");

	    // The job is cached on the task session under "workflow.job" so later calls skip the
	    // work-item lookup. A work item without a job is treated as an error.
	    if (job == null) {
		job = workItem.getProcessInstance();
		if (job == null) {
		    logger.error("Could not fetch the Job associated with this workitem");
		    throw new Exception("Could not fetch the Job associated with this workitem");
		}
		ts.setTransientAttribute("workflow.job", job);
	    }

	    // The job's RULE_BASED_WORKFLOW_RULE_ID data field names the policy that started it. A
	    // missing value is treated as an error.
	    String approvalPolicyOid = job.getDataField("RULE_BASED_WORKFLOW_RULE_ID");
	    if (approvalPolicyOid == null) {
		logger.error("Could not fetch Approval Policy associated with this workitem");
		throw new Exception("Could not fetch Approval Policy associated with this workitem");
	    }

	    ImsEnvironment env = InternalServiceAccessor.getEnvironmentService().getIMSEnvironmentObject(ts.getIMSEnvironment());

	    ApprovalPolicy policy = getApprovalPolicy(env, approvalPolicyOid);
	    // ALWAYS policies yield no scoped attributes; only ON_DIRTY policies report the attributes
	    // their rule tests.
	    if (policy.getApprovalEvaluationType().equals(ApprovalEvaluationType.ON_DIRTY)) {
		ScopeRule rule = policy.getApprovalScopeRule();
		scopedAttributes = getRuleAttrs(rule);
	    }
	}

	return scopedAttributes;
    }

    /**
     * Returns the attribute names tested by the rule's expressions, in expression order with
     * duplicates kept. A match-all rule tests none, and any other constraint type is rejected with
     * an exception.
     */
    public static Vector getRuleAttrs(ScopeRule rule) throws Exception {
	Vector ruleAttrs = new Vector();
	ScopeMatchConstraint smc = rule.getScopeMatchConstraint();
	if (smc instanceof GenericAttributeFilter) {
	    Vector exp = ((GenericAttributeFilter) smc).getExpressions();
	    logger.debug("Fectching attributes associated with this rule");
	    for (int x = 0; x < exp.size(); x++) {
		AttributeExpression aEx = (AttributeExpression) exp.elementAt(x);
		ruleAttrs.add(aEx.getAttribute());
	    }

	    return ruleAttrs;
	} else if (smc instanceof MatchAll) {
	    //User chose to go with no rule
	    return new Vector();
	} else {
	    throw new Exception("WorkflowApprovalPolicyHelper:getNextWorkflowProcessDefinition:Unknown ScopeMatchConstraint . Cannot Proceed");
	}
    }

    /**
     * Collects the values of the multi-valued attribute that newMO has and origMo lacks, compared
     * with equals; repeated new values are each added. Example: original [a,b] and new [b,c] give
     * [c].
     */
    private static Vector getAddedValuesForMVA(String attrName, ManagedObject origMo, ManagedObject newMO) throws Exception {
	Vector addedValues = new Vector();
	Vector origValues = origMo.getAttributeMultiValue(attrName);
	Vector newValues = newMO.getAttributeMultiValue(attrName);

	//values present only in the new object
	for (int i = 0; i < newValues.size(); i++) {
	    if (!(origValues.contains(newValues.elementAt(i)))) {
		addedValues.add(newValues.elementAt(i));
	    }
	}

	return addedValues;
    }

    /**
     * Mirror of the added-values helper: original [a,b] and new [b,c] give [a].
     */
    private static Vector getRemovedValuesForMVA(String attrName, ManagedObject origMo, ManagedObject newMO) throws Exception {
	Vector removedValues = new Vector();
	Vector origValues = origMo.getAttributeMultiValue(attrName);
	Vector newValues = newMO.getAttributeMultiValue(attrName);

	//values present only in the original object
	for (int i = 0; i < origValues.size(); i++) {
	    if (!(newValues.contains(origValues.elementAt(i)))) {
		removedValues.add(origValues.elementAt(i));
	    }
	}

	return removedValues;
    }

    /**
     * Returns the workflow process chosen by the first firing policy, or null when the event
     * carries no usable priority|process entries. Events flagged
     * GLOBAL_RULE_BASED_WORKFLOW_APPROVAL read the global-prefixed keys, and task events use
     * "WORKFLOW_PROCESS" in place of the event name when the key prefix is built.
     */
    public static String getNextWorkflowProcessDefinition(IMSEvent event, EventContext evtCtx) throws Exception {
	Hashtable attributes = event.getAttributes();
	boolean isGlobal = false;
	String prefix = null;
	if (event.getAttribute("APPROVAL_TYPE") != null && event.getAttribute("APPROVAL_TYPE").equals("GLOBAL_RULE_BASED_WORKFLOW_APPROVAL")) {
	    isGlobal = true;
	}

	if (event instanceof IMTaskEvent) {
	    prefix = "WORKFLOW_PROCESS";
	} else {
	    prefix = event.getEventName();
	}

	List approvalPolicyLinkedData = (!isGlobal) ? getApprovalPolicyValueLDMap(prefix, attributes) : getGlobalApprovalPolicyValueLDMap(prefix, attributes);
	// With no matching entries no policy applies, so no workflow process is chosen.
	if (approvalPolicyLinkedData == null || (approvalPolicyLinkedData != null && approvalPolicyLinkedData.size() == 0)) {
	    return null;
	}

	return getNextWorkflowProcessName(event, evtCtx, approvalPolicyLinkedData);
    }

    /**
     * Walks the priority-ordered policy maps and returns the first workflow process whose policy
     * fires. It returns null if none fires or if an object a rule needs is missing. Firing stores
     * the policy tag on the event as "oid", adds a status detail, and appends the policy's unique
     * name to the matching processed list on the event.
     */
    private static String getNextWorkflowProcessName(IMSEvent event, EventContext evtCtx, List approvalPolicyLinkedData) throws Exception {
	ImsEnvironment env = InternalServiceAccessor.getEnvironmentService().getIMSEnvironmentObject(event.getEnvironmentId());
	String approvalPolicyOid = null;
	String workflowProcessName = null;
	ManagedObject origPrimaryObject = null;
	// Lists of policies that fired in earlier evaluations of this event. Either may be absent;
	// each is created and written back when a policy first fires.
	Vector processedOids = (Vector) event.getGenericAttributeValue(PROCESSED_OIDS);
	Vector processedALWAYSOids = (Vector) event.getGenericAttributeValue(PROCESSED_ALWAYS_OIDS);

	for (int i = 0; i < approvalPolicyLinkedData.size(); i++) {
	    boolean canExecute = false;
	    boolean canAlwaysExecute = false;
	    Map values = (Map) approvalPolicyLinkedData.get(i);
	    approvalPolicyOid = (String) values.get(WORKFLOW_APPROVAL_POLICY_OID);

	    ApprovalPolicy policy = getApprovalPolicy(env, approvalPolicyOid);
	    ScopeRule rule = policy.getApprovalScopeRule();
	    ManagedObject primaryObject = event.getPrimaryManagedObject();
	    ManagedObject secondaryObject = event.getSecondaryManagedObject();
	    ManagedObject initiator = event.getTaskSession().getTSContext().getAdministrator();
	    TSContext ctx = event.getTaskSession().getTSContext();
	    String currentWorkflowProcessName = (String) values.get(WORKFLOW_PROCESS);
	    ApprovalScopeRuleType objectType = policy.getApprovalScopeRuleType();
	    ApprovalEvaluationType evaluationType = policy.getApprovalEvaluationType();

	    StringBuffer message = new StringBuffer("");
	    logger.debug("Starting to evaluate ApprovalPolicy containing rule " + rule.marshall() + " with Evaluation Type as " + evaluationType.getFriendlyName() + " and order "
		+ Integer.toString(i) + ". This rule is based on the" + objectType.getFriendlyName() + "  of the event. ");

	    //Primary object or subject of the task
	    if (objectType.equals(ApprovalScopeRuleType.EVENT_PRIMARYOBJECT) || objectType.equals(ApprovalScopeRuleType.SUBJECTOFTASK)) {
		if (primaryObject == null) {
		    RuntimeStatusDetail rsdNull = addRuntimeStatusDetail(evtCtx, "statusDetail.workflow.objectNull", new String[] {objectType.getFriendlyName()});
		    logger.debug(rsdNull.getDescription());
		    return null;
		}

		// The original view of the primary object is built once and reused for every later policy
		// in the loop. It is a copy of the dirty object with each changed attribute reverted to
		// its original single or multiple value.
		if (origPrimaryObject == null) {
		    logger.debug("Building original object from dirty object by copying over original values");
		    origPrimaryObject = (ManagedObject) primaryObject.duplicate();
		    Vector allAttributes = origPrimaryObject.enumerateAttributes();
		    for (int k = 0; k < allAttributes.size(); k++) {
			String curAttr = (String) allAttributes.elementAt(k);
			try {
			    logger.debug("Now processing attribute " + curAttr);
			    // Attributes that the logical attribute service reports as logical keep their
			    // dirty value in the copy.
			    if ((origPrimaryObject.hasAttributeChanged(curAttr)) && !(InternalServiceAccessor.getLogicalAttributeService().isLogical(curAttr))) {
				logger.debug("Attribute " + curAttr + "was dirty so copying over original value.");
				if (origPrimaryObject.doesAttributeHaveMultipleValues(curAttr)) {
				    origPrimaryObject.setAttributeMultiValue(curAttr, origPrimaryObject.getOriginalAttributeMultiValue(curAttr));
				} else {
				    origPrimaryObject.setAttribute(curAttr, origPrimaryObject.getOriginalValue(curAttr));
				}
			    }
			} catch (AttributeNotPresentException e) {
			    //check if rule contains this attribute. if so throw exception
			    Vector ruleAttributes = getRuleAttrs(rule);
			    // A missing attribute is ignored unless the current rule tests it; in that case
			    // evaluation fails with an exception.
			    if (ruleAttributes.contains(curAttr)) {
				throw new Exception("Caught an exception while processing an attribute that was contained in the approval policy :" + e.getMessage());
			    }

			}
		    }
		}

		//Now we need to check if there are any changes
		boolean origMatch = false;
		boolean currentMatch = false;
		boolean containsDirtyMVA = false;
		Vector ruleAttributes = getRuleAttrs(rule);
		ManagedObject fakeMO = null;

		// For each changed multi-valued attribute the rule tests, a copy of the dirty object gets
		// only the added plus removed values, so the rule can be asked whether the change itself
		// matches. Example: original [a,b] and new [b,c] set the copy's attribute to [c,a]. With
		// several such attributes, the copy reflects only the last one that has differences.
		for (int s = 0; s < ruleAttributes.size(); s++) {
		    String curAttr = (String) ruleAttributes.elementAt(s);
		    if (primaryObject.getAttributeDefinition(curAttr).isMultiValued()) {//MVA
			if (primaryObject.hasAttributeChanged(curAttr)) {
			    //we want to create a fake mo that can be sent back to the rule so we can detect MVA change
			    //only that a attribute was changed not what it was changed from or to
			    //create the fake
			    Vector changedValues = new Vector();
			    changedValues = getAddedValuesForMVA(curAttr, origPrimaryObject, primaryObject);
			    changedValues.addAll(getRemovedValuesForMVA(curAttr, origPrimaryObject, primaryObject));

			    // An attribute flagged as changed whose added and removed sets are both empty does
			    // not count as a dirty change.
			    if (changedValues.size() > 0) {
				containsDirtyMVA = true;
				fakeMO = (ManagedObject) primaryObject.duplicate();
				fakeMO.setAttributeMultiValue(curAttr, changedValues);
			    }
			}
		    }
		}

		origMatch = rule.wouldMatch(ctx, origPrimaryObject, message);
		currentMatch = rule.wouldMatch(ctx, primaryObject, message);

		//ondirty only. Only need to check the attributes that have changed yet..
		if (containsDirtyMVA && evaluationType.equals(ApprovalEvaluationType.ON_DIRTY)) {
		    //with this fake MO you cant tell if it was a match before. you can just tell if it matched for the change
		    boolean mvaAMatch = rule.wouldMatch(ctx, fakeMO, message);
		    // For ON_DIRTY policies with a changed multi-valued attribute, firing depends only on
		    // the change set matching and on the policy not being in PROCESSED_OIDS. The else
		    // branch is skipped entirely in this case.
		    if (mvaAMatch && workflowProcessName == null && (!(processedOids != null && processedOids.contains(policy.getUniqueName())))) {
			canExecute = true;
			logger.debug("The rule was a match for a dirty MVA. The workflow process associated with this rule will get invoked.");
		    }
		} else {
		    // Reached for ALWAYS policies and for ON_DIRTY policies without a changed multi-valued
		    // attribute. Nothing fires unless the dirty object matches the rule.
		    if (currentMatch) {
			logger.debug("Current matched now lets check if we need to fire this rule");
			//The current object matches the rule associated with this workflow
			if (evaluationType.equals(ApprovalEvaluationType.ALWAYS)) {
			    //check if we already processed this rule...
			    if (processedALWAYSOids != null && processedALWAYSOids.contains(policy.getUniqueName())) {
				//already processed. do nothing
				logger.debug("Evaluation Type is ALWAYS .The workflow process associated with this rule was already invoked.so do nothing");
			    } else {
				logger.debug("Evaluation Type is ALWAYS .The workflow process associated with this rule will get invoked.");
				// ALWAYS matches are tracked separately in PROCESSED_ALWAYS_OIDS, so such a policy
				// fires once per event until the lists are reset.
				canAlwaysExecute = true;
			    }
			} else {
			    //if the admin didnt change a attribute here that is part of the rule then no point
			    //actually firing this rule
			    Vector ruleAttrs = getRuleAttrs(rule);
			    // ON_DIRTY fires only if some rule attribute is both flagged as changed and
			    // different in value; a flag with equal values, such as "Sales" to "Sales", does
			    // not count. The loop stops at the first real change and fires only if the policy
			    // has not fired before.
			    for (int j = 0; j < ruleAttrs.size(); j++) {
				String currentAtt = (String) ruleAttrs.elementAt(j);
				logger.debug("Now processing attribute " + currentAtt);
				String origVal = origPrimaryObject.getAttribute(currentAtt);
				String dirtyVal = primaryObject.getAttribute(currentAtt);
				logger.debug("Status of attribute:OriginalValue " + origVal + " DirtyValue" + dirtyVal);
				if (primaryObject.hasAttributeChanged(currentAtt)) {
				    logger.debug("The attribute was dirty");
				    // The inequality handles null: null against "Sales" counts as a change, null
				    // against null does not.
				    if (dirtyVal == null ? origVal != null : !dirtyVal.equals(origVal)) {
					logger.debug("The dirty value and the original value were not equal indicating the admin changed the attribute");
					if (workflowProcessName == null) {
					    if (processedOids != null && processedOids.contains(policy.getUniqueName())) {
						break;
					    } else {
						logger.debug("The rule was a match. The workflow process associated with this rule will get invoked.");
						canExecute = true;
						break;
					    }
					}
				    }
				}
			    }

			}
		    } else {
			logger.debug("The rule was not a match.Moving on to the next rule in line.");
		    }
		}
	    } else if (objectType.equals(ApprovalScopeRuleType.INITIATOROFTASK)) {
		// A missing initiator, like a missing primary or secondary object, ends evaluation of all
		// remaining policies with null and a status detail.
		if (initiator == null) {
		    RuntimeStatusDetail rsdNull = addRuntimeStatusDetail(evtCtx, "statusDetail.workflow.objectNull", new String[] {objectType.getFriendlyName()});
		    logger.debug(rsdNull.getDescription());
		    return null;
		}

		if (workflowProcessName == null) {
		    // Initiator rules fire only for ALWAYS policies not yet in PROCESSED_OIDS; ON_DIRTY
		    // initiator policies never fire.
		    if (evaluationType.equals(ApprovalEvaluationType.ALWAYS)) {
			if (processedOids != null && processedOids.contains(policy.getUniqueName())) {
			    logger.debug("The evaluation type was ALWAYS.But rule was already fired before so skipping.");
			    canExecute = false;
			} else {
			    canExecute = rule.wouldMatch(ctx, initiator, message);
			    if (!canExecute) {
				logger.debug("The rule was not a match.Moving on to the next rule in line.");
			    }
			}
		    } else {
			canExecute = false;
			logger.debug("The evaluation type was ONDIRTY.No attributes on this rule changed so this rule will not fire.");
		    }
		}
	    } else if (objectType.equals(ApprovalScopeRuleType.EVENT_SECONDARYOBJECT)) {
		if (secondaryObject == null) {
		    RuntimeStatusDetail rsdNull = addRuntimeStatusDetail(evtCtx, "statusDetail.workflow.objectNull", new String[] {objectType.getFriendlyName()});
		    rsdNull.setDescription("statusDetail.workflow.objectNull", new String[] {objectType.getFriendlyName()});
		    logger.debug(rsdNull.getDescription());
		    return null;
		}
		// Same decision as for the initiator, applied to the event's secondary object.
		if (workflowProcessName == null) {
		    if (evaluationType.equals(ApprovalEvaluationType.ALWAYS)) {
			if (processedOids != null && processedOids.contains(policy.getUniqueName())) {
			    logger.debug("The evaluation type was ALWAYS.But rule was already fired before so skipping.");
			    canExecute = false;
			} else {
			    canExecute = rule.wouldMatch(ctx, secondaryObject, message);
			    if (!canExecute) {
				logger.debug("The rule was not a match.Moving on to the next rule in line.");
			    }
			}
		    } else {
			canExecute = false;
			logger.debug("The evaluation type was ONDIRTY.No attributes on this rule changed so this rule will not fire.");
		    }
		}
	    } else if (objectType.equals(ApprovalScopeRuleType.SODVIOLATION)) {
		if (workflowProcessName == null) {
		    TaskSession ts = event.getTaskSession();
		    // The identity policies named by the violations are fetched from the provider for the
		    // rule's object type.
		    BusinessPolicyProviderImpl bpp = (BusinessPolicyProviderImpl) InternalServiceAccessor.getImsEnvironment(ts.getIMSEnvironment()).getManagedObjectProvider(rule.getObjectType());
		    Vector warningViolations = null;
		    try {
			// A session with no warning-policy attribute has no violations to evaluate.
			warningViolations = (Vector) ts.getAttributeValue(ProposedChangesCollection.WARNING_POLICY);
		    } catch (AttributeNotPresentException e) {
		    }
		    if (warningViolations != null) {
			for (int g = 0; g < warningViolations.size(); g++) {
			    IdentityPolicyViolation currentViolation = (IdentityPolicyViolation) warningViolations.elementAt(g);
			    // Violations not yet routed to workflow are moved to pending evaluation first, so
			    // they pass through the check below in the same pass.
			    if (currentViolation.getWorkflowStatusType().equals(IdentityPolicyViolation.WorkflowStatusType.NOWORKFLOW)) {
				currentViolation.setWorkflowStatusType(IdentityPolicyViolation.WorkflowStatusType.PENDINGEVALUATION);
			    }
			    if (currentViolation.getWorkflowStatusType().equals(IdentityPolicyViolation.WorkflowStatusType.PENDINGEVALUATION)) {
				// Only ALWAYS policies can fire here. Each pending violation whose identity policy
				// matches the rule is marked awaiting approval, and one match is enough to fire.
				// PROCESSED_OIDS is not consulted on this path.
				if (evaluationType.equals(ApprovalEvaluationType.ALWAYS)) {
				    String policyOid = currentViolation.getIdentityPolicyUniqueName();
				    ManagedObject mo = bpp.getManagedObject(policyOid, null);
				    // A violation whose identity policy cannot be loaded stops all evaluation with
				    // null.
				    if (mo == null) {
					RuntimeStatusDetail rsdNull = addRuntimeStatusDetail(evtCtx, "statusDetail.workflow.objectNull", new String[] {objectType.getFriendlyName()});
					logger.debug(rsdNull.getDescription());
					return null;
				    }
				    if (rule.wouldMatch(ctx, mo, message)) {
					canExecute = true;
					currentViolation.setWorkflowStatusType(IdentityPolicyViolation.WorkflowStatusType.AWAITINGAPPROVAL);
				    }
				} else {
				    canExecute = false;
				    logger.debug("The evaluation type was ONDIRTY.No attributes on this rule changed so this rule will not fire.");
				}
			    }
			}

			if (!(canExecute)) {
			    logger.debug("The rule was not a match.Moving on to the next rule in line.");
			} else {
			    // Only a match marks the session dirty; moving violations to pending evaluation
			    // does not do so by itself.
			    ts.setDirty(true);
			}
		    }
		}
	    }

	    //if it was not a match then next rule in line is taken
	    if (canExecute || canAlwaysExecute) {
		workflowProcessName = currentWorkflowProcessName;
		// Status details report the policy position counted from 1, so the first policy in
		// priority order shows as 1.
		int policyPosition = i + 1;
		RuntimeStatusDetail rsdMatch = addRuntimeStatusDetail(evtCtx, "statusDetail.workflow.ruleMatch", new String[] {rule.marshall(), evaluationType.getFriendlyName(),
			Integer.toString(policyPosition), objectType.getFriendlyName(), workflowProcessName});
		logger.debug(rsdMatch.getDescription());
		//if it was a match we dont need to continue 

		//we also store the approval policy oid.
		event.setAttribute("oid", approvalPolicyOid);
		if (canExecute) {
		    if (processedOids == null) {
			processedOids = new Vector();
		    }
		    if (!processedOids.contains(policy.getUniqueName())) { // just a check
			processedOids.add(policy.getUniqueName());
		    }
		    // Written back so that a list created here is stored on the event.
		    event.setAttribute(PROCESSED_OIDS, processedOids);
		}
		if (canAlwaysExecute) {
		    if (processedALWAYSOids == null) {
			processedALWAYSOids = new Vector();
		    }
		    if (!processedALWAYSOids.contains(policy.getUniqueName())) { // just a check
			processedALWAYSOids.add(policy.getUniqueName());
		    }
		    event.setAttribute(PROCESSED_ALWAYS_OIDS, processedALWAYSOids);
		}
		//No point firing multiple processes
	    }
	    //stop at the first rule that selected a workflow process
	    if (workflowProcessName != null) {
		// At most one policy fires per call. On most paths, policies that fired are skipped on a
		// later call through the processed lists.
		break;
	    }
	}

	return workflowProcessName;
    }

    /**
     * Like getApprovalRules, but the result is sorted by ascending priority, and each rule carries
     * an EventMapping built from the same Config linked data with the caller's tab tag and
     * task-event flag.
     */
    public static List<WorkflowApprovalRule> getWorkflowApprovalRulesForEvent(ImsEnvironment env, AdminTask task, EventMapping eventMapping) throws SmApiException {
	//Fetch all policies that fall under that particular event.
	String eventName = eventMapping.getEventName();
	ApprovalPolicyProvider provider = env.getApprovalPolicyProvider();
	Vector<ApprovalPolicy> policies = provider.getApprovalPolicies(task, eventName);

	PropertyDict dict = null;
	if (eventMapping.isTaskEvent()) {
	    dict = task.getLinkedDataDict("Config");
	} else {
	    dict = task.getTab(eventMapping.getTabTag()).getLinkedDataDict("Config");
	}

	String prefix = getApprovalPolicyPrefix(eventName);
	Map properties = new TreeMap();
	Enumeration keys = dict.keys();
	while (keys.hasMoreElements()) {
	    String key = (String) keys.nextElement();
	    if (key.startsWith(prefix)) {
		String oid = key.substring(prefix.length());
		properties.put(oid, dict.get(key));
	    }
	}

	//Now iterate through the policies , get the priority and workflow process assigned for each and 
	//create WorkflowApprovalRule objects
	Map<Integer, WorkflowApprovalRule> sortedMap = new TreeMap<Integer, WorkflowApprovalRule>();
	for (int policyIdx = 0; policyIdx < policies.size(); policyIdx++) {
	    ApprovalPolicy policy = policies.get(policyIdx);
	    String oid = policy.getPolicyTag();
	    String priority = null;
	    String workflowProcess = null;

	    String attrVal = (String) properties.get(oid);
	    if (attrVal != null) {
		String[] values = attrVal.split("\\|");
		priority = values[0];
		workflowProcess = values[1];

		WorkflowApprovalRule approvalRule = new WorkflowApprovalRule(policy, Integer.parseInt(priority), workflowProcess, policy.getApprovalScopeRuleType());
		EventMapping mapping = createMappingInstance(dict, oid, eventMapping.getTabTag(), eventName, workflowProcess, eventMapping.isTaskEvent());
		approvalRule.setMapping(mapping);
		sortedMap.put(new Integer(priority), approvalRule);
	    }
	}

	return new ArrayList<WorkflowApprovalRule>(sortedMap.values());
    }

    /**
     * Builds an EventMapping for one policy from every linked-data key under "<event>.Workflow
     * Approval Policy.Values.<tag>.". The trailing dot keeps tag P1 from picking up the keys of
     * tag P10.
     */
    public static EventMapping createMappingInstance(PropertyDict dict, String policyTag, String tabTag, String eventName, String workflowProcess, boolean isTaskEvent) {
	String prefix = getApprovalPolicyPrefix(eventName);
	prefix = prefix + policyTag; //results into <eventName>.Workflow Approval Policy.Values.policytag

	EventMapping mapping = new EventMapping(tabTag, eventName, workflowProcess, isTaskEvent);
	Enumeration keys = dict.keys();
	while (keys.hasMoreElements()) {
	    String key = (String) keys.nextElement();

	    if (key.startsWith(prefix + ".")) {
		// Keys ending in WorkflowProcess are passed with a path holding only the first
		// dot-separated segment of the prefix, the event name.
		if (key.endsWith(WORKFLOW_PROCESS)) {
		    String[] newvalues = new String[1];
		    newvalues[0] = prefix.substring(0, prefix.indexOf("."));
		    String keyvalue = dict.get(key);
		    mapping.processLDEntry(newvalues, keyvalue);
		    continue;
		}
		if (key.length() > prefix.length()) {
		    String keyvalue = dict.get(key);
		    String subkey = key.substring(prefix.length() + 1); //skip the separator after the prefix
		    // Other keys are split at the dots after the prefix, and the event name is put in
		    // front. Example: prefix "CreateUser.Workflow Approval Policy.Values.P1" and key
		    // "CreateUser.Workflow Approval Policy.Values.P1.Stage.Approver" give
		    // ["CreateUser","Stage","Approver"].
		    String[] values = subkey.split("\\.");
		    String[] newValues = new String[values.length + 1];
		    newValues[0] = prefix.substring(0, prefix.indexOf(".")); //first element is the part before the first dot
		    for (int i = 0; i < values.length; i++) {
			newValues[i + 1] = values[i];
		    }
		    mapping.processLDEntry(newValues, keyvalue);
		}
	    }
	}
	return mapping;
    }

    /**
     * Determines whether the event uses Rule Based Workflow
     * @param event
     * @return true if the event is handled by rule based workflow
     */
    public static boolean isRuleBased(IMSEvent event) {
	boolean isRuleBased = false;
	String eventName = event.getEventName();

	//First thing to check would be whether the event was raised from Workflow Approval Policy screen
	String ruleType = event.getAttribute("APPROVAL_TYPE");
	// A non-empty APPROVAL_TYPE decides on its own. RULE_BASED_WORKFLOW_APPROVAL is rule based;
	// GLOBAL_RULE_BASED_WORKFLOW_APPROVAL is rule based only if
	// "GlobalPolicy_<event>.selectedWorkFlowType" holds ruleBasedWorkflowType; any other value
	// gives false without checking the event-level field.
	if (!UtilMethods.empty(ruleType)) {
	    //Rule Based Workflow Approval Policy
	    if (ruleType.equals("RULE_BASED_WORKFLOW_APPROVAL")) {
		return true;
	    } else if (ruleType.equals("GLOBAL_RULE_BASED_WORKFLOW_APPROVAL")) {
		//we need to check on a physical attribute on page if its a rule based workflow
		String workflowGlobalTypeKey = GLOBAL_POLICY_PRIFIX + eventName + "." + SELECTED_WORKFLOW_TYPE;
		String workflowGlobalType = event.getAttribute(workflowGlobalTypeKey);
		if (!UtilMethods.empty(workflowGlobalType) && RULE_BASED_WORKFLOW_TYPE.equals(workflowGlobalType)) {
		    return true;
		}
	    }

	    return isRuleBased;
	}

	//Other wise if the approval type is null the event could have come from Event Workflow or Task Workflow
	//Both use the same selected workflow type field
	String workflowTypeKey = eventName + "." + SELECTED_WORKFLOW_TYPE;
	String workflowType = event.getAttribute(workflowTypeKey);
	// Example: event "CreateUser" is rule based when the attribute
	// "CreateUser.selectedWorkFlowType" equals "ruleBasedWorkflowType".
	if (!UtilMethods.empty(workflowType) && RULE_BASED_WORKFLOW_TYPE.equals(workflowType)) {
	    return true;
	}

	return isRuleBased;
    }

    /**
     * This method returns the Text Friendly Name
     *
     */
    public static String getObjectTypeFromApprovalScopeRuleType(ApprovalScopeRuleType type, Localizer localizer) {
	// All the strings are looked up before the type is compared. A type outside the five known
	// ones yields the empty string.
	String objectType = "";
	String primaryObjectStr = localizer.getLocalizedString("page.workflowpolicy.objecttype.primaryobjecttype");
	String secondayObjectStr = localizer.getLocalizedString("page.workflowpolicy.objecttype.secondaryobjecttype");
	String taskinitiatorObjectStr = localizer.getLocalizedString("page.workflowpolicy.objecttype.taskinitiator");
	String subjectOfTaskStr = localizer.getLocalizedString("page.workflowpolicy.objecttype.subjectofthetask");
	String sodViolationStr = localizer.getLocalizedString("page.workflowpolicy.objecttype.sodviolation");
	localizer.getLocalizedString("page.workflowpolicy.objecttype.admintaskproperties");

	if (type.equals(ApprovalScopeRuleType.EVENT_PRIMARYOBJECT)) {
	    return primaryObjectStr;
	} else if (type.equals(ApprovalScopeRuleType.EVENT_SECONDARYOBJECT)) {
	    return secondayObjectStr;
	} else if (type.equals(ApprovalScopeRuleType.INITIATOROFTASK)) {
	    return taskinitiatorObjectStr;
	} else if (type.equals(ApprovalScopeRuleType.SUBJECTOFTASK)) {
	    return subjectOfTaskStr;
	} else if (type.equals(ApprovalScopeRuleType.SODVIOLATION)) {
	    return sodViolationStr;
	}
	return objectType;
    }

    /**
     * Accepts only text that Integer can parse: "12" and "-3" pass, while "", " 12", "1.5" and
     * values outside the int range fail. A null value also fails, because the Integer constructor
     * throws NumberFormatException for it.
     */
    private static boolean isValueNumeric(String val) {
	boolean isNumber = false;

	try {
	    new Integer(val);
	    isNumber = true;
	} catch (NumberFormatException e) {
	}

	return isNumber;
    }

    /**
     * Creates a status detail on the event context tagged with source WORKFLOW, sets its localized
     * description from key and parameters, attaches it, and returns it so callers can log the
     * description. The context must return a RuntimeStatusDetailImpl, or the cast fails.
     */
    public static RuntimeStatusDetail addRuntimeStatusDetail(EventContext evtCtx, String key, Object[] parameters) throws Exception {
	RuntimeStatusDetailImpl rsd = (RuntimeStatusDetailImpl) evtCtx.createRuntimeStatusDetail();
	rsd.setSourceIdentifier("WORKFLOW");
	rsd.setDescription(key, parameters);
	evtCtx.addStatusDetail(rsd);
	return rsd;
    }

    /**
     * Clears the processed-policy lists so the next evaluation reconsiders every policy. For task
     * or primary events, it also returns every SoD warning violation to pending evaluation and
     * marks the session dirty when there is at least one. Events that are not rule based are left
     * unchanged.
     */
    public static void resetEvent(IMSEvent event) {
	if (event != null && (isRuleBased(event))) {
	    event.removeAttribute(PROCESSED_OIDS);
	    event.removeAttribute(PROCESSED_ALWAYS_OIDS);
	    if (event.isTaskEvent() || event.isPrimaryEvent()) {
		Vector warningViolations = null;
		TaskSession taskSession = event.getTaskSession();
		// Any failure while reading the violations is ignored and treated as having none.
		try {
		    warningViolations = (Vector) taskSession.getAttributeValue(ProposedChangesCollection.WARNING_POLICY);
		} catch (Exception e) {
		}
		boolean isTasksessionDirty = false;
		if (warningViolations != null) {
		    int sodValidationSize = warningViolations.size();
		    isTasksessionDirty = (sodValidationSize > 0) ? true : false;
		    for (int g = 0; g < sodValidationSize; g++) {
			IdentityPolicyViolation currentViolation = (IdentityPolicyViolation) warningViolations.elementAt(g);
			currentViolation.setWorkflowStatusType(IdentityPolicyViolation.WorkflowStatusType.PENDINGEVALUATION);
			isTasksessionDirty = true;
		    }
		}
		if (isTasksessionDirty) {
		    taskSession.setDirty(isTasksessionDirty);
		}
	    }
	}
    }

    /**
     * Returns the localized description of the policy that started the work item's job. It returns
     * null if the job names no policy, and the empty string if any lookup step throws.
     */
    public static String getApprovalPolicyDescription(TaskSession taskSession, IWorkItem workItem) {
	String policyOID = null;
	ApprovalPolicy policy = null;
	try {
	    policyOID = workItem.getProcessInstance().getDataField("RULE_BASED_WORKFLOW_RULE_ID");
	    if (policyOID == null) {
		return null;
	    }
	    policy = WorkflowApprovalPolicyHelper.getApprovalPolicy(InternalServiceAccessor.getImsEnvironment(taskSession.getIMSEnvironment()), policyOID);
	    return Localizer.getInstance().getConditionallyLocalizedString(policy.getDescription());
	} catch (Exception e) {
	    return "";
	}
    }

    public static String getEvalutionTypeFromApprovalEvaluationType(ApprovalEvaluationType approvalEvaluationType, Localizer localizer) {

	String friendlyType = "";
	String alwaysStr = localizer.getLocalizedString("page.workflowpolicy.approvalevaluationtype.always");
	String dirtyStr = localizer.getLocalizedString("page.workflowpolicy.approvalevaluationtype.ondirty");

	// Evaluation types other than ALWAYS and ON_DIRTY map to the empty string.
	if (approvalEvaluationType.equals(ApprovalEvaluationType.ALWAYS)) {
	    return alwaysStr;
	} else if (approvalEvaluationType.equals(ApprovalEvaluationType.ON_DIRTY)) {
	    return dirtyStr;
	}

	return friendlyType;
    }

    /**
     * This helper method is used to determine the prefix being used by the approval policy against the event.
     * This method provides a centralized place for determining the prefixes where checks are to be made across
     * global and non-global events.
     * @param evt
     * @param userData
     * @return
     */
    public static String getEventPrefix(IMSEvent evt, Map userData) {
	// Precedence: when user data is given, a non-empty GLOBAL_WORKFLOW_APPROVAL yields
	// "GlobalPolicy_<event>"; otherwise a non-empty INTERNAL_PREFIX event attribute is returned as
	// is.
	if (userData != null) {

	    if (!UtilMethods.empty((String) userData.get("GLOBAL_WORKFLOW_APPROVAL"))) {
		return WorkflowApprovalPolicyHelper.GLOBAL_POLICY_PRIFIX + evt.getEventName();
	    } else if (!UtilMethods.empty(evt.getAttribute("INTERNAL_PREFIX"))) {
		return evt.getAttribute("INTERNAL_PREFIX");
	    }
	}

	String prefix = null;
	// The base prefix matches the one in getNextWorkflowProcessDefinition: "WORKFLOW_PROCESS" for
	// task events, the event name otherwise.
	if (evt instanceof IMTaskEvent) {
	    prefix = "WORKFLOW_PROCESS";
	} else {
	    prefix = evt.getEventName();
	}
	//Standard Prefix for non global events
	String rulebasedWkflowKey = null;
	// APPROVAL_TYPE and the policy id are each taken from user data first and from the event when
	// missing there; the event keeps the id under "oid".
	if (userData != null) {
	    rulebasedWkflowKey = (String) userData.get("APPROVAL_TYPE");
	}
	if (UtilMethods.empty(rulebasedWkflowKey)) {
	    rulebasedWkflowKey = evt.getAttribute("APPROVAL_TYPE");
	}

	if (!UtilMethods.empty(rulebasedWkflowKey)) //if rule type present
	{
	    String workflowApprovalRuleOid = null;
	    if (userData != null) {
		workflowApprovalRuleOid = (String) userData.get("RULE_BASED_WORKFLOW_RULE_ID");
	    }
	    if (UtilMethods.empty(workflowApprovalRuleOid)) {
		workflowApprovalRuleOid = evt.getAttribute(WORKFLOW_APPROVAL_POLICY_OID);
	    }

	    // Example: event "CreateUser", type RULE_BASED_WORKFLOW_APPROVAL and id "P1" give
	    // "CreateUser.Workflow Approval Policy.Values.P1". Any other non-empty type adds
	    // "GlobalPolicy_" in front, and with no type the base prefix is returned.
	    if ("RULE_BASED_WORKFLOW_APPROVAL".equals(rulebasedWkflowKey)) {
		prefix = getApprovalPolicyPrefix(prefix) + workflowApprovalRuleOid;
	    } else {
		prefix = WorkflowApprovalPolicyHelper.GLOBAL_POLICY_PRIFIX + getApprovalPolicyPrefix(prefix) + workflowApprovalRuleOid;
	    }
	}

	return prefix;
    }
}
