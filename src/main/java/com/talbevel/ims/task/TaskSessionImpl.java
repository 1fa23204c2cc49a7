package com.talbevel.ims.task;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talbevel.idmutils.Localizer;
import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.EventContext;
import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.ext.EventDefinition;
import com.talbevel.imapi.impl.EventContextImpl;
import com.talbevel.imapi.impl.TabHandlerContextImpl;
import com.talbevel.imapi.impl.TabHandlerMetaDataContextImpl;
import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.bootstrap.EventService;
import com.talbevel.ims.businessprocess.BLTHTaskHandler;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.TaskService;
import com.talbevel.ims.businessprocess.WorkflowUser;
import com.talbevel.ims.events.GenericWorkItemEvent;
import com.talbevel.ims.events.IMTaskEvent;
import com.talbevel.ims.events.SetPrimaryObjectAuditEvent;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.exception.NoSubjectException;
import com.talbevel.ims.exception.NotAuthorizedException;
import com.talbevel.ims.exception.NotAuthorizedSubjectException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.exception.WrongSubjectException;
import com.talbevel.ims.persistence.Lock;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.schedule.SchedulerHelper;
import com.talbevel.ims.schedule.SchedulingInfo;
import com.talbevel.ims.statusDetail.RuntimeStatusDetail;
import com.talbevel.ims.tabhandlers.ErrorLevel;
import com.talbevel.ims.tabhandlers.ProcessStep;
import com.talbevel.ims.tabhandlers.SearchHandler;
import com.talbevel.ims.tabhandlers.TabHandler;
import com.talbevel.ims.tabhandlers.TabHandlerHelper;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.ims.util.SubjectCreator;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.BindingRelationship;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Relationship;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.metadata.Tab;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.provider.RelationshipProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.RelationshipActionType;
import com.talbevel.llsdk6.imsapi.utility.AdministratorContext;
import com.talbevel.llsdk6.imsapi.utility.SubmitWFActionButton;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.llsdk6.imsimpl.BaseObject;
import com.talbevel.llsdk6.imsimpl.connectionmgr.ConnectionManagedObject;
import com.talbevel.llsdk6.imsimpl.managedobject.TaskImpl;
import com.talbevel.llsdk6.imsimpl.managedobject.UniqueNameChangeHelper;
import com.talbevel.llsdk6.imsimpl.utility.InstanceCache;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * This class stores information about tasks that are running or have been
 * started to run. For a given task being processed one needs to make resources
 * (md, tab definitions) available.
 */
public class TaskSessionImpl implements TaskSession, AttributeNames {

	private static final String TRACK_TASK_STATUS_NOTIFICATIONS = "TrackTaskStatusNotifications";
	static final long serialVersionUID = 7852971230465014648L;

	/**
	 * Message key used for the warning raised when a subject's object no longer exists.
	 */
	protected static final String NO_SUBJECT_DETAILED_EXCEPION_KEY = "3403";

	static {
		// These names are kept out of the serialized attribute table and carried through
		// getTsAttributes. The sets are static, so names added later apply to every session.
		TS_ATTRIBUTES.add("NoResetPasswordEvent");
		TS_ATTRIBUTES.addAll(Arrays.asList("submitted", "audited",
				"approved", "pre_tasks_complete",
				"primary_complete", "post"));
	}

	/**
	 * Adds the task session attributes from the list. These attribudes will be
	 * saved into the database and restore on task session read from the
	 * persistence.
	 * 
	 * @param attrs
	 *            the attributes names to add
	 */
	public static void addTaskSessionAttributes(List<String> attrs) {
		TS_ATTRIBUTES.addAll(attrs);
	}

	/**
	 * Adds the task event attributes from the list. These attribudes will be
	 * saved into the database and restore on task session read from the
	 * persistence.
	 * 
	 * @param attrs
	 *            the attributes names to add
	 */
	public static void addTaskEventAttributes(List<String> attrs) {
		TASKEVENT_ATTRIBUTES.addAll(attrs);
	}

	private static final Logger logger = Logger
			.getLogger("ims.tmt.TaskSessionImpl");

	/**
	 * Enables event generation for unknown objects.
	 */
	public static final String GENERATE_EVENTS_FOR_UNKNOWN_OBJECTS = "GenerateEventsForUnknownObjects";

	/**
	 * The external task property.
	 */
	public static final String EXTERNAL_TASK = "ExternalTask";

	/**
	 * The external task with no target managed object property.
	 */
	public static final String EXTERNAL_NO_MOBJ = "ExternalNoManagedObject";

	/**
	 * The property that provides notification set.
	 */
	public static final String NOTIFICATION = "Notification";

	/**
	 * The logging category for task locking
	 */
	public static final String LOG_CATEGORY_TASK_LOCKING = "tmt.taskLocking";

	/**
	 * Prefix for per-subject flush flags.
	 */
	private static final String ATTRIBUTE_FLUSHUSER_PREFIX = "FLUSHUSER-";
	/**
	 * The admin property name
	 */
	public static final String SMTRANSACTIONID = "SMTRANSACTIONID";

	/**
	 * The maximum size for session IDs.
	 */
	protected static final int SESSION_ID_SIZELIMIT = 50;

	/**
	 * The prefix that is used to instantiate task properties.
	 */
	public static final String TASK_CONFIG_EVENT_PROPERTY_PREFIX = "eventproperty.";

	public static final String AUDIT_VIEW_TASK = "AuditViewTask";

	protected String _sessionID;
	protected String _envOID;
	protected String _envFriendlyName;

	/**
	 * A collection of data specific to the task being managed.
	 */
	protected Hashtable _attributes = null;

	/**
	 * A collection of transient data specific to the task being managed.
	 */
	protected transient Hashtable _transient_attributes = null;

	/**
	 * Contains the hash table of raw data (key/values) from the construction of
	 * a session.
	 */
	protected Hashtable _smData = new Hashtable();


	/**
	 * The locale to use for this task session.
	 */
	protected Locale _locale;

	/**
	 * The submitted RSD information
	 */
	protected transient Map _submitRSDs = new HashMap();


	/**
	 * The cooperating tab map. The Key is the objectName. The value is a vector
	 * of TabHandlers that are managing this specific 'set' of properties on
	 * different instances.
	 */
	private transient Map _cooperatingTabMap = new HashMap();

	protected EventQueueCollection _events = null;

	/**
	 * A collection of events in the events table of the persistence provider.
	 */
	protected transient EventQueueCollection _dbEventCache = new EventQueueCollection();

	/**
	 * Indicates if the _dbEventCache contains current data.
	 */
	protected transient boolean _useDbEventCache = false;

	/**
	 * The time this task session was created.
	 */
	protected Date _creationDate = new Date();

	/**
	 * The contextual information about the task being managed.
	 */
	protected TSContext _tsContext = null;

	/**
	 * Contains any error messages that occured in the tasks managment.
	 */
	private transient TaskErrorCollection _errors = null;

	/**
	 * Contains any error messages that occured in the tasks managment and
	 * queries to the persistence providers.
	 */
	protected transient TaskErrorCollection _tec = null;

	/**
	 * the primary instance of the search handler managed by the task.
	 */
	protected transient SearchHandler _primarySearchHandler = null;

	/**
	 * the instance of the Workflow Event managed by the task
	 */
	protected transient IMSEvent _wfEvent = null;

	/**
	 * the instance of the task event managed by the task
	 */
	protected transient IMTaskEvent _taskEvent = null;

	/**
	 * the instance of the subjects tabs (used only with tasks)
	 */
	protected transient Vector _subjectTabs = null;

	/**
	 * a list of subject tabs to be removed
	 */
	protected transient Vector _subjectTabsToBeRemoved = new Vector();

	/**
	 * the instance of the subjects (used only with tasks)
	 */
	protected Vector _subjects = null;

	protected transient Hashtable _responseMessages = new Hashtable();

	/**
	 * The cache for tasks at each task stage.
	 */
	protected transient Hashtable _taskBlths = new Hashtable();


	/**
	 * Indicates whether or not primary event geenration is enabled.
	 */
	private transient boolean primaryEventGenerationEnabled = false;

	/**
	 * Indicates whether or not event geenration is enabled.
	 */
	private transient boolean enableEventGeneration = false;
	private boolean subjectSet = false;

	private transient TaskSession initiatorTaskSession = null;

	/**
	 * Kept so the initiator can be found again after serialization; the session reference itself
	 * is transient.
	 */
	private String initiatorTaskSessionID = null;

	// Task identifier with the parent task session. A Notify tag is set in the
	// tab properties panel of the nested task. IMS will use this value to
	// identify the corresponding tab on the parent task session and the
	// all the methods defined on tab handler are called.
	private String notifyTag = null;

	// Nesting type of this task session: 1 for prerequisite, 2 for post
	// processing, 0 otherwise.
	private transient int nestingType = 0;

	// Stores tasks that will run as prerequisite and therefore complete before
	// this task starts.
	private transient List preNestedTaskSessions = new Vector();
	private transient List preNestedTaskSessionIDs = new Vector();

	private transient List postNestedTaskSessions = new Vector();
	private transient List postNestedTaskSessionIDs = new Vector();

	// Stores tasks that are are run as children of this task. This does not
	// include prerequisite or post processing tasks.
	private transient List immediateNestedTaskSessionIDs = new Vector();

	private transient List immediateNestedTaskSessions = null;

	private transient boolean dirty = false;

	/**
	 * Attribute names changed since the last setDirty(false), with their new value or, for
	 * removals, the removed value.
	 */
	protected transient ConcurrentHashMap<String, Object> _dirtyHM = new ConcurrentHashMap<String, Object>();

	protected static final String CURRENT_VERSION = "12.0";

	private static final String IMPERSONATION_STATUS = "IMPERSONATION_STATUS";
	private static final String IMPERSONATION_DATA = "IMPERSONATION_DATA";

	private Float version = new Float(CURRENT_VERSION);

	private transient int _priority = 0;

	protected String _seqID;
	/**
	 * The handlers to work with the tab properties and tab definition. the
	 * handlers are immidiatly set to the TaskSession Defines how this
	 * properties screen is to behave. This collection matches up with the
	 * tabDefinitions, orderred in the same manner.
	 */
	protected TabHandlerCollection _tabHandlers = null;

	/**
	 * Event id mapped to the primary object's unique name before persisting, used to detect
	 * renames.
	 */
	private Map eventObjects = new HashMap();

	private UniqueNameChangeHelper uniqueNameChangeHelper = new UniqueNameChangeHelper();

	private transient boolean archived = false;

	private transient boolean keepExistingEvents = false;

	private transient boolean auditTask = false;

	private transient boolean setSubjectFromCtor = false;
	// set privileged task
	protected boolean _isImpersonated = false;

	private transient ImsEnvironment imsEnv = null;

	@Override
	public String getTaskSessionId() {
		return _sessionID;
	}

	@Override
	public Date getCreationTime() throws Exception {
		return _creationDate;
	}

	@Override
	public String getCreationTimeDisplay() throws Exception {
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.FULL, Localizer.getThreadLocale());
		return df.format(getCreationTime());
	}

	@Override
	public User getAdministrator() throws Exception {
		return _tsContext.getAdministrator();
	}

	@Override
	public AdminTask getTask() {
		return _tsContext.getTask();
	}

	@Override
	public Vector getTabHandlers() throws Exception {
		return _tabHandlers != null ? _tabHandlers.getTabHandlers()
				: new Vector();
	}


	@Override
	public TabHandler getTabHandler(String tagName) throws Exception {
		return _tabHandlers != null ? _tabHandlers.getTabHandler(tagName)
				: null;
	}

	@Override
	public TabHandlerCollection getTabHandlerCollection() throws Exception {
		return _tabHandlers;
	}

	private void clearTabHandlerCollection() {
		_tabHandlers = null;
	}

	/**
	 * Values are cast to String, so names holding other types, such as the impersonation or
	 * tracking flags, must be read through getAttributeValue.
	 */
	@Override
	public String getAttribute(String attributeName) {
		if (_attributes.containsKey(attributeName)) {
			return (String) _attributes.get(attributeName);
		}
		return null;
	}
	
	@Override
	public Hashtable getAttributes() throws Exception {
		return _attributes;
	}

	@Override
	public Object getAttributeValue(String attributeName)
			throws AttributeNotPresentException, Exception {
		if (_attributes.containsKey(attributeName)) {
			return _attributes.get(attributeName);
		}
		throw new AttributeNotPresentException(attributeName);
	}

	@Override
	public String getTaskStatus() throws Exception {
		return EventHelper.mapState(getState().toInt());
	}

	/**
	 * A transient "status" attribute short-circuits the lookup without loading the task event.
	 * When it is absent, the task event is loaded and cached. Persistence is asked directly only
	 * if no task event is available.
	 */
	@Override
	public IMSState getState() throws Exception {
		IMSState state = null;
		if (_taskEvent == null) {
			String strState = (String) getTransientAttribute("status");
			if (strState != null) {
				state = IMSState.fromString(strState);
			} else {
				getTaskEvent();
			}
		}
		if (state == null) {
			if (_taskEvent != null) {
				state = _taskEvent.getState();
			} else {
				state = getPersistenceProvider().getTaskEventState(
						getTaskSessionId());
			}
		}
		return state;
	}

	/**
	 * A change is recorded when the key is new, when the value differs by equals(), or when the
	 * value is any Collection, since a collection changed in place still equals itself. Hashtable
	 * rejects null, so a null value throws.
	 */
	@Override
	public void setAttribute(String attributeName, Object attributeValue) {
		Object prevObj = _attributes.put(attributeName, attributeValue);
		if (prevObj == null || !prevObj.equals(attributeValue)
				|| attributeValue instanceof Collection) {
			_dirtyHM.put(attributeName, attributeValue);
		}
	}

	/**
	 * If the change map already holds this same value, the pending change is dropped, so a set
	 * followed by a remove leaves nothing dirty. Otherwise the removed value is recorded under the
	 * name, so isDirty reports the removal.
	 */
	public Object removeAttribute(String attributeName) {
		Object retObj = _attributes.remove(attributeName);
		if (retObj != null) {
			Object val = _dirtyHM.get(attributeName);
			if (val != null && val.equals(retObj)) {
				_dirtyHM.remove(attributeName);
			} else {
				_dirtyHM.put(attributeName, retObj);
			}
		}
		return retObj;
	}

	/**
	 * Sets an attribute into the _transient_attributes hashtable.
	 * 
	 * @param attributeName
	 *            the attribute to set.
	 * @param value
	 *            the value of the attribute to set.
	 */
	@Override
	public void setTransientAttribute(String attributeName, Object value) {
		if (_transient_attributes == null) {
			_transient_attributes = new Hashtable();
		}
		_transient_attributes.put(attributeName, value);
	}

	/**
	 * Get an attribute from the _transient_attributes hashtable.
	 * 
	 * @param attributeName
	 *            the attribute name. the value to get.
	 */
	@Override
	public Object getTransientAttribute(String attributeName) {
		if (_transient_attributes == null) {
			return null;
		}
		return _transient_attributes.get(attributeName);
	}

	/**
	 * Remove an object from the _transient_attributes.
	 * 
	 * @param attributeName
	 *            the object to remove.
	 */
	@Override
	public void removeTransientAttribute(String attributeName) {
		if (_transient_attributes != null) {
			_transient_attributes.remove(attributeName);
		}
	}


	/**
	 * The public method to update the data in the tab handlers. The tab handler
	 * identified by the tag updates its data.
	 * 
	 * @param tag
	 *            The tag identifying the specific tab.
	 * @param data
	 *            The hash map of raw data.
	 */
	@Override
	public void updateRawData(String tag, HashMap data)
			throws TabNotFoundException, TabDataNotFoundException, Exception {

		if (_tabHandlers != null) {
			TabHandler tab = _tabHandlers.getTabHandler(tag);
			tab.updateRawData(data);
		}
	}

	/**
	 * Returns the task session context.
	 * 
	 * @return
	 * @throws Exception
	 */
	@Override
	public TSContext getTSContext() throws Exception {
		return _tsContext;
	}

	/**
	 * Sets an existing object to be worked on by the task.
	 * 
	 * @param mObj
	 *            The ManagedObject to assign to this task.
	 */
	@Override
	public void setSubject(ManagedObject mObj) throws NoSubjectException,
			WrongSubjectException, NotAuthorizedSubjectException, Exception {
		if (!getTabHandlers().isEmpty()) {
			return;
		}
		// a single subject is invalid for delete and multi modify tasks
		if (mObj.getObjectType() != ObjectType.NONE
				&& (_tsContext.getTask().getActionType() == ActionType.DELETE || _tsContext
						.getTask().getActionType() == ActionType.MULTIMODIFY)) {
			throw new NoSubjectException(_tsContext.getTask().getFriendlyName());
		}
		// The subject must be in the context before createTabHandlers, which adds its attribute
		// rights.
		_tsContext.setSubject(mObj);

		createTabHandlers();
		fireSetSubject();
		extractDescription();
		saveTsInAuditState();
		subjectSet = true;
	}

	/**
	 * Allow task to omit subject if necessary
	 */
	@Override
	public void setSubject() throws NoSubjectException, WrongSubjectException,
			NotAuthorizedSubjectException, Exception {
		if (!getTabHandlers().isEmpty()) {
			return;
		}
		ManagedObject subject = SubjectCreator.createEmptySubject(getTask(),
				getIMSEnvironment());
		if (subject != null) {
			setSubject(subject);
		} else {
			createTabHandlers();
			fireSetSubject();
		}
		subjectSet = true;
	}

	public void fireSetSubject() throws Exception {

		ManagedObject subject = getSubject();
		if (subject != null) {
			processAuditingEvent();

			// invoke BLTH set subject event
			evaluateBLTH(2);
			extractDescription();
		}
		subjectSet = true;
	}

	/**
	 * Audits the subject of the task. For view tasks an event is created from
	 * the event definition for the VIEW action and the subject's object type;
	 * otherwise a set primary object audit event is created for the subject or
	 * for each of the subjects.
	 * 
	 * @throws Exception
	 */
	protected void processAuditingEvent() throws Exception {
		// View tasks audit one event built from the VIEW definition. Other tasks audit the subject
		// when it has a non-empty name, and otherwise audit every entry of the subjects list in
		// one batch.
		ManagedObject mObj = _tsContext.getSubject();

		if (_tsContext.getTask().getActionType() == ActionType.VIEW) {
			logger.debug("Generating an ViewEvent for task "
					+ getTask().getFriendlyName() + " on subject "
					+ _tsContext.getSubject());
			if (mObj == null) {
				return;
			}
			EventService eventService = InternalServiceAccessor
					.getEventService();

			EventDefinition eventDef = eventService.findEventDefinition(
					ActionType.VIEW, mObj.getObjectType());
			AuditEvent event = (AuditEvent) eventService.createEvent(this,
					eventDef.getEventName(), mObj);
			if (event != null) {
				auditEvent(event);
			}
		} else if (mObj != null && mObj.getFriendlyName().length() > 0 ) {
			AuditEvent auEvent = new SetPrimaryObjectAuditEvent(this, mObj);
			auditEvent(auEvent);

		} else if (_subjects != null) {
			Vector collectedEvents = new Vector();
			for (int inx = 0; inx < _subjects.size(); inx++) {
				AuditEvent auEvent = new SetPrimaryObjectAuditEvent(this,
						(ManagedObject) _subjects.get(inx));
				collectedEvents.add(auEvent);
			}
			auditEvents(collectedEvents);
		}
	}

	@Override
	public ManagedObject getSubject() {
		return _tsContext.getSubject();
	}

	@Override
	public Vector getSubjects() {
		return _subjects;
	}

	@Override
	public void enqueuePrimaryEvent(IMEvent event) throws Exception {
		((IMSEvent) event).setPrimaryEvent(true);
		// add prim event to in memory like secondaries
		// don't process until run time
		_events.addPrimaryEvent(event);
	}

	/**
	 * If the session was already submitted, the event is processed at once instead of waiting in
	 * the queue.
	 */
	@Override
	public void enqueueSecondaryEvent(IMEvent event) throws Exception {
		((IMSEvent) event).setSecondaryEvent(true);
		// If a submit has already occurred then we are running in an
		// approval task and subsequent events will be processed
		// immediately.
		if ("true".equals(getAttribute("submitted"))
				&& event instanceof IMSEvent) {
			processEnqueuedEvent(event);
		}
		else {
			_events.addSecondaryEvent(event);
		}
	}

	/**
	 * new Boolean(String) is true only for "true" in any case, so a missing cancellation_requested
	 * attribute means not cancelled. Once primary_complete is "true", the event starts at once.
	 * Otherwise it is saved in its status state, INITIAL when none is set, to wait.
	 */
	protected void processEnqueuedEvent(IMEvent event) throws Exception {
		IMSEvent theEvent = (IMSEvent) event;
		if ((new Boolean(getTaskEvent().getAttribute("cancellation_requested")))
				.booleanValue()) {
			theEvent.setAttribute("status", "Cancelled");
		}
		if ("true".equals(getAttribute("primary_complete"))) {
			logger.info("The primary event has completed so start secondary event right away");

			PersistenceProviderFactory.getPersistenceProvider(
					theEvent.getEnvironmentId()).startEvent(theEvent,
					getPriority());
		} else {
			String state = theEvent
					.getAttribute("status");
			IMSState stateObj = state == null ? IMSState.INITIAL : IMSState
					.fromString(state);
			PersistenceProviderFactory.getPersistenceProvider(
					theEvent.getEnvironmentId()).saveObject(theEvent, stateObj,
							theEvent.getEventId());
		}
	}

	@Override
	public EventQueueCollection getInMemoryEventCollection() {
		return _events;
	}

	private void clearInMemoryEventCollection() {
		_events = null;
	}

	/**
	 * Clears the event database cache. <br>
	 * NOTES: It should be convenient to be able to call this method for testing
	 * purposes.
	 */
	@Override
	public void clearDbEventCache() {
		_useDbEventCache = false;
	}
	
	
	/**
	 * The cache flag is set before loading. A failed load therefore leaves an empty cache marked
	 * valid until clearDbEventCache is called.
	 */
	@Override
	public EventQueueCollection getEventCollection() throws Exception {
		if (!_useDbEventCache) {
			logger.debug("TaskSessionImpl: Populating event cache from database.");
			_useDbEventCache = true;
			_dbEventCache = new EventQueueCollection();
			try {
				String envOid = getIMSEnvironment();
				PersistenceProvider pp = PersistenceProviderFactory
						.getPersistenceProvider(envOid);
				List<IMSEvent> events = pp.getTaskSessionEventList(getTaskSessionId());
				for(IMSEvent event : events){
					_dbEventCache.addEvent(event);
				}
			} catch (Exception e) {
				logger.debug("", e);
			}
		}

		return _dbEventCache;
	}

	/**
	 * The task event is cached after the first load. Both it and its attributes are bound back to
	 * this session.
	 */
	@Override
	public IMTaskEvent getTaskEvent() throws Exception {
		if (_taskEvent == null) {
			// a submit result of 2 requires a full query of the task event
			// from the database
			Object submitRes = getTransientAttribute("SUBMIT_RESULT");

			if (submitRes != null && ((Integer) submitRes).intValue() == 2) {
				_taskEvent = (IMTaskEvent) getPersistenceProvider()
						.queryEvent(getTaskSessionId());
			} else {
				_taskEvent = (IMTaskEvent) getPersistenceProvider().getEvent(
						getTaskSessionId());
			}
			_taskEvent.setTaskSession(this);
			_taskEvent.setTaskEventAttributes(this);
		}
		return _taskEvent;
	}

	@Override
	public IMTaskEvent queryTaskEvent() throws Exception {
		if (_taskEvent == null) {
			_taskEvent = (IMTaskEvent) getPersistenceProvider().queryEvent(
					getTaskSessionId());

			_taskEvent.setTaskSession(this);
			_taskEvent.setTaskEventAttributes(this);
		}
		return _taskEvent;
	}

	@Override
	public void setTaskEvent(IMTaskEvent taskEvent) {
		_taskEvent = taskEvent;
	}

	@Override
	public void dataValidate() throws Exception {
		if (doValidation()) {
			if (_tabHandlers != null) {
				Vector tabHandlers = _tabHandlers.getTabHandlers();
				for (int i = 0; i < tabHandlers.size(); i++) {
					TabHandler tab = (TabHandler) tabHandlers.elementAt(i);
					tab.dataValidate();
				}
			}
		}
	}

	/**
	 * Validation is skipped only when ACTION_PERFORMED is "rejected".
	 */
	private boolean doValidation() {
		boolean doValidation = true;
		try {
			String approved = getAttribute("ACTION_PERFORMED");
			if (!UtilMethods.empty(approved)
					&& approved.equals("rejected")) {
				doValidation = false;
			}
		} catch (AttributeNotPresentException e) {

		}
		return doValidation;
	}

	/**
	 * Do defined RunTask security checks for all tabs.
	 */
	@Override
	public void securityCheck() throws Exception {
		if (_tabHandlers != null) {
			Vector tabHandlers = _tabHandlers.getTabHandlers();
			for (int i = 0; i < tabHandlers.size(); i++) {
				TabHandler tab = (TabHandler) tabHandlers.elementAt(i);
				tab.securityValidate();

			}
		}
	}

	/**
	 * The in-memory queue is replaced first, so tab handlers enqueue into an empty collection.
	 * Handlers run before the built-in generation, so generatePrimaryEvent and
	 * generateSecondaryEvent add nothing when a handler already queued an event of that kind.
	 * Primary-only generation takes precedence over full generation.
	 */
	@Override
	public void generateEvents() throws Exception {
		EventQueueCollection oldEvents = _events;

		_events = new EventQueueCollection();
		setDirty(true);

		if (_tabHandlers != null) {
			Vector tabHandlers = _tabHandlers.getTabHandlers();
			for (int i = 0; i < tabHandlers.size(); i++) {
				TabHandler tab = (TabHandler) tabHandlers.elementAt(i);
				tab.generateEvents();
			}
		}
		if (primaryEventGenerationEnabled) {
			generatePrimaryEvent();
		} else if (enableEventGeneration) {
			generatePrimaryEvent();
			generateSecondaryEvent();
			generateRelationshipEvents();
		}

		// Audit events always carry over into the new queue. Primary and secondary events carry
		// over only when keepExistingEvents is set.
		if (oldEvents != null) {
			for (Object obj : oldEvents.getAuditEvents()) {
				_events.addAuditEvent((IMEvent) obj);
			}
		}

		if (keepExistingEvents) {
			for (Object obj : oldEvents.getPrimaryEvents()) {
				_events.addPrimaryEvent((IMEvent) obj);
			}

			for (Object obj : oldEvents.getSecondaryEvents()) {
				_events.addSecondaryEvent((IMEvent) obj);
			}
		}
	}

	@Override
	public void generateWFEvent() throws Exception {
		GenericWorkItemEvent WFEvent = null;
		String wfStatus = getAttribute("ACTION_PERFORMED");
		if (wfStatus != null) {
			AdminTask adminTask = getTask();
			List approvalButtons = adminTask.getSubmitWFActionButtons();
			for (int i = 0; i < approvalButtons.size(); i++) {
				SubmitWFActionButton button = (SubmitWFActionButton) approvalButtons
						.get(i);
				String approveAction = button.getAction();
				if (wfStatus.equals(approveAction)) {
					WFEvent = new GenericWorkItemEvent(this, wfStatus,
							new WorkflowUser(this));
				}
			}
			if (WFEvent != null) {
				enqueuePrimaryEvent(WFEvent);
			}
		}
	}

	/**
	 * Generates a primary event for this task if one does not already exist in
	 * the event queue collection. If task.getActionType is not a single subject
	 * or if one already exist in the collection, then the method does nothing.
	 * If a primary event is generated it is enqueued as a primary event for
	 * this task.
	 */

	private void generatePrimaryEvent() throws Exception {
		if (getTask().getActionType().isSingleSubject()
				&& _events.getPrimaryEvents().size() == 0) {
			ManagedObject mObj = getSubject();
			EventService eventService = InternalServiceAccessor
					.getEventService();
			List<EventDefinition> eventDefs = eventService
					.findEventDefinitions(getTask().getActionType(),
							mObj.getObjectType());
			if (eventDefs.size() > 0) {
				for (EventDefinition eventDef : eventDefs) {
					IMSEvent event = eventService.createEvent(this,
							eventDef.getEventName(), mObj);
					if (event != null) {
						addEventProperty(getTask(), event);
						enqueuePrimaryEvent(event);
						break;
					}
				}
			}
		}
	}

	/**
	 * If there are no secondary events queued for this task and there are one
	 * or more associated subjects in the task session, then IMS will generate
	 * an event for each associated subject and queue the event as a secondary
	 * event for this task.
	 */
	private void generateSecondaryEvent() throws Exception {
		if (_events.getSecondaryEvents().size() == 0) {
			Vector subjects = getSubjects();
			Iterator iter = subjects.iterator();
			while (iter.hasNext()) {
				ManagedObject mObj = (ManagedObject) iter.next();
				EventService eventService = InternalServiceAccessor
						.getEventService();
				EventDefinition eventDef = eventService.findEventDefinition(
						getTask().getActionType(), mObj.getObjectType());
				if (eventDef != null) {
					IMSEvent event = eventService.createEvent(this, eventDef
							.getEventName(), mObj);
					if (event != null) {
						addEventProperty(getTask(), event);
						enqueueSecondaryEvent(event);
					}
				}
			}
		}
	}


	/** generate relationship events and enqueue them into this TaskSession */
	private void generateRelationshipEvents() throws Exception {
		ManagedObject managedObject = getSubject();
		if (managedObject != null) {
			ImsManagedObjectDefinition moDefinition = managedObject
					.getProvider().getManagedObjectDefinition();
			EventService es = InternalServiceAccessor.getEventService();
			final PersistenceProvider pp = getPersistenceProvider();
			Vector moAttrDefinitions = moDefinition.getAttributeDefinitions();
			Iterator attrDefIter = moAttrDefinitions.iterator();
			while (attrDefIter.hasNext()) {
				// iterate over provider object attribute definitions to find a
				// relationship or binding attribute
				ImsManagedObjectAttrDefinition moAttrDefinition = (ImsManagedObjectAttrDefinition) attrDefIter
						.next();
				if (moAttrDefinition.isRelationshipAttribute()) {
					// found a relationship or binding attribute. Check if
					// Relationship is
					// in the ManagedObject's dictionary before attempting to
					// get it.
					if (managedObject.containsKey(moAttrDefinition
							.getPhysicalName())) {
						Relationship relationship = (Relationship) managedObject
								.getExtendedAttribute(moAttrDefinition
										.getPhysicalName());

						String relationshipName = relationship
								.getAttributeDefinition().getPhysicalName();

						if (!((RelationshipProvider) relationship
								.getProvider()).isPersistWithPrimary()) {
							boolean ownsRelated = ((RelationshipProvider) relationship
									.getProvider()).getOwnsRelated();
							boolean generateEventsForUnknownObjects = TaskSessionImpl
									.generateEventsForUnknownObjects(getTask());

							ObjectType secondaryRelatedObjType = null;
							// For a binding relationship, the secondary related object type
							// replaces the related object's own type in the event definition
							// lookup.
							if (relationship instanceof BindingRelationship) {
								secondaryRelatedObjType = ((BindingRelationship) relationship)
										.getSecondaryRelatedObjectType();
							}

							Iterator iterator = relationship.getAdded()
									.iterator();
							while (iterator.hasNext()) {
								ManagedObject relatedObject = (ManagedObject) iterator
										.next();
								EventDefinition eventDef = es
										.findEventDefinition(
												RelationshipActionType.ADD,
												managedObject.getObjectType(),
												relationshipName,
												(secondaryRelatedObjType == null) ? relatedObject
														.getObjectType()
														: secondaryRelatedObjType);
								if (eventDef == null) {
									throw new InternalError(
											"no event definition found for "
													+ RelationshipActionType.ADD
													+ " "
													+ managedObject
															.getObjectType()
													+ " "
													+ relationshipName
													+ " "
													+ relatedObject
															.getObjectType());
								}

								IMSEvent event = es.createEvent(this, eventDef
										.getEventName(), managedObject,
										relationshipName, relatedObject,
										relationship);
								addEventProperty(getTask(), event);

								// With GenerateEventsForUnknownObjects set, an added object that
								// is neither a binding object nor persisted is not queued. Its
								// event is saved as INVALID through processEnqueuedEvent and
								// linked to the related object's unique name in persistence.
								if (!generateEventsForUnknownObjects) {
									enqueueSecondaryEvent(event);
									continue;
								} else {
									// Condition new objects
									ManagedObjectProvider managedObjectProvider = relatedObject
											.getProvider();
									boolean isBindingObject = managedObjectProvider
											.getManagedObjectDefinition()
											.getObjectClass()
											.equalsIgnoreCase("BINDING");
									if (isBindingObject
											|| relatedObject.persisted()) {
										enqueueSecondaryEvent(event);
										continue;
									}

									event.setSecondaryEvent(true);
									event
											.setAttribute(
													"status",
													IMSState.INVALID.toString());
									processEnqueuedEvent(event);

									pp.insertEventObject(event, relatedObject
											.getUniqueName(), relatedObject
											.getObjectType(), false,
											getTaskSessionId());
								}

							}

							iterator = relationship.getRemoved().iterator();
							while (iterator.hasNext()) {
								ManagedObject relatedObject = (ManagedObject) iterator
										.next();
								EventDefinition eventDef = es
										.findEventDefinition(
												RelationshipActionType.REMOVE,
												managedObject.getObjectType(),
												relationshipName,
												(secondaryRelatedObjType == null) ? relatedObject
														.getObjectType()
														: secondaryRelatedObjType);
								if (eventDef == null) {
									throw new InternalError(
											"no event definition found for "
													+ RelationshipActionType.REMOVE
													+ " "
													+ managedObject
															.getObjectType()
													+ " "
													+ relationshipName
													+ " "
													+ relatedObject
															.getObjectType());
								}
								IMSEvent event = es.createEvent(this, eventDef
										.getEventName(), managedObject,
										relationshipName, relatedObject,
										relationship);
								addEventProperty(getTask(), event);
								enqueueSecondaryEvent(event);
								// When the relationship owns related objects, each removed object
								// also gets a delete event, queued right after its remove event.
								if (ownsRelated) {
									eventDef = es.findEventDefinition(
											ActionType.DELETE, relatedObject
													.getObjectType());
									if (eventDef == null) {
										throw new InternalError(
												"no event definition found for "
														+ ActionType.DELETE
														+ " "
														+ relatedObject
																.getObjectType());
									}
									event = es.createEvent(this, eventDef
											.getEventName(), relatedObject);
									addEventProperty(getTask(), event);
									enqueueSecondaryEvent(event);
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Returns the errors and messages of this task session combined with those
	 * of its task event, its events and its prerequisite and post processing
	 * task sessions.
	 */
	@Override
	public TaskErrorCollection getCombinedErrorCollection() {

		if (_tec == null) {
			_tec = new TaskErrorCollection();
			_tec.addErrorObject(getErrorObjects().getMessages());

			try {
				PersistenceProvider pp = PersistenceProviderFactory
						.getPersistenceProvider(getIMSEnvironment());

				// Add any collected errors or warnings for prerequisite tasks
				TaskErrorCollection tec = null;
				List<?> preNestedTS = pp.getNestedTaskSessions(
						getTaskSessionId(), 1);
				if (preNestedTS != null && !preNestedTS.isEmpty()) {
					for (Iterator<?> iterator = preNestedTS.iterator(); iterator
							.hasNext();) {
						TaskSession ts = (TaskSession) iterator.next();
						tec = ts.getCombinedErrorCollection();
						if (tec != null) {
							_tec.addErrorObject(tec.getMessages());
						}
					}
				}

				// Add any collected errors or warnings for the immediate task
				IMSEvent taskEvent = getTaskEvent();
				logger
						.info("getCombinedErrorCollection(): Fetching combined task session error collection, task event identity hash is "
								+ System.identityHashCode(taskEvent));
				tec = taskEvent.getErrorCollection(false);
				if (tec != null) {
					_tec.addErrorObject(tec.getMessages());
				}

				// Add any collected errors or warnings for the events of this
				// task session
				List<IMSEvent> events = pp.getTaskSessionEventList(getTaskSessionId());
				if (events != null && !events.isEmpty()) {
					for(IMSEvent event : events){
						tec = event.getErrorCollection(false);
						if (tec != null) {
							_tec.addErrorObject(tec.getMessages());
						}
					}
				}

				// Add any collected errors or warnings for post processing
				// child tasks
				List<?> postNestedTS = pp.getNestedTaskSessions(
						getTaskSessionId(), 2);
				if (postNestedTS != null && !postNestedTS.isEmpty()) {
					for (Iterator<?> iterator = postNestedTS.iterator(); iterator
							.hasNext();) {
						TaskSession ts = (TaskSession) iterator.next();
						tec = ts.getCombinedErrorCollection();
						if (tec != null) {
							_tec.addErrorObject(tec.getMessages());
						}
					}
				}
			} catch (Exception e) {
				logger.debug("getCombinedErrorCollection()", e);
			}
		}
		return _tec;
	}

	/**
	 * Records a status detail on the workflow event for approval sessions and on the task event
	 * otherwise. Only ERROR and WARNING levels produce a status detail; other levels go to the
	 * collection only. A combined collection that is already cached does not see the new message
	 * until it is cleared.
	 */
	@Override
	public void addErrorObject(TaskErrorObject obj) throws Exception {
		getErrorObjects().addErrorObject(obj);
		EventContext evtCtx = null;
		if (isApprovalSession()) {
			evtCtx = new EventContextImpl(getWFEvent(), this);
		} else {
			evtCtx = new EventContextImpl(getTaskEvent(), this);
		}
		RuntimeStatusDetail rsd = evtCtx.createRuntimeStatusDetail();
		Calendar cal = Calendar.getInstance();
		rsd.setOriginationTime(cal.getTime());
		if (obj.getErrorLevel() == ErrorLevel.ERROR) {
			rsd.setDescription("statusDetail.task.errorobject",
					new String[] { obj.getMessage() });
			evtCtx.addStatusDetail(rsd);
		} else if (obj.getErrorLevel() == ErrorLevel.WARNING) {
			rsd.setDescription("statusDetail.task.warningobject",
							new String[] { obj.getMessage() });
			evtCtx.addStatusDetail(rsd);
		}
	}

	@Override
	public void addErrorObjects(Vector objs) throws Exception {
		for (Iterator iterator = objs.iterator(); iterator.hasNext();) {
			TaskErrorObject object = (TaskErrorObject) iterator.next();
			addErrorObject(object);
		}
	}

	@Override
	public TaskErrorCollection getErrorObjects() {

		if (_errors == null) {
			_errors = new TaskErrorCollection();
		}

		return _errors;
	}

	/**
	 * Clear any existing TaskErrorObject's from the TaskSession
	 * 
	 * @throws Exception
	 */
	@Override
	public void clearErrorObject() throws Exception {
		getErrorObjects().clearErrorObjects();
	}

	/**
	 * Clear any existing TaskErrorObject's from the combined TaskSession
	 * variable
	 */
	@Override
	public void clearCombinedErrorCollection() {
		if (_errors != null) {
			_errors.clearErrorObjects();
			_errors = null;
		}
		if (_tec != null) {
			_tec.clearErrorObjects();
			_tec = null;
		}
	}

	/**
	 * The fields change only after the environment is found, so a failed call leaves the previous
	 * environment in place.
	 */
	@Override
	public void setIMSEnvironment(String envOID) throws Exception {
		// make sure Env is available
		ImsEnvironment env = InternalServiceAccessor
				.getImsEnvironment(envOID);
		if (env == null) {
			logger
					.error("CreateTaskSession Failed: Unable to find environment for environment OID "
							+ envOID);
			throw new Exception("Environment for the environement OID " + envOID
					+ " does not exist");
		}
		imsEnv = env;
		_envOID = envOID;
		_envFriendlyName = env.getFriendlyName();

	}

	@Override
	public String getIMSEnvironment() throws Exception {
		return _envOID;
	}

	@Override
	public String getIMSEnvironmentFriendlyName() throws Exception {
		if ("" == _envFriendlyName || null == _envFriendlyName) {
			setIMSEnvironment(_envOID);
		}
		return _envFriendlyName;
	}

	/**
	 * This method sets SiteMinder raw data into the hashtable of variables. We
	 * have on data key, three values (_ to -, _ to removed-, - to removed_) as
	 * well as hte original value.
	 */
	@Override
	public void setSiteMinderData(String name, String value) {
		_smData.put(name, value);
		String uc_name = name.toUpperCase();
		if (uc_name.startsWith("SM_")) {
			_smData.put(uc_name, value);
			_smData.put(uc_name.replace('_', '-'), value);
			_smData.put(trim(uc_name), value);
		} else if (uc_name.startsWith("SM-")) {
			_smData.put(uc_name, value);
			_smData.put(uc_name.replace('-', '_'), value);
			_smData.put(trim(uc_name), value);
		}
	}

	@Override
	public String getSiteMinderData(String name) throws Exception {
		return (String) _smData.get(name);
	}

	@Override
	public Hashtable getAllSiteMinderData() {
		return _smData;
	}

	/**
	 * The six-argument constructor runs stage 1 business logic handlers and saves the task event
	 * as AUDIT. With simulate true, both steps are skipped, but the save inside
	 * initializeTaskSessionFromWFEvent still runs for approval sessions.
	 */
	public TaskSessionImpl(String envOID, AdminTask task, User admin,
			String transactionID) throws NotAuthorizedException, Exception {
		this(envOID, task, admin, transactionID, null);
	}

	public TaskSessionImpl(String envOID, AdminTask task, User admin,
			String transactionID, boolean TEWSContext, boolean needToWriteImmediately)
			throws NotAuthorizedException, Exception {
		this(envOID, task, admin, transactionID, null, TEWSContext, needToWriteImmediately);
	}

	public TaskSessionImpl(String envOID, AdminTask task, User admin,
			String transactionID, IMSEvent evt) throws NotAuthorizedException,
			Exception {
		this(envOID, task, admin, transactionID, evt, false);
	}

	public TaskSessionImpl(String envOID, AdminTask task, User admin,
			String transactionID, IMSEvent evt, boolean simulate)
			throws NotAuthorizedException, Exception {
		initializeTaskSession(envOID, task, admin, transactionID, evt, false);
		if (!simulate) {
			evaluateBLTH(1);
		}
		if (_wfEvent != null) {
			initializeTaskSessionFromWFEvent(envOID);
		} else {
			_taskEvent.setAttribute("status",
					IMSState.AUDIT.toString());
		}

		if (!simulate) {
			PersistenceProviderFactory.getPersistenceProvider(envOID)
					.saveObject(_taskEvent, IMSState.AUDIT, getTaskSessionId());
		}
		setAttribute("audited", Boolean.TRUE.toString());
	}

	public TaskSessionImpl(String envOID, AdminTask task, User admin,
			String transactionID, IMSEvent evt, boolean TEWSContext, boolean needToWriteImmediately)
			throws NotAuthorizedException, Exception {		
		initializeTaskSession(envOID, task, admin, transactionID, evt, TEWSContext);
		evaluateBLTH(1);
		if (_wfEvent != null) {
			initializeTaskSessionFromWFEvent(envOID);
		} else {
			_taskEvent.setAttribute("status", IMSState.AUDIT
					.toString());
		}
		// A session created from a workflow event always has auditTask set, so it is saved as
		// AUDIT here. SCHEDULED is used only for non-audit tasks that ask to be written
		// immediately.
		if (!auditTask && needToWriteImmediately) {
			PersistenceProviderFactory.getPersistenceProvider(envOID)
				.saveObject(_taskEvent, IMSState.SCHEDULED, getTaskSessionId());
		} else {
			PersistenceProviderFactory.getPersistenceProvider(envOID)
				.saveObject(_taskEvent, IMSState.AUDIT, getTaskSessionId());
		}
		setAttribute("audited", Boolean.TRUE.toString());
	}


	/**
	 * The environment is checked first; it throws when unknown, before any other field is set. The
	 * session id must fit SESSION_ID_SIZELIMIT. The context must exist before the search handler
	 * is allocated from it. auditTask comes from the AuditViewTask property being "true".
	 */
	private void initializeTaskSession(String envOID, AdminTask task,
			User admin, String transactionID, IMSEvent evt, boolean isTEWSContext)
			throws Exception {
		setIMSEnvironment(envOID);
		setTaskSessionId(transactionID);
		_wfEvent = evt;
		Localizer localizer = Localizer.getInstance();
		setLocale(localizer.getLocale());
		_tsContext = new TSContextImpl(task, admin, envOID, isTEWSContext);
		setPriority(task.getPriority());
		initializeTaskSession();
		_taskEvent = new IMTaskEvent(this);
		_taskEvent.setTaskSession(this);
		_taskEvent.setDescription(localizer
				.getConditionallyLocalizedString(task.getFriendlyName()));
		allocateSearchHandler();

		auditTask = imsEnv == null ? UtilMethods.isPropertySet(
				AUDIT_VIEW_TASK, "true", envOID) : UtilMethods.isPropertySet(
				AUDIT_VIEW_TASK, "true", imsEnv);
	}

	/**
	 * The task event is saved as AUDIT before the subject is set. setSubjectFromCtor stays true
	 * around setSubject, so saveTsInAuditState does not save it a second time.
	 */
	private void initializeTaskSessionFromWFEvent(String envOID)
			throws Exception {
		ManagedObject obj = _wfEvent.getPrimaryManagedObject();
		setAttribute("parentId", _wfEvent.getEventId());
		PersistenceProviderFactory.getPersistenceProvider(envOID)
				.saveObject(_taskEvent, IMSState.AUDIT, getTaskSessionId());
		auditTask = true;
		setSubjectFromCtor = true;
		if (obj != null) {
			setSubject(obj);
		} else {
			setSubject();
		}
		setSubjectFromCtor = false;
		updateDescriptionFromSubject(getSubject());
	}

	/**
	 * If the description no longer equals the task name, or the subject name is blank, the subject
	 * name is appended unless already present. Otherwise the description is replaced by the
	 * subject name. For example "Approve Modify User" with subject "user1" becomes "Approve Modify
	 * User user1". A blank name is never appended, because indexOf("") is 0.
	 */
	private void updateDescriptionFromSubject(ManagedObject obj) {
		if (obj != null) {
			if ((_taskEvent.getDescription() != null && !_taskEvent
					.getDescription().equals(getTask().getFriendlyName()))
					|| obj.getFriendlyName() == null
					|| obj.getFriendlyName().trim().equals("")) {
				// the task event description is already set, don't override
				// it; append the subject name unless it is already contained
				if (_taskEvent.getDescription().indexOf(obj.getFriendlyName()) == -1) {
					_taskEvent.setDescription(_taskEvent.getDescription()
							+ " " + obj.getFriendlyName());
				}
			} else {
				_taskEvent.setDescription(obj.getFriendlyName());
			}
		}
	}

	/**
	 * Save the task event into audit state. This is done for audited tasks
	 * whose subject is set after the task session was initialized, as long as
	 * the task event is still in initial or audit state.
	 * 
	 * @throws Exception
	 */
	private void saveTsInAuditState() throws Exception {
		if (auditTask && !setSubjectFromCtor) {
			String status = _taskEvent
					.getAttribute("status");
			if (status == null || status.equals(IMSState.INITIAL.toString())
					|| status.equals(IMSState.AUDIT.toString())) {
				final PersistenceProvider pp = PersistenceProviderFactory
						.getPersistenceProvider(getIMSEnvironment());
				pp.saveObject(getTaskEvent(), IMSState.AUDIT, getTaskEvent()
						.getEventId());
			}
		}
	}

	/**
	 * Ids longer than SESSION_ID_SIZELIMIT are rejected: a 51-character id throws, and a
	 * 50-character one is kept.
	 */
	@Override
	public void setTaskSessionId(String transactionID) throws Exception {
		if (transactionID.length() <= SESSION_ID_SIZELIMIT) {
			_sessionID = transactionID;
		} else {
			throw new Exception("Transaction id is too long.");
		}
	}

	private void initializeTaskSession() {
		_creationDate = new Date();
		_smData = new Hashtable();
		_attributes = new Hashtable();
		_tabHandlers = new TabHandlerCollection();
		_events = new EventQueueCollection();
		_subjects = new Vector();
	}

	private void initTabHandlers() {

		if (_tabHandlers == null) {
			_tabHandlers = new TabHandlerCollection();
		}
	}

	/**
	 * Works in three passes: create every handler, collect attribute rights from all tabs and
	 * subjects, then initialize every handler, so each handler is initialized only after all
	 * rights are gathered. Index i in the handler collection must match tab i, which holds because
	 * callers only get here while the collection is empty.
	 */
	private void createTabHandlers() throws Exception {

		Vector tabs = _tsContext.getTask().getTabs();
		initTabHandlers();
		for (int i = 0; i < tabs.size(); i++) {
			Tab tab = (Tab) tabs.elementAt(i);
			TabHandler tabHandler = TabHandlerHelper.createTabHandler(tab);
			TabHandlerContext context = new TabHandlerContextImpl(this, tab);

			_tabHandlers.addTabHandler(tabHandler, context);
		}

		// add attribute rights to the properties Managed Object
		AttributeRightsCollection arc = new AttributeRightsCollection();

		// add attributes from tab handlers
		for (int i = 0; i < tabs.size(); i++) {
			TabHandler tabHandler = (TabHandler) _tabHandlers
					.getTabHandlers().elementAt(i);
			TabHandlerContext context = (TabHandlerContext) _tabHandlers
					.getTabHandlerContexts().elementAt(i);
			arc.addAll(tabHandler
					.getAttributeRightsCollection(new TabHandlerMetaDataContextImpl(
							context)));
		}

		// add attributes for the main subject if any
		if (getSubject() != null) {
			addSubjectAttributeRights(getSubject(), arc);
			// add any properties for subjects set in multimode
		} else if (getSubjects() != null) {
			for (Iterator iterator = getSubjects().iterator(); iterator
					.hasNext();) {
				ManagedObject mo = (ManagedObject) iterator.next();
				addSubjectAttributeRights(mo, arc);
			}
		}

		// initialize tab handlers
		for (int i = 0; i < tabs.size(); i++) {
			TabHandler tabHandler = (TabHandler) _tabHandlers
					.getTabHandlers().elementAt(i);
			TabHandlerContext context = (TabHandlerContext) _tabHandlers
					.getTabHandlerContexts().elementAt(i);
			tabHandler.initialize(context);
		}

		// For each cooperating key, the first handler registered becomes the primary tab for that
		// key.
		Iterator iterator = _cooperatingTabMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String key = (String) entry.getKey();
			Vector tabHandlers = (Vector) entry.getValue();
			TabHandler tabHandler = (TabHandler) tabHandlers.firstElement();
			// Key is instance, value for the first element is the Primary
			// Handler.
			tabHandler.setPrimaryTab(key);
		}
	}

	/**
	 * A subject object that no longer exists is downgraded to a warning. The original exception is
	 * rethrown only if recording the warning fails.
	 */
	private void addSubjectAttributeRights(ManagedObject managedObject,
			AttributeRightsCollection arc) throws SmApiException {
		try {
			managedObject.addAttributes(arc);
		} catch (NoSuchObjectException nsoe) {
			Object[] params = new Object[] {
					managedObject.getObjectType().getFriendlyName(),
					managedObject.getFriendlyName() };
			TaskErrorObject taskError = new TaskErrorObject(NO_SUBJECT_DETAILED_EXCEPION_KEY,
					params, getTask().getFriendlyName(),
					ProcessStep.DATAVALIDATE, ErrorLevel.WARNING,
					getTask().getTaskTag());
			try {
				addErrorObject(taskError);
			} catch (Exception e) {
				e.printStackTrace();
				throw nsoe;
			}
		}
	}

	private void allocateSearchHandler() throws Exception {
		// search handlers are defined by search screen in the task
		AdminTask task = _tsContext.getTask();
		Screen searchScreen = task.getPrimarySearchScreen();
		// allow for no search handler
		if (searchScreen != null) {
			try {
				// search handler is primary
				_primarySearchHandler = (SearchHandler) TabHandlerHelper
						.createScreenHandler(searchScreen, this);
				_primarySearchHandler.setPrimarySearch();
				_primarySearchHandler.setScopeSecurityType(task
						.getScopeSecurityType());
			} catch (Exception ex) {
				logger.error("Unable to create primary "
						+ "search screen handler " + ex.getMessage());
			}
		}
	}

	@Override
	public void setLocale(Locale locale) {
		_locale = locale;
	}

	@Override
	public Locale getLocale() {
		if (_locale == null) {
			return Locale.getDefault();
		}

		return _locale;
	}

	@Override
	public SearchHandler getSearchHandler() {

		return _primarySearchHandler;
	}

	@Override
	public Vector search(HashMap filter) throws Exception {

		return (Vector) _primarySearchHandler.search(filter);

	}

	@Override
	public void copyValuesFrom(TaskSession ts, String eventName) {
	}


	@Override
	public void copyValuesFrom(TaskSession ts) {
	}

	/**
	 * This method returns a reference to the requested subjects instance of a
	 * tab. The subject of the session must be a Task.
	 * 
	 * @param tagName
	 *            The tab tag
	 * @return The tab concerned (with all its properties)
	 * @throws Exception
	 *             if the subject is not a Task
	 * @throws TabNotFoundException
	 *             if no tab with the tag exists
	 */
	@Override
	public Tab getSubjectTab(String tagName) throws Exception {
		logger.debug("GetSubjectTab " + tagName + " session: " + _sessionID);
		Tab taskTab;
		if (!(getSubject() instanceof Task)) {
			throw new Exception("This session subject is "
					+ getSubject().getObjectType());
		}
		if (_subjectTabs == null) {
			_subjectTabs = getSubjectTabs();
		}

		taskTab = null;
		for (int jj = 0; jj < _subjectTabs.size(); jj++) {
			Tab ttab = (Tab) _subjectTabs.elementAt(jj);
			if (tagName.equalsIgnoreCase(ttab.getTag())) {

				taskTab = ttab;
				break;
			}
		}
		if (taskTab == null) // not found...
		{
			throw new TabNotFoundException(tagName);
		} else {
			return taskTab;
		}
	}

	/**
	 * this method returns a reference to the requested subjects instance of all
	 * the tab
	 */
	@Override
	public Vector getSubjectTabs() throws Exception {
		logger.debug("GetSubjectTabs session: " + _sessionID);
		Task subj;
		if (getSubject() instanceof Task) {
			subj = (Task) getSubject();
			if (_subjectTabs == null) {
				_subjectTabs = subj.getTabs();

				if (_subjectTabs == null) {
					_subjectTabs = new Vector();
				}
			}
			return _subjectTabs;
		}

		throw new Exception("This session subject is "
				+ getSubject().getObjectType());

	}

	/**
	 * Marks a subject tab for removal.
	 */
	@Override
	public void removeSubjectTab(Tab tab) throws Exception {
		
		logger
				.debug("removeSubjectTag " + tab.getTag() + " session: "
						+ _sessionID);
		if (!(getSubject() instanceof Task)) {
			throw new Exception("This session subject is "
					+ getSubject().getObjectType());
		}
		_subjectTabsToBeRemoved.add(tab);
	}

	@Override
	public Vector getSubjectTabsToRemove() throws Exception {

		return _subjectTabsToBeRemoved;
	}

	/**
	 * Sets the subjects of a delete or multi modify task.
	 * 
	 * @param subjects
	 * @throws Exception
	 */
	@Override
	public void setSubjects(Vector subjects) throws NoSubjectException,
			WrongSubjectException, NotAuthorizedSubjectException, Exception {
		if (!getTabHandlers().isEmpty()) {
			return;
		}
		logger.debug("Task action is : "
				+ _tsContext.getTask().getActionType());
		if (_tsContext.getTask().getActionType() != ActionType.DELETE
				&& _tsContext.getTask().getActionType() != ActionType.MULTIMODIFY
				&& _tsContext.getTask().getActionType() != ActionType.SELFMULTIMODIFY) {
			throw new NoSubjectException(_tsContext.getTask().getFriendlyName());
		}
		_subjects.addAll(subjects);
		createTabHandlers();

		processAuditingEvent();
		evaluateBLTH(2);
		extractDescription();
		saveTsInAuditState();
		subjectSet = true;
	}

	@Override
	public Hashtable getResponseMessages() {
		return _responseMessages;
	}

	@Override
	public void addMessageObject(String message, String component,
			ProcessStep processStep, ErrorLevel errorLevel) throws Exception {

		TaskErrorObject errorObject = new TaskErrorObject(message, component,
				processStep, errorLevel, "");
		addErrorObject(errorObject);
	}

	@Override
	public void addMessageObject(IMSException ex, String component,
			ProcessStep processStep, ErrorLevel errorLevel) throws Exception {
		// Need to handle multiple messages here too
		Enumeration messages = ex.getUserMessages().elements();
		while (messages.hasMoreElements()) {
			String message = (String) messages.nextElement();
			TaskErrorObject errorObject = new TaskErrorObject(message,
					component, processStep, errorLevel, "");
			addErrorObject(errorObject);
		}

	}

	/**
	 * The flag is cleared first and set only for tasks that check scope on modify or are create
	 * tasks, when a profile or access task tab handler exists. On error it stays cleared.
	 */
	@Override
	public void setCheckLocal() throws Exception {
		((TSContextImpl) getTSContext())
				.setCheckSecurityAgainstTSContextFlag(false);
		try {
			if (_tsContext.getTask().checkScopeOnModify()
					|| _tsContext.getTask().getActionType() == ActionType.CREATE
					|| _tsContext.getTask().getActionType() == ActionType.SELFCREATE) {
				TabHandlerCollection collection = getTabHandlerCollection();
				if (collection.getProfileTabHandlers().size() > 0) {
					((TSContextImpl) getTSContext())
							.setCheckSecurityAgainstTSContextFlag(true);
				} else if (getTabHandlerCollection()
						.getAccessTaskTabHandlers().size() > 0) {
					((TSContextImpl) getTSContext())
							.setCheckSecurityAgainstTSContextFlag(true);
				}
			}
		} catch (Exception ex) {
			logger
					.error("Error getting checkScopeOnModify from task - assuming false");
		}
	}

	@Override
	public IMEvent getWFEvent() {
		return _wfEvent;
	}

	@Override
	public boolean isApprovalSession() {
		return (_wfEvent != null);
	}

	/**
	 * Initializes the audit event for this task session and audits it through
	 * the persistence provider.
	 * 
	 * @param auditEvent
	 *            The event to audit.
	 */
	@Override
	public void auditEvent(AuditEvent auditEvent) throws Exception {
		((IMSEvent) auditEvent).initializeEvent(this);
		PersistenceProviderFactory.getPersistenceProvider(getIMSEnvironment())
				.auditEvent(auditEvent);
	}

	/**
	 * Initializes each audit event for this task session, audits it through
	 * the persistence provider and adds it to the in memory events.
	 * 
	 * @param events
	 *            The events to audit.
	 */
	@Override
	public void auditEvents(Vector events) throws Exception {
		final PersistenceProvider pp = PersistenceProviderFactory
				.getPersistenceProvider(getIMSEnvironment());

		for (Iterator iter = events.iterator(); iter.hasNext();) {
			final AuditEvent anEvent = (AuditEvent) iter.next();
			((IMSEvent) anEvent).initializeEvent(this);
			pp.auditEvent(anEvent);
			if (_events != null) {
				_events.addAuditEvent(anEvent);
			}
		}
	}

	/**
	 * Call BLTHs set on task
	 */
	protected void evaluateBLTH(int blthStage) throws Exception {
		try {
			BLTHTaskHandler blthHandler = new BLTHTaskHandler();
			blthHandler.handleTask(this, blthStage);
			logger.debug("Task session " + getTaskSessionId()
					+ " has completed BLTHS");
		} catch (IMSException ex) {
			// conversion of a IMSException into a group of TaskErrorObjects
			Vector errorObjects = TaskErrorObject.createTaskErrorObjects(ex,
					"", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, "");
			for (int i = 0; i < errorObjects.size(); i++) {
				TaskErrorObject error = (TaskErrorObject) errorObjects
						.elementAt(i);
				addErrorObject(error);
			}
		} catch (Exception ex2) {
			logger.error("exception during task submission", ex2);
			Object[] param = { ex2.getMessage() };
			TaskErrorObject taskError = new TaskErrorObject(
					"4090", param, "",
					ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, "");
			addErrorObject(taskError);
		}
	}

	/**
	 * Removes white space from the variable name, and the -, the _.
	 */
	public static String trim(String in) {
		String out = in.trim().replace('-', '_');
		String parts[] = out.split("_");
		StringBuffer stb = new StringBuffer();
		for (int ii = 0; ii < parts.length; ii++) {
			stb.append(parts[ii]);
		}
		return stb.toString();
	}

	// **********************************************
	// Methods for BLTH

	/*
	 * Sets the subject explictly through the task session context.
	 */
	@Override
	public void updateSubject(ManagedObject subject) {
		((TSContextImpl) _tsContext).updateSubject(subject);
	}

	/**
	 * The flag name is FLUSHUSER- followed by the subject's unique name, and its value is "true".
	 * removeFlushNeeded returns true only if the flag was present.
	 */
	@Override
	public void setFlushNeeded(ManagedObject subject) throws Exception {
		setAttribute(ATTRIBUTE_FLUSHUSER_PREFIX + subject.getUniqueName(),
				Boolean.TRUE.toString());
	}

	@Override
	public boolean removeFlushNeeded(ManagedObject subject) {
		return removeAttribute(ATTRIBUTE_FLUSHUSER_PREFIX
				+ subject.getUniqueName()) != null;
	}

	/**
	 * Gets the map containing BLTHs that are registered with the task at
	 * different stages
	 */
	@Override
	public Map getTaskBlthMap() {
		return _taskBlths;
	}

	/**
	 * Obtain a lock on this task session.
	 * 
	 * @param lockEventId
	 *            is the eventId.
	 * @exception Exception
	 *                is thrown if something goes wrong with the locking.
	 */
	@Override
	public Lock lockTask(String lockEventId) throws Exception {
		logger.debug("Locking task with id=" + getTaskSessionId()
				+ " for event with id=" + lockEventId);

		String envOid = getIMSEnvironment();
		final PersistenceProvider persistence = PersistenceProviderFactory
				.getPersistenceProvider(envOid);
		Lock taskLock = persistence.getLock(getTaskSessionId(),
				"TASK", envOid);
		logger.debug("Locked task with id=" + getTaskSessionId()
				+ " for event with id=" + lockEventId + "[lock=" + taskLock
				+ "]");
		return taskLock;
	}

	/**
	 * Releases the given lock of this task session.
	 * 
	 * @param taskLock
	 *            is the lock to release.
	 */
	@Override
	public void unlockTask(Lock taskLock) {
		String taskSessionId = null;
		try {
			taskSessionId = getTaskSessionId();
		} catch (Exception e) {
		}
		logger.debug("Unlocking task with id=" + taskSessionId + "[lock="
				+ taskLock + "]");
		if (taskLock != null)
			taskLock.unlock();
		logger.debug("Unlocked task with id=" + taskSessionId + "[lock="
				+ taskLock + "]");
	}

	/**
	 * Registers a given tab as a cooperating tab for the specific instance of
	 * the Task.
	 * 
	 * @param key
	 *            Generally the object Name identifying the instance it is
	 *            working on
	 * @param tabHandler
	 */
	@Override
	public void addCooperatingTab(String key, TabHandler tabHandler) {
		if (key == null || tabHandler == null) {
			throw new IllegalArgumentException();
		}
		Vector tabHandlers = (Vector) _cooperatingTabMap.get(key);
		if (tabHandlers == null) {
			tabHandlers = new Vector();
			_cooperatingTabMap.put(key, tabHandlers);
		}
		tabHandlers.add(tabHandler);
	}

	/**
	 * Gets all the cooperating tabs.
	 * 
	 * @param key
	 *            The principal identifier/key.
	 * @return The vector of tab handler references.
	 */
	@Override
	public Vector getCooperatingTabs(String key) {
		if (key == null) {
			throw new IllegalArgumentException();
		}
		return (Vector) _cooperatingTabMap.get(key);
	}


	@Override
	public void enablePrimaryEventGeneration() {
		primaryEventGenerationEnabled = true;
	}

	@Override
	public void enableEventGeneration() {
		enableEventGeneration = true;
	}

	@Override
	public boolean isSubjectSet() {
		return subjectSet;
	}

	@Override
	public TaskSession getInitiatorTaskSession() {
		if (initiatorTaskSession == null && initiatorTaskSessionID != null) {
			try {
				initiatorTaskSession = getPersistenceProvider()
						.getTaskSession(initiatorTaskSessionID);
			} catch (Exception e) {
				logger.error(
						"Error getting initiator task session for this nested task.",
						e);
			}
		}
		return initiatorTaskSession;
	}

	@Override
	public void setInitiatorTaskSession(TaskSession initiatorTaskSession) {
		this.initiatorTaskSession = initiatorTaskSession;
		// get and save ID so it can be serialized and reestablished.
		try {
			initiatorTaskSessionID = initiatorTaskSession.getTaskSessionId();
			setDirty(true);
		} catch (Exception e) {
			// Nothing was set.
			this.initiatorTaskSession = null;
			initiatorTaskSessionID = null;
			logger.error(
					"Error setting initaitor task session for this nested task.",
					e);
		}
	}

	@Override
	public String getInitiatorTaskSessionID() {
		return initiatorTaskSessionID;
	}

	@Override
	public void setInitiatorTaskSessionID(String initiatorTaskSessionI) {
		this.initiatorTaskSessionID = initiatorTaskSessionI;
	}

	@Override
	public int getNestingType() {
		return nestingType;
	}

	/**
	 * Only 1 (prerequisite) and 2 (post processing) are kept and mark the session dirty. Any other
	 * value resets to 0 without marking it dirty.
	 */
	@Override
	public void setNestingType(int nestingType) {
		if (nestingType == TaskService.NESTING_PRE
				|| nestingType == TaskService.NESTING_POST) {
			this.nestingType = nestingType;
			setDirty(true);
		} else {
			this.nestingType = 0;
		}
	}

	@Override
	public String getNotifyTag() {
		return notifyTag;
	}

	@Override
	public void setNotifyTag(String notifyTag) {
		this.notifyTag = notifyTag;
		setDirty(true);
	}

	/**
	 * Null means not yet loaded. A newly built session starts with empty lists and never queries
	 * persistence. A deserialized one starts with null and loads on first call. On a load failure
	 * the error is logged and null is returned.
	 */
	@Override
	public List getPreNestedTaskSessions() {
		try {
			if (preNestedTaskSessions == null) {
				preNestedTaskSessions = getPersistenceProvider()
						.getNestedTaskSessions(_sessionID, 1);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return preNestedTaskSessions;
	}

	@Override
	public List getPreNestedTaskSessionIDs() {
		try {
			if (preNestedTaskSessionIDs == null) {
				preNestedTaskSessionIDs = getPersistenceProvider()
						.getNestedTaskSessionIDs(_sessionID, 1);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return preNestedTaskSessionIDs;
	}

	@Override
	public List getImmediateNestedTaskSessions() {
		try {
			if (immediateNestedTaskSessions == null) {
				immediateNestedTaskSessions = getPersistenceProvider()
						.getNestedTaskSessions(_sessionID, 0);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return immediateNestedTaskSessions;
	}

	@Override
	public List getImmediateNestedTaskSessionIDs() {
		try {
			if (immediateNestedTaskSessionIDs == null) {
				immediateNestedTaskSessionIDs = getPersistenceProvider()
						.getNestedTaskSessionIDs(_sessionID, 0);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return immediateNestedTaskSessionIDs;
	}

	@Override
	public List getPostNestedTaskSessions() {
		try {
			if (postNestedTaskSessions == null) {
				postNestedTaskSessions = getPersistenceProvider()
						.getNestedTaskSessions(_sessionID, 2);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return postNestedTaskSessions;
	}

	@Override
	public List getPostNestedTaskSessionIDs() {
		try {
			if (postNestedTaskSessionIDs == null) {
				postNestedTaskSessionIDs = getPersistenceProvider()
						.getNestedTaskSessionIDs(_sessionID, 2);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return postNestedTaskSessionIDs;
	}

	/**
	 * The id list is fetched through its getter and may be loaded, but the session list is passed
	 * as the field. When that list is still null, only the id is recorded.
	 */
	@Override
	public void addInitiatedNestedTaskSession(TaskSession nestedTask) {
		if (nestedTask.getNestingType() == TaskService.NESTING_PRE) {
			addNestedTaskSession(nestedTask, getPreNestedTaskSessionIDs(),
					preNestedTaskSessions);
		} else if (nestedTask.getNestingType() == TaskService.NESTING_POST) {
			addNestedTaskSession(nestedTask, getPostNestedTaskSessionIDs(),
					postNestedTaskSessions);
		} else {
			addNestedTaskSession(nestedTask, getImmediateNestedTaskSessionIDs(),
					immediateNestedTaskSessions);
		}
	}

	/**
	 * A session is never added to itself. A known id replaces the stored session at the same
	 * position; a new id is appended.
	 */
	private void addNestedTaskSession(TaskSession nestedTask,
			List existingTaskSessionIdList, List existingTaskSessionList) {
		// prevent circular addition of this task session
		try {
			if (getTaskSessionId().equals(nestedTask.getTaskSessionId())) {
				return;
			}
			if (existingTaskSessionIdList.contains(nestedTask
					.getTaskSessionId())
					&& existingTaskSessionList != null) {
				for (int i = 0; i < existingTaskSessionList.size(); i++) {
					TaskSession ts = (TaskSession) existingTaskSessionList
							.get(i);
					if (ts.getTaskSessionId().equals(
							nestedTask.getTaskSessionId())) {
						existingTaskSessionList.remove(i);
						existingTaskSessionList.add(i, nestedTask);
						break;
					}
				}
			} else {
				existingTaskSessionIdList.add(nestedTask.getTaskSessionId());
				if (existingTaskSessionList != null) {
					existingTaskSessionList.add(nestedTask);
				}
			}
			setDirty(true);
		} catch (Exception e) {
			logger.error("Error adding Nested Task. Could not get task session ID.", e);
		}
	}

	@Override
	public boolean isDirty() {
		boolean ret = dirty || !_dirtyHM.isEmpty();
		if (PersistenceProvider.LOGGER_CHANGES.isTraceEnabled()) {
			PersistenceProvider.LOGGER_CHANGES.trace("TaskSessionImpl.isDirty() [" + getTaskSessionId() + "] >> " + ret + ". dirty=" + dirty
					+ " _dirtyHM=" + _dirtyHM.toString());
		}
		return ret;
	}

	/**
	 * Checks if TaskSession object has been changed except attributes changes
	 * 
	 * @return true if other part of object has been changed
	 */
	@Override
	public boolean isObjectDirty() {
		boolean ret = dirty;
		if (!ret) {
			for (String attrName : _dirtyHM.keySet()) {
				if (!TS_ATTRIBUTES.contains(attrName) && !TASKEVENT_ATTRIBUTES.contains(attrName)) {
					ret = true;
					break;
				}
			}
		}
		if (PersistenceProvider.LOGGER_CHANGES.isTraceEnabled()) {
			PersistenceProvider.LOGGER_CHANGES.trace("TaskSessionImpl.isObjectDirty() [" + getTaskSessionId() + "] >> " + ret + ". dirty=" + dirty
					+ " _dirtyHM=" + _dirtyHM.toString());
		}
		return ret;
	}

	
	/**
	 * Passing false also forgets all recorded attribute changes; passing true leaves them in
	 * place.
	 */
	@Override
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		if (!dirty) {
			_dirtyHM.clear();
		}
	}

	/**
	 * An empty or missing list counts as completed. A nested session whose state is unknown counts
	 * as not completed.
	 */
	@Override
	public boolean arePreNestedTasksCompleted() throws Exception {
		boolean preCompleted = true;
		if (getPreNestedTaskSessionIDs() != null) {
			final PersistenceProvider pp = PersistenceProviderFactory
					.getPersistenceProvider(getIMSEnvironment());
			Iterator iter = getPreNestedTaskSessionIDs().iterator();
			while (iter.hasNext()) {
				String tsid = (String) iter.next();
				IMSState state = pp.getTaskEventState(tsid);
				if (state == null || !(state.isFinalState())) {
					preCompleted = false;
					return preCompleted;
				}
			}
		}
		return preCompleted;
	}

	@Override
	public boolean arePostNestedTasksCompleted() throws Exception {
		boolean postCompleted = true;
		if (getPostNestedTaskSessionIDs() != null) {
			final PersistenceProvider pp = PersistenceProviderFactory
					.getPersistenceProvider(getIMSEnvironment());
			Iterator iter = getPostNestedTaskSessionIDs().iterator();
			while (iter.hasNext()) {
				String tsid = (String) iter.next();
				IMSState state = pp.getTaskEventState(tsid);
				if (state == null || !(state.isFinalState())) {
					postCompleted = false;
					return postCompleted;
				}
			}
		}
		return postCompleted;
	}

	/**
	 * Task can start if it is:<br>
	 * - not a prerequisite or post processing task<br>
	 * - a prerequisite task whose parent task has been approved<br>
	 * - a post processing task whose parent task has its post flag set.
	 * 
	 * @return boolean telling if the task can start.
	 */
	@Override
	public boolean canStart() throws Exception {
		if (this.getNestingType() == TaskService.NESTING_PRE) {
			TaskSession parentTS = getInitiatorTaskSession();
			String approved = parentTS
					.getAttribute("approved");
			if ("true".equals(approved)) {
				return true;
			} else {
				return false;
			}
		} else if (this.getNestingType() == TaskService.NESTING_POST) {
			TaskSession parentTS = getInitiatorTaskSession();
			String postTaskFlag = parentTS.getAttribute("post");
			if ("true".equals(postTaskFlag)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Archived sessions are never cancellable. Otherwise the task must be submitted and not yet in
	 * a final state.
	 */
	@Override
	public boolean canCancel() {
		if (archived) {
			return false;
		}
		try {
			return !getState().isFinalState() && (getState().isSubmitted());
		} catch (Exception e) {
			logger.error("Failed checking if the task: " + _sessionID
					+ " can be cancelled", e);
		}
		return false;
	}

	@Override
	public boolean cancel() throws Exception {
		return InternalServiceAccessor.getTaskService().cancel(this);
	}

	@Override
	public boolean reject() throws Exception {
		return InternalServiceAccessor.getTaskService().reject(this);
	}

	/**
	 * Partially or not completed tasks can always be retried. COMPLETED cannot; any other final
	 * state can. Failures reading the state give false.
	 */
	@Override
	public boolean canRetry() {
		if (archived) {
			return false;
		}
		try {
			if (getState() == IMSState.TASK_PARTIAL_COMPLETE
					|| getState() == IMSState.TASK_NOT_COMPLETE) {
				return true;
			}
		} catch (Exception e) {
		}

		try {
			IMSState state = getState();
			if (state == IMSState.COMPLETED) {
				return false;
			}
			return state.isFinalState();
		} catch (Exception e) {
			logger.error("Failed checking if the task: " + _sessionID
					+ " can be retried", e);
		}
		return false;
	}

	@Override
	public boolean retry() throws Exception {
		return InternalServiceAccessor.getTaskService().retry(this);
	}

	@Override
	public boolean retryInprogressTasks() throws Exception {
		return InternalServiceAccessor.getTaskService()
				.retryInprogressTasks(this);
	}

	@Override
	public boolean retryEvent(IMSEvent event) throws Exception {
		return InternalServiceAccessor.getTaskService().retryEvent(this, event);
	}

	@Override
	public boolean updateStausToResubmit() throws Exception {
		return InternalServiceAccessor.getTaskService().updateStausToResubmit(
				this);
	}

	/**
	 * The subject form of the message is used when the task's primary object type is not NONE. An
	 * empty result or one starting with "???" falls back to the task name. A primary connection
	 * named "HR" prefixes the result with "[HR] ".
	 */
	@Override
	public void extractDescription() throws Exception {
		String desc = getSubjectsDescription();
		Localizer localizer = Localizer.getInstance(getLocale());
		Object[] params = null;
		String key = null;

		AdminTask task = getTask();
		String taskName = localizer.getConditionallyLocalizedString(task
				.getFriendlyName());
		ObjectType ot = task.getPrimaryObjectType();
		if (ot != ObjectType.NONE) {
			params = new Object[] {
					taskName,
					ot.getDisplayName(),
					desc
			};
			key = "TaskDescriptionWithSubject";
		} else {
			params = new Object[] {
				taskName
			};
			key = "TaskDescription";
		}
		String description = localizer.getFormattedString(key, params);
		if(StringUtil.isEmpty(description)|| description.startsWith("???")){
			description = taskName;
		}
		ConnectionManagedObject primaryConnection = getActivePrimaryConnection();
		if (primaryConnection != null) {
			String primaryConnectionName = localizer
					.getConditionallyLocalizedString(primaryConnection
							.getConnectionName());
			description = "[" + primaryConnectionName + "] " + description;
		}
		getTaskEvent().setDescription(description);
	}

	/**
	 * @return task title (used in task selection)
	 */
	@Override
	public String getTitle() {
		Localizer localizer = Localizer.getInstance(getLocale());
		String title = getTask().getFriendlyName();
		title = localizer.getConditionallyLocalizedString(title);
		String subTitle = getSubjectsDescription();
		if (subTitle != null && subTitle.length() > 0) {
			title += ": " + subTitle;
		}
		return title;
	}

	/**
	 * @return description of all subjects (main + parallel)
	 */
	@Override
	public String getSubjectsDescription() {
		StringBuffer subjectDesc = new StringBuffer(256);
		Localizer localizer = Localizer.getInstance(getLocale());
		boolean firstSubject = true;
		ManagedObject subject = getSubject();
		if (subject != null
				&& !subject.getObjectType().equals(ObjectType.NONE)) {
			String name = subject.getFriendlyName();
			if (name != null) {
				subjectDesc
						.append(localizer.getConditionallyLocalizedString(name));
				firstSubject = false;
			}
		}
		for (Iterator it = this.getSubjects().iterator(); it.hasNext();) {
			subject = (ManagedObject) it.next();
			if (subject != null
					&& !subject.getObjectType().equals(ObjectType.NONE)) {
				String name = subject.getFriendlyName();
				if (name != null) {
					if (!firstSubject) {
						subjectDesc.append(", ");
					}
					subjectDesc.append(localizer
							.getConditionallyLocalizedString(name));
					firstSubject = false;
				}
			}
		}
		return subjectDesc.toString();
	}

	/**
	 * @return the trackTaskStatusNotifications
	 * @throws Exception
	 */
	@Override
	public boolean isTrackTaskStatusNotifications() throws Exception {
		boolean retVal = false;
		// We won't throw an exception if the attribute
		// TRACK_TASK_STATUS_NOTIFICATIONS is not present.
		try {
			retVal = (Boolean) getAttributeValue(TRACK_TASK_STATUS_NOTIFICATIONS);
		} catch (AttributeNotPresentException e) {
		}
		return retVal;
	}

	/**
	 * Decide if Task Status notifications should be tracked for this task
	 * session. The property gets stored in the TS attributes collection.
	 * 
	 * @param trackTaskStatus
	 *            the trackTaskStatusNotifications to set.
	 * 
	 * @throws Exception
	 *             exception.
	 */
	@Override
	public void setTrackTaskStatusNotifications(boolean trackTaskStatus)
			throws Exception {
		setAttribute(TRACK_TASK_STATUS_NOTIFICATIONS,
				trackTaskStatus);
	}

	/**
	 * Fields are written in a fixed order that readObject reads back slot by slot, so any write
	 * added, dropped or moved needs the same change there. Attributes named in TS_ATTRIBUTES or
	 * TASKEVENT_ATTRIBUTES are taken out of the table before it is written, so the serialized
	 * table never carries them. getTsAttributes and setTsAttributes carry those names as JSON
	 * instead.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		String name = "";
		try {
			name = getTask().getTaskTag();
		} catch (Exception e) {

		}
		logger.debug("Serializing IMSTask " + name);
		out.writeObject(version);
		final Map<String, String> tsAttributes = new HashMap<String, String>(TS_ATTRIBUTES.size() + TASKEVENT_ATTRIBUTES.size());
		Object obj;
		for (String attrName : TS_ATTRIBUTES) {
			obj = _attributes.remove(attrName);
			if (obj != null) tsAttributes.put(attrName, obj.toString());
		}
		for (String attrName : TASKEVENT_ATTRIBUTES) {
			obj = _attributes.remove(attrName);
			if (obj != null) tsAttributes.put(attrName, obj.toString());
		}
		out.writeObject(_attributes);
		out.writeObject(_creationDate);
		out.writeObject(_envOID);
		out.writeObject(_events);
		out.writeObject(_locale);
		out.writeObject(_sessionID);
		out.writeObject(_smData);
		out.writeObject(_subjects);
		out.writeObject(_tsContext);
		out.writeObject(_envFriendlyName);
		out.writeBoolean(subjectSet);
		out.writeObject(initiatorTaskSessionID);
		out.writeObject(notifyTag);
		// This slot is always written as null, and readObject reads it into _tabHandlers, so a
		// deserialized session has no tab handler collection.
		out.writeObject(null);
		out.writeObject(eventObjects);
		out.writeObject(uniqueNameChangeHelper);
		// The removed attributes are put back as their toString() values. After any serialization,
		// including duplicate(), a non-string value under one of those names therefore reads back
		// on this session as a string; Boolean.TRUE becomes "true".
		_attributes.putAll(tsAttributes);
		logger.debug("Serialization done " + name);
	}

	/**
	 * A Float as the first object marks the current layout and holds the version. Otherwise the
	 * stream uses the older layout. There the first object is the attributes table, one extra
	 * table follows it and another follows the subjects, and both are read and dropped. After the
	 * context, one more object is read and ignored, and the later fields keep their defaults.
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		logger.debug("De - Serializing IMSTask ");
		Object firstObject = in.readObject();
		boolean isIM8 = false;
		Hashtable attributes = null;
		if (firstObject instanceof Float) {
			version = (Float) firstObject;
			attributes = (Hashtable) in.readObject();
		} else {
			isIM8 = true;
			attributes = (Hashtable) firstObject;
			version = new Float(CURRENT_VERSION);
		}
		if(_attributes == null){
			_attributes = attributes;
		}else{
			_attributes.putAll(attributes);
		}
		if (isIM8) {
			Hashtable hashtable = (Hashtable) in.readObject();
		}
		_creationDate = (Date) in.readObject();
		_envOID = (String) in.readObject();
		_events = (EventQueueCollection) in.readObject();
		_locale = (Locale) in.readObject();
		_sessionID = (String) in.readObject();
		_smData = (Hashtable) in.readObject();
		_subjects = (Vector) in.readObject();
		if (isIM8) {
			Hashtable hashtable = (Hashtable) in.readObject();
		}
		_tsContext = (TSContext) in.readObject();
		Object next = in.readObject();
		if (!isIM8) {
			_envFriendlyName = (String) next;
			subjectSet = in.readBoolean();
			initiatorTaskSessionID = (String) in.readObject();
			notifyTag = (String) in.readObject();
			_tabHandlers = (TabHandlerCollection) in.readObject();
			eventObjects = (Map) in.readObject();
			uniqueNameChangeHelper = (UniqueNameChangeHelper) in.readObject();
		}
		// Field initializers do not run during deserialization, so every transient field comes
		// back null, false or zero. The change map is rebuilt here because setAttribute,
		// removeAttribute and isDirty use it without a null check. The nested session lists stay
		// null, so their getters load them from persistence on first use.
		_dirtyHM = new ConcurrentHashMap<String, Object>();
		String name = _tsContext.getTask().getTaskTag();
		logger.debug("De - Serialization done " + name);
	}

	@Override
	public UniqueNameChangeHelper getUniqueNameChangeHelper() {
		if (uniqueNameChangeHelper == null) {
			uniqueNameChangeHelper = new UniqueNameChangeHelper();
		}
		return uniqueNameChangeHelper;
	}

	private Map getEventObjects() {
		if (eventObjects == null) {
			eventObjects = new HashMap();
		}
		return eventObjects;

	}

	/**
	 * Only events whose primary object has the task's primary object type are tracked. Before the
	 * object is persisted, its unique name is remembered by event id. After it is persisted, a
	 * different name is recorded as a rename; an event first seen with "a" and persisted as "b"
	 * records the object with original name "a".
	 */
	@Override
	public void trackPersistedObjects(IMSEvent event) throws Exception {
		ManagedObject mo = event.getPrimaryManagedObject();
		if (mo != null) {
			if (mo.getObjectType() != getTask().getPrimaryObjectType()) {
				return;
			}
			String uniqueName = mo.getUniqueName();
			if (!mo.persisted()) {
				getEventObjects().put(event.getEventId(), uniqueName);
				setDirty(true);
			} else {
				String originalUniqueName = (String) getEventObjects().get(
						event.getEventId());
				if (originalUniqueName != null
						&& !originalUniqueName.equals(uniqueName)) {
					getUniqueNameChangeHelper().addManagedObject(mo,
							originalUniqueName);
					setDirty(true);
				}
				// If we have changed a unique name we want to update the
				// instance cache
				if (mo instanceof BaseObject) {
					BaseObject bo = (BaseObject) mo;
					InstanceCache ic = bo.getInstanceCache();
					ic.registerChangedUniqueNames(
							getUniqueNameChangeHelper());
				}
			}
		}
	}

	@Override
	public void nestedTaskSubmitted(TaskSession nestedTaskSession)
			throws Exception {
		addInitiatedNestedTaskSession(nestedTaskSession);
	}

	/**
	 * Tells the parent's tab handler named by the notify tag, or the parent's search handler when
	 * the parent has no subject yet. Prerequisite and post processing sessions are then registered
	 * with the parent and saved in their current state, and false keeps them from starting now. A
	 * nesting type of 0 returns true and takes the normal submit path.
	 */
	private boolean nestedSubmit() throws Exception {
		TaskSession parentTaskSession = getInitiatorTaskSession();
		if (parentTaskSession != null) {
			String notifyTag = getNotifyTag();
			if (notifyTag != null) {
				if (parentTaskSession.isSubjectSet()) {
					TabHandler tabHandler = parentTaskSession
							.getTabHandler(notifyTag);
					tabHandler.nestedTaskSubmitted(this);
				} else {
					SearchHandler searchHandler = parentTaskSession
							.getSearchHandler();
					searchHandler.nestedTaskSubmitted(this);
				}
			}

			if (getNestingType() != TaskService.NESTING_IMMEDIATE) {
				parentTaskSession.nestedTaskSubmitted(this);
				final PersistenceProvider pp = PersistenceProviderFactory
						.getPersistenceProvider(getIMSEnvironment());
				pp.saveObject(getTaskEvent(), getState(), getTaskEvent()
						.getEventId());
				return false;
			}
		}
		return true;
	}

	private void scheduledSubmit(SchedulingInfo sinfo) throws Exception {
		confirmSubmit(IMSState.SCHEDULED);
		SchedulerHelper.submitToScheduler(this, sinfo);
	}

	/**
	 * Returns true only when the task was confirmed for immediate start. It returns false when a
	 * nested session is deferred to its parent or when the task is handed to the scheduler.
	 */
	@Override
	public boolean submit() throws Exception {
		boolean canSubmitNow = true;
		final TaskSession parentTaskSession = getInitiatorTaskSession();
		// Handle nested case first
		if (parentTaskSession != null) {
			canSubmitNow = nestedSubmit();
		}
		// A deferred post processing session is confirmed here only if its parent was already
		// submitted; otherwise the parent confirms it later through its post nested list.
		if (!canSubmitNow) {
			// If the session was saved as a placeholder for a post processing
			// task, then call confirm submit with
			// the simple task session state
			if (getNestingType() == TaskService.NESTING_POST
					&& "true".equals(parentTaskSession
									.getAttribute("submitted"))) {
				confirmSubmit(IMSState.INITIAL);
			}
			return false;
		}
		final SchedulingInfo sinfo = SchedulerHelper
				.getSchedulingInfoFromTaskSession(this);
		// A scheduled task gets a status detail with the run time in the pattern "yyyy-MM-dd
		// HH:mm:ss z", then is confirmed in SCHEDULED state rather than INITIAL.
		if (sinfo != null) {
			// update task session status details with the scheduled time
			EventContext evtCtx = new EventContextImpl(getTaskEvent(), this);
			RuntimeStatusDetail rsd = evtCtx.createRuntimeStatusDetail();
			Calendar cal = sinfo.getCurrentTaskSchedule()
					.getGregorianCalendarDate();
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss z");
			String[] msgParam = new String[] {
				format.format(cal.getTime())
			};
			rsd.setDescription("statusDetail.task.schedule", msgParam);
			evtCtx.addStatusDetail(rsd);

			scheduledSubmit(sinfo);
			return false;
		}
		confirmSubmit(IMSState.INITIAL);
		return true;
	}

	/**
	 * Both nested sessions and the submit path can reach this method, so "submitted" is set first
	 * and any later call returns at once. Once it is set, enqueueSecondaryEvent processes new
	 * secondary events straight away instead of queueing them.
	 */
	private void confirmSubmit(IMSState initialState) throws Exception {
		// in case of nested tasks, confirm submit may be called multiple times
		// here we check if confirm submit was already done for a session, we
		// donot
		// proceed again
		if ("true".equals(getAttribute("submitted"))) {
			return;
		}
		setAttribute("submitted", "true");
		final PersistenceProvider pp = PersistenceProviderFactory
				.getPersistenceProvider(getIMSEnvironment());
		getTaskEvent().setAttribute("next_state",
				IMSState.BEGIN.toString());
		// The in-memory events are captured before the collection is cleared. From here on _events
		// and _tabHandlers are null for this session.
		final EventQueueCollection events = getInMemoryEventCollection();
		final Vector auditEvts = (events != null) ? 
				getInMemoryEventCollection().getAuditEvents() : null;
		final Vector primaryEvts = (events != null) ?
				getInMemoryEventCollection().getPrimaryEvents() : null;
		final Vector secondaryEvts = (events != null) ?
				getInMemoryEventCollection().getSecondaryEvents() : null;
		clearInMemoryEventCollection();
		clearTabHandlerCollection();
		extractDescription();
		initWorkflowAttributes();
		// The task event is saved in initialState before any of its audit, primary or secondary
		// events are written.
		pp.saveObject(getTaskEvent(), initialState, getTaskEvent().getEventId());
		// All three lists come from the same collection, so this one null check covers the primary
		// and secondary lists as well.
		if (auditEvts != null) {
			Iterator it = auditEvts.iterator();
			while (it.hasNext()) {
				final AuditEvent auditEvent = (AuditEvent) it.next();
				pp.auditEvent(auditEvent);
			}
			it = primaryEvts.iterator();
			while (it.hasNext()) {
				final IMSEvent primaryEvent = (IMSEvent) it.next();
				pp.saveObject(primaryEvent, initialState, primaryEvent.getEventId());
			}
			it = secondaryEvts.iterator();
			while (it.hasNext()) {
				final IMSEvent secondaryEvent = (IMSEvent) it.next();
				pp.saveObject(secondaryEvent, initialState, secondaryEvent.getEventId());
			}
		}

		// Prerequisite sessions are confirmed before post processing ones, both with the same
		// state. Each nested session must be a TaskSessionImpl for the cast to hold.
		for (Iterator iterator = getPreNestedTaskSessions().iterator(); iterator.hasNext();) {
			TaskSession ts = (TaskSession) iterator.next();
			((TaskSessionImpl) ts).confirmSubmit(initialState);
		}
		
		for (Iterator iterator = getPostNestedTaskSessions().iterator(); iterator.hasNext();) {
			TaskSession ts = (TaskSession) iterator.next();
			((TaskSessionImpl) ts).confirmSubmit(initialState);
		}
	}

	private void initWorkflowAttributes() throws Exception {
		TaskImpl task = (TaskImpl) getTask();
		IMTaskEvent taskEvent = getTaskEvent();

		// Initialize Workflow attributes
		Hashtable linkedData = task.getLinkedData("Config");
		for (Enumeration i = linkedData.keys(); i.hasMoreElements();) {
			String key = (String) i.nextElement();
			if (key.startsWith("WORKFLOW_PROCESS")) {
				taskEvent.setAttribute(key, (String) linkedData.get(key));
			}
		}

		// Initialize Workflow tasks properties
		String workflowProcess = task.getWorkflowProcess();
		if (!UtilMethods.empty(workflowProcess)) {
			taskEvent.setTaskEventWorkflow(workflowProcess);
		}

	}

	/** Used to copy TaskSession for other purposes than submission, e.g. for validation
	 *  This is a heavy weight and slow method since it does expensive serialization
	 *  of the TaskSession state
	 */
	@Override
	public TaskSession duplicate() {
		TaskSessionImpl ts = null;
		try {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bOut);
			out.writeObject(this);
			byte[] data = bOut.toByteArray();
			ByteArrayInputStream bIn = new ByteArrayInputStream(data);
			ts = (TaskSessionImpl) InternalServiceAccessor
					.readObjectWithContextClassloader(bIn, logger);
			// Transient fields are skipped by serialization, so they are copied across here. They
			// are assigned by reference: the duplicate shares attribute maps, vectors, error
			// collections, the task event and the search handler with this session, and a change
			// made through either is seen by both.
			copyTransients(ts);
		} catch (Exception e) {
			logger.error("Error duplicating TaskSession", e);
			ts = null;
		}
		return ts;
	}

	@Override
	public void setPriority(int priority) {
		_priority = priority;

	}

	@Override
	public int getPriority() throws Exception {

		return _priority;
	}

	/**
	 * Reads the TaskEvent again.
	 */
	public void forceReadTaskEvent() {
		_taskEvent = null;
		removeTransientAttribute("status");
	}

	/**
	 * Adds submitted RSD to the list of RSDs.
	 */

	@Override
	public void addSubmitRSD(String key, RuntimeStatusDetail rsd) {
		if (rsd != null)
			_submitRSDs.put(key, rsd);
		else
			_submitRSDs.remove(key);

	}

	/**
	 * Gets the submitted RSD for the key.
	 */

	@Override
	public RuntimeStatusDetail getSubmitRSD(String key) {
		return (RuntimeStatusDetail) _submitRSDs.get(key);
	}

	/**
	 * Iterate through the list of RSDs
	 */
	@Override
	public Iterator iterateRSDs() {
		return _submitRSDs.values().iterator();
	}

	/**
	 * A submitted session and view, select, search and multiselect tasks never report pending
	 * changes. A tab handler list that cannot be read counts as pending. Only the nested id fields
	 * are checked, so no nested list is loaded here.
	 */
	@Override
	public boolean hasPendingChanges() {
		if( "true".equals(getAttribute("submitted"))) return false;
		ActionType actionType = getTask().getActionType();
		if (actionType == ActionType.VIEW || actionType == ActionType.SELFVIEW
				|| actionType == ActionType.SELECT
				|| actionType == ActionType.SEARCH
				|| actionType == ActionType.MULTISELECT) {
			return false;
		}
		List subjects = new Vector();
		if (getSubject() != null) {
			subjects.add(getSubject());
		}
		if (getSubjects() != null) {
			subjects.addAll(getSubjects());
		}
		for (Iterator moIter = subjects.iterator(); moIter.hasNext();) {
			ManagedObject mo = (ManagedObject) moIter.next();
			if (mo.isUncommitted()) {
				return true;
			}
		}

		List tabHandlers = null;
		if (_tabHandlers != null) {
			try {
				tabHandlers = _tabHandlers.getTabHandlers();
			} catch (Exception e) {
				logger.error("exception while getting tab handlers", e);
				return true;
			}
		}
		if (tabHandlers != null) {

			for (Iterator tabIter = tabHandlers.iterator(); tabIter.hasNext();) {
				TabHandler tab = (TabHandler) tabIter.next();
				if (tab.hasPendingChanges()) {
					return true;
				}
			}
		}

		if (preNestedTaskSessionIDs != null
				&& !preNestedTaskSessionIDs.isEmpty()) {
			return true;
		} else if (postNestedTaskSessionIDs != null
				&& !postNestedTaskSessionIDs.isEmpty()) {
			return true;
		} else if (initiatorTaskSession != null) {
			return initiatorTaskSession.hasPendingChanges();
		}
		return false;
	}

	/**
	 * imsEnv is transient and reloaded here when null. An empty primary connection type returns
	 * null; otherwise the first active connection with a matching type is used.
	 */
	@Override
	public ConnectionManagedObject getActivePrimaryConnection()
			throws Exception {
		ConnectionManagedObject connection = null;
		if (imsEnv == null) {
			imsEnv = InternalServiceAccessor
					.getImsEnvironment(getIMSEnvironment());
		}
		String primaryConnectionType = imsEnv.getEnvironmentSettingsProvider()
				.getUserConsoleDefinition().getPrimaryConnectionType();
		if (!StringUtil.isEmpty(primaryConnectionType)) {
			List connections = getTaskEvent()
					.getAdministratorContextActiveConnections();
			if (connections != null) {
				for (int i = 0; i < connections.size(); i++) {
					AdministratorContext ctx = (AdministratorContext) connections
							.get(i);
					ConnectionManagedObject o = ctx.getConnectionObject();
					if (primaryConnectionType.equals(o.getConnectionType())) {
						connection = o;
						break;
					}
				}
			}
		}
		return connection;
	}

	/**
	 * archived, imsEnv, keepExistingEvents, auditTask and setSubjectFromCtor are not copied. A
	 * duplicate starts unarchived, uses the regular persistence provider and reloads the
	 * environment lazily.
	 */
	private void copyTransients(TaskSessionImpl ts) {
		ts._transient_attributes = _transient_attributes;
		ts._submitRSDs = _submitRSDs;
		ts._cooperatingTabMap = _cooperatingTabMap;
		ts._dbEventCache = _dbEventCache;
		ts._useDbEventCache = _useDbEventCache;
		ts._errors = _errors;
		ts._tec = _tec;
		ts._primarySearchHandler = _primarySearchHandler;
		ts._wfEvent = _wfEvent;
		ts._taskEvent = _taskEvent;
		ts._subjectTabs = _subjectTabs;
		ts._subjectTabsToBeRemoved = _subjectTabsToBeRemoved;
		ts._responseMessages = _responseMessages;
		ts._taskBlths = _taskBlths;
		ts.primaryEventGenerationEnabled = primaryEventGenerationEnabled;
		ts.enableEventGeneration = enableEventGeneration;
		ts.initiatorTaskSession = initiatorTaskSession;
		ts.nestingType = nestingType;
		ts.preNestedTaskSessions = preNestedTaskSessions;
		ts.preNestedTaskSessionIDs = preNestedTaskSessionIDs;
		ts.postNestedTaskSessions = postNestedTaskSessions;
		ts.postNestedTaskSessionIDs = postNestedTaskSessionIDs;
		ts.immediateNestedTaskSessionIDs = immediateNestedTaskSessionIDs;
		ts.immediateNestedTaskSessions = immediateNestedTaskSessions;
		ts.dirty = dirty;
		ts._priority = _priority;
	}

	@Override
	public Vector getEventsDetailsResult() throws Exception {
		Vector details = new Vector();
		try {
			getIMSEnvironment();

			final PersistenceProvider pp = getPersistenceProvider();
			details = pp.getEventsDetailsResultForTask(getTaskSessionId());
		} catch (Exception e) {
			logger.error("", e);
		}
		return details;
	}

	/**
	 * archived is transient, so a deserialized or duplicated session uses the regular provider
	 * again.
	 */
	protected PersistenceProvider getPersistenceProvider() throws Exception {
		if (archived) {
			return PersistenceProviderFactory
					.getArchivePersistenceProvider(getIMSEnvironment());
		} else {
			return PersistenceProviderFactory
					.getPersistenceProvider(getIMSEnvironment());
		}
	}

	public void setArchived() {
		archived = true;

	}

	public boolean isArchived() {
		return archived;
	}

	/**
	 * Each Config key starting with TASK_CONFIG_EVENT_PROPERTY_PREFIX becomes an event attribute
	 * without the prefix: "eventproperty.approver" sets "approver". If the dictionary cannot be
	 * read, this is logged and no attributes are set.
	 */
	private void addEventProperty(
			com.talbevel.llsdk6.imsapi.managedobject.Task task, IMSEvent event) {
		try {
			PropertyDict dict = task.getLinkedDataDict("Config");
			final Set<String> keys = dict.keySet();
			for (String key : keys) {
				if (key.startsWith(TASK_CONFIG_EVENT_PROPERTY_PREFIX)) {
					String eventPropertyName = key
							.substring(TASK_CONFIG_EVENT_PROPERTY_PREFIX
									.length());
					String eventPropertyValue = dict.getString(key);
					event.setAttribute(eventPropertyName, eventPropertyValue);
				}
			}
		} catch (SmApiException e) {
			logger.error("Failed to get task configuration property dictionary",
					e);
		}
	}

	/**
	 * Only the presence of the key matters; its value is ignored.
	 */
	public static boolean generateEventsForUnknownObjects(
			com.talbevel.llsdk6.imsapi.managedobject.Task task) {
		boolean generateEvents = false;
		try {
			PropertyDict dict = task.getLinkedDataDict("Config");
			if (dict.containsKey(TaskSessionImpl.GENERATE_EVENTS_FOR_UNKNOWN_OBJECTS)) {
				logger.debug("Generate events for unknown objects");
				generateEvents = true;
			}
		} catch (SmApiException e) {
			logger.error("Failed to get task configuration property dictionary",
					e);
		}
		return generateEvents;
	}

	@Override
	public boolean isKeepExistingEvents() {
		return keepExistingEvents;
	}

	@Override
	public void setKeepExistingEvents(final boolean keepExistingEvents) {
		this.keepExistingEvents = keepExistingEvents;
	}

	@Override
	public void setAuditTask(final boolean auditTask) {
		this.auditTask = auditTask;
	}

	public boolean auditTask() {
		return auditTask;
	}

	@Override
	public String getSeqId() throws Exception {
		return _seqID;
	}

	@Override
	public void setSeqId(final String seqID) throws Exception {
		_seqID = seqID;
	}

	@Override
	public void setImpersonated(final boolean imp) throws Exception {
		setAttribute(IMPERSONATION_STATUS, imp);
	}

	@Override
	public boolean isImpersonatedTask() throws Exception {
		boolean retVal = false;
		try {
			retVal = (Boolean) getAttributeValue(IMPERSONATION_STATUS);
		} catch (AttributeNotPresentException e) {
		}
		return retVal;
	}

	@Override
	public void setImpersonatedTaskData(final ImpersonatedTaskData itd)
			throws Exception {
		setAttribute(IMPERSONATION_DATA, itd);
	}

	/**
	 * Never returns null: a new empty object is returned when the attribute is absent, and
	 * Hashtable cannot hold a null value.
	 */
	@Override
	public ImpersonatedTaskData getImpersonatedTaskData() throws Exception {
		ImpersonatedTaskData data = new ImpersonatedTaskData();
		try {
			data = (ImpersonatedTaskData) getAttributeValue(IMPERSONATION_DATA);
		} catch (AttributeNotPresentException e) {
		}
		return data;
	}

	/**
	 * Get task session attributes as json string for the insert/update into the
	 * database.
	 * 
	 * @return json representation of the {@link #TS_ATTRIBUTES}
	 */
	public String getTsAttributes() {
		String ret = null;
		final Map<String, String> attrs = new HashMap<String, String>(TS_ATTRIBUTES.size() + TASKEVENT_ATTRIBUTES.size());
		for (final String name : TS_ATTRIBUTES) {
			if (_attributes.containsKey(name)) {
				attrs.put(name, _attributes.get(name).toString());
			}
		}
		for (final String name : TASKEVENT_ATTRIBUTES) {
			if (_attributes.containsKey(name)) {
				attrs.put(name, _attributes.get(name).toString());
			}
		}
		if (!attrs.isEmpty()) {
			final GsonBuilder builder = new GsonBuilder();
			builder.disableHtmlEscaping();
			final Gson gson = builder.create();
			ret = gson.toJson(attrs, Map.class);
		}
		return ret;
	}

	/**
	 * Set the task session attributes from json text
	 * 
	 * @param val
	 *            json string to parse
	 */
	public void setTsAttributes(final String val) {
		if (val != null) {
			final Gson gson = new Gson();
			final Map<String, String> res = gson.fromJson(val, Map.class);
			if (_attributes == null) {
				_attributes = new Hashtable<String, String>(res);
			} else {
				_attributes.putAll(res);
			}
		}
	}

	@Override
	public void setTsAttributes(final IMSEvent evt) {
		if (evt != null && evt.isTaskEvent()) {
			for (final String name : TASKEVENT_ATTRIBUTES) {
				String value = evt.getAttribute(name);
				if (value != null) {
					_attributes.put(name, value);
				}
			}
		}
	}

	public void setCreationTime(final Date created) {
		_creationDate = created;
	}

}
