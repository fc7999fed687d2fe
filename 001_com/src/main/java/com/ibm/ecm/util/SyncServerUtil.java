/*
 * Supports the sync service endpoints of the web application. It builds the sync service URL from
 * a system property or from the incoming request, creates a ServiceManager through
 * DefaultServiceManagerFactory and caches it in the HTTP session. It also checks whether a sync
 * client's version lies between a per-client-type minimum and a maximum derived from the product
 * release. checkCompatibility drives the version path: it lazily fills maxClientVersionInfo, looks
 * up a ClientVersionInfo in minClientVersionInfoMap, and compares VersionInfo objects parsed from
 * dotted strings. The remaining static helpers reshape request headers, ids and the log level for
 * callers.
 */
package com.ibm.ecm.util;

import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.sync.service.api.DefaultServiceManagerFactory;
import com.ibm.ecm.sync.service.api.ServiceManager;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class SyncServerUtil {

    /**
     * Name of the Java system property that, when set, replaces the URL getSyncServiceURL would
     * otherwise compose from the request.
     */
    public static final String ENV_SYNC_SERVICE_URL_NAME = "syncServiceURL";
    /**
     * Session attribute key under which login stores the ServiceManager it creates, and from which
     * later calls without forcedLogin read it back.
     */
    public static final String SYNC_SERVICE_MANAGER = "syncServiceManager";

    public static final String CLIENT_TYPE_DEFAULT = "DEFAULT";
    public static final String CLIENT_TYPE_WINDOWS = "Windows";
    public static final String CLIENT_TYPE_MAC = "Mac";
    public static final String CLIENT_TYPE_MOBILE = "Mobile";

    /**
     * Built-in minimum client versions, used by ClientVersionInfo only when neither the
     * client-specific nor the generic system property below is set; the Mac minimum is higher than
     * the others.
     */
    public static final String MIN_CLIENT_VERSION_DEFAULT = "2.0.3.1";
    public static final String MIN_CLIENT_VERSION_WINDOWS = MIN_CLIENT_VERSION_DEFAULT;
    public static final String MIN_CLIENT_VERSION_MAC = "2.0.3.3";
    public static final String MIN_CLIENT_VERSION_MOBILE = MIN_CLIENT_VERSION_DEFAULT;

    /**
     * Names of Java system properties that override the built-in minimums; the type-specific one
     * wins over syncClientMinVersion when both are set.
     */
    public static final String ENV_MIN_CLIENT_VERSION_DEFAULT = "syncClientMinVersion";
    public static final String ENV_MIN_CLIENT_VERSION_WINDOWS = "winSyncClientMinVersion";
    public static final String ENV_MIN_CLIENT_VERSION_MAC     = "macSyncClientMinVersion";
    public static final String ENV_MIN_CLIENT_VERSION_MOBILE  = "mobileSyncClientMinVersion";

    /**
     * Upper bound for accepted client versions, built once on the first compatibility check;
     * volatile so the fully built object is visible to other threads after the double-checked
     * assignment in checkCompatibility.
     */
    private static volatile VersionInfo maxClientVersionInfo = null;
    /**
     * Read-only table from client type name to its minimum-version rules; getClientVersionInfo
     * falls back to the DEFAULT entry for any type not listed here.
     */
    public static final Map<String, ClientVersionInfo> minClientVersionInfoMap =
            Collections.unmodifiableMap(new HashMap<String, ClientVersionInfo>() {{
                put(CLIENT_TYPE_DEFAULT, new ClientVersionInfo(CLIENT_TYPE_DEFAULT, MIN_CLIENT_VERSION_DEFAULT, ENV_MIN_CLIENT_VERSION_DEFAULT));
                put(CLIENT_TYPE_WINDOWS, new ClientVersionInfo(CLIENT_TYPE_WINDOWS, MIN_CLIENT_VERSION_WINDOWS, ENV_MIN_CLIENT_VERSION_WINDOWS));
                put(CLIENT_TYPE_MAC, new ClientVersionInfo(CLIENT_TYPE_MAC, MIN_CLIENT_VERSION_MAC, ENV_MIN_CLIENT_VERSION_MAC));
                put(CLIENT_TYPE_MOBILE, new ClientVersionInfo(CLIENT_TYPE_MOBILE, MIN_CLIENT_VERSION_MOBILE, ENV_MIN_CLIENT_VERSION_MOBILE));
            }});

    static {
        // Prints a marker to standard output once, when the JVM initializes this class.
        System.out.println("SyncServerUtil LOADED IN MEM");
    }

    /**
     * Returns a boolean value indicating whether the CM sync server is
     * available.
     * 
     * @return true if the CM sync server is available
     */
    public static boolean isSyncServerAvailable() {
        // Returns true unconditionally as written, so login always takes its connecting branch.
        return true;

    }

    public static boolean isDesktopSyncEnabled(HttpServletRequest request) {
        // Reads the sync flag from the desktop configuration resolved for this request, unlike
        // checkCompatibility, which resolves the desktop by application and desktop name.
        DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(request);

        return desktopConfig.getSyncEnabled();
    }

    /**
     * Returns the location of the CM sync server
     * 
     * @return the location of the CM sync server
     */
    @SuppressWarnings("deprecation")
    public static String getSyncServiceURL(HttpServletRequest request) {

        String methodName = "getSyncServiceURL";
        Logger.logEntry(SyncServerUtil.class, methodName, request);
        try {

            // To override the auto-computed url, this can be set as a system property
            String envSyncServiceURL = System.getProperty(ENV_SYNC_SERVICE_URL_NAME);
            // A set system property short-circuits the computation, so the request is not
            // inspected at all.
            if (envSyncServiceURL != null) {
                Logger.logDebug(SyncServerUtil.class, methodName, request, "The envSyncServiceURL system property contains '" + envSyncServiceURL + "'");
                return envSyncServiceURL;
            }


            // Let's create the syncServiceURL by looking information from the requester
            String requestUrl = request.getRequestURL().toString();
            Logger.logDebug(SyncServerUtil.class, methodName, request, "getRequestURL()=> " + request.getRequestURL() 
                    + ", getAuthType()=> " + request.getAuthType()
                    + ", getScheme()=> " + request.getScheme() 
                    + ", getContextPath()=> " + request.getContextPath() );
            Logger.logDebug(SyncServerUtil.class, methodName, request, "getLocalName => " + request.getLocalName() 
                    + ", getLocalAddr => " + request.getLocalAddr()
                    + ", getLocalPort => " + request.getLocalPort() );
            Logger.logDebug(SyncServerUtil.class, methodName, request, "getServerName=> " + request.getServerName() 
                    + ", getServerPort => " + request.getServerPort()
                    + ", getRemoteHost => " + request.getRemoteHost()
                    + ", getRemotePort => " + request.getRemotePort() );

            // Once we have the request URL, let's create the absolute sync service URL
            String[] urlTemp = requestUrl.split("/");
            String baseUrl = urlTemp[0] + "//" + urlTemp[1];
            String tailUrl = requestUrl.substring(baseUrl.length(), requestUrl.length());
            baseUrl += tailUrl.substring(0, tailUrl.indexOf(request.getContextPath()));
            Logger.logDebug(SyncServerUtil.class, methodName, request, "baseUrl=>  " + baseUrl );

            String url = baseUrl + "/sync/api";
            Logger.logDebug(SyncServerUtil.class, methodName, request, "No syncServiceURL defined. Dynamically composed sync service URL is " + url);


            return url;
        } catch (Exception exp) {

            // Any exception while composing the URL, such as a context path absent from the
            // request URL making substring fail, is logged and turned into a null result.
            Logger.logError(SyncServerUtil.class, methodName, "Failed to retrieve sync service URL", exp);
            return null;

        } finally {

            Logger.logExit(SyncServerUtil.class, methodName, request);
        }
    }

    /**
     * Log into the sync service if we have not already logged in.
     * 
     * @param request
     * @param forcedLogin Forces the creation of a new ServiceManager. When set
     *                    to false, the ServiceManager may be cached.
     * @return the sync service
     */
    public static ServiceManager login(HttpServletRequest request, boolean forcedLogin) {

        // Delegates with no credentials, so the factory receives only the URL and log level.
        return login(request, forcedLogin, null, null);
    }

    /**
     * Log into the sync service if we have not already logged in.
     * 
     * @param request
     * @return the sync service
     */
    public static ServiceManager login(HttpServletRequest request) {

        // Reuses a ServiceManager already in the session when one exists.
        return login(request, false, null, null);
    }

    /**
     * Log into the sync service if we have not already logged in.
     * 
     * @param request
     * @param forcedLogin Forces the creation of a new ServiceManager. When set
     *                    to false, the ServiceManager may be cached.
     * @param username 
     *                 Username to login with
     * @param password 
     *                 Password to send with user name
     * 
     * @return the sync service
     */
    public static ServiceManager login(HttpServletRequest request, boolean forcedLogin, String username, String password) {

        String methodName = "login";
        Logger.logEntry(SyncServerUtil.class, methodName, request);

        if (SyncServerUtil.isSyncServerAvailable()) {
            Logger.logDebug(SyncServerUtil.class, methodName, request, "Attempting to log into the sync server");

            ServiceManager serviceManager = null;
            // Requires an existing session, since getSession(false) does not create one; the
            // ServiceManager is cached per session under SYNC_SERVICE_MANAGER.
            Object obj = request.getSession(false).getAttribute(SYNC_SERVICE_MANAGER);
            // A new ServiceManager is built when none is cached or the caller forces it, and the
            // new one replaces the cached one in the session.
            if (obj == null || forcedLogin) {

                Logger.logDebug(SyncServerUtil.class, "login", request, "Sync service object does not exist..attempting login");
                String url = getSyncServiceURL(request);
                Logger.logDebug(SyncServerUtil.class, "login", request, "Sync service URL: " + url);

                Properties props = new Properties();
                props.setProperty("url", url);
                // Passes the server's current log level as a java.util.logging level name; see
                // getLogLevel.
                props.setProperty("log", getLogLevel());

                // Credentials are only passed when both are given
                if (username != null && password != null) {
                    props.setProperty("userId", username);
                    props.setProperty("password", password);
                }

                Logger.logDebug(SyncServerUtil.class, "login", request, "Logging into sync service: " + url);

                serviceManager = DefaultServiceManagerFactory.getInstance().getServiceManager(props);

                if (Logger.isDebugLogged()) {
                    // Keep the password out of the log
                    Properties loggedProps = (Properties) props.clone();
                    loggedProps.remove("password");
                    Logger.logDebug(SyncServerUtil.class, "login", request, "Saving service manager: " + serviceManager.toString() + " " + loggedProps.toString());
                }

                request.getSession(false).setAttribute(SYNC_SERVICE_MANAGER, serviceManager);
                // obj now holds the new manager, so both branches return through the same cast
                // below.
                obj = serviceManager;
            }

            Logger.logExit(SyncServerUtil.class, methodName, request);
            return (ServiceManager) obj;
        }

        Logger.logExit(SyncServerUtil.class, methodName, request);
        // Reached only when isSyncServerAvailable reports false.
        return null;
    }

    /**
     * Throws BaseException when the client may not connect: error.desktop.invalid for a missing or
     * empty desktop configuration, desktopNotEnabledForSync when sync is off, and a not-compatible
     * error when the version falls outside the allowed range; it returns normally otherwise.
     */
    public static void checkCompatibility(HttpServletRequest request, String clientVersion, String clientType, String appName, String desktopName) throws Exception {
        String methodName = "checkCompatibility";
        Logger.logEntry(SyncServerUtil.class, methodName, request);

        // If the client version is not specified, take no action.
        if (clientVersion == null) {
            // A null version skips every check, including the desktop checks.
            return;
        }

        DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(appName, desktopName);
        if (desktopConfig != null && !desktopConfig.isEmpty()) {
            if (!desktopConfig.getSyncEnabled())
            {
                Logger.logDebug(SyncServerUtil.class, methodName, request, "Desktop not enabled for sync: " + desktopName);
                throw new BaseException("error.exception.desktopNotEnabledForSync", new Object[] {desktopName});
            }
            else {
                // Initialize max  version 
                if (maxClientVersionInfo == null) {
                    // The second null check under the class lock keeps two threads that both saw
                    // null from building the bound twice.
                    synchronized (SyncServerUtil.class) {
                        if (maxClientVersionInfo == null) {
                            // Limit maximum version to the current release,
                            // accepting any fixpack.
                            VersionInfo maxVersionInfo = new VersionInfo(ProductUtil.getRelease());
                            maxVersionInfo.fixpack = Integer.MAX_VALUE;
                            maxClientVersionInfo = maxVersionInfo;
                        }
                    }
                }

                // A malformed client version throws IllegalArgumentException or
                // NumberFormatException, which propagates to the caller.
                VersionInfo clientVersionInfo = new VersionInfo(clientVersion);        
                // The minimum is resolved from system properties or the built-in table on each
                // call, so a changed property applies to the next check.
                VersionInfo minClientVersionInfo = getClientMinSupportedVersion(request, clientType);


                if (Logger.isDebugLogged()) {
                    Logger.logDebug(SyncServerUtil.class, methodName, request, "Raw client version = '" + clientVersion + "'");
                    Logger.logDebug(SyncServerUtil.class, methodName, request, "Client version = '" + clientVersionInfo + "'");
                    Logger.logDebug(SyncServerUtil.class, methodName, request, "Min client version = '" + minClientVersionInfo + "'");
                    Logger.logDebug(SyncServerUtil.class, methodName, request, "Max client version = '" + maxClientVersionInfo + "'");
                }

                // perform comparison: Max >= Client >= Min   
                if (clientVersionInfo.compareTo(minClientVersionInfo) < 0 || clientVersionInfo.compareTo(maxClientVersionInfo) > 0) {
                    if (minClientVersionInfo.LA == 0) {
                        // The client version is incompatible with the server 
                        // and should be upgraded to the minimum client version or higher
                        throw new BaseException("error.exception.syncClientNotCompatible", new Object[] { minClientVersionInfo });
                    } else {
                        // The client version is incompatible with the server and should be 
                        // upgraded to the minimum client version (with its LA number) or higher 
                        throw new BaseException("error.exception.syncClientNotCompatibleLA", new Object[] { minClientVersionInfo.toString(false), minClientVersionInfo.LA });
                    }

                }
            }
        }
        else {
            throw new BaseException("error.desktop.invalid");
        }

        Logger.logExit(SyncServerUtil.class, methodName, request);
    }

    public static VersionInfo getClientMinSupportedVersion(HttpServletRequest request, String clientType) throws Exception {
        // Unknown client types resolve to the DEFAULT rules, so the lookup always yields an entry;
        // parsing the chosen minimum can still throw.
        return getClientVersionInfo(clientType).getMinSupportedVersion(request);
    }

    public static ClientVersionInfo getClientVersionInfo(String clientType) throws Exception {
        // HashMap.get accepts null, so a null clientType also ends up with the DEFAULT entry.
        ClientVersionInfo clientVersionInfo = minClientVersionInfoMap.get(clientType);
        if (clientVersionInfo == null) {
            // Not found, so use the default
            clientVersionInfo = minClientVersionInfoMap.get(CLIENT_TYPE_DEFAULT);
        }

        return clientVersionInfo;
    }

    /**
     * Get the request headers
     * @param request
     * @return a map of header names to header values
     */
    public static HashMap<String,String> getRequestHeaders(HttpServletRequest request){
        //Get a list of all the header names from the request
        HashMap<String,String> requestHeaders = new HashMap<String,String>();
        // Each header name maps to getHeader's value, which is the first value when a header is
        // repeated; later values are not kept.
        Enumeration en = request.getHeaderNames();
        while(en.hasMoreElements()){
            String headerName = (String) en.nextElement();
            requestHeaders.put(headerName, request.getHeader(headerName));
        }
        return requestHeaders;
    }

    public static String removeBracketsFromId(String id)
    {
        if (id != null)
        {
            // Removes every brace, not just a leading and trailing one: "{AB-12}" becomes "AB-12";
            // null is returned as is.
            id = id.replace("{", "").replace("}", "");
        }

        return id;
    }

    public static String getLogLevel() {
        // Maps the Logger's numeric level 1 to 6 onto java.util.logging level names for the sync
        // service's "log" property; any other number, including 0, yields SEVERE.
        switch(Logger.getLogLevel()) {
        case 1: return "SEVERE";
        case 2: return "WARNING";
        case 3: return "INFO";
        case 4: return "FINE";
        case 5: return "FINER";
        case 6: return "FINEST";
        default:
            return "SEVERE";
        }
    }

    public static String getObjectIdFromICNId(String docId,HttpServletRequest request){
        String methodName = "getObjectIdFromICNId";
        String objectId = docId;
        // A comma marks the composite id form, whose third comma-separated field is the object id:
        // "A,B,C" gives "C". Such an id needs at least three fields, or the index throws
        // ArrayIndexOutOfBoundsException; ids without a comma are returned unchanged.
        if (docId != null && docId.contains(",")) {
            Logger.logDebug(SyncServerUtil.class, methodName, request, "Retrieving the object ID from an ICN internal ID.");
            objectId = docId.split(",")[2];
            Logger.logDebug(SyncServerUtil.class, methodName, request, "objectID=" + objectId);
        }
        return objectId;

    }

    /**
     * Dotted version number compared field by field; fixpack and LA stay 0 when the string has no
     * fourth part.
     */
    public static class VersionInfo implements Comparable<VersionInfo> {
        int major, minor, mod, fixpack = 0, LA = 0;

        public VersionInfo(String version) {
            // Needs at least three parts, else IllegalArgumentException; a non-numeric part throws
            // NumberFormatException, and parts past the fourth are ignored.
            String[] tokens = version.split("\\.");
            if (tokens.length < 3)
                throw new IllegalArgumentException("Invalid version: " + version);
            major = Integer.parseInt(tokens[0]);
            minor = Integer.parseInt(tokens[1]);
            mod = Integer.parseInt(tokens[2]);
            if (tokens.length > 3) {
                String strValue = tokens[3];
                // A fourth part of up to three characters holds a one-digit fixpack followed by
                // the LA number, a longer one a two-digit fixpack: "1" gives fixpack 1, "105"
                // gives fixpack 1 and LA 5, "1234" gives fixpack 12 and LA 34.
                if (strValue.length() <= 3) {
                    fixpack = Integer.parseInt(strValue.substring(0, 1));
                    if (strValue.length() > 1) {
                        LA = Integer.parseInt(strValue.substring(1));
                    }
                }
                else {
                    fixpack = Integer.parseInt(strValue.substring(0, 2));
                    if (strValue.length() > 2) {
                        LA = Integer.parseInt(strValue.substring(2));
                    }                    
                }
            }
        }

        @Override
        public String toString() {
            return toString(true);
        }

        public String toString(boolean includeLA) {
            StringBuilder strVersion = new StringBuilder();
            strVersion.append(major).append(".").append(minor).append(".").append(mod).append(".").append(fixpack);
            if (LA != 0 && includeLA) {
                strVersion.append(" LA ").append(LA);
            }

            return strVersion.toString();
        }

        @Override
        public int compareTo(VersionInfo version) {
            // Returns the difference of the first unequal field, so callers rely only on its sign.
            if (major != version.major)
                return major - version.major;
            else if (minor != version.minor)
                return minor - version.minor;
            else if (mod != version.mod)
                return mod - version.mod;
            else if (fixpack != version.fixpack)
                return fixpack - version.fixpack;
            else if (LA != version.LA)
                return LA - version.LA;
            else 
                return 0;
        }
    }

    /**
     * Minimum-version rules for one client type: a built-in minimum and the name of the system
     * property that can override it.
     */
    public static class ClientVersionInfo {
        private String clientId = null;

        private String javaEnvMinClientVersion = null;
        private String minClientVersion = null;

        public ClientVersionInfo(String clientId, String minClientVersion, String javaEnvMinClientVersion) {
            this.clientId = clientId;
            this.javaEnvMinClientVersion = javaEnvMinClientVersion;
            this.minClientVersion = minClientVersion;
        }

        public VersionInfo getMinSupportedVersion(HttpServletRequest request) {
            String methodName = "getMinSupportedVersion";

            // Resolution order is the client-specific property, then the generic
            // syncClientMinVersion, then the built-in minimum; for Mac with no properties set this
            // yields 2.0.3.3. For the DEFAULT entry the first two properties are the same one.
            String minVersion = null;

            // to support backward compatibility, the specific client version
            // takes precedence
            // over the (older) generic client version, if both are defined
            // The following exposes the JAVA system property for the minimum client versions.
            // Note that these are java system properties, not Navigator-specific properties.
            if (System.getProperty(javaEnvMinClientVersion) != null) {
                minVersion = System.getProperty(javaEnvMinClientVersion);
                if (Logger.isDebugLogged()) {
                    Logger.logDebug(SyncServerUtil.class, methodName, request,
                            "Initialized sync client min version for '" + clientId + "' from Java system property '" + javaEnvMinClientVersion + "' with value '" + minVersion + "'");
                }
            } else if (System.getProperty(ENV_MIN_CLIENT_VERSION_DEFAULT) != null) {
                minVersion = System.getProperty(ENV_MIN_CLIENT_VERSION_DEFAULT);
                if (Logger.isDebugLogged()) {
                    Logger.logDebug(SyncServerUtil.class, methodName, request,
                            "Initialized sync client min version for '" + clientId + "' from Java system property '" + ENV_MIN_CLIENT_VERSION_DEFAULT + "' with value '" + minVersion + "'");
                }
            } else {
                minVersion = minClientVersion;
                if (Logger.isDebugLogged()) {
                    Logger.logDebug(SyncServerUtil.class, methodName, request,
                            "Initialized sync client min version for '" + clientId + "' with value '" + minVersion + "'");
                }
            }

            // An override that does not parse as a version makes this throw, and with it every
            // compatibility check for that client type.
            return new VersionInfo(minVersion);
        }

        public String getClientId() {
            return clientId;
        }

    };
}
