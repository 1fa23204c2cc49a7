/*
 * Exercises the admin role tasks end to end, with both users and the role named from ID. A role is
 * refused without a name and then created with two tasks, a member rule for the first user,
 * imadmin as administrator and an imadmin owner rule. Later steps build on that state: a change
 * that would drop the only owner is refused, the owner rule is swapped, the member's rights are
 * checked by calling as that member, the other user is given the role, and the role is deleted and
 * searched for until no row comes back.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.GroupsIT.ID;
import static com.talbevel.ims.bootstrap.GroupsIT.run;
import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * An admin role created with tasks, a member rule, an administrator and an owner: a user its rule
 * names runs its tasks and no others, its administrator gives it to a user from the user's side,
 * its owner deletes it.
 */
public class AdminRolesIT {

    /** A member rule (XML, escaped) naming the user. */
    static String rule(String userId) {
        // The rule is entity-escaped because it travels as text inside a Member or Owner element;
        // for rm7 it matches users whose %USER_ID% EQUALS rm7. The id itself is inserted
        // unescaped.
        return "&lt;MemberRule&gt;&lt;AttributeFilter objecttype=\"USER\"&gt;&lt;Expression attribute=\"%USER_ID%\" "
            + "operator=\"EQUALS\" value=\"" + userId + "\"/&gt;&lt;/AttributeFilter&gt;&lt;/MemberRule&gt;";
    }

    /**
     * A scope rule over all users, escaped the same way, used as the User half of a member policy.
     */
    static final String ALL_USERS = "&lt;ScopeRule objecttype=\"USER\"&gt;&lt;MatchAll/&gt;&lt;/ScopeRule&gt;";

    /**
     * Every user made here gets the fixed password Secret123, which viewUser below assumes for any
     * admin other than imadmin.
     */
    static String createUser(String userId) throws Exception {
        return run("<w:CreateUser><w:CreateUserUserProfileTab><w:_pct_USER_ID_pct_>" + userId + "</w:_pct_USER_ID_pct_>"
            + "<w:_pct_PASSWORD_pct_>Secret123</w:_pct_PASSWORD_pct_></w:CreateUserUserProfileTab></w:CreateUser>");
    }

    static String viewUser(String admin, String userId) throws Exception {
        // Only imadmin logs in with Password01; any other admin is sent with Secret123, so this
        // works only for users made by createUser.
        return ServerStartIT.viewUser(admin, admin.equals("imadmin") ? "Password01" : "Secret123", userId);
    }

    /** The search of a task by the name of its role or task. */
    static String byName(String name) {
        // A single EQUALS filter on the name field, used to search both admin roles and admin
        // tasks.
        return "<w:Filter index=\"0\"><w:Field>name</w:Field><w:Op>EQUALS</w:Op><w:Value>" + name + "</w:Value></w:Filter>";
    }

    @Test
    public void roleWithTasksMembersAdministratorsAndOwners() throws Exception {
        String member = "rm" + ID, other = "ro" + ID, role = "Viewers " + ID;
        createUser(member);
        createUser(other);
        // Waits until the second user can be viewed, because later steps change it and view it.
        await("<_pct_USER_ID_pct_>" + other + "<", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("imadmin", other);
            }
        });
        // An empty name must be refused with a prompt for one.
        String empty = run("<w:CreateAdminRole><w:CreateAdminRoleAdminRoleProfileTab><w:Name></w:Name>"
            + "</w:CreateAdminRoleAdminRoleProfileTab></w:CreateAdminRole>");
        assertTrue(empty, empty.contains("Enter a name for the role"));
        // One task is added by name and the other by tag, and AdminsManageMembers is set to 1; the
        // ModifyUser step below then has the administrator give the role from the user's side.
        String created = run("<w:CreateAdminRole><w:CreateAdminRoleAdminRoleProfileTab><w:Name>" + role + "</w:Name>"
            + "<w:Enabled>1</w:Enabled></w:CreateAdminRoleAdminRoleProfileTab><w:CreateAdminRoleAdminRoleTasksTab><w:Tasks>"
            + "<w:add index=\"0\"><w:Name>View User</w:Name></w:add><w:add index=\"1\"><w:Tag>ViewGroup</w:Tag></w:add></w:Tasks>"
            + "</w:CreateAdminRoleAdminRoleTasksTab><w:CreateAdminRoleAdminRoleMembersTab><w:AdminsManageMembers>1</w:AdminsManageMembers>"
            + "<w:Policy><w:add index=\"0\"><w:Member>" + rule(member) + "</w:Member><w:User>" + ALL_USERS + "</w:User></w:add>"
            + "</w:Policy></w:CreateAdminRoleAdminRoleMembersTab><w:CreateAdminRoleAdminRoleAdministratorsTab><w:AdminRoleAdmins>"
            + "<w:add index=\"0\"><w:UniqueName>imadmin</w:UniqueName></w:add></w:AdminRoleAdmins>"
            + "</w:CreateAdminRoleAdminRoleAdministratorsTab><w:CreateAdminRoleAdminRoleOwnersTab><w:Policy><w:add index=\"0\">"
            + "<w:Owner>" + rule("imadmin") + "</w:Owner></w:add></w:Policy></w:CreateAdminRoleAdminRoleOwnersTab></w:CreateAdminRole>");
        assertFalse(created, created.contains("Fault"));
        Callable<String> view = new Callable<String>() {
            public String call() throws Exception {
                return run("<w:ViewAdminRoleQuery><w:ViewAdminRoleSearch>" + byName(role)
                    + "</w:ViewAdminRoleSearch><w:ViewAdminRoleAdminRoleTasksTab/><w:ViewAdminRoleAdminRoleAdministratorsTab/>"
                    + "<w:ViewAdminRoleAdminRoleOwnersTab/></w:ViewAdminRoleQuery>");
            }
        };
        // the role's tasks and administrators are stored by events of their own, which may end in any order
        String viewed = await("<AdminRoleAdmins>", new Callable<String>() {
            public String call() throws Exception {
                String answer = view.call();
                return answer.contains("<Name>View Group</Name>") ? answer : "";
            }
        });
        assertTrue(viewed, viewed.contains("<Name>View User</Name>") && viewed.contains("<Name>View Group</Name>"));
        // Administrators and owners come back as distinguished names under o=root, though they
        // were given as imadmin.
        assertTrue(viewed, viewed.contains("<AdminRoleAdmins><currentvalue index=\"0\"><UniqueName>uid=imadmin,o=root<"));
        assertTrue(viewed, viewed.contains("<RoleOwners><currentvalue index=\"0\"><UniqueName>uid=imadmin,o=root<"));

        // a change refused at validation (the role would keep no owner) changes nothing
        String kept = run("<w:ModifyAdminRole><w:ModifyAdminRoleSearch>" + byName(role) + "</w:ModifyAdminRoleSearch>"
            + "<w:ModifyAdminRoleAdminRoleMembersTab><w:Policy><w:add index=\"0\"><w:Member>" + rule(other) + "</w:Member></w:add>"
            + "</w:Policy></w:ModifyAdminRoleAdminRoleMembersTab><w:ModifyAdminRoleAdminRoleOwnersTab><w:Policy><w:remove index=\"0\">"
            + "<w:Owner>" + rule("imadmin") + "</w:Owner></w:remove></w:Policy></w:ModifyAdminRoleAdminRoleOwnersTab></w:ModifyAdminRole>")
            + run("<w:ViewAdminRoleQuery><w:ViewAdminRoleSearch>" + byName(role) + "</w:ViewAdminRoleSearch>"
            + "<w:ViewAdminRoleAdminRoleMembersTab/></w:ViewAdminRoleQuery>");
        // The refusal and the members view are joined into one string: it must hold the refusal
        // and still list only the first user.
        assertTrue(kept, kept.contains("must keep at least one owner policy") && kept.contains(member) && !kept.contains(other));
        // its only owner policy replaced by another keeps an owner
        String replaced = run("<w:ModifyAdminRole><w:ModifyAdminRoleSearch>" + byName(role) + "</w:ModifyAdminRoleSearch>"
            + "<w:ModifyAdminRoleAdminRoleOwnersTab><w:Policy><w:remove index=\"0\"><w:Owner>" + rule("imadmin") + "</w:Owner>"
            + "</w:remove><w:add index=\"0\"><w:Owner>" + rule("imadmin").replace("EQUALS", "STARTS_WITH") + "</w:Owner></w:add>"
            + "</w:Policy></w:ModifyAdminRoleAdminRoleOwnersTab></w:ModifyAdminRole>");
        assertFalse(replaced, replaced.contains("must keep at least one owner policy") || replaced.contains("Fault"));

        // the member runs the role's tasks and no other
        assertTrue(viewUser(member, other).contains("<_pct_USER_ID_pct_>" + other + "<"));
        // Sent with the member's own context, so the member's rights are what gets checked.
        String refused = call("/TEWS6/sample", context(member, "Secret123") + "<w:DeleteAdminRole><w:DeleteAdminRoleSearch>"
            + byName(role) + "</w:DeleteAdminRoleSearch></w:DeleteAdminRole>");
        assertTrue(refused, refused.contains("is not authorized to run task Delete Admin Role"));

        // its administrator gives the role to another user from the user's side
        String given = run("<w:ModifyUser><w:ModifyUserSearch><w:Subject><w:UniqueName>" + other + "</w:UniqueName></w:Subject>"
            + "</w:ModifyUserSearch><w:ModifyUserUserAdminRolesTab><w:UserMemberAdminRoles><w:add index=\"0\"><w:Name>" + role
            + "</w:Name></w:add></w:UserMemberAdminRoles></w:ModifyUserUserAdminRolesTab></w:ModifyUser>");
        assertFalse(given, given.contains("Fault"));
        String roles = await("<Name>" + role + "</Name>", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("imadmin", other);
            }
        });
        assertTrue(roles, roles.contains("<Name>" + role + "</Name>"));

        // its owner deletes it
        run("<w:DeleteAdminRole><w:DeleteAdminRoleSearch>" + byName(role) + "</w:DeleteAdminRoleSearch></w:DeleteAdminRole>");
        // A search answer that ends right after ImsStatus carries no role rows; once it does, the
        // role name must be absent from it.
        String gone = await("</ImsStatus></ViewAdminRoleSearchResult>", new Callable<String>() {
            public String call() throws Exception {
                return run("<w:ViewAdminRoleSearch>" + byName(role)
                    + "</w:ViewAdminRoleSearch>");
            }
        });
        assertFalse(gone, gone.contains(role));
    }
}
