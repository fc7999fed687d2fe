package com.ibm.ecm.util.viewone;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

/**
 * Utility class to manage the iviewpro.streamer.properties, 
 * iviewpro.redacttofile.properties and virtual.log properties.
 * 
 */
public class DaejaConfigFileUtil {
    public static final String STREAMER_PREFIX = "streamer";
    public static final String REDACTION_PREFIX = "redact";
    public static final String VIRTUAL_PREFIX = "virtual";
    
    // streamer properties
    public static final String STREAMER_LOG_FILE = STREAMER_PREFIX + ".logFile";
    public static final String STREAMER_MODIFIED_DOCUMENT_CHECK_METHOD = STREAMER_PREFIX + ".modifiedDocumentCheckMethod";
    public static final String STREAMER_DOC_ID_PROTOTYPE = STREAMER_PREFIX + ".docIdPrototype";
    public static final String STREAMER_CACHE_ROOT = STREAMER_PREFIX + ".cacheRoot";
    public static final String STREAMER_SIGN_IN_RESOURCE = STREAMER_PREFIX + ".signInResource";
    public static final String STREAMER_COOKIE_LIST = STREAMER_PREFIX + ".sessionCookieList";
    
    // redaction properties
    public static final String REDACTION_EMPTY_BURNT_DOCS_ON_RESTART = REDACTION_PREFIX + ".emptyBurntDocsOnRestart";
    public static final String REDACTION_ORIGINAL_DOC_URL = REDACTION_PREFIX + ".originalDocURL";
    public static final String REDACTION_LOG_FILE = REDACTION_PREFIX + ".logFile";
    public static final String REDACTION_REPOSIOTRY_TYPE = REDACTION_PREFIX + ".repositoryType";
    public static final String REDACTION_SIGN_IN_RESOURCE = REDACTION_PREFIX + ".signInResource";
    public static final String REDACTION_MODIFIED_DOCUMENT_CHECK_METHOD = REDACTION_PREFIX + ".modifiedDocumentCheckMethod";
    public static final String REDACTION_REDACTION_RESPONSE_TYPE = REDACTION_PREFIX + ".redactionResponseType";
    public static final String REDACTION_SESSION_COOKIE_LIST = REDACTION_PREFIX + ".sessionCookieList";
    public static final String REDACTION_DOC_ID_PROTOTYPE = REDACTION_PREFIX + ".docIdPrototype";
    
    // virtual properties
    public static final String VIRTUAL_LOG_FILE = VIRTUAL_PREFIX + ".logFile";
    
    // Merged properties (streamer.*, redact.*, virtual.*)
    private static Properties properties = new Properties();
    
    // Properties from the old filenetViewer_properties.jsp
    private static Properties appletProperties = new Properties();
    
    // A set containing the keys from iviewpro.streamer.properties - it also exists
    // as "streamer."
    private static Set<String> streamerPropertyKeys = new HashSet<String>();

    // A set containing the keys from iviewpro.redacttofile.properties - it also 
    // exists as "redact."
    private static Set<String> redactionPropertyKeys = new HashSet<String>();

    private static Boolean loaded = false;
    private static Logger.LoggingContext loggingContext = null;
    private static String streamerPropertiesFileName = null;
    private static String redactionPropertiesFileName = null;

    /**
     * Default load properties.  Does not force reload of properties.
     * @param servletContext The servlet context of the gateway.
     */
    public static Properties loadProperties(ServletContext servletContext) {
        return loadProperties(servletContext, false);
    }
    
    /**
     * Method which loads the properties. 
     * 
     * Files are loaded from the directory given by the
     * iviewproConfigurationDirectory init parameter.
     * 
     * @param servletContext The servlet context of the gateway.
     * @param forceReload Whether to force a reload if loaded previously.
     * @return The properties object representing the merged iviewpro.streamer.properties,
     *         iviewpro.redacttofile.properties and virtual.log properties.
     */
    public static Properties loadProperties(ServletContext servletContext, boolean forceReload) {
        String methodName = "loadProperties";
        
        // One lock covers the whole load, so callers racing on first use read the files once;
        // forceReload repeats the load under the same lock.
        synchronized (DaejaConfigFileUtil.class) {
            // A reload clears the static collections first, so a key removed from a file does
            // not keep the value it had from the earlier load.
            if(!loaded || forceReload) {
                properties.clear();
                streamerPropertyKeys.clear();
                redactionPropertyKeys.clear();
                appletProperties.clear();
                loggingContext = Logger.getLoggingContext(servletContext);
    
                // If this init parameter is absent, java.io.File treats the null parent as
                // missing, and both names resolve against the working directory.
                String iviewproConfigurationDirectory = servletContext.getInitParameter("iviewproConfigurationDirectory");
                File streamerPropertiesFile = new File(iviewproConfigurationDirectory, "iviewpro.streamer.properties");
                File redactPropertiesFile = new File(iviewproConfigurationDirectory, "iviewpro.redacttofile.properties");
                streamerPropertiesFileName = streamerPropertiesFile.getPath();
                redactionPropertiesFileName = redactPropertiesFile.getPath();
                
                Logger.logDebug(DaejaConfigFileUtil.class, methodName, loggingContext, "Looking for streamer configuration in: " + streamerPropertiesFileName);
                // Both files go into one map. The "streamer." and "redact." prefixes keep equal
                // keys from the two files apart.
                loadPropertyFile(properties, streamerPropertyKeys, loggingContext, streamerPropertiesFile, STREAMER_PREFIX);
                
                Logger.logDebug(DaejaConfigFileUtil.class, methodName, loggingContext, "Looking for redaction configuration in: " + redactionPropertiesFileName);
                loadPropertyFile(properties, redactionPropertyKeys, loggingContext, redactPropertiesFile, REDACTION_PREFIX);
                
                // This must run after both files are loaded, because it derives its value from
                // their logFile entries.
                initializeVirtualLogFile(properties);
        
                loadAppletPropertyFile(servletContext, loggingContext);
                
                // This is set even when files were missing or unreadable, since those cases are
                // only logged. Getters then return null for absent keys instead of reporting "not
                // loaded".
                loaded = true;
            }
        }

        return properties;
    }

    /*
     * This puts the virtual.logFile in the same directory
     * as the streamer.logFile or redact.logFile.  Prefers
     * streamer.logFile if it exists.
     */
    private static void initializeVirtualLogFile(Properties properties) {
        // Example: streamer.logFile=/logs/streamer.log gives virtual.logFile=/logs/virtual.log. If
        // neither logFile is set, virtual.logFile stays unset.
        String logFileStr = properties.getProperty(STREAMER_LOG_FILE);
        if(logFileStr == null) {
            logFileStr = properties.getProperty(REDACTION_LOG_FILE);
        }
        
        if(logFileStr != null) {
            File logFile = new File(logFileStr);
            // This is null when the log file name has no directory part, and File(null,
            // "virtual.log") then yields just "virtual.log".
            String logDir = logFile.getParent();
            logFile = new File(logDir, "virtual.log");
            properties.setProperty(VIRTUAL_LOG_FILE, logFile.toString());
        }
    }

    /**
     * This gets a internal property from the merged property set.
     * @param key The key of the property to get.
     * @return The value of the property.
     */
    public static String getProperty(String key) {
        // Takes the full prefixed key, e.g. "streamer.cacheRoot", whereas getStreamerProperty
        // takes "cacheRoot".
        return getInternalProperty(properties, key);
    }
    
    /**
     * This gets the set of keys from the iviewpro.streamer.properties file.
     * @return The set of keys from the iviewpro.streamer.properties file or an
     *         empty set if the properties file is not loaded.
     */
    public static Set getStreamerPropertyKeySet() {
        // Keys are unprefixed, as written in the file. The result is a read-only view of the live
        // set, so a later reload shows through it.
        return Collections.unmodifiableSet(streamerPropertyKeys);
    }

    /**
     * This gets a property from the iviewpro.streamer.properties file. 
     * @param key The key of the property to get.
     * @return The value of the property.
     */
    public static String getStreamerProperty(String key) {
        return getMergedProperty(STREAMER_PREFIX, key);
    }

    /**
     * This gets the set of keys from the iviewpro.redacttofile.properties file.
     * @return The set of keys from the iviewpro.redacttofile.properties file or an
     *         empty set if the properties file is not loaded.
     */
    public static Set getRedactionPropertyKeySet() {
        return Collections.unmodifiableSet(redactionPropertyKeys);
    }

    /**
     * This gets a property from the iviewpro.redacttofile.properties file. 
     * @param key The key of the property to get.
     * @return The value of the property.
     */
    public static String getRedactionProperty(String key) {
        return getMergedProperty(REDACTION_PREFIX, key);
    }
    
    private static String getMergedProperty(String prefix, String key) {
        // Unlike getInternalProperty, there is no loaded check or debug log here. Before the first
        // load the map is empty, so the result is null.
        return (String)properties.get(prefix + "." + key);
    }

    /**
     * This gets an applet property from the applet properties set.
     * @param key The key to get.
     * @return The value of the property.
     */
    public static String getAppletProperty(String key) {
        return getInternalProperty(appletProperties, key); 
    }
    
    /**
     * This gets the applet property set key set.
     * @return The applet property set key set.
     */
    public static Set getAppletPropertyKeySet() {
        // A read-only view of the live key set, so defaults and reloaded keys appear in it.
        return Collections.unmodifiableSet(appletProperties.keySet());
    }

    private static String getInternalProperty(Properties properties, String key) {
        String methodName = "getInternalProperty";
        String value = null;
        
        // Before the first load every lookup returns null and logs the key at debug level.
        if(loaded && (properties != null)) {
            value = properties.getProperty(key);
        } else {
            Logger.logDebug(DaejaConfigFileUtil.class, methodName, loggingContext, "ViewONE config file properties are not loaded. key = " + key);
        }

        return value;
    }
    
    /**
     * This gets the file name of the iviewpro.streamer.properties file.
     * @return The file name of the iviewpro.streamer.properties file.
     */
    public static String getStreamerPropertiesFileName() {
        // Null until loadProperties has run at least once.
        return streamerPropertiesFileName;
    }
    
    /**
     * This gets the file name of the iviewpro.redacttofile.properties file.
     * @return The file name of the iviewpro.redacttofile.properties file.
     */
    public static String getRedactionPropertiesFileName() {
        return redactionPropertiesFileName;
    }
    
    /*
     * This method loads properties from a given file
     * into the loadToProperties collection and a
     * keys set if the file exists.  The property
     * keys are changed to the format <prefix>.<key>.
     */
    private static void loadPropertyFile(Properties loadToProperties, Set<String> keys, Logger.LoggingContext loggingContext, File file, String prefix) {
        String methodName = "loadPropertyFile";
        Logger.logEntry(DaejaConfigFileUtil.class, methodName, loggingContext);
        // A missing file is not an error. Nothing is merged for it and only a debug line is
        // written.
        if (file.exists()) {
            Properties properties = new Properties();
            try {
                // Properties.load reads the whole stream before any key is copied. An IOException
                // here therefore merges nothing from this file.
                FileInputStream fis = new FileInputStream(file);
                try {
                    properties.load(fis);
                } finally {
                    fis.close();
                }
                Iterator i = properties.keySet().iterator();
                while(i.hasNext()) {
                    String key = (String)i.next();
                    // Example: "cacheRoot=/cache" in the streamer file is stored as
                    // "streamer.cacheRoot" in the map, while the key set gets "cacheRoot".
                    loadToProperties.put(prefix + "." + key, properties.get(key));
                    keys.add(key);
                }
            }
            catch (IOException ioe)
            {
                Logger.logError(DaejaConfigFileUtil.class, methodName, loggingContext, "Could not open " + file.getAbsolutePath());
                Logger.logError(DaejaConfigFileUtil.class, methodName, loggingContext, ioe);
            }
        } else {
            Logger.logDebug(DaejaConfigFileUtil.class, methodName, loggingContext, "Properties file was not found: " + file.getPath());
        }
        Logger.logExit(DaejaConfigFileUtil.class, methodName, loggingContext);
    }

    /*
     * This loads the old annotation properties from filenetViewer_properties.jsp.
     * Defaults are then set for any of the required properties that are missing.
     */
    private static void loadAppletPropertyFile(ServletContext servletContext, Logger.LoggingContext loggingContext) {
        String methodName = "loadAppletPropertyFile";
        Logger.logEntry(DaejaConfigFileUtil.class, methodName, loggingContext);
        // The path is relative to the web application root, not to iviewproConfigurationDirectory.
        InputStream is = servletContext.getResourceAsStream("/applets/filenetViewer_properties.jsp");
        Logger.logDebug(DaejaConfigFileUtil.class, methodName, loggingContext, "Attempting to load configuration from " + "/applets/filenetViewer_properties.jsp" + " to load.");
        if(is != null) {
            Logger.logDebug(DaejaConfigFileUtil.class, methodName, loggingContext, "Loading " + "/applets/filenetViewer_properties.jsp" + "...");
            BufferedReader appletReader = new BufferedReader(new InputStreamReader(is));
            StringBuffer jsonBuffer = new StringBuffer();
            boolean loading = false;
            try {
                String line = appletReader.readLine();
                int lineNumber = 1;
                while(line != null) {
                    // look for properties and add to buffer
                    if(loading) {
                        // Only lines inside the filenetViewerParameters block are captured. Lines
                        // that start with // or have no colon are skipped.
                        if(!line.trim().startsWith("//") && (line.indexOf(":") > -1)) {
                            Logger.logDebug(DaejaConfigFileUtil.class, methodName, loggingContext, "Processing line " + lineNumber + ": " + line);
                            // Only the text before the first colon becomes the key and the text
                            // after it the value, each trimmed. Example: "  annotateEdit: true,"
                            // appends "\"annotateEdit\":true,".
                            StringTokenizer st = new StringTokenizer(line, ":");
                            if(st.hasMoreTokens()) {
                                String left = st.nextToken().trim();
                                if(st.hasMoreTokens()) {
                                    String right = line.substring(line.indexOf(":") + 1).trim();
                                    jsonBuffer.append("\"")
                                              .append(left)
                                              .append("\":")
                                              .append(right);
                                }
                            }
                        }
                    }
                    
                    // look for start and end to begin and end capture
                    if(line.trim().equals("var filenetViewerParameters = {")) {
                        Logger.logDebug(DaejaConfigFileUtil.class, methodName, loggingContext, "Found opening brace (begin capture) on line " + lineNumber + ": " + line);
                        // This check runs after the capture step for the same line. The opening
                        // line is therefore never captured itself, and capture starts with the
                        // next line.
                        jsonBuffer.append("{");
                        loading = true;
                    } else if(line.trim().equals("};")) {
                        Logger.logDebug(DaejaConfigFileUtil.class, methodName, loggingContext, "Found closing brace (end capture) on line " + lineNumber + ": " + line); 
                        // The closing "};" line has no colon, so it adds nothing before the brace
                        // closes the object.
                        jsonBuffer.append("}");
                        loading = false;
                    }
                    
                    line = appletReader.readLine();
                    ++lineNumber;
                }
                
                // add json
                if(jsonBuffer.length() > 0) {
                    Logger.logDebug(DaejaConfigFileUtil.class, methodName, loggingContext, "JSON extracted from filenetViewer_properties.jsp:");
                    Logger.logDebug(DaejaConfigFileUtil.class, methodName, loggingContext, jsonBuffer.toString());
                    JSONArtifact artifact = JSON.parse(jsonBuffer.toString());
                    // Only an object result is copied. Any other parse result leaves
                    // appletProperties as it was, and the defaults below still apply.
                    if(artifact instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject)artifact;
                        Iterator i = jsonObject.entrySet().iterator();
                        while(i.hasNext()) {
                            Map.Entry entry = (Map.Entry)i.next();
                            // Entries are copied before the defaults are set, so values from the
                            // JSP take precedence over them.
                            appletProperties.put(entry.getKey(), entry.getValue());
                        }
                    }
                } else {
                    Logger.logDebug(DaejaConfigFileUtil.class, methodName, loggingContext, "No parameters were captured from filenetViewer_properties.jsp");
                }
            }
            catch (IOException ioe) {
                // A read failure is logged only when debug logging is on. The defaults below are
                // still applied.
                if(Logger.isDebugLogged()) {
                    Logger.logError(DaejaConfigFileUtil.class, "loadAppletPropertyFile", loggingContext, ioe);
                }
            }
            finally {
                try {
                    appletReader.close();
                } catch (IOException ioe) {
                    Logger.logDebug(DaejaConfigFileUtil.class, methodName, loggingContext, "Could not close " + "/applets/filenetViewer_properties.jsp");
                }
            }
        } else {
            Logger.logDebug(DaejaConfigFileUtil.class, methodName, loggingContext, "Could not find " + "/applets/filenetViewer_properties.jsp" + " to load.");
        }
        
        // Defaults for properties not given in filenetViewer_properties.jsp.
        setDefaultAppletProperty("annotateEdit", "true");
        setDefaultAppletProperty("annotationUnits", "inches");
        setDefaultAppletProperty("filenetAlwaysRubberband", "true");
        setDefaultAppletProperty("Photometric", "true");
        setDefaultAppletProperty("scale", "ftow");
        Logger.logExit(DaejaConfigFileUtil.class, methodName, loggingContext);
    }
    
    /**
     * Sets a value only when the key is absent, so it never overrides a value from the JSP or from
     * an earlier load.
     */
    private static void setDefaultAppletProperty(String key, String value) {
        if(key != null && value != null) {
            if(!appletProperties.containsKey(key)) {
                appletProperties.put(key, value);
            }
        }
    }
}
