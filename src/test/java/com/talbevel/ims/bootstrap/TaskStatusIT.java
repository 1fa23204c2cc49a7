package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/** TaskStatusQuery answers the task of the id it is given, with readable states, and no task without an id. */
public class TaskStatusIT {

    static final String ADMIN = context("imadmin", "Password01");

    /** The id of the task that the answer of a submitted task names. */
    static String transactionId(String answer) {
        int i = answer.indexOf("<transactionId>") + "<transactionId>".length();
        return answer.substring(i, answer.indexOf('<', i));
    }

    /** The answer of the request of the system manager. */
    static String tews(String request) throws Exception {
        return call("/TEWS6/sample", ADMIN + request);
    }

    static String taskStatus(String search) throws Exception {
        return tews("<w:TaskStatusQuery><w:TaskStatusSearch>" + search + "</w:TaskStatusSearch></w:TaskStatusQuery>");
    }

    @Test
    public void taskStatusOfACreateUserByItsId() throws Exception {
        String id = transactionId(call("/TEWS6/sample", ADMIN + "<w:CreateUser><w:CreateUserUserProfileTab>"
            + "<w:_pct_USER_ID_pct_>statususer</w:_pct_USER_ID_pct_><w:_pct_PASSWORD_pct_>Secret123</w:_pct_PASSWORD_pct_>"
            + "</w:CreateUserUserProfileTab></w:CreateUser>"));
        String status = await("<State>Completed</State>", new Callable<String>() {
            public String call() throws Exception {
                return taskStatus("<w:TaskId>" + id + "</w:TaskId>");
            }
        });
        assertTrue(status, status.contains("<Id>" + id + "</Id>"));
        assertTrue(status, status.contains("<Name>CreateUserEvent</Name>"));
        assertTrue(status, status.contains("<Description>Create user ") && status.contains("statususer) in organization root</Description>"));
        assertFalse(status, status.contains("???"));
        // an empty search names no task: no task is answered
        String none = taskStatus("");
        assertTrue(none, none.contains("TaskStatusQueryResult"));
        assertFalse(none, none.contains("<ImsTaskDetails>"));
    }
}
