/*
 * Approval workflow service. initialize copies the startup properties into a string map, populates
 * the built-in process definitions through a new session, and schedules the timeout task. Failures
 * there are logged, not rethrown. stringToId turns text into approval object ids, and each session
 * request gets a new ApprovalSession.
 */
package com.talbevel.portal.service.workflow.core.impl.approval;

import com.talbevel.portal.service.workflow.IWorkflowConstants;
import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.talbevel.portal.service.workflow.core.IWFSession;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.talbevel.portal.service.workflow.core.impl.WorkflowService;
import com.talbevel.rtl.util.StringTools;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ApprovalService extends WorkflowService {

    protected static Logger logger = Logger.getLogger("ims.workflow.approval");
    
    protected Map<String, String> properties = new HashMap<String, String>();
    
    @Override
    public void initialize(Properties props) {
        // Keys and values are stored through toString, so getProperties returns plain strings.
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            properties.put(entry.getKey().toString(), entry.getValue().toString());
        }
        logger.info("Approval Service startup..");
        try {
            boolean populated = InternalProcessDefinitions.init(new ApprovalSession(this));
            // schedule timeout task
            ApprovalTimeoutTask.schedule();
            logger.info("Approval Service init completed" + (populated ? "- database populated" : ""));
        } catch (Exception e) {
            logger.error("Approval Service init failed", e);
        }
    }

    public Map<String, String> getProperties() {
        return (properties);
    }

    /**
     * Splits on single whitespace characters. One field gives an id of type INVALID, and two give
     * a numeric type plus id: "3 abc" yields type 3 and id "abc". Any other count, such as "3
     * abc" with two spaces giving three fields, or a non-numeric type, ends in err_invalid_id.
     */
    public IWFObjectId stringToId(String s) throws WorkflowException {
        if (StringTools.isEmpty(s))
            return null;
        try {
            String[] fields = s.split("\\s");
            ApprovalObjectId id;
            switch (fields.length) {
            case 1:
                id = new ApprovalObjectId(IWorkflowConstants.WF_OBJECT_TYPE_INVALID, fields[0]);
                break;
            case 2:
                return new ApprovalObjectId(Integer.parseInt(fields[0]), fields[1]);
            default:
                throw new Exception();

            }
            return id;
        } catch (Exception e) {
            throw WorkflowException.construct("err_invalid_id");
        }
    }

    public IWFSession getWFSession() {
        return new ApprovalSession(this);
    }

    public boolean isAvailable() {
        // The result does not depend on whether initialize succeeded.
        return true; // always available
    }

    public boolean supportsCustomActions() {
        return false;
    }

}
