package com.talbevel.llsdk6.imsapi;

import java.util.Properties;
import java.util.Vector;

import com.talbevel.llsdk6.imsapi.provider.AccessControlProvider;
import com.talbevel.llsdk6.imsapi.search.ImsEnvironmentObjectQuery;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Entry point of the core API: the directories and environments of one policy server session.
 */
public interface ImsApi {

    Vector<ImsDirectory> getImsDirectories() throws SmApiException;

    Vector<ImsEnvironment> getImsEnvironments() throws SmApiException;

    Vector<ImsEnvironment> searchImsEnvironments(ImsEnvironmentObjectQuery query) throws SmApiException;

    /** The environment with the given unique name (object id). */
    ImsEnvironment getImsEnvironment(String uniqueName) throws SmApiException;

    ImsEnvironment getImsEnvironmentByAlias(String alias) throws SmApiException;

    /** The environment with the given friendly name. */
    ImsEnvironment findImsEnvironment(String friendlyName) throws SmApiException;

    /** Creates the directory from its settings. */
    ImsDirectory createImsDirectory(String friendlyName, Properties settings) throws SmApiException;

    /** Creates the environment from its settings. */
    ImsEnvironment createImsEnvironment(String friendlyName, Properties settings) throws SmApiException;

    AccessControlProvider getAccessControlProvider();
}
