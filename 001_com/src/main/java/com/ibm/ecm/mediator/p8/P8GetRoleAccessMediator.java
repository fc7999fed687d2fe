/*
 * Adds the role's access mask, as set through setRoleAccess, to the base JSON under accessmask. If
 * the setter is never called, the value written is 0.
 */
package com.ibm.ecm.mediator.p8;

import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class P8GetRoleAccessMediator extends BaseMediator
{
    /**
     * Integer access mask, written unchanged to the JSON.
     */
    private int	roleAccess;

    public P8GetRoleAccessMediator(HttpServletRequest request, MessageResources messages, Locale locale)
    {
        super(request, messages, locale);
    }

    public int getRoleAccess()
    {
        return roleAccess;
    }

    public void setRoleAccess(int roleAccess)
    {
        this.roleAccess = roleAccess;
    }

    public JSONObject toJSONObject()
    {
    	String methodName = "toJSONObject";

    	JSONObject jsonObject = super.toJSONObject();
   	    jsonObject.put("accessmask", getRoleAccess());

   	    return jsonObject;
   	}
}
