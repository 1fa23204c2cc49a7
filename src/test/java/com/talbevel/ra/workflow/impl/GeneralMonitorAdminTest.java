package com.talbevel.ra.workflow.impl;

import static org.junit.Assert.*;

import com.talbevel.ims.admin.impl.AdminService;
import com.talbevel.ims.bootstrap.PolicyServerServiceBase;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;

import org.junit.Test;

/** The general monitor starts from its configuration on the class path (else it throws), and stops; the admin service reports both. */
public class GeneralMonitorAdminTest {

    @Test
    public void startsAndStops() throws Exception {
        new InternalServiceAccessor() {{ // the admin service needs the policy server's API
            policyServerService = new PolicyServerServiceBase() {
                public void shutdown() {
                }
            };
            policyServerService.startUp();
        }};
        AdminService service = new AdminService();
        GeneralMonitorAdmin admin = new GeneralMonitorAdmin();
        admin.startGeneralMonitor();
        assertTrue(service.isGeneralMonitorRunning());
        admin.stopGeneralMonitor();
        assertFalse(service.isGeneralMonitorRunning());
    }
}
