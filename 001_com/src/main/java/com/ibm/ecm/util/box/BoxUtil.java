package com.ibm.ecm.util.box;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxAPIResponse;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFileVersion;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxTrash;
import com.box.sdk.BoxWebLink;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.ibm.ecm.actions.box.BoxLogonAction;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DocumentInfo;
import com.ibm.ecm.util.OAuthToken;
import com.ibm.ecm.util.RepositoryDocumentCopyUtil;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A collection of utility methods for Box repository connections.
 */
public class BoxUtil extends Util {

	/**
	 * This limit is shared by the scrub step and by the collision renaming.
	 */
	static public int BOX_MAXLEN_FILENAME_LENGTH = 255;

	/**
	 * Get a Box connection from the session.
	 * 
	 * @param request
	 *            the request object, used for the session and also for
	 *            logging
	 * @param repositoryId
	 *            the server name
	 * @return the connection instance, or null if not found or not logged in
	 */
	public static BoxConnection getConnection(HttpServletRequest request,
			String repositoryId)
	{
		final String THIS_METHOD = "getConnection";
		Logger.logEntry(BoxUtil.class, THIS_METHOD, request);
		Logger.logDebug(BoxUtil.class, THIS_METHOD, request, "serverName: "
				+ repositoryId);

		if (request == null || repositoryId == null) {
			Logger.logExit(BoxUtil.class, THIS_METHOD, request);
			return null;
		}

		// Passing false means a lookup never creates a session. With no session, the result is
		// null.
		HttpSession session = request.getSession(false);
		BoxConnection connection = null;

		if (session != null) {

			Logger.logDebug(BoxUtil.class, THIS_METHOD, request, "session ID: "
					+ session.getId());

			@SuppressWarnings("unchecked")
			Hashtable<String, BoxConnection> connections = (Hashtable<String, BoxConnection>) session
					.getAttribute("box_servers");
			if (connections != null)
			{
				connection = connections.get(repositoryId);
				// Server-token connections are checked on every lookup and may be replaced by a
				// newly logged-in connection.
				if (connection != null && connection.usesServerToken()) {
					connection = refreshServerTokenIfNeeded(request, connection);					
				}
			}
		}

		Logger.logDebug(BoxUtil.class, THIS_METHOD, request, "connection: "
				+ connection);

		Logger.logExit(BoxUtil.class, THIS_METHOD, request);
		return connection;
	}

	/**
	 * Get the file information for the passed in file
	 * 
	 * @param repositoryConfig
	 *            the repository configuration
	 * @param boxAPIConnection
	 *            the connection to use for the request
	 * @param boxFile
	 *            the file to get information for
	 * @return the information for the file
	 */
	public static BoxFile.Info getFileInfo(
			RepositoryConfig repositoryConfig,
			BoxAPIConnection boxAPIConnection, BoxFile boxFile)
	{
		// Only the fields in this list are requested, so other getters on the returned info may be
		// unset.
		return boxFile
				.getInfo(BoxPropertyConstants.BOX_FILE_INFO_PROPERTIES);
	}

	/**
	 * Get the file information for the passed in identifier
	 * 
	 * @param repositoryConfig
	 *            the repository configuration
	 * @param boxAPIConnection
	 *            the connection to use for the request
	 * @param fileId
	 *            the Box document identifier to get information for
	 * @return the information for the file
	 */
	public static BoxFile.Info getFileInfo(
			RepositoryConfig repositoryConfig,
			BoxAPIConnection boxAPIConnection, String fileId)
	{
		BoxFile boxFile = new BoxFile(boxAPIConnection, fileId);
		return getFileInfo(repositoryConfig, boxAPIConnection,
				boxFile);
	}

	/**
	 * Get the folder information for the passed in folder identifier
	 * 
	 * @param repositoryConfig
	 *            the repository configuration
	 * @param boxAPIConnection
	 *            the connection to use for the request
	 * @param folderId
	 *            the folder identifier, or "/" for the root folder
	 * @return the information for the folder
	 */
	public static BoxFolder.Info getFolderInfo(
			RepositoryConfig repositoryConfig,
			BoxAPIConnection boxAPIConnection, String folderId)
	{
		BoxFolder boxFolder = null;
		// "/" is accepted as an alias for the root folder, in addition to a numeric id.
		if (folderId.equals("/")) {
			boxFolder = BoxFolder.getRootFolder(boxAPIConnection);
		} else {
			boxFolder = new BoxFolder(boxAPIConnection, folderId);
		}
		return getFolderInfo(repositoryConfig, boxAPIConnection, boxFolder);
	}

	/**
	 * Get the folder information for the passed in folder
	 * 
	 * @param repositoryConfig
	 *            the repository configuration
	 * @param boxAPIConnection
	 *            the connection to use for the request
	 * @param boxFolder
	 *            the folder to get information for
	 * @return the information for the folder
	 */
	public static BoxFolder.Info getFolderInfo(
			RepositoryConfig repositoryConfig,
			BoxAPIConnection boxAPIConnection, BoxFolder boxFolder)
	{
		return boxFolder
				.getInfo(BoxPropertyConstants.BOX_FOLDER_INFO_PROPERTIES);
	}

	/**
	 * Get the folder path for the specified BoxItem data object
	 * 
	 * @param repositoryConfig
	 *            the repository configuration, used to get the name of the root
	 *            folder
	 * @param boxAPIConnection
	 *            the connection
	 * @param boxItemInfo
	 *            the data object
	 * @return the path
	 */
	public static String getFolderPath(RepositoryConfig repositoryConfig,
			BoxAPIConnection boxAPIConnection, BoxItem.Info boxItemInfo)
	{
		return getFolderPath(repositoryConfig, boxAPIConnection, boxItemInfo,
				" > ");
	}

	/**
	 * Get the folder path for the specified BoxItem data object
	 * 
	 * @param repositoryConfig
	 *            the repository configuration, used to get the name of the root
	 *            folder
	 * @param boxAPIConnection
	 *            the connection
	 * @param boxItemInfo
	 *            the data object
	 * @param separator
	 *            the separator
	 * @return the path
	 */
	public static String getFolderPath(RepositoryConfig repositoryConfig,
			BoxAPIConnection boxAPIConnection, BoxItem.Info boxItemInfo, String separator)
	{
		String path = "";

		if (boxItemInfo != null) {

			List<BoxFolder.Info> boxFolders = boxItemInfo.getPathCollection();
			if (boxFolders != null) {
				Iterator<BoxFolder.Info> folderIterator = boxFolders.iterator();
				boolean rootFolder = true;

				while (folderIterator.hasNext()) {

					BoxFolder.Info boxFolderInfo = folderIterator
							.next();

					// The first path entry is the root, and its name is replaced by the repository
					// name when a configuration is given. For example, [root, Projects, Docs] with
					// the name "Box" gives "Box > Projects > Docs". The item's own name is never
					// part of the path.
					if (rootFolder && repositoryConfig != null) {
						path += repositoryConfig.getName();
					} else {
						// Without a configuration, the root's own name starts the path with no
						// separator before it.
						if (!rootFolder) {
							path += separator;
						}
						path += boxFolderInfo.getName();
					}

					rootFolder = false;
				}
			}
		}

		return path;
	}

	/**
	 * Get the weblink information for the passed in identifier
	 * 
	 * @param repositoryConfig
	 *            the repository configuration
	 * @param boxAPIConnection
	 *            the connection to use for the request
	 * @param id
	 *            the identifier to get information for
	 * @return the information for the web link
	 */
	public static BoxWebLink.Info getWebLinkInfo(
			RepositoryConfig repositoryConfig,
			BoxAPIConnection boxAPIConnection, String id)
	{
		BoxWebLink boxWebLink = new BoxWebLink(boxAPIConnection, id);
		return getWebLinkInfo(repositoryConfig, boxAPIConnection, boxWebLink);
	}

	/**
	 * Get the weblink information for the passed in object
	 * 
	 * @param repositoryConfig
	 *            the repository configuration
	 * @param boxAPIConnection
	 *            the connection to use for the request
	 * @param boxWebLink
	 *            the weblink object
	 * @return the information for the web link
	 */
	public static BoxWebLink.Info getWebLinkInfo(
			RepositoryConfig repositoryConfig,
			BoxAPIConnection boxAPIConnection, BoxWebLink boxWebLink)
	{
		return boxWebLink
				.getInfo(BoxPropertyConstants.BOX_WEB_LINK_INFO_PROPERTIES);
	}

	/**
	 * Get the common item information for objects we retrieve from Box.
	 *
	 * @param repositoryConfig
	 *            the repository configuration
	 * @param boxAPIConnection
	 *            the connection instance
	 * @param id
	 *            the document identity.
	 * @param type
	 *            the document type.
	 *
	 */
	public static BoxItem.Info getItemInfo(
			RepositoryConfig repositoryConfig,
			BoxAPIConnection boxAPIConnection, String id, String type)
	{
		Object info = null;
		// An unrecognised type returns null rather than throwing.
		if (type.equals(BoxClass.folder.toString())) {
			info = getFolderInfo(repositoryConfig, boxAPIConnection, id);
		} else if (type.equals(BoxClass.file.toString())) {
			info = getFileInfo(repositoryConfig, boxAPIConnection, id);
		} else if (type.equals(BoxClass.web_link.toString())) {
			info = getWebLinkInfo(repositoryConfig, boxAPIConnection, id);
		}
		return (BoxItem.Info) info;
	}

	/**
	 * Get the metadata entries attached to a file.
	 *
	 * @param boxAPIConnection
	 *            the connection
	 * @param fileId
	 *            the file identifier
	 * @return the Metadata for the file
	 * @throws IOException
	 */
	public static JSONArray getFileMetadata(
			BoxAPIConnection boxAPIConnection, String fileId) throws IOException
	{

		StringBuffer urlString = new StringBuffer();
		// The base URL is expected to end with "/", because each path segment is appended without
		// a leading slash.
		urlString.append(boxAPIConnection.getBaseURL());
		urlString.append("files/").append(fileId);
		urlString.append("/metadata/");

		URL url = new URL(urlString.toString());

		BoxAPIRequest boxRequest = new BoxAPIRequest(boxAPIConnection, url,
				"GET");
		JSONObject jsonResults = getJsonBodyThenDisconnect(boxRequest, null);
		// The result is null when the response has no "entries" member, including an empty body.
		JSONArray results = (JSONArray) jsonResults.get("entries");

		return results;
	}

	public static JSONObject setFileMetadata(
			BoxAPIConnection boxAPIConnection, String fileId,
			String metadataTemplate, JSONArray metadataArray)
			throws IOException
	{
		StringBuffer urlString = new StringBuffer();
		urlString.append(boxAPIConnection.getBaseURL());
		urlString.append("files/").append(fileId);
		urlString.append("/metadata/enterprise/");
		urlString.append(metadataTemplate);

		URL url = new URL(urlString.toString());
		BoxAPIRequest boxRequest = new BoxAPIRequest(boxAPIConnection, url,
				"PUT");
		// This content type marks the body as a JSON Patch document, so metadataArray must be a
		// list of patch operations. The template is placed under the enterprise scope.
		boxRequest.addHeader("Content-Type", "application/json-patch+json");
		String body = metadataArray.toString();
		boxRequest.setBody(body);

		JSONObject jsonResults = getJsonBodyThenDisconnect(boxRequest, null);
		return jsonResults;
	}

	/**
	 * Get the versions for a file object.
	 * 
	 * @param repositoryConfig
	 *            the repository configuration
	 * @param boxAPIConnection
	 *            the connection instance
	 * @param fileId
	 *            the file identity.
	 *
	 */
	public static Collection<BoxFileVersion> getVersions(
			RepositoryConfig repositoryConfig,
			BoxAPIConnection boxAPIConnection, String fileId)
	{
		BoxFile boxFile = new BoxFile(boxAPIConnection, fileId);
		return boxFile.getVersions();
	}

	/**
	 * Delete a document version if not the current version.
	 * 
	 * @param boxAPIConnection
	 *            the connection instance
	 * @param id
	 *            the document identity.
	 * @param versionId
	 *            the document version identifier.
	 *
	 */
	public static void deleteItemVersion(
			BoxAPIConnection boxAPIConnection, String id, String versionId)
	{
		BoxFile boxFile = new BoxFile(boxAPIConnection, id);
		Collection<BoxFileVersion> versions = boxFile.getVersions();

		Iterator<BoxFileVersion> iterator = versions.iterator();
		// Only the first version with a matching id is deleted. An unmatched id deletes nothing
		// and raises no error.
		while (iterator.hasNext()) {
			BoxFileVersion boxFileVersion = iterator.next();

			if (boxFileVersion.getID().equals(versionId)) {
				boxFileVersion.delete();
				break;
			}
		}
	}

	/**
	 * Gets the (expiring) embed link of a file, the URL that shows the file in Box's previewer.
	 */
	public static String getGetEmbedLink(BoxAPIConnection boxAPIConnection, String fileId) {
		return new BoxFile(boxAPIConnection, fileId).getPreviewLink().toString();
	}

	public static void getThumbnail(BoxAPIConnection boxAPIConnection,
			String fileId, OutputStream os) throws BoxAPIException, Exception
	{
		StringBuffer urlString = new StringBuffer();
		urlString.append(boxAPIConnection.getBaseURL());
		urlString.append("files/").append(fileId);
		urlString.append("/thumbnail.png");
		// Asks Box for a thumbnail at least 200 pixels wide.
		urlString.append("?min_width=200");

		URL url = new URL(urlString.toString());
		BoxAPIRequest boxRequest = new BoxAPIRequest(boxAPIConnection, url,
				"GET");

		BoxAPIResponse boxResponse = null;
		try {
			boxResponse = boxRequest.send();
			InputStream is = boxResponse.getBody();

			// The body is copied in 4096-byte chunks until end of stream.
			byte[] buffer = new byte[2048 * 2];
			int n = is.read(buffer);
			while (n != -1)
			{
				os.write(buffer, 0, n);
				n = is.read(buffer);
			}
		} finally {
			if (boxResponse != null) {
				boxResponse.disconnect();
			}
		}
		// The stream is flushed only after a complete copy. An exception skips the flush but still
		// disconnects.
		os.flush();
	}

	/**
	 * Lock a file
	 * 
	 * @param repositoryConfig
	 *            the repository configuration
	 * @param boxAPIConnection
	 *            the connection instance
	 * @param fileId
	 *            the document identity to lock.
	 * 
	 */
	public static BoxFile.Info lockFile(
			RepositoryConfig repositoryConfig,
			BoxAPIConnection boxAPIConnection, String fileId)
			throws BoxAPIException, Exception
	{
		StringBuffer urlString = new StringBuffer();
		urlString.append(boxAPIConnection.getBaseURL());
		urlString.append("files/").append(fileId);
		URL url = new URL(urlString.toString());
		BoxAPIRequest boxRequest = new BoxAPIRequest(boxAPIConnection, url,
				"PUT");

		JsonObject jsonBody = new JsonObject();
		JsonObject lockInfo = new JsonObject();
		lockInfo.add("type", "lock");
		// The lock does not block downloads of the file.
		lockInfo.add("is_download_prevented", false);
		jsonBody.add("lock", lockInfo);
		boxRequest.setBody(jsonBody.toString());

		sendRequestThenDisconnect(boxRequest, null);

		// Info is fetched again after the update so the returned data reflects the new lock state.
		return getFileInfo(repositoryConfig, boxAPIConnection, fileId);
	}

	/**
	 * Unlock a file
	 * 
	 * @param repositoryConfig
	 *            the repository configuration
	 * @param boxAPIConnection
	 *            the connection instance
	 * @param fileId
	 *            the document identity to unlock.
	 * 
	 */
	public static BoxFile.Info unlockFile(
			RepositoryConfig repositoryConfig,
			BoxAPIConnection boxAPIConnection, String fileId)
			throws BoxAPIException, Exception
	{
		StringBuffer urlString = new StringBuffer();
		urlString.append(boxAPIConnection.getBaseURL());
		urlString.append("files/").append(fileId);
		URL url = new URL(urlString.toString());
		BoxAPIRequest boxRequest = new BoxAPIRequest(boxAPIConnection, url,
				"PUT");

		// Setting lock to JSON null removes the lock.
		boxRequest.setBody("{\"lock\": null}");

		sendRequestThenDisconnect(boxRequest, null);

		return getFileInfo(repositoryConfig, boxAPIConnection, fileId);
	}

	/**
	 * Update the file object with the updated tags array.
	 * 
	 * @param repositoryConfig
	 *            the repository configuration
	 * @param boxAPIConnection
	 *            the connection instance
	 * @param fileId
	 *            the document identity to update.
	 * @param tags
	 *            the tags for the file.
	 * 
	 */
	public static BoxFile.Info updateFileTags(
			RepositoryConfig repositoryConfig,
			BoxAPIConnection boxAPIConnection, String fileId, List<String> tags)
			throws BoxAPIException, Exception
	{
		StringBuffer urlString = new StringBuffer();
		urlString.append(boxAPIConnection.getBaseURL());
		urlString.append("files/").append(fileId);
		URL url = new URL(urlString.toString());
		BoxAPIRequest boxRequest = new BoxAPIRequest(boxAPIConnection, url,
				"PUT");

		JsonObject body = new JsonObject();
		JsonArray tagArray = new JsonArray();

		Iterator<String> it = tags.iterator();
		while (it.hasNext()) {
			String tag = it.next();
			tagArray.add(tag);
		}
		
		// The full list is sent in one field, so the request carries the complete tag set. An
		// empty list sends an empty array.
		body.add(BoxPropertyConstants.BoxProperty.tags.toString(), tagArray);
		
		boxRequest.setBody(body.toString());

		sendRequestThenDisconnect(boxRequest, null);

		return getFileInfo(repositoryConfig, boxAPIConnection, fileId);
	}

	/**
	 * Update the folder object with the updated tags array.
	 * 
	 * @param repositoryConfig
	 *            the repository configuration
	 * @param boxAPIConnection
	 *            the connection instance
	 * @param folderId
	 *            the folder identity to update.
	 * @param tags
	 *            the tags for the folder.
	 * 
	 */
	public static BoxFolder.Info updateFolderTags(
			RepositoryConfig repositoryConfig,
			BoxAPIConnection boxAPIConnection, String folderId, List<String> tags)
			throws BoxAPIException, Exception
	{
		StringBuffer urlString = new StringBuffer();
		urlString.append(boxAPIConnection.getBaseURL());
		urlString.append("folders/").append(folderId);
		URL url = new URL(urlString.toString());
		BoxAPIRequest boxRequest = new BoxAPIRequest(boxAPIConnection, url,
				"PUT");

		JsonObject body = new JsonObject();
		JsonArray tagArray = new JsonArray();

		Iterator<String> it = tags.iterator();
		while (it.hasNext()) {
			String tag = it.next();
			tagArray.add(tag);
		}
		
		body.add(BoxPropertyConstants.BoxProperty.tags.toString(), tagArray);
		
		boxRequest.setBody(body.toString());

		sendRequestThenDisconnect(boxRequest, null);

		return getFolderInfo(repositoryConfig, boxAPIConnection, folderId);
	}

	/**
	 * Split the tag values which are comma separated into a string array.
	 * Remove duplicates.
	 * 
	 * @param textValue
	 *            the unsplit tag String
	 * @return the array of tag values.
	 */
	public static String[] getTagValues(String textValue) {
		String[] tagValues = null;
		if (textValue == null)
		{
			return null;
		}
		// split never returns null, so the check below never fires. For example, " a, b,,a " gives
		// "a" and "b": blanks are dropped, duplicates are removed and first-seen order is kept. An
		// empty string gives an empty array.
		tagValues = textValue.split(",");
		
		if (tagValues == null)
		{
			return null;
		}
		
		LinkedHashSet<String> values = new LinkedHashSet<String>(tagValues.length);
		for (int i = 0; i < tagValues.length; i++) {
			if (tagValues[i] != null)
			{
				String tagValue = tagValues[i].trim();
				if (!tagValue.isEmpty())
				{
					values.add(tagValue);
				}
			}

		}
		
		return values.toArray(new String[values.size()]);
	}

	/**
	 * Delete an item
	 * 
	 * @param boxAPIConnection
	 *            the connection instance
	 * @param id
	 *            the item identity to delete.
	 * @param type
	 *            the item type to delete.
	 * 
	 */
	public static void deleteItem(BoxAPIConnection boxAPIConnection, String id,
			String type)
	{
		if (type.equals(BoxClass.folder.toString())) {
			BoxFolder boxFolder = new BoxFolder(boxAPIConnection, id);
			// The folder delete is recursive, so its contents are removed along with it.
			boxFolder.delete(true);
		} else if (type.equals(BoxClass.file.toString())) {
			BoxFile boxFile = new BoxFile(boxAPIConnection, id);
			boxFile.delete();
		} else if (type.equals(BoxClass.web_link.toString())) {
			BoxWebLink boxWebLink = new BoxWebLink(boxAPIConnection, id);
			boxWebLink.delete();
		}

	}

	/**
	 * Create a document identity for a file version.
	 * 
	 * @param boxFileVersion
	 *            the Box file version
	 * 
	 */
	public static String getDocId(BoxFileVersion boxFileVersion) {

		// A version id is wrapped with type "file", the same type used for the file itself.
		return new BoxDocId("file", boxFileVersion.getID()).toString();
	}

	/**
	 * Create a document identity for an item.
	 * 
	 * @param boxItemInfo
	 *            the Box item info
	 * 
	 */
	public static String getDocId(BoxItem.Info boxItemInfo) {
		String type = "";

		if (boxItemInfo instanceof BoxFolder.Info) {
			type = "folder";
		} else if (boxItemInfo instanceof BoxWebLink.Info) {
			type = "web_link";
		} else {
			// Any info that is neither a folder nor a web link is treated as a file.
			type = "file";
		}
		return new BoxDocId(type, boxItemInfo.getID()).toString();
	}

	/**
	 * Create a document identity for an item.
	 * 
	 * @param type
	 *            the Box item type
	 * @param id
	 *            the Box item identifier
	 * 
	 */
	public static String getDocId(String type, String id) {

		return new BoxDocId(type, id).toString();
	}

	/**
	 * Get the object identity portion of a document identity.
	 * 
	 * @param id
	 *            the document identity.
	 * 
	 * @return the part after the first comma, or the whole identity if there
	 *         is no comma.
	 * 
	 */
	public static String getObjectIdentity(String id) {
		// Only the first comma splits. "file,123" gives "123", and "a,b,c" gives "b,c".
		int firstSeparator = id.indexOf(",");
		if (firstSeparator == -1) {
			return id;
		}
		String objectIdentity = id.substring(firstSeparator + 1);
		return objectIdentity;
	}

	/**
	 * Get the version identifier.
	 * 
	 * @param id
	 *            the document identity
	 */
	public static String getObjectVersion(String id) {
		return new BoxDocId(id).getVersionId();
	}

	/**
	 * @param id
	 *            the document identity
	 * 
	 * @return the document type.
	 */
	public static String getObjectType(String id) {
		return new BoxDocId(id).getType();
	}

	/**
	 * Utility to determine if an exception indicates connection failure, and if
	 * so to log an error message.
	 * 
	 * @param exc
	 *            the exception
	 * @param mediator
	 *            the mediator instance to write the error to
	 * @return true if connection failure
	 */
	public static boolean isConnectionLost(Exception exc,
			BaseMediator mediator)
	{
		boolean connectionLost = false;
		if (exc instanceof BoxAPIException) {
			BoxAPIException bae = (BoxAPIException) exc;
			// A lost connection is reported as HTTP 401 (Unauthorized)
			connectionLost = bae.getResponseCode() == HttpServletResponse.SC_UNAUTHORIZED;
			// A null mediator still lets the 401 be detected, but no error message is recorded.
			if (connectionLost && mediator != null) {
				mediator.addError("error.repository.connection.expired");
			}
		}
		return connectionLost;
	}

	/**
	 * Storing the new BoxConnection into the session, in case the previous one
	 * has expired and blown up. We need to update the previous connection to
	 * this new one.
	 *
	 * @param request
	 *            the request object, used for the session and also for logging
	 * @param connection
	 *            connection instance
	 * @param repositoryId
	 *            the repository id
	 */
	public static void storeNewConnection(HttpServletRequest request,
			BoxConnection connection, String repositoryId)
	{
		final String THIS_METHOD = "storeNewConnection";
		Logger.logEntry(BoxLogonAction.class, THIS_METHOD, request);

		// A session is created here if needed, so a connection can be stored on first logon.
		HttpSession session = request.getSession(true);
		@SuppressWarnings("unchecked")
		Hashtable<String, BoxConnection> connections = (Hashtable<String, BoxConnection>) session
				.getAttribute("box_servers");

		if (connections == null) {
			connections = new Hashtable<String, BoxConnection>();
		}
		Logger.logDebug(BoxLogonAction.class, THIS_METHOD, request,
				"repositoryId: " + repositoryId);
		connections.put(repositoryId, connection);

		// The table is bound again even when it already existed. This is required when the table
		// was created above.
		session.setAttribute("box_servers", connections);

		Logger.logExit(BoxLogonAction.class, THIS_METHOD, request);
	}

	/**
	 * Remove the connection from the session.
	 *
	 * @param request
	 *            the request object, used for the session and also for logging
	 * @param repositoryId
	 *            the repository id
	 */
	public static void removeConnection(HttpServletRequest request,
			String repositoryId)
	{
		final String THIS_METHOD = "removeConnection";
		Logger.logEntry(BoxLogonAction.class, THIS_METHOD, request);

		// Unlike the lookups, this creates a session if none exists. A missing table or key
		// removes nothing.
		HttpSession session = request.getSession(true);
		@SuppressWarnings("unchecked")
		Hashtable<String, BoxConnection> connections = (Hashtable<String, BoxConnection>) session
				.getAttribute("box_servers");

		if (connections != null) {
			Logger.logDebug(BoxLogonAction.class, THIS_METHOD, request,
					"repositoryId: " + repositoryId);
			connections.remove(repositoryId);
		}

		Logger.logExit(BoxLogonAction.class, THIS_METHOD, request);
	}

	/**
	 *
	 * Get a Box connection from the session.
	 *
	 * @param request
	 *            the request object, used for the session and also for logging
	 * @param repositoryId
	 *            the server name
	 *
	 * @return the connection instance, or null if not found or not logged in
	 */
	@SuppressWarnings("unchecked")
	public static BoxConnection getBoxConnection(HttpServletRequest request,
			String repositoryId)
	{
		final String THIS_METHOD = "getBoxConnection";

		HttpSession session = request.getSession(false);
		BoxConnection connection = null;
		Hashtable<String, BoxConnection> connections = null;
		if (session != null) {

			Logger.logDebug(BoxContentUtil.class, THIS_METHOD, request,
					"HttpSession ID is: " + session.getId());
			Logger.logDebug(BoxContentUtil.class, THIS_METHOD, request,
					"serverName: " + repositoryId);

			connections = (Hashtable<String, BoxConnection>) session
					.getAttribute("box_servers");
			// A null repository id returns null without touching the table, because Hashtable does
			// not accept null keys.
			if (connections != null && repositoryId != null)
			{
				connection = connections.get(repositoryId);

				Logger.logDebug(BoxContentUtil.class, THIS_METHOD, request,
						"found connection in session: " + repositoryId);

				// If using Box Server Tokens, check the token is still valid.
				if (connection != null && connection.usesServerToken()) {
					connection = refreshServerTokenIfNeeded(request,
							connection);
				}
			}
		}

		return connection;
	}

	/**
	 * Determine if a BoxConnection's OAuth access token expires within five
	 * minutes, and if so, create a new Box Server Token connection.
	 * 
	 * @param request
	 *            request object
	 * @param connection
	 *            BoxConnection instance
	 * @return BoxConnection instance with fresh OAuth token
	 */
	private static BoxConnection refreshServerTokenIfNeeded(
			HttpServletRequest request, BoxConnection connection)
	{
		final String THIS_METHOD = "refreshServerTokenIfNeeded";
		// This overload of getSession creates a session if none exists. Both callers reach this
		// point only after finding an existing session.
		Logger.logEntry(BoxUtil.class, THIS_METHOD, request.getSession());

		// 5 × 60 × 1000 = 300000 milliseconds.
		final long MILISECONDS_IN_FIVE_MINUTES = 300000;

		OAuthToken oAuthToken = connection.getOAuthToken();
		long expiresIn = oAuthToken.getExpiresInMillis();
		boolean underFiveMinutes = (expiresIn < MILISECONDS_IN_FIVE_MINUTES);
		if (underFiveMinutes)
		{
			// create a new Box Server Token connection and replace the previous
			// one in the session.
			String repositoryId = connection.getRepositoryId();
			RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).
					getRepositoryConfigUsingIdOrServerName(request, repositoryId);
			Logger.LoggingContext loggingContext = Logger.getLoggingContext(request);

			// If re-authentication fails, the error is only logged and the old connection is
			// returned unchanged.
			try
			{
				connection =  getBoxServerTokenConnection(repositoryConfig, loggingContext);
				// The refreshed connection replaces the old entry, so later lookups in the same
				// session get the new token.
				storeNewConnection(request, connection, repositoryId);
			}
			catch (Exception e)
			{
				Logger.logError(BoxUtil.class, THIS_METHOD, request, e);
			}
		}
		Logger.logExit(BoxUtil.class, THIS_METHOD, request.getSession());
		return connection;
	}

	public static void deleteShare(HttpServletRequest request, BoxAPIConnection boxAPIConnection,
			RepositoryConfig repositoryConfig, String boxFileId) throws MalformedURLException
	{
		final String THIS_METHOD = "deleteShare";
		Logger.logEntry(BoxUtil.class, THIS_METHOD, request);

		BoxItem.Info sharedFileInfo = null;
		try
		{
			sharedFileInfo = getFileInfo(repositoryConfig, boxAPIConnection, boxFileId);
		}
		catch (BoxAPIException be)
		{
			// Consume the error if it was a 404 - Not Found. If the file is
			// not found, there is nothing to unshare.
			if (be.getResponseCode() != HttpServletResponse.SC_NOT_FOUND)
			{
				// Any status other than 404 propagates, and nothing is unshared.
				throw be;
			}
		}

		if (sharedFileInfo != null)
		{
			BoxFile sharedFile = (BoxFile) sharedFileInfo.getResource();
			deleteShare(request, boxAPIConnection, sharedFile);
		}

		Logger.logExit(BoxUtil.class, THIS_METHOD, request);
	}

	public static void deleteShare(HttpServletRequest request, BoxAPIConnection boxAPIConnection,
			BoxFile sharedFile) throws MalformedURLException
	{
		final String THIS_METHOD = "deleteShare";
		Logger.logEntry(BoxUtil.class, THIS_METHOD, request);

		/*
		 * If this file is in the "IBM Content Navigator Shares" folder, delete
		 * the file (and any emptied parent folders) which deletes the link
		 * as well. Otherwise just remove the shared link for the file, which
		 * does not delete the file from Box.
		 */ 
		Date startWalkFolders = new Date();
		BoxFolder.Info parentFolderInfo = sharedFile.getInfo().getParent();
		BoxFolder parentFolder = parentFolderInfo.getResource();
		// A second request fetches path_collection, which lists the folders above the parent from
		// the root down. It does not include the parent folder itself.
		parentFolderInfo = parentFolder.getInfo("path_collection");

		boolean inShareFolder = false;
		List<BoxFolder.Info> folderPath = parentFolderInfo.getPathCollection();
		if (folderPath != null)
		{
			Iterator<BoxFolder.Info> it = folderPath.iterator();
			while (it.hasNext())
			{
				BoxFolder.Info info = it.next();
				// Only folders above the parent are matched by this exact name. Items outside such
				// a folder are only unshared further down, never deleted.
				if (info.getName().equals("IBM Content Navigator Shares"))
				{
					inShareFolder = true;
					break;
				}
			}
		}
		Logger.logPerf(BoxUtil.class, THIS_METHOD, request, startWalkFolders,
				"Completed walking up folder structure for shared document.");

		if (inShareFolder)
		{
			String fileId = sharedFile.getID();
			Date startDeleteFile = new Date();
			sharedFile.delete();
			Logger.logPerf(BoxUtil.class, THIS_METHOD, request, startDeleteFile,
					"Completed deleting shared document.");
			
			Date startGetTrash = new Date();
			BoxTrash trash = new BoxTrash(boxAPIConnection);
			Logger.logPerf(BoxUtil.class, THIS_METHOD, request, startGetTrash,
					"Completed getting trash.");

			// Need to actually also delete the file from the trash
			Date startDeleteTrash = new Date();
			// The file must be deleted before it can be purged, because only trashed items are in
			// the trash. Purging keeps the deleted copy out of the user's trash.
			trash.deleteFile(fileId);
			Logger.logPerf(BoxUtil.class, THIS_METHOD, request, startDeleteTrash,
					"Completed deleting shared file from trash.");
			
			// Determine if the parent folder should also be deleted because
			// it is empty, and then all folders above it that are also empty.
			Date startDeleteFolders = new Date();
			BoxFolder folder;
			Iterator<BoxItem.Info> iter = null;
			iter = parentFolder.getChildren().iterator();
			// Cleanup starts at the parent and moves up only while each folder is empty. The first
			// folder that still has children stops the walk.
			if (!iter.hasNext())
			{
				String folderId = parentFolder.getID();
				// The non-recursive delete means a folder is removed only if it is still empty
				// when the request arrives.
				parentFolder.delete(false);
				trash.deleteFolder(folderId);
				// The walk goes from the nearest ancestor upward and stops at index 1, so the root
				// at index 0 is never deleted. For a path [root, S, A] and parent P, the walk
				// deletes P, then A, then S, provided each is empty.
				for (int i = folderPath.size() - 1; i > 0; i--)
				{
					// Skip deleting the root folder - so stop at 1, not 0.
					BoxFolder.Info folderInfo = folderPath.get(i);
					folder = folderInfo.getResource();
					iter = folder.getChildren().iterator();
					if (!iter.hasNext())
					{
						folderId = folder.getID();
						folder.delete(false);
						trash.deleteFolder(folderId);
					}
					else
					{
						break;
					}
				}
			}
			Logger.logPerf(BoxUtil.class, THIS_METHOD, request, startDeleteFolders,
					"Completed deleting parent folders of shared document.");
		}
		else
		{
			// Just unshare the link (file is not deleted).
			Date startDeleteShare = new Date();
			StringBuilder urlBuilder = new StringBuilder(boxAPIConnection.getBaseURL());
			urlBuilder.append("files/").append(sharedFile.getID());

			URL url = new URL(urlBuilder.toString());
			JsonObject jsonSharedLink = new JsonObject();
			String value = null;
			// The variable is typed String so the String overload of add is chosen, which writes a
			// JSON null. The body becomes {"shared_link":null}, and that removes the link without
			// touching the file.
			jsonSharedLink.add("shared_link", value);

			BoxAPIRequest boxRequest = new BoxAPIRequest(boxAPIConnection, url, "PUT");
			boxRequest.setBody(jsonSharedLink.toString());
			System.out.println(jsonSharedLink.toString());

			sendRequestThenDisconnect(boxRequest, request);

			Logger.logPerf(BoxUtil.class, THIS_METHOD, request, startDeleteShare,
					"Completed deleting share.");
		}

		Logger.logExit(BoxUtil.class, THIS_METHOD, request);
	}


	/**
	 * Make sure that the document name passed will not result in a collision
	 * with the Box system.
	 * 
	 * @param request
	 *            request object
	 * @param connection
	 *            repository connection
	 * @param documentName
	 *            document name
	 * @param docInfo
	 *            information about the document
	 * @param parentFolder
	 *            parent folder to place the document into
	 * @return document name to use
	 * @throws MalformedURLException 
	 */
	public static String checkDocumentNameForUniqueness(HttpServletRequest request, BoxConnection connection, 
			String documentName, DocumentInfo docInfo, BoxFolder parentFolder) throws MalformedURLException
	{
		boolean goodName = false;
		// The OPTIONS preflight is repeated until Box accepts the name. Each 409 renames with the
		// next counter, so "a.pdf" is tried as "a (2).pdf", then "a (3).pdf", and so on. Any other
		// error status propagates to the caller.
		while (!goodName)
		{
			// set up to call preflight for file upload by name
			StringBuffer urlString = new StringBuffer();
			urlString.append(connection.getConnection().getBaseURL());
			urlString.append("files/content");
			URL url = new URL(urlString.toString());
			BoxAPIRequest boxRequest = new BoxAPIRequest(connection.getConnection(), url, "OPTIONS");
			
			JsonObject parent = new JsonObject();
			parent.add("id", parentFolder.getID());				
			JsonObject preflightInfo = new JsonObject();				
			preflightInfo.add("name", documentName);
			preflightInfo.add("parent", parent);
			// The size is converted with doubleValue so the JSON library writes it as a number.
			preflightInfo.add("size", docInfo.getSize().doubleValue());					

			boxRequest.setBody(preflightInfo.toString());

			try
			{
				sendRequestThenDisconnect(boxRequest, request);
				goodName = true;
			}
			catch (BoxAPIException boxEx)
			{
				// 409 (Conflict) is the status Box uses for a name already taken in the parent
				// folder.
				if (boxEx.getResponseCode() == 409)
				{
					// Document name collision. Adjust the name and try again.
					goodName = false;
					documentName = adjustDocumentNameForCollision(request, documentName);
				}
				else
				{
					throw boxEx;
				}
			}
		}
		return documentName;
	}

	/**
	 * The response body is never read. The connection is released at once, and a failure to
	 * disconnect is only logged. Errors from send() still propagate. The request is used only for
	 * that warning, and several callers pass null.
	 */
	public static BoxAPIResponse sendRequestThenDisconnect(BoxAPIRequest boxRequest,
			HttpServletRequest request)
	{
		BoxAPIResponse boxResponse = boxRequest.send();
		try
		{
			boxResponse.disconnect();
		}
		catch (Exception e)
		{
			Logger.logWarning(BoxUtil.class, "sendRequestThenDisconnect", request,
					"Failed to disconnect the Box response which might have been disconnected already: "
							+ e.getMessage());
		}
		return boxResponse;
	}
	
	/**
	 * A response with no body yields an empty JSONObject rather than null. The disconnect runs
	 * even when parsing throws.
	 */
	public static JSONObject getJsonBodyThenDisconnect(BoxAPIRequest boxRequest,
			HttpServletRequest request) throws IOException
	{
		BoxAPIResponse boxResponse = boxRequest.send();
		JSONObject jsonResults = null;
		try
		{
			InputStream is = boxResponse.getBody();
			jsonResults = is == null ? new JSONObject() : JSONObject.parse(boxResponse.getBody());
		}
		finally
		{
			try
			{
				boxResponse.disconnect();
			}
			catch (Exception e)
			{
				Logger.logWarning(BoxUtil.class, "getJsonBodyThenDisconnect", request,
						"Failed to disconnect the Box response which might have been disconnected already: "
								+ e.getMessage());
			}
		}
		return jsonResults;
	}

	/**
	 * Check whether the document name is compatible with the Box Server, and if not,
	 * change to make it and return a good name.  If the name is valid but there
	 * is a name collision, return a name that will not result in collision.
	 * 
	 * Box Invalid Characters:
	 *    '\','/'
	 * 
	 * @param request
	 *            request object
	 * @param connection
	 *            repository connection
	 * @param docInfo
	 *            information about the object to be copied
	 * @param parentFolder
	 *            parent folder to place the document into
	 * @return document name to use
	 * @throws MalformedURLException 
	 */
	public static String checkDocumentName(HttpServletRequest request, BoxConnection connection, 
			DocumentInfo docInfo, BoxFolder parentFolder) throws MalformedURLException
	{
		// The name is scrubbed first, so the uniqueness preflight checks the final name that will
		// be used.
		String documentName = scrubDocumentName(request, docInfo);
		documentName = checkDocumentNameForUniqueness(request, connection, documentName, docInfo, parentFolder);
        return documentName;
	}

	/*
	 * Perform the following operations on the document name:
	 *  - Remove all invalid characters.
	 *  - Append the correct document extension when necessary.
	 *  - Verify that the document name string length is valid.
	 */
	public static String scrubDocumentName(HttpServletRequest request, DocumentInfo docInfo)
	{
		final String THIS_METHOD = "scrubDocumentName";

		String documentName = docInfo.getDocumentName();

    	// Characters that Box does not allow.
    	String invalidCharSet = "//\\";
		// The lookahead splits the string into single characters, so each listed character is
		// stripped on its own. The repeated "/" only causes a second, harmless replace.
		String[] invalidCharSetArray = invalidCharSet.split("(?!^)");
		for (String invalidChar : invalidCharSetArray)
		{
			documentName = documentName.replace(invalidChar, "");
		}
		
		// Ensure the document name ends with the extension name of the
		// document being copied into the folder.
		if (!documentName.toUpperCase().endsWith(docInfo.getExtension().toUpperCase()))
		{
			// Document name does not have extension.  Append the document extension to
			// the document name.
			StringBuilder documentNameBuilder = new StringBuilder(documentName);
			documentNameBuilder.append(docInfo.getExtension());
			documentName = documentNameBuilder.toString();
		}
		
		// Verify that the document name is not longer than the maximum allowed length.
    	if (documentName.length() > BOX_MAXLEN_FILENAME_LENGTH)
    	{
    		Logger.logDebug(RepositoryDocumentCopyUtil.class, THIS_METHOD, request,
    				"Trimming document name due to length: " + documentName);

    		// Too long. Trim the end length to allow room for the file extension.
    		String extension = "";
    		// Here the extension is kept only when the last dot is past index 0. A name that
    		// starts with its only dot is trimmed as a whole, with no extension preserved.
    		int dotIndex = documentName.lastIndexOf(".");
			if (dotIndex > 0)
			{
				extension = documentName.substring(dotIndex);
			}
			// The limit applies to the whole name, extension included.
			int allowableNameLength = BOX_MAXLEN_FILENAME_LENGTH - extension.length();
			// The name is cut only when at least two characters are left before the extension. For
			// example, a 300-character name ending in ".docx" keeps 250 characters plus ".docx",
			// 255 in total.
			if (allowableNameLength > 1)
			{
				StringBuilder nameBuilder = new StringBuilder();
				nameBuilder.append(documentName.substring(0, allowableNameLength)); // Content up to allowable length
        		nameBuilder.append(extension); // Include extension.
        		documentName = nameBuilder.toString();
        		Logger.logDebug(RepositoryDocumentCopyUtil.class, THIS_METHOD, request,
        				"Document name after trim for length: " + documentName);
			}
    	}

		return documentName;
	}


	/**
	 * Adjust the document name to avoid a collision in the destination folder,
	 * by appending (#) before the file extension.
	 */
	public static String adjustDocumentNameForCollision(HttpServletRequest request, String documentName)
	{
		final String THIS_METHOD = "adjustDocumentNameForCollision";
		Logger.logDebug(BoxUtil.class, THIS_METHOD, request,
				"Document name: " + documentName);

		String extension = "";
		String namePart = "";
		int dotIndex = documentName.lastIndexOf(".");
		// The extension is taken from the last dot, including at index 0. A name such as
		// ".profile" therefore has an empty name part, and the counter goes in front of the dot.
		if (dotIndex > -1)
		{
			extension = documentName.substring(dotIndex);
			namePart = documentName.substring(0, dotIndex);
		}
		else
		{
			Logger.logDebug(BoxUtil.class, THIS_METHOD, request, "Extension not found.");
			namePart = documentName;
		}

		Integer digit = 1;
		int firstParen = namePart.lastIndexOf(" (");
		int lastParen = namePart.lastIndexOf(")");
		// Look for at least one character to represent as digit within last paren.
		boolean foundDigit = false;
		String docNameWork = namePart;
		// A trailing counter is recognised only when the name part ends in ")" and contains " ("
		// at index 2 or later. For example, "Report (2).pdf" gives the name part "Report (2)",
		// with " (" at 6 and ")" at 9, so the text between them is "2". The digit becomes 3 and
		// the result is "Report (3).pdf". With "a (3)", " (" is at index 1, so the counter is not
		// recognised and the name becomes "a (3) (2)".
		if ((lastParen == (namePart.length() - 1)) && (firstParen > 1))
		{
			docNameWork = namePart.substring(0, firstParen);
			String digitString = namePart.substring(firstParen + 2, lastParen);
			try
			{
				// Non-numeric, empty or overflowing text between the parentheses, such as "()",
				// "(x)" or "(99999999999)", makes parseInt throw. The digit then stays 1 and
				// foundDigit stays false, so the whole name part is kept and " (2)" is appended
				// after it.
				digit = Integer.parseInt(digitString);
				Logger.logDebug(BoxUtil.class, THIS_METHOD, request,
						"Found digit in file name.");
				foundDigit = true;
			}
			catch (Exception ex)
			{
				; // do nothing - just keep digit = 1.
			}
		}

		// Increment digit.
		digit++;

		StringBuilder newDigitString = new StringBuilder();
		newDigitString.append(" (");
		newDigitString.append(digit.toString());
		newDigitString.append(")");

		// Before appending the new digit check that the document
		// name length is still within the max length for the repository.
		StringBuilder docNameBuilder = new StringBuilder();
		if (foundDigit)
		{
			docNameBuilder.append(docNameWork);
		}
		else
		{
			docNameBuilder.append(namePart);
		}
		// Trim the portion of the document without the digit to ensure that
		// the entire document name will still fit within the max valid length.
		int nameLength = (docNameBuilder.length() + newDigitString.length() + extension.length());
		// The shortened name must leave room for the counter and the extension. For example, with
		// " (2)" (4 characters) and ".pdf" (4 characters), the name part is cut to 255 - 8 = 247
		// characters, so the result is exactly 255.
		if (nameLength > BOX_MAXLEN_FILENAME_LENGTH)
		{
			Logger.logDebug(RepositoryDocumentCopyUtil.class, THIS_METHOD, request,
					"Trimming document name.");
			int validDocumentNameLength = BOX_MAXLEN_FILENAME_LENGTH 
					- (newDigitString.length() + extension.length());
			docNameBuilder.setLength(validDocumentNameLength);
			Logger.logDebug(RepositoryDocumentCopyUtil.class, THIS_METHOD, request,
					"Document name after trim: " + docNameBuilder.toString());
		}
		
		docNameBuilder.append(newDigitString);
		docNameBuilder.append(extension);
		String newDocumentName = docNameBuilder.toString();

		Logger.logDebug(RepositoryDocumentCopyUtil.class, THIS_METHOD, request,
				"New document name: " + newDocumentName);
		return newDocumentName;
	}

	/**
	 * Get a Box connection using Box Server Token authentication.
	 * 
	 * @param repositoryConfig
	 *            repository configuration
	 * @param loggingContext
	 *            context for logging
	 * @return connection instance, or null if Box Server Token is not enabled
	 * @throws Exception
	 *             if an error occurs during authentication
	 */
	public static BoxConnection getBoxServerTokenConnection(
			RepositoryConfig repositoryConfig,
			Logger.LoggingContext loggingContext) throws Exception
	{
		final String THIS_METHOD = "getBoxServerTokenConnection";
		Logger.logEntry(BoxUtil.class, THIS_METHOD, loggingContext);
		BoxConnection connection = null;

		if (repositoryConfig.isBoxServerTokenEnabled()) {

			BoxServerToken boxServerToken = new BoxServerToken(repositoryConfig, loggingContext);
			connection = boxServerToken.login();
		}
		Logger.logExit(BoxUtil.class, THIS_METHOD, loggingContext);
		return connection;
	}
}
