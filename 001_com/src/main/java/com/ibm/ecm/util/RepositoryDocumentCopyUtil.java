/*
 * Fetches a document's content from a P8, CM or Box source repository so it can be copied, and
 * deletes Box documents. The code path is chosen by comparing the repository type string
 * case-insensitively. Each fetch gets the repository's connection for the request, reads one
 * content element or part along with its size, name and extension, and packs them into a
 * DocumentInfo. The DocumentInfo holds a buffered InputStream that is left open for the caller to
 * read. An unknown type, a missing connection or a null docId gives null. P8 and CM errors are
 * logged and also give null, while Box errors are not caught.
 */
package com.ibm.ecm.util;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxFile;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.core.ContentElement;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.ecm.struts.actions.cm.CMGetDocumentAction;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxContentUtil;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKUsageError;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

public class RepositoryDocumentCopyUtil {

    /**
     * Retrieves the document specified by the ID from the specified source repository.
     * 
     * @param request
     * @param sourceRepositoryType
     *            - type of source repository containing document being copied
     * @param sourceRepositoryId
     *            - ID of source repository containing document being copied
     * @param docId
     *            - ID of document to be copied
     * @return - DocumentInfo which contains InputStream to document
     */
    public static DocumentInfo getDocument(HttpServletRequest request, String sourceRepositoryType,
            String sourceRepositoryId, String docId) {

        DocumentInfo docInfo = null;
        
        // equalsIgnoreCase is called on sourceRepositoryType, so it must not be null. Any type
        // other than p8, cm or box leaves docInfo null.
        if ( sourceRepositoryType.equalsIgnoreCase("p8") ) {
         
            docInfo =  getP8Document( request, sourceRepositoryId, docId );

        } else if ( sourceRepositoryType.equalsIgnoreCase("cm") ) {
            
            docInfo =  getCMDocument( request, sourceRepositoryId, docId );

        } else if ( sourceRepositoryType.equalsIgnoreCase("box") ) {
            
            docInfo =  getBoxDocument( request, sourceRepositoryId, docId );

        }
        return docInfo;
    }

    /**
     * Deletes the document specified by the ID from the repository. Only Box
     * documents are deleted.
     * 
     * @param request
     * @param sourceRepositoryType
     *            - type of source repository containing document being deleted
     * @param sourceRepositoryId
     *            - ID of source repository containing document being deleted
     * @param docId
     *            - ID of document to be deleted
     */

    public static void deleteDocument(HttpServletRequest request, String sourceRepositoryType,
            String sourceRepositoryId, String docId) {

        DocumentInfo docInfo = null;

        if ( sourceRepositoryType.equalsIgnoreCase("p8") ) {
        } 
        else if ( sourceRepositoryType.equalsIgnoreCase("cm") ) {
        }
        else if ( sourceRepositoryType.equalsIgnoreCase("box") ) {
            deleteBoxDocument(request, sourceRepositoryId, docId);
        }
    }

    /**
     * 
     * Deletes a document from the Box repository.
     *
     */
    public static void deleteBoxDocument(HttpServletRequest request, String sourceRepositoryId, String docId) {

        final String methodName = "deleteBoxDocument";
        // With no connection or a null docId the method does nothing. Errors from the Box SDK
        // delete call are not caught here.
        BoxConnection connection = BoxUtil.getConnection( request, sourceRepositoryId );
        
        if ( connection != null && docId != null ) {

            // docId is passed through BoxUtil.getObjectIdentity before it is used as the Box file
            // ID.
            BoxFile file = new BoxFile(connection.getConnection(), BoxUtil.getObjectIdentity(docId));
            Logger.logDebug(RepositoryDocumentCopyUtil.class, methodName, request, "Delete document with docId = " + docId);
            file.delete();
        }
    }

    /**
     * 
     * Gets a P8 document as an InputStream
     *
     */
    private static DocumentInfo getP8Document(HttpServletRequest request, String sourceRepositoryId,
            String docId) {
        final String methodName = "getP8Document";
				
		DocumentInfo docInfo = null;

        P8Connection connection = P8Util.getConnection( request, sourceRepositoryId );
        
        if ( connection != null && docId != null ) {
            
	        // Locking on the connection lets only one thread at a time push its subject and use
	        // it. The push and the pop in finally stay paired inside this block.
	        synchronized (connection) {
	
	            Document document = null;
	
	            try {
	
	                // The connection's subject is pushed onto the thread's UserContext before any
	                // P8 call so the calls below use that subject. It is popped in finally whether
	                // or not retrieval succeeds.
	                UserContext.get().pushSubject(connection.getSubject());
	                UserContext.get().setLocale(request.getLocale());
	
	                Logger.logDebug(RepositoryDocumentCopyUtil.class, methodName, request, "Invoking document retrive");
	                document = P8Util.getDocument(request, connection, docId);
	                
	                ContentElementList contentElementList = document.get_ContentElements();
	                    
	                // Only the first content element is copied and any further elements are
	                // ignored. A document with no elements yields null.
	                if ( contentElementList.size() > 0) {
	                    Logger.logDebug(RepositoryDocumentCopyUtil.class, methodName, request, "Invoking get_ContentElements");
	                    ContentElement contentElement = (ContentElement) contentElementList.get(0);

	                    Logger.logDebug(RepositoryDocumentCopyUtil.class, methodName, request, "ContentElement contentType = " + contentElement.get_ContentType());
	                    Logger.logDebug(RepositoryDocumentCopyUtil.class, methodName, request, "ContentElement toString info = " + contentElement.toString());
	                    
	                    // Only a ContentTransfer gives a content stream. Any other element kind is
	                    // logged and yields null.
	                    if ( contentElement instanceof ContentTransfer ) {
                            ContentTransfer contentTransfer = (ContentTransfer) contentElement;
                            Logger.logDebug(RepositoryDocumentCopyUtil.class, methodName, request, "Retrieval name = " + contentTransfer.get_RetrievalName());
                            Logger.logDebug(RepositoryDocumentCopyUtil.class, methodName, request, "Document name = " + document.get_Name());
                            Logger.logDebug(RepositoryDocumentCopyUtil.class, methodName, request, "Class name = " + contentTransfer.getClassName());
                            Logger.logDebug(RepositoryDocumentCopyUtil.class, methodName, request, "Content size = " + contentTransfer.get_ContentSize());

                            docInfo = new DocumentInfo();
                            
                            String retrievalName = contentTransfer.get_RetrievalName();

                            /* set the file extension based on actual file extension */
                            int extensionIndex = retrievalName.lastIndexOf(".");

                            // The extension keeps its leading dot and starts at the last dot of
                            // the retrieval name. For example, "report.final.pdf" gives ".pdf",
                            // and a name with no dot gives an empty string.
                            String extension = extensionIndex >= 0 ? retrievalName.substring( extensionIndex) : "";

                            docInfo.setExtension(extension);
                            docInfo.setSize( contentTransfer.get_ContentSize() );
                            docInfo.setDocumentName( document.get_Name() );
                            // The content stream is wrapped but not read, so it stays open after
                            // the subject is popped and the lock is released.
                            docInfo.setInputStream( new BufferedInputStream( contentTransfer.accessContentStream()));
	                   }
	                    else {
	                        Logger.logDebug(RepositoryDocumentCopyUtil.class, methodName, request, "The document was not copied because it does not contain content. Document ID: " + docId);
	                   }
	                }
	                else {
	                    Logger.logDebug(RepositoryDocumentCopyUtil.class, methodName, request, "The document was not copied because it does not contain content. Document ID: " + docId);
	                 }
	
	            } catch (Exception ex) {
	                // Failures are logged and not rethrown, and the method returns whatever
	                // docInfo holds at that point.
	                Logger.logError(RepositoryDocumentCopyUtil.class, methodName, request, "Failed to get input stream from P8. Document ID: " + docId,
	                        ex);
	            }
	             finally {
	                UserContext.get().popSubject();
	             }

	        }
        }
        return docInfo;
    }

    /**
	 * Retrieves the base content part of a CM item as an InputStream.
	 * Errors are logged and null is returned.
	 * 
	 * @param request
	 * @param sourceRepositoryId
	 * @param docId
	 */

    private static DocumentInfo getCMDocument(HttpServletRequest request, String sourceRepositoryId,
            String docId) {
        final String methodName = "getCMDocument";
				
		DocumentInfo docInfo = null;

        // Returns null without a retrieval when there is no connection or docId is null.
        CMConnection connection = CMBaseAction.getConnection(request, sourceRepositoryId);

        if ( connection != null && docId != null ) {
            
	        // Locking on the datastore rather than the connection serializes every retrieval that
	        // shares that datastore.
	        synchronized (connection.getDatastore()) {

	            try {

	                // Asks for the item's base attributes, its parts list and the parts'
	                // attributes in one retrieval.
	                DKRetrieveOptionsICM dkRetrieveOptions = 
	                    DKRetrieveOptionsICM.createInstance( connection.getDatastore());
	         
	                dkRetrieveOptions.baseAttributes( true);
	                dkRetrieveOptions.partsList( true);
	                dkRetrieveOptions.partsAttributes( true);
	          
	                CMItem item = connection.retrieveItem( docId, request, dkRetrieveOptions);
	
	                String mimeType = item.getMimeType();
	                Logger.logDebug(RepositoryDocumentCopyUtil.class, methodName, request, "mimeType:  " + mimeType);
	                
	                int partCount = item.getContentCount();
	                Logger.logDebug(RepositoryDocumentCopyUtil.class, methodName, request, "partCount:  " + partCount);
	
	                // An item with no content parts yields null after its counts are logged.
	                if (partCount > 0) {

	                    // Only the base content part is copied, and any other parts are ignored.
	                    CMObject part = item.getContent(item.getBaseContentPartNumber()
	                            );
	              
	                    long partSize = part.getSize();
	                    Logger.logDebug(RepositoryDocumentCopyUtil.class, methodName, request, "partSize:  " + partSize);
	                    
	                    String partMimeType = part.getMimeType();
	                    Logger.logDebug(RepositoryDocumentCopyUtil.class, methodName, request, " mimeType:  " + partMimeType);
	                    
	                    CMGetDocumentAction docAction = new CMGetDocumentAction();
	                    // The file name comes from CMGetDocumentAction.getFileName, given the part
	                    // count and two zero arguments. It may be null, and then the extension is
	                    // taken from the MIME type instead.
	                    String fileName = docAction.getFileName(request, item, part, partCount, 0, 0);
	             
	
	                    Logger.logDebug(RepositoryDocumentCopyUtil.class, methodName, request, " fileName:  " + fileName);
	                    String extension = "";
	
	                    // With a file name, the extension is taken from its last dot onward, so
	                    // "scan.v2.tif" gives ".tif". Without one, the extension is "." followed
	                    // by whatever MimeTypeUtil maps from the part's MIME type.
	                    if ( fileName != null ) {
	
	                        /* set the file extension based on actual file extension */
	                        int extensionIndex = fileName.lastIndexOf(".");
	
	                        extension = extensionIndex >= 0 ? fileName.substring( extensionIndex) : "";
	                    }
	                    else {
	                        /* set the file extension based on mime type */
	                        extension = "."
	                                + MimeTypeUtil.getExtFromMimeType(part.getMimeType());
	                    }
	                    
	                    String itemName = item.getName();
	                    Logger.logDebug(RepositoryDocumentCopyUtil.class, methodName, request, " itemName:  " + itemName);
	                    Logger.logDebug(RepositoryDocumentCopyUtil.class, methodName, request, " fileName:  " + fileName);
	                    Logger.logDebug(RepositoryDocumentCopyUtil.class, methodName, request, "fileNameExt:  " + extension);
	
	                    BufferedInputStream partStream = new BufferedInputStream( part.getDataStream());
	      
	                    docInfo = new DocumentInfo();
	                    // The document name is the item's name, not the file name derived above,
	                    // and the long part size is stored as a double.
	                    docInfo.setDocumentName(itemName);
	                    docInfo.setInputStream(partStream);
	                    docInfo.setSize( new Long( partSize).doubleValue());
	                    docInfo.setExtension(extension);
	                }
	            } catch (DKUsageError e) {
	                // Both handlers log the same message and return null, because docInfo is
	                // assigned only after every retrieval step has succeeded.
	                Logger.logError(RepositoryDocumentCopyUtil.class, methodName, request,
	                        "Retrieving CM Document", e);
	            } catch (Exception e) {
	                Logger.logError(RepositoryDocumentCopyUtil.class, methodName, request,
	                        "Retrieving CM Document", e);
	            }
	
	        }
        }
        return docInfo;
    }

    /**
     * 
     * Gets a Box document as an InputStream
     *
     */
    private static DocumentInfo getBoxDocument(HttpServletRequest request, String sourceRepositoryId,
            String docId) {
        final String methodName = " getBoxDocument";
				
		DocumentInfo docInfo = null;

        // The connection comes from BoxContentUtil.getRecoverBoxConnection, whereas
        // deleteBoxDocument uses BoxUtil.getConnection. No connection or a null docId yields null.
        BoxConnection connection = BoxContentUtil.getRecoverBoxConnection(request, sourceRepositoryId);
        
        if ( connection != null && docId != null ) {
            // Content is fetched with a plain GET on the file's content URL, built from the
            // connection's base URL and the file ID, and the body stream is kept open. The name,
            // size and extension come from a separate info call, and errors from either call
            // propagate.
            BoxAPIConnection boxConnection = connection.getConnection();
            
    		    // Get the box file
    		    BoxFile file = new BoxFile(boxConnection, BoxUtil.getObjectIdentity(docId));
            
    			// Get the box file stream       
    			InputStream inputStream = new BoxAPIRequest(boxConnection, BoxFile.CONTENT_URL_TEMPLATE.build(boxConnection.getBaseURL(), file.getID()), "GET").send().getBody();
            
    			// Get file info
    			BoxFile.Info info = file.getInfo(new String[]{"id", "name", "size", "version_number", "extension", "file_version"});
    			Logger.logDebug(RepositoryDocumentCopyUtil.class, methodName, request, "box file size = " + info.getSize());
    			Logger.logDebug(RepositoryDocumentCopyUtil.class, methodName, request, "box extension = " + info.getExtension());

    			// The MIME type is looked up only for the debug log and is not stored in
    			// DocumentInfo.
    			String mimeType = MimeTypeUtil.getMimeType(info.getExtension());
    			Logger.logDebug(RepositoryDocumentCopyUtil.class, methodName, request, "mimeType = " + mimeType);

          docInfo = new DocumentInfo();
          docInfo.setInputStream( new BufferedInputStream( inputStream ) );
          // The size Box reports is converted to a double. The extension is stored exactly as Box
          // returns it, whereas the P8 and CM paths take it from the last dot onward.
          docInfo.setSize( new Double( info.getSize() ).doubleValue() );
          docInfo.setExtension( info.getExtension());
          docInfo.setDocumentName( info.getName() );
        }
        return docInfo;
    }
}
