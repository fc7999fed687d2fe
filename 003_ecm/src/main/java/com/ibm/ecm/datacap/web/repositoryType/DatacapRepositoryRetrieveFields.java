/*
 * Proxies a wTM call through onExecute and writes the result back. When the EDSSupportPlugin
 * updateObjectType API is present, it first merges EDS initial values and choice lists into the
 * returned fields. The api and fileType parameters decide which fields take part: data-file
 * criterias, page-file FNodes, setup DCO fields, or the extra batch fields of GetBatchList and
 * CreateBatch. Each merging branch packs the fields as a criterias array in a JSONResponse, passes
 * it to updateObjectType with "initialNewObject", and matches the returned objects to fields by
 * symbolicName.
 */
package com.ibm.ecm.datacap.web.repositoryType;

import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.datacap.web.pluginservice.DatacapWebPluginProxyService;
import com.ibm.ecm.datacap.web.repositoryType.model.DatacapAppConnection;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.json.JSONEditAttributesRequest;
import com.ibm.ecm.json.JSONRequest;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Forwards field requests to wTM and fills the returned fields with EDS values
 * when the EDSSupportPlugin is available.
 */
public class DatacapRepositoryRetrieveFields extends DatacapWebPluginProxyService
{

	public void performAction(PluginServiceCallbacks callbacks, RepositoryConfig repositoryConfig, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		/*
		 * Handles GetFile (dataFile and pageFile), GetSetupDCOFile, GetBatchList and CreateBatch
		 * requests.
		 */
		String methodName = "performAction"; //$NON-NLS-1$

		logEntry(methodName);
		// When the body cannot be read as a JSONEditAttributesRequest, nothing is written and the
		// method only logs its exit.
		JSONRequest jsonRequest = callbacks.readJSONRequest(request, response, JSONEditAttributesRequest.class);
		if (jsonRequest != null)
		{
			String repositoryId = request.getParameter("repositoryId"); //$NON-NLS-1$
			DatacapAppConnection connection = (DatacapAppConnection) callbacks.getPluginRepositoryConnection(repositoryId);
			String applicationName = connection.getDcAppName();
			String fileType = request.getParameter("fileType");

			JSONResponse jsonResponse = new JSONResponse();
			
			// onExecute performs the wTM request. A null result ends the method here without
			// writing a body.
			String wTMResponseString = onExecute(callbacks, request, response);

			if (wTMResponseString == null)
				return;
			JSONObject initialJsonResponse = (JSONObject) JSONObject.parse(wTMResponseString);

			String apiString = request.getParameter("api").toString(); //$NON-NLS-1$
			logger.logDebug(this, "performAction ", "repositoryId = " + repositoryId + " applicationName = " + applicationName + "api = " + apiString);

			// Without the EDS API the parsed wTM JSON is written back unchanged.
			if (!callbacks.pluginAPIExists("EDSSupportPlugin", "updateObjectType"))
			{
				logger.logDebug(this, methodName, "EDSSupportPlugin does not installed or enabled, directly forward the original response");
				response.getWriter().write(initialJsonResponse.toString());
			} else if (apiString.indexOf("GetBatchList") < 0 && apiString.indexOf("CreateBatch") < 0 || !callbacks.pluginAPIExists("EDSSupportPlugin", "updateObjectType"))
			{

				if (apiString.indexOf("GetFile") >= 0 && "dataFile".equals(fileType))
				{
					logger.logDebug(this, methodName, "Fill EDS payload for DataFile(Verify client)");
					// The data-file criterias are passed through to the client without calling
					// EDS.
					JSONArray jsonAttributes = (JSONArray) initialJsonResponse.get("criterias"); //$NON-NLS-1$
					jsonResponse.put("criterias", jsonAttributes);
					callbacks.writeJSONResponse(jsonResponse, response);
				}
				else if (apiString.indexOf("GetFile") >= 0 && "pageFile".equals(fileType))
				{
					logger.logDebug(this, methodName, "Fill EDS payload for RuntimeDCO(eg. verify.xml Verify/Classify client)");
					JSONArray batchLevelNodes = (JSONArray) initialJsonResponse.get("FNodes");
					jsonResponse.put("criterias", batchLevelNodes);

					// The FNodes array is sent to EDS and updated in place, so initialJsonResponse
					// already holds the changes before it is written.
					JSONArray edsResponse = (JSONArray) callbacks.executePluginAPI("EDSSupportPlugin", "updateObjectType", new Object[] { repositoryId, applicationName, null,
							"initialNewObject", jsonResponse, null });
					if (edsResponse != null)
					{
						for (int i = 0; i < batchLevelNodes.size(); i++)
						{
							JSONObject jo = (JSONObject) batchLevelNodes.get(i);
							String id = jo.get("id").toString();
							for (Object edsObj : edsResponse)
							{
								if (id.equals(((JSONObject) edsObj).get("symbolicName")))
								{
									// Only a missing or empty value takes the EDS initialValue; an
									// existing value is kept.
									if (jo.get("value") == null || "".equals(jo.get("value").toString()))
										jo.put("value", ((JSONObject) edsObj).get("initialValue"));
									if (((JSONObject) edsObj).get("choiceList") != null)
									{
										JSONArray choiceListInEDS = (JSONArray) ((JSONObject) ((JSONObject) edsObj).get("choiceList")).get("choices");
										// Choices are renamed by a text replace on the serialized
										// JSON. For example, {"displayName":"Yes","value":"Y"}
										// becomes {"label":"Yes","value":"Y"}.
										String pvrChoicesStr = choiceListInEDS.toString().replaceAll("\"displayName\":", "\"label\":");
										jo.put("choices", JSONArray.parse(pvrChoicesStr));
									}
								}
							}
						}
					}

					initialJsonResponse.put("FNodes", batchLevelNodes);

					response.getWriter().write(initialJsonResponse.toString());
				}
				else if (apiString.indexOf("GetSetupDCOFile") >= 0 && callbacks.pluginAPIExists("EDSSupportPlugin", "updateObjectType"))
				{
					logger.logDebug(this, methodName, "Fill EDS payload for SetupDCO(eg. FastClaim.xml Start Panel)");
					JSONObject setupDCOJson = (JSONObject) initialJsonResponse.get("S");
					JSONArray fieldNodes = (JSONArray) setupDCOJson.get("F");

					JSONArray jsonAttributes = new JSONArray();
					// Setup DCO fields are identified by their type and sent with empty values.
					for (Object jo : fieldNodes)
					{
						JSONObject element = new JSONObject();
						element.put("id", ((JSONObject) jo).get("type"));
						element.put("name", ((JSONObject) jo).get("type"));
						element.put("value", "");
						jsonAttributes.add(element);
					}
					jsonResponse.put("criterias", jsonAttributes);

					JSONArray edsResponse = (JSONArray) callbacks.executePluginAPI("EDSSupportPlugin", "updateObjectType", new Object[] { repositoryId, applicationName, null,
							"initialNewObject", jsonResponse, null });
					if (edsResponse != null)
					{
						for (int i = 0; i < fieldNodes.size(); i++)
						{
							JSONObject jo = (JSONObject) fieldNodes.get(i);
							String id = jo.get("type").toString();
							for (Object edsObj : edsResponse)
							{
								if (id.equals(((JSONObject) edsObj).get("symbolicName")))
								{
									// Unlike the page-file branch, every matched field takes the
									// EDS initialValue, even when it already has a value.
									jo.put("value", ((JSONObject) edsObj).get("initialValue"));
									if (((JSONObject) edsObj).get("choiceList") != null)
									{
										JSONArray choiceListInEDS = (JSONArray) ((JSONObject) ((JSONObject) edsObj).get("choiceList")).get("choices");
										String pvrChoicesStr = choiceListInEDS.toString().replaceAll("\"displayName\":", "\"label\":");
										jo.put("choices", JSONArray.parse(pvrChoicesStr));
									}
								}
							}
						}
					}
					response.getWriter().write(initialJsonResponse.toString());
				}
			} else
			{
				logger.logDebug(this, methodName, "Fill EDS payload for batch level extra fields(Edit Batch Dialog)");

				JSONObject xtraBatchFieldsJSON = null;
				JSONArray batchArray = null;
				JSONObject batchItemJSON = null;

				if (apiString.indexOf("GetBatchList") >= 0)
				{
					batchArray = (JSONArray) initialJsonResponse.get("Batches");
					// An empty Batches array is written back unchanged. Otherwise only the first
					// batch's xtraBatchFields is processed.
					if (batchArray.isEmpty())
					{
						response.getWriter().write(initialJsonResponse.toString());
						logExit(methodName);
						return;
					}
					batchItemJSON = (JSONObject) batchArray.get(0);
					xtraBatchFieldsJSON = (JSONObject) batchItemJSON.get("xtraBatchFields");
				}
				else if (apiString.indexOf("CreateBatch") >= 0)
				{
					xtraBatchFieldsJSON = (JSONObject) initialJsonResponse.get("xtraBatchFields");
				}
				JSONArray xtraBatchFieldsArray = (JSONArray) xtraBatchFieldsJSON.get("Fields");

				JSONArray jsonAttributes = new JSONArray();
				// Each extra field is sent with its field name as id, name and field, together
				// with its wTM value.
				for (Object jo : xtraBatchFieldsArray)
				{
					JSONObject element = new JSONObject();
					element.put("id", ((JSONObject) jo).get("field"));
					element.put("name", ((JSONObject) jo).get("field"));
					element.put("value", ((JSONObject) jo).get("value"));
					element.put("field", ((JSONObject) jo).get("field"));
					jsonAttributes.add(element);
				}
				jsonResponse.put("criterias", jsonAttributes);

				JSONArray edsResponse = (JSONArray) callbacks.executePluginAPI("EDSSupportPlugin", "updateObjectType", new Object[] { repositoryId, applicationName, null,
						"initialNewObject", jsonResponse, null });
				if (edsResponse != null)
				{
					for (int i = 0; i < jsonAttributes.size(); i++)
					{
						JSONObject jo = (JSONObject) jsonAttributes.get(i);
						String id = jo.get("id").toString();
						for (Object edsObj : edsResponse)
						{
							// A matched EDS object replaces the element at index i. It takes over
							// field, name and the wTM value, so the wTM value overwrites any value
							// the EDS object carried.
							if (id.equals(((JSONObject) edsObj).get("symbolicName")))
							{
								((JSONObject) edsObj).put("field", jo.get("id")); // keep the original id in field
								((JSONObject) edsObj).put("name", jo.get("name"));
								((JSONObject) edsObj).put("value", jo.get("value"));

								jsonAttributes.set(i, edsObj);
							}
						}
					}
				}

				// rebuild the response
				xtraBatchFieldsJSON.put("Fields", jsonAttributes);
				// The rebuilt Fields array is put back where it was read from: the first batch for
				// GetBatchList, or the top level for CreateBatch.
				if (apiString.indexOf("GetBatchList") >= 0)
				{
					batchItemJSON.put("xtraBatchFields", xtraBatchFieldsJSON);
					batchArray.set(0, batchItemJSON);
					initialJsonResponse.put("Batches", batchArray);
				}
				else if (apiString.indexOf("CreateBatch") >= 0)
				{
					initialJsonResponse.put("xtraBatchFields", xtraBatchFieldsJSON);
				}
				response.getWriter().write(initialJsonResponse.toString());
			}
		}
		logExit(methodName);
	}
	
}
