/*
 * Builds one process-wide Properties set for the conversion engine and hands it out from a
 * synchronized static accessor. The first call creates the single instance. Its constructor tries
 * the configured file stream and asks the servlet context chain for a stream only when that yields
 * no entries. Each stream goes through loadEngineProperties, which closes it and logs any failure
 * instead of throwing, so the fallback depends only on whether any entries were loaded.
 */
package com.ibm.ecm.beans.viewer;

import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.configuration.ConversionConfig;
import com.ibm.ecm.serviceability.NonServiceLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * Loads the properties used by the conversion engine. They are read from the properties file path
 * of the conversion configuration; if that yields nothing, from the file named by the
 * DocServicesPropertiesFile context parameter, then from /WEB-INF/DocServices.properties,
 * /WEB-INF/DocServices.properties.default and finally the built-in default.
 */
public class ConversionEngineConfig {
	/**
	 * Cached instance shared by all callers; it stays null until the first call to
	 * properties(config, servletContext).
	 */
	private static ConversionEngineConfig engineConfig;
	private Properties properties;

	/**
	 * Only the first call's config and servletContext matter: once the instance exists, later
	 * arguments are ignored and the same Properties object is returned. Synchronization keeps two
	 * concurrent first callers from each building an instance.
	 */
	public static synchronized Properties properties(ConversionConfig config, ServletContext servletContext) {
		if (engineConfig != null) {
			return engineConfig.properties();
		}
		engineConfig = new ConversionEngineConfig(config, servletContext);
		return engineConfig.properties();
	}

	ConversionEngineConfig(ConversionConfig config, ServletContext servletContext) {
		this.properties = loadEngineProperties(enginePropertiesFromConfig(config));
		// An empty result covers a null config, a blank path, a file that could not be opened or
		// read, and a file with no entries, and all of them fall back to the servlet context
		// sources.
		if (this.properties.isEmpty()) {
			this.properties = loadEngineProperties(enginePropertiesFromApp(servletContext));
		}
		NonServiceLogger.logInfo(this, "findEngineProperties", "loaded engine properties "+this.properties.size());
	}

    Properties properties() {
		return properties;
	}
    
	@SuppressSecurityTrace
	private InputStream enginePropertiesFromConfig(ConversionConfig config) {
		if (config == null) {
			return null;
		}
		InputStream enginePropertiesStream = null;		
		try {
			String path = config.getPropertiesFilePath();
			// A null or empty path means there is no configured file; an error while opening is
			// logged and also leaves the result null.
			if ((path != null) && (!path.isEmpty())) {
				NonServiceLogger.logInfo(this, "enginePropertiesFromConfig", "engine properties from config: "+path);
				enginePropertiesStream = Files.newInputStream(Paths.get(path));
			}
		} catch (Exception e) {
			NonServiceLogger.logError(this, "enginePropertiesFromConfig", e);
		}
		return enginePropertiesStream;
	}

	private InputStream enginePropertiesFromApp(ServletContext servletContext) {
		// With no servlet context the method returns at once, so the built-in classpath default is
		// not tried either and the caller ends up with empty properties.
		if (servletContext == null) {
			return null;
		}
		InputStream enginePropertiesStream = null;
		if (servletContext != null) {
            String filePath = servletContext.getInitParameter("DocServicesPropertiesFile");
            try {
                if (filePath != null) {
                	NonServiceLogger.logInfo(this, "enginePropertiesFromApp", "get engine properties from" + filePath);
                    enginePropertiesStream = new FileInputStream(filePath);
                }
            } 
            catch (Exception fileException) {
            	NonServiceLogger.logInfo(this, "enginePropertiesFromApp", "Could not load DocServicesPropertiesFile from " + filePath);
            }

            // Each fallback runs only when the previous source produced no stream; a
            // DocServicesPropertiesFile that cannot be opened is logged at info level and skipped.
            if (enginePropertiesStream == null) {
    			NonServiceLogger.logInfo(this, "enginePropertiesFromApp", "get customized engine properties");
                enginePropertiesStream = servletContext.getResourceAsStream("/WEB-INF/DocServices.properties");
            }

            if (enginePropertiesStream == null) {
    			NonServiceLogger.logInfo(this, "enginePropertiesFromApp", "get default engine properties");
                enginePropertiesStream = servletContext.getResourceAsStream("/WEB-INF/DocServices.properties.default");
            }
        }

        if (enginePropertiesStream == null) {
			NonServiceLogger.logInfo(this, "enginePropertiesFromApp", "get built-in engine properties");
            // A relative resource name, so it is resolved against this class's package on the
            // classpath.
            enginePropertiesStream = getClass().getResourceAsStream("DocServices.properties.default");
        }
        return enginePropertiesStream;
	}

	/**
	 * Loads the doc services configuration properties file into a Properties object
	 *
	 * @return Properties object containing the doc services properties
	 */
	private Properties loadEngineProperties(final InputStream enginePropertiesStream) {
		Properties engineProperties = new Properties();
		// A null stream gives an empty Properties, which the constructor treats as nothing found.
		if (enginePropertiesStream == null) {
			return engineProperties;
		}
		try {
			engineProperties.load(enginePropertiesStream);

		} catch (final Exception e) {
			NonServiceLogger.logError(this, "loadEngineProperties", e);
		} finally {
			// The stream is closed here whether or not loading succeeded, so a caller must not
			// reuse it; errors on close are only logged.
			try {
				enginePropertiesStream.close();
			} catch (IOException e) {
				NonServiceLogger.logError(this, "loadEngineProperties", e);
			}
		}
		return engineProperties;
	}

}
