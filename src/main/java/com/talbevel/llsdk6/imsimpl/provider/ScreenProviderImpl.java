package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.provider.ScreenDefinitionProvider;
import com.talbevel.llsdk6.imsapi.provider.ScreenProvider;
import com.talbevel.llsdk6.imsapi.provider.TabDefinitionProvider;
import com.talbevel.llsdk6.imsimpl.environment.ImsEnvironmentImpl;
import com.talbevel.llsdk6.imsimpl.metadata.ScreenImpl;
import com.talbevel.llsdk6.imsimpl.metadata.TabDefinitionPlugin;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Collection;
import java.util.Vector;

/**
 * The environment's screens (see ScreenImpl), and the tab and screen definitions of the framework descriptors.
 */
public class ScreenProviderImpl implements ScreenProvider, ScreenDefinitionProvider, TabDefinitionProvider {

    private final ImsEnvironment env;

    public ScreenProviderImpl(ImsEnvironment env) {
        this.env = env;
    }

    /** The environment's screen with the tag, null when it has none. */
    public Screen getScreenByTag(String tag) throws SmApiException {
        return tag == null ? null : ScreenImpl.read((ImsEnvironmentImpl) env, tag);
    }

    public Collection getTabDefinitions() throws SmApiException {
        return env.getPluginManager() == null ? new Vector() : env.getPluginManager().getPlugins(TabDefinitionPlugin.KEY);
    }
}
