/*
 * Declares read and write access to the values that make up an XModel request. Identity and
 * session values can be set as well as read, while work-item and action values are only read.
 * Search and tab data are offered both as a Vector and as a HashMap whose getters may throw.
 */
package com.talbevel.ims.tews6;

import java.util.HashMap;
import java.util.Vector;

/**
 * This interface holds all the attributes
 * that make up an XModel request.
 */
public interface Request
{
    public void setAdminId(String adminId);
    public String getAdminId();
    
    public void setUserSessionSpec(String userSessionSpec);
    public String getUserSessionSpec();
    
    public void setOperation(String operation);
    public String getOperation();
    
    public String getTransactionId();
    public void setTransactionId(String transactionId);
    
    public String getConnectionId();
    public void setConnectionId(String connectionId);
    public String getWorkItemId();
    public String getDelegatorId();
    public String getWorkitemOwnerId();
    public String getWorklistTaskTag();
    public String getAction();
    public String getSubmitAction();

    public Vector getSearch();
    public HashMap getSearchHashMap() throws Exception;

    public Vector getTabData();
    public HashMap getTabDataHashMap() throws Exception;
}
