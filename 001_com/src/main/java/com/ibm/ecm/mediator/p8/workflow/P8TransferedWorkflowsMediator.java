/*
 * Lists transferred workflow names as JSON items, resolving each to its authored name through the
 * workflow session when needed. With a non-empty filter set, only names whose authored name is in
 * the filter are emitted. Otherwise every name is emitted, and when workflowName is set, the
 * authored names are checked for a match that is reported as workclass_name_exists.
 */
package com.ibm.ecm.mediator.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.ecm.util.p8.P8Workflow;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWSession;
import filenet.vw.api.VWWorkflowSignature;

import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class P8TransferedWorkflowsMediator extends BaseMediator {

	private static final long serialVersionUID = -4712351019224611787L;

	private String[] transferedWorkflows;
	private String workflowName = null;
	private Set<String> workflowNamesFilter = null;
	
	public P8TransferedWorkflowsMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	public void setTransferedWorkflows(String[] transferedWorkflows) {
		this.transferedWorkflows = transferedWorkflows;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}
	
	public void setWorkflowNamesFilter(Set<String> workflowNamesFilter) {
		this.workflowNamesFilter = workflowNamesFilter;
	}

	/*
	 * @return JSONAware object
	 * 
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject () {
		String methodName = "toJSONObject";

		// start with the super object
		JSONObject jsonObject = super.toJSONObject();

		try {
			// whether the requested workflow name was found
			boolean foundName = false;

			// A null array writes no items key, though workclass_name and its existence flag are
			// still written below when workflowName is set.
			if (transferedWorkflows != null) {
				JSONArray jsonItems = new JSONArray();

				for (int i = 0; i < transferedWorkflows.length; i++) {
					JSONObject jsonItem = new JSONObject();

					String transferedName = transferedWorkflows[i];
					// Defaults to the transferred name, so with no filter and no workflowName no
					// session lookups happen and both keys match. For example, "X" gives {name: X,
					// authoredName: X}.
					String authoredName = transferedName;

					// In the filter branch every name costs one session lookup, and foundName is
					// not touched.
					if ((workflowNamesFilter != null) && (workflowNamesFilter.size() > 0)) {
						authoredName = getAuthoredName(transferedName);

						if (workflowNamesFilter.contains(authoredName)) {
							jsonItem.put("name", transferedName);
							jsonItem.put("authoredName", authoredName);

							jsonItems.add(jsonItem);
						}
					}
					else {
						jsonItem.put("name", transferedName);

						if (workflowName != null) {
							// we're checking for a workflow name
							authoredName = getAuthoredName(transferedName);
						}

						jsonItem.put("authoredName", authoredName);

						// add transfered item to list
						jsonItems.add(jsonItem);

						// check if the isAuthored name was provided whether or not
						// we've found a match
						if ((workflowName != null) && workflowName.equals(authoredName)) {
							foundName = true;
						}
					}
				}

				jsonObject.put("items", jsonItems);
			}

			if (workflowName != null) {
				jsonObject.put("workclass_name", workflowName);
				jsonObject.put("workclass_name_exists", new Boolean(foundName));
			}
		}
		catch (Exception e) {
			Logger.logError(this, methodName, request, e);
		}

		Logger.logDebug(this, methodName, request, "Returning JSON: " + jsonObject.toString());

		return jsonObject;
	}

	/**
	 * Any failure here propagates to toJSONObject. Since items is put after the loop, one failed
	 * lookup drops the whole list.
	 */
	private String getAuthoredName (String transferedName) throws Exception {
		P8Connection connection = P8Util.getConnection(request);
		
		// Session access goes through the shared connection object, so lookups from threads
		// holding the same connection run one at a time.
		synchronized(connection){
			VWSession vwSession = P8Workflow.getVWSession(connection, request);
			VWWorkflowSignature vwWfSignature = vwSession.fetchWorkflowSignature(transferedName);
			
			return vwWfSignature.getName();	
		}
	}
}
