/*
 * Keeps one approval work item as a stored managed object of type "WF WORK ITEM", linked to its
 * activity instance and process instance through their native IDs. The public constructor derives
 * its fields from the activity and writes a new record; the private constructor rebuilds an item
 * from a loaded object, resolving the process first and then the activity within it. Static
 * finders search by assignee, by ID or by expiry, and deleteAll removes every item of a process.
 * Mutators write the stored object with loadMO and modifyObject and update the in-memory fields
 * only after that succeeds, so a failed write leaves this object unchanged. Completing an item
 * hands control back to the process through nextActivityState; the delegation fields live only in
 * memory.
 */
package com.talbevel.portal.service.workflow.core.impl.approval;

import com.talbevel.idmutils.Localizer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.WorkflowUser;
import com.talbevel.ims.util.I18N;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCManagedObject;
import com.talbevel.llsdk6.imsimpl.paging.SearchContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.portal.service.workflow.IWorkflowConstants;
import com.talbevel.portal.service.workflow.core.IActivityInstance;
import com.talbevel.portal.service.workflow.core.IProcessInstance;
import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.talbevel.portal.service.workflow.core.IWorkItem;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ApprovalWorkItem extends BaseApprovalObject implements IWorkItem {

	private static final long serialVersionUID = -5812478698744092215L;

	/**
	 * Object type used for creating items and for every search and delete in this class.
	 */
	private static ObjectType m_objectType = ObjectType.fromString("WF WORK ITEM");

	/**
	 * Used as the expiry when no timeout is given, so such items are only matched by the expiry
	 * search once this far-off instant has passed.
	 */
	private static long m_defaultExpirationMS = 32503611600000L; //Year 3000 in ms

	// 1 = available
	private int m_currentState = WORK_STATE_AVAILABLE;

	/**
	 * Set by both constructors; changeState uses it to advance the owning process on completion.
	 */
	private ApprovalActivityInstance m_activityInstance;

	private ApprovalProcessInstance m_processInstance;

	/**
	 * Session user name written by reserve; reset to null when the state returns to available.
	 */
	private String m_reservedBy;

	/**
	 * Workflow user name of the delegator recorded by reserve, or null when none was given.
	 */
	private String m_delegator;

	private String m_initiator;

	private String m_initiatorID;

	private long m_initiationDate = System.currentTimeMillis();

	private String m_lastUpdater;

	private long m_lastUpdateDate;

	private long m_expirationDate;

	/**
	 * Workflow user names of the assignees; the set keeps each name once, which the size
	 * comparisons in addAssignees and removeAssignees depend on.
	 */
	private Set<String> m_assignees = new HashSet();

	/**
	 * Transient and never written to the stored object, so it is lost on serialization and must be
	 * set again by callers.
	 */
	private transient String m_delegatedFrom;
	
	private transient String m_delegatedFromDN;

	/**
	 * Attribute names on the stored object; the date attributes hold values produced by
	 * toJDBCDateTime and are read back with fromJDBCDateTime.
	 */
	private static final String ATTR_CURRENT_STATE = "currentState";

	private static final String ATTR_PROCESS_INSTANCE_UN = "processUN";

	private static final String ATTR_ACTIVITY_UN = "activityUN";

	private static final String ATTR_RESERVED_BY = "reservedBy";

	private static final String ATTR_DELEGATOR = "delegator";

	private static final String ATTR_INITIATOR = "initiator";

	private static final String ATTR_INITIATOR_ID = "initiatorID";

	private static final String ATTR_INITIATION_DATE = "initiationDate";

	private static final String ATTR_LAST_UPDATER = "lastUpdater";

	private static final String ATTR_LAST_UPDATE_DATE = "lastUpdateDate";

	private static final String ATTR_EXPIRATION_DATE = "expirationDate";

	private static final String ATTR_ASSIGNEES = "assignees";

	/**
	 * Builds a new item from the activity and persists it at once. The expiry is computed in long
	 * arithmetic because of 60L, so large minute counts don't overflow int: timeout 30 gives
	 * initiation + 30 × 60 × 1000 = initiation + 1,800,000 ms.
	 */
	public ApprovalWorkItem(String envOID, ApprovalActivityInstance activity, String name,
			String description, Collection<String> assignees, int timeout) throws SmApiException {
		super(envOID, (ApprovalSession) activity.getSession(), IWorkflowConstants.WF_OBJECT_TYPE_WORK_ITEM,
				m_objectType, name, description);
		m_activityInstance = activity;
		m_processInstance = (ApprovalProcessInstance) activity.getProcessInstance();
		if (assignees != null) {
			m_assignees.addAll(assignees);
		}
		// Initiator data is copied from the process, and the item starts out as last updated by
		// its initiator at the moment of creation.
		m_initiator = m_processInstance.getInitiator();
		m_initiatorID = m_processInstance.getInitiatorID();
		m_lastUpdater = m_initiator;
		m_lastUpdateDate = m_initiationDate;
		// timeout is in minutes; -1 means no limit
		m_expirationDate = (timeout == -1 ? m_defaultExpirationMS
				: m_initiationDate + timeout * 60L * 1000);

		// Single-valued attributes. reservedBy and delegator are always null for a new item, so
		// those keys are skipped. Assignees go into the multi-valued map only when there is at
		// least one.
		Map<String, String> map = new HashMap();
		map.put(ATTR_PROCESS_INSTANCE_UN, m_processInstance.getId().getNativeID().toString());
		map.put(ATTR_ACTIVITY_UN, m_activityInstance.getId().getNativeID().toString());
		map.put(ATTR_CURRENT_STATE, Integer.toString(m_currentState));
		if (m_reservedBy != null) {
			map.put(ATTR_RESERVED_BY, m_reservedBy);
		}
		if (m_delegator != null) {
			map.put(ATTR_DELEGATOR, m_delegator);
		}
		map.put(ATTR_INITIATOR, m_initiator);
		map.put(ATTR_INITIATOR_ID, m_initiatorID);
		map.put(ATTR_INITIATION_DATE, toJDBCDateTime(m_initiationDate));
		map.put(ATTR_LAST_UPDATER, m_lastUpdater);
		map.put(ATTR_LAST_UPDATE_DATE, toJDBCDateTime(m_lastUpdateDate));
		map.put(ATTR_EXPIRATION_DATE, toJDBCDateTime(m_expirationDate));

		Map<String, Collection<String>> mvMap = new HashMap();
		if (!m_assignees.isEmpty()) {
			mvMap.put(ATTR_ASSIGNEES, m_assignees);
		}
		createMO(map, mvMap, null);
	}

	/**
	 * Rebuilds an item from a stored object. The process must be resolved before the activity
	 * because the activity lookup needs the process; if no matching activity is found,
	 * construction fails with a WorkflowException.
	 */
	private ApprovalWorkItem(ApprovalSession session, JDBCManagedObject mo)
			throws SmApiException, WorkflowException {
		super(session, IWorkflowConstants.WF_OBJECT_TYPE_WORK_ITEM, mo);
		m_currentState = Integer.parseInt(mo.getAttribute(ATTR_CURRENT_STATE));
		m_reservedBy = getOptionalAttribute(mo, ATTR_RESERVED_BY);
		m_delegator = getOptionalAttribute(mo, ATTR_DELEGATOR);
		m_initiator = mo.getAttribute(ATTR_INITIATOR);
		m_initiatorID = mo.getAttribute(ATTR_INITIATOR_ID);
		// When the stored object is also a User carrying %FULL_NAME%, the initiator is shown as
		// full name plus ID, e.g. full name "A B" and initiator "ab" give "A B(ab)".
		if (mo instanceof User && mo.containsAttribute("%FULL_NAME%")) {
			m_initiator = mo.getAttribute("%FULL_NAME%") + "(" + m_initiator + ")";
		}
		m_initiationDate = fromJDBCDateTime(mo.getAttribute(ATTR_INITIATION_DATE));
		m_lastUpdater = mo.getAttribute(ATTR_LAST_UPDATER);
		m_lastUpdateDate = fromJDBCDateTime(mo.getAttribute(ATTR_LAST_UPDATE_DATE));
		m_expirationDate = fromJDBCDateTime(mo.getAttribute(ATTR_EXPIRATION_DATE));
		// Copies the multi-valued assignees into a fresh set so later edits to m_assignees don't
		// touch the object's own collection.
		m_assignees = new HashSet(mo.getAttributeMultiValue(ATTR_ASSIGNEES));

		ApprovalObjectId id = new ApprovalObjectId(getType(), mo.getAttribute(ATTR_PROCESS_INSTANCE_UN));
		m_processInstance = ApprovalProcessInstance.getProcessInstance(mo.getImsEnvironment(),
				session, id);

		id = new ApprovalObjectId(getType(), mo.getAttribute(ATTR_ACTIVITY_UN));
		m_activityInstance = ApprovalActivityInstance.getActivityInstance(m_processInstance, id);
		if (m_activityInstance == null) {
			throw new WorkflowException("Corresponding process definition not found");
		}
	}

	@SuppressWarnings("unchecked")
	static List<IWorkItem> getWorkItems(ApprovalSession session) throws WorkflowException {
		try {
			ImsEnvironment env = InternalServiceAccessor
					.getImsEnvironment(getEnvOIDFromWorkflowName(session.getUserName()));
			SearchContext sc = searchContext(m_objectType, ATTR_ASSIGNEES, OperatorType.EQUALS,
					session.getUserName());
			SearchResults<ManagedObject> sr = getMOProvider(env, m_objectType)
					.findManagedObjects(sc);
			List list = new ArrayList();
			for (ManagedObject mo : sr.getDataAsList()) {
				list.add(new ApprovalWorkItem(session, (JDBCManagedObject) mo));
			}
			return (List<IWorkItem>) list;
		} catch (Exception e) {
			throw new WorkflowException(e);
		}
	}

	/**
	 * Looks up one item by its native ID; returns null when no stored object exists.
	 */
	static IWorkItem getWorkItem(ApprovalSession session, IWFObjectId workitemID)
			throws WorkflowException {
		try {
			JDBCManagedObject mo = (JDBCManagedObject) getMOProvider(null, m_objectType)
					.getManagedObject(workitemID.getNativeID().toString(), null, true);
			return mo == null ? null : new ApprovalWorkItem(session, mo);
		} catch (SmApiException e) {
			throw new WorkflowException(e);
		}
	}

	@SuppressWarnings("unchecked")
	static List<ApprovalWorkItem> getExpiredWorkItems(ApprovalSession session)
			throws WorkflowException {
		try {
			// neither complete (3) nor cancelled (2), and past the expiration date
			SearchContext sc = searchContextAND(m_objectType, new AttributeExpression(
					ATTR_CURRENT_STATE, OperatorType.NOT_EQUAL_TO, Integer.toString(WORK_STATE_COMPLETE)),
					new AttributeExpression(ATTR_CURRENT_STATE, OperatorType.NOT_EQUAL_TO,
							Integer.toString(WORK_STATE_CANCELED)),
					new AttributeExpression(ATTR_EXPIRATION_DATE, OperatorType.LESS_THAN_OR_EQUAL,
							toJDBCDateTime(System.currentTimeMillis())));
			SearchResults<ManagedObject> sr = getMOProvider(null, m_objectType)
					.findManagedObjects(sc, true);
			List list = new ArrayList();
			for (ManagedObject mo : sr.getDataAsList()) {
				list.add(new ApprovalWorkItem(session, (JDBCManagedObject) mo));
			}
			return (List<ApprovalWorkItem>) list;
		} catch (SmApiException e) {
			throw new WorkflowException(e);
		}
	}

	/**
	 * Deletes every stored work item whose processUN equals the given process's native ID.
	 */
	static void deleteAll(ApprovalProcessInstance processInstance) throws WorkflowException {
		deleteAll(
				m_objectType,
				new AttributeExpression(ATTR_PROCESS_INSTANCE_UN, OperatorType.EQUALS,
						processInstance.getId().getNativeID().toString()));
	}

	public IProcessInstance getProcessInstance() {
		return m_processInstance;
	}

	public int getState() {
		return m_currentState;
	}

	public IActivityInstance getActivityInstance() {
		return m_activityInstance;
	}

	/**
	 * Maps the state to a localized label. For the open state the label names the reserving user's
	 * friendly name, plus the admin name when the process data field "reserved-by" is non-empty.
	 * Any state not listed yields "".
	 */
	public String getStateName() throws WorkflowException {
		Localizer localizer = Localizer.getInstance();
		switch (getState()) {
		case WORK_STATE_AVAILABLE:
			return localizer.getLocalizedString("wi_state_available");
		case WORK_STATE_COMPLETE:
			return localizer.getLocalizedString("wi_state_complete");
		case WORK_STATE_PLANNED:
			return localizer.getLocalizedString("wi_state_planned");
		case WORK_STATE_PENDING:
			return localizer.getLocalizedString("wi_state_pending");
		case WORK_STATE_OPEN:
			String reservedByAdmin = getProcessInstance().getDataField("reserved-by");
			String reservedByName = I18N.decodeWFUserID(getReservedBy()).friendlyName;
			if (UtilMethods.empty(reservedByAdmin)) {
				return localizer.getFormattedString("wi_state_open", new Object[] { reservedByName });
			} else {
				return localizer.getFormattedString(
						"wi_state_open_by_admin", new Object[] { reservedByName,
								reservedByAdmin });
			}
		case WORK_STATE_CANCELED:
			return localizer.getLocalizedString("wi_state_cancelled");
		}
		return "";
	}

	/**
	 * Persists the new state before changing memory. Returning to available clears the reservation
	 * by writing "" to the store and null in memory. Completion advances the process only after
	 * the write has succeeded, because a failed write throws before that point.
	 */
	public void changeState(int state) throws WorkflowException {
		try {
			JDBCManagedObject mo = loadMO();
			mo.setAttribute(ATTR_CURRENT_STATE, Integer.toString(state));
			// back to available: clear the reservation
			if (state == WORK_STATE_AVAILABLE) {
				mo.setAttribute(ATTR_RESERVED_BY, "");
				mo.setAttribute(ATTR_DELEGATOR, "");
			}
			mo.modifyObject();
			m_currentState = state;
			if (state == WORK_STATE_AVAILABLE) {
				m_reservedBy = null;
				m_delegator = null;
			}
		} catch (SmApiException e) {
			throw new WorkflowException(e);
		}
		// complete: advance the process
		if (state == WORK_STATE_COMPLETE) {
			((ApprovalProcessInstance) m_activityInstance.getProcessInstance())
					.nextActivityState(m_activityInstance);
		}
	}

	public IWFObjectId getProcessInstanceId() throws WorkflowException {
		return m_processInstance.getId();
	}

	public String getJobName() throws WorkflowException {
		return m_processInstance.getName();
	}

	public IWFObjectId getActivityInstanceId() throws WorkflowException {
		return m_activityInstance.getId();
	}

	public String getReservedBy() throws WorkflowException {
		return m_reservedBy;
	}

	@SuppressWarnings("unchecked")
	public List<User> getAssignees(Collection<String> properties) throws WorkflowException {
		try {
			UserProvider userProvider = InternalServiceAccessor.getUserProvider(m_processInstance
					.getEnvironmentOID());
			Vector<String> props = properties instanceof Vector ? (Vector) properties
					: new Vector(properties);
			List<User> users = new ArrayList();
			for (String wfUser : m_assignees) {
				users.add(userProvider.findUser(I18N.decodeWFUserID(wfUser).friendlyName, props.elements()));
			}
			return users;
		} catch (Exception e) {
			throw new WorkflowException(e);
		}
	}

	/**
	 * Writes only if at least one name was actually removed. For example, with assignees {a, b},
	 * removing the user named b leaves size 1 ≠ 2, so the list is persisted; a user not assigned
	 * changes nothing.
	 */
	public void removeAssignees(Collection<User> users) throws WorkflowException {
		Vector<String> newList = new Vector(m_assignees);
		for (User user : users) {
			newList.remove(new WorkflowUser(user).getUserWFName());
		}
		if (newList.size() != m_assignees.size()) {
			updateAssignees(newList);
		}
	}

	/**
	 * Every user must belong to the process's environment. A mismatch throws before anything is
	 * written, even if earlier users in the set matched. The item is persisted only when a new
	 * name was added.
	 */
	public void addAssignees(Set<WorkflowUser> users) throws WorkflowException {
		Set<String> newSet = new HashSet(m_assignees);
		for (WorkflowUser user : users) {
			if (!user.getEnvironmentOid().equals(m_processInstance.getEnvironmentOID())) {
				throw new WorkflowException("User environment mismatch");
			}
			newSet.add(user.getUserWFName());
		}
		if (newSet.size() != m_assignees.size()) {
			updateAssignees(new Vector(newSet));
		}
	}

	/**
	 * Replaces the whole multi-valued attribute in the store, then mirrors the new values into
	 * m_assignees.
	 */
	private void updateAssignees(Vector<String> newValues) throws WorkflowException {
		try {
			JDBCManagedObject mo = loadMO();
			mo.setAttributeMultiValue(ATTR_ASSIGNEES, newValues);
			mo.modifyObject();
			m_assignees.clear();
			m_assignees.addAll(newValues);
		} catch (SmApiException e) {
			throw new WorkflowException(e);
		}
	}

	long getExpirationDate() throws WorkflowException {
		return m_expirationDate;
	}

	public Date getLastUpdateDate() throws WorkflowException {
		return new Date(m_lastUpdateDate);
	}

	public String getLastUpdateId() throws WorkflowException {
		return m_lastUpdater;
	}

	public String getInitiator() throws WorkflowException {
		return m_initiator;
	}

	public String getInitiatorID() throws WorkflowException {
		return m_initiatorID;
	}

	public Date getInitiationDate() throws WorkflowException {
		return new Date(m_initiationDate);
	}

	/**
	 * The stored name with spaces turned into underscores is the localization key, e.g. "Approve
	 * Request" becomes "Approve_Request".
	 */
	public String getName() {
		return Localizer.getInstance().getLocalizedString(super.getName().replace(' ', '_'));
	}

	/**
	 * The title is held by the process, not the item, so every item of one process shows the same
	 * title.
	 */
	public String getTitle() throws WorkflowException {
		return getProcessInstance().getDataField("nete.NISProcessTitle");
	}

	/**
	 * Reservation is offered through reserve; retry is not offered.
	 */
	public boolean supportsReserve() {
		return true;
	}

	public boolean supportsRetry() {
		return false;
	}

	/**
	 * Delegation is decided only by the transient DN, so getDelegatedFrom returns "" unless the DN
	 * was set, even if a name was stored with setDelegatedFrom.
	 */
	public boolean isDelegated() {
		return m_delegatedFromDN != null;
	}

	public void setDelegatedFromDN(String userUniqueName){
		m_delegatedFromDN = userUniqueName;
	}
	
	public String getDelegatedFromDN() {
		return isDelegated() ? m_delegatedFromDN : "";
	}
	
	public String getDelegatedFrom() {
		return isDelegated() ? m_delegatedFrom : "";
	}

	public void setDelegatedFrom(String delegatedFrom) {
		m_delegatedFrom = delegatedFrom;
	}

	public boolean isAssignedTo(User assignee) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Compares the user's workflow name against the stored assignee names.
	 */
	public boolean isAssignedTo(WorkflowUser assignee) throws WorkflowException {
		return m_assignees.contains(assignee.getUserWFName());
	}

	public WorkflowUser getRecordedDelegator() throws WorkflowException {
		// 4 = open (reserved)
		if (getState() != WORK_STATE_OPEN) {
			throw new WorkflowException("Workitem is not reserved");
		}
		if (m_delegator == null) {
			return null;
		}

		// Looks up the delegator by the friendly name decoded from the stored workflow ID, asking
		// for DN and ID. The returned WorkflowUser gets a workflow ID rebuilt from the friendly
		// name and the process environment. Any failure is wrapped in WorkflowException.
		try {
			String envOID = m_processInstance.getEnvironmentOID();
			Vector<String> attribs = new Vector(Arrays.asList(new String[] { "%USER_DN%",
					"%USER_ID%" }));
			UserProvider userProvider = InternalServiceAccessor.getUserProvider(envOID);
			User user = userProvider.findUser(I18N.decodeWFUserID(m_delegator).friendlyName, attribs.elements());

			return new WorkflowUser(envOID, user.getUniqueName(), user.getFriendlyName(),
					I18N.getWFUserID(user.getFriendlyName(), envOID));
		} catch (Exception e) {
			throw new WorkflowException(e);
		}
	}

	/**
	 * Allowed only from the available state, checked against the in-memory state. The reserver is
	 * always the session user. The delegator attribute is written only when one is given. Memory
	 * is updated after the store write succeeds.
	 */
	public void reserve(WorkflowUser delegator) throws WorkflowException {
		if (getState() != WORK_STATE_AVAILABLE) {
			throw new WorkflowException("Workitem is not available");
		}
		try {
			JDBCManagedObject mo = loadMO();
			mo.setAttribute(ATTR_CURRENT_STATE, Integer.toString(WORK_STATE_OPEN));
			mo.setAttribute(ATTR_RESERVED_BY, getSession().getUserName());
			if (delegator != null) {
				mo.setAttribute(ATTR_DELEGATOR, delegator.getUserWFName());
			}
			mo.modifyObject();
			m_currentState = WORK_STATE_OPEN;
			m_reservedBy = getSession().getUserName();
			m_delegator = (delegator == null ? null : delegator.getUserWFName());
		} catch (SmApiException e) {
			throw new WorkflowException(e);
		}
	}

	/**
	 * The mapping level belongs to the process owning this item's activity.
	 */
	public String getMappingLevel() throws WorkflowException {
		return getActivityInstance().getProcessInstance().getMappingLevel();
	}

	public String getActivityDataField(String name) {
		return m_activityInstance.getDataField(name);
	}

	public ByteArrayOutputStream getJobView(String imageType, int width, int height)
			throws WorkflowException {
		return null;
	}

	public boolean isManualActivity() {
		return false;
	}

}
