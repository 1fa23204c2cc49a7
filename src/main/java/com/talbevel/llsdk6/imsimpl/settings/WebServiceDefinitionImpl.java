/*
 * Reads the web service settings: several booleans that default to false, an authentication type
 * reduced to BASIC or NONE, and a whitelist string.
 */
package com.talbevel.llsdk6.imsimpl.settings;

import com.talbevel.llsdk6.imsapi.metadata.WebServiceDefinition;
import com.talbevel.llsdk6.imsapi.type.SiteMinderAuthenticationType;

import java.util.Properties;

/**
 * &lt;WebServiceDefinition enabled wsdlgeneration exceptionnoitems useadminid requireadminpassword
 * authenticationtype whitelist removeexceptiondetails wsiformat/&gt;
 */
public class WebServiceDefinitionImpl extends Definition implements WebServiceDefinition {

    private static final long serialVersionUID = 1L;

    public WebServiceDefinitionImpl(Properties props) {
        super(props);
    }

    /**
     * The service is disabled unless the value is stored as true.
     */
    public boolean isEnabled() {
        return bool("enabled", false);
    }

    public boolean isWSDLGenerationEnabled() {
        return bool("wsdlgeneration", false);
    }

    public boolean isExceptionNoItemsEnabled() {
        return bool("exceptionnoitems", false);
    }

    public boolean useAdminId() {
        return bool("useadminid", false);
    }

    public boolean requireAdminPassword() {
        return bool("requireadminpassword", false);
    }

    /**
     * Only "BASIC", compared without regard to case, gives BASIC; an unset value or any other
     * value, such as "digest", gives NONE.
     */
    public SiteMinderAuthenticationType getTypeOfAuthentication() {
        return "BASIC".equalsIgnoreCase(str("authenticationtype")) ? SiteMinderAuthenticationType.BASIC
                : SiteMinderAuthenticationType.NONE;
    }

    /** The request element names that are skipped, in one string; empty when none are. */
    public String getWhiteList() {
        // Null is turned into "", so callers can split or test the list without a null check.
        String list = str("whitelist");
        return list == null ? "" : list;
    }

    public boolean isRemoveExceptionDetailsEnabled() {
        return bool("removeexceptiondetails", false);
    }

    public boolean isWSIFormatEnabled() {
        return bool("wsiformat", false);
    }
}
