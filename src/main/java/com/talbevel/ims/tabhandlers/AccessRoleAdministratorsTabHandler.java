package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.events.AddGrantorOnAccessRoleEvent;
import com.talbevel.ims.events.RemoveGrantorOnAccessRoleEvent;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ScopeSecurityType;
import com.talbevel.llsdk6.imsapi.utility.ProposedChangesCollection;
import com.talbevel.llsdk6.imsapi.utility.TSContext;

import java.util.Vector;

/**
 * Tab that grants and revokes administrator rights on the access role that is the task subject.
 */
public class AccessRoleAdministratorsTabHandler extends RolesRelationshipTabHandlerBase 
{
    private static final long serialVersionUID = 7944800170628626930L;
	protected String  resourceParamName = "AccessRoleAdmins";
    public static final String  NAME			= "UniqueName";
    public static final String  UID				= "UID";
    public static final String  HIDE			= "Hide";

    private Vector _currentAdmins = null;
	
	public AccessRoleAdministratorsTabHandler()
	{
		super("", "AccessRoleAdmins");
		// Set after the parent constructor so this handler is treated as the administrators side
		// of the shared base.
		_adminsTab = true;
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
                ((SearchHandler)screenHandler).setSecurity(UserSearchHandler.ACCESSROLEADMINS_TABHANDLER);
            else
	        ((SearchHandler)screenHandler).setSecurity(SecurityObject.INSCOPE);
        }
        return screenHandler;
    }
    
    
    /**
     * True only when the assignment collection is present, has properties, and lists at least one
     * new admin assignment or revocation.
     */
    public boolean hasPendingChanges() 
    {
        boolean hasMemberAssigned = false;
        boolean hasMemberRemoved = false;
        boolean hasChanged = false;
       
        // check to see if anyone is assigned to role
        if (_assignmentCollection != null && !_assignmentCollection.getProperties().isEmpty()) 
        {
            Vector memberList = _assignmentCollection.getNewAdminAssignments();
            // admins were assigned to this role
            if(memberList.isEmpty()==false)
	     	  hasMemberAssigned = true;
             
            Vector revokeList = _assignmentCollection.getNewAdminRevocations();
            // admins were removed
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
       * Assignments are processed before revocations. For every user, one secondary event is
       * queued and one proposed change is recorded.
       */
      public void generateEvents() throws Exception
     {
        TheContainer.logDebugMessage("AccessRoleAdministratorsTabHandler: generateEvents",
                                     "tasktrack.tmt");
                                     
        // A null or empty assignment collection only logs; no events are queued.
        if (_assignmentCollection != null && 
			  !_assignmentCollection.getProperties().isEmpty()) 
        {
            TSContext taskSession = _taskSession.getTSContext();
            ProposedChangesCollection pCollection = 
			         taskSession.getProposedChangesCollection();
   
   	        // get the access role that the admins are being associated with
            AccessRole assocRole = (AccessRole)_taskSession.getSubject();
   	                     
            // get the users which are being made admins of this access role  
            Vector assignedResources = _assignmentCollection.getNewAdminAssignments();
            // assign each of the users to be admins of this role
            for (int i=0; i < assignedResources.size(); i++) 
            {
   	           User grantor = (User)assignedResources.elementAt(i);
   	           TheContainer.logDebugMessage("AccessRoleAdministrators: generatingEvents " + 
                            "user: " + grantor.getUniqueName() + " is being ADDED as an admin " +
                            "for role " + assocRole.getFriendlyName(), "tasktrack.tmt"); 
	     	              			   	           
				
				    AddGrantorOnAccessRoleEvent addGrantor = new AddGrantorOnAccessRoleEvent(_taskSession, grantor,assocRole);
				    // Check for workflow
				    TabHandlerHelper.setTaskWorkflow(addGrantor, _configProperties);
				    // The event and the proposed-changes entry are made together for each user, so
				    // both reflect the same set.
				    _taskSession.enqueueSecondaryEvent(addGrantor);
				    pCollection.assignAccessRoleAdministrator(grantor, assocRole);
	     }
             
          // get the users that have had their admin rights revoked for this access role
          Vector revokedResources = _assignmentCollection.getNewAdminRevocations();
          // revoke each of the users admin rights for this access role
          for (int i=0; i < revokedResources.size(); i++) 
          {
             User grantor = (User)revokedResources.elementAt(i);
             TheContainer.logDebugMessage("AccessRoleAdministrators: generatingEvents "  + 
                          "user: " + grantor.getUniqueName() + " is being REMOVED as an " + 
                          "admin for role " + assocRole.getFriendlyName(), "tasktrack.tmt"); 
	     	              			   	           
				
               // Mirrors the assignment loop, using the revoke event and
               // revokeAccessRoleAdministrator.
               RemoveGrantorOnAccessRoleEvent removeGrantor = new RemoveGrantorOnAccessRoleEvent(_taskSession, grantor, assocRole);
               // Check for workflow
               TabHandlerHelper.setTaskWorkflow(removeGrantor, _configProperties);
               _taskSession.enqueueSecondaryEvent(removeGrantor);
			   pCollection.revokeAccessRoleAdministrator(grantor, assocRole);
           }
       }
       else
       {
          TheContainer.logDebugMessage("AccessRoleAdministrators:generateEvents" +
                  " - Assignments empty, No events generated.", "tasktrack.tmt");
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
      
      TheContainer.logDebugMessage("AccessRolesAdministratorTabHandler:getEventsGeneratedFromTab "        
                     ,"tasktrack.tmt");
                 
      Vector results = new Vector();  
      ActionType action = mdcontext.getTask().getActionType();      
      
      if (action != ActionType.VIEW) {
        // Decide on event names and types from which objects and task
        results.add("AddGrantorOnAccessRoleEvent");
        results.add("RemoveGrantorOnAccessRoleEvent");
      
        TheContainer.logDebugMessage("AccessRolesAdministratorsTabHandler:getEventsGeneratedFromTab " +
                                         "returning " + results.size() + "events:   "    
                     ,"tasktrack.tmt");    
      
      }
      return results;
    } 
}
