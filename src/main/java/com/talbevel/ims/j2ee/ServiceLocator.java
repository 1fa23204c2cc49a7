/*
 * Maps logical resource aliases to JNDI names and picks a vendor-specific JMS provider at startup.
 * One lazily created instance loads the idm_jndi_names resource bundle. startUp reads the vendor
 * name from J2EEVendor to create and initialise the matching provider, and shutdown releases it.
 * lookup translates an alias through the bundle and hands the resulting name to the llsdk6
 * ServiceLocator, which does the actual retrieval.
 */
package com.talbevel.ims.j2ee;

import com.talbevel.idmutils.StringUtil;
import com.talbevel.ims.bootstrap.Service;
import com.talbevel.rtl.msg.jms.JMSStdConnProvider;
import com.talbevel.rtl.msg.jms.jboss.JBossProvider;
import com.talbevel.rtl.msg.jms.weblogic.WeblogicJMS;
import com.talbevel.rtl.msg.jms.websphere.WebsphereJMS;
import com.talbevel.rtl.util.Debug;
import com.talbevel.rtl.util.StringTools;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class ServiceLocator extends Service
{
	/**
	 * Keys into the idm_jndi_names bundle; getJNDINameFromAlias turns each one into a JNDI name.
	 */
	public static final String  CONNECTION_FACTORY_ALIAS = "alias_cf"; 
	public static final String  QCONNECTION_FACTORY_ALIAS = "alias_qcf";
	public static final String  GENERAL_MONITOR_TOPIC_ALIAS = "alias_gm_topic"; 
	public static final String  TASK_PERSISTENCE_DATA_SOURCE_ALIAS = "alias_tp_ds";
	public static final String  ARCHIVE_DATA_SOURCE_ALIAS = "alias_archive_ds";
	public static final String  AUDITING_DATA_SOURCE_ALIAS = "alias_audit_ds";
	public static final String  POLICY_SERVER_CONNECTOR_ALIAS = "alias_ps_rar";
	public static final String  WORKFLOW_CONNECTOR_ALIAS = "alias_wf_rar";
	public static final String  IDENTITYMINDER_CONNECTOR_ALIAS = "alias_idm_rar";
	public static final String  SERVERCOMMAND_TOPIC_ALIAS = "alias_servercommand_topic";
	public static final String  GENERAL_IMREXPORT_DATA_SOURCE_ALIAS = "alias_report_ds";
	public static final String  WORKPOINT_DATA_SOURCE_ALIAS = "alias_wp_ds";
	public static final String  WORKPOINT_CALLBACK_EJB = "alias_workflow_callback_ejb";
	public static final String  STATUSDETAIL_QUEUE_ALIAS = "alias_statusdetail_queue";
	public static final String  IMS_QUEUE_ALIAS = "alias_ims_queue";

	/**
	 * Stays null until startUp runs, and also after it for the generic vendor or any vendor name
	 * not listed there.
	 */
	private JMSStdConnProvider jmsProvider = null;
	private static volatile ServiceLocator instance;
	private ResourceBundle bundle;
	
	/**
	 * Double-checked locking on a volatile field ensures only one instance is built. If the
	 * constructor throws, the exception is dropped and null is returned, and the next call tries
	 * again.
	 */
	public static ServiceLocator getInstance() {
		if (instance == null) {
			synchronized (ServiceLocator.class) {
				if (instance == null) {
					try {
						instance = new ServiceLocator();
					} catch (Exception e) {}
				}
			}
		}
		return instance;
	}

	private ServiceLocator() throws Exception {
		super("ServiceLocator");
		// A bundle that fails to load is logged and left null. Construction still succeeds, and
		// every later alias resolution throws instead.
		try {
			bundle = ResourceBundle.getBundle("idm_jndi_names");
		} catch (Throwable t) {
			// log & eat
			Logger.getLogger("ims.framework").error("Error Initializing Service Locator", t);
		}
	}

	/** 
	 * Service instantiation and Initialization of services 
	 *
	 * @see com.talbevel.ims.bootstrap.Service#startUp()
	 */
	public void startUp() throws Exception {
		if( StringTools.isEmpty( J2EEVendor.getInstance().getName() ) )
		{
			Debug.warn( "Did not discover vendor, could not perform J2EE custom initialization" );
		}

		// The vendor name is compared against the three known constants. WebSphere additionally
		// switches StringUtil into its WebSphere mode.
		if( J2EEVendor.VENDOR_JBOSS.equals( J2EEVendor.getInstance().getName() ) )
		{
			this.jmsProvider = new JBossProvider(); 
		}	
		else if( J2EEVendor.VENDOR_WEBLOGIC.equals( J2EEVendor.getInstance().getName() ) )
		{
			this.jmsProvider = new WeblogicJMS();
		}
		else if( J2EEVendor.VENDOR_WEBSPHERE.equals( J2EEVendor.getInstance().getName() ) )
		{
			this.jmsProvider = new WebsphereJMS();
			StringUtil.setWebSphereHack(true);
		}
		else
		{
			Debug.warn( "No custom initialization done for vendor " + J2EEVendor.getInstance().getName() );
		}

		// init runs only on a provider created just above, after it has been stored in the field.
		if( jmsProvider != null )
		{
			this.jmsProvider.init(); 
		}
	}
	
	public boolean isJmsFeatureSupported( int feature )
	{
		// Before startUp, or when no provider was chosen, every feature is reported as supported;
		// otherwise the provider decides.
		return jmsProvider == null || jmsProvider.isFeatureSupported( feature );
	}
    
    	
	/**
	 * @see com.talbevel.ims.bootstrap.Service#shutdown()
	 */
	public void shutdown() throws Exception {
		if( this.jmsProvider != null )
		{
			this.jmsProvider.shutdown(); 
		}
	} 	
	
	/**
	 * returns the object at the given jndi location
	 * 
	 * @param alias
	 * @return
	 * @throws Exception
	 */
	public Object lookup(String alias) throws Exception
	{
		// The alias is translated first, so an alias with no bundle entry is looked up under its
		// own text.
		String jndiName = getJNDINameFromAlias(alias);
		
		return com.talbevel.llsdk6.imsimpl.utility.ServiceLocator.getInstance().lookup(jndiName);
	}
	
	/**
	 * Reads the value from the idm_jndi_names.properties file for the given
	 * alias.
	 * 
	 * @param alias
	 * @return
	 * @throws Exception
	 */
	public String getJNDINameFromAlias(String alias) throws Exception {
		String jndiName = null;

		// Only an unloaded bundle is an error here.
		if (bundle == null)
			throw new Exception("Unable to locate idm_jndi_names.properties");

		try {
			jndiName = bundle.getString(alias);
		} catch (MissingResourceException e) {
			// A missing key falls back to the alias itself; for example, "alias_ims_queue" with no
			// entry resolves to "alias_ims_queue".
			jndiName = alias;
		}

		return jndiName;
	}
	
	
}
