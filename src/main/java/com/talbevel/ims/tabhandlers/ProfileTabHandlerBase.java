package com.talbevel.ims.tabhandlers;

import com.talbevel.idmutils.xmlwriter.XSDWriter;
import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.imapi.impl.ScreenHandlerMetaDataContextImpl;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.statusDetail.RuntimeStatusDetail;
import com.talbevel.ims.statusDetail.RuntimeStatusDetailService;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.ims.util.ManagedObjectUtil;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.metadata.ScreenField;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A standard base class that provides implementations for ProfileTabHandler
 * methods. Developers should extend this class for creating exit hooks for
 * managed object profile screens.
 *
 */
abstract public class ProfileTabHandlerBase
        extends TabHandlerBase
        implements ProfileTabHandler {


    private static final long serialVersionUID = -8506721999644666193L;

    // values used in config properties

    public static final String COOPERATING_TAB_KEY = "fw.profile";
    public static final String ALWAYSGENERATEEVENT = "AlwaysGenerateEvent";
    public static final String HISTORY_ENTRY = "HistoryEntry";
    public static final String HISTORY_STAKEHOLDER = "StakeHolder";
    public static final String HISTORY_MESSAGE = "Message";

    public boolean _primaryTab = false;

    protected boolean _isSubjectProfile  = true;

    private ManagedObject _profileObject = null;

    /**
     * The ProfileHandler behavior that we've obtained from the
     * screen provider
     */
    private transient ProfileHandler _profileHandler = null;

    /**
     * Order matters: the base class sets up the context first, then the profile handler is
     * resolved before any subject is bound to it. Only subject profiles register as the
     * "fw.profile" cooperating tab and bind the subject.
     */
    public void initialize(TabHandlerContext context) throws Exception {
        super.initialize(context);
        getProfileHandler(); // ensure we have a profile handler
        if (isSubjectProfile()) {
            // register this tab handler as a cooperating profile tab.
            context.getTaskSession().addCooperatingTab(COOPERATING_TAB_KEY, this);

            // An empty default means a missing Config dictionary or a missing key still binds the
            // subject at once.
            String value = "";
            Map<String, String> config = context.getTaskSession().getTask().getLinkedDataDict("Config");
            if (null != config && config.containsKey("isTabsOnDemand"))
            {
                value = config.get("isTabsOnDemand");
            }


            // Only the exact string "true" defers binding; null, "TRUE" or any other value binds
            // the subject now, and getProfileObject stays null until something binds it later.
            if(null == value || !value.equals("true"))
            {
                // bind the subject unless tabs are loaded on demand.
                setProfileObject(context.getSubject());
            }
        }


    }

    /**
     * This method stores a reference to the managed object and binds it
     * to the associated ProfileHandler.  Generally both are set from the
     * subject from the {link TabHandlerContext} within
     * {@link #initialize(TabHandlerContext)}.
     * <p/>
     *
     * @param managedObject - the new object to be bound to the ProfileHandler
     * @throws Exception
     */
    public void setProfileObject(ManagedObject managedObject) throws Exception {
        // Do nothing if there is no change
        if (_profileObject != managedObject) {
            // This is stored before the null check, so passing null clears this object but leaves
            // the handler holding whatever it was last given.
            _profileObject = managedObject;
            // if _profileObject is null - doesn't make sense to continue:-)
            if (_profileObject == null) {
                return;
            }

            // If the handler could not be loaded, the object is still stored here, and
            // updateRawData writes to it directly.
            if (getProfileHandler() != null) {
                getProfileHandler().setProfileObject(_profileObject);
            }
        }
    }

    /**
     * Returns true if the tab handler is profile based and manages
     * a profile of the given task's subject.
     * <p/>
     * Sub classes should overwrite this to return isProfile
     *
     * @return true if the screen handler is for a profile
     */

    public boolean isSubjectProfile() throws Exception {
        return _isSubjectProfile;
    }

    /**
     * Returs the associated managed object profile. This is generally
     * the subject within the {@link TabHandlerContext} obtained from
     * within {@link #initialize(TabHandlerContext)}.
     *
     * @return the profile managed object
     */

    public ManagedObject getProfileObject() {
        return _profileObject;
    }

    /**
     * Returns the ProfileHandler for this tab. The ProfileHandler
     * is loaded lazily on first access.
     *
     * @return the profile handler for this tab.
     */
    public ProfileHandler getProfileHandler() {
        // A failed lookup is logged and leaves the field null, so each later call retries and logs
        // again. The field is transient, so after deserialization it is rebuilt here on first use.
        if (_profileHandler == null) {
            try {
                _profileHandler = (ProfileHandler)getScreenHandler();
            }
            catch (Exception e) {
                TheContainer.logErrorThrowable("Exception getting ProfileHandler", e);
            }
        }
        return _profileHandler;
    }

    /**
     * Marks the tab as primary when the given key is the cooperating
     * profile tab key.
     *
     * @param key - the cooperating tab id.
     * @throws Exception
     */
    public void setPrimaryTab(String key) throws Exception {
        // Any other key leaves the flag unchanged; this method never sets it back to false.
        if (COOPERATING_TAB_KEY.equals(key)) {
            _primaryTab = true;
        }
    }


    /**
     * Updates the tab handler data. The data is normally in the form
     * of a map of screen field assocatedAttributeName to values. Multi-valued Attributes
     * will have values seperated by a '|'. The ProfileTabHandler will update
     * the profile object from the data passed in.  The data may contain
     * the keys {@value #HISTORY_ENTRY}.{@value #HISTORY_MESSAGE} and
     * {@value #HISTORY_ENTRY}.{@value #HISTORY_STAKEHOLDER}; if a history message
     * is given, a runtime status detail is added for submit.
     * If the tab has a schema, the update is delegated to the base class.
     * <p/>
     * The method throws if any errors are encountered during
     * the update.
     *
     * @param data - the data to be used to update the profile and tab
     * @throws Exception
     */
    public void updateRawData(HashMap data) throws Exception {
    	// Schema-based tabs use the base class update and skip the history handling below.
    	SchemaElement[] schema = getSchema(getTHMDContext());
        if (schema != null )
        {
            super.updateRawData(data)  ;
            return;
        }
        Set keySet = data.keySet();
        Iterator iter = keySet.iterator();

        Vector fields = getFields();

        String historyMessage = null;
        String historyStakeholder = null;

        while (iter.hasNext()) {
            String key = (String)iter.next();
            Object value = data.get(key);
            // This lookup runs for every key, history keys included, and needs a bound profile
            // object.
            ImsManagedObjectAttrDefinition ad =
                    ManagedObjectUtil.getAttributeDefinition(
                            getTHContext().getImsEnvironment(),
                            getProfileObject().getObjectType(),
                            key);
            // The history keys are checked before the screen field check because they are never
            // screen fields.
            if (key.equals(HISTORY_ENTRY + "." + HISTORY_MESSAGE)) {
                historyMessage = (String)value;
            }
            else if (key.equals(HISTORY_ENTRY + '.' + HISTORY_STAKEHOLDER)) {
                historyStakeholder = (String)value;
            }
            else if (!hasAssociatedAttribute(fields, key)) {
                // An unknown key is logged and skipped, not rejected; the remaining keys are still
                // applied.
                TheContainer.logErrorMessage("This attribute " + key + " is not specified on the screen for this tab handler");
            }
            else if (ad != null && ad.isMultiValued()) {
                // For example, "a||b|c" gives [a, b, c]: empty segments are dropped, and "" gives
                // an empty list. A single value cannot contain '|'.
                Vector values = new Vector();
                StringTokenizer parser = new StringTokenizer((String)value, "|", false);
                while (parser.hasMoreTokens()) {
                    values.add(parser.nextToken());
                }
                // The handler is used when available so its own logic applies; otherwise the
                // object is written directly.
                if (getProfileHandler() != null) {
                    getProfileHandler().setAttributeMultiValue(getProfileObject(), key, values);
                }
                else 
                	_profileObject.setAttributeMultiValue(key,values);
            }
            else {
                // The handler receives the value cast to String, while the direct fallback passes
                // it uncast.
                if (getProfileHandler() != null) {
                    getProfileHandler().setAttribute(getProfileObject(), key, (String)value);
                }
                else
                	_profileObject.setAttribute(key,value);
            }
        }
        // A stakeholder without a message has no effect. The entry is created after the loop, so
        // key order in the map does not matter.
        if (!UtilMethods.empty(historyMessage)){
            RuntimeStatusDetail rsd = RuntimeStatusDetailService.createUserRuntimeStatusDetail(
                    _taskSession, historyMessage, historyStakeholder, true);
            // keyed by class name so several profile tab handlers can coexist in one task
            _taskSession.addSubmitRSD(this.getClass().getName(), rsd);        
        }
        
    }
    /**
     * Returns the name of the config property holding the screen tag
     *
     * @return The config property name for the associated screen
     */
    protected String getDefaultScreenTagConfigPropertyName() {
        // Subclasses override this to read the screen tag from a different config property.
        return "Screen";
    }

    /**
     * Matching is exact and case-sensitive against each field's associated attribute name, with
     * one linear scan per key.
     */
    private boolean hasAssociatedAttribute(Vector fields, String key) {
        for (int i = 0; i < fields.size(); i++) {
            ScreenField sf = (ScreenField)fields.get(i);
            String aan = sf.getAssociatedAttributeName();
            if (aan.equals(key)) {
                return true;
            }
        }
        return false;
    }

     /**
     * Returns the tab handler raw data. The data is a
     * map of screen field assocatedAttributeName to values
     * for singlevalued attibutes and multi-valued attributes.
     * <p/>
     * Multi-valued attribute values are '|' delimited.
     * <p/>
     * If the tab has a schema, the base class data is returned.
     *
     * @return raw data - a map containing the assocatedAttributeNames as keys with
     *         their corresponding values as the map values.
     */
    public HashMap getRawData() throws Exception{
        // Schema-based tabs return the base class data, mirroring updateRawData.
        SchemaElement[] schema = getSchema(getTHMDContext());
        if (schema != null )
        {
            return super.getRawData();
        }

        HashMap data = new HashMap();
        Vector fields = getFields();
        for (int i = 0; i < fields.size(); i++) {
            ScreenField field = (ScreenField)fields.elementAt(i);
            try {
                // Every attribute is read as multi-valued, so one call covers single- and
                // multi-valued attributes.
                Vector values = getProfileObject().getAttributeMultiValue(field.getAssociatedAttributeName());
                // For example, [a, b, c] becomes "a|b|c", the format updateRawData splits. A value
                // that itself contains '|' reads back as several values.
                if (values.size() > 1) {
                    //Multi Valued Attribute
                    String result = "";

                    for (int x = 0; x < values.size(); x++) {
                        String value = (String)values.elementAt(x);

                        if (x == 0) {
                            result = value;

                        }
                        else {
                            result = result + "|" + value;
                        }
                    }

                    data.put(field.getAssociatedAttributeName(), result);

                }
                else if (values.size() > 0) {
                    String value = (String)values.elementAt(0);
                    data.put(field.getAssociatedAttributeName(), value);
                }
                else {
                    // An attribute that is present but has no values maps to null. An attribute
                    // that is not present gets no key at all.
                    data.put(field.getAssociatedAttributeName(), null);
                }
            }
            catch (AttributeNotPresentException e) {
                // attributes not present on the object are left out
            }
        }
        return data;
    }

    /**
     * Validates the data through the profile handler, unless the task is a view task.
     * <p/>
     * The method should throw an exception if data validation fails.
     */
    public void dataValidate() throws Exception {
        // view tasks are not validated.
        if (!_taskSession.getTask().getActionType().isView() && getProfileHandler() != null) {
            getProfileHandler().validateFields();
        }
    }

    /**
      * Perform security validation: checks that the admin can still
      * execute the task on the profile object after the changes.
      * @throws Exception
      */

     public void securityValidate() throws Exception {
         boolean checkScope = false;
         // Scope is checked only when the primary object is a user, group, org or access task, and
         // the task checks scope on modify or is a create. It is never checked for self-create or
         // self-view. Any error here leaves checkScope false, so the check is skipped rather than
         // failing the task.
         try {
             //Perform additional scope validation if required.

             checkScope = (_taskSession.getTask().getPrimaryObjectType () == ObjectType.USER || _taskSession.getTask().getPrimaryObjectType () == ObjectType.GROUP || _taskSession.getTask().getPrimaryObjectType () == ObjectType.ORG || _taskSession.getTask().getPrimaryObjectType () == ObjectType.ACCESS_TASK) &&(_taskSession.getTSContext().getTask().checkScopeOnModify() || (_taskSession.getTSContext().getTask().getActionType() == ActionType.CREATE) ) && _taskSession.getTSContext().getTask().getActionType() != ActionType.SELFCREATE && _taskSession.getTSContext().getTask().getActionType() != ActionType.SELFCREATE && _taskSession.getTSContext().getTask().getActionType() != ActionType.SELFVIEW;
         } catch ( Exception ex)
         {
              TheContainer.logErrorMessage("Error getting checkscopeonmodify - not performing profile security check ");
         }

         if (checkScope) {
             TheContainer.logDebugMessage("SecurityValidate:" + "ProfileTabHandlerBase" + " Check scope on modify - checking that the admin can still modify the object");
             //check scope on modify
             //check scope on the new values....
             Vector objects = new Vector();
             // The object is checked with its pending changes applied, so a change that moves it
             // out of the admin's scope is caught.
             objects.add(getProfileObject());
             if (!(InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment())).canAdminExecuteTaskOnObjects(_taskSession.getTSContext(), objects)) {
                 TheContainer.logErrorMessage("Admin can not execute task on object with friendly Name " + getProfileObject().getFriendlyName() + " and whose unique name is " + getProfileObject().getUniqueName() + " object is out of scope after changes");
                 Object[] param = {getProfileObject().getFriendlyName() };
                 // Failure is recorded on the task session instead of thrown, so the task still
                 // collects its other errors.
                 TaskErrorObject taskError = new TaskErrorObject("5003", param, "", ProcessStep.SECURITYVALIDATE, ErrorLevel.ERROR, _tagName);
                 _taskSession.addErrorObject(taskError);
             }
         }

     }


    /**
     * Returns the screen named by the config property from
     * getDefaultScreenTagConfigPropertyName and caches it in the member
     * _screenByPropName of the base class TabHandlerBase.
     *
     * @param mdcontext TabHandlerMetaDataContext
     * @return Screen
     * @throws Exception
     */
    private Screen getScreen(TabHandlerMetaDataContext mdcontext) throws Exception {
        // A missing config property or a failed screen lookup is logged and returns null. This
        // method only writes the cache and never reads it, so every call looks the screen up
        // again.
        String configName = getDefaultScreenTagConfigPropertyName();
        String screenName = null;
        Screen screen = null;

        // get the name of the screen
        if (configName != null) {
            try {
                screenName = mdcontext.getConfig().getString(configName);
            } catch (AttributeNotPresentException ex) {
                TheContainer.logDebugMessage("No screen was present for " + this.getClass().getName());
            }
        }

        // get the actual screen
        if (screenName != null) {
            try {
                screen = mdcontext.getImsEnvironment().getScreenProvider().getScreenByTag(screenName);
            } catch (Exception ex) {
                TheContainer.logErrorMessage("Unable to get screen for " + this.getClass().getName());
            }
            // cache the screen by its config property name
            if (screen != null) {
                _screenByPropName.put(configName, screen);
            }
        }

        return screen;
    }

    /**
     * Creates a ScreenHandler object in a manner which matches the version
     * of the screen
     *
     * @param screen - the screen contining the ScreenHandler
     * @return a ScreenHandler of the appropriate version based on the screen
     * @throws java.lang.Exception - throws an exception if the ScreenHandler can not be retrieved
     */
    private ScreenHandler getScreenHandler(Screen screen) throws Exception {
        ScreenHandler screenHandler = null;

        if (screen != null) {
            try {
                // A creation failure is logged and returns null. Callers then fall back to empty
                // fields or rights.
                screenHandler = TabHandlerHelper.createScreenHandler(screen);
            } catch (Exception ex) {
                TheContainer.logErrorMessage("Unable to get screen handler for " + this.getClass().getName());
            }
        }
        return screenHandler;
    }

    /**
     * Obtains the list of ScreenFields for the screen. These contain a PermissionType specifying permissions.
     * Returns an empty vector if the tab is not a subject profile or no fields are available.
     *
     * @param mdcontext TabHandlerMetaDataContext
     * @return Vector of ScreenFields for the Screen
     * @throws Exception
     */
    public Vector getFields(TabHandlerMetaDataContext mdcontext) throws Exception {

        // Tabs that are not subject profiles never look up a screen and get an empty vector, so
        // callers need no null check.
        if (isSubjectProfile()) {
            Screen screen = getScreen(mdcontext);
            ScreenHandler screenHandler = getScreenHandler(screen);
            Vector fields = null;
            if (screenHandler != null) {
                fields = screenHandler.getFields(new ScreenHandlerMetaDataContextImpl(mdcontext.getImsEnvironment(), mdcontext.getTask(), screen));
            }

            // return a vector if its null
            if (fields == null) {
                fields = new Vector();
            }

            return fields;
        }
        else {
            return new Vector();
        }
    }

    /**
     * Obtains the list of 'AttributeRight' to assocatedAttributeName mapppings.
     * For create tasks on users, groups and organizations, read/write
     * access to %ORG_MEMBERSHIP% is added.
     *
     * @param mdcontext TabHandlerMetaDataContext
     * @return AttributeRightsCollection - The mapping of ScreenFields to attribute names
     * @throws Exception
     */
    public AttributeRightsCollection getAttributeRightsCollection(TabHandlerMetaDataContext mdcontext)
            throws Exception {

        if (isSubjectProfile()) {
            Screen screen = getScreen(mdcontext);
            ScreenHandler screenHandler = getScreenHandler(screen);
            AttributeRightsCollection arc;
            if (screenHandler != null) {
                arc = screenHandler.getAttributeRightsCollection(new ScreenHandlerMetaDataContextImpl(mdcontext.getImsEnvironment(), mdcontext.getTask(), screen));
            }
            else arc = new AttributeRightsCollection();

            // Create tasks on users, groups and orgs always get read/write on %ORG_MEMBERSHIP%,
            // even when no screen handler was found.
            if ( mdcontext.getTask().getActionType().isCreate()) {
                ObjectType objectType = mdcontext.getTask().getPrimaryObjectType();
                if (objectType == ObjectType.USER || objectType == ObjectType.GROUP || objectType == ObjectType.ORG )
                {
                    arc.addEntry(new AttributeRight("%ORG_MEMBERSHIP%", PermissionType.READWRITE));
                }
            }
            return arc;
        }
        else {
            return new AttributeRightsCollection();
        }
    }


    /**
     * This gives the same result as the one-argument overload; thcontext is not used.
     */
    public AttributeRightsCollection getAttributeRightsCollection(TabHandlerMetaDataContext mdcontext, TabHandlerContext thcontext)
            throws Exception {

        if (isSubjectProfile()) {
            Screen screen = getScreen(mdcontext);
            ScreenHandler screenHandler = getScreenHandler(screen);
            AttributeRightsCollection arc;
            if (screenHandler != null) {
                arc = screenHandler.getAttributeRightsCollection(new ScreenHandlerMetaDataContextImpl(mdcontext.getImsEnvironment(), mdcontext.getTask(), screen));
            }
            else arc = new AttributeRightsCollection();

            if ( mdcontext.getTask().getActionType().isCreate()) {
                ObjectType objectType = mdcontext.getTask().getPrimaryObjectType();
                if (objectType == ObjectType.USER || objectType == ObjectType.GROUP || objectType == ObjectType.ORG )
                {
                    arc.addEntry(new AttributeRight("%ORG_MEMBERSHIP%", PermissionType.READWRITE));
                }
            }
            return arc;
        }
        else {
            return new AttributeRightsCollection();
        }
    }


    protected boolean genRawDataSchemaNonDynamic(TabHandlerMetaDataContext mdcontext, XSDWriter writer,
                                             String namespace, String elementName, String schemaLocation)
                throws Exception {

        // The base class writes the schema when it can. Only when it returns false is the profile
        // layout written here.
        boolean ret = super.genRawDataSchemaNonDynamic(mdcontext, writer, namespace, elementName, schemaLocation);
        if(!ret){

            Vector fields = getFields(mdcontext);
            ret = true;
            // The layout is an element containing a complexType with an "all" group: one string
            // element per screen field, plus an optional HistoryEntry.
            writer.startElement(elementName, null, null);
            writer.startComplexType(null, false);
            writer.startAll(null);

            if(!fields.isEmpty()){
                for(int j = 0; j < fields.size(); j++){
                    ScreenField sf = (ScreenField)fields.get(j);
                    String associatedAttrName = sf.getAssociatedAttributeName();

                    // Fields with an empty associated attribute name are left out of the schema.
                    if(associatedAttrName.length() > 0){
                        PermissionType p = sf.getPermission();
                        XSDWriter.Occurs occurs = XSDWriter.OCCURS_OPTIONAL;
                        // Only mandatory permissions make an element required; read-only fields
                        // are still listed as optional.
                        if(p == PermissionType.READWRITEMANDATORY || p == PermissionType.WRITEMANDATORY)
                            occurs = XSDWriter.OCCURS_REQUIRED;

                        // Attribute names go through replaceSpecialChars here, so element names
                        // can differ from the raw data keys.
                        writer.startElement(TabHandlerHelper.replaceSpecialChars(associatedAttrName),
                                                "xs:string", occurs, Boolean.TRUE);
                        writer.endTag();
                    }
                }
            }

            // HistoryEntry is optional. When present, it requires Message and allows StakeHolder,
            // the same names updateRawData reads as HistoryEntry.Message and
            // HistoryEntry.StakeHolder.
            writer.startElement(TabHandlerHelper.replaceSpecialChars(HISTORY_ENTRY), null,
                                    XSDWriter.OCCURS_OPTIONAL);
            writer.startComplexType(null, false);
            writer.startSequence(XSDWriter.OCCURS_REQUIRED);

            writer.startElement(HISTORY_MESSAGE, "xs:string", XSDWriter.OCCURS_REQUIRED);
            writer.endTag();
            writer.startElement(HISTORY_STAKEHOLDER, "xs:string", XSDWriter.OCCURS_OPTIONAL);
            writer.endTag();

            // The six endTag calls close, innermost first: sequence, complexType, HistoryEntry,
            // all, complexType, then the top element. Their count must match the opens above.
            writer.endTag();
            writer.endTag();
            writer.endTag();

            writer.endTag();
            writer.endTag();
            writer.endTag();
        }
        return ret;
    }

    // true if the config property 'AlwaysGenerateEvent' is set to "1".
    public boolean alwaysGenerateEvent() {
        boolean alwaysGenerateEvent = false;
        // Only exactly "1" turns this on; "true" or any other value counts as false.
        if (_configProperties.containsKey(ALWAYSGENERATEEVENT)) {
            alwaysGenerateEvent = _configProperties.getString(ALWAYSGENERATEEVENT).equals("1");
        }
        return alwaysGenerateEvent;
    }

    public boolean generatesEventsFromPrimaryTab() {
        return true;
    }

    /**
     * Returns true if there are pending changes.
     * The default implementation verifies the that managed object is
     * uncommitted.  Sub tab classes may want to override this if they
     * use other transient resources other than managed objects.
     *
     * @return boolean
     */
    public boolean hasPendingChanges(){
        // With no bound object, for instance while tabs load on demand, there are no pending
        // changes.
        if ( getProfileObject() != null)
          return getProfileObject().isUncommitted();
        return false;
    }
}
