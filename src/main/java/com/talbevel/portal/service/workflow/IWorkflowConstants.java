package com.talbevel.portal.service.workflow;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Constants variables for the <code>com.talbevel.portal.service.workflow</code>
 * package.
 */
public abstract class IWorkflowConstants {

    /* defs for properties */

    public static final String WF_PROP_PREFIX = "nete.";

    /**
     * Each WF_PROP_* name is WF_PROP_PREFIX followed by a fixed suffix, so this one is
     * "nete.NISWorkflowType". Changing the prefix renames every property at once, and properties
     * already stored under the old names would no longer match these constants.
     */
    public static final String WF_PROP_WORKFLOW_TYPE = WF_PROP_PREFIX
            + "NISWorkflowType";

    /**
     * Only the suffix tells the process properties apart, so each suffix must stay unique under
     * the shared prefix.
     */
    public static final String WF_PROP_PROCESS_DUE_DATE = WF_PROP_PREFIX
            + "NISProcessDueDate";

    public static final String WF_PROP_PROCESS_TITLE = WF_PROP_PREFIX
            + "NISProcessTitle";

    public static final String WF_PROP_PROCESS_INSTANCE_TYPE = WF_PROP_PREFIX
            + "NISProcessType";

    /**
     * The definition type, category and short name use "ProcDef" in their suffixes, apart from the
     * instance-level "NISProcessType" above.
     */
    public static final String WF_PROP_PROCESS_DEF_TYPE = WF_PROP_PREFIX
            + "NISProcDefType";

    public static final String WF_PROP_PROCESS_DEF_CATEGORY = WF_PROP_PREFIX
            + "NISProcDefCategory";

    public static final String WF_PROP_PROCESS_DEF_SHORT_NAME = WF_PROP_PREFIX
            + "NISProcDefShortName";

    /**
     * Name of the property holding the voting rule. This property is a string,
     * and is a WFVotingRule value expressed in human-redeable format (but NOT
     * translatable)
     */
    public static final String WF_PROP_VOTING_RULE = WF_PROP_PREFIX
            + "NISVotingRule";

    /**
     * Name of the property holding the voting label texts. These texts are to
     * be used in the voting panel
     */
    public static final String WF_PROP_VOTING_LABEL_NEXT = WF_PROP_PREFIX
            + "NISVotingLabelNext";
    /**
     * The previous and reject labels sit beside the next label as "nete.NISVotingLabelPrev" and
     * "nete.NISVotingLabelReject".
     */
    public static final String WF_PROP_VOTING_LABEL_PREV = WF_PROP_PREFIX
            + "NISVotingLabelPrev";
    public static final String WF_PROP_VOTING_LABEL_REJECT = WF_PROP_PREFIX
            + "NISVotingLabelReject";

    /**
     * Name of the property holding the approval/rejection tallies. This
     * property is an integer.
     */
    public static final String WF_PROP_APPROVAL_TALLY = WF_PROP_PREFIX
            + "NISApprovalTally";

    /**
     * Like the approval tally above, this names an integer property.
     */
    public static final String WF_PROP_REJECTION_TALLY = WF_PROP_PREFIX
            + "NISRejectionTally";

    public static final String WF_PROP_EDIT_TALLY = WF_PROP_PREFIX
            + "NISEditTally";

    /**
     * Name of the property indicating the activity type. This property is a
     * string. See WF_ACTIVITY_TYPE_* for legal values
     */
    public static final String WF_PROP_ACTIVITY_TYPE = WF_PROP_PREFIX
            + "NISActivityType";

    /**
     * Name of the property indicating the order of this activity in a multi
     * step process. This property is an integer.
     */
    public static final String WF_PROP_ACTIVITY_ORDER = WF_PROP_PREFIX
            + "NISActivityOrder";

    /**
     * Name of the property holding a bit set representing the history operation
     * (see HISTORY_OP_* defined in IPortalAssignmentHistory). This property is
     * an integer
     */
    public static final String WF_PROP_HISTORY_OP_APPROVE = WF_PROP_PREFIX
            + "NISHistoryApprove";

    public static final String WF_PROP_HISTORY_OP_REJECT = WF_PROP_PREFIX
            + "NISHistoryReject";

    public static final String WF_PROP_HISTORY_OP_EDIT = WF_PROP_PREFIX
            + "NISHistoryEdit";

    /**
     * Name of the property holding a list of previous paricipants who finished
     * their activities. The property is a IObjectList<String> in which each
     * object represents STaskItemAttr.OBJECT_IMSID
     */
    public static final String WF_PROP_ACTIVITY_COMPLETE_LIST = WF_PROP_PREFIX
            + "NISCompleteList";

    /** defs for WF process definition type */

    /**
     * process def type indicating the workflow process is used for publishing.
     */
    public static final String WF_PROC_DEF_TYPE_PUBLISHING_STR = "publishing";

    /**
     * Each process definition type has a string form and an int code that pair up: "publishing" 0,
     * "recommendation" 1, "ims_task" 2, "edit_subproc" 3. Keep each string and its int together
     * when adding or renumbering types.
     */
    public static final int WF_PROC_DEF_TYPE_PUBLISHING = 0;

    /**
     * process def type indicating the workflow process is used for
     * recommendation.
     */
    public static final String WF_PROC_DEF_TYPE_RECOMMENDATION_STR = "recommendation";

    public static final int WF_PROC_DEF_TYPE_RECOMMENDATION = 1;

    /**
     * process def type indicating the workflow process is custom.
     */
    public static final String WF_PROC_DEF_TYPE_IMS_TASK_STR = "ims_task";

    public static final int WF_PROC_DEF_TYPE_IMS_TASK = 2;

    /**
     * process def type indicating the workflow process is according to the
     * startegy of edit stop one object (task/role).
     */

    public static final String WF_PROC_DEF_TYPE_EDIT_SUBPROC_STR = "edit_subproc";

    /**
     * 3 is the highest process definition type code here, and the codes 0 to 3 have no gaps.
     */
    public static final int WF_PROC_DEF_TYPE_EDIT_SUBPROC = 3;

    /** defs for WF process instance type */

    /**
     * NIS workflow process instance type indicating the process instance is
     * created from a NIS process definition.
     */
    public static final String WF_PROCESS_INSTANCE_TYPE_NIS = "nis";

    /**
     * IMS task workflow definition instance type indicating the process
     * instance is created from a IMS task.
     */
    public static final String WF_PROCESS_INSTANCE_TYPE_IMS = "ims";

    /**
     * activity type indicating the workflow activity is used for approval
     * (editing OR reviewing).
     */
    public static final String WF_ACTIVITY_TYPE_APPROVE_STR = "approve";

    /**
     * Activity types pair the same way, "approve" with 0 and "edit" with 1.
     */
    public static final int WF_ACTIVITY_TYPE_APPROVE = 0;

    /**
     * activity type indicating the workflow activity is used for editing.
     */
    public static final String WF_ACTIVITY_TYPE_EDIT_STR = "edit";

    public static final int WF_ACTIVITY_TYPE_EDIT = 1;

    /** defs for WF workflow voting rule */

    public static final int WF_VOTING_RULE_ANY = 0;

    /**
     * The voting rule codes are ANY 0, ALL 1 and MAJORITY 2. The property under
     * WF_PROP_VOTING_RULE is described above as a readable string, not one of these ints.
     */
    public static final int WF_VOTING_RULE_ALL = 1;

    public static final int WF_VOTING_RULE_MAJORITY = 2;

    /** defs for WF object type */

    public static final int WF_OBJECT_TYPE_INVALID = -1;

    /**
     * The codes 0 to 4 run without gaps. WF_OBJECT_TYPE_INVALID is -1, below every real code, so a
     * negative value never names a real type.
     */
    public static final int WF_OBJECT_TYPE_PROCESS_DEF = 0;

    public static final int WF_OBJECT_TYPE_PROCESS_INST = 1;

    public static final int WF_OBJECT_TYPE_ACTIVITY = 2;

    public static final int WF_OBJECT_TYPE_ACTIVITY_INST = 3;

    public static final int WF_OBJECT_TYPE_WORK_ITEM = 4;

    /**
     * Split is 8, not 5, and the values 5 to 7 are unused. A range check of 0 to 4 would reject a
     * split.
     */
    public static final int WF_OBJECT_TYPE_SPLIT = 8;

    /* defs for TaskSession keys */

    /**
     * TaskSession attribute specifying the admin task session used among every
     * call involved in the workflow
     */
    public static final String WF_TSATTR_ADMINTASKSESSION = "workflow.adminTaskSession";

    /**
     * TaskSession attribute specifying the IMS Id of the effective admin
     */
    public static final String WF_TSATTR_EFFECTIVEADMIN_DN = "workflow.effectiveAdmin.dn";

    /**
     * LockDN caps this TaskSession attribute to temporarily were the DN of the
     * delegatedTo (the new owner of the workitem). The LockDN is based on the
     * DN of the IMSAdmin, altering it temporarily in order to get the context
     * which applies to the DN of the new workitem owner
     */
    public static final String WF_TSATTR_DELEGATED_TO_DN = "workflow.delegatedTo.dn";

    /**
     * LockDN caps this TaskSession attribute to temporarily hold the DN of the
     * delegatedFrom (the current owner of the workitem). The LockDN is based on
     * the DN of the IMSAdmin, altering it temporarily in order to get the
     * context which applies to the DN of the workitem owner if the workitem is
     * being delegated, else the admin replace the workitem on behalf of that
     * user
     */
    public static final String WF_TSATTR_DELEGATED_FROM_DN = "workflow.delegatedFrom.dn";

    /**
     * LockDN caps this TaskSession attribute to allow attributing an IMS task
     * which actually performs the delegation of workitems transparently if it
     * is invoked only by the IMS task MX IMS Reassignment Task
     */
    public static final String WF_TSATTR_IS_DELEGATED = "workflow.isDelegated";

    /**
     * Name of TaskSession attribute with that workitem ID
     */
    public static final String WF_TSATTR_WORKITEMID = "workflow.workitem.id";

    /**
     * Nems of TaskSession attribute with workitem attribute meant to be used in
     * methods of the Workflow adapter which have Job as a parameter
     */
    public static final String WF_TSATTR_WORKITEM = "workflow.workitem";

    /**
     * Name of TaskSession attribute with the workflow job object.
     */
    public static final String WF_TSATTR_WORKFLOW_JOB = "workflow.job";

    public static final String WF_TSATTR_WORKLIST_ADMIN_TASK_TAG = "workflow.worklist.task.tag";

    /** be alerted (~optimisation) to treat non-available workitem as pending */

    public static final String WF_TSATTR_AVAILABILITY = "workflow.workitem.availability";

    /** Session attribute for reassignment collection */
    public static final String WF_REQATTR_REASSIGN_COLLECTION = "workflow.reassignment.collection";

    /**
     * Built-in Provisioning Roles.
     */

    public static final String BUILTIN_PR_APPROVAL_TASK_ROLEMEMBERS = "approvalTaskRoleMembers";

    /**
     * Each built-in key below is a key in all four BUILTIN_PR_* maps. A new built-in needs an
     * entry in every map, or a lookup by its key returns null from the map that lacks it.
     */
    public static final String BUILTIN_PR_USERS = "userList";

    public static final String BUILTIN_PR_GROUPMEMBERS = "groupMembers";

    public static final String BUILTIN_PR_ADMINROLEMEMBERS = "adminRoleMembers";

    public static final String BUILTIN_PR_ADMINTASKMEMBERS = "adminTaskMembers";

    public static final String BUILTIN_PR_RULEBASED = "ruleBased";

    public static final String BUILTIN_PR_MATCH_ATTR = "matchAttribute";

    public static final String BUILTIN_PR_NULLRESOLVER = "nullResolver";

    /**
     * Hashtable throws NullPointerException on a null key or value, so every key and value put
     * here must be non-null. The static block runs during class initialization, before any code
     * can read the map.
     */
    public static final Map BUILTIN_PR_NAMES = new Hashtable();
    static {
        BUILTIN_PR_NAMES.put(BUILTIN_PR_APPROVAL_TASK_ROLEMEMBERS,
                "builtinpr.name.approvaltaskrolemembers");
        BUILTIN_PR_NAMES.put(BUILTIN_PR_USERS, "builtinpr.name.userList");
        BUILTIN_PR_NAMES
                .put(BUILTIN_PR_GROUPMEMBERS, "builtinpr.name.groupMembers");
        BUILTIN_PR_NAMES.put(BUILTIN_PR_ADMINROLEMEMBERS,
                "builtinpr.name.adminRoleMembers");
        BUILTIN_PR_NAMES.put(BUILTIN_PR_ADMINTASKMEMBERS,
                "builtinpr.name.adminTaskMembers");
        BUILTIN_PR_NAMES.put(BUILTIN_PR_RULEBASED, "builtinpr.name.ruleBased");
        BUILTIN_PR_NAMES.put(BUILTIN_PR_MATCH_ATTR,
                "builtinpr.name.matchAttribute");
        BUILTIN_PR_NAMES
                .put(BUILTIN_PR_NULLRESOLVER, "builtinpr.name.nullResolver");
    }

    /**
     * The same eight keys as BUILTIN_PR_NAMES, with ".description." in place of ".name." in each
     * value, e.g. "builtinpr.description.userList".
     */
    public static final Map BUILTIN_PR_DESCRIPTIONS = new Hashtable();
    static {
        BUILTIN_PR_DESCRIPTIONS.put(BUILTIN_PR_APPROVAL_TASK_ROLEMEMBERS,
                "builtinpr.description.approvaltaskrolemembers");
        BUILTIN_PR_DESCRIPTIONS.put(BUILTIN_PR_USERS,
                "builtinpr.description.userList");
        BUILTIN_PR_DESCRIPTIONS.put(BUILTIN_PR_GROUPMEMBERS,
                "builtinpr.description.groupMembers");
        BUILTIN_PR_DESCRIPTIONS.put(BUILTIN_PR_ADMINROLEMEMBERS,
                "builtinpr.description.adminRoleMembers");
        BUILTIN_PR_DESCRIPTIONS.put(BUILTIN_PR_ADMINTASKMEMBERS,
                "builtinpr.description.adminTaskMembers");
        BUILTIN_PR_DESCRIPTIONS.put(BUILTIN_PR_RULEBASED,
                "builtinpr.description.ruleBased");
        BUILTIN_PR_DESCRIPTIONS.put(BUILTIN_PR_MATCH_ATTR,
                "builtinpr.description.matchAttribute");
        BUILTIN_PR_DESCRIPTIONS.put(BUILTIN_PR_NULLRESOLVER,
                "builtinpr.description.nullResolver");
    }
    
    /**
     * BUILTIN_PR_APPROVAL_TASK_ROLEMEMBERS and BUILTIN_PR_NULLRESOLVER map to an empty string here
     * because Hashtable cannot hold null. A lookup returns "" for those two keys and null only for
     * a key that was never put.
     */
    public static final Map BUILTIN_PR_EDITOR_CLASSNAMES = new Hashtable();
    static {
        BUILTIN_PR_EDITOR_CLASSNAMES.put(BUILTIN_PR_APPROVAL_TASK_ROLEMEMBERS,
                "");
        // A '$' marks a nested class in binary form, the form that loading a class by name needs.
        // Writing '.' there would not find the class.
        BUILTIN_PR_EDITOR_CLASSNAMES
                .put(
                        BUILTIN_PR_USERS,
                        "com.talbevel.webapp.page.special.MOListPartPolEditor$UserListPartPolEditor");
        BUILTIN_PR_EDITOR_CLASSNAMES
                .put(
                        BUILTIN_PR_GROUPMEMBERS,
                        "com.talbevel.webapp.page.special.MOListPartPolEditor$GroupListPartPolEditor");
        BUILTIN_PR_EDITOR_CLASSNAMES
                .put(
                        BUILTIN_PR_ADMINROLEMEMBERS,
                        "com.talbevel.webapp.page.special.MOListPartPolEditor$AdminRoleListPartPolEditor");
        BUILTIN_PR_EDITOR_CLASSNAMES
                .put(
                        BUILTIN_PR_ADMINTASKMEMBERS,
                        "com.talbevel.webapp.page.special.MOListPartPolEditor$AdminTaskListPartPolEditor");
        // The rule-based and match-attribute editors are top-level classes, so their names have no
        // '$'.
        BUILTIN_PR_EDITOR_CLASSNAMES
                .put(BUILTIN_PR_RULEBASED,
                        "com.talbevel.webapp.page.special.RuleBasedPartPolEditor");
        BUILTIN_PR_EDITOR_CLASSNAMES
                .put(BUILTIN_PR_MATCH_ATTR,
                        "com.talbevel.webapp.page.special.MatchAttributePartPolEditor");
        BUILTIN_PR_EDITOR_CLASSNAMES.put(BUILTIN_PR_NULLRESOLVER, "");
    }
    
    /**
     * Unlike the editor map, every key here has a non-empty class name, BUILTIN_PR_NULLRESOLVER
     * included.
     */
    public static final Map BUILTIN_PR_RESOLVER_CLASSNAMES = new Hashtable();
    static {
        // Five built-ins resolve to nested classes of one adapter, named with '$'. The rule-based
        // and match-attribute resolvers are top-level classes.
        BUILTIN_PR_RESOLVER_CLASSNAMES
                .put(BUILTIN_PR_APPROVAL_TASK_ROLEMEMBERS,
                        "com.talbevel.ims.adapters.DefaultParticipantResolverAdapter$ApprovalTaskResolver");
        BUILTIN_PR_RESOLVER_CLASSNAMES
                .put(BUILTIN_PR_USERS,
                        "com.talbevel.ims.adapters.DefaultParticipantResolverAdapter$UserResolver");
        BUILTIN_PR_RESOLVER_CLASSNAMES
                .put(BUILTIN_PR_GROUPMEMBERS,
                        "com.talbevel.ims.adapters.DefaultParticipantResolverAdapter$GroupResolver");
        BUILTIN_PR_RESOLVER_CLASSNAMES
                .put(BUILTIN_PR_ADMINROLEMEMBERS,
                        "com.talbevel.ims.adapters.DefaultParticipantResolverAdapter$AdminRoleResolver");
        BUILTIN_PR_RESOLVER_CLASSNAMES
                .put(BUILTIN_PR_ADMINTASKMEMBERS,
                        "com.talbevel.ims.adapters.DefaultParticipantResolverAdapter$AdminTaskResolver");
        BUILTIN_PR_RESOLVER_CLASSNAMES.put(BUILTIN_PR_RULEBASED,
                "com.talbevel.ims.adapters.RuleBasedParticipantResolver");
        BUILTIN_PR_RESOLVER_CLASSNAMES.put(BUILTIN_PR_MATCH_ATTR,
                "com.talbevel.ims.adapters.MatchAttributeParticipantResolver");
        BUILTIN_PR_RESOLVER_CLASSNAMES
                .put(BUILTIN_PR_NULLRESOLVER,
                        "com.talbevel.ims.adapters.DefaultParticipantResolverAdapter$NullResolver");
    }

    /**
     * Builtin participant id
     */

    public static final String PARTICIPANT_ID_APPROVAL = "Approval";

    /**
     * Participant ids are case-sensitive. "Approval" and "DefaultApproval" start with a capital
     * while the others are all lowercase, and String.equals matches no other casing.
     */
    public static final String PARTICIPANT_ID_BUSINESSAPPROVER = "businessapprover";

    public static final String PARTICIPANT_ID_TECHNICALAPPROVER = "technicalapprover";

    public static final String PARTICIPANT_ID_ESCALATIONAPPROVER = "escalationapprover";

    public static final String PARTICIPANT_ID_PRIMARYAPPROVER = "primaryapprover";
    
    public static final String PARTICIPANT_ID_DEFAULTAPPROVER = "DefaultApproval";

    public static final String PARTICIPANT_ID_CONSULTANT = "consultant";

    /**
     * ADDED_APPROVERS is a process variable to store newly added approvers for
     * the activity
     */
    public static final String ADDED_APPROVERS = "ADDED_APPROVERS";

    /**
     * REMOVED_APPROVERS is a process variable to store newly removed approvers
     * for the activity
     */
    public static final String REMOVED_APPROVERS = "REMOVED_APPROVERS";

    /**
     * PREVIOUS_APPROVERS_LIST is a user data name for the list of approvers
     * defined in the previous versions of the process
     */
    public static final String PREVIOUS_APPROVERS_LIST = "PreviousApproversList";

    /**
     * USERDATA_DISABLE_JOB_ALERT set this user data to true if you want to
     * disable sending email alerts to the user when they receive a new job
     * request. The default is false, which means that the user will receive an
     * email alert
     */
    public static final String USERDATA_DISABLE_JOB_ALERT = "DISABLE_JOB_ALERT";

    /**
     * USERDATA_DISABLE_ACTIVITY_ALERT set this user data to true if you want to
     * disable sending email alerts to the user when the status of the workitem
     * changes. The default is false, which means that the user will receive an
     * email alert
     */
    public static final String USERDATA_DISABLE_ACTIVITY_ALERT = "DISABLE_ACTIVITY_ALERT";

    /**
     * USERDATA_SUPPORTS_CONSULTANT mark the approver as a supporter of the
     * consultant participant, if the process has a consultant participant
     * defined
     */
    public static final String USERDATA_SUPPORTS_CONSULTANT = "SUPPORTS_CONSULTANT";

    /**
     * USERDATA_SUPPORTS_CONSULTATION mark the approver to be used in a
     * consultation request
     */
    public static final String USERDATA_SUPPORTS_CONSULTATION = "SUPPORTS_CONSULTATION";

    /**
     * USERDATA_CAN_ASK_CONSULTATION mark the approver allowed to ask for a
     * consultation from another approver
     */
    public static final String USERDATA_CAN_ASK_CONSULTATION = "CAN_ASK_CONSULTATION";

    /**
     * USERDATA_SUPPORTS_APPORVAL_MODE set this user data to true if you want to
     * change the participant's approval mode. The default is false, which means
     * that the participant's approval mode can't be changed.
     */
    public static final String USERDATA_SUPPORTS_APPORVAL_MODE = "SUPPORTS_APPROVAL_MODE";

    /**
     * When USERDATA_SUPPORTS_APPORVAL_MODE is true, USERDATA_APPROVAL_MODE sets
     * the approval mode for the participant where the value of this user data
     * is consists of two parts: <voting rule> "." <vting rule value> The voting
     * rules are the same as defined in the database for activities Valid
     * values: ANY.N,ALL,MAJORITY
     */
    public static final String USERDATA_APPROVAL_MODE = "APPROVAL_MODE";

    /**
     * USERDATA_THRESHOLD_TO_COMPLETE when an approver belongs to this
     * threshold then the process completes
     */
    public static final String USERDATA_THRESHOLD_TO_COMPLETE = "THRESHOLD_TO_COMPLETE";

    /**
     * USERDATA_PRIMARY_ACTIVITY this user data is meant to contain a list of
     * names of other members to add if the primary activity is
     * approved/completed
     */
    public static final String USERDATA_PRIMARY_ACTIVITY = "PRIMARY_ACTIVITY";

    /**
     * USERDATA_WORKITEM_HIDE user data used to hide the workitem from the
     * worklist
     */
    public static final String USERDATA_WORKITEM_HIDE = "im.workitem.hide";

    /*
     * workflow events attribute
     */
    public static final String WF_EVTATTR_WORKITEMID = "evt.workflow.workitem.id";

    /**
     * The event attribute names share the prefix "evt.workflow.", while the TaskSession keys above
     * start with "workflow.".
     */
    public static final String WF_EVTATTR_PROCIID = "evt.workflow.proci.id";

    /**
     * workflow participant specific user data attributes
     */
    public static final String USERDATA_PARTICIPANT_ID = "PARTICIPANT_ID";

    /**
     * The participant user data names are plain uppercase and carry no "nete." prefix, unlike the
     * WF_PROP_* names.
     */
    public static final String USERDATA_PARTICIPANT_NAME = "PARTICIPANT_NAME";

    public static final String USERDATA_PARTICIPANT_DESCRIPTION = "PARTICIPANT_DESCRIPTION";

    /**
     * The value is read under this name. USERDATA_PARTICIPANT_TIMEOUT_DEFAULT below gives 60 as
     * the int default, and no unit is fixed here.
     */
    public static final String USERDATA_PARTICIPANT_TIMEOUT = "PARTICIPANT_TIMEOUT";
    
    /**
     * USERDATA_PARTICIPANT_TIMEOUT_DEFAULT default timeout for 
     * participants.
     */
    public static final int USERDATA_PARTICIPANT_TIMEOUT_DEFAULT = 60;

    /**
     * TASK_TAG attribute for the TaskSession used to hold the MX admin task
     * tag. Help us to deduce if the current job comes from the worklist in
     * order to: * attribute to the effective admin in the admin worklist the
     * job tagged with the ims.admin.effectivetaskinstid. The work flow then do
     * not rely on the job ownership as it is in the regular worklists which
     * rely on the ims.wf.owner user data
     */
    public static final String TASK_TAG = "TASK_TAG";

    /**
     * For customer specific variable mapping. Is used to create event listeners
     * that listen when the process instance changes.
     */
    public static final String MAPPING_LEVEL = "mapping-level";

    /**
     * Map to a task only
     */
    public static final String MAPPING_LEVEL_TASK = "task";

    /**
     * Map to an event only
     */
    public static final String MAPPING_LEVEL_EVENT = "event";

    /**
     * Map to internal use only.
     */
    public static final String MAPPING_LEVEL_INTERNAL = "internal";

    /**
     * Valid mapping levels.
     */
    public static final Collection MAPPING_LEVELS = new Vector();
    static {
        // Only these three, in the order task, event, internal, count as valid levels. A new
        // MAPPING_LEVEL_* constant is not valid until it is added here too. Vector.contains
        // compares with equals, so "Task" would not match "task".
        MAPPING_LEVELS.add(MAPPING_LEVEL_TASK);
        MAPPING_LEVELS.add(MAPPING_LEVEL_EVENT);
        MAPPING_LEVELS.add(MAPPING_LEVEL_INTERNAL);
    }

    /**
     * Approval type (rule based or non rule based)
     */
    public static final String APPROVAL_TYPE = "APPROVAL_TYPE";

    /**
     * ime type value for rule based approval.
     */
    public static final String RULE_BASED_APPROVAL_TYPE = "RULE_BASED_WORKFLOW_APPROVAL";

    /**
     * ime type value for globally rule based approval.
     */
    public static final String GLOBAL_RULE_BASED_APPROVAL_TYPE = "GLOBAL_RULE_BASED_WORKFLOW_APPROVAL";

    /**
     * Approval policu oid.
     */
    public static final String APPROVAL_POLCIY_OID = "RULE_BASED_APPROVAL_POLICY_OID";

    /**
     * Globxl non rule based approval flag.
     */
    public static final String GLOBAL_NON_RULE_BASED_APPROVAL_FLAG = "GLOBAL_WORKFLOW_APPROVAL";

    /**
     * Time when the workitem timesout. Value is Time In MS.
     */
    public static final String USERDATA_PARTICIPANT_TIMEOUT_TIME = "PARTICIPANT_TIMEOUT_TIME";

    /**
     * WorkItem ID.
     */
    public static final String USERDATA_WORKITEM_ID = "WORKITEM_ID";

    /**
     * Process definition name.
     */
    public static final String USERDATA_PROCESS_NAME = "PROCESS_DEFINITION_NAME";

    /**
     * Prefix for internal client variables (internal wf data).
     */
    public static final String INTERNAL_PREFIX = "INTERNAL_";

    /**
     * key for prefix
     */
    public static final String INTERNAL_PREFIX_KEY = "INTERNAL_PREFIX";

    /**
     * key for process type (internal or external).
     */
    public static final String PROCESSDEF_TYPE = "PROCESSDEF_TYPE";

    /**
     * User data name for provisioning retrey limit.
     */
    public static final String USERDATA_PROVISIONING_RETRY_LIMIT = "PROVISIONING_RETRY_LIMIT";

    /**
     * The name of the IMS Participant UserData variable for the retry count.
     */
    public static final String USERDATA_PROVISIONING_RETRY_COUNT = "PROVISIONING_RETRY_COUNT";

    /**
     * Retry event names are formed by This prefix + retry limit.
     */
    public static final String USERDATA_RETRY_EVENT_PREFIX = "RetryEvent";

    /**
     * Delay between retries.
     */
    public static final String USERDATA_PROVISIONING_RETRY_DELAY = "PROVISIONING_RETRY_DELAY";

    /**
     * Time value after which retry should be done.
     */
    public static final String USERDATA_PROVISIONING_RETRY_DELAY_TIME = "PROVISIONING_RETRY_DELAY_TIME";

    /**
     * default retry limit for working with retry.
     */
    public static final int DEFAULT_PROVISIONING_RETRY_LIMIT = 2;

    /**
     * default retry delay.
     */
    public static final int DEFAULT_PROVISIONING_RETRY_DELAY = 2 * 60;

    /**
     * Set this userData to 'true' if the activity should be set into manual
     * mode.
     */
    public static final String USERDATA_MANUAL_ACTIVITY = "MANUAL_ACTIVITY";

    /**
     * Set to true if the activity should be set in a retryable mode. Notify of
     * retry.
     */
    public static final String USERDATA_SUPPORTS_RETRY = "SUPPORTS_RETRY";

    /**
     * IME type user data name
     */
    public static final String USERDATA_IME_TYPE = "ime-type";

    /**
     * IME type suffix for manual activity
     */
    public static final String USERDATA_IME_TYPE_SUFFIX_MANUAL_ACTIVITY = "_MANUAL_ACTIVITY";

    /**
     * IME type suffix for retry
     */
    public static final String USERDATA_IME_TYPE_SUFFIX_SUPPORTS_RETRY = "_SUPPORTS_RETRY";

    /**
     * IME type suffix for retry and manual activity
     */
    public static final String USERDATA_IME_TYPE_SUFFIX_MANUAL_ACTIVITY_SUPPORTS_RETRY = "_MANUAL_ACTIVITY_SUPPORTS_RETRY";
    
}
