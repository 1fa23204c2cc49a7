package com.talbevel.ims.businessprocess;

import com.talbevel.ims.ExecutionContext;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.common.Participant;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>Callback operations used by workflow systems.
 */
public interface WorkflowCallbackService {

    /**
     * Any workflow systems that evolve would need methods to get the list of
     * all users in the IMS system.
     *
     * @return the participants.
     */
    public Object getUsers(ExecutionContext context) throws Exception;

    /**
     * User CallbackService method to get the User information for the specified
     * user.
     */
    public Participant getUser(ExecutionContext context, String userId) throws Exception;


    /**
     * Any workflow systems that evolve would need methods to get the list of
     * all groups in the IMS system.
     *
     * @return java.util.Enumeration of Participant objects.
     */
    public Enumeration getGroups(ExecutionContext context) throws Exception;


    /**
     * Userd by workflow systems that need methods to get the list of users in a all
     * groups in the IMS system.
     *
     * @param groupDN Distinguished name of the group in which we are interested.
     * @return java.util.Enumeration of Participant objects.
     */
    public Enumeration getGroupMembers(ExecutionContext context, String groupDN)
            throws Exception;


    /**
     * Called by the REVIEW Fork.
     * <p/>
     * Called by REVIEW fork implementations to get information about who is
     * eligible to review a job.
     *
     * @param context         The context from which this callback was made.
     * @param linkName        Process graph link name
     * @param jobId           The job id for which the request is being made.
     * @param approverOptions The approver options set at the REVIEW fork.
     * @return the participants.
     */
    public Object getParticipants(ExecutionContext context,
                                  String linkName,
                                  String jobId,
                                  Hashtable approverOptions)
            throws Exception;


    /**
     * Called by the Notification fork to get the users/roles/groups/emails to notify
     *
     * @param context            The context from which this callback was made.
     * @param event              The IMSEvent associated with this call
     * @param notificationParams The options from the Notification Fork
     * @return the notifiers.
     */
    public Object getNotifiers(ExecutionContext context,
                               IMSEvent event,
                               Hashtable notificationParams)
            throws Exception;

    /**
     * This method is to be called by workflow/manual to approve a job.
     *
     * @param context The context from which this callback was made.
     * @param jobID   The job id for which the request is being made.
     */
    public void approve(ExecutionContext context, String jobID)
            throws Exception;


    /**
     * This method is to be called by workflow/manual to reject a job.
     *
     * @param context The context from which this callback was made.
     * @param jobID   The job id for which the request is being made.
     */
    public void reject(ExecutionContext context, String jobID)
            throws Exception;


    /**
     * Method used to get the event of a job.
     *
     * @param context The context from which this callback was made.
     * @param jobID   The job id for which the request is being made.
     * @return the event of the job.
     */
    public IMSEvent getEvent(ExecutionContext context, String jobID)
            throws Exception;
}
