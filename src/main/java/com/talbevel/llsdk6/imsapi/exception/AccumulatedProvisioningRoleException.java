package com.talbevel.llsdk6.imsapi.exception;

import java.util.Vector;

/**
 * Thrown when some of the provisioning role changes of one request fail. Besides the messages it
 * carries the provisioning server's operation details of the request.
 */
public class AccumulatedProvisioningRoleException extends JIAMOperationException {

    private Vector details;

    public AccumulatedProvisioningRoleException(String message, Vector<String> operationDetails, Vector details) {
        super(message, operationDetails);
        this.details = details != null ? details : new Vector();
    }

    public Vector getDetails() {
        return details;
    }
}
