package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.od.ODConnection;
import com.ibm.edms.od.ODConfig;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODServer;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.ibm.ecm.jaxrs.util.MessageResources;

public abstract class ODBaseAction extends BaseAction {
	// Purpose:
	//
	// This class provides the basic character to all action classes deriving from
	// this inheritance tree.  Before any derived action class will run, the
	// connection for the repository is looked up in the session and stored in the
	// request as the attribute "od_server".

	int maxCabinets = Integer.MAX_VALUE;
	int maxFolders = Integer.MAX_VALUE;
	boolean showFieldHoverHelp = false;
	boolean initialized = false;

	@Override
	public void executeBaseAction( HttpServletRequest request, HttpServletResponse response )
	throws Exception {
		String mn = "execute";
		Logger.logEntry(this, mn, request);
		try {
			preUserExit(request);
	
			// Attempt to obtain an existing connection from the session.
			ODServer connection = null;
	
			// These actions run without looking up a stored connection, so the expiry checks and
			// the od_server attribute are skipped for them.
			if ( getActionPath().endsWith("/logon") ||
					getActionPath().endsWith("/changePassword") ||
					getActionPath().endsWith("/logoff") ||
					getActionPath().endsWith("/getProfile") ) {
				// Do not try to get the connection.
			} else {
				connection = getConnection( request );
				if ( connection == null ) {
					RepositoryConfig repoCfg =
						GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
	
					// With SSO, a logon is attempted. Any exception is logged, and the request
					// continues to the check below.
					if ( ( repoCfg != null ) && ( repoCfg.getUseSSO() ) ) {
						// If the logon action mediator class cannot be instantiated, the catch
						// gets triggered.  This code will exit normally in that case.
						try {
							com.ibm.ecm.mediator.od.ODLogonMediator logonMediator =
								new com.ibm.ecm.mediator.od.ODLogonMediator(
										request, getResources(request), request.getLocale() );
	
							com.ibm.ecm.struts.actions.od.ODLogonAction odLogonAction =
								new com.ibm.ecm.struts.actions.od.ODLogonAction();
	
							odLogonAction.initialize( getServletContext(), getServletConfig(),
									MessageResources.getGlobalMessageResources(request), null );
	
							odLogonAction.createODConnection(
								request, response, null, null, repoCfg, logonMediator );
							connection = getConnection( request );
						} catch (Exception e ) {
							Logger.logError( this, mn, request, e );
						}
					}
				}
	
				if ( connection == null ) {
					Logger.logError( this, mn, request, "The connection object was not found!" );
					BaseMediator mediator =
						new BaseMediator( request, getResources(request), request.getLocale() );
	
					mediator.addError("error.repository.connection.expired");
	
					// A getDocument request gets a plain error response unless alt_output asks for
					// JSON or ErrorsAsJSON.
					if ( getActionPath().endsWith("/getDocument") ) {
						String altOutput = request.getParameter("alt_output");
						if ( (altOutput == null) ||
								!( altOutput.equalsIgnoreCase("JSON") ||
										altOutput.equalsIgnoreCase("ErrorsAsJSON") ) ) {
							mediator.sendErrorResponse( response );
							return;
						}
					}
					request.setAttribute("mediator", mediator);
					writeJSONMediator(request, response);
					return;
				}
	
				// Subclasses read the connection for this request from this attribute.
				request.setAttribute( "od_server", connection );
	
				// An export with alt_output=JSON replies with a success message only;
				// executeAction is never run.
				if ( getActionPath().endsWith( "/export" ) ) {
					String altOutput = request.getParameter( "alt_output" );
					if ( ( altOutput != null ) && altOutput.equalsIgnoreCase( "JSON" ) ) {
						BaseMediator mediator = new BaseMediator( request, getResources(
								request ), request.getLocale() );
						mediator.addMessage( "properties.download.successful" );
						request.setAttribute( "mediator", mediator );
						writeJSONMediator( request, response );
						return;
					}
				}
			}

			// The config is read once per instance. Later requests keep the values loaded by the
			// first request, whichever repository it used.
			if ( !initialized ) {
	            initConfigInfo( request );
	            initialized = true;
	        }

			executeAction( request, response );

			postUserExit(request);
		} catch ( Exception e ) {
			Logger.logError( this, mn, request, e );
			throw e;
		}
		Logger.logExit(this, mn, request);
	}



	// Refer to the method explanation located in BaseAction for more details
	// about the purpose of this method.
	protected abstract void executeAction( HttpServletRequest request, HttpServletResponse response )
			throws Exception;

	/**
	 * Called before executeAction()
	 */
	protected void preUserExit(HttpServletRequest request) {
	}

	/**
	 * Called after executeAction()
	 */
	protected void postUserExit(HttpServletRequest request) {
	}



	/**
	 * Looks up the connection in the session table "od_servers", keyed by repositoryId. Returns
	 * null when there is no session, no table, no entry, or a failed SSO re-logon. Only SSO
	 * connections that are not connected get a logon attempt; others are returned as they are.
	 */
	public static ODServer getConnection( HttpServletRequest request, String repositoryId ) {
		final String mn = "getConnection";
		HttpSession session = request.getSession( false );
		ODServer connection = null;
		ODConnection odCon = null;


		if ( session != null ) {
			Logger.logDebug( ODBaseAction.class, mn, request, "repositoryId: " + repositoryId );

			Hashtable connection_list = (Hashtable) session.getAttribute( "od_servers" );

			if ( connection_list != null ) {
				odCon = (ODConnection) connection_list.get( repositoryId );
			}


			if ( odCon != null ) {
				connection = odCon.getODServer();

					// if there is a connection, make sure it is valid
	                if (!odCon.isConnected() && odCon.isSso()) {
	                	try {
	                		connection = odCon.getODServer();
	                		if (connection!=null)
	                			connection.logon();
	                	} catch (Exception e) {
	                		Logger.logError(ODBaseAction.class, mn, request, e);
	                		connection = null;
	                	}
	                }
            }
		}


		return connection;
	}

	/**
	 * Retrieve the config for the repository specified by the repositoryId
	 * @param request
	 * @param repositoryId
	 * @return {@link ODConfig}
	 */
	public static ODConfig getConfig( HttpServletRequest request, String repositoryId ) {
		final String mn = "getConfig";
		ODConfig config = null;

		HttpSession session = request.getSession(false);
		
		if (session!=null) {
			Logger.logDebug( ODBaseAction.class, mn, request, "repositoryId: " + repositoryId );

			// Both a missing session table and an unknown repositoryId give null.
			Hashtable config_list = getConfigList(request);

			if ( config_list != null ) {
				config = (ODConfig) config_list.get( repositoryId );
			}

		}
		return config;
	}

	/**
	 * Set the config for the repository specified by the repositoryId
	 *
	 * @param request
	 * @param repositoryId
	 * @param config
	 * {@link ODConfig}
	 */
	public static void setConfig( HttpServletRequest request, String repositoryId, ODConfig config ) {
		final String mn = "setConfig";

		HttpSession session =  request.getSession(false);

		// Does nothing without a session; this method never creates one.
		if (session!=null) {
			Logger.logDebug( ODBaseAction.class, mn, request, "repositoryId: " + repositoryId );
			Hashtable connectionList = getConfigList(request);

			if ( connectionList == null ) {
				connectionList = new Hashtable( 1 );
			}

			connectionList.put( repositoryId, config );

			session.setAttribute("od_configs", connectionList);
		}
	}

	/**
	 * Gets config table from session
	 */
	public static Hashtable getConfigList( HttpServletRequest request ){
		// When the session has no "od_configs", a new empty table is returned but not stored in
		// the session; setConfig stores it on its first put. Returns null when there is no
		// session.
		HttpSession	session = request.getSession(false);

		if (session!=null) {
			Object configListObject = session.getAttribute("od_configs");
			if (configListObject==null)
				configListObject = new Hashtable(1);

			return (Hashtable)configListObject;
		}

		return null;
	}

	public static ODServer getConnection( HttpServletRequest request ) {
		final String mn = "getConnection";
		Logger.logEntry(ODBaseAction.class, mn, request);

		ODServer connection = null;

		String repositoryId = request.getParameter("repositoryId");
		connection = getConnection( request, repositoryId );

		Logger.logExit(ODBaseAction.class, mn, request);
		return connection;
	}

	/**
	 * Removes the connection that is stored for repositoryId in the HttpSession. Leaves the other
	 * repositories untouched.
	 *
	 * @param request
	 */
	public static void removeConnection( HttpServletRequest request ) {
		String repositoryId = request.getParameter("repositoryId");
		// getSession(true) creates a session if none exists, even though there is then nothing to
		// remove.
		Hashtable connection_list = (Hashtable) ((Hashtable) request.getSession( true ).getAttribute("od_servers"));
		if ( connection_list != null )
			connection_list.remove( repositoryId );
	}

	public static void setConnection( HttpServletRequest request,
			ODConnection connection, String repositoryId ) {
		final String mn = "setConnection";
		Logger.logEntry( ODBaseAction.class, mn, request );

		Hashtable connection_list = (Hashtable) ((Hashtable) request.getSession( true ).getAttribute("od_servers"));

		// After the table is created, the recursive call takes the else branch, so it recurses
		// only once.
		if ( connection_list == null ) {
			createConnectionList( request );
			setConnection( request, connection, repositoryId );
		}
		else {
			// A null repositoryId falls back to the request parameter of the same name.
			if (repositoryId == null)
				repositoryId = request.getParameter("repositoryId");

			Logger.logDebug( ODBaseAction.class, mn, request, "repositoryId: " + repositoryId );

			connection_list.put( repositoryId, connection );
		}

		// Requires a non-null connection.
		request.setAttribute("userid", connection.getUserId());

		Logger.logExit(ODBaseAction.class, mn, request);
		return;
	}

	protected ODFolder openFolder( HttpServletRequest request, ODServer server, String folder_name )
	throws ODException, Exception {

		final String mn = "openFolder";
		Logger.logDebug( this, mn, request, "parms => " +
				"repositoryId: " + server.getServerName() + " , " +
				"folderName: " + folder_name);

		ODFolder fd = null;

		Logger.logDebug(this, mn, request, "attempting to openFolder");
		fd = server.openFolder(folder_name);

		return fd;
	}

	/**
	 * Creates an empty Hashtable and places it on the HttpSession.
	 *
	 * @param request
	 */
	public static void createConnectionList( HttpServletRequest request ) {
		// Replaces any existing table, dropping the connections stored in it.
		Hashtable connections = new Hashtable();
		request.getSession( true ).setAttribute( "od_servers", connections );
	}


	protected String getODWEKVersion(){
		final String VERSION_CONSTANT = "version";
		try {
			Class od = Class.forName("com.ibm.edms.od.ODVersion");
			Field fields[] = od.getDeclaredFields();
			String returnVersion = "7.1.2.9"; //$NON-NLS-1$
			for (int n = 0; n < fields.length; n++) {
				if (VERSION_CONSTANT.equals(fields[n].getName())) {
		            returnVersion = (String) fields[n].get(fields[n].getName());
				}
			}
			return returnVersion;
		} catch (IllegalAccessException e) {
			// If there is a problem getting the version, assume an older release.
			return "7.1.2.9"; //$NON-NLS-1$
		} catch (SecurityException e) {
			// If there is a problem getting the version, assume an older release.
			return "7.1.2.9"; //$NON-NLS-1$
		} catch (ClassNotFoundException e) {
			// If there is a problem getting the version, assume an older release.
			return "7.1.2.9"; //$NON-NLS-1$
		}
	}

	public void initConfigInfo( HttpServletRequest request ) throws Exception {
		final String mn = "initConfigInfo";

		ConfigInterface cfgInterface = GlobalConfigHelper.getConfigInterface( request );
		DesktopConfig desktopCfg = cfgInterface.getDesktopConfig( request );
		RepositoryConfig repoCfg = cfgInterface.getRepositoryConfig( request );

		// When a repository config exists, a desktop config is also required, since its hover-help
		// flag is read here.
		if ( repoCfg != null ) {
			this.setMaxCabinets( repoCfg.getMaxCabinets() );
			Logger.logDebug( this, mn, request, "maxCabinets = " +
					this.getMaxCabinets() );
			this.setShowFieldHoverHelp( desktopCfg.isShowFieldHoverHelp() );

			Logger.logDebug(this, mn, request, "showFieldHoverHelp = " +
					this.getShowFieldHoverHelp() );
		}
	}

	public int getMaxCabinets() {
		return maxCabinets;
	}

	public void setMaxCabinets( int maxCabinets ) {
		this.maxCabinets = maxCabinets;
	}

	public int getMaxFolders() {
		return maxFolders;
	}

	public void setMaxFolders( int maxFolders ) {
		this.maxFolders = maxFolders;
	}

	public boolean getShowFieldHoverHelp() {
		return showFieldHoverHelp;
	}

	public void setShowFieldHoverHelp( boolean showFieldHoverHelp ) {
		this.showFieldHoverHelp = showFieldHoverHelp;
	}
}
