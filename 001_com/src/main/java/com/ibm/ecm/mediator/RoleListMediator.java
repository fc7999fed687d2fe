/*
 * Emits security roles as a "roles" JSON array added to the base mediator's object; each entry is
 * the role's own toJSON output. Roles come from either setter before toJSONObject is called.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.security.Role;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Arrays;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class RoleListMediator extends BaseMediator 
{
    private Iterable<Role> roles;

    public void setRoles(Role... roles) {
        // The varargs form wraps the array without copying; a call with no arguments still yields
        // "roles": [].
        this.roles = Arrays.asList(roles);
    }

    public void setRoles(Iterable<Role> roles) {
        this.roles = roles;
    }

    /**
     * @param request
     * @param messages
     * @param locale
     */
    public RoleListMediator(HttpServletRequest request, MessageResources messages, Locale locale) {
        super(request, messages, locale);
    }

    /**
     * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
     */
    @Override
    public JSONObject toJSONObject() 
    {
        final String methodName = "toJSONObject";
        Logger.logEntry(this, methodName, request);
        JSONObject jsonObject = super.toJSONObject();

        JSONArray jsonRoles = new JSONArray();
        // If roles were never set, both the "roles" key and the debug dump are omitted. Otherwise
        // each role is converted in iteration order.
        if (roles != null) {
            for (Role role : roles) {
                JSONObject json = role.toJSON();
                jsonRoles.add(json);
            }
            jsonObject.put("roles", jsonRoles);
            
            Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString());
        }
        Logger.logExit(this, methodName, request);
        return jsonObject;
    }
}
