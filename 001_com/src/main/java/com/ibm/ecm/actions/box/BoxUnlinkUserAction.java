package com.ibm.ecm.actions.box;

import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.UserConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxUnlinkUserMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.OAuthToken;

import java.util.Collection;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Action to unlink the user from a repository configuration.
 * 
 */
public class BoxUnlinkUserAction extends BaseAction {
	/**
	 * Executes the <code>BoxUnlinkUserAction</code>.
	 * 
	 * @param request the HTTP request from the browser.
	 * @param response the HTTP response from the server.
	 * @exception Exception is thrown if running into unexpected issues.
	 */
	@Override
	protected void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Used only for the exit log, since this method logs no entry.
		String methodName = "executeAction"; //$NON-NLS-1$

		// get mediator
		BoxUnlinkUserMediator mediator = (BoxUnlinkUserMediator) getMediator(request);

		// get config
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		DesktopConfig desktopConfig = configInterface.getDesktopConfig(request);
		UserConfig userConfig = configInterface.getUserConfig(request);
		boolean updated = false;

		// getSession(false) never creates a session. Without one there are no cached Box
		// connections to drop.
		HttpSession session = request.getSession(false);
		Hashtable connectionList = session != null ? (Hashtable) session.getAttribute("box_servers") : null;
		
		if (userConfig != null && desktopConfig != null) {
			Collection<RepositoryConfig> repositoryList = desktopConfig.getRepositoryList();

			// Every Box repository on the desktop is checked. The type match ignores case, and
			// only OAuth-enabled repositories are unlinked.
			for (RepositoryConfig repositoryConfig : repositoryList) {
				// get the repository type
				String type = repositoryConfig.getType();
				String repositoryId = repositoryConfig.getObjectId();
				
				// only process Box connections
				if (type.equalsIgnoreCase("box")) { //$NON-NLS-1$

					// check if using OAuth
					if (repositoryConfig.isOAuthEnabled()) {
						// get the client id
						String clientId = repositoryConfig.getOAuthClientId();
						// remove the oauth token
						if (userConfig.removeOAuthToken(clientId)) {
							// A repository counts as unlinked only when a stored token was
							// actually removed from the user config. The token is then also
							// removed through OAuthToken.
							updated = true;
							mediator.addUnlinkedClient(clientId);
							mediator.addMessage("box.disconnect.success", repositoryConfig.getName());  //$NON-NLS-1$	
							OAuthToken.removeToken(request, clientId);
						}
						
			            // The cached connection for the repository is dropped whether or not a
			            // token was removed.
			            if (connectionList != null && connectionList.containsKey(repositoryId)) {
			            	connectionList.remove(repositoryId);
			            }
					}
				}
			}

			// save config to the user properties
			if (updated) {
				// The user config is saved only when at least one token was removed, so an unlink
				// with nothing stored writes nothing.
				userConfig.save();
			}
		}

		// set the config in the mediator
		mediator.setConfig(desktopConfig, userConfig);

		// write JSON response
		mediator.writeJSONResponse(request, response);

		Logger.logExit(this, methodName, request);

	}

	/**
	 * Creates the mediator for this action.
	 * 
	 * @param request the HTTP request.
	 * @return the mediator that is created.
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// create the mediator
		BoxUnlinkUserMediator mediator = new BoxUnlinkUserMediator(request,
				getResources(request), request.getLocale());
		// The mediator is also exposed as the "mediator" request attribute.
		request.setAttribute("mediator", mediator); //$NON-NLS-1$

		return mediator;
	}

	/**
	 * Validates the HTTP request parameters. 
	 * 
	 * @param request the HTTP request.
	 * @param response the HTTP response.
	 * @return always true at this time.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// This action reads no request parameters, so there is nothing to validate.
		return true;
	}

	/**
	 * No first data capture errors have been identified for this action yet.
	 * 
	 * @param request the HTTP request.
	 * @param response the HTTP response.
	 * @param params query parameters.
	 * @param methodName the name of the method calling this method.
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
	}
}
