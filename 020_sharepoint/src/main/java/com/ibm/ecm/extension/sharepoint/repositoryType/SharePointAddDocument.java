/*
 * Copies one document from a source repository into a SharePoint document library folder through
 * SharePoint's REST API, then writes list item field values onto the new file and checks it in
 * when needed. execute normalizes the target location URL, obtains a Connection, optionally
 * resolves a library's root folder, derives the contextInfo URL used for form digests, and then
 * calls addDocument followed by setProperties. addDocument reads the content into memory and trims
 * and quote-escapes the file name. It then either resolves name clashes through adjustName or
 * checks out an existing file, and uploads with Files/Add; its result tells setProperties whether
 * a check-in must follow. The instance fields nameTrimmed and newDocumentName are reset at the
 * start of execute, written during the upload and returned to the client, while any exception
 * inside execute's try block becomes an error JSON response built by
 * SharePointRepositoryUtils.handleException.
 */
package com.ibm.ecm.extension.sharepoint.repositoryType;

import com.filenet.api.core.ObjectStore;
import com.filenet.api.util.Id;
import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.sharepoint.repositoryType.model.Connection;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Plugin service whose helpers report name-trimming results through instance fields, so execute
 * resets those fields before doing any other work.
 */
public class SharePointAddDocument extends PluginService {
	
	/**
	 * Upper bound on a file name's length including its extension, applied on the first trim in
	 * addDocument and to each numbered variant from adjustName; a 140-character name ending in
	 * .pdf keeps its first 124 characters plus .pdf, giving exactly 128.
	 */
	private static int MAXLEN_DOCUMENT_NAME_LENGTH = 128; 
	/*
	 *  full path length needs to be less than 260 characters
	 *  "GetFolderByServerRelativeUrl('" + location_url + "')/Files/Add(url='" + document_name + "')"
	 */
	private static int MAXLEN_URL_LENGTH = 260;
	
	/**
	 * Service id reported to the plugin framework.
	 */
	public String getId() {
		return "SharePointAddDocument";
	}

	/**
	 * Returning null means this service adds a new operation and replaces no built-in service.
	 */
	public String getOverriddenService() {
		return null;
	}
	
	/**
	 * Becomes true when addDocument or adjustName shortens a name for either length limit; execute
	 * copies it into the response.
	 */
	private boolean nameTrimmed = false;
	/**
	 * Last name produced by adjustName, still with doubled single quotes; stays empty when no name
	 * clash occurred, and execute undoes the doubling before returning it.
	 */
	private String newDocumentName = "";
	/**
	 * Helper for HTTP calls, JSON parsing and error responses, created anew at the start of every
	 * execute call.
	 */
	private SharePointRepositoryUtils spUtils;

	/**
	 * Reads repositoryId, locationUrl and locationType, then runs the connection, upload and
	 * property steps in that order, writing exactly one JSON response at the end. locationType is
	 * parsed before the try block, so a missing or non-numeric value throws out of execute instead
	 * of producing an error response. closeDialog starts false and becomes true only after
	 * addDocument returns, so a failure in setProperties is reported with closeDialog true while
	 * the file is already in SharePoint.
	 */
	public void execute(PluginServiceCallbacks callbacks, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "execute";
		callbacks.getLogger().logEntry(this, methodName, request);
		Date entryDate = callbacks.getLogger().logPerf(this, methodName, request, "SharePointAddDocument.execute - start");
		spUtils = new SharePointRepositoryUtils();
		// Both fields keep their values from the previous call on this instance, so they must be
		// cleared before addDocument can set them.
		nameTrimmed = false;
		newDocumentName = "";
		JSONResponse jsonResponse = new JSONResponse();
		boolean closeDialog = false;
		
		String sharePointRepositoryId = request.getParameter("repositoryId");
		String locationUrl = request.getParameter("locationUrl");
		Integer locationType = Integer.parseInt(request.getParameter("locationType"));
		callbacks.getLogger().logDebug(this, methodName, "sharePointRepositoryId=" + sharePointRepositoryId + "; locationUrl=" + locationUrl + "; locationType=" + locationType.toString());
		StringBuilder functionUrl = new StringBuilder();
		functionUrl.append(locationUrl);
		// Appends a slash unless the URL already ends with one, so later suffixes such as
		// RootFolder, Files or Files/Add(...) become new path segments; a location ending in
		// ('/sites/a/Docs') gets '/' added, while an empty string is left unchanged because
		// lastIndexOf returns -1, which equals length - 1.
		if (locationUrl.lastIndexOf("/") != (locationUrl.length()-1))
		{
			functionUrl.append("/");
		}
		locationUrl = functionUrl.toString();
		try {
			ResourceBundle bundle = ResourceBundle.getBundle("com.ibm.ecm.extension.sharepoint.nls.messages",
					request.getLocale(), getClass().getClassLoader());

			/*
			 * setup connection to SharePoint
			 */
			callbacks.getLogger().logDebug(this, methodName, "Getting connection");
			Date connectionDate = callbacks.getLogger().logPerf(this, methodName, request, "Getting connection - start");
			// Looks up a connection already opened for the target repository id; the cast assumes
			// the plugin stores Connection objects there.
			Connection connection = (Connection) callbacks.getPluginRepositoryConnection(sharePointRepositoryId);
			
			/* 
			 * if connection is null, try to get a connection to the location url
			 */
			if (connection==null) {
				callbacks.getLogger().logDebug(this, methodName, "Getting connection for site using existing repository");
				// Fallback when nothing is registered under the id: the helper is asked for a
				// connection matching the location URL.
				connection = spUtils.getConnectionForHost(request, callbacks, locationUrl);
			}
			callbacks.getLogger().logPerf(this, methodName, request, connectionDate, "Getting connection - completed");

			// When both lookups fail, the result is a session-expired response and nothing is read
			// or uploaded.
			if (connection==null) {
				callbacks.getLogger().logDebug(this, methodName, "Session expired");
				jsonResponse = spUtils.getSessionExpiredJSONResponse(bundle);
			} else {
				// For locationType 1 the location itself is not the upload folder: its RootFolder
				// resource is read, and the folder's own item URL, built from __metadata.id,
				// replaces locationUrl with a trailing slash, so the Files requests that follow
				// target that folder.
				if (locationType.intValue()==1) {
					try {
						/*
						 * need to determine if creating at the root folder
						 * level or another folder in the library.
						 */
						callbacks.getLogger().logDebug(this, methodName, "Building URL for root folder in library");
						StringBuilder rootFolderUrl = new StringBuilder(locationUrl);
						rootFolderUrl.append("RootFolder");
						
						Date rootFolderDate = callbacks.getLogger().logPerf(this, methodName, request, "Getting root folder - start");
						String sharePointResponse = spUtils.callService(rootFolderUrl.toString(), connection.httpclient, false, request);
						callbacks.getLogger().logPerf(this, methodName, request, rootFolderDate, "Getting root folder - completed");
						
						JSONObject rootFolderJson = spUtils.parseJson(sharePointResponse);
						
						JSONObject metadata = (JSONObject)rootFolderJson.get("__metadata");
						locationUrl = spUtils.getItemUrl(rootFolderUrl.toString(), (String)metadata.get("id")) + "/";
						callbacks.getLogger().logDebug(this, methodName, "New location URL: " + locationUrl);
					} catch(SharePointException spEx) {
						callbacks.getLogger().logError(this, methodName, spEx);
						if (spEx.getStatusCode() == 404) {
							callbacks.getLogger().logError(this, methodName, "Unable to find root folder. " + spEx.getMessage());
						}
						// Rethrown after logging so the outer catch builds the error response; a
						// 404 only adds a log line saying the root folder was missing.
						throw spEx;					
					}
				}
				
				/*
				 * get values from the request that will be used later
				 */
				String sourceRepositoryId = request.getParameter("sourceRepositoryId");
				callbacks.getLogger().logDebug(this, methodName, "sourceRepositoryId: " + sourceRepositoryId);
				String sourceRepositoryType = request.getParameter("sourceRepositoryType");
				callbacks.getLogger().logDebug(this, methodName, "sourceRepositoryType: " + sourceRepositoryType);
				String versionSeriesId = request.getParameter("versionSeriesId");
				callbacks.getLogger().logDebug(this, methodName, "versionSeriesId: " + versionSeriesId);
				String documentId = request.getParameter("documentId");
				callbacks.getLogger().logDebug(this, methodName, "documentId: " + documentId);
				// Boolean.parseBoolean returns false for a missing parameter, so forceCheckout and
				// versioningEnabled default to off.
				boolean forceCheckout = Boolean.parseBoolean(request.getParameter("forceCheckout")); 
				callbacks.getLogger().logDebug(this, methodName, "forceCheckout: " + forceCheckout);
				boolean versioningEnabled = Boolean.parseBoolean(request.getParameter("versioningEnabled"));
				callbacks.getLogger().logDebug(this, methodName, "versioningEnabled: " + versioningEnabled);
				
				// The form digest URL is derived from the REST root, so a location without /_api/
				// cannot be handled and fails here before any content is read.
				int index = locationUrl.indexOf("/_api/");
				if (index<0)
				{
					callbacks.getLogger().logError(this, methodName, "/_api/ not found in url");
					throw new Exception("Location url invalid");
				}
				
				/*
				 * build the form digest URL for SharePoint
				 */
				StringBuilder formDigestUrl = new StringBuilder();
				// index + 6 keeps the whole '/_api/' segment, so a location like
				// <site>/_api/web/GetFolderByServerRelativeUrl('...')/ yields
				// <site>/_api/contextInfo.
				formDigestUrl.append(locationUrl.substring(0, index+6));
				formDigestUrl.append("contextInfo");
				callbacks.getLogger().logDebug(this, methodName, "formDigestUrl: " + formDigestUrl.toString());
				
				Date synchObjectDate = callbacks.getLogger().logPerf(this, methodName, request, "Getting synch object - start");
				// The callbacks may return a lock object for the source repository; when they do,
				// the upload runs inside synchronized on it so uploads sharing that object run one
				// at a time, and when they return null it runs unguarded.
				Object synchObject = callbacks.getSynchObject(sourceRepositoryId, sourceRepositoryType);
				callbacks.getLogger().logPerf(this, methodName, request, synchObjectDate, "Getting synch object - completed");
				
				JSONObject addDocumentReturn;
				
				/*
				 * if SyncObject is returned in getSyncObject(), synchronize using it.
				 */
				if (synchObject!=null) {
					synchronized (synchObject) {
						addDocumentReturn = addDocument(callbacks, request, response, sourceRepositoryId, sourceRepositoryType,
								sharePointRepositoryId, locationUrl, connection.httpclient, formDigestUrl.toString(), 
								documentId, versionSeriesId, forceCheckout, versioningEnabled);
					}
				} else {
					addDocumentReturn = addDocument(callbacks, request, response, sourceRepositoryId, sourceRepositoryType,
							sharePointRepositoryId, locationUrl, connection.httpclient, formDigestUrl.toString(), 
							documentId, versionSeriesId, forceCheckout, versioningEnabled);
					
				}
				// Reached only when the upload succeeded; from here on an exception is reported
				// with closeDialog true.
				closeDialog = true;
				
				// addDocumentResponse holds the raw body of the Files/Add reply; its __metadata.id
				// is what setProperties uses to locate the new file.
				JSONObject jsonProperties = spUtils.parseJson((String)addDocumentReturn.get("addDocumentResponse"));

				setProperties(request, response, callbacks, connection.httpclient, 
						locationUrl, formDigestUrl.toString(), jsonProperties, 
						sourceRepositoryId, sourceRepositoryType, versionSeriesId, documentId, 
						((Boolean)addDocumentReturn.get("documentCheckedOut")).booleanValue(),
						versioningEnabled);
				
				JSONArray messages = new JSONArray();
				jsonResponse.put("messages", messages);
				jsonResponse.put("nameTrimmed", nameTrimmed);
				// The name is kept with doubled quotes for the URL, so '' is collapsed back to '
				// for display; it is empty when the original name was kept.
				jsonResponse.put("newDocumentName", newDocumentName.replaceAll("''","'"));
				
				messages.add(bundle.getString("document.copied"));
			}
		} catch (Exception ex) {
			callbacks.getLogger().logError(this, methodName, ex);
			
			// The bundle from the try block is out of scope here, so it is loaded again for the
			// error text.
			ResourceBundle bundle = ResourceBundle.getBundle("com.ibm.ecm.extension.sharepoint.nls.messages",
					request.getLocale(), getClass().getClassLoader());

			jsonResponse = spUtils.handleException(bundle, response, ex);
			jsonResponse.put("closeDialog", closeDialog);
		}
		callbacks.writeJSONResponse(jsonResponse, response);
		callbacks.getLogger().logPerf(this, methodName, request, entryDate, "SharePointAddDocument.execute - completed");
		callbacks.getLogger().logExit(this, methodName, request);
	}

	/**
	 * Uploads the source document's content to locationUrl and returns a JSONObject with two keys:
	 * documentCheckedOut, telling setProperties whether a check-in must follow, and
	 * addDocumentResponse, the raw JSON text of SharePoint's Files/Add reply. The file name is
	 * trimmed to both limits and quote-escaped. Then it is either renamed until free (overwrite
	 * false) or, for an existing file under overwrite with checkout or versioning, the existing
	 * file is checked out first. Any non-2xx upload status is thrown as a SharePointException.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject addDocument(PluginServiceCallbacks callbacks, HttpServletRequest request, HttpServletResponse response, String sourceRepositoryId, 
			String sourceRepositoryType, String sharePointRepositoryId, String locationUrl, CloseableHttpClient httpClient, 
			String digestUrl, String documentId, String versionSeriesId, boolean forceCheckout, boolean versioningEnabled) throws Exception {
		final String methodName = "addDocument";
		callbacks.getLogger().logEntry(this, methodName, request);
		Date entryDate = callbacks.getLogger().logPerf(this, methodName, request, "addDocument - start");
		
		String strVersionStatus = "";
		// Only p8 sources send a version status: a versionStatus parameter of 1 requests the
		// released version and any other number the current one; other repository types pass an
		// empty string, and for p8 a missing parameter makes parseInt throw.
		if (sourceRepositoryType.equalsIgnoreCase("p8")) {
			Integer versionStatus = Integer.parseInt(request.getParameter("versionStatus"));
			if (versionStatus.intValue()==1) {
				strVersionStatus = "released";
			} else {
				strVersionStatus = "current";
			}
		}
		
		/*
		 * get header data to pass onto SharePoint in request
		 */
		String acceptLanguageHeader = request.getHeader("Accept-Language");
		callbacks.getLogger().logDebug(this, methodName, "acceptLanguageHeader: " + acceptLanguageHeader);
	
		/*
		 * get the document content
		 */
		byte[] bytes = new byte[0];

		Date contentDate = callbacks.getLogger().logPerf(this, methodName, request, "Getting document content - start");
		PluginDocumentContent documentContent = callbacks.retrieveDocumentContent(sourceRepositoryId, sourceRepositoryType, 
				documentId, 0, versionSeriesId, strVersionStatus, "", 0, "");
		callbacks.getLogger().logPerf(this, methodName, request, contentDate, "Getting document content - completed");

		Date streamDate = callbacks.getLogger().logPerf(this, methodName, request, "Getting document content stream - start");
		// A null stream leaves bytes empty, so a zero-length file is uploaded under the same name.
		InputStream stream = documentContent.getInputStream();
		if (stream!=null)
		{
			callbacks.getLogger().logDebug(this, methodName, "Non-null content stream");
			try {
				// The whole content is buffered in memory because it is posted as a
				// ByteArrayEntity; the stream is closed in finally even if reading fails.
				bytes = IOUtils.toByteArray(stream);
			} finally {
				stream.close();
			}
		}
		callbacks.getLogger().logPerf(this, methodName, request, streamDate, "Getting document content stream - completed");
		
		// The file name comes from the source content, not from a request parameter, and is
		// dereferenced by length() below without a null check.
		String documentName = documentContent.getFileName();
		callbacks.getLogger().logDebug(this, methodName, "documentName: " + documentName);
		
		/*
		 * if the file name is greater than the MAX length, then trim the document name
		 */
		int nameLength = documentName.length();
		// First trim: only the part before the last dot is shortened, so the extension survives;
		// dotIndex > 0 means a name whose only dot is its first character, such as .profile, is
		// treated as having no extension and is cut plainly.
		if (nameLength>MAXLEN_DOCUMENT_NAME_LENGTH) {
			callbacks.getLogger().logDebug(this, methodName, "Trimming document name.");
			//trim the document name
			String extension = "";
			int dotIndex = documentName.lastIndexOf(".");
			if (dotIndex>0) {
				extension = documentName.substring(dotIndex);
			}
			StringBuilder nameBuilder = new StringBuilder();
			nameBuilder.append(documentName.substring(0,MAXLEN_DOCUMENT_NAME_LENGTH-extension.length()));
			nameBuilder.append(extension);
			documentName = nameBuilder.toString();
			callbacks.getLogger().logDebug(this, methodName, "Document name after trim: " + documentName);
			nameTrimmed = true;
		}
		
		/*
		 *  full path length needs to be less than 260 characters
		 *  "GetFolderByServerRelativeUrl('" + location_url + "')/Files/Add(url='" + document_name + "')"
		 */
		String urlDelimiter = "GetFolderByServerRelativeUrl('";
		// folderUrl is the server-relative path between GetFolderByServerRelativeUrl(' and the
		// last '), for example /sites/a/Docs, and its length is passed on to adjustName.
		int startIndex = locationUrl.indexOf(urlDelimiter) + urlDelimiter.length();
		int endIndex = locationUrl.lastIndexOf("')");
		String folderUrl = locationUrl.substring(startIndex, endIndex);
		int folderUrlLength = folderUrl.length();
		nameLength = documentName.length();
		// Second trim keeps folder path plus name within 260 characters. Example: a 200-character
		// folder and an 80-character name ending in .docx give 280, so allowableNameLength is 260
		// - 200 - 5 = 55 and the name becomes 55 characters plus .docx. If 1 or fewer characters
		// would remain, the name is left as is, only an error is logged, and the upload still goes
		// ahead.
		if ((folderUrlLength + nameLength)>MAXLEN_URL_LENGTH) {
			callbacks.getLogger().logDebug(this, methodName, "Trimming document name due to URL length.");
			//trim the document name
			String extension = "";
			int dotIndex = documentName.lastIndexOf(".");
			if (dotIndex>0) {
				extension = documentName.substring(dotIndex);
			}
			int allowableNameLength = MAXLEN_URL_LENGTH - folderUrlLength - extension.length();
			if (allowableNameLength>1) {
				StringBuilder nameBuilder = new StringBuilder();
				nameBuilder.append(documentName.substring(0,allowableNameLength));
				nameBuilder.append(extension);
				documentName = nameBuilder.toString();
				callbacks.getLogger().logDebug(this, methodName, "Document name after trim for URL: " + documentName);
				nameTrimmed = true;
			} else {
				callbacks.getLogger().logError(this, methodName, "Unable to trim document name for URL length: " + folderUrl + " " + documentName);
			}
		}
		
		/*
		 * If document name contains a single quote, then double the quote so that it will be escaped properly.
		 */
		documentName = documentName.replaceAll("'", "''");
		// From here on documentName carries doubled quotes, so O'Brien.doc is O''Brien.doc both in
		// the existence filter and in Files/Add; adjustName expects and returns this escaped form.
		callbacks.getLogger().logDebug(this, methodName, "Document name after escaping quotes: " + documentName);
		
		// overwrite is placed straight into the Files/Add URL and also decides which of the two
		// branches below runs; a missing parameter means false.
		Boolean overwrite = Boolean.parseBoolean(request.getParameter("overwrite"));
		callbacks.getLogger().logDebug(this, methodName, "Overwrite parameter: " + overwrite.toString());
		/*
		 * get the form digest from SharePoint
		 */
		Date digestDate = callbacks.getLogger().logPerf(this, methodName, request, "Getting form digest - start");
		// A form digest from the contextInfo endpoint is needed in the X-RequestDigest header of
		// the checkout and upload requests that follow.
		String digestResponse = spUtils.callService(digestUrl, httpClient, true, request);
		callbacks.getLogger().logPerf(this, methodName, request, digestDate, "Getting form digest - completed");
		
		JSONObject digestJson = spUtils.parseJson(digestResponse);

		JSONObject contextJson = (JSONObject)digestJson.get("GetContextWebInformation");

		String digest = (String)contextJson.get("FormDigestValue");
		callbacks.getLogger().logDebug(this, methodName, "Form digest: " + digest);
		
		
		boolean documentCheckedOut = false;
		/*
		 * if document is not allowed to be overwritten, then:
		 *   Check for document name with 'Files?$select=Exists&$filter=Name eq document_name
		 *   if document exists, then rename document name to be document Name with (#) appended,
		 *     increment the number until it is not found.
		 */
		if (!overwrite) {
			// Each pass queries Files filtered by the current name; an empty result, a result
			// without Exists, or Exists false ends the loop. Otherwise adjustName supplies the
			// next candidate, so report.docx, then report (2).docx, then report (3).docx are
			// tried, one HTTP call per attempt, until SharePoint reports a free name or a call
			// throws.
			boolean goodName = false;
			while (!goodName) {
				StringBuilder checkDocumentUrl = new StringBuilder(locationUrl);
				checkDocumentUrl.append("Files?$select=Exists&$filter=Name eq '");
				checkDocumentUrl.append(documentName);
				checkDocumentUrl.append("'");
				
				callbacks.getLogger().logDebug(this, methodName, "Checking for document. URL: " + checkDocumentUrl);
				Date checkDate = callbacks.getLogger().logPerf(this, methodName, request, "Checking for document - start");			
				String checkDocumentResponse = spUtils.callService(checkDocumentUrl.toString(), httpClient, false, request);
				callbacks.getLogger().logPerf(this, methodName, request, checkDate, "Checking for document - completed");
				
				JSONObject checkDocumentJson = spUtils.parseJson(checkDocumentResponse);
				JSONArray resultsJsonArray = (JSONArray)checkDocumentJson.get("results");
				if (resultsJsonArray.isEmpty()) {
					callbacks.getLogger().logDebug(this, methodName, "Document not found");
					goodName = true;
				} else {
					JSONObject resultsJsonObject = (JSONObject)resultsJsonArray.get(0);
					if (resultsJsonObject.containsKey("Exists")) {
						// The cast and unboxing rely on Exists being a JSON boolean.
						goodName = !(Boolean)resultsJsonObject.get("Exists");
					} else {
						callbacks.getLogger().logDebug(this, methodName, "Document not found");
						goodName = true;
					}
				}
				
				if (!goodName) {
					callbacks.getLogger().logDebug(this, methodName, "Document found");
					// The chained assignment keeps newDocumentName equal to the name finally
					// uploaded, since the last adjusted name is the one that passed the check.
					documentName = newDocumentName = adjustName(callbacks, request, documentName, folderUrlLength);	
				}
			} //while
			// A renamed or new file needs no checkout call, but with forceCheckout the flag still
			// asks setProperties for a check-in afterwards.
			if (forceCheckout) {
				documentCheckedOut = true;
			}
		} else {
			/*
			 *  else {
			 *    file can be overwritten
			 *    if force checkout or versioning is enabled, then check whether the document exists
			 *    if document exists, then check it out and set documentCheckedOut = true;
			 *    else if forceCheckout is true, then set document to be force checked out later
			 *  }
			 */
			if (forceCheckout || versioningEnabled) {
				// Overwrite branch: the existence check runs only when forceCheckout or
				// versioningEnabled is set; otherwise documentCheckedOut stays false and the
				// upload simply replaces any existing file.
				boolean documentExists = false;
				StringBuilder checkDocumentUrl = new StringBuilder(locationUrl);
				checkDocumentUrl.append("Files?$select=Exists&$filter=Name eq '");
				checkDocumentUrl.append(documentName);
				checkDocumentUrl.append("'");
				
				callbacks.getLogger().logDebug(this, methodName, "Checking for document. URL: " + checkDocumentUrl);
				Date checkDate = callbacks.getLogger().logPerf(this, methodName, request, "Checking for document - start");
				String checkDocumentResponse = spUtils.callService(checkDocumentUrl.toString(), httpClient, false, request);
				callbacks.getLogger().logPerf(this, methodName, request, checkDate, "Checking for document - completed");
				
				JSONObject checkDocumentJson = spUtils.parseJson(checkDocumentResponse);
				JSONArray resultsJsonArray = (JSONArray)checkDocumentJson.get("results");
				JSONObject resultsJsonObject = null;
				if (!resultsJsonArray.isEmpty()) {
					resultsJsonObject = (JSONObject)resultsJsonArray.get(0);
					if (resultsJsonObject.containsKey("Exists")) {
						documentExists = (Boolean)resultsJsonObject.get("Exists");
					}
				}
				
				// An existing file is checked out before being replaced, using the item URL built
				// from its __metadata.id and the digest; a failed checkout is swallowed and
				// documentCheckedOut is still set, so a check-in is attempted later regardless.
				if (documentExists) {
					JSONObject metadata = (JSONObject)resultsJsonObject.get("__metadata");
					String documentUrl = spUtils.getItemUrl(checkDocumentUrl.toString(), (String)metadata.get("id"));
					StringBuilder checkoutUrl = new StringBuilder(documentUrl);
					checkoutUrl.append("/Checkout()");
					
					Date checkOutDate = callbacks.getLogger().logPerf(this, methodName, request, "Checking out document - start");
					try {
						spUtils.callService(checkoutUrl.toString(), httpClient, true, request, digest);
					} catch(SharePointException ex) {
						// checkout failures are ignored
					}
					callbacks.getLogger().logPerf(this, methodName, request, checkOutDate, "Checking out document - completed");
					documentCheckedOut = true;
				} else {
					// No existing file: only forceCheckout marks the new upload for a later
					// check-in; versioningEnabled alone does not.
					if(forceCheckout) {
						documentCheckedOut = true;
					}
				}
			}

		}
		
		/*
		 * create new request to add the document
		 */
		HttpEntity postEntity = new ByteArrayEntity(bytes);

		// The upload URL is locationUrl + Files/Add(url='<escaped name>',overwrite=<true|false>),
		// with the body carrying the raw bytes.
		StringBuilder addDocumentUrl = new StringBuilder(locationUrl);
		addDocumentUrl.append("Files/Add(url='");
		addDocumentUrl.append(documentName);
		addDocumentUrl.append("',overwrite=");
		addDocumentUrl.append(overwrite.booleanValue());
		addDocumentUrl.append(")");
		callbacks.getLogger().logDebug(this, methodName, "Add document URL: " + addDocumentUrl.toString());
		
		URL url = new URL(addDocumentUrl.toString());
		// Rebuilding through the seven-argument URI constructor percent-encodes characters not
		// allowed in a path or query, such as spaces in folder or file names, which parsing the
		// string directly would reject.
		URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());

		HttpPost httppost = new HttpPost(uri);
		// Besides the JSON accept and content types, the request carries the digest and the
		// Accept-Language header copied from the incoming servlet request.
		httppost.addHeader("ACCEPT", "application/json;odata=verbose");
		httppost.addHeader("X-RequestDigest", digest);
		httppost.addHeader("binaryStringRequestBody", "true");
		httppost.addHeader("content-type","application/json;odata=verbose");
		httppost.addHeader("Accept-Language", acceptLanguageHeader);
		
		httppost.setEntity(postEntity);			
		Date uploadDate = callbacks.getLogger().logPerf(this, methodName, request, "Uploading content to SharePoint - start");
		// The response is closed in finally whatever happens while its body is read or its status
		// checked.
		CloseableHttpResponse addDocumentResponse = httpClient.execute(httppost);
		callbacks.getLogger().logPerf(this, methodName, request, uploadDate, "Uploading content to SharePoint - completed");
		
		StringBuilder responseBody = new StringBuilder();
		try {
			HttpEntity entity = addDocumentResponse.getEntity();

			InputStream str = entity.getContent();
			BufferedReader br = new BufferedReader(new InputStreamReader(str, "UTF-8"));
			String output;
			// readLine drops line breaks, so the body is stored as one concatenated string; it is
			// read before the status check so error messages can include it.
			while ((output = br.readLine())!=null){
				responseBody.append(output);
			}
			EntityUtils.consume(entity);
			StatusLine status = addDocumentResponse.getStatusLine();
			int statusCode = status.getStatusCode();
			// Any status outside 200–299 fails the copy; 404 maps to a folder-not-found message
			// key and every other code to a generic not-added key.
			if (statusCode<200||statusCode>=300){
				callbacks.getLogger().logError(this, methodName, "Error adding document. Status code: " + statusCode + "Response: " + responseBody.toString());
				if (statusCode == 404) {
					throw new SharePointException(statusCode, responseBody.toString(), 
						"sharepoint.error.add.library.folder.not.found");
				} else {
					throw new SharePointException(statusCode, responseBody.toString(), 
					"error.exception.document.not.added");
				}
			}
		}
		finally {
			addDocumentResponse.close();
		}
		// documentCheckedOut goes back as a Boolean, which execute unboxes when calling
		// setProperties.
		JSONObject returnObject = new JSONObject();
		returnObject.put("documentCheckedOut", documentCheckedOut);
		returnObject.put("addDocumentResponse", responseBody.toString());
		callbacks.getLogger().logPerf(this, methodName, request, entryDate, "addDocument - completed");
		
		callbacks.getLogger().logExit(this, methodName, request);
		return returnObject;
	}
	
	/**
	 * Builds the next numbered variant of a name that already exists. The input arrives with
	 * doubled quotes; the part before the last dot is split off, a trailing ' (n)' with numeric n
	 * is replaced by ' (n+1)', and any other name gets ' (2)'. Both length limits are enforced by
	 * shortening only the base, and the result returns with quotes doubled again. Examples:
	 * Plan.docx gives Plan (2).docx, Plan (4).docx gives Plan (5).docx, and Plan (x).docx gives
	 * Plan (x) (2).docx.
	 */
	private String adjustName(PluginServiceCallbacks callbacks, HttpServletRequest request, String documentName, int folderUrlLength) {
		final String methodName = "adjustName";
		callbacks.getLogger().logEntry(this, methodName, request);
		
		callbacks.getLogger().logDebug(this, methodName, "Document name: " + documentName);
		
		String extension = "";
		String namePart = "";
		int dotIndex = documentName.lastIndexOf(".");
		// Unlike addDocument, the test here is dotIndex > -1, so a name such as .profile is all
		// extension with an empty base and becomes ' (2).profile'.
		if (dotIndex>-1) {
			extension = documentName.substring(dotIndex);
			namePart = documentName.substring(0, dotIndex);
		} else {
			callbacks.getLogger().logDebug(this, methodName, "Extension not found.");
			namePart = documentName;		
		}
		
		/*
		 * Since the doubling of single quotes has already occurred, we'll remove a set here in order to make the check easier.
		 */
		namePart = namePart.replaceAll("''", "'");
		
		// digit starts at 1, so a name without a valid counter receives 2 after the increment
		// below.
		Integer digit = 1;
		int firstParen = namePart.lastIndexOf(" (");
		int lastParen = namePart.lastIndexOf(")");
		boolean foundDigit = false;
		String docNameWork = namePart;
		// A counter is recognised only when the base ends with ')' and ' (' occurs after index 1;
		// a base such as 'a (3)' has ' (' at index 1, so it is not parsed and becomes 'a (3) (2)'.
		// If the text between the parentheses is not an integer, foundDigit stays false and the
		// whole base is kept.
		if (lastParen==namePart.length()-1 && firstParen>1) {
			docNameWork = namePart.substring(0, firstParen);
			String digitString = namePart.substring(firstParen+2, lastParen);
			try {
				digit = Integer.parseInt(digitString);				
				callbacks.getLogger().logDebug(this, methodName, "Found digit in file name.");
				foundDigit = true;
			} catch (Exception ex) {
				//just ignore. Not a digit
			}
		}
		digit = new Integer(digit.intValue()+1);
		StringBuilder newDigitString = new StringBuilder();
		newDigitString.append(" (");
		newDigitString.append(digit.toString());
		newDigitString.append(")");
		
		StringBuilder docNameBuilder = new StringBuilder();
		if (foundDigit) {
			docNameBuilder.append(docNameWork);
		} else {
			docNameBuilder.append(namePart);			
		}
		
		int nameLength = docNameBuilder.length() + newDigitString.length() + extension.length();
		
		/*
		 * if the file name is greater than the MAX length, then trim the document name
		 */
		if (nameLength>MAXLEN_DOCUMENT_NAME_LENGTH) {
			callbacks.getLogger().logDebug(this, methodName, "Trimming document name.");
			//trim the document name
			int validDocumentNameLength = MAXLEN_DOCUMENT_NAME_LENGTH - (newDigitString.length() + extension.length());
			docNameBuilder.setLength(validDocumentNameLength);
			callbacks.getLogger().logDebug(this, methodName, "Document name after trim: " + docNameBuilder.toString());
			nameTrimmed = true;
		}

		/*
		 *  full path length needs to be less than 260 characters
		 *  "GetFolderByServerRelativeUrl('" + location_url + "')/Files/Add(url='" + document_name + "')"
		 */
		if ((folderUrlLength + docNameBuilder.length() + newDigitString.length() + extension.length())>MAXLEN_URL_LENGTH) {
			callbacks.getLogger().logDebug(this, methodName, "Trimming document name due to folder URL length.");
			//trim the document name
			int validDocumentNameLength = MAXLEN_URL_LENGTH - (folderUrlLength + newDigitString.length() + extension.length());
			docNameBuilder.setLength(validDocumentNameLength);
			callbacks.getLogger().logDebug(this, methodName, "Document name after trim for URL length: " + docNameBuilder.toString());
			nameTrimmed = true;
		}
		
		docNameBuilder.append(newDigitString);
		docNameBuilder.append(extension);
		String newDocumentName = docNameBuilder.toString();
		callbacks.getLogger().logDebug(this, methodName, "New document name: " + newDocumentName);
		callbacks.getLogger().logExit(this, methodName, request);

		/*
		 * If document name contains a single quote, then double the quote so that it will be escaped properly.
		 */
		return newDocumentName.replaceAll("'", "''");
	}
		
	/**
	 * Writes the requested field values onto the list item of the just-uploaded file and, if
	 * checkinRequired, checks it in. It reads the item's ListItemAllFields to learn its entity
	 * type, Id, etag, Modified time and UI version. It turns the properties request parameter into
	 * a MERGE body, posts it to libraryUrl/Items(Id), then sends Checkin. It returns the check-in
	 * response when a check-in runs, otherwise the MERGE response body; execute does not use the
	 * result.
	 */
	@SuppressWarnings({ "unchecked" })
	private String setProperties(HttpServletRequest request, HttpServletResponse response, PluginServiceCallbacks callbacks,
			CloseableHttpClient httpClient, String locationUrl, String digestUrl, JSONObject jsonProperties, 
			String sourceRepositoryId, String sourceRepositoryType, String versionSeriesId, String documentId, 
			boolean checkinRequired, boolean versioningEnabled) throws Exception {
		final String methodName = "setProperties";
		callbacks.getLogger().logEntry(this, methodName, request);
		Date entryDate = callbacks.getLogger().logPerf(this, methodName, request, "setProperties - start");
		
		boolean minorVersioningEnabled = Boolean.parseBoolean(request.getParameter("minorVersioningEnabled"));
		callbacks.getLogger().logDebug(this, methodName, "minorVersioningEnabled: " + minorVersioningEnabled);
		
		/*
		 * get properties from request
		 */
		String strProperties = request.getParameter("properties");
		JSONArray modifiedProperties = new JSONArray();
		// properties must be JSON array text; in each element fieldTypeKind, UISupported and
		// hasDefault are dereferenced without null checks, so each must be present.
		modifiedProperties = JSONArray.parse(strProperties);
		
		/*
		 * determine the URL for the properties of the newly added document
		 */
		callbacks.getLogger().logDebug(this, methodName, "Getting SharePoint document properties");		
		JSONObject metadata = (JSONObject) jsonProperties.get("__metadata");

		// docUrl points at the new file and is reused later as the base of the Checkin call;
		// ListItemAllFields is its list item.
		String docUrl = spUtils.getItemUrl(locationUrl, metadata.get("id").toString());
		StringBuilder urlBuilder = new StringBuilder(docUrl);
		urlBuilder.append("/ListItemAllFields");
		
		/*
		 * get all properties of the newly added document
		 */
		Date getPropertiesDate = callbacks.getLogger().logPerf(this, methodName, request, "Getting document properties - start");
		String sharePointResponse = spUtils.callService(urlBuilder.toString(), httpClient, false, request);			
		callbacks.getLogger().logPerf(this, methodName, request, getPropertiesDate, "Getting document properties - completed");
		
		JSONObject documentProperties = spUtils.parseJson(sharePointResponse); 
		
		JSONObject jsonUpdateProperties = new JSONObject();
		JSONObject jsonMetadata = new JSONObject();
		
		JSONObject propertiesMetadata = (JSONObject)documentProperties.get("__metadata");
		// A verbose OData MERGE body must name the item's entity type, so __metadata.type is
		// copied from the item just read.
		jsonMetadata.put("type", propertiesMetadata.get("type"));
		jsonUpdateProperties.put("__metadata", jsonMetadata);
		
		/*
		 * if there are modified properties, then put the property into the 
		 *   JSONObject to send to SharePoint for update. 
		 */
		callbacks.getLogger().logDebug(this, methodName, "Processing properties...");
		for (int i = 0; i<modifiedProperties.size(); i++) {
			JSONObject modifiedProperty = (JSONObject)modifiedProperties.get(i);
			
			String propertyName = (String)modifiedProperty.get("name");
			callbacks.getLogger().logDebug(this, methodName, "Property: " + propertyName);
			String dataType = (String)modifiedProperty.get("dataType");
			callbacks.getLogger().logDebug(this, methodName, "DataType: " + dataType);
			Long fieldTypeKind = (Long)modifiedProperty.get("fieldTypeKind");
			callbacks.getLogger().logDebug(this, methodName, "FieldTypeKind: " + fieldTypeKind.toString());
			boolean UISupported = ((Boolean)modifiedProperty.get("UISupported")).booleanValue();
			callbacks.getLogger().logDebug(this, methodName, "UISupported: " + UISupported);
			boolean hasDefaultValue = ((Boolean)modifiedProperty.get("hasDefault")).booleanValue();
			callbacks.getLogger().logDebug(this, methodName, "hasDefaultValue: " + hasDefaultValue);
			
			Object propertyValue = modifiedProperty.get("value");
			// Skip rule: a null or empty-string value is dropped unless hasDefault is true; value
			// '' with hasDefault false is skipped, while '' with hasDefault true continues into
			// the type handling below.
			if (propertyValue==null) {
				callbacks.getLogger().logDebug(this, methodName, "Property value is null.");
				/*
				 * if there is no value set in propertyValue, then check if the property has a default value
				 */
				if (!hasDefaultValue) {
					continue;
				}
			} else {
				String propertyValueString = propertyValue.toString();
				callbacks.getLogger().logDebug(this, methodName, "Property value: " + propertyValueString);
				if(propertyValueString.length()==0 && !hasDefaultValue) {
					continue;
				}
			}
					
			String propertyGuidId = "";
			if (modifiedProperty.containsKey("guidId")) {
				propertyGuidId = (String)modifiedProperty.get("guidId");
				callbacks.getLogger().logDebug(this, methodName, "PropertyGuidId: " + propertyGuidId);
			}
			
			/*
			 * If this is a migrated document, then set the values for P8 and CM to ICC migrated properties
			 */
			if (  propertyGuidId.length()>0 && 
					(  sourceRepositoryType.equalsIgnoreCase("p8") || sourceRepositoryType.equalsIgnoreCase("cm") ) ) {
				if (propertyGuidId.equalsIgnoreCase("BFA371BC-56C4-11DE-8C80-388D56D89593")) {
					//ICCSP_MIGRATED_INFORMATION					
					String modifiedDate = (String) documentProperties.get("Modified");
					// The item's Modified time and OData__UIVersionString feed the MD and LV
					// entries of the migration text.
					String currentVersion = (String) documentProperties.get("OData__UIVersionString");
					String iccMetadata = getIccMigratedInformation(callbacks, sourceRepositoryId, sourceRepositoryType, 
							documentId, versionSeriesId, versioningEnabled, minorVersioningEnabled, modifiedDate, 
							currentVersion, checkinRequired);
					callbacks.getLogger().logDebug(this, methodName, "ICCSPMigratedInformation: " + iccMetadata);
					jsonUpdateProperties.put(propertyName, iccMetadata);
				} else if (propertyGuidId.equalsIgnoreCase("B26B39F8-56C4-11DE-8C3C-D08C56D89593")) {
					//ICCSP_IS_MIGRATED_DOC
					jsonUpdateProperties.put(propertyName, true);
				}
			} else if (propertyValue instanceof String) {
				// Non-empty xs:string values are sent as is, except for fieldTypeKind 11, which
				// becomes an object with Description and Url both set to the text; an empty
				// xs:string is sent only when UISupported.
				if (dataType.equalsIgnoreCase("xs:string")) {
					if (((String)propertyValue).length()>0) {
						if (fieldTypeKind.longValue()==11) {
							/*
							 * If it is a URL field type and there is a value, then set description and url in update properties
							 */
							String urlPropertyValue = (String)propertyValue;
							JSONObject urlObject = new JSONObject();
							urlObject.put("Description", urlPropertyValue);
							urlObject.put("Url", urlPropertyValue);
							jsonUpdateProperties.put(propertyName, urlObject);
						} else {
							jsonUpdateProperties.put(propertyName, propertyValue);							
						}
					}
					else {
						if(UISupported) {
							/*
							 * even if the length is 0, put it into the update properties in 
							 * case the property has a default value.
							 */
							jsonUpdateProperties.put(propertyName, propertyValue);							
						}
					}
				} else if (dataType.equalsIgnoreCase("xs:date")||dataType.equalsIgnoreCase("xs:timestamp")) {
					// Date and timestamp text is sent unchanged; an empty string becomes JSON
					// null.
					String dateValue = propertyValue.toString();
					if (dateValue.length()>0) {
						jsonUpdateProperties.put(propertyName, dateValue);
					} else {
						jsonUpdateProperties.put(propertyName, null);
					}
				} else {
					// Any other string-typed property is sent only when UISupported, with an empty
					// string turned into null.
					if (UISupported) {
						if (((String)propertyValue).length()>0) {
							jsonUpdateProperties.put(propertyName, propertyValue);
						} else {
							jsonUpdateProperties.put(propertyName, null);
						}
					}
				}
			} else {
				// Non-string values such as numbers, booleans or arrays: for fieldTypeKind 15 the
				// value is wrapped under a results key, otherwise it is sent unchanged.
				if (fieldTypeKind.longValue()==15) {
					JSONObject propertyValues = new JSONObject();
					propertyValues.put("results", propertyValue);
					jsonUpdateProperties.put(propertyName, propertyValues);
				} else {
					jsonUpdateProperties.put(propertyName, propertyValue);
				}
			}
		}
		
		String libraryUrl = request.getParameter("libraryUrl");
		/*
		 * build URL to Library Item in order to update the properties and perform metadata update.
		 */ 
		URL url = new URL(libraryUrl+"/Items("+documentProperties.get("Id")+")");
		// Encoded the same way as the upload URL, so spaces in the library path do not break the
		// request.
		URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
		callbacks.getLogger().logDebug(this, methodName, "URL for property update: " + uri.toString());
		
		String acceptLanguageHeader = request.getHeader("Accept-Language");
		callbacks.getLogger().logDebug(this, methodName, "Accept-Language: " + acceptLanguageHeader);

		/*
		 * get the form digest from SharePoint
		 */
		Date digestDate = callbacks.getLogger().logPerf(this, methodName, request, "Getting form digest - start");
		// A fresh digest is requested for the MERGE and the check-in, because this method receives
		// only the digest URL.
		String digestResponse = spUtils.callService(digestUrl, httpClient, true, request);
		callbacks.getLogger().logPerf(this, methodName, request, digestDate, "Getting form digest - completed");
		
		JSONObject digestJson = spUtils.parseJson(digestResponse);
		JSONObject contextJson = (JSONObject)digestJson.get("GetContextWebInformation");
		String digest = (String)contextJson.get("FormDigestValue");
		callbacks.getLogger().logDebug(this, methodName, "Form digest: " + digest);
		
		/*
		 * create new request to post the properties for the newly added library file
		 */
		HttpPost httppost = new HttpPost(uri);
		httppost.addHeader("ACCEPT", "application/json;odata=verbose");
		httppost.addHeader("Accept-Language", acceptLanguageHeader);
		httppost.addHeader("Content-Type", "application/json;odata=verbose");
		httppost.addHeader("X-RequestDigest", digest);
		String etag = (String)propertiesMetadata.get("etag");
		// IF-MATCH with the etag just read makes SharePoint reject the update if the item changed
		// in between, and X-Http-Method MERGE turns this POST into a partial update that leaves
		// unsent fields untouched.
		httppost.addHeader("IF-MATCH", etag);
		httppost.addHeader("X-Http-Method", "MERGE");
		
		String propertyValues = jsonUpdateProperties.toString();
		httppost.setEntity(new StringEntity(propertyValues, "UTF-8"));
		
		StringBuilder responseBody = new StringBuilder();
		
		Date postDate = callbacks.getLogger().logPerf(this, methodName, request, "Updating properties - start");
		CloseableHttpResponse closableResponse = httpClient.execute(httppost);
		callbacks.getLogger().logPerf(this, methodName, request, postDate, "Updating properties - completed");
		try {
			HttpEntity entity = closableResponse.getEntity();
			// A missing entity is tolerated here, since a successful MERGE can come back without a
			// body; the status is checked either way.
			if (entity!=null)
			{
				InputStream str = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(str, "UTF-8"));
				String output;
				while ((output = br.readLine())!=null){
					responseBody.append(output);
				}
				EntityUtils.consume(entity);
			}
			StatusLine status = closableResponse.getStatusLine();
			int statusCode = status.getStatusCode();
			// A non-2xx status becomes a SharePointException with the properties-not-set key,
			// while the uploaded file stays in place.
			if (statusCode<200||statusCode>=300){
				callbacks.getLogger().logError(this, methodName, "Error setting document properties. Status code: " + statusCode + "Response: " + responseBody.toString());
				throw new SharePointException(statusCode, responseBody.toString(), 
			    		"error.exception.properties.not.set");			
			}
		} finally {
			closableResponse.close();						
		}
		
		/*
		 * if document needs to be checked in, then perform it
		 */
		if (checkinRequired) {
			StringBuilder checkinUrl = new StringBuilder(docUrl);
			if (versioningEnabled) {
				checkinUrl.append("/Checkin(comment='', checkintype=");
				Integer checkinType = 2;
				if (minorVersioningEnabled) {
					checkinType = 0;
				} else {
					checkinType = 1;
				}
				checkinUrl.append(checkinType.toString());
				checkinUrl.append(")");
			} else {
				checkinUrl.append("/Checkin(comment='')");
			}
			Date checkInDate = callbacks.getLogger().logPerf(this, methodName, request, "Checking in document - start");
			String checkinResponse = spUtils.callService(checkinUrl.toString(), httpClient, true, request, digest);
			callbacks.getLogger().logPerf(this, methodName, request, checkInDate, "Checking in document - completed");
			return checkinResponse;
		}
		callbacks.getLogger().logPerf(this, methodName, request, entryDate, "setProperties - completed");
		callbacks.getLogger().logExit(this, methodName, request);
		return responseBody.toString();
	}

	/**
	 * Builds the newline-separated migration record: RT is the source type in upper case, RN the
	 * repository name and RD the repository id (object store Id for p8, empty for cm). ID and VD
	 * hold the document and version identifiers, VC is fixed at 1, LV is the expected library
	 * version and MD the modified time plus 60 seconds. For p8 the lines read RT: P8, RN:
	 * <symbolic name>, RD: <object store id>, ID: <object identity>, VD: <version series id>, VC:
	 * 1, LV: 1.0, MD: <UTC time>.
	 */
	private static String getIccMigratedInformation(PluginServiceCallbacks callbacks, String sourceRepositoryId, 
			String sourceRepositoryType, String documentId, 
			String versionSeriesId, boolean versioningEnabled, boolean minorVersioningEnabled, 
			String modifiedDate, String currentVersion, boolean checkinRequired) throws Exception  {
		StringBuilder migratedInformation = new StringBuilder();
		migratedInformation.append("RT: ");
		migratedInformation.append(sourceRepositoryType.toUpperCase());
		migratedInformation.append("\nRN: ");
		if (sourceRepositoryType.equalsIgnoreCase("p8")) {
			ObjectStore objectStore = callbacks.getP8ObjectStore(sourceRepositoryId);
			String name =  objectStore.get_SymbolicName();
			migratedInformation.append(name);
			migratedInformation.append("\nRD: ");
			Id id = objectStore.get_Id();
			migratedInformation.append(id.toString());
		} else if (sourceRepositoryType.equalsIgnoreCase("cm")) {
			DKDatastoreICM cmDataStore = callbacks.getCMDatastore(sourceRepositoryId);
			String name =  cmDataStore.datastoreName();
			migratedInformation.append(name);
			migratedInformation.append("\nRD: ");
		}
		
		migratedInformation.append("\nID: ");
		// p8 ids go through getObjectIdentity and list the version series id; every other type
		// keeps documentId whole and writes VD: N/A.
		if (sourceRepositoryType.equalsIgnoreCase("p8")) {
			migratedInformation.append(getObjectIdentity(documentId));
			migratedInformation.append("\nVD: ");
			migratedInformation.append(versionSeriesId);
		} else {
			migratedInformation.append(documentId);
			migratedInformation.append("\nVD: N/A");
		}
		migratedInformation.append("\nVC: 1");

		migratedInformation.append("\nLV: ");
		String lvString;
		// LV is always 1.0 without versioning and the version read from the item when
		// checkinRequired; otherwise it is the next version, so minor versioning turns 1.3 into
		// 1.4 and major versioning turns 2.0 into 3.0. In the minor case currentVersion must
		// contain a dot, or versionParts[1] throws.
		if (versioningEnabled) {
			if (checkinRequired) {
				lvString = currentVersion;
			} else {
				String[] versionParts = currentVersion.split("\\.");
				if (minorVersioningEnabled) {
					Integer minorPart = Integer.parseInt(versionParts[1]);
					minorPart = new Integer(minorPart.intValue() + 1);
					StringBuilder lvStringBuilder = new StringBuilder();
					lvStringBuilder.append(versionParts[0]);
					lvStringBuilder.append(".");
					lvStringBuilder.append(minorPart.toString());
					lvString = lvStringBuilder.toString();
				} else {
					Integer majorPart = Integer.parseInt(versionParts[0]);
					majorPart = new Integer(majorPart.intValue() + 1);
					StringBuilder lvStringBuilder = new StringBuilder();
					lvStringBuilder.append(majorPart.toString());
					lvStringBuilder.append(".0");
					lvString = lvStringBuilder.toString();
				}
			}
		} else {
			lvString = "1.0";
		}
		migratedInformation.append(lvString);

		migratedInformation.append("\nMD: ");
		// Modified is parsed as UTC; DateFormat.parse stops after the seconds, so a trailing Z in
		// the input is accepted. Sixty seconds are added and the result is printed with a Z, so
		// T10:15:30 becomes T10:16:30Z.
		DateFormat spModDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		spModDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date dateModifed = spModDateFormat.parse(modifiedDate);
		Calendar currDate = Calendar.getInstance();
		currDate.setTime(dateModifed);
		currDate.add(Calendar.SECOND, 60);


		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		migratedInformation.append(df.format(currDate.getTime()));
		
		return migratedInformation.toString();
	}

	/**
	 * Returns the text after the second comma of a comma-separated id, or the id unchanged when it
	 * has fewer than two commas: A,B,C gives C, A,B,C,D gives C,D, and A,B stays A,B.
	 */
	private static String getObjectIdentity(String id)
	{
		final String DOCID_SEPARATOR = ",";
		int firstSeparator = id.indexOf(DOCID_SEPARATOR);
		if (firstSeparator == -1)
		{
		    return id;
		}
		int secondSeparator = id.indexOf(DOCID_SEPARATOR, firstSeparator + 1);
		if (secondSeparator == -1)
		{
			return id;
		}
		String objectIdentity = id.substring(secondSeparator + 1);
		return objectIdentity;
	}
	
	@SuppressWarnings("unused")
	private static String createMigratedInformationRegexPattern()
	{
		String rnPattern          = "\\w[^\\r\\n]{0,}"; /* string of no length limit                    */
		String pidPattern         = "[^\\r\\n]{1,}";    /* string of no length limit                    */
		String guidPattern        = "\\{{0,1}[0-9a-fA-F]{8}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{12}\\}{0,1}";
		String newLinePattern     = "\r?\n";            /* either Windows format or Unix format         */

		String p8Pattern = 
		"(RT: (?<RT>P8)" + newLinePattern + 
		"RN: (?<RN>" + rnPattern + ")" +
		"(" + newLinePattern + "RD: (?<RD>(" + guidPattern + ")?))?" + 
		newLinePattern + "ID: (?<ID>" + guidPattern + ")" +
		"(" + newLinePattern + "VD: (?<VD>" + guidPattern + "))?"+
		")";

		String cmPattern =
		"(RT: (?<RT>CM)"    + newLinePattern +
		"RN: (?<RN>" + rnPattern   + ")" +
		"(" + newLinePattern + "RD: (?<RD>(" + guidPattern + ")?))?" +
		newLinePattern + "ID: (?<ID>" + pidPattern   + ")" +
		"(" + newLinePattern + "VD: (?<VD>(NA|" + pidPattern + ")))?" +
		")";

		String versionCountPattern   = "(" + newLinePattern + "VC: (?<VC>[1-9][0-9]*))?";
		String versionNumberPattern  = "(" + newLinePattern + "LV: (?<LV>\\d+\\.\\d+))?";
		String datePattern = "(" + newLinePattern + "MD: (?<MD>\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2})Z))?";


		String pattern = 
		"(" + p8Pattern + "|" + cmPattern + ")" +
		versionCountPattern + versionNumberPattern +
		datePattern;
 
 		return pattern;
	}	 
}
