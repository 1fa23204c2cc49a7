/*
 * Stores a task handler definition under ObjectType.NONE with its owner as parent. Its
 * description, class name, script type, script and execution order are string attributes, and its
 * user properties are the linked data section "UserProperties". read rebuilds a stored definition
 * from the environment store, keeping the first value of each attribute and restoring the stored
 * parent name. newInstance makes further instances with the same environment and owner. The
 * attribute setters go through put, which turns a store failure into an IllegalStateException;
 * setUserProperties only logs one.
 */
package com.talbevel.llsdk6.imsimpl.metadata;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.TaskHandlerDefinition;
import com.talbevel.llsdk6.imsapi.type.AttributeValidationRuleType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.environment.EnvironmentStore;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * A business logic task handler definition, owned by its task (those of all tasks are in the
 * environment's settings): its class or script, execution order and user properties (linked data
 * section "UserProperties").
 */
public class TaskHandlerDefinitionImpl extends StoredObjectImpl implements TaskHandlerDefinition {

    private static final long serialVersionUID = 1L;

    /** Stored under the type NONE, listed through their owner. */
    public static final ObjectType TYPE = ObjectType.NONE;

    public TaskHandlerDefinitionImpl(ImsEnvironment env, ManagedObject owner, String uniqueName, Map props) {
        super(TYPE, env, null, uniqueName, props, owner);
    }

    /** The stored definition. */
    public static TaskHandlerDefinitionImpl read(ImsEnvironment env, ManagedObject owner, String uniqueName) throws SmApiException {
        // Reads the entry from the store named by the environment's unique name.
        EnvironmentStore.Entry e = new EnvironmentStore(env.getUniqueName()).read(uniqueName);
        Hashtable props = new Hashtable();
        // Keeps the first value of each attribute, or an empty string when it has none, so ["10",
        // "20"] becomes "10".
        for (Map.Entry<String, Vector<String>> v : e.values.entrySet())
            props.put(v.getKey(), v.getValue().isEmpty() ? "" : v.getValue().get(0));
        TaskHandlerDefinitionImpl d = new TaskHandlerDefinitionImpl(env, owner, uniqueName, props);
        // Unlike TabImpl.read, the parent name from the stored entry is applied after
        // construction.
        d.setParentName(e.parent);
        return d;
    }

    protected StoredObjectImpl newInstance(Map props) {
        // Reuses this object's environment and parent, with a null unique name.
        return new TaskHandlerDefinitionImpl(_env, _parent, null, props);
    }

    public String getDescription() { return str("description"); }

    public void setDescription(String description) { put("description", description); }

    public String getClassname() { return str("classname"); }

    public void setClassname(String classname) { put("classname", classname); }

    public AttributeValidationRuleType getScriptType() {
        // When fromString gives null, for a missing or unrecognised value, the result is UNKNOWN,
        // so callers never get null.
        AttributeValidationRuleType t = AttributeValidationRuleType.fromString(str("scripttype"));
        return t == null ? AttributeValidationRuleType.UNKNOWN : t;
    }

    public void setScriptType(AttributeValidationRuleType scriptType) {
        // Stored by friendly name, which getScriptType parses back with fromString; a null type is
        // passed on as null.
        put("scripttype", scriptType == null ? null : scriptType.getFriendlyName());
    }

    public String getScript() { return str("script"); }

    public void setScript(String script) { put("script", script); }

    public int getExecutionOrder() { return num("executionorder", 0); }

    /**
     * Stored as a decimal string, so 7 is stored as "7".
     */
    public void setExecutionOrder(int executionOrder) { put("executionorder", String.valueOf(executionOrder)); }

    public Hashtable getUserProperties() {
        try {
            Hashtable h = getLinkedData("UserProperties");
            // Without stored user properties a new empty table is returned; changes to that table
            // are not stored unless it is passed to setUserProperties.
            return h == null ? new Hashtable() : h;
        } catch (SmApiException e) {
            // Unlike setUserProperties, a read failure is rethrown unchecked.
            throw new IllegalStateException("Cannot read the user properties", e);
        }
    }

    public void setUserProperties(Hashtable properties) {
        try {
            // A null table is stored as an empty one; a failure is only logged, so the caller is
            // not told.
            setLinkedData("UserProperties", properties == null ? new Hashtable() : properties);
        } catch (SmApiException e) {
            logger.error("Cannot set the user properties", e);
        }
    }

    /**
     * Used by the attribute setters: logs the checked store failure and rethrows it as an
     * IllegalStateException.
     */
    private void put(String name, String value) {
        try {
            set(name, value);
        } catch (SmApiException e) {
            logger.error("Cannot set " + name, e);
            throw new IllegalStateException("Cannot set " + name, e);
        }
    }
}
