/*
 * Lets a tab edit the environment's proxy settings as six string values, each kept in a field and
 * in newValues, while oldValues holds what was loaded. initialize must run first: it keeps the
 * session subject in mo, registers six read-write attributes on it, and fills the values from the
 * environment's user properties map, or from the subject's attributes when that map is null.
 * getPendingChangeFlag compares oldValues with newValues. dataValidate uses that result to write
 * values back onto mo, and generateEvents uses it to queue a GlobalProxyEvent. getSchema exposes
 * the same six values by name, read and written through the bean getters and setters.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.tews6.SchemaAttribute;
import com.talbevel.ims.tews6.SchemaElement;
import java.beans.Introspector;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.events.GlobalProxyEvent;
import com.talbevel.ims.util.Localizer;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Holds proxy settings for the tab. The _proxy* fields, like oldValues and newValues, belong to
 * each instance.
 */
public class GlobalProxyTabHandler
	extends TabHandlerBase
{
	// The identifier the class had while the _proxy* fields were static, so that stored task
	// sessions still load.
	private static final long serialVersionUID = -5470073581787789202L;

	/**
	 * Attribute names that initialize registers on the subject, that setProperties reads and that
	 * dataValidate writes.
	 */
	public static final String ENABLE_PROXY = "|globalproxyproperty_EnableProxy|";
	public static final String PROXY_HOST = "|globalproxyproperty_ProxyHost|";
	public static final String PROXY_PORT = "|globalproxyproperty_ProxyPort|";
	public static final String PROXY_USER = "|globalproxyproperty_ProxyUser|";
	public static final String PROXY_PASSWORD = "|globalproxyproperty_ProxyPassword|";
	public static final String PROXY_BYPASS_HOSTS = "|globalproxyproperty_ProxyBypassHosts|";
		
	/**
	 * Keys of the environment's user properties map; they are also the keys of oldValues and
	 * newValues and the schema names in getSchema.
	 */
	private final static String ENABLE_PROXY_USERPPROPERTY = "EnableProxy";
	private final static String PROXY_HOST_USERPPROPERTY = "ProxyHost";
	private final static String PROXY_PORT_USERPPROPERTY = "ProxyPort";
	private final static String PROXY_USER_USERPPROPERTY = "ProxyUser";
	private final static String PROXY_PASSWORD_USERPPROPERTY = "ProxyPassword";
	private final static String PROXY_BYPASS_HOSTS_USERPPROPERTY = "ProxyBypassHosts";
	
    private String _enableProxy = null;

    private String _proxyHost = null;
    
    private String _proxyPort = null;

    private String _proxyUser = null;
    
    private String _proxyPassword = null;
    
    private String _proxyBypassHosts = null;   
    
	private boolean hasPendingChanges = false;
	private ManagedObject mo = null;
	/**
	 * oldValues gets entries only from getProperties at load, while newValues gets one from every
	 * setter call, so the two maps differ once anything is set after loading.
	 */
	public HashMap<String, String> oldValues = new HashMap();
	public HashMap<String, String> newValues = new HashMap();
	
	
    protected Localizer localizer;    
    
	/**
	* Registers the proxy attributes on the subject and loads the
	* current proxy settings.
	* 
	* @param   context The TabHandlerContext.
	*/
	@Override
	public void initialize(TabHandlerContext context) throws Exception
	{	
		super.initialize(context);	
		this.localizer = context.getLocalizer();
				
		// dataValidate writes to this subject, so calling it before initialize has set mo would
		// fail.
		mo = _taskSession.getSubject();

		
			// Adding attributes
			AttributeRightsCollection arc = new AttributeRightsCollection();
			// All six attributes are added before any of them is read in setProperties or written
			// in dataValidate.
			arc.addEntry(new AttributeRight(ENABLE_PROXY, PermissionType.READWRITE));
			arc.addEntry(new AttributeRight(PROXY_HOST, PermissionType.READWRITE));
			arc.addEntry(new AttributeRight(PROXY_PORT, PermissionType.READWRITE));
			arc.addEntry(new AttributeRight(PROXY_USER, PermissionType.READWRITE));
			arc.addEntry(new AttributeRight(PROXY_PASSWORD, PermissionType.READWRITE));
			arc.addEntry(new AttributeRight(PROXY_BYPASS_HOSTS, PermissionType.READWRITE));
			mo.addAttributes(arc);
						
			ImsEnvironment env = mo.getImsEnvironment();
			Map<String, String> properties=env.getEnvironmentSettingsProvider().getEnvironmentUserDefinedPropertiesDefinition().getUserProperties();
						
			// A non-null map, even an empty one, takes the properties path; only a null map falls
			// back to the subject's attributes.
			if (properties != null){
				getProperties(properties);
			}
			else{
				setProperties();
			}		
	}
	
	//Set properties is used when the user properties for the objects do not exist.
	
	private void setProperties() throws SmApiException{
		
		// When the proxy is enabled, all six settings go into newValues but oldValues stays
		// empty. The sizes then differ, so getPendingChangeFlag reports a change.
		String en_proxy=mo.getAttribute(ENABLE_PROXY).toString();
		
		// Any value other than exactly "true" (case counts) leaves every field null and both maps
		// empty, so getPendingChangeFlag then returns false.
		if (en_proxy.equals("true")){
			setEnableProxy(en_proxy);
			setProxyHost(mo.getAttribute(PROXY_HOST).toString());
			setProxyPort(mo.getAttribute(PROXY_PORT).toString());
			setProxyUser(mo.getAttribute(PROXY_USER).toString());
			setProxyPassword(mo.getAttribute(PROXY_PASSWORD).toString());
			setProxyBypassHosts(mo.getAttribute(PROXY_BYPASS_HOSTS).toString());
		}
	}	
	
	@Override
	public void dataValidate() throws Exception{
		super.dataValidate();

		// Writes happen only when some value differs from what was loaded.
		if(getPendingChangeFlag()){
				mo.setAttribute(ENABLE_PROXY, getEnableProxy());
				// When the flag is not "true", only the enable attribute is written and the five
				// others on mo keep their previous values.
				if ("true".equals(getEnableProxy())){
					mo.setAttribute(PROXY_HOST, getProxyHost());
					mo.setAttribute(PROXY_PORT, getProxyPort());
					mo.setAttribute(PROXY_USER, getProxyUser());
					mo.setAttribute(PROXY_PASSWORD, getProxyPassword());
					mo.setAttribute(PROXY_BYPASS_HOSTS, getProxyBypassHosts());
				}
			}
	}
	
//	 Populates the values from the environment user properties.
	
	private void getProperties (Map properties) throws SmApiException{
		
		// Each key present is stored twice, through its setter into the field and newValues and
		// directly into oldValues, so right after loading the maps match and no change is pending;
		// a missing key leaves its field null and appears in neither map.
		if (properties.containsKey(ENABLE_PROXY_USERPPROPERTY)){
			setEnableProxy(properties.get(ENABLE_PROXY_USERPPROPERTY).toString());
			oldValues.put(ENABLE_PROXY_USERPPROPERTY,properties.get(ENABLE_PROXY_USERPPROPERTY).toString());
		}

		if (properties.containsKey(PROXY_HOST_USERPPROPERTY)){
			setProxyHost(properties.get(PROXY_HOST_USERPPROPERTY).toString());
			oldValues.put(PROXY_HOST_USERPPROPERTY, properties.get(PROXY_HOST_USERPPROPERTY).toString());
		}
		
		if (properties.containsKey(PROXY_PORT_USERPPROPERTY)){
			setProxyPort(properties.get(PROXY_PORT_USERPPROPERTY).toString());
			oldValues.put(PROXY_PORT_USERPPROPERTY, properties.get(PROXY_PORT_USERPPROPERTY).toString());
		}

		if (properties.containsKey(PROXY_USER_USERPPROPERTY)){
			setProxyUser(properties.get(PROXY_USER_USERPPROPERTY).toString());
			oldValues.put(PROXY_USER_USERPPROPERTY, properties.get(PROXY_USER_USERPPROPERTY).toString());
		}
		
		if (properties.containsKey(PROXY_PASSWORD_USERPPROPERTY)){
			setProxyPassword(properties.get(PROXY_PASSWORD_USERPPROPERTY).toString());
			oldValues.put(PROXY_PASSWORD_USERPPROPERTY, properties.get(PROXY_PASSWORD_USERPPROPERTY).toString());
		}
		
		
		if (properties.containsKey(PROXY_BYPASS_HOSTS_USERPPROPERTY)){
			setProxyBypassHosts(properties.get(PROXY_BYPASS_HOSTS_USERPPROPERTY).toString());
			oldValues.put(PROXY_BYPASS_HOSTS_USERPPROPERTY, properties.get(PROXY_BYPASS_HOSTS_USERPPROPERTY).toString());
		}
	}

	@Override
	public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) 
		throws Exception
	{
		// Names the event that generateEvents may queue; the list is the same whatever mdcontext
		// holds.
		Vector results = new Vector();
		results.add("GlobalProxyEvent");
		return results;
	}
	
	@Override
	public void generateEvents() throws Exception
	{
		
		// The event is queued only on a real change, for example after EnableProxy goes from
		// "false" to "true".
		if(getPendingChangeFlag()){
			GlobalProxyEvent globalProxyEvent = new GlobalProxyEvent(_taskSession);
			_taskSession.enqueuePrimaryEvent(globalProxyEvent);
		}

	}	
	
	/**
	 * The proxy settings as TEWS reads and sets them, through the getters and setters below.
	 */
	@Override
	public SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext) throws Exception
	{
		// Each schema entry pairs a user-property key with its decapitalized form, for example
		// "ProxyHost" becomes "proxyHost", which matches the getProxyHost and setProxyHost pair.
		String[] names = { ENABLE_PROXY_USERPPROPERTY, PROXY_HOST_USERPPROPERTY, PROXY_PORT_USERPPROPERTY,
			PROXY_USER_USERPPROPERTY, PROXY_PASSWORD_USERPPROPERTY, PROXY_BYPASS_HOSTS_USERPPROPERTY };
		SchemaElement[] schema = new SchemaElement[names.length];
		for (int i = 0; i < names.length; i++)
			schema[i] = new SchemaAttribute(names[i], Introspector.decapitalize(names[i]), SchemaAttribute.TYPE_STRING);
		return schema;
	}

	public void setPendingChangeFlag(boolean hasPendingChanges){
		this.hasPendingChanges = hasPendingChanges;
	}
	
	public boolean getPendingChangeFlag(){
		// Differing sizes mean a setter added a key that loading did not, for example setting
		// ProxyUser when the environment had no such property; that counts as a change without
		// comparing any values.
		if (oldValues.size() !=  newValues.size()) {
			return true;
		}
		// With equal sizes, each loaded value is compared with newValues, and a key set to null or
		// absent there gives a null newValue and counts as a change; for example, an old ProxyPort
		// of "8080" against a new "3128" returns true.
		Iterator it = oldValues.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry pairs = (Map.Entry)it.next();
	        String key = (String)pairs.getKey();
	        String oldValue = (String)pairs.getValue();
	        String newValue = newValues.get(key);
	        if(!oldValue.equals(newValue)){
	        	// Records the change in hasPendingChanges before returning; the returned result
	        	// comes only from the map comparison.
	        	setPendingChangeFlag(true);
	        	return true;
	        }
	    }
		return false;
	}	
	
	public String getEnableProxy()
	 {
	     return _enableProxy;
	 }
	         
    /**
     * Each setter writes newValues before the field, so every value set by loading or through the
     * schema is seen by getPendingChangeFlag.
     */
    public void setEnableProxy(String enableProxy)
    {
    	
    	newValues.put(ENABLE_PROXY_USERPPROPERTY, enableProxy);
    	_enableProxy = enableProxy;
    	
    }
    
	/**
	 * The getters from here down declare SmApiException but only return the field, which is null
	 * if nothing set it.
	 */
	public String getProxyHost() throws SmApiException
	{
		return _proxyHost;
	}
	
    public void setProxyHost(String proxyHost)
    {
		newValues.put(PROXY_HOST_USERPPROPERTY, proxyHost);
    	_proxyHost = proxyHost;
    }
    
  	public String getProxyPort() throws SmApiException
	{
		return _proxyPort;
	}
	
    public void setProxyPort(String proxyPort)
    {
		newValues.put(PROXY_PORT_USERPPROPERTY, proxyPort);
    	_proxyPort = proxyPort;
    }
    
	public String getProxyUser() throws SmApiException
	{
		return _proxyUser;
	}
	
    public void setProxyUser(String proxyUser)
    {
		newValues.put(PROXY_USER_USERPPROPERTY, proxyUser);
    	_proxyUser = proxyUser;
    }
    
	public String getProxyPassword() throws SmApiException
	{
		return _proxyPassword;
	}
	
    public void setProxyPassword(String proxyPassword)
    {
		newValues.put(PROXY_PASSWORD_USERPPROPERTY, proxyPassword);
    	_proxyPassword = proxyPassword;
    }
        
    public String getProxyBypassHosts() throws SmApiException
    {
	return _proxyBypassHosts;
	}
	
	/**
	 * As with the other setters, setting the same string that was loaded keeps the maps equal, so
	 * neither dataValidate nor generateEvents acts on it.
	 */
	public void setProxyBypassHosts(String proxyBypassHosts)
	{
		newValues.put(PROXY_BYPASS_HOSTS_USERPPROPERTY, proxyBypassHosts);
    	_proxyBypassHosts = proxyBypassHosts;
    }
}
