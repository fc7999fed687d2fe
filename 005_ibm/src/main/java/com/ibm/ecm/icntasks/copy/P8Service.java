/*
 * Copies Box files into FileNet P8 folders, either as new documents or as a new major version of
 * one existing document. addFromExternalRepository builds a mock request that carries the
 * destination object store and connection, resolves each target folder, and calls addFromBox with
 * the same document list for each folder when the source type is "box". The other source types
 * only log a message. The lastFolder field is shared state between the two methods, so a Box file
 * is deleted in move mode only after it has been copied into the final folder.
 */
package com.ibm.ecm.icntasks.copy;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxFile;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.util.Id;
import com.ibm.ecm.icntasks.util.MockHttpServletRequest;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;

import java.io.IOException;
import java.io.InputStream;

public class P8Service implements ExternalAddToFolderInterface {

	public static final String CLASS_NAME = "P8Service";

	P8Connection dstP8Connection = null;
	private MockHttpServletRequest request = null;
	private CopyToFolderParameters params = null;
	/**
	 * Set by addFromExternalRepository before each addFromBox call and read there to decide
	 * whether move mode may delete the Box source.
	 */
	private boolean lastFolder = true;



	P8Service(P8Connection dstP8Connection, CopyToFolderParameters params) {
		this.dstP8Connection = dstP8Connection;
		this.params = params;

	}

	@Override
	public void addFromExternalRepository(Object srcConnection, String[] folderIds, String[] documentIds, String sourceServerType, String criteria) throws CopyException {

		String methodName = "addFromExternalRepository";
		// The request is rebuilt on every call and is reused by the P8Util calls in addFromBox, so
		// addFromBox depends on this method running first.
		this.request = new MockHttpServletRequest();
		this.request.addParameter("objectStoreId", this.dstP8Connection.getObjectStore().get_Id().toString());
		this.request.setAttribute("p8_server", this.dstP8Connection);
		int remainingFolders = folderIds.length;
		for (String folderId : folderIds) {
			// Counts down from the folder count, so only the final iteration sets lastFolder to
			// true; with three folders the values are false, false, true.
			this.lastFolder = --remainingFolders == 0;

			TaskLogger.fine(CLASS_NAME, methodName, "fetching P8 folder");
			Folder folder = getFolder(folderId);
			if (sourceServerType != null && sourceServerType.equalsIgnoreCase("box")) {
				// Any nonzero error count aborts the remaining folders with a CopyException.
				if (addFromBox(srcConnection, documentIds, folder, criteria) > 0)
					throw new CopyException("copy failed", CopyException.COPY_ERROR);
			} else if ("cm".equalsIgnoreCase(sourceServerType)) {
				TaskLogger.fine(CLASS_NAME, methodName, "Not implemented for CM yet");
			} else if ("od".equalsIgnoreCase(sourceServerType)) {
				TaskLogger.fine(CLASS_NAME, methodName, "Not implemented for OD yet");
			} else if ("p8".equalsIgnoreCase(sourceServerType)) {
				TaskLogger.fine(CLASS_NAME, methodName, "coping items from P8 to P8");
			}

		}
	}

	public Folder getFolder(String docId) {
		// The folder id is taken as the text after the second comma, so "a,b,{id}" yields "{id}";
		// with no comma both indexOf calls return -1 and the whole string is used.
		int firstSeparator = docId.indexOf(",");
		int secondSeparator = docId.indexOf(",", firstSeparator + 1);
		String objectIdentity = docId.substring(secondSeparator + 1);
		Id id = new Id(objectIdentity);
		return (Factory.Folder.fetchInstance(this.dstP8Connection.getObjectStore(), id, null));
	}

	/**
	 * These three source types copy nothing here and report zero errors.
	 */
	@Override
	public int addFromP8(Object connection, String[] documentIds, Object folder, String sourceServerName) {
		return 0;
	}

	@Override
	public int addFromCM(Object connection, String[] documentIds, Object folder, String sourceServerName) {
		return 0;
	}

	@Override
	public int addFromOD(Object connection, String[] documentIds, Object folder, String sourceServerName) {
		return 0;
	}

	/**
	 * Returns the number of documents whose copy threw, and does not stop at the first failure, so
	 * one bad file does not block the others.
	 */
	@Override
	public int addFromBox(Object connection, String[] documentIds, Object p8Folder, String criteria) throws CopyException {
		String methodName = "addFromBox";

		TaskLogger.fine(CLASS_NAME, methodName, "Creating P8 document ");
		String updateVersionID = null;
		boolean updateVersion = false;
		// A non-empty version id switches every document in the loop to versioning that one
		// existing P8 document instead of creating new ones.
		if (this.params.getiDofItemVersionToUpdate() != null && this.params.getiDofItemVersionToUpdate().length() > 0) {
			updateVersionID = this.params.getiDofItemVersionToUpdate();
			updateVersion = true;

		}

		TaskLogger.fine(CLASS_NAME, methodName, "updateVersionID: " + updateVersionID);

		BoxAPIConnection boxConnection = ((BoxConnection) connection).getConnection();
		Folder folder = (Folder) p8Folder;
		Domain domain = this.dstP8Connection.getDomain();

		TaskLogger.fine(CLASS_NAME, methodName, "criteria = " + criteria);

		JSONArray criteriasJsonArray = null;
		// If parsing fails, the error is logged and criteriasJsonArray stays null when it is
		// passed to setProperties.
		try {
			criteriasJsonArray = JSONArray.parse(criteria);
		} catch (IOException e1) {
			TaskLogger.severe(CLASS_NAME, methodName, "Error parsing criteria json", e1);
		}

		// The class is resolved once by template name; its id is used for new documents and its
		// description is used for property setting.
		ClassDescription classDescription = Factory.ClassDescription.fetchInstance(this.dstP8Connection.getObjectStore(), this.params.getTemplate_name(), null);
		String classId = classDescription.get_Id().toString();
		int errorCount = 0;
		for (String documentId : documentIds) {
			Document doc = null;
			if (updateVersion) {
				doc = P8Util.getDocument(this.request, this.dstP8Connection, updateVersionID);
				// The reservation is the checked-out working copy, and it is null when the
				// document is not checked out.
				Document checkedOutDoc = (Document) doc.get_Reservation();
				if (checkedOutDoc == null) {
					TaskLogger.fine(CLASS_NAME, methodName, "document was not already checked");
					int access = doc.getAccessAllowed();
					// Checkout happens only when bit 4 of the allowed-access mask is set;
					// otherwise doc becomes null and a new document is created instead.
					if ((access & 4) == 4) {
						doc.checkout(ReservationType.OBJECT_STORE_DEFAULT, null, null, null);
						doc.save(RefreshMode.REFRESH);
						// After saving the checkout, the working copy is the object that gets the
						// new content and is checked in.
						doc = (Document) doc.get_Reservation();

					} else {
						TaskLogger.fine(CLASS_NAME, methodName, "no major version permissions");
						doc = null;
					}

				} else if (checkedOutDoc.get_ReservationType() == ReservationType.EXCLUSIVE) {
					String checkedOutByUser = checkedOutDoc.get_Creator();
					TaskLogger.fine(CLASS_NAME, methodName, "checked out by: " + checkedOutByUser);
					// An exclusive reservation is reused only when its creator equals the
					// destination user id; otherwise a new document is created.
					if (!checkedOutByUser.equals(this.params.getDestinationUserId())) {
						doc = null;
					} else {
						doc = checkedOutDoc;
					}
				} else {
					// A reservation that is not exclusive is reused as it is.
					doc = checkedOutDoc;
				}
			}
			if (doc == null) {
				TaskLogger.fine(CLASS_NAME, methodName, "create new document");
				// A new document of the template class gets a fresh generated Id.
				doc = Factory.Document.createInstance(this.dstP8Connection.getObjectStore(), classId, Id.createId());
			}

			BoxFile file = new BoxFile(boxConnection, BoxUtil.getObjectIdentity(documentId));
			// The content is fetched with a raw GET on the Box content URL, and the body stream is
			// handed to P8 below as the capture source.
			InputStream inputStream = new com.box.sdk.BoxAPIRequest(boxConnection, BoxFile.CONTENT_URL_TEMPLATE.build(boxConnection.getBaseURL(), file.getID()), "GET").send().getBody();

			try {
				BoxFile.Info info = file.getInfo("id","name","size","version_number","extension", "file_version");

				// Properties are applied from the criteria in checkin mode before the content is
				// set.
				P8Util.setProperties(this.request, doc, criteriasJsonArray, classDescription, P8Util.ModifyType.CHECKIN);

				TaskLogger.fine(CLASS_NAME, methodName, "box file size = " + info.getSize());
				TaskLogger.fine(CLASS_NAME, methodName, "box extension = " + info.getExtension());

				ContentTransfer ct = Factory.ContentTransfer.createInstance();
				ct.setCaptureSource(inputStream);

				String mimeType = MimeTypeUtil.getMimeType(info.getExtension());
				TaskLogger.fine(CLASS_NAME, methodName, "mimeType = " + mimeType);
				ct.set_ContentType(mimeType);
				ct.set_RetrievalName(info.getName());

				ContentElementList cel = Factory.ContentElement.createList();
				cel.add(ct);

				doc.set_ContentElements(cel);

				// The checkin is only marked on the object here; nothing is sent to the server
				// until updateBatch.
				doc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);

				// AUTO_UNIQUE lets P8 adjust the containment name when it clashes with an existing
				// entry in the folder.
				ReferentialContainmentRelationship rcr = folder.file(doc, AutoUniqueName.AUTO_UNIQUE, null, DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
				// The document and its folder relationship are saved in one batch, so the new
				// version and its filing are committed together.
				UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(domain, RefreshMode.REFRESH);
				ub.add(doc, null);
				ub.add(rcr, null);

				ub.updateBatch();

				// In move mode the Box file is deleted only after it is committed into the last
				// target folder, because earlier folders still need to read it.
				if (this.params.getMode() == CopyToFolder.MODE_MOVE && this.lastFolder) {
	
					file.delete();
				}

			} catch (Exception e) {
				errorCount++;
				TaskLogger.severe(CLASS_NAME, methodName, "copy failed", e);

			} finally {
				// The stream is closed whether the copy succeeded or failed, and errors while
				// closing are ignored.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}
		}

		return errorCount;

	}

}
