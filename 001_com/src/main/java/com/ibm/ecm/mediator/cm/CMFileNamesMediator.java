/*
 * Turns a map of item IDs to file names into a fileNames array of objects holding itemId and
 * filename, appended to the base mediator's JSON; an empty map yields an empty array.
 */
package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class CMFileNamesMediator extends BaseMediator {
	private Map<String, String> fileNames = new HashMap<String, String>();
	
	public void setFileNames(Map<String, String> fileNames) {
		this.fileNames = fileNames;
	}
	
	public CMFileNamesMediator( 
			HttpServletRequest request, MessageResources messages, Locale locale) {

		super(request, messages, locale);

	}	
	
	@Override
	public JSONObject toJSONObject() {
		JSONObject jsonObject = super.toJSONObject();
		
		// Array order follows the map's key iteration, which for the default HashMap is
		// unspecified.
		Iterator<String> it = fileNames.keySet().iterator();
		JSONArray fileNameArray = new JSONArray();
		while (it.hasNext()){
			String itemId = it.next();
			String fileName = fileNames.get(itemId);
			
			JSONObject tempObj = new JSONObject();
			tempObj.put("itemId", itemId);
			tempObj.put("filename", fileName);
			fileNameArray.add(tempObj);
		}
		
		jsonObject.put("fileNames", fileNameArray);
		
		return jsonObject;
	}
}
