/*
 * Loads CMIS type definitions named in "template_name" and puts their property definitions into an
 * attributes mediator, which is written back as JSON. For a normal class each comma-separated name
 * is mapped through CMISUtil.mapBaseType and fetched from the shared session. A single name
 * supplies its own properties, and optionally a merged set from its child types. Several names
 * supply the properties of the first name's base type. For a pseudo class only the "$common"
 * display name is accepted, and it supplies the properties that the document and folder base types
 * share. Type lookups and the final JSON write run under the lock on cmisSession, and failures
 * become an "error.exception.openclass" error.
 */
package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISAttributesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cmis.CMISUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.impl.jaxb.EnumBaseObjectTypeIds;
import org.apache.struts.util.MessageResources;

public class CMISOpenContentClassAction extends CMISBaseAction 
{
	private static final String COPYRIGHT = "Licensed Materials - Property of ExampleCo ExampleCo DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) ExampleCo DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) ExampleCo DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright ExampleCo Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleCo Corporation";

	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// Explicitly set the character encoding so that parameters are interpreted correctly to account for internationalized text.
		if (request.getCharacterEncoding() == null)
			request.setCharacterEncoding("UTF-8");

		MessageResources resources = getResources(request);

		CMISAttributesMediator attributesMediator = (CMISAttributesMediator) getMediator(request);
		
		// Parameters are read only after the encoding is set, because the container decodes them
		// with the encoding in effect when they are first parsed.
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "serverName = " + serverName);
		String className = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request, "className = " + className);
		// "A,B" yields two names and a value without commas yields one; every name is looked up,
		// but only the first decides the property definitions.
		String classNames[] = className.split(",");
		// Both flags fall back to false when the parameter is absent.
		boolean pseudoClass = getBooleanRequestParameter(request, "pseudo_class", false);
		Logger.logDebug(this, methodName, request, "pseudoClass = " + pseudoClass);
		boolean isIncludeSubClasses = getBooleanRequestParameter(request, "include_subclass_definitions", false);
		Logger.logDebug(this, methodName, request, "isIncludeSubClasses = " + isIncludeSubClasses);
		try
		{
			if (serverName != null )
			{
				
				{
					attributesMediator.setServerName(serverName);
					attributesMediator.setShowFieldHoverHelp(getShowFieldHoverHelp());
					
					String displayName = className;
										
					synchronized(cmisSession){
						attributesMediator.setPseudoClass(pseudoClass );
						// Read right after the setter, so the branch follows the "pseudo_class"
						// parameter.
						if(!attributesMediator.isPseudoClass){
							Collection<PropertyDefinition<?>> props = null;
							for( int i = 0; i < classNames.length; i++ )
							{
								String typeId = CMISUtil.mapBaseType(classNames[i]);
								ObjectType objType = cmisSession.getTypeDefinition(typeId);
								// Every listed type is registered with the mediator, even though
								// only index 0 feeds the property definitions.
								attributesMediator.addObjectType(objType);
								if( i == 0 ){
									if( classNames.length == 1 )
									{
										attributesMediator.setPropertyDefinitions(objType.getPropertyDefinitions().values());
										if (isIncludeSubClasses) {
											// Each child is fetched again by id, and its full
											// definition supplies the properties merged below.
											Iterable<ObjectType> objTypeChildren = cmisSession.getTypeChildren(typeId, true);
											Collection<PropertyDefinition<?>> lPropertydefs = new ArrayList<PropertyDefinition<?>>();
											Set<String> propsSet = new HashSet<String>();
											for (ObjectType objTypeChild : objTypeChildren) {
												objTypeChild = cmisSession.getTypeDefinition(objTypeChild.getId());
									    		for(PropertyDefinition<?> propertyDefinition : objTypeChild.getPropertyDefinitions().values()) {
									                String propertyDefinitionId = propertyDefinition.getId();
									                // Deduplicates by property id, keeping the first
									                // definition seen: if two child types both define
									                // "x", only the first child's definition is kept.
									                if ( !propsSet.contains(propertyDefinitionId)) {
									                	propsSet.add(propertyDefinitionId);
									                	lPropertydefs.add(propertyDefinition);
									                }
									             }
											}	
											attributesMediator.setproperDefinitionsIncludingSubclasses(lPropertydefs);
										}
									}
									else
									{							    		
										// With several names the first type is widened to its base
										// type, so a subtype of the document base type contributes
										// the base document properties.
										if(!objType.isBaseType()){
											objType = objType.getBaseType();
										}							    	
										attributesMediator.setPropertyDefinitions(objType.getPropertyDefinitions().values());
																	
									}
								}
							}
						}else{
							// The display name is derived from the id set here; any result other
							// than "$common" (case ignored) throws, and the catch below reports it
							// as an open-class error.
							attributesMediator.setClassId(className);
							if(!attributesMediator.getClassDisplayName().equalsIgnoreCase("$common"))
								throw new Exception("Invalid pseudoClass");
							//get all the cmis properties defined on Base Types.
							Map<String , PropertyDefinition<?>> baseDocumentTypePropertyDefs = cmisSession.getTypeDefinition(EnumBaseObjectTypeIds.CMIS_DOCUMENT.value()).getPropertyDefinitions();
							Map<String,PropertyDefinition<?>> baseFolderTypePropertyDefs = cmisSession.getTypeDefinition(EnumBaseObjectTypeIds.CMIS_FOLDER.value()).getPropertyDefinitions();
							
							Collection<PropertyDefinition<?>> commonPropertyDefinitions = new ArrayList<PropertyDefinition<?>>();
							// Keeps only property ids present in both base types, taking each
							// definition from the folder map.
							for(Map.Entry<String, PropertyDefinition<?>> propertyDefinition : baseFolderTypePropertyDefs.entrySet())
								if(baseDocumentTypePropertyDefs.containsKey(propertyDefinition.getKey()))
									commonPropertyDefinitions.add(propertyDefinition.getValue());
							attributesMediator.setPropertyDefinitions(commonPropertyDefinitions);
						}
						
						if ( attributesMediator.isPseudoClass()){
							attributesMediator.setFolderDescription("Pseudo Class :"+className);
						}
  					}
					// The success message is only logged and is not added to the mediator.
					String message = resources.getMessage(request.getLocale(), "class.open.successful", new Object[]{displayName});
					Logger.logDebug(this, methodName, request, message );
				}
			}
			else
			{
				// Reached when "repositoryId" is missing, which also skips every type lookup.
				logFDC(request,response, null, methodName);
				attributesMediator.addError("error.parm.null", "repositoryId");
			}
		}
		catch (Exception e)
		{
			logFDC(request,response,null,methodName);
			Logger.logError(this, methodName, request, e);
			// The error carries the whole comma-separated "template_name" value, not the single
			// name that failed.
			attributesMediator.addError("error.exception.openclass", className);
		}
		finally
		{
			// The JSON is written after success, after a missing repository, or after a caught
			// exception, and under the same lock as the type lookups.
			synchronized(cmisSession){
				writeJSONMediator(request,response);
			}
		}

		Logger.logExit(this, methodName, request);
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		BaseMediator mediator = getMediator(request);
		String parameter;
		
		//get the value of repositoryId and ensure it's not null
		parameter = request.getParameter("repositoryId");
		// The literal text "null" is rejected along with missing or blank values.
		if ((parameter == null) || parameter.trim().isEmpty() || parameter.equals("null"))
		{
			mediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		parameter = request.getParameter("template_name");
		if ((parameter == null) || parameter.trim().isEmpty() || parameter.equals("null"))
		{
			mediator.addError("error.parm.null", "template_name");
			// Both checks run, so a request missing both parameters gets two errors.
			setRequestHasErrors(request, true);
		}
		//if there were no failures, we know everything validated successfully
		return (!getRequestHasErrors(request));
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		// This mediator isn't stored as a request attribute, unlike the one in the move action.
		CMISAttributesMediator attributesMediator = new CMISAttributesMediator(request, getResources(request), request.getLocale());
		return attributesMediator;
	}

	@Override
	protected void logFDC(HttpServletRequest request,HttpServletResponse response, Object param, String methodName)
	{
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);
		// Logs "template_name" under the label "folderName".
		String folderName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "folderName = " + folderName);
	}
}
