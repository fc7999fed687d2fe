// Stand-in for the application server's JAAS callback handler factory (com.ibm.wsspi.security.auth.callback):
// the handlers answer the standard name, password and realm callbacks and the request/response
// callbacks from the values they were made with, and reject every other callback.
package com.ibm.wsspi.security.auth.callback;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.RealmCallback;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WSCallbackHandlerFactory {

	private static final WSCallbackHandlerFactory INSTANCE = new WSCallbackHandlerFactory();

	protected WSCallbackHandlerFactory() {
	}

	public static WSCallbackHandlerFactory getInstance() {
		return INSTANCE;
	}

	/** A handler for a login with a single sign-on token: it carries no name or password. */
	public CallbackHandler getCallbackHandler(byte[] credentialToken) {
		// The credential token is ignored here, so this handler fills no callback and throws
		// UnsupportedCallbackException on the first one it gets, unlike the server's handler,
		// which hands the token to the login.
		return new Handler(null, null, null, null, null);
	}

	public CallbackHandler getCallbackHandler(String userId, String realm, String password,
			HttpServletRequest request, HttpServletResponse response, Map properties) {
		return new Handler(userId, realm, password, request, response);
	}

	private static class Handler implements CallbackHandler {
		private final String userId;
		private final String realm;
		private final String password;
		private final HttpServletRequest request;
		private final HttpServletResponse response;

		Handler(String userId, String realm, String password, HttpServletRequest request, HttpServletResponse response) {
			this.userId = userId;
			this.realm = realm;
			this.password = password;
			this.request = request;
			this.response = response;
		}

		public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
			for (Callback callback : callbacks) {
				if (callback instanceof NameCallback && userId != null) {
					((NameCallback) callback).setName(userId);
				} else if (callback instanceof PasswordCallback && password != null) {
					((PasswordCallback) callback).setPassword(password.toCharArray());
				} else if (callback instanceof RealmCallback && realm != null) {
					((RealmCallback) callback).setText(realm);
				} else if (callback instanceof WSServletRequestCallback && request != null) {
					((WSServletRequestCallback) callback).setHttpServletRequest(request);
				} else if (callback instanceof WSServletResponseCallback && response != null) {
					((WSServletResponseCallback) callback).setHttpServletResponse(response);
				} else {
					throw new UnsupportedCallbackException(callback);
				}
			}
		}
	}
}
