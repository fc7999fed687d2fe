package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.beans.CachedResourceManagerSessionBean;
import com.ibm.ecm.mediator.cmis.CMISDocumentMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.BaseCancelListener;
import com.ibm.ecm.util.FileUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.cmis.CMISUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Package multiple content elements into one package. The package currently is
 * a zipped file.
 */
public class CMISPackageForDownloadAction extends CMISGetDocumentAction {


  /**
   * Zips the content of every docid into one temporary file and caches it. The JSON reply carries
   * only the cache id the client uses to fetch the zip.
   */
  @SuppressWarnings("unused")
  public void executeAction(HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    final String method = "executeAction"; //$NON-NLS-1$
    Logger.logEntry(this, method, request);
    
    final String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
    MonitoringCounter counter = new PchUserMonitoringCounter(serverName,
        PCHCounters.DOWNLOAD);
    counter.start();
    
    request.getSession(false);

    String folderName = (request.getParameter("template_name"));
    String documentID = (request.getParameter("docid"));
    final String clientCodebase = request.getHeader("X-Client-Codebase");
    // Requests whose X-Client-Codebase header contains "FnJavaV1Files" get errors as plain text
    // starting "NOT OK: <dialog>" instead of a JSON error response.
    final boolean isFilenetViewerRequest = (clientCodebase!=null && clientCodebase.contains("FnJavaV1Files"));
    logFDC(request, response, null, method);

    // The segment info flag is only logged
    String includeSegmentInfoString = request
        .getParameter("include_segment_info");
    Logger.logDebug(this, method, request,
        "Request Parameter: include_segment_info = " + includeSegmentInfoString);

    CMISDocumentMediator documentMediator = (CMISDocumentMediator) getMediator(request);
    BaseCancelListener bcl = BaseCancelListener.get(request);

    // These checks only record errors and do not stop the request. Of them, only a null
    // repositoryId skips the packaging below.
    if (serverName == null || serverName.trim().length() < 1) {
      documentMediator.addError("error.parm.null", "repositoryId");
    }
    if (folderName == null || folderName.trim().length() < 1) {
      documentMediator.addError("error.parm.null", "template_name");
    }
    if (documentID == null || documentID.trim().length() < 1) {
      documentMediator.addError("error.parm.null", "docid");
    }

    try {
      if (serverName == null) {
        documentMediator.addError("error.parm.null", "repositoryId"); //$NON-NLS-1$
      }
      else {
        // Every docid value is packaged, and zip entries follow the order of the parameter values.
        String[] documentIDs = request.getParameterValues("docid"); //$NON-NLS-1$

        if (documentIDs != null) {

          // create a zip file in the temporary area
          File tempFile = FileUtil.createTempFile("ContentNavigator", ".zip"); //$NON-NLS-1$ //$NON-NLS-2$
          // get full path of the temporary zip file
          String tempFileName = tempFile.getPath();
          // Stays the temp file name unless the first document has content, in which case that
          // document's file name replaces it.
          String responseFileName = tempFile.getName();
          // The temp file is created only to reserve a unique path. It is deleted so the
          // FileOutputStream below creates it fresh at that path.
          tempFile.delete();

          // prepare to write zipped content data to the temporary file
          FileOutputStream fos = new FileOutputStream(tempFileName);
          ZipArchiveOutputStream zos = new ZipArchiveOutputStream(
              fos);
          // UTF-8 entry names keep non-ASCII document file names intact inside the zip.
          zos.setEncoding( "utf-8" );
          Logger.logDebug(this, method, request,
              "add documents to temp zip file: " + tempFileName);
          // Prepare Map to hold list of filenames included in the ZIP package
          // so far, used to determine whether a proposed filename matches
          // another already included in the package
          Map<String, Integer> entryNameMap = new HashMap<String, Integer>();
          // add documents to the zip file, one by one
          try {
          for (int i = 0; i < documentIDs.length && !bcl.isCancelled(); i++) {

            Document document = null;

            // Get a ContentStream for this document, by first getting the document 
            document = CMISUtil.getDocument(request, connection,
                  documentIDs[i], documentMediator);

            // set document in mediator in case error occurs.
            documentMediator.setHit(document);

            // Use getContentStream() method to retrieve content from a document
            ContentStream contentElement = document.getContentStream();

            // A document without a content stream adds no entry to the zip.
            if (contentElement != null) {
              // Get document file content and file name
              String fileName = Util.getValidFileName(contentElement.getFileName());
              fileName = getFileNameWithExtensionBasedOnMimeType(fileName, contentElement.getMimeType());
              int attemptCount = 0;
              boolean noException = false;
              // Add document content to zip file, giving each entry a
              // name distinct from the ones already added; entryNameMap
              // tracks the names included so far.

              String zipEntryName = Util.getDistinguishedFileName(fileName, entryNameMap);
              ZipArchiveEntry entry = new ZipArchiveEntry(zipEntryName);
              entry.setMethod(ZipArchiveEntry.DEFLATED);
              zos.putArchiveEntry(entry);
              noException = true;
              Logger.logDebug(this, method, request,
                  "add document to temp zip file: " + zipEntryName);
              if( noException ) {
                // read content data from the document, and write them to
                // the zip file
                ReadableByteChannel in = Channels.newChannel(contentElement
                    .getStream());
                WritableByteChannel out = Channels.newChannel(zos);
                ByteBuffer buffer = ByteBuffer.allocateDirect(32 * 1024);
                // Keeps looping while the source has data or the 32 KB buffer still holds
                // unwritten bytes. compact() carries any bytes that write() did not take into the
                // next round.
                try {
                while (in.read(buffer) != -1 || buffer.position() > 0) {
                  buffer.flip();
                  out.write(buffer);
                  buffer.compact();
                }
                } finally {
                  in.close();
                }
                // write end of entry to the zip file
                zos.closeArchiveEntry();

                // remember the first document's filename as the base
                // name of the resulting ZIP package
                if (i == 0)
                  responseFileName = fileName;
              }

            }

          }// end loop
          } catch (Exception ex) {
            fos.close();
            new File(tempFileName).delete();
            throw ex;
          }

          // cleanup
          int index = responseFileName.lastIndexOf('.');
          // Drops the extension so the cached name becomes, for example, "report.pdf" -> "report"
          // -> "report.zip".
          if (index > -1) {
            responseFileName = responseFileName.substring(0, index);
          }
          zos.close(); // Close the zip file
          // The earlier File was deleted before writing, so this object points at the finished zip
          // at the same path.
          tempFile = new File(tempFileName);
          if( !bcl.isCancelled() ) {
            // The client retrieves the package later through this cache id, not in this response.
            String cacheId = CachedResourceManagerSessionBean.addContentToCache(
                request, tempFile, "application/zip", responseFileName + ".zip"); //$NON-NLS-1$
            documentMediator.setPackagedContentCacheId(cacheId);
            // send response JSON to client
            documentMediator.writeJSONResponse(request, response);
            tempFile.delete();
          }
          else {
            tempFile.delete();
          }
        }// end if document ID is not null

      }
    } // end get document try
    catch (Exception e) {
      // A client disconnect is recognised by exception class-name suffix. It is logged at info
      // level and no error body is sent, since nobody is reading.
      if( e.getClass().getName().endsWith( "ClosedConnectionException") ||
          e.getClass().getName().endsWith( "ClientAbortException") ) {
        Logger.logInfo( this, method, request, "Client closed connection before reading entire response" );
      }
      else {
        logFDC(request, response, null, method);
        Logger.logError(this, method, request, e);
        if (isFilenetViewerRequest){
          response.getWriter().write("NOT OK: <dialog>" + e.getMessage());
        } else {
          documentMediator.addError("error.exception.general", e.getMessage());
          documentMediator.sendErrorResponse(response);          
        }
      }
    } // end exception

    // Stop transaction counter
    counter.stop();
    Logger.logExit(this, method, request);
    return;
  }


}
