/*
 * Holds an HTML string for a viewer service reply and adds it to the base mediator's JSON under
 * the responseHTML key, on top of whatever the base class writes.
 */
package com.ibm.ecm.mediator;

import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class ViewoneServiceMediator extends BaseMediator {
    private String responseHTML = null;

    public ViewoneServiceMediator(HttpServletRequest request, MessageResources resources, Locale locale) {
        super(request, resources, locale);
    }

    public void setResponseHTML(String responseHTML) {
        this.responseHTML = responseHTML;
    }

    @Override
    @SuppressWarnings("unchecked")
    public JSONObject toJSONObject() {
        JSONObject json = super.toJSONObject();
        // A null or never-set value is sent as an empty string, so the key is always present in
        // the reply.
        json.put("responseHTML", this.responseHTML != null ? this.responseHTML : "");
        return json;
    }
}
