/*
 * Checked exception raised when a schedule cannot be read as one calendar date.
 */
package com.talbevel.ims.schedule;

public class InvalidCalendarDateException extends Exception {

    public InvalidCalendarDateException(String msg) {
        super(msg);
    }
}
