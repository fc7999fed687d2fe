/*
 * Changes a user's OnDemand password and leaves the user logged on with a stored connection.
 * executeAction reuses the connection already held for the request when its user id and password
 * match the submitted ones. Otherwise it builds a new server object from the repository's login
 * configuration and the global settings. It logs on with the old password, changes the password,
 * then logs off and on again before replacing the session and storing the connection. An expired
 * old password is handled instead by a logon that sets the new one directly.
 */
package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.ODLoginConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODLogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.od.ODConnection;
import com.ibm.ecm.util.od.ODUtil;
import com.ibm.edms.od.ODConfig;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODServer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ODChangePasswordAction extends ODLogonAction
{

	/**
	 * constructor for the ODChangePasswordAction class
	 */
	public ODChangePasswordAction()
	{
		super();
	}

	/**
	 * Writes the user id, repository id and desktop parameters at info level so a failure can be
	 * traced; both catch blocks of executeAction call it before reporting the error.
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object instance, String method)
	{

		String userid = request.getParameter("userid"); //$NON-NLS-1$
		Logger.logInfo(this, method, request, "userid = " //$NON-NLS-1$
				+ userid);
		String displayName = request.getParameter("repositoryId");
		Logger
				.logInfo(this, method, request, "repositoryId = " + displayName); //$NON-NLS-1$
		String desktopName = request.getParameter("desktop");
		Logger.logInfo(this, method, request,
				"desktopName = " + desktopName); //$NON-NLS-1$   
	}

	/**
	 * Changes the password of the user on the OnDemand server and stores the
	 * resulting connection.
	 */
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		final String sMethodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, sMethodName, request);

		// retrieve parameters from the request
		String userid = request.getParameter("userid"); //$NON-NLS-1$
		Logger.logDebug(this, sMethodName, request, "userid = " + userid); //$NON-NLS-1$

		String password = request.getParameter("password"); //$NON-NLS-1$

		String newPassword = request.getParameter("new_password"); //$NON-NLS-1$

		String repositoryId = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logDebug(this, sMethodName, request, "repositoryId = "
				+ repositoryId);
		String desktopName = request.getParameter("desktop"); //$NON-NLS-1$
		Logger.logDebug(this, sMethodName, request, "desktopName = "
				+ desktopName);

		// Reads the same parameter as repositoryId a second time; this copy is only logged.
		String repoId = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger
				.logDebug(this, sMethodName, request, "repoId = " + repoId);
		// we assign a dummy object to the synch object because
		// we can't synchronize on null.
		Object synchObject = new Object();

		ODLogonMediator logonMediator = (ODLogonMediator) getMediator(request);

		// Set only when the mediator has no current repository yet; a value it already holds is
		// kept even if this request names another.
		if (logonMediator.getCurrentRepositoryId() == null)
		{ // On first time set it to the value from the request

			logonMediator.setCurrentRepositoryId(repositoryId);
		}

		try
		{
			Logger.logDebug(this, sMethodName, request, "repositoryId = "
					+ repositoryId); //$NON-NLS-1$
			if (repositoryId != null)
			{
				// get the existing connection, if any
				ODServer server = null;
				// Any failure fetching the existing connection is treated like having none, so a
				// new server object is built below.
				try
				{
					server = getConnection(request);
				}
				catch (Exception e)
				{
					server = null;
				}

				// Locking on the existing server makes other requests that use the same connection
				// wait; without one, a fresh object is locked, which no other thread shares.
				synchObject = (server == null) ? new Object() : server;
				synchronized (synchObject)
				{
					// get the configuration for the specified repository
					String serverIP = null;
					// Stays "0" when no repository configuration is found, so parseInt below
					// yields port 0. A non-numeric configured port makes parseInt throw
					// NumberFormatException, which the generic catch logs and rethrows.
					String serverPort = "0"; //$NON-NLS-1$

					ConfigInterface configInterface = GlobalConfigHelper
							.getConfigInterface(request);
					RepositoryConfig repositoryConfig = configInterface
							.getRepositoryConfig(request);
					if (repositoryConfig != null)
					{
						// Get the server name and port number
						serverIP = repositoryConfig.getServerName();
						serverPort = repositoryConfig.getPortNumber();
					}
					Logger.logInfo(this, sMethodName, request, "The port for server '" //$NON-NLS-1$
							+ serverIP + "' is " + serverPort); //$NON-NLS-1$

					int iServerPort = Integer.parseInt(serverPort);

					request.setAttribute("userid", userid);
					request.setAttribute("repositoryId", repositoryId);
					boolean newServer = false;

					// The held connection is reused only when both its user id and its password
					// equal the submitted ones; a connection logged on as one user is never reused
					// for another.
					if ((server == null)
							|| (!userid.equals(server.getUserId()))
							|| (!password.equals(server.getPassword())))
					{
						// build the login configuration for the repository
						ODLoginConfig odLoginConfig = configInterface
								.getODLoginConfig("navigator", //$NON-NLS-1$
										repositoryId);
						ApplicationConfig applicationConfig = configInterface
								.getApplicationConfig(request);
						SettingsConfig settingConfig = configInterface
								.getSettingsConfig(applicationConfig
										.getObjectId());
						// Each non-empty global OnDemand setting overrides the matching value in
						// the login configuration; a null or empty setting leaves the
						// configuration's own value.
						String propertyValue = settingConfig.getODLanguage();
						if (propertyValue != null && propertyValue.length() > 0)
						{
							odLoginConfig.setLanguage(propertyValue);
						}
						propertyValue = settingConfig.getODTempdir();
						if (propertyValue != null && propertyValue.length() > 0)
						{
							odLoginConfig.setTempDir(propertyValue);
						}
						propertyValue = settingConfig.getODTracelevelString();
						if (propertyValue != null && propertyValue.length() > 0)
						{
							odLoginConfig.setStrTraceLevel(propertyValue);
						}
						propertyValue = settingConfig.getODTracedir();
						if (propertyValue != null && propertyValue.length() > 0)
						{
							odLoginConfig.setTraceDir(propertyValue);
						}
						propertyValue = settingConfig
								.getODMaxTraceFilesizeString();
						if (propertyValue != null && propertyValue.length() > 0)
						{
							odLoginConfig.setStrMaxTraceFilesize(propertyValue);
						}
						propertyValue = settingConfig
								.getODAfp2pdfInstalldir();
						if (propertyValue != null && propertyValue.length() > 0)
						{
							odLoginConfig.setAfp2PdfInstallDir(propertyValue);
						}
						propertyValue = settingConfig.getCustomProperties();
						if (propertyValue != null && propertyValue.length() > 0)
						{
							odLoginConfig.setGlobalCustomProperties(propertyValue);
						}
						// SSL use and keyring files come from the repository configuration and are
						// copied only when one was found.
						if (repositoryConfig != null)
						{
							String useSSL = repositoryConfig.getODSSL();
							Logger.logDebug(this, sMethodName, request, "useSSL = " + useSSL);
							String sslKeyringDB = repositoryConfig.getODKeyringDBFile();
							Logger.logDebug(this, sMethodName, request, "keyringDBFile = "
									+ sslKeyringDB);
							String sslKeyringStash = repositoryConfig
									.getODKeyringStashFile();
							Logger.logDebug(this, sMethodName, request, "keyringStashFile = "
									+ sslKeyringStash);
							odLoginConfig.setOdSSL(useSSL);
							odLoginConfig.setOdKeyringDBFile(sslKeyringDB);
							odLoginConfig.setOdKeyringStashFile(sslKeyringStash);
						}
						ODConfig odConfig = odLoginConfig.getODConfig(request);

						server = new ODServer(odConfig);
						// Records that this request created the server object, which decides the
						// cleanup when changePassword fails below.
						newServer = true;
					}

					// set the url for the applet callbacks
					server.initialize(response.encodeURL("../appletCallback/" //$NON-NLS-1$
							+ repositoryId));

					// Set the OD language before logon
					ODUtil.setODLanguage(server, request);

					// Credentials, host and port are set on every path, including a reused server,
					// so the logons below use the submitted user, the old password and the
					// configured address.
					server.setUserId(userid);
					server.setPassword(password);
					server.setServerName(serverIP);
					server.setPort(iServerPort);
					server.setConnectType('T');

					// then connect to the server
					Logger.logInfo(this, sMethodName, request,
							"Invoking server.logon()."); //$NON-NLS-1$
					// Set when the expired-password logon has already stored the new password, so
					// the changePassword call below is skipped.
					boolean errorPath = false;
					try
					{
						// try to logon - pull any error if password is expired
						server.logon();
						Logger.logDebug(this, sMethodName, request,
								"logged into server - password must not be expired");
					}
					catch (ODException ode)
					{
						// 2061: password expired - log on with the new password
						if ((ode != null)
								&& ((ode.getErrorId() & 0x0000FFFF) == 2061))
						{
							Logger.logInfo(this, sMethodName, request,
									"password is expired");
							// The four-argument logon supplies the new password along with the old
							// one. The mask keeps only the low 16 bits of the error id, so 0x1080D
							// becomes 0x080D, which is 2061. Any other ODException is rethrown to
							// the outer handler.
							server.logon(serverIP, userid, password, newPassword);
							Logger.logInfo(this, sMethodName, request,
									"password is now changed");
							errorPath = true;
						}
						else
						{
							throw ode;
						}
					}

					if (!errorPath)
					{
						try
						{
							// Reached only when the old password was accepted, so the change runs
							// on a logged-on session.
							server.changePassword(newPassword);
						}
						catch (Exception ex)
						{
							if (newServer)
							{
								try
								{
									// Only a server created by this request is logged off, before
									// the failure is rethrown; a reused connection is left as it
									// was.
									server.logoff();
								}
								catch (Exception e)
								{
									Logger.logDebug(this, sMethodName, request, e.getLocalizedMessage());
								}
							}
							throw ex;
						}
						Logger.logDebug(this, sMethodName, request,
								"password is now changed");

					}
					try
					{
						Logger.logDebug(this, sMethodName, request, "Server logging OFF");
						// Logs off and back on after the change. A failure here is only logged at
						// debug level, so the success message is still added.
						server.logoff();
						Logger.logDebug(this, sMethodName, request, "Server logging ON");
						server.logon();
						Logger.logDebug(this, sMethodName, request, "Server log ON COMPLETED");
					}
					catch (Exception ode)
					{
						Logger.logDebug(this, sMethodName, request, ode.getLocalizedMessage());
					}

					synchObject = server;

					ODConnection odConnection = new ODConnection(server);

					// change to a new session
					Util.replaceSession(request);

					// and store the new connection
					storeNewConnection(request, odConnection, null);

				}

				Logger.logDebug(this, sMethodName, request,
						"No action errors returned."); //$NON-NLS-1$

				Logger.logDebug(this, sMethodName, request,
						"The server object is connected");

				// The success message carries the user id and reaches the client through
				// writeJSONMediator at the end.
				logonMediator.addMessage("changepassword.successful", userid);

			} // VALID repositoryID
			else
			{
				logonMediator.addError("error.parm.null", "repositoryId");
			}

		} catch (ODException ode) {

			// ODExceptions become mediator errors rather than propagating, so control continues to
			// writeJSONMediator and the client receives the error as JSON. Ids 2061 and 2107 get
			// their own messages; any other id is reported with the server's message and its
			// masked id.
			logFDC(request, response, null, sMethodName);

			if ((ode != null)
					&& ((ode.getErrorId() & 0x0000FFFF) == 2061)) {
				logonMediator.addError("error.password.expired");
			}
			else if ((ode != null)
					&& ((ode.getErrorId() & 0x0000FFFF) == 2107)) {
				logonMediator.addError("error.bad.userid.password");
			}
			else
			{
				logonMediator.addError("error.exception.ondemand", ode
						.getErrorMsg(), new Integer(ode.getErrorId() & 0x0000FFFF));
			}

		} catch (Exception e) {

			// Any other exception is rethrown after logging, so writeJSONMediator is not reached
			// on this path.
			logFDC(request, response, null, sMethodName);

			// This is generic error case.  It catches all uncaught exceptions.
			Logger.logError(this, sMethodName, request, e);

			throw e;
		} // try
		Logger.logExit(this, sMethodName, request);
		writeJSONMediator(request, response);
	} // executeAction

	/**
	 * Checks userid, password, repositoryId and new_password independently, so every missing one
	 * is reported in one response. A value of only whitespace counts as missing because it is
	 * trimmed before the length test. Returns false when the request's error flag is set, whether
	 * by these checks or earlier.
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response)
	{

		boolean validRequest = true;
		final String sMethodName = "validateRequest"; //$NON-NLS-1$
		Logger.logEntry(this, sMethodName, request);

		ODLogonMediator logonMediator = (ODLogonMediator) getMediator(request);
		// get parameters from request
		String userid = request.getParameter("userid"); //$NON-NLS-1$
		Logger.logDebug(this, sMethodName, request, "userid = " + userid); //$NON-NLS-1$

		String password = request.getParameter("password"); //$NON-NLS-1$
		String newPassword = request.getParameter("new_password"); //$NON-NLS-1$

		String repositoryId = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger
				.logDebug(this, sMethodName, request, "repositoryId = " + repositoryId); //$NON-NLS-1$

		// check that the userid was supplied
		if ((userid == null) || (userid.trim().length() < 1))
		{
			Logger.logDebug(this, sMethodName, request, "userid was not found"); //$NON-NLS-1$
			logonMediator.addError("error.parm.null", "userid");
			setRequestHasErrors(request, true);
		} // VALID userId

		// check that the password was supplied
		if ((password == null) || (password.trim().length() < 1))
		{
			Logger.logDebug(this, sMethodName, request,
					"password was not found"); //$NON-NLS-1$
			logonMediator.addError("error.parm.null", "password");
			setRequestHasErrors(request, true);
		} // VALID password

		// check that the repositoryId was supplied
		if ((repositoryId == null) || (repositoryId.trim().length() < 1))
		{
			Logger.logDebug(this, sMethodName, request,
					"server name was not found"); //$NON-NLS-1$

			logonMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		} // VALID repositoryId
		// check that the newpassword was supplied
				if ((newPassword == null) || (newPassword.trim().length() < 1))
				{
					Logger.logDebug(this, sMethodName, request,
							"new password was not found"); //$NON-NLS-1$
					logonMediator.addError("error.parm.null", "new_password");
					setRequestHasErrors(request, true);
				} // VALID new password
		if (getRequestHasErrors(request))
		{
			validRequest = false;
		}

		// if the request is valid then fall through and return a true response
		Logger.logExit(this, sMethodName, request);
		return validRequest;

	} // validateRequest	

	
	/**
	 * Builds the logon mediator with the request's resources and locale, flags it as a
	 * change-password request and stores it under the "mediator" request attribute.
	 */
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		ODLogonMediator logonMediator = new ODLogonMediator(request,
				getResources(request), request.getLocale());
		logonMediator.setChangePassword(true);
		request.setAttribute("mediator", logonMediator);

		return logonMediator;
	} // createMediator


}
