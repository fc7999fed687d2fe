/*
 * Answers JAAS callbacks with the user name, password, Office token and servlet request given at
 * construction. Callbacks of any other type, such as the servlet response callback, are skipped
 * without raising an UnsupportedCallbackException.
 */
package com.ibm.ecm.actions.office.sso;

import com.ibm.wsspi.security.auth.callback.WSServletRequestCallback;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

public class OfficeOnlineCallbackHandler implements CallbackHandler {

	private String username;
	private byte[] password;
	private String officeToken;
	private HttpServletRequest request;
	
	public OfficeOnlineCallbackHandler(String username, byte[] password, String officeToken, HttpServletRequest request){
		super();
		this.username = username;
		this.password = password;
		this.officeToken = officeToken;
		this.request = request;
	}

	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (int i = 0; i < callbacks.length; i++) {
			Callback thisCallback = callbacks[i];
			if (thisCallback instanceof NameCallback) {
				NameCallback nc = (NameCallback) thisCallback;
				nc.setName(username);
			} else if (thisCallback instanceof PasswordCallback) {
				PasswordCallback pc = (PasswordCallback) thisCallback;
				// The bytes are decoded with the platform default charset before becoming the char
				// array; a null password is passed on as null.
				if (password != null) {
					String pass = new String(password);
					pc.setPassword(pass.toCharArray());
				} else {
					pc.setPassword(null);
				}
			} else if(thisCallback instanceof OfficeOnlineCallback){
				OfficeOnlineCallback oc = (OfficeOnlineCallback) thisCallback;
				// Both branches pass the field through as is, so a null token reaches the login
				// module as null and it falls back to the access_token request parameter.
				if(officeToken != null){
					oc.setOfficeToken(officeToken);
				}
				else {
					oc.setOfficeToken(null);
				}
			} else if(thisCallback instanceof WSServletRequestCallback){
				WSServletRequestCallback re = (WSServletRequestCallback) thisCallback;
				// A null request is passed through unchanged, the same way as the token.
				if(request != null){
					re.setHttpServletRequest(request);
				}
				else {
					re.setHttpServletRequest(null);
				}
			}
		}
	}
}
