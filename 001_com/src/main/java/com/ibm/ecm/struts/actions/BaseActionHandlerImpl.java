package com.ibm.ecm.struts.actions;

import com.ibm.ecm.beans.CancelNotifierSessionBean;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.exception.InvalidConfigurationException;
import com.ibm.ecm.extension.PluginRepositoryConnection;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.DesktopMediator;
import com.ibm.ecm.mediator.authentication.ContainerLogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.authentication.ContainerLogoffAction;
import com.ibm.ecm.struts.actions.authentication.ContainerLogonAction;
import com.ibm.ecm.struts.actions.p8.P8LogonAction;
import com.ibm.ecm.util.BaseCancelListener;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.ContainerConnection;
import com.ibm.ecm.util.J2EEServerUtil;
import com.ibm.ecm.util.OAuthToken;
import com.ibm.ecm.util.PluginRepositoryUtil;
import com.ibm.ecm.util.PluginUtil;
import com.ibm.ecm.util.SecurityTokenManager;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.Subject;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.util.MessageResources;

/**
 * Shared request handling for the Struts actions. It registers the cancel listener, checks the
 * session and security token, tries SSO session recovery, runs the plugin filters, and then runs
 * the action. A fair read/write lock stored in each session keeps a logoff from running while
 * other requests on that session are still in flight.
 */
public class BaseActionHandlerImpl implements BaseActionHandler {

    // An attribute name for a session lock.  This lock is used to make sure logoff doesn't
    // overlap with any requests.  Only when all requests have completed will the logoff
    // be allowed to proceed
    protected String logoffLockAttribute = "icnLogoffLock";

    /*
     * Return the lock from the session.
     */
    private ReentrantReadWriteLock getLogoffLock(HttpSession session) {

        // Stays null when there is no session or no lock has been stored yet. Callers then skip
        // locking for this request.
        ReentrantReadWriteLock logoffLock = null;

        if (session != null) {
            // Reads under the session monitor so it pairs with setLogoffLock, which checks and
            // stores under the same monitor.
            synchronized(session) {
                logoffLock = (ReentrantReadWriteLock)session.getAttribute(logoffLockAttribute);
            }
        }

        return logoffLock;
    }

    /*
     * Save the lock into the session.  This lock is used to make sure the integrity
     * of the session is maintained during logoff.  After logoff all threads will try to
     * acquire this lock before logoff processing is allowed to proceed.  They must all drain
     * from the session before we can logoff.
     */
    private void setLogoffLock(HttpSession session, ReentrantReadWriteLock logoffLock) {

        if (session != null) {
            // The check and the store happen under one monitor, so two concurrent first requests
            // cannot store two different locks. The first lock stored wins, and later calls leave
            // it untouched.
            synchronized(session) {

                // If this attribute doesn't exist, then set it.  If
                // it does exist, then whatever value is there is the one we want
                // to use for all threads.
                if (session.getAttribute(logoffLockAttribute) == null) {

                    // If the logoffRequest is non-null then just use the one we were given.
                    // This is the case for the logoff request itself or if it's morphed into
                    // a logon request.
                    if (logoffLock != null) {
                        session.setAttribute(logoffLockAttribute, logoffLock);
                    }

                    // The first time we set the lock it was null (need to construct a new one)
                    // This works because for creating the lock we should be single threaded.
                    // After the lock is created we go through and lock it down.
                    else {
                        // Fair mode means a waiting logoff writer is not starved by a steady
                        // stream of readers. Readers that arrive after a queued writer wait behind
                        // it.
                        session.setAttribute(logoffLockAttribute, new ReentrantReadWriteLock(true));
                    }
                }
            }
        }
    }

    /*
     * OAuth requests that skip the session check.
     * Consider request with path containing oauth2 and where "code" is present in  
     * parameter list or where the oauth action is getToken or null as exception:  
     */
    private boolean isOAuthException(HttpServletRequest request, String path) {

        // Paths without "/oauth2" always give false. With "/oauth2", a "code" parameter of any
        // value gives true. Without one, a missing action or action=GETTOKEN (case ignored) gives
        // true, and any other action gives false. path must not be null.
        boolean isOAuthException = false;

        if (path.contains("/oauth2")) {
            String code = request.getParameter("code");

            if (code == null) {
                String action = request.getParameter("action");
                if (action == null || action.equalsIgnoreCase("getToken")) {
                    isOAuthException = true;
                }
            } else {
                isOAuthException = true;
            }
        }

        return isOAuthException;
    }

    public boolean sessionIsNewOrNoConnections(HttpServletRequest request)
    {
        // getSession() creates a session when the request has none, so such a request is reported
        // here as new.
        HttpSession session = request.getSession();
        boolean isNew = (session != null) && session.isNew();

        Logger.logDebug(this,"sessionIsNewOrNoConnections", request, "======  Session.isNew=" + isNew);

        //In some circumstances, for example, closing the browser and restarting it with the intention of re-using
        //the same session, the Session.isNew might return false.
        if (isNew == false)
        {
            Logger.logDebug(this,"sessionIsNewOrNoConnections", request, "======  Session.hasConnections=" + Util.hasConnections(session));
            // An existing session with no connections counts as new, so a reused session that lost
            // its logon is handled like an expired one.
            isNew = !Util.hasConnections(session);
        }
        else
        {
            Logger.logDebug(this,"sessionIsNewOrNoConnections", request, "======  session.getLastAccessedTime() = " + session.getLastAccessedTime());
            Logger.logDebug(this,"session.getCreationTime()", request, "======  session.session.getCreationTime() = " + session.getCreationTime());
        }

        return isNew;
    }


/**
 * The Base Action.  From this method our real actions are invoked.
 */
public void executeAction(Action action, HttpServletRequest request, HttpServletResponse response,
        ServletContext servletContext, ServletConfig servletConfig, String path, 
        MessageResources resources, ActionForm actionForm, boolean secureServiceEnabled) {
    final String methodName = "executeAction";

    ReentrantReadWriteLock logoffLock = null;
    // These flags record which half of the lock this thread actually took, so the finally block
    // unlocks only that half. Unlocking a half that is not held throws.
    boolean handlingLogoffRequest = false;
    boolean handlingRequest = false;
    // Set only by the SSO recovery below. A restored session ends the request early when the
    // secure service is on, and otherwise lets the action run.
    boolean sessionRestored = false;
    BaseMediator mediator = null;

    /*
     * Seq ID for sending cancel request
     */
    String seqId = CancelNotifierSessionBean.getSeqId(request);
    CancelNotifierSessionBean cnsb = null;
    // Only requests that carry a seqId can be cancelled. The finally block unregisters the
    // listener whatever the outcome.
    if(seqId != null) {
        Logger.logDebug(this, methodName, request, "Request seqId = " + seqId + ".  Registering BaseCancelListener");

        // register the BaseCancelListener
        cnsb = CancelNotifierSessionBean.get(request);
        // The listener is registered under seqId, so a cancel sent through the same session bean
        // with the same seqId reaches this request.
        cnsb.addListener(seqId, BaseCancelListener.get(request));
    }

    // log repository id if available
    if (Logger.isDebugLogged()) {
        String repositoryId = request.getParameter("repositoryId");
        if (repositoryId != null) {
            Logger.logDebug(this, methodName, request, "Repository Id = " + repositoryId);
        }
    }

    // Ping and the two YAML log paths skip the logoff lock and every session and token check. The
    // finally block applies the same path test, so no lock is released or stored for them either.
    try {
        // get the configuration interface
        ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);

        /*
         * SECURITY - Check security token before anything else (except Ping and the YAML log
         * requests).  Ping will bypass this and simply report if session is still valid or not.
         */

        if (!path.endsWith("/Ping") && !path.endsWith("/startYAMLLog") && !path.endsWith("/getYAMLLog")) {

            // Check for a logoff request.
            if (path.endsWith("/logoff")) {

                // This is a logoff request.  At this point there may be outstanding requests that
                // have completed but are not done returning the result back to the browser.  This
                // happens as a result of the timing.  To avoid this we need to acquire the session
                // lock.   Only when this lock is acquired will the logoff request process.  Note when
                // we set the write lock, subsequent readers will be blocked.
                HttpSession session = request.getSession(false);
                // No lock exists until an earlier request on this session stored one in its
                // finally block. Without one, the logoff runs unlocked.
                logoffLock = getLogoffLock(session);

                if (logoffLock != null) {

                    // We need to lock the session for writing until we get everything logged off.
                    logoffLock.writeLock().lock();
                    // This thread now holds the write lock, and the finally block must release it.
                    // Taking it waited until every read lock held by other requests on this
                    // session was released.
                    handlingLogoffRequest = true;
                }



            } else if (path.endsWith("/logon") || ( path.contains("/pluginRepository") && "logon".equals(request.getParameter("action"))) ) {

                // code added to set Chrome CF cookie at logon
                detectChromeFrame(request, response);

                // This is a logon request.  We need to set a lock on the session so that 
                // a logoff can't sneak in while a logon is in transition.
                HttpSession session = request.getSession(false);
                // getSession(false) returns null for a request without a session, and then no lock
                // is taken.
                logoffLock = getLogoffLock(session);
                if (logoffLock != null) {

                    // If the logon re-uses an existing sesson then we need to lock the session.
                    // If the logon starts a new session we will grab the lock later on and release
                    // the lock on this logon request.
                    logoffLock.readLock().lock();
                    // The read lock stays held even if the session is invalidated below. The
                    // finally block unlocks this same lock object and then stores it in whatever
                    // session exists by then.
                    handlingRequest = true;

                }

                // check the security token of the existing session.
                if (session != null && secureServiceEnabled) {
                    SecurityTokenManager tokenManager = new SecurityTokenManager();
                    String securityToken = tokenManager.generateToken(request, false);
                    if (securityToken == null) {
                        // The session is no longer valid.  Before going any further
                        // we need to save off the OAuth token map.
                        Object ssoToken = OAuthToken.getTokenMap(request);

                        Logger.logInfo(this, methodName, request, "Invalidating the Session : " + session.getId() + "; SecurityToken " + new SecurityTokenManager().generateToken(request, false));

                        // Invalidate the old session.
                        session.invalidate();

                        // Restore the token map into the new session.
                        if (ssoToken != null) {
                            Logger.logDebug(this, methodName, request, "Retaining session OAuthToken map.");
                            // The map was read before invalidate because invalidating discards
                            // every attribute of the old session. It is written back only when
                            // there was one.
                            OAuthToken.setTokenMap(request, ssoToken);
                        }
                    }

                }

            } else if (!(path.endsWith("/getDesktop") || path.endsWith("/getRegionDesktop"))
                    && !path.endsWith("/getTheme") 
                    && !isOAuthException(request, path)) {

                // code added to set Chrome CF cookie
                detectChromeFrame(request, response);

                // Reached for every checked path other than logoff and logon. getDesktop,
                // getRegionDesktop, getTheme and the OAuth exceptions skip both the session check
                // and the security token check.
                HttpSession session = request.getSession(false);
                logoffLock = getLogoffLock(session);
                if (logoffLock != null) {

                    // This request is not a logoff request, so we want to make sure no logoff is happening
                    // while this call is in progress.
                    logoffLock.readLock().lock();
                    handlingRequest = true;
                }

                /*
                 * Check if a session is (still) available.  In some cases, we don't
                 * want to re-logon even when session has expired/dropped. Instead we
                 * want to just return an error result for the caller to handle.  
                 * Include any actions to be handled accordingly below.
                 */
                if (session != null && !session.isNew() && path.endsWith("/changePassword")) {

                    //When sending a changePassword request on an existing session,
                    //we let the request go through without checking the connections.
                    Logger.logDebug(this, methodName, request, "The request has a valid session with an id of : " + session.getId() + " path=" + path + "  So we are not considering the connections");

                } else if (!sessionIsNewOrNoConnections(request)) {

                    Logger.logDebug(this, methodName, request, "The request has a valid session with an id of : " + session.getId());

                } else if (session != null && request.getParameter("userAgent") != null && request.getParameter("userAgent").indexOf("Safari") > -1) {
                    // download of Email with Safari: assume session will be lost and ignore.
                    
                    Logger.logDebug(this, methodName, request, "New session for email applet when launched from Safari to retrieve document: " + session.getId());
                    
                } else {
                    
                    /*
                     * Session was not considered valid for any reason.  
                     * Allow for reauthentication
                     * and avoid security exceptions that might happen if it is a
                     * new session cause user won't be allowed to login until timeout.
                     */
                    if (session != null) {
                        
                        // Invalidate this session so that auth processing below will work.
                        Logger.logInfo(this, methodName, request,
                                "Invalidating the session since if invoked again it will no longer appear as new " + session.getId() + " isNew" + session.isNew());
                        // Invalidated before the SSO attempt, so getSession(true) further down
                        // yields a fresh session instead of this one.
                        session.invalidate();
                    }

                    // For content requests, return the error directly instead of a JSON response.
                    if (path.endsWith("/getDocument") || path.endsWith("/getXMLMetaData") 
                            || path.endsWith("/getAnnotations") || path.endsWith("/getNotes") 
                            || path.endsWith("exportTeamspaces") || path.endsWith("/getPreparedContent") ) {

                        // For these content paths, a plain error response is sent unless
                        // alt_output is JSON in any case. With alt_output=JSON the request falls
                        // through to the JSON session expired reply.
                        String altOutput = request.getParameter("alt_output");

                        if (altOutput == null || !altOutput.equalsIgnoreCase("JSON")) {

                            // return a "session expired" error
                            mediator = new BaseMediator(request, resources, request.getLocale());
                            mediator.addError("error.session.expired");
                            mediator.sendErrorResponse(response);

                            // exit
                            return;

                        }

                    }

                    Logger.logInfo(this, methodName, request, "The request does not have a valid session!");

                    // It's possible the user is an SSO user but they don't have a valid session and they
                    // are logging back in because the session has timed out.  For this reason we are going
                    // to see if we can log this user in.  If the user can't be logged in then they will get
                    // the proper error message when the request results are written to the screen.

                    /*
                     * SSO must be enabled prior to allowing any authentication into client 
                     * bypassing the logon screen.
                     * We also don't support SSO for Webview clients
                     */

                    // check if there is a session subject we can use to invoke the call
                    Subject subject = ContainerLogonAction.getContainerSubject(request);
                    // Without a container subject there is nothing to rebuild the session from, so
                    // sessionRestored stays false and the request ends with session expired.
                    if (subject != null) {

                        // Check to see if this is an SSO environment by detecting the type of 
                        // container security.  If this is an SSO environment then we will use the session
                        // subject during the course of this request in leu of invalidating the connections
                        // we had.
                        boolean externalSsoDetected = false;

                        // determine which application server is being used.  
                        String appServerType = J2EEServerUtil.getJ2EEAppServerType(servletContext);
                        // On WebSphere four container SSO kinds count. On any other server only
                        // SiteMinder counts.
                        if (appServerType.equals("websphere")) {

                            // check for TAM, WAS Kerberos, SiteMinder or WAS SAML SSO
                            if (ContainerLogonAction.isTAMSSO(request)
                                    || ContainerLogonAction.isWebSphereKerberosSSO(subject, request)
                                    || ContainerLogonAction.isSiteMinderSSO(request)
                                    || ContainerLogonAction.isWebSphereSamlSSO(subject, request)) {

                                externalSsoDetected = true;
                                
                            }
                        }

                        // other application servers.
                        else {
                            // may be just SiteMinder
                            if (ContainerLogonAction.isSiteMinderSSO(request)) {

                                externalSsoDetected = true;
                                
                            }
                        }

                        
                        // get this desktop and the first repository.  If the connection type
                        // is EJB then we will consider this authentication SSO.  Otherwise it
                        // is not.  We need to make this check because the javax.security.enabled
                        // unfortunately is a global setting.  
                        boolean authRepoIsSSO = false;

                        // attempt to get the user desktop ...
                        String appName = request.getParameter("application");
                        // Example: a missing or empty application parameter becomes "navigator". A
                        // missing or empty desktop parameter falls back to the configured default
                        // desktop.
                        appName = (appName == null || appName.isEmpty())? "navigator":appName;
                        String desktopName = request.getParameter("desktop");
                        if (desktopName == null || desktopName.isEmpty()) {

                            desktopName = configInterface.getDefaultDesktopName(request);
                        }

                        // get the desktop configuration object
                        DesktopConfig desktopConfig = configInterface.getDesktopConfig(appName, desktopName);

                        // check if there is a valid desktop
                        if (desktopConfig != null) {

                            // prevent the admin desktop from invoking SSO
                            if (desktopConfig.getObjectId().equals("admin")) {

                                // assume SSO to avoid logon
                                authRepoIsSSO = true;
                            }

                            // make sure we do not get a NPE
                            else {

                                // The admin desktop forces authRepoIsSSO to true. Other desktops
                                // take it from the default repository: p8 by its EJB connection
                                // type, cmis and box never, and any other type from its useSSO
                                // flag. No desktop, or no default repository, leaves it false.
                                String defaultRepositoryId = desktopConfig.getDefaultRepositoryId();
                                RepositoryConfig defaultRepository = null;

                                if (defaultRepositoryId != null) {

                                    defaultRepository = desktopConfig.getRepository(defaultRepositoryId);

                                }

                                // make sure we got a valid repository
                                if (defaultRepository != null) {

                                    // check if this is a P8 repository
                                    if (defaultRepository.getType().equals("p8")) {

                                        // check if the repository uses the API or EJB connection type
                                        authRepoIsSSO = P8LogonAction.getConnectionType(defaultRepository.getServerName()).equals(
                                                P8LogonAction.EJB_CONNECTION_TYPE);
                                    }

                                    // check if this is a CMIS or Box repository
                                    else if (defaultRepository.getType().equals("cmis") || 
                                            defaultRepository.getType().equals("box")) {
                                        // CMIS and Box repositories never allow SSO
                                    }

                                    // for all other repository types,
                                    // use the repository SSO setting. 
                                    else {
                                        authRepoIsSSO = defaultRepository.getUseSSO();
                                    }
                                }
                            }
                        }

                        /*
                         * When logging in through a container via SiteMinder or TAM
                         * and the desired repository supports passing that login along
                         * to obtain SSO support, create and use the subject gotten
                         * during SSO Logon to make API calls rather than the session.
                         */
                        
                        if(externalSsoDetected && authRepoIsSSO && Util.isClientNavigatorWeb(request)) {
                            // Recovery needs all three conditions: an external SSO product, a
                            // default repository that accepts SSO, and a web client request.
                            Logger.logInfo(this, methodName, request,"This is an SSO enviroment, recreating the session and connections from the SSO subject");

                            // if the session is no longer available, we need to recreate it.
                            session = request.getSession(true);

                            if(session != null) {

                                // set that this is an SSO instance so the desktopConnect gets typed as SSO.
                                if (externalSsoDetected) {
                                    Util.sessionSetIsSso(request, true);
                                }

                                try {
                                    DesktopMediator desktopMediator = new DesktopMediator(request, resources, request.getLocale(), false, null);
                                    desktopMediator.setDesktopName(desktopName);
                                    //attempt to get the desktop
                                    if (desktopConfig == null || desktopConfig.isEmpty()) {
                                        Logger.logDebug(GetDesktopAction.class, methodName, request, "Invalid desktop requested: " + desktopName);
                                        desktopMediator.addError("error.desktop.invalid");
                                    } else {
                                        if (!desktopConfig.isValid()) {
                                            // This exception is swallowed by the catch below,
                                            // which leaves sessionRestored false, so the request
                                            // ends with session expired.
                                            throw new InvalidConfigurationException(desktopConfig.getObjectType() + ":" + desktopConfig.getObjectId());
                                        }
                                        // try to log into the specified desktop
                                        sessionRestored = GetDesktopAction.desktopConnect(request, response, servletContext, 
                                                servletConfig, desktopConfig, desktopMediator);
                                        session = request.getSession();
                                        if (secureServiceEnabled && sessionRestored) {
                                            // With the secure service on, a restored session gets
                                            // a new token, but this request still ends with a
                                            // session expired error and the action is not
                                            // executed.
                                            SecurityTokenManager tokenManager = new SecurityTokenManager();
                                            tokenManager.generateToken(request);
                                            
                                            mediator = new BaseMediator(request, resources, request.getLocale());
                                            mediator.addError("error.session.expired");
                                            mediator.setResponseAsHtml((actionForm != null) && (((FileUploadActionForm) actionForm).getUploadFile() != null));
                                            request.setAttribute("mediator", mediator);
                                            ((BaseAction)action).writeJSONMediator(request, response);
                                            return;
                                        }
                                    }
                                } catch(Exception exception) {
                                    // ignored; an unrestored session is handled below
                                }
                            }
                        }
                    }                	
                    // This will only happen if we couldn't restore the single sign on session.
                    // If the repository is not expecting single sign on, then this will happen
                    // if the session timed out.  In this case we need to logoff the user to
                    // cleanup the session.
                    if (!sessionRestored) {

                        // when a subject exist, the user is logged on via SSO, but the session
                        // has timed out.  when this happens, we must logout the subject from
                        // the container (otherwise, they will get an error that they are already
                        // logged on
                        if (subject != null) {

                            // logoff the user from the container
                            // get userid to report in the logs
                            String userId = ContainerConnection.getUserId(request, subject, J2EEServerUtil.getJ2EEAppServerType(servletContext));

                            Logger.logInfo(this, methodName, request, "Assuming the session has expired from inactivity. Navigator will now log off the user "
                                    + userId + ".");

                            try {

                                // A failed container logoff is only logged, so the session expired
                                // reply below is still written.
                                ContainerLogoffAction.logoff(request, response, true);

                                Logger.logInfo(this, methodName, request, "The user " + userId + " is logged off.");

                            } catch (Exception e) {
                                // an exception is unlikely, but not fatal.
                                Logger.logError(this, methodName, request, "The container log off for user " + userId + " failed: ", e);
                            }
                        }

                        //Session has expired.  Log off the user
                        mediator = new BaseMediator(request, resources, request.getLocale());
                        mediator.addError("error.session.expired");
                        // Responses for a form that carries an upload file are written as HTML
                        // instead of plain JSON.
                        mediator.setResponseAsHtml((actionForm != null) && (((FileUploadActionForm) actionForm).getUploadFile() != null));
                        request.setAttribute("mediator", mediator);
                        ((BaseAction)action).writeJSONMediator(request, response);
                        // The action is not run. The finally block still releases the read lock
                        // and stores it.
                        return;
                    }
                }

                // A failed check of the action's own security token answers session expired.
                // Content paths get the same plain-error handling as above.
                if(secureServiceEnabled && !sessionRestored && !((BaseAction) action).validateSecurityToken(request)) {
                    Logger.logInfo(this, methodName, request, "Invalid security token for: " + path);
                    mediator = new BaseMediator(request, resources, request.getLocale());
                    mediator.addError("error.session.expired");

                    if (path.endsWith("/getDocument") || path.endsWith("/getXMLMetaData") 
                            || path.endsWith("/getAnnotations") || path.endsWith("/getNotes") 
                            || path.endsWith("exportTeamspaces") || path.endsWith("/getPreparedContent") ) {

                        String altOutput = request.getParameter("alt_output");

                        if (altOutput == null || !altOutput.equalsIgnoreCase("JSON")) {

                            // return the error directly
                            mediator.sendErrorResponse(response);

                            // exit
                            return;

                        }

                    }

                    mediator.setResponseAsHtml((actionForm != null) && (((FileUploadActionForm) actionForm).getUploadFile() != null));
                    request.setAttribute("mediator", mediator);
                    request.setAttribute("disableCompression", Boolean.TRUE);
                    ((BaseAction)action).writeJSONMediator(request, response);

                    return;
                }
            }
            
        }

        // let the action validate the request before going any further
        if (!((BaseAction)action).validateRequest(request, response)) {
            // A false result stops the request here. The mediator's content is written only when
            // one exists, otherwise the response is left empty.
            mediator = ((BaseAction)action).getMediator(request);
            if (mediator != null) {
                ((BaseAction)action).writeJSONMediator(request, response);
            }
            return;
        }

        // Parsed before the branch because both the plugin response wrappers and the request
        // filters receive it.
        JSONArtifact jsonRequest = ((BaseAction)action).getJSONRequest(request);

        /*
         * Handle the plugin repository request as a special case.
         */
        if (action instanceof PluginRepositoryAction) {

            // if this is not a logon, then we need to make sure our connection is
            // authenticated to the domain.  Without this step we would get a permission
            // denied when doig things like getDesktop().
            if (!"logon".equals(request.getParameter("action"))) {

                // STEP 0 : check the connection pool.  There is a very good chance that we have
                // already connected to this repository.  Fortunately when logon is invoked for the
                // first with a repository, it opens a new pool to that repository and future logons
                // for that respository uses that pool to obtain a connection.
                //
                // The only time we will need to create a connection is when a sesson time out has
                // occurred.  If there is a connection that is configured to use SSO then
                // we need to try and recreate it.  What makes this work is the application logon 
                // to the Navigator application server.

                String repositoryId = request.getParameter("repositoryId");

                // might be null if action==getConfig or action==nls
                if (repositoryId == null && request.getAttribute("repositoryId") != null) {
                    // Falls back to a request attribute when the parameter is absent.
                    repositoryId = (String) request.getAttribute("repositoryId");
                }

                //for getDesktop the repositoryId is null, ignore that case
                if (repositoryId != null && !repositoryId.isEmpty()) {

                    // The application parameter is used as given, without the "navigator" default
                    // that the SSO recovery applies.
                    String appName = request.getParameter("application");
                    RepositoryConfig repoCfg = configInterface.getRepositoryConfig(appName, repositoryId);

                    // STEP 1 : Validate the connection with the application server.  Use the Navigator
                    // Application server SSO to authenticate to the domain.
                    if (repoCfg != null && repoCfg.getUseSSO()) {

                        // check if we already have a valid connection for this
                        PluginRepositoryConnection pluginConnection = null;

                        // check the cached plugin map (might not have a connection)
                        // we need to see if we already have a valid connection

                        HttpSession session = request.getSession(false);
                        // Plugin connections are cached in the session under
                        // "plugin_repositories", keyed by repository id.
                        Map connectionList = (Map)session.getAttribute("plugin_repositories");
                        if(connectionList != null) {
                            pluginConnection =  (PluginRepositoryConnection) connectionList.get(repositoryId);
                        }

                        // we didn't have a valid connection, so we need to create one
                        // build a logon mediator so we cause a logon because the connection
                        // is now null.  We already checked SSO above, so we don't need to again.

                        if(pluginConnection == null) {

                            // Any logon failure is swallowed. The action still runs and meets the
                            // failure on its own call.
                            try {

                                String desktopName = request.getParameter("desktop");
                                DesktopConfig desktopConfig = configInterface.getDesktopConfig(appName, desktopName);
                                ContainerLogonMediator containerLogonMediator = new ContainerLogonMediator(request, resources,
                                        request.getLocale());

                                // check if the connection needs to be added to our connection list
                                // we want to use the logon method so it is all in one place.
                                PluginRepositoryUtil.logon(request, response, null, null,
                                        repoCfg, desktopConfig, containerLogonMediator);

                                // at this point we should have a valid connection
                                connectionList = (Map)session.getAttribute("plugin_repositories");
                                if(connectionList != null) {
                                    pluginConnection =  (PluginRepositoryConnection) connectionList.get(repositoryId);
                                }

                            } catch (Exception e) {
                                // we will ignore any exception, since it is unlikely without a valid
                                // container connection.  This will be caught on the call.
                            }
                        }
                    }
                }                
            }
        }

        // All other actions can approach this point.  If there is a Filter, then
        // we need to invoke it via the Plugin Util.
        else {

            // check if we need to obtain a custom response writer for this request
            if (PluginUtil.responseFilterExists(request)) {

                // check if any of the plugins need to register a custom response writer
                // so that all data will pass through the jsonRequest object.
                response = PluginUtil.invokeResponseWrappers(request, response, jsonRequest);
            }

            // check if any of the plugins need to make a request specific request
            if (PluginUtil.requestFilterExists(request)) {

                // A non-null result from the request filters becomes the whole response, and the
                // action is not executed.
                JSONObject jsonResponse = PluginUtil.invokeRequestFilters(request, jsonRequest);

                if (jsonResponse != null) {

                    // we need to write out the response now and exit

                    // get the return writer for the response
                    response.setContentType("text/plain");
                    response.setCharacterEncoding("UTF-8");
                    Writer writer = response.getWriter();

                    //If this is a secured request, add the JSON header
                    if (secureServiceEnabled) {
                        // A secured response starts with "{}&&" so it cannot be evaluated directly
                        // as script. A reader must strip the prefix before parsing the JSON.
                        writer.write("{}&&");
                    }

                    // write an escaped JSON string
                    ((BaseAction)action).writeJSON(jsonResponse.toString(), writer, response, ((actionForm != null) && (((FileUploadActionForm) actionForm).getUploadFile() != null)));

                    // make sure we don't call any other filters
                    return;
                }
            }
        }

        // now we can finally execute the action after all filters have been invoked
        ((BaseAction)action).executeBaseAction(request, response);


    } catch (Throwable t) {
        // Any Throwable, including Errors, is logged and then reported through the action's
        // mediator if one exists. If no mediator exists, nothing is written.
        Logger.logError(this, methodName, request, t);
        mediator = ((BaseAction)action).getMediator(request);
        if (mediator != null) {
            mediator.addError(t, "error.exception.general", t.getLocalizedMessage());
            mediator.setResponseAsHtml((actionForm != null) && (((FileUploadActionForm) actionForm).getUploadFile() != null));
            try {
                ((BaseAction)action).writeJSONMediator(request, response);
            } catch (IllegalStateException ise) {
                // mediator already sent
                if (Logger.isDebugLogged()) {
                    Logger.logError(this, methodName, request, ise);
                }
            }
        }
    } finally {
        // unregister the base cancel listener
        if (cnsb != null) {
            Logger.logDebug(this, methodName, request, "Unregistering BaseCancelListener for seqId " + seqId);
            cnsb.unregister(seqId);
        }

        /*
         * Any time we exit we want to clean up the exception from cache within session
         * for this thread.
         */
        HttpSession session = null;
        try {
            // Reading an attribute of an invalidated session throws IllegalStateException. Any
            // failure in this cleanup is ignored.
            session = request.getSession(false);
            if(session != null && session.getAttribute("session_exception_cache") != null) {
                ((ConcurrentMap)(session.getAttribute("session_exception_cache"))).remove(Logger.getThreadId());
            }
        } catch(Exception e) {
            // Nothing to do if session is not available since we wouldn't have used it above.
        }

        /*
         * Release any locks now and store the lock into the session.
         */
        if (!path.endsWith("/Ping") && !path.endsWith("/startYAMLLog") && !path.endsWith("/getYAMLLog")) {

            // The logoff ensures the whole request gets processed before logging off
            if (logoffLock != null) {

                // A logoff request always has a writelock acquired.
                if (handlingLogoffRequest) {
                    // Each half is released only if this thread took it. An unlock failure is
                    // logged at debug level and does not stop the lock from being stored below.
                    try {
                        logoffLock.writeLock().unlock();
                        handlingLogoffRequest = false;
                    } catch (Exception e) {					
                        Logger.logDebug(this, methodName, request, "Error calling logoffLock.writeLock().unlock(): " + e.getMessage());
                    }
                }
                // All other requests are requesting a readlock.
                if (handlingRequest) {
                    try {
                        logoffLock.readLock().unlock();
                        handlingRequest = false;
                    } catch (Exception e) {
                        Logger.logDebug(this, methodName, request, "Error calling logoffLock.readLock().unlock(): " + e.getMessage());
                    }
                }
            }

            // session is whatever getSession(false) returned in this finally block. After an
            // invalidate and a new logon, the same lock object therefore moves into the new
            // session. A null session stores nothing.
            try {
                // Set the logoff lock into the session (if it isn't already there).  This
                // *needs* to be done for all requests other than for the Ping case.  If a
                // logoff shows up before the logon has completed then we need for the logoff
                // thread to block until the logon thread has completed.
                setLogoffLock(session, logoffLock);
            } catch (Exception e) {
                Logger.logDebug(this, methodName, request, "Error storing the logoffLock in the session: " + e.getMessage());
            }

        }

    }

    // Runs after normal completion and after a caught Throwable, but not after the early returns
    // inside the try.
    Logger.logExit(this, "execute", request);
}

/**
 * Sets the Chrome Frame cookie when the browser uses Chrome Frame.
 */
private void detectChromeFrame(HttpServletRequest request, HttpServletResponse response) {

    // The match ignores case. Without "chromeframe" in the user agent, no cookie is set.
    String userAgent = request.getHeader("user-agent");
    if(userAgent == null || !userAgent.toLowerCase().contains("chromeframe")) {
        return;
    }

    // determine if a cookie was already sent of if it is a new logon
    Cookie[] cookies = request.getCookies();
    boolean setCookie = true;

    if (cookies != null) {
        for(Cookie cookie: cookies) {
            if(cookie.getName().equals("isChromeFrame")) {
                setCookie = false;
                break;
            }        	
        }
    }

    if(setCookie) {

        // set the cookie for any brand new sessions
        Cookie isChromeFrame = new Cookie("isChromeFrame", "true");
        // Max age -1 makes this a browser-session cookie. It is added only while the request
        // carries no isChromeFrame cookie.
        isChromeFrame.setMaxAge(-1);
        response.addCookie(isChromeFrame);

    }
}

@Override
public Object getAttribute(BaseUtil util, HttpServletRequest request, String name) {
    // The servlet context is copied into util on first use only. request.getSession() creates a
    // session if the request has none.
    if (util.getControllerServletContext() == null) {
        util.setControllerServletContext(request.getSession().getServletContext());
    }
    return util.getAttribute(request, name);
}

@Override
public Object getAttributeWithoutParameter(BaseUtil util, HttpServletRequest request, String name) {
    // Same lazy setup of the servlet context as in getAttribute.
    if (util.getControllerServletContext() == null) {
        util.setControllerServletContext(request.getSession().getServletContext());
    }
    return util.getAttributeWithoutParameter(request, name);
}

}
