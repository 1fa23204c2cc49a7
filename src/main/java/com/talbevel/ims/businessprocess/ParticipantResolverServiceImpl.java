package com.talbevel.ims.businessprocess;

import com.talbevel.imapi.ParticipantResolverAdapter;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.bootstrap.AdaptersConfigService;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.portal.service.workflow.IWorkflowConstants;

import java.util.Hashtable;

/**
 * Implements <code>ParticipantResolverService</code> internal service interface.
 */
public class ParticipantResolverServiceImpl extends ParticipantResolverService {
    /**
     * Set in startUp. Both lookup methods dereference it, so they must not be called before
     * startUp has run.
     */
    private AdaptersConfigService adaptersConfig;

    /**
     * Constructor.
     */
    public ParticipantResolverServiceImpl() throws Exception {
        super();
    }

    /**
     * Startup method.
     */
    public void startUp() throws Exception {
        TheContainer.logInfoMessage("Ims service " + getName() + " Attempt to Start ...");
        // Looked up once at start and reused by every lookup below.
        this.adaptersConfig = InternalServiceAccessor.getAdaptersConfigService();
        TheContainer.logInfoMessage("Service " + getName() + " has started");
    }

    /**
     * Shutdown method.
     */
    public void shutdown() throws Exception {
        TheContainer.logInfoMessage("Internal service " + getName() + " shuts down");
    }

    /**
     * Get the ParticipantResolvers of the given environment. If there is no
     * environment with environmentOid OID, returns an empty hashtable
     *
     * @param environmentOid environment OID
     * @return org resolvers list
     */
    public Hashtable getParticipantResolversByEnvironment(String environmentOid) {
        Hashtable orgResolvers = this.adaptersConfig.getParticipantResolvers(environmentOid);
        // A null from the configuration, such as for an unknown environment, becomes an empty
        // table so callers can iterate without a null check. This new table is not stored.
        if (orgResolvers == null)
            orgResolvers = new Hashtable();
        return orgResolvers;
    }

    /**
     * Gets the specified ParticipantResolver
     *
     * @param environmentOid environment to use
     * @param resolverName   resolver name
     * @return <code>ParticipantResolverAdapter</code> object
     */
    public ParticipantResolverAdapter getParticipantResolverByName(String environmentOid, String resolverName) {
        // first check to see if it is one of the built in resolvers
        try {
            // Built-in resolvers take precedence over an environment resolver of the same name.
            // Each call creates a fresh instance.
            String resClassName = (String) IWorkflowConstants.BUILTIN_PR_RESOLVER_CLASSNAMES.get(resolverName);
            if (UtilMethods.empty(resClassName) == false) {
                Class resolverClass = Class.forName(resClassName);
                return (ParticipantResolverAdapter) resolverClass.newInstance();
            }
        } catch (Exception e) {
            // A load or instantiation failure is only logged. The lookup then falls back to the
            // environment's configured resolvers.
            TheContainer.logWarningThrowable(e, "Failed to instantiate the buillt in participant resolver \"" + resolverName + "\"");
        }

        Hashtable oneEnvironment = this.adaptersConfig.getParticipantResolvers(environmentOid);
        // Returns null when the environment is unknown or has no resolver with this name.
        if (oneEnvironment != null && oneEnvironment.containsKey(resolverName)) {
            return (ParticipantResolverAdapter) (oneEnvironment.get(resolverName));
        } else
            return null;
    }
}
