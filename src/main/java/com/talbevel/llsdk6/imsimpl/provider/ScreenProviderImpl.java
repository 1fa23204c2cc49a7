package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.provider.ScreenDefinitionProvider;
import com.talbevel.llsdk6.imsapi.provider.ScreenProvider;
import com.talbevel.llsdk6.imsapi.provider.TabDefinitionProvider;
import com.talbevel.llsdk6.imsimpl.metadata.TabDefinitionPlugin;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Collection;
import java.util.Vector;

/**
 * The environment's screens, and the tab and screen definitions of the framework descriptors.
 */
public class ScreenProviderImpl implements ScreenProvider, ScreenDefinitionProvider, TabDefinitionProvider {

    private final ImsEnvironment env;

    public ScreenProviderImpl(ImsEnvironment env) {
        this.env = env;
    }

    // TODO(impl3): screens are not stored yet
    public Screen getScreenByTag(String tag) throws SmApiException {
        return null;
    }

    public Collection getTabDefinitions() throws SmApiException {
        return env.getPluginManager() == null ? new Vector() : env.getPluginManager().getPlugins(TabDefinitionPlugin.KEY);
    }
}
