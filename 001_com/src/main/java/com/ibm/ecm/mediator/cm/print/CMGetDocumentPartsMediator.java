/*
 * Builds a fresh JSON object that lists each requested document id with its content elements, each
 * as an index and MIME type pair, plus a total count of the elements written. Both setters must be
 * called before toJSONObject. The map must hold an entry for every id, because each id's inner map
 * is read without a null check.
 */
package com.ibm.ecm.mediator.cm.print;

import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class CMGetDocumentPartsMediator extends BaseMediator {

	private static final long serialVersionUID = 3606471720667027915L;

	/**
	 * Keyed by document id, then by content element index.
	 */
	private Map<String, Map<Integer, CMObject>> documentPartstMap;

	private String[] documentIds;

	public CMGetDocumentPartsMediator(HttpServletRequest request, MessageResources messages, Locale locale)
	{
		super(request, messages, locale);
	}

	public void setDocumentPartstMap(Map<String, Map<Integer, CMObject>> documentPartstMap) {
		this.documentPartstMap = documentPartstMap;
	}

	public void setDocumentIds(String[] ids) {
		this.documentIds = ids;
	}

	public JSONObject toJSONObject()
	{
		String methodName = "toJSONObject";
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();

		// Total across all documents: two documents with 2 and 3 elements give 5. An element that
		// throws is logged, left out and not counted.
		int count = 0;
		for (int i = 0; i < documentIds.length; i++) {
			String id = documentIds[i];

			JSONObject jsonDoc = new JSONObject();
			jsonDoc.put("id", id);

			JSONArray contentElements = new JSONArray();

			Map<Integer, CMObject> contentElementList = documentPartstMap.get(id);
			// Elements come out in the inner map's own key iteration order.
			for (Integer key : contentElementList.keySet()) {
				try {

					CMObject cmitem = contentElementList.get(key);

					JSONObject jsonCE = new JSONObject();
					jsonCE.put("index", key);
					jsonCE.put("contentType", cmitem.getMimeType());
					contentElements.add(jsonCE);
					count++;
				} catch (Exception e) {
					Logger.logError(this, methodName, request, e);
				}
			}
			jsonDoc.put("contentElements", contentElements);

			jsonArray.add(jsonDoc);
		}

		jsonObject.put("documentContentElements", jsonArray);
		jsonObject.put("count", count);

		Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString());

		return jsonObject;
	}
}
