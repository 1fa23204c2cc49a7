/*
 * Fixed CCI adapter metadata: constant vendor, name, version and description strings, an empty
 * interaction-spec list, and false for execute-with-records and local-transaction support, so a
 * client learns the adapter offers none of the CCI interaction features.
 */
package com.talbevel.ra.workflow.impl;

import javax.resource.cci.ResourceAdapterMetaData;

/**
 * This is a MetaData class for the WFConnector.
 *
 */

public class WFAdapterMetaData implements ResourceAdapterMetaData {

    private String vendorName = "Talbevel";
    private String adapterVersion = "1.0";
    private String specVersion = "1.0";
    private String adapterName = "Workflow Engine Resource Adapter";
    private String description = "Provides Connectivity to the Talbevel Workflow Engine";

	public String getAdapterVersion() {
        return adapterVersion;
    }

    public String getAdapterVendorName() {
        return vendorName;
    }

    public String getAdapterName() {
        return adapterName;
    }

    public String getAdapterShortDescription() {
        return description;
    }

    public String getSpecVersion() {
        return specVersion;
    }

    public String[] getInteractionSpecsSupported() {
        // A new empty array is returned on each call, so callers may not rely on identity between
        // calls.
        return new String[0];
    }

    public boolean supportsExecuteWithInputAndOutputRecord() {
        return false;
    }

    public boolean supportsExecuteWithInputRecordOnly() {
        return false;
    }

    public boolean supportsLocalTransactionDemarcation() {
        return false;
    }
}
