/*
 * Builds the JSON reply listing Box collaborators. A caller stores the list with setCollaborators,
 * and toJSONObject adds each collaborator's own JSON form under "collaborators" on top of the base
 * mediator's fields, then logs the result.
 */
package com.ibm.ecm.mediators.box;

import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxUserGroupCollaborator;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class BoxGetCollaboratorsMediator extends BaseMediator {

    private static final long serialVersionUID = 1L;
    /**
     * Stays null until setCollaborators is called; a null list yields an empty "collaborators"
     * array rather than an omitted key.
     */
    private List<BoxUserGroupCollaborator> collaborators = null;

    /**
     * Delegates to the base mediator's constructor that takes another mediator; only subclasses
     * and this package can call it.
     */
    protected BoxGetCollaboratorsMediator(HttpServletRequest request, BaseMediator baseMediator) {
        super(request, baseMediator);
    }

    public BoxGetCollaboratorsMediator(HttpServletRequest request, MessageResources resources, Locale locale) {
        super(request, resources, locale);
    }

    public void setCollaborators(List<BoxUserGroupCollaborator> collaborators) {
        this.collaborators = collaborators;
    }

    @Override
    public JSONObject toJSONObject() {
        final String methodName = "toJSONObject";
        JSONObject jsonObject = super.toJSONObject();

        JSONArray jsonCollaborators = new JSONArray();
        if (collaborators != null) {
            // The JSON array keeps the list's order.
            for (int i = 0; i < collaborators.size(); i ++) {
                BoxUserGroupCollaborator collaborator = collaborators.get(i);
                jsonCollaborators.add(collaborator.toJson());
            }
        }
        jsonObject.put("collaborators", jsonCollaborators); //$NON-NLS-1$

        Logger.logDebug(this, methodName, request, new StringBuffer("Returning JSON: ").append(jsonObject.toString()).toString()); //$NON-NLS-1$

        return jsonObject;
    }
}
