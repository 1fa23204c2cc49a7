/*
 * Remote EJB contract that a customer-supplied workflow callback component must answer. It covers
 * participants and timeouts for an activity, approve and reject notices, mail, and lookups of
 * users, groups, organizations, admin roles, and a user's role, group and account memberships.
 * Instances come from WorkFlowCallBackHome.create(). Every method declares Exception as well as
 * RemoteException, so callers must handle both.
 */
package com.talbevel.ejb.workflow.callbacks;

import com.talbevel.ims.IMSState;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

import javax.ejb.EJBObject;

/**
 * Handler for customer-supplied EJB callback components
 */
public interface WorkFlowCallBack extends EJBObject
{
    /**
     * Takes the same four arguments as getTimeout below, so one activity can be resolved to both
     * its participants and its timeout.
     */
    public Vector getParticipants(String imsName,Hashtable transientInfo,String eventName,String activityId) throws RemoteException, Exception;
    
    /**
     * approve and reject share one signature: an initial-context Hashtable, a host and a workflow
     * ID.
     */
    public void approve(Hashtable initialContext,String imsHost,String workFlowID) throws RemoteException, Exception;
    public void reject(Hashtable initialContext,String imsHost,String workFlowID) throws RemoteException, Exception;
    
    public void sendMail(IMSState state,String
from,String to,String carboncopy,String blindcarboncopy,
    String subject,String body)
    throws RemoteException, Exception;
    
    public User getUser(String name,Vector mobjattributes,String username)throws RemoteException,
    Exception;
    
    public Vector getDelegatedUsers(String userName,String username)throws RemoteException,
    Exception;
    
    public Group getGroup(String name,Vector mobjattributes,String username)throws RemoteException,
    Exception;
    
    public Organization getOrganization(String name,Vector mobjattributes,String orgname)throws RemoteException,
    Exception;
    
    public AdminRole getAdminRole(String token,String adminRole)throws RemoteException,
    Exception;
    
    /**
     * These membership queries take only a token and a user name, while the CAWFRules versions
     * also take an event ID.
     */
    public Vector getUserAdminRolesMembership(String token, String username)
    throws RemoteException, Exception;
    
    public Vector getUserAdminRolesAdministrators(String token, String username)
    throws RemoteException, Exception;
    
    public Vector getUserProvisioningRolesMembership(String token, String username)
    throws RemoteException, Exception;
    
    public Vector getUserProvisioningRolesAdministrators(String token, String username)
    throws RemoteException, Exception;
    
    public Vector getUserGroups(String token, String username)
    throws RemoteException, Exception;
    
    public Vector getUserAccounts(String token, String username)
    throws RemoteException, Exception;
    
    /**
     * Reduces a Vector of approvers to one String.
     */
    public String getFormatUserList(Vector approvers)
    throws RemoteException, Exception;
    
    public int getTimeout(String imsName,Hashtable transientInfo,String eventName,String activityId)
    throws RemoteException, Exception;
    
    public void processManualActivityEvent(String imsName,String
    imsServer, String uifWorkFlowName, String adminName)
    throws RemoteException, Exception;
}
