package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.imapi.impl.ScreenHandlerMetaDataContextImpl;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.objectadapter.ManagedObjectAdapter;
import com.talbevel.ims.objectadapter.ObjectAdapterMetaData;
import com.talbevel.ims.task.TSContextImpl;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.ims.tews6.SchemaModKey;
import com.talbevel.ims.tews6.SchemaModKeyAdapter;
import com.talbevel.ims.tews6.metadata.ScreenMetaDataAdapter;
import com.talbevel.ims.util.Localizer;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.objectadapter.ObjectAdapter;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.portal.service.workflow.core.IWorkItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

 /**
 * Handles the interactions and validations of the Assignments Tab.
 * Includes methods both for an assignment TEWS tab and for a programmatic
 * interface for use by custom Java code.
 */
public class AssigneesTabHandler extends TabHandlerBase
{
	private static final long serialVersionUID = 3395375214203951351L;
	//internal vars for storing static metadata-based info for the tab.
    private transient TabHandlerMetaDataContext thmdc = null;
    private transient ObjectAdapterMetaData tewsMetadata = null;
    private transient ObjectAdapter tewsAdapter = null;
    private transient SchemaModKey.Factory factory = null;


    /**
     * Sets the security of the search screen handler to ASSIGNEES_TABHANDLER and
     * binds it to this tab handler.
     */
    public ScreenHandler getScreenHandler(String screenTag) throws Exception
    {
        ScreenHandler sh = super.getScreenHandler(screenTag);
        if (sh instanceof SearchHandler)
        {
            if ("SearchScreen".equals(screenTag))
            {
                ((SearchHandler) sh).setSecurity(UserSearchHandler.ASSIGNEES_TABHANDLER);
                ((SearchHandler) sh).setTabHandler(this);
            }
        }
        return sh;
    }

    /**
     * This method checks to see if the current admin (from the task session) has delegation rights on the
     * users in the assignees table.  It compares the users with the ones in the workItem to determine which
     * users have been added or removed.
     */
    public void securityValidate() throws Exception
    {
        //retrieve the appropriate task
        AdminTask task;
        
        // In a workflow admin session the rights are checked against the worklist task, found by
        // its tag, rather than against the task being run.
        if (_taskSession.getAttribute("workflow.adminTaskSession") != null)
        {
        	String parentTaskTag = _taskSession.getAttribute("workflow.worklist.task.tag");
            AdminTaskProvider atp = getTHContext().getAdminTaskProvider();
            task = atp.findByTag(parentTaskTag);
        }
        else
        {
            task = getTHContext().getTSContext().getTask();
        }

        User admin = _taskSession.getAdministrator();
        SecurityProvider sp = getTHContext().getSecurityProvider();

        TSContext tsc = new TSContextImpl(task, admin, admin.getImsEnvironment().getUniqueName());

        // The checks run only when the assignees differ from the work item's, so an unchanged tab
        // passes even when it is read only.
        if (changed())
        {
            boolean readOnly = getTHContext().getConfig().getInt(READ_ONLY) == 1;
            boolean delegatesMayReassign = getTHContext().getConfig().getInt(DELEGATES_MAY_REASSIGN) == 1;
            boolean delegated = _taskSession.getAttribute("workflow.isDelegated") != null;
            // Reject if the tab is read only, or if the current user is a delegate and delegates
            // may not reassign.
            if (
            // tabhandler is read only OR
            readOnly
            || 
            // delegates may not reassign work, AND 
            (!delegatesMayReassign 
            // this is a delegate
            && 
            delegated))
            {
                throw new IMSException("4132", null);
            }

            // The admin needs rights on every user who is added and on every user who is removed.
            // Users left unchanged are not checked.
            Vector<User> scopeTargets = new Vector<User>();
            scopeTargets.addAll(getAddedAssignees());
            scopeTargets.addAll(getRemovedAssignees());
            if (!sp.canAdminExecuteTaskOnObjects(tsc, scopeTargets))
            {
                throw new IMSException("4132", null);
            }
        }
    }

    /** Adds an error to the task session if the work item is not deleted and
     * no assignees are left in the table.
     */
    public void dataValidate() throws Exception
    {
        // A deleted work item may be left with no assignees. Any other work item must keep at
        // least one.
        if(!isWorkitemDeleted() && getCurrentAssignees().isEmpty())
        {
            TaskErrorObject err = new TaskErrorObject
                (
                 "4130",
                 new Object[] {},
                 "",
                 ProcessStep.DATAVALIDATE,
                 ErrorLevel.ERROR,
                 _tagName
                 );
            _taskSession.addErrorObject(err);
        }
    }

	private List<User> currentAssignees;

	/** Returns the list of the users assigned to the work item, loading it
	 * from the work item on first use.
	 */
	 public List<User> getCurrentAssignees() throws Exception { 
		 // The Assignments tab assignees are a copy of the workItem assignees
		 if (currentAssignees != null) {
			 return currentAssignees;
		 }
		 
		 IWorkItem workItem = UtilMethods.getWorkItem(_taskSession);
		 // Makes sure each assignee is loaded with %USER_DN%, the parameter that getMetadata uses
		 // as the unique name.
		 List<String> attributesVector = this.getScreenHandler("ListScreen").getAttributesVector();
			if( !attributesVector.contains("%USER_DN%")){
				attributesVector.add( "%USER_DN%");
			}
		 List<User> assignees = workItem.getAssignees(attributesVector);
		 // The initial list and the scope map are rebuilt together each time the current list is
		 // loaded from the work item.
		 initialAssignees = new ArrayList<User>();
	 scopeMap = new HashMap<String, Boolean>();
		 SecurityProvider sp = getTHContext().getSecurityProvider();
		 boolean adminSession = _taskSession.getAttribute("workflow.adminTaskSession") != null;
		 for (User assignee : assignees) {
		 	Vector<User> assigneeVector = new Vector<User>();
    		assigneeVector.add(assignee);
    		boolean inScope;
		 	// The scope check uses the workflow admin task in an admin session, and the session's
		 	// own task context otherwise.
		 	if (adminSession) {			    	
                AdminTask wfAdminTask = UtilMethods.getWorkflowAdminTask(_taskSession);
                TSContextImpl adminTaskContext = new TSContextImpl(wfAdminTask, _taskSession.getAdministrator(), _taskSession.getIMSEnvironment());
                inScope = sp.canAdminExecuteTaskOnObjects(adminTaskContext, assigneeVector);
		 	} else {
			    inScope = sp.canAdminExecuteTaskOnObjects(_taskSession.getTSContext(), assigneeVector);
		 	}
		    initialAssignees.add(assignee);//read only's are still required to be in initialAssignees for remove to work
		    scopeMap.put(assignee.getUniqueName(), inScope);
		}
		 // The current list is a separate list from initialAssignees, so edits leave the initial
		 // list intact. Added and removed users are worked out by comparing the two lists.
		 currentAssignees = new ArrayList<User>(initialAssignees);
		 return currentAssignees;
	 }
	 
	 /**
	  * Only the current list is cleared. The next read reloads it and also rebuilds
	  * initialAssignees and scopeMap from the work item.
	  */
	 public void resetAssignees() {
		 currentAssignees = null;
	 }
	/** Returns the current list of assignees for the task, including any assignees
     * added or removed by the current tab.
     */
    public List<User> getAssignees() throws Exception
    {
        return getCurrentAssignees();
    }

    /** Returns a list of the assignees that will be added to the task if the tab's
     * contents are saved.
     */
    public List<User> getAddedAssignees() throws Exception
    {
        ArrayList<User> addedAssignees = new ArrayList<User>(getCurrentAssignees());
        // The difference relies on User.equals. With initial [A,B] and current [B,C], the added
        // list is [C] and the removed list is [A].
        addedAssignees.removeAll(getInitialAssignees());
        return addedAssignees;
    }

    /** Returns a list of the assignees that will be removed from the task if the tab's
     * contents are saved.
     */
    public List<User> getRemovedAssignees() throws Exception
    {
        ArrayList<User> removedAssignees = new ArrayList<User>(getInitialAssignees());
        removedAssignees.removeAll(getCurrentAssignees());
        return removedAssignees;
    }

    /** Returns whether the list of the users in the assignees listbox differs from
     * the list originally read from the work item.
     */
    public boolean changed() throws Exception
    {
        // Checking the sizes first catches lists of different length. For equal sizes, the lists
        // differ only if some current user is not in the initial list.
        if (getInitialAssignees().size() != getCurrentAssignees().size())
            return true;
        else
            return !getInitialAssignees().containsAll(getCurrentAssignees());
    }

     private List<User> initialAssignees;
     private HashMap<String, Boolean> scopeMap;

    /** Returns the list of assignees read from the work item.
     * This is the list of the assignees prior to any changes made through the tab.
     */
    public List<User> getInitialAssignees() throws Exception
    {
    	// initialAssignees is set only as a side effect of loading the current list.
    	if (this.initialAssignees == null) this.getCurrentAssignees();
        return this.initialAssignees;
    }

    /** Remove assignees from the assignee list.
     */
    public void removeAssignees(Collection<User> users) throws Exception
    {
        getCurrentAssignees().removeAll(users);
    }

    /** Add assignees to the assignee list.
     */
    public void addAssignees(Collection<User> users) throws Exception
    {
    	// make sure the assignees and their scope map are loaded
    	List<User> current = getCurrentAssignees();
    	// Newly added users are marked in scope without a rights check here. Their rights are
    	// checked later in securityValidate.
    	for (User user : users) {
    		//Not-In-Scope users are still add-able
    		scopeMap.put(user.getUniqueName(), true);
    	}
        UtilMethods.addUnique(current, users);
    }

    public class Adapter extends ManagedObjectAdapter
    {
    	public Adapter(Localizer localizer, ObjectType objectType, String envOid)
		{
			super(localizer, objectType, envOid);
		}

		public String getAttribute(Object obj, String attributeName)
        {
            // The IN_SCOPE column is "true" only for users marked in scope. It is null for users
            // who are out of scope or missing from the map.
            if (attributeName.equals(IN_SCOPE)) {
            	User user = (User)obj;
            	if (user == null) return null;
            	Boolean inScope = scopeMap.get(user.getUniqueName());
            	if (inScope != null && inScope) {
            		return Boolean.TRUE.toString();
            	} else {
            		return null;
            	}
            }
            
        	return super.getAttribute(obj, attributeName);
        }
    }
    
    /***
     * Get the schema for the AssigneesTabHandler
     */
    public SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext)
        throws Exception
    {
        // The context is kept because getMetadata and getAdapter both read it, so this method must
        // run before either of them.
        thmdc = mdcontext;
        SchemaElement listAdapter = new SchemaModKeyAdapter(
                "assignees", // name 
                "factory", // springFactory 
                51, // eType 
                "adapter", // adapterSpringId 
                "metadata");

        return new SchemaElement[] { listAdapter };
    }

    public ObjectAdapterMetaData getMetadata() throws Exception
    {
    	// The metadata is cached once it is built. If the screen lookup fails, null is returned
    	// and nothing is cached, so the next call tries again.
    	if (tewsMetadata == null) {
    		Screen screen = null;
    		ScreenHandler screenHandler = null;
    		try	{
    			String screenName = null;
    			screenName = thmdc.getConfig().getString("ListScreen");
    			screen = thmdc.getImsEnvironment().getScreenProvider().getScreenByTag(screenName);
    			screenHandler = TabHandlerHelper.createScreenHandler(screen);
    		} 
    		catch (Exception ex) {
    			TheContainer.logErrorMessage("Unable to get screen for " + this.getClass().getName());
    			return null;
    		}
            tewsMetadata =  new ScreenMetaDataAdapter(screenHandler, new ScreenHandlerMetaDataContextImpl(thmdc.getImsEnvironment(), thmdc.getTask(), screen));
            ((ScreenMetaDataAdapter)tewsMetadata).setUniqueNameParamName("%USER_DN%");
    	}
        
        return tewsMetadata;
    }
    
    public ObjectAdapter getAdapter()
    {
    	if (tewsAdapter == null) {
            tewsAdapter = new Adapter(Localizer.getInstance(), ObjectType.USER, thmdc.getImsEnvironment().getUniqueName());
    	}    	
        return tewsAdapter;
    }
    
    public SchemaModKey.Factory getFactory()
    {
    	if (factory == null) {
        	factory = new AssigneesTEWSFactory();
    	}
    	
        return factory;
    }
    
    private class AssigneesTEWSFactory extends SchemaModKey.Factory
    {
        /***
         * The input Map holds a known structure for a given object.
         *
         * Key          Value
         * FilterX      Map containing filter information
         * other keys   Unique Name of a user to select
         */
        public AssigneesTEWSFactory()
        {
        }

        /***
         * Finds the users described by the data map and adds them to the list
         * and to the assignees.
         *
         * @throws Exception IMSException if no user is found
         * @return the users found
         */
        public Collection create(List list, Map data) throws Exception
        {
        	// An entry that matches no user is an error rather than being ignored.
        	Set newUsers = findUsers(data);
        	if (newUsers.size() == 0) {
            	throw new IMSException("5510", null);	
        	}
        	// New users go into both the tab's list and the assignee list, so the two stay in
        	// step.
        	UtilMethods.addUnique(list, newUsers);
        	addAssignees(newUsers);
        	return newUsers;
        }
        
        /**
         * This method removes the users described by the data map.
         */
        public void remove(List list, Map data) throws Exception
        {
            // A removal that matches no user fails with its own error code.
            Collection removedUsers = findUsers(data);
            if (removedUsers.size() == 0) {
            	throw new IMSException("5511", null);	
            }
            list.removeAll(removedUsers);
            removeAssignees(removedUsers);

        }

        private Set findUsers(Map data) throws Exception {
        	SearchHandler us = getSearchHandler();
        	// Searches run under the assignees tab's security setting, the same as the tab's
        	// search screen.
        	us.setSecurity( UserSearchHandler.ASSIGNEES_TABHANDLER);
        	us.setPrimarySearch();
        	UserProvider up = InternalServiceAccessor.getUserProvider(_taskSession.getIMSEnvironment());
	        Set usersAddedRemoved = new HashSet();
	        HashMap filterData = new HashMap();
	        AttributeRightsCollection attributes =  getScreenHandler("ListScreen").getAttributeRightsCollection();
	        // Found users are loaded with %USER_DN% so that they carry the unique name used by the
	        // list metadata.
	        attributes.addEntry(new AttributeRight("%USER_DN%", PermissionType.READONLY));
        	for (Iterator i = data.keySet().iterator(); i.hasNext();) {
        		String key = (String)i.next();
            	if (key.startsWith("Filter")) {
            		HashMap filterTerms = (HashMap)data.get(key);
            		// The number after "Filter" becomes the term index. For example, "Filter3"
            		// gives the keys Filter.3.Field, Filter.3.Op and so on. A suffix that is not a
            		// number throws NumberFormatException.
            		int index = Integer.parseInt(key.substring("Filter".length()));
            		String field = (String)filterTerms.get("Field");
            		String op = (String)filterTerms.get("Op");
            		String value = (String)filterTerms.get("Value");
            		// A blank value is stored as "". A blank conjunction is left out of the
            		// filter.
            		if (empty(value)) value = "";
            		String conj = (String)filterTerms.get("Conj");
            		if (empty(conj)) conj = null;
            		filterData.put("Filter." + index + ".Field", field);
            		filterData.put("Filter." + index + ".Op", op);
            		filterData.put("Filter." + index + ".Value", value);
            		if (conj != null) {
                		filterData.put("Filter." + index + ".Conj", conj);
            		}
            	} else {
            		try {
            			// Any key without the "Filter" prefix is taken as a user's unique name.
            			// Names that are not found are logged and skipped, so the other entries
            			// still count.
            			User user = up.findUser((String)data.get(key),  attributes.getAttributes());
            			usersAddedRemoved.add(user);
            		} catch (NoSuchObjectException ex) {
            			TheContainer.logInfoMessage("Unable to find User in Assignees Tab Handler " + (String)data.get(key));
            		}    		
            	}
        	}
        	// The search runs once over all the filter terms together, and only if there is at
        	// least one term.
        	if (filterData.size() > 0) {
	        	Vector filterUsers = (Vector)us.search(filterData);
        		for (Iterator i = filterUsers.iterator(); i.hasNext();) {
        			User user = (User)i.next();
        			// Search results are given the same attributes that findUser loads, so users
        			// from both routes look alike.
        			user.addAttributes(attributes);
        		}
        		usersAddedRemoved.addAll(filterUsers);
        	}
        	return usersAddedRemoved;
        }

			private boolean empty(String value) {
	        	// Blank means null, empty, or only whitespace.
	        	if (value == null || value.trim().length() == 0) {
	        		return true;
	        	}
	        	return false;
			}
        
        public Object find(List list, Map data) throws Exception {
            // Lookup through this factory is not supported. Users are resolved only in create and
            // remove.
            throw new RuntimeException("AssignmentTEWSFactory.find() should never be called.");
        }
        
        public boolean isCreateOnePhase()
        {
            return true;
        }

    }
   
    public boolean isWorkitemDeleted()
    {        
        int availability = UtilMethods.getWorkItemAvailability(_taskSession);            
        // Availability 4 or 5 is treated as a deleted work item.
        return( availability == 4 || availability == 5);
    }
    
    //fields of the TabHandler
    /** A String identifier for the configuration parameter indicating whether
     *  delegates may reassign the work item. */
    public static final String DELEGATES_MAY_REASSIGN = "DelegatesMayReassign";
    /** A String identifier for the configuration parameter indicating whether
     *  the tab handler should always be displayed as readonly. */
    public static final String READ_ONLY = "ReadOnly";
    public static final String IN_SCOPE = "InScope";


}
