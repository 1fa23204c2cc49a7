/*
 * Applies environment-wide settings as an event. The constructor binds the task session's subject
 * and sets a localized description. execute looks up the IMS environment by the event's
 * environment ID and writes the subject's settings into it. Any failure, API or otherwise, is
 * rethrown as an EventExecuteStateException carrying only the original message.
 */
package com.talbevel.ims.events;

import com.talbevel.ims.adapters.EnvironmentSettingsLAH;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.sdk.apiutil.SmApiException;

public class ChangeServiceGlobalConfEvent extends IMESettingsEvent {

	/**
	 * explicitly set serialVersionUID
	 */
	private static final long serialVersionUID = -6197174773210180650L;

	public static final String EVENT_NAME = "ChangeServiceGlobalConfEvent";

	public ChangeServiceGlobalConfEvent(TaskSession ts) throws Exception {
		super(ts, EVENT_NAME, ts.getSubject());
		super.setLocalizedDescription(_name, new Object[]{EVENT_NAME});
	}
	
	@Override
	public int execute() throws EventExecuteStateException {

		// Stays 1 on every normal return; failure is reported only by throwing.
		int retVal = 1;
		
		try {
			ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(_environmentID);
			EnvironmentSettingsLAH.updateEnvironmentSettings(_obj, env);
		}
		catch (SmApiException sEx) {
			throw new EventExecuteStateException(this, sEx == null ? null : sEx.getMessage());
		}
		catch (Exception e) {
			throw new EventExecuteStateException(this, e == null ? null : e.getMessage());
		}
		
		return retVal;
	}
}
