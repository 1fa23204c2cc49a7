/*
 * Sends a one-time-password text through an HTTP form-post gateway authenticated with an account
 * id and token. init stores the URL, retry count, account id, decrypted token and sender number in
 * static fields shared by all instances, so it must run before notifyUser. notifyUser repeats
 * sendNotification up to the retry count. Each call builds the endpoint from the URL and account
 * id, posts a URL-encoded body with Basic auth, and decides success from the HTTP status and the
 * JSON status field.
 */
package com.talbevel.ims.sms.impl;

import com.talbevel.ims.sms.interfaces.SmsService;
import com.talbevel.ims.util.Localizer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class Twilio extends SmsService {

	private static final Logger logger = Logger.getLogger(Twilio.class
			.getName());

	Localizer _localizer = null;
	private static final String BUNDLE = "resourceBundles.SMSResources";

	private static String twiliolServerUrl = "";
	private static int twilioServerRetryCnt = 1;
	private static String twilioAccountSid = "";
	private static String twilioFromNumber = "";
	private static String twilioAccountAuthToken = "";

	private static final String OTP_MESSAGE = "";

	private static final int CREATED = 201;
	private static final String RESPONSE_STATUS = "status";
	private static final String RESPONSE_ERROR_MESSAGE = "error_message";
	private static final String RESPONSE_MESSAGE_SID = "sid";
	private static final String RESPONSE_ERROR_CODE = "error_code";

	public Twilio(Map<Integer, Properties> configParams) {
		super(configParams);
	}

	public enum MessageDeliveryKeys {
		TWILIO_SERVER_URL("twilio.url.name"), TWILIO_ACCOUNT_SID(
				"twilio.account.sid"), TWILIO_ACCOUNT_AUTH_TOKEN(
				"twilio.account.authtoken"), TWILIO_FROM_PHONE(
				"twilio.account.sendernumber"), TWILIO_RETRY_COUNT(
				"twilio.retry.count");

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
		// Updated before each parameter. A null or non-positive value fails init only for a
		// non-optional parameter, and later parameters are still read and logged.
		boolean isOptional = false;

		try {

			isOptional = isParamOptional(MessageDeliveryKeys.TWILIO_SERVER_URL
					.toString());
			twiliolServerUrl = props
					.getProperty(MessageDeliveryKeys.TWILIO_SERVER_URL
							.toString());
			if (twiliolServerUrl == null && !isOptional) {
				bIsInitSuccess = false;
				logger.error("Missing parameter: '"
						+ MessageDeliveryKeys.TWILIO_SERVER_URL.toString()
						+ "'");
			}

			isOptional = isParamOptional(MessageDeliveryKeys.TWILIO_RETRY_COUNT
					.toString());
			// A missing or non-numeric count throws here. The catch logs it and fails init, and the
			// settings after this one keep their previous values.
			twilioServerRetryCnt = Integer.parseInt(props
					.getProperty(MessageDeliveryKeys.TWILIO_RETRY_COUNT
							.toString()));
			// An optional count of 0 passes, which leaves notifyUser's loop with no iterations, so
			// it returns false without any request.
			if (twilioServerRetryCnt <= 0 && !isOptional) {
				bIsInitSuccess = false;
				logger.error("Invalid parameter: '"
						+ MessageDeliveryKeys.TWILIO_RETRY_COUNT.toString()
						+ "'");
			}

			isOptional = isParamOptional(MessageDeliveryKeys.TWILIO_ACCOUNT_SID
					.toString());
			twilioAccountSid = props
					.getProperty(MessageDeliveryKeys.TWILIO_ACCOUNT_SID
							.toString());
			if (twilioAccountSid == null && !isOptional) {
				bIsInitSuccess = false;
				logger.error("Missing parameter: '"
						+ MessageDeliveryKeys.TWILIO_ACCOUNT_SID.toString()
						+ "'");
			}

			isOptional = isParamOptional(MessageDeliveryKeys.TWILIO_ACCOUNT_AUTH_TOKEN
					.toString());
			String authToken = props
					.getProperty(MessageDeliveryKeys.TWILIO_ACCOUNT_AUTH_TOKEN
							.toString());
			// Only the decrypted result is null-checked, not the raw property.
			twilioAccountAuthToken = decryptProperty(authToken);
			if (twilioAccountAuthToken == null && !isOptional) {
				bIsInitSuccess = false;
				logger.error("Missing parameter: '"
						+ MessageDeliveryKeys.TWILIO_ACCOUNT_AUTH_TOKEN
								.toString() + "'");
			}

			isOptional = isParamOptional(MessageDeliveryKeys.TWILIO_FROM_PHONE
					.toString());
			twilioFromNumber = props
					.getProperty(MessageDeliveryKeys.TWILIO_FROM_PHONE
							.toString());
			if (twilioFromNumber == null && !isOptional) {
				bIsInitSuccess = false;
				logger.error("Missing parameter: '"
						+ MessageDeliveryKeys.TWILIO_FROM_PHONE.toString()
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

		boolean bStatus = false;
		String messageStatus = null;
		String sid = null;
		int errorCode = 0;
		String errorMessage = null;
		DefaultHttpClient client = null;
		// Replaces the instance-wide localizer on every call with one for the caller's locale.
		_localizer = Localizer.getInstance(locale, BUNDLE);

		try {

			// Collapses trailing slashes to one but does not add one, so the configured URL must
			// end with a slash. Both base/ and base// with id AC1 give base/AC1/Messages.json.
			String serverUrl = twiliolServerUrl.replaceAll("/+$", "/")
					+ twilioAccountSid + "/Messages.json";
			// The Basic credentials are id:token, Base64-encoded from their
			// platform-default-charset bytes.
			String authString = twilioAccountSid + ":"
					+ twilioAccountAuthToken;

			byte[] authEncBytes = Base64.encodeBase64(authString.getBytes());
			String authStringEnc = new String(authEncBytes);

			HttpPost httpPost = new HttpPost(serverUrl);
			// A fresh client is made per call and finally shuts down its connection manager, so
			// each retry opens new connections.
			client = new DefaultHttpClient();

			// Setting mandatory parameters of header.
			httpPost.setHeader("Authorization", "Basic " + authStringEnc);
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			httpPost.setHeader("Accept", "application/json");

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

			// Every pair, including the first, starts with &, giving &Body=...&To=...&From=...
			// Names and values are URL-encoded, so spaces in the message become +. The recipient
			// is sent as given, without formatPhoneNumber.
			StringBuffer data = new StringBuffer();
			data.append("&").append(URLEncoder.encode("Body", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(content, "UTF-8"));
			data.append("&").append(URLEncoder.encode("To", "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(toPhone, "UTF-8"));
			// From is sent only when a non-empty sender number is configured.
			if ((twilioFromNumber != null) && !twilioFromNumber.isEmpty())
				data.append("&").append(URLEncoder.encode("From", "UTF-8"))
						.append("=")
						.append(URLEncoder.encode(twilioFromNumber, "UTF-8"));

			// The body is plain ASCII after URL encoding, so the entity's default charset leaves
			// it unchanged.
			StringEntity entity = new StringEntity(data.toString());
			httpPost.setEntity(entity);

			HttpResponse response = null;
			StatusLine status = null;

			response = client.execute(httpPost);
			status = response.getStatusLine();

			String responseBody = "";
			HttpEntity respEntity = response.getEntity();

			if (respEntity != null) {
				responseBody = EntityUtils.toString(respEntity);
			}

			// An HTTP status code other than 201, or a missing status field, counts as failed;
			// otherwise the result comes from the JSON fields. A body that is not a JSON object throws.
			JSONObject jObj = new JSONObject(responseBody);
			Iterator iter = jObj.keys();

			// Copies the four known fields into locals and ignores other keys. error_code is kept
			// only if the base-class isNumeric accepts it, and otherwise errorCode stays 0 for the
			// failure log.
			while (iter.hasNext()) {
				String key = (String) iter.next();

				if (key.equals(RESPONSE_ERROR_CODE)) {
					String err = jObj.optString(key);
					if (isNumeric(err))
						errorCode = Integer.parseInt(err);
				}
				if (key.equals(RESPONSE_MESSAGE_SID)) {
					sid = jObj.optString(key);
				}
				if (key.equals(RESPONSE_STATUS)) {
					messageStatus = jObj.optString(key);
				}

				if (key.equals(RESPONSE_ERROR_MESSAGE)) {
					errorMessage = jObj.optString(key);
				}
			}
			if (status.getStatusCode() != CREATED || messageStatus == null)
				messageStatus = "failed";

		} catch (MalformedURLException e) {
			// MalformedURLException is an IOException subtype, so it has to be caught first. Every
			// branch logs the message and rethrows a new Exception that keeps the original as its
			// cause.
			logger.error("MalformedURLException  " + e.getMessage());
			throw new Exception(e);
		} catch (IOException e) {
			logger.error("IOException  " + e.getMessage());
			throw new Exception(e);
		} catch (Exception e) {
			logger.error("Exception  " + e.getMessage());
			throw new Exception(e);
		} finally {
			if (client != null)
				client.getConnectionManager().shutdown();
		}

		// messageStatus is non-null here, because the try either sets it to failed or throws. Only
		// failed and undelivered count as failure, and any other value the gateway returns counts
		// as success.
		if (messageStatus.equals("failed")
				|| messageStatus.equals("undelivered")) {
			bStatus = false;
			logger.error("Message delivery failed due to Error_Code  "
					+ errorCode);
			logger.error("Reason for failure  " + errorMessage);
		} else
			bStatus = true;

		return bStatus;
	}

	@Override
	public boolean notifyUser(String notifyList, String otp, int otpLifeTime,
			Locale loc) throws Exception {

		boolean bStatus = false;
		try {
			// A false result retries and the first true returns. An exception is logged with its
			// message and rethrown, which ends the retries. The logged attempt numbers start at 0.
			for (int i = 0; i < twilioServerRetryCnt; i++) {
				if (sendNotification(notifyList, otp, otpLifeTime, loc)) {
					logger.info("Sending SMS for toPhone is successful.");
					bStatus = true;
					return bStatus;
				}

				else {
					bStatus = false;
					logger.error("Twilio Server SMS Transaction ERROR attempt "
							+ i);
				}
			}
		} catch (Exception e) {
			logger.error("Twilio notifyUser Exception " + e.getMessage());
			throw e;
		}

		return bStatus;
	}
}
