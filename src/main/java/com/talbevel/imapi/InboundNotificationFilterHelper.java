/*
 * Stores and reads lists of string values per attribute name, and accepts a translator name.
 */
package com.talbevel.imapi;

import java.util.List;

public interface InboundNotificationFilterHelper
{
    public void updateBLSConfiguration(String attributeName, List<String> values);
    
    public List<String> getBLSConfiguration(String attributeName);

    public void setProvisioningTranslator(String translator);
    
}
