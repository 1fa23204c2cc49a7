/*
 * Shares one Localizer per pair of locale and bundle name, and loads that pair's bundle on the
 * first lookup. getInstance fills a null locale from the calling thread's locale and a null bundle
 * name with the default, then caches the instance in a concurrent map. Each string method goes
 * through lookup, which returns null for a null key, a missing key or a bundle that failed to
 * load; the public methods differ only in what they give back for that null.
 */
package com.talbevel.idmutils;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Locale-sensitive strings of a resource bundle. A key that the bundle lacks comes back as
 * "???key???" from getLocalizedString and getFormattedString, and as the key itself from
 * getConditionallyLocalizedString.
 */
public class Localizer implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(Localizer.class);
    private static final String DEFAULT_BUNDLE_NAME = "resourceBundles.IMSResources";
    /**
     * Keyed by "locale:bundleName". Nothing in this class removes entries, so an instance, once
     * made, is shared for as long as the class is loaded.
     */
    private static final ConcurrentHashMap<String, Localizer> s_localizers = new ConcurrentHashMap<String, Localizer>();
    /**
     * A thread keeps the locale set here until setThreadLocale(null) or removeThreadLocale clears
     * it.
     */
    private static final ThreadLocal<Locale> s_threadLocale = new ThreadLocal<Locale>();

    private final Locale m_locale;
    private final String m_bundleName;
    /**
     * Transient, so a deserialized instance starts with no bundle and m_loaded false, and it loads
     * the bundle again on its next lookup.
     */
    private transient ResourceBundle m_bundle;
    private transient boolean m_loaded;

    private Localizer(Locale locale, String bundleName)
    {
        m_locale = locale;
        m_bundleName = bundleName;
    }

    public static Localizer getInstance()
    {
        return getInstance(null, null);
    }

    public static Localizer getInstance(String bundleName)
    {
        return getInstance(null, bundleName);
    }

    public static Localizer getInstance(Locale locale)
    {
        return getInstance(locale, null);
    }

    /**
     * A null locale is the calling thread's locale, a null bundle name the default bundle.
     */
    public static Localizer getInstance(Locale locale, String bundleName)
    {
        if (locale == null) locale = getThreadLocale();
        if (bundleName == null) bundleName = DEFAULT_BUNDLE_NAME;
        // For Locale.GERMANY and the default bundle, the key is
        // "de_DE:resourceBundles.IMSResources".
        String key = locale + ":" + bundleName;
        Localizer localizer = s_localizers.get(key);
        if (localizer == null)
        {
            localizer = new Localizer(locale, bundleName);
            // When two threads race on the same key, both end up with the instance that reached
            // the map first, and the other one is dropped.
            Localizer known = s_localizers.putIfAbsent(key, localizer);
            if (known != null) localizer = known;
        }
        return localizer;
    }

    public static String getDefaultBundleName()
    {
        return DEFAULT_BUNDLE_NAME;
    }

    public static void setThreadLocale(Locale locale)
    {
        if (locale == null) s_threadLocale.remove();
        else s_threadLocale.set(locale);
    }

    public static void removeThreadLocale()
    {
        s_threadLocale.remove();
    }

    /**
     * The locale set for the calling thread, else the default locale.
     */
    public static Locale getThreadLocale()
    {
        Locale locale = s_threadLocale.get();
        return locale != null ? locale : Locale.getDefault();
    }

    private synchronized ResourceBundle getBundle()
    {
        if (!m_loaded)
        {
            // Set before the attempt, so a missing bundle is logged once and not retried; every
            // later lookup then sees a null bundle. Because the method is synchronized, concurrent
            // first calls load the bundle only once.
            m_loaded = true;
            try
            {
                m_bundle = ResourceBundle.getBundle(m_bundleName, m_locale, Localizer.class.getClassLoader());
            }
            catch (MissingResourceException e)
            {
                logger.warn("Resource bundle " + m_bundleName + " not found for locale " + m_locale);
            }
        }
        return m_bundle;
    }

    private String lookup(String property)
    {
        ResourceBundle bundle = getBundle();
        // The containsKey check comes first because getString throws MissingResourceException for
        // an absent key; containsKey also searches the parent bundles.
        if (property == null || bundle == null || !bundle.containsKey(property)) return null;
        return bundle.getString(property);
    }

    public String getLocalizedString(String property)
    {
        String value = lookup(property);
        if (value == null)
        {
            logger.debug("Key " + property + " not found in " + m_bundleName);
            return "???" + property + "???";
        }
        return value;
    }

    /**
     * The localized pattern with its {0}, {1}, ... replaced by messageArgs.
     */
    public String getFormattedString(String property, Object[] messageArgs)
    {
        String pattern = lookup(property);
        if (pattern == null) return "???" + property + "???";
        // A null argument array counts as no arguments. MessageFormat then leaves a placeholder
        // such as "{0}" in the text unchanged.
        return new MessageFormat(pattern, m_locale).format(messageArgs == null ? new Object[0] : messageArgs);
    }

    public String getConditionallyLocalizedString(String property)
    {
        String value = lookup(property);
        return value != null ? value : property;
    }

    public boolean isConditionallyLocalizedString(String property)
    {
        return lookup(property) != null;
    }

    /**
     * Replaces every "${key}" of the text with the key's localized string; unknown keys stay.
     */
    public String localizeAll(CharSequence s)
    {
        if (s == null) return null;
        StringBuilder result = new StringBuilder(s.length());
        String text = s.toString();
        int pos = 0;
        int start;
        while ((start = text.indexOf("${", pos)) >= 0)
        {
            // The search starts after "${", so an empty key "${}" is looked up as "".
            int end = text.indexOf('}', start + 2);
            // An unclosed "${" ends the scan, and the rest of the text from pos onward is copied
            // unchanged after the loop.
            if (end < 0) break;
            String value = lookup(text.substring(start + 2, end));
            // With user = "Ann" in the bundle, "Hi ${user}!" becomes "Hi Ann!"; if the key is
            // absent, the whole "${user}" is kept.
            result.append(text, pos, start).append(value != null ? value : text.substring(start, end + 1));
            pos = end + 1;
        }
        return result.append(text.substring(pos)).toString();
    }

    public String getLanguageCode(Locale locale)
    {
        return locale.getLanguage();
    }

    public Locale getLocale()
    {
        return m_locale;
    }

    public String getBundleName()
    {
        return m_bundleName;
    }
}
