package com.talbevel.ims.tabhandlers;

import com.talbevel.idmutils.xmlwriter.XSDWriter;
import com.talbevel.imapi.BLTHContext;
import com.talbevel.imapi.ScreenHandlerContext;
import com.talbevel.imapi.ScreenHandlerMetaDataContext;
import com.talbevel.imapi.TaskValidator;
import com.talbevel.imapi.impl.BLTHContextImpl;
import com.talbevel.ims.LogicalAttributeDef;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.LogicalAttributeService;
import com.talbevel.ims.events.ForgottenPasswordAuditEvent;
import com.talbevel.ims.events.ForgottenPasswordAuditEventQnAInitiated;
import com.talbevel.ims.events.ForgottenPasswordAuditEventQnALocked;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.otp.OneTimePasswordProvider;
import com.talbevel.ims.sms.impl.SmsProviderFactory;
import com.talbevel.ims.sms.impl.SmsViaEmail;
import com.talbevel.ims.sms.interfaces.BaseService;
import com.talbevel.ims.task.TaskErrorCollection;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.Localizer;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.exception.AttributeValidationException;
import com.talbevel.llsdk6.imsapi.exception.ImsRuntimeException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.metadata.ScreenField;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.AutoSynchType;
import com.talbevel.llsdk6.imsapi.type.ConjunctionType;
import com.talbevel.llsdk6.imsapi.type.DisabledReasonType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsapi.type.SearchDepthType;
import com.talbevel.llsdk6.imsimpl.metadata.ScreenFieldImpl;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.sdk.apiutil.SmApiException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;

/**
 * This class provides search functionality for finding a user, based on the
 * <code>UserSearchHandler</code>.
 * <p>
 * This handler uses two screens, an identify screen and a verification screen.
 * The identify screen defines how to locate the user. Any combination of
 * attributes can be used to identify the user, as long as the criteria identify
 * one single user. The identify screen can contain any of the standard
 * <code>UserSearchHandler</code> screen fields.
 * <p>
 * The verify screen presents the questions the user has previously set up. The
 * answers provided must match the attribute values for the given user in order
 * to verify the user. Alternatively, the user can be verified with a one-time
 * password.
 * <p>
 * This tab handler also takes in a number of parameters for controlling behavior
 * of the tab:
 * <ul>
 * <li>"IdentifyScreen": The screen tag name of the screen to use for identifying
 * the user.</li>
 * <li>"VerifyScreen": The screen tag name of the screen to use for verifying the
 * user once located.</li>
 * <li>"VerifyTitle": The title text that will be used on the verify screen.</li>
 * <li>"NumberQuestions": The number of questions to present to the user on the
 * verify screen.</li>
 * <li>"AllowedIncorrectAnswers": The number of answers that can be incorrect and
 * still consider the user verified.</li>
 * </ul>
 *
 * @see com.talbevel.ims.tabhandlers.ProfileHandler
 * @see com.talbevel.ims.tabhandlers.UserSearchHandler
 */
public class ForgottenPasswordSearchHandler extends UserSearchHandler
{
	private static final long serialVersionUID = 8537342848764987698L;

	// Configuration parameter constants
	public static final int DEFAULT_NUMBER_QUESTIONS = 1;
	public static final int DEFAULT_ALLOWED_ATTEMPTS_PER_PAGE = 1; // One
	public static final int DEFAULT_PAGE_TIMEOUT = 0; // No timeout
	public static final int DEFAULT_ALLOWED_INCORRECT_ANSWERS = 0;
	public static final int DEFAULT_FAILED_ATTEMPT_LIMIT = 0; // No limit
	public static final int DEFAULT_FAILED_ATTEMPT_LOCKOUT_LENGTH = 0; // No lockout
	public static final int DEFAULT_FAILED_ATTEMPT_LOCKOUT_LENGTH_MINS = 0; // No lockout
	public static final int DEFAULT_FAILED_ATTEMPT_LOCKOUT_LENGTH_HOURS = 0; // No lockout
	public static final boolean DEFAULT_FAILED_ATTEMPT_DISABLE_USER = false; // Don't disable
	public static final int DEFAULT_SUCCESSFUL_ATTEMPT_FREQUENCY = 0; // No lockout

	 // Constants used for user attributes
	public static final String VERIFICATION_USER_NAME = "VERIFICATION_USER_NAME";
	public static final String ATTR_VERIFY_ANSWER = "VerifyAnswer";
	public static final String VERIFICATION_STEP = "VerificationStep";
	public static final String VERIFICATION_STEPS_TOTAL = "VerificationStepsTotal";
	public static final String ATTR_ENABLED = "%ENABLED_STATE%";

	// Constants used for configuration and interaction with UI
	public static final String IDENTIFY_TITLE = "IdentifyTitle";
	public static final String VERIFY_TITLE = "VerifyTitle";
	public static final String VERIFY_TITLE_2 = "VerifyTitle2";
	public static final String IDENTIFY_SCREEN = "IdentifyScreen";
	public static final String VERIFY_SCREEN = "VerifyScreen";
	public static final String VERIFY_SCREEN_2 = "VerifyScreen2";
	public static final String NUMBER_QUESTIONS = "NumberQuestions";
	public static final String PAGE_TIMEOUT = "PageTimeout";
	public static final String PAGE_ATTEMPT_LIMIT = "PageAttemptLimit";
	public static final String ALLOWED_INCORRECT_ANSWERS = "AllowedIncorrectAnswers";
	public static final String FAILED_ATTEMPT_LIMIT = "FailedAttemptLimit";
	public static final String FAILED_ATTEMPT_LOCKOUT_LENGTH = "FailedAttemptLockoutLength";
	public static final String FAILED_ATTEMPT_LOCKOUT_LENGTH_MINS = "FailedAttemptLockoutLengthMins";
	public static final String FAILED_ATTEMPT_LOCKOUT_LENGTH_HOURS = "FailedAttemptLockoutLengthHours";
	public static final String FAILED_ATTEMPT_DISABLE_USER = "FailedAttemptDisableUser";
	public static final String SUCCESSFUL_ATTEMPT_FREQUENCY = "SuccessfulAttemptFreq";
	public static final String ATTEMPT_TRACKING_ATTR = "AttemptTrackingAttr";
	public static final String TRACKING_COUNT_ON_PAGE_LOAD = "TrackCountOnPageLoad";
	public static final String ALLOWED_DISABLED_REASONS = "AllowedDisabledReasons";

		// OTP options
	public static final String QNA = "QnA";
	public static final String OTP = "OTP";
	public static final String VALIDATION_OPTION = "ValidationOption";
	public static final String OTP_VALIDATION = "OTPValidation";
	public static final String OTP_LIFETIME = "OTPLifeTime";
	public static final String OTP_VERIFY_SCREEN = "OTPVerifyScreen";
	public static final String OTP_VERIFY_TITLE = "OTPVerifyTitle";
	public static final String OTP_MOBILE_USER_ATTR = "OTPMobileUserAttribute";
	public static final String OTP_EMAIL_USER_ATTR = "OTPEmailUserAttribute";
	public static final String OTP_VERIFY_BUNDLE = "OTPVerify";
	public static final String OTP_SEND_LIMIT = "OTPSendLimit";
	public static final String MOBILE_NUMBER_ATTR = "MobileNumberAttr";
	public static final String EMAIL_ADDRESS_ATTR = "EmailAddrAttr";
	public static final String OTP_MOBILE_HIDE_FIRST = "OTPMobileHideFirst";
	public static final String OTP_MOBILE_HIDE_LAST = "OTPMobileHideLast";
	public static final String OTP_EMAIL_HIDE_FIRST = "OTPEmailHideFirst";
	public static final String OTP_EMAIL_HIDE_LAST = "OTPEmailHideLast";
	public static final int DEFAULT_HIDE_CHARACTERS = 0;

	public static final String OTP_DELIVERY_OPTIONS_ATTR_NAME = "Delivery Options";
	public static final String OTP_DELIVERY_OPTIONS_LA = "|DeliveryOptions|";
	public static final String OTP_SMS_VIA_EMAIL_SERVICE_PROVIDER_LA = "|ServiceProvider|";
	public static final String OTP_ATTR_NAME = "OTP";
	public static final String OTP_VALUE_LA = "|OTP_VALUE|";
	private static final String OTP_DELIVERY_LA_PREFIX = "|OTP_DELIVERY_";
	private static final String OTP_DELIVERY_METHOD_ID = "METHOD_ID";
	private static final String OTP_SMS_VIA_EMAIL_SERVICE_PROVIDER_ID = "|SERVICEPROVIDER_ID|";
	private static final String OTP_DELIVERY_METHOD_TYPE = "METHOD_TYPE";
	private static final String OTP_DELIVERY_METHOD_VALUE = "METHOD_VALUE";
	private static final String OTP_DELIVERY_METHOD_ID_DISPLAYNAME = "Delivery Method ID";
	private static final String OTP_DELIVERY_METHOD_TYPE_DISPLAYNAME = "Delivery Method Type";
	private static final String OTP_DELIVERY_METHOD_VALUE_DISPLAYNAME = "Delivery Method Value";
	protected static final String maxOccurs1 = " maxOccurs=\"1\"";
	public static final String ISGATEWAYSMSVIAEMAIL="isGatewaySmsViaEmail";
	private static final String SELECTED_OPTIONS = "Options";

	public static final int DEFAULT_OTP_LIFETIME = 60;
	public static final int OTP_LIFETIME_MAX = 24*60;
	public static final int OTP_LIFETIME_MIN = 1;
	public static final int DEFAULT_OTP_SEND_LIMIT = 3;
	public static final int OTP_SEND_LIMIT_MIN = 1;
	public static final int OTP_SEND_LIMIT_MAX = 10;

	/** OTP methods */
	public enum OTPDeliveryMethodEnum {
		OTP_EMAIL("otp.delivery.type.email"),
		OTP_MOBILE("otp.delivery.type.sms");

		private String _prop;

		OTPDeliveryMethodEnum(String val) {
			_prop = val;
		}

		public String getLocalizeProperty() {
			return _prop;
		}

	}

	/** Steps for OTP validation */
	private enum OTPValidationStepEnum {
		/**
		 * These step values are compared with _OTPValidationStep and published as
		 * VERIFICATION_STEP.
		 */
		DELIVERY_METHOD(0),
		VALIDATE_OTP(1);

		private Integer _step;

		OTPValidationStepEnum(int step) {
			_step = new Integer(step);
		}

		Integer step() {
			return _step;
		}
	}

	private static Logger logger_ = Logger.getLogger(ForgottenPasswordSearchHandler.class.getCanonicalName());

	private Hashtable<String, String> _userAttributes = null;
	private Screen _identifyScreen = null;
	private Screen _verifyScreen = null;
	private String _verifyScreenTag = null;
	private String _verifyScreenTitle = null;
	private Screen _verifyScreenPrimary = null;
	private String _verifyScreenTagPrimary = null;
	private String _verifyScreenTitlePrimary = null;
	private Screen _verifyScreenSecondary = null;
	private String _verifyScreenTagSecondary = null;
	private String _verifyScreenTitleSecondary = null;
	private User _identifiedUser = null;
	private User _verifiedUser = null;
	private int _numberOfQuestions = DEFAULT_NUMBER_QUESTIONS;
	/**
	 * A limit of 0 or less allows unlimited attempts on a page.
	 */
	private int _allowedAttemptsPerPage = DEFAULT_ALLOWED_ATTEMPTS_PER_PAGE;
	/**
	 * 0 or less disables the page timeout.
	 */
	private int _pageTimeoutSeconds = DEFAULT_PAGE_TIMEOUT;
	private int _allowedIncorrectAnswers = DEFAULT_ALLOWED_INCORRECT_ANSWERS;
	private int _failedAttemptLimit = DEFAULT_FAILED_ATTEMPT_LIMIT;
	private int _failedAttemptLockoutLength = DEFAULT_FAILED_ATTEMPT_LOCKOUT_LENGTH;
	private int _failedAttemptLockoutLengthMins = DEFAULT_FAILED_ATTEMPT_LOCKOUT_LENGTH_MINS;
	private int _failedAttemptLockoutLengthHours = DEFAULT_FAILED_ATTEMPT_LOCKOUT_LENGTH_HOURS;
	private boolean _failedAttemptDisableUser = DEFAULT_FAILED_ATTEMPT_DISABLE_USER;
	private int _successfulAttemptFrequency = DEFAULT_SUCCESSFUL_ATTEMPT_FREQUENCY;
	private String _attemptTrackingAttr = null;
	private int _allowedDisabledReasons = 0;
	private int _currentQuestion = 0;
	private int _currentPageAttempts = 0;
	private int _currentAnswers = 0;
	private int _currentIncorrectAnswers = 0;
	private long _questionExpireTimeMillis = 0;
	private boolean _primaryHasFirstQuestion = false;
	private boolean _useNumberOfQuestions = false;
	private ForgottenPasswordTracking fpTracking = null;
	private Hashtable<String, ScreenField> _fieldMap;
	private String _identifyScreenTag = null;
	public ImsEnvironment env = null;
	private boolean trackCountOnPageLoad = false;
	private boolean _isQnAValidation = true;
	private int _otpLifetime = DEFAULT_OTP_LIFETIME;

	private Map<String,OTPDeliveryMethodEnum> _otpDeliveryUserAttrs = null;
	private Map<Integer,String> _otpDeliveryIdUserAttrs = null;
	private int _isOTPValid = OneTimePasswordProvider.OTPValid.OTP_NOMATCH.getValue();
	/**
	 * 0 means a delivery method is being chosen, 1 means an OTP is being checked, and above 1
	 * means the flow has ended.
	 */
	private int _OTPValidationStep = OTPValidationStepEnum.DELIVERY_METHOD.step(); // state machine for validation
	private Map<String,String> _otpUserAttrToHandlerAttr = null;
	private int _otpSendLimit = DEFAULT_OTP_SEND_LIMIT;
	private int _otpSentCount = 0;
	private int _otpMobileHideFirst = DEFAULT_HIDE_CHARACTERS;
	private int _otpMobileHideLast = DEFAULT_HIDE_CHARACTERS;
	private int _otpEmailHideFirst = DEFAULT_HIDE_CHARACTERS;
	private int _otpEmailHideLast = DEFAULT_HIDE_CHARACTERS;
	private Map<Integer, String> _smsProviderList = null;

	/**
	 * Base class initialization method.
	 * <p>
	 * <p>
	 * <B>NOTE:</B> This method should never be explicitly called by TabHandler
	 * developers. It is the responsibility of the container to call this method.
	 *
	 * @param context the <code>ScreenHandlerContext</code> containing the
	 *                search information as well as screen metadata and utility
	 *                information.
	 * @throws Exception if there is any problem in saving the context information.
	 */
	public void initialize(ScreenHandlerContext context) throws Exception {
		super.initialize(context);
		init(context.getImsEnvironment());

	}

	private void init(ScreenHandlerMetaDataContext mdcontext) throws Exception {
		// This runs once per instance. The metadata paths call it repeatedly, and later calls
		// return at once.
		if (_screen != null) {
			return;
		}
		_screen = mdcontext.getScreen();
		_configProperties = mdcontext.getConfig();
		init(mdcontext.getImsEnvironment());
	}

	private void init(ImsEnvironment env) throws Exception {
		Localizer localizer = Localizer.getInstance();

		this.env = env;
		String tracking = "";
		Hashtable<?, ?> userProps = env.getEnvironmentSettingsProvider().getEnvironmentUserDefinedPropertiesDefinition()
				.getUserProperties();
		// TrackCountOnPageLoad is an environment-wide setting. Only "true", in any case, enables
		// it.
		if (userProps.containsKey(TRACKING_COUNT_ON_PAGE_LOAD)) {
			tracking = (String) userProps.get(TRACKING_COUNT_ON_PAGE_LOAD);
			if (tracking.equalsIgnoreCase("true"))
				trackCountOnPageLoad = true;
		}

		// Retrieve the set of properties used for configuring the operation of
		// this TabHandler
		if (_configProperties.containsKey(VALIDATION_OPTION)) {
			// Any value other than "OTP", in any case, selects question and answer validation.
			_isQnAValidation = !OTP.equalsIgnoreCase(_configProperties.getString(VALIDATION_OPTION));
		}

		if (_isQnAValidation)
			initQnAProperties(localizer);
		else
			initOTPProperties(localizer);

		// Unparseable numbers fall back to the defaults here and below rather than failing
		// initialization.
		if (_configProperties.containsKey(PAGE_ATTEMPT_LIMIT)) {
			try {
				_allowedAttemptsPerPage = _configProperties.getInt(PAGE_ATTEMPT_LIMIT);
			} catch (NumberFormatException e) {
				_allowedAttemptsPerPage = DEFAULT_ALLOWED_ATTEMPTS_PER_PAGE;
			}
		} else {
			_allowedAttemptsPerPage = DEFAULT_ALLOWED_ATTEMPTS_PER_PAGE;
		}

		if (_configProperties.containsKey(PAGE_TIMEOUT)) {
			try {
				_pageTimeoutSeconds = _configProperties.getInt(PAGE_TIMEOUT);
			} catch (NumberFormatException e) {
				_pageTimeoutSeconds = DEFAULT_PAGE_TIMEOUT;
			}
		} else {
			_pageTimeoutSeconds = DEFAULT_PAGE_TIMEOUT;
		}

		if (_configProperties.containsKey(FAILED_ATTEMPT_LIMIT)) {
			try {
				_failedAttemptLimit = _configProperties.getInt(FAILED_ATTEMPT_LIMIT);
			} catch (NumberFormatException e) {
				_failedAttemptLimit = DEFAULT_FAILED_ATTEMPT_LIMIT;
			}
		} else {
			_failedAttemptLimit = DEFAULT_FAILED_ATTEMPT_LIMIT;
		}

		if (_configProperties.containsKey(FAILED_ATTEMPT_LOCKOUT_LENGTH)) {
			try {
				_failedAttemptLockoutLength = _configProperties.getInt(FAILED_ATTEMPT_LOCKOUT_LENGTH);
			} catch (NumberFormatException e) {
				_failedAttemptLockoutLength = DEFAULT_FAILED_ATTEMPT_LOCKOUT_LENGTH;
			}
		} else {
			_failedAttemptLockoutLength = DEFAULT_FAILED_ATTEMPT_LOCKOUT_LENGTH;
		}
		if (_configProperties.containsKey(FAILED_ATTEMPT_LOCKOUT_LENGTH_MINS)) {
			try {
				_failedAttemptLockoutLengthMins = _configProperties.getInt(FAILED_ATTEMPT_LOCKOUT_LENGTH_MINS);
			} catch (NumberFormatException e) {
				_failedAttemptLockoutLengthMins = DEFAULT_FAILED_ATTEMPT_LOCKOUT_LENGTH_MINS;
			}
		} else {
			_failedAttemptLockoutLengthMins = DEFAULT_FAILED_ATTEMPT_LOCKOUT_LENGTH_MINS;
		}
		if (_configProperties.containsKey(FAILED_ATTEMPT_LOCKOUT_LENGTH_HOURS)) {
			try {
				_failedAttemptLockoutLengthHours = _configProperties.getInt(FAILED_ATTEMPT_LOCKOUT_LENGTH_HOURS);
			} catch (NumberFormatException e) {
				_failedAttemptLockoutLengthHours = DEFAULT_FAILED_ATTEMPT_LOCKOUT_LENGTH_HOURS;
			}
		} else {
			_failedAttemptLockoutLengthHours = DEFAULT_FAILED_ATTEMPT_LOCKOUT_LENGTH_HOURS;
		}

		// Only "1" and "0" are recognized. Anything else keeps the default of not disabling.
		if (_configProperties.containsKey(FAILED_ATTEMPT_DISABLE_USER)) {
			if (_configProperties.getString(FAILED_ATTEMPT_DISABLE_USER).equals("1")) {
				_failedAttemptDisableUser = true;
			} else if (_configProperties.getString(FAILED_ATTEMPT_DISABLE_USER).equals("0")) {
				_failedAttemptDisableUser = false;
			} else {
				_failedAttemptDisableUser = DEFAULT_FAILED_ATTEMPT_DISABLE_USER;
			}
		} else {
			_failedAttemptDisableUser = DEFAULT_FAILED_ATTEMPT_DISABLE_USER;
		}

		if (_configProperties.containsKey(SUCCESSFUL_ATTEMPT_FREQUENCY)) {
			try {
				_successfulAttemptFrequency = _configProperties.getInt(SUCCESSFUL_ATTEMPT_FREQUENCY);
			} catch (NumberFormatException e) {
				_successfulAttemptFrequency = DEFAULT_SUCCESSFUL_ATTEMPT_FREQUENCY;
			}
		} else {
			_successfulAttemptFrequency = DEFAULT_SUCCESSFUL_ATTEMPT_FREQUENCY;
		}

		if (_configProperties.containsKey(ATTEMPT_TRACKING_ATTR)) {
			_attemptTrackingAttr = _configProperties.getString(ATTEMPT_TRACKING_ATTR);
		}

		// This is a DisabledReasonType bitmask, compared in checkDisabledReasons.
		if (_configProperties.containsKey(ALLOWED_DISABLED_REASONS)) {
			try {
				_allowedDisabledReasons = _configProperties.getInt(ALLOWED_DISABLED_REASONS);
			} catch (NumberFormatException e) {
				_allowedDisabledReasons = 0;
			}
		} else {
			_allowedDisabledReasons = 0;
		}
    }

	/**
	 * This method is used to get the configured SMS gateway instance in the User
	 * Console.
	 * 
	 * @param ts
	 * @return boolean isGatewaySmsViaEmail
	 */
	public boolean getSmsGateway(TaskSession ts) throws Exception {
		boolean isGatewaySmsViaEmail = false;
		BaseService bs = null;
		SmsProviderFactory smsProvider = new SmsProviderFactory();

		// Any failure to get the provider is logged and read as not sending via email.
		try {
			bs = smsProvider.getSmsProviderInstance(ts);			
			if (bs instanceof SmsViaEmail)
				isGatewaySmsViaEmail = true;
		} catch (Exception e) {
			logger_.error("Failed to get SMS Instance", e);
		}
		return isGatewaySmsViaEmail;
	}
	
	/**
	 * Checks if the SMS Provider is configured
	 * 
	 * @param ts
	 * @return boolean isSmsGatewayConfigured
	 */
	public boolean isSmsGatewayConfigured(TaskSession ts) {
		boolean smsGateway = true;
		BaseService bs = null;
		SmsProviderFactory smsProvider = new SmsProviderFactory();
		try {
			// Any failure is swallowed and read as no gateway.
			bs = smsProvider.getSmsProviderInstance(ts);			
		} catch (Exception e) {
		}
		if(bs == null)
			smsGateway=false;

		return smsGateway;
	}

	/**
	 * This method can be used by elements of the container to locate the base
	 * profile screen handler to use for the identify screen.
	 * <p>
	 * This method is part of an undocumented API and may change. Private TabHandler
	 * developers should not call this method.
	 *
	 * @return the base <code>ProfileHandler</code> to use for the identify screen.
	 */
	public ProfileHandler getIdentifyScreenHandler() {
		String screenName;

		try {
			screenName = _configProperties.getString(IDENTIFY_SCREEN);
		} catch (Exception ex) {
			TheContainer.logErrorMessage("Unable to get identify profile screen name for ForgottenPasswordSearchHandler");
			return null;
		}

		try {
			ProfileHandler handler;
			handler = (ProfileHandler) TabHandlerHelper.createScreenHandler(screenName, _taskSession);
			return handler;
		} catch (Exception ex) {
			TheContainer.logErrorMessage("Unable to create identify profile handler for ForgottenPasswordSearchHandler");
			return null;
		}
	}

    public String getVerifyScreenTag()
	{
		return(_verifyScreenTag);
	}

	public String getVerifyScreenTitle()
	{
		return _verifyScreenTitle;
	}

	public boolean getQnAValidation() {
		return _isQnAValidation;
	}
	
	/**
	 * This method can be used by elements of the container to locate the base
	 * profile screen handler to use for the verify screen.
	 * <p>
	 * This method is part of an undocumented API and may change. Private TabHandler
	 * developers should not call this method.
	 *
	 * @return the base <code>ProfileHandler</code> to use for the verify screen.
	 */
	public ProfileHandler getVerifyScreenHandler() {
		ProfileHandler handler = null;

		String verifyScreenTag = getVerifyScreenTag();
		// This is null when no verify screen is set, for example after a failed verification.
		if (verifyScreenTag != null) {
			try {
				handler = (ProfileHandler) TabHandlerHelper.createScreenHandler(getVerifyScreenTag(), _taskSession);
			} catch (Exception ex) {
				TheContainer.logErrorMessage("Unable to create verify profile handler for ForgottenPasswordSearchHandler");
				handler = null;
			}
		}

		return handler;
	}

	/**
	 * Base class perform search method. This method takes the users search
	 * parameters generated from the submitted data and return a list of user
	 * objects that match that set of search parameters.
	 * <p>
	 *
	 * @param filterData <code>HashMap</code> containing the data as encoded in the
	 *                   incoming event parameters.
	 * @return a <code>Vector</code> of matching <code>User</code> objects.
	 * @throws Exception if there is any problem in performing base class actions.
	 */
	public Object search(HashMap filterData) throws Exception {
		// search is called once per submit and has three states. If a user is already verified, it
		// returns that user. If a user is identified, it checks the verify page. Otherwise it
		// identifies the user from the filter. While verification goes on it returns an empty
		// vector, and failures are thrown as IMSException or left as session errors.
		Vector usersFound = new Vector();
		String errorCode = "";
		boolean isSmsViaEmailconfigured = false;

		if (isSmsGatewayConfigured(_taskSession)) {
			isSmsViaEmailconfigured = getSmsGateway(_taskSession);
		}
		// Here the search has been successfully completed, so set that user as the
		// verified
		// user that will be returned in the search of search results.
		if (_verifiedUser != null) {
			// Return verfied user for continued processing
			usersFound.add(_verifiedUser);
			return usersFound;
		}

		// Clearing here means the error counts checked later reflect only this request.
		_taskSession.getErrorObjects().clearErrorObjects();
		// Here we have a previously identified user who has answered a batch of
		// questions, now we need to process those questions.
		if (_identifiedUser != null) {
			// Build attribute collection so the values can be saved
			AttributeRightsCollection attributeCollection = _isQnAValidation ? getAttributeRightsCollection() : getAllAttributeRightsCollection();

			Enumeration attrEnum = attributeCollection.getAttributes();
			if (_isQnAValidation)
			{
				List arrlist = new ArrayList();
				arrlist = Collections.list(attributeCollection.getAttributes());
				// This is a substring test on the string forms of the list and the map, so any key
				// or value containing the text counts.
				if (arrlist.toString().contains(ATTR_VERIFY_ANSWER) && !filterData.toString().contains(ATTR_VERIFY_ANSWER))
				{
					IMSException imsEx = new IMSException();
					imsEx.addUserMessage("3075", null);
					throw imsEx;
				}
			}
			// Check to ensure that all mandatory attributes are present
			while (attrEnum.hasMoreElements()) {
				String attr = (String) attrEnum.nextElement();

				AttributeRight attrRight = attributeCollection.getEntry(attr);
				PermissionType attrPerm = attrRight.getPermission();
				// A mandatory attribute needs a non-blank stored value on the identified user,
				// else 3080. QnA also needs the posted data to mention the attribute, else 3075.
				if (attrPerm == PermissionType.READWRITEMANDATORY || attrPerm == PermissionType.WRITEMANDATORY) {
					String attrValue = _identifiedUser.getAttribute(attr);

					// If attribute is mandatory and value is null or whitespace, then throw
					// exception
					if (attrValue == null || "".equals(attrValue.trim())) {
						IMSException imsEx = new IMSException();
						imsEx.addUserMessage("3080", null);
						throw imsEx;
					}
					if (_isQnAValidation && !filterData.toString().contains(attr))
					{
						IMSException imsEx = new IMSException();
						imsEx.addUserMessage("3075", null);
						throw imsEx;
					}
				}
			}

			// Get filtered attribute values
			Set keys = filterData.keySet();
			Iterator iter = keys.iterator();

			if (_isQnAValidation)
			{
				while (iter.hasNext()) {
					String key = (String) iter.next();
					// Keys need at least three dot-separated parts, and the third is taken as the
					// attribute name. A name containing a dot is cut at the dot.
					StringTokenizer st = new StringTokenizer(key, ".");

					st.nextToken();
					st.nextToken();
					String end = st.nextToken();

					// Name, Tag, OID and UID are subject identifiers, not answers, so they are
					// never set on the user.
					if (!(end.equals("Name")) && !(end.equals("Tag")) && !(end.equals("OID")) && !(end.equals("UID"))) {
						String attr = end;
						String value = (String) filterData.get(key);

						// Set attribute value in user
						_identifiedUser.setAttribute(attr, value);
					}
				}
			}
			else
			{
				while (iter.hasNext()) {
					String key = (String) iter.next();
					StringTokenizer st = new StringTokenizer(key, ".");
					st.nextToken();
					st.nextToken();
					String end = st.nextToken();
					if (!end.equals("Name") && !end.equals("Tag") && !end.equals("OID") && !end.equals("UID")) {
						// In OTP mode only the delivery handler attributes and the OTP value are
						// copied. Other posted values are ignored.
						if (end.startsWith(OTP_DELIVERY_LA_PREFIX) || end.equalsIgnoreCase(OTP_VALUE_LA))
							_identifiedUser.setAttribute(end, filterData.get(key).toString());
						// The provider index is copied only when the SMS gateway sends via email.
						if (end.equalsIgnoreCase(OTP_SMS_VIA_EMAIL_SERVICE_PROVIDER_ID))
						{
							if (isSmsViaEmailconfigured)
							{
								String serviceProvider = filterData.get(key).toString();
								_identifiedUser.setAttribute(OTP_SMS_VIA_EMAIL_SERVICE_PROVIDER_LA, serviceProvider);
								
							}
						}
					}
				}
			}

			// Validate Search for challenge/response
			if (validateSearch(_identifiedUser) == false) {
				TaskErrorCollection errors = _taskSession.getErrorObjects();
				IMSException imsEx = new IMSException();

				// Set the user messages for the exception
				if (errors != null) {
					Vector the_errors = errors.getErrors();

					if (the_errors != null) {
						for (int i = 0; i < the_errors.size(); i++) {
							TaskErrorObject errorObject = (TaskErrorObject) the_errors.get(i);

							if (errorObject != null) {
								String errmsg = errorObject.getMessage();
								// The trailing newline is stripped so the message reads as one
								// line in the exception.
								if (errmsg.endsWith("\n")) {
									errmsg = errmsg.substring(0, errmsg.length() - "\n".length());
								}

								imsEx.addUserMessage(errmsg);
							}
						}
					}
				}

				// 2033 is the fallback when validation left no message.
				if (imsEx.getUserMessages() == null)
					imsEx.addUserMessage("2033", null);

				TheContainer.logDebugMessage("ForgottenPasswordSearchHandler: Couldn't validate user.");
				throw imsEx;
			}

			// Result successful questions answer ... add verified user
			if (_verifiedUser != null) {
				// Add result
				usersFound.add(_verifiedUser);
			}
		}
		// First phase: user must be found before continuing to question phase
		else {
			UserProvider up = InternalServiceAccessor.getUserProvider(_taskSession.getIMSEnvironment());
			Map filterAttrValueMap = null;
			AttributeRightsCollection attributeCollection = getAllAttributeRightsCollection();
			String key = null;
			String value = null;

			// Determining if the screen is using ProfileHandler UseSubject parameter or not
			if (TabHandlerHelper.containsSubjectKey(filterData)) {
				// This relies on a single subject field and a single map entry. Only the last
				// identify field and the last entry in HashMap iteration order, which is
				// unspecified, are used.
				String associatedAttrName = "";
				Vector fields = getIdentifyFields();
				for (int j = 0; j < fields.size(); j++) {
					ScreenField sf = (ScreenField) fields.get(j);
					associatedAttrName = sf.getAssociatedAttributeName();
				}

				Set keys = filterData.keySet();
				Iterator iter = keys.iterator();
				while (iter.hasNext()) {
					key = (String) iter.next();
					value = (String) filterData.get(key);
				}
				HashMap initData = new HashMap();
				initData.put("Filter.0.Field", associatedAttrName);
				initData.put("Filter.0.Op", "EQUALS");
				initData.put("Filter.0.Value", value);

				filterData = initData;
			}
			TheContainer.logDebugMessage("ForgottenPasswordSearchHandler:: going into search:: filterData is " + filterData);

			// Build RawData collection for further searching/filtering operations
			RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);
			// This must run before buildFilter, because task validation may rewrite the raw values
			// that the filter is built from.
			filterAttrValueMap = evaluateAttributes(rawFilterData);

			Iterator iter = getSearchScreenFields().iterator();
			while (iter.hasNext()) {
				ScreenField field = (ScreenField) iter.next();
				String attrName = field.getAssociatedAttributeName();

				if (StringUtil.isEmpty(attrName))
					continue;

				String attrValue = null;
				Iterator attrs = filterAttrValueMap.keySet().iterator();
				while (attrs.hasNext()) {
					String attr = (String) attrs.next();

					if (attr.equals(attrName)) {
						attrValue = (String) filterAttrValueMap.get(attr);
						break;
					}
				}

				// checking mandatory attrs
				if ((field.getPermission().equals(PermissionType.WRITEMANDATORY)
						|| field.getPermission().equals(PermissionType.READWRITEMANDATORY))
						&& (attrValue == null || ("".equals(attrValue)))) {
					// Missing mandatory values are recorded, not thrown. The search below is then
					// skipped and an empty result leads to 2033.
					addError("Screen field " + attrName + " is Mandatory, must provide a value.");
				}
			}

			if (_taskSession.getErrorObjects() == null
					|| (_taskSession.getErrorObjects() != null && _taskSession.getErrorObjects().getErrors().size() == 0)) {
				Vector filters = buildFilter(rawFilterData);

				Iterator attrs = filterAttrValueMap.keySet().iterator();

				while (attrs.hasNext()) {
					String attr = (String) attrs.next();

					// Filter attributes not shown on any screen are fetched read-only so the
					// exact-match check below can read them.
					if (attributeCollection.getEntry(attr) == null)
						attributeCollection.addEntry(new AttributeRight(attr, PermissionType.READONLY));
				}

				// This searches the whole directory from the root organization at all depths, and
				// every filter must match.
				usersFound = up.searchOrgForUsers(
						InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment()).getRootOrganization(), filters,
						ConjunctionType.AND, SearchDepthType.N, attributeCollection.getAttributes());
			} else {
				TheContainer.logDebugMessage("ForgottenPasswordSearchHandler:"
						+ "failure during search attributes validation. cannot proceed to search user.");

			}

			// Retrieving the matched (selected) user
			if (usersFound.size() == 1) {
				User user = (User) usersFound.elementAt(0);

				// Fetch full user record
				user = up.getManagedObject(user.getUniqueName(), attributeCollection);

				if (filterAttrValueMap != null) {
					Iterator attrs = filterAttrValueMap.keySet().iterator();

					while (attrs.hasNext()) {
						String attr = (String) attrs.next();
						String filterValue = (String) filterAttrValueMap.get(attr);
						String attrValue = user.getAttribute(attr);

						// Each filter value must equal the stored value ignoring case, whatever
						// operator the filter used. A user lacking the attribute fails the check.
						if (!filterValue.equalsIgnoreCase(attrValue)) {
							IMSException imsEx = new IMSException();
							TheContainer.logDebugMessage("Forgotten password identification was not an exact match.");
							imsEx.addUserMessage("2033", null);
							throw imsEx;
						}
					}
				}

				// If OTP, need to confirm at least one attribute with validation info exists
				// for the user.
				if (!_isQnAValidation && user != null) {
					// OTP needs at least one configured delivery attribute with a value. Otherwise
					// 12115 is thrown before the user is recorded.
					boolean found = false;
					for (String optAttr : _otpDeliveryUserAttrs.keySet()) {
						if (!user.containsAttribute(optAttr))
							continue;

						String attrValue = user.getAttribute(optAttr);
						if (attrValue != null && !attrValue.isEmpty()) {
							found = true;
							break;
						}
					}
					if (!found) {
						logger_.error(
								"search(): User was identified, but doesn't have any OTP delivery method available.");
						throw new IMSException("12115", null);
					}
				}

				// Record the identified user
				_identifiedUser = user;
				if (_identifiedUser != null) {
					_taskSession.auditEvent(new ForgottenPasswordAuditEvent(_taskSession, _identifiedUser,
							"successfulIdentify"));
				}
			}
			// More than one search matched the criteria - raise an exception
			else if (usersFound.size() > 1) {
				// None and several matches both give 2033.
				IMSException imsEx = new IMSException();
				TheContainer.logDebugMessage("Found more than one user for this forgotten password user search.");
				imsEx.addUserMessage("2033", null);
				throw imsEx;
			}
			// No users were found that matched the search criteria - raise an exception.
			else if (usersFound.size() == 0) {
				logger_.error("search(): Could not find a user matching the information provided");
				IMSException imsEx = new IMSException();
				imsEx.addUserMessage("2033", null);
				throw imsEx;
			}

			// Let search results preserve only the identified user
			usersFound.clear();

			// If the user is valid and locatable, then move to the second phase, where
			// the questions and answers are presented to be validated.
			if (_identifiedUser != null) {
				// The user must be enabled, or disabled only for allowed reasons
				if (_identifiedUser.isEnabled() || checkDisabledReasons(_allowedDisabledReasons, _identifiedUser)) {
					if (_attemptTrackingAttr != null && _attemptTrackingAttr.length() > 0) {
						// Check if the user has exceeded the failed attempt limit
						ForgottenPasswordTracking fpTracking = getForgottenPasswordTracking(_identifiedUser);
						if (fpTracking != null) {
							// Page-load mode locks only over the limit (>), since the verify page
							// itself counts as an attempt below.
							if (trackCountOnPageLoad) {
								if (fpTracking.isFailedAttemptOverLockout()) {
									_taskSession.auditEvent(new ForgottenPasswordAuditEvent(_taskSession, _identifiedUser,
											"failedAttemptLockout"));
									fpTracking.failedAttemptDisableUser();
									_verifyScreenTag = null;
									_verifyScreen = null;
									errorCode = "3088"; // For auditting
									addError("3088"); // Account disabled
								}
								// Each time the verify page is shown, at least one attempt is
								// recorded.
								if (_verifyScreen != null)
									fpTracking.initFailedAttempt();
							}
							// Check if there is a successful attempt lockout
							else if (fpTracking.isSuccessfulAttemptLockout()) {
								// Successful-attempt lockout: a new reset is refused within
								// SuccessfulAttemptFreq days of the last success.
								_taskSession.auditEvent(new ForgottenPasswordAuditEvent(_taskSession, _identifiedUser,
										"successfulAttemptLockout"));
								_verifyScreenTag = null;
								_verifyScreen = null;
								addError("3089");
							}
							// Check if the user has exceeded the failed attempt limit
							else if (fpTracking.isFailedAttemptLockout()) {
								_taskSession.auditEvent(new ForgottenPasswordAuditEvent(_taskSession, _identifiedUser,
										"failedAttemptLockout"));
								fpTracking.failedAttemptDisableUser();
								_verifyScreenTag = null;
								_verifyScreen = null;
								errorCode = "3088"; // For auditting
								addError("3088"); // Account disabled
							}
						}
					}

					// A verify step is needed unless QnA runs in numbered mode with 0 questions.
					// The flags are set by getAllAttributeRightsCollection above.
					if (_verifyScreen != null && !(_isQnAValidation && _useNumberOfQuestions && _numberOfQuestions == 0)) {
						if (_isQnAValidation)
						{
							int totalRequiredQuestions = _numberOfQuestions;
							// If a limited number of questions is being asked, then add the number
							//	of incorrect answers allowed to that number.
							if (_useNumberOfQuestions) {
								// Example: NumberQuestions=3 with AllowedIncorrectAnswers=1 gives
								// 4 steps. OTP always reports 2, one per OTPValidationStepEnum
								// value.
								totalRequiredQuestions += _allowedIncorrectAnswers;
							}
							_taskSession.setAttribute(VERIFICATION_STEPS_TOTAL, new Integer(totalRequiredQuestions));
						}
						// OTP has one step per validation stage
						else
							_taskSession.setAttribute(VERIFICATION_STEPS_TOTAL, OTPValidationStepEnum.values().length);

						// Save user id to retrieve in the second phase (question phase)
						_taskSession.setAttribute(VERIFICATION_USER_NAME, _identifiedUser.getUniqueName());
						// Save user attributes to compare against the verify attributes collected in
						// the
						// second phase
						saveUserAttributes(_identifiedUser);
					} else {
						// No verification step is needed, so the identified user is verified
						if (_taskSession.getErrorObjects().getErrors().isEmpty())
						{
							// This is set only when nothing failed. The list was already cleared,
							// so the user comes back through the short-circuit on the next call.
							_verifiedUser = _identifiedUser;
							if (_attemptTrackingAttr != null && _attemptTrackingAttr.length() > 0) {
								// Record the successful attempt
								ForgottenPasswordTracking fpTracking = getForgottenPasswordTracking(_verifiedUser);
								if (fpTracking != null) {
									fpTracking.updateLastSuccessfulAttempt();
								}
							}
						}
					}
				} else {
					_taskSession.auditEvent(
							new ForgottenPasswordAuditEvent(_taskSession, _identifiedUser, "disabledUserLockout"));
					_verifyScreenTag = null;
					_verifyScreen = null;
					addError("3090");
				}
			} else {
				// auditting reset password failed attempts
				String filterValue = null;
				if (filterData.containsKey("Filter.0.Value"))
					filterValue = filterData.get("Filter.0.Value").toString();
				else
					filterValue = new String("");

				_taskSession
						.auditEvent(new ForgottenPasswordAuditEvent(_taskSession, null, "failedIdentify", filterValue));
			}
			if ((_identifiedUser != null) && ((_taskSession.getErrorObjects().getErrors().size()) == 0)) {
				// auditting, if identified user
				if (_isQnAValidation && !(_numberOfQuestions == 0)) {
					_taskSession.auditEvent(
							new ForgottenPasswordAuditEventQnAInitiated(_taskSession, _identifiedUser, "passwordQnAInitiated"));
				}
				else if (!_isQnAValidation)
				{
					_taskSession.auditEvent(
							new ForgottenPasswordAuditEventQnAInitiated(_taskSession, _identifiedUser, "passwordOTPInitiated"));
				}
			}
			// auditting, if errors during identification
			else if ((_identifiedUser != null) && (errorCode.equals("3088"))) {
				_taskSession.auditEvent(new ForgottenPasswordAuditEventQnALocked(_taskSession, _identifiedUser, "userQnALocked"));
			}
		}

		return usersFound;
	}

	/**
	 * This checks one submitted verify page against the snapshot from saveUserAttributes. It
	 * returns true when the flow may go on, whether or not a user is verified yet. It returns
	 * false when verification failed, after which the identify screen is shown again. It also
	 * updates the counters, the OTP step, the current verify screen, the tracking attribute and
	 * the session errors.
	 */
	public boolean validateSearch(User user) throws Exception
    {
        boolean timeout = false;
        int incorrectAnswers = 0;
        Map<String, String> otpErrors = null;
        boolean verifyFailure = false;
        boolean switchedToSecondaryVerifyScreen = false;
        boolean anotherAttempt = false;
        boolean OTPLimitAlreadyReached = false;

        // Check if an attempt has timed out
        if (_pageTimeoutSeconds > 0) {
            if (System.currentTimeMillis() > _questionExpireTimeMillis) {
                timeout = true;
            }
        }

        if (_isQnAValidation)
        {
            // Retrieve original values and verify against current values
            AttributeRightsCollection attributeCollection = getAttributeRightsCollection();
            Enumeration currentAttributes = attributeCollection.getAttributes();
            while (currentAttributes.hasMoreElements()) {
                String attributeName = (String) currentAttributes.nextElement();
                if (!("".equals(attributeName)) && !("|Questions|".equalsIgnoreCase(attributeName))) {
                    // The comparison is case-insensitive and uses the values saved when the page
                    // was shown, so posted answers are checked against stored data.
                    if (timeout || !user.getAttribute(attributeName)
                                        .equalsIgnoreCase(_userAttributes.get(attributeName)))
                    {
                        TheContainer.logDebugMessage("ForgottenPassword:searchHandlerValidation - value for attribute " + attributeName + " does not match or timeout exceeded.");
                        incorrectAnswers++;
                    }
                }
            }
        }
        else
        {
            if (timeout)
            {
                TheContainer.logDebugMessage("ForgottenPassword:searchHandlerValidation - timeout exceeded.");
                incorrectAnswers++;
            }
            // OTP Validation - delivery method selection or OTP value entry
            else if (_OTPValidationStep == OTPValidationStepEnum.DELIVERY_METHOD.step() ||
            		 _OTPValidationStep == OTPValidationStepEnum.VALIDATE_OTP.step())
            {
                otpErrors = new HashMap<String,String>();
                incorrectAnswers += validateSearchOTP(user, otpErrors);
            }
            else if (_OTPValidationStep > OTPValidationStepEnum.VALIDATE_OTP.step()){
            	otpErrors = new HashMap<String,String>();
            	// The send limit takes precedence over the page limit. 12120 is what later marks
            	// this as a lockout.
            	if (isSendOTPLimitReached()) {
            		otpErrors.put("12120", "12120");
            		OTPLimitAlreadyReached = true;
            	}
            	else if (_allowedAttemptsPerPage > 0 && _currentPageAttempts >= _allowedAttemptsPerPage)
            		otpErrors.put("12123", "12123");
            	incorrectAnswers++;
            }
        }

        int errorObjectCount = 0;
        // Error objects already in the session, for example from task validation, fail the page
        // even with no wrong answer.
        if (getTaskSession().getErrorObjects()
                     .getErrors() != null) {
            errorObjectCount = getTaskSession().getErrorObjects()
                       .getErrors()
                       .size();
        }

        if ((incorrectAnswers == 0) && (errorObjectCount == 0)) {
            // QnA counts answers. OTP advances its step: 0 to 1 after a successful send, and 1 to
            // 2 after an OTP was checked. A resend during step 1 first steps back to 0, so it
            // lands on 1 again.
            if (_isQnAValidation)
            {
                // Answer was correct, reset attempts for this page and increment correct answers
                //		for a general limit on correct answers.
                if (_useNumberOfQuestions && (_primaryHasFirstQuestion || !(_verifyScreenTag != null && _verifyScreenTag.equals(_verifyScreenTagPrimary)))) {
                    _currentAnswers += 1;
                    _currentQuestion += 1;
                }
            }
            else
            	// OTP state machine
            	++_OTPValidationStep;

            _currentPageAttempts = 0;
            // The switch from primary to secondary happens at most once, because afterwards the
            // tag no longer equals the primary tag.
            if ((_verifyScreenTag != null) && (_verifyScreenTag.equals(_verifyScreenTagPrimary)) && (_verifyScreenTagSecondary != null & _verifyScreenSecondary != null)) {
                _verifyScreenTag = _verifyScreenTagSecondary;
                _verifyScreen = _verifyScreenSecondary;
                _verifyScreenTitle = _verifyScreenTitleSecondary;
                switchedToSecondaryVerifyScreen = true;
            }
        } else {
            // A mismatch was found, increment number of attempts for the current question.
            _currentPageAttempts += 1;
            // If the number of attempts for a specific page is limited and that limit
            // is reached, then we need to move to the next question.
            if (_allowedAttemptsPerPage > 0 && _currentPageAttempts >= _allowedAttemptsPerPage) {
                if (_isQnAValidation)
                	// In a multiple question format, move to the next question.
                	if (_useNumberOfQuestions) {
                		_currentQuestion += 1;
                		_currentPageAttempts = 0;
                	}
                // Keep the failed answer count
                _currentIncorrectAnswers += incorrectAnswers;

                // Only the last submit's count is added. One page can add several, for example two
                // answer fields both wrong, or a timeout on a page with two fields, add 2.
                if (_isQnAValidation)
                {
                    // The field is filled during identification. It stays null when no
                    // AttemptTrackingAttr is configured.
                    if (fpTracking != null) {
                    	fpTracking.updateFailedAttempt();
                    }

                    // With AllowedIncorrectAnswers=1, the second exhausted incorrect page ends
                    // verification.
                    if (_currentIncorrectAnswers > _allowedIncorrectAnswers) {
                        verifyFailure = true;
                        if (timeout)
                            addError("3078");
                        else
                            addError("3076");
                    } else if ((_verifyScreenTag != null) && (_verifyScreenTag.equals(_verifyScreenTagPrimary)) && (_verifyScreenTagSecondary != null & _verifyScreenSecondary != null)) {
                        _verifyScreenTag = _verifyScreenTagSecondary;
                        _verifyScreen = _verifyScreenSecondary;
                        _verifyScreenTitle = _verifyScreenTitleSecondary;
                        switchedToSecondaryVerifyScreen = true;
                    }
                }
                else
                {
                	// Once the send limit has been reached, further submits do not raise the
                	// stored failure count.
                	if (fpTracking != null && !OTPLimitAlreadyReached)
                        fpTracking.updateFailedAttempt();

                    if (_currentIncorrectAnswers > _allowedIncorrectAnswers) {
                        verifyFailure = true;
                        if (timeout)
                            addError("12106");
                        else if (otpErrors != null){
                            // On the final failure the map values are reported, while the retry
                            // branch below reports the keys. Each entry therefore pairs a retry
                            // message (key) with a final-failure message (value).
                            for (String err: otpErrors.values()) {
                            	addError(err);
                            }
                            // This moves the step past VALIDATE_OTP, so later submits take the
                            // step-above-1 branch and always fail.
                            ++_OTPValidationStep;
                        }
                    } else if ((_verifyScreenTag != null) && (_verifyScreenTag.equals(_verifyScreenTagPrimary)) && (_verifyScreenTagSecondary != null & _verifyScreenSecondary != null)) {
                        _verifyScreenTag = _verifyScreenTagSecondary;
                        _verifyScreen = _verifyScreenSecondary;
                        _verifyScreenTitle = _verifyScreenTitleSecondary;
                        switchedToSecondaryVerifyScreen = true;
                    }
                    // to identify lockout
                    if (otpErrors != null && otpErrors.keySet().contains("12120"))
                    	verifyFailure = true;
                }
            } else {
                // Another attempt is allowed on this page; make sure the search fails
                // so the user stays on this page.
                anotherAttempt = true;
                // In page-load tracking mode each failed submit is stored at once. Going over the
                // limit disables the user immediately instead of waiting for the page limit.
                if (trackCountOnPageLoad && fpTracking != null && !OTPLimitAlreadyReached)
                {
                	if (_verifyScreen != null)
                        fpTracking.updateFailedAttempt();
                    if (fpTracking.isFailedAttemptOverLockout()) {
                		_taskSession.auditEvent(
                				new ForgottenPasswordAuditEvent(_taskSession, _identifiedUser, "failedAttemptLockout"));
                		fpTracking.failedAttemptDisableUser();
                		_verifyScreenTag = null;
                		_verifyScreen = null;
                		addError("3088"); // Account disabled
                	}
                }
                if (timeout)
                    addError(_isQnAValidation ? "3077" : "12105");
                // Report the failed answer
                else if (incorrectAnswers > 0)
                    if (_isQnAValidation)
                        addError("3075");
                    else if (otpErrors != null) {
                        // The retry messages are the keys, as described at the final-failure
                        // branch.
                        for (String err: otpErrors.keySet()) {
                        	addError(err);
                        }
                        // A reached send limit ends the flow even though page attempts remain.
                        if (otpErrors.keySet().contains("12120"))
                        	verifyFailure = true;
                    }
            }
        }

        if (!verifyFailure) {
            // Without numbered questions, only a page that neither switched to the secondary
            // screen nor asked for a retry verifies. With both screens configured, both must be
            // passed.
            if (_isQnAValidation)
            {
                // Example: NumberQuestions=3 and AllowedIncorrectAnswers=1. The user is verified
                // once 3 pages are answered correctly with at most 1 exhausted incorrect page, and
                // search advertises 3+1=4 steps.
                if (_useNumberOfQuestions) {
                    // For multiple question sets, success if the total number of incorrect
                    //		answers is not exceeded.
                    if ((_currentAnswers >= _numberOfQuestions) && (_currentIncorrectAnswers <= _allowedIncorrectAnswers)) {
                        _verifiedUser = user;
                    }
                } else if (!switchedToSecondaryVerifyScreen && !anotherAttempt && (_currentIncorrectAnswers <= _allowedIncorrectAnswers)) {
                    // For single level question interfaces, success if no incorrect answer was
                    //		required to move to the next page.
                    _verifiedUser = user;
                }
            }
            else
            {
            	// OTP also needs the last validateOTP result to be a match. A successful send
            	// alone leaves the user unverified.
            	if (!switchedToSecondaryVerifyScreen && !anotherAttempt && (_currentIncorrectAnswers <= _allowedIncorrectAnswers) && (_isOTPValid == OneTimePasswordProvider.OTPValid.OTP_MATCH.getValue())){
            		_verifiedUser = user;
            	}
            }

            if (_verifiedUser != null) {
                _taskSession.auditEvent(new ForgottenPasswordAuditEvent(_taskSession, _verifiedUser, "success"));
                if (_attemptTrackingAttr != null && _attemptTrackingAttr.length() > 0) {
                	// Record the successful attempt
                	ForgottenPasswordTracking fpTracking = getForgottenPasswordTracking(user);
                	if (fpTracking != null) {
                		fpTracking.updateLastSuccessfulAttempt();
                	}
                }
            }
            else {
            	// The user is not verified yet, so a fresh snapshot and deadline are taken for the
            	// next page, and the step is stored in the session.
            	saveUserAttributes(user);
            }
            // true lets the flow continue. search then returns an empty list until _verifiedUser
            // is set.
            return true;
        }

        // After a send-limit lockout the stored count was not raised, so no lockout check is made
        // here.
        if (!OTPLimitAlreadyReached) {
        	ForgottenPasswordTracking fpTracking = null;
        	if (_attemptTrackingAttr != null && _attemptTrackingAttr.length() > 0) {
        		fpTracking = getForgottenPasswordTracking(_identifiedUser);
        	}
        	if (fpTracking != null) {
        		// This runs only while a verify screen is set. The page-load branch above may
        		// already have cleared it after disabling the user.
        		if (_verifyScreen != null) {
        			// Check if the user has exceeded the failed attempt limit
        			if (fpTracking.isFailedAttemptLockout()) {
        				_taskSession.auditEvent(
        						new ForgottenPasswordAuditEvent(_taskSession, _identifiedUser, "failedAttemptLockout"));
        				_taskSession.auditEvent(
        						new ForgottenPasswordAuditEventQnALocked(_taskSession, _identifiedUser, "userQnALocked"));
        				fpTracking.failedAttemptDisableUser();
        				_verifyScreenTag = null;
        				_verifyScreen = null;
        				// OTP adds no 3088 here. Its own error messages were already recorded
        				// above.
        				if (_isQnAValidation)
        					addError("3088"); // Account disabled
        			}
        		}
        	}
        }
        // auditing failed
        _taskSession.auditEvent(new ForgottenPasswordAuditEvent(_taskSession, user, "failedVerify"));

        // Clear the verification screen so that the find screen gets processed again
        // until the user enters the correct values or the search question constraints
        // are exceeded.
        _verifyScreenTag = null;
        _verifyScreen = null;
        return false;
    }

    /**
     * This saves what the next verify submit is compared against and publishes the current step in
     * the task session.
     */
    protected void saveUserAttributes(User user) throws Exception {
        // Get attributes
        AttributeRightsCollection attributeCollection = getAttributeRightsCollection();

        if (!_isQnAValidation)
        	_taskSession.setAttribute(OTP_VALIDATION, OTP);
        _taskSession.setAttribute(VERIFICATION_STEP, _isQnAValidation ? new Integer(_currentQuestion) : new Integer(_OTPValidationStep));

        // Save current attribute values to set back on submission
        LogicalAttributeService laSvc = InternalServiceAccessor.getLogicalAttributeService();
        if (_isQnAValidation)
        	// Profiles screens are in need of converted questions
        	// OTP provider works in physical attributes
        	laSvc.convertPhysicalToLogical(user, _taskSession);

        int otpAttrs = 0;
        // Delivery addresses are kept only while the step is at most 1. validateSearchOTP looks up
        // the send address in this snapshot.
        if (_otpDeliveryUserAttrs != null && _OTPValidationStep <= OTPValidationStepEnum.VALIDATE_OTP.step())
        	otpAttrs += _otpDeliveryUserAttrs.size();
        _userAttributes = new Hashtable<String,String>(attributeCollection.getCollection()
        		.size() + otpAttrs);

        // Logical attributes take their current values, which the conversion above fills in.
        // Physical attributes take their original values, so changes this request set on the user
        // are not compared against themselves.
        Enumeration currentAttributes = attributeCollection.getAttributes();
        while (currentAttributes.hasMoreElements()) {
            String attributeName = (String) currentAttributes.nextElement();
            if (!("".equals(attributeName))) {
                if (laSvc.isLogical(attributeName)) {
                    _userAttributes.put(attributeName, user.getAttribute(attributeName));
                }
                else
                {
                    // physical attributes keep their original values; one never read (the OTP handler attributes) is empty
                    _userAttributes.put(attributeName, StringUtil.isEmpty(user.getOriginalAttribute(attributeName)) ? "" : user.getOriginalAttribute(attributeName));
               }
            }
        }
        if (otpAttrs > 0) {
        	for (String otpAttr: _otpDeliveryUserAttrs.keySet()) {
        		String otpAttrValue = user.getOriginalAttribute(otpAttr);
        		if (otpAttrValue != null)
        			_userAttributes.put(otpAttr, otpAttrValue);
        	}
        }
        // Save timeout expire if timeout is present
        if (_pageTimeoutSeconds > 0) {
            // Example: 120 s gives a deadline of now + 120000 ms. The product is int arithmetic,
            // so values above 2147483 seconds overflow.
            _questionExpireTimeMillis = System.currentTimeMillis() + (_pageTimeoutSeconds * 1000);
        }

    }

	/**
	 * @return identified user
	 */
	public User getIdentifiedUser() {
		return _identifiedUser;
	}

	/**
	 * @return verified user
	 */
	public User getVerifiedUser() {
		return _verifiedUser;
	}

	public void enterValidationPhaseForUI() {
		_OTPValidationStep = OTPValidationStepEnum.VALIDATE_OTP.step().intValue();
	}

	public void startPageLimitAttempts() {
		_currentPageAttempts = 0;
	}

	public List<String> getOTPMobileAttrs() {
		List<String> otpMobileUserAttr = null;
		// This returns null outside OTP mode, and an empty list when no SMS gateway is configured.
		if (_otpDeliveryUserAttrs != null) {
			otpMobileUserAttr = new LinkedList<String>();
			/** Mobile delivery options are only offered when an
			 *  SMS provider instance is configured.
			 */
			boolean isSmsProviderConfigured = isSmsGatewayConfigured(_taskSession);
			for (String key: _otpDeliveryUserAttrs.keySet()) {
				if(_otpDeliveryUserAttrs.get(key) == OTPDeliveryMethodEnum.OTP_MOBILE && isSmsProviderConfigured)
					otpMobileUserAttr.add(key);
			}
		}
		return otpMobileUserAttr;
	}

	public List<String> getOTPEmailAttrs() {
		List<String> otpEmailUserAttr = null;
		if (_otpDeliveryUserAttrs != null) {
			otpEmailUserAttr = new LinkedList<String>();
			for (String key: _otpDeliveryUserAttrs.keySet()) {
				if(_otpDeliveryUserAttrs.get(key) == OTPDeliveryMethodEnum.OTP_EMAIL)
					otpEmailUserAttr.add(key);
			}
		}
		return otpEmailUserAttr;
	}

	public int getOTPMobileHideFirst() {
		return _otpMobileHideFirst;
	}

	public int getOTPMobileHideLast() {
		return _otpMobileHideLast;
	}

	public int getOTPEmailHideFirst() {
		return _otpEmailHideFirst;
	}

	public int getOTPEmailHideLast() {
		return _otpEmailHideLast;
	}

	/**
	 * This returns a list of all fields of the identify screen, one per
	 * associated attribute.
	 * <p>
	 * <p>
	 * <B>NOTE:</B> This method should never be explicitly called by TabHandler
	 * developers. It is the responsibility of the container to call this method.
	 *
	 * @return a list of <code>ScreenField</code>.
	 * @throws Exception if there is a problem in locating the list of screen
	 *                   fields.
	 */
	public Vector getIdentifyFields() throws Exception {
		Vector fields = new Vector();
		HashMap uniqueAttrs = new HashMap();

		// In OTP mode init never loads the identify screen, so this stays empty until
		// getSearchScreenFields has loaded it. Duplicate attributes keep the first field.
		if (_identifyScreen != null) {
			Vector identifyFields = _identifyScreen.getScreenFields("Fields");
			for (int i = 0; i < identifyFields.size(); i++) {
				ScreenField fld = (ScreenField) identifyFields.elementAt(i);
				if (!uniqueAttrs.containsKey(fld.getAssociatedAttributeName())) {
					uniqueAttrs.put(fld.getAssociatedAttributeName(), fld);
					fields.add(fld);
				}
			}
		}
		return fields;
	}

	public Vector getFields() throws Exception {
		// Only return verify screen if there is a user that needs to be verified
		if (_verifiedUser != null) {
			return new Vector();
		}

		if (_verifyScreen != null) {
			return _verifyScreen.getScreenFields("Fields");
		} else {
			return new Vector();
		}
	}

    public Vector getFields(ScreenHandlerMetaDataContext mdcontext) throws Exception
    {
    	init (mdcontext);
    	return getFields();
    }

    public Vector getSearchScreenFields() throws Exception
	{
		// The identify screen is loaded lazily from the IdentifyScreen tag.
		if (_identifyScreen == null) {
			String screenTag = _configProperties.getString(IDENTIFY_SCREEN);
			_identifyScreen = InternalServiceAccessor.getScreenProvider(_taskSession.getIMSEnvironment())
					.getScreenByTag(screenTag);
		}
		return _identifyScreen.getScreenFields("Fields");
	}

    public Vector getSearchResultsFields() throws Exception
	{
		return getFields();
	}

	public Vector getAllFields() throws Exception {
		Vector fields = new Vector();
		HashMap uniqueAttrs = new HashMap();

		if (_verifyScreenPrimary != null) {
			Vector primaryFields = _verifyScreenPrimary.getScreenFields("Fields");
			for (int i = 0; i < primaryFields.size(); i++) {
				ScreenField fld = (ScreenField) primaryFields.elementAt(i);
				if (!uniqueAttrs.containsKey(fld.getAssociatedAttributeName())) {
					uniqueAttrs.put(fld.getAssociatedAttributeName(), fld);
					fields.add(fld);
				}
			}
		}

		if (_verifyScreenSecondary != null) {
			Vector secondaryFields = _verifyScreenSecondary.getScreenFields("Fields");
			for (int i = 0; i < secondaryFields.size(); i++) {
				ScreenField fld = (ScreenField) secondaryFields.elementAt(i);
				if (!uniqueAttrs.containsKey(fld.getAssociatedAttributeName())) {
					uniqueAttrs.put(fld.getAssociatedAttributeName(), fld);
					fields.add(fld);
				}
			}
		}

		return fields;
	}

	/**
	 * This has side effects. In QnA mode it sets _useNumberOfQuestions, _primaryHasFirstQuestion
	 * and, without numbered questions, _numberOfQuestions. search calls it before deciding whether
	 * a verify step is needed.
	 */
	public AttributeRightsCollection getAllAttributeRightsCollection() throws Exception {
		String env = _taskSession.getIMSEnvironment();
		LogicalAttributeService laSvc = InternalServiceAccessor.getLogicalAttributeService();
		AttributeRightsCollection collection = new AttributeRightsCollection();
		Vector fields = new Vector();
		Map allLAs = new Hashtable();
		Map allScreenLAs = new Hashtable();

		Vector<?> identifyFields = getSearchScreenFields();
		for (int i = 0; i < identifyFields.size(); i++) {
			ScreenField field = (ScreenField) identifyFields.elementAt(i);

			AttributeRight right = new AttributeRight(field.getAssociatedAttributeName(), field.getPermission());
			collection.addEntry(right);
		}

		if (_verifyScreenPrimary != null) {
			Vector<?> primaryFields = _verifyScreenPrimary.getScreenFields("Fields");
			for (int i = 0; i < primaryFields.size(); i++) {
				ScreenField field = (ScreenField) primaryFields.elementAt(i);
				String attributeName = field.getAssociatedAttributeName();
				if (!(attributeName == null || attributeName.length() == 0)) {
					// If Logical Attribute, check to see if it has a verify logical
					// Add LAs to get values
					if (attributeName.startsWith("|") && attributeName.endsWith("|")) {
						LogicalAttributeDef laDef = laSvc.getLogicalAttributeDefByLogicalAttributeName(env, attributeName,
								ObjectType.USER);
						if (laDef != null) {
							Hashtable<?, ?> laMap = laDef.getLogicalAttributes();
							if (laMap != null) {
								allLAs.putAll(laMap);
								allScreenLAs.put(attributeName, attributeName);

								if(_isQnAValidation)
								{
									String laName = (String) laMap.get(ATTR_VERIFY_ANSWER);
									if (laName != null) {
										// Numbered mode is chosen when the definition maps
										// VerifyAnswer to this same logical attribute.
										if (attributeName.equals(laName)) {
											_useNumberOfQuestions = true;
											_primaryHasFirstQuestion = true;
										}
									}
								}
								else
								{
									String laName = (String) laMap.get(OTP_DELIVERY_OPTIONS_ATTR_NAME);
									if (laName != null) {
										if (attributeName.equals(laName)) {
											// Delivery user attributes, the method-id handler
											// attribute and the OTP value are added READWRITE.
											// search sets them on the user, and saveUserAttributes
											// and validateSearchOTP read them.
											for (String otpAttr: _otpDeliveryUserAttrs.keySet())
												collection.addEntry(new AttributeRight(otpAttr, PermissionType.READWRITE));
											collection.addEntry(new AttributeRight(convertToHandlerOTPLogicalAttr(OTP_DELIVERY_METHOD_ID),
													PermissionType.READWRITE));
											collection.addEntry(new AttributeRight(OTP_VALUE_LA, PermissionType.READWRITE));
										}
									}
								}
							}
						} else {
							// A logical attribute on a screen with no definition aborts with 3092.
							IMSException imsEx = new IMSException();
							Object[] params = { attributeName, "" };
							imsEx.addUserMessage("3092", params);
							throw imsEx;
						}
					}
				}
			}

			fields.addAll(primaryFields);
		}
		if (_verifyScreenSecondary != null) {
			fields.addAll(_verifyScreenSecondary.getScreenFields("Fields"));
		}

		boolean hasEnabledAttr = false;
		for (int i = 0; i < fields.size(); i++) {
			ScreenField field = (ScreenField) fields.elementAt(i);
			String attributeName = field.getAssociatedAttributeName();
			if (!(attributeName == null || attributeName.length() == 0)) {
				// If Logical Attribute, check to see if it has a verify logical
				if (_isQnAValidation)
				{
					// This second pass only detects numbered mode on the secondary screen and does
					// not set _primaryHasFirstQuestion.
					if (!_useNumberOfQuestions) {
						// Add LAs to get values
						if (attributeName.startsWith("|") && attributeName.endsWith("|")) {
							LogicalAttributeDef laDef = laSvc.getLogicalAttributeDefByLogicalAttributeName(env, attributeName,
									ObjectType.USER);
							if (laDef != null) {
								Hashtable<?, ?> laMap = laDef.getLogicalAttributes();
								if (laMap != null) {
									allLAs.putAll(laMap);
									allScreenLAs.put(attributeName, attributeName);

									String laName = (String) laMap.get(ATTR_VERIFY_ANSWER);
									if (laName != null) {
										if (attributeName.equals(laName)) {
											_useNumberOfQuestions = true;
										}
									}
								}
							} else {
								IMSException imsEx = new IMSException();
								Object[] params = { attributeName, "" };
								imsEx.addUserMessage("3092", params);
								throw imsEx;
							}
						}
					}
				}
				if (ATTR_ENABLED.equals(attributeName))
					hasEnabledAttr = true;

				AttributeRight right = new AttributeRight(field.getAssociatedAttributeName(), field.getPermission());
				collection.addEntry(right);
			}
		}

		// The enabled state is always fetched because search checks isEnabled on the identified
		// user.
		if (!hasEnabledAttr) {
			AttributeRight right = new AttributeRight(ATTR_ENABLED, PermissionType.READONLY);

			collection.addEntry(right);
		}

		// Count the verify answers shown on the screens when no question count is used
		if (_isQnAValidation)
		{
			// Example: a definition mapping VerifyAnswer1 to |A1| and VerifyAnswer2 to |A2|, with
			// only |A1| on a screen, gives 1 question.
			if (!_useNumberOfQuestions) {
				_numberOfQuestions = 0;
				Iterator laiter = allLAs.keySet().iterator();
				while (laiter.hasNext()) {
					String laName = (String) laiter.next();
					if (laName != null && laName.startsWith(ATTR_VERIFY_ANSWER)) {
						if (allScreenLAs.containsKey((String) allLAs.get(laName)))
							_numberOfQuestions++;
					}
				}
			}
		}
		InternalServiceAccessor.getLogicalAttributeService().updateAttributeRightsCollection(collection, null, ObjectType.USER,
				_taskSession.getIMSEnvironment());

		return collection;
	}

	private void addError(String errorCode) throws Exception {
		Object[] param = new Object[0];
		TaskErrorObject taskError = new TaskErrorObject(errorCode, param, "", ProcessStep.INPUTVALIDATE, ErrorLevel.ERROR,
				null);

		_taskSession.addErrorObject(taskError);
	}

	public ForgottenPasswordTracking getForgottenPasswordTracking(User user) throws Exception {
		// The tracker is cached on the first call. Later calls return that same object whatever
		// user is passed, and the fpTracking locals in search and validateSearch refer to it.
		if (fpTracking == null) {
			try {
				fpTracking = new ForgottenPasswordTracking(user, _attemptTrackingAttr, _failedAttemptLimit,
						_failedAttemptDisableUser, _failedAttemptLockoutLength, _failedAttemptLockoutLengthMins,
						_failedAttemptLockoutLengthHours, _successfulAttemptFrequency);
			} catch (Exception e) {
				TheContainer.logDebugThrowable(e);
				throw e;
			}
		}
		return fpTracking;
	}

	private class ForgottenPasswordTracking {
		private User trackingUser;
		private String attemptTrackingAttr;
		private int failedAttemptLimit;
		private boolean failedAttemptDisableUser;
		private int failedAttemptCount;
		private Date failedAttemptExpiration;
		private int failedAttemptLockoutLength;
		private int failedAttemptLockoutLengthMins;
		private int failedAttemptLockoutLengthHours;
		private Date lastSuccessfulAttempt;
		private int successfulAttemptFrequency;

		private SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");

		private ForgottenPasswordTracking(User user, String attemptTrackingAttr, int failedAttemptLimit,
				boolean failedAttemptDisableUser, int failedAttemptLockoutLength, int failedAttemptLockoutLengthMins,
				int failedAttemptLockoutLengthHours,
				int successfulAttemptFrequency) throws Exception {
			UserProvider up = InternalServiceAccessor.getUserProvider(_taskSession.getIMSEnvironment());

			Vector attribs = new Vector(1);
			attribs.add(attemptTrackingAttr);
			attribs.add("%USER_ID%");

			// The enabled state is fetched only when this object may disable the user.
			if (failedAttemptDisableUser)
				attribs.add("%ENABLED_STATE%");

			// All tracking writes go through this separately fetched object, not through the user
			// passed in. It carries only the attributes listed above.
			trackingUser = up.findUser(user.getUniqueName(), attribs.elements());

			this.attemptTrackingAttr = attemptTrackingAttr;

			String trackingStr = trackingUser.getAttribute(attemptTrackingAttr);
			if (trackingStr == null || "".equals(trackingStr.trim())) {
				// A blank tracking attribute is read as "f:0", so a user seen for the first time
				// has no failures and no success lockout.
				trackingStr = "f:0";
			}

			this.failedAttemptLimit = failedAttemptLimit;
			this.failedAttemptDisableUser = failedAttemptDisableUser;
			this.failedAttemptLockoutLength = failedAttemptLockoutLength;
			this.failedAttemptLockoutLengthMins = failedAttemptLockoutLengthMins;
			this.failedAttemptLockoutLengthHours = failedAttemptLockoutLengthHours;

			// Tracking value is "f:<count>[:<expiration>]" or "s:<last successful attempt>"
			String failedAttemptCountStr = "0";
			String failedAttemptExpirationStr = null;
			String lastSuccessfulAttemptStr = null;

			// The stored tracking value takes one of two forms. "f:2" means two failures and no
			// expiration. "f:2:" followed by a 12-digit stamp means two failures that expire at
			// that minute. "s:" followed by a stamp records the last success and leaves the count
			// at 0, so a success also wipes the failure history. A bare "f:" or any other prefix
			// leaves the count at 0.
			if (trackingStr.startsWith("f:") && trackingStr.length() > 2) {
				failedAttemptCountStr = trackingStr.substring(2);
				int pos = failedAttemptCountStr.indexOf(":");
				if (pos > -1) {
					if (failedAttemptCountStr.length() > pos) {
						failedAttemptExpirationStr = failedAttemptCountStr.substring(pos + 1);
					}
					failedAttemptCountStr = failedAttemptCountStr.substring(0, pos);
				}
			} else if (trackingStr.startsWith("s:") && trackingStr.length() > 2) {
				lastSuccessfulAttemptStr = trackingStr.substring(2);
			}

			try {
				// A non-numeric count is treated as 0 rather than failing the lookup.
				failedAttemptCount = Integer.parseInt(failedAttemptCountStr);
			} catch (NumberFormatException e) {
				failedAttemptCount = 0;
			}

			if (failedAttemptExpirationStr != null) {
				try {
					// The stamp uses the yyyyMMddHHmm pattern of df. An empty or unparseable stamp
					// becomes null, and a count without an expiration never expires on its own.
					failedAttemptExpiration = df.parse(failedAttemptExpirationStr);
				} catch (ParseException e) {
					failedAttemptExpiration = null;
				}
			}

			Date now = new Date();
			// An expired count is reset only in memory. The stored value changes only at the next
			// initFailedAttempt, updateFailedAttempt or updateLastSuccessfulAttempt write.
			if (failedAttemptCount > 0 && failedAttemptExpiration != null) {
				if (now.after(failedAttemptExpiration)) {
					failedAttemptCount = 0;
					failedAttemptExpiration = null;
				}
			}

			if (lastSuccessfulAttemptStr != null) {
				try {
					lastSuccessfulAttempt = df.parse(lastSuccessfulAttemptStr);
				} catch (ParseException e) {
					lastSuccessfulAttempt = null;
				}
			}

			this.successfulAttemptFrequency = successfulAttemptFrequency;
		}

		private void resetFailedAttempt() throws Exception {
			trackingUser.setAttribute(attemptTrackingAttr, "");
		}

		public boolean isFailedAttemptLockout() {
			// Check if the number of incorrect attempts reaches the failed attempt limit
			if (failedAttemptLimit > 0) {
				// The lockout starts on reaching the limit. With FailedAttemptLimit=3, a stored
				// count of 3 locks out. A limit of 0 or less never locks.
				if (failedAttemptCount >= failedAttemptLimit) {
					return true;
				}
			}

			return false;
		}

		// Check if the number of incorrect attempts exceeds the failed attempt limit
		public boolean isFailedAttemptOverLockout() {
			if (failedAttemptLimit > 0) {
				// This test needs one failure more than isFailedAttemptLockout: with limit 3 it is
				// true only from a count of 4. Page-load tracking uses this test, and the other
				// paths use the >= test.
				if (failedAttemptCount > failedAttemptLimit) {
					return true;
				}
			}

			return false;
		}

		public boolean isSuccessfulAttemptLockout() {
			// This blocks a new attempt for successfulAttemptFrequency calendar days after the
			// last success. For example, 1 blocks for 24 hours. A value of 0 or no recorded
			// success never blocks.
			if (lastSuccessfulAttempt != null && successfulAttemptFrequency > 0) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(lastSuccessfulAttempt);
				cal.add(Calendar.DATE, successfulAttemptFrequency);

				Date nextAllowedAttempt = cal.getTime();
				Date now = new Date();

				if (now.before(nextAllowedAttempt)) {
					return true;
				}
			}

			return false;
		}

		public void failedAttemptDisableUser() throws Exception {
			// Only lock the user out if they are lockable
			if (isFailedAttemptLockout() && failedAttemptDisableUser) {

				_taskSession.auditEvent(
						new ForgottenPasswordAuditEvent(_taskSession, trackingUser, "disableUser"));

				trackingUser.enable(false);

				// The counter is cleared before the single modifyObject call. Both the disable and
				// the reset are stored together, and a re-enabled user starts with no failures.
				resetFailedAttempt();

				trackingUser.modifyObject();

				// The provisioning user is disabled only when the task's auto account synch is not
				// OFF.
				if (_taskSession.getTask().getAutoAccountSynch() != AutoSynchType.OFF) {
					// Now locate the associated user record in provisioning
					User provUser = null;
					try {
						ImsDirectory provDir = trackingUser.getImsEnvironment().getProvisioningDirectory();
						UserProvider up = provDir.getUserProvider();

						// The lookup uses %USER_ID%, which the constructor fetched. If the lookup
						// fails, the method returns without a further audit event.
						provUser = up.findUser(trackingUser.getAttribute("%USER_ID%"), null);
					} catch (Exception fuex) {
						// If a provisioning user cannot be located then no
						// accounts are associated and we can immediately return.
						return;
					}

					try {
						provUser.enable(false);
						provUser.modifyObject();

						Vector attrs = new Vector();

						attrs.addElement(new String("%ENABLED_STATE%"));

						provUser.synchEnabledStateWithAccounts();

						_taskSession.auditEvent(
								new ForgottenPasswordAuditEvent(_taskSession, trackingUser, "disableUserAccounts"));
					} catch (Exception ex) {
						// A failure to disable the provisioning accounts is audited, not thrown.
						// By then the directory user is already stored as disabled.
						_taskSession.auditEvent(new ForgottenPasswordAuditEvent(_taskSession, trackingUser,
								"failedDisableUserAccounts"));
					}

				}
			}
		}

		public void initFailedAttempt() throws Exception {
			// A page load counts as at least one attempt. The value is written as "f:<count>" with
			// no stamp, so any earlier expiration is dropped until the next updateFailedAttempt.
			if (failedAttemptCount == 0)
				failedAttemptCount = 1;
			StringBuffer failedAttemptBuf = new StringBuffer(20);
			failedAttemptBuf.append("f:");
			failedAttemptBuf.append(failedAttemptCount);

			trackingUser.setAttribute(attemptTrackingAttr, failedAttemptBuf.toString());
			trackingUser.modifyObject();
		}

		public void updateFailedAttempt() throws Exception {
			StringBuffer failedAttemptBuf = new StringBuffer(20);
			failedAttemptBuf.append("f:");
			// The pre-increment puts this failure into the stored value: "f:2" becomes "f:3".
			failedAttemptBuf.append(++failedAttemptCount);

			// The expiration is now plus each configured part that is above 0. For example,
			// Length=1, Hours=2 and Mins=30 give now plus 1 day 2 h 30 min. The stamp keeps only
			// minutes, so the count can expire up to 59 s early. With all three at 0 no stamp is
			// written.
			if (failedAttemptLockoutLength > 0 || failedAttemptLockoutLengthMins > 0
					|| failedAttemptLockoutLengthHours > 0) {
				Calendar cal = Calendar.getInstance();
				if (failedAttemptLockoutLength > 0)
					cal.add(Calendar.DATE, failedAttemptLockoutLength);
				if (failedAttemptLockoutLengthMins > 0)
					cal.add(Calendar.MINUTE, failedAttemptLockoutLengthMins);
				if (failedAttemptLockoutLengthHours > 0)
					cal.add(Calendar.HOUR_OF_DAY, failedAttemptLockoutLengthHours);
				failedAttemptExpiration = cal.getTime();

				failedAttemptBuf.append(":");
				failedAttemptBuf.append(df.format(failedAttemptExpiration));
			}

			trackingUser.setAttribute(attemptTrackingAttr, failedAttemptBuf.toString());
			trackingUser.modifyObject();
		}

		public void updateLastSuccessfulAttempt() throws Exception {
			lastSuccessfulAttempt = new Date();
			// A success replaces any "f:" value, which clears the failure count.
			trackingUser.setAttribute(attemptTrackingAttr, "s:" + df.format(lastSuccessfulAttempt));
			trackingUser.modifyObject();
		}
	}

	/**
	 * This method retrieves the user specified with "Subject" keys.
	 *
	 * @param filterData          <code>HashMap</code> containing the data as
	 *                            encoded in the incoming event parameters.
	 *
	 * @param attributeCollection the attribute collection used to get the selected
	 *                            user's attributes.
	 * @return User.
	 * @throws IMSException if user is not found.
	 * @throws Exception    if there is a problem in retrieving the filtered
	 *                      attribute values.
	 */
	private User getUserFromSubject(HashMap filterData, AttributeRightsCollection attributeCollection)
			throws Exception {
		User user = null;
		String key = "";

		try {
			// Determining if the screen is using ProfileHandler UseSubject
			// parameter or not
			Set keys = filterData.keySet();
			Iterator iter = keys.iterator();
			while (iter.hasNext()) {
				UserProvider up = InternalServiceAccessor.getUserProvider(_taskSession.getIMSEnvironment());
				key = (String) iter.next();
				if (key.startsWith("Subject")) {
					if (key.endsWith("Name") || (key.endsWith("OID")) || key.endsWith("UID")
							|| (key.endsWith("UniqueName")) || (key.endsWith("FriendlyName"))) {
						user = up.findUser((String) filterData.get(key),
								(new AttributeRightsCollection()).getAttributes());
					}
					if (user != null) {
						user.addAttributes(attributeCollection);
					}
				}
			}
			return user;

		} catch (NoSuchObjectException ex) {
			IMSException imsEx = new IMSException();
			TheContainer.logErrorMessage(
					"Unable to find user - user could not be found: key- " + key + " value " + (String) filterData.get(key));
			Object[] params = { key, (String) filterData.get(key) };
			imsEx.addUserMessage("5102", params);
			throw imsEx;
		}

	}

	public boolean genSearchSchema(ScreenHandlerMetaDataContext mdcontext, XSDWriter writer, String namespace,
			String schemaLocation) throws Exception {
		boolean isSmsViaEmailconfigured = false;
		init(mdcontext);

		// Get header information from the context
		Task task = mdcontext.getTask();
		String taskTag = task.getTaskTag();

		if (isSmsGatewayConfigured(_taskSession)) {
			isSmsViaEmailconfigured = getSmsGateway(_taskSession);
		}

		// set up the buffer
		StringBuffer buf = new StringBuffer(256);
		// Setting search schema
		buf.append("<!-- ForgottenPasswordSearchHandler.genSearchSchema " + namespace + " -->");
		buf.append("<xs:element ");
		buf.append(" name=");
		buf.append("\"");
		buf.append(taskTag + "Search");
		buf.append("\"");
		buf.append(">");
		buf.append("<xs:complexType>");
		// A request carries either a Subject or Filter elements, not both.
		buf.append("<xs:choice>");
		buf.append("<xs:element  name=\"Subject\">");
		buf.append("<xs:complexType>");
		buf.append("<xs:sequence>");

		// subject information
		buf.append("<xs:choice>");
		buf.append("<xs:element  name=\"UID\" type=\"xs:string\"/>");
		buf.append("<xs:element  name=\"UniqueName\" type=\"xs:string\"/>");
		buf.append("<xs:element  name=\"OID\" type=\"xs:string\"/>");
		buf.append("<xs:element  name=\"Name\" type=\"xs:string\"/>");
		buf.append("</xs:choice>");
		Vector<?> fields = getAllFields();

		if(_isQnAValidation)
			for (int j = 0; j < fields.size(); j++) {
				ScreenField sf = (ScreenField) fields.get(j);
				PermissionType pt = sf.getPermission();
				if (pt.equals(PermissionType.WRITEMANDATORY)) {
					String associatedAttrName = sf.getAssociatedAttributeName();
					String xmlEltName = TabHandlerHelper.replaceSpecialChars(associatedAttrName);

					buf.append("<xs:element  name=\"" + xmlEltName + "\"" + " type=" + "\"" + "xs:string" + "\""
											+ " minOccurs=\"0\"" + "/>");
				}
			}
		else
		{
			boolean optAttrsAdded = false;
			for (int j = 0; j < fields.size(); j++)
			{
				ScreenField sf = (ScreenField) fields.get(j);
				// The service provider field is emitted together with the delivery options.
				if(sf.getAssociatedAttributeName() == null || !(sf.getAssociatedAttributeName().equalsIgnoreCase(OTP_SMS_VIA_EMAIL_SERVICE_PROVIDER_LA)))
				{
					// The delivery options field is emitted once, as a choice of method id,
					// optional provider id and OTP value.
					if(!optAttrsAdded && sf.getAssociatedAttributeName() != null && sf.getAssociatedAttributeName().equalsIgnoreCase(OTP_DELIVERY_OPTIONS_LA))
					{
						// place the xml tags for all delivery methods
						buf.append("<xs:choice>");

						String xmlEltName = TabHandlerHelper.replaceSpecialChars(convertToHandlerOTPLogicalAttr(OTP_DELIVERY_METHOD_ID));
						buf.append("<xs:element  name=\"" + xmlEltName + "\"" + " type=" + "\"" + "xs:string" + "\""
								+ " minOccurs=\"0\"" + ForgottenPasswordSearchHandler.maxOccurs1 + "/>");
						if(isSmsViaEmailconfigured) {
							
							xmlEltName = TabHandlerHelper.replaceSpecialChars(OTP_SMS_VIA_EMAIL_SERVICE_PROVIDER_ID);
							buf.append("<xs:element  name=\"" + xmlEltName + "\"" + " type=" + "\"" + "xs:string" + "\""
									+ " minOccurs=\"0\"" + ForgottenPasswordSearchHandler.maxOccurs1 + "/>");
						}

						xmlEltName = TabHandlerHelper.replaceSpecialChars(OTP_VALUE_LA);
						buf.append("<xs:element  name=\"" + xmlEltName + "\"" + " type=" + "\"" + "xs:string" + "\""
								+ " minOccurs=\"0\"" + ForgottenPasswordSearchHandler.maxOccurs1 + "/>");
						buf.append("</xs:choice>");
						optAttrsAdded = true;
					}
					else
					{
						PermissionType pt = sf.getPermission();
						if (pt.equals(PermissionType.WRITEMANDATORY)) {

							String associatedAttrName = sf.getAssociatedAttributeName();
							String xmlEltName = TabHandlerHelper.replaceSpecialChars(associatedAttrName);
							buf.append("<xs:element  name=\"" + xmlEltName + "\"" + " type=" + "\"" + "xs:string" + "\""
									+ " minOccurs=\"0\"" + "/>");
						}
					}
				}
			}
		}
		buf.append("</xs:sequence>");

		buf.append("<xs:attribute  name=\"index\" type=\"xs:integer\" use=\"required\"/>");
		buf.append("</xs:complexType>");
		buf.append("</xs:element>");

		// filter information
		buf.append("<xs:element  name=\"Filter\" maxOccurs=\"unbounded\">");
		buf.append("<xs:complexType>");
		buf.append("<xs:sequence>");
		buf.append("<xs:element  name=\"Field\" type=\"xs:string\"/>");
		buf.append("<xs:element  name=\"Op\" type=\"tns:OperatorType\"/>");
		buf.append("<xs:element  name=\"Value\" type=\"xs:string\"/>");
		buf.append("<xs:element  name=\"Conj\" minOccurs=\"0\" type=\"tns:ConjunctionType\"/>");
		buf.append("</xs:sequence>");

		buf.append("<xs:attribute  name=\"index\" type=\"xs:integer\" use=\"required\"/>");
		buf.append("</xs:complexType>");
		buf.append("</xs:element>");

		buf.append("</xs:choice>");
		buf.append("</xs:complexType>");
		buf.append("</xs:element>");

		writer.writeXML(buf.toString());

		return true;

	}

	public boolean genSearchResultSchema(ScreenHandlerMetaDataContext mdcontext, XSDWriter writer, String namespace,
			String schemaLocation) throws Exception {

		boolean isSmsViaEmailconfigured = false;

		init(mdcontext);

		String taskTag = mdcontext.getTask()
                     .getTaskTag();

		if (isSmsGatewayConfigured(_taskSession)) {
			isSmsViaEmailconfigured = getSmsGateway(_taskSession);
		}

		StringBuffer buf = new StringBuffer(256);

		buf.append("<!-- ForgottenPasswordSearchHandler.genSearchResultSchema " + namespace + " -->");
		buf.append("<xs:element ");
		buf.append(" name=");
		buf.append("\"");
		buf.append(taskTag + "SearchResult");
		buf.append("\"");
		buf.append(">");
		buf.append("<xs:complexType>");
		buf.append("<xs:sequence>");
		buf.append("<xs:element ref=\"tns:ImsStatus\"/>");
		buf.append("<xs:element  name=\"ResultItem\" maxOccurs=\"unbounded\">");
		buf.append("<xs:complexType>");
		buf.append("<xs:all>");
		buf.append("<xs:element  name=\"OID\" type=\"xs:string\" minOccurs=\"0\"/>");

		Vector fields = getAllFields();

		if (_isQnAValidation)
		{
			for (int j = 0; j < fields.size(); j++) 
			{
				ScreenField sf = (ScreenField) fields.get(j);

				String associatedAttrName = sf.getAssociatedAttributeName();
				if (!("".equals(associatedAttrName))) {
					String xmlEltName = TabHandlerHelper.replaceSpecialChars(associatedAttrName);

					buf.append("<xs:element  name=\"" + xmlEltName + "\"" + " minOccurs=\"0\"" + ">");
					buf.append("<xs:complexType>");
					buf.append("<xs:sequence>");
					buf.append("<xs:element  name=\"DISPLAY_NAME\" type=\"xs:string\"/>");
					buf.append("<xs:element  name=\"ATTR_NAME\" type=\"xs:string\"/>");
					buf.append("<xs:element  name=\"ATTR_VALUE\" minOccurs=\"0\" type=\"xs:string\"/>");
					buf.append("<xs:element  name=\"ATTR_PERMISSION\" type=\"tns:PermissionType\"/>");
					buf.append("</xs:sequence>");
					buf.append("</xs:complexType>");
					buf.append("</xs:element>");
				}
			}
		}
		else
		{
			boolean optAttrsAdded = false;
			for (int j = 0; j < fields.size(); j++)
			{

				ScreenField sf = (ScreenField) fields.get(j);
				String associatedAttrName = sf.getAssociatedAttributeName();
				if (associatedAttrName != null && !("".equals(associatedAttrName))) 
				{
					// The provider element appears only when the gateway sends via email.
					if (associatedAttrName != null && associatedAttrName.equalsIgnoreCase(OTP_SMS_VIA_EMAIL_SERVICE_PROVIDER_LA)
							&& isSmsViaEmailconfigured)
					{
						String xmlEltName = TabHandlerHelper.replaceSpecialChars(OTP_SMS_VIA_EMAIL_SERVICE_PROVIDER_ID);
						buf.append("<xs:element  name=\"" + xmlEltName + "\"" + ">");
						buf.append("<xs:complexType>").append("<xs:sequence>");

						buf.append("<xs:element  name=\"DISPLAY_NAME\" type=\"xs:string\"/>")
							.append("<xs:element  name=\"ATTR_NAME\" type=\"xs:string\"/>")
							.append("<xs:element  name=\"ATTR_VALUE\" minOccurs=\"0\" type=\"xs:string\"/>")
							.append("<xs:element  name=\"ATTR_PERMISSION\" type=\"tns:PermissionType\"/>");

						buf.append("</xs:sequence>").append("</xs:complexType>").append("</xs:element>");
					}

					else if(!optAttrsAdded && associatedAttrName.equalsIgnoreCase(OTP_DELIVERY_OPTIONS_LA)){

						if (_otpDeliveryUserAttrs != null && !_otpDeliveryUserAttrs.isEmpty())
						{
							String xmlEltName = TabHandlerHelper.replaceSpecialChars(convertToHandlerOTPLogicalAttr(OTP_DELIVERY_METHOD_ID));
							buf.append("<xs:element  name=\"" + xmlEltName + "\"" + ">");
							buf.append("<xs:complexType>").append("<xs:sequence>");

							buf.append("<xs:element  name=\"DISPLAY_NAME\" type=\"xs:string\"/>")
								.append("<xs:element  name=\"ATTR_NAME\" type=\"xs:string\"/>")
								.append("<xs:element  name=\"ATTR_VALUE\" minOccurs=\"0\" type=\"xs:string\"/>")
								.append("<xs:element  name=\"ATTR_PERMISSION\" type=\"tns:PermissionType\"/>");

							buf.append("</xs:sequence>").append("</xs:complexType>").append("</xs:element>");

							xmlEltName = TabHandlerHelper.replaceSpecialChars(convertToHandlerOTPLogicalAttr(OTP_DELIVERY_METHOD_TYPE));
							buf.append("<xs:element  name=\"" + xmlEltName + "\"" + ">");
							buf.append("<xs:complexType>").append("<xs:sequence>");

							buf.append("<xs:element  name=\"DISPLAY_NAME\" type=\"xs:string\"/>")
								.append("<xs:element  name=\"ATTR_NAME\" type=\"xs:string\"/>")
								.append("<xs:element  name=\"ATTR_VALUE\" minOccurs=\"0\" type=\"xs:string\"/>")
								.append("<xs:element  name=\"ATTR_PERMISSION\" type=\"tns:PermissionType\"/>");

							buf.append("</xs:sequence>").append("</xs:complexType>").append("</xs:element>");

							xmlEltName = TabHandlerHelper.replaceSpecialChars(convertToHandlerOTPLogicalAttr(OTP_DELIVERY_METHOD_VALUE));
							buf.append("<xs:element  name=\"" + xmlEltName + "\"" + ">");
							buf.append("<xs:complexType>").append("<xs:sequence>");

							buf.append("<xs:element  name=\"DISPLAY_NAME\" type=\"xs:string\"/>")
								.append("<xs:element  name=\"ATTR_NAME\" type=\"xs:string\"/>")
								.append("<xs:element  name=\"ATTR_VALUE\" minOccurs=\"0\" type=\"xs:string\"/>")
								.append("<xs:element  name=\"ATTR_PERMISSION\" type=\"tns:PermissionType\"/>");

							buf.append("</xs:sequence>").append("</xs:complexType>").append("</xs:element>");

							xmlEltName = TabHandlerHelper.replaceSpecialChars(OTP_VALUE_LA);
							buf.append("<xs:element  name=\"" + xmlEltName + "\"" + " minOccurs=\"0\"" + ">");
							buf.append("<xs:complexType>").append("<xs:sequence>");

							buf.append("<xs:element  name=\"DISPLAY_NAME\" type=\"xs:string\"/>")
								.append("<xs:element  name=\"ATTR_NAME\" type=\"xs:string\"/>")
								.append("<xs:element  name=\"ATTR_VALUE\" minOccurs=\"0\" type=\"xs:string\"/>")
								.append("<xs:element  name=\"ATTR_PERMISSION\" type=\"tns:PermissionType\"/>");

							buf.append("</xs:sequence>").append("</xs:complexType>").append("</xs:element>");
						}
						optAttrsAdded = true;
					}
					else 
					{
						String xmlEltName = TabHandlerHelper.replaceSpecialChars(associatedAttrName);
						buf.append("<xs:element  name=\"" + xmlEltName + "\"" + " minOccurs=\"0\"" + ">");
						buf.append("<xs:complexType>");
						buf.append("<xs:sequence>");
						buf.append("<xs:element  name=\"DISPLAY_NAME\" type=\"xs:string\"/>");
						buf.append("<xs:element  name=\"ATTR_NAME\" type=\"xs:string\"/>");
						buf.append("<xs:element  name=\"ATTR_VALUE\" minOccurs=\"0\" type=\"xs:string\"/>");
						buf.append("<xs:element  name=\"ATTR_PERMISSION\" type=\"tns:PermissionType\"/>");
						buf.append("</xs:sequence>");
						buf.append("</xs:complexType>");
						buf.append("</xs:element>");
					}
				}
			}
		}

		buf.append("</xs:all>");
		buf.append("</xs:complexType>");
		buf.append("</xs:element>");
		buf.append("</xs:sequence>");
		buf.append("</xs:complexType>");
		buf.append("</xs:element>");

		writer.writeXML(buf.toString());

		return true;
	}

	/**
	 * This method is used to populate the attribute values associated with the
	 * matched user.</p>
	 *
	 * @param matches SearchResults of all users matching the specified criteria.
	 *
	 * @return ListIterator Iterator containing return data for populating result
	 *         screen items.
	 *
	 * @throws Exception In case fetching information causes an exception.
	 */
	public ListIterator getSearchReturnData(SearchResults matches) throws Exception {
		Vector srf = getSearchResultsFields();
		boolean isSmsViaEmailConfigured = false;

		if (isSmsGatewayConfigured(_taskSession)) {
			isSmsViaEmailConfigured = getSmsGateway(_taskSession);
		}

		// Get number of matches for verification
		int numMatches = matches.size();
		ManagedObject moReturn = null;
		// One match must be the verified user. Zero matches means verification is under way, so
		// the identified user's page data is returned. Several matches return nothing.
		if (numMatches == 1) {
			matches.first();
			ManagedObject mo = (ManagedObject) matches.next();
			if (mo != null) {
				if (_verifiedUser.getUniqueName().equals(mo.getUniqueName())) {
					moReturn = _verifiedUser;
				}
			}
		} else if (numMatches == 0) {
			moReturn = _identifiedUser;
		}

		Vector returnData = new Vector(1 + (_isQnAValidation ? 0 : _otpDeliveryUserAttrs.size()));
		if (moReturn == null) {
			return returnData.listIterator();
		}

		HashMap attrs = new LinkedHashMap();
		_smsProviderList = new HashMap();

		// An OID is returned only for the verified user.
		if (moReturn == _verifiedUser) {
			String OID = moReturn.getUniqueName();
			attrs.put("OID", OID);
		}

		if(_isQnAValidation)
			for (int i = 0; i < srf.size(); i++) {
				ScreenField sf = (ScreenField) srf.get(i);
	
				String displayName = sf.getName();
				Vector sfInfo = new Vector(2);
				String attrName = sf.getAssociatedAttributeName();
	
				if (attrName == null || attrName.equalsIgnoreCase("")) {
					continue;
				}
	
				String attrValue = moReturn.getAttribute(attrName);
				sfInfo.add(sf);
				sfInfo.add(attrValue);
				attrs.put(displayName, sfInfo);
	
			}
		else
		{
			for (int i = 0; i < srf.size(); i++)
			{
				ScreenField sf = (ScreenField) srf.get(i);
				String displayName = sf.getName();
				String attrName = sf.getAssociatedAttributeName();
				if (attrName == null || attrName.equalsIgnoreCase("")) {
					continue;
				}
				if(attrName.equalsIgnoreCase(OTP_DELIVERY_OPTIONS_LA))
				{
					// Step 0 shows only the delivery rows. Step 1 shows the rows plus an OTP entry
					// field with the placeholder "?". Past step 1 the options field adds nothing.
					if (_OTPValidationStep == OTPValidationStepEnum.DELIVERY_METHOD.step())
						// Get User attributes to fill in the fields through search result.
						addOTPDeliveryReturnData(moReturn, sf, returnData);

					else if (_OTPValidationStep == OTPValidationStepEnum.VALIDATE_OTP.step())
					{
						addOTPDeliveryReturnData(moReturn, sf, returnData);
						addOTPValueReturnData(moReturn, sf, attrs);
					}
				}
				else if (attrName.equalsIgnoreCase(OTP_SMS_VIA_EMAIL_SERVICE_PROVIDER_LA)) {
					if (isSmsViaEmailConfigured)
					{
						// Options hold one "key;display" pair per line. "a;Carrier A" gives a
						// field named "Carrier A" with value "0" and maps 0 to "a". A line without
						// ";" throws ArrayIndexOutOfBoundsException.
						PropertyDict dict = sf.getLinkedDataDict("Config");
						String selectedOptions = dict.getString(SELECTED_OPTIONS);
						// Options are separated by line breaks,
						// one key-value pair per line.
						String[] opts = selectedOptions.split("\\r?\\n");
						for (int j = 0; j < opts.length; j++) {
							// Key and value of each option are separated by ";",
							// which puts the key into first index and value into second index.
							String[] provider = opts[j].split(";");
							Vector sfInfo = new Vector(2);
							ScreenFieldImpl sfi = (ScreenFieldImpl) ((ScreenFieldImpl) sf).createCopyAsNew();
							sfi.setAssociatedAttributeName(OTP_SMS_VIA_EMAIL_SERVICE_PROVIDER_ID);
							sfi.setName(provider[1]);
							sfi.setPermission(PermissionType.READONLY);
							sfInfo.add(sfi);
							sfInfo.add(Integer.toString(j));
							attrs.put(provider[1], sfInfo);
							// The list is rebuilt on every call and read by validateSearchOTP, so
							// a posted index refers to the list from the latest page.
							_smsProviderList.put(j, provider[0]);
						}
					}
				} else if (!(attrName.equalsIgnoreCase(OTP_SMS_VIA_EMAIL_SERVICE_PROVIDER_LA) && !isSmsViaEmailConfigured)) {
					// Only writable fields are returned in OTP mode.
					if (PermissionType.doesSupportWrite(sf.getPermission())) {
						String attrValue = moReturn.getAttribute(attrName);
						Vector sfInfo = new Vector(2);
						sfInfo.add(sf);
						sfInfo.add(attrValue);
						attrs.put(displayName, sfInfo);	
					}
				}	
			}
		}
		// The attribute map is added after any delivery rows.
		if (!attrs.isEmpty())
			returnData.add(attrs);

		return returnData.listIterator();
	}

	/**
	 * This handler always requires stateful TEWS. Description of
	 * this method can be found in superclass.
	 */
	public boolean requiresStatefulTEWS(ScreenHandlerMetaDataContext mdcontext) {
		// This handler keeps the identified user, counters and OTP step in fields between
		// requests.
		return true;
	}

	public String getIdentifyScreenTag() {
		return _identifyScreenTag;
	}

	/**
	 * This method processes and updates the attribute values that were passed in
	 * with the request. The original raw value will be updated at the end of
	 * processing.
	 *
	 * @param rawFilterData the attribute values passed in with the request.
	 * @return <code>Map</code> Attribute name and value map.
	 * @throws Exception if there is a problem in processing the attribute values.
	 */
	private Map evaluateAttributes(RawDataCollection rawFilterData) throws Exception {
		// For temporarily storing value to updated values for use in filter building
		Map attrValueMap = new HashMap();

		// Get a list of all attributes being updated with this request
		Vector filters = rawFilterData.getDataByAction("Field");

		// Evaluate each attribute being set against its task validation
		for (int i = 0; i < filters.size(); i++) {
			RawData filter = (RawData) filters.elementAt(i);
			if (filter != null) {
				String attributeName = filter.getValue();
				TheContainer.logDebugMessage("Processing filter data evaluation for attribute: " + attributeName);
				if (attributeName.length() > 0) {
					String attributeValue = "";
					// Each "Field" entry is paired with the "Value" entry of the same index, and a
					// missing value is read as "".
					RawData filterValue = rawFilterData.getIndexActionData(filter.getIndex(), "Value");
					if (filterValue != null) {
						attributeValue = filterValue.getValue();
						if (attributeValue == null) {
							attributeValue = "";
						}
					}

					String modifiedAttrValue = evaluateAttribute(attributeName, attributeValue);

					// Did the attribute evaluation cause the value to change?
					if (!attributeValue.equals(modifiedAttrValue)) {
						// Reset required, update the modified raw data to the new value
						filterValue.setValue(modifiedAttrValue);
					}
					attrValueMap.put(attributeName, modifiedAttrValue);
				}
			}
		}

		return attrValueMap;
	}

	/**
	 * This method applies the task validation logic against the attributes passed
	 * in with request.
	 *
	 * @param attributeName  The name of the attribute.
	 * @param attributeValue The value passed with the request.
	 * @return Modified value of attribute after task validation has been
	 *         applied. This may be the same as the passed in value.
	 * @throws Exception if there is a problem processing request
	 */
	public String evaluateAttribute(String attributeName, String attributeValue) throws Exception {
		String modifiedAttrValue = attributeValue;
		Hashtable fields = null;

		fields = getFieldMap();

		Localizer localizer = Localizer.getInstance();

		// Only attributes on the identify screen are validated. Others pass through unchanged.
		if (fields.containsKey(attributeName)) {
			ScreenField field = (ScreenField) fields.get(attributeName);

			// Ensure that field being set is not readonly
			if (field.getPermission() == PermissionType.READONLY) {
				TheContainer.logErrorMessage("Unable to set attribute: " + field.getName() + " attribute is read only");
				Object[] param = { field.getName() };
				String screenTag = null;

				screenTag = _identifyScreenTag;

				TaskErrorObject taskError = new TaskErrorObject("4080", param,
						field.getName(), ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, screenTag);
				try {
					_taskSession.addErrorObject(taskError);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Catch any errors during the processing of the return attribute value.
				// Validation errors are added to the error collection.
				try {
					// Input data valid, now apply the task validation logic
					// against the attribute
					modifiedAttrValue = evaluateTaskValidation(attributeName, attributeValue, field);
				} catch (AttributeValidationException avex) {
					// Attribute Validation failed, log error and add as an error object to collection
					TheContainer.logErrorMessage("Unable to set attribute: " + field.getName()
							+ ". Validation exception. " + avex.getMessage());
					// Validation failures are recorded as session errors, not thrown. search
					// checks the error collection before searching.
					IMSException imsEx = new IMSException();
					Vector errorObjects = null;
					if (avex.getAdditionalMessage() != null && (avex.getAdditionalMessage().length() > 0)) {
						imsEx.addUserMessage(avex.getAdditionalMessage());
						errorObjects = TaskErrorObject.createTaskErrorObjects(imsEx, field.getName(),
								ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _identifyScreenTag);
					}
					Object[] param = { field.getName() };
					TaskErrorObject taskError = new TaskErrorObject(avex.getMessageId(), param,
							localizer.getConditionallyLocalizedString(field.getName()), ProcessStep.DATAVALIDATE,
							ErrorLevel.ERROR, _identifyScreenTag);
					try {
						_taskSession.addErrorObject(taskError);
						if (errorObjects != null)
							_taskSession.addErrorObjects(errorObjects);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					TheContainer.logErrorMessage("Unhandled exception " + e.getMessage());
					IMSException imsx;
					if (e instanceof IMSException)
						imsx = (IMSException) e;
					else {
						imsx = new IMSException();
						imsx.addUserMessage(e.getMessage());
					}
					try {
						_taskSession.addErrorObjects(TaskErrorObject.createTaskErrorObjects(imsx, field.getName(),
								ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _identifyScreenTag));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}

		return modifiedAttrValue;
	}

	/**
	 * Evaluate the Task Validation Rule for the given attribute value</p>
	 *
	 * @param attributeName  The name of the attribute.
	 * @param attributeValue The value of the attribute.
	 * @param field          Reference to <code>ScreenField</code> where one or more
	 *                       the task validation rules are defined.
	 * @return The modified value of the attribute, if modified by validation rule.
	 * @throws Exception In case of any Task Validation Rule failure.
	 */
	private String evaluateTaskValidation(String attributeName, String attributeValue, ScreenField field)
			throws Exception {
		// Create interfaces for validating use of attribute in task
		TaskValidator.StringRef error = new TaskValidator.StringRef();
		TaskValidator.StringRef modifiedValue = new TaskValidator.StringRef();
		BLTHContext context = new BLTHContextImpl(_taskSession);
		// Get a references to the attributes that were specified in the rule
		PropertyDict dict = field.getLinkedDataDict("Config");
		String regex = null;
		String javaClass = null;
		String jScript = null;
		// Retrieve Regular Expresion if set
		try {
			// The rules run in order: regular expression, Java class, JavaScript. Each is
			// optional, and AttributeNotPresentException means it is not configured.
			regex = dict.getString("ValidationExpression");

			if (regex != null && regex.trim()
								.length() > 0) {
				// Evaluate the regular expression
				TheContainer.logDebugMessage("Evaluating regual expression Task Validation Rule " + regex);
				try {
					// Compile the regular expression
					Pattern p = Pattern.compile(regex, 0);
					Matcher m = p.matcher(attributeValue);
					// If the regular expression does not match the value, return the failed
					// validation exception
					if (!m.matches()) {
						throw new AttributeValidationException(attributeName, attributeValue, "4004", p.pattern());
					}
				} catch (Exception ex) {
					// If the exception thrown is an instance of a nested validation error, send
					// it along.
					if (ex instanceof AttributeValidationException) {
						throw (AttributeValidationException) ex;
					}
					// Some other exception occured, report it as an expression evaluation failure
					throw new IMSException("4005", new Object[] { regex, ex.getMessage() });
				}
			}
		} catch (AttributeNotPresentException e1) {}
		// Now check for a JAVA class
		try {
			javaClass = dict.getString("ValidationJava");

			if (javaClass != null && javaClass.trim()
									  .length() > 0) {
				// Evaluate the validation java class
				TheContainer.logDebugMessage("Evaluating JAVA Task Validation Rule " + javaClass);
				try {
					// Get a class reference
					Class clazz = Class.forName(javaClass);
					// Allocated a new instance of the class, should be of type TaskValidator
					TaskValidator tValid = (TaskValidator) clazz.newInstance();
					// Attempt the evaluation of the rule
					if (!tValid.validate(context, attributeValue, modifiedValue, error)) {
						throw new AttributeValidationException(attributeName, attributeValue, "4002", error.reference);
					}
					// Check to see if new value was set, if so assign it as the value to save
					if (modifiedValue.reference.length() > 0) {
						attributeValue = modifiedValue.reference;
					}
				} catch (Exception ex) {
					if (ex instanceof AttributeValidationException) {
						throw (AttributeValidationException) ex;
					}
					throw new IMSException("4006", new Object[] { javaClass, ex.getMessage() });
				}
			}
		} catch (AttributeNotPresentException e1) {
			// This is ok, not all rules are JAVA
		}
		// Now check for a JScript
		try {
			jScript = dict.getString("ValidationJavaScript");
			if (jScript != null && jScript.trim()
										.length() > 0) {
				// Evaluate the validation java script
				TheContainer.logDebugMessage("Evaluating JAVA SCRIPT Task Validation Rule.");
				try {

					Context cx = Context.enter();

					Scriptable scope = UtilMethods.prepareJSScopeForBLTH(cx);

					// The script is run once to define its content, then compiled as a function
					// and called with context, value, modified value and error.
					cx.evaluateString(scope, jScript, null, 0, null);

					Function ff = cx.compileFunction(scope, jScript, "", 0, null);
					Scriptable jsObjects[] = new Scriptable[4];
					jsObjects[0] = Context.toObject(context, scope);
					jsObjects[1] = Context.toObject(attributeValue, scope);
					jsObjects[2] = Context.toObject(modifiedValue, scope);
					jsObjects[3] = Context.toObject(error, scope);
					Object res = ff.call(cx, scope, ff, jsObjects);
					TheContainer.logDebugMessage("JScript returned " + res);
					boolean result = Context.toBoolean(res);

					// The script's output comes back through the reference properties of the
					// wrappers.
					modifiedValue.reference = Context.toString(jsObjects[2].get("reference", jsObjects[2]));
					error.reference = Context.toString(jsObjects[3].get("reference", jsObjects[3]));

					if (!result) {
						throw new AttributeValidationException(attributeName, attributeValue, "4002", error.reference);
					}
					// Check to see if new value was set, if so assign it as the value to save
					if (modifiedValue.reference.length() > 0) {
						attributeValue = modifiedValue.reference;
					}

				} catch (Exception ex) {
					if (ex instanceof AttributeValidationException) {
						throw (AttributeValidationException) ex;
					}

					if (ex instanceof JavaScriptException) {
						JavaScriptException jse = (JavaScriptException) ex;
						TheContainer.logErrorMessage(
								"Java Script Exception " + jse.getValue() + " Message:" + jse.getMessage());
						TheContainer.logDebugThrowable(jse.fillInStackTrace());
					}
					// any scripting exception will be thrown as attribute validation exception
					throw new AttributeValidationException(attributeName, attributeValue, "4003", error.reference);
				} finally {
					// This pairs with Context.enter() on every path.
					Context.exit();
				}
			}
		} catch (AttributeNotPresentException e1) {
			// This is ok, not all rules are JavaScript
		}

		return attributeValue;
	}

	/**
	 * Retrieves a list of all defined screen fields from the identify screen
	 * and caches them. Returns a map of screen fields found key by associated
	 * attribute name.</p>
	 * 
	 * @return <code>Map</code> containing all screen fields from the identify screen,
	 *         keyed by attribute name.
	 * @throws Exception if there is a problem locating the identify screen.
	 */
	public Hashtable getFieldMap() throws Exception {
		// Is the field map initialized?
		if (_fieldMap == null) {
			_fieldMap = new Hashtable();

			Vector fields = null;
			fields = getSearchScreenFields();

			for (int i = 0; i < fields.size(); i++) {
				ScreenField field = (ScreenField) fields.elementAt(i);
				// Duplicate attribute names keep the last field.
				_fieldMap.put(field.getAssociatedAttributeName(), field);
			}
		}

		return _fieldMap;
	}

	private boolean checkDisabledReasons(int _allowedDisabledReasons, User _identifiedUser) throws SmApiException {
		int userDisabledReasons = DisabledReasonType.getBitMask(_identifiedUser.getDisabledReasons());

        // The user's reasons must be a subset of the allowed mask. Allowed 0110 with user 0010
        // passes, and user 0011 fails. A user with no reason bits always passes.
        return (_allowedDisabledReasons & userDisabledReasons) == userDisabledReasons;
	}

	private void initQnAProperties(Localizer localizer) throws SmApiException {
		if (_configProperties.containsKey(VERIFY_SCREEN))
			_verifyScreenTagPrimary = _configProperties.getString(VERIFY_SCREEN);
		if (_configProperties.containsKey(VERIFY_SCREEN_2))
			_verifyScreenTagSecondary = _configProperties.getString(VERIFY_SCREEN_2);
		if (_verifyScreenTagPrimary != null)
			_verifyScreenPrimary = env.getScreenProvider()
					.getScreenByTag(_verifyScreenTagPrimary);

		if (_verifyScreenTagSecondary != null)
			_verifyScreenSecondary = env.getScreenProvider()
					.getScreenByTag(_verifyScreenTagSecondary);
		if (_configProperties.containsKey(VERIFY_TITLE))
			_verifyScreenTitlePrimary = localizer.getConditionallyLocalizedString(_configProperties.getString(VERIFY_TITLE));
		if (_configProperties.containsKey(VERIFY_TITLE_2))
			_verifyScreenTitleSecondary = localizer.getConditionallyLocalizedString(_configProperties.getString(VERIFY_TITLE_2));

		// Get the initial screen and title from the screen tag
		if (_configProperties.containsKey(IDENTIFY_SCREEN))
			_identifyScreenTag = _configProperties.getString(IDENTIFY_SCREEN);

		if (_identifyScreenTag != null)
			_identifyScreen = env.getScreenProvider()
					.getScreenByTag(_identifyScreenTag);

		// Verification always starts on the primary screen.
		_verifyScreenTag = _verifyScreenTagPrimary;
		_verifyScreen = _verifyScreenPrimary;
		_verifyScreenTitle = _verifyScreenTitlePrimary;

		if (_configProperties.containsKey(NUMBER_QUESTIONS)) {
			try {
				_numberOfQuestions = _configProperties.getInt(NUMBER_QUESTIONS);
			} catch (NumberFormatException e) {
				_numberOfQuestions = DEFAULT_NUMBER_QUESTIONS;
			}
		} else {
			_numberOfQuestions = DEFAULT_NUMBER_QUESTIONS;
		}

		if (_configProperties.containsKey(ALLOWED_INCORRECT_ANSWERS)) {
			try {
				_allowedIncorrectAnswers = _configProperties.getInt(ALLOWED_INCORRECT_ANSWERS);
			} catch (NumberFormatException e) {
				_allowedIncorrectAnswers = DEFAULT_ALLOWED_INCORRECT_ANSWERS;
			}
		} else {
			_allowedIncorrectAnswers = DEFAULT_ALLOWED_INCORRECT_ANSWERS;
		}
	}

	private void initOTPProperties(Localizer localizer) throws SmApiException {
		// collect OTP Delivery options and corresponding attributes from the admin UI args
		if (_configProperties.containsKey(OTP_LIFETIME)) {
			try {
				_otpLifetime = _configProperties.getInt(OTP_LIFETIME);
			} catch (NumberFormatException e) {
				_otpLifetime = DEFAULT_OTP_LIFETIME;
			}
		}
		if (_configProperties.containsKey(OTP_SEND_LIMIT)) {
			try {
				_otpSendLimit = _configProperties.getInt(OTP_SEND_LIMIT);
			} catch (NumberFormatException e) {
				_otpSendLimit = DEFAULT_OTP_SEND_LIMIT;
			}
		}

		if (_configProperties.containsKey(OTP_VERIFY_SCREEN))
			_verifyScreenTagPrimary = _configProperties.getString(OTP_VERIFY_SCREEN);

		if (_configProperties.containsKey(OTP_VERIFY_BUNDLE))
			_verifyScreenTitlePrimary = localizer.getConditionallyLocalizedString(_configProperties.getString(OTP_VERIFY_BUNDLE));

		// attribute names sorted by their index
		SortedMap<Integer,String> mobileAttrs = new TreeMap<Integer,String>();
		SortedMap<Integer,String> emailAttrs = new TreeMap<Integer,String>();
		// Keys like "OTPMobileUserAttribute2" give index 2. A non-numeric suffix or an empty value
		// is ignored, and the TreeMap orders attributes by index.
		for(Object key: _configProperties.keySet()) {
			String keyStr = key.toString();
			if (keyStr.startsWith(OTP_MOBILE_USER_ATTR)) {
				int index = -1;
				try{
					index = Integer.parseInt(keyStr.replaceFirst(OTP_MOBILE_USER_ATTR, ""));
				}
				catch (NumberFormatException e) {
					// ignore
				}
				if (index > -1 && !_configProperties.get(key).toString().isEmpty())
					mobileAttrs.put(new Integer(index), _configProperties.get(key).toString());
			}
			else if (keyStr.startsWith(OTP_EMAIL_USER_ATTR)) {
				int index = -1;
				try{
					index = Integer.parseInt(keyStr.replaceFirst(OTP_EMAIL_USER_ATTR, ""));
				}
				catch (NumberFormatException e) {
					// ignore
				}
				if (index > -1 && !_configProperties.get(key).toString().isEmpty())
					emailAttrs.put(new Integer(index), _configProperties.get(key).toString());
			}
		}
		_otpDeliveryUserAttrs = new HashMap<String,OTPDeliveryMethodEnum>(mobileAttrs.size() + emailAttrs.size());
		_otpUserAttrToHandlerAttr = new HashMap<String,String>(mobileAttrs.size() + emailAttrs.size());
		// Mobile attributes are stored first, so an attribute listed as both mobile and email ends
		// up as email.
		if (!mobileAttrs.isEmpty())
			for (Integer key: mobileAttrs.keySet()) {
				String attrName = mobileAttrs.get(key);
				_otpDeliveryUserAttrs.put(attrName, OTPDeliveryMethodEnum.OTP_MOBILE);
				// convert to handler attributes
				_otpUserAttrToHandlerAttr.put(attrName, convertToHandlerOTPLogicalAttr(attrName));
				
			}
		if (!emailAttrs.isEmpty())
			for (Integer key: emailAttrs.keySet()) {
				String attrName = emailAttrs.get(key);
				_otpDeliveryUserAttrs.put(attrName, OTPDeliveryMethodEnum.OTP_EMAIL);
				// convert to handler attributes
				_otpUserAttrToHandlerAttr.put(attrName, convertToHandlerOTPLogicalAttr(attrName));
			}

		if (_configProperties.containsKey(OTP_MOBILE_HIDE_FIRST)) {
			try {
				_otpMobileHideFirst = _configProperties.getInt(OTP_MOBILE_HIDE_FIRST);
			} catch (NumberFormatException e) {
				_otpMobileHideFirst = DEFAULT_HIDE_CHARACTERS;
			}
		}
		if (_configProperties.containsKey(OTP_MOBILE_HIDE_LAST)) {
			try {
				_otpMobileHideLast = _configProperties.getInt(OTP_MOBILE_HIDE_LAST);
			} catch (NumberFormatException e) {
				_otpMobileHideLast = DEFAULT_HIDE_CHARACTERS;
			}
		}
		if (_configProperties.containsKey(OTP_EMAIL_HIDE_FIRST)) {
			try {
				_otpEmailHideFirst = _configProperties.getInt(OTP_EMAIL_HIDE_FIRST);
			} catch (NumberFormatException e) {
				_otpEmailHideFirst = DEFAULT_HIDE_CHARACTERS;
			}
		}
		if (_configProperties.containsKey(OTP_EMAIL_HIDE_LAST)) {
			try {
				_otpEmailHideLast = _configProperties.getInt(OTP_EMAIL_HIDE_LAST);
			} catch (NumberFormatException e) {
				_otpEmailHideLast = DEFAULT_HIDE_CHARACTERS;
			}
		}

	
		if (_verifyScreenTagPrimary != null)
			_verifyScreenPrimary = env.getScreenProvider()
					.getScreenByTag(_verifyScreenTagPrimary);

		_verifyScreenTag = _verifyScreenTagPrimary;
		_verifyScreen = _verifyScreenPrimary;
		_verifyScreenTitle = _verifyScreenTitlePrimary;
	
	}

	/**
	 * Convert to handler attribute
	 * @param value - user attribute name
	 * @return
	 */
	public String convertToHandlerOTPLogicalAttr(String value) {
		// The map exists only after initOTPProperties, so this is usable only in OTP mode.
		// "%EMAIL%" becomes "|OTP_DELIVERY_EMAIL|" and "METHOD_ID" becomes
		// "|OTP_DELIVERY_METHOD_ID|". Results are cached, so names stay stable.
		if (!_otpUserAttrToHandlerAttr.containsKey(value)) {
			if (value.startsWith("|") && value.endsWith("|"))
				_otpUserAttrToHandlerAttr.put(value, value.replaceFirst("\\|", OTP_DELIVERY_LA_PREFIX));
			else if (value.startsWith("%") && value.endsWith("%") && (value.length() - 2) > 0)
				_otpUserAttrToHandlerAttr.put(value, OTP_DELIVERY_LA_PREFIX + value.substring(1, value.length() - 1) + "|");
			else
				_otpUserAttrToHandlerAttr.put(value, OTP_DELIVERY_LA_PREFIX + value + "|");
		}
		return _otpUserAttrToHandlerAttr.get(value);
	}

	/**
	 * Convert from handler logical attribute to user attribute.
	 * @param value - handler attribute name
	 * @return
	 */
	private String convertFromHandlerLogicalAttr(String value) {
		// This is a reverse lookup. An unknown name is returned unchanged, never null.
		for (String key: _otpUserAttrToHandlerAttr.keySet()) {
			if (_otpUserAttrToHandlerAttr.get(key).equals(value))
				return key;
		}
		return value;
	}

	
	/**
	 * Add delivery option return data
	 * @param mo
	 * @param sf 
	 * @param retData
	 * @throws SmApiException
	 */
	private void addOTPDeliveryReturnData(ManagedObject mo, ScreenField sf, Vector retData) throws SmApiException {
		// display delivery options for the user
		for (String optAttr: _otpDeliveryUserAttrs.keySet())
		{
			if (mo.containsAttribute(optAttr))
			{
				String attrValue = mo.getAttribute(optAttr);

				boolean attrIsMobile = false;

				if (_otpDeliveryUserAttrs.get(optAttr) == OTPDeliveryMethodEnum.OTP_MOBILE)
					attrIsMobile = true;

				// The SMS check is repeated for every mobile attribute. Mobile rows are hidden
				// without a gateway, and empty values are always hidden.
				boolean isSmsConfigured = isSmsGatewayConfigured( _taskSession );

				// either the attribute is mobile number and sms provider is not configured, or does not have value
				// Neither way should be displayed to the user as an option
				if ( (attrIsMobile && !isSmsConfigured) || (attrValue == null || attrValue.isEmpty()) )
					continue;

				HashMap attrs = null;
				int n = 3; // method ID, Type, Value
				attrs = new HashMap(n);

				Integer id = null;
				if (_otpDeliveryIdUserAttrs == null)
					_otpDeliveryIdUserAttrs = new HashMap<Integer,String>();
				// An attribute keeps the id it was first given, so a posted id still names the
				// same attribute on later pages.
				if (_otpDeliveryIdUserAttrs.containsValue(optAttr)) {
					for (Integer key: _otpDeliveryIdUserAttrs.keySet()) {
						if (_otpDeliveryIdUserAttrs.get(key).equals(optAttr)) {
							id = key;
							break;
						}
					}
				}
				if (id == null) {
					// Ids start at 1 and follow HashMap iteration order, not the configured index
					// order. Three attributes get 1, 2 and 3.
					id = _otpDeliveryIdUserAttrs.size() + 1;
					_otpDeliveryIdUserAttrs.put(id, optAttr);
				}

				// Delivery ID field
				Vector sfInfo = new Vector(2);
		
				ScreenFieldImpl sfi = (ScreenFieldImpl) ((ScreenFieldImpl) sf).createCopyAsNew();
				sfi.setAssociatedAttributeName(convertToHandlerOTPLogicalAttr(OTP_DELIVERY_METHOD_ID));
				sfi.setName(OTP_DELIVERY_METHOD_ID_DISPLAYNAME);
				sfi.setPermission(PermissionType.READONLY);
		
				sfInfo.add(sfi);
				sfInfo.add(id.toString());
				attrs.put(OTP_DELIVERY_METHOD_ID_DISPLAYNAME, sfInfo);
		
				// Delivery Type field
				sfInfo = new Vector(2);
		
				sfi = (ScreenFieldImpl) ((ScreenFieldImpl) sf).createCopyAsNew();
				sfi.setAssociatedAttributeName(convertToHandlerOTPLogicalAttr(OTP_DELIVERY_METHOD_TYPE));
				sfi.setName(OTP_DELIVERY_METHOD_TYPE_DISPLAYNAME);
				sfi.setPermission(PermissionType.READONLY);
		
				sfInfo.add(sfi);
				sfInfo.add(getContext().getLocalizer().getLocalizedString(_otpDeliveryUserAttrs.get(optAttr).getLocalizeProperty()));
				attrs.put(OTP_DELIVERY_METHOD_TYPE_DISPLAYNAME, sfInfo);
		
				// Delivery Method Value field
				sfInfo = new Vector(2);
		
				sfi = (ScreenFieldImpl) ((ScreenFieldImpl) sf).createCopyAsNew();
				sfi.setAssociatedAttributeName(convertToHandlerOTPLogicalAttr(OTP_DELIVERY_METHOD_VALUE));
				sfi.setName(OTP_DELIVERY_METHOD_VALUE_DISPLAYNAME);
				sfi.setPermission(PermissionType.READONLY);
		
				sfInfo.add(sfi);
				// The displayed address is masked, and the real one stays in the snapshot.
				sfInfo.add(maskOTPDeliveryValue(attrValue, _otpDeliveryUserAttrs.get(optAttr)));
				attrs.put(OTP_DELIVERY_METHOD_VALUE_DISPLAYNAME, sfInfo);
		
				retData.add(attrs);
			}
		}
	}

	/**
	 * Add OTP value return data
	 * @param mo
	 * @param sf 
	 * @param attrs
	 * @throws SmApiException
	 */
	private void addOTPValueReturnData(ManagedObject mo, ScreenField sf, HashMap<String,Object> attrs) throws SmApiException {
		Vector sfInfo = new Vector(2);
	
		ScreenFieldImpl sfi = (ScreenFieldImpl) ((ScreenFieldImpl) sf).createCopyAsNew();
		sfi.setAssociatedAttributeName(OTP_VALUE_LA);
		sfi.setName(OTP_ATTR_NAME);
	
		sfInfo.add(sfi);
		sfInfo.add("?");
		attrs.put(OTP_ATTR_NAME, sfInfo);
	}

	/**
	 * Mask OTP delivery value based on configuration
	 * @param value
	 * @param deliveryMethod
	 * @return
	 */
	public String maskOTPDeliveryValue(String value, OTPDeliveryMethodEnum deliveryMethod) {
		if (deliveryMethod == OTPDeliveryMethodEnum.OTP_MOBILE)
			return maskValue(value, _otpMobileHideFirst, _otpMobileHideLast);
		else if (deliveryMethod == OTPDeliveryMethodEnum.OTP_EMAIL) {
			// Only the local part is masked, and only with exactly one "@". For example,
			// "abcdef@host" with first 1 and last 2 gives "xbcdxx@host". Other values are returned
			// unmasked.
			String[] parts = value.split("@");
			if (parts != null && parts.length == 2) {
				StringBuilder sb = new StringBuilder(value.length());
				sb.append(maskValue(parts[0], _otpEmailHideFirst, _otpEmailHideLast))
				.append("@")
				.append(parts[1]);
				return sb.toString();
			}
		}
		return value;
	}

	/**
	 * Mask value based on start and end.
	 * @param attr
	 * @param first
	 * @param last
	 * @return
	 */
	public String maskValue(String attr, int first, int last) {
		// Example: "abcdefgh" with first=2 and last=3 gives "xxcdexxx".
		int numLen = attr.length();
		StringBuilder val = new StringBuilder(attr);
		// If the hidden parts cover the whole value, every character is masked: "abc" with 2 and 2
		// gives "xxx".
		if ((first + last) >= numLen) {
			for (int i = 0; i < numLen; i++)
				val.setCharAt(i, 'x');
			return val.toString();
		}
		for (int i = 0; i < first; i++)
			val.setCharAt(i, 'x');
		for (int i = 0; i < last; i++)
			val.setCharAt(numLen-1-i, 'x');
		return val.toString();
	}

	/**
	 * Confirm that OTP delivery request is valid, otherwise report back appropriate error.
	 * @param user
	 * @param errors
	 * @return
	 * @throws Exception
	 */
	public int validateSearchOTP(User user,  Map <String,String> errors) throws Exception {
		// It returns 1 when the errors map is filled, else 0. Each entry pairs a retry message
		// (key) with a final-failure message (value), as read by validateSearch.
		Map<String,String> otpDeliveryAttrs = new HashMap<String,String>(_otpDeliveryUserAttrs.size());
		String otpValue = null;
		String smsProvider = null;
		String smsProviderindex = null;

		// The collection is rebuilt on every submit, which also reapplies the side effects of
		// getAllAttributeRightsCollection.
		AttributeRightsCollection attributeCollection = getAllAttributeRightsCollection();
		Enumeration currentAttributes = attributeCollection.getAttributes();

		while (currentAttributes.hasMoreElements()) {
			String attributeName = (String) currentAttributes.nextElement();
			if (!attributeName.isEmpty()) {
				// additional logic is only for Handler attributes, where key starts with "|OTP_DELIVERY_"
				// other attributes are ignored - they are user attributes and have been set to user object
				if (attributeName.startsWith(OTP_DELIVERY_LA_PREFIX)) {
					// Handler values are blanked on the user once read, so they are not kept with
					// its attributes.
					String attrValue = user.getAttribute(attributeName);
					if (!attrValue.isEmpty()) {
						otpDeliveryAttrs.put(attributeName, attrValue);
						// not needed to leave it to the user object
						user.setAttribute(attributeName, "");
					}
				} else if (attributeName.equalsIgnoreCase(OTP_VALUE_LA)) {
					String attrValue = user.getAttribute(attributeName);
					if (!attrValue.isEmpty()) {
						otpValue = attrValue;
						// not needed to leave it to the user object
						user.setAttribute(attributeName, "");
					}
				} else if (attributeName.equalsIgnoreCase(OTP_SMS_VIA_EMAIL_SERVICE_PROVIDER_LA)) {
					// The provider index is read and blanked whether or not the gateway sends via
					// email.
					smsProviderindex = user.getAttribute(attributeName);
					user.setAttribute(attributeName, "");
				}
			}
		}
		// OTP limit is reached
		if (!otpDeliveryAttrs.isEmpty() &&
			_OTPValidationStep == OTPValidationStepEnum.VALIDATE_OTP.step() &&	isSendOTPLimitReached()) {
			// A new delivery selection during step 1 is refused once the send limit is reached.
			logger_.error("validateSearchOTP(): OTP send limit (" + _otpSendLimit + ") reached: _otpSentCount=" + _otpSentCount);
			errors.put("12120", "12120");
			return 1;
		}
		else if (otpDeliveryAttrs.size() == 1) {
			// A selection during step 1 is a resend. Stepping back to 0 lets a successful send
			// return to 1.
			if (_OTPValidationStep == OTPValidationStepEnum.VALIDATE_OTP.step())
				--_OTPValidationStep;
			String key = otpDeliveryAttrs.keySet().iterator().next();
			String userAttr = convertFromHandlerLogicalAttr(key);
			if (userAttr != null) {
				OTPDeliveryMethodEnum deliveryMethod = null;
				// Only the method-id handler attribute resolves, through the ids assigned by
				// addOTPDeliveryReturnData.
				if (userAttr.equals(OTP_DELIVERY_METHOD_ID) && _otpDeliveryIdUserAttrs != null) {
					// A non-numeric posted id throws NumberFormatException out of this method.
					userAttr = _otpDeliveryIdUserAttrs.get(Integer.valueOf(otpDeliveryAttrs.get(key)));
					if (userAttr != null && _otpDeliveryUserAttrs.containsKey(userAttr))
						deliveryMethod = _otpDeliveryUserAttrs.get(userAttr);
				}
				// The address comes from the snapshot, not from the request.
				if (deliveryMethod != null && _userAttributes.containsKey(userAttr)) {
					String address = _userAttributes.get(userAttr);
					boolean isValidSmsProvider = true;

					boolean isSmsViaEmailInstance = false;
					try {
						if (isSmsGatewayConfigured(_taskSession))
							isSmsViaEmailInstance= getSmsGateway(_taskSession);
					} catch (Exception e) {
						throw new Exception(e);
					}

					// For SMS via email the chosen provider key is appended to the stored number.
					// A missing or non-numeric index gives 12124.
					if(deliveryMethod.equals(OTPDeliveryMethodEnum.OTP_MOBILE) && isSmsViaEmailInstance) {		
						try {
							if(smsProviderindex != null && !smsProviderindex.isEmpty())
							{
								smsProvider = _smsProviderList.get(Integer.parseInt(smsProviderindex));
							}
						}
						catch (Exception e){
							isValidSmsProvider = false;
						}
						if (smsProvider != null)
							address = address + smsProvider;
						else
							isValidSmsProvider = false;						
					}
					if (!isValidSmsProvider)
					{
						logger_.error("validateSearchOTP(): invalid Service Provider selected");
						errors.put("12124", "12125");
					}

					else if(!sendOTP(deliveryMethod, address)) {
						logger_.error("validateSearchOTP(): failed to send OTP.");
						errors.put("12109", "12114");
					}
				}
				else {
					logger_.error("validateSearchOTP(): invalid OTP delivery method " + key);
					errors.put("12118", "12119");
				}
			}
			else {
				logger_.error("validateSearchOTP(): unknown OTP delivery attribute " + key);
				errors.put("12118", "12119");
			}
		}
		// only one delivery method may be selected
		else if (otpDeliveryAttrs.size() > 1) {
			logger_.error("validateSearchOTP(): only one OTP delivery method could be selected.");
			errors.put("12101", "12110");
		}
		// there might be only OTP value
		else if (otpValue != null &&
				_OTPValidationStep == OTPValidationStepEnum.VALIDATE_OTP.step()) {
			// The result is also stored in _isOTPValid, which validateSearch requires to be a
			// match.
			int isValid = validateOTP(otpValue);
			if (isValid == OneTimePasswordProvider.OTPValid.OTP_NOMATCH.getValue())
				errors.put("12107", "12113");
			else if (isValid == OneTimePasswordProvider.OTPValid.OTP_EXPIRED.getValue())
				errors.put("12108", "12122");
		}

		// checking previous failed attempt values for both delivery method and OTP value, and report back to the user
		if (otpDeliveryAttrs.isEmpty() && otpValue == null &&
			(_isOTPValid == OneTimePasswordProvider.OTPValid.OTP_NOMATCH.getValue() || _isOTPValid == OneTimePasswordProvider.OTPValid.OTP_EXPIRED.getValue())) {
			// When nothing was submitted after a failed or expired check, the message depends on
			// whether an OTP was ever sent and on the current step.
			if (_otpSentCount == 0)
				errors.put("12126", "12126");
			else if (_OTPValidationStep == OTPValidationStepEnum.DELIVERY_METHOD.step())
				errors.put("12111", "12112");
			else if (_OTPValidationStep == OTPValidationStepEnum.VALIDATE_OTP.step())
				errors.put("12116", "12117");
		}
		
		return errors.isEmpty() ? 0 : 1;
	}	

	/**
	 * Is OTP Send Limit reached
	 * @return boolean
	 */
	public boolean isSendOTPLimitReached() {
		boolean limitReached = false;
		// With the default limit of 3, the fourth send is refused.
		if (_otpSentCount >= _otpSendLimit)
			limitReached = true;
		return limitReached;
	}

	/**
	 * Send OTP based on delivery method selection
	 * @param deliveryMethod
	 * @param address
	 * @return
	 */
	public boolean sendOTP(OTPDeliveryMethodEnum deliveryMethod, String address) throws Exception {
		String otpValue = null;
		boolean isMobile = false;

		if (deliveryMethod.equals(OTPDeliveryMethodEnum.OTP_MOBILE))
			isMobile = true;
		try{
			otpValue = OneTimePasswordProvider.getInstance().
							getOTP(_taskSession, _identifiedUser, isMobile, address, _otpLifetime);
		}catch(ImsRuntimeException e){
			logger_.error("Failed to get OTP", e);
		}
        // Every send attempt counts, including failures that returned no OTP. Exceptions other
        // than ImsRuntimeException propagate uncounted.
        _otpSentCount++;
		return (otpValue != null);
	}
	
	/**
	 * Validate user entered OTP through the use of the OTP service provider.
	 * @return <code>int</code>
	 * @param otpValue
	 * @throws Exception </p>
	 */
	public int validateOTP(String otpValue) throws Exception{
		if(!_isQnAValidation && otpValue != null) {
			try{
				// On an exception the previous result is kept and returned.
				_isOTPValid = OneTimePasswordProvider.getInstance().
							isValidOTP(_taskSession, otpValue, _otpLifetime).getValue();
			}catch(Exception e){
				logger_.error("Failed to validate OTP", e);
			}
		}
		return _isOTPValid;
	}
}
