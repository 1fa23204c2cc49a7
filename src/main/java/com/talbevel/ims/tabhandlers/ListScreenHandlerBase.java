/*
 * Supplies list screens with their field set, read from the screen's Fields group, and runs
 * per-field work over managed objects. initializeFields executes each attribute-bound field's
 * InitJavaScript setting for one object. validateFields checks every row of a list against
 * required and maximum-length rules, adding errors to the task session instead of throwing.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.ScreenHandlerMetaDataContext;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.AttributeDetails;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ScreenField;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This base class implements the ListHandler interface.
 */

public class ListScreenHandlerBase extends ScreenHandlerBase implements ListHandler {


	private static final long serialVersionUID = -6581780713776034206L;
	protected final static Logger logger = Logger.getLogger("ims.tmt.list");

	public static final String INITJAVASCRIPT = "InitJavaScript";

    // Implement the ListHandler interface methods --------------------------
 	@Override
	public Vector getFields()  throws Exception
	{
		return _screen.getScreenFields(FIELDS);
	}

 	@Override
	public Vector getFields(ScreenHandlerMetaDataContext mdcontext)  throws Exception
	{
		return mdcontext.getScreen().getScreenFields(FIELDS);
 	}

    @Override
	public void initializeFields(ManagedObject mo) throws Exception {

    	Vector fields = this.getFields();
    	for (int x = 0; x < fields.size(); x++) {
    		ScreenField field = (ScreenField)fields.elementAt(x);
			String assoAttrName = field.getAssociatedAttributeName();
    		// Fields without an associated attribute are skipped, so only attribute-bound fields
    		// can run an initialization script.
    		if (assoAttrName != null && !"".equals(assoAttrName)) {
    			PropertyDict config = field.getLinkedDataDict("Config");
    			String initJS = null;
    			try {
    				// A Config dictionary without InitJavaScript raises
    				// AttributeNotPresentException, which here just means there is no script;
    				// blank scripts are skipped as well.
    				initJS = config.getString(INITJAVASCRIPT);
    			} catch (AttributeNotPresentException e) {
    				// catch silently
    			}
    			if (initJS != null && initJS.trim().length() > 0) {
    				this.callInitJavaScript(initJS, mo, field);
    			}
    		}
    	}
    }


    /**
     * A null list returns at once, and an empty list adds no errors.
     */
    public void validateFields(List<ManagedObject> listObjects) throws Exception
    {
		if (listObjects == null)
			return;

        String envOID = _taskSession.getIMSEnvironment();
        ImsManagedObjectDefinition objectDef = null;

        for(int row = 0; row < listObjects.size(); row++)
        {
        	ManagedObject mo = listObjects.get(row);
	        // The object definition is looked up from the first row's object type and reused for
	        // every later row; if no provider is found it stays null and the lookup is retried on
	        // the next row.
	        if (objectDef == null)
	        {
	        	ManagedObjectProvider mop = InternalServiceAccessor.getManagedObjectProvider(envOID, mo.getObjectType());
	        	if (mop != null)
	        		objectDef = mop.getManagedObjectDefinition();
	        }

    		Vector fields = this.getFields();
	    	for (int i = 0; i < fields.size(); i++) {
	    		ScreenField field = (ScreenField)fields.elementAt(i);
				String assoAttrName = field.getAssociatedAttributeName();
	    		if (assoAttrName != null && !"".equals(assoAttrName))
	    		{
	    			boolean bRequired = false;
	    			int maxLength = 0;

	    			//See if we need the required and max length attributes information
	    			if (objectDef != null && !InternalServiceAccessor.getLogicalAttributeService().isLogical(assoAttrName))
	    			{
			    		// Logical attributes skip the definition lookup, so for them only the
			    		// field's mandatory permission can make them required, and no length limit
			    		// applies.
			    		try
			    		{
				    		AttributeDetails details = objectDef.findAttributeDefinition(assoAttrName);
				    		if (details != null)
				    		{
				    			bRequired = details.isRequired();
				    			// Only single-valued String attributes get a length limit; the
				    			// rest keep maxLength 0, which turns the length check off.
				    			if ("String".equals(details.getValueType()) && !details.isMultiValued())
				    			{
				    				maxLength = details.getMaximumLength();
				    			}
				    		}
	    		    	}
	    				catch (NoSuchObjectException e)
	    				{
	    					//No AttributeDetails found for this attribute
	    				}
	    			}

		    		String value = mo.getAttribute(assoAttrName);

		    		// A mandatory permission on the screen field makes the value required even
		    		// when the attribute definition does not.
		    		if (field.getPermission() != null)
			    	{
			    		if (field.getPermission().isMandatory())
			    			bRequired = true;
			    	}

		    		// With no length limit and not required, the value is read but not checked.
		    		if (maxLength > 0 || bRequired)
			    	{

				    	logger.debug("attribute " + assoAttrName + " has value " + value);
			    		//Check the length of the value, if it's string and if maxLength is specified
			            if (maxLength > 0 && value.length() > maxLength)
			            {
				            // Example: a maximum length of 10 and an 11-character value add error
				            // 4076 with the field name and "10" as parameters.
				            logger.debug("Attribute: " + field.getName() + " exceeds maximum length.");
				            Object[] param = new Object[2];
				            param[0] = field.getName();
							param[1] = String.valueOf(maxLength);
				            TaskErrorObject taskError = new TaskErrorObject("4076", param, field.getName(),
																	ProcessStep.DATAVALIDATE,
																	ErrorLevel.ERROR, getTabHandler().getTagName());
				            _taskSession.addErrorObject(taskError);
			    		}

			    		//Check the required value
			    		if (bRequired && value.length() == 0)
				    	{
				    		// Only an empty string fails this check; a value of only spaces
				    		// passes, since the length is not trimmed.
				    		logger.debug("Attribute: " + field.getName() + " is required.");
				    		Object[] param = new Object[1];
				    		param[0] = field.getName();
				    		TaskErrorObject taskError = new TaskErrorObject("4073", param, field.getName(),
							ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, getTabHandler().getTagName());
	 		                _taskSession.addErrorObject(taskError);
						}
			    	}
	    		}
	    	}
        }
    }

 }
