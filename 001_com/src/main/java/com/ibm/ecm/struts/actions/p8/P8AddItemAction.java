package com.ibm.ecm.struts.actions.p8;

import com.box.sdk.BoxAPIException;
import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.PropertyDescriptionList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.CompoundDocumentState;
import com.filenet.api.constants.DatabaseType;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.CustomObject;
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
import com.ibm.ecm.monitoring.PchRpcMonitoringCounter;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.struts.actions.FileUploadActionForm;
import com.ibm.ecm.util.DocumentInfo;
import com.ibm.ecm.util.RepositoryDocumentCopyUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Permission;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This action is used to add document, custom object or folder items to an ECM repository.
 */
public class P8AddItemAction extends P8BaseAction
{
	private static final String COPYRIGHT  =
			"Licensed Materials - Property of IBM "  +
					"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "  +
					"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "    +
					"IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "            +
					"(c) Copyright IBM Corp. 2004, 2006. "                                                      +
					" All Rights Reserved. "                                                                    +
					"US Government Users Restricted Rights "                                                    +
					"Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";
	/**
	 * 0x1000 is 4096.
	 */
	protected static final int INTERNAL_BUFFER_SIZE = 0x1000;

	/**
	 * Reads and parses the JSON POST data from the incoming request.
	 *
	 * @param request
	 *            The request object.
	 * @throws IOException
	 */
	@Override
	public void readJSONRequest(HttpServletRequest request) throws IOException
	{
		String contentSourceType = request.getParameter("parm_content_source_type");
		// If this is one of given class types the request is a JSON request
		if(contentSourceType != null && (contentSourceType.equalsIgnoreCase("Folder") || contentSourceType.equalsIgnoreCase("DataObject")))
		{
			String strJsonFormData = readJSON(request);
			JSONArray jsonArray = JSONArray.parse(strJsonFormData);
			request.setAttribute("json_post", jsonArray);
		}
		// Otherwise the call is sent through content form
		else
		{
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonItem = new JSONObject();
			jsonArray.add(jsonItem);
			String criterias = request.getParameter("criterias");
			JSONArray criteriasJsonArray = JSONArray.parse(criterias);
			jsonItem.put("criterias", criteriasJsonArray);
			String permissionJSON = request.getParameter("acl");
			// acl is optional. When it is absent, "acl" stays unset and later reads of it yield
			// null.
			if(permissionJSON != null)
			{
				JSONArray permissionJSONArray = JSONArray.parse(permissionJSON);
				jsonItem.put("acl", permissionJSONArray);
			}
			request.setAttribute("json_post", jsonArray);
		}
	}

	/**
	 * (Overrides method from superclass)
	 *
	 * Adds an item to the repository.
	 *
	 * @param request
	 *            The HttpServletRequest.
	 * @param response
	 *            The HttpServletResponse.
	 * @throws Exception
	 */
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		String repositoryId = request.getParameter("repositoryId");
		String contentSourceType = request.getParameter("parm_content_source_type");

		String pchAction = null;
		// Only Folder counts as ADD_FOLDER. DataObject and every document source type count as
		// ADD_DOCUMENT.
		if(contentSourceType.equalsIgnoreCase("Folder"))
		{
			pchAction = PCHCounters.ADD_FOLDER;
		}
		else
		{
			pchAction = PCHCounters.ADD_DOCUMENT;
		}
		MonitoringCounter counter = new PchUserMonitoringCounter(repositoryId, pchAction);
		counter.start();

		ObjectStore objectStore = null;
		P8SearchResultsMediator searchResultsMediator = (P8SearchResultsMediator)getMediator(request);
		// The response is HTML only when a file was uploaded. The folder branch resets this to
		// false.
		searchResultsMediator.setResponseAsHtml(((FileUploadActionForm)getActionForm()).getUploadFile() != null);
		try
		{
			// get content source properties
			String sourceDocumentId = request.getParameter("contentSourceDocId");
			Logger.logDebug(this, methodName, request, "contentSourceDocId = "+sourceDocumentId);
			String sourceRepositoryId = request.getParameter("contentSourceRepositoryId");
			Logger.logDebug(this, methodName, request, "contentSourceRepositoryId = "+sourceRepositoryId);
			boolean sourceDelete = getBooleanRequestParameter(request, "contentSourceDelete", false);
			Logger.logDebug(this, methodName, request, "contentSourceDelete = "+sourceDelete);
			String sourceRepositoryType = null;
			// The source repository type is resolved only when a source repository id is given.
			// Otherwise it stays null.
			if (sourceRepositoryId != null && sourceRepositoryId.length() > 0) {
				RepositoryConfig sourceRepositoryConfig = Config.getRepositoryConfigUsingIdOrServerName(request, sourceRepositoryId);
				sourceRepositoryType = sourceRepositoryConfig.getType();
				Logger.logDebug(this, methodName, request, "contentSourceRepositoryType = "+sourceRepositoryType);
			}
			
			P8Connection connection = getConnection(request);
			ClassDescription classDescription = null;
			Folder parentFolder = null;
			InputStream is = null;
			// All repository work for this request holds the connection's monitor. Concurrent
			// requests that share the same P8Connection object therefore run one at a time.
			synchronized(connection)
			{
				try
				{
					getConfigInfo(request);

					String className = request.getParameter("template_name");
					String folderPID = request.getParameter("docid");
					String securityPolicyId =  request.getParameter("securityPolicyId");
					Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);
					Logger.logDebug(this, methodName, request, "Request Parameter: className = " + className);
					Logger.logDebug(this, methodName, request, "Request Parameter: contentSourceType = " + contentSourceType);
					Logger.logDebug(this, methodName, request, "Request Parameter: parent folderID = " + folderPID);
					Logger.logDebug(this, methodName, request, "Request Parameter: securityPolicy = " + securityPolicyId);

					searchResultsMediator.setServerName(repositoryId);
					objectStore = P8Util.getObjectStore(request, connection, null);

					classDescription = Factory.ClassDescription.fetchInstance(objectStore, className, null);
					Logger.logDebug(this, methodName, request, " classDescription.get_Id(); = "+  classDescription.get_Id());

					SecurityPolicy securityPolicy = null;
					if (securityPolicyId != null && securityPolicyId.length() > 0)
					{
						Id secPolicyId = new Id(securityPolicyId);
						try
						{
							securityPolicy = Factory.SecurityPolicy.fetchInstance(objectStore, secPolicyId, null);
						}
						catch (Exception e)
						{
							// If the fetch fails, this builds a reference without a round trip.
							// Whether the policy exists is then only checked when the batch or
							// save runs.
							securityPolicy = Factory.SecurityPolicy.getInstance(objectStore, "SecurityPolicy", secPolicyId);
						}
					}
					searchResultsMediator.addClassDescription(classDescription);

					// get the parent folder to file the new item on
					if (folderPID != null && folderPID.length() > 0)
					{
						parentFolder = P8Util.getFolder(request, connection, folderPID);
						Logger.logDebug(this, methodName, request, "parent folder was retrieved with the id = "+parentFolder);
					}
					else if (contentSourceType.equalsIgnoreCase("Folder"))
					{
						// A folder with no parent given is created under the root "/". Documents
						// and custom objects with no parent are created but not filed anywhere.
						parentFolder = Factory.Folder.getInstance(objectStore, null, "/");
						Logger.logDebug(this, methodName, request, "root folder is used for parent");
					}

					JSONArray jsonArray = (JSONArray)getJSONRequest(request);
					// Only the first element of the posted array is used. Both request shapes put
					// all values there.
					JSONObject jsonObj = (JSONObject)jsonArray.get(0);
					JSONArray criteriasJsonArray = (JSONArray)jsonObj.get("criterias");
					Logger.logDebug(this, methodName, request, "criteriasJsonArray = "+criteriasJsonArray);
					JSONArray permissionJsonArray = (JSONArray)jsonObj.get("acl");

					if (contentSourceType.equalsIgnoreCase("Folder"))
					{
						Logger.logDebug(this, methodName, request, "create folder");

						// create the folder
						Folder folder = Factory.Folder.createInstance(objectStore, classDescription.get_Id().toString());
						if (securityPolicy != null)
							folder.set_SecurityPolicy(securityPolicy);
						folder.set_Parent(parentFolder);

						// set the properties for the folder
						P8Util.setProperties(request, folder, criteriasJsonArray, classDescription, P8Util.ModifyType.ADD);

						// set permissions
						AccessPermissionList apl = P8Permission.getPermissionsFromJSON(permissionJsonArray, connection, false);
						if (apl != null)
							folder.set_Permissions(apl);

						try
						{
							// save the new folder
							folder.save(RefreshMode.REFRESH);
						}
						catch (EngineRuntimeException e)
						{
							// NAME already exists in that folder
							if (e.getExceptionCode() == ExceptionCode.E_NOT_UNIQUE)
							{
								// Only a duplicate name gets a specific message, built from the
								// folder's name property and the parent's name, each defaulting to
								// "". Other codes are rethrown and get the generic message in the
								// outer catch.
								String folderName = "";

								// get the folder name
								PropertyDescriptionList propertyDescriptionList = classDescription.get_PropertyDescriptions();
								Integer namePropertyIndex = classDescription.get_NamePropertyIndex();
								if (namePropertyIndex != null)
								{
									PropertyDescription namePropDesc = (PropertyDescription) propertyDescriptionList.get(namePropertyIndex);
									if (namePropDesc != null)
									{
										folderName =  folder.getProperties().getObjectValue(namePropDesc.get_SymbolicName()).toString();
										if (folderName == null)
											folderName = "";
									}
								}

								// get the parent folder name
								String parentFolderName = null;
								if(parentFolder != null)
								{
									parentFolderName = parentFolder.get_Name();
								}
								if (parentFolderName == null)
									parentFolderName = "";

								searchResultsMediator.addError("addfolder.error.name.exists.in.folder", folderName, parentFolderName);
							}

							throw e;
						}

						// add the folder being created to the hits list, the mediator
						// will make sure the folder is returned in JSON format
						ArrayList hits = new ArrayList(1);
						hits.add(folder);

						P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request);
						searchResultsBean.setHits(hits);
						searchResultsMediator.setSearchResultsBean(searchResultsBean);
						// results should not be response as HTML
						searchResultsMediator.setResponseAsHtml(false);

						searchResultsMediator.addMessage("addFolder.success");
					}		

					else if (contentSourceType.equalsIgnoreCase("DataObject"))
					{
						Logger.logDebug(this, methodName, request, "create custom object");

						// create the custom object
						String classId = classDescription.get_Id().toString();

						CustomObject customObject = Factory.CustomObject.createInstance(objectStore, classId);
						// set the properties
						P8Util.setProperties(request, customObject, criteriasJsonArray, classDescription, P8Util.ModifyType.ADD);

						// and the security policy
						if (securityPolicy != null)
							customObject.set_SecurityPolicy(securityPolicy);

						// set permissions
						AccessPermissionList apl = P8Permission.getPermissionsFromJSON(permissionJsonArray, connection, false);
						if (apl != null)
							customObject.set_Permissions(apl);

						// create an updating batch
						UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(connection.getDomain(), RefreshMode.REFRESH);
						// add the new custom object to updating batch
						ub.add(customObject, null);

						// a second instance of the same object is added to the batch and returned as the result
						CustomObject updateCustomObject = Factory.CustomObject.getInstance(objectStore, classId, new Id(customObject.getObjectReference().getObjectIdentity()));
						ub.add(updateCustomObject, null);

						// retrieve the auto unique flag for the P8 repository
						AutoUniqueName autoUniqueName = getBooleanRequestParameter(request, "allowDuplicateFileNames", true) ? AutoUniqueName.AUTO_UNIQUE : AutoUniqueName.NOT_AUTO_UNIQUE;
						Logger.logDebug(this, methodName, request, "auto unique name = "+ (autoUniqueName == AutoUniqueName.AUTO_UNIQUE));

						// retrieve whether security parent should be set
						boolean setSecurityParent = getBooleanRequestParameter(request, "set_security_parent", false);
						Logger.logDebug(this, methodName, request, "set security parent = "+setSecurityParent);

						// only file the custom object to the folder if a folder was specified
						String containmentName = null;
						if (parentFolder != null)
						{
							// retrieve the name option factor for filing the custom object
							if (contentSourceType.equalsIgnoreCase("Document") &&
									autoUniqueName == AutoUniqueName.NOT_AUTO_UNIQUE)
							{
								String filePath = request.getParameter("parm_part_filename");
								if (filePath != null && filePath.length() != 0)
								{
									containmentName = Util.getFileNameFromPath(request, filePath);

									// treat empty name as null
									if (containmentName != null && containmentName.length() == 0)
										containmentName = null;
								}
							}

							// file the custom object on the specified folder
							ReferentialContainmentRelationship rcr = parentFolder.file(
									customObject,
									autoUniqueName,
									(autoUniqueName == AutoUniqueName.AUTO_UNIQUE) ? null : containmentName,
											setSecurityParent ? 
													DefineSecurityParentage.DEFINE_SECURITY_PARENTAGE :
														DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
							ub.add(rcr, null);
						}
						try
						{
							// execute all operations in the updating batch
							ub.updateBatch();
						}
						catch (EngineRuntimeException e)
						{
							// if the name is blank then set it to the empty string
							if (containmentName == null)
								containmentName = "";

							// get the parent folder name
							String parentFolderName = null;
							if(parentFolder != null)
							{
								parentFolderName = parentFolder.get_Name();
							}
							if (parentFolderName == null)
								parentFolderName = "";
							// get error codes
							ExceptionCode exceptionCode = e.getExceptionCode();
							// NAME already exists in that folder
							if (exceptionCode == ExceptionCode.E_NOT_UNIQUE)
								searchResultsMediator.addError("additem.error.name.exists.in.folder", containmentName, parentFolderName);
							// E_OBJECT_NOT_FOUND
							else if (exceptionCode == ExceptionCode.E_OBJECT_NOT_FOUND)
							{
								searchResultsMediator.addError("additem.error.itemnotfound");
							}

							throw e;
						}

						// add the custom object being created to the hits list, the mediator
						// will make sure the custom object is returned in JSON format
						ArrayList<CustomObject> hits = new ArrayList<CustomObject>(1);
						hits.add(updateCustomObject);

						P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request);
						searchResultsBean.setHits(hits);
						searchResultsMediator.setSearchResultsBean(searchResultsBean);

						searchResultsMediator.addMessage("addCustomObject.success");
					}
					else
					{
						// create the document
						String classId = classDescription.get_Id().toString();
						Document doc = null;

						// use a sequential id if the object store is configured for it
						try
						{
							if (objectStore.get_UseSequentialIds())
							{
								DatabaseType dbType = objectStore.get_DatabaseConnection().get_DatabaseType();
								// Sequential ids depend on the database type of the object store,
								// so it is read before creating the id.
								doc = Factory.Document.createInstance(objectStore, classId, Id.createSequentialId(dbType));
							}
							// fallback
							else
							{
								doc = Factory.Document.createInstance(objectStore, classId, Id.createId());
							}
						}
						// try fallback
						catch (Throwable t)
						{
							doc = Factory.Document.createInstance(objectStore, classId, Id.createId());
						}

						// set the properties for the document
						P8Util.setProperties(request, doc, criteriasJsonArray, classDescription, P8Util.ModifyType.ADD);

						// set the compound document state
						boolean isCompoundDoc = getBooleanRequestParameter(request, "compoundDocument", false);
						Logger.logDebug(this, methodName, request, "isCompoundDoc = "+isCompoundDoc);
						if (isCompoundDoc)
							doc.set_CompoundDocumentState(CompoundDocumentState.COMPOUND_DOCUMENT);

						if (contentSourceType.equalsIgnoreCase("Document") ||
								contentSourceType.equalsIgnoreCase("ExternalURL"))
						{
							is = setContent(request, doc, contentSourceType, getActionForm());
						}
						
						else if (contentSourceType.equalsIgnoreCase("RepositoryDocument"))
						{
							MonitoringCounter counter1 = new PchRpcMonitoringCounter("/" + sourceRepositoryType + "/p8/addItem");
							counter1.start();
							DocumentInfo docInfo;
							try {
								docInfo = RepositoryDocumentCopyUtil.getDocument(request, sourceRepositoryType, sourceRepositoryId, sourceDocumentId);
							} finally {
								counter1.stop();
							}
							// The copied stream and its size are passed to setContent through
							// request attributes, and no form is passed. setContent returns the
							// stream that the finally block closes.
							is = docInfo.getInputStream();
							request.setAttribute("contentSourceInputStream", is);
							request.setAttribute("contentSourceInputStreamSize", docInfo.getSize());
							is = setContent(request, doc, contentSourceType, null);
						}				

						MonitoringCounter counter_p8part = null;
						if (contentSourceType.equalsIgnoreCase("RepositoryDocument")) {
							counter_p8part = new PchRpcMonitoringCounter("/p8/p8/addItem");
							counter_p8part.start();
						}
						
						// and the security policy
						if (securityPolicy != null)
							doc.set_SecurityPolicy(securityPolicy);

						// set permissions on new document
						AccessPermissionList apl = P8Permission.getPermissionsFromJSON(
								permissionJsonArray, connection, true);
						if (apl != null)
						{
							doc.set_Permissions(apl);
						}

						// create an updating batch
						UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(connection.getDomain(), RefreshMode.REFRESH);
						// add the new document to updating batch
						ub.add(doc, null);

						// a second instance of the same document is checked in and returned as the result
						Document updateDoc = Factory.Document.getInstance(objectStore, classId, new Id(doc.getObjectReference().getObjectIdentity()));

						// retrieve the auto classify flag
						AutoClassify autoClassify = getBooleanRequestParameter(request, "autoClassify", false) ? AutoClassify.AUTO_CLASSIFY : AutoClassify.DO_NOT_AUTO_CLASSIFY;
						Logger.logDebug(this, methodName, request, "auto classify = "+ (autoClassify == AutoClassify.AUTO_CLASSIFY));
						// retrieve the checkin type
						CheckinType checkinType = getBooleanRequestParameter(request, "asMinorVersion", false) ? CheckinType.MINOR_VERSION : CheckinType.MAJOR_VERSION;
						Logger.logDebug(this, methodName, request, "add asMinorVersion = "+ (checkinType == CheckinType.MINOR_VERSION));
						// checkin the document
						updateDoc.checkin(autoClassify, checkinType);
						ub.add(updateDoc, null);

						// retrieve the auto unique flag for the P8 repository
						AutoUniqueName autoUniqueName = getBooleanRequestParameter(request, "allowDuplicateFileNames", true) ? AutoUniqueName.AUTO_UNIQUE : AutoUniqueName.NOT_AUTO_UNIQUE;
						Logger.logDebug(this, methodName, request, "auto unique name = "+ (autoUniqueName == AutoUniqueName.AUTO_UNIQUE));

						// retrieve whether security parent should be set
						boolean setSecurityParent = getBooleanRequestParameter(request, "set_security_parent", false);
						Logger.logDebug(this, methodName, request, "set security parent = "+setSecurityParent);

						// only file the document to the folder if a folder was specified
						String containmentName = null;
						if (parentFolder != null)
						{
							// retrieve the name option factor for filing the doc
							if ((contentSourceType.equalsIgnoreCase("Document") || 
									contentSourceType.equalsIgnoreCase("RepositoryDocument")) && 
									autoUniqueName == AutoUniqueName.NOT_AUTO_UNIQUE)
							{
								String filePath = request.getParameter("parm_part_filename");
								if (filePath != null && filePath.length() != 0)
								{
									containmentName = Util.getFileNameFromPath(request, filePath);

									// treat empty name as null
									if (containmentName != null && containmentName.length() == 0)
										containmentName = null;
								}
							}

							// file the document on the specified folder
							ReferentialContainmentRelationship rcr = parentFolder.file(
									doc,
									autoUniqueName,
									(autoUniqueName == AutoUniqueName.AUTO_UNIQUE) ? null : containmentName,
											setSecurityParent ? 
													DefineSecurityParentage.DEFINE_SECURITY_PARENTAGE :
														DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
							ub.add(rcr, null);
						}
						try
						{
							// execute all operations in the updating batch
							ub.updateBatch();
						}
						catch (EngineRuntimeException e)
						{
							// if the name is blank then set it to the empty string
							if (containmentName == null)
								containmentName = "";

							// get the parent folder name
							String parentFolderName = null;
							if(parentFolder != null)
							{
								parentFolderName = parentFolder.get_Name();
							}
							if (parentFolderName == null)
								parentFolderName = "";
							// get error code
							ExceptionCode exceptionCode = e.getExceptionCode();
							// NAME already exists in that folder
							if (exceptionCode == ExceptionCode.E_NOT_UNIQUE)
								searchResultsMediator.addError("additem.error.name.exists.in.folder", containmentName, parentFolderName);
							// E_OBJECT_NOT_FOUND
							else if (exceptionCode == ExceptionCode.E_OBJECT_NOT_FOUND)
							{
								searchResultsMediator.addError("additem.error.itemnotfound");
							}
							else if (exceptionCode == ExceptionCode.E_ACCESS_DENIED)
							{
								searchResultsMediator.addError("additem.error.accessdenied");
							}
							// Property requires a value.
							else if (exceptionCode == ExceptionCode.E_REQUIRED_VALUE_ABSENT)
							{
								//get attribute display name and localize
								String message = e.getMessage();
								// Example: for a message ending in "the property Foo requires a
								// value", lastIndexOf("property") + 9 skips the eight letters of
								// "property" and the space after them, giving "Foo requires a
								// value". The text up to the next space, "Foo", is then looked up
								// as the symbolic name so the error can show its display name.
								String propertyMessage = message.substring(message.lastIndexOf("property")+9);
								if (propertyMessage != null)
								{
									String symbolicName = propertyMessage.substring(0, propertyMessage.indexOf(" "));
									PropertyDescription pd = P8Util.getPropertyDescription(classDescription, symbolicName);
									searchResultsMediator.addError("additem.error.document.requiredattribute", pd.get_DisplayName());
								}
							}

							throw e;
						}
						finally
						{
							// counter_p8part is non-null exactly when the source type is
							// RepositoryDocument, the same test used when it was started. It is
							// stopped whether the batch succeeds or throws.
							if (contentSourceType.equalsIgnoreCase("RepositoryDocument")) {
								counter_p8part.stop();
							}
						}

						// add the doc being created to the hits list, the mediator
						// will make sure the doc is returned in JSON format
						ArrayList<Document> hits = new ArrayList<Document>(1);
						hits.add(updateDoc);

						P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request);
						searchResultsBean.setHits(hits);
						searchResultsMediator.setSearchResultsBean(searchResultsBean);

						searchResultsMediator.addMessage("addDocument.success");
					}

					// This is reached only when nothing above threw, so the source copy is deleted
					// only after the new document was committed. Deletion applies only to a Box
					// source with contentSourceDelete set.
					if (contentSourceType.equalsIgnoreCase("RepositoryDocument") && sourceDelete && sourceRepositoryType.equalsIgnoreCase("box")) {
						// the repository document addItem request has been successfully completed
						// the document should now be removed from the source repository
						RepositoryDocumentCopyUtil.deleteDocument(request, sourceRepositoryType, sourceRepositoryId, sourceDocumentId);
					} 
				} catch ( BoxAPIException be) {
					if (!BoxUtil.isConnectionLost(be, searchResultsMediator)) {
						Logger.logError(this, methodName, request, be);
					}
				} catch (Exception e) {
					logFDC(request, response, null, methodName);
					Logger.logError(this, methodName, request, e);
					// The inner handlers may already have added a specific message before
					// rethrowing. The generic message is added only when no error is present, so
					// the specific one is kept.
					if (searchResultsMediator.getErrors() == null
							|| searchResultsMediator.getErrors().isEmpty()) {
						searchResultsMediator.addError("additem.error.failed");
					}
				} finally {
					// The content stream is closed only after the batch has run, since the batch
					// reads from it.
					if (is != null)
						is.close();

					// Clean up
					cleanupForm(getActionForm());
				}
			}
		}
		finally
		{
			// write out JSON response object
			writeJSONMediator(request, response);
			if (counter != null) {
				counter.stop();
			}
			Logger.logExit(this, methodName, request);
		}
	}

	/**
	 * Verifies that the required parameters were passed into the action using
	 * the request.
	 *
	 * @param request
	 *            The request object.
	 * @param response
	 *            The response object.
	 * @return True if there were no error found in the request.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		BaseMediator baseMediator = getMediator(request);

		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);
		if (repositoryId == null || repositoryId.trim().length() < 1)
		{
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		// When an upload exceeds its maximum length, Struts reports it through this request
		// attribute, and the request is then rejected as invalid.
		Boolean maxFileSizeExceeded = (Boolean) request.getAttribute("org.apache.struts.upload.MaxLengthExceeded");
		if (maxFileSizeExceeded != null && maxFileSizeExceeded) {
			baseMediator.addError("import.filesize.exceed.maxlength");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);
		// indicate if request is validated
		return !getRequestHasErrors(request);
	}

	/**
	 * Creates a mediator for the user request.
	 *
	 * @param request
	 *            The request object.
	 * @return P8SearchResultsMediator The new mediator for the request.
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		P8Connection connection = getConnection(request);

		P8SearchResultsMediator baseMediator = new P8SearchResultsMediator(request, getResources(request), request.getLocale(), connection);
		// set the mediator as a request attribute
		request.setAttribute("mediator", baseMediator);

		return baseMediator;
	}
	
	/**
	 * Logs the FDC information for the request.
	 * @param request
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
        String repositoryId = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "repositoryId = " + repositoryId);
        
        String entityName = request.getParameter("template_name");
        Logger.logInfo(this, methodName, request, "entityName = " + entityName);
        
        String contentSourceType = request.getParameter("parm_content_source_type");
        Logger.logInfo(this, methodName, request, "contentSourceType = " + contentSourceType);
        
		// Part details are logged only for uploaded documents.
		if (contentSourceType.equalsIgnoreCase("Document")) {
			String partMimeType = request.getParameter("mimetype");
			Logger.logInfo(this, methodName, request,
					"Request Parameter: partMimeType = "
							+ ((partMimeType != null) ? partMimeType : ""));

			String partLength = request.getParameter("parm_part_length");
			Logger.logInfo(this, methodName, request,
					"Request Parameter: partLength = " + partLength);

			String partFileName = request.getParameter("parm_part_filename");
			Logger.logInfo(this, methodName, request,
					"Request Parameter: partFileName = "
							+ partFileName);
		}

	}

}
