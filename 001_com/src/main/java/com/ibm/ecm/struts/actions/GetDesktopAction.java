/*
 * Builds the desktop description that the client UI loads, and logs the user on to the desktop's
 * repositories along the way. executeBaseAction resolves the application and desktop names, loads
 * their configuration and calls desktopConnect, then fills the shared DesktopMediator with
 * settings, plugins, viewer, menus, icons, labels and theme before writing it as JSON.
 * desktopConnect finds an authenticated Subject from an SSO user, the container, an LTPA cookie or
 * a container login with request credentials, and records the SSO flag in the session. It then
 * connects the default repository by type, falling back to anonymous access, and only if that
 * succeeds tries the remaining repositories. Problems are gathered as errors on the mediator
 * rather than thrown, so the JSON response always reports them. createMediator builds the mediator
 * under a per-application, per-desktop cache key, and executeBaseAction skips the whole build when
 * that mediator already holds a cached copy.
 */
package com.ibm.ecm.struts.actions;

import com.filenet.api.util.UserContext;
import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.configuration.ThemeConfig;
import com.ibm.ecm.configuration.ViewerConfig;
import com.ibm.ecm.configuration.exception.InvalidConfigurationException;
import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.DesktopMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.struts.actions.authentication.ContainerLogoffAction;
import com.ibm.ecm.struts.actions.authentication.ContainerLogonAction;
import com.ibm.ecm.struts.actions.authentication.LTPASSOLogon;
import com.ibm.ecm.struts.actions.cm.CMLogonAction;
import com.ibm.ecm.struts.actions.cmis.CMISLogonAction;
import com.ibm.ecm.struts.actions.od.ODLogonAction;
import com.ibm.ecm.struts.actions.p8.P8LogonAction;
import com.ibm.ecm.util.ActionUtil;
import com.ibm.ecm.util.ClientTimeZoneUtil;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.ContainerConnection;
import com.ibm.ecm.util.IconMappingUtil;
import com.ibm.ecm.util.J2EEServerUtil;
import com.ibm.ecm.util.LabelUtil;
import com.ibm.ecm.util.PluginRepositoryUtil;
import com.ibm.ecm.util.PluginUtil;
import com.ibm.ecm.util.TaskManagerUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.ViewerUtil;
import com.ibm.ecm.util.box.BoxContentUtil;
import com.ibm.ecm.util.cmis.ConnectionUtils;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.json.java.JSONObject;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.util.Collection;
import java.util.Iterator;

import javax.security.auth.Subject;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.ibm.ecm.jaxrs.util.MessageResources;

/**
 * Obtain connection information and handle logon if needed.
 * Returns information about the desktop to be used for the user interface.
 *
 */
public final class GetDesktopAction extends BaseAction implements Constants, ParamConstants 
{
    // The various menus that are needed for both banner and file explorer.
    private static final String[] typicalMenus = {
        // Banner Menu
        "BannerApplicationMenu",
        "BannerUserSessionContextMenu",
        "BannerToolsContextMenu",
        // Favorites Menu
        "FavoritesToolbar",
        "FavoriteFolderContextMenu",
        "FavoriteFolderContextMenuCM",
        "FavoriteItemContextMenu",
        // File Explorer Menu
        "ContentListToolbar",
        "ObjectStoreFolderContextMenu",
        "FolderContextMenu",
        "ItemContextMenu",
        "SearchTemplateContextMenu",
        "SearchSearchTemplateContextMenu",
        "InbasketToolbar",
        "WorkItemDocumentContextMenu",
        "WorkItemFolderContextMenu",
        "TeamspacesListToolbar",
        "TemplatesListToolbar",
        "TeamspaceToolbar",
        "TeamspaceFolderContextMenu",
        "TeamspaceSubFolderContextMenu",
        "TeamspaceSubFolderContextMenuCM",
        "TeamspaceContentListToolbar",
        "TeamspaceItemContextMenu"
    };

    // The menus that are needed by navigator for Office.
    private static final String[] nmoMenus = {
        // Office Ribbon Menu
        "OfficeRibbonToolbar",
        // Office Login menu
        "OfficeLoginToolbar",
        // Office Open Menu
        "OfficeOpenToolbar",
        // Office Outlook Add menu
        "OfficeOutlookAddToolbar",
        // Office Edit Menus
        "OfficeEditToolbar",
        "OfficeAddToolbar",
        "OfficeSaveToolbar",
        // Office Teamspace Menu
        "OfficeTeamspacesToolbar",
        // Office Workflow Menu
        "OfficeWorkflowToolbar",
        // Office Custom Menu
        "OfficeCustomToolbar",
        // Office Resource Menu
        "OfficeResourcesToolbar",
        // Office Browse Tree View Menus
        "OfficeRepositoryTreeviewBrowseContextMenu",
        "OfficeFolderTreeviewBrowseContextMenu",
        "OfficeSearchTreeviewBrowseContextMenu",
        "OfficeDocumentListviewBrowseContextMenu",
        "OfficeFolderListviewBrowseContextMenu",
        // Office Favorites Tree View Menus
        "OfficeFolderFavoritesTreeviewContextMenu",
        "OfficeSearchFavoritesTreeviewContextMenu",
        "OfficeTeamspaceFavoritesTreeviewContextMenu",
        // Office Favorites List View Menus
        "OfficeFolderFavoritesListViewContextMenu",
        "OfficeSearchFavoritesListviewContextMenu",
        "OfficeTeamspaceFavoritesListviewContextMenu",
        "OfficeDocumentFavoritesListviewContextMenu",
        // Recently Used Menus
        "OfficeDocumentRecentlyUsedListviewContextMenu",
        // Checkout List Menus
        "OfficeDocumentCheckoutsListviewContextMenu",
        // Search Results List Menus
        "OfficeDocumentsSearchResultsListviewContextMenu",
        "OfficeFoldersSearchResultsListviewContextMenu",
        "OfficeSearchSavedSearchListviewContextMenu",
        // Teamspace List Menus
        "OfficeTeamspaceListviewContextMenu",
        // Browse Teamspace Menus
        "OfficeTeamspaceBrowseTreeviewContextMenu",
        // Document Workflow Menus
        "OfficeDocumentWorkflowAttachmentListviewContextMenu",
        "OfficeDocumentWorkflowReferenceListviewContextMenu",
        // Document History Menu
        "OfficeDocumentVersionSeriesListviewContextMenu"
    };

    /**
     * Execute the action.
     *
     * @param request The HttpServletRequest.
     * @param response The HttpServletResponse.
     */
    protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        // Log label shared by every Logger call in this method; logEntry here is paired with
        // logExit after the JSON is written, whether or not the desktop was rebuilt.
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        // May be null or empty; it is replaced by the configured default only inside the
        // non-cached branch below.
        String desktopName = request.getParameter("desktop");
        // Decides later whether a theme is looked up or the mediator is only flagged as a mobile
        // request.
        boolean fromMobile = Util.isClientNavigatorMobile(request);

        // The cast relies on the mediator being the DesktopMediator that createMediator builds.
        DesktopMediator desktopMediator = (DesktopMediator)getMediator(request);
        // Null or empty falls back to "navigator" once inside the build branch.
        String appName = request.getParameter("application");
        
        // call to reset field when new locale is sent
        ConnectionUtils.checkForCmisLocaleChange(request);
        
        // build the desktop only when no cached mediator is used
        if (!desktopMediator.hasLastCache())
	      {
        
	        ConfigInterface configInterface = null;
	        try
	        {
	            // Any exception other than InvalidConfigurationException thrown from here up to
	            // counter.stop lands in the generic catch and becomes the "desktop.configError"
	            // error.
	            configInterface = GlobalConfigHelper.getConfigInterface(request);
	            // Uses the same default as createMediator, so the names used here match those in
	            // the mediator's cache key.
	            if (appName == null || appName.length() == 0)
	                appName = "navigator";
	            
		        // Used for the configured-desktop count check, menus, icons, labels and theme
		        // lookup below.
		        ApplicationConfig appConfig = configInterface.getApplicationConfig(appName);
		
		        //  get/default the name of the desktop
		        if (desktopName == null || desktopName.length() == 0)
		        {
		            // Only runs when no desktop parameter was sent.
		            desktopName = configInterface.getDefaultDesktopName(request);
		        }
		        
		        // The counter name joins DESKTOP_PREFIX with the desktop name, so each desktop is
		        // measured separately.
		        MonitoringCounter counter = new PchUserMonitoringCounter(
		        		PCHCounters.DESKTOP_PREFIX + desktopName,
		        		PCHCounters.GETDESKTOP_ACTIONS);
		        counter.start();
		        
		        // Set before the configuration lookup so the mediator carries the name even when
		        // the desktop proves missing or invalid.
		        desktopMediator.setDesktopName(desktopName);
		    
		        DesktopConfig desktopConfig = configInterface.getDesktopConfig(appName, desktopName);
		        // A missing or empty desktop is reported as an error instead of thrown, so the
		        // response still goes out with the error in it.
		        if (desktopConfig == null || desktopConfig.isEmpty())
		        {
		            Logger.logDebug(
		                this, 
		                methodName, 
		                request, 
		                "Invalid desktop requested: " + desktopName);
		            
		            // see if we have configured desktops
		            if (appConfig.getDesktopsId() != null && appConfig.getDesktopsId().length > 0)
		            {
		                // Desktops exist but not the requested one, for example a mistyped desktop
		                // parameter.
		                desktopMediator.addError("error.desktop.invalid");
		            }
		            else
		            {
		                // No desktops are configured at all for this application.
		                desktopMediator.addError("error.desktop.empty");
		            }
		        } 
		        else if (!desktopConfig.isValid())
		        {
		        	// The message is "objectType:objectId"; the catch below reports the first
		        	// message of this exception with "admin.exception.invalid.configError".
		        	throw new InvalidConfigurationException(desktopConfig.getObjectType() + ":" + desktopConfig.getObjectId());
		        }
		        else
		        {
		        	// connect to the desktop repositories
		        	desktopConnect(request, response, getServletContext(), getServletConfig(), desktopConfig, desktopMediator);

		        	// The boolean returned by desktopConnect is not used; the mediator's error
		        	// list is checked directly, and it also holds errors desktopConnect added,
		        	// such as "error.bad.userid.password".
		        	if (desktopMediator.getErrors().isEmpty())
		        	{
		        		// set the task manager roles when the session already has connections
		        		if (!this.sessionIsNewOrNoConnections(request)) {
		        			// Only for sessions that already hold connections; a failure inside is
		        			// swallowed, so it can never stop the desktop from loading.
		        			setTaskManagerRolesOnExistingLogin(request, desktopMediator);
		        		}

		                // The remaining settings are filled in only when the connection step left
		                // no errors.
		                desktopMediator.setApplicationConfig(appConfig);
		                desktopMediator.setDesktop(desktopConfig);
		
		                SettingsConfig settingsConfig = configInterface.getSettingsConfig(appName);
		                desktopMediator.setSettingsConfig(settingsConfig);
		                
		                // get plugins
		                Plugin[] plugins = PluginUtil.getPlugins(request);
		                // Plugins are set even when initialization failed; the failure shows only
		                // as a warning, so the desktop still loads.
		                desktopMediator.setPlugins(plugins);
		                if (PluginUtil.didPluginInitializationFail()) {
		                    Logger.logDebug(GetDesktopAction.class, methodName, request, "Plugin initialization failed.  See earlier entries in the log for errors");
		                    desktopMediator.addWarning("desktop.configError");
		                }
		                
		                // get viewer definitions
		                desktopMediator.setViewerDefConfigs(ViewerUtil.getDefaultViewerDefinitions(request, appName));
		                
		                // get viewer configuration
		                String viewerID = desktopConfig.getViewer();
		                // A null or empty viewer id selects the viewer configuration named
		                // "default".
		                viewerID = (viewerID == null || viewerID.length() == 0 ? "default" : viewerID);
		                ViewerConfig viewerConfig = configInterface.getViewerConfig(appName, viewerID);
		                desktopMediator.setViewerConfig(viewerConfig);
		
		                // set menus for this specific desktop and application
		                String clientIdentity = request.getHeader("Navigator-Client-Identity");
		                // The header only has to contain "navigatorOffice" somewhere; with no
		                // header the standard menu list is used.
		                boolean nmoHeaderPresent = (clientIdentity != null && clientIdentity.contains("navigatorOffice"));
		                Logger.logDebug(GetDesktopAction.class, methodName, request, "  returning " + (nmoHeaderPresent? "NMO menus." : "ICN menus." ));
		                // Exactly one of the two menu lists is passed, so Office clients get only
		                // the Office menus and others only the standard ones.
		                desktopMediator.addMenus(ActionUtil.getDesktopMenuTypes(request, desktopConfig, appConfig, (nmoHeaderPresent ? nmoMenus: typicalMenus)));
		                
		                // set icons and their statuses
		                desktopMediator.setIconConfigs(IconMappingUtil.getIconConfigs(request, appConfig));
		                // Icon mappings and icon statuses both come from the application
		                // configuration, not from the desktop.
		                desktopMediator.setIconStatusConfigs(IconMappingUtil.getIconStatusConfigs(request, appConfig));
		
		                // set UI label info
		                desktopMediator.setApplicationUILabels(LabelUtil.getApplicationUILabels(request, appConfig));
		                
		                // set the theme
		                if (!fromMobile)
		                {
		                    // A null or empty theme id leaves the mediator without a theme.
		                    String themeID = desktopConfig.getTheme();
		                    if (themeID != null && !themeID.isEmpty())
		                    {
		                    	Collection<ThemeConfig> themes = appConfig.getThemesList();
			                    if (themes != null)
			                    {
			                    	// The loop does not stop at the first match, so if several
			                    	// themes share the id, the last one in the list is set.
			                    	for (ThemeConfig theme : themes) 
			                    	{
			                            if (theme.getObjectId().equals(themeID))
			                            {
			                                desktopMediator.setThemeConfig(theme);
			                            }
			                        }
			                    }
		                    }
		                }
		                else
		                {
		                    // mobile request
		                    desktopMediator.requestFromMobile(fromMobile);
		                }
		        	}
		        }
		        
		        // Reached only when the try block completes without an exception.
		        counter.stop();
	        }
	        catch (InvalidConfigurationException ice)
	        {
	            Logger.logError(this, methodName, request, ice);
	            // Only the first entry of getMessages() is passed as the error argument.
	            desktopMediator.addError("admin.exception.invalid.configError", ice.getMessages()[0]);
		        // Also flags the request itself as having errors, which the generic catch below
		        // does not do.
		        setRequestHasErrors(request, true);
	        }
	        catch (Exception e)
	        {
	            Logger.logError(this, methodName, request, e);
	            // Any other failure is reduced to a generic configuration error; the details
	            // appear only in the log.
	            desktopMediator.addError("desktop.configError");
	        }
        }
        
        // Runs in every case (cached mediator, recorded errors or a full build), so the client
        // always receives a mediator.
        writeJSONMediator(request, response);
        Logger.logExit(this, methodName, request);
    }
    
    /**
     * Connect to the Desktop repositories.
     * @param request
     * @param response
     * @param servletContext
     * @param servletConfig
     * @param desktopConfig
     * @param desktopMediator
     * @return true if no errors were recorded on the mediator
     * @throws Exception
     */
    public static boolean desktopConnect(HttpServletRequest request, HttpServletResponse response,
    	ServletContext servletContext, ServletConfig servletConfig, 
    	DesktopConfig desktopConfig, DesktopMediator desktopMediator)	
    	throws Exception
    {
    	// Log label shared by every Logger call in this method.
    	final String methodName = "desktopConnect";
    	
    	// The desktop's object id, compared case-insensitively with "admin" below to gate the
    	// admin desktop.
    	String desktopName = desktopConfig.getObjectId(); 

        // Compared with "websphere" to decide on the LTPA cookie check and on which SSO checks
        // apply.
        String appServerType = J2EEServerUtil.getJ2EEAppServerType(servletContext);
		
        Logger.logDebug(GetDesktopAction.class, methodName, request, "getServlet().getServletContext(): " + servletContext.getServerInfo());
        // Calls getJ2EEAppServerType a second time only to log its result.
        Logger.logDebug(GetDesktopAction.class, methodName, request, "J2EEServerUtil.getJ2EEAppServerType(getServlet().getServletContext()): " + J2EEServerUtil.getJ2EEAppServerType(servletContext));

		// isSso ends up in the session and the mediator; attemptedContainerLoginFailed becomes the
		// bad user id and password error at the end.
		boolean isSso = false;
		String user = null;
		boolean attemptedContainerLoginFailed = false; 
		
		// With TAM SSO, the user may already be authenticated; resolve the subject from the user context.
        Subject subject = null;
        // A non-null user means the request arrived already authenticated by the TAM SSO front
        // end.
        user = ContainerLogonAction.getTAMSSOUser(request);
        if (user != null)
        {
            // A fresh UserContext is bound to the current thread before the ambient subject is
            // read.
            UserContext uc = new UserContext();
            UserContext.set(uc);      	
        	try
        	{
            	// Looked up and invoked reflectively as a static method; any failure, including a
            	// missing method, falls through to the catch.
            	Method getAmbientSubjectMethod = UserContext.class.getDeclaredMethod("getAmbientSubject");
            	subject = (Subject)getAmbientSubjectMethod.invoke(null);
        	}
        	catch (Throwable t)
        	{
        		// Fallback: the Subject bound to the current access-control context, which may be
        		// null.
        		subject = Subject.getSubject(AccessController.getContext());
        	}
            
            Logger.logDebug(GetDesktopAction.class, methodName, request, "  Current user = " + user + ", Current subject = " + subject);
            
            // The TAM SSO user counts as SSO only when a Subject was found; otherwise the
            // container steps below still run.
            if (subject != null)
            {
                isSso = true;
                
                Logger.logDebug(GetDesktopAction.class, 
                		        methodName,
                		        request,
                                "TAM/WebSEAL authenticated user " + user + " and a valid subject found. Propogating the TAM authentication."); 
            }
            else
            {           
                Logger.logDebug(GetDesktopAction.class, 
                		        methodName,
                		        request,
                                "TAM/WebSEAL authenticated user " + user + ", but a valid subject was not found. Please check the application configuration.");
            }
        }

        // Attempt to get the subject from the container if there is no TAM SSO subject.
    	if (subject == null)
    	{
    		// Tried only when the TAM SSO path gave no Subject.
    		subject = ContainerLogonAction.getContainerSubject(request);
    		
	        // On WebSphere, a user may already be logged in with an LTPA cookie - this 
	        // method will attempt to resolve the user and return the user's subject.
	    	if (subject == null && appServerType.equals("websphere"))
			{
	            // The LTPA cookie is checked only on the "websphere" server type.
	            subject = LTPASSOLogon.acceptLTPACookie(request);
			}
	    	
			if (subject != null) 
			{
				// The user id is derived from the Subject, replacing any TAM SSO user name found
				// earlier.
				user = ContainerConnection.getUserId(
					request, 
					subject, 
					appServerType);

				// Set isSSO to true...
				if (appServerType.equals("websphere")) 
				{
					// On "websphere" any one of the Kerberos, isSiteMinderSSO or SAML checks marks
					// SSO; on other servers only isSiteMinderSSO counts.
					if ((ContainerLogonAction.isWebSphereKerberosSSO(subject, request)) ||
						(ContainerLogonAction.isSiteMinderSSO(request)) ||
						(ContainerLogonAction.isWebSphereSamlSSO(subject, request)))
					{
						isSso = true;
					}
				}
				else if (ContainerLogonAction.isSiteMinderSSO(request))
				{
					isSso = true;
				}
			}
			else
			{
				// A request parameter wins; the request attribute of the same name is read only
				// when the parameter is absent.
				String reqUser = request.getParameter("userid");
				if (reqUser == null && request.getAttribute("userid") != null)
				{
					reqUser = (String)request.getAttribute("userid");
				}
				// Same rule as the user id: parameter first, then attribute.
				String reqPassword = request.getParameter("password");
				if (reqPassword == null && request.getAttribute("password") != null)
				{
					reqPassword = (String)request.getAttribute("password");
				}
			    // Login is attempted only with a non-empty user id; with no user id, the failure
			    // flag is never set and no credential error is reported.
			    if ((reqUser != null) && (!reqUser.isEmpty()))
			    {
			    		// With an empty password no login call is made, but the failure flag below
			    		// is still set because the Subject stays null.
			    		if((reqPassword != null) && (!reqPassword.isEmpty()))
			    		{
			    			try
			    			{
			    				// A new action instance is initialized with the servlet context,
			    				// config and global message resources before logging in.
			    				ContainerLogonAction containerLogon = new ContainerLogonAction();
				               	containerLogon.initialize(servletContext, servletConfig, MessageResources.getGlobalMessageResources(request), null);
                                // Any exception is swallowed, which leaves the Subject null and so
                                // sets attemptedContainerLoginFailed.
                                subject = containerLogon.doContainerLogin(request, response, reqUser, reqPassword, appServerType, desktopMediator);
			    			}
			    			catch(Exception e)
			    			{
			    				// assume the user was not logged in
			    			}
	        	        }
			    		// indicate container login was attempted and failed
			    		if(subject == null)
			    			attemptedContainerLoginFailed = true;
			    }
				// Non-null only when the container login above succeeded.
				if (subject != null) 
				{
					user = ContainerConnection.getUserId(
						request, 
						subject, 
						appServerType);
                    // After a successful login the SSO state is taken from the mediator, not from
                    // the container checks used above.
                    Logger.logDebug(GetDesktopAction.class, methodName, request, "  User = " + user + ", subject = " + subject);

					// use the SSO state of the mediator
					isSso = desktopMediator.isSsoTokenPresent();
				}
		        else
		        {
		            // Also reached when no user id was supplied, where no login was attempted at
		            // all.
		            Logger.logDebug(GetDesktopAction.class, methodName, request, "Container login failed and subject is null");
		        }
			}
    	}	

		// Creates the session if none exists, so the attributes below always have somewhere to go.
		HttpSession session = request.getSession(true);
		
		//set isSSO in the session
	    isSso = Util.sessionSetIsSso(request, isSso);
	    desktopMediator.setSsoTokenPresent(isSso);
	    Logger.logDebug(GetDesktopAction.class, methodName, request, "Desktop is SSO: " + isSso);

		// The default repository stays null when no default id is configured or the id is not in
		// this desktop.
		String defaultRepositoryId = desktopConfig.getDefaultRepositoryId();

		RepositoryConfig defaultRepository = null;
		if (defaultRepositoryId != null)
		{
			defaultRepository  = desktopConfig.getRepository(defaultRepositoryId);
			Logger.logDebug(GetDesktopAction.class, methodName, request, "Default Repository:  " + defaultRepositoryId + "  for desktopName = " + desktopName); 
		}

		// Admin checks and storing the container connection happen only for an authenticated
		// Subject.
		if (subject != null) {
			// Check if the logged in user is an admin user. Only
			// admin users can log into the admin desktop.
			if (desktopName.equalsIgnoreCase("admin"))
			{
				// The admin check uses the full user id from the Subject, not the short id in
				// user.
				String fullUserId = ContainerConnection.getFullUserId(
					request, 
					subject, 
					appServerType);
				
				// Check if the user is part of the admin group...
				if (!ApplicationConfig.isAdminUser(request, desktopConfig.getApplicationName(), fullUserId))
				{
	                // This error blocks storing the container connection and every repository
	                // connection below, since those steps need an empty error list.
	                desktopMediator.addError("admin.error.nopermissions", desktopName);
					Logger.logWarning(GetDesktopAction.class, methodName, session, 
						"User " + fullUserId + " does not have access to the Admin application.");
				}
			}
	
	        if (desktopMediator.getErrors().isEmpty())
	        {
	        	// Stores the container connection under this desktop's name and the user's id.
	        	ContainerLogonAction.storeContainerConnection(
					request, 
					desktopName, 
					user, 
					subject, 
					desktopMediator);
		    	// Records the container user id; it may be replaced below by the desktop user id
		    	// once the default repository connects.
		    	session.setAttribute("session_userid", user);
	        }
		}

		// Without errors, autoconnect the repositories defined in the desktop configuration.
		if (desktopMediator.getErrors().isEmpty())
		{
			// With no default repository, no repository is connected and the client time zone is
			// not set.
			if (defaultRepository != null)
			{
		        // Looks up an existing connection in the session by repository type and id.
		        Object defaultConnection =
		            Util.getConnection(
		                session,
		                defaultRepository.getType(),
		                defaultRepository.getObjectId());
		
		        // Check for connection from DefaultRepository
				if (defaultConnection != null && defaultConnection instanceof Connection && ((Connection) defaultConnection).isConnected()) { 
					// We need to verify that the user has some access to the desktop...
					if (!((Connection) defaultConnection).hasAccessToDesktop(request)) { 
						// A connected user with no access to this desktop is refused: the session
						// is invalidated and, for a Subject login, the container session is logged
						// off too.
						desktopMediator.addError("error.desktop.no.access", desktopConfig.getName());
		
						// clear the session
						session.invalidate();
						session = null;
		            
		                if (subject != null)
		                {
		                    try 
		                    {
		                    	// Attempt to logout of the application server...
		                        ContainerLogoffAction.logoff(request, response,false);
		                    }
		                    catch (Exception e)
		                    {
		                        // Ignore any exception on attempting to logout...
		                    }
		                    // Drops the Subject after the logoff attempt; any logoff failure is
		                    // ignored.
		                    subject = null;
		        		}
			        }
					else if (defaultConnection.getClass().toString().contains("P8Connection"))
					{
						// check repositories in same domain
						P8LogonAction logonAction = new P8LogonAction();
						// The class name check picks out P8 connections; the call then creates
						// connections for the desktop's other repositories in the same domain.
						logonAction.createSameDomainRepositoryConnections(request, (P8Connection)defaultConnection, null, desktopName, defaultRepository.getServerName(), defaultRepository.getName(), true, desktopMediator);
					}
				} else {
					try
					{
						// No usable connection yet, so the default repository is logged on by
						// type; type names here are matched case-sensitively.
						if (defaultRepository.getType().equals("p8"))
						{
							// P8 is attempted only with a Subject and an EJB connection type; its
							// errors are not cleared here, so they stay unless the anonymous step
							// below clears them.
							if (subject != null && P8LogonAction.getConnectionType(defaultRepository.getServerName()).equals(P8LogonAction.EJB_CONNECTION_TYPE))
				    		{
						        P8LogonAction logonAction = new P8LogonAction();
						        logonAction.createP8Connection(request, response, desktopMediator, user, null, ContainerLogonAction.NAVIGATOR_STANZA, defaultRepository, subject);
				    		}
						}
						else if (defaultRepository.getType().equals("cm"))
						{
							// Content Manager SSO logon needs a Subject and the repository's SSO
							// flag.
							if (subject != null && defaultRepository.getUseSSO())
							{
	        					CMLogonAction cmLogonAction = new CMLogonAction();
	        					cmLogonAction.initialize(servletContext, servletConfig, MessageResources.getGlobalMessageResources(request), null);
	        			  		cmLogonAction.createCMConnection(request, response, user, null, desktopMediator, defaultRepositoryId);
							    // This block is entered only with an empty error list, so the
							    // clear removes only errors from this attempt and the failed logon
							    // does not stop the desktop from loading.
							    desktopMediator.getErrors().clear();
							}
						}
						else if (defaultRepository.getType().equals("od"))
						{
							// Unlike the p8 and cm branches, this SSO logon does not require a
							// Subject.
							if (defaultRepository.getUseSSO())
							{
							    ODLogonAction odLogonAction = new ODLogonAction();
							    odLogonAction.initialize(servletContext, servletConfig, MessageResources.getGlobalMessageResources(request), null);
							    odLogonAction.createODConnection(request, response, user, null, defaultRepository, desktopMediator);
							    desktopMediator.getErrors().clear();
							}
						}
                        else if (!defaultRepository.getType().equals("cmis") && !defaultRepository.getType().equals("box"))
                        {
                            // Covers plugin repository types; cmis and box default repositories
                            // get no SSO attempt here.
                            if (defaultRepository.getUseSSO())
                            {
                                // plugin repository: attempt the SSO logon
                                try
                                {
	                                // Failures appear either as mediator errors or as exceptions;
	                                // both are only logged at debug level.
	                                PluginRepositoryUtil.logon(request, response, user, null, defaultRepository, desktopConfig, desktopMediator);
	                                if (Logger.isDebugLogged() && desktopMediator.getErrors() != null && !desktopMediator.getErrors().isEmpty())
	                                {
                                        Logger.logDebug(GetDesktopAction.class, methodName, request, "Plugin repository " + defaultRepository.getObjectId()
                                               + " SSO login attempt failed: " + desktopMediator.getErrors().toString());
	                                }
                                }
                                catch (Exception e)
                                {
                                    Logger.logDebug(GetDesktopAction.class, methodName, request, "Plugin repository " + defaultRepository.getObjectId()
                                                    + " SSO login attempt failed: " + e.getMessage());
                                }
                                // Cleared whether the logon succeeded or not.
                                desktopMediator.getErrors().clear();
                            }
                        }
					}
					catch (Exception exc)
					{
						// A failure in any type branch is logged, and the anonymous check below
						// still runs.
						Logger.logError(GetDesktopAction.class, methodName, request, exc.getMessage());
					}
			
					// Cannot logon? then check whether an anonymous connection can be made
					if (! Util.isRepositoryConnected(session, defaultRepository.getType(), defaultRepository.getObjectId()))
					{
						// The anonymous fallback runs only when the repository allows anonymous
						// access and is still not connected.
						if (defaultRepository.getAnonymousAccessEnabled())
						{
							try
							{
								// Every type logs on with "anonymous" as both user id and
								// password.
								if (defaultRepository.getType().equals("p8"))
								{
					                P8LogonAction logonAction = new P8LogonAction();
					                // The Subject is still passed and may be null here.
					                logonAction.createP8Connection(request, response, desktopMediator, "anonymous", "anonymous", ContainerLogonAction.NAVIGATOR_STANZA, defaultRepository, subject);
								}
								else if (defaultRepository.getType().equals("cm"))
								{
        					        CMLogonAction cmLogonAction = new CMLogonAction();
        				    		cmLogonAction.initialize(servletContext, servletConfig, MessageResources.getGlobalMessageResources(request), null);
        					  		cmLogonAction.createCMConnection(request, response, "anonymous", "anonymous", desktopMediator, defaultRepositoryId);
        						    desktopMediator.getErrors().clear();
								}
								else if (defaultRepository.getType().equals("od"))
								{
        					        ODLogonAction odLogonAction = new ODLogonAction();
        					        odLogonAction.initialize(servletContext, servletConfig, MessageResources.getGlobalMessageResources(request), null);
        					        odLogonAction.createODConnection(request, response, "anonymous", "anonymous", defaultRepository, desktopMediator);
        						    desktopMediator.getErrors().clear();
								}
                                else if (defaultRepository.getType().equals("cmis"))
                                {
                                    CMISLogonAction cmisLogonAction = new CMISLogonAction();
                                    cmisLogonAction.initialize(servletContext, servletConfig, MessageResources.getGlobalMessageResources(request), null);
                                    cmisLogonAction.createCMISConnection(request, response, "anonymous", "anonymous", defaultRepository, desktopMediator);
                                    desktopMediator.getErrors().clear();                                    
                                }
                                else
                                {
                                    // plugin repository: attempt the anonymous logon
                                    try
                                    {
                                        // The else branch also catches the box type, which goes
                                        // through the plugin logon.
                                        PluginRepositoryUtil.logon(request, response, "anonymous", "anonymous", defaultRepository, desktopConfig, desktopMediator);
                                        if (Logger.isDebugLogged() && desktopMediator.getErrors() != null && !desktopMediator.getErrors().isEmpty())
                                        {
                                            Logger.logDebug(GetDesktopAction.class, methodName, request, "Plugin repository " + defaultRepository.getObjectId()
                                                    + " anonymous login attempt failed: " + desktopMediator.getErrors().toString());
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        Logger.logDebug(GetDesktopAction.class, methodName, request, "Plugin repository " + defaultRepository.getObjectId()
                                                        + " anonymous login attempt failed: " + e.getMessage());
                                    }
                                    desktopMediator.getErrors().clear();
                                }
							}
							catch (Exception exc)
							{ 
								// Only a warning is logged, so the desktop still loads without
								// this repository.
								Logger.logWarning(
							        GetDesktopAction.class, 
							        methodName,
							        request,
							        "Attempted anonymous authentication with repository " + defaultRepository.getObjectId() + ", which failed with the following error: " + exc.getMessage());
							}
				            // Cleared for every outcome of the anonymous attempt.
				            desktopMediator.getErrors().clear();
						}
					}
				}


				// The other repositories and the client time zone are handled only when the
				// default repository ended up connected.
				if (Util.isRepositoryConnected(session, defaultRepository.getType(), defaultRepository.getObjectId()))
				{
		            // store the user id of the desktop session
		    		String sessionUser = Util.getDesktopUserId(request);
		    		// When the desktop user id is known, it replaces the container user id stored
		    		// earlier.
		    		if (sessionUser != null)
		    		{
		    			session.setAttribute("session_userid", sessionUser);
		    		}
		    		
		    		// autologon all other repositories (other than default) as well
		    		Iterator<RepositoryConfig> iter = desktopConfig.getRepositoryList().iterator();
		    		while (iter.hasNext()) {
		    			RepositoryConfig repositoryConfig = iter.next();
		    			if (Util.isRepositoryConnected(session, repositoryConfig.getType(), repositoryConfig.getObjectId()))
		    				continue;
		    			// As for the default repository, p8 logon needs a Subject and an EJB
		    			// connection type.
		    			if (repositoryConfig.getType().equals("p8")) {
							if(subject != null && P8LogonAction.getConnectionType(repositoryConfig.getServerName()).equals(P8LogonAction.EJB_CONNECTION_TYPE))
							{
								try
								{
						            P8LogonAction logonAction = new P8LogonAction();
						            logonAction.createP8Connection(request, response, desktopMediator, user, null, ContainerLogonAction.NAVIGATOR_STANZA, repositoryConfig, subject);
								}
					            catch (Exception exc) {
					            	// no retry
					            }
					            // Each attempt clears errors so that one failed repository does
					            // not mark the whole desktop as failed.
					            desktopMediator.getErrors().clear();
							}
		    			} else {
		    				// In this loop cm, od and box are matched case-insensitively, unlike
		    				// the default-repository checks above.
		    				if (repositoryConfig.getType().equalsIgnoreCase("cm"))
		    				{
					    		if(subject != null && repositoryConfig.getUseSSO())
					    		{
									try
									{
									    CMLogonAction cmLogonAction = new CMLogonAction();
									    cmLogonAction.initialize(servletContext, servletConfig, MessageResources.getGlobalMessageResources(request), null);
									    cmLogonAction.createCMConnection(request, response, user, null, desktopMediator, repositoryConfig.getObjectId());
									}
									catch (Exception exc) {
										// no retry
									}
									desktopMediator.getErrors().clear();
					    		}
		    				}
		    				else if (repositoryConfig.getType().equalsIgnoreCase("od"))
		    				{
		    					// As for the default repository, od SSO logon does not require a
		    					// Subject.
		    					if(repositoryConfig.getUseSSO())
		    					{
		    						try
		    						{
		    							ODLogonAction odLogonAction = new ODLogonAction();
		    							odLogonAction.initialize(servletContext, servletConfig, MessageResources.getGlobalMessageResources(request), null);
		    							odLogonAction.createODConnection(request, response, user, null, repositoryConfig, desktopMediator);
		    						}
		    						catch(Exception exc){
		    							// no retry
		    						}
		    						desktopMediator.getErrors().clear();
		    					}
		    				}
		    				else if (repositoryConfig.getType().equalsIgnoreCase("box"))
		    				{
		    					try
		    					{
		    						// Box is initialized with no SSO flag check and no mediator,
		    						// so its failures leave no error to clear.
		    						BoxContentUtil.initializeBoxConnection(request, repositoryConfig.getObjectId());
		    					}
		    					catch (Exception exc)
		    					{
		    						// no retry
		    					}
		    				}
                            else if (!repositoryConfig.getType().equals("cmis"))
                            {
                                // Remaining plugin repository types; cmis repositories are never
                                // auto-logged-on in this loop.
                                if (repositoryConfig.getUseSSO())
                                {
                                    try
                                    {
	                                    PluginRepositoryUtil.logon(request, response, user, null, repositoryConfig, desktopConfig, desktopMediator);
	                                    if (Logger.isDebugLogged() && desktopMediator.getErrors() != null && !desktopMediator.getErrors().isEmpty())
	                                    {
                                            Logger.logDebug(GetDesktopAction.class, methodName, request, "Plugin repository " + repositoryConfig.getObjectId()
                                                   + " SSO login attempt failed: " + desktopMediator.getErrors().toString());
	                                    }
                                    }
                                    catch (Exception e)
                                    {
                                        Logger.logDebug(GetDesktopAction.class, methodName, request, "Plugin repository " + repositoryConfig.getObjectId()
                                                        + " SSO login attempt failed: " + e.getMessage());
                                    }
                                    // Cleared whether the plugin logon succeeded or not.
                                    desktopMediator.getErrors().clear();
                                }
                            }
		    			}
		    		}
		
	                // get client time zone
	                ClientTimeZoneUtil.setClientTimeZone(request, desktopConfig, true);
				}
			}
		}
		
		// indicate user/password didn't get through container logon
		if(attemptedContainerLoginFailed)
			desktopMediator.addError("error.bad.userid.password");
		
		// return false if there was some sort of error
		return desktopMediator.getErrors() == null || desktopMediator.getErrors().isEmpty();
    }

    /**
     * Create the desktop mediator.
     * @param request The HttpServletRequest.
     * @return The mediator.
     */
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        // Log label for the debug-only error logging in this method.
        final String methodName = "createMediator";
        
        String useLastCacheP = request.getParameter("useLastCache");
        boolean useLastCache = false;
        if (useLastCacheP != null)
        {
            // Boolean.valueOf gives true only for "true" in any letter case; any other value
            // leaves caching off.
            useLastCache = Boolean.valueOf(useLastCacheP).booleanValue();
        }
        // setup mediator to be returned
        ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
        // The same defaults as executeBaseAction are applied below, so the cache key names the
        // same desktop.
        String appName = request.getParameter("application");
        String desktopName = request.getParameter("desktop");
        ApplicationConfig appConfig = null;
        
        // guess at name of this desktop, so we can save as section of mediator
        try
        {
            if (appName == null || appName.length() == 0)
            {
                appName = "navigator";
            }
            appConfig = configInterface.getApplicationConfig(appName);
            if (desktopName == null || desktopName.length() == 0)
            {
                desktopName = configInterface.getDefaultDesktopName(request);
            }
        }
        catch (Exception exc) {
        	// Lookup failures are logged only when debug logging is on; the mediator is still
        	// built with whatever names were resolved.
        	if (Logger.isDebugLogged()) {
        		Logger.logError(this, methodName, request, exc);
        	}
        }
        // For example, no application parameter and desktop "sales" give
        // "ICN.desktopMediator.navigator.sales"; if the default-name lookup failed, the desktop
        // part becomes "null".
        String desktopCacheKey = "ICN.desktopMediator." + appName + "." + desktopName;
        // Locale and message resources come from the request; the useLastCache flag and cache key
        // decide whether a cached copy can be reused.
        DesktopMediator mediator = new DesktopMediator(
            request,
            this.getResources(request),
            request.getLocale(),
            useLastCache,
            desktopCacheKey);
        
        // When caching, the application and desktop configuration are set up front so a cached
        // mediator can be reloaded.
        if (useLastCache)
        {
            // if caching this mediator allow reloads
            
            try
            {
                mediator.setApplicationConfig(appConfig);
                
                // Failures here are also logged only in debug mode, leaving the mediator without
                // desktop settings.
                DesktopConfig desktopConfig = configInterface.getDesktopConfig(appName, desktopName);
                mediator.setDesktop(desktopConfig);
                mediator.setDesktopName(desktopName);
            }
            catch (Exception exc) {
            	if (Logger.isDebugLogged()) {
            		Logger.logError(this, methodName, request, exc);
            	}
            }
        }
        
        // Also published as the "mediator" request attribute.
        request.setAttribute("mediator", mediator);
        return mediator;
    }

	//
	// Do not validate. GetDesktopAction must run prior to logon.
	//
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName)
    {
        // nothing to log
    }

    /**
     * Reads task manager roles using the userid and password request parameters, either of which
     * may be null; only a non-null result is set, and any Throwable is swallowed so that the
     * desktop build goes on.
     */
    private static void setTaskManagerRolesOnExistingLogin(HttpServletRequest request, DesktopMediator desktopMediator)
    {
        // an existing login may only need the TaskManager roles set on the mediator
        try
        {
	        JSONObject taskManagerRoles = TaskManagerUtil.getTaskManagerRoles(request, request.getParameter("userid"), request.getParameter("password"));
	        if (taskManagerRoles != null)
	        {
	        	desktopMediator.setTaskManagerRoles(taskManagerRoles);
	        }
        }
        catch (Throwable t)
        {
        	// nothing to do - just continue
        }
    }
}
