/*
 * Submits the SecretKeys and AddSecretKey tasks as the administrator and waits, through
 * TaskStatusCalls.awaitStatus, for a completed state in each task's status. The regular
 * expressions then require that completed state to follow the expected event's name.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The secret-key tasks run: their key store events complete. */
public class SecretKeysIT {

    @Test
    public void secretKeyTasksRun() throws Exception {
        String admin = context("imadmin", "Password01");
        String keys = TaskStatusCalls.awaitStatus(admin, call("/TEWS6/sample", admin + "<w:SecretKeys/>"), "</Description><State>completed</State>");
        // (?s) lets .* cross line breaks, and the lazy .*? takes the first completed state that
        // comes after the event name.
        assertTrue(keys, keys.matches("(?s).*<Name>UpdateKeyStorePassEvent</Name>.*?</Description><State>completed</State>.*"));
        String added = TaskStatusCalls.awaitStatus(admin, call("/TEWS6/sample", admin + "<w:AddSecretKey/>"), "</Description><State>completed</State>");
        assertTrue(added, added.matches("(?s).*<Name>AddSecretKeyEvent</Name>.*?</Description><State>completed</State>.*"));
    }
}
