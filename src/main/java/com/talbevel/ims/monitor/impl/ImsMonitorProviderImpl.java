/*
 * Takes a one-time snapshot, at construction, of the IMS environments: each one's directory name
 * and whether its user store responds. The constructor fills two maps keyed by environment
 * friendly name. Environments from the bootstrap service are handled first and get both a
 * directory name and a status. Environments known only to the policy server are then added with a
 * null directory and no status. The getters only read these maps, which are never refreshed
 * afterwards.
 */
package com.talbevel.ims.monitor.impl;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.bootstrap.PolicyServerService;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.monitor.provider.ImsMonitorProvider;
import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ImsMonitorProviderImpl implements ImsMonitorProvider 
{
	
    private Map imsEnv2Dir = null;
    private Map imsEnv2Status = null;
    
    public ImsMonitorProviderImpl() throws Exception 
    {
    	imsEnv2Dir = new HashMap();
    	imsEnv2Status = new HashMap();
    	// Must run after both maps are created, because it fills them. An exception from either
    	// environment source stops construction.
    	checkImsEnvironmentsAndUserStoreStatus();
    	
    }

    @Override
    public Set getImsEnvironmentsNames() 
    {
    	// keySet returns a live view of the map rather than a copy.
    	return imsEnv2Dir.keySet();
    }

    @Override
    public String getImsDirectoryName(String envName) 
    {
    	// Returns null both for an unknown name and for an environment that only the policy server
    	// knows about.
    	return (String) imsEnv2Dir.get(envName);
    }

    @Override
    public boolean getImsStatus(String envName) 
    {
    	// Status exists only for environments loaded at bootstrap. For any other name, get returns
    	// null and the status is reported as false.
    	Boolean status = (Boolean)imsEnv2Status.get(envName);
    	return status != null && status.booleanValue();
    }
    
    private void checkImsEnvironmentsAndUserStoreStatus() throws Exception 
    {
    	// from PolicyServerService
    	Vector envs = getImsEnvironments();
    	Enumeration enumEnvsPS = envs.elements();
    	
    	// from Bootsrap
    	Hashtable envsBoot = InternalServiceAccessor.getEnvironmentService().getIMSEnvironments();
    	Enumeration enumEnvsBoot = envsBoot.elements();
    	
    	// Map each env name with the expected directory name but load userstore status 
    	// ONLY for environment loaded in bootstrap context.
    	// Mark env not loaded in bootstrap with null userstore directory.
    	ImsEnvironment env = null;
    	String envName = null;
    	String dirName  = null;
    	Boolean status  = null;
    	
    	// Bootstrap context
    	ImsDirectory imsDir = null;
    	// Bootstrap entries go in first, so a name that both sources report keeps its bootstrap
    	// directory and status. When two bootstrap environments share a friendly name, the later
    	// one overwrites the earlier one.
    	while (enumEnvsBoot.hasMoreElements()) {
    		env = (ImsEnvironment) enumEnvsBoot.nextElement();
    		envName = env.getFriendlyName();
    		imsDir = env.getImsDirectory();
    		dirName = imsDir.getFriendlyName(); 
    		imsEnv2Dir.put(envName , dirName);
    		// The connection check catches its own exceptions and reports them as false, so a
    		// failing user store does not stop the loop.
    		status = new Boolean (checkUserStoreConnection(env));
    		imsEnv2Status.put(envName , status);
    		TheContainer.logDebugMessage("envName:= "+envName+" dirName:= "+dirName+" status = "+status) ;
    	}
    	
    	// Policy Server context
    	ImsEnvironment envPS = null;
    	String envPSName = null;
        while (enumEnvsPS.hasMoreElements()) {
    	    envPS = (ImsEnvironment) enumEnvsPS.nextElement();
    	    envPSName = envPS.getFriendlyName();
    	    // Adds only names the bootstrap loop did not record; these get a null directory and no
    	    // entry in the status map.
    	    if (!imsEnv2Dir.containsKey(envPSName)) {
    	      imsEnv2Dir.put(envPSName , null);
    	      TheContainer.logDebugMessage("envPSName:= "+envPSName+"NOT Loaded") ;
    	    }
    	}
    }
    
    
    // from PolicyServer object
	private static Vector getImsEnvironments() throws Exception {
    	// Asks the policy server's ImsApi for its environments each time it is called; the result
    	// is not cached.
    	ImsApi imsApi = PolicyServerService.getInstance().getImsApi();
    	return imsApi.getImsEnvironments();

	}
	
    /**
     * Returns true only if a user lookup runs without throwing on the primary directory and, when
     * one exists, on the provisioning directory too. Any exception from either check is logged and
     * turns the result into false.
     */
    public static boolean checkUserStoreConnection(ImsEnvironment env)  {
    	boolean ret = false;
    	try {
    		ImsDirectory imDir = env.getImsDirectory();
    		UserProvider prov = imDir.getUserProvider();
    		// The probe looks up the directory connection's own user ID. The lookup's result is
    		// ignored; only the absence of an exception counts.
    		prov.findUserDuplicate(imDir.getDirectoryConnection().getUserID());
    		ret = true;
    		
    		// Verify the provisioning directory if specified.
    		boolean isProvDir = false;
    		ImsDirectory provDir = null;
    		try {
    		    // If there is no provisioning directory, whether it comes back as null or as
    		    // NoSuchObjectException, the primary check alone decides the result.
    		    provDir = env.getProvisioningDirectory();
    		    if (provDir != null) isProvDir = true;
    		} catch (NoSuchObjectException e) {
    		    // No provisioning directory found.
    		}
            if (isProvDir) {
                prov = provDir.getUserProvider();
                prov.findUserDuplicate(provDir.getDirectoryConnection().getUserID());
                ret = true;
            }
    	}
    	catch(Exception ex) {
    		TheContainer.logDebugMessage("checkUserStoreConnection: Exception:"+ex.getMessage()) ;
    		TheContainer.logDebugThrowable(ex);
    		ret = false;
    	}
    	return ret;
    }
}
