/*
 * Receives one chunk of an uploaded file per request and, once the chunks on disk add up to the
 * declared size, joins them into one file and checks it in as the content of an existing
 * repository item. Chunks go into a temporary folder for each upload key, made of the session id
 * and the client's file id. Two static maps shared by all requests track each upload: fileListMap
 * gives its folder, and fileStatus marks an upload whose merge has begun so that no second request
 * merges it again. readJSONRequest packs form parameters into the JSON request that executeAction
 * reads later. After the merge, executeAction locks the datastore, applies item type, attributes,
 * ACL and child components, stores the content according to the source type, checks the item in
 * and writes the result through the mediator; cleanupUpload then removes the folder and both map
 * entries.
 */
package com.ibm.ecm.struts.actions.cm;

import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.jaxrs.action.ActionForm;
import com.ibm.ecm.jaxrs.upload.FormFile;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.cm8.CM8SecurityService;
import com.ibm.ecm.security.cm8.CM8SecurityUtils;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.FileUploadActionForm;
import com.ibm.ecm.util.DocumentInfo;
import com.ibm.ecm.util.FileUtil;
import com.ibm.ecm.util.InputValidationUtil;
import com.ibm.ecm.util.MD5HashCalculator;
import com.ibm.ecm.util.RepositoryDocumentCopyUtil;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKMimeTypeDefICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.UUID;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CMCheckInLargeDocumentAction extends CMBaseAction {

	private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp "
			+ "Example Corp DB2 Content Manager OnDemand for Multiplatforms V8.3 (program "
			+ "number 5724-J33) Example Corp DB2 Content Manager OnDemand for z/OS and OS/390 "
			+ "V7 (program number 5655-H39) Example Corp DB2 Content Manager OnDemand for "
			+ "iSeries V5 (program number 5722-RD1) (c) Copyright Example Corp. 2004, 2006. "
			+ " All Rights Reserved. US Government Users Restricted Rights Use, "
			+ "duplication or disclosure restricted by GSA ADP Schedule Contract "
			+ "with Example Corporation";

	/**
	 * Size of the copy buffer, in bytes, used both when writing an incoming chunk and when merging
	 * the chunks.
	 */
	protected static final int INTERNAL_BUFFER_SIZE = 4096;
	/**
	 * Upload key to temporary folder path. It is static, so every request and instance shares it,
	 * and it is read and written only while holding its own monitor.
	 */
	static HashMap<String, String> fileListMap;
	/**
	 * Upload key to merge marker. The value "adding" is set before a merge starts; an entry makes
	 * later requests for the same key return without merging.
	 */
	static HashMap<String, String> fileStatus;

	/**
	 * Builds a one-element JSON array from three form parameters and stores it in the "json_post"
	 * request attribute. executeAction later takes element 0 of the JSON request and reads the
	 * keys "criterias", "childComponentValues" and "acl". The "acl" key is added only when that
	 * parameter is present, so executeAction can see null for it.
	 */
	@Override
	@SuppressSecurityTrace
	public void readJSONRequest(HttpServletRequest request) throws IOException {
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonItem = new JSONObject();
		jsonArray.add(jsonItem);

		String criterias = request.getParameter("criterias");
		JSONArray criteriasJsonArray = JSONArray.parse(criterias);
		jsonItem.put("criterias", criteriasJsonArray);

		String childComps = request.getParameter("childComponentValues");
		JSONArray childCompsJsonArray = JSONArray.parse(childComps);
		jsonItem.put("childComponentValues", childCompsJsonArray);

		String permissionJSON = request.getParameter("acl");
		if (permissionJSON != null) {
			JSONArray permissionJSONArray = JSONArray.parse(permissionJSON);
			jsonItem.put("acl", permissionJSONArray);
		}

		request.setAttribute("json_post", jsonArray);
	}

	/**
	 * Chooses the options passed to moveObject when the item type changes: 65536 while true (the
	 * default), 0 when false. It is per instance, unlike the static maps.
	 */
	private boolean keepInAutoFolder = true;

	public boolean isKeepInAutoFolder() {
		return keepInAutoFolder;
	}

	public void setKeepInAutoFolder(boolean keepInAutoFolder) {
		this.keepInAutoFolder = keepInAutoFolder;
	}

	/**
	 * Called once per chunk. Every call stores its chunk. Only the call whose chunks bring the
	 * folder total to fileSize goes on to merge and check in; other calls just write the
	 * mediator's response. The check-in path always ends in cleanupUpload, whether it succeeds or
	 * fails.
	 */
	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// The monitoring counter is created and started only when repositoryId is present, so
		// later code stops it only when it is non-null.
		String serverName = request.getParameter("repositoryId");
		PchUserMonitoringCounter counter = null;
		if (serverName != null) {
			counter = new PchUserMonitoringCounter(serverName,
					PCHCounters.CHECKIN_DOCUMENT);
			counter.start();
		}

		// The response is marked as HTML only when the action form carries an uploaded file.
		CMSearchResultsMediator searchResultsMediator = (CMSearchResultsMediator) getMediator(request);
		if (getActionForm() != null) {
			searchResultsMediator
					.setResponseAsHtml(((FileUploadActionForm) getActionForm())
							.getUploadFile() != null);
		} else {
			searchResultsMediator.setResponseAsHtml(false);
		}
		DKDatastoreICM ds = getDataStore(request);
		CMConnection connection = getConnection(request);
		searchResultsMediator.setConnection(getConnection(request));

		ActionForm actionForm = getActionForm();
		// Both shared maps are created lazily under the class lock, so concurrent first requests
		// end up using the same map instances.
		synchronized (CMCheckInLargeDocumentAction.class) {
			if (fileListMap == null) {
				fileListMap = new HashMap<String, String>();
			}
			if (fileStatus == null) {
				fileStatus = new HashMap<String, String>();
			}
		}

		String requestFileId = request.getParameter("requestFileId");
		String fileSize = request.getParameter("fileSize");
		String sequence = request.getParameter("sequence");
		String partFileName = request.getParameter("partFileName");
		Logger.logDebug(this, methodName, request, "Request Parameter: partFileName = "
				+ (partFileName != null ? partFileName : ""));

		// requestFileId becomes part of a folder name and of each chunk name, so it is checked as
		// a relative path before use.
		InputValidationUtil.validateRelativeFilePath(requestFileId);
		// Example: session id "S1" and requestFileId "f9" give "S1/f9". Without a session the key
		// is just "f9". getSession(false) does not create a session.
		final String uploadKey = getUploadKey(request, requestFileId);
		String folderPath;
		// The first chunk of an upload creates its temporary folder. Later chunks with the same
		// key find the stored path, so all chunks land in one folder.
		synchronized (fileListMap) {
			folderPath = fileListMap.get(uploadKey);

			if (folderPath == null) {
				File folder = FileUtil.createTempDirectory(requestFileId, null);
				folderPath = folder.getPath();
				fileListMap.put(uploadKey, folderPath);
			}
		}

		File folder = new File(folderPath);
		// Chunk files are named <requestFileId>_<sequence>, for example "f9_0", "f9_1". The merge
		// below looks for the "_" + index suffix, so sequence numbers are expected to run 0, 1, 2
		// and so on.
		String newFileName = requestFileId + "_" + sequence;
		InputValidationUtil.validateRelativeFilePath(newFileName);
		File newFile = new File(folderPath + File.separator + newFileName);

		OutputStream os;
		InputStream in;
		byte[] buffer;
		int len;

		// The chunk bytes are copied from the form file into the chunk file. Both streams are
		// closed in the finally block, even when the copy fails.
		FormFile ff = getFormFile(actionForm);
		Logger.logDebug(this, methodName, request, "Get file input stream");
		os = new FileOutputStream(newFile);
		in = null;
		buffer = new byte[INTERNAL_BUFFER_SIZE];
		try {
			in = ff.getInputStream();
			while ((len = in.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			os.flush();
		} finally {
			os.close();
			if (in != null) {
				in.close();
			}
		}

		// Sums the sizes of every file in the folder. Example: fileSize "3000" with chunks of
		// 1024, 1024 and 952 bytes gives 3000, so this call performs the merge. After only two
		// chunks the total is 2048, and the call falls to the final else branch.
		File[] files = folder.listFiles();
		long totalFileSize = 0;
		for (File tempFile : files) {
			FileInputStream fis = new FileInputStream(tempFile);
			totalFileSize = totalFileSize + fis.available();
			fis.close();
		}

		// fileSize is parsed as a long here, so a missing or non-numeric value throws before any
		// merge starts.
		if (totalFileSize == Long.parseLong(fileSize)) {

			// partFileName names the merged file inside the upload folder, so it gets the same
			// relative-path check as the chunk names.
			InputValidationUtil.validateRelativeFilePath(partFileName);
			File finalFile = new File(folderPath + File.separator
					+ partFileName);
			// Checking and marking happen under one lock, so only one request per upload key gets
			// past this point. A request that sees the merged file or the "adding" marker only
			// writes the response.
			synchronized (fileStatus) {
				if (finalFile.exists() || fileStatus.get(uploadKey) != null) {
					// don't need to merge the file again.
					writeJSONMediator(request, response);
					return;
				} else {
					fileStatus.put(uploadKey, "adding");
				}
			}
			// The files array was listed before the merged file was created, so its length counts
			// only the chunks. The merge loop runs index 0 up to that count minus one.
			os = null;
			try {
				os = new FileOutputStream(finalFile);
				for (int i = 0; i < files.length; i++) {
					File fileToMerge = null;
					for (File tempFile : files) {
						// Picks the chunk whose path ends in "_" + i. Example: with chunks f9_0,
						// f9_1 and f9_2, index 1 picks f9_1, so the chunks are joined in sequence
						// order whatever order listFiles returned.
						if (tempFile.getPath().endsWith("_" + i)) {
							fileToMerge = tempFile;
							break;
						}
					}
					FileInputStream fis = new FileInputStream(fileToMerge);

					while ((len = fis.read(buffer)) != -1) {
						os.write(buffer, 0, len);
					}
					os.flush();
					fis.close();
					// Each chunk is deleted as soon as it has been appended, so when the merge
					// ends the folder holds the merged file.
					deleteMergedFile(fileToMerge);
				}
				os.close();
			} catch (Exception e) {
				if (os != null) {
					os.close();
				}
				cleanupUpload(request, methodName, folder, uploadKey);
				throw e;
			}

			// All repository work for the merged file runs while holding the datastore object, so
			// requests sharing that datastore do their check-ins one at a time.
			synchronized (ds) {

				String newEntityName = null;
				String contentType = null;
				String pid = null;
				String itemTypeDescription = null;
				String itemTypeName = null;
				String itemTypeId = null;
				InputStream is = null;
				DKDDO ddoRef = null;
				
				// Set when the item type's version control value is 2, or in the saved-content
				// branch. It decides later whether the draft object is deleted.
				Boolean mixed = false;

				try {

					getConfigInfo(request);

					Logger.logDebug(this, methodName, request, "Request Parameter: serverName = "
							+ (serverName != null ? serverName : ""));

					newEntityName = request.getParameter("template_name");
					Logger.logDebug(this, methodName, request, "Request Parameter: newEntityName = "
							+ (newEntityName != null ? newEntityName : ""));

					contentType = request.getParameter("parm_content_source_type");
					Logger.logDebug(this, methodName, request, "contentType = "
							+ (contentType != null ? contentType : ""));

					pid = request.getParameter("docid");
					Logger.logDebug(this, methodName, request, "Request Parameter: documentID = "
							+ (pid != null ? pid : ""));
					
					// Defaults: a new version is created unless the request says otherwise, and
					// the item is checked in unless the request asks to keep it checked out. The
					// version control setting of the item type can override both.
					boolean createNewVersion = getBooleanRequestParameter(
							request, "parm_create_new_version", true);
					Logger.logDebug(this, methodName, request, 
							"Request Parameter: createNewVersion = " + createNewVersion);

					boolean keepCheckedOut = getBooleanRequestParameter(
							request, "parm_keep_checked_out", false);
					Logger.logDebug(this, methodName, request, 
							"Request Parameter: keepCheckedOut = " + keepCheckedOut);
					
					// Repository-sourced content starts with keepCheckedOut true. The check-out
					// step below resets it to false when this action does the check-out itself.
					if (contentType.equalsIgnoreCase("RepositoryDocument")) {
						keepCheckedOut = true;
					}

					if (contentType.equalsIgnoreCase("Document")) {
						String partType = request.getParameter("parm_part_type");
						Logger.logDebug(this, methodName, request, 
								"Request Parameter: partType = " + (partType != null ? partType : ""));
						String partMimeType = request.getParameter("mimetype");
						Logger.logDebug(this, methodName, request, 
								"Request Parameter: partMimeType = " + (partMimeType != null ? partMimeType : ""));
						String partLength = request.getParameter("parm_part_length");
						Logger.logDebug(this, methodName, request, 
								"Request Parameter: partLength = " + (partLength != null ? partLength : ""));
					}

					// get the source document ID and repository ID
					String sourceDocumentId = request.getParameter("contentSourceDocId");
					Logger.logDebug(this, methodName, request, "contentSourceDocId = " + sourceDocumentId);
					String sourceRepositoryId = request.getParameter("contentSourceRepositoryId");
					Logger.logDebug(this, methodName, request, "contentSourceRepositoryId = " + sourceRepositoryId);
					boolean sourceDelete = getBooleanRequestParameter(request, "contentSourceDelete", false);
					Logger.logDebug(this, methodName, request, "contentSourceDelete = " + sourceDelete);
					String sourceRepositoryType = null;
					// The source repository type is looked up only when a source repository id is
					// given. Otherwise it stays null.
					if (sourceRepositoryId != null && sourceRepositoryId.length() > 0) {
						RepositoryConfig sourceRepositoryConfig = Config.getRepositoryConfigUsingIdOrServerName(request, sourceRepositoryId);
						sourceRepositoryType = sourceRepositoryConfig.getType();
						Logger.logDebug(this, methodName, request, "sourceRepositoryType = " + sourceRepositoryType);
					}

					// Reads back the array built in readJSONRequest. criterias and
					// childComponentValues may be null if those parameters were absent, and acl is
					// null when no acl parameter was sent.
					JSONArray jsonRequest = (JSONArray) getJSONRequest(request);
					JSONObject jsonItem = (JSONObject) jsonRequest.get(0);
					JSONArray criteriasJsonArray = (JSONArray) jsonItem.get("criterias");
					JSONArray childCompValuesJsonArray = (JSONArray) jsonItem.get("childComponentValues");
					JSONArray permissionsJson = (JSONArray) jsonItem.get("acl");

					DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) ds.datastoreDef();
					DKDatastoreExtICM dsExt = getDataStoreExt(request);

					// The template may name a component type rather than an item type. In that
					// case the owning item type is fetched by name, so newItemTypeDef is always an
					// item type definition.
					DKComponentTypeDefICM newCompTypeDef = (DKComponentTypeDefICM) dsDefICM
							.retrieveEntity(newEntityName);
					DKItemTypeDefICM newItemTypeDef;
					if (newCompTypeDef instanceof DKItemTypeDefICM) {
						newItemTypeDef = (DKItemTypeDefICM) newCompTypeDef;
					} else {
						newItemTypeDef = (DKItemTypeDefICM) dsDefICM
								.retrieveEntity(newCompTypeDef.getItemTypeName());
					}
					
					// Version control 0 forces no new version and 1 forces a new version. For 2,
					// mixed is set and, as with any other value, the requested createNewVersion
					// stays as it is.
					switch (newItemTypeDef.getVersionControl())
					{
					case 0:
						createNewVersion = false;
						Logger.logDebug(this, methodName, request, "Item type forces: createNewVersion = " +  createNewVersion);
						break;
					case 1:
						createNewVersion = true;
						Logger.logDebug(this, methodName, request, "Item type forces: createNewVersion = " +  createNewVersion); 
						break;
					case 2:
						mixed = true;
					default:
						break;					
					}

					searchResultsMediator.setItemType(newCompTypeDef);
					// The item type, its reference attribute groups, child component types and
					// date formats are handed to the mediator before validation, so error and
					// result output can use them.
					searchResultsMediator.setReferenceAttributes(newCompTypeDef
							.listAttrGroups(99));
					searchResultsMediator.setChildComponents((DKSequentialCollection) newCompTypeDef
							.listSubEntities());
					searchResultsMediator.setDateFormats(getDateFormats());

					itemTypeDescription = newCompTypeDef.getDescription();
					itemTypeName = newCompTypeDef.getName();
					itemTypeId = Integer.toString(newCompTypeDef.getItemTypeId());

					// validateItemType receives the classification of the item type together with
					// the content source type. A false result means the mediator already holds the
					// response, which is written at once.
					short entityClassification = newItemTypeDef.getClassification();
					boolean validItemType = validateItemType(request,
							itemTypeDescription, entityClassification,
							contentType, searchResultsMediator, itemTypeName, itemTypeId);

					if (!validItemType) {
						writeJSONMediator(request, response);
						Logger.logExit(this, methodName, request);
						return;
					}

					// A false result stops the check-in before the item is touched, with the
					// unsupported-attribute error described in the log line.
					boolean validAttributes = validateItemTypeAttributes(
							request, dsDefICM, newItemTypeDef,
							criteriasJsonArray);
					if (!validAttributes) {
						Logger.logInfo(this, methodName, request,
								"CLOB, BLOB or DBCLOB attributes are not supported");
						searchResultsMediator
								.addError("import.attribute.notsupported.explanation");
						writeJSONMediator(request, response);
						Logger.logExit(this, methodName, request);
						return;
					}

					// Retrieve DDO for the check-out
					DKDDO ddo = ds.createDDOFromPID(pid);
					DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM
							.createInstance(ds);
					dkRetrieveOptions.baseAttributes(true);
					dkRetrieveOptions.basePropertyCheckedOutDetails(true);
					dkRetrieveOptions.basePropertyAclName(true);

					dkRetrieveOptions.childListOneLevel(true);
					dkRetrieveOptions.childAttributes(true);

					dkRetrieveOptions.partsList(true);
					dkRetrieveOptions.partsAttributes(true);
					dkRetrieveOptions.functionVersionLatest(true);
					ddo.retrieve(dkRetrieveOptions.dkNVPair());

					// Only for repository-sourced content on a datastore that supports check-in:
					// an item that is not yet checked out is checked out here, and keepCheckedOut
					// becomes false so the final update releases it again.
					if (dsExt.isSupported("checkIn")
							&& !dsExt.isCheckedOut(ddo)
							&& contentType
									.equalsIgnoreCase("RepositoryDocument")) {
						Logger.logDebug(this, methodName, request, "Checking out the item");
						dsExt.checkOut(ddo);
						keepCheckedOut = false;
					}

					/*
					 * Get item type to compare the itemtype of Checked Out doc.
					 */
					String oldEntityName = ddo.getObjectType();
					DKComponentTypeDefICM oldCompTypeDef = (DKComponentTypeDefICM) dsDefICM
							.retrieveEntity(oldEntityName);
					DKItemTypeDefICM oldItemTypeDef;
					if (oldCompTypeDef instanceof DKItemTypeDefICM) {
						oldItemTypeDef = (DKItemTypeDefICM) oldCompTypeDef;
					} else {
						oldItemTypeDef = (DKItemTypeDefICM) dsDefICM
								.retrieveEntity(oldCompTypeDef
										.getItemTypeName());
					}
					/*
					 * Both new and old item type names do not match, change the
					 * itemtype of Checked Out doc
					 */
					if (!oldItemTypeDef.getItemTypeName().equals(newItemTypeDef
							.getItemTypeName())) {
						// The semantic type of the existing item is carried over to the new DDO.
						// When the item has no "semantic-type" property (id 0), 1 is used, marked
						// as document.
						short dataid = ddo.propertyId("semantic-type");
						int semanticType = 1; // document
						if (dataid != 0) {
							semanticType = ((Integer) ddo.getProperty(dataid))
									.intValue();
						}

						// A new DDO of the target type is filled with the ACL and attributes, and
						// moveObject then moves the item into it. From here on ddo refers to the
						// moved item, which is retrieved again with the same options.
						DKDDO updateDdo = ds.createDDO(newEntityName,
								semanticType);

						String newAclName = createNewAcl(request, connection,
								updateDdo, permissionsJson);

						setItemAttributesFromCriterias(request, newItemTypeDef,
								criteriasJsonArray, childCompValuesJsonArray,
								ds, updateDdo, newAclName);

						int options = 0;

						if (keepInAutoFolder) {
							options = 65536;
						}

						ds.moveObject(ddo, updateDdo, options);
						ddo = updateDdo;
						ddo.retrieve(dkRetrieveOptions.dkNVPair());
					} else {

						// When the item type stays the same, the ACL and attributes are set on the
						// retrieved DDO itself. Child components are updated only when child
						// values were sent.
						String newAclName = createNewAcl(request, connection,
								ddo, permissionsJson);

						setSingleItemAttributesFromCriterias(request,
								newItemTypeDef, criteriasJsonArray, ds, ddo,
								newAclName);

						if (childCompValuesJsonArray != null
								&& childCompValuesJsonArray.size() > 0) {
							CMItem item = new CMItem(request, connection, ddo,
									"");
							item.setDateFormats(getDateFormats());
							// Update child components
							updateChildComponents(childCompValuesJsonArray,
									request, false, item, dkRetrieveOptions);

							// Update connection with child comps
							connection.updateItemChildComponents(item.getDDO(),
									item, item.getEntityName(), request);
						}
					}

					// Annotations are added only for the "Document" and "RepositoryDocument"
					// source types, after attributes are set and before content is stored.
					if (contentType.equalsIgnoreCase("Document")
									||
							contentType.equalsIgnoreCase("RepositoryDocument"))
					{
						// now add the annotations
						addDaejaAnnotations(request, connection, ddo, createNewVersion);
					}

					// The MIME type is resolved once and used by every setContent call below.
					DKMimeTypeDefICM mimeTypeDef = getCMMimeTypeDef(request, null);
					String partMimeType = mimeTypeDef.getMimeType();
					Logger.logDebug(this, methodName, request, "resolved mime type = " + partMimeType);


					// Whatever the source type, content is read from the merged file with
					// totalFileSize as its length. The returned stream is kept in is so the
					// finally block closes it.
					if (contentType.equalsIgnoreCase("Document")) {
						is = setContent(request, ddo, ds, newItemTypeDef,
								getActionForm(), false, createNewVersion, partMimeType, 
								partFileName, new FileInputStream(finalFile), 
								totalFileSize);
						Logger.logDebug(this, methodName, request, "Set content to the doc");

					} else if (contentType
							.equalsIgnoreCase("RepositoryDocument")) {
						// open the document from the repository
						DocumentInfo docInfo = RepositoryDocumentCopyUtil.getDocument(request, sourceRepositoryType, 
							sourceRepositoryId, sourceDocumentId);
						
						// store the input stream for later
						storeContentSourceInputStream(request, docInfo.getInputStream());
						// store the size of the input stream
						request.setAttribute("contentSourceInputStreamSize", docInfo.getSize());

						is = setContent(request, ddo,
								ds, newItemTypeDef, getActionForm(), false, createNewVersion, partMimeType, 
								partFileName, new FileInputStream(finalFile), 
								totalFileSize);
						Logger.logDebug(this, methodName, request, "Set content to the doc");

					} else if (contentType.equals("SavedContent")) {

						// use the clbICMDraft property to get the saved content DDO
						ddo = ds.createDDOFromPID(pid);
						ddo.retrieve(dkRetrieveOptions.dkNVPair());
						CMItem item = new CMItem(request, connection, ddo, null);
						
						if (item.isAttr("clbICMDraft")) {
							// get the clbICMDraft property
							short dataidx = ddo.dataId("ATTR", "clbICMDraft");
	
							if (dataidx != 0) {
								ddoRef = (DKDDO)ddo.getData(dataidx);
								if (ddoRef != null) {
									ddoRef.retrieve(dkRetrieveOptions.dkNVPair());
									CMItem itemRef = new CMItem(request, connection, ddoRef, null);
									CMObject baseContent = itemRef.getContent(0);
									long partSize = baseContent.getSize();
	
									if (partSize != 0) {
										if (!dsExt.isCheckedOut(ddo))
										{
											dsExt.checkOut(ddo);
										}

										// set the clbICMDraft property to null
										setDDOData(ddo, dataidx, null);

										// figure out if we are going to add a new version
										short itemVersionControlSetting = item.getVersionControl();
										// Always-versioned types force a new version.
										// Never-versioned and mixed types first save the cleared
										// draft reference with update option 0. For mixed types,
										// the requested createNewVersion is kept.
										if (itemVersionControlSetting == CMItem.ITEM_TYPE_VERSION_CONTROL_ALWAYS) {
											createNewVersion = true;
										} else if (itemVersionControlSetting == CMItem.ITEM_TYPE_VERSION_CONTROL_NEVER) {
											createNewVersion = false;
											ddo.update(0);
										} else {
											mixed = true;
											ddo.update(0);
										}

										// get the item type of the updated object
										oldEntityName = ddo.getObjectType();
										dsDefICM = (DKDatastoreDefICM) ds.datastoreDef();
										oldCompTypeDef = (DKComponentTypeDefICM) dsDefICM
												.retrieveEntity(oldEntityName);
										if (oldCompTypeDef instanceof DKItemTypeDefICM) {
											oldItemTypeDef = (DKItemTypeDefICM) oldCompTypeDef;
										} else {
											oldItemTypeDef = (DKItemTypeDefICM) dsDefICM
													.retrieveEntity(oldCompTypeDef
															.getItemTypeName());
										}

										// get the content from the reference object
										is = baseContent.getDataStream();										

										item.getContent(item
												.getBaseContentPartNumber());
										if (is != null) {
											is.close();
										}
										is = setContent(request, ddo, ds, oldItemTypeDef, null, 
												false, createNewVersion, partMimeType, 
												partFileName, new FileInputStream(finalFile), 
												totalFileSize);
										Logger.logDebug(this, methodName, request, "Set content to the doc");

										// Example: with createNewVersion true the options become
										// 8192 | 2 = 8194; otherwise 8192 alone is passed.
										int updateOptions = 8192;
	
										if (createNewVersion) {
											updateOptions |= 2;
											
											// set the first property again with its current value
											try
											{
											    setDDOData(ddo, (short)1, ddo.getData((short)1));
											}
											catch(Exception e) {}
										}
										updateDatastoreObject(ds, ddo, updateOptions);
										ddo.retrieve(dkRetrieveOptions.dkNVPair());
	
										// delete the referenced draft object unless a new
										// version was created outside mixed version control
										if (!createNewVersion || mixed) {
											try {
												ds.deleteObject(ddoRef);
											} catch (Exception e) {
												Logger.logError(this, methodName, request, e);
											}
										}
									}
								}
							}
						}
					}

					// Saved content already did its own final update above, so this check-in step
					// covers the other source types, and only on datastores that support check-in.
					if (!contentType.equals("SavedContent")
							&& dsExt.isSupported("checkIn")) {
						if (dsExt.isCheckedOut(ddo)) {
							// Example: repository content checked out by this action has
							// keepCheckedOut false, so with a new version it gives 8192 | 2 =
							// 8194. An item that was already checked out keeps keepCheckedOut true
							// and gives 0 | 2 = 2.
							int updateOptions = keepCheckedOut ? 0 : 8192;
		
							if (createNewVersion) {
								updateOptions |= 2;
								
								// set the first property again with its current value
								try
								{
								    setDDOData(ddo, (short)1, ddo.getData((short)1));
								}
								catch(Exception e) {}
							}
							updateDatastoreObject(ds, ddo, updateOptions);
							ddo.retrieve(dkRetrieveOptions.dkNVPair());
							Logger.logDebug(this, methodName, request, "item is unlocked "
									+ ddo.getPidObject().toString());
						} else {
							Logger.logDebug(this, methodName, request, "item not checked out");
							Logger.logDebug(this, methodName, request, "user name currently logged on="
									+ dsExt.getDatastore().userName());
						}
					}

					// The final item is wrapped as a one-entry search result, so the response
					// shows the checked-in item in the same form as a search hit.
					CMItem item = new CMItem(request, connection, ddo, null,
							true, false, true);
					CMSearchResults wcSearchResults = new CMSearchResults(
							request, connection);
					Vector<CMItem> resultsVector = new Vector<CMItem>(1);

					resultsVector.add(item);
					wcSearchResults.newResults(resultsVector, true, false, true);

					searchResultsMediator.setSearchResults(wcSearchResults);
					searchResultsMediator.addMessage("document.checkin.successful");

					// The source document is deleted only for repository-sourced content when
					// contentSourceDelete is true and the source repository type is "box", and
					// only after the check-in above has completed.
					if ( contentType.equalsIgnoreCase("RepositoryDocument")
						&& sourceDelete
						&& sourceRepositoryType.equalsIgnoreCase("box")) {

						// delete the document
						RepositoryDocumentCopyUtil.deleteDocument(request, sourceRepositoryType, sourceRepositoryId, sourceDocumentId);
					}
				} catch (DKException de) {

					// Repository exceptions are turned into item errors for the mediator. Any
					// other exception adds the generic check-in error, but only if no error was
					// recorded before.
					logFDC(request, response, null, methodName);
					handleCMItemError(request, methodName, de,
							itemTypeDescription, contentType,
							searchResultsMediator, itemTypeName, itemTypeId);
				} catch (Exception e) {
					logFDC(request, response, null, methodName);
					Logger.logError(this, methodName, request, e);

					if (searchResultsMediator.getErrors() == null
							|| searchResultsMediator.getErrors().isEmpty()) {
						searchResultsMediator.addError("checkin.error.failed");
					}

				} finally {

					// Runs on success, on early return and on failure, so the content stream, the
					// form and the upload folder with its map entries are always released.
					if (is != null) {
						is.close();
					}

					if (getActionForm() != null) {
						cleanupForm(getActionForm());
					}
					cleanupUpload(request, methodName, folder, uploadKey);
				}
			}
			// The counter is stopped only on this path, after the response for the completing
			// chunk has been written.
			writeJSONMediator(request, response);
			if (counter != null) {
				counter.stop();
			}
			Logger.logExit(this, methodName, request);
			return;
		} else {
			// The chunks do not yet add up to fileSize. Only the mediator's response is written,
			// and the folder and map entries stay in place for the next chunk.
			writeJSONMediator(request, response);
			return;
		}

	}

	
	/**
	 * Deletes one chunk after it has been merged. The boolean result of delete is not checked.
	 */
	@SuppressSecurityTrace
	private void deleteMergedFile(File fileToMerge) {
		fileToMerge.delete();
	}

	private static String getUploadKey(HttpServletRequest request, String requestFileId) {
		HttpSession session = request.getSession(false);
		return session != null ? session.getId() + "/" + requestFileId : requestFileId;
	}

	/**
	 * Returns the name of a new ACL set on the DDO, or null. Null is returned when no permissions
	 * were sent, when the item type uses item-type-level ACLs, or when setACL returns null. The
	 * result is passed on to the attribute setters along with the DDO.
	 */
	private String createNewAcl(HttpServletRequest request,
			CMConnection connection, DKDDO ddo, JSONArray permissionsJson)
			throws Exception {
		String aclName = null;
		if (permissionsJson != null && !permissionsJson.isEmpty()) {
			CMEntity entity = connection.getEntity(CMBaseUtil
					._getEntityName(ddo.getPidObject().getObjectType()));
			boolean isItemTypeLevelSec = entity.isItemTypeLevelACL();
			// An item-level ACL is built only when the entity does not use item-type-level ACLs.
			// The permissions are read from the JSON with the owner privilege set.
			if (!isItemTypeLevelSec) {
				CM8SecurityService securityService = new CM8SecurityService(
						request, connection.getDatastore());
				// Add all permissions granted to the gui
				AccessControlList secObjACL = CM8SecurityUtils
						.getPermissionsFromJSON(request, permissionsJson,
								connection.getDatastore(),
								SecurityConstants.AppPrivilegeSets.OWNER, false);
				// The ACL name is the MD5 hash of a random UUID string, so each call proposes a
				// new, unpredictable name. The name actually returned is the one on the ACL that
				// setACL gives back.
				aclName = UUID.randomUUID().toString();
				secObjACL
						.setName(MD5HashCalculator
								.calculateHash(new ByteArrayInputStream(aclName
										.getBytes())));
				secObjACL = securityService.setACL(secObjACL, ddo, false, false);
				if (secObjACL != null) {
					aclName = secObjACL.getName();
				} else {
					aclName = null;
				}
			}
		}
		return aclName;
	}

	/**
	 * Flags an error for a blank or missing repositoryId or docid, and for the upload's max-length
	 * attribute when it is true. It returns the negation of the request's error flag, so any
	 * failed check makes it false.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		CMSearchResultsMediator searchResultsMediator = (CMSearchResultsMediator) createMediator(request);

		// Request Parameters check
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = "
				+ (repositoryId != null ? repositoryId : ""));
		String pid = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "Request Parameter: docid = "
				+ (pid != null ? pid : ""));

		// validate the required parameters
		if ((repositoryId == null) || (repositoryId.trim().length() < 1)) {
			searchResultsMediator
					.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		if ((pid == null) || (pid.trim().length() < 1)) {
			searchResultsMediator.addError("error.parm.null",
					"docid");
			setRequestHasErrors(request, true);
		}

		//Get upload file max Length Exceeded Boolean Flag
		Boolean maxFileSizeExceeded = (Boolean) request
				.getAttribute("com.ibm.ecm.jaxrs.upload.MaxLengthExceeded");
		
		// check if the multipart form length exceeded the maximum size
		if (maxFileSizeExceeded != null && maxFileSizeExceeded)
		{
			searchResultsMediator.addError("import.filesize.exceed.maxlength");
			setRequestHasErrors(request, true);
		}
		
		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors(request);
	}

	/**
	 * Creates a search results mediator with the request's resources and locale. executeAction
	 * casts the mediator it gets back to this type.
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		CMSearchResultsMediator baseMediator = new CMSearchResultsMediator(
				request, getResources(request), request.getLocale());
		return baseMediator;
	}

	/**
	 * Logs the request parameters that identify the failed check-in. Part details are logged only
	 * for the "Document" source type.
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		String repositoryId = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "Request Parameter: repositoryId = "
				+ (repositoryId != null ? repositoryId : ""));
		String pid = request.getParameter("docid");
		Logger.logInfo(this, methodName, request, "Request Parameter: docid = "
				+ (pid != null ? pid : ""));
		String itemTypeName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "Request Parameter: itemTypeName = "
				+ (itemTypeName != null ? itemTypeName : ""));
		String contentSourceType = request
				.getParameter("parm_content_source_type");
		Logger.logDebug(this, methodName, request, "contentType = "
				+ (contentSourceType != null ? contentSourceType : ""));
		String createNewVersion = request
				.getParameter("parm_create_new_version");
		Logger.logInfo(this, methodName, request, "Request Parameter: createNewVersion = "
				+ createNewVersion);

		// contentSourceType is dereferenced without a null test, so this log method expects the
		// source type parameter to be present.
		if (contentSourceType.equalsIgnoreCase("Document")) {
			String partType = request.getParameter("parm_part_type");
			Logger.logInfo(this, methodName, request, "Request Parameter: part type = "
					+ (partType != null ? partType : ""));
			String partMimeType = request.getParameter("mimetype");
			Logger.logInfo(this, methodName, request, "Request Parameter: partMimeType = "
					+ (partMimeType != null ? partMimeType : ""));
			String partLength = request.getParameter("parm_part_length");
			Logger.logInfo(this, methodName, request, "Request Parameter: partLength = "
					+ (partLength != null ? partLength : ""));
			String partFileName = request.getParameter("parm_part_filename");
			Logger.logInfo(this, methodName, request, "Request Parameter: partFileName = "
					+ (partFileName != null ? partFileName : ""));
		}

	}

	/**
	 * Deletes the upload folder with its chunks and drops the map entries of the upload.
	 */
	private void cleanupUpload(HttpServletRequest request, String methodName, File folder, String uploadKey) {
		// A failure to delete the folder is only logged, so the map entries below are always
		// removed and the key can be reused.
		try {
			FileUtil.cleanupTempFile(folder);
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
		}
		// Each map is changed under its own monitor, the same locks the upload and merge steps
		// use.
		synchronized (fileListMap) {
			fileListMap.remove(uploadKey);
		}
		synchronized (fileStatus) {
			fileStatus.remove(uploadKey);
		}
	}
}
