/*
 * Gives plugin code access to CMIS for the current HTTP request. A session is looked up through
 * CMISPluginServiceUtil's connection lookup, and documents are fetched through CMISContentUtil,
 * both using the stored request. Only classes in this package can construct it.
 */
package com.ibm.ecm.extension;

import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.util.cmis.CMISConnection;
import com.ibm.ecm.util.cmis.CMISContentUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Session;

public class CMISPluginServiceCallbacks {
	private HttpServletRequest request = null;
	private PluginLogger pluginLogger = null;
	private MessageResources navigatorResources = null;

	CMISPluginServiceCallbacks(HttpServletRequest request, PluginLogger pluginLogger,
			MessageResources navigatorResources) {
		this.request = request;
		this.pluginLogger = pluginLogger;
		this.navigatorResources = navigatorResources;
	}

	/**
	 * Returns null when no CMIS connection is registered for the repository id; otherwise it
	 * returns that connection's session.
	 */
	public Session getCMISSession(String repositoryId) {
		CMISConnection cmisConnection;
		Session cmisSession = null;

		cmisConnection = CMISPluginServiceUtil.getCMISConnection(request, repositoryId);
		if (cmisConnection != null) {
			cmisSession = cmisConnection.getCMISSession();
		}
		return cmisSession;
	}

	/**
	 * The document lookup goes straight to CMISContentUtil and does not call getCMISSession first.
	 */
	public Document getCMISDocument(String repositoryId, String documentId) {
		return CMISContentUtil.retrieveDocument(request, repositoryId, documentId);
	}
}
