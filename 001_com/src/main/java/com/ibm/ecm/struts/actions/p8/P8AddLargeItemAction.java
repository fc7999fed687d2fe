/*
 * Receives one chunk of a large upload per request and writes it into a per-upload directory under
 * the working directory. When the bytes of all chunks on disk add up to the declared total, it
 * joins them in sequence order into one file and adds that file to the object store as a new,
 * checked-in document. Two static maps, keyed by the request file id and guarded by the class
 * lock, hold each upload's directory path and an "adding" marker, so only one request does the
 * merge and add. After an add attempt, whether it succeeds or fails, the directory and both map
 * entries are removed.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.CompoundDocumentState;
import com.filenet.api.constants.DatabaseType;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.security.SecurityPolicy;
import com.filenet.api.util.Id;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.struts.actions.FileUploadActionForm;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Permission;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 *
 * The action class called to add an item to a Filenet P8 repository.
 * The content is uploaded in parts; once all parts have arrived they
 * are merged and the item is added.
 */
public class P8AddLargeItemAction extends P8BaseAction {
	
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM " +
		"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " +
		"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " +
		"IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
		"(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " +
		"US Government Users Restricted Rights Use, duplication or disclosure restricted by " +
		"GSA ADP Schedule Contract with IBM Corporation";
	
	/**
	 * Buffer size in bytes, used both when copying an uploaded chunk to its part file and when
	 * joining the parts.
	 */
	protected final static int INTERNAL_BUFFER_SIZE = 4096;
	
	// key: requestfile id, value: the folder path
	static HashMap<String, String> fileListMap = null;
	
	// key: requestfile id, value: the status of large item
	static HashMap<String, String> fileStatus = null;

	/**
	 * Builds the "json_post" request attribute that executeAction reads. For Folder or DataObject
	 * sources the request body is parsed as a JSON array. Otherwise a one-element array is built
	 * from the "criterias" and "acl" parameters, so element 0 always carries those keys.
	 */
	public void readJSONRequest(HttpServletRequest request) throws IOException {
		String content_source_type = request.getParameter("parm_content_source_type");
		// A missing content source type is not null-checked beyond this test, so it falls into the
		// else branch with the Document-style parameters.
		if( content_source_type != null && (content_source_type.equalsIgnoreCase("Folder") || content_source_type.equalsIgnoreCase("DataObject")) ) {
			String strJsonFormData = readJSON(request);
			JSONArray jsonArray = (JSONArray) JSONArray.parse(strJsonFormData);
			request.setAttribute("json_post", jsonArray);
		} else {
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonItem = new JSONObject();
			jsonArray.add(jsonItem);
			
			String permissionJSON;
			
			String criterias = request.getParameter("criterias");
			JSONArray criteriasJsonArray = (JSONArray) JSONArray.parse(criterias);
			jsonItem.put("criterias", criteriasJsonArray);
			
			permissionJSON = request.getParameter("acl");
			// The acl parameter is optional; without it the item has no "acl" key, and the later
			// lookup yields null.
			if( permissionJSON != null ) {
				JSONArray permissionJSONArray = (JSONArray) JSONArray.parse(permissionJSON);
				jsonItem.put("acl", permissionJSONArray);
			}
			
			request.setAttribute("json_post", jsonArray);
		}
	}
	
	/**
	 * Each call stores one chunk; only the call that completes the upload goes on to create the
	 * document. Calls that return early write the mediator response themselves, stop the counter
	 * and log the exit.
	 */
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		// First check that parms exist
		String repositoryId = request.getParameter("repositoryId");
		String contentSourceType = request.getParameter("parm_content_source_type");
		
		String pchAction = PCHCounters.ADD_DOCUMENT;
		MonitoringCounter counter = new PchUserMonitoringCounter(repositoryId, pchAction);
		counter.start();
		
		ObjectStore objectStore = null;
		
		P8SearchResultsMediator searchResultsMediator = (P8SearchResultsMediator) getMediator(request);
		// The response is rendered as HTML when the form carries an uploaded file, as happens with
		// a form post.
		searchResultsMediator.setResponseAsHtml(((FileUploadActionForm)getActionForm()).getUploadFile() != null);
		
		ActionForm actionForm = getActionForm();
		
		// The maps are created lazily under the class lock, so concurrent first requests end up
		// sharing the same pair.
		synchronized (P8AddLargeItemAction.class) {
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
		
		String folderPath;
		// The first chunk for an id creates a directory named after the id in the working
		// directory, and later chunks reuse the stored path. checkChildOf rejects ids that would
		// resolve elsewhere, such as "../x" or "a/b", before anything is created.
		synchronized (P8AddLargeItemAction.class) {
		folderPath = fileListMap.get(requestFileId);
		if (folderPath == null) {
			File folder = new File(requestFileId);
			checkChildOf(new File("."), folder);
			folder.mkdir();
			folderPath = folder.getPath();
			fileListMap.put(requestFileId, folderPath);
		}
		}
		
		File folder = new File(folderPath);
		// Parts are named id + "_" + sequence. For example, id "abc" with sequence 2 gives
		// "abc/abc_2"; the merge loop finds parts by this "_n" suffix.
		File newFile = new File(folderPath+File.separator+requestFileId+"_"+sequence);
		checkChildOf(folder, newFile);
		
		FormFile ff = getFormFile(actionForm);
		
		Logger.logDebug(this, methodName, request, "Get file input stream");
		OutputStream os = null;
		InputStream in = null;
		byte[] buffer = new byte[INTERNAL_BUFFER_SIZE];
		int len;
		// The inner finally closes the output before the input and still attempts the input close
		// if the first close throws. Any IOException discards the whole upload, so the client has
		// to start again.
		try {
			try {
		os = new FileOutputStream(newFile);
		in = ff.getInputStream();
		while((len = in.read(buffer)) != -1){ 
			os.write(buffer, 0, len); 
		} 
		os.flush();
			} finally {
				try {
					if (os != null) {
						os.close();
					}
				} finally {
					if (in != null) {
						in.close();
					}
				}
			}
		} catch (IOException e) {
			cleanupUpload(folder, requestFileId);
			throw e;
		}
		
		// Sums the sizes of every file now in the directory, using available() on a freshly opened
		// stream for each. For example, with fileSize 10000, parts of 4096 and 4096 bytes total
		// 8192 and the request returns early. A third part of 1808 bytes makes 10000 and triggers
		// the merge.
		File[] files = folder.listFiles();
		long totalFileSize = 0;
		for (File tempFile: files) {
			FileInputStream fis = new FileInputStream(tempFile);
			totalFileSize += fis.available();
			fis.close();
		}
		File finalFile;
		// A missing or non-numeric fileSize makes parseLong throw NumberFormatException.
		if (totalFileSize == Long.parseLong(fileSize)) {
			finalFile = new File(folderPath+File.separator+partFileName);
			checkChildOf(folder, finalFile);
			boolean alreadyAdding;
			synchronized (P8AddLargeItemAction.class) {
				// The check and the marker are done in one locked block, so of two requests that
				// both see the full size, only the first proceeds.
				alreadyAdding = finalFile.exists() || fileStatus.get(requestFileId) != null;
				// The status is set before merging, so a concurrent request that also sees the full
				// size takes the early return below.
				if (!alreadyAdding) {
					fileStatus.put(requestFileId, "adding");
				}
			}
			// A request that finds the upload already claimed responds without adding anything.
			if (alreadyAdding) {
				writeJSONMediator(request, response);
				counter.stop();
				Logger.logExit(this, methodName, request);
				return;
			}
			try {
				os = new FileOutputStream(finalFile);
				try {
					// Assumes sequences run from 0 to n-1 with no gaps. For each index the loop
					// scans the listing for the path ending in "_" + i, so part files are written
					// in numeric order whatever order listFiles returns.
					for (int i = 0; i < files.length; i++) {
						File fileToMerge = null;
						for (File tempFile: files) {
							if (tempFile.getPath().endsWith("_"+i)) {
								fileToMerge = tempFile;
								break;
							}
						}
						FileInputStream fis = new FileInputStream(fileToMerge);
						try {
							while ((len = fis.read(buffer)) != -1) {
								os.write(buffer, 0, len);
							}
						} finally {
							fis.close();
						}
						os.flush();
						// delete files for parts
						fileToMerge.delete();
					}
				} finally {
					os.close();
				}
			} catch (Exception e) {
				cleanupUpload(folder, requestFileId);
				throw e;
			}
		} else {
			writeJSONMediator(request, response);
			counter.stop();
			Logger.logExit(this, methodName, request);
			return;
		}
		
		try {
			// also check the contentSourceDocId parm
			String contentSourceDocId = request.getParameter("contentSourceDocId");
			Logger.logDebug(this, methodName, request, "contentSourceDocId = " + contentSourceDocId);
			
			// we also need the content source repository id parm
			String contentSourceRepositoryId = request.getParameter("contentSourceRepositoryId");
			Logger.logDebug(this, methodName, request, "contentSourceRepositoryId = " + contentSourceRepositoryId);
			
			// need the contentSourceDelete parm
			boolean contentSourceDelete = getBooleanRequestParameter(request, "contentSourceDelete", false);
			Logger.logDebug(this, methodName, request, "contentSourceDelete = " + contentSourceDelete);
			
			String contentSourceRepositoryType = null;
			if (contentSourceRepositoryId != null && contentSourceRepositoryId.length() > 0) {
				RepositoryConfig sourceRepositoryConfig = Config.getRepositoryConfigUsingIdOrServerName(request, contentSourceRepositoryId);
				contentSourceRepositoryType = sourceRepositoryConfig.getType();
				Logger.logDebug(this, methodName, request, "contentSourceRepositoryType = " + contentSourceRepositoryType);
			}
			
			P8Connection connection = getConnection(request);
			
			ClassDescription classDescription = null;
			Folder parentFolder = null;
			
			InputStream is = null;
			
			// Serialize work on this connection.
			synchronized(connection) {
				try {
					getConfigInfo(request);
					
					String className = request.getParameter("template_name");
					String folderPID = request.getParameter("docid");
	
					String securityPolicyId = request.getParameter("securityPolicyId");
					
					Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);
					Logger.logDebug(this, methodName, request, "Request Parameter: className = " + className);
					Logger.logDebug(this, methodName, request, "Request Parameter: contentSourceType = " + contentSourceType);
					Logger.logDebug(this, methodName, request, "Request Parameter: parent folderID = " + folderPID);
					Logger.logDebug(this, methodName, request, "Request Parameter: securityPolicy = " + securityPolicyId);
					
					searchResultsMediator.setServerName(repositoryId);
					
					// Get the object store.
					objectStore = P8Util.getObjectStore(request, connection, null);
					
					// The class description is used to set properties and, on a missing required
					// value, to look up the property's display name.
					classDescription = Factory.ClassDescription.fetchInstance(objectStore, className, null);	
					
					Logger.logDebug(this, methodName, request, " classDescription.get_Id(); = " +  classDescription.get_Id());
					
					SecurityPolicy securityPolicy = null;
					// Get security policy if set first
					if (securityPolicyId != null && securityPolicyId.length() > 0) {
						Id secPolicyId = new Id(securityPolicyId);
						try {
							securityPolicy = (com.filenet.api.security.SecurityPolicy)Factory.SecurityPolicy.fetchInstance(objectStore, secPolicyId, null);
						} catch (Exception e) {
							// if the security policy can't be fetched, use an unfetched instance
							securityPolicy = (com.filenet.api.security.SecurityPolicy)Factory.SecurityPolicy.getInstance(objectStore, "SecurityPolicy", secPolicyId);
						}
					}
					
					searchResultsMediator.addClassDescription(classDescription);
					// The parent is the folder named by docid if given, otherwise the root folder
					// for Folder sources, otherwise there is none and the document is not filed.
					if( folderPID != null && folderPID.length() > 0 ) {
						parentFolder = P8Util.getFolder(request, connection, folderPID);
					
						Logger.logDebug(this, methodName, request, "parent folder was retrieved with the id = "+parentFolder);
					}else if( contentSourceType.equalsIgnoreCase("Folder") ) {
						parentFolder = (Folder)Factory.Folder.getInstance(objectStore, null, "/");
						Logger.logDebug(this, methodName, request, "root folder is used for parent");
					}
					
					// Reads the array that readJSONRequest stored and uses only its first element.
					JSONArray jsonArray = (JSONArray) getJSONRequest(request);
					JSONObject jsonObj = (JSONObject) jsonArray.get(0);
					
					JSONArray criteriasJsonArray = (JSONArray) jsonObj.get("criterias");
					Logger.logDebug(this, methodName, request, "criteriasJsonArray = " + criteriasJsonArray);
					
					JSONArray permissionJsonArray = (JSONArray) jsonObj.get("acl");
					
					// Only the Document source type creates an object here; for other types the
					// block does nothing but clean up, and the response carries no success
					// message.
					if( contentSourceType.equalsIgnoreCase("Document") ) {
						Document doc = null;
						String classId = classDescription.get_Id().toString();
						// Uses a sequential id when the object store is set up for them. Any
						// failure while reading that setting or creating the id falls back to a
						// random id.
						try {
							// create sequential doc id when the object store uses them
							if( objectStore.get_UseSequentialIds() ) {
								DatabaseType dbType = objectStore.get_DatabaseConnection().get_DatabaseType();
								doc = (Document) Factory.Document.createInstance(objectStore, classId, Id.createSequentialId(dbType));
							} else {
								doc = (Document) Factory.Document.createInstance(objectStore, classId, Id.createId());
							}
						} catch( Throwable e ) {
							doc = (Document) Factory.Document.createInstance(objectStore, classId, Id.createId());
						}
						
						// Get properties from request
						P8Util.setProperties(request, doc, criteriasJsonArray, classDescription, P8Util.ModifyType.ADD);
					
						// Set content-related parms
						boolean isCompoundDoc = getBooleanRequestParameter(request, "compoundDocument", false);
						Logger.logDebug(this, methodName, request, "isCompoundDoc = " + isCompoundDoc);
						if (isCompoundDoc) {
							doc.set_CompoundDocumentState(CompoundDocumentState.COMPOUND_DOCUMENT);
						}
						
						// Always true inside this branch; the merged file becomes the single
						// content element, named by partFileName.
						if( contentSourceType.equalsIgnoreCase("Document") ) {
							is = new FileInputStream(finalFile);
							ContentTransfer ct = (ContentTransfer) Factory.ContentTransfer.createInstance();	
							ct.setCaptureSource(is);
							ct.set_RetrievalName(partFileName);
							ContentElementList cel = Factory.ContentElement.createList();
							cel.add(ct);
							doc.set_ContentElements(cel);
							Logger.logDebug(this, methodName, request, "Set content to the doc");
						}
						
						if( securityPolicy != null ) {
							doc.set_SecurityPolicy(securityPolicy);
						}
						
						// set permission from client
						AccessPermissionList apl = P8Permission.getPermissionsFromJSON(permissionJsonArray, connection, true);
						if (apl != null) {
							doc.set_Permissions(apl);
						}
						
						// Creation, check-in and filing are queued in one batch, so the single
						// updateBatch call commits them together.
						UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(connection.getDomain(), RefreshMode.REFRESH);			
						
						ub.add(doc, null);
						
						// An unfetched reference with the same id as the new document, so the
						// check-in is applied to that new object within the same batch.
						Document updateDoc = (Document) Factory.Document.getInstance(objectStore, classId, new Id(doc.getObjectReference().getObjectIdentity()));
						
						
						// Get autoClassify value 
						AutoClassify autoClassify;
						// Auto-classification is off unless requested.
						boolean autoClassifyParam = getBooleanRequestParameter( request, "autoClassify", false );
						if( autoClassifyParam ) {
							autoClassify = AutoClassify.AUTO_CLASSIFY;
						} else {
							autoClassify = AutoClassify.DO_NOT_AUTO_CLASSIFY;
						}			
						Logger.logDebug(this, methodName, request, "auto classify = " + (autoClassify == AutoClassify.AUTO_CLASSIFY ));					
						
						// Get whether to add as Minor or Major Version				
						CheckinType checkinType = null;				
						// Documents are checked in as major versions unless asMinorVersion is
						// true.
						boolean asMinorVersionParam = getBooleanRequestParameter( request, "asMinorVersion", false );
						if( asMinorVersionParam ){
							checkinType = CheckinType.MINOR_VERSION;					
						}
						else{
							checkinType = CheckinType.MAJOR_VERSION;					
						}				
						Logger.logDebug(this, methodName, request, "add asMinorVersion = " + (checkinType == CheckinType.MINOR_VERSION ));	
						// Checkin the document with the appropriate autoclassify and Version Series values set.
						updateDoc.checkin( autoClassify, checkinType );			
						
						ub.add(updateDoc, null);
						
						// See if we allow duplicate names on files that are identical.
						boolean allowDuplicateFileNamesParm = getBooleanRequestParameter(request, "allowDuplicateFileNames", true);
						AutoUniqueName autoUniqueName = null;
						if( allowDuplicateFileNamesParm ) {
							// Let the repository make the containment name unique.
							autoUniqueName = AutoUniqueName.AUTO_UNIQUE;
						} else {
							autoUniqueName = AutoUniqueName.NOT_AUTO_UNIQUE;
						}
						
						Logger.logDebug(this, methodName, request, "auto unique name = " + (autoUniqueName == AutoUniqueName.AUTO_UNIQUE ));
						
						boolean setSecurityParent = getBooleanRequestParameter(request, "set_security_parent", false);
						
						Logger.logDebug(this, methodName, request, "set security parent = " + setSecurityParent);
						
						String containmentName = null;
						
						if( parentFolder != null ) {
							if( contentSourceType.equalsIgnoreCase("Document") ) {
								
								// If we do not allow duplicate file names,
								// then get the item name for the containment.
								if( autoUniqueName == AutoUniqueName.NOT_AUTO_UNIQUE ) {
									String filePath = request.getParameter("parm_part_filename");
									if( filePath != null && filePath.length() != 0 ) {
										containmentName = Util.getFileNameFromPath(request, filePath);
										
										// If somehow we didn't get a name, null it to prevent
										// creating an empty string name item in the repository.
										if( containmentName != null && containmentName.length() == 0 ) {
											containmentName = null;
										}
									}
								}
							}
							
							// Files the new document into the parent folder; when
							// set_security_parent is true the folder also becomes its security
							// parent.
							ReferentialContainmentRelationship rcr = parentFolder.file(doc, autoUniqueName,
									autoUniqueName == AutoUniqueName.AUTO_UNIQUE ? null : containmentName, setSecurityParent ? DefineSecurityParentage.DEFINE_SECURITY_PARENTAGE : DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
							ub.add(rcr, null);
						}
						
						
						try {
							try {
								// If the commit fails, the exception code is mapped to a specific
								// user message and the exception is rethrown. The outer catch then
								// adds a generic error only when no specific one was recorded.
								ub.updateBatch();							
							} 
							catch( EngineRuntimeException e ) {							
								if( containmentName == null ) {
									containmentName = "";
								}
								String parentFolderName = null;
								if( parentFolder != null ) {
									parentFolderName = parentFolder.get_Name();
								}
								if( parentFolderName == null ) {
									parentFolderName = "";
								}
								
								ExceptionCode exceptionCode = e.getExceptionCode();
								
								if( exceptionCode == ExceptionCode.E_NOT_UNIQUE ) {
									searchResultsMediator.addError("additem.error.name.exists.in.folder", containmentName, parentFolderName);
								}
								else if( exceptionCode == ExceptionCode.E_OBJECT_NOT_FOUND ) {
									searchResultsMediator.addError("additem.error.itemnotfound");
								}
								else if( exceptionCode == ExceptionCode.E_ACCESS_DENIED ) {
									searchResultsMediator.addError("additem.error.accessdenied");
								}
								else if( exceptionCode == ExceptionCode.E_REQUIRED_VALUE_ABSENT ) {
									// Parse the property name that follows the last "property " in the message
									String message = e.getMessage();
									
									// Skips "property" plus the following space, and then takes
									// text up to the next space. For example, "... property Title
									// is required" yields "Title".
									String propertyMessage = message.substring(message.lastIndexOf("property")+9);
									
									if( propertyMessage != null ) {
										String symbolicName = propertyMessage.substring(0, propertyMessage.indexOf(" "));
										
										PropertyDescription pd = P8Util.getPropertyDescription(classDescription, symbolicName);
										
										searchResultsMediator.addError("additem.error.document.requiredattribute", pd.get_DisplayName());														
									}
								}
								throw e;
							}
							
						} catch( Throwable e ) {
							throw e;
						}
										
						// The response lists just the new document as a single hit.
						ArrayList<Document> hits = new ArrayList<Document>(1);
						hits.add(updateDoc);
						P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request);	
						searchResultsBean.setHits(hits);
						searchResultsMediator.setSearchResultsBean(searchResultsBean);
						
						searchResultsMediator.addMessage("addDocument.success");						
					
					}
				} catch (Exception e) {
					// Logs request details for diagnosis before the error itself.
					logFDC(request, response, null, methodName);
					Logger.logError(this, methodName, request, e);
					
					// Keeps a specific error added during the batch failure; otherwise a generic
					// failure message is shown.
					if (searchResultsMediator.getErrors() == null
							|| searchResultsMediator.getErrors().isEmpty()) {
						searchResultsMediator.addError("additem.error.failed");
					}
				} finally {
					// Runs whether or not the add succeeded. It closes the content stream, clears
					// the form and removes the upload directory and map entries, so the same id
					// can later start a new upload.
					if (is != null) {
						is.close();
					}
					cleanupForm(getActionForm());
					cleanupUpload(folder, requestFileId);
				}
			}
		} finally {
			// This is reached only after a merge. The earlier returns write their own response and
			// stop the counter and log the exit themselves.
			writeJSONMediator(request, response);
		
			// Stops the counter that was started at entry.
			if (counter != null) {
				counter.stop();
			}
			
			Logger.logExit(this, methodName, request);
		}

	}

	/**
	 * Deletes the upload folder with its files and drops the map entries of the upload.
	 */
	private static void cleanupUpload(File folder, String requestFileId) {
		// listFiles returns null if the directory is already gone, and the loop is then skipped.
		// Only files directly inside the directory are deleted before the directory itself is
		// removed.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File tempFile: files) {
				tempFile.delete();
			}
		}
		folder.delete();
		// Removed under the class lock so a concurrent request never sees the entries
		// half-cleared.
		synchronized (P8AddLargeItemAction.class) {
			fileListMap.remove(requestFileId);
			fileStatus.remove(requestFileId);
		}
	}

	/**
	 * Ensures that the given file lies directly inside the given directory.
	 */
	private static void checkChildOf(File dir, File child) throws IOException {
		// Compares canonical paths, so "." and ".." segments and links are resolved first. For
		// example, with dir "." the child "abc" has the working directory as parent and passes,
		// "a/b" has parent "./a" and fails, and ".." fails.
		File canonicalDir = dir.getCanonicalFile();
		File parent = child.getCanonicalFile().getParentFile();
		if (parent == null || !canonicalDir.equals(parent)) {
			throw new IOException("Invalid file name: " + child.getName());
		}
	}

	/**
	 * Validate request.
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {

		// Fails the request when repositoryId is missing or blank, or when the multipart upload
		// exceeded the configured maximum size.
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		// Initialize critical objects used in the request
		BaseMediator baseMediator = getMediator(request);

		// First check that parms exist
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = "
				+ repositoryId);
		if (repositoryId == null || repositoryId.trim().length() < 1) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		
		// Check whether the file size specified in the request exceeded
		// the configured maximum import file size.
		Boolean maxFileSizeExceeded = (Boolean) request
				.getAttribute("org.apache.struts.upload.MaxLengthExceeded");
		if (maxFileSizeExceeded != null && maxFileSizeExceeded) {
			baseMediator.addError("import.filesize.exceed.maxlength");
			setRequestHasErrors(request, true);
		}
		
		Logger.logExit(this, methodName, request);
		// Returns the inverse of the request's error flag as it stands after both checks.
		return !getRequestHasErrors(request);
	}

	/**
	 * Builds the search-results mediator that executeAction casts getMediator's result to, and
	 * also stores it under the "mediator" request attribute.
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		// Get current session info.
		P8Connection connection = getConnection(request);
		P8SearchResultsMediator baseMediator = new P8SearchResultsMediator(
				request, getResources(request), request.getLocale(), connection);
		request.setAttribute("mediator", baseMediator);
		return baseMediator;
	}
	
	/**
	 * Logs the key request parameters at info level after a failure; for Document sources it also
	 * logs the part's mime type, length and file name.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
		String repositoryId = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "repositoryId = " + repositoryId);
		
		String entityName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "entityName = " + entityName);
		
		String contentSourceType = request.getParameter("parm_content_source_type");
		Logger.logInfo(this, methodName, request, "contentSourceType = " + contentSourceType);
		
		if( contentSourceType.equalsIgnoreCase("Document") ) {
			String partMimeType = request.getParameter("mimetype");
			Logger.logInfo(this, methodName, request, "Request Parameter: partMimeType = " + (partMimeType != null ? partMimeType : ""));
			
			String partLength = request.getParameter("parm_part_length");
			Logger.logInfo(this, methodName, request, "Request Parameter: partLength = " + partLength);

			String partFileName = request.getParameter("parm_part_filename");
			Logger.logInfo(this, methodName, request, "Request Parameter: partFileName = " + partFileName);
		}
	}
}
