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

public class SharePointGetDefaultContentType extends PluginService {
	/**
	 * This will be the ID of the service used for getting the default content
	 * type. It must be unique across all plug-ins. It cannot be changed. It can
	 * be any valid API string. Care should be taken to ensure that this does
	 * not match any existing APIs. There is a validation that will occur when
	 * the plug-in is validated.
	 * 
	 * @return The ID for the new IBM ECM API.
	 */
	public String getId() {
		return "SharePointGetDefaultContentType";
	}

	/**
	 * This is the ID for an existing service that is being overridden by this
	 * API. This is optional. This allows a third party to override any existing
	 * APIs provided by IBM ECM. Care should be taken to preserve the context of
	 * the original API. There is a validation that will occur when the plug-in
	 * is validated. This is optional.
	 * 
	 * @return The ID of the service which is being overridden. If this returns
	 *         null or empty, it is defining a new service, not overriding an
	 *         existing one.
	 */
	public String getOverriddenService() {
		return null;
	}

	/**
	 * This will get the first content type of the library that has a document
	 * template, together with its visible and editable fields.
	 */
	public void execute(PluginServiceCallbacks callbacks,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		final String classname = "SharePointGetDefaultContentType";
		final String methodname = "execute";
		callbacks.getLogger().logEntry(this, methodname, request);
		Date start1 = callbacks.getLogger().logPerf(this, methodname, request,
				classname + ".execute - start");

		// extract variables sent over the request
		String repositoryId = request.getParameter("repositoryId");
		String repositoryUrl = request.getParameter("url");

		JSONResponse responseJSON = new JSONResponse();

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
						repositoryUrl);
			}

			callbacks.getLogger().logPerf(this, methodname, request, start2,
					"Getting connection - completed");

			if (spconnection != null) {
				// build the REST call to get the content types in the
				// library
				StringBuilder sb = new StringBuilder();
				sb.append(repositoryUrl);
				if (repositoryUrl.lastIndexOf("/") != repositoryUrl.length() - 1) {
					sb.append("/");
				}
				sb.append("ContentTypes?$select=Name, Id, DocumentTemplate");
				callbacks.getLogger().logDebug(this, methodname,
						"Getting content types for library. URL: " + sb);

				Date start3 = callbacks.getLogger().logPerf(this, methodname,
						request, "Getting content types - start");

				String result = spUtils.callService(sb.toString(),
						spconnection.httpclient, false, request);

				callbacks.getLogger().logPerf(this, methodname, request, start3,
						"Getting content types - completed");

				JSONObject jsonResult = spUtils.parseJson(result);
				JSONArray allArray = (JSONArray) jsonResult.get("results");
				JSONObject firstItem = null;
				for (int i = 0; i < allArray.size(); i++) {
					JSONObject originalItem = (JSONObject) allArray.get(i);
					String docTemplate = (String) originalItem
							.get("DocumentTemplate");

					// we need to find the first item that has a default
					// template
					if (docTemplate.length() > 0) {
						firstItem = originalItem;
						break;
					}
				}

				if (firstItem != null) {
					callbacks.getLogger().logDebug(this, methodname,
							"Found default content type.");

					// we need to return the id and name of this content type
					responseJSON.put("name", firstItem.get("Name"));
					JSONObject idItem = (JSONObject) firstItem.get("Id");
					responseJSON.put("id", idItem.get("StringValue"));

					// figure out the metadata id so that we can use the id to
					// then get the fields
					JSONObject metadataItem = (JSONObject) firstItem
							.get("__metadata");

					// build the REST call to return all the fields in the
					// content type that are valid (visible and not read only)
					String itemUrl = spUtils.getItemUrl(sb.toString(),
							(String) metadataItem.get("id"));
					sb = new StringBuilder();
					sb.append(itemUrl);
					sb.append("/Fields?$filter=((FieldTypeKind ne 12) and (FieldTypeKind ne 18) and (Hidden eq false) and (ReadOnlyField eq false))");
					callbacks
							.getLogger()
							.logDebug(
									this,
									methodname,
									"Getting fields in content type. URL: "
											+ sb);

					Date start4 = callbacks.getLogger().logPerf(this,
							methodname, request,
							"Getting content type fields - start");

					result = spUtils.callService(sb.toString(),
							spconnection.httpclient, false, request);

					callbacks.getLogger().logPerf(this, methodname, request,
							start4, "Getting content type fields - completed");

					JSONObject tempJSON = spUtils.parseJson(result);
					allArray = (JSONArray) tempJSON.get("results");

					responseJSON.put("fields", allArray);
				}
			} else {
				callbacks.getLogger().logDebug(this, methodname,
						"Session expired");
				ResourceBundle res = ResourceBundle.getBundle(
						"com.ibm.ecm.extension.sharepoint.nls.messages",
						request.getLocale(), getClass().getClassLoader());
				responseJSON = spUtils.getSessionExpiredJSONResponse(res);
			}
		} catch (Exception e) {
			callbacks.getLogger().logError(this, methodname, e);
			ResourceBundle res = ResourceBundle.getBundle(
					"com.ibm.ecm.extension.sharepoint.nls.messages",
					request.getLocale(), getClass().getClassLoader());
			responseJSON = spUtils.handleException(res, response, e);
		}

		callbacks.writeJSONResponse(responseJSON, response);

		callbacks.getLogger().logPerf(this, methodname, request, start1,
				classname + ".execute - completed");
		callbacks.getLogger().logExit(this, methodname, request);
	}
}
