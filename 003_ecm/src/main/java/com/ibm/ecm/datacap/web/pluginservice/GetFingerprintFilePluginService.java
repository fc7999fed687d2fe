/*
 * Serves the fingerprint image for a repository's Datacap application. The wTM URI and application
 * name come from the repository configuration. They build the API path
 * Admin/GetFingerprintFile/{app}/{fpId}, which is also the cache key. A cached image is written
 * straight to the response. Otherwise wTM is called, and WTMImageCallback handles its answer and
 * the response.
 */
package com.ibm.ecm.datacap.web.pluginservice;

import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.datacap.web.DatacapException;
import com.ibm.ecm.datacap.web.resources.DCMessage;
import com.ibm.ecm.datacap.web.resources.DCMessage.MessageType;
import com.ibm.ecm.datacap.web.util.BatchImageLocalManager;
import com.ibm.ecm.datacap.web.util.DatacapRepositoryConfigParamUtil;
import com.ibm.ecm.datacap.web.util.DatacapResponse;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.datacap.wtm.wrapper.DatacapWTMRequestWrapper;
import com.ibm.ecm.extension.datacap.wtm.wrapper.WTMUtil;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends the image of the fingerprint fpId of the repository's application, which the panel
 * designer shows behind a panel. The image is read through the wTM GetFingerprintFile API,
 * converted to PNG and kept in the local image cache.
 */
public class GetFingerprintFilePluginService extends AbstractDatacapService {

	public String getId() {
		return "DatacapWebPluginService_getFingerprintFile";
	}

	@Override
	public String onExecute(PluginServiceCallbacks callbacks, HttpServletRequest request,
			HttpServletResponse response) throws DatacapException {
		final String methodName = "onExecute";
		logEntry(methodName);
		String repositoryId = request.getParameter("repositoryId");
		String fpId = request.getParameter("fpId");
		String wTMURI = null;
		String requestApp = null;
		try {
			RepositoryConfig repositoryConfig = Config.getRepositoryConfigUsingIdOrServerName(request, repositoryId);
			wTMURI = (String) DatacapRepositoryConfigParamUtil.getParameterValueByName(repositoryConfig, "wTMURI");
			requestApp = (String) DatacapRepositoryConfigParamUtil.getParameterValueByName(repositoryConfig, "appName");
		} catch (Exception e) {
			DCMessage msg = DCMessage.getDCMessage("DC_GET_REP_PARA_ERROR", MessageType.ERROR, request.getLocale());
			throw new DatacapException(msg, e);
		}
		// For app "APT" and fpId "1234" this gives "Admin/GetFingerprintFile/APT/1234". A missing
		// parameter appears as "null" in the path.
		String api = "Admin/GetFingerprintFile/" + requestApp + "/" + fpId;
		if (isDebugEnabled()) {
			logDebug(methodName, "api = " + api);
		}

		// The web application root is the folder under which BatchImageLocalManager keeps its
		// dcimagecache files, named by a SHA-256 digest of the api string.
		String rootPath = request.getSession().getServletContext().getRealPath("/");
		InputStream cachedImageInputStream = BatchImageLocalManager.readImageContentFromLocal(rootPath, api);
		// A cache miss goes to wTM. The same api string is passed to the callback, so the image it
		// gets is tied to the key read here.
		if (cachedImageInputStream == null) {
			DatacapWTMRequestWrapper wtmrequest = new DatacapWTMRequestWrapper(wTMURI, request.getSession(), api, "GET", null,
					null, DatacapResponse.DataFormat.IMAGE, requestApp, request.getLocale());
			WTMUtil.executeWTM(wtmrequest, repositoryId, new WTMImageCallback(request, response, api, false, api));
		} else {
			// On a cache hit no wTM session or request is made.
			new WTMImageCallback(response, cachedImageInputStream).execute();
		}
		logExit(methodName);
		// the image has been written to the response already
		return null;
	}
}
