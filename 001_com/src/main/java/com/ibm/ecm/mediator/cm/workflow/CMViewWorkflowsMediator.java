package com.ibm.ecm.mediator.cm.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKWorkPackageICM;

import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator class to handle the view workflow
 * 
 */
public class CMViewWorkflowsMediator extends BaseMediator
{

	/** Vector of work package objects */
	public Vector workPkgVec = null;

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
	public CMViewWorkflowsMediator(HttpServletRequest request,
			MessageResources messageResources, Locale locale)
	{
		super(request, messageResources, locale);
	}

	/**
	 * Get the work package vector
	 * 
	 * @return work package vector
	 */
	public Vector getWorkPkgVec()
	{
		return workPkgVec;
	}

	/**
	 * Set the work package vector
	 * 
	 * @param workPkgVec
	 *            the work package vector
	 */
	public void setWorkPkgVec(Vector workPkgVec)
	{
		this.workPkgVec = workPkgVec;
	}

	@Override
	public JSONObject toJSONObject()
	{
		JSONObject jsonObject = super.toJSONObject();
		// Requires setWorkPkgVec to have been called; a null vector fails in the loop.
		toJSONFromVectorForWorkflows(jsonObject, "workflows");
		return jsonObject;
	}

	/**
	 * Build JSON object from vector of work packages
	 * 
	 * @param jsonObject
	 *            json object
	 * @param category
	 *            category to add to json object
	 * @return json object with vector
	 */
	protected JSONObject toJSONFromVectorForWorkflows(JSONObject jsonObject,
			String category)
	{
		// A null argument is replaced by a new object, which is then returned.
		if (jsonObject == null)
			jsonObject = new JSONObject();

		// Each element must be a DKWorkPackageICM or the cast fails. An empty vector adds nothing
		// under the category key.
		for (int i = 0; i < workPkgVec.size(); i++)
		{
			DKWorkPackageICM workPkg = (DKWorkPackageICM) workPkgVec.get(i);
			JSONObject workPkgObj = new JSONObject();
			workPkgObj.put("process_name", workPkg.getProcessName());
			workPkgObj.put("processStep", workPkg.getWorkNodeName());
			JSONUtils.put(workPkgObj, "process_priority",
					workPkg.getPriority());
			JSONUtils.put(workPkgObj, "processSuspendState",
					workPkg.getSuspendState());
			workPkgObj.put("process_owner", workPkg.getOwner());
			workPkgObj.put("processLastMovedDate", workPkg.getTimeLastMoved());
			workPkgObj.put("processLastMovedBy", workPkg.getUserLastMoved());
			workPkgObj.put("processNotifyDate", workPkg.getNotifyTime());
			workPkgObj.put("processResumeDate", workPkg.getResumeTime());
			// Each package is added as its serialized string rather than as a nested object, in
			// vector order.
			JSONUtils.accumulate(jsonObject, category, workPkgObj.toString());
		}
		return jsonObject;
	}
}
