package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.call;
import static com.talbevel.ims.bootstrap.ServerStartIT.context;

import java.util.concurrent.Callable;

/**
 * Tasks of the sample environment sent by its system manager, for the integration tests; object
 * names carry the run's suffix, so that a test also passes against a database of an earlier run.
 */
final class SystemManager {

    static final String RUN = Long.toString(System.currentTimeMillis() % 1000000, 36);

    private SystemManager() {
    }

    static String send(String body) throws Exception {
        return call("/TEWS6/sample", context("imadmin", "Password01") + body);
    }

    /** The status query of the task whose submission answered so. */
    static Callable<String> status(String answer) {
        String task = answer.replaceAll("(?s).*<transactionId>([^<]*)<.*", "$1");
        return new Callable<String>() {
            public String call() throws Exception {
                return send("<w:TaskStatusQuery><w:TaskStatusSearch><w:TaskId>" + task + "</w:TaskId></w:TaskStatusSearch></w:TaskStatusQuery>");
            }
        };
    }

    /** The search element of the task for the object of that unique name. */
    static String subject(String task, String name) {
        return "<w:" + task + "Search><w:Subject><w:UniqueName>" + name + "</w:UniqueName></w:Subject></w:" + task + "Search>";
    }
}
