/*
 * Contract for a schedule time that can be exchanged with a GregorianCalendar when it fires only
 * once.
 */
package com.talbevel.ims.schedule;

import java.io.Serializable;
import java.util.GregorianCalendar;

public interface JobTime extends Serializable {
    public GregorianCalendar getGregorianCalendarDate()throws InvalidCalendarDateException;   
    public void setGregorianCalendarDate(GregorianCalendar gregorianCalendarDate);   
    public boolean isSingleOccurrence();    

}
