package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.*;

/** The TaskStatusQuery of a submitted task, repeated until its answer holds a text. */
class TaskStatusCalls {

    static String awaitStatus(String admin, String submitted, String expected) throws Exception {
        String id = submitted.replaceAll("(?s).*<transactionId>([^<]*)</transactionId>.*", "$1");
        return await(expected, () -> call("/TEWS6/sample", admin + "<w:TaskStatusQuery><w:TaskStatusSearch><w:Subject><w:UniqueName>"
            + id + "</w:UniqueName></w:Subject></w:TaskStatusSearch></w:TaskStatusQuery>"));
    }
}
