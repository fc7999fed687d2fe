/*
 * Turns a map of item ids to file names into a "fileNames" JSON array of objects, each with an
 * itemId and a filename, added to the base mediator's JSON. setFileNames replaces the whole map,
 * and the array follows the map's iteration order, which a HashMap does not fix.
 */
package com.ibm.ecm.mediator.p8;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class P8FileNamesMediator extends BaseMediator
{
	/**
	 * Starts empty, so toJSONObject returns an empty array when setFileNames is never called.
	 */
	private Map<String, String> fileNames = new HashMap<String, String>();
	
	public void setFileNames(Map<String, String> fileNames) {
		this.fileNames = fileNames;
	}

	@SuppressWarnings("unchecked")
	public P8FileNamesMediator(HttpServletRequest request, MessageResources resources, Locale locale)
	{
		super(request, resources, locale);
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject()
	{
		JSONObject jsonObject = super.toJSONObject();

		// fetch and generate the json of fileNames
		// fileNames is a map of item ids to file names
		Iterator<String> it = this.fileNames.keySet().iterator();
		JSONArray fileNameArray = new JSONArray();
		while (it.hasNext())
		{
			String itemId = it.next();
			String fileName = this.fileNames.get(itemId);
			JSONObject tempObj = new JSONObject();
			tempObj.put("itemId", itemId);
			tempObj.put("filename", fileName);
			// Each map entry gives one array element.
			fileNameArray.add(tempObj);
		}
		jsonObject.put("fileNames", fileNameArray);
		return jsonObject;
	}
}
