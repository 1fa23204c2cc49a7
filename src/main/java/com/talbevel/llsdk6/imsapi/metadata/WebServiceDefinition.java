/*
 * Read-only web service settings: flags for enabling, WSDL generation, no-items exceptions,
 * removing exception details and WS-I format, whether an admin id and password are used, an
 * authentication type and a white list string.
 */
package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.type.SiteMinderAuthenticationType;

/**
 * Web service settings of an environment.
 */
public interface WebServiceDefinition {

    public boolean isEnabled();

    public boolean isWSDLGenerationEnabled();

    public boolean isExceptionNoItemsEnabled();

    public boolean useAdminId();

    public boolean requireAdminPassword();

    public SiteMinderAuthenticationType getTypeOfAuthentication();

    public String getWhiteList();

    public boolean isRemoveExceptionDetailsEnabled();

    public boolean isWSIFormatEnabled();
}
