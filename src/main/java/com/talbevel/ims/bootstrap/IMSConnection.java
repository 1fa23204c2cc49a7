/*
 * Refuses to build a connection unless the license singleton reports a valid license and a
 * TaskService handle can be fetched, checking the license first. Each failure is logged through
 * TheContainer and then thrown from the constructor, so callers get either a ready object or an
 * exception.
 */
package com.talbevel.ims.bootstrap;

import com.talbevel.ims.IMSLicense;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.TaskService;
import com.talbevel.ims.exception.InvalidLicenseException;

/**
 * Connection to IMS: checks the license and obtains the TaskService handle.
 */
public class IMSConnection
{
    // -----------------
    // INSTANCE VARIABLES
    // -----------------
    private Main mtReference = null;
    private TaskService taskServiceHandle = null;


    // --------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    // --------------------------------------------------------------------------------------------

    public IMSConnection()
            throws InvalidLicenseException, Exception
    {
        // Check for the IMS license
        IMSLicense license = IMSLicense.getInstance();
        // An invalid license stops construction before the TaskService is looked up.
        if (!license.isLicenseValid())
        {
            TheContainer.logErrorMessage("IdentityMinder license is not valid");
            throw new InvalidLicenseException();
        }

        //Get the TaskService handle
        taskServiceHandle = InternalServiceAccessor.getTaskService();
        if (taskServiceHandle == null)
        {
            TheContainer.logErrorMessage("Could not get handle to the TaskService");
            throw new Exception("Could not get handle to the TaskService");
        }
    }

    /**
     * Never null on a constructed instance, since the constructor throws when the lookup returns
     * null.
     */
    public TaskService getTaskServiceHandle()
    {
        return taskServiceHandle;
    }
}
