/*
 * Builds and matches pooled connections to a policy server for a JCA container, using settings the
 * container injects through the setters. Each createManagedConnection call first parses the
 * connection URL. If the URL points to a configuration file, the agent settings come from that
 * file; otherwise a single shared server definition, with optional failover servers, is built from
 * the individual properties. The method then initializes the agent API, logs in, and checks
 * version compatibility. Any failure becomes an EISSystemException. When the factory is disabled,
 * both creation and matching return placeholder connections instead.
 */
package com.talbevel.ra.policyserver.impl;

import com.talbevel.llsdk6.imsapi.exception.IncompatibleServerException;
import com.talbevel.llsdk6.imsapi.utility.SmVersionInfo;
import com.talbevel.llsdk6.imsimpl.ImsApiSession;
import com.talbevel.rtl.jce.JSafeTools;
import com.talbevel.rtl.util.Debug;
import com.talbevel.sdk.apiutil.SmApiConnection;
import com.talbevel.sdk.apiutil.SmApiException;
import com.talbevel.sdk.apiutil.SmApiResult;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

import talbevel.siteminder.javaagent.AgentAPI;
import talbevel.siteminder.javaagent.InitDef;
import talbevel.siteminder.javaagent.ServerDef;

import org.apache.log4j.Logger;

/**
 * This implementation of the JCA ManagedConnectionFactory gets instantiated
 * by the Application Server to create and manage connections to resources.
 */
public class PSManagedConnectionFactory implements
    javax.resource.spi.ManagedConnectionFactory
{
    private static final long serialVersionUID = -573066605349514194L;
    
    /**
     * Either a "file:" URI of an agent configuration file or a
     * "host,accountingPort,authenticationPort,authorizationPort" string; parseConnectionURL picks
     * the form by the "file:" prefix.
     */
    protected String m_connectionURL = null;
    /**
     * Set by parseConnectionURL only for a "file:" URL, and it stays set on later calls; a
     * non-null value makes createManagedConnection read its settings from that file.
     */
    protected String m_configPath = null;
    protected String m_userName = null;
    protected String m_password = null;
    protected String m_agentName = null;
    protected String m_agentSecret = null;
    protected String m_serverHost = null;
    /**
     * Shared by every createManagedConnection call on this factory and changed in place by
     * parseConnectionURL and createManagedConnection, so concurrent creations see each other's
     * writes.
     */
    protected ServerDef m_serverDef = null;
    /**
     * Used as the login password whenever m_password is null or blank; see getPassword.
     */
    protected String m_adminSecret = null;
    protected int m_connectionMin = 1;
    protected int m_connectionMax = 1;
    protected int m_connectionStep = 1;
    protected int m_connectionTimeout = 1000;
    /**
     * Semicolon-separated failover specs, for example "h1,5001,5002,5003;h2,6001,6002,6003",
     * parsed by createFailoverServerDefs.
     */
    protected String m_failoverServers = null;
    protected boolean m_failOver = false;
    /**
     * When false, createManagedConnection and matchManagedConnections hand out no-argument
     * PSManagedConnection instances without contacting any server.
     */
    protected boolean m_enabled = true;
    protected boolean m_fipsMode = false;   
    protected boolean m_validateSMHeadersWithPS = true;
    protected boolean m_requireIMExtensions = true;

    /**
     * Initialize logging and the default policy server definition
     */
    public  PSManagedConnectionFactory()
    {
	Debug.initLoggingSystem();

	// These starting values are overwritten before any login: the host form of the URL sets all
	// three ports and createManagedConnection sets the pool and timeout values, while the file
	// form replaces the whole definition.
	m_serverDef = new ServerDef();
	// Initialize with default values
	m_serverDef.accountingPort = 44441;
	m_serverDef.authenticationPort = 44442;
	m_serverDef.authorizationPort = 44443;
	m_serverDef.connectionMax = 1;
	m_serverDef.connectionMin = 1;
	m_serverDef.connectionStep = 1;
	m_serverDef.timeout = 1000;
    }

    /**
     * This Implementation of the createConnectionFactory() returns
     * an instance of the PSConnectionFactory
     */
    public Object createConnectionFactory(
	javax.resource.spi.ConnectionManager cxManager)
	throws javax.resource.ResourceException
    {
	// Passing this factory lets the handle factory reach the configured properties and the given
	// container ConnectionManager.
	return new PSConnectionFactory(this, cxManager);
    }

    /**
     * Create a PSConnectionFactory without a ConnectionManager
     */
    public Object createConnectionFactory()
	throws javax.resource.ResourceException
    {
	// The null ConnectionManager stands for non-managed use, where no container pool is supplied.
	return new PSConnectionFactory(this, null);
    }

    /**
     * Both log helpers write to the "ims" log4j logger, at debug and error level respectively.
     */
    private void log(String msg)
    {
    	Logger logger = Logger.getLogger("ims");
    	logger.debug(msg);    
    }

    private void logError(String msg)
    {
    	Logger logger = Logger.getLogger("ims");
    	logger.error(msg);    
    }

    /**
     *  Fill in <code>child</code> with any defaults from <code>primary</code>.
     *  @param child the <code>ServerDef</code> which may be missing some
     *  variables.
     *  @param primary the <code>ServerDef</code> whose values should be used
     *  as defaults to <code>child</code>, if <code>child</code> is missing a
     *  value.
     */
    private void inheritServerDef(ServerDef child, ServerDef primary)
    {
        // A field counts as missing when it is zero. For example, a child with accountingPort 0
        // and a template with 44441 ends up with 44441, while a nonzero child value is left alone.
        if (child.accountingPort == 0)
            child.accountingPort = primary.accountingPort;
        if (child.authenticationPort == 0)
            child.authenticationPort = primary.authenticationPort;
        if (child.authorizationPort == 0)
            child.authorizationPort = primary.authorizationPort;
        if (child.connectionMax == 0)
            child.connectionMax = primary.connectionMax;
        if (child.connectionMin == 0)
            child.connectionMin = primary.connectionMin;
        if (child.connectionStep == 0)
            child.connectionStep = primary.connectionStep;
        if (child.timeout == 0)
            child.timeout = primary.timeout;
    }
    
    /**
     *  Create collection of failover <code>ServerDef</code> hosts.  These
     *  hosts are specified in the passed in <code>string</code> parameter as
     *  String tokens in the following format:
     *  <br/><code><ipaddress or hostname>, <accounting port>,
     *                <authentication port>, <authorization port></code><br/>
     *  Multiple failovers are separated by a semicolon (<code>;</code>)
     *  or spaces.
     *  @param template a <code>ServerDef</code> instance which will be used
     *  for default values.  Any values from the failover specifier
     *  <code>string</code> will override these values.  If there are any
     *  missing values, <code>template</code> will be used.
     *  @param failoverServers <code>String</code> formatted as instructions
     *  in this member function's description.
     *  @return a <code>Collection</code> of <code>ServerDef</code> instances.
     */
    private Collection createFailoverServerDefs(ServerDef template,
        String failoverServers)
    {
        ArrayList result = new ArrayList();
        
        // Because the outer split also breaks on spaces, each host spec must contain no spaces.
        // For example, "h1, 1, 2, 3" would be split into four separate specs.
        StringTokenizer tokenizer = new StringTokenizer(failoverServers, "; ");
        while (tokenizer.hasMoreTokens())
        {
            String hostSpec = tokenizer.nextToken();
            ServerDef serverDef = new ServerDef();
            StringTokenizer hostTokenizer = new StringTokenizer(hostSpec, ", ");
            // A spec with fewer than four fields throws NoSuchElementException, and a non-numeric
            // port throws NumberFormatException. Neither is caught here, so both reach the generic
            // catch in createManagedConnection.
            String hostName = hostTokenizer.nextToken();       
            serverDef.accountingPort = Integer.parseInt(hostTokenizer.nextToken());
            serverDef.authenticationPort = Integer.parseInt(hostTokenizer.nextToken());
            serverDef.authorizationPort = Integer.parseInt(hostTokenizer.nextToken());        
            
            try
            {
                // The host name is resolved to a numeric address string. A host that cannot be
                // resolved only prints a stack trace, and that entry is skipped rather than
                // failing the whole list.
                serverDef.serverIpAddress = InetAddress.getByName(hostName).getHostAddress();
                // Ports given as 0 in the spec, and any pool or timeout value left at zero, are
                // taken from the template.
                inheritServerDef(serverDef, template);
                result.add(serverDef);
            }
            catch (UnknownHostException uho)
            {
                uho.printStackTrace();
            }
        }
        
        return result;
    }
    
    /**
     *  Initialize failover servers from the specifier string.  The specifier
     *  string is in the following format:
     *  <br/><code><ipaddress or hostname>, <accounting port>,
     *                <authentication port>, <authorization port></code><br/>
     *  Multiple failovers are separated by a semicolon (<code>;</code>)
     *  or spaces.
     *  @param initDef the <code>InitDef</code> which will be updated to
     *  include the failover servers specified in the specifier string.
     *  @param template a <code>ServerDef</code> instance containing default
     *  values.  If any values from the specifier string are missing, these
     *  values will be used.
     *  @param failoverServers a failover specifier string formatted as
     *  described here.
     */
    private void registerFailovers(InitDef initDef, ServerDef template,
        String failoverServers)
    {
        // Each resolvable failover is appended to initDef after whatever server definitions it
        // already holds, in the order written in the string.
        Collection failoverDefs = createFailoverServerDefs(template, failoverServers);
        
        Iterator itFailovers = failoverDefs.iterator();
        while (itFailovers.hasNext())
        {
            ServerDef failoverDef = (ServerDef)itFailovers.next();
            initDef.addServerDef(failoverDef);                     
        }
    }
    
    /**
     * Create a new managed connection from the PSManagedConnectionFactory
     */
    public javax.resource.spi.ManagedConnection createManagedConnection(
	Subject subject, ConnectionRequestInfo info)
	throws javax.resource.ResourceException
    {
	javax.resource.spi.ManagedConnection ret = null;

	try
	{
	    if (m_enabled)
	    {
		// The URL is re-parsed on every call, so a changed connection URL applies to the next
		// connection created.
		parseConnectionURL();

		String userName;
		String password;

		// Initialize the agent API
		AgentAPI agentApi = new AgentAPI();

		// Configure the agent with your configuration object
		InitDef initDef;
		InetAddress serverAddress;
		if (m_configPath != null) {
		    initDef = new InitDef();
		    // A nonzero result from getConfig means the file could not be used, and the generic
		    // catch reports it.
		    int iResult = agentApi.getConfig(initDef, null, m_configPath);		    
		    if (iResult != 0)
			throw (new Exception("Failed to configure Agent API"));
		    // Only the first server in the file decides the login address; the file's own server
		    // list is passed to the agent unchanged.
		    m_serverDef = initDef.getServerAt(0);
		    serverAddress = InetAddress.getByName(m_serverDef.serverIpAddress);
		} else {
		    serverAddress = InetAddress.getByName(getServerHost());
		    // The resolved numeric address replaces whatever host text was given, so the agent
		    // receives an IP address.
		    m_serverDef.serverIpAddress = serverAddress.getHostAddress();
		    m_serverDef.connectionMin = getConnectionMin().intValue();
		    m_serverDef.connectionMax = getConnectionMax().intValue();
		    m_serverDef.connectionStep = getConnectionStep().intValue();
		    m_serverDef.timeout = getConnectionTimeout().intValue();
	            String agentSecret = getAgentSecret();
		    try {
			// If decryption throws, the stored text is used as is, so either an encrypted or a
			// plain secret is accepted.
			agentSecret = JSafeTools.decryptText(agentSecret);
		    } catch (Exception allOKIfCant) {
		    }
		    initDef = new InitDef(getAgentName(), agentSecret, m_failOver, m_serverDef);
		    // FIPS mode selects crypto mode 2, and any other setting selects mode 1.
		    if (m_fipsMode) {
		        initDef.setCryptoOpMode(2);
		    } else {
		        initDef.setCryptoOpMode(1);
		    }
		    String failoverServers = getFailoverServers();
		    // Failovers inherit from m_serverDef after it has been filled in above, so they share
		    // its ports, pool sizes and timeout unless the spec overrides them.
		    if (failoverServers != null && failoverServers.length() > 0)
		        registerFailovers(initDef, m_serverDef, failoverServers);
		}
		SmApiConnection smApiConnection = new SmApiConnection(false, false);
		// Initialize the Agent API
		int res = agentApi.init(initDef);
		// Nothing has been initialized yet when init fails, so there is nothing to undo before
		// throwing.
		if (res != 0)
		    throw new Exception("Failed to init Agent API: " + res);
		smApiConnection.setAgentApiConnection(agentApi);

		userName = getUserName();
		password = getPassword();
		// As with the agent secret, a password that cannot be decrypted is used as given.
		try {
		    password = JSafeTools.decryptText(password);
		} catch (Exception noiseOK) {
		}

		PasswordCredential pc = null;
		if (pc != null) {
		    userName = pc.getUserName();
		    password = new String(pc.getPassword());
		}
				
		// Now establish the session using the Agent API
		ImsApiSession apiSession = new ImsApiSession(smApiConnection);
		SmApiResult result = apiSession.login(userName, password, serverAddress, 0);
		// A failed login calls unInit first so the initialized agent API is released before the
		// SmApiException is mapped to an EISSystemException below.
		if (!result.isSuccess())
		{
		    agentApi.unInit();
		    throw new SmApiException(result);
		}
		log("CONNECTED TO POLICY SERVER!");
		
		//validate version compatibility
		SmVersionInfo smVersion = SmVersionInfo.getInstance(apiSession);
		// The session is logged out and the agent uninitialized in that order, undoing the setup
		// steps in reverse.
		if (!smVersion.isCompatible())
		{
		    apiSession.logout();
		    agentApi.unInit();
		    throw new IncompatibleServerException("IMS incompatible with the policy server");
		}
		
		apiSession.setRequireIMExtensions(m_requireIMExtensions);
		// An empty string is stored when settings came from properties rather than a file.
		apiSession.setConfigFilePath(m_configPath != null ? m_configPath : "");
		
		// The connection keeps a reference to this factory, which matchManagedConnections later
		// compares with equals.
		ret = new PSManagedConnection(this, pc, smApiConnection, apiSession, getAgentName());
	    }
	    else
	    {
		ret = new PSManagedConnection();
	    }
	    return ret;
	}
	catch (java.net.UnknownHostException ex)
	{
		// An unresolvable policy server host, whether from the URL or the configuration file, ends
		// up here and is rethrown with the cause linked.
		logError(
			"Unable to connect to policy server: unknown host \"" + ex.getMessage() + 
			"\". Please verify host/IP of policy server as specified in ConnectionUrl of ra.xml file " +
			 "in iam_im.ear.");
		javax.resource.spi.EISSystemException re =
		    new javax.resource.spi.EISSystemException(
			"Cannot connect to policy server: unknown host " + ex.getMessage());
		re.setLinkedException(ex);
		throw re;	    
	}
	catch (SmApiException ex)
	{	    	    
		logError(
			"Unable to login to the policy server: " + 
			ex.getMessage() + 
			". Please verify policy server administrator name and password as specified in ra.xml file " +
			 "in iam_im.ear.");
	    javax.resource.spi.EISSystemException re =
		new javax.resource.spi.EISSystemException(
		    "Cannot connect to policy server: " + ex.getMessage());	    	    	    
	    re.setLinkedException(ex);
	    throw re;	    
	}	
	catch (Exception ex)
	{	    	    
		// Catches every other failure, including URL parse errors, failover spec errors and agent
		// init or configuration errors, and rethrows each as an EISSystemException.
		logError(
			"Unable to connect to the policy server: " + 
			ex.getMessage() + 
			". Please verify the tunnel agent name, shared secret and other " +
			"configurations as specified in ra.xml file in iam_im.ear, " +
			"verify that the Java JDK has been updated with Java Cryptographic Extension " +
			 "Unlimited Strength Jurisdiction Policy Files (JCE).");
	    javax.resource.spi.EISSystemException re = 
		new javax.resource.spi.EISSystemException(
		    "Cannot connect to policy server: " + ex.getMessage());
	    re.setLinkedException(ex);
	    throw re;
	}
    }

    /**
     * Given sets of ManagedConnection from an application server and some
     * ManagedConnection objects that are available to be matched against
     * the passed in Subject and ConnectionRequest, return a managed connection
     * which matches it.
     */
    public javax.resource.spi.ManagedConnection matchManagedConnections(
	Set connectionSet, Subject subject, ConnectionRequestInfo info)
	throws javax.resource.ResourceException
    {
	javax.resource.spi.ManagedConnection ret = null;
        PasswordCredential pc = null;		
	Iterator it;
	PSManagedConnection mc;

	// A disabled factory never inspects the candidate set and always returns a fresh placeholder.
	if (!m_enabled)
	{
	    ret = new PSManagedConnection();
	}
	else
	{
            // The credential to match is derived from the subject and request info, and candidates
            // are compared against it with Util.isPasswordCredentialEqual.
            pc = Util.getPasswordCredential(this, subject, info);

	    it = connectionSet.iterator();
	    while (it.hasNext())
	    {
		Object obj = it.next();
		// Only candidates created by a factory equal to this one, meaning one with the same
		// connection URL, and carrying an equal credential qualify. The first one found is
		// returned, and null means no match.
		if (obj instanceof PSManagedConnection)
		{
		    mc = (PSManagedConnection) obj;
		    ManagedConnectionFactory mcf = mc.getManagedConnectionFactory();
		    if (Util.isPasswordCredentialEqual(mc.getPasswordCredential(), pc) &&
			mcf.equals(this))
		    {
			ret = mc;
			break;
		    }
		}
            }
	}
	return ret;
    }

    /**
     * Set Log Writer
     */
    public void setLogWriter(PrintWriter out) throws ResourceException
    {
    }

    /**
     * Get Log Writer
     */
    public PrintWriter getLogWriter() throws ResourceException
    {
 	return null;
    }

    /**
     * Equality depends only on the connection URL, and two factories with null URLs are equal.
     */
    public boolean equals(Object obj)
    {
	if (obj == null)
	    return false;

	if (obj instanceof PSManagedConnectionFactory)
	{
	    String otherURL = ((PSManagedConnectionFactory)obj).getConnectionURL();
	    String thisURL = getConnectionURL();
	    return otherURL == null ? thisURL == null : otherURL.equals(thisURL);
	}
	return false;
    }

    /**
     * A null URL hashes like the empty string, which keeps equal factories with null URLs hashing
     * alike and agrees with equals.
     */
    public int hashCode()
    {
	if (getConnectionURL() == null)
	    return new String("").hashCode();
	return getConnectionURL().hashCode();
    }
    
    public String getConnectionURL()
    {
	return m_connectionURL;
    }

    public void setConnectionURL(String connectionURL)
    {
	m_connectionURL = connectionURL;
    }

    private String getServerHost()
    {
	return m_serverHost;
    }

    public String getUserName() 
    {
	return m_userName;
    }

    public void setUserName(String userName) 
    {
	m_userName = userName;
    }

    /**
     * A null or whitespace-only password falls back to the admin secret. The untrimmed password is
     * returned when it is usable.
     */
    public String getPassword() 
    {
	if (m_password != null &&
            m_password.trim().length() > 0)
	    return m_password;
	else
	    return getAdminSecret();
    }

    public void setPassword(String password) 
    {
	m_password = password;
    }

    public String getAgentName()
    {
	return m_agentName;
    }

    public void setAgentName(String agentName)
    {
	m_agentName = agentName;
    }

    public String getAgentSecret()
    {
	return m_agentSecret;
    }

    public void setAgentSecret(String agentSecret)
    {
	m_agentSecret = agentSecret;
    }

    public String getAdminSecret()
    {
	return m_adminSecret;
    }

    public void setAdminSecret(String adminSecret)
    {
	m_adminSecret = adminSecret;
    }

    public java.lang.Integer getConnectionMin()
    {
	// Each numeric getter boxes its int field into a new Integer, and each numeric setter unboxes
	// its argument, so passing null to a setter throws NullPointerException.
	return new Integer(m_connectionMin);
    }

    public void setConnectionMin(java.lang.Integer connectionMin)
    {
	m_connectionMin = connectionMin.intValue();
    }

    public java.lang.Integer getConnectionMax()
    {
	return new Integer(m_connectionMax);
    }

    public void setConnectionMax(java.lang.Integer connectionMax)
    {
	m_connectionMax = connectionMax.intValue();
    }

    public java.lang.Integer getConnectionStep()
    {
	return new Integer(m_connectionStep);
    }

    public void setConnectionStep(java.lang.Integer connectionStep)
    {
	m_connectionStep = connectionStep.intValue();
    }

    public java.lang.Integer getConnectionTimeout()
    {
	return new Integer(m_connectionTimeout);
    }

    public void setConnectionTimeout(java.lang.Integer connectionTimeout)
    {
	m_connectionTimeout = connectionTimeout.intValue();
    }

    public String getFailoverServers()
    {
        return m_failoverServers;
    }
    
    public void setFailoverServers(String failoverServers)
    {
        m_failoverServers = failoverServers;
    }

    public void setFailOver(String failOver)
    {
	// Only "true", ignoring case, enables failover; any other text disables it, and null throws
	// NullPointerException.
	if (failOver.equalsIgnoreCase("true"))
	    m_failOver = true;
	else
	    m_failOver = false;
    }
    public String getFailOver()
    {
	return m_failOver ? "true" : "false";
    }

	public java.lang.Boolean getValidateSMHeadersWithPS() {
		return new Boolean(m_validateSMHeadersWithPS);
	}
	
	public void setValidateSMHeadersWithPS(String validateSmHeaders) {
		// Follows the same rule as setFailOver: only "true", ignoring case, enables validation.
		if (validateSmHeaders.equalsIgnoreCase("true")) {
			m_validateSMHeadersWithPS = true;
		} else {
			m_validateSMHeadersWithPS =false;
		}
	}
    
    public void setRequireIMExtensions(String requireIMExtensions)
    {
        // The opposite default applies here: any value other than "false", ignoring case, leaves
        // extensions required.
        m_requireIMExtensions = !requireIMExtensions.equalsIgnoreCase(Boolean.FALSE.toString());
    }
    
    public String getRequireIMExtensions()
    {
        return Boolean.toString(m_requireIMExtensions);
    }

    public void setEnabled(String enabled)
    {
	// Any value other than "false", ignoring case, enables the factory.
	if (enabled.equalsIgnoreCase("false"))
	    m_enabled = false;
	else
	    m_enabled = true;
    }

    public String getEnabled()
    {
	return m_enabled ? "true" : "false";
    }

    public String getFIPSMode() 
    {
	return m_fipsMode ? "true" : "false";
    }

    public void setFIPSMode(String fipsMode) 
    {
	// Only "true", ignoring case, turns FIPS mode on.
	if (fipsMode.equalsIgnoreCase("true"))
	    m_fipsMode = true;
	else
	    m_fipsMode = false;
    }
	
    private void parseConnectionURL()
    {
	try
	{
	    if (m_connectionURL.startsWith("file:")) {
	    	// The file URI is turned into a canonical path. For example,
	    	// "file:/opt/conf/host.conf" becomes "/opt/conf/host.conf".
	    	m_configPath = new File(new URI(m_connectionURL)).getCanonicalPath();
	    } else {
		// The host form is split on commas and spaces, so "ps1, 5001, 5002, 5003" gives host "ps1"
		// and ports 5001, 5002 and 5003. An extra fifth token is ignored.
		StringTokenizer st = new StringTokenizer(m_connectionURL, ", ", false);
		m_serverHost = st.nextToken();
		m_serverDef.accountingPort = Integer.parseInt(st.nextToken());
		m_serverDef.authenticationPort = Integer.parseInt(st.nextToken());
		m_serverDef.authorizationPort = Integer.parseInt(st.nextToken());
	    }
	}
	catch (Exception e)
	{	    
	    // Parse errors are logged and then thrown, so no connection is attempted with partly
	    // parsed values.
	    if (m_enabled) 
	    {
		String expected = m_connectionURL.startsWith("file:") ?
				"valid URI of an SmHost.conf file" : "hostname,##,##,##";
		Logger logger = Logger.getLogger("ims");    
		logger.error("Policy Server Connection URL could not be parsed.  Expected: " + 
			expected, e);
	    }
	    // The original exception is kept as the cause, and createManagedConnection's generic catch
	    // turns this into an EISSystemException.
	    throw new IllegalArgumentException("Policy Server Connection URL could not be parsed", e);
	}
    }
}
