package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.UserConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.authentication.ContainerLogonMediator;
import com.ibm.ecm.mediator.authentication.LogonMediator;
import com.ibm.ecm.mediators.box.BoxLogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.OAuthToken;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxOAuthUtil;
import com.ibm.ecm.util.box.BoxUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This action logs the user on to a Box repository and stores the resulting
 * connection.
 */
public class BoxLogonAction extends BoxBaseAction {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM "
			+ "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
			+ "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
			+ "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "
			+ "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. "
			+ "US Government Users Restricted Rights Use, duplication or disclosure "
			+ "restricted by GSA ADP Schedule Contract with IBM Corporation";

	protected BaseMediator createMediator(HttpServletRequest request) {

		BoxLogonMediator mediator = new BoxLogonMediator(request, getResources(request),
				request.getLocale());

		// add into the request for use
		request.setAttribute("mediator", mediator);

		return mediator;
	}

	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		final String methodName = "validateRequest";

		// get the logonMediator
		BoxLogonMediator logonMediator = (BoxLogonMediator) getMediator(request);

		String userid = request.getParameter("userid");
		Logger.logDebug(this, methodName, request, "userid = " + userid);
		String password = request.getParameter("password");
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);

		RepositoryConfig repositoryConfig = getRepositoryConfig(request);
		if ((!repositoryConfig.isOAuthEnabled()) && (!repositoryConfig.isBoxServerTokenEnabled())) {
			boolean noUserid = userid == null || userid.trim().isEmpty();
			boolean noPassword = password == null || password.trim().isEmpty();

			// report an error if the userid or password is not provided
			if (noUserid || noPassword) {
				if (noUserid) {
					Logger.logDebug(this, methodName, request, "userid was not found");
				}
				if (noPassword) {
					Logger.logDebug(this, methodName, request, "password was not found");
				}
				logonMediator.addError("error.bad.userid.password");
				setRequestHasErrors(request, true);

			}
		}

		// verify the logon server is provided
		if (repositoryId == null || repositoryId.trim().isEmpty()) {
			Logger.logDebug(this, methodName, request, "repositoryId was not found");
			logonMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);

		}
		if (getRequestHasErrors(request)) {
			Logger.logExit(this, methodName, request);
			return false;
		} else {
			Logger.logExit(this, methodName, request);
			return true;
		}
	}

	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params,
			String methodName) {
		String userid = request.getParameter("userid");
		Logger.logInfo(this, methodName, request, "userid = " + userid);
		String repoId = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "repoId = " + repoId);
	}

	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String methodName = "executeAction";

		Logger.logEntry(this, methodName, request);

		BoxLogonMediator logonMediator = (BoxLogonMediator) getMediator(request);

		try {
			Util.replaceSession(request);

			RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request)
					.getRepositoryConfig(request);

			if ((!repositoryConfig.isOAuthEnabled()) && (repositoryConfig.isBoxServerTokenEnabled() == false)) {
				String userid = request.getParameter("userid");
				Logger.logDebug(this, methodName, request, "userid = " + userid);
				String password = request.getParameter("password");
				createBoxConnection(request, response, userid, password, repositoryConfig,
						logonMediator);
			} else {
				createBoxConnection(request, response, null, null, repositoryConfig, logonMediator);
			}
			Logger.logDebug(this, methodName, request, "Returned from createBoxConnection");

		} catch (Exception e) {
			// Log FDC information
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);

			if (e instanceof BoxAPIException) {
				getErrorJSON(request, methodName, (BoxAPIException) e);
			}

			logonMediator.addError("error.exception.general", e.getMessage());

		}

		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Get the OAuth information from the request
	 * 
	 * @param request
	 *            HTTP servlet request
	 * @return the repository configuration
	 */
	private RepositoryConfig getRepositoryConfig(HttpServletRequest request) {
		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request)
				.getRepositoryConfig(request);

		String oAuthEnabled = request.getParameter("oAuthEnabled");
		String oAuthClientId = request.getParameter("oAuthClientId");
		String oAuthClientSecret = request.getParameter("oAuthClientSecret");
		String oAuthEndpoint = request.getParameter("oAuthEndpoint");
		String boxSubdomain = request.getParameter("boxOAuthSubdomain");
		String serverTokenEnabled = request.getParameter("boxServerTokenEnabled");
		String boxEnterpriseId = request.getParameter("boxEnterpriseId");
		String boxPublicKeyId = request.getParameter("boxPublicKeyId");
		String boxPrivateKeyPath = request.getParameter("boxPrivateKeyPath");

		if (((oAuthEnabled != null && Boolean.valueOf(oAuthEnabled)) || (serverTokenEnabled != null && Boolean.valueOf(serverTokenEnabled))) && oAuthClientId != null && oAuthClientSecret != null) {
			/*
			 * The secret and key are configured if all parameters are present.
			 * To use the default key and secret, one should not specify any
			 * parameter.
			 */
			Logger.logDebug(this, "getRepositoryConfig", request,
					"Configuring new OAuth parameters.");
			repositoryConfig.setOAuthEnabled(oAuthEnabled);
			repositoryConfig.setOAuthClientId(oAuthClientId);
			repositoryConfig.setOAuthClientSecret(oAuthClientSecret);
			repositoryConfig.setBoxServerTokenEnabled(Boolean.valueOf(serverTokenEnabled));
			if (oAuthEndpoint != null) {
				repositoryConfig.setOAuthEndpoint(oAuthEndpoint);
			}
			if (boxSubdomain != null) {
				repositoryConfig.setBoxOAuthSubdomain(boxSubdomain);
			}
			if (repositoryConfig.isBoxServerTokenEnabled()) {
				repositoryConfig.setBoxEnterpriseId(boxEnterpriseId);
				repositoryConfig.setBoxPublicKeyId(boxPublicKeyId);
				repositoryConfig.setBoxPrivateKeyPath(boxPrivateKeyPath);

			}

			repositoryConfig.getOAuthClient();
		}

		return repositoryConfig;
	}

	/**
	 * @param request
	 *            the request made
	 * @return whether or not the application is box desktop
	 */
	private boolean isBoxDesktop(HttpServletRequest request) {
		boolean isBoxDesktop = false;

		// get the default repository
		DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(request)
				.getDesktopConfig(request);
		if (desktopConfig != null) {
			String repositoryId = desktopConfig.getDefaultRepositoryId();
			if (repositoryId != null) {
				RepositoryConfig repositoryConfig = desktopConfig.getRepository(repositoryId);
				isBoxDesktop = repositoryConfig.getType().equalsIgnoreCase("box");
			}
		}

		return isBoxDesktop;
	}

    /**
     * Creates a Box connection and, if the logon succeeded, stores it in the
     * session.
     */
	public void createBoxConnection(HttpServletRequest request, HttpServletResponse response,
			String userid, String password, RepositoryConfig repositoryConfig,
			LogonMediator logonMediator) throws Exception {
		String methodName = "createBoxConnection";

		String desktopName = request.getParameter("desktop");
		Logger.logDebug(this, methodName, request, "desktopName = " + desktopName);

		boolean useServerToken = repositoryConfig.isBoxServerTokenEnabled();

		// Check whether OAuth is configured.
		String oAuthClientId = repositoryConfig.getOAuthClientId();

        // Access token from the OAuth process.
        OAuthToken token = null;
        String accessToken = null;

		// Use a password or developer token
		boolean useDeveloperToken = (password != null);

		// We use different approaches for OAuth and non-OAuth.
		BoxConnection boxConnection = null;
		// Scope for token acquisition.
		String scope = request.getParameter("scope");
		// Use OAuth token acquisition only if OAuth is configured, the server token is not desired,
		// and developer token is not desired.
		if (oAuthClientId != null && !useDeveloperToken && !useServerToken) {
			// This retrieves the access token for this client
			token = OAuthToken.getToken(request, repositoryConfig.getOAuthClient(), scope);
    		if (token != null) {
    			accessToken = token.getAccessToken(true);
    		}
		}

		if (accessToken == null && !useDeveloperToken && !useServerToken) {

			// Try to get a connection from the user's configuration.
			ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
			UserConfig userConfig = configInterface.getUserConfig(request);
			if (userConfig != null) {
				boxConnection = BoxOAuthUtil.getUserBoxConnection(request, repositoryConfig, userConfig);
			}

			if (boxConnection == null) {
				logonMediator.addError("error.bad.userid.password");
			}

		} else {

			Logger.LoggingContext loggingContext = Logger.getLoggingContext(request);
			Logger.logDebug(this, methodName, loggingContext, "Creating BoxConnection");
			if (useDeveloperToken) {
				boxConnection = new BoxConnection(userid, repositoryConfig, loggingContext);
			} else {
				boxConnection = new BoxConnection(token, repositoryConfig, loggingContext);
			}

			try {
					if (useServerToken) {
		    			boxConnection = BoxUtil.getBoxServerTokenConnection(repositoryConfig, loggingContext);
			        }
					else if (useDeveloperToken) {
						Logger.logDebug(this, methodName, loggingContext, "Logging in with developer token.");
			        	boxConnection.logonWithToken(password);
			        }
			        else {
				        Logger.logDebug(this, methodName, loggingContext, "Logging in with OAuth2 token.");
				        boxConnection.login();

				        Logger.logDebug(this, methodName, loggingContext, "Getting the refresh token from the new Box connection.");
						String refreshToken = boxConnection.getConnection().getRefreshToken();
						String applicationId = request.getParameter("application");
						applicationId = ((applicationId != null) && (applicationId.length() != 0)) ? applicationId : "navigator";
						String sessionUserid = Util.getDesktopUserId(request);
						if ((sessionUserid != null) && (!isBoxDesktop(request))) {
						    Logger.logDebug(this, methodName, loggingContext, "Saving new refresh token to UserConfig for " + sessionUserid);
			                UserConfig userConfig = GlobalConfigHelper.getConfigInterface(request).getUserConfig(applicationId, sessionUserid);
							if (userConfig != null) {
							    // The refresh token is kept in the user configuration; remove the current OAuth token cache.
								OAuthToken.removeToken(request, oAuthClientId, scope);
								// Disable autorefresh.
								boxConnection.getConnection().setAutoRefresh(false);
								// Save off the new refresh token.
	    						userConfig.putOAuthToken(oAuthClientId, refreshToken, boxConnection.getUserDisplayName());
		    					userConfig.save();
			    			}
						}
			            else {
				            // Hand the new refresh token back to the OAuth token.
						    Logger.logDebug(this, methodName, loggingContext, "Fell through to setRefreshToken");
		    				token.setRefreshToken(refreshToken);
			    		}
			        }
			}
			catch (Exception e) {
		        Logger.logDebug(this, methodName, loggingContext, "Exception caught, processing.");
				/*
                 * try to resolve the exception depending on the type
                 */
                if (e instanceof BoxAPIException) {
                    if (((BoxAPIException) e).getResponseCode() == 503) {
                        // server is unavailable
                        logonMediator.addError("error.server.unavailable");
                    } else if (((BoxAPIException) e).getResponseCode() == 401) {
                        // bad userid/password entered
                        logonMediator.addError("error.bad.userid.password");
                    } else {
                        logonMediator.addError("error.fatal");
                        Logger.logError(this, methodName, request, e);
                    }
                } else {
                    logonMediator.addError("error.fatal");
                    Logger.logError(this, methodName, request, e);
				}
			}
		}

		if (scope == null && boxConnection != null) { // We've successfully logged on
			if (logonMediator.getErrors().size() == 0) { // No errors!
				if (logonMediator instanceof ContainerLogonMediator) {
					((ContainerLogonMediator) logonMediator).setConnected(true);
				}

				if (logonMediator.getCurrentRepositoryId() == null) {
                    // if we don't have a repository after a valid logon we will
                    // set the current repository id to the repository we logged
					// on to
					logonMediator.setCurrentRepositoryId(repositoryConfig.getObjectId());
				}

                // Store the new connection.
                storeNewConnection(request, boxConnection, repositoryConfig.getObjectId());

                logonMediator.addMessage("logon.successful", boxConnection.getUserDisplayName());
                
            } // No errors!
        } // scope not defined and boxConnection is valid
	}

}
