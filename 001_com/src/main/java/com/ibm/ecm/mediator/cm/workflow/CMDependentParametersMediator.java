package com.ibm.ecm.mediator.cm.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/*
 * Mediator that will get the dependent parameters for a step in the specific workflow
 */
public class CMDependentParametersMediator extends BaseMediator {
    
    // Json object for the attributes
    private JSONObject attributes = null;

    /**
     * Constructor.
     * 
     * @param request
     *            The request.
     * @param messageResources
     *            The message resources.
     * @param locale
     *            The locale.
     */
    public CMDependentParametersMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
        super(request, messageResources, locale);
    }

    /**
     * Set the attributes.
     * 
     * @param attributes
     *            The attributes.
     */
    public void setAttributes(JSONObject attributes) {
        this.attributes = attributes;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
     */
    public JSONObject toJSONObject() {
        final String methodName = "toJSONObject"; //$NON-NLS-1$
        // The base mediator's JSON is replaced by the object given to setAttributes, so attributes
        // must be set and non-null before this is called, because toString is called on it.
        JSONObject json = super.toJSONObject();
        // overwrite and build results JSON with data
        json = attributes;
        // The logged JSON is exactly the attributes object that was passed in.
        Logger.logDebug(this, methodName, request, "Returning JSON: " + json.toString()); //$NON-NLS-1$
        return json;
    }
}
