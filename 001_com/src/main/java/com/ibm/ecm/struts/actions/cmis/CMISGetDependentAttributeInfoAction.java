package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISAttributesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cmis.CMISUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.impl.jaxb.EnumBaseObjectTypeIds;

/**
 * Returns the property definitions of one CMIS type, or of the "$common" pseudo class, together
 * with the current values posted in the request body.
 */
public class CMISGetDependentAttributeInfoAction extends CMISBaseAction 
{
	private static final String COPYRIGHT =
        "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";
	/**
	 * This is the main action called from the Struts framework.
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void executeAction( HttpServletRequest request, HttpServletResponse response ) throws Exception 
	{
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		// This must run before readJSON reads the body, so that values sent without a charset are
		// decoded as UTF-8.
		if (request.getCharacterEncoding() == null)
			request.setCharacterEncoding("UTF-8");
		
		//Getting mediator
		CMISAttributesMediator attributesMediator = (CMISAttributesMediator)this.getMediator(request);

		//Reading required parameters
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "serverName = " + serverName);
		String className = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request, "className = " + className);
		boolean pseudoClass = getBooleanRequestParameter(request, "{CLASS}", false);
		Logger.logDebug(this, methodName, request, "pseudoClass = " + pseudoClass);

		//Verify parms are not null

		if ((serverName == null) || (serverName.trim().length() < 1))
		{
			//Return an error mediator
			attributesMediator.addError("error.parm.null", "repositoryId");
		}

		// Missing parameters only add errors; processing continues and a response is still
		// written.
		if ((className == null) || (className.trim().length() < 1))
		{
			//Return an error mediator
			attributesMediator.addError("error.parm.null", "template_name");
		}
		
		// The mapped name is what setClassDisplayName stores, and it is also what the "$common"
		// check compares.
		className = CMISUtil.mapBaseType(className);

		// JSONObject of attribute values:
		JSONObject jsonAttributeValues = (JSONObject) JSONObject.parse(readJSON(request));
		// The body is a JSON object of property id to value. Null values are skipped, arrays
		// become String[] and other values become their toString. For example,
		// {"a":["x","y"],"b":5} gives {"x","y"} and "5". This parsing is outside the try, so a
		// body that fails to parse leaves this method before any response is written.
		Set<?> keySet = jsonAttributeValues.keySet();
		for (Iterator<?> iterator = keySet.iterator(); iterator.hasNext();) 
        {
            String key = (String) iterator.next();
            Object jsonValue = jsonAttributeValues.get(key);
            if(jsonValue != null)
            {
	            Object value = null;
	            if (jsonValue instanceof JSONArray)
	            {
	                JSONArray jsonValuesArray = (JSONArray) jsonValue;
	                String[] values = new String[jsonValuesArray.size()];
	                for (int i = 0; i < values.length; i++)
	                {
	                    Object element = jsonValuesArray.get(i);
	                    values[i] = (element == null) ? null : element.toString();
	                }
	                value = values;
	            }
	            else
	            {
	                value = jsonValue.toString();
	            }
	            attributesMediator.addCurrentValue(key, value);
            }
        }

		//Proceed if the required parms are all there
		try
		{
			if (serverName != null)
			{
				//Set the repo name
				attributesMediator.setServerName(serverName);
				//append this so that hover help will get appended
				attributesMediator.setShowFieldHoverHelp(this.getShowFieldHoverHelp());

				attributesMediator.setClassDisplayName(className);
				attributesMediator.setPseudoClass(pseudoClass);
				// Any failure in the lookup, including an unknown class or pseudo class, is
				// reported as error.exception.openclass with the class name.
				try{
				//Need to synchronize here on a member variable
					synchronized (this.cmisSession)
					{
						// The only pseudo class accepted is "$common", compared
						// case-insensitively; any other name throws.
						if(!attributesMediator.isPseudoClass()){
							attributesMediator.setPropertyDefinitions(this.cmisSession.getTypeDefinition(className).getPropertyDefinitions().values());
						}else{
							if(attributesMediator.getClassDisplayName().equalsIgnoreCase("$common")){
								Map<String,PropertyDefinition<?>> baseDocumentTypePropertyDefs =this.cmisSession.getTypeDefinition(EnumBaseObjectTypeIds.CMIS_DOCUMENT.value()).getPropertyDefinitions();
								Map<String, PropertyDefinition<?>> baseFolderTypePropertyDefs = this.cmisSession.getTypeDefinition(EnumBaseObjectTypeIds.CMIS_FOLDER.value()).getPropertyDefinitions();
								Collection<PropertyDefinition<?>> commonPropertyDefinitions = new ArrayList<PropertyDefinition<?>>();
								
								// The common set holds the folder base type definitions whose ids
								// also exist on the document base type. The folder's definition
								// objects are kept, in the folder map's iteration order.
								for(Entry<String, PropertyDefinition<?>> propertyDefinition: baseFolderTypePropertyDefs.entrySet()){
									if(baseDocumentTypePropertyDefs.containsKey(propertyDefinition.getKey())){
										commonPropertyDefinitions.add(propertyDefinition.getValue());
									}
								}
								
								attributesMediator.setPropertyDefinitions(commonPropertyDefinitions);
							}else{
								throw new Exception("Invalid pseudoClass");
							}
						}
										
						if(attributesMediator.isPseudoClass())
						{
							attributesMediator.setFolderDescription("Pseudo Class :" + className);
						}
					}

				}
				catch (Exception e)
				{
					//Log an FDC
					this.logFDC(request, response, null, methodName);

					//Log the error
					Logger.logError(this, methodName, request, e);

					//There was a failure opening it
					attributesMediator.addError("error.exception.openclass", className);
				}
			}
			else
			{
				//Log FDC
				this.logFDC(request, response, null, methodName);

				//Return an error mediator
				attributesMediator.addError("error.parm.null", "repositoryId");
			}
		}
		finally
		{
			//Flush output and close it
			synchronized (this.cmisSession)
			{
				//Flush it
				this.writeJSONMediator(request, response);
			}
		}

		// Reached only when nothing escapes the try, and after the response has been written.
		Logger.logExit(this, methodName, request);
	}
	
	
	
	/**
	 * Validates that the current request is valid. If its not, a pertinent error 
	 * message is written back to the client.
	 * @param request
	 * @return true if the request is okay
	 */
	@Override	
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) 
	{
		//Lets not add in more verification here
		return true;
	}
	
	/**
	 * Creates a mediator for the current request.
	 * @param request
	 * @return Mediator for the current request.
	 */
	@Override
	@SuppressWarnings( "unchecked" )
	protected BaseMediator createMediator( HttpServletRequest request )
	{
		//Create a new attributes mediator
		CMISAttributesMediator attributesMediator = new CMISAttributesMediator(request, this.getResources(request), request.getLocale());
		return attributesMediator;
	}
	
	/**
	 * Logs repositoryId and template_name at info level; param and response are ignored.
	 */
	@Override
	protected void logFDC( HttpServletRequest request, HttpServletResponse response, Object param, String methodName )
	{
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);
		String folderName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "folderName = " + folderName);
	}
}
