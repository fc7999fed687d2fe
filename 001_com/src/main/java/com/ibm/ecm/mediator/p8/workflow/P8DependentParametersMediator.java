/*
 * Passes a caller-supplied JSON object of dependent parameters straight through as the mediator's
 * reply.
 */
package com.ibm.ecm.mediator.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class P8DependentParametersMediator extends BaseMediator{
    
    private JSONObject attributes = null;

    public P8DependentParametersMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
        super(request, messageResources, locale);
    }
    
    public void setAttributes(JSONObject parameters) {
        attributes = parameters;
    }

    public JSONObject toJSONObject() {
        String methodName = "toJSONObject";

        JSONObject jsonObject = super.toJSONObject();
        
        // The reply is the object given to setAttributes, not the base object built just above, so
        // keys added by the base class are not part of it.
        jsonObject = attributes;
        
        // setAttributes has to be called first, since toString is called on the result here.
        Logger.logDebug(this, methodName, request, "Returning JSON: " + jsonObject.toString());
        return jsonObject;
    }
}
