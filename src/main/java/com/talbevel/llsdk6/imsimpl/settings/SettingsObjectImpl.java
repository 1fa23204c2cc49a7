/*
 * Turns the environment's settings definitions into managed objects whose saves write back to the
 * settings provider. The base class keeps the provider and the definition name. Its create, modify
 * and delete hooks collect the non-null attributes into Properties and pass them to setDefinition
 * under that name, so each save replaces the stored values as a whole. Subclasses add typed
 * getters and setters over str and put, and build lists with table, setTable and clear, which
 * store entry i of a list as numbered child values. Theme, Workflow and UserProperties use a fixed
 * definition name; LAH, Handler and AuthModule take one from the caller.
 */
package com.talbevel.llsdk6.imsimpl.settings;

import com.talbevel.llsdk6.imsapi.metadata.AuthModulePropertiesDefinition;
import com.talbevel.llsdk6.imsapi.metadata.EnvironmentUserDefinedPropertiesDefinition;
import com.talbevel.llsdk6.imsapi.metadata.EventListenerDefinition;
import com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeDefinition;
import com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeHandlerDefinition;
import com.talbevel.llsdk6.imsapi.metadata.NotificationRuleDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ParticipantResolverDefinition;
import com.talbevel.llsdk6.imsapi.metadata.TaskHandlerDefinition;
import com.talbevel.llsdk6.imsapi.metadata.OrgSelectorDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ThemeDefinition;
import com.talbevel.llsdk6.imsapi.metadata.WorkflowDefinition;
import com.talbevel.llsdk6.imsapi.type.AttributeValidationRuleType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.managedobject.ManagedObjectImpl;
import com.talbevel.llsdk6.imsimpl.provider.EnvironmentSettingsProviderImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.Serializable;
import java.net.URI;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * A settings definition of the environment that is handed out as a managed object: its
 * attributes are the definition's flat values (see Definition), read from and stored into the
 * environment's settings by the settings provider under the definition's name. Lists and tables
 * are kept as child values "Child.i.attribute".
 */
public abstract class SettingsObjectImpl extends ManagedObjectImpl {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is null after the object is serialized and read back; settings() copes with
     * that case, so code should go through it rather than read the field directly.
     */
    protected final transient EnvironmentSettingsProviderImpl settings;
    /**
     * The key under which create, modify and delete store the values; for a new object it is
     * replaced at create time by what newDefinitionName returns.
     */
    private String definitionName;

    /** @param props the stored values, null for a new definition */
    protected SettingsObjectImpl(ObjectType type, EnvironmentSettingsProviderImpl settings, String definitionName, Properties props) {
        // With no stored values the object starts as new, with no unique name and an empty
        // attribute table; with values, the definition name doubles as the unique name. The
        // environment name comes from the provider, and is null when there is no provider.
        super(type, settings == null ? null : settings.getEnvironmentName(), null, props == null ? null : definitionName,
            props == null ? new Hashtable() : props, null);
        this.settings = settings;
        this.definitionName = definitionName;
    }

    /**
     * Theme, Workflow and the other definitions are named by their name attribute; LAH overrides
     * this to prefer friendlyname.
     */
    protected String getFriendlyNameAttribute() {
        return "name";
    }

    /**
     * Only attributes that have a value are copied, because Properties, being a Hashtable, rejects
     * null values; an attribute set to null is therefore left out of the stored definition.
     */
    private Properties definitionValues() throws SmApiException {
        Properties p = new Properties();
        for (Object name : enumerateAttributes()) {
            String v = getAttribute((String) name);
            if (v != null)
                p.setProperty((String) name, v);
        }
        return p;
    }

    /** The settings provider, that of the object's environment once read back from a queue. */
    private EnvironmentSettingsProviderImpl settings() throws SmApiException {
        return settings != null ? settings : (EnvironmentSettingsProviderImpl) getImsEnvironment().getEnvironmentSettingsProvider();
    }

    /** The name a new definition is stored under: the one it was made with. */
    protected String newDefinitionName() {
        return definitionName;
    }

    protected Object createPersistedObject(Hashtable extraProps) throws SmApiException {
        // The name is fixed only here, after the caller has set the attributes, because LAH
        // derives it from the friendly name set on the object.
        definitionName = newDefinitionName();
        settings().setDefinition(definitionName, definitionValues());
        // Set after storing, so that later modify and delete calls address the definition just
        // written.
        _setUniqueName(definitionName);
        return this;
    }

    protected Object modifyPersistedObject(Hashtable extraProps) throws SmApiException {
        // Rewrites the whole definition with the current values; nothing is merged with what is
        // already stored.
        settings().setDefinition(definitionName, definitionValues());
        return this;
    }

    protected void deletePersistedObject() throws SmApiException {
        // Deleting stores an empty set of values under the name instead of calling a separate
        // removal.
        settings().setDefinition(definitionName, new Properties());
    }

    public Object duplicate() throws SmApiException {
        // The copy is read back from the stored settings, so changes not yet saved on this object
        // are not in it.
        return settings().readObject(getObjectType(), definitionName);
    }

    public Object createCopyAsNew() throws SmApiException {
        SettingsObjectImpl copy = (SettingsObjectImpl) settings().readObject(getObjectType(), definitionName);
        // Clearing the unique name and the persisted flag makes a later save go through
        // createPersistedObject. For LAH the copy is then stored under the prefix plus its
        // friendly name, which matches the original's unless it is changed first.
        copy._setUniqueName(null);
        copy._setPersisted(false);
        return copy;
    }

    // ---- helpers

    protected String str(String name) {
        // A read failure becomes null, the same result as an unset attribute, so callers cannot
        // tell the two apart.
        try {
            return getAttribute(name);
        } catch (SmApiException e) {
            return null;
        }
    }

    protected void put(String name, Object value) {
        try {
            // Each value is stored in its toString form: a Boolean becomes "true" and an int 5
            // becomes "5"; null clears the attribute.
            setAttribute(name, value == null ? null : value.toString());
        } catch (SmApiException e) {
            logger.error("Cannot set " + name + " of " + definitionName, e);
            // Unlike str, a failed write is logged and rethrown unchecked, so setters never fail
            // silently.
            throw new IllegalStateException("Cannot set " + name, e);
        }
    }

    /** The child values "prefix.i.key" and "prefix.i.value" as a table. */
    protected Hashtable table(String prefix, String key, String value) {
        Hashtable ret = new Hashtable();
        // Reads indices 0, 1, 2 and so on, and stops at the first index with no key, so entries
        // must be numbered without gaps. For example, Mapping.0.event=a, Mapping.0.process=p and
        // Mapping.1.event=b give {a=p, b=""}, because a missing value becomes the empty string. A
        // key repeated at a later index overwrites the earlier entry.
        for (int i = 0; str(prefix + "." + i + "." + key) != null; i++)
            ret.put(str(prefix + "." + i + "." + key), str(prefix + "." + i + "." + value) == null ? ""
                : str(prefix + "." + i + "." + value));
        return ret;
    }

    /** Replaces the child values of the prefix with the table's entries. */
    protected void setTable(String prefix, String key, String value, Map table) {
        // Clearing first removes entries beyond the new size. Without it, shrinking a list from
        // three entries to one would leave indices 1 and 2 behind, and table would read them back.
        clear(prefix);
        int i = 0;
        if (table != null)
            for (Object e : table.entrySet()) {
                put(prefix + "." + i + "." + key, ((Map.Entry) e).getKey());
                // The index advances only after the value is written, so the key and value of an
                // entry share the same i. Numbering starts at 0 and follows the map's iteration
                // order.
                put(prefix + "." + i++ + "." + value, ((Map.Entry) e).getValue());
            }
    }

    /**
     * Matches on the prefix plus a dot, so clearing "Property" leaves an attribute such as
     * "PropertyX.0" alone.
     */
    protected void clear(String prefix) {
        Vector names = new Vector();
        for (Object name : enumerateAttributes())
            if (((String) name).startsWith(prefix + "."))
                names.add(name);
        // The matching names are gathered first; each is then set to null, and the whole vector is
        // passed to removeAttributes.
        for (Object name : names)
            put((String) name, null);
        removeAttributes(names);
    }


    private static URI uri(String s) {
        try {
            // Null and the empty string give null without parsing; a string the URI parser rejects
            // is logged and also gives null, so getIcon and getIconLink do not throw on bad stored
            // text.
            return s == null || s.length() == 0 ? null : new URI(s);
        } catch (Exception e) {
            logger.error("Invalid URI " + s, e);
            return null;
        }
    }

    // ---- the definitions

    /** ThemeDefinition: title, icon, iconlink. */
    public static class Theme extends SettingsObjectImpl implements ThemeDefinition {

        private static final long serialVersionUID = 1L;

        public Theme(EnvironmentSettingsProviderImpl settings, Properties props) {
            // The definition name is fixed, so each settings provider holds one Theme definition;
            // Workflow and UserProperties work the same way.
            super(ObjectType.CUSTOM, settings, "ThemeDefinition", props);
        }

        public void setTitle(String title) { put("title", title); }
        public URI getIcon() { return uri(str("icon")); }
        public void setIcon(URI icon) { put("icon", icon); }
        public URI getIconLink() { return uri(str("iconlink")); }
        public void setIconLink(URI iconLink) { put("iconlink", iconLink); }
    }

    /** WorkflowDefinition: enabled, type (INTERNAL or WORKPOINT) and Mapping.i.event / .process. */
    public static class Workflow extends SettingsObjectImpl implements WorkflowDefinition {

        private static final long serialVersionUID = 1L;

        public Workflow(EnvironmentSettingsProviderImpl settings, Properties props) {
            super(ObjectType.CUSTOM, settings, "WorkflowDefinition", props);
        }

        public boolean isEnabled() {
            // parseBoolean gives true only for "true", in any case; an unset value (null) or any
            // other text reads as false.
            return Boolean.parseBoolean(str("enabled"));
        }

        public WorkflowType getType() {
            try {
                // An unset type makes trim throw and an unknown name makes valueOf throw; both
                // fall back to INTERNAL. For example, " workpoint " becomes WORKPOINT.
                return WorkflowType.valueOf(str("type").trim().toUpperCase());
            } catch (Exception e) {
                return WorkflowType.INTERNAL;
            }
        }

        public Map<String, String> getMappings() {
            // The copy takes the iteration order of the Hashtable that table builds, not the
            // stored index order.
            return new LinkedHashMap<String, String>(table("Mapping", "event", "process"));
        }

        public void setMappings(Map<String, String> mappings) {
            setTable("Mapping", "event", "process", mappings);
        }
    }

    /** EnvironmentUserDefinedPropertiesDefinition: Property.i.name / .value. */
    public static class UserProperties extends SettingsObjectImpl implements EnvironmentUserDefinedPropertiesDefinition {

        private static final long serialVersionUID = 1L;

        public UserProperties(EnvironmentSettingsProviderImpl settings, Properties props) {
            super(ObjectType.CUSTOM, settings, "EnvironmentUserDefinedPropertiesDefinition", props);
        }

        public Hashtable getUserProperties() {
            return table("Property", "name", "value");
        }

        public void setUserProperties(Hashtable properties) {
            setTable("Property", "name", "value", properties);
        }
    }

    /**
     * A logical attribute handler definition: name, friendlyname (the name when it has none),
     * description, classname, objecttype, LogicalAttribute.i.name / .attribute / .multivalued /
     * .optionlist / .optionlistattribute, PhysicalAttribute.i.name / .value and
     * Property.i.name / .value.
     */
    public static class LAH extends SettingsObjectImpl implements OrgSelectorDefinition {

        private static final long serialVersionUID = 1L;

        public LAH(EnvironmentSettingsProviderImpl settings, String definitionName, Properties props) {
            super(ObjectType.LAHDEFINITION, settings, definitionName, props);
        }

        protected String getFriendlyNameAttribute() {
            // Chooses the attribute that names the object: friendlyname once it is set, otherwise
            // name.
            return str("friendlyname") == null ? "name" : "friendlyname";
        }

        /** A new definition (made blank or copied) is stored under its friendly name. */
        protected String newDefinitionName() {
            return EnvironmentSettingsProviderImpl.LAH_PREFIX + getFriendlyName();
        }

        public String getDescription() { return str("description"); }
        public void setDescription(String description) { put("description", description); }
        public void setFriendlyName(String friendlyName) { put("friendlyname", friendlyName); }
        public String getClassname() { return str("classname"); }
        public void setClassname(String classname) { put("classname", classname); }

        public ObjectType getHandledObjectType() {
            // A missing or unrecognised object type reads as UNKNOWN rather than null.
            ObjectType t = ObjectType.fromString(str("objecttype"));
            return t == null ? ObjectType.UNKNOWN : t;
        }

        public void setHandledObjectType(ObjectType objectType) { put("objecttype", objectType); }
        /** The logical attributes, each a LogicalAttributeDefinition. */
        public Vector getLogicalAttributes() {
            Vector ret = new Vector();
            // Follows the same numbering rule as table, so reading stops at the first index with
            // no name. A missing attribute defaults to the name in the LogicalAttribute
            // constructor, and missing flags read as false.
            for (int i = 0; str("LogicalAttribute." + i + ".name") != null; i++)
                ret.add(new LogicalAttribute(str("LogicalAttribute." + i + ".name"), str("LogicalAttribute." + i + ".attribute"),
                    Boolean.parseBoolean(str("LogicalAttribute." + i + ".multivalued")),
                    Boolean.parseBoolean(str("LogicalAttribute." + i + ".optionlist")),
                    str("LogicalAttribute." + i + ".optionlistattribute")));
            return ret;
        }

        public void setLogicalAttributes(Vector logicalAttributes) {
            // Clearing first drops stored entries past the new list's size. Each element must be a
            // LogicalAttributeDefinition, or the cast fails. The flags are stored as "true" or
            // "false".
            clear("LogicalAttribute");
            for (int i = 0; logicalAttributes != null && i < logicalAttributes.size(); i++) {
                LogicalAttributeDefinition a = (LogicalAttributeDefinition) logicalAttributes.get(i);
                put("LogicalAttribute." + i + ".name", a.getName());
                put("LogicalAttribute." + i + ".attribute", a.getAttribute());
                put("LogicalAttribute." + i + ".multivalued", a.isMultiValued());
                put("LogicalAttribute." + i + ".optionlist", a.isOptionList());
                put("LogicalAttribute." + i + ".optionlistattribute", a.getOptionListAttribute());
            }
        }
        public Hashtable getPhysicalAttributes() { return table("PhysicalAttribute", "name", "value"); }
        public void setPhysicalAttributes(Hashtable physicalAttributes) { setTable("PhysicalAttribute", "name", "value", physicalAttributes); }
        public Hashtable getUserProperties() { return table("Property", "name", "value"); }
        public void setUserProperties(Hashtable properties) { setTable("Property", "name", "value", properties); }
    }

    /**
     * A logical attribute of a logical attribute handler: its name (the identifier the handler
     * knows it by), the attribute a screen names (as "|name|"), whether it is multi-valued and
     * whether its values come from an option list (held in the option list attribute).
     */
    public static class LogicalAttribute implements LogicalAttributeDefinition, Serializable {

        private static final long serialVersionUID = 1L;

        private final String name;
        private final String attribute;
        private final boolean multiValued;
        private final boolean optionList;
        private final String optionListAttribute;

        public LogicalAttribute(String name, String attribute, boolean multiValued, boolean optionList, String optionListAttribute) {
            this.name = name;
            // A null attribute falls back to the name, so getAttribute is non-null whenever the
            // name is.
            this.attribute = attribute == null ? name : attribute;
            this.multiValued = multiValued;
            this.optionList = optionList;
            this.optionListAttribute = optionListAttribute;
        }

        public String getName() { return name; }
        public String getAttribute() { return attribute; }
        public boolean isMultiValued() { return multiValued; }
        public boolean isOptionList() { return optionList; }
        public String getOptionListAttribute() { return optionListAttribute; }
    }

    /**
     * A handler of the environment given in its settings (section "&lt;kind&gt;.&lt;name&gt;"): an
     * event listener (kind EventListener; level: the event it listens to, "*" for all), a
     * participant resolver (ParticipantResolver), a notification rule (NotificationRule) or a
     * business logic task handler of all tasks (TaskHandler: description, scripttype, script,
     * executionorder): name, classname and its user properties Property.i.name / .value.
     */
    public static class Handler extends SettingsObjectImpl implements EventListenerDefinition, ParticipantResolverDefinition,
            NotificationRuleDefinition, TaskHandlerDefinition {

        private static final long serialVersionUID = 1L;

        public Handler(EnvironmentSettingsProviderImpl settings, String definitionName, Properties props) {
            super(ObjectType.CUSTOM, settings, definitionName, props);
        }

        public String getClassname() { return str("classname"); }
        public void setClassname(String classname) { put("classname", classname); }
        /**
         * Defaults to "*" when no level is stored.
         */
        public String getListenerLevel() { return str("level") == null ? "*" : str("level"); }
        public String getDescription() { return str("description"); }
        public void setDescription(String description) { put("description", description); }

        public AttributeValidationRuleType getScriptType() {
            return AttributeValidationRuleType.fromString(str("scripttype"));
        }

        public void setScriptType(AttributeValidationRuleType scriptType) {
            put("scripttype", scriptType == null ? null : scriptType.getFriendlyName());
        }
        public String getScript() { return str("script"); }
        public void setScript(String script) { put("script", script); }

        public int getExecutionOrder() {
            try {
                // Surrounding spaces are trimmed, so " 5 " gives 5. Unset or non-numeric text
                // gives 0; a null value makes trim throw, and the exception is caught.
                return Integer.parseInt(str("executionorder").trim());
            } catch (Exception e) {
                return 0;
            }
        }

        public void setExecutionOrder(int executionOrder) { put("executionorder", executionOrder); }
        public Hashtable getUserProperties() { return table("Property", "name", "value"); }
        public void setUserProperties(Hashtable properties) { setTable("Property", "name", "value", properties); }
    }

    /**
     * The properties of an authentication module, kept as they are given: no cipher is at hand
     * here, so the encrypt and decrypt flags change nothing.
     */
    public static class AuthModule extends SettingsObjectImpl implements AuthModulePropertiesDefinition {

        private static final long serialVersionUID = 1L;

        public AuthModule(EnvironmentSettingsProviderImpl settings, String definitionName, Properties props) {
            super(ObjectType.CUSTOM, settings, definitionName, props);
        }

        public Map getAuthModuleProperties(boolean decrypt) {
            return getAttributes();
        }

        public void setAuthModuleProperties(Map properties, boolean encrypt) {
            // Every existing attribute is cleared, as in clear, so keys absent from the new map do
            // not survive; the new entries are then written through put.
            Vector names = enumerateAttributes();
            for (Object name : names)
                put((String) name, null);
            removeAttributes(names);
            for (Object e : properties.entrySet())
                put((String) ((Map.Entry) e).getKey(), ((Map.Entry) e).getValue());
        }
    }
}
