/*
 * Issues and checks numeric one-time passwords tied to a task session. getOTP makes a random key
 * and encrypts the current time with it. It stores both as hex in the session attribute KEY,
 * derives the password from the encrypted bytes, and passes it to a nested task tagged SendMeAnOTP
 * for delivery. isValidOTP reads the attribute back, decrypts the time to check expiry, and
 * recomputes the password from the same encrypted bytes to compare.
 */
package com.talbevel.ims.otp;

import com.talbevel.crypto.IAMCrypto;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.TaskService;
import com.talbevel.ims.events.SendMeAnOTPEvent;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.llsdk6.imsapi.exception.ImsRuntimeException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;

import java.math.BigInteger;

import org.apache.log4j.Logger;

/**
 *         <p>
 *         OneTimePassword provider. The business logic of one time password should be implemented here, also a OTP generator is consumed
 *         in order to generate a number sequence as one time password.
 */

public class OneTimePasswordProvider {

	private static OneTimePasswordProvider instance;
	private static final Logger logger = Logger.getLogger("ims.framework.OneTimePasswordProvider");
	private static final String OTP_GENERATOR_TASK_TAG = "SendMeAnOTP";
	private static final String KEY = "InternalKey";

	/**
	 * Outcome of isValidOTP, with numeric codes 0 for match, 1 for no match and 2 for expired.
	 */
	public enum OTPValid {
		OTP_MATCH(0), OTP_NOMATCH(1), OTP_EXPIRED(2);

		private int value;

		private OTPValid(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

	}

	/**
	 * If construction throws, the error is only logged and null is returned.
	 */
	public static OneTimePasswordProvider getInstance() {
		if (instance == null) {
			synchronized (OneTimePasswordProvider.class) {
				if (instance == null) {
					try {
						instance = new OneTimePasswordProvider();
					} catch (Exception e) {
						logger.error(e);
					}
				}
			}
		}
		return instance;
	}

	public String getOTP(TaskSession taskSession, User identifiedUser, boolean isMobile, String address, int otpLifeTime) throws ImsRuntimeException {

		logger.debug("Generate One Time Password");

		String otp = null;

		try {
			logger.debug("Generate key");

			byte[] key = OneTimePasswordGenerator.getNewKey();

			logger.debug("Encrypt timestamp");
			byte[] timestamp = OneTimePasswordGenerator.encryptTimeStamp(taskSession.getIMSEnvironment(), key);

			// In session store the one-time password key and its encrypted seed
			String internalKeyValue = toHex(key) + "\u001f\u001f" + toHex(timestamp);
			// Replaces any earlier value, so only the password issued most recently in this
			// session can match.
			taskSession.setAttribute(KEY, internalKeyValue);

			logger.debug("Generate OTP");
			// Derived from the encrypted timestamp, not the raw time, so isValidOTP can recompute
			// it from the stored hex.
			otp = OneTimePasswordGenerator.generateOTP(timestamp);
		} catch (Exception e) {
			logger.error(e);
			throw new ImsRuntimeException("Failed on generating one time password");
		}

		try {
			logger.debug("Deliver OTP");
			String envOID = taskSession.getIMSEnvironment();
			TaskService taskService = InternalServiceAccessor.getTaskService();
			AdminTaskProvider provider = InternalServiceAccessor.getImsEnvironment(envOID).getAdminTaskProvider();
			AdminTask nestedTask = provider.findByTag(OTP_GENERATOR_TASK_TAG);
			TaskSession nestedTaskSession = taskService.createNestedTaskSession(taskSession, nestedTask, 0, null,
					identifiedUser);
			nestedTaskSession.enqueuePrimaryEvent(
					new SendMeAnOTPEvent(nestedTaskSession, identifiedUser, isMobile, otp, address, otpLifeTime));
			nestedTaskSession.setKeepExistingEvents(true);
			nestedTaskSession.setSubject(identifiedUser);

			// submitNoWait queues the nested task, so the password is returned without waiting for
			// delivery; submitResult is only logged.
			int submitResult = taskService.submitNoWait(nestedTaskSession);
			logger.debug("Submitted sending me otp task for user " + identifiedUser.getUniqueName());
			logger.debug("Result of sending me OTP task submission " + submitResult);

			return otp;
		} catch (Exception e) {
			logger.error(e);
			throw new ImsRuntimeException("Failed to deliver OTP");
		}

	}

	public OTPValid isValidOTP(TaskSession taskSession, String otp, int lifeTime) throws Exception {

		taskSession.clearErrorObject();

		// A missing or empty attribute means no password was issued in this session, which is
		// reported as no match.
		String internalKey = taskSession.getAttribute(KEY);
		if (StringUtil.isEmpty(internalKey)) {
			logger.error("OTP is never issued");
			return OTPValid.OTP_NOMATCH;
		}
		// The stored value must split into exactly key and encrypted time; anything else counts as
		// no match.
		String[] data = internalKey.split("\u001f\u001f");
		if (data.length != 2) {
			logger.error("Invalid data stored");
			return OTPValid.OTP_NOMATCH;
		}
		byte[] key = fromHex(data[0]);
		IAMCrypto crypto = IAMCrypto.getInstance(taskSession.getIMSEnvironment(), 3, key);

		byte[] newData = fromHex(data[1]);
		byte[] decryptedTimeStamp = crypto.getDecryptedData(newData);

		// Undoes the generator's encoding, where the zero-padded decimal millisecond string was
		// read as hex digits. Printing the number in hex and parsing that as decimal restores the
		// time: for 123 ms, the eight bytes ending 0x01 0x23 give BigInteger 0x123, hex "123" and
		// long 123.
		BigInteger longTime = new BigInteger(decryptedTimeStamp);
		long timeStamp = Long.parseLong(longTime.toString(16));

		// lifeTime is in minutes, so 5 gives 300000 ms; expiry is checked before the passwords are
		// compared.
		if (System.currentTimeMillis() - timeStamp > (lifeTime * 60 * 1000))
			return OTPValid.OTP_EXPIRED;

		String newOTP = OneTimePasswordGenerator.generateOTP(newData);

		boolean match = otp.equals(newOTP);
		if (!match)
			return OTPValid.OTP_NOMATCH;
		else
			return OTPValid.OTP_MATCH;
	}

	/**
	 * Writes two lowercase hex digits per byte, so leading zero bytes are kept and the length is
	 * twice the byte count.
	 */
	private static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/**
	 * Undoes toHex. BigInteger drops leading zero bytes and may add a sign byte, so the trailing
	 * bytes are copied right-aligned into hex.length()/2 bytes. "0001" gives raw [0x01] and output
	 * [0x00, 0x01]; "ff" gives raw [0x00, 0xff] and output [0xff].
	 */
	private static byte[] fromHex(String hex) {
		byte[] raw = new BigInteger(hex, 16).toByteArray();
		byte[] out = new byte[hex.length() / 2];
		int n = Math.min(raw.length, out.length);
		System.arraycopy(raw, raw.length - n, out, out.length - n, n);
		return out;
	}
}
