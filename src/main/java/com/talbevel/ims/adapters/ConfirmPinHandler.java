/*
 * Validates a PIN change against a confirmation field and an old-PIN field, following the same
 * steps as the password handler. toLogical records the physical PIN in origPassword and blanks the
 * old-PIN field. toPhysical encrypts the confirmation, and validate compares the current PIN with
 * origPassword, authenticates any old PIN through the User, and checks the confirmation with codes
 * 10010 and 10011. Validate therefore depends on toLogical having run first on the same instance.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.LogicalAttributeAdapter;
import com.talbevel.imapi.LogicalAttributeContext;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.util.Hashtable;

public class ConfirmPinHandler extends LogicalAttributeAdapter {

	private final String LA_CONFIRMATION   = "ConfirmationAttributeNamePin";
	private final String LA_OLDPIN         = "OldPinAttributeName";
	private final String PA_PIN            = "PinAttributeName";
	private final String DEFAULT_VALUE     = "";
	/**
	 * Holds the PIN that toLogical read; initialize resets it to empty, and validate uses it as
	 * the unchanged baseline.
	 */
	private String origPassword = "";

	public void init(Hashtable imeProperties) throws Exception{}

	public void toPhysical(LogicalAttributeContext attrContext) throws Exception {
	    logDebugMessage("ConfirmPinHandler toPhysical",true);
		String laConfirmFieldAttrName = attrContext.getLogicalAttributeName(LA_CONFIRMATION);
		String confirmValueEnc=attrContext.encryptString(attrContext.getLogicalAttributeValue(laConfirmFieldAttrName));
		attrContext.setLogicalAttributeValue(laConfirmFieldAttrName, confirmValueEnc);		
	}

	/**
	 * When both BlthPasswordServices flags are true, an empty value is also set under the PIN's
	 * physical name.
	 */
	public void toLogical(LogicalAttributeContext attrContext) throws Exception {
	    logDebugMessage("ConfirmPinHandler toLogical",true);
		String laOldPinFieldAttrName = attrContext.getLogicalAttributeName(LA_OLDPIN);
		String paPinFieldAttrName = attrContext.getPhysicalAttributeName(PA_PIN);
		attrContext.setLogicalAttributeValue(laOldPinFieldAttrName, DEFAULT_VALUE);
		origPassword = attrContext.getPhysicalAttributeValue(paPinFieldAttrName);
		if (BlthPasswordServices.clearPassword && BlthPasswordServices.clearPasswordConfirm) {
		    attrContext.setLogicalAttributeValue(paPinFieldAttrName,"");
		}
	}

	public void validate(LogicalAttributeContext attrContext) throws Exception {
	    logDebugMessage("ConfirmPinHandler validate",true);
		String laConfirmFieldAttrName = attrContext.getLogicalAttributeName(LA_CONFIRMATION);
		String laOldPinFieldAttrName = attrContext.getLogicalAttributeName(LA_OLDPIN);
		String paPinFieldAttrName = attrContext.getPhysicalAttributeName(PA_PIN);
		
		String oldPin = attrContext.getLogicalAttributeValue(laOldPinFieldAttrName);
		String laConfirmFieldAttrValue = attrContext.getLogicalAttributeValue(laConfirmFieldAttrName);

		// The baseline is origPassword, not a stored User attribute. After initialize with no
		// toLogical, origPassword is empty, so this return needs an empty PIN and a blank
		// confirmation.
		if(origPassword.equals(attrContext.getPhysicalAttributeValue(paPinFieldAttrName)) && laConfirmFieldAttrValue.trim().length() == 0) {
			return;}

		// Nothing entered and clearPassword set: the recorded PIN is written back and validation
		// ends.
		if(oldPin.equals(DEFAULT_VALUE) && laConfirmFieldAttrValue.equals(DEFAULT_VALUE) && BlthPasswordServices.clearPassword){
			attrContext.setLogicalAttributeValue(paPinFieldAttrName, origPassword);
			return;
	    }

		// if oldPin was sent, validate
		if(oldPin != null && !oldPin.equals("")) {
			// authenticate old pin
			ManagedObject subject = attrContext.getSubject();
			// The old PIN goes to User.authenticate directly, and only for a persisted User; a
			// failure throws 3021.
			if ((subject instanceof User) && subject.persisted()) {

				// authenticate
				if(!((User)subject).authenticate(oldPin)) {
					IMSException imsx = new IMSException("3021", new Object[]{});
					throw imsx;
				}
			}
		}

		
		if (!(attrContext.getPhysicalAttributeValue(paPinFieldAttrName).equals(attrContext.getLogicalAttributeValue(laOldPinFieldAttrName))) ||
		    (attrContext.getLogicalAttributeValue(laConfirmFieldAttrName).trim().length() != 0))
        {
			boolean noMatch = false;
			if (laConfirmFieldAttrValue.equals(attrContext.getPhysicalAttributeValue(paPinFieldAttrName))) {
				// pin and confirm match, no need to go any further
			} else {
				// Currently, when Pin and Confirm values are different, the Confirm value is in the encoded format.
				// To verify them, your should decode the value first.
				String laConfirmFieldAttrValueDecrypted = null;
				try {
					laConfirmFieldAttrValueDecrypted=attrContext.decryptString(laConfirmFieldAttrValue);
				} catch (Exception e) {
					//If it's not encoded, the format exception will be thrown. In this case we keep this exception from interrupting this whole code blocks' behaviour.
				}
				// The raw confirmation is used when decryption threw or gave null; on a match, the
				// decrypted value is stored back.
				laConfirmFieldAttrValueDecrypted =   laConfirmFieldAttrValueDecrypted == null ? laConfirmFieldAttrValue :  laConfirmFieldAttrValueDecrypted; 
				if (laConfirmFieldAttrValueDecrypted.equals(attrContext.getPhysicalAttributeValue(paPinFieldAttrName))) {
					attrContext.setLogicalAttributeValue(laConfirmFieldAttrName, laConfirmFieldAttrValueDecrypted);					
				} else {
					noMatch = true;
				} 
			} 
			
			// A mismatch blanks both fields only with both flags set and attaches code 10010 to
			// the confirmation field.
			if (noMatch) {
				if (BlthPasswordServices.clearPassword && BlthPasswordServices.clearPasswordConfirm) {
					attrContext.setLogicalAttributeValue(paPinFieldAttrName, "");
					attrContext.setLogicalAttributeValue(laConfirmFieldAttrName, "");
				}

				IMSException ims_ex = new IMSException();
				Object[] params = new Object[0];
				ims_ex.addUserMessage(laConfirmFieldAttrName, "10010", params);
				throw ims_ex;
			} 
		}
		

		// Throws 10011 if the old PIN and the confirmation are both empty, or the confirmation is
		// only whitespace, e.g. a single space.
		if (((attrContext.getLogicalAttributeValue(laOldPinFieldAttrName).length() == 0) &&
             (attrContext.getLogicalAttributeValue(laConfirmFieldAttrName).length() == 0))||
		    ((attrContext.getLogicalAttributeValue(laConfirmFieldAttrName).length() > 0) && 
             (attrContext.getLogicalAttributeValue(laConfirmFieldAttrName).trim().length() == 0)))
        {
			IMSException imsx = new IMSException("10011", new Object[0]);
			throw imsx;
		}
	}

	/**
	 * Copies the current physical PIN into the old-PIN field, so an untouched PIN equals it and
	 * the match check runs only on a confirmation.
	 */
	public void initialize(LogicalAttributeContext attrContext) throws Exception {
	    logDebugMessage("ConfirmPinHandler initalize", true);
	    origPassword = "";
	    logDebugMessage("[ConfirmPinHandler initalize] origPin is initialized.", true);
		String laOldPasswordFieldAttrName = attrContext.getLogicalAttributeName(LA_OLDPIN);
		String paPasswordFieldAttrName = attrContext.getPhysicalAttributeName(PA_PIN);

		attrContext.setLogicalAttributeValue(laOldPasswordFieldAttrName, attrContext.getPhysicalAttributeValue(paPasswordFieldAttrName));
	}
}
