/*
 * Copies documents from an external source into folders of a content repository reached through a
 * CMConnection. addFromExternalRepository builds a mock servlet request that carries the
 * destination repository and connection, loads each destination folder with getFolder and, for a
 * Box source, hands the ids to addFromBox. addFromBox checks the configured item type once. It
 * then creates a new item for each Box document, fills its attributes and content through
 * CMAddItemAction using the shared request, and stores the item in the folder. In move mode it
 * also deletes the Box original. Per-document failures are counted rather than thrown.
 */
package com.ibm.ecm.icntasks.copy;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxFile;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMInvalidItemTypeException;
import com.ibm.ecm.icntasks.util.MockHttpServletRequest;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMAddItemAction;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKUsageError;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CMService implements ExternalAddToFolderInterface  {

	public static final String CLASS_NAME = "P8Service";

	/**
	 * Created in addFromExternalRepository and then read and extended by addFromBox, which relies
	 * on it being set up first.
	 */
	private MockHttpServletRequest request = null;
	CMConnection dstCMConnection = null;
	private String dstRepositoryId = null;
	private CopyToFolderParameters params = null;

	CMService(CMConnection dstCMConnection, CopyToFolderParameters params, String dstRepositoryId) {
		this.dstCMConnection = dstCMConnection;
		this.params = params;
		this.dstRepositoryId = dstRepositoryId;
	}

	public void addFromExternalRepository(Object connection, String[] folderIds, String[] documentIds,
			String sourceServerType, String criteria) throws CopyException {
		String methodName = "addFromExternalRepository";

		// setup mock request
		request = new MockHttpServletRequest();
		request.addParameter("application", "navigator");
		request.addParameter("repositoryId", dstRepositoryId);
		request.setAttribute("cm_server", dstCMConnection);

		// Folders are handled one at a time, and each receives the full list of document ids. A
		// Box failure on one folder throws before later folders are reached.
		for (String folderId : folderIds) {
			TaskLogger.fine(CLASS_NAME, methodName, "fetching CM folder");
			DKDDO folder = getFolder(folderId);

			// call for source type
			if (sourceServerType != null && sourceServerType.equalsIgnoreCase("box")) {
				// addFromBox returns the number of failed documents, so a single failure out of
				// many still becomes a CopyException. Documents already added to this folder stay
				// added.
				if (addFromBox(connection, documentIds, folder, criteria) > 0)
					throw new CopyException("copy failed", CopyException.COPY_ERROR);
			} else if ("cm".equalsIgnoreCase(sourceServerType)) {
				// CM and OD sources are only logged, and a null or other source type does nothing,
				// so none of these raise an error for the folder.
				TaskLogger.fine(CLASS_NAME, methodName, "Not implemented for CM yet");
				// TODO - implement
			} else if ("od".equalsIgnoreCase(sourceServerType)) {
				TaskLogger.fine(CLASS_NAME, methodName, "Not implemented for OD yet");
				// TODO - implement
			}

		}
	}

	/**
	 * Returns the folder DDO built from the PID string, retrieved with its base attributes, ACL
	 * name and checkout details. It returns null when the datastore is missing or disconnected, or
	 * when creating the DDO throws. If only the retrieve fails, the unretrieved DDO is still
	 * returned.
	 */
	private DKDDO getFolder(String docId) {
		String methodName = "getFolder"; //$NON-NLS-1$
		DKDDO icmddo = null;
		try {
			if (dstCMConnection.getDatastore() != null && dstCMConnection.getDatastore().isConnected()) {
				icmddo = (DKDDO) dstCMConnection.getDatastore().createDDOFromPID(docId);
				try {
					DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM
							.createInstance(dstCMConnection.getDatastore());
					dkRetrieveOptions.baseAttributes(true);
					dkRetrieveOptions.basePropertyAclName(true);
					dkRetrieveOptions.childAttributes(false);
					dkRetrieveOptions.childListOneLevel(false);
					dkRetrieveOptions.basePropertyCheckedOutDetails(true);

					DKPidICM pid = (DKPidICM) icmddo.getPidObject();
					// A version number of "0" is replaced by "1" and latest-version retrieval is
					// turned on, so the retrieve asks for the newest version.
					if (pid.getVersionNumber().equals("0")) {
						pid.setVersionNumber("1");
						dkRetrieveOptions.functionVersionLatest(true);
					}

					TaskLogger.fine(CLASS_NAME, methodName, "Invoking retrieve");
					icmddo.retrieve(dkRetrieveOptions.dkNVPair());

					dumpDdo(icmddo); // for debug

				} catch (DKException dke1) {
					TaskLogger.severe(CLASS_NAME, methodName, "Error retrieving folder:  " + docId, dke1);
				}

			}
		} catch (Exception e) {
			TaskLogger.severe(CLASS_NAME, methodName, "Error retrieving folder:  " + docId, e);
		}
		return icmddo;
	}

	public int addFromP8(Object connection, String[] documentIds, Object folder, String sourceServerName)
			throws CopyException {
		return 0;
	}

	public int addFromCM(Object connection, String[] documentIds, Object folder, String sourceServerName)
			throws CopyException {
		return 0;
	}

	public int addFromOD(Object connection, String[] documentIds, Object folder, String sourceServerName)
			throws CopyException {
		return 0;
	}

	/**
	 * The item type is checked once before any document is added. A failed check throws
	 * CopyException: 1000 for a missing or invalid type, 1001 for any other error. Per-document
	 * failures are logged and skipped, and the method returns how many failed.
	 */
	public int addFromBox(Object connection, String[] documentIds, Object cmFolder, String criteria)
			throws CopyException {
		String methodName = "addFromBox";

		TaskLogger.fine(CLASS_NAME, methodName, "Creating CM document ");
		((BoxConnection) connection).getConnection();
		DKDDO folderDDO = (DKDDO) cmFolder;

		TaskLogger.fine(CLASS_NAME, methodName, "criteria = " + criteria);
		TaskLogger.fine(CLASS_NAME, methodName, "childComp = " + params.getChildCompValues());

		DKDatastoreDefICM dsDefICM = null;
		JSONArray criteriasJsonArray = null;
		JSONArray childCompJsonArray = null;
		DKComponentTypeDefICM compTypeDef = null; // entity
		DKItemTypeDefICM itemTypeDef = null;

		boolean hierarchicalItemType = false;

		int errorCount = 0;
		
		try {
			// On a parse failure the copy stops before any document is added.
			criteriasJsonArray = JSONArray.parse(criteria);
		} catch (IOException e1) {
			TaskLogger.severe(CLASS_NAME, methodName, "Error parsing criteria json", e1);
			throw new CopyException("Error parsing criteria json", CopyException.COPY_ERROR);
		}

		try {
			// A null or empty child component string becomes an empty array. A parse failure is
			// only logged and leaves the array null, and the copy goes on with that null value.
			if (params.getChildCompValues() != null && params.getChildCompValues().length() > 0)
				childCompJsonArray = JSONArray.parse(params.getChildCompValues());
			else
				childCompJsonArray = new JSONArray();
		} catch (IOException e1) {
			TaskLogger.severe(CLASS_NAME, methodName, "Error parsing criteria json", e1);
		}

		try {
			dsDefICM = (DKDatastoreDefICM) dstCMConnection.getDatastore().datastoreDef();
			// The template name may name an item type or one of its components. In the second case
			// the owning item type is looked up by name, so the classification and hierarchy flag
			// come from the item type itself.
			compTypeDef = (DKComponentTypeDefICM) dsDefICM.retrieveEntity(params.getTemplate_name());
			if (compTypeDef == null) {
				throw new CMInvalidItemTypeException();
			} else {
				if (compTypeDef instanceof DKItemTypeDefICM) {
					itemTypeDef = (DKItemTypeDefICM) compTypeDef;
				} else {
					itemTypeDef = (DKItemTypeDefICM) dsDefICM.retrieveEntity(compTypeDef.getItemTypeName());
				}

				String itemTypeDescription = compTypeDef.getDescription();
				String itemTypeName = compTypeDef.getName();
				String itemTypeId = Integer.toString(compTypeDef.getItemTypeId());

				short entityClassification = itemTypeDef.getClassification();
				hierarchicalItemType = itemTypeDef.isHierarchical();

				TaskLogger.fine(CLASS_NAME, methodName, "itemTypeDescription = " + itemTypeDescription);
				TaskLogger.fine(CLASS_NAME, methodName, "itemTypeName = " + itemTypeName);
				TaskLogger.fine(CLASS_NAME, methodName, "itemTypeId  = " + itemTypeId);
				TaskLogger.fine(CLASS_NAME, methodName, "entityClassification  = " + entityClassification);
				TaskLogger.fine(CLASS_NAME, methodName, "hierarchicalItemType  = " + hierarchicalItemType);

				// With content type "DataObject", only a classification outside 0, 1 and 2 fails.
				// For example, classification 0 takes the metadata-only branch in validateItemType
				// and is still valid.
				boolean validItemType = validateItemType(itemTypeDescription, entityClassification, "DataObject",
						itemTypeName, itemTypeId);
				if (!validItemType) {
					throw new CopyException("Invalid CM item type", CopyException.INVALID_CM_ITEM_TYPE);

				}
			}
		} catch (CopyException e) {
			errorCount++;
			TaskLogger.severe(CLASS_NAME, methodName, "Error retrieving Entity def", e);
			throw e;
		} catch (CMInvalidItemTypeException e) {
			errorCount++;
			throw new CopyException("Invalid CM item type", CopyException.INVALID_CM_ITEM_TYPE);

		} catch (Exception e) {
			errorCount++;
			throw new CopyException("Invalid CM item type", CopyException.COPY_ERROR);
		}

		// Documents are processed independently: an exception in any step is caught below, counted
		// and logged, and the next id is tried.
		for (String documentId : documentIds) {
			InputStream is = null;
			try {
				// A fresh item of the template type is created for each document.
				DKDDO ddo = (DKDDO) dstCMConnection.getDatastore().createDDO(params.getTemplate_name(), 1);

				CMAddItemAction addItemAction = new CMAddItemAction();

				addItemAction.getConfigInfo(request);

				// get box doc
				DocumentInfo docInfo = getBoxDocument((BoxConnection) connection, documentId);

				String mimeType = MimeTypeUtil.getMimeType(docInfo.getExtension());
				TaskLogger.fine(CLASS_NAME, methodName, "mimeType = " + mimeType);
				// The request is shared across iterations and across folders. Each document adds
				// its own mime type, file name, part type and stream to it before the action reads
				// it.
				request.addParameter("mimetype", mimeType);

				request.addParameter("parm_part_filename", docInfo.getDocumentName());
				request.addParameter("parm_part_type", "ICMBASE");
				request.setAttribute("inputStream", docInfo.getInputStream());
				addItemAction.setItemAttributesFromCriterias(request, compTypeDef, criteriasJsonArray,
						childCompJsonArray, dstCMConnection.getDatastore(), ddo, null);

				is = addItemAction.setContent(request, ddo, dstCMConnection.getDatastore(), itemTypeDef, null, true,
						false);

				// A hierarchical item type gets its parent folder as the PARENT_FOLDER property
				// before addObject, so the item is created inside the folder. Otherwise the item
				// is stored first and then linked to the folder with addItemToFolder.
				if (hierarchicalItemType) {
					TaskLogger.fine(CLASS_NAME, methodName, "invoke addObject for hierarchical item");
					ddo.addProperty("PARENT_FOLDER", folderDDO);
					dstCMConnection.getDatastore().addObject(ddo, 0);
				} else {
					dstCMConnection.getDatastore().addObject(ddo, 0);
					TaskLogger.fine(CLASS_NAME, methodName, "invoke addItemToFolder for non hierarchical item");
					addItemAction.addItemToFolder(dstCMConnection.getDatastore(), folderDDO, ddo, request);
				}

				// The Box original is deleted only after the item was stored and filed without an
				// exception. On any earlier failure the source stays in Box.
				if (params.getMode() == CopyToFolder.MODE_MOVE) {
					TaskLogger.fine(CLASS_NAME, methodName, "delete document after copy");
					deleteBoxDocument((BoxConnection) connection, documentId);
				}

			} catch (Exception e) {
				errorCount++;
				TaskLogger.severe(CLASS_NAME, methodName, "Error copy item ", e);
			} finally {
				// The stream returned by setContent is closed whether or not the add succeeded,
				// and an error while closing is ignored.
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e1) { /*ignore*/}
			}
		}

		return errorCount;
	}

	/**
	 * Opens a GET on the file's content URL and uses the response body as the document stream.
	 * Name, size and extension come from a file info request limited to the listed fields. The
	 * stream is still open when returned, so the caller is left holding it.
	 */
	private DocumentInfo getBoxDocument(BoxConnection connection, String id) {
		String methodName = " getBoxDocument";
		// <id, name, size, version_number, download extension, file_version>
		DocumentInfo docInfo = null;
		BoxAPIConnection boxConnection = connection.getConnection();
		BoxFile file = new BoxFile(boxConnection, BoxUtil.getObjectIdentity(id));

		InputStream inputStream = new com.box.sdk.BoxAPIRequest(boxConnection, BoxFile.CONTENT_URL_TEMPLATE.build(boxConnection.getBaseURL(), file.getID()), "GET").send().getBody();
		BoxFile.Info info = file.getInfo(new String[] { "id", "name", "size", "version_number", "extension",
				"file_version" });

		TaskLogger.fine(CLASS_NAME, methodName, "box file size = " + info.getSize());
		TaskLogger.fine(CLASS_NAME, methodName, "box extension = " + info.getExtension());

		String mimeType = MimeTypeUtil.getMimeType(info.getExtension());
		TaskLogger.fine(CLASS_NAME, methodName, "mimeType = " + mimeType);

		docInfo = new DocumentInfo();
		docInfo.setInputStream(new BufferedInputStream(inputStream));
		docInfo.setSize(new Double(info.getSize()).doubleValue());
		docInfo.setExtension(info.getExtension());
		docInfo.setDocumentName(info.getName());

		return docInfo;

	}

	/**
	 * Deletes the Box file through the Box SDK. Any error propagates to addFromBox, where it
	 * counts as a failed document even though the item was already added to the repository.
	 */
	private void deleteBoxDocument(BoxConnection connection, String id) {
		DocumentInfo docInfo = null;
		BoxAPIConnection boxConnection = connection.getConnection();
		BoxFile file = new BoxFile(boxConnection, BoxUtil.getObjectIdentity(id));

		file.delete();

	}

	/**
	 * Logs every data item of the DDO with its name, type and value when the log level is 4. Data
	 * ids run from 1 to dataCount inclusive. A DKUsageError ends the dump quietly, and the closing
	 * separator line is logged whatever the level.
	 */
	private void dumpDdo(DKDDO ddoItem) {
		String methodName = "dumpDdo"; //$NON-NLS-1$

		// only dump at debug log level
		if (ddoItem != null && Logger.getLogLevel() == 4) {
			try {
				TaskLogger.fine(CLASS_NAME, methodName, "--------------------------------------------------------"); //$NON-NLS-1$
				TaskLogger.fine(CLASS_NAME, methodName, "ddoItem pid:   " + ddoItem.getPidObject().pidString()); //$NON-NLS-1$
				TaskLogger.fine(CLASS_NAME, methodName, "Number of Attributes / Data Items: " + ddoItem.dataCount()); //$NON-NLS-1$

				for (short dataid = 1; dataid <= ddoItem.dataCount(); dataid++) {
					String name = ddoItem.getDataName(dataid);
					Object value = ddoItem.getData(dataid);

					Short type = (Short) ddoItem.getDataPropertyByName(dataid, "type");

					try {
						TaskLogger.fine(CLASS_NAME, methodName, "retrieve ACL property from ddo");
					} catch (Exception e) {
					}

					String typeDescription = "To Be Determined...";
					// Turns the numeric type property into a readable label. A code that is not
					// listed, such as 2, prints as "Unknown (2)".
					switch (type.intValue()) {
					case 0:
						typeDescription = "Undefined";
						break;
					case 1:
						typeDescription = "String";
						break;
					case 3:
						typeDescription = "Short";
						break;
					case 4:
						typeDescription = "Long";
						break;
					case 5:
						typeDescription = "Float";
						break;
					case 6:
						typeDescription = "Decimal";
						break;
					case 7:
						typeDescription = "Date";
						break;
					case 8:
						typeDescription = "Time";
						break;
					case 9:
						typeDescription = "Timestamp";
						break;
					case 10:
						typeDescription = "Double";
						break;
					case 11:
						typeDescription = "Byte Array";
						break;
					case 48:
						typeDescription = "DDO";
						break;
					case 49:
						typeDescription = "XDO";
						break;
					case 50:
						typeDescription = "Data Object Base";
						break;
					case 1024:
						typeDescription = "Collection";
						break;
					case 1071:
						typeDescription = "DKLinkCollection";
						break;
					case 1072:
						typeDescription = "DDO Collection";
						break;
					case 1073:
						typeDescription = "XDO Colleciton";
						break;
					case 2048:
						typeDescription = "Array";
						break;

					default:
						typeDescription = "Unknown (" + type + ")";
						break;
					}

					if (value != null)
						TaskLogger.fine(CLASS_NAME, methodName,
								"Data Item '" + name + "' of type '" + typeDescription + "' with value: " + value); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

					else
						TaskLogger.fine(CLASS_NAME, methodName,
								"Data Item '" + name + "' of type '" + typeDescription + "' with value: " + "null"); //$NON-NLS-1$
				}
			} catch (DKUsageError e) {
			}
		}

		TaskLogger.fine(CLASS_NAME, methodName, "--------------------------------------------------------"); //$NON-NLS-1$
	}

	/**
	 * Classifications 1 and 2 are always valid. Classification 0 is valid unless contentType is
	 * "Document", ignoring case, since the log states that this classification cannot store
	 * content. Any other classification is invalid. For example, (0, "document") returns false and
	 * (2, anything) returns true.
	 */
	protected boolean validateItemType(String itemTypeDescription, short entityClassification, String contentType,
			String itemTypeName, String itemTypeId) {

		String methodName = "validateItemType";

		boolean isValid = true;
		if (entityClassification == 1) {
			TaskLogger.fine(CLASS_NAME, methodName, "item type classification is resource item");
		} else if (entityClassification == 2) {
			TaskLogger.fine(CLASS_NAME, methodName, "item type classification is doc model");
		} else if (entityClassification == 0) {
			TaskLogger.fine(CLASS_NAME, methodName, "item type classification is item (metadata only)");
			if (contentType.equalsIgnoreCase("Document")) {
				TaskLogger.fine(CLASS_NAME, methodName,
						"item type classification item (metadata only) does not support storing content");
				isValid = false;
			} else if (contentType.equalsIgnoreCase("Folder")) {
				TaskLogger.fine(CLASS_NAME, methodName, "adding a folder");
			} else {
				TaskLogger.fine(CLASS_NAME, methodName, "adding an item without content (metadata only)");
			}
		} else {
			TaskLogger.fine(CLASS_NAME, methodName, "item type classification not supported");
			isValid = false;
		}
		return isValid;
	}
}
