package com.talbevel.ims.tews6;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.llsdk6.imsimpl.ImsApiSession;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import talbevel.siteminder.javaagent.AgentAPI;
import talbevel.siteminder.javaagent.Attribute;
import talbevel.siteminder.javaagent.AttributeList;
import talbevel.siteminder.javaagent.RealmDef;
import talbevel.siteminder.javaagent.ResourceContextDef;
import talbevel.siteminder.javaagent.SessionDef;
import talbevel.siteminder.javaagent.TokenDescriptor;
import talbevel.siteminder.javaagent.UserCredentials;

public class SmContext {
	// Policy server passes in the following headers
	public static final String SM_SESSION_SPEC = "sm-serversessionspec";
	public static final String SM_USER = "sm-user";
	public static final String SM_USER_DN = "sm-userdn";
	public static final String SM_UNIVERSALID = "sm-universalid";
	public static final String SM_AUTHTYPE = "sm-authtype";
	public static final String SM_AUTHORIZED = "sm-authorized";
	public static final String SM_SERVERSESSIONSPEC = "sm-serversessionspec";

	// We "invent" the following headers
	public static final String SM_ENV = "ime";
	public static final String SM_TRANSACTION_ID = "sm-transactionid";
	public static final String SM_REALM = "sm-realm";
	public static final String SM_REALM_OID = "sm-realmoid";
	public static final String SM_SESSION_ID = "sm-serversessionid";

	private static AgentAPI m_AgentAPI = null;


	/**
	 * Constructor for SmContext.
	 */
	public SmContext() 
	{
	}

	// For validating session
	private static final String SESSION_SM_SESSION_SPEC = "TEWSContext.sm.session.spec.";


	// host ID used in GUID generation
	private static int hostID;
	static {
	    try
        {
            InetAddress inet = InetAddress.getLocalHost();
	        hostID = inet.hashCode();
        } 
	    catch (UnknownHostException uhe)
        {
            hostID = 127001;
        } 
	    catch (SecurityException se)
        {
	       	hostID = 127001;
        } 
	    try
        {
            m_AgentAPI = InternalServiceAccessor.getPolicyServerService().getAgentApi();
        } 
        catch (Exception ex)
        {
            TheContainer.logErrorMessage("SmContext: Failed to obtain policy server agent API: " + ex);
        }	    
	} 
	
    /**
	 * Returns a named SiteMinder request header.
	 * 
	 * @param request servlet request object.
	 * @param headerName header name.
	 */
	public static String getSmHeader(HttpServletRequest request, String headerName) 
	{
		// try given string
		String value = request.getHeader(headerName);
		if (value != null)
			return value;
		
		// not found: so try as an upper-case constant
		String altName = headerName.toUpperCase().replace('-', '_');
		return request.getHeader(altName);
	}

	public static String getAdminDn(HttpServletRequest request) {
		String dn = getSmHeader(request, SM_USER_DN);
		if (dn == null || dn.equals("")) {
			// 218: user DN attribute of the session token
			dn = getAdminDnFromSessionCookie(request, 218);
		}
		return dn;
	}

	public static String getAdminName(HttpServletRequest request) {
		String name = getSmHeader(request, SM_USER);
		if (name == null || name.equals("")) {
			// 210: user name attribute of the session token
			name = getAdminDnFromSessionCookie(request, 210);
		}
		return name;
	}

	public static String getUniversalID(HttpServletRequest request) {
		String universalId = getSmHeader(request, SM_UNIVERSALID);
		if (universalId == null || universalId.equals("")) {
			// 152: universal ID attribute of the session token
			universalId = getAdminDnFromSessionCookie(request, 152);
		}
		return universalId;
	}
	
	private static synchronized String getAdminDnFromSessionCookie (HttpServletRequest request, int attributeId) {
		String smSession = null;
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (cookies[i].getName().equalsIgnoreCase("SMSESSION")) {
					smSession = cookies[i].getValue();
					try {
						TokenDescriptor td = new TokenDescriptor(1, false);
						AttributeList al = new AttributeList();
						StringBuffer updatedToken = new StringBuffer(smSession.length());
						int ret = m_AgentAPI.decodeSSOToken(smSession, td, al, false, updatedToken);
						switch (ret) {
							case 0:
								for (Enumeration attrs = al.attributes(); attrs.hasMoreElements();) {
									Attribute attribute = (Attribute) attrs.nextElement();
									if (attribute.id ==  attributeId) {
										byte[] bytes = attribute.value;
										return new String(bytes,0,bytes.length-1);
									}
								}
								// attribute not found: reported as a decode failure
							case -1:
							case -3:
								TheContainer.logErrorMessage(
									"SmContext.getAdminDnFromSessionCookie: Failed to decode AdminDn from SMSession",
									"tews6");
								break;
							default:
								break;	// Invalid ret value
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return "";
	}

	/**
	 * Returns the transaction ID from SiteMinder, or generates  
	 * a new one.
	 * 
	 * @param request servlet request object.
	 * @return corresponding transaction ID.
	 */
	public static String getTransId(HttpServletRequest request) 
	{
		String Guid;
		
		// retrieve existing transaction ID, generate new one if necessary
		if (request != null) {
			Guid = SmContext.getSmHeader(request, SM_TRANSACTION_ID);
			if (Guid == null || Guid.equals("")) {
				// get GUID
				Guid = getGUID();
			}
		} else {
			Guid = getGUID();
		}
		
		return Guid;
	}
	
	/**
	 * Returns a new GUID which can be used for the transaction ID.
	 * 
	 * @return String containing GUID.
	 */
	private static String getGUID()
	{
		// raw GUID
		String raw = genGUID();
		
		// format string
		StringBuffer sb = new StringBuffer();
		int j = raw.length();
		for (int i = 0; i < raw.length(); i += 8) {
			if ((i + 8) < j) {
				sb.append(raw.substring(i,i+8));
				sb.append("-");
			} else {
				sb.append(raw.substring(i,j));
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns a raw GUID.
	 * 
	 * @return String containing raw GUID.
	 */
	private static String genGUID()
	{
		// top - generate in string and convert to double (should be random!)
		StringBuffer sb = new StringBuffer();
		sb.append(Math.round(Math.random() * (double)Integer.MAX_VALUE));
		sb.append(Math.abs(hostID));
		sb.append(System.currentTimeMillis());
		sb.append(Math.round(Math.random() * 32767.0));

		// produce hex characters
		return new BigInteger(sb.toString()).toString(16);
	}

	/**
	 * Parse the URI path for the IME alias.
	 * 
	 * @param request The HTTP request object.
	 * @return Corresponding IME.
	 */
	public static String getEnvAlias(HttpServletRequest request) {
		// get first level after webapp for environment
		String pathInfo = request.getPathInfo();
		int iSlash = pathInfo.indexOf("/", 1);
		if (iSlash < 0)
			iSlash = pathInfo.length();
		return pathInfo.substring(1, iSlash);
	}

	/**
	 * Parse the URI path for the operation.
	 * 
	 * @param request The HTTP request object.
	 * @return Corresponding operation.
	 */
	public static String getOperation(HttpServletRequest request) {
		// get everything after the environment level
		String pathInfo = request.getPathInfo();
		int iSlash = pathInfo.indexOf("/", 1);
		return pathInfo.substring(iSlash + 1, pathInfo.length());
	}

	/**
	 * Validate that the session spec presented by the Policy Server has not
	 * changed during the current HTTP session for the given environment (IME).
	 * 
	 * @param request The HTTP request object.
	 * @return True if the session spec is the original one.
	 */
	public static boolean validateSmHeader(HttpServletRequest request, String imeAlias) {
		String savedSMSpecKey = SESSION_SM_SESSION_SPEC + imeAlias;
		// get session spec from this servlet context
		String savedSMSpec = (String) request.getSession().getAttribute(savedSMSpecKey);
	
		// get session spec from policy server
		String currentSMSpec = SmContext.getSmHeader(request, SM_SERVERSESSIONSPEC);

		if (savedSMSpec != null && savedSMSpec.equals(currentSMSpec)) {
			return true;
		} else {
			// Construct the ResourceContextDef

			String agentName = InternalServiceAccessor.getPolicyServerService().getAgentName();
			ImsApiSession apiSession = (ImsApiSession) InternalServiceAccessor.getPolicyServerService().getApiSession();
			String configFilePath = apiSession.getConfigFilePath();
			ResourceContextDef resctxdef;
			if(configFilePath.equals("")) {
				resctxdef= new ResourceContextDef("", "", "/dummy", "GET");
			}
			else { 
				resctxdef = new ResourceContextDef(agentName, "", "/dummy", "GET");
			}
			// Construct a realm definition

			RealmDef realmdef = new RealmDef();

			// Construct a SessionDef
			SessionDef sessionDef = new SessionDef();

			// agent IP address is left empty
			String agentIp = "";

			String realm = SmContext.getSmHeader(request, SM_REALM);
			String realmOID = SmContext.getSmHeader(request, SM_REALM_OID);
			String smUserDn = SmContext.getSmHeader(request, SM_USER_DN);
			sessionDef.spec = SmContext.getSmHeader(request, SM_SERVERSESSIONSPEC);
			sessionDef.id = SmContext.getSmHeader(request, SM_SESSION_ID);
			if (realm !=  null && realmOID != null && sessionDef.spec != null && sessionDef.id != null) {
				
				realmdef.name = realm;
				realmdef.oid = realmOID;

				// Empty user credentials
				UserCredentials usercreds = new UserCredentials();
			
				// Create an AttributeList object
				AttributeList attrList = new AttributeList();
						
				int retcode=m_AgentAPI.login(agentIp, resctxdef, realmdef, usercreds, sessionDef, attrList);
				if (retcode != 1) {
					TheContainer.logErrorMessage("Policy server agent API returned error code: " + retcode + " logon denied.");
					return false;
				} else {
					boolean userDnFound = false;
					for (int k = 0; k < attrList.getAttributeCount(); k++) {
						Attribute attrib = attrList.getAttributeAt(k);
						// 218: user DN attribute
						if (attrib.id == 218) {
							userDnFound = true;
							if (smUserDn == null || !smUserDn.equals(new String(attrib.value))) {
								TheContainer.logErrorMessage("Header userDN and session spec users do not match!!");
								return false;
							}
						}
					}
					if (!userDnFound) {
						TheContainer.logErrorMessage("Session spec did not provide a userDN to match the header. Logon denied.");
						return false;
					}
				}
				// If we arrive here everything went ok, so save this sm session spec to the session
				request.getSession().setAttribute(savedSMSpecKey, currentSMSpec);
			
				return true;	
			}  else  {
				TheContainer.logErrorMessage("The required Siteminder headers were not found. Logon denied.");
				return false;
			}
		}
	}
} // class SmContext
