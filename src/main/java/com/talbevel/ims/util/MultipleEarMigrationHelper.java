package com.talbevel.ims.util;

import com.talbevel.idmutils.ApplicationInfoHelper;
import com.talbevel.ims.bootstrap.PolicyServerService;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.imsconfig.utils.PolicyServerObjects;
import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.PasswordPolicy;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.PasswordPolicyProvider;
import com.talbevel.llsdk6.imsapi.search.ImsEnvironmentObjectQuery;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;
import com.talbevel.sdk.apiutil.SmApiResult;
import com.talbevel.sdk.apiutil.SmApiSession;
import com.talbevel.sdk.apiutil.SmProperty;
import com.talbevel.sdk.policyapi.SmAgentConfig;
import com.talbevel.sdk.policyapi.SmPolicyApi;

import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A helper class to migrate policy store invariant data to suite multiple ears
 * deployment
 * 
 */
public class MultipleEarMigrationHelper {
	/**
	 * A resource of this name on the context class loader turns migration on.
	 */
	protected static final String IAM_MIGRATION_TRIGGER = "iam_migration.trigger";
	private static MultipleEarMigrationHelper instance;

	/**
	 * Set once per instance from the context path, with a leading "/".
	 */
	protected final String CONTEXT_ROOT = "/"+InternalServiceAccessor.getContextPath();

	protected static Logger logger = Logger.getLogger("ims.tmt.util");

	private MultipleEarMigrationHelper() {

	}

	/**
	 * If construction throws, the error is logged and null is returned; a later call tries again.
	 */
	public static MultipleEarMigrationHelper getInstance() {
		if (instance == null) {
			synchronized (ApplicationInfoHelper.class) {
				if (instance == null) {
					try {
						instance = new MultipleEarMigrationHelper();
					} catch (Exception e) {
						logger.error(e);
					}
				}
			}
		}
		return instance;

	}

	/**
	 * Starts migration if applies.
	 * 
	 */
	public void doMigratin() {
		File trigger = getTriggerFile();
		if (trigger != null && trigger.exists()) {
			try {
				migrateEnvs();
				// The trigger is removed only after migrateEnvs returns, so a failed run keeps it
				// and migration runs again next time. If the delete fails, deletion waits until
				// JVM exit.
				if (!trigger.delete()) {
					trigger.deleteOnExit();
				}
			} catch (Throwable t) {
				logger.error("Migration failed", t);
			}
		}
	}

	/**
	 * Returns a iam_migration.trigger
	 */
	private File getTriggerFile() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		String path = null;
		try {
			// A missing resource or an unresolvable path ends in the catch below or a null path,
			// and both mean no trigger.
			path = com.talbevel.ims.util.UtilMethods.getResourceFilePath(cl
					.getResource(IAM_MIGRATION_TRIGGER));
		} catch (NullPointerException x) {
			logger.error(IAM_MIGRATION_TRIGGER + " does not appear to be a valid file",x);
		}
		return path == null ? null : new File(path);
	}

	/**
	 * Processes all environments associated with the current policy store.
	 * Method includes processing of such aspects of environment as base URL,
	 * realms, password policies, etc and also updates Agent Config with new
	 * value of LogoffUri
	 * 
	 * @throws Exception
	 */
	private void migrateEnvs() throws Exception {
		ImsApi api = PolicyServerService.getInstance().getImsApi();
		ImsEnvironment env;
		ImsDirectory imsdir = null;
		ImsEnvironmentObjectQuery query = null;
		Vector envs = null;
		// iterate through all the directories and modify envs
		Vector dirs = api.getImsDirectories();
		Iterator iter = dirs.iterator();
		while (iter.hasNext()) {
			imsdir = (ImsDirectory) iter.next();
			query = new ImsEnvironmentObjectQuery();
			query.setDirectory(imsdir);
			envs = api.searchImsEnvironments(query);
			if (envs != null) {
				Iterator envsIter = envs.iterator();
				while (envsIter.hasNext()) {
					// Each search hit is reloaded by unique name, and changes are saved on the
					// reloaded object.
					env = api
							.getImsEnvironment(((ImsEnvironment) envsIter.next())
									.getUniqueName());
					this.migrateRealms(env);
					URL baseURL = env.getBaseURL();
					if (baseURL != null) {
						migrateBaseURL(env, baseURL);
						migratePasswordPoliciesURLs(env, baseURL);
					}
					// Saved for every environment, even when it has no base URL.
					env.modifyObject();

				}
			}
			/**
			 * Configure the LogofUri value in the Agent Config for the directory
			 */
			configureAgent();
		}

		// Logged once, after all directories are processed.
		logger.warn("** Environments' base URLs were changed due to ear structure migration.");

	}

	/**
	 * Takes into account only the realms that have been automatically created by
	 * IdentityMinder server for the environment.
	 * 
	 * @param env
	 * @throws Exception
	 */
	private void migrateRealms(ImsEnvironment env) throws Exception {
		// for DB provider environments there is no valued information about
		// realm and their "protectiuon"
		if (env.getAccessDomain() != null) {
			// Only environments with an access domain reach this point; others get no realm
			// changes.
			SmApiSession session = PolicyServerService.getInstance()
					.getApiSession();
			/**
			 * Update controlled alias realm. There is no way to configure
			 * controlled alias realm now. "protector" of the realm will always
			 * be ImsAPI filter.
			 * 
			 */
			PolicyServerObjects.updateProtectedAliasRealm(session, env, env
					.getAlias(), true);
			/**
			 * Update public alias realm. There is no way to configure public
			 * alias realm now. "protector" of the realm will always be ImsAPI
			 * filter.
			 * 
			 */
			Vector userAttrs = new Vector<String>();
			userAttrs.add("%USER_DN%");
			// Only the user DN attribute is requested. The public alias realm is updated only when
			// a public user exists.
			User publicUser = env.getPublicUser(userAttrs.elements());
			if (publicUser != null) {

				PolicyServerObjects.updatePublicAliasRealm(session, env, env
						.getPublicAlias(), publicUser.getUniqueName(), true);
			}
			PolicyServerObjects.protectWebServices(session, env,
					PolicyServerObjects.getAgent(session, env), null);
		}

	}

	/**
	 * Migrate base URL
	 * 
	 * @param env
	 * @param baseURL
	 * @throws SmApiException
	 * @throws MalformedURLException
	 */
	private void migrateBaseURL(ImsEnvironment env, URL baseURL)
			throws SmApiException, MalformedURLException {

		env.setBaseURL(new URL(baseURL.getProtocol(), baseURL.getHost(),
				baseURL.getPort(), CONTEXT_ROOT));

	}

	/**
	 * Override redirectURL for password policies
	 * 
	 * @param env
	 * @param baseURL
	 * @throws SmApiException
	 * @throws MalformedURLException
	 */
	private void migratePasswordPoliciesURLs(ImsEnvironment env, URL baseURL)
			throws SmApiException, MalformedURLException {
		String newContextRootURL = new URL(baseURL.getProtocol(),
				baseURL.getHost(), baseURL.getPort(), CONTEXT_ROOT).toString();
		PasswordPolicyProvider ppp = (PasswordPolicyProvider) env
				.getManagedObjectProvider(ObjectType.PASSWORD_POLICY);
		Vector<PasswordPolicy> policies = ppp.getPasswordPolicies();
		for (PasswordPolicy policy : policies) {
			// Only SiteMinder password policies are rewritten.
			if (!policy.isSiteMinderPasswordPolicy()) {
				continue;
			}
			String policyURL = policy.getRedirectURL();

			// URLs containing ".fcc" and URLs already under the new context root are left as they
			// are.
			if (!policyURL.contains(".fcc")) {
				if (!policyURL.startsWith(newContextRootURL)) {

					int oldContextRootStartIndex = 0;
					String context = policyURL;
					// skip past the host part before looking for the old context root
					if (baseURL.getHost().startsWith("idm")) {
						String idm = baseURL.getProtocol() + "://"
								+ baseURL.getHost();
						oldContextRootStartIndex = policyURL.indexOf("/idm",
								idm.length());
						if (oldContextRootStartIndex < 0) {
							continue;
						}

						context = policyURL.substring(oldContextRootStartIndex);

					}
					// Only the first "/idm" is replaced. Without the host case, the start index
					// stays 0 and the whole URL is searched.
					context = context.replaceFirst("/idm", CONTEXT_ROOT);

					policy
							.setRedirectURL(policyURL.substring(0,
									oldContextRootStartIndex)
									+ context);
					// Each changed policy is saved on its own.
					policy.modifyObject();
				}
			}
		}

	}

	/**
	 * Set the LogoffUri in the Agent Config Object for the Directory environment.
	 * A value outside the current context root is replaced with the
	 * logout.jsp under the current context root.
	 * 
	 * @throws SmApiException
	 */
	private void configureAgent() throws SmApiException {
		PolicyServerService pss = PolicyServerService.getInstance();
		SmPolicyApi policyApi = pss.getPolicyApi();
		
		if (policyApi == null) {
			return;
		}
		try {
			// For example, local host "app01" gives the agent config "app01-agentConfig".
			String IMHostName = java.net.InetAddress.getLocalHost()
					.getHostName();

			String agentConfigName = IMHostName + "-agentConfig";
			SmAgentConfig agentConfig = new SmAgentConfig();
			SmApiResult result = policyApi.getAgentConfig(agentConfigName,
					agentConfig);
			boolean isSuccess = result.isSuccess();
			// If the lookup fails, the agent config is left untouched.
			if (isSuccess) {
				int propNumber = agentConfig.getPropNum();
				SmProperty[] props = new SmProperty[propNumber];
				agentConfig.getAgentConfigProperties(props);
				for (int i = 0; i < propNumber; i++) {
					String name = props[i].getName();

					if ("LogoffUri".equals(name)) {
						String currentValue = props[i].getValue();
						// Values already under the context root are kept; otherwise the whole
						// property array is written back with the new value.
						if (!currentValue.startsWith(CONTEXT_ROOT)) {
							props[i] = new SmProperty("LogoffUri", CONTEXT_ROOT
									+ "/logout.jsp", 0);
							agentConfig.setAgentConfigProperties(props);
							policyApi.modifyAgentConfig(agentConfig);
						}
						// Only the first LogoffUri property is considered.
						break;
					}
				}
			}
		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
			logger.error("HostInfo Error: ", uhe);
		}

	}
}
