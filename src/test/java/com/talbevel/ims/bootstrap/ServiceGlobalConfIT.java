package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.SystemManager.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The system manager changes the environment's service global configuration and reads it back. */
public class ServiceGlobalConfIT {

    static String change(String fields) throws Exception {
        return CleanupIT.cleanup("ChangeServiceGlobalConf", fields); // the task with one tab of its own tag
    }

    @Test
    public void retrySettingsAreChangedAndReadBack() throws Exception {
        String retry = "<w:MaxAttempts>4</w:MaxAttempts><w:RetryIntervalParam>seconds</w:RetryIntervalParam>";
        String refused = change("<w:TransactionProtection>true</w:TransactionProtection>" + retry + "<w:RetryInterval>5</w:RetryInterval>");
        assertTrue(refused, refused.contains("Enter a number of seconds from 30 to 59."));
        String set = change("<w:TransactionProtection>true</w:TransactionProtection>" + retry + "<w:RetryInterval>40</w:RetryInterval>");
        String status = ServerStartIT.await("<State>Completed</State>", status(set));
        assertTrue(status, status.matches("(?s).*<Name>ChangeServiceGlobalConfEvent</Name>.*?</Description><State>completed</State>.*"));
        String read = send("<w:ViewServiceGlobalConfQuery/>");
        assertTrue(read, read.contains("<_bar_changeservglobalconfproperty_MaxAttempts_bar_>4</"));
        assertTrue(read, read.contains("<_bar_changeservglobalconfproperty_RetryInterval_bar_>40</"));
        // transaction protection off again, as the other tests expect it
        String off = change("<w:TransactionProtection>false</w:TransactionProtection>");
        ServerStartIT.await("<State>Completed</State>", status(off));
    }
}
