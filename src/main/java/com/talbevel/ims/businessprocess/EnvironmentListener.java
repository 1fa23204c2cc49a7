package com.talbevel.ims.businessprocess;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;

/**
 * The interface defines the methods supported by an object that can listen
 * to the start and stop of environments. 
 * 
 */
public interface EnvironmentListener
{
    /**
     * Called when an environment is started. An environment is
     * started when the IMS API connection to the ADSF corresponding
     * to the environment is established.
     * @param imsEnvironment the started environment.
     */
    public void startEnvironment(ImsEnvironment imsEnvironment);

    /**
     * Called when an environment is stopped. An environment is 
     * stopped when the IMS API connection to the ADSF corresponding
     * to the environnment is terminated.
     * @param imsEnvironment the stopped environment.
     */
    public void stopEnvironment(ImsEnvironment imsEnvironment);
}
