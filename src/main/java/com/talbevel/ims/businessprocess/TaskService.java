package com.talbevel.ims.businessprocess;

import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.NotAuthorizedException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.utility.SubmitWFActionButton;
import com.talbevel.portal.service.workflow.core.IWorkItem;

import java.util.Vector;

/**
 * Defines task operations internal service interface.
 */
public interface TaskService {

    /**
     * Flag that directs the task session to immediately run the newly created
     * nested task session.
     */
    int NESTING_IMMEDIATE = 0;

    /**
     * Flag that directs the task session to queue up the newly created nested
     * task session prior to the current session runs its other posts.
     */
    int NESTING_PRE = 1;

    /**
     * Flag that directs the task session to queue up the newly created nested
     * task session after the current session runs its other posts.
     */
    int NESTING_POST = 2;

    /**
     * A 1 stop short cut to create a task session. The context is set with the admin specified
     * The task session is setup as publicTask.
     *
     * @param ets        the object id of the environment.
     * @param task       the task object we are to run.
     * @param adminDn    the dn of the admin user.
     * @param source     the source address of who initiated the task session (ex. request.getRemoteIPAddress()).
     * @return session the created task session.
     * @throws NotAuthorizedException if the admin does not have proper access to
     *                                run the task.
     */
    TaskSession createTaskSession(String ets, AdminTask task, String adminDn, String source)
            throws NotAuthorizedException, Exception;

    /**
     * A 1 stop short cut to create a task session. The context is set with the admin specified .
     *
     * @param env        the environment.
     * @param task       the task object we are to run.
     * @param adminDn    the dn of the admin user.
     * @param source     the source address of who initiated the task session (ex. request.getRemoteIPAddress()).
     * @param publicTask the indication if this is a public (not owned by admin)
     *                   task.
     * @param submitWait determines to wait for completion or not
     * @return session the created task session.
     * @throws NotAuthorizedException if the admin does not have proper access to
     *                                run the task.
     */
    TaskSession createTaskSession(ImsEnvironment env, AdminTask task, String adminDn,
                                  String source, boolean publicTask, boolean submitWait)


            throws NotAuthorizedException, Exception;

    /**
     * A 1 stop short cut to create a task session. The context is set with the admin specified .
     * The task session is setup as publicTask.
     *
     * @param ets        the object id of the environment.
     * @param task       the task object we are to run.
     * @param admin      the admin user.
     * @param source     the source address of who initiated the task session (ex. request.getRemoteIPAddress()).
     * @return session the created task session.
     * @throws NotAuthorizedException if the admin does not have proper access to
     *                                run the task.
     */
    TaskSession createTaskSession(String ets, AdminTask task, User admin, String source)
            throws NotAuthorizedException, Exception;

    /**
     * Creates a nested session. A nested session is one which is spawned by a
     * another running task. If a batch creates multiple user accounts, each
     * individual user creation is a nested session. The nesting of a tasks is
     * infinite. The same session inheritance properties are passed to a nested
     * task.
     *
     * @param session    the current admin session.
     * @param t          the task to place on the queue.
     * @param user       the user object we are acting on.
     * @param type       what type of nested session it is (default - NESTING_POST).
     * @return nestedSession the session that was created.
     * @throws NotAuthorizedException if the session does not have proper
     *                                permissions to create the second session this method will NOT
     *                                throw this exception though the sub sessions it spawned can fail
     *                                for this reason
     */
    TaskSession createNestedTaskSession(TaskSession session, AdminTask t, User user,
                                        int type, String source)
            throws NotAuthorizedException, Exception;

    /**
     * Creates a nested session. A nested session is one which is spawned by a
     * another running task. If a batch creates multiple user accounts, each
     * individual user creation is a nested session. The nesting of a tasks is
     * infinite. The same session inheritance properties are passed to a nested
     * task.
     *
     * @param session    the current admin session.
     * @param t          the task to place on the queue.
     * @param user       the user object we are acting on.
     * @param type       what type of nested session it is (default - NESTING_POST).
     * @return nestedSession the session that was created.
     * @throws NotAuthorizedException if the session does not have proper
     *                                permissions to create the second session this method will NOT
     *                                throw this exception though the sub sessions it spawned can fail
     *                                for this reason
     */
    TaskSession createNestedTaskSession(TaskSession session, AdminTask t, User user,
                                        int type, String source, ManagedObject template)
            throws NotAuthorizedException, Exception;

    /**
     * Creates a nested session. A nested session is one which is spawned by a
     * another running task. If a batch creates multiple user accounts, each
     * individual user creation is a nested session. The nesting of a tasks is
     * infinite. The same session inheritance properties are passed to a nested
     * task.
     *
     * @param session    the current admin session.
     * @param t          the task to place on the queue.
     * @param user       the user object we are acting on.
     * @param type       what type of nested session it is (default - NESTING_POST).
     * @return nestedSession the session that was created.
     * @throws NotAuthorizedException if the session does not have proper
     *                                permissions to create the second session this method will NOT
     *                                throw this exception though the sub sessions it spawned can fail
     *                                for this reason
     */
    TaskSession createNestedTaskSession(TaskSession session, AdminTask t, User user,
                                        int type, String source, Vector paramValues)
            throws NotAuthorizedException, Exception;

    /**
     * Creates a nested session. A nested session is one which is spawned by a
     * another running task. If a batch creates multiple user accounts, each
     * individual user creation is a nested session. The nesting of a tasks is
     * infinite. The same session inheritance properties are passed to a nested
     * task.
     *
     * @param session    the current admin session.
     * @param t          the task to place on the queue.
     * @param type       what type of nested session it is (default - NESTING_POST).
     * @return nestedSession the session that was created.
     * @throws NotAuthorizedException if the session does not have proper
     *                                permissions to create the second session this method will NOT
     *                                throw this exception though the sub sessions it spawned can fail
     *                                for this reason
     */
    TaskSession createNestedTaskSession(TaskSession session, AdminTask t, int type, String source)
            throws NotAuthorizedException, Exception;

    /**
     * Creates a nested session. A nested session is one which is spawned by a
     * another running task. If a batch creates multiple user accounts, each
     * individual user creation is a nested session. The nesting of a tasks is
     * infinite. The same session inheritance properties are passed to a nested
     * task.
     *
     * @param session    the current admin session.
     * @param t          the task to place on the queue.
     * @param type       what type of nested session it is (default - NESTING_POST).
     * @param publicTask true if it is a public task else false
     * @return nestedSession the session that was created.
     * @throws NotAuthorizedException if the session does not have proper
     *                                permissions to create the second session this method will NOT
     *                                throw this exception though the sub sessions it spawned can fail
     *                                for this reason
     */
    TaskSession createNestedTaskSession(TaskSession session, AdminTask t, int type,
                                        String source, boolean publicTask)
            throws NotAuthorizedException, Exception;

    /**
     * Creates a nested session. A nested session is one which is spawned by a
     * another running task. If a batch creates multiple user accounts, each
     * individual user creation is a nested session. The nesting of a tasks is
     * infinite. The same session inheritance properties are passed to a nested
     * task.
     *
     * @param session
     * @param t          the task to place on the queue.
     * @param type       what type of nested session it is (default - NESTING_POST).
     * @param template   the template we are to place on the nested session.
     * @return nestedSession the session that was created.
     * @throws NotAuthorizedException if the session does not have proper
     *                                permissions to create the second session this method will NOT
     *                                throw this exception though the sub sessions it spawned can fail
     *                                for this reason
     */
    TaskSession createNestedTaskSession(TaskSession session, AdminTask t, int type, String source,
                                        ManagedObject template)
            throws NotAuthorizedException, Exception;

    /**
     * Creates a nested session. A nested session is one which is spawned by a
     * another running task. If a batch creates multiple user accounts, each
     * individual user creation is a nested session. The nesting of a tasks is
     * infinite. The same session inheritance properties are passed to a nested
     * task.
     *
     * @param parentSession
     * @param taskToRun
     * @param nestingType   what type of nested session it is (default - NESTING_POST).
     * @param parameters    the parameters we are to place on the nested session.
     * @return nestedSession the session that was created.
     * @throws NotAuthorizedException if the session does not have proper
     *                                permissions to create the second session this method will NOT
     *                                throw this exception though the sub sessions it spawned can fail
     *                                for this reason
     */
    TaskSession createNestedTaskSession(TaskSession parentSession,
                                        AdminTask taskToRun, int nestingType, String source, Vector parameters)
            throws NotAuthorizedException, Exception;

    /**
     * Creates a nested session object. A nested session is one which is spawned
     * by a another running task. If a batch creates multiple user accounts,
     * each individual user creation is a nested session. The nesting of a tasks
     * is infinite. For every second level session, the same session inheritance
     * properties are passed to a nested task. A nested task is related to a
     * original task such that the progress of the nested map to the overall
     * progress of the original.
     *
     * @param session    the parent session of the nested session.
     * @param t          the task to run.
     * @param type       the type of nesting we are going to do.
     * @param user       the user object we are acting on
     * @param event      the event associated with the nested session.
     * @param source     the source of the nested session.
     * @return TaskSession the nested task session we created.
     */
    TaskSession createNestedTaskSession(TaskSession session, AdminTask t, int type, User user,
                                        IMSEvent event, String source) throws Exception;

    /**
     * Utility method to return the ets object for access controls given an environment name.
     *
     * @param environment name of the ims environment to which the admin belongs
     * @return the ets object
     * @throws Exception any problems.
     */
    ImsEnvironment getImsEnvironmentObject(String environment) throws Exception;

    /**
     * Submits an atomic transactional work unit which runs this task. This
     * method performs similar validation check as the submitWait.
     *
     * @param session the task session to run.
     * @return the event id of the job submission.
     * @throws Exception any problems in submitting.
     */
    Integer submitNoWait(TaskSession session) throws Exception;

    /**
     * Submits an atomic transactional work unit which runs this task. This
     * method performs similar validation check as the submitNoWait.
     *
     * @param session the task session to run.
     * @return the event id of the job submission.
     * @throws Exception any problems in submitting.
     */
    Integer submit(TaskSession session) throws Exception;

    /**
     * Submits an atomic transactional work unit which runs this task. This
     * method performs similar validation check as the submitNoWait.
     *
     * @param session    the task session to run.
     * @param submitType the type of submission.
     * @return the event id of the job submission.
     * @throws Exception any problems in submitting.
     */
    Integer submit(TaskSession session, int submitType) throws Exception;

    /**
     * Creates and submits to notify workflow.
     *
     * @param ts      TaskSession object
     * @param user    to be notified
     * @param wi      work item
     * @param wab     SubmitWFActionButton object
     * @return id    the event id of the job submission.
     */
    Integer notifyWorkflow(TaskSession ts, WorkflowUser user, IWorkItem wi, SubmitWFActionButton wab) throws Exception;

    /**
     * Creates and submits to notify workflow.
     *
     * @param ts           TaskSession object
     * @param user         to be notified
     * @param wi           work item
     * @param wab          SubmitWFActionButton object
     * @param taskNotifier true if TaskNotifier else false
     * @return id    the event id of the job submission.
     */
    Integer notifyWorkflow(TaskSession ts, WorkflowUser user, IWorkItem wi, SubmitWFActionButton wab,
                           boolean taskNotifier) throws Exception;


    /**
     * Adds the mailnotify flag to the five-argument overload. Like the other overloads, it returns
     * an Integer id of the submission.
     */
    Integer notifyWorkflow(TaskSession ts, WorkflowUser user, IWorkItem wi, SubmitWFActionButton wab,
                           boolean taskNotifier, boolean mailnotify) throws Exception;

    /**
     * Reserves the given work item from the user.
     *
     * @param session     the task session.
     * @param from        the user in workflow.
     * @param to          the user in workflow.
     * @param wi          the work item that is being reserved.
     * @param abortOnFail flag that determines whether to abort on failure.
     * @param taskNotifier true if TaskNotifier else false
     * @throws Exception any problems in submitting.
     */
    void reserve(TaskSession session, WorkflowUser from, WorkflowUser to, IWorkItem wi, 
    		     boolean abortOnFail, boolean taskNotifier, boolean mailNotified) throws Exception;

    /**
     * Releases the given work item from the user.
     *
     * @param session     the task session.
     * @param from        the user in workflow.
     * @param to          the user in workflow.
     * @param wi          the work item that is being released.
     * @param taskNotifier true if TaskNotifier else false
     * @throws Exception any problems in submitting.
     */
    void release(TaskSession session, WorkflowUser from, WorkflowUser to, IWorkItem wi,
                 boolean taskNotifier) throws Exception;

    /**
     * Reassigns the given work item from the user.
     *
     * @param session the task session.
     * @param from    the user in workflow.
     * @param to      the user in workflow.
     * @return the task session id that processes the user request.
     * @throws Exception any problems in submitting.
     */
    Integer reassign(TaskSession session, WorkflowUser from, WorkflowUser to) throws Exception;

    /**
     * Returns the User for adminDN within the named environment.
     */
    User getAdministrator(String environment, String adminDN) throws Exception;

    /**
     * Cancels the given task session. The boolean reports the outcome.
     */
    boolean cancel(TaskSession ts) throws Exception;

    /**
     * Rejects the given task session.
     *
     * @param ts the task session to reject.
     * @throws Exception any problems.
     */
    boolean reject(TaskSession ts) throws Exception;

    /**
     * Retries the given task session. The boolean reports the outcome.
     */
    boolean retry(TaskSession ts) throws Exception;
    
    /**
     * Retries the in-progress tasks of the given session rather than the whole session.
     */
    boolean retryInprogressTasks(TaskSession ts) throws Exception;

    /**
     * Retries a single event belonging to the session.
     */
    boolean retryEvent(TaskSession ts, IMSEvent event) throws Exception;
        
    
    /**
     * Updates the session's status so it can be resubmitted. The boolean reports the outcome.
     */
    boolean updateStausToResubmit(TaskSession task) throws Exception;
}
