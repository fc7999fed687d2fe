/*
 * Authenticates a user against an OD server and keeps the resulting connection in the HTTP
 * session. executeAction reads the credentials, replaces the session and calls createODConnection,
 * then asks for task manager roles and writes the logon mediator out as JSON. createODConnection
 * merges request parameters, a passed or stored repository config, the repository's login config
 * and global settings into an ODConfig. It then builds an ODServer, logs on with a password or a
 * single sign-on token, checks desktop access and stores the connection. Results are recorded as
 * errors or messages on the mediator; validateRequest checks parameters, and static helpers read,
 * replace or clear the "od_servers" session table.
 */
package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.ODLoginConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.authentication.LogonMediator;
import com.ibm.ecm.mediator.od.ODLogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.authentication.LTPASSOLogon;
import com.ibm.ecm.struts.actions.cm.CMLogonAction;
import com.ibm.ecm.util.ClientTimeZoneUtil;
import com.ibm.ecm.util.J2EEServerUtil;
import com.ibm.ecm.util.PluginUtil;
import com.ibm.ecm.util.TaskManagerUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.od.ODConnection;
import com.ibm.ecm.util.od.ODUtil;
import com.ibm.edms.od.ODConfig;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODServer;
import com.ibm.json.java.JSONObject;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * ODLogonAction is the action used for authenticating an OD user.
 */
public class ODLogonAction extends ODBaseAction{
    private static final String  COPYRIGHT = "Licensed Materials - " +
    "Property of IBM IBM DB2 Content Manager OnDemand for" +
    " Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager" +
    " OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2" +
    " Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
    "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved." +
    " US Government Users Restricted Rights Use, duplication or" +
    " disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

    /**
     * Server type.
     */
    public static final String OD_SERVER_TYPE = "od";

    /**
     * Executes the action.
     * 
     * @param request
     *            the HttpServletRequest object.
     * @param response
     *            the HttpServletResponse object.
     */
    public void executeAction(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        // The userid and password are raw request parameters. A null password counts as no
        // explicit password, so createODConnection may still choose single sign-on.
        String userid = request.getParameter("userid");
        Logger.logDebug(this, methodName, request, "userid = " + userid);
        String password = request.getParameter("password");
        ODLogonMediator logonMediator = (ODLogonMediator) getMediator(request);
        // check if we need to destroy the current session
        Util.replaceSession(request);        
        // A null repositoryConfig makes createODConnection load the config for this request from
        // the store. Logon failures are recorded on logonMediator and are not signalled back. Only
        // non-OD exceptions are rethrown, and those skip the JSON write below.
        createODConnection(request, response, userid, password, null, logonMediator);

        // Attempt to get additional TM Role info
        try {
            // The role lookup uses the unencoded request userid and password. It runs even when
            // createODConnection recorded an error, because that method gives no result the caller
            // could check.
            JSONObject tmRoles = TaskManagerUtil.getTaskManagerRoles(request, userid, password);
            if ( tmRoles != null ) {
                logonMediator.setTaskManagerRoles(tmRoles);
            }
        } catch ( Exception exp ) {
            // if anything is messed up just swallow the exception
        }
        // Sends the mediator as the JSON response, with its errors, messages, connection list and
        // any task manager roles.
        this.writeJSONMediator(request, response);        
        Logger.logExit(this, methodName, request);
    }

    /**
     * Creates a new OD connection
     * 
     * @param request
     *            the HttpServletRequest object.
     * @param response
     *            the HttpServletResponse object.
     * @param userid
     *            the user to authenticate.
     * @param password
     *            the users password
     * @param repositoryConfig
     *            RepositoryConfig object to use for connection.
     * @param logonMediator
     *            the LogonMediator to store results in            
     * 
     * @throws Exception
     */
    public void createODConnection(HttpServletRequest request,
        HttpServletResponse response, String userid, String password, RepositoryConfig repositoryConfig, LogonMediator logonMediator)
        throws Exception {
        final String methodName = "createODConnection";
        ODServer server = null;
        String repositoryId = request.getParameter("repositoryId");
        // An id that contains "_CIWEBADMIN" marks an administration logon, and the marker is
        // stripped only for config lookups. For example, "REPO1_CIWEBADMIN" reads the config of
        // "REPO1". repositoryId keeps the full value, which becomes the session key and the
        // request attribute.
        boolean isForAdministration = (repositoryId != null) && repositoryId.contains("_CIWEBADMIN");
        String configRepositoryId = isForAdministration ? repositoryId.replace("_CIWEBADMIN", "") : repositoryId;
        Logger.logDebug(this, methodName, request, "repository = "
                + repositoryId);
        Logger.logDebug(this, methodName, request, "config repository = "
                + configRepositoryId);

        String desktopName = request.getParameter("desktop");
        Logger.logDebug(this, methodName, request, "desktopName = "
                + desktopName);

        String serverIP = request.getParameter("serverName");
        Logger.logDebug(this, methodName, request, "serverName = " + serverIP);

        String portNumber = request.getParameter("portNumber");
        Logger.logDebug(this, methodName, request, "portNumber = " + portNumber);

        String useSSL = request.getParameter("useSSL");
        Logger.logDebug(this, methodName, request, "useSSL = " + useSSL);
        String sslKeyringDB = request.getParameter("keyringDBFile");
        Logger.logDebug(this, methodName, request, "keyringDBFile = "
                + sslKeyringDB);
        String sslKeyringStash = request.getParameter("keyringStashFile");
        Logger.logDebug(this, methodName, request, "keyringStashFile = "
                + sslKeyringStash);

        // The context path is the prefix of the applet callback URL given to server.initialize. It
        // falls back to the servlet context path when the request does not name one.
        String contextPath = request.getParameter("contextPath");
        if (contextPath == null) {
            contextPath = request.getContextPath();
            Logger.logDebug(this, methodName, request,
                    "contextPath not specified, using request.getContextPath().");
        }
        Logger.logDebug(this, methodName, request, "contextPath = "
                + contextPath);

        String useSSOParam = request.getParameter("useSSO");
        Logger.logDebug(CMLogonAction.class, methodName, request, 
        		"useSSO = " + useSSOParam);
        
        // Only the text "true", in any case, turns single sign-on on from the request. Any other
        // value or an absent parameter leaves it off here.
        boolean useSSO = useSSOParam != null && useSSOParam.equalsIgnoreCase("true");
        
        // If a repository config is passed in then override a number of options from it
        if ( repositoryConfig != null ) {
            // use the id of the passed in repository config
            configRepositoryId = repositoryConfig.getObjectId();
            // For an administration logon, repositoryId keeps its marked request value, so that
            // connection is stored apart from a normal one to the same repository.
            if (!isForAdministration) {
                repositoryId = configRepositoryId;
            }
            // When a config is passed in, its server name and port replace the request values,
            // unlike the store-loaded branch below, which only fills gaps.
            serverIP = repositoryConfig.getServerName();
            portNumber = repositoryConfig.getPortNumber();
            // A useSSO request parameter can only switch single sign-on off, because it is ANDed
            // with the config. For example, request "true" with config false gives false. Without
            // the parameter, the config alone decides.
            if (useSSOParam != null) {
            	useSSO &= repositoryConfig.getUseSSO();
            }
            else {
	            useSSO = repositoryConfig.getUseSSO();
            }
        }
        
        // Encode userid to prevent any XSS injection
        if ( userid != null ) {
            // Encoding happens before the length check, so the 128-character limit applies to the
            // encoded userid. An id that grows past 128 when encoded is refused.
            userid = ODUtil.xSSEncode(userid);
        }
        // Do additional explicit length check on userid and password
        if ((userid != null && userid.length() > 128) || (password != null && password.length() > 128)) {
            Logger
                    .logDebug(
                            this,
                            methodName,
                            request,
                            "User ID and/or password exceeded maximum allowed sized by OD; stopping logon attempt.");
            // Returns before any server object exists, so nothing needs cleanup and only the
            // mediator error reports the refusal.
            logonMediator.addError("error.bad.userid.password");
            return;
        }
        
        // Below is the main logic for the logon operation
        try {      
                       
            // The id can only be null here when the request had no repositoryId and no config was
            // passed in.
            if (configRepositoryId == null) {
                logonMediator.addError("error.parm.null", "repositoryId");
                return;
            }
            
            int iServerPort = 0;
            ODConfig odConfig = null;
            ConfigInterface configInterface = GlobalConfigHelper
            		.getConfigInterface(request);
            
            // If no repository config was passed in, load it from the config store
            if ( repositoryConfig == null )  {
                // In this branch the request's serverName and portNumber win and the stored config
                // only fills in missing values. useSSO follows the same AND rule as above.
                repositoryConfig = configInterface
                    .getRepositoryConfig(request);
                if ( repositoryConfig == null ) {
                    logonMediator.addError("error.parm.null", "repositoryId");
                    return;
                }
                if ( repositoryConfig != null ) {                    
	                if (serverIP == null) {
	                    serverIP = repositoryConfig.getServerName();
	                }
	                if (portNumber == null) {
	                    portNumber = repositoryConfig.getPortNumber();
	                }
	                if (useSSOParam != null) {
	                	useSSO &= repositoryConfig.getUseSSO();
	                }
	                else {
	                    useSSO = repositoryConfig.getUseSSO();
	                }
                }
            }

            // The login config is looked up under "navigator" with the unmarked id, so
            // administration and normal logons to one repository share it.
            ODLoginConfig odLoginConfig = configInterface.getODLoginConfig(
                    "navigator", configRepositoryId);
            
            // This stays false for administration logons, when the desktop has no config, or when
            // the repository is not the desktop default. In those cases the desktop access check
            // after logon is skipped.
            boolean isDefaultRepository = false;
            DesktopConfig desktopConfig = configInterface
            .getDesktopConfig(request);
            if ( desktopConfig != null ) {
                //get the default repository id for the desktop 
                String defaultRepositoryId = desktopConfig.getDefaultRepositoryId();
                //the repository the user logged in to is the same as 
                //the default repository of the current desktop
                isDefaultRepository = !isForAdministration && repositoryConfig.getObjectId() != null && 
                     repositoryConfig.getObjectId().equals(defaultRepositoryId);
            }

            // do not allow SSO to be used if an explicit password is passed into action
            if ( useSSO && password != null && !password.isEmpty() ) {
                useSSO = false;
            }
            
            // Force use of repository setting for max results
            int maxHits = repositoryConfig.getMaxResults();
            // A config value of 0 means no limit and becomes "-1". Any other value is passed as
            // its decimal text, for example 500 becomes "500".
            if ( maxHits == 0 ) {
                // No boundary setting
                odLoginConfig.setStrMaxHits("-1");
            } else {
                odLoginConfig.setStrMaxHits(new Integer(maxHits).toString());
            }

            // Preferentially use the request setting for SSL
            // If none is provided then fall back to the configured value
            // The keyring files are server paths: always use the configured ones
            if (useSSL == null || useSSL.length() < 1) {
                useSSL = repositoryConfig.getODSSL();
            }
            sslKeyringDB = repositoryConfig.getODKeyringDBFile();
            sslKeyringStash = repositoryConfig.getODKeyringStashFile();
            // force SSL config from best source possible
            odLoginConfig.setOdSSL(useSSL);
            odLoginConfig.setOdKeyringDBFile(sslKeyringDB);
            odLoginConfig.setOdKeyringStashFile(sslKeyringStash);

            // Force advanced overrides from repository config
            String propertyValue = repositoryConfig.getAfp2PdfConfigFile();
            // Repository-level overrides apply only when they are non-empty, so a blank value
            // leaves the login config's own setting in place.
            if (propertyValue != null && propertyValue.length() > 0) {
                odLoginConfig.setAfp2PdfConfigFile(propertyValue);
            }

            
            propertyValue = repositoryConfig.getTransformXMLFile();
            if (propertyValue != null && propertyValue.length() > 0) {
                odLoginConfig.setTransformXMLFile(propertyValue);
            }

            propertyValue = repositoryConfig.getCustomProperties();
            if (propertyValue != null && propertyValue.length() > 0) {
                odLoginConfig.setCustomProperties(propertyValue);
            }

            // Force global overrides from system config
            ApplicationConfig applicationConfig = configInterface.getApplicationConfig(request);            
            // Global settings are read under the application config's object id. Repository custom
            // properties and global custom properties go to separate setters, so neither replaces
            // the other.
            SettingsConfig settingConfig = configInterface.getSettingsConfig(applicationConfig.getObjectId());
            
            propertyValue = settingConfig.getODLanguage();
            if (propertyValue != null && propertyValue.length() > 0) {
                odLoginConfig.setLanguage(propertyValue);
            }
            
            propertyValue = settingConfig.getODTempdir();
            if (propertyValue != null && propertyValue.length() > 0) {
                odLoginConfig.setTempDir(propertyValue);
            }

            propertyValue = settingConfig.getODTracelevelString();
            if (propertyValue != null && propertyValue.length() > 0) {
                odLoginConfig.setStrTraceLevel(propertyValue);
            }

            propertyValue = settingConfig.getODTracedir();
            if (propertyValue != null && propertyValue.length() > 0) {
                odLoginConfig.setTraceDir(propertyValue);
            }

            propertyValue = settingConfig.getODMaxTraceFilesizeString();
            if (propertyValue != null && propertyValue.length() > 0) {
                odLoginConfig.setStrMaxTraceFilesize(propertyValue);
            }

            propertyValue = settingConfig.getODAfp2pdfInstalldir();
            if (propertyValue != null && propertyValue.length() > 0) {
                odLoginConfig.setAfp2PdfInstallDir(propertyValue);
            }

            propertyValue = settingConfig.getCustomProperties();
            if (propertyValue != null && propertyValue.length() > 0) {
                odLoginConfig.setGlobalCustomProperties(propertyValue);
            }

            // create a configuration for OD based on the config interface
            // only create a new config if one does not already exist
            odConfig = odLoginConfig.getODConfig(request);
            // When the login config yields no ODConfig, getConfig is asked for one under the
            // unmarked id. Whichever config is used is stored back with setConfig once the server
            // is built.
            if (odConfig == null) {
                odConfig = getConfig(request, configRepositoryId);
            }

            // Only the first logon through this mediator sets the current repository. Later calls
            // leave it unchanged.
            if (logonMediator.getCurrentRepositoryId() == null) {
                logonMediator.setCurrentRepositoryId(repositoryId);
            }
            // A portNumber that is null or not numeric throws NumberFormatException here. The
            // generic handler below catches it, records error.fatal and rethrows.
            iServerPort = Integer.parseInt(portNumber);
            Logger.logInfo(this, methodName, request, "The port for server '"
                    + serverIP + "' is " + iServerPort);

            // Save repository id
            request.setAttribute("repositoryId", repositoryId);
            
            // first create a new Server object and logon
            server = new ODServer(odConfig);
            // The connection wraps the server before logon. That same object is later checked for
            // desktop access and stored in the session.
            ODConnection odConnection = new ODConnection(server);

            // save the new config object
            setConfig(request, configRepositoryId, odConfig);

            // The unmarked id is URL-encoded into the callback path. For example, context
            // "/navigator" and id "My Repo" give "/navigator/appletCallback/My+Repo", and
            // response.encodeURL may then add session information.
            String encodedDisplayName = URLEncoder.encode(configRepositoryId,
                    "UTF-8");
          
            server.setServerName(serverIP);
            server.setPort(iServerPort);
            server.setConnectType('T');
            // SSL is enabled only for the text "true". The keyring paths always come from the
            // repository config, never from the request.
            if (useSSL != null && useSSL.equalsIgnoreCase("true")) {
                server.setSSL(true, sslKeyringDB, sslKeyringStash);
            }
            server.initialize(response.encodeURL(contextPath
                    + "/appletCallback/" + encodedDisplayName));
            // set the OD locale 
            ODUtil.setODLanguage(server, request);
            
            // An absent userid is sent as an empty string. After logon, userid is replaced by
            // server.getUserId(), so the request attribute holds the server's value.
            if (userid != null) {
                request.setAttribute("userid", userid);
                server.setUserId(userid);
            } else {
                server.setUserId("");
            }
            Logger.logDebug(this,methodName,request,"Invoking server.logon().");
            Date date = Logger.logPerf(this, methodName, request,"OD login start");
            // Single sign-on sends an empty password together with a pass-through token. The
            // password logon sends the request password as given.
            if (useSSO) {
            	Logger.logInfo(this, methodName, request,
            		    "Attempting single sign-on with OD server at " + serverIP);
            	server.setPassword("");
                String ltpaToken = null;            	
                // An LTPA token is read only when the application server type is "websphere".
                // Otherwise the pass-through token starts as null.
                if (J2EEServerUtil.getJ2EEAppServerType( this.getServletContext() ).equals("websphere")){
                    ltpaToken = LTPASSOLogon.getLTPAToken(request);
                }
                Logger.logDebug(this, methodName, request, "Attempting to execute plugin authentication service...");
                // Bytes from the plugin authentication service are passed with their length. A
                // null result passes length 0 and no bytes, leaving only the LTPA token, if any.
                byte[] tokenBytes = PluginUtil.executeODAuthenticationService(request); 
                if ( tokenBytes == null ) {
                    Logger.logDebug(this, methodName, request, "Plugin authentication service returned null");
                    server.setPassThruToken(ltpaToken, 0, null);
                } else {
                    Logger.logDebug(this, methodName, request, "Plugin authentication service returned a token of length " + tokenBytes.length);
                   server.setPassThruToken(ltpaToken, tokenBytes.length, tokenBytes);
                }
                server.logon();
            } else {
	            server.setPassword(password);
	            server.logon();
            }
            Logger.logPerf(this, methodName, request, date, "OD login completed");
            Logger.logDebug(this,methodName,request,"Finished invoking server.logon().");
            userid = server.getUserId();
            request.setAttribute("userid", userid);
            // Ensure that the caller has desktop access if specified
            if (isDefaultRepository &&
                    !odConnection.hasAccessToDesktop(request) ) {
                try {
                    /* call logoff to remove the server session from server */
                    server.logoff();
                } catch (Exception ex) {
                }
                if (server != null && server.isInitialized()) {
                    server.terminate();
                }
                logonMediator.addError("error.desktop.no.access", desktopConfig.getName());
                return;
            }
            
            // The connection is stored under repositoryId, which keeps any administration marker.
            // The whole session table is then handed to the mediator for the response.
            storeNewConnection(request, odConnection, repositoryId);
            Hashtable<String,ODConnection> od_servers = (Hashtable) request.getSession(true).getAttribute("od_servers");
            logonMediator.setODConnectionList(od_servers);

            Logger.logDebug(this, methodName, request, "ODWEK version = "
                    + getODWEKVersion());

            Logger.logDebug(this, methodName, request,
                    "No action errors returned.");

            // Set the client time zone
            ClientTimeZoneUtil.setClientTimeZone( request, desktopConfig);
            
            // The success message carries the userid the server reported after logon, not the
            // request parameter.
            logonMediator.addMessage("logon.successful", userid);            
        } catch (ODException ode) {
            Logger.logError(this, methodName, request, ode);
            // Only the low 16 bits of the error id are compared. For example, an id whose low 16
            // bits are 2107 maps to error.bad.userid.password. Four values have their own message
            // keys, and any other id also logs FDC data and reports a bad userid or password.
            if (ode != null && (ode.getErrorId() & 0xFFFF) == 2086) {
                logonMediator.addError("error.server.unavailable");
            } else if (ode != null && (ode.getErrorId() & 0xFFFF) == 2061) {
                logonMediator.addError("error.password.expired");
            } else if (ode != null && (ode.getErrorId() & 0xFFFF) == 2107) {
                logonMediator.addError("error.bad.userid.password");
            } else if (ode != null && (ode.getErrorId() & 0xFFFF) == 1170) {
                logonMediator.addError("error.bad.working.directory");
            } else {
                this.logFDC(request, response, null, methodName);                        
                logonMediator.addError("error.bad.userid.password");
            }

            // An initialized server is terminated after a failed logon. The connection was never
            // stored, so the session keeps its earlier connections.
            if (server != null && server.isInitialized()) {
                server.terminate();
            }
        } catch (Exception e) {            
            // Non-OD exceptions are recorded as error.fatal, the server is terminated, and the
            // exception is rethrown to executeAction's caller.
            logonMediator.addError("error.fatal");
            this
                    .logFDC(request,response, null, methodName);
            Logger.logError(this, methodName, request, e);
            if (server != null && server.isInitialized()) {
                server.terminate();
            }
            throw e;
        } catch (Throwable t) {
            // Other Throwables are recorded and the server is terminated, but nothing is rethrown,
            // so executeAction still writes its JSON response.
            logonMediator.addError("error.fatal");
            this
                    .logFDC(request,response, null, methodName);
            Logger.logError(this, methodName, request, t);
            if (server != null && server.isInitialized()) {
                server.terminate();
            }
        }
        
    }
    
    
    /**
     * Validate the request parameters.
     * 
     * @param request
     *            The HttpServletRequest object.
     * @param response
     *            The HttpServletResponse object.
     * @return true, if validation succeeded. false, otherwise.
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        final String methodName = "validateRequest";
        // Every check below runs even after an earlier one fails, so one request can gather
        // several errors on the mediator.
        ODLogonMediator logonMediator = (ODLogonMediator)this.getMediator(request);
        
        // check to make sure all of the needed parameters were passed in
        getResources(request);
        // The userid is encoded before the emptiness check, and a userid made only of whitespace
        // is refused.
        String userid = ODUtil.xSSEncode(request.getParameter("userid"));
        // Makes sure a session exists before later processing uses it.
        request.getSession(true);
        
        Logger.logDebug(this, methodName, request, "userid = "
                + userid);
        
        String repositoryId = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request,"repositoryId = " + repositoryId);
        
        if (userid == null || userid.trim().isEmpty()) {
            Logger.logDebug(this, methodName, request,"User ID was not found");
            logonMediator.addError("error.bad.userid.password");
            setRequestHasErrors(request,true);
        }
   
        if (repositoryId == null || repositoryId.trim().isEmpty()) {
            Logger.logDebug(this, methodName, request, "Repository ID was not found");
            logonMediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors(request,true);
        }
       
        // Do some basic validation for optional parameters
        String serverName = request.getParameter("serverName");
        // Optional parameters are only limited in length: a server name may have up to 249
        // characters and each keyring path up to 255.
        if ( serverName != null && serverName.length() > 249 ) {
            Logger.logDebug(this, methodName, request, "server name was found, but is invalid.");
            logonMediator.addError("error.exception.general");
            setRequestHasErrors(request,true);
        }
         
        String sslKeyringDB = request.getParameter("keyringDBFile");
        if ( sslKeyringDB != null && sslKeyringDB.length() > 255 ) {
            Logger.logDebug(this, methodName, request, "Invalid SSL keyring DB specified in the request.");
            logonMediator.addError("error.exception.general");
            setRequestHasErrors(request,true);
        }
            
        String sslKeyringStash = request.getParameter("keyringStashFile");
        if ( sslKeyringStash != null && sslKeyringStash.length() > 255 ) {
            Logger.logDebug(this, methodName, request, "Invalid SSL keyring stash specified in the request.");
            logonMediator.addError("error.exception.general");
            setRequestHasErrors(request,true);
        }
                
        String portNumber = request.getParameter("portNumber");
        // A port must parse as an integer from 0 to 65535. For example, "70000" and "abc" are both
        // refused with a general error.
        if ( portNumber != null ) {
            try {
                Integer i = Integer.parseInt(portNumber);
                if ( i < 0 || i > 65535 ) {
                    Logger.logDebug(this, methodName, request, "Invalid port number specified in the request.");
                    logonMediator.addError("error.exception.general");
                    setRequestHasErrors(request,true);
                }
            } catch ( NumberFormatException e ) {
                Logger.logDebug(this, methodName, request, "Invalid port number specified in the request.");
                logonMediator.addError("error.exception.general");
                setRequestHasErrors(request,true);
            }
        }
        
        // If the request has errors then log exit and stop further processing
        if ( getRequestHasErrors(request) ) {
            // The result comes from the request's error flag, not from a local variable, so it
            // reflects every setRequestHasErrors call made on this request.
            Logger.logExit(this, methodName, request);
            return false;
        }
        Logger.logExit(this, methodName, request);
        return true;
        
    }
    
    /**
     * @param request
     * @param connection
     * @param repositoryId
     */
    public static void storeNewConnection(HttpServletRequest request,
            ODConnection connection, String repositoryId) { 
        // A null id falls back to the request's repositoryId parameter. setConnection then does
        // the storing under that key.
        if (repositoryId == null) {
            repositoryId = request.getParameter("repositoryId");
        }
        setConnection(request, connection, repositoryId);
    }
    /**
     * @param request
     * @return Hashtable {@link Hashtable} of OD connections stored in the session
     */
    public static Hashtable getServerList(HttpServletRequest request) {
        //get the od servers from the sesion 
        HttpSession session = request.getSession(false);
        // Reads the "od_servers" attribute from the existing session without creating one. The
        // table maps repository ids to ODConnection objects.
        return (Hashtable)session.getAttribute("od_servers");
    }
    
    /**
     * @param request
     */
    public static void removeServerList( HttpServletRequest request ) {
        final String methodName = "removeServerList";
        HttpSession session = request.getSession(false);

        if (session != null) {                         
            //get the od servers from the session
            Hashtable od_server_List = getServerList(request);
            Logger.logDebug(ODLogonAction.class, methodName, request, "   current OD connection list: " + od_server_List);
            // Only the session attribute is removed when the table exists. The code calls no
            // method on the connections it held.
            if (od_server_List != null) {
                Logger.logInfo(ODLogonAction.class, methodName, request, "current OD connection list size: " + od_server_List.size());    
                session.removeAttribute("od_servers");
                Logger.logDebug(ODLogonAction.class, methodName, request, "   removed all OD connections from session: " + od_server_List);
            }
        }

    }
    
    /**
     * @param request
     */
    public static void setServerList( HttpServletRequest request, Hashtable connectionList ) {
        final String methodName = "setServerList";
        HttpSession session = request.getSession(false);

        if (session != null) {         
            // The old table is removed first, and each entry of the given table is re-added
            // through storeNewConnection under its own key. Keys are cast to String, so the table
            // is expected to be keyed by repository id strings.
            session.removeAttribute("od_servers");

            //get the od servers from the hashtable
            if (connectionList != null) {
                Logger.logDebug(ODLogonAction.class, methodName, request, "   add OD connections from session: " + connectionList);
                Object keys[] = connectionList.keySet().toArray();
                for (int i=0; i < keys.length; i++) {
                    Logger.logDebug(ODLogonAction.class, methodName, request, "   add OD connection: " + (String) keys[i]);
                    ODConnection connection = (ODConnection) connectionList.get((String) keys[i]);
                    storeNewConnection(request, connection, (String) keys[i]);
                }
            }
        }

    }

    /* (non-Javadoc)
     * @see com.ibm.ecm.struts.actions.BaseCMAction#createMediator(javax.servlet.http.HttpServletRequest)
     */
    protected BaseMediator createMediator(HttpServletRequest request) {
       // The mediator is built with the request locale and the action's resources. It is also
       // stored as the "mediator" request attribute.
       ODLogonMediator mediator = new ODLogonMediator(request,getResources(request),request.getLocale());
       request.setAttribute("mediator", mediator);
       return mediator;
    }    
    
    /**
     * Logs the Fatal Data Capture (FDC) data.
     * 
     * @param request
     *            The HTTP servlet request.
     * @param response 
     * 				the http servlet response.
     * @param server
     *            Not used.
     * @param methodName
     *            The method name.
     */
    protected void logFDC(HttpServletRequest request, HttpServletResponse response,
            Object server, String methodName) {
      
        // Only request parameters are logged: userid, repository id twice under two labels, and
        // desktop. The password is not logged and the server argument is unused.
        String userid = request.getParameter("userid");
        Logger.logInfo(this, methodName, request, "userid = " + userid);
        String displayName = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "displayName = " + displayName);
        String desktopName = request.getParameter("desktop");
        Logger.logInfo(this, methodName, request, "desktopName = " + desktopName);
        String repoId = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "repoId = " + repoId);
  
    }
}
