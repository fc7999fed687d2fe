/*
 * Returns the video bookmark annotations stored on a document as JSON, through the mediator that
 * getMediator returns, cast to VideoAnnotationMediator. validateRequest requires a repository ID
 * and at least one of itemId or vsId. executeAction then fetches the document from the item ID,
 * version series ID and version. It reads each annotation whose MIME type is the video bookmark
 * type, parses the annotation's first content stream as JSON, and marks bookmark entries as
 * deletable when the user holds the delete right on the document. Annotations collected before a
 * failure are still set on the mediator and written, because that step sits in a finally block.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.AnnotationSet;
import com.filenet.api.core.Annotation;
import com.filenet.api.core.Document;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.BookmarksMediator;
import com.ibm.ecm.mediator.VideoAnnotationMediator;
import com.ibm.ecm.mediator.p8.P8DocumentMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8DocID;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8GetBookmarkAction extends P8BaseAction{

    /**
     * Any exception, from the parameter check or from reading annotations, is logged and reported
     * as error.getting.bookmarks with the item ID as argument.
     */
    @Override
    protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        // Declared outside the try so the catch block can put it in the error message.
        String itemId = null; 
        VideoAnnotationMediator mediator = (VideoAnnotationMediator) getMediator(request);
        
        try {
            P8Connection connection = null;
            MessageResources messages = (MessageResources) mediator.getMessageResources();
            Locale locale = mediator.getLocale();
            String serverName = request.getParameter("repositoryId" );
            
            //log the input parameters
            Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);
            itemId = request.getParameter("itemId");
            Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + itemId);
            String vsID = request.getParameter("vsId");
            Logger.logDebug(this, methodName, request, "Request Parameter: vsID = " + vsID);
            String version= request.getParameter("version");
            Logger.logDebug(this, methodName, request, "Request Parameter: version = " + version);

            // The connection is obtained before the server name is checked, so a connection
            // failure is reported under the same bookmark error.
            connection = getConnection(request);
                        
            // Throwing with the localized message sends control to the catch below;
            // validateRequest already rejects a null or blank repositoryId.
            if (serverName == null)
            {
                String message = messages.getMessage(locale, "error.parm.null", new Object[]{"repositoryId"});
                throw new Exception(message);
            }
            Logger.logDebug(this, methodName, request, "Entering code area...");
            // The document is resolved from the parsed item ID together with vsID and version.
            P8DocID p8DocID = new P8DocID(itemId);
            Document document = P8Util.getDocument(request, connection, p8DocID, vsID, version, null, null);
            Logger.logDebug(this, methodName, request, "Fetched document");
            /*
             *  Annotation security
             *  Class security is used for annotations only when the repository configuration
             *  sets annotation security to "default".
             */
            Logger.logDebug(this, methodName, request, "Initializing useAnnotationClassSecurity to false");
            // Stays false unless a repository configuration exists for the server, is non-null,
            // and reports annotation security of "default".
            boolean useAnnotationClassSecurity = false; //default
            RepositoryConfig repoConfig = null;
            ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface();
            boolean hasRepositoryConfig = configInterface.hasRepositoryConfigUsingIdOrServerName(request, serverName);
            Logger.logDebug(this, methodName, request, "hasRepositoryConfigUsingIdOrServerName returned " + hasRepositoryConfig + " for server " + serverName);
            if (hasRepositoryConfig)
            {
                repoConfig = configInterface.getRepositoryConfigUsingIdOrServerName(request, serverName);
                if (repoConfig != null)
                {
                    Logger.logDebug(this, methodName, request, "Retrieved the repository configuration for server " + serverName);
                    String annotationSecurity = repoConfig.getAnnotationSecurity();
                    Logger.logDebug(this, methodName, request, "repoConfig.getAnnotationSecurity() returned " + annotationSecurity);
                    // The comparison ignores case: "Default" gives true, while null or "custom"
                    // give false.
                    useAnnotationClassSecurity = annotationSecurity != null && annotationSecurity.equalsIgnoreCase("default");
                    Logger.logDebug(this, methodName, request, "useAnnotationClassSecurity has now been set to " + useAnnotationClassSecurity);
                }
                else
                {
                    Logger.logDebug(this, methodName, request, "Repository configuration for server " + serverName + " was null");
                }
            }            

            // Filled in annotation order and handed to the mediator in the finally block, so a
            // partial list survives a later failure.
            ArrayList<JSONObject> retrievedAnnotations = new ArrayList<JSONObject>();
            try {
                AnnotationSet annotations = null;
                InputStream is = null;
                annotations = document.get_Annotations();
                Iterator<Annotation> i = annotations.iterator();
                while(i.hasNext()){
                    Annotation annotation = i.next();
                    // Objects.equals treats a null MIME type as no match instead of failing, so
                    // such annotations are skipped.
                    if (Objects.equals("application/x-icn-video-bookmark", annotation.get_MimeType())){
                        is = annotation.accessContentStream(0);                        
                        // Reads the caller's access mask on the document, not on the annotation,
                        // so every bookmark on one document gets the same deletable value.
                        int access = document.getAccessAllowed();
                        JSONObject parsedAnnotation;
                        try {
                            // The stream is closed in finally, so it is released even when parsing
                            // fails.
                            parsedAnnotation = JSONObject.parse(is);
                        } finally {
                            is.close();
                        }
                        // Only entries whose "type" field equals "bookmark" get a deletable flag;
                        // other parsed annotations are added without it. For example, a mask with
                        // bit 0x10000 set gives true, and a mask without it gives false.
                        if(Objects.equals("bookmark", parsedAnnotation.get("type"))){
                          // 0x10000 is the delete access right
                          parsedAnnotation.put("deletable", (access & 0x10000) > 0);
                        }
                        retrievedAnnotations.add(parsedAnnotation);
                    }
                }
            }
            finally {
                // Runs whether or not the loop throws; an exception still continues to the outer
                // catch after the partial list is written.
                mediator.setAnnotations(retrievedAnnotations);
                writeJSONMediator(request, response);
            }
        }
        catch (Exception e)
        {
            Logger.logError(this, methodName, request, e);
            // A null item ID is replaced with an empty string so the message argument is never
            // null.
            if (itemId == null){itemId = "";}
            mediator.addError("error.getting.bookmarks", itemId);                    
        }
        Logger.logExit(this, methodName, request);
    }
    
    /**
     * Errors go to a separate P8DocumentMediator, not the action's mediator, and set the request's
     * error flag. The result is the negation of that flag. For example, a blank itemId with vsId
     * "abc" passes, while blank values for both add two errors.
     */
    protected boolean validateRequest( HttpServletRequest request, HttpServletResponse response )
    {
      final String methodName = "validateRequest";
      Logger.logEntry(this, methodName, request);
      
      P8DocumentMediator documentMediator = new P8DocumentMediator(request, getResources(request), request.getLocale());
      String serverName = request.getParameter("repositoryId");
      Logger.logDebug(this, methodName, request, "Request Parameter: server = " + (serverName != null ? serverName : "" ));
      String itemId = request.getParameter("itemId");
      Logger.logDebug(this, methodName, request, "Request Parameter: docid = " + (itemId != null ? itemId : "" ));
      String vsId = request.getParameter("vsId");
      Logger.logDebug(this, methodName, request, "Request Parameter: vsId = " + (vsId != null ? vsId : "" ));

      if ( serverName == null || serverName.trim().isEmpty())
      {
        documentMediator.addError("error.parm.null", "repositoryId");
        setRequestHasErrors(request, true);
      }
      if ((itemId == null || itemId.trim().isEmpty()) && (vsId == null || vsId.trim().isEmpty()))
      {
        documentMediator.addError("error.parm.null", "docid");      
        documentMediator.addError("error.parm.null", "vsId");              
        setRequestHasErrors(request, true);
      }
      
      Logger.logExit(this, methodName, request);                       
      return !getRequestHasErrors(request);
    }
    
    /**
     * Builds a BookmarksMediator with the request's locale; executeAction obtains it through
     * getMediator.
     */
    protected BaseMediator createMediator(HttpServletRequest request)
    {
      BaseMediator mediator = null;
      mediator = new BookmarksMediator(request, getResources(request), request.getLocale());
    
      return mediator;
    }
    
    /**
     * Logs the template_name parameter under the label folderName, next to the repository and item
     * IDs.
     */
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName)
    {
      String serverName = request.getParameter("repositoryId" );
      Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
      String folderName = request.getParameter("template_name");
      Logger.logInfo(this, methodName, request, "Request Parameter: folderName = " + folderName);
      String itemId = request.getParameter("itemId");
      Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + itemId);
    }
}
