/*
 * Serves the CM8 annotations of one item as a ViewONE annotation stream through a
 * URLConnection-style API. processRequest does its work on the first accessor call, while
 * responseCode is still null. It builds a mock servlet request from the URL parameters and session
 * attributes, retrieves the item, and leaves a response code plus a byte body in content. HEAD
 * requests can be answered from the ETag cached per document id without retrieving the item. Other
 * requests rebuild the ETag, check it with isCacheMatch, and render the annotations only on a
 * miss.
 */
package com.ibm.ecm.protocol.icn;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.cm.CMAnnotationsMediator;
import com.ibm.ecm.protocol.icn.util.MockHttpServletRequest;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cache.ItemContentMetadataCache;
import com.ibm.ecm.util.cm.CMAnnotationUtil;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMContentUtil;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.mm.sdk.common.DKCommonPrivilege;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class IcnGetAnnotationsCMConnection extends IcnConnection {

	public static final String CM8_ANNOTATION_CONTENT_TYPE = "text/vnd.ibm.viewone-annotations-cm8+ant"; //$NON-NLS-1$

	/**
	 * Response body; after processRequest it is never null, because it is set to an empty array
	 * when no body was produced.
	 */
	private byte[] content = null;

	/**
	 * Body sent for an item with no annotation part when sendNoContentResponse() is false, so the
	 * viewer receives a document body rather than an empty reply.
	 */
	private static final String DAEJA_V1_NO_ANNOTATIONS_RESPONSE = "[DOCUMENT]\r\nID =\r\nSYSTEMTYPE = 0\r\nLIBNAME =\r\n";

	protected IcnGetAnnotationsCMConnection(URL url, Map<String, Serializable> sessionAttributeMap) {
		super(url, sessionAttributeMap);
	}
	
	protected void processRequest() {
		final String methodName = "processRequest"; //$NON-NLS-1$
		// Every accessor calls processRequest, and only the first call, made before a response
		// code exists, does anything.
		if (responseCode == null) {
			if (isSupportedCMRequest()) {
				HttpServletRequest request = new MockHttpServletRequest(requestParameters, sessionAttributes);
				String repositoryId = request.getParameter("repositoryId"); //$NON-NLS-1$
				CMConnection connection = CMUtil.getConnection(request, repositoryId);
				DKDatastoreICM dsICM = null;
				if (connection != null) {
					// The session is locked only while fetching the datastore; the datastore
					// itself then stays locked for the whole retrieval, so requests sharing the
					// connection take turns using it.
					HttpSession session = request.getSession(false);
					if (session != null) {
						synchronized (session) {
							dsICM = connection.getDatastore();
						}
					}
					else {
						dsICM = connection.getDatastore();
					}

					synchronized (dsICM) {
						String pid = request.getParameter("docid"); //$NON-NLS-1$

						// check the ETag field in the cache first
						ItemContentMetadataCache metadataCache = ItemContentMetadataCache.get(pid);
						// A cached ETag lets a HEAD request be answered as 304 or 200 without
						// retrieving the item; GET requests, and HEAD requests with nothing
						// cached, fall through to the full retrieval.
						eTag = metadataCache.getAnnotationETag();
						if (eTag != null && method == RequestMethod.HEAD) {
							Logger.logDebug(this, methodName, request, "respond with the ETag header for HEAD requests"); //$NON-NLS-1$
							// make a decision about whether this is a cache match
							responseCode = isCacheMatch() ? HttpURLConnection.HTTP_NOT_MODIFIED : HttpURLConnection.HTTP_OK;
						}
						else {
							try {
								DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);
								dkRetrieveOptions.baseAttributes(true);
								dkRetrieveOptions.basePropertyAclName(true);
								dkRetrieveOptions.partsList(true);
								dkRetrieveOptions.partsAttributes(true);
								String version = request.getParameter("version"); //$NON-NLS-1$
								// A missing or empty version, or "current", "released" or "0" in
								// any case, selects the latest version; any other value leaves
								// that option unset.
								if (version == null || version.isEmpty() || version.equalsIgnoreCase("current") || version.equalsIgnoreCase("released") || version.equalsIgnoreCase("0")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
									// if no version is defined, always return latest
									dkRetrieveOptions.functionVersionLatest(true);
								}
								CMItem item = connection.retrieveItem(pid, request, dkRetrieveOptions);
								if (item != null) {
									//Build the ETag Value and save it into the metadata cache
									eTag = CMAnnotationUtil.buildAnnotationETagValue(item, request);
									// The fresh ETag is cached before any response decision, so a
									// later HEAD for the same pid can take the cached path.
									ItemContentMetadataCache cache = ItemContentMetadataCache.get(pid);
									cache.setAnnotationETag(eTag);
									// If the request method is a HEAD check the cached eTag and return appropriate code
									if (method == RequestMethod.HEAD) {
										Logger.logDebug(this, methodName, request, "respond with the ETag header for HEAD requests"); //$NON-NLS-1$
										// make a decision about whether this is a cache match
										responseCode = isCacheMatch() ? HttpURLConnection.HTTP_NOT_MODIFIED : HttpURLConnection.HTTP_OK;
									}
									else if (isCacheMatch()) {
										responseCode = HttpURLConnection.HTTP_NOT_MODIFIED;
									}
									else {
										// Default used when annotation_position is absent; an
										// unparsable value logs a warning and keeps this default.
										int annotationPosition = 1400;
										String annotationPositionString = request.getParameter("annotation_position"); //$NON-NLS-1$
										if (annotationPositionString != null) {
											try {
												annotationPosition = Integer.parseInt(annotationPositionString);
												String apiVersion = dsICM.getAPIVersion();
												if (apiVersion.startsWith("8.3") && apiVersion.compareTo("8.3.0.950") < 0) { //$NON-NLS-1$ //$NON-NLS-2$
													annotationPosition &= 0x00FFFFFF;
												}
												else if (apiVersion.startsWith("8.4.0")) { //$NON-NLS-1$
													annotationPosition &= 0x00FFFFFF;
												}
												else if (apiVersion.startsWith("8.4.1") && apiVersion.compareTo("8.4.1.100") < 0) { //$NON-NLS-1$ //$NON-NLS-2$
													annotationPosition &= 0x00FFFFFF;
												}
											}
											catch (NumberFormatException e) {
												Logger.logWarning(this, "processRequest", request, e.toString()); //$NON-NLS-1$
											}
										}
										Logger.logDebug(this, methodName, request, "annotationPosition=" + annotationPosition); //$NON-NLS-1$
										DKDDO ddo = item.getDDO();
										DKDatastoreExtICM dsExt = (DKDatastoreExtICM) dsICM.getExtension("DATASTORE_EXTENSION"); //$NON-NLS-1$
										DKCommonPrivilege dkCommonPrivilege = dsExt.getCommonItemPrivilege(ddo);
										// Editing follows privilege code 8; on a checked-out item
										// it also requires the checkout user to equal the
										// connection user ignoring case, so "user1" matches
										// "USER1".
										boolean privEditAnnotations = CMBaseUtil.checkAuthorization(dkCommonPrivilege, 8);
										if (item.isCheckedOut()) {
											privEditAnnotations = (privEditAnnotations && item.getCheckedOutUserid().toUpperCase().equals(connection.getUserId().toUpperCase()));
										}
										Logger.logDebug(this, methodName, request, "privEditAnnotations=" + privEditAnnotations); //$NON-NLS-1$
										CMAnnotationsMediator annotationsMediator = CMContentUtil.retrieveAnnotations(request, MessageResources.getGlobalMessageResources(request), repositoryId, pid, annotationPosition);
										annotationsMediator.setEditable(privEditAnnotations);
										//Get the annotation part of the item
										CMObject annotation = CMAnnotationUtil.reteriveAnnotation(request, item);
										// Only an item with an annotation part is rendered. The
										// mediator receives the item, its base content part and
										// that part's MIME type, the position and the entity's
										// ICMANNOTATION version policy before toViewOneObject
										// produces the bytes. A null rendering becomes 404.
										if (annotation != null) {
											annotationsMediator.setAnnotation(annotation);
											//Set the annotations mediator
											annotationsMediator.setItem(item);
											CMObject document = item.getContent(item.getBaseContentPartNumber());
											annotationsMediator.setDocument(document);
											annotationsMediator.setDocMimetype(document.getMimeType());
											annotationsMediator.setAnnotationPosition(annotationPosition);
											CMEntity entity = connection.getEntity(item.getEntityName());
											short versionPolicy = entity.getPartTypeVersionPolicy("ICMANNOTATION"); //$NON-NLS-1$
											annotationsMediator.setVersioningPolicy(versionPolicy);
											content = annotationsMediator.toViewOneObject();
											if (content == null) {
												responseCode = HttpServletResponse.SC_NOT_FOUND;
											}
											else {
												responseCode = HttpURLConnection.HTTP_OK;
											}
										}
										else {
											// sendNoContentResponse chooses between a 204 with no
											// body and a 200 carrying the fixed empty ViewONE
											// document.
											if (sendNoContentResponse()) {
												responseCode = HttpServletResponse.SC_NO_CONTENT;
											}
											else {
												content = DAEJA_V1_NO_ANNOTATIONS_RESPONSE.getBytes("UTF8"); //$NON-NLS-1$
												responseCode = HttpURLConnection.HTTP_OK;
											}
										}
									}
								}
								else {
									// An item that retrieveItem does not return maps to 404; any
									// exception during retrieval or rendering is logged and maps
									// to 500.
									responseCode = HttpURLConnection.HTTP_NOT_FOUND;
								}
							}
							catch (Exception e) {
								Logger.logError(this, "processRequest", request, e); //$NON-NLS-1$
								responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
							}
						}
					}
				}
				else {
					// No CM connection for the repository id is reported as 403.
					responseCode = HttpURLConnection.HTTP_FORBIDDEN;
				}
			}
			else {
				responseCode = getUnsupportedResponseCode();
			}
			// Lets getContentLength and getInputStream read a body on every outcome, including
			// errors and 304.
			if (content == null) {
				content = new byte[0];
			}
			setResponseMessage();
			connected = true;
		}
	}

	/**
	 * Return the HTTP response code for unsupported requests.
	 * @see #isSupportedCMRequest()
	 * @return the HTTP response code for unsupported requests
	 */
	protected int getUnsupportedResponseCode()
	{
		// 302 by default; subclasses may override it to report unsupported requests differently.
		return HttpURLConnection.HTTP_MOVED_TEMP;
	}
	
	@Override
	protected String getCharset() {
		// Calling processRequest first makes whichever accessor is read first trigger the request;
		// charset and content type are fixed whatever the outcome.
		processRequest();
		return "utf-8"; //$NON-NLS-1$
	}

	@Override
	public int getContentLength() {
		processRequest();
		return content.length;
	}

	@Override
	public String getContentType() {
		processRequest();
		return CM8_ANNOTATION_CONTENT_TYPE;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		processRequest();
		return new ByteArrayInputStream(content);
	}
}
