/*
 * Builds the JSON reply for a delete: the base mediator's JSON plus a "deletedItemIds" array made
 * from the ids set on this mediator.
 */
package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class CMDeleteItemMediator extends BaseMediator {

    /**
     * Starts empty, so toJSONObject emits an empty array when the setter is never called.
     */
    private ArrayList deletedItemIds = new ArrayList();

    public void setDeletedItemIds(ArrayList deletedItemIds) {
        // Replaces the list rather than adding to it; the caller's list is kept by reference and
        // is read when toJSONObject runs.
        this.deletedItemIds = deletedItemIds;
    }

    /**
     * Constructor
     * 
     * @param request a HttpServletRequest object
     * @param resources a MessageResources object
     * @param locale a Locale object
     */
    public CMDeleteItemMediator(HttpServletRequest request, MessageResources resources, Locale locale) {
        super(request, resources, locale);
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonObject = super.toJSONObject();

        JSONArray jsonDeletedItemIds = new JSONArray();
        jsonDeletedItemIds.addAll(deletedItemIds);
        jsonObject.put("deletedItemIds", jsonDeletedItemIds);

        return jsonObject;
    }

}
