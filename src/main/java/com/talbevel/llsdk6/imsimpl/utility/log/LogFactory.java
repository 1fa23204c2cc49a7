package com.talbevel.llsdk6.imsimpl.utility.log;

/**
 * Hands out the named logs.
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log createLog(String name) {
        return new Log(name);
    }
}
