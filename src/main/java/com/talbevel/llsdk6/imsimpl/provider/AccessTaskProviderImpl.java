/*
 * Serves access tasks from the object store through the generic stored-object provider, and adds
 * lookup by tag, query search, an administrator's scope and a list of application names. Search,
 * scope and application names each walk every task from getAll and test it in memory, so their
 * cost grows with the number of stored tasks. The scope check asks the policy engine for scope
 * rules once, for the context's administrator and task, and keeps a task as soon as any rule
 * matches it. New tasks are built with defaults for missing fields and then passed through
 * reserveUniqueName.
 */
package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.AccessTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.policy.MembershipPolicy;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AccessTaskFilter;
import com.talbevel.llsdk6.imsapi.provider.AccessTaskProvider;
import com.talbevel.llsdk6.imsapi.search.TaskObjectQuery;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectImpl;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectProvider;
import com.talbevel.llsdk6.imsimpl.managedobject.AccessTaskImpl;
import com.talbevel.llsdk6.imsimpl.managedobject.TaskImpl;
import com.talbevel.llsdk6.imsimpl.securityengine.PolicyEngine;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The environment's access tasks, kept in the object store.
 */
public class AccessTaskProviderImpl extends StoredObjectProvider<AccessTask> implements AccessTaskProvider {

    public AccessTaskProviderImpl(ImsEnvironment env) {
        // Uses the task attribute list from TaskImpl and passes null where the role providers pass
        // a multi-valued list.
        super(env, ObjectType.ACCESS_TASK, TaskImpl.ATTRIBUTES, null);
    }

    protected AccessTask newObject(String uniqueName, Map props, ManagedObject parent) {
        return new AccessTaskImpl(env, this, uniqueName, props);
    }

    public AccessTask findAccessTask(String name) throws SmApiException {
        return findByName(name);
    }

    public AccessTask findByTag(String tag) throws SmApiException {
        Vector<AccessTask> tasks = findByValue(TaskImpl.ATTR_TAG, tag);
        // When several tasks share the tag, the first one that findByValue returns is used; no
        // match gives null rather than an exception.
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    public AccessTask getAccessTask(String uniqueName) throws SmApiException {
        return readObject(uniqueName);
    }

    public Vector getAccessTasks() throws SmApiException {
        return getAll();
    }

    public Vector searchAccessTasks(TaskObjectQuery query) throws SmApiException {
        // The query is wrapped once and then tested against every task, so an empty store gives an
        // empty Vector.
        QueryMatcher m = new QueryMatcher(query);
        Vector ret = new Vector();
        for (AccessTask t : getAll())
            if (m.matches(t))
                ret.add(t);
        return ret;
    }

    /**
     * The access tasks in the context administrator's scope: those matched by the access task
     * scope rules of the administrator's policies through which the context's task is run.
     */
    public Vector findAccessTasksInScope(TSContext context) throws SmApiException {
        // A null filter means no task is filtered out before the rule tests.
        return findAccessTasksInScope(context, null);
    }

    public Vector findAccessTasksInScope(TSContext context, AccessTaskFilter filter) throws SmApiException {
        Vector ret = new Vector();
        // The rules are fetched once before the loop; an empty rule list gives an empty result
        // whatever tasks exist.
        Vector<ScopeRule> rules = PolicyEngine.getScopeRules(env, context.getAdministrator(), context.getTask(),
                ObjectType.ACCESS_TASK, null);
        for (AccessTask t : getAll()) {
            // The filter is checked before any rule test, so tasks it rejects never reach the
            // policy engine.
            if (filter != null && !filter.matches(t))
                continue;
            for (ScopeRule r : rules)
                if (PolicyEngine.matchesScopeRule(env, r, t)) {
                    ret.add(t);
                    // Stopping at the first matching rule keeps a task matched by two rules from
                    // being added twice.
                    break;
                }
        }
        return ret;
    }

    /** The applications of the access tasks, sorted. */
    public Vector getAccessApplicationNames() throws SmApiException {
        // TreeSet drops duplicates and sorts in natural string order, so applications "b", "a",
        // "b" give [a, b]; null and empty applications are skipped.
        TreeSet<String> names = new TreeSet<String>();
        for (AccessTask t : getAll())
            if (t.getApplication() != null && t.getApplication().length() > 0)
                names.add(t.getApplication());
        return new Vector(names);
    }

    public AccessTask createAccessTask(String name, String tag, String description, String application, ActionType actionType,
            ObjectType primaryObjectType) throws SmApiException {
        // Names must be unique; an existing task with this name stops creation with an
        // SmApiException before any properties are built.
        if (findByName(name) != null)
            throw new SmApiException("Access task " + name + " already exists");
        Hashtable props = new Hashtable();
        props.put(TaskImpl.ATTR_NAME, name);
        // Missing fields get defaults: createAccessTask(n, null, null, null, null, null) stores an
        // empty tag, description and application, the UNKNOWN action friendly name and the NONE
        // object-type friendly name.
        props.put(TaskImpl.ATTR_TAG, tag == null ? "" : tag);
        props.put(TaskImpl.ATTR_DESCRIPTION, description == null ? "" : description);
        props.put(TaskImpl.ATTR_APPLICATION, application == null ? "" : application);
        props.put(TaskImpl.ATTR_ACTION, actionType == null ? ActionType.UNKNOWN.getFriendlyName() : actionType.getFriendlyName());
        props.put(TaskImpl.ATTR_OBJECT_TYPE, primaryObjectType == null ? ObjectType.NONE.getFriendlyName() : primaryObjectType.getFriendlyName());
        // Built with a null unique name and no parent, then passed through reserveUniqueName,
        // whose result is cast and returned as the task.
        return (AccessTask) ((StoredObjectImpl) newObject(null, props, null)).reserveUniqueName();
    }
}
