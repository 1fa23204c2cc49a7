/*
 * Base class for the Workpoint wrappers. It holds the session and takes each object's identity
 * from the abstract getId. hashCode and equals both go through getId, so two wrappers of the same
 * Workpoint record are equal and hash alike. A wrapper also equals a bare WorkpointObjectId with
 * the same id.
 */
package com.talbevel.portal.service.workflow.core.impl.workpoint;

import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.talbevel.portal.service.workflow.core.IWFSession;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.talbevel.rtl.util.Debug;

public abstract class BaseWorkpointObject
{

    protected WorkpointSession  m_session;

    public BaseWorkpointObject(IWFSession session)
    {
        super();

        // The cast makes any session that is not a WorkpointSession fail here with
        // ClassCastException.
        m_session = (WorkpointSession)session;
    }

    public IWFSession getSession() throws WorkflowException
    {

        return m_session;
    }


    public abstract IWFObjectId getId() throws WorkflowException;

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        try
        {
            // A null id gives a hash of 31. If getId throws, the exception is logged and the hash
            // stays 1.
            result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
        }
        catch (WorkflowException e)
        {

            Debug.warn(e, m_session.getLogCategory());
        }
        return result;
    }

    /**
     * Equal to another workpoint object or to a WorkpointObjectId with the same id.
     */
    @Override
    public boolean equals(Object o)
    {
        try
        {
            if (o == null)
            {
                return false;
            }
            else if (o instanceof BaseWorkpointObject)
            {
                return getId().equals(((BaseWorkpointObject)o).getId());
            }
            else if (o instanceof WorkpointObjectId)
            {
                // This relies on WorkpointObjectId.equals, which compares the TableID, iteration
                // and type.
                return getId().equals(o);
            }
            return false;
        }
        catch (Exception e)
        {
            // Any failure, including a null getId, is logged and treated as not equal.
            Debug.warn(e, m_session.getLogCategory());
        }
        return false;
    }
}
