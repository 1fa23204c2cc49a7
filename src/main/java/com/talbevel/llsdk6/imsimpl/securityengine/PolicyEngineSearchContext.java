package com.talbevel.llsdk6.imsimpl.securityengine;

import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ScopePurpose;
import com.talbevel.llsdk6.imsimpl.paging.SearchContext;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Vector;

/**
 * A search for the objects of one type in an administrator's scope: an object is found when it
 * matches the search's own scope rule, one of the union rules (when a union is set: an
 * administrator without scope rules has an empty one, and finds nothing) and every intersection
 * rule.
 */
public class PolicyEngineSearchContext extends SearchContext {

    private static final long serialVersionUID = 1L;

    private transient ImsEnvironment environment;
    private transient ImsDirectory directory;
    private ObjectType objectType;
    private ScopePurpose scopePurpose = ScopePurpose.ALL;
    private Vector<ScopeRule> union;
    private Vector<ScopeRule> intersection;

    public ImsEnvironment getEnvironment() {
        return environment;
    }

    public void setEnvironment(ImsEnvironment environment) {
        this.environment = environment;
    }

    public ImsDirectory getDirectory() {
        return directory;
    }

    public void setDirectory(ImsDirectory directory) {
        this.directory = directory;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public void setObjecType(ObjectType objectType) {
        this.objectType = objectType;
    }

    public ScopePurpose getScopePurpose() {
        return scopePurpose;
    }

    public void setScopePurpose(ScopePurpose scopePurpose) {
        this.scopePurpose = scopePurpose;
    }

    public Vector<ScopeRule> getUnion() {
        return union;
    }

    public void setUnion(Vector<ScopeRule> union) {
        this.union = union;
    }

    public Vector<ScopeRule> getIntersection() {
        return intersection;
    }

    public void setIntersection(Vector<ScopeRule> intersection) {
        this.intersection = intersection;
    }

    /** True when the object is found by this search. */
    public boolean matches(ManagedObject mo) throws SmApiException {
        if (getScopeRule() != null && !PolicyEngine.matchesScopeRule(environment, getScopeRule(), mo))
            return false;
        if (intersection != null)
            for (ScopeRule r : intersection)
                if (!PolicyEngine.matchesScopeRule(environment, r, mo))
                    return false;
        if (union == null)
            return true;
        for (ScopeRule r : union)
            if (PolicyEngine.matchesScopeRule(environment, r, mo))
                return true;
        return false;
    }
}
