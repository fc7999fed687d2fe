/*
 * Turns a list of CMIS workflow attachments into JSON rows for a search-results table, using the
 * inherited results rendering. setSearchResultAttachments must be called before rows are built.
 * Each attachment's repository object is converted by a single shared hit mediator, and then
 * tagged with that attachment's version and id.
 */
package com.ibm.ecm.mediator.cmis.workflow;

import com.ibm.ecm.mediator.cmis.CMISHitMediator;
import com.ibm.ecm.mediator.cmis.CMISSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cmis.CMISAttachment;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class CMISStepAttachmentItemsMediator extends CMISSearchResultsMediator {
	protected List<CMISAttachment> attachments;
	
	public CMISStepAttachmentItemsMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}
	
	public void setSearchResultAttachments(List<CMISAttachment> attachments) {
		this.attachments = attachments;
	}
	
	@Override
	public int getSearchResultsSize() {
		if (attachments != null) {
			return attachments.size();
		} else {
			// -1 marks a list that was never set, so it is not confused with an empty list, which
			// returns 0.
			return -1; // no attachments set
		}
	}
	
	@Override
	protected JSONArray buildTableRows() throws Exception {
		String methodName = "buildTableRows";
		Logger.logEntry(this, methodName, request);
		JSONArray jsonRows = new JSONArray();
		
		if (attachments != null) {
			Logger.logDebug(this, methodName, request, "Starting to build json rows from hits");
			Logger.logDebug(this, methodName, request, "hit size: " + getSearchResultsSize());
			// One hit mediator serves every attachment, and setHit points it at the next object on
			// each pass.
			CMISHitMediator hitMediator = new CMISHitMediator(request, messageResources, locale, connection, getUpdatedDocIds(), containmentNames, fullpathNames);
			
			for (CMISAttachment attachment : attachments) {
				hitMediator.setHit(attachment.getCmisObject());
				JSONObject jsonHit = hitMediator.toJSONObject();
				// These keys are added after conversion, so each row keeps its attachment identity
				// next to the object's own fields.
				jsonHit.put("_attachment_version", attachment.getVersion());
				jsonHit.put("_attachment_id", attachment.getId());
				jsonRows.add(jsonHit);
			}
		}
		
		Logger.logExit(this, methodName, request);
		return jsonRows;
	}
}
