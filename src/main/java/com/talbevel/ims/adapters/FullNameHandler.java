package com.talbevel.ims.adapters;

import com.talbevel.imapi.LogicalAttributeAdapter;
import com.talbevel.imapi.LogicalAttributeContext;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.util.Enumeration;
import java.util.Hashtable;

/*
Required User Properties:
   Format ===> This is the format of FULL_NAME (also accepted as "format" or "FORMAT")
   
Available Placeholders:
   %P%  ===> Replaced by the name prefix
   %F%  ===> Replaced by the first name
   %M%  ===> Replaced by the middle name
   %I%  ===> Replaced by the middle initial followed by "."
   %L%  ===> Replaced by the last name
   %S%  ===> Replaced by the name suffix
   

Example FULL_NAME formats:
   %P% %F% %M% %L% %S%
   %L% %S% , %P% %F% %M%
   %P% %I% %L% %S%
 */
public class FullNameHandler extends LogicalAttributeAdapter 
{
	/**
	 * Filled only by init; toPhysical reads the Format setting from here, so init must run before
	 * toPhysical.
	 */
	Hashtable<String,String> userDefinedProperties = null;
	
	/**
	 * Initialization; call once
	 */
	public void init(Hashtable imeProperties) throws Exception {
		// Copied into this handler's own table. Format keys are later looked up by exact case, so
		// nothing here normalises them.
		userDefinedProperties = new Hashtable<String,String>();
		userDefinedProperties.putAll(imeProperties);
		logDebugMessage(getClass().getSimpleName()+" - LAH Properties: START", false);
		Enumeration<String> e =imeProperties.keys();
		while(e.hasMoreElements()){
			Object k = e.nextElement();
			logDebugMessage(k+":"+imeProperties.get(k), false);
		}
		logDebugMessage(getClass().getSimpleName()+" - LAH Properties: END", false);
	}

	/*
	 * This method is called prior to the account screen being presented.
	 */
	public void initialize(LogicalAttributeContext attrContext) throws Exception {
		// Only logs. Any failure is logged and rethrown as an IMSException carrying the message
		// for the user.
		try {
			logDebugMessage(getClass().getSimpleName()+" - inside initialize: START", false);

			logDebugMessage(getClass().getSimpleName()+" - inside initialize: END", false);
		} catch (Exception e) {
			logErrorMessage(getClass().getSimpleName()+" - Failed to initialize screen: "+e.getMessage(),false);
			IMSException ims_ex = new IMSException();
			ims_ex.addUserMessage(getClass().getSimpleName()+" - Failed to initialize screen: "+e.getMessage());
			throw ims_ex;
		}
	}
	
	/*
	 * This method is called to validate user input.  This method may be
	 * called prior to going to the next page in the workflow or prior
	 * to a modify.
	 */
	public void validate(LogicalAttributeContext attrContext) throws Exception {
		try {
			logDebugMessage(getClass().getSimpleName()+" - inside validate: START", false);
			logDebugMessage(getClass().getSimpleName()+" - inside validate: END", false);
		} catch (Exception e) {
			logErrorMessage(getClass().getSimpleName()+" - Failed to validate screen: "+e.getMessage(),false);
			IMSException ims_ex = new IMSException();
			ims_ex.addUserMessage(getClass().getSimpleName()+" - Failed to validate screen: "+e.getMessage());
			throw ims_ex;
		}
	}
	
	/**
	 * This method is called for the workflow or modify to populate the
	 * logical attribute(s) with values from the directory prior to those
	 * values being presented.  When this method is called, logical attributes
	 * identified in the LAH should be set by getting physical attribute(s) 
	 * values from directories. 
	 */
	public void toLogical(LogicalAttributeContext attrContext) throws Exception {
		try {
			logDebugMessage(getClass().getSimpleName()+" - inside toLogical: START", false);

			logDebugMessage(getClass().getSimpleName()+" - inside toLogical: END", false);
		} catch (Exception e) {
			logErrorMessage(getClass().getSimpleName()+" - Failed to parse logical attributes: "+e.getMessage(),false);
			IMSException ims_ex = new IMSException();
			ims_ex.addUserMessage(getClass().getSimpleName()+" - Failed to parse logical attributes: "+e.getMessage());
			throw ims_ex;
		}
	}
	
	/**
	 * This method is called for the data to be stored in the underlying 
	 * directories or use case application.  When this method is called, 
	 * physical mapped to the  logical attribute(s) being modified should 
	 * be set with user input values.
	 */
	public void toPhysical(LogicalAttributeContext attrContext) throws Exception {
		try {
			logDebugMessage(getClass().getSimpleName()+" - inside toPhysical: START", false);

			logDebugMessage(getClass().getSimpleName()+" - Getting values of physical attributes from directory... ", false);

			// The subject is cast to User, and its name parts are read by their well-known
			// attribute names.
			User u = (User)attrContext.getSubject();
			String NAME_PREFIX = u.getAttribute("%NAME_PREFIX%");
			String FIRST_NAME = u.getAttribute("%FIRST_NAME%");			
			String MIDDLE_NAME = u.getAttribute("%MIDDLE_NAME%");
			String LAST_NAME = u.getAttribute("%LAST_NAME%");
			String NAME_SUFFFIX = u.getAttribute("%NAME_SUFFIX%");

			// A missing attribute becomes an empty string rather than null, because replace
			// throws on a null replacement.
			if (NAME_PREFIX!=null){NAME_PREFIX=NAME_PREFIX.trim();} else {NAME_PREFIX="";}
			if (FIRST_NAME!=null){FIRST_NAME=FIRST_NAME.trim();} else {FIRST_NAME="";}
			if (MIDDLE_NAME!=null){MIDDLE_NAME=MIDDLE_NAME.trim();} else {MIDDLE_NAME="";}
			// The initial is the first character plus a dot, so "Lee" gives "L.". An empty middle
			// name gives "", so %I% leaves no stray dot.
			String MIDDLE_NAME_SHORT = "";
			if (MIDDLE_NAME!=null&&!MIDDLE_NAME.isEmpty()){MIDDLE_NAME_SHORT=MIDDLE_NAME.substring(0, 1)+".";}
			if (LAST_NAME!=null){LAST_NAME=LAST_NAME.trim();} else {LAST_NAME="";}
			if (NAME_SUFFFIX!=null){NAME_SUFFFIX=NAME_SUFFFIX.trim();} else {NAME_SUFFFIX="";}
			
			// Keys are tried in the order Format, format, FORMAT, and the first one present wins.
			// If none is present, the exception is caught below and reported as an IMSException.
			String format = null;
			if(userDefinedProperties.containsKey("Format")){
				format = userDefinedProperties.get("Format");
			}
			else if(userDefinedProperties.containsKey("format")){
				format = userDefinedProperties.get("format");
			}
			else if(userDefinedProperties.containsKey("FORMAT")){
				format = userDefinedProperties.get("FORMAT");
			}
			else{
				throw new Exception("Missing User Property: [Format]");
			}
			logDebugMessage(getClass().getSimpleName()+" - Format: "+format, false);

			// Example: the format "%L%, %F% %I%" with Smith, Anna and Lee gives "Smith, Anna L.".
			String generatedFullName = format.replace("%P%", NAME_PREFIX)
					                         .replace("%F%", FIRST_NAME)
					                         .replace("%M%", MIDDLE_NAME)
					                         .replace("%I%", MIDDLE_NAME_SHORT)
					                         .replace("%L%", LAST_NAME)
					                         .replace("%S%", NAME_SUFFFIX);
			// Trims spaces left at the ends by empty parts, so "%P% %F%" with no prefix gives
			// "Anna". Doubled inner spaces remain.
			generatedFullName=generatedFullName.trim();
			// Writes to the physical attribute mapped to the logical name FULL_NAME.
			attrContext.setPhysicalAttributeValue(attrContext.getPhysicalAttributeName("FULL_NAME"), generatedFullName);
			
			logInfoMessage(getClass().getSimpleName()+" - Setting the FULL_NAME to: ["+generatedFullName+"]", false);

			logDebugMessage(getClass().getSimpleName()+" - inside toPhysical: END", false);
		} catch (Exception e) {
			logErrorMessage(getClass().getSimpleName()+" - Failed to parse physical attributes: "+e.getMessage(),false);
			IMSException ims_ex = new IMSException();
			ims_ex.addUserMessage(getClass().getSimpleName()+" - Failed to parse physical attributes: "+e.getMessage());
			throw ims_ex;
		}
	}

}
