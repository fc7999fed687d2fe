/*
 * Handles a document-retrieval request against an OnDemand server and answers in one of three
 * ways, chosen by the request parameters. With alt_output=JSON it fills an ODDocumentMediator with
 * the folder, hit, part size and MIME type and writes it as JSON. With a single docid it streams
 * the content. A transformed view is sent from memory. A native or ASCII document is sent segment
 * by segment, through memory or temporary files depending on configured size limits. With several
 * docid values it packs every document into a temporary zip file and then copies that file to the
 * response. The retrieval calls run inside a block synchronized on the ODServer connection.
 * Failures are recorded as mediator errors, and a download monitoring counter wraps the whole
 * request.
 */
package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODDocumentMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.BaseException;
import com.ibm.ecm.util.FileUtil;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.od.ODContentUtil;
import com.ibm.ecm.util.od.ODUtil;
import com.ibm.edms.od.ODConfig;
import com.ibm.edms.od.ODConstant;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODHit;
import com.ibm.edms.od.ODServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.struts.util.MessageResources;

/**
 * Fetch a document from OD. 
 * 
 * The document in OD is retrieved and returned to the calling function.
 */
public class ODRetrieveDocumentAction extends ODBaseAction {

    /*
     * @see com.ibm.ecm.struts.actions.BaseAction#executeAction(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void executeAction(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Reads and logs every request parameter, then validates the required ones into the
        // mediator. It opens the connection and dispatches to the JSON, single-document or zip
        // path. Each early return still passes through the outer finally, which stops the counter,
        // but skips the exit log at the end.
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        final String repositoryId = request.getParameter("repositoryId");
        // The counter is started before any parameter checks, so every request is timed, including
        // one that fails on a bad parameter. The outer finally below guarantees the matching stop.
        MonitoringCounter counter = new PchUserMonitoringCounter(repositoryId, PCHCounters.DOWNLOAD);
        counter.start();
        try {

        HashMap servers = null;
        request.getSession(false);
        MessageResources resources = getResources(request);
        // Localized placeholder used as the base file name when a hit has no document name, in
        // both the single-document download and the zip path.
        String unknownFileName = resources.getMessage(request.getLocale(),
                "document.location.unknown");
        ODServer server = null;
        ODFolder folder = null;
        Object synchObject = new Object();

        String mimetype = null;
        String fileExtension = "";
        String fileName = "";        

        Logger.logDebug(this, methodName, request,
                "Request Parameter: repositoryId = " + repositoryId);

        final String folderName = request.getParameter("template_name");
        Logger.logDebug(this, methodName, request,
                "Request Parameter: folderName = " + folderName);

        final String documentID = request.getParameter("docid");
        Logger.logDebug(this, methodName, request,
                "Request Parameter: documentID = " + documentID);

        String transform = request.getParameter("transform");
        Logger.logDebug(this, methodName, request,
                "Request Parameter: transform = " + transform);

        String altOutput = request.getParameter("alt_output");
        Logger.logDebug(this, methodName, request,
                "Request Parameter: altOutput = " + altOutput);

        final String virtualFolder = request.getParameter("virtualFolder");
        Logger.logDebug(this, methodName, request, "Request Parameter: virtualFolder = "
                + virtualFolder);

        // Only the exact lowercase string "true" selects a virtual folder; "TRUE" or "yes" open
        // the named folder instead.
        final boolean isVirtualFolder = virtualFolder != null
                && virtualFolder.equals("true");

        final String appGroupId = request.getParameter("appGroupId");
        Logger.logDebug(this, methodName, request,
                "Request Parameter: appGroupId = " + appGroupId);

        String includeSegmentInfoString = request.getParameter("include_segment_info");
        boolean includeSegmentInfo = false; // default value
        if (includeSegmentInfoString != null) {
            // Boolean.valueOf yields true only for "true" in any case; every other value, such as
            // "1", leaves segment headers off.
            includeSegmentInfo = Boolean.valueOf(includeSegmentInfoString);
        }
        Logger.logDebug(this, methodName, request,
                "Request Parameter: include_segment_info = " + includeSegmentInfoString);

        String segmentNumString = request.getParameter("segment_num");
        // -1 means no single segment was requested, so the native/ASCII download sends every
        // segment. A non-numeric value makes Integer.valueOf throw NumberFormatException here,
        // before any mediator error is recorded. That exception leaves executeAction after the
        // counter is stopped.
        int segmentNum = -1;
        if (segmentNumString != null) {
            segmentNum = Integer.valueOf(segmentNumString);
        }
        Logger.logDebug(this, methodName, request,
                "Request Parameter: segment_num = " + segmentNumString);

        // The cast depends on createMediator below having produced an ODDocumentMediator for this
        // request.
        ODDocumentMediator documentMediator = (ODDocumentMediator) getMediator(request);

        // Check the required parameters
        if (repositoryId == null || repositoryId.trim().length() < 1) {
            // These checks only record errors and do not return, so processing continues with the
            // missing value. The errors surface when the mediator is written on a later path.
            documentMediator.addError("error.parm.null", "repositoryId");
        }

        if (folderName == null || folderName.trim().length() < 1) {
            documentMediator.addError("error.parm.null", "template_name");
        }

        if (documentID == null || documentID.trim().length() < 1) {
            documentMediator.addError("error.parm.null", "docid");
        }

        try {
            // If the connection cannot be obtained, the error is written as JSON regardless of
            // alt_output, and the method returns without the exit log.
            server = getConnection(request);
        } catch (Exception e) {
            Logger.logError(this, methodName, request, e);
            documentMediator.addError("error.exception.general", e.getMessage());
            writeJSONMediator(request, response);
            return;
        }
        // Every call below uses this ODServer, so concurrent requests sharing the same server
        // object run their OnDemand calls one at a time.
        synchObject = (server == null) ? new Object() : (Object) server;

        /*
         * Synchronize on the object (ODServer in this case) that is used to
         * make the OnDemand calls.
         */
        synchronized (synchObject) {
            File tempFile = null;
            if (repositoryId == null) {
                documentMediator.addError("error.parm.null", "repositoryId");
            } else {
                Logger.logDebug(this, methodName, request, "Entering code area...");

                // JSON path: no document bytes reach the client. The finally of this try writes
                // the mediator as JSON whether retrieval succeeded or an error was recorded.
                if (altOutput != null && altOutput.equalsIgnoreCase("JSON")) {
                    String odGetAppGrpUpdateableStr = request.getParameter("odGetAppGrpUpdateable");
                    boolean odGetAppGrpUpdateable = true;// default value

                    try {
                        // Boolean.parseBoolean does not throw. It returns false for null or for
                        // any value other than "true" ignoring case, so an absent parameter yields
                        // false here.
                        odGetAppGrpUpdateable = Boolean.parseBoolean(odGetAppGrpUpdateableStr);
                    } catch (Exception e) {
                        // ignore and keep the default value
                    }
                    documentMediator.odGetAppGrpUpdateable = odGetAppGrpUpdateable;

                    try {
                        // A virtual folder needs both virtualFolder=true and an application group
                        // ID. A non-numeric appGroupId makes Long.parseLong throw, which the
                        // generic catch below reports as error.exception.general.
                        if (isVirtualFolder && appGroupId != null) {
                            folder = server.buildFolder(Long.parseLong(appGroupId));
                            Logger.logDebug(this, methodName, request,
                                    "Created virtual folder from Application Group ID: "
                                            + appGroupId);
                            Logger.logDebug(this, methodName, request,
                                    "Folder name: " + folder.getName());
                        } else {
                            folder = openFolder(request, server, folderName);
                            Logger.logDebug(this, methodName, request, "Opened folder: "
                                    + folderName);
                        }
                        documentMediator.setFolder(folder);

                        // The hit is rebuilt from the docid string alone, so no search is repeated
                        // to find the document.
                        ODHit hit = folder.recreateHit(documentID);
                        documentMediator.setDocID(hit.getDocId());
                        documentMediator.setHit(hit);
                        documentMediator.setShowFieldHoverHelp(getShowFieldHoverHelp());
                        Logger.logDebug(this, methodName, request, "Recreated hit. "
                                + folderName);

                        ODConfig config = getConfig(request, repositoryId);
                        // Default transform selection: start from NATIVE and switch only for AFP
                        // ('A') or line-data ('L') hits whose configured viewer type is one of the
                        // listed values. For example, an 'L' hit with line viewer type ASCII is
                        // retrieved as ASCII, while an 'A' hit with an unlisted viewer type stays
                        // NATIVE. A null config also keeps NATIVE.
                        if (transform == null || transform.trim().length() < 1) {
                            // Determine the default transform based on document
                            // type and the configured viewer type
                            transform = ODConstant.NATIVE;

                            if (config != null) {
                                // Check the document type
                                if (hit.getDocType() == 'A') {
                                    // AFP document
                                    if (config.getAfpViewerType() == ODConstant.PDF
                                            || config.getAfpViewerType() == ODConstant.HTML) {
                                        transform = config.getAfpViewerType();
                                    }
                                } else if (hit.getDocType() == 'L') {
                                    // Line data document
                                    if (config.getLineViewerType() == ODConstant.ASCII
                                            || config.getLineViewerType() == ODConstant.PDF
                                            || config.getLineViewerType() == ODConstant.HTML) {
                                        transform = config.getLineViewerType();
                                    }
                                }
                            }
                        }

                        byte[] document = null;
                        try {
                            // A failed retrieval is swallowed here so the JSON can still describe
                            // the document. The null result gives a length of 0, which makes the
                            // part size fall back to the hit's stored length below.
                            document = hit.retrieve(transform);
                        } 
                        catch (ODException ex) {
                            // ignore
                        }                        
                        // The transform is never null here because an empty value was defaulted
                        // above, so getMimeType can compare it directly.
                        mimetype = getMimeType(hit, transform);

                        int documentLength = 0;
                        if (document != null) {
                            documentLength = document.length;
                        }

                        if (documentLength == 0) {
                            // Example: if retrieve failed and the hit properties report 5000
                            // bytes, the part size is 5000; if 1200 bytes came back, the part size
                            // is 1200.
                            documentMediator.setPartSize(hit.getProperties().getLength());
                        } else {
                            documentMediator.setPartSize(documentLength);
                        }

                        fileExtension = hit.getFileExt();
                        // The MIME type supplies an extension only when the hit carries none.
                        if (fileExtension == null || fileExtension.equals("")) {
                            fileExtension = MimeTypeUtil.getExtFromMimeType(mimetype);
                        }
                        fileName = Util.getValidFileName(hit.getDocumentName() + "."
                                + fileExtension);

                        documentMediator.setMimeType(mimetype);
                        
                        Logger.logDebug(this, methodName, request,
                                "Document retrieved: bytes length=" + documentLength 
                                + " transform=" + transform + " mimetype=" + mimetype
                                + " fileName=" + fileName 
                                + " fileExtension=" + fileExtension);
                    } catch (ODException ode) { 
                        logFDC(request, response, null, methodName);
                        Logger.logError(this, methodName, request, ode);
                        // The error key is chosen by transform: a native (or unset) retrieval
                        // reports error.exception.ondemand, and any other transform reports
                        // error.exception.odtransform. Masking with 0xFFFF keeps the low 16 bits
                        // of the id, so an id of 65541 (0x10005) is shown as 5.
                        if (transform == null || transform.equals(ODConstant.NATIVE)) {
                            documentMediator.addError("error.exception.ondemand", ode
                                    .getErrorMsg(), new Integer(ode.getErrorId()
                                    & 0xFFFF));
                        } else {
                            documentMediator.addError("error.exception.odtransform", ode
                                    .getErrorMsg(), new Integer(ode.getErrorId()
                                    & 0xFFFF));
                        }
                    } catch (BaseException be) {
                        logFDC(request, response, null, methodName);
                        // The message key and optional parameters come straight from the
                        // exception, so the mediator reports the localized text the exception
                        // names.
                        Object[] messageParameters = be.getMessageParameters();
                        if (messageParameters != null) {
                            documentMediator.addError(be.getMessageKey(), messageParameters);
                        } else {
                            documentMediator.addError(be.getMessageKey());
                        }
                    } catch (Exception e) {
                        logFDC(request, response, null, methodName);
                        Logger.logError(this, methodName, request, e);
                        documentMediator.addError("error.exception.general", e
                                .getLocalizedMessage());
                    } finally {
                        writeJSONMediator(request, response);
                    }
                } else {
                    byte[] document = null; 
                    // Every docid value is fetched. Exactly one value selects the direct download,
                    // and more than one selects the zip path. documentID above holds only the
                    // first of them.
                    String[] documentIDs = request.getParameterValues("docid");
                    try {
                        if (documentIDs.length == 1) {
                	    if (isVirtualFolder && appGroupId != null) {
                		folder = server.buildFolder(Long.parseLong(appGroupId)); 
                		Logger.logDebug(this, methodName, request,
                			"Created virtual folder from Application Group ID: "
                			+ appGroupId);
                		Logger.logDebug(this, methodName, request,
                			"Folder name: " + folder.getName());
                	    } else {
                		folder = openFolder(request, server, folderName);
                		Logger.logDebug(this, methodName, request,
                			"Opened folder: " + folderName);
                	    }         	   
                	    documentMediator.setFolder(folder);
                	    ODHit hit = folder.recreateHit(documentID);
                	    
                	    String odwekVersion = getODWEKVersion();
                	    if (Util.isVersionOrLater(odwekVersion, "9.5.0.0", ".")) {
                		if (request.getParameter("AutoFindInfoNum") != null) {
                		    // A non-numeric AutoFindInfoNum throws NumberFormatException, which
                		    // the generic catch below turns into an error response.
                		    int autofindinfonum = Integer.valueOf(request
                				.getParameter("AutoFindInfoNum"));
                		    // each entry is sent as its own AutoFindInfo<n> parameter
                		    if (autofindinfonum < 0
                				|| autofindinfonum > request.getParameterMap().size()) {
                			// The count is bounded by the number of distinct request parameters,
                			// since each entry arrives as its own parameter. A value beyond that,
                			// or a negative one, is rejected before the array is allocated.
                			throw new IllegalArgumentException("AutoFindInfoNum = "
                				+ autofindinfonum);
                		    }
                			// Example: AutoFindInfoNum=3 reads AutoFindInfo0, AutoFindInfo1 and
                			// AutoFindInfo2. An absent one leaves a null in its slot.
                			String[] autofindInfo = new String[autofindinfonum];
                			for (int autofind = 0; autofind < autofindinfonum; autofind++) {
                			    autofindInfo[autofind] = request
                					.getParameter("AutoFindInfo" + autofind);
                			}
                			Logger.logDebug(this, methodName, request,
                					"Build the AutoFindString that is passed to the applet for the hit");
                			hit.buildAutoFindStrForHit(autofindInfo);
                		    }
                	    } else {
                		Logger.logDebug(this, methodName, request,
                			"AutoFind are not supported for odwek " + odwekVersion);
                	    }
                	    documentMediator.setDocID(hit.getDocId());
                	    documentMediator.setHit(hit);
                	    documentMediator.setShowFieldHoverHelp(getShowFieldHoverHelp());                	    
                	    Logger.logDebug(this, methodName, request, "Recreated hit. "
                			+ folderName);
                	    // Determine the transform
                	    ODConfig config = getConfig(request, repositoryId);
                	    // Reset so the MIME type is taken from the hit below and not from any
                	    // earlier value.
                	    mimetype = null;
                	    if(transform == null || transform.trim().length() < 1) {
                		// Determine the default transform based on document
                		// type and the configured viewer type
                		transform = ODConstant.NATIVE;

                		if (config != null) {
                                    // Check the document type
                		    if (hit.getDocType() == 'A') {
                			// AFP document
                			if (config.getAfpViewerType() == ODConstant.PDF
                					|| config.getAfpViewerType() == ODConstant.HTML) {
                			    transform = config.getAfpViewerType();
                			}
                		    } else if (hit.getDocType() == 'L') {
                			// Line data document
                			if (config.getLineViewerType() == ODConstant.ASCII
                					|| config.getLineViewerType() == ODConstant.PDF
                					|| config.getLineViewerType() == ODConstant.HTML) {
                			    transform = config.getLineViewerType();
                			}
                		    }
                		}
                	    }
                	    // Non-native, non-ASCII transforms are retrieved whole into memory.
                	    // ODContentUtil may replace the transform chosen above before retrieval.
                	    // Unlike the JSON path, an ODException from retrieve is not swallowed here
                	    // and reaches the ODException catch below.
                	    if(!transform.equals(ODConstant.NATIVE) && !transform.equals(ODConstant.ASCII)) {
                		transform = ODContentUtil.getHitTransform(request, repositoryId, hit, transform);
                		document = hit.retrieve(transform);
                		// mimetype was set to null just above, so the hit's view MIME type is used
                		// on this path.
                		if (mimetype == null) {
                		    mimetype = hit.getViewMimeType();
                		}
                		int documentLength = 0;
                	      	if (document != null) {
                		    documentLength = document.length;
                		}

                		// Part size follows the same rule as the JSON path: the retrieved length,
                		// or the hit's stored length when nothing came back.
                		if (documentLength == 0) {
                		    documentMediator.setPartSize(hit.getProperties().getLength());
                		} else {
                		    documentMediator.setPartSize(documentLength);
                		}

                		// The view extension is used here because the content is the transformed
                		// view and not the stored native form.
                		fileExtension = hit.getViewExt();
                		if (fileExtension == null || fileExtension.equals("")) {
                		    fileExtension = MimeTypeUtil.getExtFromMimeType(mimetype);
                		}
                		fileName = Util.getValidFileName(hit.getDocumentName() + "."
                			+ fileExtension);

                		documentMediator.setMimeType(mimetype);

                		Logger.logDebug(this, methodName, request,
                			"Document retrieved: bytes length=" + documentLength 
                			+ " transform=" + transform + " mimetype=" + mimetype
                			+ " fileName=" + fileName 
                			+ " fileExtension=" + fileExtension);

                		//data is returned, set response data
                		response.setContentType(mimetype);

                		// When the Native transform is specified, there can be
                		// anything in there.
                		// So, the response header for the Content-Disposition key
                		// should be set to let the
                		// browser show the Save dialog. The browser should not
                		// invoke or try to invoke
                		// what ever is in the returning response data.
                		// Otherwise, we want to show
                		// the returning response data directly in the browser.
                		if (transform.equalsIgnoreCase("native")) {
                		    response.setHeader("Content-Disposition", Util
                			    .getContentDispositionHeader(request, fileName));
                		}

                		// Content length is known exactly here because the whole transformed
                		// document is in memory.
                		response.setContentLength(document.length);

                		Util.checkDisableMimeTypeSniffing(request, response,
                			mimetype, document.length);
                		OutputStream os = null;
                        	// The stream is closed in finally so the response is committed even if
                        	// the write fails.
                        	try {
                        	    os = response.getOutputStream();
                        	    os.write(document);
                        	} finally {
                        	    if (os != null) {
                        		os.close();
                        	    }
                        	}
                	    } else {
                		// Native/ASCII path: the MIME type comes from the hit, with the view
                		// extension as a fallback when the hit gives none or
                		// "application/unknown".
                		mimetype = ODUtil.getMimeType(hit);
                		if (mimetype == null
                			|| mimetype.equals("application/unknown")) {
                		    String extension = hit.getViewExt();
                		    mimetype = MimeTypeUtil.getMimeType(extension);
                		}
                		if (mimetype == null) {
                		    // Without a MIME type the content cannot be labeled, so the request
                		    // ends with an error response carrying the document ID.
                		    documentMediator.addError(
                			    "error.exception.ondemand.mimetype",
                			    new Object[] { hit.getDocId() }, "");
                		    documentMediator.sendErrorResponse(response);
                		    Logger.logExit(this, methodName, request, "mimetype is null");
                		    return;
                		}
                		Logger.logExit(this, methodName, request, "mimetype: " + mimetype);
                		
                        	response.setContentType(mimetype);

                		fileExtension = hit.getViewExt();
                		if (fileExtension == null || fileExtension.equals("")) {
                		    fileExtension = MimeTypeUtil.getExtFromMimeType(mimetype);
                		}

                		// An empty or missing document name falls back to the localized
                		// placeholder before the extension is appended.
                		fileName = hit.getDocumentName();
                		if (fileName == null || fileName.length() == 0) {
                		    fileName = unknownFileName;
                		}
                		fileName = Util.getValidFileName(fileName + "." + fileExtension);

                		// The native or ASCII content is always sent as a file download here,
                		// unlike the transformed path, which adds Content-Disposition only for a
                		// native transform.
                		response.setHeader("Content-Disposition", Util
                			.getContentDispositionHeader(request, fileName));

                		// 0 means the repository config is absent, has no value, or could not be
                		// read; the next step substitutes the default.
                		long maxDocLength = getMaxDownloadSizeProperty(request,
                			repositoryId);

                		// use default if property not defined
                		if (maxDocLength == 0) {
                		    maxDocLength = 2147483635; // Integer.MAX_VALUE - 12
                		}

                		long maxInMemoryRetrieveLength = getMaxInMemoryRetrieveSizeProperty(
                			request, repositoryId);

                		// use default if property not defined
                		if (maxInMemoryRetrieveLength == 0) {
                		    maxInMemoryRetrieveLength = 1048576; // default value = 1M
                		}

                		// The hit's stored length stands in for the size of the first segment when
                		// deciding how to buffer and whether the document is too large.
                		long firstSegmentLength = hit.getProperties().getLength();

                		// check if first segment alone justifies buffering temp file first
                		byte[] tempData = null;
                		// When the first segment exceeds the download limit, nothing is retrieved
                		// here, and the size check below rejects the document because segments ×
                		// length is at least that length. Example with the defaults: 5,000,000
                		// bytes exceeds 1,048,576, so it goes to a temp file; 800,000 bytes is
                		// read into memory, and its actual length replaces the estimate.
                		if (firstSegmentLength <= maxDocLength) {
                		    if (firstSegmentLength > maxInMemoryRetrieveLength) {
                			tempFile = FileUtil.createTempFile("ContentNavigator",
                				".dat");
                			hit.retrieve(transform, tempFile.getCanonicalPath());
                		    } else {
                			tempData = hit.retrieve(transform);
                			firstSegmentLength = tempData.length;
                		    }
                		}
                		// A hit reporting zero segments is treated as one segment so the loop
                		// below runs once and the size estimate is not zero.
                		int nSegments = hit.getNumSegments();
                		if (nSegments == 0) {
                		    nSegments = 1;
                		}
                		// Example: a first segment of 2,000,000 bytes with 3 segments is estimated
                		// at 6,000,000 bytes, which is then compared against the download limit.
                		long approxDocLength = firstSegmentLength * nSegments;

                		if (approxDocLength > maxDocLength) {
                		    documentMediator.addError("error.documentTooLarge");
                		    documentMediator.sendErrorResponse(response);
                		    Logger.logExit(this, methodName, request, "document is too large");
                		    return;
                		}

                		// These headers let a client request individual segments later through
                		// segment_num.
                		if (includeSegmentInfo) {
                		    Logger.logDebug(this, methodName, request, "Segment-Count: "
                			    + hit.getNumSegments());
                		    Logger.logDebug(this, methodName, request,
                			    "Segment-Page-Count: " + hit.getNumPagesInSegment());
                		    Logger.logDebug(this, methodName, request,
                			    "Segment-Last-Page-Count: "
                				    + hit.getNumPagesInLastSegment());
                		    response.setHeader("Segment-Count", String.valueOf(hit
                			    .getNumSegments()));
                		    response.setHeader("Segment-Page-Count", String
                			    .valueOf(hit.getNumPagesInSegment()));
                		    response.setHeader("Segment-Last-Page-Count", String
                			    .valueOf(hit.getNumPagesInLastSegment()));
                		}

                		OutputStream os = null;
                		try {
                		    os = response.getOutputStream();
                		    int startSegment;
                		    int endSegment;
                		    // Example: with 4 segments and no segment_num, segments 0 to 3 are
                		    // sent; with segment_num=2, only segment 2 is sent.
                		    if (segmentNum >= 0) {
                			startSegment = segmentNum;
                			endSegment = segmentNum;
                		    } else {
                			startSegment = 0;
                			endSegment = nSegments - 1;
                		    }
                		    // Reusable copy buffer sized to the in-memory limit, so streaming a
                		    // temp file never holds more than that many bytes at once.
                		    byte[] buffer = new byte[(int)maxInMemoryRetrieveLength];
                		    InputStream tempFileInputStream = null;
                		    for (int i = startSegment; i <= endSegment; i++) {
                			// The route is fixed by the first retrieval: once segment 0 went to a
                			// temp file, every later segment also goes through a temp file.
                			if (tempFile != null) {
                			    // use temp file
                			    if (i > 0) {
                				// For segments after the first, a fresh temp file receives that
                				// segment. Segment 0 reuses the file filled before the loop.
                				tempFile.delete();
                				tempFile = FileUtil.createTempFile(
                					"ContentNavigator", ".dat");
                				hit.retrieveSegment(i, tempFile.getCanonicalPath());
                			    }
                			    // Content length is set only when one segment is sent and no
                			    // resource data will be appended. In every other case the total
                			    // size is not known before streaming starts.
                			    if (startSegment == endSegment & hit.getResourceID() == null) {
                				Util.setResponseContentLength(response,
                					tempFile.length());
                				Util.checkDisableMimeTypeSniffing(request,
                					response, mimetype, (int) tempFile.length());
                			    }
                			    try {
                				tempFileInputStream = new BufferedInputStream(
                					new FileInputStream(tempFile));
                				for (int readLen = tempFileInputStream.read(buffer); readLen > 0; readLen = tempFileInputStream
                					.read(buffer)) {
                				    os.write(buffer, 0, readLen);
                				}
                				if (transform.equals(ODConstant.ASCII)
                					&& i != endSegment) {
                				    // In ASCII output a form feed separates consecutive segments
                				    // but does not follow the last one, so 3 segments get 2 form
                				    // feeds.
                				    os.write('\f');
                				}
                			    } finally {
                				if (tempFileInputStream != null) {
                				    tempFileInputStream.close();
                				}
                				if (tempFile != null) {
                				    // Each segment's temp file is deleted as soon as it has been
                				    // copied, so at most one is on disk at a time.
                				    tempFile.delete();
                				}
                			    }
                			    // Skips the in-memory branch for this segment.
                			    continue;
                			}
                			// use memory
                			if (i > 0) {
                			    // Segment 0 reuses the bytes retrieved before the loop; later
                			    // segments are fetched one at a time, replacing the previous
                			    // buffer.
                			    tempData = hit.retrieveSegment(i);
                			}
                			if (startSegment == endSegment & hit.getResourceID() == null) {
                			    response.setContentLength(tempData.length);
                			    Util.checkDisableMimeTypeSniffing(request, response,
                				    mimetype, tempData.length);
                			}
                			os.write(tempData);
                			if (transform.equals(ODConstant.ASCII)
                				&& i != endSegment) {
                			    os.write('\f');
                			}
                		    }

                		    try {
                			// Resource data, when the hit has a resource ID, is appended after all
                			// segments. A failure to get it is ignored because the document bytes
                			// have already been written.
                			if (hit.getResourceID() != null) {
                			    byte[] documentResources = hit.getResources();
                			    if (documentResources != null) {
                				os.write(documentResources);
                			    }
                			}
                		    } catch (ODException e) {
                		    }
                		} finally {
                		    if (os != null) {
                			os.close();
                		    }
                		}

                	    }
                        }
                        
                        else {
                            // create a temp zip file
                            File tempZipFile = FileUtil.createTempFile(
                                    "ContentNavigator", ".zip");
                            // responseFileName starts as the temp path and is replaced by the
                            // first document's file name inside the loop.
                            String tempZipFileName = tempZipFile.getPath();
                            String responseFileName = tempZipFileName;
                            // The created file only reserves a unique name; the zip stream below
                            // recreates a file at the same path.
                            tempZipFile.delete(); // just used to get a unique
                                                    // temp filename
                            ZipArchiveOutputStream zos = null;
                            try {
                                zos = new ZipArchiveOutputStream(new FileOutputStream(
                                    tempZipFileName));
                                // UTF-8 encoding keeps non-ASCII document names intact as zip
                                // entry names.
                                zos.setEncoding("utf-8");
        
                                if (isVirtualFolder && appGroupId != null) {
                                    folder = server.buildFolder(Long.parseLong(appGroupId));
                                    Logger.logDebug(this, methodName, request,
                                            "Created virtual folder from Application Group ID: "
                                                    + appGroupId);
                                    Logger.logDebug(this, methodName, request,
                                            "Folder name: " + folder.getName());
                                } else {
                                    folder = openFolder(request, server, folderName);
                                    Logger.logDebug(this, methodName, request,
                                            "Opened folder: " + folderName);
                                }
        
                                Logger.logDebug(this, methodName, request,
                                        "add documents to temp zip file: " + tempZipFileName);
                                // Keep track of the entry names added to the zip.
                                // When duplicate entries are found, uniquify them.
                                Map<String, Integer> entryNameMap = new HashMap<String, Integer>();
                                
                                for (int docCount = 0; docCount < documentIDs.length; docCount++) {
                                    // Hits are recreated in the order the docid values appear, and
                                    // that order is the order of the zip entries.
                                    ODHit hit = folder.recreateHit(documentIDs[docCount]);
        
                                    // retrieve file from OnDemand server
                                    fileExtension = hit.getViewExt();
                                    if (fileExtension == null || fileExtension.equals("")) {
                                        fileExtension = MimeTypeUtil.getExtFromMimeType(ODUtil.getMimeType(hit));
                                    }
        
                                    fileName = hit.getDocumentName();
                                    if (fileName == null || fileName.length() == 0) {
                                        fileName = unknownFileName;
                                    }
                                    fileName = Util.getValidFileName(fileName + "."
                                            + fileExtension);
        
                                    // define ZipEntry
                                    boolean noException = false;
        
                                    String zipEntryName = Util.getDistinguishedFileName(fileName, entryNameMap);
        
                                    ZipArchiveEntry entry = new ZipArchiveEntry(zipEntryName);
                                    // DEFLATED compresses each entry as it is written, so the
                                    // archive does not need each entry's size in advance.
                                    entry.setMethod(ZipArchiveOutputStream.DEFLATED);
                                    // add the ZipEntry
                                    zos.putArchiveEntry(entry);
                                    noException = true;
                                    
                                    Logger.logDebug(this, methodName, request,
                                         "add document to temp zip file: " + zipEntryName);
                                    if (noException) {
                                        if (docCount == 0) {
                                            // The first document's file name later becomes the
                                            // zip's download name.
                                            responseFileName = fileName;
                                        }
        
                                        // copy to the zip stream segment by segment through temp files
                                        tempFile = FileUtil.createTempFile(
                                                "ContentNavigator", ".dat");
                                        // The transform here is the raw request parameter; no
                                        // default transform is derived on the zip path.
                                        hit.retrieve(transform, tempFile.getCanonicalPath());
                                        // endSegment is a count of segments here, and a hit
                                        // reporting zero segments still gets one pass.
                                        int endSegment = hit.getNumSegments() == 0 ? 1 : hit.getNumSegments();
                                        InputStream tempFileInputStream = null;
                                        // All segments of a document go into the same zip entry,
                                        // each through its own temp file that is deleted right
                                        // after copying.
                                        for (int i = 0; i < endSegment; i++) {
                                            try {
                                                if (i == 0) {
                                                    // first part is already downloaded
                                                    tempFileInputStream = new BufferedInputStream(new FileInputStream(
                                                            tempFile));
                                                } else {
                                                    tempFile = FileUtil.createTempFile(
                                                            "ContentNavigator", ".dat");
                                                    hit.retrieveSegment(i, tempFile.getCanonicalPath());
                                                    tempFileInputStream = new BufferedInputStream(new FileInputStream(
                                                            tempFile));
                                                }
                                                // Don't close the zip output stream!
                                                Util.copyStream(tempFileInputStream, zos, false);
                                            } finally {
                                                if (tempFileInputStream != null) {
                                                    tempFileInputStream.close();
                                                }
                                                if (tempFile != null) {
                                                    tempFile.delete();
                                                }
                                            }
                                        }
        
                                        // add data if there is resource file
                                        try {
                                            // Resource data is written into the same entry after
                                            // the last segment, before the entry is closed.
                                            if (hit.getResourceID() != null) {
                                                byte[] documentResources = hit.getResources();
                                                if (documentResources != null) {
                                                    zos.write(documentResources);
                                                }
                                            }
                                        } catch (ODException e) {
                                            // ignore
                                        }
                                        // The entry must be closed before the next putArchiveEntry
                                        // starts another document.
                                        zos.closeArchiveEntry();
                                    }
                                }
                            } finally {
                                if (zos != null) {
                                    // Closing the stream finishes the archive and releases the
                                    // file even when a document failed part way.
                                    zos.close();
                                }
                            }
        
                            /*
                             * Strip the extension from the first document's file name
                             * and use the result as the name of the zip file.
                             */ 
                            int index = responseFileName.lastIndexOf('.');
                            // Example: "report.pdf" becomes "report", and the download is named
                            // "report.zip". A name without a dot is used unchanged.
                            if (index > -1) {
                                responseFileName = responseFileName.substring(0, index);
                            }
        
                            // On return, copy to response and clean up temp zip file
                            tempZipFile = new File(tempZipFileName);
                            try {
                                response.setHeader("Content-Type", "application/octet-stream");
                                response.setHeader("Content-Disposition", Util
                                        .getContentDispositionHeader(request, responseFileName
                                                + ".zip"));
        
                                // The length is known exactly because the zip is complete on disk
                                // before any byte is sent.
                                Util.setResponseContentLength(response, tempZipFile.length());
                                ServletOutputStream outputStream = response.getOutputStream();
                                // Passing true lets the copy close the streams, unlike the
                                // per-segment copy into the zip, which must leave the zip stream
                                // open.
                                Util.copyStream(new FileInputStream(tempZipFile), outputStream, true);
                            } finally {
                                if (tempZipFile != null) {
                                    // The temp zip is deleted even if copying to the client fails.
                                    tempZipFile.delete();
                                }
                            }
                        }
                    } catch (ODException ode) { 
                         logFDC(request, response, null, methodName);
                         Logger.logError(this, methodName, request, ode);
                        // Same error-key and 0xFFFF mapping as the JSON path, but the result is
                        // sent as an error response instead of JSON.
                        if (transform == null || transform.equals(ODConstant.NATIVE)) {
                            documentMediator.addError("error.exception.ondemand", ode
                                    .getErrorMsg(), new Integer(ode.getErrorId()
                                    & 0xFFFF));
                        } else {
                            documentMediator.addError("error.exception.odtransform", ode
                                    .getErrorMsg(), new Integer(ode.getErrorId()
                                    & 0xFFFF));
                        }
                        // send the error response
                        documentMediator.sendErrorResponse(response);
                    } catch (BaseException be) {
                        logFDC(request, response, null, methodName);
                        Object[] messageParameters = be.getMessageParameters();
                        if (messageParameters != null) {
                            documentMediator.addError(be.getMessageKey(), messageParameters);
                        } else {
                            documentMediator.addError(be.getMessageKey());
                        }
                        documentMediator.sendErrorResponse(response);
                    } catch (Exception e) {
                        // if this was a "closed connection exception", don't treat
                        // it as an error - just log the message, and return quietly
                        if (e.getClass().getName().endsWith("ClosedConnectionException") ||
                            e.getClass().getName().endsWith("ClientAbortException")) {
                            Logger.logInfo(this, methodName, request,
                              "Client closed connection before reading entire response");                            
                        } else {
                            logFDC(request, response, null, methodName);
                            Logger.logError(this, methodName, request, e);
                            documentMediator.addError("error.exception.general", e
                                    .getLocalizedMessage());
                       
                            documentMediator.sendErrorResponse(response);
                        }         
                    } finally {
                        // Removes a temp file left behind when an exception interrupted the copy
                        // loops above; deleting an already deleted file is harmless.
                        if (tempFile != null) {
                            tempFile.delete();
                        }
                    }
                }                
            }
        }
        } finally {
            // Runs on every exit from the try, including the early returns, so each started
            // counter is stopped.
            counter.stop();
        }
        // Reached only when executeAction runs to the end; the early returns above skip this exit
        // log.
        Logger.logExit(this, methodName, request);
    }

    /**
     * Called on each error path before the error is recorded. It logs the raw request parameters
     * at info level, so the failure record shows what the client sent rather than values
     * executeAction later replaced, such as a defaulted transform.
     */
    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
        final String repositoryId = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request,
                "Request Parameter: repositoryId = " + repositoryId);
        final String folderName = request.getParameter("template_name");
        Logger.logInfo(this, methodName, request,
                "Request Parameter: folderName = " + folderName);
        final String documentID = request.getParameter("docid");
        Logger.logInfo(this, methodName, request,
                "Request Parameter: documentID = " + documentID);
        final String transform = request.getParameter("transform");
        Logger.logInfo(this, methodName, request,
                "Request Parameter: transform = " + transform);
        final String altOutput = request.getParameter("alt_output");
        Logger.logInfo(this, methodName, request,
                "Request Parameter: altOutput = " + altOutput);
        
    }

    /* 
     * For viewer document, it needs to get mimetype based on transform
     */
    private String getMimeType(ODHit hit, String transform) { 
        // Only the JSON path uses this method, and it passes a transform already defaulted to a
        // non-null value. Transformed views take the MIME type OnDemand reports for the view;
        // native and ASCII content use the hit's own type, with the view extension as a fallback
        // for null or "application/unknown".
        String mimetype = null;
        
        if (!transform.equals(ODConstant.NATIVE)
                && !transform.equals(ODConstant.ASCII)) {
            // OnDemand provides the correct MIME type for the transformation
            mimetype = hit.getViewMimeType();
        } else {
            // Determine the MIME type of the document
            mimetype = ODUtil.getMimeType(hit);
            if (mimetype == null || mimetype.equals("application/unknown")) {
                String extension = hit.getViewExt();
                mimetype = MimeTypeUtil.getMimeType(extension);
            }
        }
        return mimetype;
    }
    
    /*
     * For download document
     */
    private long getMaxDownloadSizeProperty(HttpServletRequest request, String
        repositoryId) {
        // Returns the repository's configured maximum download size. It returns 0 when the
        // repository has no config or the lookup throws (the error is logged), and the caller
        // treats 0 as "use the default".
        final String methodName = "getMaxDownloadSizeProperty";
        Logger.logEntry(this, methodName, request);
        long maxDownloadSize = 0;
        
        try {
            // The config is looked up per request and repository, so a changed setting applies to
            // the next download.
            RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request)
                .getRepositoryConfig("navigator", repositoryId);
            if (repositoryConfig != null) {
                maxDownloadSize = repositoryConfig.getMaxDownloadSize();
                Logger.logDebug(this, methodName, request, String.valueOf(maxDownloadSize));
                Logger.logExit(this, methodName, request);
                return maxDownloadSize;
            }
        } catch (Exception e) {
            Logger.logError(this, methodName, request, e);
        } 
        Logger.logExit(this, methodName, request);
        return 0;
    }

    private long getMaxInMemoryRetrieveSizeProperty(HttpServletRequest request, String
        repositoryId) {
        // Same lookup and fallback rules as getMaxDownloadSizeProperty, but for the size above
        // which a native or ASCII download is buffered through temp files instead of memory; 0
        // again means "use the default".
        final String methodName = "getMaxInMemoryRetrieveSizeProperty";
        Logger.logEntry(this, methodName, request);
        long maxInMemoryRetrieveSize = 0;
        
        try {
            RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request)
                .getRepositoryConfig("navigator", repositoryId);
            if (repositoryConfig != null) {
                maxInMemoryRetrieveSize = repositoryConfig.getMaxInMemoryRetrieveSize();
                Logger.logDebug(this, methodName, request,
                    String.valueOf(maxInMemoryRetrieveSize));
                Logger.logExit(this, methodName, request);
                return maxInMemoryRetrieveSize;
            }
        } catch (Exception e) {
            Logger.logError(this, methodName, request, e);
        } 
        Logger.logExit(this, methodName, request);
        return 0;
    }
    
    /**
     * Starts from the inherited answer and only ever narrows it: a request whose transform is
     * PLUGIN reports the secure service as disabled, and every other request keeps the inherited
     * value.
     */
    @Override
    public boolean isSecureServiceEnabled(HttpServletRequest request) {
        boolean enabled = super.isSecureServiceEnabled(request);
        
        // need to handle PLUGIN differently
        if (enabled) {
            String transform = request.getParameter("transform");
            if (transform != null) {
                if (transform.equals(ODConstant.PLUGIN)) {
                    enabled = false;
                }
            }
        }
        
        return enabled;
    }

    /**
     * Validate the request.
     * 
     * @param request
     *            HTTP request.
     * @param response
     *            HTTP response.
     * @return <code>true</code> if the request is valid.
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request,
            HttpServletResponse response) {

        // Always accepts the request; missing parameters are instead recorded as mediator errors
        // inside executeAction.
        return true;
    }

    /**
     * Create the mediator.
     * 
     * @param request
     *            HTTP request.
     * @return New mediator object.
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request) {
        // The mediator is also stored as the "mediator" request attribute, and executeAction
        // depends on getMediator yielding this ODDocumentMediator for the cast it performs.
        ODDocumentMediator documentMediator = new ODDocumentMediator(request,
                getResources(request), request.getLocale());
        request.setAttribute("mediator", documentMediator);
        return documentMediator;
    }

}
