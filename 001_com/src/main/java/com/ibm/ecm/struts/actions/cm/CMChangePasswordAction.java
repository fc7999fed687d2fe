package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.Constants;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.authentication.LogonMediator;
import com.ibm.ecm.mediator.cm.CMLogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;
import com.ibm.mm.sdk.common.DKDatabaseLogonFailure;
import com.ibm.mm.sdk.common.DKDatastoreAccessError;
import com.ibm.mm.sdk.common.DKInvalidPasswordException;
import com.ibm.mm.sdk.common.DKLogonFailure;
import com.ibm.mm.sdk.common.DKServerNotAvailable;
import com.ibm.mm.sdk.common.DKUsageError;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class changes the password of a user on the datastore.
 * 
 * <p>
 * Implements business logic for:
 * <ul>
 * <li>Changing the password and storing the new connection into the session.
 * </ul>
 */
public class CMChangePasswordAction extends CMBaseAction implements Constants {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

	public static final String PRIV_ADD_ITEM = "privAddItem";
	public static final String PRIV_ADD_CONTENT = "privAddContent";
	
	/**
	 * This method changes the user's password through the CMConnection
	 * object. This method proceeds in the following steps:
	 * <ol>
	 * <li>Check that the repository exists and that the userid and passwords
	 * are not too long.</li>
	 * <li>Make a static call to CMConnection to change the password and to
	 * create a CMConnection object.</li>
	 * <li>Replace the session and store the returned
	 * {@link com.ibm.ecm.beans.cm.CMConnection CMConnection} in it.</li>
	 * <li>Add any errors or messages to the mediator and write it as JSON to
	 * the response.</li>
	 * </ol>
	 * 
	 * @param request
	 *            Represents the client http request
	 * @param response
	 *            Represents the server response to client
	 * @throws Exception
	 *             Thrown by underlying classes.
	 */
	@Override
	public void executeAction(final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";

		Logger.logEntry(this, methodName, request);
		
		getResources(request);
		
		CMConnection connection = null;
		final CMLogonMediator logonMediator = (CMLogonMediator) getMediator(request);

		final String userid = request.getParameter("userid");
		Logger.logDebug(this, methodName, request, "userid = " + userid);

		final String password = request.getParameter("password");
		final String newPassword = request.getParameter("new_password");

		final String displayName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "serverName = "
				+ displayName);

		final String desktopName = request.getParameter("desktop");
		Logger.logDebug(this, methodName, request, "desktopName = "
				+ desktopName);

		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
		
		// These checks run in order and only the first failure is reported. A null value passes
		// the length checks; 32 characters is allowed and 33 is rejected. A userid or old password
		// that is too long gets the same key as bad credentials. A new password that is too long
		// gets newPassword.invalid.
		if (repositoryConfig == null) {
			Logger.logDebug(this, methodName, request,
					"repository not found");
			logonMediator.addError("error.server.notfound");
		} else if (userid != null && userid.length() > 32) {
			Logger.logDebug(this, methodName, request,
					"Invalid userid -- too long");
			logonMediator.addError("error.bad.userid.password");
		} else if (password != null && password.length() > 32) {
			Logger.logDebug(this, methodName, request,
					"Invalid old password -- too long");
			logonMediator.addError("error.bad.userid.password");
		} else if (newPassword != null && newPassword.length() > 32) {
			Logger.logDebug(this, methodName, request,
					"Invalid new password -- too long");
			logonMediator.addError("newPassword.invalid");
		} else {
			try {
					
				final String connectString =
					getLanguageConnectString(request, repositoryConfig);
				
				// This one call changes the password and returns the connection that is stored in
				// the session afterwards.
				connection = CMConnection.changePassword(repositoryConfig.getServerName(), userid, password, newPassword, connectString);
				
				// The session is replaced first and the new connection is then stored, as the
				// method description states. The success message is added only after both steps
				// succeed.
				Util.replaceSession(request);
				storeNewConnection(request, connection);
				logonMediator.addMessage("changepassword.successful", userid);
			} catch (DKInvalidPasswordException de) {
				Logger.logInfo(this, methodName, request,
						"Change password failed "
								+ " due to invalid old password");
				// An invalid old password and a bad userid or password share
				// error.bad.userid.password, so the response does not tell them apart.
				logonMediator.addError("error.bad.userid.password");
			} catch (DKDatabaseLogonFailure de) {
				Logger.logError(this, methodName, request,
						"Change password failed "
								+ "due to database login failure", de);
				logonMediator.addError("error.server.unavailable");
			} catch (DKLogonFailure de) {
				Logger.logInfo(this, methodName, request,
						"Change password failed "
								+ "due to bad userid or password");
				logonMediator.addError("error.bad.userid.password");
			} catch (DKServerNotAvailable de) {
				Logger.logError(this, methodName, request,
						"Change password failed "
								+ "due to server unavailable", de);
				logonMediator.addError("error.server.unavailable");
			} catch (DKDatastoreAccessError de) {
				// Error 7173 is reported as a locked user id, naming the server. Any other access
				// error returns its localized text and error id through error.fatal.
				if (de.getErrorId() == 7173) {
					String serverName = null;
					if (repositoryConfig != null) {
						serverName = repositoryConfig.getServerName();
					}
					Logger.logInfo(this, methodName, request,
							"Change password failed "
									+ "as user id is locked on server."
									+ serverName);
					logonMediator.addError("error.userid.locked", serverName);
				} else {
					Logger.logError(this, methodName, request, de);
					logonMediator.addError("error.fatal", de
							.getLocalizedMessage(), new Integer(de.getErrorId()));
				}
			} catch (DKUsageError de) {
				// Error 7175 is logged at info level without FDC data. Other usage errors also log
				// FDC data, but both paths send the same general message.
				if (de.getErrorId() == 7175) {
					Logger.logInfo(this, methodName, request,
							"Change password failed "
									+ "as this userid is also a system userid");
					logonMediator.addError("error.exception.general", de
							.getLocalizedMessage());
				} else {
					logFDC(request, response, null, methodName);
					Logger.logError(this, methodName, request, de);
					logonMediator.addError("error.exception.general", de
							.getLocalizedMessage());
				}
			} catch (Exception e) {
				// Unexpected failures log the FDC parameters before the general error is added.
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				logonMediator.addError("error.exception.general", e
						.getLocalizedMessage());
			}
		}
		// This is written on every path, including when a check above rejected the input, so the
		// client always gets a JSON answer.
		writeJSONMediator(request, response);

		
		Logger.logExit(this, methodName, request);
	}

	/**
	 * This method validates the input required to change the password. This
	 * method proceeds in the following steps:
	 * <ol>
	 * <li>Check that userid, password, repositoryId and new password are
	 * present.</li>
	 * <li>Place any validation failures in the mediator error collection.</li>
	 * </ol>
	 * 
	 * @param request
	 *            Represents the client http request
	 * @param response
	 *            Represents the server response to client
	 * @return boolean Returns true if validation passes, false if not.
	 */
	@Override
	protected boolean validateRequest(final HttpServletRequest request,
			final HttpServletResponse response) {
		final String methodName = "validateRequest";

		Logger.logEntry(this, methodName, request);
		final LogonMediator logonMediator = (LogonMediator) getMediator(request);
		
		getResources(request);

		String userid = request.getParameter("userid");
		Logger.logDebug(this, methodName, request, "userid = " + userid);

		String password = request.getParameter("password");
		String newPassword = request.getParameter("new_password");

		final String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "serverName = "
				+ serverName);

		// All four fields are checked and each missing one adds its own error, so the client sees
		// every missing field at once. Whitespace-only values count as missing.
		if (userid == null || userid.trim().length() < 1) {
			Logger.logDebug(this, methodName, request,
					"userid was not found");
			logonMediator.addError("error.parm.null", "userid");
			setRequestHasErrors(request, true);
		}
		if (password == null || password.trim().length() < 1) {
			Logger.logDebug(this, methodName, request,
					"password was not found");
			logonMediator.addError("error.parm.null", "password");
			setRequestHasErrors(request, true);
		}
		if (serverName == null || serverName.trim().length() < 1) {
			Logger.logDebug(this, methodName, request,
					"server name was not found");
			logonMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		if (newPassword == null || newPassword.trim().length() < 1) {
			Logger.logDebug(this, methodName, request,
					"new password was not found");
			logonMediator.addError("error.parm.null", "new_password");
			setRequestHasErrors(request, true);
		}
		if (getRequestHasErrors(request)) {
			Logger.logExit(this, methodName, request);
			return false;
		}

		Logger.logExit(this, methodName, request);

		return true;
	}

	/**
	 * This method stores the connection to the session.
	 * 
	 * <p>
	 * The connection is only stored if the action actually received a
	 * connected CMConnection from the static call to CMConnection.
	 * 
	 * @param request
	 *            Represents the client http request
	 * @param connection
	 *            CMConnection object containing connection information
	 */
	private void storeNewConnection(final HttpServletRequest request,
			final CMConnection connection) {
		final String methodName = "storeNewConnection";

		final String serverName = request.getParameter("repositoryId");
		request.getParameter("userid");
		// replace the old connection in the session with the new valid one
		if (connection != null && connection.isConnected()) {
			Logger.logDebug(this, methodName, request,
					"The connection object is connected");
			setConnection(request, connection, serverName);
		} else {
			Logger.logDebug(this, methodName, request,
					"There was not a valid connection created by the action bean");
		}
	}

	/**
	 * @param request
	 *            Represents the client http request
	 * @return BaseMediator returns an instance of the BaseMediator
	 */
	@Override
	protected BaseMediator createMediator(final HttpServletRequest request) {
		final LogonMediator logonMediator = new CMLogonMediator(request,
				getResources(request), request.getLocale());
		// The mediator is stored under the request attribute "mediator".
		request.setAttribute("mediator", logonMediator);
		return logonMediator;
	}

	/**
	 * Obtains the userid, server name and desktop name from the request and
	 * logs them for the FDC report.
	 * 
	 * @param request
	 *            Represents the client http request
	 * @param response
	 *            Represents the server response to client
	 * @param param
	 *            Not used
	 * @param methodName
	 *            The Method Name requesting this call
	 */
	@Override
	protected void logFDC(final HttpServletRequest request,
			final HttpServletResponse response, final Object param, final String methodName) {
		// Only the userid, server and desktop are logged. The old and new passwords are never
		// written to the log.
		String userid = request.getParameter("userid");
		Logger.logInfo(this, methodName, request, "userid = " + userid);

		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = "
				+ serverName);

		String desktopName = request.getParameter("desktop");
		Logger.logInfo(this, methodName, request, "desktopName = "
				+ desktopName);

	}

}
