package com.ibm.ecm.struts.actions;

import com.ibm.ecm.aspera.AsperaUtil;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.GetAsperaTransferRequestMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;

/**
 * Build the Aspera transfer request for a document check in
 */
public class GetAsperaTransferRequest extends BaseAction
{
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.BaseAction#createMediator()
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		return new GetAsperaTransferRequestMediator(request, getResources(request), request.getLocale());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.BaseAction#executeBaseAction(javax.servlet
	 * .http .HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		GetAsperaTransferRequestMediator mediator = (GetAsperaTransferRequestMediator) getMediator(request);

		try
		{
			String fullPath = request.getParameter("fullPath");
			// fullPath must be a JSON array of paths. Only its first entry is paired with docid.
			JSONArray filePathsArray = JSONArray.parse(fullPath);

			String asperaFolderId = UUID.randomUUID().toString();
			
			//Package doc name & its doc ID into cookie, so that after Aspera transfer is done, we
			//can get the doc object by the doc ID, which need to be used when check in doc from Aspera
			JSONObject cookie = new JSONObject();
			JSONObject docNameAssociations = new JSONObject();
			cookie.put("docNameAssociations", docNameAssociations);
			String docId = request.getParameter("docid");
			//Doc name is extracted from the Aspera file path
			docNameAssociations.put(FilenameUtils.getName((String)filePathsArray.get(0)), docId);
			
			JSONObject transferSpecObj = AsperaUtil.GetAsparaTransferRequest(request, filePathsArray, asperaFolderId);
			JSONObject transferSpec = (JSONObject)transferSpecObj.get("transfer_spec");
			// If AsperaUtil returns no transfer_spec object, this throws and the request reports
			// aspera.error.setup.failed.
			transferSpec.put("authentication", "token");
			// The cookie is sent as a JSON string. The check-in action unescapes its quotes before
			// parsing it back.
			transferSpec.put("cookie", cookie.toString());
			JSONObject tags = new JSONObject();
			String transferId = UUID.randomUUID().toString();
			tags.put("icnTransferId", transferId);
			transferSpec.put("tags", tags);
			
			mediator.setTransferRequestJson(transferSpecObj);
		}
		catch (Exception e)
		{
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);

			// An error the mediator already holds is kept instead of the generic setup error.
			if (mediator.getErrors() != null && !mediator.getErrors().isEmpty())
				return;

			mediator.addError("aspera.error.setup.failed", e.getMessage());
		}
		finally
		{
			writeJSONMediator(request, response);
			Logger.logExit(this, methodName, request);
		}
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		return true;
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName)
	{
	}
}
