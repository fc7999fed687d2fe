package com.ibm.ecm.extension.afpViewer;

import com.ibm.ecm.extension.PluginViewerDef;

import java.util.Locale;

/**
 * Provides the implementation of a plugin viewer definition. 
 * this class extends the PluginViewerDef class and overrides
 * the methods and defines the viewer class to use. It also
 * defines the list of supported content types.
 */
public class AFPViewerPluginViewerDef extends PluginViewerDef {
	
	// Defines the server types supported by this viewer; only "od" is supported.
	private static final String[] SUPPORTED_SERVER_TYPES = { "od" };
	
	// The MIME types this viewer is registered for
	private static final String[] SUPPORTED_MIME_TYPES = {
	    "application/afp",  
	    };

	// The Dojo viewer class to use
	private static final String VIEWER_CLASS = "afpViewerPluginDojo.AFPDocViewer";
	
	@Override
	public String getId() {
		return "afpViewer";
	}
	
	@Override
	public String getName(Locale locale) {
		return "AFP Viewer";
	}	

	@Override
	public String getLaunchUrlPattern() {
        // A JavaScript expression evaluated by the client. docUrl is encoded so that its own query
        // arrives intact as the single docUrl parameter, which the service then splits back into
        // POST fields.
        return "servicesUrl+'/jaxrs/plugin?plugin=AFPViewerPlugin&action=AFPViewerService&api=openViewer&docUrl='+encodeURIComponent(docUrl)+'&contentType='+mimeType+'&serverType='+serverType+privs";
	}
	
    @Override
    public String[] getSupportedContentTypes() {
        return SUPPORTED_MIME_TYPES;
    }
	
	@Override
	public String[] getSupportedServerTypes() {
		return SUPPORTED_SERVER_TYPES;
	}
	
	@Override
	public String getViewerClass() {
		return VIEWER_CLASS;
	}
	
}
