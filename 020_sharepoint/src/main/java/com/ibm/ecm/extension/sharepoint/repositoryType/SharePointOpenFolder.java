package com.ibm.ecm.extension.sharepoint.repositoryType;

import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.sharepoint.repositoryType.model.Connection;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Date;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SharePointOpenFolder is a plug-in service to expand a repository folder in
 * the Browse view
 * 
 */
public class SharePointOpenFolder extends PluginService {

	/**
	 * Constant representing a site
	 */
	public static final int SHAREPOINT_SITE = 0;

	/**
	 * Constant representing a library
	 */
	public static final int SHAREPOINT_LIBRARY = 1;

	/**
	 * Constant representing a folder
	 */
	public static final int SHAREPOINT_FOLDER = 2;

	/**
	 * This will be the ID of the service used for getting the folder contents.
	 * It must be unique across all plug-ins. It cannot be changed. It can be
	 * any valid service string. Care should be taken to ensure that this does
	 * not match any existing APIs. There is a validation that will occur when
	 * the plug-in is validated.
	 * 
	 * @return The ID for the new IBM ECM service.
	 */
	public String getId() {
		return "SharePointOpenFolder";
	}

	/**
	 * This is the ID for an existing service that is being overridden by this
	 * service. This is optional. This allows a third party to override any
	 * existing services provided by IBM ECM. Care should be taken to preserve
	 * the context of the original service. There is a validation that will
	 * occur when the plug-in is validated. This is optional.
	 * 
	 * @return The ID of the service which is being overridden. If this returns
	 *         null or empty, it is defining a new service, not overriding an
	 *         existing one.
	 */
	public String getOverriddenService() {
		return "openFolder";
	}

	public void execute(PluginServiceCallbacks callbacks,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		final String classname = "SharePointOpenFolder";
		final String methodname = "execute";
		callbacks.getLogger().logEntry(this, methodname, request);
		Date start1 = callbacks.getLogger().logPerf(this, methodname, request,
				classname + ".execute - start");

		// extract variables sent over the request
		String repositoryId = request.getParameter("repositoryId");
		callbacks.getLogger()
				.logDebug(this, methodname, "Repository ID: " + repositoryId);
		// the type is SHAREPOINT_SITE, SHAREPOINT_LIBRARY or
		// SHAREPOINT_FOLDER
		Integer type = Integer.parseInt(request.getParameter("type"));
		callbacks.getLogger().logDebug(this, methodname, "Type: " + type);

		String parentUrl = request.getParameter("url");
		callbacks.getLogger().logDebug(this, methodname, "Url: " + parentUrl);

		StringBuilder sb = new StringBuilder();
		sb.append(parentUrl);
		if (parentUrl.lastIndexOf("/") != parentUrl.length() - 1) {
			sb.append("/");
		}
		String basicUrl = sb.toString();

		JSONResponse responseJSON = new JSONResponse();

		// this is the final list of children with all the property names still
		// as SharePoint
		JSONArray spChildren = new JSONArray();

		// get the repository utils
		SharePointRepositoryUtils spUtils = new SharePointRepositoryUtils();

		try {
			callbacks.getLogger().logDebug(this, methodname,
					"Getting connection");
			Date start2 = callbacks.getLogger().logPerf(this, methodname,
					request, "Getting connection - start");

			// get the connection to the library
			Connection spconnection = (Connection) callbacks
					.getPluginRepositoryConnection(repositoryId);
			if (spconnection == null) {
				// the library may belong to a different site than the current
				// repository, so connect to it using the existing credentials.
				callbacks.getLogger().logDebug(this, methodname,
						"Getting connection for site using existing repository");
				spconnection = spUtils.getConnectionForHost(request, callbacks,
						parentUrl);
			}

			callbacks.getLogger().logPerf(this, methodname, request, start2,
					"Getting connection - completed");

			if (spconnection == null) {
				// the user session has expired
				callbacks.getLogger().logDebug(this, methodname,
						"Session expired");
				ResourceBundle res = ResourceBundle.getBundle(
						"com.ibm.ecm.extension.sharepoint.nls.messages",
						request.getLocale(), getClass().getClassLoader());
				responseJSON = spUtils.getSessionExpiredJSONResponse(res);
			} else {
				String result;
				JSONObject allResults;
				JSONArray allResultsArray;
				JSONObject child;
				JSONObject metadata;
				switch (type) {
				case SHAREPOINT_SITE:
					// get all the subsites
					sb.append("_api/web/webs/");
					sb.append("?$select=Title,Url&$filter=");
					sb.append("AppInstanceId eq guid'00000000-0000-0000-0000-000000000000'");
					sb.append("&$orderby=");
					sb.append("Title asc");
					callbacks.getLogger().logDebug(this, methodname,
							"Getting subsites. URL: " + sb);

					Date start3 = callbacks.getLogger().logPerf(this,
							methodname, request, "Getting subsites - start");

					result = spUtils.callService(sb.toString(),
							spconnection.httpclient, false, request);

					callbacks.getLogger().logPerf(this, methodname, request,
							start3, "Getting subsites - completed");

					allResults = spUtils.parseJson(result);
					allResultsArray = (JSONArray) allResults.get("results");
					for (int i = 0; i < allResultsArray.size(); i++) {
						child = (JSONObject) allResultsArray.get(i);
						child.put("type", SHAREPOINT_SITE);
						child.remove("__metadata");
						spChildren.add(child);
					}

					// get all the libraries suitable for document upload
					sb = new StringBuilder();
					sb.append(basicUrl);
					sb.append("_api/web/lists");
					sb.append("?$select=Title,EnableVersioning,EnableMinorVersions,ForceCheckout&$filter=");
					sb.append("((BaseTemplate eq 101) and (AllowContentTypes eq true) and (EnableFolderCreation eq true))");
					sb.append("&$orderby=");
					sb.append("Title asc");
					callbacks
							.getLogger()
							.logDebug(
									this,
									methodname,
									"Getting libraries. URL: "
											+ sb);

					Date start4 = callbacks.getLogger().logPerf(this,
							methodname, request, "Getting libraries - start");

					result = spUtils.callService(sb.toString(),
							spconnection.httpclient, false, request);

					callbacks.getLogger().logPerf(this, methodname, request,
							start4, "Getting libraries - completed");

					allResults = spUtils.parseJson(result);
					allResultsArray = (JSONArray) allResults.get("results");
					for (int i = 0; i < allResultsArray.size(); i++) {
						child = (JSONObject) allResultsArray.get(i);
						metadata = (JSONObject) child.get("__metadata");
						child.put("Url",
								spUtils.getItemUrl(sb.toString(),
										(String) metadata.get("id")));
						child.put("type", SHAREPOINT_LIBRARY);
						child.remove("__metadata");
						spChildren.add(child);
					}
					break;
				case SHAREPOINT_LIBRARY:
				case SHAREPOINT_FOLDER:
					// get all the folders in the current library path. filter
					// out the forms folder as it is the default library folder
					if (type.intValue() == SHAREPOINT_LIBRARY) {
						sb.append("RootFolder/Folders?$select=Name&$filter=Name ne 'Forms'&$orderby=Name asc");
					} else {
						// get all the folders
						sb.append("Folders?$select=Name&$orderby=Name asc");
					}

					callbacks.getLogger().logDebug(this, methodname,
							"Getting folders. URL: " + sb);

					Date start5 = callbacks.getLogger().logPerf(this,
							methodname, request, "Getting folders - start");

					result = spUtils.callService(sb.toString(),
							spconnection.httpclient, false, request);

					callbacks.getLogger().logPerf(this, methodname, request,
							start5, "Getting folders - completed");

					allResults = spUtils.parseJson(result);
					allResultsArray = (JSONArray) allResults.get("results");
					for (int i = 0; i < allResultsArray.size(); i++) {
						child = (JSONObject) allResultsArray.get(i);
						metadata = (JSONObject) child.get("__metadata");
						child.put("Url",
								spUtils.getItemUrl(sb.toString(),
										(String) metadata.get("id")));
						child.put("type", SHAREPOINT_FOLDER);
						child.remove("__metadata");
						spChildren.add(child);
					}
					break;
				}

			}

			responseJSON.put("children", spChildren);
		} catch (Exception e) {
			callbacks.getLogger().logError(this, methodname, e);
			ResourceBundle res = ResourceBundle.getBundle(
					"com.ibm.ecm.extension.sharepoint.nls.messages",
					request.getLocale(), getClass().getClassLoader());

			if (e instanceof SharePointException) {
				SharePointException spe = (SharePointException) e;
				int statusCode = ((SharePointException) e).getStatusCode();
				if ((statusCode == 401)
						|| (statusCode == 404)) {
					// report a 401 or 404 as an unavailable site or library
					spe.setErrorMessageId("sharepoint.error.site.library.notfound");
				}
				responseJSON = spUtils.handleException(res, response, spe);
			} else {
				responseJSON = spUtils.handleException(res, response, e);
			}
		}

		callbacks.writeJSONResponse(responseJSON, response);

		callbacks.getLogger().logPerf(this, methodname, request, start1,
				classname + ".execute - completed");
		callbacks.getLogger().logExit(this, methodname, request);
	}
}
