package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.events.CreateAccessRoleEvent;
import com.talbevel.ims.events.CreateAdminRoleEvent;
import com.talbevel.ims.events.ModifyAccessRoleEvent;
import com.talbevel.ims.events.ModifyAdminRoleEvent;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Vector;

/*
* This tab handler generates the create or modify event for an admin role
* or an access role, collecting the tasks and policies from the other tab handlers.
*/

public class RoleGenerateEvents extends ProfileTabHandlerBase
{
	/**
	 * Keep this value unchanged while serialized forms of this handler need to stay readable.
	 */
	private static final long	serialVersionUID	= 5270862170244950311L;


    /**
     * Builds and enqueues the create or modify event for an access role, filling it from the tasks
     * and policies tab handlers. Only the primary tab does any work.
     */
    public void generateAccessRoleEvents() throws Exception
    {

        if (_primaryTab)
        {
            TheContainer.logDebugMessage("Generating Event for Admin");

             if (_taskSession.getTask().getActionType().equals(ActionType.MODIFY))
             {
                TheContainer.logDebugMessage("Generating a modifyadminrole event");

                AccessRole role = (AccessRole)_taskSession.getSubject();
                ModifyAccessRoleEvent event = new ModifyAccessRoleEvent(_taskSession,role);

                //get the subject and instantiate the event object - we need these to make the decissions below

                // get the current tasks and set them in the event
                event.setCurrentTasks(role.getTasks());

                //Get the tasks you are going to use from the other tab handler
                Vector alltabs = _taskSession.getTabHandlers();
                // Every setter overwrites, so if several handlers are the same kind of marker, the
                // last one in tab order decides the value.
                for (int i=0;i<alltabs.size();i++)
                {
                    TabHandler thnd = (TabHandler)alltabs.elementAt(i);

                    //if we find the tab handler that stores new/current tasks, set them in the event
                    if (thnd instanceof RoleTasksMarker)
                    {
                        //set the added and removed tasks
                        event.setAddedTasks(((RoleTasksMarker)thnd).getAddedTasks());
                        event.setRemovedTasks(((RoleTasksMarker)thnd).getRemovedTasks());
                        // This overwrites the tasks taken from the role above, so the tasks
                        // marker's current tasks win when such a handler exists. Without one, the
                        // event keeps role.getTasks().
                        event.setCurrentTasks(((RoleTasksMarker)thnd).getCurrentTasks());
                    }

                    //if we find the tab handler that stores new/current policies, set them in the event
                    if (thnd instanceof RolePolicyMarker)
                    {
                       // set the appropriate type of policies and current policies for the task
                       if (((RolePolicyMarker) thnd).isAdminPolicy()==true)
                       {
                          if (((RolePolicyMarker) thnd).isNewPolicies()==true)
                          {
                            event.setAdminPolicies(((RolePolicyMarker) thnd).getNewCurrentPolicies());
                          }
                          // Original policies are recorded even when nothing changed, so the event
                          // always carries the current policies of each kind a marker reports. New
                          // policies are set only when isNewPolicies is true.
                          event.setCurrentAdminPolicies(((RolePolicyMarker) thnd).getOriginalPolicies());
                       }
                       if (((RolePolicyMarker) thnd).isMemberPolicy()==true)
                       {
                          if (((RolePolicyMarker) thnd).isNewPolicies()==true)
                          {
                            event.setMembershipPolicies(((RolePolicyMarker) thnd).getNewCurrentPolicies());
                          }
                          event.setCurrentMembershipPolicies(((RolePolicyMarker) thnd).getOriginalPolicies());
                       }
                       if (((RolePolicyMarker) thnd).isOwnerPolicy()==true)
                       {
                          if (((RolePolicyMarker) thnd).isNewPolicies()==true)
                          {
                            event.setOwnerPolicies(((RolePolicyMarker) thnd).getNewCurrentPolicies());
                          }
                          event.setCurrentOwnerPolicies(((RolePolicyMarker) thnd).getOriginalPolicies());
                       }

                    }

                }

                //Add workflow to the event
                TabHandlerHelper.setTaskWorkflow(event,_configProperties);

                //enqueue the event
                _taskSession.enqueuePrimaryEvent(event);

             }

             // This is a separate if, not an else. An action type that is neither MODIFY nor
             // CREATE enqueues no event.
             if (_taskSession.getTask().getActionType().equals(ActionType.CREATE))
             {
                TheContainer.logDebugMessage("Generating a createadminrole event");
                CreateAccessRoleEvent event =
                        new CreateAccessRoleEvent(_taskSession,(AccessRole)_taskSession.getSubject());

                //Get the tasks you are going to use from the other tab handler
                Vector alltabs = _taskSession.getTabHandlers();
                for (int i=0;i<alltabs.size();i++)
                {
                    TabHandler thnd = (TabHandler)alltabs.elementAt(i);
                    // A create event gets only added and removed tasks and new policies. No
                    // current tasks or original policies are set, because the role is new.
                    if (thnd instanceof RoleTasksMarker)
                    {
                        //set the added and removed tasks
                        event.setAddedTasks(((RoleTasksMarker)thnd).getAddedTasks());
                        event.setRemovedTasks(((RoleTasksMarker)thnd).getRemovedTasks());
                    }

                    //if we find the tab handler that stores new/current policies, set them in the event
                    if (thnd instanceof RolePolicyMarker)
                    {
                       // set the appropriate type of policies and current policies for the task
                       if (((RolePolicyMarker) thnd).isAdminPolicy()==true && ((RolePolicyMarker) thnd).isNewPolicies()==true)
                       {
                          event.setAdminPolicies(((RolePolicyMarker) thnd).getNewCurrentPolicies());
                       }
                       if (((RolePolicyMarker) thnd).isMemberPolicy()==true && ((RolePolicyMarker) thnd).isNewPolicies()==true)
                       {
                          event.setMembershipPolicies(((RolePolicyMarker) thnd).getNewCurrentPolicies());
                       }
                       if (((RolePolicyMarker) thnd).isOwnerPolicy()==true && ((RolePolicyMarker) thnd).isNewPolicies()==true)
                       {
                          event.setOwnerPolicies(((RolePolicyMarker) thnd).getNewCurrentPolicies());
                       }
                    }

                }

                //Add workflow to the event
                TabHandlerHelper.setTaskWorkflow(event,_configProperties);

                //enqueue the event
                _taskSession.enqueuePrimaryEvent(event);

             }
        }
        else
        {
            // Non-primary tabs generate nothing, so a task with several tabs enqueues at most one
            // event.
            TheContainer.logDebugMessage("This is not the primary tab - not generating the event.  TagName: " + _tagName + " executionOrder: " +  _executionOrder);
        }

    }



	/**
	 * Only the primary tab reports changes; every other tab always returns false. The checks here
	 * track what generateEvents copies into the event, so a change that would go into the event
	 * also counts as pending.
	 */
	@Override
	public boolean hasPendingChanges()
	{
        if (_primaryTab == true)
        {
            //if there are pending changes on the attributes, the policies, or the task handler
            // we will return true or we are going to generate the event.
            if ( super.hasPendingChanges()==true)
            {
                return true;
            }

            Vector alltabs=null;
            try
            {
                alltabs = _taskSession.getTabHandlers();
            }
            catch (Exception e)
            {
                // The exception is only logged. alltabs stays null and is handled just below.
                TheContainer.logErrorThrowable("error getting tab handlers",e);
            }

            // If the tab handlers cannot be read, report pending changes rather than risk skipping
            // event generation.
            if (alltabs==null)
            {
                return true;
            }

            //check the tab handlers for added or removed tasks and new policies
            for (int i=0;i<alltabs.size();i++)
            {
                TabHandler thnd = (TabHandler)alltabs.elementAt(i);

                //see if we found a tasks tab
                if (thnd instanceof RoleTasksMarker)
                {
                    //get the added and removed tasks
                    if (((RoleTasksMarker)thnd).getAddedTasks().isEmpty()==false)
                    {
                         return true;
                    }
                     if (((RoleTasksMarker)thnd).getRemovedTasks().isEmpty()==false)
                    {
                         return true;
                    }
                }

                //see if we found a policies tab
                if (thnd instanceof RolePolicyMarker)
                {
                    //if we find an admin tab and it has new policies, return true;
                    if (((RolePolicyMarker) thnd).isAdminPolicy()==true && ((RolePolicyMarker) thnd).isNewPolicies()==true)
                    {
                        return true;
                    }

                    //if we find an member tab and it has new policies, return true;
                    if (((RolePolicyMarker) thnd).isMemberPolicy()==true && ((RolePolicyMarker) thnd).isNewPolicies()==true)
                    {
                        return true;
                    }

                    //if we find an owner tab and it has new policies, return true
                    if (((RolePolicyMarker) thnd).isOwnerPolicy()==true && ((RolePolicyMarker) thnd).isNewPolicies()==true)
                    {
                        return true;
                    }
                }

            }

        }
        return false;
    }


	/**
	 * Entry point for event generation. Access roles go to generateAccessRoleEvents, and all other
	 * subjects get an admin role event built the same way.
	 */
	@Override
	public void generateEvents() throws Exception
	{
                if (_primaryTab)
                {
                    // Any subject that is not an access role is handled as an admin role, so the
                    // AdminRole casts below assume that type.
                    if (_taskSession.getSubject().getObjectType() == ObjectType.ACCESS_ROLE)
                    {
                        generateAccessRoleEvents();
                        // Return so an access role never falls through into the admin role path.
                        return;
                    }

                    TheContainer.logDebugMessage("Generating Event for Admin");

                     if (_taskSession.getTask().getActionType().equals(ActionType.MODIFY))
                     {
                        TheContainer.logDebugMessage("Generating a modifyadminrole event");

                        AdminRole role = (AdminRole)_taskSession.getSubject();
                        ModifyAdminRoleEvent event = new ModifyAdminRoleEvent(_taskSession,role);

                        //get the subject and instantiate the event object - we need these to make the decissions below

                        // get the current tasks and set them in the event
                        event.setCurrentTasks(role.getTasks());

                        //Get the tasks you are going to use from the other tab handler
                        Vector alltabs = _taskSession.getTabHandlers();
                        for (int i=0;i<alltabs.size();i++)
                        {
                            TabHandler thnd = (TabHandler)alltabs.elementAt(i);

                            //if we find the tab handler that stores new/current tasks, set them in the event
                            if (thnd instanceof RoleTasksMarker)
                            {
                                //set the added and removed tasks
                                event.setAddedTasks(((RoleTasksMarker)thnd).getAddedTasks());
                                event.setRemovedTasks(((RoleTasksMarker)thnd).getRemovedTasks());
                                // Same overwrite as the access role path: the tasks marker's
                                // current tasks replace role.getTasks() when such a handler
                                // exists.
                                event.setCurrentTasks(((RoleTasksMarker)thnd).getCurrentTasks());
                            }

                            //if we find the tab handler that stores new/current policies, set them in the event
                            if (thnd instanceof RolePolicyMarker)
                            {
                               // set the appropriate type of policies and current policies for the task
                               if (((RolePolicyMarker) thnd).isAdminPolicy()==true)
                               {
                                  if (((RolePolicyMarker) thnd).isNewPolicies()==true)
                                  {
                                    event.setAdminPolicies(((RolePolicyMarker) thnd).getNewCurrentPolicies());
                                  }
                                  event.setCurrentAdminPolicies(((RolePolicyMarker) thnd).getOriginalPolicies());
                               }
                               if (((RolePolicyMarker) thnd).isMemberPolicy()==true)
                               {
                                  if (((RolePolicyMarker) thnd).isNewPolicies()==true)
                                  {
                                    event.setMembershipPolicies(((RolePolicyMarker) thnd).getNewCurrentPolicies());
                                  }
                                  event.setCurrentMembershipPolicies(((RolePolicyMarker) thnd).getOriginalPolicies());
                               }
                               if (((RolePolicyMarker) thnd).isOwnerPolicy()==true)
                               {
                                  if (((RolePolicyMarker) thnd).isNewPolicies()==true)
                                  {
                                    event.setOwnerPolicies(((RolePolicyMarker) thnd).getNewCurrentPolicies());
                                  }
                                  event.setCurrentOwnerPolicies(((RolePolicyMarker) thnd).getOriginalPolicies());
                               }

                            }

                        }

                        //Add workflow to the event
                        TabHandlerHelper.setTaskWorkflow(event,_configProperties);

                        //enqueue the event
                        _taskSession.enqueuePrimaryEvent(event);

                     }

                     // An action type other than MODIFY or CREATE produces no event for an admin
                     // role either.
                     if (_taskSession.getTask().getActionType().equals(ActionType.CREATE))
                     {
                        TheContainer.logDebugMessage("Generating a createadminrole event");
                        CreateAdminRoleEvent event =
                                new CreateAdminRoleEvent(_taskSession,(AdminRole)_taskSession.getSubject());


                        //Get the tasks you are going to use from the other tab handler
                        Vector alltabs = _taskSession.getTabHandlers();
                        for (int i=0;i<alltabs.size();i++)
                        {
                            TabHandler thnd = (TabHandler)alltabs.elementAt(i);
                            if (thnd instanceof RoleTasksMarker)
                            {
                                //set the added and removed tasks
                                event.setAddedTasks(((RoleTasksMarker)thnd).getAddedTasks());
                                event.setRemovedTasks(((RoleTasksMarker)thnd).getRemovedTasks());
                            }

                            //if we find the tab handler that stores new/current policies, set them in the event
                            if (thnd instanceof RolePolicyMarker)
                            {
                               // set the appropriate type of policies and current policies for the task
                               if (((RolePolicyMarker) thnd).isAdminPolicy()==true && ((RolePolicyMarker) thnd).isNewPolicies()==true)
                               {
                                  event.setAdminPolicies(((RolePolicyMarker) thnd).getNewCurrentPolicies());
                               }
                               if (((RolePolicyMarker) thnd).isMemberPolicy()==true && ((RolePolicyMarker) thnd).isNewPolicies()==true)
                               {
                                  event.setMembershipPolicies(((RolePolicyMarker) thnd).getNewCurrentPolicies());
                               }
                               if (((RolePolicyMarker) thnd).isOwnerPolicy()==true && ((RolePolicyMarker) thnd).isNewPolicies()==true)
                               {
                                  event.setOwnerPolicies(((RolePolicyMarker) thnd).getNewCurrentPolicies());
                               }
                            }

                        }

                        //Add workflow to the event
                        TabHandlerHelper.setTaskWorkflow(event,_configProperties);

                        //enqueue the event
                        _taskSession.enqueuePrimaryEvent(event);

                     }
                }
                else
                {
			   // Non-primary tabs generate nothing, so a task with several tabs enqueues at most
			   // one event.
			   TheContainer.logDebugMessage("This is not the primary tab - not generating the event.  TagName: " + _tagName + " executionOrder: " +  _executionOrder);
                }

	}

    /**
     * Lists the names of the events this tab can generate. The names must match the event classes
     * built in generateEvents and generateAccessRoleEvents. The role kind comes from the task's
     * primary object type here, not from a session subject. Any action type other than CREATE or
     * MODIFY returns an empty vector.
     */
    @Override
    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext)
    throws Exception
    {
        Vector eventlist = new Vector();

        if (mdcontext.getTask().getActionType() == ActionType.CREATE)
        {
			// Anything that is not an access role is named as an admin role event, matching the
			// dispatch in generateEvents.
			if (mdcontext.getTask().getPrimaryObjectType()==ObjectType.ACCESS_ROLE)
			{
				eventlist.add("CreateAccessRoleEvent");
			}
			else
			{
				eventlist.add("CreateAdminRoleEvent");
			}
        }

        if (mdcontext.getTask().getActionType() == ActionType.MODIFY)
        {
			if (mdcontext.getTask().getPrimaryObjectType()==ObjectType.ACCESS_ROLE)
			{
				eventlist.add("ModifyAccessRoleEvent");
			}
			else
			{
				eventlist.add("ModifyAdminRoleEvent");
			}
        }

        return eventlist;
    }

}
