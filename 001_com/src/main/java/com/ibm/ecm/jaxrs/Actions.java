package com.ibm.ecm.jaxrs;

import com.ibm.ecm.jaxrs.actionsconfig.ActionMappings;
import com.ibm.ecm.jaxrs.upload.DefaultHttpServletRequestWrapper;
import com.ibm.ecm.jaxrs.upload.DefaultMultipartRequestHandler;
import com.ibm.ecm.monitoring.PchRpcMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.struts.actions.FileUploadActionForm;
import com.ibm.ecm.util.Util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import com.ibm.ecm.jaxrs.action.Action;
import org.apache.struts.upload.MultipartRequestHandler;
import com.ibm.ecm.jaxrs.util.MessageResources;

@Path("/")
public class Actions {
	@Context
	private UriInfo uriInfo;
	
	@Context
	private ServletContext servletContext; 
	
	@Context
	private ServletConfig servletConfig;
	
	private Response handleAction(HttpServletRequest request,
			HttpServletResponse response, String handlerName, String fullActionName) {
		// Stays 0 in the END log line if anything throws before a number is taken.
		long reqNo = 0;
		MonitoringCounter counter = null;
		try {
			// decode the request as UTF-8
			// if the server uses a different character encoding, like ISO-8859-1, any path 
			// fragments and any parameters greater than 0x7F requires this to be set
			try {
				// This must run before anything reads a parameter or the body, or the container
				// keeps its default encoding. Failures are ignored so a late call does not abort
				// the request.
				request.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
			} catch (Exception e){}
			
			// retrieve the original request, the filters used in front of this handler may 
			// have wrapped it
			request = Util.getOriginalRequest(request);
			
			reqNo = GlobalConfiguration
					.getInstance()
					.getNextRequestNumber();
			Logger.logDebug(this, handlerName, request, "-------- BEGIN REQUEST " + reqNo + " ---------");
			Logger.logEntry(this, handlerName, request, uriInfo.getAbsolutePath().toString());

			// Plugin calls are matched case-insensitively and never get a monitoring counter. The
			// finally block stops the counter only when one was started.
			if( !fullActionName.equalsIgnoreCase("/plugin") && !fullActionName.equalsIgnoreCase("/pluginRepository"))
			{
				counter = new PchRpcMonitoringCounter(fullActionName);
				counter.start();	
			}
			
			String fullyQualifiedClassName = ActionMappings.getInstance(servletContext).get(fullActionName);
			if( fullyQualifiedClassName == null ){
				// A legacy ".do" name is retried without the suffix, e.g. "/getDesktop.do" becomes
				// "/getDesktop". A hit logs a warning but is still served. No wildcard walk is
				// done for ".do" names.
				if( fullActionName.endsWith(".do")){
					fullActionName = fullActionName.substring(0, fullActionName.length()-3);
					fullyQualifiedClassName = ActionMappings.getInstance(servletContext).get(fullActionName);
					if( fullyQualifiedClassName != null ) {						
						Logger.logWarning(this, handlerName, request, "Service URL update requred for: " + uriInfo.getAbsolutePath().toString());
					}
				} else {
					// walk up the path looking for a wildcard mapping
					int rIdx = fullActionName.lastIndexOf("/");
					while( (rIdx > 0) &&
							(fullyQualifiedClassName == null )){
							fullActionName = fullActionName.substring(0, rIdx);										
							fullyQualifiedClassName = ActionMappings.getInstance(servletContext).get(fullActionName+"/*");
							rIdx = fullActionName.lastIndexOf("/");							
					}
				}
			}
			// fullActionName may now be the trimmed or wildcard-prefix form, and requireForm is
			// checked against that form.
			return loadAndExecuteAction(fullActionName, fullyQualifiedClassName, request, response);
		} finally {
			if(counter != null)
				counter.stop();
			
			Logger.logExit(this, handlerName, request);
			Logger.logDebug(this, handlerName, request, "-------- END REQUEST " + reqNo + " ---------");
		}
	}
	
	@GET
	@Path("/{actionName}")
	public Response handleGetActions(@Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@PathParam("actionName") String actionName) {
		final String methodName = "handleGetActions"; //$NON-NLS-1$
		String fullActionName = "/" + actionName;
		return handleAction(request, response, methodName, fullActionName);
	}

	@POST
	@Path("/{actionName}")
	public Response handlePostActions(@Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@PathParam("actionName") String actionName) {
		final String methodName = "handlePostActions"; //$NON-NLS-1$
		String fullActionName = "/" + actionName;
		return handleAction(request, response, methodName, fullActionName);
	}

	/**
	 * Reuses the log method names of the unversioned handlers, so /v1 entries are logged as
	 * handleGetActions and handlePostActions.
	 */
	@GET
	@Path("/v1/{actionName}")
	public Response handleGetV1Actions(@Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@PathParam("actionName") String actionName) {
		final String methodName = "handleGetActions"; //$NON-NLS-1$
		String fullActionName = "/v1/" + actionName;
		return handleAction(request, response, methodName, fullActionName);
	}

	@POST
	@Path("/v1/{actionName}")
	public Response handlePostV1Actions(@Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@PathParam("actionName") String actionName) {
		final String methodName = "handlePostActions"; //$NON-NLS-1$
		String fullActionName = "/v1/" + actionName;
		return handleAction(request, response, methodName, fullActionName);
	}

	@GET
	@Path("/container/{actionName}")
	public Response handleGetContainerActions(
			@Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@PathParam("actionName") String actionName) {
		final String methodName = "handleGetContainerActions"; //$NON-NLS-1$
		String fullActionName = "/container/" + actionName;
		return handleAction(request, response, methodName, fullActionName);
	}

	@POST
	@Path("/container/{actionName}")
	public Response handlePostContainerActions(
			@Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@PathParam("actionName") String actionName) {
		final String methodName = "handlePostContainerActions"; //$NON-NLS-1$
		String fullActionName = "/container/" + actionName;
		return handleAction(request, response, methodName, fullActionName);
	}

	@GET
	@Path("/applets/{actionName}")
	public Response handleGetAppletsActions(@Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@PathParam("actionName") String actionName) {
		final String methodName = "handleGetAppletsActions"; //$NON-NLS-1$
		String fullActionName = "/applets/" + actionName;
		return handleAction(request, response, methodName, fullActionName);
	}

	@POST
	@Path("/applets/{actionName}")
	public Response handlePostAppletsActions(@Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@PathParam("actionName") String actionName) {
		final String methodName = "handlePostAppletsActions"; //$NON-NLS-1$
		String fullActionName = "/applets/" + actionName;
		return handleAction(request, response, methodName, fullActionName);
	}

	@GET
	@Path("/admin/{actionName}")
	public Response handleGetAdminActions( @Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@PathParam("actionName") String actionName) {
		final String methodName = "handleGetAdminActions"; //$NON-NLS-1$
		String fullActionName = "/admin/" + actionName;
		return handleAction(request, response, methodName, fullActionName);
	}

	@POST
	@Path("/admin/{actionName}")
	public Response handlePostAdminActions( @Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@PathParam("actionName") String actionName) {
		final String methodName = "handlePostAdminActions"; //$NON-NLS-1$
		String fullActionName = "/admin/" + actionName;
		return handleAction(request, response, methodName, fullActionName);
	}

	@GET
	@Path("/admin/{repository}/{actionName}")
	public Response handleGetAdminRepositoryActions( @Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@PathParam("repository") String repository,			
			@PathParam("actionName") String actionName) {
		final String methodName = "handleGetAdminRepositoryActions"; //$NON-NLS-1$
		String fullActionName = "/admin/" + repository +"/"+ actionName;
		return handleAction(request, response, methodName, fullActionName);
	}

	@POST
	@Path("/admin/{repository}/{actionName}")
	public Response handlePostAdminRepositoryActions( @Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@PathParam("repository") String repository,
			@PathParam("actionName") String actionName) {
		final String methodName = "handlePostAdminRepositoryActions"; //$NON-NLS-1$
		String fullActionName = "/admin/" + repository +"/"+ actionName;
		return handleAction(request, response, methodName, fullActionName);
	}
	
	/**
	 * "/admin/x" and "/v1/x" also fit this template, but JAX-RS prefers the templates with more
	 * literal characters, so those go to their own handlers. All of them build the same "/a/b"
	 * action name.
	 */
	@GET
	@Path("/{repository}/{actionName}")
	public Response handleGetRepositoryActions(@Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@PathParam("repository") String repository,			
			@PathParam("actionName") String actionName) {
		final String methodName = "handleGetRepositoryActions"; //$NON-NLS-1$
		String fullActionName = "/" + repository +"/"+ actionName;
		return handleAction(request, response, methodName, fullActionName);
	}

	@POST
	@Path("/{repository}/{actionName}")
	public Response handlePostRepositoryActions(@Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@PathParam("repository") String repository,
			@PathParam("actionName") String actionName) {
		final String methodName = "handlePostRepositoryActions"; //$NON-NLS-1$
		String fullActionName = "/" + repository +"/"+ actionName;
		return handleAction(request, response, methodName, fullActionName);
	}

	@GET
	@Path("/sync/{repository}/{actionName}")
	public Response handleGetSyncActions( @Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@PathParam("repository") String repository,
			@PathParam("actionName") String actionName) {
		final String methodName = "handleGetSyncActions"; //$NON-NLS-1$
		String fullActionName = "/sync/" + repository +"/"+ actionName;
		return handleAction(request, response, methodName, fullActionName);
	}

	@POST
	@Path("/sync/{repository}/{actionName}")
	public Response handlePostSyncActions( @Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@PathParam("repository") String repository,
			@PathParam("actionName") String actionName) {
		final String methodName = "handlePostSyncActions"; //$NON-NLS-1$
		String fullActionName = "/sync/" + repository +"/"+ actionName;
		return handleAction(request, response, methodName, fullActionName);
	}

	private final Response loadAndExecuteAction(String actionName, String fullyQualifiedClassName,
			HttpServletRequest request, HttpServletResponse response) {
		final String methodName = "loadAndExecuteAction"; //$NON-NLS-1$
		long startTime = System.currentTimeMillis();
		try {
			// Global configuration is processed on every request before the action class is
			// loaded.
			GlobalConfiguration.getInstance().process(servletContext, servletConfig, request);
			Logger.logDebug(this, methodName, request, "Processing " + uriInfo.getAbsolutePath() + "...");
			Logger.logEntry(this, methodName, request);
		
			// get a data bean
			FileUploadActionForm actionForm = new FileUploadActionForm();
			// Both branches return a DefaultHttpServletRequestWrapper, so the action always sees a
			// wrapped request. The form is created and passed to the action even when no multipart
			// processing is done.
			if( ActionMappings.getInstance(servletContext)
					.requireForm(actionName)){
				Logger.logDebug(this, methodName, request, "Action: " + actionName + " require multi-part form processing...");			
				request = processMultiPartFormParameters(request, actionForm);
			} else {
				request = new DefaultHttpServletRequestWrapper(request);
			}
			// A new action instance is created per request, so actions keep no state between
			// calls.
			Action action = (Action) Class.forName(
					fullyQualifiedClassName).newInstance();
			
			action.initialize(servletContext, servletConfig,
					MessageResources.getGlobalMessageResources(request),
					actionForm);
	
			String path = uriInfo.getPath();
			int lastIndex = path.lastIndexOf(".");
			// Drops everything from the last dot and adds a leading slash: "p8/getDocument.do"
			// becomes "/p8/getDocument".
			path = "/" + ((lastIndex>-1) ? path.substring(0,lastIndex) : path);
			
			
			Logger.logInfo(this, methodName, request, "Processing " + uriInfo.getAbsolutePath() + "...");
			action.execute(path, request, response);
			
			// Only a ResponseWrapper exposes the status the action set; any other response yields
			// 200.
			Integer status = null;	
			if(response instanceof ResponseWrapper){
				ResponseWrapper rw = (ResponseWrapper)response;
				status = rw.getStatus();
			}
			
			// A null status falls back to 200 OK.
			return (status!=null)? Response.status(status).build() : Response.ok().build();
		} catch (Exception e) {
			// Every checked or unchecked failure is logged here and rethrown unchecked, so the
			// JAX-RS runtime decides the error response.
			Logger.logError(this, methodName, request, "Action processing", e);
			throw new RuntimeException(e);
		} finally {
			// Elapsed milliseconds shown as seconds, e.g. 1234 ms gives "1.234 secs".
			Logger.logDebug(this, methodName, request, "Processing " + uriInfo.getAbsolutePath() + " done [" + (System.currentTimeMillis() - startTime)/1000.0 + " secs]");
			Logger.logExit(this, methodName, request);
		}
	}
	
	/**
	 * Builds a map of multipart elements plus the query-string parameters of the underlying
	 * request.
	 */
	private final Map getAllParametersForMultipartRequest(
		      HttpServletRequest request,
		      MultipartRequestHandler multipartHandler) {
		    final String methodName = "getAllParametersForMultipartRequest"; //$NON-NLS-1$
		    Logger.logEntry(this, methodName, request);
		    try {
		      Map parameters = new HashMap();
		      // add the multipart parameters
		      Hashtable elements = multipartHandler.getAllElements();
		      Enumeration enumx = elements.keys();
		      while (enumx.hasMoreElements()) {
		        String key = (String) enumx.nextElement();
		        parameters.put(key, elements.get(key));
		      }
		      // we may be wrapped. need to use the request that is wrapped
		      if (request instanceof DefaultHttpServletRequestWrapper) {
		        // The query string is only read when the request is a
		        // DefaultHttpServletRequestWrapper; otherwise only multipart elements are
		        // returned.
		        request = (HttpServletRequest) 
		          ((DefaultHttpServletRequestWrapper) request).getRequest();
		        // handle the name/value pairs from the query string
		        enumx = request.getParameterNames();
		        // Query parameters are added last, so a query value replaces a multipart element
		        // of the same name. Values from this loop are String arrays.
		        while (enumx.hasMoreElements()) {
		          String key = (String) enumx.nextElement();
		          parameters.put(key, request.getParameterValues(key));
		        }
		      }
		      return parameters;
		    } finally {
		      Logger.logExit(this, methodName, request);
		    }
		  }
	
	
	/**
	 * Always returns a new wrapper. A non-multipart request passes through with an untouched form.
	 */
	private final HttpServletRequest processMultiPartFormParameters(
		      HttpServletRequest xrequest, FileUploadActionForm actionForm) throws ServletException {
		    
			final String methodName = "processMultiPartFormParameters"; //$NON-NLS-1$
		    Logger.logEntry(this, methodName, xrequest);
		  
			
		    DefaultHttpServletRequestWrapper wrequest = new DefaultHttpServletRequestWrapper(xrequest);
		    boolean isMultipart = ServletFileUpload.isMultipartContent(xrequest);
			if (isMultipart) {
		      // store the form on the wrapped request
		      wrequest.setAttribute(
		          FileUploadActionForm.class.getName(), 
		          actionForm);
		      
		      Logger.logDebug(this, methodName, xrequest, 
		          "Creating multipart request handler..."); //$NON-NLS-1$
		      
		      MultipartRequestHandler multipartRequestHandler = 
		          new DefaultMultipartRequestHandler(servletContext);

		      Logger.logDebug(this, methodName, xrequest, 
		          "Setting the multipart handler to the form..."); //$NON-NLS-1$
		     
		      // The handler is attached to the form before parsing, so the form can reach the
		      // parsed parts through it.
		      actionForm.setMultipartRequestHandler(multipartRequestHandler);
		        
		      Logger.logDebug(this, methodName, xrequest, 
		          "Calling the multipart handleRequest..."); //$NON-NLS-1$

		      multipartRequestHandler.handleRequest(wrequest);
		      
		      Logger.logDebug(this, methodName, xrequest, 
		        "Getting all multipart request parameters..."); //$NON-NLS-1$

		      // Of the collected parameters only fileBase64 is read here.
		      Map multipartParameters = 
		        getAllParametersForMultipartRequest(wrequest, multipartRequestHandler);
		        
		      Object fileBase64 = multipartParameters.get("fileBase64");
		      if( fileBase64 != null ){
		    	  // Accepts a plain String or a non-empty String array and uses the first element.
		    	  // An empty array or any other type leaves fileBase64 unset.
		    	  if( (fileBase64 instanceof String )||
		    			  (fileBase64 instanceof String[] && ((String[])fileBase64).length>0)){
		    		  String fileBase64Str = (fileBase64 instanceof String )?
		    				  (String)fileBase64:
		    				  ((String[])fileBase64)[0];
		    		  Logger.logDebug(this, methodName, xrequest, 
		    				  "Setting fileBase64...");
		    		  actionForm.setFileBase64(fileBase64Str);
		    	  }
		      }
		    }
			Logger.logExit(this, methodName, wrequest);
		    return wrequest;
		  }

}
