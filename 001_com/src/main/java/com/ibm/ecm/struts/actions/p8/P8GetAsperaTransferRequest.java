package com.ibm.ecm.struts.actions.p8;

import com.ibm.ecm.aspera.AsperaUtil;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.GetAsperaTransferRequestMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;

/**
 * Create the transfer request parameters for IBM Aspera 
 * 
 * <p>
 * Required request parameters:
 * <ul>
 * <li>fullPath - a JSON array containing the name and path of the documents to be uploaded</li>
 * </ul>
 * 
 * <p>
 * The <code>transfer_spec</code> of the returned transfer request gets token
 * authentication, the document name associations as cookie and a transfer ID tag.
 * 
 */
public class P8GetAsperaTransferRequest extends P8BaseAction {

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// create a new mediator
		return new GetAsperaTransferRequestMediator(request,
				getResources(request), request.getLocale());
	}

	/**
	 * Builds the Aspera transfer request for the files in fullPath. It adds token authentication,
	 * a cookie mapping the first file's name to docid, and a random icnTransferId tag.
	 */
	@Override
	protected void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction"; //$NON-NLS-1$

		Logger.logEntry(this, methodName, request);

		GetAsperaTransferRequestMediator mediator = (GetAsperaTransferRequestMediator) getMediator(request);
		
		try {
			String fullPath = request.getParameter("fullPath");
			JSONArray filePathsArray = JSONArray.parse(fullPath);
			// A new random folder ID per request, used only for building the transfer request.
			String asperaFolderId = UUID.randomUUID().toString();
			
			// The document association data looks something like this:
			// {"docNameAssociations":{"filename.ext1":"123", "filename.ext2":"124"}}
			JSONObject cookie = new JSONObject();
			JSONObject docNameAssociations = new JSONObject();
			cookie.put("docNameAssociations", docNameAssociations);
			
			String docId = request.getParameter("docid");
			// Only the first path is associated with docid, keyed by its bare file name; for
			// example "dir/sub/a.pdf" becomes "a.pdf". An empty array makes get(0) throw, which is
			// reported as a setup failure.
			docNameAssociations.put(FilenameUtils.getName((String) filePathsArray.get(0)),docId);
			
			JSONObject transferSpecObj = AsperaUtil.GetAsparaTransferRequest(request, filePathsArray, asperaFolderId);
					
			JSONObject transferSpec = (JSONObject) transferSpecObj.get("transfer_spec");
			transferSpec.put("authentication", "token");
			// The cookie is stored as a JSON string, not as a nested object.
			transferSpec.put("cookie", cookie.toString());
			JSONObject tags = new JSONObject();
			// This ID is independent of the folder ID above.
			String transferId = UUID.randomUUID().toString();
			tags.put("icnTransferId", transferId); 
			transferSpec.put("tags", tags);
			
			String className = request.getParameter("template_name");
			String sourceRepositoryId = request.getParameter("repositoryId");
			if (sourceRepositoryId != null) {
				RepositoryConfig sourceRepositoryConfig = Config.getRepositoryConfigUsingIdOrServerName(request, sourceRepositoryId);
				// When the repository has doc-uploading status enabled, the document's
				// ClbDocumentState is set to 1 before the transfer starts.
				if (sourceRepositoryConfig.getStatusDocUploading()) {
					P8Util.updateIntProperty(request, className, docId, "ClbDocumentState", 1);
				}
			}
			
			mediator.setTransferRequestJson(transferSpecObj);

		} catch (Exception e) {
			
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			// An error already recorded on the mediator is kept instead of adding a second one.
			if ((mediator.getErrors() == null || mediator.getErrors().isEmpty())) {
				mediator.addError("aspera.error.setup.failed", e.getMessage()); //$NON-NLS-1$
			}
		} finally {
			// write the mediator to the output stream
			writeJSONMediator(request, response);

			Logger.logExit(this, methodName, request);
		}

	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// Always accepts; problems with fullPath surface only in executeAction's catch.
		return true;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
	}

}
