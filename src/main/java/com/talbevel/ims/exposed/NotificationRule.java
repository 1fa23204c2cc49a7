package com.talbevel.ims.exposed;

import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.businessprocess.WorkflowCallbackService;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A customer provided notification rule.
 */

public interface NotificationRule
{

	/**
	 * The method executes the customer provided notification rules.
	 * @param mailList the list of mail recipients
	 * @param associatedEvent the event associated with the notification
	 * @param msgEvent additional runtime information for the notification
	 * @param callbackService the workflow callback service
	 */

	public void evaluate( Vector mailList, IMSEvent associatedEvent,Hashtable msgEvent, WorkflowCallbackService callbackService );

}
