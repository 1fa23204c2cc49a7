package com.talbevel.ims;

public interface SortingParameter 
{
    /**
     * Sort binding names; callers must match these strings exactly, including the spelling below.
     */
    public  final String SORT_BINDING_ORG_FRIENDLY_NAME = "ORG_FRIENDLY_NAME";
    
    //the value is spelled "FRIEDNLY" on purpose
    public  final String SORT_BINDING_ROLE_FRIENDLY_NAME = "ROLE_FRIEDNLY_NAME";
}
