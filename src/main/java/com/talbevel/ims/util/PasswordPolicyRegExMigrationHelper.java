/*
 * Moves the single match and no-match regular expression values of each non-SiteMinder password
 * policy into named regular expression entries, for every environment found in every directory the
 * policy server's API reports. Callers get a lazily created shared instance through getInstance,
 * and doMigration then walks directories, searches their environments, reloads each one by unique
 * name and takes its password policy provider. Each policy is written back with modifyObject as
 * soon as it is handled. Failures are logged rather than thrown, so policies handled before an
 * error stay modified.
 */
package com.talbevel.ims.util;

import com.talbevel.idmutils.ApplicationInfoHelper;
import com.talbevel.ims.bootstrap.PolicyServerService;
import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.PasswordPolicy;
import com.talbevel.llsdk6.imsapi.provider.PasswordPolicyProvider;
import com.talbevel.llsdk6.imsapi.search.ImsEnvironmentObjectQuery;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class modifies all properties of type RegularExpression object
 */
public class PasswordPolicyRegExMigrationHelper {

	protected static Logger logger = Logger.getLogger("ims.tmt.util");

	private static PasswordPolicyRegExMigrationHelper instance = null;

	/**
	 * Returns the shared instance of this helper.
	 * @return	A PasswordPolicyRegExMigrationHelper object.
	 */
	public static PasswordPolicyRegExMigrationHelper getInstance() {
		// Double-checked creation: the outer test skips locking once the instance exists, and the
		// inner test stops a thread that waited on the lock from building a second one.
		if (instance == null) {
			synchronized (ApplicationInfoHelper.class) {
				if (instance == null) {
					// If construction throws, the error is logged and null is returned, so the
					// next call tries again.
					try {
						instance = new PasswordPolicyRegExMigrationHelper();
					} catch (Exception e) {
						logger.error(e);
					}
				}
			}
		}

		return instance;
	}

	/**
	 * Reports results only through the log: a warning for each policy written, or an error if
	 * anything fails.
	 */
	public void doMigration() {

		try {
			ImsApi api = PolicyServerService.getInstance().getImsApi();

			ImsDirectory imsdir = null;
			ImsEnvironmentObjectQuery query = null;
			Vector envs = null;

			Vector dirs = api.getImsDirectories();

			for (Iterator iter = dirs.iterator(); iter.hasNext();) {
				imsdir = (ImsDirectory) iter.next();

				query = new ImsEnvironmentObjectQuery();
				query.setDirectory(imsdir);
				envs = api.searchImsEnvironments(query);

				// A directory whose search returns null is skipped.
				if (envs != null) {
					// go thru each environment
					for (Iterator envsIter = envs.iterator(); envsIter.hasNext();) {

						ImsEnvironment env = api.getImsEnvironment(((ImsEnvironment) envsIter.next())
								.getUniqueName());

						// get the Password Policy Provider for this environment
						PasswordPolicyProvider ppp = (PasswordPolicyProvider) env
								.getManagedObjectProvider(ObjectType.PASSWORD_POLICY);

						Vector<PasswordPolicy> policies = ppp.getPasswordPolicies();

						for (PasswordPolicy policy : policies) {
							// SiteMinder password policies are left untouched and get no log
							// entry.
							if (!policy.isSiteMinderPasswordPolicy()) {
								// migrate the regular expressions
								String regExMatch = policy.getRegularExpressionMatch();
								// Null or empty values are skipped; the third argument is false
								// here and true for the no-match entry below.
								if (regExMatch != null && regExMatch.length() != 0) {
									policy.createRegularExpression("RegExMatchMigrated", regExMatch, false);
									// Because the old field is blanked after copying, a second run
									// sees an empty value and creates no duplicate entry.
									policy.setRegularExpressionMatch("");
								}

								String regExNoMatch = policy.getRegularExpressionNoMatch();
								if (regExNoMatch != null && regExNoMatch.length() != 0) {
									policy.createRegularExpression("RegExNoMatchMigrated", regExNoMatch, true);
									policy.setRegularExpressionNoMatch("");
								}

								// Runs even when neither field held a value, so every
								// non-SiteMinder policy is written and logged.
								policy.modifyObject();
								logger.warn("The upgrade for Password Policy '" + policy.getFriendlyName()
										+ "' is completed.");
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			logger.error("The migratioin for regular expression properties for Password Policy objects failed", t);
		}
	}

	/**
	 * Resets a policy's directory filter, dictionary and matching settings to fixed values, and
	 * zeroes or clears the counters, tracking and forced-change flags only when password data is
	 * mapped; nothing is saved here, and a failure to set directoryFilterClass is logged while the
	 * remaining setters still run.
	 */
	private void setDefaultValues(PasswordPolicy policy) {
		policy.setDirectoryFilterPath("");
		
		try {
			policy.setAttribute("directoryFilterClass","all");
		} catch (SmApiException e) {
			logger.error("error setting password policy attribute:directoryFilterClass",e);	
		}
		
		policy.setDirectoryFilterResolution("0");
		
		if (policy.isPropertyPasswordDataMapped()){
			policy.setLoginMaxInactivityDays(0);
			policy.setLoginGraceDays(0);
			policy.setExpirationDelayDays(0);
			policy.setReenablementMinutes(0);
			policy.setReuseCount(0);
			policy.setLoginMaxFailures(0);
			policy.setPercentDifferent(0);
			policy.setReuseDelayDays(0);
			
			policy.setTrackSuccessLogins(false);
			policy.setTrackFailedLogins(false);
			policy.setAllowFailedWrites(false);
			
			policy.setExpiredForceChange(false);
			policy.setInactivityForceChange(false);
			policy.setReenableAccount(false);		

			policy.setPercentSequence(false);				
		}
		
		policy.setDictionaryPath("");
		policy.setDictionaryMatchLength(0);
		policy.setAttributeMatchLength(0);
		
		policy.setEntireDirectory(true);
		policy.setDirectoryFilterRecurse(false);
		policy.setApplyLowerPriority(true);		
	}
}
