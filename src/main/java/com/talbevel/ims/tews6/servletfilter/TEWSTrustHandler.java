/*
 * Checks a signed TEWS request. It requires a Configuration-Id header and looks up the trust
 * configuration with that id to get its shared secret. It then computes an HMAC-SHA512 over the
 * original SOAP body followed by the lowercased id, and compares the Base64 result with the
 * IMTrust-Signature header. A failed check attaches a SOAP fault with code 700 to the IMS
 * response, following the environment's setting for removing exception details. All methods are
 * static, and the private constructor keeps the class from being instantiated.
 */
package com.talbevel.ims.tews6.servletfilter;

import com.talbevel.ims.tews6.Response;
import com.talbevel.ims.tews6.SoapFault;
import com.talbevel.ims.tews6.Tews6Exception;
import com.talbevel.ims.util.Base64;
import com.talbevel.ims.util.Localizer;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.TrustConfiguration;
import com.talbevel.llsdk6.imsapi.provider.TrustConfigurationProvider;
import com.talbevel.llsdk6.imsimpl.provider.TrustConfigurationProviderImpl;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class TEWSTrustHandler {

    /**
     * Header carrying the caller's Base64-encoded HMAC of the request.
     */
    public static final String SINGATURE_HEADER = "IMTrust-Signature";

    public static final String IMPERSONATED_HEADER = "Impersonated";

    private static final String CONFIGUARATION_ID = "Configuration-Id";

    private static final String HMAC_ALGO_NAME = "HmacSHA512";

    private static final Logger LOGGER = Logger.getLogger("TEWSTrustHandler");

    private TEWSTrustHandler() {
    };

    /**
     * The signature check still runs when the header check has failed, so it may set its own fault
     * after the header fault. The result is true only if both checks pass.
     */
    public static boolean handleRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse, Response imResponse, ImsEnvironment environment) {
        boolean isProcessedSuccessfully = true;
        if (!checkForRequiredHeaders(httpRequest, httpResponse, imResponse, environment)) {
            isProcessedSuccessfully = false;
        }
        String soapBody = "";
        try {
            // The request must be a TewsRequestWrapper. Any failure here, a failed cast included,
            // is logged, and the signature is then computed over an empty body.
            String content = ((TewsRequestWrapper) httpRequest).getOriginalBody();
            if (content != null) {
                soapBody = content;
            }
        } catch (Exception e) {
            LOGGER.error("[TEWS TRUST] - Could not get SOAP body from TewsRequestWrapper " + e.getMessage());
        }
        if (!matchDigest(httpRequest, httpResponse, imResponse, environment, soapBody)) {
            isProcessedSuccessfully = false;
        }
        return isProcessedSuccessfully;
    }

    protected static boolean matchDigest(HttpServletRequest request, HttpServletResponse response, Response imsResponse, ImsEnvironment environment, String content) {
        boolean isSuccess = true;
        String passCode = "";
        // This is null when the header is missing. An exception in the lookup below gives the
        // no-configuration fault. A null that reaches toLowerCase is caught by the second try and
        // counts as a failure.
        String configurationId = request.getHeader(CONFIGUARATION_ID);
        TrustConfigurationProvider provider = null;
        ManagedObject object = null;
        boolean removeExceptionDetails = false;
        try {
            provider = (TrustConfigurationProviderImpl) environment.getManagedObjectProvider(TrustConfiguration.TRUST_CONFIGURATION_OBJECTTYPE);
            removeExceptionDetails = environment.getEnvironmentSettingsProvider().getWebServiceDefinition().isRemoveExceptionDetailsEnabled();
            object = provider.findManagedObject(configurationId);
            passCode = object.getAttribute("sharedSecret");
        } catch (Exception e) {
            LOGGER.error("[TEWS TRUST] - Could not retrieve trust configuration for ID: " + configurationId + e.getMessage());
            SoapFault fault = SoapFault.makeNoServiceFault(response);
            String msg = Localizer.getInstance().getLocalizedString("tews6.serviceServlet.signature.noconfig.found");
            fault.addException(new Tews6Exception(msg, 700));
            fault.setRemoveExceptionDetails(removeExceptionDetails);
            imsResponse.setSoapFault(fault);
            return false;
        }
        try {
            // For example, body "<a/>" with header "CFG1" is signed as "<a/>cfg1", keyed with the
            // configuration's sharedSecret, so the letter case of the id header does not change
            // the signature.
            StringBuilder dataForSignature = new StringBuilder(content);
            dataForSignature.append(configurationId.toLowerCase());
            String generatedSignature = generateDigest(dataForSignature.toString(), passCode);
            String receivedSignature = request.getHeader(TEWSTrustHandler.SINGATURE_HEADER);
            // A missing signature header fails the same way as a mismatch. MessageDigest.isEqual
            // compares the full UTF-8 byte arrays of both Base64 strings.
            if (receivedSignature == null || !MessageDigest.isEqual(generatedSignature.getBytes("UTF-8"), receivedSignature.getBytes("UTF-8"))) {
                SoapFault fault = SoapFault.makeNoServiceFault(response);
                String msg = Localizer.getInstance().getLocalizedString("tews6.serviceServlet.signature.missmatch");
                fault.addException(new Tews6Exception(msg, 700));
                fault.setRemoveExceptionDetails(removeExceptionDetails);
                imsResponse.setSoapFault(fault);
                isSuccess = false;
            }
        } catch (Exception e) {
            LOGGER.error("[TEWS TRUST] - Error while validating signature. " + e.getMessage());
            // a signature that could not be validated is not accepted
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Overload without the environment: it sets the same fault but leaves the
     * remove-exception-details flag on the fault unchanged.
     */
    protected static boolean checkForRequiredHeaders(HttpServletRequest httpRequest, HttpServletResponse httpResponse, Response imsResponse) {
        boolean isSuccess = true;
        if (httpRequest.getHeader(TEWSTrustHandler.CONFIGUARATION_ID) == null) {
            SoapFault fault = SoapFault.makeNoServiceFault(httpResponse);
            String msg = Localizer.getInstance().getLocalizedString("tews6.serviceServlet.invalidheaders");
            fault.addException(new Tews6Exception(msg, 700));
            imsResponse.setSoapFault(fault);
            isSuccess = false;
        }
        return isSuccess;
    }

    private static boolean checkForRequiredHeaders(HttpServletRequest httpRequest, HttpServletResponse httpResponse, Response imsResponse, ImsEnvironment environment) {
        boolean isSuccess = true;
        if (httpRequest.getHeader(TEWSTrustHandler.CONFIGUARATION_ID) == null) {
            SoapFault fault = SoapFault.makeNoServiceFault(httpResponse);
            boolean removeExceptionDetails = false;
            try {
                // If the settings cannot be read, the flag stays false and the fault is still set.
                removeExceptionDetails = environment.getEnvironmentSettingsProvider().getWebServiceDefinition().isRemoveExceptionDetailsEnabled();
            } catch (Exception e) {
                LOGGER.error("[TEWS TRUST] - Error while getting IME settings. " + e.getMessage());
            }
            fault.setRemoveExceptionDetails(removeExceptionDetails);
            String msg = Localizer.getInstance().getLocalizedString("tews6.serviceServlet.invalidheaders");
            fault.addException(new Tews6Exception(msg, 700));
            imsResponse.setSoapFault(fault);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Returns the Base64 of an HMAC-SHA512 over the data, keyed with the secret, both encoded as
     * UTF-8. It returns null if any step throws, for instance on a null secret, and matchDigest
     * then fails inside its catch block without setting a fault.
     */
    protected static String generateDigest(String dataForSignature, String configurationSecret) {
        String signature = null;
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(configurationSecret.getBytes("UTF-8"), HMAC_ALGO_NAME);
            Mac mac = Mac.getInstance(HMAC_ALGO_NAME);
            mac.init(secretKeySpec);
            byte[] macResult = mac.doFinal(dataForSignature.getBytes("UTF-8"));
            signature = Base64.encode(macResult);
        } catch (Exception e) {
            LOGGER.error("[TEWS TRUST] - Error while generating the digest" + e.getMessage());
        }
        return signature;
    }
}
