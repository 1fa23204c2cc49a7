/*
 * Lets a thread block until a task session reaches a final state, and delivers that state to it
 * either directly, when the waiter is in this process, or by sending a TaskStatusNotify server
 * command. waitForTaskCompletion registers a per-session TaskState in waiterList and waits on it.
 * notifyStatusChange fills and notifies that entry, or, with no local waiter, sends the state as a
 * command; processCommand handles incoming commands of that name and matches them against
 * waiterList. startUp must register the handler before such commands can reach processCommand.
 */
package com.talbevel.ims.bootstrap;

import com.talbevel.ejb.message.ServerCommandMessage;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.adapters.ServerCommandHandler;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.task.TaskSessionImpl;

import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

   public class TaskStatusNotifyService extends Service implements ServerCommandHandler {
    
       private static final Logger logger = Logger.getLogger("ims.tmt.events");
       
       private final static String SERVER_CMD = "TaskStatusNotify";
       private final static String PROPERTY_TASK_SESSION_ID = "taskSessionID";
       private final static String PROPERTY_TASK_STATE = "taskState";
       
       /**
        * Maps a task session ID to its pending waiter's entry; a second waiter for the same ID
        * replaces the first in the map, so the first can then only end by timeout.
        */
       private ConcurrentHashMap<String, TaskState> waiterList = new ConcurrentHashMap<String, TaskState>(256);
       
       public TaskStatusNotifyService() throws Exception {
            super("TaskStatusService");
       }
       
       public void startUp() throws Exception {
            InternalServiceAccessor.getServerCommandService().addCommandHandler(SERVER_CMD, this); 
       }
       
       public void shutdown() throws Exception {
            InternalServiceAccessor.getServerCommandService().removeCommandHandler(SERVER_CMD);
       }
       
       public IMSState waitForTaskCompletion(String taskSessionID, long timeout) {
            TaskState entry = new TaskState();
            // The entry is published before waiting, so a notification that arrives between put
            // and wait still sets state, which the loop checks before calling wait.
            waiterList.put(taskSessionID, entry);
            IMSState state;
            synchronized(entry) {
            long deadline = System.currentTimeMillis() + timeout;
            try {
                while (entry.state == null) {
                    // A timeout of 0 waits with no limit; otherwise the remaining time is
                    // recomputed on each pass so spurious wakeups do not extend the deadline, e.g.
                    // timeout 5000 woken after 2000 ms waits about 3000 ms more.
                    if (timeout == 0) {
                        entry.wait();
                    } else {
                        long left = deadline - System.currentTimeMillis();
                        if (left <= 0)
                            break;
                        entry.wait(left);
                    }
                }
            } 
                catch(InterruptedException e) {}
                // Returns null on timeout or interruption if no state arrived.
                state = entry.state;
            }
            // The two-argument remove deletes only this call's entry, leaving a newer waiter
            // registered under the same ID in place.
            waiterList.remove(taskSessionID, entry);
            return state;
       }
       
       public void notifyStatusChange(TaskSession taskSession, IMSState state, boolean forceFinal) {
            // Sessions are ignored unless their Notification attribute parses as true, and
            // non-final states are ignored unless forceFinal is set.
            if (!Boolean.parseBoolean(taskSession.getAttribute("Notification")))
            return;
            
            String taskSessionID = ((TaskSessionImpl) taskSession).getTaskSessionId();
            if (forceFinal || state.isFinalState()) {
                 // A local waiter is woken directly and no command is sent; the state goes out as
                 // a command only when no waiter is registered here.
                 if (notifyWaitingProcess(taskSessionID, state))
                 return;
                 
                 postStatusChange(taskSessionID, state);
            }
       }
       
       private void postStatusChange(String taskSessionID, IMSState state) {
            Hashtable<String, Object> props = new Hashtable<String, Object>();
            props.put(PROPERTY_TASK_SESSION_ID, taskSessionID);
            // The state travels as its int code and is rebuilt with IMSState.getState in
            // processCommand.
            props.put(PROPERTY_TASK_STATE, state.toInt());
            
            try {
                InternalServiceAccessor.getServerCommandService().sendCommand(SERVER_CMD, props); 
            } catch(Exception e) {
                logger.error("Unable to send task status notification for task session " + taskSessionID, e);
            }
       }
       
       public void processCommand(ServerCommandMessage msg) {
            try {
                // A state for a session with no local waiter is dropped without logging.
                notifyWaitingProcess(msg.getStringProperty(PROPERTY_TASK_SESSION_ID), IMSState.getState(msg.getIntProperty(PROPERTY_TASK_STATE)));
            } catch(JMSException e) {
                logger.error("Unable to process task status notification", e);
            }
       }
       
       private boolean notifyWaitingProcess(String taskSessionID, IMSState state) {
            TaskState entry = waiterList.get(taskSessionID);
            if (entry == null)
                return false;
            
            synchronized(entry) {
                entry.state = state;
                // notify() is enough because each entry is created and waited on by a single call
                // of waitForTaskCompletion.
                entry.notify();
            }
                return true;
       }
       
       private static class TaskState {
                   public IMSState state;
       }
    }
