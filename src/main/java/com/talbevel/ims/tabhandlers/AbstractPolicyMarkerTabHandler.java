package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.imapi.ext.EventDefinition;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.bootstrap.EventService;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.InvalidActionException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.Policy;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/*
*   This class is used to handle the assignment
*   and revocation of policies to resources.
*/
public abstract class AbstractPolicyMarkerTabHandler extends ProfileTabHandlerBase implements PolicyMarker{

    private static final long serialVersionUID = 6296200139891172475L;
    
    /**
     * Pending additions and removals, kept apart from the policies the object already had.
     */
    private Vector _addedPolicies;
    private Vector _removedPolicies;
    /**
     * Snapshot taken in initialize. Until then it is null, so addPolicy and removePolicy must not
     * run before initialize.
     */
    private Vector _originalPolicies = null;
    private String objectsVerb = null;

    // Property names
    public static final String LISTSCREEN	= "ObjectsListScreen";
    public static final String POLICY   	= "Policy";
    public static final String NAME   		= "UniqueName";
    
    // contructor
    public AbstractPolicyMarkerTabHandler()
    {
        super();
        _addedPolicies = new Vector();
        _removedPolicies = new Vector();
    }

    /**
     * Records a policy to add. Duplicates and policies the object already had at initialize are
     * skipped. Matching uses the Policy's equals through Vector.contains.
     */
    public void addPolicy(Policy policy) throws Exception
    {
        // if someone else has added it, then don't add it twice
        if(_addedPolicies.contains(policy))
        {
            TheContainer.logDebugMessage("AbstractPolicyMarkerTabHandler:addPolicy - " +
                "policy has already been added");
            return;
        }
        // if the object already has it, then don't add it
        else if(didObjectContainPolicy(policy))
        {
            TheContainer.logDebugMessage("AbstractPolicyMarkerTabHandler:addPolicy - " +
                "policy is already in object");                    
            return;
        }

        _addedPolicies.add(policy);            
    }

    /**
     * Checks against the snapshot from initialize, not the object's current policies.
     */
    protected boolean didObjectContainPolicy(Policy policy)
        throws SmApiException{

        return getOriginalPolicies().contains(policy);
    }

    public Vector getAddedPolicies()
    {
        return _addedPolicies;    
    }

    public Vector getOriginalPolicies()
    {
        return _originalPolicies;
    }

    /**
     * Read fresh from the managed object each call, not built from the added and removed lists.
     */
    public Vector getNewCurrentPolicies() throws Exception
    {
        return getObjectPolicies();
    }

    /**
    * Implementing classes need to implement so that
    * the framework can get the policies from 
    * the managed object
    */ 
    protected abstract Vector getObjectPolicies()
        throws SmApiException;

    public Vector getRemovedPolicies()
    {
        return _removedPolicies;
    }

    /**
     * True as soon as one addition or removal is recorded. Uncommitted policy objects are not
     * counted here; see isChangedPolicies.
     */
    public boolean isNewPolicies()
    {
        if(_addedPolicies.size() > 0 || _removedPolicies.size() > 0)
            return true;

        return false;
    }

    /**
     * Only policies present in the initialize snapshot are recorded for removal. Any other policy
     * is logged and ignored.
     */
    public void removePolicy(Policy policy) throws Exception
    {
        // if someone else has already removed it, then don't do remove it twice
        if(_removedPolicies.contains(policy))
        {
            TheContainer.logDebugMessage("AbstractPolicyMarkerTabHandler:removedPolicy - " +
                "policy has already been removed");
            return;
        }
        // if the object already has it, then remove it
        else if(didObjectContainPolicy(policy))
        {
            _removedPolicies.add(policy);
            return;
        }

        // object does not contain policy, cannot remove
        TheContainer.logDebugMessage("AbstractPolicyMarkerTabHandler:removePolicy - " +
            "policy is NOT in object - can not remove");                    

    }

    public void initialize(TabHandlerContext hdlrContext)  throws Exception
    {
        // The parent is initialized first so the task session is ready before the subject is read
        // below.
        super.initialize(hdlrContext);

        // initialize temp objects
        _originalPolicies = getObjectPolicies();
        // For example, a subject friendly name "User" and a policy action "Policy" give
        // "UserPolicys".
        objectsVerb = _taskSession.getSubject().getObjectType().getFriendlyName() +
							getPolicyAction() + "s";
    } 

    /**
    * Get objects from search so that they can be added or removed
    * 
    * @return Vector will contain ManagedObjects
    */   
    public Vector getObjects() throws Exception
    {    	
        ScreenHandler searchHandler = null;
        Vector objects = new Vector();
        try {
            // Get a search handler for the screen
            String searchScreenName = _configProperties.getString(LISTSCREEN);
	        // The inner catch handles handler creation failure, so the outer catch only sees a
	        // missing ObjectsListScreen property.
	        try {
	            searchHandler = TabHandlerHelper.createScreenHandler(searchScreenName, _taskSession);
	        }
	        catch (Exception ex) {
	            TheContainer.logErrorMessage("Unable to create search handler for AbstractPolicyTab");
	            return objects;
	        }
        } catch (AttributeNotPresentException e) {
            TheContainer.logErrorMessage("No search screen was present ");
            return objects;
        }

        try {
            objects = getObjects(searchHandler.getAttributeRightsCollection());
        } catch (Exception ex) {
            TheContainer.logErrorMessage("Unable to retrieve object " +
                getPolicyAction() + "s for AbstractPolicyTab");
        }
        return objects;
    }

    /**
    * Implementing classes overload this method to return the
    * objects that will be associated or disassociated
    * from the resource involved
    */ 
    protected abstract Vector getObjects(AttributeRightsCollection rights)
        throws SmApiException;

    public abstract void dataValidate() throws Exception;

    /**
     * No security checks are made by this tab.
     */
    public void securityValidate() throws Exception{}

    /**
    * Implementing classes will use this method
    * to update the remove and add the policies to
    * the managed object
    */
    public abstract void updateRawData(HashMap hashMap) throws TabNotFoundException,
        TabDataNotFoundException,
        DataNotFoundException,
        InvalidActionException,
        Exception;

    protected abstract String getPolicyAction();

    public abstract HashMap getRawData() throws Exception;

   /**
   * Answer with a phrase which describes the objects which this tab can
   * allocate and unallocate.
   *
   * @return a string describing the contained objects.
   */
  public String getObjectsVerb()
  {
      return objectsVerb;
  }

  public boolean hasPendingChanges() {
	  // Also reports pending when any policy object is still uncommitted, even with nothing added
	  // or removed.
	  return super.hasPendingChanges() || isNewPolicies() || isChangedPolicies();
	}
  
  /**
   * Stops at the first uncommitted object. If the object policies cannot be listed, the error is
   * logged and false is returned. Every element is cast to ManagedObject.
   */
  public boolean isChangedPolicies()
  {
    boolean isChanged = false;
    try {
      Vector objectPolicies = this.getObjectPolicies();
      ManagedObject obj;
      Iterator iter = objectPolicies.iterator();
      while(!isChanged && iter.hasNext()){
      		obj = (ManagedObject)iter.next();
	      isChanged = isChanged || obj.isUncommitted();
      }
    } catch(SmApiException e) {
      logger.error("Objects state unknown", e);
    }
    return isChanged;
 }
  
  protected EventDefinition getEventDefinition(ActionType actionType, ObjectType objectType)
    {
        EventService eventSrv = InternalServiceAccessor.getEventService();
        return eventSrv.findEventDefinition(actionType, objectType);
    }
  
  /**
   * Answer with a vector of event names that can possibly be generated during the
   * evolution of the task.
   * @param mdcontext the meta data for the owning task
   * @return a vector of event names
   */
  public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception
  {
    Vector results = new Vector();
    // Decide on event names and types from which objects and task
    EventDefinition eventDef = getEventDefinition(getActionType(), mdcontext.getTask().getPrimaryObjectType());
    if (eventDef != null)
      results.add(eventDef.getEventName());
    return results;
   }

   /**
   * Perform any necessary processing that occurs after the tab has been
   * commited. This normally corresponds to the enqueing of an event
   * within the task.
   */
    public void generateEvents() throws Exception
    {
        // No event is queued unless something was added, removed or left uncommitted, or when no
        // event is defined for the action and the subject's type.
        if(isNewPolicies() || isChangedPolicies()) {
            ManagedObject primaryObject = _taskSession.getSubject();
         EventDefinition eventDef = getEventDefinition(getActionType(), primaryObject.getObjectType());
            if (eventDef != null) {
                //Create and enqueue an event directly on the task...
                EventService eventSrv = InternalServiceAccessor.getEventService();
                IMSEvent event = eventSrv.createEvent(eventDef.getEventName(),
                                                      new Object[]{_taskSession, eventDef.getEventName(), primaryObject, getNewCurrentPolicies()});
                TheContainer.logDebugMessage("Enqueing event " + event.getEventName() + " for object " +
                                             primaryObject.getUniqueName());
                // Workflow settings from the tab configuration are attached before the event is
                // queued.
                TabHandlerHelper.setTaskWorkflow(event, _configProperties);
                _taskSession.enqueuePrimaryEvent(event);
            }
        }
    }

    /**
    * Implementing handlers must be able to answer with an ActionType
    * so that the correct event is enqueued
    */
    protected abstract ActionType getActionType();
    
}
