/*
 * Declares the handler BaseAction delegates to. BaseAction's constructor loads a configured
 * implementation class, falling back to BaseActionHandlerImpl when none is configured or loading
 * fails. It then forwards request execution, session checks and attribute lookups here.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.util.BaseUtil;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.util.MessageResources;

/**
 * The BaseActionHandler interface provides the methods BaseAction
 * delegates its request handling to.
 */
public interface BaseActionHandler
{
   /**
    * BaseAction.execute passes itself and the secure-service flag, which it has already stored as
    * a request attribute.
    */
   public void executeAction( Action action,
		                     HttpServletRequest request,
		                     HttpServletResponse response,
		                     ServletContext context,
		                     ServletConfig servletConfig,
		                     String path,
		                     MessageResources resources,
		                     ActionForm form,
		                     boolean enableSecureService );
   
   public boolean sessionIsNewOrNoConnections( HttpServletRequest request );
   
   /**
    * Per BaseAction's docs, this reads the request attribute, then the request parameter, else
    * returns null.
    */
   Object getAttribute(BaseUtil utils, HttpServletRequest request, String name);
   
   /**
    * Unlike getAttribute, this reads the request attribute only, with no parameter fallback.
    */
   Object getAttributeWithoutParameter(BaseUtil utils, HttpServletRequest request, String name);
	
}
