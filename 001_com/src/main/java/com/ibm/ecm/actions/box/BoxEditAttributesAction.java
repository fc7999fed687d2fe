/*
 * Handles a request to edit a Box file, folder or web link. It reads the item id, the item type
 * from template_name and a JSON array from json_post. Each supported name/value pair from the
 * first "criterias" entry is copied onto a new Info of the matching SDK type, and the update is
 * sent to Box. For files it then applies the first "templateMetadata" entry as metadata template
 * values. It then reads the item again so the BoxSearchResultsMediator returns fresh info with a
 * success message, or returns an error if a step throws.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxWebLink;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxClass;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxPropertyConstants;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.config.PropertySetter;

public class BoxEditAttributesAction extends BoxBaseAction
{
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM "+
	"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "+
	"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "+
	"IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "+
	"(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. "+
	"US Government Users Restricted Rights Use, duplication or disclosure "+
	"restricted by GSA ADP Schedule Contract with IBM Corporation";

	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String METHOD_NAME = "executeAction";
		Logger.logEntry(this, METHOD_NAME, request);

		BoxSearchResultsMediator mediator = (BoxSearchResultsMediator)getMediator(request);		
		
		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);	

		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, METHOD_NAME, request, "repository: " + serverName);
		String template = request.getParameter("template_name");		
		Logger.logDebug(this, METHOD_NAME, request, "template: " + template);

		String itemId = request.getParameter("docid");
		Logger.logDebug(this, METHOD_NAME, request, "item ID: " + itemId);		

		String strJsonData = request.getParameter("json_post");
		Logger.logDebug(this, METHOD_NAME, request, "json data: " + strJsonData);
		
		// The mediator is set up before the try so that both the success and the error path write
		// a response carrying the repository, the inherited page size and sort index 3.
		mediator.setServerName(serverName);
		mediator.setPageSize(pageSize);
		mediator.setSortIndex(3);
		try{
						
			//decode the item id
			itemId = BoxUtil.getObjectIdentity(itemId);
			
			//get properties as a json array
			JSONArray jsonPost = (JSONArray) JSONArray.parse(strJsonData);
			// Only the first element holding a "criterias" key is used; if no element has one,
			// criteriasJson stays null and the property loop below runs zero times.
			JSONArray criteriasJson = null;
			if (jsonPost != null && jsonPost.size()> 0)
			{
				for (int i=0; i<jsonPost.size(); i++)
				{
					JSONObject jsonObject = (JSONObject)jsonPost.get(i);
					if (jsonObject.containsKey("criterias"))
					{
						criteriasJson =(JSONArray) jsonObject.get("criterias");	
						break;									
					}
				}
			}			
														
			//get the target Box  object
			BoxConnection connection = getConnection(request);	
			Object boxObject = null;
			Object info =null;
			// The template name must equal one of the three BoxClass names; any other value leaves
			// boxObject null, so nothing is updated and no success message is added, but a
			// response is still written.
			if (template.equals(BoxClass.file.toString()))
			{
				boxObject = new BoxFile(connection.getConnection(), itemId);
				// Info is an inner class of each SDK type, so it has to be created through the
				// item instance just built.
				info = ((BoxFile)boxObject).new Info();
			}
			else if (template.equals(BoxClass.folder.toString()))
			{
				boxObject = new BoxFolder(connection.getConnection(), itemId);
				info = ((BoxFolder)boxObject).new Info();
			}
			else if (template.equals(BoxClass.web_link.toString()))
			{
				boxObject = new BoxWebLink(connection.getConnection(), itemId);
				info = ((BoxWebLink)boxObject).new Info();
			}

			if (null != boxObject)
			{
				// Records whether any property was set; only the file branch checks it before
				// calling updateInfo.
				boolean updateInfo = false;
				//create a property setter for the info object
				PropertySetter propSetter = new PropertySetter(info);

				//loop through the  properties and set the values on the object
				for(int i = 0 ; null != criteriasJson && i < criteriasJson.size(); i++)
				{
					JSONObject jsonAttribute =  (JSONObject) criteriasJson.get(i);
					String name = (String)jsonAttribute.get("name");
					//check this is a supported property
					BoxPropertyConstants.BoxProperty prop;
					try
					{
						// valueOf accepts only exact constant names, so a misspelled, differently
						// cased or missing name throws and is caught below, skipping just that
						// entry; prop.name() then equals name.
						prop =  BoxPropertyConstants.BoxProperty.valueOf(name);
						if (template.equals(BoxClass.web_link.toString()) && name.equalsIgnoreCase("url") )
						{
							String linkUrl = (String)jsonAttribute.get("value");
							linkUrl = (null !=linkUrl) ?  linkUrl.trim() : null;
							//for creating a web link in box needs the prefix http:// , https:// , ftp://
							if (null !=linkUrl && !linkUrl.toLowerCase().startsWith("http://" ) && !linkUrl.toLowerCase().startsWith("https://" ) && !linkUrl.toLowerCase().startsWith("ftp://" ))
							{
								linkUrl = new StringBuffer("http://").append(linkUrl).toString();
							}
							//remove leading/trailing spaces
							 linkUrl = (null !=linkUrl) ?  linkUrl.trim() : null;
							Logger.logDebug(this, METHOD_NAME, request, "updated the URL to  = "+linkUrl);
							//set the updated url onto box metadata 
							propSetter.setProperty(prop.name(),linkUrl);
						}
						else
						{
							// Every other supported property is set from its raw value; log4j's
							// PropertySetter finds the matching JavaBeans setter on the Info by
							// property name.
							propSetter.setProperty(prop.name(),(String)jsonAttribute.get("value"));
						}         	    
						// Reached only when valueOf succeeded, so entries with unsupported names
						// leave the flag unchanged.
						updateInfo = true;
					}
					catch(Exception e)
					{
						// A bad entry is only logged at debug level, so one unsupported name does
						// not stop the remaining properties from being set.
						Logger.logDebug(this,METHOD_NAME,request,"Unsupported property: "+name);
					}  				
				}

				if (boxObject instanceof BoxFile)
				{
				
					// For files the update call is skipped when no property was set, while folders
					// and web links below are updated in every case.
					if (updateInfo)
					{
						((BoxFile)boxObject).updateInfo((BoxFile.Info)info);
					}
					
					// Metadata template values are applied only to files, after the info update,
					// and get the whole post so they can find their own "templateMetadata" entry;
					// if this throws, the info update already sent is not undone here.
					setMetadataTemplateValues ( request,  connection,  itemId,  jsonPost);
			       
				}
				else if (boxObject instanceof BoxFolder)
				{
					((BoxFolder)boxObject).updateInfo((BoxFolder.Info)info);
				}
				else
				{
					((BoxWebLink)boxObject).updateInfo((BoxWebLink.Info)info);
				}

				// The item is read again from Box after the update, so the response reflects what
				// Box stored rather than the submitted values, as a one-element list.
				ArrayList<BoxItem.Info> items = new ArrayList<BoxItem.Info>();
				items.add(BoxUtil.getItemInfo(repositoryConfig, connection.getConnection(), itemId, template));		
				mediator.setItems(items);
				
				mediator.addMessage("editProperties.success");
			}
		}
		catch (Exception e)
		{
			// When isConnectionLost reports a lost connection nothing more is added here;
			// otherwise the request parameters are logged, Box API errors get error JSON, and the
			// exception message becomes the mediator error.
			if(!BoxUtil.isConnectionLost(e, mediator)){
				logFDC(request, response, null, METHOD_NAME);
				if (e instanceof BoxAPIException)
				{
					BoxAPIException ex = (BoxAPIException)e;
					getErrorJSON(request, METHOD_NAME, ex);
				}
				mediator.addError("editProperies.error", e.getMessage());
			}
		}

		// The mediator is serialised only when debug logging is on, since the string is used just
		// for the log.
		if (Logger.isDebugLogged())
		{
			String jsonString = mediator.toJSONString();
			Logger.logDebug(this, METHOD_NAME, request, "JSON response: " + jsonString);
		}
		
		// The response is written on every path, including after a caught exception or an
		// unrecognised template.
		writeJSONMediator(request, response);
		
		Logger.logExit(this,METHOD_NAME, request);
	}

	/**
	 * Reads the first "templateMetadata" entry from the post and, when it is present and
	 * non-empty, turns the criterias of its first template into operations that
	 * BoxUtil.setFileMetadata applies to the file under the named template.
	 */
	protected void setMetadataTemplateValues (HttpServletRequest request, BoxConnection connection, String itemId, JSONArray jsonPost) throws Exception
	{
		String METHOD_NAME = "setMetadataTemplateValues";
		Logger.logEntry(this,METHOD_NAME, request);
	
		JSONArray templateMetadataJson = null;
		
		if (jsonPost != null && jsonPost.size()> 0)
		{
			for (int i=0; i<jsonPost.size(); i++)
			{
				JSONObject jsonObject = (JSONObject)jsonPost.get(i);
				if (jsonObject.containsKey("templateMetadata"))
				{
					// This is Metadata template values
					templateMetadataJson =(JSONArray) jsonObject.get("templateMetadata");					
					Logger.logDebug(this,METHOD_NAME, request, "Found a metdata template in the post body.");
					break;									
				}
			}
		}		
		
		// With no templateMetadata entry, or an empty one, nothing is sent to Box.
		if (null !=templateMetadataJson)
		{
			String metadataTemplate = null;
			
			if (templateMetadataJson.size()>0)
			{
				JSONObject templateObjectJson = (JSONObject) templateMetadataJson.get(0);							
				if (templateObjectJson.containsKey("name"))
				{
					// If the template object has no "name", metadataTemplate stays null and is
					// still passed to setFileMetadata.
					metadataTemplate = (String)templateObjectJson.get("name");
					Logger.logDebug(this,METHOD_NAME, request, "Processing metdata template: "+metadataTemplate);
					
				}
				
				if (templateObjectJson.containsKey("criterias"))
				{
					JSONArray metaDataArray = new JSONArray();
					JSONArray propertiesJson = (JSONArray)templateObjectJson.get("criterias");
					// Each criterion becomes one operation: {name: dept, dataType: xs:string,
					// value: HR} turns into {path: /dept, op: add, value: HR}; criteria whose
					// value is null are left out.
					for (int i=0; i<propertiesJson.size(); i++)
					{
						JSONObject jsonObject = (JSONObject)propertiesJson.get(i);
						JSONObject propertyJson = new JSONObject();
						propertyJson.put("path", "/"+jsonObject.get("name"));
						propertyJson.put("op","add");
						String dataType = (String)jsonObject.get("dataType");
						Object valueObject = jsonObject.get("value");
						if (valueObject != null)
						{
							// String and double values are passed on as the parsed JSON objects;
							// date values are cast to String and sent unchanged.
							if (dataType.equals("xs:string"))
							{								
								propertyJson.put("value",valueObject);
							}
							else if (dataType.equals("xs:double"))
							{
								propertyJson.put("value",valueObject);
							}
							else if (dataType.equals("xs:date"))
							{
								String value = (String)valueObject;
								propertyJson.put("value",value);
							}
							metaDataArray.add(propertyJson);
						}
						
					}	
					
					Logger.logDebug(this,METHOD_NAME, request, "Setting metdata template values on box document: "+itemId);
					JSONObject results = BoxUtil.setFileMetadata(connection.getConnection(), 
																 itemId, 
																 metadataTemplate, 
																 metaDataArray);
					// A null result is tolerated and only skips the closing debug message.
					if (null !=results)
					{
						Logger.logDebug(this,METHOD_NAME,request,"Finished setting metdata template values for: "+results.get("$template"));
					}
				}							
			}
		}
		
		Logger.logExit(this,METHOD_NAME,request);
	}

	/**
	 * All four parameters are checked so that every missing one adds its own error in a single
	 * pass; the result is false once the request has been flagged with errors.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		
		String serverName = request.getParameter("repositoryId");
		String templateName = request.getParameter("template_name");
		String itemId = request.getParameter("docid");
		String strJsonPost = request.getParameter("json_post");

		BaseMediator baseMediator = getMediator(request);

		Logger.logDebug(this, "validateRequest", request, "Request Parameter: serverName = " + serverName);
		if (!validateParam(serverName)) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}		

		Logger.logDebug(this, "validateRequest", request, "Request Parameter: documentID = " + itemId);
		if (!validateParam(itemId)) {
			baseMediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request, true);
		}
		

		Logger.logDebug(this, "validateRequest", request, "Request Parameter: templateName = " + templateName);
		if (!validateParam(templateName)) {
			baseMediator.addError("error.parm.null", "template_name");
			setRequestHasErrors(request, true);
		}
		

		Logger.logDebug(this, "validateRequest", request, "Request Parameter: json data = " + strJsonPost);
		if (!validateParam(strJsonPost)) {
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
		}				
			
		return !getRequestHasErrors(request);
	}

	/**
	 * Builds the BoxSearchResultsMediator with the request's connection; executeAction casts
	 * getMediator's result to this type, so the two must stay in step.
	 */
	protected BaseMediator createMediator(HttpServletRequest request) 
	{			
		BoxConnection connection = getConnection(request);
		BaseMediator mediator = new BoxSearchResultsMediator(request, getResources(request), request.getLocale (),connection);
		return mediator;
	}	
	
	/**
	 * Logs the request parameters at info level for failure diagnostics; the form data is read
	 * from the "criterias" parameter.
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
	
		String serverName = request.getParameter("repositoryId");
		String templateName = request.getParameter("template_name");

		String itemId = request.getParameter("docid");
		String strJsonFormData = request.getParameter("criterias");
		
		Logger.logInfo(this, methodName, request, "Request Parameter: jsonFormData = " + strJsonFormData);
		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
		Logger.logInfo(this, methodName, request, "Request Parameter: templateName = " + templateName);
		Logger.logInfo(this, methodName, request, "Request Parameter: itemId = " + itemId);
		
	}	
	
	/**
	 * Parses the request body as a JSON array and stores the parsed array, not the text, as the
	 * "json_post" request attribute.
	 */
	public void readJSONRequest(HttpServletRequest request) throws IOException {
		String strJsonFormData = readJSON(request);

		JSONArray jsonArray = (JSONArray) JSONArray.parse(strJsonFormData);
		request.setAttribute("json_post", jsonArray);
	}	
	
}
