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
    /**
     * approve and reject take the same parameter map; getParticipants and getTimeout share the
     * (Hashtable, String, IWFObjectId) shape.
     */
    public void approve(Hashtable paramMap)throws Exception;
    public Object getParticipants(Hashtable paramMap,String arg1, IWFObjectId arg2)throws Exception;
    public void reject(Hashtable paramMap)throws Exception;

    //Social Network related API Signatures
    public  User getUser(String s, Vector attributes);
    /**
     * The single-object lookups declare no checked exception. The membership and account lookups
     * below return Object and throw Exception, so callers must cast their results.
     */
    public  Group getGroup(String uDN, Vector attributes);
    public  Organization getOrganization(String s, Vector attributes);
    public  AdminRole getAdminRole(String s, Vector attributes);
    public  Object getUserAdminRolesMembership(String s)throws Exception;
    public  Object getUserAdminRolesAdministrators(String s)throws Exception;
    public  Object getUserProvisioningRolesMembership(String s)throws Exception;
    public  Object getUserProvisioningRolesAdministrators(String s)throws Exception;
    public  Object getUserGroups(String s)throws Exception;
    public  Object getUserAccounts(String s)throws Exception;
    public  int getTimeout(Hashtable param1, String param2, IWFObjectId param3)throws Exception;

    /**
     * Unlike the helper's processManualActivityEvent, this takes only the operation, the endpoint
     * and a reason string.
     */
    public  void processManualActivityEvent(String operation,
											String endPointName,
											String endPointType,
											String reason)throws Exception;

}
