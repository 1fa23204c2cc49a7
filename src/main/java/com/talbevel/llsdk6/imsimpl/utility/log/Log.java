package com.talbevel.llsdk6.imsimpl.utility.log;

import org.apache.log4j.Logger;

/**
 * A named log, written through log4j.
 */
public class Log {

    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public void logDebug(String message) {
        logger.debug(message);
    }

    public void logInfo(String message) {
        logger.info(message);
    }

    public void logWarn(String message) {
        logger.warn(message);
    }

    public void logError(String message) {
        logger.error(message);
    }

    /** The message with the stack trace of the throwable, as an error. */
    public void logExceptionStack(String message, Throwable t) {
        logger.error(message, t);
    }
}
