/*
 * Builds, per request, the HTML object element and param elements that start a browser document
 * viewer, and returns it through the mediator's JSON response. execute reads request parameters
 * and the session to decide the repository kind. loadConfig then assembles the viewer Properties:
 * loaded settings, language, event handler registrations and toolbar buttons. applyBootstrap
 * merges client-supplied parameters into them, and getViewer writes everything out. Names are
 * tracked in one parametersAdded map, so configured values win over the static defaults and over
 * later fixed parameters. A counter kept in the session numbers each viewer instance.
 */
package com.ibm.ecm.struts.actions.viewone;

import com.ibm.ecm.mediator.ViewoneServiceMediator;
import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.EncodingUtil;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import ji.server.navigator.NavigatorFacadeUtil;

public class ViewoneVirtualService extends BaseService {

	/**
	 * Comma-and-space separated annotation tool names, in the same format as the
	 * annotationHideButtons default below.
	 */
	public static final String	DAEJA_ANNOTATION_DISABLE_BUTTONS =
		"angle, "+ 
		"highlightpoly, "+
		"openpoly, " + 
		"poly, " +
		"ruler, " + 
		"hyperlink, " + 
		"line, " + 
		"rectangle, " + 
		"oval, " + 
		"arrow, " +
		"openpoly, " + 
		"text, " + 
		"solidText, " +
		"stamp, " +
		"freehand, " +
		"square, " +
		"circle, " +
		"highlight, "+
		"note";

	/**
	 * Returned by getId as this service's identifier.
	 */
	private static final String VIEWONE_VIRTUAL_SERVICE_ID = "ViewONEVirtualViewer";

	/**
	 * The opening tag is assembled by getViewerStartTag, which places the encoded viewer id and
	 * instance id between these three pieces; the end tag closes the element after all param
	 * elements.
	 */
	private static final String VIEWER_START_TAG_1 =
		"<object class=\"com.ibm.dv.client.Viewer\" id=\"",
		VIEWER_START_TAG_2 = "\" com_viewone_instance=\"",
		VIEWER_START_TAG_3 = "\" width=\"100%\" height=\"100%\">\r\n",
		VIEWER_END_TAG = "</object>\r\n";

	/**
	 * Replaces the "id=" DocIdMarker default for isP8 requests in execute; because the value goes
	 * into viewerConfig, getViewer writes it before the defaults are reached.
	 */
	private static final String P8_DOC_ID_MARKER = "templateid=";
	/**
	 * Fallback parameters written by getViewer only for names not already written from
	 * viewerConfig or earlier defaults. The map is a static HashMap shared by all requests, so the
	 * order of its entries in the output is not fixed. As filled here it holds no
	 * customAnnotationToolTip entry, so getViewer builds a localized tooltip instead.
	 */
	protected static Map<String, String> defaultParameterMap = new HashMap<String, String>();
	static {
		defaultParameterMap.put("DocIdMarker", "id=");
		defaultParameterMap.put("addEscapeCharactersToXML", "true");
		defaultParameterMap.put("annotate", "true");
		defaultParameterMap.put("annotateEdit", "true");
		defaultParameterMap.put("annotationColorMask", "0bgr");
		defaultParameterMap.put("annotationEncoding", "UTF8");
		defaultParameterMap
			.put(
				"annotationHideButtons",
				"redact, redactpoly, hyperlink, transparent");
		defaultParameterMap.put(
			"annotationHideContextButtons", 
			"hyperlink,behind, transparent");
		defaultParameterMap.put("annotationSuppressEmptyMessages", "true");
		defaultParameterMap.put("annotationUnits", "inches");
		defaultParameterMap.put("annotationAutoPrompt", "false");
		defaultParameterMap.put("annotationAutoBurnPromptOnClose", "false");
		defaultParameterMap.put("backColor", "240,240,240");
		defaultParameterMap.put("filenet", "true");
		defaultParameterMap.put("filenetAlwaysRubberband", "true");
		defaultParameterMap.put("filenetSystem", "4");
		defaultParameterMap.put("flipOptions", "true");
		defaultParameterMap.put("invertButtons", "true");
		defaultParameterMap.put("fileButtons", "false");
		defaultParameterMap.put("javascriptExtensions", "true");
		defaultParameterMap.put("annotationJavascriptExtensions", "true");
		defaultParameterMap.put("routeDocs", "true");
		defaultParameterMap.put("scale", "ftow");
		defaultParameterMap.put("viewmode", "fullpage");
		defaultParameterMap.put("xScroll", "0");
		defaultParameterMap.put("yScroll", "100");
		defaultParameterMap.put("obfuscateUV", "false");
		defaultParameterMap.put("FilenetAnnotationOutputCreator", "true");
		defaultParameterMap.put("filenetedition", "2");

		
	}
	
	/**
	 * MIME types for which getAnnotationBurnUrl produces a burn URL; they are matched through the
	 * lower-cased redactionMimeTypeMap rather than this array.
	 */
	protected final static String[] redactionMimeTypes = {
		"application/pdf", 
		"image/bmp", 
		"image/gif", 
		"image/jp2", 
		"image/jpeg", 
		"image/jpg",
		"image/pjpeg", 
		"image/png", 
		"image/tiff",
		"application/vnd.ms-excel",
		"application/vnd.ms-powerpoint",
		"application/msword",
		"application/vnd.openxmlformats-officedocument.presentationml.presentation",
		"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
		"application/vnd.openxmlformats-officedocument.wordprocessingml.document"
	};
	/**
	 * Filled once in the static block below; lookups lower-case the request's mimetype, so
	 * "Image/TIFF" matches "image/tiff".
	 */
	protected  static HashSet<String> redactionMimeTypeMap= new HashSet<String>();
	
	/**
	 * Parameters whose value already present in the viewer properties is kept when the bootstrap
	 * supplies the same key; see checkCustomSettings.
	 */
	private final static String[] allowCustomValueParameterList = {
		"annotationHideButtons", 
		"annotationHideContextButtons",
		"annotationHideContextButtonIds",
		"annotationsToggleBurn"};
	private static HashSet<String> allowCustomValueParameterSet = new HashSet<String>();
	
	
	static {
		
		// Lower-casing here, together with lower-casing the request value, makes the MIME type
		// check case-insensitive.
		for (String key : redactionMimeTypes) {
			redactionMimeTypeMap.add(key.toLowerCase());
		}
		for (String key : allowCustomValueParameterList) {
			allowCustomValueParameterSet.add(key);
		}
	}

	public ViewoneVirtualService() {
		super();
	}


	@Override
	public String getId() {
		return VIEWONE_VIRTUAL_SERVICE_ID;
	}

	/**
	 * Create the html and parameters that will be used to create the DAEJA viewer object
	 * @param userId - the userID to log into the Repository
	 * @param instanceId - the DAEJA instance Id
	 * @param viewerId - the DAEJA viewer Id
	 * @param docUrl - the docUrl from the request
	 * @param annotUrl the generated annotation Url
	 * @param annotSaveUrl the generated annotaion SavePost Url
	 * @param coldTemplateUrl the required cold TemplateUrl
	 * @param locale the Locale to be used
	 * @param viewerConfig a properties object with the contents of the viewer template file
	 * @param annotationBurnUrl the annotationBurnURL to hide text
	 * @param viewoneBootstrap JSONObject of values used to populate parameters
	 * @param hideRedaction true if the redaction parameters should not be added
	 * @param loggingContext - the event logging context 
	 * @return The html that will be used to create the DAEJA viewer object
	 */
	protected String getViewer(	String userId,
								String instanceId, 
								String viewerId, 
								String docUrl, 
								String annotUrl, 
								String annotSaveUrl, 
								String coldTemplateUrl, 
								Locale locale, 
								Properties viewerConfig, 
								String annotationBurnUrl, 
								JSONObject viewoneBootstrap,
								boolean hideRedaction,
								Logger.LoggingContext loggingContext) {

		String methodName = "getViewer";
		
		StringBuffer viewerStringBuffer = new StringBuffer();
		
		// This language value is used only if "language" was not written earlier; loadConfig
		// always sets a "language" property, so in practice the config loop writes it first.
		String language = NavigatorFacadeUtil.getSupportedLanguage(locale.toString());
		// Lower-cased parameter name mapped to the value written for it; every createParameter
		// call below consults it to decide whether to skip, write or append.
		Map<String, String>parametersAdded = new HashMap<String, String>();
		


		// userId goes through the two-argument overload, so it is written unconditionally and not
		// recorded in parametersAdded.
		viewerStringBuffer.append(getViewerStartTag(instanceId, viewerId));
		viewerStringBuffer.append(createParameter("userId", userId));

		String defaultCustomToolTip = null;
		if ( ! defaultParameterMap.containsKey("customAnnotationToolTip") ) {
			// The message gets the literal placeholders <creator> and <createdate> as its
			// arguments; it is computed only when the defaults supply no tooltip.
			defaultCustomToolTip = MessageUtil.getMessage(locale, "daeja.defaultcustomtooltip", new Object [] {"<creator>", "<createdate>"});
		}

		boolean skipCustomTooltip = false;
		// Boolean.TRUE.equals accepts only a JSON boolean true; the string "true" does not set the
		// skip flag.
		if ( viewoneBootstrap != null && viewoneBootstrap.containsKey("skipCustomTooltip") && Boolean.TRUE.equals(	viewoneBootstrap.get("skipCustomTooltip"))) {
			skipCustomTooltip = true;
		}
		else if ( viewerConfig.containsKey("customAnnotationToolTip") ) {
			String  value = (String )viewerConfig.get("customAnnotationToolTip");
			if ( value != null && value.isEmpty())  {
				viewerConfig.remove("customAnnotationToolTip");
				skipCustomTooltip = true;
			}
		}
		
		// Configured entries are written first with append set to true. A name is recorded only
		// after it is written, so appending happens only when two keys differ just in case, e.g.
		// "Scale"="ftow" then "scale"="fit" writes a second param "scale" with value "ftow,fit".
		Iterator iterator = viewerConfig.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			viewerStringBuffer.append(createParameter(entry.getKey().toString(), entry
				.getValue()
				.toString(), parametersAdded, true));
			// Records the entry's own value, not the joined value, under the lower-cased key.
			parametersAdded.put((String) NavigatorFacadeUtil.toLowerCase(entry.getKey().toString()), entry.getValue().toString());
		}
		
		// Defaults use append false, so any name already written from viewerConfig makes
		// createParameter return "" and the default is dropped.
		iterator = defaultParameterMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = (Map.Entry) iterator.next();
			String key = entry.getKey();
			if ( key.equals("customAnnotationToolTip") && skipCustomTooltip ) {
				continue;
			}
			viewerStringBuffer.append(createParameter(entry.getKey(), entry
					.getValue(), parametersAdded, false));
		}
		// Added after the defaults, so a tooltip from viewerConfig or the default map takes
		// precedence over this localized one.
		if ( defaultCustomToolTip != null && ! skipCustomTooltip ) {
			viewerStringBuffer.append(createParameter("customAnnotationToolTip", defaultCustomToolTip, parametersAdded, false));
		}
		// Redaction parameters are written only when redaction is not hidden and a burn URL
		// exists, which requires a supported MIME type outside preview. They use append false, so
		// values configured under the same names win. annotationsToggleBurn is always removed from
		// viewerConfig by execute, so here it is written as "true".
		if ( hideRedaction ||  annotationBurnUrl == null ) {
			Logger.logDebug(this, methodName, loggingContext, "hideRedaction must be false, and annotationBurnUrl is: "+ annotationBurnUrl);
		}
		else {
			Logger.logDebug(this, methodName, loggingContext, "hideRedaction must be true, and annotationBurnUrl is: "+ annotationBurnUrl);
			viewerStringBuffer.append(createParameter("annotationBurnURL", annotationBurnUrl, parametersAdded, false));
			viewerStringBuffer.append(createParameter("receiveRedacted", "true", parametersAdded, false));
			viewerStringBuffer.append(createParameter("annotationBurnFormat", "native", parametersAdded, false));
			viewerStringBuffer.append(createParameter("burnMultiPage", "true", parametersAdded, false));
			viewerStringBuffer.append(createParameter("burnPDFtoPDF", "true", parametersAdded, false));
			viewerStringBuffer.append(createParameter("annotationsToggleBurn", "true", parametersAdded, false));
			viewerStringBuffer.append(createParameter("annotationDefaults", "redact {burnable=true} redactpoly {burnable=true} line {burnable=true} rectangle {burnable=true} oval {burnable=true} arrow {burnable=true} openpoly {burnable=true} text {burnable=true} stamp {burnable=true} freehand {burnable=true}", parametersAdded, false));
		}

		// Each URL is null in preview and for repositories that are neither kind, and is then left
		// out entirely.
		if (docUrl != null) {
			viewerStringBuffer.append(createParameter("filename", docUrl, parametersAdded, false));
		}
		if (annotUrl != null) {
			viewerStringBuffer.append(createParameter("annotationFile", 
				annotUrl, parametersAdded, false));
		}
		if (annotSaveUrl != null) {
			viewerStringBuffer.append(createParameter("annotationSavePost", 
				annotSaveUrl, parametersAdded, false));
		}
		if (coldTemplateUrl != null) {
			viewerStringBuffer.append(createParameter("fileNetCOLDTemplateResource", 
				coldTemplateUrl, parametersAdded, false));
		}
		// Normally skipped, because loadConfig's "language" property was already written in the
		// config loop.
		viewerStringBuffer.append(createParameter("language", language, parametersAdded, false));
		// The end tag must come last so every param stays inside the object element.
		viewerStringBuffer.append(VIEWER_END_TAG);
		
			return viewerStringBuffer.toString();
	}


	/**
	 * Called first by execute; empty here so subclasses can override it to prepare before the
	 * request is read.
	 */
	protected void preExecute() throws IOException {
		
	}

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, ViewoneServiceMediator jsonResponse) throws Exception {
		String methodName="execute";
		
		preExecute();

		boolean isP8;
		boolean isCM;
		
		Logger.LoggingContext loggingContext =Logger.getLoggingContext(request);

		// Get the ViewerId 
		String viewerId = request.getParameter("viewerId");
		// A missing or empty viewerId falls back to this value, which loadConfig also uses to
		// build the event handler prefix.
		if (viewerId == null || viewerId.length() == 0) { 
			viewerId = "viewONEVirtualViewer";
		}

		// ge the preview flag  
		String preview = request.getParameter("preview");
		// Boolean.valueOf yields true only for "true", ignoring case; any other text, like "yes",
		// means not preview.
		boolean isPreview = preview != null ? Boolean.valueOf(preview).booleanValue() : false;

		String userId = "";
		// These starting values survive if the try block throws before reassigning them.
		isP8 = true;
		isCM = false;

		// Get userId from callbacks
		try {
			String repositoryId = request.getParameter("repositoryId");
			String repositoryType = request.getParameter("repositoryType");
			Hashtable connectionList = (Hashtable)request.getSession(true).getAttribute("p8_servers");
				// A repository counts as isP8 when the session's "p8_servers" table holds its
				// repositoryId. With a null repositoryId and a non-empty table,
				// Hashtable.containsKey throws NullPointerException, which the catch below logs.
				if(connectionList !=null && connectionList.size()>0 && connectionList.containsKey(repositoryId) ) {
					isP8 = true;
				}
				else {
					isP8 = false;
				}
					// A null repositoryType throws NullPointerException here, so isCM stays false
					// and userId stays "". A "cm" type overrides the isP8 result.
					if(repositoryType.equalsIgnoreCase("cm")) {
						
					isCM = true;
					isP8 = false;
				}

				userId = getUserId( request, repositoryType, repositoryId );
		}
		catch (Exception e) {
			// Failures are only logged; the viewer is still built with userId "".
			ViewerLogger.logError(this, "execute", "Exception from callbacks.getUserId(): " + e.getMessage());
		}
		
		// A body that parses to something other than a JSON object, such as an array, leaves
		// viewoneBootstrap null, so bootstrap-driven settings are skipped.
		String viewoneBootstrapJSON = request.getParameter("viewoneBoostrapJSON");

		JSONObject viewoneBootstrap = null;

		if ( viewoneBootstrapJSON != null ) {
			JSONArtifact jsonArtifact = JSON.parse(viewoneBootstrapJSON);
			if ( jsonArtifact instanceof JSONObject) {
				viewoneBootstrap = (JSONObject) jsonArtifact;
			}
		}
		
		/////////////////////////////////////////////////////////////////////
		// Load the viewer configuration.
		/////////////////////////////////////////////////////////////////////
		Properties viewerConfig = loadConfig(request, viewerId, isP8, isCM, isPreview, viewoneBootstrap);

		String docUrl = request.getParameter("docUrl");
		String annotUrl = null;
		String annotSaveUrl = null;
		String coldTemplateUrl = null;
		String mimeType = request.getParameter("mimetype");

		/////////////////////////////////////////////////////////////////////
		// Create unique URLs for the anno download
		// and anno save functions.
		/////////////////////////////////////////////////////////////////////
		String docUrlBreak = request.getParameter("docurlbreak");
		// Computed before the repository-specific URLs; it is null in preview or for an
		// unsupported MIME type, which later keeps redaction parameters out.
		String annotationBurnUrl = getAnnotationBurnUrl(request, mimeType, docUrlBreak, isPreview);

		// Annotation URLs are derived only for real viewing. For isP8, docUrl
		// ".../getDocument?docid=5" gives annotUrl
		// ".../getDocument?docid=5&alt_output=Annotations", and the save and template URLs come
		// from swapping getDocument for updateAnnotations and inserting templateid=0& after the
		// question mark.
		if (docUrl != null && isPreview == false) {
			if (isP8) {
				annotUrl = docUrl + "&alt_output=Annotations";
				annotSaveUrl = NavigatorFacadeUtil.replace(docUrl, "getDocument", "updateAnnotations");
				coldTemplateUrl = NavigatorFacadeUtil.replace(docUrl, "?", "?templateid=0&");

				// Overwrite ViewerConfig "DocIdMarker" setting for P8
				viewerConfig.put("DocIdMarker", P8_DOC_ID_MARKER);
			} else if (isCM) {
				// String.replace substitutes every occurrence: ".../getDocument?docid=5" becomes
				// ".../getAnnotations?alt_output=V1&docid=5".
				annotUrl = docUrl.replace("getDocument?", "getAnnotations?alt_output=V1&");
				annotSaveUrl = NavigatorFacadeUtil.replace(docUrl, "getDocument", "updateAnnotations");
			}
		}

		// Runs after the DocIdMarker override, so a bootstrap DocIdMarker replaces it, and before
		// annotationsToggleBurn is read, so a bootstrap value for that key counts unless one was
		// already configured.
		applyBootstrap( viewerConfig, viewoneBootstrap, loggingContext);
		
		// Starts from the repository type, but a configured annotationsToggleBurn overrides it.
		boolean hideRedaction = ! isRedactionSupported(request);
		Logger.logDebug(this, methodName, loggingContext, "hideRedaction initialized to: "+hideRedaction);
		if (  viewerConfig.containsKey("annotationsToggleBurn")) {
			// Trimmed before parsing, so " true " enables redaction and any other value, such as
			// "yes", hides it. The key is removed so the config loop in getViewer does not write
			// it as well.
			hideRedaction = ! Boolean.valueOf(((String)(viewerConfig.get("annotationsToggleBurn"))).trim());
			viewerConfig.remove("annotationsToggleBurn");
			Logger.logDebug(this, methodName, loggingContext, "annotationsToggleBurn value was interpreted as: "+ !hideRedaction);
		}
		Logger.logDebug(this, methodName, loggingContext, "hideRedaction == "+ hideRedaction);
		
		// Each call increments the session counter, so every viewer built in one session gets a
		// new instance id.
		String instanceId = getInstanceId(request);
		
		jsonResponse.setResponseHTML(getViewer(
			userId, 
			instanceId, 
			viewerId, 
			docUrl, 
			 annotUrl, 
			 annotSaveUrl, 
			 coldTemplateUrl, 
			 request.getLocale(), 
			 viewerConfig, 
			 annotationBurnUrl,
			 viewoneBootstrap, 
			hideRedaction,
			loggingContext));
		// The response is written only after the HTML is set on the mediator.
		jsonResponse.writeJSONResponse(request, response);
	}


	/**
	 * Build the annotation burn URL for mime types that support redaction.
	 * @return the burn URL, or null if redaction is not supported or this is the previewer
	 */
	private String getAnnotationBurnUrl(HttpServletRequest request, String mimeType, String docUrlBreak, boolean isPreview) {
		String methodName = "getAnnotationBurnUrl";
		String result = null;
	
		// Requires a non-null MIME type in the redaction list and a non-preview request. Example:
		// "application/PDF" matches "application/pdf", and the result is the context path plus the
		// redact action query, followed by the docurlbreak parameter appended unchanged.
		if ( mimeType != null && redactionMimeTypeMap.contains(mimeType.toLowerCase()) && isPreview == false ) {
			result = request.getContextPath()
				+ "/jaxrs/v1/viewoneAction?action=ViewONEPlatform" +
				"&op=redact&burn=true&"
				+ docUrlBreak;	
			Logger.logDebug(this, methodName, request, "Setting annotationBurnUrl to: " + result);
		}
		else {
			Logger.logDebug(this, methodName, request, "Redaction does not appear to be supported for this mimetype: "+ mimeType);
		}
		return result;
	}


	/**
	 * Writes the parameter when its lower-cased name is new. When the name exists and append is
	 * true, it writes another param joining the recorded value and the new one with a comma. When
	 * append is false, it returns "" and nothing is written. This method does not record the name;
	 * callers must update parametersAdded themselves.
	 */
	protected String createParameter(String name, String value, Map<String, String> parametersAdded, boolean append) {
		if ( parametersAdded.containsKey( NavigatorFacadeUtil.toLowerCase(name))) {
			if ( append ) {
				return createParameter(name, parametersAdded.get(NavigatorFacadeUtil.toLowerCase(name))+","+value);
			}
			else {
				return "";
			}
		}
		else {
			return createParameter(name, value);
		}
	}


	/**
	 * Both name and value go through EncodingUtil.encodeHTMLAttribute before being placed in the
	 * quoted attributes; each param ends with CRLF.
	 */
	protected String createParameter(String name, String value) {
		StringBuffer parameterBuffer = new StringBuffer();
		parameterBuffer
			.append("<param name=\"")
			.append(EncodingUtil.encodeHTMLAttribute(name))
			.append("\" value=\"")
			.append(
				EncodingUtil.encodeHTMLAttribute(value))
			.append("\"/>\r\n");
		return parameterBuffer.toString();
	}

	/**
	 * Load the config file and add parameters specific to navigator
	 * @param request the  HttpServletRequest
	 * @param viewerId the viewerId - wither the default or the calling page parameter
	 * @param isP8 true if it's P8, false if not.
	 * @param isCM true if it's CM, false if not.
	 * @param isPreview is this the previewer or the viewer.
	 * @param viewoneBootstrap a JSONObject of values used to populate parameters
	 * @return A properties object with all the config parameters
	 * @throws IllegalArgumentException
	 * @throws Exception
	 */
	protected Properties loadConfig(HttpServletRequest request, String viewerId, boolean isP8, boolean isCM, boolean isPreview, JSONObject viewoneBootstrap) throws IllegalArgumentException, Exception {		
	
		// the function name prefix
		String viewerScope = "";
		// Handler names get this prefix, e.g. viewerId "viewONEVirtualViewer" gives
		// "viewONEVirtualViewer_listener.onDocReady".
		if ( viewerId != null && viewerId.length() != 0 ) {
			viewerScope = viewerId + "_" + "listener.";
		}

		// Settings come from the inherited loadProperties, given the bootstrap and true;
		// everything below adds or overwrites entries in that result.
		Properties viewerProperties = loadProperties(request, viewoneBootstrap, true);
		java.util.Locale javaLocale = Util.getLocale(request);
		String language = javaLocale.getLanguage();
		// Chinese locales also carry the country, so zh with CN becomes "zh_cn"; other languages
		// use only the language code.
		if(language.equalsIgnoreCase("zh")) {
			language = language + "_" + javaLocale.getCountry().toLowerCase();
		}

		final String languageParamName = "language";
		viewerProperties.setProperty(languageParamName, language);
		// "iw" is Java's legacy code for Hebrew, so both codes switch the viewer to right-to-left
		// text and GUI.
		if (language.startsWith("ar") || language.startsWith("he") || language.startsWith("iw") ) {
			viewerProperties.setProperty("uvTextDirectionMethod", "2");
			viewerProperties.setProperty("RTLGui", "true");
		}

		// Find out how any event handlers declaration exist
		int eventHandlers;
		// Counts contiguous loaded entries eventhandler1, eventhandler2 and so on, stopping at the
		// first missing index. With none loaded, numbering starts at 1.
		for ( eventHandlers = 0; viewerProperties.get("eventhandler" + (eventHandlers + 1)) != null; ++eventHandlers );
		if ( eventHandlers == 0 ) {
			eventHandlers = 1;
		}

		// Turn off annotations if no CM or P8 server connection, or for the previewer
		if ( (!isP8 && !isCM) || isPreview == true ) {
			viewerProperties.setProperty("annotate", "false");
			viewerProperties.setProperty("annotateEdit", "false");
		}

		// Add the code that handles the viewer events
		viewerProperties.setProperty("eventhandler" + eventHandlers, viewerScope + "onSessionCheck");
		// Post-increment after the interest line keeps each handler and its interest on the same
		// index. With none loaded, the fifteen handlers added below take indices 1 to 15.
		viewerProperties.setProperty("eventinterest" + eventHandlers++, "64");
		viewerProperties.setProperty("eventhandler" + eventHandlers, viewerScope + "onDocReady");
		viewerProperties.setProperty("eventinterest" + eventHandlers++, "5");
		viewerProperties.setProperty("eventhandler" + eventHandlers, viewerScope + "onViewerReady");
		viewerProperties.setProperty("eventinterest" + eventHandlers++, "22");

		// Add the event handlers for annotation events
		viewerProperties.setProperty("eventinterest" + eventHandlers, "30,32");
		viewerProperties.setProperty("eventhandler" + eventHandlers++, viewerScope + "onAnnotEdit");
		viewerProperties.setProperty("eventinterest" + eventHandlers, "33");
		viewerProperties.setProperty("eventhandler" + eventHandlers++, viewerScope + "onAnnotRestore");
		viewerProperties.setProperty("eventinterest" + eventHandlers, "24");
		viewerProperties.setProperty("eventhandler" + eventHandlers++, viewerScope + "onAnnotSaved");
		viewerProperties.setProperty("eventinterest" + eventHandlers, "26,27");
		viewerProperties.setProperty("eventhandler" + eventHandlers++, viewerScope + "onPrintFinish");
		viewerProperties.setProperty("eventinterest" + eventHandlers, "57");
		viewerProperties.setProperty("eventhandler" + eventHandlers++, viewerScope + "onPrintStart");

		// annotation loading events
		viewerProperties.setProperty("eventinterest" + eventHandlers, "59");
		viewerProperties.setProperty("eventhandler" + eventHandlers++, viewerScope + "onAnnotLoaded");
		viewerProperties.setProperty("eventinterest" + eventHandlers, "60");
		viewerProperties.setProperty("eventhandler" + eventHandlers++, viewerScope + "onAnnotLoadFailure");

		// document loading events
		viewerProperties.setProperty("eventinterest" + eventHandlers, "61");
		viewerProperties.setProperty("eventhandler" + eventHandlers++, viewerScope + "onDocLoadFailure");
		
		// viewer mode events
		viewerProperties.setProperty("eventinterest" + eventHandlers, "77");
		viewerProperties.setProperty("eventhandler" + eventHandlers++, viewerScope + "onViewerModeChanged");

		// redaction events
		viewerProperties.setProperty("eventinterest" + eventHandlers, "78");
		viewerProperties.setProperty("eventhandler" + eventHandlers++, viewerScope + "onRedactButtonPressed");
		viewerProperties.setProperty("eventinterest" + eventHandlers, "79");
		viewerProperties.setProperty("eventhandler" + eventHandlers++, viewerScope + "onRedactionTaskStarted");
		viewerProperties.setProperty("eventinterest" + eventHandlers, "80");
		viewerProperties.setProperty("eventhandler" + eventHandlers++, viewerScope + "onRedactionTaskStatusChanged");
	
		// add bar4button for edit reasons...
		String virtualViewerId = viewoneBootstrap != null ? (String)viewoneBootstrap.get("viewerId") : null;
		
		// Both buttons are added only when the bootstrap names a viewerId and has a non-empty
		// editRedactionReasons array. Their values embed JavaScript calls prefixed with that id,
		// e.g. "v1" gives v1_setRedactionReason().
		if ( virtualViewerId != null && hasEditReasons(viewoneBootstrap) ) {
			viewerProperties.setProperty(
				"bar4button1", 
				virtualViewerId + "_setRedactionReason(), Edit redaction reason, ../../../../ecm/widget/resources/images/red_codes_16.png, ../../../../ecm/widget/resources/images/red_codes_u_16.png, true, "+virtualViewerId+"_isRedaction()"
			);

			viewerProperties.setProperty(
				"bar1button1", 
				virtualViewerId + "_toggleRedactions(), Toggle redaction visibility, ../../../../ecm/widget/resources/images/viewOne.png, ../../../../ecm/widget/resources/images/viewOne.png, true"
			);

		}
		
		// Set last, so it overwrites any loaded "platform" value.
		viewerProperties.setProperty("platform", "navigator");
		
		return viewerProperties;
	}

	/**
	 * @param viewoneBootstrap the bootstrap values
	 * @return true if the bootstrap contains a non-empty list of redaction edit reasons
	 */
	private boolean hasEditReasons(JSONObject viewoneBootstrap) {
		boolean has = false;
		Object editReasons = viewoneBootstrap.get("editRedactionReasons");
		// The instanceof test already rejects null; an empty array gives false.
		if ( editReasons != null && editReasons instanceof JSONArray) {
			has = ((JSONArray)editReasons).size() > 0;
		}
		return has;
	}

	/**
	 * Copy the bootstrap viewOne parameters into the viewer properties,
	 * unless a custom value is already configured for them.
	 * @param viewerProperties
	 * @param viewoneBootstrap
	 */
	private void applyBootstrap(Properties viewerProperties, JSONObject viewoneBootstrap, Logger.LoggingContext loggingContext) {
		String methodName="applyBootstrap";
		 if ( viewoneBootstrap != null ) {
			 // The cast requires viewOneParameters to be a JSON object, and each value cast below
			 // requires a JSON string; other types throw ClassCastException.
			 JSONObject viewOneParameters = (JSONObject) viewoneBootstrap.get("viewOneParameters");
			 if (viewOneParameters != null ) {
				 Iterator<Object> i = viewOneParameters.keySet().iterator();
				 while (i.hasNext()) {
					 Object key = i.next();
					 String value = (String)viewOneParameters.get(key);
					 // Example: if the config holds annotationHideButtons="redact" and the
					 // bootstrap sends "text", the configured value stays. A bootstrap "scale"
					 // always overwrites the configured one because it is not in the
					 // allowed-custom set.
					 if( checkCustomSettings((String)key, viewerProperties, loggingContext) ) {
						 Logger.logDebug(this, methodName, loggingContext, "Copying bootstrap setting: " + key + ", with value: " + value);
						 viewerProperties.put(key, value);
					 }
					 else {					 
						 // leave custom setting will contained in viewerConfig alone...
						 Logger.logDebug(this, methodName, loggingContext, "Skipping bootstrap setting: " + key + ", with value: " + value);
					 }
				 }
			 }
		 }
		
	}

	/**
	 * Some parameters should be allowed to have customer specific values.
	 * If the key exists in the viewerProperties and the key exists in the "allowCustomValueParameterSet" 
	 * BootStrap should skip the setting
	 * @param bootStrapkey the key in the bootrapValues
	 * @param viewerProperties the viewerProperties that we need to check
	 * @param loggingContext 
	 * @return true if the default settings should be used, false if we should skip it.
	 */
	private boolean
	checkCustomSettings( String bootStrapKey, Properties viewerProperties, Logger.LoggingContext loggingContext) {
		String methodName = "checkCustomSettings";
		
		boolean returnValue = true;
		// Both conditions are needed: a listed key missing from the properties is still copied,
		// and an unlisted key is always copied.
		if(	allowCustomValueParameterSet.contains(bootStrapKey)
			&&	viewerProperties.containsKey(bootStrapKey)) {
			Logger.logDebug(this, methodName, loggingContext,"allowCustomValueParameterSet and viewerProperties both contain the key: "+ bootStrapKey);
			// return false as custom settings were found
			returnValue = false;
		}
		
		return returnValue;
	}

	private Object getViewerStartTag(String instanceId, String viewerId) {
		// execute always passes a non-empty viewerId, so this fallback applies only to other
		// callers.
		if ( viewerId == null || viewerId.length() == 0 ) {
			viewerId = "com_ibm_dv_client_viewer";
		}
		return VIEWER_START_TAG_1 + EncodingUtil.encodeHTMLAttribute(viewerId) + VIEWER_START_TAG_2 + EncodingUtil.encodeHTMLAttribute(instanceId) + VIEWER_START_TAG_3;
	}

	private String getInstanceId(HttpServletRequest req) {
		String s;
		// The read, increment and write of the counter happen inside one synchronized block on the
		// session object. The first call in a session returns "1", the next "2".
		synchronized(req.getSession()) {
			Integer instance = (Integer)req.getSession().getAttribute("clientInstance");
			if ( instance == null ) {
				instance = new Integer(1);
			} else {
				instance = new Integer(instance.intValue() + 1);
			}
			req.getSession().setAttribute("clientInstance", instance);
			s = instance.toString();
		}
		return s;
	}

	protected String getUserId(HttpServletRequest request, String repositoryType, String repositoryId) {
		// Passes the session without creating one. userId stays "" unless Util.getConnection
		// returns a Connection object.
		HttpSession session = request.getSession(false);
		String userId = "";
		Object connection = Util.getConnection(session, repositoryType, repositoryId);
		if (connection instanceof Connection) {
			Connection bindingSection = (Connection) connection;
			userId = bindingSection.getUserId();
		}

		return userId;
	}

	protected boolean isRedactionSupported(HttpServletRequest request) {
		String repositoryType = request.getParameter("repositoryType");
		// Only the types "cm" and "p8", in any case, support redaction; a null or other type
		// returns false, though execute can still override this with annotationsToggleBurn.
		if (repositoryType != null && (repositoryType.equalsIgnoreCase("cm") || repositoryType.equalsIgnoreCase("p8"))) {
			return true;
		}
		return false;
	}

}
