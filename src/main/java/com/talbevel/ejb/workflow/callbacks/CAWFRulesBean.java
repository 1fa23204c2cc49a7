package com.talbevel.ejb.workflow.callbacks;

import java.rmi.RemoteException;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session bean whose business methods each forward to one delegate and return its result without
 * changing it, null included. The bean adds no checks or logic of its own, so argument rules and
 * empty or null handling are whatever the delegate does.
 */
public class CAWFRulesBean implements SessionBean
{
   /**
    * Non-null only between ejbCreate or ejbActivate and the next ejbPassivate. A business call
    * reaching the bean while it is null throws NullPointerException.
    */
   com.talbevel.ims.workflowCallbacks.CAWFRules callback=null;
   /**
    * Creates the callback delegate of the session bean
    */
   public void ejbCreate() throws CreateException
   {
     // Each bean instance gets its own delegate, and the delegate lives as long as the instance.
     callback = new com.talbevel.ims.workflowCallbacks.CAWFRules();

   }

   /**
    * The context is not stored, so the bean cannot reach the container through it later.
    */
   public void setSessionContext(SessionContext sessionContext) throws EJBException
   {
   }

    public void ejbRemove() throws EJBException
    {
    }

    /**
     * Rebuilds the delegate dropped in ejbPassivate. Any state the old delegate held is lost
     * across passivation.
     */
    public void ejbActivate() throws EJBException
    {
       callback = new com.talbevel.ims.workflowCallbacks.CAWFRules();
    }

    public void ejbPassivate() throws EJBException
    {
       // Cleared so passivation does not have to serialize the delegate. ejbActivate must recreate
       // it before the next business call.
       callback = null;
    }

    /**
    * Method which delegates to the getApprovers routine
    * in the callback class
    */

    public Vector getApprovers(String imsEnvironmentID,String activityID, String eventName, String
      ruleName,boolean overRide, String userAdditionalInfo) 
    {

        // Arguments pass through in the same order. No checked exception is declared, so the
        // delegate's getApprovers throws none either.
        return callback.getApprovers(imsEnvironmentID,activityID,eventName,ruleName,
        overRide,userAdditionalInfo);
    }

    /**
    * Method which delegates to the notifyIMApprove routine
    * in the callback class
    */
    public void notifyIMApprove(String imsEnvironmentID, String workFlowActivityID) throws Exception
    {
        // Any exception from the delegate propagates unchanged to the remote caller.
        callback.notifyIMApprove(imsEnvironmentID,workFlowActivityID);
    }

    /**
    * Method which delegates to the notifyIMReject routine
    * in the callback class
    */

    public void notifyIMReject(String imsEnvironmentID,String workFlowActivityID) throws Exception
    {
       callback.notifyIMReject(imsEnvironmentID,workFlowActivityID);
    }

    /**
    * Method which delegates to the notifyIMFailed routine
    * in the callback class
    */

    public void notifyIMFailed(String imsEnvironmentID,String workFlowActivityID) throws Exception
    {
        callback.notifyIMFailed(imsEnvironmentID,workFlowActivityID);
    }

    /**
    * Method which delegates to the getEmails routine
    * in the callback class
    */
    public Vector getEmails(String imsEnvironmentID,Vector users) 
    {
       // Like sendEmail, this declares no exceptions, so only unchecked failures from the delegate
       // can escape.
       return callback.getEmails(imsEnvironmentID,users);
    }

    /**
    * Method which delegates to the sendEmail routine
    * in the callback class
    */
    public void sendEmail(String imsEnvironmentID,Vector users, String emailTemplate)
    {
        callback.sendEmail(imsEnvironmentID,users,emailTemplate);
    }

    /**
    * Call back method to get the user attributes for a given activity
    *
    * @param activityID the activity id for which this user call back is made
    * @param eventName event name for the activity
    * @param user user name for which values of attributes are required
    * @param attributes the user attributes of whose values are required,
    * @return vector of values of each of the given fields
    */

    public Vector getUserAttributes(String activityID, String eventName,
      String user,Vector attributes) throws Exception
    {
       // The Vector from the delegate is returned as is. Its size and order match whatever the
       // delegate produced.
       return callback.getUserAttributes(activityID,eventName,user,attributes);

    }

    /**
    * Call back method to get the user attribute for a given activity
    *
    * @param activityID the activity id for which this user call back is made
    * @param eventName event name for the activity
    * @param user user name for which values of attributes is required
    * @param attribute the user attributes of whose values is required
    * @return string value of the attribute
    */

    public String getUserAttribute(String activityID, String eventName,
    String user, String attribute) throws Exception
    {
        return callback.getUserAttribute(activityID,eventName,user,attribute);

    }

    /**
    * Call back method to decision maker
    *
    * @param activityID the activity ID for which this call back is made
    * @param eventName  events for decision maker is found
    * @return String decision maker name
    */
    public String getDecisionMakerName(String activityID, String eventName)
    throws RemoteException, Exception
    {
       // Declares RemoteException although the bean does not throw it itself; delegate exceptions
       // still pass straight through.
       return callback.getDecisionMakerName(activityID,eventName);
    }

    /**
    * Call back method to get subject name
    *
    * @param activityID activity name for which subject name is found
    * @param eventName event can approve or reject
    * @return subject name
    */
    public String getSubjectName(String activityID, String eventName)
    throws RemoteException, Exception
    {
        return callback.getSubjectName(activityID,eventName);
    }

    /**
    * Call back method to get subject profile
    *
    * @param activityID activity name for which subject name is found
    * @param eventName event can approve or reject
    * @return vector of subject profiles
    */
    public Vector getSubjectProfile(String activityID, String eventName)
    throws RemoteException, Exception
    {
        return callback.getSubjectProfile(activityID,eventName);
    }

    /**
    * Call back method to get Admin Role attributes
    *
    * @param activityID activity ID
    * @param eventName Event Name
    * @param roleName Role Name
    * @param attributes Attributes passed
    * @return vector of admin role attributes
    */
    public Vector getAdminRoleAttributes(String activityID, String eventName,
    String roleName, Vector attributes)throws RemoteException,Exception
    {
       // The admin-role, org and group lookups differ only in which delegate method they call;
       // each takes the same four arguments in the same order.
       return callback.getAdminRoleAttributes(activityID,eventName,roleName,attributes);

    }

    /**
    * Call back method to get Org  attributes
    *
    * @param activityID activity ID
    * @param eventName Event Name
    * @param orgName Org Name
    * @param attributes Attributes passed
    * @return vector of admin org attributes
    */
    public Vector getOrgAttributes(String activityID, String eventName,
    String orgName, Vector attributes)throws RemoteException,Exception
    {
       return callback.getOrgAttributes(activityID,eventName,orgName,attributes);

    }

    /**
    * Call back method to get Group attributes
    *
    * @param activityID activity ID
    * @param eventName Event Name
    * @param groupName Group Name
    * @param attributes Attributes passed
    * @return vector of Group attributes
    */
    public Vector getGroupAttributes(String activityID, String eventName,
    String groupName, Vector attributes)throws RemoteException,Exception
    {
       return callback.getGroupAttributes(activityID,eventName,groupName,attributes);

    }


    /**
    * get the list of tags for the tasks of a given user
    * @param token IMEnvironment name
    * @param userName user name
    * @return a Vector of tags
    */
    public Vector  getUserTaskTags(String token, String userName) throws Exception
    {
       // Unlike the others, this takes no event ID; the token and user name are passed unchanged.
       return callback.getUserTaskTags(token,userName);
    }

    /**
    * get a list of roles of which the user is a member of
    * @param token IMEnvironment name
    * @param eventID event id
    * @param username user name
    * @return a Vector of roles
    */
    public Vector getUserAdminRolesMembership(String token, String eventID, String username) throws Exception
    {
        return callback.getUserAdminRolesMembership(token,eventID,username);
    }

    /**
    * get a list of roles of which the user is a administrator of
    * @param token IMEnvironment name
    * @param eventID event id
    * @param username user name
    * @return a Vector of roles
    */
    public Vector getUserAdminRolesAdministrators(String token, String eventID, String username) throws Exception
    {
        return callback.getUserAdminRolesAdministrators(token,eventID,username);
   }
   /**
    * get provisioning of roles of which the user is a member of
    * @param token IMEnvironment name
    * @param eventID event id
    * @param username user name
    * @return a Vector of provisioning roles
    */
   public Vector getUserProvisioningRolesMembership(String token, String eventID, String username) throws Exception
   {
        return    callback.getUserProvisioningRolesMembership(token,eventID,username);
    }

    /**
    * get provisioning of roles of which the user is a administrator of
    * @param token IMEnvironment name
    * @param eventID event id
    * @param username user name
    * @return a Vector of roles
    */
    public Vector getUserProvisioningRolesAdministrators(String token, String eventID, String username) throws Exception
    {
            return callback.getUserProvisioningRolesAdministrators(token,eventID,username);
    }

    /**
    * get a list of groups of which the user is a member of
    * @param token IMEnvironment name
    * @param eventID event id
    * @param username user name
    * @return a Vector of groups Names
    */
    public Vector getUserGroups(String token, String eventID, String username) throws Exception
    {
        return callback.getUserGroups(token,eventID,username);
    }
    /**
    * get a list of endpoints to which the user have access to
    * @param token IMEnvironment name
    * @param eventID event id
    * @param username user name
    * @return a Vector of endpoints
    */
    public Vector getUserEndPoints(String token, String eventID, String username) throws Exception
    {
       return callback.getUserEndPoints(token,eventID,username);
    }

}
