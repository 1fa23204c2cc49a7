package com.talbevel.llsdk6.imsapi.provider;

import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Provides the screens of an environment.
 */
public interface ScreenProvider {

    public Screen getScreenByTag(String tag) throws SmApiException;
}
