package com.ibm.ecm.extension.sharepoint.repositoryType;

import com.ibm.ecm.extension.PluginRepositoryConnection;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.sharepoint.repositoryType.model.Connection;

import javax.servlet.http.HttpSession;

/**
 * Logs off a SharePoint connection: its HTTP client, with the credentials and session cookies it
 * holds, is closed. The web app removes the connection from the session itself.
 */
public class SharePointRepositoryLogoff {

	public SharePointRepositoryLogoff() {
	}

	public void logoff(PluginServiceCallbacks callbacks, HttpSession session, PluginRepositoryConnection connection) throws Exception {
		String methodName = "logoff"; //$NON-NLS-1$
		callbacks.getLogger().logEntry(this, methodName);
		if (connection instanceof Connection && ((Connection) connection).httpclient != null) {
			((Connection) connection).httpclient.close();
		}
		callbacks.getLogger().logExit(this, methodName);
	}
}
