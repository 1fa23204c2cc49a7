package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The business logic task handler of Create Group (the sample's plug-in) refuses a group name in use. */
public class TaskHandlerPluginIT {

    static String createGroup(String name) throws Exception {
        return call("/TEWS6/sample", context("imadmin", "Password01") + "<w:CreateGroup><w:CreateGroupGroupProfileTab>"
            + "<w:_pct_GROUP_NAME_pct_>" + name + "</w:_pct_GROUP_NAME_pct_></w:CreateGroupGroupProfileTab></w:CreateGroup>");
    }

    @Test
    public void duplicateGroupNameIsRefused() throws Exception {
        String created = createGroup("PluginChecked");
        assertFalse(created, created.contains("Fault"));
        String again = await("already in use", () -> createGroup("PluginChecked"));
        assertTrue(again, again.contains("The group ID PluginChecked is already in use"));
    }
}
