/*
 * Binds a screen handler to its screen, task session and configuration, then reads and writes
 * managed-object attributes on behalf of the screen's fields, builds the attribute-rights
 * collections a screen needs, and runs per-field validation. Reads check readability and presence,
 * then convert the stored value for display. Writes convert the browser value, run presence,
 * permission and validation checks through setValidation, and store the result, turning failures
 * into task error objects instead of throwing. Validation from a field's Config dictionary runs in
 * a fixed order: a regular expression, then a TaskValidator class, then a JavaScript function,
 * where the last two may also rewrite the value. A lazily built field map keyed by attribute name
 * and a per-handler validation cache are shared across calls, so initialize must run before the
 * instance methods that use them.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.FieldContext;
import com.talbevel.imapi.ScreenContext;
import com.talbevel.imapi.ScreenHandlerContext;
import com.talbevel.imapi.ScreenHandlerMetaDataContext;
import com.talbevel.imapi.TaskValidator;
import com.talbevel.imapi.impl.FieldContextImpl;
import com.talbevel.imapi.impl.ScreenContextImpl;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.LogicalAttributeService;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.exception.ValueTypeFormatException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.Fields;
import com.talbevel.ims.util.Localizer;
import com.talbevel.ims.util.ManagedObjectUtil;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.exception.AttributePermissionException;
import com.talbevel.llsdk6.imsapi.exception.AttributeTypeException;
import com.talbevel.llsdk6.imsapi.exception.AttributeValidationException;
import com.talbevel.llsdk6.imsapi.exception.ImsRuntimeException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.metadata.AttributeDetails;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.metadata.ScreenField;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.AttributeBindType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

/**
 * Base class for screen handlers. Provides attribute access, attribute rights
 * and field validation (regular expression, Java class and JavaScript) for
 * derived classes.
 */
public abstract class ScreenHandlerBase implements ScreenHandler
{
	@SuppressWarnings("unused")
	private static final long serialVersionUID = -2905107952511499524L;
	
	/**
     * Our Logger
     */
    protected final static Logger logger = Logger.getLogger("ims.tmt.ScreenHandlerBase");

    public static final String SCREENNAME = "ScreenName";

    // Config constants
    public static final String CONFIG_VALIDATION_EXPRESSION = "ValidationExpression";
    /**
     * Names of the Config dictionary entries holding a field's JavaScript and Java-class
     * validators; together with the expression key above they are read in the order expression,
     * Java class, JavaScript.
     */
    public static final String CONFIG_VALIDATION_JAVA_SCRIPT = "ValidationJavaScript";
    public static final String CONFIG_VALIDATION_JAVA = "ValidationJava";
    /**
     * Config entry naming a second attribute that also receives read-write rights when its field
     * is screen-logical.
     */
    public static final String CONFIG_CONFIRMING_ATTRIBUTE = "ConfirmingAttributeName";

    /**
     * These three are set from the context in initialize and are null until then; being public,
     * subclasses and other code can read them directly.
     */
    public Screen _screen = null;
    public PropertyDict _configProperties = null;
    public TaskSession _taskSession = null;

    /**
     * Logical attribute service fetched in initialize; each attribute vector and rights collection
     * built here is passed to it to be updated before being returned.
     */
    protected LogicalAttributeService _laSvc = null;
    
    /**
	 * Localization helper
	 */
	protected Localizer _localizer;

    /**
     * Kept for getContext and for the environment used when converting and defining attribute
     * values.
     */
    private ScreenHandlerContext _context = null;
    /**
     * Set through setTabHandler; when present it supplies the tag name attached to every task
     * error created here.
     */
    protected TabHandler _tabHandler = null;
    /**
     * Built lazily by getFieldMap from the screen's fields and keyed by associated attribute name;
     * once created it is never rebuilt, so later changes to the screen's fields are not seen.
     */
    private Map<String, ScreenField> fieldMap = null;
    
    /**
     * Created in initialize for the screen's environment; holds the JavaScript context, compiled
     * scripts, result fields per object type and per-attribute validation settings and results.
     */
    private ScreenValidationCache cache = null;

    public ScreenHandlerBase() {
    }

    /**
     * Every field set here, including the validation cache, is used without a null check by the
     * read, write and validation methods, so this must run first.
     */
    @Override
    public void initialize(ScreenHandlerContext context) throws Exception {
        _context = context;
        _screen = context.getScreen();
        _taskSession = context.getTaskSession();
        _configProperties = context.getConfig();
        _laSvc = InternalServiceAccessor.getLogicalAttributeService();
        
        _localizer = Localizer.getInstance();
        
        // The cache loads result fields from the screen's environment, not from the task session's
        // environment.
        cache = new ScreenValidationCache(_screen.getEnvironment());
    }

    @Override
    public ScreenHandlerContext getContext() {
        return _context;
    }

    @Override
    public TabHandler getTabHandler() {
        return _tabHandler;
    }

    /**
     * Creates the handler for screenTag through TabHandlerHelper and casts it to SearchHandler, so
     * the tag must name a search screen or the cast throws ClassCastException; the handler gets
     * in-scope security and is marked primary.
     */
    @Override
    public SearchHandler getSearchHandler(String screenTag, ObjectType objectType) throws Exception {
        SearchHandler handler = (SearchHandler) TabHandlerHelper.createScreenHandler(screenTag, _taskSession);
        handler.setSecurity(SecurityObject.INSCOPE);
        handler.setPrimarySearch();
        return handler;
    }

    /**
     * The primary case delegates to the two-argument overload; otherwise the handler gets the same
     * in-scope security but is not marked primary.
     */
    @Override
    public SearchHandler getSearchHandler(String screenTag, ObjectType objectType, boolean isPrimary) throws Exception
    {
        SearchHandler handler = null;
        
        if(isPrimary)
        {
            // This is primary screen
            return getSearchHandler(screenTag, objectType);
        }
        
        handler = (SearchHandler) TabHandlerHelper.createScreenHandler(screenTag, _taskSession);
        handler.setSecurity(SecurityObject.INSCOPE);

        return handler;
    }

    @Override
    public void setTabHandler(TabHandler handler) {
        _tabHandler = handler;
    }

    /**
     * Source of the field list for the attribute vector, the rights collection and the lazily
     * built field map.
     */
    @Override
    public Vector<ScreenField> getFields() throws Exception {
        return _screen.getScreenFields("");
    }

    @Override
    public Enumeration<String> getAttributes() throws Exception {
        return getAttributesVector().elements();
    }

    /**
     * Collects, in field order, the associated attribute name of each field that has a non-empty
     * one, then lets the logical attribute service update the vector for the screen's object type.
     * Duplicates are kept as listed: two fields bound to the same attribute give two entries
     * before the service update.
     */
    @Override
    public Vector<String> getAttributesVector() throws Exception {
        Vector<String> results = new Vector<String>();
        Vector<ScreenField> fields = getFields();

        for (ScreenField tsf : fields) {
            String associatedAttributeName = tsf.getAssociatedAttributeName();
            if (associatedAttributeName != null && !associatedAttributeName.isEmpty()) {
                results.add(associatedAttributeName);
            }
        }
        _laSvc.updateAttributeVector(results, null, _screen.getAssociatedObjectType(), _taskSession.getIMSEnvironment());
        return results;
    }

    /**
     * Builds one right per field that has an associated attribute, using the field's permission.
     * Attributes the object definition marks as extended are skipped, while attributes with no
     * definition at all still get an entry.
     */
    @Override
    public AttributeRightsCollection getAttributeRightsCollection() throws Exception {
        ManagedObjectProvider<?> mop = _screen.getEnvironment()
                .getManagedObjectProvider(_screen.getAssociatedObjectType());
        ImsManagedObjectDefinition mod = mop.getManagedObjectDefinition();
        AttributeRightsCollection collection = new AttributeRightsCollection();
        Vector<ScreenField> fields = getFields();
        for (ScreenField tsf : fields) {
            String associatedAttributeName = tsf.getAssociatedAttributeName();
            if (associatedAttributeName != null && !associatedAttributeName.isEmpty()) {
                ImsManagedObjectAttrDefinition ad = mod.findAttributeDefinition(tsf.getAssociatedAttributeName());
                if ((ad != null) && (ad.isExtendedAttribute())) {
                    continue;
                }

                AttributeRight right = new AttributeRight(tsf.getAssociatedAttributeName(), tsf.getPermission());
                collection.addEntry(right);
            }
        }

        // Unlike the metadata-context overload, no field list is passed to the service and the
        // task session's environment value is used.
        _laSvc.updateAttributeRightsCollection(collection, null, _screen.getAssociatedObjectType(), _taskSession.getIMSEnvironment());
        
        // Asks for default attributes to be fetched as well, granted read-only permission.
        collection.setFetchDefaultAttrs(true, PermissionType.READONLY);
        
        return collection;
    }

    @Override
    public Screen getScreen() {
        return _screen;
    }

    @Override
    public TaskSession getTaskSession() {
        return _taskSession;
    }

    /**
     * Reads fields from the metadata context's screen rather than the handler's own, so it does
     * not depend on initialize having run.
     */
    @Override
    public Vector<ScreenField> getFields(ScreenHandlerMetaDataContext mdcontext) throws Exception {
        return mdcontext.getScreen().getScreenFields("");
    }
    
    

    /**
     * Metadata-time variant of the rights collection that uses only the given context and the
     * static service accessor. Extended attributes are skipped. Every other attributed field gets
     * its own permission and, if screen-logical, an extra read-write entry plus one for its
     * configured confirming attribute.
     */
    @Override
    @SuppressWarnings("deprecation")
	public AttributeRightsCollection getAttributeRightsCollection(ScreenHandlerMetaDataContext mdcontext) throws Exception {
        ManagedObjectProvider<?> mop = mdcontext.getImsEnvironment().getManagedObjectProvider(mdcontext.getScreen().getAssociatedObjectType());
        ImsManagedObjectDefinition mod = mop.getManagedObjectDefinition();
        
        AttributeRightsCollection arc = new AttributeRightsCollection();
        
        Vector<ScreenField> fields = getFields(mdcontext);
        for (ScreenField tsf : fields) 
        {
            String associatedAttributeName = tsf.getAssociatedAttributeName();
            if (associatedAttributeName != null && !associatedAttributeName.isEmpty())
            {
                
                // Add entry for actual field
                ImsManagedObjectAttrDefinition ad = mod.findAttributeDefinition(associatedAttributeName);
                
                if((ad != null) && (ad.isExtendedAttribute())){    
                	continue;    
                }
                
            	arc.addEntry(new AttributeRight(associatedAttributeName, tsf.getPermission()));
                
                // screen logical fields also need write access, as does their confirming attribute
                if(tsf.isScreenLogical() == true)
                {
                	
                	// A second entry for the same name is added rather than the first being
                	// replaced; how the two are combined is left to AttributeRightsCollection.
                	arc.addEntry(new AttributeRight(associatedAttributeName, PermissionType.READWRITE));
                	
                	// Add confirming attribute to collection
                	PropertyDict dict = tsf.getLinkedDataDict("Config");
            		// The confirming attribute is added only when its Config entry is present, and
            		// the entry's text is taken directly as an attribute name.
            		if(dict.containsKey(CONFIG_CONFIRMING_ATTRIBUTE))
            		{    
            			String confirmingAttribute= dict.getString(CONFIG_CONFIRMING_ATTRIBUTE);            		
                		arc.addEntry(new AttributeRight(confirmingAttribute, PermissionType.READWRITE));
                	}
            	}
            }
        }

        // Unlike the instance overload, this passes the field list and the environment's unique
        // name to the service.
        InternalServiceAccessor.getLogicalAttributeService().updateAttributeRightsCollection(arc,
        		fields, 
        		mdcontext.getScreen().getAssociatedObjectType(), 
        		mdcontext.getImsEnvironment().getUniqueName()
        		);
        return arc;
    }

    /**
     * Never throws: each failure is either recorded as a task error or logged, and the caller gets
     * an empty string. Steps in order: resolve the object, check readability, check the object
     * holds the attribute, fetch the raw value, then localise or convert it.
     */
    @Override
    public String getAttribute(Object obj, String attributeName) {
    	
        try {
            ManagedObject mo = convertToManagedObject(obj);
            String v = "";
            
            // Unreadable attributes add a task error with key 4082 for the field, and are only
            // logged when adding that error fails.
            if (!isAttributeReadable(mo, attributeName)) {
                if (!addError("4082", attributeName)) {
                    logger.error("Unable to read attribute: " + attributeName + " attribute is write only");
                }
                return v;
            }

            // An attribute the object does not hold adds key 4083 in the same way.
            if (mo.containsKey(attributeName) == false) {
                if (!addError("4083", attributeName)) {
                    logger.error("Unable to get attribute:  " + attributeName + ".  Attribute is not available on tab: " + getErrorTagName());
                }
                return v;
            }

            ImsManagedObjectAttrDefinition ad = ManagedObjectUtil.getAttributeDefinition(_context.getImsEnvironment(), _screen.getAssociatedObjectType(), attributeName);
            // Extended attributes are read through getValue and turned into text with
            // String.valueOf, so a null value becomes the four-character text "null".
            if ((ad != null) && (ad.isExtendedAttribute())) {
            	Object o = mo.getValue(attributeName);
            	v = String.valueOf(o);
            } else {
            	v = mo.getAttribute(attributeName);
            }

            // Role and task values skip the type-based conversion below and are only conditionally
            // localised.
            if (mo instanceof Role || mo instanceof Task) 
            {
                // this case handles internationalization for roles and tasks
                return _localizer.getConditionallyLocalizedString(v);
            }
      
            // All other values are passed with the environment, localizer and object type to
            // convertInternalValue, whose result is returned as is.
            return ManagedObjectUtil.convertInternalValue(_context.getImsEnvironment(), _localizer, _screen.getAssociatedObjectType(), attributeName, v);
        } 
        catch (Exception e) 
        {
            logger.error("Unable to read attribute: " + attributeName, e);
        }
        return "";
    }

    /**
     * Applies the same checks and error keys as getAttribute but returns a Vector. The vector is
     * empty on any rejection or exception; otherwise it is the raw vector for extended attributes
     * or the object's own multi-value.
     */
    @Override
    @SuppressWarnings("rawtypes")
	public java.util.Vector getAttributeMultiValue(Object obj, String attributeName) {
        try {
            ManagedObject mo = convertToManagedObject(obj);
            // default to empty vector
            Vector v = new Vector(); 

            if (!isAttributeReadable(mo, attributeName)) {
                if (!addError("4082", attributeName)) {
                    logger.error("Unable to read attribute: " + attributeName + " attribute is write only");
                }
                return v;
            }

            if (mo.containsKey(attributeName) == false) {
                if (!addError("4083", attributeName)) {
                    logger.error("Unable to get attribute:  " + attributeName + ".  Attribute is not available on tab: " + getErrorTagName());
                }
                return v;
            }

            ImsManagedObjectAttrDefinition ad = ManagedObjectUtil.getAttributeDefinition(_context.getImsEnvironment(), _screen.getAssociatedObjectType(), attributeName);
            // For an extended attribute only a Vector value is passed through; any other value
            // type leaves the empty default.
            if ((ad != null) && (ad.isExtendedAttribute())) {
            	Object o = mo.getValue(attributeName);

                // Special case: for extended attributes Vector is returned
                if (o instanceof Vector) {  
                	v = (Vector) o; 
                      
                    // do it only if there are one or more elements
                    if (v.iterator().hasNext()) {  
                        // Only the first element is inspected. If it is a ManagedObject the whole
                        // vector is treated as holding them and is replaced by their friendly
                        // names, so three managed objects become three friendly-name strings in
                        // the same order.
                        if (v.iterator().next() instanceof ManagedObject) {
                        	// Managed Object Extended Case
                        	Vector<String> vMONames = new Vector<String> (v.size());
                        	for(ManagedObject moRef : (Vector< ManagedObject> ) v) {
                        		vMONames.add(moRef.getFriendlyName());
                        	}
                        	
                        	v = (Vector) vMONames; 
                        }
                    }
                }
                
            } 
            else 
            {
            	v = mo.getAttributeMultiValue(attributeName);
            }
            
            return v;
        } 
        catch (Exception e) 
        {
            logger.error("Unable to read attribute: " + attributeName, e);
        }

        return new Vector();
    }

    /**
     * Never throws; outcomes are reported as task errors or logged. Steps: look up the screen
     * field, convert the browser value, validate a one-element vector through setValidation, then
     * store the possibly rewritten value with setValue or setAttribute, depending on whether the
     * attribute is extended.
     */
    @Override
    @SuppressWarnings("rawtypes")
	public void setAttribute(Object obj, String attributeName, String attributeValue) {
        
    	
    	ManagedObject mo = convertToManagedObject(obj);
        ScreenField screenField = null;

        // get the screen field; give up if that fails
        try {
            // A field that is not on the screen is not an error: getScreenField returns null and
            // error names fall back to the attribute name. Only an exception while building the
            // field map stops the write.
            screenField = getScreenField(attributeName);
        } catch (Exception e) {
            logger.warn("Unable to set attribute: " + attributeName + ", Failed to get screen field for attribute " + attributeName + ".", e);
            return;
        }

        String fieldName = getFieldName(screenField, attributeName);
        try {
            // Conversion uses the screen's object type to turn the browser text into the form the
            // object stores.
            attributeValue = ManagedObjectUtil.convertBrowserValue(_context.getImsEnvironment(), _localizer, _screen.getAssociatedObjectType(), attributeName, attributeValue);
        } catch (ValueTypeFormatException e) {
            // for validation exception need to track whether we have added a task error
            // this utility routine will not throw any exceptions about adding errors
            // so have to determine on return if an error has been added
            boolean addedError = false;

            //Second parameter to method is field name
            String valueType = e.getValueType();
            // The error key follows the value type named in the exception: Integer gives 4097,
            // Number 4098, and each date or time type 4099, while other types add nothing and are
            // only logged. After this catch, control continues with attributeValue unchanged, so
            // validation and the write still run on the unconverted input.
            if ("Integer".equalsIgnoreCase(valueType)) {
                addedError = addErrorForField("4097", fieldName);
            } else if ("Number".equalsIgnoreCase(valueType)) {
                addedError = addErrorForField("4098", fieldName);
            } else if ("Date".equalsIgnoreCase(valueType)) {
                addedError = addErrorForField("4099", fieldName);
            } else if (AttributeBindType.JDBC_DATE.getFriendlyName().equalsIgnoreCase(valueType)) {
                addedError = addErrorForField("4099", fieldName);
            } else if (AttributeBindType.TIME.getFriendlyName().equalsIgnoreCase(valueType)) {
                addedError = addErrorForField("4099", fieldName);
            } else if (AttributeBindType.TIMESTAMP.getFriendlyName().equalsIgnoreCase(valueType)) {
                addedError = addErrorForField("4099", fieldName);
            } else if ("ISODate".equalsIgnoreCase(valueType)) {
                addedError = addErrorForField("4099", fieldName);
            } else if ("UnicenterDate".equalsIgnoreCase(valueType)) {
                addedError = addErrorForField("4099", fieldName);
            }

            if (!addedError) {
                logger.warn("ManagedObjectAdapter: could not convert value " + e.getValue() + " for attribute: " + e.getAttribute());
            }
        } catch (Exception e) {
            logger.warn("Unable to set attribute: " + attributeName + ", could not convert value " + attributeValue + " for attribute " + attributeName + ".", e);
            return;
        }

        // Wrapped in a vector because validation may replace the element in place with a rewritten
        // value.
        Vector<String> values = new Vector<String>();
        values.add(attributeValue);

        // validate; stop if the value was rejected
        if (!setValidation(mo, screenField, attributeName, values)) {
            return;
        }
        
    	ObjectType associatedObjectType;
    	
    	try
    	{
    		associatedObjectType = _screen.getAssociatedObjectType();
    	}
    	catch (Exception e) 
        {
            logger.warn("Unable to set attribute: " + attributeName + ", Failed to get screen's object type.", e);
            return;
        }
    	
        
        ImsManagedObjectAttrDefinition ad = ManagedObjectUtil.getAttributeDefinition(_context.getImsEnvironment(), associatedObjectType, attributeName);
        
        // Read back after validation so that a value rewritten by a Java or JavaScript validator
        // is what gets stored.
        attributeValue = values.get(0);

        try 
        {
            if ((ad != null) && (ad.isExtendedAttribute())) {
            	mo.setValue(attributeName, attributeValue);
            }
            else
            {
            	mo.setAttribute(attributeName, attributeValue);
            }
        } 
        catch (AttributeTypeException e) 
        {
        	
            // A type error from the object becomes one task error that uses the exception's own
            // message key, with the attribute name and value as parameters.
            Object[] param = {e.getAttributeName(), e.getAttributeValue()};
            TaskErrorObject taskError = new TaskErrorObject(e.getMessageKey(), param, e.getAttributeName(), ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, getErrorTagName());
            try {
				getTaskSession().addErrorObject(taskError);
			} catch (Exception e1) {
				logger.warn("Unable to set attribute: " + attributeName + "." + taskError.getMessage());
            }
        }
        catch (AttributeValidationException e) {
            // The message id is formatted with the field name. A non-empty additional message
            // becomes extra task errors, and if recording fails both texts are logged instead.
            IMSException imsException = new IMSException();
            imsException.addUserMessage(e.getMessageId(), new Object[] { fieldName });
            Vector<TaskErrorObject> additionalErrorObjects = null;
            String additionalMessage = e.getAdditionalMessage();
            if (additionalMessage != null && !additionalMessage.isEmpty()) {
                IMSException additionalImsx = new IMSException();
                additionalImsx.addUserMessage(additionalMessage);
                additionalErrorObjects = TaskErrorObject.createTaskErrorObjects(additionalImsx, fieldName, ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, getErrorTagName());
            }
            try {
                dealWithValidationException(fieldName, imsException, additionalErrorObjects);
            } catch (Exception e1) {
                List<String> messages = new ArrayList<String>();
                Vector<String> userMessages = imsException.getUserMessages();
                if (userMessages != null) {
                    messages.addAll(userMessages);
                }
                if (additionalMessage != null && !additionalMessage.isEmpty()) {
                    messages.add(additionalMessage);
                }
                logger.warn("Unable to set attribute: " + attributeName + ". Validation errors:" + messages.toString());
            }
        } catch (IMSException e) {
            // Messages already carried by an IMSException are recorded against the field as given.
            try {
                dealWithValidationException(fieldName, e, null);
            } catch (Exception e1) {
                logger.warn("Unable to set attribute: " + attributeName + ".", e);
            }
        } catch (Exception e) {
            // Any other failure becomes a task error whose text is the exception's message.
            IMSException imsException = new IMSException();
            imsException.addUserMessage(e.getMessage());
            try {
                dealWithValidationException(fieldName, imsException, null);

            } catch (Exception e1) {
                logger.warn("Unable to set attribute: " + attributeName + ".", e);
            }
        }  
    } 
    
    /**
     * Same flow as setAttribute but without browser-value conversion. The caller's vector is
     * validated, may be rewritten in place by validators, and is then stored as a whole.
     */
    @Override
    @SuppressWarnings("rawtypes")
	public void setAttributeMultiValue(Object obj, String attributeName, Vector values) {
        
    	ManagedObject mo = convertToManagedObject(obj);
        ScreenField screenField = null;
        
        // get the screen field; give up if that fails
        try {
            screenField = getScreenField(attributeName);
        } catch (Exception e) {
            logger.warn("Unable to set attribute: " + attributeName + ", Failed to get screen field for attribute " + attributeName + ".", e);
            return;
        }

        String fieldName = getFieldName(screenField, attributeName);
        // validate; stop if the values were rejected
        if (!setValidation(mo, screenField, attributeName, values)) {
            return;
        }


        ObjectType associatedObjectType;
        try {
            associatedObjectType = _screen.getAssociatedObjectType();
        } catch (Exception e) 
        {
            logger.warn("Unable to set attribute: " + attributeName + ", Failed to get screen's object type.", e);
            return;
        }

        ImsManagedObjectAttrDefinition ad = ManagedObjectUtil.getAttributeDefinition(_context.getImsEnvironment(), associatedObjectType, attributeName);
       
    	try 
        {
            if ((ad != null) && (ad.isExtendedAttribute())) {
            	// Extended attributes receive the vector object itself as the value.
            	mo.setValue(attributeName, values);
            } 
            else 
            {
            	mo.setAttributeMultiValue(attributeName, values);
			}
        } 
    	catch (AttributeTypeException e) 
        {
            Object[] param = { e.getAttributeName(), e.getAttributeValue() };
            TaskErrorObject taskError = new TaskErrorObject(e.getMessageKey(), param, e.getAttributeName(), ProcessStep.DATAVALIDATE,
                    ErrorLevel.ERROR, getErrorTagName());
            
            try {
				getTaskSession().addErrorObject(taskError);
			} catch (Exception e1) {
				logger.warn("Unable to set attribute: " + attributeName + "." + taskError.getMessage());
            }
        }
        catch (AttributeValidationException e) {
            IMSException imsException = new IMSException();
            imsException.addUserMessage(e.getMessageId(), new Object[] { fieldName });
            Vector<TaskErrorObject> additionalErrorObjects = null;
            String additionalMessage = e.getAdditionalMessage();
            if (additionalMessage != null && !additionalMessage.isEmpty()) {
                IMSException additionalImsx = new IMSException();
                additionalImsx.addUserMessage(additionalMessage);
                additionalErrorObjects = TaskErrorObject.createTaskErrorObjects(additionalImsx, fieldName, ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, getErrorTagName());
            }
            try {
                dealWithValidationException(fieldName, imsException, additionalErrorObjects);
            } catch (Exception e1) {
                List<String> messages = new ArrayList<String>();
                Vector<String> userMessages = imsException.getUserMessages();
                if (userMessages != null) {
                    messages.addAll(userMessages);
                }
                if (additionalMessage != null && !additionalMessage.isEmpty()) {
                    messages.add(additionalMessage);
                }
                logger.warn("Unable to set attribute: " + attributeName + ". Validation errors:" + messages.toString());
            }
        } catch (IMSException e) {
            try {
                dealWithValidationException(fieldName, e, null);
            } catch (Exception e1) {
                logger.warn("Unable to set attribute: " + attributeName + ".", e);
            }
        } catch (Exception e) {
            IMSException imsException = new IMSException();
            imsException.addUserMessage(e.getMessage());
            try {
                dealWithValidationException(fieldName, imsException, null);
            } catch (Exception e1) {
                logger.warn("Unable to set attribute: " + attributeName + ".", e);
            }
        }

    }

    /**
     * Returns null when the screen has no object type, when the environment cannot be resolved, or
     * when any lookup throws; callers must handle null.
     */
    public ImsManagedObjectAttrDefinition getAttributeDefinition(String attributeName) {
        
    	ImsManagedObjectAttrDefinition attrDetails = null;
        ObjectType objectType = null;
        
        try {
        	objectType = getScreen().getAssociatedObjectType();
            
            ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment());
            if (objectType == null || env == null) {
                return attrDetails;
            }
            
            attrDetails = ManagedObjectUtil.getAttributeDefinition(env, objectType, attributeName);

        } catch (Exception e) {
            logger.error("error retrieving attribute definition for attribute " + attributeName + " and object type " + objectType, e);
            //set to null
            attrDetails = null;
        }
        
        return attrDetails;
    }

    /**
     * Same null rules as getAttributeDefinition, but returns the details object from
     * ManagedObjectUtil.getAttributeDetails.
     */
    public AttributeDetails getAttributeDetails(String attributeName) {

    	AttributeDetails attrDetails = null;
        ObjectType objectType = null;
        
        try {
            objectType =getScreen().getAssociatedObjectType();
            
            ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment());
            if (objectType == null || env == null) {
                return attrDetails;
            }
            
            attrDetails = ManagedObjectUtil.getAttributeDetails(env, objectType, attributeName);

        } catch (Exception e) {
            logger.error("error retrieving attribute details for attribute " + attributeName + " and object type " + objectType, e);
            //set to null
            attrDetails = null;
        }
        
        return attrDetails;
    }
    
    /**
     * No-op; subclasses may override it to receive extra search-screen attributes.
     */
    public void setAdditionalSearchScreenAttributes(Set<String> attributes)
    {
    	
    }
    

    /**
     * This and writeEndRow are empty hooks that subclasses may override.
     */
    public void updateEndRow() {
    }

    public void writeEndRow() {
    }

    /**
     * Runs the uncached single-value validation chain for the field bound to attributeName and
     * returns the possibly rewritten value. Unlike the setters, failures reach the caller as
     * exceptions. With no bound field or a null value, the value comes back unchanged.
     */
    @Override
    public String validate(ManagedObject mo, String attributeName, String value) throws Exception {
        ScreenField field = getFieldMap().get(attributeName);
        // throws an exception if has problem
        return evaluateTaskValidation(attributeName, value, field, mo);
    }

    /**
     * Runs a screen-level script with a ScreenContext as its only argument; the script's return
     * value is ignored.
     */
    public void callInitJavaScript(String jScript, ManagedObject mo) throws Exception {

        ScreenContext context = new ScreenContextImpl(_taskSession, mo, getScreen());
        Object[] args = new Object[1];
        args[0] = context;
        callJavaScript(jScript, mo, getScreen().getFriendlyName(), args);
    }

    /**
     * Field-level variant: the script receives a FieldContext, and logs and script errors carry
     * the field's name.
     */
    protected void callInitJavaScript(String jScript, ManagedObject mo, ScreenField field) throws Exception {

    	FieldContext context = new FieldContextImpl(_taskSession, mo, getScreen(), field);
        Object[] args = new Object[1];
        args[0] = context;
        callJavaScript(jScript, mo, field.getName(), args);
    }

    /**
     * The result is converted with Rhino's Context.toString, so a script that returns the number
     * 42 yields the text "42".
     */
    protected String callDefaultJavaScript(String jScript, ManagedObject mo, ScreenField field) throws Exception {

        FieldContext context = new FieldContextImpl(_taskSession, mo, getScreen(), field);

        Object[] args = new Object[1];
        args[0] = context;
        return (String) callJavaScript(jScript, mo, field.getName(), args, new Transformer() {
            @Override
            public Object transform(Object result) {
                return Context.toString(result);
            }
        });
    }

    /**
     * Screen-level validation: with no field and no value buffer, the script receives two
     * arguments, the ScreenContext and an error reference.
     */
    public boolean callValidationJavaScript(String jScript, ManagedObject mo) throws Exception {
        return callValidationJavaScript(jScript, mo, null, null);
    }

    /**
     * Uses a FieldContext when a field is given and a ScreenContext otherwise. The name used in
     * logs and script errors is the field name or the screen's friendly name.
     */
    protected boolean callValidationJavaScript(String jScript, ManagedObject mo, ScreenField field, StringBuffer attributeValue) throws Exception {
        ScreenContext context = null;
        if (field != null) {
            context = new FieldContextImpl(_taskSession, mo, getScreen(), field);
        } else {
            context = new ScreenContextImpl(_taskSession, mo, getScreen());
        }

        String name = field != null ? field.getName() : getScreen().getFriendlyName();
        String attributeName = field != null ? field.getAssociatedAttributeName() : null;
        return callValidationJavaScript(jScript, mo, name, attributeName, attributeValue, context);
    }

    /**
     * Calls the script's first function as f(context, value, modifiedValue, error) when a value
     * buffer is given, or as f(context, error) otherwise, and coerces the result to boolean. On
     * true, a non-empty modifiedValue replaces the buffer's contents. On false, an
     * AttributeValidationException is thrown carrying the script's error text when it set one, or
     * key 4002 otherwise.
     */
    private boolean callValidationJavaScript(String jScript, ManagedObject mo, String name, String attributeName, StringBuffer attributeValue, ScreenContext context) throws Exception {

        TaskValidator.StringRef modifiedValue = new TaskValidator.StringRef();
        TaskValidator.StringRef error = new TaskValidator.StringRef();

        Object[] args = null;

        if (attributeValue != null) {
            args = new Object[4];
            args[0] = context;
            args[1] = attributeValue.toString();
            args[2] = modifiedValue;
            args[3] = error;
        } else {
            args = new Object[2];
            args[0] = context;
            args[1] = error;
        }

        boolean valid = (Boolean)callJavaScript(jScript, mo, name, args, new Transformer() {
            @Override
            public Object transform(Object result) {
                return Context.toBoolean(result);
            }
        });

        if (valid) {
            // The buffer is the channel back to the caller: a buffer holding "abc" and a script
            // that sets modifiedValue.reference to "ABC" leaves the buffer holding "ABC".
            if (modifiedValue.reference.length() > 0) {
                attributeValue.replace(0, attributeValue.length(), modifiedValue.reference);
            }
            return valid;
        } else {
            String value = (attributeValue != null ? attributeValue.toString() : null);
            // With no attribute name, as in screen-level validation, the exception carries an
            // empty attribute name and value.
            if (attributeName != null) {
                if (error.reference.length() > 0) {
                    throw new AttributeValidationException(attributeName, value, null, error.reference);
                } else {
                    throw new AttributeValidationException(attributeName, value, "4002", null);
                }
            } else {
                if (error.reference.length() > 0) {
                    throw new AttributeValidationException("", "", null, error.reference);
                } else {
                    throw new AttributeValidationException("", "", "4002", error.reference);
                }
            }

        }
    }

    /**
     * No transformer, so the script's raw Rhino result is returned.
     */
    protected Object callJavaScript(String jScript, ManagedObject mo, String name, Object[] args) throws Exception {
        return callJavaScript(jScript, mo, name, args, null);
    }

    /**
     * Each call enters the thread's Rhino context, builds a fresh scope, runs the compiled script
     * to define its functions, and calls the first function found with the arguments wrapped as
     * JavaScript objects. It then copies StringRef outputs back and applies the transformer if one
     * is given. Context.exit in the finally block balances the enter done by getJSContext on every
     * path.
     */
    @SuppressWarnings({ "deprecation", "rawtypes", "unchecked" })
	protected Object callJavaScript(String jScript, ManagedObject mo, String name, Object[] args, Transformer transformer) throws Exception {

        logger.debug("Evaluating JavaScript for " + name);

        try {
            JavascriptContext jsCxObj = cache.getJSContext();

            Context cx = jsCxObj.getJSContext();

            // A fresh scope per call means top-level variables from an earlier run do not carry
            // over, even though the compiled Script is reused.
            Scriptable scope = UtilMethods.prepareJSScopeForBLTH(cx);

            // Compiled scripts are cached by their source text, so only the first call with a
            // given text pays the compile cost.
            Script script = cache.getJSScript(cx, jScript);
            if (script != null) {
                script.exec(cx, scope);
            }

            Object[] ids = scope.getIds();

            // the first function defined by the script is the one that gets called
            Function ff = null;
            for (int i = 0; i < ids.length; i++) {
                Object scriptable = scope.get((String) ids[i], scope);
                if (scriptable instanceof Function) {
                    ff = (Function) scriptable;
                    break;
                }
            }

            if (ff == null) {
                throw new JavaScriptException("Validation javascript contained no functions", name, 1);
            }

            Scriptable[] jsArgs = null;
            // Each Java argument, including the context and StringRef holders, is wrapped so the
            // script can read and assign its properties.
            if (args != null && args.length > 0) {
                jsArgs = new Scriptable[args.length];
                for (int i = 0; i < args.length; i++) {
                    jsArgs[i] = Context.toObject(args[i], scope);
                }
            } else {
                jsArgs = new Scriptable[0];
            }

            Object result = ff.call(cx, scope, ff, jsArgs);

            logger.debug("JScript returned " + result);

            // copy back the values the script wrote into StringRef arguments
            if (args != null && args.length > 0){
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof TaskValidator.StringRef){
                        TaskValidator.StringRef stringref = (TaskValidator.StringRef)args[i];
                        // Reads the reference property back from the wrapped object, so a script
                        // that runs error.reference = 'too short' leaves the Java StringRef
                        // holding "too short".
                        stringref.reference = Context.toString(jsArgs[i].get("reference", jsArgs[i]));
                    }
                }
            }

            return transformer == null ? result : transformer.transform(result);
        } catch (JavaScriptException jse) {
            logger.error("Java Script Exception " + jse.getValue() + " Message:" + jse.getMessage());
            logger.debug("Java Script Exception", jse);

            throw jse;
        } catch (Exception ex) {
            // AttributeValidationException passes through untouched, Rhino errors are logged
            // first, and every exception is rethrown.
            if (ex instanceof AttributeValidationException) {
                AttributeValidationException ave = (AttributeValidationException) ex;
                throw ave;
            } else if (ex instanceof JavaScriptException) {
                JavaScriptException jse = (JavaScriptException) ex;
                logger.error("Java Script Exception " + jse.getValue() + " Message:" + jse.getMessage());
                logger.debug("Java Script Exception", jse);
            } else if (ex instanceof EcmaError) {
                EcmaError ee = (EcmaError) ex;
                logger.error("Java Script Exception " + ee.getMessage() + " Message:" + ee.getMessage());
                logger.debug("Java Script Exception", ee);
            }
            throw ex;
        } finally {
            Context.exit();
        }
    }

    /**
     * Uncached chain used by validate. It reads Config afresh and, on every call, loads the
     * validator class and creates a new instance. Each stage runs only when its key is present and
     * non-blank, and a missing key is skipped through AttributeNotPresentException. The regex can
     * only reject; the Java class and then the script may also rewrite the value, and the script
     * sees the Java class's output.
     */
    private String evaluateTaskValidation(String attributeName, String attributeValue, ScreenField field, ManagedObject mObj) throws Exception {
        if (attributeValue == null) {
            return attributeValue;
        }

        if (field == null) {
            // Return original value if we don't have field
            return attributeValue;
        }

        PropertyDict config = field.getLinkedDataDict("Config");

        FieldContext context = new FieldContextImpl(_taskSession, mObj, getScreen(), field);

        String regex;
        try {
            // Regex
            regex = config.getString(CONFIG_VALIDATION_EXPRESSION);
            if (regex != null && regex.trim().length() > 0) {
                evaluateRegex(regex, attributeName, attributeValue);
            }
        } catch (AttributeNotPresentException anpe) {
            // ignore if not present
        }
        try {
            // 1. Java
            String javaClass = config.getString(CONFIG_VALIDATION_JAVA);
            if (javaClass != null && javaClass.trim().length() > 0) {
                logger.debug("Evaluating JAVA Task Validation Rule " + javaClass);
                try {
                    Class<?> clazz = Class.forName(javaClass);
                    TaskValidator tValid = (TaskValidator) clazz.newInstance();
                    attributeValue = evaluateJavaClass(context, javaClass, tValid, attributeName, attributeValue);
                } catch (Exception ex) {
                    if (ex instanceof AttributeValidationException) {
                        AttributeValidationException ave = (AttributeValidationException) ex;
                        throw ave;
                    } else {
                        // A failure to load or instantiate the class becomes IMSException key
                        // 4006, carrying the class name and the message.
                        throw new IMSException("4006", new Object[] { javaClass, ex.getMessage() });
                    }
                }
            }
        } catch (AttributeNotPresentException anpe) {
            // ignore if not present
        }
        try {
            // 2. JavaScript
            String jScript = config.getString(CONFIG_VALIDATION_JAVA_SCRIPT);
            if (jScript != null && jScript.trim().length() > 0) {
                logger.debug("Evaluating JAVA SCRIPT Task Validation Rule.");
                // The buffer starts with the value as rewritten by the Java class and ends holding
                // the script's replacement, if it set one.
                StringBuffer attrBuffer = new StringBuffer(attributeValue);
                callValidationJavaScript(jScript, mObj, field, attrBuffer);

                // If we got here then ok
                attributeValue = attrBuffer.toString();
            }
        } catch (AttributeNotPresentException anpe) {
            // ignore if not present
        }

        return attributeValue;
    }

    /**
     * Cached chain used by the setters. It builds the field's FieldValidation once per object type
     * and attribute, then validates each String element in place and skips non-strings. The field
     * passed in only matters the first time; later calls reuse the settings cached for that object
     * type and attribute.
     */
    private void evaluateTaskValidation(String attributeName, Vector<Object> values, ScreenField field, ManagedObject mObj) throws Exception {
        cache.addFieldValidation(mObj.getObjectType(), attributeName, field);

        FieldValidation fieldValidation = cache.getFieldValidation(mObj.getObjectType(), attributeName);

        // With no regex, class or script configured there is nothing to check, and the values are
        // left unchanged.
        if (fieldValidation.noValidationConfigured()) {
            return;
        }

        // One FieldContext, built with the cached result fields for the object type, is shared by
        // all elements checked in this call.
        FieldContextImpl fieldContext = FieldContextImpl.newInstance(_taskSession, mObj, getScreen(), field, cache.getFields(mObj.getObjectType()));

        String name = field.getName();
        String fieldAttributeName = field.getAssociatedAttributeName();

        for (int index = 0; index < values.size(); index++) {
            Object val = values.get(index);
            if (val instanceof String) {
                String attributeValue = (String) val;

                FieldValidationResult validatedResult = fieldValidation.getValidationResult(attributeValue);

                // cached results are reused only when the validation is regex-only
                if (validatedResult != null && !fieldValidation.hasJavaClass() && !fieldValidation.hasJScript()) {
                    // Reuse is limited to regex-only validation because that outcome depends only
                    // on the value. Validating "12a" against [0-9]+ a second time rethrows the
                    // stored exception without matching again.
                    if (validatedResult.getException() != null) {
                        throw validatedResult.getException();
                    }

                    // get new value
                    values.set(index, validatedResult.getNewValue());
                } else {
                    Exception exp = null;

                    // throws an exception if has problem
                    String newValue = attributeValue;
                    // newValue starts as the input and advances through the Java class and script
                    // stages, so each stage sees the previous stage's output.
                    try {
                        // Regex
                        if (fieldValidation.hasRegex()) {
                            evaluateRegex(fieldValidation.getRegex(), attributeName, attributeValue);
                        }

                        // 1. Java
                        if (fieldValidation.hasJavaClass()) {
                            newValue = evaluateJavaClass(fieldContext, fieldValidation.getJavaClass(), fieldValidation.getTaskValidator(), attributeName, attributeValue);
                            values.set(index, newValue);
                        }

                        // 2. JavaScript
                        if (fieldValidation.hasJScript()) {
                            logger.debug("Evaluating JAVA SCRIPT Task Validation Rule.");
                            StringBuffer attrBuffer = new StringBuffer(newValue);
                            callValidationJavaScript(fieldValidation.getJScript(), mObj, name, fieldAttributeName, attrBuffer, fieldContext);

                            // If we got here then ok
                            String newVal = attrBuffer.toString();
                            // The element is written back only when the script actually changed
                            // the text.
                            if (!newValue.equals(newVal)) {
                                newValue = newVal;
                                values.set(index, newValue);
                            }
                        }
                    } catch (AttributeNotPresentException anpe) {
                        // ignore if not present
                    } catch (Exception e) {
                        exp = e;//recorded in finally block
                        throw e;
                    } finally {
                        //keep track of the exception and value so they can be reused when the same value is validated again
                        fieldValidation.addValidationResult(attributeValue, newValue, exp);
                    }
                }
            }
        }
    }

    /**
     * Matcher.matches needs the whole value to match, not a substring: [0-9]+ accepts "123" but
     * rejects "12a". A rejection throws AttributeValidationException with key 4004 and the
     * pattern. A pattern that fails to compile becomes IMSException key 4005. The pattern is
     * compiled again on every call.
     */
    private void evaluateRegex(String regex, String attributeName, String attributeValue) throws Exception {
        logger.debug("Evaluating regual expression Task Validation Rule " + regex);
        try {
            Pattern p = Pattern.compile(regex, 0);
            Matcher m = p.matcher(attributeValue);
            if (!m.matches()) {
                // no match - exception
                throw new AttributeValidationException(attributeName, attributeValue, "4004", p.pattern());
            }
        } catch (Exception ex) {
            if (ex instanceof AttributeValidationException) {
                AttributeValidationException ave = (AttributeValidationException) ex;
                throw ave;
            } else {
                throw new IMSException("4005", new Object[] { regex, ex.getMessage() });
            }
        }
    }

    /**
     * Calls TaskValidator.validate with the field context and new StringRefs for the modified
     * value and the error; a false result becomes AttributeValidationException key 4002 carrying
     * the validator's error text. A non-empty modified value is returned in place of the input.
     * Anything else the validator throws is wrapped as IMSException key 4006.
     */
    private String evaluateJavaClass(FieldContext context, String javaClass, TaskValidator tValid, String attributeName, String attributeValue) throws Exception {
        logger.debug("Evaluating JAVA Task Validation Rule " + javaClass);
        TaskValidator.StringRef error = new TaskValidator.StringRef();
        TaskValidator.StringRef modifiedValue = new TaskValidator.StringRef();
        try {
            boolean valid = tValid.validate(context, attributeValue, modifiedValue, error);
            if (!valid) {
                throw new AttributeValidationException(attributeName, attributeValue, "4002", error.reference);
            }

            // If Java class modifies the value then new one is returned
            if (modifiedValue.reference.length() > 0) {
                return modifiedValue.reference;
            }
        } catch (Exception ex) {
            if (ex instanceof AttributeValidationException) {
                throw ex;
            } else {
                throw new IMSException("4006", new Object[] { javaClass, ex.getMessage() });
            }
        }

        return attributeValue;
    }

    /**
     * Accepts a ManagedObject or the object held by an AssignmentProperties; any other type,
     * including null, yields null.
     */
    private ManagedObject convertToManagedObject(Object obj) {
        ManagedObject mo = null;
        
        // obj can either be 
        // a ManagedObject or
        // an AssigmentProperties object
        if (obj instanceof ManagedObject) {
            mo = (ManagedObject) obj;
        } else if (obj instanceof AssignmentProperties) {
            mo = ((AssignmentProperties) obj).getObject();
        }

        return mo;
    }

    /**
     * Built once from getFields. A later field with the same associated attribute name replaces an
     * earlier one, and fields with no attribute name share the null key.
     */
    private Map<String, ScreenField> getFieldMap() throws Exception {
        if (fieldMap == null) {
            fieldMap = new HashMap<String, ScreenField>();

            Vector<ScreenField> vfield = getFields();

            for (ScreenField field : vfield) {
                fieldMap.put(field.getAssociatedAttributeName(), field);
            }
        }

        return fieldMap;
    }

    /**
     * Display name used in errors: the field's name, conditionally localised, or the raw attribute
     * name when no field is bound.
     */
    private String getFieldName(ScreenField field, String attributeName) {
        return field == null ? attributeName : Localizer.getInstance().getConditionallyLocalizedString(field.getName());
    }

    private String getFieldName(String attributeName) throws Exception {
        return getFieldName(getScreenField(attributeName), attributeName);
    }

    /**
     * An attribute is unreadable when either its screen field or the object reports
     * write-mandatory permission; the field is checked first.
     */
    private boolean isAttributeReadable(ManagedObject mo, String attributeName) throws Exception {

        if (getFieldMap() != null && getFieldMap().containsKey(attributeName)) {
            ScreenField field = getFieldMap().get(attributeName);
            if (field.getPermission() == PermissionType.WRITEMANDATORY) {
                return false;
            }
        }

        if (mo.getAttributePermission(attributeName) == PermissionType.WRITEMANDATORY) {
            return false;
        }

        return true;
    }

    /**
     * Validates the values. It will add an error to the task if an exception occurs.
     * 
     * @param values the values to validate
     * @return false if the attribute may not be set
     */
    private boolean setValidation(ManagedObject mo, ScreenField field, String attributeName, Vector<? extends Object> values) {
        // Each failure type maps to a task error: permission gives 4080, a missing attribute 4081,
        // and validation failures their own message id or additional message. Permission,
        // missing-attribute and unexpected errors return false, which stops the caller's write.
        String fieldName = getFieldName(field, attributeName);
        try {
            commonSetValidation(mo, field, attributeName, values);
        } catch (AttributePermissionException ex) {
            if (!addErrorForField("4080", fieldName)) {
                logger.error("Unable to write attribute: " + attributeName + " attribute is read only");
            }
            return false;
        } catch (AttributeNotPresentException ex) {
            if (!addErrorForField("4081", fieldName)) {
                logger.error("Unable to set attribute:  " + attributeName + ".  Attribute is not available on tab: " + getErrorTagName());
            }
            return false;
        } catch (AttributeValidationException validationException) {
            // An additional message takes precedence over the message id, and only one of the two
            // is recorded.
            String additionalMessage = validationException.getAdditionalMessage();
            if (additionalMessage != null && !additionalMessage.isEmpty()) {
                IMSException imsException = new IMSException();
                imsException.addUserMessage(validationException.getAdditionalMessage());
                Vector<TaskErrorObject> additionalErrorObjects = TaskErrorObject.createTaskErrorObjects(imsException, fieldName, ProcessStep.DATAVALIDATE, ErrorLevel.ERROR,
                        getErrorTagName());
                if (additionalErrorObjects != null) {
                    try {
                        getTaskSession().addErrorObjects(additionalErrorObjects);
                    } catch (Exception e) {
                        logger.warn("Unable to set attribute: " + attributeName + ". Validation exception: " + imsException.getMessage());
                    }
                }
            } else if (!addErrorForField(validationException.getMessageId(), fieldName)) {
                logger.warn("Unable to set attribute: " + attributeName + ". Validation exception: " + validationException.getMessage());
            }
        } catch (Exception e) {
            logger.warn("Unable to set attribute: " + attributeName + ", Failor in validation process", e);
            return false;
        }

        return true;
    }

    /**
     * Order matters: presence is checked first so the permission lookup only runs on attributes
     * the object holds, then write permission, then the configured validators, which may rewrite
     * values in place. SmApiException and unexpected errors are wrapped in ImsRuntimeException,
     * while validation exceptions pass through.
     */
    @SuppressWarnings("rawtypes")
    public void commonSetValidation(ManagedObject mo, ScreenField field, String attributeName, Vector<?> values) throws AttributePermissionException,
            AttributeNotPresentException, AttributeValidationException, ImsRuntimeException {
        checkAttributePresent(mo, attributeName);
        PermissionType permission = null;
        try {
            permission = mo.getAttributePermission(attributeName);
        } catch (SmApiException e) {
            throw new ImsRuntimeException(e);
        }

        checkAttributeWritePermission(permission, field, attributeName);

        try {
            checkAttributeValidation(mo, attributeName, (Vector) values);
        } catch (AttributeValidationException e) {
            throw e;
        } catch (Exception e) {
            throw new ImsRuntimeException(e);
        }
    }

    /**
     * Converts the exception's messages into task errors against the field, then appends any
     * prepared extra errors. Failures propagate so that callers can fall back to logging.
     */
    private void dealWithValidationException(String fieldName, IMSException imsException, Vector<TaskErrorObject> additionalErrorObjects) throws Exception {
        getTaskSession().addErrorObjects(TaskErrorObject.createTaskErrorObjects(imsException, fieldName, ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, getErrorTagName()));
        if (additionalErrorObjects != null) {
            getTaskSession().addErrorObjects(additionalErrorObjects);
        }
    }

    /**
     * Yields null both when no field is bound to the attribute and when the map is absent.
     */
    private ScreenField getScreenField(String attributeName) throws Exception {
        Map<String, ScreenField> fieldsMap = getFieldMap();
        return fieldsMap == null ? null : fieldsMap.get(attributeName);
    }

    /**
     * A write is refused when the screen field is read-only or the object reports read-only, with
     * the field checked first; the exception records read-write as the required permission and
     * read-only as the actual one.
     */
    private void checkAttributeWritePermission(PermissionType attributePermission, ScreenField field, String attributeName) throws AttributePermissionException {
        if (field != null && field.getPermission() == PermissionType.READONLY) {
            throw new AttributePermissionException(attributeName, PermissionType.READWRITE, PermissionType.READONLY);
        }

        if (attributePermission == PermissionType.READONLY) {
            throw new AttributePermissionException(attributeName, PermissionType.READWRITE, PermissionType.READONLY);
        }
    }

    private void checkAttributePresent(ManagedObject mo, String attributeName) throws AttributeNotPresentException {
        if (mo.containsKey(attributeName) == false) {
            throw new AttributeNotPresentException(attributeName);
        }
    }

    /**
     * Null or empty value vectors, and attributes with no screen field, skip validation entirely.
     */
    private void checkAttributeValidation(ManagedObject mo, String attributeName, Vector<Object> values) throws AttributeValidationException, Exception {
        logger.debug("checkAttributeValidation: start to validate attribute values");
        if (values != null && !values.isEmpty()) {
            ScreenField field = getFieldMap().get(attributeName);
            if (field != null) {
                evaluateTaskValidation(attributeName, values, field, mo);
            }
        }
        logger.debug("checkAttributeValidation: validate attribute values successfully");
    }

    /**
     * Tag attached to error objects: the tab handler's tag when one is attached, otherwise the
     * screen's tag.
     */
    protected String getErrorTagName() {
        // If tab handler - then use tag name from component instance
        if (getTabHandler() != null) {
            return getTabHandler().getTagName();
        }
        return getScreen().getTag();
    }

    /**
     * Returns whether the error reached the task, so callers log only when it did not. The field
     * name is resolved inside the try, because building the field map can itself throw.
     */
    private boolean addError(String errorCode, String attributeName) {
        try {
            String fieldName = getFieldName(attributeName);

            Object[] param = { fieldName };
            TaskErrorObject taskError = new TaskErrorObject(errorCode, param, fieldName, ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, getErrorTagName());

            getTaskSession().addErrorObject(taskError);
            return true;
        } catch (Exception e) {
            logger.error("Could not add error " + errorCode + " for attribute " + attributeName, e);
            return false;
        }
    }

    /**
     * Same as addError but takes an already resolved field name; the TaskErrorObject is built
     * outside the try, so only the add is guarded.
     */
    private boolean addErrorForField(String errorCode, String fieldName) {
        Object[] param = { fieldName };
        TaskErrorObject taskError = new TaskErrorObject(errorCode, param, fieldName, ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, getErrorTagName());

        try {
            getTaskSession().addErrorObject(taskError);
            return true;
        } catch (Exception e) {
            logger.error("Could not add error " + errorCode + " for field " + fieldName, e);
            return false;
        }
    }
    
    
    /**
     * Per-handler cache created in initialize, holding result fields and validation settings per
     * object type, compiled scripts by source text, and one JavascriptContext. Entries are never
     * removed, and its maps are plain HashMaps with no synchronisation.
     */
    private class ScreenValidationCache {
        private HashMap<ObjectType, Fields> cachedFields = new HashMap<ObjectType, Fields>();
        private HashMap<ObjectType, HashMap<String, FieldValidation>> fieldValidationConfig = new HashMap<ObjectType, HashMap<String, FieldValidation>>();
        private ImsEnvironment env;
        private Map<String, Script> scripts = null;
        private JavascriptContext jsContext = null;

        private ScreenValidationCache (ImsEnvironment env) {
            this.env = env;
            jsContext = new JavascriptContext();
            scripts = new HashMap<String, Script>();
        }

        /**
         * Caches the result fields of the given object type if not cached yet.
         * @param objType
         */
        private void addFields(ObjectType objType) throws Exception {
            // Result fields are loaded from the environment only on the first request for each
            // object type.
            if (!cachedFields.containsKey(objType)){
                cachedFields.put(objType, (ManagedObjectUtil.getResultFields(env, objType)));
            }
        }

        private Fields getFields(ObjectType objType) throws Exception {
            addFields(objType);
            return cachedFields.get(objType);
        }

        /**
         * Creates the FieldValidation for a type and attribute only once, so the settings of the
         * first field seen are the ones kept.
         */
        private void addFieldValidation (ObjectType objType, String attributeName, ScreenField field) throws Exception {
            if (!fieldValidationConfig.containsKey(objType)){
                fieldValidationConfig.put(objType, new HashMap<String,FieldValidation>());
            }

            if (!fieldValidationConfig.get(objType).containsKey(attributeName)){
                fieldValidationConfig.get(objType).put(attributeName, new FieldValidation(field));
            }
        }

        public FieldValidation getFieldValidation (ObjectType objType, String attributeName) {
            HashMap<String, FieldValidation> map = fieldValidationConfig.get(objType);

            // Returns null when the object type has no entries yet.
            return map == null ? null : fieldValidationConfig.get(objType).get(attributeName);
        }

        private JavascriptContext getJSContext() {
            return jsContext;
        }

        private Script getJSScript(Context cx, String jScript) {
            Script script = scripts.get(jScript);
            if (script == null){
                script = cx.compileString(jScript, "screenValidation", 0, null);
                scripts.put(jScript,script);
            }
            return script;
        }
    }

    /**
     * Keeps one Rhino Context per thread. The first call on a thread enters a new context and
     * later calls re-enter the stored one; each call must be matched by Context.exit, as in the
     * finally block of callJavaScript.
     */
    private class JavascriptContext {
        private ThreadLocal<Context> localContext = new ThreadLocal<Context>();

        private Context getJSContext() {
            Context context = localContext.get();
            if (context == null) {
                // entered a context in this thread
                context = Context.enter();
                localContext.set(context);
            } else {
                context = Context.enter(context);
            }
            return context;
        }
    }

    /**
     * Validation settings for one field, read once from its Config: which of regex, Java class and
     * script are present, a validator instance created once and reused, and a map of results keyed
     * by original value. The result map exists only when at least one check is configured, which
     * is why callers test noValidationConfigured first.
     */
    private class FieldValidation {
        private boolean hasJavaClass = false;
        private boolean hasRegex = false;
        private boolean hasJScript = false;
        private String regex = null;
        private String javaClass = null;
        private String jScript = null;
        private TaskValidator tValid = null;
        private HashMap<String, FieldValidationResult> evaluatedResults ;

        private FieldValidation(ScreenField field) throws Exception {
            PropertyDict config = field.getLinkedDataDict("Config");

            //regex
            try {
                regex = config.getString(ScreenHandlerBase.CONFIG_VALIDATION_EXPRESSION);
            } catch (AttributeNotPresentException anpe) {}

            // A blank expression counts as absent, the same rule used for the class name and the
            // script below.
            hasRegex = (regex != null && !regex.trim().isEmpty());

            // 1. Java Class
            try {
                javaClass = config.getString(ScreenHandlerBase.CONFIG_VALIDATION_JAVA);
                hasJavaClass = (javaClass != null && !javaClass.trim().isEmpty());
                if (hasJavaClass) {
                    // The name is trimmed before loading. A load or instantiation failure makes
                    // the constructor throw IMSException key 4006, so addFieldValidation caches
                    // nothing for that attribute and the next call tries again.
                    Class<?> clazz = Class.forName(javaClass.trim());
                    tValid = (TaskValidator) clazz.newInstance();
                }
            } catch (AttributeNotPresentException anpe) {
                // ignore if not present
            } catch (Exception ex) {
                throw new IMSException("4006", new Object[] { javaClass, ex.getMessage() });
            }

            // 2. JavaScript
            try {
                jScript = config.getString(ScreenHandlerBase.CONFIG_VALIDATION_JAVA_SCRIPT);
                hasJScript = (jScript != null && !jScript.trim().isEmpty());
            } catch (AttributeNotPresentException anpe) {
                // ignore if not present
            }

            if (hasRegex || hasJavaClass || hasJScript) {
                evaluatedResults = new HashMap<String, FieldValidationResult>();
            }
        }

        private boolean hasRegex() {
            return hasRegex;
        }

        private boolean hasJavaClass() {
            return hasJavaClass;
        }

        private boolean hasJScript() {
            return hasJScript;
        }

        private boolean noValidationConfigured() {
            return !hasRegex && !hasJavaClass && !hasJScript;
        }

        private String getRegex() {
            return regex;
        }

        private String getJavaClass() {
            return javaClass;
        }

        private TaskValidator getTaskValidator() {
            return tValid;
        }

        private String getJScript() {
            return jScript;
        }

        /**
         * Keyed by the value before any rewrite; a later result for the same value replaces the
         * earlier one.
         */
        private void addValidationResult(String origValue, String newValue, Exception exp) {
            FieldValidationResult result = new FieldValidationResult(newValue,exp);
            evaluatedResults.put(origValue, result);
        }

        public FieldValidationResult getValidationResult(String origValue) {
            return evaluatedResults.get(origValue);
        }

        private boolean isValidated(String origValue) {
            return getValidationResult(origValue) != null;
        }
    }

    /**
     * Outcome for one input value: the value to store, and the exception thrown or null if the
     * value passed.
     */
    private class FieldValidationResult {
        private String newValue;
        private Exception exp;

        private FieldValidationResult(String newValue, Exception exp) {
            this.newValue = newValue;
            this.exp = exp;
        }

        public String getNewValue() {
            return newValue;
        }

        public Exception getException() {
            return exp;
        }
    }
}
