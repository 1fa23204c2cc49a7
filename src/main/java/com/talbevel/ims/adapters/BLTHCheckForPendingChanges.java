/*
 * Blocks a task when the subject still has offline endpoint work waiting. shouldExecute admits
 * only managed-object subjects. handleTask then reads the user's friendly name and the endpoint
 * name and type from the subject, and asks the offline endpoint task provider for a matching task.
 * Finding one aborts the task with an IMSException, while a NoSuchElementException means nothing
 * is pending and the task goes on.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.BLTHAdapter;
import com.talbevel.imapi.BLTHContext;
import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.baseclass.BaseManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.OfflineEndpointTask;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.provider.OfflineEndpointTaskProviderImpl;

import java.util.NoSuchElementException;

public class BLTHCheckForPendingChanges extends BLTHAdapter implements AttributeNames
{
    /**
     * Names the subject attribute that holds the endpoint name.
     */
    public static final String ENDPOINT_NAME = "endPointName";

    public boolean shouldExecute(BLTHContext blthContext)
            throws Exception
    {
        // instanceof is already false for null, so together the two tests admit only
        // managed-object subjects.
        if(blthContext.getSubject()!=null && blthContext.getSubject() instanceof BaseManagedObject)
        {
            return true;
        }

        return false;
    }

    public int handleTask(BLTHContext blthContext)
            throws Exception
    {
        String userName = null;
        String endpointName = null;
        String endpointType = null;

        if (blthContext.getSubject() instanceof BaseManagedObject)
        {
            // Subjects without a friendly name pass through unchecked.
            if(blthContext.getSubject().containsAttribute("%USER_FRIENDLY_NAME%"))
            {
                userName = blthContext.getSubject().getAttribute("%USER_FRIENDLY_NAME%");
                endpointName = blthContext.getSubject().getAttribute(ENDPOINT_NAME);
                endpointType = blthContext.getSubject().getAttribute("%ENDPOINT_TYPE%");

                try {
                    OfflineEndpointTaskProviderImpl offlineEndpointTaskProviderImpl = (OfflineEndpointTaskProviderImpl)InternalServiceAccessor.getImsEnvironment(blthContext.getEnvironmentUniqueName()).getManagedObjectProvider(OfflineEndpointTask.OFFLINE_ENDPOINT_TASK);

                    // A normal return means a matching pending task exists; the provider signals
                    // absence with NoSuchElementException.
                    offlineEndpointTaskProviderImpl.findManagedObject(endpointName, endpointType,true, ObjectType.USER.getFriendlyName(), userName);


                    // If we made it this far then pending changes exist - throw exception
                    throw new IMSException("12001", new Object[] {userName, endpointName, endpointType});

                }
                catch (NoSuchElementException nse) {

                    TheContainer.logDebugMessage("No pending changes for user '" + userName + "'");

                }
            }
        }


        // Returns 0 whenever the task may continue. Any exception other than
        // NoSuchElementException, including the pending-changes IMSException, propagates to the
        // caller.
        return 0;
    }
}
