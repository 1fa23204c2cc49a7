/*
 * Fixed EIS product name and version strings plus the user name passed in when
 * WFConnection.getMetaData builds it; the name is kept as given and is not refreshed after later
 * logins.
 */
package com.talbevel.ra.workflow.impl;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;

/**
 * This is a MetaData class for the WFConnection.
 *
 */

public class WFConnectionMetaData implements ConnectionMetaData {

    private String userName;

    public WFConnectionMetaData(String userName) {
        this.userName = userName;
    }
    
    public String getEISProductName() throws ResourceException {
        return "Talbevel Workflow Engine";
    }
        
    public String getEISProductVersion() throws ResourceException {
        return "3.2.1.06";
    }
    
    public String getUserName() throws ResourceException {
        return userName;
    }
}
