/*
 * Maintains a role's membership settings for one task tab, moving them between a flat key/value
 * map and the role object. updateRawData parses submitted entries. It sets the admin-manage flag
 * and the member add/remove change actions on the role directly, while membership policies are
 * built or matched and then staged through addPolicy and removePolicy in two pending lists.
 * getRawData works the other way, emitting the flag, the change actions and every current,
 * pending-add and pending-remove policy as CDATA-wrapped rule XML under indexed keys.
 * getNewCurrentPolicies merges the pending lists with the role's policies, and initialize keeps a
 * snapshot for getOriginalPolicies.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.InvalidActionException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.policy.MembershipPolicy;
import com.talbevel.llsdk6.imsapi.policy.Policy;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.TriggerRule;
import com.talbevel.llsdk6.imsapi.type.ChangeRuleType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.securityengine.ParsedRuleCache;

import java.util.HashMap;
import java.util.Vector;

public class RoleMembersTabHandler extends RoleGenerateEvents implements RolePolicyMarker
{
   private static final long serialVersionUID = 4203053123667102391L;
   public static final String ACTION = "Action";
   /**
    * Key of the flag that updateRawData reads as "1" or "true" and getRawData writes back as "1"
    * or "0".
    */
   public static final String ADMINMANAGEMEMBERS = "AdminsManageMembers";
   public static final String ADDCHANGE = "AddChange";
   public static final String REMOVECHANGE = "RemoveChange";
   /**
    * These action names tell updateRawData which rule a policy entry carries, and they form the
    * last segment of keys that getRawDataForModKey writes, for example Policy.add0.Member.
    */
   public static final String MEMBER = "Member";
   public static final String USER = "User";
   public static final String GROUP = "Group";
   public static final String ORG = "Org";   
   public static final String AccessTask = "AccessTask";
   public static final String POLICY = "Policy";
   public static final String POLICIES = "Policies";
   public static final String ACCESSROLE = "AccessRole";
   /**
    * Pending policy changes, kept free of repeats by addPolicy and removePolicy; isNewPolicies is
    * true once either list holds an entry.
    */
   private Vector _addedPolicies = new Vector();
   private Vector _removedPolicies = new Vector();
   /**
    * Snapshot of the role's policies taken by initialize; it stays null if the subject was not a
    * Role or initialize has not run.
    */
   private Vector _currentPolicies = null;
   
   
   public RoleMembersTabHandler()
   {
         
   }
   
   public void initialize(TabHandlerContext context) throws Exception
   {
      // The superclass is initialized before the subject is read.
      super.initialize(context);
      ManagedObject mObj = context.getSubject();
      if (mObj != null && mObj instanceof Role)
         _currentPolicies = ((Role)mObj).getMembershipPolicies();
   }
   
   public Vector getAddedPolicies()
   {
      return _addedPolicies;
   }
   
   public Vector getRemovedPolicies()
   {
      return _removedPolicies;      
   }
   
   public void addPolicy(Policy genericPolicy) throws Exception
   {
      // Any non-membership policy fails here with ClassCastException. Repeats are decided by the
      // policy's equals through contains, first against the pending list and then against the
      // role's current policies, so a policy the role already has is never queued.
      MembershipPolicy policy = (MembershipPolicy)genericPolicy;
      if (_addedPolicies.contains(policy))
      {
         TheContainer.logDebugMessage("RoleMembersTabHandler:addPolicy - policy has already been added");
         return;
      }
      if  ( ((Role)_taskSession.getSubject()).getMembershipPolicies().contains(policy))
      {
         TheContainer.logDebugMessage("RoleMembersTabHandler:addPolicy - policy is already in role");
         return;
      }
      _addedPolicies.add(policy);      
   }
   
   public void removePolicy(Policy genericPolicy) throws Exception
   {
      // Queues a removal only when the role currently has the policy; a repeated request, or a
      // policy the role lacks, is only logged at debug level.
      MembershipPolicy policy = (MembershipPolicy)genericPolicy;
      if (_removedPolicies.contains(policy))
      {
         TheContainer.logDebugMessage("RoleMembersTabHandler:removedPolicy - policy has already been removed");
         return;
      } 
      if  ( ((Role)_taskSession.getSubject()).getMembershipPolicies().contains(policy))
         _removedPolicies.add(policy);      
      else
         TheContainer.logDebugMessage("RoleMembersTabHandler:removePolicy - policy is NOT in role - can not remove");      
   }
        
   public Vector getNewCurrentPolicies() throws Exception
   {
      // Removes each pending removal from the vector the role returns, then appends each pending
      // addition, and returns that same vector. With role policies [A, B], removals [B] and
      // additions [C], the result is [A, C].
      Vector currentValues = ((Role)_taskSession.getSubject()).getMembershipPolicies();      
      for (int i=0; i<_removedPolicies.size(); i++)
      {
         MembershipPolicy policy = (MembershipPolicy) _removedPolicies.elementAt(i);         
         currentValues.remove(policy);
      }
      
      for (int i=0; i<_addedPolicies.size(); i++)
      {
         MembershipPolicy policy = (MembershipPolicy) _addedPolicies.elementAt(i);         
         currentValues.add(policy);
      }      
      return currentValues;
   }
        
    /**
     * Of the three policy-kind questions only isMemberPolicy answers true, marking the policies
     * staged here as membership policies.
     */
    public boolean isAdminPolicy()
    {
       return false;
    }

    public boolean isMemberPolicy()
    {
       return true;
    }

    public boolean isOwnerPolicy()
    {
       return false;
    }  
    
    /**
     * True when at least one addition or removal is pending.
     */
    public boolean isNewPolicies()
    {
       if (_addedPolicies.size() > 0 || _removedPolicies.size() > 0)
          return true;
       else
          return false;
    }
   
    public void updateRawData(java.util.HashMap filterData) throws TabNotFoundException, TabDataNotFoundException, DataNotFoundException, InvalidActionException, Exception
    {
       // An empty map changes nothing; in a non-empty map, a key that is absent leaves its setting
       // unchanged.
       if (filterData.isEmpty())
         return;
       RawDataCollection collection = TabHandlerHelper.buildRawDataCollection(filterData);    
       Role role = (Role) _taskSession.getSubject();

       RawData data = collection.getSpecificParameter(ADMINMANAGEMEMBERS);
       if (data!=null)  
       {
          // Any value other than "1" or "true", in any letter case, clears the flag, so both "yes"
          // and "0" make the role not assignable.
          if (data.getValue().equalsIgnoreCase("1") || data.getValue().equalsIgnoreCase("True"))
             role.setRoleAssignable(true);
          else
             role.setRoleAssignable(false);
       }
       
       data = collection.getSpecificParameter(REMOVECHANGE);
       // The submitted string is passed as is to the role as its member-removal change actions;
       // the next step does the same for member additions.
       if (data!=null)
          role.setChangeActions(ChangeRuleType.MEMBER_REMOVE,data.getValue(), true);
       
       data = collection.getSpecificParameter(ADDCHANGE);
       if (data!=null)
          role.setChangeActions(ChangeRuleType.MEMBER_ADD,data.getValue(), true);
            
       // Add entries share an index per policy, and each entry's action says which part it
       // supplies; Member and User entries at index 0 plus a Member entry at index 1 build two
       // policies.
       Vector addPolicies = collection.getDataByModKey("add");
       int numAdds = collection.getMaxIndexForModKey("add");
       if (!addPolicies.isEmpty())
       {
          if (numAdds > addPolicies.size())
             numAdds = addPolicies.size();
          // Arrays are sized by the number of add entries, so each entry's index must be below
          // that count, or updateRawData throws before any policy is built. Parts not supplied
          // stay null and are passed that way to createMembershipPolicy. Actions other than the
          // five known ones are ignored.
          String [] userDatas = new String[addPolicies.size()];
          String [] groupDatas= new String[addPolicies.size()];
          String [] orgDatas = new String[addPolicies.size()];
          String [] memberDatas = new String[addPolicies.size()];
    		 String [] accesstaskDatas = new String[addPolicies.size()]; 
          // maxIdx is the highest index seen, and indices 0 through maxIdx each get one attempt,
          // including an index with no entries. Entries at indices 0, 0 and 2 give arrays of
          // length 3, maxIdx 2 and three attempts, the middle one with all parts null.
          int maxIdx = 0;
          for (int index = 0; index < addPolicies.size(); index++)
          {
             RawData policyData = (RawData) addPolicies.elementAt(index);
             String action = policyData.getAction();
             String value = policyData.getValue();
             int idx = policyData.getIndex();
             if (action.equals(USER))
                userDatas[idx] = value;
             else if (action.equals(GROUP))
                groupDatas[idx] = value;
             else if (action.equals(ORG))
                orgDatas[idx] = value;
             else if (action.equals(MEMBER))
                memberDatas[idx] = value;
             else if (action.equals(AccessTask))
    				    accesstaskDatas[idx] = value; 
             if (idx > maxIdx)
                maxIdx = idx;             
          }
          for (int j=0; j<=maxIdx; j++)
          {
             try
             {                
                // Each created policy goes through addPolicy, which skips any that is already
                // pending or already on the role.
                MembershipPolicy policy = role.createMembershipPolicy(memberDatas[j],userDatas[j],groupDatas[j],orgDatas[j],accesstaskDatas[j],true);
                addPolicy(policy);
                TheContainer.logInfoMessage("Successfully created membership policy " + memberDatas[j] + " on role "+ role.getFriendlyName());
             }
             catch (Exception ex)
             {
                // A failure for one index is logged and recorded as task error 4042 with the role
                // name and member value; the loop then moves on to the next index.
                TheContainer.logErrorMessage("Unable to create membership policy, xml did not validate");
                Object [] params = {role.getFriendlyName(), memberDatas[j]};
                _taskSession.addErrorObject(new TaskErrorObject("4042",params,"",ProcessStep.DATAVALIDATE,ErrorLevel.ERROR,_tagName)); 
             }
          }
       }
       
       Vector removePolicies = collection.getDataByModKey("remove");
       int numRemove = collection.getMaxIndexForModKey("remove");
       if (!removePolicies.isEmpty())
       {
          if (numRemove > removePolicies.size())
             numRemove = removePolicies.size();
          // Remove entries are spread into arrays the same way as additions, but AccessTask values
          // are not collected, so access task scopes play no part in matching a policy for
          // removal.
          String [] userDatas = new String[removePolicies.size()];
          String [] groupDatas= new String[removePolicies.size()];
          String [] orgDatas = new String[removePolicies.size()];
          String [] memberDatas = new String[removePolicies.size()];
          int maxIdx = 0;
          for (int index = 0; index < removePolicies.size(); index++)
          {
             RawData policyData = (RawData) removePolicies.elementAt(index);
             String action = policyData.getAction();
             String value = policyData.getValue();
             int idx = policyData.getIndex();
             if (action.equals(USER))
                userDatas[idx] = value;
             else if (action.equals(GROUP))
                groupDatas[idx] = value;
             else if (action.equals(ORG))
                orgDatas[idx] = value;
             else if (action.equals(MEMBER))
                memberDatas[idx] = value;
             if (idx > maxIdx)
                maxIdx = idx;
          }
          // For each index, the role's policies are scanned for the first one whose trigger rule
          // and user, group and org scope rules marshal to the same XML as the submitted parts
          // parsed through ParsedRuleCache. An empty submitted part becomes "", which matches a
          // policy lacking that rule.
          for (int j=0; j<=maxIdx; j++)
          {
             try
             {
                Vector policies =  role.getMembershipPolicies();
                for (int i=0; i <policies.size(); i++)
                {
                   MembershipPolicy policy  = (MembershipPolicy) policies.get(i);
                   TriggerRule memberRule = policy.getTriggerRule();
                   String memberXml = (memberRule!=null)?memberRule.marshall():"";
                   String memberXml2 = "";
                   // A part that was not submitted is null here or at the scope checks below, so
                   // length() throws and the index is reported as error 4042 instead of being
                   // removed. The member part is read for each scanned policy; the other parts are
                   // read only once the earlier rules match.
                   if (memberDatas[j].length() > 0)
                   {
                      TriggerRule memberRule2 = ParsedRuleCache.getMemberRule(memberDatas[j]);      
                      memberXml2 = (memberRule2!=null)?memberRule2.marshall():"";
                   }
                   if (memberXml.equals(memberXml2))
                   {
                      ScopeRule userScopeRule = policy.getScopeRule(ObjectType.USER);
                      String userXml = (userScopeRule!=null)?userScopeRule.marshall():"";
                      String userXml2 = "";
                      if (userDatas[j].length() > 0)
                      {
                         ScopeRule userScopeRule2 = ParsedRuleCache.getScopeRule(userDatas[j]);      
                         userXml2 = (userScopeRule2!=null)?userScopeRule2.marshall():"";
                      }
                      if (userXml.equals(userXml2))
                      {
                         ScopeRule groupScopeRule = policy.getScopeRule(ObjectType.GROUP);
                         String groupXml = (groupScopeRule!=null)?groupScopeRule.marshall():"";
                         String groupXml2 = "";
                         if (groupDatas[j].length() > 0)
                         {
                            ScopeRule groupScopeRule2 = ParsedRuleCache.getScopeRule(groupDatas[j]);      
                            groupXml2 = (groupScopeRule2!=null)?groupScopeRule2.marshall():"";
                         }
                         if (groupXml.equals(groupXml2))
                         {
                            ScopeRule orgScopeRule = policy.getScopeRule(ObjectType.ORG);
                            String orgXml = (orgScopeRule!=null)?orgScopeRule.marshall():"";
                            String orgXml2 = "";
                            if (orgDatas[j].length() > 0)
                            {
                               ScopeRule orgScopeRule2 = ParsedRuleCache.getScopeRule(orgDatas[j]);      
                               orgXml2 = (orgScopeRule2!=null)?orgScopeRule2.marshall():"";
                            }
                            if (orgXml.equals(orgXml2))
                            {
                               // passed all 4
                               removePolicy(policy);
                               // Only the first matching policy is queued; any later identical
                               // policy stays on the role.
                               break; // pop out of for loop looking for policy
                            }
                         }
                      }
                   }
                }
                // Logged after the scan whether or not a policy matched.
                TheContainer.logInfoMessage("Successfully removed membership policy " + memberDatas[j] + " on role "+ role.getFriendlyName());                
             }
             catch (Exception ex)
             {
                TheContainer.logErrorMessage("Unable to remove membership policy, xml did not validate");
                Object [] params = {role.getFriendlyName(), memberDatas[j]};
                _taskSession.addErrorObject(new TaskErrorObject("4042",params,"",ProcessStep.DATAVALIDATE,ErrorLevel.ERROR,_tagName));                 
             }
          }
       }
    }
    
    public HashMap getRawData() throws Exception
    {
       HashMap data = new HashMap();
       // The role is read through the task session context here, not through
       // _taskSession.getSubject() as in the other methods.
       Role role = (Role) _taskSession.getTSContext().getSubject();
       
       if (role.isRoleAssignable())
          data.put(ADMINMANAGEMEMBERS,"1");
       else
          data.put(ADMINMANAGEMEMBERS,"0");
       ChangeActionCollection action = role.getChangeActions(ChangeRuleType.MEMBER_ADD);
    
       if (action!=null)
       {
          // Change-action XML is wrapped in CDATA so it travels as text in the map; a null
          // collection leaves the key out.
          data.put(ADDCHANGE,"<![CDATA["+action.marshall()+"]]>");      
       }
       action = role.getChangeActions(ChangeRuleType.MEMBER_REMOVE);
       if (action!=null)
       {
          data.put(REMOVECHANGE,"<![CDATA["+action.marshall()+"]]>");             
       }
       
       // Each list is numbered from 0 on its own, so currentvalue0, add0 and remove0 can all
       // appear, each with its own parts.
       Vector policies = role.getMembershipPolicies();
       getRawDataForModKey(policies,data,"currentvalue");
       
       policies = _addedPolicies;
       this.getRawDataForModKey(policies,data,"add");
       
       policies = _removedPolicies;
       this.getRawDataForModKey(policies,data,"remove");
       
       return data;
    }
    
    private void getRawDataForModKey(Vector policies, HashMap data, String modKey) throws Exception
    {
      // For the policy at position i, each rule that exists is stored under
      // Policy.<modKey><i>.<part>; for example, the user scope of the second pending addition goes
      // to Policy.add1.User. A null rule produces no key.
      for (int i=0;i< policies.size(); i++)
      {
         MembershipPolicy policy = (MembershipPolicy) policies.elementAt(i);
         TriggerRule rule = policy.getTriggerRule();
         if (rule!=null)
            data.put(POLICY + "." + modKey + i + "." + MEMBER, "<![CDATA["+rule.marshall()+"]]>"); 
         rule = policy.getScopeRule(ObjectType.USER);
         if (rule!=null)
            data.put(POLICY + "." + modKey + i + "." + USER, "<![CDATA["+rule.marshall()+"]]>");
         rule = policy.getScopeRule(ObjectType.GROUP);
         if (rule!=null)
            data.put(POLICY + "." + modKey + i + "." + GROUP, "<![CDATA["+rule.marshall()+"]]>");
         rule = policy.getScopeRule(ObjectType.ORG);
         if (rule!=null)
            data.put(POLICY + "." + modKey + i + "." + ORG, "<![CDATA["+rule.marshall()+"]]>");
         rule = policy.getScopeRule(ObjectType.ACCESS_TASK);
         if (rule!=null)
    		      data.put(POLICY + "." + modKey + i + "." + AccessTask, "<![CDATA["+rule.marshall()+"]]>");	
      }       
      
    }
    /**
     * Returns the snapshot from initialize, not the role's current policies or the pending
     * changes.
     */
    public Vector getOriginalPolicies()
    {
       return _currentPolicies;
    }

	
}
