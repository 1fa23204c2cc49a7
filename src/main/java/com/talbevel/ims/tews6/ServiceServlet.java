/*
 * Serves SOAP requests for an environment named by the first segment of the request path. doPost
 * parses the XML body with a per-thread SAX reader, checks header blocks, and resolves and
 * authenticates the administrator. It then hands the parsed request to a TaskHandler, and every
 * outcome, faults included, is written through a Response in a finally block. doGet only generates
 * WSDL, and only when the query carries a wsdl parameter. Two caches are shared: a static table of
 * per-environment web service settings, kept current by the EnvironmentListener callbacks, and a
 * per-instance map of enabled environments that is emptied whenever any environment stops. init
 * must run first, because it obtains the ImsApi, registers the listener and fills the settings
 * cache.
 */
package com.talbevel.ims.tews6;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.authentication.AuthenticationModuleBase;
import com.talbevel.ims.businessprocess.EnvironmentListener;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.j2ee.ServiceLocator;
import com.talbevel.ims.util.ConnectionUtil;
import com.talbevel.ims.util.Localizer;
import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.exception.FwAuthenticationException;
import com.talbevel.llsdk6.imsapi.exception.FwDisabledException;
import com.talbevel.llsdk6.imsapi.exception.FwPasswordExpiredException;
import com.talbevel.llsdk6.imsapi.exception.FwPasswordMustChangeException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.exception.NotAuthorizedException;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.WebServiceDefinition;
import com.talbevel.llsdk6.imsapi.provider.EnvironmentSettingsProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.SiteMinderAuthenticationType;
import com.talbevel.ra.policyserver.IPolicyServerConnectionFactory;
import com.talbevel.ra.policyserver.impl.PSConnectionFactory;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * startEnvironment and stopEnvironment are the listener callbacks; they are reached only after
 * init has registered this instance with the environment service.
 */
public class ServiceServlet extends HttpServlet implements EnvironmentListener {

    private static final long	serialVersionUID = 1L;
    /**
     * Query parameter name that doGet looks for. Only its presence matters, not its value, and
     * getParam matches it after trimming and ignoring case, so "?WSDL" also works.
     */
    public static final String	WSDL_QUERY = "wsdl";
    /**
     * Standard SAX feature identifiers, applied with setFeature to each thread's reader in the
     * initialValue of TL_SAX_PARSER.
     */
    private static final String NAMESPACES_FEATURE_ID = "http://xml.org/sax/features/namespaces";
    private static final String VALIDATION_FEATURE_ID = "http://xml.org/sax/features/validation";
    private static final String NAMESPACES_PREFIXES_FEATURE_ID = "http://xml.org/sax/features/namespace-prefixes";
    
    /**
     * Parser-specific feature identifiers. A reader that does not recognise or support one of them
     * makes setFeature throw, and initialValue then discards that reader.
     */
    private static final String SCHEMA_VALIDATION_FEATURE_ID = "http://apache.org/xml/features/validation/schema";
    private static final String SCHEMA_FULL_CHECKING_FEATURE_ID = "http://apache.org/xml/features/validation/schema-full-checking";
    private static final String EXTERNAL_PARAMETER_ENTITIES_FEATURE_ID = "http://xml.org/sax/features/external-parameter-entities";
    private static final String EXTERNAL_GENERAL_ENTITIES_FEATURE_ID = "http://xml.org/sax/features/external-general-entities";

    /**
     * Class name that getAuthModule loads when the environment's user console definition cannot be
     * read.
     */
    private static final String DEFAULT_AUTH_CLASS = "com.talbevel.webapp.authentication.DefaultAuthenticationModule";
    
    private static final String TEWS6_BUNDLE = "tews6";
	/**
	 * The bundle and every key below are read during static initialisation. A missing bundle or
	 * key throws MissingResourceException there, so the class itself fails to initialise.
	 */
	private static final ResourceBundle tewsBundle = ResourceBundle.getBundle(TEWS6_BUNDLE);
	private static final String PARSER_NAME = tewsBundle.getString("ParserName");
	/**
	 * new Boolean(String) yields true only for "true" in any letter case; any other text, such as
	 * "yes" or "1", gives false.
	 */
	private static final boolean NAMESPACES_FEATURE_VALUE = new Boolean(tewsBundle.getString("NameSpacesFeature")).booleanValue();
	private static final boolean VALIDATION_FEATURE_VALUE = new Boolean(tewsBundle.getString("ValidationFeature")).booleanValue();
	private static final boolean SCHEMA_VALIDATION_FEATURE_VALUE = new Boolean(tewsBundle.getString("SchemaValidationFeature")).booleanValue();
	private static final boolean SCHEMA_FULL_CHECKING_FEATURE_VALUE = new Boolean(tewsBundle.getString("SchemaFullCheckingFeature")).booleanValue();
	private static final boolean NAMESPACES_PREFIXES_FEATURE_VALUE = new Boolean(tewsBundle.getString("NamespacesPrefixesFeature")).booleanValue();
	private static final boolean EXTERNAL_PARAMETER_ENTITIES_FEATURE_VALUE = new Boolean(tewsBundle.getString("ExternalParameterEntities")).booleanValue();
	private static final boolean EXTERNAL_GENERAL_ENTITIES_FEATURE_VALUE = new Boolean(tewsBundle.getString("ExternalGeneralEntities")).booleanValue();
	
	
    // The types of schema
    final static String JAXP_SCHEMA_LANGUAGE =
            "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    final static String W3C_XML_SCHEMA =
            "http://www.w3.org/2001/XMLSchema";
    final static String JAXP_SCHEMA_SOURCE =
            "http://java.sun.com/xml/jaxp/properties/shcemaSource";

    /**
     * Shared by every instance of the servlet and keyed by environment unique name, with
     * WebServiceSettings values. Each compound get-then-put below is done while holding this
     * table's monitor.
     */
    final static Hashtable g_webServiceSettings = new Hashtable();

    final static String REQUIRE_SM_HEADERS = "require_sm_headers";

    /**
     * Set in init. isEnvEnabled checks it for null before doing a lookup.
     */
    private ImsApi m_ImsApi = null;
    /**
     * Read from the ServiceAll init parameter and passed unchanged to every TaskHandler.
     */
    private boolean m_bServiceAll = false;

    /**
     * Keyed by the environment name taken from the request path. The value is the environment when
     * its web service is enabled, or null when it is disabled. HashMap rounds 31 up to 32 buckets,
     * so with load factor 0.64 it resizes after 20 entries (32 × 0.64 = 20.48). All access goes
     * through the servlet's own monitor.
     */
    private HashMap m_EnabledIMEs = new HashMap(31,0.64f);
    
    /**
     * Looked up in init. psConnectionFactory is the same object cast to the concrete class, so
     * that doPost can ask whether SM headers must be validated with the policy server.
     */
    private IPolicyServerConnectionFactory factory = null;
    private PSConnectionFactory psConnectionFactory = null;

    /**
     * A SAX reader handles one parse at a time, so each thread builds its own reader lazily on its
     * first get and reuses it for later requests. doPost resets the content and error handlers
     * before every parse.
     */
    private final static ThreadLocal TL_SAX_PARSER =
        new ThreadLocal()
        {
            protected Object initialValue()
            {
                // Create a SAX XMLReader per thread and configure it
            	XMLReader saxParser = null;
            	
            	// The parser class named in the bundle is tried first. Any failure falls back to
            	// the platform default reader.
            	try { 
            		saxParser = XMLReaderFactory.createXMLReader(PARSER_NAME);
            	}catch(Exception cex)
            	{
            		try {
            			saxParser = XMLReaderFactory.createXMLReader();
            		}catch(SAXException se) {
            			se.printStackTrace();
            			saxParser = null;
            		}
            	}
            	
            	// Null only when neither the named reader nor the default reader could be created.
            	if ( saxParser == null ) return saxParser;
                // If any single setFeature call throws, the whole reader is dropped and null is
                // returned for this thread.
                try {
                    saxParser.setFeature(VALIDATION_FEATURE_ID, VALIDATION_FEATURE_VALUE);
                    saxParser.setFeature(NAMESPACES_FEATURE_ID, NAMESPACES_FEATURE_VALUE);
                    saxParser.setFeature(SCHEMA_VALIDATION_FEATURE_ID, SCHEMA_VALIDATION_FEATURE_VALUE);
                    saxParser.setFeature(SCHEMA_FULL_CHECKING_FEATURE_ID, SCHEMA_FULL_CHECKING_FEATURE_VALUE);
                    saxParser.setFeature(NAMESPACES_PREFIXES_FEATURE_ID, NAMESPACES_PREFIXES_FEATURE_VALUE);
                    // External entities are never resolved in incoming requests
                    saxParser.setFeature(EXTERNAL_PARAMETER_ENTITIES_FEATURE_ID, false);
                    saxParser.setFeature(EXTERNAL_GENERAL_ENTITIES_FEATURE_ID, false);
                } catch (Exception e) {
                	saxParser = null;
                }
                return saxParser;
            }
        };

    /**
     * Initializes the servlet.
     *
     * @param servletConfig ServletConfig object.
     * @throws ServletException If the servlet cannot be initialized.
     */
    public void init(ServletConfig servletConfig) throws ServletException {
        try
        {
            // super.init must run first: it stores the config that doPost and doGet later read
            // through getServletConfig and getServletName.
            super.init(servletConfig);
            // Every later lookup goes through this ImsApi, so it has to be obtained before the
            // cache loop below.
            m_ImsApi = InternalServiceAccessor.getPolicyServerService().getImsApi();

            // The listener is registered before the cache is filled, so an environment that starts
            // during the loop is still added. A second put for the same unique name simply
            // replaces the entry.
            InternalServiceAccessor.getEnvironmentService().addListener(this);

            // Cache the web service settings of all of the environments
            Enumeration e = m_ImsApi.getImsEnvironments().elements();
            while ( e.hasMoreElements() ) addToWebServiceSettingsCache((ImsEnvironment) e.nextElement());

            // "true" or "1" in any letter case turns ServiceAll on. Any other value, such as
            // "yes", and a missing parameter both leave it false.
            String sServiceAll = servletConfig.getInitParameter("ServiceAll");
            if (sServiceAll != null) {
                m_bServiceAll = (sServiceAll.equalsIgnoreCase("true") ||
                        sServiceAll.equalsIgnoreCase("1"));
                TheContainer.logDebugMessage("ServiceServlet.init, ServiceAll="+m_bServiceAll, TEWS6_BUNDLE);
            }
            
            // If this lookup fails, the error is logged and init carries on with both factory
            // fields left null.
            try {
            	factory = (IPolicyServerConnectionFactory)ServiceLocator.getInstance().lookup("alias_ps_rar");
            	psConnectionFactory = (PSConnectionFactory)factory;
            }catch(Exception ex) {
            	TheContainer.logErrorMessage("Could not instantiate policy server connection factory");
            }

        } catch (Exception e) {
            // Any other failure is wrapped in ServletException, which tells the container that the
            // servlet could not be initialised.
            e.printStackTrace();
            throw new ServletException(e);
        }
    }

    public void destroy() {

    }

    /*
       Extracts the locales from the header cookie2.

       The locales specify the languages in which the
       client can process the responses, in order of
       preference.
    */
    private String extractLocales(HttpServletRequest request)
    {
        // The method returns null whenever the header is missing, lacks the expected prefix, or
        // has nothing after it. LocaleFilter.initLocale then receives null.
        String extractedLocales = null;
        String locales = null;

        // Value of Cookie: cookie2:Accept-Language: en;us, en;gb, zh-cn
        String localesHeader = request.getHeader("cookie2"); // Cookie: cookie2

        // Example: the header "Accept-Language:en-us, en-gb" passes the prefix check.
        // substring(16) then gives "en-us, en-gb", and that is returned lowercased. The prefix
        // check is case-sensitive, so "accept-language:en" returns null.
        if (localesHeader != null && localesHeader.length() != 0)
        {
            TheContainer.logDebugMessage("Locales header is " + localesHeader);
        }
        else { return extractedLocales; } // nothing to extract

        // Example: Cookie2:Accept-Language:en;us, en;gb, 
        int length = "Accept-Language:".length();
        // Looking for Accept-Language at the start of the header cookie2
        if (localesHeader.startsWith("Accept-Language:") == false)
        {
            return extractedLocales;
        }

        try
        {
            // A header that is exactly "Accept-Language:" gives an empty string here, and the
            // length check below returns null for it.
            locales = localesHeader.substring(length);
        }
        catch (StringIndexOutOfBoundsException e)
        {
            TheContainer.logDebugMessage("Locales header did not language specified");
            return extractedLocales;
        }

        if (locales == null || locales.length() <= 0)
        {
            return extractedLocales;
        }

        extractedLocales = locales;

        TheContainer.logDebugMessage("Locales is " + extractedLocales);

        // Only the returned value is lowercased; the debug line above logs the original case.
        return extractedLocales.toLowerCase();
    }

    /**
     * Handles HTTP POST requests.
     *
     * @param request HttpServletRequest object.
     * @param response HttpServletResponse object.
     * @throws ServletException If the HTTP request cannot be handled.
     * @throws IOException If an input or output error occurs while the servlet is handling the HTTP POST request.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    	// Every branch below stores its result or fault on this wrapper, and the finally block
    	// writes it once per request, whichever branch ran.
    	Response imsResponse = new Response(response);
        // Stays false until an enabled environment is found. It is read again in the finally
        // block, so it must be declared outside the try.
        boolean removeExceptionDetails = false;

        try {            
            // Each "break handleRequest" stores a fault first and then skips all remaining steps,
            // going straight to the finally block that writes the response.
            handleRequest:
            try{                 
                String pathInfo = request.getPathInfo();
                // The search starts at index 1 to skip the leading slash. "/HR/createUser" gives
                // iSlash 3, IME "HR" and operation "createUser". "/HR" gives -1, IME "HR" and
                // operation null. "/HR/" gives an empty operation.
                int iSlash = pathInfo.indexOf("/", 1);
                String IME = null;
                String operation = null;
                if ( iSlash != -1 )
                {
                    IME  = pathInfo.substring(1, iSlash);
                    operation = pathInfo.substring(iSlash+1, pathInfo.length());
                }
                else
                {
                    IME = pathInfo.substring(1);
                }
                // Null for an unknown or disabled name. In that case nothing is stored on
                // imsResponse, and the finally block still writes it.
                ImsEnvironment env = isEnvEnabled(IME, request);
                if (env != null)
                {
                    removeExceptionDetails =
                            env.getEnvironmentSettingsProvider().getWebServiceDefinition().isRemoveExceptionDetailsEnabled();

                    // Get the web service settings
                    WebServiceSettings webSrvSettings = getWebServiceSettings(env);

                    // The whitelist comes from the cached settings, not from a fresh read, and is
                    // handed to RequestElements before the body is parsed.
                    RequestElements.addWhiteList(webSrvSettings.getWhiteList());
                    XmlHandler xmlHandler = new XmlHandler();
                    // The reader is reused on this thread. Replacing both handlers sends this
                    // parse's callbacks to this request's XmlHandler.
                    XMLReader saxParser = (XMLReader) TL_SAX_PARSER.get();
                    saxParser.setContentHandler(xmlHandler);
                    saxParser.setErrorHandler(xmlHandler);
                    ServletInputStream reqInStream = request.getInputStream();
                    // A malformed body raises SAXException, which the catch below turns into a
                    // parsing fault with code SC_MULTIPLE_CHOICES.
                    saxParser.parse(new InputSource(reqInStream));

                    /*
                       Extract the locales header from the HTTP request elements and
                       set it and the message locale of messages to localize
                    */
                    String locales = extractLocales(request);
                    LocaleFilter.initLocale(request, locales);

                    // Process header blocks
                    Vector notUnderstood = new Vector();
                    // checkHeaders collects the header nodes it does not understand. One fault is
                    // then built that lists every one of them, and the task is not run.
                    xmlHandler.checkHeaders(xmlHandler.getHeaderBlockRoot(), notUnderstood);
                    if (! notUnderstood.isEmpty()) {
                        SoapFault fault = SoapFault.makeHeaderFault(response);
                        fault.setRemoveExceptionDetails(removeExceptionDetails);
                        int i = notUnderstood.size();
                        for (int j = 0; j < i; j++) {
                            DocTreeNode node = (DocTreeNode) notUnderstood.get(j);
                            DocElement elt = node.getElement();
                            String qName = elt.getqName();
                            int colon = qName.indexOf(':');
                            // For qName "wsse:Security" with URI u this builds xmlns:wsse="u". An
                            // unprefixed qName "Security" gives xmlns="u".
                            String namespace = "xmlns" + (colon < 0 ? "" : ":" + qName.substring(0, colon)) + "=\"" + elt.getNamespaceURI() + "\"";
                            fault.addNotUnderstood(qName, namespace);
                        }
                        imsResponse.setSoapFault(fault);
                        break handleRequest;
                    }

                    // Use a single namespace unless the operation is given in the path
                    if (operation == null) {
                        imsResponse.setSingleNamespace(true);
                    } else {
                        xmlHandler.setOperation(operation);
                    }

                    String noNamespaceOnFaults = xmlHandler.getNoNamespaceOnFaults();

                    if (noNamespaceOnFaults != null && !noNamespaceOnFaults.equals("")
                            && noNamespaceOnFaults.length() > 0) {
                        boolean namespaceBoolean = false;
                        try {
                            // Boolean.valueOf gives true only for "true" in any letter case, so a
                            // value such as "yes" leaves namespaces on faults.
                            namespaceBoolean = Boolean.valueOf(noNamespaceOnFaults);
                        } catch (Exception e) {
                            // Unable to convert string to boolean, so leave
                            // as false and namespaces for faults will be
                            // used
                        }
                        if (namespaceBoolean) {
                            // Set no namespaces on faults
                            imsResponse.setNoNamespaceOnSoapFaultsHeader(namespaceBoolean);
                        }
                    }

                    // The admin identity is settled in one of three ways: the public user for the
                    // public alias, headers or the session when no id was supplied, or
                    // disambiguation of an explicit id.
                    User adminUser = null;
                    String admin_id = null;

                    String publicAlias = env.getPublicAlias();
                    // The request counts as public only when the name in the path equals the
                    // environment's public alias. An environment with public alias "pub",
                    // addressed as "/pub", is public; addressed by any other name, it is not.
                    boolean isPublic = publicAlias.equals(IME);
                	// A new authentication module instance is created by reflection for every
                	// request.
                	AuthenticationModuleBase authModule = getAuthModule(env);
                    
                    // The admin id in the body is honoured only when the settings allow it. A
                    // missing settings entry also allows it.
                    if (webSrvSettings == null || webSrvSettings.useAdminId()) {
                        admin_id = xmlHandler.getAdminId();
                    }
                    if (isPublic) {
                        // Public requests always run as the environment's public user, and that
                        // replaces any admin id taken from the body.
                        adminUser = env.getPublicUser(getMinAttributes(env));
                        admin_id = adminUser.getUniqueName();
                    }
                    else if (admin_id == null || admin_id.length() == 0) {
                        // With no id supplied, the user comes from request headers through
                        // getUser. If that finds nothing, the user cached in the session under
                        // "TEWSContext.AdminUser." plus the path name is used instead.
                        adminUser = getUser(request, IME);
                        if ( adminUser == null )
                        {
                            // request.getSession() creates a session when the request has none.
                            adminUser = (User) request.getSession().getAttribute("TEWSContext.AdminUser." + IME);
                        }
                        if ( adminUser != null )
                        {
                            admin_id = adminUser.getUniqueName();
                        }
                    }
                    else
                    {
                    	boolean notFound = false;
                        try
                        {
                        	// An unknown user and an authentication failure while resolving the id
                        	// lead to the same "webservice.notFound" fault, with code 525.
                        	adminUser = disambiguateUser(request, response, env, admin_id, authModule);
                        }
                        catch (NoSuchObjectException e)
                        {
                            notFound = true;
                        }
                        catch (FwAuthenticationException e)
                        {
                            notFound = true;
                        }
                        if ( notFound )
                        {
                            SoapFault fault = SoapFault.makeAuthFault(response, "webservice.notFound");
                            String msg = Localizer.getInstance().getLocalizedString("webservice.notFound");
                            fault.addException(new Tews6Exception(msg, 525));
                            fault.setRemoveExceptionDetails(removeExceptionDetails);
                            imsResponse.setSoapFault(fault);
                            break handleRequest;
                        }
                    }

                    // An empty id is turned into null, so the check below treats "" and a missing
                    // id the same way.
                    if ("".equals(admin_id)) {
                        admin_id = null;
                    }
                    xmlHandler.setAdminId(admin_id);
                    if (!isPublic)
                    {
                        // A non-public request that still has no admin id at this point is
                        // rejected with an authorization fault and SC_BAD_REQUEST.
                        if (admin_id == null || admin_id.isEmpty())
                        {
                            SoapFault fault = SoapFault.makeAuthFault(response);
                            String msg = Localizer.getInstance().getLocalizedString("tews6.serviceServlet.notAuthorized");
                            fault.addException(new Tews6Exception(msg, HttpServletResponse.SC_BAD_REQUEST));
                            fault.setRemoveExceptionDetails(removeExceptionDetails);
                            imsResponse.setSoapFault(fault);
                            break handleRequest;
                        }
                        // require user & pwd
                        if (webSrvSettings.requireAdminPassword()) {
                            String sessionSpec = xmlHandler.getUserSessionSpec();
                            if ( sessionSpec == null ) sessionSpec = SmContext.getSmHeader(request, "sm-serversessionspec");
                            if (sessionSpec == null || sessionSpec.isEmpty() )
                            {
                                SoapFault fault = SoapFault.makeAuthFault(response);
                                String msg = Localizer.getInstance().getLocalizedString("tews6.serviceServlet.notAuthenticated");
                                fault.addException(new Tews6Exception(msg, HttpServletResponse.SC_BAD_REQUEST));
                                fault.setRemoveExceptionDetails(removeExceptionDetails);
                                imsResponse.setSoapFault(fault);
                                break handleRequest;
                            }
                            xmlHandler.setUserSessionSpec(sessionSpec);
                            try
                            {
                            	authenticateUser(request, response, env, admin_id, sessionSpec, authModule);
                            }
                            catch(FwAuthenticationException e)
                            {
                            	// Each recognised subtype chooses its own message key and code:
                            	// must-change gives 773, disabled gives 775 and expired gives 701.
                            	// Any other FwAuthenticationException uses the notAuthenticated
                            	// key with SC_BAD_REQUEST.
                            	String errorKey = null;
                            	int errorCode = HttpServletResponse.SC_BAD_REQUEST;
                            	if ( e instanceof FwPasswordMustChangeException )
                            	{
                            		errorKey = "webservice.resetPassword";
                            		errorCode = 773 ;
                            	}
                            	else if ( e instanceof FwDisabledException )
                            	{
                            		errorKey = "webservice.accountLocked";
                            		errorCode = 775;
                            	}
                            	else if ( e instanceof FwPasswordExpiredException )
                            	{
                            		errorKey = "webservice.passwordExpired";
                            		errorCode = 701;
                            	}
                            	else
                            		errorKey = "tews6.serviceServlet.notAuthenticated";
                                SoapFault fault = SoapFault.makeAuthFault(response, errorKey);
                                String msg = Localizer.getInstance().getLocalizedString(errorKey);
                                fault.addException(new Tews6Exception(msg, errorCode));
                                fault.setRemoveExceptionDetails(removeExceptionDetails);
                                imsResponse.setSoapFault(fault);
                                break handleRequest;
                            }
                        }
                        // This runs only when the settings require SM headers (authentication type
                        // not NONE) and the connection factory is set to validate them with the
                        // policy server. Only then is a failed header check turned into a fault.
                        if (webSrvSettings != null && 
                        	webSrvSettings.requiresSmHeaders() && 
                            psConnectionFactory.getValidateSMHeadersWithPS() &&
                        	!SmContext.validateSmHeader(request,IME))
                        {
                            TheContainer.logDebugMessage("ServiceServlet.POST: Failed SM headers validation." , TEWS6_BUNDLE);
                            SoapFault fault = SoapFault.makeAuthFault(response);
                            String msg = Localizer.getInstance().getLocalizedString("tews6.serviceServlet.notAuthorized");
                            fault.addException(new Tews6Exception(msg, HttpServletResponse.SC_BAD_REQUEST));
                            fault.setRemoveExceptionDetails(removeExceptionDetails);
                            imsResponse.setSoapFault(fault);
                            break handleRequest;
                        }
                        // Once every check has passed, the id given to the handler changes from
                        // the unique name to the friendly name.
                        if ( adminUser != null )
                        {
                        	admin_id = adminUser.getFriendlyName();
                        	xmlHandler.setAdminId(admin_id);
                        }
                    }

                    // Save the admin name, connection id so it doesn't have to be re determined
                    initAdministratorContext(request, env, adminUser, xmlHandler.getConnectionId());
                    
                    ServletContext ctx = getServletConfig().getServletContext();
                    // A new TaskHandler is built for each request. It receives the ServiceAll flag
                    // and whether the request is public.
                    TaskHandler th = new TaskHandler(ctx, request, response, imsResponse,
                            m_bServiceAll, isPublic);
                    try {
                        th.handleTask(env, xmlHandler);
                        Vector errors = th.getTaskErrors();
                        // Task errors become a task fault, and success messages are still attached
                        // to the response even when errors were found.
                        if (!errors.isEmpty()) {
                            SoapFault fault = SoapFault.makeTaskFault(response);
                            fault.addTaskErrors(errors);
                            // Remove the exception details for tasks in the console apps
                            // that are not from a task validation
                            if (!isPublic && !th.isTaskValidationFailed()) {
                                fault.setRemoveExceptionDetails(removeExceptionDetails);
                            }
                            imsResponse.setSoapFault(fault);
                        }
                        Vector infoMsgs = th.getTaskSuccessMessages();
                        if (! infoMsgs.isEmpty()) imsResponse.setInfoMessages(infoMsgs);

                    } catch (Exception ie) {
                        // Non-public failures are rethrown to the outer catches, which apply
                        // removeExceptionDetails. Public failures get an unknown fault here, and
                        // setRemoveExceptionDetails is not called for it.
                        if (!isPublic) throw ie;
                        SoapFault fault = SoapFault.makeUnknownFault(response);
                        fault.addException(new Tews6Exception(ie));
                        imsResponse.setFault(fault);
                    }
                }
            } catch (NotAuthorizedException nae) {
                // These catches go from specific to general, so an authorization or authentication
                // exception gets an auth fault before the broader IMSException, Exception and
                // Throwable handlers can take it.
                SoapFault fault = SoapFault.makeAuthFault(response);
                fault.addException(new Tews6Exception(nae.getMessage(), HttpServletResponse.SC_BAD_REQUEST));
                fault.setRemoveExceptionDetails(removeExceptionDetails);
                imsResponse.setSoapFault(fault);
            } catch (FwAuthenticationException nae) {
                SoapFault fault = SoapFault.makeAuthFault(response);
                fault.addException(new Tews6Exception(nae.getMessage(), HttpServletResponse.SC_BAD_REQUEST));
                fault.setRemoveExceptionDetails(removeExceptionDetails);
                imsResponse.setSoapFault(fault);
            } catch (SAXException se) {
                TheContainer.logErrorThrowable(se);
                SoapFault fault = SoapFault.makeParsingFault(response);
                fault.addException(new Tews6Exception(se, HttpServletResponse.SC_MULTIPLE_CHOICES));
                fault.setRemoveExceptionDetails(removeExceptionDetails);
                imsResponse.setFault(fault);
            } catch (IMSException ie) {
                SoapFault fault = SoapFault.makeUnknownFault(response);
                fault.addException(new Tews6Exception(ie));
                fault.setRemoveExceptionDetails(removeExceptionDetails);
                imsResponse.setFault(fault);
            } catch (Exception e) {
                TheContainer.logErrorThrowable(e);
                SoapFault fault = SoapFault.makeUnknownFault(response);
                fault.addException(new Tews6Exception(e));
                fault.setRemoveExceptionDetails(removeExceptionDetails);
                imsResponse.setFault(fault);
            } catch (Throwable t) {
                TheContainer.logErrorThrowable(t);
                // A Throwable such as an Error is reduced to a plain Exception that carries only
                // its message, so Tews6Exception can wrap it.
                Exception eTemp = new Exception(t.getMessage());
                SoapFault fault = SoapFault.makeUnknownFault(response);
                fault.addException(new Tews6Exception(eTemp));
                fault.setRemoveExceptionDetails(removeExceptionDetails);
                imsResponse.setFault(fault);
            }
        } finally
        {
            // If writing the response fails, removeExceptionDetails decides the outcome: the cause
            // is either wrapped in the ServletException or replaced by the localized
            // receiver-error message.
            try {
                imsResponse.write();
            } catch (Exception e) {
                if (!removeExceptionDetails) { // The exception details are visible
                    throw new ServletException(e);
                } else
                {
                    // The exception details are set to be removed
                    String msg = Localizer.getInstance().getLocalizedString("tews6.soapFault.receiverError");
                    throw new ServletException(msg);
                }
            }
        }
    }

    /**
     * Handles HTTP GET requests.
     *
     * @param request HttpServletRequest object.
     * @param response HttpServletResponse object.
     * @throws ServletException If the HTTP request cannot be handled.
     * @throws IOException If an input or output error occurs while the servlet is handling the HTTP GET request.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ImsEnvironment env = null;
    	// Query parameters are decoded as UTF-8. A bare "?wsdl" still yields a pair (with a null
    	// value), so getParam finds it.
    	List<NameValuePair> parameters = URLEncodedUtils.parse(request.getQueryString(), Consts.UTF_8);
        if (getParam(parameters,WSDL_QUERY) != null) {
            try {
                // Get the IME name and generate the WSDL
                String alias =  request.getPathInfo();
                if ( alias.startsWith("/") ) alias = alias.substring(1);
                if ( alias.indexOf('/') != -1 ) alias = alias.substring(0, alias.indexOf('/'));
                // This lookup skips the enabled-environment map. WSDL availability depends only on
                // the WSDL generation flag checked next, not on whether the web service is
                // enabled.
                env = findEnvironment(alias);
                
                // When generation is off, or the name resolves to no environment, the client gets
                // 503 with a localized message.
                if ( !isWSDLGenerationEnabled(alias) )
                {
                    response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, Localizer.getInstance().getLocalizedString("tews6.serviceServlet.wsdlgenerationNotAvailable"));
                }
                else
                {
                    if ( env == null ) {
                        String msg = Localizer.getInstance().getLocalizedString("tews6.serviceServlet.serviceNotAvailable");
                        throw new ServletException(msg);
                    }
                    // The second call replaces the first, so the content type sent is "text/xml;
                    // charset=utf-8".
                    response.setContentType("text/xml");
                    response.setContentType("text/xml; charset=utf-8");
                    String url = null;
                    url = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
                    SchemaGenerator sg = null;
                    // When the query also has a "public" parameter, the schema is generated in
                    // public mode with no user name.
                    if (getParam(parameters, "public" ) != null) {
                        // No user name is used for the public WSDL
                        sg = new SchemaGenerator(null, url, env.getUniqueName(),
                                "donotcare", null, SchemaGenerator.GenerationTasksMode.PUBLIC);
                    } else {
                        sg = new SchemaGenerator(url, env.getUniqueName());
                    }
                    sg.GenerateSchema(response.getWriter());
                }
            } catch (Exception e) {
                // Details are exposed only when the environment is known and its definition does
                // not remove them. Otherwise, and also when reading that setting throws
                // SmApiException, the localized receiver-error message is thrown instead.
                TheContainer.logErrorThrowable(e);
                if (env != null) {
                    try {
                        if (!env.getEnvironmentSettingsProvider().
                                getWebServiceDefinition().isRemoveExceptionDetailsEnabled()) {
                            throw new ServletException(e);
                        }
                    } catch (SmApiException e1) {
                        // do nothing
                    }
                }
                String msg = Localizer.getInstance().getLocalizedString("tews6.soapFault.receiverError");
                throw new ServletException(msg);
            }
        } else {
            // A GET without the wsdl parameter is always refused, with a message that includes the
            // servlet name.
            String msg = Localizer.getInstance().getFormattedString("tews6.serviceServlet.noGet", new Object[] {getServletName()});
            throw new ServletException(msg);
        }
    }

    /**
     * Synchronized on the servlet instance, the same monitor that isEnvEnabled and stopEnvironment
     * use for the map.
     */
    private synchronized ImsEnvironment getEnvironment(String friendlyName) {
        return (ImsEnvironment)m_EnabledIMEs.get(friendlyName);
    }

    /**
     * A null entry in the enabled map (a disabled environment) falls back to findEnvironment, so
     * settings are still returned for disabled environments. The result is null only when no
     * environment matches the name.
     */
    private EnvironmentSettingsProvider getEnvironmentSettingsProvider(String name)
        throws SmApiException
    {
        EnvironmentSettingsProvider ret = null;
        ImsEnvironment env = getEnvironment(name);
        if ( env == null ) env = findEnvironment(name);
        if ( env != null )
        {
            ret = env.getEnvironmentSettingsProvider();
        }
        return ret;
    }

    /**
     * The name is tried first as an environment name and then as an alias. Not-found exceptions
     * become null, while other SmApiExceptions propagate to the caller.
     */
    private ImsEnvironment findEnvironment(String name)
        throws SmApiException
    {
        ImsEnvironment env = null;
        try
        {
            env = m_ImsApi.findImsEnvironment(name);
        }
        catch( NoSuchObjectException nsoe )
        {
            env = null;
        }
        
        if ( env == null )
        {
            try
            {
                env = m_ImsApi.getImsEnvironmentByAlias(name);
            }
            catch( NoSuchObjectException nsoe )
            {
                env = null;
            }
        }
            
        return env;
    }

    /**
     * Example: the first request for "HR" finds no map entry and does the lookup. It stores the
     * environment if enabled, or null if disabled. get cannot tell a stored null from a missing
     * key, so a disabled name is looked up again on every request. If the definition is null,
     * nothing is stored and null is returned.
     */
    private synchronized ImsEnvironment isEnvEnabled(String friendlyName, HttpServletRequest request)
       throws SmApiException
    {

        boolean enabled = false;
        ImsEnvironment env = null;
        if( (m_EnabledIMEs.get(friendlyName) == null ) && (m_ImsApi != null ) )
        {
            env = findEnvironment(friendlyName);
            if ( env != null )
            {
                EnvironmentSettingsProvider prov = env.getEnvironmentSettingsProvider();
                WebServiceDefinition def = prov.getWebServiceDefinition();
                if ( def != null )
                {
                    enabled = def.isEnabled();
                    m_EnabledIMEs.put(friendlyName, (enabled) ? env : null );
                }
            }
        }
        else
        {
            env = (ImsEnvironment)m_EnabledIMEs.get(friendlyName);
            enabled = (env != null);
        }
        return (enabled) ? env : null;
    }


    /**
     * Returns false when no environment matches the name; otherwise it returns the definition's
     * WSDL generation flag.
     */
    private boolean isWSDLGenerationEnabled(String name) throws SmApiException {
        boolean bRet = true;
        EnvironmentSettingsProvider settings = getEnvironmentSettingsProvider(name);

        if (settings != null) {
            WebServiceDefinition wdef = settings.getWebServiceDefinition();
            bRet = wdef.isWSDLGenerationEnabled();
        } else {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Resolves the administrator from request headers. A user cached in the session for this path
     * name is reused only when the header DN equals the DN stored with it. Otherwise lookups are
     * tried by DN, then universal id, then admin name; each SmApiException is logged and the next
     * source is tried.
     */
    private User getUser(HttpServletRequest request, String imeAlias) throws Exception {

        TheContainer.logDebugMessage("getUser for IME " + imeAlias, TEWS6_BUNDLE);
        String userDN = SmContext.getAdminDn(request);
        if (userDN == null || userDN.isEmpty()) return null;

        String userDNKey = "TEWSContext.UserCheck." + imeAlias;
        String userKey = "TEWSContext.User." + imeAlias;

        if (userDN != null && userDN.equals((String) request.getSession().getAttribute(userDNKey))) {
            // See if we have a cached user
            User user = (User) request.getSession().getAttribute(userKey);
            if (user != null) {
                return user;
            }
        }

        // We don't have an admin or we have a different administrator
        ImsEnvironment env = getEnvironment(imeAlias);

        UserProvider userProvider = env.getImsDirectory().getUserProvider();
        Enumeration attributes = getMinAttributes(env);

        User user = null;
        String lookup = userDN;
        if (user == null && lookup != null) {
            try {
                TheContainer.logDebugMessage("Lookup administrator by USERDN= (" + lookup + ")", TEWS6_BUNDLE);
                user = userProvider.findUser(lookup, attributes);
            } catch (SmApiException e) {
                TheContainer.logDebugMessage("Exception getting administrator (" + lookup + ")", TEWS6_BUNDLE);
                TheContainer.logDebugThrowable(e, TEWS6_BUNDLE);
            }
            // lookup is cleared after each attempt, so the following step reads its own source
            // instead of retrying this value.
            lookup = null;
        }
        if (user == null) {
            lookup = SmContext.getUniversalID(request);
        }
        if (user == null && lookup != null) {
            try {
                TheContainer.logDebugMessage("Lookup administrator by UNIVERSALID= (" + lookup + ")", TEWS6_BUNDLE);
                user = userProvider.findUser(lookup, getMinAttributes(env));
            } catch (SmApiException e) {
                TheContainer.logDebugMessage("Exception getting administrator (" + lookup + ")", TEWS6_BUNDLE);
                TheContainer.logDebugThrowable(e);
            }
            lookup = null;
        }

        if (user == null) {
            // Get the name
            lookup = SmContext.getAdminName(request);
        }
        if (user == null && lookup != null) {
            try {
                TheContainer.logDebugMessage("Lookup administrator by USERNAME= (" + lookup + ")", TEWS6_BUNDLE);
                user = userProvider.findUser(lookup, getMinAttributes(env));
            } catch (SmApiException e) {
                TheContainer.logDebugMessage("Exception getting administrator (" + lookup + ")", TEWS6_BUNDLE);
                TheContainer.logDebugThrowable(e);
            }
            lookup = null;
        }

        // Save the user in case there is another call
        if (userDN != null && user != null) {
            request.getSession().setAttribute(userDNKey, userDN);
            request.getSession().setAttribute(userKey, user);
        }

        if (user == null)
            TheContainer.logDebugMessage("Could not find administrator (" + userDN + ")", TEWS6_BUNDLE);

        return user;
    }

    /**
     * Add the env to the list of those that we manage the
     * WebService for.
     *
     * @param env - The env that is starting.
     */
    public void startEnvironment(ImsEnvironment env) {
        // Only the settings cache is refreshed here; the enabled-environment map is left as it is.
        addToWebServiceSettingsCache(env);
    }

    /**
     * Removes the env from the cached web service settings.
     *
     * @param env - The ImsEnvironment that is stopping.
     */
    public void stopEnvironment(ImsEnvironment env) {
        // The whole enabled map is cleared, not just this environment's entry, so every name is
        // looked up again on its next request.
        removeFromWebServiceSettingsCache(env);
        synchronized (this) { m_EnabledIMEs.clear(); }
    }

    private void initAdministratorContext(HttpServletRequest request, ImsEnvironment env, User user, String connectionID)
    {
        ConnectionUtil.initAdministratorContext(request, env, user, connectionID);
    }

    /**
     * An SmApiException while reading the definition leaves no entry, and getWebServiceSettings
     * then returns null. When this is called from getWebServiceSettings, the nested lock on the
     * same table is re-entrant.
     */
    private void addToWebServiceSettingsCache(ImsEnvironment env) {
        synchronized(g_webServiceSettings)
        {
            try {
                EnvironmentSettingsProvider envSettingsProv = env.getEnvironmentSettingsProvider();
                WebServiceDefinition def = envSettingsProv.getWebServiceDefinition();

                g_webServiceSettings.put(env.getUniqueName(),
                        new WebServiceSettings(def.useAdminId(),
                        def.requireAdminPassword(), def.getTypeOfAuthentication(), def.getWhiteList()));
            }catch(SmApiException e){}
        }
    }

    private void removeFromWebServiceSettingsCache(ImsEnvironment env) {
        synchronized(g_webServiceSettings)
        {
            g_webServiceSettings.remove(env.getUniqueName());
        }
    }

    /**
     * The miss check, the load and the re-read all happen under one lock on the table, so no other
     * thread can remove or replace the entry in between.
     */
    private WebServiceSettings getWebServiceSettings(ImsEnvironment env) {
        WebServiceSettings ret = null;
        synchronized(g_webServiceSettings)
        {
            ret = (WebServiceSettings)g_webServiceSettings.get(env.getUniqueName());
            if (ret == null) {
                addToWebServiceSettingsCache(env);
                ret = (WebServiceSettings)g_webServiceSettings.get(env.getUniqueName());
            }
        }
        return ret;
    }

    /**
     * Values are copied from the WebServiceDefinition when the entry is cached. They change only
     * when startEnvironment replaces the entry, or when it is reloaded after stopEnvironment
     * removed it.
     */
    class WebServiceSettings {
        private boolean m_bUseAdminId;
        private boolean m_bRequireAdminPassword;
        private SiteMinderAuthenticationType m_authType;
        private String m_whiteList;

        public WebServiceSettings(boolean  bUseAdminId, boolean bRequireAdminPassword, SiteMinderAuthenticationType authType, String whiteList) {
            m_bUseAdminId = bUseAdminId;
            m_authType = authType;
            m_bRequireAdminPassword = bRequireAdminPassword;
            m_whiteList = whiteList;
        }

        public boolean useAdminId() {
            return m_bUseAdminId;
        }

        public boolean requireAdminPassword() {
            return m_bRequireAdminPassword;
        }
        
        /**
         * True for every authentication type other than NONE, including a null type.
         */
        public boolean requiresSmHeaders()
        {
        	boolean bRet = false;
        	if ( m_authType != SiteMinderAuthenticationType.NONE ) bRet = true;
        	return bRet;
        }

        public String getWhiteList() {
            return m_whiteList;
        }
    }
    
    /**
     * Returns five attribute names, or seven when the directory supports organisations. Each call
     * builds a new Vector, so every findUser receives a fresh, unconsumed Enumeration.
     */
    private Enumeration getMinAttributes(ImsEnvironment env)
    	throws Exception
    {
        Vector userAttributes = new Vector();
        userAttributes.add("%USER_DN%");
        userAttributes.add("%USER_ID%");
        userAttributes.add("%FULL_NAME%");
        userAttributes.add("%EMAIL%");
        userAttributes.add("%ENABLED_STATE%");
        if (env.getImsDirectory().doesSupportOrganizations()) {
            userAttributes.add("%ORG_MEMBERSHIP%");
            userAttributes.add("%ORG_MEMBERSHIP_NAME%");
        }
        return userAttributes.elements();
    }

    /**
     * Uses the class named in the user console definition, or the default when reading it throws
     * SmApiException. The class is loaded through the thread context class loader and needs a
     * public no-argument constructor. Loading or construction failures propagate to doPost, which
     * turns them into an unknown fault.
     */
    private AuthenticationModuleBase  getAuthModule(ImsEnvironment env)
    	throws Exception
    {
        AuthenticationModuleBase authModule = null;
        String authClassName = DEFAULT_AUTH_CLASS;
        try
        {
            authClassName = env.getEnvironmentSettingsProvider().getUserConsoleDefinition().getAuthClass();
        }
        catch(SmApiException e)
        {
            TheContainer.logErrorMessage("Error trying to get Authentication Module: " + e.getMessage() + ". Using default Authentication Module.");
            authClassName = DEFAULT_AUTH_CLASS;
        }
        Class clazz = Thread.currentThread().getContextClassLoader().loadClass(authClassName);
        Constructor constructor = clazz.getConstructor();
        authModule = (AuthenticationModuleBase) constructor.newInstance();
        return authModule;
    }

    /**
     * The module receives the id as the "username" request attribute, through a wrapper built with
     * a null environment and flagged "for_tews". If the module returns null, the directory's user
     * provider resolves the id instead.
     */
    private User disambiguateUser(HttpServletRequest request, HttpServletResponse response, ImsEnvironment env, String userID, AuthenticationModuleBase authModule)
    	throws Exception
    {
        if (authModule != null)
        {
            request.setAttribute("username", userID);
            HttpRequestAuthenticationWrapper requestWrapper = new HttpRequestAuthenticationWrapper(request, null);
            requestWrapper.setAttribute("for_tews", "true");
            User user = authModule.disambiguateUser(requestWrapper, response, env);
            if ( user != null ) return user;
        }

        UserProvider up = env.getImsDirectory().getUserProvider();
        return up.disambiguateUser(userID, getMinAttributes(env), true);
    }

    /**
     * The module path resolves the user and then authenticates it, with the wrapper given the
     * environment this time. The directory path authenticates the user directly. A successful
     * check is followed by user.validate(); a failed one throws FwAuthenticationException with the
     * notAuthenticated message.
     */
    private void authenticateUser(HttpServletRequest request, HttpServletResponse response, ImsEnvironment env, String userID, String pwd, AuthenticationModuleBase authModule)
		throws Exception
    {
        boolean ret = false;
        User user = null;

        if (authModule != null)
        {
            request.setAttribute("username", userID);
            request.setAttribute("password", pwd);
            HttpRequestAuthenticationWrapper requestWrapper = new HttpRequestAuthenticationWrapper(request, env);
            requestWrapper.setAttribute("for_tews", "true");
            
            user = authModule.disambiguateUser(requestWrapper, response, env);
            if ( user != null )  ret = authModule.authenticate(requestWrapper, response, env, user);
        }
        else
        {
            UserProvider up = env.getImsDirectory().getUserProvider();
            user = up.disambiguateUser(userID, getMinAttributes(env), true);
            ret = user.authenticate(pwd);
        }
        if ( ret ) user.validate();
        else throw new FwAuthenticationException(Localizer.getInstance().getLocalizedString("tews6.serviceServlet.notAuthenticated"));
    }
    
    /**
     * A null collection, a null name or a blank name returns null. Otherwise names are compared
     * after trimming and ignoring case, and the first match wins: a pair named " WSDL " matches
     * "wsdl".
     */
    private NameValuePair getParam(Collection<NameValuePair> params, String paramName)
    {
    	if ( params == null || paramName == null || paramName.trim().isEmpty() ) return null;
    	paramName = paramName.trim();
    	for(NameValuePair pair : params)
    	{
    		if ( pair.getName() != null && pair.getName().trim().equalsIgnoreCase(paramName) ) return pair;
    	}
    	return null;
    }
}
