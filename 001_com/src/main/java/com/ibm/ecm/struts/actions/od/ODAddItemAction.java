package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODSearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.struts.actions.FileUploadActionForm;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.cm.CMEditServiceUtil;
import com.ibm.ecm.util.od.ODSearchResultsBean;
import com.ibm.ecm.util.od.ODUtil;
import com.ibm.ecm.util.viewone.ViewoneUtil;
import com.ibm.edms.od.ODApplicationGroup;
import com.ibm.edms.od.ODApplicationGroupField;
import com.ibm.edms.od.ODCriteria;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODHit;
import com.ibm.edms.od.ODServer;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 * Action to add a document to an OnDemand application group.
 */
public class ODAddItemAction extends ODBaseAction  
{
  /**
   * this method is used to process incoming HTTP JSON request
   *
   * @param request
   * @throws IOException  
   *         
   */ 
  public void readJSONRequest (HttpServletRequest request) 
	  throws IOException 	  
  { 
    // Wraps the criterias parameter as [{"criterias": [...]}] and stores it under the "json_post"
    // request attribute.
    JSONArray jsonArray = new JSONArray();  
    JSONObject jsonItem = new JSONObject();	
    jsonArray.add(jsonItem);
    String criterias = request.getParameter("criterias");
    JSONArray criteriasJsonArray = JSONArray.parse(criterias);
    jsonItem.put("criterias", criteriasJsonArray);
    request.setAttribute("json_post", jsonArray);
	  		
  }

  /**
   * Adds a document to the OnDemand server.
   * 
   * @param request
   *          the servlet request
   * @param response
   *          the servlet response
   */
  protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception 
  {
	    final String methodName = "executeAction"; //$NON-NLS-1$
	    Logger.logEntry(this, methodName, request);
	    // 1024 * 1024 = 1,048,576 bytes.
	    final long maxSizeInMemory = 1024*1024; //1Mb use memory upload
	    
	    // default the content encoding to UTF-8
	    if(request.getCharacterEncoding() == null)
	    {
	      // The encoding is set only when the client sent none, and this must happen before any
	      // parameter is read for it to take effect.
	      request.setCharacterEncoding("UTF-8");
	    }
	
		

	    // look up the existing session, if any
	    request.getSession(false);
	    getResources(request);
	    ODSearchResultsMediator mediator =  (ODSearchResultsMediator)getMediator(request);   

			// initialize all objects, to null, so we can free up resources in a "finally" block, if needed.
	    ODServer server = null;
	    ODFolder folder = null;
	    ODApplicationGroup appGroup = null;
	    MonitoringCounter counter = null;
	    String pchActionName = null;
	    
	    ODSearchResultsBean bean = null;    
	    int numPages = 0;
	    Object synchObject = new Object();
	    
	    long contentLen = 0;
	
	    
	    // get parameters
	    String repositoryId = request.getParameter("repositoryId");
	   	Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId); //$NON-NLS-1$
	    String folderName = request.getParameter("template_name");
	    Logger.logDebug(this, methodName, request, "Request Parameter: folderName = " + folderName); //$NON-NLS-1$
	    String appGroupName = request.getParameter("application_group");
	   	Logger.logDebug(this, methodName, request, "Request Parameter: appGroupName = " + appGroupName); //$NON-NLS-1$
	    String appName = request.getParameter("application");
	   	Logger.logDebug(this, methodName, request, "Request Parameter: appName = " + appName); //$NON-NLS-1$
	    String altOutput = request.getParameter("alt_output");
	   	Logger.logDebug(this, methodName, request, "Request Parameter: altOutput = " + altOutput); //$NON-NLS-1$
	
	    String desktopName = request.getParameter("desktop");
	   	Logger.logDebug(this, methodName, request, "desktopName = " + desktopName); //$NON-NLS-1$
	    
	    // Missing parameters are only recorded as errors, and processing continues.
	    if (repositoryId == null || repositoryId.trim().length() < 1)
	    {
	      mediator.addError("error.parm.null", "repositoryId");
	    }
	    if (folderName == null || folderName.trim().length() < 1)
	    {
	      mediator.addError("error.parm.null", "template_name");
	    }
	    if (appGroupName == null || appGroupName.trim().length() < 1)
	    {
	      mediator.addError("error.parm.null", "application_group");
	    }	    
	    
	    // The response is rendered as HTML only when the form carried an uploaded file.
	    boolean uploadAsHtml = ((FileUploadActionForm)getActionForm()).getUploadFile() != null;	        
	    mediator.setResponseAsHtml(uploadAsHtml);
	    
	    String redactioncontentStr = request.getParameter("redactioncontent");
	    ViewoneUtil.RedactionContentInfo redactionContentInfo = null;	    
	    
	    JSONObject criteria = null;
	    String criterias = request.getParameter("criterias");
	    JSONArray criteriasJsonArray = JSONArray.parse(criterias);
	    Hashtable<String, String> fldIndexValues = new Hashtable<String, String> ();  // index values from the folder mappings.
	    Hashtable<String, String> agIndexValues = new Hashtable<String, String> ();  // index values mapped to the application group.
	
	    File tempDocFile = null;
	    
			pchActionName = PCHCounters.ADD_DOCUMENT;
			counter = new PchUserMonitoringCounter(repositoryId, pchActionName);
			counter.start();
		
			if (server == null) {
				synchObject = new Object();
			}
			else {
				synchObject = server;
			}
	    try {
				synchronized(synchObject) {
		   		server = getConnection(request);
		    	folder = openFolder(request, server, folderName);
		    	appGroup = server.getApplicationGroup(appGroupName);
		      // set server, folder and application group in the mediator
		      mediator.setServer(server);
		      mediator.setFolder(folder);
		      mediator.setAppGroupName(appGroupName);
	
		    	for(int iCriteriaCounter = 0;iCriteriaCounter<criteriasJsonArray.size();iCriteriaCounter++) 
		    	{
		    		criteria = (JSONObject)criteriasJsonArray.get(iCriteriaCounter);
		    		
			    	// Each criteria entry must carry dataType, name and value. A missing key fails
			    	// on toString and ends in the general exception handler.
			    	String criteriaDataType = criteria.get("dataType").toString();
			    	Logger.logDebug(this, methodName, request, "criteriaDataType = " + criteriaDataType); //$NON-NLS-1$
			    	String criteriaName = criteria.get("name").toString();
			    	Logger.logDebug(this, methodName, request, "criteriaName = " + criteriaName); //$NON-NLS-1$
			    	String valuesJson = criteria.get("value").toString();
			    	Logger.logDebug(this, methodName, request, "criteriaName value = " + valuesJson); //$NON-NLS-1$
			    	ODCriteria tempCriteria = folder.getCriteria(criteriaName);
			    	// verify if the field is a controlled enum field
			    	if (tempCriteria.getType() == 'C' && !valuesJson.isEmpty())
			  		{
			    		Logger.logDebug(this, methodName, request, criteriaName + " found fixed values type -->  " + tempCriteria.getName()+ " [value=" + valuesJson + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			 			Hashtable lookupTable = tempCriteria.getDBFixedValuesMapping(appGroupName);
			    		if (lookupTable != null) 
						  {	
			    			String mappedValue = (String)lookupTable.get(valuesJson);
			    			valuesJson = mappedValue != null ? mappedValue : valuesJson;
			    			Logger.logDebug(this, methodName, request, criteriaName + " new value from lookup -->  " + tempCriteria.getName()+ " [value=" + valuesJson + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			    		}
			    	}
	
	  		  	if( criteriaDataType.equalsIgnoreCase("xs:date")) // Date property
			    	{
			    		// Date values are parsed with the pattern "%Y-%m-%d", and the time part is
			    		// dropped before storing.
			    		String datevalue = ODUtil.getISODateString(request, valuesJson,  "%Y-%m-%d", false);
			    		String strISODatewithoutTime = ODUtil.getISODateStringWithoutTime(datevalue);
			    		Logger.logDebug(this, methodName, request, "criteriaName value has been transfromed to = " + strISODatewithoutTime); //$NON-NLS-1$
			    		// Save the date property type field and field values
			    		fldIndexValues.put(criteriaName, strISODatewithoutTime);  
			    } else 
			  	if( criteriaDataType.equalsIgnoreCase("xs:timestamp")) // Timestamp property
			    {
							String strISODatetime = ODUtil.getISODateStringDateTime(valuesJson);
				    	Logger.logDebug(this, methodName, request, "criteriaName value has been transfromed to = " + strISODatetime); //$NON-NLS-1$
				    	// Save the date time property type field and field values
				    	fldIndexValues.put(criteriaName, getISODateTimeValue(request, strISODatetime));
			  	} else 
			    {
				    	// Save the category, string, and Time property type field and field values
				      fldIndexValues.put(criteriaName, valuesJson);
			    }
		    	}
		    	
		    	Object[][] ag2FldFieldMappings = getAppGroup2FolderFieldsMappings(request, folder, appGroupName, appName);
		    	// agIndexValues is never null, because getAppGroupIndexValues always returns a new
		    	// table. ag2FldFieldMappings is null when getStoreDocFields returns null, which leads to
		    	// error.parm.null below.
		    	agIndexValues = getAppGroupIndexValues(request, ag2FldFieldMappings, fldIndexValues);
		    	
		      contentLen = request.getContentLength();    	
		      
		      
			    // do the upload
				    if (repositoryId != null &&
				        folder != null &&
				        appGroup != null &&
				        ag2FldFieldMappings != null &&
				        agIndexValues != null) 
				    {    	        		        			
					  	if(Util.isVersionOrLater(getODWEKVersion(), "9.5.0.4", ".")) 
					  	{                             
						    InputStream is = null;
						    try {
						    	is = getUploadFileStream(request, getActionForm());
						    	
						      // contentLen is the Content-Length of the whole request, including
						      // any multipart framing, not the size of the file. Above 1,048,576
						      // bytes the content goes through a temp file; -1 (unknown length)
						      // takes the in-memory path.
						      if (contentLen > maxSizeInMemory) { // greater than 1MB is written to a temp file
						      	if (is != null)
						      	{
						      	// retrieveRedactionContentToTempFile closes the stream it is given, and the
						      	// finally block below closes it again.
						      	tempDocFile = CMEditServiceUtil.retrieveRedactionContentToTempFile(is);
						      	}
								  	Logger.logDebug(this, methodName, request, "Calling ODServer.loadInit..."); //$NON-NLS-1$				    
						      // The load sequence is loadInit, then loadAddDoc, then loadCommit.
						      // On an ODException the catch block calls loadReset, so a failed
						      // load is not left pending on the server.
						      server.loadInit();    	      
						    	  Logger.logDebug(this, methodName, request, "Calling ODServer.loadAddDoc..."); //$NON-NLS-1$				      				      
						      // numPages is always 0 when it is passed here, because no code in
						      // this method assigns it.
						      server.loadAddDoc(numPages, agIndexValues, tempDocFile);	        		  	
						      } else // All content document are loaded to this memory-based buffer
						      {  	
						    	    // Without a stream the document is loaded with no content, as the temp file path does.
						    	    byte[] bytes = is != null ? IOUtils.toByteArray(is) : new byte[0]; // might run out of memory for large documents
							    	  Logger.logDebug(this, methodName, request, "Calling ODServer.loadInit..."); //$NON-NLS-1$				    
							      server.loadInit();    	      
							    	  Logger.logDebug(this, methodName, request, "Calling ODServer.loadAddDoc..."); //$NON-NLS-1$				      				      
							      server.loadAddDoc(numPages, agIndexValues, bytes);
						      }
						    } finally{
						    	if(is != null){
						    		is.close();	    	
						    	}
						    }
				            Logger.logDebug(this, methodName, request, "Calling ODServer.loadCommit..."); //$NON-NLS-1$				    
				            // Note: the object is actually saved when this command is issued.
				            server.loadCommit(appGroupName, appName);
							    mediator.addMessage("addDocument.success");
						} else
						{
							Logger.logError(this, methodName, request, "AddDocument are not support for odwek " + getODWEKVersion());
						}						
				    } else {
				      // Reached when a required object is missing, typically when the application
				      // group to folder field mappings could not be read.
				      mediator.addError("error.parm.null");
				    }
				}
	    }
	       catch (ODException ode)
			 { 
            logFDC(request,response,null,methodName);
				Logger.logError(this, methodName, request, ode);
        // Only the low 16 bits of the OnDemand error id are reported, so an id of 0x00030007 is
        // shown as 7.
        mediator.addError("error.exception.ondemand", ode.getErrorMsg(), new Integer(ode.getErrorId() & 0x0000FFFF));
        Logger.logDebug(this, methodName, request, "Calling ODServer.loadReset..."); //$NON-NLS-1$				    
        if (server != null) {
          server.loadReset();
        }
			}
			catch (Exception e)
			{
	            
	            logFDC(request,response,null,methodName);
				Logger.logError(this, methodName, request, e);      
	      mediator.addError("error.exception.general", e.getMessage());
			}
			finally		
			{
				// The response is written in every case, and the folder is closed. The server
				// connection stays open.
				synchronized(synchObject) {
			      // the server connection is not disconnected here
			      writeJSONMediator(request, response);
			      if (folder != null) {
			        folder.close();
			      }
			      // The index tables are cleared only after the response has been written.
			      fldIndexValues.clear();
			      agIndexValues.clear();
				}
	    }
	    	    
	
	    // The temp file is deleted only after the response has been written and the folder closed.
	    if (tempDocFile != null) {
      	tempDocFile.delete();
      }
	    // The counter is stopped regardless of whether the add succeeded.
	    if (counter != null) {
		    counter.stop();	    	
			}
	    Logger.logExit(this, methodName, request);	    
	}

  
	/**
	 * Creates the mediator and stores it in the request.
	 * @param request
	 *          the servlet request
	 * @return the mediator
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		// The mediator is stored under the "mediator" request attribute so later processing of the
		// request can find it.
		ODSearchResultsMediator mediator = new ODSearchResultsMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator);
		return mediator; 
	} 
	
  protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
  {   
    // no additional validation is done here
    return true;
  }  

  /**
   * Logs the request parameters for first failure data capture.
   * @param request
   *          the servlet request
   * @param response
   *          the servlet response
   * @param params
   *          not used
   * @param methodName
   *          the calling function or executable function name
   */
  protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) 
  {
      
  	String repositoryId = request.getParameter("repositoryId");
   	Logger.logInfo(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId); //$NON-NLS-1$
    String folderName = request.getParameter("template_name");
    Logger.logInfo(this, methodName, request, "Request Parameter: folderName = " + folderName); //$NON-NLS-1$
    String documentID = request.getParameter("application_group");
    Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + documentID); //$NON-NLS-1$
    String transform = request.getParameter("application");
    Logger.logInfo(this, methodName, request, "Request Parameter: transform = " + transform); //$NON-NLS-1$
    String altOutput = request.getParameter("alt_output");
    Logger.logInfo(this, methodName, request, "Request Parameter: altOutput = " + altOutput); //$NON-NLS-1$
  }
  

		  


	private Object[][]  getAppGroup2FolderFieldsMappings(HttpServletRequest request, ODFolder odFolder, String agName, String appName) 
	throws Exception
	{
		final String methodName = "getAppGourp2FolderFieldsMappings"; //$NON-NLS-1$
		Object[][] storeDocFields = null;
		try {  
			// A failure here is logged and rethrown to the caller.
			storeDocFields = odFolder.getStoreDocFields(agName, appName);  	
		} catch (Exception e) {
			Logger.logDebug(this, methodName, request, "odFolder.getStoreDocFields FAILED.");
			e.printStackTrace();
			Logger.logExit(this, methodName, request);
			throw e;
		}
    	return storeDocFields;

	}
	
	
	private Hashtable<String, String>  getAppGroupIndexValues(HttpServletRequest request, Object[][] appGrp2FolderFieldsMapping, Hashtable<String, String> folFldIndexes)
	{
	 	Hashtable<String, String> agIndValues = new Hashtable<String, String>();
		final String methodName = "getAppGroupIndexValues"; //$NON-NLS-1$
	   	Logger.logEntry(this, methodName, request);
		if (appGrp2FolderFieldsMapping != null)
		{
			for (int h=0; h < appGrp2FolderFieldsMapping.length; h++)
		 	{
				// Each mapping row holds the application group field name at index 0 and the
				// folder field name at index 1. A null name becomes the text "null", so agField is
				// never null below.
				String agField  = ( (String)appGrp2FolderFieldsMapping[h][0] == null) ? "null" : (String)appGrp2FolderFieldsMapping[h][0];		//$NON-NLS-1$
				String folField = ( (String)appGrp2FolderFieldsMapping[h][1] == null) ? "null" : (String)appGrp2FolderFieldsMapping[h][1];		//$NON-NLS-1$
		 		Logger.logDebug(this, methodName, request, "Folder field("+ folField + "), Mapped Applgroup field("+ agField + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
		        	// Fill in the application group field value
		 		if((folField.length()) > 0  &&  agField != null)
		 		{
		  			Logger.logDebug(this, methodName, request, "\t\t...mapping: Applgroup field("+ agField + "), folFldIndexes Value(" + folFldIndexes.get(folField) + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
		  			// Only folder fields that have a value are copied. For example, the row
		  			// {"acct", "Account"} with folder values {"Account": "123"} yields {"acct":
		  			// "123"}; unmapped or empty folder fields are dropped.
		  			if (folFldIndexes.get(folField) != null) { // value might be null
		  				agIndValues.put(agField, folFldIndexes.get(folField));	
		  			}
		  		}
		 	}
		}
		
		Logger.logExit(this, methodName, request);
	 	return agIndValues;
	}


	private int  getAppGroupNumPages(HttpServletRequest request, Object[][] appGrp2FolderFieldsMapping, ODApplicationGroup appGroup, Hashtable<String, String> folFldIndexes)
	{
		int NumPages = 1;
		final String methodName = "getAppGroupNumPages"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
	 	for (int h=0; h<appGrp2FolderFieldsMapping.length; h++)
	 	{
	 		String agField  = ( (String)appGrp2FolderFieldsMapping[h][0] == null) ? "null" : (String)appGrp2FolderFieldsMapping[h][0];		//$NON-NLS-1$
	  		String folField = ( (String)appGrp2FolderFieldsMapping[h][1] == null) ? "null" : (String)appGrp2FolderFieldsMapping[h][1];		//$NON-NLS-1$
	  		Logger.logDebug(this, methodName, request, "Folder field("+ folField + "), Mapped Applgroup field("+ agField + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
	  		ODApplicationGroupField appGroupField = appGroup.getField(agField);
	  		// field mask bit for the number of pages
	  		if( (appGroupField.getFieldMask() & 0x1000L) != 0)
	  		{
	  				NumPages = Integer.parseInt(folFldIndexes.get(folField));
	  				Logger.logExit(this, methodName, request);
	  				return NumPages;
	  		}
	 	}
		
	 	Logger.logExit(this, methodName, request);
		return NumPages;
	}
	

	private String retrieveODDocID(HttpServletRequest request, Hashtable<String, String> folFldIndexes, ODFolder odFolder)
	{
		String docId = null;
		final String methodName = "retrieveODDocID"; //$NON-NLS-1$
	 	Logger.logEntry(this, methodName, request);
	 	Logger.logDebug(this, methodName, request, "Retrieve docID using folFldIndexes = " + folFldIndexes.toString()); //$NON-NLS-1$	
		Enumeration<String> keys =folFldIndexes.keys();
		while (keys.hasMoreElements())
		{
			String fieldName = keys.nextElement();
			ODCriteria crit = odFolder.getCriteria(fieldName);
			try 
			{
				crit.setSearchValue(folFldIndexes.get(fieldName));
				crit.setOperator(1);
	   		Logger.logDebug(this, methodName, request, "Building search criteria: Field( "+ crit.getName() + "), Value(" + crit.getSearchValues()[0] + "), Operator(" + crit.getOperator() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} catch (ODException e) 
			{
				Logger.logDebug(this, methodName, request, "crit.setSearchValue FAILED at: " + fieldName);
				e.printStackTrace();
			}
		}
		try
		{
	 		// The search uses the criteria values set in the loop above; a field whose value could
	 		// not be set is skipped with a debug log.
	 		Vector<ODHit> odHits = odFolder.search();
	 		if (! odHits.isEmpty())
	 		{
	 			// Only the first hit's document id is used. Search failures are logged and null is
	 			// returned.
	 			ODHit odHit = odHits.elementAt(0);
	 			docId = odHit.getDocId();
	 			Logger.logDebug(this, methodName, request, "FOUND - odHit, docID = "+ odHit.getDocId());	
	 		}
	 		else
	 		{
	 			Logger.logDebug(this, methodName, request, "NOT FOUND - odHit with search criteria = " + folFldIndexes.toString());	
	 		}
		} catch (Exception e) 
		{
			Logger.logDebug(this, methodName, request, "odFolder.search FAILED");
			e.printStackTrace();
		}
	 	return docId;
	}
		
	

	/**
   * Returns the stream of the redaction content, if given, otherwise
   * the stream of the uploaded file.
	 * @param form
	 *           ActionForm instance
	 * @return the content stream, or null if there is neither redaction content nor an uploaded file
   */
	private InputStream getUploadFileStream(HttpServletRequest request, ActionForm form) throws Exception 
	{
		InputStream is;
		InputStream retIS = null;
		final String methodName = "getUploadFileStream"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		String redactioncontentStr = request.getParameter("redactioncontent");
	    ViewoneUtil.RedactionContentInfo redactionContentInfo = null;	
	    InputStream redactionContentStream = null;
		// Redaction content takes precedence over the uploaded form file. If neither is present,
		// the request stream is fetched but null is returned.
		if (redactioncontentStr != null) {
			redactionContentInfo = ViewoneUtil.retrieveRedactionContent(request, redactioncontentStr);
			redactionContentStream = redactionContentInfo.getInputStream();
		}  	
		if(redactionContentStream == null)
		{    	      
			FormFile ff = getFormFile(form);
			if (ff != null)
			{
				is = ff.getInputStream();
				retIS = is;
			} 
			else { // the request stream is fetched but not returned
				is = request.getInputStream();
			}
		} else
		{
			is = redactionContentStream;
			retIS = is;	        			
		}
		
		return retIS;          
	}

	
	private String getISODateTimeValue(HttpServletRequest request, String strDatetime) 
	{
		String result = strDatetime;
		final String methodName = "getISODateTimeValue"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		// pad the fractional seconds to six digits
		if(result != null && result.lastIndexOf(".") >= 0 ) //$NON-NLS-1$
		{
			// Pads the fractional seconds to six digits. For "2020-01-01 10:00:00.5", one digit
			// follows the last dot, so len is 5 and five zeros are appended, giving ".500000".
			// With six or more digits len is zero or negative and nothing is added; a null value
			// or one without a dot is returned unchanged.
			int len = 6 - ((result.length()) - ((result.lastIndexOf(".")) + 1)); //$NON-NLS-1$, $NON-NLS-2$
			for(int i = 0; i < len; i++) {
				result += "0"; //$NON-NLS-1$
			}
		}
		Logger.logDebug(this, methodName, request, "The value is " + result);
		Logger.logExit(this, methodName, request);	
		
		return result;
	}
}
