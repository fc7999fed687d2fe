package com.ibm.ecm.mediator.cm.workflow;

import com.ibm.ecm.beans.cm.CMWorkflowVariable;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.json.java.JSONObject;

import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator class to handle the view workflow variables
 * 
 */
public class CMWorkflowVariablesMediator extends BaseMediator
{

	/** Vector of workflow variable objects */
	public Vector wfVariablesVector = null;

	/**
	 * Constructor
	 * 
	 * @param request
	 *            the HttpServletRequest
	 * @param messageResources
	 *            the message resources
	 * @param locale
	 *            the locale
	 */
	public CMWorkflowVariablesMediator(HttpServletRequest request,
			MessageResources messageResources, Locale locale)
	{
		super(request, messageResources, locale);
	}

	/**
	 * Get the wfVariablesVector
	 * 
	 * @return vector of wf variables
	 */
	public Vector getWfVariablesVector()
	{
		return wfVariablesVector;
	}

	/**
	 * Set the wfVariablesVector
	 * 
	 * @param wfVariablesVector
	 *            the vector
	 * 
	 */
	public void setWfVariablesVector(Vector wfVariablesVector)
	{
		this.wfVariablesVector = wfVariablesVector;
	}

	@Override
	public JSONObject toJSONObject()
	{
		JSONObject jsonObject = super.toJSONObject();
		// Requires wfVariablesVector to be set first; a null vector fails in the loop.
		toJSONFromVectorForWorkflowVariables(jsonObject, "wfvars");
		return jsonObject;
	}

	/**
	 * Build JSON object from vector of workflow variables
	 * 
	 * @param jsonObject
	 *            json object
	 * @param category
	 *            category to add to json object
	 * @return json object with vector
	 */
	protected JSONObject toJSONFromVectorForWorkflowVariables(
			JSONObject jsonObject, String category)
	{
		String methodName = "toJSONFromVectorForWorkflowVariables";
		// A null argument is replaced by a new object, which is then returned.
		if (jsonObject == null)
			jsonObject = new JSONObject();

		JSONObject tempObject = null;
		String tempString = null;
		for (int i = 0; i < wfVariablesVector.size(); i++)
		{

			// Each element must be a CMWorkflowVariable or the cast fails.
			CMWorkflowVariable wfVar = (CMWorkflowVariable)wfVariablesVector.get(i);
			// Each variable is added under the category as its serialized string, in vector order.
			JSONObject wfVarObj = new JSONObject();

			wfVarObj.put("wfvar_name", wfVar.getName());
			wfVarObj.put("wfvar_prompt", wfVar.getPrompt());
			wfVarObj.put("wfvar_value", wfVar.getValue());
			// The read-only and required flags go out as the strings "true" or "false", not as
			// JSON booleans.
			wfVarObj.put("wfvar_readonly", String.valueOf(wfVar.getReadOnly()));
			wfVarObj.put("wfvar_required", String.valueOf(wfVar.isRequired()));

			// accumulate JSON objects
			JSONUtils.accumulate(jsonObject, category, wfVarObj.toString());
		}
		Logger.logDebug(this, methodName, request, "JSON:"
				+ jsonObject.toString());
		return jsonObject;
	}
}
