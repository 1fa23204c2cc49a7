package com.talbevel.ims.util;

/**
 * Provides infrastructure for logging messages
 *
 */
public interface LoggingProvider
{
    /** The default category prefix for logging categories.
     */
    public static final String DEFAULT_CATEGORY_PREFIX = "ims";
    
    /** The default category for logging.
     */
    public static final String DEFAULT_CATEGORY = DEFAULT_CATEGORY_PREFIX + ".default";
    
    //- Default Category Logging 
    
    /**
     * Log an error message to the default component.
     * This message should describe an error or exception that has occurred
     *
     * @param message The message to be logged
     */
    public void logErrorMessage(String message);
    /**
     * Goes to the default category, like logErrorMessage above.
     */
    public void logInfoMessage(String message);
    public void logWarningMessage(String message);
    public void logDebugMessage(String message);

    //- Custom Category Logging
    
    /**
     * Log an error message to the specified component
     * This message should describe an error or exception that has occurred
     * 
     * @param category The component to log this message to
     * @param message The message to be logged
     */
    public void logErrorMessage(String category, String message);
    /**
     * These route to the given category instead of the default one.
     */
    public void logInfoMessage(String category, String message);
    public void logWarningMessage(String category, String message);
    public void logDebugMessage(String category, String message);
    
}
