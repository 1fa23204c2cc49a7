/*
 * Exercises group requests against the sample service as imadmin: create, view by the name
 * cn=<name>,o=root, change members and administrators, create users into groups, remove a nested
 * group, and delete. run prefixes each body with an imadmin context, and viewGroup and
 * createUserInGroup are built on run. The single test depends on its order: the inner group must
 * exist before the outer group names it as a member, and imadmin's administrator entry on outer is
 * what lets a user be added to outer while adding one to inner is refused. All names carry ID, so
 * each run uses new ones.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Groups with members, administrators and nested groups; a user put in groups from the user's side. */
public class GroupsIT {

    /**
     * The current time in milliseconds written in base 36 (digits and lowercase letters only),
     * shared by every group and user name of one run.
     */
    static final String ID = Long.toString(System.currentTimeMillis(), 36);

    /**
     * context is called again for every request, so each body goes out with its own imadmin
     * context.
     */
    static String run(String body) throws Exception {
        return call("/TEWS6/sample", context("imadmin", "Password01") + body);
    }

    static String viewGroup(String name) throws Exception {
        return run("<w:ViewGroupQuery><w:ViewGroupSearch><w:Subject><w:UniqueName>cn=" + name
            + ",o=root</w:UniqueName></w:Subject></w:ViewGroupSearch></w:ViewGroupQuery>");
    }

    /**
     * Creates the user with a single member group; the answer shows whether imadmin may assign
     * that group.
     */
    static String createUserInGroup(String userId, String group) throws Exception {
        return run("<w:CreateUser><w:CreateUserUserProfileTab><w:_pct_USER_ID_pct_>" + userId + "</w:_pct_USER_ID_pct_>"
            + "<w:_pct_PASSWORD_pct_>Secret123</w:_pct_PASSWORD_pct_></w:CreateUserUserProfileTab><w:CreateUserUserGroupsTab>"
            + "<w:UserMemberGroups><w:add index=\"0\"><w:UniqueName>cn=" + group + ",o=root</w:UniqueName></w:add>"
            + "</w:UserMemberGroups></w:CreateUserUserGroupsTab></w:CreateUser>");
    }

    @Test
    public void groupsWithMembersAdministratorsAndNestedGroups() throws Exception {
        String inner = "Inner" + ID, outer = "Outer" + ID;
        // An empty group name must be refused before any group is created.
        String empty = run("<w:CreateGroup><w:CreateGroupGroupProfileTab><w:_pct_GROUP_NAME_pct_></w:_pct_GROUP_NAME_pct_>"
            + "</w:CreateGroupGroupProfileTab></w:CreateGroup>");
        assertTrue(empty, empty.contains("Group Name is required"));
        run("<w:CreateGroup><w:CreateGroupGroupProfileTab><w:_pct_GROUP_NAME_pct_>" + inner + "</w:_pct_GROUP_NAME_pct_>"
            + "</w:CreateGroupGroupProfileTab></w:CreateGroup>");
        // outer names inner as a member below, so inner has to be viewable first.
        await("<_pct_GROUP_NAME_pct_>" + inner + "<", new Callable<String>() {
            public String call() throws Exception {
                return viewGroup(inner);
            }
        });
        String created = run("<w:CreateGroup><w:CreateGroupGroupProfileTab><w:_pct_GROUP_NAME_pct_>" + outer
            + "</w:_pct_GROUP_NAME_pct_></w:CreateGroupGroupProfileTab><w:CreateGroupGroupMembersTab><w:GroupMembersGroups>"
            + "<w:add index=\"0\"><w:UniqueName>cn=" + inner + ",o=root</w:UniqueName></w:add></w:GroupMembersGroups>"
            + "</w:CreateGroupGroupMembersTab><w:CreateGroupGroupAdministratorsTab><w:GroupAdmins><w:add index=\"0\">"
            + "<w:UniqueName>imadmin</w:UniqueName></w:add></w:GroupAdmins></w:CreateGroupGroupAdministratorsTab></w:CreateGroup>");
        assertFalse(created, created.contains("Fault"));
        // One wait per section (members, then administrators) before the combined answer is
        // checked.
        await("<GroupMembersGroups>", new Callable<String>() {
            public String call() throws Exception {
                return viewGroup(outer);
            }
        });
        String viewed = await("<GroupAdmins>", new Callable<String>() {
            public String call() throws Exception {
                return viewGroup(outer);
            }
        });
        assertTrue(viewed, viewed.contains("<GroupMembersGroups><currentvalue index=\"0\"><UniqueName>cn=" + inner + ",o=root<"));
        assertTrue(viewed, viewed.contains("<GroupAdmins><currentvalue index=\"0\"><UniqueName>uid=imadmin,o=root<"));
        // Membership shows on both sides: the inner group lists outer under GroupGroups.
        assertTrue(viewGroup(inner).contains("<GroupGroups><currentvalue index=\"0\"><UniqueName>cn=" + outer + ",o=root<"));
        String added = "<Description>Add group " + inner + " to group " + outer + "</Description>";
        // The create's task status must report the step that adds inner to outer.
        assertTrue(TaskStatusCalls.awaitStatus(context("imadmin", "Password01"), created, added).contains(added));
        // an administrator group found by a filter
        run("<w:ModifyGroup><w:ModifyGroupSearch><w:Subject><w:UniqueName>cn=" + outer + ",o=root</w:UniqueName></w:Subject>"
            + "</w:ModifyGroupSearch><w:ModifyGroupGroupAdministratorsTab><w:GroupAdminsGroups><w:add index=\"0\"><w:Filter index=\"0\">"
            + "<w:Field>%GROUP_NAME%</w:Field><w:Op>EQUALS</w:Op><w:Value>" + inner + "</w:Value></w:Filter></w:add>"
            + "</w:GroupAdminsGroups></w:ModifyGroupGroupAdministratorsTab></w:ModifyGroup>");
        String adminGroups = await("<GroupAdminsGroups>", new Callable<String>() {
            public String call() throws Exception {
                return viewGroup(outer);
            }
        });
        // The index is matched with \d+ because the request does not fix where the filter-found
        // group lands; inner holds only letters and digits, so it needs no escaping in the regex.
        assertTrue(adminGroups, adminGroups.matches("(?s).*<GroupAdminsGroups><currentvalue index=\"\\d+\"><UniqueName>cn=" + inner + ",o=root<.*"));
        // a member that is not there is skipped, the others are added
        run("<w:ModifyGroup><w:ModifyGroupSearch><w:Subject><w:UniqueName>cn=" + inner + ",o=root</w:UniqueName></w:Subject>"
            + "</w:ModifyGroupSearch><w:ModifyGroupGroupMembersTab><w:GroupMembers><w:add index=\"0\"><w:UniqueName>nobody" + ID
            + "</w:UniqueName></w:add><w:add index=\"1\"><w:UniqueName>imadmin</w:UniqueName></w:add></w:GroupMembers>"
            + "</w:ModifyGroupGroupMembersTab></w:ModifyGroup>");
        // Only the imadmin entry is asserted; the skipped nobody name is not looked for.
        String members = await("<GroupMembers>", new Callable<String>() {
            public String call() throws Exception {
                return viewGroup(inner);
            }
        });
        assertTrue(members, members.contains("<UniqueName>uid=imadmin,o=root</UniqueName>"));

        // the administrator puts a new user in the group it administers, and no other
        assertFalse(createUserInGroup("gm" + ID, outer).contains("Fault"));
        String refused = createUserInGroup("gn" + ID, inner);
        assertTrue(refused, refused.contains("You are not allowed to assign these groups"));
        // The new gm user is viewed by its id and must list outer among its groups.
        String member = await("<UserMemberGroups>", new Callable<String>() {
            public String call() throws Exception {
                return run("<w:ViewUserQuery><w:ViewUserSearch><w:Subject><w:UniqueName>gm"
                    + ID + "</w:UniqueName></w:Subject></w:ViewUserSearch></w:ViewUserQuery>");
            }
        });
        assertTrue(member, member.contains("<UniqueName>cn=" + outer + ",o=root</UniqueName>"));

        // The answer of the removal identifies the task whose status must report the remove step.
        String removing = run("<w:ModifyGroup><w:ModifyGroupSearch><w:Subject><w:UniqueName>cn=" + outer + ",o=root</w:UniqueName>"
            + "</w:Subject></w:ModifyGroupSearch><w:ModifyGroupGroupMembersTab><w:GroupMembersGroups><w:remove index=\"0\"><w:UniqueName>cn="
            + inner + ",o=root</w:UniqueName></w:remove></w:GroupMembersGroups></w:ModifyGroupGroupMembersTab></w:ModifyGroup>");
        String removed = "<Description>Remove group " + inner + " from group " + outer + "</Description>";
        assertTrue(TaskStatusCalls.awaitStatus(context("imadmin", "Password01"), removing, removed).contains(removed));
        // Only outer is deleted; inner and the gm user created above are left in place.
        run("<w:DeleteGroup><w:DeleteGroupSearch><w:Subject><w:UniqueName>cn=" + outer + ",o=root</w:UniqueName></w:Subject>"
            + "</w:DeleteGroupSearch></w:DeleteGroup>");
        String gone = await("No object was found", new Callable<String>() {
            public String call() throws Exception {
                return viewGroup(outer);
            }
        });
        assertTrue(gone, gone.contains("No object was found"));
    }
}
