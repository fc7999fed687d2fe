package com.ibm.ecm.mediator;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * This class is mediator for returning list of items and the mime types associated with them
 */
public class PartsMimeTypeMediator extends BaseMediator {
	
    /**
     * Map where the key is the itemId and the value is an array of the mime types
   */
  Map items = new HashMap();

	public PartsMimeTypeMediator(HttpServletRequest request, MessageResources resources,Locale locale) {
		super(request, resources, locale);
	}
	
  /**
   * @return Map where the key is the itemId and the value is an array of mime types
   */
  public Map getItems() {
    return items;
  }
  
  /**
   * @param items - Map where key is the itemId and the value is an array of mime types
   */
  public void setItems(Map items) {
    this.items = items;
  }

  /**
   * Converts this mediator to a JSONObject.
   * The JSON will contain an items entry with the mime types of each item.
   * @return The JSONObject representing this mediator
   */
  @Override
  public JSONObject toJSONObject() {
    final String methodName = "toJSONObject"; //$NON-NLS-1$
    JSONObject jsonObject = super.toJSONObject();
    // Keys must be Strings and values String arrays, or the casts below throw ClassCastException.
    // HashMap order is unspecified, so the order of the items in the JSON can vary.
    Iterator itemsList = this.getItems().keySet().iterator();
    while (itemsList.hasNext()) {
      String itemId = (String) itemsList.next();
      JSONObject listObject = new JSONObject();
      listObject.put("itemId", itemId);
      putValueArrayInJSONObject(listObject, "mimetype", (String[]) this.getItems().get(itemId)); //$NON-NLS-1$
      // When the map is empty, the loop never runs and no items entry is added.
      JSONUtils.accumulate(jsonObject, "items", listObject); //$NON-NLS-1$
    }
    Logger.logDebug(this, methodName, request, new StringBuffer("Returning JSON:").append(jsonObject.toString()).toString()); //$NON-NLS-1$
    return jsonObject;
  }
	
}
