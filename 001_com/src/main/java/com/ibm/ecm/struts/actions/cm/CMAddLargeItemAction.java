package com.ibm.ecm.struts.actions.cm;

import com.box.sdk.BoxAPIException;
import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.beans.cm.CMInvalidItemTypeException;
import com.ibm.ecm.beans.cm.CMItem;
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
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.struts.actions.FileUploadActionForm;
import com.ibm.ecm.util.DocumentInfo;
import com.ibm.ecm.util.FileUtil;
import com.ibm.ecm.util.InputValidationUtil;
import com.ibm.ecm.util.MD5HashCalculator;
import com.ibm.ecm.util.RepositoryDocumentCopyUtil;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKFolder;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKMimeTypeDefICM;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adds a new item whose content is uploaded in several parts.
 * <p>
 * Request parameters include:
 * <ul>
 * <li>repositoryId - the repository to add the item to
 * <li>template_name - item type symbolic name
 * <li>criterias - a json string holding symbolic name and value
 * <li>requestFileId, sequence, fileSize, partFileName - describe the uploaded part
 * </ul>
 * 
 */
public class CMAddLargeItemAction extends CMBaseAction
{

	private static final String COPYRIGHT =
			"Licensed Materials - Property of IBM " + //$NON-NLS-1$
					"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
					+ //$NON-NLS-1$
					"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
					+ //$NON-NLS-1$
					"IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "
					+
					"(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " + //$NON-NLS-1$
					"US Government Users Restricted Rights " + //$NON-NLS-1$
					"Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation"; //$NON-NLS-1$

	// inner buffer size used when reading stream content types
	protected static final int INTERNAL_BUFFER_SIZE = 4096;

	static ConcurrentHashMap<String, String> fileListMap = new ConcurrentHashMap<String, String>();
	static ConcurrentHashMap<String, String> fileStatus = new ConcurrentHashMap<String, String>();

	/**
	 * Read the JSON Request and store the data as a JSON array in the request
	 * 
	 * @param request the http request
	 * 
	 * @throws IOException
	 */
	@Override
	@SuppressSecurityTrace
	public void readJSONRequest(HttpServletRequest request) throws IOException
	{
		String contentType = request.getParameter("parm_content_source_type");
		if (contentType != null && contentType.equalsIgnoreCase("Folder"))
		{
			String strJsonFormData = readJSON(request);
			JSONArray jsonArray = JSONArray.parse(strJsonFormData);
			request.setAttribute("json_post", jsonArray);
		}
		else
		{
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
			if (permissionJSON != null)
			{
				JSONArray permissionJSONArray = JSONArray.parse(permissionJSON);
				jsonItem.put("acl", permissionJSONArray);
			}

			request.setAttribute("json_post", jsonArray);
		}
	}

	/**
	 * Stores one uploaded part. Once all parts are present, merges them and adds the item.
	 * 
	 * @param request the current HttpServletRequest
	 * @param response the current HttpServletResponse
	 */
	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction";

		Logger.logEntry(this, methodName, request);

		// get the repository Id and content source type parameters from the
		// request
		String repositoryId = request.getParameter("repositoryId");
		String contentType = request.getParameter("parm_content_source_type");

		// start the PCH counter
		String pchAction = PCHCounters.ADD_DOCUMENT;
		MonitoringCounter counter = new PchUserMonitoringCounter(repositoryId, pchAction);
		counter.start();

		CMSearchResultsMediator searchResultsMediator = (CMSearchResultsMediator) getMediator(request);

		// get the access to the datastore
		DKDatastoreICM ds = getDataStore(request);

		// get the connection
		CMConnection connection = getConnection(request);

		// set the connection in mediator
		searchResultsMediator.setConnection(getConnection(request));

		// if a file was uploaded then prepare the response as html
		searchResultsMediator.setResponseAsHtml(((FileUploadActionForm) getActionForm())
				.getUploadFile() != null);

		ActionForm actionForm = getActionForm();

		String requestFileId = request.getParameter("requestFileId");
		String fileSize = request.getParameter("fileSize");
		String sequence = request.getParameter("sequence");
		String partFileName = request.getParameter("partFileName");

		// save fileListMap and fileStatus to the memory, since large file upload is based on
		// multiple
		// requests.
		if (fileListMap == null)
		{
			fileListMap = new ConcurrentHashMap<String, String>();
		}

		if (fileStatus == null)
		{
			fileStatus = new ConcurrentHashMap<String, String>();
		}
		InputValidationUtil.validateRelativeFilePath(requestFileId);
		String folderPath = null;

		synchronized (fileListMap)
		{
			folderPath = fileListMap.get(requestFileId);
			File folder = null;
			if (folderPath == null)
			{
				folder = FileUtil.createTempDirectory(requestFileId, null);
				folderPath = folder.getPath();
				fileListMap.put(requestFileId, folderPath);
			}
		}

		File folder = new File(folderPath);

		String newFileName = requestFileId + "_" + sequence;
		InputValidationUtil.validateRelativeFilePath(newFileName);
		File newFile = new File(folderPath + File.separator + newFileName);

		FormFile ff = getFormFile(actionForm);

		int len;
		Logger.logDebug(this, methodName, request, "Get file input stream");

		OutputStream os = new FileOutputStream(newFile);
		InputStream in = ff.getInputStream();

		byte[] buffer = new byte[INTERNAL_BUFFER_SIZE];
		while ((len = in.read(buffer)) != -1)
		{
			os.write(buffer, 0, len);
		}
		os.flush();
		os.close();
		in.close();

		File[] files = folder.listFiles();
		long totalFileSize = 0;

		for (File tempFile : files)
		{
			totalFileSize += tempFile.length();
		}

		if (totalFileSize == Long.parseLong(fileSize))
		{
			// All pieces are uploaded. Merging pieces.
			InputValidationUtil.validateRelativeFilePath(partFileName);
			File finalFile = new File(folderPath + File.separator + partFileName);

			// start merging
			if (!finalFile.exists())
			{
				if (fileStatus.putIfAbsent(requestFileId, "adding") == null)
				{
					os = new FileOutputStream(finalFile);

					for (int i = 0; i < files.length; i++)
					{
						File fileToMerge = null;
						for (File tempFile : files)
						{
							if (tempFile.getPath().endsWith("_" + i))
							{
								fileToMerge = tempFile;
								break;
							}
						}

						FileInputStream fis = new FileInputStream(fileToMerge);
						while ((len = fis.read(buffer)) != -1)
						{
							os.write(buffer, 0, len);
						}
						os.flush();
						fis.close();
						deleteMergedFile(fileToMerge);
					}
					os.close();

					try
					{
						// get the document id to copy, its source repository id and another options
						String sourceDocumentId = request.getParameter("contentSourceDocId");
						Logger.logDebug(this, methodName, request, "contentSourceDocId = "
								+ sourceDocumentId);

						String sourceRepositoryId =
								request.getParameter("contentSourceRepositoryId");
						Logger.logDebug(this, methodName, request, "contentSourceRepositoryId = "
								+ sourceRepositoryId);

						boolean sourceDelete =
								getBooleanRequestParameter(request, "contentSourceDelete", false);
						Logger.logDebug(this, methodName, request, "contentSourceDelete = "
								+ sourceDelete);

						String sourceRepositoryType = null;
						if ((sourceRepositoryId != null) && (sourceRepositoryId.length() > 0))
						{
							RepositoryConfig sourceRepositoryConfig = Config
									.getRepositoryConfigUsingIdOrServerName(request,
											sourceRepositoryId);
							sourceRepositoryType = sourceRepositoryConfig.getType();
							Logger.logDebug(this, methodName, request, "sourceRepositoryType = "
									+ sourceRepositoryType);
						}

						// content stream returned by setContent
						InputStream is = null;

						// serialize access to the datastore
						synchronized (ds)
						{

							String entityName = null;
							String itemTypeDescription = null;
							String itemTypeName = null;
							String itemTypeId = null;
							try
							{
								getConfigInfo(request);

								// log the repository id
								Logger.logDebug(this, methodName, request, "serverName = "
										+ repositoryId);

								// get the entity name
								entityName = request.getParameter("template_name");
								Logger.logDebug(this, methodName, request, "entityName = "
										+ entityName);

								Logger.logDebug(this, methodName, request, "contentType = "
										+ contentType);

								// get the teamspace id parameter from the browser request
								String workspaceId = request.getParameter("workspaceId");
								Logger.logDebug(this, methodName, request, "workspaceId = "
										+ workspaceId);

								// get the values to be assigned to the attributes criterias and
								// childComponentValues from the JSON request
								JSONArray jsonRequest = (JSONArray) getJSONRequest(request);
								JSONObject jsonItem = (JSONObject) jsonRequest.get(0);
								JSONArray criteriasJsonArray = (JSONArray) jsonItem
										.get("criterias");
								JSONArray childCompValuesJsonArray = (JSONArray) jsonItem
										.get("childComponentValues");
								JSONArray permissionsJson = (JSONArray) jsonItem.get("acl");
								// prepare for the creation of an item based on the item type name
								DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) ds.datastoreDef();
								DKComponentTypeDefICM compTypeDef = (DKComponentTypeDefICM) dsDefICM
										.retrieveEntity(entityName);

								// Check if the item type/component type was found
								if (compTypeDef == null)
								{
									throw new CMInvalidItemTypeException();
								}

								// get the item type definition for the entity name
								DKItemTypeDefICM itemTypeDef = null;
								if (compTypeDef instanceof DKItemTypeDefICM)
								{
									itemTypeDef = (DKItemTypeDefICM) compTypeDef;
								}
								else
								{
									itemTypeDef =
											(DKItemTypeDefICM) dsDefICM.retrieveEntity(compTypeDef
													.getItemTypeName());
								}

								// store the item type definition in the search results mediator
								// to be able to access it when form the error message for
								// attribute of invalid data type
								searchResultsMediator.setItemType(compTypeDef);

								// store the reference attribute groups (type 99) and child
								// components of the item type
								searchResultsMediator.setReferenceAttributes(compTypeDef
										.listAttrGroups(99));
								searchResultsMediator.setChildComponents((DKSequentialCollection) compTypeDef
										.listSubEntities());

								// get the date formats to be used through out the rest of the
								// request
								searchResultsMediator.setDateFormats(this.getDateFormats());

								itemTypeDescription = compTypeDef.getDescription();
								itemTypeName = compTypeDef.getName();
								itemTypeId = Integer.toString(compTypeDef.getItemTypeId());

								// get the classification
								short entityClassification = itemTypeDef.getClassification();
								boolean hierarchicalItemType = itemTypeDef.isHierarchical();

								boolean validItemType =
										this.validateItemType(request, itemTypeDescription,
												entityClassification, contentType,
												searchResultsMediator, itemTypeName, itemTypeId);
								if (!validItemType)
								{
									// if validation is unsuccessful set the response as JSON and
									// return
									writeJSONMediator(request, response);

									Logger.logExit(this, methodName, request);
									return;
								}

								// Check if the item includes unsupported attributes
								boolean validAttributes =
										this.validateItemTypeAttributes(request, dsDefICM,
												compTypeDef, criteriasJsonArray);
								if (!validAttributes)
								{
									Logger.logInfo(this, methodName, request,
										"CLOB, BLOB or DBCLOB attributes are not supported");
									searchResultsMediator
											.addError("import.attribute.notsupported.explanation");
									writeJSONMediator(request, response);
									Logger.logExit(this, methodName, request);

									return;
								}

								// Create a DDO using the entity name
								DKDDO ddo = null;

								// get the parent folder identifier parameter
								String parentFolderPid = request.getParameter("docid");
								Logger.logDebug(this, methodName, request,
										"parent folder was selected and the pid = "
												+ parentFolderPid);

								DKDDO parentFolderDDO = null;
								if ((parentFolderPid != null) && (!parentFolderPid.equals("")))
								{
									parentFolderDDO = ds.createDDOFromPID(parentFolderPid);
								}
								if (contentType.equalsIgnoreCase("Folder"))
								{
									// semantic type 2: folder
									ddo = ds.createDDO(entityName, 2);
								}
								else
								// it's a document (semantic type 1)
								{
									ddo = ds.createDDO(entityName, 1);
								}

								// get and set Item Level Permissions if applicable
								String aclName = null;

								// Get the entity name
								CMEntity entity =
										connection.getEntity(CMBaseUtil._getEntityName(ddo
												.getPidObject().getObjectType()));

								// Detect Item Level security
								boolean isItemTypeLevelSec = entity.isItemTypeLevelACL();
								Logger.logDebug(this, methodName, request, "isItemTypeLevelSec: "
										+ isItemTypeLevelSec);

								if (!isItemTypeLevelSec)
								{
									// if permissions are selected add them and use them
									if ((permissionsJson != null) && (permissionsJson.size() > 0))
									{
										CM8SecurityService securityService =
												new CM8SecurityService(request, connection
														.getDatastore());
										AccessControlList secObjACL =
												CM8SecurityUtils.getPermissionsFromJSON(request,
														permissionsJson,
														connection.getDatastore(),
														SecurityConstants.AppPrivilegeSets.OWNER,
														false);

										// Create new ACL and apply it to Item
										if (secObjACL != null)
										{
											aclName = UUID.randomUUID().toString();
											secObjACL.setName(MD5HashCalculator
													.calculateHash(new ByteArrayInputStream(aclName
															.getBytes())));

											Logger.logDebug(this, methodName, request,
													"Applying security...");

											// Apply the new ACL to the Item
											secObjACL =
													securityService.setACL(secObjACL, ddo, false,
															false);

											if (secObjACL != null)
											{
												aclName = secObjACL.getName();
											}
											else
											{
												aclName = null;
											}
										}
										else
										{
											Logger.logDebug(this, methodName, request,
													"Default ACL from item type or user definition will be used");
										}
									}
									else if ((workspaceId != null) && (workspaceId.length() > 0))
									{
										Logger.logDebug(this, methodName, request,
												"adding teamspace acl to item");

										DKDDO teamspaceDDO = ds.createDDOFromPID(workspaceId);
										DKRetrieveOptionsICM dkRetrieveOptions =
												DKRetrieveOptionsICM
														.createInstance(ds);
										dkRetrieveOptions.baseAttributes(true);
										dkRetrieveOptions.basePropertyAclName(true);

										DKPidICM pid = (DKPidICM) teamspaceDDO.getPidObject();
										if (pid.getVersionNumber().equals("0"))
										{
											pid.setVersionNumber("1");
											dkRetrieveOptions.functionVersionLatest(true);
										}
										teamspaceDDO.retrieve(dkRetrieveOptions.dkNVPair());

										short propertyID = teamspaceDDO.propertyId("SYSROOTATTRS.ACLCODE");
										aclName = (String) teamspaceDDO.getProperty(propertyID);
										Logger.logDebug(this, methodName, request,
												"teamspace aclName: " + aclName);
									}
								}

								// set the attributes
								this.setItemAttributesFromCriterias(request, compTypeDef,
										criteriasJsonArray, childCompValuesJsonArray, ds, ddo,
										aclName);

								// get the MIME type
								DKMimeTypeDefICM mimeTypeDef = getCMMimeTypeDef(request, null);

								String partMimeType = mimeTypeDef.getMimeType();
								Logger.logDebug(this, methodName, request, "resolved mime type = "
										+ partMimeType);

								if (contentType.equalsIgnoreCase("Document"))
								{
									// set the merged file as the content
									is =
											setContent(request, ddo, ds, itemTypeDef, getActionForm(),
													true, false, partMimeType, partFileName,
													new FileInputStream(finalFile), (totalFileSize));

									Logger.logDebug(this, methodName, request, "Set content to the doc");
								}
								else if (contentType.equalsIgnoreCase("RepositoryDocument"))
								{
									DocumentInfo docInfo = null;

									docInfo =
											RepositoryDocumentCopyUtil.getDocument(request,
													sourceRepositoryType, sourceRepositoryId,
													sourceDocumentId);

									// store the source document stream in the request
									storeContentSourceInputStream(request, docInfo.getInputStream());

									// remember how large the source document is
									request.setAttribute("contentSourceInputStreamSize", docInfo
											.getSize());

									is =
											setContent(request, ddo, ds, itemTypeDef, getActionForm(),
													true, false, partMimeType, partFileName,
													new FileInputStream(finalFile), (totalFileSize));

									Logger.logDebug(this, methodName, request, "Set content to the doc");
								}

								// the look aside annotations
								if (is != null)
								{
									addDaejaAnnotations(request, connection, ddo, false);
								}

								if (hierarchicalItemType)
								{
									// hierarchical items are added under their parent folder,
									// defaulting to the root folder

									if (parentFolderDDO == null)
									{
										parentFolderDDO = ds.getRootFolder();
									}

									ddo.addProperty("PARENT_FOLDER",
											parentFolderDDO);
									ds.addObject(ddo, 0);
								}
								else
								{
									ds.addObject(ddo, 0);

									// add the item to the parent folder if any
									if (parentFolderDDO != null)
									{
										this.addItemToFolder(ds, parentFolderDDO, ddo, request);
									}
								}

								// retrieve the doc from the DB
								ddo = retrieveDDO(request, ddo.getPidObject().pidString(),
										connection);

								// build the item bean for the response
								CMItem item = new CMItem(request, connection, ddo, null, true, false, true);

								// build the search results JSON object
								CMSearchResults wcSearchResults =
										new CMSearchResults(request, connection);

								Vector<CMItem> resultsVector = new Vector<CMItem>();
								resultsVector.add(item);
								wcSearchResults.newResults(resultsVector, true, false, true);
								searchResultsMediator.setSearchResults(wcSearchResults);

								// assume proper message is added document to repository
								String messageKey = "addDocument.success";
								if (parentFolderDDO != null)
								{
									// added document to a folder
									messageKey = "addToFolder.success.singleitem.singlefolder";
								}
								searchResultsMediator.addMessage(messageKey);

								if (contentType.equalsIgnoreCase("RepositoryDocument"))
								{
									// if its a move operation then also delete the document from
									// the source repository
									if (sourceDelete)
									{
										if (sourceRepositoryType.equalsIgnoreCase("box"))
										{
											RepositoryDocumentCopyUtil.deleteDocument(request,
													sourceRepositoryType, sourceRepositoryId,
													sourceDocumentId);
										}
									}
								}
							}
							catch (DKException de)
							{

								// report on FDC
								logFDC(request, response, null, methodName);
								handleCMItemError(request, methodName, de, itemTypeDescription,
										contentType, searchResultsMediator, itemTypeName, itemTypeId);
							}
							catch (BoxAPIException be)
							{
								// report the error unless it indicates a lost connection
								if (!BoxUtil.isConnectionLost(be, searchResultsMediator))
								{
									Logger.logError(this, methodName, request, be);
								}
							}
							catch (Exception e)
							{
								// log the error and make sure an error message is sent back
								logFDC(request, response, null, methodName);
								Logger.logError(this, methodName, request, e);

								// report as generic error only if no error has been reported yet
								if (searchResultsMediator.getErrors() == null
										|| searchResultsMediator.getErrors().isEmpty())
								{
									searchResultsMediator.addError("additem.error.failed");
								}
							}
							finally
							{
								// clean up the stream and the temporary file

								if (is != null)
								{
									is.close();
								}

								// de-allocate the actionform
								cleanupForm(getActionForm());

								// delete the physical temp file if any
								try
								{
									FileUtil.cleanupTempFile(folder);
								}
								catch (Exception e)
								{
									// log error
									Logger.logError(this, methodName, request, e);
								}

								if (fileListMap != null)
								{
									fileListMap.remove(requestFileId);
								}

								if (fileStatus != null)
								{
									fileStatus.remove(requestFileId);
								}

							}

						}
					}
					finally
					{
						// set the response by writing to the output stream
						writeJSONMediator(request, response);

						// stop the PCH counter
						if (counter != null)
						{
							counter.stop();
						}
						Logger.logExit(this, methodName, request);
					}

				}
				else
				{
					// Merge was already started by another request
					writeJSONMediator(request, response);
				}
			}
			else
			{
				// Merge file was already started
				writeJSONMediator(request, response);
			}
		}
		else
		{
			// Not all parts has been uploaded
			writeJSONMediator(request, response);
		}
	}

	@SuppressSecurityTrace
	private void deleteMergedFile(File fileToMerge)
	{
		fileToMerge.delete();
	}

	/**
	 * Retrieve the ddo by using DDO pid
	 * 
	 * @param request the current HttpServletRequest
	 * @param id the pid string of the item
	 * @param connection the CM connection
	 * @return the retrieved DDO
	 * @throws Exception
	 */
	private DKDDO retrieveDDO(HttpServletRequest request, String id, CMConnection connection) throws Exception
	{
		DKDDO icmddo = null;
		icmddo = connection.getDatastore().createDDOFromPID(id);

		DKRetrieveOptionsICM dkRetrieveOptions =
				(DKRetrieveOptionsICM) DKRetrieveOptionsICM.createInstance(connection.getDatastore());
		dkRetrieveOptions.baseAttributes(true);
		dkRetrieveOptions.basePropertyAclName(true);
		dkRetrieveOptions.childListOneLevel(true);
		dkRetrieveOptions.childAttributes(true);

		dkRetrieveOptions.partsList(true);
		dkRetrieveOptions.partsAttributes(true);
		dkRetrieveOptions.functionVersionLatest(true);

		icmddo.retrieve(dkRetrieveOptions.dkNVPair());
		return icmddo;
	}

	/**
	 * Add a DDO to the DKFolder data of a parent DDO. Nothing is added if the parent has no
	 * DKFolder data item.
	 * 
	 * @param ds datastore
	 * @param parentFolderDDO parent object
	 * @param ddoObj child object
	 * @param request the current HttpServletRequest
	 * @throws DKException
	 * @throws DKUsageError
	 * @throws Exception
	 */
	public void addItemToFolder(DKDatastoreICM ds, DKDDO parentFolderDDO, DKDDO ddoObj,
			HttpServletRequest request) throws DKException, DKUsageError, Exception
	{
		String methodName = "addItemToFolder";
		Logger.logEntry(this, methodName, request);

		if (parentFolderDDO == null)
		{
			return;
		}

		// add the doclink to the documents collection of the parent folder
		DKRetrieveOptionsICM dkRetrieveOptions =
				(DKRetrieveOptionsICM) DKRetrieveOptionsICM.createInstance(ds);
		dkRetrieveOptions.linksOutbound(true);
		dkRetrieveOptions.baseAttributes(true);
		dkRetrieveOptions.basePropertyAclName(true);
		dkRetrieveOptions.childAttributes(true);
		dkRetrieveOptions.childListOneLevel(true);
		dkRetrieveOptions.linksTypeFilter("DKFolder");

		// get checked out location from base property
		dkRetrieveOptions.basePropertyCheckedOutDetails(true);

		DKPidICM pid = (DKPidICM) parentFolderDDO.getPidObject();
		if (pid.getVersionNumber().equals("0"))
		{
			pid.setVersionNumber("1");
			dkRetrieveOptions.functionVersionLatest(true);
		}
		parentFolderDDO.retrieve(dkRetrieveOptions.dkNVPair());

		short data_id = 0;
		data_id = parentFolderDDO.dataId("ATTR", "DKFolder");

		Logger.logInfo(this, methodName, request, "data id = " + data_id);
		if (data_id != 0)
		{
			DKFolder f = null;
			f = (DKFolder) parentFolderDDO.getData(data_id);
			if (f == null)
			{
				f = new DKFolder();
				f.addElement(ddoObj);

				setDDOData(parentFolderDDO, data_id, f);
			}
			else
			{
				f.addElement(ddoObj);
			}
			String userid = null;
			try
			{
				userid = (String) parentFolderDDO.getPropertyByName("Checked_Out_UserID");
			}
			catch (DKUsageError ex)
			{
				// property not available
				Logger.logError(this, methodName, request, ex);
			}
			boolean wasCheckedOut = (userid != null);

			// checkout the parent if not already checked out
			if (!wasCheckedOut)
			{
				// checkout the DDO from the catalog
				ds.checkOut(parentFolderDDO);
			}

			try
			{

				parentFolderDDO.update();
			}
			catch (DKUsageError e)
			{
				String msg = e.getLocalizedMessage();
				if ((e.getErrorId() == 3855) && msg != null
						&& (msg.indexOf("7274") >= 0))
				{
					// don't complain if the item was added to the same folder.
				}
				else
				{
					throw e;
				}
			}
			finally
			{
				// only checkin an item if we were the ones who initiated the checkout
				if (!wasCheckedOut)
				{
					// checkin the DDO from the catalog if not already checked out before
					// coming to the method
					ds.checkIn(parentFolderDDO);
				}

			}
		}

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Validate the request
	 * 
	 * <ul>
	 * <li>repositoryId is present</li>
	 * <li>the uploaded file does not exceed the maximum length</li>
	 * </ul>
	 * 
	 * @param request the current HttpServletRequest
	 * @param response the current HttpServletResponse
	 * 
	 * @return <code>true</code> if there are no request errors, <code>false</code> otherwise
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		String methodName = "validateRequest";

		Logger.logEntry(this, methodName, request);

		BaseMediator baseMediator = this.getMediator(request);

		// get the repository id request parameter
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = "
				+ repositoryId);

		// check if the repository id value is null, empty or blank and report an
		// error
		if ((repositoryId == null) || (repositoryId.trim().length() < 1))
		{
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		// check if the upload has already set the MaxLengthExceeded request
		// attribute
		Boolean maxFileSizeExceeded =
				(Boolean) request
						.getAttribute("com.ibm.ecm.jaxrs.upload.MaxLengthExceeded");
		if ((maxFileSizeExceeded != null) && maxFileSizeExceeded)
		{
			baseMediator.addError("import.filesize.exceed.maxlength");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors(request);
	}

	/**
	 * Creates an instance of <code>CMSearchResultsMediator</code> and stores it in the request.
	 * 
	 * @param request the current HttpServletRequest
	 * 
	 * @return an instance of a subclass of BaseMediator
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		CMSearchResultsMediator baseMediator =
				new CMSearchResultsMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", baseMediator);

		return baseMediator;
	}

	/**
	 * Log the first failure capture data.
	 * 
	 * @param request the current HttpServletRequest
	 * @param response the current HttpServletResponse
	 * @param context the context
	 * @param methodName the name of the calling method
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object context,
			String methodName)
	{

		// get the repository id
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);

		// get the entity name
		String entityName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "entityName = " + entityName);

		String contentType = request.getParameter("parm_content_source_type");
		Logger.logInfo(this, methodName, request, "contentType = " + contentType);
	}
}
