package com.talbevel.llsdk6.imsapi.analytics.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Hashtable;

/**
 * Builds the change sets of events for the analytics server.
 */
public interface ChangeSetHelper {

    public String constructIdentifier(ImsEnvironment env, String eventName, String eventId);

    public ChangeSet buildChangeSetForCreate(ManagedObject object, String identifier) throws SmApiException;

    public ChangeSet buildChangeSetForModify(ManagedObject object, String identifier) throws SmApiException;

    public ChangeSet buildChangeSetForDelete(ManagedObject object, String identifier) throws SmApiException;

    /**
     * @return true when the event attributes show that the analytics server started the operation
     */
    public boolean isRcmInitiatedOperation(Hashtable eventAttributes);
}
