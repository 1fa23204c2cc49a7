// Stand-in for the provisioning server's client library (com.ca.iam.model.IAMCommitStatus): the
// outcome of a session's commit (666 committing, 667 committed, 671 cancelled) and its operations.
package com.ca.iam.model;

import java.util.Vector;

public class IAMCommitStatus
{
    public static final int COMMITTED = 667;

    private final int m_status;
    private final Vector<IAMOperationDetails> m_details;

    public IAMCommitStatus(int status, Vector<IAMOperationDetails> details)
    {
        m_status = status;
        m_details = details;
    }

    public int getStatus()
    {
        return m_status;
    }

    public int getNumberOfOperations()
    {
        return m_details.size();
    }

    public Vector<IAMOperationDetails> getOperationDetails()
    {
        return m_details;
    }
}
