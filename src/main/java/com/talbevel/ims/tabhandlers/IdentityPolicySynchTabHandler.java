package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.SynchronizeUserEvent;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.InvalidActionException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.BusinessPolicySet;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.BusinessPolicy;
import com.talbevel.llsdk6.imsapi.provider.BusinessPolicySetProvider;
import com.talbevel.llsdk6.imsapi.provider.SynchronizationProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Handles search, synchronization, and modification of identity policy sync objects
 */
public class IdentityPolicySynchTabHandler extends IdentityPolicyGenerateEvents 
{
	private static final long serialVersionUID = -6385175017382394891L;
	// Field names used when calling the Session methods.
   public static final String MEMBER = "Member";
   public static final String POLICY = "Policy";
   public static final String POLICIES = "Policies";
   public static final String POLICY_SET_NAME = "POLICY_SET_NAME";
   public static final String POLICY_SET_CATEGORY = "POLICY_SET_CATEGORY";
   public static final String POLICY_SET_DESCRIPTION = "POLICY_SET_DESCRIPTION";
   public static final String POLICY_NAME = "POLICY_NAME";
   public static final String POLICY_CATEGORY = "POLICY_CATEGORY";
   public static final String POLICY_APPLY_ONCE = "POLICY_APPLY_ONCE";
   public static final String POLICY_SOURCE_APPLIED = "Applied";
   public static final String POLICY_SOURCE_CURRENT = "Current";

   private Vector newallocations;
   private Vector reallocations;
   private Vector deallocations;

   /**
    * Gets the list of newallocation,reallocation and deallocation policies to user
    */
   public Vector getPolicyLists(User subject)
   {

      Vector result = new Vector();

      BusinessPolicySetProvider policyProvider = null;
      SynchronizationProvider synchProvider = null;

      // The three lists are replaced on every call, so the getters below only ever reflect the
      // user most recently passed in.
      newallocations = new Vector();
      reallocations = new Vector();
      deallocations = new Vector();

      try
      {
         policyProvider = InternalServiceAccessor.getBusinessPolicySetProvider(_taskSession.getIMSEnvironment());
         synchProvider = InternalServiceAccessor.getSynchronizationProvider(_taskSession.getIMSEnvironment());
         // The provider fills the three vectors it is handed; any exception is printed and
         // rethrown unchecked to the caller.
         synchProvider.synchronizeUserWithIdentityPolicies(subject, newallocations, reallocations,deallocations);

      }
      catch(Exception e)
      {
         e.printStackTrace();
         throw new RuntimeException(e);
      }

      // Callers read the outcome through the three getters; this vector is always returned empty.
      return result;
   }

   /**
    * Gets the list of newallocation policies for the user
    */
   public Vector getNewAllocationsList()
   {
      // Null until getPolicyLists has run once; the same holds for the other two getters.
      return newallocations;
   }

   /**
    * Gets the list of reallocation policies for the user
    */
   public Vector getReAllocationsList()
   {
      return reallocations;
   }

   /**
    * Gets the list of deallocation policies for the user
    */
   public Vector getDeAllocationsList()
   {
      return deallocations;
   }

   /**
    * Validates the data in a tab
    */
   public void dataValidate() throws Exception
   {
      // allows this tab to be saved without datavalidate
   }


   /**
    * Validates the security (Tasks/Environments) in a tab.  Each tab
    * will determine  if it is to be accessable to the Manager.  The
    * tab containing the task will determine whether the Ok button is to performed.
    */
   public void securityValidate() throws Exception
   {
      // allows this tab to be saved without securityvalidate
   }

   /**
    * Updates the BusinessPolicySet business object with datamodel information
    */

   public void updateRawData(HashMap filterData)throws TabNotFoundException,
                                                                    TabDataNotFoundException,
                                                                    DataNotFoundException,
                                                                    InvalidActionException,
                                                                    Exception
   {
      // An empty map leaves the policy set untouched and skips building the raw data collection.
      if (filterData.isEmpty())
      {
         return;
      }


      RawDataCollection collection = TabHandlerHelper.buildRawDataCollection(filterData);

      // On a task whose subject is not a BusinessPolicySet, such as a user, the basic fields are
      // left alone.
      Object subject = _taskSession.getSubject();
      BusinessPolicySet policySet = (subject instanceof BusinessPolicySet) ? (BusinessPolicySet) subject : null;

      // Keys match case-insensitively, so "policy_set_name" also sets the friendly name; other
      // keys are ignored here, and a non-String value fails the cast.
      Set keySet = filterData.keySet();
      Iterator iter = keySet.iterator();
      while (policySet != null && iter.hasNext())
      {
         String key = (String)iter.next();
         String value = (String)filterData.get(key);

         if(key.equalsIgnoreCase(POLICY_SET_NAME))
         {
        	 policySet.setFriendlyName(value);
         }
         else if (key.equalsIgnoreCase(POLICY_SET_DESCRIPTION))
         {
        	 policySet.setDescription(value);
         }
         else if (key.equalsIgnoreCase(POLICY_SET_CATEGORY))
         {
        	 policySet.setCategory(value);
         }
      }  

      Vector addPolicies = collection.getDataByModKey("add");

      int numAdds = collection.getMaxIndexForModKey("add");

      if (!addPolicies.isEmpty())
      {
        
        // Caps the declared maximum index at the number of entries present, e.g. a maximum of 7
        // with 3 add entries gives 3.
        if (numAdds > addPolicies.size()) {
           numAdds = addPolicies.size();
        } // end if

        String[] userDatas = new String[addPolicies.size()];
        String[] groupDatas = new String[addPolicies.size()];
        String[] orgDatas = new String[addPolicies.size()];
        String[] memberDatas = new String[addPolicies.size()];
        int maxIdx = 0;
        for (int index = 0; index < addPolicies.size(); index++)
        {
           RawData policyData = (RawData) addPolicies.elementAt(index);
           policyData.getAction();
           policyData.getValue();
           int idx = policyData.getIndex();          

           if (idx > maxIdx) {
              maxIdx = idx;
           } //end if - keep track of the max index
                      
           
        }// end for 

   }
   }


   /**
    * Get raw data for a tab and return a HashMap of the name value pairs
    */

   public HashMap getRawData() throws Exception
   {
      HashMap data = new HashMap();
      User user = null;
      
      user = (User)_taskSession.getTSContext().getSubject();      

      // Refreshes the new, re- and deallocation lists for this user before they are read.
      getPolicyLists(user);

      try
      {
         // Keys are numbered by list position, e.g. the second new allocation gives
         // "Newallocations.currentvalue1.POLICY_NAME"; a null name or null action set just omits
         // that key.
         for(int i = 0 ; i < newallocations.size(); i++ )
         {
            BusinessPolicy policy = (BusinessPolicy)newallocations.elementAt(i);
            
            String policyFriendlyName = policy.getFriendlyName();
                               
             if (policyFriendlyName != null) {
                data.put("Newallocations.currentvalue" + i + "." + POLICY_NAME,policyFriendlyName);
             }
             
            ChangeActionCollection allocations = policy.getAllocationActions();           
            
            if (allocations != null)
            {
               // The marshalled actions are wrapped in a CDATA section so their markup is carried
               // as text in XML.
               data.put("Newallocations.currentvalue" + i + "." + "AddChange","<![CDATA[" + allocations.marshall() + "]]>");
            }
         }

         for(int i = 0; i < reallocations.size(); i++ )
         {
            BusinessPolicy policy = (BusinessPolicy)reallocations.elementAt(i);
            
            String policyFriendlyName = policy.getFriendlyName();
            
             if (policyFriendlyName != null) {
                data.put("Reallocations.currentvalue" + i + "." + POLICY_NAME,policyFriendlyName);
             }           
              
            ChangeActionCollection allocations = policy.getAllocationActions();           
                    
            if (allocations != null)
            {
               data.put("Reallocations.currentvalue" + i + "." + "AddChange","<![CDATA[" + allocations.marshall() + "]]>");
            }
         }

         for(int i = 0; i < deallocations.size(); i++ )
         {
            BusinessPolicy policy = (BusinessPolicy)deallocations.elementAt(i);
            
            String policyFriendlyName = policy.getFriendlyName();

             if (policyFriendlyName != null) {
                data.put("Deallocations.currentvalue" + i + "." + POLICY_NAME,policyFriendlyName);
             }
            
            // Deallocations use the deallocation actions under "RemoveChange", while the other two
            // lists use allocation actions under "AddChange".
            ChangeActionCollection allocations = policy.getDeallocationActions();           

            if (allocations != null)
            {
               data.put("Deallocations.currentvalue" + i + "." + "RemoveChange","<![CDATA[" + allocations.marshall() + "]]>");
            }
         }
      }
      catch (Exception e)
      {
         // An exception in any policy ends all three loops and is passed on to the caller.
         e.printStackTrace();
         throw e;
      }

      return data;
   }

   public void generateEvents() throws Exception{
      // Tabs that are not primary return without enqueuing a synchronize event.
      if (!_primaryTab) {

           return;

      } // end if we are not the primary tab



      generateSynchEvent();

 }
 
 private void generateSynchEvent() throws Exception {
     TheContainer.logDebugMessage("Generating a synch event");

     Object subj = _taskSession.getSubject();

     User user = (User) subj;

     // The user is marked for flushing before its synchronize event is queued.
     _taskSession.setFlushNeeded(user);

     // The event carries the user's organization as returned by getOrg(null).
     SynchronizeUserEvent event = new SynchronizeUserEvent(_taskSession,user,user.getOrg(null));
     
     _taskSession.getTabHandlers();
     // Workflow settings from this tab's configuration properties are applied before the event is
     // queued as the primary event.
     TabHandlerHelper.setTaskWorkflow(event, _configProperties);
     _taskSession.enqueuePrimaryEvent(event);
 }

}
