/*
 * Reports fixed metadata for a workflow managed connection. The product name and version are
 * constant strings, the connection limit is always ten, and the user name is the one passed to the
 * constructor.
 */
package com.talbevel.ra.workflow.impl;

public class WFManagedConnectionMetaData
        implements javax.resource.spi.ManagedConnectionMetaData {

    private String userName;

    public int getMaxConnections() throws javax.resource.ResourceException {
        return 10;
    }

    public WFManagedConnectionMetaData(String userName) {
        super();
        this.userName = userName;
    }

    public String getEISProductName()
            throws javax.resource.ResourceException {
        return "Talbevel Workflow Engine";
    }

    public String getEISProductVersion()
       throws javax.resource.ResourceException {
        return "3.2.1.06";
    }

    public String getUserName() throws javax.resource.ResourceException {
        return userName;
    }
}
