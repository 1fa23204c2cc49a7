/*
 * Keeps, for each running environment, the adapter objects built from that environment's settings:
 * logical attribute handlers plus the org selector, task handlers, event listeners, participant
 * resolvers and notification rules. Every table is a Hashtable keyed by the environment's unique
 * name. startEnvironment runs in three phases: it first instantiates all adapters through the
 * console class loader, then calls startup on each LifeCycle adapter, and only then calls init.
 * init receives the environment's user properties merged with the adapter's own properties.
 * stopEnvironment reverses this with uninit and then shutdown, and afterwards drops the
 * environment's entries. Getters hand out the live per-environment tables to callers.
 */
package com.talbevel.ims.bootstrap;

import com.talbevel.imapi.LifeCycle;
import com.talbevel.imapi.LogicalAttributeAdapter;
import com.talbevel.imapi.OrgSelectorAdapter;
import com.talbevel.imapi.impl.ProviderAccessorImpl;
import com.talbevel.ims.IWorkflowMapper;
import com.talbevel.ims.LogicalAttributeDef;
import com.talbevel.ims.businessprocess.EnvironmentListener;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.metadata.EventListenerDefinition;
import com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeDefinition;
import com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeHandlerDefinition;
import com.talbevel.llsdk6.imsapi.metadata.NotificationRuleDefinition;
import com.talbevel.llsdk6.imsapi.metadata.OrgSelectorDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ParticipantResolverDefinition;
import com.talbevel.llsdk6.imsapi.metadata.TaskHandlerDefinition;
import com.talbevel.llsdk6.imsapi.metadata.WorkflowDefinition;
import com.talbevel.llsdk6.imsapi.provider.EnvironmentSettingsProvider;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * AdaptersConfigServiceImpl maintains all the
 * adapters for each environment
 */
public class AdaptersConfigServiceImpl extends AdaptersConfigService
        implements EnvironmentListener {

	/**
	 * Static logger shared by all instances; every lifecycle phase logs through it.
	 */
	private static final Logger logger
			= Logger.getLogger("ims.tmt.AdaptersConfigService");


    // Hashtables are indexed by environment name
    private Hashtable imsEnvironmentProps;
    // LogicalAttributes
    // Vector of LogicalAttributeDef
    private Hashtable laDefsForAllEnv;
    // Vector of LogicalAttributeAdapter
    private Hashtable laAdaptersForAllEnv;
    // Vector of LogicalAttributeAdapter adapter properties
    private Hashtable laAdaptersPropertiesForAllEnv;
    // Tasks
    private Hashtable blthAdaptersForAllEnv;
    /**
     * Parallel to blthAdaptersForAllEnv: for each environment, a Vector whose element i is the
     * user-properties Hashtable of task adapter i.
     */
    private Hashtable blthAdaptersPropertiesForAllEnv;
    // Event Listener
    private Hashtable specEventAdaptersForAllEnv;
    /**
     * For each environment, a Hashtable that holds at most one key, the ANY_LISTENERS value,
     * mapped to a Vector of listeners for every event level.
     */
    private Hashtable anyEventAdaptersForAllEnv;
    /**
     * One properties table per environment serves both event tables; keys are the lowercased
     * listener levels, including "*", and each Vector lines up index for index with that level's
     * adapter Vector.
     */
    private Hashtable eventAdaptersPropertiesForAllEnv;
    // Workflow Mapping
    private Hashtable workflowMapperPropertiesForAllEnv;
    // Participant Resolver
    // <String:FriendlyName, ParticipantResolver instance>
    private Hashtable participantResolvAdaptersForAllEnv;
    // Notification Rule Adapter
    // <String:FriendlyName, NotificationRule instance>
    private Hashtable notifRulesAdaptersForAllEnv;

    /**
     * Listener level for adapters that receive every event; loadEventAdapters routes definitions
     * at this level into the any-event table instead of the specific one.
     */
    protected final static String ANY_LISTENERS = "*";

    /**
     * Every table starts empty; entries for an environment appear only once startEnvironment has
     * loaded it.
     */
    public AdaptersConfigServiceImpl() throws Exception {
        super();
        imsEnvironmentProps = new Hashtable();
        laDefsForAllEnv = new Hashtable();
        laAdaptersForAllEnv = new Hashtable();
        laAdaptersPropertiesForAllEnv = new Hashtable();
        blthAdaptersForAllEnv = new Hashtable();
        blthAdaptersPropertiesForAllEnv = new Hashtable();
        specEventAdaptersForAllEnv = new Hashtable();
        anyEventAdaptersForAllEnv = new Hashtable();
        eventAdaptersPropertiesForAllEnv = new Hashtable();
        workflowMapperPropertiesForAllEnv = new Hashtable();
        participantResolvAdaptersForAllEnv = new Hashtable();
        notifRulesAdaptersForAllEnv = new Hashtable();
    }

    /**
     * Registers this instance as an EnvironmentListener with the environment service. The
     * per-environment tables are not filled here.
     */
    public void startUp() throws Exception {
		logger.debug("AdaptersConfigService Starts Up");
        InternalServiceAccessor.getEnvironmentService().addListener(this);
    }

    /**
     * Only logs; no environment is stopped and the listener registration is left as it is.
     */
    public void shutdown() throws Exception {
		logger.debug("AdaptersConfigService Shuts Down");
    }

    /**
     * loads the adapters and their properties for the given environment
     */
    public void startEnvironment(ImsEnvironment env) {

        // First phase, loading. The environment's user properties are stored first because
        // initAdapter and the resolver and rule init methods copy them. Logical attribute handlers
        // must load before the org selector, because loadOrgSelector appends to the vectors
        // loadLAHandlers stores.
        try {
            // Keep the environment properties for later use (passing them to adapters)
            imsEnvironmentProps.put(env.getUniqueName(),
                    env.getEnvironmentSettingsProvider().
                            getEnvironmentUserDefinedPropertiesDefinition().getUserProperties());

			logger.debug("Load adapters for environment " +
			                   env.getFriendlyName() + " version " + env.getVersion());
            EnvironmentSettingsProvider envProvider = env.getEnvironmentSettingsProvider();

			logger.debug(">>> Load Logical Attribute Handlers");
            Vector laHandlers = envProvider.getLogicalAttributeHandlerDefinitions();
            // Replaces the environment's three logical attribute entries with fresh vectors; any
            // earlier content for this environment is discarded.
            loadLAHandlers(env.getUniqueName(), laHandlers);

			logger.debug(">>> Load Org Selector");
            OrgSelectorDefinition orgSelector = envProvider.getOrgSelectorDefinition();
            if (orgSelector != null) {
                // Appends the org selector's definition, adapter and properties to the vectors
                // just stored for logical attributes.
                loadOrgSelector(env.getUniqueName(), orgSelector);
            }

			logger.debug(">>> Load Business Logic Handlers");
            Vector blthHandlers = envProvider.getTaskHandlerDefinitions();
            loadBLTHandlers(env.getUniqueName(), blthHandlers);

			logger.debug(">>> Load Event Listener Adapters");
            Vector eventListeners = envProvider.getEventListenerDefinitions();
            loadEventAdapters(env.getUniqueName(), eventListeners);

			logger.debug(">>> Load Participant Resolvers");
            Vector participantResolvers = envProvider.getParticipantResolverDefinitions();
            loadParticipantResolvers(env.getUniqueName(), participantResolvers);

			logger.debug(">>> Load Notification Rules");
            Vector notificationRules = envProvider.getNotificationRuleDefinitions();
            loadNotificationRules(env.getUniqueName(), notificationRules);

			logger.debug(">>> Load Workflow Mapping");
            // The WorkflowDefinition is kept as is and read only when an IWorkflowMapper adapter
            // is initialized.
            workflowMapperPropertiesForAllEnv.put(env.getUniqueName(),
                    envProvider.getWorkflowDefinition());

			logger.debug(">>> Done loading handlers for " + env.getFriendlyName());
        }
        catch (Exception e) {
            // Any loading failure ends startEnvironment wrapped in a RuntimeException. Tables
            // already filled for earlier adapter kinds stay in place, and no adapter is started.
            logger.error("Failed to load some of the adapters");
            throw new RuntimeException(e);
        }
        // Second phase: every adapter kind is started before any kind is initialized. A failure
        // stops the sequence where it happens, and adapters that already started are not shut down
        // here.
        try {
            startUpLAAdapters(env);
            startUpEventAdapters(env);
            startUpBLTHAdapters(env);
            startUpParticipantResolverAdapters(env);
            startUpNotificationRuleAdapters(env);
            // Init runs only after all startups have succeeded. It covers the org selector too,
            // since that adapter shares the logical attribute vectors.
            initLAAdapters(env);
            initEventAdapters(env);
            initBLTHAdapters(env);
            initParticipantResolverAdapters(env);
            initNotificationRuleAdapters(env);
        }
        catch (Exception e) {
            logger.error("Failed to start some of the adapters");
            throw new RuntimeException(e);
        }

    }

    /**
     * unloads the adapters for the given environment
     */
    public void stopEnvironment(ImsEnvironment env) {
        // All adapters are uninitialized before any is shut down, mirroring startEnvironment in
        // reverse. An exception is only logged, and it skips every remaining step of this
        // sequence.
        String envId = env.getUniqueName();
        try {
            uninitLAAdapters(env);
            uninitEventAdapters(env);
            uninitBLTHAdapters(env);
            uninitParticipantResolverAdapters(env);
            uninitNotificationRuleAdapters(env);
            shutdownLAAdapters(env);
            shutdownEventAdapters(env);
            shutdownBLTHAdapters(env);
            shutdownParticipantResolverAdapters(env);
            shutdownNotificationRuleAdapters(env);
        }
        catch (Exception e) {
            logger.error("Failed to stop some of the adapters", e);
        }

        // Entries are removed even when stopping failed, so later lookups for this environment
        // find nothing.
        laDefsForAllEnv.remove(envId);
        laAdaptersForAllEnv.remove(envId);
        laAdaptersPropertiesForAllEnv.remove(envId);
        blthAdaptersForAllEnv.remove(envId);
        blthAdaptersPropertiesForAllEnv.remove(envId);
        specEventAdaptersForAllEnv.remove(envId);
        anyEventAdaptersForAllEnv.remove(envId);
        eventAdaptersPropertiesForAllEnv.remove(envId);
        workflowMapperPropertiesForAllEnv.remove(envId);
        participantResolvAdaptersForAllEnv.remove(envId);
        notifRulesAdaptersForAllEnv.remove(envId);
    }

    /**
     * Loads the Logical Attributes for an environment
     */
    protected void loadLAHandlers(String envId, Vector handlers) throws Exception {
        // laAdaptersOneEnv and laAdaptersProperties stay index aligned. laDefsOneEnv can hold more
        // entries, because a definition is kept even when its class is not an adapter type.
        Vector laDefsOneEnv = new Vector();
        Vector laAdaptersOneEnv = new Vector();
        Vector laAdaptersProperties = new Vector();
        LogicalAttributeDef logicalAttributeDef = null;

        // A null handler list yields three empty vectors, which are still stored.
        for (int indx = 0; handlers != null && indx < handlers.size(); indx++) {
            LogicalAttributeHandlerDefinition lahDef =
                    (LogicalAttributeHandlerDefinition) handlers.elementAt(indx);
            // Returns null when the class cannot be found. That handler is then skipped with only
            // the error logged by buildLogicalAttributeDef.
            logicalAttributeDef = buildLogicalAttributeDef(lahDef, laDefsOneEnv);
            if (logicalAttributeDef != null) {
                // The class is loaded a second time here just to test its type; the instance
                // itself comes from the definition.
                Class classDefinition =
                        InternalServiceAccessor.getConsoleClassLoader().
                                loadClass(lahDef.getClassname());
                // isAssignableFrom accepts subclasses at any depth. The instance is then cast to
                // LogicalAttributeAdapter, so a class matching only OrgSelectorAdapter would have
                // to be a LogicalAttributeAdapter as well or the cast throws ClassCastException.
                if (LogicalAttributeAdapter.class.isAssignableFrom(classDefinition) ||
                        OrgSelectorAdapter.class.isAssignableFrom(classDefinition)) {
                    logger.debug("5.6 Adapter! ");
                    LogicalAttributeAdapter adapter =
                            (LogicalAttributeAdapter)
                            logicalAttributeDef.getLogicalAttributeInstance();
                    // The adapter and its properties are added together so that initVector can
                    // pair them by index.
                    laAdaptersOneEnv.add(adapter);
                    laAdaptersProperties.add(lahDef.getUserProperties());
                }

				logger.debug("Successfully instantiated class " +
						logicalAttributeDef.getName());
            }
        }
        // Overwrites any previous vectors for envId.
        laDefsForAllEnv.put(envId, laDefsOneEnv);
        laAdaptersForAllEnv.put(envId, laAdaptersOneEnv);
        laAdaptersPropertiesForAllEnv.put(envId, laAdaptersProperties);
    }

/**
	 * Method only used at the time of editing,
	 * so LogicalAttribute will be applied dynamically for this LAHandler
	 *
	 * @param env
	 * @param oldClassName
	 * @param lahDef
	 * @throws Exception
	 */
	public void reinitLAHandler(ImsEnvironment env, String oldClassName,
	                            LogicalAttributeHandlerDefinition lahDef) throws Exception {
		// Replaces one logical attribute handler of a running environment. The old definition and
		// adapter are removed (uninit, then shutdown), the new definition is built, and its
		// adapter is started and initialized.
		String envId = env.getUniqueName();
        // Reads the live vectors, so the additions below change the tables directly whenever
        // entries exist.
        Vector laDefsOneEnv =
        	(Vector) laDefsForAllEnv.get(envId);
        Vector laAdaptersOneEnv =
        	(Vector) laAdaptersForAllEnv.get(envId);
        Vector laAdaptersProperties =
        	(Vector) laAdaptersPropertiesForAllEnv.get(envId);

        // When an environment has no logical attribute entries yet, these new vectors are used but
        // are not stored in the tables.
        if (laDefsOneEnv == null) {
        	laDefsOneEnv = new Vector();
        }

        if (laAdaptersOneEnv == null) {
        	laAdaptersOneEnv = new Vector();
        }

        if (laAdaptersProperties == null) {
        	laAdaptersProperties = new Vector();
        }

        LogicalAttributeDef logicalAttributeDef = null;
        // Looks up the entry by the new friendly name joined with the old class name. The old
        // adapter is therefore found only when the friendly name is unchanged. When it is found,
        // it gets uninit and then shutdown.
        removeLAHandler(env, oldClassName, lahDef.getFriendlyName());
        // Appends a new definition to laDefsOneEnv, or reuses the one whose friendlyName plus
        // classname already matches.
        logicalAttributeDef = buildLogicalAttributeDef(lahDef, laDefsOneEnv);
        // Need to init this adapter now
        Class classDefinition =
            InternalServiceAccessor.getConsoleClassLoader().
                loadClass(lahDef.getClassname());
        // Unlike loadLAHandlers, this tests only the immediate superclass. A class that derives
        // from LogicalAttributeAdapter through an intermediate class gets a definition but is
        // never started or initialized here.
        if (classDefinition.getSuperclass().equals(LogicalAttributeAdapter.class) ||
                classDefinition.getSuperclass().equals(OrgSelectorAdapter.class)) {
            logger.debug("5.6 Adapter! ");
            LogicalAttributeAdapter adapter =
                    (LogicalAttributeAdapter)
                    logicalAttributeDef.getLogicalAttributeInstance();
            // Appended at the end of both vectors, which keeps adapter i paired with properties i.
            laAdaptersOneEnv.add(adapter);
            laAdaptersProperties.add(lahDef.getUserProperties());
            // startEnvironment starts every adapter before initializing it. This path keeps the
            // same order: startup first, then init.
            //Need to start this adapter now
            adapter.startup();
            // Initialized with the environment properties overlaid by this handler's own
            // properties.
            initAdapter(env, adapter, lahDef.getUserProperties());
        }

        logger.debug("Successfully instantiated class " +
						logicalAttributeDef.getName());
	}

    /**
     * Loads the Org Selector for an environment
     */
    protected void loadOrgSelector(String envId, OrgSelectorDefinition orgSelDef)
            throws Exception {

        // Depends on loadLAHandlers having stored these vectors earlier in startEnvironment;
        // otherwise fresh vectors are created.
        Vector laDefsOneEnv =
            (Vector) laDefsForAllEnv.get(envId);
        Vector laAdaptersOneEnv =
            (Vector) laAdaptersForAllEnv.get(envId);
        Vector laAdaptersProperties =
            (Vector) laAdaptersPropertiesForAllEnv.get(envId);

        if (laDefsOneEnv == null) {
            laDefsOneEnv = new Vector();
        }

        if (laAdaptersOneEnv == null) {
            laAdaptersOneEnv = new Vector();
        }

        if (laAdaptersProperties == null) {
            laAdaptersProperties = new Vector();
        }

        // Without a class name the method returns before anything is stored, which leaves the
        // logical attribute tables unchanged.
        String className = orgSelDef.getClassname();

        if (className == null) {
            //No orgSelector defined for this environment
            return;
        }

        // The org selector definition goes into the same definition list as the logical attribute
        // handlers.
        LogicalAttributeDef logicalAttributeDef =
                buildLogicalAttributeDef(orgSelDef, laDefsOneEnv);

        // Resolved through the console class loader, like buildLogicalAttributeDef.
        Class classDefinition = InternalServiceAccessor.getConsoleClassLoader().
                loadClass(orgSelDef.getClassname());
        // Only an exact OrgSelectorAdapter subclass becomes a started adapter; other classes keep
        // just the definition.
        if (classDefinition.getSuperclass().equals(OrgSelectorAdapter.class)) {
            logger.debug("5.6 Adapter! ");
            LogicalAttributeAdapter adapter =
                    (LogicalAttributeAdapter)
                    logicalAttributeDef.getLogicalAttributeInstance();
            laAdaptersOneEnv.add(adapter);
            laAdaptersProperties.add(orgSelDef.getUserProperties());
        }

        logger.debug("Successfully instantiated class " +
                logicalAttributeDef.getName());

        // Stores the vectors back, either the same objects that were read or the new ones created
        // above.
        laDefsForAllEnv.put(envId, laDefsOneEnv);
        laAdaptersForAllEnv.put(envId, laAdaptersOneEnv);
        laAdaptersPropertiesForAllEnv.put(envId, laAdaptersProperties);
    }

    /**
     * Method may be needed in case logical attribute changes
     * its classname so original logicalAttributeInstance needs to be removed
     *
     * @param env
     * @param className
     * @param friendlyName
     * @throws Exception
     */
    public void removeLAHandler(ImsEnvironment env, String className, String friendlyName)
            throws Exception {
        // Removes only the first definition whose name is friendlyName followed by className,
        // along with its adapter and properties.
        String envId = env.getUniqueName();
        Vector laDefsOneEnv = (Vector) laDefsForAllEnv.get(envId);
        Vector laAdaptersOneEnv = (Vector) laAdaptersForAllEnv.get(envId);
        Vector laAdaptersProperties = (Vector) laAdaptersPropertiesForAllEnv.get(envId);

        // An environment that was never loaded is left untouched.
        if (laDefsOneEnv == null) {
            return;
        }

        logger.debug("Removing LogicalAttributeDef for class Def:"
                + friendlyName + " - " + className);
        LogicalAttributeDef oldLAdef = null;

        // Names are compared as a plain concatenation. For friendlyName "Dept" and className
        // "a.B", the matched name is "Depta.B".
        for (int i = 0; i < laDefsOneEnv.size(); i++) {
            LogicalAttributeDef lAHandler =
                    (LogicalAttributeDef) laDefsOneEnv.elementAt(i);
            if (lAHandler.getName().equals(friendlyName + className)) {
                oldLAdef = lAHandler;
                laDefsOneEnv.remove(i);
                break;
            }
        }

        if (oldLAdef != null) {
            logger.debug("Removing LogicalAttributeAdapter for class Def:"
                    + friendlyName + " - " + className);
            LogicalAttributeAdapter oldAdapter =
                    (LogicalAttributeAdapter) oldLAdef.getLogicalAttributeInstance();
            // The adapter's position is located with indexOf, and the properties at that same
            // position are removed as well, so both vectors stay aligned.
            int adapterIdx = laAdaptersOneEnv.indexOf(oldAdapter);
            if (adapterIdx > -1) {
                laAdaptersOneEnv.remove(adapterIdx);
                laAdaptersProperties.remove(adapterIdx);
                // uninit runs before shutdown, the reverse of the order used to start an adapter.
                oldAdapter.uninit();
                oldAdapter.shutdown();
            }
        }
    }

    /**
     * Fills a LogicalAttributeDef from a handler definition: logical-to-physical attribute names,
     * multi-value flags, option-list data and physical attributes. Only ClassNotFoundException is
     * turned into a null result; every other exception propagates.
     */
    private LogicalAttributeDef buildLogicalAttributeDef(LogicalAttributeHandlerDefinition lahDef,
                                                         Vector laDefsOneEnv)
            throws Exception {

        LogicalAttributeDef logicalAttributeDef = null;
        boolean isOptionList = false;

        String className = lahDef.getClassname();
        String friendlyName = lahDef.getFriendlyName();
        // This size, recorded before lookup, shows afterwards whether findLogicalAttributeDef
        // appended a new definition.
        int defCount = laDefsOneEnv.size();
		logger.debug("Loading Adapter " + friendlyName + " : " +
                className);

        try {
            // Has a side effect: when no definition matches, a new one is created and appended to
            // laDefsOneEnv.
            logicalAttributeDef =
                    findLogicalAttributeDef(friendlyName,
                            className, laDefsOneEnv);

            // Loading through the console class loader throws ClassNotFoundException before any
            // instance is created, which routes an unknown class to the catch below.
            Class classDefinition =
                InternalServiceAccessor.getConsoleClassLoader().
                    loadClass(className);

			logger.debug("classDefinition: " + classDefinition +
                    " superclass=" + classDefinition.getSuperclass());

            logicalAttributeDef.createLogicalAttributeInstance(className);
            logicalAttributeDef.setObjectType(lahDef.getHandledObjectType());

            Vector logicalDefProperties = lahDef.getLogicalAttributes();

            // Each logical attribute is registered by its name and its physical attribute.
            for (int ii = 0; ii < logicalDefProperties.size(); ii++) {
                LogicalAttributeDefinition individualAttr =
                        (LogicalAttributeDefinition) logicalDefProperties.elementAt(ii);

                /* Set Option List flag for this LAHandler if at least
                 * one of multivalue attributes is an OptionList
                 */
                if (individualAttr.isOptionList()) {
                    // Marks the whole handler as option-list when at least one attribute is an
                    // option list.
                    isOptionList = true;
                    /* Find out which one of logical attributes is
                     * associated with option list attribute. Each LAHandler
                     * can have only one optionListAttribute
                     */
                    logicalAttributeDef.setOptionListAttribute(individualAttr.getAttribute());
                    // Also records the attribute's own option-list attribute, when it has one,
                    // mapped to its physical attribute.
                    if (individualAttr.getOptionListAttribute() != null)
                        logicalAttributeDef.addOptionListAttribute(
                                individualAttr.getOptionListAttribute(), individualAttr.getAttribute());
                }

                logicalAttributeDef.addLogicalAttribute(individualAttr.getName(),
                        individualAttr.getAttribute());
                logicalAttributeDef.setAttributeMultiValued(individualAttr.getAttribute(),
                        individualAttr.isMultiValued());
            }
            // Remains false when the logical attribute vector is empty.
            logicalAttributeDef.setOptionList(isOptionList);

            // Physical attributes are copied key by key; their enumeration order does not matter
            // here.
            Hashtable physicalDefProperties = lahDef.getPhysicalAttributes();

            Enumeration en = physicalDefProperties.keys();
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                logicalAttributeDef.addPhysicalAttribute(key,
                        (String) physicalDefProperties.get(key));
            }
        }
        catch (ClassNotFoundException e) {
            // Removes the definition only if this call appended it. A definition that existed
            // before under the same name stays in the list.
            if (laDefsOneEnv.size() > defCount) {
                laDefsOneEnv.remove(logicalAttributeDef);
            }
            logger.error("Failed to load Adapter: " + className +
                    " Could not find class.");
            return null;
        }

        return logicalAttributeDef;
    }

    /**
     * @param envId
     * @param handlers
     * @throws Exception
     */
    protected void loadBLTHandlers(String envId, Vector handlers)
            throws Exception {
        // These two vectors stay index aligned because properties are added only after
        // instantiation succeeds. For handlers A, B (failing) and C, the result is adapters [A, C]
        // and properties [pA, pC].
        Vector adaptersOneEnv = new Vector();
        Vector adaptersPropOneEnv = new Vector();

        for (int indx = 0; handlers != null && indx < handlers.size(); indx++) {
            TaskHandlerDefinition handlerDef =
                    (TaskHandlerDefinition) handlers.elementAt(indx);
            String className = handlerDef.getClassname();
            // Any exception skips this one handler. The error is logged with the stack trace at
            // debug level, and loading continues.
            try {
                // Create an instance of the class
                adaptersOneEnv.add(instantiate(className));
                adaptersPropOneEnv.add(handlerDef.getUserProperties());
            }
            catch (Exception e) {
                logger.error("Failed to load " + className);
                logger.debug("Failed to load " + className, e);
            }
        }
        blthAdaptersForAllEnv.put(envId, adaptersOneEnv);
        blthAdaptersPropertiesForAllEnv.put(envId, adaptersPropOneEnv);
    }

    protected void loadEventAdapters(String envId, Vector handlers)
            throws Exception {
        // Three tables for this environment: "*" listeners, level-specific listeners, and one
        // properties table keyed by level for both.
        Hashtable adaptersOneEnv = new Hashtable();
        Hashtable adaptersANYOneEnv = new Hashtable();
        Hashtable adaptersPropOneEnv = new Hashtable();

        for (int indx = 0; handlers != null && indx < handlers.size(); indx++) {
            EventListenerDefinition handlerDef =
                    (EventListenerDefinition) handlers.elementAt(indx);
            String className = handlerDef.getClassname();
            try {
                // Levels are lowercased, so "Task" and "task" share one Vector. A null level
                // throws NullPointerException, which is not caught below and aborts the whole
                // load.
                String listenerLevel =
                        handlerDef.getListenerLevel().toLowerCase();
                Vector oneLevel = null;
                Vector oneLevelProp = null;


				logger.debug("Adding listener for " + listenerLevel);

                // "*" has no case, so the comparison ignoring case behaves like a plain match on
                // the lowercased value.
                if (listenerLevel.equalsIgnoreCase(ANY_LISTENERS)) {
                    if (adaptersANYOneEnv.containsKey(listenerLevel))
                        oneLevel = (Vector) adaptersANYOneEnv.get(listenerLevel);
                    else
                        oneLevel = new Vector();
                    // Instantiating before the properties are added keeps the adapter and
                    // properties Vectors aligned for each level.
                    oneLevel.add(instantiate(className));
                    adaptersANYOneEnv.put(listenerLevel, oneLevel);
                }
                else {
                    if (adaptersOneEnv.containsKey(listenerLevel))
                        oneLevel = (Vector) adaptersOneEnv.get(listenerLevel);
                    else
                        oneLevel = new Vector();
                    oneLevel.add(instantiate(className));
                    adaptersOneEnv.put(listenerLevel, oneLevel);
                }

                // Example: levels "Task", "*", "task" give specific {task: [L1, L3]}, any {*:
                // [L2]}, properties {task: [p1, p3], *: [p2]}.
                if (adaptersPropOneEnv.containsKey(listenerLevel))
                    oneLevelProp =
                            (Vector) adaptersPropOneEnv.get(listenerLevel);
                else
                    oneLevelProp = new Vector();
                oneLevelProp.add(handlerDef.getUserProperties());
                adaptersPropOneEnv.put(listenerLevel, oneLevelProp);
                logger.debug("Event adapter prop: " + handlerDef.getUserProperties());
            }
            catch (ClassNotFoundException e) {
                logger.error("Failed to Event Listener Adapter: " + className +
                        " Could not find class.");
            }
        }
        // With no "*" listener this is an empty Hashtable, and getAnyEventAdapters then returns
        // null.
        anyEventAdaptersForAllEnv.put(envId, adaptersANYOneEnv);
        specEventAdaptersForAllEnv.put(envId, adaptersOneEnv);
        eventAdaptersPropertiesForAllEnv.put(envId, adaptersPropOneEnv);
    }

    protected void loadParticipantResolvers(String envId, Vector handlers)
            throws Exception {

        // Keyed by friendly name, so a later definition with the same name replaces the earlier
        // instance.
        Hashtable adaptersOneEnv = new Hashtable();

        int indx = 0;
        // indx advances only on success. Any failure is rethrown, which ends both the loop and the
        // whole load.
        while (handlers != null && indx < handlers.size()) {
            ParticipantResolverDefinition handlerDef =
                    (ParticipantResolverDefinition) handlers.elementAt(indx);
            String className = handlerDef.getClassname();
            try {
                adaptersOneEnv.put(handlerDef.getFriendlyName(),
                        instantiate(className));
                indx++;
            }
            catch (Exception e) {
                logger.error("Failed to ParticipantResolver " + className);
                throw e;
            }
        }

        participantResolvAdaptersForAllEnv.put(envId, adaptersOneEnv);
    }

    protected void loadNotificationRules(String envId, Vector handlers)
            throws Exception {

        // Works the same way as loadParticipantResolvers: entries are keyed by friendly name, and
        // the first failure is rethrown.
        Hashtable adaptersOneEnv = new Hashtable();

        int indx = 0;
        while (handlers != null && indx < handlers.size()) {
            NotificationRuleDefinition handlerDef =
                    (NotificationRuleDefinition) handlers.elementAt(indx);
            String className = handlerDef.getClassname();
            try {
                adaptersOneEnv.put(handlerDef.getFriendlyName(),
                        instantiate(className));
                indx++;
            }
            catch (Exception e) {
                logger.error("Failed to NotificationRuleAdapter " + className);
                throw e;
            }
        }

        notifRulesAdaptersForAllEnv.put(envId, adaptersOneEnv);
    }


    /**
     * Linear search by friendlyName joined with className. When nothing matches, a new definition
     * is appended to the given vector, which mutates the caller's list.
     */
    protected LogicalAttributeDef findLogicalAttributeDef(String friendlyName,
                                                          String className, Vector handlers) {
        logger.debug("Finding LogicalAttributeDef for class Def:"
                + friendlyName + " - " + className);

        for (int i = 0; i < handlers.size(); i++) {
            LogicalAttributeDef lAHandler =
                    (LogicalAttributeDef) handlers.elementAt(i);
            if (lAHandler.getName().equals(friendlyName + className))
                return lAHandler;
        }

        LogicalAttributeDef newHandler = new LogicalAttributeDef();
        newHandler.setName(friendlyName + className);
        handlers.add(newHandler);
        return newHandler;
    }

    /**
     * Creates an instance of the class
     *
     * @param className class to instantiate
     * @throws Exception
     */
    protected Object instantiate(String className) throws Exception {
		// Every call creates a new object. The class must have a public no-argument constructor;
		// otherwise getConstructor throws NoSuchMethodException.
		logger.debug("Creating instance of " + className);

        Class clazz = InternalServiceAccessor.getConsoleClassLoader().
                loadClass(className);

        Constructor constructor = clazz.getConstructor();
        return constructor.newInstance();
    }

    /**
     * @return Hashtable of Vector of LogicalAttributeDef objects indexed
     *         by environment name
     */
    public Hashtable getLogicalAttributeDefs() {
        // Returns the live table itself, so callers see later loads and removals, and any change
        // they make affects this service.
        return laDefsForAllEnv;
    }

    /**
     * Returns vector of TaskBusinessLogicHandlers
     *
     * @param envOid
     */
    public Vector getBLTHAdapters(String envOid) {
        // Returns null for an environment that has not been started or has already been stopped.
        return (Vector) blthAdaptersForAllEnv.get(envOid);
    }

    /**
     * Returns vector of SpecificEventListeners
     *
     * @param envOid
     */
    public Vector getSpecificEventAdapters(String envOid,
                                           String name) {
        // An unknown environment throws NullPointerException here, and an unknown level returns
        // null. Names must be lowercase to match the stored keys.
        Hashtable adapters =
                (Hashtable) specEventAdaptersForAllEnv.get(envOid);
        return (Vector) adapters.get(name);
    }

    /**
     * Returns vector of AnyEventListeners
     *
     * @param envOid
     */
    public Vector getAnyEventAdapters(String envOid) {
        // Throws NullPointerException for an unknown environment and returns null when the
        // environment has no "*" listener.
        return (Vector) ((Hashtable) anyEventAdaptersForAllEnv.get(envOid)).get(ANY_LISTENERS);
    }

    /**
     * Returns Hashtable of vectors (one for each of the specific listeners)
     *
     * @param envOid
     */
    public Hashtable getAllSpecificEventAdapters(String envOid) {
        // Live table keyed by lowercased level; null for an unknown environment.
        return (Hashtable) specEventAdaptersForAllEnv.get(envOid);
    }

    /**
     * Returns Hashtable of all notification rule adapters
     *
     * @param envOid
     * @return Hashtable of all NotificationRuleAdapter objects indexed by friendly name
     */
    public Hashtable getNotificationRules(String envOid) {
        // Live table keyed by friendly name; null for an unknown environment.
        return (Hashtable) notifRulesAdaptersForAllEnv.get(envOid);
    }

    /**
     * @param envOid
     * @return Hashtable of all participant resolver adapters
     */
    public Hashtable getParticipantResolvers(String envOid) {
        // Live table keyed by friendly name; null for an unknown environment.
        return (Hashtable) participantResolvAdaptersForAllEnv.get(envOid);
    }

    /**
     * This method starts up all logical attribute adapters.
     * At this point startUp methods of the adapters are invoked.
     */
    public void startUpLAAdapters(ImsEnvironment env)
            throws Exception {
		logger.debug("StartUp logical attribute adapters");
        // Covers the org selector adapter too, since it shares the logical attribute vector.
        startUpAdapters(env, laAdaptersForAllEnv);
    }

    /**
     * Initialized logical attribute adapters for an environment
     */
    public void initLAAdapters(ImsEnvironment env)
            throws Exception {
		// Each adapter receives the environment properties overlaid with its own handler
		// properties.
		logger.debug("Init logical attribute adapters for environment " +
                env.getFriendlyName() + " version " + env.getVersion());
        // Retrieve the list of lA adapters for this env
        initAdapters(env, laAdaptersForAllEnv, laAdaptersPropertiesForAllEnv);
    }

    /**
     * This method starts up all event adapters.
     * At this point startUp methods of the adapters are invoked.
     */
    public void startUpEventAdapters(ImsEnvironment env) throws Exception {
		logger.debug("StartUp Event adapters");
        // The "*" listeners are started before the level-specific ones.
        startUpAdapters(env, anyEventAdaptersForAllEnv);
        startUpAdapters(env, specEventAdaptersForAllEnv);
    }

    /**
     * Initialized event adapters for an environment
     */
    public void initEventAdapters(ImsEnvironment env)
            throws Exception {
		logger.debug("Init Event adapters");
        // Retrieve the list of event adapters for this env
        initAdapters(env, anyEventAdaptersForAllEnv, eventAdaptersPropertiesForAllEnv);
        initAdapters(env, specEventAdaptersForAllEnv, eventAdaptersPropertiesForAllEnv);

    }

    /**
     * This method starts up all BLTH adapters.
     * At this point startUp methods of the adapters are invoked.
     */
    public void startUpBLTHAdapters(ImsEnvironment env)
            throws Exception {
		logger.debug("StartUp BLTH adapters");
        // Starts the adapters in the same order as their handler definitions.
        startUpAdapters(env, blthAdaptersForAllEnv);
    }

    /**
     * This method initializes all BLTH adapters.
     * At this point init methods of the adapters are invoked with their properties.
     */
    public void initBLTHAdapters(ImsEnvironment env)
            throws Exception {
		logger.debug("Init BLTH adapters");
        // Properties are paired with adapters by index, using the parallel Vector built by
        // loadBLTHandlers.
        initAdapters(env, blthAdaptersForAllEnv,
                blthAdaptersPropertiesForAllEnv);
    }

    /**
     * This method starts up all ParticipantResolver adapters.
     * At this point startUp methods of the adapters are invoked.
     */
    public void startUpParticipantResolverAdapters(ImsEnvironment env)
            throws Exception {
		logger.debug("StartUp Participant Resolver adapters");
        // Hashtable enumeration order is unspecified, so resolvers start in no fixed order. An
        // unknown environment throws NullPointerException.
        String envId = env.getUniqueName();
        Hashtable oneEnv = (Hashtable) participantResolvAdaptersForAllEnv.get(envId);
        Enumeration en = oneEnv.elements();
        while (en.hasMoreElements()) {
            Object obj = en.nextElement();
            if (obj instanceof LifeCycle) {
                ((LifeCycle)obj).startup();
            } else {
				logger.warn(obj.getClass().getName() +
                          " does not implement LifeCycle!");
            }
        }
    }

    /**
     * This method initializes all ParticipantResolver adapters.
     * At this point init method of the adapters is invoked with the environment properties.
     */
    public void initParticipantResolverAdapters(ImsEnvironment env)
            throws Exception {
        // Unlike initAdapter, each resolver receives only the environment's user properties,
        // through the one-argument init, with no per-resolver properties and no provider accessor.
        String envId = env.getUniqueName();
        Hashtable oneEnv = (Hashtable) participantResolvAdaptersForAllEnv.get(envId);
        Enumeration en = oneEnv.elements();
        while (en.hasMoreElements()) {
            Object obj = en.nextElement();
            if (obj instanceof LifeCycle) {
                ((LifeCycle)obj).init((Hashtable)imsEnvironmentProps.get(env.getUniqueName()));
            }
        }
    }

     /**
     * This method starts up all NotificationRule adapters.
     * At this point startUp methods of the adapters are invoked.
     */
    public void startUpNotificationRuleAdapters(ImsEnvironment env)
            throws Exception {
		logger.debug("StartUp Notification Rule adapters");
        // Same pattern as the resolvers: no fixed order, and warnings for objects that do not
        // implement LifeCycle.
        String envId = env.getUniqueName();
        Hashtable oneEnv = (Hashtable) notifRulesAdaptersForAllEnv.get(envId);
        Enumeration en = oneEnv.elements();
        while (en.hasMoreElements()) {
            Object obj = en.nextElement();
            if (obj instanceof LifeCycle) {
                ((LifeCycle)obj).startup();
            } else {
				logger.warn(obj.getClass().getName() +
                          " does not implement LifeCycle!");
            }
        }
    }

    /**
     * This method initializes all NotificationRule adapters.
     * At this point init method of the adapters is invoked with the environment properties.
     */
    public void initNotificationRuleAdapters(ImsEnvironment env)
            throws Exception {
		logger.debug("Init Notification Rule adapters");
        // Each rule gets the environment properties through the one-argument init, as the
        // resolvers do.
        String envId = env.getUniqueName();
        Hashtable oneEnv = (Hashtable) notifRulesAdaptersForAllEnv.get(envId);
        Enumeration en = oneEnv.elements();
        while (en.hasMoreElements()) {
            Object obj = en.nextElement();
            if (obj instanceof LifeCycle) {
                ((LifeCycle)obj).init((Hashtable)imsEnvironmentProps.get(env.getUniqueName()));
            }
        }
    }

    /**
     * This method shuts down all logical attribute adapters.
     */
    private void shutdownLAAdapters(ImsEnvironment env) throws Exception {
		logger.debug("Shutdown logical attribute adapters");
        // Runs after uninitLAAdapters in stopEnvironment, so every adapter is uninitialized before
        // any is shut down.
        shutdownAdapters(env, laAdaptersForAllEnv);
    }

    /**
     * This method uninitializes all logical attribute adapters.
     */
    private void uninitLAAdapters(ImsEnvironment env) throws Exception {
		logger.debug("Uninit logical attribute adapters");
        uninitAdapters(env, laAdaptersForAllEnv);
    }

    /**
     * This method shuts down all event adapters.
     */
    private void shutdownEventAdapters(ImsEnvironment env) throws Exception {
		logger.debug("Shutdown Event adapters");
        // Shuts down the "*" listeners before the level-specific ones, the same order used at
        // startup.
        shutdownAdapters(env, anyEventAdaptersForAllEnv);
        shutdownAdapters(env, specEventAdaptersForAllEnv);
    }

    /**
     * This method uninitializes all event adapters.
     */
    private void uninitEventAdapters(ImsEnvironment env) throws Exception {
		logger.debug("Uninit Event adapters");
        // Uninitializes the "*" listeners first, then the level-specific ones.
        uninitAdapters(env, anyEventAdaptersForAllEnv);
        uninitAdapters(env, specEventAdaptersForAllEnv);
    }

    /**
     * This method shuts down all BLTH adapters.
     */
    private void shutdownBLTHAdapters(ImsEnvironment env)
            throws Exception {
		logger.debug("Shutdown BLTH adapters");
        // Shuts down the task adapters in their list order.
        shutdownAdapters(env, blthAdaptersForAllEnv);
    }

    /**
     * This method uninitializes all BLTH adapters.
     */
    private void uninitBLTHAdapters(ImsEnvironment env)
            throws Exception {
		logger.debug("Uninit BLTH adapters");
        // Uninitializes the task adapters in their list order.
        uninitAdapters(env, blthAdaptersForAllEnv);
    }

    /**
     * This method shuts down all ParticipantResolver adapters.
     */
    private void shutdownParticipantResolverAdapters(ImsEnvironment env)
            throws Exception {
		logger.debug("Shutdown Participant Resolver adapters");
        // Shuts down every resolver for the environment; objects that do not implement LifeCycle
        // are passed over.
        String envId = env.getUniqueName();
        Hashtable oneEnv = (Hashtable) participantResolvAdaptersForAllEnv.get(envId);
        Enumeration en = oneEnv.elements();
        while (en.hasMoreElements()) {
            Object obj = en.nextElement();
            if (obj instanceof LifeCycle) {
                ((LifeCycle) obj).shutdown();
            }
        }
    }

    /**
     * This method uninitializes all ParticipantResolver adapters.
     */
    private void uninitParticipantResolverAdapters(ImsEnvironment env)
            throws Exception {
		logger.debug("Uninit Participant Resolver adapters");
        // Uninitializes every resolver for the environment; objects that do not implement
        // LifeCycle are passed over.
        String envId = env.getUniqueName();
        Hashtable oneEnv = (Hashtable) participantResolvAdaptersForAllEnv.get(envId);
        Enumeration en = oneEnv.elements();
        while (en.hasMoreElements()) {
            Object obj = en.nextElement();
            if (obj instanceof LifeCycle) {
                ((LifeCycle) obj).uninit();
            }
        }
    }

    /**
     * This method shuts down all NotificationRule adapters.
     */
    private void shutdownNotificationRuleAdapters(ImsEnvironment env)
            throws Exception {
		logger.debug("Shutdown Notification Rule adapters");
        // Shuts down every rule for the environment; objects that do not implement LifeCycle are
        // passed over.
        String envId = env.getUniqueName();
        Hashtable oneEnv = (Hashtable) notifRulesAdaptersForAllEnv.get(envId);
        Enumeration en = oneEnv.elements();
        while (en.hasMoreElements()) {
            Object obj = en.nextElement();
            if (obj instanceof LifeCycle) {
                ((LifeCycle) obj).shutdown();
            }
        }
    }

    /**
     * This method uninitializes all NotificationRule adapters.
     */
    private void uninitNotificationRuleAdapters(ImsEnvironment env)
            throws Exception {
		logger.debug("Uninit Notification Rule adapters");
        // Uninitializes every rule for the environment; objects that do not implement LifeCycle
        // are passed over.
        String envId = env.getUniqueName();
        Hashtable oneEnv = (Hashtable) notifRulesAdaptersForAllEnv.get(envId);
        Enumeration en = oneEnv.elements();
        while (en.hasMoreElements()) {
            Object obj = en.nextElement();
            if (obj instanceof LifeCycle) {
                ((LifeCycle) obj).uninit();
            }
        }
    }

    /**
     * Object in the hashtable can be either vector or hashtables
     */
    protected void startUpAdapters(ImsEnvironment env, Hashtable adapters)
            throws Exception {

        // Retrieve the list of adapters for this env
        String envId = env.getUniqueName();
        // A Vector comes from the logical attribute and task tables, and a Hashtable of Vectors
        // comes from the event tables. For an unknown environment the value is null, and the else
        // branch then throws NullPointerException.
        Object value = adapters.get(envId);

        if (value instanceof Vector) {
            startUpVector((Vector) value);
        } else if (value instanceof Hashtable) {
            Enumeration en = ((Hashtable) value).elements();
            while (en.hasMoreElements()) {
                startUpVector((Vector) en.nextElement());
            }
        } else {
            throw new Exception("Not supported class " +
                    value.getClass().getName());
        }

    }

    /**
     * Objects that do not implement LifeCycle only get a warning and stay in the list. The first
     * startup failure is logged and rethrown, so the remaining adapters in the list are not
     * started.
     */
    protected void startUpVector(Vector adapters) throws Exception {
        for (int i = 0; i < adapters.size(); i++) {
            Object obj = adapters.elementAt(i);
            if (obj instanceof LifeCycle) {
                try {
                    ((LifeCycle) obj).startup();
                }
                catch (Exception e) {
                    logger.error("Error when starting up Adapter " +
                            obj.getClass().getName());
                    throw e;
                }
            } else {
				logger.warn(obj.getClass().getName() +
                          " does not implement LifeCycle!");
            }
        }
    }

    /**
     * Object in the hashtable can be either vector or hashtables
     */
    protected void initAdapters(ImsEnvironment env, Hashtable adapters, Hashtable properties)
            throws Exception {

        // Retrieve the list of adapters for this env
        String envId = env.getUniqueName();
        // A Vector of adapters gets the environment's properties Vector. A Hashtable gets, for
        // each level key, the properties Vector stored under that same key.
        Object value = adapters.get(envId);

        if (value instanceof Vector) {
            initVector(env, (Vector) value, (Vector) properties.get(envId));
        } else if (value instanceof Hashtable) {
            Enumeration keys = ((Hashtable) value).keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                Hashtable adapts = (Hashtable) value;
                logger.debug("AdapterConigService:INIT ADAPTERS - " +
                                   "envid is " + envId);
                Hashtable props = (Hashtable) properties.get(envId);
                initVector(env, (Vector) adapts.get(key),
                        (Vector) props.get(key));
            }
        } else {
            throw new Exception("Not supported calss " +
                                value.getClass().getName());
        }

    }

    protected void initVector(ImsEnvironment env, Vector adapters, Vector properties)
            throws Exception {
        // The index still advances for objects that do not implement LifeCycle, so properties
        // element i always belongs to adapter i.
        for (int i = 0; i < adapters.size(); i++) {
            Object obj = adapters.elementAt(i);
            if (obj instanceof LifeCycle) {
                initAdapter(env, (LifeCycle) obj, (Hashtable) properties.elementAt(i));
            }
        }
    }

    protected void initAdapter(ImsEnvironment env, LifeCycle adapter, Hashtable props)
            throws Exception {

        // The environment properties are copied into a new table and the adapter's properties are
        // laid over them. For env {timeout=30, mode=a} and adapter {timeout=60}, the result is
        // {timeout=60, mode=a}. A null props table makes putAll throw NullPointerException.
        Hashtable envProperties = (Hashtable) imsEnvironmentProps.get(env.getUniqueName());
        Hashtable temp = new Hashtable(envProperties);
        temp.putAll(props);

        Enumeration keys = temp.keys();
        while(keys.hasMoreElements())  {
            String key = (String) keys.nextElement();
            logger.debug("Adapter " + adapter.getClass() + " has key " + key +
                    " with value " + temp.get(key));
        }

        // Workflow keys are added last, so they override environment and adapter values that use
        // the same key.
        if(adapter instanceof IWorkflowMapper) {
	        temp.putAll(buildWorkflowMapperProperties(env.getUniqueName()));
        }


        try {
            // Each adapter receives its own ProviderAccessorImpl built for this environment's
            // unique name. A failure is logged with the adapter's class and rethrown.
            adapter.init(temp, new ProviderAccessorImpl(env.getUniqueName()));
        }
        catch (Exception e) {
            logger.error("Error when Initializing Adapter " +
                    adapter.getClass().getName());
            throw e;
        }
    }

    /**
     * "workflow.environment" is always set. "workflow.enabled" is set only when a workflow
     * definition exists, and the mappings only when it is enabled.
     */
    private Hashtable buildWorkflowMapperProperties(String envUniqueName) throws Exception {
        Hashtable wfProperties = new Hashtable();
        wfProperties.put("workflow.environment", envUniqueName);
        WorkflowDefinition wfDef =
											(WorkflowDefinition)workflowMapperPropertiesForAllEnv.get(envUniqueName);
        if(wfDef!=null) {
	        wfProperties.put("workflow.enabled", new Boolean(wfDef.isEnabled()));
	        if (wfDef.isEnabled()) {
		        Collection<String> workflowProcesses =
		        		InternalServiceAccessor.getWorkflowService().getWorkflowProcesses(envUniqueName);
		        Map<String, String> workflowMappings =  wfDef.getMappings();
		        // Passes the definition's mappings and the workflow service's process names for
		        // this environment to UtilMethods.removeMissingEntries before the mappings are
		        // stored.
		        UtilMethods.removeMissingEntries(workflowMappings, workflowProcesses);
		        // The value under this key is the Map object itself, not a String.
		        wfProperties.put("workflow.map.",workflowMappings);
	        }
        }
        return wfProperties;
    }


    /**
     * Object in the hashtable can be either vector or hashtables
     */
    protected void uninitAdapters(ImsEnvironment env, Hashtable adapters)
            throws Exception {

        // Same dispatch as startUpAdapters: a Vector is handled directly, and each Vector of a
        // Hashtable in turn.
        Object value = adapters.get(env.getUniqueName());
        if (value instanceof Vector) {
            uninitVector((Vector) value);
        } else if (value instanceof Hashtable) {
            Enumeration enumeration = ((Hashtable) value).elements();
            while (enumeration.hasMoreElements()) {
                uninitVector((Vector) enumeration.nextElement());
            }
        } else {
            throw new Exception("Not supported calss " +
                    value.getClass().getName());
        }

    }

    protected void uninitVector(Vector adapters) throws Exception {
        // uninit is called in list order. An exception stops the loop and propagates to
        // stopEnvironment.
        for (int i = 0; i < adapters.size(); i++) {
            Object obj = adapters.elementAt(i);
            if (obj instanceof LifeCycle) {
                ((LifeCycle) obj).uninit();
            }
        }
    }

    /**
     * Object in the hashtable can be either vector or hashtables
     */
    protected void shutdownAdapters(ImsEnvironment env, Hashtable adapters)
            throws Exception {

        // Same dispatch as uninitAdapters, calling shutdown instead of uninit.
        Object value = adapters.get(env.getUniqueName());
        if (value instanceof Vector) {
            shutdownVector((Vector) value);
        } else if (value instanceof Hashtable) {
            Enumeration enumeration = ((Hashtable) value).elements();
            while (enumeration.hasMoreElements()) {
                shutdownVector((Vector) enumeration.nextElement());
            }
        } else {
            throw new Exception("Not supported calss " +
                    value.getClass().getName());
        }

    }

    /**
     * static because it reads no instance state. shutdown is called in list order, and the first
     * failure stops the rest.
     */
    protected static void shutdownVector(Vector adapters) throws Exception {
        for (int i = 0; i < adapters.size(); i++) {
            Object obj = adapters.elementAt(i);
            if (obj instanceof LifeCycle) {
                ((LifeCycle) obj).shutdown();
            }
        }
    }

    /**
     * Allows you to  to create task blth instance after loading it.
     * The environment where the task blth is supposed to be run must
     * be initiated in order to get it's properties.
     *
     * @param envId
     * @param className
     * @param userProps
     * @throws Exception
     */
    public Object createTaskBlthInstance(String envId, String className, Hashtable userProps)
            throws Exception {
        // The instance is not stored in any table, and startup is never called; only init runs. A
        // class that does not implement LifeCycle fails the cast with ClassCastException.
        Object adapter =  instantiate(className);
        LifeCycle lc = (LifeCycle) adapter;
        // The environment must have been started, or envProperties is null and the copy
        // constructor throws NullPointerException.
        Hashtable envProperties = (Hashtable) imsEnvironmentProps.get(envId);
        Hashtable temp = new Hashtable(envProperties);
        // userProps overrides environment properties that share a key, as in initAdapter, but no
        // workflow keys are added.
        temp.putAll(userProps);

        lc.init(temp, new ProviderAccessorImpl(envId));
        return adapter;
    }
}
