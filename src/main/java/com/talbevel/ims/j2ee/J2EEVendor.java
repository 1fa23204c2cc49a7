/*
 * Works out which J2EE application server the process runs in, and holds that server's
 * configuration properties. A single instance is built when the class loads. Its constructor
 * registers three class-probing detectors, then takes the vendor name from a system property or
 * from the first detector that matches. It then merges the shared "appserver" configuration with
 * the vendor's own. getName and getProperty read that fixed state, and isJBossCluster combines the
 * name with a JBoss system property.
 */
package com.talbevel.ims.j2ee;

import com.talbevel.config.ConfigManager;
import com.talbevel.rtl.util.ObjectUtil;
import com.talbevel.rtl.util.StringTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class J2EEVendor
{
    /**
     * System property that, when set to a non-empty value, names the vendor outright and skips
     * detection; any text is accepted as the name, not only the constants below.
     */
    public static final String PROPERTY_VENDOR = "nete.j2ee.vendor";
    public static final String VENDOR_WEBLOGIC = "weblogic";
    public static final String VENDOR_JBOSS = "jboss";
    public static final String VENDOR_WEBSPHERE = "websphere";
    public static final String VENDOR_GENERIC  = "generic";
    
    public static final String PROPERTY_POLICY_RAR_JNDI = "policyservice.jndi.name";
    public static final String PROPERTY_IDENTITYMINDER_RAR_JNDI = "identityminder.jndi.name";
    public static final String PROPERTY_MAIL_JNDI = "mail.jndi.name";
    public static final String PROPERTY_EJB_ROOT = "jndi.ejb.root";
    public static final String PROPERTY_EJB_LOCAL_ROOT = "jndi.ejb.local.root";
    public static final String PROPERTY_JMS_LISTENERS_ROOT = "jms.listeners.root";
    
    protected String m_vendorName = null;
    protected Properties m_appProperties = null;
    /**
     * Detectors are kept in registration order. determineVendor stops at the first match, so this
     * order decides between servers whose marker classes are both present.
     */
    protected List m_vendorDetectors = new ArrayList();
    
    /**
     * Created eagerly during class initialization, so detection and property loading happen once,
     * when the class is first used.
     */
    private static J2EEVendor s_vendor = new J2EEVendor(); 
    
	private J2EEVendor()
	{
		super();
		registerDetector( new WeblogicVendorDetector() );
		registerDetector( new JBossVendorDetector() );
		registerDetector( new WebsphereVendorDetector() );
		// Detection must run before loadProperties, because the vendor configuration name is built
		// from getName(). Weblogic is probed first, then JBoss, then WebSphere.
		determineVendor();
		loadProperties();
	}
	
    /**
     * Because detection runs inside the constructor, a detector added afterwards is only consulted
     * if determineVendor runs again.
     */
    public void registerDetector( IVendorDetector detector )
    {
        m_vendorDetectors.add( detector );
    }
	
	 /**
     * Load J2EE server vendor specific configuration properties 
     */
    protected void loadProperties()
    {
        // The shared "appserver" properties are passed as defaults rather than copied as entries,
        // so getProperty falls back to them for any key the vendor file lacks.
        m_appProperties = new Properties(ConfigManager.getInstance().getConfigProperties("appserver"));
        // copy vendor specific properties from server vendor related properties file
        Properties vendorProperties = ConfigManager.getInstance().getConfigProperties( getName() + "_appserver" );
        if ( vendorProperties != null )
        {
            // putAll stores vendor values as entries, so they shadow shared defaults that have the
            // same key.
            m_appProperties.putAll( vendorProperties );
        }
    }
    
    
    protected void determineVendor()
    {
        // Resolution order is the system property, then the first matching detector, then
        // "generic". The name is therefore never left empty.
        m_vendorName = System.getProperty( J2EEVendor.PROPERTY_VENDOR );
        
        if( StringTools.isEmpty( m_vendorName ) )
        {
            for( Iterator it = m_vendorDetectors.iterator(); it.hasNext(); )
            {
                IVendorDetector detector = (IVendorDetector)it.next();
                if( detector.isVendor() )
                {
                    m_vendorName = detector.getVendor();
                    break;
                }
            }
        }
        if( StringTools.isEmpty( m_vendorName  ) )
        {
            m_vendorName = VENDOR_GENERIC;
        }
    }
    
    public static J2EEVendor getInstance()
    {
        return s_vendor;
    }
    
    /**
     * Checks if the appserver is JBoss and in clustered configuration
     */
    public static boolean isJBossCluster()
    {
        // True only when the vendor is jboss and the jboss.server.name system property equals
        // "all", ignoring case.
        return ( VENDOR_JBOSS.equals( getInstance().getName() ) && System.getProperty( "jboss.server.name" ).equalsIgnoreCase( "all" ) );
    }
    
    public String getProperty( String property )
    {
        // Searches the vendor entries first and then the shared defaults, and returns null when
        // neither has the key.
        return m_appProperties.getProperty( property );
    }
    
    public String getName()
    {
        return m_vendorName;
    }
    
    /**
     * determines if the current J2EE implementation is by the given vendor   
     */
    public static interface IVendorDetector
    {
        public boolean isVendor();
        public String getVendor();
    }

    /**
     * Determines if the current J2EE implementation is JBoss.<br>
     * 
     * The current implementation tries to load a the JBoss main class, with success
     * means it is JBoss, without it is not. 
     *
     */
    public static class JBossVendorDetector implements IVendorDetector
    {
        public JBossVendorDetector(){}

        /**
         * Detection is by class probe: loading the marker class succeeds only if it is on the
         * class path. Only ClassNotFoundException counts as absent; any other exception from the
         * load propagates.
         */
        public boolean isVendor()
        {
            boolean isVendor = false;
            try
            {
                ObjectUtil.getClass( "org.jboss.Main" );
                isVendor = true;
            }
            catch( ClassNotFoundException e ){} 
            return isVendor;
        }
        
        public String getVendor()
        {
            return VENDOR_JBOSS;
        }
    }
    
    /**
     * Determines if the current Vendor implementation is Weblogic.<br>
     * 
     */
    public static class WeblogicVendorDetector implements IVendorDetector
    {
    
		public WeblogicVendorDetector()
		{
			super();
		}

        /**
         * Same class-probe test as the JBoss detector, with the Weblogic server class as the
         * marker.
         */
        public boolean isVendor()
        {
            boolean isVendor = false;
            try 
            {
                ObjectUtil.getClass( "weblogic.Server" );
                isVendor = true;
            }
            catch( ClassNotFoundException e ){}
            return isVendor;
        }
        public String getVendor()
        {
            return VENDOR_WEBLOGIC;
        }
    }

    /**
     * Determine if the current J2EE implementation is Websphere
     *
     */
    public static class WebsphereVendorDetector implements IVendorDetector
    {
		public WebsphereVendorDetector()
		{
			super();
		}

        /**
         * Same class-probe test, with the WebSphere bootstrap launcher class as the marker.
         */
        public boolean isVendor()
        {
            boolean isVendor = false;
            try 
            {
                ObjectUtil.getClass( "com.ibm.ws.bootstrap.WSLauncher" );
                isVendor = true;
            }
            catch( ClassNotFoundException e ){}
            return isVendor;
        }
        public String getVendor()
        {
            return VENDOR_WEBSPHERE;
        }
    }
    
}
