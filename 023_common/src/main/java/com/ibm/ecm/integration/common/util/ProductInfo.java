/*
 * Reads product and build details from a classpath properties file into fields that the getters
 * return. Each constructor calls init, which loads the file through ConfigObject.setConfigFile
 * (this already runs loadConfig), and then calls loadConfig once more. An IOException from loading
 * is logged and not rethrown.
 */
package com.ibm.ecm.integration.common.util;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Loads product and build information from a properties file
 * (build.properties by default).
 *
 */
public class ProductInfo extends ConfigObject
{
	private Log logger = LogFactory.getLog(ProductInfo.class);
	
	public static final String DEFAULT_PRODUCT_INFO_FILE = "build.properties";
	public static final String DEFAULT_PRODUCT_NAME = "IBM CMIS";
	public static final String DEFAULT_PRODUCT_VERSION = "2.0.3";
	public static final String PRODUCT_INFO_FILE = "productInfoFile";
	
	public static final String PROP_PRODUCT_NAME = "product.name";
	public static final String PROP_SHORT_NAME = "product.short.name";
	public static final String PROP_LONG_NAME = "product.long.name";
	public static final String PROP_VERSION = "product.version";
	public static final String PROP_ACRONYM = "product.acronym";
	public static final String PROP_BUILD_NUMBER = "build.number";
	public static final String PROP_BUILD_TIMESTAMP = "build.timestamp";
	public static final String PROP_INFO_CENTER_URL = "info.center.url";
	
	private String productInfoFile = DEFAULT_PRODUCT_INFO_FILE;
	
	private String productName;
	private String shortName;
	private String longName;
	private String acronym;
	private String version;
	private String buildNumber;
	private String buildTimestamp;
	private String infoCenterUrl;
	
	public ProductInfo() {
		// Runs after the field initializers, so productInfoFile already holds
		// DEFAULT_PRODUCT_INFO_FILE.
		this.init();
		this.loadConfig();
	}

	public ProductInfo(String productInfoFile) {
	    // Assigned before init because init loads whatever name productInfoFile holds at that
	    // moment.
	    this.productInfoFile = productInfoFile;
		this.init();
		this.loadConfig();
	}

	public void init() {
		try {
			// Resolves the name as a class-loader resource, for example build.properties at the
			// classpath root.
			this.setConfigFile(productInfoFile);
		} catch (IOException ioe) {
			if (logger.isErrorEnabled()) {
				logger.error("Error in reading product information file " + productInfoFile, ioe);
			}
		}
	}
	
	@Override
	public void loadConfig() {
		// Each value comes from ConfigObject.getProperty, trimmed, or null when the key is absent;
		// none of the DEFAULT_ constants is applied here.
		this.productName = this.getProperty(PROP_PRODUCT_NAME);
		this.shortName = this.getProperty(PROP_SHORT_NAME);
		this.longName = this.getProperty(PROP_LONG_NAME);
		this.acronym = this.getProperty(PROP_ACRONYM);
		this.version = this.getProperty(PROP_VERSION);
		this.buildNumber = this.getProperty(PROP_BUILD_NUMBER);
		this.buildTimestamp = this.getProperty(PROP_BUILD_TIMESTAMP);
		this.infoCenterUrl = this.getProperty(PROP_INFO_CENTER_URL);
	}

	/**
	 * @return the productName
	 */
	public String getProductName() {
		return productName;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @return the productInfoFile
	 */
	public String getProductInfoFile() {
		return productInfoFile;
	}

	/**
	 * @param productInfoFile the productInfoFile to set
	 */
	public void setProductInfoFile(String productInfoFile) {
		// Changing the name reloads nothing; the fields keep their values until init is called
		// again.
		this.productInfoFile = productInfoFile;
	}

	public String getShortName() {
		return shortName;
	}

	public String getLongName() {
		return longName;
	}

	public String getBuildNumber() {
		return buildNumber;
	}
	
	public String getAcronym() {
		return acronym;
	}

	public String getInfoCenterUrl() {
		return infoCenterUrl;
	}
	
	public String getBuildTimestamp() {
		return buildTimestamp;
	}

	
	
	
}
