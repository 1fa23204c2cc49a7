/*
 * Runs WorkpointService against the in-process workflow engine, with the connection settings given
 * in setUp and sessions logged in as named users. Two tests import process definitions from an
 * archive, start a job as the admin user and follow its work items through users' worklists until
 * the steps complete. The others check that pooled sessions are matched by password and that
 * malformed id strings are refused. importArchive opens the same database name that setUp gives as
 * the default, so imported definitions are visible to sessions from logIn.
 */
package com.talbevel.portal.service.workflow.core.impl.workpoint;

import static org.junit.Assert.*;

import com.talbevel.ims.businessprocess.WorkflowUser;
import com.talbevel.portal.service.workflow.core.IActivityInstance;
import com.talbevel.portal.service.workflow.core.IProcessDefinition;
import com.talbevel.portal.service.workflow.core.IProcessInstance;
import com.talbevel.portal.service.workflow.core.IWFSession;
import com.talbevel.portal.service.workflow.core.IWorkItem;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.workpoint.archive.ArchiveItem;
import com.workpoint.archive.Import;
import com.workpoint.client.ClientContext;
import com.workpoint.common.util.TableID;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The workflow service over the in-process workflow engine, as the workflow connector sets it up. */
public class WorkpointServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A new service is built and initialized before each test.
     */
    private WorkpointService service;

    @Before
    public void setUp() {
        Properties props = new Properties();
        // Each setting is passed as a string.
        props.setProperty(WorkpointService.KEY_DEFAULT_DB, "WPDS");
        props.setProperty("SQLQueryLimit", "1000");
        props.setProperty("MaxDeadlockRetries", "3");
        service = new WorkpointService();
        service.initialize(props);
    }

    /**
     * Every user logs in with an empty password against the service's default database.
     */
    private IWFSession logIn(String user) throws WorkflowException {
        IWFSession session = service.getWFSession();
        session.logIn(service.getDefaultDB(), user, "");
        return session;
    }

    /** Imports the archive's definitions as the environment's start does (WorkPointScriptsImportPlugin). */
    private static void importArchive(File zip) throws Exception {
        ClientContext context = ClientContext.createContext();
        context.open("WPDS", "imsadmin", "");
        Import imp = new Import(context, zip.getPath());
        // Every item in the archive is queued before the import runs; the verification error must
        // come back as 0.
        for (ArchiveItem item : imp.getArchiveList())
            imp.addImportItem(item);
        imp.performImport((short) 10, new Date());
        assertEquals(0, imp.getVerificationError());
    }

    /**
     * Linear search by name over all definitions; it returns null when none matches.
     */
    private static IProcessDefinition definition(IWFSession session, String name) throws WorkflowException {
        for (IProcessDefinition d : session.getWFObjectList().getProcessDefinitions(null, null))
            if (name.equals(d.getName()))
                return d;
        return null;
    }

    @Test
    public void jobOfAnImportedProcessCompletesWithItsWorkItem() throws Exception {
        // a definition in the engine's archive format, imported as the bootstrap import does
        File zip = tmp.newFile("scripts.zip");
        // try-with-resources closes the zip, so the file is complete before it is imported. The
        // single entry describes a process named Order with one data field, requester, and one
        // activity, Approve, whose participant is approver.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("order.properties"));
            out.write(("reference=ORD\nname=Order\ndata.requester=\n"
                + "activity.1.name=Approve\nactivity.1.participants=approver\n").getBytes(StandardCharsets.UTF_8));
        }
        importArchive(zip);

        IWFSession admin = logIn("imsadmin");
        IProcessInstance job = admin.createProcessInstance("env1", definition(admin, "Order"), null, "session1");
        job.setDataField("requester", "alice");
        // evaluate starts the created job, which is then expected to be active.
        job.evaluate();
        assertEquals(IProcessInstance.PROC_STATE_ACTIVE, job.getState());

        // A user who is not a participant of the activity sees no work items.
        assertTrue(logIn("someoneelse").getWFObjectList().getWorkItems(null, null).isEmpty());
        IWFSession approver = logIn("approver");
        List<IWorkItem> worklist = approver.getWFObjectList().getWorkItems(null, null);
        assertEquals(1, worklist.size());
        // The data field set on the job can be read through the work item's process instance.
        assertEquals("alice", worklist.get(0).getProcessInstance().getDataField("requester"));

        // completed by its id string, as the approval task handler does
        approver.getWorkItem(worklist.get(0).getId().toString()).changeState(IWorkItem.WORK_STATE_COMPLETE);
        // Completing the only work item empties the worklist and completes the job, whose
        // definition has a single activity.
        assertTrue(approver.getWFObjectList().getWorkItems(null, null).isEmpty());
        assertEquals(IProcessInstance.PROC_STATE_COMPLETE, admin.getProcessInstance(job.getId().toString()).getState());
    }

    @Test
    public void sampleApprovalOfAPolicyBasedRuleTakesTheApprovedWay() throws Exception {
        importArchive(new File(getClass().getResource("/wp_config/scripts.zip").toURI()));
        IWFSession admin = logIn("imsadmin");
        IProcessInstance job = admin.createProcessInstance("env1", definition(admin, "SingleStepApproval"), null, "session1");
        // the fields the workflow mapper sets on the job of a policy-based rule's event
        job.setDataField("ims-id", "event1");
        job.setDataField("APPROVAL_TYPE", "RULE_BASED_WORKFLOW_APPROVAL");
        job.setDataField("RULE_BASED_WORKFLOW_RULE_ID", "rule1");
        job.evaluate();

        // no environment answers WorkpointRules.imApprovers here: the work item waits until it is reassigned
        IActivityInstance approval = job.getActivityInstanceByName("Approve Create User");
        // The work item id is built directly from the activity instance's native id, because the
        // item is not yet in any user's worklist to be found there.
        IWorkItem item = admin.getWorkItem(new WorkpointObjectId((TableID) approval.getId().getNativeID(), (short) 1, 4));
        // Adding approver as an assignee puts the item into approver's worklist.
        item.addAssignees(Collections.singleton(new WorkflowUser("env1", "uid=approver", "approver", "approver")));
        List<IWorkItem> worklist = logIn("approver").getWFObjectList().getWorkItems(null, null);
        assertEquals(1, worklist.size());

        // approved as the approval task does; the rules start the step that calls back (notifyIMApprove)
        worklist.get(0).getActivityInstance().setDataField("ACTION_PERFORMED", "approved");
        worklist.get(0).changeState(IWorkItem.WORK_STATE_COMPLETE);
        assertEquals(1, ((WorkpointActivityInstance) job.getActivityInstanceByName("Approved")).getWorklist().size());
        assertTrue(((WorkpointActivityInstance) job.getActivityInstanceByName("Rejected")).getWorklist().isEmpty());
    }

    @Test
    public void pooledSessionGoesOnlyToTheSamePassword() throws Exception {
        // Releasing returns the session to the pool. A request with another password must get a
        // different session, and the original password gets the pooled one back.
        IWFSession first = service.acquireSession("approver", "secret");
        service.releaseSession(first);
        IWFSession other = service.acquireSession("approver", "wrong");
        assertNotSame("a session logged in with another password must not be handed out", first, other);
        service.releaseSession(other);
        assertSame(first, service.acquireSession("approver", "secret"));
    }

    @Test
    public void malformedIdsAreRefused() {
        // Three malformed forms: a non-numeric part, four parts, and a three-part numeric id. Each
        // is expected to fail with the message err_invalid_id.
        for (String id : new String[] { "x 1", "1 2 3 4", "99999 1 7" }) {
            try {
                service.stringToId(id);
                fail("id '" + id + "' must be refused");
            } catch (WorkflowException expected) {
                assertEquals("err_invalid_id", expected.getMessage());
            }
        }
    }
}
