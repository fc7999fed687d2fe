/*
 * Answers the WOPI CheckFileInfo request by building a JSON object of file metadata, user
 * permissions and host capabilities, then writing it as the response body. executeAction picks a
 * branch by repository type: P8Specific for "p8" and CMSpecific for every other type. Each branch
 * fills in the name, size, version, owner, user identity and permission flags, plus a SHA-256 hash
 * when the content stream is available. executeAction then adds edit and view URLs built from the
 * request URL, along with fixed capability flags. A failure becomes an HTTP status plus an
 * X-WOPI-ServerError header, and the writer is flushed however the call ends.
 */
package com.ibm.ecm.actions.office;

import com.filenet.api.core.Connection;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.security.User;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.office.CMOfficeOnlineUtil;
import com.ibm.ecm.util.office.OfficeOnlineException;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8ContentUtil;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.mm.sdk.common.DKCommonPrivilege;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * OfficeOnlineCheckFileInfo action.
 * 
 * CheckFileInfo supplies metadata about a file to the WOPI client.
 */
public class OfficeOnlineCheckFileInfo extends OfficeOnlineAction {
	
	/**
	 * Loads the CM item by document id and reads its base content part for the name, size and
	 * hash. It maps the item's privileges to the write and rename flags, and relies on the
	 * inherited fileId and resources fields already describing this request.
	 */
	private JSONResponse CMSpecific(HttpServletRequest request, HttpServletResponse response)
			throws Exception  {
		
		CMConnection connection = this.getCMConnection(request, response, resources, fileId);
		DKDatastoreICM ds = CMOfficeOnlineUtil.setDatatStore(request, connection);
		JSONResponse jsonResponse = new JSONResponse();

		// All datastore calls below run while this object's monitor is held, so other code that
		// synchronizes on the same datastore cannot interleave with this retrieval.
		synchronized (ds) {
			
			DKDDO ddo = ds.createDDOFromPID(fileId.getDocumentId());
			DKRetrieveOptionsICM dkRetrieveOptions = CMOfficeOnlineUtil.createRetriveOptions(ds);
			ddo.retrieve(dkRetrieveOptions.dkNVPair());

			DKPidICM dkPidIcm = (DKPidICM) ddo.getPidObject();
			String versionNumber = dkPidIcm.getVersionNumber();
			DKDatastoreExtICM dsExt = (DKDatastoreExtICM) ds.getExtension("DATASTORE_EXTENSION");
			CMItem item = new CMItem(request, connection, ddo, null);
            CMObject part = item.getContent(item.getBaseContentPartNumber());
            String fileName = part.getOriginalFileName();
            long partSize = part.getSize();
			
			// The default is the part's own file name when the repository has no configuration
			// entry; only an explicit setting switches to the item name.
			boolean usePartFileName = true;
			RepositoryConfig repositoryConfig = Config.getRepositoryConfig("navigator", fileId.getRepositoryId());
			
            if (repositoryConfig != null) {
				usePartFileName = repositoryConfig.isUsePartFileName();
			}
            // When the part name is not wanted, the item name is cleaned by getValidFileName and
            // trimmed. A null or empty item name falls back to the fixed name cmDocument.
            if (!usePartFileName) {
            	String itemName = item.getName();
                if (itemName != null && !itemName.isEmpty()) {
                	fileName = Util.getValidFileName(itemName).trim();
                } else {
                	fileName = "cmDocument";
                }
            }
						
			jsonResponse.put("BreadcrumbDocName", item.getName());
			
			jsonResponse.put("UserCanPresent", true);
			
			jsonResponse.put("UserCanAttend", true);
			
			// This name comes from the datastore session, so it identifies the caller rather than
			// the creator reported as OwnerId.
			String userName = ds.getUserName();			
			jsonResponse.put("OwnerId", item.getCreateUserid());
			jsonResponse.put("BaseFileName", fileName);
			jsonResponse.put("Size", partSize);
			jsonResponse.put("Version", versionNumber);
			
			// the name of the user serves as both user id and user friendly name
			jsonResponse.put("UserId", userName);
			jsonResponse.put("UserFriendlyName", userName);
			
			// Hashing reads the whole part, so its cost grows with file size. The stream is closed
			// even if hashing throws, and the SHA256 key is left out when the part has no stream.
			InputStream stream  = part.getDataStream();
			
		    if (stream != null) {
		         byte[] sha256;
		         try {
		             sha256 = DigestUtils.sha256(stream);
		         } finally {
		             stream.close();
		         }
		         // A SHA-256 digest is always 32 bytes, which Base64 turns into a 44-character
		         // string ending in one padding character.
		         String encodedSha256 = Base64.encodeBase64String(sha256);
		         jsonResponse.put("SHA256", encodedSha256);
		     }

			DKCommonPrivilege commonPrivilege = dsExt.getCommonItemPrivilege(ddo);
			// UserCanWrite needs both of these checks to pass; rename depends on a single separate
			// check.
			boolean privViewDoc = CMBaseUtil.checkAuthorization(commonPrivilege, 1);
			boolean privUpdatePart = CMBaseUtil.checkAuthorization(commonPrivilege, 84);
			jsonResponse.put("UserCanWrite", privViewDoc && privUpdatePart);

			jsonResponse.put("UserCanRename", CMBaseUtil.checkAuthorization(commonPrivilege, 31));
		}
		return jsonResponse;
	}
	
	/**
	 * Builds the same metadata for a P8 document found through its version series. The name, owner
	 * and content details come from the document and its primary content, and the identity comes
	 * from the user the connection runs as.
	 */
	private JSONResponse P8Specific(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		P8Connection connection = getP8Connection(request, response, resources, fileId);
		Document document = P8Util.getDocumentByVersionSeries(request, connection, fileId.getDocumentId());

		String versionNumber = setVersionNumberHeader(response, document, 0L);

		// We will need the appropriate document to get the primary content,
		// the filename and the mimetype
		PluginDocumentContent documentContent = P8ContentUtil.retrieveContent(connection, document, 0);

		JSONResponse jsonResponse = new JSONResponse();
		jsonResponse.put("BreadcrumbDocName", document.get_Name());
		jsonResponse.put("UserCanPresent", true);
		jsonResponse.put("UserCanAttend", true);
        jsonResponse.put("BaseFileName", documentContent.getFileName());

		jsonResponse.put("OwnerId", document.get_Owner());

		jsonResponse.put("Size", documentContent.getContentSize());
		jsonResponse.put("Version", versionNumber);
		
		// Unlike the CM branch, the id and the display name here are separate values of the
		// fetched current user.
		User user = Factory.User.fetchCurrent(connection.getCEConnection(), null);
		jsonResponse.put("UserId", user.get_Id());
		jsonResponse.put("UserFriendlyName", user.get_DisplayName());
        
		boolean userCanWrite = false;
		// The access mask is tested bit by bit: the bit with value 4 sets UserCanWrite and the bit
		// with value 2 sets UserCanRename. For example, a mask of 6 sets both flags and a mask of
		// 4 sets only the first.
		int accessMask = document.getAccessAllowed();
		if ((accessMask & 4) > 0) {
			userCanWrite = true;
		}
		jsonResponse.put("UserCanWrite", userCanWrite);

		boolean userCanModify = false;
		if ((accessMask & 2) > 0) {
			userCanModify = true;
		}
		jsonResponse.put("UserCanRename", userCanModify);

	    // As in the CM branch, the whole content stream is consumed, it is closed in finally, and
	    // SHA256 is left out when there is no stream.
	    InputStream stream  = documentContent.getInputStream();	    
	    if (stream != null) {
	         byte[] sha256;
	         try {
	             sha256 = DigestUtils.sha256(stream);
	         } finally {
	             stream.close();
	         }
	         String encodedSha256 = Base64.encodeBase64String(sha256);
	         jsonResponse.put("SHA256", encodedSha256);
	     }

		return jsonResponse;
	}

	/**
	 * Exceptions from the branches, URL building and serialization are caught inside the try, so
	 * only a failure from getWriter can escape as IOException.
	 */
	@Override
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
    	Writer writer = response.getWriter();
    	
    	try {
    		JSONResponse jsonResponse;
    		
    		// The comparison is exact and case-sensitive, so any other spelling goes to
    		// CMSpecific. A null type throws and ends in the 500 branch.
    		if (fileId.getRepositoryType().compareTo("p8") == 0) {
    			jsonResponse = P8Specific(request, response);
    		} else {
    			jsonResponse = CMSpecific(request, response);
    		}
      
    		String url = request.getRequestURL().toString();
    		
    		// The host URLs are built from the part of the request URL before the WOPI endpoint path
    		String wopiIndex = isProxied() ? "/jaxrs/" : "/wopi/";
    		// Proxied requests arrive under /jaxrs/ instead of /wopi/. If the segment is absent,
    		// indexOf returns -1 and the append below throws, which the generic catch reports as a
    		// 500.
    		int wopiIndexCount = url.indexOf(wopiIndex);		
    		
    		StringBuilder hostEditUrlBuilder = new StringBuilder();
    		
    		// For a request URL such as .../navigator/wopi/files/abc, the prefix kept here is
    		// .../navigator, followed by the launch page and the three id parameters.
    		hostEditUrlBuilder.append(url, 0, wopiIndexCount);
    		hostEditUrlBuilder.append("/launchaction.jsp?actionId=OfficeOnlineEditAction");
    		hostEditUrlBuilder.append("&desktopId=");
    		hostEditUrlBuilder.append(fileId.getDesktopId());
    		hostEditUrlBuilder.append("&repositoryId=");
    		hostEditUrlBuilder.append(fileId.getRepositoryId());
    		hostEditUrlBuilder.append("&documentIds=");
    		hostEditUrlBuilder.append(fileId.getDocumentId());
    		jsonResponse.put("HostEditUrl", hostEditUrlBuilder.toString());
    		
    		StringBuilder hostViewUrlBuilder = new StringBuilder();
    		
    		// Uses the same prefix and parameters as the edit URL and differs only in the action
    		// id, so a change to one builder should be mirrored in the other.
    		hostViewUrlBuilder.append(url, 0, wopiIndexCount);
    		hostViewUrlBuilder.append("/launchaction.jsp?actionId=OfficeOnlineViewAction");
    		hostViewUrlBuilder.append("&desktopId=");
    		hostViewUrlBuilder.append(fileId.getDesktopId());
    		hostViewUrlBuilder.append("&repositoryId=");
    		hostViewUrlBuilder.append(fileId.getRepositoryId());
    		hostViewUrlBuilder.append("&documentIds=");
    		hostViewUrlBuilder.append(fileId.getDocumentId());
    		jsonResponse.put("HostViewUrl", hostViewUrlBuilder.toString());
    		
			jsonResponse.put("SupportsLocks", true);
			jsonResponse.put("SupportsUpdate", true);
			jsonResponse.put("SupportsRename", true);
			jsonResponse.put("SupportsDeleteFile", true);
			jsonResponse.put("UserCanNotWriteRelative", true);
			jsonResponse.put("SupportsExtendedLockLength", true);
			
			jsonResponse.put("PostMessageOrigin", hostEditUrlBuilder.toString());
			jsonResponse.put("EditModePostMessage", true);
			jsonResponse.put("EditNotificationPostMessage", true);
			jsonResponse.put("FileSharingPostMessage", false);
			
    		// Nothing reaches the body until every key is set, so an earlier exception leaves the
    		// body empty and only the status and error header go out.
    		writer.write(jsonResponse.serialize());
    	} 
    	catch (OfficeOnlineException ooex)
        {
    		// An OfficeOnlineException carries its own HTTP status, which is sent unchanged; any
    		// other exception maps to 500.
    		response.setStatus(ooex.getStatusCode());
			response.setHeader("X-WOPI-ServerError", ooex.getLocalizedMessage());
			Logger.logError(this, "executeAction", request, ooex);
        }
    	catch (Exception ex) 
    	{
    		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    		response.setHeader("X-WOPI-ServerError", ex.getLocalizedMessage());
    		Logger.logError(this, "executeAction", request, ex);
    	}
        finally 
        {
            // Flushing in finally commits whatever status and headers were set, on success and on
            // failure alike.
            writer.flush();
        }
	}

	/**
	 * Returns the Content Engine connection behind the repository's P8 connection, or null when
	 * P8Util finds no P8 connection for it.
	 */
	protected Connection getConnection(HttpServletRequest request, String repositoryId) {
		Connection connection = null;
		P8Connection p8Connection = P8Util.getConnection(request, repositoryId);
		if (p8Connection != null) {
			connection = p8Connection.getCEConnection();
		}
		return connection;
	}
}
