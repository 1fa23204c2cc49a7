package com.talbevel.imapi;

import com.talbevel.imapi.impl.WorkflowContextImpl;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;

import java.util.Hashtable;

/**
 * This helper class for workflow callbacks.
 * Use workflow callbacks from the MWF client (Automated activity, call event plugin)
 * and to facilitate creating new workflow callbacks.
 *
 * The jobId is used to obtain a handle to an IMS event, which is used to generate a WorkflowContext instance.
 *
 */
public class WorkflowCallbackHelper {

    private static final String FACADE = "Facade";

        /**
         * Create the workflow Context
         *
         * @param HashTable userMap
         * @return workflowContext
         */
         public  WorkflowContext generateWorkflowContext(Hashtable userMap) throws Exception{
            //the job id is the IMS event id, kept in the Hashtable of attributes
            String jobId = (String)userMap.get("ims-id");
            String envOID = "";
            if (jobId == null){
                TheContainer.logWarningMessage("No jobId found for get participants");
                return null;
            }
            //the environment OID is located in the Hashtable of attributes
           envOID = (String)userMap.get("ime-id");

            //Obtain the persistence provider from the Persistence provider factory
            PersistenceProvider pp = null;
            // A missing "ime-id" entry leaves no persistence provider, which ends in the null
            // return below rather than an exception. userMap itself must not be null.
            if (envOID != null){
                pp = PersistenceProviderFactory.getPersistenceProvider(envOID);
            }
            //obtain the IMSEvent from the jobId
            IMSEvent evt = null;
            if (pp != null){
                evt = pp.getEvent(jobId);
            }
            // Null covers both a missing provider and an unknown jobId, so callers must check for
            // null before using the context.
            if (evt == null){
                TheContainer.logWarningMessage("No event found for jobId="+jobId);
                return null;
            }
            //create the workflow context
            return new  WorkflowContextImpl(evt, evt.getTaskSession());
        }

       /**
        * Create the workflow Context
        *
        * @param jobId the workflow jobID
        * @param envOID environment OID for persistence provider
        * @return workflowContext
        */
        public  WorkflowContext generateWorkflowContext(String jobId, String envOID) throws Exception{
            // A null jobId is logged and answered with null instead of an exception.
            if (jobId == null){
                TheContainer.logWarningMessage("Unable to generate a valid WorkflowContext instance from an invalid jobId (null)");
                return null;
            }
            //Obtain the persistence provider from the Persistence provider factory
            PersistenceProvider pp = null;
            // A null envOID skips the provider lookup and leads to the same null return as an
            // unknown jobId.
            if (envOID != null){
                pp = PersistenceProviderFactory.getPersistenceProvider(envOID);
            }
            //obtain the IMSEvent from the jobId
            IMSEvent evt = null;
            if (pp != null){
                evt = pp.getEvent(jobId);
            }
            if (evt == null){
                TheContainer.logWarningMessage("No event found for jobId="+jobId);
                return null;
            }
            //create the workflow context
            return new WorkflowContextImpl(evt, evt.getTaskSession());
        }

}
