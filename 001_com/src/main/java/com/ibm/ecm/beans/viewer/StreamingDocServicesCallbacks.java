package com.ibm.ecm.beans.viewer;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.mm.viewer.CMBDocument;
import com.ibm.mm.viewer.CMBDocumentEngineException;
import com.ibm.mm.viewer.CMBStreamingDocServicesCallbacks;

import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * StreamingDocServicesCallbacks is the callback class for the viewer engine
 * when streaming data over HTTP. All content requests from and responses to the
 * viewer engine go through a single instance of this object, which is
 * associated with the current DocServicesSessionBean instance.
 * 
 * 
 */
public class StreamingDocServicesCallbacks extends CMBStreamingDocServicesCallbacks
		implements Serializable {
	private static final long serialVersionUID = 1;
	/**
	 * Every callback reads document state and the logging context through this bean, so it must be
	 * set before the engine calls back.
	 */
	DocServicesSessionBean sessionBean;

	/**
	 * Constructor for StreamingDocServicesCallbacks
	 * 
	 * @param sessionBean
	 */
	public StreamingDocServicesCallbacks(DocServicesSessionBean sessionBean) {
		super();
		this.sessionBean = sessionBean;
	}

	/**
	 * Gets an annotation for a document part (e.g. page, sheet) and returns an
	 * input stream for it.This callback is invoked if you have a viewer which
	 * supports displaying viewer engine annotations, and you enable the viewer
	 * engine to display annotations.
	 */
	public InputStream getAnnotation(CMBDocument cmbdocument, int i) {
		// We will let the client side viewer's call back handle this.
		return null;
	}

	/**
	 * Gets a form for a document part (e.g. page, sheet) and returns an input
	 * stream for it. This callback is invoked if you have a viewer which
	 * supports displaying viewer engine forms, and you enable viewer engine
	 * forms.
	 */
	public InputStream getForm(CMBDocument cmbdocument, String s) {
		Logger.logInfo(this, "getForm", sessionBean.loggingContext,
				"Not supported, returning null");
		return null;
	}

	/**
	 * Gets all of the resources (e.g. annotations, forms) from a document part
	 * ((e.g. page, sheet) and returns an input stream for it. This callback is
	 * invoked if you have a viewer which supports displaying viewer engine
	 * resources, and you enable viewer engine resources.
	 */
	public InputStream getResources(CMBDocument cmbdocument) {
		// We will let the client side viewer's call back handle this.
		return null;
	}

	/**
	 * Writes a trace message from the viewer engine to the debug log. Errors
	 * while logging are ignored.
	 */
	public void trace(String s) {
		try {
			// Exceptions from logging are swallowed so that a trace call never fails the engine's
			// work.
			Logger.logDebug(this, "trace", sessionBean.loggingContext, s);
		} catch (Exception e) {
		}
	}

	/**
	 * Checks whether trace in the viewer engine is enabled or disabled. This
	 * callback is invoked when determining whether to enable (set it to true)
	 * or disable (set it to false) translator messages. .
	 */
	public boolean traceEnabled() {
		// This always returns true, so the engine sends all of its trace output to trace(), where
		// it becomes debug logging.
		return true;
	}

	/**
	 * Gets the page count for the specified document part (e.g. page, sheet).
	 * The last part uses the last part page count, all other parts the regular
	 * part page count.
	 */
	public int getPartPageCount(CMBDocument cmbdocument, int part) {
		String methodName = "getPartPageCount";
		Logger.logEntry(this, methodName, sessionBean.loggingContext);
		Logger.logInfo(this, methodName, sessionBean.loggingContext,
				"part number " + part);

		DocLoadInfo dLoadInfo = sessionBean.getDocLoadInfo(cmbdocument);
		int retVal = -1;
		// Parts are zero-based. With partCount 3, part 2 gets lastPartPageCount, and parts 0 and 1
		// get partPageCount.
		if (part == dLoadInfo.getPartCount() - 1)
			retVal = dLoadInfo.getLastPartPageCount();
		else
			retVal = dLoadInfo.getPartPageCount();

		Logger.logInfo(this, methodName, sessionBean.loggingContext,
				"part page count " + retVal);
		Logger.logExit(this, methodName, sessionBean.loggingContext);
		return retVal;
	}

	/**
	 * Gets a document part (e.g. page, sheet) and returns an input stream for
	 * it.
	 * */
	public InputStream getPart(CMBDocument cmbdocument, int part,
			StringBuffer stringbuffer) {
		String methodName = "getPart";
		Logger.logEntry(this, methodName, sessionBean.loggingContext);

		DocLoadInfo dLoadInfo = sessionBean.getDocLoadInfo(cmbdocument);

		String serverType = dLoadInfo.getServerType();
		URL contextURL = dLoadInfo.getContextURL();
		String docURLString = dLoadInfo.getDocURLString();
		String cookieProperty = dLoadInfo.getCookieProperty();

		URL docUrl = null;

		Logger.logInfo(this, methodName, sessionBean.loggingContext,
				"Part number " + part);

		try {
			// The part index goes into a server-specific query parameter: segment_num for "od",
			// element for "p8", and part_number otherwise. For example, part 2 on "p8" appends
			// "&element=2". Each suffix starts with "&", so docURLString is expected to hold a
			// query already.
			if (serverType != null && serverType.equals("od"))
			{
				Logger.logInfo(this, methodName, sessionBean.loggingContext,
						"Adding transform=native and segment num to Url for OD");
				docUrl = new URL(contextURL, docURLString
						+ "&transform=native&segment_num=" + part);
			}
			else if (serverType != null
					&& serverType.equals("p8")) {
				// part - add element to get page for P8

				docUrl = new URL(contextURL, docURLString + "&element=" + part);
			} else {
				docUrl = new URL(contextURL, docURLString
						+ "&transform=native&part_number=" + part);
			}
		} catch (MalformedURLException mue) {
			// A docURLString that cannot form a URL against contextURL is looked up as a classpath
			// resource. docUrl is null if no such resource exists.
			Logger.logInfo(this, methodName, sessionBean.loggingContext,
					"MalformedURLException -- assuming local resource");
			docUrl = getClass().getResource("/" + docURLString);
		}

		try {
			Logger.logInfo(this, methodName, sessionBean.loggingContext,
					"Attempting to retrieve the part content.");

			DocServicesSessionBean.DocInfo docInfo = new DocServicesSessionBean.DocInfo();
			InputStream instream = null;

			// Local retrieval is tried first when a connection is present. The service is used
			// only if local retrieval yields no stream.
			Object connection = dLoadInfo.getConnectionObject();
			if (connection != null) {
				Object documentObject = dLoadInfo.getDocumentObject();
				String repositoryId = dLoadInfo.getRepositoryId();

				instream = sessionBean.getPartLocally(connection,
						documentObject, repositoryId, part, docInfo);
			}

			// okay, so it wasn't loaded locally, go and get it as an
			// InputStream from
			// the service.

			if (instream == null)
				instream = sessionBean.getContentFromService(docURLString,
						docUrl, cookieProperty, null, docInfo);

			Logger.logInfo(this, methodName, sessionBean.loggingContext,
					"contentLength: " + docInfo.contentLength
							+ " contentType: " + docInfo.contentType
							+ " contentEncoding: "
							+ docInfo.contentEncoding);

			// The engine takes the part's content type from this buffer. docInfo holds it from
			// whichever fetch produced the stream.
			stringbuffer.append(docInfo.contentType);
			Logger.logExit(this, methodName, sessionBean.loggingContext);

			return instream;
		} catch (Exception e) {
			// Any failure from either fetch reaches the engine as a CMBDocumentEngineException,
			// with the original exception kept as the cause.
			throw new CMBDocumentEngineException(e.getMessage(), e);
		}
	}

	/**
	 * No native library is deployed; always returns null.
	 */
	public String deployNativeLibrary(String s) {
		String methodName = "deployNativeLibrary";
		Logger.logEntry(this, methodName, sessionBean.loggingContext);
		Logger.logExit(this, methodName, sessionBean.loggingContext);
		return null;
	}

	/**
	 * Checks printing privileges. This callback is invoked to check for
	 * printing privileges when printing.
	 */
	public boolean getPrintPrivilege(CMBDocument cmbdocument) {
		return true;
	}

	/**
	 * Checks whether the user cancelled the page load process.
	 */
	public boolean isCancelled() {
		// This lets the engine stop loading pages once the session bean reports the request as
		// cancelled.
		return sessionBean.isRequestCancelled();
	}
}
