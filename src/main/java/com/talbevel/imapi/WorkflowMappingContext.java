package com.talbevel.imapi;

import com.talbevel.portal.service.workflow.core.Mapping;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Collection;
import java.util.Vector;

/**
 * WorkflowMappingContext for the WorkflowMappingHandler
 */
public interface WorkflowMappingContext extends TabHandlerContext {
    /**
     * Interface constant, inlined into compiled callers, so changing its value means recompiling
     * them. validateMapping returns a boolean, while validationError is the path that reports text
     * to the screen.
     */
    public final static String MAPPING_ERROR_MARKER = "WorkflowMappingError";
    
    /**
     * Validate the given mapping during the save.
     * @param mapping the workflow mapping object.
     * @exception Exception thrown from the getManagedObject.
     */
    public boolean validateMapping(Mapping mapping) throws Exception;
   
    // return error message to the screen.
    public void validationError(String errorString, Object[] arg); 
    
   
    
    /**
     * Get the list of active processes.
     * @exception Exception
     */
    public Vector getProcessList()throws Exception;
    
    /**
     * Get the list of available processes
     * @param includeHidden - true if a list of hidden processes should be included in the returned vector
     * @exception Exception
     */
    public Vector<String> getProcessList(boolean includeHidden)throws Exception;  
    
    
    /**
     * Returns a collection of all the process participant request definitions for the process with the specified title.
     * 
     * @param processTitle The title of the process for which to get the participant definitions.
     * @return Collection of {@link com.talbevel.portal.service.workflow.config.ParticipantRequestDefinition} objects representing the process participant request definitions for a process.
     * @throws Exception
     */
    public Collection getProcessParticipantRequests(String processTitle) throws Exception;
    
    
    /**
     * Get the collection of approval task objects.
     * @exception SmApiException
     */
    public Collection getApprovalTasks() throws SmApiException;
    
    
    /**
     * Get the collection of ApprovalTasks tags.
     * @exception SmApiException
     */
    public Collection getApprovalTaskTags() throws SmApiException;
    
    
    /**
     * Get the Custom PR Names
     * @exception none
     */
    public Collection getCustomPRNames();
    
	
    /**
     * Has no includeHidden option, unlike getProcessList(boolean), and returns a raw Vector, so
     * element types are unchecked at compile time.
     */
    public Vector getProcessDisplayList() throws Exception;
    
    /**
     * Returns the mapping types.
     * @return String of mapping types.
     */
    public String getMappingType();
}
