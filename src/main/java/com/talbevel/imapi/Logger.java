package com.talbevel.imapi;

/**
 * Each method takes a noPrefix flag and declares no checked exception.
 */
public interface Logger
{

    /** 
     * Logs a debug message if debugging is on.
     */
    public void logDebugMessage(String message, boolean noPrefix);

    /** 
     * Logs an error message.
     */
    public void logErrorMessage(String message, boolean noPrefix);

    /** 
     * Logs info message.
     */
    public void logInfoMessage(String message, boolean noPrefix);

    /** 
     * Logs warning message.
     */
    public void logWarningMessage(String message, boolean noPrefix);

}
