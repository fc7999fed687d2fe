/*
 * Creates one FileNet document per requested title and files it in an optional parent folder, then
 * builds the Aspera transfer request for the client to upload the content. Each document gets its
 * class, properties, security policy and permissions, and is committed in its own updating batch
 * together with its containment and annotations. Each new document id is recorded under its file
 * name in a cookie object; after the loop the cookie is serialized into the transfer spec returned
 * through the mediator. All work holds the connection's lock, and exceptions become mediator
 * errors that the finally block writes as JSON.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.CompoundDocumentState;
import com.filenet.api.constants.DatabaseType;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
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
import com.ibm.ecm.aspera.AsperaUtil;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.SetupAsperaAddMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Permission;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;

/**
 * Creates the documents for an Aspera add and returns to the client the
 * Aspera transfer request required to perform the upload.
 */
public class P8SetupForAsperaAddAction extends P8BaseAction
{
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation"; //$NON-NLS-1$

	/**
	 * Index i of the parsed documentTitles, filePaths and criterias arrays describes the same
	 * document, so filePaths and criterias need at least as many entries as documentTitles.
	 * Exceptions are not propagated; they end up as mediator errors.
	 */
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		String repositoryId = request.getParameter("repositoryId"); //$NON-NLS-1$
		String contentSourceType = request.getParameter("parm_content_source_type"); //$NON-NLS-1$
		ObjectStore objectStore = null;

		// The cast matches the mediator type built by createMediator below.
		SetupAsperaAddMediator mediator = (SetupAsperaAddMediator) this.getMediator(request);

		String sourceRepositoryId = request.getParameter("contentSourceRepositoryId"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "contentSourceRepositoryId = " + sourceRepositoryId); //$NON-NLS-1$

		P8Connection connection = this.getConnection(request);
		ClassDescription classDescription = null;
		Folder parentFolder = null;

		// sync the connection object so only 1 thread will access it at
		// a time.
		synchronized (connection)
		{
			try
			{
				// initialize the values into request
				this.getConfigInfo(request);

				String className = request.getParameter("template_name"); //$NON-NLS-1$
				String folderPID = request.getParameter("docid"); //$NON-NLS-1$

				String securityPolicyId = request.getParameter("securityPolicyId"); //$NON-NLS-1$

				// data used by upload file
				String documentTitles = request.getParameter("documentTitles");
				JSONArray documentTitlesArray = JSONArray.parse(documentTitles);
				
				// Overwritten with each committed document's id; only the per-file mapping in the
				// cookie reaches the client.
				String docId = ""; //$NON-NLS-1$
				
				String filePaths = request.getParameter("filePaths");
				JSONArray filePathsArray = JSONArray.parse(filePaths);
				// Bulk add only affects whether each document's name property is replaced by its
				// title.
				boolean isBulkAdd = this.getBooleanRequestParameter(request, "isBulkAdd", false);

				Logger
						.logDebug(this, methodName, request,
								"Request Parameter: repositoryId = " + repositoryId); //$NON-NLS-1$
				Logger
						.logDebug(this, methodName, request,
								"Request Parameter: className = " + className); //$NON-NLS-1$
				Logger
						.logDebug(this, methodName, request,
								"Request Parameter: contentSourceType = " + contentSourceType); //$NON-NLS-1$
				Logger
						.logDebug(this, methodName, request,
								"Request Parameter: parent folderID = " + folderPID); //$NON-NLS-1$
				Logger
						.logDebug(this, methodName, request,
								"Request Parameter: securityPolicy = " + securityPolicyId); //$NON-NLS-1$

				// get the auto unique name boolean
				AutoUniqueName autoUniqueName = this.getBooleanRequestParameter(request,
						"allowDuplicateFileNames", true) ? AutoUniqueName.AUTO_UNIQUE //$NON-NLS-1$
						: AutoUniqueName.NOT_AUTO_UNIQUE;
				Logger.logDebug(this, methodName, request,
						"auto unique name = " + (autoUniqueName == AutoUniqueName.AUTO_UNIQUE)); //$NON-NLS-1$

				// Chooses DEFINE_SECURITY_PARENTAGE or DO_NOT_DEFINE_SECURITY_PARENTAGE when the
				// document is filed in the parent folder.
				boolean setSecurityParent = this.getBooleanRequestParameter(request,
						"set_security_parent", false);

				Logger.logDebug(this, methodName, request,
						"set security parent = " + setSecurityParent); //$NON-NLS-1$

				objectStore = P8Util.getObjectStore(request, connection, null);
				classDescription = Factory.ClassDescription.fetchInstance(objectStore, className,
						null);

				Logger.logDebug(this, methodName, request,
						" classDescription.get_Id(); = " + classDescription.get_Id()); //$NON-NLS-1$

				SecurityPolicy securityPolicy = null;

				// A null or empty id leaves securityPolicy null, so no policy is set on the
				// documents.
				if (securityPolicyId != null && securityPolicyId.length() > 0)
				{
					Id secPolicyId = new Id(securityPolicyId);
					
					try {
						securityPolicy = Factory.SecurityPolicy.fetchInstance(objectStore, secPolicyId, null);
					} catch (Exception e) {
						// if the fetch fails, fall back to an instance that is not retrieved from the server
						securityPolicy = Factory.SecurityPolicy.getInstance(objectStore, "SecurityPolicy", secPolicyId);  //$NON-NLS-1$
					}

				}

				// Without a docid the documents are created but no containment relationship is
				// added to the batch.
				if (folderPID != null && folderPID.length() > 0)
				{
					parentFolder = P8Util.getFolder(request, connection, folderPID);
					Logger.logDebug(this, methodName, request,
							"parent folder was retrieved with the id = " + parentFolder);
				}
				
				String criterias = request.getParameter("criterias");
				JSONArray criteriasJsonArray = JSONArray.parse(criterias);
				Logger.logDebug(this, methodName, request, "criteriasJsonArray = " + criteriasJsonArray);
				
				String permissions = request.getParameter("acl");
				// Parsed once, but turned into an AccessPermissionList again for each document
				// inside the loop.
				JSONArray permissionJsonArray = JSONArray.parse(permissions);
				
				String classId = classDescription.get_Id().toString();
				// Identifies which criteria entry holds the document name when titles are
				// overridden below.
				String nameProperty = P8Util.getNameProperty(request, false);
				
				
				//Calculate the cookie
				JSONObject cookie = new JSONObject();
				// Put into the cookie by reference, so ids added during the loop are present when
				// the cookie is serialized after it.
				JSONObject docNameAssociations = new JSONObject();
				cookie.put("docNameAssociations", docNameAssociations);
				
				for (int i = 0; i < documentTitlesArray.size(); i++) {
					String documentTitle = (String) documentTitlesArray.get(i);
					
					Document doc = null;
					try {
						// Sequential ids are derived from the object store's database type; if
						// reading these settings throws, the catch falls back to a plain new Id.
						if (objectStore.get_UseSequentialIds()) {
				            DatabaseType dbType = objectStore.get_DatabaseConnection().get_DatabaseType();
				            doc = Factory.Document.createInstance(objectStore, classId, Id.createSequentialId(dbType));
						} else {
							doc = Factory.Document.createInstance(objectStore, classId, Id.createId());  //$NON-NLS-1$
						}
					} catch (Throwable e) {
						doc = Factory.Document.createInstance(objectStore, classId, Id.createId());  //$NON-NLS-1$
					}
					
					// Each criteria element is itself an array of property objects for document i.
					JSONArray criteriaElement = (JSONArray)criteriasJsonArray.get(i);
					
					//If several documents are added without bulk add, set each document's title
					if (documentTitlesArray.size() > 1 && !isBulkAdd) {
						// Example: titles ["a.txt","b.txt"] without bulk add give document 1 the
						// title "b.txt" in its first entry whose name equals the name property; a
						// single-title add keeps the client's value, and no match leaves the
						// criteria unchanged.
						for (int j = 0; j < criteriaElement.size(); j++) {
							JSONObject criteria = (JSONObject) criteriaElement.get(j);
					    	if (criteria.get("name").equals(nameProperty)) {
					    		criteria.put("value", documentTitle);
					    		break;
							}
						}
					}
					
					P8Util.setProperties(request, doc, criteriaElement, classDescription, P8Util.ModifyType.ADD);
					
					// Read the same way for every document, so a compound add marks all documents
					// as compound.
					boolean isCompoundDoc = this.getBooleanRequestParameter(request, "compoundDocument", false);
					
					Logger.logDebug(this, methodName, request, "isCompoundDoc = " + isCompoundDoc);
					
					if (isCompoundDoc)
					{
						doc.set_CompoundDocumentState(CompoundDocumentState.COMPOUND_DOCUMENT);
					}

					if (securityPolicy != null)
					{
						doc.set_SecurityPolicy(securityPolicy);
					}

					// A null list leaves the document's permissions unchanged.
					AccessPermissionList apl = P8Permission.getPermissionsFromJSON(permissionJsonArray, connection);
					//Only set permissions if there is some to set
					if (apl != null)
					{
						doc.set_Permissions(apl);
					}
					
					//Create the batch to do the update
					UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(connection.getDomain(), RefreshMode.REFRESH);
					// One batch per document, so documents committed in earlier iterations stay
					// committed if a later one fails.
					ub.add(doc, null);
					
					//prepare the the containment name
					String containmentName = null;
					
					if (parentFolder != null)
					{
					
					    // A containment name is only taken from the file path for Document or
					    // RepositoryDocument sources without auto unique names.
					    if (contentSourceType.equalsIgnoreCase("Document") || contentSourceType.equalsIgnoreCase("RepositoryDocument"))
				        {
				        	if (autoUniqueName == AutoUniqueName.NOT_AUTO_UNIQUE)
				        	{
				                // get the file name from the request
					            String filePath = documentTitlesArray.size() > 1 ? (String) filePathsArray.get(i) : request.getParameter("parm_part_filename"); //$NON-NLS-1$
						        // With several titles the path comes from filePaths[i], with one
						        // title from parm_part_filename.
						        if (filePath != null && filePath.length() != 0)
						        {
							        containmentName = Util.getFileNameFromPath(request, filePath);
							        
							        // An empty name is turned into null so file() never receives
							        // an empty containment name.
							        if (containmentName != null && containmentName.length() == 0){
				            		   containmentName = null;
				            		}
						        }
				        	}
				        }
						
					    // With AUTO_UNIQUE the containment name passed is always null, whatever
					    // was computed above.
					    ReferentialContainmentRelationship rcr = parentFolder.file(doc, autoUniqueName, autoUniqueName == AutoUniqueName.AUTO_UNIQUE ? null : containmentName, setSecurityParent ? DefineSecurityParentage.DEFINE_SECURITY_PARENTAGE
										: DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
										
					    // Adding the relationship to the same batch makes the document and its
					    // filing commit together.
					    ub.add(rcr, null);

					}
					
					
					addAnnotationsToBatch(request, connection, ub, doc, repositoryId);

					try
					{
						// Commits the document, its containment and any annotations added to this
						// batch in one call.
						ub.updateBatch();

						// get the repository object id
						docId = P8Util.getDocId(doc.getObjectReference());
						
						//Add mapping from file name to document id to the cookie
						String path = (String)filePathsArray.get(i);
						// getName drops directories, for example "C:\docs\a.txt" or "/tmp/a.txt"
						// both give key "a.txt"; a repeated file name keeps only the last document
						// id.
						docNameAssociations.put(FilenameUtils.getName(path), docId);

						// check the config to set the
						// ClbDocumentState property on the doc to 1
						if (repositoryId != null)
						{
							// get the source config
							RepositoryConfig sourceRepositoryConfig = Config
									.getRepositoryConfigUsingIdOrServerName(request, repositoryId);

							// This runs as a separate update after the batch, so the document
							// already exists when ClbDocumentState is set.
							if (sourceRepositoryConfig.getStatusDocUploading())
							{
								P8Util.updateIntProperty(request, className, docId,
										"ClbDocumentState", 1); //$NON-NLS-1$
							}
						}
					}
					catch (EngineRuntimeException e)
					{
						ExceptionCode exceptionCode = e.getExceptionCode();

						if (exceptionCode == ExceptionCode.E_OBJECT_NOT_FOUND)
						{
							mediator.addError("additem.error.itemnotfound"); //$NON-NLS-1$
						}
						else if (exceptionCode == ExceptionCode.E_ACCESS_DENIED)
						{
							mediator.addError("additem.error.accessdenied"); //$NON-NLS-1$
						}
						else if (exceptionCode == ExceptionCode.E_REQUIRED_VALUE_ABSENT)
						{
							// get the missing property
							String message = e.getMessage();
							// Adding 9 skips "property" and the following space; for "... property
							// Foo is required" this yields "Foo is required", and the substring up
							// to the first space yields "Foo".
							String propertyMessage = message.substring(message
									.lastIndexOf("property") + 9); //$NON-NLS-1$

							if (propertyMessage != null)
							{
								String symbolicName = propertyMessage.substring(0, propertyMessage.indexOf(" ")); //$NON-NLS-1$

								PropertyDescription pd = P8Util.getPropertyDescription(
										classDescription, symbolicName);
								mediator.addError("additem.error.document.requiredattribute", //$NON-NLS-1$
										pd.get_DisplayName());
							}
						}

						// Rethrowing stops the loop, so later titles get no document, and the
						// outer catch logs it without adding a second error because one is already
						// set.
						throw e;
					}

				}
				
				
				// Random per request and passed to AsperaUtil together with the file paths.
				String asperaFolderId = UUID.randomUUID().toString();
				
				JSONObject transferSpecObj = AsperaUtil.GetAsparaTransferRequest(request, filePathsArray, asperaFolderId);
				// The nested spec is changed in place, so the object stored on the mediator
				// carries the token authentication, cookie and tags.
				JSONObject transferSpec = (JSONObject) transferSpecObj.get("transfer_spec");
				transferSpec.put("authentication", "token"); //$NON-NLS-1$
				transferSpec.put("cookie", cookie.toString()); //$NON-NLS-1$
				
				JSONObject tags = new JSONObject();
				// A fresh random id tags this transfer under icnTransferId.
				String transferId = UUID.randomUUID().toString();
				tags.put("icnTransferId", transferId); //$NON-NLS-1$
				transferSpec.put("tags", tags);
				
				
				mediator.setTransferRequestJson(transferSpecObj);
				
			}
			catch (Exception e)
			{
				// logFDC does nothing in this class.
				this.logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);

				// set an error on the message if one was not already set
				if (mediator.getErrors() == null || mediator.getErrors().isEmpty())
				{
					// The generic setup error is used only when no specific error, such as one
					// from the batch failure branches, was recorded.
					mediator.addError("aspera.error.setup.failed", e.getMessage()); //$NON-NLS-1$
				}
			}
			finally
			{
				// return the result and any errors as JSON.
				this.writeJSONMediator(request, response);
				Logger.logExit(this, methodName, request);
			}
		}
	}

	/**
	 * Supplies the mediator type that executeAction casts to.
	 */
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		return new SetupAsperaAddMediator(request, this.getResources(request), request.getLocale());
	}
	
	protected void logFDC(HttpServletRequest request, HttpServletResponse response,
			Object params, String methodName)
	{
		// this action has no parameters to log.
	}

	/**
	 * Always accepts the request; parameters are read directly in executeAction.
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		// no request validation is needed
		return true;
	}

}
