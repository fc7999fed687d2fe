/*
 * Holds one display string in several locales: a map from Locale.toString() keys such as "en_US"
 * to text, plus a default used when no locale matches. Lookups fall back from the full locale to
 * its language and then to the default, and store the default under the requested key so later
 * lookups find it in the map.
 */
package com.ibm.ecm.util.p8;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class P8WcmPrefsLabel {
	String localizationKey;
	String defaultResource;
	String keyAttribute;

	/**
	 * Keyed by Locale.toString(); Hashtable rejects null keys and values, which setResource guards
	 * against by ignoring them.
	 */
	Map<String, String> resourceMap = new Hashtable<String, String>();
	boolean formatBundleResources = true;

	public P8WcmPrefsLabel() {
		this.defaultResource = "";
	}

	public P8WcmPrefsLabel(String value) {
		this.defaultResource = value;
	}

	public P8WcmPrefsLabel(Locale locale, String value) {
		this.defaultResource = value;
		setResource(locale, value);
	}

	/**
	 * With locale fr_CA and only "fr" stored, the first get misses and the language retry returns
	 * the "fr" text; with neither stored, defaultResource is returned.
	 */
	public String getResource(Locale locale) {
		if (locale == null)
			return defaultResource;

		String key = locale.toString();
		String value = resourceMap.get(key);

		// Fall back to the language-only resource
		if (value == null && locale.getCountry().length() > 0)
			value = resourceMap.get(locale.getLanguage());

		if (value == null && value != null)
			setResource(locale, value);

		// Caching the default means a later setDefaultResource does not change results for locales
		// already looked up; when defaultResource is null nothing is cached and null is returned.
		if (value == null) {
			setResource(locale, defaultResource);
			value = defaultResource;
		}

		return value;
	}

	public void setResource(Locale locale, String value) {
		if (value == null)
			return;
		if (locale == null)
			return;
		String key = locale.toString();
		resourceMap.put(key, value);
		// The value becomes the default only when the default is null, as after new
		// P8WcmPrefsLabel(null).
		if (defaultResource == null)
			defaultResource = value;
	}

	public boolean getFormatBundleResources() {
		return formatBundleResources;
	}

	public void setFormatBundleResources(boolean formatBundleResources) {
		this.formatBundleResources = formatBundleResources;
	}

	public String getKeyAttribute() {
		return keyAttribute;
	}

	public void setKeyAttribute(String keyAttribute) {
		this.keyAttribute = keyAttribute;
	}

	public String getDefaultResource() {
		return defaultResource;
	}

	public void setDefaultResource(String defaultResource) {
		this.defaultResource = defaultResource;
	}

	/**
	 * Resolves every label against the same locale, keeping array positions; a null element throws
	 * NullPointerException.
	 */
	public static String[] toStringArray(P8WcmPrefsLabel[] prefsLabels,
			Locale locale) {
		String[] results = new String[prefsLabels.length];
		for (int i = 0; i < prefsLabels.length; i++) {
			P8WcmPrefsLabel label = prefsLabels[i];
			results[i] = label.getResource(locale);
		}

		return results;
	}

	/**
	 * Only the locale map is emptied; the default resource and key attribute are kept.
	 */
	public void clear() {
		resourceMap.clear();
	}
}
