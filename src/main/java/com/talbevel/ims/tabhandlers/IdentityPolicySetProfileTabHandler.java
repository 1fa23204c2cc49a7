package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.BusinessPolicySet;
import com.talbevel.llsdk6.imsapi.provider.BusinessPolicySetProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * UI Binding Tab handler for the Profiile tab in the IM tier of the UI
 */

public  class IdentityPolicySetProfileTabHandler extends IdentityPolicyGenerateEvents {

    private static final long serialVersionUID = 6977226856210036745L;
    
    /**
     * Static constants used for butons and for request keys in the UI
     */
    public static final String POLICY_SET_NAME = "POLICY_SET_NAME";
    public static final String POLICY_SET_CATEGORY = "POLICY_SET_CATEGORY";
    public static final String POLICY_SET_DESCRIPTION = "POLICY_SET_DESCRIPTION";
    public static final String POLICY_SET_ENABLED = "POLICY_SET_ENABLED";

    public IdentityPolicySetProfileTabHandler() {
    }

    /**
     * Keys are matched case-insensitively. An unknown key adds error 40 naming the key, but the
     * remaining keys are still applied.
     */
    public void updateProfileRawData(HashMap filterData) throws TabNotFoundException, TabDataNotFoundException,
            DataNotFoundException, Exception {
    // Move all the data from filterData inot the task
        BusinessPolicySet idPolicySet = (BusinessPolicySet)this._taskSession.getSubject();
        Set keySet = filterData.keySet();
        for(Iterator iter = keySet.iterator(); iter.hasNext();)
        {
            String key = (String)iter.next();
            String value = (String)filterData.get(key);
            if(key.equalsIgnoreCase("POLICY_SET_NAME"))
                idPolicySet.setFriendlyName(value);
            else
            if(key.equalsIgnoreCase("POLICY_SET_DESCRIPTION"))
                idPolicySet.setDescription(value);
            else
            if(key.equalsIgnoreCase("POLICY_SET_CATEGORY"))
                idPolicySet.setCategory(value);
            else
            if(key.equalsIgnoreCase("POLICY_SET_ENABLED"))
                idPolicySet.enable(TabHandlerHelper.toBoolean(value));
            else
            {
                Object param[] ={
                    key
                };
                _taskSession.addErrorObject(new TaskErrorObject("40", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
            }
        }
    }
    /**
     * updates the set based on values in inFile.  This is called by TaskSession while
     * moving data from UI to the containers format.
     */
    @Override
    public void updateRawData(HashMap filterData) throws TabNotFoundException, TabDataNotFoundException,
            DataNotFoundException, Exception {
        // Move all the data from filterData inot the task
        BusinessPolicySet idPolicySet = (BusinessPolicySet)this._taskSession.getSubject();
        // Keys are matched case-insensitively. An unknown key adds error 40 naming the key, and
        // the other keys are still applied to the subject.
        Set keySet = filterData.keySet();
        for(Iterator iter = keySet.iterator(); iter.hasNext();)
        {
            String key = (String)iter.next();
            String value = (String)filterData.get(key);
            if(key.equalsIgnoreCase("POLICY_SET_NAME"))
                idPolicySet.setFriendlyName(value);
            else
            if(key.equalsIgnoreCase("POLICY_SET_DESCRIPTION"))
                idPolicySet.setDescription(value);
            else
            if(key.equalsIgnoreCase("POLICY_SET_CATEGORY"))
                idPolicySet.setCategory(value);
            else
            if(key.equalsIgnoreCase("POLICY_SET_ENABLED"))
                idPolicySet.enable(TabHandlerHelper.toBoolean(value));
            else
            {
                Object param[] ={
                    key
                };
                _taskSession.addErrorObject(new TaskErrorObject("40", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
            }
        }
    }
    /**
     * Gets raw data for the profile. It takes the policy set and shoves values into the outFile
     * This is called by TasksSession while moving data from containers
     * format to the  UI
     */
    @Override
    public HashMap getRawData() throws Exception{
        HashMap data= new HashMap();
        BusinessPolicySet policySet = (BusinessPolicySet)_taskSession.getTSContext().getSubject();
        // FILL OUT INFORMATION RELATED TO PROFILE
        // get general information stored with policy set object
        data.put(POLICY_SET_NAME,policySet.getFriendlyName());
        data.put(POLICY_SET_DESCRIPTION,policySet.getDescription());
        data.put(POLICY_SET_CATEGORY,policySet.getCategory());
        // get whether or not policy set is enabled
        if (policySet.isEnabled()){
            data.put(POLICY_SET_ENABLED,"1");
        } else {
            data.put(POLICY_SET_ENABLED,"0");
        }
        return data;
    }

    /**
     * run the standard data validation and check that the policy set name is
     * filled out.
     */
    @Override
    public void dataValidate()
        throws Exception{
        // The checks run in this order and each adds its own errors, so one pass can report
        // several problems.
        validateSubjectSet();
        validateNameSet();
        validateUniqueNames();
    }

    private void validateNameSet() throws Exception{
        String friendlyName = _taskSession.getSubject().getFriendlyName();
        // On MODIFY a changed friendly name is rejected with 4127. The empty and dot checks below
        // still run.
        if ((_taskSession.getTSContext().getTask().getActionType() == ActionType.MODIFY) && ((BusinessPolicySet)_taskSession.getSubject()).hasAttributeChanged("friendlyName")){
            TheContainer.logErrorMessage("You are not allowed to modify a policy set name.");
            Object[] param = new Object[0];
            TaskErrorObject taskError = new TaskErrorObject("4127", param, "",ProcessStep.DATAVALIDATE,ErrorLevel.ERROR,_tagName);
            _taskSession.addErrorObject(taskError);
        }
        // A missing or empty name gives 4113. A dot after the first character gives 4125, as in "a.b";
        // indexOf returns 0 for a leading dot, so ".b" does not trigger 4125.
        if (friendlyName == null || friendlyName.length()==0){
            TheContainer.logErrorMessage("A policy set name is required to create a policy set");
            Object[] param = new Object[0];
            TaskErrorObject taskError = new TaskErrorObject("4113", param, "",ProcessStep.DATAVALIDATE,ErrorLevel.ERROR,_tagName);
            _taskSession.addErrorObject(taskError);
        }else if(friendlyName.indexOf(".")>0) {
            Object[] param = {friendlyName};
            TaskErrorObject taskError = new TaskErrorObject("4125", param, "",ProcessStep.DATAVALIDATE,ErrorLevel.ERROR,_tagName);
            _taskSession.addErrorObject(taskError);
        }
        // Category is required on every action and is checked even when the name already failed.
        String category = ((BusinessPolicySet)_taskSession.getSubject()).getCategory();
        if (category.length() == 0){
            TheContainer.logErrorMessage("A policy set category is required to create a policy set");
            Object[] param= new Object[0];
            TaskErrorObject taskError = new TaskErrorObject("4114", param, "",ProcessStep.DATAVALIDATE,ErrorLevel.ERROR,_tagName);
            _taskSession.addErrorObject(taskError);
        }

    }

    private void validateSubjectSet() throws Exception{
        BusinessPolicySet subject = null;
        try {
            // A subject that is not a BusinessPolicySet fails the cast and adds error 4019 with
            // the task's friendly name.
            subject = (BusinessPolicySet)_taskSession.getSubject();
        } catch (Exception ex){
        Object [] param = {_taskSession.getTSContext().getTask().getFriendlyName()};
        TaskErrorObject taskError = new TaskErrorObject("4019", param, "",ProcessStep.DATAVALIDATE,ErrorLevel.ERROR,_tagName);
        _taskSession.addErrorObject(taskError);
        }
    }

    private void validateUniqueNames() throws Exception{
        BusinessPolicySet subject = (BusinessPolicySet)_taskSession.getTSContext().getSubject();
        //  The only check we have to perform is on Create, we must make sure a unique policy set
        // name already does not exist.
        if (_taskSession.getTSContext().getTask().getActionType() == ActionType.CREATE){
            BusinessPolicySet policySet = null;
            BusinessPolicySetProvider policyProvider = InternalServiceAccessor.getBusinessPolicySetProvider(_taskSession.getIMSEnvironment());
            try{
                policySet = policyProvider.findBusinessPolicySet (subject.getFriendlyName());
            } catch (NoSuchObjectException ex){}
            if (policySet != null ){
                Object [] param = {subject.getFriendlyName(),subject.getObjectType().getDisplayName()};
                TaskErrorObject taskError = new TaskErrorObject("5104", param, "",ProcessStep.DATAVALIDATE,ErrorLevel.ERROR,_tagName);
                _taskSession.addErrorObject(taskError);
            }
        }
    }

    /**
     * no need for security validation but we need to overwrite the super class
     */
    @Override
    public void securityValidate() throws Exception{
    }

    /**
     * This returns a data set that contains a list of all the current categories
     * stored with the policy sets.
     */
    public Vector getCategoryList(){
        try {
            // If the provider or lookup fails, the stack trace is printed and an empty category
            // list is returned.
            BusinessPolicySetProvider policyProvider = InternalServiceAccessor.getBusinessPolicySetProvider(_taskSession.getIMSEnvironment());
            return policyProvider.getIdentityPolicySetCategories();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Vector();
    }
}
