/*
 * Reads this tab's "urlType" setting from its config properties and reports IMSException errors to
 * the user. getURLType goes through getConfigString. addError either rethrows the exception or
 * records it as a data-validation error and rejects the task session.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;

import org.apache.log4j.Logger;

public class AOKTabHandler extends TabHandlerBase {
	
	public static final String URL_TYPE = "urlType";
	public static final String CHANGE_PASSWORD = "cpwdentrypoint.htm";
	public static final String MODIFY_PROFILE = "updateprofile_entry_point.htm";

    private static Logger _log = Logger.getLogger("com.ca.aok.client.AOKTabHandler");
    
    public String getURLType() {
    	return getConfigString(URL_TYPE);
    }

    private String getConfigString(String name) {
        // Stays null when the attribute is missing, so getURLType returns null and only a warning
        // is logged.
        String value = null;

        try {
            value = _configProperties.getString(name);
        }
        catch (AttributeNotPresentException ex) {
            _log.warn("Attribute '" + name + "' not present");
        }

        return value;
    }

    /**
     * Add an error message for this tab and reject the transaction.
     * @param ex The original exception that was raised
     */
    public void addError(IMSException ex) 
    {
       addError(ex, false);
    }
    
    public void addError(IMSException ex, boolean shouldThrow)
    {
    	// When shouldThrow is true the exception propagates at once, and nothing is added to the
    	// task session.
    	if (shouldThrow == true)
    		throw ex;
    	try {
    		_taskSession.addMessageObject(ex, getTagName(), ProcessStep.DATAVALIDATE, ErrorLevel.ERROR);
    		_taskSession.reject();
    	} catch (Exception e) {
    		_log.error("Unable to show error to the user", e);
    	}
    }    
}
