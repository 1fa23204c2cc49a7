package com.talbevel.ims.events;

import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.tabhandlers.DelegationDateUtils;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.List;

/**
 * The Base class of events related to Delegation. This has data that is
 * common to any Delegation type event.
 *
 */
public abstract class BaseDelegationEvent extends IMSEvent {

   /**
    * Return code after successfully executing this event 
    */
   protected static final int UNUSED_SUCCESS_RETURN_CODE = 1;
   
   private User delegateFrom=null;
   private User delegateTo=null;

   /**
    *    BaseDelegationEvent Constructor
    */
    public BaseDelegationEvent(final TaskSession taskSession, final String name, final User delegateFrom,
         final User delegateTo) {
        super(taskSession,name);
      this.delegateFrom = delegateFrom;
      this.delegateTo = delegateTo;
   }
    
    /**
     * this method will clean up any invalid entries in the delegation attribute.
    */
    protected void cleanUpDelegations() throws EventExecuteStateException {
       try {

          // Step 1: Remove the delegation entries that are due for cleanup.
          User currentDelegateTo = getCurrentUser(delegateTo);
          // Step 1 works on a freshly fetched copy of the delegate, not on the user captured when
          // the event was built. This way removals apply to the %DELEGATORS% values as they are
          // stored now.
          List delegationsToBeCleanedUp = DelegationDateUtils.getDelegationsToBeCleanedUp(currentDelegateTo);
          for (int i = 0; i < delegationsToBeCleanedUp.size(); i++)
          {
             String delegationToGo = (String) delegationsToBeCleanedUp.get(i);
             currentDelegateTo.directRemoveAttributeValue("%DELEGATORS%", delegationToGo);
          }

          // Step 2: Remove any entry from the delegation  attribute that is invalidated.
          currentDelegateTo = getCurrentUser(delegateTo);
          List delegatorDNs = DelegationDateUtils.getAllDelegators(currentDelegateTo);
          for (int i = 0; i < delegatorDNs.size(); i++)
          {
             String userDN = (String) delegatorDNs.get(i);

             try 
             {
               User found = findUser(userDN);
                
               // A delegator counts as gone whether the lookup returns null or throws
               // NoSuchObjectException. Either way, that delegator's entry is removed from the
               // delegate.
               if(found == null) 
               {
                  currentDelegateTo.directRemoveAttributeValue("%DELEGATORS%",DelegationDateUtils.getDelegationAttributeEntry(currentDelegateTo, userDN));    
               }
             } //Thrown if the delegator no longer exists
             catch (NoSuchObjectException e) 
             {
                currentDelegateTo.directRemoveAttributeValue("%DELEGATORS%", DelegationDateUtils.getDelegationAttributeEntry(currentDelegateTo, userDN));
             }
          }
       }
       catch (SmApiException e) 
       {
          // Any other lookup or removal failure ends the whole cleanup. Entries already removed
          // stay removed.
          throw new EventExecuteStateException(this, e);
       }
    }
    /**
     * this method is used to get the current delegate user.
    *
    * @param user
    * @return User
     * @throws NoSuchObjectException
     * @throws SmApiException
     */
    protected User getCurrentUser(User user) throws NoSuchObjectException, SmApiException
    {
       // The user is looked up again by unique name, so the result carries the current stored
       // attributes rather than the ones held by the event.
       return findUser( user.getUniqueName());
    } //getCurrentUser

    /**
     * Used to find a user given a user's unique name.
     *
     * @param userUniqueName
     * @return the user found
     * @throws NoSuchObjectException
     * @throws SmApiException
     */
    private User findUser(final String userUniqueName) throws NoSuchObjectException, SmApiException {
        try {
            UserProvider provider = InternalServiceAccessor.getUserProvider(this.getEnvironmentId());
            return provider.findUser(getTaskSession().getTSContext(), userUniqueName,
                    getDelegateUserAttributes());
        } catch(Exception e) {
            // NoSuchObjectException is rethrown as its own type, so callers such as
            // cleanUpDelegations can catch it apart from other lookup failures. Anything that is
            // neither that nor SmApiException becomes unchecked.
            if (e instanceof NoSuchObjectException) {
                throw (NoSuchObjectException)e;
            }
            if (e instanceof SmApiException) {
                throw (SmApiException)e;
            }
            throw new RuntimeException("Wrapped an unexpected exception should only be getting SmApiException.", e);
       }
    }
    
   private static AttributeRightsCollection DELEGATE_USER_ATTRIBUTES_COLLECTION = null;  
    
    /**
     * Gets the delegate user atttributes. This is used as part of the findUser() method.
     *
     * @return the attribute rights used when looking up users
     */
    protected AttributeRightsCollection getDelegateUserAttributes()
    {
      // The collection is built on the first call and shared by all instances. Lookups get only
      // %USER_DN% (read-only) and %DELEGATORS% (read-write), so any other attribute a subclass
      // needs must be added here.
      if(DELEGATE_USER_ATTRIBUTES_COLLECTION == null) 
      {
        AttributeRightsCollection arc = new AttributeRightsCollection();
        arc.addEntry(new AttributeRight("%USER_DN%", PermissionType.READONLY));
        arc.addEntry(new AttributeRight("%DELEGATORS%", PermissionType.READWRITE));
        DELEGATE_USER_ATTRIBUTES_COLLECTION = arc;
      }
      return DELEGATE_USER_ATTRIBUTES_COLLECTION;
    } //getDelegateUserAttributes

    /**
    * Method getPrimaryManagedObject.
    * @return ManagedObject
    */
   @Override
   public ManagedObject getPrimaryManagedObject() {
      // The delegator is the primary object and the delegate is the secondary one.
      return getDelegateFromUser();
   } //getPrimaryManagedObject

   /**
    * Method getSecondaryManagedObject.
    * @return ManagedObject
    */
   @Override
   public ManagedObject getSecondaryManagedObject() {
      return getDelegateToUser();
   } //getSecondaryManagedObject

   /**
    * 	Returns the delegateFrom User. 
    * 
    *	@return   User
    */
   protected User getDelegateFromUser() {
      return delegateFrom;
   } //getDelegateFromUser

   /**
    * 	Returns the delegateTo User. 
    * 
    *	@return   User
    */
   protected User getDelegateToUser() {
      return delegateTo;
   } //getDelegateToUser
} //BaseDelegationEvent
