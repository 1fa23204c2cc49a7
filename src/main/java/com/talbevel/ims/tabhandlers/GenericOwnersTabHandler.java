package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.ext.EventDefinition;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.bootstrap.EventService;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.exception.InvalidActionException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.abstractinterface.Ownable;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.Policy;
import com.talbevel.llsdk6.imsapi.policy.rule.TriggerRule;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.securityengine.ParsedRuleCache;
import com.talbevel.sdk.apiutil.SmApiException;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Vector;

/**
 *  This tab handler is used to manage ownership policies. It does not create
 *  any owners. Instead it creates and removes ownership policies on the subject.
 */
public class GenericOwnersTabHandler extends AbstractPolicyMarkerTabHandler
{
    /** Serial version ID */
    private static final long serialVersionUID = 455316067038495210L;
    /**
     * Returned by getPolicyAction. updateRawData keeps only raw entries whose action equals it,
     * and the keys built in getRawData end in it.
     */
    private static final String OWNER = "Owner";
    

    /**
     *  Creates an owner policy.  May throw a SmApiException due to Ownerable
     *  interface or a ParseException due to parsing the passed in information.
     *
     *  @param ruleXML The XML describing the rule to be parsed.
     *  @param validate Should the policy be validated?
     *  @return The new Owner's Policy object.
     *  @exception SmApiException Due to the Ownerable interface.
     *  @exception ParseException Due to the passed in rule XML.
     */
    protected Policy createObjectPolicy(String ruleXML, boolean validate) throws SmApiException, ParseException  {
        // The cast has no check, so the subject must implement Ownable or this throws
        // ClassCastException.
        return ((Ownable)_taskSession.getSubject()).createOwnerPolicy(ruleXML, validate);
    }

    /*
     *  Add any necessary events to the _taskSession.
     *
     *  @exception Exception The default Exception that can happen when
     *  attempting to queue an action event.
     */
     public void generateEvents() throws Exception
    {
        //generate the associated events and add them to the queue
        if (isNewPolicies() || isChangedPolicies())  {
            // An event is queued only when policies were added or changed during this task.
            EventService eventSvc = InternalServiceAccessor.getEventService();

            ManagedObject moDO = _taskSession.getSubject();
            // The event definition is looked up by CHANGE_OWNERS and the subject's type. If none
            // is configured, nothing is queued and no error is raised.
            EventDefinition evtDef = getEventDefinition(ActionType.CHANGE_OWNERS, moDO.getObjectType());
            if (evtDef != null)  {
                // Payload order is session, event name, subject, then the policy set as it stands
                // after this task's changes.
                IMSEvent imsEvent = eventSvc.createEvent(evtDef.getEventName(),
                    new Object[]{_taskSession, evtDef.getEventName(), moDO, getNewCurrentPolicies()} );

                TheContainer.logDebugMessage("Enqueing event " + imsEvent.getEventName() + " for object " + moDO.getUniqueName());
                // Workflow settings from the tab configuration are attached before enqueueing, so
                // the queued event already carries them.
                TabHandlerHelper.setTaskWorkflow(imsEvent, _configProperties);
                _taskSession.enqueuePrimaryEvent(imsEvent);
            }
        }
    }


    /**
     *  Returns the collection of policies associated with the subject.
     *  If the subject is not ownerable, an empty vector is returned.
     *
     *  @return The policies associated with the subject.
     *  @exception SmApiException Due to the Ownerable interface.
     */
    protected Vector getObjectPolicies() throws SmApiException
    {
        // Unlike createObjectPolicy and getObjects, this checks for Ownable. A non-ownable subject
        // yields an empty Vector, so dataValidate sees zero policies instead of an exception.
        return (_taskSession.getSubject() instanceof Ownable) ?
            ((Ownable)_taskSession.getSubject()).getOwnerPolicies() : new Vector();
    }


    /**
     *  Retrieve the owners associated with the subject.
     *
     *  @param attrRightsColl The rights required for the objects returned.
     *  @return A vector of owner objects.
     *  @exception SmApiException Due to the Ownerable interface.
     */
    protected Vector getObjects(AttributeRightsCollection attrRightsColl) throws SmApiException {
        // Same unchecked cast as createObjectPolicy; the subject must implement Ownable.
        return ((Ownable)_taskSession.getSubject()).getOwners(attrRightsColl);
    }


    /**
     *  Returns the name used for rule actions within ownership policies.
     *
     *  @return A name used for rule actions within ownership policies.
     */
    protected String getPolicyAction() {
        return OWNER;
    }

    /*
     *  Ensures that a policy exists for non-VIEW tasks, if not
     *  an error is added.
     *
     *  @exception Exception The default Exception that is thrown.
     */
    public void dataValidate() throws Exception
    {
        // verify that a policy has been created, just need one
        Vector policies = getObjectPolicies();
        // At least one ownership policy must exist unless the task is a VIEW task. The error is
        // collected, not thrown, so other validation still runs.
        if (policies.size() == 0 && _taskSession.getTask().getActionType() != ActionType.VIEW) {
            Object[] args = new Object[]{
                _taskSession.getSubject().getObjectType().getDisplayName(),
                getPolicyAction()
            };
            TaskErrorObject errObj = new TaskErrorObject(
                "6300", args, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
            _taskSession.addErrorObject(errObj);
        }
    }

    /**
     *  Updates the raw data as provided.
     *
     *  @param afterImageHash The data to use while performing the updates.
     *  @exception TabNotFoundException If the tab cannot be found.
     *  @exception TabDataNotFoundException If the tab data cannot be found.
     *  @exception DataNotFoundException If the data cannot be found.
     *  @exception InvalidActionException If the action is invalid.
     *  @exception Exception The normal exception while parsing a policy.
     */
    public void updateRawData(HashMap afterImageHash) throws TabNotFoundException, TabDataNotFoundException,
        DataNotFoundException, InvalidActionException, Exception
    {

        // An empty after-image means the user made no changes, so neither adds nor removes are
        // processed.
        if (afterImageHash.isEmpty()) {
            return;
        }

        // build the raw data collection from the supplied data
        RawDataCollection rawDataColl = TabHandlerHelper.buildRawDataCollection(afterImageHash);

        // handle adds
        Vector vec = rawDataColl.getDataByModKey("add");
        int maxNumAdds = rawDataColl.getMaxIndexForModKey("add");

        if(!vec.isEmpty()) {
            int maxIndex = 0;
            String[] actionData1;

            if(maxNumAdds > vec.size()) {
                maxNumAdds = vec.size();
            }

            // The entry index is used directly as the array position, so add indexes must run from
            // 0 to size-1. For example, entries add0 and add1 give an array of length 2.
            actionData1 = new String[vec.size()];

            for(int i=0; i<vec.size(); i++) {
                RawData rawDataObj = (RawData)vec.elementAt(i);
                String action = rawDataObj.getAction();
                String value = rawDataObj.getValue();
                int index = rawDataObj.getIndex();

                // Entries with another action leave their slot null, but their index still raises
                // maxIndex.
                if(action.equals(this.getPolicyAction())) {
                    actionData1[index] = value;
                }
                if(index > maxIndex) {
                    maxIndex=index;
                }
            }

            // Every slot from 0 to the highest index seen is attempted. A failure adds error 6301
            // for that slot, and the loop moves on to the next one.
            for(int i=0; i<=maxIndex; i++) {
                try {
                    // validate is true, so the rule XML is checked when the policy is created.
                    // addPolicy then records it as added for this task.
                    Policy policy = createObjectPolicy(actionData1[i], true);
                    addPolicy(policy);
                    TheContainer.logInfoMessage("Successfully created " + getPolicyAction() + " policy for " + actionData1[i]
                        + " on object " + _taskSession.getSubject().getFriendlyName());
                } catch (Exception ex) {
                    TheContainer.logErrorMessage("Unable to create object " + getPolicyAction() + " policy on object "
                        + _taskSession.getSubject().getFriendlyName() + " for " + getPolicyAction() + " " + actionData1[i] + " XML parse error");
                    Object[] args = new Object[]{
                        getPolicyAction(),
                        _taskSession.getSubject().getObjectType().getDisplayName(),
                        _taskSession.getSubject().getFriendlyName(),
                        actionData1[i]
                    };
                    _taskSession.addErrorObject( new TaskErrorObject( "6301", args, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
                }
            }
        }

        // handle removes
        vec = rawDataColl.getDataByModKey("remove");
        maxNumAdds = rawDataColl.getMaxIndexForModKey("remove");

        if(!vec.isEmpty()) {
            int maxIndex = 0;

            if(maxNumAdds > vec.size()) {
                maxNumAdds = vec.size();
            }

            // Same indexing rule as for adds: each remove index must be below the number of remove
            // entries.
            String[] actionData2 = new String[vec.size()];

            for(int j=0; j<vec.size(); j++) {
                RawData rawDataObj = (RawData)vec.elementAt(j);
                String action = rawDataObj.getAction();
                String value = rawDataObj.getValue();
                int index = rawDataObj.getIndex();

                if(action.equals(getPolicyAction())) {
                    actionData2[index] = value;
                }
                if(index > maxIndex) {
                    maxIndex=index;
                }
            }

            // A policy is removed only when its marshalled trigger rule equals the marshalled form
            // of the submitted rule. Both sides go through marshall, so the comparison is on a
            // common serialised form.
            for(int i=0; i<=maxIndex; i++) {
                try {
                    Vector polser = getObjectPolicies();
                    for(int ctr=0;ctr<polser.size();ctr++) {
                        Policy policy = (Policy)polser.get(ctr);
                        // An empty value skips matching, but the success message below is still
                        // logged.
                        if(actionData2[i].length()>0) {
                            TriggerRule objRule = policy.getTriggerRule();
                            String objRuleStr = (objRule == null) ? "" : objRule.marshall();
                            // A rule that yields no parsed result becomes an empty string, and
                            // empty strings never match, so it removes nothing.
                            TriggerRule memRule = ParsedRuleCache.getMemberRule(actionData2[i]);
                            String memRuleStr = (memRule == null) ? "" : memRule.marshall();
                            if(objRuleStr.equals(memRuleStr) && objRuleStr != "" && memRuleStr != "") {
                                removePolicy(policy);
                            }
                        }
                    }
                    TheContainer.logInfoMessage("Successfully removed " + getPolicyAction() + " policy for " + actionData2[i]
                        + " on object " + _taskSession.getSubject().getFriendlyName());
                } catch (Exception ex) {
                    TheContainer.logErrorMessage("Unable to remove " + getPolicyAction() + "Policy - the xml did not validate");
                    new IMSException();
                    Object[] args = new Object[]{
                        getPolicyAction(),
                        _taskSession.getSubject().getObjectType().getDisplayName(),
                        _taskSession.getSubject().getFriendlyName()
                    };
                    // An exception for one slot is reported as 6302, and the next slot is still
                    // processed.
                    _taskSession.addErrorObject( new TaskErrorObject( "6302", args, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
                }
            }
        }
    }


    /** Generate the map containing the raw data of the tab.
     This map contains the current, added and removed policies
     and the current objects of the subject */
    public HashMap getRawData() throws Exception {
        // Policy keys take the form Policy.<kind><k>.<action>, where kind is currentvalue, add or
        // remove. k keeps counting across all three lists, so each index is used only once. For
        // example, 2 current policies and 1 added policy give currentvalue0, currentvalue1 and
        // add2.
        HashMap rawDataHash = new HashMap();
        Vector impVector;
        impVector = getNewCurrentPolicies() ;
        // write out the current policies
        int counter=0, k=0;

        while(counter<impVector.size())    {

            String TriggerRuleName = "", memberPolicyKey = "";

            Policy membershipPolicy = (Policy)impVector.elementAt(counter);

            TriggerRuleName = "Policy" + "." + "currentvalue" + k + "." + getPolicyAction() ;
            memberPolicyKey = membershipPolicy.getTriggerRule().marshall() ;
            // The rule XML is wrapped in CDATA so its markup is carried as text.
            memberPolicyKey = "<![CDATA[" + memberPolicyKey + "]]>";

            rawDataHash.put(TriggerRuleName, memberPolicyKey);

            k++;
            counter++;
        }

        // write out the added policies
        counter=0;
        impVector = getAddedPolicies() ;

        while(counter<impVector.size())    {

            String TriggerRuleName = "", memberPolicyKey = "";

            Policy mempolicy = (Policy)impVector.elementAt(counter);

            TriggerRuleName = "Policy" + "." + "add" + k + "." + getPolicyAction() ;
            memberPolicyKey = (mempolicy.getTriggerRule().marshall()) ;
            memberPolicyKey = "<![CDATA[" + memberPolicyKey + "]]>";

            rawDataHash.put(TriggerRuleName, memberPolicyKey);

            counter++;
            k++;
        }

        // write out the removed policies
        counter=0;
        impVector = getRemovedPolicies();

        while(counter<impVector.size())    {

            String TriggerRuleName = "", memberPolicyKey = "";

            Policy mempolicy = (Policy)impVector.elementAt(counter);

            TriggerRuleName = "Policy" + "." + "remove" + k + "." + getPolicyAction() ;
            memberPolicyKey = (mempolicy.getTriggerRule().marshall()) ;
            memberPolicyKey = "<![CDATA[" + memberPolicyKey + "]]>";

            rawDataHash.put(TriggerRuleName, memberPolicyKey);

            counter++;
            k++;
        }

        int cnt=0;
        // Owner keys use their own counter starting at 0, not k, for example
        // <verb>.currentvalue0.UniqueName.
        Vector mems = getObjects();
        while(cnt<mems.size()) {

            String verb= getObjectsVerb() ;
            String memkey = "" ;
            String memName = verb + "." + "currentvalue" + cnt + "." + "UniqueName";
            ManagedObject member = (ManagedObject)mems.elementAt(cnt);
            memkey = member.getUniqueName();
            rawDataHash.put(memName, memkey);

            cnt++;
            k++;
        }

        return rawDataHash;
    }


    public void initialize(TabHandlerContext tabHandlerContext) throws Exception {
        final ManagedObject mo = tabHandlerContext.getTaskSession().getSubject();
        final ObjectType ot = mo.getObjectType();
        final ImsEnvironment env = mo.getImsEnvironment();

        // A non-ownable type records error 6307, but initialisation still continues through
        // super.initialize.
        if(!env.isOwnable(ot)) {
            tabHandlerContext.getTaskSession().addErrorObjects(TaskErrorObject.createTaskErrorObjects(
                    new IMSException("6307", new Object[]{ot.getDisplayName()}), tabHandlerContext.getTaskFriendlyName(), ProcessStep.UNKNOWN,
                    ErrorLevel.ERROR, tabHandlerContext.getTabTag()));

        }
        super.initialize(tabHandlerContext);
    }


    /**
     *  Returns the action type of CHANGE_OWNERS.
     *
     *  @return The action type of CHANGE_OWNERS.
     */
    protected ActionType getActionType() {
        return ActionType.CHANGE_OWNERS;
    }
}
