/*
 * Sets a freshly generated temporary password on the task's user. init reads whether the password
 * may be shown. handleTask makes sure the user has a writable password attribute, asks the
 * password service for a temporary value and stores it. It then optionally reports the password on
 * screen and marks the session as having a generated password.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.BLTHAdapter;
import com.talbevel.imapi.BLTHContext;
import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.PasswordService;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.tabhandlers.ErrorLevel;
import com.talbevel.ims.tabhandlers.ProcessStep;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.type.PermissionType;

import java.util.Hashtable;

public class BLTHGenerateTemporaryPassword extends BLTHAdapter implements
		AttributeNames {
	/**
	 * Defaults to showing the password when ShowPwdOnScreen is not configured.
	 */
	private boolean bDisplayPassword = true;
	private static final String DISPLAY_PASSWORD = "ShowPwdOnScreen";

	@SuppressWarnings("rawtypes")
	public void init(Hashtable imeProperties) throws Exception {
		String flag = (String) imeProperties.get(DISPLAY_PASSWORD);
		if (flag != null)
			bDisplayPassword = Boolean.valueOf(flag).booleanValue();
		logInfoMessage("Display Password on Screen flag set to "
				+ bDisplayPassword, true);
	}

	public boolean shouldExecute(BLTHContext context) {
		return true;
	}

	public int handleTask(BLTHContext context) throws Exception {
		String logName = "tasktrack.tmt.validation";
		TheContainer.logDebugMessage(
				"In BLTHGenerateTemporaryPassword", logName);
		User user = context.getUser();
		if (user == null) {
			TheContainer
					.logDebugMessage(
							"In BLTHGenerateTemporaryPassword the USER is null.... not able to generate temporary password",
							logName);
			return 0;
		}
		// The attribute right is added first so that setAttribute has a read-write password
		// attribute to write to.
		if (!user.containsAttribute("%PASSWORD%")) {
			AttributeRightsCollection arc = new AttributeRightsCollection();
			arc.addEntry(new AttributeRight("%PASSWORD%",
					PermissionType.READWRITE));
			user.addAttributes(arc);
		}
		PasswordService pwdSvc = InternalServiceAccessor.getPasswordService();
		String tempPassword = pwdSvc.getTempPassword(user);
		user.setAttribute("%PASSWORD%", tempPassword);
		if (bDisplayPassword) {
			Object[] params = { tempPassword };
			// Message 4096 carries the plain temporary password as its only parameter.
			IMSException imsx = new IMSException("4096", params);
			context.addMessageObject(imsx,
					"BLTHGenerateTemporaryPassword", ProcessStep.DATAVALIDATE,
					ErrorLevel.SUCCESS);
		}
		// Set whether or not the password was displayed.
		context.setSessionAttribute("IMS_GENERATED_PASSWORD",
				Boolean.TRUE.toString());
		return 0;
	}
}
