package com.ibm.ecm.extension;

import com.ibm.ecm.util.p8.P8Connection;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class for plug-in service to work with the P8 connection.
 */
public class P8PluginServiceUtil {

	/**
	 * Get the P8 connection corresponding to this repository.
	 * 
	 * @param request
	 * @param repositoryId
	 * @return P8 connection (or null if there has not been a connection established for this repository yet)
	 */
	public static P8Connection getP8Connection(HttpServletRequest request, String repositoryId) {
		// The "p8_servers" key selects the stored P8 connections, and the cast assumes every entry
		// there is a P8Connection. Gives null when none exists yet.
		return (P8Connection) PluginServiceUtil.getConnection(request, "p8_servers", repositoryId);
	}
}
