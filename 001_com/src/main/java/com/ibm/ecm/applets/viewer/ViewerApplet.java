/*
 * Embeds a document viewer in a browser applet. It reads tag parameters and properties files, then
 * builds a viewer with document and annotation services, or reuses one registered under a
 * shared-instance name, and opens a document fetched by URL on a background thread. Document
 * content is fetched from the document URL. Annotations and bookmarks are read from and written to
 * endpoints derived from that URL's query string, whose JSON replies mark failure with an "errors"
 * key, and some server types also send lock and unlock requests. Static tables keyed by the loaded
 * document or annotation set hold privileges, editability and load details, which are read back
 * through static getters. init, destroy, displayDocument, closeDocument and promptBeforeClosing
 * hand their Swing work to the event dispatch thread and return results through fields, while the
 * open thread, the event thread and JavaScript calls share the document, annoSet, locked and
 * docClosed state.
 */
package com.ibm.ecm.applets.viewer;

import com.ibm.ecm.applets.AppletLogger;
import com.ibm.ecm.applets.MessageDialog;
import com.ibm.ecm.applets.SecurityUtil;
import com.ibm.ecm.json.JSONUtils;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.viewer.CMBBookmark;
import com.ibm.mm.viewer.CMBBookmarksEditEvent;
import com.ibm.mm.viewer.CMBBookmarksEditListener;
import com.ibm.mm.viewer.CMBDocument;
import com.ibm.mm.viewer.CMBGenericDocClosedEvent;
import com.ibm.mm.viewer.CMBGenericDocClosedListener;
import com.ibm.mm.viewer.CMBGenericDocOpenedEvent;
import com.ibm.mm.viewer.CMBGenericDocOpenedListener;
import com.ibm.mm.viewer.CMBGenericDocSaveEvent;
import com.ibm.mm.viewer.CMBGenericDocSaveListener;
import com.ibm.mm.viewer.CMBGenericDocSelectedEvent;
import com.ibm.mm.viewer.CMBGenericDocSelectedListener;
import com.ibm.mm.viewer.CMBGenericDocStateChangedEvent;
import com.ibm.mm.viewer.CMBGenericDocStateChangedListener;
import com.ibm.mm.viewer.CMBGenericDocViewer;
import com.ibm.mm.viewer.CMBStreamingDocServices;
import com.ibm.mm.viewer.annotation.CMBAnnotationServices;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.swing.FocusManager;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import netscape.javascript.JSObject;

/**
 * One applet per page tag. When the sharedInstance parameter names an existing entry in
 * sharedInstances, several applets in the same JVM drive one viewer and move it between their
 * content panes on activate.
 */
@SuppressWarnings("serial")
public class ViewerApplet extends JApplet {
	/**
	 * Key whose presence in a JSON reply from lock, unlock, bookmark or annotation requests is
	 * treated as a failure and shown in an error dialog.
	 */
	private static final String ERRORS = "errors"; //$NON-NLS-1$
	
	private static final String GLOBALS_ID = "globals_id";
	/**
	 * Applet tag parameter names read with getParameter; a parameter missing from the tag comes
	 * back as null, which the code treats as not supplied.
	 */
	private static final String APPLET_PARAM_SHARED_INSTANCE = "sharedInstance";
	private static final String APPLET_PARAM_PROPERTIES_FILE = "propertiesFile";
	private static final String APPLET_PARAM_DOC_URL = "docUrl";
	private static final String APPLET_PARAM_DOC_NAME = "docName";
	private static final String APPLET_PARAM_CONTENT_TYPE = "contentType";
	private static final String APPLET_PARAM_SERVER_TYPE = "serverType";
	private static final String APPLET_PARAM_PRINT_DOC = "printDoc";
	private static final String APPLET_PARAM_EXPORT_DOC = "exportDoc";
	private static final String APPLET_PARAM_VIEW_ANNOTATIONS = "viewAnnotations";
	private static final String APPLET_PARAM_EDIT_ANNOTATIONS = "editAnnotations";
	private static final String APPLET_PARAM_EDIT_DOC = "editDoc";
	private static final String APPLET_PARAM_EDIT_PROPERTIES = "editProperties";
	private static final String APPLET_PARAM_LANGUAGE = "language";
	private static final String APPLET_PARAM_COUNTRY = "country";
	private static final String APPLET_PARAM_VARIANT = "variant";
	private static final String APPLET_PARAM_LOG_LEVEL = "logLevel";
	private static final String APPLET_PARAM_PROXY = "WCProxy";
	private static final String APPLET_PARAM_PAGE_NUMBER = "pageNumber";
	private static final String APPLET_PARAM_PLATFORM = "platform";
	/**
	 * Name of the JavaScript function called by sendJsCallback; with no value, no callback is
	 * fired.
	 */
	private static final String APPLET_PARAM_EVENT_CALLACK = "jsCallback";
	/**
	 * Comma-separated list of event names that may reach the callback. Tokens are kept exactly as
	 * split, so "a, b" registers "a" and " b" with a leading space.
	 */
	private static final String APPLET_PARAM_EVENT_CALLBACK_EVENTS = "jsCallbackEvents";

	/**
	 * First argument handed to the JavaScript callback after bookmarks are saved, followed by the
	 * bookmark count.
	 */
	private static final String END_EDITING_BOOKMARKS_EVENT = "endEditingBookmarks";

	/**
	 * Static, so shared by every applet in the JVM. Zero means UIManager fonts have not been
	 * rescaled yet; after scaling it holds the size of the last font rescaled, and a non-zero
	 * value stops later applets from scaling the already scaled fonts again.
	 */
	private static int adjustedFontSize = 0;
	/**
	 * The JRE version check in swingInit runs only when this is true.
	 */
	private boolean checkJreVersion = false;
	/**
	 * Loaded once per class from ViewerApplet_properties.jsp and used as the fallback table for
	 * every properties file named by a tag.
	 */
	private static Properties defaultProperties;

	// Maps URLs to the Properties objects that are loaded from them
	private static Map<String, Properties> propertiesMap = new HashMap<String, Properties>();

	/**
	 * True when swingInit found a viewer already registered under this applet's sharedInstance
	 * name; activate only re-attaches the viewer in that case.
	 */
	private boolean usingSharedInstance;
	/**
	 * Keyed by the sharedInstance parameter value, holding the InstanceInfo whose viewer and
	 * document tables the applets using that name share.
	 */
	private static Hashtable sharedInstances = new Hashtable();

	/**
	 * Raised by DocSaveListener just while an annotation set is written to bytes for upload, and
	 * lowered after the write or when the save fails.
	 */
	static boolean savingToServer = false;

	/**
	 * Started by init and stopped by swingDestroy; closeDocument hands its Swing work to this
	 * listener instead of SwingUtilities while inJSCall is set.
	 */
	private JSListener jsListener = null;
	private Thread jsListenerThread = null;
	private String jsCallback = null;
	private Set<String> jsCallbackEvents = null;

	/**
	 * Bundles a viewer with its services, properties and per-document lookup tables. Applets
	 * sharing an instance name hold the same object, so documents opened by one appear in the
	 * tables of the others.
	 */
	static class InstanceInfo {
		CMBGenericDocViewer gdv;
		CMBStreamingDocServices docServices;
		DocServicesCallbacks docServicesCallbacks;
		CMBAnnotationServices annoServices;
		AnnotationServicesCallbacks annoServicesCallbacks;
		JSONAnnotationEngine annotationEngine;
		Properties appletProperties;
		/**
		 * Maps a CMBDocument to the URL it was loaded from, with the server-type suffix and
		 * resolved against the code base. Used to spot an already loaded URL and as the base for
		 * lock, unlock, bookmark and annotation endpoints.
		 */
		Hashtable docToURL = new Hashtable();
		Hashtable docToDocName = new Hashtable();
		Hashtable docToServerType = new Hashtable();
		CMBGenericDocSaveListener docSaveListener;

		/**
		 * Walks the viewer's parent chain up to the first enclosing ViewerApplet. For a shared
		 * viewer it returns whichever applet currently holds it, and null when the viewer is not
		 * inside any applet.
		 */
		public ViewerApplet getViewerApplet() {
			Component c = gdv.getParent();
			while (c != null && !(c instanceof ViewerApplet)) {
				c = c.getParent();
			}
			return (ViewerApplet) c;
		}
	}

	/**
	 * Starts with print, export and annotation viewing allowed and all editing denied. swingInit
	 * overrides each flag from tag parameters, and the object is stored in docPrivilegesMap under
	 * both the document and its annotation set.
	 */
	private class DocPrivileges {
		boolean printDocPriv = true;
		boolean exportDocPriv = true;
		boolean viewAnnotationsPriv = true;
		boolean editAnnotationsPriv = false;
		boolean editDocPriv = false;
		boolean editPropertiesPriv = false;

		@Override
		public String toString() {
			return "printDoc: " + printDocPriv + " exportDoc: "
					+ exportDocPriv + " viewAnnotations: "
					+ viewAnnotationsPriv + " editAnnotations: "
					+ editAnnotationsPriv + " editDoc: " + editDocPriv
					+ " editProperties: " + editPropertiesPriv;
		}
	}

	/**
	 * Where to place a document once shown: either the page number alone, from the pageNumber
	 * parameter, or the page, scale and scroll rectangle captured by refreshDocument before
	 * reopening.
	 */
	private class InitialView {
		int pageNo;
		boolean setScale;
		double scale;
		boolean setViewRect;
		java.awt.Rectangle viewRect;

		/**
		 * Marks scale and rectangle as set, so both are restored after the document is shown.
		 */
		public InitialView(int pageNo, double scale,
				java.awt.Rectangle viewRect) {
			this.pageNo = pageNo;
			this.setScale = true;
			this.scale = scale;
			this.setViewRect = true;
			this.viewRect = viewRect;
		}

		/**
		 * Leaves scale and rectangle unset; OpenDocumentThread then only moves to the page.
		 */
		public InitialView(int pageNo) {
			this.pageNo = pageNo;
			this.setScale = false;
			this.setViewRect = false;
		}
	}

	/**
	 * Carries the HTTP status of a non-200 document response up to the open thread's catch. That
	 * catch shows a session-expired message for 408, and the status and message text for any other
	 * status.
	 */
	@SuppressWarnings("serial")
	private class HttpException extends Exception {
		int statusCode;

		HttpException(int statusCode, String message) {
			super(message);
			this.statusCode = statusCode;
		}

		public int getStatusCode() {
			return statusCode;
		}

	}

	/**
	 * Resolves the file against the code base and caches the resulting Properties by absolute URL
	 * in the static propertiesMap. Later applets naming the same file get the same object,
	 * including any change made to it afterwards. A load failure propagates to swingInit, which
	 * logs it and stops setting up the viewer.
	 */
	private Properties loadProperties(String configPropertiesFile,
			Properties defaultProperties, Properties appletProperties)
			throws MalformedURLException, IOException {
		String methodName = "loadProperties";
		AppletLogger.logEntry(this, methodName);
		
		// An absolute file URL replaces the code base; a relative name resolves against the
		// directory the applet was loaded from.
		URL configURL = new URL(getCodeBase(), configPropertiesFile);
		Properties properties = propertiesMap.get(configURL.toString());
		if (properties == null) {
			AppletLogger.logInfo(this, methodName, "Loading properties from: " + configURL.toString());
			
			URLConnection configURLConn = configURL.openConnection();
			InputStream configInputStream = configURLConn.getInputStream();

			AppletLogger.logDebug(this, methodName, "Got InputStream from configURLConn");
			if (defaultProperties != null) {
				// Chaining to the defaults makes lookups fall back to them for keys the file
				// lacks, without copying those keys into this table.
				properties = new Properties(defaultProperties);
			} else {
				properties = new Properties();
			}

			try {
				// The finally block closes the stream even when load throws; the exception still
				// reaches the caller and nothing is cached.
				properties.load(configInputStream);
			} finally {
				configInputStream.close();
			}

			// Substitute any localized strings
			if (defaultProperties != null) {
				// Only override files are substituted here; the default file, loaded with null
				// defaults, is substituted by swingInit. Properties.keys lists only this table's
				// own entries, so the defaults are not touched.
				substituteMessages(properties);
			}

			// Cached after substitution, so a cache hit returns already localized values.
			propertiesMap.put(configURL.toString(), properties);
		} else {
			AppletLogger.logDebug(this, methodName, "Loading previously cached properties for: " + configURL.toString());
		}

		AppletLogger.logExit(this, methodName);
		
		return properties;
	}

	/**
	 * One listener per applet, registered in swingInit and removed in swingDestroy. Document
	 * events refresh the status bar, and bookmark edit events wrap the viewer's edit session with
	 * a lock, a fresh server copy and a save.
	 */
	private class GdvEventListener implements
			CMBGenericDocStateChangedListener, CMBGenericDocOpenedListener,
			CMBGenericDocClosedListener, CMBGenericDocSelectedListener,
			CMBBookmarksEditListener {

		public void genericDocStateChanged(CMBGenericDocStateChangedEvent evt) {
			updateStatusArea();
		}

		public void genericDocOpened(CMBGenericDocOpenedEvent evt) {
			updateStatusArea();
		}

		public void genericDocClosed(CMBGenericDocClosedEvent evt) {
			updateStatusArea();
		}

		public void genericDocSelected(CMBGenericDocSelectedEvent evt) {
			updateStatusArea();
		}

		/**
		 * Shows zeros when nothing is selected. The current page and scale come from the viewer,
		 * and the page count stays zero until the viewer has determined it.
		 */
		private void updateStatusArea() {
			if (info == null || info.gdv == null
					|| info.gdv.getSelectedDocument() == null) {
				statusBar.setPageCount(0);
				statusBar.setCurrentPage(0);
				statusBar.setScale(0.0);
			} else {
				statusBar.setCurrentPage(info.gdv.getCurrentPageNumber());
				if (info.gdv.isPageCountDetermined()) {
					statusBar.setPageCount(info.gdv.getPageCount());
				} else {
					statusBar.setPageCount(0);
				}

				statusBar.setScale(info.gdv.getScale());
			}
		}

		public void beginEditing(CMBBookmarksEditEvent editEvent) {
			// lock if necessary
			if (locked == false) {
				// lockDocument sets locked only on success, so checking it again after the call
				// detects a failed lock and cancels the edit through setEventFailed.
				lockDocument();
				if (locked == false) {
					editEvent.setEventFailed(true);
					return;
				}
			}

			// retrieveBookmarks returns null for server types other than "cm", on error replies
			// and on exceptions, so editing fails in those cases. Otherwise the server copy
			// replaces the viewer's bookmarks before editing starts.
			CMBBookmark[] bookmarks = retrieveBookmarks();
			if (bookmarks == null) {
				editEvent.setEventFailed(true);
				return;
			}
			
			info.gdv.setBookmarks(bookmarks);
		}

		/**
		 * Saves the edited list. Only a successful save fires the JavaScript callback; a failed or
		 * abandoned save marks the event failed.
		 */
		public void endEditing(CMBBookmarksEditEvent editEvent) {
			CMBBookmark[] cmBookmarks = editEvent.getNewBookmarks();
			boolean saved = saveBookmarks(cmBookmarks);

			if (saved) {
				sendJsCallback(new Object[] { END_EDITING_BOOKMARKS_EVENT,
						new Integer(cmBookmarks != null ? cmBookmarks.length : 0)
						});
			} else
				editEvent.setEventFailed(true);
		}
	}
	
	/**
	 * args[0] must be the event name, and the full args array, name included, is passed to the
	 * configured function. With jsCallbackEvents "endEditingBookmarks" and three saved bookmarks,
	 * the page receives a call with "endEditingBookmarks" and 3. With no callback name, no list or
	 * an unlisted event, nothing is called.
	 */
	private void sendJsCallback(Object[] args) {
		String methodName = "sendJsCallback";
		AppletLogger.logEntry(this, methodName);
		if (args.length >= 1 && args[0] instanceof String) {
			String callbackEvent = (String)args[0];
			if (jsCallback != null && jsCallbackEvents != null
					&& jsCallbackEvents.contains(callbackEvent)) {
				AppletLogger.logDebug(this, methodName, "Firing JavaScript callback event " + callbackEvent);
				JSObject window = JSObject.getWindow(this);
				if (window != null) {
					window.call(jsCallback, args);
				}							
			} else {
				AppletLogger.logDebug(this, methodName, "The event " + callbackEvent + " is not in the callback events list.  Skipping.");
			}			
		} else {
			AppletLogger.logDebug(this, methodName, "An event name was not found.");
		}
		AppletLogger.logExit(this, methodName);
	}

	// Maps CMBDocument or CMBAnnotationSet objects to a DocPrivileges object
	private static Hashtable docPrivilegesMap = new Hashtable();

	/**
	 * The privilege getters read docPrivilegesMap. A document stored without privileges, for
	 * example one opened through displayDocument(docUrl), gets print and export allowed here, and
	 * the edit getters below answer false for it.
	 */
	static boolean getPrintDocPrivilege(CMBDocument document) {
		if (!docPrivilegesMap.containsKey(document))
			return true;
		DocPrivileges docPrivileges = (DocPrivileges) docPrivilegesMap
				.get(document);
		return docPrivileges.printDocPriv;
	}

	static boolean getExportDocPrivilege(CMBDocument document) {
		if (!docPrivilegesMap.containsKey(document))
			return true;
		DocPrivileges docPrivileges = (DocPrivileges) docPrivilegesMap
				.get(document);
		return docPrivileges.exportDocPriv;
	}

	/**
	 * Looked up by annotation set rather than by document; OpenDocumentThread stores the same
	 * DocPrivileges under both keys.
	 */
	static boolean getViewAnnotationsPrivilege(CMBAnnotationSet annoSet) {
		if (!docPrivilegesMap.containsKey(annoSet))
			return true;
		DocPrivileges docPrivileges = (DocPrivileges) docPrivilegesMap
				.get(annoSet);
		return docPrivileges.viewAnnotationsPriv;
	}

	/**
	 * Editing is denied for documents that have no privilege entry.
	 */
	static boolean getEditAnnotationsPrivilege(CMBDocument document) {
		if (!docPrivilegesMap.containsKey(document))
			return false;
		DocPrivileges docPrivileges = (DocPrivileges) docPrivilegesMap
				.get(document);
		return docPrivileges.editAnnotationsPriv;
	}

	static boolean getEditDocPrivilege(CMBDocument document) {
		if (!docPrivilegesMap.containsKey(document))
			return false;
		DocPrivileges docPrivileges = (DocPrivileges) docPrivilegesMap
				.get(document);
		return docPrivileges.editDocPriv;
	}

	static boolean getEditPropertiesPrivilege(CMBDocument document) {
		if (!docPrivilegesMap.containsKey(document))
			return false;
		DocPrivileges docPrivileges = (DocPrivileges) docPrivilegesMap
				.get(document);
		return docPrivileges.editPropertiesPriv;
	}

	/**
	 * Maps CMBDocument objects to Booleans specifying whether the document is
	 * editable.
	 */
	private static Hashtable editableDocumentsMap = new Hashtable();

	/**
	 * Returns whether the document is editable.
	 */
	static boolean isDocumentEditable(CMBDocument document) {
		// A document with no entry counts as not editable. OpenDocumentThread records a value for
		// each loaded document, and swingCloseDocument removes it.
		if (editableDocumentsMap.get(document) == null) {
			return false;
		} else {
			return ((Boolean) editableDocumentsMap.get(document))
					.booleanValue();
		}
	}

	/**
	 * Sets whether the document is editable.
	 */
	static void setDocumentEditable(CMBDocument document, boolean editable) {
		editableDocumentsMap.put(document, new Boolean(editable));
	}

	/**
	 * Maps AnnotationSet objects to Booleans specifying whether the annotation
	 * set is editable.
	 */
	private static Hashtable editableAnnotationsMap = new Hashtable();

	/**
	 * Returns whether the annotation set is editable.
	 */
	public static boolean areAnnotationsEditable(CMBAnnotationSet annoSet) {
		// Unlike documents, a non-null set without an entry counts as editable, while a null set
		// does not.
		if (annoSet == null)
			return false;

		if (editableAnnotationsMap.get(annoSet) == null) {
			return true;
		} else {
			return ((Boolean) editableAnnotationsMap.get(annoSet))
					.booleanValue();
		}
	}

	/**
	 * Sets whether the annotation set is editable.
	 */
	public static void setAnnotationsEditable(CMBAnnotationSet annoSet,
			boolean editable) {
		// Null is skipped because Hashtable rejects null keys with a NullPointerException.
		if (annoSet != null)
			editableAnnotationsMap.put(annoSet, new Boolean(editable));
	}

	/**
	 * Static table from CMBDocument to the DocLoadInfo recorded when it was loaded;
	 * swingCloseDocument removes the entry.
	 */
	private static Hashtable docLoadInfoMap = new Hashtable();

	/**
	 * Returns null for a document that was not loaded by this class or has been closed.
	 */
	public static DocLoadInfo getDocLoadInfo(CMBDocument document) {
		return (DocLoadInfo) docLoadInfoMap.get(document);
	}

	/**
	 * Captured on the event thread by swingInit; open threads are created in this group.
	 */
	transient ThreadGroup appletThreadGroup;
	/**
	 * document and annoSet describe what this applet currently shows; the open thread assigns them
	 * and the close path clears document.
	 */
	transient InstanceInfo info;
	transient CMBDocument document;
	transient CMBAnnotationSet annoSet;
	/**
	 * True after a successful lock request, or straight away for server types that send none;
	 * unlockDocument clears it.
	 */
	boolean locked;
	StatusBar statusBar;
	transient private GdvEventListener gdvEventListener;
	/**
	 * Set once, by destroy. The open thread checks it between its blocking steps and abandons the
	 * open when it is set.
	 */
	boolean terminating;
	/**
	 * Set from the versioningPolicy of a bookmark reply, where "prompt" gives true; it makes
	 * saveBookmarks ask whether to create a new version.
	 */
	boolean optionallyVersioningBookmarks;
	/**
	 * Guards init so a repeated call neither starts a second listener nor builds a second viewer.
	 */
	boolean initCalled;

	/**
	 * On the first call, starts the JavaScript listener and runs swingInit on the event thread,
	 * waiting for it to finish. When run through invokeAndWait, an exception thrown inside
	 * swingInit arrives as InvocationTargetException and is only logged.
	 */
	public void init() {
		String methodName = "init";
		AppletLogger.logEntry(this, "init");
		
		super.init();

		if (!initCalled) {
			initCalled = true;
			initJSListener();
			try {
				if (SwingUtilities.isEventDispatchThread()) {
					swingInit();
				} else {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							swingInit();
						}
					});
				}
			} catch (InterruptedException x) {
				AppletLogger.logError(this, "init", x);
			} catch (InvocationTargetException x) {
				AppletLogger.logError(this, "init", x);
			}
		}

		AppletLogger.logExit(this, "init");
	}

	/**
	 * Starts one listener thread; the null checks make a second call do nothing until
	 * terminateJSListener clears both fields.
	 */
	private void initJSListener() {
		if (jsListenerThread == null && jsListener == null) {
			String methodName = "initJSListener()";
			AppletLogger.logInfo(this, methodName,
					"Start setting up JSListener");
			jsListener = new JSListener();
			AppletLogger.logInfo(this, methodName,
					"Starting jsListenerThread.");
			jsListenerThread = new Thread(jsListener);
			jsListenerThread.start();
			AppletLogger.logInfo(this, methodName,
					"Finished setting up JSListener");
		}
	}

	/**
	 * Requires a listener started by init; clearing the fields lets initJSListener start a new
	 * one.
	 */
	private void terminateJSListener() {
		jsListener.terminate();
		jsListener = null;
		jsListenerThread = null;
	}
	
	/**
	 * Order matters here. The log level comes first so later steps are logged, then the locale
	 * before the messages and the viewer so both use it, then the properties before the services
	 * that read them. The viewer is built before the listeners and status bar, and the initial
	 * document is opened last.
	 */
	private void swingInit() {
		String methodName = "swingInit";
		AppletLogger.logEntry(this, "swingInit");
		appletThreadGroup = Thread.currentThread().getThreadGroup();

		// initialize the logging level from the html
		String logLevel = getParameter(APPLET_PARAM_LOG_LEVEL);
		// A non-numeric value makes parseInt throw, which ends swingInit before a viewer exists.
		if (logLevel != null) {
			AppletLogger.setLogLevel(Integer.parseInt(logLevel));
		}

		// Setting system properties or the look and feel can fail under applet security; failures
		// are ignored and the defaults stay.
		try {
			System.setProperty("swing.useSystemFontSettings", "false");
		} catch (Exception ex) {
		}
		
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
		}

		//Set up event listening for callbacks
		jsCallback = getParameter(APPLET_PARAM_EVENT_CALLACK);
		// Without a jsCallbackEvents parameter the set stays null and sendJsCallback fires
		// nothing, even when a callback name is given.
		String jsCallbackEventList = getParameter(APPLET_PARAM_EVENT_CALLBACK_EVENTS);
		if (jsCallbackEventList != null) {
			jsCallbackEvents = new HashSet<String>();
			StringTokenizer events = new StringTokenizer(jsCallbackEventList, ",");
			while (events.hasMoreTokens()) {
				jsCallbackEvents.add(events.nextToken());
			}
		}
		
		// Captured before setDefaultLocale so a change of locale can be detected below.
		Locale originalLocale = getLocale();
		
		AppletLogger.logInfo(this, methodName, "Original applet Locale = " + originalLocale);

		setDefaultLocale();
		String proxyAddressInfo = getParameter(APPLET_PARAM_PROXY); // proxy
																	// address
																	// and port
		AppletLogger.logInfo(this, methodName,
				"Proxy address is : " + proxyAddressInfo);

		initializeMessages();
		// Messages must be loaded before this lookup; until then getMessage returns the key
		// itself.
		getAccessibleContext().setAccessibleName(
				getMessage("viewerApplet_title"));

		// hide accelerator for mirror image ( Bi-Di )
		if (ComponentOrientation.getOrientation(getLocale()).equals(
				ComponentOrientation.RIGHT_TO_LEFT)) {
			// Applied only when the applet's locale is right-to-left.
			UIManager.put("ToolTip.hideAccelerator", new Boolean(true));
		}
		
		// When the locale changed, AWT's own strings are reloaded by using reflection to replace
		// Toolkit's private static resources field with the bundle for the new default locale. A
		// NoSuchFieldException or IllegalAccessException is logged and the old strings stay.
		if (!originalLocale.equals(this.getLocale()))
		{
			try {
				AppletLogger.logInfo(this, methodName, "Attempting to reload AWT resource bundle (may fail)");
				Field f = Toolkit.class.getDeclaredField("resources");
			    f.setAccessible(true);
			    f.set(null, ResourceBundle.getBundle("sun.awt.resources.awt"));
			} catch (NoSuchFieldException e) {
				AppletLogger.logError(this, methodName, e);
			} catch (IllegalAccessException e) {
				AppletLogger.logError(this, methodName, e);
			}
		}
		
		AppletLogger.logInfo(this, methodName, "Locale = " + getLocale());

		// Runs only while adjustedFontSize is zero and the screen is not 96 dpi. At 96 dpi nothing
		// is scaled and the check repeats for the next applet.
		if (adjustedFontSize == 0) {
			try {
				int screenResolution = getToolkit().getScreenResolution();

				if (screenResolution != 96) {
					Enumeration keys = UIManager.getDefaults().keys();
					while (keys.hasMoreElements()) {
						Object key = keys.nextElement();
						Object value = UIManager.get(key);
						if (value instanceof javax.swing.plaf.FontUIResource) {
							// Scale fonts based on screen resolution
							FontUIResource fontResource = (FontUIResource) value;
							// Integer arithmetic scales each font to the screen: a 12-point font
							// at 120 dpi becomes 12*120/96 = 15, and an 11-point font at 110 dpi
							// becomes 1210/96 = 12 after truncation.
							adjustedFontSize = fontResource.getSize()
									* screenResolution / 96;
							AppletLogger.logInfo(this, methodName,
									"reset FontResource to: "
											+ adjustedFontSize);
							FontUIResource newFontResource = new FontUIResource(
									fontResource.getFontName(),
									fontResource.getStyle(), adjustedFontSize);
							UIManager.put(key, newFontResource);
						}
					}
				}
			} catch (Exception ex) {
				AppletLogger.logError(this, methodName,
						"Could not set system default font.");
			}
		}

		// A name already registered reuses that viewer. Otherwise a new InstanceInfo is built and,
		// when a name was given, registered below so later applets with that name find it.
		String sharedInstanceName = getParameter(APPLET_PARAM_SHARED_INSTANCE);
		if (sharedInstanceName != null
				&& sharedInstances.get(sharedInstanceName) != null) {
			// Shared viewer, multiple instance case. Change GDV panels.
			AppletLogger.logInfo(this, methodName, "Using existing shared gdv");
			usingSharedInstance = true;
			info = (InstanceInfo) sharedInstances.get(sharedInstanceName);
			// The shared viewer takes the locale of the applet now using it.
			info.gdv.setLocale(getLocale());
		} else {
			// initialize a new CMBGenericDocViewer
			AppletLogger.logInfo(this, methodName, "Creating a new gdv");
			usingSharedInstance = false;
			info = new InstanceInfo();
		
			// Load the properties
			try {
				// Load the default properties
				if (defaultProperties != null) {
					AppletLogger.logInfo(this, methodName, "Reusing default applet properties loaded earlier.");
				} else {
					AppletLogger.logInfo(this, methodName, "Loading default applet properties");
					// Loaded with null defaults, so loadProperties does not substitute messages;
					// substitution follows right after, once for the JVM.
					defaultProperties = loadProperties("ViewerApplet_properties.jsp",
							null, null);
					
					substituteMessages(defaultProperties);
				}

				// Load any overrides for the properties
				String configPropertiesFile = getParameter(APPLET_PARAM_PROPERTIES_FILE);
				// A null or empty value, or the literal strings "undefined" and "null", means no
				// override file, and the shared default table is used directly.
				if (configPropertiesFile == null
						|| configPropertiesFile.length() == 0
						|| configPropertiesFile.equals("undefined") || configPropertiesFile.equals("null")) {
					info.appletProperties = defaultProperties;
				} else {
					AppletLogger.logInfo(this, methodName, "Loading applet properties from " + configPropertiesFile);
					info.appletProperties = loadProperties(
							configPropertiesFile, defaultProperties,
							info.appletProperties);
				}
			} catch (MalformedURLException mue) {
				AppletLogger.logError(this, methodName, mue);
				// Returning here leaves info.gdv null, so no viewer is added; swingDestroy checks
				// for that case.
				return;
			} catch (IOException ioe) {
				AppletLogger.logError(this, methodName, ioe);
				return;
			}
			
			// Accepts only JREs whose version starts with one of the listed prefixes; for any
			// other, an error dialog is shown and setup stops.
			if (checkJreVersion) {
				AppletLogger.logInfo(this, methodName, "Checking JRE version.");
				String javaVersion = System.getProperty("java.version"); //$NON-NLS-1$
				if (!javaVersion.startsWith("1.4.2") && !javaVersion.startsWith("1.5.0") && !javaVersion.startsWith("1.6.0"))//$NON-NLS-1 //$NON-NLS-2$ //$NON-NLS-3$
				{
					AppletLogger.logInfo(this, methodName, javaVersion);
					MessageDialog.showErrorDialog(
							this,
							getMessage("viewerApplet_appletTitle"), getMessage("viewerApplet_wrongJavaVersion")); //$NON-NLS-1$ //$NON-NLS-2$
					return;
				}
			}

			//
			// Select the launch platform
			//
			// If it is defined as a parameter, use that one
			String platform = getParameter(APPLET_PARAM_PLATFORM);
			if (platform != null) {
				AppletLogger.logInfo(this, methodName, "Getting the platform from the request.");							
				// Written into the Properties object itself, which may be the cached default or
				// override table, so other applets reading the same object see this value too.
				info.appletProperties.setProperty("ENGINE_platform",platform);
			}
			
			AppletLogger.logInfo(this, methodName, "Creating streaming doc services");
			info.docServicesCallbacks = new DocServicesCallbacks(this);
			info.docServices = new CMBStreamingDocServices(
					info.docServicesCallbacks, info.appletProperties);

			// The "od" test ignores case. For that type, info.annoServices stays null, the viewer
			// is built without annotation services, and OpenDocumentThread skips loading an
			// annotation set.
			AppletLogger.logInfo(this, methodName, "Creating annotation services");
			// only init annotation services if server type is not OD
			if (!"od".equalsIgnoreCase(getParameter(APPLET_PARAM_SERVER_TYPE)))
			{
				info.annoServicesCallbacks = new AnnotationServicesCallbacks();
				info.annoServices = new CMBAnnotationServices(info.annoServicesCallbacks, info.appletProperties);
			}
			
			AppletLogger.logInfo(this, methodName, "Creating generic doc viewer");
			info.gdv = new CMBGenericDocViewer(info.docServices,
					info.annoServices, info.appletProperties);
			
			info.gdv.setViewerLayout(4);
			info.gdv.setLocale(getLocale());
			// The save listener gets this InstanceInfo so it resolves URLs and server types
			// through the same tables the open thread fills.
			info.docSaveListener = new DocSaveListener(info);
			info.gdv.addDocSaveListener(info.docSaveListener);
		}

		if (sharedInstanceName != null
				&& sharedInstances.get(sharedInstanceName) == null) {
			AppletLogger.logInfo(this, methodName, "Saving the new gdv as a shared instance");
			sharedInstances.put(sharedInstanceName, info);
		}

		getContentPane().setLayout(new BorderLayout());

		getContentPane().add(info.gdv, BorderLayout.CENTER);

		// add a component that has a zero-pixel height to the north part of the
		// applet
		// this component will have focus and be responsible for handling
		// focus-out events
		JComponent focuser = new JComponent() {
			public boolean isFocusable() {
				return true;
			}

			public Dimension getPreferredSize() {
				return new Dimension(0, 0);
			}
		};

		// A zero-size focusable component above the viewer. When focus arrives on it, the page's
		// focusOut function is called with "true" if the component that lost focus has, as its
		// parent, the first child of the viewer's first child, and with no argument otherwise.
		// Focus arriving from outside Java has no opposite component and is passed on to the next
		// component.
		getContentPane().add(focuser, BorderLayout.NORTH);
		focuser.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent ev) {
				// call javascript focusOut method with a boolean parameter
				// indicating if the viewing area was focused out
				if (ev.getOppositeComponent() != null) {
					if (ev.getOppositeComponent().getParent() == ((Container) info.gdv
							.getComponent(0)).getComponent(0)) {
						JSObject.getWindow(ViewerApplet.this).call("focusOut",
								new Object[] { "true" });
					} else {
						JSObject.getWindow(ViewerApplet.this).call("focusOut",
								null);
					}
				} else // applet was focused out of the browser
				{
					FocusManager.getCurrentManager().focusNextComponent();
				}

			}

			public void focusLost(FocusEvent ev) {
			}
		});

		// Created after the viewer is in place. The event listener and the open thread write to
		// it, so it must exist before listeners are added or a document is opened.
		statusBar = new StatusBar(this);

		// set up to listen to state change events on the gdv
		gdvEventListener = new GdvEventListener();
		// A shared viewer collects one such listener per applet that used it, until each applet's
		// swingDestroy removes its own.
		info.gdv.addDocOpenedListener(gdvEventListener);
		info.gdv.addDocSelectedListener(gdvEventListener);
		info.gdv.addDocStateChangedListener(gdvEventListener);
		info.gdv.addDocClosedListener(gdvEventListener);
		info.gdv.addBookmarksEditListener(gdvEventListener);

		// get parameters for requested doc if there was one supplied
		if (getParameter(APPLET_PARAM_DOC_URL) != null) {
			// Boolean.valueOf gives true only for "true" in any case, so a supplied value such as
			// "yes" turns a privilege off, including print and export whose default is on.
			DocPrivileges docPrivs = new DocPrivileges();

			String printDocParam = getParameter(APPLET_PARAM_PRINT_DOC);
			if (printDocParam != null)
				docPrivs.printDocPriv = Boolean.valueOf(printDocParam)
						.booleanValue();

			String exportDocParam = getParameter(APPLET_PARAM_EXPORT_DOC);
			if (exportDocParam != null)
				docPrivs.exportDocPriv = Boolean.valueOf(exportDocParam)
						.booleanValue();

			String viewAnnotationsParam = getParameter(APPLET_PARAM_VIEW_ANNOTATIONS);
			if (viewAnnotationsParam != null)
				docPrivs.viewAnnotationsPriv = Boolean.valueOf(
						viewAnnotationsParam).booleanValue();

			String editAnnotationsParam = getParameter(APPLET_PARAM_EDIT_ANNOTATIONS);
			if (editAnnotationsParam != null) {
				docPrivs.editAnnotationsPriv = Boolean.valueOf(
						editAnnotationsParam).booleanValue();
				// For server type "od", a supplied edit flag is forced to false; when the
				// parameter is absent, the default is already false.
				if ("od".equalsIgnoreCase(getParameter(APPLET_PARAM_SERVER_TYPE)))
					docPrivs.editAnnotationsPriv = false; // no annotation editing for OD
			}

			String editDocParam = getParameter(APPLET_PARAM_EDIT_DOC);
			if (editDocParam != null) {
				docPrivs.editDocPriv = Boolean.valueOf(editDocParam)
						.booleanValue();
				if ("od".equalsIgnoreCase(getParameter(APPLET_PARAM_SERVER_TYPE)))
					docPrivs.editDocPriv = false; // no document editing for OD
			}

			String editPropertiesParam = getParameter(APPLET_PARAM_EDIT_PROPERTIES);
			if (editPropertiesParam != null) {
				docPrivs.editPropertiesPriv = Boolean.valueOf(
						editPropertiesParam).booleanValue();
				if ("od".equalsIgnoreCase(getParameter(APPLET_PARAM_SERVER_TYPE)))
					docPrivs.editPropertiesPriv = false; // no properties editing for OD
			}

			InitialView initialView = null;
			String pageNumberString = getParameter(APPLET_PARAM_PAGE_NUMBER);
			if (pageNumberString != null) {
				try {
					// A value that is not a number is ignored, leaving initialView null so the
					// document opens wherever the viewer starts.
					int pageNumber = Integer.valueOf(pageNumberString);
					initialView = new InitialView(pageNumber);
				} catch (NumberFormatException nfe) {
					// invalid page, just ignore it
				}
			}

			// Opened with annotations and document not editable; editDocument reopens it with
			// editable annotations after locking.
			displayDocument(getParameter(APPLET_PARAM_DOC_URL),
					getParameter(APPLET_PARAM_DOC_NAME),
					getParameter(APPLET_PARAM_SERVER_TYPE), docPrivs, false,
					false, initialView);
		}

		AppletLogger.logExit(this, "swingInit");
	}

	// Applet destroy. This is the final attempt to clean up.
	public void destroy() {
		// terminating is set first so an open running on OpenDocumentThread stops at its next
		// check. Later calls skip the cleanup, and swingDestroy runs on the event thread before
		// the applet's own destroy.
		String methodName = "destroy";
		AppletLogger.logEntry(this, methodName);

		if (!terminating) {
			terminating = true;

			try {
				if (SwingUtilities.isEventDispatchThread()) {
					swingDestroy();
				} else {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							swingDestroy();
						}
					});
				}
			} catch (InterruptedException x) {
				AppletLogger.logError(this, methodName, x);
			} catch (InvocationTargetException x) {
				AppletLogger.logError(this, methodName, x);
			}

			super.destroy();
		}

		AppletLogger.logExit(this, methodName);
	}

	// gets called from within the swing event thread
	private void swingDestroy() {
		// With no viewer there is nothing to clean up. The viewer is removed only if it sits in
		// this applet's content pane, since a shared one may have moved to another applet.
		String methodName = "swingDestroy";
		AppletLogger.logEntry(this, methodName);

		if (info == null || info.gdv == null) {
			AppletLogger.logExit(this, methodName);
			return;
		}

		// remove the gdv from ViewerApplet
		if (info.gdv.getParent() != null
				&& info.gdv.getParent() == getContentPane()) {
			info.gdv.getParent().remove(info.gdv);
		}

		if (document != null) {
			AppletLogger.logInfo(this, methodName, "closing document in gdv");
			try {
				// Clearing the modified and dirty flags discards unsaved changes before closing.
				// As this runs on the event thread, closeDocument closes directly and unlocks with
				// cancelCheckout false.
				document.setModified(false);
				if (annoSet != null)
					annoSet.setDirty(false);
				closeDocument(true, true);
			} catch (Exception x) {
				AppletLogger.logError(this, methodName, x);
			}
		}

		// remove any state listeners from the gdv
		info.gdv.removeDocOpenedListener(gdvEventListener);
		info.gdv.removeDocSelectedListener(gdvEventListener);
		info.gdv.removeDocStateChangedListener(gdvEventListener);
		info.gdv.removeDocClosedListener(gdvEventListener);
		info.gdv.removeBookmarksEditListener(gdvEventListener);

		AppletLogger.logDebug(this, methodName, "Terminating jsListener");

		// The listener thread is stopped after the document is closed, and terminate(false) leaves
		// a shared viewer running.
		terminateJSListener();
		// only terminates the gdv when it is not shared
		terminate(false);

		AppletLogger.logExit(this, methodName);
	}

	/**
	 * Only a viewer not registered under a sharedInstance name is terminated; a shared one stays
	 * alive for the other applets.
	 */
	public void terminate(boolean prompt) {
		String methodName = "terminate";
		String sharedInstanceName = getParameter(APPLET_PARAM_SHARED_INSTANCE);

		if (sharedInstanceName == null) {
			AppletLogger.logInfo(this, methodName,
					"Terminating gdv (unshared instance)");
			info.gdv.terminate(prompt);
		} else {
			AppletLogger.logInfo(this, methodName,
					"The gdv is shared, and is not being terminated.");
		}
	}

	/**
	 * For a shared instance, re-attaches the viewer and switches it to this applet's document on
	 * the event thread; the status bar is refreshed in every case.
	 */
	public void activate() {
		String methodName = "activate";
		AppletLogger.logEntry(this, methodName);

		if (usingSharedInstance) {
			try {
				if (SwingUtilities.isEventDispatchThread()) {
					swingActivate();
				} else {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							swingActivate();
						}
					});
				}
			} catch (InterruptedException x) {
				AppletLogger.logError(this, methodName, x);
			} catch (InvocationTargetException x) {
				AppletLogger.logError(this, methodName, x);
			}
		}

		// Show the current zoom level and page count
		statusBar.updateStatus();

		AppletLogger.logExit(this, methodName);
	}

	/**
	 * Activation holds the same viewer lock as opening and closing. Adding the viewer to this
	 * content pane detaches it from any container that held it, and validate lays the pane out
	 * again.
	 */
	private void swingActivate() {
		String methodName = "swingActivate";
		AppletLogger.logEntry(this, methodName);

		synchronized (info.gdv) {
			info.gdv.activateDocument(document);
		}

		// add back the gdv to ViewerApplet
		getContentPane().add(info.gdv, BorderLayout.CENTER);
		validate();

		AppletLogger.logExit(this, methodName);
	}

	/**
	 * Uses the URL as the name and passes no server type or privileges, so the privilege getters'
	 * defaults apply and no annotations are requested.
	 */
	public boolean displayDocument(String docUrl) {
		return displayDocument(docUrl, docUrl, null, null, false, false);
	}

	public boolean displayDocument(String docUrl, String docName,
			String serverType) {
		return displayDocument(docUrl, docName, serverType, null, false, false);
	}

	public boolean displayDocument(String docUrl, String docName,
			String serverType, DocPrivileges docPrivs,
			boolean annotationsEditable, boolean documentEditable) {
		return displayDocument(docUrl, docName, serverType, docPrivs,
				annotationsEditable, documentEditable, null);
	}

	/**
	 * The result travels back through docDisplayed because the Runnable cannot return a value. It
	 * reports whether the previous document was closed, or that there was none, not whether the
	 * new one opened, since the open finishes later on its own thread. An interrupted or failed
	 * wait yields false.
	 */
	public boolean displayDocument(final String docUrl, final String docName,
			final String serverType, final DocPrivileges docPrivs,
			final boolean annotationsEditable, final boolean documentEditable,
			final InitialView initialView) {
		String methodName = "displayDocument";
		AppletLogger.logEntry(this, methodName);

		try {
			if (SwingUtilities.isEventDispatchThread()) {
				docDisplayed = swingDisplayDocument(docUrl, docName,
						serverType, docPrivs, annotationsEditable,
						documentEditable, initialView);
			} else {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						docDisplayed = swingDisplayDocument(docUrl, docName,
								serverType, docPrivs, annotationsEditable,
								documentEditable, initialView);
					}
				});

			}
		} catch (InterruptedException x) {
			AppletLogger.logError(this, methodName, x);
			docDisplayed = false;
		} catch (InvocationTargetException x) {
			AppletLogger.logError(this, methodName, x);
			docDisplayed = false;
		}

		AppletLogger.logExit(this, methodName);
		return docDisplayed;
	}

	private boolean docDisplayed;

	private boolean swingDisplayDocument(String docUrl, String docName,
			String serverType, DocPrivileges docPrivs,
			boolean annotationsEditable, boolean documentEditable,
			InitialView initialView) {
		String methodName = "swingDisplayDocument";

		AppletLogger.logEntry(this, methodName);
		boolean closed;
		// With a document showing, the viewer asks about unsaved changes; declining returns false
		// and nothing new is opened.
		if (document == null) {
			closed = true;
		} else {
			AppletLogger.logInfo(this, methodName,
					"Prompting prior to closing old doc");

			// We must prompt in order to allow the user to cancel the operation
			// if necessary.
			if (info.gdv.promptBeforeClosing(document)) {
				AppletLogger.logInfo(this, methodName,
						"Closing old document in gdv");
				// Synchronized on the viewer, matching the close, activate and show paths.
				synchronized (info.gdv) {
					info.gdv.closeDocument(document);
				}
				info.docToURL.remove(document);
				editableDocumentsMap.remove(document);

				if (annoSet != null)
					editableAnnotationsMap.remove(annoSet);

				info.docToDocName.remove(document);
				info.docToServerType.remove(document);
				document = null;
				closed = true;
			} else {
				closed = false;
			}
		}

		if (closed) {
			// Cleared so focusViewer and swingCloseDocument treat the applet as showing a document
			// again.
			docClosed = false;
			// Is there a document for this doc already?
			Enumeration keys = info.docToURL.keys();
			// Turned into the same string form the open thread stores in docToURL. A URL already
			// loaded, in this applet or another sharing the instance, is then found and activated
			// instead of downloaded again; if several match, the last one enumerated wins.
			String resolvedDocUrl = resolveDocUrl(docUrl, serverType);
			while (keys.hasMoreElements()) {
				CMBDocument possibleDocument = (CMBDocument) keys
						.nextElement();
				if (info.docToURL.get(possibleDocument) != null
						&& info.docToURL.get(possibleDocument).toString().equals(resolvedDocUrl)) {
					document = possibleDocument;
				}
			}

			// Reached on the event thread, so activate runs swingActivate directly.
			if (document != null) {
				AppletLogger
						.logInfo(this, methodName,
								"CMBDocument for document found, activating document");
				activate();
			} else {
				AppletLogger.logInfo(this, methodName,
						"CMBDocument for document not found, opening document");
				// The download runs on its own thread and this method returns before it finishes;
				// document stays null until loadDocument returns.
				OpenDocumentThread openDocumentThread = new OpenDocumentThread(
						docUrl, docName, serverType, docPrivs,
						annotationsEditable, documentEditable, initialView);
				openDocumentThread.start();
			}
		}

		AppletLogger.logExit(this, methodName);
		return closed;
	}

	/**
	 * Static, so opens are serialized across every applet in the JVM, not just within one.
	 */
	private static final Object openDocSynch = new Object();

	// This inner thread class is for retrieving document content from the
	// server and adding to the gdv.

	private class OpenDocumentThread extends Thread {
		private String docUrlString;
		private String docName;
		private String serverType;
		private DocPrivileges docPrivs;
		private boolean annotationsEditable;
		private boolean documentEditable;
		private InitialView initialView;
		/**
		 * Kept as a field so each early exit and each failure path can close it through
		 * closeDocInputStream.
		 */
		private InputStream docInputStream;

		public OpenDocumentThread(String docUrlString, String docName,
				String serverType, DocPrivileges docPrivs,
				boolean annotationsEditable, boolean documentEditable,
				InitialView initialView) {
			// Created in the applet's thread group captured by swingInit.
			super(appletThreadGroup, "ViewerApplet.OpenDocumentThread"); //$NON-NLS-1$
			this.docUrlString = docUrlString;
			this.docName = docName;
			this.serverType = serverType;
			this.docPrivs = docPrivs;
			this.annotationsEditable = annotationsEditable;
			this.documentEditable = documentEditable;
			this.initialView = initialView;
		}

		public void run() {
			// Only one open can be in progress at a time
			synchronized (openDocSynch) {
				// Steps in order: build and fetch the document URL, follow a direct retrieve URL
				// if one is given, read the content type, charset and part counts, and load the
				// document. Then record it in the tables, fetch annotations and bookmarks, show it
				// on the event thread and notify the page. Exceptions are caught at the end and
				// shown in an error dialog.
				String methodName = "run";
				AppletLogger.logEntry(this, methodName);
				AppletLogger.logInfo(this, methodName, "docUrl=" + docUrlString);
				AppletLogger.logInfo(this, methodName, "serverType=" + serverType);
				AppletLogger.logInfo(this, methodName, "docPrivs=" + docPrivs);
				
				// Each network step can block, so terminating is checked after each one to abandon
				// the open once destroy has started.
				if (terminating) {
					AppletLogger.logInfo(this, methodName,
							"Viewer closed, terminating open early");
					return;
				}

				String updatedDocUrlString = docUrlString;

				// resolveDocUrl applies the same suffixes; the two must stay in step or an already
				// open document will not be recognized. For "od", a URL "x?id=5" becomes
				// "x?id=5&transform=native&include_segment_info=true"; for "cm", it becomes
				// "x?id=5&transform=native".
				if (serverType != null) {
					if (serverType.equals("od")) {
						AppletLogger.logInfo(this, methodName,
								"Adding transform=native to Url for OD");
						AppletLogger.logInfo(this, methodName,
								"Adding include_segment_info to Url for OD");
						updatedDocUrlString = docUrlString
								+ "&transform=native&include_segment_info=true";
					} else if (serverType.equals("cm")) {
						AppletLogger.logInfo(this, methodName,
								"Adding transform=native to Url for CM");
						updatedDocUrlString = docUrlString + "&transform=native"; 
					}
				}
				URL docURL;

				try {
					// Resolved against the code base. This suffixed URL is the one stored in
					// docToURL and used as the base for the other endpoints.
					docURL = new URL(getCodeBase(), updatedDocUrlString);
					info.gdv.setCursor(Cursor
							.getPredefinedCursor(Cursor.WAIT_CURSOR));
					statusBar
							.setStatusMessage(getMessage("viewerApplet_statusRequestingDocument"));

					URLConnection docURLConn;
					String strMime;
					String charset;

					// Defaults used when headers are missing: one part, unknown length and page
					// counts, and no annotation parts. No annotation parts means no bookmark
					// request and, for "cm", no annotation request unless annotations are
					// editable.
					int contentLength = 0;
					int partCount = 1;
					int partPageCount = 0;
					int lastPartPageCount = 0;
					int annotationPartCount = 0;

					boolean retryRetrieve = false;

					do {
						// The first pass calls openConnection with true and any retry with false;
						// a retry happens only after connecting to a direct retrieve URL failed.
						docURLConn = SecurityUtil.openConnection(docURL, !retryRetrieve);
						retryRetrieve = false;

						if (terminating) {
							AppletLogger.logInfo(this, methodName,
									"Viewer closed, terminating open early");
							statusBar.clearStatusMessage();
							return;
						}

						if (docURLConn instanceof HttpURLConnection) {
							HttpURLConnection httpDocUrlConnection = (HttpURLConnection) docURLConn;
							// A non-200 status throws HttpException to the outer catch;
							// connections that are not HTTP skip the status check.
							if (httpDocUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
								throw new HttpException(httpDocUrlConnection
										.getResponseCode(), httpDocUrlConnection
										.getResponseMessage());
							}
						}

						// The caller's URL without the added suffix is passed. When the type comes
						// from the URL, "doc.pdf" then yields the extension "pdf" rather than text
						// ending in "&transform=native".
						strMime = getContentType(docUrlString, docURLConn);

						if (terminating) {
							AppletLogger.logInfo(this, methodName,
									"Viewer closed, terminating open early");
							statusBar.clearStatusMessage();
							closeDocInputStream();
							return;
						}

						charset = getContentEncoding(docURLConn);
						AppletLogger.logInfo(this, methodName,
								"Content encoding: " + charset);

						if (serverType != null && serverType.equals("od")) {
							// If this is an OD doc, get the segment info
							// out of the headers.
							AppletLogger.logInfo(this, methodName,
									"Getting od segment info headers");
							if (docURLConn instanceof HttpURLConnection) {
								HttpURLConnection httpDocURLConn = (HttpURLConnection) docURLConn;
								// getHeaderFieldInt returns the supplied default when a header is
								// missing or not a number; a segment count below 1 is raised to 1.
								partCount = httpDocURLConn.getHeaderFieldInt(
										"Segment-Count", partCount);
								partPageCount = httpDocURLConn
										.getHeaderFieldInt(
												"Segment-Page-Count",
												partPageCount);
								lastPartPageCount = httpDocURLConn
										.getHeaderFieldInt(
												"Segment-Last-Page-Count",
												lastPartPageCount);

								if (partCount < 1)
									partCount = 1;
							}

							AppletLogger.logInfo(this, methodName,
									"Simply opening the docInputStream");
							// For "od" the length comes from the response and is -1 when the
							// server does not send one; other types pass 0.
							contentLength = docURLConn.getContentLength();
							docInputStream = docURLConn.getInputStream();

						} else {
							// If this is a CM or FileNet doc, get the part
							// count and other
							// values out of the headers
							if (docURLConn instanceof HttpURLConnection) {
								HttpURLConnection httpDocURLConn = (HttpURLConnection) docURLConn;
																
								AppletLogger.logDebug(this, methodName, "Getting Part-Count"); //$NON-NLS-1$
								String partCountString = httpDocURLConn.getHeaderField("Part-Count"); //$NON-NLS-1$
								if ( partCountString != null ) { //$NON-NLS-1$
									try{
										// A Part-Count that is not a number is ignored and the
										// default of 1 kept; unlike the segment count, it is not
										// raised to at least 1.
										partCount = Integer.parseInt(partCountString);
									}catch(NumberFormatException e){}
								}
									
								AppletLogger.logDebug(this, methodName, "Getting Annotation-Part-Count"); //$NON-NLS-1$
								String annotationPartCountString = httpDocURLConn.getHeaderField("Annotation-Part-Count"); //$NON-NLS-1$
								if ( annotationPartCountString != null ) { //$NON-NLS-1$
									try{
										annotationPartCount = Integer.parseInt(annotationPartCountString);
									}catch(NumberFormatException e){}
								}

								// Check to see if the server returned a direct
								// retrieve URL
								AppletLogger.logDebug(this, methodName, "Getting direct-retrieve-url"); //$NON-NLS-1$
								String directRetrieveUrlString = httpDocURLConn
										.getHeaderField("direct-retrieve-url"); //$NON-NLS-1$

								// The direct URL is resolved against the code base and its content
								// read instead. If connecting fails, the connection is set to null
								// and the loop requests the document URL again.
								if (directRetrieveUrlString != null) {
									URL directDocURL = new URL(
											getCodeBase(),
											directRetrieveUrlString);
									try {
										docURLConn = directDocURL
												.openConnection();
										docURLConn.connect();
									} catch (Exception e) {
										retryRetrieve = true;
										docURLConn = null;
									}
								}
							}

							if (docURLConn != null) {
								AppletLogger.logDebug(this, methodName, "Getting just the InputStream"); //$NON-NLS-1$
								contentLength = 0;
								docInputStream = docURLConn.getInputStream();
							}
						}

						if (terminating) {
							AppletLogger.logInfo(this, methodName,
									"Viewer closed, terminating open early");
							statusBar.clearStatusMessage();
							closeDocInputStream();
							return;
						}

					} while (retryRetrieve);

					AppletLogger.logInfo(this, methodName, "Invoking loadDocument"); //$NON-NLS-1$
					// Wraps the content so reading it can report progress in the status bar
					// against contentLength.
					ProgressMonitoringStream progressMonitoringStream = new ProgressMonitoringStream(
							docInputStream, statusBar, contentLength);
					statusBar
							.setStatusMessage(getMessage("viewerApplet_statusRetrievingDocument"));
					// The detected type is passed in both type positions, along with the part
					// count and charset.
					document = info.docServices.loadDocument(progressMonitoringStream,
							contentLength, partCount, strMime,
							strMime,
							null,
							null,
							charset);

					if (terminating) {
						AppletLogger.logInfo(this, methodName,
								"Viewer closed, terminating open early");
						statusBar.clearStatusMessage();
						closeDocInputStream();
						return;
					}

					// Records the caller's unsuffixed URL, the type, charset, server type and
					// segment counts for this document.
					DocLoadInfo docLoadInfo = new DocLoadInfo(null, null,
							docUrlString, strMime, charset, serverType,
							partCount, partPageCount, lastPartPageCount);
					docLoadInfoMap.put(document, docLoadInfo);
					info.docToURL.put(document, docURL);

					if (docName != null)
						info.docToDocName.put(document, docName);

					if (serverType != null)
						info.docToServerType.put(document, serverType);

					// Every loaded document gets an editability entry. Privileges are stored only
					// when supplied, so documents without them fall back to the getters' defaults.
					editableDocumentsMap.put(document, new Boolean(
							documentEditable));

					if (docPrivs != null)
						docPrivilegesMap.put(document, docPrivs);

					InputStream annoInputStream = null;

					// Annotations are requested only when privileges were supplied and allow
					// viewing; otherwise the empty JSON fallback below is used.
					if (docPrivs != null && docPrivs.viewAnnotationsPriv) {
						if (serverType != null && serverType.equals("cm")) {
							// For "cm", the request is made only when annotations are editable or
							// the server reported at least one annotation part. The URL is
							// getAnnotations.do next to the document, with its query and
							// annotation position, for example
							// "getAnnotations.do?alt_output=JSON&id=5&transform=native&annotation_position="
							// followed by the position.
							if (annotationsEditable || annotationPartCount >= 1) {
								// If this is a CM doc, create an annotation url
								// based on the docUrl
								URL annoURL = new URL(docURL,
										"getAnnotations.do?alt_output=JSON&" +
												docURL.getQuery()
												+ "&annotation_position=" + //$NON-NLS-1$
												document.getAnnotationPosition());
								AppletLogger.logInfo(this, methodName,
										"Requesting annotations from CM: " //$NON-NLS-1$
												+ annoURL.toString());

								URLConnection annoURLConn = SecurityUtil.openConnection(annoURL);
								annoInputStream = annoURLConn.getInputStream();
							}
						} else if (serverType != null
								&& serverType.equals("p8")) {
							// For "p8", the request is made whenever viewing is allowed; for "ci"
							// below, the annotation position is left out.
							URL annoURL = new URL(docURL,
									"getAnnotations.do?alt_output=JSON&" +
											docURL.getQuery()
											+ "&annotation_position=" + //$NON-NLS-1$
											document.getAnnotationPosition());
							AppletLogger.logInfo(this, methodName,
									"Requesting annotations from P8: " //$NON-NLS-1$
											+ annoURL.toString());

							URLConnection annoURLConn = SecurityUtil.openConnection(annoURL);
							annoInputStream = annoURLConn.getInputStream();

						} else if (serverType != null
								&& serverType.equals("ci")) {
							// If this is a CE doc, create an annotation url
							// based on the docUrl
							URL annoURL = new URL(docURL,
									"getAnnotations.do?alt_output=JSON&" +
											docURL.getQuery());
							AppletLogger.logInfo(this, methodName,
									"Requesting annotations from CE: " //$NON-NLS-1$
											+ annoURL.toString());

							URLConnection annoURLConn = SecurityUtil.openConnection(annoURL);
							annoInputStream = annoURLConn.getInputStream();
						} else if (serverType != null
								&& serverType.equals("od")) {
							// no annotations are loaded for OD
						} else {
							// try to see if there is a .ann_json file
							String docPath = docURL.getPath();

							// Other server types look for a sibling file: "/docs/a.tif" becomes
							// "/docs/a.ann_json", and a path without a dot just gets the suffix.
							String baseName;
							if (docPath.lastIndexOf('.') > 0) {
								baseName = docPath.substring(0, docPath
										.lastIndexOf('.'));
							} else {
								baseName = docPath;
							}

							URL annoURL = new URL(docURL, baseName
									+ ".ann_json");
							URLConnection annoURLConn = SecurityUtil.openConnection(annoURL);

							try {
								// A missing file only means no annotations; any other I/O error
								// reaches the outer catch and ends the open.
								annoInputStream = annoURLConn.getInputStream();
								AppletLogger.logInfo(this, methodName,
										"Using annotation file " //$NON-NLS-1$
												+ annoURL.toString());
							} catch (FileNotFoundException x) {
								AppletLogger.logInfo(this, methodName,
										"No annotation file found named " //$NON-NLS-1$
												+ annoURL.toString());
							}
						}
					}

					// Create empty annotation set if there were no "annotations"
					if (annoInputStream == null) {
						// Falling back to an empty JSON object gives loadAnnotationSet valid
						// input, so the viewer still receives an annotation set.
						AppletLogger.logInfo(this, methodName,
								"No annotations or server type doesn't support annotations."); //$NON-NLS-1$
						annoInputStream = new ByteArrayInputStream("{}".getBytes());
					}

					if (terminating) {
						AppletLogger.logInfo(this, methodName,
								"Viewer closed, terminating open early");
						statusBar.clearStatusMessage();
						closeDocInputStream();
						return;
					}

					// Without annotation services (the "od" case), no set is loaded. A load
					// failure is rethrown to the outer catch unless the viewer is terminating, in
					// which case the open just ends.
					if (info.annoServices != null) {
						try {
							AppletLogger.logInfo(this, methodName,
									"Invoking loadAnnotations"); //$NON-NLS-1$
							AppletLogger.logInfo(this, methodName, "annotationPosition = "
									+ document.getAnnotationPosition());
							annoSet = info.annoServices.loadAnnotationSet(
									annoInputStream, "text/json", //$NON-NLS-1$
									document.getAnnotationPosition(), 1, 0);
						} catch (Exception x) {
							// Any failure while loading the annotation set ends the open before
							// the document is shown. The error is reported like any other open
							// failure only when the viewer is not terminating.
							if (!terminating) // null pointer expected when
												// terminating
								throw x;
							statusBar.clearStatusMessage();
							closeDocInputStream();
							return;
						}
					}

					if (terminating) {
						AppletLogger.logInfo(this, methodName,
								"Viewer closed, terminating open early");
						statusBar.clearStatusMessage();
						closeDocInputStream();
						return;
					}

					// Editability and privileges are also stored under the set, because
					// areAnnotationsEditable and getViewAnnotationsPrivilege are asked with the
					// set rather than the document.
					if (annoSet != null) {
						editableAnnotationsMap.put(annoSet, new Boolean(
								annotationsEditable));
						if (docPrivs != null)
							docPrivilegesMap.put(annoSet, docPrivs);
					}

					CMBBookmark[] tbookmarks;
					// Bookmarks are requested only when the server reported two or more annotation
					// parts and viewing is allowed. retrieveBookmarks gives null for non-"cm"
					// documents, and setBookmarks below is skipped for null.
					if (annotationPartCount >= 2 && docPrivs != null
							&& docPrivs.viewAnnotationsPriv) {
						AppletLogger.logInfo(this, methodName,
								"Retrieving bookmarks"); //$NON-NLS-1$

						tbookmarks = retrieveBookmarks();
					} else {
						AppletLogger.logInfo(this, methodName,
								"Not retrieving bookmarks");

						tbookmarks = new CMBBookmark[0];
					}
					final CMBBookmark[] bookmarks = tbookmarks;

					// loadDocument may return null; then nothing is shown and the status and
					// cursor are reset.
					if (document != null) {
						// invokeAndWait keeps this thread, and so openDocSynch, held until the
						// document is on screen, so the next open starts only after this one is
						// shown.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								String methodName = "run";
								info.gdv.setCursor(Cursor
										.getPredefinedCursor(Cursor.WAIT_CURSOR));
								synchronized (info.gdv) {
									AppletLogger.logInfo(this, methodName,
											"Invoking showDocument"); //$NON-NLS-1$
									info.gdv.showDocument(document, annoSet,
											docName);
									info.gdv.setCursor(Cursor
											.getDefaultCursor());

									// Export is withdrawn in the viewer only when privileges deny
									// it and the viewer offers export.
									if (docPrivs != null && !docPrivs.exportDocPriv
											&& info.gdv.canExport()) {
										info.gdv.setPrivilege(document, 7,
												false);
									}

									if (info.gdv.canBookmark()) {
										if (bookmarks != null)
											info.gdv.setBookmarks(bookmarks);
										info.gdv
												.setPrivilege(
														document,
														9,
														docPrivs != null && docPrivs.editAnnotationsPriv);
									}

									// Problems applying the initial view are swallowed and the
									// document stays at its default position.
									if (initialView != null) {
										try {
											if (initialView.setScale)
												info.gdv
														.setScale(initialView.scale);

											// The page move runs when a rectangle was captured or
											// when only a page was given; a three-argument view
											// with a null rectangle keeps the scale but skips the
											// page. For a view captured on page 3,
											// setCurrentPageNumber(3) runs later, followed by the
											// move to the rectangle's x and y.
											if (initialView.viewRect != null
													|| !initialView.setViewRect) {
												// this must happen after the
												// scale has been set and the
												// Document Changed event has
												// been processed
												SwingUtilities
														.invokeLater(new Runnable() {
															public void run() {
																try {
																	info.gdv
																			.setCurrentPageNumber(initialView.pageNo);

																	if (initialView.setViewRect) {
																		info.gdv
																				.moveCurrentViewRectangle(
																						initialView.viewRect.x,
																						initialView.viewRect.y);
																	}
																} catch (Exception x) {
																	// ignore
																	// exceptions
																	// since they
																	// indicate
																	// that we
																	// should
																	// just
																	// display
																	// the doc
																	// normally
																}
															}
														});
											}
										} catch (Exception x) {
											// ignore exceptions since they
											// indicate that we should just
											// display the doc normally
										}
									}
								}
								info.gdv.setCursor(Cursor
										.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
						});

						if (terminating) {
							AppletLogger.logInfo(this, methodName,
									"Viewer closed, terminating open early");
							statusBar.clearStatusMessage();
							closeDocInputStream();
							return;
						}

						// call javascript appletInitialized method
						try {
							// Synchronized on the JSObject class, as saveBookmarks does, so calls
							// into the page from these threads do not overlap; any failure of the
							// call is ignored.
							synchronized (JSObject.class) {
								JSObject jsObject = JSObject.getWindow(ViewerApplet.this);
								jsObject.call("appletInitialized", new String[] {}); //$NON-NLS-1$ //$NON-NLS-2$
							}
						} catch (Exception x) {
							// Ignore the exception since this call can fail for
							// a variety of benign reasons
						}
					} else {
						AppletLogger.logError(this, methodName, "Document is null, skipped showing document."); //$NON-NLS-1$
						statusBar.clearStatusMessage();
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				} catch (OutOfMemoryError x) {
					// Caught separately because OutOfMemoryError is an Error and would pass the
					// Exception handler below; the dialog shows the error class and message.
					AppletLogger.logError(this, methodName, x);
					closeDocInputStream();
					statusBar.clearStatusMessage();
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					String openErrorMessage = getMessage("viewerApplet_openFailed"); //$NON-NLS-1$
					String openErrorDetails = getMessage("viewerApplet_openFailed_details", //$NON-NLS-1$
							new String[] { x.getClass().getName(),
									x.getMessage() });
					MessageDialog.showErrorDialog(
							info.gdv,
							getMessage("viewerApplet_appletTitle"),
							openErrorMessage, openErrorDetails);
				} catch (Exception x) {
					// Status 408 shows the session-expired message with no details. Another
					// status, such as 404 with "Not Found", fills the details with "404" and "Not
					// Found". Any other exception shows its class name and message.
					AppletLogger.logError(this, methodName, x);
					closeDocInputStream();
					statusBar.clearStatusMessage();
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					String openErrorMessage;
					String openErrorDetails = ""; //$NON-NLS-1$

					if (x instanceof HttpException) {
						HttpException httpException = (HttpException) x;
						if (httpException.getStatusCode() == 408)
							openErrorMessage = getMessage("viewerApplet_session_expired"); //$NON-NLS-1$
						else {
							openErrorMessage = getMessage("viewerApplet_openFailedHttp"); //$NON-NLS-1$
							openErrorDetails = getMessage(
									"viewerApplet_openFailedHttp_details", //$NON-NLS-1$
									new String[] {
											String.valueOf(httpException
													.getStatusCode()),
											x.getMessage() });
						}
					} else {

						openErrorMessage = getMessage("viewerApplet_openFailed"); //$NON-NLS-1$
						openErrorDetails = getMessage("viewerApplet_openFailed_details", //$NON-NLS-1$
								new String[] { x.getClass().getName(),
										x.getMessage() });
					}

					MessageDialog.showErrorDialog(info.gdv,
							getMessage("viewerApplet_appletTitle"), //$NON-NLS-1$
							openErrorMessage, openErrorDetails); //$NON-NLS-1$
				}

				AppletLogger.logExit(this, methodName);
			}
		}

		/**
		 * Closes the stream last opened by this thread, if any; a failing close is only logged.
		 */
		private void closeDocInputStream() {
			if (docInputStream != null) {
				try {
					docInputStream.close();
				} catch (IOException x) {
					AppletLogger.logInfo(this, "closeDocInputStream", x
							.toString());
				}
			}
		}
	}

	/**
	 * Must be called off the event thread, since invokeAndWait cannot run on it; focus is
	 * requested only while docClosed is false.
	 */
	public void focusViewer() {
		String methodName = "focusViewer";
		AppletLogger.logEntry(this, methodName);
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// if there is no document currently being viewed, don't
					// focus on the viewer area
					if (!docClosed) {
						requestFocus();
					}
				}
			});
		} catch (Exception x) {
			AppletLogger.logError(this, methodName, x);
			docDisplayed = false;
		}

		AppletLogger.logExit(this, methodName);
	}

	public boolean promptBeforeClosing() {
		final String methodName = "promptBeforeClosing";
		AppletLogger.logEntry(this, methodName);
		// Reset first so the field reports only this call's outcome; it is set on the event thread
		// and read after invokeAndWait returns.
		okToClose = false;

		if (document == null) // document has already been closed
		{
			AppletLogger.logInfo(this, methodName, "document already closed"); //$NON-NLS-1$
			okToClose = true;
		} else {
			AppletLogger.logInfo(this, methodName, "prompting"); //$NON-NLS-1$
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						String methodName = "run";
						try {
							// okay to close document if there are no unsaved modifications
							if (info.gdv.promptBeforeClosing(document)) {
								AppletLogger.logInfo(this, methodName,
										"okay to continue with close"); //$NON-NLS-1$
								okToClose = true;
							}
						} catch (Exception ex) {
							AppletLogger
									.logInfo(
											this,
											methodName,
											"exception occured, likely due to document open partially completed: " //$NON-NLS-1$
													+ ex.getClass().getName());
							// An exception from the viewer's prompt, as with a partly opened
							// document, counts as permission to close.
							okToClose = true;
						}
					}
				});
			} catch (InterruptedException x) {
				AppletLogger.logError(this, methodName, x);
			} catch (InvocationTargetException x) {
				AppletLogger.logError(this, methodName, x);
			}
		}

		AppletLogger.logExit(this, methodName);
		return okToClose;
	}

	private boolean okToClose;
	/**
	 * Holds the last close result. It stays true after a close until swingDisplayDocument or
	 * refreshDocument resets it.
	 */
	private boolean docClosed;
	
	public boolean closeDocument() {
		return closeDocument(true, true);
	}

	/**
	 * Raised while a call entered from JavaScript runs, so closeDocument sends its Swing work
	 * through jsListener.
	 */
	private boolean inJSCall = false;
	
	/**
	 * Closes without prompting and unlocks with cancelCheckout true, since unlockDocument receives
	 * the inverse of prompt.
	 */
	public void jsCloseDocumentNoPrompt() {
		String methodName = "closeAndUnlockDocumentWithNoPrompting";
		AppletLogger.logEntry(this, methodName);
		
		inJSCall = true;
		closeDocument(true, false);
		inJSCall = false;
		
		AppletLogger.logExit(this, methodName);
	}
	
	public void jsSave() {
		String methodName = "saveAnnotations";
		AppletLogger.logEntry(this, methodName);
		
		// inJSCall is raised around the viewer's save, which runs on the event thread; failures of
		// the wait are logged and the flag is lowered after the wait.
		inJSCall = true;
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					info.gdv.save();
				}
			});
		} catch (InterruptedException x) {
			AppletLogger.logError(this, methodName, x);
		} catch (InvocationTargetException x) {
			AppletLogger.logError(this, methodName, x);
		}
		inJSCall = false;
		
		AppletLogger.logExit(this, methodName);
	}
	
	public boolean closeDocument(final boolean unlock, final boolean prompt) {
		String methodName = "closeDocument";
		AppletLogger.logEntry(this, methodName);

		try {
			// On the event thread the close runs directly. Elsewhere it goes through jsListener
			// during JavaScript calls that have a listener, and through SwingUtilities otherwise.
			// The result comes back in docClosed, so an interrupted wait returns the field's
			// previous value.
			if (SwingUtilities.isEventDispatchThread()) {
				docClosed = swingCloseDocument(unlock, prompt);
			} else {
				Runnable swingCloseDocument = new Runnable() {
					public void run() {
						docClosed = swingCloseDocument(unlock, prompt);
					}
				};
				
				if (inJSCall && jsListener != null) {
					AppletLogger.logInfo(this, methodName, "Invoking to close the document.");
					
					jsListener.invokeAndWait(swingCloseDocument);
				} else {
					SwingUtilities.invokeAndWait(swingCloseDocument);	
				}								
			}			
		} catch (InterruptedException x) {
			AppletLogger.logError(this, methodName, x);
		} catch (InvocationTargetException x) {
			AppletLogger.logError(this, methodName, x);
		}
		
		AppletLogger.logExit(this, methodName);
		return docClosed;
	}

	private boolean swingCloseDocument(boolean unlock, boolean prompt) {
		String methodName = "swingCloseDocument";
		AppletLogger.logEntry(this, methodName);
		boolean closed = false;
		
		// docClosed stays true after a close until another document is displayed, so repeated closes
		// return true without touching the viewer.
		if (docClosed || document == null) {
			AppletLogger.logInfo(this, methodName,
					"Document already closed"); //$NON-NLS-1$
			AppletLogger.logExit(this, methodName);
			return true;
		} else {
			// Don't allow the gdv to be closed by two threads simultaneously
			synchronized (info.gdv) {
				// Prompt before closing only if requested
				boolean okToClose = false;
				// With prompting, the viewer decides and may keep the document open; in that case
				// false is returned and no table entry is removed.
				if (prompt) {
					AppletLogger.logInfo(this, methodName,
							"Prompting prior to closing"); //$NON-NLS-1$
					
					okToClose = info.gdv.promptBeforeClosing(document);
				} else {
					okToClose = true;
				}
									
				if (okToClose) {
					AppletLogger.logInfo(this, methodName,
							"Closing document in gdv"); //$NON-NLS-1$

					info.gdv.closeDocument(document, prompt);
					closed = true;
				}
			}

			// The viewer may be locked if the document was editable
			if (closed && unlock) {
				// Called only after the close went ahead; unlockDocument does nothing unless the
				// document is locked.
				unlockDocument(!prompt);
			}

			if (closed) {
				// Removes this document's entries, and its annotation set's entries, from the
				// instance and static tables, so the getters fall back to their defaults for these
				// objects.
				info.docToURL.remove(document);
				editableDocumentsMap.remove(document);
				if (annoSet != null) {
					editableAnnotationsMap.remove(annoSet);
					docPrivilegesMap.remove(annoSet);
				}

				info.docToDocName.remove(document);
				info.docToServerType.remove(document);
				docPrivilegesMap.remove(document);
				docLoadInfoMap.remove(document);
				document = null;
			}

			AppletLogger.logExit(this, methodName);
			return closed;
		}
	}

	/**
	 * Only a locked, non-editable document gets a server unlock. "cm" and "ci" send unlock.do and
	 * clear locked only when the reply has no errors key, leaving it set on HTTP or parse failure;
	 * other server types just clear the flag.
	 */
	void unlockDocument(boolean cancelCheckout) {
		String methodName = "unlockDocument";
		AppletLogger.logEntry(this, methodName);
		
		if (locked) {
			statusBar.setStatusMessage(getMessage("viewerApplet_statusUnlocking"));
			info.gdv.setCursor(new Cursor(Cursor.WAIT_CURSOR));

			// If the document is not editable, unlock(check in) is called
			if (!isDocumentEditable(document)) {
				URL docURL = (URL) info.docToURL.get(document);
				String serverType = (String) info.docToServerType.get(document);

				if (serverType != null && serverType.equals("cm")) {
					try {
						// Built relative to the document URL's directory: with query
						// "id=5&transform=native", this gives
						// "unlock.do?alt_output=JSON&id=5&transform=native", with "&debug=true"
						// after alt_output when debug logging is on.
						StringBuffer sbCheckInURL = new StringBuffer("unlock.do");
						sbCheckInURL.append("?alt_output=JSON");
						if (AppletLogger.isDebugLogged()) {
							sbCheckInURL.append("&debug=true");
						}
						sbCheckInURL.append("&").append(docURL.getQuery());

						URL checkInURL = new URL(docURL, sbCheckInURL.toString());
						AppletLogger.logInfo(this, methodName,
								"Invoking checkin for CM: " + checkInURL.toString());
						URLConnection checkInURLConn = SecurityUtil.openConnection(checkInURL);

						try {
							InputStream checkInResponseStream = checkInURLConn
									.getInputStream();

							ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
							byte[] buf = new byte[1024];
							// Reads until read returns -1 at end of stream; the bytes are decoded
							// as UTF-8 below.
							for (int len = checkInResponseStream.read(buf); len > 0; 
									len = checkInResponseStream.read(buf)) {
								responseBytes.write(buf, 0, len);
							}
							checkInResponseStream.close();
														
							AppletLogger.logInfo(this, methodName,
									"Server returned JSON: "
											+ responseBytes.toString("UTF-8")); //$NON-NLS-1$
							
							JSONObject jsonObject = parseJSONObject(
									responseBytes.toString("UTF-8"));
							
							// An errors key shows the server's JSON in a dialog and keeps the
							// document locked.
							if (jsonObject.containsKey(ERRORS)) {
								MessageDialog
										.showErrorDialog( //$NON-NLS-1$
												info.gdv,
												getMessage("viewerApplet_appletTitle"), //$NON-NLS-1$
												getMessage("viewerApplet_unlockFailed"), //$NON-NLS-1$
												jsonObject);
							} else {
								AppletLogger.logInfo(this, methodName,
										"Appears that document was checked in successfully");
								locked = false;
							}
						} catch (Exception x) {
							AppletLogger.logInfo(this, methodName,
									"Couldn't open or parse JSON response from server: "
											+ x);
							AppletLogger.logError(this, methodName, x);
						}
					} catch (Exception x) {
						AppletLogger.logError(this, methodName, x);
					}

				} else if (serverType != null && serverType.equals("ci")) {
					try {
						// Same request as for "cm", but without the debug flag.
						URL checkInURL = new URL(docURL,
								"unlock.do?alt_output=JSON&" + docURL.getQuery());
						AppletLogger.logInfo(this, methodName,
								"Invoking checkin for CM: "
										+ checkInURL.toString());
						URLConnection checkInURLConn = SecurityUtil.openConnection(checkInURL);

						try {
							InputStream checkInResponseStream = checkInURLConn
									.getInputStream();

							ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
							byte[] buf = new byte[1024];
							for (int len = checkInResponseStream.read(buf); len > 0; len = checkInResponseStream
									.read(buf)) {
								responseBytes.write(buf, 0, len);
							}
							checkInResponseStream.close();
							
							AppletLogger.logInfo(this, methodName,
									"Server returned JSON: "
											+ responseBytes.toString("UTF-8")); //$NON-NLS-1$										
							
							JSONObject jsonObject = parseJSONObject(
									responseBytes.toString("UTF-8"));
							
							if (jsonObject.containsKey(ERRORS)) {
								MessageDialog
										.showErrorDialog( //$NON-NLS-1$
												info.gdv,
												getMessage("viewerApplet_appletTitle"), //$NON-NLS-1$
												getMessage("viewerApplet_unlockFailed"), //$NON-NLS-1$
												jsonObject);
							} else {
								AppletLogger.logInfo(this, methodName,
										"Appears that document was checked in successfully");
								locked = false;
							}
						} catch (Exception x) {
							AppletLogger.logInfo(this, methodName,
									"Couldn't open or parse JSON response from server: "
											+ x);
						}
					} catch (Exception x) {
						AppletLogger.logError(this, methodName, x);
					}
				} else {
					// Unlock it
					locked = false;
				}

				info.gdv.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				statusBar.clearStatusMessage();
			}
		}

		AppletLogger.logExit(this, methodName);
	}

	// For CM, retrieves bookmarks and versioning policy
	@SuppressWarnings("unchecked")
	CMBBookmark[] retrieveBookmarks() {
		// Only "cm" documents are queried; others get null. On a non-200 status the error stream
		// is read, so the server's JSON error body is still parsed. The result is null on an
		// errors key, a reply without "bookmarks" or any exception, and otherwise an array that
		// may be empty.
		String methodName = "retrieveBookmarks";
		AppletLogger.logEntry(this, methodName);

		CMBBookmark[] bookmarks = null;
		String serverType = (String) info.docToServerType.get(document);
		if (serverType != null && serverType.equals("cm")) {
			statusBar.setStatusMessage(getMessage("viewerApplet_statusRetrievingBookmarks"));
			info.gdv.setCursor(new Cursor(Cursor.WAIT_CURSOR));

			URL docURL = (URL) info.docToURL.get(document);
			try {
				URL retrieveBookmarksURL = new URL(docURL,
						"getBookmarks.do?" + docURL.getQuery());
				AppletLogger.logInfo(this, methodName,
						"Invoking retrieve bookmarks for CM: "
								+ retrieveBookmarksURL.toString());
				URLConnection urlConnection = SecurityUtil.openConnection(retrieveBookmarksURL);

				InputStream responseStream;
				if (urlConnection instanceof HttpURLConnection) {
					// Check for errors
					HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;
					if (httpUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						responseStream = httpUrlConnection.getErrorStream();
					} else {
						responseStream = urlConnection.getInputStream();
					}
				} else {
					responseStream = urlConnection.getInputStream();
				}

				ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				for (int len = responseStream.read(buf); len > 0; len = responseStream
						.read(buf)) {
					responseBytes.write(buf, 0, len);
				}
				responseStream.close();
				
				AppletLogger.logInfo(this, methodName, "Server returned JSON: "
						+ responseBytes.toString("UTF-8")); //$NON-NLS-1$
				
				JSONObject jsonResponseObject = parseJSONObject(
						responseBytes.toString("UTF-8"));
				
				if (jsonResponseObject.containsKey(ERRORS)) {
					AppletLogger.logError(this, methodName,
							"Retrieve bookmarks request returned errors");
					MessageDialog.showErrorDialog(
							info.gdv,
							getMessage("viewerApplet_appletTitle"), //$NON-NLS-1$
							getMessage("viewerApplet_retrieveBookmarksFailed"), //$NON-NLS-1$
							jsonResponseObject);
				} else if (jsonResponseObject.containsKey("bookmarks")) {
					AppletLogger.logInfo(this, methodName,
							"Retrieve bookmarks request was successful");

					JSONArray jsonBookmarksArray = (JSONArray) jsonResponseObject
							.get("bookmarks");
					// Each entry needs page, name and timestamp; a missing one throws inside the
					// loop, which ends in the error dialog and a null result.
					bookmarks = new CMBBookmark[jsonBookmarksArray.size()];

					for (int i = 0; i < bookmarks.length; i++) {
						JSONObject jsonBookmarkObject = (JSONObject) jsonBookmarksArray
								.get(i);
						CMBBookmark bookmark = new CMBBookmark();
						// JSON values are read through their string form, so a numeric page 3
						// becomes "3" and then the Integer 3.
						bookmark.setPageNumber(new Integer(jsonBookmarkObject
								.get("page").toString()));
						bookmark.setName(jsonBookmarkObject.get("name")
								.toString());
						bookmark.setTimestamp(new Long(jsonBookmarkObject.get(
								"timestamp").toString()));
						bookmarks[i] = bookmark;
					}

					// The policy is updated only when the reply carries it; any value other than
					// "prompt" turns the version question off.
					if (jsonResponseObject.containsKey("versioningPolicy")) {
						String versioningPolicy = jsonResponseObject.get(
								"versioningPolicy").toString();
						optionallyVersioningBookmarks = versioningPolicy
								.equals("prompt");
					}
				}
			} catch (Exception x) {
				AppletLogger.logError(this, methodName, x);
				MessageDialog.showErrorDialog(info.gdv,
						getMessage("viewerApplet_appletTitle"), //$NON-NLS-1$
						getMessage("viewerApplet_retrieveBookmarksFailed") //$NON-NLS-1$
								+ "\n\n" + x.getClass().getName() + " "
								+ x.getMessage());
			}

			info.gdv.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			statusBar.clearStatusMessage();
		}

		AppletLogger.logExit(this, methodName);
		return bookmarks;
	}

	// For CM, saves the bookmarks
	@SuppressWarnings("unchecked")
	boolean saveBookmarks(final CMBBookmark[] bookmarks) {
		// Sends the complete list, not changes: an object holding a "bookmarks" array of page,
		// name and timestamp objects and a "newVersion" flag. Returns true only when the reply has
		// no errors key; the page's bookmarksUpdated is then called later on the event thread with
		// the count as a string.
		String methodName = "updateBookmarks";
		AppletLogger.logEntry(this, methodName);

		boolean saved = false;
		URL docURL = (URL) info.docToURL.get(document);
		String serverType = (String) info.docToServerType.get(document);

		try {
			JSONObject jsonRequestObject = new JSONObject();

			// create a JSONArray for the list of bookmark JSONObjects
			JSONArray jsonBookmarksArray = new JSONArray();
			for (int i = 0; i < bookmarks.length; i++) {
				CMBBookmark bookmark = bookmarks[i];

				// create a JSON bookmark object
				JSONObject jsonBookmarkObject = new JSONObject();
				JSONUtils.put(jsonBookmarkObject, "page", bookmark.getPageNumber());
				jsonBookmarkObject.put("name", bookmark.getName());
				JSONUtils.put(jsonBookmarkObject, "timestamp", bookmark
						.getTimestamp());
				jsonBookmarksArray.add(jsonBookmarkObject);
			}
			jsonRequestObject.put("bookmarks", jsonBookmarksArray);

			// Check the bookmarks versioning policy
			boolean newVersion = false;
			if (optionallyVersioningBookmarks)
			{
				AppletLogger.logInfo(this, methodName, "Prompting for new version");

				// Yes sets newVersion, No keeps it false, and closing the dialog abandons the save
				// before anything is sent.
				int reply = JOptionPane.showConfirmDialog(null, getMessage("viewerApplet_newVersionPrompt"), getMessage("viewerApplet_appletTitle"),
						JOptionPane.YES_NO_OPTION);

				if (reply == JOptionPane.YES_OPTION) {
					newVersion = true;
				} else if (reply == JOptionPane.NO_OPTION) {
					newVersion = false;
				} else // dialog closed
				{
					AppletLogger.logExit(this, methodName);
					return false;
				}
			}
			JSONUtils.put(jsonRequestObject, "newVersion", newVersion);

			// convert request to bytes
			byte[] jsonRequestBytes = jsonRequestObject.toString().getBytes(
					"UTF-8");

			statusBar.setStatusMessage(getMessage("viewerApplet_statusSavingBookmarks"));
			info.gdv.setCursor(new Cursor(Cursor.WAIT_CURSOR));

			URL updateBookmarksURL = new URL(docURL, "updateBookmarks.do?" + docURL.getQuery());
			AppletLogger.logInfo(this, methodName,
					"Invoking update bookmarks for CM: "
							+ updateBookmarksURL.toString());
			URLConnection urlConnection = updateBookmarksURL.openConnection();
			// Output must be enabled before getOutputStream. The length header counts UTF-8 bytes
			// rather than characters, so names with non-ASCII letters are measured correctly.
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			if (urlConnection instanceof HttpURLConnection) {
				// Set POST method
				HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;
				httpUrlConnection.setRequestMethod("POST");
			}
			urlConnection.setRequestProperty("Content-Type", "text/json");
			urlConnection.setRequestProperty("Content-Length", String
					.valueOf(jsonRequestBytes.length));

			OutputStream requestStream = urlConnection.getOutputStream();
			requestStream.write(jsonRequestBytes);
			requestStream.flush();

			// get the response
			InputStream responseStream;
			if (urlConnection instanceof HttpURLConnection) {
				// Check for errors
				HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;
				// On a non-200 status the error stream is read, so a JSON error body reaches the
				// check below.
				if (httpUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					responseStream = httpUrlConnection.getErrorStream();
				} else {
					responseStream = urlConnection.getInputStream();
				}
			} else {
				responseStream = urlConnection.getInputStream();
			}

			ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int len = responseStream.read(buf); len > 0; len = responseStream
					.read(buf)) {
				responseBytes.write(buf, 0, len);
			}
			responseStream.close();
			
			AppletLogger.logInfo(this, methodName, "Server returned JSON: "
					+ responseBytes.toString("UTF-8")); //$NON-NLS-1$
			
			// Cursor and status are reset before parsing so any following dialog appears with the
			// normal cursor.
			info.gdv.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			statusBar.clearStatusMessage();

			JSONObject jsonResponseObject = parseJSONObject(
					responseBytes.toString("UTF-8"));
			
			if (jsonResponseObject.containsKey(ERRORS)) {
				MessageDialog
						.showErrorDialog( //$NON-NLS-1$
								info.gdv,
								getMessage("viewerApplet_appletTitle"), //$NON-NLS-1$
								getMessage("viewerApplet_saveBookmarksFailed"), //$NON-NLS-1$
								jsonResponseObject);
			} else {
				AppletLogger.logInfo(this, methodName, "Save bookmarks completed successfully");
				saved = true;
			}
		} catch (Exception x) {
			AppletLogger.logError(this, methodName, x);
			info.gdv.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			statusBar.clearStatusMessage();
			MessageDialog
					.showErrorDialog( //$NON-NLS-1$
							info.gdv,
							getMessage("viewerApplet_appletTitle"), //$NON-NLS-1$
							getMessage("viewerApplet_saveBookmarksFailed") //$NON-NLS-1$
									+ "\n\n" + x.getClass().getName() + " "
									+ x.getMessage());
		}

		// call javascript bookmarksUpdated method
		if (saved) {
			// The page is notified later on the event thread; the final bookmarks parameter is
			// captured for the count.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						synchronized (JSObject.class) {
							JSObject jsObject = JSObject.getWindow(ViewerApplet.this);
							jsObject.call("bookmarksUpdated", new String[] { String.valueOf(bookmarks.length) }); //$NON-NLS-1$ //$NON-NLS-2$
						}
					} catch (Exception x) {
						// Ignore the exception since this call can fail for a
						// variety of benign reasons
					}
				}
			});
		}

		AppletLogger.logExit(this, methodName);
		return saved;
	}

	public CMBGenericDocViewer getGenericDocViewer() {
		return info.gdv;
	}

	/**
	 * Null while nothing is open, while a document is still loading, and after a close.
	 */
	public CMBDocument getDocument() {
		return document;
	}

	/**
	 * Mirrors the open thread's suffixes and code-base resolution so the result equals the
	 * toString of a docToURL value. A malformed URL comes back unresolved and then matches no
	 * stored URL.
	 */
	private String resolveDocUrl(String docUrl, String serverType) {
		String updatedDocUrl = docUrl;
		if ("od".equals(serverType)) {
			updatedDocUrl = docUrl + "&transform=native&include_segment_info=true";
		} else if ("cm".equals(serverType)) {
			updatedDocUrl = docUrl + "&transform=native";
		}
		try {
			return new URL(getCodeBase(), updatedDocUrl).toString();
		} catch (MalformedURLException x) {
			return updatedDocUrl;
		}
	}

	/**
	 * Drops everything from the last dot on: "/docs/a.tif" gives "/docs/a", and a name without a
	 * dot is returned unchanged.
	 */
	private static String getFileNameWithPath(String filename) {
		int extIndex = filename.lastIndexOf('.');
		String partName;
		if (extIndex != -1)
			partName = filename.substring(0, extIndex);
		else
			partName = filename;
		return partName;
	}

	/**
	 * Precedence runs from the contentType parameter, which applies to every document this applet
	 * opens, to the response header, then to the text after the URL's last dot. Any result of four
	 * characters or fewer is treated as an extension and mapped by guessMimeType, so "pdf" from
	 * any source becomes "application/pdf".
	 */
	private String getContentType(String docURLString,
			URLConnection docUrlConnection) {
		String methodName = "getContentType";
		AppletLogger.logEntry(this, methodName);
		
		// retrieve contentType passed in from browser parms.
		String contentType = getParameter(APPLET_PARAM_CONTENT_TYPE);
		AppletLogger.logInfo(this, methodName, "Content type parameter: " + contentType);
		
		if (contentType == null) {
			contentType = docUrlConnection.getContentType();
			AppletLogger.logInfo(this, methodName, "Content type from response header: " + contentType);
			
			// the content type might be followed by parameters (usually the
			// charset)
			// so get rid of these before performing the comparison below
			if (contentType != null && contentType.indexOf(';') > 0) {
				// Parameters after the type are dropped: "application/pdf; charset=x" becomes
				// "application/pdf".
				contentType = contentType.substring(0, contentType
						.indexOf(';'));
				contentType = contentType.trim();
			}

			// Ignore values that do not help us determine the content type
			if (contentType != null
					&& (contentType.equals("application/binary")
							|| contentType.equals("text/plain") || contentType
							.equals("content/unknown"))) {
				// These generic values are discarded so the URL's extension decides instead.
				contentType = null;
			}
		}

		if (contentType == null) {
			// When the URL has no dot, lastIndexOf gives -1 and the whole URL string is taken.
			contentType = docURLString.substring(docURLString.lastIndexOf('.') + 1);
			AppletLogger.logInfo(this, methodName, "Content type parsed from URL: " + contentType);
		}

		// Users may also specify an extension instead of a content type (e.g. they may
		// pass in 'doc' instead of 'application/msword')
		// Length of 4 is reasonable for detecting a possible extension
		if (contentType != null && contentType.length() <= 4) {
			contentType = guessMimeType(contentType);			
			AppletLogger.logInfo(this, methodName, "Content type after guessing from extension: " + contentType);
		}

		AppletLogger.logInfo(this, methodName, "Content type: " + contentType);

		AppletLogger.logExit(this, methodName);
		return contentType;
	}

	/**
	 * Prefers the Content-Encoding header, then a charset parameter in the content type, then the
	 * platform's default encoding as reported by an OutputStreamWriter.
	 */
	private String getContentEncoding(URLConnection docUrlConnection) {
		String methodName = "getContentEncoding";
		AppletLogger.logEntry(this, methodName);
		
		String contentEncoding = docUrlConnection.getContentEncoding();
		
		if (contentEncoding == null) {
			// The content encoding may be returned in the content type response
			// header (e.g. for xml files)
			String contentType = docUrlConnection.getContentType();
			if (contentType != null && contentType.indexOf("charset=") > 0 ) {
				// Takes the rest of the header after "charset=", trimmed: "text/xml;
				// charset=UTF-8" gives "UTF-8".
				contentEncoding = contentType.substring(contentType.indexOf("charset=") + 8).trim();
			} 
			
			if (contentEncoding == null) {
				// Get the platform-dependent file encoding (cp1252 for
				// windows) as the default
				OutputStreamWriter w = new OutputStreamWriter(new ByteArrayOutputStream());
				contentEncoding = w.getEncoding();	
			}				
		}
		
		AppletLogger.logExit(this, methodName);
		return contentEncoding;
	}

	/**
	 * Matches case-insensitively, so "TIF" gives "image/tiff". An unknown extension gives
	 * "application/binary", which is returned as is even though getContentType discards that value
	 * when it comes from a header.
	 */
	private String guessMimeType(String extension) {
		extension = extension.toLowerCase();
		
		if (extension.equals("gif"))
			return "image/gif"; //$NON-NLS-1$
		if (extension.equals("jpg") || extension.equals("jpeg"))
			return "image/jpeg"; //$NON-NLS-1$ //$NON-NLS-2$
		if (extension.equals("tif") || extension.equals("tiff"))
			return "image/tiff"; //$NON-NLS-1$ //$NON-NLS-2$
		if (extension.equals("pdf"))
			return "application/pdf"; //$NON-NLS-1$
		if (extension.equals("mda"))
			return "application/vnd.ibm.modcap"; //$NON-NLS-1$
		if (extension.equals("afp"))
			return "application/afp"; //$NON-NLS-1$
		if (extension.equals("lin"))
			return "application/line"; //$NON-NLS-1$
		if (extension.equals("txt"))
			return "text/plain"; //$NON-NLS-1$
		if (extension.equals("htm") || extension.equals("html"))
			return "text/html"; //$NON-NLS-1$ //$NON-NLS-2$
		if (extension.equals("rtf"))
			return "text/richtext"; //$NON-NLS-1$
		if (extension.equals("doc"))
			return "application/msword"; //$NON-NLS-1$
		if (extension.equals("ppt"))
			return "application/vnd.ms-powerpoint"; //$NON-NLS-1$
		if (extension.equals("lwp"))
			return "application/vnd.lotus-wordpro"; //$NON-NLS-1$ //$NON-NLS-2$
		if (extension.equals("123"))
			return "application/vnd.lotus-1-2-3"; //$NON-NLS-1$
		if (extension.equals("prz"))
			return "application/vnd.lotus-freelance"; //$NON-NLS-1$
		if (extension.equals("xls"))
			return "application/vnd.ms-excel"; //$NON-NLS-1$
		if (extension.equals("wp"))
			return "application/wordperfect5.1"; //$NON-NLS-1$
		if (extension.equals("bmp"))
			return "image/bmp"; //$NON-NLS-1$
		if (extension.equals("pcx"))
			return "image/pcx"; //$NON-NLS-1$
		if (extension.equals("dcx"))
			return "image/dcx"; //$NON-NLS-1$
		if (extension.equals("xml"))
			return "text/xml"; //$NON-NLS-1$
		// else
		return "application/binary"; //$NON-NLS-1$
	}

	// Writes the annotation set of a saved document back to the server
	private static class DocSaveListener implements CMBGenericDocSaveListener {
		/**
		 * Static nested class, so it reaches the viewer and the document tables only through the
		 * InstanceInfo it was built with.
		 */
		InstanceInfo info;
		HttpServletRequest request = null;

		public DocSaveListener(InstanceInfo info) {
			this.info = info;
		}

		public DocSaveListener(HttpServletRequest request, InstanceInfo info) {
			this.info = info;
			this.request = request;
		}

		/**
		 * Save-as-new and modified document content are rejected by throwing a RuntimeException,
		 * so only annotation sets are uploaded. "cm" and "p8" POST to updateAnnotations.do with
		 * the annotation position, "ci" without it, and other types POST to the sibling .ann_json
		 * file. The set is marked clean only when the upload is judged successful.
		 */
		public void genericDocSave(CMBGenericDocSaveEvent evt) {
			String methodName = "genericDocSave";
			AppletLogger.logEntry(this, methodName);

			if (evt.getSaveAsNew()) {
				throw new RuntimeException("Save as New not supported");
			}

			if (evt.getDocument().isModified()) {
				throw new RuntimeException("Document save not supported");
			}

			CMBAnnotationSet annoSet = evt.getAnnotationSet();
			CMBDocument document = evt.getDocument();

			try {
				info.gdv.setCursor(new Cursor(Cursor.WAIT_CURSOR));

				// Looked up by the event's document, which must have been loaded through this
				// InstanceInfo for its URL and server type to be found.
				String serverType = (String) info.docToServerType.get(document);
				URL docURL = (URL) info.docToURL.get(document);
				URLConnection annoURLConn = null;

				if (serverType != null && serverType.equals("cm")) {
					URL annoURL = new URL(docURL,
							"updateAnnotations.do?alt_input=JSON&" +
									docURL.getQuery()
									+ "&annotation_position=" + //$NON-NLS-1$
									document.getAnnotationPosition());
					AppletLogger.logInfo(this, methodName,
							"Updating annotations to CM: " //$NON-NLS-1$
									+ annoURL.toString());
					annoURLConn = annoURL.openConnection();
					annoURLConn.setDoOutput(true);
					annoURLConn.setUseCaches(false);
					if (annoURLConn instanceof HttpURLConnection) {
						((HttpURLConnection) annoURLConn).setRequestMethod("POST");
					}
				} else if (serverType != null && serverType.equals("p8")) {
					URL annoURL = new URL(docURL,
							"updateAnnotations.do?alt_input=JSON&" +
									docURL.getQuery()
									+ "&annotation_position=" + //$NON-NLS-1$
									document.getAnnotationPosition());
					AppletLogger.logInfo(this, methodName,
							"Updating annotations to P8: " //$NON-NLS-1$
									+ annoURL.toString());
					annoURLConn = annoURL.openConnection();
					annoURLConn.setDoOutput(true);
					annoURLConn.setUseCaches(false);
					if (annoURLConn instanceof HttpURLConnection) {
						((HttpURLConnection) annoURLConn).setRequestMethod("POST");
					}
				} else if (serverType != null && serverType.equals("ci")) {
					URL annoURL = new URL(docURL,
							"updateAnnotations.do?alt_input=JSON&" +
									docURL.getQuery());
					AppletLogger.logInfo(this, methodName,
							"Updating annotations to CE: " //$NON-NLS-1$
									+ annoURL.toString());
					annoURLConn = annoURL.openConnection();
					annoURLConn.setDoOutput(true);
					annoURLConn.setUseCaches(false);
					if (annoURLConn instanceof HttpURLConnection) {
						((HttpURLConnection) annoURLConn).setRequestMethod("POST");
					}
				} else {
					// write to the .ann_json file next to the document
					String docPath = docURL.getPath();
					String baseName = getFileNameWithPath(docPath);
					URL annoURL = new URL(docURL, baseName + ".ann_json");
					AppletLogger.logInfo(this, methodName,
							"Writing to annotation file " //$NON-NLS-1$
									+ annoURL.toString());
					annoURLConn = annoURL.openConnection();
					annoURLConn.setDoOutput(true);
					if (annoURLConn instanceof HttpURLConnection) {
						((HttpURLConnection) annoURLConn).setRequestMethod("POST");
					}
				}

				AppletLogger.logInfo(this, methodName, "Getting annotations as JSON");
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				// Raised only for the duration of the write; the outer catch lowers it again if
				// the write throws.
				savingToServer = true;
				annoSet.write(byteStream);
				savingToServer = false;
				byte[] annoBytes = byteStream.toByteArray();
				AppletLogger.logInfo(this, methodName,
						"Annotations written to byte array, length: " + annoBytes.length);

				// nothing to save
				if (annoBytes.length == 0) {
					// An empty serialization means there is nothing to save. No request is sent,
					// since the connection opened above is not used until getOutputStream.
					info.gdv.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					AppletLogger.logExit(this, methodName);
					return;
				}

				AppletLogger.logInfo(this, methodName, "Invoking annotationSet.write");
				// Content-Length is the byte count of the serialized set.
				annoURLConn.setRequestProperty("Content-Type", "text/json");
				annoURLConn.setRequestProperty("Content-Length", String
						.valueOf(annoBytes.length));

				OutputStream annoOutputStream = annoURLConn.getOutputStream();
				annoOutputStream.write(annoBytes);
				annoOutputStream.flush();

				JSONArray jsonErrors = null;
				try {
					InputStream annoUpdateResponseStream;
					// On a non-200 status the error stream is read, so the server's JSON error
					// body can be shown in the dialog.
					if (annoURLConn instanceof HttpURLConnection) {
						// Check for errors
						HttpURLConnection httpUrlConnection = (HttpURLConnection) annoURLConn;
						if (httpUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
							annoUpdateResponseStream = httpUrlConnection.getErrorStream();
						} else {
							annoUpdateResponseStream = annoURLConn.getInputStream();
						}
					} else {
						annoUpdateResponseStream = annoURLConn.getInputStream();
					}

					ByteArrayOutputStream annotationBytes = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					for (int len = annoUpdateResponseStream.read(buf); len > 0; len = annoUpdateResponseStream
							.read(buf)) {
						annotationBytes.write(buf, 0, len);
					}
					annoUpdateResponseStream.close();

					AppletLogger.logInfo(this, methodName, "Server returned JSON: "
							+ annotationBytes.toString("UTF-8")); //$NON-NLS-1$

					JSONObject jsonResponseObject = parseJSONObject(
							annotationBytes.toString("UTF-8"));

					if (annoURLConn instanceof HttpURLConnection) {
						HttpURLConnection httpAnnoURLConn = (HttpURLConnection) annoURLConn;
						int responseCode = httpAnnoURLConn.getResponseCode();
						AppletLogger.logInfo(this, methodName,
								"Http response code: " + responseCode);
						// A status below 400 with no errors in the response clears the dirty flag.
						// Otherwise the dialog shows the response and the set stays dirty.
						if (responseCode < 400 && jsonErrors == null
								&& !jsonResponseObject.containsKey(ERRORS)) {
							annoSet.setDirty(false);
						} else {
							MessageDialog.showErrorDialog(
									info.gdv,
									getMessage("viewerApplet_appletTitle"), //$NON-NLS-1$
									getMessage("viewerApplet_annotationSaveFailed"), //$NON-NLS-1$
									jsonResponseObject);
						}
					} else {
						// Connections that are not HTTP have no status, so reading a reply counts
						// as success.
						annoSet.setDirty(false);
					}
				} catch (Exception x) {
					// A reply that cannot be read or parsed is only logged, and the set stays
					// dirty.
					AppletLogger.logInfo(this, methodName,
							"Couldn't open or parse JSON response from server: "
									+ x);
				}

				info.gdv.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			} catch (Exception x) {
				// Any earlier failure, including a document missing from the URL or server-type
				// tables, is logged and leaves the set dirty.
				savingToServer = false;
				AppletLogger.logError(this, methodName, x);
			}

			AppletLogger.logExit(this, methodName);
		}
	}

	/**
	 * Page number that is currently being shown.
	 */
	public int getPageNumber() {
		return info.gdv.getCurrentPageNumber();
	}

	/**
	 * True when either the document content is modified or its annotation set is dirty; with
	 * nothing open it is false.
	 */
	public boolean isDirty() {
		String methodName = "isDirty";
		AppletLogger.logEntry(this, methodName);
		
		boolean isDirty = false;

		if (document != null && document.isModified()) {
			AppletLogger.logInfo(this, methodName, "Document is modified");
			isDirty = true;
		}

		if (annoSet != null && annoSet.isDirty()) {
			AppletLogger.logInfo(this, methodName, "Annotation set is dirty");
			isDirty = true;
		}

		AppletLogger.logExit(this, methodName);
		return isDirty;
	}

	/**
	 * False when nothing is open; otherwise the viewer reports whether this document is printing.
	 */
	public boolean isPrinting() {
		String methodName = "isPrinting";
		AppletLogger.logEntry(this, methodName);
		
		boolean isPrinting = false;

		if (document != null && info.gdv.isDocumentPrinting(document)) {
			AppletLogger.logInfo(this, methodName, "Document is printing");
			isPrinting = true;
		}

		AppletLogger.logExit(this, methodName);
		return isPrinting;
	}

	/**
	 * Reopens the current document with editable annotations only after a lock succeeded; a failed
	 * lock leaves everything as it was.
	 */
	void editDocument() {
		if (locked == false) {
			lockDocument();
		}

		if (locked) {
			refreshDocument(true, false);
		}
	}

	/**
	 * "cm" and "ci" send lock.do: with query "id=5", the request is
	 * "lock.do?alt_output=JSON&checkout_from=viewer_applet&id=5". locked becomes true only when
	 * the reply has no errors key. For "cm" an exception is only logged, while for "ci" it also
	 * shows a dialog. Other server types are locked locally.
	 */
	void lockDocument() {
		String methodName = "lockDocument";
		AppletLogger.logEntry(this, methodName);
		
		statusBar.setStatusMessage(getMessage("viewerApplet_statusLocking"));
		String serverType = (String) info.docToServerType.get(document);
		if (serverType != null && serverType.equals("cm")) {
			// Checkout the document
			try {
				URL docURL = (URL) info.docToURL.get(document);
				String checkOutFromParam = "checkout_from=viewer_applet";
				URL checkOutURL = new URL(docURL,
						"lock.do?alt_output=JSON&" + checkOutFromParam + "&" + docURL.getQuery());
				AppletLogger.logInfo(this, methodName,
						"Invoking checkout for CM: " + checkOutURL.toString());

				URLConnection checkOutURLConn = SecurityUtil.openConnection(checkOutURL);
				InputStream checkOutResponseStream = checkOutURLConn.getInputStream();

				ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				for (int len = checkOutResponseStream
						.read(buf); len > 0; len = checkOutResponseStream
						.read(buf)) {
					responseBytes.write(buf, 0, len);
				}
				
				AppletLogger.logInfo(this, methodName, "Server returned JSON: "
						+ responseBytes.toString("UTF-8")); //$NON-NLS-1$
				
				JSONObject jsonResponseObject = parseJSONObject(
						responseBytes.toString("UTF-8"));
				
				if (jsonResponseObject.containsKey(ERRORS)) {
					AppletLogger.logError(this, methodName,
							"Checkout request returned errors");
					MessageDialog
							.showErrorDialog( //$NON-NLS-1$
									info.gdv,
									getMessage("viewerApplet_appletTitle"), //$NON-NLS-1$
									getMessage("viewerApplet_lockFailed"), //$NON-NLS-1$
									jsonResponseObject);
				} else {
					AppletLogger.logInfo(this, methodName,
							"Appears that document was checked out successfully");
					locked = true;
				}
				checkOutResponseStream.close();
			} catch (Exception x) {
				AppletLogger.logError(this, methodName, x);
			}
		} else if (serverType != null && serverType.equals("ci")) {
			// Checkout the document
			try {
				URL docURL = (URL) info.docToURL.get(document);
				String checkOutFromParam = "checkout_from=viewer_applet";
				URL checkOutURL = new URL(docURL,
						"lock.do?alt_output=JSON&" + checkOutFromParam + "&" + docURL.getQuery());
				AppletLogger.logInfo(this, methodName,
						"Invoking checkout for CE: " + checkOutURL.toString());

				URLConnection checkOutURLConn = SecurityUtil.openConnection(checkOutURL);
				InputStream checkOutResponseStream = checkOutURLConn.getInputStream();

				ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				for (int len = checkOutResponseStream
						.read(buf); len > 0; len = checkOutResponseStream
						.read(buf)) {
					responseBytes.write(buf, 0, len);
				}
				
				AppletLogger.logInfo(this, methodName, "Server returned JSON: "
						+ responseBytes.toString("UTF-8")); //$NON-NLS-1$
				
				JSONObject jsonResponseObject = parseJSONObject(
						responseBytes.toString("UTF-8"));
				
				if (jsonResponseObject.containsKey(ERRORS)) {
					AppletLogger.logError(this, methodName,
							"Checkout request returned errors");
					MessageDialog
							.showErrorDialog( //$NON-NLS-1$
									info.gdv,
									getMessage("viewerApplet_appletTitle"), //$NON-NLS-1$
									getMessage("viewerApplet_lockFailed"), //$NON-NLS-1$
									jsonResponseObject);
				} else {
					AppletLogger.logInfo(this, methodName, "Appears that document was checked out successfully");
					locked = true;
				}
				checkOutResponseStream.close();
			} catch (Exception x) {
				AppletLogger.logError(this, methodName, x);
				MessageDialog
						.showErrorDialog( //$NON-NLS-1$
								info.gdv,
								getMessage("viewerApplet_appletTitle"), //$NON-NLS-1$
								getMessage("viewerApplet_lockFailed")); //$NON-NLS-1$		
			}
		} else {
			// Lock it
			locked = true;
		}

		statusBar.clearStatusMessage();
	}

	/**
	 * Everything needed to reopen is read before the close, because swingCloseDocument removes
	 * these table entries. The close prompts but does not unlock, so the lock taken by
	 * editDocument survives. The saved page, scale and rectangle are applied once the document is
	 * shown again.
	 */
	void refreshDocument(boolean editableAnnotations, boolean editableDocument) {
		String methodName = "refreshDocument";
		AppletLogger.logEntry(this, methodName);
		
		String docUrlString = info.docToURL.get(document).toString();
		String docName = (String) info.docToDocName.get(document);
		String serverType = (String) info.docToServerType.get(document);
		DocPrivileges docPrivs = (DocPrivileges) docPrivilegesMap
				.get(document);

		int pageNo = info.gdv.getCurrentPageNumber();
		double scale = info.gdv.getScale();
		java.awt.Rectangle viewRect = info.gdv.getCurrentViewRectangle();
		InitialView initialView = new InitialView(pageNo, scale, viewRect);
		closeDocument(false, true);
		docClosed = false;
		
		displayDocument(docUrlString, docName, serverType, docPrivs,
				editableAnnotations, editableDocument, initialView);
		AppletLogger.logExit(this, methodName);
	}

	//
	// support for localized resources
	//
	private static ResourceBundle messages;

	/**
	 * Loaded once for the class under the default locale in effect at the first call, so applets
	 * started later in the same JVM share that bundle.
	 */
	private static void initializeMessages() {
		synchronized (ViewerApplet.class) {
			if (messages == null) {
				messages = PropertyResourceBundle.getBundle("com.ibm.ecm.applets.AppletMessages");
			}
		}
	}

	/**
	 * Returns the key itself when the bundle lacks it or has not been loaded yet.
	 */
	static String getMessage(String key) {
		try {
			return messages.getString(key);
		} catch (Exception e) {
			return key;
		}
	}

	/**
	 * Fills {0}, {1} and so on from inserts, as in the open-failure details with a class name and
	 * message; any failure returns the bare key.
	 */
	static String getMessage(String key, String[] inserts) {
		try {
			String pattern = messages.getString(key);
			if (pattern == null) {
				return key;
			}
			return MessageFormat.format(pattern, inserts);
		} catch (Exception e) {
			return key;
		}
	}

	/**
	 * Uses the most specific tag value that differs from the current default: variant, then
	 * country, then language. With default en_US, language "fr" with country "FR" gives fr_FR,
	 * while "fr" with country "US" gives plain fr, since a matching country is skipped. A null
	 * language with a differing country or variant makes the Locale constructor throw, which is
	 * logged and leaves the locale unchanged.
	 */
	void setDefaultLocale() {
		String methodName = "setDefaultLocale";
		String language = getParameter(APPLET_PARAM_LANGUAGE);
		AppletLogger.logInfo(this, methodName, "language:" + language);
		String country = getParameter(APPLET_PARAM_COUNTRY);
		AppletLogger.logInfo(this, methodName, "country :" + country);
		String variant = getParameter(APPLET_PARAM_VARIANT);
		AppletLogger.logInfo(this, methodName, "variant:" + variant);
		try {
			Locale appletLocale = Locale.getDefault();
			if (variant != null && variant.length() > 0
					&& !variant.equals(appletLocale.getVariant())) {
				appletLocale = new Locale(language, country, variant);
			} else if (country != null && country.length() > 0
					&& !country.equals(appletLocale.getCountry())) {
				appletLocale = new Locale(language, country);
			} else if (language != null && language.length() > 0
					&& !language.equals(appletLocale.getLanguage())) {
				appletLocale = new Locale(language);
			}

			if (appletLocale != null) {
				try {
					// Changing the JVM default may be refused under applet security; the applet's
					// own locale is still set below.
					Locale.setDefault(appletLocale);
				}
				catch (SecurityException e )
				{
					AppletLogger.logError(this, methodName, e.getLocalizedMessage() );
				}

				setLocale(appletLocale);
				AppletLogger.logInfo(this, methodName,
						"applet locale set to :" + appletLocale);
			}
		} catch (Exception e) {
			AppletLogger.logInfo(this, methodName,"failed to set applet locale");
		}
	}

	/**
	 * A value starting with "%" is replaced by the message whose key is the rest of the value:
	 * "%x" becomes getMessage("x"), or "x" when the bundle has no such key. Only the table's own
	 * entries are visited, not its defaults.
	 */
	void substituteMessages(Properties properties) {
		Enumeration keysEnum = properties.keys();

		while (keysEnum.hasMoreElements()) {
			String key = (String) keysEnum.nextElement();
			String value = (String) properties.get(key);

			if (value != null && value.startsWith("%")) //$NON-NLS-1$
			{
				String messageKey = value.substring(1);
				value = getMessage(messageKey);
				properties.put(key, value);
			}
		}
	}
	
	/**
	 * Parses the JSON string and returns a JSON object.
	 * @param jsonTxt
	 * @return JSONObject
	 * @throws IOException
	 */
	static JSONObject parseJSONObject(String jsonTxt) throws IOException {
		// Every JSON reply read in this class goes through SecurityUtil.parseJSON here.
		return SecurityUtil.parseJSON(jsonTxt);
	}
}
