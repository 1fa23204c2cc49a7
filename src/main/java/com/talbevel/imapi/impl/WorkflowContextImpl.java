/*
 * Handles a workflow engine's calls for one provisioning event: finding approvers, approving,
 * rejecting, timeouts, manual activity events and directory lookups. Nearly all of these are
 * forwarded to a remote workflow callback bean, which getWorkFlowCallBack looks up and creates
 * anew on each use. In getParticipants, the callback resolves the base approvers and registered
 * listener plugins may rewrite that list. A resolver name is then chosen from the participant
 * policy, a custom setting or "Default", and processParticipants wraps the users, adds active
 * delegates, sends the pending e-mail and records a status detail. The getters for user, group,
 * organization and admin role objects log failures and return null, while approve, reject and the
 * role, group and account lookups let exceptions reach the caller.
 */
package com.talbevel.imapi.impl;

import com.talbevel.ejb.workflow.callbacks.WorkFlowCallBack;
import com.talbevel.ejb.workflow.callbacks.WorkFlowCallBackHome;
import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.ParticipantResolverAdapter;
import com.talbevel.imapi.WorkflowContext;
import com.talbevel.imapi.WorkflowEmailPluginInterface;
import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.ExecutionContext;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.NotificationRuleService;
import com.talbevel.ims.businessprocess.ParticipantResolverService;
import com.talbevel.ims.businessprocess.WorkflowDelegationConfig;
import com.talbevel.ims.common.Participant;
import com.talbevel.ims.common.WorkflowEventHelper;
import com.talbevel.ims.j2ee.ServiceLocator;
import com.talbevel.ims.statusDetail.RuntimeStatusDetail;
import com.talbevel.ims.statusDetail.RuntimeStatusDetailImpl;
import com.talbevel.ims.tabhandlers.DelegationDateUtils;
import com.talbevel.ims.tabhandlers.TabHandlerHelper;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.ims.util.WorkflowApprovalPolicyHelper;
import com.talbevel.ims.workflowCallbacks.ParticipantListener.ParticipantListener;
import com.talbevel.ims.workflowCallbacks.ParticipantListener.ParticipantListenerDefinitionPlugin;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsimpl.ImsApiFactory;
import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.talbevel.portal.service.workflow.core.ParticipantPolicy;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.rmi.PortableRemoteObject;

/**
 * <p>
 * This class extends EventContextImpl base class to give a subclass of WorkflowContext interface. This class does all the work which includes getting the participants for a workflow, 
 * sending out an email, approving and rejecting the workflow.
 * </p>
 * @see WorkflowContext
 */
public class WorkflowContextImpl extends EventContextImpl implements WorkflowContext, AttributeNames
{
	private static final long	serialVersionUID	= -2762268629932120787L;
  //----------------------------------- Constants ----------------------------------------
	protected static final String APPROVERS_REQUIRED = "APPROVERS_REQUIRED";
	/**
	 * Key looked up in userData for a resolver to try when no participant policy supplied one;
	 * callers must store it under this literal value, not under the constant's name.
	 */
	protected static final String APPROVERS_CUSTOMRESOLVER_NAME = "APPROVER_CUSTOMRESOLVER_NAME";

  // add custom resolver notification rule (e-mail template)
  protected static final String CUSTOM_EMAIL_TEMPLATE = "CUSTOM_EMAIL_TEMPLATE";

  //------------------------------ Static/Instance Variables --------------------------    
  private Boolean isProvisioningDirectory = null;
  protected static Vector ALL_USERS = new Vector();
  /**
   * Underlying event resolved in the constructor; only sendMail reads it, for the event ID passed
   * with the pending mail, while other callback calls use the inherited event's ID.
   */
  private IMSEvent realEvent = null;
  
  //----------------------- Constructor ---------------------------------------------
  /**
   * Public constructor which takes an IMEvent object and a task session object.
   *
   * @param evt IMEvent this will be used to get a reference to the underlying IMS event.
   * @param ts TaskSession
   */
  public WorkflowContextImpl(IMEvent evt, TaskSession ts) throws Exception
  {
    super(evt, ts);
    
    WorkflowEventHelper eventHelper = new WorkflowEventHelper();
    
    // Resolved once here, so sendMail can use the underlying event's ID without resolving it
    // again.
    realEvent = eventHelper.getRealEvent(evt);
    
  }
  
  //----------------------- Implements WorkflowContext ---------------------------------------------
  /**
   * Accessor used to get the participants for workflow approval. The 
   * event id, approval task name and a workitem id are used for obtaining relevant information.
   *
   * @param userData Hashtable
   * @param wfApprovalTaskName String
   * @param workItemId IWFObjectId
   * @return Object
   * @throws java.lang.Exception
   */
  public Object getParticipants(Hashtable userData, String wfApprovalTaskName, IWFObjectId workItemId) throws Exception
  {
    TheContainer.logInfoMessage("getParticpants: " + wfApprovalTaskName + " Userdata= " + userData);
    
    // One callback bean serves the whole call, including processParticipants, which receives it
    // for delegate lookup and for formatting the user list.
    WorkFlowCallBack callBack=getWorkFlowCallBack(); 
    java.util.Vector participants=callBack.getParticipants(((IMSEvent)event).getEventId(), userData, wfApprovalTaskName, getEnvironmentUniqueName());	

    // Let the registered participant listeners update the participant list.
    Vector listenerOut = new Vector(participants);
    List listeners = null;
    
    // get all plugin definitions for ParticipantListenerDefinition
    TheContainer.logDebugMessage("Calling Workflow Participant Listeners ");
    // Each listener gets its own copies of userData and of the current list, so it cannot add or
    // remove entries in the originals; its returned list becomes the input of the next listener,
    // in the plugin manager's order.
    Iterator iter = ImsApiFactory.getPluginManager().getPlugins("ParticipantListenerDefinition").iterator();
    while (iter.hasNext())
    {
                ParticipantListenerDefinitionPlugin participantPluginDefinition = (ParticipantListenerDefinitionPlugin) iter.next();
                TheContainer.logDebugMessage("Found Listener with classname : " + participantPluginDefinition.getParticipanListenerClass());
                // Instantiation sits outside the try, so a listener class that cannot be
                // instantiated ends getParticipants with an exception, while a failing
                // updateParticipants is only logged.
                ParticipantListener listener = (ParticipantListener) participantPluginDefinition.getParticipanListenerClass().newInstance();
                try
                {
                  listeners = listener.updateParticipants(this,new Hashtable(userData), new Vector(listenerOut));
                  // A null return empties the list for later listeners and for
                  // processParticipants; for example, base users [u1,u2] followed by one listener
                  // returning null ends in the no-participants status detail.
                  if (listeners == null)
                  {
                      listenerOut = new Vector();
                  } else
                  {
                    listenerOut = new Vector(listeners);
                  }    
  
                }    
                catch ( Exception e )
                {
                  // On failure the list from before this listener is kept and the loop moves on to
                  // the next plugin.
                  TheContainer.logErrorThrowable("Error processing Listener "+participantPluginDefinition.getParticipanListenerClass(), e);
                }  
                
    }
    // From here on the listener output replaces the callback result everywhere, including the user
    // list in the final status detail.
    participants = listenerOut;
    TheContainer.logDebugMessage("Done calling Workflow Participant Listeners ");
                                     

                                     
    ParticipantResolverAdapter result = null;
    String resolverName = null;
    ParticipantPolicy participantPolicy=null;
    
    // A participant policy is read only when userData carries a non-empty PARTICIPANT_ID;
    // otherwise participantPolicy stays null, which later also rules out the e-mail policy plugin.
    String participantReq = (String)userData.get("PARTICIPANT_ID");
    if (!UtilMethods.empty(participantReq))
    {
      IMSEvent imsEvent = (IMSEvent) event;
      // check if a policy prefix has been set for processing
      // will depend on the resolver defined on the event assigned 
      // to the workflow
      String prefix = WorkflowApprovalPolicyHelper.getEventPrefix(imsEvent, userData);
      
      // A prefix containing "GlobalPolicy_" anywhere means the policy settings belong to the
      // environment, so a clone of its "Workflow.Properties" dict is handed to
      // setGlobalEventLevelWorkflow with the event before the policy is read from the event
      // attributes.
      if (prefix.indexOf("GlobalPolicy_") != -1)
      {
        // use global policies based on environment definitions
        PropertyDict envWFPropDd = (PropertyDict) InternalServiceAccessor.getImsEnvironment(imsEvent.getEnvironmentId()).getLinkedDataDict("Workflow.Properties").clone();

        TabHandlerHelper.setGlobalEventLevelWorkflow(imsEvent, envWFPropDd);
      }
      
      // read policy by prefix name and the resolver to use and get
      // if it valid
      Hashtable htAttrs = imsEvent.getAttributes();              
      // A missing or invalid policy leaves result and resolverName null, so the custom resolver
      // below gets its turn.
      participantPolicy = ParticipantPolicy.readEventParticipantPolicy(prefix, participantReq, htAttrs);
      if (participantPolicy!=null && participantPolicy.valid()) 
      {
      	resolverName = participantPolicy.getParticipantResolver();
      	// The resolver object only decides whether the fallbacks below run and is never called
      	// here; the name travels on to processParticipants, which uses it only in a warning.
      	result = getParticipantResolver(resolverName);
      }
    }
    
    // get custom resolver
    String customResolverName = (String)userData.get(APPROVERS_CUSTOMRESOLVER_NAME); 
    // Example: no usable policy and userData maps APPROVER_CUSTOMRESOLVER_NAME to "R1"; if the
    // service returns a resolver, resolverName stays "R1", otherwise result is still null and the
    // name becomes "Default" below.
    if (result==null && !UtilMethods.empty(customResolverName))
    {
      result=getParticipantResolver(customResolverName);
      resolverName=customResolverName;
    }
        
    // no resolver then use default
    if (result==null)					
    {
      resolverName="Default";
    }
      
    // get any custom e-mail template name
    String customTemplateName = (String)userData.get(CUSTOM_EMAIL_TEMPLATE);  
    
    // wrap into participants as needed, add delegates and send e-mail
    return processParticipants(participants, userData, wfApprovalTaskName, workItemId.toString(), resolverName, customTemplateName, callBack, participantPolicy);
  }
  
  //----------------------- Private Methods -------------------------------------------------
  /**
   * Helper method that wraps the users into participants, adds active delegates, sends the pending e-mail
   * and records the status detail of the created work item.
   *
   * @param participants Vector of users
   * @return the participants built from the given users
   */
  private Object[] processParticipants(Vector participants, Hashtable userData, String wfApprovalTaskName, String workItemId, 
		  String resolverName, String customTemplateName, WorkFlowCallBack callBack, ParticipantPolicy participantPolicy) throws Exception
  {
    // Created up front because both the empty-list exit and the normal end record a status detail.
    RuntimeStatusDetail rsd = createRuntimeStatusDetail();
    boolean nullListRequired = false;
    String listRequired = (String)userData.get(APPROVERS_REQUIRED);
    if(listRequired != null && listRequired.equals("YES"))
    {
      nullListRequired = true;
    }
    
    Vector allParticipants = participants;
    // buildParticipants always returns an array of users.size() slots, so this test amounts to an
    // empty user list; the delegate path below keeps working on the raw users.
    Object[] participantsAsObjects = (Object[]) buildParticipants(participants);      
    if(participantsAsObjects.length == 0)
    {
      // Either way the method returns an empty array and sends no mail; the flag only picks the
      // message text that says whether the workflow can proceed.
      if(nullListRequired)
      {
        TheContainer.logWarningMessage("No participants found by participant resolver " + resolverName);
        rsd.setDescription("statusDetail.workflow.workItemCreated.noParticipants.cantProceed", new String[] {wfApprovalTaskName,workItemId});
      }
      else
      {
        rsd.setDescription("statusDetail.workflow.workItemCreated.noParticipants.canProceed", new String[] {wfApprovalTaskName,workItemId});
      }
      addStatusDetail(rsd);
      return new Object[0];
    }
    
    // run delegation if enabled
    WorkflowDelegationConfig wfConfig = WorkflowDelegationConfig.getWorkflowDelegationConfig(getEnvironmentUniqueName());
    
    Object[] allParticipantsPlusDelegates = participantsAsObjects;
    if (wfConfig.isWorkflowDelegationEnabled())    
    {
      // With delegation on, allParticipants becomes the resolved users followed by their active
      // delegates, while participants itself stays unchanged for the status text.
      allParticipants = addUserDelegates(participants, callBack);
    } else
    {
      TheContainer.logInfoMessage("No delegation is set because the delegation option is disabled" );
    }
    // With delegation disabled, allParticipants is still the resolved list, so this only wraps
    // those users. Either way, the initial value of allParticipantsPlusDelegates is replaced.
    allParticipantsPlusDelegates = addDelegates(allParticipants, callBack);
    
      // determine who to send e-mail to 
      // depends of the relationship between the participant policy and any 
      // participant policy email options
      boolean sendEmail = true;
      
      // The pending mail is skipped only if no custom template was given, the policy names an
      // e-mail policy, at least one WorkflowEmailPolicyPlugin is registered and the first one
      // returns true; a custom template always goes through sendMail.
      if(UtilMethods.empty(customTemplateName) && participantPolicy!=null)
      {
        String emailPolicyPrefix = participantPolicy.getEmailPolicyName();
       
        if (!UtilMethods.empty(emailPolicyPrefix))
        {
            List plugins = ImsApiFactory.getPluginManager().getPlugins("WorkflowEmailPolicyPlugin");

            if (!plugins.isEmpty())
            {
            	// Only the first registered plugin is consulted, and it receives the raw User
            	// vector, delegates included, rather than Participant wrappers.
            	WorkflowEmailPluginInterface emailPlugin = (WorkflowEmailPluginInterface) plugins.get(0);
            
            	sendEmail = !emailPlugin.sendWorkflowEmail(this, allParticipants, emailPolicyPrefix, (String) userData.get("PROCESS_DEFINITION_NAME"));
            }
        }
      }
      
      if(sendEmail)
      {
            // Recipients here include any active delegates, unlike the array this method returns.
            sendMail(allParticipantsPlusDelegates, customTemplateName);   
      }
                  
    // The status text lists only the resolved approvers, formatted by the callback, without
    // delegates.
    rsd.setDescription("statusDetail.workflow.workItemCreated", new String[] {wfApprovalTaskName, workItemId.toString(),callBack.getFormatUserList(participants)});

    addStatusDetail(rsd);
    // The returned array holds the resolved approvers without delegates, so delegates are notified
    // by mail but are not handed back to the engine as participants.
    return participantsAsObjects;
  }
  
  /**
   * Returns the participant resolver with the given name, or null if no name is given
   */
  protected ParticipantResolverAdapter getParticipantResolver(String resolverName)
  {
    ParticipantResolverAdapter result=null;
    
    if(resolverName != null)
    {
      ParticipantResolverService partResolverService =  InternalServiceAccessor.getParticipantResolverService();    
      // Resolvers are looked up by name within this context's environment, and the service's
      // answer is returned as is.
      result = partResolverService.getParticipantResolverByName(getEnvironmentUniqueName(), resolverName);  
    }      
    return result;
  }
  
  /**
   * Returns the notification rule with the given name 
   */
  protected Object getNotificationRule(ExecutionContext eCtx, String ruleName)
  {    
    NotificationRuleService notificationRuleService =  InternalServiceAccessor.getNotificationRuleService();
    // The environment comes from the given execution context's OID, not from this context's
    // environment name.
    return notificationRuleService.getNotificationRuleByName(eCtx.getImsEnvOID(), ruleName);  
  }

    
  /**
    * This methods builds the participants for a workflow. It used to unpack a resultset and return an array of participants.
    *
    * @param users
    * @return Object
    */
  protected static Object buildParticipants(Vector users) 
  {
    TheContainer.logDebugMessage("Building participants....");
    
    int index = 0;
    
    TheContainer.logDebugMessage("There are " + users.size() + " participants...");
    
    // The array length always equals users.size(); index moves on only after a Participant is
    // built.
    Object[] out = new Object[users.size()];
    
    for(int i = 0; i < users.size(); i++)
    {
      // The cast sits outside the try, so an element that is not a User ends the method with a
      // ClassCastException.
      User u = (User)users.elementAt(i);
      
      try
      {
        Participant p = new Participant(u);
        
        out[index++] = p;
      }
      catch(Exception e)
      {
        // A user that cannot be wrapped is logged at debug level and the loop continues with the
        // remaining users.
        TheContainer.logDebugMessage(e.getMessage());
        TheContainer.logDebugThrowable(e);
      }
      
    }
    
    return out;
  }
  
  //------------------------- Approval and rejection ------------------------------------------
  /**
   * Accessor that is called to trigger the approval of this workflow event
   */
  public void approve(Hashtable userData) throws Exception 
  {
    TheContainer.logInfoMessage("Event " + event.getEventName() + " id=" + ts.getTaskSessionId() + " approved");
    
    // A failing callback is logged as a warning and rethrown to the caller.
    try 
    {
      WorkFlowCallBack callBack=getWorkFlowCallBack();      
      // The callback bean decides the approval for this event's ID in this environment; userData
      // is passed along unchanged and ts serves only the log line.
      callBack.approve(userData,((IMSEvent)event).getEventId(), getEnvironmentUniqueName());
    } 
    catch (Exception e) 
    {
      TheContainer.logWarningMessage(e.getMessage());
      TheContainer.logDebugThrowable(e);
      throw e;
    }
  }

  
  /**
   *  Accessor that is called to reject this workflow event
   */
  public void reject(Hashtable userData) throws Exception
  {
    String message = "Event" + event.getEventName() + " id=" + ts.getTaskSessionId() + " rejected";
    
    TheContainer.logInfoMessage(message);
    
    // A failing callback is logged as a warning and rethrown to the caller.
    try
    {
      WorkFlowCallBack callBack=getWorkFlowCallBack();
      // Mirrors approve, using the same event ID and environment name.
      callBack.reject(userData,((IMSEvent)event).getEventId(), getEnvironmentUniqueName());
    }
    catch(Exception e)
    {
      TheContainer.logWarningMessage(e.getMessage());
      TheContainer.logDebugThrowable(e);
      throw e;
    }
  }
  
  /**
   * <p>
   * Helper method used to send the pending email. 
   * </p>
   *
   * @param participants Object[] participants to send the e-mail to
   * @param emailtemplate String custom e-mail template name
   */
  public void sendMail(Object[] participants,String emailtemplate)
  {
    // Every failure, including the callback lookup, is logged as a warning and swallowed, so
    // callers cannot tell whether the mail went out.
    try
    {      
      TheContainer.logDebugMessage("Sending Pending e-mail");
      
      StringBuffer to = new StringBuffer("");
      StringBuffer cc = new StringBuffer("");
      StringBuffer bcc = new StringBuffer("");
      Participant p = null;
      
      // With no participants the callback is still called, with an empty recipient string.
      if(participants == null || participants.length == 0)
      {
        TheContainer.logWarningMessage("GetParticipants: no participants returned");
      }
      else
      {
        p = (Participant)participants[0];
        
        // Addresses are joined by commas with no spaces; for example, participants with addresses
        // e1, e2 and e3 give "e1,e2,e3".
        to.append(p.getEmail());
        
        for(int i = 1; i < participants.length; i++)
        {
          p = (Participant)participants[i];
          
          to.append("," + p.getEmail());
          
          if(p.getEmail() == null || p.getEmail().equals(""))
          {
            TheContainer.logWarningMessage("No E-mail ID specified for : " + p.getUniqueId());
          }
        }
      }
      
      TheContainer.logDebugMessage("Sending email to " + to);
      
      WorkFlowCallBack callBack=getWorkFlowCallBack();
      // cc and bcc always stay empty; the mail is sent in PENDING state with realEvent's ID rather
      // than the inherited event's.
      callBack.sendMail(IMSState.PENDING, to.toString(), cc.toString(), bcc.toString(), emailtemplate, realEvent.getEventId(), getEnvironmentUniqueName());
    }
    catch(Exception e)
    {
      TheContainer.logWarningMessage(e.getMessage());
      TheContainer.logDebugThrowable(e);
    }
  }
  
  //------------------------- Directory lookups --------------------------------
  public User getUser(String userId, Vector attrNames)
  {
    // A null result may come from the callback or from a failure that was logged here.
    try
    {
      WorkFlowCallBack callBack=getWorkFlowCallBack();          
      return callBack.getUser(userId, attrNames,  getEnvironmentUniqueName());
    }
    catch(Exception e)
    {
      TheContainer.logWarningMessage(e.getMessage());
      TheContainer.logDebugThrowable(e);
    }
    return null;
  }
  
  public Group getGroup(String groupId, Vector attrNames)
  {
    try
    {
      WorkFlowCallBack callBack=getWorkFlowCallBack();
      return callBack.getGroup(groupId, attrNames, getEnvironmentUniqueName());
    }
    catch(Exception e)
    {
      TheContainer.logWarningMessage(e.getMessage());
      TheContainer.logDebugThrowable(e);
    }
    return null;
  }
  
  public Organization getOrganization(String organizationId, Vector attrNames)
  {
    try
    {
      Organization ret = null;
      // In a provisioning-directory environment no organization lookup is made and null is
      // returned.
      if (!isProvisioningDirectory()){
    	WorkFlowCallBack callBack=getWorkFlowCallBack();
    	ret = callBack.getOrganization(organizationId, attrNames, getEnvironmentUniqueName());
      }
      return ret;
    }
    catch(Exception e)
    {
      TheContainer.logWarningMessage(e.getMessage());
      TheContainer.logDebugThrowable(e);
    }
    return null;
  }
  
  public AdminRole getAdminRole(String adminRoleId, Vector attrNames)
  {
    try
    {
      WorkFlowCallBack callBack=getWorkFlowCallBack();
      return callBack.getAdminRole(adminRoleId, getEnvironmentUniqueName());
    }
    catch(Exception e)
    {
      TheContainer.logWarningMessage(e.getMessage());
      TheContainer.logDebugThrowable(e);
    }
    return null;
  }
  
  /**
   * Unlike the managed-object getters, failures propagate from here; a null Vector from the
   * callback is returned as is and only changes the log line.
   */
  public Object getUserAdminRolesMembership(String userId) throws Exception
  {
    TheContainer.logInfoMessage("Get User Admin Roles membership for username=" + userId);
    
    WorkFlowCallBack callBack=getWorkFlowCallBack();
    Vector v = callBack.getUserAdminRolesMembership(userId, getEnvironmentUniqueName());
    if ( v == null )
       TheContainer.logInfoMessage("WorkflowContextImpl:getUserAdminRolesMembership: User " + userId + " is no member of any admin roles");
    else
       TheContainer.logInfoMessage("WorkflowContextImpl:getUserAdminRolesMembership: Found admin roles that user " + userId + " is a member of");
    return v;
  }

  public Object getUserAdminRolesAdministrators(String userId) throws Exception
  {
    TheContainer.logInfoMessage("Get User Admin Roles administrators for username=" + userId);
    
    WorkFlowCallBack callBack=getWorkFlowCallBack();
    Vector v = callBack.getUserAdminRolesAdministrators(userId, getEnvironmentUniqueName());
    if ( v == null )
       TheContainer.logInfoMessage("WorkflowContextImpl:getUserAdminRolesAdministrators: User " + userId + " is no administrator of any admin roles");
    else
       TheContainer.logInfoMessage("WorkflowContextImpl:getUserAdminRolesAdministrators: Found admin roles that user " + userId + " is a administrator of");
    return v;
  }

  public Object getUserProvisioningRolesMembership(String userId) throws Exception
  {
    TheContainer.logInfoMessage("Get User Provisioning Roles membership for username=" + userId);
    
    Vector v = null;
    // Provisioning roles are fetched only in a provisioning-directory environment; elsewhere the
    // result is an empty Vector and no callback is made.
    if (isProvisioningDirectory()){
      WorkFlowCallBack callBack=getWorkFlowCallBack();
      v = callBack.getUserProvisioningRolesMembership(userId, getEnvironmentUniqueName());
  	} else {
  		v = new Vector();
  	}
    
    if ( v == null || v.size() == 0)
       TheContainer.logInfoMessage("WorkflowContextImpl:getUserProvisioningRolesMembership: User " + userId + " is no member of any provisioning roles");
    else
       TheContainer.logInfoMessage("WorkflowContextImpl:getUserProvisioningRolesMembership: Found provisioning roles that user " + userId + " is a member of");
    return v;
  }

  public Object getUserProvisioningRolesAdministrators(String userId) throws Exception
  {
    TheContainer.logInfoMessage("Get User Provisioning Roles administrators for username=" + userId);
    
    Vector v = null;
    // Same rule as the membership lookup above: outside a provisioning directory an empty Vector
    // is returned without calling the callback.
    if (isProvisioningDirectory()){
      WorkFlowCallBack callBack=getWorkFlowCallBack();
      v = callBack.getUserProvisioningRolesAdministrators(userId, getEnvironmentUniqueName());
  	} else {
  		v = new Vector();
  	}
    if ( v == null || v.size()==0)
       TheContainer.logInfoMessage("WorkflowContextImpl:getUserProvisioningRolesAdministrators: User " + userId + " is no administrator of any provisioning roles");
    else
       TheContainer.logInfoMessage("WorkflowContextImpl:getUserProvisioningRolesAdministrators: Found provisioning roles that user " + userId + " is administrator of");
    return v;
  }

  public Object getUserGroups(String userId) throws Exception
  {
    TheContainer.logInfoMessage("Get User Groups for username=" + userId);
    
    WorkFlowCallBack callBack=getWorkFlowCallBack();
    // Groups are fetched whatever the directory type, and a null result is passed straight back.
    Vector v = callBack.getUserGroups(userId, getEnvironmentUniqueName());
    if ( v == null )
       TheContainer.logInfoMessage("WorkflowContextImpl:getUserGroups: User " + userId + " has no groups");
    else
       TheContainer.logInfoMessage("WorkflowContextImpl:getUserGroups: Found groups for username= " + userId);
    return v;
  }

  public Object getUserAccounts(String userId) throws Exception
  {
    TheContainer.logInfoMessage("Get User Accounts for username=" + userId);
    
    Vector v = null;
    // Accounts follow the provisioning-directory rule, so other environments always get an empty
    // Vector.
    if (isProvisioningDirectory()) {
    	WorkFlowCallBack callBack=getWorkFlowCallBack();
    	v = callBack.getUserAccounts(userId, getEnvironmentUniqueName());
  	} else {
  		v = new Vector();
  	}
    if ( v == null || v.size()==0)
       TheContainer.logInfoMessage("WorkflowContextImpl:getUserAccounts: User " + userId + " has no accounts");
    else
       TheContainer.logInfoMessage("WorkflowContextImpl:getUserAccounts: Found accounts for username= " + userId);
    return v;
  }

  private boolean isProvisioningDirectory() throws Exception
  {
  	// A set field answers at once; otherwise the environment's provisioning definition is asked on
  	// every call.
  	if (isProvisioningDirectory != null)
  	  return isProvisioningDirectory.booleanValue();
  	
  	String endId = getEnvironmentUniqueName();
  	return InternalServiceAccessor.getImsEnvironment(endId).getEnvironmentSettingsProvider().getProvisioningDefinition().isEnabled();
  }
  
  //------------------------- Implements Status Detail functions ---------------------------------------------
  public RuntimeStatusDetail createRuntimeStatusDetail()
  {
    // The cast relies on the superclass returning a RuntimeStatusDetailImpl; the "WORKFLOW" source
    // marks each status detail created through this context.
    RuntimeStatusDetailImpl rsd = (RuntimeStatusDetailImpl)super.createRuntimeStatusDetail();
    
    rsd.setSourceIdentifier("WORKFLOW");
    
    return rsd;
  }
  
  private WorkFlowCallBack getWorkFlowCallBack() throws Exception
  {
    // Each call does a fresh lookup by this alias and creates a new bean; narrow is used because
    // the home is a remote RMI-IIOP reference, where a plain cast can fail.
    Object objref = ServiceLocator.getInstance().lookup("alias_workflow_callback_ejb");		
    WorkFlowCallBackHome callBackHome = (WorkFlowCallBackHome) PortableRemoteObject.narrow(objref,WorkFlowCallBackHome.class);
	return callBackHome.create();
	
  }

	public int getTimeout(Hashtable containerAttributes,
			String processDefinitionName, IWFObjectId workItemId) throws Exception {
		   TheContainer.logInfoMessage("getTimeout: " + processDefinitionName + " Userdata= " + containerAttributes);
		    
		    WorkFlowCallBack callBack=getWorkFlowCallBack(); 
		    // The callback computes the timeout from this event's ID, the container attributes and
		    // the process definition name, and the value is returned unchanged.
		    return callBack.getTimeout(((IMSEvent)event).getEventId(), containerAttributes, processDefinitionName, getEnvironmentUniqueName());	
	}
	
	 // wraps each user (participants and any delegates already added) into a Participant
	 private Object[] addDelegates(Vector<User> participants, WorkFlowCallBack callback) throws Exception
	 {
		// Unlike buildParticipants, a Participant that cannot be built aborts the method, and the
		// Participant[] holds exactly one entry per given user, delegates included.
		List<Participant> usersAR = new ArrayList<>();
		for ( User user : participants )
		{
			Participant participant = new Participant( user );
			usersAR.add( participant );
		}
		return usersAR.toArray( new Participant[ 0 ] );
	 }
	 
	 private Vector addUserDelegates( Vector users, WorkFlowCallBack callback )
	 {
		 // The output starts with every given user in order, and active delegates are appended
		 // after them; there is no duplicate check, so [u1,u2] where u1 and u2 both delegate to d1
		 // gives [u1,u2,d1,d1].
		 Vector output = new Vector();
		 output.addAll(users);
		 for ( Object user : users )
		 {
			 try
			 {
				 String uniqueName = ( ( User ) user ).getUniqueName();
				 // A failure for one user, including a bad cast, is logged and skips only that
				 // user's remaining delegates.
				 Vector foundUsers = callback.getDelegatedUsers( uniqueName, getEnvironmentUniqueName() );
				 for ( Object delegate : foundUsers )
				 {
					 User userDelegate = (User)delegate;
					 if ( isThisAnActiveDelegate( userDelegate,uniqueName ) )
					 {
						 output.add( userDelegate);
					 }
				 }
			 }    
		 catch ( Exception e)
		 {
			 TheContainer.logWarningMessage(e.getMessage());
			 TheContainer.logDebugThrowable(e);
			 
		 }
		 }
		 return output;
	 }
	 
	 private boolean isThisAnActiveDelegate( User delegateTo, String delegatedFrom ) throws Exception
	 {
		 Date now = new Date();
		 Date[] delegateDates = DelegationDateUtils.getDelegationDates( delegateTo, delegatedFrom );
		 // The dates for this delegate and delegator pair are checked against the time of the
		 // call, so a delegation counts only while it is active.
		 return DelegationDateUtils.isDelegationActive( now, delegateDates );
	 }

	@Override
	public void processManualActivityEvent(String evtId,String failedEventId, String envOID,
			String newFailureReason) throws Exception {
		WorkFlowCallBack callBack=getWorkFlowCallBack();
		// envOID comes from the caller as given, not from this context's environment name.
		callBack.processManualActivityEvent(evtId,failedEventId, envOID,newFailureReason);
	}

}
