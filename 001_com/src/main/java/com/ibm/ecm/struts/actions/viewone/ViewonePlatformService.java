/*
 * Runs a viewer platform request by handing it to a NavigatorFacade obtained from
 * ViewonePlatformUtil, after attaching plugin callbacks to the request. A placeholder plugin,
 * built once at class load, backs those callbacks with a fixed id, script, module and stylesheet.
 * If the facade is missing or reports a startup error, a localized error is sent instead, and in
 * the startup case the facade is released. When forDownload is true, the response is wrapped so
 * inline content-disposition headers become attachments, and the response is flushed after
 * processing.
 */
package com.ibm.ecm.struts.actions.viewone;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.PluginViewerDef;
import com.ibm.ecm.jaxrs.ResponseWrapper;
import com.ibm.ecm.jaxrs.upload.DefaultHttpServletRequestWrapper;
import com.ibm.ecm.mediator.ViewoneServiceMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.viewone.ViewonePlatformUtil;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import ji.server.navigator.NavigatorFacade;
import ji.server.navigator.NavigatorFacadeUtil;

public class ViewonePlatformService extends BaseService {
	/**
	 * Created once in the static block below and shared by the callbacks of every request.
	 */
	private static Plugin plugin;

	private static class DummyPlugin extends Plugin {
		public static final String ID = "ViewONEPlugin";

		private String version = "1.0.0";

		public DummyPlugin() throws Exception {
			super();
		}

		public String getId() {
			return ID;
		}

		/**
		 * The display name comes from NavigatorFacadeUtil for the given locale rather than from a
		 * constant.
		 */
		public String getName(Locale locale) {
			return NavigatorFacadeUtil
					.getPluginName(locale);
		}

		public String getScript() {
			return "ViewonePlugin.js";
		}

		public String getConfigurationDijitClass() {
			return "viewonePluginDojo.ConfigurationPane";
		}

		public PluginService[] getServices() {
			PluginService[] services = {};
			return services;
		}

		public String getVersion() {
			return version;
		}

		@Override
		public String getDojoModule() {
			return "viewonePluginDojo";
		}

		@Override
		public String getCSSFileName() {
			return "daeja.css";
		}

		@Override
		public PluginViewerDef[] getViewers() {
			PluginViewerDef[] viewers = {};
			return viewers;
		}
	}

	static {
		try {
			plugin = new DummyPlugin();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	public void execute(HttpServletRequest request,
			HttpServletResponse response, ViewoneServiceMediator mediator)
			throws Exception {
		final String methodName = "execute";

		// Unwrap a DefaultHttpServletRequestWrapper so the callbacks are put
		// on the underlying request.
		if (request instanceof DefaultHttpServletRequestWrapper) {
			Logger.logDebug(this, methodName, request,
					"Unwrapping DefaultHttpServletRequestWrapper");
			request = (HttpServletRequest) ((DefaultHttpServletRequestWrapper) request)
					.getRequest();
		} else {
			Logger.logDebug(this, methodName, request,
					"Request is not being unwrapped.");
		}

		// The facade may come back null, which is checked next.
		NavigatorFacade serviceObject = ViewonePlatformUtil.getService(request,
				response, true);
		if (null == serviceObject) {
			sendError("ViewONEPlatform service not available", response,
					request.getLocale());
		} else if (serviceObject.isStartupError("", "")) {
			Locale loc = getLocale(request);
			String language = loc.getLanguage();
			String errorMessage = serviceObject.getStartupError(language,
					"ViewOnePlatform");
			Logger.logDebug(this, methodName, request,
					"ViewOnePlatform service startup error sent to client.");

			try {
				sendError(errorMessage, response, loc);
			} finally {
				// Because this runs in finally, the platform service is released even if sending
				// the error throws.
				serviceObject.releasePlatformService(request.getSession()
						.getServletContext());
				serviceObject = null;
			}
		} else {
			// Make the plugin callbacks available on the request
			PluginServiceCallbacks callbacks = new PluginServiceCallbacks(
					request, plugin);
			// Stored on the request, which may have been unwrapped above, under the key
			// ViewOnePluginCallbacks.
			request.setAttribute("ViewOnePluginCallbacks", callbacks);

			Logger.logDebug(this, methodName, request,
					"Calling processPost with request: "
							+ request.getClass().getName()
							+ ", and response: "
							+ response.getClass().getName());

			/* Force file downloads to show a "save" dialog. */
			Object out = response;
			String forDownload = request.getParameter("forDownload");
			// Boolean.valueOf accepts true in any case. Any other value, such as 1 or yes, leaves
			// the response unwrapped.
			if (forDownload != null && Boolean.valueOf(forDownload).booleanValue())
				out = new DownloadResponseWrapper(response);

			// The request handed to the facade is the one returned by
			// callbacks.getOriginalRequest. The response is either the download wrapper or the
			// plain response.
			serviceObject.processPost(callbacks.getOriginalRequest(request),
					(HttpServletResponse) out);

			// This checks the response received by execute, not the download wrapper, so the flush
			// always targets that response.
			if (response instanceof ResponseWrapper) {
				// Flush the buffered output so everything appears on the
				// client.
				Logger.logDebug(this, methodName, request,
						"Found ResponseWrapper, calling rw.softCommit()");
				ResponseWrapper rw = (ResponseWrapper) response;
				rw.softCommit();
			} else {
				Logger.logDebug(
						this,
						methodName,
						request,
						"Found regular response, checking to see if it has been committed.");
				// Only flush if the response has not been committed yet
				if (!response.isCommitted()) {
					Logger.logDebug(this, methodName, request,
							"Calling response.flushBuffer()");
					response.flushBuffer();
				}
			}

		}
	}

	public String getId() {
		return ID;
	}

	protected void sendError(String message, HttpServletResponse response,
			Locale loc) throws Exception {
		ViewonePlatformUtil.sendError(message, response, loc);

	}

	/**
	 * The key under which ViewoneAction registers this service and keeps it as its default.
	 */
	public static final String ID = "ViewONEPlatform";

	/*
	 * A ResponseWrapper that turns the download requests into non-inlined
	 * downloads, so that the client will force a save dialog to the user.
	 */
	private static class DownloadResponseWrapper extends
			HttpServletResponseWrapper {

		/* (non-Javadoc)
		 * @see javax.servlet.http.HttpServletResponseWrapper#HttpServletResponseWrapper(javax.servlet.http.HttpServletResponse)
		 */
		public DownloadResponseWrapper(HttpServletResponse response) {
			super(response);
		}

		/* (non-Javadoc)
		 * @see javax.servlet.http.HttpServletResponseWrapper#addHeader(java.lang.String, java.lang.String)
		 */
		public void addHeader(String name, String value) {
			// Header names match case-insensitively, so Content-Disposition is rewritten as well.
			if (name.equalsIgnoreCase("content-disposition"))
				value = forceToAttachment(value);
			super.addHeader(name, value);
		}

		/* (non-Javadoc)
		 * @see javax.servlet.http.HttpServletResponseWrapper#setHeader(java.lang.String, java.lang.String)
		 */
		public void setHeader(String name, String value) {
			if (name.equalsIgnoreCase("content-disposition"))
				value = forceToAttachment(value);
			super.setHeader(name, value);
		}

		/*
		 * Forces an inline content-disposition value to "attachment",
		 * which will prompt a file save in the browser
		 */
		private String forceToAttachment(String value) {
			// Only the leading token is replaced: inline; filename=a.pdf becomes attachment;
			// filename=a.pdf. A value that starts with attachment, or with another casing such as
			// Inline, passes through unchanged.
			if (value.startsWith("inline")) {
				value = "attachment" + value.substring("inline".length());
			}
			return value;
		}

	}
}
