package com.talbevel.ims.analytics;

import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.analytics.AnalyticsConnectionDefinition;
import com.talbevel.llsdk6.imsapi.analytics.NoAnalyticsConnectionDefinitionException;
import com.talbevel.llsdk6.imsapi.analytics.NoAnalyticsException;
import com.talbevel.llsdk6.imsapi.analytics.provider.AnalyticsEngineProvider;
import com.talbevel.llsdk6.imsimpl.utility.log.Log;
import com.talbevel.llsdk6.imsimpl.utility.log.LogFactory;

import java.lang.reflect.Constructor;

/**
 * Factory class that returns vendor providers for Analytics
 * services<p>
 * 
 *
 */
public class AnalyticsEngineProviderFactory {
    static private Log _log = LogFactory.createLog("ims.analytics.AnalyticsEngineProviderFactory");
    /**
     * Loads the provider class of the analytics vendor and returns an instance
     * of that provider.
     *  
     * @return A provider for use with the analytics vendor.
     */  
    public static AnalyticsEngineProvider getProvider(ImsEnvironment ime) throws NoAnalyticsException
    {                
        // The vendor and its provider class are compiled in.
        //
        String vendor = "eurekify";
        // The class is loaded by name through the console class loader, so it need not be visible
        // to this class's own loader. It must have a public constructor taking (ImsEnvironment,
        // String), which receives the vendor string. A new provider is created on every call;
        // nothing is cached.
        String vendorProviderClassName = "com.ca.identitymanager.analytics.provider.AnalyticsEngineProviderRcmImpl";
        
        AnalyticsEngineProvider aep = null;
        _log.logDebug("Loading analytics engine provider, vendor '" + vendor + "',  providerClass = '" + vendorProviderClassName + "'");
                    
               // Load the provider and create an instance        
        try {
            Class providerClass = InternalServiceAccessor.getConsoleClassLoader().loadClass(vendorProviderClassName);
            Constructor constructor = providerClass.getConstructor(new Class[]{ImsEnvironment.class, String.class});
            aep = (AnalyticsEngineProvider) constructor.newInstance(ime, vendor);
        }
        catch (Exception e)
        {
            // Provider not found        
            _log.logDebug("Could not load provider, vendor = '" + vendor + "'providerClass = '" + vendorProviderClassName);
            // Any failure becomes this exception carrying only the message: a missing class, no
            // matching constructor, a throwing constructor or a failed cast. When the constructor
            // itself throws, the reflective wrapper's message may be null.
            NoAnalyticsException noe = new NoAnalyticsException(e.getMessage());
            throw noe;
        }
                                                          
        return aep;                
    }        
    
    /**
     * Determine if our analytics service is configured. If so, a connection definition exists. If no analytics
     * engine connection definition exists, analytics are not configured.
     * @return true - yes, we are configured.<p> false - no, we are not configured
     */
    public static boolean isAnalyticsConnectionDefinitionConfigured(ImsEnvironment env)
    {
        // Defaults to our service not being enabled
        boolean bEnabled = false;
       
        // Check if analytics are enabled (we are able to call the provider via getProvider
        try {
            // Each helper below loads a fresh provider. They differ only in which checks must pass
            // before true is returned; any provider-loading failure yields false.
            AnalyticsEngineProvider aep = getProvider(env);
            // Only NoAnalyticsException is caught. A runtime exception from the provider still
            // propagates to the caller.
            if(aep.isConnectionDefinitionConfigured()) { 
                bEnabled = true;
            }
        }
        catch (NoAnalyticsException noe)
        {
            // Provider not found, set enable to false and log exception
            // We don't throw an exception, but someone deciding to call the 
            // analytics service can handle the case
            //                
            _log.logDebug("Exception determining if Analytics are enabled, returning false - " + noe.getMessage());
        }
        
        // Return results
        return bEnabled;
    }

 
    /**
     * Determine if our analytics service is configured and enabled. If so, a connection definition exists
     * and the connection is enabled
     * @return true - yes, we are enabled<p> false - no, we are not enabled
     */
    public static boolean isAnalyticsEnabled(ImsEnvironment env)
    {
        // Defaults to our service not being enabled
        boolean bEnabled = false;
       
        // Check if analytics are enabled (we are able to call the provider via getProvider
        try {
            AnalyticsEngineProvider aep = getProvider(env);
            // The && short-circuits, so isConnectionEnabled is never asked when no definition is
            // configured.
            if(aep.isConnectionDefinitionConfigured() && aep.isConnectionEnabled()) { 
                bEnabled = true;
            }
        }
        catch (NoAnalyticsException noe)
        {
            // Provider not found, set enable to false and log exception
            // We don't throw an exception, but someone deciding to call the 
            // analytics service can handle the case
            //                
            _log.logDebug("Exception determining if Analytics are enabled, returning false - " + noe.getMessage());
        }
        
        // Return results
        return bEnabled;
    }
    
    /**
     * Determine the if provisioning requests should go through our analytics server to be auto-filled when possible
     *  
     * @return true - yes, we are enabled<p> false - no, we are not enabled
     */
    public static boolean isSmartProvisioningEnabled(ImsEnvironment env)
    {
        // Defaults to our service not being enabled
        boolean bEnabled = false;
       
        // Check if analytics are enabled (we are able to call the provider via getProvider)
        try {
            AnalyticsEngineProvider aep = getProvider(env);
            // All three conditions must hold: the definition is configured, the connection is
            // enabled, and the property parses as true.
            if(aep.isConnectionDefinitionConfigured() && aep.isConnectionEnabled()) { 
                
                try
                {                                                                                                                          
                    AnalyticsConnectionDefinition acd = aep.getConnectionDefinition();                                             
                    // Boolean.parseBoolean returns true only for "true" in any letter case. A
                    // missing property (null), an empty value or any other text gives false.
                    bEnabled = Boolean.parseBoolean(acd.getAnalyticsProperty("enableSmartProvisioning"));                  
                }                                                                          
                catch (NoAnalyticsConnectionDefinitionException e)                   
                {             
                    // The exception logged is only because this spot could be executed 
                    // prior to the user setting up the connection 
                    //                    
                    _log.logDebug("Exception determining if Analytics are enabled, returning false - " + e.getMessage());
                    bEnabled = false;                       
                }                
            }
        }
        catch (NoAnalyticsException noe)
        {
            // Provider not found, set enable to false and log exception
            // We don't throw an exception, but someone deciding to call the 
            // analytics service can handle the case
            //                
            _log.logDebug("Exception determining if Analytics are enabled, returning false - " + noe.getMessage());
        }        
        // Return results
        return bEnabled;
    }
    
    /**
     * Determine if queue notifications are enabled
     *  
     * @return true - yes, queue notifications are enabled<p> false - no, they are not enabled.
     */
    public static boolean isQueueNotificationsEnabled(ImsEnvironment env)
    {
        // Defaults to our service not being enabled
        boolean bEnabled = false;
       
        // Check if analytics are enabled (we are able to call the provider via getProvider)
        try {
            AnalyticsEngineProvider aep = getProvider(env);
            // Unlike smart provisioning and sent notifications, this requires only a configured
            // definition, not an enabled connection. Queue notifications can therefore report true
            // while the connection is disabled.
            if(aep.isConnectionDefinitionConfigured())
            { 
                try
                {                                                                                                                          
                    AnalyticsConnectionDefinition acd = aep.getConnectionDefinition();                                             
                    // The property key is "queueNotifications"; the same parsing rule applies, so
                    // only "true" in any case enables it.
                    bEnabled = Boolean.parseBoolean(acd.getAnalyticsProperty("queueNotifications"));                  
                }                                                                          
                catch (NoAnalyticsConnectionDefinitionException e)                   
                {             
                    // The exception logged is only because this spot could be executed 
                    // prior to the user setting up the connection 
                    //                    
                    _log.logDebug("Exception determining if Analytics are enabled, returning false - " + e.getMessage());
                    bEnabled = false;                       
                }                
            }
        }
        catch (NoAnalyticsException noe)
        {
            // Provider not found, set enable to false and log exception
            // We don't throw an exception, but someone deciding to call the 
            // analytics service can handle the case
            //                
            _log.logDebug("Exception determining if Analytics are enabled, returning false - " + noe.getMessage());
        }                        
        // Return results
        return bEnabled;
    }

    /**
     * Determine if sentNotifications are enabled
     *  
     * @return true - yes, sentNotifications are enabled<p> false - no, they are not enabled.
     */
    public static boolean isSendNotificationsEnabled(ImsEnvironment env)
    {
        // Defaults to our service not being enabled
        boolean bEnabled = false;
       
        // Check if analytics are enabled (we are able to call the provider via getProvider)
        try {
            AnalyticsEngineProvider aep = getProvider(env);
            // Requires both a configured definition and an enabled connection, as smart
            // provisioning does.
            if(aep.isConnectionDefinitionConfigured() && aep.isConnectionEnabled())
            { 
                try
                {                                                                                                                          
                    AnalyticsConnectionDefinition acd = aep.getConnectionDefinition();                                             
                    // The key read is "sentNotifications", which differs from the method name.
                    // Renaming either side changes which stored property controls this.
                    bEnabled = Boolean.parseBoolean(acd.getAnalyticsProperty("sentNotifications"));                  
                }                                                                          
                catch (NoAnalyticsConnectionDefinitionException e)                   
                {             
                    // The exception logged is only because this spot could be executed 
                    // prior to the user setting up the connection 
                    //                    
                    _log.logDebug("Exception determining if Analytics are enabled, returning false - " + e.getMessage());
                    bEnabled = false;                       
                }                
            }
        }
        catch (NoAnalyticsException noe)
        {
            // Provider not found, set enable to false and log exception
            // We don't throw an exception, but someone deciding to call the 
            // analytics service can handle the case
            //                
            _log.logDebug("Exception determining if Analytics are enabled, returning false - " + noe.getMessage());
        }                        
        // Return results
        return bEnabled;
    }


    

    
}
