/*
 * Returns the property definitions of one or more CMIS object types as JSON. The objectType
 * parameter is a comma-separated list, with "document" and "folder" accepted as short forms of the
 * base type ids. For each type, CMISUtil picks the definitions, and the operator and
 * systemPropertiesOnly parameters choose which set is stored in the mediator under the type id.
 * validateRequest rejects the request unless objectType mentions document or folder.
 */
package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISPropertyDescsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cmis.CMISPropertyDefinition;
import com.ibm.ecm.util.cmis.CMISUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;

public class CMISGetPropertyDescsAction extends CMISBaseAction
{

	protected BaseMediator createMediator(HttpServletRequest request)
	{
		return new CMISPropertyDescsMediator(request, getResources(request), request.getLocale());
	}

	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

	    if(request.getCharacterEncoding() == null)
	    	request.setCharacterEncoding("UTF-8");

		String objectTypes = request.getParameter("objectType");
		objectTypes = (objectTypes != null) ? objectTypes.trim().toLowerCase() : objectTypes;
		
		boolean systemPropsOnly = getBooleanRequestParameter(request, "systemPropertiesOnly", false);
		String mode = request.getParameter("operator");		
			
		Logger.logInfo(this, methodName, request, "systemPropsOnly= "+systemPropsOnly);
				
		CMISPropertyDescsMediator propertyDescsMediator = (CMISPropertyDescsMediator)getMediator(request);

		try
		{
		
				// An empty list falls back to the document and folder base types, giving
				// "cmis:document,cmis:folder".
				if(objectTypes == null || objectTypes.length() == 0)
					objectTypes = BaseTypeId.CMIS_DOCUMENT.value() + "," +BaseTypeId.CMIS_FOLDER.value();
				objectTypes = (objectTypes != null) ? objectTypes.trim().toLowerCase() : objectTypes;
				// Example: "Document, folder" becomes "document, folder", splits into "document"
				// and " folder", is trimmed and mapped to cmis:document and cmis:folder; other
				// entries go to getTypeDefinition unchanged.
				String[] types = objectTypes. split(",");
				for(String objectType: types)
				{
					objectType = objectType.trim();
					
		            if(objectType.equalsIgnoreCase("document"))
		            	objectType = BaseTypeId.CMIS_DOCUMENT.value();
		            if(objectType.equalsIgnoreCase("folder"))
		            	objectType = BaseTypeId.CMIS_FOLDER.value();
		            
				    TypeDefinition typeDef = this.cmisSession.getTypeDefinition(objectType);
				
				    Logger.logInfo(this, methodName, request, "typeDefinition = "+typeDef.getId());
				    
					// systemPropertiesOnly takes priority over operator. With operator "all", two
					// filtered lists are stored, the second under "only" plus the type id, e.g.
					// "onlycmis:document".
					if(systemPropsOnly)
					{										
				        List<PropertyDefinition> props = CMISUtil.getPropertyDefinitions(typeDef,false, false, true);						
						propertyDescsMediator.setPropDescs(objectType,props);						
					}
					else if(mode != null && mode.equalsIgnoreCase("all"))
					{					
						List<PropertyDefinition> props = CMISUtil.getPropertyDefinitions(typeDef,true, true,false);
						props = getFilteredList(props);												
						propertyDescsMediator.setPropDescs(objectType,props);
						
						props = CMISUtil.getPropertyDefinitions(typeDef,false, true, true);
						props = getFilteredList(props);
						propertyDescsMediator.setPropDescs("only"+objectType,props);
					}
					else
					{
	  					List<PropertyDefinition> props = CMISUtil.getPropertyDefinitions(typeDef,true, true, false);
	  					propertyDescsMediator.setPropDescs(objectType,props);

					}
				
				}
		}
		catch(Exception e)
		{
		    // An exception stops the loop, so types handled before it keep their stored
		    // definitions; only the request flag is set, no mediator error is added, and the
		    // finally block still writes the JSON.
		    logFDC(request, response, null, methodName);
		    Logger.logError(this, methodName, request, e);
		    setRequestHasErrors(request,true);
		}
		finally
		{
			writeJSONMediator(request, response);
		}
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Keeps, in their original order, only the definitions that CMISPropertyDefinition reports as
	 * selectable and not hidden.
	 */
	private static List<PropertyDefinition> getFilteredList(List<PropertyDefinition> props) throws Exception
	{		
        List<PropertyDefinition> results = new ArrayList<PropertyDefinition>();
		for(PropertyDefinition propDef: props)
		{
		    CMISPropertyDefinition cmisPropertyDefinition = new CMISPropertyDefinition(propDef);
			
			if((!cmisPropertyDefinition.isHidden()) && cmisPropertyDefinition.isSelectable())
				results.add(propDef);
		}
		return results;
	}

	
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) 
	{
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		
		BaseMediator baseMediator = getMediator(request);
		String appName = request.getParameter("application");
		String desktopName = request.getParameter("desktop");		
		String objectType = request.getParameter("objectType");
		objectType = (objectType != null) ? objectType.trim().toLowerCase() : objectType;
		
		Logger.logDebug(this, methodName, request, "Request Parameter: app name = "+ appName);
		Logger.logDebug(this, methodName, request, "Request Parameter: desktop name = "+ desktopName);
		// The test is a substring match on the lower-cased value, so "cmis:document" or
		// "Folder,Document" pass, while a type id containing neither word is refused.
		if(objectType == null || ((objectType.indexOf("document") == -1 ) && objectType.indexOf("folder") == -1))
		{
			baseMediator.addError("error.parm.null", "objectType");
			setRequestHasErrors(request, true);
		}
	
		Logger.logExit(this, methodName, request);
		
		// The result reflects the request's error flag, so an error flagged before this method
		// also makes it return false.
		return !getRequestHasErrors(request);
	}

	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
	}

}
