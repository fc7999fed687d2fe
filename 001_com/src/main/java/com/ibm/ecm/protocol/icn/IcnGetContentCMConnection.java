/*
 * Streams one content part of a CM8 item through a URLConnection-style API. processRequest does
 * the work on the first accessor call, while responseCode is still null, and the do/while(false)
 * block lets each failure or early answer break straight to setResponseMessage. Under the
 * datastore lock it retrieves the item, denies items without view privilege, picks a part from the
 * request parameters, and records that part's last-changed time per document id. For GET it
 * switches to a newer edit draft when one exists, then fetches the content and compares its ETag.
 */
package com.ibm.ecm.protocol.icn;

import static java.util.Arrays.asList;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.protocol.icn.util.MockHttpServletRequest;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cache.ItemContentMetadataCache;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMContentUtil;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.mm.sdk.common.DKCommonPrivilege;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class IcnGetContentCMConnection extends IcnConnection {

	private static final String CONTENT_DISPOSITION = "Content-Disposition"; //$NON-NLS-1$

	/**
	 * Holds the fetched part; it stays null for HEAD, errors and denied access, which the
	 * accessors report as length 0, a null type and a null stream.
	 */
	private PluginDocumentContent content = null;

	protected IcnGetContentCMConnection(URL url, Map<String, Serializable> sessionAttributeMap) {
		super(url, sessionAttributeMap);
	}

	protected void processRequest() {
		if (responseCode == null) {
			do {
				if (isSupportedCMRequest()) {
					HttpServletRequest request = new MockHttpServletRequest(requestParameters, sessionAttributes);
					String repositoryId = request.getParameter("repositoryId"); //$NON-NLS-1$
					String pid = request.getParameter("docid"); //$NON-NLS-1$
					CMConnection connection = CMUtil.getConnection(request, repositoryId);
					DKDatastoreICM dsICM = null;
					if (connection != null) {
						HttpSession session = request.getSession(false);
						// The session is held only while fetching the datastore; the datastore
						// stays locked across all item calls below.
						if (session != null) {
							synchronized (session) {
								dsICM = connection.getDatastore();
							}
						}
						else {
							dsICM = connection.getDatastore();
						}
					}
					if (connection != null) {
						synchronized (dsICM) {
							CMItem item = null;
							//call retrieveItem to check the access privilege
							DKRetrieveOptionsICM dkRetrieveOptions = null;
							DKDDO ddo = null;
							try {
								dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);
								dkRetrieveOptions.baseAttributes(true);
								dkRetrieveOptions.partsList(true);
								dkRetrieveOptions.partsAttributes(true);
								dkRetrieveOptions.basePropertyAclName(true);
								String version = request.getParameter("version"); //$NON-NLS-1$
								// A missing or empty version, or "current", "released" or "0" in
								// any case, requests the latest version.
								if (version == null || version.isEmpty() || version.equalsIgnoreCase("current") || version.equalsIgnoreCase("released") || version.equalsIgnoreCase("0")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
									// if no version is defined, always return latest
									dkRetrieveOptions.functionVersionLatest(true);
								}

								// Only the text before the first comma is used as the pid, so
								// "A,B" becomes "A"; a comma at position 0 leaves the pid
								// unchanged because p must be positive.
								int p = pid.indexOf(","); //$NON-NLS-1$
								if (p > 0) {
									pid = pid.substring(0, p);
								}

								item = connection.retrieveItem(pid, request, dkRetrieveOptions);
								ddo = item.getDDO();
								DKDatastoreExtICM dsExt = (DKDatastoreExtICM) dsICM.getExtension("DATASTORE_EXTENSION"); //$NON-NLS-1$
								DKCommonPrivilege dkCommonPrivilege = dsExt.getCommonItemPrivilege(ddo);
								// Viewing follows privilege code 1; without it the answer is 403
								// and no content is read.
								boolean privViewDoc = CMBaseUtil.checkAuthorization(dkCommonPrivilege, 1);
								if (!privViewDoc) {
									responseCode = HttpServletResponse.SC_FORBIDDEN;
									// Return to end processing
									break;
								}
							}
							catch (Exception e) {
								Logger.logError(this, "processRequest", request, e); //$NON-NLS-1$
								responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
								// Return to end processing
								break;
							}
							try {

								if (method == RequestMethod.HEAD) {
									Logger.logDebug(this, "processRequest", request, "respond with the last-modified header for HEAD requests"); //$NON-NLS-1$ //$NON-NLS-2$
									// get the last modified timestamp from the item cache
									lastModified = ItemContentMetadataCache.get(pid).getLastModified();
									// A HEAD with a positive cached last-modified time is answered
									// 200 from the cache; otherwise it goes on to read the part's
									// timestamp.
									if (lastModified > 0) {
										ItemContentMetadataCache cache = ItemContentMetadataCache.get(pid);
										cache.setLastModified(lastModified);

										responseCode = HttpServletResponse.SC_OK;
										// Return to end processing
										break;
									}
								}
								int partNum = 0;
								int actualPartNum = 0;
								int partCount = item.getContentCount();
								// Part selection applies only to items with more than one part; a
								// single-part item uses part 0. part_number wins over element,
								// which wins over elements. For example, part_number=3 gives 3,
								// "all" or -2 gives 0, and a non-number logs a warning and gives
								// 0.
								if (partCount > 1) {
									String sElement = request.getParameter("element"); //$NON-NLS-1$
									if (sElement == null) {
										sElement = request.getParameter("elements"); //$NON-NLS-1$
									}
									String paramVal = request.getParameter("part_number"); //$NON-NLS-1$
									if ((sElement != null) && (paramVal == null)) {
										paramVal = sElement;
									} // if ((sElement != null)&&.
									if (paramVal != null) {
											if (paramVal.equals("all")) { //$NON-NLS-1$
												partNum = -1;
											}
											else {
												try {
													partNum = Integer.parseInt(paramVal);
												}
												catch (NumberFormatException e) {
													Logger.logWarning(this, "processRequest", request, e.toString()); //$NON-NLS-1$
												}
											}
											actualPartNum = Math.max(0, partNum);
									} // if (paramVal != null)
									else {
										// ignore_base selects the first part instead of the base content part
										String ignoreBase = request.getParameter("ignore_base"); //$NON-NLS-1$
										// With no part parameter the base content part is used,
										// unless ignore_base is "true" in any case, which selects
										// part 0.
										if (ignoreBase != null && Boolean.valueOf(ignoreBase)) {
											actualPartNum = 0;
										} else {
											actualPartNum = item.getBaseContentPartNumber();
										}
									}
								}
								// get the timestamp of the selected content part
								CMObject baseContent = item.getContent(actualPartNum);
								// The chosen part's timestamp is cached under the requested pid
								// before any draft switch, and later HEAD requests read this
								// value.
								Timestamp timestamp = baseContent.getLastChangedTimestamp();
								lastModified = timestamp.getTime();

								ItemContentMetadataCache cache = ItemContentMetadataCache.get(pid);
								cache.setLastModified(lastModified);

								if (method == RequestMethod.HEAD) {
									responseCode = HttpServletResponse.SC_OK;
								}
								else {
									// GET only: when the clbICMDraft attribute refers to another
									// item whose first part is non-empty and changed after this
									// item, content is read from that draft's pid instead.
									if (item.isAttr("clbICMDraft")) { //$NON-NLS-1$
										short dataidx = ddo.dataId("ATTR", "clbICMDraft"); //$NON-NLS-1$ //$NON-NLS-2$
										if (dataidx != 0) {
											DKDDO ddoRef = (DKDDO) ddo.getData(dataidx);
											if (ddoRef != null) {
												ddoRef.retrieve(dkRetrieveOptions.dkNVPair());

												CMItem itemRef = new CMItem(request, connection, ddoRef, null);
												CMObject refContent = itemRef.getContent(0);
												long partSize = refContent.getSize();
												if (partSize != 0 && itemRef.getLastChangedTimestamp().getTime() > item.getLastChangedTimestamp().getTime()) {
													Logger.logDebug(this, "processRequest", request, "Use Edit draft."); //$NON-NLS-1$ //$NON-NLS-2$
													pid = itemRef.getPidString();
												}
											}
										}
									}
									// actualPartNum was chosen from the original item and is used
									// unchanged even when pid now names the draft.
									content = CMContentUtil.retrieveContent(request, repositoryId, pid, actualPartNum);
									if (content != null) {
										eTag = content.getETag();
										// A match gives 304 while content still holds the fetched
										// part; otherwise 200.
										if (isCacheMatch()) {
											responseCode = HttpServletResponse.SC_NOT_MODIFIED;
										} else {
												responseCode = HttpServletResponse.SC_OK;
										}
									} else {
										responseCode = HttpServletResponse.SC_NOT_FOUND;
									}
								}
							} 
							catch (Exception e) {
								Logger.logError(this, "processRequest", request, e); //$NON-NLS-1$
								// Exceptions while picking the part, reading timestamps or
								// fetching content are logged and become 500.
								responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
								// Return to end processing
								break;
							}
						}
					}
					else {
						// No connection for the repository id gives 403; unsupported requests get
						// 302.
						responseCode = HttpURLConnection.HTTP_FORBIDDEN;
					}
				}
				else {
					responseCode = HttpURLConnection.HTTP_MOVED_TEMP;
				}
			} while (false);
			setResponseMessage();
			connected = true;
		}
	}

	@Override
	public int getContentLength() {
		processRequest();
		// Returns 0 when there is no content or its size is unknown; otherwise the size as an int.
		return (content != null && content.getContentSize() != null) ? content.getContentSize().intValue() : 0;
	}

	@Override
	public String getContentType() {
		processRequest();
		return (content != null ? content.getContentType() : null);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		processRequest();
		// Returns null when there is no content; any failure opening the stream is rethrown as an
		// IOException that keeps the cause.
		try {
			InputStream inputStream = null;
			if (content != null) {
			  inputStream = content.getInputStream();
			}
		  return inputStream;
		}
		catch (Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public Map<String, List<String>> getHeaderFields() {
		// The super call fills headerFields; the added Content-Disposition marks the response as
		// an attachment named after the content's file name and is skipped when there is no
		// content.
		super.getHeaderFields();
		if (headerFields != null && content != null) {
			headerFields.put(CONTENT_DISPOSITION, asList("attachment; filename=\"" + content.getFileName() + "\"")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return headerFields;
	}
}
