/*
 * Drives identity policy set requests through SystemManager.send, with subject building each
 * request's search element and RUN appended to every set and user name. create sends a complete
 * set: a Buyers policy that sets the last name of users with one fixed e-mail value, a compliance
 * policy named Segregation whose action audits the same users, and an imadmin owner rule. view
 * returns a Callable for the waits. The first test checks naming, changing, listing and two ways
 * of deleting; the second creates a matching user, synchronizes it, and waits both for the changed
 * attribute and for the audit message in the task status.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.await;
import static com.talbevel.ims.bootstrap.SystemManager.RUN;
import static com.talbevel.ims.bootstrap.SystemManager.send;
import static com.talbevel.ims.bootstrap.SystemManager.status;
import static com.talbevel.ims.bootstrap.SystemManager.subject;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Identity policy sets with their policies and owners are created, changed, listed and deleted;
 * synchronizing a user applies the allocation actions of the policies it matches, and a matching
 * compliance (segregation of duties) policy reports its violation in the task's status.
 */
public class IdentityPolicySetsIT {

    /**
     * Builds an entity-escaped member rule with one EQUALS expression on a user attribute, so that
     * it can sit as text inside a Member or Owner element.
     */
    private static String rule(String attribute, String value) {
        return "&lt;MemberRule&gt;&lt;AttributeFilter objecttype=\"USER\"&gt;&lt;Expression attribute=\"" + attribute
            + "\" operator=\"EQUALS\" value=\"" + value + "\"/&gt;&lt;/AttributeFilter&gt;&lt;/MemberRule&gt;";
    }

    /**
     * Every set gets the same two policies and the same owner; only the name differs, and an empty
     * name is refused.
     */
    private static String create(String name) throws Exception {
        return send("<w:CreateIdentityPolicySet><w:CreateIdentityPolicySetIdentityPolicySetProfileTab><w:POLICY_SET_NAME>" + name
            + "</w:POLICY_SET_NAME><w:POLICY_SET_CATEGORY>IT</w:POLICY_SET_CATEGORY><w:POLICY_SET_ENABLED>1</w:POLICY_SET_ENABLED>"
            + "</w:CreateIdentityPolicySetIdentityPolicySetProfileTab><w:CreateIdentityPolicySetIdentityPolicySetTab><w:Policy>"
            + "<w:add index=\"0\"><w:POLICY_NAME>Buyers</w:POLICY_NAME><w:Member>" + rule("%EMAIL%", "buyer@example.com")
            + "</w:Member><w:AddChange>&lt;ChangeActions&gt;&lt;SetValue attribute=\"%LAST_NAME%\"&gt;&lt;Value&gt;Buyer&lt;/Value&gt;"
            + "&lt;/SetValue&gt;&lt;/ChangeActions&gt;</w:AddChange></w:add><w:add index=\"1\"><w:POLICY_NAME>Segregation</w:POLICY_NAME>"
            + "<w:Member>" + rule("%EMAIL%", "buyer@example.com") + "</w:Member><w:POLICY_COMPLIANCE>True</w:POLICY_COMPLIANCE><w:AddChange>"
            + "&lt;ChangeActions&gt;&lt;Audit message=\"Segregation of duties violated\"/&gt;&lt;/ChangeActions&gt;</w:AddChange></w:add>"
            + "</w:Policy></w:CreateIdentityPolicySetIdentityPolicySetTab>"
            + "<w:CreateIdentityPolicySetIdentityPolicySetOwnersTab><w:Policy><w:add index=\"0\"><w:Owner>" + rule("%USER_ID%", "imadmin")
            + "</w:Owner></w:add></w:Policy></w:CreateIdentityPolicySetIdentityPolicySetOwnersTab></w:CreateIdentityPolicySet>");
    }

    /**
     * Returns a Callable rather than an answer, so the same view can be handed to await.
     */
    private static Callable<String> view(String name) {
        return new Callable<String>() {
            public String call() throws Exception {
                return send("<w:ViewIdentityPolicySetQuery>" + subject("ViewIdentityPolicySet", name) + "</w:ViewIdentityPolicySetQuery>");
            }
        };
    }

    @Test
    public void setsAreCreatedChangedListedAndDeleted() throws Exception {
        // An empty name fails validation, so nothing is created.
        assertTrue(create("").contains("Enter a name for the policy set"));
        assertFalse(create("IT Buyers" + RUN).contains("Fault"));
        create("IT Sellers" + RUN);
        String viewed = await("<POLICY_NAME>Buyers</POLICY_NAME>", view("IT Buyers" + RUN));
        // The owner rule on %USER_ID% equal to imadmin comes back as the entry uid=imadmin,o=root.
        assertTrue(viewed, viewed.contains("<UniqueName>uid=imadmin,o=root</UniqueName>"));

        send("<w:ModifyIdentityPolicySet>" + subject("ModifyIdentityPolicySet", "IT Buyers" + RUN) + "<w:ModifyIdentityPolicySetIdentityPolicySetProfileTab>"
            + "<w:POLICY_SET_DESCRIPTION>Changed</w:POLICY_SET_DESCRIPTION></w:ModifyIdentityPolicySetIdentityPolicySetProfileTab></w:ModifyIdentityPolicySet>");
        assertTrue(await("Changed<", view("IT Buyers" + RUN)).contains("<POLICY_SET_DESCRIPTION>Changed<"));
        // Changing the name of an existing set is refused, so the set keeps the name it was
        // created with.
        String renamed = send("<w:ModifyIdentityPolicySet>" + subject("ModifyIdentityPolicySet", "IT Buyers" + RUN)
            + "<w:ModifyIdentityPolicySetIdentityPolicySetProfileTab><w:POLICY_SET_NAME>IT Other" + RUN + "</w:POLICY_SET_NAME>"
            + "</w:ModifyIdentityPolicySetIdentityPolicySetProfileTab></w:ModifyIdentityPolicySet>");
        assertTrue(renamed, renamed.contains("cannot be changed"));

        // The filter value "IT *" plus RUN is a wildcard, so waiting for Sellers and then checking
        // for Buyers shows both sets in one list.
        String listed = await("IT Sellers" + RUN, new Callable<String>() {
            public String call() throws Exception {
                return send("<w:ViewIdentityPolicySetSearch><w:Filter index=\"0\"><w:Field>friendlyName</w:Field>"
                    + "<w:Op>EQUALS</w:Op><w:Value>IT *" + RUN + "</w:Value></w:Filter></w:ViewIdentityPolicySetSearch>");
            }
        });
        assertTrue(listed, listed.contains("IT Buyers" + RUN));

        // A subject that names no set gives the not-found answer of the search itself.
        String unknown = send("<w:DeleteIdentityPolicySet>" + subject("DeleteIdentityPolicySet", "IT Nothing" + RUN) + "</w:DeleteIdentityPolicySet>");
        assertTrue(unknown, unknown.contains("No object was found"));
        // %s takes the name of a further set to delete, for example String.format(byName, "IT
        // Buyers" + RUN) puts that name inside <w:Name>. Replacing the closing search tag puts
        // this tab right after the search.
        String byName = "</w:DeleteIdentityPolicySetSearch><w:DeleteIdentityPolicySetDeleteIdentityPolicySetTab><w:IdentityPolicySet>"
            + "<w:remove index=\"0\"><w:Name>%s</w:Name></w:remove></w:IdentityPolicySet></w:DeleteIdentityPolicySetDeleteIdentityPolicySetTab>";
        // The search finds Sellers, but the extra name in the tab does not exist, which gives a
        // different refusal from the unknown subject above.
        String missing = send("<w:DeleteIdentityPolicySet>" + subject("DeleteIdentityPolicySet", "IT Sellers" + RUN)
            .replace("</w:DeleteIdentityPolicySetSearch>", String.format(byName, "IT Nothing" + RUN)) + "</w:DeleteIdentityPolicySet>");
        assertTrue(missing, missing.contains("The object to delete was not found"));
        // One request deletes Sellers through the search and Buyers through the tab; both views
        // must then report not found.
        send("<w:DeleteIdentityPolicySet>" + subject("DeleteIdentityPolicySet", "IT Sellers" + RUN)
            .replace("</w:DeleteIdentityPolicySetSearch>", String.format(byName, "IT Buyers" + RUN)) + "</w:DeleteIdentityPolicySet>");
        assertTrue(await("No object was found", view("IT Sellers" + RUN)).contains("No object was found"));
        assertTrue(await("No object was found", view("IT Buyers" + RUN)).contains("No object was found"));
    }

    @Test
    public void synchronizingAUserAppliesTheMatchingPolicies() throws Exception {
        create("IT Purchasing" + RUN);
        await("Buyers", view("IT Purchasing" + RUN));
        // The user's e-mail is the value that both policies' member rule tests for.
        send("<w:CreateUser><w:CreateUserUserProfileTab><w:_pct_USER_ID_pct_>ipsbuyer" + RUN + "</w:_pct_USER_ID_pct_><w:_pct_EMAIL_pct_>buyer@example.com"
            + "</w:_pct_EMAIL_pct_><w:_pct_PASSWORD_pct_>Secret123</w:_pct_PASSWORD_pct_></w:CreateUserUserProfileTab></w:CreateUser>");
        Callable<String> viewUser = new Callable<String>() {
            public String call() throws Exception {
                return send("<w:ViewUserQuery>" + subject("ViewUser", "ipsbuyer" + RUN) + "</w:ViewUserQuery>");
            }
        };
        await("buyer@example.com", viewUser);
        // status(answer) follows this answer to the task whose status is awaited below.
        String answer = send("<w:SynchronizeUserIdentityPolicies>" + subject("SynchronizeUserIdentityPolicies", "ipsbuyer" + RUN)
            + "</w:SynchronizeUserIdentityPolicies>");
        // The Buyers policy's change action sets the last name to Buyer.
        String viewed = await("Buyer<", viewUser);
        assertTrue(viewed, viewed.contains("<_pct_LAST_NAME_pct_>Buyer<"));
        // The compliance policy's audit message appears in the task status.
        String status = await("Segregation of duties violated", status(answer));
        assertTrue(status, status.contains("Segregation of duties violated"));
    }
}
