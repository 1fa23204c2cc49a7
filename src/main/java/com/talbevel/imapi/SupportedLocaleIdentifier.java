package com.talbevel.imapi;

import java.util.List;

/**
 * Defines an interface that Plugins can implement to return a list of support locales that that plugin has translated.
 * This will allow Identity Manager to validate that the locale specified on the language page are truly available.
 */
public interface SupportedLocaleIdentifier {

    /**
	 * Gets the list of supported locales for this classification type.
	 * @return List of java.util.Locale objects that are supported.
	 */
	List getSupportedLocales();
}
