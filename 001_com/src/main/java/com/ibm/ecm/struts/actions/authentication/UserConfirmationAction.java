package com.ibm.ecm.struts.actions.authentication;

import com.filenet.api.core.Connection;
import com.filenet.api.core.Factory;
import com.filenet.api.util.UserContext;
import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.Constants;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.jaxrs.action.ActionForm;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.authentication.ContainerLogonMediator;
import com.ibm.ecm.mediator.authentication.LogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.struts.actions.p8.P8LogonAction;
import com.ibm.ecm.util.J2EEServerUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.p8.ManagedUserHelper;
import com.ibm.ecm.util.p8.P8Exception;

import java.lang.reflect.Method;

import javax.security.auth.Subject;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Logs into the system using the container app server's security.
 */
public class UserConfirmationAction extends BaseAction {

	private static final String P8LogonClass = "com.ibm.ecm.struts.actions.p8.P8LogonAction";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.BaseAction#executeBaseAction(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeBaseAction";

		Subject subject;
		String appServerType = J2EEServerUtil.getJ2EEAppServerType(getServletContext());

		// We need the userid from the client environment
		String userId = request.getParameter("userid");

		Logger.logDebug(this, methodName, request, "userId = " + userId);
		String userLoginName = userId;
		String userDisplayName = request.getParameter("user_displayname");
		Logger.logDebug(this, methodName, request, "userDisplayName = " + userDisplayName);

		// Otains a mediator which contains the error handling routine. If there are
		// problems, then the errors can see the UI immediately by adding on the
		// error bulletin.
		ContainerLogonMediator logonMediator = (ContainerLogonMediator) getMediator(request);

		// Check for SSO token to identify SSO scenario
		boolean isSSO = Util.isSso(request);
		if (isSSO) {
			Util.sessionSetIsSso(request, true);
			logonMediator.setSsoTokenPresent(true);
		}

		String appName = request.getParameter("application");
		appName = ((appName == null || appName.isEmpty()) ? "navigator" : appName);

		try {

			DesktopConfig desktopConfig = ContainerLogonAction.getDesktopConfig(request, logonMediator);

			if (desktopConfig != null) {
				Constants.AuthenticationType authType = desktopConfig.getAuthenticationType();
				Logger.logInfo(this, methodName, request, "authentication type = " + authType.toString());

				boolean containerAuthSucceeded = false; // this variable will
														// keep track of the
														// state of the user
														// logging into the Java
														// EE Container
				subject = null;

				logonMediator.setDesktopConfig(desktopConfig);

				// Obtain the settings configuration before writing the response.
				final ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface();
				final SettingsConfig settingsConfig = configInterface.getSettingsConfig(appName);
				logonMediator.setSettingsConfig(settingsConfig);

				// Drop the current user context, if any, before creating a new one.
				Util.replaceSession(request);

				// Establishes the security context as the desktop level as we attempt to log
				// into the Java EE Web Application Container.
				try {
					// Creates an instance of the security mediator that contains
					// the Java EE Authentication routine.
					// Attempts to authenticate the user against the Java EE
					// Application Container.
					ContainerLogonAction containerLogon = new ContainerLogonAction();
					containerLogon.initialize(this.getServletContext(), this.getServletConfig(),
							MessageResources.getGlobalMessageResources(request), null);

					subject = containerLogon.doContainerLogin(request, response, null, null, appServerType,
							logonMediator);
				}
				// If there is an exception during the authentication stage, we assume the
				// user is not authenticated to the Java EE Web Container.
				catch (Exception ex) {
					logonMediator.setConnected(false);
					Logger.logError(this, methodName, request, "Failed to authenticate desktop.", ex);
				}

				// Although some unauthenticated errors are handled in doContainerLogin,
				// unexpected unauthenticated scenarios can occur.
				if (subject != null) {
					logonMediator.setConnected(true);
					containerAuthSucceeded = true; // succeeded in logging on to
													// the Java EE Container
				} else {
					// If you came here, then authentication against the web container has failed.
					if (logonMediator.getErrors().isEmpty()) {
						logonMediator.addError("error.bad.userid.password");
					}
				}

				logonMediator.setSsoTokenPresent(Util.sessionSetIsSso(request, logonMediator.isSsoTokenPresent()));

				if (containerAuthSucceeded) {
					// Logon to the default object store.
					String defaultRepositoryId = desktopConfig.getDefaultRepositoryId();
					RepositoryConfig defaultRepositoryConfig = configInterface
							.getRepositoryConfigUsingIdOrServerName(request, defaultRepositoryId);

					// If there is no default repository configuration, then skip obtaining
					// the connection to P8.
					if (defaultRepositoryConfig != null) {
						String serverName = defaultRepositoryConfig.getServerName();
						Logger.logDebug(this, methodName, request, "serverName = " + serverName);
						String displayName = defaultRepositoryConfig.getName();
						Logger.logDebug(this, methodName, request, "displayName = " + displayName);

						String objectStoreName = defaultRepositoryConfig.getObjectStore();

						Logger.logDebug(this, methodName, request, "objectStore=" + objectStoreName);

						String protocol = defaultRepositoryConfig.getProtocol();

						Logger.logDebug(this, methodName, request, "protocol=" + protocol);

						UserContext uc = UserContext.get();
						uc.setLocale(request.getLocale());

						Logger.logDebug(this, methodName, request, " Obtaining and testing CE connection.");
						if (serverName.length() < 4) {
							serverName = null;
						}
						Connection ceConnection = Factory.Connection.getConnection(serverName);
						uc.pushSubject(subject);
						boolean pushedSubject = true;
						try {
							ManagedUserHelper helper = ManagedUserHelper.createInstance(ceConnection, request);
							if (userId == null || userId.isEmpty()) {
								userId = helper.getUserId();
							}

							if (helper.isUserRecordMissing() && !helper.isUserCanAutoProvision()) {
								Logger.logDebug(this, methodName, request, "Rejecting managed user!!!");
								// Unable to create managed user record
								logonMediator.addError("managedUser.error.cannotAutoProvision");
								writeJSONMediator(request, response);

								return;
							}

							if ((helper.isUserRecordMissing() && helper.isUserCanAutoProvision())
									|| helper.isUserRecordProvisional()) {
								if (userDisplayName == null || userDisplayName.isEmpty()) {
									// If no display name is passed, use the user id
									userDisplayName = userId;
								}

								try {
									// authentication still PROVISIONAL
									helper.setDisplayName(userDisplayName, request);
								} catch (P8Exception p8Ex) {
									Logger.logError(this, methodName, request, "Error updating the managed user record",
											p8Ex);
									// Unable to create managed user record
									logonMediator.addError("managedUser.error.updatingUserRecord");
									writeJSONMediator(request, response);

									return;
								}
							}
						} finally {
							if (pushedSubject) {
								uc.popSubject();
							}
						}

						if (authType == Constants.AuthenticationType.REPOSITORY) {
							String reposType = defaultRepositoryConfig.getType();
							if (reposType.equals("p8")) {
								Object obj = Class.forName(P8LogonClass).newInstance();
								@SuppressWarnings("rawtypes")
								Method m = obj.getClass().getMethod("initialize",
										new Class[] { ServletContext.class, ServletConfig.class,
												MessageResources.class, ActionForm.class });
								m.invoke(obj,
										new Object[] { getServletContext(), getServletConfig(),
												MessageResources.getGlobalMessageResources(request), null });
								m = obj.getClass().getMethod("createP8Connection",
										new Class[] { HttpServletRequest.class, HttpServletResponse.class,
												LogonMediator.class, String.class, String.class, String.class,
												RepositoryConfig.class, Subject.class });
								invokeMethod(m, obj,
										new Object[] { request, response, logonMediator, userLoginName, null,
												defaultRepositoryConfig.getProtocol(), defaultRepositoryConfig,
												subject });
							} else {
								Logger.logError(this, methodName, request,
										"the repository type, " + reposType + "is not valid for this action.");
								logonMediator.addError("managedUser.error.invalidRepositoryType");
								logonMediator.setConnected(false);
							}

							if (logonMediator.getErrors().isEmpty()) {
								String mediatorUserid = logonMediator.getUserid();
								// If there is no user id specified in the logon mediator,
								// set it. If user id is already specified, we should not
								// override that.
								if (mediatorUserid == null || mediatorUserid.isEmpty()) {
									logonMediator.setUserid(userId);
								}
							}
						}
					}

					HttpSession session = request.getSession(true);

					// store whether sign on occurred in the user session
					session.setAttribute("hasContainerConnection", containerAuthSucceeded);
					if (session != null && logonMediator.getErrors().isEmpty()) {
						String sessionUserid = Util.getDesktopUserId(request);
						if (sessionUserid != null) {
							session.setAttribute("session_userid", sessionUserid);
						}
						// now connect to all repositories defined in the desktop that are using EJB or container managed
						// credentials
						for (RepositoryConfig repositoryConfig : desktopConfig.getRepositoryList()) {
							if (!Util.isRepositoryConnected(session, repositoryConfig.getType(),
									repositoryConfig.getObjectId())
									&& repositoryConfig.getType().equals("p8")
									&& subject != null) {
								String type = P8LogonAction.getConnectionType(repositoryConfig.getServerName());
								if (type.equals(P8LogonAction.EJB_CONNECTION_TYPE)
										|| (appServerType.equals("websphere") && isSSO)) {
									try {
										String protocol = repositoryConfig.getProtocol();
										Object obj = Class.forName(P8LogonClass).newInstance();
										@SuppressWarnings("rawtypes")
										Method m = obj.getClass().getMethod("initialize",
												new Class[] { ServletContext.class, ServletConfig.class,
														MessageResources.class, ActionForm.class });
										m.invoke(obj, new Object[] { getServletContext(), getServletConfig(),
												MessageResources.getGlobalMessageResources(request), null });
										m = obj.getClass().getMethod("createP8Connection",
												new Class[] { HttpServletRequest.class, HttpServletResponse.class,
														LogonMediator.class, String.class, String.class, String.class,
														RepositoryConfig.class, Subject.class });
										invokeMethod(m, obj, new Object[] { request, response, logonMediator,
												userLoginName, null, protocol, repositoryConfig, subject });
									} catch (Exception e) {
										Logger.logWarning(this, methodName, request, "Problem connecting to repository: "
												+ repositoryConfig.getName());
									}

									logonMediator.getErrors().clear();
								}
							}
						}
					}
				}
			}
		} catch (Exception e1) {
			// Catch-all for any exception while logging on
			Logger.logError(this, methodName, request, "Failed to authenticate desktop.", e1);

			logonMediator.addError("error.exception.general", e1.getLocalizedMessage());
			logonMediator.setConnected(false);
		}

		// Write the server side errors to the JSONMediator if we have errors in
		// the mediator object.
		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.http.
	 * HttpServletRequest )
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// Obtains an instance of the container logon mediator. This mediator
		// contains error handling and handles the necessary logic that allows
		// the logon action to execute.
		ContainerLogonMediator containerLogonMediator = new ContainerLogonMediator(request, this.getResources(request),
				request.getLocale());

		request.setAttribute("mediator", containerLogonMediator);

		return containerLogonMediator;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.BaseAction#validateRequest(javax.servlet.
	 * http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		final String methodName = "validateRequest";

		if (this.getRequestHasErrors(request)) {
			Logger.logExit(this, methodName, request);
			return false;
		}

		Logger.logExit(this, methodName, request);

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.BaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
		final String userId = request.getParameter("userid");
		Logger.logInfo(this, methodName, request, "userId = " + userId);

		String desktopName = request.getParameter("desktop");
		Logger.logInfo(this, methodName, request, "desktopName = " + desktopName);

	}

	// ensure sensitive information is NOT included in any trace that may be generated
	@SuppressSecurityTrace
	private void invokeMethod(Method method, Object obj, Object... args) throws Exception {
		method.invoke(obj, args);
	}

}
