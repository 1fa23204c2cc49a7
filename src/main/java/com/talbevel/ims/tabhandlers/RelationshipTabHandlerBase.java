/*
 * Backs a tab that edits a many-to-many relationship held in an extended attribute of the task's
 * subject object. initialize reads the tab configuration, resolves the relationship and any nested
 * modify or create tasks, sets the manage and show flags, and caches the list screen's field
 * names. getCurrentValues builds one AssignmentCollection from the relationship's current value on
 * first use, and every assign, revoke and raw-data import changes that same collection.
 * generateEvents copies the new member assignments and revocations into the relationship, then
 * either enables primary event generation or enqueues secondary add, remove, delete and modify
 * events. When the list screen yields a schema, data moves through a mod-key bean adapter backed
 * by getObjectFactory; otherwise getRawData and updateRawData use flat keys such as
 * "Members.add0.UniqueName".
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.imapi.ext.EventDefinition;
import com.talbevel.imapi.impl.ScreenHandlerMetaDataContextImpl;
import com.talbevel.imapi.impl.TabHandlerMetaDataContextImpl;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.bootstrap.EventService;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.exception.InvalidActionException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TaskErrorCollection;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.ims.tews6.SchemaModKey;
import com.talbevel.ims.tews6.SchemaModKeyBeanAdapter;
import com.talbevel.ims.util.ManagedObjectUtil;
import com.talbevel.ims.util.ResourceUtil;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.llsdk6.imsapi.baseclass.BaseBindingRelationshipProvider;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.BindingRelationship;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.managedobject.Relationship;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.metadata.ScreenField;
import com.talbevel.llsdk6.imsapi.objectadapter.ObjectAdapter;
import com.talbevel.llsdk6.imsapi.provider.AccessRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.AdminRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.ExtendedAttributeProvider;
import com.talbevel.llsdk6.imsapi.provider.GroupProvider;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.provider.ProvisioningRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.RelationshipProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.RelationshipActionType;
import com.talbevel.llsdk6.imsimpl.BaseObject;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.sdk.apiutil.SmApiException;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The base class for all relationship based tab handlers. Inherits from
 * basetabhandler and provides most of the functionality required to deal with
 * many to many relationships in tabs.
 */
public class RelationshipTabHandlerBase extends TabHandlerBase implements
        RelationshipTabHandler {

    private static final long serialVersionUID = 4898294970199310862L;
    /**
     * MEMBER and ADMIN are public labels; the constants that follow name configuration properties
     * or the attribute suffixes used in raw-data keys.
     */
    public static final String MEMBER = "MEMBER";
    public static final String ADMIN = "ADMIN";
    /**
     * NAME and FRIENDLY_NAME are the last part of each raw-data key written by getRawData. The
     * role update methods compare a RawData action with FRIENDLY_NAME to choose a friendly-name
     * lookup over a unique-name lookup, while updateRawData(HashMap) resolves only actions equal
     * to NAME.
     */
    public static final String NAME = "UniqueName";
    public static final String UID = "UID";
    public static final String FRIENDLY_NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String COMMENTS = "Comments";
    public static final String DEPARTMENT = "Department";
    /**
     * Read by setManageMembersAdmins and setScopeOfDisplayedMembersAdmins. Each flag becomes true
     * only when its property is exactly the string "1", and a missing property clears it.
     */
    public static final String MANAGEMEMBERS = "ManageMembers";
    public static final String MANAGEADMINS = "ManageAdmins";
    public static final String SHOWALLMEMBERS = "ShowAllMembers";
    public static final String SHOWALLADMINS = "ShowAllAdmins";
    public static final String HIDEIFNOTADMINORNOROLES = "HideIfNotAdminOrNoRoles";
    public static final String HIDEIFNOTADMINORNOGROUPS = "HideIfNotAdminOrNoGroups";
    public static final String HIDEIFNOTADMIN = "HideIfNotAdmin";
    public static final String HIDE = "Hide";
    /**
     * Names the subject's extended attribute that holds the relationship. initialize reads it to
     * set _relationship, and getRelationshipProvider reads it to find the provider for rights and
     * event lists.
     */
    public static final String RELATIONSHIP_ATTRIBUTE = "RelationshipAttribute";
    /**
     * Tags of the admin tasks looked up in initialize. A failed lookup leaves the nested task
     * null, and canNestModifyTask or canNestCreateTask then return false.
     */
    public static final String NESTED_MODIFY_TASK_TAG = "NestedModifyTaskTag";
    public static final String NESTED_CREATE_TASK_TAG = "NestedCreateTaskTag";
    /**
     * When this property is "1", dataValidate adds a warning whenever members are being revoked.
     */
    public static final String SHOW_REMOVE_WARNING = "ShowRemovalWarning";
    /**
     * Read by addBindingRelationhip. Duplicate binding objects are rejected only when this
     * property is present and parses to false. A missing property or a value that does not parse
     * counts as allowing duplicates.
     */
    public static final String ALLOW_DUPLICATES = "AllowDuplicates";
    /**
     * Public flags filled from configuration during initialize. They stay false until initialize
     * runs and whenever their properties are absent.
     */
    public boolean _manageAdmins = false;
    public boolean _manageMembers = false;
    public boolean _showAllAdmins = false;
    public boolean _showAllMembers = false;
    /**
     * Parameter name for member entries in raw data. It is also the key under which initialize
     * registers this tab with the task session. It stays empty unless the two-argument constructor
     * receives a non-empty value.
     */
    protected String _resourceName = ""; // Member field name in the text file
    /**
     * Parameter name for admin entries in raw data. It stays empty unless the two-argument
     * constructor receives a non-empty value.
     */
    protected String _adminName = ""; // Admin field name in the text file
    /**
     * Set in initialize from the subject's extended attribute. While it is null, isVisible returns
     * false and getCurrentValues throws.
     */
    protected Relationship _relationship = null; // used if the tab knows what the relationship is
    /**
     * Built on the first call to getCurrentValues and reused after that. Every assign, revoke and
     * raw-data update in this class changes this one collection, and generateEvents and
     * hasPendingChanges read it.
     */
    protected AssignmentCollection _currentValues = null; // used to store the
    // information
    // currently
    // assigned
    private AdminTask nestedModifyTask = null; // Used to look up the task to
    // nest in case one needs to be
    // nested
    private AdminTask nestedCreateTask = null; // Used to look up the create task
    // to nest in case one needs to be
    // nested

    private transient SearchHandler _searchHandler = null; // cached search
    // handler
    private boolean triggerRemovalWarning = false;
    /**
     * Attribute names of the list screen fields. initialize sets it and each getSchema call
     * refreshes it. It may be null when no screen or fields exist, and as a transient field it is
     * lost on serialization.
     */
    private transient String[] fields = null;
    /**
     * XML Schema string type given to every column of the schema built by getSchema.
     */
    private static final String STRINGTAG = "xs:string";
    /**
     * Cached by getListHandler and recreated whenever it is null, including after deserialization,
     * because the field is transient.
     */
    private transient ListHandler _listHandler = null;   // cached

    // object
    // used for
    // list screen

    public RelationshipTabHandlerBase() {
        super();
    }

    /**
     * Both arguments must be non-null, because isEmpty is called on them. An empty string keeps
     * the default empty name.
     */
    public RelationshipTabHandlerBase(String resourceParamName,
            String adminParamName) {
        super();

        if (!resourceParamName.isEmpty()) {
            this._resourceName = resourceParamName;
        }

        if (!adminParamName.isEmpty()) {
            this._adminName = adminParamName;
        }
    }

    /**
     * The base initialization runs first, and every later step reads _configProperties and
     * _taskSession. The relationship has to be resolved here before anything calls
     * getCurrentValues, which throws while _relationship is null.
     */
    @Override
    public void initialize(TabHandlerContext context) throws Exception {
        super.initialize(context);
        // Lookup the relationship setup in the configuration
        if (_configProperties.containsKey(RELATIONSHIP_ATTRIBUTE)) {
            String attributeName = _configProperties.getString(RELATIONSHIP_ATTRIBUTE);
            if (!StringUtil.isEmpty(attributeName)) {
                // The cast requires the configured attribute to hold a Relationship. A missing or
                // empty property leaves _relationship null, which hides the tab through isVisible.
                _relationship = (Relationship) _taskSession.getSubject().getExtendedAttribute(attributeName);
            }
        }

        // if nesting tasks we need to resolve the nested task
        if (_configProperties.containsKey(NESTED_MODIFY_TASK_TAG)) {
            String taskTag = _configProperties.getString(NESTED_MODIFY_TASK_TAG);
            if (!StringUtil.isEmpty(taskTag)) {
                // A lookup failure is logged and swallowed so that initialization continues. The
                // tab then reports that it cannot nest a modify task.
                try {
                    nestedModifyTask =
                            InternalServiceAccessor.getAdminTaskProvider(_taskSession.getIMSEnvironment()).findByTag(taskTag);
                } catch (Exception e) {
                    nestedModifyTask = null;
                    TheContainer.logErrorThrowable("Error looking up nested modify task.", e);
                }
            }
        }
        if (_configProperties.containsKey(NESTED_CREATE_TASK_TAG)) {
            String taskTag = _configProperties.getString(NESTED_CREATE_TASK_TAG);
            if (!StringUtil.isEmpty(taskTag)) {
                // Same handling as the modify task: a failure leaves nestedCreateTask null and is
                // only logged.
                try {
                    nestedCreateTask =
                            InternalServiceAccessor.getAdminTaskProvider(_taskSession.getIMSEnvironment()).findByTag(taskTag);
                } catch (Exception e) {
                    nestedCreateTask = null;
                    TheContainer.logErrorThrowable("Error looking up nested create task.", e);
                }
            }
        }
        if (_configProperties.containsKey(SHOW_REMOVE_WARNING)) {
            // Only the exact string "1" enables the warning. Any other value, including "true",
            // leaves it off.
            triggerRemovalWarning = "1".equals(_configProperties.getString(SHOW_REMOVE_WARNING));
        }

        // Both setters read the same _configProperties. A missing property clears its flag instead
        // of failing initialization.
        setManageMembersAdmins();
        setScopeOfDisplayedMembersAdmins();

        // Registers this tab with the task session under _resourceName, which is empty unless the
        // two-argument constructor set it.
        context.getTaskSession().addCooperatingTab(_resourceName, this);

        // Caches the list screen's attribute names. getFieldNames returns null when no screen or
        // fields exist or when anything throws, so fields may be null after initialize.
        fields = getFieldNames(new TabHandlerMetaDataContextImpl(context.getImsEnvironment(), _taskSession.getTSContext().getTask(), _tab));
    }

    //////////////////////////////////////// BEGIN TABHANDLER IMPLEMENTATION
    // ////////////////////////////////
    /**
     *
     * @param securityObject SecurityObject
     * @param tab TabHandler
     * @return SearchHandler
     * @throws Exception
     */
    public SearchHandler getSearchHandler(SecurityObject securityObject,
            TabHandler tab) throws Exception {

        // The handler is created on first use and cached, so securityObject and tab take effect
        // only on that first creation. A missing SearchScreen property returns null without
        // caching, and later calls try again. A creation failure is logged, nothing is cached,
        // and the exception is passed to the caller.
        if (_searchHandler == null) {
            try {
                // getString is outside the inner try, so a missing property reaches the outer
                // AttributeNotPresentException handler.
                String searchScreenName = _configProperties.getString("SearchScreen");

                try {
                    // The cast requires the configured screen's handler to be a SearchHandler. A
                    // creation failure or a ClassCastException is caught by the inner handler,
                    // logged and rethrown.
                    _searchHandler = (SearchHandler) TabHandlerHelper.createScreenHandler(searchScreenName, _taskSession);
                    _searchHandler.setSecurity(securityObject);
                    // Setting parent tab reference
                    _searchHandler.setTabHandler(tab);
                } catch (Exception ex) {
                    // Clears the cache so that a handler that failed part way through setup is
                    // never returned by a later call.
                    _searchHandler = null;
                    TheContainer.logErrorMessage("Unable to create search handler for AccessRoleAdministrators Tab");
                    throw ex;
                }
            } catch (AttributeNotPresentException ex) {
                TheContainer.logErrorMessage("No search screen was present ");
                return null;
            }
        }

        return _searchHandler;
    }
    ///////////////////////////////////////// END TABHANDLER IMPLEMENTATION
    // ///////////////////////////////
    /**
     * Returns the default screen tag configuration property name. Using this
     * method, getScreen method can get the screen information for this tab.
     *
     * @return The default screen tag configuration property name
     */
    @Override
    protected String getDefaultScreenTagConfigPropertyName() {
        // getScreen reads the screen tag from the property with this name. A subclass that
        // overrides it changes which screen drives the fields, the schema and the attribute
        // rights.
        return "ListScreen";
    }

    /**
     * Used to get the raw data for a tab to persist it in a .obj file.
     *
     * @return HashMap - The raw data map
     * @exception Exception
     */
    @Override
    public HashMap getRawData() throws Exception {
        TheContainer.logDebugMessage("In RelationshipTabHandlerBase: getRawData");
        // When the list screen yields a schema, the base implementation produces the raw data and
        // none of the key building below runs. getSchema also refreshes the cached fields.
        if (getSchema(getTHMDContext()) != null) {
            return super.getRawData();
        }

        // first we must find out what adds and removes are present within the
        // currentValues
        AssignmentCollection collection =
                (AssignmentCollection) getCurrentValues();
        // A LinkedHashMap keeps the order of insertion: admin additions, current admins, admin
        // removals, member additions, member removals, then current members.
        HashMap data = new LinkedHashMap();
        Vector adminAdditions = collection.getNewAdminAssignments();
        // One counter runs across all six sections, so no index repeats between them. Example:
        // with _adminName "Admins", two admin additions and one current admin give
        // Admins.add0.UniqueName, Admins.add1.UniqueName, Admins.currentvalue2.UniqueName and
        // Admins.currentvalue2.Name.
        int ii = 0;
        for (int i = 0; i < adminAdditions.size(); i++) {
            ManagedObject mObj = (ManagedObject) adminAdditions.elementAt(i);
            TheContainer.logDebugMessage("RelationshipTabHandler.GetRawData.addAdmin "
                    + _adminName + "." + "add" + ii + "." + NAME,
                    mObj.getUniqueName());
            data.put(_adminName + "." + "add" + ii + "." + NAME,
                    mObj.getUniqueName());
            ii++;
        }
        Vector currentAdminAssignments =
                collection.getCurrentAdminAssignments();
        for (int i = 0; i < currentAdminAssignments.size(); i++) {
            ManagedObject mObj =
                    (ManagedObject) currentAdminAssignments.elementAt(i);
            TheContainer.logDebugMessage("RelationshipTabHandler.GetRawData.currentAssignement "
                    + _adminName + "." + "add" + ii + "." + NAME,
                    mObj.getUniqueName());
            // Current assignments are written under currentvalue keys with both the unique name
            // and the friendly name, while additions and removals carry only the unique name.
            data.put(_adminName + ".currentvalue" + ii + "." + NAME,
                    mObj.getUniqueName());

            TheContainer.logDebugMessage("RelationshipTabHandler.GetRawData.currentAssignement "
                    + _adminName + "." + "add" + ii + "." + FRIENDLY_NAME,
                    mObj.getFriendlyName());
            data.put(_adminName + ".currentvalue" + ii + "." + FRIENDLY_NAME,
                    mObj.getFriendlyName());

            // Only objects whose type has the friendly name "PROVISIONING ROLE" get the extra
            // fields. Each of description, comments and department is written only when it is
            // non-null and not blank after trimming.
            if (mObj.getObjectType().getFriendlyName().equals("PROVISIONING ROLE")) {

                if (mObj.get("description") != null&&!mObj.get("description").toString().trim().equals("")) {

                    TheContainer.logDebugMessage("RelationshipTabHandler.GetRawData.currentAssignement "
                            + _adminName + "." + "add" + ii + "." + DESCRIPTION,
                            mObj.get("description").toString());
                    data.put(_adminName + ".currentvalue" + ii + "." + DESCRIPTION,
                            mObj.get("description").toString());
                }

                if (mObj.get("comments") != null&&!mObj.get("comments").toString().trim().equals("")) {

                    TheContainer.logDebugMessage("RelationshipTabHandler.GetRawData.currentAssignement "
                            + _adminName + "." + "add" + ii + "." + COMMENTS,
                            mObj.get("comments").toString());
                    data.put(_adminName + ".currentvalue" + ii + "." + COMMENTS,
                            mObj.get("comments").toString());
                }

                if (mObj.get("department") != null&&!mObj.get("department").toString().trim().equals("")) {

                    TheContainer.logDebugMessage("RelationshipTabHandler.GetRawData.currentAssignement "
                            + _adminName + "." + "add" + ii + "." + DEPARTMENT,
                            mObj.get("department").toString());
                    data.put(_adminName + ".currentvalue" + ii + "." + DEPARTMENT,
                            mObj.get("department").toString());
                }
            }
            ii++;
        }
        // Removals write only the unique name, under remove keys that keep the shared counter.
        Vector adminDeletions = collection.getNewAdminRevocations();
        for (int i = 0; i < adminDeletions.size(); i++) {
            ManagedObject mObj = (ManagedObject) adminDeletions.elementAt(i);
            TheContainer.logDebugMessage("RelationshipTabHandler.GetRawData.removeAdmin "
                    + _adminName + "." + "remove" + ii + "." + NAME,
                    mObj.getUniqueName());
            data.put(_adminName + "." + "remove" + ii + "." + NAME,
                    mObj.getUniqueName());
            ii++;
        }
        // The admin vector variables are reused here for member additions and then member
        // revocations, with keys built from _resourceName.
        adminAdditions = collection.getNewMembershipAssignments();
        for (int i = 0; i < adminAdditions.size(); i++) {
            ManagedObject mObj = (ManagedObject) adminAdditions.elementAt(i);
            TheContainer.logDebugMessage("RelationshipTabHandler.GetRawData.addMember "
                    + _resourceName + "." + "add" + ii + "." + NAME,
                    mObj.getUniqueName());
            data.put(_resourceName + "." + "add" + ii + "." + NAME, mObj.getUniqueName());
            ii++;
        }

        adminDeletions = collection.getNewMemberRevocations();
        for (int i = 0; i < adminDeletions.size(); i++) {
            ManagedObject mObj = (ManagedObject) adminDeletions.elementAt(i);
            TheContainer.logDebugMessage("RelationshipTabHandler.GetRawData.removeMember "
                    + _resourceName + "." + "remove" + ii + "." + NAME,
                    mObj.getUniqueName());
            data.put(_resourceName + "." + "remove" + ii + "." + NAME,
                    mObj.getUniqueName());

            ii++;
        }

        // Current members are written with the same keys and provisioning role fields as current
        // admins, so a reader must tell them apart by the parameter prefix.
        Vector currentMemberAssignments =
                collection.getCurrentMemberAssignments();
        for (int i = 0; i < currentMemberAssignments.size(); i++) {
            ManagedObject mObj =
                    (ManagedObject) currentMemberAssignments.elementAt(i);
            TheContainer.logDebugMessage("RelationshipTabHandler.GetRawData.currentAssignement "
                    + _resourceName + "." + "add" + ii + "." + NAME,
                    mObj.getUniqueName());
            data.put(_resourceName + ".currentvalue" + ii + "." + NAME,
                    mObj.getUniqueName());

            TheContainer.logDebugMessage("RelationshipTabHandler.GetRawData.currentAssignement "
                    + _resourceName + "." + "add" + ii + "." + FRIENDLY_NAME,
                    mObj.getFriendlyName());
            data.put(_resourceName + ".currentvalue" + ii + "." + FRIENDLY_NAME,
                    mObj.getFriendlyName());

            if (mObj.getObjectType().getFriendlyName().equals("PROVISIONING ROLE")) {
                if (mObj.get("description") != null&&!mObj.get("description").toString().trim().equals("")) {

                    TheContainer.logDebugMessage("RelationshipTabHandler.GetRawData.currentAssignement "
                            + _resourceName + "." + "add" + ii + "." + DESCRIPTION,
                            mObj.get("description").toString());
                    data.put(_resourceName + ".currentvalue" + ii + "." + DESCRIPTION,
                            mObj.get("description").toString());
                }

                if (mObj.get("comments") != null&&!mObj.get("comments").toString().trim().equals("")) {

                    TheContainer.logDebugMessage("RelationshipTabHandler.GetRawData.currentAssignement "
                            + _resourceName + "." + "add" + ii + "." + COMMENTS,
                            mObj.get("comments").toString());
                    data.put(_resourceName + ".currentvalue" + ii + "." + COMMENTS,
                            mObj.get("comments").toString());
                }

                if (mObj.get("department") != null&&!mObj.get("department").toString().trim().equals("")) {

                    TheContainer.logDebugMessage("RelationshipTabHandler.GetRawData.currentAssignement "
                            + _resourceName + "." + "add" + ii + "." + DEPARTMENT,
                            mObj.get("department").toString());
                    data.put(_resourceName + ".currentvalue" + ii + "." + DEPARTMENT,
                            mObj.get("department").toString());
                }

            }

            ii++;
        }

        // When every assignment list is empty, the map is empty.
        return data;
    }

    /**
     * Validates the fields of the assigned objects when an editable list
     * screen is configured, and adds a warning to the error collection when
     * members are being removed and the removal warning is enabled.
     */
    @Override
    public void dataValidate() throws Exception {
        // Field validation is skipped for view tasks, when no list handler exists, and when the
        // list screen is not editable.
        if (!_taskSession.getTask().getActionType().isView()) {
            ListHandler listHandler = getListHandler();
            if (listHandler != null && isEditableListScreen(listHandler.getScreen())) {
                // getCurrentValues throws without a relationship, so this path requires
                // _relationship to be set.
                AssignmentCollection assignments = (AssignmentCollection) getCurrentValues();

                if (assignments != null) {

                    List<ManagedObject> listObjects = assignments.getManagedObjects();
                    getListHandler().validateFields(listObjects);
                }
            }
        }

        // Only new member revocations count toward the warning. Admin revocations never trigger
        // it.
        if (triggerRemovalWarning &&
                !this._currentValues.getNewMemberRevocations().isEmpty()) {
            TaskErrorCollection errorObjCol =
                    _taskSession.getErrorObjects();
            // If the subject's friendly name cannot be read, str stays null, and MessageFormat
            // prints it as "null".
            String str = null;
            try {
                str =
                        _taskSession.getTSContext().getSubject().getFriendlyName();
            } catch (Exception ignore) {
                /* Not important as its only used for an informational warning */
            }
            // The message pattern is chosen by the object type of the search screen. Argument 0 is
            // the number of revocations and argument 1 is the subject name. Example: three
            // revocations from subject "Sales" format with 3 and "Sales". The warning is recorded
            // for the DATAVALIDATE step under this tab's tag.
            TaskErrorObject warning =
                    new TaskErrorObject(MessageFormat.format(
                    ResourceUtil.getObjectTypeMessage("page.relationship.removal.warning",
                    this.getSearchAssociatedObjectType()),
                    this._currentValues.getNewMemberRevocations().size(),
                    str),
                    "",
                    ProcessStep.DATAVALIDATE,
                    ErrorLevel.WARNING, _tagName);
            errorObjCol.addErrorObject(warning);
        }

    }

    /**
     * Applies user entries to the assignments, first member entries under _resourceName and then
     * admin entries under _adminName. An entry whose action starts with "Filter" carries filter
     * data, and every user the search handler finds for it is changed. Any other entry names one
     * user, looked up by value with the list screen's attributes. The mod key "add" or "remove"
     * decides the change, and any other key is ignored. A user that cannot be found is logged and
     * skipped.
     */
    private void updateRawDataUser(AssignmentCollection assignments, HashMap filterData) throws Exception {
        // first check for users
        RawDataCollection collection =
                TabHandlerHelper.buildRawDataCollectionFilter(filterData);
        // The search handler is used only by Filter entries, but it is fetched once before the
        // loops.
        SearchHandler us = this.getSearchHandler();
        Vector rawDataSet = collection.getDataByParamName(_resourceName);
        UserProvider up =
                InternalServiceAccessor.getUserProvider(_taskSession.getIMSEnvironment());
        for (int i = 0; i < rawDataSet.size(); i++) {
            RawData rawData = (RawData) rawDataSet.elementAt(i);
            try {
                if (rawData.getAction().startsWith("Filter")) {
                    // In this case, ExtRawData contains the RawData for
                    // retrieving users
                    ExtRawData extRawData = (ExtRawData) rawData;
                    // The cast requires the search to return an AssignmentCollection on this path.
                    Vector users =
                            ((AssignmentCollection) us.search(extRawData.getFilterData())).getManagedObjects();
                    for (int j = 0; j < users.size(); j++) {
                        if (rawData.getModKey().equals("add")) {
                            TheContainer.logInfoMessage("UpdateRawData - adding user "
                                    + extRawData.getExtValue());
                            assignments.addMembership((ManagedObject) users.elementAt(j));
                        }
                        if (rawData.getModKey().equals("remove")) {
                            TheContainer.logInfoMessage("UpdateRawData - removing user "
                                    + extRawData.getExtValue());
                            assignments.removeMembership((ManagedObject) users.elementAt(j));
                        }
                    }
                } else {
                    // The lookup passes the list screen handler's attributes, so this branch
                    // requires getScreenHandler to return a handler.
                    User user =
                            up.findUser(rawData.getValue(), this.getScreenHandler().getAttributes());
                    if (rawData.getModKey().equals("add")) {
                        TheContainer.logInfoMessage("UpdateRawData - adding user "
                                + rawData.getValue());
                        assignments.addMembership(user);

                    }
                    if (rawData.getModKey().equals("remove")) {
                        TheContainer.logInfoMessage("UpdateRawData - removing user "
                                + rawData.getValue());
                        assignments.removeMembership(user);

                    }
                }
            } catch (NoSuchObjectException ex) {
                TheContainer.logErrorMessage("Unable to find User in updateRawData "
                        + rawData.getValue());
            }
        }
        // The collection is rebuilt from the same filter data before the admin entries are read.
        collection = TabHandlerHelper.buildRawDataCollectionFilter(filterData);
        rawDataSet = collection.getDataByParamName(_adminName);
        for (int i = 0; i < rawDataSet.size(); i++) {
            RawData rawData = (RawData) rawDataSet.elementAt(i);
            try {
                if (rawData.getAction().startsWith("Filter")) {
                    // In this case, ExtRawData contains the RawData for
                    // retrieving users
                    ExtRawData extRawData = (ExtRawData) rawData;
                    Vector users =
                            ((AssignmentCollection) us.search(extRawData.getFilterData())).getManagedObjects();

                    for (int j = 0; j < users.size(); j++) {
                        if (rawData.getModKey().equals("add")) {
                            TheContainer.logInfoMessage("UpdateRawData - adding user "
                                    + extRawData.getExtValue());
                            // Filter matches under the admin parameter become admins through
                            // addAdmin. The role variants use addInitialAdmin instead.
                            assignments.addAdmin((ManagedObject) users.elementAt(j));
                        }
                        if (rawData.getModKey().equals("remove")) {
                            TheContainer.logInfoMessage("UpdateRawData - removing user "
                                    + extRawData.getExtValue());
                            assignments.removeAdmin((ManagedObject) users.elementAt(j));
                        }
                    }
                } else {
                    User user =
                            up.findUser(rawData.getValue(), this.getScreenHandler().getAttributes());
                    if (rawData.getModKey().equals("add")) {
                        TheContainer.logInfoMessage("UpdateRawData - adding user "
                                + rawData.getValue());
                        assignments.addAdmin(user);

                    }
                    if (rawData.getModKey().equals("remove")) {
                        TheContainer.logInfoMessage("UpdateRawData - removing user "
                                + rawData.getValue());
                        assignments.removeAdmin(user);

                    }
                }
            } catch (NoSuchObjectException ex) {
                TheContainer.logErrorMessage("Unable to find User in updateRawData "
                        + rawData.getValue());
            }
        }
    }

    /**
     * Generic method for updating the rawdata, dispatching on the object type.
     *
     * @param filterData HashMap
     * @param objectType ObjectType
     * @throws TabNotFoundException
     * @throws TabDataNotFoundException
     * @throws DataNotFoundException
     * @throws InvalidActionException
     * @throws Exception
     */
    public void updateRawData(HashMap filterData, ObjectType objectType)
            throws TabNotFoundException, TabDataNotFoundException,
            DataNotFoundException, InvalidActionException, Exception {
        // Every variant changes the same shared collection, so this call requires a relationship.
        AssignmentCollection assignments = (AssignmentCollection) getCurrentValues();

        // Object types other than these five leave the assignments unchanged. A null objectType
        // fails with a NullPointerException at the first equals call.
        if (objectType == ObjectType.USER) {
            updateRawDataUser(assignments, filterData);
        }
        if (objectType.equals(ObjectType.ADMIN_ROLE)) {
            updateRawDataAdminRole(assignments, filterData);
        }
        if (objectType.equals(ObjectType.ACCESS_ROLE)) {
            updateRawDataAccessRole(assignments, filterData);
        }
        if (objectType.equals(ObjectType.GROUP)) {
            updateRawDataGroup(assignments, filterData);
        }
        if (objectType.equals(ObjectType.PROVISIONING_ROLE)) {
            updateRawDataProvisioningRole(assignments, filterData);
        }

    }

    /**
     * Update the admin roles objects.
     *
     * @param assignments AssignmentCollection
     * @param filterData HashMap
     * @throws Exception
     */
    public void updateRawDataAdminRole(AssignmentCollection assignments, HashMap filterData) throws Exception {
        // Uses the plain raw-data collection without filter expansion, unlike the user and
        // provisioning role variants. A role that cannot be found is logged and skipped.
        RawDataCollection collection = TabHandlerHelper.buildRawDataCollection(filterData);
        Vector rawDataSet = collection.getDataByParamName(_resourceName);
        AdminRoleProvider ap = InternalServiceAccessor.getAdminRoleProvider(_taskSession.getIMSEnvironment());
        for (int i = 0; i < rawDataSet.size(); i++) {
            RawData rawData = (RawData) rawDataSet.elementAt(i);
            try {
                String value = rawData.getValue();
                AdminRole role = null;
                // An action of "Name" looks the role up by friendly name. Any other action treats
                // the value as the role's unique name.
                if (rawData.getAction().equals(FRIENDLY_NAME)) {
                    role = ap.findAdminRole(value);
                } else {
                    role = ap.getAdminRole(value);
                }

                if (rawData.getModKey().equals("add")) {
                    TheContainer.logInfoMessage("UpdateRawData - adding role "
                            + rawData.getValue());
                    assignments.addMembership(role);

                }
                if (rawData.getModKey().equals("remove")) {
                    TheContainer.logInfoMessage("UpdateRawData - removing role "
                            + rawData.getValue());
                    assignments.removeMembership(role);
                }
            } catch (NoSuchObjectException ex) {
                TheContainer.logErrorMessage("Unable to find role in updateRawData "
                        + rawData.getValue());
            }
        }
        rawDataSet = collection.getDataByParamName(_adminName);
        for (int i = 0; i < rawDataSet.size(); i++) {
            RawData rawData = (RawData) rawDataSet.elementAt(i);
            try {
                String value = rawData.getValue();
                AdminRole role = null;
                if (rawData.getAction().equals(FRIENDLY_NAME)) {
                    role = ap.findAdminRole(value);
                } else {
                    role = ap.getAdminRole(value);
                }

                if (rawData.getModKey().equals("add")) {
                    TheContainer.logInfoMessage("UpdateRawData - adding admin role "
                            + rawData.getValue());
                    // Admin-side additions go through addInitialAdmin, while admin-side removals
                    // go through removeAdmin.
                    assignments.addInitialAdmin(role);

                }
                if (rawData.getModKey().equals("remove")) {
                    TheContainer.logInfoMessage("UpdateRawData - removing admin role "
                            + rawData.getValue());
                    assignments.removeAdmin(role);
                }
            } catch (NoSuchObjectException ex) {
                TheContainer.logErrorMessage("Unable to find role in updateRawData "
                        + rawData.getValue());
            }
        }
    }

    /**
     * Update the provisioning roles objects.
     *
     * @param assignments AssignmentCollection
     * @param filterData HashMap
     * @throws Exception
     */
    public void updateRawDataProvisioningRole(AssignmentCollection assignments,
            HashMap filterData)
            throws Exception {
        // Combines both lookup styles. Filter entries are expanded through the search handler as
        // in updateRawDataUser, and other entries resolve one role by friendly name or unique
        // name. Unlike the other variants, progress here is logged at debug level.
        SearchHandler rs = this.getSearchHandler();
        RawDataCollection collection =
                TabHandlerHelper.buildRawDataCollectionFilter(filterData);
        Vector rawDataSet = collection.getDataByParamName(_resourceName);
        ProvisioningRoleProvider ap =
                InternalServiceAccessor.getProvisioningRoleProvider(_taskSession.getIMSEnvironment());
        for (int i = 0; i < rawDataSet.size(); i++) {
            RawData rawData = (RawData) rawDataSet.elementAt(i);
            String value = rawData.getValue();
            try {
                // The cast requires every entry whose action starts with "Filter" to be an
                // ExtRawData.
                if (rawData.getAction().startsWith("Filter")) {
                    ExtRawData extRawData = (ExtRawData) rawData;
                    HashMap memberFilter =
                            extRawData.getFilterData();
                    Vector roles = ((AssignmentCollection) rs.search(memberFilter)).getManagedObjects();
                    for (int j = 0; j < roles.size(); j++) {
                        if (rawData.getModKey().equals("add")) {
                            TheContainer.logDebugMessage("UpdateRawData - adding filtered role "
                                    + rawData.getValue());
                            assignments.addMembership((ManagedObject) roles.elementAt(j));
                        }
                        if (rawData.getModKey().equals("remove")) {
                            TheContainer.logDebugMessage("UpdateRawData - removing filtered role "
                                    + rawData.getValue());
                            assignments.removeMembership((ManagedObject) roles.elementAt(j));
                        }
                    }
                } else {
                    ProvisioningRole role = null;
                    if (rawData.getAction().equals(FRIENDLY_NAME)) {
                        role = ap.findProvisioningRole(value);
                    } else {
                        role = ap.getProvisioningRole(value);
                    }

                    if (rawData.getModKey().equals("add")) {
                        TheContainer.logDebugMessage("UpdateRawData - adding role "
                                + rawData.getValue());
                        assignments.addMembership(role);

                    }
                    if (rawData.getModKey().equals("remove")) {
                        TheContainer.logDebugMessage("UpdateRawData - removing role "
                                + rawData.getValue());
                        assignments.removeMembership(role);
                    }
                }
            } catch (NoSuchObjectException ex) {
                TheContainer.logErrorMessage("Unable to find role in updateRawData "
                        + rawData.getValue());
            }
        }
        rawDataSet = collection.getDataByParamName(_adminName);
        for (int i = 0; i < rawDataSet.size(); i++) {
            RawData rawData = (RawData) rawDataSet.elementAt(i);
            String value = rawData.getValue();
            try {

                if (rawData.getAction().startsWith("Filter")) {
                    ExtRawData extRawData = (ExtRawData) rawData;
                    HashMap memberFilter =
                            extRawData.getFilterData();
                    Vector roles = ((AssignmentCollection) rs.search(memberFilter)).getManagedObjects();

                    for (int j = 0; j < roles.size(); j++) {
                        if (rawData.getModKey().equals("add")) {
                            TheContainer.logDebugMessage("UpdateRawData - adding filtered admin role "
                                    + rawData.getValue());
                            // Filtered admin matches also go through addInitialAdmin, the same as
                            // single admin roles.
                            assignments.addInitialAdmin((ManagedObject) roles.elementAt(j));
                        }
                        if (rawData.getModKey().equals("remove")) {
                            TheContainer.logDebugMessage("UpdateRawData - removing filtered admin role "
                                    + rawData.getValue());
                            assignments.removeAdmin((ManagedObject) roles.elementAt(j));
                        }
                    }
                } else {
                    ProvisioningRole role = null;
                    if (rawData.getAction().equals(FRIENDLY_NAME)) {
                        role = ap.findProvisioningRole(value);
                    } else {
                        role = ap.getProvisioningRole(value);
                    }

                    if (rawData.getModKey().equals("add")) {
                        TheContainer.logDebugMessage("UpdateRawData - adding admin role "
                                + rawData.getValue());
                        assignments.addInitialAdmin(role);

                    }
                    if (rawData.getModKey().equals("remove")) {
                        TheContainer.logDebugMessage("UpdateRawData - removing admin role "
                                + rawData.getValue());
                        assignments.removeAdmin(role);
                    }
                }
            } catch (NoSuchObjectException ex) {
                TheContainer.logErrorMessage("Unable to find role in updateRawData "
                        + rawData.getValue());
            }
        }
    }

    /**
     * Update the access roles objects.
     *
     * @param assignments AssignmentCollection
     * @param filterData HashMap
     * @throws Exception
     */
    public void updateRawDataAccessRole(AssignmentCollection assignments, HashMap filterData) throws Exception {
        // Same flow as updateRawDataAdminRole, using the access role provider. Member entries use
        // addMembership and removeMembership, while admin entries use addInitialAdmin and
        // removeAdmin.
        RawDataCollection collection = TabHandlerHelper.buildRawDataCollection(filterData);
        Vector rawDataSet = collection.getDataByParamName(_resourceName);
        AccessRoleProvider ap = InternalServiceAccessor.getAccessRoleProvider(_taskSession.getIMSEnvironment());
        for (int i = 0; i < rawDataSet.size(); i++) {
            RawData rawData = (RawData) rawDataSet.elementAt(i);
            String value = rawData.getValue();
            try {
                AccessRole role = null;
                if (rawData.getAction().equals(FRIENDLY_NAME)) {
                    role = ap.findAccessRole(value);
                } else {
                    role = ap.getAccessRole(value);
                }

                if (rawData.getModKey().equals("add")) {
                    TheContainer.logInfoMessage("UpdateRawData - adding role "
                            + rawData.getValue());
                    assignments.addMembership(role);

                }
                if (rawData.getModKey().equals("remove")) {
                    TheContainer.logInfoMessage("UpdateRawData - removing role "
                            + rawData.getValue());
                    assignments.removeMembership(role);
                }
            } catch (NoSuchObjectException ex) {
                TheContainer.logErrorMessage("Unable to find role in updateRawData "
                        + rawData.getValue());
            }
        }
        rawDataSet = collection.getDataByParamName(_adminName);
        for (int i = 0; i < rawDataSet.size(); i++) {
            RawData rawData = (RawData) rawDataSet.elementAt(i);
            String value = rawData.getValue();
            try {
                AccessRole role = null;
                if (rawData.getAction().equals(FRIENDLY_NAME)) {
                    role = ap.findAccessRole(value);
                } else {
                    role = ap.getAccessRole(value);
                }

                if (rawData.getModKey().equals("add")) {
                    TheContainer.logInfoMessage("UpdateRawData - adding admin role "
                            + rawData.getValue());
                    assignments.addInitialAdmin(role);

                }
                if (rawData.getModKey().equals("remove")) {
                    TheContainer.logInfoMessage("UpdateRawData - removing admin role "
                            + rawData.getValue());
                    assignments.removeAdmin(role);
                }
            } catch (NoSuchObjectException ex) {
                TheContainer.logErrorMessage("Unable to find role in updateRawData "
                        + rawData.getValue());
            }
        }
    }

    /**
     * Update the groups objects.
     *
     * @param assignments AssignmentCollection
     * @param filterData HashMap
     * @throws Exception
     */
    public void updateRawDataGroup(AssignmentCollection assignments, HashMap filterData) throws Exception {
        // Groups are always found with findGroup by value, whatever the entry's action. A group
        // that cannot be found is logged and skipped.
        RawDataCollection collection = TabHandlerHelper.buildRawDataCollection(filterData);
        Vector rawDataSet = collection.getDataByParamName(_resourceName);
        GroupProvider gp = InternalServiceAccessor.getGroupProvider(_taskSession.getIMSEnvironment());
        for (int i = 0; i < rawDataSet.size(); i++) {
            RawData rawData = (RawData) rawDataSet.elementAt(i);
            try {

                Group group = null;
                // When a list screen handler exists, the group is fetched with that screen's
                // attributes. Otherwise null is passed and no list attributes are requested.
                if (this.getScreenHandler() != null) {
                    TheContainer.logDebugMessage("updateRawDataGroup: List SCreen is present - returning group attributes");
                    group = gp.findGroup(rawData.getValue(), this.getScreenHandler().getAttributes());
                } else {
                    TheContainer.logDebugMessage("updateRawDataGroup:No List SCreen is present - NOT returning group attributes");
                    group = gp.findGroup(rawData.getValue(), null);
                }

                if (rawData.getModKey().equals("add")) {
                    TheContainer.logInfoMessage("UpdateRawData - adding group "
                            + rawData.getValue());
                    assignments.addMembership(group);

                }
                if (rawData.getModKey().equals("remove")) {
                    TheContainer.logInfoMessage("UpdateRawData - removing group "
                            + rawData.getValue());
                    assignments.removeMembership(group);
                }
            } catch (NoSuchObjectException ex) {
                TheContainer.logErrorMessage("Unable to find group in updateRawData "
                        + rawData.getValue());
            }
        }
        rawDataSet = collection.getDataByParamName(_adminName);
        for (int i = 0; i < rawDataSet.size(); i++) {
            RawData rawData = (RawData) rawDataSet.elementAt(i);
            try {
                Group group = null;

                if (this.getScreenHandler() != null) {
                    TheContainer.logDebugMessage("updateRawDataGroup: List SCreen is present - returning group attributes");
                    group = gp.findGroup(rawData.getValue(), this.getScreenHandler().getAttributes());
                } else {
                    TheContainer.logDebugMessage("updateRawDataGroup:No List SCreen is present - NOT returning group attributes");
                    group = gp.findGroup(rawData.getValue(), null);
                }

                if (rawData.getModKey().equals("add")) {
                    TheContainer.logInfoMessage("UpdateRawData - adding admin group "
                            + rawData.getValue());
                    // Admin groups are added through addInitialAdmin, like the admin roles.
                    assignments.addInitialAdmin(group);

                }
                if (rawData.getModKey().equals("remove")) {
                    TheContainer.logInfoMessage("UpdateRawData - removing admin group "
                            + rawData.getValue());
                    assignments.removeAdmin(group);
                }
            } catch (NoSuchObjectException ex) {
                TheContainer.logErrorMessage("Unable to find role in updateRawData "
                        + rawData.getValue());
            }
        }
    }

    /**
     * This will remove newly added members from the assignments if they are
     * not contained in the listDisplay
     *
     * @return void
     * @exception Exception
     */
    @Override
    public void updateAssignedListDisplayResources() throws Exception {
        // Objects are matched against the list display by unique name. Example: an object added
        // during this task and missing from the display loses its member flag, while one that was
        // already a member when the collection was built stays.
        AssignmentCollection listDisplayCollection =
                getListDisplayCurrentlyValues();
        AssignmentCollection collection =
                (AssignmentCollection) getCurrentValues();
        Vector mos = collection.getManagedObjects();
        // When there is no list display collection, nothing is removed.
        if (listDisplayCollection != null) {
            for (int i = 0; i < mos.size(); i++) {
                ManagedObject mo = (ManagedObject) mos.get(i);
                if (!listDisplayCollection.containsObject(mo.getUniqueName())) {
                    AssignmentProperties data = collection.getObject(mo);
                    //Only remove them if they are a member and not a current member
                    //we don't want to remove something that was originally there
                    if (data.isMember() && !data.isCurrentMember()) {
                        data.removeMember();
                    }
                }
            }
        }
    }

    /**
     * Returns the array list of assigned users.
     *
     * @return Vector - an array list of ManageObjects
     * @exception Exception
     */
    @Override
    public Vector getAssignedResources() throws Exception {
        // This getter and the three below read the shared collection, so all of them throw when no
        // relationship is set.
        AssignmentCollection collection =
                (AssignmentCollection) getCurrentValues();
        return collection.getNewMembershipAssignments();
    }

    /**
     * Returns the array list of revoked users.
     *
     * @return Vector - an array list of ManageObjects
     * @exception Exception
     */
    @Override
    public Vector getRevokedResources() throws Exception {
        AssignmentCollection collection =
                (AssignmentCollection) getCurrentValues();
        return collection.getNewMemberRevocations();
    }

    /**
     * Returns the array list of assigned admins.
     *
     * @return Vector - an array list of ManagedObjects
     * @exception Exception
     */
    @Override
    public Vector getAssignedAdminResources() throws Exception {
        AssignmentCollection collection =
                (AssignmentCollection) getCurrentValues();
        return collection.getNewAdminAssignments();
    }

    /**
     * Returns the array list of revoked admins.
     *
     * @return Vector - an array list of ManagedObjects
     * @exception Exception
     */
    @Override
    public Vector getRevokedAdminResources() throws Exception {
        AssignmentCollection collection =
                (AssignmentCollection) getCurrentValues();
        return collection.getNewAdminRevocations();
    }

    /**
     * This actually adds the users to the users list provided they aren't
     * already in it they are added to both the assigned and current users
     * objects so the difference between current and assigned can be
     * retrieved.
     *
     * @param resourcesToBeAssigned Vector - an array of objects that implement
     *                              ManagedStatusObject to be added
     * @return void
     * @exception Exception
     */
    @Override
    public void assignResources(Vector resourcesToBeAssigned) throws Exception {
        // Delegates with the "ListScreen" list, whose fields become the attributes added to each
        // new entry.
        assignResources(resourcesToBeAssigned,"ListScreen");
    }

    /**
     * Uses the default flags: the object can be a member or an admin, and it is added as a member,
     * not as an admin.
     */
    protected void addBindingRelationhip(AttributeRightsCollection listAttrs, AssignmentCollection ac, Vector assigned, ManagedObject relatedObj) throws SmApiException {
        addBindingRelationhip(listAttrs, ac, assigned, relatedObj, true, true, true, false);
    }

    protected void addBindingRelationhip(AttributeRightsCollection listAttrs, AssignmentCollection ac, Vector assigned, ManagedObject relatedObj, boolean canBeMember, boolean canBeAdmin, boolean isMember, boolean isAdmin) throws SmApiException {

        // The cast requires a BindingRelationship. Both callers in this class check that before
        // calling. The binding object is built first so that the duplicate check can compare it
        // with the entries already stored.
        ManagedObject ro = ((BindingRelationship) _relationship).createBindingObject(relatedObj, null, null);
        // Duplicates are only checked here when the allow duplicates flag is
        // present and set to false.
        if (!this._configProperties.containsKey(ALLOW_DUPLICATES) ||
                StringUtil.parseBooleanDef(this._configProperties.getString(ALLOW_DUPLICATES), true) ||
                isNewRelationship(ac, ro)) {
            // Attributes are added and an entry is created only for a binding object that is kept.
            // A rejected duplicate leaves the collection unchanged.
            ro.addAttributes(listAttrs);
            TheContainer.logDebugMessage("RelationshipTabHandlerBase.addBindingRelationhip related Obj: " + relatedObj.toString() + " " + relatedObj.getObjectType());
            AssignmentProperties ap = new AssignmentProperties(ro);
            if (canBeMember) {
                ap.setCanBeMember();
            }
            if (canBeAdmin) {
                ap.setCanBeAdmin();
            }
            if (isMember) {
                ap.setMember();
            }
            if (isAdmin) {
                ap.setAdmin();
            }
            ac.addObject(ap);

            assigned.add(ro);
        }
    }

    /**
     * Scans every stored entry and compares its object with ManagedObject.equals. An empty
     * collection gives true.
     */
    boolean isNewRelationship(AssignmentCollection ac, ManagedObject ro) {
        Vector properties = ac.getProperties();
        for (Object property : properties) {
            ManagedObject mo = ((AssignmentProperties) property).getObject();
            if (mo.equals(ro)) {
                return false;
            }
        }
        return true;
    }

    /**
     * This actually adds the users to the users list provided they aren't
     * already in it they are added to both the assigned and current users
     * objects so the difference between current and assigned can be
     * retrieved.
     *
     * @param resourcesToBeAssigned Vector - an array of objects that implement
     *                              ManagedStatusObject to be added
     * @return void
     * @exception Exception
     */
    @Override
    public void assignResources(Vector resourcesToBeAssigned, String name) throws Exception {
        // An empty vector returns before any lookup, which also keeps firstElement from throwing
        // NoSuchElementException.
        if (resourcesToBeAssigned.isEmpty()) {
            return;
        }

        // listAttrs is null when no list handler exists for the given name.
        AttributeRightsCollection listAttrs = this.getListFields(name);

        AssignmentCollection ac = (AssignmentCollection) getCurrentValues();

        Vector assigned = new Vector();

        // The type of the first element picks the branch for the whole vector, so every element
        // must be of that type. An empty vector assigns nothing.
        // AssignmentProperties are added unchanged unless the relationship is a binding
        // relationship.
        if (resourcesToBeAssigned.firstElement() instanceof AssignmentProperties &&
                (_relationship == null || !(_relationship instanceof BindingRelationship))) {
            ac.addObjects(resourcesToBeAssigned);
            assigned.addAll(resourcesToBeAssigned);
        } else if (resourcesToBeAssigned.firstElement() instanceof AssignmentProperties) {
            for (Iterator iterator = resourcesToBeAssigned.iterator(); iterator.hasNext();) {
                AssignmentProperties ap = (AssignmentProperties) iterator.next();
                if (!ap.getObject().getObjectType().equals(getAssociatedObjectType())) {
                    addBindingRelationhip(listAttrs, ac, assigned, ap.getObject(), ap.canBeMember(), ap.canBeAdmin(), ap.isMember(), ap.isAdmin());
                } else {
                    ac.addObject(ap);
                    assigned.add(ap.getObject());
                }

            }
        } else if (resourcesToBeAssigned.firstElement() instanceof ManagedObject) {
            for (Iterator iterator = resourcesToBeAssigned.iterator(); iterator.hasNext();) {
                ManagedObject relatedObj = (ManagedObject) iterator.next();
                if (relatedObj.getObjectType().equals(getAssociatedObjectType())) {
                    relatedObj.addAttributes(listAttrs);
                    AssignmentProperties ap = new AssignmentProperties(relatedObj);
                    ap.setCanBeMember();
                    ap.setCanBeAdmin();
                    ap.setMember();
                    ac.addObject(ap);
                    assigned.add(relatedObj);
                } else if (_relationship != null && _relationship instanceof BindingRelationship) {

                    addBindingRelationhip(listAttrs, ac, assigned, relatedObj);
                }
            }
        }

        // Each call that gets this far converts the physical attributes of the whole collection to
        // logical ones for the session.
        convertPhysicalToLogical(ac, _taskSession);
    }

    /**
     * This removes the users from each HashMap provided they are in it, the
     * users are added to the current users object so the difference between
     * current and assigned can be retrieved.
     *
     * @param resourcesToBeRevoked Vector - an array of objects that implements ManagedStatusObject
     *                             to be removed
     * @return void
     * @exception Exception
     */
    @Override
    public void revokeResources(Vector resourcesToBeRevoked) throws Exception {
        AssignmentCollection collection =
                (AssignmentCollection) getCurrentValues();
        // The whole vector is passed to removeMembership in one call, and no conversion follows.
        collection.removeMembership(resourcesToBeRevoked);
    }

    /**
     * This actually adds the users to the admins list provided they aren't
     * already in it they are added to both the assigned and current admins
     * objects so the difference between current and assigned can be
     * retrieved.
     *
     * @param resourcesToBeAssigned Vector - an array of ManagedObject to be added
     * @return void
     * @exception Exception
     */
    @Override
    public void assignAdminResources(Vector resourcesToBeAssigned)
            throws Exception {

        AssignmentCollection collection =
                (AssignmentCollection) getCurrentValues();

        // Unlike assignResources, no list attributes or binding objects are involved and no
        // physical-to-logical conversion follows.
        collection.addAdmin(resourcesToBeAssigned);
    }

    /**
     * This removes the users from the admins list.
     *
     * @param resourcesToBeRevoked Vector - an array of ManagedObject to be removed
     * @return void
     * @exception Exception
     */
    @Override
    public void revokeAdminResources(Vector resourcesToBeRevoked)
            throws Exception {

        AssignmentCollection collection =
                (AssignmentCollection) getCurrentValues();

        collection.removeAdmin(resourcesToBeRevoked);
    }

    /**
     * Returns the Current values for this tab. For the most part,
     * CurrentValues are required to be of the st <code>AssignmentCollection</code>,
     * but that is not required. If ScreenSecurity is configured for this tab,
     * the current values should be in the format appropriate to the <code>ObjectType</code>.
     *
     * @param objType
     * @return
     * @throws Exception
     */
    @Override
    public Object getCurrentValues(ObjectType objType) throws Exception {
        // The type argument is ignored, and the same collection as getCurrentValues() is returned.
        return this.getCurrentValues();
    }

    /**
     * Returns the array list of users assigned.
     *
     * @return - a Vector of the current assignments
     * @throws Exception
     */
    @Override
    public Vector getCurrentAssignments() throws Exception {
        return ((AssignmentCollection) getCurrentValues()).getCurrentAssignments();
    }

    /**
     * Returns the array list of admins assigned.
     *
     * @return - a Vector of the current admin assignments
     * @throws Exception
     */
    public Vector getCurrentAdminAssignments() throws Exception {
        return ((AssignmentCollection) getCurrentValues()).getCurrentAdminAssignments();
    }

    /**
     * This method initializes some global variable concerning manage and show
     * all members admins
     *
     * @return void
     */
    protected void setScopeOfDisplayedMembersAdmins() {

        setScopeOfDisplayedMembersAdmins(_configProperties);
    }

    /**
     * This will set the show all members and show all admins flags
     *
     * @param configProperties PropertyDict
     */
    protected void setScopeOfDisplayedMembersAdmins(PropertyDict configProperties) {
        TheContainer.logDebugMessage("RelationshipTabHandler:setScopeOfDisplayedMembersAdmins " + _tagName, "tasktrack.tmt");

        try {
            // A missing property ends in the handler below, which clears the flag. Only "1" sets
            // it. The two properties are read independently.
            _showAllMembers = configProperties.getString(SHOWALLMEMBERS).equals("1");
            TheContainer.logDebugMessage("RelationshipTabHandler:setScopeOfDisplayedMembersAdmins flags - SHOWALLMEMBERS is " + (_showAllMembers ? "" : "NOT") + " SET " + _tagName, "tasktrack.tmt");
        } catch (AttributeNotPresentException ex) {
            TheContainer.logDebugMessage("RelationshipTabHandler:setScopeOfDisplayedMembersAdmins flags - SHOWALLMEMBERS property does not exists - setting to false " + _tagName, "tasktrack.tmt");
            _showAllMembers = false;
        }


        try {
            _showAllAdmins = configProperties.getString(SHOWALLADMINS).equals("1");
            TheContainer.logDebugMessage("RelationshipTabHandler:setScopeOfDisplayedMembersAdmins flags - SHOWALLADMINS is " + (_showAllAdmins ? "" : "NOT") + " SET " + _tagName, "tasktrack.tmt");
        } catch (AttributeNotPresentException ex) {
            TheContainer.logDebugMessage("RelationshipTabHandler:setScopeOfDisplayedMembersAdmins flags - SHOWALLADMINS property does not exists - setting to false " + _tagName, "tasktrack.tmt");
            _showAllAdmins = false;
        }
    }

    /**
     * This is to set the manage members and manage admins flags from the
     * configuration properties
     *
     * @return void
     */
    protected void setManageMembersAdmins() {
        setManageMembersAdmins(_configProperties);
    }

    /**
     * Same pattern as setScopeOfDisplayedMembersAdmins for the manage flags. One missing property
     * does not affect the other.
     */
    protected void setManageMembersAdmins(PropertyDict configProperties) {
        TheContainer.logDebugMessage("RelationshipTabHandler:setManageMembersAdmins flags " + _tagName, "tasktrack.tmt");
        try {
            _manageMembers = configProperties.getString(MANAGEMEMBERS).equals("1");
            TheContainer.logDebugMessage("RelationshipTabHandler:setManageMembersAdmins flags - MANAGEMEMBERS is " + (_manageMembers ? "" : "NOT") + " SET " + _tagName, "tasktrack.tmt");
        } catch (AttributeNotPresentException ex) {
            TheContainer.logDebugMessage("RelationshipTabHandler:setManageMembersAdmins flags - MANAGEMEMBER property does not exists - setting to false " + _tagName, "tasktrack.tmt");
            _manageMembers = false;
        }


        try {
            _manageAdmins = configProperties.getString(MANAGEADMINS).equals("1");
            TheContainer.logDebugMessage("RelationshipTabHandler:setManageMembersAdmins flags - MANAGEADMINS is " + (_manageAdmins ? "" : "NOT") + " SET " + _tagName, "tasktrack.tmt");
        } catch (AttributeNotPresentException ex) {
            TheContainer.logDebugMessage("RelationshipTabHandler:setManageMembersAdmins flags - MANAGEADMINS property does not exists - setting to false " + _tagName, "tasktrack.tmt");
            _manageAdmins = false;
        }


    }

    /**
     * Does nothing in this base implementation.
     *
     * @param copiedObjects AssignmentCollection
     * @throws Exception
     */
    @Override
    public void buildValidAssignmentCollection(AssignmentCollection copiedObjects) throws Exception {
    }

    /**
     * This boolean method is used to see if a property has been enabled.
     * This returns true if the property exists and is set to "1", otherwise false.
     *
     * @return boolean
     * @param configKey
     */
    protected boolean checkConfig(String configKey) {
        // containsKey is checked first, so a missing key gives false without any exception from
        // getString.
        if (_configProperties.containsKey(configKey)) {
            if (_configProperties.getString(configKey).equals("1")) {
                return true;
            }
        }
        return false;
    }

    /**
     * This returns the current assignments of the relationship.
     *
     * @return AssignmentCollection
     * @exception Exception
     */
    @Override
    public Object getCurrentValues() throws Exception {
        // Assuming populated and up to date, if not null
        if (_relationship != null) {
            // The collection is built once. Later calls return the stored collection and do not
            // read the relationship's value again.
            if (_currentValues == null) {
                _currentValues = new AssignmentCollection();
                // Related attribute rights are set only when the relationship has none. They come
                // from the list screen handler, or are an empty collection when no screen or
                // handler exists.
                if (_relationship.getRelatedARC() == null) {
                    _relationship.setRelatedARC(getRelatedAttributeRightsCollection(getTHMDContext()));
                }
                // A multi-valued relationship holds a Vector of related objects. A single-valued
                // one holds one object or null, and null leaves the collection empty.
                if (_relationship.getAttributeDefinition().isMultiValued()) {
                    for (Iterator iterator = ((Vector) _relationship.getValue()).iterator(); iterator.hasNext();) {
                        ManagedObject relatedObj = (ManagedObject) iterator.next();

                        AssignmentProperties ap = new AssignmentProperties(relatedObj);
                        ap.setCanBeMember();
                        ap.setCanBeAdmin();
                        // Loaded entries are flagged as both current members and members.
                        // updateAssignedListDisplayResources relies on the current flag to leave
                        // original members in place.
                        ap.setCurrentMember();
                        ap.setMember();
                        _currentValues.addObject(ap);

                    }
                } else {
                    ManagedObject mo = (ManagedObject) _relationship.getValue();
                    if (mo != null) {
                        AssignmentProperties ap = new AssignmentProperties(mo);
                        ap.setCanBeMember();
                        ap.setCanBeAdmin();
                        ap.setCurrentMember();
                        ap.setMember();

                        _currentValues.addObject(ap);
                    }
                }
                Iterator iterator = _currentValues.getProperties().iterator();
                while (iterator.hasNext()) {
                    AssignmentProperties assignmentProperties = (AssignmentProperties) iterator.next();
                    assignmentProperties.setCanBeAdmin();
                    assignmentProperties.setCanBeMember();
                }

                convertPhysicalToLogical(_currentValues, this._taskSession);
                return _currentValues;
            }else {
                // The physical-to-logical conversion runs on every call, not only when the
                // collection is first built.
                convertPhysicalToLogical(_currentValues, this._taskSession);
                return _currentValues;
            }
        } else {
            // Without a relationship this throws an unchecked exception, so every method here that
            // reads the assignments requires _relationship to be set.
            throw new RuntimeException("not implemented");
        }
    }

    //////////////////////////////////////// BEGIN BASE TAB FUNCTIONAL METHODS
    // /////////////////////

    @Override
    public boolean isVisible() throws Exception {
        // Visibility depends only on whether initialize resolved a relationship.
        if (_relationship != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This method returns the Primary Object Type for this tab.
     *
     * @return the Primary Object Type of this tab. Value should be from
     * <CODE>ObjectType</CODE> constant.
     */
    @Override
    public ObjectType getPrimaryObjectType() {
        // Falls back to the task's primary object type when no relationship is known.
        if (_relationship != null) {
            return _relationship.getPrimaryObjectType();
        } else {
            return _taskSession.getTask().getPrimaryObjectType();
        }
    }

    /**
     *
     * @return ObjectType
     */
    @Override
    public ObjectType getAssociatedObjectType() {
        // Without a relationship, the type comes from the list screen, or is UNKNOWN when none can
        // be read.
        if (_relationship != null) {
            return _relationship.getRelatedObjectType();
        } else {
            return getListAssociatedObjectType();
        }
    }

    /**
     *
     * @return ObjectType
     */
    protected ObjectType getSearchAssociatedObjectType() {
        // Reads the search screen's associated type. Any exception, including a failure to build
        // the search handler, is logged and gives UNKNOWN, as does a missing handler.
        try {
            SearchHandler searchHandler = this.getSearchHandler();
            if (searchHandler != null) {
                Screen listScreen = searchHandler.getScreen();
                return listScreen.getAssociatedObjectType();
            }
        } catch (Exception e) {
            logger.error("error getting associated object type from screen", e);
        }
        return ObjectType.UNKNOWN;
    }

    /**
     *
     * @return ObjectType
     */
    private ObjectType getListAssociatedObjectType() {
        try {
            ListHandler listHandler = this.getListHandler();
            if (listHandler != null) {
                Screen listScreen = listHandler.getScreen();
                return listScreen.getAssociatedObjectType();
            }
        } catch (Exception e) {
            logger.error("error getting associated object type from screen", e);
        }
        return ObjectType.UNKNOWN;
    }

    /**
     *
     * @param mdcontext TabHandlerMetaDataContext
     * @return RelationshipProvider
     * @throws SmApiException
     */
    private RelationshipProvider getRelationshipProvider(TabHandlerMetaDataContext mdcontext) throws SmApiException {
        // The provider is the extended attribute provider for the task's primary object type and
        // the configured attribute name, cast to RelationshipProvider. Without the property this
        // returns null, and callers then skip the relationship-specific steps.
        if (mdcontext.getConfig().containsKey(RELATIONSHIP_ATTRIBUTE)) {
            ObjectType objectType = mdcontext.getTask().getPrimaryObjectType();
            String attributeName = mdcontext.getConfig().getString(RELATIONSHIP_ATTRIBUTE);
            return (RelationshipProvider) mdcontext.getImsEnvironment().getExtendedAttributeProvider(objectType, attributeName);
        } else {
            return null;
        }
    }

    /**
     *
     * @param screen Screen
     * @return ScreenHandler
     * @throws Exception
     */
    private ScreenHandler getScreenHandler(Screen screen)
            throws Exception {
        // A null screen gives null. A creation failure is logged without its exception and also
        // gives null.
        ScreenHandler screenHandler = null;
        if (screen != null) {
            try {
                screenHandler = TabHandlerHelper.createScreenHandler(screen);
            } catch (Exception ex) {
                TheContainer.logErrorMessage("Unable to get screen handler for " + this.getClass().getName());
            }
        }
        return screenHandler;
    }

    /**
     *
     * @param mdcontext TabHandlerMetaDataContext
     * @return AttributeRightsCollection
     * @throws Exception
     */
    protected AttributeRightsCollection getRelatedAttributeRightsCollection(TabHandlerMetaDataContext mdcontext)
            throws Exception {
        // When no screen or handler is available, an empty collection is returned instead of null.
        Screen screen = getScreen(mdcontext);
        ScreenHandler screenHandler = getScreenHandler(screen);

        AttributeRightsCollection arc;
        if (screenHandler != null) {
            arc = screenHandler.getAttributeRightsCollection(new ScreenHandlerMetaDataContextImpl(mdcontext.getImsEnvironment(), mdcontext.getTask(), screen));
        } else {
            arc = new AttributeRightsCollection();
        }
        return arc;
    }

    /**
     * This method returns the ACR based on the parameters passed in.
     *
     * @param mdcontext TabHandlerMetaDataContext
     * @return AttributeRightsCollection
     * @throws Exception
     */
    @Override
    public AttributeRightsCollection getAttributeRightsCollection(TabHandlerMetaDataContext mdcontext) throws Exception {
        // Starts from the base rights and appends the relationship provider's rights when
        // RelationshipAttribute is configured.
        AttributeRightsCollection arc = super.getAttributeRightsCollection(mdcontext);
        RelationshipProvider provider = getRelationshipProvider(mdcontext);
        if (provider != null) {
            //  Add related object type attributes to the ARC
            arc.addAll(provider.getAttributeRightsCollection());
        }
        return arc;
    }

    /**
     * This method indicates whether this tab has access to a set of
     * <code>AdminTask</code> objects specifically used to be able to be nested
     * into another task. This also indicates that the tab has access to the
     * method <code>nestModifyTask()</code>.
     *
     * @return true if this tab is capable of nesting a modify task
     */
    @Override
    public boolean canNestModifyTask() {
        if (this.nestedModifyTask != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This method indicates whether this tab has access to a set of
     * <code>AdminTask</code> objects specifically used to be able to be nested
     * into another task. This also indicates that the tab has access to the
     * method <code>nestCreateTask()</code>.
     *
     * @return true if this tab is capable of nesting a create task
     */
    @Override
    public boolean canNestCreateTask() {
        if (this.nestedCreateTask != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Method to create a nested Modify task. Runs within the parentSession
     * context and is assigned the exact same identifier (tag) as the tab it was
     * created from.
     *
     * @param mo Related ManagedObject (NULL can be used if the tab has information to
     *           allow the created task to load).
     * @return Nested TaskSession created. Null if no nested task is available.
     * @throws Exception For any problems creating the task.
     */
    @Override
    public TaskSession nestModifyTask(ManagedObject mo)
            throws Exception {
        // The nesting type comes from getModifyTaskNestingType and the nested session takes this
        // tab's tag. If no modify task was resolved in initialize, null is passed as the task.
        return InternalServiceAccessor.getTaskService().createNestedTaskSession(_taskSession, this.nestedModifyTask, this.getModifyTaskNestingType(), this._tab.getTag(), mo);
    }

    /**
     * Method to create a nested Create task. Runs within the parentSession
     * context and is assigned the exact same identifier (tag) as the tab it was
     * created from.
     *
     * @return Nested TaskSession created. Null if no nested task is available.
     * @throws Exception For any problems creating the task.
     */
    @Override
    public TaskSession nestCreateTask()
            throws Exception {
        // Takes its nesting type from getCreateTaskNestingType and, unlike nestModifyTask, passes
        // no related object.
        return InternalServiceAccessor.getTaskService().createNestedTaskSession(_taskSession, this.nestedCreateTask, this.getCreateTaskNestingType(), this._tab.getTag());
    }

    /**
     * Will return a list of all event definitions generated from this tab
     *
     * @param mdcontext TabHandlerMetaDataContext
     * @return Vector
     * @throws Exception
     */
    @Override
    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception {

        // Starts from the base list and adds relationship events only when RelationshipAttribute
        // is configured.
        Vector eventNames = super.getEventsGeneratedFromTab(mdcontext);
        EventService es = InternalServiceAccessor.getEventService();

        RelationshipProvider relProv = getRelationshipProvider(mdcontext);
        if (relProv == null) {
            return eventNames;
        }
        ObjectType primaryObjectType = relProv.getPrimaryObjectType();
        String relationshipName = relProv.getAttributeDefinition().getPhysicalName();
        ObjectType relatedObjectType = relProv.getRelatedObjectType();
        boolean ownsRelated = relProv.getOwnsRelated();

        // for binding relationships, the related object type is not always the
        // class name of the object which we are bound to, so the secondary
        // related object type is used when it is available.
        ObjectType secondaryRelatedObjectType = null;
        if (relProv instanceof BaseBindingRelationshipProvider) {
            secondaryRelatedObjectType = ((BaseBindingRelationshipProvider) relProv).getSecondaryRelatedObjectType();
        }

        // A relationship persisted with the primary object adds nothing here, matching
        // generateEvents, which for such relationships only enables primary event generation.
        if (!relProv.isPersistWithPrimary()) {

            EventDefinition eventDef;
            // ADD and REMOVE definitions are looked up by primary type, the relationship's
            // physical name and the related type. A missing definition is skipped here, while
            // generateEvents throws for it.
            eventDef = es.findEventDefinition(RelationshipActionType.ADD,
                    primaryObjectType,
                    relationshipName,
                    (secondaryRelatedObjectType == null ? relatedObjectType : secondaryRelatedObjectType));
            if (eventDef != null) {
                eventNames.add(eventDef.getEventName());
            }

            eventDef = es.findEventDefinition(RelationshipActionType.REMOVE,
                    primaryObjectType,
                    relationshipName,
                    (secondaryRelatedObjectType == null ? relatedObjectType : secondaryRelatedObjectType));
            if (eventDef != null) {
                eventNames.add(eventDef.getEventName());
            }

            // An owning relationship also lists the DELETE event of the related type, because
            // generateEvents enqueues one for each removal.
            if (ownsRelated) {
                eventDef = es.findEventDefinition(ActionType.DELETE,
                        (secondaryRelatedObjectType == null ? relatedObjectType : secondaryRelatedObjectType));
                if (eventDef != null) {
                    eventNames.add(eventDef.getEventName());
                }

            }
            // The MODIFY event is looked up by relatedObjectType, never the secondary type, and is
            // listed only for an editable list screen.
            Screen listScreen = this.getScreen(mdcontext);
            if (listScreen != null && isEditableListScreen(listScreen)) {
                eventDef = es.findEventDefinition(ActionType.MODIFY,
                        relatedObjectType);
                if (eventDef != null) {
                    eventNames.add(eventDef.getEventName());
                }
            }
        }
        return eventNames;

    }

    //////////////////////////////////////// END BASE TAB FUNCTIONAL METHODS
    // /////////////////////
    /////////////////////////////////////// BEGIN RELATIONSHIP METHODS
    // ///////////////////////////

    /**
     * Generate the Events
     *
     * @throws Exception
     */
    @Override
    public void generateEvents() throws Exception {
        // Does nothing without a relationship, or before getCurrentValues has built the
        // collection.
        if ((_relationship == null) || (_currentValues == null)) {
            return;
        }

        // First update the relationship with the changes from the _currentValues

        for (Iterator iterator = _currentValues.getNewMembershipAssignments().iterator(); iterator.hasNext();) {
            ManagedObject relatedObject = (ManagedObject) iterator.next();
            _relationship.addRelatedObject(relatedObject);
        }
        for (Iterator iterator = _currentValues.getNewMemberRevocations().iterator(); iterator.hasNext();) {
            ManagedObject relatedObject = (ManagedObject) iterator.next();
            _relationship.removeRelatedObject(relatedObject);
        }

        // The provider decides the path. When the relationship is persisted with the primary
        // object, only primary event generation is enabled. Otherwise each change becomes a
        // secondary event here.
        RelationshipProvider provider = (RelationshipProvider) _relationship.getProvider();
        boolean persistWithPrimary = provider.isPersistWithPrimary();

        if (persistWithPrimary) {
            // Manual TaskTracker enqueue for primary flow
            if (!_relationship.getAdded().isEmpty() || !_relationship.getRemoved().isEmpty()) {
                // Primary event generation is enabled only when the relationship reports additions
                // or removals.
                _taskSession.enablePrimaryEventGeneration();
            }
        } else {
            EventService es = InternalServiceAccessor.getEventService();

            ManagedObject primaryObject = _relationship.getPrimaryObject();

            String relationshipName = _relationship.getAttributeDefinition().getPhysicalName();

            RelationshipProvider relProv = (RelationshipProvider) _relationship.getProvider();
            boolean ownsRelated = relProv.getOwnsRelated();
            _relationship.getRelatedObjectType();
            ObjectType secondaryRelatedObjType = null;
            // for binding relationships, the related object type is not always the
            // class name of the object which we are bound to. However, we need to
            // check for the related object type when the object is first added.
            if (_relationship instanceof BindingRelationship) {
                secondaryRelatedObjType = ((BindingRelationship) _relationship).getSecondaryRelatedObjectType();
            }
            EventDefinition eventDef;

            IMSEvent event;
            ManagedObject relatedObject;

            for (Iterator iterator = _relationship.getAdded().iterator(); iterator.hasNext();) {
                relatedObject = (ManagedObject) iterator.next();
                eventDef = null;
                // When a secondary related type exists, it replaces each object's own type in the
                // lookup. A missing definition throws InternalError, which is an Error and not an
                // Exception, so handlers that catch Exception do not stop it.
                eventDef = es.findEventDefinition(RelationshipActionType.ADD, primaryObject.getObjectType(), relationshipName, (secondaryRelatedObjType == null ? relatedObject.getObjectType() : secondaryRelatedObjType));

                if (eventDef == null) {
                    throw new java.lang.InternalError("no event definition found for " + RelationshipActionType.ADD + " " + primaryObject.getObjectType() + " " + relationshipName + " " + (secondaryRelatedObjType == null ? relatedObject.getObjectType() : secondaryRelatedObjType));
                }


                // The event carries the primary object from getFreshObject together with the
                // relationship name, the related object and the relationship itself.
                event = es.createEvent(_taskSession,
                        eventDef.getEventName(),
                        getFreshObject(primaryObject, relatedObject),
                        relationshipName,
                        relatedObject,
                        _relationship);

                // Each event takes workflow settings from this tab's configuration before it is
                // enqueued.
                TabHandlerHelper.setTaskWorkflow(event, _configProperties);

                _taskSession.enqueueSecondaryEvent(event);
            }

            for (Iterator iterator = _relationship.getRemoved().iterator(); iterator.hasNext();) {
                relatedObject = (ManagedObject) iterator.next();
                eventDef = null;
                eventDef = es.findEventDefinition(RelationshipActionType.REMOVE, primaryObject.getObjectType(), relationshipName, (secondaryRelatedObjType == null ? relatedObject.getObjectType() : secondaryRelatedObjType));

                if (eventDef == null) {
                    throw new java.lang.InternalError("no event definition found for " + RelationshipActionType.REMOVE + " " + primaryObject.getObjectType() + " " + relationshipName + " " + (secondaryRelatedObjType == null ? relatedObject.getObjectType() : secondaryRelatedObjType));
                }

                event = es.createEvent(_taskSession,
                        eventDef.getEventName(),
                        getFreshObject(primaryObject, relatedObject),
                        relationshipName,
                        relatedObject,
                        _relationship);

                TabHandlerHelper.setTaskWorkflow(event, _configProperties);


                _taskSession.enqueueSecondaryEvent(event);

                // For an owning relationship, each removal is followed by a DELETE event for the
                // related object, queued right after its REMOVE event.
                if (ownsRelated) {

                    eventDef = es.findEventDefinition(ActionType.DELETE, (secondaryRelatedObjType == null ? relatedObject.getObjectType() : secondaryRelatedObjType));
                    if (eventDef == null) {
                        throw new java.lang.InternalError("no event definition found for " + ActionType.DELETE + " " + (secondaryRelatedObjType == null ? relatedObject.getObjectType() : secondaryRelatedObjType));
                    }

                    event = es.createEvent(_taskSession,
                            eventDef.getEventName(),
                            relatedObject);

                    TabHandlerHelper.setTaskWorkflow(event, _configProperties);


                    _taskSession.enqueueSecondaryEvent(event);
                }
            }

            //
            // Editable list events
            //
            ManagedObject mo;
            // Every persisted entry with uncommitted changes gets a MODIFY event for its own type.
            // A missing definition throws IMSException with the type and MODIFY as message
            // arguments. This pass runs only when the relationship is not persisted with the
            // primary object.
            for (Iterator iterator = _currentValues.getManagedObjects().iterator(); iterator.hasNext();) {
                mo = (ManagedObject) iterator.next();
                if (mo.persisted() && mo.isUncommitted()) {
                    eventDef = es.findEventDefinition(ActionType.MODIFY, mo.getObjectType());
                    if (eventDef != null) {
                        event = es.createEvent(_taskSession,
                                eventDef.getEventName(),
                                mo);
                        TabHandlerHelper.setTaskWorkflow(event, _configProperties);

                        _taskSession.enqueueSecondaryEvent(event);
                    } else {
                        Object[] o = {mo.getObjectType(), ActionType.MODIFY};
                        throw new IMSException("2042", o);
                    }
                }
            }
        }
    }

    /**
     * fetches the most recent primary copy, synchronizes the related object
     *
     * @param primaryObject ManagedObject
     * @param relatedObject ManagedObject
     * @return ManagedObject
     * @throws com.talbevel.sdk.apiutil.SmApiException
     */
    private ManagedObject getFreshObject(ManagedObject primaryObject, ManagedObject relatedObject) throws com.talbevel.sdk.apiutil.SmApiException {
        // Returns null when the primary object or its provider is null. Returns it unchanged when
        // it is not persisted or has uncommitted changes.
        if (primaryObject == null) {
            return null;
        }
        if (!primaryObject.persisted()) {
            return primaryObject;
        }
        if (primaryObject.isUncommitted()) {
            return primaryObject;
        }
        ManagedObjectProvider provider = primaryObject.getProvider();
        if (provider == null) {
            return null;
        }
        // Only for providers without caching: the object is reloaded by unique name, asking for
        // the attribute names and permissions it holds now. The copy of the primary held in the
        // related object's instance cache is then updated from the reloaded object.
        if (!provider.getManagedObjectDefinition().isCacheEnabled()) {
            AttributeRightsCollection arc = new AttributeRightsCollection();
            for (Iterator i = primaryObject.enumerateAttributes().iterator(); i.hasNext();) {
                String attribute = (String) i.next();
                arc.addEntry(new AttributeRight(attribute, primaryObject.getAttributePermission(attribute)));
            }
            primaryObject = provider.getManagedObject(primaryObject.getUniqueName(), arc);

            // The casts require relatedObject to be a BaseObject and the reloaded primary object
            // to be one as well.
            BaseObject cachedObject = (BaseObject) ((BaseObject) relatedObject).getInstanceCache().getManagedObject(primaryObject.getObjectType(), primaryObject.getUniqueName(), null);
            if (cachedObject != null && primaryObject != null) { // should be the case, but ...
                cachedObject._updateFromOther((BaseObject) primaryObject);
            }
        }
        // With caching enabled, the original primary object is returned as it is.
        return primaryObject;
    }

    /**
     * Returns the type of relationship assumed when a task is nested by a
     * Modify Tab.
     *
     * @return
     */
    protected int getModifyTaskNestingType() {
        // Subclasses override this to change the nesting type that nestModifyTask passes.
        return 2;
    }

    /**
     * Returns the type of relationship assumed when a task is nested by a
     * Create Tab.
     *
     * @return
     */
    protected int getCreateTaskNestingType() {
        return 1;
    }

    /**
     * Returns the relationship attached to this relationship tab if it is
     * available.
     *
     * @return the relationship attached to this relationship tab, if one is
     * present. will return null if the relationship is not known
     */
    @Override
    public Relationship getRelationship() {
        return _relationship;
    }

    // ///////////////////////////////////////// BEGIN SCHEMA RELATED METHODS
    // /////////////////////////////////////
    /**
     *
     * @param mdcontext TabHandlerMetaDataContext
     * @return SchemaElement[]
     * @throws Exception
     */
    @Override
    public SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext) throws Exception {
        // As a side effect, each call refreshes the cached fields, so getRawData and updateRawData
        // refresh them too.
        this.fields = getFieldNames(mdcontext);
 
        if (this.fields != null && this.fields.length > 0) {

            // Column 0 is always UniqueName, followed by one string column per screen field.
            // Example: fields [Name, Description] give attrs [UniqueName, Name, Description], each
            // of the three typed xs:string.
            int fieldCount = fields.length;
            String[] attrs = new String[fieldCount + 1];
            String[] types = new String[fieldCount + 1];
            attrs[0] = NAME;
            types[0] = STRINGTAG;
            for (int i = 0; i < fieldCount; i++) {
                types[i + 1] = STRINGTAG;
                attrs[i + 1] = fields[i];
            }
            // schema flags for a plain list, replaced when the list is editable
            int flags = 49;
            Screen listScreen = getScreen(mdcontext);
            if (isEditableListScreen(listScreen)) {
                flags = 97;
            }
            // The single schema element is named by getRelationshipTabListName. It names
            // "ObjectFactory" and "Adapter", which match this class's getObjectFactory and
            // getAdapter getters.
            return new SchemaElement[]{
                        new SchemaModKeyBeanAdapter(getRelationshipTabListName(), "ObjectFactory", flags, "Adapter", attrs, types)
                    };

        } else {
            // No fields means no schema, which sends getRawData and updateRawData to the key-based
            // paths in this class.
            return null;
        }
    }

    /**
     * Returns the generic BeanAdapter used to read/write data for this tab. May
     * be overridden by subclass.
     *
     * @return
     * @throws Exception
     */
    public ObjectAdapter getAdapter() throws Exception {
        // The list screen handler serves as the adapter. Subclasses may return another one.
        return this.getScreenHandler();
    }

    /**
     *
     * @param mdcontext TabHandlerMetaDataContext
     * @return Vector
     * @throws Exception
     */
    @Override
    public Vector<ScreenField> getFields(TabHandlerMetaDataContext mdcontext) throws Exception {

        // Returns an empty vector when no screen or screen handler exists.
        Vector<ScreenField> fields = new Vector<ScreenField>();
        Screen screen = getScreen(mdcontext);
        if (screen != null) {
            ScreenHandler screenHandler = TabHandlerHelper.createScreenHandler(screen);
            if (screenHandler != null) {
                fields = screenHandler.getFields(new ScreenHandlerMetaDataContextImpl(mdcontext.getImsEnvironment(), mdcontext.getTask(), screen));
            }
        }
        return fields;
    }

    /**
     * Turns every failure and an empty field list into null, so callers must handle null.
     */
    protected String[] getFieldNames(TabHandlerMetaDataContext mdcontext) {
        try {
            Vector<ScreenField> fields = getFields(mdcontext);
            if (fields != null && fields.size() > 0) {
                String[] names = new String[fields.size()];
                for (int i = 0; i < fields.size(); i++) {
                    names[i] = fields.get(i)
                            .getAssociatedAttributeName();
                }
                return names;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This method returns the Screen which will be used to render this tab.
     *
     * @param mdcontext
     * @return the Screen used to render this tab
     * @throws Exception
     */
    private Screen getScreen(TabHandlerMetaDataContext mdcontext)
            throws Exception {
        // The property name comes from getDefaultScreenTagConfigPropertyName. A missing property
        // returns null. A failed screen lookup is logged and gives null.
        String configName = this.getDefaultScreenTagConfigPropertyName();
        String screenName = null;
        Screen screen = null;

        if (configName != null) {
            try {
                screenName = mdcontext.getConfig().getString(configName);
            } catch (AttributeNotPresentException ex) {
                TheContainer.logDebugMessage("No screen was present for " + this.getClass().getName());
                return null;
            }
        }

        if (screenName != null) {
            try {
                screen = mdcontext.getImsEnvironment().getScreenProvider().getScreenByTag(screenName);
            } catch (Exception ex) {
                TheContainer.logErrorMessage("Unable to get screen for " + this.getClass().getName());
            }

            // A found screen is also stored in _screenByPropName under the property name.
            if (screen != null) {
                _screenByPropName.put(configName, screen);
            }
        }
        return screen;
    }

    /**
     *
     * @return Vector
     * @throws Exception
     */
    public Vector getObjectList() throws Exception {
        AssignmentCollection ac =
                (AssignmentCollection) getCurrentValues();
        if (ac != null) {
            return ac.getManagedObjects();
        } else {
            return new Vector();
        }
    }

    /**
     * Returns a Factory for constructing new instances of the ModKey class
     * used by the ModKeyBeanAdapter.
     *
     * @return
     */
    public SchemaModKey.Factory getObjectFactory() {
        // The factory turns schema rows into assignment changes. create searches and assigns,
        // remove searches and revokes, and find matches an element already in the list.
        return new SchemaModKey.Factory() {
            @Override
            public Collection create(List list,
                    Map data) throws Exception {

                HashMap searchdata = new HashMap();

                // Lookup priority is UniqueName, then FriendlyName, then every key starting with
                // "Filter". Example: data {FilterA: {Name: x}} gives searchdata {Filter.0.Name:
                // x}. Each filter map takes the next index, in the map's iteration order.
                if (data.containsKey(NAME)) {
                    searchdata.put("Subject." + NAME, data.get(NAME));
                } else if (data.containsKey("FriendlyName")) {
                    searchdata.put("Subject.FriendlyName", data.get("FriendlyName"));
                } else {
                    int i = 0;
                    for (Iterator keys = data.keySet().iterator(); keys.hasNext();) {
                        String key = (String) keys.next();

                        if (key.startsWith("Filter")) {
                            Map filter = (Map) data.get(key);
                            for (Iterator filterkeys = filter.keySet().iterator(); filterkeys.hasNext();) {
                                String filterkey = (String) filterkeys.next();
                                String filtervalue = (String) filter.get(filterkey);
                                filterkey = "Filter." + String.valueOf(i) + "." + filterkey;
                                searchdata.put(filterkey, filtervalue);
                            }
                            i++;
                        }
                    }
                }

                // With nothing to search, nothing is assigned, but the new assignments are still
                // returned.
                if (!searchdata.isEmpty()) {
                    Vector searchResults = new Vector();
                    Object results = getSearchHandler().search(searchdata);
                    // Paged results are drained into a vector. Any other result must be a Vector.
                    if (results instanceof SearchResults) {
                        SearchResults res = (SearchResults) results;
                        while (res.hasNext()) {
                            searchResults.add(res.next());
                        }
                    } else {
                        searchResults = (Vector) results;
                    }

                    // Goes through assignResources with the ListScreen fields, so the same
                    // wrapping and attribute conversion apply as for a direct assignment.
                    assignResources(searchResults);
                }
                // Returns every new membership assignment of the tab, not only the ones from this
                // row.
                return getAssignedResources();
            }

            @Override
            public boolean isCreateOnePhase() {
                return false;
            }

            @Override
            public void remove(List list,
                    Map data) throws Exception {

                HashMap searchdata = new HashMap();

                // Unlike create, remove ignores Filter keys. A row without UniqueName or
                // FriendlyName revokes nothing.
                if (data.containsKey(NAME)) {
                    searchdata.put("Subject." + NAME, data.get(NAME));
                } else if (data.containsKey("FriendlyName")) {
                    searchdata.put("Subject.FriendlyName", data.get("FriendlyName"));
                }

                if (!searchdata.isEmpty()) {
                    Vector searchResults = new Vector();
                    Object results = getSearchHandler().search(searchdata);
                    if (results instanceof SearchResults) {
                        SearchResults res = (SearchResults) results;
                        while (res.hasNext()) {
                            searchResults.add(res.next());
                        }
                    } else {
                        searchResults = (Vector) results;
                    }

                    revokeResources(searchResults);
                }
            }

            @Override
            public Object find(List list,
                    Map data) throws Exception {
                Object found = null;

                // An element matches only when it holds every key of data with an equal value, and
                // the first match ends the scan. With an empty data map no element matches,
                // because match starts false and the inner loop never runs.
                for (Iterator i = list.iterator(); i != null && i.hasNext();) {
                    Object o = i.next();
                    if (o instanceof ManagedObject) {
                        ManagedObject mo = (ManagedObject) o;
                        boolean match = false;
                        for (Iterator i2 = data.keySet().iterator(); i2.hasNext();) {
                            String attr = (String) i2.next();
                            // The cast requires every value in data to be a String. It is compared
                            // with the object's attribute through String.equals.
                            String value = (String) data.get(attr);
                            if (mo.containsAttribute(attr) && value.equals(mo.getAttribute(attr))) {
                                match = true;
                            } else {
                                match = false;
                                break;
                            }
                        }
                        if (match) {
                            found = o;
                        }
                    }

                    if (found != null) {
                        break;
                    }
                }
                return found;
            }
        };
    }

    /**
     * Method to add/remove this object from the current assignment list. This
     * is required by the Bulk Manager and the CreateTab Feature.
     *
     * @param filterData
     * @throws TabNotFoundException
     * @throws TabDataNotFoundException
     * @throws DataNotFoundException
     * @throws InvalidActionException
     * @throws Exception
     */
    @Override
    public void updateRawData(HashMap filterData)
            throws TabNotFoundException, TabDataNotFoundException,
            DataNotFoundException, InvalidActionException, Exception {
        TheContainer.logDebugMessage("In RelationshipTabHandlerBase: updateRawData");
        // When a schema exists, the base schema path handles the data. Otherwise only entries
        // under getRelationshipTabListName, "ObjectList" here, are read.
        if (getSchema(getTHMDContext()) != null) {
            super.updateRawData(filterData);
            return;
        }

        RawDataCollection collection =
                TabHandlerHelper.buildRawDataCollection(filterData);
        Vector rawDataSet =
                collection.getDataByParamName(getRelationshipTabListName());
        ManagedObjectProvider provider = getTHContext().getImsEnvironment().getManagedObjectProvider(getAssociatedObjectType());
        AssignmentCollection assignments = (AssignmentCollection) getCurrentValues();
        for (int i = 0; i < rawDataSet.size(); i++) {
            RawData rawData = (RawData) rawDataSet.elementAt(i);
            try {
                String value = rawData.getValue();
                ManagedObject obj = null;

                // Only entries whose action is UniqueName are resolved. Any other action leaves
                // obj null, and the entry is skipped.
                if (rawData.getAction().equals(NAME)) {
                    // Null attribute rights are passed, so the object is fetched without list
                    // attributes.
                    obj = provider.getManagedObject(value, null);
                }

                if (obj != null) {
                    if (rawData.getModKey().equals("add")) {
                        assignments.addMembership(obj);
                    }
                    if (rawData.getModKey().equals("remove")) {
                        assignments.removeMembership(obj);
                    }
                }
            } catch (NoSuchObjectException ex) {
                TheContainer.logErrorMessage("Unable to find object in updateRawData "
                        + rawData.getValue());
            }
        }
    }

    /**
     * This method returns the ListHandler object if one is configured for this
     * tab.
     *
     * @return the ListHandler object if one is configured for this tab, and
     * null if no ListHandler is configured
     */
    public ListHandler getListHandler() {
        // A failed lookup is logged and leaves the cache null, so the next call tries again. A
        // handler that is not a ListHandler fails the cast and is handled the same way.
        if (_listHandler == null) {
            try {
                _listHandler = (ListHandler) this.getScreenHandler();
            } catch (Exception e) {
                TheContainer.logErrorThrowable("Exception getting ListHandler", e);
            }
        }
        return _listHandler;
    }

    /*
     * Returns the name of the relationship tab's list of related managed objects.
     */
    protected String getRelationshipTabListName() {
        // Subclasses can override this. The name serves both as the schema element name and as the
        // raw-data parameter name.
        return "ObjectList";
    }

    /*
     * Returns true if the list screen is editable.
     */
    protected boolean isEditableListScreen(Screen listScreen) throws Exception {
        // Decided by the screen's associated object type. A null type gives false, and the screen
        // itself must not be null.
        ObjectType objectType = listScreen.getAssociatedObjectType();
        if (objectType != null) {
            if (ManagedObjectUtil.supportsEditableListScreens(listScreen.getEnvironment(), objectType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasPendingChanges() {
        // Admin changes do not count. Only new member assignments or revocations make this true,
        // and only after the collection has been built.
        if (_relationship != null && _currentValues != null) {
            if (!_currentValues.getNewMembershipAssignments().isEmpty()) {
                return true;
            }
            if (!_currentValues.getNewMemberRevocations().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the list of fields associated with this tab
     *
     * @return AttributeRightsCollection containing the list of fields, null if
     * none are configured
     * @param listName
     * @throws Exception
     */
    @Override
    public AttributeRightsCollection getListFields(String listName)
            throws Exception {
                // Resolves the screen handler for the given list name. Returns null when none
                // exists, which callers then pass on as the list attributes.
                ListHandler listHandler  = (ListHandler) getScreenHandler(listName);
                return listHandler != null ? listHandler.getAttributeRightsCollection() : null;
    }

    @Override
    public void convertPhysicalToLogical(AssignmentCollection ac, TaskSession taskSession) throws Exception {
        // Converts current members, new members, current admins and new admins, in that order. An
        // empty vector is skipped, so the service never receives an empty list. Member and admin
        // revocations are not converted.
        Vector members;
        Vector newMembers = ac.getNewMembershipAssignments();
        Vector admins = ac.getCurrentAdminAssignments();
        Vector newAdmins = ac.getNewAdminAssignments();
        members = ac.getCurrentMemberAssignments();
        if (!members.isEmpty()) {
            InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(members, taskSession);
        }
        if (!newMembers.isEmpty()) {
            InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(newMembers, taskSession);
        }
        if (!admins.isEmpty()) {
            InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(admins, taskSession);
        }
        if (!newAdmins.isEmpty()) {
            InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(newAdmins, taskSession);
        }

    }
}
