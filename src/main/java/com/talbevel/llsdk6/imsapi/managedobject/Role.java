/*
 * Declares the operations on a role: naming, description, the enabled and assignable flags, the
 * task list, member lookup, membership policies and ten custom fields, while administration,
 * ownership and change actions come from the extended interfaces. Membership policies are built
 * either from rule XML strings or from MemberRule and ScopeRule objects. Most methods throw
 * SmApiException; getRoleDescription is the one getter here that declares none.
 */
package com.talbevel.llsdk6.imsapi.managedobject;

import com.talbevel.llsdk6.imsapi.abstractinterface.Administerable;
import com.talbevel.llsdk6.imsapi.abstractinterface.ChangeActionable;
import com.talbevel.llsdk6.imsapi.abstractinterface.Ownable;
import com.talbevel.llsdk6.imsapi.policy.MembershipPolicy;
import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A role: members get its tasks, given by membership policies; administrators and owners
 * manage it.
 */
public interface Role extends Administerable, Ownable, ChangeActionable {

    /**
     * The custom fields of a role.
     */
    public enum CustomFieldId {
        /**
         * Ten fixed slots; getCustomField and setCustomField take one of these constants, so only
         * these ten fields can be addressed.
         */
        CUSTOM01, CUSTOM02, CUSTOM03, CUSTOM04, CUSTOM05, CUSTOM06, CUSTOM07, CUSTOM08, CUSTOM09, CUSTOM10
    }

    public void setFriendlyName(String name) throws SmApiException;

    public String getRoleDescription();

    public void setRoleDescription(String description) throws SmApiException;

    public boolean isRoleEnabled() throws SmApiException;

    public void enableRole(boolean enable) throws SmApiException;

    public boolean isRoleAssignable() throws SmApiException;

    public void setRoleAssignable(boolean assignable) throws SmApiException;

    public boolean isRoleAdminAssignable() throws SmApiException;

    public void setRoleAdminAssignable(boolean adminAssignable) throws SmApiException;

    public boolean getAllowDuplicateCustom() throws SmApiException;

    public void setAllowDuplicateCustom(boolean allow) throws SmApiException;

    public Vector getTasks() throws SmApiException;

    public void addTasks(Task[] tasks) throws SmApiException;

    public void removeTasks(Task[] tasks) throws SmApiException;

    public Vector getMembers(Enumeration attributeNames) throws SmApiException;

    public Vector getMembershipPolicies() throws SmApiException;

    public void clearMembershipPolicies() throws SmApiException;

    public MembershipPolicy createMembershipPolicy(String memberRuleXML, String userScopeRuleXML, String groupScopeRuleXML,
            String orgScopeRuleXML, boolean validate) throws SmApiException;

    /**
     * Adds an access task scope rule XML to the overload above; both take the rules as XML strings
     * together with a validate flag.
     */
    public MembershipPolicy createMembershipPolicy(String memberRuleXML, String userScopeRuleXML, String groupScopeRuleXML,
            String orgScopeRuleXML, String accessTaskScopeRuleXML, boolean validate) throws SmApiException;

    public String getCustomField(CustomFieldId id) throws SmApiException;

    public void setCustomField(CustomFieldId id, String value) throws SmApiException;

    /**
     * Persists the role with the given tasks as its whole task list.
     */
    public Object modifyObject(Task[] tasks) throws SmApiException;

    /**
     * Rule-object form of createMembershipPolicy: it takes parsed rules instead of XML and has
     * neither an access task scope rule nor a validate flag.
     */
    public MembershipPolicy createMembershipPolicy(MemberRule memberRule, ScopeRule userScopeRule, ScopeRule groupScopeRule,
            ScopeRule orgScopeRule) throws SmApiException;
}
