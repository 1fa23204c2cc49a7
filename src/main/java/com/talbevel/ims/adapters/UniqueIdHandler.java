/*
 * Gives a new account a random UUID as its user id in the validate step, writing it to whichever
 * physical attribute the context maps to the logical name USER_ID. init copies and logs the
 * configured properties; initialize, toLogical and toPhysical only log. Each hook wraps any
 * failure in an IMSException that carries the error text as a user message.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.LogicalAttributeAdapter;
import com.talbevel.imapi.LogicalAttributeContext;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;

//================================================================
//
// This is used to generate unique user id for a new account.
//
//================================================================

public class UniqueIdHandler extends LogicalAttributeAdapter {
    /**
     * Copy of the configured properties taken in init; null before init runs.
     */
    Hashtable<String,String> userDefinedProperties = null;

	/**
	 * putAll throws if imeProperties is null; the loop then logs each key:value pair at debug
	 * level.
	 */
	public void init(Hashtable imeProperties) throws Exception {

		userDefinedProperties = new Hashtable<String,String>();
		userDefinedProperties.putAll(imeProperties);
		
		logDebugMessage(this.getClass().getSimpleName() +" - LAH Properties: START", false);
		for (Enumeration e = imeProperties.keys() ; e.hasMoreElements() ;) {
			Object k = e.nextElement();
			logDebugMessage(k +":"+ imeProperties.get(k), false);    	        
		}	
		logDebugMessage(this.getClass().getSimpleName() +" - LAH Properties: END", false);
	}

	/**
	 * Only logs entry and exit; the catch keeps the shared error-wrapping pattern.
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

			logInfoMessage(this.getClass().getSimpleName()+" - Generating uuid", false);

        	// randomUUID gives a random UUID whose string form is 36 characters in five
        	// hyphen-separated hex groups of 8-4-4-4-12; no search of the user provider is made,
        	// so uniqueness rests on randomness alone.
        	String uuid = UUID.randomUUID().toString();

        	// A subject that is not a User fails this cast and ends in the catch as an
        	// IMSException.
        	User u = ((User) attrContext.getSubject());

        	logInfoMessage(this.getClass().getSimpleName()+" - Setting the UserId to: [" + uuid +"]", false);

			// The attribute name is resolved through the context, so the logical name USER_ID is
			// written to the provider's physical attribute.
			u.setValue(attrContext.getPhysicalAttributeName("USER_ID"), uuid);

			logDebugMessage(this.getClass().getSimpleName()+" - inside validate: END", false);
		} catch (Exception e) {
			// Only the original exception's message text reaches the IMSException, not the
			// exception itself.
			logErrorMessage(this.getClass().getSimpleName()+" - Failed to validate screen: " + e.getMessage(), false);
			IMSException ims_ex = new com.talbevel.ims.exception.IMSException();
			ims_ex.addUserMessage(this.getClass().getSimpleName()+" - Failed to validate screen: " + e.getMessage());
			throw ims_ex;
		}
	}

	/**
	 * No mapping work here; logs only.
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

	/**
	 * Logs only, with the same error wrapping as the other hooks.
	 */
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
