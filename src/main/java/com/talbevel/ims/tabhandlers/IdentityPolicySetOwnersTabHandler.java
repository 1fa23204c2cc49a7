package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.exception.InvalidActionException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.BusinessPolicySet;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.OwnerPolicy;
import com.talbevel.llsdk6.imsapi.policy.Policy;
import com.talbevel.llsdk6.imsapi.policy.rule.TriggerRule;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsimpl.securityengine.ParsedRuleCache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * UI Binding Tab handler for the policy\Owners tab in the IM tier of the UI. Provides hooks into the UI handling and
 * handles the updating the of raw data in the UI back into the sm taskbean.
 * The method used to add or remove users from a selection list is shown in this class.
 */

public class IdentityPolicySetOwnersTabHandler extends IdentityPolicyGenerateEvents{

    private static final long serialVersionUID = 7327909179626624890L;
    
    /**
     * key used to save the values added to a policy
     */
    public static final String POLICY = "Policy";

    /**
     * key used to save the values of the owners
     */
    public static final String OWNER="Owner";

    /**
     * Tag name associated with this current Tab Handler
     */
    public static final String IDENTITYPOLICYSETOWNERS ="IdentityPolicySetOwners";                                                              

    /**
     * attribute of the member objects that is used to display the correct item
     * within the selection list
     */
    public static final String NAME = "UniqueName";

    /**
     * this vector contains the new OwnerPolicies that need to be added to the PolicySet
     */
    private Vector _addedPolicies = new Vector();

    /**
     * this vector contains the ownerPolicies that need to be removed from the policy set
     */
    private Vector _removedPolicies = new Vector();

    /**
     * This vector contains the current OwnerPolicies for this PolicySet
     */
    private Vector _currentPolicies = null;

    /**
     * Search result screen name for the IdentityPolicySetOwnersTabHandler
     */

    public static final String  LISTSCREEN  = "OwnersListScreen";


    public IdentityPolicySetOwnersTabHandler(){
    }
    /**
     * returns the new owner policies that will be added to the policy set.
     *
     * @return Vector of the new owner policies that will be added to the policy set
     */

    public Vector getAddedPolicies(){
        return _addedPolicies;
    }

    /**
     * returns the old owner policies that will be removed from the policy set.
     *
     * @return Vector of the old owner policies that will be removed from the policy set
     */

    public Vector getRemovedPolicies() {
        return _removedPolicies;
    }

    /**
     * add the owner policy to the policy set
     */


    public void addPolicy(Policy genericPolicy) throws Exception{
        // The cast makes any non-owner policy fail here. A policy already queued is skipped, and
        // so is one already on the set, so this list only ever holds new owner policies. Both
        // checks rely on OwnerPolicy equality through Vector.contains.
        OwnerPolicy policy = (OwnerPolicy)genericPolicy;
        if (_addedPolicies.contains(policy)){
            TheContainer.logDebugMessage("IdentityPolicySetOwnersTabHandler:addPolicy - policy has already been added");
            return;
        }
        if(((BusinessPolicySet)_taskSession.getSubject()).getOwnerPolicies().contains(policy)){
            // means that a policy has already been added to the policy set
            TheContainer.logDebugMessage("IdentityPolicySetOwnersTabHandler:addPolicy - policy is already in role");
            return;
        }
        _addedPolicies.add(policy);
    }

    /**
     * removes the owner policy from the policy set
     */

    public void removePolicy (Policy genericPolicy) throws Exception{
        OwnerPolicy policy = (OwnerPolicy) genericPolicy;
        if (_removedPolicies.contains(policy)){
            TheContainer.logDebugMessage("IdentityPolicySetOwnersabHandler:removedPolicy - policy has already been removed");
            return;
        }
        // Only a policy currently on the set is queued for removal. Any other policy is logged and
        // ignored, so this list never holds policies the set does not have.
        if(((BusinessPolicySet)_taskSession.getSubject()).getOwnerPolicies().contains(policy)){
            _removedPolicies.add(policy);
        } else {
            TheContainer.logDebugMessage("IdentityPolicySetOwenrsTabHandler:removePolicy - policy is NOT in role - can not remove");
        }
    }

    /**
     * returns the new Current policies.  This is used in the UI to display
     * the current policies that will be updated once the set is modified
     *
     * @return the vector of the new current policies that will be shown in the
     * UI
     */

    public Vector getNewCurrentPolicies() throws Exception{
        // Removals are applied before additions to the set's owner policies. For example, a set
        // with A and B, B removed and C added, yields A and C.
        Vector currentValues = ((BusinessPolicySet)_taskSession.getSubject()).getOwnerPolicies();
        OwnerPolicy policy;
        for (int i =0; i < _removedPolicies.size();i++){
            policy = (OwnerPolicy)_removedPolicies.elementAt(i);
            currentValues.remove(policy);
        }
        for (int i = 0; i < _addedPolicies.size(); i++){
            policy = (OwnerPolicy) _addedPolicies.elementAt(i);
            currentValues.add(policy);
        }
        return currentValues;
    }

    /**
     * determines if there will be any changes to the policy set because of
     * additions or removal of the policies
     *
     * @return boolean value indicating if there will be any changes to the policy set
     */

    public boolean isNewPolicies(){
        // True when at least one addition or removal is pending, even if they would cancel out in
        // the display.
        if (_addedPolicies.size() >0 || _removedPolicies.size() >0){
            return true;
        } else {
            return false;
        }
    }

    /**
     * initialize method that obtains the current owner policies from the subject
     */

    @Override
    public void initialize(TabHandlerContext context) throws Exception{
        super.initialize(context);
        ManagedObject mObj  = context.getSubject();
        // If the subject is missing or is not a BusinessPolicySet, _currentPolicies stays null.
        if (mObj != null && mObj instanceof BusinessPolicySet) {
            _currentPolicies = ((BusinessPolicySet) mObj).getOwnerPolicies();
        }
    }

    /**
     * method that obtains the current owners of the policy set
     * Shows up in the selection list of the UI
     *
     * @return vector of the current owners of the policy set
     */

    public Vector getOwners() throws Exception {
        BusinessPolicySet policySet = (BusinessPolicySet)_taskSession.getSubject();
        ScreenHandler screenHandler = null;
        try {
            // A configuration without the LISTSCREEN key throws AttributeNotPresentException, and
            // the method then returns an empty owner list. A failure to build the screen handler
            // is logged and also returns an empty owner list.
            String searchScreenName = _configProperties.getString(LISTSCREEN);
            try{

                screenHandler = TabHandlerHelper.createScreenHandler((searchScreenName), _taskSession);
            } catch (Exception ex) {
               TheContainer.logErrorMessage("Unable to create search handler for "+IDENTITYPOLICYSETOWNERS+ " Tab");
               return new Vector(); //return blank dataset
           }
        } catch (AttributeNotPresentException ex) {
            TheContainer.logErrorMessage("No search screen was present ");
            return new Vector(); //return blank dataset
        }
        return policySet.getOwners(screenHandler.getAttributeRightsCollection());
    }

    /**
     * During new policy set and modifying an existing one need to
     * ensure that the policy set keeps at least one owner policy
     */

    @Override
    public void dataValidate() throws Exception{
        Vector ownerPolicies = ((BusinessPolicySet)_taskSession.getSubject()).getOwnerPolicies();
        // Error 4115 is raised when the set would have no owner policies once the pending removals
        // and additions are applied. For example, 2 owners and 2 removals is an
        // error. VIEW tasks never get this error.
        if ((ownerPolicies.size() - _removedPolicies.size() + _addedPolicies.size()) <= 0){
            if (_taskSession.getTask().getActionType()!= ActionType.VIEW){
                Object[] param = new Object[0];
                TaskErrorObject taskError = new TaskErrorObject("4115", param, "", ProcessStep.DATAVALIDATE,ErrorLevel.ERROR,_tagName);
                _taskSession.addErrorObject(taskError);
            }
        }
    }

    /**
     * No need for security validation here
     */

    @Override
    public void securityValidate() throws Exception{
    }

    /**
     * Updates the raw data from the UI into the taskbean
     *
     * @param Map of key=attributeName, value = value in ui
     */

    @Override
    public void updateRawData (HashMap filterData) throws TabNotFoundException, TabDataNotFoundException,DataNotFoundException, InvalidActionException, Exception{
        // An empty submission leaves the pending add and remove lists unchanged.
        if (filterData.isEmpty()){
            return;
        }
        //get all the general information for generating new owner policies and arranging them
        RawDataCollection collection = TabHandlerHelper.buildRawDataCollection (filterData);
        String action;
        String value;
        RawData policyData;
        int index;
        int numAdds;
        int numRemoves;
        BusinessPolicySet policySet = (BusinessPolicySet)_taskSession.getSubject();

        // get all the new owner policies to add to the policy set
        Vector addPolicies = collection.getDataByModKey("add");
        numAdds = collection.getMaxIndexForModKey("add");

        if (!addPolicies.isEmpty()){
            if (numAdds > addPolicies.size()){
                // there are blank fields in the display screen we don't these
                numAdds = addPolicies.size();
            }
            OwnerPolicy policy;
            // The array starts at the number of "add" entries and grows when needed, and each
            // entry's index is used as the slot.
            String [] ownerDatas = new String[addPolicies.size()];
            int maxIdx = 0;
            for (int index0 = 0; index0 < addPolicies.size(); index0++) {
                policyData = (RawData)addPolicies.elementAt(index0);
                action = policyData.getAction();
                value = policyData.getValue();
                index = policyData.getIndex();
                // Only OWNER entries fill a slot. Other entries still raise maxIdx, so a slot up
                // to maxIdx can stay null.
                if (action.equals(OWNER)) {
                    if (index >= ownerDatas.length)
                        ownerDatas = Arrays.copyOf(ownerDatas, index + 1);
                    ownerDatas[index] = value;
                }
                if (index > maxIdx)
                    maxIdx = index;
            }
            // loop through the index and create owner policies for the owner objects
            for (int i = 0; i <= maxIdx && i < ownerDatas.length; i++){
                    if (ownerDatas[i] == null)
                        continue;
                    try {
                        policy = policySet.createOwnerPolicy(ownerDatas[i], true);
                        // addPolicy silently drops a policy that is already queued or already on
                        // the set.
                        addPolicy(policy);
                        TheContainer.logInfoMessage("Successfully created owner policy for " + ownerDatas[i] + " on policy set " + policySet.getFriendlyName());
                    } catch (Exception ex) {
                        TheContainer.logErrorMessage("Unable to create role ownership policy on policy set " + policySet.getFriendlyName() + " for owner " + ownerDatas[i] + " XML parse error");
                        Object[] params = {policySet.getFriendlyName(),ownerDatas[i]};
                        _taskSession.addErrorObject(new TaskErrorObject("4116",params, "",ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
                    }
            }
        }

        //deal with removing owner policies from the policy set
        Vector removePolicies = collection.getDataByModKey("remove");
        numRemoves = collection.getMaxIndexForModKey("remove");

        if (!removePolicies.isEmpty()){
            if ( numRemoves > removePolicies.size() ){
                // don't want to deal with the other fields on the task screen
                numRemoves = removePolicies.size();
            }
            String [] ownerDatas = new String[removePolicies.size()];
            int maxIdx = 0;
            for (int index0 = 0; index0 < removePolicies.size(); index0++) {
                policyData = (RawData)removePolicies.elementAt(index0);
                action = policyData.getAction();
                value = policyData.getValue();
                index = policyData.getIndex();
                if (action.equals(OWNER)) {
                    if (index >= ownerDatas.length)
                        ownerDatas = Arrays.copyOf(ownerDatas, index + 1);
                    ownerDatas[index] = value;
                }
                if (index > maxIdx)
                    maxIdx = index;
            }
            // loop through the index and remove the owner policies whose rule matches the owner objects
            for (int i = 0; i <= maxIdx && i < ownerDatas.length; i++){
                    if (ownerDatas[i] == null)
                        continue;
                    try {
                        // An existing policy is queued for removal when its marshalled trigger
                        // rule equals the rule parsed from the submitted owner text. A policy
                        // without a trigger rule, or an empty owner string, never matches.
                        Vector policies = policySet.getOwnerPolicies();
                        OwnerPolicy policy;
                        for (int i0 = 0; i0 < policies.size(); i0++) {
                            policy = (OwnerPolicy)policies.get(i0);
                            if (ownerDatas[i].length() > 0){
                                TriggerRule ownerRule = policy.getTriggerRule();
                                String ownerXml = (ownerRule!=null)? ownerRule.marshall():"";
                                ownerRule = ParsedRuleCache.getMemberRule(ownerDatas[i]);
                                String ownerXml2 = (ownerRule!=null)? ownerRule.marshall():"";
                                if ((ownerXml.equals(ownerXml2)) && (ownerXml!="") && (ownerXml2!="")) {
                                    removePolicy(policy);
                                }
                            }
                        }
                        // This is logged even when no existing policy matched.
                        TheContainer.logInfoMessage("Successfully removed owner policy for " + ownerDatas[i] + " on policy set " + policySet.getFriendlyName());
                    } catch (Exception ex) {
                        TheContainer.logErrorMessage ("Unable to remove OwnerPolicy - the xml did not validate");
                        new IMSException();
                        Object[] params = {policySet.getFriendlyName()};
                        _taskSession.addErrorObject(new TaskErrorObject("4117", params, "", ProcessStep.DATAVALIDATE,ErrorLevel.ERROR,_tagName));
                    }
            }
        }
    }

    /**
     * This method determines what data from the taskBean should be sent back
     * to the UI.  It grabs the rules currently stored with the policy set and
     * places them in the correct format for the containers UI.
     *
     * @return Map of the Raw Data
     */

    @Override
    public HashMap getRawData() throws Exception{

        HashMap data = new HashMap();
        OwnerPolicy policy;
        BusinessPolicySet policySet = (BusinessPolicySet)_taskSession.getTSContext().getSubject();
        // rawIndex runs on across all four groups, so keys are numbered consecutively. With 2
        // current and 1 added policy, the keys are Policy.currentvalue0.Owner,
        // Policy.currentvalue1.Owner, Policy.currentvalue2.Owner and Policy.add3.Owner.
        int rawIndex = 0;
        ManagedObject mObj;
        //Gets the current members of the policy set
        Vector policies = getNewCurrentPolicies();
        for (int i = 0; i < policies.size(); i++,rawIndex++){
           policy = (OwnerPolicy) policies.elementAt(i);
           // Rule XML is wrapped in CDATA so its markup passes through as text. Every policy here
           // must have a trigger rule.
           data.put(new StringBuilder().append(POLICY).append(".currentvalue").append(rawIndex).append(".").append(OWNER).toString(), (new StringBuilder()).
                append("<![CDATA[").
                append(policy.getTriggerRule().marshall()).
                append("]]>").toString());
        }
        policies = getAddedPolicies();
        for (int i = 0; i < policies.size(); i++,rawIndex++){
            policy = (OwnerPolicy)policies.elementAt(i);
            data.put(new StringBuilder().append(POLICY).append(".add").append(rawIndex).append(".").append(OWNER).toString(), (new StringBuilder()).
                append("<![CDATA[").
                append(policy.getTriggerRule().marshall()).
                append("]]>").toString());
        }
        // sets the members that need to be removed
        policies = getRemovedPolicies();
        for (int i = 0; i < policies.size(); i++,rawIndex++){
            policy = (OwnerPolicy)policies.elementAt(i);
            data.put(new StringBuilder().append(POLICY).append(".remove").append(rawIndex).append(".").append(OWNER).toString(),(new StringBuilder()).
                append("<![CDATA[").
                append(policy.getTriggerRule().marshall()).
                append("]]>").toString());
        }
        //Gets the current owner members of the policy set
        Vector OwnerMembers = getOwners();
        // Owner objects continue the same numbering, under
        // IdentityPolicySetOwners.currentvalueN.UniqueName keys.
        for (int i = 0; i < OwnerMembers.size(); i++,rawIndex++){
           mObj = (ManagedObject) OwnerMembers.elementAt(i);
           data.put(new StringBuilder().append(IDENTITYPOLICYSETOWNERS).append(".currentvalue").append(rawIndex).append(".").append(NAME).toString(), mObj.getUniqueName());
        }
        return data;
    }

    /**
     * provides information about the current policies for the policy set.
     *
     * @returns a vector of the current owner policies of this policy set.
     */

    public Vector getCurrentPolicies(){
        return _currentPolicies;
    }
    
}
