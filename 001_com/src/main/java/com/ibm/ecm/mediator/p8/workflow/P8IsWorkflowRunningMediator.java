/*
 * Reports whether a workflow is running for a given object by adding the object store name, object
 * id and running flag to the base mediator's JSON.
 */
package com.ibm.ecm.mediator.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class P8IsWorkflowRunningMediator extends BaseMediator {

    /**
     * Defaults to false, so the reply says not running unless setIsWorkflowRunning is called.
     */
    private boolean isWorkflowRunning = false;
    /**
     * The store name and object id are written as given, including null when their setters were
     * not called.
     */
    private String objectStoreName = null;
    private String objectId = null;

    public P8IsWorkflowRunningMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
        super(request, messageResources, locale);
    }

    public void setIsWorkflowRunning(boolean isWorkflowRunning) {
        this.isWorkflowRunning = isWorkflowRunning;
    }
    
    public void setObjectStoreName(String objectStoreNameIn) {
        objectStoreName = objectStoreNameIn;
    }

    public void setObjectId(String objectIdIn) {
        objectId = objectIdIn;
    }

    public JSONObject toJSONObject() {
        String methodName = "toJSONObject";

        JSONObject jsonObject = super.toJSONObject();

        try {

            jsonObject.put("objectStoreName", objectStoreName);
            jsonObject.put("objectId", objectId);
            jsonObject.put("workflowRunning", isWorkflowRunning);

        } catch (Exception e) {
            // Errors are only logged, and the reply built so far is still returned.
            Logger.logError(this, methodName, request, e);
        }

        Logger.logDebug(this, methodName, request, "Returning JSON: " + jsonObject.toString());

        return jsonObject;
    }
}
