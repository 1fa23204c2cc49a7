/*
 * Backs a tab where an administrator changes which admin roles a user subject is a member of and
 * which admin roles that user administers. getCurrentValues builds an AssignmentCollection once
 * and caches it in _roleAssignments. It fills the collection from the subject's current roles and
 * from the roles the acting administrator may manage. securityValidate, hasPendingChanges and
 * generateEvents later read the new assignments and revocations from that same cached collection,
 * so while it is null or has no properties they only log or return false. Security failures are
 * recorded as error objects on the task session instead of being thrown, and isVisible decides
 * from config flags and role counts whether the tab appears.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.AddGrantorOnAdminRoleEvent;
import com.talbevel.ims.events.AssignAdminRoleEvent;
import com.talbevel.ims.events.RemoveGrantorOnAdminRoleEvent;
import com.talbevel.ims.events.RevokeAdminRoleEvent;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.InvalidActionException;
import com.talbevel.ims.exception.SubjectNotSetException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.AdminRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.utility.ProposedChangesCollection;

import java.util.HashMap;
import java.util.Vector;

public class UserAdminRolesRelationshipTabHandler extends RelationshipTabHandlerBase {
    private static final long serialVersionUID = 5181642659203373562L;
    /**
     * Subject's current admin role memberships, read by getCurrentValues only when members are
     * managed and the task is not a create or self-create; otherwise stays null.
     */
    private Vector _rolesAdminHas = null;
    /**
     * Admin roles the subject already administers, read under the same conditions as
     * _rolesAdminHas but gated by _manageAdmins.
     */
    private Vector _rolesAdminCanAssign = null;
    /**
     * Built by the first getCurrentValues call and returned unchanged by later calls; null means
     * nothing has been computed, which turns validation and event generation into logging-only
     * paths.
     */
    private AssignmentCollection _roleAssignments = null;

    public UserAdminRolesRelationshipTabHandler() {
        super("UserMemberAdminRoles", "UserAdminAdminRoles");
    }

    /**
     * Adjusts only a SearchHandler built for the "SearchScreen" property, giving it the
     * USERADMINROLES security setting; every other handler is returned exactly as the base class
     * produced it.
     */
    @Override
    public ScreenHandler getScreenHandler(String configPropName) throws Exception {
        ScreenHandler screenHandler = super.getScreenHandler(configPropName);
        if (screenHandler instanceof SearchHandler) {
            if ("SearchScreen".equals(configPropName)) {
               ((SearchHandler)screenHandler).setSecurity(AdminRoleSearchHandler.USERADMINROLES);
            }
        }
        return screenHandler;
    }

    /**
     * Runs four checks in a fixed order: new memberships, membership revocations, new admin
     * rights, admin revocations. A failure adds a TaskErrorObject at the SECURITYVALIDATE step,
     * code 4067 for membership and 4068 for admin rights, and the method keeps going, so one call
     * can report several failures together.
     */
    @Override
    public void securityValidate() throws Exception {
        TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:securityValidate", "tasktrack.tmt");
        // A null collection, or one with empty properties, means getCurrentValues never ran or
        // nothing was recorded, so no check is made.
        if (_roleAssignments != null && !_roleAssignments.getProperties().isEmpty()){
            Vector membership = _roleAssignments.getNewMembershipAssignments();
            // Fetched once and used by both grant checks below; the revocation checks use the
            // admin role provider instead.
            SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
       
            if (membership.size() == 0) {
                TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:securityValidate - no users are being added as members - no membership security check being performed", "tasktrack.tmt");
            } else {              
                // The whole vector is checked in one call, so a refusal adds exactly one 4067
                // error however many roles are being assigned.
                boolean canAssignMembership = sp.canAdminMakePrimaryObjectMemberOfRoles(_taskSession.getTSContext(), membership);                
                if (canAssignMembership) {
                    TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:securityValidate SecurityCheck PASSED for UserAdminRoleMembership - membership", "tasktrack.tmt");   
                }
                else {
                   TheContainer.logErrorMessage("UserAdminRolesRelationshipTabHandler:securityValidate - The security check FAILED for Assigning Role Membership");
                   Object[] param = new Object[0];
                   TaskErrorObject taskError = new TaskErrorObject("4067", param, "", ProcessStep.SECURITYVALIDATE, ErrorLevel.ERROR, _tagName);
                   _taskSession.addErrorObject(taskError);                    
                }
            }
            // The membership variable is reused here to hold revocations, not the assignments
            // checked above.
            membership = _roleAssignments.getNewMemberRevocations();
            // Provider and role list stay null unless a revocation needs them, so a validation
            // with no revocations never contacts the admin role provider.
            AdminRoleProvider ap = null;
            Vector adminRoles = null;
            if (membership.size() > 0) {
                ap = InternalServiceAccessor.getAdminRoleProvider(_taskSession.getIMSEnvironment()); 
                adminRoles = ap.getAdminRolesAdminCanManageMembers(_taskSession.getTSContext());
                for (int i=0; i<membership.size(); i++) {
                    AdminRole role = (AdminRole)membership.elementAt(i);
                    // Each revoked role is matched against the administrator's manageable-members
                    // list via contains, and each unmatched role adds its own error; revoking
                    // three such roles adds three 4067 errors.
                    if (!adminRoles.contains(role)) {                   
                        TheContainer.logErrorMessage("UserAdminRolesRelationshipTabHandler:securityValidate - The security check FAILED for Revoking Role Membership");
                        Object[] param = new Object[0];
                        TaskErrorObject taskError = new TaskErrorObject("4067", param, "", ProcessStep.SECURITYVALIDATE, ErrorLevel.ERROR, _tagName);
                        _taskSession.addErrorObject(taskError);                    
                    }
                }             
            }
            else {
                TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:securityValidate - no users are being revoked as members - no membership security check being performed", "tasktrack.tmt");
            }


            Vector admins = _roleAssignments.getNewAdminAssignments();
            if (admins.size() == 0) {
                TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:securityValidate - no users are being added as admins - no security check is being performed for admins", "tasktrack.tmt");                
            } else {
                // Like the membership grant check, this is one call for the whole vector and
                // yields at most one 4068 error.
                boolean canAssignAdmins = sp.canAdminMakePrimaryObjectAdministratorOfRoles(_taskSession.getTSContext(), admins);
                if (canAssignAdmins) {
                    TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:securityValidate - SecurityCheck PASSED for canAdminMakeUsersRoleAdministrators - admins", "tasktrack.tmt");   
                }
                else {                    
                    TheContainer.logErrorMessage("UserAdminRolesRelationshipTabHandler:securityValidate - The security check FAILED for Assigning Role Admin Rights", "tasktrack.tmt");                    
                    Object[] param = new Object[0];
                    TaskErrorObject taskError = new TaskErrorObject("4068", param, "", ProcessStep.SECURITYVALIDATE, ErrorLevel.ERROR, _tagName);
                    _taskSession.addErrorObject(taskError);                       
                }
            }
            admins = _roleAssignments.getNewAdminRevocations();
            if (admins.size() > 0) {
                // Reuses the provider if the membership revocation branch already fetched it.
                if (ap == null) {
                    ap = InternalServiceAccessor.getAdminRoleProvider(_taskSession.getIMSEnvironment());
                }
                // Overwrites adminRoles with the list of roles whose admins this administrator can
                // manage; the membership list from above is no longer needed.
                adminRoles = ap.getAdminRolesAdminCanManageAdmin(_taskSession.getTSContext());
                for (int i=0; i<admins.size(); i++) {
                    AdminRole role = (AdminRole)admins.elementAt(i);
                    if (!adminRoles.contains(role)) {                   
                        TheContainer.logErrorMessage("UserAdminRolesRelationshipTabHandler:securityValidate - The security check FAILED for Revoking Role Admin");
                        Object[] param = new Object[0];
                        TaskErrorObject taskError = new TaskErrorObject("4068", param, "", ProcessStep.SECURITYVALIDATE, ErrorLevel.ERROR, _tagName);
                        _taskSession.addErrorObject(taskError);                                            
                     }
                } 
            }
            else {
                TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:securityValidate - no users are being revoked as admins - no security check is being performed for admins", "tasktrack.tmt");                
            }
        }  
        else {
            TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:securityValidate - Assignments empty, nothing to validate.", "tasktrack.tmt");            
        }
    }
    
    /**
     * Reports true as soon as any of the four change lists is non-empty, checked in the same order
     * securityValidate uses; a null or property-less collection always reports no changes.
     */
    @Override
    public boolean hasPendingChanges() {
        if (_roleAssignments != null && !_roleAssignments.getProperties().isEmpty()) {
            if (!_roleAssignments.getNewMembershipAssignments().isEmpty()) {
                return true;
            }            
            if (!_roleAssignments.getNewMemberRevocations().isEmpty()) {
                return true;
            }            
            if (!_roleAssignments.getNewAdminAssignments().isEmpty()) {
                return true;
            }            
            if (!_roleAssignments.getNewAdminRevocations().isEmpty()) {
                return true;
            }            
        }
        return false;
    }

    /**
     * Turns each recorded change into one secondary event on the task session and mirrors it in
     * the context's proposed changes collection. Changes are handled in the order membership
     * assignments, membership revocations, admin assignments, admin revocations. For example, two
     * new memberships plus one admin revocation enqueue an AssignAdminRoleEvent twice and a
     * RemoveGrantorOnAdminRoleEvent once.
     */
    @Override
    public void generateEvents() throws Exception {
      TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:generateEvents", "tasktrack.tmt");        
      // Fetched before the emptiness check but only used inside it.
      ProposedChangesCollection proposedChangesCollection = _taskSession.getTSContext().getProposedChangesCollection();
      if (_roleAssignments != null && !_roleAssignments.getProperties().isEmpty()){
          // The subject must be a User; a missing subject with pending data aborts the whole
          // method before any event is queued.
          User user = (User)_taskSession.getSubject();                
          if (user == null) {
              TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:generateEvents, user has not been set - throwing subject not set exception", "tasktrack.tmt");              
              throw new SubjectNotSetException(_taskSession.getTSContext().getTask().getFriendlyName());
          }
          Vector assignedResources = _roleAssignments.getNewMembershipAssignments();
          if (assignedResources.size() == 0) {
             TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:generateEvents - there are no role membership assignments", "tasktrack.tmt");             
          }
          for (int i=0; i < assignedResources.size(); i++) {
              AdminRole role = (AdminRole)assignedResources.elementAt(i);
              TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:generateEvents - assigning role " + role.getFriendlyName() + 
                                   " to user " + user.getUniqueName(), "tasktrack.tmt");
              AssignAdminRoleEvent assignAdmin = new AssignAdminRoleEvent(_taskSession, user, role);
              // Applies the tab's workflow settings from _configProperties to each event before it
              // is enqueued, and the same step repeats for the other three event types.
              TabHandlerHelper.setTaskWorkflow(assignAdmin,_configProperties);
              _taskSession.enqueueSecondaryEvent(assignAdmin);
              // The proposed change is recorded alongside the queued event, so both stay in step
              // role by role.
              proposedChangesCollection.assignAdminRoleMember(user, role);
          }
          
          Vector revokedResources = _roleAssignments.getNewMemberRevocations();
          if (revokedResources.size() == 0) {
              TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:generateEvents - there are no role membership removals", "tasktrack.tmt");              
          }
          for (int i=0; i < revokedResources.size(); i++) {
              AdminRole role = (AdminRole)revokedResources.elementAt(i);
              TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:generateEvents - revoking role " + role.getFriendlyName() + 
                                   " to user " + user.getUniqueName(), "tasktrack.tmt");
              RevokeAdminRoleEvent revokeAdmin = new RevokeAdminRoleEvent(_taskSession, user, role);
              TabHandlerHelper.setTaskWorkflow(revokeAdmin,_configProperties);
              _taskSession.enqueueSecondaryEvent(revokeAdmin);
              proposedChangesCollection.revokeAdminRoleMember(user, role);
          }
          
          Vector assignAdmin = _roleAssignments.getNewAdminAssignments();
          if (assignAdmin.size() == 0) {
              TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:generateEvents - there are no role admins assignments", "tasktrack.tmt");              
          }
          for (int i=0; i < assignAdmin.size(); i++) {
              AdminRole role = (AdminRole)assignAdmin.elementAt(i);
              TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:generateEvents - assigning role admin " + role.getFriendlyName() + 
                                   " to user " + user.getUniqueName());
              AddGrantorOnAdminRoleEvent addAdmin = new AddGrantorOnAdminRoleEvent(_taskSession, user, role);
              TabHandlerHelper.setTaskWorkflow(addAdmin,_configProperties);
              _taskSession.enqueueSecondaryEvent(addAdmin);
              proposedChangesCollection.assignAdminRoleAdministrator(user, role);
          }
          
          Vector removeAdmins = _roleAssignments.getNewAdminRevocations();
          if (removeAdmins.size() == 0) {
              TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:generateEvents - there are no role admins removals", "tasktrack.tmt");              
          }
          for (int i=0; i < removeAdmins.size(); i++) {
              AdminRole role = (AdminRole)removeAdmins.elementAt(i);
              TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:generateEvents - revoking role admin " + role.getFriendlyName() + 
                                   " to user " + user.getUniqueName(), "tasktrack.tmt");
              RemoveGrantorOnAdminRoleEvent removeAdmin = new RemoveGrantorOnAdminRoleEvent(_taskSession, user, role);
              TabHandlerHelper.setTaskWorkflow(removeAdmin,_configProperties);
              _taskSession.enqueueSecondaryEvent(removeAdmin);
              proposedChangesCollection.revokeAdminRoleAdministrator(user, role);
          }                  
      }
      else {
          TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:generateEvents, Assignments empty. No events generated.", "tasktrack.tmt");         
      }           
    }    

    /**
     * Returns the cached collection on repeat calls, so changes made to it between calls survive.
     * A fresh build reads current memberships and admin rights only for sides this tab manages and
     * only outside create and self-create tasks. It then marks the roles the acting administrator
     * could grant and converts the result to logical form.
     */
    @Override
    public java.lang.Object getCurrentValues() throws Exception {
       TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:getCurrentValues", "tasktrack.tmt");
       if (_roleAssignments != null) {
          TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:getCurrentValues - Already calculated role assignments ... returning assignmnets");
          return _roleAssignments; 
       }       
       // Created before any branch, so even a create task gets a non-null collection back and
       // caches it.
       _roleAssignments = new AssignmentCollection();
        
       if (_manageMembers) {                     
           // Create and self-create tasks skip reading the subject's existing roles; only other
           // action types fetch them.
           if (_taskSession.getTask().getActionType() != ActionType.CREATE &&
               _taskSession.getTask().getActionType() != ActionType.SELFCREATE) {
               // get the current members
               _rolesAdminHas = ((User)_taskSession.getSubject()).getAdminRolesMember();                
               // The fetched list is handed to processMembership and then to updateCurrentMembers,
               // both against the same collection.
               TabHandlerHelper.processMembership(_rolesAdminHas, _roleAssignments);
               TabHandlerHelper.updateCurrentMembers(_rolesAdminHas, _roleAssignments);                
           }
           else {
               TheContainer.logDebugMessage("Not getting current values, since this is a create call ", "tasktrack.tmt");               
           }
       }
       else {
           TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:getCurrentValues - _manageMembers is false - not getting current values for membership", "tasktrack.tmt");           
       }
       if (_manageAdmins) {
           if (_taskSession.getTask().getActionType() != ActionType.CREATE &&
               _taskSession.getTask().getActionType() != ActionType.SELFCREATE) {           
               // get the current admins      
               _rolesAdminCanAssign = ((User)_taskSession.getSubject()).getAdminRolesAdministrator();               
               // Same two-step handling as for memberships, using the admin-side helpers and the
               // subject's administered roles.
               TabHandlerHelper.processAdmins(_rolesAdminCanAssign, _roleAssignments);                
               TabHandlerHelper.updateCurrentAdmins(_rolesAdminCanAssign, _roleAssignments);                
           }
           else {
               TheContainer.logDebugMessage("Not getting current values, since this is a create call ", "tasktrack.tmt");                              
           }
       }
       else {
           TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:getCurrentValues - _manageAdmins is false - not getting current values for admins", "tasktrack.tmt");                           
       }
              
       // Potential values are added after current ones and, as above, never for create or
       // self-create tasks, so a create task's collection gets nothing from this method before
       // conversion.
       if (_taskSession.getTask().getActionType() != ActionType.CREATE &&
           _taskSession.getTask().getActionType() != ActionType.SELFCREATE) {
           // now update the potential values
           if (_manageMembers) {                     
               updatePotentialValuesMembers();
           }
           if (_manageAdmins) {
               updatePotentialValuesAdmins();   
           }
       }       
       // Runs on every fresh build, including the create path where nothing else was added.
       convertPhysicalToLogical(_roleAssignments, _taskSession);
       return _roleAssignments;
    }

    /**
     * Marks every role whose members the acting administrator can manage as one the subject could
     * become a member of. An empty provider result only logs and leaves the collection unchanged.
     */
    private void updatePotentialValuesMembers() throws Exception {   
        TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:updatePotentialValuesMembers ", "tasktrack.tmt");                                  
        AdminRoleProvider ap = InternalServiceAccessor.getAdminRoleProvider(_taskSession.getIMSEnvironment()); 
        Vector roles = ap.getAdminRolesAdminCanManageMembers(_taskSession.getTSContext());
        if (roles.size() == 0) {
            TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:updatePotentialValuesMembers - the admin can not assign role membership to any role ", "tasktrack.tmt");                                          
        }
        for (int i=0; i < roles.size(); i++) {
            Role role = (Role)roles.elementAt(i);
            _roleAssignments.updateCanBeMember(role);  
        }
    }
    
    /**
     * Admin-side counterpart of updatePotentialValuesMembers: each role the acting administrator
     * can manage admins of is marked as one the subject could administer.
     */
    private void updatePotentialValuesAdmins() throws Exception {    
        TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:updatePotentialValuesAdmins ", "tasktrack.tmt");                                          
        AdminRoleProvider ap = InternalServiceAccessor.getAdminRoleProvider(_taskSession.getIMSEnvironment()); 
        Vector roles = ap.getAdminRolesAdminCanManageAdmin(_taskSession.getTSContext());   
        if (roles.size() == 0) {
            TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:updatePotentialValuesMembers - the admin can not assign role admin rights to any role ", "tasktrack.tmt");                                          
        }        
        for (int i=0; i < roles.size(); i++) {
            Role role = (Role)roles.elementAt(i);
            _roleAssignments.updateCanBeAdmin(role);  
                
        }       
    }
    
    /**
     * Decision order: the Hide flag returns false. With neither HideIfNotAdmin nor
     * HideIfNotAdminOrNoRoles set the result is true. HideIfNotAdmin returns false when the acting
     * administrator administers no admin roles. HideIfNotAdminOrNoRoles hides the tab on a create
     * task, or for a persisted subject with no memberships and no administered roles, but only
     * when that administrator check fails. Any exception prints a stack trace and shows the tab.
     */
    @Override
    public boolean isVisible(){         
       TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:isVisible", "tasktrack.tmt");
       if (checkConfig("Hide")) {
           TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:isVisible- Tab is marked as hidden - returning false");
           return false;
       }
       try {
           boolean hideIfNotAdmin = checkConfig("HideIfNotAdmin");
	   boolean hideIfNotAdminAndNoRoles = checkConfig("HideIfNotAdminOrNoRoles");
	   // Starts true so that when only HideIfNotAdmin is set and passes, later checks that need
	   // !admin cannot fire.
	   boolean admin = true;
	   if (!hideIfNotAdmin && !hideIfNotAdminAndNoRoles){
	       return true;
	   }
	   if (hideIfNotAdmin){
	       admin = isAdmin();
	       if (!admin){
		   return false;
	       }
	   }
	   // isAdmin is called again only if the previous branch did not already compute it.
	   if (hideIfNotAdminAndNoRoles && !hideIfNotAdmin){
	       admin = isAdmin();
	   }
	   
	   // Compares only against CREATE, so a SELFCREATE task goes on to the subject checks below.
	   boolean isCreateTask = (_taskSession.getTSContext().getTask().getActionType() == ActionType.CREATE);	   
	   if (isCreateTask && !admin && hideIfNotAdminAndNoRoles){
	       TheContainer.logDebugMessage("This is a create task ... user has no roles and admin cannot assign any roles - hide tab");
	       return false;    
	   }
	   
	   // A missing or unsaved subject shows the tab because its stored roles cannot be read.
	   User subject = (User)_taskSession.getSubject();
       if (subject == null) {
           TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:isVisible - Subject is not set - unable to check users roles....", "tasktrack.tmt");                                          
           return true;
       }
       if (!subject.persisted()) {
           TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:isVisible - Subject is not persisted, unable to check users roles....", "tasktrack.tmt");                                          
           return true;
       }
       // Example: HideIfNotAdminOrNoRoles set, administrator administers no roles, subject holds
       // one membership; the first condition fails and the tab is shown.
       if (subject.getAdminRolesMember().size() == 0 && 
		     subject.getAdminRolesAdministrator().size() == 0 &&
		     hideIfNotAdminAndNoRoles &&
		     !admin) {
		     TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:isVisible - HIDEIFNOTADMINORNOROLES is set.  Admin can not assign/admin roles and user has no roles and can assign no roles- returning false - tab will not be shown", "tasktrack.tmt");
		     return false;    	    	
	    }       
       } 
       catch (Exception e) {
           e.printStackTrace();
           return true;
       }       
       TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:isVisible  - at the end - returning true.... ");
       return true;
    }    
    
    /**
     * Returns true when the administrator in the task context administers at least one admin role;
     * the log text names isVisible, its only caller here.
     */
    private boolean isAdmin() throws Exception{
	if (_taskSession.getTSContext().getAdministrator().getAdminRolesAdministrator().size() == 0) {
	    TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:isVisible -- admin can not assign roles or give admin rights on roles");
	    return false;
	}    	
	else {
	    TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:isVisible - admin can assign roles or give admin rights on roles ");
	    return true;    
	}    
   }    
    
    /**
     * Returns null for every metadata context.
     */
    @Override
    public SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext) throws Exception {          
        return null;
    }

    /**
     * Delegates to the base class's two-argument overload, fixing the object type to ADMIN_ROLE.
     */
    @Override
    public void updateRawData(HashMap filterData) throws TabNotFoundException, TabDataNotFoundException, DataNotFoundException, InvalidActionException, Exception {
        updateRawData(filterData, ObjectType.ADMIN_ROLE);
    }    
    
    /**
     * Returns an empty vector for view tasks. Otherwise it calls setManageMembersAdmins with the
     * context's config before reading _manageMembers and _manageAdmins. Each set flag contributes
     * one assign/revoke pair of event names, so the result holds zero, two or four names.
     */
    @Override
    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception {
        Vector results = new Vector();
        if (mdcontext.getTask().getActionType() != ActionType.VIEW) {
            TheContainer.logDebugMessage("In User Admin Roles Relationship - getEventsGeneratedfromTab - action is not view");
            setManageMembersAdmins(mdcontext.getConfig());
            if (_manageMembers) {
                TheContainer.logDebugMessage("ADDING ASSIGN ADMINROLEVENT");
                results.add("AssignAdminRoleEvent");
                results.add("RevokeAdminRoleEvent");
            }
            if (_manageAdmins){
                TheContainer.logDebugMessage("ADDING ASSIGN ADMIN-ADMINROLEVENT");
                results.add("AddGrantorOnAdminRoleEvent");
                results.add("RemoveGrantorOnAdminRoleEvent");
            }
        }
        return results;
    }

    /**
     * Marks in copiedObjects which admin roles the subject could join or administer, using
     * different provider queries depending on the action type. Only CREATE takes the second
     * branch, so SELFCREATE uses the first. Unlike getCurrentValues, neither branch looks at the
     * _manageMembers or _manageAdmins flags.
     */
    @Override
    public void buildValidAssignmentCollection(AssignmentCollection copiedObjects) throws Exception {
    	    AdminRoleProvider ap = InternalServiceAccessor.getAdminRoleProvider(_taskSession.getIMSEnvironment());
	    // Non-create tasks use the can-assign and can-grant-admin lists.
	    if (_taskSession.getTSContext().getTask().getActionType() != ActionType.CREATE){
		    Vector adminRolesAdminCanAssignUser = ap.getAdminRolesAdminCanAssign(_taskSession.getTSContext());
		    for(int i = 0; i < adminRolesAdminCanAssignUser.size(); i++){
			AdminRole role = (AdminRole)adminRolesAdminCanAssignUser.elementAt(i);
			copiedObjects.updateCanBeMember(role);
		    }
		    Vector adminRolesAdminCanMakeUserAdmin = ap.getAdminRolesAdminCanGrantAdmin(_taskSession.getTSContext());
		    for(int i = 0; i < adminRolesAdminCanMakeUserAdmin.size(); i++){
			AdminRole role = (AdminRole)adminRolesAdminCanMakeUserAdmin.elementAt(i);
			copiedObjects.updateCanBeAdmin(role);
		    }	    	    
	    } else {
	    	    // Create tasks use the same manage-members and manage-admin lists that
	    	    // getCurrentValues uses for potential values.
	    	    Vector rolesAdminCanAssign = ap.getAdminRolesAdminCanManageMembers(_taskSession.getTSContext());
	    	    for (int i=0; i < rolesAdminCanAssign.size(); i++) {
	    	    	    AdminRole role = (AdminRole)rolesAdminCanAssign.elementAt(i);
	    	    	    copiedObjects.updateCanBeMember(role);
	    	    }
	    	    Vector rolesAdminCanAdmin = ap.getAdminRolesAdminCanManageAdmin(_taskSession.getTSContext());
	    	    for (int i=0; i < rolesAdminCanAdmin.size(); i++) {
	    	    	    AdminRole role = (AdminRole)rolesAdminCanAdmin.elementAt(i);
	    	    	    copiedObjects.updateCanBeAdmin(role);
	    	    }
	    }
    }
}
