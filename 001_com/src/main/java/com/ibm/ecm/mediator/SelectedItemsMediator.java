/*
 * Converts a map of selected items into JSON for the client. Callers fill the map through getItems
 * or replace it with setItems, then call toJSONObject. That method adds one object per map value
 * to the base mediator's JSON under "selectedItems", plus their number. Only the map's values are
 * read, and each must be a SelectedItem.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.SelectedItem;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * This class will store a list of selected items.
 * 
 */
public class SelectedItemsMediator extends BaseMediator {

	/**
	 * Map for SelectedItems
	 */
	Map items = new HashMap();

	public SelectedItemsMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	/**
	 * Returns the live map, so entries a caller adds here are seen by toJSONObject.
	 */
	public Map getItems() {
		return items;
	}

	/**
	 * The map must not be null by the time toJSONObject runs.
	 */
	public void setItems(Map items) {
		this.items = items;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	public JSONObject toJSONObject() {
		String methodName = "toJSONObject";
		JSONObject jso = super.toJSONObject();
		Iterator iterator = getItems().values().iterator();
		int count = 0;
		while (iterator.hasNext()) {
			// count equals the number of values visited. Two values give two accumulated objects
			// and selectedItems_count 2; an empty map gives 0 and accumulates nothing.
			count++;
			// A value that is not a SelectedItem throws ClassCastException here.
			SelectedItem selectedItem = (SelectedItem) iterator.next();
			JSONObject json = new JSONObject();
			json.put("iconFileName", selectedItem.getIconFileName());
			json.put("mimetype", selectedItem.getMimetype());
			json.put("mimetypeDescription", selectedItem.getMimeTypeDescription());
			json.put("fileName", selectedItem.getFilename());
			json.put("fileExtension", selectedItem.getFileExtension());
			json.put("allPartsSize", selectedItem.getAllPartsSizeStr());
			json.put("basePartSize", selectedItem.getBasePartSizeStr());
			JSONUtils.put(json, "part_count", selectedItem.getPartCount());
			JSONUtils.put(json, "anno_part_count", selectedItem.getAnnoPartCount());
			JSONUtils.put(json, "notelog_part_count", selectedItem.getNotelogCount());
			JSONUtils.put(json, "pdfConvertable", selectedItem.isPDFConvertable());
			json.put("docid", selectedItem.getDocId());
			JSONUtils.accumulate(jso, "selectedItems", json);
		}
		JSONUtils.put(jso, "selectedItems_count", count);
		Logger.logDebug(this, methodName, request, new StringBuffer("Returning JSON:").append(jso.toString())
				.toString());
		return jso;
	}
}
