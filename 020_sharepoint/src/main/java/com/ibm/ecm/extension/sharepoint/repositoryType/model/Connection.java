package com.ibm.ecm.extension.sharepoint.repositoryType.model;

import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.extension.PluginRepositoryConnection;
import com.ibm.ecm.extension.sharepoint.repositoryType.SharePointRepositoryUtils;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * A logged on connection to a SharePoint site: an HTTP client that holds the user's credentials
 * for the site's host and the cookies of the session.
 */
public class Connection extends PluginRepositoryConnection {

	/**
	 * The client used for every call to the site, see SharePointRepositoryUtils.callService.
	 */
	public CloseableHttpClient httpclient;

	private RepositoryConfig repositoryConfig;

	/**
	 * Logs on to the site of the repository (its server name): the credentials are checked by
	 * reading the site. A "domain\\user" user id is sent with its domain.
	 * 
	 * @throws Exception a SharePointException with the HTTP status (401 for bad credentials, 404
	 *             for an unknown site), or the exception of an unreachable or malformed URL
	 */
	public Connection(String type, String userid, String password, RepositoryConfig repositoryConfig,
			HttpServletRequest request) throws Exception {
		super(type, userid, userid);
		this.repositoryConfig = repositoryConfig;

		String serverName = repositoryConfig.getServerName();
		URL url = new URL(serverName);
		String user = userid;
		String domain = null;
		int separator = userid == null ? -1 : userid.indexOf('\\');
		if (separator > 0) {
			domain = userid.substring(0, separator);
			user = userid.substring(separator + 1);
		}
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(new AuthScope(url.getHost(), url.getPort()),
				new NTCredentials(user, password, null, domain));
		httpclient = HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider).build();

		try {
			String siteUrl = serverName.endsWith("/") ? serverName : serverName + "/"; //$NON-NLS-1$
			new SharePointRepositoryUtils().callService(siteUrl + "_api/web", httpclient, false, request); //$NON-NLS-1$
		} catch (Exception e) {
			httpclient.close();
			throw e;
		}
	}

	public RepositoryConfig getRepositoryConfig() {
		return repositoryConfig;
	}
}
