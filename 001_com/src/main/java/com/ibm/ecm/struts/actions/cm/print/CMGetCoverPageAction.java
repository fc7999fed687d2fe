package com.ibm.ecm.struts.actions.cm.print;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.PrintUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.cm.CMSearchConstants.SystemAttribute;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This action takes an id and retrieves the content from a selected 
 * document/folder and returns an PDF cover page to be merged with the 
 * selected document.
 * 
 */
public class CMGetCoverPageAction extends CMBaseAction
{	
	// properties to be included in the cover page
	private static final SystemAttribute[] defaultProperties = {
		SystemAttribute.modifiedBy,
		SystemAttribute.modifiedTimestamp,
		SystemAttribute.icn_sys_version};
	

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#executeAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		// Get parameters
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "serverName = "+serverName);
		String itemTypeName = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request, "itemTypeName = "+itemTypeName);
		
		// the pid of a document/folder selected from the search list
		String pid = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + pid);
		String fileName = request.getParameter("fileName");
		String partNumber = request.getParameter("part_number");
		
		String format = request.getParameter("format");

		InputStream is = null;
		DKDatastoreICM dsICM = getDataStore(request);
		// All repository calls for this request run while holding the lock on the session's
		// datastore object, so other actions that lock the same object wait until the cover page
		// is written.
		synchronized(dsICM)
		{
			PluginDocumentContent pdc = null;				
			try
			{
				// Get the configuration of this connection.
				getConfigInfo(request);
				
				// Create CMConnection object for this user
				CMConnection connection = getConnection(request);
				
				// Retrieve the content element for document or folder
				DKRetrieveOptionsICM dkRetrieveOptions = com.ibm.mm.sdk.common.DKRetrieveOptionsICM.createInstance(dsICM);
				dkRetrieveOptions.baseAttributes(true);
				
				// if the pid contains a comma that denotes document version pid
				int i = pid.indexOf(",");
				// Only a comma after the first character truncates, e.g. "A1,2" becomes "A1"; a
				// leading comma leaves the pid unchanged. A null pid throws here and ends in the
				// error response below.
				if( i > 0 ) {
					pid = pid.substring(0, i);
				}
				
				CMItem item = connection.retrieveItem(pid, request, dkRetrieveOptions);
				item.setItemState(1);
				item.setDateFormats(getDateFormats());
				
				// get the properties we want to include in the cover page
				JSONArray jsonProps = getCoverPageProperties(request, item);
			
				// This needs an existing session, because getSession(false) returns null instead
				// of creating one.
				PrintUtil.initialize(request.getSession(false).getServletContext());
		
				// false == return pdf; true == return html
				boolean returnAsHTML = false;
				// The match is exact and case-sensitive, so any other value, including null or
				// "HTML", produces a PDF.
				if( format != null && format.equals("html"))
					returnAsHTML = true;
				
				// setup headers
				response.setDateHeader("Last-Modified", System.currentTimeMillis());
				
				if( returnAsHTML)
				{
					// Exceptions are rethrown unchanged so the outer catch turns them into the
					// error response.
					try
					{
						// create the cover page as HTML
						File tempFile = PrintUtil.createCoverPageXML(request, fileName, jsonProps, partNumber);
						
						// Set the header for output
						response.setHeader("Content-Type", "text/html");
						response.setHeader("Content-Disposition", Util.getContentDispositionHeader(request, "SeparatorPage.html"));
						
						FileInputStream inputStream = new FileInputStream(tempFile);
						OutputStream outputStream = response.getOutputStream();
						Util.copyStream(inputStream, outputStream, true);
					}
					catch (Exception e)
					{   
						throw e;
					}	
				}
				else
				{
					// we need to convert it to the sourceMimeType HTML to PDF
					pdc = PrintUtil.createCoverPageUsingHTML(request, response, fileName, jsonProps, partNumber);
					
					is = pdc.getInputStream();
							
					// Set the header for output
					response.setHeader("Content-Type", "application/pdf");
					response.setHeader("Content-Disposition", Util.getContentDispositionHeader(request, "SeparatorPage.pdf"));		
					OutputStream outputStream = response.getOutputStream();
					Util.copyStream(is, outputStream, true);
				}
				
			}
			catch (Exception e)
			{
				// Every failure (missing parameters, item lookup, rendering) becomes a general
				// error sent through the mediator; nothing escapes this method from the try block.
				BaseMediator mediator = getMediator(request);
				Logger.logError(this, methodName, request, e);
				mediator.addError("error.exception.general", e.getMessage());
				mediator.sendErrorResponse(response);
			}
			finally
			{
				// The stream is closed before the content object that supplied it, on both the
				// success and the error path.
				if(is!=null) {
					is.close();
				}
				if( pdc!=null) {
					pdc.close();
				}
			}
		}// synchronized

		
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Gets the properties to include as part of the cover page printing.
	 * 
	 * @param request
	 * @param item
	 * @return
	 */
	private JSONArray getCoverPageProperties(HttpServletRequest request, CMItem item)
	{
		JSONArray jsonArray = new JSONArray();
		
		// Entries come out in the array order of defaultProperties: modified by, modified
		// timestamp, version.
		for( SystemAttribute sa : defaultProperties) {
			JSONObject jsonProp = new JSONObject();
			String label = MessageUtil.getMessage(request.getLocale(), sa.getMessageKey());
			String customLabel = BaseUtil.getCustomLabelValue(request, sa.getCustomLabelId());
			// A configured custom label replaces the localized message text.
			if( customLabel!=null ) {
				label = customLabel;
			}
			// Attributes without a case in the switch keep an empty value.
			String value = "";
			
			switch(sa) {
				case icn_sys_version:
					value = item.getVersion();
					break;
				case modifiedTimestamp:
					// The timestamp becomes an ISO string and is then re-parsed using the request.
					// If parsing fails, the ISO string is kept as the value.
					value = DateUtil.getISODateString( item.getLastChangedTimestamp(), true);
					try {
						value = DateUtil.parseISODate(value, request).toString();
					}
					catch (Exception e) {
					}
			
					break;
				case modifiedBy:
					value = item.getLastChangedUserid();
					break;
				default:
					break;
			}
			// Each entry has the shape {"name": label, "value": value}, which the cover page
			// builders receive.
			jsonProp.put("name", label);
			jsonProp.put("value", value);
			jsonArray.add(jsonProp);
		}
		return jsonArray;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		return new BaseMediator(request, getResources(request), request.getLocale());
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response,
			Object param, String action)
	{
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#validateRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		return true;
	}
}
