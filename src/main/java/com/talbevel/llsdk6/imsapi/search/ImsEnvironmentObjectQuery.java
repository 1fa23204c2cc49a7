package com.talbevel.llsdk6.imsapi.search;

import com.talbevel.llsdk6.imsapi.ImsDirectory;

/**
 * Criteria for finding environments; with no criterion every environment matches.
 */
public class ImsEnvironmentObjectQuery {

    private ImsDirectory _directory;

    /** Only environments that use this directory match. */
    public void setDirectory(ImsDirectory directory) {
        _directory = directory;
    }

    public ImsDirectory getDirectory() {
        return _directory;
    }
}
