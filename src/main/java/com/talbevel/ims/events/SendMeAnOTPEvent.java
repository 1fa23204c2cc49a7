/*
 * Event that records a one-time password's delivery details in the task session and, for direct
 * SMS delivery, sends the password while the event is being constructed. Email delivery and
 * email-to-SMS gateway addresses are only stored as session attributes. Plain phone numbers go to
 * an SMS provider obtained from the session. A failed or unconfirmed send makes the constructor
 * throw, so no event is created. `execute` only logs the lifetime and destination.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.sms.impl.SmsProviderFactory;
import com.talbevel.ims.sms.interfaces.BaseService;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import org.apache.log4j.Logger;

public class SendMeAnOTPEvent extends IMSEvent implements UserEvent {

	private static final long serialVersionUID = 3003301219346271247L;

	private static final Logger logger = Logger
			.getLogger(SendMeAnOTPEvent.class.getName());

	private static final String EVENT_NAME = "SendMeAnOTPEvent";
	
	private static final String GENERATED_OTP = "GeneratedOTP";
	private static final String OTP_LIFE_TIME = "otp_lifetime";
	private static final String OTP_EMAIL_DELIVERY = "OTPEmailDelivery";
	private static final String OTP_SMS_DELIVERY = "OTPSMSDelivery";
	private static final String PROVIDER_SMS_DOMAIN = "ProviderSMSDomain";

	protected User _user = null;
	private boolean isMobile; 
	private String address;
	private int otpLifeTime;
	/**
	 * Transient, so it is not serialized; it is set only on the direct SMS path.
	 */
	private transient BaseService bs = null;
	private TaskSession _ts = null;
	private String _otp = null;
	
	public SendMeAnOTPEvent(TaskSession ts, User user, boolean isMobile, String otp, String address,
			int otpLifeTime) throws Exception {
		super(ts, EVENT_NAME);
		_user = user;
		_otp = otp;
		this.isMobile = isMobile;
		this.address = address;
		this.otpLifeTime = otpLifeTime;
		super.setLocalizedDescription(_name,
				new Object[] { user.getFriendlyName() }); // description for the event audit data.

		// On the email path the OTP, its lifetime and the email address are stored in the session;
		// nothing is sent here.
		if (isMobile == false) {
			ts.setAttribute(GENERATED_OTP, otp);
			ts.setAttribute(OTP_LIFE_TIME, otpLifeTime);
			ts.setAttribute(OTP_EMAIL_DELIVERY, address);
			
		}else{
			boolean notifyStatus = false;
			ts.setAttribute(GENERATED_OTP, otp);
			ts.setAttribute(OTP_LIFE_TIME, otpLifeTime);
			
			if(address.indexOf("@")>=0){
				String[] domain = address.split("@");
				String smsDomain = "@"+domain[1];
				ts.setAttribute(PROVIDER_SMS_DOMAIN, smsDomain);
				ts.setAttribute(OTP_SMS_DELIVERY, address);
				notifyStatus = true;
			}else{
				try{
					// Without "@", the factory chooses an SMS provider from the session, and
					// `notifyUser` sends the OTP and reports success as a boolean. Exceptions are
					// logged and rethrown.
					SmsProviderFactory smsProvider = new SmsProviderFactory();
					this.bs = smsProvider.getSmsProviderInstance(ts);
					notifyStatus = bs.notifyUser(address, otp, otpLifeTime,  ts.getLocale());
				}catch(Exception e){
					logger.error(e.getMessage());
					throw e;
				}
			}
			
			// A false result from the provider aborts construction; the gateway path always sets
			// the status to true.
			if(!notifyStatus){
				throw new Exception("SMS Could not be delivered");
			}
		}
	}

	/**
	 * Get the user
	 * 
	 * @return the user
	 */
	@Override
	public User getUser() throws Exception {
		return _user;
	}

	/**
	 * Executes the event; only logs the delivery details.
	 * 
	 * @return int
	 * @throws EventExecuteStateException
	 */
	@Override
	public int execute() throws EventExecuteStateException {
		// Delivery has already happened in the constructor, so this only logs and always returns
		// 1.
		int retVal = 1;
		
		try {
			logger.debug("Send me an OTP of "+ this.otpLifeTime + " minutes life time");
			if(this.isMobile){
				logger.debug("Send me an OTP to phone number " + this.address);
			}
			else{
				logger.debug("Send me an OTP to email address " + this.address);				
			}
		} catch (Exception e) {
			
		}
		return retVal;
	}
}
