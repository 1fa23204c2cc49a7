/*
 * Sends a one-time-password text through an HTTP gateway that takes JSON. init reads the gateway
 * URL, retry count, API key and sender number from Properties into static fields, so each init
 * overwrites them for all instances, and init must run before notifyUser. notifyUser calls
 * sendNotification up to the retry count. Each call builds a localized message, posts it with a
 * fresh HTTP client, and checks both the HTTP status and the per-message fields of the JSON reply.
 */
package com.talbevel.ims.sms.impl;

import com.talbevel.ims.sms.interfaces.SmsService;
import com.talbevel.ims.util.Localizer;

import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ClickATell extends SmsService {
	private static final Logger logger = Logger.getLogger(ClickATell.class
			.getName());

	private static URL clickATellServerURL = null;
	Localizer _localizer = null;
	private static final String BUNDLE = "resourceBundles.SMSResources";

	/**
	 * Static, so values written by init on any instance are the ones every instance sends with.
	 */
	private static String clickATellServerPostUrl = "";
	private static int clickAtellServerRetryCnt = 1;
	private static String clickATellServerApi = "";
	private static String clickATellFromNumber = "";

	private static final String OTP_MESSAGE = "";

	private static final int ACCEPTED_OK = 202;
	private static final String RESPONSE_JSON_MESSAGE = "messages";
	private static final String RESPONSE_MESSAGE_ID = "apiMessageId";
	private static final String RESPONSE_MESSAGE_ACCEPTED = "accepted";
	private static final String RESPONSE_ERROR_STRING = "error";

	public ClickATell(Map<Integer, Properties> configParams) {
		super(configParams);
	}

	public enum MessageDeliveryKeys {
		CLICKATELL_POST_URL("clickatell.url.name"), CLICKATELL_APIKEY(
				"clickatell.api.key"), CLICKATELL_RETRYCNT(
				"clickatell.retry.count"), CLICKATELL_FROMPHONE(
				"clickatell.integration.twowayintegration");

		String key_;

		MessageDeliveryKeys(String key) {
			key_ = key;
		}

		public String getKey() {
			return key_;
		}

		@Override
		public String toString() {
			return key_;
		}
	}

	@Override
	public boolean init(Properties props) {

		boolean bIsInitSuccess = true;
		// Refreshed from the base-class isParamOptional before each parameter. A null or invalid
		// value fails init only when that parameter is not optional, and the later parameters are
		// still read and logged.
		boolean isOptional = false;
		try {

			isOptional = isParamOptional(MessageDeliveryKeys.CLICKATELL_POST_URL
					.toString());
			clickATellServerPostUrl = props
					.getProperty(MessageDeliveryKeys.CLICKATELL_POST_URL
							.toString());

			if (clickATellServerPostUrl == null && !isOptional) {
				bIsInitSuccess = false;
				logger.error("Missing parameter: '"
						+ MessageDeliveryKeys.CLICKATELL_POST_URL.toString()
						+ "'");
			}

			isOptional = isParamOptional(MessageDeliveryKeys.CLICKATELL_RETRYCNT
					.toString());
			// A missing or non-numeric value throws here. The catch below logs it and fails init,
			// so the settings after this one keep their previous values.
			clickAtellServerRetryCnt = Integer.parseInt(props
					.getProperty(MessageDeliveryKeys.CLICKATELL_RETRYCNT
							.toString()));
			// An optional count of 0 is kept as is, and notifyUser's loop then runs zero times and
			// returns false without sending anything.
			if (clickAtellServerRetryCnt <= 0 && !isOptional) {
				bIsInitSuccess = false;
				logger.error("Invalid parameter: '"
						+ MessageDeliveryKeys.CLICKATELL_RETRYCNT.toString()
						+ "'");
			}

			isOptional = isParamOptional(MessageDeliveryKeys.CLICKATELL_APIKEY
					.toString());
			String apiSecret = props
					.getProperty(MessageDeliveryKeys.CLICKATELL_APIKEY
							.toString());
			// The stored key is the decryptProperty result, and only that result is null-checked,
			// not the raw property.
			clickATellServerApi = decryptProperty(apiSecret);
			if (clickATellServerApi == null && !isOptional) {
				bIsInitSuccess = false;
				logger.error("Missing parameter: '"
						+ MessageDeliveryKeys.CLICKATELL_APIKEY.toString()
						+ "'");
			}

			isOptional = isParamOptional(MessageDeliveryKeys.CLICKATELL_FROMPHONE
					.toString());
			clickATellFromNumber = props
					.getProperty(MessageDeliveryKeys.CLICKATELL_FROMPHONE
							.toString());
			if (clickATellFromNumber == null && !isOptional) {
				bIsInitSuccess = false;
				logger.error("Missing parameter: '"
						+ MessageDeliveryKeys.CLICKATELL_FROMPHONE.toString()
						+ "'");
			}
		} catch (Exception e) {
			bIsInitSuccess = false;
			logger.error(e.getMessage());
		}

		return bIsInitSuccess;
	}

	private boolean sendNotification(String toPhone, String otp,
			int otpLifeTime, Locale locale) throws Exception {

		HttpResponse response = null;
		StatusLine status = null;
		String messageId = null;
		String errorString = null;
		boolean accepted = false;
		boolean bStatus = true;
		// Replaces the instance-wide localizer on every call, so the three message fragments come
		// from the caller's locale.
		_localizer = Localizer.getInstance(locale, BUNDLE);
		DefaultHttpClient client = null;

		try {

			// A new client is made per call and the finally block shuts its connection manager
			// down, so retries never reuse connections.
			HttpPost httpPost = new HttpPost(clickATellServerPostUrl);
			client = new DefaultHttpClient();

			// Setting mandatory parameters of header.
			httpPost.setHeader("Authorization", clickATellServerApi);
			httpPost.setHeader("Content-Type", "application/json");
			httpPost.setHeader("Accept", "application/json");

			// Joins prefix, OTP, validity text, lifetime and suffix with single spaces. For OTP
			// 123456 and lifetime 5 the text is the prefix, 123456, the validity text, 5 and the
			// suffix, with the words taken from the locale's bundle.
			String content = _localizer
					.getLocalizedString("sms.message.content.prefix")
					+ " "
					+ otp
					+ " "
					+ _localizer
							.getLocalizedString("sms.message.content.valid")
					+ " "
					+ otpLifeTime
					+ " "
					+ _localizer
							.getLocalizedString("sms.message.content.suffix");

			// Values are quoted and escaped so they cannot alter the JSON structure
			String json = null;
			// The recipient goes through the base-class formatPhoneNumber as a one-element to
			// array, and a from field is added only when a non-empty sender number is configured.
			if ((clickATellFromNumber == null) || clickATellFromNumber.isEmpty())
			json = "{\"to\": [" + JSONObject.quote(formatPhoneNumber(toPhone))
					+ "],\"content\": " + JSONObject.quote(content) + "}";
			else{
				json = "{\"to\": [" + JSONObject.quote(formatPhoneNumber(toPhone))
						+ "],\"from\": " + JSONObject.quote(clickATellFromNumber)
						+ ",\"content\": " + JSONObject.quote(content) + "}";
			}
			
			// Encodes the body as UTF-8 so localized text keeps its non-ASCII characters.
			StringEntity entity = new StringEntity(json, "UTF-8");
			httpPost.setEntity(entity);
			response = client.execute(httpPost);

			status = response.getStatusLine();

			String responseBody = "";
			HttpEntity respEntity = response.getEntity();
			if (respEntity != null) {
				responseBody = EntityUtils.toString(respEntity);
			}

			// Any status other than 202, including other 2xx codes, counts as failure. messageId
			// then stays null, so the check after the try also logs an SMS error with a null
			// reason.
			if (status.getStatusCode() != ACCEPTED_OK) {

				logger.error("Execute failed on sendNotification.Http Status code "
						+ status.getStatusCode());
				logger.error("Response received " + responseBody);
				bStatus = false;

			} else {

				logger.info("Login Status code  " + status.getStatusCode());
				logger.info("Login Status code  " + status.getReasonPhrase());

				// A 202 body that is not a JSON object makes this throw, and the catch turns that
				// into an exception for the caller.
				JSONObject jObj = new JSONObject(responseBody);

				Iterator iter = jObj.keys();
				JSONArray lang = null;

				while (iter.hasNext()) {

					String key = (String) iter.next();

					if (key.equals(RESPONSE_JSON_MESSAGE)) {
						lang = (JSONArray) jObj.get(RESPONSE_JSON_MESSAGE);
						JSONObject innerObj = null;

						// Each array entry overwrites messageId, accepted and errorString, so with
						// several entries only the last one decides the result. getBoolean throws
						// if accepted is missing, while optString gives an empty string for an
						// absent id or error.
						for (int i = 0; i < lang.length(); i++) {

							innerObj = lang.getJSONObject(i);
							messageId = innerObj
									.optString(RESPONSE_MESSAGE_ID);
							accepted = innerObj
									.getBoolean(RESPONSE_MESSAGE_ACCEPTED);
							errorString = innerObj
									.optString(RESPONSE_ERROR_STRING);

							logger.info("MessageId: " + messageId);
							logger.info("Accepted : " + accepted);
						}
					}
				}

			}

		} catch (Exception e) {

			// The caller gets a new exception with a fixed message and no cause, so details reach
			// only the log. Because notifyUser does not catch per attempt, this also ends the
			// retries.
			bStatus = false;
			logger.error("Exception", e);
			throw new Exception("[Clickatell]: Exception in SendNotification ");

		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}

		// Runs after both branches, so a missing id or accepted=false turns a 202 reply into
		// failure.
		if (messageId == null || messageId.isEmpty() || !(accepted)) {
			logger.error("Clickatell SMS Error" + errorString);
			bStatus = false;
		}

		return bStatus;
	}

	@Override
	public boolean notifyUser(String notifyList, String otp, int otpLifeTime,
			Locale loc) throws Exception {

		boolean bStatus = false;
		try {
			// Each false result retries and the first true returns at once, while an exception
			// ends the loop and propagates. With a retry count of 3 and two failures, attempts 0
			// and 1 are logged as errors and attempt 2 returns true.
			for (int i = 0; i < clickAtellServerRetryCnt; i++) {
				if (sendNotification(notifyList, otp, otpLifeTime, loc)) {
					logger.info("Sending SMS for toPhone is successful.");
					bStatus = true;
					return bStatus;
				}

				else {
					bStatus = false;
					logger.error("ClickATell Server SMS Transaction ERROR attempt "
							+ i);
				}
			}
		} catch (Exception e) {
			throw e;
		}

		return bStatus;
	}

}
