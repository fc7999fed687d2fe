/*
 * Wires application lifecycle and document check-in events to the viewer platform service.
 * Start-up loads the Daeja configuration and initializes the handler services, and shutdown
 * releases the platform service. Each check-in is forwarded to the facade's optional
 * documentModified(String) method as a document id built from a configurable prototype. Check-ins
 * that arrive before the viewer parameters are set, or before the service is ready, wait in a
 * synchronized set. serviceLoaded later stores those parameters and replays the waiting documents.
 */
package com.ibm.ecm.util.viewone;

import com.ibm.ecm.event.annotations.CheckedIn;
import com.ibm.ecm.event.annotations.ObservesAsync;
import com.ibm.ecm.event.annotations.Timeout;
import com.ibm.ecm.event.messages.Document;
import com.ibm.ecm.protocol.icn.Handler;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.NonServiceLogger;
import com.ibm.ecm.util.ApplicationStarted;
import com.ibm.ecm.util.ApplicationStopped;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import ji.server.navigator.NavigatorFacade;
import ji.server.navigator.NavigatorFacadeFactory;

public class ViewoneEventHandler {

	/**
	 * the documentModified method name
	 */
	private static final String DOCUMENT_MODIFIED_METHOD = "documentModified"; //$NON-NLS-1$

	/**
	 * the docId prototype configuration key
	 */
	private static final String DOC_ID_PROTOTYPE = "docIdPrototype"; //$NON-NLS-1$
	/**
	 * With repositoryId "R" and objectId "O", this yields "R-O--", because version and element
	 * have no source and become empty strings.
	 */
	private static final String DOC_ID_PROTOTYPE_DEFAULT = "${repositoryId}-${docid}-${version}-${element}"; //$NON-NLS-1$

	/**
	 * the docid parameters support
	 */
	private static final Pattern PARAM_NAME_PATTERN_RE = Pattern.compile("\\$\\{(\\w+)}"); //$NON-NLS-1$
	/**
	 * Rebuilds the literal placeholder so it can be located in the builder.
	 */
	private static final String PARAM_NAME_PATTERN_ST = "${%s}"; //$NON-NLS-1$

	/**
	 * Once true, the cached result, possibly null, is returned without another lookup.
	 */
	private boolean documentModifiedMethodChecked;
	private Method documentModifiedMethod;
	/**
	 * Also serves as the monitor for the parameter check in documentCheckedIn and the replay in
	 * serviceLoaded.
	 */
	private final Set<Document> documentsModified = Collections.synchronizedSet(new HashSet<>());
	/**
	 * Null until serviceLoaded runs; while null, check-ins are queued.
	 */
	private volatile Properties viewoneParameters;


	/**
	 * Configuration is loaded before the handler services are initialized; failures are logged,
	 * not rethrown.
	 */
	public void applicationStarted(@ObservesAsync @ApplicationStarted ServletContext servletContext) {
		final Logger.LoggingContext loggingContext = Logger.getLoggingContext(servletContext);
		try {
			Logger.logEntry(this, "applicationStarted", loggingContext); //$NON-NLS-1$

			// load the Daeja configuration properties
			DaejaConfigFileUtil.loadProperties(servletContext);
			
			// initialize the services
			Handler.initialize(servletContext);
			
			Logger.logExit(this, "applicationStarted", loggingContext); //$NON-NLS-1$
		} catch (Exception e) {
			Logger.logError(this, "applicationStarted", loggingContext, e); //$NON-NLS-1$
		}
	}

	public void applicationStopped(@ObservesAsync @ApplicationStopped ServletContext servletContext) {
		final Logger.LoggingContext loggingContext = Logger.getLoggingContext(servletContext);
		try {
			Logger.logEntry(this, "applicationStopped", loggingContext); //$NON-NLS-1$
			
			ViewoneUtil.releasePlatformService(servletContext);

			Logger.logExit(this, "applicationStopped", loggingContext); //$NON-NLS-1$
		} catch (Exception e) {
			Logger.logError(this, "applicationStopped", loggingContext, e); //$NON-NLS-1$
		}
	}

	/**
	 * Returns true once the facade call was attempted, even if it threw; returns false when queued
	 * or unsupported. serviceLoaded's removeIf depends on this.
	 */
	public boolean documentCheckedIn(@ObservesAsync @CheckedIn Document message) {
		// look for the documentModified method
		final Method documentModified = documentModifiedMethod();
		if (documentModified == null) {
			// there's no documentModifiedMethod; nothing to do
			return false;
		}

		final NavigatorFacade service = NavigatorFacadeFactory.getPlatformService();
		final Properties parameters;
		// Testing and queuing under the lock means a concurrent serviceLoaded cannot finish its
		// replay between the null check and the add.
		synchronized (documentsModified) {
			parameters = viewoneParameters;
			if (parameters == null || !service.isReady()) {
				// queue the document
				NonServiceLogger.logDebug(this, "documentCheckedIn", "queue document modified: " + message); //$NON-NLS-1$ //$NON-NLS-2$
				documentsModified.add(message);
				return false;
			}
		}

		try {
			// call the documentModified method with the docid
			NonServiceLogger.logDebug(this, "documentCheckedIn", "call document modified: " + message); //$NON-NLS-1$ //$NON-NLS-2$
			documentModified.invoke(service, docIdValue(parameters.getProperty(DOC_ID_PROTOTYPE, DOC_ID_PROTOTYPE_DEFAULT), message));
		} catch (Exception e) {
			NonServiceLogger.logError(this, "documentCheckedIn", e); //$NON-NLS-1$
		}
		// process documents still queued from when the service was not ready
		if (!Thread.holdsLock(documentsModified) && !documentsModified.isEmpty()) {
			serviceLoaded(parameters);
		}
		return true;
	}

	private Method documentModifiedMethod() {
		if (!documentModifiedMethodChecked) {
			try {
				documentModifiedMethod = NavigatorFacade.class.getMethod(DOCUMENT_MODIFIED_METHOD, String.class);
				NonServiceLogger.logInfo(this, "documentModifiedMethod", "got the " + DOCUMENT_MODIFIED_METHOD + " method"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Exception e) {
				// documentModified method isn't in the NavigatorFacade
				NonServiceLogger.logInfo(this, "documentModifiedMethod", "failed to get the " + DOCUMENT_MODIFIED_METHOD + " method: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			documentModifiedMethodChecked = true;
		}
		return documentModifiedMethod;
	}

	/**
	 * Each placeholder is turned into "%s" and its value appended in the same order, then
	 * everything is filled in by String.format; unknown names become empty strings.
	 */
	private String docIdValue(String docIdPrototype, Document document) {
		final StringBuilder docIdPattern = new StringBuilder(docIdPrototype);
		final List<String> values = new ArrayList<>();
		final Matcher matcher = PARAM_NAME_PATTERN_RE.matcher(docIdPrototype);
		while (matcher.find()) {
			final String name = matcher.group(1);
			final String namePattern = String.format(PARAM_NAME_PATTERN_ST, name);

			// Earlier occurrences were already replaced, so the first remaining one corresponds to
			// the current match.
			final int index = docIdPattern.indexOf(namePattern);
			docIdPattern.replace(index, index + namePattern.length(), "%s"); //$NON-NLS-1$

			String value = null;
			if (name.equals("repositoryId")) { //$NON-NLS-1$
				value = document.repositoryId();
			} else if (name.equals("docid")) { //$NON-NLS-1$
				value = document.objectId();
			}
			values.add(value != null ? value : ""); //$NON-NLS-1$
		}
		final String docId = String.format(docIdPattern.toString(), values.toArray());
		NonServiceLogger.logDebug(this, "docIdValue", "docId: " + docId); //$NON-NLS-1$ //$NON-NLS-2$
		return docId;
	}

	/**
	 * Parameters are stored before the replay so that replayed check-ins see them.
	 */
	public void serviceLoaded(@ObservesAsync @ServiceLoaded @Timeout(15) Properties message) {
		viewoneParameters = message;
		
		// documentModified any document that was checked in before the service has loaded
		NonServiceLogger.logInfo(this, "serviceLoaded", "process queued documents modified"); //$NON-NLS-1$ //$NON-NLS-2$
		synchronized(documentsModified) {
			// filter the documentsModified so that if the document is sent successfully it is removed
			documentsModified.removeIf(this::documentCheckedIn);
		}
	}
}
