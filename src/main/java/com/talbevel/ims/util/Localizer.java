package com.talbevel.ims.util;

import com.talbevel.ims.exception.IMSException;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Locale;

/**
 *The Localizer class provides locale-sentive
 *error/message strings from a properties file.
 */
public class Localizer implements java.io.Serializable {
	private static final long serialVersionUID = 1699129639536430363L;
	/**
	 * Wrappers cached by "locale:bundleName". Entries are never removed, so each pair keeps one
	 * instance for the life of the class.
	 */
	private static Hashtable allLocalizers = new Hashtable();
	private com.talbevel.idmutils.Localizer localizer;

	/**
	 * Returns an instance of a Localizer using the default locale and default
	 * name of the policy server bundle
	 * 
	 */
	public static Localizer getInstance() {
		// Both null, so the locale comes from the calling thread and the bundle is the default
		// one.
		return getInstance(null, null);
	}

	/**
	 * Returns an instance of a Localizer using the default locale
	 * 
	 * @param bundleName The name of the ResourceBundle
	 */
	public static Localizer getInstance(String bundleName) {
		return getInstance(null, bundleName);
	}

	/**
	 * Returns an instance of a Localizer using the given locale and default
	 * name of the policy server bundle
	 * 
	 * @param locale The locale
	 */
	public static Localizer getInstance(Locale locale) {
		return getInstance(locale, null);
	}

	/**
	 * Returns an instance of a Localizer using the given locale and
	 * ResourceBundle name
	 * 
	 * @param locale The locale
	 * @param bundleName The name of the ResourceBundle
	 */
	public static Localizer getInstance(Locale locale, String bundleName) {
		// A null locale falls back to the calling thread's locale, so the same call can return
		// different instances on different threads.
		if (locale == null)
			locale = com.talbevel.idmutils.Localizer.getThreadLocale();
		if (bundleName == null)
			bundleName = com.talbevel.idmutils.Localizer.getDefaultBundleName();

		// For example, locale fr_FR with bundle "Messages" gives the key "fr_FR:Messages".
		String localizerKey = locale.toString() + ":" + bundleName;
		// This lookup runs outside the class lock; Hashtable synchronizes each get and put itself.
		Localizer localizer = (Localizer) allLocalizers.get(localizerKey);
		if (localizer != null)
			return localizer;

		// Creation and insertion run under the class lock.
		synchronized (Localizer.class) {
			localizer = (Localizer) allLocalizers.get(localizerKey);
			if (localizer == null) {
				localizer = new Localizer(com.talbevel.idmutils.Localizer
						.getInstance(locale, bundleName));
				allLocalizers.put(localizerKey, localizer);
			}
		}

		return localizer;
	}

	/**
	 * Private so that instances come only through getInstance and its cache.
	 */
	private Localizer(com.talbevel.idmutils.Localizer localizer) {
		this.localizer = localizer;
	}

	/**
	 * Returns a locale-sensitive string
	 * 
	 * @param property The key
	 * 
	 * @exception com.talbevel.ims.exception.IMSException If this entry is not
	 *                found, then it throws an exception and logs a warning
	 */
	public String getLocalizedString(String property) throws IMSException {
		return localizer.getLocalizedString(property);
	}

	/**
	 * Returns a locale-sensitive string in which the '{0}' items have been
	 * replaced by the contents of the given Object argument array
	 * 
	 * @param property
	 *            The key
	 */
	public String getFormattedString(String property, Object[] messageArgs)
			throws IMSException {
		return localizer.getFormattedString(property, messageArgs);
	}

	/**
	 * If the key doesn't exist in the properties file, then it returns the key;
	 * otherwise, it returns the string localized for the current locale
	 * 
	 * @param property The key
	 * 
	 * @exception com.talbevel.ims.exception.IMSException If this entry is not
	 *                found, then it throws an exception and logs a warning
	 */
	public String getConditionallyLocalizedString(String property)
			throws IMSException {
		return localizer.getConditionallyLocalizedString(property);
	}

	/**
	 * Return true if the key is present in the properties file
	 * 
	 * @param property The key
	 */
	public boolean isConditionallyLocalizedString(String property) {
		return localizer.isConditionallyLocalizedString(property);
	}

	/**
	 * Returns a locale object
	 */
	public Locale getLocale() {
		return localizer.getLocale();
	}

	/**
	 * Returns a ResourceBundle name for this localizer
	 */
	public String getBundleName() {
		return localizer.getBundleName();
	}

	/**
	 * Returns the default ResourceBundle name for this localizer
	 */
	public static String getDefaultBundleName() {
		return com.talbevel.idmutils.Localizer.getDefaultBundleName();
	}

	/**
	 * Returns the default ResourceBundle name for this localizer
	 */
	public static String getBaseName() {
		// Returns exactly what getDefaultBundleName returns.
		return com.talbevel.idmutils.Localizer.getDefaultBundleName();
	}

	/**
	 * Sets the locale for the current thread.
	 * 
	 * Tthe Localizer.getInstance() method is optimized for multi-threaded
	 * applications, such as web applications. Also, in general, an Localizer
	 * should not be stored in a session, because there may be different thread
	 * locales in the same session. If the locale is set to null, then it
	 * removes the current locale set for the calling thread.
	 * 
	 * @param locale The locale
	 */
	public static void setThreadLocale(Locale locale) {
		com.talbevel.idmutils.Localizer.setThreadLocale(locale);
	}

	/**
	 * Removes the locale set for the current thread
	 */
	public static void removeThreadLocale() {
		com.talbevel.idmutils.Localizer.removeThreadLocale();
	}

	/**
	 * Gets the locale for the current thread
	 */
	@SuppressWarnings("static-access")
	public static Locale getThreadLocale() {
		return com.talbevel.idmutils.Localizer.getThreadLocale();
	}

	/**
	 * replace the serialized object with a Localizer instance for that locale
	 * 
	 * @return The Localizer object
	 * @throws ObjectStreamException
	 */
	private Object readResolve() throws ObjectStreamException {
		// Swaps a deserialized copy for the cached instance with the same locale and bundle. This
		// keeps one object per key, and the static cache itself is never serialized.
		return getInstance(this.getLocale(), this.getBundleName());
	}

	public final String localizeAll(CharSequence s) {
		return localizer.localizeAll(s);
	}

	public String getLanguageCode(Locale locale){
		return localizer.getLanguageCode(locale);
	}

}
