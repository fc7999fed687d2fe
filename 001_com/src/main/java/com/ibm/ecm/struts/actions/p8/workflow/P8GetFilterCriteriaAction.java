package com.ibm.ecm.struts.actions.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8InbasketFiltersMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Workflow;

import filenet.vw.api.VWException;
import filenet.vw.api.VWRole;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWWorkBasket;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns the filters of one in-basket of a process role, looked up by application space, role
 * name and in-basket name.
 */
public class P8GetFilterCriteriaAction extends P8BaseAction
{
  /**
   * Perform the action
   * @param request - the HTTP servlet request
   * @param response - the HTTP servlet response
   * @throws Exception
   */
  @Override
  protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
    
    final String fName = "executeAction";
    Logger.logEntry(this, fName, request);
    
    P8InbasketFiltersMediator filterMediator = (P8InbasketFiltersMediator)getMediator(request);
    
    // These parameter values arrive URL-encoded and are decoded inside the try block. The default
    // application space name passes through decoding unchanged.
    String applicationSpaceName = request.getParameter("appspace_name");
    Logger.logDebug(this, fName, request, "Application space name passed in - "+applicationSpaceName);
    
    String processRoleName = request.getParameter("processrole_name");
    Logger.logDebug(this, fName, request, "ProcessRole name passed in - " + processRoleName);
    
    String inbasketName = request.getParameter("inbasket_name");
    Logger.logDebug(this, fName, request, "Inbasket name passed in - " + inbasketName);
    
    String mergeBoundUser = request.getParameter("merge_bound_user");
    Logger.logDebug(this, fName, request, "Merge bound user = "+mergeBoundUser);
    
    try
    {
      P8Connection connection = getConnection(request);
      
      synchronized (connection)
      {
        VWSession vwSession = P8Workflow.getVWSession(connection, request);
        
        //the application space name is optional, the default application space is used otherwise
        if( applicationSpaceName == null || applicationSpaceName.length() == 0 )
        {
          applicationSpaceName = "DefaultApplication";
        }
        
        //url decode the parameter
        String decodedAppSpaceName = URLDecoder.decode(applicationSpaceName, "UTF-8");
        String decodedRoleName = URLDecoder.decode(processRoleName, "UTF-8");
        
        // get the user role
        int propertyFlags = 2;
        int accessFlagAppSpace = 0;
        VWRole vwRole = P8Workflow.getProcessRole(request, vwSession, decodedAppSpaceName, decodedRoleName, propertyFlags, accessFlagAppSpace);
        
        // Get the work baskets of this role, find the selected workbasket
        // and populate the filters of mediator.
        
        // get a list of inbaskets
        VWWorkBasket[] myInBaskets = vwRole.fetchWorkBaskets();
        // get the specific inbasket
        String decodedInbasket = URLDecoder.decode(inbasketName, "UTF-8");
        
        // This stays null when no in-basket matches. The response then carries no filters and no
        // names, and no error is added.
        VWWorkBasket myInBasket = null;
        for (int i = 0; i < myInBaskets.length; i++)
        {
          VWWorkBasket currentInBasket = myInBaskets[i];
          // An in-basket matches on either its authored name or its name, and the first match
          // wins.
          if ( currentInBasket.getAuthoredName().equals(decodedInbasket) || currentInBasket.getName().equals(decodedInbasket) )
          {
            myInBasket = currentInBasket;
            break;
          }
        }
	  		
        // only when the inbasket was found
        if(myInBasket != null )
        {
          //retrieve all criteria filters
          VWWorkBasket.Filter[] filters = myInBasket.getFilters();
		  			
          //set filters into the mediator
          filterMediator.setFilters(filters);
		  			
          //send back the application space, process role and inbasket names
          filterMediator.setApplicationSpaceName(decodedAppSpaceName);
          filterMediator.setProcessRoleName(decodedRoleName);
          filterMediator.setInbasketName(decodedInbasket);
          
          // The merge flag is set only for the exact string "true"; any other value leaves the
          // mediator's default.
          if( mergeBoundUser != null && mergeBoundUser.equals("true") )
          {
            filterMediator.setMegerBoundUser(true);
          }					
        }				
      }
    } 
    catch (VWException vwexc)
    {
      // Only VWException is caught here. Any other exception leaves executeAction before
      // writeJSONMediator, so no JSON mediator response is written.
      Logger.logError(this, fName, request, vwexc);
      filterMediator.addError("error.exception.general", vwexc.getMessage());
    }
    
    writeJSONMediator(request, response);		
    Logger.logExit(this, fName, request);
  }	
	
  /**
   * Overrides the base class implementation to create a mediator and store it in the request
   * @param request - the HTTP servlet request
   * @return the mediator
   */
  @Override
  protected BaseMediator createMediator(HttpServletRequest request)
  {
    P8InbasketFiltersMediator filtersMediator = new P8InbasketFiltersMediator(request, getResources(request), request.getLocale());
    request.setAttribute("mediator", filtersMediator);
    return filtersMediator;
  }
  
  /**
   * Overrides the base class implementation to validate the HTTP servlet request
   * @param request - the HTTP servlet request
   * @return true if the request is valid, false if the request is invalid
   */
  @Override
  protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
  {
	  return true;
  }
  
  /**
   * Logs FDC data 
   * @param request - the HTTP servlet request
   * @param response - the HTTP servlet response
   * @param params
   * @param methodName
   */
  @Override
  protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName)
  {
	  // Only the in-basket name is logged, under the caller's method name.
	  String inbasketName = request.getParameter("inbasket_name");
      Logger.logDebug(this, methodName, request, "Inbasket name passed in - " + inbasketName);
  }
}
