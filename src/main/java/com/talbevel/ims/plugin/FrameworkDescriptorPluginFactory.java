/*
 * Turns a framework descriptor XML document into plugin objects and appends each to a
 * caller-supplied list. processGlobalPlugins walks the environment-independent element kinds in a
 * fixed order, and processEnvironmentPlugins handles the two kinds that need an ImsEnvironment.
 * Each element kind has a loop method over its NodeList and a per-node method that reads
 * attributes through inherited helpers (getAttribute, getClass, getTag and so on) and builds one
 * plugin. The loop catches a failing node and logs it, so one bad element never stops its
 * siblings. The plugins list is the only shared state: event names are checked for duplicates
 * within one pass, and RoleDef handling reads the list to build ids and to skip duplicates.
 */
package com.talbevel.ims.plugin;

import com.talbevel.idmutils.Localizer;
import com.talbevel.imapi.ConnectionListener;
import com.talbevel.imapi.SupportedLocaleIdentifier;
import com.talbevel.imapi.impl.ConnectionListenerDefinition;
import com.talbevel.imapi.impl.EventDefinitionPlugin;
import com.talbevel.imapi.impl.EventInterfaceDefinitionPlugin;
import com.talbevel.imapi.impl.HomePageDefinition;
import com.talbevel.imapi.impl.ListFieldDefinitionPlugin;
import com.talbevel.imapi.impl.ProfileFieldDefinitionPlugin;
import com.talbevel.imapi.impl.ServletDefinitionPlugin;
import com.talbevel.imapi.impl.StateListenerDefinitionPlugin;
import com.talbevel.imapi.impl.SubmittedTasksDefinitionPlugin;
import com.talbevel.imapi.impl.TabControllerDefinitionPlugin;
import com.talbevel.ims.businessprocess.IMSAfterStateListener;
import com.talbevel.ims.businessprocess.IMSBeforeStateListener;
import com.talbevel.ims.workflowCallbacks.ParticipantListener.ParticipantListener;
import com.talbevel.ims.workflowCallbacks.ParticipantListener.ParticipantListenerDefinitionPlugin;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.plugin.AbstractURLDescriptorPluginFactory;
import com.talbevel.llsdk6.imsapi.securityengine.TaskFilterPlugin;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.RelationshipActionType;
import com.talbevel.llsdk6.imsimpl.metadata.ScreenDefinitionPlugin;
import com.talbevel.llsdk6.imsimpl.metadata.TabDefinitionPlugin;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Descriptor factory for framework.xml. It adds only the descriptor location, the schema
 * identifiers, a log category and the element-to-plugin mapping to what it inherits, including the
 * logger and the attribute helpers.
 */
public class FrameworkDescriptorPluginFactory extends AbstractURLDescriptorPluginFactory {

    /**
     * File within application .jar or .war archive where this file is found.
     * framework.xml contains meta data about the framework classes.
     */
    public static final String FRAMEWORK_XML = "META-INF/framework.xml";


    /**
     * System identifier returned by getDescriptorSystemID, paired with the local schema resource
     * in FRAMEWORK_1_0_XSD below.
     */
    public static final String FRAMEWORK_1_0_SYSTEM_ID = "http://www.vendor.example/schema/framework_1_0.xsd";

    /**
     *  FRAMEWORK_XML's schema.
     */
    public static final String FRAMEWORK_1_0_XSD = "META-INF/framework_1_0.xsd";


    /**
     * Shared localizer instance, used only to localize RoleDef display names in
     * processRoleDefPlugin.
     */
    private static final Localizer localizer = Localizer.getInstance();


    /**
     * Category under which the inherited logger reports descriptor problems from this factory.
     */
    protected String getLogCategory() {
        return "ims.tmt.FrameworkDescriptor";
    }


    /**
     * Supplies the schema system identifier for the descriptor; it goes together with
     * getDescriptorXSD.
     */
    protected String getDescriptorSystemID() {
        return FRAMEWORK_1_0_SYSTEM_ID;
    }

    /**
     * Supplies the classpath-relative schema resource for the descriptor.
     */
    protected String getDescriptorXSD() {
        return FRAMEWORK_1_0_XSD;
    }

    /**
     * Supplies the archive-relative path of the descriptor that this factory parses.
     */
    protected String getDescriptorXML() {
        return FRAMEWORK_XML;
    }


    /**
     * URL-less variant that delegates with a null URL, so RoleDef plugins built through it carry a
     * null URL, and their duplicate log lines print null.
     */
    protected void processGlobalPlugins (Document doc, java.util.List plugins){
        processGlobalPlugins (null, doc, plugins);
    }

    /**
     * Each getElementsByTagName call searches the whole document, nested elements included, in
     * document order. Plugins are therefore appended grouped by kind in the order of these calls,
     * not interleaved as they appear in the file. RoleDefInfo runs last, so its size-based ids
     * count every plugin added before it, including those already in the list on entry.
     */
    protected void processGlobalPlugins (URL url, Document doc, java.util.List plugins) {
        processScreenDefinitions(doc.getElementsByTagName("ScreenDefinition"), plugins);
        processTabDefinitions(doc.getElementsByTagName("TabDefinition"), plugins);
        processEventDefinitions(doc.getElementsByTagName("EventDefinition"), plugins);
        processEventInterfaceDefinitions(doc.getElementsByTagName("EventInterfaceDefinition"), plugins);
        processProfileFieldDefinitions(doc.getElementsByTagName("ProfileFieldDefinition"), plugins);
        processListFieldDefinitions(doc.getElementsByTagName("ListFieldDefinition"), plugins);
        processTabControllerDefinitions(doc.getElementsByTagName("TabControllerDefinition"), plugins);


        processGlobalInitializers(doc.getElementsByTagName("GlobalInitializer"), plugins);
        processServletDefinitions(doc.getElementsByTagName("ServletDefinition"), plugins);

        processSubmittedTasksTaskPluginDefinitions(doc.getElementsByTagName("SubmittedTasksTaskPluginDefinition"), plugins);
        processSubmittedTasksEventPluginDefinitions(doc.getElementsByTagName("SubmittedTasksEventPluginDefinition"), plugins);
        processStateListenerDefinitions(doc.getElementsByTagName("StateListenerDefinition"), plugins);
        processConnectionListenerDefinitions(doc.getElementsByTagName("ConnectionListenerDefinition"), plugins);
        processParticipantListenerDefinition(doc.getElementsByTagName("ParticipantListenerDefinition"), plugins);
        processApplicationContextInitializers(doc.getElementsByTagName("ApplicationContextInitializer"), plugins);
        processSupportedLocaleIdentifiers(doc.getElementsByTagName("SupportedLocaleIdentifier"), plugins);
        processTaskFilterDefinitions(doc.getElementsByTagName("TaskFilterDefinition"), plugins);
        processRoleDefPlugins(url, doc.getElementsByTagName("RoleDefInfo"), plugins);
    }

    /**
     * Catches any Exception per node, not just ValidationError. Instantiation failures land here
     * and are logged at error level with the message only, without a stack trace.
     */
    protected void processTaskFilterDefinitions(NodeList elementsByTagName, List plugins) {
        for (int ni = 0; ni < elementsByTagName.getLength(); ni++) {
            Node n = elementsByTagName.item(ni);
            try {
                processTaskFilterDefinition(n, plugins);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Instantiates the class through its no-argument constructor, but only after confirming it
     * implements TaskFilterPlugin. A class that does not is logged and skipped rather than thrown,
     * so the loop carries on either way.
     */
    protected void processTaskFilterDefinition(Node node, List plugins) throws ValidationError, InstantiationException, IllegalAccessException {
        Class clazz = getClass(node, "classname");
        if (TaskFilterPlugin.class.isAssignableFrom(clazz)) {
            plugins.add(clazz.newInstance());
        } else {
            logger.error("TaskFilterDefinition ignored: class " + clazz.getName() + " does not implement TaskFilterPlugin.");
        }
    }

    /**
     * URL-less variant of the environment pass. It delegates with a null URL, which the
     * environment handlers shown here never read.
     */
    protected void processEnvironmentPlugins (ImsEnvironment env, Document doc, java.util.List plugins) {
        processEnvironmentPlugins (env, null, doc, plugins);
    }
    
    /**
     * Only environment initializers and home pages depend on the environment; every other element
     * kind is handled by processGlobalPlugins.
     */
    protected void processEnvironmentPlugins (ImsEnvironment env, URL url, Document doc, java.util.List plugins) {
        processEnvironmentInitializers (env, doc.getElementsByTagName("EnvironmentInitializer"), plugins);
        processHomePageDefinitions (env, doc.getElementsByTagName("HomePageDefinition"), plugins);
    }



    /**
     * Unlike most loops in this class, tab failures are logged at error level with the stack trace
     * attached.
     */
    private void processTabDefinitions(NodeList nl, java.util.List plugins) {

        for (int ni = 0; ni < nl.getLength(); ni++) {
            Node n = nl.item(ni);
            try {
                processTabDefinition(n, plugins);
            } catch (ValidationError e) {
                logger.error("processTabDefinitions failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Builds one tab from its attributes; name is fetched with getRequiredAttribute. Any
     * ValidationError, from an attribute or from a child, propagates before plugins.add, so a
     * failing tab adds nothing partial.
     */
    private void processTabDefinition(Node n, java.util.List plugins) throws ValidationError {
        TabDefinitionPlugin def = new TabDefinitionPlugin();

        def.setFriendlyName(this.getRequiredAttribute(n, "name"));
        def.setTag(this.getTag(n, "tag"));
        def.setTabClassname(this.getClassname(n, "tabclassname"));
        def.setTabPageClassname(this.getClassname(n, "tabpageclassname"));
        def.setConfigPageClassname(this.getClassname(n, "configpageclassname"));


        // Only direct children named Action or Object count. Text, comment and other elements are
        // skipped silently.
        for (Node child = n.getFirstChild(); child != null; child = child.getNextSibling()) {
            if ("Action".equals(child.getNodeName())) {
                ActionType action = this.getActionType(child, "name", true);
                def.addActionType(action);

            } else if ("Object".equals(child.getNodeName())) {
                ObjectType ot = this.getManagedObjectType(child, "name");
                String exclude = this.getAttribute(child, "exclude");
                // The comparison ignores case, so "TRUE" also excludes. A missing attribute or any
                // other value adds the type as included.
                if ("true".equalsIgnoreCase(exclude)) {
                    def.addExcludeObjectType(ot);
                } else {
                    def.addObjectType(ot);
                }
            }

        }

        plugins.add(def);
    }


    /**
     * Screen failures are logged only at debug level, so a rejected screen is invisible at default
     * log levels.
     */
    private void processScreenDefinitions (NodeList nl, java.util.List plugins) {
        for (int ni = 0; ni < nl.getLength(); ni++ ) {
            Node n = nl.item(ni);
            try {
                processScreenDefinition(n, plugins);
            } catch (ValidationError e) {
                this.logger.debug(e.getMessage());
            }
        }
    }

    /**
     * Same shape as processTabDefinition, but it also reads a screen type. Object children are
     * always associated here, because screens have no exclude flag.
     */
    private void processScreenDefinition (Node n, java.util.List plugins) throws ValidationError {
        ScreenDefinitionPlugin def = new ScreenDefinitionPlugin();

        def.setFriendlyName(getRequiredAttribute(n, "name"));
        def.setTag(getTag(n, "tag"));
        def.setScreenType(getScreenType(n, "type"));
        def.setScreenClassname(getClassname(n, "screenclassname"));
        def.setPageClassname(getClassname(n, "pageclassname"));
        def.setConfigClassname(getClassname(n, "configpageclassname"));



        for (Node child = n.getFirstChild(); child != null; child = child.getNextSibling()) {
            if ("Action".equals(child.getNodeName())) {
                ActionType action = getActionType(child, "name", true);
                def.addActionType(action);

            } else if ("Object".equals(child.getNodeName())) {
                def.addAssociatedObjectType(getManagedObjectType(child, "name"));

            }

        }

        plugins.add(def);
    }



    /**
     * The name set lives only for this call, so duplicate event names are detected within one
     * document and not across separately processed descriptors.
     */
    private void processEventDefinitions (NodeList nl, java.util.List plugins) {

        HashSet knownNames = new HashSet();
        for (int ni = 0; ni < nl.getLength(); ni++) {
            Node n = nl.item(ni);
            try {
                processEventDefinition(n, plugins, knownNames);
            } catch (ValidationError e) {
                this.logger.debug(e.getMessage());
            }
        }
    }


    /**
     * Collects every optional attribute into a keyed map before validating, so the map may hold
     * null values for absent attributes. The constructor receives the whole map, and the plugin is
     * built only if the checks below pass.
     */
    private void processEventDefinition(Node n, java.util.List plugins, Set knownEventNames) throws ValidationError {
        Class clazz = getClass(n, "classname");
        String name = getAttribute(n, "name");

        Map m = new HashMap();
        m.put(EventDefinitionPlugin.ActionTypeKey, getActionType(n, "actiontype", false));
        m.put(EventDefinitionPlugin.RelationshipActionTypeKey, getRelationshipActionType(n, "relationshipactiontype", false));
        m.put(EventDefinitionPlugin.ObjectTypeKey, getObjectType(n,"objecttype", false));
        m.put(EventDefinitionPlugin.RelationshipNameKey, getAttribute(n,"relationshipname"));
        m.put(EventDefinitionPlugin .RelatedObjectTypeKey, getObjectType(n, "relatedobjecttype", false));
        m.put(EventDefinitionPlugin .ResourceBundleNameKey, getAttribute(n, "resourcebundle"));
        m.put(EventDefinitionPlugin.StandardConstructorsKey, getBooleanAttribute(n, "standardconstructors"));
        m.put(EventDefinitionPlugin.PrimaryObjectTypeKey, getObjectType(n, "primaryobjecttype", false));
        m.put(EventDefinitionPlugin.SecondaryObjectTypeKey, getObjectType(n, "secondaryobjecttype", false));
        m.put(EventDefinitionPlugin .WorkflowDisableTypeKey, getBooleanAttribute(n, "workflowdisable"));

        // now do some validation...

        if (m.get(EventDefinitionPlugin.ActionTypeKey) != null || m.get(EventDefinitionPlugin.RelationshipActionTypeKey) != null) {
            ActionType actionType = ((ActionType)m.get(EventDefinitionPlugin.ActionTypeKey));
            RelationshipActionType relationshipActionType = (RelationshipActionType)m.get(EventDefinitionPlugin.RelationshipActionTypeKey);
            ObjectType objectType = (ObjectType)m.get(EventDefinitionPlugin.ObjectTypeKey);
            ObjectType relatedObjectType =
                    (ObjectType)m.get(EventDefinitionPlugin.RelatedObjectTypeKey);

            String cname = clazz.getName();

            // A relationship action forbids actiontype and requires both objecttype and
            // relatedobjecttype. For example, relationshipactiontype R with objecttype O and no
            // relatedobjecttype fails on the third check. Only the first failed rule is reported.
            if (relationshipActionType != null) {
                if (actionType != null) {
                    throw getEventDefinitionError("actiontype not allowed for relationshipactiontype: " + actionType.getFriendlyName(), cname);

                } else if (objectType == null) {
                    throw getEventDefinitionError("objecttype required for relationshipactiontype: " + relationshipActionType.getFriendlyName(), cname);

                } else if (relatedObjectType == null) {
                    throw getEventDefinitionError("relatedobjecttype required for relationshipactiontype: " + relationshipActionType.getFriendlyName(), cname);

                }
            } else {
                // A plain action requires objecttype and forbids relatedobjecttype. For example,
                // actiontype A, objecttype O and relatedobjecttype P is rejected. The outer
                // condition ensures one of the two action kinds is present, so this branch always
                // has actionType set.
                if (actionType != null) {
                    if (objectType == null) {
                        throw getEventDefinitionError("objecttype required for actiontype: " + actionType.getFriendlyName(), cname);
                    } else if (relatedObjectType != null) {
                        throw getEventDefinitionError("relatedobjecttype not allowed for actiontype: " + actionType.getFriendlyName(), cname);

                    }
                }
            }
        }

        // The plugin is created before the name checks because both checks read names back from
        // it: the dot rule uses getEventName and the duplicate rule uses getName.
        EventDefinitionPlugin definitionPlugin = new EventDefinitionPlugin(clazz, name, m);

        if (definitionPlugin.getEventName().indexOf('.') > -1) {
            throw getEventDefinitionError("The dot (.) is not allowed in the event name",
                  definitionPlugin.getEventName());
        }
        // The first definition with a given name wins. A later one raises an error that the loop
        // logs at debug level, and that definition is dropped.
        if (knownEventNames.contains(definitionPlugin.getName())) {
            throw getEventDefinitionError("Duplicate event name", definitionPlugin.getName());
        }
        // The name is recorded only after every check has passed, so a rejected definition never
        // reserves its name against a later valid one.
        knownEventNames.add(definitionPlugin.getName());
        plugins.add(definitionPlugin);
    }


    /**
     * Suffixes the offending name. For example, ("Duplicate event name", "orderPlaced") gives
     * "Duplicate event name, in EventDefinition: orderPlaced".
     */
    private ValidationError getEventDefinitionError(String msg, String name) {
        return new ValidationError(msg + ", in EventDefinition: " + name);
    }

    private void processProfileFieldDefinitions (NodeList nl, java.util.List plugins) {
        for (int ni = 0; ni < nl.getLength(); ni++) {
            Node n = nl.item(ni);
            try {
                processProfileFieldDefinition(n, plugins);
            } catch (ValidationError e) {
                this.logger.debug(e.getMessage());
            }
        }
    }


    /**
     * Per-node failures are swallowed at debug level, like the other ValidationError-only loops.
     */
    private void processTabControllerDefinitions (NodeList nl, java.util.List plugins) {
        for (int ni = 0; ni < nl.getLength(); ni++) {
            Node n = nl.item(ni);
            try {
                processTabControllerDefinition(n, plugins);
            } catch (ValidationError e) {
                this.logger.debug(e.getMessage());
            }
        }
    }


    /**
     * The classname is resolved to a Class but only its name is stored. configpageclassname is
     * taken as a raw string, read with getAttribute rather than getClassname as the tab and screen
     * definitions do.
     */
    private void processTabControllerDefinition(Node n, java.util.List plugins) throws ValidationError {
        Class clazz = getClass(n, "classname");
        String tag = getTag(n, "tag");
        String displayName = getRequiredAttribute(n, "displayname");
        String configpageclassname = getAttribute(n, "configpageclassname");

        TabControllerDefinitionPlugin tabControllerPlugin = new TabControllerDefinitionPlugin(tag);
        tabControllerPlugin.setClassName(clazz.getName());
        tabControllerPlugin.setDisplayName(displayName);
        tabControllerPlugin.setConfigclassName(configpageclassname);
        plugins.add(tabControllerPlugin);
    }


    /**
     * displayname is required here, unlike list fields. A field marked as a separator may not also
     * name required objects. For example, separator="true" with requiredobjects set throws, and
     * the field is skipped.
     */
    private void processProfileFieldDefinition(Node n, java.util.List plugins) throws ValidationError {
        Class clazz = getClass(n, "classname");
        String tag = getTag(n, "tag");
        String displayName = getRequiredAttribute(n, "displayname");
        String requiredObject = getAttribute(n,"requiredobjects");
        boolean separator = getBooleanAttribute(n, "separator");

        if (separator && requiredObject != null) {
            throw new ValidationError("Field: " + tag + " cannot be a separator and have requiredobjects specified");
        }
        ProfileFieldDefinitionPlugin definitionPlugin = new ProfileFieldDefinitionPlugin(tag);
        definitionPlugin.setFieldClassName(clazz.getName());
        definitionPlugin.setFieldDisplayName(displayName);
        definitionPlugin.setSeparator(separator);
        definitionPlugin.setRequiredManagedObjectRule(requiredObject);

        // Each direct ValueType child contributes its required name attribute. One ValueType
        // without a name aborts the whole field.
        for (Node child = n.getFirstChild(); child != null; child = child.getNextSibling()) {
            if ("ValueType".equals(child.getNodeName())) {
                definitionPlugin.addValueType(getRequiredAttribute(child, "name"));
            }

        }


        plugins.add(definitionPlugin);
    }


    /**
     * Failures are logged at debug level and the remaining list fields still process.
     */
    private void processListFieldDefinitions(NodeList nl, java.util.List plugins) {
        for (int ni = 0; ni < nl.getLength(); ni++) {
            Node n = nl.item(ni);
            try {
                processListFieldDefinition(n, plugins);
            } catch (ValidationError e) {
                this.logger.debug(e.getMessage());
            }
        }
    }


    /**
     * Differs from the profile field: displayname is optional here, there is a readonly flag, and
     * no child elements are read.
     */
    private void processListFieldDefinition(Node n, java.util.List plugins) throws ValidationError {
        Class clazz = getClass(n, "classname");
        String tag = getTag(n, "tag");
        String displayName = getAttribute(n, "displayname");
        boolean separator = getBooleanAttribute(n, "separator");
        boolean readonly = getBooleanAttribute(n, "readonly");

        ListFieldDefinitionPlugin definitionPlugin = new ListFieldDefinitionPlugin(tag);
        definitionPlugin.setFieldClassName(clazz.getName());
        definitionPlugin.setFieldDisplayName(displayName);
        definitionPlugin.setSeparator(separator);
        definitionPlugin.setReadOnly(readonly);
        plugins.add(definitionPlugin);
    }

    /**
     * Each EventInterfaceDefinition yields one plugin wrapping the resolved class. Failures are
     * logged at debug level.
     */
    private void processEventInterfaceDefinitions(NodeList nl, java.util.List plugins) {

        for (int ni = 0; ni < nl.getLength(); ni++) {
            Node n = nl.item(ni);
            try {
                processEventInterfaceDefinition(n, plugins);
            } catch (ValidationError e) {
                this.logger.debug(e.getMessage());
            }
        }
    }

    /**
     * Only the class is read. No interface or type check happens here before wrapping.
     */
    private void processEventInterfaceDefinition(Node n, java.util.List plugins) throws ValidationError {
        Class clazz = getClass(n, "classname");
        plugins.add(new EventInterfaceDefinitionPlugin(clazz));

    }

    /**
     * Catches any Exception, because instantiating the class can fail in several ways. Each
     * failure is logged at error level with its message.
     */
    private void processGlobalInitializers(NodeList nl, java.util.List plugins) {
        for (int ni = 0; ni < nl.getLength(); ni++) {
            Node n = nl.item(ni);
            try {
                processGlobalInitializer(n, plugins);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Accepts any class with no type check and instantiates it through its no-argument
     * constructor. The resulting object itself becomes the plugin.
     */
    private void processGlobalInitializer(Node n, java.util.List plugins) throws Exception {
        Class clazz = getClass(n, "classname");
        plugins.add(clazz.newInstance());
    }

    /**
     * Initializer failures, including a missing constructor, are logged at error level and the
     * loop continues.
     */
    private void processEnvironmentInitializers(ImsEnvironment env, NodeList nl, java.util.List plugins) {
        for (int ni = 0; ni < nl.getLength(); ni++) {
            Node n = nl.item(ni);
            try {
                processEnvironmentInitializer(env,n, plugins);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * The class must declare a public constructor taking one ImsEnvironment. If it does not,
     * getConstructor throws NoSuchMethodException, which the loop above logs.
     */
    private void processEnvironmentInitializer(ImsEnvironment env, Node n, java.util.List plugins) throws Exception {
        Class clazz = getClass(n, "classname");
        plugins.add(clazz.getConstructor(new Class[]{ImsEnvironment.class}).newInstance(new Object[]{env}));
    }

    /**
     * Each HomePageDefinition becomes one plugin. Any exception is logged at error level and that
     * node is skipped.
     */
    private void processHomePageDefinitions(ImsEnvironment env, NodeList nl, java.util.List plugins) {
        for (int ni = 0; ni < nl.getLength(); ni++) {
            Node n = nl.item(ni);
            try {
                processHomePageDefinition(env, n, plugins);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
    }

    private void processHomePageDefinition(ImsEnvironment env, Node n, java.util.List plugins) throws Exception {
        Class clazz = getClass(n, "classname");
        plugins.add(new HomePageDefinition(clazz));
    }


    /**
     * Task-kind submitted-task plugins. The per-node method is shared in shape with the event kind
     * below; only the kind string differs.
     */
    private void processSubmittedTasksTaskPluginDefinitions(NodeList nl, java.util.List plugins) {
        for (int ni = 0; ni < nl.getLength(); ni++) {
            Node n = nl.item(ni);
            try {
                processTaskPluginDefinition(n, plugins);
            } catch (ValidationError e) {
                this.logger.debug(e.getMessage());
            }
        }
    }

    /**
     * Unlike most handlers, classname and handlerclassname stay raw strings and are not resolved
     * to classes here. The showDefault attribute name is read with that exact capitalisation.
     */
    private void processTaskPluginDefinition(Node n, java.util.List plugins) throws ValidationError {
        String classname = getAttribute(n, "classname");
        String name = getAttribute(n, "name");
        String tag = getAttribute(n, "tag");
        String handlerClassName = getAttribute(n, "handlerclassname");
        boolean showDefault = getBooleanAttribute(n, "showDefault");

        plugins.add(new SubmittedTasksDefinitionPlugin(classname, name, tag, "Task", handlerClassName, showDefault));
    }


    /**
     * Event-kind counterpart of the task loop above, with the same debug-level handling.
     */
    private void processSubmittedTasksEventPluginDefinitions(NodeList nl, java.util.List plugins) {
        for (int ni = 0; ni < nl.getLength(); ni++) {
            Node n = nl.item(ni);
            try {
                processEventPluginDefinition(n, plugins);
            } catch (ValidationError e) {
                this.logger.debug(e.getMessage());
            }
        }
    }

    /**
     * Identical to processTaskPluginDefinition except that the kind passed is "Event".
     */
    private void processEventPluginDefinition(Node n, java.util.List plugins) throws ValidationError {
        String classname = getAttribute(n, "classname");
        String name = getAttribute(n, "name");
        String tag = getAttribute(n, "tag");
        String handlerClassName = getAttribute(n, "handlerclassname");
        boolean showDefault = getBooleanAttribute(n, "showDefault");
        plugins.add(new SubmittedTasksDefinitionPlugin(classname, name, tag, "Event", handlerClassName, showDefault));
    }

    private void processServletDefinitions(NodeList nl, java.util.List plugins) {
        for (int ni = 0; ni < nl.getLength(); ni++) {
            Node n = nl.item(ni);
            try {
                processServletDefinition(n, plugins);
            } catch (ValidationError e) {
                this.logger.debug(e.getMessage());
            }
        }
    }

    /**
     * Reads nested init-param elements into a map of parameter name to value. Both start as empty
     * strings, so an init-param missing param-name is stored under "". A later init-param with the
     * same name replaces the earlier entry in the map.
     */
    private void processServletDefinition(Node n, java.util.List plugins) throws ValidationError {
        Class clazz = getClass(n, "classname");
        String name = getAttribute(n, "name");
        String scope = getAttribute(n, "scope");
        Map initParams = new HashMap();

        NodeList nl = n.getChildNodes();
        for (int ni = 0; ni < nl.getLength(); ni++) {
            Node paramNode = nl.item(ni);
            if ("init-param".equals(paramNode.getNodeName())) {
                NodeList paramChildren = paramNode.getChildNodes();
                String paramName = "";
                String paramValue = "";
                for (int j = 0; j < paramChildren.getLength(); j++) {
                    Node n2 = paramChildren.item(j);
                    if ("param-name".equals(n2.getNodeName())) {
                        NodeList nl3 = n2.getChildNodes();
                        // Each child node overwrites paramName, so the value kept is that of the
                        // last child node of param-name. The same holds for param-value below.
                        for (int i3 = 0; i3 < nl3.getLength(); i3++) {
                            Node n3 = nl3.item(i3);
                            paramName = n3.getNodeValue();
                        }
                    } else if ("param-value".equals(n2.getNodeName())) {
                        NodeList nl3 = n2.getChildNodes();
                        for (int i3 = 0; i3 < nl3.getLength(); i3++) {
                            Node n3 = nl3.item(i3);
                            paramValue = n3.getNodeValue();
                        }
                    }
                }
                initParams.put(paramName, paramValue);
            }
        }
        plugins.add(new ServletDefinitionPlugin(clazz, name, scope, initParams));
    }

    private void processStateListenerDefinitions(NodeList nl, java.util.List plugins) {
        for (int ni = 0; ni < nl.getLength(); ni++) {
            Node n = nl.item(ni);
            try {
                processStateListenerDefinition(n, plugins);
            } catch (ValidationError e) {
                this.logger.debug(e.getMessage());
            }
        }
    }

    /**
     * Accepts a class implementing either the before or the after state listener interface. Any
     * other class is logged at error level and skipped, not thrown.
     */
    private void processStateListenerDefinition(Node n, java.util.List plugins) throws ValidationError {
        Class clazz = getClass(n, "classname");
        if (IMSBeforeStateListener.class.isAssignableFrom(clazz) || IMSAfterStateListener.class.isAssignableFrom(clazz)) {
            plugins.add(new StateListenerDefinitionPlugin(clazz));
        } else {
        	logger.error("StateListenerDefinition ignored: class " + clazz.getName() +
        			" does not implement IMSEventListener.");
        }
	}
	
    private void processConnectionListenerDefinitions(NodeList nl, java.util.List plugins) {
        for (int ni = 0; ni < nl.getLength(); ni++) {
            Node n = nl.item(ni);
            try {
                processConnectionListenerDefinition(n, plugins);
            } catch (ValidationError e) {
                this.logger.debug(e.getMessage());
            }
        }
    }

    /**
     * Registers the class only if it implements ConnectionListener; otherwise it logs and skips
     * it.
     */
    private void processConnectionListenerDefinition(Node n, java.util.List plugins) throws ValidationError {
        Class clazz = getClass(n, "classname");
        if (ConnectionListener.class.isAssignableFrom(clazz)) {
            plugins.add(new ConnectionListenerDefinition(clazz));
        } else {
            logger.error("ConnectionListenerDefinition ignored: class " + clazz.getName() +
                    " does not implement ConnectionListener.");
        }
    }

    /**
     * Overloaded by parameter type. This one takes the NodeList and calls the Node version for
     * each element.
     */
    private void processParticipantListenerDefinition(NodeList nl, java.util.List plugins) {
        for (int ni = 0; ni < nl.getLength(); ni++) {
            Node n = nl.item(ni);
            try {
                processParticipantListenerDefinition(n, plugins);
            } catch (ValidationError e) {
                this.logger.debug(e.getMessage());
            }
        }
    }

    /**
     * Registers the class only if it implements ParticipantListener. A mismatch is logged and the
     * loop continues.
     */
    private void processParticipantListenerDefinition(Node n, java.util.List plugins) throws ValidationError {
        Class clazz = getClass(n, "classname");
        if (ParticipantListener.class.isAssignableFrom(clazz)) {
            plugins.add(new ParticipantListenerDefinitionPlugin(clazz));
        } else {
            logger.error("ParticipantListenerDefinitionPlugin ignored: class " + clazz.getName() +
                    " does not implement ParticipantListener.");
        }
    }

    /**
     * Each node is handled by processGlobalInitializer, which instantiates the class through its
     * no-argument constructor and adds it. Failures are logged at error level.
     */
    private void processApplicationContextInitializers(NodeList nl, java.util.List plugins) {
        for (int ni = 0; ni < nl.getLength(); ni++) {
            Node n = nl.item(ni);
            try {
                processGlobalInitializer(n, plugins);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
    }

    private void processApplicationContextInitializer(Node n, java.util.List plugins) throws Exception {
        Class clazz = getClass(n, "classname");
        plugins.add(clazz.newInstance());
    }

    /**
     * Locale identifier failures, including class resolution errors, are logged at error level per
     * node.
     */
    private void processSupportedLocaleIdentifiers(NodeList nl, java.util.List plugins) {
        for (int ni = 0; ni < nl.getLength(); ni++) {
            Node n = nl.item(ni);
            try {
                processSupportedLocaleIdentifier(n, plugins);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Wraps the class in SupportedLocaleIdentifierPlugin only if it implements
     * SupportedLocaleIdentifier.
     */
    private void processSupportedLocaleIdentifier(Node n, java.util.List plugins) throws Exception {
        Class clazz = getClass(n, "classname");
        if (SupportedLocaleIdentifier.class.isAssignableFrom(clazz)) {
            plugins.add(new SupportedLocaleIdentifierPlugin(clazz));
        } else {
            logger.error("SupportedLocaleIdentifier ignored: class " + clazz.getName() +
                    " does not implement SupportedLocaleIdentifier.");
        }
    }

    /**
     * The same URL is passed to every RoleDef node, so all RoleDefs from one descriptor record the
     * same source location.
     */
    private void processRoleDefPlugins(URL url, NodeList nl, java.util.List plugins) {
        for (int ni = 0; ni < nl.getLength(); ni++) {
            Node n = nl.item(ni);
            try {
                processRoleDefPlugin(url, n, plugins);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Builds an id from the tag, the filename and the current list size. For example, tag "hr"
     * with filename "roles.xml" and 7 plugins already in the list gives "hr,roles.xml,7". The size
     * grows with each addition, so two RoleDefs sharing a tag and filename still get different
     * ids.
     */
    private void processRoleDefPlugin(URL url, Node n, java.util.List plugins) throws Exception {
        Class clazz = getClass(n, "classname");
        String tag = getAttribute(n, "tag");
        String name = getAttribute(n, "name");
        String category = getAttribute(n, "category");
        String filename = getAttribute(n, "filename");
        String version = getAttribute(n, "version");
        String roledefGeneratorVersion = getAttribute(n, "roledefGeneratorVersion");
        String matchProductVersion = getAttribute(n, "matchProductVersion");
        String description = getAttribute(n, "description");
        String id = tag + "," + filename + "," + plugins.size();

        // The display name is localized before the duplicate scan. The scan compares only
        // filename, tag and version, so the localized name never affects it.
        name = localizer.getConditionallyLocalizedString(name);

        // Scans every RoleDefPlugin already in the list, including those from earlier descriptors,
        // and compares filename, tag and version. If all three match, the new one is logged along
        // with the existing one's URL and dropped. The first registration wins.
        for (Object o : plugins) {
            if (o instanceof RoleDefPlugin) {
                RoleDefPlugin plugin = (RoleDefPlugin) o;
                if (plugin.getFilename().equals(filename) &&
                        plugin.getTag().equals(tag) &&
                        plugin.getRoleDefVersion().equals(version)) {
                    logger.error("RoleDef plugin ignored  : " + tag + " - " + filename
                            + " (" + version + "):" + url);
                    logger.error("Plugin already registred: " + plugin.getTag() + " - "
                            + plugin.getFilename() + " (" + plugin.getRoleDefVersion() + "):"
                            + plugin.getURL());
                    return;
                }
            }
        }
        // When getClass yields null, a plain RoleDefPlugin is built without a class. Otherwise the
        // named class must extend or implement RoleDefPlugin, or the entry is logged and skipped.
        if (clazz == null) {
            plugins.add(new RoleDefPlugin(url, id, tag, name, category, version,
                    roledefGeneratorVersion, matchProductVersion, filename, description));
        } else if (RoleDefPlugin.class.isAssignableFrom(clazz)) {
            plugins.add(new RoleDefPlugin(clazz, url, id, tag, name, category, version,
                    roledefGeneratorVersion, matchProductVersion, filename, description));
        } else {
            logger.error("RoleDef Plugin ignored: class " + clazz.getName() +
                    " does not implement RoleDefPlugin.");
        }
    }


}
