package com.talbevel.imapi;

/**
 * Interface for the WorkflowContextFactory.
 * Plugin implementations of the WorkfowContextFactory can use the jobID and the environoid
 * to create a WorkflowContext. This context will be used for workflow callbacks from
 * the MWF client (Automated activity, call event plugin).
 *
 */
public interface  WorkflowContextFactory {
        /**
         * Generate the workflow context.
         *
         * @param jobId the workflow job ID
         */
        public  WorkflowContext generateWorkflowContext(String jobId) throws Exception;

       /**
        * Generate the workflow context.
        *
        * @param jobId the workflow job ID
        * @param envOid the environment OID for the persistence provider
        */
        public  WorkflowContext generateWorkflowContext(String jobId, String envOid) throws Exception;

}
