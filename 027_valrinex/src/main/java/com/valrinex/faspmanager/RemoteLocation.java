package com.valrinex.faspmanager;

/**
 * The server side of a transfer: host, login and its credentials (an SSH private key and/or a
 * password, handed to ascp through its environment).
 */
public class RemoteLocation extends Location {
	private final String host;

	private final String user;

	private final String privateKeyPath;

	private String password;

	public RemoteLocation(String host, String user, String privateKeyPath, String password) {
		this.host = host;
		this.user = user;
		this.privateKeyPath = privateKeyPath;
		this.password = password;
	}

	String getHost() {
		return host;
	}

	String getUser() {
		return user;
	}

	String getPrivateKeyPath() {
		return privateKeyPath;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
