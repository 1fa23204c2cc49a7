package com.talbevel.ims;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talbevel.idmutils.GUIDGenerator;
import com.talbevel.imapi.AccessRoleEvent;
import com.talbevel.imapi.AccessTaskEvent;
import com.talbevel.imapi.AdminRoleEvent;
import com.talbevel.imapi.AdminTaskEvent;
import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.EnhancedAuditData;
import com.talbevel.imapi.GroupEvent;
import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.IdentityPolicySetEvent;
import com.talbevel.imapi.LogicalAttributeHandlerDefinitionEvent;
import com.talbevel.imapi.OrganizationEvent;
import com.talbevel.imapi.PasswordPolicyEvent;
import com.talbevel.imapi.ProvisioningRoleEvent;
import com.talbevel.imapi.ProvisioningTransactionProtectionEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.imapi.ext.EventDefinition;
import com.talbevel.imapi.ext.RemoveResourceEvent;
import com.talbevel.ims.audit.HashtableAuditAdapter;
import com.talbevel.ims.audit.TaskAuditAdapter;
import com.talbevel.ims.bootstrap.EventService;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.IMTaskEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.task.TaskErrorCollection;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.Localizer;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.AccessTask;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.ChangeActionSource;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.utility.AdministratorContextSettings;
import com.talbevel.llsdk6.imsimpl.BaseObject;
import com.talbevel.llsdk6.imsimpl.managedobject.DSManagedObjectImpl;
import com.talbevel.llsdk6.imsimpl.managedobject.UniqueNameChangeHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

// ------------------------------------------------------------------------------
//                              Class Definition                                 
// ------------------------------------------------------------------------------
public class IMSEvent extends EventObject
        implements Serializable, AttributeNames, IMEvent {
    // ------------------------------------------------------------------------------
    // constants
    // ------------------------------------------------------------------------------

    private static final Logger logger = Logger.getLogger("ims.tmt.events");
    protected static final Logger LOGGER_CHANGES = Logger
        .getLogger("ims.tmt.eventChanges");
    /**
     * Previously serialized events can only be read while this value stays the same.
     */
    static final long         serialVersionUID = 3035273668736635768L;
    public static final String OPEN_QUOTE = "\"";
    public static final String CLOSING_QUOTE = "\"";
    public static final String SYSTEM_GENERATED = "SYSTEM_GENERATED";
    /**
     * The key includes a trailing space, so lookups must use this constant.
     */
    public static final String CHANGE_ACTION = "CHANGE_ACTION ";
    
    // Audit detail description begins with "Role ".
    public static final String CHANGE_ACTION_ROLE = "Role";
    
    // Audit detail description begins with "Identity policy ".
    public static final String CHANGE_ACTION_IDENTITY_POLICY = "Identity policy";
    /**
     * Keys read by getSourceID and getSourceName, and only for system-generated events.
     */
    public static final String SOURCE_UNIQUE_ID = "SOURCE_UNIQUE_ID";
    public static final String SOURCE_NAME = "SOURCE_NAME";
    public static final String AUDIT_MESSAGE = "AUDIT_MESSAGE";
    
    public static final String    TRIGGER_EVENT_ID = "TRIGGER_EVENT_ID";

    /**
     ** Definitions for some standard _attributes keys.
     **/
    public static final String TASK_ERROR_COLLECTION       = "TASK_ERROR_COLLECTION";
    private static final String ADMINISTRATOR_CONTEXT = "ADMINISTRATOR_CONTEXT";

    /**
     * Version markers written at the start of each serialized event; readObject chooses the field
     * layout from them.
     */
    protected static final String VERSION_8_0  = "8.0";
    protected static final String VERSION_12_0 = "12.0";
    protected static final String VERSION_14_2 = "14.2";
    protected static final String CURRENT_VERSION = VERSION_14_2;
    /**
     * Float equality compares exact values, so readObject parses the same version strings for its
     * comparisons.
     */
    private static final Float CURRENT_VERSION_FLOAT = new Float(CURRENT_VERSION); 

    //
    // only used during serialization, marker for future changes.
    protected Float _version = CURRENT_VERSION_FLOAT;
    
    // event attributes to be packed into _attributes hashtable
    private static Set<String> EVENT_ATTRIBUTES = new HashSet<String>(
            Arrays.asList(new String[] {
               "identity_policies_processed"
    }));
    

    // ------------------------------------------------------------------------------
    // variables
    // ------------------------------------------------------------------------------

    /**
     ** Marked transient so that it won't be serialized.
     **/
    protected transient TaskSession _taskSession;
    protected String _eventId;
    protected String        _description;
    protected boolean       _provisionEvent    = false;
    protected boolean       _primaryEvent      = false;
    protected boolean       _secondaryEvent    = false;

    protected String _name;
    protected String _parentId;
    protected String _taskId;
    protected String _environmentID; // oid of the Environment the task session exists in.
    /**
     * Keys and values must be non-null, as Hashtable requires.
     */
    protected Hashtable _attributes = new Hashtable();
    protected String _initiatedBy = null;
    protected String _initiatedWhere = null;
    protected Date _createTimeStamp = null;

    protected String _approvalStatus = "Unknown";
    protected String _finalStatus = "Unknown";

    protected Date _approvalTimeStamp = null;
    
    /**
     ** Name of the approval process of the task event workflow.
     **/
    protected String _taskEventWorkflowApprovalProcess = "";
    /** 
     ** Indicator whether this event relates to a TaskEventWorkflow
     */
    protected boolean _taskEventWorkflow                = false;
    /**
     ** Name of the workflow decision maker.
     **/
    protected String _decisionMaker = "NONE";

    /**
     * Stores the Localizer instance that applies to this Object.
     * for localizing any text returned.
     * If null, the default localizer will be used.
     */
    protected transient Localizer _localizer = null;

    /** Used for date formatting **/
    protected Locale _locale = null;

    /**
     * The transient fields below are not written and start out false, null or 0 after
     * deserialization.
     */
    private transient boolean _isBeforeState = false;
    private transient boolean _isAfterState  = false;
    private transient Date _lastUpdateTimeStamp = null;
    private transient boolean archived            = false;
    private transient IMSState overriddenState    = null;
    protected transient byte[] _objCheckSum       = null;
    private transient boolean persisted           = false;
    private transient boolean primaryObjectPersisted           = false;
    private transient boolean secondaryObjectPersisted           = false;
    private transient int priority                = 0;
    /**
     * Tracks the managed objects read for this event. It is created by setBaseObjects and kept in
     * step with the event id.
     */
    private transient ManagedObjectMap moChanges  = null;
    //Saved only in memory, not to be serialized
    protected transient ConcurrentHashMap<String, Object> _dirty = new ConcurrentHashMap<String, Object>();
    /**
     * Null means not determined yet. It is written with the event in the current layout and reset
     * to null after reading older ones.
     */
    private Boolean allMembersBasedObject         = null;

    // ------------------------------------------------------------------------------
    // constructors
    // ------------------------------------------------------------------------------
    /**
     ** Constructs an <code> IMSEvent </code> with the specified
     ** name parameter.
     **/
    public IMSEvent(String name) {
        super(name);
        // Each newly constructed event gets a fresh id. Deserialization does not run this
        // constructor.
        _eventId = GUIDGenerator.getGUID(this);

        _name = name;
        
        // these events are never treated as all-members based objects
        if(this instanceof WaitEvent ||
           this instanceof ProvisioningTransactionProtectionEvent) {
            // Presetting the flag means writeObject never runs the reflective check for these
            // types.
            allMembersBasedObject = Boolean.FALSE;
        }
    }

    /**
     * Creates an <code>IMSEvent</code> with the specified name and
     * <code>Localizer</code>.
     *
     * @param name The name of you event.
     * @param localizer A localizer instance that applies to the Object.
     *  If null, the default localizer will be used.
     */
    public IMSEvent(String name, Localizer localizer) {
        this(name);

        _localizer = localizer;
    }

    public IMSEvent(TaskSession taskSession, String name) {
        this(name);
        // A null session is not rejected. The resulting NullPointerException is logged and the
        // event stays uninitialized.
        initializeEvent(taskSession);
    }

    /**
     * Takes effect only while no task session is attached; later calls are ignored. Copies locale,
     * ids, creation time and the session's attributes, and records who started the task and in
     * which organization. Failures are only logged. If one happens before the session is attached,
     * a later call tries again.
     */
    public void initializeEvent(TaskSession taskSession) {
        if (_taskSession == null) {
            try {
                _locale = taskSession.getLocale();
                _parentId = taskSession.getTaskSessionId();
                _taskId = taskSession.getTask().getUniqueName();
                // Session attributes are added to those the event already has and overwrite equal
                // keys. Values are shared, not cloned, and the copied entries are not recorded as
                // dirty.
                _attributes = copyOfAttributes(taskSession.getAttributes(), this._attributes);

                _taskSession = taskSession;
                _environmentID = taskSession.getIMSEnvironment();

                _createTimeStamp = taskSession.getCreationTime();

                // set the initiator
                if (!taskSession.getTask().isPublic()) {
                    // For non-public tasks the initiator is the administrator's unique name.
                    // Public tasks get the fixed text "PUBLIC TASK".
                    _initiatedBy = taskSession.getAdministrator()
                            .getUniqueName();
                } else {
                // it's public.
                    _initiatedBy = "PUBLIC TASK";
                }
                
                
                // -------------------------------------------
                // set the org where the initiator performed the task.
                String orgDN = null;
                // The organization is the subject itself when the subject is an organization. For
                // a user or group subject it is that subject's organization, but only when the
                // directory supports organizations. Any failure falls through to the root
                // organization.
                try {
                    if (taskSession.getSubject() != null) {
                        ManagedObject mObj = taskSession.getSubject();

                        if (mObj != null) {
                            //
                            // initiator was a Org administrator ... get the DN of the organization.
                            if (mObj instanceof Organization) {
                                orgDN = mObj.getUniqueName();
                            }
                            //
                            // take the DN of the organization the user or group belongs to.
                            else if ((mObj instanceof User || mObj instanceof Group)
                                    && taskSession.getTask()
                                            .getImsDirectory()
                                            .doesSupportOrganizations()) {
                                orgDN = ((DSManagedObjectImpl) mObj)
                                        .getOrgDN();
                            }
                        }
                    }
                }
                // ignore any problems, the root organization is used below
                catch (Exception e) {}

                // organization where task was submitted is unknown.
                // take the root organization.
                if (orgDN == null) {
                    orgDN = taskSession.getTask().getImsEnvironment()
                            .getImsDirectory().getRootOrganization()
                            .getUniqueName();
                }

                _initiatedWhere = orgDN;

                // Check whether there are any AdministratorContext things set up.
                List allConnections = AdministratorContextSettings.getAll();
                // Set only when connections are returned, so
                // getAdministratorContextActiveConnections returns null otherwise.
                if (allConnections != null) {
                    setAdministratorContextActiveConnections(allConnections);
                }
            } catch (Exception ex) {
                IMSEvent.logger
                        .error("Exception occurred while initializing IMSEvent "
                                + ex.getMessage());
            }
        }
    }

    /**
     ** set the approval process of the task event workflow and mark this event as having one.
     **/
    public void setTaskEventWorkflow(String approvalProcess) {
        _taskEventWorkflowApprovalProcess = approvalProcess;
        _taskEventWorkflow = true;
    }
    public boolean hasTaskEventWorkflow()  {
        return _taskEventWorkflow;
    }
    public String getTaskEventWorkflowProcess() {
        return _taskEventWorkflowApprovalProcess;
    }


    // ------------------------------------------------------------------------------
    // methods
    // ------------------------------------------------------------------------------

    public String toString() {
        return _name + ":" + _eventId;
    }


    public IMSEvent createChildEvent(String newId) throws Exception {
        throw new Exception("createChildEvent is not implemented");
    }

    // **********************************************
    // Copies all entries of one table into another
    // **********************************************
    protected Hashtable copyOfAttributes(Hashtable from, Hashtable to) {
        // A null target gets a new table. Entries from the source overwrite equal keys, and the
        // source must not be null.
        if (to == null) to = new Hashtable();

        Object key;
        Enumeration keys = from.keys();
        while (keys.hasMoreElements()) {
            key = keys.nextElement();
            to.put(key, from.get(key));
        }
        return to;
    }

    // ----------------------------------------
    // execute stuff goes here
    // ----------------------------------------

    /**
     * <code>begin</code> is called when the task system is first about to also
     * execute the event.
     *
     * When overriding in concrete events, it is appropriate to
     * call the super() first and then do your custom processing.
     */
    public void begin() {
        // Needs a task session; getTaskSession loads one by parent id when none is attached.
        // Primary and secondary objects are fixed independently, so a failure on one is logged and
        // does not stop the other. The seen set is cleared afterwards in either case.
        UniqueNameChangeHelper uniqueNameChangeHelper = this.getTaskSession().getUniqueNameChangeHelper();

        try {
            if (this.getPrimaryManagedObject() != null)
                this.getPrimaryManagedObject().fixUniqueNames(uniqueNameChangeHelper);
        }
        catch (Exception e) {
            logger.error("Error updating unique name for event primary managed object", e);
        }

        try {
            if (this.getSecondaryManagedObject() != null)
                this.getSecondaryManagedObject().fixUniqueNames(uniqueNameChangeHelper);
        }
        catch (Exception e) {
            logger.error("Error updating unique name for event secondary managed object", e);
        }

        uniqueNameChangeHelper.clearSeen();
    }

    /**
     * <code>execute</code> is called by the framework to execute this event.
     * The default implementation is not implemented and always throws.
     *
     * @throws EventExecuteStateException Always.
     */
    public int execute() throws EventExecuteStateException {
        throw new EventExecuteStateException(this, "Method execute() is not implemented");
    }

    /**
     * Returns the TaskSession the event was created in.
     * <br>hint: you can get the Task by calling <code>ts.getTask()</code>.
     *
     * @return TaskSession
     */
    public TaskSession getTaskSession() {
        // Loaded lazily by parent id from the live or archive provider. On failure null is
        // returned, and the next call tries again.
        if (this._taskSession == null) {
            // instantiate the lightweight TaskSession.
            try {
                _taskSession = getPersistenceProvider().getTaskSession(
                        _parentId);
            } catch (Exception ex) {
                logger.error("Failed to get task session " + _parentId, ex);
            }
        }
        return this._taskSession;
    }

    /**
     * Get the raw _taskSession member variable. This is primarily present
     * for serialization purposes. Most consumers of events should use getTaskSession
     * which will attempt to load and return the task session if it is null.
     *
     * @return The raw TaskSession member variable.
     */
    public TaskSession checkTaskSession() {
        return this._taskSession;
    }

    public void setTaskSession(TaskSession ts)
            throws Exception {
        _taskSession = ts;
    }

    /**
     ** Returns the Session Id of the TaskSession that can be
     ** looked up with the PersisenceProvider to get complete TaskSession.
     **/
    public String getParentSessionId() {
        return this._parentId;
    }

    /**
     ** Returns the Event Id of this Event.
     **/
    public String getEventId() {
        return this._eventId;
    }

    /**
     ** Use this with care ... there can be side effects.
     **/
    public void setEventId(String id) {
        // Also hands the new id to the tracking map, so both stay in step.
        this._eventId = id;
        if(moChanges != null) {
            moChanges.setEventId(id);
        }
    }
    
    /**
     ** Returns the Task unique name, that can be used to lookup a Task.
     **/
    public String getTaskId() {
        return this._taskId;
    }

    /**
     ** Returns a reference to the Attributes that this object holds,
     ** the ACTUAL reference, not a copy.
     **/
    public Hashtable getAttributes() {
        // Changes made through the returned table bypass dirty tracking.
        return this._attributes;
    }


    /**
     ** Returns the name Of this Event.
     **/
    public String getEventName() {
        return this._name;
    }

    /**
     * Returns the localized name of this event.
     *
     * @return The localized name of this event.
     */
    public String getFriendlyName() {
        // The key is "imsevent." followed by the event name, so an event named MyEvent is looked
        // up as "imsevent.MyEvent".
        return getLocalizer().getLocalizedString("imsevent." + this.getEventName());
    }

    /**
     * Gets the specified attribute value.
     *
     * @param name The name of the attribute.
     * @return The value of the specified attribute, or null
     * if the attribute does not exist.
     */
    public String getAttribute(String name) {
        // The cast fails for non-String values such as the error collection. Use
        // getGenericAttributeValue for those.
        return (String) _attributes.get(name);
    }

    /**
     * sets the specified attribute value.
     *
     * @param name The name of the attribute.
     * @param value The value for the specified attribute name.
     */
    public void setAttribute(String name, String value) {
        // Hashtable rejects null names and values, so passing null throws before anything is
        // tracked.
        Object prevValue = _attributes.put(name, value);
        addAttributeToDirty(name, value, prevValue);
    }

    /**
     * sets the specified attribute value.
     *
     * @param name The name of the attribute.
     * @param value The value for the specified attribute name.
     */
    public void setAttribute(String name, Object value) {
        // Same tracking as the String overload. A Collection value is recorded as changed on every
        // call.
        Object prevValue = _attributes.put(name, value);
        addAttributeToDirty(name, value, prevValue);
    }

    /**
     * Removes attribute from _attributes table.
     *
     * @param name The name of the attribute.
     */
    public void removeAttribute(String name) {
        Object prevValue = _attributes.remove(name);
        removeAttributeFromDirty(name, prevValue);
    }

    /**
     * gets the Object value for the specified Attribute.
     */
    public Object getGenericAttributeValue(String name) {
        return _attributes.get(name);
    }

    public Organization getParentOrg()
            throws Exception {
        return null;
    }

    /**
     * All Event types that refers to exactly one ManagedObject will override this method and provide
     * the appropriate mapping for it.
     */
    public ManagedObject getPrimaryManagedObject() throws Exception {
        // The first matching interface wins. An event that is both a UserEvent and a GroupEvent
        // reports the user here and the group as its secondary object.
        if (this instanceof UserEvent) {
            return ((UserEvent) this).getUser();
        }
        else if (this instanceof GroupEvent) {
            return ((GroupEvent) this).getGroup();
        }
        else if (this instanceof OrganizationEvent) {
            return ((OrganizationEvent) this).getOrganization();
        }
        else if (this instanceof AccessRoleEvent) {
            return ((AccessRoleEvent) this).getAccessRole();
        }
        else if (this instanceof AccessTaskEvent) {
            return ((AccessTaskEvent) this).getAccessTask();
        }
        else if (this instanceof AdminRoleEvent) {
            return ((AdminRoleEvent) this).getAdminRole();
        }
        else if (this instanceof AdminTaskEvent) {
            return ((AdminTaskEvent) this).getAdminTask();
        }
        else if (this instanceof IdentityPolicySetEvent) {
            return ((IdentityPolicySetEvent) this).getIdentityPolicySet();
        }
        else if (this instanceof ProvisioningRoleEvent) {
            return ((ProvisioningRoleEvent) this).getProvisioningRole();
        } else if (this instanceof IdentityPolicySetEvent) {
            return ((IdentityPolicySetEvent) this).getIdentityPolicySet();
        } else if (this instanceof LogicalAttributeHandlerDefinitionEvent) {
            return ((LogicalAttributeHandlerDefinitionEvent) this)
                    .getLogicalAttributeHandlerDef();
        } else if (this instanceof PasswordPolicyEvent) {
            return ((PasswordPolicyEvent) this).getPasswordPolicy();
        }
        else
            return null;
    }

    /**
     * All Event types that refers to exactly two ManagedObjects will override this method and provide the appropriate
     * mapping for it.
     */
    public ManagedObject getSecondaryManagedObject() throws Exception {
        // Only user events that also relate a group or a role have a secondary object. Everything
        // else returns null.
        if (this instanceof GroupEvent && this instanceof UserEvent){
            return ((GroupEvent) this).getGroup();
        }
        else if (this instanceof AdminRoleEvent && this instanceof UserEvent) {
            return ((AdminRoleEvent) this).getAdminRole();
        }
        else if (this instanceof AccessRoleEvent && this instanceof UserEvent) {
            return ((AccessRoleEvent) this).getAccessRole();
        }
        else if (this instanceof ProvisioningRoleEvent && this instanceof UserEvent) {
            return ((ProvisioningRoleEvent) this).getProvisioningRole();
        }
        else
            return null;
    }

    /**
     * Tasks are audited as plain objects through TaskAuditAdapter, even when a secondary object
     * exists. Two objects are audited as a relationship, flagged as a removal for
     * RemoveResourceEvent. A single object is audited together with its parent organization, when
     * there is one.
     */
    public void extractAuditData(EnhancedAuditData data) throws Exception {

        ManagedObject primary = this.getPrimaryManagedObject();
        ManagedObject secondary = this.getSecondaryManagedObject();
        if(primary instanceof AccessTask || primary instanceof AdminTask) {
            data.addObject(
                primary.getFriendlyName(), 
                primary.getObjectType(),
                new TaskAuditAdapter((Task) primary)
            );
        } else if (primary != null && secondary != null) {
            boolean remove = (this instanceof RemoveResourceEvent);
            data.addRelationship(primary, secondary, remove);
        } else if(primary != null) {
            data.addManagedObject(primary);
            Organization parentOrg = this.getParentOrg();
            if(parentOrg != null) {
                data.addParentOrganization(parentOrg);
            }
        }

        if(this.isProvisionEvent()){
            // Provision events may carry extra audit data as a Hashtable under "ext_info". It is
            // added as a CUSTOM object named by its "ext_type" entry.
            Hashtable externalAuditInfo = (Hashtable) this.getGenericAttributeValue("ext_info");
            if (externalAuditInfo != null) {
                data.addObject(
                    (String) externalAuditInfo.get("ext_type"), 
                    ObjectType.CUSTOM, 
                    new HashtableAuditAdapter(null, externalAuditInfo)
                );
            }
        }

    }

    /**
     * sets the description for this event.
     */
    public void setDescription(String descr) {
        _description = descr;
    }

    /**
     * Sets a <code>Locale</code>-specific description of the event.
     *
     * @param key The resource key for the description message.
     * @param messageArgs The arguments for the message.
     */
    public void setLocalizedDescription(String key, Object[] messageArgs) {
        // NOTE: getLocalizer() returns the Localizer instance for the Event if set,
        // otherwise it returns the default Localizer.
        _description = getLocalizer().getFormattedString(key, messageArgs);
    }

    /**
     * Sets a <code>Locale</code>-specific description of the event.
     *
     * @param key The resource key for the description message.
     */
    public void setLocalizedDescription(String key) {
        _description = getLocalizer().getLocalizedString(key);
    }

    /**
     * Returns the description that was set via <code>setDescription</code>
     * or a default description if null.
     */
    public String getDescription() {
        // The generated text is cached in _description, so later addToDescription calls append to
        // it. The category follows the first match: task, provision, audit, primary, secondary.
        // Example: a primary event with id abc and no attached session gives "Primary Event. Event
        // ID [abc]". Any exception yields null and nothing is cached.
        try {
            if (_description != null) {
                return _description;
            }

            StringBuffer stb = new StringBuffer("");

            if (this instanceof IMTaskEvent) {
                stb.append("Task Event.");
            } else if (isProvisionEvent()) {
                stb.append("Provision Event.");
            } else if (isAuditEvent()) {
                stb.append("Audit Event.");
            } else if (isPrimaryEvent()) {
                stb.append("Primary Event.");
            } else if (isSecondaryEvent()) {
                stb.append("Secondary Event.");
            }

            stb.append(" Event ID [").append(this._eventId).append("]");

            // Uses only the attached session; none is loaded for this.
            if (_taskSession != null && _taskSession.getTask() != null) {
                stb.append(" Task ").append(OPEN_QUOTE).append(
                        _taskSession.getTask().getFriendlyName()).append(
                        CLOSING_QUOTE);
            }

            _description = stb.toString();
            return _description;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     ** Adds to the description.
     **/
    public String addToDescription(String msg) {
        // Parts are joined with ": ", so "A" then "B" gives "A: B". When no description is set
        // yet, the message becomes the description and the default one is never generated.
        if (this._description == null)
            this._description = msg;
        else
            this._description = this._description + ": " + msg;
        return this._description;
    }

    /**
     ** Get the id of the environment this event's task session was run in.
     **/
    public String getEnvironmentId() {
        return this._environmentID;
    }

    public String getApprovalStatus() {
        return this._approvalStatus;
    }

    public void setApprovalStatus(String status) {
        this._approvalStatus = status;
    }

    public Date getApprovalTime() {
        return this._approvalTimeStamp;
    }

    public String getApprovalTimeDisplay() throws Exception {
        // Formats with the thread's locale, not the event's _locale.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
                DateFormat.FULL, Localizer.getThreadLocale());
        return df.format(this.getApprovalTime());
    }

    public void setApprovalTime(Date stamp) {
        this._approvalTimeStamp = stamp;
    }

    public String getFinalStatus() {
        return this._finalStatus;
    }

    public void setFinalStatus(String status) {
        this._finalStatus = status;
    }

    public String getDecisionMaker() {
        return this._decisionMaker;
    }

    public void setDecisionMaker(String name) {
        this._decisionMaker = name;
    }

    /**
     ** who made request to perform this task
     **/
    public String getAdminName() {
        return this._initiatedBy;
    }

    public String getOrgName() {
        return this._initiatedWhere;
    }

    /**
     ** original task create time
     **/
    public Date getCreateTime() {
        return this._createTimeStamp;
    }

    public String getCreateTimeDisplay() throws Exception {
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
                DateFormat.FULL, Localizer.getThreadLocale());
        return df.format(this.getCreateTime());
    }

    public Date getLastUpdateTime() {
        return this._lastUpdateTimeStamp;
    }

    public String getLastUpdateTimeDisplay() throws Exception {
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
                DateFormat.FULL, Localizer.getThreadLocale());
        return df.format(this.getLastUpdateTime());
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        _lastUpdateTimeStamp = lastUpdateTime;
    }

    /**
     * The state lives in the "status" attribute, which writeObject leaves out of the stream, so it
     * is null right after deserialization.
     */
    public IMSState getState() {
        String stateStr = getAttribute("status");
        if (stateStr == null) {
            return null;
        }
        return IMSState.fromString(stateStr);
    }

    /**
     * Changes to "status" are never recorded as dirty.
     */
    public void setState(IMSState state) {
        setAttribute("status", state.toString());
    }

    // ------------------------------------------------------------------------------
    // serialization access
    // ------------------------------------------------------------------------------
    private void writeObject(ObjectOutputStream out)
            throws IOException {

        logger.info("Serializing IMSEvent " + _name);
        // Computed once by reflection and then cached. It is written with the event so readers of
        // the current layout need not compute it again.
        if (allMembersBasedObject == null) {
            allMembersBasedObject = isAllMembersBasedObject();
        }

        // status and next_state are kept out of the stream and put back below, so neither travels
        // with a serialized event. They are also never recorded as dirty.
        Object objNextState = _attributes.remove("next_state");
        Object objState = _attributes.remove("status");

        Map<String, String> eventAttributes = null;
        // For non-task events the keys in EVENT_ATTRIBUTES are left out of the stream. They are
        // put back as their toString() form, so a non-String value comes back as a String.
        if (!this.isTaskEvent()) {
            //If not a task event move special attributes out of _attributes
            eventAttributes = new HashMap(EVENT_ATTRIBUTES.size());
            for (String attrName : EVENT_ATTRIBUTES) {
                Object obj = _attributes.remove(attrName);
                if (obj != null) {
                    eventAttributes.put(attrName, obj.toString());
                }
            }
         }

        // The current version is always written, so an event read from an older layout is written
        // back in the 14.2 layout.
        if (!_version.equals(CURRENT_VERSION_FLOAT)) {
            _version = CURRENT_VERSION_FLOAT;
        }
        // The order of these writes is the current layout and must match the isCurrentVersion
        // branch of readObject field for field. The event id, description, category flags,
        // approval and workflow fields are not part of it.
        out.writeObject(_version);
        out.writeObject(_parentId);
        out.writeObject(_locale);
        out.writeObject(_taskId);
        out.writeObject(_name);
        out.writeObject(_attributes);
        out.writeObject(_environmentID);
        out.writeObject(_initiatedBy);
        out.writeObject(_initiatedWhere);
        out.writeObject(_createTimeStamp);
        out.writeObject(allMembersBasedObject);

        // Puts the stripped entries back so the live table matches its state before writing, apart
        // from special attributes now being Strings.
        if (eventAttributes != null) {
            _attributes.putAll(eventAttributes);
        }
        if (objNextState != null) {
            _attributes.put("next_state", objNextState);
        }
        if (objState != null) {
            _attributes.put("status", objState);
        }

        logger.info("Serialization done " + _name);

    }

    /**
     * Field initializers and constructors of this class do not run during deserialization. Every
     * field not read here keeps its Java default (null, false, 0), and transient fields start out
     * empty.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // markers for different version readers.
        logger.info("De - Serializing IMSEvent ");

        // A Float here is a version marker. Any other object means an unversioned stream whose
        // first object is the event id.
        Object firstObject = in.readObject();

        boolean unknownVersion = false;
        boolean isCurrentVersion = true;
        boolean is12_0Version = false;

        // 14.2 is the current layout. 12.0 goes straight on to the parent id. Any other version,
        // such as 8.0, stores the event id right after the marker.
        if (firstObject instanceof java.lang.Float) {
            _version = (Float) firstObject;
            if (_version.equals(new Float(VERSION_14_2)))
                isCurrentVersion = true;
            else {
                isCurrentVersion = false;
                if (_version.equals(new Float(VERSION_12_0)))
                    is12_0Version = true;
                else
                    _eventId = (String) in.readObject();
            }
        } else {
            // archaic version.
            isCurrentVersion = false;
            // Unversioned streams follow the 12.0 order after the parent id, with an int type code
            // where the locale, task id and name would be.
            unknownVersion = true;
            is12_0Version = true;
            _version = new Float(VERSION_12_0);
            _eventId = (String) firstObject;
        }

        _parentId = (String) in.readObject();

        // The current layout does not carry the event id, description, approval or workflow
        // fields, so those stay null or false after reading it.
        if (isCurrentVersion) {
            
            // Latest version of serialized event.
            _locale = (Locale) in.readObject();

            _taskId = (String) in.readObject();
            _name = (String) in.readObject();
            Hashtable attrs =  (Hashtable) in.readObject();
            
            // Null is the normal case here, because the field initializer does not run when
            // deserializing.
            if (_attributes == null) {
                _attributes = attrs;
            } else {
                _attributes.putAll(attrs);
            }
            _environmentID = (String) in.readObject();

            _initiatedBy = (String) in.readObject();
            _initiatedWhere = (String) in.readObject();
            _createTimeStamp = (Date) in.readObject();
            allMembersBasedObject = (Boolean) in.readObject();
        } else {
            // old style events are getting read in.
            if (unknownVersion) {
                // Only the type code is known for these streams. 2 marks a primary event, 4 a
                // secondary one, and any other value neither.
                int type = in.readInt();
                _locale = null;
                _provisionEvent = false;
                _primaryEvent = (type == 2);
                _secondaryEvent = (type == 4);
            } else {
                // normal reading of all fields.
                _locale = (Locale) in.readObject();
                // 8.0 streams carry the provision, primary and secondary flags right after the
                // locale.
                if (_version.equals(new Float(VERSION_8_0))) {
                    _version = new Float(CURRENT_VERSION);
                    _provisionEvent = in.readBoolean();
                    _primaryEvent = in.readBoolean();
                    _secondaryEvent = in.readBoolean();
                }
                _taskId = (String) in.readObject();
                _name = (String) in.readObject();
            }

            // a description is present unless this is the 12.0 layout.
            if (is12_0Version == false)
                _description = (String) in.readObject();

            // From here on the old layouts share one order. Unlike the current branch, the table
            // read here replaces _attributes.
            _attributes = (Hashtable) in.readObject();
            _environmentID = (String) in.readObject();

            _initiatedBy = (String) in.readObject();
            _initiatedWhere = (String) in.readObject();
            _createTimeStamp = (Date) in.readObject();

            _approvalStatus = (String) in.readObject();

            _finalStatus = (String) in.readObject();
            _decisionMaker = (String) in.readObject();
            _taskEventWorkflowApprovalProcess = (String) in.readObject();
            _taskEventWorkflow = in.readBoolean();

            Object temp = in.readObject();
            // A stored value whose string form is "NULL" counts as no approval time, the same as
            // null.
            _approvalTimeStamp = (temp == null || temp.toString().equals("NULL")) ? null
                    : (Date) temp;

            // task events outside the 12.0 layout also carry their task session.
            if (is12_0Version == false && isTaskEvent()) {
                // Old layouts other than 12.0 also store the task session for task events. It must
                // belong to this event's parent; otherwise reading fails with an IOException
                // carrying the message.
                try {
                    _taskSession = (TaskSession) in.readObject();
                    
                    if (!_taskSession.getTaskSessionId().equals(_parentId)) {
                        throw new Exception("Serialization Event ID mismatch.");
                    }
                } catch (Exception ex) {
                    throw new IOException(ex.getMessage());
                }
            }
            
            // Old layouts do not store this flag. Null makes the next writeObject compute it by
            // reflection.
            allMembersBasedObject = null;

        } // end old version of serialization read.

        // The dirty map is transient and not restored, so a deserialized event starts with no
        // recorded changes.
        _dirty = new ConcurrentHashMap<String, Object>();

        logger.info("De - Serialization done " + _name);
    }

    /**
     ** FOR INTERNAL USE ONLY.
     ** set the event as a provision event.
     **/
    public void setProvisionEvent(boolean flag) {
        _provisionEvent = flag;
    }

    public boolean isProvisionEvent() {
        return _provisionEvent;
    }

    /**
     ** FOR INTERNAL USE ONLY.
     ** set the event as a primary event.
     **/
    public void setPrimaryEvent(boolean flag) {
        _primaryEvent = flag;
    }

    public boolean isPrimaryEvent() {
        return _primaryEvent;
    }

    /**
     ** FOR INTERNAL USE ONLY.
     ** set the event as a secondary event.
     **/
    public void setSecondaryEvent(boolean flag) {
        _secondaryEvent = flag;
    }

    public boolean isSecondaryEvent() {
        return _secondaryEvent;
    }

    public boolean isAuditEvent() {
        return this instanceof AuditEvent;
    }

    /**
     * Returns true if this object is a IMTaskEvent subclass.
     *
     * @return true if this object is a IMTaskEvent subclass; false otherwise.
     */
    public boolean isTaskEvent() {
        return this instanceof IMTaskEvent;
    }

    /**
     * Gets the <code>Locale</code> instance associated with this event. The
     * <code>Locale</code> is set when the event is created.
     *
     * @return The <code>Locale</code> instance associated with this event.
     */
    public Locale getLocale() {
        return _locale;
    }

    /**
     * Gets the Localizer instance for this event. If the <code>Localizer</code>
     * instance has not been set, then this method will return the default
     * Localizer.
     *
     * @return The Localizer instance for this event.
     */
    protected Localizer getLocalizer() {
        // Resolved once and then cached. The resource bundle named by the event definition is used
        // when there is one, otherwise the default; both use the event's locale.
        if (_localizer == null) {
            EventService es = InternalServiceAccessor.getEventService();
            EventDefinition ed = es.findEventDefinitionByName(this
                    .getEventName());

            if (ed != null && ed.getResourceBundleName() != null) {
                _localizer = Localizer.getInstance(this._locale, ed
                        .getResourceBundleName());
            } else {
                _localizer = Localizer.getInstance(this._locale);
            }
        }

        return _localizer;
    }

    /**
     * Boolean check to find out whether a task event is "user" generated or "system-generated",
     * based on the SYSTEM_GENERATED attribute.
     */
    public boolean isSystemGenerated() {
        boolean result = false;

        // Compared case-insensitively, so "TRUE" and "true" both count. Any other value, or no
        // value, means user generated.
        String isSystemgenerated = (String) _attributes.get(SYSTEM_GENERATED);
        if (isSystemgenerated != null)
            if (Boolean.TRUE.toString().equalsIgnoreCase(isSystemgenerated))
                result = true;

        return result;
    }

    public ChangeActionSource getSourceType() {
        ChangeActionSource source = null;
        // The source type, id and name are only returned for system-generated events; all others
        // get null.
        if (this.isSystemGenerated()) {
            String changeAction = (String) _attributes
                    .get(CHANGE_ACTION);
            source = ChangeActionSource.fromString(changeAction);
        }
        return source;
    }

    public String getSourceID() {
        String sourceId = null;
        if (this.isSystemGenerated()) {
            sourceId = (String) _attributes.get(SOURCE_UNIQUE_ID);
        }
        return sourceId;
    }

    public String getSourceName() {
        String sourceName = null;
        if (this.isSystemGenerated()) {
            sourceName = (String) _attributes.get(SOURCE_NAME);
        }
        return sourceName;
    }

    public TaskErrorCollection getErrorCollection() {
        return getErrorCollection(true);
    }

    public TaskErrorCollection getErrorCollection(boolean createIfNecessary) {
        TaskErrorCollection tec = (TaskErrorCollection) _attributes
                .get(TASK_ERROR_COLLECTION);

        if (tec == null && createIfNecessary) {
            tec = new com.talbevel.ims.task.TaskErrorCollection();
            // Stored straight into the table, so creating it does not mark the event dirty.
            _attributes.put(TASK_ERROR_COLLECTION, tec);
        }

        return tec;
    }

    /**
     * Returns the list of active connections at the start of the task
     * to see any AdministratorContext modifications to this task.
     *
     * @return List containing <code>String</code> objects that represent the
     * 	        active connections. If no context was available, return null.
     */
    public List getAdministratorContextActiveConnections() {
        // Set only when initializeEvent found connections; null otherwise.
        return (List) _attributes.get(ADMINISTRATOR_CONTEXT);
    }

    public boolean isBeforeState() {
        return this._isBeforeState;
    }

    public boolean isAfterState() {
        return this._isAfterState;
    }

    /**
     * Before and after states exclude each other, and both are false until one of them is set.
     */
    public void setBeforeState() {
        this._isBeforeState = true;
        this._isAfterState = false;
    }

    public void setAfterState() {
        this._isBeforeState = false;
        this._isAfterState = true;
    }

    private void setAdministratorContextActiveConnections(List connections) {
        _attributes.put(ADMINISTRATOR_CONTEXT, connections);
    }

    /**
     * Archived events can never be cancelled. The task state is read straight from the live
     * persistence provider, and a completed or audited task blocks the event whatever its own
     * state.
     */
    public boolean canCancel()
            throws Exception {
        // if archived, then this event has been moved
        if (archived) {
            return false;
        }

        // use the persistence provider directly to avoid the need to load
        // the task session and check whether the overall task is in progress
        IMSState taskState = PersistenceProviderFactory
                .getPersistenceProvider(_environmentID).getTaskEventState(
                        _parentId);

        // check the state of this event
        IMSState eventState = getState();

        // if the task has been completed or is being audited, then events
        // cannot be canceled
        if (taskState == IMSState.COMPLETED
                || taskState == IMSState.AUDIT) {
            return false;
        }

        // events in any of these states may be canceled
        if (eventState == IMSState.INITIAL
                || eventState == IMSState.SCHEDULED
                || eventState == IMSState.PENDING) {
            return true;
        }

        return false;
    }

    public boolean cancel()
            throws Exception {
        return InternalServiceAccessor.getEventService().cancelEvent(this);
    }

    /**
     * Same checks as canCancel, but only PENDING and INITIAL events qualify. SCHEDULED events
     * cannot be rejected.
     */
    public boolean canReject()
            throws Exception {
        // if archived, then this event has been moved
        if (archived) {
            return false;
        }

        // use the persistence provider directly to avoid the need to load
        // the task session and check whether the overall task is in progress
        IMSState taskState = PersistenceProviderFactory
                .getPersistenceProvider(_environmentID).getTaskEventState(
                        _parentId);

        // check the state of this event
        IMSState eventState = getState();

        // if the task has been completed or is being audited, then events
        // cannot be rejected
        if (taskState == IMSState.COMPLETED
                || taskState == IMSState.AUDIT) {
            return false;
        }

        // events in any of these states may be rejected
        if (eventState == IMSState.PENDING
                || eventState == IMSState.INITIAL) {
            return true;
        }

        return false;
    }

    public boolean reject()
            throws Exception {
        return InternalServiceAccessor.getEventService().rejectEvent(this);
    }

    /**
     * A task in COMPLETED or AUDIT blocks any retry. After that, COMPLETED, NOT_COMPLETE and
     * PARTIAL_COMPLETE events are refused, PROV_PENDING is accepted, and any other event must be
     * in a final state.
     */
    public boolean canRetry()
            throws Exception {
        // if archived, then this event has been moved
        if (archived) {
            return false;
        }

        // use the persistence provider directly to avoid the need to load
        // the task session and check whether the overall task is in progress
        IMSState taskState = PersistenceProviderFactory
                .getPersistenceProvider(_environmentID).getTaskEventState(
                        _parentId);

        // get the state of this event
        IMSState eventState = getState();

        // if the task has already been completed or has the audit process
        // kicked off, then this event cannot be retried
        if (taskState == IMSState.COMPLETED
                || taskState == IMSState.AUDIT) {
            return false;
        }

        // events in one of these states cannot be retried
        if (eventState == IMSState.COMPLETED
                || eventState == IMSState.NOT_COMPLETE
                || eventState == IMSState.PARTIAL_COMPLETE) {
            return false;
        }

        // provisioning events in pending provisioning state can be retried
        if (eventState == IMSState.PROV_PENDING) {
            return true;
        }

        // all other events can be retried if they are in a final state
        return eventState != null && eventState.isFinalState();
    }

    
    public boolean retry()
            throws Exception {
        return InternalServiceAccessor.getEventService().retryEvent(this);
    }

    /**
     * All of these must hold: the session can start, its pre_tasks_complete attribute is exactly
     * "true", secondary events also need primary_complete exactly "true", and the event is INITIAL
     * or SCHEDULED. These string checks are case-sensitive, unlike isSystemGenerated.
     */
    public boolean canStart()
            throws Exception {

        // May load the session from persistence.
        TaskSession ts = getTaskSession();
        if (!ts.canStart()) {
            return false;
        }

        // if prior events in the task haven't completed yet, then this event
        // cannot be started
        if (!"true".equals(ts.getAttribute("pre_tasks_complete"))) {
            return false;
        }

        // if this is a secondary event and the primary event(s) have not
        // completed yet, then this event cannot be started
        if (this.isSecondaryEvent()
                && !"true".equals(ts.getAttribute("primary_complete"))) {
            return false;
        }

        // in order to be started, the event must be either in INITIAL
        // or SCHEDULED state
        return getState() == IMSState.INITIAL
                || getState() == IMSState.SCHEDULED;
    }

    /**
    ** Returns whether the event references any user object.
    **/
    public static boolean isUserEvent(String evtId, String envOid) {
        // True when the stored event references at least one user. Any failure is logged and
        // reported as false.
        try {
            ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(envOid);
            PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(env);

            return pp.getEventObjectCount(evtId, ObjectType.USER) > 0;
        } catch (Exception e) {
            logger.error("", e);
            return false;
        }
    }

    /**
     * Returns the PersistenceProvider associated with this event's environment, or the
     * archive persistence provider if the event is archived.
     */
    protected PersistenceProvider getPersistenceProvider()
            throws Exception {
        // archived is transient, so a deserialized event uses the live provider until setArchived
        // is called again.
        if (this.archived) {
            return PersistenceProviderFactory
                    .getArchivePersistenceProvider(getEnvironmentId());
        } else {
            return PersistenceProviderFactory
                    .getPersistenceProvider(getEnvironmentId());
        }
    }

    /**
    ** Mark this event as having belonged to an archived task session
    **/
    public void setArchived() {
        this.archived = true;
    }

    public boolean isLongRunningEvent() {
        return false;
    }

    /**
    ** Not supported by the base event.
    **/
    public void addRelatedObject(ManagedObject relatedObject) {
        throw new UnsupportedOperationException("addRelatedObject is not implemented");
    }

    /**
    ** overridden by events that have a related object.
    **/
    public ManagedObject getRelatedObject() {
        return null;
    }

    public IMSState getOverriddenNextState() {
        return this.overriddenState;
    }

    /**
     * Held only in memory and never serialized.
     */
    public void overrideNextState(IMSState overriddenState) {
        this.overriddenState = overriddenState;
    }

    public void setObjChecksum(byte[] bytes) {
        this._objCheckSum = bytes;
    }

    public byte[] getObjChecksum() {
        return this._objCheckSum;
    }

    public void setPersisted() {
        this.persisted = true;
    }

    public boolean isPersisted() {
        return this.persisted;
    }

    public void setPrimaryObjectPersisted() {

        this.primaryObjectPersisted = true;
    }

    public boolean isPrimaryObjectPersisted() {
        return this.primaryObjectPersisted;
    }

    public void setSecondaryObjectPersisted() {
        this.secondaryObjectPersisted = true;
    }

    public boolean isSecondaryObjectPersisted() {
        return this.secondaryObjectPersisted;
    }

    public void setPriority(int value) {
        priority = value;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * A read list replaces the tracking map with one built from that list. A non-read list only
     * updates an existing map. A null list is ignored.
     */
    public void setBaseObjects(boolean read, List<BaseObject> list) {
        if (list != null) { 
            if (read) {
                moChanges = new ManagedObjectMap(this._name, this._eventId,
                        list);
            } else if(moChanges != null) {
                moChanges.setSerializedObjects(list);
            }
        }
    }

    /**
     * Records attribute changes since the last updateEventChanges. status and next_state never
     * count, matching writeObject, which leaves them out. A new key or a changed value is
     * recorded. A Collection is recorded even when equal, because the same instance may have been
     * changed in place.
     */
    private void addAttributeToDirty(String name, Object value, Object prevValue) {
        if (!name.equals("status") &&
                !name.equals("next_state") ) {
            if (prevValue != null) {
                if (!prevValue.equals(value) || value instanceof Collection) {
                    _dirty.put(name, value);
                }
            } else {
                _dirty.put(name, value);
            }
        }
    }

    /**
     * If the dirty map holds the very value being removed, the key was set since the last update
     * and its entry is simply dropped. Otherwise the key stays dirty with the removed value.
     * Example: setAttribute("a","x") then removeAttribute("a") leaves no entry for "a", while
     * removing an "a" that existed at the last update records "a" mapped to its old value.
     * Removing an absent key does nothing.
     */
    private void removeAttributeFromDirty(String name, Object prevValue) {
        if (!name.equals("status") &&
                !name.equals("next_state")) {

            if (prevValue != null) {
                Object val = _dirty.get(name);

                if (val != null && val.equals(prevValue)) {
                    _dirty.remove(name);
                }
                else {
                    _dirty.put(name, prevValue);
                }
            }
        }
    }

    /**
     * Non-task events are dirty as soon as any attribute outside EVENT_ATTRIBUTES changed. Changes
     * to those attributes alone do not count here. Task events skip this check.
     */
    public boolean isObjectDirty() {
        if (!this.isTaskEvent()) {
            // check for more interesting events than ones
            // containing only event attributes
            Set<String> keys = _dirty.keySet();
            for (String attrName : keys) {
                if (!EVENT_ATTRIBUTES.contains(attrName)) {
                    if (LOGGER_CHANGES.isTraceEnabled()) {
                        LOGGER_CHANGES
                            .trace(String
                                .format(this.getEventName()
                                    + ".isObjectDirty() [%s] _dirty: %s",
                                    this.getEventId(), _dirty.toString()));
                    }

                    return true;
                }
            }
        }

        // Unless the flag is Boolean.TRUE and a tracking map exists, the event counts as dirty.
        // Otherwise the tracked managed objects decide.
        if (!(allMembersBasedObject == Boolean.TRUE) || moChanges == null) {
            // If is not one of TMS Events or if moChanges was not yet
            // intialized than return true so event is serialized as before.
            return true;
        } else {
            return moChanges.hasValueChanged();
        }
    }

    /**
     * Returns whether managed objects referenced by the event
     * are being tracked.
     * 
     * @return true if the referenced managed objects are tracked
     */
    public boolean isTrackingChanges() {
        return moChanges != null;
    }

    /**
     * Updates the state of referenced objects and of the event
     */
    public void updateEventChanges() {
        // Clearing after the tracked objects are updated makes this point the new baseline for
        // isObjectDirty.
        if (moChanges != null) {
            moChanges.update();
        }

        _dirty.clear();
    }

    /**
     * Changes the shared static set for every event type and instance. The added keys are then
     * left out of serialized non-task events and ignored by isObjectDirty.
     */
    public static void addEventAttributes(List<String> attrs) {
        EVENT_ATTRIBUTES.addAll(attrs);
    }

    /**
     * Builds a JSON object from the EVENT_ATTRIBUTES keys present, with values in toString() form,
     * for example {"identity_policies_processed":"true"}. Returns null when none of the keys is
     * present.
     */
    public String getEventAttributes() {
        String ret = null;
        Map<String, String> attrs = new HashMap<String, String>(EVENT_ATTRIBUTES.size());

        for (String name : EVENT_ATTRIBUTES) {
            if (_attributes.containsKey(name)) {
                attrs.put(name, _attributes.get(name).toString());
            }
        }
        if (!attrs.isEmpty()) {
            GsonBuilder builder = new GsonBuilder();
            builder.disableHtmlEscaping(); // no need for html escaping
            Gson gson = builder.create();
            ret =  gson.toJson(attrs, Map.class);
        }

        return ret;
    }

    /**
     * Merges such a JSON object into the table, overwriting keys already present and without dirty
     * tracking. A null string does nothing.
     */
    public void setEventAttributes(String val) {
        if (val != null) {
            Gson gson = new Gson();
            Map<String, String> res = gson.fromJson(val, Map.class);
            if (_attributes == null) {
                _attributes = new Hashtable<String, String>(res);
            } else {
                _attributes.putAll(res);
            }
        }
    }

    public void setAllMembersBasedObject (boolean val) {
        allMembersBasedObject = val;
    }

    /**
     * True only when every instance field outside IMSEvent is transient, static or of a
     * ManagedObject type. Declared fields of the runtime class are checked first, then public
     * fields including inherited ones. Fields declared by IMSEvent itself are ignored.
     */
    private boolean isAllMembersBasedObject() {
        Class<?> thisClass = this.getClass();
        Field[] declFields = thisClass.getDeclaredFields();
        for (Field field : declFields) {
            if(!Modifier.isTransient(field.getModifiers())
                && !Modifier.isStatic(field.getModifiers())
                && !field.getDeclaringClass().equals(IMSEvent.class)
                && !ManagedObject.class.isAssignableFrom(field.getType())) {
                    LOGGER_CHANGES.debug("isAllMembersTrackable() " +
                            thisClass.getCanonicalName() + " DeclaredField [" +
                            field.getName() + "] is not ManagedObject");
                return Boolean.FALSE;
            }
        }
        Field[] fields = thisClass.getFields();
        for (Field field : fields) {
            if(!Modifier.isTransient(field.getModifiers())
                && !Modifier.isStatic(field.getModifiers())
                && !field.getDeclaringClass().equals(IMSEvent.class)
                && !ManagedObject.class.isAssignableFrom(field.getType())) {
                    LOGGER_CHANGES.debug("isAllMembersTrackable() " +
                            thisClass.getCanonicalName() + " Field [" +
                            field.getName() + "] is not ManagedObject");
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }
}
// end class IMSEvent
