/*
 * Decides whether every managed object type named in a comma-separated list is available in an
 * environment. The public method splits the list and asks the private helper about each token,
 * stopping at the first unsupported one. Organizations are checked against the directory, and
 * every other type needs a provider. One shared instance is created eagerly and holds no state.
 */
package com.talbevel.ims.plugin;

import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.StringTokenizer;

/**
 * <code>RequiredManagedObjectEvaluator</code> is responsible for determining if a plugin's
 * managed objects are supported in the current realm.
 */
public class RequiredManagedObjectEvaluator {

	// singleton
	private static RequiredManagedObjectEvaluator _this = new RequiredManagedObjectEvaluator();

	public static RequiredManagedObjectEvaluator getInstance() {
		return _this;
	}

	private RequiredManagedObjectEvaluator() {
	}

	/**
	 * A null or empty string yields true because no token is checked. For "ORG,X", ORG is checked
	 * through the directory first, and X is checked only if ORG passed. Tokens are passed as-is,
	 * so spaces around commas are not trimmed.
	 */
	public boolean doesSupportManagedObjects(ImsEnvironment imsEnvironment,
			String managedObjectString) throws SmApiException {

		ImsDirectory imsDirectory = imsEnvironment.getImsDirectory();
		boolean rslt = true;

		if (managedObjectString != null) {
			StringTokenizer stringTokenizer = new StringTokenizer(
					managedObjectString, ",");

			while (stringTokenizer.hasMoreTokens()) {
				String token = stringTokenizer.nextToken();
				rslt = doesSupportManagedObject(imsEnvironment, imsDirectory,
						token);

				if (!rslt) {
					break;
				}
			}
		}
		return rslt;
	}

	/**
	 * Failure to get a provider counts as unsupported rather than propagating, so one failing type
	 * makes the whole list fail.
	 */
	private boolean doesSupportManagedObject(ImsEnvironment imsEnvironment,
			ImsDirectory directory, String token) {
		ObjectType objectType = ObjectType.fromString(token);
		boolean rslt = false;

		if (objectType == ObjectType.ORG) {
			rslt = directory.doesSupportOrganizations();
		} else {
			// all or none. if something's wrong, fail the entire list
			try {
				rslt = imsEnvironment.getManagedObjectProvider(objectType) != null;
			} catch (SmApiException e) {
				// fail
			}
		}

		return rslt;
	}
}
