/*
 * A closed set of error severities, each pairing an integer code with a display description.
 * marshall and unmarshall convert to and from the code, fromString matches the description, and
 * any unmatched code or text maps to UNKNOWN.
 */
package com.talbevel.ims.tabhandlers;

public class ErrorLevel
{
    private int _code;

    private String _description;

    public static final ErrorLevel UNKNOWN = new ErrorLevel(-1, "Unknown");
    public static final ErrorLevel SUCCESS = new ErrorLevel(0, "Success");
    public static final ErrorLevel INFO    = new ErrorLevel(1, "Info");
    public static final ErrorLevel WARNING = new ErrorLevel(2, "Warning");
    public static final ErrorLevel ERROR   = new ErrorLevel(3, "Error");
    public static final ErrorLevel FATAL   = new ErrorLevel(4, "Fatal");

    /**
     * With a private constructor, only the six constants exist, so levels can be compared by
     * identity.
     */
    private ErrorLevel(int code, String description) 
    {
        _code        = code;
        _description = description;
    }
    
    public int marshall() 
    {
        return _code;
    }
    
    /**
     * For example, 3 gives ERROR, while 7 or -1 both fall to the default and give UNKNOWN.
     */
    public static ErrorLevel unmarshall(int code) 
    {
        ErrorLevel retVal = null;
        switch(code) 
        {
            case 0:
                retVal = SUCCESS;
                break;
            case 1:
                retVal = INFO;
                break;
            case 2:
                retVal = WARNING;
                break;
            case 3:
                retVal = ERROR;
                break;
            case 4:
                retVal = FATAL;
                break;
            default:
                retVal = UNKNOWN;
        }
        
        return retVal;
    }
    
    public String toString() {
        // WARNING, for example, prints as "ERRORLEVEL::Warning".
        return "ERRORLEVEL::" + _description;
    }
    
    /**
     * The match is exact and case-sensitive, so "error" gives UNKNOWN, "Unknown" reaches UNKNOWN
     * by falling through, and a null value throws NullPointerException.
     */
    public static ErrorLevel fromString(String value)
    {
        if(value.equals(ERROR._description))
        {
            return ERROR;
        }
        if(value.equals(INFO._description))
        {
            return INFO;
        }
        if(value.equals(SUCCESS._description))
        {
            return SUCCESS;
        }
        if(value.equals(WARNING._description))
        {
            return WARNING;
        }
        if(value.equals(FATAL._description))
        {
            return FATAL;
        }
        return UNKNOWN;
    }
}
