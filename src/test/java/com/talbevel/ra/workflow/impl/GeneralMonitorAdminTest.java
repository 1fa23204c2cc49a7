package com.talbevel.ra.workflow.impl;

import org.junit.Test;

/** The general monitor starts from its configuration on the class path (else it throws), and stops. */
public class GeneralMonitorAdminTest {

    @Test
    public void startsAndStops() throws Exception {
        GeneralMonitorAdmin admin = new GeneralMonitorAdmin();
        admin.startGeneralMonitor();
        admin.stopGeneralMonitor();
    }
}
