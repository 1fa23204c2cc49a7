package com.talbevel.ims.statusnotification;

import com.talbevel.ims.IMSEvent;

/**
 * Implementations are created by reflection in StatusNotificationService, so they need a public
 * no-argument constructor.
 */
public interface StatusChangeSetHelper 
{
	/** returns the representation of the Status Change Set */
	public String buildStatusChangeSet(IMSEvent evt);

	/** Returns true if we should track the status of the event for
	 * status tracking. */
	public boolean isStatusTrackingNeededForEventAction(IMSEvent evt);
}
