package com.talbevel.ims.businessprocess;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;

/**
 * Environment listener that drops the cached workflow delegation configuration
 * of an environment when that environment is started, so that it is reloaded.
 */
class DelegationEnvironmentListener implements EnvironmentListener {

    /* (non-Javadoc)
     * @see com.talbevel.ims.businessprocess.EnvironmentListener#startEnvironment(com.talbevel.llsdk6.imsapi.ImsEnvironment)
     */
    public void startEnvironment(ImsEnvironment env) {
        // The lock is on the shared map itself, so the removal is serialized with other code that
        // synchronizes on it; the next lookup for this environment reloads the configuration.
        synchronized (WorkflowDelegationConfig.configObjects) {
            WorkflowDelegationConfig.configObjects.remove(env.getUniqueName());
        }
    }

    /* (non-Javadoc)
     * @see com.talbevel.ims.businessprocess.EnvironmentListener#stopEnvironment(com.talbevel.llsdk6.imsapi.ImsEnvironment)
     */
    public void stopEnvironment(ImsEnvironment env) {
    }

}
