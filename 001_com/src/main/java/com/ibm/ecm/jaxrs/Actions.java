/*
 * Routes HTTP requests to action classes that are looked up by URL path. Each annotated GET or
 * POST method builds a path key from its URL segments and passes it to handleAction. handleAction
 * resolves the key through ActionMappings, times the call, and writes audit and log records.
 * loadAndExecuteAction then wraps the request, parsing multipart bodies when the mapping needs a
 * form, creates the mapped action by reflection, runs it and builds the JAX-RS response. The
 * unannotated public methods serve REST API calls: each takes a snapshot of the request's
 * attribute names, runs a prepare step, and hands the newly added String attributes to
 * handleAPIAction with a fixed mapping path. An instance created outside the JAX-RS runtime needs
 * setData first, because uriInfo, servletContext and servletConfig feed every one of these paths.
 */
package com.ibm.ecm.jaxrs;

import com.ibm.ecm.actions.api.DaejaSettings;
import com.ibm.ecm.actions.api.Desktop;
import com.ibm.ecm.actions.api.Document;
import com.ibm.ecm.actions.api.Folder;
import com.ibm.ecm.actions.api.Plugin;
import com.ibm.ecm.actions.api.Repository;
import com.ibm.ecm.actions.api.Settings;
import com.ibm.ecm.actions.api.SyncServices;
import com.ibm.ecm.jaxrs.actionsconfig.ActionMappings;
import com.ibm.ecm.jaxrs.upload.DefaultHttpServletRequestWrapper;
import com.ibm.ecm.jaxrs.upload.DefaultMultipartRequestHandler;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.monitoring.PchRpcMonitoringCounter;
import com.ibm.ecm.serviceability.AuditLogger;
import com.ibm.ecm.serviceability.AuditLoggerUtil;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.struts.actions.FileUploadActionForm;
import com.ibm.ecm.util.EventUtil;
import com.ibm.ecm.util.Util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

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

/**
 * Root-level resource whose path templates cover one, two or three segments, with literal prefixes
 * v1, container, applets, admin and sync; the injected context lives in per-instance fields.
 */
@Path("/")
public class Actions {
	/**
	 * Read twice per request: its absolute path goes into log lines, and its relative path becomes
	 * the path argument passed to Action.execute.
	 */
	@Context
	private UriInfo uriInfo;
	
	/**
	 * Selects the ActionMappings instance for each lookup and is handed to every action and to the
	 * multipart handler.
	 */
	@Context
	private ServletContext servletContext; 
	
	/**
	 * Passed to GlobalConfiguration.process and to Action.initialize on every request.
	 */
	@Context
	private ServletConfig servletConfig;
	
	/**
	 * Request attribute holding the settings of a REST API call that the mapped action gets as
	 * request parameters (see handleAPIAction).
	 */
	private static final String API_PARAMETERS = "apiParameters"; //$NON-NLS-1$
	
	/**
	 * Returns 404 when no mapping matches; otherwise returns whatever loadAndExecuteAction
	 * returns. A RuntimeException from that call passes straight through, but only after the
	 * finally block has stopped the counter and written the audit and exit records.
	 */
	private Response handleAction(HttpServletRequest request,
			HttpServletResponse response, String handlerName, String fullActionName) {
		// Stays 0 if an exception occurs before numbering, so the END line then shows request 0.
		long reqNo = 0;
		// Left null for the plugin paths, so the finally block skips stop for them.
		MonitoringCounter counter = null;
		// Set only after the action returns normally, so a 404 or an exception is audited as a
		// failure.
		boolean succeeded = false;
		try {
			// decode the request as UTF-8
			// if the server uses a different character encoding, like ISO-8859-1, any path 
			// fragments and any parameters greater than 0x7F requires this to be set
			try {
				// Any failure here is ignored, and the container's default decoding stays in
				// effect.
				request.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
			} catch (Exception e){}
			
			// retrieve the original request, the filters used in front of this handler may 
			// have wrapped it
			request = Util.getOriginalRequest(request);
			
			// One number per request, shared by the BEGIN and END lines so that the log entries of
			// one request can be matched.
			reqNo = GlobalConfiguration
					.getInstance()
					.getNextRequestNumber();
			Logger.logDebug(this, handlerName, request, "-------- BEGIN REQUEST " + reqNo + " ---------");
			Logger.logEntry(this, handlerName, request, uriInfo.getAbsolutePath().toString());

			// The comparison ignores case, so "/Plugin" is also left without a monitoring counter.
			if( !fullActionName.equalsIgnoreCase("/plugin") && !fullActionName.equalsIgnoreCase("/pluginRepository"))
			{
				counter = new PchRpcMonitoringCounter(fullActionName);
				counter.start();	
			}
			
			// An exact match is tried first; both fallbacks below run only when this lookup
			// returns null.
			String fullyQualifiedClassName = ActionMappings.getInstance(servletContext).get(fullActionName);
			if( fullyQualifiedClassName == null ){
				// For example "/foo.do" with only "/foo" mapped is resolved to "/foo", with a
				// warning logged. If "/foo" is not mapped either, the result is 404. In both cases
				// fullActionName stays shortened for the audit check and for loadAndExecuteAction.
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
			// The finally block still runs on this return, so a 404 is also audited and logged.
			if (fullyQualifiedClassName == null)
				return Response.status(Response.Status.NOT_FOUND).build();
			// Receives the shortened name after a ".do" or wildcard match, so requireForm and
			// getDefinition are keyed by the mapping that actually matched.
			Response result = loadAndExecuteAction(fullActionName, fullyQualifiedClassName, request, response);
			succeeded = true;
			return result;
		} finally {
			// Runs even when the action throws, so the timing of a failed call is still recorded.
			if(counter != null)
				counter.stop();
			// the audit record of the action, when auditing is on for it
			if (AuditLogger.enableAudit && AuditLogger.allowAuditActions.contains(fullActionName) && AuditLogger.shouldBeLog(request, fullActionName))
				AuditLogger.debug(AuditLoggerUtil.toJson(request, response, fullActionName, succeeded, Util.getDesktopUserId(request)).toString());
			
			// Paired with the logEntry call above, whether the method returns or throws.
			Logger.logExit(this, handlerName, request);
			Logger.logDebug(this, handlerName, request, "-------- END REQUEST " + reqNo + " ---------");
		}
	}
	
	/**
	 * A single segment: GET /foo becomes the key "/foo".
	 */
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
	 * The "/v1/" prefix stays part of the key, so these actions need mappings that begin with
	 * "/v1/".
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

	/**
	 * Key "/admin/x", resolved the same way as the other single-segment prefixes.
	 */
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
	 * JAX-RS prefers templates with more literal characters, so this one only takes two-segment
	 * paths whose first segment is not one of the literal prefixes above.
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

	/**
	 * Three segments, giving the key "/sync/r/x".
	 */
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

	/**
	 * actionName keys requireForm and getDefinition. A new action object is created for every
	 * call, so the mapped class needs a public no-argument constructor. Every exception is logged
	 * and rethrown wrapped in a RuntimeException.
	 */
	private final Response loadAndExecuteAction(String actionName, String fullyQualifiedClassName,
			HttpServletRequest request, HttpServletResponse response) {
		final String methodName = "loadAndExecuteAction"; //$NON-NLS-1$
		long startTime = System.currentTimeMillis();
		try {
			// Runs on every request before any action object is created.
			GlobalConfiguration.getInstance().process(servletContext, servletConfig, request);
			Logger.logDebug(this, methodName, request, "Processing " + uriInfo.getAbsolutePath() + "...");
			Logger.logEntry(this, methodName, request);
		
			// get a data bean
			FileUploadActionForm actionForm = new FileUploadActionForm();
			// The mapping decides whether the body is parsed as a multipart form; any other
			// request is just wrapped.
			if( ActionMappings.getInstance(servletContext)
					.requireForm(actionName)){
				Logger.logDebug(this, methodName, request, "Action: " + actionName + " require multi-part form processing...");			
				request = processMultiPartFormParameters(request, actionForm);
			} else {
				// Both branches yield a DefaultHttpServletRequestWrapper, which the cast in the
				// API parameter loop relies on.
				request = new DefaultHttpServletRequestWrapper(request);
			}
			// the settings of a REST API call (see handleAPIAction) reach the action as parameters
			@SuppressWarnings("unchecked")
			Map<String, String> apiParameters = (Map<String, String>) request.getAttribute(API_PARAMETERS);
			// This is null for ordinary URL calls; only handleAPIAction sets it.
			if (apiParameters != null) {
				for (Map.Entry<String, String> parameter : apiParameters.entrySet())
					((DefaultHttpServletRequestWrapper) request).setParameter(parameter.getKey(), parameter.getValue(), false);
			}
			// A missing class, a failing constructor or a class that is not an Action ends up in
			// the catch below.
			Action action = (Action) Class.forName(
					fullyQualifiedClassName).newInstance();
			
			action.initialize(servletContext, servletConfig,
					MessageResources.getGlobalMessageResources(request),
					actionForm);
	
			// For example the path "foo/bar.do" has its last dot at 7, so the action gets
			// "/foo/bar". A path with no dot just gains a leading slash. For REST API calls the
			// path comes from the API resource's uriInfo, not from the mapping key.
			String path = uriInfo.getPath();
			int lastIndex = path.lastIndexOf(".");
			path = "/" + ((lastIndex>-1) ? path.substring(0,lastIndex) : path);
			
			
			Logger.logInfo(this, methodName, request, "Processing " + uriInfo.getAbsolutePath() + "...");
			// The action writes its output into the servlet response itself; the JAX-RS Response
			// built below carries only a status.
			action.execute(path, request, response);
			// the event of the action (event in action-mapping.xml), for the event handlers of the web app and the plug-ins
			EventUtil.sendActionMessage(request, ActionMappings.getInstance(servletContext).getDefinition(actionName));
			
			// A status is read only from a ResponseWrapper; any other response yields 200 whatever
			// the action set on it.
			Integer status = null;	
			if(response instanceof ResponseWrapper){
				ResponseWrapper rw = (ResponseWrapper)response;
				status = rw.getStatus();
			}
			
			return (status!=null)? Response.status(status).build() : Response.ok().build();
		} catch (Exception e) {
			Logger.logError(this, methodName, request, "Action processing", e);
			throw new RuntimeException(e);
		} finally {
			// Elapsed milliseconds are divided by 1000.0, so for example 1530 ms is logged as 1.53
			// secs.
			Logger.logDebug(this, methodName, request, "Processing " + uriInfo.getAbsolutePath() + " done [" + (System.currentTimeMillis() - startTime)/1000.0 + " secs]");
			Logger.logExit(this, methodName, request);
		}
	}
	
	/**
	 * Merges the handler's parsed elements with the parameters of the underlying request.
	 * Query-string values are put after the multipart ones, so a name present in both keeps the
	 * query-string value (a String array).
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
		        request = (HttpServletRequest) 
		          ((DefaultHttpServletRequestWrapper) request).getRequest();
		        // handle the name/value pairs from the query string
		        enumx = request.getParameterNames();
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
	 * Always returns a new wrapper around xrequest. The form attribute, the handler and the body
	 * parsing apply only when ServletFileUpload sees a multipart request, which needs a POST with
	 * a multipart content type.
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
		      
		      // A new handler per request; it takes servletContext and parses the body into
		      // wrequest.
		      MultipartRequestHandler multipartRequestHandler = 
		          new DefaultMultipartRequestHandler(servletContext);

		      Logger.logDebug(this, methodName, xrequest, 
		          "Setting the multipart handler to the form..."); //$NON-NLS-1$
		     
		      // Attached before parsing, so the action can reach the uploaded parts through the
		      // form it is given.
		      actionForm.setMultipartRequestHandler(multipartRequestHandler);
		        
		      Logger.logDebug(this, methodName, xrequest, 
		          "Calling the multipart handleRequest..."); //$NON-NLS-1$

		      // A ServletException thrown while parsing propagates to loadAndExecuteAction, which
		      // logs it and rethrows it wrapped.
		      multipartRequestHandler.handleRequest(wrequest);
		      
		      Logger.logDebug(this, methodName, xrequest, 
		        "Getting all multipart request parameters..."); //$NON-NLS-1$

		      Map multipartParameters = 
		        getAllParametersForMultipartRequest(wrequest, multipartRequestHandler);
		        
		      // Only fileBase64 is taken from the merged map. It may be a single String or a
		      // String array, and only the first array entry is used. An empty array, or a value
		      // of any other type, leaves the form's field unset.
		      Object fileBase64 = multipartParameters.get("fileBase64");
		      if( fileBase64 != null ){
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

	/**
	 * Takes the context that the JAX-RS runtime injected into the REST API resource (APIActions),
	 * which creates this object itself.
	 */
	public void setData(UriInfo uriInfo, ServletContext servletContext, ServletConfig servletConfig) {
		this.uriInfo = uriInfo;
		this.servletContext = servletContext;
		this.servletConfig = servletConfig;
	}

	/**
	 * The names of the request's attributes, taken before the prepare step of a REST API call.
	 */
	private static Set<String> attributeNames(HttpServletRequest request) {
		// This snapshot does not change when later attributes are added, which is what lets
		// handleAPIAction tell the new ones apart.
		Set<String> names = new HashSet<String>();
		for (Enumeration<?> e = request.getAttributeNames(); e.hasMoreElements();)
			names.add((String) e.nextElement());
		return names;
	}

	/**
	 * Runs a REST API call. Its prepare step (com.ibm.ecm.actions.api) has put the settings of the
	 * call on the request as attributes, or a mediator holding an error as "mediator". An error is
	 * written back at once. Otherwise the String attributes added since attributesBefore are given
	 * to the mapped action as request parameters (see loadAndExecuteAction), the JSON text
	 * json_post_api as json_post, and the action runs through handleAction.
	 */
	private Response handleAPIAction(HttpServletRequest request, HttpServletResponse response, String handlerName,
			String fullActionName, Set<String> attributesBefore) {
		// Set before the mediator check, so both the error reply and the mapped action see the
		// flag.
		request.setAttribute(Util.NAVIGATOR_API_CLIENT, Boolean.TRUE);
		BaseMediator mediator = (BaseMediator) request.getAttribute("mediator"); //$NON-NLS-1$
		// The error path answers 200 and writes the mediator's JSON body itself; it skips the
		// mapping lookup, the monitoring counter and the audit record.
		if (mediator != null) {
			Logger.logDebug(this, handlerName, request, "REST API call not run: " + fullActionName);
			Util.checkDisableMimeTypeSniffing(request, response, "text/plain", 0); //$NON-NLS-1$
			mediator.writeJSONResponse(request, response);
			return Response.ok().build();
		}
		Map<String, String> parameters = new HashMap<String, String>();
		// Example: before is {a}. Prepare adds repositoryId "r1", json_post_api "{...}" and a
		// non-String object x. The parameters become repositoryId=r1 and json_post={...}; x is
		// skipped, and so is a, even if prepare changed its value.
		for (Enumeration<?> e = request.getAttributeNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			Object value = request.getAttribute(name);
			if (!attributesBefore.contains(name) && value instanceof String)
				parameters.put(name.equals("json_post_api") ? "json_post" : name, (String) value);
		}
		// The map is not a String, so a later pass of this loop would never forward it as a
		// parameter.
		request.setAttribute(API_PARAMETERS, parameters);
		// The fixed path goes through the same lookup, including the ".do" and wildcard fallbacks,
		// as a URL-derived key.
		return handleAction(request, response, handlerName, fullActionName);
	}

	/**
	 * The snapshot must be taken before the prepare step; an attribute set before it would not
	 * reach the action.
	 */
	public Response ssoLogoutPluginMenuConfig(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Set<String> before = attributeNames(request);
		Desktop.configSSOLogoutPrepare(request);
		return handleAPIAction(request, response, "ssoLogoutPluginMenuConfig", "/admin/configuration", before);
	}

	public Response getSyncNotifyUrlResponse(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Set<String> before = attributeNames(request);
		SyncServices.getNotifyUrlPrepare(request);
		return handleAPIAction(request, response, "getSyncNotifyUrlResponse", "/sync/getSyncServerNotifyURL", before);
	}

	public Response setSyncNotifyUrlResponse(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Set<String> before = attributeNames(request);
		SyncServices.setNotifyUrlPrepare(request);
		return handleAPIAction(request, response, "setSyncNotifyUrlResponse", "/sync/updateSyncServerNotifyURL", before);
	}

	public Response getDaejaSettings(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Set<String> before = attributeNames(request);
		DaejaSettings.getDaejaSettingsPrepare(request);
		return handleAPIAction(request, response, "getDaejaSettings", "/admin/configuration", before);
	}

	public Response setDaejaVirtualadditionalSettings(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Set<String> before = attributeNames(request);
		DaejaSettings.setDaejaVirtualAdditionalSettingsPrepare(request);
		return handleAPIAction(request, response, "setDaejaVirtualadditionalSettings", "/admin/configuration", before);
	}

	public Response deleteDaejaVirtualadditionalSettings(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Set<String> before = attributeNames(request);
		DaejaSettings.deleteDaejaVirtualAdditionalSettingsPrepare(request);
		return handleAPIAction(request, response, "deleteDaejaVirtualadditionalSettings", "/admin/configuration", before);
	}

	/**
	 * "property" is set after the snapshot, so it is forwarded as a parameter. A null value
	 * removes the attribute instead, and then nothing is forwarded.
	 */
	public Response setViewOneConfig(HttpServletRequest request, HttpServletResponse response, String id, String property) throws IOException {
		Set<String> before = attributeNames(request);
		request.setAttribute("property", property); //$NON-NLS-1$
		DaejaSettings.setViewOneConfigPrepare(request);
		return handleAPIAction(request, response, "setViewOneConfig", "/admin/configuration", before);
	}

	/**
	 * Same order as the setter: snapshot first, then property, then prepare.
	 */
	public Response getViewOneConfig(HttpServletRequest request, HttpServletResponse response, String id, String property) throws IOException {
		Set<String> before = attributeNames(request);
		request.setAttribute("property", property); //$NON-NLS-1$
		DaejaSettings.getViewOneConfigPrepare(request);
		return handleAPIAction(request, response, "getViewOneConfig", "/admin/configuration", before);
	}

	public Response deleteViewOneConfig(HttpServletRequest request, HttpServletResponse response, String id, String property) throws IOException {
		Set<String> before = attributeNames(request);
		request.setAttribute("property", property); //$NON-NLS-1$
		DaejaSettings.deleteViewOneConfigPrepare(request);
		return handleAPIAction(request, response, "deleteViewOneConfig", "/admin/configuration", before);
	}

	/**
	 * Forwards "property" as a parameter along with whatever the prepare step adds.
	 */
	public Response updateSettingsConfig(HttpServletRequest request, HttpServletResponse response, String property) throws IOException {
		Set<String> before = attributeNames(request);
		request.setAttribute("property", property); //$NON-NLS-1$
		Settings.updateSettingsConfigPrepare(request);
		return handleAPIAction(request, response, "updateSettingsConfig", "/admin/configuration", before);
	}

	public Response deleteSettingsConfig(HttpServletRequest request, HttpServletResponse response, String property) throws IOException {
		Set<String> before = attributeNames(request);
		request.setAttribute("property", property); //$NON-NLS-1$
		Settings.deleteSettingsConfigPrepare(request);
		return handleAPIAction(request, response, "deleteSettingsConfig", "/admin/configuration", before);
	}

	public Response getSettingsConfig(HttpServletRequest request, HttpServletResponse response, String property) throws IOException {
		Set<String> before = attributeNames(request);
		request.setAttribute("property", property); //$NON-NLS-1$
		Settings.getSettingsConfigPrepare(request);
		return handleAPIAction(request, response, "getSettingsConfig", "/admin/configuration", before);
	}

	/**
	 * No path value is set here; every parameter comes from the prepare step.
	 */
	public Response addAdminUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Set<String> before = attributeNames(request);
		Settings.addAdminUsersPrepare(request);
		return handleAPIAction(request, response, "addAdminUsers", "/admin/configuration", before);
	}

	public Response getAdminUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Set<String> before = attributeNames(request);
		Settings.getAdminUsersPrepare(request);
		return handleAPIAction(request, response, "getAdminUsers", "/admin/configuration", before);
	}

	public Response deleteAdminUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Set<String> before = attributeNames(request);
		Settings.deleteAdminUsersPrepare(request);
		return handleAPIAction(request, response, "deleteAdminUsers", "/admin/configuration", before);
	}

	public Response updateAdminUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Set<String> before = attributeNames(request);
		Settings.updateAdminUsersPrepare(request);
		return handleAPIAction(request, response, "updateAdminUsers", "/admin/configuration", before);
	}

	/**
	 * With no prepare step, only the Boolean client flag is added after the snapshot, so the
	 * parameter map is empty unless a mediator error was already present.
	 */
	public Response addP8AddonDomain(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Set<String> before = attributeNames(request);
		return handleAPIAction(request, response, "addP8AddonDomain", "/admin/p8/domainAddon", before);
	}

	public Response addP8Repository(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Set<String> before = attributeNames(request);
		Repository.addRepositoryPrepare(request);
		return handleAPIAction(request, response, "addP8Repository", "/admin/p8/updateAdminRepositoryData", before);
	}

	/**
	 * repositoryId is set after the snapshot, so the action receives it as a parameter.
	 */
	public Response deleteP8Repository(HttpServletRequest request, HttpServletResponse response, String repositoryId) {
		Set<String> before = attributeNames(request);
		request.setAttribute("repositoryId", repositoryId); //$NON-NLS-1$
		Repository.deleteRepositoryPrepare(request);
		return handleAPIAction(request, response, "deleteP8Repository", "/admin/configuration", before);
	}

	public Response getP8Repository(HttpServletRequest request, HttpServletResponse response, String repositoryId) {
		Set<String> before = attributeNames(request);
		request.setAttribute("repositoryId", repositoryId); //$NON-NLS-1$
		Repository.getRepositoryPrepare(request);
		return handleAPIAction(request, response, "getP8Repository", "/admin/configuration", before);
	}

	public Response addConnectionResponse(HttpServletRequest request, HttpServletResponse response) {
		Set<String> before = attributeNames(request);
		Repository.addConnectionPrepare(request);
		return handleAPIAction(request, response, "addConnection", "/admin/configuration", before);
	}

	public Response updateConnectionResponse(HttpServletRequest request, HttpServletResponse response) {
		Set<String> before = attributeNames(request);
		Repository.updateConnectionPrepare(request);
		return handleAPIAction(request, response, "updateConnection", "/admin/configuration", before);
	}

	public Response addDesktop(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Set<String> before = attributeNames(request);
		Desktop.addDesktopPrepare(request);
		return handleAPIAction(request, response, "addDesktop", "/admin/updateAdminDesktopData", before);
	}

	/**
	 * desktopId is set after the snapshot, so the action receives it as a parameter.
	 */
	public Response getDesktop(HttpServletRequest request, HttpServletResponse response, String desktopId) throws Exception {
		Set<String> before = attributeNames(request);
		request.setAttribute("desktopId", desktopId); //$NON-NLS-1$
		Desktop.getDesktopPrepare(request);
		return handleAPIAction(request, response, "getDesktop", "/admin/getAdminDesktopData", before);
	}

	public Response deleteDesktop(HttpServletRequest request, HttpServletResponse response, String desktopId) throws Exception {
		Set<String> before = attributeNames(request);
		request.setAttribute("desktopId", desktopId); //$NON-NLS-1$
		Desktop.deleteDesktopPrepare(request);
		return handleAPIAction(request, response, "deleteDesktop", "/admin/configuration", before);
	}

	/**
	 * Maps to a different path from the overload below, although both use the same prepare step.
	 */
	public Response getPlugin(HttpServletRequest request, HttpServletResponse response) {
		Set<String> before = attributeNames(request);
		Plugin.getPluginPrepare(request);
		return handleAPIAction(request, response, "getPlugin", "/pluginsInfo", before);
	}

	/**
	 * Adding the plugin attribute switches the mapping to the details path.
	 */
	public Response getPlugin(HttpServletRequest request, HttpServletResponse response, String plugin) {
		Set<String> before = attributeNames(request);
		request.setAttribute("plugin", plugin); //$NON-NLS-1$
		Plugin.getPluginPrepare(request);
		return handleAPIAction(request, response, "getPlugin", "/admin/getPluginDetails", before);
	}

	public Response uploadPlugin(HttpServletRequest request, HttpServletResponse response) {
		Set<String> before = attributeNames(request);
		Plugin.uploadPluginPrepare(request);
		return handleAPIAction(request, response, "uploadPlugin", "/admin/uploadFile", before);
	}

	public Response addPlugin(HttpServletRequest request, HttpServletResponse response) {
		Set<String> before = attributeNames(request);
		Plugin.addPluginPrepare(request);
		return handleAPIAction(request, response, "addPlugin", "/admin/configuration", before);
	}

	public Response deletePlugin(HttpServletRequest request, HttpServletResponse response, String pluginId) {
		Set<String> before = attributeNames(request);
		request.setAttribute("pluginId", pluginId); //$NON-NLS-1$
		Plugin.deletePluginPrepare(request);
		return handleAPIAction(request, response, "deletePlugin", "/admin/configuration", before);
	}

	/**
	 * All four attributes are forwarded as parameters when non-null. The "/plugin" path is also
	 * one of the two that handleAction runs without a monitoring counter.
	 */
	public Response invokePluginService(HttpServletRequest request, HttpServletResponse response, String pluginId, String actionId) {
		Set<String> before = attributeNames(request);
		request.setAttribute("pluginId", pluginId); //$NON-NLS-1$
		request.setAttribute("actionId", actionId); //$NON-NLS-1$
		// the names the plug-in action reads
		request.setAttribute("plugin", pluginId); //$NON-NLS-1$
		request.setAttribute("action", actionId); //$NON-NLS-1$
		Plugin.invokePluginServicePrepare(request);
		return handleAPIAction(request, response, "invokePluginService", "/plugin", before);
	}

	public Response addDocument(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		Set<String> before = attributeNames(request);
		Document.addDocumentPrepare(request);
		return handleAPIAction(request, response, "addDocument", "/p8/addItem", before);
	}

	/**
	 * Documents and folders both use the "docid" key for their id.
	 */
	public Response deleteDocumentById(HttpServletRequest request, HttpServletResponse response, String docId) {
		Set<String> before = attributeNames(request);
		request.setAttribute("docid", docId); //$NON-NLS-1$
		Document.deleteDocumentByIdPrepare(request);
		return handleAPIAction(request, response, "deleteDocumentById", "/p8/deleteItem", before);
	}

	public Response getDocumentContentById(HttpServletRequest request, HttpServletResponse response, String docId) {
		Set<String> before = attributeNames(request);
		request.setAttribute("docid", docId); //$NON-NLS-1$
		Document.getDocumentContentPrepare(request);
		return handleAPIAction(request, response, "getDocumentContentById", "/p8/getDocument", before);
	}

	public Response getDocumentAttributesById(HttpServletRequest request, HttpServletResponse response, String docId) {
		Set<String> before = attributeNames(request);
		request.setAttribute("docid", docId); //$NON-NLS-1$
		Document.getDocumentAttributesPrepare(request);
		return handleAPIAction(request, response, "getDocumentAttributesById", "/p8/retrieveItems", before);
	}

	/**
	 * Shares its mapping path with addDocument; only the prepare step differs.
	 */
	public Response addFolder(HttpServletRequest request, HttpServletResponse response) {
		Set<String> before = attributeNames(request);
		Folder.addFolderPrepare(request);
		return handleAPIAction(request, response, "addFolder", "/p8/addItem", before);
	}

	public Response getFolderAttributesById(HttpServletRequest request, HttpServletResponse response, String folderId) {
		Set<String> before = attributeNames(request);
		request.setAttribute("docid", folderId); //$NON-NLS-1$
		Folder.getFolderAttributesPrepare(request);
		return handleAPIAction(request, response, "getFolderAttributesById", "/p8/retrieveItems", before);
	}

	/**
	 * The folder id is sent under "docid", the same key the document calls use.
	 */
	public Response deleteFolderById(HttpServletRequest request, HttpServletResponse response, String folderId) {
		Set<String> before = attributeNames(request);
		request.setAttribute("docid", folderId); //$NON-NLS-1$
		Folder.deleteFolderByIdPrepare(request);
		return handleAPIAction(request, response, "deleteFolderById", "/p8/deleteItem", before);
	}

}
