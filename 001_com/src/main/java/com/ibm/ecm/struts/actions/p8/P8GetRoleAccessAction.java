package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.collection.DependentObjectList;
import com.filenet.api.core.Factory;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.Property;
import com.filenet.api.security.CmRole;
import com.filenet.api.util.Id;
import com.filenet.apiimpl.core.CmRoleAccessDefinitionImpl;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8GetRoleAccessMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;

import java.util.ListIterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  This action retrieves the access mask that a role grants for the requested class.
 *  Starting from the requested class, it goes upward in the inheritance hierarchy and compares
 *  each class with the classes controlled by the role's access definitions.
 *  If there is no match, 0 is returned; if an object is not found, -2 is returned.
 */

public class P8GetRoleAccessAction extends P8BaseAction {

	/**
	 * Walks from classId up the superclass chain, and at each level scans the role's access
	 * definitions for that class.
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
	    final String methodName = "executeAction";
	    Logger.logEntry(this, methodName, request);
	    P8Connection connection = getConnection(request);
	    connection.getCEConnection();
	    
	    P8GetRoleAccessMediator mediator = (P8GetRoleAccessMediator)getMediator( request );
		    
		// Stays 0 when no class in the chain is controlled by any definition.
		int mask = 0; 	
		try {  
	    		
	    		//'Get' the Role itself, based on its roleId. 
	    		//This is needed in order to get at its class description, and hence its class definition, 
	    		//so as to get to the dependent object list of role access definitions (i.e., 'RoleAccessDefinitions').
			String roleId = request.getParameter("roleId");    		
			Logger.logDebug(this, methodName, request, "RoleId: " + roleId);
			CmRole role = Factory.CmRole.getInstance(connection.getObjectStore(), Id.asIdOrNull(roleId));
			role.fetchProperty("ClassDescription", null);	//get at class description
			ClassDescription roleClass = role.get_ClassDescription();
			String roleSymbolicName = roleClass.get_SymbolicName();
			Logger.logDebug(this, methodName, request, "Role class description symbolic name: " + roleSymbolicName);
			ClassDefinition roleClassDefinition = Factory.ClassDefinition.fetchInstance(connection.getObjectStore(), roleSymbolicName, null);
	    	
			//Now get at the list of role access definitions.
			Property roleAccessDefinitionsProperty = roleClassDefinition.fetchProperty("RoleAccessDefinitions",  null);
			DependentObjectList dependentObjList = roleAccessDefinitionsProperty.getDependentObjectListValue();
			
			String classId = request.getParameter("classId");
			Logger.logDebug(this, methodName, request, "classId: " + classId);
			ClassDefinition objClassDef = Factory.ClassDefinition.fetchInstance(connection.getObjectStore(), classId, null);
	    	
			// The walk stops at the first class that matches, so the most specific matching
			// class decides the result.
			boolean found = false;
			while (objClassDef != null && !found) {		//go 'up' the inheritance tree, until a match or the top is reached
					ListIterator<CmRoleAccessDefinitionImpl> listIterator = dependentObjList.listIterator(); 
	
					while (listIterator.hasNext()) {
						CmRoleAccessDefinitionImpl accessStuff = listIterator.next();
						ClassDefinition controlledClass = accessStuff.get_ControlledClass();
						Logger.logDebug(this, methodName, request, "Comparing the ID of controlled class: " + controlledClass.get_SymbolicName() + " with the ID of class: " + objClassDef.get_SymbolicName());
						// Ids are compared as strings, ignoring case.
						if (controlledClass.get_Id().toString().compareToIgnoreCase(objClassDef.get_Id().toString()) == 0) {
							mask = accessStuff.get_AccessMask();
							found = true;
							// This early set is overwritten at the end with the final mask.
							mediator.setRoleAccess(mask);
							break;
						}    				    				
						
					}
					objClassDef = objClassDef.get_SuperclassDefinition();	//go one up in the inheritance hierarchy
			}
		
		}
		catch (EngineRuntimeException erEx)
		{
			// Object not found becomes mask -2. Any other engine exception is rethrown, and this
			// method then writes no response.
			if (erEx.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
				// It is not an error, just a return code.
				mask = -2;
			}
			else
				throw erEx;
		}	
		mediator.setRoleAccess(mask);
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}
	
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) 
	{		
      return true;
	}
	
	protected BaseMediator createMediator(HttpServletRequest request) {
		P8GetRoleAccessMediator mediator = new P8GetRoleAccessMediator(request, getResources(request), request.getLocale());
		// The mediator is also published as the request attribute "mediator".
		request.setAttribute("mediator", mediator);
      	return mediator;
	}
	
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
	{
      String serverName = request.getParameter("repositoryId");
      Logger.logInfo(this, methodName, request, "serverName = " + serverName);
	}

}
