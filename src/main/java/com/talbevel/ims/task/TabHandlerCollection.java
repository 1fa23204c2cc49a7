package com.talbevel.ims.task;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.tabhandlers.AccessRoleAdministratorsTabHandler;
import com.talbevel.ims.tabhandlers.AccessRoleMembershipTabHandler;
import com.talbevel.ims.tabhandlers.AccessTaskProfileTabHandler;
import com.talbevel.ims.tabhandlers.AdminRoleAdministratorsTabHandler;
import com.talbevel.ims.tabhandlers.AdminRoleMembershipTabHandler;
import com.talbevel.ims.tabhandlers.AssigneesTabHandler;
import com.talbevel.ims.tabhandlers.DeleteGroupTabHandler;
import com.talbevel.ims.tabhandlers.DeleteOrgTabHandler;
import com.talbevel.ims.tabhandlers.DeleteUserTabHandler;
import com.talbevel.ims.tabhandlers.EnableDisableUserTabHandler;
import com.talbevel.ims.tabhandlers.GroupAdministratorsTabHandler;
import com.talbevel.ims.tabhandlers.GroupMembershipTabHandler;
import com.talbevel.ims.tabhandlers.ProfileTabHandler;
import com.talbevel.ims.tabhandlers.RoleTasksMarker;
import com.talbevel.ims.tabhandlers.TabHandler;
import com.talbevel.ims.tabhandlers.UserAccessRolesRelationshipTabHandler;
import com.talbevel.ims.tabhandlers.UserAdminRolesRelationshipTabHandler;
import com.talbevel.ims.tabhandlers.UserGroupsTabHandler;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The class which wraps the Tab Handler and Tab Handler Context objects
 * Provides APIs to get the list of tab handlers and their associated contexts
 * Also allows retrieval of individual tab handlers and tab contexts
 * Also provides helper routines to quickly query the tab handler collection for
 * tab handler subclass types
 */
public final class TabHandlerCollection implements Serializable
{
	/**
	 * Keeps handlers and their contexts in two parallel vectors. The element at index n of one
	 * belongs with the element at index n of the other, and the tag table stores that shared
	 * index.
	 */
	private static final long serialVersionUID = 3328785152667489307L;
	
	/**
	 * vector which stores the tab handlers
	 */            
    private Vector _tabHandlers;

    /**
     * vector which stores the tab handler contexts for the corresponding tab handlers
     */
    private Vector _tabContexts;

    /**
     * hashtable to map tab tags to indexes in the tab handler/context vectors
     */
    private Hashtable _tagToIndex;
    
    /**
     * Constructor for TabHandlerCollection
     */
    public TabHandlerCollection()
    {
        _tabHandlers = new Vector();
        _tabContexts = new  Vector();
        _tagToIndex = new Hashtable();
    }
    
    /**
     * add a new tab handler 
     * 
     * @param tabHandler
     * @param context
     */
    public void addTabHandler(TabHandler tabHandler,
                              TabHandlerContext context)
    {          
        // The index is taken before adding, so it equals the position the pair is about to take.
        // With two handlers already stored, the new pair gets index 2. A repeated tag points the
        // table at the newest pair. The older pair stays in both vectors and in the class lookups
        // but can no longer be found by tag. A null context, or a null tag from Hashtable, throws
        // before anything is added, so the vectors stay aligned.
        _tagToIndex.put(context.getTabTag(),
                        new Integer(_tabHandlers.size()));

    	// Both vectors must grow together here. Adding to only one would shift the pairing for
    	// every later tag.
    	_tabHandlers.add(tabHandler);
        _tabContexts.add(context);        
    }

    /**
     * return the complete list of tab handlers
     * 
     * @return Vector
     */
    public Vector getTabHandlers() throws Exception
    {
        // Returns the stored vector itself, not a copy. Adding or removing through it shifts the
        // indexes that the tag table points to.
        return _tabHandlers;
    }

    /**
     * return the complete list of tab handler contexts
     * 
     * @return Vector
     */
    public Vector getTabHandlerContexts()
    {
        // This is the stored context vector, so it must stay in step with the handler vector.
        return _tabContexts;
    }

    /**
     * return the handler for the tab associated with the tag.
     * 
     * @param tagName
     * @return TabHandler
     * @throws TabNotFoundException
     */
	public TabHandler getTabHandler(String tagName) throws TabNotFoundException
    {
        // the tag requested does not exist
        if (!_tagToIndex.containsKey(tagName))
        {
            // A missing tag throws rather than returning null. A null tagName throws
            // NullPointerException from Hashtable instead.
            throw new TabNotFoundException(tagName);
        }

        // The stored index is valid as long as the vectors are only changed through addTabHandler.
        return (TabHandler)_tabHandlers.get(((Integer)_tagToIndex.get(tagName)).intValue());
    }

    /**
     * return the context for the tab associated with the tag.
     * 
     * @param tagName
     * @return TabHandlerContext
     * @throws TabNotFoundException
     */
    public TabHandlerContext getTabHandlerContext(String tagName) throws 
                                                                  TabNotFoundException
    {
        // the tag requested does not exist
        if (!_tagToIndex.containsKey(tagName))
        {
            throw new TabNotFoundException(tagName);
        }

        // Uses the same index lookup as getTabHandler, so the context returned is the one added
        // with that tag's handler.
        return (TabHandlerContext)_tabContexts.get(((Integer)_tagToIndex.get(tagName)).intValue());
    }
    
    /**
     * Returns a new vector of the handlers that are instances of classType, including subclasses
     * and implementers of an interface. They come in the order they were added, and the vector is
     * empty when none match. A null entry never matches.
     */
    public Vector getTabHandlersByClass(Class classType)
    {
        Vector results = new Vector();
        
        for (int i = 0; i < _tabHandlers.size(); i++)
        {
            TabHandler tabHandler = (TabHandler) _tabHandlers.elementAt(i);
            
            if (classType.isInstance(tabHandler))
            {
                results.add(tabHandler);
            }
        }
        
        return results;
    }
    
    /**
     * Matches only the exact runtime class by its binary name, so subclasses are not included,
     * unlike getTabHandlersByClass.
     */
    public Vector getTabHandlersByClassName(String className)
    {
        Vector results = new Vector();
        
        for(int i = 0; i < _tabHandlers.size(); ++i)
        {
            TabHandler tabHandler = (TabHandler)_tabHandlers.elementAt(i);
            
            if(className.equals(tabHandler.getClass().getName()))
            {
                results.add(tabHandler);
            }
        }
        
        return results;
    }
    
    /**
     * Convenience method for getting all the AdminRoleMembershipTabHandlers
     * @return Vector all the tab handlers of this type
     */
    public Vector getAdminRoleMembershipTabHandlers()
    {
        return getTabHandlersByClass(AdminRoleMembershipTabHandler.class);
    }
    
    /**
     * Convenience method for getting all the AdminRoleAdministratorsTabHandlers
     * 
     * @return Vector all the tab handlers of this type
     */
    public Vector getAdminRoleAdministratorsTabHandlers()
    {
        return getTabHandlersByClass(AdminRoleAdministratorsTabHandler.class);
    }
    
    /**
     * Convenience method for getting all the AccessRoleAdministratorsTabHandlers.
     * 
     * @return Vector all the tab handler of this type
     */
    public Vector getAccessRoleAdministratorsTabHandlers()
    {
        return getTabHandlersByClass(AccessRoleAdministratorsTabHandler.class);
    }

    /**
     * Convenience method for getting all the AccessRoleMembershipTabHandlers
     * 
     * @return Vector all the tab handlers of this type
     */
    public Vector getAccessRoleMembershipTabHandlers()
    {
        return getTabHandlersByClass(AccessRoleMembershipTabHandler.class);
    }
    
    /**
     * Convenience method for getting all the AccessTaskTabHandlers
     * 
     * @return Vector all the tab handlers of this type
     */
    public Vector getAccessTaskTabHandlers()
    {
        return getTabHandlersByClass(AccessTaskProfileTabHandler.class);
    }

    /**
     * Convenience method for getting all the DeleteUserTabHandler
     * 
     * @return Vector all the tab handlers of this type
     */
    public Vector getDeleteUserTabHandlers()
    {
        return getTabHandlersByClass(DeleteUserTabHandler.class);
    }

    /**
     * Convenience method for getting all the DeleteGroupTabHandler
     * 
     * @return Vector all the tab handlers of this type
     */
    public Vector getDeleteGroupTabHandlers()
    {
        return getTabHandlersByClass(DeleteGroupTabHandler.class);
    }
    
    /**
     * Convenience method for getting all the DeleteOrgTabHandler
     * 
     * @return Vector all the tab handlers of this type
     */
    public Vector getDeleteOrgTabHandlers()
    {
        return getTabHandlersByClass(DeleteOrgTabHandler.class);
    }
    
    /**
     * Convenience method for getting all the EnableDisableUserTabHandler
     * 
     * @return Vector all the tab handlers of this type
     */
    public Vector getEnableDisableUserTabHandlers()
    {
        return getTabHandlersByClass(EnableDisableUserTabHandler.class);
    }    
    
	
    /**
     * Convenience method for getting all the GroupMembershipTabHandler
     * 
     * @return Vector all the tab handlers of this type
     */
    public Vector getGroupMemberTabHandlers()
	{
		return getTabHandlersByClass(GroupMembershipTabHandler.class);
	}
    
    /**
     * Convenience method for getting all the GroupAdministratorsTabHandler
     * 
     * @return Vector all the tab handlers of this type
     */
    public Vector getGroupAdministratorTabHandlers()
	{
		return getTabHandlersByClass(GroupAdministratorsTabHandler.class);
	}
    
    /**
     * Convenience method for getting all the UserGroupsTabHandlers
     * 
     * @return Vector all the tab handlers of this type
     */
    public Vector getUserGroupsTabHandlers()
    {
        return getTabHandlersByClass(UserGroupsTabHandler.class);
    }
    
    /**
     * Convenience method for getting all the UserAccessRolesRelationshipTabHandler
     * 
     * @return Vector all the tab handlers of this type
     */
    public Vector getUserAccessRolesRelationshipTabHandlers()
    {
        return getTabHandlersByClass(UserAccessRolesRelationshipTabHandler.class);
    }
    
    /**
     * Convenience method for getting all the UserAdminRolesRelationshipTabHandler
     * 
     * @return Vector all the tab handlers of this type
     */
    public Vector getUserAdminRolesRelationshipTabHandlers()
    {
        return getTabHandlersByClass(UserAdminRolesRelationshipTabHandler.class);
    }

    /**
     * Convenience method for getting all the RoleTasksMarker
     * 
     * @return Vector all the tab handlers of this type
     */
    public Vector getRoleTaskTabHandler()
    {
        // The marker type is matched with isInstance, so any handler implementing or extending it
        // is returned.
        return getTabHandlersByClass(RoleTasksMarker.class);
    }      
    
    /**
     * Convenience method for getting all the ProfileTabHandlers
     * 
     * @return Vector all the tab handlers of this type
     */
    public Vector getProfileTabHandlers()
    {
        // Unlike getAllProfileTabHandlers, this keeps only profile handlers whose isSubjectProfile
        // returns true.
        Vector results = new Vector();
        
        for (int i = 0; i < _tabHandlers.size(); i++)
        {
            TabHandler tabHandler = (TabHandler) _tabHandlers.elementAt(i);
            
            if(tabHandler instanceof ProfileTabHandler)
            {
                // A handler whose isSubjectProfile throws is left out of the results, and the
                // exception is not passed on.
                try{
                    if(((ProfileTabHandler)tabHandler).isSubjectProfile())
                        results.add(tabHandler);
                }catch(Exception e){}
            }
        }
        
        return results;
    }
    
    /**
     * Convenience method for getting all the ProfileTabHandlers
     * 
     * @return Vector all the tab handlers of this type
     */
    public Vector getAllProfileTabHandlers()
    {
        // Returns all profile handlers, whatever isSubjectProfile says.
        return getTabHandlersByClass(ProfileTabHandler.class);
    }
    
    /**
     * Convenience method for getting all the AssigneesTabHandlers
     * 
     * @return Vector all the tab handlers of this type
     */
    public Vector getAllAssigneesTabHandlers()
    {
        return getTabHandlersByClass(AssigneesTabHandler.class);
    }
    
}
