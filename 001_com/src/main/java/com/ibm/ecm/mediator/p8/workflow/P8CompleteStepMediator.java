/*
 * Builds the JSON reply after a workflow step is completed. It adds the step's subject and name,
 * plus a parent work object number under "docid" when one is given, to the base mediator's JSON.
 * The caller sets the step element and parent number through the setters before calling
 * toJSONObject.
 */
package com.ibm.ecm.mediator.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWStepElement;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class P8CompleteStepMediator extends BaseMediator {

    private VWStepElement stepElement = null;
    private String parentWobNum = null;

    public P8CompleteStepMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
        super(request, messageResources, locale);
    }

    public void setStepElement(VWStepElement stepElement){
        this.stepElement = stepElement;
    }
    
    public void setParentWobNum(String parentWobNumIn) {
        parentWobNum = parentWobNumIn;
    }

    public JSONObject toJSONObject() {
        String methodName = "toJSONObject";

        JSONObject jsonObject = super.toJSONObject();

        try {

            if(stepElement != null) {
                jsonObject.put("step_subject", stepElement.getSubject());
                jsonObject.put("step_name", stepElement.getStepName());

                if(parentWobNum != null) {
                    jsonObject.put("docid", parentWobNum);
                }
                // Clearing the step after use means a second call to toJSONObject takes the else
                // branch and reports "No Subject" with no step name.
                stepElement = null;
            }
            else {
                jsonObject.put("step_subject", "No Subject");
            }
            

        } catch (Exception e) {
            // Failures from the step getters are only logged, and any keys put before the failure
            // stay in the returned object.
            Logger.logError(this, methodName, request, e);
        }

        Logger.logDebug(this, methodName, request, "Returning JSON: " + jsonObject.toString());

        return jsonObject;
    }
}
