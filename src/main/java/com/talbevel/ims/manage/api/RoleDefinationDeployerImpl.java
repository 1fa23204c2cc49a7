/*
 * Both public deploy methods go through deploy. It resolves the API, finds the environment, parses
 * the stream with overwrite on and the environment as working object, and then applies each parsed
 * model in turn. A non-null input stream is closed whether deployment succeeded or not.
 * recordDeployedRoleDefs is separate: it merges ids and versions into the environment's existing
 * linked data section and then modifies the environment.
 */
package com.talbevel.ims.manage.api;

import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.RoleDefinationDeployer;
import com.talbevel.ims.plugin.RoleDefPlugin;
import com.talbevel.imsconfig.ImsConfig;
import com.talbevel.imsconfig.model.ObjectModel;
import com.talbevel.imsconfig.model.ObjectModelManager;
import com.talbevel.imsconfig.model.environment.TemplateObjectModel;
import com.talbevel.imsconfig.model.environment.settings.EnvironmentSettingsObjectModel;
import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Deploys a roles file (&lt;ImsTemplate&gt;) or settings file (&lt;EnvironmentSettings&gt;) into an
 * existing environment, named by its unique or friendly name, and records the role definitions
 * deployed in the environment's linked data section DEPLOYED_ROLE_DEFS (id to full version).
 * Failures are logged; the caller carries on.
 */
public class RoleDefinationDeployerImpl implements RoleDefinationDeployer {

    private static final Logger logger = Logger.getLogger(RoleDefinationDeployerImpl.class);

    public static final String DEPLOYED_ROLE_DEFS = "DeployedRoleDefs";

    /**
     * Null unless given to the constructor, in which case api() looks up the policy server
     * service's API on every deploy call rather than once at construction.
     */
    private final ImsApi api;

    public RoleDefinationDeployerImpl() {
        this(null);
    }

    /** @param api the API to deploy through; null for the policy server service's */
    public RoleDefinationDeployerImpl(ImsApi api) {
        this.api = api;
    }

    private ImsApi api() throws Exception {
        return api != null ? api : InternalServiceAccessor.getPolicyServerService().getImsApi();
    }

    public void deployRoles(InputStream deploymentFile, String envOid) {
        deploy(deploymentFile, envOid, TemplateObjectModel.class);
    }

    public void deployEnvSettings(InputStream deploymentFile, String envOid) {
        deploy(deploymentFile, envOid, EnvironmentSettingsObjectModel.class);
    }

    private void deploy(InputStream in, String envName, Class expected) {
        if (in == null) {
            logger.error("No " + expected.getSimpleName() + " file to deploy into " + envName);
            return;
        }
        try {
            ImsApi imsApi = api();
            ImsEnvironment env = findEnvironment(imsApi, envName);
            ImsConfig config = new ImsConfig();
            config.setOverwrite(true);
            config.setWorkingObject(env);
            ObjectModelManager mgr = config.parse(in, null, new Hashtable());
            for (ObjectModel model : mgr.getModels()) {
                // A file of the wrong kind, say a settings file passed to deployRoles, fails at
                // the first mismatched model. Models applied before it are not undone, and the
                // error is only logged by the catch below.
                if (!expected.isInstance(model))
                    throw new Exception(model.getName() + " is not a " + expected.getSimpleName());
                model.apply(imsApi, config, mgr);
            }
            logger.info("Deployed " + expected.getSimpleName() + " into environment " + env.getFriendlyName());
        } catch (Exception e) {
            logger.error("Deploying into environment " + envName + " failed", e);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                logger.debug("Close failed", e);
            }
        }
    }

    /**
     * Tries the name first as a unique name, treating an SmApiException there as not found, then
     * as a friendly name. It throws only when both look-ups give null, and deploy catches and logs
     * that.
     */
    private static ImsEnvironment findEnvironment(ImsApi api, String name) throws SmApiException {
        ImsEnvironment env = null;
        try {
            env = api.getImsEnvironment(name);
        } catch (SmApiException e) {
            logger.debug("No environment with unique name " + name);
        }
        if (env == null)
            env = api.findImsEnvironment(name);
        if (env == null)
            throw new SmApiException("Environment " + name + " not found");
        return env;
    }

    public void recordDeployedRoleDefs(ImsEnvironment ime, List<RoleDefPlugin> roleDefs) throws SmApiException {
        // Entries already in the section stay, except that a definition with an id already present
        // gets its version replaced. An empty list still writes the dictionary back and modifies
        // the environment.
        PropertyDict dict = ime.getLinkedDataDict(DEPLOYED_ROLE_DEFS);
        for (RoleDefPlugin def : roleDefs)
            dict.put(def.getId(), (Object) def.getRoleDefFullVersion());
        ime.setLinkedDataDict(dict);
        ime.modifyObject();
    }
}
