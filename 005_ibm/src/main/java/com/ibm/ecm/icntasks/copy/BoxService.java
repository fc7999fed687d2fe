/*
 * Copies and shares documents from "p8" and "cm" source repositories into Box through the Box SDK
 * and raw Box API requests. Sharing starts at shareFromExternalRepository, which builds a mock
 * request, loads the desktop configuration and the Box connection, and hands off to shareItem.
 * shareItem fetches the content, uploads it or checks in a new version, creates a shared link,
 * records the sharing status on the source item and emails recipients. Copying starts at
 * addFromExternalRepository, which resolves each Box folder and calls addFromP8 or addFromCM,
 * naming uploads from a criteria JSON array. The request field is replaced by each entry method
 * and read by the helpers, so an entry method must run before them. Upload names go through
 * scrubDocumentName and an OPTIONS preflight loop that renames on 409 conflicts.
 */
package com.ibm.ecm.icntasks.copy;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxDateFormat;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxJSONResponse;
import com.box.sdk.BoxMultipartRequest;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.ThemeConfig;
import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.icntasks.util.MockHttpServletRequest;
import com.ibm.ecm.struts.actions.cm.CMGetDocumentAction;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.task.utils.MailSender;
import com.ibm.ecm.util.BoxCollaborationRecord;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.ShareEmail;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxPropertyConstants;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8ContentUtil;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;

import javax.mail.internet.MimeMultipart;
import javax.xml.datatype.DatatypeConfigurationException;

/**
 * Implements the copy interface for a Box destination and also holds the sharing flow; one
 * instance keeps a single Box connection and a single mock request between calls.
 */
public class BoxService implements ExternalAddToFolderInterface {

	/**
	 * Upper bound for an upload name, enforced both when a name is scrubbed and when a " (n)"
	 * suffix is added after a name collision.
	 */
	private static int BOX_MAXLEN_FILENAME_LENGTH = 255;

	public static final String CLASS_NAME = "BoxService";

	// Box connection
	private BoxConnection boxDstConnection = null;
	/**
	 * Copied into every mock request as the "repositoryId" parameter, so configuration lookups
	 * made through the request resolve to the source repository.
	 */
	private String srcRepositoryId = null;
	/**
	 * Null until shareFromExternalRepository or addFromExternalRepository assigns a new instance;
	 * the helpers pass it to configuration, content and Box utility calls, so they depend on one
	 * of those entry methods having run first.
	 */
	private MockHttpServletRequest request = null;
	private String applicationName = "navigator";
	private String dstUserId = "";
	
	/**
	 * Set only through setRedactionUrl; getP8Document reads it and writes it to the log.
	 */
	private String redactionUrl = null;


	/**
	 * Only stores the references it receives; no connection is made until a share or copy method
	 * calls getConnection.
	 */
	BoxService(BoxConnection boxDstConnection, String srcRepositoryId, String applicationName, String dstUserId) {
		this.boxDstConnection = boxDstConnection;
		this.srcRepositoryId = srcRepositoryId;
		this.applicationName = applicationName;
		this.dstUserId = dstUserId;
	}

	public static final int DOCUMENT = 0;
    public static final int FOLDER = 1;
    /**
     * shareItem uploads a new file for SHARE_MODE_INITIAL and checks in a new version for
     * SHARE_MODE_VERSION; with any other value no Box file is produced, so no link is made and the
     * returned URL stays "".
     */
    public static final int SHARE_MODE_INITIAL = 0;
    public static final int SHARE_MODE_VERSION = 2;
    
    // box sharing access restriction values
	public static final int SHARE_ACCESS_OPEN = 0;
	public static final int SHARE_ACCESS_COMPANY = 1;
	public static final int SHARE_ACCESS_COLLABORATORS = 2;
    
    /**
     * Folder created under the Box root when no destination folder is given; each sharer then gets
     * a subfolder named after their email address, and each month a "year-month" folder inside
     * that.
     */
    public static final String ROOT_REPLICATION_FOLDER = "IBM Content Navigator Shares";
    
	/**
	 * Returns the shared link URL, or "" when anything fails. A 401 BoxAPIException that shareItem
	 * rethrows is not caught here, so it leaves this method before the status reset below. itemIds
	 * must hold at least one element; only element 0 is logged or reset here.
	 */
	public String shareFromExternalRepository(Object connection, String[] itemIds, String sourceServerType, 
			String desktopId, String sharerEmail, String expirationDate, boolean allowDownload, String password, 
			int shareMode, String priorVersionFileId, String priorVersionDocId,
			String sharingUserId, String sharingUserDisplayName, String[] recipientEmails, String emailComment,
			String localeString, boolean changedSharePassword,
			String[] destinationFolderIds, int accessLevel, String boxClientId) {

		final String methodName = "shareFromExternalRepository";

        // Reading itemIds[0] here means an empty array fails at once with
        // ArrayIndexOutOfBoundsException, before any other work.
        TaskLogger.fine(CLASS_NAME, methodName, "Entering " + methodName + " Item ID:" + itemIds[0]);
		String shareUrl = "";
		
		// A new request replaces the one left by any earlier call, so the locale and parameters
		// set below apply only to this share.
		request = new MockHttpServletRequest();
		request.addParameter("application", "navigator");
		request.addParameter("repositoryId", srcRepositoryId);
		// Locale parsing example: "en-US" splits into ["en","US"] and gives Locale("en","US");
		// "fr" gives Locale("fr"); "zh-Hant-TW" uses only the first two parts, giving
		// Locale("zh","Hant"). Null or empty input leaves the request locale unset.
		if (localeString != null && !localeString.isEmpty()) {
    		String[] parts = localeString.split("-");
    		Locale locale = null;
    		if(parts.length > 1) {
    			locale = new Locale(parts[0], parts[1]);
    		}
    		else {
    			locale = new Locale(parts[0]);
    		}
    		TaskLogger.fine(CLASS_NAME, methodName, "locale: " + locale);
    		request.setLocale(locale);
		}
		// Stays null if the lookup throws; the failure is only logged, and a null value skips
		// sharing so the result stays "".
		DesktopConfig desktopConfig = null;
		
		try {
            ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
			desktopConfig = configInterface.getDesktopConfig(request.getParameter("application"), desktopId);
		} catch (Exception ex) {
			TaskLogger.severe(CLASS_NAME, methodName, "Error getting DesktopConfig", ex);
		}

        // A failure to authenticate is logged rather than thrown; shareItem runs only when both
        // this connection and desktopConfig were obtained.
        BoxAPIConnection boxAPIConnection = null;
		try {
			TaskLogger.fine(CLASS_NAME, methodName, "Attempting to get Box connection...");
			boxAPIConnection = boxDstConnection.getConnection();
		} catch (Exception ex) {
			TaskLogger.severe(CLASS_NAME, methodName,"An error occured authenticating to the Box repository using the configured administrator account.",ex);
		}
		
		if (desktopConfig != null) {
		    if(boxAPIConnection != null) {
    		   	TaskLogger.fine (CLASS_NAME, methodName, "shareMode = " + shareMode);
		        TaskLogger.fine(CLASS_NAME, methodName, "invoking shareItem for Item ID " + itemIds[0]);
		        shareUrl = this.shareItem(
		        		shareMode, 
		        		connection, 
		        		itemIds, 
		        		desktopConfig, 
		        		sharerEmail,
		        		expirationDate,
		        		allowDownload,
		        		password,
		        		sourceServerType, 
		        		priorVersionFileId,
		        		priorVersionDocId,
		        		sharingUserId,
		        		sharingUserDisplayName,
		        		recipientEmails,
		        		emailComment,
		        		changedSharePassword,
		        		destinationFolderIds,
		        		accessLevel,
		        		boxClientId);
	    	}
		}

		// An empty result covers every failure path that reaches here, and also the case where
		// shareItem declined because a later version was already shared; each of these removes the
		// sharing status recorded for itemIds[0].
		if (shareUrl == null || shareUrl.length() == 0) {
		    //This file was not shared successfully...so we should reset the status of the source document
		    //to be not shared
            TaskLogger.fine(CLASS_NAME, methodName, "Resetting source document status after error. Item ID " + itemIds[0]);
            
		    // Source types other than "p8" and "cm" get no status reset.
		    if ("p8".equals(sourceServerType)) {
		        P8Util.deleteSharingStatus(request, (P8Connection)connection, boxClientId, itemIds[0]);
		    }
		    else if ("cm".equals(sourceServerType)) {
            	// The CM status update goes through the datastore taken from the connection, with
            	// the same client id that would have been used to set it.
            	DKDatastoreICM dataStore = ((CMConnection)connection).getDatastore();	
                CMUtil.deleteSharingStatus(itemIds[0], dataStore, request, boxClientId);
		    }
		}

        TaskLogger.fine(CLASS_NAME, methodName, "Exiting " + methodName + " Item ID:" + itemIds[0]);
		// return URL for shared file to be displayed on dialog
		return shareUrl;
	}
	/**
	 * Copies every document into each listed folder in turn. The first folder whose copy reports
	 * any failure throws CopyException, so later folders are not processed. Box errors while
	 * resolving a folder propagate unchanged, and the "od" type copies nothing.
	 */
	@Override
	public void addFromExternalRepository(Object connection, String[] folderIds, String[] documentIds, String sourceServerType, String criterias) throws CopyException {
		final String methodName = "addFromExternalRepository";

        request = new MockHttpServletRequest();
		request.addParameter("application", "navigator");
		request.addParameter("repositoryId", srcRepositoryId);

		for (String folderId : folderIds) {
			
			TaskLogger.fine(CLASS_NAME, methodName, "fetch box folderId = " + folderId);
			
			TaskLogger.fine(CLASS_NAME, 
					methodName, 
					"fetch box folderId = " + BoxUtil.getObjectIdentity(folderId));
			
			// The folder is built from the identity part of each folder id, the same value logged
			// just above.
			BoxFolder folder = new BoxFolder(boxDstConnection.getConnection(), 
					BoxUtil.getObjectIdentity(folderId));
			
			// getInfo makes a Box API call, so a folder that does not exist or cannot be read
			// fails here and the exception leaves the method.
			TaskLogger.fine(CLASS_NAME, methodName, "Box folder info = " + folder.getInfo().getName());

			if (sourceServerType != null && sourceServerType.equalsIgnoreCase("p8")) {
				String objectId = ((P8Connection) connection).getObjectStore()
						.get_Id().toString();
				
				// The object store id is added to the shared request before P8 retrieval,
				// alongside the application and repository parameters set above.
				request.addParameter("objectStoreId", objectId);
				// addFromP8 returns a failure count, so any positive value turns into a
				// CopyException, even when some documents in the batch were uploaded.
				if (addFromP8(connection, documentIds, folder, criterias) > 0)
					throw new CopyException("copy failed", CopyException.COPY_ERROR);
			} else if (sourceServerType.equalsIgnoreCase("cm")) {
				if (addFromCM(connection, documentIds, folder, criterias) > 0)
					throw new CopyException("copy failed", CopyException.COPY_ERROR);
			} else if (sourceServerType.equalsIgnoreCase("od")) {
			}
		}
	}

	/**
	 * Returns the number of failures rather than throwing. A document that cannot be fetched or
	 * uploaded adds one and the loop moves on. A criteria string that does not parse adds one and
	 * stops the whole batch, because that failure lands in the outer catch.
	 */
	@Override
	public int addFromP8(Object connection, String[] documentIds, Object boxFolder, String criterias) {
		final String methodName = "addFromP8";

		P8Connection p8connnection = (P8Connection) connection;
		boolean pushedSubject = false;

		BoxFolder folder = (BoxFolder) boxFolder;
		
        RepositoryConfig repositoryConfig = Config.getRepositoryConfig(this.request);
		
		int errorCount = 0;
		BoxFile newFile;
		BoxFile.Info fileInfo;
		
		try {
			TaskLogger.fine(CLASS_NAME, methodName, "criterias = " + criterias);
			// Parsing happens inside the outer try, so invalid JSON reaches the outer catch with
			// an error count of one and no document is processed.
			JSONArray criteriasJsonArray = (JSONArray) JSONArray.parse(criterias);
			
			TaskLogger.fine(
					CLASS_NAME, 
					methodName, 
					"objectStore name = " + p8connnection.getObjectStoreName());
			

			for (String documentId : documentIds) {
					
				TaskLogger.fine(CLASS_NAME, methodName, "adding item with documentId= " + documentId);
				
				// Reduced to its identity part before fetching; the raw id is only logged.
				documentId = P8Util.getObjectIdentity(documentId);
					
				// Null when the fetch threw or the document has no content; that counts as one
				// failure and skips the upload.
				DocumentInfo docInfo = this.getP8Document(p8connnection, documentId);
				if (docInfo == null) {
					errorCount += 1;
					continue;
				}

				InputStream is = docInfo.getInputStream();
				
				try {
					//Use the name from the criteria as the file name
					String fileName = getNameFromCriteria(criteriasJsonArray);;

					// The extension is appended here, and scrubDocumentName skips appending it
					// again because the name already ends with it.
					String uploadFileName = fileName + docInfo.getExtension();
						
					TaskLogger.fine(CLASS_NAME, methodName, "file name from criteria with extension= " + uploadFileName);
					
					docInfo.setDocumentName(uploadFileName);
					// May send several OPTIONS requests to Box and returns the first name Box does
					// not report as conflicting in this folder.
					String documentName = this.checkDocumentName(docInfo, folder);
					
					TaskLogger.fine(CLASS_NAME, methodName, "scrubbed file name = " + documentName);
					
					// The upload reads the content stream; the finally block below closes it
					// whether or not the upload succeeds.
					fileInfo = folder.uploadFile(is, documentName);
					
					TaskLogger.fine(CLASS_NAME, methodName, "file was uploaded");
						
					// A new BoxFile handle is built from the returned id so its info can be
					// reloaded through BoxUtil with the repository configuration before the
					// description is set.
					newFile = new BoxFile(boxDstConnection.getConnection(), fileInfo.getID());

					fileInfo = BoxUtil.getFileInfo(repositoryConfig, boxDstConnection.getConnection(), newFile);

					// The helper returns "" when no description criterion exists, never null, so
					// the update below still runs and writes an empty description in that case.
					String description = getDocumentDescriptionFromCriteria(criteriasJsonArray);;
								
					TaskLogger.fine(CLASS_NAME, methodName, "description = " + description);

					if (description != null) {
						fileInfo.setDescription(description);
						newFile.updateInfo(fileInfo);
					}
				} catch (BoxAPIException e) {
					// The Box error body is parsed only for its "code"; an item_name_in_use code
					// leads to no extra action, and every BoxAPIException counts as one failure.
					String errorResponse = e.getResponse();
					
					TaskLogger.fine(CLASS_NAME, methodName, " " + errorResponse);

					JSONObject jsonObj = (JSONObject) JSON.parse(errorResponse);

					if (jsonObj != null && jsonObj.get("code") != null) {
						String code = (String) jsonObj.get("code");
						if (code.equalsIgnoreCase("item_name_in_use")) {
							// string conflict exception with the same file
							// name
						}
					}
					errorCount += 1;
					TaskLogger.severe(CLASS_NAME, methodName, "failed while uploading", e);
				} catch (Exception e) {
					errorCount += 1;
					TaskLogger.severe(CLASS_NAME, methodName, "failed while uploading", e);
				} finally {
					// Closing runs after success and failure alike; exceptions from close are
					// ignored so they neither change the count nor stop the loop.
					try {
						if (is != null) {
							is.close();
						}
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			errorCount += 1;
			TaskLogger.severe(CLASS_NAME, methodName, "Error during copy", e);
		}
		finally {
			if ( pushedSubject ) {
			        UserContext.get().popSubject();
				pushedSubject = false;
			}	
		}

		return errorCount;
	}

	
	/**
	 * Returns the shared URL, or "" when nothing was shared. A BoxAPIException with status 401 is
	 * rethrown to the caller; every other exception is logged and the URL gathered so far is
	 * returned. Source types other than "p8" and "cm" yield no content and so "".
	 */
	public String shareItem(
			int shareMode, 
			Object connection, 
			String[] itemIds, 
			DesktopConfig desktopConfig, 
			String sharerEmail, 
			String expirationDate, 
			boolean allowDownload,
			String password, 
			String sourceServerType,
			String priorVersionFileId,
			String priorVersionDocId,
			String sharingUserId,
			String sharingUserDisplayName,
			String[] recipientEmails,
			String emailComment,
			boolean changedPassword,
			String[] destinationFolderIds,
			int accessLevel,
			String boxClientId
			) {

		final String methodName = "shareItem";
        TaskLogger.fine(CLASS_NAME, methodName, "Entering " + methodName + " Item ID:" + itemIds[0]);
		
		String shareUrl = "";

		try {
	        TaskLogger.fine(CLASS_NAME, methodName, "invoking getBoxSharingFolder. Item ID: " + itemIds[0]);
			// The sharing folder is resolved, and created if needed, before content is fetched, so
			// folders can be created even when the document later turns out to have no content.
			BoxFolder sharingFolder = getBoxSharingFolder(sharerEmail, destinationFolderIds);
			
			// This repository configuration is used only for locking and unlocking in version
			// mode.
			String shareRepositoryId = desktopConfig.getShareRepositoryId(); 
			RepositoryConfig shareRepositoryConfig = desktopConfig.getRepository(shareRepositoryId);
			
	        DocumentInfo docInfo = null;
			
			//Obtain document content
			if("p8".equals(sourceServerType)) {
			    String documentId = P8Util.getObjectIdentity(itemIds[0]);
			    TaskLogger.fine(CLASS_NAME, methodName, "Document ID after getting object identity: " + documentId);
	    		P8Connection p8connnection = (P8Connection) connection;
	    		
	    		//check for existence of later version document.
	    		Document document = Factory.Document.fetchInstance(p8connnection.getObjectStore(), documentId, null);
	    		// Walks all versions of the document and treats one as later when its major number
	    		// is higher, or the major numbers match and its minor number is higher. For
	    		// document 1.2, versions 2.0 and 1.3 count as later and 1.1 does not. If any later
	    		// version already has a Box share record, "" is returned and nothing is uploaded.
	    		Iterator vers = document.get_Versions().iterator();
	    		while (vers.hasNext()) {
	    			Document version = (Document)vers.next();
	    			if ((version != null) && ((version.get_MajorVersionNumber() > document.get_MajorVersionNumber()) || ((version.get_MajorVersionNumber() == document.get_MajorVersionNumber()) && (version.get_MinorVersionNumber() > document.get_MinorVersionNumber())))) {
	    				BoxCollaborationRecord collabRecord = P8SocialCollaborationProxy.retrieveBoxShareRecord(p8connnection, version, boxClientId, request);
	    				if (collabRecord != null) {
	    					TaskLogger.warning(CLASS_NAME, methodName, "This document will not be shared because a later version of the document is shared: " + document.get_Name());
	    					TaskLogger.fine(CLASS_NAME, methodName, "Later version shared. Document Id: " + document.get_Id() + "; Document version: " + document.get_MajorVersionNumber() + "." + document.get_MinorVersionNumber() + " Later version: + " +version.get_MajorVersionNumber() + "." + version.get_MinorVersionNumber());
	    					return shareUrl;
	    				}
	    			}
	    		}
	            TaskLogger.fine(CLASS_NAME, methodName, "invoking getP8Document. Document ID: " + documentId);
	    		// getP8Document returns null on failure or when there is no content, which skips
	    		// the upload step below.
	    		docInfo = this.getP8Document(p8connnection, documentId);
			}
			else if("cm".equals(sourceServerType)) {
                TaskLogger.fine(CLASS_NAME, methodName, "invoking getCMDocument. Item ID: " + itemIds[0]);
	    		CMConnection cmConnnection = (CMConnection)connection;
	    		// CM items are fetched by the raw itemIds[0]; unlike the P8 path there is no
	    		// identity extraction and no later-version check.
	    		docInfo = this.getCMDocument(cmConnnection, itemIds[0]);
			}
		
			// Null here means the fetch failed, the item had no content, or the source type was
			// neither "p8" nor "cm"; the method then returns "".
			if(docInfo != null) {
				
				BoxFile shareFile = null;
				
				// The two modes are exclusive; any other shareMode value leaves shareFile null and
				// returns "".
				if(shareMode == SHARE_MODE_INITIAL) {
                    TaskLogger.fine(CLASS_NAME, methodName, "invoking addDocumentForSharing. Item ID: " + itemIds[0]);
					//This is the initial share of this document...so just upload the document
					shareFile = addDocumentForSharing(docInfo, sharingFolder);
				} else if (shareMode == SHARE_MODE_VERSION) {
                    TaskLogger.fine(CLASS_NAME, methodName, "invoking checkinNewVersionForSharing. Item ID: " + itemIds[0]);
					//This is a new version of an already shared document...so check in a new version to Box
					shareFile = checkinNewVersionForSharing(shareRepositoryConfig, priorVersionFileId, docInfo, sharingFolder);
				}
				
				if(shareFile != null) {
	                TaskLogger.fine(CLASS_NAME, methodName, "invoking createSharedLink. Item ID: " + itemIds[0]);
					//Share the Box file
					shareUrl = createSharedLink(shareFile.getID(), expirationDate, allowDownload, password, changedPassword, accessLevel);
					if(shareUrl != null && shareUrl.length() > 0) {
				        TaskLogger.fine(CLASS_NAME, methodName, "updating source document status. File ID is " + shareFile.getID() + "Item ID is " + itemIds[0]);	
				        
				        if (sourceServerType.equals("p8")) {
				            // In version mode the P8 status of the prior version document is
				            // cleared before the current document's status is set, so the status
				            // moves to the new version instead of appearing on both.
				            if (shareMode == SHARE_MODE_VERSION) {
				            	P8Util.deleteSharingStatus(request, (P8Connection)connection, boxClientId, priorVersionDocId);
				            }
				            // The status stores the Box file id and the share mode as a string,
				            // for example "2" for a version share.
				            P8Util.setSharingStatus(request, (P8Connection)connection, boxClientId, itemIds[0],
									shareFile.getID(), null, String.valueOf(shareMode));
					    }
					    else if (sourceServerType.equals("cm")) {
                			// The CM path sets status with the sharing user id and does not clear
                			// any prior version status.
                			CMUtil.setSharingStatus(itemIds[0], (CMConnection)connection, request,
									boxClientId, shareFile.getID(), sharingUserId, null, String.valueOf(shareMode), false);
					    }
					    
					    
				        //Send e-mail to the recipients
						if (recipientEmails != null && recipientEmails.length > 0) {
				            ThemeConfig themeConfig = null;
				            String theme = desktopConfig.getTheme();
				            // The theme configuration is looked up only when the desktop names a
				            // theme; if the lookup fails it is logged and ShareEmail receives
				            // null.
				            if (theme != null && !theme.isEmpty()) {
						     	String appName = request.getParameter("application");
								if (appName == null || appName.isEmpty()) {
									appName = "navigator";
								}
								try {
									themeConfig =  GlobalConfigHelper.getConfigInterface(request).getThemeConfig(appName, theme);
								}
								catch (Exception e) {
                					TaskLogger.warning(CLASS_NAME, methodName, 
                						"Unable to retrieve theme config", e);
                				}
				            }
							//Send one e-mail to each recipient
				            ShareEmail email = new ShareEmail(request,themeConfig);
					        // Subject and body are built once and reused, and each send names a
					        // single recipient, so no recipient sees the others' addresses.
					        String subject = email.getSubject(sharingUserDisplayName);
					        
					        // shareFile.getInfo() is another Box API call; if it throws, the
					        // generic catch below logs it and the URL already obtained is still
					        // returned.
					        MimeMultipart content = email.getContent(
					        		sharingUserDisplayName, 
					        		shareFile.getInfo().getName(),
					        		docInfo.getMimeType(),
					        		shareUrl, 
					        		emailComment);
					        
					        for (String recipientEmail : recipientEmails) {
					        	TaskLogger.fine(CLASS_NAME, methodName, "recipientEmail: " + recipientEmail);
					        	MailSender.sendMail(Arrays.asList(new String[] {recipientEmail}), subject, content, sharerEmail);
					        }					
					    }
				        else {
		                    TaskLogger.warning(CLASS_NAME, methodName, "recipientEmails is empty!");
				        }
				        
						
					} 
				}
			}
			
		} catch (BoxAPIException bex) {
			// Only a 401 propagates, which lets the caller see an authentication failure; its
			// status reset step is then skipped because the exception passes through it.
			if (bex.getResponseCode() == 401) {
				// propagate same exception to caller
				throw bex;
			}
            TaskLogger.severe(CLASS_NAME, methodName, "Received error from Box when sharing", bex);
		
		} catch (Exception e) {
            TaskLogger.severe(CLASS_NAME, methodName, "Error when sharing", e);
		}

        TaskLogger.fine(CLASS_NAME, methodName, "Exiting " + methodName + " Item ID:" + itemIds[0]);
		//return URL for shared file to be displayed on dialog
		return shareUrl;
	}


	/**
	 * Sends a PUT to files/{id} with a shared_link body and returns the link's "url" field, or ""
	 * on any failure. For access 1 and allowDownload true the body is
	 * {"shared_link":{"permissions":{"can_download":true,"can_preview":true},"access":"company","unshared_at":null}}.
	 */
	private String createSharedLink(String boxFileId, String expirationDate, boolean allowDownload, String password, boolean changedPassword, int accessLevel) throws IOException, DatatypeConfigurationException {
		
		final String methodName = "createSharedLink";
        TaskLogger.fine(CLASS_NAME, methodName, "Entering " + methodName + " Box File ID:" + boxFileId);

		String shareUrl = "";
		
		Date expirationDateValue = null;

        
        TaskLogger.fine(CLASS_NAME, methodName, "Share expieration date:  " + expirationDate);
        TaskLogger.fine(CLASS_NAME, methodName, "Allow download?:  " + allowDownload);
        // Only whether a password was given is logged, never the password itself.
        if(password != null && password.length() > 0) {
            TaskLogger.fine(CLASS_NAME, methodName, "Password recieved");
        } else {
            TaskLogger.fine(CLASS_NAME, methodName, "No password recieved");
        }

    	try {
			//Parse the expiration date
            if(expirationDate != null && expirationDate.length() > 0) {
        		// Parsed before the request is built, so an unparsable date fails the whole method
        		// through the outer catch and returns "".
        		expirationDateValue = DateUtil.parseISODate(expirationDate, false);
            }

            //Create shared link
            TaskLogger.fine(CLASS_NAME, methodName, "Creating shared link for document");
            // The file URL is the connection's base URL followed by files/ and the id; for id 123
            // the path ends with files/123.
            StringBuilder urlBuilder = new StringBuilder(boxDstConnection.getConnection().getBaseURL());
            urlBuilder.append("files/").append(boxFileId);
            URL url = new URL(urlBuilder.toString());
            
            // JSON object for "shared_link" parameters
            JsonObject jsonSharedLink = new JsonObject();
            JsonObject jsonSharedLinkParams = new JsonObject();
            JsonObject jsonPermissions = new JsonObject();
            // The permissions object is attached before it is filled, and entries added to it
            // later, such as can_preview, still appear in the serialized body because the parent
            // holds the same object.
            jsonSharedLinkParams.add("permissions", jsonPermissions);

            //Set access default to open and update to company or collaborators if that's what the user selects
			String accessLevelParam;
			// "collaborators" sets neither can_download nor a password. "company" sets
			// can_download but ignores the password. Only the open default handles the password,
			// and only when changedPassword is true.
			switch (accessLevel) {
				case SHARE_ACCESS_COMPANY:
					accessLevelParam = "company";
					jsonPermissions.add("can_download", allowDownload);
					break;
				case SHARE_ACCESS_COLLABORATORS:
					accessLevelParam = "collaborators";
					break;
				default:
					//open sharing
					accessLevelParam = "open";
					jsonPermissions.add("can_download", allowDownload);
					if (changedPassword) {
						String passwordValue = null;
						// When changedPassword is set but the password is null or empty,
						// passwordValue stays null and is serialized as JSON null, which sends a
						// request to remove the existing password.
						if(password == null || password.length() == 0) {
							//remove the shared link password
							//this is done by treating the password value as null
						}
						else {
							passwordValue = password;
						}
						jsonSharedLinkParams.add("password", passwordValue);
					}
					break;
			}
		
            TaskLogger.fine(CLASS_NAME, methodName, "Setting share access to: " + accessLevelParam);
            
            jsonSharedLinkParams.add("access", accessLevelParam);
            String expirationDateString = null;
            if (expirationDateValue != null) {
            	expirationDateString = BoxDateFormat.format(expirationDateValue);
            }
            // With no expiration date, unshared_at is sent as JSON null rather than left out.
            jsonSharedLinkParams.add("unshared_at", expirationDateString);
            jsonPermissions.add("can_preview", true);
            jsonSharedLink.add("shared_link", jsonSharedLinkParams);

            //Set JSON body for shared file with link and permissions
            BoxAPIRequest boxRequest = new BoxAPIRequest(boxDstConnection.getConnection(), url, "PUT");
            boxRequest.setBody(jsonSharedLink.toString());

            try {
                // The response must contain a shared_link object; if it does not, the cast or
                // lookup fails and the outer catch returns "".
                JSONObject jsonResults = BoxUtil.getJsonBodyThenDisconnect(boxRequest, this.request);
                // Parse out shared link
                JSONObject sharedLink = (JSONObject) jsonResults.get("shared_link");
                shareUrl = (String) sharedLink.get("url");
            } catch (BoxAPIException be) {
            	// on 403, retry without the expiration date
            	if (be.getResponseCode() == 403) {
            		// reset unshared_at value before we try again
                    jsonSharedLinkParams.remove("unshared_at");
                    // The retry sends the same JSON object after unshared_at was removed on a 403,
                    // so only the expiration is dropped and the access, permissions and password
                    // remain. A failure of the retry goes to the outer catch and yields "".
                    BoxAPIRequest boxRequestRetry = new BoxAPIRequest(boxDstConnection.getConnection(), url, "PUT");
                    boxRequestRetry.setBody(jsonSharedLink.toString());
                    JSONObject jsonResults = BoxUtil.getJsonBodyThenDisconnect(boxRequestRetry, this.request);
                    // Parse out shared link
                    JSONObject sharedLink = (JSONObject) jsonResults.get("shared_link");
                    shareUrl = (String) sharedLink.get("url");
            	}
            	else {
            		// any other error - rethrow exception
            		throw be;
            	}
            } 
            TaskLogger.info(CLASS_NAME, methodName,  "Shared link URL: " + shareUrl);

            System.out.println("Shared link URL: " + shareUrl);

        } catch (Exception e) {
            // Every exception stops here, including a non-403 BoxAPIException rethrown above, so
            // callers detect failure only through an empty URL.
            TaskLogger.severe(CLASS_NAME, methodName, "Error creating shared link", e);
        }
        
        TaskLogger.fine(CLASS_NAME, methodName, "Exiting " + methodName + " Box File ID:" + boxFileId);

        return shareUrl;
	}

	/**
	 * Fetches the document and its redacted content, then returns a DocumentInfo with extension,
	 * MIME type, size, name and a buffered content stream. Returns null when there is no content
	 * or any step throws. The caller takes ownership of the stream and must close it.
	 */
	private DocumentInfo getP8Document(P8Connection p8connnection, String id) {
		final String methodName = "getP8Document";
        TaskLogger.fine(CLASS_NAME, methodName, "Entering " + methodName + " Document ID:" + id);

		DocumentInfo docInfo = null;
		
		try {
			
			TaskLogger.fine(CLASS_NAME, methodName, "invoking document retrive");
			
			Document document = Factory.Document.fetchInstance(p8connnection.getObjectStore(), id, null);
			
			String redactionURL = this.getRedactionUrl();
			
			TaskLogger.fine(CLASS_NAME,methodName,"redactionURL = " + redactionURL);
			
			PluginDocumentContent content = null;
			
            TaskLogger.fine(CLASS_NAME,methodName,"fetching document withou using url");
			
			// Content is fetched through the redaction utility with the object store id and this
			// instance's request; no URL is passed.
			content = P8ContentUtil.retrieveRedactedContent(request, p8connnection, 
					p8connnection.getObjectStoreId(false), null, null, document, 0);
			
			if (content != null ) {
	            TaskLogger.fine(CLASS_NAME,methodName,"retrieval name = " + content.getFileName());
	            TaskLogger.fine(CLASS_NAME,methodName,"document name = " + document.get_Name());
	            TaskLogger.fine(CLASS_NAME,methodName,"content size = " + content.getContentSize());
				
	            docInfo = new DocumentInfo();
	            String retrievalName = content.getFileName();
	            
	            // The extension includes the dot and comes from the last dot in the retrieval
	            // name: "report.final.pdf" gives ".pdf", and "README" gives "".
	            int extensionIndex = retrievalName.lastIndexOf(".");
	            String extension = extensionIndex > -1 ? retrievalName.substring(extensionIndex) : "";
	            
	            docInfo.setExtension(extension);
	            docInfo.setMimeType(content.getContentType());
	            // Stored as a double because the uniqueness preflight sends the size as a JSON
	            // number.
	            docInfo.setSize(new Long(content.getContentSize().longValue()).doubleValue());
	            
		        RepositoryConfig repositoryConfig = Config.getRepositoryConfig(this.request);
		        // With usePartFileName set, the retrieval name, which already has its extension,
		        // becomes the document name; otherwise the document's Name property is used and
		        // scrubDocumentName adds the extension later.
		        if (repositoryConfig.isUsePartFileName()) {
		            docInfo.setDocumentName(retrievalName);
		        }
		        else {
		            docInfo.setDocumentName(document.get_Name());
		        }
	            
	            // The stream is left open on purpose; addFromP8, addDocumentForSharing and
	            // checkinNewVersionForSharing close it after uploading.
	            docInfo.setInputStream(new BufferedInputStream(content.getInputStream()));	
			} else {
				TaskLogger.finest(CLASS_NAME, 
						methodName, 
						"The document was not copied because it does not contain content. Document ID: "+id);
			}

		} catch (Exception ex) {
			TaskLogger.severe(CLASS_NAME,methodName,	"Failed to get input stream from P8. Document ID: "+id ,ex);
		}
		
        TaskLogger.fine(CLASS_NAME,methodName,"Exiting " + methodName + " Document ID:" + id);

		return docInfo;
	}

	/**
	 * Retrieves the item with base attributes, parts list and part attributes, then builds a
	 * DocumentInfo from its first content part only. Returns null when the item has no parts or
	 * retrieval throws.
	 */
	private DocumentInfo getCMDocument(CMConnection cmConnnection, String pid){
		final String methodName = "getCMDocument";
        TaskLogger.fine(CLASS_NAME,methodName,"Entering " + methodName + " Document ID:" + pid);

		DocumentInfo docInfo = null;
		
		try {
			DKRetrieveOptionsICM dkRetrieveOptions =
					DKRetrieveOptionsICM.createInstance(cmConnnection.getDatastore());
				
			dkRetrieveOptions.baseAttributes(true);
			dkRetrieveOptions.partsList(true);
			dkRetrieveOptions.partsAttributes(true);

			CMItem item = cmConnnection.retrieveItem(pid, request, dkRetrieveOptions);

			String mimeType = item.getMimeType();
			TaskLogger.finest(CLASS_NAME, methodName, 
					"mimeType:  " + mimeType);
			//Multipart
			int partCount = item.getContentCount();

			TaskLogger.finest(CLASS_NAME,methodName,"partCount:  " + partCount);
			if(partCount > 0){
				
				// Only part 0 is copied; the other parts of a multipart item are left out.
				CMObject part = item.getContent(0);
				long partSize = item.getContent(0).getSize();
				TaskLogger.finest(CLASS_NAME,methodName,"partSize:  " + partSize);
				
				String partMimeType = part.getMimeType();
				TaskLogger.finest(CLASS_NAME,methodName," mimeType:  " + partMimeType);
				
				CMGetDocumentAction docAction = new CMGetDocumentAction();
				// The file name is computed by the document action helper from the item, the first
				// part and the part count, and is used only when usePartFileName is set.
				String fileName = docAction.getFileName(this.request, item, part, partCount, 0, 0);
				
				String itemName = item.getName();
				TaskLogger.finest(CLASS_NAME,methodName," itemName:  " + itemName);
				TaskLogger.finest(CLASS_NAME,methodName," fileName:  " + fileName);
				
				// Unlike the P8 path, the extension comes from the part's MIME type rather than a
				// file name, with a leading dot added to the mapped value, so a mapped value of
				// "pdf" gives ".pdf".
				String fileNameExt = "." + MimeTypeUtil.getExtFromMimeType(partMimeType);
				TaskLogger.finest(CLASS_NAME,methodName,"fileNameExt:  " + fileNameExt);
				
				// The part's data stream is buffered and handed to the caller, who must close it.
				InputStream in = 	
				 new BufferedInputStream(part.getDataStream());

				docInfo = new DocumentInfo();

		        RepositoryConfig repositoryConfig = Config.getRepositoryConfig(this.request);
		        // The same repository setting chooses between the part file name and the item
		        // name, as in getP8Document.
		        if (repositoryConfig.isUsePartFileName()) {
		            docInfo.setDocumentName(fileName);	//Use CM FileName (partName)
		        }
		        else {
		            docInfo.setDocumentName(itemName);  //use name
		        }
		        
				docInfo.setInputStream(in);
				docInfo.setSize(new Long(partSize).doubleValue());
				docInfo.setExtension(fileNameExt);
				docInfo.setMimeType(partMimeType);
			}

		} catch (DKUsageError e) {
            TaskLogger.severe(CLASS_NAME,methodName,"Retrieving CM Document", e);
		} catch (Exception e) {
            TaskLogger.severe(CLASS_NAME,methodName,"Retrieving CM Document", e);
		}
        
        TaskLogger.fine(CLASS_NAME,methodName,"Exiting " + methodName + " Document ID:" + pid);

		return docInfo;
	}
	
	/**
	 * Scrubs the name, then asks Box until it finds a name that does not collide in the target
	 * folder. A BoxAPIException other than 409 propagates from here.
	 */
	private String checkDocumentName(DocumentInfo docInfo, BoxFolder parentFolder)
			throws MalformedURLException {

		String documentName = scrubDocumentName(docInfo);

		//Check document name to see if collides with something already in the Box folder
		//And if so, then make it unique
		documentName = this.checkDocumentNameForUniqueness(documentName, docInfo, parentFolder);
		
		return documentName;
	}
	
	private String scrubDocumentName(DocumentInfo docInfo) {
		final String methodName = "scrubDocumentName";
        String documentName = docInfo.getDocumentName();
	    
		//Remove slashes and backslashes from the document name
		documentName = documentName.replace("/", "");
		documentName = documentName.replace("\\", "");
		
		//Add extension to the name if its not already there (needed to upload into Box)
		if (!documentName.endsWith(docInfo.getExtension())) {
			StringBuilder documentNameBuilder = new StringBuilder(documentName);						
			documentNameBuilder.append(docInfo.getExtension());
			documentName = documentNameBuilder.toString();
		}
		
		//If name is now > 255, we have to shorten it
		if (documentName.length() > BOX_MAXLEN_FILENAME_LENGTH) {
	        TaskLogger.fine(CLASS_NAME, methodName, "Trimming document name due to length: " + documentName);
	        
	        String extension  = "";
	        
	        int dotIndex = documentName.lastIndexOf(".");
	        if(dotIndex > 0) {
	        	extension  = documentName.substring(dotIndex);
	        }
	        
	        int allowableNameLength = BOX_MAXLEN_FILENAME_LENGTH - extension.length();
	        
	        if(allowableNameLength > 1) {
	        	StringBuilder nameBuilder = new StringBuilder();
	        	nameBuilder.append(documentName.substring(0, allowableNameLength));
	        	
	        	nameBuilder.append(extension);
	        	
	        	documentName = nameBuilder.toString();
		        
		        TaskLogger.fine(CLASS_NAME, methodName, "Document name after trim for length: " + documentName);
	        }
	        
		}
		
		return documentName;
	}
	
	/**
	 * Loops on an OPTIONS preflight to files/content that carries the name, parent id and size. A
	 * successful response accepts the name, a 409 renames and asks again, and any other Box error
	 * propagates. There is no retry limit; the loop ends only when Box accepts a name or fails
	 * differently.
	 */
	private String checkDocumentNameForUniqueness(String documentName, DocumentInfo docInfo, BoxFolder parentFolder)
		throws MalformedURLException {
		
		final String methodName = "checkDocumentNameForUniqueness";
        TaskLogger.fine(CLASS_NAME, methodName, "Checking document name for uniqueness: " + documentName );
		//Need to validate name already posted into Box
		//
		//By sending an OPTIONS pre-flight request to upload a file to the Box folder.  Box will do a check on 
		//the filename to see if it exists in the folder and respond with 409 and a name collision error message.  
		//

		boolean goodName = false;
		
		while(!goodName) {
			try {
				StringBuffer urlString = new StringBuffer();
				urlString.append(boxDstConnection.getConnection().getBaseURL());
				urlString.append("files/content");
				URL url = new URL(urlString.toString());
				//Use OPTIONS the check for name collisions
				BoxAPIRequest boxRequest = new BoxAPIRequest(boxDstConnection.getConnection(), url, "OPTIONS");
				
				JsonObject parent = new JsonObject();
				parent.add("id", parentFolder.getID());
				
				JsonObject preflightInfo = new JsonObject();
				preflightInfo.add("name", documentName);
				preflightInfo.add("parent", parent);
				// docInfo must have a non-null size, because its doubleValue is taken here.
				preflightInfo.add("size", docInfo.getSize().doubleValue());
				
				boxRequest.setBody(preflightInfo.toString());
				
				// Returning without an exception is what marks the name as free; the response body
				// is not inspected.
				BoxUtil.sendRequestThenDisconnect(boxRequest, this.request);
			
				goodName = true;
                
            } catch (BoxAPIException boxEx) {
            	if (boxEx.getResponseCode() == 409) {
            		//Name collision
                    goodName = false;
                    TaskLogger.fine(CLASS_NAME, methodName, "Found name collision" );
                    
                    //Change the name of the file by adding e.g. '(1)' to the name and try again
                    documentName = adjustDocumentNameForCollision(documentName);
            	}
            	else {
            		throw boxEx;
            	}
            } 
        }
		
		
		
		return documentName;
	}
	
	/**
	 * Adds or increments a " (n)" suffix before the extension. "Report.pdf" gives "Report
	 * (2).pdf", and "Report (2).pdf" gives "Report (3).pdf". "Report (x).pdf" fails to parse, so
	 * the whole stem is kept and it becomes "Report (x) (2).pdf".
	 */
	private String adjustDocumentNameForCollision(String documentName) {
		final String methodName = "adjustDocumentNameForCollision";

        TaskLogger.fine(CLASS_NAME, methodName, "Document name: " + documentName );
    	String extension = "";
    	String namePart = "";
    	int dotIndex = documentName.lastIndexOf(".");
    	// A leading dot also counts as an extension, so ".env" has an empty stem and becomes "
    	// (2).env".
    	if (dotIndex > -1) {
    		extension = documentName.substring(dotIndex);
    		namePart = documentName.substring(0, dotIndex);
    	}
    	else {
            TaskLogger.fine(CLASS_NAME, methodName, "Extension not found." );
            namePart = documentName;
    	}

    	Integer digit = 1;
    	int firstParen = namePart.lastIndexOf(" (");
    	int lastParen = namePart.lastIndexOf(")");
    	
    	boolean foundDigit = false;
    	String docNameWork = namePart;
    	// check that digit portion of docName is of the form " (digit)"
    	if(lastParen == (namePart.length()-1) && firstParen > 1) {
    		docNameWork = namePart.substring(0, firstParen);
    		String digitString = namePart.substring(firstParen+2, lastParen);
    		try {
    			digit = Integer.parseInt(digitString);
    	        TaskLogger.fine(CLASS_NAME, methodName, "Found digit in file name." );
    			foundDigit = true;
    		}
    		catch (Exception e) {
    			//Parse failed...don't worry about it
    		}
    	}
    	// With no parsed suffix, digit is still 1 here, so the first rename always uses (2).
    	digit++;
    	
    	//Now rebuild the document name string based on the new digit value
    	StringBuilder newDigitString = new StringBuilder();
    	newDigitString.append(" (");
    	newDigitString.append(digit.toString());
    	newDigitString.append(")");
    	
    	StringBuilder docNameBuilder = new StringBuilder();
    	if (foundDigit) {
    		docNameBuilder.append(docNameWork);
    	}
    	else {
           docNameBuilder.append(namePart);
    	}
    	
    	//Check the length
    	int nameLength = docNameBuilder.length() + newDigitString.length() + extension.length();
        // Example: a 250 character stem with " (2)" and ".pdf" totals 258, so the stem is cut to
        // 255 - (4 + 4) = 247 characters and the final name is exactly 255.
        if (nameLength > BOX_MAXLEN_FILENAME_LENGTH) {
            
            TaskLogger.fine(CLASS_NAME, methodName, "Trimming document name.");

        	//Name too long...trim it 
            //We already know the extension is valid as are the portion of string contained in () parenthesis
            //so just need to adjust the first part of the name to allow room for these
            
            int validDocumentNameLength = BOX_MAXLEN_FILENAME_LENGTH - (newDigitString.length() + extension.length());
            docNameBuilder.setLength(validDocumentNameLength);

            TaskLogger.fine(CLASS_NAME, methodName, "Document name after trim: " + docNameBuilder.toString());
        }

    	docNameBuilder.append(newDigitString);
    	docNameBuilder.append(extension);
    	
		String newDocumentName = docNameBuilder.toString();
        TaskLogger.fine(CLASS_NAME, methodName, "New document name: " + newDocumentName );
		
		return newDocumentName;
	}
	
	/**
	 * Returns the value of the first criterion whose "name" field equals "name", ignoring case, or
	 * "" when there is none. Each element must be a JSONObject with a "name" entry; a null array
	 * or a missing entry throws, and the callers count that as a failure for the document.
	 */
	private String getNameFromCriteria(JSONArray criteria) {
		String fileName = "";

		for(Object objCriteria:criteria){
			JSONObject criterion = (JSONObject) objCriteria;

			String criteriaName = criterion.get("name").toString();
			Object criteriaValue = criterion.get("value");
			
			if(criteriaName.equalsIgnoreCase("name")){
				return criteriaValue.toString();
			}
		}
		
		return fileName;
	}
	/**
	 * Same scan as getNameFromCriteria, but it matches the Box description property name and
	 * returns "" when nothing matches.
	 */
	private String getDocumentDescriptionFromCriteria(JSONArray criteria) {
		for(Object objCriteria:criteria){
			JSONObject criterion = (JSONObject) objCriteria;

			String criteriaName = criterion.get("name").toString();
			Object criteriaValue = criterion.get("value");
			
			if(criteriaName.equalsIgnoreCase(BoxPropertyConstants.BoxProperty.description.toString())){
				return criteriaValue.toString();
			}
		}
		return "";
	}


	/**
	 * Returns the number of documents that failed. All work runs while holding the monitor of the
	 * CM datastore, so concurrent callers sharing that datastore object are serialized. Each
	 * document is fetched, named from the criteria, uniqueness-checked, uploaded, and given the
	 * criteria description.
	 */
	@Override
	public int addFromCM(Object connection, String[] documentIds, Object boxFolder, String criterias) {

		final String methodName = "addFromCM";

		CMConnection cmConnnection = (CMConnection) connection;
		DKDatastoreICM dataStore = cmConnnection.getDatastore();
		BoxFolder folder = (BoxFolder) boxFolder;
		
        JSONArray criteriasJsonArray = null;
		
        RepositoryConfig repositoryConfig = Config.getRepositoryConfig(this.request);
		
		int errorCount = 0;

		InputStream is = null;
		BoxFile newFile;
		BoxFile.Info fileInfo;
		synchronized (dataStore) {			
			TaskLogger.fine(CLASS_NAME, methodName, "criterias = " + criterias);
			
			try {
				// A parse failure is only logged and leaves the array null, so each document then
				// fails when the criteria are read and is counted as an error.
				criteriasJsonArray = (JSONArray) JSONArray.parse(criterias);
			} catch (IOException e) {
				TaskLogger.severe (CLASS_NAME, methodName, "Error parsing json ", e);			
			}

			// for each document selected...
			for (String documentId : documentIds) {
				
				TaskLogger.fine(CLASS_NAME, methodName, "adding item with documentId= " + documentId);
				
				try {
					
					// getCMDocument returns null when an item has no parts or retrieval fails; the
					// next line then throws, and that document is counted as one failure.
					DocumentInfo docInfo = this.getCMDocument(cmConnnection, documentId);
					is = docInfo.getInputStream();
					
					//Use the name from the criteria as the file name
					String fileName = getNameFromCriteria(criteriasJsonArray);

					String uploadFileName = fileName + docInfo.getExtension();
					TaskLogger.fine(CLASS_NAME, methodName, "file name from criteria with extension= " + uploadFileName);
					
					docInfo.setDocumentName(uploadFileName);
					String documentName = this.checkDocumentName(docInfo, folder);
					
					TaskLogger.fine(CLASS_NAME, methodName, "scrubbed file name = " + documentName);
					
					is = docInfo.getInputStream();
					
					// The upload uses the name returned by the preflight loop, which may carry a "
					// (n)" suffix.
					fileInfo = folder.uploadFile(is, documentName);
					
					TaskLogger.fine(CLASS_NAME, methodName, "file was uploaded");
						
					newFile = new BoxFile(boxDstConnection.getConnection(), fileInfo.getID());

					// The file info is reloaded through BoxUtil with the repository configuration
					// so the description update applies to fresh info.
					fileInfo = BoxUtil.getFileInfo(repositoryConfig, boxDstConnection.getConnection(), newFile);

					String description = getDocumentDescriptionFromCriteria(criteriasJsonArray);;
								
				TaskLogger.fine(CLASS_NAME, methodName, "description = " + description);

					if (description != null) {
						fileInfo.setDescription(description);
						newFile.updateInfo(fileInfo);
					}

				} catch (Exception e) {
					errorCount += 1;
					TaskLogger.severe(CLASS_NAME, methodName, "Error add doc:  " + documentId, e);
				} finally {
					try {
						// is is declared outside the loop, so if a later document fails before
						// reassigning it, this closes the previous document's stream again; close
						// errors are ignored.
						if (is != null) {
							is.close();
						}						
					} catch (IOException e) {
						// force to close it so the file
						// resource can be
						// cleaned
					}
				}
			}
		}

		return errorCount;
	}

	/**
	 * Reports zero failures without copying anything, so a caller sees success for this source
	 * type.
	 */
	@Override
	public int addFromOD(Object connection, String[] documentIds, Object folder, String sourceServerName) {
		return 0;
	}
	/**
	 * Reports zero failures without copying anything.
	 */
	@Override
	public  int addFromBox(Object connection, String[] documentIds, Object folder,
			String sourceServerName) {
		return 0;
	}
	/**
	 * Returns the first destination folder id when one is given. Otherwise it returns root / the
	 * constant folder / sharerEmail / year-month, creating each level that is missing. Lookups and
	 * creations are separate Box calls, and errors from them propagate to shareItem.
	 */
	private BoxFolder getBoxSharingFolder(String sharerEmail, String[] destinationFolderIds) {
        final String methodName = "getBoxSharingFolder";
        BoxFolder.Info destinationFolderInfo;
        BoxFolder destinationFolder = null;
		if(destinationFolderIds != null && destinationFolderIds.length > 0) {
			String destinationFolderId = destinationFolderIds[0];
            TaskLogger.fine(CLASS_NAME, methodName, "Getting destination folder using folder id: " + destinationFolderId );
			// Only the first destination id is used; the remaining ids are ignored.
			destinationFolderInfo = BoxUtil.getFolderInfo(null, boxDstConnection.getConnection(), destinationFolderId);
	        destinationFolder = destinationFolderInfo.getResource();
            TaskLogger.fine(CLASS_NAME, methodName, "Retrieved destination folder" );
			
		}
		else {
			BoxFolder.Info rootFolderInfo = null;
			
			//Create folder for sharing if not already existing
			BoxFolder rootFolder = BoxFolder.getRootFolder(boxDstConnection.getConnection());
            rootFolderInfo = getBoxFolder(rootFolder, ROOT_REPLICATION_FOLDER);
			if(rootFolderInfo == null) {
			    TaskLogger.fine(CLASS_NAME, methodName, "Root folder not found...creating" );
				rootFolderInfo = rootFolder.createFolder(ROOT_REPLICATION_FOLDER);
			}
			
            TaskLogger.fine(CLASS_NAME, methodName, "Looking for user folder: " + sharerEmail);
			
			//Get user sharing folder
			BoxFolder.Info userShareFolderInfo = null;
            BoxFolder boxFolderRoot = rootFolderInfo.getResource();
			userShareFolderInfo = getBoxFolder(boxFolderRoot, sharerEmail);
			
			BoxFolder userShareFolder = null;
			if(userShareFolderInfo == null) {
	            TaskLogger.fine(CLASS_NAME, methodName, "User folder was not found... creating the folder in box" );
				userShareFolderInfo = boxFolderRoot.createFolder(sharerEmail);
	            userShareFolder = userShareFolderInfo.getResource();
			} else {
	            userShareFolder = userShareFolderInfo.getResource();
			}
			
			//within user sharing folder, create a Year-Month folder to help organize
			GregorianCalendar currentDate = new GregorianCalendar();
			String year = String.valueOf(currentDate.get(Calendar.YEAR));
			String month = String.format("%02d",currentDate.get(Calendar.MONTH) + 1);
			
			StringBuilder monthYearShareFolderName = new StringBuilder();
			monthYearShareFolderName.append(year);
			monthYearShareFolderName.append("-");
			monthYearShareFolderName.append(month);
			
			BoxFolder.Info monthYearShareFolderInfo = null;
			
			TaskLogger.fine(CLASS_NAME, methodName, "Looking for year-month folder: " + monthYearShareFolderName.toString());
			
			monthYearShareFolderInfo = getBoxFolder(userShareFolder, monthYearShareFolderName.toString());
			
			if(monthYearShareFolderInfo == null) {
	            TaskLogger.fine(CLASS_NAME, methodName, "Year-Month folder was not found... creating the folder in box" );
				//Create the Year-Month folder
	            monthYearShareFolderInfo = userShareFolder.createFolder(monthYearShareFolderName.toString());
	            destinationFolder = monthYearShareFolderInfo.getResource();
			} else {
		        destinationFolder = monthYearShareFolderInfo.getResource();
			}
		}
				
		return destinationFolder;
	}
	
	/**
	 * Locks the prior Box file, uploads the new content as a version, renames it to a checked name
	 * and unlocks it. If anything fails after the lock, it still tries to unlock with the prior
	 * file id, logging rather than throwing if that fails too. The content stream is always
	 * closed.
	 */
	private BoxFile checkinNewVersionForSharing(RepositoryConfig shareRepositoryConfig, String priorVersionFileId, DocumentInfo docInfo, BoxFolder sharingFolder) {

		final String methodName = "checkinNewVersionForSharing";
		
		BoxFile newVersion = null;
		boolean locked = false;
		boolean uploaded = false;
		InputStream is = docInfo.getInputStream();
		
		try {
			//Let BOX know we are currently checking out/editing the file	
	        TaskLogger.fine(CLASS_NAME, methodName, "Locking prior version. File id is: " + priorVersionFileId);
	        // Locking comes first and is recorded in locked so the error path knows whether an
	        // unlock is needed.
	        BoxUtil.lockFile(shareRepositoryConfig, boxDstConnection.getConnection(), priorVersionFileId);
	        locked = true;

	        TaskLogger.fine(CLASS_NAME, methodName, "Getting file...");
			//Getting the prior version to be updated by the new version
			newVersion = new BoxFile(boxDstConnection.getConnection(), priorVersionFileId);
			
	        TaskLogger.fine(CLASS_NAME, methodName, "Uploading new version...");
			//Checkin the new version of the file
			newVersion.uploadVersion(is);
			uploaded = true;
			
	        TaskLogger.fine(CLASS_NAME, methodName, "Checking document name. Name before check: " + docInfo.getDocumentName() );

			//Check the name of the document prior to uploading
			String documentName = this.checkDocumentName(docInfo, sharingFolder);
			
	        TaskLogger.fine(CLASS_NAME, methodName, "After checking document name: " + documentName);
	        
			//The new version might have a filename that is different than that of the other version, so its important to ensure the
			//the updated file name is the same as the name used when creating the file (i.e. the name provided by the service).
			BoxFile.Info newVersionInfo = newVersion.getInfo();
			// Renaming after the upload keeps the Box file name equal to the checked name even
			// when the new content arrives under a different name.
			newVersionInfo.setName(documentName);
			newVersion.updateInfo(newVersionInfo);
			
	        TaskLogger.fine(CLASS_NAME, methodName, "Unlocking file after versioning. File ID is: " + newVersion.getID());
	        BoxUtil.unlockFile(shareRepositoryConfig, boxDstConnection.getConnection(), newVersion.getID());
	        locked = false;
	        
		} catch (Exception ex) {
            TaskLogger.severe(CLASS_NAME, methodName, "Error creating new document version", ex);
            if (!uploaded) {
            	newVersion = null;
            }
            if (locked) {
            	try {
            		BoxUtil.unlockFile(shareRepositoryConfig, boxDstConnection.getConnection(), priorVersionFileId);
            	} catch (Exception e) {
            		TaskLogger.severe(CLASS_NAME, methodName, "Error unlocking file after failed versioning", e);
            	}
            }
			
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				
			} catch (Exception e) {
				//Ignore errors on close
			}
		}
		
		// Null if the BoxFile was never created or the upload failed. Otherwise the file object is returned, even when
		// a later step threw.
		return newVersion;
		
	}
	
	/**
	 * Uploads the content with a multipart POST to the upload URL and returns a BoxFile for the id
	 * in the response. Returns null when the name check, the upload or the response parsing fails;
	 * only a 409 on upload is handled by renaming and retrying.
	 */
	private BoxFile addDocumentForSharing(DocumentInfo docInfo, BoxFolder sharingFolder) {
		
		final String methodName = "shareDocumentToBox";
		
		BoxFile newFile = null;
		
		InputStream is = docInfo.getInputStream();
		
		try {			
			//Upload document to shared box folder
	    		String documentName = this.checkDocumentName(docInfo, sharingFolder);
	    		TaskLogger.fine(CLASS_NAME, methodName, "Scrubbed document name: " + documentName);

	    		boolean successfulAdd = false;
	    		while(!successfulAdd) {
	    			
	    			StringBuffer urlString = new StringBuffer();
	    			urlString.append(boxDstConnection.getConnection().getBaseUploadURL());
	    			urlString.append("files/content");
	    			URL url = new URL(urlString.toString());
	    			// build the multipart form to send
	    			BoxMultipartRequest boxRequest = new BoxMultipartRequest(boxDstConnection.getConnection(), url);
	    			// parent_id places the file in the sharing folder resolved by
	    			// getBoxSharingFolder.
	    			boxRequest.putField("parent_id", sharingFolder.getID());
	    			boxRequest.setFile(is, documentName);
	    			//send request and capture response
	    			BoxJSONResponse response = null;
	    			try {
	    				response = (BoxJSONResponse) boxRequest.send();
	    				
	    				TaskLogger.fine(CLASS_NAME,methodName, "Document upload successful");
	    				successfulAdd = true;

	    				//Extract file Id from response to return
	    				JsonObject collection = JsonObject.readFrom(response.getJSON());
	    				JsonArray entries = collection.get("entries").asArray();
	    				JsonObject fileInfo = entries.get(0).asObject();
	    				String fileId = fileInfo.get("id").asString();
	    				newFile = new BoxFile(boxDstConnection.getConnection(), fileId);
	    			} catch (BoxAPIException be) {
	    			
	    				//If we found a name collision
	    				if (be.getResponseCode() == 409) {
	    					TaskLogger.fine(CLASS_NAME, methodName, "Name collision found on document upload. Adjusting name...");
	    					// Only the name changes between attempts; the same content stream
	    					// object is used in the next request.
	    					documentName = adjustDocumentNameForCollision(documentName);
	    				}
	    				else {
	                    TaskLogger.severe(CLASS_NAME, methodName, "Error occured uploading document", be);
	    					throw be;
	    				}
	    			}		
	    		}
			
		} catch (Exception ex) {
            // The exception is logged and null is returned, so shareItem creates no link and
            // returns "".
            TaskLogger.severe(CLASS_NAME, methodName, "Error sharing document to Box", ex);
			
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				
			} catch (Exception e) {
				//Ignore errors on close
			}
		}
		
		return newFile;
				
	}
	
	public String getRedactionUrl() {
		return redactionUrl;
	}

	public void setRedactionUrl(String redactionUrl) {
		this.redactionUrl = redactionUrl;
	}
	/**
	 * Callers treat a null result as "folder not present" and create the folder in response.
	 */
	private BoxFolder.Info getBoxFolder(BoxFolder parentFolder, String folderName) {

		final String methodName = "getReplicationRootFolder";

		// Look up the named folder within the parent folder
        TaskLogger.fine(CLASS_NAME, methodName, "Get replication root folder");
		// The lookup is delegated with the current Box connection; only the parent folder and the
		// exact name are passed.
		BoxFolder.Info folderInfo = Utils.getBoxFolder(parentFolder,this.boxDstConnection.getConnection(), folderName);

		return folderInfo;
	}
}
