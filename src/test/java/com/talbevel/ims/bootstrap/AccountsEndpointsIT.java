/*
 * Drives one sample user through its account tasks while the HR endpoint is taken offline and
 * brought back online, asserting on the raw XML answers. Every endpoint change and held task is
 * awaited by its status text before the next step. The held password change, the refused suspend
 * and the held delete each need HR to be offline at that moment, so the steps must keep this
 * order.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ProvisioningRolesIT.createUser;
import static com.talbevel.ims.bootstrap.ProvisioningRolesIT.setRoles;
import static com.talbevel.ims.bootstrap.ProvisioningRolesIT.view;
import static com.talbevel.ims.bootstrap.ServerStartIT.await;
import static com.talbevel.ims.bootstrap.SystemManager.RUN;
import static com.talbevel.ims.bootstrap.SystemManager.send;
import static com.talbevel.ims.bootstrap.SystemManager.status;
import static com.talbevel.ims.bootstrap.SystemManager.subject;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * A user's accounts on the sample provisioning server (role Staff: HR and Mail) are listed, viewed
 * and changed through the account tasks. With HR taken offline, the user's password change holds
 * its HR part and a change of the HR account is refused; back online, the held part runs and the
 * account can be changed, and the password change's task completes. Deleted while HR is offline, the
 * user keeps its HR account until HR is back, when the held delete runs and the task completes.
 */
public class AccountsEndpointsIT {

    /**
     * Builds two EQUALS filters joined by AND, one on the user's friendly name and one on the
     * endpoint name, so that for acctuser1 and HR only that user's HR account is selected. Both
     * values are inserted without XML escaping.
     */
    private static String account(String user, String endpoint) {
        return "<w:Filter index=\"0\"><w:Field>%USER_FRIENDLY_NAME%</w:Field><w:Op>EQUALS</w:Op><w:Value>" + user
            + "</w:Value></w:Filter><w:Filter index=\"1\"><w:Field>endPointName</w:Field><w:Op>EQUALS</w:Op><w:Value>" + endpoint
            + "</w:Value><w:Conj>AND</w:Conj></w:Filter>";
    }

    /**
     * Sends a ModifyAccount for the single account that account() selects, changing only its
     * suspended flag, and returns the answer unchecked.
     */
    private static String suspend(String user, String endpoint, boolean suspended) throws Exception {
        return send("<w:ModifyAccount><w:ModifyAccountSearch>" + account(user, endpoint) + "</w:ModifyAccountSearch>"
            + "<w:ModifyAccountAccountObjectProfileTab><w:suspended>" + suspended + "</w:suspended>"
            + "</w:ModifyAccountAccountObjectProfileTab></w:ModifyAccount>");
    }

    /**
     * The same task both takes the endpoint offline and brings it back online; the test tells
     * which happened only from the awaited offline or online description.
     */
    private static String offlineOnline(String endpoint) throws Exception {
        return send("<w:OfflineOnlineEndpoint>" + subject("OfflineOnlineEndpoint", endpoint) + "</w:OfflineOnlineEndpoint>");
    }

    @Test
    public void accountsChangeAndAnOfflineEndpointHoldsItsTaskUntilItIsBack() throws Exception {
        String user = "acctuser" + RUN;
        createUser(user);
        setRoles(user, "Staff");
        // The view is awaited until the HR account shows, and the accounts are then expected as
        // one list with HR before Mail.
        String listed = await("HR/" + user, view(user));
        assertTrue(listed, listed.contains("<Accounts>HR/" + user + ",Mail/" + user + "</Accounts>"));
        // Kept as a Callable so that the same view can be awaited after the suspend and called
        // directly around the delete.
        Callable<String> hr = new Callable<String>() {
            public String call() throws Exception {
                return send("<w:ViewAccountQuery><w:ViewAccountSearch>" + account(user, "HR")
                    + "</w:ViewAccountSearch></w:ViewAccountQuery>");
            }
        };
        String viewed = hr.call();
        assertTrue(viewed, viewed.contains("<endPointName>HR</endPointName>") && viewed.contains("<suspended>false</suspended>"));

        String offline = "Mark endpoint HR offline</Description><State>completed";
        assertTrue(await(offline, status(offlineOnline("HR"))).contains(offline));
        String reset = send("<w:ModifyUser>" + subject("ModifyUser", user) + "<w:ModifyUserUserProfileTab><w:_pct_PASSWORD_pct_>"
            + "Changed456</w:_pct_PASSWORD_pct_></w:ModifyUserUserProfileTab></w:ModifyUser>");
        // Prefix of the password change's HR step in the status; the state after it reads
        // prov_pending while HR is offline and completed once HR is back.
        String held = "on endpoint HR (Aok2).</Description><State>";
        assertTrue(await(held + "prov_pending", status(reset)).contains(held + "prov_pending"));
        String refused = suspend(user, "HR", true);
        // While the HR part of the password change is held, a change of the HR account is refused
        // with this pending-change message.
        assertTrue(refused, refused.contains("User " + user + " has pending changes on endpoint HR of type Aok2"));

        String online = "Mark endpoint HR online</Description><State>completed";
        assertTrue(await(online, status(offlineOnline("HR"))).contains(online));
        assertTrue(await(held + "completed", status(reset)).contains(held + "completed"));
        String done = "(User: " + user + ")</Description><State>Completed";
        // The whole task, named by the user, completes only after its held HR part has.
        assertTrue(await(done, status(reset)).contains(done));
        assertFalse(suspend(user, "HR", true).contains("Fault"));
        assertTrue(await("<suspended>true</suspended>", hr).contains("<suspended>true</suspended>"));

        assertTrue(await(offline, status(offlineOnline("HR"))).contains(offline));
        String delete = send("<w:DeleteUser>" + subject("DeleteUser", user) + "</w:DeleteUser>");
        String heldDelete = "Delete the account of " + user + " on endpoint HR (Aok2).</Description><State>";
        String pending = await(heldDelete + "prov_pending", status(delete));
        // The delete must still be open here, so its status must not yet show the completed task
        // text.
        assertTrue(pending, pending.contains(heldDelete + "prov_pending") && !pending.contains(done));
        assertTrue(hr.call().contains("<endPointName>HR</endPointName>"));
        assertTrue(await(online, status(offlineOnline("HR"))).contains(online));
        assertTrue(await(done, status(delete)).contains(heldDelete + "completed"));
        assertFalse(hr.call().contains("<endPointName>HR</endPointName>"));
    }
}
