/*
 * Builds the JSON that describes the current user's access to one item, with three keys: the item
 * state, the permission names and the owner flag. The state starts as the published value and can
 * be replaced with setState. When the state equals the deleted value, the permission array stays
 * empty even if names were set. Unlike the other mediators, it does not start from the base
 * object, so no base fields appear.
 */
package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.BaseTeamspaceService;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class CMGetUserItemPermissionMediator extends BaseMediator {

    private static final long serialVersionUID = 1L;

    /** contains list of privilege names the current user has */
    private List<String> privNames = null;

    /** contains the item state */
    private String state = BaseTeamspaceService.State.PUBLISHED.getStringValue();
    
    /** flag on whether the current user is an owner of an item */
    private boolean currentUserIsOwner = false;
    public boolean isCurrentUserIsOwner() {
        return currentUserIsOwner;
    }

    public void setCurrentUserIsOwner(boolean currentUserIsOwner) {
        this.currentUserIsOwner = currentUserIsOwner;
    }

    public List<String> getPrivNames() {
        return privNames;
    }

    public void setPrivNames(List<String> privNames) {
        this.privNames = privNames;
    }

    public CMGetUserItemPermissionMediator(HttpServletRequest request,
            MessageResources resources, Locale locale) {
        super(request, resources, locale);
    }

    /**
     * Replaces the default published state; toJSONObject compares this string with the deleted
     * state's string value to decide whether to list permissions.
     */
    public void setState(String state)
    {
        this.state = state;
    }
    
    /**
     * @return the JSONObject for this mediator
     */
    @Override
    public JSONObject toJSONObject() {
        String methodName = "toJSONObject";
        Logger.logEntry(this, methodName, request);

        // A fresh object rather than super.toJSONObject(), so the output holds only the keys added
        // below.
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("state", this.state);
        
        JSONArray jsonPermissions = new JSONArray();

        // A deleted item reports no permissions, but the "user_permissions" key is still written,
        // as an empty array.
        if ( !this.state.equals(BaseTeamspaceService.State.DELETED.getStringValue()))
        {
            // A null list gives the same empty array as an empty list.
            if (this.privNames != null)
            {
                Logger.logDebug(this, methodName, request,
                                "this.privNames.size: " + this.privNames.size());
                // Names are copied in list order, and duplicates are kept as given.
                for (int i = 0; i < this.privNames.size(); i++)
                {
                    Logger.logDebug(this, methodName, request, "privName: " + this.privNames.get(i));
                    jsonPermissions.add(this.privNames.get(i));
                }
            }
        }
        
        jsonObj.put("user_permissions", jsonPermissions);
        // The owner flag is written even for deleted items and defaults to false until set.
        jsonObj.put("currentUserIsOwner", this.isCurrentUserIsOwner());

        Logger.logDebug(this, methodName, request,
                        "Returning JSON:" + jsonObj.toString());
        Logger.logExit(this, methodName, request);
        return jsonObj;
    }

}
