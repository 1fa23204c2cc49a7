/*
 * Generates a temporary password for the subject user in the validate step, stores it on the
 * user's %PASSWORD% attribute and copies the same value into the session attribute TEMP_PASSWORD.
 * init copies and logs the configured properties, and initialize, toLogical and toPhysical only
 * log entry and exit. Every hook turns any exception into an IMSException whose user message
 * repeats the logged error text, so callers see one exception type.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.LogicalAttributeAdapter;
import com.talbevel.imapi.LogicalAttributeContext;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.util.Enumeration;
import java.util.Hashtable;

//================================================================
//
// This logical attribute generates a temporary password and saves the
// value to a session-level attribute named TEMP_PASSWORD
//
//================================================================

public class TempPasswordHandler extends LogicalAttributeAdapter {
    /**
     * Holds the copy of the configured properties made by init; null until init runs.
     */
    Hashtable<String, String> userDefinedProperties = null;

    public void init(Hashtable imeProperties) throws Exception {

	// Copying into a fresh table means later changes to the caller's table do not alter this
	// handler's copy; putAll throws if imeProperties is null.
	userDefinedProperties = new Hashtable<String,String>();
	userDefinedProperties.putAll(imeProperties);
	
	logDebugMessage(this.getClass().getSimpleName() +" - LAH Properties: START", false);
	// Writes every configured key:value pair at debug level between the START and END markers.
	for (Enumeration e = imeProperties.keys() ; e.hasMoreElements() ;) {
	    Object k = e.nextElement();
	    logDebugMessage(k +":"+ imeProperties.get(k), false);    	        
	}	
	logDebugMessage(this.getClass().getSimpleName() +" - LAH Properties: END", false);
    }

    /**
     * Does no work besides logging; the catch keeps the shared pattern of turning a failure into
     * an IMSException with a user message.
     */
    public void initialize(LogicalAttributeContext attrContext) throws Exception {
       try {	  
	  logDebugMessage(this.getClass().getSimpleName()+" - inside initialize: START", false);
	        
          logDebugMessage(this.getClass().getSimpleName()+" - inside initialize: END", false);
       }
       catch (Exception e) {
          logErrorMessage(this.getClass().getSimpleName()+" - Failed to initialize screen: " + e.getMessage(), false);
          IMSException ims_ex = new IMSException();
          ims_ex.addUserMessage(this.getClass().getSimpleName()+" - Failed to initialize screen: " + e.getMessage());
          throw ims_ex;          
       }
    }
    
    public void validate(LogicalAttributeContext attrContext) throws Exception {
	try {
	    logDebugMessage(this.getClass().getSimpleName()+" - inside validate: START", false);

	    // The subject must be a User; any other subject type fails this cast and leaves through
	    // the catch as an IMSException.
	    User u = ((User) attrContext.getSubject());
	    String generatedPassword = u.generateTemporaryPassword();
	    // The string returned by validateNewPassword replaces the generated one, so the returned
	    // value is what gets stored and exposed.
	    generatedPassword = u.validateNewPassword(generatedPassword);
	    // The password goes onto the user under %PASSWORD%, then the same value is placed in the
	    // session under TEMP_PASSWORD.
	    u.setValue("%PASSWORD%",generatedPassword);
	    // Only a fixed mask is logged, never the password itself.
	    logDebugMessage(this.getClass().getSimpleName()+" - generatedPassword: ****", false);
	    attrContext.setSessionAttribute("TEMP_PASSWORD", generatedPassword);	     
	    logDebugMessage(this.getClass().getSimpleName()+" - Setting the generatedPassword to: [****]", false);	  
	    logDebugMessage(this.getClass().getSimpleName()+" - inside validate: END", false);
	 
	} catch (Exception e) {
	    // The IMSException carries only the message text of the original exception, not the
	    // exception object.
	    logErrorMessage(this.getClass().getSimpleName()+" - Failed to validate screen: " + e.getMessage(), false);
	    IMSException ims_ex = new com.talbevel.ims.exception.IMSException();
	    ims_ex.addUserMessage(this.getClass().getSimpleName()+" - Failed to validate screen: " + e.getMessage());
	    throw ims_ex;
	}
    }

    /**
     * Performs no attribute mapping; it only logs entry and exit.
     */
    public void toLogical(LogicalAttributeContext attrContext) throws Exception {
	try {
	    logDebugMessage(this.getClass().getSimpleName()+" - inside toLogical: START", false);

	    logDebugMessage(this.getClass().getSimpleName()+" - inside toLogical: END", false);
	} catch (Exception e) {
	    logErrorMessage(this.getClass().getSimpleName()+" - Failed to parse logical attributes: " + e.getMessage(), false);
	    IMSException ims_ex = new com.talbevel.ims.exception.IMSException();
	    ims_ex.addUserMessage(this.getClass().getSimpleName()+" - Failed to parse logical attributes: " + e.getMessage());
	    throw ims_ex;
	}
    }
    
    public void toPhysical(LogicalAttributeContext attrContext) throws Exception {
	try {
	    logDebugMessage(this.getClass().getSimpleName()+" - inside toPhysical: START", false);
	            
	    logDebugMessage(this.getClass().getSimpleName()+" - inside toPhysical: END", false);
        } catch (Exception e) {
		logErrorMessage(this.getClass().getSimpleName()+" - Failed to parse physical attributes: " + e.getMessage(), false);
		IMSException ims_ex = new com.talbevel.ims.exception.IMSException();
		ims_ex.addUserMessage(this.getClass().getSimpleName()+" - Failed to parse physical attributes: " + e.getMessage());
		throw ims_ex;
	}
    }

}
