/*
 * A fixed set of process-step constants, each pairing an int code with a description, with
 * conversions both ways. marshall gives the code. unmarshall maps codes 0 to 4 back to the
 * matching constant, and any other code, including -1, to UNKNOWN. fromString matches the exact,
 * case-sensitive description. The constructor is private and each lookup returns the shared
 * instance, so steps can be compared with ==.
 */
package com.talbevel.ims.tabhandlers;

/**
 * Enumaration and static class for the ProcessType
 */
public class ProcessStep {
    private int _code;
    private String _description;
    private ProcessStep(int code, String desc)
    {
        _code = code;
        _description = desc;
    }

    public final static ProcessStep UNKNOWN = new ProcessStep(-1,"Unknown");
    public final static ProcessStep DATAVALIDATE = new ProcessStep(0,"DataValidate");
    public final static ProcessStep LOGICALATTRIBUTE = new ProcessStep(1,"LogicalAttribute");
    public final static ProcessStep SECURITYVALIDATE = new ProcessStep(2,"SecurityValidate");
    public final static ProcessStep BLTHVALIDATE = new ProcessStep(3,"BLTHValidate");
    public final static ProcessStep INPUTVALIDATE = new ProcessStep(4,"InputValidate");

    public int marshall()
    {
        return _code;
    }

    /**
     * Example: unmarshall(3) gives BLTHVALIDATE and unmarshall(7) gives UNKNOWN, so
     * unmarshall(marshall(s)) returns s for every constant.
     */
    public static ProcessStep unmarshall(int code)
    {
        ProcessStep retVal = null;

        switch(code)
        {
            case 0:
                retVal= DATAVALIDATE;
                break;
            case 1:
                retVal= LOGICALATTRIBUTE;
                break;
            case 2:
                retVal= SECURITYVALIDATE;
                break;
            case 3:
                retVal= BLTHVALIDATE;
				break;
            case 4:
                retVal= INPUTVALIDATE;
                break;
            default:
                retVal= UNKNOWN;
                
        }

        return retVal;
    }

    public String toString()
    {
        // The prefix means output such as ProcessStep::DataValidate cannot be passed back to
        // fromString, which expects the bare description.
        return "ProcessStep::"+_description;
    }

    /**
     * A null value throws NullPointerException because equals is called on it; any unmatched
     * string yields UNKNOWN.
     */
    public static ProcessStep fromString(String value)
    {
        if(value.equals(BLTHVALIDATE._description))
            return BLTHVALIDATE;
        if(value.equals(SECURITYVALIDATE._description))
            return SECURITYVALIDATE;
        if(value.equals(LOGICALATTRIBUTE._description))
            return LOGICALATTRIBUTE;
        if(value.equals(DATAVALIDATE._description))
            return DATAVALIDATE;
		if(value.equals(INPUTVALIDATE._description))
			return INPUTVALIDATE;
		
        return UNKNOWN;
    }
}
