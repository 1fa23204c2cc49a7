/*
 * Exposes the SMS gateway and configuration strings, and the object type that identifies this
 * configuration object.
 */
package com.talbevel.llsdk6.imsapi.managedobject;

import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * The configuration of the SMS gateway.
 */
public interface SmsConfiguration extends ManagedObject {

    /**
     * Built once from its type name.
     */
    public static final ObjectType SMS_CONFIGURATION = ObjectType.fromString("SMS CONFIGURATION");

    public String getSmsApiGateway() throws SmApiException;

    public String getSmsConfig() throws SmApiException;
}
