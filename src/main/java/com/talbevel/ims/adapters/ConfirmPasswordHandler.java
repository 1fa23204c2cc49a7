/*
 * Checks a password change against a confirmation field and an old-password field. initialize
 * seeds the old-password field with the stored password, and toLogical blanks it. toPhysical
 * encrypts the confirmation value, and validate then accepts an unchanged password or
 * authenticates the old one. It also requires the confirmation, whether plain or decrypted, to
 * equal the new password, and rejects blank confirmations with IMSException codes. When both
 * BlthPasswordServices flags are set, the password and confirmation values are blanked.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.LogicalAttributeAdapter;
import com.talbevel.imapi.LogicalAttributeContext;
import com.talbevel.imapi.impl.LogicalAttributeContextImpl;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.directory.DirectoryProvider;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.util.Hashtable;

public class ConfirmPasswordHandler extends LogicalAttributeAdapter {

	private final String LA_CONFIRMATION   = "ConfirmationAttributeName";
	private final String LA_OLDPASSWORD    = "OldPasswordAttributeName";
	private final String PA_PASSWORD       = "PasswordAttributeName";
	private final String DEFAULT_VALUE     = "";
	/**
	 * Set by toLogical and reset by initialize; it is per adapter instance, so it carries over
	 * between calls on that instance.
	 */
	private String origPassword = "";

	public void init(Hashtable imeProperties) throws Exception{}

	/**
	 * Because the confirmation is stored encrypted here, validate must try decryptString before
	 * comparing it with the password.
	 */
	public void toPhysical(LogicalAttributeContext attrContext) throws Exception {
	    logDebugMessage("ConfirmPasswordHandler toPhysical",true);
		String laConfirmFieldAttrName = attrContext.getLogicalAttributeName(LA_CONFIRMATION);
		String confirmValueEnc=attrContext.encryptString(attrContext.getLogicalAttributeValue(laConfirmFieldAttrName));
		attrContext.setLogicalAttributeValue(laConfirmFieldAttrName, confirmValueEnc);		
	}

	/**
	 * Empties the old-password field. When both flags are true, it also sets an empty logical
	 * value under the password's physical attribute name.
	 */
	public void toLogical(LogicalAttributeContext attrContext) throws Exception {
	    logDebugMessage("ConfirmPasswordHandler toLogical",true);
		String laOldPasswordFieldAttrName = attrContext.getLogicalAttributeName(LA_OLDPASSWORD);
		String paPasswordFieldAttrName = attrContext.getPhysicalAttributeName(PA_PASSWORD);
		attrContext.setLogicalAttributeValue(laOldPasswordFieldAttrName, DEFAULT_VALUE);
		origPassword = attrContext.getPhysicalAttributeValue(paPasswordFieldAttrName);
		if (BlthPasswordServices.clearPassword && BlthPasswordServices.clearPasswordConfirm) {
		    attrContext.setLogicalAttributeValue(paPasswordFieldAttrName,"");
		}
	}

	public void validate(LogicalAttributeContext attrContext) throws Exception {
	    logDebugMessage("ConfirmPasswordHandler validate",true);
		String laConfirmFieldAttrName = attrContext.getLogicalAttributeName(LA_CONFIRMATION);
		String laOldPasswordFieldAttrName = attrContext.getLogicalAttributeName(LA_OLDPASSWORD);
		String paPasswordFieldAttrName = attrContext.getPhysicalAttributeName(PA_PASSWORD);
		
		String oldPassword = attrContext.getLogicalAttributeValue(laOldPasswordFieldAttrName);
		String laConfirmFieldAttrValue = attrContext.getLogicalAttributeValue(laConfirmFieldAttrName);
		
		// Requires a LogicalAttributeContextImpl whose managed object is a User, or this cast
		// throws ClassCastException. The User's original attribute is the baseline for the
		// no-change test.
		LogicalAttributeContextImpl attrContextImp =(LogicalAttributeContextImpl)attrContext;
		User user = (User)attrContextImp.getManagedObj();
		String originalPassword = user.getOriginalAttribute(paPasswordFieldAttrName);
		
		// Allow password update if there has been a change in value.
		// Same value assigned = no change.
		if(originalPassword.equals(attrContext.getPhysicalAttributeValue(paPasswordFieldAttrName)) && laConfirmFieldAttrValue.trim().length() == 0) {
			return;
		}

		// If nothing was entered and clearPassword is set, the original password is written back
		// under the password name and validation ends without error.
		if(oldPassword.equals(DEFAULT_VALUE) && laConfirmFieldAttrValue.equals(DEFAULT_VALUE) && BlthPasswordServices.clearPassword){
			attrContext.setLogicalAttributeValue(paPasswordFieldAttrName, originalPassword);
			return;
		}
		
		// if oldPassword was sent, validate
		if(oldPassword != null && !oldPassword.equals("")) {
			// authenticate old password
			ManagedObject subject = attrContext.getSubject();
			// Only a persisted User is checked through its directory provider; an unpersisted
			// subject skips this check, and a failed check throws code 3021.
			if ((subject instanceof User) && subject.persisted()) {

				// authenticate
				DirectoryProvider directoryProvider = subject.getImsDirectory().getDirectoryProvider();
				if (!(directoryProvider.authenticate((User)subject, oldPassword))) {
					IMSException imsx = new IMSException("3021", new Object[]{});
					throw imsx;
				}
			}
		}

		
		// The match check runs when the new password differs from the old-password field or a
		// non-blank confirmation was given.
		if (!(attrContext.getPhysicalAttributeValue(paPasswordFieldAttrName).equals(attrContext.getLogicalAttributeValue(laOldPasswordFieldAttrName))) ||
		      (attrContext.getLogicalAttributeValue(laConfirmFieldAttrName).trim().length() != 0))       
        {
			boolean noMatch = false;
			if (laConfirmFieldAttrValue.equals(attrContext.getPhysicalAttributeValue(paPasswordFieldAttrName))) {
				// password and confirm match, no need to go any further
			} else {
				// Currently, when Password and Confirm values are different, the Confirm value is in the encoded format.
				// To verify them, your should decode the value first.
				String laConfirmFieldAttrValueDecrypted = null;
				try {
					laConfirmFieldAttrValueDecrypted=attrContext.decryptString(laConfirmFieldAttrValue);
				} catch (Exception e) {
					// If it's not encoded, the format exception will be thrown. 
					// In this case we keep this exception from interrupting this whole code blocks' behaviour.
				}

				// If decryption threw or gave null, the raw value is compared. On a match, the
				// decrypted text replaces the stored confirmation.
				laConfirmFieldAttrValueDecrypted =   laConfirmFieldAttrValueDecrypted == null ? laConfirmFieldAttrValue :  laConfirmFieldAttrValueDecrypted; 
				if (laConfirmFieldAttrValueDecrypted.equals(attrContext.getPhysicalAttributeValue(paPasswordFieldAttrName))) {
					attrContext.setLogicalAttributeValue(laConfirmFieldAttrName, laConfirmFieldAttrValueDecrypted);					
				} else {
					noMatch = true;
				} 
			} 
						
			// Fields are blanked only when both flags are set; the error is attached to the
			// confirmation field with code 3000.
			if (noMatch) {
				if (BlthPasswordServices.clearPassword && BlthPasswordServices.clearPasswordConfirm) {
					attrContext.setLogicalAttributeValue(paPasswordFieldAttrName, "");
					attrContext.setLogicalAttributeValue(laConfirmFieldAttrName, "");
				}
				IMSException ims_ex = new IMSException();
				Object[] params = new Object[0];
				ims_ex.addUserMessage(laConfirmFieldAttrName, "3000", params);
				throw ims_ex;
			}
		}

		// Example: a confirmation of two spaces, with the password equal to the old-password
		// field, skips the match block and throws 3020 here.
		if (((attrContext.getLogicalAttributeValue(laOldPasswordFieldAttrName).length() == 0) &&
             (attrContext.getLogicalAttributeValue(laConfirmFieldAttrName).length() == 0))||
            ((attrContext.getLogicalAttributeValue(laConfirmFieldAttrName).length() > 0) && 
             (attrContext.getLogicalAttributeValue(laConfirmFieldAttrName).trim().length() == 0))) 
        {
		   IMSException imsx = new IMSException("3020", new Object[0]);
		   throw imsx;
		}
	}

	/**
	 * After this, the password equals the old-password field, so validate's match check runs only
	 * if a confirmation is given.
	 */
	public void initialize(LogicalAttributeContext attrContext) throws Exception {
	    logDebugMessage("ConfirmPasswordHandler initalize",true);
	    origPassword = "";
	    logDebugMessage("[ConfirmPasswordHandler initalize] origPassword is initialized.",true);
		attrContext.getLogicalAttributeName(LA_CONFIRMATION);
		String laOldPasswordFieldAttrName = attrContext.getLogicalAttributeName(LA_OLDPASSWORD);
		String paPasswordFieldAttrName = attrContext.getPhysicalAttributeName(PA_PASSWORD);
		attrContext.setLogicalAttributeValue(laOldPasswordFieldAttrName, attrContext.getPhysicalAttributeValue(paPasswordFieldAttrName));
	}
}
