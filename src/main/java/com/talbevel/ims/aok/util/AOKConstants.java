/*
 * Shared constants for the A-OK integration: the auth type compared with the user console
 * definition, the suffix and namespace type used to find the endpoint, and the name and type of
 * its Accounts container. They also name the account attributes used in search filters and
 * property reads, and the keys and status values of the JSON objects in an account's applications
 * attribute.
 */
package com.talbevel.ims.aok.util;

public class AOKConstants {
	
	public static final String AOK_AUTH="A-OK";
	public static final int IM_AOK_APPLICATION_TYPE=4;
	/**
	 * Status values stored under appstatus. Enrollment writes the active value, and unenrollment
	 * writes the exclude value and treats an entry already holding it as not enrolled.
	 */
	public static final String ACCOUNT_APP_PRE_ENROLL_STATUS="101";
	public static final String ACCOUNT_APP_ACTIVE_STATUS="1";
	public static final String ACCOUNT_APP_EXCLUDE_STATUS="102";
	
	/**
	 * Appended to the environment alias to form the endpoint name, so alias "prod" gives "prod-AOK
	 * Endpoint".
	 */
	public static final String AOK_ENDPOINT_SUFFIX="-AOK Endpoint";
	public static final String AOK_ENDPOINT_TYPE="Aok2";
	public static final String ACCOUNT_CONTAINER_NAME="Accounts";
	public static final String ACCOUNT_CONTAINER_TYPE="Accounts";
	
	public static final String ACCOUNT_NAME_ATTR="name";
	public static final String ACCOUNT_EMAIL_ADDRESS_ATTR="emailAddress";
	public static final String ACCOUNT_PHONE_ATTR="phoneNumber";
	public static final String ACCOUNT_SUSPEND_ATTR="suspended";
	public static final String ACCOUNT_PAM_ATTR="personalAssuranceMessage";
	public static final String ACCOUNT_OTP_CREATE_ATTR="otpCreate";
	public static final String ACCOUNT_QUESTIONS_LIST_ATTR="qnaQuestions";
	public static final String ACCOUNT_ARCOT_ID_STATUS_ATTR="arcotIDStatus";
	public static final String ACCOUNT_CUSTOM_ATTRIBUTES_ATTR="customAttributes";
	public static final String ACCOUNT_OTP_ATTR="otp";
	
	 
	/**
	 * Holds a JSON array of application objects, keyed by the five names below.
	 */
	public static final String ACCOUNT_APPLICATIONS_ATTR="applications";
	public static final String ACCOUNT_APP_ID_ATTR="appid";
	public static final String ACCOUNT_APP_TYPE_ATTR="apptype";
	public static final String ACCOUNT_APP_LOGIN_ID_ATTR="apploginid";
	public static final String ACCOUNT_APP_FED_ID_ATTR="appfederationid";
	public static final String ACCOUNT_APP_STATUS_ATTR="appstatus";
	
	
	 
	public static final String USER_ARCOT_REG_CODE="%ENROLLMENT_CODE%";
	public static final String USER_PAM_LOGICAL_ATTR="|PAM|";
	
	public static final String USER_FEDERATION_ID_ATTR="camFederationID";
	
}
