/*
 * Changes the environment's event-to-workflow mappings through the GlobalWorkflow request and
 * checks how Create User requests are then handled. globalWorkflow wraps changes to the Event
 * list, and mapping builds one add or modify entry of that list. The test sends them in order: the
 * sample's two mappings are modified so a Create User is rejected, a mapping without a participant
 * policy is refused, mappings are added, and then a rule-based Create User mapping is set. The
 * last part depends on that rule being in place: a user whose id starts with wf waits for approval
 * while another user is created.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ApprovalWorkListIT.*;
import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The environment's (global) workflow of an event set through the Global Workflow task: a
 * policy-based rule sends the Create User events of users whose id starts with "wf" (those of the
 * other workflow tests) to the approval process and lets the others through.
 */
public class GlobalWorkflowIT {

    /**
     * Computed once when the class is loaded; every request of this class starts with this imadmin
     * context.
     */
    private static final String ADMIN = context("imadmin", "Password01");

    static String globalWorkflow(String events) throws Exception {
        return call("/TEWS6/sample", ADMIN + "<w:GlobalWorkflow><w:GlobalWorkflowGlobalPolicyBasedWorkflowTab><w:Event>" + events
            + "</w:Event></w:GlobalWorkflowGlobalPolicyBasedWorkflowTab></w:GlobalWorkflow>");
    }

    /**
     * change is the element name (add or modify) and index its position in the Event list; each
     * entry gets one participant policy, resolved by approvalTaskRoleMembers, with the given
     * request key and approval task tag.
     */
    static String mapping(String change, int index, String event, String process, String request, String approvalTask) {
        return "<w:" + change + " index=\"" + index + "\"><w:EventName>" + event + "</w:EventName><w:WorkflowProcess>" + process
            + "</w:WorkflowProcess><w:ParticipantPolicy index=\"0\"><w:ParticipantRequestKey>" + request + "</w:ParticipantRequestKey>"
            + "<w:ParticipantResolverName>approvalTaskRoleMembers</w:ParticipantResolverName><w:ApprovalTaskTag>" + approvalTask
            + "</w:ApprovalTaskTag></w:ParticipantPolicy></w:" + change + ">";
    }

    @Test
    public void policyBasedRuleSendsMatchingEventsToApprovalAndLetsOthersThrough() throws Exception {
        // the sample's own mappings changed in place: a Create User then goes to the approval that nobody holds
        globalWorkflow(mapping("modify", 0, "CreateUserEvent", "UnassignedApproval", "Approve Unassigned", "ApproveUnassigned")
            + mapping("modify", 1, "CreateGroupEvent", "UnassignedApproval", "Approve Unassigned", "ApproveUnassigned"));
        // Keeps only the text of the transactionId element: an answer holding
        // <transactionId>T1</transactionId> gives T1, and if there is no such element, replaceAll
        // leaves the whole answer unchanged.
        String task = createUserWithApproval(unique("npm")).replaceAll("(?s).*<transactionId>([^<]+)</transactionId>.*", "$1");
        String status = await("<State>rejected</State>", new Callable<String>() {
            public String call() throws Exception {
                return ServerStartIT.call("/TEWS6/sample", ADMIN + "<w:TaskStatusQuery><w:TaskStatusQuerySearch>"
                    + "<w:Subject><w:TaskId>" + task + "</w:TaskId></w:Subject></w:TaskStatusQuerySearch></w:TaskStatusQuery>");
            }
        });
        // The status names the Create User event, and that event ends rejected instead of creating
        // the user.
        assertTrue(status, status.contains("<Name>CreateUserEvent</Name>") && status.contains("<State>rejected</State>"));

        // a mapping whose approval nobody is named for is refused
        String refused = globalWorkflow("<w:add index=\"0\"><w:EventName>CreateGroupEvent</w:EventName>"
            + "<w:WorkflowProcess>UnassignedApproval</w:WorkflowProcess></w:add>");
        assertTrue(refused, refused.contains("No participant policy is defined"));

        assertFalse(globalWorkflow(mapping("add", 0, "CreateUserEvent", "SingleStepApproval", "Approve Create User", "ApproveCreateUser")
            + mapping("add", 1, "CreateGroupEvent", "UnassignedApproval", "Approve Unassigned", "ApproveUnassigned")).contains("Fault"));
        // The scope rule is entity-escaped so it travels as the text of approvalScopeRule; it
        // matches users whose %USER_ID% starts with wf.
        String rule = "&lt;ScopeRule objecttype=\"USER\"&gt;&lt;AttributeFilter objecttype=\"USER\"&gt;&lt;Expression attribute=\"%USER_ID%\""
            + " operator=\"STARTS_WITH\" value=\"wf\"/&gt;&lt;/AttributeFilter&gt;&lt;/ScopeRule&gt;";
        // The set request itself is the Callable handed to await, with <ImsStatus as the text its
        // answer must reach.
        String set = await("<ImsStatus", new Callable<String>() {
            public String call() throws Exception {
                return globalWorkflow("<w:add index=\"0\"><w:EventName>CreateUserEvent</w:EventName>"
                    + "<w:WorkflowProcessMappingType>ruleBasedWorkflowType</w:WorkflowProcessMappingType><w:RuleBasedWorkflowProcessMapping index=\"0\">"
                    + "<w:ApprovalConditions index=\"0\"><w:Priority>1</w:Priority><w:WorkflowProcess>SingleStepApproval</w:WorkflowProcess>"
                    + "<w:ApprovalPolicy><w:approvalScopeRule>" + rule + "</w:approvalScopeRule><w:approvalScopeRuleType>1</w:approvalScopeRuleType>"
                    + "<w:description>Users whose id starts with wf</w:description></w:ApprovalPolicy></w:ApprovalConditions>"
                    + "</w:RuleBasedWorkflowProcessMapping></w:add>");
            }
        });
        assertFalse(set, set.contains("Fault"));

        // The rule tests whether the id starts with wf: matching, built from wfg, is held for
        // approval, while other, built from npg, is created.
        String matching = unique("wfg"), other = unique("npg");
        createUserWithApproval(matching);
        createUserWithApproval(other);
        String created = await(other + "</", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("imadmin", "Password01", other);
            }
        });
        assertTrue(created, created.contains("<_pct_USER_ID_pct_>" + other + "</"));
        // The matching user exists only as a pending work item, so the view finds nothing;
        // rejecting the item afterwards leaves no approval pending.
        String item = workItemOf(matching);
        assertTrue(viewUser("imadmin", "Password01", matching).contains("No object was found"));
        approval(item, "reject");
    }
}
