package com.ibm.ecm.configuration;

import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.util.Util;
import com.ibm.edms.od.ODConfig;
import com.ibm.edms.od.ODException;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.Configuration;

/**
 * Class representing OD login configurations
 *
 */
public class ODLoginConfig extends ConfigurationObject implements Serializable {

	/**
	 * Serial version
	 */
	private static final long serialVersionUID = -5552093649742682410L;

	// any connector settings that are specific to this class should be added
	// here as constants

	/** Prefix of mime custom properties and key of the captured request attribute */
	private static final String MIME_PREFIX = "mime-";
	/**
	 * Request attribute name whose value, if present, is a JSON array string of name/value
	 * objects. Its pairs are appended after the global custom properties, so they win on a shared
	 * key.
	 */
	private static final String OD_CONFIG_ADDITIONAL_PROPERTIES = "ODConfigAdditionalPropertiesInJSONString";

	/**
	 * Defaults applied by load(). tempDir and traceDir default to the literal text
	 * "java.io.tmpdir"; nothing in this class resolves it to a path. strMaxHits and strTraceLevel
	 * need numeric defaults because getODConfig parses them as numbers.
	 */
	private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {
		private static final long serialVersionUID = 261404511L;
		{
			put("tempDir", "java.io.tmpdir");
			put("traceDir", "java.io.tmpdir");
			put("strMaxHits", "1000");
			put("strTraceLevel", "0");
		}
	});

	/**
	 * Gets the OD login configuration type
	 *
	 * @return OD login configuration type
	 */
	public String getObjectType() {
		return "odloginconfig";
	}

	/**
	 * Constructor
	 *
	 * @param configuration
	 *            configuration
	 * @param idPrefix
	 *            configuration object prefix
	 * @param id
	 *            id
	 */
	public ODLoginConfig(final Configuration configuration, final String idPrefix, final String id) {
		super(configuration, idPrefix, id);
	}

	/**
	 * Loads the configuration using the default property values
	 */
	public void load() {
		// Must be assigned before super.load() so the inherited load sees this class's defaults.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		super.load();
	}

	/**
	 * Gets the data type for the property or null
	 *
	 * @param key
	 *            property key
	 * @return the data type for the property or null
	 */
	protected Class getDataType(final String key) {

		// all configuration values are strings
		return String.class;
	}

	public String getAfpConversion() {
		return (String) properties.getProperty("afpConversion");
	}

	public void setAfpConversion(String afpConversion) {
		properties.setProperty("afpConversion", afpConversion);
	}

	public String getLineConversion() {
		return (String) properties.getProperty("lineConversion");
	}

	public void setLineConversion(String lineConversion) {
		properties.setProperty("lineConversion", lineConversion);
	}

	public String getMetaConversion() {
		return (String) properties.getProperty("metaConversion");
	}

	public void setMetaConversion(String metaConversion) {
		properties.setProperty("metaConversion", metaConversion);
	}

	/**
	 * Read through getPropertyValue, as is strTraceLevel, while most getters here read properties
	 * directly.
	 */
	public String getStrMaxHits() {
		return getPropertyValue("strMaxHits");
	}

	public void setStrMaxHits(String strMaxHits) {
		setProperty("strMaxHits", strMaxHits);
	}

	// appletDir is deprecated
	@Deprecated
	public String getAppletDir() {
		// Always returns the empty string, and the matching setter discards its argument. The same
		// holds for every deprecated applet accessor below.
		return "";
	}

	@Deprecated
	public void setAppletDir(String appletDir) {
		return;
	}

	public String getLanguage() {
		return (String) properties.getProperty("language");
	}

	public void setLanguage(String language) {
		properties.setProperty("language", language);
	}

	public String getTempDir() {
		return (String) properties.getProperty("tempDir");
	}

	public void setTempDir(String tempDir) {
		properties.setProperty("tempDir", tempDir);
	}

	public String getTraceDir() {
		return (String) properties.getProperty("traceDir");
	}

	public void setTraceDir(String traceDir) {
		properties.setProperty("traceDir", traceDir);
	}

	public String getStrTraceLevel() {
		return getPropertyValue("strTraceLevel");
	}

	public void setStrTraceLevel(String strTraceLevel) {
		properties.setProperty("strTraceLevel", strTraceLevel);
	}

	public String getStrMaxTraceFilesize() {
		return (String) properties.getProperty("strMaxTraceFilesize");
	}

	public void setStrMaxTraceFilesize(String strMaxTraceFilesize) {
		properties.setProperty("strMaxTraceFilesize", strMaxTraceFilesize);
	}

	// applet config is deprecated
	@Deprecated
	public String getAppletVersion() {
		return "";
	}

	@Deprecated
	public void setAppletVersion(String appletVersion) {
		return;
	}

	@Deprecated
	public String getAppletJreVersion() {
		return "";
	}

	@Deprecated
	public void setAppletJreVersion(String appletJreVersion) {
		return;
	}

	@Deprecated
	public String getAppletJreDownloadIE() {
		return "";
	}

	@Deprecated
	public void setAppletJreDownloadIE(String appletJreDownloadIE) {
		return;
	}

	@Deprecated
	public String getAppletJreDownloadNN() {
		return "";
	}

	@Deprecated
	public void setAppletJreDownloadNN(String appletJreDownloadNN) {
		return;
	}

	@Deprecated
	public String getAppletCacheDir() {
		return "";
	}

	@Deprecated
	public void setAppletCacheDir(String appletCacheDir) {
		return;
	}

	@Deprecated
	public String getAppletImageDir() {
		return "";
	}

	@Deprecated
	public void setAppletImageDir(String appletImageDir) {
		return;
	}

	@Deprecated
	public String getAppletFitToWidth() {
		return "";
	}

	@Deprecated
	public void setAppletFitToWidth(String appletFitToWidth) {
		return;
	}

	@Deprecated
	public String getAppletServerSearch() {
		return "";
	}

	@Deprecated
	public void setAppletServerSearch(String appletServerSearch) {
		return;
	}

	public String getAfp2HtmlInstallDir() {
		return (String) properties.getProperty("afp2HtmlInstallDir");
	}

	public void setAfp2HtmlInstallDir(String afp2HtmlInstallDir) {
		properties.setProperty("afp2HtmlInstallDir", afp2HtmlInstallDir);
	}

	public String getAfp2HtmlConfigFile() {
		return (String) properties.getProperty("afp2HtmlConfigFile");
	}

	public void setAfp2HtmlConfigFile(String afp2HtmlConfigFile) {
		properties.setProperty("afp2HtmlConfigFile", afp2HtmlConfigFile);
	}

	public String getAfp2HtmlUseExe() {
		return (String) properties.getProperty("afp2HtmlUseExe");
	}

	public void setAfp2HtmlUseExe(String afp2HtmlUseExe) {
		properties.setProperty("afp2HtmlUseExe", afp2HtmlUseExe);
	}

	public String getAfp2PdfInstallDir() {
		return (String) properties.getProperty("afp2PdfInstallDir");
	}

	public void setAfp2PdfInstallDir(String afp2PdfInstallDir) {
		properties.setProperty("afp2PdfInstallDir", afp2PdfInstallDir);
	}

	public String getAfp2PdfConfigFile() {
		return (String) properties.getProperty("afp2PdfConfigFile");
	}

	public void setAfp2PdfConfigFile(String afp2PdfConfigFile) {
		properties.setProperty("afp2PdfConfigFile", afp2PdfConfigFile);
	}

	public String getAfp2PdfUseExe() {
		return (String) properties.getProperty("afp2PdfUseExe");
	}

	public void setAfp2PdfUseExe(String afp2PdfUseExe) {
		properties.setProperty("afp2PdfUseExe", afp2PdfUseExe);
	}

	public String getAfp2XmlUseExe() {
		return (String) properties.getProperty("afp2XmlUseExe");
	}

	public void setAfp2XmlUseExe(String afp2XmlUseExe) {
		properties.setProperty("afp2XmlUseExe", afp2XmlUseExe);
	}

	public String getAfp2XmlInstallDir() {
		return (String) properties.getProperty("afp2XmlInstallDir");
	}

	public void setAfp2XmlInstallDir(String afp2XmlInstallDir) {
		properties.setProperty("afp2XmlInstallDir", afp2XmlInstallDir);
	}

	public String getAfp2XmlConfigFile() {
		return (String) properties.getProperty("afp2XmlConfigFile");
	}

	public void setAfp2XmlConfigFile(String afp2XmlConfigFile) {
		properties.setProperty("afp2XmlConfigFile", afp2XmlConfigFile);
	}

	public String getXenosInstallDir() {
		return (String) properties.getProperty("xenosInstallDir");
	}

	public void setXenosInstallDir(String xenosInstallDir) {
		properties.setProperty("xenosInstallDir", xenosInstallDir);
	}

	public String getXenosConfigFile() {
		return (String) properties.getProperty("xenosConfigFile");
	}

	public void setXenosConfigFile(String xenosConfigFile) {
		properties.setProperty("xenosConfigFile", xenosConfigFile);
	}

	public String getTransformXMLFile() {
		return (String) properties.getProperty("transformXMLFile");
	}

	public void setTransformXMLFile(String transformXMLFile) {
		properties.setProperty("transformXMLFile", transformXMLFile);
	}

	public String getOdSSL() {
		return (String) properties.getProperty("odSSL");
	}

	public void setOdSSL(final String odSSL) {
		setProperty("odSSL", odSSL);
	}

	public String getOdKeyringDBFile() {
		return (String) properties.getProperty("odKeyringDBFile");
	}

	public void setOdKeyringDBFile(final String odKeyringDBFile) {
		setProperty("odKeyringDBFile", odKeyringDBFile);
	}

	public String getOdKeyringStashFile() {
		return (String) properties.getProperty("odKeyringStashFile");
	}

	public void setOdKeyringStashFile(final String odKeyringStashFile) {
		setProperty("odKeyringStashFile", odKeyringStashFile);
	}

	/**
	 * Gets the OD name/value pairs. These values are generally used when
	 * loading an XML configuration file
	 *
	 * @return the OD name/value pairs in a JSON string array or null if there
	 *         are none
	 */
	public String getCustomProperties() {
		return (String) properties.getProperty("customProperties");
	}

	/**
	 * Sets the OD name/value pairs. These values are generally used when saving
	 * an XML configuration file
	 *
	 * @param customProperties
	 *            The odConfigProperties to set.
	 */
	public void setCustomProperties(final String customProperties) {
		properties.setProperty("customProperties", customProperties);
	}

	/**
	 * Gets the custom properties that will always be created
	 *
	 * @return the customProperties
	 */
	public String getGlobalCustomProperties() {
		return (String) properties.getProperty("globalCustomProperties");
	}

	/**
	 * Sets the custom properties that will always be created
	 *
	 * @param customProperties
	 *            the customProperties to set
	 */
	public void setGlobalCustomProperties(final String customProperties) {
		properties.setProperty("globalCustomProperties", customProperties);
	}

	/**
	 * Creates an ODconfig object
	 *
	 * @param request
	 *            current http request
	 * @return ODconfig object
	 * @throws ODException
	 */
	public ODConfig getODConfig(final HttpServletRequest request) throws ODException, Exception {
		// Long.valueOf throws NumberFormatException on null or non-numeric text, so a blanked
		// strMaxHits fails the whole call before any ODConfig is built.
		final long maxHits = Long.valueOf(getStrMaxHits());
		final int traceLevel;
		// When no language is configured, the request's locale is used for this call only and is
		// not stored on this object.
		String language = getLanguage();
		if (language == null) {
			language = Util.getLanguageCode(request.getLocale());
		}
		// Same rule as maxHits: a null or non-integer trace level throws NumberFormatException.
		traceLevel = Integer.valueOf(getStrTraceLevel());

		final Properties additionalProperties = new Properties();

		// The order of puts decides which value wins, because Properties.put replaces an existing
		// key. Global and request-attribute custom properties go in first, so any explicit setting
		// added below overrides them.
		addCustomProperties(additionalProperties, collectCustomProperties(request));

		if (getStrMaxTraceFilesize() != null) {
			additionalProperties.put(ODConfig.MAX_TRACELOG_SIZE, getStrMaxTraceFilesize());
		}
		if (getAfp2PdfInstallDir() != null) {
			additionalProperties.put(ODConfig.AFP2PDF_INSTALL_DIR, getAfp2PdfInstallDir());
		}
		if (getAfp2HtmlInstallDir() != null) {
			additionalProperties.put(ODConfig.AFP2HTML_INSTALL_DIR, getAfp2HtmlInstallDir());
		}
		if (getAfp2HtmlConfigFile() != null) {
			additionalProperties.put(ODConfig.AFP2HTML_CONFIG_FILE, getAfp2HtmlConfigFile());
		}
		if (getAfp2XmlInstallDir() != null) {
			additionalProperties.put(ODConfig.AFP2XML_INSTALL_DIR, getAfp2XmlInstallDir());
		}
		if (getAfp2XmlConfigFile() != null) {
			additionalProperties.put(ODConfig.AFP2XML_CONFIG_FILE, getAfp2XmlConfigFile());
		}
		if (getXenosInstallDir() != null) {
			additionalProperties.put(ODConfig.XENOS_INSTALL_DIR, getXenosInstallDir());
		}
		if (getXenosConfigFile() != null) {
			additionalProperties.put(ODConfig.XENOS_CONFIG_FILE, getXenosConfigFile());
		}

		// customProperties goes in after the trace size, AFP2PDF install dir, AFP2HTML, AFP2XML
		// and Xenos settings, so it overrides them on a shared key. It goes in before the AFP2PDF
		// config file, transform XML and SSL settings, so those override it.
		addCustomProperties(additionalProperties, getCustomPropertyPairs(getCustomProperties()));

		if (getAfp2PdfConfigFile() != null) {
			additionalProperties.put(ODConfig.AFP2PDF_CONFIG_FILE, getAfp2PdfConfigFile());
		}
		if (getTransformXMLFile() != null) {
			additionalProperties.put(ODConfig.TransformXML, getTransformXMLFile());
		}

		if (getOdSSL() != null) {
			additionalProperties.put(ODConfig.USE_SSL_DEFAULT, getOdSSL());
		}

		if (getOdKeyringDBFile() != null) {
			additionalProperties.put(ODConfig.SSL_KEYRINGFILE, getOdKeyringDBFile());
		}

		if (getOdKeyringStashFile() != null) {
			additionalProperties.put(ODConfig.SSL_KEYRINGSTASH, getOdKeyringStashFile());
		}

		final String methodName = "getODConfig";
		AdminLogger.logDebug(ODLoginConfig.class, methodName, request, "afpConversion = " + getAfpConversion());
		AdminLogger.logDebug(ODLoginConfig.class, methodName, request, "lineConversion = " + getLineConversion());
		AdminLogger.logDebug(ODLoginConfig.class, methodName, request, "metaConversion = " + getMetaConversion());
		AdminLogger.logDebug(ODLoginConfig.class, methodName, request, "maxHits = " + maxHits);
		AdminLogger.logDebug(ODLoginConfig.class, methodName, request, "language = " + language);
		AdminLogger.logDebug(ODLoginConfig.class, methodName, request, "tempDir = " + getTempDir());
		AdminLogger.logDebug(ODLoginConfig.class, methodName, request, "traceDir = " + getTraceDir());
		AdminLogger.logDebug(ODLoginConfig.class, methodName, request, "traceLevel = " + traceLevel);
		AdminLogger.logDebug(ODLoginConfig.class, methodName, request,
				"additionalProperties = " + additionalProperties);

		ODConfig odConfig = null;
		try {
			// getAppletDir() always yields "", so ODConfig receives an empty applet directory.
			odConfig = new ODConfig(getAfpConversion(), getLineConversion(), getMetaConversion(), maxHits,
					getAppletDir(), language, getTempDir(), getTraceDir(), traceLevel, additionalProperties);
		} catch (ODException e) {
			AdminLogger.logWarning(ODLoginConfig.class, methodName, request,
					"Give it another try to get the OD configuration without the AFP2PDF config file.");
			additionalProperties.remove(ODConfig.AFP2PDF_CONFIG_FILE);
			odConfig = new ODConfig(getAfpConversion(), getLineConversion(), getMetaConversion(), maxHits,
					getAppletDir(), language, getTempDir(), getTraceDir(), traceLevel, additionalProperties);
		}

		// Runs only with debug logging on, and after any retry, so it prints the configuration
		// actually returned.
		if (AdminLogger.isDebugLogged()) {
			odConfig.printConfig();
		}

		return odConfig;
	}

	/**
	 * Collects the global custom properties and any additional properties
	 * passed as a JSON string in a request attribute.
	 *
	 * @param request
	 *            current http request
	 * @return the collected name/value pairs
	 */
	private Vector<String[]> collectCustomProperties(final HttpServletRequest request) {
		// add custom properties
		Vector<String[]> props = getCustomPropertyPairs(getGlobalCustomProperties());

		// add additional properties if configured
		String additionalProps = (String) request.getAttribute(OD_CONFIG_ADDITIONAL_PROPERTIES);
		// if we found additional props
		if (additionalProps != null) {
			// Pairs are appended, not merged. Duplicate names stay in the vector, and the later
			// one wins when addCustomProperties puts them.
			props.addAll(getCustomPropertyPairs(additionalProps));
		}

		return props;
	}

	/**
	 * Adds all the interesting custom properties to the additional properties
	 * list: those naming an ODConfig field and those which start with "mime-".
	 * The rest will be ignored.
	 *
	 * @param properties
	 *            the properties to add custom parameters to
	 * @param customProps
	 *            the custom name/value pairs
	 */
	private void addCustomProperties(final Properties properties, final Vector<String[]> customProps) {
		// for each name/value pair
		for (int i = 0; i < customProps.size(); i++) {
			String[] pair = customProps.elementAt(i);
			// if this is a field in ODConfig
			String odField = getODField(pair[0]);
			// A name matching a public String field of ODConfig is stored under that field's
			// value, not under the name itself. A "mime-" name is stored unchanged. The ODConfig
			// check runs first, so it takes priority.
			if (odField != null) {
				// add it to additional properties
				properties.put(odField, pair[1]);
			}
			// else if this is a mime custom field
			else if (pair[0].startsWith(MIME_PREFIX)) {
				// add it to additional properties
				properties.put(pair[0], pair[1]);
			}
			// else ignore it
		}
	}

	/**
	 * Maps a custom property name to the ODConfig key it stands for: the value of the public
	 * String field with exactly that name, or null. Names are case-sensitive.
	 */
	private String getODField(String name) {
		String fieldValue = null;

		try {
			// Runs reflection for every pair and builds a fresh ODConfig whenever a String field
			// matches. getField finds only public fields, including inherited ones. A missing
			// field or any failure yields null.
			Class configClass = Class.forName("com.ibm.edms.od.ODConfig");
			Field field = configClass.getField(name);
			// if this is a public field of type String
			if (field.getType().getName().equals("java.lang.String")) {
				ODConfig config = new ODConfig();
				// get the field value
				fieldValue = (String) field.get(config);
			}
		} catch (Exception x) {
			// not an ODConfig field
			fieldValue = null;
		}

		return fieldValue;
	}

	/**
	 * Parses a JSON array of objects with "name" and "value" members into {name, value} pairs.
	 * Null or empty input gives an empty vector. Parse errors are logged as a warning: pairs read
	 * before the failing element are kept and the rest dropped. For example, [{"name":"a","value":"1"}, 5]
	 * gives one pair, since 5 is not a JSONObject.
	 */
	private Vector<String[]> getCustomPropertyPairs(String customPropertiesString) {
		Vector<String[]> properties = new Vector<String[]>();
		// if custom properties is set
		if (customPropertiesString != null && customPropertiesString.length() > 0) {
			try {
				JSONArray jsonArray = JSONArray.parse(customPropertiesString);
				// for each name/value pair
				for (int i = 0; i < jsonArray.size(); i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.get(i);
					String[] pair = new String[2];
					pair[0] = (String) jsonObject.get("name");
					// A non-string value, such as a JSON number, fails the cast here and ends the
					// loop.
					pair[1] = (String) jsonObject.get("value");
					properties.add(pair);
				}
			} catch (Exception e) {
				AdminLogger.logWarning(ODLoginConfig.class, "getCustomPropertyPairs",
						"Unable to parse the custom properties; remaining entries are ignored: " + e);
			}
		}

		// Always a new, mutable vector, which collectCustomProperties relies on when it appends to
		// it.
		return properties;
	}
}
