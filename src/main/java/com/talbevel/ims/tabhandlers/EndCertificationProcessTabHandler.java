/*
 * Enqueues, when the tab is submitted, the secondary events that carry out the configured action
 * for users who were not certified. initialize records whether provisioning is enabled, and
 * generateEvents reads that flag. For each resource, generateEvents enqueues a pending
 * notification, then the events for the action (a disable-user event, or revocation events built
 * by revokeRoles for each role type), then a completed notification and a not-certified status
 * event. Each event gets the workflow task name through TabHandlerHelper.setTaskWorkflow before it
 * is enqueued. getEventsGeneratedFromTab lists the event names and includes the provisioning ones
 * only when provisioning is enabled.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.events.CertificationNonCertifiedActionCompletedNotificationEvent;
import com.talbevel.ims.events.CertificationNonCertifiedActionPendingNotificationEvent;
import com.talbevel.ims.events.CertificationStatusNotCertifiedEvent;
import com.talbevel.ims.events.DisableUserEvent;
import com.talbevel.ims.events.RemoveGrantorOnAccessRoleEvent;
import com.talbevel.ims.events.RemoveGrantorOnAdminRoleEvent;
import com.talbevel.ims.events.RemoveGrantorOnProvisioningRoleEvent;
import com.talbevel.ims.events.RevokeAccessRoleEvent;
import com.talbevel.ims.events.RevokeAdminRoleEvent;
import com.talbevel.ims.events.RevokeProvisioningRoleEvent;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.CertificationActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Enumeration;
import java.util.Vector;

public class EndCertificationProcessTabHandler extends CertificationProcessTabHandlerBase
{
    
    private static final long serialVersionUID = -1506243739066055994L;
    
    /**
     * Configuration key whose value is parsed by CertificationActionType.fromString to choose the
     * action.
     */
    public static final String NONCERTIFIED_ACTION_TYPE = "nonCertifiedActionType";

    /**
     * Set by initialize and read by generateEvents; until initialize runs it stays false, and
     * provisioning roles are then skipped.
     */
    private boolean provisioningEnabled = false;
    /**
    * Initialize method for Java TabHandlers
    * <p>
    * The initialize method is passed a TabHandlerContext object, which gives access to the state of
    * the current task. Also records whether provisioning is enabled in the environment.
    * @throws     Exception
    * @param      context    The TabHandlerContext object
    */
    public void initialize(TabHandlerContext context) throws Exception
    {
        // The base class is initialized before the provisioning flag is read from the environment
        // settings.
        super.initialize(context);
        provisioningEnabled = context.getImsEnvironment().getEnvironmentSettingsProvider().
        		getProvisioningDefinition().isEnabled();
    }
    
    /**
     * Method to generate the secondary events when this tab is submitted. For every user the
     * configured non-certification action is carried out, surrounded by the pending and completed
     * notification events, followed by a not-certified status event.
     *
     * @throws Exception
     */
    public void generateEvents() throws Exception
    {
        TheContainer.logDebugMessage( "In tag " + this._tagName + " generate events");
        
        //Empty enumeration of attributes used when looking up each user's organization
        Vector attributes = new Vector();
        // The empty enumeration is passed to getOrg when building each disable-user event.
        Enumeration empty = attributes.elements();
        // An absent key is not caught here, so the getString exception propagates out of
        // generateEvents before any event is enqueued.
        CertificationActionType actionType = CertificationActionType.fromString(this._configProperties.getString(NONCERTIFIED_ACTION_TYPE));
        Vector addedResources = this.getResources();
        // Declared outside the loop and reassigned on each pass.
        User user = null;
        for (int i = 0; i < addedResources.size(); i++)
        {
            user = (User) addedResources.elementAt(i);
            // register event for <CertificationNonCertifiedActionPendingNotificationEvent>
            CertificationNonCertifiedActionPendingNotificationEvent actionpending = new CertificationNonCertifiedActionPendingNotificationEvent(_taskSession, user, actionType);
            TheContainer.logDebugMessage( "Enqueing event " + actionpending.getEventName() + " for object " + user.getUniqueName());
            TabHandlerHelper.setTaskWorkflow(actionpending, this._configProperties);
            // The pending notification is enqueued before any action event, so for each user the
            // order is: pending, action events, completed, status.
            _taskSession.enqueueSecondaryEvent(actionpending);
            //generate disable  account event.
            if (actionType == CertificationActionType.SUSPENDUSER) {
                TheContainer.logDebugMessage( "EndCertificationProcess: non-certification action is  " + actionType.getDisplayValue() + " for object " + user.getUniqueName());
                // disable users here
                DisableUserEvent disableuser = new DisableUserEvent(_taskSession, user, user.getOrg(empty));
                TheContainer.logDebugMessage( "Enqueing event " + disableuser.getEventName() + " for object " + user.getUniqueName());
                TabHandlerHelper.setTaskWorkflow(disableuser, this._configProperties);
                _taskSession.enqueueSecondaryEvent(disableuser);
            }
            // revoke access, admin and provisioning roles
            if ((actionType == CertificationActionType.REVOKEROLERIGHTS)) 
            {
                TheContainer.logDebugMessage( "EndCertificationProcess: non-certification action is  " + actionType.getDisplayValue() + " for object " + user.getUniqueName());
                // removeAccount only affects the provisioning-role revocation events; the access
                // and admin branches of revokeRoles ignore it.
                revokeRoles(user, ObjectType.ACCESS_ROLE, false);
               
                revokeRoles(user, ObjectType.ADMIN_ROLE, false);
               
                // Provisioning roles are revoked only when provisioning was enabled at initialize.
                if(provisioningEnabled)
                    revokeRoles(user, ObjectType.PROVISIONING_ROLE, false);
              
            } 
            //revoke role and remove accounts
            if (actionType == CertificationActionType.REVOKEROLESRIGHTSANDREMOVEACCOUNTS) 
            {
                TheContainer.logDebugMessage( "EndCertificationProcess: non-certification action is  " + actionType.getDisplayValue() + " for object " + user.getUniqueName());
                // The same revocations as above, but true is passed through to each
                // RevokeProvisioningRoleEvent.
                revokeRoles(user, ObjectType.ACCESS_ROLE, true);
              
                revokeRoles(user, ObjectType.ADMIN_ROLE, true);
                
                if(provisioningEnabled)
                    revokeRoles(user, ObjectType.PROVISIONING_ROLE, true);
               
            }
          
            // generate <CertificationNonCertifiedActionCompletedNotificationEvent>
            CertificationNonCertifiedActionCompletedNotificationEvent actioncompleted = new CertificationNonCertifiedActionCompletedNotificationEvent(_taskSession, user, actionType);
            TheContainer.logDebugMessage( "Enqueing event " + actioncompleted.getEventName() + " for object " + user.getUniqueName());
            TabHandlerHelper.setTaskWorkflow(actioncompleted, this._configProperties);
            _taskSession.enqueueSecondaryEvent(actioncompleted);
            // generate <CertificationStatusNotCertifiedEvent>
            CertificationStatusNotCertifiedEvent notcertified = new CertificationStatusNotCertifiedEvent(_taskSession, user);
            TheContainer.logDebugMessage( "Enqueing event " + notcertified.getEventName() + " for object " + user.getUniqueName());
            TabHandlerHelper.setTaskWorkflow(notcertified, this._configProperties);
            _taskSession.enqueueSecondaryEvent(notcertified);           
        }
    }

    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception
    {
    	// The flag is read from mdcontext rather than from the field, so the list does not depend
    	// on initialize having run.
    	boolean provisioningEnabled = mdcontext.getImsEnvironment().
		getEnvironmentSettingsProvider().getProvisioningDefinition().isEnabled();
    	
        //Names of the events which this tab may generate
        Vector results = new Vector();
        results.add("DisableUserEvent");
        results.add("RevokeAccessRoleEvent");
        results.add("RemoveGrantorOnAccessRoleEvent");
        results.add("RevokeAdminRoleEvent");
        results.add("RemoveGrantorOnAdminRoleEvent");
        // Kept in step with generateEvents, which enqueues provisioning events only under the same
        // setting.
        if(provisioningEnabled)
        {
        	results.add("RevokeProvisioningRoleEvent");
        	results.add("RemoveGrantorOnProvisioningRoleEvent");
        }
        results.add("CertificationNonCertifiedActionPendingNotificationEvent");
        results.add("CertificationNonCertifiedActionCompletedNotificationEvent");
        results.add("CertificationStatusNotCertifiedEvent");
        return results;
    }
    
    /**
     * For the given role type, member roles get a revoke event and administered roles get a
     * remove-grantor event. For example, a user who is a member of two access roles and
     * administers one gets three events. Role types other than the three checked enqueue nothing.
     */
    private void revokeRoles(User user, ObjectType roleType, boolean removeAccount) throws Exception{
        Role role = null;
        if (roleType == ObjectType.ACCESS_ROLE) {
            //member rights collector
          Vector accessrolesMember = user.getAccessRolesMember();          
          for (int i = 0; i < accessrolesMember.size(); i++)  {
              role = (Role) accessrolesMember.elementAt(i);
              RevokeAccessRoleEvent revokeevent = new RevokeAccessRoleEvent(_taskSession,  user , role);
              TheContainer.logDebugMessage( "Enqueing event " + revokeevent.getEventName() + " for user " + user.getUniqueName() + " and role " + role.getFriendlyName());
              TabHandlerHelper.setTaskWorkflow(revokeevent, this._configProperties);
              _taskSession.enqueueSecondaryEvent(revokeevent);
          }
          
          //admin rights collector
          Vector  accessrolesAdmin = user.getAccessRolesAdministator();
          for (int i = 0; i < accessrolesAdmin.size(); i++)  {
              role = (Role) accessrolesAdmin.elementAt(i);
              RemoveGrantorOnAccessRoleEvent revokeevent = new RemoveGrantorOnAccessRoleEvent(_taskSession,  user , role);
              TheContainer.logDebugMessage( "Enqueing event " + revokeevent.getEventName() + " for user " + user.getUniqueName() + " and role " + role.getFriendlyName());
              TabHandlerHelper.setTaskWorkflow(revokeevent, this._configProperties);
              _taskSession.enqueueSecondaryEvent(revokeevent);
          }
        } else if (roleType == ObjectType.ADMIN_ROLE) {
        	  //member rights collector
          Vector adminrolesMember = user.getAdminRolesMember();            
          for (int i = 0; i < adminrolesMember.size(); i++)  {
                  role = (Role) adminrolesMember.elementAt(i);
                  RevokeAdminRoleEvent revokeevent = new RevokeAdminRoleEvent(_taskSession,  user , role);
                  TheContainer.logDebugMessage( "Enqueing event " + revokeevent.getEventName() + " for user " + user.getUniqueName() + " and role " + role.getFriendlyName());
                  TabHandlerHelper.setTaskWorkflow(revokeevent, this._configProperties);
                  _taskSession.enqueueSecondaryEvent(revokeevent);
          }
          
          //admin rights collector
          Vector  adminrolesAdmin = user.getAdminRolesAdministrator();
          for (int i = 0; i < adminrolesAdmin.size(); i++)  {
                  role = (Role) adminrolesAdmin.elementAt(i);
                  RemoveGrantorOnAdminRoleEvent revokeevent = new RemoveGrantorOnAdminRoleEvent(_taskSession,  user , role);
                  TheContainer.logDebugMessage( "Enqueing event " + revokeevent.getEventName() + " for user " + user.getUniqueName() + " and role " + role.getFriendlyName());
                  TabHandlerHelper.setTaskWorkflow(revokeevent, this._configProperties);
                  _taskSession.enqueueSecondaryEvent(revokeevent);
          }
        } else if (roleType == ObjectType.PROVISIONING_ROLE) {
        	//member rights collector
            Vector provisioningrolesMember = user.getProvisioningRolesMember();         
        	for (int i = 0; i < provisioningrolesMember.size(); i++) 
            {
                // Member entries are cast to ProvisioningRole because RevokeProvisioningRoleEvent
                // takes one together with removeAccount; administered entries below stay plain
                // Role.
                ProvisioningRole provRole = (ProvisioningRole) provisioningrolesMember.elementAt(i);
                RevokeProvisioningRoleEvent revokeevent = new RevokeProvisioningRoleEvent(_taskSession,  user , provRole,removeAccount);
                TheContainer.logDebugMessage( "Enqueing event " + revokeevent.getEventName() + " for user " + user.getUniqueName() + " and role " + provRole.getFriendlyName());
                TabHandlerHelper.setTaskWorkflow(revokeevent, this._configProperties);
                _taskSession.enqueueSecondaryEvent(revokeevent);
        	}
        	
            //admin rights collector
        	Vector  provisioningrolesAdmin = user.getProvisioningRolesAdministrator();  
            for (int i = 0; i < provisioningrolesAdmin.size(); i++)  {
                    role = (Role) provisioningrolesAdmin.elementAt(i);
                    RemoveGrantorOnProvisioningRoleEvent revokeevent = new RemoveGrantorOnProvisioningRoleEvent(_taskSession,  user , role);
                    TheContainer.logDebugMessage( "Enqueing event " + revokeevent.getEventName() + " for user " + user.getUniqueName() + " and role " + role.getFriendlyName());
                    TabHandlerHelper.setTaskWorkflow(revokeevent, this._configProperties);
                    _taskSession.enqueueSecondaryEvent(revokeevent);
            }
        }
    }
      
}
