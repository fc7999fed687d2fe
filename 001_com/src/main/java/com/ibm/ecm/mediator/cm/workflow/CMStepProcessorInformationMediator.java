package com.ibm.ecm.mediator.cm.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator class to handle the process information for a step
 * 
 * 
 */
public class CMStepProcessorInformationMediator extends BaseMediator
{
    // Attachment Locked Indicator - If true the attachment is locked
    private boolean itemLocked = false;
    // user who has item locked
    private String itemLockedByUser = null;

    /**
     * @param isLocked true if the object is locked.
     */
    public void setItemLocked(boolean isLocked)
    {
        this.itemLocked = isLocked;
    }

    /**
     * @param username The id of the user who has the object locked.
     */
    public void setItemLockedByUser(String username)
    {
        this.itemLockedByUser = username;
    }

    /**
     * Constructor
     */
    public CMStepProcessorInformationMediator(HttpServletRequest request, MessageResources messageResources,
            Locale locale)
    {
        super(request, messageResources, locale);
    }

    /**
     * locked is false unless setItemLocked(true) was called.
     */
    @Override
    public JSONObject toJSONObject()
    {
        String methodName = "toJSONObject";
        JSONObject jsonObject = super.toJSONObject();
        jsonObject.put("locked", new Boolean(this.itemLocked));
        
        // A null user is written as "", so lockedUser is always a string.
        if(itemLockedByUser != null){
            jsonObject.put("lockedUser",this.itemLockedByUser);
        }else{
            jsonObject.put("lockedUser","");
        }
        
        Logger.logDebug(this, methodName, request, "Returning JSON: " + jsonObject.toString());
        return jsonObject;
    }

}
