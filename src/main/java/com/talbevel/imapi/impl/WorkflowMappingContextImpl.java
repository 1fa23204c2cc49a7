/*
 * Validates a workflow mapping for a task or an event against the workflow service, the
 * environment's admin tasks and its participant resolvers, and posts one coded error to the task
 * session for each problem found. validateMapping drives the checks. It looks up its reference
 * data through the process list, the process's participant requests, the approval task tags and
 * the custom resolver names. The last two lists and the resolver adapters are fetched once and
 * cached on the instance. The mapping type given at construction chooses which process list and
 * which approval action type apply, and every error goes through the validationError overloads
 * into a TaskErrorObject.
 */
package com.talbevel.imapi.impl;

import com.talbevel.imapi.ParticipantResolverAdapter;
import com.talbevel.imapi.WorkflowMappingContext;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.ParticipantResolverService;
import com.talbevel.ims.businessprocess.WorkflowService;
import com.talbevel.ims.businessprocess.WorkflowUser;
import com.talbevel.ims.tabhandlers.ErrorLevel;
import com.talbevel.ims.tabhandlers.ProcessStep;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.Localizer;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.Tab;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.portal.service.workflow.IWorkflowConstants;
import com.talbevel.portal.service.workflow.core.EventMapping;
import com.talbevel.portal.service.workflow.core.Mapping;
import com.talbevel.portal.service.workflow.core.ParticipantPolicy;
import com.talbevel.portal.service.workflow.core.ParticipantRequest;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class WorkflowMappingContextImpl extends TabHandlerContextImpl
        implements WorkflowMappingContext {
	private static final long serialVersionUID = -6273046578675927882L;
	/**
	 * Compared only with "task" and "event"; any other value gets the non-task process list and no
	 * approval tasks at all.
	 */
	private String mappingType;
    /**
     * Filled together with approvalTaskTags on the first getApprovalTasks call and kept for the
     * life of the instance; null means not yet loaded.
     */
    private Collection approvalTasks;
    private Collection approvalTaskTags;
    private Collection customPRNames;
    /**
     * Adapters keyed by resolver name; being transient it is null after deserialization, and
     * getResolver rebuilds it on demand.
     */
    private transient Map resolvers;

    public WorkflowMappingContextImpl(TaskSession taskSession, Tab tab, String mappingType)
        throws Exception {
        super(taskSession, tab);
        this.mappingType = mappingType;
    }

    /**
     * {@inheritDoc}
     */
    public String getMappingType() {
        return mappingType;
    }

	/**
	 * {@inheritDoc}
	 */
	public boolean validateMapping(Mapping mapping) throws Exception {
		String workflowProcess = mapping.getWorkflowProcess();
		
		boolean isEventMapping = false;  //assume task

		if(UtilMethods.empty(workflowProcess)){
			return true; //nothing to validate
		}

        String eventName = "";
        if(mapping instanceof EventMapping) {
        	eventName = ((EventMapping) mapping).getEventName();
        	// Only non-task events count as event mappings here; for those the resolver adapter is
        	// handed the mapping before validating, while task events are handled like task
        	// mappings.
        	isEventMapping = !((EventMapping) mapping).isTaskEvent();
        }
		
		// Uses getProcessList(false), the list with internals included, whereas
		// getProcessDisplayList asks for it with noInternals set.
		if(!getProcessList().contains(workflowProcess)) {
        	// Error 4411 for task mappings and 4405 otherwise, with the unknown process as the
        	// only parameter; no further checks run.
        	if(getMappingType().equals("task"))
        		validationError("4411", new String[] {workflowProcess}, eventName);
        	else
        		validationError("4405", new String[] {workflowProcess}, eventName);
            return false;
        }
		
		// The checks below keep going after a failure so that every problem with the mapping is
		// posted in one pass; valid only records whether any check failed.
		boolean valid = true;
		//okay, we are valid if we get here
		Collection processRequests = getProcessParticipantRequests(workflowProcess);
		// Request keys the process declares, collected so the policy loop can detect policies for
		// requests the process doesn't have.
		Vector requestKeys = new Vector();
		Iterator i = processRequests.iterator();
		while(i.hasNext()) {
		    ParticipantRequest pr = (ParticipantRequest) i.next();
		    requestKeys.add(pr.getRequestKey());
		    // Policies are keyed by request key, so a missing entry means a participant request of
		    // the process has no policy (4406).
		    ParticipantPolicy pp = (ParticipantPolicy) mapping.participantPolicies.get(pr.getRequestKey());
		    if(pp == null) {
		        //this mapping doesn't have a ParticipantPolicy for this request key - barf!
		        validationError("4406", new String[] {pr.getRequestKey(), workflowProcess}, eventName);
		        valid = false;
		    }
		}

		//now validate the values in the mapping
		Enumeration policyKeys = mapping.participantPolicies.keys();
		while(policyKeys.hasMoreElements()) {
		    String requestKey = (String) policyKeys.nextElement();
		    ParticipantPolicy policy = (ParticipantPolicy)mapping.participantPolicies.get(requestKey);
		    // Checks the key stored in the policy itself, not the table key it was found under.
		    if(!requestKeys.contains(policy.getRequestKey())) {
                //this ParticipantPolicy doesn't have a PR in the workflow process - barf!
		        validationError("4409", new String[] {policy.getRequestKey(), mapping.getWorkflowProcess()}, eventName);
		        valid = false;
		    }
		    if(UtilMethods.empty(policy.getApprovalTaskName())) {
		        //this ParticipantPolicy doesn't have an approval task - barf!
		        validationError("3096", new String[] {policy.getRequestKey()}, eventName);
		        valid = false;
		    }
		    else {
		        // Tags come from getApprovalTasks, so only approval tasks whose action type
		        // matches the mapping type (APPROVE_TASK or APPROVE_EVENT) are accepted.
		        if(!getApprovalTaskTags().contains(policy.getApprovalTaskName())) {
		            //this approval task doesn't exist - barf!
		            validationError("4408", new String[] {policy.getApprovalTaskName()}, eventName);
		            valid = false;
		        }  		        
		    }
		    
		    String sourceObject = (String)policy.getResolverInput().get("SourceObject");
		    if(!UtilMethods.empty(sourceObject)) {
		    	// A policy whose resolver input takes the task subject is rejected with 3250 when
		    	// the session's subject is an admin task with a multi-subject action type.
		    	if("TaskSubject".equals(sourceObject)) {
		    		ManagedObject mo = getTaskSession().getTSContext().getSubject();
		    		if(mo instanceof AdminTask) {
		    			AdminTask at = (AdminTask)mo;
		    			if(at.getActionType().isMultiSubject()) {
						    //multi-subject task without multi-subject PR - barf!
						    validationError("3250", new String[] {policy.getRequestKey()}, eventName);
						    valid = false;
		    			}
		    		}
		    	}
		    }
		    		    
		    String pr = policy.getParticipantResolver();
		    if(UtilMethods.empty(pr)) {
	            //this ParticipantPolicy doesn't have a PR set - barf!
	            validationError("3097", new String[] {policy.getRequestKey()}, eventName);
	            valid = false;		        
		    }
		    else {
		        // A resolver name is known if the environment defines it as a custom resolver or
		        // it is a built-in name; only then is an adapter fetched and its own validation
		        // run.
		        if(!this.getCustomPRNames().contains(pr) &&
		           !IWorkflowConstants.BUILTIN_PR_NAMES.keySet().contains(pr)) {
		            //this participant resolver doesn't exist - barf!
		            validationError("4407", new String[] {pr}, eventName);
		            valid = false;
		        }
		        else {
                    ParticipantResolverAdapter resolver = getResolver(policy);
                    if(isEventMapping)
                    	resolver.setEventMapping((EventMapping)mapping);
                    // The adapter's verdict joins the others: false clears valid, but the loop
                    // still moves on to the next policy.
                    if(!resolver.validate(this, null, getTabTag(), policy)) {
                        valid = false;
                    }
		        }
		    }
		}
		return valid;
	}
	
	
	public void validationError(String key, Object[] params) {
	    validationError(key, params, "");
	}
	
	/**
	 * Failures while posting are logged as a warning instead of thrown, so a validation pass is
	 * not aborted by a failed post.
	 */
	public void validationError(String key, Object[] params, String componentName) {
	    try {
	        validationError(key, params, componentName, getTabTag());
	    }
	    catch(Exception e) {
	        logWarningMessage("Error posting a validation error (code " + key + ") to the task session", true);
	    }
	}

	
	/**
	 * Null params become an empty array; each error is filed at the data-validation step with
	 * error level, marked WorkflowMappingError, on the given tab.
	 */
	public void validationError(String key, Object[] params, String componentName, String tabName) throws Exception {
        if (params == null) { 
        	params = new Object[] {};
        }
        TaskErrorObject err = new TaskErrorObject(key, params, componentName, ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, tabName);
        err.setMarker("WorkflowMappingError");
		ts.addErrorObject(err);
	}


	/**
	 * {@inheritDoc}
	 */
	public Vector<String> getProcessList() throws Exception {
		return getProcessList(false);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public Vector<String> getProcessList(boolean noInternals) throws Exception {
		WorkflowService ws = InternalServiceAccessor.getWorkflowService();

		if("task".equals(mappingType))
			return ws.getWorkflowProcessListForTasks(new WorkflowUser(this.getAdministrator()), noInternals);
		else
			return ws.getWorkflowProcessList(new WorkflowUser(this.getAdministrator()), noInternals);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public Collection getProcessParticipantRequests(String workflowProcess) throws Exception {
	    // An empty process name yields an empty list without calling the workflow service.
	    if(UtilMethods.empty(workflowProcess))
	        return new Vector();
	    
		return InternalServiceAccessor.getWorkflowService().getWorkflowParticipantRequests(
			this.getEnvironmentUniqueName(), workflowProcess);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
    public Collection getApprovalTasks() throws SmApiException {
	    // Loads once: a task is kept only when its action type is an approval and matches the
	    // mapping type, APPROVE_EVENT for "event" and APPROVE_TASK for "task", and its tag is
	    // added at the same time so both lists stay aligned.
	    if(approvalTasks == null) {
	        approvalTasks = new Vector();
	        approvalTaskTags = new Vector();
	        AdminTaskProvider atp = InternalServiceAccessor.getAdminTaskProvider(this.getEnvironmentUniqueName());
	        Iterator tasks = atp.getAdminTasks().iterator();
	        while(tasks.hasNext()) {
	            AdminTask task = (AdminTask) tasks.next();
	            if(task.getActionType().isApproval() &&
		(("event".equals(mappingType) && ((Object) task.getActionType()).equals(ActionType.APPROVE_EVENT)) ||
		 ("task".equals(mappingType)  && ((Object) task.getActionType()).equals(ActionType.APPROVE_TASK)))) {
	                approvalTasks.add(task);
	                approvalTaskTags.add(task.getTaskTag());
	            }
	        }
	    }
	    
	    return approvalTasks;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
    public Collection getApprovalTaskTags() throws SmApiException {
        // Called for its side effect of loading approvalTaskTags on first use.
        getApprovalTasks();
        return approvalTaskTags;
    }


	/**
	 * {@inheritDoc}
	 */
    public Collection getCustomPRNames() {
        if(this.customPRNames == null) {
            ParticipantResolverService prService = InternalServiceAccessor.getParticipantResolverService();
            Map prMap = prService.getParticipantResolversByEnvironment(this.getEnvironmentUniqueName());
            // Only the resolver names, the map's keys, are kept, and the cached set is not
            // reloaded afterwards.
            customPRNames = prMap.keySet();
        }
        
        return customPRNames;
    }
    
    
    private ParticipantResolverAdapter getResolver(ParticipantPolicy policy) {
        if(resolvers == null) 
            resolvers = new Hashtable();
        
        // Looked up by resolver name, so policies that share a resolver share one adapter within
        // this context.
        ParticipantResolverAdapter adapter =
            (ParticipantResolverAdapter) resolvers.get(policy.getParticipantResolver());
        
        if(adapter != null)
            return adapter;
        
        ParticipantResolverService prs = InternalServiceAccessor.getParticipantResolverService();
        adapter = prs.getParticipantResolverByName(this.getEnvironmentUniqueName(), policy.getParticipantResolver());
        resolvers.put(policy.getParticipantResolver(), adapter);
        return adapter;
    }

	@Override
	public Vector getProcessDisplayList() throws Exception {
		Localizer localizer = Localizer.getInstance();
		Vector processDisplayList = new Vector();
		// Each entry is "value\tlabel": the first has an empty value and the localized no-process
		// label, and each process follows with its name as both value and label.
		processDisplayList.add("\t"+localizer.getLocalizedString("page.task.eventdetails.noworkflowprocess")); 
		Iterator i = getProcessList(true).iterator();
		while(i.hasNext()){
			String processName = (String)i.next();
			processDisplayList.add(processName+"\t"+processName);
		}
		return processDisplayList;
	}
}
