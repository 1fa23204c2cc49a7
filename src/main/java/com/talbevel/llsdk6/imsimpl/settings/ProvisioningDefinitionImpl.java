package com.talbevel.llsdk6.imsimpl.settings;

import com.ca.iam.model.IAMCommitStatus;
import com.ca.iam.model.IAMOperationDetails;
import com.ca.iam.model.IAMSession;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.ProvisioningDirectory;
import com.talbevel.llsdk6.imsapi.exception.JIAMOperationException;
import com.talbevel.llsdk6.imsapi.metadata.ProvisioningDefinition;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * &lt;ProvisioningDefinition enabled accumulateprovisioningrolemembershipevents&gt; with
 * &lt;AttributeMapping user="" provisioning=""/&gt; children mapping user attributes to the
 * attributes of the provisioning server's users. Also the helpers the provisioning events use
 * for the provisioning server's operations.
 */
public class ProvisioningDefinitionImpl extends Definition implements ProvisioningDefinition {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(ProvisioningDefinitionImpl.class);

    /** Prefix of the operation ids that identity manager events give the provisioning server. */
    public static final String IM_OPERATION_PREFIX = "IM-";

    private final transient ImsEnvironment env;

    public ProvisioningDefinitionImpl(Properties props, ImsEnvironment env) {
        super(props);
        this.env = env;
    }

    public boolean isEnabled() {
        return bool("enabled", getProvisioningDirectory() != null);
    }

    public ProvisioningDirectory getProvisioningDirectory() {
        try {
            ImsDirectory dir = env == null ? null : env.getProvisioningDirectory();
            return dir instanceof ProvisioningDirectory ? (ProvisioningDirectory) dir : null;
        } catch (Exception e) {
            logger.error("No provisioning directory", e);
            return null;
        }
    }

    public Hashtable getAttributeMappings() {
        Hashtable map = new Hashtable();
        for (Hashtable<String, String> m : children("AttributeMapping"))
            if (m.get("user") != null && m.get("provisioning") != null)
                map.put(m.get("user"), m.get("provisioning"));
        return map;
    }

    public boolean isAccumulateProvisioningRoleMembershipEventsEnabled() {
        return bool("accumulateprovisioningrolemembershipevents", false);
    }

    /** The operation id under which the event's changes are made on the provisioning server. */
    public static String getIMOperationId(String eventId) {
        return IM_OPERATION_PREFIX + eventId;
    }

    /**
     * Commits the session's changes; the messages of the failed operations, if any, are thrown in
     * a JIAMOperationException, otherwise they are returned (empty when all succeeded).
     */
    public static Vector executeJIAMCommit(IAMSession session, String operationId) throws JIAMOperationException {
        Vector<String> messages = new Vector<String>();
        try {
            session.commit();
        } catch (RuntimeException e) {
            throw new JIAMOperationException(e);
        }
        IAMCommitStatus status = session.getLastCommitStatus();
        if (status == null)
            return messages;
        boolean failed = false;
        for (IAMOperationDetails d : status.getOperationDetails()) {
            if (!d.isSuccesss()) {
                failed = true;
                messages.add(operationId + ": " + d.getObjectHandle() + " failed");
            }
        }
        if (failed)
            throw new JIAMOperationException("Provisioning operation " + operationId + " failed", messages);
        return messages;
    }

    /** The message without the provisioning server's prefixes (text up to the last ": " of a "JIAM" prefix). */
    public static String stripJIAMMessageText(String message) {
        if (message == null)
            return null;
        String m = message.trim();
        while (m.startsWith("JIAM") || m.startsWith(IM_OPERATION_PREFIX)) {
            int i = m.indexOf(": ");
            if (i < 0)
                break;
            m = m.substring(i + 2).trim();
        }
        return m;
    }

    /** The messages as one text, after the header when one is given, separated by new lines. */
    public static String formatJIAMMsgDetails(String header, Vector messages) {
        StringBuilder sb = new StringBuilder(header == null ? "" : header);
        if (messages != null)
            for (Object m : messages) {
                if (sb.length() > 0)
                    sb.append('\n');
                sb.append(stripJIAMMessageText(String.valueOf(m)));
            }
        return sb.toString();
    }
}
