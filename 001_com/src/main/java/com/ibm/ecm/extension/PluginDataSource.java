/*
 * Abstract base for a connection to an external data source: subclasses supply the id, localized
 * name and description, logon, logout and password change. This class keeps the connection flag,
 * user id, privilege mask and owning plugin id, which those subclasses and callers read and set.
 */
package com.ibm.ecm.extension;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A 'data source' object is used by the FileNet Content Navigator to connect to an external data source, such as ECM System.
 */
public abstract class PluginDataSource {
	/**
	 * Package-private and null until set; outside code can change it only through the final
	 * setPluginId.
	 */
	String pluginId;
	/**
	 * Starts false, and nothing here changes it, so isConnected stays false unless a subclass sets
	 * it, for example in logon.
	 */
	protected boolean connected = false;
	protected String userId = null;
	/**
	 * Starts at 0 and has no setter here, so only a subclass can change it.
	 */
	protected Integer privilegeMask = 0;

	public abstract String getId();

	public abstract String getName(Locale locale);

	public abstract String getDescription(Locale locale);

	public abstract boolean logon(String userid, String password, HttpServletRequest request, String connectionPoint) throws Exception;

	public abstract String getDataSourceClass();

	public abstract void logout(HttpSession session);

	public abstract void changePassword(String userid, String oldPassword, String newPassword, HttpServletRequest request, String connectionPoint) throws Exception;

	public boolean isConnected() {
		return connected;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return this.userId;
	}

	public Integer getPrivilegeMask() {
		return privilegeMask;
	}

	public final String getPluginId() {
		return this.pluginId;
	}

	public final void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}
}
