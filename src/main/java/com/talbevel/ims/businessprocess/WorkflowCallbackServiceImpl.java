package com.talbevel.ims.businessprocess;

import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.ExecutionContext;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.ResultSet;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.bootstrap.Service;
import com.talbevel.ims.common.Participant;
import com.talbevel.ims.exposed.NotificationRule;
import com.talbevel.ims.mail.MailTemplate;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.task.ResultSetImpl;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.search.SearchExpression;
import com.talbevel.llsdk6.imsapi.type.OperatorType;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Callback service used by workflow systems during the approval or
 * notification process.
 */
public class WorkflowCallbackServiceImpl extends Service
        implements WorkflowCallbackService, AttributeNames {
    protected static final String ORG_RESOLVER = "APPROVER_ORG_RESOLVER";
    protected static final String IN_ROLE = "IN_ROLE";
    protected static final String APPROVERS_REQUIRED = "APPROVERS_REQUIRED";

    protected static final String LIST_OF_RESOLVERS = "exposed_service.WorkflowCallbackService.org_resolvers";
    protected static final String LIST_OF_NOTIFICATION_RULES = "exposed_service.WorkflowCallbackService.notification_rules";
    protected static final String ORG_RESOLVER_PREFIX = "exposed_service.WorkflowCallbackService.org_resolver.";
    protected static final String ORG_RESOLVER_SUFFIX = ".class";
    protected static final String NOTIFICATION_RULE_PREFIX = "exposed_service.WorkflowCallbackService.notification_rule.";
    protected static final String NOTIFICATION_RULE_SUFFIX = ".class";

    /**
     * Search expression matching all users.
     */
    protected static Vector ALL_USERS = new Vector();

    static {
        // A single wildcard expression on %USER_ID%. The vector is static and shared, so adding to
        // it would change it for every user of ALL_USERS.
        ALL_USERS.addElement(new SearchExpression("%USER_ID%", OperatorType.EQUALS, "*"));
    }

    protected Hashtable resolvers = new Hashtable();
    protected Hashtable notificationRules = new Hashtable();


    /**
     * Constructor.
     */
    public WorkflowCallbackServiceImpl() throws Exception {

        super("WorkflowCallbackService");

    }

    /**
     * Called internally by the container on server start up.
     *
     * @throws Exception anything wrong
     */
    public void startUp() throws Exception {
    }

    /**
     * Called internally by the container to shutdown a service.
     *
     * @throws Exception anything wrong
     */
    public void shutdown() throws Exception {
    }


    /**
     * User probably wants all valid users in the environment.
     *
     * @param context Identifies who is making this request
     * @throws Exception any problems
     */
    public Object getUsers(ExecutionContext context) throws Exception {

        try {
            ResultSet rs = null;

            rs = new ResultSetImpl();

            return buildParticipants(rs);
        } catch (Exception e) {
            // Failures are swallowed. Callers get null, never an exception, despite the throws
            // clause.
            return null;
        }

    }


    /**
     * Get Participant object for user
     *
     * @param context context made the request (server instance indicator)
     * @param uid     UniqueID for user
     * @throws Exception any problems
     */
    public Participant getUser(ExecutionContext context, String uid)
            throws Exception {

        try {

            Vector byUserId = new Vector();

            byUserId.addElement(new SearchExpression("%USER_ID%",
                    OperatorType.EQUALS,
                    uid));

            ResultSet users = null;


            if (users == null) throw new Exception("User " + uid + " not found!");

            Object[] participants = (Object[]) buildParticipants(users);

            return (Participant) participants[0];

        } catch (Exception e) {
            return null;
        }

    }


    /**
     * Returns the groups; not supported here, always null.
     *
     * @param context Identifies who is making this request
     * @throws Exception any problems
     */
    public Enumeration getGroups(ExecutionContext context) throws Exception {
        return null;
    }


    /**
     * Returns the members of a group; not supported here, always null.
     *
     * @param context Identifies who is making this request
     * @param gname   Name of the group
     * @throws Exception any problems
     */
    public Enumeration getGroupMembers(ExecutionContext context, String gname)
            throws Exception {
        return null;
    }


    /**
     * Called by the REVIEW fork; not supported here, always null.
     *
     * @param context      Identifies who is making this request
     * @param taskName     Name of the task being executed
     * @param jobID        Job ID that requires approvals
     * @param considerAuto HashTable of options defined for the Fork Task.
     * @throws Exception any problems
     */
    public Object getParticipants(ExecutionContext context,
                                  String taskName,
                                  String jobID,
                                  Hashtable considerAuto)
            throws Exception {
        return null;
    }


    /**
     * Returns the notifiers for an event; not supported here, always null.
     *
     * @param context       Identifies who is making this request
     * @param evt           The event associated with this call
     * @param notifyOptions The options from the Notification Fork
     */
    public Object getNotifiers(ExecutionContext context,
                               IMSEvent evt,
                               Hashtable notifyOptions)
            throws Exception {
        return null;
    }


    /**
     * This method is to be called by workflow/manual to approve a job.
     *
     * @param jobID job requires approval.
     */
    public void approve(ExecutionContext context, String jobID)
            throws Exception {

        String envOID = context.getImsEnvOID();

        IMSEvent evt = PersistenceProviderFactory.getPersistenceProvider(envOID).getEvent(jobID);

        // An unknown job id is an error here. The lookup methods above return null instead of
        // throwing.
        if (evt == null) throw new Exception("Unknown Job Id: " + jobID);

        // These fields are set on the event before the mail template runs and before updateEvent
        // receives the event.
        evt.setDecisionMaker(context.getUserDn());
        evt.setApprovalTime(new Date());
        evt.setApprovalStatus("In Progress");

        TheContainer.logInfoMessage("Event " + evt.getDescription() +
                " id=" + evt.getEventId() + " approved");
        try {
            MailTemplate mt =
                    new MailTemplate(InternalServiceAccessor.getEmailProviderService(), evt.getTaskSession());
            mt.processTemplate(evt, IMSState.APPROVED);
        }
        catch (Exception ex) {
            TheContainer.logWarningMessage(ex.getMessage());
            TheContainer.logDebugThrowable(ex);
        }

        String envOID1 = evt.getEnvironmentId();
        // The update uses the provider for the event's own environment id, not the context's id
        // used for the lookup. Mail is sent before this call, so a failure here propagates after
        // the mail has already gone out.
        PersistenceProviderFactory.getPersistenceProvider(envOID1).updateEvent(
                evt, IMSState.APPROVED);


    }


    /**
     * This method is to be called by workflow/manual to reject a job.
     *
     * @param jobID job has been rejected
     */
    public void reject(ExecutionContext context, String jobID)
            throws Exception {

        IMSEvent evt = null;

        String envOID = context.getImsEnvOID();

        evt = PersistenceProviderFactory.getPersistenceProvider(envOID).getEvent(jobID);

        // An unknown job id is an error, as in approve.
        if (evt == null) throw new Exception("Unknown Job Id: " + jobID);

        TheContainer.logDebugMessage("Setting rejector to " +
                context.getUserDn() + " " +
                evt.getEventId());


        evt.setDecisionMaker(context.getUserDn());
        evt.setApprovalTime(new Date());
        // The status text differs from approve, which sets "In Progress".
        evt.setApprovalStatus("Rejected by Workflow");

        TheContainer.logInfoMessage("Event" + evt.getDescription() +
                " id=" + evt.getEventId() +
                " rejected");

        try {
            MailTemplate mt =
                    new MailTemplate(InternalServiceAccessor.getEmailProviderService(), evt.getTaskSession());
            mt.processTemplate(evt, IMSState.REJECTED);
        }
        catch (Exception ex) {
            TheContainer.logWarningMessage(ex.getMessage());
            TheContainer.logDebugThrowable(ex);
        }

        String envOID1 = evt.getEnvironmentId();
        // The event's own environment id selects the provider. Mail has already been sent if this
        // update fails.
        PersistenceProviderFactory.getPersistenceProvider(envOID1).updateEvent(
                evt, IMSState.REJECTED);
    }

    /**
     * Returns the event of the given job.
     *
     * @param context The context from which this callback was made.
     * @param jobID   The job id for which the request is being made.
     */
    public IMSEvent getEvent(ExecutionContext context, String jobID) throws Exception {
        IMSEvent evt = null;

        String envOID = context.getImsEnvOID();
        evt = PersistenceProviderFactory.getPersistenceProvider(envOID).getEvent(jobID);

        // Throws rather than returning null, so callers never receive a null event.
        if (evt == null) {
            throw new Exception("No event found with id=" + jobID);
        }

        return evt;
    }


    /**
     * Build Participants object from the indicated result set.
     *
     * @param rs the input result set containing many individual rows.
     * @return an object representing a Participants.
     */
    protected static Object buildParticipants(ResultSet rs) {
        TheContainer.logDebugMessage("Building participants....");

        Enumeration results = rs.getRows().elements();

        TheContainer.logDebugMessage("There are " + rs.getRows().size() + " participants...");

        // Sized to the full row count, whether or not every row converts.
        Object[] out = new Object[rs.getRows().size()];
        int index = 0;

        while (results.hasMoreElements()) {
            // Rows must be User objects. Any other type throws ClassCastException outside the try,
            // which is not caught here.
            User user = (User) results.nextElement();

            try {
                Participant participant = new Participant(user);
                // The index advances only on success, so failed rows leave null slots at the end.
                // For example, users A, B (fails) and C give [pA, pC, null].
                out[index++] = participant;
            } catch (Exception e) {
                TheContainer.logDebugMessage(e.getMessage());
                TheContainer.logDebugThrowable(e);
            }
        }

        return out;
    }

    /**
     * Build the list of email addresses of the given participants.
     *
     * @param participants vector containing participants.
     * @return an array of email addresses.
     */
    public static Object buildEmailList(Vector participants) {
        TheContainer.logDebugMessage("Building EmailList....");

        TheContainer.logDebugMessage("There are " + participants.size() + " participants...");

        Object[] out = new Object[participants.size()];

        for (int index = 0; index < participants.size(); index++) {
            try {
                TheContainer.logDebugMessage(((Participant) participants.get(index)).getEmail());
                // A failure leaves that slot null, so positions stay aligned with participants.
                // For example, three participants where the second fails give [e1, null, e3].
                out[index] = ((Participant) participants.get(index)).getEmail();
            } catch (Exception e) {
                TheContainer.logDebugMessage(e.getMessage());
                TheContainer.logDebugThrowable(e);
            }
        }

        return out;
    }


    /**
     * Returns a Notification Rule object given the rule name
     *
     * @param name Notification Rule name
     * @return A valid Notification rule or null if the name is invalid
     */
    protected NotificationRule getNotificationRule(String name) {
        // Returns null for a name not in the table.
        return (NotificationRule) (this.notificationRules.get(name));
    }


}
