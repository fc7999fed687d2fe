package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISClassesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cmis.CMISUtil;
import com.ibm.json.java.JSONArray;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;

/**
 * Lists CMIS types of one repository as JSON. The types are the children of class_name, or the
 * types named in an itemList JSON array, or the children of the document base type when neither is
 * given.
 */
public class CMISGetContentClassesAction extends CMISBaseAction 
{
    
    private static final String COPYRIGHT =
        "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";       
    
	/**
	 * This is the main action called from the Struts framework.
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		Object synchObject = new Object();
		
		//Getting mediator
		CMISClassesMediator mediator = (CMISClassesMediator)this.getMediator(request);
		
		//Reading required parameters
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "serverName = " + serverName);
		String typeId = request.getParameter("class_name");
		if(typeId!= null)
		{
			Logger.logDebug(this, methodName, request, "requested type Id = " + typeId);
			// The request value is passed through CMISUtil.mapBaseType before it is used as a CMIS
			// type id.
			typeId = CMISUtil.mapBaseType(typeId);
		}		
		String itemListParam = request.getParameter("itemList");
		if(itemListParam != null)
			Logger.logDebug(this, methodName, request, "itemListParam      = " + itemListParam);

		//Are the required parms there?	
		if ((serverName == null) || (serverName.trim().length() < 1))
		{
			//Return an error mediator
			mediator.addError("error.parm.null", "repositoryId");
		}

		//Proceed if the required parms are all there
		try
		{
			if (serverName != null)
			{
				//Set the repository name
				mediator.setServerDisplayName(serverName);
								
				Logger.logDebug(this, methodName, request, " connection = " + this.cmisSession);
				
				//If we got a null connection, then use this synch object
				synchObject = this.cmisSession == null ? new Object() : this.cmisSession;
				
				// Session calls are made while holding the session's monitor, so requests that
				// share this session take turns.
				synchronized (synchObject)
				{									
					Iterable<ObjectType> typeDefinitions;
					// An explicit class_name takes precedence; itemList is read only when
					// class_name is absent.
					if(typeId == null){
						if(itemListParam != null && itemListParam.length() > 0){
							// itemList is a JSON array of type ids, e.g. ["cmis:document","a"].
							// Each element is cast to String, so a non-string element throws and
							// is reported below as a general error.
							JSONArray array = JSONArray.parse(itemListParam);
							String[] classList = new String[array.size()];
							for (int i = 0; i < array.size(); i++)
								classList[i]= (String)array.get(i);
							List<ObjectType> arrayTypes = getTypeDefinitions(cmisSession,classList);
							typeDefinitions = arrayTypes;
						}else{
							typeDefinitions = cmisSession.getTypeChildren(BaseTypeId.CMIS_DOCUMENT.value(), true);
						}
					}else{
						//Get document classes for the repository from the connection
						//In CMIS,  first parameter is for typeID. so based on that only content classes will be listed.
						typeDefinitions = cmisSession.getTypeChildren(typeId, true);
					}
					
					// typeId is now non-null unless a non-empty itemList was used. So the
					// nothing-found warning below only fires for itemList requests.
					if(itemListParam == null || itemListParam.length() == 0  ){
						if(typeId == null){
							typeId = BaseTypeId.CMIS_DOCUMENT.value();
						}						
					}
					
					//Loop thru the document classes and put them in
					int classCnt = 0;								
					// Every type is added to the mediator, even past getMaxFolders(); the limit
					// only caps the display count.
					for (ObjectType objType : typeDefinitions)
			        {				       
				        Logger.logDebug(this, methodName, request, "class = " + classCnt);
				        mediator.addClass(objType, objType.isCreatable());
				        classCnt++;
			        }
					
					//Compare the cnt to the max results
					int classesToDisplay = classCnt;
					// With 250 classes and a maximum of 200, the maxItems message reports 250 and
					// 200, and the display count becomes 200.
					if (classesToDisplay > this.getMaxFolders())
					{								
						//Set a warning list saying some documents weren't shown
						mediator.addMessage("folders.search.successful.maxItems", new Integer(classCnt), new Integer(this.getMaxFolders()));
						classesToDisplay = this.getMaxFolders();
					}
					else
					{
						//Set a confirmation that the get was successful
						mediator.addMessage("folders.search.successful", new Integer(classCnt));
					}
					
					//Post a message if nothing was found
					if( (classCnt == 0) && (typeId ==null ) )
					{
						mediator.addWarning("folders.search.nothingfound");						
					}
					
					//Set the number of classes to display
					mediator.setMaxClasses(classesToDisplay);
				}
			}
			else
			{
				//Return an error mediator
				mediator.addError("error.parm.null");
			}
		}
		catch(Exception e)
		{
			//Log FDC
			this.logFDC(request, response, null, methodName);

			//Log error
			Logger.logError(this, methodName, request, e);			
			
			//Set error in the response
			mediator.addError("error.exception.general", e.getMessage());
		}
		
		//Flush output
		Logger.logExit(this, methodName, request);
		
		this.writeJSONMediator(request, response);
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
	protected BaseMediator createMediator(HttpServletRequest request) 
	{
		//Create and set a new mediator
		CMISClassesMediator mediator = new CMISClassesMediator(request, this.getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator);
		return mediator;
	}
	
	/**
	 * Logs only repositoryId at info level; param and response are ignored.
	 */
	protected void logFDC( HttpServletRequest request, HttpServletResponse response, Object param, String methodName )
	  {
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);
	  
	  }
	
	/**
	 * Resolves each id with its own getTypeDefinition call, keeping list order. An empty array
	 * gives an empty list. Any lookup that throws fails the whole request.
	 */
	private List<ObjectType> getTypeDefinitions(Session cmisSession, String[] classList)
	{
		List<ObjectType> retVal = new ArrayList<ObjectType>();
		for (int i = 0; i < classList.length; i++){
			retVal.add(cmisSession.getTypeDefinition(classList[i]));
		}
		return retVal;
	}	
}
