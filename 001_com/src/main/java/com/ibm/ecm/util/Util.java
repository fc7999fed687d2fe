package com.ibm.ecm.util;

import com.ibm.ecm.configuration.AccessRoleConfig;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.DesktopAdminAccessConfig;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.ViewerConfig;
import com.ibm.ecm.configuration.ViewerMappingConfig;
import com.ibm.ecm.extension.PluginRepositoryConnection;
import com.ibm.ecm.jaxrs.upload.DefaultHttpServletRequestWrapper;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.NonServiceLogger;
import com.ibm.ecm.struts.actions.authentication.ContainerLogonAction;
import com.ibm.ecm.struts.actions.configuration.UserAction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.Subject;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

import weblogic.servlet.security.ServletAuthentication;

@SuppressWarnings("deprecation")
public class Util {

    public static final String CM_SERVERS = "cm_servers"; //$NON-NLS-1$
    public static final String OD_SERVERS = "od_servers"; //$NON-NLS-1$
    public static final String P8_SERVERS = "p8_servers"; //$NON-NLS-1$
    public static final String CMIS_SERVERS = "CMIS_servers"; //$NON-NLS-1$
    public static final String PLUGIN_REPOSITORIES = "plugin_repositories"; //$NON-NLS-1$
    public static final String BOX_SERVERS = "box_servers"; //$NON-NLS-1$

    public static final String[] connectionMapKeys = new String[] {
            CM_SERVERS, OD_SERVERS, P8_SERVERS, CMIS_SERVERS, PLUGIN_REPOSITORIES,
            BOX_SERVERS };

    public static final String CM8ListenerClass = "com.ibm.ecm.util.cm.CMSessionListener"; //$NON-NLS-1$
    public static final String P8ListenerClass = "com.ibm.ecm.util.p8.P8SessionListener"; //$NON-NLS-1$
    public static final String CMISListenerClass = "com.ibm.ecm.util.cmis.CMISSessionListener"; //$NON-NLS-1$
    public static final String ODListenerClass = "com.ibm.ecm.util.od.ODSessionListener"; //$NON-NLS-1$

    private static final String[] supportedTextDirections = { "default", "ltr", "rtl", "auto" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    private static final String[] supportedCalendarTypes = { "gregorian", "hijri", "UmmAlQura", "hebrew" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    public static Map<String, String> supportedLocales = Collections
            .unmodifiableMap(new HashMap<String, String>() {
                private static final long serialVersionUID = -4928096950260137786L;

                {
                    String[] locales = { "ar", "bg", "ca", "cs", "da", "de", "el", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
                            "en", "es", "fi", "fr", "he", "hr", "hu", "it", "ja", "kk", "ko", //$//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$//$NON-NLS-7$//$NON-NLS-8$//$NON-NLS-9$//$NON-NLS-10$//$NON-NLS-11$
                            "nb", "nl", "no", "pl", "pt", "pt_BR", "ro", "ru", "sk", "sl", "sv", //$//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$ //$NON-NLS-6$//$NON-NLS-7$//$NON-NLS-8$//$NON-NLS-9$//$NON-NLS-10$//$NON-NLS-11$
                            "th", "tr", "vi", "zh", "zh_CN", "zh_TW" }; //$//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

                    for (String locale : locales) {
                        put(locale.toLowerCase(), locale);
                    }
                }
            });

    private static final String ICNLocale = "icn_locale"; //$NON-NLS-1$

    private static final String sessionIsSsoAttribute = "session_isSSO"; //$NON-NLS-1$

    private static final Pattern idPattern = Pattern.compile("([\\w\\.]+)"); //$NON-NLS-1$

    private static final Pattern charactersOnlyPattern = Pattern.compile("([a-zA-Z]+)"); //$NON-NLS-1$

    // characters that may not appear in a user name or a path-like value
    private static final Pattern unsafeCharactersPattern = Pattern.compile("[<>\"'`;&|\\\\\\p{Cntrl}]"); //$NON-NLS-1$

    /**
     * Request attribute that marks a call of the REST API (jaxrs APIActions).
     */
    public static final String NAVIGATOR_API_CLIENT = "navigatorAPIClient"; //$NON-NLS-1$

    // valid characters of a locale name
    private static final Pattern localeNamePattern = Pattern
            .compile("^[a-zA-Z0-9._\\-]*$"); //$NON-NLS-1$

    /**
     * Dump current session
     * 
     * @param request
     */
    public static void dumpSession(HttpServletRequest request) {
        final String methodName = "dumpSession"; //$NON-NLS-1$
        Logger.logEntry(Util.class, methodName, request);
        HttpSession session = request.getSession(false);
        if (session != null) {
            Logger.logDebug(Util.class, methodName, request, "session creation time: " //$NON-NLS-1$
                    + session.getCreationTime());
            Enumeration<?> sessionAttributeNames = session.getAttributeNames();
            Logger.logDebug(Util.class, methodName, request, "sessionAttributeNames: " //$NON-NLS-1$
                    + sessionAttributeNames);
            while (sessionAttributeNames != null
                    && sessionAttributeNames.hasMoreElements()) {
                String name = (String) sessionAttributeNames.nextElement();
                Logger.logDebug(Util.class, methodName, request, "found " + name //$NON-NLS-1$
                        + " in sesion"); //$NON-NLS-1$
            }

        }
        Logger.logExit(Util.class, methodName, request);
    }

    /**
     * Checks if the repository id is already in your list of connected
     * repositories for the current type
     * 
     * @param request
     *            the current request
     * @param repositoryId
     *            the current repository id
     * @return true if the id is in your list of current connections
     */
    public static boolean isConnected(HttpServletRequest request,
            String repositoryId) {
        final String methodName = "isConnected"; //$NON-NLS-1$
        Logger.logEntry(Util.class, methodName, request);
        HttpSession session = request.getSession(false);
        boolean connected = false;

        String serverType = request.getParameter("serverType"); //$NON-NLS-1$
        if (serverType == null) {
            serverType = request.getParameter("repositoryType"); //$NON-NLS-1$
        }

        if (session != null && serverType != null && repositoryId != null) {
            if (serverType.equals("cm")) { //$NON-NLS-1$
                // we're a CM server
                Hashtable<?, ?> connectionList = (Hashtable<?, ?>) session
                        .getAttribute(CM_SERVERS);
                if (connectionList != null) {
                    connected = connectionList.containsKey(repositoryId);
                }
            } else if (serverType.equals("od")) { //$NON-NLS-1$
                // we're an OD server
                Hashtable<?, ?> connectionList = (Hashtable<?, ?>) session
                        .getAttribute(OD_SERVERS);
                if (connectionList != null)
                    connected = connectionList.containsKey(repositoryId);
            } else if (serverType.equals("p8")) { //$NON-NLS-1$
                // we're a P8 server
                Hashtable<?, ?> connectionList = (Hashtable<?, ?>) session
                        .getAttribute(P8_SERVERS);
                if (connectionList != null)
                    connected = connectionList.containsKey(repositoryId);
            } else if (serverType.equals("cmis")) {//$NON-NLS-1$
                // we're a CMIS server
                Hashtable<?, ?> connectionList = (Hashtable<?, ?>) session
                        .getAttribute(CMIS_SERVERS);
                if (connectionList != null)
                    connected = connectionList.containsKey(repositoryId);

            } else if (serverType.equals("box")) { //$NON-NLS-1$
                Hashtable<?, ?> connectionList = (Hashtable<?, ?>) session
                        .getAttribute(BOX_SERVERS);
                if (connectionList != null)
                    connected = connectionList.containsKey(repositoryId);
            } else {
                // we are some plug-in repository
                Hashtable<?, ?> connectionList = (Hashtable<?, ?>) session
                        .getAttribute(PLUGIN_REPOSITORIES);
                if (connectionList != null)
                    connected = connectionList.containsKey(repositoryId);
            }
        }

        Logger.logExit(Util.class, methodName, request);
        return connected;
    }

    /**
     * Get repository connection
     * 
     * @param session
     * @param repositoryType
     * @param repositoryId
     */
    public static Object getConnection(HttpSession session,
            String repositoryType, String repositoryId) {
        if ((session == null) || (repositoryId == null)
                || repositoryId.isEmpty()) {
            return null;
        }

        Map connectionList = null;

        if (repositoryType.equals("cm")) { //$NON-NLS-1$
            // we're a CM server
            connectionList = (Map) session.getAttribute(CM_SERVERS);
        } else if (repositoryType.equals("od")) { //$NON-NLS-1$
            // we're an OD server
            connectionList = (Map) session.getAttribute(OD_SERVERS);
        } else if (repositoryType.equals("p8")) { //$NON-NLS-1$
            // we're a P8 server
            connectionList = (Map) session.getAttribute(P8_SERVERS);
        } else if (repositoryType.equals("cmis")) { //$NON-NLS-1$
            // we're a CMIS server
            connectionList = (Map) session.getAttribute(CMIS_SERVERS);
        } else if (repositoryType.equals("box")) { //$NON-NLS-1$
            // we're a Box server
            connectionList = (Map) session.getAttribute(BOX_SERVERS);
        } else {
            // we are some plug-in repository
            connectionList = (Map) session.getAttribute(PLUGIN_REPOSITORIES);
        }

        if (connectionList == null) {
            return null;
        }

        return connectionList.get(repositoryId);
    }

    /**
     * Get list of repository connections
     * 
     * @param session
     * @param repositoryId
     */
    public static List<Object> findConnections(HttpSession session,
            String repositoryId) {
        List<Object> connections = new ArrayList<Object>();

        // look for repositoryId in all connection lists
        for (String connectionMapKey : connectionMapKeys) {
            findConnection(connections,
                    (Map<?, ?>) session.getAttribute(connectionMapKey),
                    repositoryId);
        }

        return connections;
    }

    private static void findConnection(List<Object> connections,
            Map<?, ?> connectionList, String repositoryId) {

        if ((connectionList != null) && connectionList.containsKey(repositoryId)) {
            connections.add(connectionList.get(repositoryId));
        }
    }

    /**
     * isRepositoryConnected
     * 
     * @param session
     * @param repositoryType
     * @param repositoryId
     */
    public static boolean isRepositoryConnected(HttpSession session,
            String repositoryType, String repositoryId) {
        boolean isConnected = false;

        Object defaultConnection = getConnection(session, repositoryType,
                repositoryId);
        if (defaultConnection != null) {
            if (defaultConnection instanceof Connection) {
                isConnected = ((Connection) defaultConnection).isConnected();
            } else if (defaultConnection instanceof PluginRepositoryConnection) {
                // Plugin repository
                isConnected = true;
            }
        }
        return isConnected;
    }

    /**
     * Check to see if we have any repository connections
     * 
     * @param session
     * @return Boolean true if we have repository connections
     */
    public static boolean hasRepositoryConnections(HttpSession session) {
        boolean hasRepositoryConnections = false;

        if (session != null) {
            for (int n = 0; ((n < connectionMapKeys.length) && !hasRepositoryConnections); n++) {
                Map<?, ?> connectionMap = (Map<?, ?>) session
                        .getAttribute(connectionMapKeys[n]);
                if ((connectionMap != null) && (connectionMap.size() > 0)) {
                    hasRepositoryConnections = true;
                }
            }
        }
        return hasRepositoryConnections;
    }

    /**
     * Check to see if we have any container connections
     * 
     * @param session
     * @return Boolean true if we have container connections
     */
    public static boolean hasContainerConnections(HttpSession session) {
        boolean hasContainerConnections = false;

        if (session != null) {
            Hashtable<?, ?> containers = (Hashtable<?, ?>) session
                    .getAttribute(ContainerLogonAction.CONTAINERS);
            if ((containers != null) && (containers.size() > 0)) {
                hasContainerConnections = true;
            }
        }
        return hasContainerConnections;
    }

    /**
     * Check to see if we have any container or repository connections
     * 
     * @param session
     * @return Boolean true if we have container or repository connections
     */
    public static boolean hasConnections(HttpSession session) {
        return hasContainerConnections(session) || hasRepositoryConnections(session);
    }

    /**
     * Check to see if the id matches a certain RegEx expression
     * 
     * @param id
     *            to be checked
     * @param configName the name config object, used in error message
     * @return true if the id is qualified
     */
    public static boolean checkID(String id, String configName, BaseMediator mediator) {
        Matcher matcher = idPattern.matcher(id.toString());
        if(matcher.matches())
            return true;

        configName = configName != null ? configName :  "unknown"; //$NON-NLS-1$
        mediator.addError("admin.exception.id.wrong.format", configName, id); //$NON-NLS-1$
        return false;
    }

    /**
     * Check to see if the id matches a certain RegEx expression
     * 
     * @param id
     *            to be checked, can be null
     * @return true if the id is qualified
     */
    public static boolean checkID(String id) {
        return id != null && idPattern.matcher(id).matches();
    }

    /**
     * @return true if the user name is given and holds no unsafe characters
     */
    public static boolean checkUserName(String userName) {
        return userName != null && userName.trim().length() > 0 && !unsafeCharactersPattern.matcher(userName).find();
    }

    /**
     * @return true if the value is given, does not step out of a folder ("..") and holds no unsafe
     *         characters
     */
    public static boolean checkPath(String path) {
        return path != null && !path.contains("..") && !unsafeCharactersPattern.matcher(path).find(); //$NON-NLS-1$
    }

    /**
     * @return true if the value is a well formed http or https URL
     */
    public static boolean checkUrl(String url) {
        if (url == null || url.matches(".*[<>\"'`\\s].*")) //$NON-NLS-1$
            return false;
        try {
            String protocol = new java.net.URL(url).getProtocol();
            return protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (java.net.MalformedURLException e) {
            return false;
        }
    }

    /**
     * Gets the value of a request parameter, or else of the request attribute of that name (the REST
     * API puts the settings of a call on the request as attributes).
     * 
     * @return the value, null when there is none
     */
    public static String getParamFromRequest(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        if (value == null) {
            Object attribute = request.getAttribute(name);
            if (attribute instanceof String)
                value = (String) attribute;
            else if (attribute instanceof String[] && ((String[]) attribute).length > 0)
                value = ((String[]) attribute)[0];
        }
        return value;
    }

    /**
     * Gets the values of a request parameter, or else of the request attribute of that name.
     * 
     * @return the values, null when there are none
     */
    public static String[] getParamValuesFromRequest(HttpServletRequest request, String name) {
        String[] values = request.getParameterValues(name);
        if (values == null) {
            Object attribute = request.getAttribute(name);
            if (attribute instanceof String[])
                values = (String[]) attribute;
            else if (attribute instanceof String)
                values = new String[] { (String) attribute };
        }
        return values;
    }

    /**
     * Checks that the request has a non-empty value (parameter or attribute) for each of the names.
     * 
     * @return the first name without a value, null when all have one
     */
    public static String checkRequiredParameters(HttpServletRequest request, String[] requiredParameters) {
        for (String name : requiredParameters) {
            String value = getParamFromRequest(request, name);
            if (value == null || value.trim().length() == 0)
                return name;
        }
        return null;
    }

    /**
     * @return true if the request is a call of the REST API
     */
    public static boolean isClientNavigatorAPIClient(HttpServletRequest request) {
        return request != null && Boolean.TRUE.equals(request.getAttribute(NAVIGATOR_API_CLIENT));
    }

    /**
     * @return true if the request carries a single sign-on: a user signed in by the container or an
     *         LTPA token, or the session is marked as SSO
     */
    public static boolean isSso(HttpServletRequest request) {
        Boolean sessionIsSso = sessionGetIsSso(request);
        if (sessionIsSso != null && sessionIsSso.booleanValue())
            return true;
        String ltpaToken = com.ibm.ecm.struts.actions.authentication.LTPASSOLogon.getLTPAToken(request);
        return request.getRemoteUser() != null || (ltpaToken != null && ltpaToken.length() > 0);
    }

    /**
     * If the user of the desktop's container connections administers the desktop (has desktop
     * admin access to it) without being an administrator of the application.
     */
    public static boolean isDesktopAdminUser(HttpServletRequest request, String desktopId, String appName) {
        final String methodName = "isDesktopAdminUser"; //$NON-NLS-1$
        if (request == null || desktopId == null || desktopId.length() == 0 || hasAdminUser(request, appName, desktopId, null))
            return false;
        try {
            DesktopAdminAccessConfig adminAccessConfig = GlobalConfigHelper.getConfigInterface(request).getDesktopAdminAccessConfig(appName, desktopId);
            String[] userIds = getAdminUserIdsByConnection(request, null);
            if (userIds != null) {
                for (String userId : userIds) {
                    if (adminAccessConfig.hasAccess(userId, new String[0]))
                        return true;
                }
            }
        } catch (Exception e) {
            Logger.logError(Util.class, methodName, request, e);
        }
        return false;
    }

    /**
     * Gets the theme style of the desktop's theme: "default" when the desktop has no theme of its
     * own.
     */
    public static String getDesktopThemeStyle(HttpServletRequest request) {
        final String methodName = "getDesktopThemeStyle"; //$NON-NLS-1$
        String themeStyle = "default"; //$NON-NLS-1$
        try {
            DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(request);
            String theme = desktopConfig != null ? desktopConfig.getTheme() : null;
            if (theme != null && !theme.isEmpty()) {
                String appName = request.getParameter("application"); //$NON-NLS-1$
                if (appName == null || appName.isEmpty())
                    appName = "navigator"; //$NON-NLS-1$
                String style = GlobalConfigHelper.getConfigInterface(request).getThemeConfig(appName, theme).getThemeStyle();
                if (style != null && !style.isEmpty())
                    themeStyle = style;
            }
        } catch (Exception e) {
            Logger.logWarning(Util.class, methodName, request, "Unable to retrieve theme config: " + e.getMessage()); //$NON-NLS-1$
        }
        return themeStyle;
    }

    /**
     * Checks to see if the id is only characters
     * 
     * @param id
     *            to be checked
     * @return true if the id is only characters
     */
    public static boolean charactersOnly(String id, BaseMediator mediator) {
        Matcher matcher = charactersOnlyPattern.matcher(id.toString());
        if(matcher.matches())
            return true;
        mediator.addError("admin.exception.id.wrong.format", id); //$NON-NLS-1$
        return false;
    }

    /**
     * Checks to see if the key length not exceed a certain size
     * 
     * @param key
     *            key to be checked
     * @param size
     *            the certain size
     * @return true if the key length not exceed a certain size
     */
    public static boolean checkKeyLength(String key, int size, BaseMediator mediator) {
        if(key.length() > size){
            mediator.addError("admin.exception.id.maxLengthExceeded", key); //$NON-NLS-1$
            return false;
        }
        return true;
    }

    /**
     * If the user is either the application or desktop admin
     * 
     * @param session
     *            the current session
     * @param desktopName
     *            the name of the current desktop
     * @param mediator
     *            the mediator that data will be stored in if error occurs
     * @return true if the user is an admin
     * @deprecated
     */
    public static boolean hasAdminUser(HttpSession session, String appName,
            String desktopName, BaseMediator mediator) {
        final String methodName = "hasAdminUser (deprecated)"; //$NON-NLS-1$

        boolean hasAdminUser = false;

        try {

            if (session == null) {
                if (mediator != null) {
                    mediator.addError("error.parm.null", "session"); //$NON-NLS-1$ //$NON-NLS-2$
                }

            } else if (desktopName == null) {
                if (mediator != null) {
                    mediator.addError("error.parm.null", "desktop"); //$NON-NLS-1$ //$NON-NLS-2$
                }

            } else {
                ApplicationConfig appCfg = Config.getApplicationConfig(appName);
                Hashtable<?, ?> connectionList = (Hashtable<?, ?>) session
                        .getAttribute(ContainerLogonAction.CONTAINERS);

                Logger.logDebug(DesktopAccessUtil.class, methodName, session,
                        "connectionList=" + connectionList + "  desktopName=" //$NON-NLS-1$ //$NON-NLS-2$
                                + desktopName);
                if (connectionList != null && !connectionList.isEmpty()) {
                    Hashtable<?, ?> connections = (Hashtable<?, ?>) connectionList
                            .get(desktopName);
                    Logger.logDebug(DesktopAccessUtil.class, methodName,
                            session, "Connections for desktop(" + desktopName //$NON-NLS-1$
                                    + ")=" + connections); //$NON-NLS-1$
                    if (connections != null) {
                        Enumeration<?> userIds = connections.keys();
                        Logger.logDebug(DesktopAccessUtil.class, methodName,
                                session, "userId list: " + (userIds != null)); //$NON-NLS-1$
                        while (userIds.hasMoreElements()) {
                            String userId = (String) userIds.nextElement();
                            if (userId != null) {
                                Logger.logDebug(Util.class, methodName,
                                        session, "check isAdmin userId: " //$NON-NLS-1$
                                                + userId);
                                if (appCfg.checkAdminAccessForUser(userId)) {
                                    hasAdminUser = true;
                                    Logger.logDebug(Util.class, methodName,
                                            session, userId
                                                    + " is an admin user"); //$NON-NLS-1$
                                    break;
                                }
                            }
                        }
                    }
                    if (!hasAdminUser && mediator != null) {
                        mediator.addError("error.application.no.admin.access"); //$NON-NLS-1$
                    }
                } else if (mediator != null) {
                    Boolean hasContainerAuth = (Boolean) session.getAttribute("hasContainerConnection"); //$NON-NLS-1$
                    if (hasContainerAuth != null && !hasContainerAuth) {
                        mediator.addError("error.application.no.admin.access"); //$NON-NLS-1$
                    } else {
                        mediator.addError("error.session.expired"); //$NON-NLS-1$
                    }
                }
            }

        } catch (Exception e) {
            if (mediator != null) {
                mediator.addError("desktop.configError", e); //$NON-NLS-1$
            }
        }

        return hasAdminUser;
    }

    /**
     * If the user is either the application or desktop admin
     * 
     * @param request
     * @param appName
     * @param desktopName
     * @param mediator
     * @return if user is an admin
     */
    public static boolean hasAdminUser(HttpServletRequest request,
            String appName, String desktopName, BaseMediator mediator) {
        final String methodName = "hasAdminUser"; //$NON-NLS-1$

        boolean hasAdminUser = false;

        try {

            HttpSession session = request != null ? request.getSession()
                    : null;

            if (session == null) {
                if (mediator != null) {
                    mediator.addError("error.parm.null", "session"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            } else if (desktopName == null) {
                if (mediator != null) {
                    mediator.addError("error.parm.null", "desktop"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            } else {
                Hashtable<?, ?> connectionList = (Hashtable<?, ?>) session
                        .getAttribute(ContainerLogonAction.CONTAINERS);

                Logger.logDebug(Util.class, methodName, session,
                        "connectionList=" + connectionList + "  desktopName=" //$NON-NLS-1$ //$NON-NLS-2$
                                + desktopName);
                boolean hasContainerConnections = false;
                if (connectionList != null && !connectionList.isEmpty()) {
                    Hashtable<?, ?> connections = (Hashtable<?, ?>) connectionList
                            .get(desktopName);
                    Logger.logDebug(Util.class, methodName, session,
                            "Container connections for desktop(" + desktopName //$NON-NLS-1$
                                    + ")=" + connections); //$NON-NLS-1$

                    if (connections != null && !connections.isEmpty()) {
                        hasContainerConnections = true;
                        Enumeration<?> containerConnections = connections
                                .elements();
                        while (containerConnections.hasMoreElements()) {
                            ContainerConnection containerConnection = (ContainerConnection) containerConnections
                                    .nextElement();
                            String fullUserId = containerConnection
                                    .getFullUserId();
                            if (ApplicationConfig.isAdminUser(request, appName,
                                    fullUserId)) {
                                hasAdminUser = true;
                                Logger.logDebug(Util.class, methodName, session,
                                        "User " + fullUserId //$NON-NLS-1$
                                                + " is an admin user"); //$NON-NLS-1$
                                break;
                            }
                        }
                        if (!hasAdminUser && mediator != null) {
                            mediator.addError("error.application.no.admin.access"); //$NON-NLS-1$
                        }
                    }
                }
                if (mediator != null && !hasContainerConnections) {
                    Boolean hasContainerAuth = (Boolean) session
                            .getAttribute("hasContainerConnection"); //$NON-NLS-1$
                    if (hasContainerAuth != null && !hasContainerAuth) {
                        mediator.addError("error.application.no.admin.access"); //$NON-NLS-1$
                    } else {
                        mediator.addError("error.session.expired"); //$NON-NLS-1$
                    }
                }
            }
        } catch (Exception e) {
            if (mediator != null) {
                mediator.addError("desktop.configError", e); //$NON-NLS-1$
            }
        }

        return hasAdminUser;
    }

    /**
     * create trust manager that validates certificates against the default trust store
     * 
     * @return TrustManager
     */
    private static TrustManager[] createTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            return trustManagerFactory.getTrustManagers();
        } catch (GeneralSecurityException e) {
            return new TrustManager[0];
        }
    }

    /**
     * Joins the given user ids into a single merged user id
     * 
     */
    private static String getUserId(String[] userIds) {
        String result = "merged"; //$NON-NLS-1$
        for (String userId : userIds) {
            result = result + "." + userId; //$NON-NLS-1$
        }
        return result;
    }

    /**
     * Gets the user ids of the container connections of the requested desktop
     * 
     */
    public static String[] getAdminUserIdsByConnection(
            HttpServletRequest request, BaseMediator mediator) {
        String[] result = null;
        final String methodName = "getAdminUserByConnection"; //$NON-NLS-1$

        HttpSession session = request != null ? request.getSession() : null;
        String desktopName = request.getParameter("desktop"); //$NON-NLS-1$

        Hashtable<?, ?> connectionList = (Hashtable<?, ?>) session
                .getAttribute(ContainerLogonAction.CONTAINERS);
        Logger.logDebug(Util.class, methodName, session, "connectionList=" //$NON-NLS-1$
                + connectionList);
        if (connectionList != null && !connectionList.isEmpty()) {
            Hashtable<?, ?> connections = (Hashtable<?, ?>) connectionList
                    .get(desktopName);
            Logger.logDebug(DesktopAccessUtil.class, methodName, session,
                    "Connections for desktop(" + desktopName + ")=" //$NON-NLS-1$
                            + connections);

            if (connections != null) {
                Set<?> keys = connections.keySet();
                result = new String[keys.size()];
                keys.toArray(result);
            }
        }

        return result;
    }

    /**
     * Gets the user id of the desktop default repository
     * 
     */
    public static String getDesktopUserId(HttpServletRequest request) {
        final String methodName = "getDesktopUserId"; //$NON-NLS-1$

        String desktopUserId = null;
        DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(request)
                .getDesktopConfig(request);

        String defaultRepositoryId = null;
        if (desktopConfig != null) {
            defaultRepositoryId = desktopConfig.getDefaultRepositoryId();
        }

        if (defaultRepositoryId != null) {
            HttpSession session = request.getSession();

            if (session != null) {
                List<Object> connections = findConnections(session, defaultRepositoryId);
                if (!connections.isEmpty()) {
                    Object connection = connections.get(0);
                    if (connection instanceof Connection) {
                        desktopUserId = ((Connection) connection).getUserId();
                    } else if (connection instanceof PluginRepositoryConnection) {
                        desktopUserId = ((PluginRepositoryConnection) connection).getUserId();
                    } else {
                        Logger.logDebug(UserAction.class, methodName, request,
                                "Unsupported connection object: " + //$NON-NLS-1$
                                        (connection != null ? connection.getClass().getName() : connection));
                    }
                }
            }
        } else {
            // no default repository configured
            // get user id from desktop or sso connection

            try {
                HttpSession session = request.getSession(false);
                if (session != null) {
                    Subject subject = ContainerLogonAction.getContainerSubject(request);
                    desktopUserId = ContainerConnection.getUserId(request, subject,
                            J2EEServerUtil.getJ2EEAppServerType(session.getServletContext()));
                }
            } catch (Throwable t) {
            }

            if (desktopUserId == null) {
                HttpSession session = request.getSession(false);
                if (session != null) {
                    desktopUserId = (String) session.getAttribute("session_userid"); //$NON-NLS-1$
                }
            }
        }

        return desktopUserId;
    }

    /**
     * Builds the user config id from the desktop id, the default repository id and the desktop user id.
     * 
     * @param request
     * @return the user config id, or null if it cannot be determined
     */
    public static String getUserConfigId(HttpServletRequest request) {
        final String methodName = "getUserConfigId"; //$NON-NLS-1$
        String userConfigId = null;

        DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(request)
                .getDesktopConfig(request);
        if (desktopConfig != null && !desktopConfig.isEmpty()) {
            String desktopId = desktopConfig.getObjectId();
            if (!desktopId.equalsIgnoreCase("admin")) { //$NON-NLS-1$
                String defaultRepositoryId = desktopConfig.getDefaultRepositoryId();
                if (defaultRepositoryId != null) {
                    String desktopUserId = getDesktopUserId(request);
                    if (desktopUserId != null) {
                        Logger.logDebug(Util.class, methodName, request, "desktopId:" //$NON-NLS-1$
                                + desktopId + "  repositoryId:" + defaultRepositoryId //$NON-NLS-1$
                                + "  userid:" + desktopUserId); //$NON-NLS-1$
                        userConfigId = desktopId.toLowerCase()
                                + "." + defaultRepositoryId.toLowerCase() //$NON-NLS-1$
                                + "." + desktopUserId.toLowerCase(); //$NON-NLS-1$
                        Logger.logDebug(Util.class, methodName, request, "userConfigId:" //$NON-NLS-1$
                                + userConfigId);
                    }
                }
            }
        }

        return userConfigId;
    }

    /**
     * Check the user has the view right
     * 
     * @param request
     * @param mediator
     * @param category
     * @return if user has the view right
     */
    public static boolean checkViewRight(HttpServletRequest request,
            BaseMediator mediator, String category) {
        boolean result = true;

        try {
            if (category != null
                    && !userHasViewRight(request, mediator, category)) {
                result = false;
            }
        } catch (Exception e) {
            mediator.addError("error.accessrole.no.read.right", e); //$NON-NLS-1$
            Logger.logError(Util.class, "checkViewRight", request, e); //$NON-NLS-1$
            result = false;
        }

        return result;
    }

    /**
     * Check the user has the modify right
     * 
     * @param request
     * @param mediator
     * @param category
     * @return if user has the modify right
     */
    public static boolean checkModifyRight(HttpServletRequest request,
            BaseMediator mediator, String category) {
        boolean result = true;

        try {
            if (category != null
                    && !userHasModifyRight(request, mediator, category)) {
                result = false;
            }
        } catch (Exception e) {
            mediator.addError("error.accessrole.no.modify.right", e); //$NON-NLS-1$
            Logger.logError(Util.class, "checkModifyRight", request, e); //$NON-NLS-1$
            result = false;
        }

        return result;
    }

    /**
     * Check user rights. Access rights are currently not enforced, so every right is granted.
     * 
     * @param request
     * @param mediator
     * @param category
     * @param right
     * @return true if user has rights; otherwise, false.
     * @throws Exception
     */
    public static boolean checkUserRights(HttpServletRequest request,
            BaseMediator mediator, String category,
            AccessRoleConfig.AccessRights right) throws Exception {
        return true;
    }

    /**
     * Does user have right to view content
     * 
     * @param request
     * @param mediator
     * @param category
     * @return true or false
     */
    public static boolean userHasViewRight(HttpServletRequest request,
            BaseMediator mediator, String category) throws Exception {
        return checkUserRights(request, mediator, category,
                AccessRoleConfig.AccessRights.VIEW);
    }

    /**
     * Does user have right to modify content
     * 
     * @param request
     * @param mediator
     * @param category
     * @return true or false
     */
    public static boolean userHasModifyRight(HttpServletRequest request,
            BaseMediator mediator, String category) throws Exception {
        return checkUserRights(request, mediator, category,
                AccessRoleConfig.AccessRights.MODIFY);
    }

    /**
     * Does user have right to delete content
     * 
     * @param request
     * @param mediator
     * @param category
     * @return true or false
     */
    public static boolean userHasDeleteRight(HttpServletRequest request,
            BaseMediator mediator, String category) throws Exception {
        return checkUserRights(request, mediator, category,
                AccessRoleConfig.AccessRights.DELETE);
    }

    /**
     * Does user have right to create content
     * 
     * @param request
     * @param mediator
     * @param category
     * @return true or false
     */
    public static boolean userHasCreateRight(HttpServletRequest request,
            BaseMediator mediator, String category) throws Exception {
        return checkUserRights(request, mediator, category,
                AccessRoleConfig.AccessRights.CREATE);
    }

    /**
     * Does user have no rights
     * 
     * @param request
     * @param mediator
     * @param category
     * @return true or false
     */
    public static boolean userHasNoRights(HttpServletRequest request,
            BaseMediator mediator, String category) throws Exception {
        return checkUserRights(request, mediator, category,
                AccessRoleConfig.AccessRights.DENY);
    }

    /**
     * Create an HTML form to submit the 'POST' request represented by
     * HttpServletRequest object
     */

    public static String getUrlForm(String formId, String action,
            HttpServletRequest request) throws UnsupportedEncodingException {
        String method = request.getMethod();

        URLForm urlForm = new URLForm(formId);

        String queryString = null;

        urlForm.setAction(action);

        if (method.equalsIgnoreCase("GET")) //$NON-NLS-1$
        {
            queryString = request.getQueryString();
            urlForm.addParameters(queryString);
        } else if (method.equalsIgnoreCase("POST")) //$NON-NLS-1$
        {
            Map<?, ?> requestMap = request.getParameterMap();
            Iterator<?> i = requestMap.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) i.next();
                Object value = entry.getValue();
                if (value instanceof String) {
                    urlForm.addParameter((String) entry.getKey(),
                            (String) value);
                } else if (value instanceof String[]) {
                    urlForm.addParameter((String) entry.getKey(),
                            ((String[]) value)[0]);
                } else {
                    continue;
                }
            }
        }

        return urlForm.toString();
    }

    /**
     * Create an HTML form that posts to the URL given by docUrl (without its query
     * string), with the given parameters converted to hidden fields. The given formId
     * is the id of the form.
     * 
     * @param formId
     * @param docUrl
     * @param parameterMap
     * @return the HTML of the form and its submit script
     * @throws UnsupportedEncodingException
     */
    public static String getUrlForm(String formId, String docUrl,
            Map<String, String> parameterMap)
            throws UnsupportedEncodingException {
        URLForm urlForm = new URLForm(formId);
        int qPos = docUrl.indexOf("?"); //$NON-NLS-1$
        if (qPos >= 0) {
            urlForm.setAction(docUrl.substring(0, qPos));
            for (Map.Entry<String, String> entry : parameterMap.entrySet()) {
                urlForm.addParameter(entry.getKey(), URLDecoder.decode(entry.getValue(), "UTF-8")); //$NON-NLS-1$
            }
        }

        return urlForm.toString();
    }

    /**
     * A URLForm instance collects hidden parameters and renders them as a form
     * that can be submitted. The form is submitted from a javascript function
     * named by submit plus the given form id. If the form has not been
     * rendered, the docUrl parameter passed to the submit function is used as
     * a get request.
     */
    private static class URLForm {

        StringBuffer parameterBuf = new StringBuffer();

        String formId;

        String action = ""; //$NON-NLS-1$

        public URLForm(String formId) {
            this.formId = formId;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void addParameter(String key, String value) {
            parameterBuf.append("<input type='hidden' name='").append(EncodingUtil.encodeHTMLAttribute(key)); //$NON-NLS-1$
            parameterBuf.append("' value='").append(EncodingUtil.encodeHTMLAttribute(value)).append("'>"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        public void addParameters(String queryString) {
            if (queryString != null) {
                StringTokenizer docUrlTok = new StringTokenizer(queryString,
                        "&"); //$NON-NLS-1$
                while (docUrlTok.hasMoreTokens()) {
                    String nextToken = docUrlTok.nextToken();
                    if (nextToken.indexOf("=") > -1) { //$NON-NLS-1$
                        StringTokenizer keyValue = new StringTokenizer(
                                nextToken, "="); //$NON-NLS-1$
                        if (keyValue.hasMoreTokens()) {
                            String key = keyValue.nextToken();
                            String value = keyValue.hasMoreTokens() ? keyValue.nextToken() : ""; //$NON-NLS-1$
                            try {
                                value = URLDecoder.decode(value, "UTF-8"); //$NON-NLS-1$
                            } catch (UnsupportedEncodingException e) {
                                value = URLDecoder.decode(value);
                            }
                            addParameter(key, value);
                        }
                    }
                }
            }
        }

        /**
         * The form is only rendered if it has at least one parameter. A call to
         * submit form id is always rendered and if the form does not exist the
         * parameter to this function is redirected to as a parameterized URL.
         * @see java.lang.Object#toString()
         */
        public String toString() {
            StringBuffer urlFormBuf = new StringBuffer();
            if (parameterBuf.length() > 0) {
                urlFormBuf.append("<form id='").append(formId).append("' "); //$NON-NLS-1$ //$NON-NLS-2$
                urlFormBuf.append("action='").append(EncodingUtil.encodeHTMLAttribute(action)).append("' "); //$NON-NLS-1$ //$NON-NLS-2$
                urlFormBuf.append("method='POST'>"); //$NON-NLS-1$
                urlFormBuf.append(parameterBuf);
                urlFormBuf.append("</form>"); // form //$NON-NLS-1$
            }
            urlFormBuf.append("\n<script>"); //$NON-NLS-1$
            urlFormBuf.append("function submit"); //$NON-NLS-1$
            urlFormBuf.append(formId);
            urlFormBuf.append("(docUrl) { var form = document.getElementById('"); //$NON-NLS-1$
            urlFormBuf.append(formId);
            urlFormBuf.append("'); if ( form != null ) { form.submit(); } else { window.location = docUrl; } }"); //$NON-NLS-1$
            urlFormBuf.append("</script>"); // script //$NON-NLS-1$

            return urlFormBuf.toString();
        }
    }

    public static Map<String, String> getParameterMap(String docUrl) {
        return getParameterMap(docUrl, false);
    }

    public static Map<String, String> getParameterMap(String docUrl, boolean decode) {
        Map<String, String> parameterMap = new HashMap<String, String>();
        int qPos = docUrl.indexOf("?"); //$NON-NLS-1$
        if (qPos > -1) {
            String queryString = docUrl.substring(qPos + 1);
            StringTokenizer docUrlTok = new StringTokenizer(queryString, "&"); //$NON-NLS-1$
            while (docUrlTok.hasMoreTokens()) {
                String nextToken = docUrlTok.nextToken();
                if (nextToken.indexOf("=") > -1) { //$NON-NLS-1$
                    StringTokenizer keyValue = new StringTokenizer(nextToken,
                            "="); //$NON-NLS-1$
                    if (keyValue.hasMoreTokens()) {
                        String key = keyValue.nextToken();
                        String value = ""; //$NON-NLS-1$
                        if (keyValue.hasMoreTokens())
                            value = keyValue.nextToken();
                        try {
                            parameterMap.put(key, decode ? URLDecoder.decode(value, "UTF-8") : value); //$NON-NLS-1$
                        } catch (java.io.UnsupportedEncodingException e) {
                            parameterMap.put(key, decode ? URLDecoder.decode(value) : value);
                        }
                    }
                }
            }
        }

        return parameterMap;
    }

    /**
     *
     * Check for sending the header X-Content-Type-Options
     *
     * @param request request originally received
     * @param response response to send data to client
     * @param mimeType mime type
     * @param contentLength content length
     */
    public static void checkDisableMimeTypeSniffing(HttpServletRequest request, HttpServletResponse response, String mimeType, long contentLength) {
        if (!response.isCommitted()) {
            if (response.containsHeader("X-Content-Type-Options")) { //$NON-NLS-1$
                return;
            }
            if (contentLength < 1024 && mimeType != null && mimeType.equalsIgnoreCase("text/plain")) { //$NON-NLS-1$
                //disable IE from mime sniffing
                String userAgent = request.getHeader("user-agent"); //$NON-NLS-1$
                if (userAgent != null && (userAgent.indexOf("chromeframe") > -1 || userAgent.indexOf("MSIE 8") > -1)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    response.setHeader("X-Content-Type-Options", "nosniff"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        } else {
            Logger.logDebug(Util.class, "checkDisableMimeTypeSniffing", request, //$NON-NLS-1$
                    "Response has already been committed."); //$NON-NLS-1$
        }
    }

    // Encode the file name using the standard UTF-8 technique
    // Note: See the javadoc for java.net.URLEncoder to find the list
    // of characters that are preserved by UTF-8 encoding
    private static String encodeFileName(String fileName)
            throws UnsupportedEncodingException {
        return URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // Check for special characters that require the file name to be
    // encoded rather than quoted
    private static boolean hasSpecialCharacters(String str) {
        if (str.contains("#")) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

    /**
     * Get content-disposition header based on whether a download
     * was requested, and on the user agent of the client.
     *
     * @param request request originally received
     * @param fileName file name
     * @return string representing the header.
     */
    public static String getContentDispositionHeader(HttpServletRequest request, String fileName) {

        final String methodName = "getContentDispositionHeader"; //$NON-NLS-1$
        StringBuffer contentDisposition = new StringBuffer();

        String disposition = request.getParameter("disposition"); //$NON-NLS-1$
        String userAgent = request.getHeader("user-agent"); //$NON-NLS-1$

        if (disposition == null || !disposition.equals("attachment")) { //$NON-NLS-1$
            disposition = "inline"; //$NON-NLS-1$
        }

        contentDisposition.append(disposition);

        if (fileName != null) {
            try {
                // Internet Explorer
                if (userAgent != null && (userAgent.indexOf("MSIE") > -1 || userAgent.indexOf("chromeframe") > -1)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    if (fileName.matches("\\A\\p{ASCII}*\\z") && !hasSpecialCharacters(fileName)) { //$NON-NLS-1$
                        contentDisposition.append("; filename=\"" + fileName + "\""); //$NON-NLS-1$ //$NON-NLS-2$
                    } else {
                        contentDisposition.append("; filename=" + encodeFileName(fileName)); //$NON-NLS-1$
                    }
                } else if (userAgent != null && userAgent.indexOf("Trident") > -1) { //$NON-NLS-1$
                    if (fileName.matches("\\A\\p{ASCII}*\\z") && !hasSpecialCharacters(fileName)) { //$NON-NLS-1$
                        contentDisposition.append("; filename=\"" + fileName + "\""); //$NON-NLS-1$ //$NON-NLS-2$
                    } else {
                        contentDisposition.append("; filename*=UTF-8''" + encodeFileName(fileName)); //$NON-NLS-1$
                    }
                } else if (userAgent != null && userAgent.indexOf("Safari") > -1 && userAgent.indexOf("Chrome") == -1) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    // Safari always gets the quoted file name
                    contentDisposition.append("; filename=\"" + fileName + "\""); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    if (fileName.matches("\\A\\p{ASCII}*\\z")) { //$NON-NLS-1$
                        contentDisposition.append("; filename=\"" + fileName + "\""); //$NON-NLS-1$ //$NON-NLS-2$
                    } else {
                        contentDisposition.append("; filename*=UTF-8''" + encodeFileName(fileName)); //$NON-NLS-1$
                    }
                }
            } catch (UnsupportedEncodingException uee) {
                Logger.logDebug(Util.class, methodName, request, uee.getLocalizedMessage());
                // fall back to the quoted file name
                Logger.logDebug(Util.class, methodName, request, "Using alternate encoding method"); //$NON-NLS-1$
                contentDisposition.append("\"").append(fileName).append("\""); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        return contentDisposition.toString();
    }

    public static String compressString(HttpServletRequest request, String longString) {

        final String methodName = "compressString"; //$NON-NLS-1$
        byte[] myByte = longString.getBytes();
        Logger.logDebug(Util.class, methodName, request, "longString = " + longString); //$NON-NLS-1$
        Logger.logDebug(Util.class, methodName, request, "bytes length = " + myByte.length); //$NON-NLS-1$
        // Create the compressor with highest level of compression
        Deflater compressor = new Deflater();
        compressor.setLevel(Deflater.BEST_COMPRESSION);

        // Give the compressor the data to compress
        compressor.setInput(myByte);
        compressor.finish();

        // Create an expandable byte array to hold the compressed data.
        // There is no guarantee that the compressed data will be smaller than
        // the uncompressed data.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(myByte.length);

        // Compress the data
        byte[] buf = new byte[1024];
        while (!compressor.finished()) {
            int count = compressor.deflate(buf);
            bos.write(buf, 0, count);
        }
        try {
            bos.close();
        } catch (Exception e) {
            Logger.logError(Util.class, methodName, request, e);
        }

        // Get the compressed data
        byte[] compressedMyByte = bos.toByteArray();

        Logger.logDebug(Util.class, methodName, request, "compressedMyByte length = " + compressedMyByte.length); //$NON-NLS-1$
        String compressedMyString = new String(compressedMyByte, StandardCharsets.ISO_8859_1);
        Logger.logDebug(Util.class, methodName, request, "compressedMyString = " + compressedMyString); //$NON-NLS-1$
        return compressedMyString;
    }

    /**
     * Pad a string to a fixed length with another string. 
     */
    public static String rightPad(String s, int length, char pad) {
            StringBuffer buffer = new StringBuffer(s);
            int curLen = s.length();
            if (curLen < length) {
                for (int i=0; i<length - curLen; i++) {
                    buffer.append(pad);
                }

            } 
            return(buffer.toString());
    }

    /**
     * Gets locale specific HTML tag for setting the language of the document
     * 
     */
    public static String getLocaleHTMLTag(ServletRequest req) {
        final String methodName = "getLocaleHTMLTag"; //$NON-NLS-1$
        Logger.logEntry(Util.class, methodName, req);

        String htmlTag = ""; //$NON-NLS-1$
        if ((Util.isBidi(req)).equals("true")) { //$NON-NLS-1$
            htmlTag = "<html DIR=\"RTL\" LANG=\"" + getCheckedRequestLocale(req).getLanguage() + "\">";  //$NON-NLS-1$//$NON-NLS-2$
        } else {
            htmlTag = "<html>"; //$NON-NLS-1$
        }
        Logger.logDebug(Util.class, methodName, req, "htmlTag = " + htmlTag); //$NON-NLS-1$
        Logger.logExit(Util.class, methodName, req);

        return htmlTag;
    }

    public static String isBidi(ServletRequest req)
    {
        final String methodName = "isBidi"; //$NON-NLS-1$
        Logger.logEntry(Util.class, methodName, req);

        Locale locale = getCheckedRequestLocale(req);
        String language = locale.toString();
        String isBIDI = "false"; //$NON-NLS-1$
        Logger.logDebug(Util.class, methodName, req, "locale = " + locale); //$NON-NLS-1$
        Logger.logDebug(Util.class, methodName, req, "language = " + language); //$NON-NLS-1$
        if ( (locale.getLanguage().equals("ar")) //$NON-NLS-1$
        || (language.equals("he")) //$NON-NLS-1$
        || (language.equals("iw")) //$NON-NLS-1$
        || (language.equals("iw_IL"))) { //$NON-NLS-1$
            isBIDI = "true"; //$NON-NLS-1$
        }

        Logger.logDebug(Util.class, methodName, req, "isBIDI = " + isBIDI); //$NON-NLS-1$
        Logger.logExit(Util.class, methodName, req);
        return isBIDI;
    }

    /**
     * Get the CMOD language code for the specified locale.
     * 
     * @param locale The Java locale.
     * @return The CMOD language code.
     */
    public static String getLanguageCode(Locale locale) {
        String langCode = "ENU";

        String isoLanguage = locale.getLanguage();
        String isoCountry = locale.getCountry();

        if (isoLanguage.equals("en")) { //$NON-NLS-1$
            if (isoCountry.equals("GB")) { //$NON-NLS-1$
                langCode = "ENG"; //$NON-NLS-1$
            } else if (isoCountry.equals("AU")) { //$NON-NLS-1$
                langCode = "ENA"; //$NON-NLS-1$
            } else {
                langCode = "ENU"; //$NON-NLS-1$
            }
        } else if (isoLanguage.equals("af")) { //$NON-NLS-1$
            langCode = "AFR"; //$NON-NLS-1$
        } else if (isoLanguage.equals("sq")) { //$NON-NLS-1$
            langCode = "SQI"; //$NON-NLS-1$
        } else if (isoLanguage.equals("ar")) { //$NON-NLS-1$
            langCode = "ARA"; //$NON-NLS-1$
        } else if (isoLanguage.equals("bg")) { //$NON-NLS-1$
            langCode = "BGR"; //$NON-NLS-1$
        } else if (isoLanguage.equals("be")) { //$NON-NLS-1$
            langCode = "BEL"; //$NON-NLS-1$
        } else if (isoLanguage.equals("ca")) { //$NON-NLS-1$
            langCode = "CAT"; //$NON-NLS-1$
        } else if (isoLanguage.equals("zh")) { //$NON-NLS-1$
            if (locale.toString().equalsIgnoreCase(Locale.TRADITIONAL_CHINESE.toString())) {
                langCode = "CHT"; //$NON-NLS-1$
            } else {
                langCode = "CHS"; //$NON-NLS-1$
            }
        } else if (isoLanguage.equals("hr")) { //$NON-NLS-1$
            langCode = "HRV"; //$NON-NLS-1$
        } else if (isoLanguage.equals("cs")) { //$NON-NLS-1$
            if (isoCountry.equals("CZ")) { //$NON-NLS-1$
                langCode = "CZE"; //$NON-NLS-1$
            } else {
                langCode = "CSY"; //$NON-NLS-1$
            }
        } else if (isoLanguage.equals("da")) { //$NON-NLS-1$
            langCode = "DAN"; //$NON-NLS-1$
        } else if (isoLanguage.equals("nl")) { //$NON-NLS-1$
            if (isoCountry.equals("BE")) { //$NON-NLS-1$
                langCode = "NLB"; //$NON-NLS-1$
            } else {
                langCode = "NLD"; //$NON-NLS-1$
            }
        } else if (isoLanguage.equals("fi")) { //$NON-NLS-1$
            langCode = "FIN"; //$NON-NLS-1$
        } else if (isoLanguage.equals("fr")) { //$NON-NLS-1$
            if (isoCountry.equals("BE")) { //$NON-NLS-1$
                langCode = "FRB"; //$NON-NLS-1$
            } else if (isoCountry.equals("CA")) { //$NON-NLS-1$
                langCode = "FRC"; //$NON-NLS-1$
            } else if (isoCountry.equals("CH")) { //$NON-NLS-1$
                langCode = "FRS"; //$NON-NLS-1$
            } else {
                langCode = "FRA"; //$NON-NLS-1$
            }
        } else if (isoLanguage.equals("de")) { //$NON-NLS-1$
            if (isoCountry.equals("CH")) { //$NON-NLS-1$
                langCode = "DES"; //$NON-NLS-1$
            } else {
                langCode = "DEU"; //$NON-NLS-1$
            }
        } else if (isoLanguage.equals("el")) { //$NON-NLS-1$
            langCode = "ELL"; //$NON-NLS-1$
        } else if (isoLanguage.equals("he") || isoLanguage.equals("iw")) { //$NON-NLS-1$ //$NON-NLS-2$
            langCode = "HEB"; //$NON-NLS-1$
        } else if (isoLanguage.equals("hu")) { //$NON-NLS-1$
            langCode = "HUN"; //$NON-NLS-1$
        } else if (isoLanguage.equals("ga")) { //$NON-NLS-1$
            langCode = "GAE"; //$NON-NLS-1$
        } else if (isoLanguage.equals("is")) { //$NON-NLS-1$
            langCode = "ISL"; //$NON-NLS-1$
        } else if (isoLanguage.equals("it")) { //$NON-NLS-1$
            if (isoCountry.equals("CH")) { //$NON-NLS-1$
                langCode = "ITS"; //$NON-NLS-1$
            } else {
                langCode = "ITA"; //$NON-NLS-1$
            }
        } else if (isoLanguage.equals("ja")) { //$NON-NLS-1$
            langCode = "JPN"; //$NON-NLS-1$
        } else if (isoLanguage.equals("kk")) { //$NON-NLS-1$
            langCode = "KAZ"; //$NON-NLS-1$
        } else if (isoLanguage.equals("ko")) { //$NON-NLS-1$
            langCode = "KOR"; //$NON-NLS-1$
        } else if (isoLanguage.equals("lt")) { //$NON-NLS-1$
            langCode = "LTH"; //$NON-NLS-1$
        } else if (isoLanguage.equals("mk")) { //$NON-NLS-1$
            langCode = "MKD"; //$NON-NLS-1$
        } else if (isoLanguage.equals("no")) { //$NON-NLS-1$
            langCode = "NOR"; //$NON-NLS-1$
        } else if (isoLanguage.equals("pl")) { //$NON-NLS-1$
            langCode = "PLK"; //$NON-NLS-1$
        } else if (isoLanguage.equals("pt")) { //$NON-NLS-1$
            if (isoCountry.equals("BR")) { //$NON-NLS-1$
                langCode = "PTB"; //$NON-NLS-1$
            } else {
                langCode = "PTG"; //$NON-NLS-1$
            }
        } else if (isoLanguage.equals("rm")) { //$NON-NLS-1$
            langCode = "RMS"; //$NON-NLS-1$
        } else if (isoLanguage.equals("ro")) { //$NON-NLS-1$
            langCode = "ROM"; //$NON-NLS-1$
        } else if (isoLanguage.equals("ru")) { //$NON-NLS-1$
            langCode = "RUS"; //$NON-NLS-1$
        } else if (isoLanguage.equals("sr")) { //$NON-NLS-1$
            langCode = "SRB"; //$NON-NLS-1$
        } else if (isoLanguage.equals("sk")) { //$NON-NLS-1$
            langCode = "SKY"; //$NON-NLS-1$
        } else if (isoLanguage.equals("sl")) { //$NON-NLS-1$
            langCode = "SLO"; //$NON-NLS-1$
        } else if (isoLanguage.equals("es")) { //$NON-NLS-1$
            langCode = "ESP"; //$NON-NLS-1$
        } else if (isoLanguage.equals("sv")) { //$NON-NLS-1$
            langCode = "SVE"; //$NON-NLS-1$
        } else if (isoLanguage.equals("th")) { //$NON-NLS-1$
            langCode = "THA"; //$NON-NLS-1$
        } else if (isoLanguage.equals("tr")) { //$NON-NLS-1$
            langCode = "TRK"; //$NON-NLS-1$
        } else if (isoLanguage.equals("uk")) { //$NON-NLS-1$
            langCode = "UKR"; //$NON-NLS-1$
        } else if (isoLanguage.equals("ur")) { //$NON-NLS-1$
            langCode = "URD"; //$NON-NLS-1$
        } else if (isoLanguage.equals("vi")) { //$NON-NLS-1$
            langCode = "VIE"; //$NON-NLS-1$
        }

        return langCode;
    }

    /**
     * Get the locale corresponding to the specified CMOD language code.
     * 
     * @param languageCode The CMOD language code.
     * @return The Java Locale.
     */
    public static Locale getLanguageLocale(String languageCode) {
        Locale locale = null;

        String isoLanguage = "en"; //$NON-NLS-1$
        String isoCountry = null;

        if (languageCode.equals("ENU")) { //$NON-NLS-1$
            isoCountry = "US"; //$NON-NLS-1$
        } else if (languageCode.equals("ENG")) { //$NON-NLS-1$
            isoCountry = "GB"; //$NON-NLS-1$
        } else if (languageCode.equals("ENA")) { //$NON-NLS-1$
            isoCountry = "AU"; //$NON-NLS-1$
        } else if (languageCode.equals("AFR")) { //$NON-NLS-1$
            isoLanguage = "af"; //$NON-NLS-1$
        } else if (languageCode.equals("SQI")) { //$NON-NLS-1$
            isoLanguage = "sq"; //$NON-NLS-1$
        } else if (languageCode.equals("ARA")) { //$NON-NLS-1$
            isoLanguage = "ar"; //$NON-NLS-1$
        } else if (languageCode.equals("BEL")) { //$NON-NLS-1$
            isoLanguage = "be"; //$NON-NLS-1$
        } else if (languageCode.equals("BGR")) { //$NON-NLS-1$
            isoLanguage = "bg"; //$NON-NLS-1$
        } else if (languageCode.equals("CAT")) { //$NON-NLS-1$
            isoLanguage = "ca"; //$NON-NLS-1$
        } else if (languageCode.equals("CHT")) { //$NON-NLS-1$
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (languageCode.equals("CHS")) { //$NON-NLS-1$
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (languageCode.equals("HRV")) { //$NON-NLS-1$
            isoLanguage = "hr"; //$NON-NLS-1$
        } else if (languageCode.equals("CZE")) { //$NON-NLS-1$
            isoLanguage = "cs"; //$NON-NLS-1$
            isoCountry = "CZ"; //$NON-NLS-1$
        } else if (languageCode.equals("CSY")) { //$NON-NLS-1$
            isoLanguage = "cs"; //$NON-NLS-1$
        } else if (languageCode.equals("DAN")) { //$NON-NLS-1$
            isoLanguage = "da"; //$NON-NLS-1$
        } else if (languageCode.equals("NLB")) { //$NON-NLS-1$
            isoLanguage = "nl"; //$NON-NLS-1$
            isoCountry = "BE"; //$NON-NLS-1$
        } else if (languageCode.equals("NLD")) { //$NON-NLS-1$
            isoLanguage = "nl"; //$NON-NLS-1$
        } else if (languageCode.equals("FIN")) { //$NON-NLS-1$
            isoLanguage = "fi"; //$NON-NLS-1$
        } else if (languageCode.equals("FRB")) { //$NON-NLS-1$
            isoLanguage = "fr"; //$NON-NLS-1$
            isoCountry = "BE"; //$NON-NLS-1$
        } else if (languageCode.equals("FRC")) { //$NON-NLS-1$
            isoLanguage = "fr"; //$NON-NLS-1$
            isoCountry = "CA"; //$NON-NLS-1$
        } else if (languageCode.equals("FRS")) { //$NON-NLS-1$
            isoLanguage = "fr"; //$NON-NLS-1$
            isoCountry = "CH"; //$NON-NLS-1$
        } else if (languageCode.equals("FRA")) { //$NON-NLS-1$
            isoLanguage = "fr"; //$NON-NLS-1$
        } else if (languageCode.equals("DES")) { //$NON-NLS-1$
            isoLanguage = "de"; //$NON-NLS-1$
            isoCountry = "CH"; //$NON-NLS-1$
        } else if (languageCode.equals("DEU")) { //$NON-NLS-1$
            isoLanguage = "de"; //$NON-NLS-1$
        } else if (languageCode.equals("ELL")) { //$NON-NLS-1$
            isoLanguage = "el"; //$NON-NLS-1$
        } else if (languageCode.equals("HEB")) { //$NON-NLS-1$
            isoLanguage = "iw"; //$NON-NLS-1$
        } else if (languageCode.equals("HUN")) { //$NON-NLS-1$
            isoLanguage = "hu"; //$NON-NLS-1$
        } else if (languageCode.equals("GAE")) { //$NON-NLS-1$
            isoLanguage = "ga"; //$NON-NLS-1$
        } else if (languageCode.equals("ISL")) { //$NON-NLS-1$
            isoLanguage = "is"; //$NON-NLS-1$
        } else if (languageCode.equals("ITS")) { //$NON-NLS-1$
            isoLanguage = "it"; //$NON-NLS-1$
            isoCountry = "CH"; //$NON-NLS-1$
        } else if (languageCode.equals("ITA")) { //$NON-NLS-1$
            isoLanguage = "it"; //$NON-NLS-1$
        } else if (languageCode.equals("JPN")) { //$NON-NLS-1$
            isoLanguage = "ja"; //$NON-NLS-1$
        } else if (languageCode.equals("KAZ")) { //$NON-NLS-1$
            isoLanguage = "kk"; //$NON-NLS-1$
        } else if (languageCode.equals("KOR")) { //$NON-NLS-1$
            isoLanguage = "ko"; //$NON-NLS-1$
        } else if (languageCode.equals("LTH")) { //$NON-NLS-1$
            isoLanguage = "lt"; //$NON-NLS-1$
        } else if (languageCode.equals("MKD")) { //$NON-NLS-1$
            isoLanguage = "mk"; //$NON-NLS-1$
        } else if (languageCode.equals("NOR")) { //$NON-NLS-1$
            isoLanguage = "no"; //$NON-NLS-1$
        } else if (languageCode.equals("PLK")) { //$NON-NLS-1$
            isoLanguage = "pl"; //$NON-NLS-1$
        } else if (languageCode.equals("PTB")) { //$NON-NLS-1$
            isoLanguage = "pt"; //$NON-NLS-1$
            isoCountry = "BR"; //$NON-NLS-1$
        } else if (languageCode.equals("PTG")) { //$NON-NLS-1$
            isoLanguage = "pt"; //$NON-NLS-1$
        } else if (languageCode.equals("RMS")) { //$NON-NLS-1$
            isoLanguage = "rm"; //$NON-NLS-1$
        } else if (languageCode.equals("ROM")) { //$NON-NLS-1$
            isoLanguage = "ro"; //$NON-NLS-1$
        } else if (languageCode.equals("RUS")) { //$NON-NLS-1$
            isoLanguage = "ru"; //$NON-NLS-1$
        } else if (languageCode.equals("SRB")) { //$NON-NLS-1$
            isoLanguage = "sr"; //$NON-NLS-1$
        } else if (languageCode.equals("SKY")) { //$NON-NLS-1$
            isoLanguage = "sk"; //$NON-NLS-1$
        } else if (languageCode.equals("SLO")) { //$NON-NLS-1$
            isoLanguage = "sl"; //$NON-NLS-1$
        } else if (languageCode.equals("ESP")) { //$NON-NLS-1$
            isoLanguage = "es"; //$NON-NLS-1$
        } else if (languageCode.equals("SVE")) { //$NON-NLS-1$
            isoLanguage = "sv"; //$NON-NLS-1$
        } else if (languageCode.equals("THA")) { //$NON-NLS-1$
            isoLanguage = "th"; //$NON-NLS-1$
        } else if (languageCode.equals("TRK")) { //$NON-NLS-1$
            isoLanguage = "tr"; //$NON-NLS-1$
        } else if (languageCode.equals("UKR")) { //$NON-NLS-1$
            isoLanguage = "uk"; //$NON-NLS-1$
        } else if (languageCode.equals("URD")) { //$NON-NLS-1$
            isoLanguage = "ur"; //$NON-NLS-1$
        } else if (languageCode.equals("VIE")) { //$NON-NLS-1$
            isoLanguage = "vi"; //$NON-NLS-1$
        }

        if (locale == null) {
            if (isoCountry == null) {
                locale = new Locale(isoLanguage);
            } else {
                locale = new Locale(isoLanguage, isoCountry);
            }
        }

        return locale;
    }

    public static String urlXSSEncode(String value) {
        return EncodingUtil.urlXSSEncode(value);
    }

    public static String xSSEncode(String value) {
        return EncodingUtil.xSSEncode(value);
    }

    public static String htmlEncode(String value) {
        return EncodingUtil.htmlEncode(value);
    }

    public static String htmlEncode(String value, Set<String> allowedTags) {
        return EncodingUtil.htmlEncode(value, allowedTags);
    }

    public static String stringEncode(String value) {
        return EncodingUtil.stringEncode(value);
    }

    /**
     * Gets the file name using a file path by removing directory and extension. If path cannot be
     * validated, path is retuned
     * 
     * @param request
     *            the current request
     * @param path
     * @return file name
     */
    public static String getFileNameFromPath(HttpServletRequest request, String path) {
        final String methodName = "getFileNameFromPath"; //$NON-NLS-1$
        Logger.logEntry(Util.class, methodName, request);

        int index = path.lastIndexOf(File.separator);
        // Windows paths might be using different separators for directories and filename
        if (index < path.lastIndexOf('\\')) {
            index = path.lastIndexOf('\\');
        }
        if (index < path.lastIndexOf('/')) {
            index = path.lastIndexOf('/');
        }
        if (index == -1) {
            // this is probably not a path, send back the original name
            Logger.logDebug(Util.class, methodName, request,
                    "Possible invalid filepath detected : " + path); //$NON-NLS-1$
            return path;
        }
        String fileName = path.substring(index + 1, path.length());
        Logger.logDebug(Util.class, methodName, request, "File name is " + fileName); //$NON-NLS-1$

        int extIndex = fileName.lastIndexOf("."); //$NON-NLS-1$
        if (extIndex != -1) {
            fileName = fileName.substring(0, extIndex);
            Logger.logDebug(Util.class, methodName, request, "File name is " + fileName); //$NON-NLS-1$
        }

        Logger.logExit(Util.class, methodName, request);
        return fileName;
    }

    /**
     * Make a distinguished file name given a name and a hash map of seen file names to their
     * sequence number.
     * 
     * @param fileName
     *            A name to make distinguished.
     * @param nameMap
     *            The hash map of seen names to their sequence.
     * @return the distinguished file name
     * @throws Exception
     */
    public static String getDistinguishedFileName(String fileName, Map<String, Integer> nameMap) throws Exception {
        if (nameMap.get(fileName.toLowerCase()) == null) {
            nameMap.put(fileName.toLowerCase(), 1);
            return fileName; // no need to make distinct
        } else {
            int seq = nameMap.get(fileName.toLowerCase());
            String prefix = fileName;
            String extension = ""; //$NON-NLS-1$
            if (fileName.lastIndexOf(".") > -1) { //$NON-NLS-1$
                prefix = fileName.substring(0, fileName.lastIndexOf(".")); //$NON-NLS-1$
                extension = fileName.substring(fileName.lastIndexOf(".")); //$NON-NLS-1$
            }
            String result = prefix + " (" + seq + ")" + extension; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            nameMap.put(fileName.toLowerCase(), seq + 1);
            return result;
        }

    }

    /**
     * Add an entry to the zip archive.
     * 
     * @param zipOutStream
     *            The zip archive output stream.
     * @param fileInStream
     *            The data stream to add to the archive.
     * @param fileName
     *            The name for the entry in the archive.
     * @throws Exception
     */
    public static void addEntryToZipFile(ZipArchiveOutputStream zipOutStream, InputStream fileInStream, String fileName)
            throws Exception {

        // Make sure encoding set to UTF-8
        String encoding = zipOutStream.getEncoding();
        if (!encoding.equalsIgnoreCase("utf-8")) { //$NON-NLS-1$
            zipOutStream.setEncoding("utf-8"); //$NON-NLS-1$
        }

        ZipArchiveEntry entry = new ZipArchiveEntry(fileName);
        entry.setMethod(ZipArchiveOutputStream.DEFLATED);
        zipOutStream.putArchiveEntry(entry);

        copyStream(fileInStream, zipOutStream, false);

        zipOutStream.closeArchiveEntry();

    }

    /**
     * Adds a new entry to the specified zip archive output stream with the file specified.
     * Adding the entry is retried up to maxAttempts times while it fails with an IOException.
     * 
     * @param zipOutStream
     *            The zip archive output stream.
     * @param fileInStream
     *            The data stream to add to the archive.
     * @param fileName
     *            The name for the entry in the archive.
     * @param maxAttempts
     *            The maximum number of attempts to add the entry.
     * @throws Exception
     */
    public static void addEntryToZipFile(ZipArchiveOutputStream zipOutStream, InputStream fileInStream, String fileName, int maxAttempts)
            throws Exception {

        int attemptCount = 0;
        boolean noException = false;
        IOException lastException = null;

        // Make sure encoding set to UTF-8
        String encoding = zipOutStream.getEncoding();
        if (!encoding.equalsIgnoreCase("utf-8")) { //$NON-NLS-1$
            zipOutStream.setEncoding("utf-8"); //$NON-NLS-1$
        }

        while (attemptCount < maxAttempts && !noException) {
            try {
                ZipArchiveEntry entry = new ZipArchiveEntry(fileName);
                entry.setMethod(ZipArchiveOutputStream.DEFLATED);
                zipOutStream.putArchiveEntry(entry);

                noException = true;

            } catch (IOException ze) {
                // ignore and try again, until we run out of attempts
                lastException = ze;
                attemptCount++;
            }
        }

        if (!noException && lastException != null) {
            throw lastException;
        }

        copyStream(fileInStream, zipOutStream, false);

        zipOutStream.closeArchiveEntry();

    }

    /**
     * Copy the contents from the given input stream to the given output stream.
     * 
     * @param inStream
     *            the input stream
     * @param outStream
     *            the output stream
     * @param closeOutputStream
     *            true if the output stream should be closed when complete; otherwise, false
     * @throws IOException
     */
    public static void copyStream(InputStream inStream, OutputStream outStream, boolean closeOutputStream)
            throws IOException {
        copyStream(inStream, outStream, closeOutputStream, true);
    }

    /**
     * Copy the contents from the given input stream to the given output stream.
     * 
     * @param inStream the input stream
     * @param outStream the output stream
     * @param closeOutputStream true if the output stream should be closed when complete; otherwise, false
     * @param closeInputStream true if the input stream should be closed when complete; otherwise, false
     * @throws IOException
     */
    public static void copyStream(InputStream inStream, OutputStream outStream, boolean closeOutputStream, boolean closeInputStream)
            throws IOException {
        try {
            if (inStream != null) {
                byte[] buf = new byte[4096];
                int len = inStream.read(buf);
                while (len != -1) {
                    outStream.write(buf, 0, len);
                    len = inStream.read(buf);
                }
                if (closeInputStream) {
                    inStream.close();
                }
                outStream.flush();
            }
            if (closeOutputStream) {
                outStream.close();
            }
        } catch (IOException e) {
            throw e;
        } finally {
            try {
                if (closeInputStream && inStream != null) {
                    inStream.close();
                }
            } catch (IOException ioException) {
                // ignore
            }
            try {
                if (closeOutputStream) {
                    outStream.close();
                }
            } catch (IOException ioException) {
                // ignore
            }
        }
    }

    /**
     * Get a valid file name given a possibly invalid file name.
     * Any character not valid in a file name is replaced with a dash.
     * <br><br>
     * Invalid characters depend on the operating system.
     * <ul>
     * <li>Windows: * ? " < > | : \ /</li>
     * <li>Solaris: /</li>
     * <li>Linux: /</li>
     * </ul>
     * 
     * @param fileName
     *            The possibly invalid file name.
     * @return The possibly corrected file name.
     */
    public static String getValidFileName(String fileName) {
        String validFileName = ""; //$NON-NLS-1$
        if (fileName != null) {
            // replace all invalid characters
            validFileName = fileName.replaceAll("[\\/:*?\"<>|]", "-"); //$NON-NLS-1$ //$NON-NLS-2$
            // NB - checking for backslash and replacing directly because it is a special char in
            // regular expression and we would have to replace with \\\\ to get one backslash
            validFileName = validFileName.replace('\\', '-');
        }

        return validFileName;
    }

    /**
     * Gets a valid file name, using the alternate file name when the given one is missing or "data",
     * and appending the extension of the MIME type when the name has none.
     * 
     * @param fileName
     * @param mimeType
     * @param alternateFileName
     * @return the valid file name
     */
    public static String getValidFileNameWithExtension(String fileName, String mimeType, String alternateFileName) {

        if ((fileName == null) || (fileName.length() == 0) || (fileName.equalsIgnoreCase("data"))) { //$NON-NLS-1$
            fileName = alternateFileName;
        }

        String validFileName = getValidFileName(fileName);

        if ((validFileName != null) && (!validFileName.contains("."))) { //$NON-NLS-1$
            String extension = MimeTypeUtil.getExtFromMimeType(mimeType);
            if (extension != null) {
                validFileName = validFileName + "." + extension; //$NON-NLS-1$
            }
        }

        return validFileName;
    }

    /**
     * Gets a valid file name like getValidFileNameWithExtension, taking the extension from the
     * content type of the content and, when that gives none, from the MIME type of the item.
     */
    public static String getValidFileNameWithContentTypeExtension(String fileName, String contentType, String mimeType, String alternateFileName) {
        String validFileName = getValidFileNameWithExtension(fileName, contentType, alternateFileName);
        if ((validFileName != null) && (!validFileName.contains("."))) { //$NON-NLS-1$
            validFileName = getValidFileNameWithExtension(validFileName, mimeType, alternateFileName);
        }
        return validFileName;
    }

    /**
     * Regenerates the session ID for security reasons, that is used by the
     * application server. The session object is replaced along with the session ID.
     * 
     * @param request
     *            HTTP request object for the call.
     * @return Session for new session ID. Returns null if the request is null.
     */
    public static final HttpSession replaceSession(HttpServletRequest request) {
        return replaceSession(request, null);
    }

    /**
     * @param request
     * @return the original request. Assumes that the DefaultHttpServletRequestWrapper stores the original request
     */
    public static final HttpServletRequest getOriginalRequest(HttpServletRequest request) {
        final String methodName = "getOriginalRequest"; //$NON-NLS-1$
        Logger.logEntry(Util.class, methodName, request);

        HttpServletRequest storedRequest = (HttpServletRequest) request.getAttribute("originalRequest");  //$NON-NLS-1$
        HttpServletRequest originalRequest = null;
        if (storedRequest != null) {
            originalRequest = storedRequest;
            Logger.logDebug(Util.class, methodName, request, "Stored request class is: " + originalRequest.getClass().getName()); //$NON-NLS-1$
        } else if (request instanceof DefaultHttpServletRequestWrapper) {
            originalRequest = (HttpServletRequest) ((DefaultHttpServletRequestWrapper) request).getRequest();
            Logger.logDebug(Util.class, methodName, request, "Wrapped request class is: " + originalRequest.getClass().getName()); //$NON-NLS-1$
        } else {
            originalRequest = request;
            Logger.logDebug(Util.class, methodName, request, "Request class is: " + originalRequest.getClass().getName()); //$NON-NLS-1$
        }

        Logger.logExit(Util.class, methodName, request);
        return originalRequest;
    }

    /**
     * Regenerates the session ID and transfers the content of the old session
     * to the new session for security reasons, that is used by the application
     * server.
     * 
     * If no session exists it is created.
     * 
     * @param request
     *            HTTP request object for the call.
     *            Can be a wrapper around the original request.
     * @param response
     *            Can be null value or a wrapper around the original request.
     * @return Session for new session ID. If there is no session in the request
     *          we just create a new one and return that (there was no
     *          session copy involved).
     */
    public static final HttpSession replaceSession(HttpServletRequest request,
            HttpServletResponse response) {
        final String methodName = "replaceSession"; //$NON-NLS-1$
        HttpSession session = null;
    
        Logger.logEntry(Util.class, methodName, request);
    
        if (request != null) {
            // get a session
            session = request.getSession();
    
            if (session != null) {
    
                boolean isWebLogicServer = J2EEServerUtil.getJ2EEAppServerType(session.getServletContext())
                        .equals("weblogic"); //$NON-NLS-1$
                if (isWebLogicServer) {
                    // WebLogic only support - use vendor specific session regeneration
                    Logger.logDebug(Util.class, methodName, request, "Generating new session ID"); //$NON-NLS-1$
                    ServletAuthentication.generateNewSessionID(getOriginalRequest(request));   // the original wrapped request  
                    session = request.getSession(true);
                } else {
                    Logger.logDebug(Util.class, methodName, request, "get current session attribute map from: " + session.getId()); //$NON-NLS-1$
                    // build list of all session attributes
                    // filter out attributes that contain the session cookie value
                    HashMap<String, Object> attributes = new HashMap<String, Object>();
                    for (Enumeration<String> enames = session.getAttributeNames(); enames.hasMoreElements();) {
                        String name = enames.nextElement();
                        Object value = session.getAttribute(name);
    
                        // collect session cookie data stored as session attribute
                        if (value instanceof String && (((String) value).indexOf(session.getId()) != -1)) {
                            Logger.logDebug(Util.class, methodName, request, "   session cookie attribute: " + name + " - " + value); //$NON-NLS-1$ //$NON-NLS-2$
                        } else {
                            Logger.logDebug(Util.class, methodName, request, "   copy attribute: " + name + " - " + value); //$NON-NLS-1$ //$NON-NLS-2$
                            attributes.put(name, value);
                        }
                    }
                    Logger.logDebug(Util.class, methodName, request, "copy " + attributes.size() + " session attributes from current session: " + session.getId()); //$NON-NLS-1$ //$NON-NLS-2$
    
                    // remove CM repository connections
                    Hashtable<?, ?> cm_server_List = null;
                    if (isCMAvailable()) {
                        try {
                            Object obj = Class.forName("com.ibm.ecm.struts.actions.cm.CMLogonAction").newInstance(); //$NON-NLS-1$
                            Method m = obj.getClass().getMethod("getServerList", new Class[] { HttpServletRequest.class }); //$NON-NLS-1$
                            cm_server_List = (Hashtable<?, ?>) m.invoke(obj, new Object[] { request });
                            if (cm_server_List != null) {
                                Logger.logDebug(Util.class, methodName, request, "current CM connection list size: " + cm_server_List.size()); //$NON-NLS-1$
                                // remove all connections from current session
                                Method m2 = obj.getClass().getMethod("removeServerList", new Class[] { HttpServletRequest.class }); //$NON-NLS-1$
                                m2.invoke(obj, new Object[] { request });
                                // remove the session attributes from original copy of session
                                attributes.remove(Util.CM_SERVERS);
                                attributes.remove("cm_session_listener"); //$NON-NLS-1$
                            }
                        } catch (ClassNotFoundException e) {
                            Logger.logDebug(Util.class, methodName, request, "The Navigator CM API support is not available"); //$NON-NLS-1$
                        } catch (Throwable t) {
                            t.printStackTrace();
                            // unexpected exceptions are considered an error
                            Logger.logDebug(Util.class, methodName, request, "The Navigator CM API support load failed: " + //$NON-NLS-1$
                                    t.getMessage() + "\n" + Logger.getStackTraceAsString(t)); //$NON-NLS-1$
                        }
                    }
    
                    // remove OD repository connections
                    Hashtable<?, ?> od_server_List = null;
                    if (isODAvailable()) {
                        try {
                            Object obj = Class.forName("com.ibm.ecm.struts.actions.od.ODLogonAction").newInstance(); //$NON-NLS-1$
                            Method m = obj.getClass().getMethod("getServerList", new Class[] { HttpServletRequest.class }); //$NON-NLS-1$
                            od_server_List = (Hashtable<?, ?>) m.invoke(obj, new Object[] { request });
                            if (od_server_List != null) {
                                Logger.logDebug(Util.class, methodName, request, "current OnDemand connection list size: " + od_server_List.size()); //$NON-NLS-1$
                                // remove all connections from current session
                                Method m2 = obj.getClass().getMethod("removeServerList", new Class[] { HttpServletRequest.class }); //$NON-NLS-1$
                                m2.invoke(obj, new Object[] { request });
                                // remove the session attributes from original copy of session
                                attributes.remove(Util.OD_SERVERS);
                                attributes.remove("od_connection_listener"); //$NON-NLS-1$
                            }
                        } catch (ClassNotFoundException e) {
                            Logger.logDebug(Util.class, methodName, request, "The Navigator OnDemand API support is not available"); //$NON-NLS-1$
                        } catch (Throwable t) {
                            t.printStackTrace();
                            // unexpected exceptions are considered an error
                            Logger.logDebug(Util.class, methodName, request, "The Navigator OnDemand API support load failed: " + //$NON-NLS-1$
                                    t.getMessage() + "\n" + Logger.getStackTraceAsString(t)); //$NON-NLS-1$
                        }
                    }
    
                    // remove P8 repository connections
                    Hashtable<?, ?> p8_server_List = null;
                    if (isP8Available()) {
                        try {
                            Object obj = Class.forName("com.ibm.ecm.struts.actions.p8.P8LogonAction").newInstance(); //$NON-NLS-1$
                            Method m = obj.getClass().getMethod("getServerList", new Class[] { HttpServletRequest.class }); //$NON-NLS-1$
                            p8_server_List = (Hashtable<?, ?>) m.invoke(obj, new Object[] { request });
                            if (p8_server_List != null) {
                                Logger.logDebug(Util.class, methodName, request, "current P8 connection list size: " + p8_server_List.size()); //$NON-NLS-1$ 
                                // remove all connections from current session
                                Method m2 = obj.getClass().getMethod("removeServerList", new Class[] { HttpServletRequest.class }); //$NON-NLS-1$
                                m2.invoke(obj, new Object[] { request });
                                // remove the session attributes from original copy of session
                                attributes.remove(Util.P8_SERVERS);
                                attributes.remove("p8_session_listener"); //$NON-NLS-1$
                            }
                        } catch (ClassNotFoundException e) {
                            Logger.logDebug(Util.class, methodName, request, "The Navigator P8 API support is not available"); //$NON-NLS-1$
                        } catch (Throwable t) {
                            // unexpected exceptions are considered an error
                            Logger.logDebug(Util.class, methodName, request, "The Navigator P8 API support load failed: " + //$NON-NLS-1$
                                    t.getMessage() + "\n" + Logger.getStackTraceAsString(t)); //$NON-NLS-1$
                        }
                    }
    
                    // remove CMIS repository connections
                    Hashtable<?, ?> cmis_server_List = null;
                    if (isCMISAvailable()) {
                        try {
                            Object obj = Class.forName("com.ibm.ecm.struts.actions.cmis.CMISLogonAction").newInstance(); //$NON-NLS-1$
                            Method m = obj.getClass().getMethod("getServerList", new Class[] { HttpServletRequest.class }); //$NON-NLS-1$
                            cmis_server_List = (Hashtable<?, ?>) m.invoke(obj, new Object[] { request });
                            if (cmis_server_List != null) {
                                Logger.logDebug(Util.class, methodName, request, "current CMIS connection list size: " + cmis_server_List.size()); //$NON-NLS-1$ 
                                // remove all connections from current session
                                Method m2 = obj.getClass().getMethod("removeServerList", new Class[] { HttpServletRequest.class }); //$NON-NLS-1$
                                m2.invoke(obj, new Object[] { request });
                                // remove the session attributes from original copy of session
                                attributes.remove(Util.CMIS_SERVERS);
                                attributes.remove("cmis_session_listener"); //$NON-NLS-1$
                            }
                        } catch (ClassNotFoundException e) {
                            Logger.logDebug(Util.class, methodName, request, "The Navigator CMIS API support is not available"); //$NON-NLS-1$
                        } catch (Throwable t) {
                            // unexpected exceptions are considered an error
                            Logger.logDebug(Util.class, methodName, request, "The Navigator CMIS API support load failed: " + //$NON-NLS-1$
                                    t.getMessage() + "\n" + Logger.getStackTraceAsString(t)); //$NON-NLS-1$
                        }
                    }

                    // remove Box repository connections
                    Hashtable<?, ?> box_server_List = null;
                    if (isBoxAvailable()) {
                        try {
                            Object obj = Class.forName("com.ibm.ecm.actions.box.BoxLogonAction").newInstance(); //$NON-NLS-1$
                            Method m = obj.getClass().getMethod("getServerList", new Class[] { HttpServletRequest.class }); //$NON-NLS-1$
                            box_server_List = (Hashtable<?, ?>) m.invoke(obj, new Object[] { request });
                            if (box_server_List != null) {
                                Logger.logDebug(Util.class, methodName, request, "current Box connection list size: " + box_server_List.size()); //$NON-NLS-1$ 
                                // remove all connections from current session
                                Method m2 = obj.getClass().getMethod("removeServerList", new Class[] { HttpServletRequest.class }); //$NON-NLS-1$
                                m2.invoke(obj, new Object[] { request });
                                // remove the session attributes from original copy of session
                                attributes.remove(Util.BOX_SERVERS);
                            }
                        } catch (ClassNotFoundException e) {
                            Logger.logDebug(Util.class, methodName, request, "The Navigator Box API support is not available"); //$NON-NLS-1$
                        } catch (Throwable t) {
                            // unexpected exceptions are considered an error
                            Logger.logDebug(Util.class, methodName, request, "The Navigator Box API support load failed: " + //$NON-NLS-1$
                                    t.getMessage() + "\n" + Logger.getStackTraceAsString(t)); //$NON-NLS-1$
                        }
                    }

                    String userid = (String) attributes.get("session_userid"); //$NON-NLS-1$
                    if (userid != null) {
                        request.setAttribute("userid", userid); //$NON-NLS-1$
                    }
                    Logger.logInfo(Util.class, methodName, request, "invalidate current session: " + session.getId()); //$NON-NLS-1$
                    session.invalidate();    // invalidate the old session (this will remove all old connections)
                    session = request.getSession(true);    // get new session - the logon actions will use or initialize the session.
    
                    int counter = 0;
                    if (userid != null) {
                        session.setAttribute("session_userid", userid); //$NON-NLS-1$
                        counter++;
                        attributes.remove("session_userid"); //$NON-NLS-1$
                    }
                    // move the session stuff now in the desktop session
                    Logger.logInfo(Util.class, methodName, request, "populate new session: " + session.getId()); //$NON-NLS-1$
                    Logger.logDebug(Util.class, methodName, request, "add session attributes to new session: " + session.getId()); //$NON-NLS-1$
    
                    // add CM repository connections
                    if (cm_server_List != null) {
                        Logger.logDebug(Util.class, methodName, request, "   add CM connections to new session: " + cm_server_List.size()); //$NON-NLS-1$
                        try {
                            Object obj = Class.forName("com.ibm.ecm.struts.actions.cm.CMLogonAction").newInstance(); //$NON-NLS-1$
                            Method m = obj.getClass().getMethod("setServerList", new Class[] { HttpServletRequest.class, Hashtable.class }); //$NON-NLS-1$
                            m.invoke(obj, new Object[] { request, cm_server_List });
                            counter += cm_server_List.size();
                        } catch (ClassNotFoundException e) {
                            Logger.logDebug(Util.class, methodName, request, "The Navigator CM API support is not available"); //$NON-NLS-1$
                        } catch (Throwable t) {
                            t.printStackTrace();
                            // unexpected exceptions are considered an error
                            Logger.logDebug(Util.class, methodName, request, "The Navigator CM API support load failed: " + //$NON-NLS-1$
                                    t.getMessage() + "\n" + Logger.getStackTraceAsString(t)); //$NON-NLS-1$
                        }
                    }
    
                    // add OD repository connections
                    if (od_server_List != null) {
                        Logger.logDebug(Util.class, methodName, request, "   add OnDemand connections to new session: " + od_server_List.size()); //$NON-NLS-1$
                        try {
                            Object obj = Class.forName("com.ibm.ecm.struts.actions.od.ODLogonAction").newInstance(); //$NON-NLS-1$
                            Method m = obj.getClass().getMethod("setServerList", new Class[] { HttpServletRequest.class, Hashtable.class }); //$NON-NLS-1$
                            m.invoke(obj, new Object[] { request, od_server_List });
                            counter += od_server_List.size();
                        } catch (ClassNotFoundException e) {
                            Logger.logDebug(Util.class, methodName, request, "The Navigator OnDemand API support is not available"); //$NON-NLS-1$
                        } catch (Throwable t) {
                            t.printStackTrace();
                            // unexpected exceptions are considered an error
                            Logger.logDebug(Util.class, methodName, request, "The Navigator OnDemand API support load failed: " + //$NON-NLS-1$
                                    t.getMessage() + "\n" + Logger.getStackTraceAsString(t)); //$NON-NLS-1$
                        }
                    }
    
                    // add P8 repository connections
                    if (p8_server_List != null) {
                        Logger.logDebug(Util.class, methodName, request, "   add P8 connections to new session: " + p8_server_List.size()); //$NON-NLS-1$
                        try {
                            Object obj = Class.forName("com.ibm.ecm.struts.actions.p8.P8LogonAction").newInstance(); //$NON-NLS-1$
                            Method m = obj.getClass().getMethod("setServerList", new Class[] { HttpServletRequest.class, Hashtable.class }); //$NON-NLS-1$
                            m.invoke(obj, new Object[] { request, p8_server_List });
                            counter += p8_server_List.size();
                        } catch (ClassNotFoundException e) {
                            Logger.logDebug(Util.class, methodName, request, "The Navigator P8 API support is not available"); //$NON-NLS-1$
                        } catch (Throwable t) {
                            t.printStackTrace();
                            // unexpected exceptions are considered an error
                            Logger.logDebug(Util.class, methodName, request, "The Navigator P8 API support load failed: " + //$NON-NLS-1$
                                    t.getMessage() + "\n" + Logger.getStackTraceAsString(t)); //$NON-NLS-1$
                        }
                    }
    
                    // add CMIS repository connections
                    if (cmis_server_List != null) {
                        Logger.logDebug(Util.class, methodName, request, "   add CMIS connections to new session: " + cmis_server_List.size()); //$NON-NLS-1$
                        try {
                            Object obj = Class.forName("com.ibm.ecm.struts.actions.cmis.CMISLogonAction").newInstance(); //$NON-NLS-1$
                            Method m = obj.getClass().getMethod("setServerList", new Class[] { HttpServletRequest.class, Hashtable.class }); //$NON-NLS-1$
                            m.invoke(obj, new Object[] { request, cmis_server_List });
                            counter += cmis_server_List.size();
                        } catch (ClassNotFoundException e) {
                            Logger.logDebug(Util.class, methodName, request, "The Navigator CMIS API support is not available"); //$NON-NLS-1$
                        } catch (Throwable t) {
                            t.printStackTrace();
                            // unexpected exceptions are considered an error
                            Logger.logDebug(Util.class, methodName, request, "The Navigator CMIS API support load failed: " + //$NON-NLS-1$
                                    t.getMessage() + "\n" + Logger.getStackTraceAsString(t)); //$NON-NLS-1$
                        }
                    }

                    // add Box repository connections
                    if (box_server_List != null) {
                        Logger.logDebug(Util.class, methodName, request, "   add Box connections to new session: " + box_server_List.size()); //$NON-NLS-1$
                        try {
                            Object obj = Class.forName("com.ibm.ecm.actions.box.BoxLogonAction").newInstance(); //$NON-NLS-1$
                            Method m = obj.getClass().getMethod("setServerList", new Class[] { HttpServletRequest.class, Hashtable.class }); //$NON-NLS-1$
                            m.invoke(obj, new Object[] { request, box_server_List });
                            counter += box_server_List.size();
                        } catch (ClassNotFoundException e) {
                            Logger.logDebug(Util.class, methodName, request, "The Navigator Box API support is not available"); //$NON-NLS-1$
                        } catch (Throwable t) {
                            t.printStackTrace();
                            // unexpected exceptions are considered an error
                            Logger.logDebug(Util.class, methodName, request, "The Navigator Box API support load failed: " + //$NON-NLS-1$
                                    t.getMessage() + "\n" + Logger.getStackTraceAsString(t)); //$NON-NLS-1$
                        }
                    }
                    
                    Set<String> set = attributes.keySet();
                    Iterator<?> keys = set.iterator();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        Object object = attributes.get(key);
                        Logger.logDebug(Util.class, methodName, request, "   add attribute: " + key + " - " + object); //$NON-NLS-1$ //$NON-NLS-2$
                        session.setAttribute(key, object);
                        counter++;
                    }
                    Logger.logInfo(Util.class, methodName, request, "   finished copying " + counter + " session attrs to: " + session.getId()); //$NON-NLS-1$ //$NON-NLS-2$
                }
            } else {
                Logger.logDebug(Util.class, methodName, request, "request does not have a session"); //$NON-NLS-1$
                session = request.getSession(true);
            }
        } else {
            Logger.logInfo(Util.class, methodName, request, "request is null"); //$NON-NLS-1$
        }
        Logger.logExit(Util.class, methodName, request);
    
        return session;
    }

    /**
     * Gets session is SSO setting
     * 
     * @param request
     * @return null if session attribute has not been set
     */
    public static Boolean sessionGetIsSso(HttpServletRequest request) {
        Boolean isSso = null;

        if (request != null) {
            HttpSession session = request.getSession();
            if (session != null) {
                isSso = (Boolean) session.getAttribute(sessionIsSsoAttribute);
            }
        }
        return isSso;
    }

    /**
     * Sets session is SSO
     * 
     * @param request
     * @param isSso
     * @return Session is SSO setting
     */
    public static boolean sessionSetIsSso(HttpServletRequest request, boolean isSso) {
        final String methodName = "sessionSetIsSso"; //$NON-NLS-1$

        if (request != null) {
            HttpSession session = request.getSession();
            if (session != null) {
                Boolean sessionIsSso = (Boolean) session.getAttribute(sessionIsSsoAttribute);
                if (sessionIsSso != null) {
                    isSso = sessionIsSso;
                } else {
                    session.setAttribute(sessionIsSsoAttribute, Boolean.valueOf(isSso));
                }
            }
        }
        if(isSso){
            Logger.logDebug(Util.class, methodName, request, "Desktop is SSO."); //$NON-NLS-1$
        }

        return isSso;
    }

    /**
     * Format elapsed time given in milliseconds.
     * 
     * @param millis
     *            number of milliseconds
     */
    public static String formatElapsed(long millis) {

        StringBuffer sb = new StringBuffer();

        long tlSeconds = (millis / 1000);
        int minutes = ((int) tlSeconds / 60);
        int minuteSeconds = (minutes * 60);
        int leftoverSeconds = (int) tlSeconds - minuteSeconds;
        int milliseconds = (int) millis % 1000;

        // Format milliseconds with leading zero's
        String formattedMillis = String.format("%03d", milliseconds); //$NON-NLS-1$

        sb.append("(elapsed time: ").append(minutes).append(":").append(leftoverSeconds).append(".").append(formattedMillis) //$NON-NLS-1$ //$NON-NLS-2$   //$NON-NLS-3$
                .append(")"); //$NON-NLS-1$

        return sb.toString();
    }

    /**
     * Dumps the headers, parameters from the request in the log
     * 
     * @param request
     */
    public static void dumpRequest(HttpServletRequest request) {

        final String methodName = "dumpRequest"; //$NON-NLS-1$

        // Print the header fields from the HTTP request.
        Enumeration<?> headerNames = request.getHeaderNames();
        Logger.logDebug(Util.class, methodName, request, "headers===="); //$NON-NLS-1$

        while (headerNames.hasMoreElements()) {
            String headerName = (String) headerNames.nextElement();
            Logger.logDebug(Util.class, methodName, request, headerName + "-->"); //$NON-NLS-1$

            Logger.logDebug(Util.class, methodName, request, request.getHeader(headerName));
        }

        Logger.logDebug(Util.class, methodName, request, "headers====\n"); //$NON-NLS-1$

        // Print the attributes set on this request.
        headerNames = request.getAttributeNames();
        Logger.logDebug(Util.class, methodName, request, "Attributes===="); //$NON-NLS-1$

        while (headerNames.hasMoreElements()) {
            String headerName = (String) headerNames.nextElement();
            Logger.logDebug(Util.class, methodName, request, headerName + "-->"); //$NON-NLS-1$

            Logger.logDebug(Util.class, methodName, request, String.valueOf(request.getAttribute(headerName)));
        }

        Logger.logDebug(Util.class, methodName, request, "Attributes====\n"); //$NON-NLS-1$

        // Print the parameters set on this request.
        headerNames = request.getParameterNames();
        Logger.logDebug(Util.class, methodName, request, "Parameters===="); //$NON-NLS-1$

        while (headerNames.hasMoreElements()) {
            String headerName = (String) headerNames.nextElement();
            Logger.logDebug(Util.class, methodName, request, headerName + "-->"); //$NON-NLS-1$
            Logger.logDebug(Util.class, methodName, request, request.getParameter(headerName));
        }
        Logger.logDebug(Util.class, methodName, request, "Parameters====\n"); //$NON-NLS-1$
    }

    /**
     * Called by all session listeners when the object goes away. The session information is
     * used to clean up any open connections and do other shared behaviors that all session
     * listener classes need to execute.
     * 
     * @param event - the httpSession event
     */
    public static void sessionDestroyed(HttpSessionEvent event) {
        final String methodName = "sessionDestroyed"; //$NON-NLS-1$

        Logger.logEntry(Util.class, methodName, event.getSession());

        // Shared cleanup is done in valueUnbound
        valueUnbound(new HttpSessionBindingEvent(event.getSession(), methodName));

        Logger.logExit(Util.class, methodName, event.getSession());
    }

    /**
     * Method to be called when the session is about to terminate.
     * 
     * @param sbe
     */
    static void valueUnbound(HttpSessionBindingEvent sbe) {
        final String methodName = "valueUnbound"; //$NON-NLS-1$
        HttpSession session = sbe.getSession();
        Logger.logEntry(Util.class, "valueUnbound", session); //$NON-NLS-1$

        if (session != null) {
            if (Logger.isDebugLogged()) {
                Enumeration<?> keys = session.getAttributeNames();
                while (keys.hasMoreElements()) {
                    Object key = keys.nextElement();
                    if (key instanceof String) {
                        Logger.logDebug(Util.class, "valueUnbound", session, "key: " + key + " = " + session.getAttribute((String) key)); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            }
            Logger.logInfo(Util.class, "valueUnbound", session, "Session: " + session.getId() + "    " + formatElapsed(System.currentTimeMillis() - session.getCreationTime())); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // Logoff plugin repositories
        if (session != null) {
            try {
                PluginRepositoryUtil.logoff(session);
            } catch (Exception e) {
                Logger.logError(Util.class, "valueUnbound", session, "failure to logoff repository connection.", e); //$NON-NLS-1$//$NON-NLS-2$
            }
        }

        // Logoff all of the backend repository sessions.
        if (isCMAvailable()) {
            try {
                Object listenerClass = Class.forName(CM8ListenerClass).newInstance();
                Method m = listenerClass.getClass().getMethod("valueUnbound", new Class[] { HttpSessionBindingEvent.class }); //$NON-NLS-1$
                m.invoke(listenerClass, new Object[] { sbe });
            } catch (ClassNotFoundException e) {
                Logger.logDebug(Util.class, "valueUnbound", session, "The Navigator CM listener support is not available"); //$NON-NLS-1$ //$NON-NLS-2$
            } catch (Throwable t) {
                t.printStackTrace();
                // unexpected exceptions are considered an error
                Logger.logDebug(Util.class, "valueUnbound", session, "The Navigator CM listener support load failed: " + t.getMessage() + "\n" //$NON-NLS-1$ //$NON-NLS-2$
                        + Logger.getStackTraceAsString(t));
            }
        }

        if (isODAvailable()) {
            try {
                Object listenerClass = Class.forName(ODListenerClass).newInstance();
                Method m = listenerClass.getClass().getMethod("valueUnbound", new Class[] { HttpSessionBindingEvent.class }); //$NON-NLS-1$
                m.invoke(listenerClass, new Object[] { sbe });
            } catch (ClassNotFoundException e) {
                Logger.logDebug(Util.class, "valueUnbound", session, "The Navigator OnDemand listener support is not available"); //$NON-NLS-1$ //$NON-NLS-2$
            } catch (Throwable t) {
                t.printStackTrace();
                // unexpected exceptions are considered an error
                Logger.logDebug(Util.class, "valueUnbound", session, "The Navigator OnDemand listener support load failed: " + //$NON-NLS-1$ //$NON-NLS-2$
                        t.getMessage() + "\n" + Logger.getStackTraceAsString(t)); //$NON-NLS-1$
            }
        }

        if (isP8Available()) {
            try {
                Object listenerClass = Class.forName(P8ListenerClass).newInstance();
                Method m = listenerClass.getClass().getMethod("valueUnbound", new Class[] { HttpSessionBindingEvent.class }); //$NON-NLS-1$
                m.invoke(listenerClass, new Object[] { sbe });
            } catch (ClassNotFoundException e) {
                Logger.logDebug(Util.class, "valueUnbound", session, "The Navigator P8 listener support is not available"); //$NON-NLS-1$ //$NON-NLS-2$
            } catch (Throwable t) {
                t.printStackTrace();
                // unexpected exceptions are considered an error
                Logger.logDebug(Util.class, "valueUnbound", session, "The Navigator P8 listener support load failed: " + t.getMessage() + "\n" //$NON-NLS-1$ //$NON-NLS-2$
                        + Logger.getStackTraceAsString(t));
            }
        }

        if (isCMISAvailable()) {
            try {
                Object listenerClass = Class.forName(CMISListenerClass).newInstance();
                Method m = listenerClass.getClass().getMethod("valueUnbound", new Class[] { HttpSessionBindingEvent.class }); //$NON-NLS-1$
                m.invoke(listenerClass, new Object[] { sbe });
            } catch (ClassNotFoundException e) {
                Logger.logDebug(Util.class, "valueUnbound", session, "The Navigator CMIS listener support is not available"); //$NON-NLS-1$ //$NON-NLS-2$
            } catch (Throwable t) {
                t.printStackTrace();
                // unexpected exceptions are considered an error
                Logger.logDebug(Util.class, "valueUnbound", session, "The Navigator CMIS listener support load failed: " + //$NON-NLS-1$ //$NON-NLS-2$
                        t.getMessage() + "\n" + Logger.getStackTraceAsString(t)); //$NON-NLS-1$
            }
        }

        Logger.logExit(Util.class, "valueUnbound", session); //$NON-NLS-1$
    }

    /**
     * Helper methods for cookie access to get cookie value based on name
     * 
     * @param name 
     * @param request
     * @return value
     */
    public static String getCookieValue(String name, HttpServletRequest request) {
        String rV = null;
        Cookie[] cookies = request.getCookies();
    
        if (cookies != null) {
            for (Cookie c : cookies) {
                if (c.getName().equalsIgnoreCase(name)) {
                    rV = c.getValue();
                    break;
                }
            }
        }
        return rV;
    }

    /**
     * Checks if the request is from a supported device
     * 
     * @param request
     *            the current request
     * @return true if supported device
     */
    public static Boolean isMobileAppSupportedDevice(HttpServletRequest request) {
        boolean supported = false;
        String ua = request.getHeader("User-Agent"); //$NON-NLS-1$
        if (ua != null) {
            ua = ua.toLowerCase();
        } else {
            return false;
        }
        if (ua.indexOf("iphone") != -1) { //$NON-NLS-1$
            supported = true;
        } else if (ua.indexOf("ipod") != -1) { //$NON-NLS-1$
            supported = true;
        } else if (ua.indexOf("ipad") != -1) { //$NON-NLS-1$
            supported = true;
        } else if (ua.indexOf("android") != -1) { //$NON-NLS-1$
            supported = true;
        }
        return supported;
    }

    /**
     * Get the name of the mobile device
     * 
     * @param request
     *            the current request
     * @return name of mobile device
     */
    public static String getMobileDeviceName(HttpServletRequest request) {

        String device = ""; //$NON-NLS-1$
        if (request.getHeader("User-Agent").indexOf("iPhone") != -1) { //$NON-NLS-1$ //$NON-NLS-2$
            device = "iPhone"; //$NON-NLS-1$
        } else if (request.getHeader("User-Agent").indexOf("iPod") != -1) { //$NON-NLS-1$ //$NON-NLS-2$
            device = "iPod"; //$NON-NLS-1$
        } else if (request.getHeader("User-Agent").indexOf("iPad") != -1) { //$NON-NLS-1$ //$NON-NLS-2$
            device = "iPad"; //$NON-NLS-1$
        }
        return device;
    }

    // check if it's full site view
    private static Boolean isFullSiteView(HttpServletRequest request){
        String requestURL = request.getRequestURI();
        String refererURL = request.getHeader("referer"); //$NON-NLS-1$

        return requestURL != null && requestURL.toLowerCase().indexOf("fullsite=true") != -1 || //$NON-NLS-1$
                refererURL != null && refererURL.toLowerCase().indexOf("fullsite=true") != -1; //$NON-NLS-1$
    }

    /**
     * It checks if it's client Mobile IOS/Android view.
     * 
     * @param request the current request
     * @return true if requestor wants mobile IOS/Android view.
     */
    public static Boolean isMobileDevice(HttpServletRequest request) {
        String ua = request.getHeader("User-Agent"); //$NON-NLS-1$
        return ua != null && ua.matches(".*(iPhone|iPod|iPad|Android|BlackBerry|BB10|Windows Phone).*") && //$NON-NLS-1$
                !isFullSiteView(request);
    }
    
    /**
     * It checks if it's tablet-web view.
     * 
     * @param request the current request
     * @return true if it's client Tablet device(android or ios).
     */
    public static Boolean isTabletWebSupportedDevice(HttpServletRequest request) {
        String ua = request.getHeader("User-Agent"); //$NON-NLS-1$
        return ua != null && ua.matches(".*(iPad|Nexus 7|Nexus 9|Nexus 10).*") && //$NON-NLS-1$
                !isFullSiteView(request);
    }
    
    /**
     * Validates if servicesUrl is a valid relative URL.
     * 
     * @param servicesUrl url to be validated.
     * @return valid or empty url conforming to requirement.
     */
    public static String validateServicesUrl(String servicesUrl) {
        if (servicesUrl == null || servicesUrl.contains("://") || //$NON-NLS-1$
                servicesUrl.startsWith("//") || //$NON-NLS-1$
                !(servicesUrl.startsWith("/") || //$NON-NLS-1$
                        servicesUrl.startsWith("../") || //$NON-NLS-1$
                        servicesUrl.startsWith("./"))) { //$NON-NLS-1$
            servicesUrl = ""; //$NON-NLS-1$
        }

        return servicesUrl;
    }

    /**
     * Validates the given locale
     * 
     * @param request
     *            request for supported locales
     * @param localeName
     *            locale to be validated
     * @return locale if valid; otherwise, null
     */
    private static String validateLocale(HttpServletRequest request, String localeName) {
        if (localeName == null || localeName.isEmpty()) {
            return null;
        }

        String validLocales[] = null;

        // Check against the locales configured for the application

        try {
            String appName = request.getParameter("application"); //$NON-NLS-1$
            ApplicationConfig appConfig = GlobalConfigHelper.getConfigInterface(request)
                    .getApplicationConfig(appName);
            if (appConfig != null) {
                validLocales = appConfig.getLocales();

                if (validLocales != null) {
                    for (String validLocale : validLocales) {
                        if (validLocale.equalsIgnoreCase(localeName)) {
                            return validLocale;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // Check against the supportedLocales
        String key = localeName.toLowerCase();
        return supportedLocales.containsKey(key) ? supportedLocales.get(key) : null;
    }

    /**
     * Normalizes and validates the locale name
     * 
     * @param request
     *            request for supported locales
     * @param localeName
     *            locale to be normalized and validated
     * @return locale name validated; otherwise, "en"
     */
    private static String normalizeAndValidateLocaleName(HttpServletRequest request, String localeName) {
        if ((request == null) || (localeName == null) || localeName.isEmpty()) {
            return "en"; //$NON-NLS-1$
        }

        String checkLocaleName = localeName.toLowerCase();

        // Check for special cases where we don't want to split
        // the locale name on an underscore.
        if (checkLocaleName.startsWith("iw")) { //$NON-NLS-1$
            // There are browsers that send iw instead of he
            checkLocaleName = validateLocale(request, "he"); //$NON-NLS-1$
        } else if (checkLocaleName.equals("pt_br") //$NON-NLS-1$
                || checkLocaleName.equals("zh_cn") //$NON-NLS-1$
                || checkLocaleName.equals("zh_tw")) { //$NON-NLS-1$
            // They shouldn't be split at the underscore
            checkLocaleName = validateLocale(request, checkLocaleName);
            // For the rest, cut off the country
        } else {
            int underscore = checkLocaleName.indexOf("_"); //$NON-NLS-1$
            if (underscore != -1) {
                checkLocaleName = checkLocaleName.substring(0, underscore);
            }
            // Validate it
            checkLocaleName = validateLocale(request, checkLocaleName);
        }

        return ((checkLocaleName == null) ? "en" : localeName); //$NON-NLS-1$
    }

    private static String getLocaleLanguageFromCookie(HttpServletRequest request) {
        return getCheckedLocaleName(Util.getCookieValue("icn_locale_language", request)); //$NON-NLS-1$
    }

    /**
     * Gets the locale name from the client
     * 
     * @param request
     * @return the client's locale name to send to the server in lowercase format with dashes. The
     *         locale name can also contain a country if included in the locale string. for example
     *         pt_br would be pt-br. if it can not be determined we assume english is the language
     *         default to english.
     */
    public static String getClientLocaleName(HttpServletRequest request) {

        // Check the icn_locale_language cookie to see if the 
        // user has selected a preferred language.
        String localeString = getLocaleLanguageFromCookie(request);

        // If the cookie is not present, use the locale from the request info.
        if (localeString == null) {
            // Not from cookie, so get the locale from the request info.
            Locale locale = getCheckedRequestLocale(request);
            if (locale != null) {
                localeString = locale.toString();
            }
        }

        // It's in the form like fr_CA.
        if (localeString != null && !localeString.isEmpty()) {
            localeString = normalizeAndValidateLocaleName(request, localeString.replace('-', '_')).toLowerCase().replace('_', '-');

            // There are browsers that send iw instead of he
            if (localeString.startsWith("iw")) { //$NON-NLS-1$
                localeString = localeString.replace("iw", "he"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } else {
            localeString = "en"; //$NON-NLS-1$
        }

        return localeString;
    }

    /**
     * Create Locale object by locale name
     * 
     * @param localeName
     *            locale name, it can contain a dash or underscore to separate language and country
     *            for example pt_br or pt-br.
     * @return Locale object
     */
    private static Locale createLocaleFromLocaleName(String localeName) {
        Locale locale = null;
        if (localeName.contains("-")) { //$NON-NLS-1$
            localeName = localeName.replace('-', '_');
        }
        String[] localeInfo = localeName.split("_"); //$NON-NLS-1$
        if (localeInfo.length > 1) {
            locale = new Locale(localeInfo[0], localeInfo[1]);
        } else {
            locale = new Locale(localeInfo[0]);
        }
        return locale;
    }

    public static String getCheckedLocaleName(String localeName) {
        String checkedLocaleName = null;

        if ((localeName != null) && !localeName.isEmpty()) {

            // Check for normalization using the NFD form and normalize if needed.
            if (!Normalizer.isNormalized(localeName, Normalizer.Form.NFD)) {
                localeName = Normalizer.normalize(localeName, Normalizer.Form.NFD);
            }

            // Check to make sure it only contains the valid locale name characters.
            if (localeNamePattern.matcher(localeName).matches()) {
                checkedLocaleName = localeName;
            }
        }

        return checkedLocaleName;
    }

    public static Locale getCheckedRequestLocale(ServletRequest request) {
        final String methodName = "getCheckedRequestLocale"; //$NON-NLS-1$

        Locale requestLocale = request.getLocale();
        Locale locale = null;

        if (requestLocale != null) {
            String checkedLocaleName = getCheckedLocaleName(requestLocale.toString());
            if (checkedLocaleName != null) {
                locale = createLocaleFromLocaleName(checkedLocaleName);
            } else {
                Logger.logError(Util.class, methodName, request,
                        "The request locale: \"" + requestLocale.toString() + "\" is invalid. Locale \"en\" will be used."); //$NON-NLS-1$ //$NON-NLS-2$
                locale = createLocaleFromLocaleName("en"); //$NON-NLS-1$
            }
        } else {
            Logger.logDebug(Util.class, methodName, request,
                    "The request locale is not specified. Locale \"en\" will be used."); //$NON-NLS-1$
            locale = createLocaleFromLocaleName("en"); //$NON-NLS-1$
        }

        return locale;
    }

    /**
     * Gets the locale from the client
     * 
     * @param request
     * @return the client's locale if it can not be determined we assume english is the language.
     */
    public static Locale getLocale(HttpServletRequest request) {
        Locale locale = null;

        if (request != null) {
            if (request instanceof DefaultHttpServletRequestWrapper) {
                // super.getLocale has been changed in DefaultHttpServletRequestWrapper to return request locale
                return request.getLocale();
            } else {
                locale = (Locale) request.getAttribute(ICNLocale);
                if (locale != null) {
                    return locale;
                }

                // Check the icn_locale_language cookie to see if
                // the user has selected a preferred language.
                String localeCookie = getLocaleLanguageFromCookie(request);

                if (localeCookie != null) {
                    String validatedLocaleName = validateLocale(request, localeCookie.replace('-', '_'));
                    if ((validatedLocaleName != null) && !validatedLocaleName.isEmpty()) {
                        localeCookie = validatedLocaleName.toLowerCase().replace('_', '-');
                    }

                    // Hebrew is created with the iw language code
                    if (localeCookie.startsWith("he")) { //$NON-NLS-1$
                        localeCookie = localeCookie.replace("he", "iw"); //$NON-NLS-1$ //$NON-NLS-2$
                    }

                    locale = createLocaleFromLocaleName(localeCookie.replace("-", "_")); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    // Not from cookie, so get the locale from the request info.
                    locale = getCheckedRequestLocale(request);
                    if (locale != null) {
                        String localeName = locale.toString();

                        if ((localeName != null) && !localeName.isEmpty()) {
                            String validatedLocaleName = normalizeAndValidateLocaleName(request, localeName);
                            // Hebrew is created with the iw language code
                            if (validatedLocaleName.startsWith("he")) //$NON-NLS-1$
                            {
                                validatedLocaleName = validatedLocaleName.replace("he", "iw"); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                            locale = createLocaleFromLocaleName(validatedLocaleName);
                        }
                    }
                }
            }
        }

        // If no valid locale could be determined, use english as the default
        if (locale == null) {
            locale = createLocaleFromLocaleName("en"); //$NON-NLS-1$
        }

        // Set it in the request so we don't have to go through all of the above again
        if (request != null) {
            request.setAttribute(ICNLocale, locale);
        }

        return locale;
    }

    /**
     * Gets the browser locale for the user
     * 
     * @param request
     * @return the client's locale name to send to the server in lowercase format. like "en-us" The
     *         name can include a country and dash, for example pt_br above is "pt-br". if it can not
     *         be determined we assume english is the language default to "en".
     */
    public static String getBrowserLocaleName(HttpServletRequest request) {

        // check the request info.
        Locale locale = getCheckedRequestLocale(request);

        String localeName = null;
        if (locale != null) {
            localeName = locale.toString().toLowerCase().replace('_', '-'); //$NON-NLS-1$ //$NON-NLS-2$

            // There are browsers that send iw instead of he
            if (localeName.startsWith("iw")) { //$NON-NLS-1$
                localeName = localeName.replace("iw", "he"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } else {
            localeName = "en"; //$NON-NLS-1$
        }

        return localeName;
    }

    /**
     * Parse out the user name from the LDAP string
     * 
     * @param userName
     *            in LDAP format
     * @return the user name
     */
    public static String getUserNameFromPrincipalName(String userName) {
        String methodName = "getUserNameFromPrincipalName"; //$NON-NLS-1$
        String name = userName;

        try {

            if (name.contains("/")) { //$NON-NLS-1$
                StringTokenizer stoken = new StringTokenizer(name);
                stoken.nextToken("/"); //$NON-NLS-1$
                name = stoken.nextToken("/"); //$NON-NLS-1$
            }

            // Check to see if userName is provided in the form of Distinguished Name.
            if (name.contains("=")) { //$NON-NLS-1$

                try {
                    LdapName ln = new LdapName(name);

                    // The RDNs are indexed in reverse order. Get last index to access top
                    // level element in the name
                    List<Rdn> rdn = ln.getRdns();
                    for (int i = ln.size() - 1; i < ln.size(); i--) {
                        if (rdn.get(i) == null) {
                            continue;
                        }

                        name = rdn.get(i).getValue().toString();
                        break;
                    }
                } catch (InvalidNameException ine) {
                    Logger.logError(Util.class, methodName, "Error parsing " + userName + " for user name", ine); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        } catch (Exception e) {
            Logger.logError(Util.class, methodName, "Error parsing " + userName, e); //$NON-NLS-1$
        }

        return name;
    }

    /**
     * Get cookie by name
     * 
     * @param request
     * @param cookieName
     * @return the value of the cookie defined in the request, or an empty string
     */
    private static String getICNCookie(HttpServletRequest request, String cookieName) {
        String cookieValue = ""; //$NON-NLS-1$

        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                Cookie cookie = cookies[i];
                if (cookie.getName().equals(cookieName)) {
                    cookieValue = cookie.getValue();
                    break;
                }
            }
        }
        
        return cookieValue;
    }
    /**
     * Check if Bidi support is enabled.
     * 
     */
    public static boolean getBidiEnabled(HttpServletRequest request) {
        return getICNCookie(request, "icn_bidi_support_flag").equals("true"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Gets the text direction.
     * 
     * @return the text direction.
     */
    public static String getTextDirection(HttpServletRequest request) {
        String textDirection = ""; //$NON-NLS-1$
        
        if (getBidiEnabled(request)) {
            String icnTextDirection = getICNCookie(request, "icn_text_direction"); //$NON-NLS-1$
            
            if (icnTextDirection != null) {
                for (String direction : supportedTextDirections) {
                    if (direction.equalsIgnoreCase(icnTextDirection)) {
                        textDirection = direction;
                        break;
                    }
                }

            }
        }

        return textDirection;
    }

    /**
     * Gets the calendar type.
     * 
     * @return the calendar type.
     */
    public static String getCalendarType(HttpServletRequest request) {
        String calendarType = ""; //$NON-NLS-1$
        String icnCalendarType =getICNCookie(request, "icn_calendar_type"); //$NON-NLS-1$
        if(icnCalendarType != null){
            
            for (String calendar : supportedCalendarTypes) {
                if (calendar.equalsIgnoreCase(icnCalendarType)) {
                    calendarType = calendar;
                    break;
                }
            }
        }
        return calendarType;
    }
    
    private static Boolean odAvailable = isODAvailable();

    public static boolean isODAvailable() {
        final String methodName = "isODAvailable"; //$NON-NLS-1$

        if (odAvailable != null) {
            return odAvailable.booleanValue();
        }
        try {
            odAvailable = Class.forName("com.ibm.edms.od.ODServer") != null; //$NON-NLS-1$
            NonServiceLogger.logInfo(Util.class, methodName, "The OnDemand API is available"); //$NON-NLS-1$
        } catch (ClassNotFoundException e) {
            // expect this w/o OD
            NonServiceLogger.logInfo(Util.class, methodName, "The OnDemand API is not available"); //$NON-NLS-1$
            odAvailable = false;
        } catch (Throwable t) {
            // unexpected exceptions are considered an error
            NonServiceLogger.logError(Util.class, methodName, "The OnDemand API load failed: " + //$NON-NLS-1$
                    t.getMessage() + "\n" + Logger.getStackTraceAsString(t)); //$NON-NLS-1$
            odAvailable = false;
        }

        return odAvailable.booleanValue();
    }

    private static Boolean cmAvailable = isCMAvailable();

    public static boolean isCMAvailable() {
        final String methodName = "isCMAvailable"; //$NON-NLS-1$

        if (cmAvailable != null) {
            return cmAvailable.booleanValue();
        }
        try {
            cmAvailable = Class.forName("com.ibm.mm.sdk.common.DKDatastoreDefICM") != null; //$NON-NLS-1$
            NonServiceLogger.logInfo(Util.class, methodName, "The CM API is available"); //$NON-NLS-1$
        } catch (ClassNotFoundException e) {
            // expect this w/o CM
            NonServiceLogger.logInfo(Util.class, methodName, "The CM API is not available"); //$NON-NLS-1$
            cmAvailable = false;
        } catch (Throwable t) {
            // unexpected exceptions are considered an error
            NonServiceLogger.logError(Util.class, methodName, "The CM API load failed: " + //$NON-NLS-1$
                    t.getMessage() + "\n" + Logger.getStackTraceAsString(t)); //$NON-NLS-1$
            cmAvailable = false;
        }

        return cmAvailable.booleanValue();
    }

    private static Boolean p8Available = isP8Available();

    public static boolean isP8Available() {
        final String methodName = "isP8Available"; //$NON-NLS-1$

        if (p8Available != null) {
            return p8Available.booleanValue();
        }
        try {
            p8Available = Class.forName("com.filenet.api.core.ObjectStore") != null; //$NON-NLS-1$
            NonServiceLogger.logInfo(Util.class, methodName, "The P8 API is available"); //$NON-NLS-1$
        } catch (ClassNotFoundException e) {
            // expect this w/o P8
            NonServiceLogger.logInfo(Util.class, methodName, "The P8 API is not available"); //$NON-NLS-1$
            p8Available = false;
        } catch (Throwable t) {
            // unexpected exceptions are considered an error
            NonServiceLogger.logError(Util.class, methodName, "The P8 API load failed: " + //$NON-NLS-1$
                    t.getMessage() + "\n" + Logger.getStackTraceAsString(t)); //$NON-NLS-1$
            p8Available = false;
        }

        return p8Available.booleanValue();
    }

    private static Boolean cmisAvailable = isCMISAvailable();

    public static boolean isCMISAvailable() {
        final String methodName = "isCMISAvailable"; //$NON-NLS-1$

        if (cmisAvailable != null) {
            return cmisAvailable.booleanValue();
        }
        try {
            cmisAvailable = Class.forName("org.apache.chemistry.opencmis.client.api.Session") != null; //$NON-NLS-1$
            NonServiceLogger.logInfo(Util.class, methodName, "The CMIS API is available"); //$NON-NLS-1$
        } catch (ClassNotFoundException e) {
            // expect this w/o CMIS
            NonServiceLogger.logInfo(Util.class, methodName, "The CMIS API is not available"); //$NON-NLS-1$
            cmisAvailable = false;
        } catch (Throwable t) {
            // unexpected exceptions are considered an error
            NonServiceLogger.logError(Util.class, methodName, "The CMIS API load failed: " + //$NON-NLS-1$
                    t.getMessage() + "\n" + Logger.getStackTraceAsString(t)); //$NON-NLS-1$
            cmisAvailable = false;
        }

        return cmisAvailable.booleanValue();
    }

    private static Boolean boxAvailable = isBoxAvailable();

    public static boolean isBoxAvailable() {
        final String methodName = "isBoxAvailable"; //$NON-NLS-1$

        if (boxAvailable != null) {
            return boxAvailable.booleanValue();
        }
        try {
            boxAvailable = Class.forName("com.box.sdk.BoxAPIConnection") != null; //$NON-NLS-1$
            NonServiceLogger.logInfo(Util.class, methodName, "The Box API is available"); //$NON-NLS-1$
        } catch (ClassNotFoundException e) {
            // expect this w/o Box
            NonServiceLogger.logInfo(Util.class, methodName, "The Box API is not available"); //$NON-NLS-1$
            boxAvailable = false;
        } catch (Throwable t) {
            // unexpected exceptions are considered an error
            NonServiceLogger.logError(Util.class, methodName, "The Box API load failed: " + //$NON-NLS-1$
                    t.getMessage() + "\n" + Logger.getStackTraceAsString(t)); //$NON-NLS-1$
            boxAvailable = false;
        }

        return boxAvailable.booleanValue();
    }

    /**
     * Get the output stream to use based on any compression flags detected in the request.
     * Currently just checks for gzip.
     * @param request
     * @param response
     * @return the response output stream, wrapped in a gzip stream if the client accepts gzip
     * @throws IOException 
     */
    public static OutputStream getOptimizedOutputStream(HttpServletRequest request, HttpServletResponse response) throws IOException {
        OutputStream outStream = response.getOutputStream();
        String acceptedEncodings = request.getHeader("Accept-Encoding"); //$NON-NLS-1$
        if (acceptedEncodings != null && (acceptedEncodings.indexOf("gzip") >= 0)) { //$NON-NLS-1$
            response.setHeader("Content-Encoding", "gzip");  //$NON-NLS-1$//$NON-NLS-2$
            outStream = new GZIPOutputStream(outStream);            
        }

        return outStream;
    }

    public static void main(String[] args) {
        String testString = "CN=demoadmin,OU=Demo_Group,OU=Staff,dc=example"; //$NON-NLS-1$
        System.out.println("user name after parse  : " + getUserNameFromPrincipalName(testString)); //$NON-NLS-1$
    }

    /**
     * Get the page size. The default is 25 for mobile devices and 200 for others. It is
     * replaced by the request attribute "pageSize", which in turn is replaced by the request
     * parameter "pageSize" or, if that is missing, by the environment variable "pageSize".
     * 
     * @param request
     *            HttpServletRequest
     * @return the page size
     */
    public static int getPageSize(HttpServletRequest request) {
        int pageSize = Util.isMobileDevice(request).booleanValue() ? 25 : 200;
        
        if (request.getAttribute("pageSize") != null) { //$NON-NLS-1$
            try {
                pageSize = (Integer) request.getAttribute("pageSize"); //$NON-NLS-1$
            } catch (Exception e) {
                // ignored
            }
        }

        String strPageSize = request.getParameter("pageSize"); //$NON-NLS-1$

        if (strPageSize == null || strPageSize.length() == 0) {
            try {
                strPageSize = System.getenv("pageSize"); //$NON-NLS-1$
            } catch (Exception e) {
                Logger.logDebug(Util.class, "getPageSize", request, //$NON-NLS-1$
                        "failed to get the page size from environment variable: " + e.getMessage()); //$NON-NLS-1$
            }
        }

        if (strPageSize != null) {
            try {
                pageSize = Integer.parseInt(strPageSize);
            } catch (Exception e) {
                Logger.logDebug(Util.class, "getPageSize", request, //$NON-NLS-1$
                        "failed to parse the page size: " + strPageSize + "; " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        return pageSize;
    }

    /**
     * Add a Content-Length header to the response.
     * The header is only set when the size fits into an int.
     * @param response the response to set the header on.
     * @param size the length in bytes.
     */
    public static void setResponseContentLength(HttpServletResponse response, long size) {
        if (size <= Integer.MAX_VALUE) {
            response.setContentLength((int) size);
        }
    }

    /**
     * Checks if the given URL needs to be routed to through JAX-RS. This method uses the following
     * process to make the determination:
     * <ol>
     * <li>Both the required mimeType and repositoryType parameters must be provided in the request.
     * <li>The given repository has an open connection in the session.
     * <li>The current logged in user is known in the session.
     * <li>The desktop has been configured with a viewer map.
     * <li>For each viewer configuration entry, each mapping of mime types is examined. The mapping
     * must include an explicit content type list. The server type configuration entity must match
     * the repositoryType parameter (the type of request being made) or must not exist. If both of
     * these conditions are met, then the incoming mimeType is matched to the mapping. If the mapping
     * is determined to be a match, and if the viewer name of that mapping ends with "browser", then
     * the result is true (the route to JAX-RS is needed). In all other cases, return false.
     * <li>Unexpected exceptions or any errors occur, then return false (do not to route to JAX-RS).
     * </ol>
     * 
     * @param request
     *            the HttpServletRequest to analyze.
     * @param response
     *            the HttpServletResponse to send logon errors to.
     * @return boolean indicating true if the given request has been forwarded to the JAX-RS
     *         getDocument service. Returns false to indicate that the requested document should flow
     *         through to the normal handler rather than the JAX-RS service, based upon the analysis
     *         described above.
     */
    public static boolean routeToGetContent(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        final String methodName = "routeToGetContent"; //$NON-NLS-1$
        Logger.logEntry(Util.class, methodName, request);
        boolean routed = false;
        String repositoryType = request.getParameter("repositoryType"); //$NON-NLS-1$

        // Get session for this desktop. If there isn't one, use the unrouted default
        HttpSession session = request.getSession(false);
        if (session != null) {
            // Get the userid from session. If there isn't one, use the unrouted default
            String sessionUserid = (String) session.getAttribute("session_userid"); //$NON-NLS-1$
            if (sessionUserid != null) {
                // Mimetype and repository type are required parameters, and the repository
                // must be connected. If they are missing, the request flows through to the
                // normal handler.
                String repositoryId = request.getParameter("repositoryId"); //$NON-NLS-1$
                if (Util.isConnected(request, repositoryId)) {
                    String desktopName = request.getParameter("desktop"); //$NON-NLS-1$
                    String appName = request.getParameter("application"); //$NON-NLS-1$
                    if (appName == null || appName.isEmpty()) {
                        appName = "navigator";
                    }
                    String mimeType = request.getParameter("mimeType"); //$NON-NLS-1$
                    if (mimeType != null && mimeType.length() != 0 && repositoryType != null && repositoryType.length() != 0
                            && (repositoryType.equals("ci") || repositoryType.equals("od") || repositoryType.equals("cm") || repositoryType.equals("p8") || repositoryType.equals("cmis"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                        // Now that we have determined that we are in the correct context to
                        // consider the use of the
                        // route, leverage the getDocument service to get our data.
                        try {
                            String viewerId = Config.getDesktopConfig(appName, desktopName).getViewer();
                            Logger.logDebug(Util.class, methodName, request, "Viewer map configured is: " + viewerId); //$NON-NLS-1$
                            ViewerConfig viewerConfig = Config.getViewerConfig(appName, viewerId);
                            List<ViewerMappingConfig> viewerMappingList = new ArrayList<ViewerMappingConfig>(viewerConfig.getViewerMappingList());
                            for (ViewerMappingConfig viewerMapping : viewerMappingList) {
                                String contentTypes = viewerMapping.getContentTypes();
                                String serverType = viewerMapping.getServerType();
                                String viewerName = viewerMapping.getViewerName();
                                Logger.logDebug(Util.class, methodName, request, "Checking mapping to " + viewerName + ".  Server type is " + serverType //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                        + ", content Types are: " + contentTypes); //$NON-NLS-1$
                                if (serverType.length() == 0 || serverType.equals(repositoryType)) {
                                    if (contentTypes.length() > 0) {
                                        StringTokenizer mimeTypeTok = new StringTokenizer(contentTypes, ","); //$NON-NLS-1$
                                        while (mimeTypeTok.hasMoreTokens()) {
                                            String contentMimeType = mimeTypeTok.nextToken();
                                            if (contentMimeType.equals(mimeType)) {
                                                // Only a browser viewer mapping is routed,
                                                // otherwise the un-routed handling is used.
                                                routed = viewerName.endsWith("browser"); //$NON-NLS-1$
                                                Logger.logDebug(Util.class, methodName, request,
                                                        "Mapping to " + viewerName + " matched.  routed is set to " + routed); //$NON-NLS-1$ //$NON-NLS-2$
                                                break;
                                            }
                                        }
                                    } else {
                                        Logger.logDebug(Util.class, methodName, request,
                                                "Mapping to " + viewerName + " is being skipped, because it is not an explicit mimeType mapping."); //$NON-NLS-1$ //$NON-NLS-2$
                                    }
                                }
                                if (routed) {
                                    break;
                                }
                                Logger.logDebug(Util.class, methodName, request, "Mapping to " + viewerName + " did not match."); //$NON-NLS-1$//$NON-NLS-2$
                            }
                        } catch (Exception e) {
                            // If we fail here, we continue on with our original path
                            Logger.logDebug(Util.class, methodName, request, "failed to forward bookmark request: " + e.getMessage()); //$NON-NLS-1$
                            // revert back to non-forwarded path
                            routed = false;
                        }
                    } else {
                        Logger.logDebug(Util.class, methodName, request,
                                "Required parameters (mimeType and repositoryType) were not found or recognized.  mimeType: " + mimeType //$NON-NLS-1$
                                + ", repositoryType: " + repositoryType); //$NON-NLS-1$
                    }
                }
            }
        }

        if (routed) {
            String url = "jaxrs/" + repositoryType + "/getDocument"; //$NON-NLS-1$ //$NON-NLS-2$
            request.setAttribute("enableSecureService", Boolean.FALSE);
            request.getRequestDispatcher(url).forward(request, response);
        }
        Logger.logExit(Util.class, methodName, request, String.valueOf(routed));
        return routed;
    }
   
    /**
     * Validate security token. The token is taken from the request header or parameter.
     *  
     * @param request the current request
     * @return true if the security token is valid, otherwise return false.
     */
    public static boolean validateSecurityToken(HttpServletRequest request) {
        String methodName = "validateSecurityToken"; //$NON-NLS-1$
        String token = request.getHeader("security_token"); //$NON-NLS-1$
        if (token == null) {
            token = request.getParameter("security_token"); //$NON-NLS-1$
        }
        HttpSession session = request.getSession(false);
        String sessionToken = null;
        if(session != null) {
            sessionToken = (String) session.getAttribute("security_token"); //$NON-NLS-1$
        }
        boolean valid = (new SecurityTokenManager()).validateToken(request, token);
        Logger.logDebug(Util.class, methodName, request, "session from request is: " + session); //$NON-NLS-1$
        Logger.logDebug(Util.class, methodName, request, "token from session present: " + (sessionToken != null)); //$NON-NLS-1$
        Logger.logDebug(Util.class, methodName, request, "token present: " + (token != null) + " valid: " + valid); //$NON-NLS-1$ //$NON-NLS-2$
        return valid;
    }

    /**
     * Validates the URI and return true if is a valid path.
     * <br>
     * @throws IOException 
     */
    public static boolean validateURLWithPatterns(String[] urls, HttpServletRequest request, HttpServletResponse response, BaseMediator mediator, String[] patterns, boolean jsonRequest) throws IOException {
        boolean result = validateURLWithPatterns(urls, patterns);
        if (!result) {
            if (!jsonRequest) {
                String errorMessage = MessageUtil.getMessage(request, "items.notfound") + "  " + MessageUtil.getMessage(request, "items.notfound.explanation"); //$NON-NLS-1$   //$NON-NLS-2$  //$NON-NLS-3$
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
            } else {
                mediator.addError("items.notfound"); //$NON-NLS-1$
                mediator.sendErrorResponse(response);
            }
        }
        return result;
    }

    /**
     * Validates the URLs with different patterns
     * 
     * @param urls
     * @param patterns
     * @return true if every url matches at least one of the patterns
     */
    public static boolean validateURLWithPatterns(String[] urls, String[] patterns) throws IOException {

        boolean result = true;

        for (int i = 0; i < urls.length; i++) {
            boolean validUrlFound = false;
            for (int j = 0; j < patterns.length; j++) {
                if (urls[i].matches(patterns[j])) {
                    validUrlFound = true;
                    break;
                }
            }
            if (!validUrlFound) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * It returns true if the given version is the same or a later than the given reference version.
     * 
     * The method first tokenizes the strings by the given separator, or by dot (".") if none is
     * given. Then it iterates each token of version and checks if its version number is greater
     * or equal to the one in the required version.
     * 
     * @param version
     *            The given version that is to be compared with the required version
     * @param requiredVersion
     *            The reference version with which given version is to be compared
     * @param separator
     *            the delimiter to separate version tokens
     * @return true if the given version meets or is a later version than the required version;
     *         otherwise, false
     */
    public static boolean isVersionOrLater(String version, String requiredVersion, String separator) {

        boolean isVersionOrLater = false;

        if (version == null || version.isEmpty() || requiredVersion == null || requiredVersion.isEmpty()) {
            return isVersionOrLater;
        }

        try {

            if (separator == null || separator.isEmpty()) {
                separator = "."; //$NON-NLS-1$
            }

            // Characters other than digits and the separator (for example a trailing letter
            // like in 3.0.1e) are ignored.
            version = version.replaceAll("[^0-9" + separator + "]", ""); //$NON-NLS-1$ //$NON-NLS-2$

            StringTokenizer versions = new StringTokenizer(version, separator);
            StringTokenizer requiredVersions = new StringTokenizer(requiredVersion, separator);
            String versionNumStr, requiredVersionNumStr;
            int versionNum, requiredVersionNum;
            while(versions.hasMoreTokens()) {
                versionNumStr = versions.nextToken();
                requiredVersionNumStr = requiredVersions.hasMoreTokens() ? requiredVersions.nextToken() : null;

                versionNum = versionNumStr != null && !versionNumStr.isEmpty() ? Integer.parseInt(versionNumStr) : 0;

                if(requiredVersionNumStr == null || requiredVersionNumStr.isEmpty()) {
                    return isVersionOrLater = false;
                }

                requiredVersionNum = Integer.parseInt(requiredVersionNumStr);
                if(versionNum > requiredVersionNum) {
                    return isVersionOrLater = true;
                }
                if(versionNum < requiredVersionNum) {
                    return isVersionOrLater = false;
                }
                isVersionOrLater = true;
            }
            // remaining parts of the required version must be zero
            while (isVersionOrLater && requiredVersions.hasMoreTokens()) {
                if (Integer.parseInt(requiredVersions.nextToken()) > 0) {
                    isVersionOrLater = false;
                }
            }

        } catch (Throwable e) {
            return isVersionOrLater = false;
        }

        return isVersionOrLater;
    }

    /**
     * Checks if the request is from a given client.
     * 
     * There are several optional Navigator client identities. "navigatorMobile" used for
     * Navigator Mobile client, "navigatorOffice" used for Navigator Office client
     * "navigatorWeb" used for Navigator Web.
     * 
     * @param request
     *            the current request
     * @param clientIdentity
     *            the given client identity
     * @return true if request header contains and only contains a given client identity
     */
    public static boolean isNavigatorClientIdentity(HttpServletRequest request, String clientIdentity) {
        final String navigatorClientIdentity = "Navigator-Client-Identity"; //$NON-NLS-1$
        String requestClientIdentity = request.getHeader(navigatorClientIdentity);

        return requestClientIdentity != null && clientIdentity != null
                && requestClientIdentity.equalsIgnoreCase(clientIdentity);
    }

    /**
     * Checks if the request is from a Navigator Mobile client.
     * 
     * @param request
     *            the current request
     * @return true if request header contains and only contains a Navigator Mobile client identity
     */
    public static boolean isClientNavigatorMobile(HttpServletRequest request) {
        return isNavigatorClientIdentity(request, "navigatorMobile"); //$NON-NLS-1$
    }

    /**
     * Checks if the request is from a Navigator Office client.
     * 
     * @param request
     *            the current request
     * @return true if request header contains and only contains a Navigator Office client identity
     */
    public static boolean isClientNavigatorOffice(HttpServletRequest request) {
        return isNavigatorClientIdentity(request, "navigatorOffice"); //$NON-NLS-1$
    }

    /**
     * Checks if the request is from a Navigator Web client.
     * 
     * @param request
     *            the current request
     * @return true if request header contains and only contains a Navigator Web client identity
     */
    public static boolean isClientNavigatorWeb(HttpServletRequest request) {
        return isNavigatorClientIdentity(request, "navigatorWeb"); //$NON-NLS-1$
    }

    /**
     * Converts a string into a string of valid Java identifier characters so it can be used for
     * a unique context id. Strings longer than 64 characters are replaced by their SHA-256 hash
     * first. Characters that are not valid in a Java identifier are stripped out.
     * 
     * @param identifier
     * @return the encoded identifier
     */
    private static String encodeIdentifier(String identifier) {
        if (identifier.length() > 64) {
            // compute SHA-256 hash and convert it into a string that can be used as identifier
            identifier = Base64.encodeBase64String(DigestUtils.sha256(identifier)).trim();
        }
        StringBuffer encodedInfo = new StringBuffer();
        for (int n = 0; n < identifier.length(); n++) {
            char ch = identifier.charAt(n);
            if (Character.isJavaIdentifierPart(ch)) {
                encodedInfo.append(ch);
            }
        }
        return encodedInfo.toString();
    }

    /**
     * Gets a value that can serve as an application (context) wide unique identifier. It is built
     * from the tempdir attribute of the servlet context, or the server info if there is no tempdir,
     * and optionally the servlet context name.
     * 
     * If there is no tempdir, the context name is always included.
     * 
     * @param servletContext
     *            the ServletContext which can be identified with an application context.
     * @param includeContext
     *            true if the servlet context name should be included in the result.
     * 
     * @return the String representing the requested context.
     */
    public static String getUniqueIdentifier(ServletContext servletContext, boolean includeContext) {

        StringBuffer contextBuf = new StringBuffer();

        String contextName = servletContext.getServletContextName();
        String serverIdentifier = servletContext.getServerInfo();

        Object contextTempdir = servletContext.getAttribute(ServletContext.TEMPDIR);

        // Get the info to use for the identifier
        if (contextTempdir != null) {
            if (contextTempdir instanceof File) {
                try {
                    serverIdentifier = ((File) contextTempdir).getCanonicalPath();
                } catch (IOException e) {
                    serverIdentifier = contextTempdir.toString();
                }
            } else {
                serverIdentifier = contextTempdir.toString();
            }
        } else {
            // Without a tempdir, always use the context
            includeContext = true;
        }

        // Encode the identifying string
        serverIdentifier = encodeIdentifier(serverIdentifier);
        
        // Build context identifier out of server symbol and context name.
        contextBuf.append(serverIdentifier);
        if (includeContext) {
            contextBuf.append(".").append(contextName); //$NON-NLS-1$
        }

        return contextBuf.toString();
    }

    /**
     * Gets the decimal point symbol for the given locale.
     * 
     * @param locale
     *            The locale for which to get the decimal point symbol.
     * @return The decimal point symbol.
     */
    public static String getDecimalPoint(Locale locale) {

        NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
        String formatFloat = numberFormat.format(1.1);
        String decimalPoint = formatFloat.substring(1, 2);
        return decimalPoint;
    }
}
