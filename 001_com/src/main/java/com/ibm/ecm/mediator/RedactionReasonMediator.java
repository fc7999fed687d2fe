/*
 * Lists redaction reasons as a "redactionReasons" JSON array on top of the base mediator's object,
 * using each reason's toJSON. The list starts empty and can be filled through the returned
 * reference, or replaced through the setter, before toJSONObject runs.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.redaction.RedactionReason;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class RedactionReasonMediator extends BaseMediator 
{
	static final long serialVersionUID = 1L;
	
    // member variables
	/**
	 * This holds redaction reasons results 
	 */
	private List<RedactionReason> redactionReasons = new ArrayList<RedactionReason>();
	
	/**
     * @param request
     * @param baseMediator
     */
    protected RedactionReasonMediator(HttpServletRequest request, BaseMediator baseMediator) {
        super(request, baseMediator);
    }

    /**
	 * @return redaction reasons 
	 */
	public List<RedactionReason> getRedactionReasons() 
	{
		// Returns the held list itself, so reasons added through it appear in toJSONObject's
		// output.
		return this.redactionReasons;
	}

	/**
	 * @param redactionReasons redaction reasons to set
	 */
	public void setRedactionReasons(List<RedactionReason> redactionReasons) 
	{
		this.redactionReasons = redactionReasons;
	}

	/**
     * @param request
     * @param messages
     * @param locale
     */
    public RedactionReasonMediator(HttpServletRequest request, MessageResources messages, Locale locale) {
        super(request, messages, locale);
    }
  
	/**
     * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
     */
    @Override
    public JSONObject toJSONObject() 
    {
        final String methodName = "toJSONObject";
        JSONObject jsonObject = super.toJSONObject();

        try {
            JSONArray jsonArray = new JSONArray();
            // The array is attached before it is filled, so if a reason's toJSON throws, the
            // output keeps the reasons added up to that point. The exception is only logged, not
            // rethrown or added as an error. A null list set through the setter ends the same way,
            // with an empty array.
            jsonObject.put("redactionReasons", jsonArray);
            
            for (RedactionReason redactionReason : getRedactionReasons()) {
                Logger.logDebug(this, methodName, request, "adding redaction reason  to mediator: " + redactionReason);
                jsonArray.add(redactionReason.toJSON());
            }
        }
        catch (Exception e) {
            Logger.logError(this, methodName, request, e);
        }
        Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString());
        return jsonObject;
    }
}
