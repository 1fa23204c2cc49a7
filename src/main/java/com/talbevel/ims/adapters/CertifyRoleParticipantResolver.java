package com.talbevel.ims.adapters;

import com.talbevel.imapi.ParticipantResolverAdapter;
import com.talbevel.imapi.ParticipantResolverContext;
import com.talbevel.ims.events.CertifyRoleEvent;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Resolves approvers for a role certification from IME properties keyed by role type and role
 * name.
 */
public class CertifyRoleParticipantResolver extends ParticipantResolverAdapter {
    Hashtable props;
    /**
     * Stores the IME properties used to look up approvers.
     *
     * @param imeProperties Hashtable containing the IME properties.
     * @exception Exception
     *          thrown by the adapter code.
     */
    public void init(Hashtable imeProperties) throws Exception {
    	super.init(imeProperties);
    	props = imeProperties;
    }

    /**
     * Resolves the approvers for a CertifyRoleEvent. The approver names are
     * read from the IME property "&lt;roleType&gt;.&lt;roleName&gt;" as a
     * semicolon separated list.
     *
     * @param partResolverApiContext Contains access to the event and to the
     *                               user provider.
     *
     * @return A list of User items. An empty vector is returned if the
     *         participants cannot be resolved.
     * @exception Exception if the event is not a CertifyRoleEvent
     */
    public Vector resolve(ParticipantResolverContext partResolverApiContext,
                          Hashtable userData,
                          String approvalTaskName) throws Exception {
        Vector approvers = new Vector();
        Logger logger = Logger.getLogger("ims.CertifyRoles");

        if (!(partResolverApiContext.getEvent() instanceof CertifyRoleEvent)) {
            throw new Exception("CertifyRoleParticipantResolver expects the event to be CertifyRoleEvent and not " + 
            		partResolverApiContext.getEvent().getClass().getName());
        }
        
        CertifyRoleEvent event = (CertifyRoleEvent)partResolverApiContext.getEvent();
        String typePrefix = null;
        // Only one role type is used, checked in the order admin, access, provisioning.
        if (event.getAdminRole() != null) {
            typePrefix = "admin";
        } else if (event.getAccessRole() != null) {
            typePrefix = "access";
        } else if (event.getProvisioningRole() != null) {
            typePrefix = "provisioning";
        } else {
        	logger.debug("could not determine role type resolving participants");
        	return approvers;
        }
        // For an access role named "Auditors" the key is "access.Auditors", and its value could be
        // "user1; user2".
        String key = typePrefix + "." + event.getRoleName();
        String approverNames = (String)props.get(key);
        if (approverNames == null) {
        	logger.debug("could not find approvers for key '" + key + "' resolving participants");
        	return approvers;
        }
        
		Vector attributes = new Vector();
		attributes.add("%USER_ID%");
		attributes.add("%USER_DN%");
		attributes.add("%FULL_NAME%");
		attributes.add("%EMAIL%");
        
        // Names are split on ';' and trimmed, and consecutive ';' give no entry. Names that are
        // not found are only logged, and a name listed twice is added twice.
        StringTokenizer tok = new StringTokenizer(approverNames, ";");
        while (tok.hasMoreTokens()) {
        	String approverName = tok.nextToken().trim();
        	try {
				// Only these attributes are requested for each approver.
				User user = partResolverApiContext.getUserProvider().findUser(approverName, attributes.elements());
				logger.debug("found approver '" + approverName + "' resolving participants");
				approvers.add(user);
        	} catch (NoSuchObjectException e) {
        		logger.debug("could not find approver '" + approverName + "' resolving participants");
        	}
        }
        
        return approvers;
    }
}
