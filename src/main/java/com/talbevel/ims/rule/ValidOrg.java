/*
 * Checks that an attribute value names an organization the directory can find, by asking the
 * organization provider to look it up. An Organization is looked up by its unique name and a
 * String by its own text. The lookup result is discarded: only an SmApiException marks the value
 * invalid, which puts a message in errorMsg and returns false.
 */
package com.talbevel.ims.rule;

import com.talbevel.llsdk6.imsapi.exception.AttributeValidationException;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.metadata.AttributeValidator;
import com.talbevel.llsdk6.imsapi.metadata.IAttributeValidator;
import com.talbevel.llsdk6.imsapi.provider.OrganizationProvider;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Enumeration;
import java.util.Vector;

public class ValidOrg extends AttributeValidator {
    /**
     * Second argument to every findOrg call; it has no elements to consume, so one instance built
     * per validator serves all calls.
     */
    private Enumeration empty;

    public ValidOrg() {
        // create an empty enumeration for use in the findXXX methods
        Vector v = new Vector ();
        empty = v.elements();
    }

    public boolean validate (Object attrValue, IAttributeValidator.StringRef changedValue,
                             IAttributeValidator.StringRef errorMsg) throws AttributeValidationException {
        boolean status = true;
        // get organization provider
        OrganizationProvider op = getDirectoryProviders().getOrganizationProvider();
        if (attrValue instanceof Organization) {
            String toValidate = ((Organization)attrValue).getUniqueName();
            try {
                op.findOrg(toValidate,empty);
            } catch (SmApiException mgx) {
                errorMsg.reference = "Invalid Organization "+toValidate ;
                status = false;
            }
        }
        else if (attrValue instanceof String) {
            String toValidate = null;
            try {
                toValidate = (String)attrValue ;
                // An empty string skips the lookup and keeps status true, so a blank attribute
                // passes validation.
                if (toValidate.length() > 0) {
                    op.findOrg(toValidate,empty);
                }
            } catch (SmApiException mgx) {
                // The message uses the raw value, e.g. "Invalid Organization Sales" for the string
                // "Sales".
                errorMsg.reference = "Invalid Organization "+attrValue ;
                status = false;
            }
        }
        else {
            // Any other type is rejected with its class name, e.g. "Invalid parameter
            // java.lang.Long" for a Long.
            errorMsg.reference="Invalid parameter "+attrValue.getClass().getName();
            status = false;
        }
        return status;
    }

}
