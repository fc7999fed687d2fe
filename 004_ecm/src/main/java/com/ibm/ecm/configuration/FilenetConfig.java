/*
 * Keeps the settings for one repository connection as typed properties stored as strings in the
 * inherited property store. A fixed table of default values is installed just before the inherited
 * load runs. getDataType tells the base class how to treat each key: Boolean, Integer or plain
 * String. The getters turn stored text back into boolean, int or String, and the setters write
 * text back under the same key names.
 */
package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
 * Filenet Content Manager configuration class.
 *
 */
public class FilenetConfig extends ConfigurationObject implements Serializable {
	private static final long serialVersionUID = -1353180654711486472L;
	// Property names
	private static final String P8_DOWNLOAD_CACHE_ENABLE = "p8DlCacheEnable";
	/**
	 * Key names below are the exact strings used in the stored configuration, so renaming one
	 * orphans any value already saved under the old name.
	 */
	private static final String P8_DOWNLOAD_CACHE_FOLDER = "p8DlCacheFolder";
	private static final String P8_DOWNLOAD_CACHE_URL = "p8DlCacheUrl";
	private static final String P8_DOWNLOAD_CACHE_MAX_FILES = "p8DlCacheMaxFiles";
	private static final String P8_DOWNLOAD_CACHE_MAX_SIZE = "p8DlCacheMaxSize";
	private static final String P8_DOWNLOAD_CACHE_CLEANUP_DURATION = "p8DlCacheCleanupDuration";
	private static final String P8_DOWNLOAD_CACHE_CLEANUP_MIN = "p8DlCacheCleanupMin";
	private static final String P8_DOWNLOAD_CACHE_MIN_LIFETIME = "p8DlCacheMinLifetime";
	private static final String P8_DOWNLOAD_CACHE_SIZE_THRESHOLD = "p8DlCacheSizeThreshold";
	private static final String P8_DOWNLOAD_CACHE_GUARD_HEADER = "p8DlCacheGuardHeader";
	private static final String P8_HIDE_EMAIL_ADDRESSES = "p8HideEmailAddresses";
	private static final String P8_MASK_USER_IDS = "p8MaskUserIds";
	private static final String P8_SOFT_DELETE = "p8SoftDelete";
	private static final String P8_DOWNLOAD_URL = "p8DlUrl";
	/**
	 * Typed as a Boolean flag in getDataType, with default "false". The actual addresses live
	 * under the Http and Https keys that follow.
	 */
	private static final String P8_CONNECTIONS_URL = "p8ConnectionsUrl";
	private static final String P8_CONNECTIONS_URL_HTTP = "p8ConnectionsUrlHttp";
	private static final String P8_CONNECTIONS_URL_HTTPS = "p8ConnectionsUrlHttps";

	// Default property values
	private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {
		// The double-brace initializer makes an anonymous HashMap subclass, which is still
		// serializable through HashMap and so gets its own version id.
		private static final long serialVersionUID = 5996948772757503599L;	
		{
			// boolean, default to false
			put(P8_DOWNLOAD_CACHE_ENABLE, "false");
			// numbers
			put(P8_DOWNLOAD_CACHE_MAX_FILES, "1000");
			// Numeric defaults are kept as decimal text and parsed through getIntPropertyValue
			// when read, for example "1000" gives the int 1000.
			put(P8_DOWNLOAD_CACHE_MAX_SIZE, "10");
			put(P8_DOWNLOAD_CACHE_CLEANUP_DURATION, "5");
			put(P8_DOWNLOAD_CACHE_CLEANUP_MIN, "3600");
			put(P8_DOWNLOAD_CACHE_MIN_LIFETIME, "3600");
			put(P8_DOWNLOAD_CACHE_SIZE_THRESHOLD, "1000");
			// string
			put(P8_DOWNLOAD_CACHE_GUARD_HEADER, "CDHC");
			// booleans
			put(P8_HIDE_EMAIL_ADDRESSES, "true");
			put(P8_MASK_USER_IDS, "true");
			put(P8_SOFT_DELETE, "true");
			put(P8_CONNECTIONS_URL, "false");
			// empty strings
			put(P8_DOWNLOAD_CACHE_URL, "");
			put(P8_DOWNLOAD_CACHE_FOLDER, "");
			put(P8_DOWNLOAD_URL, "");
			put(P8_CONNECTIONS_URL_HTTP, "");
			// The puts run inside the anonymous map's initializer, before unmodifiableMap wraps
			// it. A put on the wrapped map afterwards would throw UnsupportedOperationException.
			put(P8_CONNECTIONS_URL_HTTPS, "");
		}
	});

	/**
	 * Constructor
	 * 
	 * @param configuration The configuration where this object belongs
	 * @param idPrefix The first part of ID
	 * @param id The second part of ID/Key
	 */
	public FilenetConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}

	/**
	 * Load the configuration from the configuration file
	 */
	@Override
	public void load() {
		// The defaults must be assigned before super.load() so they are already in place when the
		// inherited loading runs.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		super.load();
	}

	@Override
	public String getObjectType() {
		// Returns the type tag identifying this kind of configuration object.
		return "filenet";
	}

	@Override
	protected Class getDataType(String key) {
		// These five keys are read as booleans, and they match the keys whose getters call
		// getBooleanPropertyValue.
		if (key.equals(P8_DOWNLOAD_CACHE_ENABLE) || key.equals(P8_HIDE_EMAIL_ADDRESSES)
				|| key.equals(P8_MASK_USER_IDS) || key.equals(P8_SOFT_DELETE)
				|| key.equals(P8_CONNECTIONS_URL)) {
			return Boolean.class;
		}
		// These six keys are read as integers, matching the getters that call getIntPropertyValue.
		if (key.equals(P8_DOWNLOAD_CACHE_MAX_FILES) || key.equals(P8_DOWNLOAD_CACHE_MAX_SIZE)
				|| key.equals(P8_DOWNLOAD_CACHE_CLEANUP_DURATION)
				|| key.equals(P8_DOWNLOAD_CACHE_CLEANUP_MIN)
				|| key.equals(P8_DOWNLOAD_CACHE_MIN_LIFETIME)
				|| key.equals(P8_DOWNLOAD_CACHE_SIZE_THRESHOLD)) {
			return Integer.class;
		}
		// Any other key, including the guard header, folder and every URL key, is treated as plain
		// text.
		return String.class;
	}

	/*
	 * Property get and set functions
	 */
	public boolean getP8MaskUserIds() {
		// Converts the stored text for this key to a boolean, using the "true" default when the
		// key was not configured.
		return getBooleanPropertyValue(P8_MASK_USER_IDS);
	}
	
	public void setP8MaskUserIds(boolean val) {
		// Boolean.toString writes "true" or "false", the same form as the defaults table.
		properties.setProperty(P8_MASK_USER_IDS, Boolean.toString(val));
	}

	public boolean getP8SoftDelete() {
		return getBooleanPropertyValue(P8_SOFT_DELETE);
	}
	
	public void setP8SoftDelete(boolean val) {
		properties.setProperty(P8_SOFT_DELETE, Boolean.toString(val));
	}

	public boolean getP8HideEmailAddresses() {
		return getBooleanPropertyValue(P8_HIDE_EMAIL_ADDRESSES);
	}
	
	public void setP8HideEmailAddresses(boolean val) {
		properties.setProperty(P8_HIDE_EMAIL_ADDRESSES, Boolean.toString(val));
	}

	public boolean getP8ConenctionsUrl() {
		// Reads the connections flag, which holds a boolean and not an address.
		return getBooleanPropertyValue(P8_CONNECTIONS_URL);
	}
	
	public void setP8ConenctionsUrl(boolean val) {
		properties.setProperty(P8_CONNECTIONS_URL, Boolean.toString(val));
	}

	public boolean getP8DownloadCacheEnable() {
		return getBooleanPropertyValue(P8_DOWNLOAD_CACHE_ENABLE);
	}
	
	public void setP8DownloadCacheEnable(boolean val) {
		properties.setProperty(P8_DOWNLOAD_CACHE_ENABLE, Boolean.toString(val));
	}

	public int getP8DownloadCacheMaxFiles() {
		// Reads the maximum file count, which is "1000" unless configured otherwise.
		return getIntPropertyValue(P8_DOWNLOAD_CACHE_MAX_FILES);
	}
	
	public void setP8DownloadCacheMaxFiles(int val) {
		// The int is widened to long before formatting, which gives the same decimal digits, for
		// example 1000 becomes "1000".
		properties.setProperty(P8_DOWNLOAD_CACHE_MAX_FILES, Long.toString(val));
	}

	public int getP8DownloadCacheMaxSize() {
		return getIntPropertyValue(P8_DOWNLOAD_CACHE_MAX_SIZE);
	}
	
	public void setP8DownloadCacheMaxSize(int val) {
		properties.setProperty(P8_DOWNLOAD_CACHE_MAX_SIZE, Long.toString(val));
	}

	public int getP8DownloadCacheCleanupDuration() {
		return getIntPropertyValue(P8_DOWNLOAD_CACHE_CLEANUP_DURATION);
	}
	
	public void setP8DownloadCacheCleanupDuration(int val) {
		properties.setProperty(P8_DOWNLOAD_CACHE_CLEANUP_DURATION, Long.toString(val));
	}

	public int getP8DownloadCacheCleanupMinimum() {
		return getIntPropertyValue(P8_DOWNLOAD_CACHE_CLEANUP_MIN);
	}
	
	public void setP8DownloadCacheCleanupMinimum(int val) {
		properties.setProperty(P8_DOWNLOAD_CACHE_CLEANUP_MIN, Long.toString(val));
	}

	public int getP8DownloadCacheMinLifetime() {
		return getIntPropertyValue(P8_DOWNLOAD_CACHE_MIN_LIFETIME);
	}

	public void setP8DownloadCacheMinLifetime(int val) {
		properties.setProperty(P8_DOWNLOAD_CACHE_MIN_LIFETIME, Long.toString(val));
	}

	public int getP8DownloadCacheSizeThreshold() {
		return getIntPropertyValue(P8_DOWNLOAD_CACHE_SIZE_THRESHOLD);
	}
	
	public void setP8DownloadCacheSizeThreshold(int val) {
		properties.setProperty(P8_DOWNLOAD_CACHE_SIZE_THRESHOLD, Long.toString(val));
	}

	public String getP8DownloadCacheGuardHeader() {
		// String getters return the raw stored text without any conversion, unlike the boolean and
		// int getters.
		return properties.getProperty(P8_DOWNLOAD_CACHE_GUARD_HEADER);
	}
	
	public void setP8DownloadCacheGuardHeader(String val) {
		// The value is stored as given, with no check on its content.
		properties.setProperty(P8_DOWNLOAD_CACHE_GUARD_HEADER, val);
	}

	public String getP8DownloadCacheUrl() {
		return properties.getProperty(P8_DOWNLOAD_CACHE_URL);
	}
	
	public void setP8DownloadCacheUrl(String val) {
		properties.setProperty(P8_DOWNLOAD_CACHE_URL, val);
	}

	public String getP8DownloadCacheFolder() {
		return properties.getProperty(P8_DOWNLOAD_CACHE_FOLDER);
	}
	
	public void setP8DownloadCacheFolder(String val) {
		properties.setProperty(P8_DOWNLOAD_CACHE_FOLDER, val);
	}

	public String getP8DownloadUrl() {
		return properties.getProperty(P8_DOWNLOAD_URL);
	}
	
	public void setP8DownloadUrl(String val) {
		properties.setProperty(P8_DOWNLOAD_URL, val);
	}

	public String getP8ConnectionsUrlHttp() {
		return properties.getProperty(P8_CONNECTIONS_URL_HTTP);
	}
	
	public void setP8ConnectionsUrlHttp(String val) {
		properties.setProperty(P8_CONNECTIONS_URL_HTTP, val);
	}

	public String getP8ConnectionsUrlHttps() {
		// Returns the HTTPS address text, which is an empty string by default.
		return properties.getProperty(P8_CONNECTIONS_URL_HTTPS);
	}
	
	public void setP8ConnectionsUrlHttps(String val) {
		// Stores the given text directly, with no check on whether it is an HTTPS address.
		properties.setProperty(P8_CONNECTIONS_URL_HTTPS, val);
	}
}
