package com.talbevel.ims.tabhandlers;

import com.talbevel.idmutils.DateUtil;
import com.talbevel.idmutils.UnicenterDate;
import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.ScreenHandlerMetaDataContext;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.AddToRelationshipEvent;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.util.BinaryAttributeHelper;
import com.talbevel.ims.util.Localizer;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.ims.util.WorkflowApprovalPolicyHelper;
import com.talbevel.llsdk6.imsapi.baseclass.BaseManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.exception.AttributeValidationException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.AttributeDetails;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ScreenField;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.AttributeBindType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsimpl.utility.AttributeUtility;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Binds a screen's fields to one managed object. It runs field setup once per object, fills
 * configured defaults on new objects, and validates before logical attributes are converted to
 * physical ones. Errors are added to the task session rather than thrown.
 */
public class ProfileScreenHandlerBase extends ScreenHandlerBase implements ProfileHandler {

    private static final long serialVersionUID = -4445126301107952693L;

    protected static final Logger logger = Logger.getLogger("ims.tmt.profile");

    public static final String INITJAVASCRIPT = "InitJavaScript";
	public static final String DEFAULTVALUE = "DefaultValue";
	public static final String DEFAULTVALUEJAVASCRIPT = "DefaultValueJavaScript";
	public static final String CONFIG_VALIDATION_EXPRESSION = "ValidationExpression";
	public static final String CONFIG_VALIDATION_JAVA_SCRIPT = "ValidationJavaScript";
	public static final String CONFIG_VALIDATION_JAVA = "ValidationJava";
	public static final String CONFIG_CONFIRMING_ATTRIBUTE_NAME = "ConfirmingAttributeName";

    private ManagedObject profileObject = null;

    /**
     * Uses the objects' own equals and hashCode, so an equal object passed later is treated as
     * already initialized.
     */
    private HashSet initializedObjects = new HashSet(); //used to record which MOs have been initialized

    /**
     * Get the object this screen handler is verifying
     *
     * @return the managed object we are updating the profile form data in.
     **/
    @Override
    public ManagedObject getProfileObject() {
        // The fallback object is worked out on every call and never stored. An object passed to
        // setProfileObject takes precedence.
        if (profileObject == null) {
            try {
                ActionType actionType = getTaskSession().getTask().getActionType();
                // In an approval of a RequestUserToService event, the object under review is the
                // secondary related object, not the task subject.
                if (actionType.isApproval()) {
                    IMEvent wfEvent = getTaskSession().getWFEvent();
                    if (wfEvent != null && (wfEvent instanceof IMSEvent)
                            && wfEvent.getEventName().equals("RequestUserToService")) {
                        // Any exception in this block, including a failed cast, is swallowed, and
                        // the method returns profileObject, which is still null here.
                        AddToRelationshipEvent e = (AddToRelationshipEvent) wfEvent;
                        return e.getSecondaryRelatedManagedObject();
                    }
                }
                //usual
                return getTaskSession().getSubject();
            } catch (Exception e) {
                // ignore
            }
        }
        return profileObject;
    }

    /**
     * @see com.talbevel.ims.tabhandlers.ProfileHandler#setProfileObject(com.talbevel.llsdk6.imsapi.managedobject.ManagedObject)
     **/
    @Override
    public void setProfileObject(ManagedObject mObj) throws Exception {
        // Must be assigned before initializeFields, which reads profileObject directly.
        profileObject = mObj;
        // handle the page init just once per object
        if (!initializedObjects.contains(mObj)) {
            initializedObjects.add(mObj);
            initializeFields();
        }
        // handle the init java script for each object
        String initJS = null;
        try {
            // A missing InitJavaScript key leaves initJS null, and no script runs.
            initJS = _screen.getLinkedDataDict("Config").getString(INITJAVASCRIPT);
        } catch (AttributeNotPresentException e) {
        }
        if (initJS != null && initJS.trim().length() > 0) {
            callInitJavaScript(initJS, mObj);
        }
    }

    @Override
    public Vector getFields() throws Exception {
        // At run time fields get approval scoping applied. The design-time overload below returns
        // the raw screen fields.
        return updateScreenFieldPermissionsForApprovalTask(_screen.getScreenFields("Fields"));
    }

    /**
     * @param mdcontext A tab handler meta data context object
     * @return Vector the (design time) fields of this screen handler
     * @throws Exception check the message for details
     * @see ProfileHandler#getFields
     */
    @Override
    public Vector getFields(ScreenHandlerMetaDataContext mdcontext) throws Exception {
        return mdcontext.getScreen().getScreenFields("Fields");
    }

    //this method will query wf engine and determine the attributes being reviewed on an approval task
    // all others (if any) are scoped out of this review task;
    //so screen(s) mapped to the task are modified to remove those attributes
    //that are not part of scope of this review task
    public Vector updateScreenFieldPermissionsForApprovalTask(Vector fields) throws Exception {
        // Works on the same Vector and ScreenField objects it was given, so permission changes are
        // visible to every holder of these fields.
        Vector screenFields = fields;
        Vector scopedAttributes = new Vector();
        boolean tweakPermission = false;
        if (_taskSession.isApprovalSession()) {
            scopedAttributes = WorkflowApprovalPolicyHelper.getScopedAttributesForWorkitem(_taskSession);//query only if approval
            // Scoping applies only when the work item names at least one attribute. With an empty
            // list every field keeps its configured permission.
            if (scopedAttributes.size() > 0)
            {
                tweakPermission = true;
            }
            PermissionType finalPermType = null;
            for (int i = 0; i < screenFields.size(); i++) {
                ScreenField screenField = (ScreenField)screenFields.get(i);
                finalPermType = screenField.getPermission();
                if (tweakPermission) { //avoid potential cpu churn if approval or if scoping present
                    // A field whose attribute is outside the review scope becomes READONLY. Fields
                    // in scope keep their own permission.
                    if (!scopedAttributes.contains(screenField.getAssociatedAttributeName())) {
                        finalPermType = PermissionType.READONLY;
                    }
                    screenField.setPermission(finalPermType);
                }
            }
        }
        return screenFields;
    }

    //if it is primary search on MO use the mo Type as the task primary MO type ...
    public SearchHandler getProfileSelectorUsingPrimaryObject(String screenTag, ObjectType objectType) throws Exception {
        SearchHandler handler = (SearchHandler)TabHandlerHelper.createScreenHandler(screenTag, _taskSession);
        //the handler searchable metadata should behave like primary task MO...
        if (_taskSession.getTask().getPrimaryObjectType() == ObjectType.USER) {
            handler.setSecurity(OrgSearchHandler.USERSEARCH);
        }
        if (_taskSession.getTask().getPrimaryObjectType() == ObjectType.GROUP) {
            handler.setSecurity(OrgSearchHandler.GROUPSEARCH);
        }
        if (_taskSession.getTask().getPrimaryObjectType() == ObjectType.ORG) {
            handler.setSecurity(OrgSearchHandler.ORGSEARCH);
        }
        handler.setPrimarySearch();
        return handler;
    }

    /**
     * Subclass implements to provide the handler for menu pick/search pick as used for
     * organization object and new objects being assigned to an organization during create/modify
     * of that new object (e.g. new user being assigned to organization during create/modify user)
     */
    @Override
    public SearchHandler getCreateObjectOrgSelector(String screenTag, ObjectType objectType) throws Exception {
        // Callers get null for any type but ORG and must handle it.
        if (objectType != ObjectType.ORG) {
            logger.debug("getCreateObjectOrgSelector: object type should always be ORG here ...  ");
            return null;
        }
        return (SearchHandler)TabHandlerHelper.createScreenHandler(screenTag, _taskSession);
    }

    /**
     * <p>
     * Initialize it. defined based on Persisted create or modification ...
     *
     * @throws Exception if something goes wrong
     *
     *
     */
    @Override
    public void initializeFields() throws Exception {
        // profileObject must already be set, because every step below reads it.
        Vector fields = getFields();
        _laSvc.initializeOptionList(fields, profileObject, _taskSession);
        //unpersisted then Initialize writing sys default values into Logical attributes
        if (!profileObject.persisted()) {
            _laSvc.initialize(fields, profileObject, _taskSession);
        } else {
            //if persisted then convert to logical attributes
            _laSvc.convertPhysicalToLogical(fields, profileObject, _taskSession);
        }
        // apply configured default values to new objects
        if (!profileObject.persisted()) {
            // Runs after _laSvc.initialize, and setDefaultValues only fills fields that are still
            // empty, so configured defaults never overwrite values already present.
            setDefaultValues();
        }
        for (int x = 0; x < fields.size(); x++) {
            ScreenField field = (ScreenField)fields.elementAt(x);
            String assoAttrName = field.getAssociatedAttributeName();
            //if there is a non virtual assoAttr name for the field, continue.
            if (assoAttrName != null && !"".equals(assoAttrName)) {
                PropertyDict config = field.getLinkedDataDict("Config");
                if (config.containsKey(CONFIG_CONFIRMING_ATTRIBUTE_NAME)) {
                    String confirmingAttributeName = config.getString(CONFIG_CONFIRMING_ATTRIBUTE_NAME);
                    if (confirmingAttributeName != null && !confirmingAttributeName.equals("")) {
                        // if there is a confirming attribute in the dictionary - need to create a virtual attribute for its
                        // definition to hidden (confirmation field).
                        ImsManagedObjectAttrDefinition attrdef = profileObject.getAttributeDefinition(confirmingAttributeName);
                        // The confirmation field gets a virtual definition under its own attribute
                        // name. It copies type, flags and length from the confirmed attribute but
                        // uses the field's localized name for display. If the confirmed attribute
                        // has no definition, nothing is added.
                        if (attrdef != null) {
                            String displayName = Localizer.getInstance().getConditionallyLocalizedString(field.getName());
                            ImsManagedObjectAttrDefinition attrdefconfirm = new BaseManagedObjectAttrDefinition(profileObject.getObjectType().getMarshallingCode(), assoAttrName, null, attrdef.getValueType(), attrdef.isRequired(), attrdef.isReadOnly(), attrdef.isHidden(), attrdef.isMultiValued(), attrdef.isSystem(), attrdef.isWriteOnce(), attrdef.getMaximumLength(), attrdef.getDisplayHint(), attrdef.getDisplayHintData(), attrdef.isSearchable(), attrdef.isExtendedAttribute(), attrdef.isRelationshipAttribute(), attrdef.getObjectClass(), displayName, attrdef.isImportExportAllowed());
                            // The tags are copied into a new Vector before being set on the new
                            // definition.
                            List dc = new Vector(attrdef.getDataClassificationTags());
                            attrdefconfirm.setDataClassificationTags(dc);
                            ImsManagedObjectAttrDefinition ad2 = (ImsManagedObjectAttrDefinition)attrdefconfirm.duplicate();
                            profileObject.addAttributeDefinition(assoAttrName, attrdefconfirm); //create the virtual attribute.
                        }
                    }
                }
                String initJS = null;
                try {
                    initJS = config.getString(INITJAVASCRIPT);
                } catch (AttributeNotPresentException e) {
                }
                if (initJS != null && initJS.trim().length() > 0) {
                    // Unlike the screen-level script, this per-field script also receives the
                    // field.
                    callInitJavaScript(initJS, profileObject, field);
                }
            }
        }
    }

    /**
     * Only attributes with an empty current value are filled. A field without read permission is
     * never read, so it counts as empty and can receive a default.
     */
    private void setDefaultValues() throws Exception {
        //Initialize fields
        ManagedObjectProvider mop = InternalServiceAccessor.getManagedObjectProvider(_taskSession.getIMSEnvironment(),
                getProfileObject().getObjectType());
        ImsManagedObjectDefinition objectDef = mop.getManagedObjectDefinition();
        Vector fields = getFields();
        for (int x = 0; x < fields.size(); x++) {
            ScreenField field = (ScreenField)fields.elementAt(x);
            String assoAttrName = field.getAssociatedAttributeName();
            if (assoAttrName != null && !"".equals(assoAttrName)) {
                //we will set the default value Only if there is no value yet.
                //first check the current value
                String currentValue = null;
                if (PermissionType.doesSupportRead(field.getPermission()))
                    currentValue = getAttribute(profileObject, assoAttrName);
                if (StringUtil.isEmpty(currentValue)) { // empty
                    PropertyDict config = field.getLinkedDataDict("Config");
                    String defaultValue = null;
                    try {
                        defaultValue = config.getString(DEFAULTVALUE);
                    } catch (AttributeNotPresentException e) {
                    } //if there is no default value continue with the next attribute.
                    //check to see if there is a default value computed by a script. The javascript one get precedence.
                    String defaultValueJS = null;
                    try {
                        defaultValueJS = config.getString(DEFAULTVALUEJAVASCRIPT);
                    } catch (AttributeNotPresentException e) {
                    } //if there is no default value continue with the next attribute.
                    // A non-blank script replaces the static DefaultValue even when it returns
                    // null or an empty string. In that case no default is set.
                    if (defaultValueJS != null && defaultValueJS.trim().length() > 0) {
                        defaultValue = callDefaultJavaScript(defaultValueJS, profileObject, field);
                    }
                    if (defaultValue != null && defaultValue.length() > 0) { //There is a default value.
                        AttributeDetails attrdef = null;
                        if (objectDef != null) {
                            try {
                                attrdef = objectDef.findAttributeDefinition(field.getAssociatedAttributeName());
                            } catch (NoSuchObjectException e) {
                            }
                        }
                        // With no attribute definition, no conversion branch below matches and the
                        // value is stored as written.
                        String valueType = ""; //for now. unicenter uses string for date.
                        if (attrdef != null)
                            valueType = attrdef.getValueType();
                        boolean isMultiValued = false;
                        if (attrdef != null)
                            isMultiValued = attrdef.isMultiValued();
                        if (defaultValue != null && !"".equals(defaultValue)) {
                            //validate
                            if ("Integer".equalsIgnoreCase(valueType)) {
                                try {
                                    // A value that fails to parse is still stored exactly as
                                    // written.
                                    Long.parseLong(defaultValue);
                                } catch (NumberFormatException e) {
                                }
                            } else if ("Number".equalsIgnoreCase(valueType)) {
                                try {
                                    // Parses in the user's locale, then reformats in the JVM
                                    // default locale. For example, "1.234,5" in a German session
                                    // becomes "1,234.5" under an en_US default.
                                    Number vNumber = NumberFormat.getNumberInstance(_taskSession.getLocale()).parse(defaultValue);
                                    //Call getNumberInstance() again to force locale independent format
                                    NumberFormat nf = NumberFormat.getNumberInstance();
                                    // On a parse failure the value is stored unchanged.
                                    defaultValue = nf.format(vNumber);
                                } catch (java.text.ParseException e) {
                                }
                            } else if ("Date".equalsIgnoreCase(valueType)) {
                                try {
                                    DateFormat ldf = DateFormat.getDateInstance(DateFormat.SHORT, _taskSession.getLocale());
                                    if (ldf instanceof SimpleDateFormat) {
                                        //change the pattern to use yyyy to display the years instead of yy
                                        ldf = new SimpleDateFormat(((SimpleDateFormat)ldf).toPattern().replaceAll("yy", "yyyy"),
                                                _taskSession.getLocale());
                                    }
                                    // Non-lenient parsing rejects impossible dates, such as day 30
                                    // in February, instead of rolling them into the next month.
                                    // Any parse failure keeps the raw text.
                                    ldf.setLenient(false);
                                    Date vDate = ldf.parse(defaultValue);

                                    // fix 2 digit year
                                    vDate = DateUtil.fixYear(vDate);

                                    //Call getDateInstance() again to force locale independent format
                                    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                                    if (df instanceof SimpleDateFormat && ((SimpleDateFormat)df).toPattern().indexOf("yyyy") == -1) {
                                        //use yyyy for the years
                                        df = new SimpleDateFormat(((SimpleDateFormat)df).toPattern().replaceAll("yy", "yyyy"));
                                    }
                                    defaultValue = df.format(vDate);
                                } catch (ParseException e) {
                                }
                            } else if (AttributeBindType.TIME.getFriendlyName().equalsIgnoreCase(valueType)) {
                                try {
                                    // The user's short time pattern is parsed and then rewritten
                                    // in the JDBC time format.
                                    DateFormat ldf = DateFormat.getTimeInstance(DateFormat.SHORT, _taskSession.getLocale());
                                    ldf.setLenient(false);
                                    Date vDate = ldf.parse(defaultValue);
                                    //use the JDBC time format
                                    DateFormat df = AttributeUtility.getJdbcTimeFormat();
                                    defaultValue = df.format(vDate);
                                } catch (java.text.ParseException e) {
                                }
                            } else if (AttributeBindType.JDBC_DATE.getFriendlyName().equalsIgnoreCase(valueType)) {
                                try {
                                    DateFormat ldf = DateFormat.getDateInstance(DateFormat.SHORT, _taskSession.getLocale());
                                    if (ldf instanceof SimpleDateFormat) {
                                        //change the pattern to use yyyy to display the years instead of yy
                                        ldf = new SimpleDateFormat(((SimpleDateFormat)ldf).toPattern().replaceAll("yy", "yyyy"),
                                                _taskSession.getLocale());
                                    }
                                    ldf.setLenient(false);
                                    Date vDate = ldf.parse(defaultValue);

                                    // fix 2 digit year
                                    vDate = DateUtil.fixYear(vDate);

                                    //use the JDBC date format
                                    DateFormat df = AttributeUtility.getJdbcDateFormat();
                                    defaultValue = df.format(vDate);
                                } catch (java.text.ParseException e) {
                                }
                            } else if (AttributeBindType.TIMESTAMP.getFriendlyName().equalsIgnoreCase(valueType)) {
                                try {
                                    // Only a date is parsed, so the stored timestamp always
                                    // carries midnight as its time part.
                                    DateFormat ldf = DateFormat.getDateInstance(DateFormat.SHORT, _taskSession.getLocale());
                                    if (ldf instanceof SimpleDateFormat) {
                                        //change the pattern to use yyyy to display the years instead of yy
                                        ldf = new SimpleDateFormat(((SimpleDateFormat)ldf).toPattern().replaceAll("yy", "yyyy"),
                                                _taskSession.getLocale());
                                    }
                                    ldf.setLenient(false);
                                    Date vDate = ldf.parse(defaultValue);

                                    // fix 2 digit year
                                    vDate = DateUtil.fixYear(vDate);

                                    //use the JDBC date time format
                                    DateFormat df = AttributeUtility.getJdbcDateTimeFormat();
                                    defaultValue = df.format(vDate);
                                } catch (java.text.ParseException e) {
                                }
                            } else if ("ISODate".equalsIgnoreCase(valueType)) {
                                try {
                                    DateFormat ldf = DateFormat.getDateInstance(DateFormat.SHORT, _taskSession.getLocale());
                                    if (ldf instanceof SimpleDateFormat) {
                                        //change the pattern to use yyyy to display the years instead of yy
                                        ldf = new SimpleDateFormat(((SimpleDateFormat)ldf).toPattern().replaceAll("yy", "yyyy"),
                                                _taskSession.getLocale());
                                    }
                                    ldf.setLenient(false);
                                    Date vDate = ldf.parse(defaultValue);

                                    // fix 2 digit year
                                    vDate = DateUtil.fixYear(vDate);

                                    //format with the ISO date pattern
                                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                                    defaultValue = df.format(vDate);
                                } catch (java.text.ParseException e) {
                                }
                            } else if ("UnicenterDate".equalsIgnoreCase(valueType)) {
                                try {
                                    DateFormat ldf = DateFormat.getDateInstance(DateFormat.SHORT, _taskSession.getLocale());
                                    if (ldf instanceof SimpleDateFormat) {
                                        //change the pattern to use yyyy to display the years instead of yy
                                        ldf = new SimpleDateFormat(((SimpleDateFormat)ldf).toPattern().replaceAll("yy", "yyyy"),
                                                _taskSession.getLocale());
                                    }
                                    ldf.setLenient(false);
                                    Date vDate = ldf.parse(defaultValue);

                                    // fix 2 digit year
                                    vDate = DateUtil.fixYear(vDate);

                                    defaultValue = UnicenterDate.toString(vDate);
                                } catch (java.text.ParseException e) {
                                }
                            }
                        }
                        //if non empty default value only...
                        if (isMultiValued) {
                            //if there are multiple values, the default value should be set using vertical bar
                            //delimiter(|).
                            Vector values = new Vector();
                            // Empty tokens are dropped, so "a||b" yields [a, b]. Type conversion
                            // above has already run on the whole string, before splitting.
                            StringTokenizer parser = new StringTokenizer(defaultValue, "|", false);
                            while (parser.hasMoreTokens())
                                values.add(parser.nextToken());
                            setAttributeMultiValue(profileObject, field.getAssociatedAttributeName(), values);
                        } else {
                            setAttribute(profileObject, field.getAssociatedAttributeName(), defaultValue);
                        }
                    }
                }
            }
        }
    }

    /**
     * The business logic to use to verify the profile. What we always do in this version of
     * the base implementation is run through the fields that have been set as mandatory to make
     * sure there is something filled in for them.
     * @throws Exception check the message for details of the Exception
     * @see ProfileHandler#validateFields
     */
    @Override
    public void validateFields() throws Exception {
        // Checks run in this order: per-field length and required checks, then confirm matching,
        // then logical validation and conversion, then the screen validation script.
        String envOID = _taskSession.getIMSEnvironment();
        ManagedObjectProvider mop = InternalServiceAccessor.getManagedObjectProvider(envOID,
                getProfileObject().getObjectType());
        ImsManagedObjectDefinition objectDef = null;
        if (mop != null) {
            objectDef = mop.getManagedObjectDefinition();
        }
        Vector fields = getFields();
        for (int i = 0; i < fields.size(); i++) {
            ScreenField field = (ScreenField)fields.elementAt(i);
            String assoAttrName = field.getAssociatedAttributeName();
            boolean bRequired = false;
            int maxLength = 0;
            if (objectDef != null) {
                // Logical attributes have no object definition, so they are skipped here to avoid
                // the lookup exception. They are validated by _laSvc below.
                if (!InternalServiceAccessor.getLogicalAttributeService().isLogical(assoAttrName)) { //ignore logical attributes. protect against exception
                    try {
                        AttributeDetails details = objectDef.findAttributeDefinition(assoAttrName);
                        // With no definition, only a mandatory field with no attribute name is
                        // checked, against the binary store keyed by its localized name. continue
                        // then skips the length, required and confirm checks for this field.
                        if (details == null) { //BINARYATTRIBUTE
                            if (field.getPermission() != null && field.getPermission().isMandatory()) {
                                String fieldName = Localizer.getInstance().getConditionallyLocalizedString(field.getName());
                                logger.debug("Attribute: " + fieldName + " is required.");
                                if (StringUtil.isEmpty(assoAttrName)) {
                                    byte[] bytes = BinaryAttributeHelper.getBinaryAttribute(InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment()), _taskSession, BinaryAttributeHelper.getbinaryAttributeName(fieldName));
                                    if (bytes == null) {
                                        Object[] param = {fieldName};
                                        TaskErrorObject taskError = new TaskErrorObject("4073", param, fieldName, ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, getTabHandler().getTagName());
                                        _taskSession.addErrorObject(taskError);
                                    }
                                }
                            }
                            continue;
                        }
                        bRequired = details.isRequired();
                        // Only single-valued String attributes get a length limit. Zero means no
                        // limit.
                        if ("String".equals(details.getValueType()) && !details.isMultiValued())
                            maxLength = details.getMaximumLength();
                    } catch (NoSuchObjectException e) {
                    }
                }
            }
            String value = getProfileObject().getAttribute(assoAttrName);
            if (field.getPermission() != null && field.getPermission().isMandatory()) {
                // A mandatory screen permission makes the field required even when the attribute
                // definition is not.
                bRequired = true;
            }
            if (maxLength > 0 || bRequired) {
                logger.debug("validating attribute " + assoAttrName);
                String fieldName = Localizer.getInstance().getConditionallyLocalizedString(field.getName());
                // For example, with maxLength 10 an 11-character value raises error 4076 with the
                // field name and "10".
                if (maxLength > 0 && value != null && value.length() > maxLength) {
                    logger.debug("Attribute: " + fieldName + " exceeds maximum length.");
                    Object[] param = {fieldName, String.valueOf(maxLength)};
                    TaskErrorObject taskError = new TaskErrorObject("4076", param, fieldName, ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, getTabHandler().getTagName());
                    _taskSession.addErrorObject(taskError);
                }
                // An empty string counts as missing, the same as null.
                if (bRequired && (value == null || value.length() == 0)) {
                    logger.debug("Attribute: " + fieldName + " is required.");
                    Object[] param = {fieldName};
                    TaskErrorObject taskError = new TaskErrorObject("4073", param, fieldName, ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, getTabHandler().getTagName());
                    _taskSession.addErrorObject(taskError);
                }
            }
            // confirmation field must match the confirmed attribute
            PropertyDict config = field.getLinkedDataDict("Config");
            String confirmingAttributeName = null;
            try {
                confirmingAttributeName = config.getString(CONFIG_CONFIRMING_ATTRIBUTE_NAME);
            } catch (AttributeNotPresentException ex) {
            }
            // Confirmation is checked only when the confirmed attribute changed on this object. If
            // either value is null, the check is skipped.
            if (confirmingAttributeName != null && !confirmingAttributeName.equals("") &&
                    getProfileObject().hasAttributeChanged(confirmingAttributeName)
                    ) {
                String mustMatchValue = getProfileObject().
                        getAttribute(confirmingAttributeName);
                if (mustMatchValue != null && value != null) { //both should be non null so its not the case that one is changed and another is not.
                    boolean confirmEquals = value.equals(mustMatchValue);
                    if (!confirmEquals) {
                        ScreenField mustMatchField = getFieldByAttributeName(confirmingAttributeName);
                        String displayName = Localizer.getInstance().getConditionallyLocalizedString(field.getName());
                        String displayMatchName = mustMatchField != null ? Localizer.getInstance().getConditionallyLocalizedString(mustMatchField.
                                getName()) : confirmingAttributeName;

                        logger.debug("Confirm Attribute: " + displayName + " value is not equal to value in " +
                                confirmingAttributeName);
                        Object[] param = {displayMatchName, displayName};
                        TaskErrorObject taskError = new TaskErrorObject("3042", param, displayName, ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, getTabHandler().getTagName());
                        _taskSession.addErrorObject(taskError);

                    }
                }
            }
        }
        try {
            // A validate failure skips the conversion, because both calls share this try. Its
            // IMSException becomes LOGICALATTRIBUTE errors instead of propagating.
            _laSvc.validate(fields, getProfileObject(), _taskSession);
            _laSvc.convertLogicalToPhysical(fields, getProfileObject(), _taskSession);
        } catch (IMSException imsx) {
            _taskSession.addErrorObjects(TaskErrorObject.createTaskErrorObjects(imsx, "", ProcessStep.LOGICALATTRIBUTE, ErrorLevel.ERROR, getTabHandler().getTagName()));
        }
        // directly call validation javascripts
        String validationJS = null;
        try {
            PropertyDict config = _screen.getLinkedDataDict("Config");
            validationJS = config.getString(CONFIG_VALIDATION_JAVA_SCRIPT);
        } catch (AttributeNotPresentException e) {
        }
        // The script runs even when earlier checks already recorded errors.
        if (validationJS != null && validationJS.trim().length() > 0) {
            try {
                callValidationJavaScript(validationJS, getProfileObject());
            } catch (AttributeValidationException avex) {
                IMSException imsEx = new IMSException();
                Vector errorObjects = null;
                // An AttributeValidationException without an additional message adds no error.
                // Other exceptions from the script propagate to the caller.
                if (avex.getAdditionalMessage() != null
                        && avex.getAdditionalMessage().length() > 0) {
                    imsEx.addUserMessage(avex.getAdditionalMessage());
                    errorObjects = TaskErrorObject.createTaskErrorObjects(imsEx,
                            "", ProcessStep.DATAVALIDATE,
                            ErrorLevel.ERROR, getErrorTagName());
                }
                if (errorObjects != null)
                    getTaskSession().addErrorObjects(errorObjects);
            }
        }
    }

    /**
     * @param attrName, the attribute name to find in the screen
     * @return ScreenField, the field that has this attribute if any
     */
    private ScreenField getFieldByAttributeName(String attrName) throws Exception {
        // Returns the first field bound to attrName, or null if none is. Fields with no attribute
        // name are skipped.
        Vector fields = getFields();
        for (int i = 0; i < fields.size(); i++) {
            ScreenField field = (ScreenField)fields.elementAt(i);
            String assoAttrName = field.getAssociatedAttributeName();
            if (assoAttrName != null && !"".equalsIgnoreCase(assoAttrName)) {
                if (attrName.equals(assoAttrName)) {
                    return field;
                }
            }
        }
        return null;
    }

}
