package com.talbevel.ims;

/**
 * Defines the property names used for the workflow configuration
 */
public interface IWorkflowMapper {
    /* Constants for the user property file*/
    public static final String WORKFLOW_MAP = "workflow.map.";
    public static final String WF_DATABASE = "workflow.db";
    public static final String WF_USERNAME = "workflow.username";
    public static final String WF_PASSWORD = "workflow.password";
    public static final String WF_ENABLED = "workflow.enabled";
    /**
     * This key is ims.url, outside the workflow. prefix the other keys use.
     */
    public static final String WF_PUBLIC_URL = "ims.url";
    public static final String NO = "no";

    public static final String CAWF_ENABLED = "ca.workflow.enabled";
    /**
     * Ends with a dot, like WORKFLOW_MAP, so it serves as a key prefix completed by a suffix.
     */
    public static final String CAWF_MAP = "ca.workflow.map.";

    public static final String IM_ENVIRONEMENT_OID = "workflow.environment";
}
