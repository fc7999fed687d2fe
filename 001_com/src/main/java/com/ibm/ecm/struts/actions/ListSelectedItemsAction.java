package com.ibm.ecm.struts.actions;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.DocumentInfoMediator;
import com.ibm.ecm.mediator.SelectedItemsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.Results;
import com.ibm.ecm.util.SelectedItem;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.util.MessageResources;

/**
 * The Struts action servlet for getting the selected document info from the
 * content repository and setting it up as a list in a mediator that will be
 * written in JSON format to the output stream
 */
public class ListSelectedItemsAction extends BaseAction implements
		Constants, ParamConstants {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.BaseAction#logFDC(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse, java.lang.Object,
	 *      java.lang.String)
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
		// nothing to log for this action

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.BaseAction#executeBaseAction(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeBaseAction";
		Logger.logEntry(this, methodName, request);
		getResources(request);
		SelectedItemsMediator itemsMediator = (SelectedItemsMediator) getMediator(request);

		try {
			listItems(request, response);

		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			itemsMediator.addError("error.exception.general", e.getMessage());
		}

		// write the JSON response
		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Obtains information on each selected document from the server and
	 * stores it in the items mediator.
	 */
	private void listItems(HttpServletRequest request,
			HttpServletResponse response) {
		String methodName = "listItems";
		Logger.logEntry(this, methodName, request);
		MessageResources resources = getResources(request);
		SelectedItemsMediator itemsMediator = (SelectedItemsMediator) getMediator(request);
		try {
			// get the doc id parm
			String[] docIds = request.getParameterValues("docid");

			// get the repository id parameter
			String repositoryId = request
					.getParameter("repositoryId");

			// get the template name
			String templateName = request.getParameter("template_name");

			// get the actual repository configuration from the config file
			String serverServiceURL = null;
			ConfigInterface configInterface = GlobalConfigHelper
					.getConfigInterface(request);
			RepositoryConfig repositoryConfig = configInterface
					.getRepositoryConfig(request);
			if (repositoryConfig != null) {
				serverServiceURL = configInterface
						.getServerConfig(request).getServiceURL();
			}
			String fileNames[] = request.getParameterValues("fileName");
			String[] mimeTypes = request.getParameterValues("mimetype");
			for (int i = 0; i < mimeTypes.length; i++) {
				mimeTypes[i] = MimeTypeUtil.mapODExtensions(mimeTypes[i]);
				Logger.logDebug(this, methodName, request, "mimetype = " + mimeTypes[i]);
			}
			String utf8 = getUtils(request).getEncoding(request);

			for (int i = 0; i < docIds.length; i++) {
				// if the document is not from OD then use the values passed in
				// and don't go to the server
				if (mimeTypes[i].equalsIgnoreCase("item")) {
					SelectedItem item = new SelectedItem();
					item.setMimetype(mimeTypes[i]);
					item.setDocId(docIds[i]);
					item.setFilename(fileNames[i]);
					item.setAllPartsSize(0L);
					item.setBasePartSize(0L);
					itemsMediator.getItems().put(docIds[i], item);
				} else {
					// send parts of document request to server
					String data = URLEncoder.encode(
							"repositoryId", utf8)
							+ "="
							+ URLEncoder.encode(repositoryId, utf8);
					data += "&"
							+ URLEncoder.encode("template_name", utf8)
							+ "=" + URLEncoder.encode(templateName, utf8);
					data += "&"
							+ URLEncoder.encode("docid", utf8) + "="
							+ URLEncoder.encode(docIds[i], utf8);
					data += "&"
							+ URLEncoder.encode("alt_output", utf8) + "="
							+ URLEncoder.encode("JSON", utf8);
					StringBuffer byteUrl = new StringBuffer();
					byteUrl.append(request.getScheme()).append("://")
							.append(request.getLocalName()).append(":")
							.append(request.getLocalPort());
					byteUrl.append(serverServiceURL).append("/getDocument");
					String getDocumentURL = response.encodeURL(byteUrl.toString()) + "?"
							+ "transform" + "=native";

					Logger.logDebug(this, methodName, request,
							"getDocumentURL=" + getDocumentURL);
					
					Results results = getUtils(request).invokeAction(request,
							getDocumentURL, data);
					String str = new String(results.getResults(), "UTF-8");
		
					Logger.logDebug(this, methodName, request,
							"JSON results returned from " + getDocumentURL
									+ "=" + str);

					DocumentInfoMediator mediator = (DocumentInfoMediator) DocumentInfoMediator
							.getFromJSONString(request, str.toString(),
									getResources(request), request.getLocale());

					// return the error to the client
					if (mediator.hasErrors) {
						request.setAttribute("mediator", mediator);
						return;
					}

					// get the part count, part size and mime type from the
					// response and store it in the item.
					long partSize = mediator.getPartSize();
					Logger.logDebug(this, methodName, request, "part Size ="
							+ partSize);

					int partCount = mediator.getPartCount();
					Logger.logDebug(this, methodName, request, "part count ="
							+ partCount);
					
					int annoCount = mediator.getAnnotationPartCount();
					Logger.logDebug(this, methodName, request, "anno  count ="
							+ annoCount);
					
					int notelogCount = mediator.getNotelogCount();
					Logger.logDebug(this, methodName, request, "notelog count ="
							+ notelogCount);
					

					String firstPartMimeType = mediator.getMimeType();
					Logger.logDebug(this, methodName, request, "part mimeType ="
						+ firstPartMimeType);
					
					
					boolean pdfConvertable = mediator.isPDFConvertable();
					Logger.logDebug(this, methodName, request, "pdf convertable ="
						+ pdfConvertable);
					
					SelectedItem item = new SelectedItem();
					item.setDocId(docIds[i]);
					item.setBasePartSize(partSize);

					// get the total part size by sending a request for each
					// part
					long totalPartSize = partSize;
					String data1 = "";
					if (partCount > 1) {

						for (int j = 1; j < partCount; j++) {
							data1 = data
									+ "&"
									+ URLEncoder.encode(
											"part_number", utf8)
									+ "="
									+ URLEncoder.encode(
											new Integer(j).toString(), utf8);
							Results results2 = getUtils(request).invokeAction(
									request, getDocumentURL, data1);
							String str2 = new String(results2.getResults(), "UTF-8");
							Logger.logDebug(this, methodName, request,
									"JSON results returned from "
											+ getDocumentURL + "=" + str2);
							mediator = (DocumentInfoMediator) DocumentInfoMediator
									.getFromJSONString(
											request, str2,
											getResources(request), request
													.getLocale());
							totalPartSize += mediator.getPartSize();
							Logger.logDebug(this, methodName, request,
									"total part Size =" + totalPartSize);
						}
					}
					
					item.setAnnoPartCount(annoCount);
					item.setNotelogCount(notelogCount);
					item.setPDFConvertable(pdfConvertable);
					
					item.setAllPartsSize(totalPartSize);

					try{
						if (fileNames != null && fileNames[i] != null
								&& fileNames[i].trim().length() >= 1) {
							// remove XML and JavaScript escapes from the file name
							String newFileName = StringEscapeUtils.unescapeJavaScript(
									StringEscapeUtils.unescapeXml(fileNames[i]));
							item.setFilename(newFileName);		
						} else {
							item.setFilename(resources.getMessage(request.getLocale(), "email.file.name.default"));
						}
						Logger.logDebug(this, methodName, request,
								"filename = "
										+ fileNames[i]
										+ " mime type="
										+ mimeTypes[i]);
					} catch (Exception e){
						 item.setFilename(resources.getMessage(request.getLocale(), "email.file.name.default"));	 
					}
					
					// use the stored file name when the server supplies one
					String storedFileName =mediator.getStoredFileName();
					if (storedFileName != null && (!storedFileName.equals(""))){
						item.setFilename(storedFileName);
						Logger.logDebug(this, methodName, request, "stored file name set on the mediator="+storedFileName);
					}
		
					item.setPartCount(partCount);

					String iconFileName = null;

					String mimeTypeDescription = null;
					// get the icon filename for the file type
					// get file type item to set icon img src on client
				
					if (mimeTypes != null && mimeTypes[i] != null
							&& mimeTypes[i].trim().length() >= 1) {
						iconFileName = MimeTypeUtil
								.getIconNameFromMimeType(firstPartMimeType);
						mimeTypeDescription = MimeTypeUtil
								.getDescriptionFromMimeType(firstPartMimeType);
						Logger.logDebug(this, methodName, request,
								"mime type description ="
										+ mimeTypeDescription);

						item.setFileExtension(MimeTypeUtil
								.getExtFromMimeType(firstPartMimeType));

						Logger.logDebug(this, methodName, request,
								"content type =" + firstPartMimeType);

					} else {
						
						iconFileName = MimeTypeUtil
								.getIconNameFromMimeType("application/binary");
						mimeTypeDescription = MimeTypeUtil
								.getDescriptionFromMimeType("application/binary");
						item.setFileExtension(MimeTypeUtil
								.getExtFromMimeType("application/binary"));
						Logger.logDebug(this, methodName, request,
								"content type (defaulted) = 'application/binary'");

					}

					item.setIconFileName(resources.getMessage(request
							.getLocale(), iconFileName));
					
					item.setMimetype(firstPartMimeType);
					
					String description = resources.getMessage(
							request.getLocale(), mimeTypeDescription);
					Logger.logDebug(this, methodName, request,
							"mime type description from messages ="
									+ description);
					if (description != null && !description.equals("")){
						item.setMimeTypeDescription(description);
					}else if (mimeTypeDescription.equalsIgnoreCase("file.type.audio")){
						item.setMimeTypeDescription("audio");						
					}else if(mimeTypeDescription.equalsIgnoreCase("file.type.video")){
						item.setMimeTypeDescription("video");
					}else if(mimeTypeDescription.equalsIgnoreCase("file.type.g3fax")){
						item.setMimeTypeDescription("g3fax");	
					}
					itemsMediator.getItems().put(docIds[i], item);
				} // else if od doc
			} // loop over documents

		} // end try

		catch (Exception e) {
				Logger.logError(this, methodName, request, e);
				itemsMediator.addError("error.exception.general", e.getMessage());
		}
			Logger.logExit(this, methodName, request);
	}

	/**
	 * Validate the request. In this case, validate that the request has a
	 * docid, template_name, and repositoryId
	 * 
	 * @param request
	 *            The request object
	 * @param response
	 *            The response object
	 * @return a boolean indicating whether the request is valid
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		getResources(request);
		BaseMediator baseMediator = getMediator(request);

		String repositoryId = request
				.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: repositoryId = " + repositoryId);

		// get the template name
		String templateName = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: templateName = " + templateName);
		// get the pid parameter
		String pid = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "Request Parameter: docid = "
				+ pid);

		if (repositoryId == null || repositoryId.trim().length() < 1) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		if (templateName == null || templateName.trim().length() < 1) {
			baseMediator.addError("error.parm.null", "template_name");
			setRequestHasErrors(request, true);
		}
		if (pid == null || pid.trim().length() < 1) {
			baseMediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request, true);
		}
		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors(request);
	}

	/**
	 * Create a SelectedItemsMediator
	 * 
	 * @param request
	 *            The request object
	 * @return The mediator.
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		SelectedItemsMediator selMediator = new SelectedItemsMediator(request,
				getResources(request), request.getLocale());
		request.setAttribute("mediator", selMediator);
		return selMediator;
	}
}
