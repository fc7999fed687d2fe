/*
 * Holds one user's name, password and a flag saying the application server already authenticated
 * that user. The password is stored only as the result of CryptoHelper.encodeUserPassword and is
 * decoded again on each getPassword call.
 */
package com.ibm.ecm.integration.common.authentication;

import com.ibm.ecm.integration.common.util.CryptoHelper;

public class AuthenticationContext {

	private String userName_ = null;
	private String encryptedPassword_ = null;

	private boolean appServerAuthenticated_ = false;

	public AuthenticationContext(String userName, String password,
			boolean appServerAuthenticated) {
		userName_ = userName;
		// A null password leaves the encoded field null, so getPassword later returns an empty
		// string.
		if (null != password)
			encryptedPassword_ = CryptoHelper.encodeUserPassword(password);
		appServerAuthenticated_ = appServerAuthenticated;
	}

	public String getUserName() {
		return userName_;
	}

	public String getPassword() {
		String password = "";
		if (null != encryptedPassword_ && encryptedPassword_.length() > 0)
			password = CryptoHelper.decodeUserPassword(encryptedPassword_);

		return password;
	}

	public boolean appServerAuthenticated() {
		return appServerAuthenticated_;
	}
}
