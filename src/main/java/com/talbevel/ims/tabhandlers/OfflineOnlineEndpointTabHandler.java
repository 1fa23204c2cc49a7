/*
 * For each resource collected by DeleteTabHandlerBase, asks the provisioning helper whether the
 * endpoint is offline and queues a secondary event that switches it to the opposite state.
 */
package com.talbevel.ims.tabhandlers;

import com.ca.identitymanager.plugins.ProvisioningTransactionProtectionHelperImpl;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.OfflineOnlineEndpointEvent;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

/**
 * Takes the subject endpoints offline, or back online when they are offline: one
 * OfflineOnlineEndpointEvent per endpoint queued by DeleteTabHandlerBase.
 */
public class OfflineOnlineEndpointTabHandler extends DeleteTabHandlerBase {

	public void generateEvents() throws Exception
	{
		ProvisioningTransactionProtectionHelperImpl helper = new ProvisioningTransactionProtectionHelperImpl();
		for (Object o : getDeletedResources())
		{
			ManagedObject endpoint = (ManagedObject) o;
			// The flag is the inverse of the current state: an online endpoint yields true and is
			// taken offline, while an offline one yields false and is brought back.
			boolean offline = !helper.isEndpointOffline(endpoint.getFriendlyName(), InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment()));
			_taskSession.enqueueSecondaryEvent(new OfflineOnlineEndpointEvent(_taskSession, endpoint, offline));
		}
	}
}
