/*
 * Answers with fixed default print margins. executeBaseAction puts a constant JSON string with
 * equal top, bottom, left and right margins into a DefaultPrintMarginsMediator and writes it as
 * the JSON response. Every request is accepted and logFDC records nothing.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.DefaultPrintMarginsMediator;
import com.ibm.ecm.serviceability.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetDefaultPrintMarginsAction extends BaseAction implements
		Constants, ParamConstants {

   private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor Example Vendor DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) Example Vendor DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) Example Vendor DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright Example Vendor 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor";

   /*
    * Default print margins.
    */
   private static final String JSON_DEFAULT_PRINT_MARGINS = "{\"topMargin\":1,\"bottomMargin\":1,\"leftMargin\":1,\"rightMargin\":1}";
	
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// The mediator carries the request's message resources and locale; no request parameter
		// affects its content.
		DefaultPrintMarginsMediator mediator = new DefaultPrintMarginsMediator(
				request, getResources(request), request.getLocale());
		return mediator;
	}
	
	/**
	 * Executes the action to get the default Print Margins.<br />
	 * <br />
	 *
	 */
	@Override
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		      // local variables
		      final String methodName = "executeAction"; //$NON-NLS-1$
		
		      Logger.logEntry(this, methodName, request);
		
		      DefaultPrintMarginsMediator mediator = (DefaultPrintMarginsMediator) getMediator(request);
		
		      // The same constant string is sent for every request; no per-desktop or per-user
		      // value is read.
		      mediator.setDefaultMarginsJsonString(JSON_DEFAULT_PRINT_MARGINS);
		
		      // Serializes the mediator, which now holds the margins string, into the response.
		      writeJSONMediator(request, response);
		
		      Logger.logExit(this, methodName, request);
		}





    /**
     * Validates the servlet request; every request is accepted.
     * 
     * @return
     *          always true
     */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		// No parameters are read, so there is nothing to validate.
		return true;
	}

	@Override
	protected void logFDC( HttpServletRequest request, HttpServletResponse response, Object params, String methodName ){
	}
}
