/*
 * Keeps an environment's settings as linked-data sections named "Settings." plus a definition
 * name, each a map of string values. Typed getters copy a section into Properties and wrap it in
 * its definition class, returning null when the section is missing. readObject picks a
 * SettingsObjectImpl class by fixed names and name prefixes. Lists of handler, listener, resolver,
 * notification rule and logical attribute handler definitions come from scanning section names for
 * a prefix. Writes go through setDefinition, which hands the section to the environment's
 * storeLinkedData.
 */
package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.metadata.AuditDefinition;
import com.talbevel.llsdk6.imsapi.metadata.AuthModulePropertiesDefinition;
import com.talbevel.llsdk6.imsapi.metadata.EmailDefinition;
import com.talbevel.llsdk6.imsapi.metadata.EnvironmentUserDefinedPropertiesDefinition;
import com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeHandlerDefinition;
import com.talbevel.llsdk6.imsapi.metadata.OrgSelectorDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ProvisioningDefinition;
import com.talbevel.llsdk6.imsapi.metadata.TaskHandlerDefinition;
import com.talbevel.llsdk6.imsapi.metadata.TaskPersistenceDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ThemeDefinition;
import com.talbevel.llsdk6.imsapi.metadata.UserConsoleDefinition;
import com.talbevel.llsdk6.imsapi.metadata.WebServiceDefinition;
import com.talbevel.llsdk6.imsapi.metadata.WorkflowDefinition;
import com.talbevel.llsdk6.imsapi.metadata.WorkflowDelegationDefinition;
import com.talbevel.llsdk6.imsapi.provider.EnvironmentSettingsProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.environment.ImsEnvironmentImpl;
import com.talbevel.llsdk6.imsimpl.settings.AuditDefinitionImpl;
import com.talbevel.llsdk6.imsimpl.settings.EmailDefinitionImpl;
import com.talbevel.llsdk6.imsimpl.settings.ProvisioningDefinitionImpl;
import com.talbevel.llsdk6.imsimpl.settings.SettingsObjectImpl;
import com.talbevel.llsdk6.imsimpl.settings.TaskPersistenceDefinitionImpl;
import com.talbevel.llsdk6.imsimpl.settings.UserConsoleDefinitionImpl;
import com.talbevel.llsdk6.imsimpl.settings.WebServiceDefinitionImpl;
import com.talbevel.llsdk6.imsimpl.settings.WorkflowDelegationDefinitionImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The environment's settings: each definition's values (as the settings file gives them) are kept
 * in the environment's linked data section "Settings.&lt;definition name&gt;". A definition the
 * environment was not given is null. The definitions of which the environment holds several (logical
 * attribute handlers, event listeners, participant resolvers, notification rules, task handlers of
 * all tasks) are kept under "Settings.&lt;kind&gt;.&lt;name&gt;".
 */
public class EnvironmentSettingsProviderImpl implements EnvironmentSettingsProvider {

    /**
     * Every section name starts with this prefix; getDefinitionNames and definitions strip it off
     * again.
     */
    public static final String SECTION_PREFIX = "Settings.";

    private final ImsEnvironmentImpl env;

    public EnvironmentSettingsProviderImpl(ImsEnvironmentImpl env) {
        this.env = env;
    }

    /** The unique name of the environment whose settings these are. */
    public String getEnvironmentName() {
        return env.getUniqueName();
    }

    /** The stored values of the definition, null when the environment has none. */
    public Properties getDefinition(String name) throws SmApiException {
        // A missing section gives null, but an empty one gives empty Properties.
        Map<String, String> ld = env.getLinkedData(SECTION_PREFIX + name);
        if (ld == null)
            return null;
        Properties p = new Properties();
        // The entries are copied into a new Properties, so changes to the result do not reach the
        // environment's map.
        p.putAll(ld);
        return p;
    }

    public void setDefinition(String name, Properties properties) throws SmApiException {
        // Null properties store an empty section, and readObject later treats an empty section as
        // absent.
        env.storeLinkedData(SECTION_PREFIX + name, properties == null ? new Hashtable() : properties);
    }

    /** The names of the stored definitions, as setDefinition was given them. */
    public Vector<String> getDefinitionNames() throws SmApiException {
        // Section "Settings.LAH.x" yields "LAH.x", and sections without the prefix are skipped.
        Vector<String> ret = new Vector<String>();
        for (String section : env.getLinkedDataSectionNames())
            if (section.startsWith(SECTION_PREFIX))
                ret.add(section.substring(SECTION_PREFIX.length()));
        return ret;
    }

    public AuditDefinition getAuditDefinition() throws SmApiException {
        Properties p = getDefinition("AuditDefinition");
        // This and the following typed getters return null when the environment has no such
        // section.
        return p == null ? null : new AuditDefinitionImpl(p);
    }

    public EmailDefinition getEmailDefinition() throws SmApiException {
        Properties p = getDefinition("EmailDefinition");
        return p == null ? null : new EmailDefinitionImpl(p);
    }

    public ProvisioningDefinition getProvisioningDefinition() throws SmApiException {
        Properties p = getDefinition("ProvisioningDefinition");
        // The provisioning definition also gets the environment itself.
        return p == null ? null : new ProvisioningDefinitionImpl(p, env);
    }

    public TaskPersistenceDefinition getTaskPersistenceDefinition() throws SmApiException {
        Properties p = getDefinition("TaskPersistenceDefinition");
        return p == null ? null : new TaskPersistenceDefinitionImpl(p);
    }

    public UserConsoleDefinition getUserConsoleDefinition() throws SmApiException {
        Properties p = getDefinition("UserConsoleDefinition");
        return p == null ? null : new UserConsoleDefinitionImpl(p);
    }

    public WebServiceDefinition getWebServiceDefinition() throws SmApiException {
        Properties p = getDefinition("WebServiceDefinition");
        return p == null ? null : new WebServiceDefinitionImpl(p);
    }

    public WorkflowDelegationDefinition getWorkflowDelegationDefinition() throws SmApiException {
        Properties p = getDefinition("WorkflowDelegationDefinition");
        return p == null ? null : new WorkflowDelegationDefinitionImpl(p);
    }

    // ---- the definitions handed out as managed objects (see SettingsObjectImpl)

    public static final String LAH_PREFIX = "LAH.";
    public static final String AUTH_MODULE_PREFIX = "AuthModule.";
    public static final String[] HANDLER_PREFIXES = { "EventListener.", "ParticipantResolver.", "NotificationRule.",
        "TaskHandler." };

    /** The definition of the name read again from the store, null when the environment has none. */
    public Object readObject(ObjectType type, String name) throws SmApiException {
        // Empty definitions count as missing. Exact names are checked first, then the auth module
        // prefix, then the handler prefixes, and any other name becomes an LAH. So
        // "EventListener.audit" gives a Handler, "LAH.x" an LAH, and "OrgSelectorDefinition" also
        // an LAH.
        Properties p = getDefinition(name);
        if (p == null || p.isEmpty())
            return null;
        if ("ThemeDefinition".equals(name))
            return new SettingsObjectImpl.Theme(this, p);
        if ("WorkflowDefinition".equals(name))
            return new SettingsObjectImpl.Workflow(this, p);
        if ("EnvironmentUserDefinedPropertiesDefinition".equals(name))
            return new SettingsObjectImpl.UserProperties(this, p);
        if (name.startsWith(AUTH_MODULE_PREFIX))
            return new SettingsObjectImpl.AuthModule(this, name, p);
        for (String prefix : HANDLER_PREFIXES)
            if (name.startsWith(prefix))
                return new SettingsObjectImpl.Handler(this, name, p);
        return new SettingsObjectImpl.LAH(this, name, p);
    }

    /** The stored definitions whose names start with the prefix. */
    private Vector definitions(String prefix) throws SmApiException {
        Vector ret = new Vector();
        // The stripped name keeps its kind prefix, so readObject picks the right class. Empty
        // sections are dropped, and the order is that of getLinkedDataSectionNames.
        for (String section : env.getLinkedDataSectionNames())
            if (section.startsWith(SECTION_PREFIX + prefix)) {
                Object d = readObject(null, section.substring(SECTION_PREFIX.length()));
                if (d != null)
                    ret.add(d);
            }
        return ret;
    }

    /** The user-defined properties; an empty (unstored) definition when the environment has none. */
    public EnvironmentUserDefinedPropertiesDefinition getEnvironmentUserDefinedPropertiesDefinition() throws SmApiException {
        Object d = readObject(null, "EnvironmentUserDefinedPropertiesDefinition");
        // With no stored section, an unstored definition with null properties is returned instead
        // of null.
        return d != null ? (EnvironmentUserDefinedPropertiesDefinition) d : new SettingsObjectImpl.UserProperties(this, null);
    }

    public OrgSelectorDefinition getOrgSelectorDefinition() throws SmApiException {
        return (OrgSelectorDefinition) readObject(ObjectType.LAHDEFINITION, "OrgSelectorDefinition");
    }

    public ThemeDefinition getThemeDefinition() throws SmApiException {
        return (ThemeDefinition) readObject(null, "ThemeDefinition");
    }

    /** The workflow settings; a disabled (unstored) definition when the environment has none. */
    public WorkflowDefinition getWorkflowDefinition() throws SmApiException {
        Object d = readObject(null, "WorkflowDefinition");
        // With no stored section, an unstored workflow definition with null properties is returned
        // instead of null.
        return d != null ? (WorkflowDefinition) d : new SettingsObjectImpl.Workflow(this, null);
    }

    /**
     * The stored logical attribute handler definition of the name (or friendly name); throws
     * NoSuchObjectException when there is none.
     */
    public LogicalAttributeHandlerDefinition getLogicalAttributeHandlerDefinition(String name) throws SmApiException {
        // Name "Dept" is first looked up as section "Settings.LAH.Dept", then by friendly name
        // ignoring case. A null name skips the direct lookup, and since equalsIgnoreCase(null) is
        // false it ends in NoSuchObjectException.
        Object d = name == null ? null : readObject(ObjectType.LAHDEFINITION, LAH_PREFIX + name);
        if (d != null)
            return (LogicalAttributeHandlerDefinition) d;
        for (Object lah : getLogicalAttributeHandlerDefinitions())
            if (((LogicalAttributeHandlerDefinition) lah).getFriendlyName().equalsIgnoreCase(name))
                return (LogicalAttributeHandlerDefinition) lah;
        throw new NoSuchObjectException("Logical attribute handler definition " + name + " not found");
    }

    /** A new logical attribute handler definition, stored by its modifyObject. */
    public LogicalAttributeHandlerDefinition createLAHDefinition(String name, String friendlyName, String className,
            ObjectType objectType, Vector logicalAttributes, Hashtable physicalAttributes, Hashtable userProperties)
            throws SmApiException {
        // The object's section name carries the "LAH." prefix, while its "name" attribute holds
        // the bare name.
        SettingsObjectImpl.LAH lah = new SettingsObjectImpl.LAH(this, LAH_PREFIX + name, null);
        lah.setAttribute("name", name);
        lah.setFriendlyName(friendlyName);
        lah.setClassname(className);
        lah.setHandledObjectType(objectType);
        lah.setLogicalAttributes(logicalAttributes);
        lah.setPhysicalAttributes(physicalAttributes);
        lah.setUserProperties(userProperties);
        return lah;
    }

    /** The properties of the authentication module; an empty (unstored) definition when it has none. */
    public AuthModulePropertiesDefinition getAuthModulePropertiesDefinition(String moduleCode) throws SmApiException {
        Object d = readObject(null, AUTH_MODULE_PREFIX + moduleCode);
        // With no stored section, an unstored definition under the module's section name is
        // returned instead of null.
        return d != null ? (AuthModulePropertiesDefinition) d
            : new SettingsObjectImpl.AuthModule(this, AUTH_MODULE_PREFIX + moduleCode, null);
    }

    /** The environment's business logic task handlers of all tasks, in their execution order. */
    public Vector getTaskHandlerDefinitions() throws SmApiException {
        Vector ret = definitions("TaskHandler.");
        // Sorts by ascending execution order. Collections.sort is stable, so equal orders keep the
        // scan order.
        Collections.sort(ret, new Comparator() {
            public int compare(Object a, Object b) {
                return ((TaskHandlerDefinition) a).getExecutionOrder() - ((TaskHandlerDefinition) b).getExecutionOrder();
            }
        });
        return ret;
    }

    public Vector getEventListenerDefinitions() throws SmApiException {
        return definitions("EventListener.");
    }

    public Vector getParticipantResolverDefinitions() throws SmApiException {
        return definitions("ParticipantResolver.");
    }

    public Vector getNotificationRuleDefinitions() throws SmApiException {
        return definitions("NotificationRule.");
    }

    public Vector getLogicalAttributeHandlerDefinitions() throws SmApiException {
        // The friendly-name fallback of getLogicalAttributeHandlerDefinition scans this list.
        return definitions(LAH_PREFIX);
    }
}
