package com.ibm.ecm.util.cm;

import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMQueryService;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.dm.CMDataModel;
import com.ibm.ecm.jaxrs.action.ActionForm;
import com.ibm.ecm.jaxrs.upload.FormFile;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.FileUploadActionForm;
import com.ibm.ecm.struts.actions.cm.CMSearchAction;
import com.ibm.ecm.util.FileUtil;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.viewone.ViewoneUtil;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKLobICM;
import com.ibm.mm.sdk.common.DKMimeTypeDefICM;
import com.ibm.mm.sdk.common.DKNVPair;
import com.ibm.mm.sdk.common.DKParts;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.DKSequentialIterator;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkDatastoreExt;
import com.ibm.mm.sdk.common.dkEntityDef;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class CMEditServiceUtil {
	public static void CreateEditServiceItemType(HttpServletRequest request,
			CMConnection connection) {
		try {
			DKDatastoreICM dsICM = connection.getDatastore();
			// The datastore is locked while the data model is created, and any failure is logged.
			synchronized (dsICM) {
				CMDataModel.createEditServiceDataModel(request, dsICM);
			}
		} catch (Exception e) {
			// errors while creating the data model are logged
			Logger.logError(CMEditServiceUtil.class, "CreateEditServiceItemType", request, e);
		}
	}
	
	
	/**
	 * The datastore is fetched under the session lock when a session exists, serialising access
	 * with other requests of the same session.
	 */
	public static DKDatastoreICM setDatatStore(HttpServletRequest request,
			CMConnection connection) {
		DKDatastoreICM ds = null;
		if (connection != null) {
			HttpSession session = request.getSession(false);
			if (session != null) {
				synchronized (session) {
					ds = connection.getDatastore();
				}
			} else {
				ds = connection.getDatastore();
			}
		}
		return ds;
	}
	public static DKRetrieveOptionsICM createRetriveOptions(DKDatastoreICM ds) throws Exception {

		DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(ds);

		dkRetrieveOptions.baseAttributes(true);
		dkRetrieveOptions.basePropertyCheckedOutDetails(true);
		dkRetrieveOptions.basePropertyAclName(true);

		// folder
		dkRetrieveOptions.childListOneLevel(true);
		dkRetrieveOptions.childAttributes(true);

		// document
		dkRetrieveOptions.partsList(true);
		dkRetrieveOptions.partsAttributes(true);
	
		// get information about the latest version
		dkRetrieveOptions.functionVersionLatest(true);
		
		return dkRetrieveOptions;
	}
	
	public static CMSearchResults getCMTemplates(HttpServletRequest request,
			CMConnection connection, CMSearchResultsMediator mediator, String categoryId) throws Exception{
		CMSearchQuery cmQuery = new CMSearchQuery();
		// The query has no criteria and no folder, so it matches every item of the template item
		// type, sorted by item ID.
		String sql = GenerateQueryExpression("ClbEditServiceTemplate", true);
		cmQuery.setQuery(sql);
		
		CMSearchAction cmSearch = new CMSearchAction();
		CMSearchResults results = cmSearch.runCMQueryForEditService(request,
				connection, mediator, cmQuery,  categoryId);
		return results;

	}
	
	/**
	 * For each category name, checks out every template found under it and deletes them in one
	 * call per name. Items whose checkout fails are logged and left out of the delete, so they
	 * stay in the library server.
	 */
	public static void deleteTemplatesByCategoryName(HttpServletRequest request, CMConnection connection, CMSearchResultsMediator mediator, Set<String> namesToDelete) throws Exception {
		String methodName = "deleteTemplatesByCategoryName";
		if (connection != null && namesToDelete != null) {
			mediator.setConnection(connection);
			DKDatastoreICM ds =  connection.getDatastore();
			dkDatastoreExt dsExt = null;
			String currentUser = null;

			// for each template existing under the category name, check them out and delete them
			for (String removedName : namesToDelete) {
				dkCollection docidsCollection = new DKSequentialCollection();
				
				// get the templates under the category
				CMSearchResults results = CMEditServiceUtil.getCMTemplates(request, connection, mediator, removedName);
				CMItem[] cmItems = results.getItems();
				
				for (CMItem cmItem : cmItems) {
					try {
						// The datastore extension and current user name are fetched once, on the
						// first item, and reused for every later item and category.
						if (dsExt == null) {
							dsExt = (dkDatastoreExt) ds.getExtension("DATASTORE_EXTENSION");
							currentUser = dsExt.getDatastore().userName();
						}
						DKDDO icmDdo = cmItem.getDDO();
						boolean isCheckedOut = dsExt.isCheckedOut(icmDdo);
						if (isCheckedOut) {
							String checkedOutBy = dsExt.checkedOutUserid(icmDdo);
							// The user IDs are compared without regard to case.
							if (currentUser.toUpperCase().equals(checkedOutBy.toUpperCase())) {
								// the document is checked out by the same user, no action to be done.
								docidsCollection.addElement(icmDdo);
							} else {
								// the document is checked out by someone else: check it in and check it out again as the current user
								Logger.logInfo(CMEditServiceUtil.class, methodName, request,  "The template document is checked out by another user: " + checkedOutBy + " for " + icmDdo.getPidObject().getIdString());
								// A checkout held by another user is released by checking the item
								// in, then checked out again under this connection's user, so the
								// delete can go ahead.
								dsExt.checkIn(icmDdo);
								dsExt.checkOut(icmDdo);
								docidsCollection.addElement(icmDdo);
							}
			                
						} else {
							// if the document is not checked out, check it out to prepare the delete
							ds.checkOut(icmDdo);
							docidsCollection.addElement(icmDdo);
						}
					} catch (Exception e) {
						Logger.logDebug(CMEditServiceUtil.class, methodName, request,  "Failed to get checked out document. Cannot delete the template of " + cmItem.getDDO().getPidObject().getIdString());
						e.printStackTrace();
					} 

				}		
				
				// delete the templates from the library server
				ds.deleteObjects(docidsCollection, -1);
				
			}
			
		}
	}

	
	public static String GenerateQueryExpression(String className, boolean matchAllCriteria) throws Exception{
		String qExpr = null;
		ArrayList<CMQueryService.QueryCriterion> criteria = new ArrayList<CMQueryService.QueryCriterion>();

		DKPidICM folderPid = null;
		boolean searchSubfolders = false;

		qExpr = GenerateXPathQuery(className, criteria, matchAllCriteria, folderPid, searchSubfolders);
		return qExpr;
	}
	
	
	private static String GenerateXPathQuery(String className, ArrayList<CMQueryService.QueryCriterion> criteria, boolean matchAllCriteria, DKPidICM folderPid, boolean searchSubfolders) throws Exception {
		String qs = null;
		dkEntityDef entityDef = null;
		
		String firstEntityName = className;
		
		boolean isAllItemTypeQuery = firstEntityName.equals("$common");
		if (isAllItemTypeQuery) {
			qs = "/*";
		} else {
			qs = "/" + firstEntityName;
		}			

		// SortBy
		boolean sorted = false;
		
		// set the default sortby
		String sortBy = "ICM$NAME";
		if (sortBy != null && sortBy.length() > 0) {
			if (!sortBy.equals("!Name") || entityDef != null) {
				if (sortBy.equals("!Name") || sortBy.equals("!MimeTypeIcon")) {
					if (sortBy == null || sortBy.equals("{NAME}")) {
					// default to the first attribute
						String[] attribNames = entityDef.listAttrNames();
						sortBy = attribNames[0];
					}
			}
			
			}
		}
		
		if (!sorted) {
			if (isAllItemTypeQuery) {
				qs = qs + "[@" +  "LASTCHANGEDUSERID" + "]";
			}
			qs = qs + " SORTBY (@" + CMSearchConstants.SystemAttribute.itemID.getSearchName() + " ASCENDING)";

		}
		
		return qs;
	}

	
	// Sets the content of a document or of its base part from the given stream, the Daeja content,
	// the uploaded file or the request
	
	public static InputStream setContent(HttpServletRequest request,
			DKDDO ddo, 
			DKDatastoreICM ds, 
			DKItemTypeDefICM itemTypeDef,
			ActionForm form,
			boolean newDocument,
			boolean createNewVersion,
			String partMimeType, 
			String partFileName,
			InputStream contentStream, 
			long contentLen)
			throws Exception {
		
		String methodName = "setContent";

		File contentTempFile = null;
		FileInputStream tempFileStream = null;

		try {		

			// retrieve any Daeja content for the request
			ViewoneUtil.RedactionContentInfo daejaContentInfo = request.getParameter("redactioncontent") == null ? null : ViewoneUtil.retrieveRedactionContent(request, request.getParameter("redactioncontent"));
			
			if (daejaContentInfo != null){
				contentTempFile = retrieveRedactionContentToTempFile(daejaContentInfo.getInputStream());
			}
			
			// get the mime type from the parameters			
			if (partMimeType == null) {
				partMimeType = request.getParameter("mimetype");
				if (daejaContentInfo != null && partMimeType == null) {
					partMimeType = daejaContentInfo.getMimeType();
				}
			}
	
			DKMimeTypeDefICM mimeTypeDef = null;
			
			FormFile formFile = null;
			// The uploaded form file is only looked at when there is no Daeja content, so Daeja
			// content takes precedence over an upload.
			if (contentTempFile == null && form != null){
				formFile = getFormFile(form);
			}
			
			// get the file name
			if (partFileName == null) {
				String partFilePath = request.getParameter("parm_part_filename");	
				// For Daeja content the extension of the given name is replaced by the one for the
				// MIME type, e.g. "scan.tif" with "pdf" gives "scan.pdf". An extension that
				// already starts with a dot is used as is. When no extension is known for the MIME
				// type, partFileName stays null.
				if (daejaContentInfo != null && partFilePath != null) {
					if (partMimeType != null){
						String ext = MimeTypeUtil.getExtFromMimeType(partMimeType);
						if (ext != null && ext.length() > 0){
							int index = partFilePath.lastIndexOf(".");
							if (index != -1){
								partFileName = partFilePath.substring(0, index) + (ext.startsWith(".") ? ext : "." + ext);
							} else {
								partFileName = partFilePath + (ext.startsWith(".") ? ext : "." + ext);	
							}
						}
					} else {
						partFileName = partFilePath;
					}
				} else {
					partFileName = Util.getFileNameFromPath(request,
							partFilePath);
				}
	
			}
			
			//$ if content stream is null get it from request
			if (contentStream == null || contentLen == 0) {
				//$ check if an input stream is set as a request attribute
				
				if (contentTempFile != null){
					contentLen = contentTempFile.length();
					contentStream = tempFileStream = new FileInputStream(contentTempFile);
					
				} else {
					
					contentStream = (InputStream) request.getAttribute("contentSourceInputStream");
					
					//$ get it from request
					if (contentStream != null){
						Double sourceSize = (Double)request.getAttribute("contentSourceInputStreamSize");
						if (sourceSize != null){
							// The size attribute is read as a Double. When it is absent,
							// contentLen keeps the value passed in.
							contentLen = sourceSize.longValue();
						}
					}else if (formFile != null){
						contentStream = formFile.getInputStream();
						contentLen = formFile.getFileSize();
					} else {
						contentStream = request.getInputStream();
						contentLen = request.getContentLength();
					}
				}
			}
			boolean newPart = false;
	
			if (itemTypeDef.getClassification() == 2) {
				DKParts partColl = null;
				DKLobICM contentXdo = null;
	
				short dataId = ddo.dataId("ATTR",
						"DKParts");
				
				// A dataId of 0 means the item has no DKParts attribute yet, so it is added here
				// together with its type property.
				if (dataId == 0) {
					dataId = ddo.addData("ATTR",
							"DKParts");
					
					// add the key part to the attribute collection
					ddo.addDataProperty(dataId,
							"type",
							new Short((short) 1073));				
					
					partColl = new DKParts();
					setDDOData(ddo, dataId, partColl);
				} else {
					partColl = (DKParts) ddo.getData(dataId);
					if (partColl == null){
						partColl = new DKParts();
						setDDOData(ddo, dataId, partColl);
					}
				}
	
				// process the basic part type ("ICMBASE")
				String partType = "ICMBASE";
				
				// Part choice: ICMBASE first (partType is also ICMBASE), then ICMBASETEXT,
				// ICMBASECS, ICMBASETEXTCS, then the first non-ICM part whose semantic-type is
				// 128, and finally the first part of any type.
				if (partColl.cardinality() > 0){
					DKLobICM expectedPart = null;
					DKLobICM firstPart = null;
	
					DKLobICM icmbasePart = null;
					DKLobICM icmbasetextPart = null;
					DKLobICM icmbasecsPart = null;
					DKLobICM icmbasetextcsPart = null;
					DKLobICM firstCustomBasePart = null;
			
					DKSequentialIterator seqIterator = (DKSequentialIterator) partColl.createIterator();
	
					while (seqIterator.more()) {
						DKLobICM partXdo = (DKLobICM) seqIterator.next();
						
						String objectType = partXdo.getObjectType();
					
						if (firstPart == null){
							firstPart = partXdo;
						}
						
						if (objectType.equalsIgnoreCase(partType)){
							expectedPart = partXdo;
						} 
	
						if (objectType.equalsIgnoreCase("ICMBASE")){
							icmbasePart = partXdo;
						} else if (objectType.equalsIgnoreCase("ICMBASETEXT")){
							icmbasetextPart = partXdo;
						} else if (objectType.equalsIgnoreCase("ICMBASECS")){
							icmbasecsPart = partXdo;
						} else if (objectType.equalsIgnoreCase("ICMBASETEXTCS")){
							icmbasetextcsPart = partXdo;
						} else if (!objectType.startsWith("ICM")){
							if (firstCustomBasePart == null){
								//$ See if it is the content part.
								Integer semanticType = null;
								short propID = partXdo.propertyId("semantic-type");
						
								if (propID != 0){
									Object obj = partXdo.getProperty(propID);
									semanticType = (Integer) obj;
								}
								
								if (semanticType != null && semanticType.intValue() == 128){
									firstCustomBasePart = partXdo;
								}
							}
						}
						
						
						
					}
					
					// find the part with the type we are using as the primary part
					if (expectedPart != null){
						contentXdo = expectedPart;
					}else if (icmbasePart != null){
						contentXdo = icmbasePart;					
					}else if (icmbasetextPart != null){
						contentXdo = icmbasetextPart;
					} else if (icmbasecsPart != null){
						contentXdo = icmbasecsPart;
					} else if (icmbasetextcsPart != null){
						contentXdo = icmbasetextcsPart;
					} else if (firstCustomBasePart != null){
						contentXdo = firstCustomBasePart;
					} else if (firstPart != null){
						contentXdo = firstPart;
					}			
					
				}
				if (contentXdo == null) {
					// create a new part to add to the document
					contentXdo = (DKLobICM) ds.createDDO(partType, 128);
					// Part numbers follow the existing count, e.g. with 2 parts the new one
					// becomes part 3.
					contentXdo.setPartNumber(partColl.cardinality() + 1);
	
					// add the new part to the document
					partColl.addElement(contentXdo);
					newPart = true;
				}
				if (partMimeType != null) {
					contentXdo.setMimeType(partMimeType);
				}
				if (partFileName != null) {
					contentXdo.setOrgFileName(partFileName);
				}
				// New versions are only requested when an existing part is updated. A new part is
				// always added as is.
				if (newPart == false && createNewVersion == true) {
					contentXdo.setNewVersion(true);
				}
				// newPart decides whether the stream is set as an add or an update location.
				setDataStream(contentXdo, contentStream, contentLen, newPart);
			} else if ((itemTypeDef.getClassification() == 1)) {
				if (ddo instanceof DKLobICM) {
					setDataStream((DKLobICM)ddo, contentStream, contentLen,
							newDocument);
					if (partMimeType != null) {
						((DKLobICM)ddo).setMimeType(partMimeType);
					}
					if (partFileName != null) {
						((DKLobICM)ddo).setOrgFileName(partFileName);
					}
				}
			}
		} catch (Exception e) {
			// The caller never gets a stream it opened here, so it is closed on failure.
			if (tempFileStream != null) {
				tempFileStream.close();
			}
			throw e;
		}finally{
			// The temp file is removed on every exit path, including when an exception is thrown.
			if (contentTempFile != null){
				contentTempFile.delete();
			}
				
		}
		// The stream actually used is returned so the caller can close it.
		return contentStream;
	}
	
	protected static FormFile getFormFile(ActionForm form){
		FormFile formFile = null;
		if (form != null){
			// form must be a FileUploadActionForm, or the cast throws ClassCastException. When it
			// holds no upload file, the first non-null file element of the multipart handler is
			// used instead.
			formFile = ((FileUploadActionForm) form).getUploadFile();
			if (formFile == null){
				if (form.getMultipartRequestHandler() != null) {
					Map fileElements = form.getMultipartRequestHandler().getFileElements();
					for (Iterator it = fileElements.values().iterator(); it.hasNext();){
						formFile = (FormFile)it.next();
						if (formFile != null){
							break;
						}
					}
				}
			}
		}
		return formFile;
	}
	/**
	 * Copies the redacted viewing data to a temp file, so the whole content is not held in memory.
	 * Also used by CMBaseAction, OfficeOnlineAction and ODAddItemAction.
	 */
	public static File retrieveRedactionContentToTempFile(InputStream inputStream) throws Exception {
		
		FileOutputStream fos = null;
		File tempFile = null;
		boolean copied = false;
		try {
			tempFile = FileUtil.createTempFile("redactioncontent",".tmp");
			fos = new FileOutputStream(tempFile);			

			//$ copy the stream into the temp file
			Util.copyStream(inputStream, fos, false);
			copied = true;
			
		}finally {			
			// The source stream is closed even when the copy fails, so the caller must not read
			// from it afterwards. A temp file whose copy failed is deleted.
			try {
				if (inputStream != null){
					inputStream.close();
				}
			} finally {
				if (fos != null){
					fos.close();
				}
				if (!copied && tempFile != null){
					tempFile.delete();
				}
			}
		}
		return tempFile;
	}

	/**
	 * Sets the data stream of a content object or part
	 * 
	 * @param xdoObj
	 *            the content object or part (DKLobICM)
	 * @param data
	 *            the data stream
	 * @param length
	 *            the length of the data stream
	 * @param newPart
	 *            true if this is new part
	 */
	private static void setDataStream(DKLobICM xdoObj, InputStream data,
			long length, boolean newPart)
			throws Exception {
		if (xdoObj != null) {
			DKNVPair[] nvPairs = new DKNVPair[2];
			nvPairs[0] = new DKNVPair("STREAM", data);
			nvPairs[1] = new DKNVPair("LENGTH", new Long(
					length));

			// Add location is for a part or document that does not exist yet. Update location
			// replaces the content of an existing one.
			if (newPart) {
				xdoObj.setAddLocation(nvPairs);
			} else {
				xdoObj.setUpdateLocation(nvPairs);
			}
		}
	}
	
	@SuppressSecurityTrace
	private static void setDDOData(DKDDO ddo, short id, Object value) throws DKUsageError {
		ddo.setData(id, value);
	}
}
