/*
 * Remote EJB view of the workflow rules session bean. Clients get it from CAWFRulesHome.create(),
 * and each call runs on CAWFRulesBean, which passes its arguments in the same order to a callback
 * delegate. The bean builds that delegate in ejbCreate and rebuilds it in ejbActivate. Results
 * come back as Vectors or Strings, covering approver lookups, notifications, email, and user,
 * role, group and endpoint queries.
 */
package com.talbevel.ejb.workflow.callbacks;

import java.rmi.RemoteException;
import java.util.Vector;

import javax.ejb.EJBObject;

public interface CAWFRules extends EJBObject
{
    /**
     * The bean passes these six arguments to the delegate by position, so this order must match
     * the bean's method; the boolean goes through unchanged.
     */
    public Vector getApprovers(String workFlowEngineName,String
    workFlowName,String activityName,String ruleName,
    boolean overRule,String userAdditionalInfo) throws RemoteException, Exception;

    /**
     * The three notify methods share one two-String signature and return nothing, so a failure
     * shows up only as an exception.
     */
    public void notifyIMApprove(String activityId,String token) throws RemoteException, Exception;
    public void notifyIMReject(String activityId, String token) throws RemoteException, Exception;
    public void notifyIMFailed(String activityId, String token) throws RemoteException, Exception;

    /**
     * getEmails and sendEmail declare only RemoteException, so callers need not catch Exception
     * for these two.
     */
    public Vector getEmails(String token,Vector approvers) throws RemoteException;


    public void sendEmail(String token,Vector approvers, String emailName)
    throws RemoteException;

    /**
     * Returns a Vector of values for the requested attribute names; getUserAttribute below returns
     * a single String for one attribute.
     */
    public Vector getUserAttributes(String activityID, String eventID,
    String userName, Vector attributes)throws RemoteException,Exception;


    public String getUserAttribute(String activityID, String eventID,
    String userName, String attribute) throws RemoteException,Exception;

    public String getDecisionMakerName(String activityID, String eventID)
    throws RemoteException, Exception;

    public String getSubjectName(String activityID, String eventID)
    throws RemoteException, Exception;

    public Vector getSubjectProfile(String activityID, String eventID)
    throws RemoteException, Exception;

    public Vector getAdminRoleAttributes(String imsName,String objectUniqueName,String value,Vector attributes)
    throws RemoteException, Exception;

    public Vector getOrgAttributes(String imsName,String objectUniqueName,String value,Vector attributes)
    throws RemoteException, Exception;

    public Vector getGroupAttributes(String imsName,String objectUniqueName,String value,Vector attributes)
    throws RemoteException, Exception;

    public Vector getUserTaskTags(String token, String username)
    throws RemoteException, Exception;

    public Vector getUserAdminRolesMembership(String token, String eventID, String username)
    throws RemoteException, Exception;

    public Vector getUserAdminRolesAdministrators(String token, String eventID, String username)
    throws RemoteException, Exception;

    public Vector getUserProvisioningRolesMembership(String token, String eventID, String username)
    throws RemoteException, Exception;

    public Vector getUserProvisioningRolesAdministrators(String token, String eventID, String username)
    throws RemoteException, Exception;

    public Vector getUserGroups(String token, String eventID, String username)
    throws RemoteException, Exception;

    public Vector getUserEndPoints(String token, String eventID, String username)
    throws RemoteException, Exception;

}
