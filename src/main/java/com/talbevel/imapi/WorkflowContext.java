/*
 * Declares the callbacks a workflow context offers on top of EventContext: approving or rejecting
 * from a parameter Hashtable, resolving participants and timeouts for a work item, fetching users,
 * groups, organizations and admin roles by id with a requested attribute Vector, and raising a
 * manual provisioning activity event.
 */
package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.portal.service.workflow.core.IWFObjectId;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Use the WorkflowContext API from the MWF client (Automated activity, call event plugin)
 * and to facilitate creating new workflow callbacks.
 *
 */
public interface  WorkflowContext extends EventContext{
    public void approve(Hashtable paramMap)throws Exception;
    /**
     * Participants come back as a plain Object, so callers must know the concrete type the
     * implementation returns.
     */
    public Object getParticipants(Hashtable paramMap,String wfApprovalTaskName, IWFObjectId workItemId)throws Exception;
    public void reject(Hashtable paramMap)throws Exception;

    //Social Network related API Signatures
    public  User getUser(String userId, Vector attributes);
    /**
     * These id lookups declare no checked exception, unlike the membership queries below, which
     * return Object and may throw.
     */
    public  Group getGroup(String uDN, Vector attributes);
    public  Organization getOrganization(String organizationId, Vector attributes);
    public  AdminRole getAdminRole(String adminRoleId, Vector attributes);
    public  Object getUserAdminRolesMembership(String userId)throws Exception;
    public  Object getUserAdminRolesAdministrators(String userId)throws Exception;
    public  Object getUserProvisioningRolesMembership(String userId)throws Exception;
    public  Object getUserProvisioningRolesAdministrators(String userId)throws Exception;
    public  Object getUserGroups(String userId)throws Exception;
    public  Object getUserAccounts(String userId)throws Exception;
    public  int getTimeout(Hashtable containerAttributes, String processDefinitionName, IWFObjectId workItemId)throws Exception;

    /**
     * Returns nothing, so a failed manual activity surfaces only as an exception.
     */
    public  void processManualActivityEvent(String operation,
											String endPointName,
											String endPointType,
											String reason)throws Exception;

}
