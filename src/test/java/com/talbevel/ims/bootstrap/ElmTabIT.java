package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The log manager tab answers its filter with the subject's values filled in by the log manager client. */
public class ElmTabIT {

    static String view(String userId) throws Exception {
        return TaskStatusCalls.query("ViewUserLogEvents", userId);
    }

    @Test
    public void elmTabAnswersItsFilter() throws Exception {
        String viewed = view("imadmin");
        assertTrue(viewed, viewed.contains("<ActualFilter>dest_username = &apos;imadmin&apos; AND dest_email = "));
        String unknown = view("nosuchelmuser");
        assertTrue(unknown, unknown.contains("No object was found"));
    }
}
