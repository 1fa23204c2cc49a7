/*
 * Checks that Create Object refuses a second object whose friendly name another object already
 * holds. The first call must answer without a fault. The same call is then repeated through await
 * until its answer reports that the name exists, which covers the time before the first object is
 * stored.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The business logic task handler of Create Object (the sample's plug-in) refuses a name another object holds. */
public class TaskHandlerPluginIT {

    /**
     * Sends a Create Object with CreateNew set, the given friendly name and GenericObjectIT's
     * owner element, as the system manager, and returns the raw answer.
     */
    static String createObject(String name) throws Exception {
        return call("/TEWS6/sample", context("imadmin", "Password01") + "<w:CreateObject><w:CreateObjectSearch><w:CreateNew>true"
            + "</w:CreateNew></w:CreateObjectSearch><w:CreateObjectObjectProfileTab><w:_pct_FRIENDLY_NAME_pct_>" + name
            + "</w:_pct_FRIENDLY_NAME_pct_></w:CreateObjectObjectProfileTab>" + GenericObjectIT.OWNER + "</w:CreateObject>");
    }

    @Test
    public void duplicateObjectNameIsRefused() throws Exception {
        String created = createObject("PluginChecked");
        assertFalse(created, created.contains("Fault"));
        String again = await("already exists", new Callable<String>() {
            public String call() throws Exception {
                return createObject("PluginChecked");
            }
        });
        // The awaited text is only part of the message, so this assert checks the fuller wording.
        assertTrue(again, again.contains("with this name already exists"));
    }
}
