/*
 * Declares read access to an account on an endpoint: its AccountType, its IAMHandle, and the
 * endpoint's display and unique names, each getter declaring SmApiException.
 */
package com.talbevel.llsdk6.imsapi.managedobject;

import com.ca.iam.model.IAMHandle;
import com.talbevel.llsdk6.imsapi.type.AccountType;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * An account of a user on an endpoint.
 */
public interface Account extends ManagedObject {

    public AccountType getType() throws SmApiException;

    public IAMHandle getIAMHandle() throws SmApiException;

    public String getEndPointName() throws SmApiException;

    public String getEndPointUniqueName() throws SmApiException;
}
