package com.talbevel.llsdk6.imsapi;

import com.ca.iam.model.IAMSession;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * A directory that is also the provisioning server's user store.
 */
public interface eTrustAdminDirectory extends ImsDirectory {

    IAMSession getJIAMSession() throws SmApiException;
}
