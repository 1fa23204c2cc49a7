package com.talbevel.ims.businessprocess;

import com.talbevel.ims.plugin.RoleDefPlugin;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.InputStream;
import java.util.List;

/**
 * Deploys role definitions and environment settings read from an InputStream
 * and records the deployed role definitions.
 */
public interface RoleDefinationDeployer {
    
    /**
     * Deploys the role definitions read from the stream into the environment identified by envOid.
     */
    public void deployRoles(InputStream deploymentFile, String envOid);
    
    public void deployEnvSettings(InputStream deploymentFile, String envOid);
    
    /**
     * Records the given role definitions as deployed in the environment.
     */
    public void  recordDeployedRoleDefs(ImsEnvironment ime, List<RoleDefPlugin> roleDefs) throws SmApiException;

}
