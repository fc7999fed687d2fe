package com.ibm.ecm.protocol.icn;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.cm.CMAnnotationsMediator;
import com.ibm.ecm.protocol.icn.util.MockHttpServletRequest;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cm.CMContentUtil;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;
import com.ibm.mm.viewer.annotation.CMBViewOneAnnotationUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Serves save-annotation POST requests against a Content Manager datastore. The work runs once, in
 * processRequest, and every accessor but getOutputStream triggers it, so the body is written first.
 */
public class IcnSaveAnnotationsCMConnection extends IcnConnection {
	private boolean doOutput = true;
	private final ByteArrayOutputStream requestOutputStream = new ByteArrayOutputStream();
	private byte[] responseBytes = null;
	
	/**
	 * POST is the only accepted request method.
	 */
	private static Set<IcnConnection.RequestMethod> requestMethods = Collections.unmodifiableSet(new HashSet<IcnConnection.RequestMethod>(
		Collections.singletonList(IcnConnection.RequestMethod.POST)));

	protected IcnSaveAnnotationsCMConnection(URL url, Map<String, Serializable> sessionAttributeMap) {
		super(url, sessionAttributeMap);
	}

	@Override
	protected void processRequest() {
		final String methodName = "processRequest";
		
		// Every accessor calls this method, and `connected` limits the work to the first call.
		// Later calls return without touching the repository.
		if (!connected) {
			if (isSupportedP8Request()) {
				// If setDoOutput(false) is called before the first access, the result is a 500
				// without reading any parameters.
				if (!doOutput) {
					Logger.logError(this, "processRequest", Handler.loggingContext, "DoOutput must be true for save annotation requests.");
					responseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
				} else {
					HttpServletRequest request = new MockHttpServletRequest(requestParameters, sessionAttributes);
		
		
			        String repositoryId = request.getParameter("repositoryId");
					String pid = request.getParameter("docid");
			        
					CMConnection connection = CMUtil.getConnection(request, repositoryId);
					
					request.getParameter("version");
					// Obtain a datastore from the session and synchronize on it.
					DKDatastoreICM dsICM = null;
					if (connection != null)
					{
				          HttpSession session = request.getSession(false);
				          if (session != null) {
				            // The session lock is held only while the datastore is fetched. The
				            // datastore lock below is held for the whole save, so requests sharing
				            // one datastore run one at a time.
				            synchronized (session) {
				              dsICM = connection.getDatastore();
				            }
				          } else {
				            dsICM = connection.getDatastore();
				          }
	
						synchronized (dsICM)
			            {
	
							try {
								// This default stays when annotation_position is absent or not an
								// integer, because parseInt throws before the assignment.
								int annPos = 1400;
								String annotationPosition = request.getParameter("annotation_position");
								if (annotationPosition != null) {
									
									Logger.logDebug(this, methodName, request,"annotation_position = " + annotationPosition);
									
									try {
										// parse the annotation position value as an integer
										annPos = Integer.parseInt(annotationPosition);
										
										// get the server API version
										String serverVersionFull = dsICM.getAPIVersion();
										
										Logger.logDebug(this, methodName, request, "CM API Version: " + serverVersionFull);
										
										// check if older server
										if (serverVersionFull.startsWith("8.3") && serverVersionFull.compareTo("8.3.0.950") < 0) {
											// mask out the high byte of the position value
											annPos = (annPos & 0x00ffffff);
										} else if (serverVersionFull.startsWith("8.4.0")) {
											annPos = (annPos & 0x00ffffff);
										} else if (serverVersionFull.startsWith("8.4.1") && serverVersionFull.compareTo("8.4.1.100") < 0) {
											
											annPos = (annPos & 0x00ffffff);
										}
										Logger.logDebug(this, methodName, request, "adjusted annotation position: " + annPos);
									} catch (NumberFormatException nfe) {
										Logger.logWarning(this, "processRequest", request, nfe.toString());
									}
								}
								
								// Base attributes, parts list and part attributes are requested so
								// that getContent(0) and getAnnotationCount below can use the
								// item's parts.
								DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
								dkRetrieveOptions.baseAttributes(true);
								dkRetrieveOptions.partsList(true);
								dkRetrieveOptions.partsAttributes(true);
								
								CMItem item = connection.retrieveItem(pid, request, dkRetrieveOptions);
								

								// Construct this from the incoming data blobs.
								StringBuilder sb = new StringBuilder();
								// numdata must be present and numeric, otherwise the exception
								// handler below returns 500. Parts are named data01 to data09,
								// then data10 and up. A missing part appends "null".
								int numdata = new Integer(request.getParameter("numdata")).intValue();			
								for(int i = 1; i <= numdata; i++)
								{
									String s = "";
									if (i < 10)
										s = request.getParameter("data0" + i);
									else
										s = request.getParameter("data" + i);
									sb.append(s); 	  
								}
								
								Logger.logDebug(this, methodName, request, "sb = " + sb);
								
								CMAnnotationsMediator annotationsMediator = CMContentUtil.retrieveAnnotations(
										request, MessageResources.getGlobalMessageResources(request), repositoryId, pid,
										annPos);

								// Content part 0 is treated as the document, and its MIME type
								// goes to the mediator.
								CMObject document = item.getContent(0);

								annotationsMediator.setItem(item);
								annotationsMediator.setDocument(document);
								annotationsMediator.setDocMimetype(document.getMimeType());
								
								Logger.logInfo(this, methodName, request, "Save as ViewONE JSON");

								JSONObject annotationSet = CMBViewOneAnnotationUtil.getInboundAnnotationJSON(request);
								
								// The inbound annotation JSON is passed as UTF-8 bytes with the
								// same adjusted position.
								annotationsMediator.saveAsViewOneJSON(annotationSet.toString().getBytes("UTF-8"), annPos);

								CMObject newAnnotation = annotationsMediator.getAnnotation();

								boolean newVersion = annotationsMediator.isNewVersion();

								// Part 0 is always the one replaced, or created when the item has
								// no annotation parts.
								int partNum = 0;
								boolean bLocked = item.isLocked();
								DKDatastoreExtICM lockExt = (DKDatastoreExtICM) dsICM.getExtension("DATASTORE_EXTENSION");
								String checkedOutUserid = bLocked ? lockExt.checkedOutUserid((DKDDO) dsICM.createDDOFromPID(pid)) : null;
								String loggedOnUserid = bLocked ? lockExt.getDatastore().userName() : null;
								// User ids are compared ignoring case.
								boolean bOwnCheckout = bLocked && checkedOutUserid.equalsIgnoreCase(loggedOnUserid);
								// Saving happens when the item is not locked, or is checked out by
								// the logged-on user: lock if needed, update or add, then check in
								// a lock taken here. When another user holds the checkout, nothing
								// is written and the result is a 500.
								if (!bLocked || bOwnCheckout)
								{
									if (!bLocked)
										item.lock();
									try {
							    	int currentAnnotationCount = item.getAnnotationCount();
									
									Logger.logDebug(this, methodName, request, "Current annotation part count: " + currentAnnotationCount + "; part being replaced=" + partNum);
									
									// In some cases, we need to update an existing annotation part
									if (currentAnnotationCount > partNum)
									{ 
										Logger.logDebug(this, methodName, request, "Updating existing annotation part: " + partNum + " newVersion: " + newVersion);
										item.updateAnnotation(partNum, newAnnotation, newVersion);	
									}
									else if (currentAnnotationCount <= partNum)
									{
										// We're adding a new accompanying annotation part
										Logger.logDebug(this, methodName, request, "Adding new annotation part");
										
										if (newVersion)
										{
											// If backing up the original annotation in a new modcap, create an "empty"
											// modcap part to properly position the backup
											CMObject emptyAnnotation = new CMObject(new byte[0], "application/vnd.ibm.modcap");
											// The empty part goes in first so that the update at
											// part 0 has a slot and can keep the backup in a new
											// version.
											item.addAnnotation(emptyAnnotation);
											item.updateAnnotation(partNum, newAnnotation, true);
										}
										else
										{
											item.addAnnotation(newAnnotation);
										}
									}
									} finally {
										if (!bLocked)
											lockExt.checkIn(item.getDDO());
									}
									
									// the body the save over HTTP answers
									responseCode = HttpServletResponse.SC_OK;
									responseBytes = "OK\n".getBytes("UTF-8");
								}
								else
								{
									Logger.logDebug(this, methodName, request, "checked out by =" + checkedOutUserid);
									Logger.logDebug(this, methodName, request, "user name currently logged on=" + loggedOnUserid);
									// report an error indicating the document is already checked out to another user.
									responseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
								}
							} catch (Exception e) {
								// Any failure during the save, including a bad numdata or a lock
								// error, becomes a 500.
								Logger.logError(this, "processRequest", request, e);
								responseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
							}
						}											
					}
					else
					{
						// No connection for repositoryId gives 403.
						responseCode = HttpServletResponse.SC_FORBIDDEN;
					}
				}
				
			} else {
				// Requests that isSupportedP8Request rejects are redirected with 302.
				responseCode = HttpServletResponse.SC_FOUND;
			}
			// Runs for every outcome, before the connection is marked done.
			setResponseMessage();
			
			connected = true;
		}
	}

	/**
	 * Determine whether this HTTP requestMethod is accepted by this HttpURLConnection
	 * @param method the HTTP verb
	 * @return a flag showing whether this requestMethod is accepted by this HttpURLConnection
	 */
	@Override
	protected boolean isAcceptedRequestMethod(IcnConnection.RequestMethod method) {
		return requestMethods.contains(method);
	}
	
	@Override
	public InputStream getInputStream() throws IOException {
		processRequest();
		// Throws when no response bytes exist after processing.
		if (responseBytes == null) {
			throw new RuntimeException("Response is not yet available.");
		}
		return new ByteArrayInputStream(responseBytes);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return requestOutputStream;
	}
	
	@Override
	public void setDoOutput(boolean dooutput) {
		this.doOutput = dooutput;
	}

	@Override
	protected String getCharset() {
		processRequest();
		// The charset and content type are fixed, but asking for them still triggers processing.
		return "utf-8";
	}
	
	@Override
	public int getContentLength() {
		processRequest();
		if (responseBytes == null) {
			throw new RuntimeException("Response is not yet available.");
		}
		return responseBytes.length;
	}

	@Override
	public String getContentType() {
		processRequest();
		return "text/plain";
	}
}
