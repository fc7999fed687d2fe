package com.ibm.ecm.util;

import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.ViewerContentTypeConfig;
import com.ibm.ecm.configuration.ViewerDefConfig;
import com.ibm.ecm.configuration.ViewerMappingConfig;
import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginViewerDef;
import com.ibm.ecm.serviceability.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import ji.server.navigator.NavigatorFacadeUtil;

import org.apache.commons.configuration.AbstractConfiguration;

/**
 * Builds default viewer configuration for an application: viewer definitions, MIME-type-to-viewer
 * lists and per-repository mappings. Predefined viewers come from contentTypeMap and plugin
 * viewers come from the request's plugins.
 */
public class ViewerUtil {

	//Comma-separated server type lists used as viewer defaults.
	private static final String allRepositories = "p8,cmis,cm,od,box";
	private static final String nonBoxRepositories = "p8,cmis,cm,od";
	
	/**
	 * This map contains MIME type lists for each predefined viewer (e.g. adobeReader, appletViewer, filenetViewer, etc.).
	 */
	private static Map<String, String[]> contentTypeMap = new HashMap<String, String[]>();
	//These are the predefined viewers.
	static {
		
		// This block runs once, at class load. The facade type lists are read only then, and later
		// changes to them are not picked up.
		contentTypeMap.put("adobeReader", new String[] { "application/pdf" });
		contentTypeMap.put("afp2pdf", new String[] { "application/afp" });
		contentTypeMap.put("line2pdf", new String[] { "application/line" });
		
		//AjaxViewer, HTMLViewer, PDFViewer and AppletViewer share the same MIME types.
		String[] outsideInTypes = new String[] {
				"application/pdf",
            	"image/bmp",
            	"image/cals",
            	"image/dicom",
            	"image/gif",
            	"image/jpeg",
            	"image/pcx",
            	"image/png",
            	"image/x-png",
            	"image/tiff",
            	"application/vnd.ibm.modcap",
            	"image/x-dcx",
            	"application/vnd.lotus-1-2-3",
            	"application/x-lotus123",
            	"application/vnd.lotus-freelance",
            	"application/x-lotus-freelance",
            	"application/vnd.lotus-wordpro",
            	"application/x-lotus-wordpro",
            	"application/vnd.ms-excel",
            	"application/vnd.ms-powerpoint",
            	"application/msword",
            	"application/vnd.oasis.opendocument.graphics",
            	"application/vnd.oasis.opendocument.presentation",
            	"application/vnd.oasis.opendocument.spreadsheet",
            	"application/vnd.oasis.opendocument.text",
            	"application/x-vnd.oasis.opendocument.graphics",
            	"application/x-vnd.oasis.opendocument.presentation",
            	"application/x-vnd.oasis.opendocument.spreadsheet",
            	"application/x-vnd.oasis.opendocument.text",
            	"application/rtf",
            	"application/x-rtf",
            	"text/richtext" 
				};
		// The same array instance backs all four keys, so changing an element through one key
		// changes it for the others too.
		contentTypeMap.put("ajaxViewer", outsideInTypes );
		contentTypeMap.put("htmlConversion", outsideInTypes );
		contentTypeMap.put("pdfConversion", outsideInTypes );
		
		contentTypeMap.put("appletViewer", outsideInTypes );
		
		contentTypeMap.put("browser", new String[] {
            	"application/afp",
            	"application/line",
            	"application/pdf",
            	"image/bmp",
            	"image/cals",
            	"image/dicom",
            	"image/gif",
            	"image/jpeg",
            	"image/jpg",
            	"image/pjpeg",
            	"image/pcx",
            	"image/png",
            	"image/x-png",
            	"image/tiff",
            	"application/vnd.ms-outlook",
            	"application/x-filenet-filetype-msg",
            	"message/rfc822",
            	"application/x-cold",
            	"application/vnd.filenet.im-cold",
            	"application/vnd.filenet.im-form",
            	"application/vnd.filenet.im-image",
            	"application/vnd.filenet.im-other",
            	"application/vnd.lotus-1-2-3",
            	"application/x-lotus123",
            	"application/vnd.lotus-freelance",
            	"application/x-lotus-freelance",
            	"application/vnd.lotus-wordpro",
            	"application/x-lotus-wordpro",
            	"application/vnd.ms-excel",
            	"application/vnd.ms-powerpoint",
            	"application/msword",
            	"application/rtf",
            	"application/x-rtf",
            	"text/richtext",
            	"application/vnd.oasis.opendocument.presentation",
            	"application/x-vnd.oasis.opendocument.presentation",
            	"application/vnd.oasis.opendocument.spreadsheet",
            	"application/x-vnd.oasis.opendocument.spreadsheet",
            	"application/vnd.oasis.opendocument.text",
            	"application/x-vnd.oasis.opendocument.text",
            	"application/vnd.openxmlformats-officedocument.presentationml.presentation",
            	"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            	"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            	"application/vnd.sun.xml.calc",
            	"application/vnd.sun.xml.impress",
            	"application/vnd.sun.xml.writer"
		});
		
		//FilenetViewer uses the types reported by NavigatorFacadeUtil, falling back to a fixed list.
        String[] proTypesSupported = NavigatorFacadeUtil.getProViewableTypes();
        // A null or empty result from the facade falls back to the fixed list below.
        if(proTypesSupported != null && proTypesSupported.length > 0){
        	contentTypeMap.put("filenetViewer", proTypesSupported);
        }else{
    		contentTypeMap.put("filenetViewer", new String[] {
    				"application/pdf",
        			"image/bmp",
        			"image/gif",
        			"image/jpeg",
        			"image/jpg",
        			"image/pjpeg",
        			"image/png",
        			"image/x-png",
    				"image/tiff",
                	"application/x-filenet-filetype-msg",
                	"message/rfc822",
                	"application/pdf",
                	"application/x-cold",
                	"application/vnd.filenet.im-cold",
                	"application/vnd.filenet.im-image",
                	"application/vnd.filenet.im-other",
    				"application/vnd.ms-excel",
    				"application/vnd.ms-powerpoint",
    				"application/msword",
    				"application/vnd.oasis.opendocument.presentation",
    				"application/x-vnd.oasis.opendocument.presentation",
    				"application/vnd.oasis.opendocument.spreadsheet",
    				"application/x-vnd.oasis.opendocument.spreadsheet",
    				"application/vnd.oasis.opendocument.text",
    				"application/x-vnd.oasis.opendocument.text",
    				"application/vnd.openxmlformats-officedocument.presentationml.presentation",
    				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    				"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    				"application/vnd.sun.xml.calc",
    				"application/vnd.sun.xml.impress",
    				"application/vnd.sun.xml.writer"
    		});
    	}
		contentTypeMap.put("boxViewer", new String[] {
				"text/plain" ,
				"text/xml",
				"application/javascript",
				"application/json",
				"application/pdf",
				"application/vnd.ms-excel",
				"application/vnd.ms-powerpoint",
				"application/msword",
				"application/vnd.openxmlformats-officedocument.presentationml.presentation",
    			"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    			"application/vnd.openxmlformats-officedocument.wordprocessingml.document"				
		});
		
		contentTypeMap.put("boxNoteViewer", new String[] { "application/x-box-note" });
		
		//Initialize the Virtual Viewer mime types using the Navigator API
		String[] virtualTypesSupported = NavigatorFacadeUtil.getVirtualViewableTypes();
		// No entry is made when the facade reports nothing. The virtual viewer then appears in no
		// per-MIME-type viewer list and gets no Box mapping.
		if(virtualTypesSupported != null && virtualTypesSupported.length > 0){
			contentTypeMap.put("viewONEVirtualViewer", virtualTypesSupported);
		}
		
		contentTypeMap.put("lineDataApplet", new String[] { "application/line" });
	}
		
	/**
	 * Returns a list of <code>ViewerMappingConfig<code> objects that contain default viewer mapping values for
	 * the predefined Content Navigator viewers.
	 * 
	 * @param request The current request.
	 * @param applicationName The application for the new configuration documents.
	 * @return a list of <code>ViewerMappingConfig<code> objects containing default viewer mapping values.
	 */
	public static List<ViewerMappingConfig> getDefaultViewerMapping(HttpServletRequest request, String applicationName) {		
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		ViewerMappingConfigs configs = new ViewerMappingConfigs(configInterface.getDefaultConfiguration(), applicationName);
		configs.addViewerMappingConfig("afp2pdf", "application/afp", "od");
		configs.addViewerMappingConfig("lineDataApplet", "application/line", "od");
		//Default browser viewer is used for text/plain documents in p8, cmis, cm and od.
		configs.addViewerMappingConfig("browser", "text/plain", "p8", "cmis", "cm", "od");
		//The Adobe Reader viewer is used for pdfs in cm, ci and od.
		configs.addViewerMappingConfig("adobeReader", "application/pdf", "cm", "ci", "od");
		configs.addViewerMappingConfig("appletViewer", "image/bmp,image/gif,image/jpeg,application/vnd.ibm.modcap,image/pcx,image/png,image/tiff,image/x-dcx,image/x-png", "cm", "od");
		//The FileNetViewer is used in p8 and cmis.
		configs.addViewerMappingConfig("filenetViewer", "image/pjpeg,image/jpg,image/jpeg,image/bmp,image/gif,image/tiff,image/x-png,application/pdf,application/x-cold,application/vnd.filenet.im-image,application/vnd.filenet.im-cold,application/vnd.filenet.im-other,image/png", "p8");
		configs.addViewerMappingConfig("filenetViewer", "image/pjpeg,image/jpg,image/jpeg,image/bmp,image/gif,image/tiff,image/x-png,image/png,application/pdf", "cmis");
		//Viewers specific to the Box repositories
		configs.addViewerMappingConfig("boxNoteViewer", "application/x-box-note", "box");
		// Empty content types here, unlike the explicit list given to boxNoteViewer above.
		configs.addViewerMappingConfig("boxViewer", "", "box");
		//Viewers for the Virtual viewer mime types, in the case of Box exclude office documents
		String mt = getNonOfficeVirtualViewerContentTypes();
		// mt is empty when no virtual viewer types were registered at class load, or when all of
		// them are office types. In that case no viewONEVirtualViewer mapping is added, rather
		// than one with an empty content type list.
		if(!mt.isEmpty()){
			configs.addViewerMappingConfig("viewONEVirtualViewer", mt, "box");
		}			
		//Default browser viewer is used for all mime types in p8, cmis, cm and od.
        configs.addViewerMappingConfig("browser", "", "p8", "cmis", "cm", "od");
		return configs.values();
	}
	
	/**
	 * Office MIME types that are left out of the virtual viewer mapping for Box.
	 */
	private static Set<String> officeModuleTypes = Collections.unmodifiableSet(new HashSet<String>( Arrays.asList(new String[] {
	                                    "application/vnd.ms-excel",
	                                    "application/vnd.ms-powerpoint",
	                                    "application/msword",
	                                    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
	                                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
	                                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
	                                    "application/msexcel",
	                                    "application/vnd.ms-outlook",
	                                    "application/mspowerpoint" })));


	/**
	 * Returns a comma-separated string of the MIME types supported by the viewONE virtual viewer excluding
	 * the office mime types
	 */
	private static String getNonOfficeVirtualViewerContentTypes(){
		final StringBuffer mimeTypeStr = new StringBuffer();
		String[] daejaVirtualViewerMimeTypeList = null;
		
		// The key is only present when the facade reported at least one virtual type during static
		// initialization. Otherwise the result is the empty string.
		if((daejaVirtualViewerMimeTypeList = contentTypeMap.get("viewONEVirtualViewer"))!=null){
			String delimiter = "";			
			for (int i = 0; i < daejaVirtualViewerMimeTypeList.length; i++) {
				//Filter the supported mime types.
				if(!officeModuleTypes.contains(daejaVirtualViewerMimeTypeList[i].toLowerCase())){
					mimeTypeStr.append(delimiter).append(daejaVirtualViewerMimeTypeList[i]);
					// The delimiter is set only after the first kept entry, so there is no leading
					// comma. For example, [image/tiff, application/msword, image/png] gives
					// "image/tiff,image/png".
					delimiter = ",";
				}
			}			
		}
		return mimeTypeStr.toString();
	}
	
	/**
	 * Returns a list of supported mime types for all viewers. This queries the plugin definition
	 * documents for a list of mime types and adds them to viewer mime types defined in the "contentTypeMap"
	 * field above.
	 * 
	 * @param request The current request.
	 * @param applicationName The application for the new configuration documents.
	 * @return a list of <code>ViewerContentTypeConfig<code> objects containing the viewers for each mime type.
	 */
	public static List<ViewerContentTypeConfig> getDefaultViewerContentTypes(HttpServletRequest request, String applicationName) {
		Map<String, StringBuffer> mimeToViewersMap = new HashMap<String, StringBuffer>();
		
		//Iterate the viewer definitions...
		Iterator<String> i = contentTypeMap.keySet().iterator();
		while(i.hasNext()) {
			String viewer = i.next();
			// HashMap iteration order is unspecified, so the order of predefined viewers within
			// each comma list is not fixed. Plugin viewers are always appended after all
			// predefined ones.
			addMimeToViewerMappings(mimeToViewersMap, viewer, contentTypeMap.get(viewer));
		}
		
		//Add the plugin viewers...
		Plugin[] plugins = null;
		// A failure to load plugins is logged and the result is built from predefined viewers
		// only. getSession() creates a session if none exists.
		try {
			plugins = PluginUtil.getPlugins(request);
		} catch (Exception e) {
			Logger.logError(ViewerUtil.class, "getDefaultViewerContentTypes", request.getSession(), e);
		}
		if(plugins != null) {
			for( int pluginIndex = 0; pluginIndex<plugins.length; pluginIndex++ ) {
				Plugin plugin = plugins[pluginIndex];
				PluginViewerDef[] pluginViewers = plugin.getViewers();
				// getViewers() must return an array; an empty one adds nothing.
				for( int viewerIndex = 0; viewerIndex<pluginViewers.length; viewerIndex++ ){
					PluginViewerDef pluginViewer = pluginViewers[viewerIndex];
					String viewer = pluginViewer.getId();
					// A null supported type list is skipped in addMimeToViewerMappings.
					addMimeToViewerMappings(mimeToViewersMap, viewer, pluginViewer.getSupportedContentTypes());
				}
			}
		}
		
		//Build up a list of ViewerContentTypeConfig objects for each mapping in mimeToViewersMap
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		List<ViewerContentTypeConfig> list = new ArrayList<ViewerContentTypeConfig>();
		i = mimeToViewersMap.keySet().iterator();		
		while(i.hasNext()) {
			String mimeType = i.next();
			String viewers = mimeToViewersMap.get(mimeType).toString();
			// One config per distinct MIME type, whose viewers value is the accumulated comma
			// list.
			ViewerContentTypeConfig viewerContentType = new ViewerContentTypeConfig(configInterface.getDefaultConfiguration(), applicationName, mimeType);
			viewerContentType.setViewers(viewers);
			list.add(viewerContentType);
		}
		// Sorted case-insensitively by object id, so the output order does not depend on the
		// HashMap order.
		Collections.sort(list, new Comparator() {
			public int compare(Object object1, Object object2) {
				ViewerContentTypeConfig item1 = (ViewerContentTypeConfig) object1;
				ViewerContentTypeConfig item2 = (ViewerContentTypeConfig) object2;
				return item1.getObjectId().compareToIgnoreCase(item2.getObjectId());
			}			
		});
		return list;
	}

	/**
	 * Adds the viewer to the comma-separated list of viewers for each MIME type in the array of MIME types passed.
	 * 
	 * @param mimeToViewersMap The map containing lists of viewers per MIME type.
	 * @param viewer The viewer to add.
	 * @param mimeTypes An array of MIME types.
	 */
	private static void addMimeToViewerMappings(Map<String, StringBuffer> mimeToViewersMap, String viewer, String[] mimeTypes) {
		if(mimeTypes!=null) {			
			for( int n = 0; n < mimeTypes.length; n++ ) {
				// The first viewer for a type starts the buffer and later ones are appended. For
				// example, adobeReader then ajaxViewer for application/pdf gives
				// "adobeReader,ajaxViewer". Repeats are not removed, so a type listed twice for
				// one viewer names it twice.
				StringBuffer sBuf = mimeToViewersMap.get(mimeTypes[n]);
				if( sBuf == null ) {
					sBuf = new StringBuffer(viewer);
					mimeToViewersMap.put(mimeTypes[n], sBuf);
				} else {
					sBuf.append(",").append(viewer);
				}
			}
		}
	}

	/**
	 * Returns a list of <code>ViewerDefConfig<code> objects containing default viewer definition information for
	 * the predefined viewers and the plugin viewers. Plugin viewer information is read from the plugin documents.
	 * 
	 * @param request The current request.
	 * @param applicationName The application for the new configuration documents.
	 * @return a list of <code>ViewerDefConfig<code> objects containing default viewer definition information.
	 */
	public static List<ViewerDefConfig> getDefaultViewerDefinitions(HttpServletRequest request, String applicationName) {
		List<ViewerDefConfig> list = new ArrayList<ViewerDefConfig>();
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		
		//ajaxViewer
		String id = "ajaxViewer";
		ViewerDefConfig viewerDef = new ViewerDefConfig(configInterface.getDefaultConfiguration(), applicationName, id);
		viewerDef.setViewerName(id);
		viewerDef.setServerTypes("cm,od");
		viewerDef.setLabel(getLabel(id, request));
		// Launch URLs are script expression strings, not literal URLs. Quoted parts are literal
		// text, and names such as servicesUrl, docUrl, mimeType, serverType and privs are
		// variables in that expression.
		viewerDef.setLaunchUrl("servicesUrl+'/viewers/ajaxViewer.jsp?docUrl='+encodeURIComponent(docUrl)+'&contentType='+mimeType+'&serverType='+serverType+privs");
		viewerDef.setViewerClass("ecm.widget.viewer.AjaxViewer");
		list.add(viewerDef);
		
		//appletViewer
		id = "appletViewer";
		viewerDef = new ViewerDefConfig(configInterface.getDefaultConfiguration(), applicationName, id);
		viewerDef.setViewerName(id);
		viewerDef.setServerTypes("cm,od,cmis");
		viewerDef.setLabel(getLabel(id, request));
		viewerDef.setLaunchUrl("servicesUrl+'/viewers/appletViewer.jsp?docUrl='+encodeURIComponent(docUrl)+'&docName='+encodeURIComponent(docName)+'&contentType='+mimeType+'&serverType='+serverType+'&propertiesFile='+servicesUrl+'/applets/ViewerApplet_properties.jsp'+'&servicesUrl='+servicesUrl+privs");
		viewerDef.setViewerClass("ecm.widget.viewer.AppletViewer");
		list.add(viewerDef);
		
		//htmlConversion
		id = "htmlConversion";
		viewerDef = new ViewerDefConfig(configInterface.getDefaultConfiguration(), applicationName, id);
		viewerDef.setViewerName(id);
		viewerDef.setServerTypes(nonBoxRepositories);
		viewerDef.setLabel(getLabel(id, request));
		viewerDef.setLaunchUrl("servicesUrl+'/viewers/convertViewer.jsp?docUrl='+encodeURIComponent(docUrl)+'&contentType='+mimeType+'&targetContentType=text/html&serverType='+serverType+'&servicesUrl='+servicesUrl+privs");
		viewerDef.setViewerClass("ecm.widget.viewer.HTMLDocViewer");
		viewerDef.setIsPreviewViewer(true);
		list.add(viewerDef);
		
		//pdfConversion
		id = "pdfConversion";
		viewerDef = new ViewerDefConfig(configInterface.getDefaultConfiguration(), applicationName, id);
		viewerDef.setViewerName(id);
		viewerDef.setServerTypes(nonBoxRepositories);
		viewerDef.setLabel(getLabel(id, request));
		viewerDef.setLaunchUrl("servicesUrl+'/viewers/convertViewer.jsp?docUrl='+encodeURIComponent(docUrl)+'&contentType='+mimeType+'&targetContentType=application/pdf&serverType='+serverType+'&servicesUrl='+servicesUrl+privs");
		viewerDef.setViewerClass("ecm.widget.viewer.PDFDocViewer");
		viewerDef.setIsPreviewViewer(true);
		list.add(viewerDef);

		//browser
		id = "browser";
		viewerDef = new ViewerDefConfig(configInterface.getDefaultConfiguration(), applicationName, id);
		viewerDef.setViewerName(id);
		viewerDef.setServerTypes(nonBoxRepositories);
		viewerDef.setLabel(getLabel(id, request));
		viewerDef.setLaunchUrl("servicesUrl+'/viewers/getContentViewer.jsp?docUrl='+encodeURIComponent(docUrl)+'&serverType='+serverType");
		viewerDef.setLaunchInSeparateWindow("true");
		viewerDef.setViewerClass("ecm.widget.viewer.BrowserViewer");
		list.add(viewerDef);
		
		//afp2pdf
		id = "afp2pdf";
		viewerDef = new ViewerDefConfig(configInterface.getDefaultConfiguration(), applicationName, id);
		viewerDef.setViewerName(id);
		viewerDef.setServerTypes("od");
		viewerDef.setLabel(getLabel(id, request));
		// '&transform=pdf' is joined to docUrl before encoding, so it travels inside the docUrl
		// parameter rather than as a parameter of getContentViewer.jsp.
		viewerDef.setLaunchUrl("servicesUrl+'/viewers/getContentViewer.jsp?docUrl='+encodeURIComponent(docUrl+'&transform=pdf')+'&serverType='+serverType");
		viewerDef.setViewerClass("ecm.widget.viewer.IframeDocViewer");
		list.add(viewerDef);
		
		//line2pdf
		id = "line2pdf";
		viewerDef = new ViewerDefConfig(configInterface.getDefaultConfiguration(), applicationName, id);
		viewerDef.setViewerName(id);
		viewerDef.setServerTypes("od");
		viewerDef.setLabel(getLabel(id, request));
		viewerDef.setLaunchUrl("servicesUrl+'/viewers/getContentViewer.jsp?docUrl='+encodeURIComponent(docUrl+'&transform=pdf')+'&serverType='+serverType");
		viewerDef.setViewerClass("ecm.widget.viewer.IframeDocViewer");
		list.add(viewerDef);
		
		//lineDataApplet
		id = "lineDataApplet";
		viewerDef = new ViewerDefConfig(configInterface.getDefaultConfiguration(), applicationName, id);
		viewerDef.setViewerName(id);
		viewerDef.setServerTypes("od");
		viewerDef.setLabel(getLabel(id, request));
		viewerDef.setLaunchUrl("servicesUrl+'/viewers/getContentViewer.jsp?docUrl='+encodeURIComponent(docUrl+'&transform=applet')+'&serverType='+serverType");
		viewerDef.setViewerClass("ecm.widget.viewer.IframeDocViewer");
		list.add(viewerDef);
		
		//adobeReader
		id = "adobeReader";
		viewerDef = new ViewerDefConfig(configInterface.getDefaultConfiguration(), applicationName, id);
		viewerDef.setViewerName(id);
		viewerDef.setServerTypes(nonBoxRepositories);
		viewerDef.setLabel(getLabel(id, request));
		viewerDef.setLaunchUrl("servicesUrl+'/viewers/adobeReader.jsp?docUrl='+encodeURIComponent(docUrl)+'&contentType='+mimeType+'&serverType='+serverType+'&servicesUrl='+servicesUrl+privs");
		viewerDef.setViewerClass("ecm.widget.viewer.IframeDocViewer");
		viewerDef.setIsPreviewViewer(true);
		list.add(viewerDef);
		
		//filenetViewer
		id = "filenetViewer";
		viewerDef = new ViewerDefConfig(configInterface.getDefaultConfiguration(), applicationName, id);
		viewerDef.setViewerName(id);
		viewerDef.setServerTypes("p8,cmis");
		viewerDef.setLabel(getLabel(id, request));
		// The application name is fixed into the expression as a quoted literal when the
		// definition is built, not taken from a variable at launch.
		viewerDef.setLaunchUrl("servicesUrl+'/viewers/filenetViewer.jsp?docUrl='+encodeURIComponent(docUrl)+'&applicationName='+encodeURIComponent('" + applicationName + "')+'&docName='+encodeURIComponent(docName)+'&contentType='+mimeType+'&serverType='+serverType+'&servicesUrl='+servicesUrl+privs");
		viewerDef.setViewerClass("ecm.widget.viewer.FilenetViewer");
		list.add(viewerDef);
		
		//viewONEVirtualViewer.
		id = "viewONEVirtualViewer";
		viewerDef = new ViewerDefConfig(configInterface.getDefaultConfiguration(), applicationName, id);
		viewerDef.setViewerName(id);
		viewerDef.setServerTypes("p8,cmis,od,cm,box");
		viewerDef.setLabel(getLabel(id, request));
		//Launch url is left empty
		viewerDef.setLaunchUrl("");
		viewerDef.setViewerClass("ecm.widget.virtualViewer.ViewoneHTMLViewer");
		viewerDef.setIsPreviewViewer(true);
		list.add(viewerDef);
		
		//boxViewer
		id = "boxViewer";
		viewerDef = new ViewerDefConfig(configInterface.getDefaultConfiguration(), applicationName, id);
		viewerDef.setViewerName(id);
		viewerDef.setServerTypes("box");
		viewerDef.setLabel(getLabel(id, request));
		viewerDef.setLaunchUrl("'https://app.box.com/embed_widget/files/0/f/0/1/f_'+encodeURIComponent(repositoryDocId)");
		viewerDef.setViewerClass("ecm.widget.viewer.IframeDocViewer");
		viewerDef.setIncludeSecurityToken("false");
		viewerDef.setIsPreviewViewer(true);
		list.add(viewerDef);
		
		//boxNoteViewer
		id = "boxNoteViewer";
		viewerDef = new ViewerDefConfig(configInterface.getDefaultConfiguration(), applicationName, id);
		viewerDef.setViewerName(id);
		viewerDef.setServerTypes("box");
		viewerDef.setLabel(getLabel(id, request));
		viewerDef.setLaunchUrl("'https://app.box.com/notes/'+encodeURIComponent(repositoryDocId)");
		viewerDef.setLaunchInSeparateWindow("true");
		viewerDef.setIncludeSecurityToken("false");
		list.add(viewerDef);	
		
		//noViewerViewer
		id = "noViewerViewer";
		viewerDef = new ViewerDefConfig(configInterface.getDefaultConfiguration(), applicationName, id);
		viewerDef.setViewerName(id);
		viewerDef.setServerTypes(nonBoxRepositories);
		viewerDef.setLabel(getLabel(id, request));
		
		viewerDef.setLaunchUrl("servicesUrl+'/viewers/noViewerViewer.jsp?docUrl='+encodeURIComponent(docUrl)+'&docName='+encodeURIComponent(docName)+'&contentType='+mimeType+'&serverType='+serverType+privs");
		viewerDef.setViewerClass("ecm.widget.viewer.IframeDocViewer");
		list.add(viewerDef);
		
		//Plugin viewers
		Set<Map.Entry<String, PluginViewerDef>> keys = PluginUtil.getPluginViewers(request).entrySet();
		// The definition id and name come from pluginViewer.getId(), not from the map key.
		for( Map.Entry<String, PluginViewerDef> entry : keys ) {
			PluginViewerDef pluginViewer = entry.getValue();
			viewerDef = new ViewerDefConfig(configInterface.getDefaultConfiguration(), applicationName, pluginViewer.getId());
			viewerDef.setViewerName(pluginViewer.getId());
			String[] supportedServerTypes = pluginViewer.getSupportedServerTypes();
			StringBuffer serverTypesBuffer = new StringBuffer();
			//Plugin viewers that don't have supportedServerTypes defined get the default repositories.
			String serverTypes = allRepositories;
			// Supported server types are joined with commas, so {"p8","box"} gives "p8,box". A
			// null or empty array keeps allRepositories.
			if(supportedServerTypes!=null && supportedServerTypes.length>0) {
				for( int n = 0; n<supportedServerTypes.length; n++ ) {
					if( serverTypesBuffer.length() > 0 ) {
						serverTypesBuffer.append(",");
					}
					serverTypesBuffer.append(supportedServerTypes[n]);
				}
				serverTypes = serverTypesBuffer.toString();
			}
			viewerDef.setServerTypes(serverTypes);
			// Plugin labels come from the plugin in the request locale. Predefined labels come
			// from message keys via getLabel.
			viewerDef.setLabel(pluginViewer.getName(request.getLocale()));
			viewerDef.setLaunchUrl(pluginViewer.getLaunchUrlPattern());
			// The boolean is stored as the string "true" or "false", matching the string form used
			// for browser and boxNoteViewer.
			viewerDef.setLaunchInSeparateWindow(pluginViewer.isLaunchInSeparateWindow() ? "true" : "false");
			viewerDef.setViewerClass(pluginViewer.getViewerClass());
			viewerDef.setIsPreviewViewer(pluginViewer.isPreviewViewer());
			list.add(viewerDef);			
		}
		
		//Sort by label (e.g. button text)
		Collections.sort(list, new Comparator() {
			public int compare(Object object1, Object object2) {
				ViewerDefConfig item1 = (ViewerDefConfig) object1;
				ViewerDefConfig item2 = (ViewerDefConfig) object2;
				return item1.getLabel().compareToIgnoreCase(item2.getLabel());
			}			
		});
		return list;
	}

	/**
	 * Returns the label for the viewer.
	 * 
	 * @param id The id of the viewer.
	 * @param request The current request.
	 * @return The label as a String.
	 */
	private static String getLabel(String id, HttpServletRequest request) {
		// For example, id ajaxViewer gives the key "viewer.ajaxViewer.label".
		String messageKey = "viewer." + id + ".label";
		return MessageUtil.getMessage(request, messageKey);
	}

	/**
	 * Gets the Content Navigator relogin URL for viewer launching.
	 * @param request The current request.
	 * @return The relogin URL.
	 */
	public static String getReloginUrl(HttpServletRequest request) {
		String reloginUrl = "../viewerRelogin.jsp";
		
		String debug = request.getParameter("debug");
		// Boolean.valueOf is true only for "true", in any case. For example, debug=TRUE gives
		// "../viewerRelogin.jsp?debug=TRUE&useConsole=false", while debug=1 leaves the URL
		// unchanged.
		if (debug != null && Boolean.valueOf(debug)) {
			reloginUrl += "?debug=" + debug + "&useConsole=false";
		}
		return reloginUrl;
	}

	/**
	 * Gets the repository id from the given doc URL
	 * @param docUrl The doc URL.
	 * @return The repository id.
	 */	
	public static String getRepositoryIdFromDocUrl(String docUrl) {
		String repositoryId = null;
		
		// Looks for the "&repositoryId=" parameter; its value ends at the next & or at the end of the URL
		StringBuilder repoDelimiterBuilder = new StringBuilder();
		repoDelimiterBuilder.append("&");
		repoDelimiterBuilder.append("repositoryId");
		repoDelimiterBuilder.append("=");
		String repoDelimiter = repoDelimiterBuilder.toString();
		
		// The match needs the leading &, so a repositoryId that is the first parameter after ? is
		// not found and null is returned. A null docUrl throws NullPointerException. The first
		// occurrence wins.
		int startIndex = docUrl.indexOf(repoDelimiter);
		if (startIndex >= 0) {
		    // The search starts one past startIndex because startIndex points at the delimiter's
		    // own &.
		    int endIndex = docUrl.indexOf("&", startIndex + 1);
		    if (endIndex >= 0) {
		    	// For example, "...?docId=5&repositoryId=R1&version=2" gives "R1".
		    	// "&repositoryId=&x" gives the empty string. The value is not URL-decoded.
		    	repositoryId = docUrl.substring(startIndex + repoDelimiter.length(), endIndex);
		    }
		    else {
		    	// When no & follows, the value runs to the end of the URL.
		    	repositoryId = docUrl.substring(startIndex + repoDelimiter.length());
		    }
		}
		
		return repositoryId;
	}

	/**
	 * Internal utility class for sharing the logic for adding viewer mapping configs.
	 */
	static class ViewerMappingConfigs {
		private AbstractConfiguration defaultConfiguration;
		private String applicationName;
		private String idPrefix;
		private List<ViewerMappingConfig> values;
		
		/**
		 * Constructs a <code>ViewerMappingConfigs<code> object with the received configuration and application name
		 * @param defaultConfiguration The configuration
		 * @param applicationName The application name
		 */
		ViewerMappingConfigs(AbstractConfiguration defaultConfiguration, String applicationName) {
			this.defaultConfiguration = defaultConfiguration;
			this.applicationName = applicationName;
			this.idPrefix = "default";
			this.values = new ArrayList<ViewerMappingConfig>();
		}
		
		/**
		 * Adds one ViewerMappingConfig object per server type to the configs
		 * @param viewerName The viewer name
		 * @param contentTypes The content types
		 * @param serverTypes The server types
		 */
		void addViewerMappingConfig(String viewerName, String contentTypes, String... serverTypes) {
			// Ids continue from the current list size, so every mapping across all calls gets a
			// distinct id. For example, afp2pdf gets default0, lineDataApplet gets default1, and
			// the text/plain browser call gets default2 to default5. Reordering or inserting calls
			// renumbers every later id.
			int counter = values.size();
			for (int i = 0; i < serverTypes.length; i++) {
				// One mapping per server type, each with the same viewer name and content type
				// string. An empty serverTypes argument adds nothing.
				String id = idPrefix + (counter + i);
				ViewerMappingConfig mapping = new ViewerMappingConfig(defaultConfiguration, applicationName, id);
				mapping.setViewerName(viewerName);
				mapping.setContentTypes(contentTypes);
				mapping.setServerType(serverTypes[i]);
				values.add(mapping);
			}
		}
		
		/**
		 * Get the configs values
		 * @return The configs values
		 */
		List<ViewerMappingConfig> values() {
			// Returns the internal list itself, so callers adding or removing entries change these
			// configs.
			return values;
		}
	}
}
