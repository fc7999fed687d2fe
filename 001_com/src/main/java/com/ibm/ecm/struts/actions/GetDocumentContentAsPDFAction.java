/*
 * Streams a document back to the client as a PDF. It reads the repository, document, class, MIME
 * type, version and element parameters and has DocServicesSessionBean convert the document. The
 * resulting stream is copied to the response with a PDF content type and a content disposition
 * built from the converted file name. Errors are logged and returned as a general error response
 * through the mediator, and both the input stream and the plugin content are closed in the finally
 * block.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.beans.viewer.DocServicesSessionBean;
import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Accepts request for retrieving document as PDF
 * 
 */
public class GetDocumentContentAsPDFAction extends BaseAction {

	@Override
	protected void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String METHOD_NAME = "executeAction";
		InputStream is = null;
		PluginDocumentContent pdc = null;
		try{
			// Input parameters
			String repositoryId = request.getParameter("repositoryId");
			String repositoryType = request.getParameter("repositoryType");
			String docId  = request.getParameter("docid");
			String vsId  = request.getParameter("vsId");
			String className = request.getParameter("template_name");
			String mimeType = request.getParameter("mimetype");
			String version= request.getParameter("version");
			String partNumber= request.getParameter("element");
			// For example, repositoryType "od" with mimetype "application/afp" sets transform to
			// true; any other repository type or MIME type leaves it false.
			boolean transform = false;
			// OnDemand AFP and line data documents are transformed during conversion
			if(repositoryType.equals("od") && (mimeType.equals("application/afp") || mimeType.equals("application/line")))
				transform = true;
			pdc = DocServicesSessionBean.convertDocumentToPDF(repositoryId,repositoryType,docId,className,vsId,version,null,mimeType,partNumber,request,transform,false);
			is = pdc.getInputStream();
			// Headers are set before the output stream is obtained and written, because servlet
			// headers cannot change once the body is committed.
			response.setHeader("Content-Type", "application/pdf");
			response.setHeader("Content-Disposition", Util.getContentDispositionHeader(request, pdc.getFileName()));
					
			OutputStream o = response.getOutputStream();
			Util.copyStream(is, o, true);
		}catch(Exception e){
			// The mediator is fetched only on failure, because a successful request writes PDF
			// bytes rather than JSON.
			BaseMediator mediator = getMediator(request);
			Logger.logError(this, METHOD_NAME, request, e);
			mediator.addError("error.exception.general", e.getMessage());
			mediator.sendErrorResponse(response);
		}finally{
			// The two are closed separately; pdc can be non-null while is stays null if
			// getInputStream throws.
			if(is!=null){
				is.close();
			}
			if(pdc!=null)
			{
				pdc.close();
			}
		}
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		return new BaseMediator(request, getResources(request), request.getLocale());
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		return true;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {

	}

}
