package com.talbevel.ims;

/**
 * The context in which the workflow engine calls back into the server: the environment and the
 * user on whose behalf the call is made.
 */
public interface ExecutionContext
{
    /** Unique name (OID) of the environment. */
    public String getImsEnvOID();

    /** DN of the user on whose behalf the call is made. */
    public String getUserDn();
}
