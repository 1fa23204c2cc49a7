package com.talbevel.ims.tews6;

import com.talbevel.idmutils.Localizer;
import com.talbevel.imapi.SupportedLocaleIdentifier;
import com.talbevel.ims.plugin.SupportedLocaleIdentifierPlugin;
import com.talbevel.ims.util.I18N;
import com.talbevel.llsdk6.imsimpl.ImsApiFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Picks the UI locale for a request and caches it, along with the map of offered locales, in the
 * HTTP session under keys scoped by the first URI path segment.
 */
public class LocaleFilter
{
    
    /**
     * Both keys get the environment alias appended, so each application path keeps its own locale
     * in a shared session.
     */
    private static final String MATCHED_LOCALE_KEY = "LocaleFilter.locale.";
    private static final String SUPPORTED_LOCALES_KEY = "LocaleFilter.locales.";
    
    public static final String HEADER_LANGUAGE = "Accept-Language";
    public static final String HEADER_IMLANGUAGE = "imlanguage";
    
    public static final String PARAM_IMLANGUAGE_ID = "language.id";
    public static final String PARAM_ENCODING = "encoding";
    public static final String DEFAULT_ENCODING = "UTF-8";
    
    private static volatile List<SupportedLocaleIdentifier> localeIdentifiers = null;
    
    private static Logger logger = Logger.getLogger("ims.ui.LocaleFilter");

    private static Collection<Locale> availableLocales = null;

    static {
    	// Only languages that are keys in resourceBundles.languages and also have a default bundle
    	// in exactly that language are offered; an exception stops the scan but keeps locales
    	// already added.
    	availableLocales = new java.util.Vector<Locale>();
    	try 	{
    		ResourceBundle languages = ResourceBundle.getBundle("resourceBundles.languages");
    		if (languages != null)
    		{
    			Enumeration langenum = languages.getKeys();
    			while(langenum.hasMoreElements()) {
    				String key = (String)langenum.nextElement();
    				// Keys are taken as language codes only, so the collected locales carry no
    				// country.
    				Locale locale = new Locale(key);
    				if (getBundleNoFallback(locale)!=null) {
    					availableLocales.add(locale);
    				}
    			}
    		}
    	} catch (Exception e) {
    		// don't log any error here; keep whatever was collected so far
    	}
    }
    
    /**
     * Initialize the "current locale" based on the request.
     * Check to see if the current request specifies a new 
     * supported locale; if not, determine the current locale 
     * from the user's browser.
     * 
     * @param request HttpServletRequest
     */
    public static void initLocale(ServletRequest request, String locales)
    {        
        // An explicit language parameter or a supplied locale list drops the cached match and
        // option map, so determineLocale recomputes them instead of returning the session value.
        if(request.getParameter(LocaleFilter.PARAM_IMLANGUAGE_ID) != null || locales != null)
        {
            clearLocale((HttpServletRequest) request);
        }
        
        Locale locale = determineLocale((HttpServletRequest)request, locales);
        request.setAttribute("locale", locale);
        // The request attribute and the thread locale receive the same value for code handling
        // this request.
        Localizer.setThreadLocale(locale);
    }
    
    /**
     * Retrieve the best matching locale for this user session.
     * 
     * @param request HttpServletRequest 
     * @return best matching locale
     */
    public static Locale getMatchedLocale(HttpServletRequest request)
    {
        // Returns null until determineLocale has stored a match for this path's environment alias.
        HttpSession session = request.getSession(true);
        
        return (Locale)session.getAttribute(getMatchedLocaleSessionKey(request));
    }
    
    /**
     * Convenience class for sorting components' locales based on their
     * quality parameters.
     *
     */
    protected static class LocaleQuality implements Comparable
	{
	    protected float m_quality = 1.0f;
	    protected String m_localePart = null;
	    protected Locale m_locale = null;
	    
	    public LocaleQuality(String locale)
	    {
	        m_localePart = (locale != null) ? locale : "";
	        
	        // "en-US;q=0.8" splits into part "en-US" and quality 0.8; with no ";q=" or an
	        // unparseable quality the weight stays 1.0.
	        int sep = m_localePart.indexOf(";q=");
	        if(sep != -1)
	        {
	            String qualityPart = m_localePart.substring(sep + 3);
	            m_localePart = m_localePart.substring(0, sep);
	            try
	            {
	                m_quality = Float.parseFloat(qualityPart);
	            }
	            catch(NumberFormatException e)
	            {
	                // keep the default quality
	            }
	        }
	    }
	    
		public int compareTo(Object o) 
		{
		    if(o instanceof LocaleQuality)
		    {
		        LocaleQuality lq = (LocaleQuality)o;
		        // Higher quality sorts first, so "fr;q=0.5,de" tries de before fr; equal weights
		        // compare as 0 and Arrays.sort keeps them in list order.
		        float dif = m_quality - lq.m_quality;
		        if(dif < 0)
		            return 1;
		        else if(dif > 0)
		            return -1;
		        else
		            return 0;		        
		    }
		    
		    throw new ClassCastException("cannot compare " + this + " to " + o);
		}	
		
		public Locale getLocale()
		{
		    if(m_locale == null)
		    {
		        String language = m_localePart;
		        String country = "";
		        
		        // "en-US" gives language "en" and country "US"; the locale is built once and
		        // reused.
		        int sep = language.indexOf('-');
		        if(sep != -1)
		        {
		            country = language.substring(sep + 1);
		            language = language.substring(0, sep);
		        }
		        
		        m_locale = new Locale(language, country);
		    }
		    
		    return m_locale;
		}
	}
    
    /**
     * Clear the content of this user session's "locale" 
     * attribute.  This will force the servlet container
     * to determine the locale based on the user's browser
     * or based on a new supported locale specified as part
     * of the client request URI.
     * 
     * @param request HttpServletRequest
     */
    private static void clearLocale(HttpServletRequest request)
    {
        HttpSession session = request.getSession(true);
        
        // Removing the option map as well makes getSupportedLocaleOptions rebuild it on next use.
        session.removeAttribute(getMatchedLocaleSessionKey(request));  
        session.removeAttribute(getSupportedLocalesSessionKey(request));  
    }
    
    /**
     * Determine the closest supported locale, based on the "accept language"
     * received from the client request. Additionally, store 
     * this best matching locale for the current user session.
     * 
     * @param request HttpServletRequest
     * @param localesString comma or space separated list of locales
     * @return locale
     */
    private static Locale determineLocale(HttpServletRequest request, String localesString)
    {
        ResourceBundle rb = null;
        Locale locale = null;

        HttpSession session = request.getSession(true);

        // First check to see if we have already stored the user's
        // locale in their session.  If so, retrieve it here. 
        Locale sessionLocale = (Locale)session.getAttribute(getMatchedLocaleSessionKey(request));
        // A cached match wins over header, parameter and locale list until clearLocale runs.
        if (sessionLocale != null) {
        	return sessionLocale;
        }

        // If this user session does not already have a locale,
        // determine which of the locales that have a supported 
        // resource bundle the best matches the user's first
        // language preference.
        
        Collection<Locale> supportedLocales = getSupportedLocales(request);
        boolean localeSupported = false;

        // Language information comes from a header in the request or,
        // failing that, from a form parameter.
		String userLang = request.getHeader(HEADER_IMLANGUAGE);
		if (userLang == null) {
			userLang = request.getParameter(PARAM_IMLANGUAGE_ID);
		}

		if (userLang != null) {
			// If we got a specific language from the user then that takes
			// precedence over the browser's setting.
			userLang = I18N.unWrapRFCString(userLang);
			LocaleQuality lq = new LocaleQuality(userLang);
			// Only a bundle in exactly the requested language counts; the check against supported
			// locales compares language only, ignoring country.
			rb = getBundleNoFallback(lq.getLocale());
			if (rb != null) {
				locale = lq.getLocale();
				// Also make sure the user's language is supported. Some
				// interfaces have only selected a few locales.
				Iterator<Locale> slocales = supportedLocales.iterator();
				while (slocales.hasNext()) {
					Locale supportedLocale = slocales.next();
					if (locale.getLanguage().equals(supportedLocale.getLanguage())) {
						localeSupported = true;
						break;
					}
				}
				// An explicit language that is not supported falls through to the application
				// default, not to the locale list.
				if (!localeSupported) {
					locale = null;
					rb = null;
				}
			} else {
				locale = null;
			}
		} else {
			// No form parameter and no header. Use the user's browser preferred
			// setting if specified
			String locales = localesString;
			if (locales != null) {
				// Tokens split on commas and spaces; an empty string yields no candidates and
				// leads to the default.
				StringTokenizer tokens = new StringTokenizer(locales, ", ");
				LocaleQuality[] availLocales = new LocaleQuality[tokens.countTokens()];
				for (int i = 0; i < availLocales.length; ++i) {
					availLocales[i] = new LocaleQuality(tokens.nextToken());
				}
				// Candidates are tried in descending quality; the first with an exact-language
				// bundle whose language is supported wins.
				Arrays.sort(availLocales);
				for (int i = 0; i < availLocales.length; ++i) {
					locale = availLocales[i].getLocale();
					rb = getBundleNoFallback(locale);
					if (rb != null) {
						// Also make sure the user's language is supported. Some
						// interfaces have only selected a few locales.
						Iterator<Locale> slocales = supportedLocales.iterator();
						while (slocales.hasNext()) {
							Locale supportedLocale = slocales.next();
							if (locale.getLanguage().equals(supportedLocale.getLanguage())) {
								localeSupported = true;
								break;
							}
						}
						if (localeSupported) {
							break;
						}
						locale = null;
						rb = null;
					} else {
						locale = null;
					}
				}
			}
		}

		// If the user's setting didn't match anything then use the application
		// default
		if (locale == null) {
			rb = getBundle(Locale.getDefault());
			locale = rb.getLocale();
		}

		// Set the selected locale for this session and return it.
        session.setAttribute(getMatchedLocaleSessionKey(request), locale);
        
        logger.debug("best match is "+locale.getDisplayName());
        return locale;
    }
    
    private static ResourceBundle getBundle(Locale loc)
    {
        String bundleName = Localizer.getDefaultBundleName();
        try
        {
            ResourceBundle bundle = ResourceBundle.getBundle(bundleName, loc);
    
            // if the queried locale was not matched (and we had to 
            // fall to the default bundle), use the English bundle instead
            if("".equals(bundle.getLocale().getLanguage()))
            {
                bundle = ResourceBundle.getBundle(bundleName, Locale.ENGLISH);
            }
            
            return bundle;
        }
        catch(MissingResourceException e)
        {
            // Null means no bundle with that name exists; callers treat it as no match.
            return null;
        }
    }
    
    /**
     * Get a bundle that only matches exactly.
     * 
     * @param loc
     * @return 
     */
    private static ResourceBundle getBundleNoFallback(Locale loc)
    {
        ResourceBundle bundle = getBundle(loc);
        if (bundle != null) {
        	// Country is ignored: a request for fr-CA accepts a bundle whose locale is plain fr.
        	if (bundle.getLocale().getLanguage().equals(loc.getLanguage())) {
        		return bundle;
        	}
        }
        return null;
    }

    private static String getMatchedLocaleSessionKey(HttpServletRequest request)
    {
        String env = getEnvAlias(request);
        return MATCHED_LOCALE_KEY + env;
    }
    private static String getSupportedLocalesSessionKey(HttpServletRequest request)
    {
        String env = getEnvAlias(request);
        return SUPPORTED_LOCALES_KEY + env;
    }

    private static String getEnvAlias(HttpServletRequest request)
    {
        // "/idm/ui/page" yields alias "idm"; a URI with no non-empty segment yields "none".
        String requestPath = request.getRequestURI();
        StringTokenizer pathTokenizer = new StringTokenizer(requestPath, "/");
        
        // Assume that the first url element is a specified alias for the current environment:
        String env = "none";
        if (pathTokenizer.hasMoreTokens())
        {
            env =  pathTokenizer.nextToken();
        }
        return env;
    }
    
    private static List<SupportedLocaleIdentifier> getSupportedLocaleIdentifiers()
    {
        // Identifiers are created once from the SupportedLocaleIdentifier plugins; a plugin that
        // fails to instantiate is logged and skipped.
        if (localeIdentifiers == null)
        {
            synchronized(LocaleFilter.class)
            {
                if (localeIdentifiers == null)
                {
                    // create identifiers
                    List<SupportedLocaleIdentifier> identifiers = new Vector<SupportedLocaleIdentifier>();
                    List localePlugins = ImsApiFactory.getPluginManager().getPlugins(SupportedLocaleIdentifier.class.getSimpleName());
                    Iterator iter = localePlugins.iterator();
                    while (iter.hasNext())
                    {
                        SupportedLocaleIdentifierPlugin localeIdentifierPlugin = (SupportedLocaleIdentifierPlugin)iter.next();
                        try
                        {
                            SupportedLocaleIdentifier localeIdentifier = (SupportedLocaleIdentifier) localeIdentifierPlugin.getSupportedLocaleIdentifierClass().newInstance();
                            identifiers.add(localeIdentifier);
                        }
                        catch (Exception e) {
                            logger.error("LocaleFilter: exception instantiating SupportedLocaleIdentifier",e);
                        }
                    }
                    localeIdentifiers = identifiers;
                }
            }
        }
        
        return localeIdentifiers;
    }
    
    private static Collection<Locale> getSupportedLocales()
    {
        Collection<Locale> supportedLocales = new Vector<Locale>();
        
        Iterator<SupportedLocaleIdentifier> i = getSupportedLocaleIdentifiers().iterator();
        while (i.hasNext())
        {
            SupportedLocaleIdentifier localeIdentifier = i.next();
            // Locales from all identifiers are concatenated; duplicates are kept and do not affect
            // the language comparisons that use them.
            supportedLocales.addAll(localeIdentifier.getSupportedLocales());
        }
        
        return supportedLocales;
    }
    
    public static Collection<Locale> getAvailableLocales(HttpServletRequest request)
    {
    	// The request is not used; every caller gets the same static collection built at class
    	// load.
    	return availableLocales;
    }


    /**
     * Return a collection of supported locales appropriate to a given request.
     * @param request
     * @return 
     */
    public static Collection<Locale> getSupportedLocales(HttpServletRequest request)
    {  
    	return getSupportedLocaleOptions(request).values();
    }

	/**
	 * Return a map of supported locales keyed by their display language,
	 * appropriate for a given request. The map is cached in the session.
	 * @param request
	 * @return
	 */
	public static Map<String, Locale> getSupportedLocaleOptions(HttpServletRequest request) {
		HttpSession session = request.getSession(true);
        // Cached per session and alias; clearLocale removes it.
        Map<String, Locale> locales = (Map<String, Locale>) session.getAttribute(getSupportedLocalesSessionKey(request));
        if (locales == null) {
			locales = new TreeMap<String, Locale>();
			Locale locale = null;
			Collection<Locale> availableLocales = getAvailableLocales(request);
			Collection<Locale> supportedLocales = getSupportedLocales();
			for (Locale value : availableLocales) {
				locale = value;
				boolean localeSupported = false;
				// With no identifiers, or none reporting locales, every available locale is
				// offered.
				if (supportedLocales.isEmpty()) {
					localeSupported = true;
				} else {
					for (Locale slocale : supportedLocales) {
						if (slocale.getLanguage().equals(locale.getLanguage())) {
							localeSupported = true;
						}
					}
				}
				if (localeSupported) {
					// Keyed and sorted by display name; two locales with the same display name
					// keep only the later one.
					locales.put(getLocaleDisplayLanguage(request, locale), locale);
				}
			}
			session.setAttribute(getSupportedLocalesSessionKey(request), locales);
        }

		return locales;
	}

	public static String getLocaleDisplayLanguage(HttpServletRequest request, Locale locale) {
		String displayLanguage = null;
        // The name comes from resourceBundles.languages by language code; a missing key leaves it
        // null, and the JDK display language in the default display locale is used.
        ResourceBundle languages = ResourceBundle.getBundle("resourceBundles.languages");
		if (languages != null)
		{
			try {
				displayLanguage = languages.getString(locale.getLanguage());
            } catch (Exception e) {}
		}
		if (displayLanguage == null) {
			displayLanguage = locale.getDisplayLanguage();
		}
		return displayLanguage;
	}

}
