/*
 * Mirrors approved directory user events onto accounts in the AOK userstore through a JIAM
 * session. approved() checks that AOK is enabled for the task's environment and what type the
 * event is, then passes the user to a create, modify, enable/disable or delete helper. Each helper
 * builds a map of AOK property names to string values. It passes that map with an Operation to
 * processAOKAccount, which opens a session, creates or finds the account in the endpoint's
 * Accounts container, applies the values, commits and checks the commit status. For create, the
 * otp value read back after the commit is stored on the user as %ENROLLMENT_CODE%.
 */
package com.talbevel.ims.aok.adapters;

import com.ca.commons.json.JSONArray;
import com.ca.commons.json.JSONObject;
import com.ca.commons.json.JSONValue;
import com.ca.iam.model.IAMAccount;
import com.ca.iam.model.IAMAlreadyExistsException;
import com.ca.iam.model.IAMCommitStatus;
import com.ca.iam.model.IAMContainer;
import com.ca.iam.model.IAMEndPoint;
import com.ca.iam.model.IAMSession;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.aok.util.AOKConstants;
import com.talbevel.ims.aok.util.AOKUtil;
import com.talbevel.ims.aok.util.JCSJIAMSessionHelper;
import com.talbevel.ims.bootstrap.IMSEventListenerAdapter;
import com.talbevel.ims.businessprocess.IMSAfterStateListener;
import com.talbevel.ims.businessprocess.IMSEventStateListener;
import com.talbevel.ims.events.CreateUserEvent;
import com.talbevel.ims.events.DeleteUserEvent;
import com.talbevel.ims.events.DisableUserEvent;
import com.talbevel.ims.events.EnableUserEvent;
import com.talbevel.ims.events.ModifyUserEvent;
import com.talbevel.ims.events.SelfRegisterUserEvent;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.exception.ImsRuntimeException;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.UserConsoleDefinition;
import com.talbevel.llsdk6.imsapi.type.DisabledReasonType;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *  This listener processes user events and performs corresponding operations on AOK userstore.
 *  
 *
 */
public class AOKConnectorListener extends IMSEventListenerAdapter 
implements IMSEventStateListener, IMSAfterStateListener 
{

	/**
	 * This is logger for this class.
	 */
	public static final Logger logger = Logger.getLogger("com.talbevel.ims.aok.AOKConnectorListener");

	/**
	 * Selects the branch taken in processAOKAccount: CREATE makes a new account, DELETE removes
	 * one, RESET_CREDENTIALS rewrites application statuses, SUSPEND first compares the stored
	 * suspended flag, and MODIFY only writes the given values.
	 */
	private enum Operation {
		CREATE, MODIFY, DELETE, SUSPEND, RESET_CREDENTIALS
	};
	
	/**
	 * Overiding the approved() method that is Called when event is approved.
	 * AOK userstore operation is associated with corresponding registered directory operation.
	 */
	@Override
	public void approved(IMSEvent inEvent) throws Exception 
	{
		//if aok integration is not enabled then return
		if(!AOKUtil.isAOKEnabled(inEvent.getTaskSession().getTask().getImsEnvironment())) {
			// While AOK is disabled for the environment no event is handled, and directory changes
			// made in that time are not sent to AOK afterwards.
			return;
		}
		// Events that are not UserEvent, and user events of any type other than the five checked
		// below, fall through without an AOK call.
		if (inEvent instanceof UserEvent) {
			UserEvent aUserEvent = (UserEvent) inEvent;
			// Self-registration is handled exactly like an administrative create.
			if (inEvent instanceof CreateUserEvent
					|| inEvent instanceof SelfRegisterUserEvent) {
				createAccount(aUserEvent.getUser());
			} else if (inEvent instanceof ModifyUserEvent) {
				modifyAccount(aUserEvent.getUser());
			} else if (inEvent instanceof EnableUserEvent) {
				disableEnableAccount(aUserEvent.getUser(), true);
			} else if (inEvent instanceof DisableUserEvent) {
				disableEnableAccount(aUserEvent.getUser(), false);
			} else if (inEvent instanceof DeleteUserEvent) {
				deleteAccount(aUserEvent.getUser());
			}
		}
	}
	
	/**
	 * Creates an AOK user corresponding to directory user.
	 * 
	 * @param user
	 * @throws Exception
	 */
	private void createAccount(User user) throws Exception {
		UserConsoleDefinition ucDef = AOKUtil.getUserConsoleDefinition(user.getImsEnvironment());
		Map<String, String> attrs = new HashMap<String, String>();
		// %USER_ID% becomes the AOK account name and, below, both the login id and the federation
		// id of the single application entry.
		String accountName = user.getAttribute("%USER_ID%");
		logger.debug("Creating AOK account for" + accountName);
		attrs.put("name", accountName);
		// parseInt throws NumberFormatException if %ENABLED_STATE% is absent or not numeric, which
		// ends the create before any session is opened.
		int enableState = Integer.parseInt(user.getAttribute("%ENABLED_STATE%"));
		// Keeps only the admin-disabled and inactivity bits. The test below passes only when both
		// are set: a state carrying just the admin-disabled bit masks to that bit alone, differs
		// from the mask and falls to the isEnabled() branch.
		enableState = enableState & MASK_SELF_REG_WITH_EMAIL_CONFIRM;
		// With both bits set, the AOK account is created unsuspended whatever isEnabled() returns.
		if (enableState == MASK_SELF_REG_WITH_EMAIL_CONFIRM) {			
			attrs.put("suspended", Boolean.FALSE
					.toString());
		} else {
			attrs.put("suspended", user.isEnabled() ? Boolean.FALSE
					.toString()
					: Boolean.TRUE.toString());
		}

		// set email address
		attrs.put("emailAddress", user
				.getAttribute("%EMAIL%"));

		// set phone number
		String phoneAttr = ucDef.getAokPhoneMapping();
		// The phone attribute name comes from getAokPhoneMapping for the environment, so which
		// user attribute is read depends on that mapping.
		attrs.put("phoneNumber", user
				.getAttribute(phoneAttr));
		// Builds the one application entry that links the account to the configured auth app in
		// the pre-enroll status. It is serialized as a one-element JSON array string because every
		// value in attrs must be a string.
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("appid", JSONValue
				.jsonString(ucDef.getAuthApp()));
		jsonObj.put("apptype", JSONValue
				.jsonNumber(AOKConstants.IM_AOK_APPLICATION_TYPE));
		jsonObj.put("apploginid", JSONValue
				.jsonString(accountName));
		jsonObj.put("appfederationid", JSONValue
				.jsonString(accountName));
		jsonObj.put("appstatus", JSONValue
				.jsonString(AOKConstants.ACCOUNT_APP_PRE_ENROLL_STATUS));
		attrs.put("applications", JSONValue.jsonArray(
				new JSONValue[] {JSONValue.jsonObject(jsonObj)}).toJSONString());
		// The personal assurance message is sent only when the user carries |PAM|.
		if(user.containsAttribute("|PAM|")){
			attrs.put("personalAssuranceMessage", user.getAttribute("|PAM|"));
		}
		// processAOKAccount returns the account's otp after a committed create, but "0" if AOK
		// reports the account already exists, so the stored enrollment code can be "0".
		String opt = processAOKAccount(user.getImsEnvironment(), accountName, Operation.CREATE, attrs);
		user.setAttribute("%ENROLLMENT_CODE%", opt);		
		logger.debug("Successfully created AOK account for" + accountName);
	}
	
	/**
	 * Modifies AOK user corresponding to directory user.
	 * 
	 * @param user
	 * @throws Exception
	 */
	private void modifyAccount(final User user) throws Exception {
		Map<String, String> attrs = new HashMap<String, String>();
		String accountName = user.getAttribute("%USER_ID%");
		logger.debug("Modifying AOK account for" + accountName);
		// Each property is added only if its attribute is present and changed in this event, so
		// the update carries just the changes.
		if (user.containsAttribute("%ENABLED_STATE%")
				&& user.hasAttributeChanged("%ENABLED_STATE%")) {
			attrs.put("suspended",
					user.isEnabled() ? Boolean.FALSE.toString() : Boolean.TRUE
							.toString());
		}
		if (user.containsAttribute("%EMAIL%")
				&& user.hasAttributeChanged("%EMAIL%")) {
			attrs.put("emailAddress", user
					.getAttribute("%EMAIL%"));
		}
		// Here the phone mapping is looked up only to test whether the mapped attribute changed.
		String phoneAttr = AOKUtil.getUserConsoleDefinition(
				user.getImsEnvironment()).getAokPhoneMapping();
		if (user.containsAttribute(phoneAttr)
				&& user.hasAttributeChanged(phoneAttr)) {
			attrs.put("phoneNumber", user
					.getAttribute(phoneAttr));
		}
		if(user.containsAttribute("|PAM|")
				&& user.hasAttributeChanged("|PAM|")){
			attrs.put("personalAssuranceMessage", user.getAttribute("|PAM|"));
		}
		// An empty map skips processAOKAccount, so no JIAM session is opened when nothing AOK
		// tracks has changed.
		if (!attrs.isEmpty()) {
			processAOKAccount(user.getImsEnvironment(), accountName,
					Operation.MODIFY, attrs);
			logger.debug("Successfully modified AOK account for" + accountName);
		} else {
			logger.debug("AOK account is already synchronized for"
					+ accountName);
		}
	}
	
	/**
	 * Deletes an AOK user corresponding to directory user.
	 * 
	 * @param user
	 * @throws Exception
	 */
	private void deleteAccount(final User user) throws Exception {
		String accountName = user.getAttribute("%USER_ID%");
		logger.debug("Deleting AOK account for" + accountName);
		// values is null because the DELETE branch never reads the map; a missing account is
		// logged and treated as already deleted.
		processAOKAccount(user.getImsEnvironment(), accountName,
				Operation.DELETE, null);
		logger.debug("Successfully deleted AOK account for" + accountName);
	}
	
	/**
	 * Enable/disable AOK users corresponding to directory users.
	 * 
	 * @param user
	 * @param isEnable
	 * @throws Exception
	 */
	private void disableEnableAccount(final User user, boolean isEnable)
			throws Exception {
		String accountName = user.getAttribute("%USER_ID%");
		if (isEnable) {
			logger.debug("Enabling AOK account for" + accountName);
		} else {
			logger.debug("Disabling AOK account for" + accountName);
		}
		Map<String, String> attrs = new HashMap<String, String>();
		// suspended is the inverse of isEnable: enabling sends "false" and disabling sends "true".
		// processAOKAccount skips the commit when AOK already holds that value.
		attrs.put("suspended",
				isEnable ? Boolean.FALSE.toString() : Boolean.TRUE.toString());
		processAOKAccount(user.getImsEnvironment(), accountName,
				Operation.SUSPEND, attrs);
		if (isEnable) {
			logger.debug("Successfully enabled AOK account for" + accountName);
		} else {
			logger.debug("Successfully disabled AOK account for" + accountName);
		}
	}
	
	/**
	 * Resets an AOK user's credentials and keeping the same user account.
	 * 
	 * @param user
	 * @throws Exception
	 */
	private void resetAccountCredentials(final User user) throws Exception {
		// The map starts empty and must be mutable, because the RESET_CREDENTIALS branch puts the
		// rewritten applications into it.
		Map<String, String> attrs = new HashMap<String, String>();
		String accountName = user.getAttribute("%USER_ID%");
		logger.debug("Reset AOK account credentials for" + accountName);
		String opt = processAOKAccount(user.getImsEnvironment(), accountName,
				Operation.RESET_CREDENTIALS, attrs);
		// The returned otp replaces %ENROLLMENT_CODE%; it is "0" when the account has no
		// applications.
		user.setAttribute("%ENROLLMENT_CODE%", opt);
		logger.debug("Successfully modified AOK account for" + accountName);
	}
	
	/**
	 * Uses JIAM operation to perform IAM operations on AOK userstore.
	 * 
	 * @param env
	 * @param accountName
	 * @param operation
	 * @param values
	 * @throws Exception
	 */
	private String processAOKAccount(final ImsEnvironment env,
			final String accountName, final Operation operation,
			final Map<String, String> values) throws Exception {
		// Declared outside the try so the finally block can hand the session to closeJIAMSession
		// on every exit path, early returns included.
		IAMSession session = null;
		try {
			session = JCSJIAMSessionHelper.getJIAMSession(env);
			IAMEndPoint endpoint = AOKUtil.getEndpoint(env, session);
			// Accounts are created and looked up by name in the endpoint's Accounts child
			// container.
			IAMContainer container = endpoint.getChildContainer("Accounts",
					"Accounts");
			IAMAccount account = null;
			// CREATE never looks for an existing account. A duplicate shows up as
			// IAMAlreadyExistsException, which is caught below and turned into "0".
			if (operation == Operation.CREATE) {
				account = container.createAccount(accountName);
			} else {
				account = container.getAccount(accountName);
				if (account == null) {
					// A missing account is an error for every operation except DELETE, which
					// returns "0" without committing.
					if (operation != Operation.DELETE) {
						throw new ImsRuntimeException(
								"AOKConnectorListener.precessAOKAccount: Cannot find AOK user "
										+ accountName);
					} else {
						logger.debug("AOKConnectorListener.precessAOKAccount: User "
								+ accountName + " doesn't exist");
						return "0";
					}
				}
			}
			if (operation == Operation.DELETE) {
				account.delete();
			} else {
				// Credential reset sets every stored application entry back to the pre-enroll
				// status and writes the whole array back through the values loop below. With no
				// stored applications it returns "0" before any commit.
				if (operation == Operation.RESET_CREDENTIALS) {
					account
							.loadProperties(new String[] {"applications"});
					String appStr = account
							.getPropertyAsString("applications");
					if (StringUtil.isEmpty(appStr)) {
						logger.warn("AOKConnectorListener.precessAOKAccount: User "
								+ accountName
								+ " is not enrolled in any application.");
						return "0";
					}
					JSONArray jsonArray = new JSONArray(JSONValue.jsonParse(
							appStr).arrayValue());
					int appNums = jsonArray.size();
					for (int i = 0; i < appNums; i++) {
						JSONObject jsonObj = (JSONObject) jsonArray.get(i)
								.getValue();
						jsonObj
								.put(
										"appstatus",
										JSONValue
												.jsonString(AOKConstants.ACCOUNT_APP_PRE_ENROLL_STATUS));
						jsonArray.set(i, JSONValue.jsonObject(jsonObj));
					}
					values.put("applications", jsonArray
							.toString());
				} else if (operation == Operation.SUSPEND) {
					// check if status is changed
					boolean suspended = Boolean.parseBoolean(account
							.getPropertyAsString("suspended"));
					// If the stored suspended flag already equals the requested one, for example
					// disabling an account AOK already shows as suspended, it returns "0" with
					// nothing set or committed.
					if (suspended == Boolean.parseBoolean(values
							.get("suspended")))
						return "0"; // do nothing
				}
				// Every entry in values is written as a string property; for RESET_CREDENTIALS the
				// only entry is the rewritten applications.
				for (String attr : values.keySet()) {
					String attrVal = values.get(attr);
					account.setPropertyAsString(attr, attrVal);
				}
			}
			// The property changes reach AOK only at this commit, and the status checked below is
			// taken after it.
			session.commit();
			//reset the session to hide the newly created resource
			session.reset();
			
			// A null status is reported as a commit that never ran; any status other than
			// committed becomes an exception.
			IAMCommitStatus status = session.getLastCommitStatus();
			if (status == null) {
				throw new ImsRuntimeException(
						"AOKConnectorListener.precessAOKAccount: AOK account management commitment has not yet been performed for user "
								+ accountName);
			} else {
				int statusInt = status.getStatus();
				// 667: committed, 671: cancelled
				if (statusInt != 667) {
					if (statusInt == 671)
						throw new ImsRuntimeException(
								"AOKConnectorListener.precessAOKAccount: AOK account management is cancelled for user "
										+ accountName);
					else
						throw new ImsRuntimeException(
								"AOKConnectorListener.precessAOKAccount: AOK account management failed for user "
										+ accountName);
				} else {
					logger
							.debug("AOKConnectorListener.precessAOKAccount: AOK account is handled successfully for user "
									+ accountName);
				}
			}
			// Only CREATE and RESET_CREDENTIALS return a real value: the account is fetched again
			// through AOKUtil.getAccount asking for the otp property, and that value is returned.
			if (operation == Operation.CREATE
					|| operation == Operation.RESET_CREDENTIALS) {
				return AOKUtil.getAccount(container, accountName,
						new String[] { "otp" }, true)
						.getPropertyAsString("otp");
			} else {
				return "0";
			}
		} catch (IAMAlreadyExistsException e) {
			// A duplicate create only logs a warning, so the caller carries on with "0" and the
			// event does not fail.
			logger
					.warn("AOKConnectorListener.precessAOKAccount: AOK user "
							+ accountName + " already exists");
			return "0";
		} catch (Exception e) {
			logger
					.error(
							"AOKConnectorListener.precessAOKAccount: Failed to manage AOK account for user "
									+ accountName, e);
			// Every other failure, including the ImsRuntimeExceptions thrown above, is logged and
			// rethrown wrapped in a new ImsRuntimeException.
			throw new ImsRuntimeException(e);
		} finally {
			// Runs after success, early returns and exceptions alike, so each call releases the
			// session it opened.
			JCSJIAMSessionHelper.closeJIAMSession(session);
		}
	}
		
	/**
	 * Bitwise OR of the admin-disabled and inactivity reason masks. createAccount leaves the
	 * account unsuspended when both bits are set in %ENABLED_STATE%.
	 */
	private static final int MASK_SELF_REG_WITH_EMAIL_CONFIRM = DisabledReasonType.ADMIN_DISABLED
			.getMask()
			| DisabledReasonType.INACTIVITY.getMask();
	
}
