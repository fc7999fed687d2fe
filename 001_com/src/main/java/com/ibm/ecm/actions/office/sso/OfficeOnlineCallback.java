/*
 * Holds an Office token passed from a callback handler to the login module; the constructor
 * ignores its arguments, so the token is null until setOfficeToken is called.
 */
package com.ibm.ecm.actions.office.sso;

import java.io.Serializable;

import javax.security.auth.callback.Callback;

public class OfficeOnlineCallback implements Callback, Serializable {

	private static final long serialVersionUID = 9122215455859409880L;
	private String officeToken;
	
	public OfficeOnlineCallback(String prompt, boolean echoOn) {
	}

	public void setOfficeToken(String input){
		officeToken = input;
	}
	
	public String getOfficeToken(){
		return officeToken;
	}
}
