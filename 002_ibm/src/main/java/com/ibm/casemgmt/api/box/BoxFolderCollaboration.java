/*
 * Creates and manages per-case collaboration folders in Box, using the one SDK connection passed
 * to the constructor. A case folder is placed under a fixed root folder, then a folder named
 * targetOSName_solutionName, then a folder named for today's date; any missing level is created on
 * demand. After creation, the case folder is tagged with the case id through an enterprise
 * metadata template. Other methods add, change, list and remove collaborators, delete every
 * solution folder of a target, and send review tasks on a placeholder document. Name lookups first
 * use Box search and fall back to listing a folder's direct children.
 */
package com.ibm.casemgmt.api.box;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxCollaboration;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxGroup;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxJSONResponse;
import com.box.sdk.BoxUser;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no mutable state beyond the two connection fields set once in the constructor, so every
 * method issues its own requests through the same connection.
 */
public final class BoxFolderCollaboration {

	/**
	 * Shared by all instances; debug and trace output only appears when the "com.ibm.casemgmt.api"
	 * category is enabled.
	 */
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

	/**
	 * Non-static inner class, so an instance needs an enclosing BoxFolderCollaboration. errorCode
	 * is 200 after a successful create or delete, BOX_DUPLICATE_ERROR when an existing folder was
	 * reused, or Box's HTTP response code when a delete failed. Only deleteTOSFolders sets
	 * parentFolderId.
	 */
	public class BoxFolderResult {
		String id;
		String name;
		String associatedCaseId;
		String parentFolderId;
		int errorCode;
	}

	/**
	 * Used for every SDK call and raw REST request here; the constructor guarantees it is
	 * non-null.
	 */
	private transient BoxAPIConnection boxAPIConnection = null;
	/**
	 * Only getICMRootFolder reads this, so it must be non-null before any create, delete or lookup
	 * that starts from the root folder.
	 */
	private transient BoxConnectionInfo connectionInfo;

	/**
	 * Rejects a null connection by throwing the exception that ApiBridge builds for the
	 * BOX_INVALID_CONNECTION_TOKEN_ERROR message key. A null bcInfo is accepted at this point.
	 */
	public BoxFolderCollaboration(BoxAPIConnection boxConnection, BoxConnectionInfo bcInfo) {
		if (boxConnection == null) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge()
					.createException("A0792E.BOX_INVALID_CONNECTION_TOKEN_ERROR");
		} else {
			boxAPIConnection = boxConnection;
		}
		connectionInfo = bcInfo;
	}

	/**
	 * Resolves or creates today's parent folder, then creates boxFolderName inside it. If Box
	 * reports a name conflict, the existing folder is reused through handleBoxFolderConflict. Any
	 * other Box error is logged and rethrown. parentFolderId stays null in the returned result.
	 */
	public BoxFolderResult createCollaboration(String targetOSName, String solutionName, String caseId,
			String boxFolderName) throws Exception {
		String collFolderId = null;
		BoxFolderResult folderRslt = new BoxFolderResult();
		// The solution and date folders may already be created here as a side effect, so they
		// remain even if the case folder creation below fails.
		BoxFolder parentFolder = getCaseParentFolder(targetOSName, solutionName);

		try {
			BoxFolder.Info collFolderInfo = parentFolder.createFolder(boxFolderName);
			collFolderId = collFolderInfo.getID();
			folderRslt.id = collFolderId;
			folderRslt.name = boxFolderName;
			folderRslt.associatedCaseId = caseId;
			folderRslt.errorCode = HTTP_SUCCESS;
		} catch (BoxAPIException boxEx) {
			// Only the duplicate-name response code is recovered from; the conflict result carries
			// errorCode BOX_DUPLICATE_ERROR instead of 200.
			if (boxEx.getResponseCode() == BoxConstants.BOX_DUPLICATE_ERROR) {
				CaseMgmtLogger.trace(logger, "Box folder creation fails due to name conflict, folder name:" +
						boxFolderName);
				// While normally box prevents creation of folders with the same name, it is Ok that the folder already
				// created, and we reassign the case if it is not already been assigned
				return handleBoxFolderConflict(parentFolder.getID(), boxFolderName, caseId, folderRslt);
			} else {
				CaseMgmtLogger.error(logger, "Box folder creation fails with box error, Err msg:" +
						boxEx.getMessage() + ", folder name:" + boxFolderName);
				throw boxEx;
			}
		}

		// Associate the case id as metadata with Box collaboration folder
		initializeCollaborationFolder(collFolderId, caseId);

		// Metadata tagging runs only after a fresh create. If it throws, the folder stays
		// untagged; a later call with the same name then takes the conflict path and tags it
		// there.
		return folderRslt;
	}

	/**
	 * Finds every folder under the root folder whose name starts with targetOSName plus "_", and
	 * deletes each one recursively. A failed delete is recorded with Box's response code and does
	 * not stop the loop, so the list has one entry per found folder. Errors from the search itself
	 * propagate.
	 */
	public List<BoxFolderResult> deleteTOSFolders(String targetOSName) throws Exception {
		List<BoxFolderResult> folderRsltList = new ArrayList<BoxFolderResult>();
		BoxFolder icmRootFolder = getICMRootFolder();
		// The trailing underscore matches the naming in generateSolutionFolderName and keeps
		// targets from matching each other: prefix "TOS1_" matches "TOS1_Claims" but not
		// "TOS10_Claims".
		String solutionFolderPrefix = targetOSName + "_";
		List<BoxFolder> solutionFolders = searchFolderPrefix(solutionFolderPrefix, icmRootFolder.getID());
		for (BoxFolder folder : solutionFolders) {
			BoxFolderResult folderRslt = new BoxFolderResult();
			folderRslt.id = folder.getID();
			// Each getInfo call fetches folder info from Box outside the try block, so a failure
			// here ends the whole method rather than being recorded per folder.
			folderRslt.name = folder.getInfo().getName();
			folderRslt.parentFolderId = icmRootFolder.getID();
			try {
				logger.debug("Deleting folder name:" +  folder.getInfo().getName() );
				// The true argument deletes the folder together with all its contents.
				folder.delete(true);
				folderRslt.errorCode = HTTP_SUCCESS;
				folderRsltList.add(folderRslt);
			} catch (BoxAPIException boxEx) {
				folderRslt.errorCode = boxEx.getResponseCode();
				folderRsltList.add(folderRslt);
				logger.error(boxEx.getLocalizedMessage(),boxEx);
			}
		}

		return folderRsltList;
	}

	/**
	 * Posts raw JSON to the collaborations endpoint rather than using the SDK helper, so the
	 * request can set can_view_path. Returns true when Box's response carries a collaboration id.
	 * Any exception, including a Box error response, is logged and rethrown.
	 */
	public boolean addCollaborator(String boxFolderId, String userId, String permission, boolean isGroup) throws Exception {
		String collabId = null;
		// The connection's base URL is expected to end with a slash, since path segments are
		// appended directly here and in the other request builders.
		StringBuilder strBuilder = new StringBuilder(boxAPIConnection.getBaseURL()).append("collaborations/");
		URL url = new URL(strBuilder.toString());

		try {
			BoxAPIRequest boxRequest = new BoxAPIRequest(boxAPIConnection, url, "POST");

			JSONObject item = new JSONObject();
			item.put("id", boxFolderId);
			item.put("type", "folder");

			JSONObject accby = new JSONObject();
			if (!isGroup)
				accby.put("type", "user");
			else
				accby.put("type", "group");

			// A value with "@" after its first character is sent as a login; anything else is sent
			// as an id. This holds for groups too.
			if (emailAddrID(userId))
				accby.put("login", userId);
			else
				accby.put("id", userId);

			// Maps the hyphenated permission names to Box's space-separated role names, for
			// example "previewer-uploader" becomes "previewer uploader".
			String permString = getBoxRoleAsJSONValue(permission);

			JSONObject jsonViewPathParam= new JSONObject();
			jsonViewPathParam.put("item", item);
			jsonViewPathParam.put("accessible_by", accby);
			jsonViewPathParam.put("role", permString);
			jsonViewPathParam.put("can_view_path", new Boolean(true));


			boxRequest.setBody(jsonViewPathParam.toString());
			BoxJSONResponse response = (BoxJSONResponse) boxRequest.send();
			JSONObject jsonViewPathReturned = OrderedJSONObject.parse(response.getJSON());
			// The cast assumes Box returns the collaboration id as a JSON string.
			collabId = (String) jsonViewPathReturned.get("id");

			logger.debug("Returned View Path:"+ jsonViewPathReturned.toString());

		} catch (Exception ex) {
			CaseMgmtLogger.error(logger,ex.getMessage());
			throw ex;
		}

		// The result reflects only whether the response contained an id; failures arrive as
		// exceptions instead.
		if (collabId != null)
			return true;
		else
			return false;
	}

	/**
	 * Walks the folder's collaborations and updates the role of the first one that matches userId,
	 * ignoring case. For users, an email-like userId is compared with the login and any other
	 * value with the user id; groups are always compared by id. Returns false when nothing
	 * matched.
	 */
	public boolean updateCollaborator(String boxFolderId, String userId, String permission)
	{
		boolean bIDIsEmailAddr = emailAddrID(userId);
		boolean foundUser = false;
		String boxId = null;
		BoxFolder folder = new BoxFolder(boxAPIConnection, boxFolderId);
		// Resolved once before the loop; a null or unrecognised permission yields VIEWER_UPLOADER.
		BoxCollaboration.Role boxRole = getPermission(permission);
		Collection<BoxCollaboration.Info> collaborators = folder.getCollaborations();
		Iterator<BoxCollaboration.Info> iter = collaborators.iterator();
		while (iter.hasNext())
		{
			BoxCollaboration.Info collaborator = iter.next();
			if (collaborator.getAccessibleBy() instanceof BoxUser.Info)
			{
				BoxUser.Info boxUser  = (BoxUser.Info) collaborator.getAccessibleBy();
				if (boxUser == null)
				{
					CaseMgmtLogger.trace(logger, "Found non-box user as collaborator in folder: " +
							folder.getInfo().getName());
					CaseMgmtLogger.trace(logger, "Collaborator status: " + collaborator.getStatus());
					continue;
				}

				if (bIDIsEmailAddr)
					boxId = boxUser.getLogin();
				else
					boxId = boxUser.getID();

				if (boxId.equalsIgnoreCase(userId))
				{
					// setRole only changes the local info object; updateInfo on the collaboration
					// resource is the call that sends the new role to Box.
					collaborator.setRole(boxRole);
					BoxCollaboration collaboration = collaborator.getResource();
					collaboration.updateInfo(collaborator);
					foundUser = true;
					break;
				}
			}
			else if (collaborator.getAccessibleBy() instanceof BoxGroup.Info)
			{
				BoxGroup.Info boxGroup = (BoxGroup.Info) collaborator.getAccessibleBy();
				if (boxGroup == null)
				{
					CaseMgmtLogger.trace(logger, "Found non-box group as collaborator in folder: " +
							folder.getInfo().getName());
					CaseMgmtLogger.trace(logger, "Collaborator status: " + collaborator.getStatus());
					continue;
				}

				boxId = boxGroup.getID();

				if (boxId.equalsIgnoreCase(userId))
				{
					collaborator.setRole(boxRole);
					BoxCollaboration collaboration = collaborator.getResource();
					collaboration.updateInfo(collaborator);
					foundUser = true;
					break;
				}
			}
		}

		return foundUser;
	}

	/**
	 * Returns a Collaborator wrapper for each collaboration whose accessibleBy is present and
	 * whose status is ACCEPTED. Pending or rejected invitations are dropped. The list keeps the
	 * order Box returned.
	 */
	public List<Collaborator> fetchCollaborators(String boxFolderId)
	{
		BoxFolder folder = new BoxFolder(boxAPIConnection, boxFolderId);
		Collection<BoxCollaboration.Info> collaborationsInfo = folder.getCollaborations();

		List<Collaborator> icmCollaborators = new ArrayList<Collaborator>();
		Iterator<BoxCollaboration.Info> iter = collaborationsInfo.iterator();
		BoxCollaboration.Info boxCollaborationInfo;

		while (iter.hasNext()) {

			boxCollaborationInfo = iter.next();

			if (boxCollaborationInfo.getAccessibleBy() == null)
			{
				// A collaborator can be non-IBM Box account person. When creating
				// an instance of the Collaborator wrapper below the app will fail.
				// Allow iteration to the next collaborator and flag a debug message.
				CaseMgmtLogger.trace(logger, "Found non-box account as collaborator in folder: " +
						folder.getInfo().getName());
				CaseMgmtLogger.trace(logger, "Collaborator status: " + boxCollaborationInfo.getStatus());
				continue;
			}

			// Skip and drop collaborators with status other than ACCEPTED.
			BoxCollaboration.Status collaborationStatus = boxCollaborationInfo.getStatus();
			// Comparing enum names gives the same outcome as comparing the constants themselves,
			// so any status other than ACCEPTED is skipped.
			if (collaborationStatus.name().equals(BoxCollaboration.Status.ACCEPTED.name()) == false)
			{
				continue;
			}

			Collaborator aCollaborator = Collaborator.createfromBoxCollaboration(boxCollaborationInfo);
			icmCollaborators.add(aCollaborator);
		}

		return icmCollaborators;
	}

	/**
	 * Deletes the first collaboration on the folder that matches userId, using the same user
	 * matching as updateCollaborator. Returns false when nothing matched. A group can only match
	 * when userId is not email-like.
	 */
	public boolean removeCollaborator(String boxFolderId, String userId)
	{
		boolean bIDIsEmailAddr = emailAddrID(userId);
		String boxId = null;
		boolean foundUser = false;

		BoxFolder folder = new BoxFolder(boxAPIConnection, boxFolderId);
		Collection<BoxCollaboration.Info> collaborationsInfo = folder.getCollaborations();
		Iterator<BoxCollaboration.Info> iter = collaborationsInfo.iterator();
		while (iter.hasNext())
		{
			BoxCollaboration.Info collaborationInfo = iter.next();
			if (collaborationInfo.getAccessibleBy() instanceof BoxUser.Info)
			{

				BoxUser.Info boxUser  = (BoxUser.Info) collaborationInfo.getAccessibleBy();
				if (boxUser == null)
				{
					CaseMgmtLogger.trace(logger, "Found non-box user as collaborator in folder: " +
							folder.getInfo().getName());
					CaseMgmtLogger.trace(logger, "Collaborator status: " + collaborationInfo.getStatus());
					continue;
				}

				if (bIDIsEmailAddr)
					boxId = boxUser.getLogin();
				else
					boxId = boxUser.getID();

				if (boxId.equalsIgnoreCase(userId))
				{
					// Deleting the collaboration resource removes only the access grant; the
					// folder and the user or group are untouched.
					collaborationInfo.getResource().delete();
					foundUser = true;
					break;
				}
			}
			else if (collaborationInfo.getAccessibleBy() instanceof BoxGroup.Info)
			{
				BoxGroup.Info boxGroup = (BoxGroup.Info) collaborationInfo.getAccessibleBy();
				if (boxGroup == null)
				{
					CaseMgmtLogger.trace(logger, "Found non-box group as collaborator in folder: " +
							folder.getInfo().getName());
					CaseMgmtLogger.trace(logger, "Collaborator status: " + collaborationInfo.getStatus());
					continue;
				}

				if (!bIDIsEmailAddr)
					boxId = boxGroup.getID();

				// groups have no login, so an e-mail id may leave boxId unset here
				if (boxId != null && boxId.equalsIgnoreCase(userId))
				{
					collaborationInfo.getResource().delete();
					foundUser = true;
					break;
				}
			}
		}

		return foundUser;
	}

	/**
	 * Reuses an item named docName directly inside the folder, or uploads an empty placeholder
	 * under that name. It then creates one review task on that item and assigns it to each listed
	 * collaborator who is currently a collaborator on the folder. The result has one entry per
	 * input, in input order. Collaborators who fail the check are returned with BOX_FAILURE_CODE;
	 * any error from an assignment propagates and stops the loop.
	 */
	public List<Collaborator> sendCollaborationRequest(String boxFolderId, List<Collaborator> collaborators, String requestMsg,
			String docName, String deadLine) throws Exception {
		String newDocId = null;
		List<Collaborator> result = new ArrayList<Collaborator>();

		try {
			newDocId = browseFolderContent(boxFolderId,docName);
			if (newDocId == null) {
				newDocId = uploadDoc(boxFolderId,docName);
			}
		} catch (Exception ex) {
			throw ex;
		}

		// A deadline of "None", in any case, creates the task without a due date.
		String taskId = createTask(newDocId, requestMsg, deadLine);

		Iterator<Collaborator> iter = collaborators.iterator();
		while (iter.hasNext()) {
			Collaborator collaborator = iter.next();
			// Each check fetches the folder's collaborations again, so a list of n collaborators
			// costs n extra requests.
			if (isValidCollaborator(boxFolderId,collaborator.getId())) {
				Collaborator col = assignTask(taskId,collaborator.getId());
				result.add( col );
			} else {
				// failed to assign Task to user
				collaborator.setStatusCode(BoxConstants.BOX_FAILURE_CODE);
				result.add( collaborator );
			}
		}

		return result;
	}

	/**
	 * Deletes an existing collaboration from Box.
	 *
	 * @param boxFolderId The id of the collaboration folder.
	 * @param caseId The id of the associated case.
	 */
	protected boolean deleteCollaboration(String boxFolderId, String caseId) {
		// TODO check to ensure caseId on the box object match
		BoxFolder boxFldr = new BoxFolder(boxAPIConnection, boxFolderId);
		// getInfo sits inside the try block, so a not-found response from either the lookup or the
		// delete returns true. Deleting an already removed folder therefore succeeds; other Box
		// errors are rethrown.
		try {
			logger.debug("Deleting folder name:" +  boxFldr.getInfo().getName() );
			boxFldr.delete(true);
			return true;
		} catch (BoxAPIException boxEx) {
			if (boxEx.getResponseCode() == BoxConstants.BOX_NOTFOUND_ERROR){
				return true;
			} else {
				throw boxEx;
			}
		}
	}

	/**
	 * Posts a task assignment for userId and builds a Collaborator from the id, login and name in
	 * the response's assigned_to object, with status 200. isGroup is always false in that object,
	 * whatever kind of id was passed.
	 */
	private Collaborator assignTask(String taskId, String userId) throws Exception {
		StringBuilder strBuilder = new StringBuilder(boxAPIConnection.getBaseURL()).append("task_assignments");
		URL url = new URL(strBuilder.toString());
		BoxAPIRequest boxRequest = new BoxAPIRequest(boxAPIConnection, url, "POST");

		JSONObject jsonTaskAssignParam= new JSONObject();
		JSONObject jsonTaskObj = new JSONObject();
		jsonTaskObj.put("id", taskId);
		jsonTaskObj.put("type", "task");
		JSONObject jsonUserObj = new JSONObject();
		jsonUserObj.put("id", userId);
		jsonTaskAssignParam.put("task", jsonTaskObj);
		jsonTaskAssignParam.put("assign_to", jsonUserObj);
		boxRequest.setBody(jsonTaskAssignParam.toString());

		BoxJSONResponse response = (BoxJSONResponse) boxRequest.send();
		JSONObject jsonTaskReturned = OrderedJSONObject.parse(response.getJSON());

		JSONObject taskAssignedObject = new JSONObject();
		JSONObject assignedToObj = (JSONObject) jsonTaskReturned.get("assigned_to");
		taskAssignedObject.put("id", (String) assignedToObj.get("id"));
		taskAssignedObject.put("emailId", (String) assignedToObj.get("login"));
		taskAssignedObject.put("name", (String) assignedToObj.get("name"));
		taskAssignedObject.put("isGroup", false);

		Collaborator collaborator = Collaborator.createfromJson(taskAssignedObject);
		collaborator.setStatusCode(HTTP_SUCCESS);
		return collaborator;
	}

	/**
	 * Points the result at the existing folder and keeps errorCode as BOX_DUPLICATE_ERROR in every
	 * branch. If the folder has no stored case id, caseId is written to it. If the stored id
	 * equals caseId ignoring case, the folder is simply reused. Otherwise associatedCaseId is set
	 * to the stored id, so the caller can see the folder belongs to another case.
	 */
	private BoxFolderResult handleBoxFolderConflict(String parentId, String boxFolderName,
			String caseId, BoxFolderResult folderRslt) throws Exception {
		String collFolderId = searchFolder(boxFolderName, parentId);
		logger.debug("Found already created box folder:" + boxFolderName);
		folderRslt.id = collFolderId;
		folderRslt.name = boxFolderName;
		folderRslt.errorCode = BoxConstants.BOX_DUPLICATE_ERROR;
		folderRslt.associatedCaseId = caseId;

		String existingCaseId = getFolderMetadata(collFolderId);
		if (existingCaseId == null) {
			logger.debug("Reassign Case if to existing box folder:" + boxFolderName);
			initializeCollaborationFolder(collFolderId, caseId);
		} else if (existingCaseId.equalsIgnoreCase(caseId)) {
			return folderRslt;
		} else {
			logger.debug("Unexpected Error");
			logger.debug("Found unmatched CaseId on existed box folder:" + existingCaseId + ", expected CaseId:" + caseId);
			folderRslt.associatedCaseId = existingCaseId;
		}

		return folderRslt;
	}

	/**
	 * Creates the folder's metadata instance on the fixed template with the single field
	 * CmAcmCaseIdentifier. The response body is ignored; a Box error surfaces as an exception from
	 * send.
	 */
	private void initializeCollaborationFolder(String collFolderId, String caseId) throws Exception {

		String boxTemplateId = getMetaDataTemplateId();

		String folderMetadataRequestStr = generateFolderMetadataRequest(collFolderId, boxTemplateId);
		URL url = new URL(folderMetadataRequestStr);
		BoxAPIRequest boxRequest = new BoxAPIRequest(boxAPIConnection, url, "POST");
		boxRequest.addHeader("Content-Type", "application/json");

		JSONObject jsonTemplateProps= new JSONObject();
		jsonTemplateProps.put("CmAcmCaseIdentifier", caseId);
		boxRequest.setBody(jsonTemplateProps.toString());
		boxRequest.send();
	}

	/**
	 * Builds the metadata path, for example base URL +
	 * "folders/123/metadata/enterprise/CmAcmBoxCollaborationTemplate" for folder 123. Reads and
	 * writes of the case id share this URL.
	 */
	private String generateFolderMetadataRequest(String folderId, String templateId) {
		StringBuilder strBuilder = new StringBuilder(boxAPIConnection.getBaseURL());
		strBuilder.append("folders");
		strBuilder.append("/").append(folderId);
		strBuilder.append("/").append("metadata");
		strBuilder.append("/").append("enterprise");
		strBuilder.append("/").append(templateId);
		return strBuilder.toString();
	}

	/**
	 * Reads the folder's instance of the same template and returns its CmAcmCaseIdentifier value,
	 * or null when that key is absent from the response.
	 */
	@SuppressWarnings("unchecked")
	private String getFolderMetadata(String folderId) throws Exception {
		String boxTemplateId = getMetaDataTemplateId();
		String folderMetadataRequestStr = generateFolderMetadataRequest(folderId, boxTemplateId);
		URL url = new URL(folderMetadataRequestStr);

		BoxAPIRequest boxRequest = new BoxAPIRequest(boxAPIConnection, url, "GET");
		BoxJSONResponse response = (BoxJSONResponse) boxRequest.send();
		JSONObject jsonTemplateReturned = OrderedJSONObject.parse(response.getJSON());
		String folderdata = (String)jsonTemplateReturned.get("CmAcmCaseIdentifier");
		return folderdata;
	}

	/**
	 * Uploads the classpath resource /empty.txt as content under docName, then sets the name again
	 * through an info update. The stream is closed in the finally block whether or not the upload
	 * succeeds.
	 */
	@SuppressWarnings("unchecked")
	private String uploadDoc(String folderId, String docName) throws Exception {

		String docId = null;
		BoxFolder folder = new BoxFolder(boxAPIConnection, folderId);
		InputStream fis = null;
		try {
			fis = this.getClass().getResourceAsStream("/empty.txt");

			BoxFile.Info docInfo = folder.uploadFile(fis, docName);
			docId = docInfo.getID();
			docInfo.setName(docName);
			BoxFile file = new BoxFile(this.boxAPIConnection, docId);
			file.updateInfo(docInfo);
		} finally {
			if (fis != null)
				fis.close();
		}

		return docId;
	}

	/**
	 * Creates a review task on the given file with the supplied message and returns the new task's
	 * id as a string. dueDate must be non-null because it is compared before use.
	 */
	@SuppressWarnings("unchecked")
	private String createTask(String docId, String message, String dueDate) throws Exception {
		String urlStr = boxAPIConnection.getBaseURL() + "tasks";
		URL url = new URL(urlStr);
		BoxAPIRequest boxRequest = new BoxAPIRequest(boxAPIConnection, url, "POST");

		JSONObject jsonTaskParam= new JSONObject();
		JSONObject jsonDoc = new JSONObject();
		jsonDoc.put("type", "file");
		jsonDoc.put("id", docId);
		jsonTaskParam.put("item", jsonDoc);
		jsonTaskParam.put("action", "review");
		jsonTaskParam.put("message", message);
		if (!dueDate.equalsIgnoreCase("None"))
			jsonTaskParam.put("due_at", dueDate);

		boxRequest.setBody(jsonTaskParam.toString());
		BoxJSONResponse response = (BoxJSONResponse) boxRequest.send();
		JSONObject jsonTaskReturned = OrderedJSONObject.parse(response.getJSON());
		return jsonTaskReturned.get("id").toString();
	}

	/**
	 * Converts a string value representing a permission into an instance of
	 * {@link BoxCollaboration.Role BoxCollaboration.Role}. The mappings are as follows:
	 *
	 * <pre>
	 * previewer          -> PREVIEWER
	 * uploader           -> UPLOADER
	 * viewer             -> VIEWER
	 * previewer-uploader -> PREVIEWER_UPLOADER
	 * viewer-uploader    -> VIEWER_UPLOADER
	 * null      -> VIEWER_UPLOADER (default)
	 * Any other -> VIEWER_UPLOADER (default)
	 * </pre>
	 *
	 * @param permStr A permission string.
	 *
	 * @return BoxCollaboration.Role The role that corresponds to the string supplied.
	 */
	private BoxCollaboration.Role getPermission(String permStr)
	{
		if (permStr == null)
			return (BoxCollaboration.Role.VIEWER_UPLOADER);
		else if (permStr.equalsIgnoreCase("previewer"))
			return (BoxCollaboration.Role.PREVIEWER);
		else if (permStr.equalsIgnoreCase("uploader"))
			return (BoxCollaboration.Role.UPLOADER);
		else if (permStr.equalsIgnoreCase("viewer"))
			return (BoxCollaboration.Role.VIEWER);
		else if (permStr.equalsIgnoreCase("previewer-uploader"))
			return (BoxCollaboration.Role.PREVIEWER_UPLOADER);
		else if (permStr.equalsIgnoreCase("viewer-uploader"))
			return (BoxCollaboration.Role.VIEWER_UPLOADER);
		else return (BoxCollaboration.Role.VIEWER_UPLOADER);
	}

	/**
	 * Matching is case-insensitive, so "Viewer-Uploader" yields "viewer uploader"; the accepted
	 * names mirror those in getPermission.
	 */
	public String getBoxRoleAsJSONValue(String permStr)
	{
		// Maps a permission string to the role value expected by the Box collaborations REST API;
		// unknown or missing permissions default to "viewer uploader".
		if (permStr == null)
			return ("viewer uploader");
		else if (permStr.equalsIgnoreCase("previewer"))
			return ("previewer");
		else if (permStr.equalsIgnoreCase("uploader"))
			return ("uploader");
		else if (permStr.equalsIgnoreCase("viewer"))
			return ("viewer");
		else if (permStr.equalsIgnoreCase("previewer-uploader"))
			return ("previewer uploader");
		else if (permStr.equalsIgnoreCase("viewer-uploader"))
			return ("viewer uploader");
		else return ("viewer uploader");
	}

	private boolean emailAddrID(String userId)
	{
		if (userId.indexOf("@") > 0)
			return true;
		else
			return false;
	}

	/**
	 * The same template key is used both to write and to read the case id, so changing it would
	 * hide ids stored under the old template.
	 */
	private String getMetaDataTemplateId() {
		return "CmAcmBoxCollaborationTemplate";
	}

	/**
	 * Reads the root folder id from connectionInfo on every call and wraps it in an SDK handle.
	 */
	private BoxFolder getICMRootFolder() {
		String rootFolderId = connectionInfo.getICMBoxRootFolderId();
		BoxFolder caseBoxFolder  = new BoxFolder(this.boxAPIConnection, rootFolderId);
		return caseBoxFolder;
	}

	/**
	 * Walks root, then the targetOSName_solutionName folder, then a date folder named by
	 * getTodayDateStr (eight digits: year, month, day). Each missing level is created, so two
	 * calls on the same day share one date folder.
	 */
	private BoxFolder getCaseParentFolder(String targetOSName, String solutionName) throws Exception {
		BoxFolder icmRootFolder =  getICMRootFolder();
		BoxFolder boxSolutionFolder =  getSolutionFolder(icmRootFolder, targetOSName, solutionName);
		String todayStr = getTodayDateStr();
		String parentFolderId = searchFolder(todayStr, boxSolutionFolder.getID());
		if (parentFolderId == null) {
			return createCaseDateFolder(boxSolutionFolder, todayStr);
		} else {
			return new BoxFolder(this.boxAPIConnection, parentFolderId);
		}
	}

	/**
	 * Renames through the SDK; Box errors such as a name conflict propagate as BoxAPIException.
	 */
	public void renameBoxFolder(String boxFid, String newName)
	{
		BoxFolder folder = new BoxFolder(boxAPIConnection, boxFid);
		folder.rename(newName);
	}

	/**
	 * getInfo fetches the folder's info from Box, so an unknown id surfaces as a BoxAPIException
	 * rather than a null name.
	 */
	public String getBoxFolderName(String boxFid)
	{
		String folderName = null;
		BoxFolder folder = new BoxFolder(boxAPIConnection, boxFid);
		if (folder != null)
		{
			BoxFolder.Info folderInfo = folder.getInfo();
			folderName =folderInfo.getName();
		}
		return folderName;
	}

	/**
	 * Looks up the targetOSName_solutionName folder directly under the root and creates it if the
	 * search finds none. Unlike createCaseDateFolder, a duplicate-name error during creation is
	 * not caught here and propagates.
	 */
	private BoxFolder getSolutionFolder(BoxFolder icmRootFolder, String targetOSName, String solutionName) throws Exception {
		BoxFolder boxSolFolder = null;
		String uniqueSolName = generateSolutionFolderName(targetOSName, solutionName);
		String solFolderId = searchFolder(uniqueSolName, icmRootFolder.getID());
		if (solFolderId == null) {
			// create solution folder
			BoxFolder.Info newFolderInfo = icmRootFolder.createFolder(uniqueSolName);
			boxSolFolder = new BoxFolder(this.boxAPIConnection, newFolderInfo.getID());
		} else {
			boxSolFolder = new BoxFolder(this.boxAPIConnection, solFolderId);
		}
		return boxSolFolder;
	}

	/**
	 * If another caller creates the same date folder between the search and this create, Box
	 * answers with the duplicate code. The folder is then found by a second search instead of
	 * failing.
	 */
	private BoxFolder createCaseDateFolder(BoxFolder solutionFolder, String dateStr) throws Exception {
		BoxFolder caseDateFolder = null;

		try {
			// create date folder
			BoxFolder.Info newFolderInfo = solutionFolder.createFolder(dateStr);
			caseDateFolder = new BoxFolder(this.boxAPIConnection, newFolderInfo.getID());
		} catch (BoxAPIException boxEx) {
			if (boxEx.getResponseCode() == BoxConstants.BOX_DUPLICATE_ERROR) {
				String folderId = searchFolder(dateStr, solutionFolder.getID());
				caseDateFolder = new BoxFolder(this.boxAPIConnection, folderId);
			} else {
				throw boxEx;
			}
		}

		return caseDateFolder;
	}

	/**
	 * Searches folders anywhere below parentFolderId and returns the id of the first entry whose
	 * name equals folderName ignoring case; search can return near matches, such as "Claims
	 * Archive" for "Claims". Only when total_count is zero does it fall back to browsing the
	 * direct children. If the search has hits but none match exactly, it returns null.
	 */
	private String searchFolder(String folderName, String parentFolderId) throws Exception {
		String fId = null;

		StringBuilder strBuilder = new StringBuilder(boxAPIConnection.getBaseURL()).append("search?");
		// Only the query value is URL-encoded; parentFolderId is appended as-is and is expected to
		// be a plain id.
		strBuilder.append("query=").append(folderName == null ? null : URLEncoder.encode(folderName, "UTF-8"));
		strBuilder.append("&type=folder");
		strBuilder.append("&scope=user_content");
		strBuilder.append("&ancestor_folder_ids="+parentFolderId);

		try {
			URL url = new URL(strBuilder.toString());
			BoxAPIRequest boxRequest = new BoxAPIRequest(boxAPIConnection, url, "GET");

			BoxJSONResponse response = (BoxJSONResponse) boxRequest.send();
			JSONObject jsonSearchReturned = OrderedJSONObject.parse(response.getJSON());
			// The JSON parser yields a Long for integer values, which the cast relies on.
			if (  (Long)jsonSearchReturned.get("total_count") > 0) {
				JSONArray entries = (JSONArray) jsonSearchReturned.get("entries");
				if (entries != null) {
					for (int i= 0; i < entries.size(); i++ ) {
						JSONObject fldr = (JSONObject) entries.get(i);
						String name = (String) fldr.get("name");
						if (name.equalsIgnoreCase(folderName)) {
							fId = (String)fldr.get("id");
							logger.debug("Found box folder:" + name);
							break;
						}
					}
				}
			} else {
				logger.debug("Box search cannot find folder:" + folderName);
				logger.debug("Now need to browse for it.");
				fId = browseFolderContent(parentFolderId,folderName);
			}
		} catch (Exception ex) {
			throw ex;
		}
		return fId;
	}

	/**
	 * Runs the same search as searchFolder but keeps every entry whose name starts with the
	 * prefix, case-sensitively, at any depth below the parent. There is no browse fallback, so no
	 * hits gives an empty list.
	 */
	private List<BoxFolder> searchFolderPrefix(String folderNamePrefix, String parentFolderId) throws Exception {
		List<BoxFolder> folders = new ArrayList<BoxFolder>();

		StringBuilder strBuilder = new StringBuilder(boxAPIConnection.getBaseURL()).append("search?");
		strBuilder.append("query=").append(folderNamePrefix == null ? null : URLEncoder.encode(folderNamePrefix, "UTF-8"));
		strBuilder.append("&type=folder");
		strBuilder.append("&scope=user_content");
		strBuilder.append("&ancestor_folder_ids="+parentFolderId);

		try {
			URL url = new URL(strBuilder.toString());

			BoxAPIRequest boxRequest = new BoxAPIRequest(boxAPIConnection, url, "GET");
			BoxJSONResponse response = (BoxJSONResponse) boxRequest.send();
			JSONObject jsonSearchReturned = OrderedJSONObject.parse(response.getJSON());

			if (  (Long)jsonSearchReturned.get("total_count") > 0) {
				JSONArray entries = (JSONArray) jsonSearchReturned.get("entries");
				if (entries != null) {
					for (int i= 0; i < entries.size(); i++ ) {
						JSONObject fldr = (JSONObject) entries.get(i);
						String name = (String) fldr.get("name");
						if (name.startsWith(folderNamePrefix)) {
							// The id is converted with toString before the cast, so a numeric id
							// in the response would still produce a string.
							String fId = (String)fldr.get("id").toString();
							folders.add(new BoxFolder(boxAPIConnection, fId));
							logger.debug("Found box folder:" + name);
						}
					}
				}
			} else {
				logger.debug("Box search cannot find folder with prefix:" + folderNamePrefix);
				 // Since prefix notation of search either fails or succeeds, return empty list
				// without continuation onto browse mode
			}
		} catch (Exception ex) {
			throw ex;
		}

		return folders;
	}

	/**
	 * Joins the two names with "_", for example "TOS1" and "Claims" give "TOS1_Claims".
	 * deleteTOSFolders relies on this prefix form.
	 */
	private String generateSolutionFolderName(String targetOSName, String solutionName) {
		StringBuilder strBuilder = new StringBuilder(targetOSName);
		strBuilder.append("_");
		strBuilder.append(solutionName);
		return strBuilder.toString();
	}

	/**
	 * Lists the folder's direct children, requesting only the BOX_MIN_FOLDER_PROPS fields, and
	 * returns the id of the first item whose name equals folderName ignoring case. Files and
	 * folders both match, so it serves both file and folder lookups. Returns null when folderName
	 * is null or nothing matches.
	 */
	private String browseFolderContent(String fId, String folderName) {
		BoxFolder aFolder = new BoxFolder(this.boxAPIConnection, fId);
		Iterable<BoxItem.Info> folderContent = aFolder.getChildren(BoxConstants.BOX_MIN_FOLDER_PROPS);
		Iterator<BoxItem.Info> iter = folderContent.iterator();
		while (iter.hasNext()) {
			BoxItem.Info infoObj = iter.next();
			if ((folderName!=null) && (infoObj.getName().equalsIgnoreCase(folderName))) {
				return infoObj.getID();
			}
		}
		return null;
	}

	/**
	 * Membership check by id only, ignoring case and collaboration status, so pending invitees
	 * count as valid here. Entries whose accessibleBy is neither a user nor a group fail both
	 * instanceof tests and are skipped.
	 */
	private boolean isValidCollaborator(String fId, String Id) {
		boolean foundValidCollaborator = false;
		BoxFolder aFolder = new BoxFolder(this.boxAPIConnection, fId);
		Collection<BoxCollaboration.Info> collaborators = aFolder.getCollaborations();
		Iterator<BoxCollaboration.Info> iter = collaborators.iterator();

		while (iter.hasNext())
		{
			BoxCollaboration.Info collaborator = iter.next();
			if ( collaborator.getAccessibleBy() instanceof BoxUser.Info) {
				BoxUser.Info info = (BoxUser.Info) collaborator.getAccessibleBy();
				if (info.getID().equalsIgnoreCase(Id)) {
					foundValidCollaborator = true;
					break;
				}
			} else if ( collaborator.getAccessibleBy() instanceof BoxGroup.Info) {
				BoxGroup.Info info = (BoxGroup.Info) collaborator.getAccessibleBy();
				if (info.getID().equalsIgnoreCase(Id)) {
					foundValidCollaborator = true;
					break;
				}
			}
		}
		return foundValidCollaborator;
	}


	/**
	 * Uses the JVM's default time zone and locale, so the date folder switches at local midnight.
	 * A new formatter is built on each call.
	 */
	private String getTodayDateStr(){
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMdd" );  // Set format of output string..
		Calendar c1 = Calendar.getInstance(); // Get calendar object.
		return ( sdf.format( c1.getTime() ) ) ;
	}

	/**
	 * Stored in errorCode and in Collaborator status codes to mark a successful Box call.
	 */
	private static final int HTTP_SUCCESS = 200;
}
