/*
 * Logs a user on to a CM repository from a web action and keeps the resulting connection and its
 * privileges in the HTTP session. validateRequest requires a repositoryId parameter. executeAction
 * then replaces the session and calls createCMConnection, whose outcome is recorded only as errors
 * and messages on a LogonMediator that is written back as JSON. createCMConnection resolves the
 * server from the repository or the desktop's default configuration, chooses a trusted (SSO) or
 * password login, checks desktop access, stores the connection, and records privileges under the
 * session attribute cm_servers_permissions, keyed by repository id. Static helpers read, clear and
 * refill the cm_servers connection table shared through the session.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.Constants;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.authentication.LogonMediator;
import com.ibm.ecm.mediator.cm.CMLogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.authentication.LTPASSOLogon;
import com.ibm.ecm.util.ClientTimeZoneUtil;
import com.ibm.ecm.util.JSONWebTokenUtil;
import com.ibm.ecm.util.TaskManagerUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKDatabaseLogonFailure;
import com.ibm.mm.sdk.common.DKDatastoreAccessError;
import com.ibm.mm.sdk.common.DKInvalidPasswordException;
import com.ibm.mm.sdk.common.DKLogonFailure;
import com.ibm.mm.sdk.common.DKPasswordExpiredException;
import com.ibm.mm.sdk.common.DKServerNotAvailable;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Date;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * CMLogonAction
 *
 * This action will log on to the Content Manager.
 */

public class CMLogonAction extends CMBaseAction implements Constants
{
    private static final String COPYRIGHT = 
        "" ;

    /**
     * The subject a caller authenticated the user with (for example the Office Online single
     * sign-on); null when the logon uses the credentials of the request.
     */
    private javax.security.auth.Subject subject = null;

    public void setSubject(javax.security.auth.Subject subject) {
        this.subject = subject;
    }

    public javax.security.auth.Subject getSubject() {
        return subject;
    }

     /**
      * String representing the CM8 server type.
      */
     public static final String CM8_SERVER_TYPE = "cm"; //$NON-NLS-1$

     /**
      * Record type set on the connection when CMUtil reports that records management is enabled on
      * the datastore.
      */
     private static final String RECORD_TYPE_CONTENT = "Content"; //$NON-NLS-1$

     /**
      * Record type used for every other datastore, including when records management is reported
      * as disabled.
      */
     private static final String RECORD_TYPE_PLAIN = "Plain"; //$NON-NLS-1$

    /**
     * Constructor
     */
    public CMLogonAction()
    {
    }

    /**
     * validate the request.
     * <p>
     * @param request the servlet request
     * @param response the servlet response
     * @return true if no error, false otherwise.
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request,
            HttpServletResponse response)
    {
        String methodName = "validateRequest";
        Logger.logEntry(this, methodName, request);

        String userid = request.getParameter("userid");
        // we do not want to log the password
        Logger.logDebug(this, methodName, request, "userid = " + userid);

        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "serverName = "+serverName);
        
        LogonMediator logonMediator = (LogonMediator)getMediator(request);
        
        // A missing repositoryId, or one that is empty or only whitespace such as " ", fails
        // validation. Note that serverName here holds the repository id, not a server name.
        if( serverName == null || serverName.trim().length() < 1)
        {   
            Logger.logDebug(this, methodName, request, "server name was not found"); //$NON-NLS-1$
            logonMediator.addError("error.parm.null");
            setRequestHasErrors(request,true);
        }
        Logger.logExit(this, methodName, request);
        
        // The result reads the request's error flag rather than a local variable, so an error flag
        // already set earlier on the same request also makes validation fail.
        if (getRequestHasErrors(request))
            return false;
        else
            return true;
    }
    
    /**
     * create the connection.
     * <p>
     * @param request the servlet request
     * @param response the servlet response
     */
    @Override
    public void executeAction (HttpServletRequest request, HttpServletResponse response)
        throws Exception                
    {
        String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        // Get a reference to the Mediator to hold the results of this logon.
        LogonMediator logonMediator = (LogonMediator)getMediator(request);
        
        // Session replacement and logon share one try block. A failure in either is logged with
        // request details through logFDC and reported as a general error instead of propagating.
        try
        {
            // replace the HTTP session before logging on
            Util.replaceSession(request);
            // Passing nulls makes createCMConnection take the userid and password from the request
            // parameters and look up the repository with a null id.
            createCMConnection(request, response, null, null, logonMediator, null);
        }
        catch (Exception exp)
        {
            logFDC(request, response, null, methodName);
            Logger.logError(this, methodName, request, exp);       
            logonMediator.addError("error.exception.general", exp.getLocalizedMessage());
        }
        
    	// Runs on success and failure alike, so the client always receives the mediator's messages
    	// or errors as JSON.
    	writeJSONMediator(request, response);
    	
        Logger.logExit(this, methodName, request);
    }

    /**
     * Create a CM connection with the credentials of the request for the logon flows that keep
     * their results in a com.ibm.ecm.mediator.LogonMediator (SSO and container logon). The messages
     * and errors of the logon are added to that mediator.
     * 
     * @param request
     * @param response
     * @param logonMediator
     * @throws Exception
     */
    public void createCMConnection (HttpServletRequest request, HttpServletResponse response, com.ibm.ecm.mediator.LogonMediator logonMediator)
        throws Exception
    {
        // The CM logon reports into its own CMLogonMediator, built from the caller's message
        // resources and locale, because the other overload takes that mediator type.
        CMLogonMediator cmLogonMediator = new CMLogonMediator(request, logonMediator.getMessageResources(), logonMediator.getLocale());
        createCMConnection(request, response, null, null, cmLogonMediator, null);
        // Errors and messages are copied back only after a normal return. If the logon throws, the
        // exception propagates and nothing is copied.
        logonMediator.getErrors().addAll(cmLogonMediator.getErrors());
        logonMediator.getMessages().addAll(cmLogonMediator.getMessages());
    }

    /**
     * Create a CM connection with the specified credentials.
     * 
     * @param request
     * @param response
     * @param userid
     * @param password
     * @param logonMediator
     * @param repositoryId
     * @throws Exception
     */
    public void createCMConnection (HttpServletRequest request, HttpServletResponse response, String userid, String password, LogonMediator logonMediator, String repositoryId)
        throws Exception
    {    
        String methodName = "createCMConnection";
        
        boolean useSSO = false;
        
        // get userid and password
        if (userid == null || userid.isEmpty())
        	userid = request.getParameter("userid");
        if (password == null || password.isEmpty())
        	password = request.getParameter("password");
        
        String desktopName = request.getParameter("desktop");
        Logger.logDebug(CMLogonAction.class, methodName, request, "desktopName = " + desktopName);

        String loginRepoId = request.getParameter("repositoryId");
        // A repositoryId containing _CIWEBADMIN marks an administration logon. Such a logon keeps
        // the request's repository id and never sets isDefaultRepo, so it skips the desktop access
        // check below.
        boolean isForAdministration = (loginRepoId == null) ? false : loginRepoId.contains("_CIWEBADMIN");
        Logger.logDebug(CMLogonAction.class, methodName, request, "loginRepoId = " + loginRepoId);

        String serverName = request.getParameter("serverName");
        Logger.logDebug(CMLogonAction.class, methodName, request, "serverName = " + serverName);

        String useSSOParam = request.getParameter("useSSO");
        Logger.logDebug(CMLogonAction.class, methodName, request, "useSSO = " + useSSOParam);
        // The request can ask for SSO, but when a repository configuration supplies the server
        // name below, that repository's useSSO setting replaces this value.
        if (useSSOParam != null && useSSOParam.equalsIgnoreCase("true"))
            useSSO = true;
 
        // Credentials longer than 32 characters are rejected before any configuration or server
        // access. For example, a 33-character userid yields error.bad.userid.password with no
        // login attempt. A null userid passes this check.
        if (userid != null && userid.length() > 32)
        {
            Logger.logDebug(CMLogonAction.class, methodName, request, "A connect failed exception due to invalid userid -- too long");
            logonMediator.addError("error.bad.userid.password");
            return;
        }
        
        if (password != null && password.length() > 32)
        {
            Logger.logDebug(CMLogonAction.class, methodName, request, "A connect failed exception due to invalid password -- too long");
            logonMediator.addError("error.bad.userid.password");
            return;
        }
        
        ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
        try
        {
            RepositoryConfig reposConfig = null;
            DesktopConfig desktopConfig = configInterface.getDesktopConfig(request);
            RepositoryConfig defaultReposConfig = null;
            boolean isDefaultRepo = false;
            String defaultReposId = desktopConfig.getDefaultRepositoryId();
            if (defaultReposId != null)
            {
                defaultReposConfig = desktopConfig.getRepository(defaultReposId);
            }
            // The repository is looked up by the repositoryId argument, not the request parameter.
            // The desktop's default repository is kept as a fallback.
            reposConfig = configInterface.getRepositoryConfigUsingIdOrServerName(request, repositoryId);
            
            // A serverName request parameter bypasses configuration entirely. In that case the
            // request's repository id and useSSO flag are used unchanged, and isDefaultRepo stays
            // false.
            if (serverName == null)
            {
                // if logging into administration, don't use the repository's id
                if (!isForAdministration)
                {
                    // isDefaultRepo is true only when the looked-up repository's object id equals
                    // the desktop's default id. It is decided before the fallback, so a logon that
                    // falls back to the default repository below leaves it false.
                    isDefaultRepo = (reposConfig != null && reposConfig.getObjectId() != null && reposConfig.getObjectId().equals(defaultReposId));
                }
                if (reposConfig == null) 
                {
                    Logger.logDebug(CMLogonAction.class, methodName, request, "repository config is " +reposConfig + " null so looking for defaultRepo config");
                    if (defaultReposConfig != null)
                    {
                        reposConfig = defaultReposConfig;
                    }
                    Logger.logDebug(CMLogonAction.class, methodName, request, " defaultRepo config" +reposConfig);
                }
                //get the server name from the repository config or default repository config
                if (reposConfig != null)
                {
                    // For a non-administration logon, the session key becomes the configuration's
                    // object id rather than the raw request value.
                    serverName = reposConfig.getServerName();
                    if (!isForAdministration)
                    {
                        loginRepoId = reposConfig.getObjectId(); // use the repository's id
                    }
                    useSSO = reposConfig.getUseSSO();
                    Logger.logDebug(CMLogonAction.class, methodName, request, "serverName = " + serverName + " useSSO="+useSSO);
                }
            }
            
            // An id the mediator already holds is kept; only an unset one is filled with the
            // resolved login repository id.
            if (logonMediator.getCurrentRepositoryId() == null)
                logonMediator.setCurrentRepositoryId(loginRepoId);

            // SSO is attempted only when an LTPA token is present on the request. Without one, the
            // flow drops to the password branch.
            if (useSSO)
                useSSO = LTPASSOLogon.doesLTPATokenExist(request);
            
            Date startTime = Logger.logPerf(this, methodName, request, "CM login start");
            // The connect string carries language settings derived from the request and the
            // repository configuration; reposConfig may be null at this point.
            String connectString = getLanguageConnectString(request,reposConfig);

            // log in, falling back to userid/password if the trusted login fails
            CMConnection connection = null;
            if (useSSO) 
            {
                try
                {
                    connection = CMConnection.trustedLogin(serverName, request, connectString);
                }
                catch (DKDatastoreAccessError dkDAE)
                {
                    // A failed trusted login is retried with userid and password only when both
                    // are non-empty. Otherwise the original access error is rethrown and reaches
                    // the DKDatastoreAccessError handler below.
                    if (userid == null || userid.isEmpty() || password == null || password.isEmpty())
                    {
                        throw dkDAE;
                    }
                    Logger.logDebug(CMLogonAction.class, methodName, request, "The trusted login failed. The password is available, attempting a regular login.");
                    try
                    {
                        connection = CMConnection.login(serverName, userid, password, connectString);
                    }
                    catch (Exception exp)
                    {
                        throw exp;
                    }
                }
                catch (Exception exp)
                {
                    throw exp;
                }
            } 
            else 
            {
                // Without SSO, an empty or missing password ends the logon with a credentials
                // error before the server is contacted.
                if (password == null || password.isEmpty())
                {
                    Logger.logInfo(this, methodName, request, "A connect failed due to empty password");          
                    logonMediator.addError("error.bad.userid.password");
                    return;
                }
                connection = CMConnection.login(serverName, userid, password, connectString);
            }
            
            // From here on, userid is the name the server reports for the connection. The token
            // and the task manager role lookup therefore use that name rather than what the user
            // typed.
            if (connection != null) {
                // get the actual user name used to login
                userid = connection.getUserId();
                // the access token of the user's WOPI calls (Office Online)
                connection.setJWToken(JSONWebTokenUtil.BuildToken(userid, password, ""));

                // include the attribute group in attribute display names if configured
                if (reposConfig != null) 
                    connection.setIncludeAttrGroupInAttrDisplayName(reposConfig.getIncludeAttrGroupInAttrDisplayName());
                
                // a language code specified on the request overrides the connection's language
                String lang = getLanguageCodeFromRequest(request, reposConfig);
                if (lang != null)
                    connection.setLanguageCode(lang);
            }
            Logger.logPerf(this, methodName, request, startTime, "CM login completed");
        
            // Before putting into session, check that the user really has access to the desktop.
            // Skip this check for non-default, non-administration repository login
            if (isDefaultRepo && connection != null && !connection.hasAccessToDesktop(request)) {
                // The connection is destroyed and any error from that is ignored. The method then
                // returns before storing the connection, so a user without desktop access leaves
                // no connection in the session.
                try {
                    connection.destroy();
                } catch (Exception e) {
                    // intentionally ignored - do nothing
                }

                logonMediator.addError("error.desktop.no.access", desktopConfig.getName());

                return;
            }
            
            DKDatastoreICM dmgr = connection.getDatastore();
            Logger.logDebug(CMLogonAction.class, methodName, request, "No action errors returned");

            // store the connection object in the session for the repository id
            storeNewConnection(request, connection, loginRepoId);

            // Privileges are computed after the connection is stored, and are saved below under
            // the same repository id as the connection.
            Hashtable<String, String> privTable = getPriv(request, connection, response,reposConfig);
            
            if (dmgr != null)
            {
                boolean isRecordsManagerEnabled = CMUtil.isRecordsManagerEnabled(dmgr);
                // A true result from CMUtil.isRecordsManagerEnabled gives Content; false gives
                // Plain.
                String recordType = isRecordsManagerEnabled? RECORD_TYPE_CONTENT: RECORD_TYPE_PLAIN;
                if ( connection != null )
                {
                    connection.setDataStoreRecordType(recordType);                
                }
                Logger.logDebug(CMLogonAction.class, methodName, request, "Repository Record Type: "
                        + recordType);
            }
            
            // The connection table is read after storeNewConnection, so it reflects whatever
            // setConnection wrote for this logon. It is then handed to the mediator.
            HttpSession session = request.getSession(true);
            Hashtable<String, CMConnection> connectionList = (Hashtable<String,CMConnection>)session.getAttribute("cm_servers");
    		logonMediator.setCM8ConnectionList(connectionList);
    		
            // Add the current connection's privileges to the list.
            Hashtable<String, Hashtable<String, String>> aclConnectionList = (Hashtable<String,Hashtable<String, String>>)session.getAttribute("cm_servers_permissions");
            // The first logon in a session creates the permissions table. Later logons add or
            // replace the entry for their repository id, so logging on to the same repository
            // twice keeps only the newest privileges.
            if( aclConnectionList == null )
            {
                aclConnectionList = new Hashtable<String, Hashtable<String, String>>();
            }
            
            aclConnectionList.put(loginRepoId, privTable);
            // Setting the attribute again stores the table, which may be newly created, so the
            // session holds the current version.
            session.setAttribute("cm_servers_permissions", aclConnectionList);

            // The client time zone is set from the desktop configuration only once the login and
            // storage steps above have succeeded.
            ClientTimeZoneUtil.setClientTimeZone(request, desktopConfig);
                        
            // get task manager roles
            try
            {
                // The role lookup is best effort: any exception is swallowed and the logon still
                // reports success, just without roles on the mediator.
                JSONObject jsonTaskManagerRoles = TaskManagerUtil.getTaskManagerRoles(request, userid, password);
                
                if (jsonTaskManagerRoles != null) 
                {
                    logonMediator.setTaskManagerRoles(jsonTaskManagerRoles);
                }
            }
            catch ( Exception exp )
            {
                // Eat the exception and continue when we are unable to get Task Manager roles
            }
                        
            // The success message is added last, only after every step above has completed without
            // an exception.
            logonMediator.addMessage("logon.successful", connection.getUserId());
        }
        catch (DKPasswordExpiredException e)
        {
            // Each handler from here turns an exception into an error key on the mediator instead
            // of rethrowing it. Callers therefore see a failed logon only through the mediator's
            // errors.
            Logger.logInfo(this, methodName, request, "A connect failed  due to password expired");          
            logonMediator.addError("error.password.expired");    
        }
        catch (DKInvalidPasswordException e)
        {
            Logger.logInfo(this, methodName, request, "A connect failed  due to invalid password");            
            logonMediator.addError("error.bad.userid.password");
        }
        catch (DKDatabaseLogonFailure e)
        {
            // Database logon failures and server unavailability share error.server.unavailable and
            // are logged as errors together with the exception. Credential failures are logged
            // only at info level.
            Logger.logError(this, methodName, request, "A connect failed due to database login failure", e);            
            logonMediator.addError("error.server.unavailable");
        }  
        catch (DKLogonFailure e)
        {
            Logger.logInfo(this, methodName, request, "A connect failed  due to bad userid or password");          
            logonMediator.addError("error.bad.userid.password");
        }
        catch (DKServerNotAvailable e)
        {
            Logger.logError(this, methodName, request, "A connect failed  due to server unavailable", e);            
            logonMediator.addError("error.server.unavailable");
        }  
        catch (DKDatastoreAccessError e)
        {
            // This error-id and error-code pair is reported to the user as a locked user id. The
            // message names the server from the request's repository configuration when one is
            // found, otherwise the server name resolved earlier.
            if(e.getErrorId() == 7334 && e.errorCode() ==7173)
            {
                RepositoryConfig rpConfig = configInterface.getRepositoryConfig(request);
                if (rpConfig != null)
                {
                    serverName = rpConfig.getServerName();
                }
                Logger.logInfo(this, methodName, request, "User id is locked on Server."+serverName );
                logonMediator.addError("error.userid.locked", serverName);
            }
            else
            {
            	// Any other access error is reported as fatal, with its localized message and
            	// numeric error id.
            	Logger.logError(this, methodName, request,e);
            	logonMediator.addError("error.fatal", e.getLocalizedMessage(), new Integer(e.getErrorId()));
            }
        }  
        catch (DKUsageError e)
        {
            // the user has no permission to access the server
            if (e.errorCode() == 7917)
            {
                // The permission error names the configured server when one exists, otherwise the
                // server name resolved earlier, which may be null.
                RepositoryConfig rpConfig = configInterface.getRepositoryConfig(request);
                if (rpConfig != null && rpConfig.getServerName() != null)
                {
                    serverName = rpConfig.getServerName();
                }
                logonMediator.addError("repository.error.nopermissions", serverName);
                Logger.logError(this, methodName, request, "User do not have the appropriate permissions to access the following server: ", e);
            }
            else
            {
                // Other usage errors surface as a general error carrying the exception's localized
                // message.
                logonMediator.addError("error.exception.general", e.getLocalizedMessage());

                Logger.logError(this, methodName, request, e);
            }
        }  
        catch (Exception exp)
        {
            // A wrapped AuthenticationException, or a cause whose canonical class name matches the
            // login-failed exception named here, is treated as bad credentials from a failed SSO
            // logon. This path skips the FDC log.
            if (exp.getCause() != null
                    && (
                            (exp.getCause() instanceof AuthenticationException) || 
                            (exp.getCause().getClass().getCanonicalName().equals("com.ibm.websphere.security.auth.WSLoginFailedException"))
                       )
               )
            {
                Logger.logDebug(this, methodName, request, exp.getMessage());
                Logger.logInfo(this, methodName, request, "An SSO Connect failed: " + exp.getClass().getName() + ": " + exp.getMessage());
                logonMediator.addError("error.bad.userid.password");
                return;
            }
            else
            {
                // Any other exception has the request details logged through logFDC and becomes a
                // general error; nothing is rethrown.
                logFDC(request, response, null, methodName);

                Logger.logError(this, methodName, request, exp);
            
                logonMediator.addError("error.exception.general", exp.getLocalizedMessage());
            }
        }
    }

    /**
     * This method will take an established connection and store it in the session.
     * @param request
     * @param connection The logged in connection object.
     * @param loginRepoId The repository Id
     */
    public static void storeNewConnection(HttpServletRequest request,
            CMConnection connection,
            String loginRepoId)
    {
        // The repository id argument takes priority. When it is null, the request's repositoryId
        // parameter keys the connection instead.
        String methodName = "storeNewConnection";
        
        // fall back to the repository id on the request
        if (loginRepoId == null)
        	loginRepoId = request.getParameter("repositoryId");    

        // A null connection is only logged, so nothing is stored or replaced in the session.
        if (connection != null) // Check to make sure that the objects are okay.
        {
            Logger.logDebug(CMLogonAction.class, methodName, request, "The connection object is connected");                                                                              
            setConnection(request, connection, loginRepoId);
        }                
        else
        {            
            Logger.logDebug(CMLogonAction.class, methodName, request, "There was not a valid connection created by the action bean");                        
        }
    }

    /**
     * This method will extract the CM connection Hash Table from the session 
     * on the request object and return it.
     * 
     * @param request
     * @return The Hashtable of CMConnection objects or null if no list is present.
     */
    public static Hashtable<String,CMConnection> getServerList(HttpServletRequest request)
    {
        // Uses getSession(false), so no session is created here. The table lives under the
        // cm_servers attribute, keyed by repository id.
        HttpSession session = request.getSession(false);
        
        return (Hashtable<String,CMConnection>)session.getAttribute("cm_servers");
    }

    /**
     * This method will extract the CM connection Hash Table from the session 
     * on the request object and removes all the items in it.  It also removes the
     * list from the session.
     * 
     * @param request
     */
    public static void removeServerList(HttpServletRequest request)
    {
        String methodName = "removeServerList";
        
        HttpSession session = request.getSession(false);
        
        // Nothing happens unless both a session and a connection table already exist.
        if (session != null)
        {
            Hashtable<String, CMConnection> cm_server_List = getServerList(request);
            
            Logger.logDebug(CMLogonAction.class, methodName, request, "   current CM connection list: "+cm_server_List);
            
            if (cm_server_List != null)
            {
                Logger.logInfo(CMLogonAction.class, methodName, request, "current CM connection list size: "+cm_server_List.size());
            
                session.removeAttribute("cm_servers");
                Logger.logDebug(CMLogonAction.class, methodName, request, "   removed CM connection list from session: "+cm_server_List);

                // The keys are copied to an array before the loop. Each repository id key is also
                // removed as a session attribute of that name, together with the table itself.
                Object[] server_keys = cm_server_List.keySet().toArray();
                for (int i = 0; i < server_keys.length; i++)
                {
                    Logger.logDebug(CMLogonAction.class, methodName, request, "   remove CM connection from session: "+(String)server_keys[i]);
                    session.removeAttribute((String)server_keys[i]);
                }
            }
        }
    }

    /**
     * This method will replace the CM connections in the session 
     * on the request object with the given ones.
     * 
     * @param request
     * @param cmConnectionList
     */
    public static void setServerList(HttpServletRequest request, Hashtable<String, CMConnection> cmConnectionList)
    {
        String methodName = "setServerList";
        
        HttpSession session = request.getSession(false);
        
        if (session != null)
        {
            // The old table is dropped first, and each given connection is then stored again
            // through storeNewConnection under its key. A null list therefore leaves the session
            // with no table at all.
            session.removeAttribute("cm_servers");
            
            if (cmConnectionList != null)
            {
                Logger.logDebug(CMLogonAction.class, methodName, request, "   add CM connections from session: "+cmConnectionList);
    
                Object[] server_keys = cmConnectionList.keySet().toArray();
                for (int i = 0; i < server_keys.length; i++)
                {
                    Logger.logDebug(CMLogonAction.class, methodName, request, "   add CM connection: "+(String)server_keys[i]);
                    CMConnection connection = cmConnectionList.get((String)server_keys[i]);
                    storeNewConnection(request, connection, (String)server_keys[i]);
                }
            }
        }
    }

    @Override
    protected BaseMediator createMediator(HttpServletRequest request) {
		// The mediator is also published as the request attribute named mediator, so later
		// processing of this request can reach it.
		LogonMediator mediator = new CMLogonMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator);
		return mediator;
	}

	@Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object e, String methodName)
    {
        // Logs the request's logon parameters at info level to help diagnose a failure; the
        // password parameter is left out.
        String userid = request.getParameter("userid");
        Logger.logInfo(this, methodName, request, "userid = " + userid);

        String loginRepoId = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "loginRepoId = " + loginRepoId);

        String serverName = request.getParameter("serverName");
        Logger.logInfo(this, methodName, request, "serverName = " + serverName);

        String desktopName = request.getParameter("desktop");
        Logger.logInfo(this, methodName, request, "desktopName = " + desktopName);

        // useSSO optional
        String useSSOParam = request.getParameter("useSSO");
        Logger.logInfo(this, methodName, request, "useSSO = " + useSSOParam);
    }
}
