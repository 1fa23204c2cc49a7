/*
 * Reads proxy settings from the user-defined properties of the IMS environments and copies them
 * into the JVM-wide http/https proxy system properties, installing a default Authenticator for
 * proxy credentials when the proxy is enabled. set() first looks through the environments for one
 * whose properties contain EnableProxy and fills the static fields from that map. After any lookup
 * error has been logged, it applies the system properties based on whatever proxyEnable then
 * holds. The fields are static and only overwritten when a key is present, so values from an
 * earlier call remain in effect when a later call finds no such key.
 */
package com.talbevel.ims.bootstrap;

import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.sdk.apiutil.SmApiException;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SetGlobalProxy {

    private static final String ENABLE_PROXY_USERPPROPERTY = "EnableProxy";
	private static final String PROXY_HOST_USERPPROPERTY = "ProxyHost";
	private static final String PROXY_PORT_USERPPROPERTY = "ProxyPort";
    private static final String PROXY_USER_USERPPROPERTY = "ProxyUser";
	private static final String PROXY_PASSWORD_USERPPROPERTY = "ProxyPassword";
	private static final String PROXY_BYPASS_HOSTS_USERPPROPERTY = "ProxyBypassHosts";
	
	
    /**
     * Static state shared by every call to set(); empty strings mean unset, and the literal
     * property value "empty" is turned into an empty string for user, password and bypass hosts.
     */
    private static String proxyEnable = "";    
    private static String proxyHost = "";    
    private static String proxyPort = "";
	private static String proxyUsername = "";
    private static String proxyPassword = "";
	private static String proxyBypassHosts = "";

	
	private static final Logger _log = Logger.getLogger(SetGlobalProxy.class);
	
    public static void set() {
        try{
                Vector envs = null;
                ImsEnvironment imsEnv = null;
                Map<String, String> properties = null;
                envs = InternalServiceAccessor.getPolicyServerService().getImsApi().getImsEnvironments();
            if(envs.size() > 0) {
                // Stops at the first environment whose properties hold EnableProxy; if none does,
                // properties keeps the map of the last non-null environment, which lacks the key,
                // so nothing is read from it.
                for(int i = 0; i < envs.size(); i++) {
                    imsEnv = (ImsEnvironment)envs.get(i);
                    if(imsEnv != null) {
                        properties = (Map<String, String>)imsEnv.getEnvironmentSettingsProvider().getEnvironmentUserDefinedPropertiesDefinition().getUserProperties();
                    }
                    if((properties != null) && properties.containsKey(ENABLE_PROXY_USERPPROPERTY)) {
                        break;
                    }
                }
                if(properties.containsKey(ENABLE_PROXY_USERPPROPERTY)) {
                    proxyEnable = properties.get(ENABLE_PROXY_USERPPROPERTY).toString();
                }
                // Host, port, user, password and bypass hosts are read only when EnableProxy is
                // exactly "true" (case-sensitive); the port stays a string and is passed through
                // unchanged.
                if(proxyEnable.equals("true")){
                    if(properties.containsKey(PROXY_HOST_USERPPROPERTY)) {
                        proxyHost = properties.get(PROXY_HOST_USERPPROPERTY).toString();
                    }
                    if(properties.containsKey(PROXY_PORT_USERPPROPERTY)) {
                        proxyPort = properties.get(PROXY_PORT_USERPPROPERTY).toString();
                    }
                    if(properties.containsKey(PROXY_USER_USERPPROPERTY)) {
                        proxyUsername = properties.get(PROXY_USER_USERPPROPERTY).toString();
						if(proxyUsername.equals("empty")){
                            proxyUsername = "";
                        }						
                    }
                    if(properties.containsKey(PROXY_PASSWORD_USERPPROPERTY)) {
                        proxyPassword = properties.get(PROXY_PASSWORD_USERPPROPERTY).toString();
						if(proxyPassword.equals("empty")){
                            proxyPassword = "";
                        }
                    }
					 if(properties.containsKey(PROXY_BYPASS_HOSTS_USERPPROPERTY)) {
                         proxyBypassHosts = properties.get(PROXY_BYPASS_HOSTS_USERPPROPERTY).toString();
                         if(proxyBypassHosts.equals("empty")){
                             proxyBypassHosts = "";
                         }
                         
                     }
                }
            }
                 
            }catch (SmApiException sme){
                _log.error(sme);
            }catch(Exception e){
                _log.error(e);
            }
        
      // Any value other than exactly "true", including the unset empty string, clears host, port
      // and the bypass list for both schemes; this branch neither installs nor removes an
      // Authenticator.
      if(proxyEnable.equals("") || proxyEnable== null || !proxyEnable.equals("true")){
          System.getProperties().put("http.proxySet", "false" );
		  System.getProperties().put("http.proxyHost", "" );
          System.getProperties().put("http.proxyPort", "" );
		  System.getProperties().put("https.proxySet", "false" );
		  System.getProperties().put("https.proxyHost", "" );
          System.getProperties().put("https.proxyPort", "" );
		  System.getProperties().put("http.nonProxyHosts", "");
	   }else{
          // The same host and port serve both http and https traffic, and the http.nonProxyHosts
          // list set below is the one the JDK also applies to https.
          System.getProperties().put("http.proxySet", "true" );
          System.getProperties().put("http.proxyHost", proxyHost );
          System.getProperties().put("http.proxyPort", proxyPort );
		  System.getProperties().put("https.proxySet", "true" );
          System.getProperties().put("https.proxyHost", proxyHost );
          System.getProperties().put("https.proxyPort", proxyPort );
	
		  try{
			   // Example: a ProxyBypassHosts value of "localhost|*.internal" is passed through
			   // as-is, while an unset value yields an empty bypass list.
			   if(proxyBypassHosts.equals("") || proxyBypassHosts.equals("empty")){
				  System.getProperties().put("http.nonProxyHosts", "");
			   }else{
				   System.getProperties().put("http.nonProxyHosts", proxyBypassHosts );
			   }
			}catch(Exception e){
				 //do nothing just skip it
			}
          // Credentials are copied into final locals so the anonymous Authenticator keeps the
          // values of this call rather than later changes to the static fields.
          if(!proxyUsername.equals("empty") && !proxyPassword.equals("empty")){
                 final String pUser = proxyUsername;
                 final String pPassword = proxyPassword;
                 // Installs a process-wide Authenticator that answers proxy authentication
                 // requests with these credentials, including empty ones.
                 Authenticator.setDefault(
                    new Authenticator() {

                        @Override
                        public PasswordAuthentication getPasswordAuthentication() {
                            // Answers only proxy challenges; server challenges get null from this
                            // Authenticator.
                            if (getRequestorType() != Authenticator.RequestorType.PROXY) {
                                return null;
                            }
                            return new PasswordAuthentication(
                                    pUser,
                                    pPassword.toCharArray());
                        }
                    });
            }
        }
   }
    
	    
}
