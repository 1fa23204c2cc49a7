package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.IMEventName;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.WorkflowService;
import com.talbevel.ims.businessprocess.WorkflowUser;
import com.talbevel.ims.events.BaseWorkItemBulkEvent;
import com.talbevel.ims.events.WorkItemBulkApprove;
import com.talbevel.ims.events.WorkItemBulkReject;
import com.talbevel.ims.events.WorkItemBulkRelease;
import com.talbevel.ims.events.WorkItemBulkReserve;
import com.talbevel.ims.exception.SubjectNotSetException;
import com.talbevel.ims.tews6.SchemaAttribute;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.ims.tews6.SchemaModKey;
import com.talbevel.ims.tews6.SchemaModKeyObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.portal.service.workflow.core.IWorkItem;
import com.talbevel.portal.service.workflow.core.WorkflowException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/** This class is used to render the Worklist Tab (also called as TheWorkList Tab )
 * This screen is used by Workflow
 * Users to Bulk approve/Reserve/Release/Reject the Tasks.
 */
public class WorkListTabHandler extends TabHandlerBase {

	private static final long serialVersionUID = -7941617585868870606L;

    /**DELEGATED_ITEMS_APPEAR Configuration property name in the Tab configuration.
     */
    public static final String DELEGATED_ITEMS_APPEAR
        = "DelegatedItemsAppear";

    /** DELEGATED_ITEMS_READ_ONLY Configuration property name in the Tab configuration.
     */
    public static final String DELEGATED_ITEMS_READ_ONLY
        = "DelegatedItemsReadOnly";

    /** The 'BulkOperations' configuration property name.
     * This attribute identifies which bulk operations are allowed in Worklist screen.
     */
    public static final String BULK_OPERATIONS
        = "BulkOperations";

    /** The 'ShowSearch' configuration property name.
     * This attribute identifies wether search is allowed for Tasks on Workflow Screen.
     */    
    public static final String SHOW_SEARCH
        = "ShowSearch";

    /** This is the attribute name that will be used for SearchHandler
     */
    public static final String SEARCH_SCREEN
        = "SearchScreen";

    /** Transient attribute in TaskSession holding the owner of a bulk operation.
     */
    public static final String ACTION_WF_BULK_OWNER
        = "action.wf.bulk.owner";

    /** Transient attribute in TaskSession holding
     * all the WorkItems selected in this session
     */
    public static final String ACTION_WF_BULK_SELECTION
        = "action.wf.bulk.selection";
	
    /*
     * Statics for the supported bulk operations.
     */
    public static final String RELEASE = "release";
    public static final String RESERVE = "reserve";
    public static final String REJECT = "reject";
    public static final String ACTION_WF_BULK = "action.wf.bulk";
    public static final String APPROVE = "approve";


	public User getUser() throws SubjectNotSetException, Exception {
        return (User)_taskSession.getSubject();
    }

    public SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext) throws Exception {
        return workListSchema;
    }

    public SchemaModKey.Factory getObjectFactory() {
        return new SchemaModKey.Factory();
    }

    public Vector getWorkList() throws Exception {
        // The session subject must be a User; any other subject type makes this cast fail.
        WorkflowUser taskSubject = new WorkflowUser(((User)_taskSession.getSubject()));
        WorkflowService ws = InternalServiceAccessor.getWorkflowService();

        List workitemList = ws.getWorklist(taskSubject, taskSubject.getEnvironmentOid(), true);

        // The Vector constructor copies the service's list, so changing the returned Vector leaves
        // that list untouched. No list (no workflow session) is an empty work list.
        return workitemList == null ? new Vector() : new Vector(workitemList);
    }

    public ScreenHandler getScreenHandler(String screenToReturn) throws Exception {
        ScreenHandler screenHandler = super.getScreenHandler(screenToReturn);
        // Only the handler registered under SEARCH_SCREEN gets this tab attached; other
        // SearchHandler screens are returned unchanged.
        if( screenHandler instanceof SearchHandler){
            if(SEARCH_SCREEN.equals(screenToReturn)){
            	((SearchHandler)screenHandler).setTabHandler(this);
            } 
        }
        return screenHandler;
    }

    /** The bulk operation of a request: approve, reject, release or reserve. */
    private String bulkAction;

    public String getBulkAction() {
        return bulkAction;
    }

    public void setBulkAction(String bulkAction) {
        this.bulkAction = bulkAction;
    }

    /**
     * Sets the bulk action, its owner (the subject) and the selection (the subject's work items
     * whose Id the WorkList rows of the data name) as generateEvents reads them.
     */
    public void updateRawData(HashMap data) throws Exception {
        super.updateRawData(data);
        if (bulkAction == null)
            return;
        Collection<String> ids = new HashSet<String>();
        for (Object key : data.keySet())
            if (((String) key).startsWith("WorkList.") && ((String) key).endsWith(".Id"))
                ids.add((String) data.get(key));
        Vector selection = new Vector();
        for (Object workItem : getWorkList())
            if (ids.contains(((IWorkItem) workItem).getId().toString()))
                selection.add(workItem);
        _taskSession.setTransientAttribute(ACTION_WF_BULK, bulkAction);
        _taskSession.setTransientAttribute(ACTION_WF_BULK_OWNER, new WorkflowUser((User) _taskSession.getSubject()));
        _taskSession.setTransientAttribute(ACTION_WF_BULK_SELECTION, selection);
    }

    /**
     * Each worklist row exposes these twelve attributes under a single object-factory element.
     */
    private static final SchemaElement[] workListSchema = new SchemaElement[] { new SchemaAttribute("BulkAction"), new SchemaModKeyObject("WorkList", "ObjectFactory", SchemaModKey.FLAGS_READONLY,
            new SchemaElement[] { new SchemaAttribute("Id"), new SchemaAttribute("State"), new SchemaAttribute("StateName"), new SchemaAttribute(
                    "ProcessInstanceId"), new SchemaAttribute("ActivityInstanceId"), new SchemaAttribute("Name"), new SchemaAttribute("Title"),
                    new SchemaAttribute("LastUpdateDate"), new SchemaAttribute("Initiator"), new SchemaAttribute("InitiationDate"), new SchemaAttribute(
                            "DelegatedFrom"), new SchemaAttribute("MappingLevel") })
    };
    
    /**
     * @return    the events that may be genreated from tab events
     */
    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception {
        // All four bulk events are always listed, because the one that fires is chosen only when
        // generateEvents reads the session action.
        Vector events = new Vector();
        events.add(IMEventName.getName(WorkItemBulkApprove.class));
		events.add(IMEventName.getName(WorkItemBulkReject.class));
		events.add(IMEventName.getName(WorkItemBulkRelease.class));
		events.add(IMEventName.getName(WorkItemBulkReserve.class));
        return events;
    }   
    
    /**
     * Enqueues the bulk event matching the requested bulk action.
     */
    public void generateEvents() throws Exception {
        BaseWorkItemBulkEvent bulkEvent = null;
		// The action, owner and selection must already be stored as transient session attributes.
		// The action must equal APPROVE, REJECT, RELEASE or RESERVE.
		String action = (String)_taskSession.getTransientAttribute(ACTION_WF_BULK);
		WorkflowUser user = (WorkflowUser)_taskSession.getTransientAttribute(ACTION_WF_BULK_OWNER);
		Collection<IWorkItem> workItems = (Collection)_taskSession.getTransientAttribute(ACTION_WF_BULK_SELECTION);
		// Each branch reads the selection from the session again, so it gets the same attribute
		// value that workItems holds.
		if( APPROVE.equals(action) ){
            bulkEvent = new WorkItemBulkApprove(_taskSession,
            		getWorkItemsInfo((Collection)_taskSession.getTransientAttribute(ACTION_WF_BULK_SELECTION)),
            		user);
		} else if( REJECT.equals(action) ) {
            bulkEvent = new WorkItemBulkReject(_taskSession,
            		getWorkItemsInfo((Collection)_taskSession.getTransientAttribute(ACTION_WF_BULK_SELECTION)),
            		user);
		} else if( RELEASE.equals(action) ){
            bulkEvent = new WorkItemBulkRelease(_taskSession,
            		getWorkItemsInfo((Collection)_taskSession.getTransientAttribute(ACTION_WF_BULK_SELECTION)),
            		user);
		} else if( RESERVE.equals(action) ){
            bulkEvent = new WorkItemBulkReserve(_taskSession,
            		getWorkItemsInfo((Collection)_taskSession.getTransientAttribute(ACTION_WF_BULK_SELECTION)),
            		user);
        }
		// A request without a bulk action (a view of the work list) has no event.
		if (bulkEvent != null)
			_taskSession.enqueuePrimaryEvent(bulkEvent);
    }

	/**
	 * Builds one string per item as id + "#%$" + delegatedFromDN. For example, id 42 delegated
	 * from "cn=a" gives "42#%$cn=a", and a null DN gives "42#%$null".
	 */
	private Collection<String> getWorkItemsInfo(Collection<IWorkItem> workItems) {
		// The list is sized to the selection, so a null selection throws here.
		Collection<String> info = new ArrayList<String>(workItems.size());
		Iterator it = workItems.iterator();
		while(it.hasNext()){
			IWorkItem workItem = (IWorkItem)it.next();
			try {
				info.add(workItem.getId().toString() + "#%$" + workItem.getDelegatedFromDN());
			} catch( WorkflowException e ) {
			    // An item whose id or delegation lookup fails is logged and left out. The result
			    // can then be shorter than the selection, and the event covers only the remaining
			    // items.
			    logger.error("Skipping work item", e );
			}
		}
		return info;
	}

	public SearchHandler getSearchHandler() throws Exception
    {
        // The cast succeeds only when the screen configured under SEARCH_SCREEN is a
        // SearchHandler.
        return (SearchHandler)getScreenHandler(SEARCH_SCREEN);
    }

}
