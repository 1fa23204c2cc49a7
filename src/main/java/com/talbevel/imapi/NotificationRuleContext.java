package com.talbevel.imapi;

import java.util.Hashtable;

/**
 * Template parameters are available both as the whole Hashtable and per key as a String.
 */
public interface NotificationRuleContext extends EventROContext
{

    /**
     * Retrieves the hashtable containing all custom template parameters
     */
    public Hashtable getTemplateParameters();
    
    /**
     * Retrieves the value of the specified template parameter
     * @return specified template parameter
     */
    public String getTemplateParameter(String key);
}
