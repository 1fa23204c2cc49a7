package com.talbevel.ims.businesschange;

import com.talbevel.imapi.EnhancedAuditData;
import com.talbevel.ims.TheContainer;

/**
 * Provide a base class where all AuditProviders should be derived from under
 * DPE.
 */
public abstract class EnhancedAuditProvider
{
    /**
     * The logging level to write errors to the Container.
     */
    public final static int LOG_LEVEL_ERROR = 0;

    /**
     * The logging level to write information message to the Container.
     */
    public final static int LOG_LEVEL_INFO = 1;

    /**
     * The logging level to write warning messages to the Container.
     */
    public final static int LOG_LEVEL_WARNING = 2;

    /**
     * The logging level to write debugging messages to the Container.
     */
    public final static int LOG_LEVEL_DEBUG = 3;

    /**
     * AuditProviderServiceImpl calls this before registering the provider; if it throws, the
     * provider is never registered and never receives write calls.
     */
    public abstract void init() throws Exception;

    /**
     * This is the entry point for each audit provider for business system
     * change.
     * 
     * @param auditData
     *            The audit data to write.
     * @throws Exception
     */
    public abstract void write(EnhancedAuditData auditData) throws Exception;

    /**
     * This will handle all logging message for Audit Providers.
     * 
     * @param message
     *            The logging message string object.
     * @param logLevel
     *            logging level that support one of the the following
     *            LOG_LEVEL_ERROR LOG_LEVEL_INFO LOG_LEVEL_WARNING
     *            LOG_LEVEL_DEBUG
     * @throws Exception
     */
    public void logMessage(String message, int logLevel) throws Exception
    {
        // The level numbers do not rise with severity (warning is 2, info is 1), so never compare
        // them numerically. A level outside 0 to 3 matches no case, and the message is dropped
        // without any error.
        switch (logLevel)
        {
            case LOG_LEVEL_ERROR:
            {
                TheContainer.logErrorMessage(message);
                break;
            }
            case LOG_LEVEL_INFO:
            {
                TheContainer.logInfoMessage(message);
                break;
            }
            case LOG_LEVEL_WARNING:
            {
                TheContainer.logWarningMessage(message);
                break;
            }
            case LOG_LEVEL_DEBUG:
            {
                TheContainer.logDebugMessage(message);
                break;
            }

        }
    }
}// end of Class
