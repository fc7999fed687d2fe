/*
 * Builds the JSON for the next work item taken from a queue.
 * P8WorkItemsMediator.buildQueueElementJSON turns the queue element into a work object, and the
 * lock state and step page details set through the setters are then added before everything is
 * merged into the base mediator's JSON. With no queue element set, only the base JSON is returned.
 * A failure while building is logged and recorded as a general error on the mediator instead of
 * being thrown, so the caller still gets a reply.
 */
package com.ibm.ecm.mediator.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.search.p8.P8WorkContinuationData;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWQueueElement;

import java.net.URLEncoder;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class P8GetNextWorkItemMediator extends BaseMediator {
    
    /**
     * Null leaves the reply without any work item keys.
     */
    private VWQueueElement queueElement = null;
    private P8WorkContinuationData queryData = null;
    private boolean mergeBoundUser = false;
    private boolean showAllUsers = false;
    
    /**
     * Passed as the last flag to buildQueueElementJSON, and that method decides its effect.
     */
    private boolean setAddExtendedStepInformation = false;
    
    private String stepTemplate = null;
    private String stepLocation = null;
    private String stepBaseUrl = null;
    /**
     * Height and width default to zero, but the setters take an Integer, so a null passed in is
     * written to the JSON as given.
     */
    private Integer stepHeight = 0;
    private Integer stepWidth = 0;
    private boolean locked = false;
    private String lockedUser = "";

    public P8GetNextWorkItemMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
        super(request, messageResources, locale);
    }
    
    public void setQueueElement(VWQueueElement queueElement){
        this.queueElement = queueElement;
    }

    public void setMegerBoundUser(boolean mergeBoundUserIn) {
        this.mergeBoundUser = mergeBoundUserIn;
    }

    public void setShowAllUsers(boolean showAllUsersIn) {
        this.showAllUsers = showAllUsersIn;
    }
    
    public void setAddExtendedStepInformation(boolean setAddExtendedStepInformationIn) {
        this.setAddExtendedStepInformation = setAddExtendedStepInformationIn;
    }

    public void setQueryData(P8WorkContinuationData queryDataIn) {
        this.queryData = queryDataIn;
    }

    public boolean getLocked() {
        return locked;
    }

    public void setStepTemplate(String stepTemplate) {
        this.stepTemplate = stepTemplate;
    }

    public void setStepLocation(String stepLocation) {
        this.stepLocation = stepLocation;
    }

    public void setStepBaseUrl(String stepBaseUrl) {
        this.stepBaseUrl = stepBaseUrl;
    }

    public void setStepHeight(Integer stepHeight) {
        this.stepHeight = stepHeight;
    }

    public void setStepWidth(Integer stepWidth) {
        this.stepWidth = stepWidth;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setLockedUser(String lockedUser) {
        this.lockedUser = lockedUser;
    }

    public JSONObject toJSONObject() {
        String methodName = "toJSONObject";

        JSONObject jsonObject = super.toJSONObject();

        if(queueElement != null) {
            try {
                JSONObject workObject = P8WorkItemsMediator.buildQueueElementJSON(request, queueElement, queryData, messageResources, locale,
                        showAllUsers, mergeBoundUser, setAddExtendedStepInformation);
                
                // set locked element
                workObject.put("locked", getLocked());
                // A null locked user is written as an empty string, so this key always holds a
                // string.
                workObject.put("lockedUser", lockedUser != null ? lockedUser : "");

                // add extended step work information
                if(stepTemplate != null){
                    // Only the template is URL-encoded, in UTF-8, and it is skipped when null; for
                    // example "a b" is written as "a+b". The step fields below are written
                    // unencoded, and they are written even when null.
                    workObject.put("F_StepTemplate", URLEncoder.encode(stepTemplate, "UTF-8"));
                }
                workObject.put("F_StepLocation", stepLocation);
                workObject.put("F_StepBaseurl", stepBaseUrl);
                workObject.put("F_StepHeight", stepHeight);
                workObject.put("F_StepWidth", stepWidth);
                
                // putAll copies every work object key into the base JSON, so a base key with the
                // same name is replaced by the work item's value.
                jsonObject.putAll(workObject);

            } catch (Exception e) {
                Logger.logError(this, methodName, request, e);
                // The exception message is attached to the general error so the client can show
                // it.
                addError("error.exception.general", e.getMessage());
            }

        }

        Logger.logDebug(this, methodName, request, "Returning JSON: " + jsonObject.toString());
        Logger.logExit(this, methodName, request);

        return jsonObject;
    }

}
