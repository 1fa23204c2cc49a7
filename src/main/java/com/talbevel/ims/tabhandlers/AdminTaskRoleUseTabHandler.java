/*
 * Read-only tab that lists the roles containing the task being edited. getRawData asks the admin
 * role provider when the subject is an AdminTask and the access role provider otherwise. It then
 * writes each role's friendly name and description under indexed keys, while updateRawData accepts
 * input but changes nothing.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.AccessTask;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.provider.AccessRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.AdminRoleProvider;

import java.util.HashMap;
import java.util.Vector;

public class AdminTaskRoleUseTabHandler extends TabHandlerBase{

    private static final long    serialVersionUID = -6137044162196363643L;
    protected AdminTask         _task = null;
    protected PropertyDict      _properties = null;

    static public final String ROLES                  = "Roles";
    static public final String NAME                   = "Name";
    static public final String DESCRIPTION            = "Description";


    /**
     * Ignores filterData, so nothing submitted on this tab changes the task or its roles.
     */
    public void updateRawData(HashMap   filterData)
                       throws TabNotFoundException,
                              TabDataNotFoundException,
                              DataNotFoundException,
                              Exception {
    //there is nothing to do.
    }


    public HashMap getRawData()
                           throws Exception {
        HashMap        data = new HashMap();
        String         keyName = null;
        String         keyDescription = null;

        // Any subject that is not an AdminTask is cast to AccessTask in the else branch, so a
        // subject of another Task type throws a ClassCastException there.
        Task theTask = (Task)_taskSession.getTSContext().getSubject(); // gets the admin or access task

        if (theTask instanceof AdminTask)
         {
     //gets the admin role provider
            AdminRoleProvider ap = InternalServiceAccessor.getAdminRoleProvider(_taskSession.getIMSEnvironment());

         //gets roles that the admin task is associated to
            Vector roles = ap.getAdminRolesContainingTask((AdminTask) theTask);
            AdminRole role = null;

            // Keys are numbered by list position: the first role gives Roles.currentvalue0.Name
            // and Roles.currentvalue0.Description, the second gives Roles.currentvalue1.Name, and
            // so on; no roles leaves the map empty.
            for (int i = 0; i < roles.size(); i++) {
                keyName          = ROLES+ ".currentvalue" + i + "." + NAME;
                keyDescription   = ROLES+ ".currentvalue" + i + "." + DESCRIPTION;
                role        = (AdminRole) roles.elementAt(i);
                data.put(keyName, role.getFriendlyName());
                data.put(keyDescription, role.getRoleDescription());
            } //for
        } // if
        else
         {
            //gets the access role provider
               AccessRoleProvider ap = InternalServiceAccessor.getAccessRoleProvider(_taskSession.getIMSEnvironment());

            //gets roles that the access task is associated to
               Vector roles = ap.getAccessRolesContainingTask((AccessTask) theTask);
               AccessRole role = null;

           // Uses the same key layout as the admin branch, so both branches produce maps of the
           // same shape.
           for (int i = 0; i < roles.size(); i++) {
               keyName          = ROLES+ ".currentvalue" + i + "." + NAME;
               keyDescription   = ROLES+ ".currentvalue" + i + "." + DESCRIPTION;
               role        = (AccessRole) roles.elementAt(i);
               data.put(keyName, role.getFriendlyName());
               data.put(keyDescription, role.getRoleDescription());
           } //for
        }
        // Each role contributes exactly two entries, so the map holds twice as many entries as
        // there are roles.
        return data;
    }
}
