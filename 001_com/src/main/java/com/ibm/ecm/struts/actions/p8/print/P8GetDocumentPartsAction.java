/*
 * Collects the content elements of one or more documents so their parts can be printed.
 * executeAction pairs each docid parameter with the vsId at the same position, loads each document
 * at the requested version, and builds a map from document id to that document's ContentTransfer
 * elements. The map and the id array are set on a GetDocumentPartsMediator, which is written as
 * JSON in finally. A missing object gives the items.notfound error, and any other exception gives
 * a general error.
 */
package com.ibm.ecm.struts.actions.p8.print;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.StringList;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.print.GetDocumentPartsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8DocID;
import com.ibm.ecm.util.p8.P8Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8GetDocumentPartsAction extends P8BaseAction
{
      public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
      {
            String methodName = "executeAction";
            Logger.logEntry(this, methodName, request);
            GetDocumentPartsMediator mediator = (GetDocumentPartsMediator) getMediator(request);
            String repositoryId = request.getParameter("repositoryId");
            // docid and vsId are parallel arrays; for example, docid [a, b] with vsId [x] pairs a
            // with x and b with null.
            String[] documentIDs = request.getParameterValues("docid");
            String[] vsIDs = request.getParameterValues("vsId");
            String version = request.getParameter("version");
            try
            {
                  P8Connection p8Connection = (P8Connection) P8Util.getConnection(request, repositoryId);

                  if(p8Connection != null)
                  {
                        Map<String, List<ContentTransfer>> contentElementListMap = new HashMap<String, List<ContentTransfer>>();
    					for (int i = 0; i < documentIDs.length; i++) {
    						
    						String documentID = null;
    						if ((documentIDs != null) && (i < documentIDs.length))
    							documentID = documentIDs[i];
    						
    						String vsID = null;
    						if ((vsIDs != null) && (i < vsIDs.length))
    							vsID = vsIDs[i];

                              // An empty or missing id passes null instead of a P8DocID, so the
                              // lookup gets only vsID and version.
                              Document document = P8Util.getDocument(request, p8Connection, (documentID == null || documentID.isEmpty()) ? null : new P8DocID(documentID), vsID, version, null, null);
                              
                              // A document that is not returned is left out of the map, but its id
                              // stays in the array set on the mediator.
                              if(document != null)
                              {
                                    List<ContentTransfer> contentElementList = getContentElementList(document, p8Connection);
                                    // Keyed by the raw documentID string, so a repeated id
                                    // replaces the earlier entry.
                                    contentElementListMap.put(documentID, contentElementList);
                              }
                              
    					}
                        // Reached only after every document loaded; an exception in the loop skips
                        // both setters, so no partial map is sent.
                        mediator.setContentElementListMap(contentElementListMap);
                        mediator.setDocumentIds(documentIDs);
                  }
            }
            catch(Exception e)
            {
                  logFDC(request, response, null, methodName);
                  Logger.logError(this, methodName, request, e);
                  boolean objectNotFound = false;
                  // Only an EngineRuntimeException with code E_OBJECT_NOT_FOUND maps to
                  // items.notfound.
                  if(e instanceof EngineRuntimeException)
                        objectNotFound = ((EngineRuntimeException) e).getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND;
                  if(objectNotFound)
                        mediator.addError("items.notfound");
                  else
                        mediator.addError("error.exception.general", e.getMessage());
                  setRequestHasErrors(request, true);
            }
            finally
            {
                  writeJSONMediator(request, response);
            }

            // Runs after finally has written the response, also on the error path.
            Logger.logExit(this, methodName, request);

            return;
      }

      @SuppressWarnings("unchecked")
      private List<ContentTransfer> getContentElementList(Document document, P8Connection p8Connection)
      {
            List<ContentTransfer> contentElementList = new ArrayList<ContentTransfer>();

            StringList list = document.get_ContentElementsPresent();
            // Content elements are read only when at least one is present; otherwise the list is
            // returned empty.
            if((list.size() >= 1))
            {
                  ContentElementList p8ContentElementList = document.get_ContentElements();
                  // Elements that are not ContentTransfer are skipped, so only transferable
                  // content reaches the mediator.
                  for(int idx = 0; idx < p8ContentElementList.size(); idx++)
                        if(p8ContentElementList.get(idx) instanceof ContentTransfer)
                              contentElementList.add((ContentTransfer) p8ContentElementList.get(idx));
            }

            return contentElementList;
      }

      protected BaseMediator createMediator(HttpServletRequest request)
      {
            return new GetDocumentPartsMediator(request, getResources(request), request.getLocale());
      }

      @Override
      protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
      {
            return true;
      }

      protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName)
      {
            // Called on failure to log the docUrl and desktop parameters at debug level.
            Logger.logDebug(this, methodName, request, "docUrl = " + request.getParameter("docUrl"));
            Logger.logDebug(this, methodName, request, "desktop = " + request.getParameter("desktop"));
      }
}
