/*
 * Lists the content elements of one or more documents in search-results form. executeAction takes
 * every docid value, fetches each document, and gathers its content elements into one list in
 * request order. For each element it fetches the ClassDescription of the element's class name and
 * keeps one per name in a map. The elements, document IDs and descriptions are placed on a
 * P8SearchResultsMediator flagged as a content-element listing. The JSON is written in a finally
 * block, so a response goes out on failure too.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.core.ContentElement;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8RetrieveContentElementsAction extends P8BaseAction 
{
	/**
	 * Logs only the first docid value, as getParameter returns, even when several were sent.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
	{
        String serverName = request.getParameter("repositoryId" );
        String pid = request.getParameter( "docid" );            	

        //log the input parameters
        Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
        Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + pid);
	}

	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{	  
      final String methodName = "executeAction";
      Logger.logEntry(this, methodName, request);

      // Sets UTF-8 only when no earlier filter chose an encoding, so an existing choice is kept;
      // this has to happen before any parameter is read.
      if (request.getCharacterEncoding() == null)
      {
    	  // character encoding may not have been set in the request by 
    	  // another filter, so set to UTF-8 here
    	  request.setCharacterEncoding("UTF-8");
      }
      
	  P8SearchResultsMediator searchResultsMediator = (P8SearchResultsMediator)getMediator( request );

      P8Connection connection = getConnection(request);
	
	  try
	  {
        // getParameterValues returns every repeated docid, while validateRequest checks only the
        // first value.
        String[] docIds = request.getParameterValues( "docid" );
            
        ArrayList<ContentElement> hits  = new ArrayList<ContentElement>();
        HashMap<String, ClassDescription> classDescs = new HashMap<String, ClassDescription>();
        
        ObjectStore objectStore;
		objectStore = P8Util.getObjectStore(request, connection, null);

        // For example, docid=a&docid=b fetches two documents, and a's elements come before b's in
        // hits.
        for (int i = 0; i < docIds.length; i++)
        {
    		Logger.logDebug(this, methodName, request, "retrieving document " + docIds[i]);
          Document doc = P8Util.getDocument(request, connection, docIds[i]);
          ContentElementList contentElements = doc.get_ContentElements();
          
          // A document with a null element list adds nothing.
          if (contentElements != null)
          {
            Iterator<ContentElement> elements = contentElements.iterator();

        	while (elements.hasNext())
        	{
        		ContentElement contElement = elements.next();
                String cdname = contElement.getClassName();
                // Fetched for every element even when the class name repeats; put then replaces
                // the earlier entry, leaving one description per name.
                ClassDescription classDescription = Factory.ClassDescription.fetchInstance(objectStore, cdname, null); 
                classDescs.put(cdname, classDescription);
        		hits.add(contElement);
        	}
          }
        }

        // Passes the map's values, so the descriptions carry no particular order.
        searchResultsMediator.setClassDescriptions(classDescs.values());

        P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request);
        searchResultsBean.setHits(hits);
        searchResultsBean.setDocIds(docIds);
        
        // Logs the element count next to the bean's own size, so the two can be compared.
        Logger.logDebug(this, methodName, request, " number of items found -->  [Vector = " + hits.size() + "]" + " [SearchResults Bean = " + searchResultsBean.size() + "]");

        // pageSize is an inherited field.
        searchResultsMediator.setPageSize(pageSize);
        searchResultsMediator.setSearchResultsBean(searchResultsBean);
        searchResultsMediator.setListContentElements(true);
	  }
      catch (Exception e)
      {
        logFDC(request, response, null, methodName);
        Logger.logError(this, methodName, request, e);
        // An object-not-found error reports items.notfound, for example a docid with no matching
        // document; any other exception reports the general error with its message.
        boolean objectNotFound = e instanceof EngineRuntimeException ? ((EngineRuntimeException)e).getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND : false;
        if (objectNotFound)
        {
          searchResultsMediator.addError("items.notfound");
        }
        else
        {
          searchResultsMediator.addError("error.exception.general", e.getMessage());
        }
        // Flags the request so that later processing can see the failure.
        setRequestHasErrors(request, true);
      }
      finally
      {
		// In finally, so whatever the mediator holds is written on success and on error.
		writeJSONMediator(request, response);
      }
      Logger.logExit(this, methodName, request);
	}

	  protected BaseMediator createMediator(HttpServletRequest request)
	  {
	    // The search-results mediator is built with the request's connection and locale.
	    P8Connection connection = getConnection(request);
	    P8SearchResultsMediator searchResultsMediator = new P8SearchResultsMediator(request, getResources(request), request.getLocale(), connection);
	    return searchResultsMediator;
	  }
	  
	  /**
	   * Both the repository ID and the first docid must pass validateParam; the && stops checking
	   * after the first failure.
	   */
	  protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	  {
          String serverName = request.getParameter("repositoryId" );
          String pid = request.getParameter( "docid" );
	      boolean valid = true;

          valid = valid && validateParam(serverName);
          valid = valid && validateParam(pid);

	      return valid;
	  }

      /**
       * Accepts only non-null, non-blank values that are not exactly the text "null". For example,
       * "  " and "null" fail, while " null " passes because the comparison uses the untrimmed
       * value.
       */
      protected boolean validateParam(String value) 
      {
          return ((value != null) && (value.trim().length() > 0) && !value.equals("null"));
      }
}
