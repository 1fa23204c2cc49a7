package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.*;

import java.util.concurrent.Callable;

/** Calls the configuration task tests share: a task's query by its subject, the TaskStatusQuery of a submitted task. */
class TaskStatusCalls {

    /** The query of the task (by its tag) on the subject of the unique name, as the system manager. */
    static String query(String task, String uniqueName) throws Exception {
        return call("/TEWS6/sample", context("imadmin", "Password01") + "<w:" + task + "Query><w:" + task + "Search><w:Subject><w:UniqueName>"
            + uniqueName + "</w:UniqueName></w:Subject></w:" + task + "Search></w:" + task + "Query>");
    }

    /** The TaskStatusQuery of a submitted task, repeated until its answer holds the text. */
    static String awaitStatus(String admin, String submitted, String expected) throws Exception {
        String id = submitted.replaceAll("(?s).*<transactionId>([^<]*)</transactionId>.*", "$1");
        return await(expected, new Callable<String>() {
            public String call() throws Exception {
                return ServerStartIT.call("/TEWS6/sample", admin + "<w:TaskStatusQuery><w:TaskStatusSearch><w:Subject><w:UniqueName>"
                    + id + "</w:UniqueName></w:Subject></w:TaskStatusSearch></w:TaskStatusQuery>");
            }
        });
    }
}
