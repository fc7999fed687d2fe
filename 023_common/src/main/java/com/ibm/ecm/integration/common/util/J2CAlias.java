package com.ibm.ecm.integration.common.util;

/**
 * User id and password of an application server authentication alias (J2C authentication data).
 */
public class J2CAlias {

	private final String userName;
	private final String password;

	public J2CAlias(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}
}
