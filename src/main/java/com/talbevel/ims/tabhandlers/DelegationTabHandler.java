package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.IMEventName;
import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.DeleteDelegationEvent;
import com.talbevel.ims.events.ModifyDelegationEvent;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgScopeConstraint;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.UserFilter;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class DelegationTabHandler extends TabHandlerBase
{
	static final long serialVersionUID = -8144705883843010126L;
	public static final String START_DATE = "StartDate";
	public static final String END_DATE = "EndDate";
	public static final String IS_SELECTED = "Selected";
	public static final String HAS_DELEGATES = "HasDelegates";
	public static final String IN_SCOPE = "InScope";
	public static final String HIDE = "Hide";
	private static final String DELEGATE_LIST = "DelegateList";
	private static final String UNIQUE_NAME = "UniqueName";
	private static final String UID = "UID";
	/**
	 * Null until getDelegateList first runs; while null the tab has no pending changes, emits no
	 * events and skips its own security checks.
	 */
	private DelegateList delegates = null;
	private Date start = null;
    private Date end = null;
    public static final String READ_ONLY = "ReadOnly";


	/**
	 * Method intialize
	 *
	 * @param context A TabHandlerContext
	 *
	 * @exception java.lang.Exception
	 *
	 */
	public void initialize(TabHandlerContext context) throws java.lang.Exception
	{
		super.initialize(context);
	}

	/**
	 * Method hasPendingChanges
	 *
	 * @return true if there pending changes, otherwise false.
	 *
	 */
	public boolean hasPendingChanges()
	{
		if(delegates != null)
		{
			if(!delegates.getRemoved().isEmpty())
			{
				return true;
			}
			if(!delegates.getAdded().isEmpty())
			{
				return true;
			}
			if(!delegates.getModified().isEmpty())
			{
				return true;
			}
		}
		return false;

	}

	/**
	 * Method generateEvents
	 *
	 * @exception java.lang.Exception
	 *
	 */
	public void generateEvents() throws java.lang.Exception
	{
		TaskSession taskSession = getTHContext().getTaskSession();
		// The list was never loaded, so nothing can have changed and there is nothing to enqueue.
		if(delegates == null)
		{
			return;
		}
		Iterator i;
		ModifyDelegationEvent mdEvent;
		DeleteDelegationEvent ddEvent;

		// Removals are enqueued before additions and modifications, so a delete event is always
		// queued ahead of any modify event.
		for( i = delegates.getRemoved().iterator();i.hasNext(); )
		{
			DelegateUser du =(DelegateUser)i.next();
			ddEvent = new DeleteDelegationEvent(taskSession, getDelegatingUser(), du.getDelegateToUser());
			TabHandlerHelper.setTaskWorkflow(ddEvent, _configProperties);
			taskSession.enqueueSecondaryEvent(ddEvent);
		}

		for( i = delegates.getAdded().iterator();i.hasNext(); )
		{
			DelegateUser du =(DelegateUser)i.next();
			mdEvent = new ModifyDelegationEvent(taskSession, getDelegatingUser(), du.getDelegateToUser(), du.getStartDate(), du.getEndDate());
			// Additions and date changes share one event class, and only this flag tells them
			// apart.
			mdEvent.setIsAddDelegation(true);
			TabHandlerHelper.setTaskWorkflow(mdEvent, _configProperties);
			taskSession.enqueueSecondaryEvent(mdEvent);
		}

		for(i = delegates.getModified().iterator();i.hasNext(); )
		{
			DelegateUser du =(DelegateUser)i.next();
			mdEvent = new ModifyDelegationEvent(taskSession, getDelegatingUser(), du.getDelegateToUser(), du.getStartDate(), du.getEndDate());
			mdEvent.setIsAddDelegation(false);
			TabHandlerHelper.setTaskWorkflow(mdEvent, _configProperties);
			taskSession.enqueueSecondaryEvent(mdEvent);
		}

	}

	/**
	 * Method getDelegatingUser
	 *
	 * @return a user object of the delegating user.
	 *
	 * @exception java.lang.Exception
	 *
	 */
	public User getDelegatingUser()
		throws Exception
	{
		// The task's subject is the user who delegates; the cast fails if the subject is not a
		// User.
		return (User)_taskSession.getSubject();
	}


	/**
	 * Method getScreenHandler
	 *
	 * @param configPropName A String
	 *
	 * @return
	 *
	 * @exception java.lang.Exception
	 *
	 */
	public ScreenHandler getScreenHandler(String configPropName)
		throws Exception
	{
		ScreenHandler screenHandler = super.getScreenHandler(configPropName);
		// Only the screen configured as "SearchScreen" gets the delegate-specific security; other
		// screens keep the base handler's setup.
		if(screenHandler instanceof SearchHandler && "SearchScreen".equals(configPropName) )
		{
			((SearchHandler)screenHandler).setSecurity(UserSearchHandler.DELEGATES_TABHANDLER);
		}
		return screenHandler;
	}

	/**
	 * Method getDelegatesUserAttributes
	 *
	 * @return An AttributeRightsCollection filled with the delegates user attributes.
	 *
	 * @exception java.lang.Exception
	 *
	 */
	public AttributeRightsCollection getDelegatesUserAttributes()
		throws Exception
	{
		ListHandler listHandler = (ListHandler)getScreenHandler("ListScreen");
		AttributeRightsCollection arc = new AttributeRightsCollection();
		arc.addAll(listHandler.getAttributeRightsCollection());
		// Found users must carry the delegators attribute and the RDN, because delegation dates
		// and uniqueness checks are read from them.
		arc.addEntry(new AttributeRight("%DELEGATORS%", PermissionType.READWRITE));
		arc.addEntry(new AttributeRight("%USER_RDN%", PermissionType.READWRITE));
		return arc;
	}

	/**
	 * Method getStartDate
	 *
	 * @return a date that is the start date.
	 *
	 */
	public Date getStartDate()
	{
		// The first read fixes the start to the current time, and later reads return that same
		// instant until setStartDate replaces it.
		if(start == null)
		{
			start = new Date();
		}
		return start;
	}

	/**
	 * Method hasEndDate
	 *
	 * @return true if there is an end date, otherwise false.
	 *
	 */
	public boolean hasEndDate()
	{
		if(end == null)
		{
			return false;
		}
		return true;
	}

	/**
	 * Method getEndDate
	 *
	 * @return a date that is the end date.
	 *
	 */
	public Date getEndDate()
	{
		return end;
	}

	/**
	 * Method setEndDate
	 *
	 * @param endDate A Date
	 *
	 */
	public void setEndDate(Date endDate)
	{
		// Stored as a copy so later changes to the caller's Date do not alter it; a null argument
		// throws NullPointerException.
		end = (Date)endDate.clone();
	}

	/**
	 * Method setStartDate
	 *
	 * @param startDate A Date
	 *
	 */
	public void setStartDate(Date startDate)
	{
		// Stored as a copy for the same reason; a null argument throws NullPointerException.
		start = (Date)startDate.clone();
	}

	/**
	 * Method getCurrentValues
	 *
	 * @return a collection of the current values.
	 *
	 * @exception java.lang.Exception
	 *
	 */
	public java.util.Collection getCurrentValues()
		throws Exception
	{
		return getDelegateList().getCurrent();
	}

	/**
	 * Method addDelegate
	 *
	 * @param list A List
	 *
	 * @exception java.lang.Exception
	 *
	 */
	public void addDelegate(List list)
		throws Exception
	{
		AssignmentProperties aProps;
		// Every element must be an AssignmentProperties wrapping a User, or the cast throws.
		for(int i=0;i<list.size();i++)
		{
			aProps = (AssignmentProperties)list.get(i);
			addDelegate((User)aProps.getObject());
		}
	}

	/**
	 * Method addDelegate
	 *
	 * @param user An User
	 *
	 * @exception java.lang.Exception
	 *
	 */
	protected void addDelegate(User user)
		throws SmApiException, Exception
	{
		// The delegate attributes are loaded onto the user before the DelegateUser is built from
		// it.
		user.addAttributes(getDelegatesUserAttributes());
		DelegateUser du = getDelegateUser(user,getStartDate(),getEndDate());
		// Uses the field directly, so getDelegateList must already have run or this throws
		// NullPointerException.
		delegates.addDelegateUser(du);
	}

	/**
	 * Method getDelegateUser
	 *
	 * @param potentialDelegate An User
	 * @param start A Date
	 * @param end A Date
	 *
	 * @return a delegrate user object
	 *
	 */
	protected DelegateUser getDelegateUser(User potentialDelegate, Date start, Date end)
		throws Exception
	{
		Date[] proposedDates = new Date[2];
		proposedDates[0] = start;
		proposedDates[1] = end;
		DelegateUser result = DelegateUser.createDelegateUser(potentialDelegate, getDelegatingUser().getUniqueName(), start, end);

		//see if he has a delegate
		result.setHasDelegatesOfOwn(hasUserCoincidingDelegation(result));

		return result;
	}

	/**
	 * Method getDelegateList
	 *
	 * @return a Delegate List
	 *
	 * @exception java.lang.Exception
	 *
	 */
	public DelegateList getDelegateList()
		throws Exception
	{
		if(delegates == null)
		{
			// Matches users whose delegators value begins with the delegator's unique name plus
			// "#%$". For "uid=a" the prefix is "uid=a#%$", which keeps delegations from "uid=ab"
			// out.
			AttributeExpression ae = new AttributeExpression("%DELEGATORS%", OperatorType.STARTSWITH, getDelegatingUser().getUniqueName()+"#%$");
			UserFilter uf = new UserFilter(ae);
			Vector foundUsers = findUsers(uf);
			List initialDelgateUsers = new ArrayList();
			for(int i=0;i<foundUsers.size();i++)
			{
				User user = (User)foundUsers.get(i);
				DelegateUser newDelegateUser = DelegateUser.loadDelegateUser(user, getDelegatingUser().getUniqueName());
				// Out-of-scope delegates are still listed, but they carry the flag.
				newDelegateUser.setInScope(isUserInScope(user));
				newDelegateUser.setHasDelegatesOfOwn(hasUserCoincidingDelegation(newDelegateUser));
				initialDelgateUsers.add(newDelegateUser);
			}
			// The list is built once and reused, so later calls do not see directory changes.
			delegates = new DelegateList(getDelegatingUser().getUniqueName(), initialDelgateUsers);
		}
		return delegates;
	}


    /**
     *
     *
     * @param user An User
     * @param startDate A Date
     * @param endDate A Date
     *
     * @exception java.lang.Exception
     *
     */
    public void updateDelegateUser(DelegateUser user,Date startDate, Date endDate)
    	throws Exception
    {
        DelegateUser newDUser = DelegateUser.copyWithNewDates(user,startDate,endDate);
        //see if he has a delegate
        newDUser.setHasDelegatesOfOwn(hasUserCoincidingDelegation(newDUser));
        getDelegateList().addDelegateUser(newDUser);
    }

	/**
	 * Method getEventsGeneratedFromTab
	 *
	 * @param mdcontext A TabHandlerMetaDataContext
	 *
	 * @return
	 *
	 * @exception java.lang.Exception
	 *
	 */
	public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext)
		throws Exception
	{
		Vector result = new Vector();
		result.add(IMEventName.getName(ModifyDelegationEvent.class));
		result.add(IMEventName.getName(DeleteDelegationEvent.class));
		return result;
	}

	/**
	 * Method findUsers
	 *
	 * @param filter An UserFilter
	 *
	 * @return the list found
	 *
	 * @exception java.lang.Exception
	 *
	 */
	private Vector findUsers(UserFilter filter)
		throws Exception, SmApiException
	{
		OrgScopeConstraint osc = new OrgScopeConstraint();

		ScopeRule findDelegatesScopeRule = new ScopeRule(filter, osc, ObjectType.USER);
		TabHandlerContext thCtx = getTHContext();
		UserProvider userProvider = thCtx.getUserProvider();
		return userProvider.findManagedObjects(findDelegatesScopeRule,getDelegatesUserAttributes());
	}

	/**
	 * Method isReadOnly
	 *
	 * @return true if readonly otherwise false.
	 *
	 */
	public boolean isReadOnly()
	{
		try
		{
			// Only the value 1 makes the tab read-only; any other value, or a missing property,
			// leaves it editable.
			return getTHContext().getConfig().getInt(READ_ONLY) == 1;
        }
		catch(AttributeNotPresentException ape)
		{
			return false;
		}

	}

	/**
	 * Method isUserInScope
	 *
	 * @param user An User
	 *
	 * @return true if the user is in scope, otherwise false.
	 *
	 * @exception java.lang.Exception
	 *
	 */
	private boolean isUserInScope(User user)
		throws Exception
	{
		Vector userVector = new Vector(1);
		userVector.add(user);
		// Wraps one user in a vector so it can go through the same all-users check.
		return areUsersInScope(userVector);
	}

	/**
	 * Method areUsersInScope
	 *
	 * @param userList A Vector
	 *
	 * @return true if all the users are in scope, otherwise false.
	 *
	 * @exception java.lang.Exception
	 *
	 */
	private boolean areUsersInScope(Vector userList)
		throws Exception
	{
		TSContext tsContext = getTHContext().getTSContext();
		SecurityProvider securityProvider = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
		// True only if the administrator may run the current task on every user in the vector.
		return securityProvider.canAdminExecuteTaskOnObjects(tsContext, userList);
	}

	/**
	 * Method hasUserCoincidingDelegation
	 *
	 * @param du A DelegateUser
	 *
	 * @return true if delegations intersect otherwise false.
	 *
	 * @exception java.lang.Exception
	 *
	 */
	private boolean hasUserCoincidingDelegation(DelegateUser du)
		throws SmApiException, Exception
	{
		//Does the delegate himself have a delegate in the delegation dates.
		Date now = new Date();
		// The delegation being tested; the end may be null when there is no end date.
		Date[] parentDelegationDates = new Date[]{du.getStartDate(), du.getEndDate()};
		// Same prefix rule as getDelegateList, here finding users that this delegate has delegated
		// to.
		AttributeExpression ae = new AttributeExpression("%DELEGATORS%", OperatorType.STARTSWITH,
			du.getUniqueName()+"#%$");
		UserFilter aefilter = new UserFilter(ae);
		Vector childDelegates = findUsers(aefilter);

		//now we need to take all of his childDelegates and see if there is an intersection.
		User childDelegate;
		Date[] childDelegationDates;
		boolean intersects, userHasIntersectingDelegations = false;

		for(int i = 0; i < childDelegates.size(); i++)
		{
			childDelegate = (User)childDelegates.get(i);
			// The child's dates are read for the delegation from this delegate, not from the
			// original delegator.
			childDelegationDates = DelegationDateUtils.getDelegationDates(childDelegate, du.getUniqueName());
			// The same "now" is used for every child, so all of them are judged against one
			// instant.
			intersects = DelegationDateUtils.doDelegationsIntersect(now, parentDelegationDates, childDelegationDates);
			if(intersects)
			{
				// The loop does not stop at the first hit, so every child is still looked up; any
				// single overlap makes the result true.
				userHasIntersectingDelegations = true;
			}
		}
		return userHasIntersectingDelegations;
	}


	/**
	 * Method securityValidate
	 *
	 * @exception java.lang.Exception
	 *
	 */
	public void securityValidate()
		throws Exception
	{
		// Unchanged lists skip the read-only and scope checks and go straight to the base
		// validation.
		if(delegates != null && delegates.changed())
		{
			if(isReadOnly())
			{
				// A read-only tab rejects any change, with the same error code as a scope failure.
				throw new IMSException("4132",null);
			}

			//double check that you have all the users in scope.  this shouldnt be possible.
			Vector affectedUsers = new Vector();
			DelegateUser du;


			for(Iterator i = delegates.getRemoved().iterator();i.hasNext(); )
			{
				du =(DelegateUser)i.next();
				affectedUsers.add(du.getDelegateToUser());
			}

			for(Iterator j = delegates.getAdded().iterator();j.hasNext(); )
			{
				du =(DelegateUser)j.next();
				affectedUsers.add(du.getDelegateToUser());
			}

			for(Iterator k = delegates.getModified().iterator();k.hasNext(); )
			{
				du =(DelegateUser)k.next();
				affectedUsers.add(du.getDelegateToUser());
			}

			// One check covers all affected users, so a single out-of-scope user rejects the whole
			// save.
			if(!areUsersInScope(affectedUsers))
			{
				throw new IMSException("4132",null);
			}
		}
		// The base validation runs in every case, after this tab's own checks pass.
		super.securityValidate();
	}

	/**
	 * Method getRawData
	 *
	 * @return a HashMap of the raw data.
	 *
	 * @exception java.lang.Exception
	 *
	 */
	public HashMap getRawData()
		throws Exception
	{
		TheContainer.logDebugMessage("In DelegationTabHandler: getRawData");
		// This local hides the field and forces the list to load.
		DelegateList delegates = getDelegateList();
		HashMap data = new HashMap();
		String param;
		Collection currentDelegateUsers = delegates.getCurrent();
		int index = 0;
		for(Iterator current = currentDelegateUsers.iterator(); current.hasNext();)
		{

			DelegateUser user = (DelegateUser)current.next();
			// For the first delegate this gives the key "DelegateList.currentvalue0.UniqueName".
			String basePath = DELEGATE_LIST+".currentvalue"+(index++) +".";
			// UniqueName value
			param=basePath+UNIQUE_NAME;
			data.put(param,user.getUniqueName());
		}
		return data;
	}

	/**
	 * Method updateRawData
	 *
	 * @param filterData A HashMap
	 *
	 * @exception java.lang.Exception
	 *
	 */
	public void updateRawData(HashMap filterData)
		throws Exception
	{
		RawDataCollection collection = TabHandlerHelper.buildRawDataCollectionFilter(filterData);
		Vector rawDataSet = collection.getDataByParamName(DELEGATE_LIST);
		RawData rawData;
		UserProvider up = InternalServiceAccessor.getUserProvider(_taskSession.getIMSEnvironment());
		User user;
		// loop through all data by Param Name
		for (int i =0 ; i < rawDataSet.size() ; i++)
		{
			rawData = (RawData)rawDataSet.elementAt(i);
			// The user is looked up before the mod key is read, so entries with other keys are
			// still looked up but then ignored.
			user = up.findUser(rawData.getValue(),getDelegatesUserAttributes().getAttributes());
			// Only the exact keys "add" and "remove" act; any other key does nothing.
			if(rawData.getModKey().equals("add"))
			{
				TheContainer.logInfoMessage("DelegationTabHandler.UpdateRawData - adding delegate "+rawData.getValue());
				doTEWSAddDelegate(user);
			}
			if(rawData.getModKey().equals("remove"))
			{
				TheContainer.logInfoMessage("DelegationTabHandler.UpdateRawData - removing delegate "+rawData.getValue());
				doTEWSRemoveDelegate(user);
			}
		}
	}

	/**
	 * Method doTEWSAddDelegate
	 *
	 * @param delegateTo An User
	 *
	 * @exception java.lang.Exception
	 *
	 */
	private void doTEWSAddDelegate(User delegateTo)
		throws Exception
	{
		// Rejected requests log a warning and are skipped rather than failing the task.
		if(!isUserInScope(delegateTo))
		{
			TheContainer.logWarningMessage("Attempted to add a delegate user that isnt in scope of the administrator");
			return;
		}
		// Blocks a user from delegating to themselves.
		if(getDelegatingUser().equals(delegateTo))
		{
			TheContainer.logWarningMessage("Attempted to add a delegation from a user to them self.");
			return;
		}
		// Also loads the list, which addDelegate needs before it can add.
		if(getDelegateList().containsObject(delegateTo))
		{
			TheContainer.logWarningMessage("Attempted to add a delegation from a user to an existing delegate");
			return;
		}
		addDelegate(delegateTo);
	}

	/**
	 * Method doTEWSRemoveDelegate
	 *
	 * @param delegateTo An User
	 *
	 * @exception java.lang.Exception
	 *
	 */
	private void doTEWSRemoveDelegate(User delegateTo)
		throws Exception
	{
		if(!isUserInScope(delegateTo))
		{
			TheContainer.logWarningMessage("Attempted to remove a delegate user that isnt in scope of the administrator");
			return;
		}
		if(!getDelegateList().containsObject(delegateTo))
		{
			TheContainer.logWarningMessage("Attempted to remove a delegation for a user that is not being delegated to.");
			return;
		}
		// Reading the field is sound here because getDelegateList above has loaded it.
		delegates.removeDelegateUser(delegateTo.getUniqueName());
	}
}
