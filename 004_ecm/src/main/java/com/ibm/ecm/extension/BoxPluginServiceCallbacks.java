/*
 * Gives plugin code access to Box for the current HTTP request. Both methods pass the stored
 * request to BoxContentUtil, one to recover the Box API connection for a repository and one to
 * fetch a file by id. The constructor is package-private, so only classes in this package create
 * instances.
 */
package com.ibm.ecm.extension;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxFile;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxContentUtil;

import javax.servlet.http.HttpServletRequest;

public class BoxPluginServiceCallbacks {
	private HttpServletRequest request = null;
	private PluginLogger pluginLogger = null;
	private MessageResources navigatorResources = null;

	BoxPluginServiceCallbacks(HttpServletRequest request, PluginLogger pluginLogger,
			MessageResources navigatorResources) {
		this.request = request;
		this.pluginLogger = pluginLogger;
		this.navigatorResources = navigatorResources;
	}

	/**
	 * Returns null when no Box connection can be recovered for the repository; otherwise it
	 * returns the underlying SDK connection.
	 */
	public BoxAPIConnection getBoxConnection(String repositoryId) {
		BoxConnection boxConnection = BoxContentUtil.getRecoverBoxConnection(request, repositoryId);
		return boxConnection != null ? boxConnection.getConnection() : null;
	}

	/**
	 * The verify flag is passed unchanged to BoxContentUtil.retrieveDocument.
	 */
	public BoxFile getBoxDocument(String repositoryId, String documentId, boolean verify) {
		return BoxContentUtil.retrieveDocument(request, repositoryId, documentId, verify);
	}
}
