/*
 * Describes the viewer to the host: a fixed id and name, the server and MIME types it handles, and
 * that it can act as a preview viewer. The launch URL pattern is a client-side expression that
 * calls the plugin service with api=openViewer and passes the docUrl, content type and server
 * type, which are the parameters the service's openViewer action reads.
 */
package com.ibm.ecm.extension.iccViewer;

import com.ibm.ecm.extension.PluginViewerDef;

import java.util.Locale;

public class ICCViewerPluginViewerDef extends PluginViewerDef {

	/**
	 * These are the same two types the service accepts; its lowercase check matches them.
	 */
	private static final String[] SUPPORTED_SERVER_TYPES = { "cm", "p8" };
	private static final String[] SUPPORTED_MIME_TYPES = { "application/csbundled", "application/iccxit",
			"application/icccsn", "application/vnd.ms-outlook", "application/x-filenet-filetype-msg", "message/rfc822",

			"application/icc-acl-atom+xml", "application/icc-activity-atom+xml", "application/icc-activity-trash-atom+xml", "application/icc-attachment-atom+xml", "application/icc-blog-atom+xml",
			"application/icc-board-atom+xml", "application/icc-bookmark-atom+xml", "application/icc-comment-atom+xml", "application/icc-forum-atom+xml", "application/icc-forum-topic-atom+xml",
			"application/icc-link-atom+xml", "application/icc-media-atom+xml", "application/icc-network-atom+xml", "application/icc-profile-atom+xml", "application/icc-recommend-atom+xml",
			"application/icc-reportingChain-atom+xml", "application/icc-status-atom+xml", "application/icc-tag-atom+xml", "application/icc-version-atom+xml", "application/icc-wiki-atom+xml" };

	public String getId() {
		return "iccViewer";
	}

	public String getName(Locale locale) {
		return "ICC Viewer";
	}

	public String getLaunchUrlPattern() {
		// Only docUrl goes through encodeURIComponent; mimeType and serverType are joined as they
		// are, and privs is appended last with no parameter name.
		return "servicesUrl+'/plugin.do?plugin=ICCViewerPlugin&action=ICCViewerService&api=openViewer&docUrl='+encodeURIComponent(docUrl)+'&contentType='+mimeType+'&serverType='+serverType+privs";
	}

	public String[] getSupportedContentTypes() {
		return SUPPORTED_MIME_TYPES;
	}

	public String[] getSupportedServerTypes() {
		return SUPPORTED_SERVER_TYPES;
	}

	public boolean isPreviewViewer() {
		return true;
	}

}
