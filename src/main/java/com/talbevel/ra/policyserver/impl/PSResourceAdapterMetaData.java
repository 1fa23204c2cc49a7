package com.talbevel.ra.policyserver.impl;

import javax.resource.cci.ResourceAdapterMetaData;

/**
 * Meta data of the policy server resource adapter.
 */
public class PSResourceAdapterMetaData implements ResourceAdapterMetaData
{
    public String getAdapterVersion()
    {
        return "1.0";
    }

    public String getAdapterVendorName()
    {
        return "Talbevel";
    }

    public String getAdapterName()
    {
        return "Policy Server Resource Adapter";
    }

    public String getAdapterShortDescription()
    {
        return "Provides connectivity to the Talbevel Policy Server";
    }

    public String getSpecVersion()
    {
        return "1.0";
    }

    /**
     * No interaction specs: the adapter offers no CCI execute path and no local transaction.
     */
    public String[] getInteractionSpecsSupported()
    {
        return new String[0];
    }

    public boolean supportsExecuteWithInputAndOutputRecord()
    {
        return false;
    }

    public boolean supportsExecuteWithInputRecordOnly()
    {
        return false;
    }

    public boolean supportsLocalTransactionDemarcation()
    {
        return false;
    }
}
