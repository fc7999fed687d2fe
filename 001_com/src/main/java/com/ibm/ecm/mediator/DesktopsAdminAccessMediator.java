/*
 * Wraps the base mediator's JSON, adds the desktop admin access array under "desktopAdmins", and
 * logs the finished JSON at debug level before returning it.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Returns a JSON representation of DesktopsAdminAccess
 */
public class DesktopsAdminAccessMediator extends BaseMediator {

    static final long serialVersionUID = 1L;

    /**
     * Starts as an empty array, so "desktopAdmins" is [] when the setter is never called; the
     * setter may still replace it with null.
     */
    private JSONArray desktopsAdminAccess = new JSONArray();


    /**
     * The constructor of DesktopsAdminAccessMediator.
     * 
     * @param request The current http request.
     * @param messageResources The message resources.
     * @param locale The current locale.
     */
    public DesktopsAdminAccessMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
        super(request, messageResources, locale);
    }

    /**
     * Lets subclasses build from an existing mediator by forwarding both arguments to the base
     * constructor.
     */
    protected DesktopsAdminAccessMediator(HttpServletRequest request, BaseMediator mediator) {
        super(request, mediator);
    }

    public void setDesktopsAdminAccess(JSONArray desktopsAdminAccess) {
        this.desktopsAdminAccess = desktopsAdminAccess;
    }

    public JSONArray getDesktopsAdminAccess() {
        return desktopsAdminAccess;
    }

    /* (non-Javadoc)
     * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
     */
    public JSONObject toJSONObject() {
        final String METHOD_NAME = "toJSONObject";

        JSONObject jsonObject = super.toJSONObject();

        // A failure while adding the array is logged and swallowed, so the caller still receives
        // the base JSON.
        try {
        	jsonObject.put("desktopAdmins", desktopsAdminAccess);
        } catch (Exception e) {
            Logger.logError(this, METHOD_NAME, request, e);
        }

        // The whole JSON, including the admin array, is serialized for this debug message.
        Logger.logDebug(this, METHOD_NAME, request, "Returning JSON:" + jsonObject.toString());

        return jsonObject;
    }
}
