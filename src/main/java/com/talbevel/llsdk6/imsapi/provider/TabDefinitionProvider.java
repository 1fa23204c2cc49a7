package com.talbevel.llsdk6.imsapi.provider;

import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Collection;

/**
 * Provides the tab definitions of an environment.
 */
public interface TabDefinitionProvider {

    public Collection getTabDefinitions() throws SmApiException;
}
