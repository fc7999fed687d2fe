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
* ODLoginConfig stores the configuration parameters that are passed to the ODConfig object for OnDemand.
* 
* 
*/
public class ODLoginConfig extends ConfigurationObject implements Serializable
{
	private static final long serialVersionUID = -5552093649742682410L;
	// Custom properties with this prefix are passed through as is
	private static String MIME_PREFIX = "mime-";
	// Construct the default property values for this object
	private static final Map<String, String> defaultsMap;
	static
	{
		// Default values that load() installs as DEFAULT_PROPERTY_VALUE_MAP before the stored
		// configuration is read. The map is unmodifiable and shared by every instance. tempDir and
		// traceDir hold the literal text "java.io.tmpdir", which is the system property's name,
		// not a resolved path. Nothing in this class expands it.
		defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>()
		{
			private static final long serialVersionUID = 261404511L;
			
			{
				put("tempDir", "java.io.tmpdir");
				put("traceDir", "java.io.tmpdir");
				// strMaxHits and strTraceLevel need numeric defaults. getODConfig parses them with
				// Long.valueOf and Integer.valueOf, which throw NumberFormatException on null or
				// non-numeric text, so "1000" becomes 1000L and "0" becomes 0.
				put("strMaxHits", "1000");
				put("strTraceLevel", "0");				
			}
		});
	}

	/**
	 * The Constructor.
	 * 
	 *
	 */
	public ODLoginConfig(Configuration configuration, String idPrefix, String id)
	{
		super(configuration, idPrefix, id);
	}

	/**
	 * Get the object type.
	 * 
	 * @return "odloginconfig"
	 */
	@Override
	public String getObjectType()
	{
		return "odloginconfig";
	}

	/**
	 *  Set the default properties and then load the configuration.
	*/
	@Override
	public void load()
	{
		// Load the default values as a backup
	    DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		// Now load the object
		super.load();
	}
	
	/**
	 * Get the data type for this key
	 * 
	 * @param key
	 *            the name of the property
	 * @return String  for all values
	 */
	@Override
	protected Class getDataType(String key)
	{
		return String.class;
	}
	
	/**
	 * Get the afpConversion property.
	 * 
	 * @return	property value
	 */
	public String getAfpConversion()
	{
		return properties.getProperty("afpConversion");
	}

	/**
	 * Set the afpConversion property.
	 * 
	 * @param	afpConversion  new property value
	 */
	public void setAfpConversion(String afpConversion)
	{
		properties.setProperty("afpConversion", afpConversion);
	}

	/**
	 * Get the lineConversion property.
	 * 
	 * @return	property value
	 */
	public String getLineConversion()
	{
		return properties.getProperty("lineConversion");
	}

	/**
	 * Set the lineConversion property.
	 * 
	 * @param	lineConversion  new property value
	 */
	public void setLineConversion(String lineConversion)
	{
		properties.setProperty("lineConversion", lineConversion);
	}

	/**
	 * Get the metaConversion property.
	 * 
	 * @return	property value
	 */
	public String getMetaConversion()
	{
		return properties.getProperty("metaConversion");
	}

	/**
	 * Set the metaConversion property.
	 * 
	 * @param	metaConversion  new property value
	 */
	public void setMetaConversion(String metaConversion)
	{
		properties.setProperty("metaConversion", metaConversion);		
	}

	/**
	 * Get the maximum number of hits property.
	 * 
	 * @return	property value
	 */
	public String getStrMaxHits()
	{
		return getPropertyValue("strMaxHits");
	}

	/**
	 * Set the maximum number of hits property.
	 * 
	 * @param	strMaxHits  new property value
	 */
	public void setStrMaxHits(String strMaxHits)
	{
		properties.setProperty("strMaxHits", strMaxHits);
	}

	/**
	 * Get the Applet Directory property.
	 * 
	 * @return	property value
	 */
	public String getAppletDir()
	{
		return properties.getProperty("appletDir");
	}

	/**
	 * Set the Applet Directory property.
	 * 
	 * @param	appletDir  new property value
	 */
	public void setAppletDir(String appletDir)
	{
		properties.setProperty("appletDir", appletDir);
	}

	/**
	 * Get the language property.
	 * 
	 * @return	property value
	 */
	public String getLanguage()
	{
		return properties.getProperty("language");
	}

	/**
	 * Set the language property.
	 * 
	 * @param	language  new property value
	 */
	public void setLanguage(String language)
	{
		properties.setProperty("language", language);		
	}

	/**
	 * Get the Temp Directory property.
	 * 
	 * @return	property value
	 */
	public String getTempDir()
	{
		return properties.getProperty("tempDir");
	}

	/**
	 * Set the Temp Directory property.
	 * 
	 * @param	tempDir  new property value
	 */
	public void setTempDir(String tempDir)
	{
		properties.setProperty("tempDir", tempDir);		
	}

	/**
	 * Get the Trace Directory property.
	 * 
	 * @return	property value
	 */
	public String getTraceDir()
	{
		return properties.getProperty("traceDir");
	}

	/**
	 * Set the Trace Directory property.
	 * 
	 * @param	traceDir  new property value
	 */
	public void setTraceDir(String traceDir)
	{
		properties.setProperty("traceDir", traceDir);		
	}

	/**
	 * Get the strTrace level property.
	 * 
	 * @return	property value
	 */
	public String getStrTraceLevel()
	{
		return getPropertyValue("strTraceLevel");
	}

	/**
	 * Set the strTrace level property.
	 * 
	 * @param	strTraceLevel  new property value
	 */
	public void setStrTraceLevel(String strTraceLevel)
	{
		properties.setProperty("strTraceLevel", strTraceLevel);		
	}

	/**
	 * Get the Max Trace File Size property.
	 * 
	 * @return	property value
	 */
	public String getStrMaxTraceFilesize()
	{
		return properties.getProperty("strMaxTraceFilesize");
	}

	/**
	 * Set the Max Trace File Size property.
	 * 
	 * @param	strMaxTraceFilesize  new property value
	 */
	public void setStrMaxTraceFilesize(String strMaxTraceFilesize)
	{
		properties.setProperty("strMaxTraceFilesize", strMaxTraceFilesize);
	}

	/**
	 * Get the Applet Version property.
	 * 
	 * @return	property value
	 */
	public String getAppletVersion()
	{
		return properties.getProperty("appletVersion");
	}

	/**
	 * Set the Applet Version property.
	 * 
	 * @param	appletVersion  New property value
	 */
	public void setAppletVersion(String appletVersion)
	{
		properties.setProperty("appletVersion", appletVersion);
	}

	/**
	 * Get the Applet JRE Version property.
	 * 
	 * @return	property value
	 */
	public String getAppletJreVersion()
	{
		return properties.getProperty("appletJreVersion");
	}

	/**
	 * Set the Applet JRE Version property.
	 * 
	 * @param	appletJreVersion  new property value
	 */
	public void setAppletJreVersion(String appletJreVersion)
	{
		properties.setProperty("appletJreVersion", appletJreVersion);		
	}

	/**
	 * Get the Applet JRE Download IE property.
	 * 
	 * @return	property value
	 */
	public String getAppletJreDownloadIE()
	{
		return properties.getProperty("appletJreDownloadIE");
	}

	/**
	 * Set the Applet JRE Download IE property.
	 * 
	 * @param	appletJreDownloadIE  new property value
	 */
	public void setAppletJreDownloadIE(String appletJreDownloadIE)
	{
		properties.setProperty("appletJreDownloadIE", appletJreDownloadIE);
	}

	/**
	 * Get the Applet JRE Download NN property.
	 * 
	 * @return	property value
	 */
	public String getAppletJreDownloadNN()
	{
		return properties.getProperty("appletJreDownloadNN");
	}

	/**
	 * Set the Applet JRE Download NN property.
	 * 
	 * @param	appletJreDownloadNN  new property value
	 */
	public void setAppletJreDownloadNN(String appletJreDownloadNN)
	{
		properties.setProperty("appletJreDownloadNN", appletJreDownloadNN);
	}

	/**
	 * Get the Applet Cache Directory property.
	 * 
	 * @return	property value
	 */
	public String getAppletCacheDir()
	{
		return properties.getProperty("appletCacheDir");
	}

	/**
	 * Set the Applet Cache Directory property.
	 * 
	 * @param	appletCacheDir  new property value
	 */
	public void setAppletCacheDir(String appletCacheDir)
	{
		properties.setProperty("appletCacheDir", appletCacheDir);
	}

	/**
	 * Get the Applet Image Directory property.
	 * 
	 * @return	property value
	 */
	public String getAppletImageDir()
	{
		return properties.getProperty("appletImageDir");
	}

	/**
	 * Set the Applet Image Directory property.
	 * 
	 * @param	appletImageDir  new property value
	 */
	public void setAppletImageDir(String appletImageDir)
	{
		properties.setProperty("appletImageDir", appletImageDir);
	}

	/**
	 * Get the Applet Fit to Width property.
	 * 
	 * @return	property value
	 */
	public String getAppletFitToWidth()
	{
		return properties.getProperty("appletFitToWidth");
	}

	/**
	 * Set the Applet Fit to Width property.
	 * 
	 * @param	appletFitToWidth  new property value
	 */
	public void setAppletFitToWidth(String appletFitToWidth)
	{
		properties.setProperty("appletFitToWidth", appletFitToWidth);
	}

	/**
	 * Get the Applet Server Search property.
	 * 
	 * @return	property value
	 */
	public String getAppletServerSearch()
	{
		return properties.getProperty("appletServerSearch");
	}

	/**
	 * Set the Applet Server Search property.
	 * 
	 * @param	appletServerSearch  new property value
	 */
	public void setAppletServerSearch(String appletServerSearch)
	{
		properties.setProperty("appletServerSearch", appletServerSearch);		
	}

    /**
     * Get the AFP2HTML install directory property.
     * 
     * @return    property value
     */
    public String getAfp2HtmlInstallDir()
    {
        return properties.getProperty("afp2HtmlInstallDir");
    }

    /**
     * Set the AFP2HTML install directory property.
     * 
     * @param       afp2HtmlInstallDir  new property value
     */
    public void setAfp2HtmlInstallDir(String afp2HtmlInstallDir)
    {
        properties.setProperty("afp2HtmlInstallDir", afp2HtmlInstallDir);        
    }

    /**
     * Get the AFP2HTML config file property.
     * 
     * @return    property value
     */
    public String getAfp2HtmlConfigFile()
    {
        return properties.getProperty("afp2HtmlConfigFile");
    }

    /**
     * Set the AFP2HTML config file property.
     * 
     * @param       afp2HtmlConfigFile  new property value
     */
    public void setAfp2HtmlConfigFile(String afp2HtmlConfigFile)
    {
        properties.setProperty("afp2HtmlConfigFile", afp2HtmlConfigFile);        
    }

    /**
     * Get the AFP2HTML use EXE property.
     * 
     * @return    property value
     */
    public String getAfp2HtmlUseExe()
    {
        return properties.getProperty("afp2HtmlUseExe");
    }

    /**
     * Set the AFP2HTML use EXE property.
     * 
     * @param       afp2HtmlUseExe  new property value
     */
    public void setAfp2HtmlUseExe(String afp2HtmlUseExe)
    {
        properties.setProperty("afp2HtmlUseExe", afp2HtmlUseExe);        
    }

    /**
     * Get the AFP2PDF install directory property.
     * 
     * @return    property value
     */
    public String getAfp2PdfInstallDir()
    {
        return properties.getProperty("afp2PdfInstallDir");
    }

    /**
     * Set the AFP2PDF install directory property.
     * 
     * @param       afp2PdfInstallDir  new property value
     */
    public void setAfp2PdfInstallDir(String afp2PdfInstallDir)
    {
        properties.setProperty("afp2PdfInstallDir", afp2PdfInstallDir);        
    }

    /**
     * Get the AFP2PDF config file property.
     * 
     * @return    property value
     */
    public String getAfp2PdfConfigFile()
    {
        return properties.getProperty("afp2PdfConfigFile");
    }

    /**
     * Set the AFP2PDF config file property.
     * 
     * @param       afp2PdfConfigFile  new property value
     */
    public void setAfp2PdfConfigFile(String afp2PdfConfigFile)
    {
        properties.setProperty("afp2PdfConfigFile", afp2PdfConfigFile);        
    }

    /**
     * Get the AFP2PDF use EXE property.
     * 
     * @return    property value
     */
    public String getAfp2PdfUseExe()
    {
        return properties.getProperty("afp2PdfUseExe");
    }

    /**
     * Set the AFP2PDF use EXE property.
     * 
     * @param       afp2PdfUseExe  new property value
     */
    public void setAfp2PdfUseExe(String afp2PdfUseExe)
    {
        properties.setProperty("afp2PdfUseExe", afp2PdfUseExe);        
    }

    /**
     * Get the AFP2XML use EXE property.
     * 
     * @return    property value
     */
    public String getAfp2XmlUseExe()
    {
        return properties.getProperty("afp2XmlUseExe");
    }

    /**
     * Set the AFP2XML use EXE property.
     * 
     * @param       afp2XmlUseExe  new property value
     */
    public void setAfp2XmlUseExe(String afp2XmlUseExe)
    {
        properties.setProperty("afp2XmlUseExe", afp2XmlUseExe);        
    }

    /**
     * Get the AFP2XML install directory property.
     * 
     * @return    property value
     */
    public String getAfp2XmlInstallDir()
    {
        return properties.getProperty("afp2XmlInstallDir");
    }

    /**
     * Set the AFP2XML install directory property.
     * 
     * @param       afp2XmlInstallDir  new property value
     */
    public void setAfp2XmlInstallDir(String afp2XmlInstallDir)
    {
        properties.setProperty("afp2XmlInstallDir", afp2XmlInstallDir);        
    }

    /**
     * Get the AFP2XML config file property.
     * 
     * @return    property value
     */
    public String getAfp2XmlConfigFile()
    {
        return properties.getProperty("afp2XmlConfigFile");
    }

    /**
     * Set the AFP2XML config file property.
     * 
     * @param       afp2XmlConfigFile  new property value
     */
    public void setAfp2XmlConfigFile(String afp2XmlConfigFile)
    {
        properties.setProperty("afp2XmlConfigFile", afp2XmlConfigFile);        
    }

    /**
     * Get the Xenos install directory property.
     * 
     * @return    property value
     */
    public String getXenosInstallDir()
    {
        return properties.getProperty("xenosInstallDir");
    }

    /**
     * Set the Xenos install directory property.
     * 
     * @param       xenosInstallDir  new property value
     */
    public void setXenosInstallDir(String xenosInstallDir)
    {
        properties.setProperty("xenosInstallDir", xenosInstallDir);        
    }

    /**
     * Get the Xenos config file property.
     * 
     * @return    property value
     */
    public String getXenosConfigFile()
    {
        return properties.getProperty("xenosConfigFile");
    }

    /**
     * Set the Xenos config file property.
     * 
     * @param       xenosConfigFile  new property value
     */
    public void setXenosConfigFile(String xenosConfigFile)
    {
        properties.setProperty("xenosConfigFile", xenosConfigFile);        
    }

    /**
     * Get the Transform XML file property.
     * 
     * @return    property value
     */
    public String getTransformXMLFile()
    {
        return properties.getProperty("transformXMLFile");
    }

    /**
     * Set the Transform XML file property.
     * 
     * @param       transformXMLFile  new property value
     */
    public void setTransformXMLFile(String transformXMLFile)
    {
        properties.setProperty("transformXMLFile", transformXMLFile);        
    }

    /**
     * Get the OD SSL Property.
     * 
     * @return    property value
     */
    public String getOdSSL()
    {
        return properties.getProperty("odSSL");
    }

    /**
     * Set the OD SSL Property.
     * 
     * @param       odSSL  new property value
     */
    public void setOdSSL(String odSSL)
    {
        properties.setProperty("odSSL", odSSL);
    }

    /**
     * Get the OD Keyring file property.
     * 
     * @return    property value
     */
    public String getOdKeyringDBFile()
    {
        return properties.getProperty("odKeyringDBFile");
    }

    /**
     * Set the odKeyringDBFile property.
     * 
     * @param    odKeyringDBFile  new property value
     */
    public void setOdKeyringDBFile(String odKeyringDBFile)
    {
        properties.setProperty("odKeyringDBFile", odKeyringDBFile);        
    }

    /**
     * Get the OD Keyring Stash file property.
     * 
     * @return    property value
     */
    public String getOdKeyringStashFile()
    {
        return properties.getProperty("odKeyringStashFile");
    }

    /**
     * Set the OD Keyring stash file property.
     * 
     * @param       odKeyringStashFile  new property value
     */
    public void setOdKeyringStashFile(String odKeyringStashFile)
    {
        properties.setProperty("odKeyringStashFile", odKeyringStashFile);        
    }
	
	/**
	 * Get the custom properties property.
	 * 
	 * @return	property value
	 */
	public String getCustomProperties()
	{
		return properties.getProperty("customProperties");
	}

	/**
	 * Set the customProperties property.
	 * 
	 * @param	customProperties  new property value
	 */
	public void setCustomProperties(String customProperties)
	{
		properties.setProperty("customProperties", customProperties);		
	}	
	
	/**
	 * Get the global custom properties property.
	 * 
	 * @return	property value
	 */
	public String getGlobalCustomProperties()
	{
		return properties.getProperty("globalCustomProperties");
	}

	/**
	 * Set the globalCustomProperties property.
	 * 
	 * @param	customProperties  new property value
	 */
	public void setGlobalCustomProperties(String customProperties)
	{
		properties.setProperty("globalCustomProperties", customProperties);		
	}
	
	/**
	 * Return a populated OD Config object with the information.
	 * 
	 * @return ODConfig	the populated OD config object
	 */
	public ODConfig getODConfig(final HttpServletRequest request) throws ODException, Exception
	{
		final String methodName = "getODConfig";
		
		Properties odProps = null;
		// Parsed before anything else, so bad max-hits text fails the whole call before any
		// ODConfig is built. For example, "abc" throws NumberFormatException.
		long maxHits = Long.valueOf(getStrMaxHits());
		
		// If the following values were not set, set them to default values
		if ( getAppletDir() == null )
			setAppletDir("../../applets");
		// Both fallbacks here and for appletDir are written back into this object's properties, so
		// later calls and any save see them as configured values. When language is unset, request
		// must be non-null because its locale supplies the code.
		if ( getLanguage() == null )
			setLanguage(Util.getLanguageCode(request.getLocale()));
		
		int traceLevel = Integer.valueOf(getStrTraceLevel());
		
		// Collect the additional properties, starting with the global custom properties
		Properties additionalProperties = new Properties();
		// The order of puts decides precedence, because a later put with the same key replaces an
		// earlier one. Global custom properties go in first. The dedicated settings through the
		// Xenos config file can override them. This configuration's own custom properties override
		// both. The AFP2PDF config file, TransformXML and SSL settings come last and win over any
		// custom entry for the same key.
		Vector<String[]> customPropertyPairs = getCustomPropertyPairs(getGlobalCustomProperties());
		for (int i = 0; i < customPropertyPairs.size(); i++)
		{
			String[] pair = customPropertyPairs.elementAt(i);			
			// Check for OD custom properties first			
			String propertyName = getODField(pair[0]);
			if (propertyName != null)
			{
				additionalProperties.put(propertyName, pair[1]);
			}
			else 
				// If property starts with "mime-", the mime type is added as is
				if(pair[0].startsWith(MIME_PREFIX))
			{
				additionalProperties.put(pair[0], pair[1]);
			}		
		}
		// Each setting is added only when present, because Properties, like any Hashtable, throws
		// NullPointerException on a null value.
		if (getStrMaxTraceFilesize() != null)
			additionalProperties.put(ODConfig.MAX_TRACELOG_SIZE, getStrMaxTraceFilesize());
			
		if (getAfp2PdfInstallDir() != null)
			additionalProperties.put(ODConfig.AFP2PDF_INSTALL_DIR, getAfp2PdfInstallDir());
			
		if (getAppletVersion() != null)
			additionalProperties.put(ODConfig.APPLET_VERSION, getAppletVersion());
			
		if (getAppletJreVersion() != null)
			additionalProperties.put(ODConfig.APPLET_JRE_VERSION, getAppletJreVersion());
				
		if (getAppletJreDownloadIE() != null)
			additionalProperties.put(ODConfig.APPLET_JRE_DOWNLOAD_IE, getAppletJreDownloadIE());
				
		if (getAppletJreDownloadNN() != null)
			additionalProperties.put(ODConfig.APPLET_JRE_DOWNLOAD_NN, getAppletJreDownloadNN());
				
		if (getAppletCacheDir() != null)
			additionalProperties.put(ODConfig.APPLET_CACHE_DIR, getAppletCacheDir());
			
		if (getAppletImageDir() != null)
			additionalProperties.put(ODConfig.APPLET_IMAGE_DIR, getAppletImageDir());
			
		if (getAppletServerSearch() != null)
			additionalProperties.put(ODConfig.APPLET_SERVER_SEARCH, getAppletServerSearch());
			
        if (getAfp2HtmlInstallDir() != null)
            additionalProperties.put(ODConfig.AFP2HTML_INSTALL_DIR, getAfp2HtmlInstallDir());
            
        if (getAfp2HtmlConfigFile() != null)
            additionalProperties.put(ODConfig.AFP2HTML_CONFIG_FILE, getAfp2HtmlConfigFile());
            
        if (getAfp2XmlInstallDir() != null)
            additionalProperties.put(ODConfig.AFP2XML_INSTALL_DIR, getAfp2XmlInstallDir());

        if (getAfp2XmlConfigFile() != null)
            additionalProperties.put(ODConfig.AFP2XML_CONFIG_FILE, getAfp2XmlConfigFile());

        if (getXenosInstallDir() != null)
            additionalProperties.put(ODConfig.XENOS_INSTALL_DIR, getXenosInstallDir());
            
        if (getXenosConfigFile() != null)
            additionalProperties.put(ODConfig.XENOS_CONFIG_FILE, getXenosConfigFile());
		
		// Now add the custom properties of this configuration
		customPropertyPairs = getCustomPropertyPairs(getCustomProperties());
		// Same matching rules as the global loop. Running it second lets this configuration
		// replace a global entry with the same resolved key.
		for (int i = 0; i < customPropertyPairs.size(); i++)
		{
			String[] pair = customPropertyPairs.elementAt(i);			
			
			// Check for OD custom properties first
			String propertyName = getODField(pair[0]);
			if (propertyName != null)
			{
				additionalProperties.put(propertyName, pair[1]);
			}
			else 
				// If property starts with "mime-", the mime type is added as is
				if(pair[0].startsWith(MIME_PREFIX))
			{
				additionalProperties.put(pair[0], pair[1]);
			}
		}
		
        // Added after the custom properties, so these dedicated settings override a custom entry
        // with the same key.
        if (getAfp2PdfConfigFile() != null)
            additionalProperties.put(ODConfig.AFP2PDF_CONFIG_FILE, getAfp2PdfConfigFile());
            
        if (getTransformXMLFile() != null)
            additionalProperties.put(ODConfig.TransformXML, getTransformXMLFile());

        if (getOdSSL() != null)
            additionalProperties.put(ODConfig.USE_SSL_DEFAULT, getOdSSL());

        if (getOdKeyringDBFile() != null)
            additionalProperties.put(ODConfig.SSL_KEYRINGFILE, getOdKeyringDBFile());

        if (getOdKeyringStashFile() != null)
            additionalProperties.put(ODConfig.SSL_KEYRINGSTASH, getOdKeyringStashFile());

		// odProps is the same object as additionalProperties, not a copy. The remove in the retry
		// path changes the map passed to the second constructor call.
		odProps = additionalProperties;
		
		// Log
		AdminLogger.logDebug(ODLoginConfig.class, methodName, request, "afpConversion = " + getAfpConversion());
		AdminLogger.logDebug(ODLoginConfig.class, methodName, request, "lineConversion = " + getLineConversion());
		AdminLogger.logDebug(ODLoginConfig.class, methodName, request, "metaConversion = " + getMetaConversion());
		AdminLogger.logDebug(ODLoginConfig.class, methodName, request, "maxHits = " + maxHits);
		AdminLogger.logDebug(ODLoginConfig.class, methodName, request, "appletDir = " + getAppletDir());
		AdminLogger.logDebug(ODLoginConfig.class, methodName, request, "language = " + getLanguage());
		AdminLogger.logDebug(ODLoginConfig.class, methodName, request, "tempDir = " + getTempDir());
		AdminLogger.logDebug(ODLoginConfig.class, methodName, request, "traceDir = " + getTraceDir());
		AdminLogger.logDebug(ODLoginConfig.class, methodName, request, "traceLevel = " + traceLevel);
		AdminLogger.logDebug(ODLoginConfig.class, methodName, request, "additionalProperties = " + odProps);
		
		// Try to create the OD Configuration Object
		//
		// If this fails, try again without the AFP2PDF config file.
		ODConfig odConfig = null;
		// On ODException the constructor is tried once more without the AFP2PDF config file,
		// whatever caused the first failure. A second ODException propagates to the caller. Only
		// the map entry is removed; the stored property keeps its value, so every call repeats the
		// first attempt with it.
		try
		{
			odConfig = new ODConfig(getAfpConversion(), getLineConversion(), getMetaConversion(),
									maxHits, getAppletDir(), getLanguage(), getTempDir(), getTraceDir(), traceLevel, odProps);
		}
		catch (ODException e)
		{
			AdminLogger.logWarning(ODLoginConfig.class, methodName, request,
				"Give it another try to get the OD configuration without the AFP2PDF config file.");
			// Removing a key that was never added is harmless, so the retry also runs when no
			// AFP2PDF config file is configured.
			odProps.remove(ODConfig.AFP2PDF_CONFIG_FILE);
			
			odConfig = new ODConfig(getAfpConversion(), getLineConversion(), getMetaConversion(),
						maxHits, getAppletDir(), getLanguage(), getTempDir(), getTraceDir(), traceLevel, odProps);
		} 
		
		//Print configuration if debug level tracing
		if ( AdminLogger.isDebugLogged() )
			odConfig.printConfig();
		
		return odConfig;
	}
	
	/**
	 * Get the coresponding ODField value for the custom property string.
	 * 
	 * @param	name  ODField custom property value
	 * @return	ODField constant value
	 */
	private String getODField(String name)
	{
		// Resolves a custom property name to the String constant of the same name on ODConfig. It
		// returns null when there is no such public field, when the field is not a String, or when
		// any reflective step throws.
		String value = null;
		Field field = null;
		try {
			Class classObject = Class.forName("com.ibm.edms.od.ODConfig");

			field = classObject.getField(name);

			String classType = field.getType().getName();
			if (classType.equals("java.lang.String")) {
				// For a static field, Field.get ignores the instance argument. An instance is
				// built anyway so that an instance field would also resolve. A new ODConfig is
				// created for every lookup.
				ODConfig odConfig = new ODConfig();
				value = (String) field.get(odConfig);
			}
		} catch (Exception x) {
			value = null;
		}

		return value;
	}

	/**
	 * Parse the name/value pairs (JSON format) into a vector of string name/value pairs.
	 * 
	 * @param	customPropertiesString  custom property string
	 * @return	vector of name/value pairs
	 */
	private Vector<String[]> getCustomPropertyPairs(String customPropertiesString)
	{
		// This local vector shadows the inherited properties field, so "properties" means the
		// result within this method only.
		Vector<String[]> properties = new Vector<String[]>();
		
		// A null or empty string yields an empty vector, not null, so callers can loop without
		// checks.
		if ( customPropertiesString != null &&  customPropertiesString.length() > 0)
		{		
			// Any failure, such as bad JSON, a non-object element or a non-string value, is
			// logged as a warning. Pairs read before the failing element stay in the result, and
			// the rest are lost.
			try
			{
				// The expected input is a JSON array of objects with "name" and "value", for
				// example [{"name":"mime-afp","value":"x"}], which gives one pair
				// {"mime-afp","x"}. A missing key leaves null in that slot of the pair.
				JSONArray customProps = JSONArray.parse(customPropertiesString);				
				for (int i = 0; i < customProps.size(); i++){
					JSONObject object = (JSONObject) customProps.get(i);
					String[] pair = new String[2];
					pair[0] = (String) object.get("name");
					pair[1] = (String) object.get("value");
					properties.add(pair);
				}
				
			} catch (Exception e){
				AdminLogger.logWarning(ODLoginConfig.class, "getCustomPropertyPairs",
					"Unable to parse the custom properties; remaining entries are ignored: " + e);
			}
		}
		
		return properties;
	}
}
