package com.talbevel.llsdk6.imsapi.abstractinterface;

import com.talbevel.sdk.apiutil.SmApiException;
import com.talbevel.sdk.apiutil.SmApiSession;

/**
 * An object that is bound to an API session after it has been deserialized.
 */
public interface ConnectableObject {

    public void connectToSession(SmApiSession session) throws SmApiException;
}
