/*
 * Runs the OAuth2 authorization-code flow for registered clients. A request with no code, no error
 * and no action is redirected to the client's endpoint "/authorize" with a JSON state value. The
 * provider's callback, carrying a code or an error, is either redirected to the host recorded in
 * that state (when proxying is enabled) or handled here by exchanging the code and then forwarding
 * to a close page or redirecting after login. Requests with action getToken or clearToken read or
 * clear the stored token and answer as JSON through the mediator or as plain text. A client is
 * looked up in a static synchronized map filled by registerClient, then in the session, then in a
 * repository configuration, and StateJSON carries context across the round trip.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.OAuthTokenConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.UserConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.OAuthMediator;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.EncodingUtil;
import com.ibm.ecm.util.OAuthClient;
import com.ibm.ecm.util.OAuthToken;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxOAuthUtil;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.ecm.jaxrs.action.ActionForm;
import com.ibm.ecm.jaxrs.util.MessageResources;

public class OAuthAction extends BaseAction {

	private static final boolean TEST_MODE = false;
	/**
	 * Static, so one value is shared by every instance of this action; it stays false unless the
	 * servlet init parameter "enableOAuthProxy" is present and parses as true.
	 */
	private static boolean enableProxy = false;

	// support for storing an arbitrary number of clients
	private static Map<String, OAuthClient> configMap = Collections.synchronizedMap(new HashMap<String, OAuthClient>());

	/**
	 * Called to register an OAuth client
	 * @param client the OAuth client
	 */
	public static void registerClient(OAuthClient client) {
		OAuthClient registeredClient = configMap.get(client.clientId);
		String method = "registerClient";
		// A new id is logged as a registration, and a client that is not equal to the one already
		// held is logged as a replacement; an equal re-registration logs nothing.
		if (registeredClient == null) {
			AdminLogger.logInfo(OAuthAction.class, method, "Registering OAuth2 client: " + client.clientId + ", with endpoint: " + client.endpoint);
		} else {
			if (!registeredClient.equals(client)) {
				AdminLogger.logInfo(OAuthAction.class, method, 	"Replacing registered OAuth2 client: " + client.clientId 
						+ ", with endpoint: " + registeredClient.endpoint + " to endpoint: " + client.endpoint);
			}
		}

		// The put runs in every case, so the last registration for a client id wins.
		configMap.put(client.clientId, client);
	}

	/**
	 * Return the OAuthClient instance or null if not found
	 * @param request the Httprequest
	 * @param clientId the client id
	 * @return the OAuthClient instance
	 */
	private OAuthClient getClient(HttpServletRequest request, String clientId) {
		/*
		 * A client may also be described by request parameters; it is then
		 * kept in the session under the client id.
		 */
		String oAuthEnabled = request.getParameter("oAuthEnabled");
		String oAuthClientSecret = request.getParameter("oAuthClientSecret");
		// Boolean.valueOf accepts only "true" in any case, so "yes" or "1" does not build a
		// client; a secret parameter is also required.
		if (oAuthEnabled != null && Boolean.valueOf(oAuthEnabled) && oAuthClientSecret != null) {
			String boxOAuthSubdomain = request.getParameter("boxOAuthSubdmain");
			String endpoint = BoxOAuthUtil.getBoxEndpoint(boxOAuthSubdomain);
			OAuthClient client = OAuthClient.createClient(clientId, oAuthClientSecret, endpoint, false);
			// Stored in the session under the client id itself, overwriting any client built by an
			// earlier request of that session.
			request.getSession().setAttribute(clientId, client);
		}
		
		// A registered client takes precedence, so a client described by request parameters is
		// used only when no client with that id was registered.
		OAuthClient oAuthClient = configMap.get(clientId);
		if (oAuthClient == null) {
			oAuthClient = (OAuthClient) request.getSession().getAttribute(clientId);
		}
		return oAuthClient;
	}

	@Override
	public void initialize(ServletContext servletContext, ServletConfig servletConfig, MessageResources defaultResources,
			ActionForm form) {
		super.initialize(servletContext, servletConfig, defaultResources, form);
		String enableOAuthProxy = servletConfig.getInitParameter("enableOAuthProxy");
		if (enableOAuthProxy != null) {
			// Only runs when the parameter is present; because the field is static, a later
			// initialize call with the parameter overwrites the value for all instances.
			enableProxy = Boolean.valueOf(enableOAuthProxy);
		}
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		return new OAuthMediator(request, getResources(request), request.getLocale());
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// Every request is accepted here without further checks.
		return true;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object form, String methodName) {
		String pathInfo = request.getPathInfo();
		String code = request.getParameter("code");

		Logger.logDebug(this, methodName, request, "pathInfo: " + pathInfo);
		// Only whether a code is present is logged, never the authorization code itself.
		Logger.logDebug(this, methodName, request, "code: " + (code != null ? "<present>" : null));
	}

	private String getClientId(String pathInfo) {
		// The client id is whatever follows the last slash: "/oauth/box" has its last slash at
		// index 6 and length 10 > 7, giving "box", while "/oauth/" has length 7, not > 7, so the
		// id is null.
		int rIdx = pathInfo.lastIndexOf("/");
		String clientId = null;
		if (pathInfo.length() > rIdx + 1) {
			clientId = pathInfo.substring(rIdx + 1);
		}
		return clientId;
	}

	@Override
	protected void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeBaseAction";

		/*
		 * The clientId value vill be at the end of the path
		 */
		String pathInfo = request.getPathInfo();
		String clientId = getClientId(pathInfo);
		String code = request.getParameter("code");
		String error = request.getParameter("error");
		String altOutput = request.getParameter("alt_output");
		String repositoryId = request.getParameter("repositoryId");
		String scope = request.getParameter("scope"); 
		// Selects JSON output through the mediator instead of plain text; the comparison ignores
		// case, so "JSON" also qualifies.
		boolean jsonRequest = (altOutput != null && altOutput.equalsIgnoreCase("json"));
		String action = request.getParameter("action");
		String refreshValue = request.getParameter("refresh");
		// refresh defaults to false when the parameter is absent or does not parse as true.
		boolean refresh = (refreshValue != null) ? Boolean.valueOf(refreshValue).booleanValue() : false;
		
		StringBuffer result = new StringBuffer();
		
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		
		/*
		 * We may have state information passed back to from the  
		 * OAuth server so check for that and if found use it to get some 
		 * context.
		 */
        String stateParam = request.getParameter("state");		
        // A null state yields an empty object, so the getters below return null rather than
        // throwing.
        StateJSON stateJson = new StateJSON(stateParam);

		OAuthClient client = getClient(request, clientId);
		if (client == null) {
			Logger.logDebug(this, methodName, request, "Client " + clientId + " not found.");				

			/* 
			 * The following is a last ditch hail mary attempt to find the client if
			 * repositoryId has been passed in.  This (should) correspond to the currently
			 * selected repository configuration which might have an OAuth client.
			 */
			if (repositoryId != null) {
				// Used only when lookup by client id failed and a repository id was supplied; the
				// client then comes from that repository's configuration.
				RepositoryConfig repositoryConfig = configInterface.getRepositoryConfig(null, repositoryId);
				client = repositoryConfig.getOAuthClient();
			}

		}
		
		if (client != null) {
			// Neither code nor error means this is not a callback from the provider but a call
			// made by the client.
			if (code == null && error == null) {

				// No action starts the authorization: the browser is sent to the provider with
				// this client id and response_type=code.
				if (action == null) {
					String desktopId = request.getParameter("desktop");

					StringBuffer redirectUrl = new StringBuffer(client.endpoint);
					redirectUrl.append("/authorize?client_id=").append(clientId);
					redirectUrl.append("&response_type=code");
					
	                String stateValue = getStateValue(request, repositoryId, desktopId);
					if (stateValue != null) {
						// The state is JSON text, so it is URL-encoded before being appended as a
						// query value.
						redirectUrl.append("&state=").append(URLEncoder.encode(stateValue, "UTF-8"));
					}
					Logger.logDebug(this, methodName, request, "Redirecting for OAuth2 authorization to: " + redirectUrl);
					response.sendRedirect(redirectUrl.toString());
				} else 	if (action.equalsIgnoreCase("getToken")) {
					
					Logger.logDebug(this, methodName, request, "action == getToken");
					
					OAuthToken token = OAuthToken.getToken(request, client, scope);

					String lastUserName = null;
					String accessToken = null;
					
					// An uninitialized token may still be restored from the refresh token saved in
					// the user configuration for this client id.
					boolean tokenInitialized = token.isTokenInitialized();
					
					/* 
					 * If the oauth token hasn't been initialized yet then the
					 * refresh token may be stored in the user config.  In this case,
					 * we'll initialize the refresh token from the user config and
					 * force a refresh via refresh = true to get a new access token.
					 */
					if (!tokenInitialized) {
						UserConfig userConfig = configInterface.getUserConfig(request);
						if (userConfig != null) {
							OAuthTokenConfig oauthTokenConfig = (OAuthTokenConfig) userConfig.getOAuthTokenMap().get(clientId);
							if (oauthTokenConfig != null) {
								token.setRefreshToken(oauthTokenConfig.getRefreshToken());
								/*
								 * In this case, we need to get a new access token
								 * so set the refresh flag.
								 */
								refresh = true;
							}
						}
					}
					
					// The refresh flag here is either the request's value or true when a saved
					// refresh token was restored above.
					accessToken = token.getAccessToken(refresh);
					// Read again because getAccessToken may have changed the token's
					// initialization state.
					tokenInitialized = token.isTokenInitialized();

					if (jsonRequest) {
						OAuthMediator mediator = (OAuthMediator) getMediator(request);
						mediator.setTokenInitialized(tokenInitialized);
						if (accessToken != null) {
							mediator.setAccessToken(accessToken);
						} else {
							// An error is reported only when a refresh was requested for an
							// initialized token and still gave no access token; an uninitialized
							// token is reported only through tokenInitialized being false.
							if (tokenInitialized && refresh) {
								mediator.addError("oAuth.accessTokenError");
							}
						}
					} else {
						// Plain-text form of the result, e.g. "accessToken: null,
						// tokenInitialized: false".
						result.append("accessToken: ").append(accessToken).append(", tokenInitialized: ").append(tokenInitialized);
					}

				} else if (action.equalsIgnoreCase("clearToken")) {
					boolean removed = false;
					
					UserConfig userConfig = configInterface.getUserConfig(request);
					if (userConfig != null) {
						removed = userConfig.removeOAuthToken(clientId);
						// The user configuration is saved even when no token was stored for this
						// client.
						userConfig.save();
					}
					
					if (jsonRequest) {
						OAuthMediator mediator = (OAuthMediator) getMediator(request);
						// Only in JSON mode is the token held for the request also cleared; the
						// plain-text branch reports just whether the saved token was found and
						// removed.
						OAuthToken token = OAuthToken.getToken(request, client, scope);
						if (token != null) {
							token.clearToken(request);
						}
						mediator.setTokenInitialized(false);
					} else {
						result.append("clientId: ").append(clientId).append(", clientFound: ").append(removed);
					}

				} else {
					Logger.logDebug(this, methodName, request, "Unrecognized action: " + action);
				}
			} else {
				// A callback whose state names a client host is sent back to that host when
				// proxying is enabled, instead of being handled on this server.
				if (enableProxy && stateJson.getClientHost() != null) {
					proxyCodeToSource(request, response, result, stateJson, code, error);
					
				} else {
					if (error != null) {
						String errorDescription = request.getParameter("error_description");
						JSONObject errorMessage = new JSONObject();
						errorMessage.put("error", error);
						errorMessage.put("error_description", (errorDescription != null) ? errorDescription : "");
						fireFrameEvent(request, response, result, "_onOAuthError", errorMessage );
					} else {
						
						// The scope from the callback request is replaced by the one stored in
						// state when the authorization started, so the code exchange uses the
						// original scope.
						scope = stateJson.getScope();
						JSONObject tokenJSON = client.sendAuthorizationCodeRequest(request, code, scope);
						OAuthToken token = OAuthToken.getToken(request, client, scope);						
						String alt = stateJson.getAltOutput();
						// The "login" alt output, taken from state, leads to a Box login and
						// redirect; any other value reports success or failure to the opener frame
						// depending on whether the code exchange returned token JSON.
						if (alt != null && alt.equals("login")) {
							fireLoginEvent(request, response, stateJson, tokenJSON, token);

						} else {
							if (tokenJSON == null) {
								fireFrameEvent(request, response, result, "_onOAuthFailure", null);
							} else {
								fireFrameEvent(request, response, result, "_onOAuthSuccess", null);
							}
						}
					}
				}
			}
		} else {
			// Even without a known client, a callback carrying a code and a host in its state can
			// be proxied, because the client may exist on that host.
			if (enableProxy && code != null && stateJson.getClientHost() != null) {
				proxyCodeToSource(request, response, result, stateJson, code, error);
			} else {
				if (jsonRequest) {
					OAuthMediator mediator = (OAuthMediator) getMediator(request);
					mediator.addError("oAuth.clientNotFound", clientId);
				} else {
					fireFrameEvent(request, response, result, "_onOAuthClientNotFound", null);
				}
			}
		}
		
		// JSON requests always answer through the mediator; otherwise text is written only if a
		// branch filled result, since redirects and forwards have already produced the response.
		if (jsonRequest) {
			writeJSONMediator(request, response);
		} else if (result.length() > 0) {
			Writer w = response.getWriter();
			w.write(result.toString());
			w.flush();
		} else {
			// mediator object was not used so return nothing
		}
	}
	
	private void proxyCodeToSource(HttpServletRequest request,
			HttpServletResponse response, StringBuffer result, StateJSON stateJson,
			String code, String error) throws IOException {
		String methodName = "forwardToSource";
		Logger.logEntry(this, methodName, request);

		// Popping removes host and ssl from the state that is forwarded, so on the target server
		// getClientHost returns null and the callback is handled there instead of being proxied
		// again; getStateValue writes both keys together.
		String clientHost = stateJson.popClientHost();
		boolean ssl = stateJson.popSsl();

		StringBuffer redirectUrl =  new StringBuffer();
		redirectUrl.append((ssl) ? "https" : "http").append("://").append(clientHost);
		redirectUrl.append(request.getRequestURI());
		redirectUrl.append("?code=").append(code);
		
		if (error != null) {
			String errorDescription = request.getParameter("error_description");
			redirectUrl.append("&error=").append(error);
			if (errorDescription != null) {
				// Only the description is URL-encoded; the error value is appended as received.
				redirectUrl.append("&error_description=").append(EncodingUtil.encodeURL(errorDescription));
			}
		}

		// The reduced state is re-encoded so the target still receives scope, alt output,
		// repository and desktop.
		redirectUrl.append("&state=").append(URLEncoder.encode(stateJson.toString(), "UTF-8"));
		// Cleared so executeBaseAction writes nothing after the redirect.
		result.setLength(0);
		// the query carries the authorization code, so only the target is logged
		Logger.logDebug(this, methodName, request, "Redirecting to:  " + redirectUrl.substring(0, redirectUrl.indexOf("?")));
		response.sendRedirect(redirectUrl.toString());
		Logger.logExit(this, methodName, request);
	}

	private String getStateValue(HttpServletRequest request,
			String repositoryId, String desktopId) {

		// A fresh state object; nothing from an incoming state value is carried over.
		StateJSON stateJson = new StateJSON(null);
		
		String altOutput = request.getParameter("alt_output");

		// The client host is recorded only when proxying is enabled and both host and protocol
		// parameters are sent; e.g. protocol "HTTPS:" lowercases to "https:", giving ssl true, and
		// "http:" gives false.
		if (enableProxy) {
			String clientHost = request.getParameter("clientHost");
			String clientProtocol = request.getParameter("clientProtocol");
			if (clientHost != null && clientProtocol != null) {
				stateJson.putClientHost(clientHost);
				stateJson.putIsSsl(clientProtocol.toLowerCase().startsWith("https"));
			}
		}

		if (altOutput != null) {
			stateJson.putAltOutput(altOutput);
		}
		if (repositoryId != null) {
			stateJson.putRepositoryId(repositoryId);
		}
		if (desktopId != null) {
			stateJson.putDesktopId(desktopId);
		}

		
		
		// putScope ignores a null scope, so the key is left out when no scope parameter was sent.
		stateJson.putScope(request.getParameter("scope"));
		
		// toString returns the JSON text of the object even when no key was set, so the null check
		// by the caller does not drop the state.
		return stateJson.toString();
	}

	/**
	 * Sends an event to the current frame so that an callback routine may be executed
	 * and then also forwards to a js/html page which is then closed by js
	 * @param jsonResponse a JSON object to pass back along with the event
	 */
	private void fireFrameEvent(HttpServletRequest request,
			HttpServletResponse response, StringBuffer result, String eventId, JSONObject jsonResponse) {
		String methodName = "fireFrameEvent";

		Logger.logDebug(this, methodName, request, "Sending " + eventId + " event to frameElement.oauthLoginDialog");		

		// Discards any text gathered so far, so only the forwarded page or the fallback HTML
		// reaches the browser.
		result.setLength(0);

		JSONObject message = new JSONObject();
		message.put("eventId", eventId);
		
		if (jsonResponse != null) {
			message.put("response", jsonResponse);
		}

		MessageResources resources = getResources(request);
		String closeWindowMessage = resources.getMessage(request.getLocale(), "oAuth.login.completed");
		// Both values are handed to the forwarded page as request attributes: the localized
		// completion text and the event message as JSON text.
		request.setAttribute("closeWindowMessage", closeWindowMessage);
		request.setAttribute("oauthMessage", message.toString());
		
		// Relative path, resolved against the request chosen by getDispatchRequest.
		String oAuthCloseUri = "../../oauth_close.jsp";
		HttpServletRequest dispatchRequest = getDispatchRequest(request);
		RequestDispatcher rd = dispatchRequest.getRequestDispatcher(oAuthCloseUri);
		try {
			rd.forward(request, response);

		} catch (Exception exc) {
			Logger.logError(this, methodName, request, exc);
			
			// try to write simple close message to browser
			try {
				Writer writer = response.getWriter();
				writer.write("<html><head></head><body>");
				writer.write(closeWindowMessage);
				writer.write("</body></html>");
				writer.flush();
			} catch (IOException ioe) {
				Logger.logError(this, methodName, request, ioe);
			}
		}
	}

	private HttpServletRequest getDispatchRequest(HttpServletRequest request) {
		// A request stored under the "originalRequest" attribute is used for dispatching when
		// present; otherwise the current request is used.
		HttpServletRequest dispatchRequest = (HttpServletRequest) request.getAttribute("originalRequest");
		if (dispatchRequest == null) {
			dispatchRequest = request;
		}
		return dispatchRequest;
	}

	private void fireLoginEvent(HttpServletRequest request,
			HttpServletResponse response, StateJSON stateJson, JSONObject tokenJSON, OAuthToken token) {

		String methodName = "fireLoginEvent";
		// Missing repository or desktop ids in state fall back to "unknown".
		String repositoryId = stateJson.getRepositoryId("unknown");
		String desktopId = stateJson.getDesktopId("unknown");
		try {
			// Without token JSON nothing is sent here, so the response is left to
			// executeBaseAction, whose result buffer is empty in this branch.
			if (tokenJSON != null) {
				// drop any old logins
				BoxUtil.removeConnection(request, repositoryId);
				// recreate connection with new token
				BoxConnection boxConnection = createBoxConnection(request, response, repositoryId, token);

				// A null connection means no access token was obtained; the redirect below still
				// happens.
				if ( boxConnection != null){
					String userid = boxConnection.getUserId();
					request.setAttribute("userid", userid);
				}

				// Default return target when no "oauthReturnUrl" cookie is found.
				String returnUrl = "../../?debug=true&desktop=" + desktopId;
				// pickup the last return url path
				Cookie[] cookies = request.getCookies();
				// The first cookie named "oauthReturnUrl" wins; its value is URL-decoded before
				// use.
				for (int n = 0; cookies != null && n < cookies.length; ++n) {
					String name = cookies[n].getName();
					if (name != null && name.equals("oauthReturnUrl")) {
						returnUrl = URLDecoder.decode(cookies[n].getValue(), "UTF-8");
						Logger.logDebug(this, methodName, request, "Found return URL: " + returnUrl);
						break;
					}
				}
				
				response.sendRedirect(returnUrl);
				Logger.logDebug(this, methodName, request, "called");
				return;
			}
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
		}
	}

	@Override
	public boolean isSecureServiceEnabled(HttpServletRequest request) {
		boolean isSecureServiceEnabled = super.isSecureServiceEnabled(request);
		// Requests without an action, namely the authorization redirect and provider callbacks,
		// are excluded from the secure service even when the base class enables it.
		if (isSecureServiceEnabled) {
			String action = request.getParameter("action");
			if (action == null) {
				isSecureServiceEnabled = false;
			}
		}
		return isSecureServiceEnabled;
	}

	private BoxConnection createBoxConnection(HttpServletRequest request,
		HttpServletResponse response, String repositoryId, OAuthToken token) throws Exception {
		String accessToken = null;
		BoxConnection boxConnection = null;
		if (token != null) {
			// Forces a refresh, so the connection is built from a newly obtained access token.
			accessToken = token.getAccessToken(true);
		}
		if ( accessToken != null) {			
			boxConnection = new BoxConnection(token, repositoryId, Logger.getLoggingContext(request));

			boxConnection.login();
			// The refresh token reported by the Box connection after login is copied back into the
			// token.
			String refreshToken = boxConnection.getConnection().getRefreshToken();
			token.setRefreshToken(refreshToken);
			// Stored under the repository id, matching the removeConnection call in
			// fireLoginEvent.
			BoxUtil.storeNewConnection(request, boxConnection, repositoryId);
		}
		return boxConnection;
	}
	
	/**
	 * Wraps the JSON carried in the OAuth state parameter; getStateValue builds it before the
	 * authorize redirect, and executeBaseAction reads it from the callback, with short keys
	 * keeping the encoded value small.
	 */
	private static class StateJSON {
		private JSONObject jsonObject;
		
		private static final String CLIENT_HOST = "host";
		private static final String IS_SSL = "ssl";
		private static final String ALT_OUTPUT = "alt";
		private static final String REPOSITORY_ID = "rid";
		private static final String DESKTOP_ID = "did";
		private static final String SCOPE = "sc";

		private StateJSON(String jsonValue) {
			if (jsonValue != null) {
				try {
					// A state that cannot be parsed is replaced by an empty object, so callback
					// handling goes on without context.
					jsonObject = (JSONObject)JSONObject.parse(jsonValue);
				} catch (IOException e) {
					e.printStackTrace();
					jsonObject = new JSONObject();
				}
			
			} else {
				jsonObject = new JSONObject();
			}
		}
		
		/**
		 * Returns the value and removes its key, so the key is absent from the later toString
		 * output; a missing key returns null and changes nothing.
		 */
		private Object pop(Object key) {
			Object value = jsonObject.get(key);
			if (value != null) {
				jsonObject.remove(key);
			}
			return value;
		}

		private String getClientHost() {
			return (String) jsonObject.get(CLIENT_HOST);
		}
		
		private String popClientHost() {
			return (String)pop(CLIENT_HOST);
		}
		
		private void putClientHost(String value) {
			jsonObject.put(CLIENT_HOST, value);
		}
		
		private Boolean isSsl() {
			return (Boolean)jsonObject.get(IS_SSL);
		}
		
		private Boolean popSsl() {
			return (Boolean)pop(IS_SSL);
		}

		private void putIsSsl(Boolean value) {
			jsonObject.put(IS_SSL, value);
		}

		private String getAltOutput() {
			return (String) jsonObject.get(ALT_OUTPUT);
		}

		private void putAltOutput(String value) {
			jsonObject.put(ALT_OUTPUT, value);
		}
		
		/**
		 * The stored value is cast to String and replaced by the default only when the key is
		 * absent or null.
		 */
		private String getValueOrDefault(String key, String defaultValue) {
			String value = (String) jsonObject.get(key);
			if (value == null) {
				value = defaultValue;
			}
			return value;
		}

		private String getRepositoryId(String defaultValue) {
			return getValueOrDefault(REPOSITORY_ID, defaultValue);
		}

		private void putRepositoryId(String value) {
			jsonObject.put(REPOSITORY_ID, value);
		}

		private String getDesktopId(String defaultValue) {
			return getValueOrDefault(DESKTOP_ID, defaultValue);
		}

		private void putDesktopId(String value) {
			jsonObject.put(DESKTOP_ID, value);
		}
		
		private String getScope() {
			return (String)jsonObject.get(SCOPE);
		}
		
		public void putScope(String value) {
			// A null value is ignored, so the key is never present with a null value.
			if (value != null) {
				jsonObject.put(SCOPE, value);
			}
		}

		@Override
		public String toString() {
			return jsonObject.toString();
		}
	}
}
