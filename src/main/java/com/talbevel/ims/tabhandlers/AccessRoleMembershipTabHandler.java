package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.events.AssignAccessRoleEvent;
import com.talbevel.ims.events.RevokeAccessRoleEvent;
import com.talbevel.ims.exception.SubjectNotSetException;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ScopeSecurityType;
import com.talbevel.llsdk6.imsapi.utility.ProposedChangesCollection;
import com.talbevel.llsdk6.imsapi.utility.TSContext;

import java.util.Vector;

/**
 * Tab that assigns users to, and revokes users from, the access role that is the task subject.
 */
public class AccessRoleMembershipTabHandler extends RolesRelationshipTabHandlerBase {

    private static final long serialVersionUID = 3444713845052889655L;

    // Property names

    public static final String HIDE        		= "Hide";
    
    private Vector _currentMembers = null;
    
    
    public AccessRoleMembershipTabHandler() {
      super("AccessRoleMembers", "");
      _currentMembers = null;
      // Set after the parent constructor so this handler is treated as the members side of the
      // shared base.
      _membersTab = true;
    }
    
    /**
     * Gets the relevant screen handler for the tab based on the UI context.
     *
     * @param   configPropName  The name of the screen (e.g. "AssignScreen")
     * @return  The relevant ScreenHandler object.
     * @exception Exception 
     */
    public ScreenHandler getScreenHandler(String configPropName)
        throws Exception
    {
   	    ScreenHandler screenHandler = super.getScreenHandler(configPropName);
        if ((screenHandler instanceof SearchHandler) && ("SearchScreen".equals(configPropName)))
        {
	        if ((_taskSession.getTask().getScopeSecurityType() != ScopeSecurityType.ALL_OBJECTS_INSCOPE) &&
                (_taskSession.getTask().getScopeSecurityType() != ScopeSecurityType.ROLES_OWNER_OF))
                ((SearchHandler)screenHandler).setSecurity(UserSearchHandler.ACCESSROLEMEMBERS_TABHANDLER);
            else
	        ((SearchHandler)screenHandler).setSecurity(SecurityObject.INSCOPE);
        }
        return screenHandler;
    }
    
    
    /**
	 * Answer with a true value if members have been assigned to or
	 * removed from the role.
	 *
	 * @return a boolean described above
	 */
	 public boolean hasPendingChanges() 
     {
        boolean hasMemberAssigned = false;
        boolean hasMemberRemoved = false;
        boolean hasChanged = false;
       
        // check to see if anyone is assigned to role
        if (_assignmentCollection != null && 
			!_assignmentCollection.getProperties().isEmpty()) 
        {
            Vector memberList = _assignmentCollection.getNewMembershipAssignments();
            // members were assigned to this role
            if(memberList.isEmpty()==false)
	     	  hasMemberAssigned = true;
             
            Vector revokeList = _assignmentCollection.getNewMemberRevocations();
            // members were removed
            if(revokeList.isEmpty()==false)
               hasMemberRemoved = true;
            
            if(hasMemberAssigned ||  hasMemberRemoved )
            {
               hasChanged = true;
            }									
            return hasChanged; 
       }
         
       // if no changes detected return false
       return false;
    }
    
     /**
      * A null or empty assignment collection only logs and queues nothing. Otherwise, assignments
      * are processed before revocations.
      */
     public void generateEvents() throws Exception
     {
        TheContainer.logDebugMessage("AccessRoleMembershipTabHandler:generateEvents",
                                     "tasktrack.tmt");
                                     
        if (_assignmentCollection != null && 
			  !_assignmentCollection.getProperties().isEmpty()) 
        {
            // get the access role that the members are being associated with
            AccessRole assocRole = (AccessRole)_taskSession.getSubject();
            
            // A missing subject stops event generation with SubjectNotSetException, named after
            // the task's friendly name, before any event is queued.
            if (assocRole == null) {
                TheContainer.logDebugMessage("AccessRoleMembershipTabHandler:generateEvents " +
                    "- The subject (access role) has not been set throwing exception",
                                             "tasktrack.tmt");
                throw new SubjectNotSetException(_taskSession.getTSContext().getTask().getFriendlyName());
            }
              
            TSContext taskSession = _taskSession.getTSContext();
            ProposedChangesCollection pCollection = 
                taskSession.getProposedChangesCollection();
   	                     
            Vector assignedResources = _assignmentCollection.getNewMembershipAssignments();
            
            // An empty assignment list is only logged; revocations are still processed below.
            if(assignedResources.size()==0) {
                TheContainer.logDebugMessage("AccessRoleMembershipTabHandler:generateEvents " +
                    "- no users have been assigned to the role " + assocRole.getFriendlyName(),
                                             "tasktrack.tmt");
            }         
        
            
            // assign each of the users to this role
            for (int i=0; i < assignedResources.size(); i++) {
                
                User user = (User)assignedResources.elementAt(i);
                TheContainer.logDebugMessage("AccessRoleMembershipTabHandler:generateEvents - " +
                    "User " + user.getUniqueName() + " is being ASSIGNED role " + 
                    assocRole.getFriendlyName());
                                             
                // One secondary event per user. It is queued and recorded in the proposed changes
                // together.
                AssignAccessRoleEvent assignEvent = new AssignAccessRoleEvent(_taskSession, user, assocRole);
				
                // Workflow settings from the tab configuration are attached before the event is
                // queued.
                TabHandlerHelper.setTaskWorkflow(assignEvent, _configProperties);

                _taskSession.enqueueSecondaryEvent(assignEvent);
                pCollection.assignAccessRoleMember(user, assocRole);		
            }
         
             // get the users that have had their membership revoked for this role
             Vector revokedResources = _assignmentCollection.getNewMemberRevocations();
                 
             // An empty revocation list is only logged.
             if (revokedResources.size() == 0) {
                 TheContainer.logDebugMessage("AccessRoleMembershipTabHandler:generateEvents - " +
                     "no users have been removed from the role " + assocRole.getFriendlyName(),
                                              "tasktrack.tmt");
             }

            // revoke each of the users membership in this role
            for (int i=0; i < revokedResources.size(); i++) {
                
                User user = (User)revokedResources.elementAt(i);
                TheContainer.logDebugMessage("AccessRoleMembershipTabHandler:generateEvents - " +
                    "User " + user.getUniqueName() + " is being REMOVED from role " + 
                    assocRole.getFriendlyName());
					
                // Mirrors the assignment loop, using the revoke event and revokeAccessRoleMember.
                RevokeAccessRoleEvent revokeEvent = 
                    new RevokeAccessRoleEvent(_taskSession, user, assocRole);

                TabHandlerHelper.setTaskWorkflow(revokeEvent, _configProperties);
                _taskSession.enqueueSecondaryEvent(revokeEvent);
                pCollection.revokeAccessRoleMember(user, assocRole);		
            }
        }
        else {
            TheContainer.logDebugMessage("AccessRoleMembershipTabHandler:generateEvents " +
                "- Assignments empty, No events generated.", "tasktrack.tmt");
        }      
    }
    
     /**
     * Answer with a vector of event names that can possibly be generated during the
     * evolution of the task.
     *
     * @param mdcontext tab handlerdata context for the hosting task
     * @return a vector of event names
    */
     public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) 
     throws Exception
     {
      TheContainer.logDebugMessage("AccessRoleMembershipTabHandler:getEventsGeneratedFromTab",
                                   "tasktrack.tmt");
        
      Vector results = new Vector();            
      ActionType action = mdcontext.getTask().getActionType();
      
      if (action != ActionType.VIEW) {
        
        // Decide on event names and types from which objects and task
        results.add("AssignAccessRoleEvent");
        results.add("RevokeAccessRoleEvent");      
      }
      
      TheContainer.logDebugMessage("AccessRoleMembershipTabHandler:getEventsGeneratedFromTab " +
                                   "returning " + results.size() + " events",
                                   "tasktrack.tmt");    
      
      return results;
    } 
}
