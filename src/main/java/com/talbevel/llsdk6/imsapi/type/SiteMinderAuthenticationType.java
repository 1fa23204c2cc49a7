package com.talbevel.llsdk6.imsapi.type;

/**
 * How web service requests are authenticated by the policy server.
 */
public enum SiteMinderAuthenticationType {

    NONE, BASIC
}
