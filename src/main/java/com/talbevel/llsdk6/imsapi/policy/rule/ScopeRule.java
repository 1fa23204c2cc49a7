/*
 * Describes a rule that picks objects of one type and can write itself as XML or test a single
 * object. The fields are set only by the constructors, and nothing here changes them afterwards.
 * marshall writes the optional org scope first and the match constraint second. wouldMatch runs
 * three checks in a fixed order: object type, then organizations, then the match constraint. It
 * stops at the first check that fails and appends the reason to the caller's buffer.
 */
package com.talbevel.llsdk6.imsapi.policy.rule;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.MatchAll;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgScopeConstraint;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.ScopeMatchConstraint;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ScopePurpose;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Rule that selects objects of one type: a match constraint and, optionally, the organizations
 * the objects must lie in. Marshalled as
 * &lt;ScopeRule objecttype="..."&gt;[org scope] constraint&lt;/ScopeRule&gt;.
 */
public class ScopeRule extends TriggerRule {

    /**
     * Null or a MatchAll instance lets every object pass the last check in wouldMatch. Among the
     * other constraints, only attribute filters are evaluated.
     */
    private ScopeMatchConstraint scopeMatchConstraint;
    /**
     * Null skips the organization check and leaves the org scope element out of the XML.
     */
    private OrgScopeConstraint orgScopeConstraint;
    /**
     * Null means objects of any type pass and the objecttype attribute is omitted.
     */
    private ObjectType objectType;
    /**
     * Always ALL, because no code in this class assigns it after initialization.
     */
    private ScopePurpose scopePurpose = ScopePurpose.ALL;

    public ScopeRule(ScopeMatchConstraint scopeMatchConstraint, ObjectType objectType) {
        // Same as the three-argument constructor with no organization constraint.
        this(scopeMatchConstraint, null, objectType);
    }

    public ScopeRule(ScopeMatchConstraint scopeMatchConstraint, OrgScopeConstraint orgScopeConstraint,
            ObjectType objectType) {
        this.scopeMatchConstraint = scopeMatchConstraint;
        this.orgScopeConstraint = orgScopeConstraint;
        this.objectType = objectType;
    }

    public ScopeMatchConstraint getScopeMatchConstraint() {
        return scopeMatchConstraint;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public ScopePurpose getScopePurpose() {
        return scopePurpose;
    }

    public String marshall() {
        // For a type whose friendly name is User and a MatchAll constraint, the result is
        // <ScopeRule objecttype="User"><MatchAll/></ScopeRule>.
        StringBuilder sb = new StringBuilder("<ScopeRule");
        if (objectType != null) {
            sb.append(" objecttype=\"").append(objectType.getFriendlyName()).append('"');
        }
        sb.append('>');
        if (orgScopeConstraint != null) {
            sb.append(orgScopeConstraint.marshall());
        }
        if (scopeMatchConstraint != null) {
            sb.append(scopeMatchConstraint.marshall());
        }
        return sb.append("</ScopeRule>").toString();
    }

    /**
     * True when the object is of the rule's type, lies in its organizations and satisfies its
     * constraint. When it does not, the reason is appended to message.
     */
    public boolean wouldMatch(TSContext ctx, ManagedObject mo, StringBuffer message) throws SmApiException {
        // Types are compared by reference. Each failing check appends exactly one reason and
        // returns, so a single call adds at most one sentence to message.
        if (objectType != null && mo.getObjectType() != objectType) {
            message.append("Object type ").append(mo.getObjectType()).append(" is not ").append(objectType).append(". ");
            return false;
        }
        if (orgScopeConstraint != null && !orgScopeConstraint.matches(mo)) {
            message.append(mo.getUniqueName()).append(" is not in the organizations of the rule. ");
            return false;
        }
        // The instanceof test also accepts any subclass of MatchAll.
        if (scopeMatchConstraint == null || scopeMatchConstraint instanceof MatchAll) {
            return true;
        }
        // This branch covers GenericAttributeFilter and its subclasses, such as UserFilter and
        // GroupFilter.
        if (scopeMatchConstraint instanceof GenericAttributeFilter) {
            if (((GenericAttributeFilter) scopeMatchConstraint).matches(mo)) {
                return true;
            }
            message.append(mo.getUniqueName()).append(" does not match the attribute filter of the rule. ");
            return false;
        }
        // Reached for any other constraint type, for example RoleMember, so such rules never match
        // here.
        message.append("The rule constraint cannot be evaluated. ");
        return false;
    }
}
