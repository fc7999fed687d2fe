/*
 * Handles a rename request: executeAction reads the requested name from the X-WOPI-RequestedName
 * header, converts it from UTF-7, and sends it to the P8 or CM path according to the repository
 * type. Both paths append the current name's extension to the new name before saving it. The CM
 * path checks out the item and sets its ICM$NAME attribute, while the P8 path hands the new
 * DocumentTitle to P8EditAttributesAction through request parameters and attributes. On success
 * the requested name is written back as a JSON body with status 200.
 */
package com.ibm.ecm.actions.office;

import com.filenet.api.core.Document;
import com.filenet.api.util.Id;
import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.jaxrs.upload.DefaultHttpServletRequestWrapper;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8EditAttributesAction;
import com.ibm.ecm.util.office.CMOfficeOnlineUtil;
import com.ibm.ecm.util.office.OfficeOnlineUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OfficeOnlineRenameFile extends OfficeOnlineAction {
	
	private void CMSpecific(HttpServletRequest request, HttpServletResponse response, String newName) throws Exception {
		CMConnection connection = getCMConnection(request, response, this.resources, this.fileId);
		DKDatastoreICM ds = CMOfficeOnlineUtil.setDatatStore(request, connection); 
		
		// get object id
		synchronized(ds) {
			// The retrieve, checkout and update run inside one block held on the datastore's
			// monitor, so other code synchronized on the same datastore cannot run in between.
			DKDDO ddo = (DKDDO)ds.createDDOFromPID(fileId.getDocumentId());
			DKRetrieveOptionsICM dkRetrieveOptions = CMOfficeOnlineUtil.createRetriveOptions(ds);
			ddo.retrieve(dkRetrieveOptions.dkNVPair());
			CMItem item = new CMItem(request, connection, ddo, null);
				
			boolean createNewVersion = false;
			short itemVersionControlSetting = item.getVersionControl();
			
			// create a new version only if the item type always creates versions
			if (itemVersionControlSetting == CMItem.ITEM_TYPE_VERSION_CONTROL_ALWAYS) {
				createNewVersion = true;
			
			}
			else if (itemVersionControlSetting == CMItem.ITEM_TYPE_VERSION_CONTROL_NEVER) {
				createNewVersion = false;
			}
			
			String name = (String)item.getAttrValue("ICM$NAME");
			String ext = "";
			// Example: name "report.docx" and newName "Q3" give extPos 6, ext ".docx", then
			// "docx", so newName becomes "Q3.docx"; a name ending in "." gives ext "", so newName
			// gains only a trailing dot.
			int extPos = name.lastIndexOf(".");
			if (extPos != -1) {
				ext = extPos != -1 ? name.substring(extPos) : "";
				if (!ext.isEmpty()) {
					ext = ext.substring(1);
					newName+="."+ext;
				}
			}
			// The item is checked out before any data is set; the name is changed only when
			// ICM$NAME has a positive data index, and the update still runs when it does not.
			ds.checkOut(ddo);
			short nameId = ddo.dataId("ICM$NAME");
			if (nameId > 0) 
				setDDOData(ddo, nameId, (Object)newName);
			
			int updateOptions = 8192;
			// add the options to cause the version property to change
			if (createNewVersion) {
				updateOptions |= 2;
			}
			
			ddo.update(updateOptions);
			// Re-retrieving after the update reloads the item's attributes from the datastore.
			ddo.retrieve(dkRetrieveOptions.dkNVPair());
		}

	}
	
	@SuppressSecurityTrace
	private void P8Specific(HttpServletRequest request, HttpServletResponse response, String newName) throws Exception {
		P8Connection connection = getP8Connection(request, response, this.resources, this.fileId);
		
		// get the document to be renamed
		Document document = P8Util.getDocumentByVersionSeries(request, connection, fileId.getDocumentId());

		// return the current version number in a X-WOPI-ItemVersion http header
		setVersionNumberHeader(response, document, 0L);
		
		// get the name
		String name = document.get_Name();
		
		// append original extension
		String ext = "";
		int extPos = name.lastIndexOf(".");
		if (extPos != -1) {
			ext = extPos != -1 ? name.substring(extPos) : "";
			if (!ext.isEmpty()) {
				ext = ext.substring(1);
				newName+="."+ext;
			}
		}
		
		// Builds the edit payload [{criterias: [{name: DocumentTitle, value: newName}], acl:
		// null}], passed to the edit action as the json_post request attribute.
		JSONObject json1=new JSONObject();
		json1.put("name","DocumentTitle");
		json1.put("value",newName);
					
		JSONArray ja1 = new JSONArray();
		ja1.add(json1);
		JSONObject json = new JSONObject();
		json.put("criterias",ja1);
		json.put("acl",null);
		JSONArray jsonA=new JSONArray();
		jsonA.add(json);
			
		String templateName = document.getClassName();
		
		
		// the edit action reads these as request parameters
		DefaultHttpServletRequestWrapper editRequest = new DefaultHttpServletRequestWrapper(request);
		editRequest.setParameter("repositoryId", fileId.getRepositoryId());
		editRequest.setParameter("template_name", templateName);
		editRequest.setParameter("docid", document.get_Id().toString());
		// These attributes go on the original request, not on the wrapper.
		request.setAttribute("json_post",jsonA);
		request.setAttribute("officeonline", "yes");
			
		P8EditAttributesAction editAction = new P8EditAttributesAction();
		editAction.executeAction(editRequest, response);
		
		// update reservation if checked out by user
		Document reservation = (Document)document.get_Reservation();
		// A reserved document has its reservation renamed too. The same request parameters are
		// reused with only docid switched to the reservation.
		if (reservation != null) {
			Id revsId = reservation.get_Id();
			editRequest.setParameter("docid", revsId.toString(), false);
			editAction.executeAction(editRequest, response);
		}
					
	}
	
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The writer is taken before the try block so the finally block can flush it on both
		// success and failure.
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");
		Writer writer = response.getWriter();

		Logger.logEntry(this, "executeAction", request);
		try {
			String preProcNewName = request.getHeader("X-WOPI-RequestedName");
			String newName = OfficeOnlineUtil.convertUTF7ToUTF8(preProcNewName);
			
			Logger.logDebug(this, "executeAction", request, "preProcNewName: {0}, newName: {1}", preProcNewName, newName);

			// Only the exact string "p8" selects the P8 path; every other repository type goes to
			// the CM path.
			if (fileId.getRepositoryType().compareTo("p8") == 0) {
				P8Specific(request, response, newName);
			}
			else {
				CMSpecific(request, response, newName);
			}
			
			JSONResponse jsonResponse = new JSONResponse();
			// The helpers append the extension to their own copy of the parameter, so the name
			// reported here is the converted header value without that extension.
			jsonResponse.put("Name", newName);
			Logger.logDebug(this, "executeAction", request, "======> json: {0}", jsonResponse.serialize());
			writer.write(jsonResponse.serialize());
			
			response.setStatus(HttpServletResponse.SC_OK);			// 200

			Logger.logExit(this, "executeAction", request);
		}
		catch (Exception ex) {
			// Any failure from either path yields 500, with the exception message in
			// X-WOPI-ServerError.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setHeader("X-WOPI-ServerError", ex.getLocalizedMessage());
			Logger.logError(this, "executeAction", request, ex);
		}finally {
			writer.flush();
		}
	}
}
