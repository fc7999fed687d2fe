package com.ibm.ecm.actions.office.sso;

import java.io.Serializable;

/**
 * A private credential of a subject signed on through Office Online: the named Office token the
 * WOPI request carried.
 */
public class OfficeOnlineCredential implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String token;

	public OfficeOnlineCredential(String name, String token) {
		this.name = name;
		this.token = token;
	}
}
