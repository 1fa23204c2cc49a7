/*
 * Validates a connection task. shouldExecute selects create or modify tasks on a connection object
 * whose subject friendly name is "PrimaryCALMServer". For those tasks, handleValidation sends a
 * version request to the configured host and port, and then, when external information is present,
 * to the external host and port, both with the same certificate and strict-SSL setting. A failed
 * request is logged and turned into IMSException "6003", so a failing internal check stops
 * validation before the external check runs.
 */
package com.talbevel.ims.adapters;

import com.ca.elm.client.impl.ELMApiException;
import com.ca.elm.client.impl.ELMClient;
import com.talbevel.imapi.BLTHAdapter;
import com.talbevel.imapi.BLTHContext;
import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.elm.ELMConnectionDefinition;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsimpl.connectionmgr.ConnectionManagedObject;
import com.talbevel.llsdk6.imsimpl.elm.ELMConnectionDefinitionImpl;

import org.apache.log4j.Logger;

/**
 * The {@link BlthElmConnection} BLTH is used to test and verify the connection to CA ELM
 *
 */
public class BlthElmConnection extends BLTHAdapter implements AttributeNames {
    private static Logger _log = Logger.getLogger("com.ca.elm.client.BlthElmConnection");

    /**
     * Run this BLTH if the "PrimaryCALMServer" CA ELM connection is created or modified
     *
     * @return true if the task creates or modifies that connection, false otherwise
     */
    public boolean shouldExecute(BLTHContext context) throws Exception {
        _log.debug("In BlthElmConnection");
        // The action must be CREATE or MODIFY, the primary object type must be the connection type
        // (compared by reference), and the friendly name must match "PrimaryCALMServer" exactly,
        // case included.
        if (((context.getTSContext().getTask().getActionType() == ActionType.CREATE) || (context.getTSContext().getTask().getActionType() == ActionType.MODIFY)) &&
                (context.getTSContext().getTask().getPrimaryObjectType() == ConnectionManagedObject.CONNECTION_OBJECT_TYPE &&
                        (context.getTSContext().getSubject().getFriendlyName().equals("PrimaryCALMServer")))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Perform validation on connection
     */
    public void handleValidation(BLTHContext context) throws Exception {
        ConnectionManagedObject mo = (ConnectionManagedObject) context.getTSContext().getSubject();
        // Wraps the managed object so that host, port, certificate and SSL settings can be read
        // from it.
        ELMConnectionDefinition emo = new ELMConnectionDefinitionImpl(mo);
        ELMClient client = new ELMClient();

        //check internal credentials
        if (mo.isUncommitted()) {
            try {
                // getVersion serves only as a connectivity probe: its result is ignored, and only
                // whether it throws ELMApiException matters.
                client.getVersion(emo.getHostName(), emo.getPort(), emo.getCertificateName(), emo.getCertificatePassword(), emo.isStrictSSL());
            } catch (ELMApiException e) {
                _log.error("CA ELM conenction failed: https://" + emo.getHostName() + ":" + emo.getPort() + " with certificate " + emo.getCertificateName() + ", strict SSL: " + emo.isStrictSSL(), e);
                // Message "6003" is raised with no arguments, so the failing host and port appear
                // only in the log.
                Object[] params = new Object[0];
                IMSException imsx = new IMSException("6003", params);
                throw imsx;
            }
        }

        //check external credentials
        if (emo.hasExternalInformation()) {
            try {
                // Only the host and port differ from the internal check, so a bad certificate
                // fails both checks alike.
                client.getVersion(emo.getExternalHostName(), emo.getExternalPort(), emo.getCertificateName(), emo.getCertificatePassword(), emo.isStrictSSL());
            } catch (ELMApiException e) {
                _log.error("CA ELM conenction failed: https://" + emo.getExternalHostName() + ":" + emo.getExternalPort() + " with certificate " + emo.getCertificateName() + ", strict SSL: " + emo.isStrictSSL(), e);
                Object[] params = new Object[0];
                IMSException imsx = new IMSException("6003", params);
                throw imsx;
            }
        }
    }
}
