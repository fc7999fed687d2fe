/*
 * Turns a list of teamspaces, set after construction, into a JSON response. toJSONObject starts
 * from the base mediator's JSON object and adds a "workspaces" array that holds each teamspace's
 * own JSON form.
 */
package com.ibm.ecm.mediator.p8;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Defines a list of teamspaces.
 *
 */
public class P8TeamspaceListMediator extends BaseMediator {
    // the teamspaces for the repository
    private List<Teamspace> teamspaces;

    /**
     * Sets the teamspaces.
     * @param teamspaces the teamspaces
     */
    public void setTeamspaces(List<Teamspace> teamspaces) {
        // Only the reference is stored. If it is never set, or set to null, toJSONObject still
        // emits an empty "workspaces" array.
        this.teamspaces = teamspaces;
    }
    
    /**
     * Constructor.
     * @param request an http servlet request
     * @param messageResources message resources
     * @param locale a locale
     */
    public P8TeamspaceListMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
        super(request, messageResources, locale);
    }
    
    public JSONObject toJSONObject() {

        String methodName = "toJSONObject";
        Logger.logEntry(this, "toJSONObject", request);

        // Starting from the base mediator's object keeps whatever fields it adds, and the array is
        // added alongside them.
        JSONObject jsonObject = super.toJSONObject();
        JSONArray jsonTeamspaces = new JSONArray();
        // A null list is skipped, so the output is the base fields plus "workspaces": [].
        if (teamspaces != null) {
            Logger.logDebug(this, "toJSONObject", request,"teamspaces(): " + teamspaces.size());
            for (Teamspace teamspace : teamspaces) {
                // Each teamspace serializes itself, and entries keep the list's order, duplicates
                // included.
                JSONObject json = teamspace.toJSON();
                Logger.logDebug(this, "toJSONObject", request,"teamspace Name = " + teamspace.getName());
                Logger.logDebug(this, "toJSONObject", request,"teamspace:" + json);
                jsonTeamspaces.add(json);
            }
        }
        jsonObject.put("workspaces", jsonTeamspaces);
		
        // The whole JSON, including every teamspace, is logged at debug level before it is
        // returned.
        Logger.logDebug(this, "toJSONObject", request,"Returning JSON:" + jsonObject.toString());
        Logger.logExit(this, "toJSONObject", request);

        return jsonObject;
    }
}
