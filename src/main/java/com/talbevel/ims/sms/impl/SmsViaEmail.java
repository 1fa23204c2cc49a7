/*
 * SmsService variant whose init and notifyUser do nothing and report success, so sending through
 * it never fails at this layer. testSMSDelivery instead requests an OTP from
 * OneTimePasswordProvider for a given user and address.
 */
package com.talbevel.ims.sms.impl;

import com.talbevel.ims.otp.OneTimePasswordProvider;
import com.talbevel.ims.sms.interfaces.SmsService;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SmsViaEmail extends SmsService {

	private static final Logger logger = Logger.getLogger(SmsViaEmail.class
			.getName());
	private static SmsViaEmail SmsService = null;
	private static Map<Integer, Properties> nsProps = null;
	private static String providerSMSDomain = "";

	public SmsViaEmail(Map<Integer, Properties> configParams) {
		super(configParams);

	}

	@Override
	public boolean init(Properties props) throws Exception {

		return true;
	}

	private static void logSmsViaEmailDetails() {
		// Guarded so the debug string is built only when debug logging is on.
		if (logger.isDebugEnabled()) {
			logger.debug("providerSMSDomain : " + providerSMSDomain);
		}
	}

	@Override
	public boolean notifyUser(String notifyList, String otp,
			int lifeTime, Locale loc) {

		return true;
	}

	public boolean testSMSDelivery(TaskSession taskSession, User user,
			String address) throws Exception {

		int otpLifeTime = 5;

		// Passes true and a lifetime of 5. Any failure is replaced by an exception with a fixed
		// message, and the cause is dropped.
		try {
			OneTimePasswordProvider otpProvider = OneTimePasswordProvider
					.getInstance();
			otpProvider.getOTP(taskSession, user, true, address, otpLifeTime);
		} catch (Exception e) {
			throw new Exception("Failed to deliver OTP");
		}

		return true;
	}

}
